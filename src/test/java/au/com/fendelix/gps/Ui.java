package au.com.fendelix.gps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Drives the program's windows in tests, as a user would. */
class Ui {

	/** The running program, started once through its main. */
	static RaceTracker raceTracker() {
		// main runs only when no program exists yet, so every test in this JVM shares one program.
		if (RaceTracker.theRaceTracker() == null) {
			RaceTracker.main(new String[0]);
		}
		return RaceTracker.theRaceTracker();
	}

	/** Runs a menu action on the event thread and picks the file in the chooser it opens. */
	static void choose(Runnable action, File file) throws Exception {
		// invokeLater rather than invokeAndWait: if the action shows the chooser modally,
		// invokeAndWait would not return until the chooser closes, so it could never be found.
		SwingUtilities.invokeLater(action);
		JFileChooser fc = showing(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		// An empty task on the event queue returns only after the events queued before it, such as
		// those from closing the chooser, have run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Waits for a component that matches to show in one of the program's windows. */
	static <T> T showing(Class<T> type, Predicate<T> match) throws Exception {
		Object[] found = new Object[1];
		await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && found[0] == null) {
					found[0] = find(w, type, match);
				}
			}
			return found[0] != null;
		});
		// await gives up silently after 60 s, so found[0] may still be null, and cast then returns
		// null.
		return type.cast(found[0]);
	}

	/** First component inside c, c included, of the given class that matches. */
	static <T> T find(Component c, Class<T> type, Predicate<T> match) {
		if (type.isInstance(c) && match.test(type.cast(c))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type, match);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The button inside c with this text. */
	static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Waits up to 60 s for the condition. */
	static void await(BooleanSupplier done) throws Exception {
		// 600 tries of 100 ms give the 60 s. A timeout does not throw, so callers must check the
		// condition again.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/** A copy of a test file in the build's folder, where the program may also write. */
	static File resource(String name) {
		try {
			File f = new File("target/flights", name);
			f.getParentFile().mkdirs();
			// REPLACE_EXISTING restores the original content on each call, undoing what the
			// program wrote to the copy.
			java.nio.file.Files.copy(new File("src/test/resources", name).toPath(), f.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return f;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
