package au.com.fendelix.gps;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

/** A GPS unit stand-in from stubs/ on a pseudo-terminal, set as the program's serial port. */
class Unit {

	/** The port the test JVM is told of (-Dgnu.io.rxtx.SerialPorts in pom.xml). */
	static final File PORT = new File("target/ttyGPS").getAbsoluteFile();

	final Process process;
	final File err;

	Unit(String unit, File igc) throws Exception {
		err = new File("target/" + unit + ".err");
		// The stale port is deleted so the wait below sees only the new unit's link.
		PORT.delete();
		process = new ProcessBuilder("stubs/unit.sh", unit, PORT.getPath(), igc.getPath())
				.redirectError(err).redirectOutput(err).start();
		// 200 tries of 50 ms is at most 10 s. It goes on even if the port never appears.
		for (int i = 0; i < 200 && !PORT.exists(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(1000);
		PreferenceFrame pf = PreferenceFrame.prefs();
		SwingUtilities.invokeAndWait(() -> {
			pf.texSerialPort.setText(PORT.getPath());
			Ui.button(pf.getContentPane(), "Apply").doClick();
		});
	}

	/** What the unit printed on standard error. */
	String printed() {
		try {
			return new String(Files.readAllBytes(err.toPath()));
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** Whether the program has let go of the port. */
	static boolean portFree() {
		return GpsSerial.mapPortId.values().stream().noneMatch(id -> ((gnu.io.CommPortIdentifier) id).isCurrentlyOwned());
	}

	/** Stops the unit once the program has let go of the port. */
	void stop() throws Exception {
		// After the 60 s wait, the unit is destroyed even if the port is still owned.
		Ui.await(Unit::portFree);
		// destroy on the process alone leaves its child processes running, so the descendants are
		// stopped first.
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}
}
