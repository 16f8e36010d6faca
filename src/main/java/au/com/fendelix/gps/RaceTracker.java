package au.com.fendelix.gps;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/** GPS Race Tracker. */
public class RaceTracker extends JFrame implements ActionListener {

	RaceTrack theRaceTrack;

	/** Folder where last opened or saved file was located */
	protected static String strTrackLogFolder = null;

	/** Folder where last opened or saved file was located */
	public static String strTrackLogFolder() {
		return PreferenceFrame.strTrackLogFolder();
	}

	/** Folder where last opened or saved file was located */
	public static void setStrTrackLogFolder(String strTrackLogFolder) {
		PreferenceFrame.setStrTrackLogFolder(strTrackLogFolder);
		// The folder is written to preferences immediately, so it survives a crash or a forced
		// exit.
		PreferenceFrame.prefs().doSave();
	}

	/** About Box */
	protected AboutBox aboutBox;

	/** Preferences Box */
	protected PreferenceFrame framePreference;

	/** Menu bar */
	final static JMenuBar mainMenuBar = new JMenuBar();
	/** File Menu */
	final static JMenu fileMenu = new JMenu("File");
	/** New Menu Item */
	protected JMenuItem miNew;
	/** Open Menu Item */
	protected JMenuItem miOpen;
	/** Open Task File Menu Item */
	protected JMenuItem miOpenTaskFile;
	/** Open Waypoint File Menu Item */
	protected JMenuItem miOpenWaypointFile;
	/** Upload to Galileo Menu Item */
	protected JMenuItem miUploadGalileo;
	/** Upload to Garmin Menu Item */
	protected JMenuItem miUploadGarmin;
	/** Close Menu Item */
	protected JMenuItem miClose;
	/** Save Menu Item */
	protected JMenuItem miSave;
	/** Save As Menu Item */
	protected JMenuItem miSaveAs;
	/** Quit Menu Item */
	protected JMenuItem miQuit;

	/** Edit Menu */
	final static JMenu editMenu = new JMenu("Edit");
	/** Undo Menu Item */
	protected JMenuItem miUndo;
	/** Cut Menu Item */
	protected JMenuItem miCut;
	/** Copy Menu Item */
	protected JMenuItem miCopy;
	/** Paste Menu Item */
	protected JMenuItem miPaste;
	/** Clear Menu Item */
	protected JMenuItem miClear;
	/** Select Menu Item */
	protected JMenuItem miSelectAll;
	/** Preferences Menu Item */
	protected JMenuItem miPreference;
	/** About Menu Item */
	protected JMenuItem miAbout;

	/** Control Panel */
	protected JPanel pnlControl;

	GpsSerial gs;

	/** Add File Menu Items */
	public void addFileMenuItems() {
		miNew = new JMenuItem("New");
		miNew.setAccelerator(KeyStroke.getKeyStroke('N', InputEvent.META_MASK));
		miNew.addActionListener(this);

		miOpen = new JMenuItem("Open Track File...");
		miOpen.setAccelerator(KeyStroke.getKeyStroke('O', InputEvent.META_MASK));
		fileMenu.add(miOpen).setEnabled(true);
		miOpen.addActionListener(this);

		miOpenTaskFile = new JMenuItem("Open Task File...");
		miOpenTaskFile.setAccelerator(KeyStroke.getKeyStroke('T', InputEvent.META_MASK));
		fileMenu.add(miOpenTaskFile).setEnabled(true);
		miOpenTaskFile.addActionListener(this);

		miOpenWaypointFile = new JMenuItem("Open Waypoint File...");
		// Shift as well, as Meta-W alone is Close
		miOpenWaypointFile.setAccelerator(KeyStroke.getKeyStroke('W',
				InputEvent.META_MASK | InputEvent.SHIFT_MASK));
		fileMenu.add(miOpenWaypointFile).setEnabled(true);
		miOpenWaypointFile.addActionListener(this);

		miUploadGalileo = new JMenuItem("Upload to Galileo");
		fileMenu.add(miUploadGalileo).setEnabled(true);
		miUploadGalileo.addActionListener(this);

		miUploadGarmin = new JMenuItem("Upload to Garmin");
		fileMenu.add(miUploadGarmin).setEnabled(true);
		miUploadGarmin.addActionListener(this);

		miClose = new JMenuItem("Close");
		miClose.setAccelerator(KeyStroke.getKeyStroke('W', InputEvent.META_MASK));
		fileMenu.add(miClose).setEnabled(true);
		miClose.addActionListener(this);

		miSave = new JMenuItem("Save");
		miSave.setAccelerator(KeyStroke.getKeyStroke('S', InputEvent.META_MASK));
		miSave.addActionListener(this);

		miSaveAs = new JMenuItem("Save As...");
		miSaveAs.addActionListener(this);

		miQuit = new JMenuItem("Quit");
		fileMenu.add(miQuit).setEnabled(true);
		miQuit.addActionListener(this);

		mainMenuBar.add(fileMenu);
	}

