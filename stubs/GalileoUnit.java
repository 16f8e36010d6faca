/*
 * Stand-in for a Brauniger Galileo GPS unit (a device, not part of RaceTracker), written from what
 * RaceTracker's BraunigerSerial sends and expects. It reads the program's messages on standard
 * input and answers on standard output; unit.sh puts it on a pseudo-terminal. Its memory is an
 * IGC file. Messages are $<body>*<checksum> CR LF, the checksum being two hex digits of the XOR of
 * the body's bytes. On $PBRIGC, it sends the lines of its IGC file, each ended with CR LF, then
 * falls silent; each waypoint of $PBRWPR, it prints on standard error.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class GalileoUnit {

	public static void main(String[] args) throws IOException {
		IgcMemory memory = new IgcMemory(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
		PrintStream out = System.out;
		String line;
		while ((line = in.readLine()) != null) {
			int star = line.lastIndexOf('*');
			if (!line.startsWith("$") || star < 0) {
				continue;
			}
			String body = line.substring(1, star);
			if (!String.format("%02X", checksum(body)).equals(line.substring(star + 1).trim())) {
				System.err.println("bad checksum " + line);
			} else if (body.startsWith("PBRIGC,")) {
				for (String s : memory.lines) {
					out.print(s + "\r\n");
				}
				out.flush();
			} else if (body.startsWith("PBRWPR,")) {
				// PBRWPR,DDMM.mmm,N,DDDMM.mmm,E,name
				String[] f = body.split(",");
				double lat = Integer.parseInt(f[1].substring(0, 2)) + Double.parseDouble(f[1].substring(2)) / 60;
				double lon = Integer.parseInt(f[3].substring(0, 3)) + Double.parseDouble(f[3].substring(3)) / 60;
				System.err.printf("waypoint %s %.5f %.5f%n", f[5].trim(),
						"S".equals(f[2]) ? -lat : lat, "W".equals(f[4]) ? -lon : lon);
			}
		}
	}

	static int checksum(String body) {
		int x = 0;
		for (byte b : body.getBytes(StandardCharsets.US_ASCII)) {
			x ^= b;
		}
		return x & 0xff;
	}
}
