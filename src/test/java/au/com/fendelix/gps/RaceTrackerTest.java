/*
 * Checks the main window's jobs that need no GPS unit, using one IGC file as both the task, from
 * its W lines, and the flight. The tests cover startup and the menus, scoring, the round trip of a
 * track and its waypoints through a written file, and rereading a task the same way. They also
 * cover Apply in the preferences window, including a fresh class loader that shows the saved file,
 * plus the About box and the view controls. The task list is static, and the preferences are
 * static and saved in the user's home folder. Tests that change preferences therefore put the
 * defaults back in a finally block.
 */
package au.com.fendelix.gps;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The jobs of the main window that need no GPS unit. */
public class RaceTrackerTest {

	static final File FLIGHT = Ui.resource("flight.igc");

	static RaceTracker flightScored() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Ui.choose(rt::doOpenTaskFile, FLIGHT);
		// Opening the task before the flight means the flight is scored against that task once it
		// loads.
		Ui.choose(rt::doOpen, FLIGHT);
		return rt;
	}

	@Test
	public void startOpensMainWindowWithMenusAndButtons() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		assertTrue(rt.isShowing());
		assertEquals("File", rt.getJMenuBar().getMenu(0).getText());
		assertEquals("Edit", rt.getJMenuBar().getMenu(1).getText());
		assertEquals(9, rt.pnlButton().getComponentCount());
	}

	@Test
	public void igcFlightIsScoredAgainstIgcTask() throws Exception {
		RaceTracker rt = flightScored();
		String info = rt.pnlFlightInfo.getText();
		assertTrue(info, info.contains("Duration = 00:22:40"));
		assertTrue(info, info.contains("START  success\nTP1  success\nGOAL  success"));
		assertEquals(162, rt.theRaceTrack.getLstTrack().size());
		String task = rt.pnlTaskInfo.getText();
		assertTrue(task, task.contains("TP1        -36.60000\n           147.00000"));
		assertTrue(task, task.contains("Task Waypoints Astrln66\n(Start and Goal for Race)\nSTART  55H 490.955\n           5938.218"));
	}

	@Test
	public void utmFileGivesTrackAndWaypointsBackAndServesAsTaskAndUpload() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Vector track = new Vector();
		Igc.doReadTrackFileIgc(FLIGHT, track);
		Vector task = new Vector();
		Igc.doReadTaskFileIgc(FLIGHT, task);
		TreeMap waypoints = new TreeMap();
		for (Object o : task) {
			// Keyed by name: entries that repeat a name, such as the task's turnpoints that appear
			// twice, collapse to one waypoint.
			waypoints.put(((GpsPoint) o).sDesc06(), o);
		}
		RaceTrack written = new RaceTrack(null, rt.getPnlTrack());
		written.setLstTrack(track);
		written.setMapWaypoint(waypoints);
		GarminSerial gs = new GarminSerial(written);
		gs.setStrPilot("UtmRoundTrip");
		File f = new File(GpsSerial.dirRaceTracks(), gs.strPilotDate() + ".vgps");
		// Deleted first so the file opened below is the one written here.
		f.delete();
		gs.doWriteFile();

		Ui.choose(rt::doOpen, f);
		Vector read = rt.theRaceTrack.getLstTrack();
		assertEquals(track.size(), read.size());
		for (int i = 0; i < track.size(); i++) {
			GpsPoint a = (GpsPoint) track.get(i), b = (GpsPoint) read.get(i);
			assertEquals(a.msTime(), b.msTime());
			// Positions survive the written file to within 1 m in easting and northing; times must
			// match exactly.
			assertEquals(a.easting(), b.easting(), 1.0);
			assertEquals(a.northing(), b.northing(), 1.0);
		}
		assertEquals(waypoints.keySet(), rt.theRaceTrack.getMapWaypoint().keySet());

		Ui.choose(rt::doReadWaypointFileMacGps, f);
		assertEquals(waypoints.keySet(), rt.getMapWaypointUpload().keySet());
		GpsPoint tp1 = (GpsPoint) rt.getMapWaypointUpload().get("TP1");
		assertEquals(-36.6, tp1.degLat(), 1e-5);
		assertEquals(147.0, tp1.degLon(), 1e-5);
	}

	@Test
	public void taskFromWLinesAsGarminTaskWritesIt() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		Ui.choose(rt::doOpenTaskFile, FLIGHT);
		GarminSerial gs = new GarminSerial(rt);
		gs.setTfReadTask(true);
		File f = new File(GpsSerial.dirRaceTracks(), gs.strPilotDate() + ".vgps");
		f.delete();
		gs.doWriteFile();
		Vector igcTask = RaceTracker.getLstTask();
		// Clearing the static task list ensures the comparison below can only pass if reopening
		// the file fills it again.
		RaceTracker.setLstTask(new Vector());

		Ui.choose(rt::doOpenTaskFile, f);
		Vector task = RaceTracker.getLstTask();
		assertEquals(igcTask.size(), task.size());
		for (int i = 0; i < task.size(); i++) {
			Turnpoint a = (Turnpoint) igcTask.get(i), b = (Turnpoint) task.get(i);
			assertEquals(a.sDesc06(), b.sDesc06());
			assertEquals(a.easting(), b.easting(), 1.0);
			assertEquals(a.northing(), b.northing(), 1.0);
		}
		assertTrue(rt.pnlTaskInfo.getText().contains("GOAL       -36.50000"));
	}

	@Test
	public void applyRescoresFlightAndIsThereAfterRestart() throws Exception {
		RaceTracker rt = flightScored();
		SwingUtilities.invokeAndWait(rt::doShowPreference);
		PreferenceFrame pf = PreferenceFrame.prefs();
		assertTrue(pf.isShowing());
		try {
			apply(pf, "Turnpoint", "Cylinder", "100");
			Turnpoint tp1 = (Turnpoint) RaceTracker.getLstTask().get(5);
			assertEquals(100.0, tp1.dblRadius(), 0);
			String info = rt.pnlFlightInfo.getText();
			assertTrue(info, info.contains("TP1   200\n"));
			assertFalse(info, info.contains("Duration"));
			// Reads the value through a fresh copy of the class, showing that Apply saved it to
			// the file.
			assertEquals(100.0, (Double) restarted("dblTurnpointSize"), 0);

			// Text that is not a number keeps the stored 100.0 rather than failing.
			apply(pf, "Turnpoint", "Cylinder", "not a number");
			assertEquals(100.0, PreferenceFrame.dblTurnpointSize(), 0);
		} finally {
			// Puts the default 400 back, both in memory and in the saved file, so other tests and
			// later runs are not affected.
			apply(pf, "Turnpoint", "Cylinder", "400");
		}
		assertTrue(rt.pnlFlightInfo.getText().contains("TP1  success"));
	}

	@Test
	public void turnpointCylindersAreDrawnWhateverTheStartType() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		SwingUtilities.invokeAndWait(rt::doShowPreference);
		PreferenceFrame pf = PreferenceFrame.prefs();
		try {
			apply(pf, "Start", "Auto Line", "400");
			Ui.choose(rt::doOpenTaskFile, FLIGHT);
			// With the start type set to Auto Line, the turnpoint at index 5 still gets the 400 m
			// cylinder.
			assertEquals(400.0, ((Turnpoint) RaceTracker.getLstTask().get(5)).dblRadius(), 0);
		} finally {
			apply(pf, "Start", "Cylinder", "400");
		}
	}

	/** Sets one turnpoint panel of the preferences window and presses Apply. */
	static void apply(PreferenceFrame pf, String label, String type, String size) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Component 0 of the content pane is the North panel the constructor adds first,
			// holding the three turnpoint-type panels.
			for (java.awt.Component c : ((java.awt.Container) pf.getContentPane().getComponent(0)).getComponents()) {
				PanelTurnpointType p = (PanelTurnpointType) c;
				if (label.equals(p.getStrLabel())) {
					p.setStrType(type);
					p.setStrSize(size);
				}
			}
			// Runs inside invokeAndWait, so actionPerformed has finished before apply returns.
			Ui.button(pf, "Apply").doClick();
		});
	}

	/** A preference as a freshly started program reads it from the saved file. */
	static Object restarted(String getter) throws Exception {
		URL classes = new File("target/classes").toURI().toURL();
		// A null parent loads PreferenceFrame again from target/classes, separate from the running
		// copy, so its static block reads the saved file anew.
		try (URLClassLoader cl = new URLClassLoader(new URL[] {classes}, null)) {
			Method m = cl.loadClass("au.com.fendelix.gps.PreferenceFrame").getMethod(getter);
			return m.invoke(null);
		}
	}

	@Test
	public void aboutBoxShowsAndOkHidesIt() throws Exception {
		RaceTracker rt = Ui.raceTracker();
		SwingUtilities.invokeAndWait(() -> rt.miAbout.doClick());
		assertTrue(rt.aboutBox.isShowing());
		SwingUtilities.invokeAndWait(() -> Ui.button(rt.aboutBox.getContentPane(), "OK").doClick());
		assertFalse(rt.aboutBox.isShowing());
	}

	@Test
	public void viewControlsFitZoomAndShowClosestFix() throws Exception {
		RaceTracker rt = flightScored();
		TrackCanvas canvas = rt.getPnlTrack();
		SwingUtilities.invokeAndWait(() -> Ui.button(rt.pnlControl, "Fit Track").doClick());
		double scale = canvas.getTfmEnXy().getScaleX();
		GpsPoint first = (GpsPoint) rt.theRaceTrack.getLstTrack().firstElement();
		first.transform(canvas.getTfmEnXy());
		// Fit Track sets the transform; the first fix is mapped through it to the screen point
		// used by the tooltip and the clicks.
		int x = first.getX(), y = first.getY();
		String tip = canvas.getToolTipText(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		assertTrue(tip, tip.contains("track (" + first.degLat() + "," + first.degLon() + ")"));

		SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
				new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
		// A left click doubles the scale and a right click halves it again, so two clicks bring it
		// back to the value after Fit Track.
		assertEquals(2 * scale, canvas.getTfmEnXy().getScaleX(), 1e-12);
		SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
				new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON3)));
		assertEquals(scale, canvas.getTfmEnXy().getScaleX(), 1e-12);

		SwingUtilities.invokeAndWait(() -> Ui.button(rt.pnlControl, "Fit Task").doClick());
		assertNotEquals(scale, canvas.getTfmEnXy().getScaleX(), 1e-12);
	}
}
