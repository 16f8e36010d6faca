/*
 * Checks the rules the jobs rest on. These are cylinder and line crossings timed by interpolating
 * along a track segment, and scoring that ignores segments spanning more than a minute. They also
 * include dating IGC fixes from either header layout across midnight, both in files and from a
 * serial stream. Last are UTM zones, bands and round trips, including a forced zone and the polar
 * case, and datum shifts to WGS84 and back.
 */
package au.com.fendelix.gps;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on: crossing and scoring, IGC dates, UTM and datum conversion. */
public class RulesTest {

	static GpsPoint fix(double easting, double northing, long msTime) {
		GpsPoint gp = new GpsPoint();
		// Every fix and cylinder is placed in zone 55 band H on WGS84, so positions are given
		// directly in metres.
		gp.setUtm(55, 'H', easting, northing, GpsPoint.WGS84);
		gp.setMsTime(msTime);
		return gp;
	}

	static Turnpoint cylinder(String name, double easting, double northing) {
		Turnpoint tp = new Turnpoint();
		tp.setUtm(55, 'H', easting, northing, GpsPoint.WGS84);
		tp.setDesc(name, name);
		tp.setCylinderRadius(400);
		return tp;
	}

	@Test
	public void cylinderCrossingTimesAreInterpolatedAlongTheSegment() {
		Turnpoint tp = cylinder("TP", 500000, 5950000);
		RaceTrack rt = new RaceTrack(null, null);
		// The segment runs east 2000 m in 100 s through a 400 m cylinder centred at easting
		// 500000. It enters at 499600, 600 m in (0.3, so 30000 ms), and leaves at 500400 (0.7, so
		// 70000 ms).
		rt.checkCrossing(tp, new GpsLine(fix(499000, 5950000, 0), fix(501000, 5950000, 100000)), false);
		assertTrue(tp.tfCrossed());
		assertEquals(30000, tp.msTimeFirstCrossing(), 50);
		assertEquals(70000, tp.msTimeLastCrossing(), 50);

		Turnpoint missed = cylinder("TP", 500000, 5950000);
		// A segment 1000 m north of the centre never comes within the 400 m radius.
		rt.checkCrossing(missed, new GpsLine(fix(499000, 5951000, 0), fix(501000, 5951000, 100000)), false);
		assertFalse(missed.tfCrossed());

		// a sloping line crossed by a segment due north on the central meridian, 1050 m into its 2000 m
		Turnpoint line = new Turnpoint();
		line.setTypeTurnpoint(Turnpoint.TPMANUALLINE);
		line.setP1(fix(499000, 5950000, 0));
		line.setP2(fix(501000, 5950100, 0));
		rt.checkCrossing(line, new GpsLine(fix(500000, 5949000, 0), fix(500000, 5951000, 100000)), false);
		assertTrue(line.tfCrossed());
		// The line's northing at easting 500000 is 5950050, so the crossing lies 1050 of 2000 m
		// along the segment: 0.525 of 100000 ms, which is 52500 ms.
		assertEquals(52500, line.msTimeFirstCrossing(), 50);
	}

	/** A flight north from a start cylinder into a goal cylinder, the last fix gapSeconds late. */
	static Vector scored(long gapSeconds) throws Exception {
		Turnpoint start = cylinder("START", 500000, 5950000);
		Turnpoint goal = cylinder("GOAL", 500000, 5960000);
		Vector task = new Vector();
		// The task holds six entries made from the same two objects; the tests read the results at
		// indexes 4 and 5.
		for (Turnpoint tp : new Turnpoint[] {start, start, goal, goal, start, goal}) {
			task.add(tp);
		}
		Vector track = new Vector();
		long ms = 0;
		for (int n = 5948000; n <= 5960000; n += 1000) {
			// Fixes lie every 1000 m from northing 5948000 to 5960000, 10 s apart starting at
			// 10000 ms, except the last, which comes gapSeconds after 120000 ms.
			ms += (n == 5960000) ? gapSeconds * 1000 : 10000;
			track.add(fix(500000, n, ms));
		}
		RaceTrack rt = new RaceTrack(null, new TrackCanvas());
		rt.setLstTask(task);
		rt.setLstTrack(track);
		return rt.getLstTask();
	}

	@Test
	public void crossingsAcrossGapsOfMoreThanAMinuteDoNotCount() throws Exception {
		Vector task = scored(10);
		Turnpoint start = (Turnpoint) task.get(4), goal = (Turnpoint) task.get(5);
		assertTrue(start.tfCrossed());
		// the start counts from its last crossing, the exit northwards at 5950400
		assertEquals(34000, start.msTimeLastCrossing(), 50);
		assertTrue(goal.tfCrossed());
		// The goal entry at 5959600 lies 0.6 of the way from 120000 to 130000 ms, which gives
		// 126000 ms. With a 61 s gap, that last segment no longer counts.
		assertEquals(126000, goal.msTimeFirstCrossing(), 50);

		assertFalse(((Turnpoint) scored(61).get(5)).tfCrossed());
	}

