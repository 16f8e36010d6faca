package au.com.fendelix.gps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Answers the program's file choosers in tests, as a user would. */
class Ui {

	/** The running program, started once through its main. */
	static RaceTracker raceTracker() {
		if (RaceTracker.theRaceTracker() == null) {
			RaceTracker.main(new String[0]);
		}
		return RaceTracker.theRaceTracker();
	}

	/** Runs a menu action on the event thread and picks the file in the chooser it opens. */
	static void choose(Runnable action, File file) throws Exception {
		SwingUtilities.invokeLater(action);
		JFileChooser chooser = null;
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && find(w, JFileChooser.class) != null) {
					chooser = find(w, JFileChooser.class);
				}
			}
		}
		final JFileChooser fc = chooser;
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** First component of the given class inside c. */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** A copy of a test file in the build's folder, where the program may also write. */
	static File resource(String name) {
		try {
			File f = new File("target/flights", name);
			f.getParentFile().mkdirs();
			java.nio.file.Files.copy(new File("src/test/resources", name).toPath(), f.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return f;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
