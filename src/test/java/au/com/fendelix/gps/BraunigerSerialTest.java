/*
 * Drives BraunigerSerial through RaceTracker against a Unit that is started once for the class
 * with the test flight and stopped after the last test. A track read from the Unit is drawn, saved
 * as an IGC file with the flight's exact lines, and reopened with the same duration. An upload
 * sends every waypoint with positions within 2e-5 degrees and no checksum complaint. An upload
 * with no waypoints closes and frees the port by itself.
 */
package au.com.fendelix.gps;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Read Galileo and Upload to Galileo against the Galileo stand-in. */
public class BraunigerSerialTest {

	static Unit unit;

	@BeforeClass
	public static void startUnit() throws Exception {
		unit = new Unit("Galileo", RaceTrackerTest.FLIGHT);
	}

	@AfterClass
	public static void stopUnit() throws Exception {
		unit.stop();
	}

	@Test
	public void readGalileoDrawsAndSavesTheIgcFileForScoring() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Ui.choose(rt::doOpenTaskFile, RaceTrackerTest.FLIGHT);
		File igc = new File(GpsSerial.dirRaceTracks(), "Jo_Bloggs_20260115.igc");
		// Deleting first ensures the wait on exists() can only be met by the file this read
		// writes.
		igc.delete();
		SwingUtilities.invokeAndWait(rt::doReadGalileo);
		Ui.await(igc::exists);
		assertEquals(162, rt.theRaceTrack.getLstTrack().size());
		assertEquals("Jo Bloggs", rt.theRaceTrack.strPilot());
		assertEquals(Files.readAllLines(RaceTrackerTest.FLIGHT.toPath()), Files.readAllLines(igc.toPath()));

		Ui.choose(rt::doOpen, igc);
		assertTrue(rt.pnlFlightInfo.getText().contains("Duration = 00:22:40"));
	}

	@Test
	public void uploadToGalileoSendsEveryWaypointOfTheFile() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Ui.choose(rt::doReadWaypointFileMacGps, Ui.resource("waypoints.vgps"));
		SwingUtilities.invokeAndWait(rt::doUploadGalileo);
		// Splitting on "waypoint " gives one more piece than there are occurrences, so 6 means
		// five waypoint lines were printed.
		Ui.await(() -> unit.printed().split("waypoint ").length == 6);
		String printed = unit.printed();
		assertFalse(printed, printed.contains("bad checksum"));
		for (Object o : rt.getMapWaypointUpload().values()) {
			GpsPoint gp = (GpsPoint) o;
			String line = printed.substring(printed.indexOf("waypoint " + gp.sDesc06().trim() + " "));
			// After splitting on whitespace, f[0] is "waypoint", f[1] the name, f[2] the latitude
			// and f[3] the longitude.
			String[] f = line.split("\\s+");
			assertEquals(gp.degLat(), Double.parseDouble(f[2]), 2e-5);
			assertEquals(gp.degLon(), Double.parseDouble(f[3]), 2e-5);
		}
	}

	@Test
	public void uploadWithNoWaypointFileClosesThePort() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		rt.setMapWaypointUpload(null);
		BraunigerSerial bs = new BraunigerSerial(rt);
		bs.openConnectionForUpload();
		assertTrue(bs.isOpen());
		// The port is open right after the call, then closes on its own because there is nothing
		// to send; afterwards no one may still own it.
		Ui.await(() -> !bs.isOpen());
		assertFalse(bs.portId.isCurrentlyOwned());
	}
}