	/** Add Edit Menu Items */
	public void addEditMenuItems() {
		miUndo = new JMenuItem("Undo");
		miUndo.setAccelerator(KeyStroke.getKeyStroke('Z', InputEvent.META_MASK));
		miUndo.addActionListener(this);

		miCut = new JMenuItem("Cut");
		miCut.setAccelerator(KeyStroke.getKeyStroke('X', InputEvent.META_MASK));
		miCut.addActionListener(this);

		miCopy = new JMenuItem("Copy");
		miCopy.setAccelerator(KeyStroke.getKeyStroke('C', InputEvent.META_MASK));
		miCopy.addActionListener(this);

		miPaste = new JMenuItem("Paste");
		miPaste.setAccelerator(KeyStroke.getKeyStroke('V', InputEvent.META_MASK));
		miPaste.addActionListener(this);

		miClear = new JMenuItem("Clear");
		miClear.addActionListener(this);

		editMenu.addSeparator();
		miSelectAll = new JMenuItem("Select All");
		miSelectAll.setAccelerator(KeyStroke.getKeyStroke('A', InputEvent.META_MASK));
		miSelectAll.addActionListener(this);

		miPreference = new JMenuItem("Preferences...");
		miPreference.setAccelerator(KeyStroke.getKeyStroke(';', InputEvent.META_MASK));
		editMenu.add(miPreference).setEnabled(true);
		miPreference.addActionListener(this);

		miAbout = new JMenuItem("About RaceTracker...");
		editMenu.add(miAbout).setEnabled(true);
		miAbout.addActionListener(this);

		mainMenuBar.add(editMenu);
	}

	/** Define all App Menus and Menu Items */
	public void addMenus() {
		addFileMenuItems();
		addEditMenuItems();
		// Add the menu bar at the top of the window
		setJMenuBar(mainMenuBar);
	}

	/** Constructor */
	public RaceTracker() {
		super("RaceTracker");

		// Default TimeZone to current timezone, not GMT
        TimeZone tz = TimeZone.getDefault();   // grab the current tz offset and id
        // The zone is frozen to the offset in force at startup, with no daylight-saving rules, so
        // every later Date in the program uses that fixed offset even if the local offset changes
        // while running.
        SimpleTimeZone stz = new SimpleTimeZone(tz.getOffset(new Date().getTime()), "RaceTrackerCurrent");
        TimeZone.setDefault(stz);                // use it as the default time zone

		getContentPane().setLayout(new java.awt.BorderLayout());

		addMenus();

		aboutBox = new AboutBox();
		framePreference = PreferenceFrame.prefs();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The window fills the screen width and leaves 40 pixels of height free.
		setSize(screenSize.width, screenSize.height - 40);

		// The canvas must exist before pnlControl() because the button listeners call it.
		pnlTrack = new TrackCanvas();
		// The canvas is placed in a scroll pane,
		// which is then added to the content pane.
		JScrollPane pnlScroll = new JScrollPane(pnlTrack);
		getContentPane().add(pnlScroll, "Center");
		getContentPane().add(pnlControl(), "West");

		setVisible(true);
	}

	/** Main Control Panel */
	protected JPanel pnlControl() {
		// The panel is built once; later calls return the same panel and text areas.
		if (pnlControl != null) {
			return pnlControl;
		}

		JPanel pnlButton = pnlButton();
		pnlTaskInfo = new JTextArea("");
		pnlFlightInfo = new JTextArea("");
		pnlTaskInfo.setFont(new Font("Monospaced", Font.PLAIN, 12));
		pnlFlightInfo.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JScrollPane pnlTaskInfoScroll = new JScrollPane(pnlTaskInfo);
		JScrollPane pnlFlightInfoScroll = new JScrollPane(pnlFlightInfo);
		JPanel pnlInfo = new JPanel(new java.awt.GridLayout(2, 1));
		pnlInfo.add(pnlFlightInfoScroll);
		pnlInfo.add(pnlTaskInfoScroll);

		theProgressBar  = new JProgressBar();
		
		pnlControl = new JPanel(new BorderLayout());
		pnlControl.add(pnlButton, "North");
		pnlControl.add(pnlInfo, "Center");
		pnlControl.add(theProgressBar, "South");

		return pnlControl;
	}

