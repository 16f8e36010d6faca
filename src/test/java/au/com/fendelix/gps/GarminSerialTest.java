/*
 * Drives GarminSerial through RaceTracker against a Unit that is started once for the class and
 * shared by every test, so its printed text piles up from test to test. The tests cover reading a
 * track that is drawn, scored, written as a file and reopened, and reading a task that replaces
 * the static task list. They also cover uploading waypoints, once and then twice through one
 * connection object, and an upload with nothing to send. Finally they check that a second read
 * asks for a port already held and takes it once given up, and that Quit exits with status 0 and
 * releases the port.
 */
package au.com.fendelix.gps;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Read Garmin, Garmin Task and Upload to Garmin against the Garmin stand-in. */
public class GarminSerialTest {

	static Unit unit;

	@BeforeClass
	public static void startUnit() throws Exception {
		unit = new Unit("Garmin", RaceTrackerTest.FLIGHT);
	}

	@AfterClass
	public static void stopUnit() throws Exception {
		unit.stop();
	}

	@Test
	public void readGarminDrawsScoresAndWritesTheTrack() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Ui.choose(rt::doOpenTaskFile, RaceTrackerTest.FLIGHT);
		File vgps = new File(GpsSerial.dirRaceTracks(), "NONAME_20260115.vgps");
		vgps.delete();
		SwingUtilities.invokeAndWait(rt::doReadGps);
		// Waits for both the written file and the closed connection, so the track is complete
		// before it is checked.
		Ui.await(() -> vgps.exists() && !rt.theRaceTrack.getTheGpsSerial().isOpen());
		assertEquals(162, rt.theRaceTrack.getLstTrack().size());
		assertTrue(rt.pnlFlightInfo.getText().contains("Duration = 00:22:40"));
		Vector read = rt.theRaceTrack.getLstTrack();

		Ui.choose(rt::doOpen, vgps);
		assertEquals(read.size(), rt.theRaceTrack.getLstTrack().size());
	}

	@Test
	public void garminTaskBecomesTheTaskAndIsWritten() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		// The probe is used only to get the file name that the task read will write to.
		GarminSerial probe = new GarminSerial(rt);
		probe.setTfReadTask(true);
		File task = new File(GpsSerial.dirRaceTracks(), probe.strPilotDate() + ".vgps");
		task.delete();
		SwingUtilities.invokeAndWait(rt::doReadGpsTask);
		Ui.await(task::exists);
		// The checks on the task list run half a second after the file appears, not straight away.
		Thread.sleep(500);
		// Names are padded to six characters; TP1 is at index 6, at latitude -36.6.
		String[] names = {"TAKEOF", "TAKEOF", "LANDIN", "LANDIN", "TAKEOF", "START ", "TP1   ", "GOAL  ", "LANDIN"};
		Vector lst = RaceTracker.getLstTask();
		assertEquals(names.length, lst.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((Turnpoint) lst.get(i)).sDesc06());
		}
		assertEquals(-36.6, ((Turnpoint) lst.get(6)).degLat(), 1e-6);
		assertTrue(rt.pnlTaskInfo.getText(), rt.pnlTaskInfo.getText().contains("TP1        -36.60000\n           147.00000"));
	}

	@Test
	public void uploadToGarminSendsEveryWaypointOfTheFile() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Ui.choose(rt::doReadWaypointFileMacGps, Ui.resource("waypoints.vgps"));
		assertEquals(5, rt.getMapWaypointUpload().size());
		// Counts what the shared Unit printed before this upload, so the wait below looks for
		// exactly five new waypoint lines.
		int sent = unit.printed().split("waypoint ").length;
		SwingUtilities.invokeAndWait(rt::doUploadGarmin);
		Ui.await(() -> unit.printed().split("waypoint ").length == sent + 5);
		for (Object o : rt.getMapWaypointUpload().values()) {
			GpsPoint gp = (GpsPoint) o;
			String line = String.format("waypoint %s %.5f %.5f %s\n", gp.sDesc06().trim(), gp.degLat(), gp.degLon(),
					gp.sDesc19().trim());
			assertTrue(line + " in\n" + unit.printed(), unit.printed().contains(line));
		}

		// the same connection object uploads the file again
		Ui.await(Unit::portFree);
		GarminSerial gs = new GarminSerial(rt);
		for (int upload = 1; upload <= 2; upload++) {
			SwingUtilities.invokeAndWait(() -> rt.doUploadGps(gs));
			Ui.await(() -> !gs.isOpen());
			// Each pass adds five lines: after the first pass the count is sent + 10, after the
			// second sent + 15.
			assertEquals(sent + 5 + 5 * upload, unit.printed().split("waypoint ").length);
		}
	}

	@Test
	public void uploadWithNoWaypointFileClosesThePort() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		rt.setMapWaypointUpload(null);
		GarminSerial gs = new GarminSerial(rt);
		gs.openConnectionForUpload();
		assertTrue(gs.isOpen());
		Ui.await(() -> !gs.isOpen());
		assertFalse(gs.isOpen());
		assertFalse(gs.portId.isCurrentlyOwned());
	}

	@Test
	public void secondReadAsksForThePortAndTakesItWhenGivenUp() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		SwingUtilities.invokeAndWait(rt::doReadGps);
		GpsSerial first = rt.theRaceTrack.getTheGpsSerial();
		assertTrue(first.isOpen());
		// invokeLater is used here, not invokeAndWait, because the second read puts up a modal
		// question; waiting for it would block the test thread until the dialog closed, so Yes
		// could never be clicked.
		SwingUtilities.invokeLater(rt::doReadGps);
		JDialog asked = Ui.showing(JDialog.class, d -> "Port Requested".equals(d.getTitle()));
		// Yes closes the first connection, and the waiting read then opens the port with a new
		// GpsSerial, which reads all 162 fixes.
		SwingUtilities.invokeAndWait(() -> Ui.button(asked.getContentPane(), "Yes").doClick());
		Ui.await(() -> rt.theRaceTrack.getLstTrack().size() == 162 && !rt.theRaceTrack.getTheGpsSerial().isOpen());
		assertNotSame(first, rt.theRaceTrack.getTheGpsSerial());
		assertFalse(first.isOpen());
		assertEquals(162, rt.theRaceTrack.getLstTrack().size());
	}

	@Test
	@SuppressWarnings("removal")
	public void quitClosesThePortAndExits() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		SwingUtilities.invokeAndWait(rt::doReadGps);
		GpsSerial gs = rt.theRaceTrack.getTheGpsSerial();
		assertTrue(gs.isOpen());
		// Allows everything except exit, which becomes a SecurityException carrying the status.
		// Quit's System.exit(0) therefore ends the click instead of the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// If the click returns normally, Quit did not try to exit.
			SwingUtilities.invokeAndWait(() -> rt.miQuit.doClick());
			fail("no exit");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertEquals("exit 0", e.getCause().getMessage());
		} finally {
			// Restored whatever happens, so later tests can exit or run without this manager.
			System.setSecurityManager(null);
		}
		Ui.await(() -> !gs.isOpen());
		assertFalse(gs.portId.isCurrentlyOwned());
	}
}
