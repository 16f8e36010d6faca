/*
 * Drives RaceTracker's doReadMlr against a Unit started once for the class. A track read from the
 * Unit is written to a file and reopened with the same times and northings within 1 m. A read from
 * a Unit that does not reply must neither freeze the event thread nor keep the port.
 */
package au.com.fendelix.gps;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Read MLR against the MLR stand-in. */
public class MlrSerialTest {

	static Unit unit;

	@BeforeClass
	public static void startUnit() throws Exception {
		unit = new Unit("Mlr", RaceTrackerTest.FLIGHT);
	}

	@AfterClass
	public static void stopUnit() throws Exception {
		unit.stop();
	}

	@Test
	public void readMlrDrawsScoresAndWritesTheTrack() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Ui.choose(rt::doOpenTaskFile, RaceTrackerTest.FLIGHT);
		File vgps = new File(GpsSerial.dirRaceTracks(), "Jo_Bloggs_20260115.vgps");
		vgps.delete();
		SwingUtilities.invokeAndWait(rt::doReadMlr);
		// Waits for both the written file and the closed connection before checking the track.
		Ui.await(() -> vgps.exists() && !rt.theRaceTrack.getTheGpsSerial().isOpen());
		Vector read = rt.theRaceTrack.getLstTrack();
		assertEquals(162, read.size());
		assertTrue(rt.pnlFlightInfo.getText(), rt.pnlFlightInfo.getText().contains("Duration = 00:22:40"));

		Ui.choose(rt::doOpen, vgps);
		Vector reopened = rt.theRaceTrack.getLstTrack();
		assertEquals(read.size(), reopened.size());
		for (int i = 0; i < read.size(); i++) {
			assertEquals(((GpsPoint) read.get(i)).msTime(), ((GpsPoint) reopened.get(i)).msTime());
			assertEquals(((GpsPoint) read.get(i)).northing(), ((GpsPoint) reopened.get(i)).northing(), 1.0);
		}
	}

	@Test
	public void readMlrFromAUnitThatDoesNotAnswerEndsAndLetsThePortGo() throws Exception {
		unit.stop();
		// The class's Unit is stopped and one of another kind serves the port, so the read gets no
		// reply it understands.
		Unit garmin = new Unit("Garmin", RaceTrackerTest.FLIGHT);
		try {
			RaceTracker rt = Ui.raceTracker();
			SwingUtilities.invokeLater(rt::doReadMlr);
			boolean[] answers = new boolean[1];
			// Queued after the read, this only runs once the read gives the event thread back; the
			// await would otherwise time out.
			SwingUtilities.invokeLater(() -> answers[0] = true);
			Ui.await(() -> answers[0]);
			assertTrue("the window answers again", answers[0]);
			assertFalse(rt.theRaceTrack.getTheGpsSerial().portId.isCurrentlyOwned());
		} finally {
			garmin.stop();
			// The class's Unit is restarted and reassigned, so later tests and stopUnit use a
			// running one.
			unit = new Unit("Mlr", RaceTrackerTest.FLIGHT);
		}
	}
}
