/*
 * Stand-in for a GPS unit's memory, shared by the GPS unit stand-ins in this folder (not part of
 * RaceTracker): the track log and waypoints of an IGC file. B records are the fixes, dated by the
 * HFDTE record; C records are the waypoints (name up to the first space, then the comment), in
 * file order.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.GregorianCalendar;

class IgcMemory {

	/** A fix or waypoint: degrees, and for a fix its UTC time in ms. */
	static class Point {
		String name = "", comment = "";
		double lat, lon;
		long ms;
	}

	final List<String> lines;
	final List<Point> fixes = new ArrayList<>();
	final List<Point> waypoints = new ArrayList<>();

	IgcMemory(String file) throws IOException {
		lines = Files.readAllLines(Path.of(file));
		long msDay = 0;
		for (String s : lines) {
			if (s.startsWith("HFDTE") && s.length() >= 11) {
				GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.clear();
				cal.set(2000 + Integer.parseInt(s.substring(9, 11)), Integer.parseInt(s.substring(7, 9)) - 1,
						Integer.parseInt(s.substring(5, 7)));
				msDay = cal.getTimeInMillis();
			} else if (s.startsWith("B") && s.length() >= 24) {
				Point p = position(s.substring(7, 24));
				p.ms = msDay + 1000L * (3600 * Integer.parseInt(s.substring(1, 3))
						+ 60 * Integer.parseInt(s.substring(3, 5)) + Integer.parseInt(s.substring(5, 7)));
				if (!fixes.isEmpty() && p.ms < fixes.get(fixes.size() - 1).ms) {
					p.ms += 86400000L;
				}
				fixes.add(p);
			} else if (s.startsWith("C") && s.length() > 18) {
				Point p = position(s.substring(1, 18));
				String text = s.substring(18).trim();
				int space = text.indexOf(' ');
				p.name = space < 0 ? text : text.substring(0, space);
				p.comment = space < 0 ? "" : text.substring(space + 1).trim();
				waypoints.add(p);
			}
		}
	}

	/** DDMMmmmN DDDMMmmmE, minutes in thousandths. */
	static Point position(String s) {
		Point p = new Point();
		p.lat = Integer.parseInt(s.substring(0, 2)) + Integer.parseInt(s.substring(2, 7)) / 60000.0;
		p.lon = Integer.parseInt(s.substring(8, 11)) + Integer.parseInt(s.substring(11, 16)) / 60000.0;
		if (s.charAt(7) == 'S') p.lat = -p.lat;
		if (s.charAt(16) == 'W') p.lon = -p.lon;
		return p;
	}
}
