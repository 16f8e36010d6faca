/*
 * Manages a serial link to a GPS through the gnu.io library, and saves, draws and reports progress
 * on the waypoints and track points it collects. openConnection looks up and opens the named port,
 * applies the SerialParameters, gets the streams and a line reader, and registers this object for
 * port events and ownership requests; closeConnection undoes this on its own thread. The open
 * flag, the port, its identifier and the streams are shared by these methods, and `parameters`
 * must be set before opening. Each instance is bound to a RaceTrack or a RaceTracker. The
 * waypoint, track and progress-bar accessors return null unless a RaceTrack is bound, and draw
 * then does nothing.
 */
package au.com.fendelix.gps;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TooManyListenersException;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JProgressBar;

/**
 * Handles all serial communication to and from the GPS
 *
 * @see     RaceTrack
 * @see     RaceTracker
 */
public abstract class GpsSerial
		implements
			SerialPortEventListener,
			CommPortOwnershipListener,
			ActionListener {
	/**
	 * Binds to a RaceTrack, so the data accessors and doWriteFile work on its waypoints and track;
	 * theRaceTracker stays null, so closing skips doUpdateInfo.
	 */
	public GpsSerial(RaceTrack theRaceTrack) {
		this.theRaceTrack = theRaceTrack;
		open = false;
	}

	/**
	 * Binds to a RaceTracker only, so mapWaypoint, lstTrack and getTheProgressBar return null and
	 * pnlTrack falls back to the tracker's panel.
	 */
	public GpsSerial(RaceTracker theRaceTracker) {
		this.theRaceTracker = theRaceTracker;
		open = false;
	}

	// -----------------------------------------------------------------------------------------------------
	// FUNCTIONS TO MANAGE I/O with SERIAL PORT
	// -----------------------------------------------------------------------------------------------------

	public void closeConnection() {
		// The close runs on a new thread so the caller returns at once; isOpen may still report
		// true until that thread has cleared the flag.
		Thread t = new Thread(new Runnable() {

			public void run() {
				closeConnectionThread();
			}
		});
		t.start();
	}

	/**
	 * Returns at once unless open. It closes both streams and then the port while holding the
	 * port's lock, then drops the ownership listener, clears the flag and refreshes the tracker
	 * and the track panel.
	 */
	public void closeConnectionThread() {
		if (open == false) {
			return;
		}

		System.out.println("Port is open - closing");

		if (sPort != null) {
			synchronized (sPort) {
				try {
					// If os.close throws, is.close is skipped, but the catch only logs, so the
					// port below is still closed.
					os.close();
					is.close();
				}
				catch (IOException e) {
					System.out.println("exception in closeConnection");
					System.err.println(e);
				}
				System.out.println("Close the port - sPort.close()");
				sPort.close();
			}

			// The listener is removed only when a port object exists; portId was set by
			// openConnection.
			synchronized (portId) {
				System.out.println("Remove the ownership listener.");
				portId.removePortOwnershipListener(this);
			}
		}

		System.out.println("set open = false");
		// The flag is cleared even when no port object was held.
		open = false;
		if (theRaceTracker != null) {
			theRaceTracker.doUpdateInfo();
		}
		pnlTrack().fitTask();
	}

	/**
	 * An upload uses exactly the same opening steps as a normal connection.
	 */
	public void openConnectionForUpload() throws SerialConnectionException {
		openConnection();
	}

	/**
	 * Each step after the port is opened closes it again before throwing, and open is set only at
	 * the end, so a failed call leaves the object closed.
	 */
	public void openConnection() throws SerialConnectionException {
		System.out.println("GpsSerial.openConnection");

		try {
			// The serial library stops listing a port while it is open, so each port's identifier
			// is kept: a second open of the port then asks its holder to give it up.
			portId = (CommPortIdentifier) mapPortId.get(parameters.getPortName());
			// Only the first lookup of each port name asks the library; later opens reuse the
			// cached identifier, even after the port has been closed.
			if (portId == null) {
				portId = CommPortIdentifier.getPortIdentifier(parameters
						.getPortName());
				mapPortId.put(parameters.getPortName(), portId);
			}
		}
		catch (NoSuchPortException e) {
			System.out
					.println("portname = " + parameters.getPortName());
			System.out
					.println("Serial Connection Exception - getPortIdentifier");
			throw new SerialConnectionException(e.getMessage());
		}

		// open the streams
		try {
			// "RaceTracker" is the owner name the library reports to other users of the port; open
			// waits up to 30000 ms for the current owner to let go, then throws
			// PortInUseException.
			sPort = (SerialPort) portId.open("RaceTracker", 30000);
		}
		catch (PortInUseException e) {
			System.out.println("Serial Connection Exception - portId.open");
			e.printStackTrace();
			throw new SerialConnectionException(e.getMessage());
		}

		// setup connection parameters
		try {
			setConnectionParameters();
		}
		catch (SerialConnectionException e) {
			System.out
					.println("Serial Connection Exception - setConnectionParameters");
			e.printStackTrace();
			// The port is released before rethrowing so a rejected setting does not leave it held.
			sPort.close();
			throw e;
		}

		// setup serial port writer
		try {
			os = sPort.getOutputStream();
			is = sPort.getInputStream();
			// The reader decodes the port's bytes with the platform's default charset.
			br = new BufferedReader(new InputStreamReader(is));
		}
		catch (IOException e) {
			System.out
					.println("Serial Connection Exception - Error opening i/o streams");
			e.printStackTrace();
			sPort.close();
			throw new SerialConnectionException(
					"Error opening i/o streams");
		}

		// setup serial port listener
		try {
			// A SerialPort accepts only one event listener and throws TooManyListenersException
			// for a second one.
			sPort.addEventListener(this);
		}
		catch (TooManyListenersException e) {
			System.out
					.println("Serial Connection Exception - too many listeners added");
			e.printStackTrace();
			sPort.close();
			throw new SerialConnectionException(
					"too many listeners added");
		}

		// set notifier
		sPort.notifyOnDataAvailable(true);
		sPort.notifyOnBreakInterrupt(true);

		try {
			// Reads time out after 30 ms; a driver that rejects this only logs it, and the
			// connection still opens.
			sPort.enableReceiveTimeout(30);
		}
		catch (UnsupportedCommOperationException e) {
			System.out
					.println("UnsupportedCommOperationException - enable receive timeout");
			e.printStackTrace();
		}

		// add ownership listener to allow ownership event handling
		portId.addPortOwnershipListener(this);

		// Reached only when every step above has succeeded.
		open = true;
	}

	/**
	 * When already open, the port is closed and opened again through the cached identifier,
	 * repeating the steps of openConnection after the lookup; otherwise it simply calls
	 * openConnection.
	 */
	public void reopenConnection() throws SerialConnectionException {
		if (open && portId != null) {
			sPort.close();
			// The flag is cleared first, so if any later step throws, the object stays marked
			// closed.
			open = false;

			// open the streams
			try {
				sPort = (SerialPort) portId.open("RaceTracker", 30000);
			}
			catch (PortInUseException e) {
				System.out
						.println("Serial Connection Exception - portId.open");
				e.printStackTrace();
				throw new SerialConnectionException(e.getMessage());
			}

			// setup connection parameters
			try {
				setConnectionParameters();
			}
			catch (SerialConnectionException e) {
				System.out
						.println("Serial Connection Exception - setConnectionParameters");
				e.printStackTrace();
				sPort.close();
				throw e;
			}

			// setup serial port writer
			try {
				os = sPort.getOutputStream();
				is = sPort.getInputStream();
				br = new BufferedReader(new InputStreamReader(is));
			}
			catch (IOException e) {
				System.out
						.println("Serial Connection Exception - Error opening i/o streams");
				e.printStackTrace();
				sPort.close();
				throw new SerialConnectionException(
						"Error opening i/o streams");
			}

			// setup serial port listener
			try {
				sPort.addEventListener(this);
			}
			catch (TooManyListenersException e) {
				System.out
						.println("Serial Connection Exception - too many listeners added");
				e.printStackTrace();
				sPort.close();
				throw new SerialConnectionException(
						"too many listeners added");
			}

			// set notifier
			sPort.notifyOnDataAvailable(true);
			sPort.notifyOnBreakInterrupt(true);

			try {
				sPort.enableReceiveTimeout(30);
			}
			catch (UnsupportedCommOperationException e) {
				System.out
						.println("UnsupportedCommOperationException - enable receive timeout");
				e.printStackTrace();
			}

			// add ownership listener to allow ownership event handling
			portId.addPortOwnershipListener(this);

			open = true;
		}
		else {
			openConnection();
		}
	}

	/**
	 * Applies baud rate, data bits, stop bits and parity in one call, then flow control. If the
	 * port rejects the line settings, the values read from the port beforehand are copied back
	 * into parameters, so they again describe the port.
	 */
	public void setConnectionParameters() throws SerialConnectionException {

		// Save state of parameters before trying a set...
		int oldBaudRate = sPort.getBaudRate();
		int oldDatabits = sPort.getDataBits();
		int oldStopbits = sPort.getStopBits();
		int oldParity = sPort.getParity();
		// The current flow-control mode is read but not kept, so a flow-control failure below
		// restores nothing.
		sPort.getFlowControlMode();

		// Set connection parameters, if set fails return parameters to
		// previous state
		try {
			sPort.setSerialPortParams(parameters.getBaudRate(), parameters
					.getDatabits(), parameters.getStopbits(), parameters
					.getParity());
		}
		catch (UnsupportedCommOperationException e) {
			parameters.setBaudRate(oldBaudRate);
			parameters.setDatabits(oldDatabits);
			parameters.setStopbits(oldStopbits);
			parameters.setParity(oldParity);
			throw new SerialConnectionException("Unsupported parameter");
		}

		// Set flow control.
		try {
			// The input and output flow-control flags are OR'ed into the single mode value the
			// port takes.
			sPort.setFlowControlMode(parameters.getFlowControlIn()
					| parameters.getFlowControlOut());
		}
		catch (UnsupportedCommOperationException e) {
			// The line settings applied above stay in force when flow control is rejected.
			throw new SerialConnectionException("Unsupported flow control");
		}

	} // setConnectionParameters
	// -----------------------------------------------------------------------------------------------------

	public void sendBreak() {
		// Holds a break on the line for 1000 ms.
		sPort.sendBreak(1000);
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Only ownership requests from another user are handled; they open a dialog through which the
	 * port can be yielded. Other event types are ignored.
	 */
	public void ownershipChange(int type) {
		if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED) {
			// display a popup asking whether or not to yield the port
			new PortRequestedDialog(RaceTracker.theRaceTracker(), this);
		}
	}

	// -----------------------------------------------------------------------------------------------------
	// FUNCTIONS TO PERFORM LOGGER FUNCTIONS
	// -----------------------------------------------------------------------------------------------------

	protected static final Locale localeAu = new Locale(Locale.ENGLISH
			.getLanguage(), "AU");

	/**
	 * English language with the Australian country code; shared by every number and date format in
	 * this class.
	 */
	protected static final Locale localeAu() {
		return localeAu;
	}

	protected static DecimalFormat nfDecHour;

	/**
	 * Built on first use. Positive values get a leading space so signed hours line up, e.g. 10.5
	 * gives " 10.50" and -3 gives "-03.00".
	 */
	protected static DecimalFormat nfDecHour() {
		if (nfDecHour != null) {
			return nfDecHour;
		}
		nfDecHour = (DecimalFormat) NumberFormat.getNumberInstance(localeAu);
		nfDecHour.applyPattern(" 00.00;-00.00");
		return nfDecHour;
	}

	protected static DecimalFormat nfGmt;

	/**
	 * Two-digit zero-padded integer, e.g. 5 gives "05".
	 */
	protected static DecimalFormat nfGmt() {
		if (nfGmt != null) {
			return nfGmt;
		}
		nfGmt = (DecimalFormat) NumberFormat.getNumberInstance(localeAu);
		nfGmt.applyPattern("00");
		return nfGmt;
	}

	protected static DecimalFormat nfEn;

	/**
	 * Whole numbers with no decimals, e.g. an easting of 312345.6 gives "312346".
	 */
	protected static DecimalFormat nfEn() {
		if (nfEn != null) {
			return nfEn;
		}
		nfEn = (DecimalFormat) NumberFormat.getNumberInstance(localeAu);
		nfEn.applyPattern("0");
		return nfEn;
	}

	protected static DecimalFormat nfDatum;

	/**
	 * Three-digit zero-padded integer, e.g. datum 11 gives "011".
	 */
	protected static DecimalFormat nfDatum() {
		if (nfDatum != null) {
			return nfDatum;
		}
		nfDatum = (DecimalFormat) NumberFormat.getNumberInstance(localeAu);
		nfDatum.applyPattern("000");
		return nfDatum;
	}

	/**
	 * All offset fields are computed once when the class loads, from the default zone at that
	 * moment, so a daylight-saving change while running is not reflected.
	 */
	protected static int msOffset = tz().getOffset(new Date().getTime());
	protected static int msAbsOffset = msOffset < 0 ? -msOffset : msOffset;
	protected static boolean tfNegative = msOffset < 0;
	protected static String strSign = msOffset < 0 ? "-" : "+";
	protected static double dblHrOffset = msOffset / 3600000d;
	protected static double dblHrAbsOffset = msAbsOffset / 3600000d;
	/**
	 * Example: an offset of -34200000 ms gives sign "-", dblHrAbsOffset 9.5, intHrOffset 9 and
	 * intMinOffset 30; +36000000 ms gives 10 and 0.
	 */
	protected static int intHrOffset = ((int) Math.floor(dblHrAbsOffset));
	protected static int intMinOffset = ((int) Math.floor((dblHrAbsOffset - intHrOffset) * 60));
	/**
	 * Has no initializer, so the zone stored by tz() while msOffset was being set is kept.
	 */
	protected static TimeZone tz;

	protected static TimeZone tz() {
		if (tz != null) {
			return tz;
		}
		tz = TimeZone.getDefault();
		System.out.println("Timezone current offset = "
				+ tz.getOffset(new Date().getTime()));
		return tz;
	}

	protected static File dirRaceTracks;

	/**
	 * The local variable shadows the static field, which is not assigned here, so each call checks
	 * the folder again. If the folder cannot be created as a directory, the current directory is
	 * used.
	 */
	public static File dirRaceTracks() {
		if (GpsSerial.dirRaceTracks != null) {
			return GpsSerial.dirRaceTracks;
		}
		File dirRaceTracks = new File(RaceTracker.strTrackLogFolder());
		if (!dirRaceTracks.exists()) {
			dirRaceTracks.mkdir();
		}
		if (!dirRaceTracks.isDirectory()) {
			dirRaceTracks = new File(".");
		}
		return dirRaceTracks;
	}

	/**
	 * Builds a file name stem from the pilot name and the date of the last
	 * track point (or today if there is none).
	 */
	public String strPilotDate() {
		// Task mode names the file "_TASK"; the pilot's name itself is left as it is.
		// Characters not legal in Java identifiers become '_'. Example: "Jo Bloggs" on a track
		// ending in a day gives "Jo_Bloggs_yyyyMMdd".
		String strPilot = this.strPilot;
		GpsPoint gp = null;
		StringBuffer sb = new StringBuffer();

		if (tfReadTask) {
			strPilot = "_TASK";
		}

		// A null or empty name, outside task mode, becomes "NONAME".
		if (strPilot == null || strPilot.length() == 0) {
			strPilot = "NONAME";
		}
		for (int i = 0; i < strPilot.length(); i++) {
			char c = strPilot.charAt(i);
			if (Character.isJavaIdentifierPart(c)) {
				sb.append(c);
			}
			else {
				sb.append('_');
			}
		}
		// The date comes from the last track point's time in the default zone; with no track, or
		// an empty one, today's date is used.
		if (lstTrack() != null && !lstTrack().isEmpty()) {
			gp = (GpsPoint) lstTrack().lastElement();
		}
		SimpleDateFormat dfFilename = new SimpleDateFormat("yyyyMMdd",
				localeAu());
		if (gp != null) {
			sb.append("_");
			sb.append(dfFilename.format(new Date(gp.msTime())));
		}
		else {
			sb.append("_");
			sb.append(dfFilename.format(new Date()));
		}
		String strPilotDate = sb.toString();
		return strPilotDate;
	}

	/**
	 * Tries "stem.vgps", then "stem.1.vgps" up to "stem.99.vgps". Once mod reaches 100 the loop
	 * stops, so if all of these exist, "stem.99.vgps" is opened and replaced.
	 */
	public void doWriteFile() {
		GpsPoint gp = null;

		String strPilotDate = strPilotDate();
		String strFilename = strPilotDate;
		File f = new File(dirRaceTracks(), strFilename + ".vgps");
		int mod = 1;
		while (f.exists() && mod < 100) {
			strFilename = strPilotDate + "." + mod++;
			f = new File(dirRaceTracks(), strFilename + ".vgps");
		}
		System.out.println(strFilename);
		PrintWriter fout;
		try {
			// Auto-flush is on, so each println reaches the file at once.
			fout = new PrintWriter(new FileOutputStream(f),true );
		}
		catch (Exception e) {
			System.out.println("Error creating file for output" + strFilename);
			e.printStackTrace();
			return;
		}

		// Write header record

		int intDatum = 11;
		// The header shows the UTC offset and the datum number, e.g. a +10 h zone and datum 11
		// give " 10.00 hrs  Datum[011]" plus the datum's name. All coordinates below use the same
		// datum.
		fout.println("Format: UTM  UTC Offset: "
				+ nfDecHour().format(dblHrOffset) + " hrs  Datum["
				+ nfDatum().format(intDatum) + "]: "
				+ EllipsoidDatum.strDatumName(intDatum) + "");

		// Write the waypoints

		GregorianCalendar cal = new GregorianCalendar(tz(), localeAu());
		SimpleDateFormat dfData = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss", localeAu());
		// Task mode writes only the task list held by RaceTracker, locked while iterating;
		// otherwise every waypoint is written, then every track point.
		if (tfReadTask) {
			synchronized (RaceTracker.getLstTask()) {
				for (Iterator iter = RaceTracker.getLstTask().iterator(); iter
						.hasNext();) {
					gp = (GpsPoint) iter.next();
					fout.println(gp.strVgpsWaypoint(intDatum));
				}
			}
		}
		else {
			Collection colWaypoint = mapWaypoint().values();
			synchronized (colWaypoint) {
				for (Iterator iter = colWaypoint.iterator(); iter.hasNext();) {
					gp = (GpsPoint) iter.next();
					fout.println(gp.strVgpsWaypoint(intDatum));
				}
			}
			synchronized (lstTrack()) {
				for (Iterator iter = lstTrack().iterator(); iter.hasNext();) {
					gp = (GpsPoint) iter.next();
					cal.setTime(new Date(gp.msTime()));
					String strEastNorth = nfEn().format(gp.easting(intDatum))
							+ '\t' + nfEn().format(gp.northing(intDatum));
					// Each track line is tab-separated: "T", local date and time, zone number,
					// zone letter, easting and northing.
					fout.println("T\t" + dfData.format(new Date(gp.msTime()))
							+ '\t' + gp.iZone(intDatum) + '\t'
							+ gp.cZone(intDatum) + '\t' + strEastNorth);
				}
			}
		}
		fout.close();

		if (theRaceTrack != null) {
			// After the file is closed, the bound track view is set up again.
			theRaceTrack.doSetupTrack();
		}

	} // doWriteFile

	public String strComPort() {
		return PreferenceFrame.strSerialPort();
	}

	protected String strPilot = "NONAME";

	public String strPilot() {
		return strPilot;
	}

	/**
	 * The name is also passed on to the bound RaceTrack, if there is one.
	 */
	public void setStrPilot(String s) {
		strPilot = s;
		System.out.println("strPilot = " + s);
		if (theRaceTrack != null) {
			theRaceTrack.setStrPilot(s);
		}
	}

	protected Calendar calDate;

	public Calendar calDate() {
		return calDate;
	}

	public void setCalDate(Calendar gc) {
		calDate = gc;
		System.out.println("calDate = " + calDate);
	}

	// INSTANCE FIELDS
	protected Map mapProtocol;

	protected RaceTracker parent;
	protected SerialParameters parameters;

	protected OutputStream os;
	protected InputStream is;
	protected BufferedReader br;
	protected CommPortIdentifier portId;
	protected SerialPort sPort;

	protected boolean open;

	/** Identifier of each port opened, by port name */
	protected static Map mapPortId = new HashMap();

	{
		// non-static initializer for mapProtocol
		mapProtocol = new HashMap();
	}

	public TreeMap mapWaypoint() {
		if (theRaceTrack == null) {
			return null;
		}
		return theRaceTrack.getMapWaypoint();
	}

	public Vector lstTrack() {
		if (theRaceTrack == null) {
			return null;
		}
		return theRaceTrack.getLstTrack();
	}

	public JProgressBar getTheProgressBar() {
		if (theRaceTrack == null) {
			return null;
		}
		return theRaceTrack.getTheProgressBar();
	}

	/**
	 * The track's panel wins when both a RaceTrack and a RaceTracker are bound.
	 */
	public TrackCanvas pnlTrack() {
		if (theRaceTrack != null) {
			return theRaceTrack.getPnlTrack();
		}
		else if (theRaceTracker != null) {
			return theRaceTracker.getPnlTrack();
		}
		else {
			return null;
		}
	}

	// Does nothing by default
	public void doNextRequest() {
	}

	/**
	 * Expected total record count for progress; the default of 1 keeps the divisions in
	 * intProgress away from zero.
	 */
	protected int numRecords = 1;

	/**
	 * Progress percentage: first 10% for waypoints, remaining 90% for track points.
	 */
	public int intProgress() {
		// Example with numRecords 200: 10 waypoints and no track give 10*10/200 = 0; 100 track
		// points give 10 + 100*90/200 = 55. It returns 0 when numRecords is zero or equals the
		// track size.
		int w = 0;
		int t = 0;
		if (mapWaypoint() != null) {
			w = mapWaypoint().size();
		}
		if (lstTrack() != null) {
			t = lstTrack().size();
		}
		if (numRecords == 0 || numRecords == t) {
			return 0;
		}
		if (t == 0) {
			return (w * 10 / numRecords);
		}
		else {
			return (10 + (t * 90 / numRecords));
		}
	}

	/**
	 * One shared task that sets the progress bar from intProgress and then redraws the track;
	 * runnable() returns this same instance each time.
	 */
	protected Runnable runnable = new Runnable() {

		public void run() {
			if (getTheProgressBar() != null) {
				getTheProgressBar().setValue(intProgress());
			}
			draw();
		}
	};

	public Runnable runnable() {
		return runnable;
	}

	protected RaceTrack theRaceTrack;
	protected RaceTracker theRaceTracker;

	/**
	 * Joins consecutive track points with black lines. At the first segment with an end outside
	 * the panel, or on its edge, it asks the panel to recompute its track bounds and stops
	 * drawing.
	 */
	public void draw() {
		if (pnlTrack() == null || lstTrack() == null) {
			return;
		}
		AffineTransform tfmEnXy = pnlTrack().getTfmEnXy();
		if (tfmEnXy == null) {
			return;
		}
		// Graphics taken straight from the panel; it is disposed once drawing ends.
		Graphics2D g = (Graphics2D) pnlTrack().getGraphics();
		GpsPoint gps1 = null;
		GpsPoint gps2 = null;

		g.setColor(Color.black);
		synchronized (lstTrack()) {
			if (lstTrack().size() > 1) {
				int x0, y0, x1, y1;
				boolean tfAbort = false;
				for (Iterator iter = lstTrack().listIterator(); iter.hasNext()
						&& !tfAbort;) {
					gps1 = gps2;
					gps2 = ((GpsPoint) iter.next());

					// Transform the easting / northings to XY for our graphic
					gps2.transform(tfmEnXy);

					if (gps1 != null && gps2 != null) {
						// Points a minute or more apart are not joined, so gaps in logging show as
						// breaks in the line.
						if (gps2.msDelta(gps1) < 60000) {
							x0 = gps1.getX();
							y0 = gps1.getY();
							x1 = gps2.getX();
							y1 = gps2.getY();
							Dimension dimPanel = pnlTrack().getSize();
							int xmax = (int) dimPanel.getWidth();
							int ymax = (int) dimPanel.getHeight();
							if (x0 > 0 && x0 < xmax && y0 > 0 && y0 < ymax
									&& x1 > 0 && x1 < xmax && y1 > 0
									&& y1 < ymax) {
								g.drawLine(x0, y0, x1, y1);
							}
							else {
								pnlTrack().calcTrackBounds();
								tfAbort = true;
							}
						}
					}
				}
			}
		}
		g.dispose();
	}

	public void setTheRaceTrack(RaceTrack rt) {
		theRaceTrack = rt;
	}

	public void setTheRaceTracker(RaceTracker rter) {
		theRaceTracker = rter;
	}

	// Indicates that we only want to write the task waypoints
	// after reading from GPS

	protected boolean tfReadTask = false;

	/**
	 * @return Returns the tfReadTask.
	 */
	public boolean getTfReadTask() {
		return tfReadTask;
	}
	/**
	 * @param tf The tfReadTask to set.
	 */
	public void setTfReadTask(boolean tf) {
		// Task mode makes strPilotDate use "_TASK" and makes doWriteFile write only the task
		// waypoints.
		this.tfReadTask = tf;
	}
}
