/*
 * Stand-in for an MLR GPS unit (a device, not part of RaceTracker), written from what
 * RaceTracker's MlrSerial and MlrPacket send and parse. It reads the program's requests on
 * standard input and answers on standard output; unit.sh puts it on a pseudo-terminal. Its
 * memory is an IGC file: the B records are its track log, the HFPLT pilot its user name.
 * On the ID request it answers one $PMLR,IDGPS line; on the track request, after a pause that
 * lets the program reopen the port at its receiving speed, it sends CR LF and then binary frames:
 * DEBUT, track frames of up to 27 records, FIN. A frame starts with 0x8b, has its kind from
 * offset 2 and ends with CR LF. A track record is 18 bytes: time at +2 (seconds since 1980-01-06
 * UTC), latitude at +6 and longitude at +10 (2^32 units to the full circle), big-endian.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class MlrUnit {

	static final String ID_REQUEST = "$PMLR,26,01,01,0339";
	static final String TRACK_REQUEST = "$PMLR,24,02,0101,0399";
	/** Seconds from 1970-01-01 to 1980-01-06 00:00 UTC. */
	static final long GPS_EPOCH = 315964800L;

	public static void main(String[] args) throws Exception {
		IgcMemory memory = new IgcMemory(args[0]);
		String user = "MLR";
		for (String s : memory.lines) {
			if (s.toUpperCase().startsWith("HFPLTPILOT:")) {
				user = s.substring(11).trim();
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
		PrintStream out = System.out;
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals(ID_REQUEST)) {
				String id = "$PMLR,IDGPS,01,MLR,"+ user + ",000123,1.00EN2006,GPS unit stand-in";
				int x = 0;
				for (byte b : id.getBytes(StandardCharsets.US_ASCII)) {
					x ^= b;
				}
				out.print(id + String.format(",%02X", x & 0xff) + "\r\n");
				out.flush();
			} else if (line.trim().equals(TRACK_REQUEST)) {
				Thread.sleep(1500);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(new byte[] {13, 10});
				frame(b, "DEBUT".getBytes(StandardCharsets.US_ASCII));
				for (int i = 0; i < memory.fixes.size(); i += 27) {
					int n = Math.min(27, memory.fixes.size() - i);
					ByteArrayOutputStream t = new ByteArrayOutputStream();
					t.write(new byte[] {0, (byte) n});
					for (IgcMemory.Point p : memory.fixes.subList(i, i + n)) {
						t.write(new byte[2]);
						t.write(be(p.ms / 1000 - GPS_EPOCH));
						t.write(be(Math.round(p.lat * 4294967296.0 / 360)));
						t.write(be(Math.round(p.lon * 4294967296.0 / 360)));
						t.write(new byte[4]);
					}
					frame(b, t.toByteArray());
				}
				frame(b, "FIN".getBytes(StandardCharsets.US_ASCII));
				out.write(b.toByteArray());
				out.flush();
			}
		}
	}

	/** 0x8b, 0, 'T', 1, contents, two zero bytes, CR LF. */
	static void frame(ByteArrayOutputStream b, byte[] contents) throws IOException {
		b.write(new byte[] {(byte) 0x8b, 0, 'T', 1});
		b.write(contents);
		b.write(new byte[] {0, 0, 13, 10});
	}

	static byte[] be(long v) {
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}
}
