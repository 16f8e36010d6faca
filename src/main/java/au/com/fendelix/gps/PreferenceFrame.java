/*
 * Holds the program's preferences in static fields so any code can read them through the static
 * getters without the window ever being made. The fields are filled once, when the class loads,
 * from a properties file in the user's home folder, with a default for each missing or unreadable
 * value. A single window, made lazily by prefs(), shows those values in three turnpoint-type
 * panels and a grid of fields. Its Apply button copies the shown values back into the statics,
 * keeping the old number wherever the text does not parse. It then writes all of them to the same
 * file, redisplays them and asks the RaceTracker, if one was set, to re-apply them.
 */
package au.com.fendelix.gps;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Preferences window (Edit | Preferences...). The values are held statically, loaded at start
 * from the preferences file in the user's home folder (else defaults), so they can be read without
 * the window ever being made. Apply stores what the window shows, saves it and re-applies it to
 * the task and flight.
 */
public class PreferenceFrame extends JFrame implements ActionListener {

	/** File the preferences are saved in */
	protected static final File filePrefs = new File(System.getProperty("user.home"), ".RaceTracker.properties");

	/**
	 * These seventeen statics are the stored preferences; the static block, doShowValues,
	 * actionPerformed and doSave each handle all of them, under the same key names in the file.
	 */
	protected static String strTrackLogFolder;
	protected static String strSerialPort;
	protected static String strStartType;
	protected static double dblStartSize;
	protected static boolean tfStartOptional;
	protected static String strTurnpointType;
	protected static double dblTurnpointSize;
	protected static String strGoalType;
	protected static double dblGoalSize;
	protected static boolean tfGoalExtrapolate;
	protected static long lngFaiAngle;
	protected static long lngFaiAngleGrace;
	protected static long lngFaiApexGrace;
	/**
	 * UTM zone number and band letter, shown as "UTM zone" and "UTM zone letter"; they default to
	 * 55 and H.
	 */
	protected static int iZone;
	protected static char cZone;
	protected static boolean tfViewLastDayOnly;
	protected static boolean tfInfoTrack;