	/** Button Panel */
	protected JPanel pnlButton() {
		JPanel pnl = new JPanel(new java.awt.GridLayout(4,2));
		JButton button;
		JToggleButton toggle;

		button = new JButton("Fit Task");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				pnlTrack.fitTask();
			}//actionPerformed()
		} //ActionListener()
			);//ActionListener
		pnl.add(button);

		button = new JButton("Fit Track");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				pnlTrack.fitTrack();
			}//actionPerformed()
		} //ActionListener()
			);//ActionListener
		pnl.add(button);

		toggle = new JToggleButton("WayPt Info");
		toggle.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				pnlTrack.setInfoWayPt(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		pnl.add(toggle);

		toggle = new JToggleButton("Track Info");
		toggle.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				pnlTrack.setInfoTrack(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		pnl.add(toggle);

		button = new JButton("Read Garmin");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doReadGps();
			}//actionPerformed()
		} //ActionListener()
			);//ActionListener
		pnl.add(button);

		button = new JButton("Garmin Task");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doReadGpsTask();
			}//actionPerformed()
		} //ActionListener()
			);//ActionListener
		pnl.add(button);

		button = new JButton("Read File");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doOpen();
			}//actionPerformed()
		} //ActionListener()
			);//ActionListener
		pnl.add(button);

		button = new JButton("Read Galileo");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doReadGalileo();
			}//actionPerformed()
		} //ActionListener()
			);//ActionListener
		pnl.add(button);

		button = new JButton("Read MLR");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doReadMlr();
			}//actionPerformed()
		} //ActionListener()
			);//ActionListener
		pnl.add(button);

		return pnl;
	}

	/** Handle Help | About. */
	public void handleAbout() {
		aboutBox.setResizable(false);
		aboutBox.setVisible(true);
	}

	/** Close Connection then handle Quit (Application | Quit and cmd-Q). */
	public void doHandleQuit() {
		// The GPS port is closed before exit; with no RaceTrack loaded, nothing is closed.
		portClosed();

		System.exit(0);
	}

	/** Open Preferences handle Edit | Preferences and cmd-;) */
	public void doShowPreference() {
		framePreference.setRaceTracker(this);
		framePreference.setResizable(true);
		framePreference.setVisible(true);
	}

	/** Apply Preferences to current Task preferenceFrames have just been Applied. */
	public void doApplyPreference() {
		if (lstTask == null) {
			return;
		}

		// The first four task entries are never touched; index 4 is the start and the last index
		// is the goal. With exactly five entries, index 4 takes the start branch, so no goal
		// settings are applied.
		for (int i = 4; i < lstTask.size(); i++) {
			Turnpoint tp = (Turnpoint) lstTask.get(i);

			// Start cylinders and plain radii share the start size, so changing one preference
			// moves both.
			if (i == 4) {
				// Start
				tp.setDblRadius(PreferenceFrame.dblStartSize());
				tp.setCylinderRadius(PreferenceFrame.dblStartSize());
				tp.setStrTurnpointType(PreferenceFrame.strStartType());
				tp.setTfStart(PreferenceFrame.tfStartOptional());
				tp.setTfGoal(false);
			} else if (i < (lstTask.size() - 1)) {
				// Turnpoint
				tp.setDblRadius(PreferenceFrame.dblTurnpointSize());
				tp.setCylinderRadius(PreferenceFrame.dblTurnpointSize());
				tp.setStrTurnpointType(PreferenceFrame.strTurnpointType());
				tp.setDblFaiAngle(PreferenceFrame.lngFaiAngle());
				tp.setDblFaiAngleGrace(PreferenceFrame.lngFaiAngleGrace());
				tp.setDblFaiApexGrace(PreferenceFrame.lngFaiApexGrace());
				tp.setDblFaiRadius(PreferenceFrame.dblTurnpointSize());
				tp.setTfStart(false);
				tp.setTfGoal(false);
			} else {
				// Goal
				tp.setDblLength(PreferenceFrame.dblGoalSize());
				tp.setCylinderRadius(PreferenceFrame.dblGoalSize());
				tp.setDblPerpendicularLineLength(PreferenceFrame.dblGoalSize());
				tp.setStrTurnpointType(PreferenceFrame.strGoalType());
				tp.setDblFaiAngle(PreferenceFrame.lngFaiAngle());
				tp.setDblFaiAngleGrace(PreferenceFrame.lngFaiAngleGrace());
				tp.setDblFaiApexGrace(PreferenceFrame.lngFaiApexGrace());
				tp.setDblFaiRadius(PreferenceFrame.dblGoalSize());
				tp.setTfStart(false);
				tp.setTfGoal(PreferenceFrame.tfGoalExtrapolate());
			}//end if type
		}//next turnpoint

		// The flight takes a fresh copy of the task, so the new sizes take effect on the loaded
		// flight at once.
		try {
			if (theRaceTrack != null) {
				theRaceTrack.setLstTask(lstTask);
			}//end if
		} catch (CloneNotSupportedException cnse) {
		}//end try..catch

	}//doApplyPreference

	/** Handle control panel items. */
	public void actionPerformed(ActionEvent newEvent) {
		// There is also a newEvent.getModifiers() method
		if (newEvent.getActionCommand().equals(miNew.getActionCommand())) {
			doNew();
		} else if (newEvent.getActionCommand().equals(miOpen.getActionCommand())) {
			doOpen();
		} else if (newEvent.getActionCommand().equals(miOpenTaskFile.getActionCommand())) {
			doOpenTaskFile();
		} else if (newEvent.getActionCommand().equals(miOpenWaypointFile.getActionCommand())) {
			doReadWaypointFileMacGps();
		} else if (newEvent.getActionCommand().equals(miUploadGalileo.getActionCommand())) {
			doUploadGalileo();
		} else if (newEvent.getActionCommand().equals(miUploadGarmin.getActionCommand())) {
			doUploadGarmin();
		} else if (newEvent.getActionCommand().equals(miClose.getActionCommand())) {
			doClose();
		} else if (newEvent.getActionCommand().equals(miSave.getActionCommand())) {
			doSave();
		} else if (newEvent.getActionCommand().equals(miSaveAs.getActionCommand())) {
			doSaveAs();
		} else if (newEvent.getActionCommand().equals(miQuit.getActionCommand())) {
			doHandleQuit();
		} else if (newEvent.getActionCommand().equals(miUndo.getActionCommand())) {
			doUndo();
		} else if (newEvent.getActionCommand().equals(miCut.getActionCommand())) {
			doCut();
		} else if (newEvent.getActionCommand().equals(miCopy.getActionCommand())) {
			doCopy();
		} else if (newEvent.getActionCommand().equals(miPaste.getActionCommand())) {
			doPaste();
		} else if (newEvent.getActionCommand().equals(miClear.getActionCommand())) {
			doClear();
		} else if (newEvent.getActionCommand().equals(miSelectAll.getActionCommand())) {
			doSelectAll();
		} else if (newEvent.getActionCommand().equals(miPreference.getActionCommand())) {
			doShowPreference();
		} else if (newEvent.getActionCommand().equals(miAbout.getActionCommand())) {
			aboutBox.setVisible(true);
		}//endif
	}//end method

	/** Create New File (File | New)). */
	public void doNew() {
	}//doNew

	/** Read from GPS. */
	public void doReadGps() {
		theRaceTrack = new RaceTrack(pnlFlightInfo, pnlTrack);
		try {
			// The task is copied into the new flight before reading starts, so the flight is
			// scored against the task as it stands now.
			theRaceTrack.setLstTask(lstTask);
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}//end try..catch
		theRaceTrack.doReadGarmin(theProgressBar, "");
	}//doReadGps

	/** Read Task from GPS. */
	public void doReadGpsTask() {
		// An empty port name is passed. lstTask is replaced with an empty list inside, and the
		// canvas and info are updated right after the call returns, using whatever lstTask then
		// holds.
		doReadGarminTask(theProgressBar, "");
		pnlTrack.setTask(lstTask);
		try {
			if (theRaceTrack != null) {
				theRaceTrack.setLstTask(lstTask);
			}//end if
		} catch (CloneNotSupportedException cnse) {
		}//end try..catch
		doUpdateInfo();
		pnlTrack.repaint();
	}//end doReadGpsTask()

	/** Read Task from Garmin. */
	public void doReadGarminTask(JProgressBar theProgressBar, String strSerialPort) {
		doReadGpsTask(new GarminSerial(this), theProgressBar, strSerialPort);
	}//end doReadGarminTask()

	/** Read Task from GPS. */
	public void doReadGpsTask(GpsSerial theGpsSerial, JProgressBar theProgressBar, String strSerialPort) {
		this.theProgressBar = theProgressBar;
		// The previous task is discarded before the connection is tried, so a failed connection
		// leaves an empty task.
		lstTask = new Vector<Turnpoint>();
		theGpsSerial.setTfReadTask(true);
		try {
			theGpsSerial.openConnection();
		} catch (Exception e) {
			System.out.println("Error opening connection to GPS");
			e.printStackTrace();
		}//end try..catch()
	}//end doReadGpsTask()

	/** Read from Galileo. */
	public void doReadGalileo() {
		theRaceTrack = new RaceTrack(pnlFlightInfo, pnlTrack);
		try {
			theRaceTrack.setLstTask(lstTask);
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}//end try..catch
		theRaceTrack.doReadGalileo(theProgressBar, "");
	}//doReadGalileo

	/** Upload to Galileo. */
	public void doUploadGalileo() {
		doUploadGps(new BraunigerSerial(this));
	}//doUploadGalileo

	/** Upload to Garmin. */
	public void doUploadGarmin() {
		doUploadGps(new GarminSerial(this));
	}//end doUploadGarmin

	/** Open connection to GPS for upload. */
	public void doUploadGps(GpsSerial theGpsSerial) {
		try {
			theGpsSerial.openConnectionForUpload();
		} catch (Exception e) {
			System.out.println("Error opening connection to GPS");
			e.printStackTrace();
		}//end try..catch()
	}//end doUploadGps()

	/** Read from MLR file. */
	public void doReadMlr() {
		theRaceTrack = new RaceTrack(pnlFlightInfo, pnlTrack);
		try {
			theRaceTrack.setLstTask(lstTask);
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}//end try..catch
		theRaceTrack.doReadMlr(theProgressBar, "");
	}//doReadMlr

	/** Close Connection to GPS. */
	public void portClosed() {
		if (theRaceTrack == null) {
			return;
		}//end if
		GpsSerial gs = theRaceTrack.getTheGpsSerial();
		portClosed(gs);
	}//portClosed

	/** Close Connection to GPS. */
	public void portClosed(GpsSerial gs) {
		if (gs != null) {
			gs.closeConnection();
		}//end if
	}//end portClosed

	/* Read from File. */
	public void doOpen() {
		Vector lstTrack = new Vector();
		TreeMap mapWaypoint = new TreeMap();

		try {
			JFileChooser chooser = new JFileChooser();
			if (strTrackLogFolder() != null) {
				chooser.setCurrentDirectory(new File(strTrackLogFolder()));
			}//end if previous track
			int result = chooser.showOpenDialog(this);
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}//end if approve
			File file = chooser.getSelectedFile();
			setStrTrackLogFolder(file.getParent());

			BufferedReader in = new BufferedReader(new FileReader(file));

			// Only the first line is read here to choose the format; each reader opens the file
			// again itself.
			String sGpsFormat = in.readLine();
			in.close();
			if (sGpsFormat == null) {
				return;
			}//end if no lines

			// A first character 'A' selects IGC. A line starting "Format:" that is at least 10
			// characters long selects the tab-separated reader. Anything else is also read as IGC.
			if (sGpsFormat.length() > 0 && sGpsFormat.charAt(0) == 'A') {
				doReadTrackFileIgc(file, lstTrack, mapWaypoint);
			} else if (sGpsFormat.length() >= 10 && "Format:".equals(sGpsFormat.substring(0, 7))) {
				doReadTrackFileMacGps(file, lstTrack, mapWaypoint);
			} else {
				doReadTrackFileIgc(file, lstTrack, mapWaypoint);
			}//endif Mac vs Windoze
		} catch (Exception e) {
			e.printStackTrace();
		}//end try..catch

		// Always replace RaceTrack, even if nothing read
		theRaceTrack = new RaceTrack(pnlFlightInfo, pnlTrack);
		theRaceTrack.setLstTrack(lstTrack);
		theRaceTrack.setMapWaypoint(mapWaypoint);
		try {
			// The task is copied into the new RaceTrack before doSetupTrack, which uses it.
			theRaceTrack.setLstTask(lstTask);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}//end try..catch
		theRaceTrack.doSetupTrack();

		pnlTrack.setTrackLog(lstTrack);
		pnlTrack.setWaypoints(mapWaypoint);
		pnlTrack.repaint();
	}//end doOpen()

	/** Read from File. */
	public void doReadTrackFileMacGps(File file, Vector lstTrack, TreeMap mapWaypoint) {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {

			String sGpsFormat = in.readLine();
			if (sGpsFormat == null) {
				return;
			}//end if no lines

			StringTokenizer t = new StringTokenizer(sGpsFormat, " \t:[]");
			String s = t.nextToken();
			s = t.nextToken();
			if (!"UTM".equals(s)) {
				return;
			}//end if UTM
			s = t.nextToken();		// Degree/DegMin/DecDeg (Ignored)
			s = t.nextToken();		// DegDec (Ignored)
			s = t.nextToken();		// GMT Time Zone Offset
			// This converts the header's hour offset to milliseconds; 10 gives 36,000,000 and 9.5
			// gives 34,200,000. Any fraction of a millisecond is dropped when cast to int.
			double dOffset = Double.parseDouble(s) * 60.0 * 60.0 * 1000.0;
			int msOffset = (int) dOffset;
			s = t.nextToken();		// NoDatum
			s = t.nextToken();		// Map name
			s = t.nextToken();		// Map Datum
			int iDatum = Integer.parseInt(s);

			String sDataLine;
			while ((sDataLine = in.readLine()) != null) {
				// Split on tabs, keeping empty fields between adjacent tabs
				t = new StringTokenizer(sDataLine, "\t", true);
				ArrayList ar = new ArrayList();
				// This starts as true, so a line that begins with a tab gets an empty first field.
				boolean tfDelimPrev = true;
				while(t.hasMoreTokens()) {
					String strToken = t.nextToken();
					boolean tfDelim = "\t".equals(strToken);
					if (tfDelimPrev) {
						ar.add(tfDelim ? "" : strToken);
					}//end if
					tfDelimPrev = tfDelim;
				}//next token

				// Lines with fewer than four fields are skipped. A T line needs six fields and a W
				// line needs eight, so a shorter T or W line throws. The outer catch then ends the
				// whole read, and points already added are kept.
				if (ar.size() < 4) {
					continue;
				}//end if line too short

				String strLineType = (String)ar.get(0);
				if ("T".equalsIgnoreCase(strLineType)) {
					String strTime = (String)ar.get(1);
					int iZone = Integer.parseInt((String)ar.get(2));
					char cZone = ((String)ar.get(3)).charAt(0);
					// Easting and northing must be whole metres; a decimal value throws
					// NumberFormatException and stops the read.
					int easting = Integer.parseInt((String)ar.get(4));
					int northing = Integer.parseInt((String)ar.get(5));
					// The date must be day/month/year followed by hh:mm:ss; six numbers are read
					// in that order.
					t = new StringTokenizer(strTime, " /:");
					int day = Integer.parseInt(t.nextToken());
					int month = Integer.parseInt(t.nextToken());
					int year = Integer.parseInt(t.nextToken());
					int hh = Integer.parseInt(t.nextToken());
					int mm = Integer.parseInt(t.nextToken());
					int ss = Integer.parseInt(t.nextToken());

					GpsPoint gp = new GpsPoint();
					gp.setUtm(iZone, cZone, easting, northing, iDatum);
					gp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
					lstTrack.add(gp);
				} else if ("W".equalsIgnoreCase(strLineType)) {
					String strDesc06 = (String)ar.get(1);
					String strDesc19 = (String)ar.get(2);
					String strTime = (String)ar.get(3);
					int iZone = Integer.parseInt((String)ar.get(4));
					char cZone = ((String)ar.get(5)).charAt(0);
					int easting = Integer.parseInt((String)ar.get(6));
					int northing = Integer.parseInt((String)ar.get(7));
					t = new StringTokenizer(strTime, " /:");
					int day = Integer.parseInt(t.nextToken());
					int month = Integer.parseInt(t.nextToken());
					int year = Integer.parseInt(t.nextToken());
					int hh = Integer.parseInt(t.nextToken());
					int mm = Integer.parseInt(t.nextToken());
					int ss = Integer.parseInt(t.nextToken());

					GpsPoint gp = new GpsPoint();
					gp.setUtm(iZone, cZone, easting, northing, iDatum);
					gp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
					gp.setDesc(strDesc06, strDesc19);
					// Waypoints are keyed by their short description, so a later duplicate name
					// replaces the earlier one.
					mapWaypoint.put(strDesc06, gp);
				}//end if
			} //next line
		} catch (Exception e) {
			e.printStackTrace();
		}//end try..catch()

		// This prints each parsed point's WGS84 UTM position to the console, including points read
		// before an error.
		Iterator iter = lstTrack.iterator();
		GpsPoint gp;
		while (iter.hasNext()) {
			gp = (GpsPoint) iter.next();
			System.out.println("Track iZone " + gp.utmWgs84Zone().iZone() +
					", cZone " + gp.utmWgs84Zone().cZone() +
					", easting " + gp.utmWgs84Zone().easting() +
					", northing " + gp.utmWgs84Zone().northing());
		}//next gps point

	}//end doReadTrackFileMacGps()

	/** Read from File. */
	public void doReadTrackFileIgc(File file, Vector lstTrack, TreeMap mapWaypoint) {
		Igc.doReadTrackFileIgc(file, lstTrack);
	}//end doReadTrackFileIgc()

	/* Open Task File. */
	public void doOpenTaskFile() {
		JFileChooser chooser = new JFileChooser();
		if (strTrackLogFolder() != null) {
			chooser.setCurrentDirectory(new File(strTrackLogFolder()));
		}//end if previous task
		int result = chooser.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}//end if approve
		File file = chooser.getSelectedFile();
		setStrTrackLogFolder(file.getParent());

		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(file));
		} catch(FileNotFoundException fnfe) {
			System.out.println("doOpenTaskFile: File not found " + file);
			return;
		}//end try..catch FileNotFoundException

		String sGpsFormat = null;
		try {
			sGpsFormat = in.readLine();
			in.close();
		} catch(IOException ioe) {
			System.out.println("doOpenTaskFile: ioexception ");
		}//end try..catch IOException

		if (sGpsFormat == null) {
			return;
		}//end if no lines

		// Read the task file
		if (sGpsFormat.length() > 0 && sGpsFormat.charAt(0) == 'A') {
			doReadTaskFileIgc(file);
		} else if (sGpsFormat.length() >= 10 && "Format:".equals(sGpsFormat.substring(0, 7))) {
			doReadTaskFileMacGps(file);
		} else {
			doReadTaskFileIgc(file);
		}//endif Mac vs Windoze

		Iterator iter = lstTask.iterator();
		GpsPoint gp;
		while (iter.hasNext()) {
			gp = (GpsPoint) iter.next();
			System.out.println("Task iZone " + gp.utmWgs84Zone().iZone() +
					", cZone " + gp.utmWgs84Zone().cZone() +
					", easting " + gp.utmWgs84Zone().easting() +
					", northing " + gp.utmWgs84Zone().northing());
		}//next gps point

		// This also hands the task to a loaded flight, which is scored against it.
		doApplyPreference();
		pnlTrack.setTask(lstTask);
		doUpdateInfo();
		pnlTrack.repaint();
	}//end doOpenTaskFile()

	/** Read Task from File. */
	public void doReadTaskFileMacGps(File file) {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {

			String sGpsFormat = in.readLine();
			if (sGpsFormat == null) {
				return;
			}//end if no lines

			StringTokenizer t = new StringTokenizer(sGpsFormat, " \t:[]");
			String s = t.nextToken();
			s = t.nextToken();
			// If the second header token is not UTM, the method returns, leaving the previous task
			// untouched.
			if (!"UTM".equals(s)) {
				return;
			}//end if UTM
			s = t.nextToken();		// Degree/DegMin/DecDeg (Ignored)
			s = t.nextToken();		// DegDec (Ignored)
			s = t.nextToken();		// GMT Time Zone Offset
			// Same conversion as the track reader: the header's hour offset becomes milliseconds.
			double dOffset = Double.parseDouble(s) * 60.0 * 60.0 * 1000.0;
			int msOffset = (int) dOffset;
			s = t.nextToken();		// NoDatum
			s = t.nextToken();		// Map name
			s = t.nextToken();		// Map Datum
			int iDatum = Integer.parseInt(s);

			String sDataLine;
			// The task is replaced as soon as the header passes. If a later line fails, the task
			// keeps only the points read so far.
			lstTask = new Vector<Turnpoint>();
			while ((sDataLine = in.readLine()) != null) {
				t = new StringTokenizer(sDataLine, " \t\n\r,/:");
				if (t.hasMoreTokens()) {
					String sLineType = t.nextToken();
					if ("W".equals(sLineType)) {
						// Switching the delimiters to tab alone lets the descriptions contain
						// spaces. The original delimiter set is restored when the day is read.
						String sDesc06 = t.nextToken("\t");
						String sDesc19 = t.nextToken();
						int day = Integer.parseInt(t.nextToken(" \t\n\r,/:"));
						int month = Integer.parseInt(t.nextToken());
						int year = Integer.parseInt(t.nextToken());
						int hh = Integer.parseInt(t.nextToken());
						int mm = Integer.parseInt(t.nextToken());
						int ss = Integer.parseInt(t.nextToken());
						int iZone = Integer.parseInt(t.nextToken());
						String sZone = t.nextToken();
						char cZone = sZone.charAt(0);
						int easting = Integer.parseInt(t.nextToken());
						int northing = Integer.parseInt(t.nextToken());

						Turnpoint tp = new Turnpoint();
						tp.setUtm(iZone, cZone, easting, northing, iDatum);
						tp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
						tp.setDesc(sDesc06, sDesc19);
						lstTask.add(tp);
					}//end if
				}//end if tokens
			}//end read file
		} catch (Exception e) {
			e.printStackTrace();
		}//end try..catch()
	}//end doReadTaskFileMacGps()


	/** Read Task from File. */
	public void doReadTaskFileIgc(File file) {
		lstTask = new Vector<Turnpoint>();
		Igc.doReadTaskFileIgc(file, lstTask);
	}//end doReadTaskFileIgc()

	/** Waypoints to be Uploaded to GPS. */
	protected TreeMap mapWaypointUpload;

	/** Waypoints to be Uploaded to GPS. */
	public TreeMap getMapWaypointUpload() { return mapWaypointUpload; }

	/** Waypoints to be Uploaded to GPS. */
	public void setMapWaypointUpload(TreeMap tm) { mapWaypointUpload = tm; }

	/** Read Waypoints to be Uploaded from File. */
	public void doReadWaypointFileMacGps() {
		BufferedReader in = null;
		try {
			JFileChooser chooser = new JFileChooser();
			if (strTrackLogFolder() != null) {
				chooser.setCurrentDirectory(new File(strTrackLogFolder()));
			}//end if previous track
			int result = chooser.showOpenDialog(this);
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}//end if approve
			// Unlike track and task opening, this does not update the remembered folder.
			File file = chooser.getSelectedFile();

			in = new BufferedReader(new FileReader(file));

			String sGpsFormat = in.readLine();
			if (sGpsFormat == null) {
				return;
			}//end if no lines

			StringTokenizer t = new StringTokenizer(sGpsFormat, " \t:[]");
			String s = t.nextToken();
			s = t.nextToken();
			if (!"UTM".equals(s)) {
				return;
			}//end if UTM
			s = t.nextToken();		// Degree/DegMin/DecDeg (Ignored)
			s = t.nextToken();		// DegDec (Ignored)
			s = t.nextToken();		// GMT Time Zone Offset
			double dOffset = Double.parseDouble(s) * 60.0 * 60.0 * 1000.0;
			int msOffset = (int) dOffset;
			s = t.nextToken();		// NoDatum
			s = t.nextToken();		// Map name
			s = t.nextToken();		// Map Datum
			int iDatum = Integer.parseInt(s);

			String sDataLine;
			// Upload waypoints are keyed by short description, so duplicates keep the last one
			// read.
			mapWaypointUpload = new TreeMap();
			while ((sDataLine = in.readLine()) != null) {
				t = new StringTokenizer(sDataLine, " \t\n\r,/:");
				if (t.hasMoreTokens()) {
					String sLineType = t.nextToken();
					if ("W".equals(sLineType)) {
						String strDesc06 = t.nextToken("\t");
						String strDesc19 = t.nextToken();
						int day = Integer.parseInt(t.nextToken(" \t\n\r,/:"));
						int month = Integer.parseInt(t.nextToken());
						int year = Integer.parseInt(t.nextToken());
						int hh = Integer.parseInt(t.nextToken());
						int mm = Integer.parseInt(t.nextToken());
						int ss = Integer.parseInt(t.nextToken());
						int iZone = Integer.parseInt(t.nextToken());
						String sZone = t.nextToken();
						char cZone = sZone.charAt(0);
						int easting = Integer.parseInt(t.nextToken());
						int northing = Integer.parseInt(t.nextToken());

						Turnpoint tp = new Turnpoint();
						tp.setUtm(iZone, cZone, easting, northing, iDatum);
						tp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
						tp.setDesc(strDesc06, strDesc19);
						mapWaypointUpload.put(strDesc06, tp);

						System.out.println("Read waypoint " + tp);
					}//end if
				}//end if tokens
			}//end read file
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}//end if
			} catch (IOException ioe) {
			}//end try..catch
		}//end try..catch()
	}//end doReadWaypointFileMacGps()


	/** Update Task Info text area. */
	public void doUpdateInfo() {
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);
		nf.setMinimumFractionDigits(3);
		nf.setGroupingUsed(false);
		NumberFormat nfDegree = NumberFormat.getNumberInstance();
		nfDegree.setMaximumFractionDigits(5);
		nfDegree.setMinimumFractionDigits(5);
		nfDegree.setGroupingUsed(false);
		ListIterator iter = lstTask.listIterator();
		Turnpoint gps = null;
		Turnpoint gpsPrev = null;

		sInfo = "Task Waypoints WGS84\n(Start and Goal for Race)\n";
		// These skips keep the same convention as doApplyPreference: the first four entries are
		// not task points.
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		// The first point is the start: radius 0 unless the start type is Cylinder.
		boolean tfStart = true;
		while (iter.hasNext()) {
			gps = (Turnpoint) iter.next();
			if (tfStart) {
				gps.setCylinderRadius(0);
				if ("Cylinder".equals(framePreference.strStartType())) {
					gps.setCylinderRadius(framePreference.dblStartSize());
				}//end if Start type is Cylinder
				tfStart = false;
			} else {
				// Turnpoints default to a 400 radius unless the turnpoint type is Cylinder.
				gps.setCylinderRadius(400);
				if ("Cylinder".equals(framePreference.strTurnpointType())) {
					gps.setCylinderRadius(framePreference.dblTurnpointSize());
				}//end if Turnpoint type is Cylinder
			}//end if tfStart
			// This links each point to the previous one; the first task point gets null.
			gps.setGpsPointPrev(gpsPrev);
			gpsPrev = gps;
			sInfo += gps.sDesc06() +
					"           ".substring(0, Math.max(0, 11 - gps.sDesc06().length())) +
					nfDegree.format(gps.degLat()) + "\n";
			sInfo += "           " +
					nfDegree.format(gps.degLon()) + "\n--------------------\n";
		}//next gps
		// The last point is reset as the goal, overriding the radius the loop gave it. When the
		// list has four entries or fewer, gps is the fourth-or-earlier entry, or null when the
		// list is empty.
		if (gps != null) {
			gps.setCylinderRadius(0);
			if ("Cylinder".equals(framePreference.strGoalType())) {
				gps.setCylinderRadius(framePreference.dblGoalSize());
			}//end if Goal type is Cylinder
		}//end if goal

		// Updated turnpoints
		sInfo += "\nInternal Course Line WGS84\n(Turnpoints for Race)\n";
		iter = lstTask.listIterator();
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		while (iter.hasNext()) {
			gps = (Turnpoint) iter.next();
			// Points without an inner course point are left out of this listing.
			if (gps == null || gps.gpsCirc() == null) { continue; }
			sInfo += gps.sDesc06() +
					"           ".substring(0, Math.max(0, 11 - gps.sDesc06().length())) +
					nfDegree.format(gps.gpsCirc().degLat()) + "\n";
			sInfo += "           " +
					nfDegree.format(gps.gpsCirc().degLon()) + "\n--------------------\n";
		}//next gps

		// Datum 11 is used for the Astrln66 listings
		sInfo += "\nTask Waypoints Astrln66\n(Start and Goal for Race)\n";
		iter = lstTask.listIterator();
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		while (iter.hasNext()) {
			gps = (Turnpoint) iter.next();
			if (gps == null || gps.gpsCirc() == null) { continue; }
			// Dividing by 1000 shows kilometres with exactly three decimals; an easting of 456789
			// prints as 456.789.
			sInfo += gps.sDesc06() + "  " +
					gps.iZone(11) +
					gps.cZone(11) + " " +
					nf.format(gps.easting(11) / 1000.0)  + "\n";
			sInfo += "           " +
					nf.format(gps.northing(11) / 1000.0) + "\n--------------------\n";
		}//next gps

		// Updated turnpoints
		sInfo += "\nInternal Course Line Astrln66\n(Turnpoints for Race)\n";
		iter = lstTask.listIterator();
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		if (iter.hasNext()) { gps = (Turnpoint) iter.next(); }
		while (iter.hasNext()) {
			gps = (Turnpoint) iter.next();
			if (gps == null || gps.gpsCirc() == null) { continue; }
			sInfo += gps.sDesc06() + "  " +
					gps.gpsCirc().iZone(11) +
					gps.gpsCirc().cZone(11) + " " +
					nf.format(gps.gpsCirc().easting(11) / 1000.0)  + "\n";
			sInfo += "           " +
					nf.format(gps.gpsCirc().northing(11) / 1000.0) + "\n--------------------\n";
		}//next gps

		pnlTaskInfo.setText(sInfo);
	}//end doUpdateInfo()

	/** Close Connection then exit (File | Close). */
	public void doClose() {
		// This behaves the same as Quit: the port is closed and the application exits.
		portClosed();
		System.exit(0);
	}//doClose

	/** Save Changes File (File | Save). */
	public void doSave() {
	}//end doSave()

	/** Save As File (File | Save As). */
	public void doSaveAs() {
	}//end doSaveAs()

	/** Undo Changes (Edit | Undo). */
	public void doUndo() {
	}//end doUndo()

	/* Cut to Clipboard (Edit | Cut). */
	public void doCut() {
	}//end doCut()

	/* Copy to Clipboard (Edit | Copy). */
	public void doCopy() {
	}//end doCopy()

	/* Paste from Clipboard (Edit | Paste). */
	public void doPaste() {
	}//end doPaste()

	/* Clear to Clipboard (Edit | Clear). */
	public void doClear() {
	}//end doClear()

	/* Select All (Edit | Select All). */
	public void doSelectAll() {
	}//end doSelectAll()

	/** Single instance of this application. */
	protected static RaceTracker theRaceTracker;

	/** Single instance of this application. */
	public static RaceTracker theRaceTracker() {
		return theRaceTracker;
	}


	/** Entry point for application. */
	public static void main(String[] args) {
		// The single instance is stored so other classes can reach it through theRaceTracker().
		theRaceTracker = new RaceTracker();
	}

	/** Task Waypoints */
	protected static Vector lstTask = new Vector();

	/** Components */
	protected TrackCanvas pnlTrack;
	protected JTextArea pnlTaskInfo;
	protected JTextArea pnlFlightInfo;
	protected JProgressBar theProgressBar;

	/** Task Info text */
	protected String sInfo;

	/** Task Waypoints */
	public static Vector getLstTask() { return lstTask; }

	/** Task Waypoints */
	public static void setLstTask(Vector ll) throws java.lang.CloneNotSupportedException {
		// Each point is cloned, so later edits to the caller's list do not reach the task. A null
		// argument makes the task null, and doUpdateInfo then fails on it. A non-Turnpoint element
		// throws ClassCastException.
		if (ll == null) {
			lstTask = null;
		} else {
			ListIterator iter = ll.listIterator();
			lstTask = new Vector();
			while (iter.hasNext()) {
				lstTask.add((Turnpoint) ((Turnpoint) iter.next()).clone());
			}//next gps
		}//end if list is provided
	}//set lstTask

	/** Track Canvas */
	public TrackCanvas getPnlTrack() { return pnlTrack; }

}//end RaceTracker
