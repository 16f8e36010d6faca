/*
 * Stand-in for a Garmin GPS unit (a device, not part of RaceTracker), written from what
 * RaceTracker's GarminSerial sends and expects. It reads the program's packets on standard input
 * and answers on standard output; unit.sh puts it on a pseudo-terminal. Its memory is an IGC file
 * (see IgcMemory): the B records are its track log, the C records its waypoints and also its one
 * route. Framing: DLE, id, size, data with DLE doubled, checksum, DLE ETX. It reports a product
 * id that the program has no table for, then its protocol array: L001, A010, A100/D100, A200/D200
 * and A300/D300. It ACKs every packet and prints each waypoint uploaded to it on standard error,
 * or the size of a record that is not a 58-byte D100 waypoint.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class GarminUnit {

	static final int DLE = 16, ETX = 3, ACK = 6, COMMAND = 10, XFER_CMPLT = 12, RECORDS = 27,
			RTE_HDR = 29, RTE_WPT = 30, TRK = 34, WPT = 35, PROTOCOL_ARRAY = 253, PRODUCT_RQST = 254, PRODUCT_DATA = 255;
	static final int CMD_ROUTE = 4, CMD_TRACK = 6, CMD_WAYPOINTS = 7;
	/** Seconds from 1970-01-01 to 1989-12-31 00:00 UTC, the unit's time origin. */
	static final long GARMIN_EPOCH = 631065600L;

	static IgcMemory memory;
	static OutputStream out = System.out;

	public static void main(String[] args) throws IOException {
		memory = new IgcMemory(args[0]);
		DataInputStream in = new DataInputStream(System.in);
		while (true) {
			int b = in.read();
			if (b < 0) {
				return;
			}
			if (b != DLE) {
				continue;
			}
			int id = in.readUnsignedByte();
			int size = unstuffed(in);
			byte[] data = new byte[size];
			for (int i = 0; i < size; i++) {
				data[i] = (byte) unstuffed(in);
			}
			// The checksum is read and dropped, so a corrupt packet is still ACKed; a Garmin unit
			// checks it and answers a bad packet with a NAK.
			unstuffed(in); // checksum
			in.readUnsignedByte(); // DLE
			in.readUnsignedByte(); // ETX
			if (id != ACK && id != 21) {
				send(ACK, new byte[] {(byte) id, 0});
				answer(id, data);
			}
		}
	}

	/** A byte of the packet body; a DLE is sent twice. */
	static int unstuffed(DataInputStream in) throws IOException {
		int b = in.readUnsignedByte();
		if (b == DLE) {
			in.readUnsignedByte();
		}
		return b;
	}

	static void answer(int id, byte[] data) throws IOException {
		if (id == PRODUCT_RQST) {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(le(999, 2));
			p.write(le(300, 2));
			p.write("GPS unit stand-in\0".getBytes(StandardCharsets.US_ASCII));
			send(PRODUCT_DATA, p.toByteArray());
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			for (String tag : new String[] {"P000", "L001", "A010", "A100", "D100", "A200", "D200", "A300", "D300"}) {
				a.write(tag.charAt(0));
				a.write(le(Integer.parseInt(tag.substring(1)), 2));
			}
			send(PROTOCOL_ARRAY, a.toByteArray());
		} else if (id == COMMAND && data[0] == CMD_WAYPOINTS) {
			send(RECORDS, le(memory.waypoints.size(), 2));
			for (IgcMemory.Point w : memory.waypoints) {
				send(WPT, d100(w));
			}
			send(XFER_CMPLT, new byte[] {CMD_WAYPOINTS, 0});
		} else if (id == COMMAND && data[0] == CMD_TRACK) {
			send(RECORDS, le(memory.fixes.size(), 2));
			boolean first = true;
			for (IgcMemory.Point f : memory.fixes) {
				ByteArrayOutputStream p = new ByteArrayOutputStream();
				p.write(le(semicircles(f.lat), 4));
				p.write(le(semicircles(f.lon), 4));
				p.write(le(f.ms / 1000 - GARMIN_EPOCH, 4));
				p.write(first ? 1 : 0);
				first = false;
				send(TRK, p.toByteArray());
			}
			send(XFER_CMPLT, new byte[] {CMD_TRACK, 0});
		} else if (id == COMMAND && data[0] == CMD_ROUTE) {
			send(RECORDS, le(memory.waypoints.size() + 1, 2));
			send(RTE_HDR, new byte[] {1});
			for (IgcMemory.Point w : memory.waypoints) {
				send(RTE_WPT, d100(w));
			}
			send(XFER_CMPLT, new byte[] {CMD_ROUTE, 0});
		} else if (id == WPT && data.length != 58) {
			System.err.println("waypoint record of " + data.length + " bytes");
		} else if (id == WPT) {
			String name = new String(data, 0, 6, StandardCharsets.US_ASCII).trim();
			String comment = new String(data, 18, 40, StandardCharsets.US_ASCII).trim();
			System.err.printf("waypoint %s %.5f %.5f %s%n", name, degrees(data, 6), degrees(data, 10), comment);
		}
	}

	/** D100 waypoint: ident[6], lat, lon, unused[4], comment[40]. */
	static byte[] d100(IgcMemory.Point w) throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(padded(w.name, 6));
		p.write(le(semicircles(w.lat), 4));
		p.write(le(semicircles(w.lon), 4));
		p.write(new byte[4]);
		p.write(padded(w.comment, 40));
		return p.toByteArray();
	}

	static byte[] padded(String s, int n) {
		byte[] b = new byte[n];
		java.util.Arrays.fill(b, (byte) ' ');
		byte[] t = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, b, 0, Math.min(n, t.length));
		return b;
	}

	static long semicircles(double deg) {
		return Math.round(deg * (1L << 31) / 180.0);
	}

	static double degrees(byte[] b, int off) {
		int v = (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
		return v * 180.0 / (1L << 31);
	}

	/** n bytes, least significant first. */
	static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	static void send(int id, byte[] data) throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(DLE);
		int sum = id + data.length;
		p.write(id);
		stuff(p, data.length);
		for (byte b : data) {
			stuff(p, b & 0xff);
			sum += b & 0xff;
		}
		stuff(p, -sum & 0xff);
		p.write(DLE);
		p.write(ETX);
		out.write(p.toByteArray());
		out.flush();
	}

	static void stuff(ByteArrayOutputStream p, int b) {
		p.write(b);
		if (b == DLE) {
			p.write(b);
		}
	}
}