	static {
		// If the file is missing or cannot be read, p stays empty, so every getProperty below
		// falls back to its default.
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(filePrefs)) {
			p.load(in);
		} catch (IOException ioe) {
			// no saved preferences yet: defaults below
		}//end try..catch
		strTrackLogFolder = p.getProperty("strTrackLogFolder",
				new File(System.getProperty("user.home"), "RaceTracks").getPath());
		// Creates the track log folder as soon as the class loads, so it exists before anything is
		// written there; the result of mkdirs is not checked.
		new File(strTrackLogFolder).mkdirs();
		strSerialPort = p.getProperty("strSerialPort", "/dev/ttyS0");
		strStartType = p.getProperty("strStartType", Turnpoint.STRCYLINDER);
		// A missing key gives null, whose trim throws inside dblFromText, so the default applies:
		// with no saved dblStartSize, the start size is 400.0.
		dblStartSize = dblFromText(p.getProperty("dblStartSize"), 400);
		tfStartOptional = Boolean.parseBoolean(p.getProperty("tfStartOptional", "false"));
		strTurnpointType = p.getProperty("strTurnpointType", Turnpoint.STRCYLINDER);
		dblTurnpointSize = dblFromText(p.getProperty("dblTurnpointSize"), 400);
		strGoalType = p.getProperty("strGoalType", Turnpoint.STRCYLINDER);
		dblGoalSize = dblFromText(p.getProperty("dblGoalSize"), 400);
		tfGoalExtrapolate = Boolean.parseBoolean(p.getProperty("tfGoalExtrapolate", "false"));
		// Numbers go through dblFromText and are then cast, so a saved "90.7" loads as 90.
		lngFaiAngle = (long) dblFromText(p.getProperty("lngFaiAngle"), 90);
		lngFaiAngleGrace = (long) dblFromText(p.getProperty("lngFaiAngleGrace"), 0);
		lngFaiApexGrace = (long) dblFromText(p.getProperty("lngFaiApexGrace"), 0);
		iZone = (int) dblFromText(p.getProperty("iZone"), 55);
		// Only the first character of the saved letter is kept.
		cZone = p.getProperty("cZone", "H").charAt(0);
		tfViewLastDayOnly = Boolean.parseBoolean(p.getProperty("tfViewLastDayOnly", "false"));
		tfInfoTrack = Boolean.parseBoolean(p.getProperty("tfInfoTrack", "false"));
	}

	/** A number typed as text; text that is not a number keeps the old value. */
	protected static double dblFromText(String s, double dblOld) {
		// Catches any exception, so both null (NullPointerException) and unparsable text
		// (NumberFormatException) return dblOld: " 250 " gives 250.0, while "abc" gives dblOld.
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return dblOld;
		}//end try..catch
	}

	/**
	 * Static getters for the shared values. The track log folder's setter changes only the value
	 * in memory; it reaches the file on the next doSave.
	 */
	public static String strTrackLogFolder() { return strTrackLogFolder; }
	public static void setStrTrackLogFolder(String s) { strTrackLogFolder = s; }
	public static String strSerialPort() { return strSerialPort; }
	public static String strStartType() { return strStartType; }
	public static double dblStartSize() { return dblStartSize; }
	public static boolean tfStartOptional() { return tfStartOptional; }
	public static String strTurnpointType() { return strTurnpointType; }
	public static double dblTurnpointSize() { return dblTurnpointSize; }
	public static String strGoalType() { return strGoalType; }
	public static double dblGoalSize() { return dblGoalSize; }
	public static boolean tfGoalExtrapolate() { return tfGoalExtrapolate; }
	public static long lngFaiAngle() { return lngFaiAngle; }
	public static long lngFaiAngleGrace() { return lngFaiAngleGrace; }
	public static long lngFaiApexGrace() { return lngFaiApexGrace; }
	public static int iZone() { return iZone; }
	public static char cZone() { return cZone; }
	public static boolean tfViewLastDayOnly() { return tfViewLastDayOnly; }
	public static boolean tfInfoTrack() { return tfInfoTrack; }

	/** Single instance of the preferences window. */
	protected static PreferenceFrame prefs;

	/** Single instance of the preferences window, made on first use. */
	public static PreferenceFrame prefs() {
		// The first call builds the window, whose constructor shows the current values and packs
		// it. Later calls return that same window, so its Apply changes the statics every caller
		// reads.
		if (prefs == null) {
			prefs = new PreferenceFrame();
		}//end if
		return prefs;
	}

	/** Application to re-apply the preferences to */
	protected RaceTracker theRaceTracker;

	/**
	 * Without this, Apply still stores and saves the values but re-applies nothing (see the null
	 * check in actionPerformed).
	 */
	public void setRaceTracker(RaceTracker rt) { theRaceTracker = rt; }

	/**
	 * Panels for start, turnpoint and goal, added in this order to the North panel; each is found
	 * later by its label.
	 */
	protected PanelTurnpointType pnlStart = new PanelTurnpointType();
	protected PanelTurnpointType pnlTurnpoint = new PanelTurnpointType();
	protected PanelTurnpointType pnlGoal = new PanelTurnpointType();
	protected JTextField texFaiAngle = new JTextField();
	protected JTextField texFaiAngleGrace = new JTextField();
	protected JTextField texFaiApexGrace = new JTextField();
	protected JTextField texZone = new JTextField();
	protected JTextField texZoneLetter = new JTextField();
	protected JTextField texSerialPort = new JTextField();
	protected JTextField texTrackLogFolder = new JTextField();
	protected JCheckBox chkViewLastDayOnly = new JCheckBox("View last day only");
	protected JCheckBox chkInfoTrack = new JCheckBox("Track info");

	protected PreferenceFrame() {
		super("Preferences");
		getContentPane().setLayout(new BorderLayout());

		pnlStart.setStrLabel("Start");
		pnlTurnpoint.setStrLabel("Turnpoint");
		pnlGoal.setStrLabel("Goal");
		JPanel pnlTypes = new JPanel(new GridLayout(1, 3));
		pnlTypes.add(pnlStart);
		pnlTypes.add(pnlTurnpoint);
		pnlTypes.add(pnlGoal);
		getContentPane().add(pnlTypes, "North");

		// Two columns of label and field pairs; the two check boxes share the last row.
		JPanel pnlFields = new JPanel(new GridLayout(0, 2));
		pnlFields.add(new JLabel("FAI angle (deg)"));
		pnlFields.add(texFaiAngle);
		pnlFields.add(new JLabel("FAI angle grace (m)"));
		pnlFields.add(texFaiAngleGrace);
		pnlFields.add(new JLabel("FAI apex grace (m)"));
		pnlFields.add(texFaiApexGrace);
		pnlFields.add(new JLabel("UTM zone"));
		pnlFields.add(texZone);
		pnlFields.add(new JLabel("UTM zone letter"));
		pnlFields.add(texZoneLetter);
		pnlFields.add(new JLabel("Serial port"));
		pnlFields.add(texSerialPort);
		pnlFields.add(new JLabel("Track log folder"));
		pnlFields.add(texTrackLogFolder);
		pnlFields.add(chkViewLastDayOnly);
		pnlFields.add(chkInfoTrack);
		getContentPane().add(pnlFields, "Center");

		JButton butApply = new JButton("Apply");
		butApply.addActionListener(this);
		getContentPane().add(butApply, "South");

		// Filled before pack so the fields have their text when the window is sized.
		doShowValues();
		pack();
	}

	/** Shows the stored values in the window. */
	protected void doShowValues() {
		pnlStart.setStrType(strStartType);
		// Sizes are shown as doubles, so 400 appears as "400.0"; only the start panel has the
		// optional flag and only the goal panel the extrapolate flag.
		pnlStart.setStrSize("" + dblStartSize);
		pnlStart.setTfOptional(tfStartOptional);
		pnlTurnpoint.setStrType(strTurnpointType);
		pnlTurnpoint.setStrSize("" + dblTurnpointSize);
		pnlGoal.setStrType(strGoalType);
		pnlGoal.setStrSize("" + dblGoalSize);
		pnlGoal.setTfExtrapolate(tfGoalExtrapolate);
		texFaiAngle.setText("" + lngFaiAngle);
		texFaiAngleGrace.setText("" + lngFaiAngleGrace);
		texFaiApexGrace.setText("" + lngFaiApexGrace);
		texZone.setText("" + iZone);
		texZoneLetter.setText("" + cZone);
		texSerialPort.setText(strSerialPort);
		texTrackLogFolder.setText(strTrackLogFolder);
		chkViewLastDayOnly.setSelected(tfViewLastDayOnly);
		chkInfoTrack.setSelected(tfInfoTrack);
	}

	/** The window always opens on the stored values. */
	public void setVisible(boolean tf) {
		// Refreshing on show discards edits left in the window from an earlier showing that were
		// never applied.
		if (tf) {
			doShowValues();
		}//end if
		super.setVisible(tf);
	}

	/** Apply: store what the window shows, save it and re-apply it to the task and flight. */
	public void actionPerformed(ActionEvent e) {
		strStartType = pnlStart.getStrType();
		// Each number falls back to its current value: typing "not a number" as a size keeps the
		// size already stored, for example 100.0.
		dblStartSize = dblFromText(pnlStart.getStrSize(), dblStartSize);
		tfStartOptional = pnlStart.tfOptional();
		strTurnpointType = pnlTurnpoint.getStrType();
		dblTurnpointSize = dblFromText(pnlTurnpoint.getStrSize(), dblTurnpointSize);
		strGoalType = pnlGoal.getStrType();
		dblGoalSize = dblFromText(pnlGoal.getStrSize(), dblGoalSize);
		tfGoalExtrapolate = pnlGoal.tfExtrapolate();
		lngFaiAngle = (long) dblFromText(texFaiAngle.getText(), lngFaiAngle);
		lngFaiAngleGrace = (long) dblFromText(texFaiAngleGrace.getText(), lngFaiAngleGrace);
		lngFaiApexGrace = (long) dblFromText(texFaiApexGrace.getText(), lngFaiApexGrace);
		// Text is read as a double and then cast, so "55.9" gives zone 55.
		iZone = (int) dblFromText(texZone.getText(), iZone);
		// An empty letter field keeps the old letter; otherwise its first character is
		// upper-cased, so "h" stores 'H'.
		if (texZoneLetter.getText().trim().length() > 0) {
			cZone = Character.toUpperCase(texZoneLetter.getText().trim().charAt(0));
		}//end if
		// The port and folder are taken as typed, after trimming, with no fallback.
		strSerialPort = texSerialPort.getText().trim();
		strTrackLogFolder = texTrackLogFolder.getText().trim();
		tfViewLastDayOnly = chkViewLastDayOnly.isSelected();
		tfInfoTrack = chkInfoTrack.isSelected();
		doSave();
		// Saving comes first; redisplaying then shows the stored form, so "100" comes back as
		// "100.0" and rejected text reverts to the kept value.
		doShowValues();
		if (theRaceTracker != null) {
			theRaceTracker.doApplyPreference();
			theRaceTracker.repaint();
		}//end if
	}

	/** Save the preferences to the preferences file. */
	public void doSave() {
		// The keys match the names the static block reads, so a fresh start loads exactly what was
		// saved here.
		Properties p = new Properties();
		p.setProperty("strTrackLogFolder", strTrackLogFolder);
		p.setProperty("strSerialPort", strSerialPort);
		p.setProperty("strStartType", strStartType);
		p.setProperty("dblStartSize", "" + dblStartSize);
		p.setProperty("tfStartOptional", "" + tfStartOptional);
		p.setProperty("strTurnpointType", strTurnpointType);
		p.setProperty("dblTurnpointSize", "" + dblTurnpointSize);
		p.setProperty("strGoalType", strGoalType);
		p.setProperty("dblGoalSize", "" + dblGoalSize);
		p.setProperty("tfGoalExtrapolate", "" + tfGoalExtrapolate);
		p.setProperty("lngFaiAngle", "" + lngFaiAngle);
		p.setProperty("lngFaiAngleGrace", "" + lngFaiAngleGrace);
		p.setProperty("lngFaiApexGrace", "" + lngFaiApexGrace);
		p.setProperty("iZone", "" + iZone);
		p.setProperty("cZone", "" + cZone);
		p.setProperty("tfViewLastDayOnly", "" + tfViewLastDayOnly);
		p.setProperty("tfInfoTrack", "" + tfInfoTrack);
		// Rewrites the whole file. If the write fails, only a message is printed, and the new
		// values stay in effect in memory.
		try (OutputStream out = new FileOutputStream(filePrefs)) {
			p.store(out, "RaceTracker preferences");
		} catch (IOException ioe) {
			System.out.println("PreferenceFrame: cannot save " + filePrefs);
		}//end try..catch
	}
}