	@Test
	public void igcFixesTakeTheHeaderDateInEitherLayoutAndRollOverMidnight() throws Exception {
		for (String hfdte : new String[] {"HFDTE150126", "HFDTEDATE:150126,01"}) {
			// The first fix is at 23:59:50 and the second at 00:00:10, at 36°42.000'S and
			// 146°54.000'E; that is -36.7 and 146.9.
			String igc = hfdte + "\nB2359503642000S14654000EA0150001550\nB0000103642000S14654000EA0150001550\n";
			Vector track = new Vector();
			Igc.doReadTrackIgc(new BufferedReader(new StringReader(igc)), track);
			assertEquals(2, track.size());
			assertEquals(1768521590000L, ((GpsPoint) track.get(0)).msTime());
			// 20 s apart instead of almost a day back, so the second fix has moved on to the next
			// date.
			assertEquals(20000, ((GpsPoint) track.get(1)).msDelta((GpsPoint) track.get(0)));
			assertEquals(-36.7, ((GpsPoint) track.get(0)).degLat(), 1e-9);
			assertEquals(146.9, ((GpsPoint) track.get(0)).degLon(), 1e-9);

			// the reader for a unit's serial stream dates the fixes the same way
			RaceTrack rt = new RaceTrack(null, new TrackCanvas());
			rt.setLstTrack(new Vector());
			Igc.doReadTrackIgc(new BufferedReader(new StringReader(igc)), new BraunigerSerial(rt));
			assertEquals(1768521590000L, ((GpsPoint) rt.getLstTrack().get(0)).msTime());
		}
	}

	@Test
	public void utmZoneBandAndRoundTrip() {
		Utm centre = new Utm(0.0, 147.0, GpsPoint.WGS84);
		assertEquals(55, centre.iZone());
		// Latitude 0 on zone 55's central meridian, 147°, gives the 500000 m false easting and a
		// northing of 0.
		assertEquals(500000.0, centre.easting(), 1e-6);
		assertEquals(0.0, centre.northing(), 1e-6);

		Utm u = new Utm(-36.7, 146.9, GpsPoint.WGS84);
		assertEquals(55, u.iZone());
		assertEquals('H', u.cZone());
		// West of the central meridian the easting is below 500000; south of the equator the
		// northing counts down from the false northing, so here it is above 5900000.
		assertTrue(u.easting() < 500000 && u.northing() > 5900000);
		Utm back = new Utm(u.iZone(), u.cZone(), u.easting(), u.northing(), GpsPoint.WGS84);
		assertEquals(-36.7, back.degLat(), 1e-7);
		assertEquals(146.9, back.degLon(), 1e-7);

		// forced into the next zone east, the same point lies far west of that zone's meridian
		Utm forced = new Utm(-36.7, 146.9, GpsPoint.WGS84, 56);
		assertEquals(56, forced.iZone());
		assertEquals(u.northing(), forced.northing(), 20000);
		// Zone 56's meridian lies 6 degrees further east, so the point's easting falls below
		// 250000.
		assertTrue(forced.easting() < 250000);

		// past 84N and 80S, UPS, back to the same pole
		for (double lat : new double[] {85.0, -85.0}) {
			Utm ups = new Utm(lat, 30.0, GpsPoint.WGS84);
			// Zone 0 marks polar coordinates; the band letter alone tells which pole to convert
			// back from.
			assertEquals(0, ups.iZone());
			Utm upsBack = new Utm(0, ups.cZone(), ups.easting(), ups.northing(), GpsPoint.WGS84);
			assertEquals(lat, upsBack.degLat(), 1e-7);
			assertEquals(30.0, upsBack.degLon(), 1e-7);
		}
	}

	@Test
	public void agd66PositionsShiftNorthEastToWgs84AndBack() {
		GpsPoint gp = new GpsPoint();
		gp.setUtm(55, 'H', 490955, 5938218, 11);
		// Positions given in datum 11 come out 100–130 m east and 170–200 m north in WGS84, and
		// reading them back in datum 11 returns the input within 1 cm.
		double dE = gp.easting() - 490955, dN = gp.northing() - 5938218;
		assertTrue("dE " + dE, dE > 100 && dE < 130);
		assertTrue("dN " + dN, dN > 170 && dN < 200);
		assertEquals(490955, gp.easting(11), 0.01);
		assertEquals(5938218, gp.northing(11), 0.01);
		assertEquals(55, gp.iZone(11));
		assertEquals('H', gp.cZone(11));
	}
}
