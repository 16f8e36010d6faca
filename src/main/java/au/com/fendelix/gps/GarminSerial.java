/*
 * Runs one Garmin serial session over the inherited streams. It frames outgoing packets and
 * decodes incoming ones byte by byte in serialEvent. It acknowledges each good packet and hands
 * the payload, left in the bytes field, to a handler chosen by packet id and by the link protocol
 * recorded in mapProtocol. Request and receive flags set the plan (download waypoints and track,
 * read a task, or upload waypoints), and doNextRequest sends the next packet of that plan.
 * Protocol-array, transfer-complete and upload ACK packets call doNextRequest, and so does the
 * one-second timer; when no step is left it stops the timer, writes the data file unless
 * uploading, and closes the connection.
 */
package au.com.fendelix.gps;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Extends GpsSerial, whose streams, open flag, protocol map and data collections it uses; it also
 * receives its own timer's ticks through actionPerformed.
 */
public class GarminSerial extends GpsSerial {

	
	/**
	 * Both constructors use the same line settings on the port named by strComPort(): 9600 baud, 8
	 * data bits, 1 stop bit, no parity and no flow control in either direction.
	 */
	public GarminSerial(RaceTrack theRaceTrack){
		super(theRaceTrack);
		this.parameters = new SerialParameters(strComPort(), 9600, SerialPort.FLOWCONTROL_NONE,
				SerialPort.FLOWCONTROL_NONE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}
	
	/**
	 * Same settings as the other constructor; only the object handed to the superclass differs.
	 */
	public GarminSerial(RaceTracker theRaceTracker){
		super(theRaceTracker);
		this.parameters = new SerialParameters(strComPort(), 9600, SerialPort.FLOWCONTROL_NONE,
				SerialPort.FLOWCONTROL_NONE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}
	
	/**
	 * Console tracing switches: tfDebugComm prints the raw bytes sent, received and resent, and
	 * tfDebugMethod prints which handler runs and which step is chosen.
	 */
	protected static boolean tfDebugComm=false;
	protected static boolean tfDebugMethod=false;
	
	/**
	 * Session plan flags. Each tfRequestX says a step is wanted and the matching tfReceiveX marks
	 * it done, and doNextRequest takes the first wanted, unfinished step. tfRequestedWaypoint
	 * stops the first waypoint request from going out twice, tfReceivingTask marks that one route
	 * header has arrived, and tfSendWaypoint/tfSentWaypoint drive the upload.
	 */
	private boolean tfRequestProductData = true;
	private boolean tfReceiveProductData = false;
	private boolean tfRequestWaypoint = true;
	private boolean tfRequestedWaypoint = false;
	private boolean tfReceiveWaypoint = false;
	private boolean tfRequestTrack = true;
	private boolean tfReceiveTrack = false;
	private boolean tfRequestTask = false;
	private boolean tfReceiveTask = false;
	private boolean tfReceivingTask = false;
	private boolean tfSendWaypoint = false;
	private boolean tfSentWaypoint = false;

	/**
	 * Delay in milliseconds before the timer fires after the last traffic.
	 */
	protected static final int intTimeout = 1000;
	/**
	 * Waypoints to upload, taken from the race tracker; because this is a TreeMap, its values are
	 * sent in ascending key order.
	 */
	protected TreeMap mapWaypoint;
	/**
	 * Upload cursor over mapWaypoint's values; null means the record-count packet has not been
	 * sent yet.
	 */
	protected Iterator iterWaypoint;
	
	/**
	 * Sets the flags for reading a task: product data first, then route requests repeated until
	 * tfReceiveTask is set. Waypoint download, track download and upload are all switched off.
	 */
	public void doReadTask(){
		this.tfRequestProductData = true;
		this.tfReceiveProductData = false;
		this.tfRequestWaypoint = false;
		this.tfRequestedWaypoint = false;
		this.tfReceiveWaypoint = false;
		this.tfRequestTrack = false;
		this.tfReceiveTrack = false;
		this.tfRequestTask = true;
		this.tfReceiveTask = false;
		this.tfReceivingTask = false;
		this.tfSendWaypoint = false;
		this.tfSentWaypoint = false;
	}

	/**
	 * Sets the flags for an upload. After product data, doNextRequest sends a record count, then
	 * one waypoint per ACK, then a transfer-complete packet. Clearing iterWaypoint makes the
	 * upload begin again from the count packet.
	 */
	public void doUploadWaypoint(){
		this.tfRequestProductData = true;
		this.tfReceiveProductData = false;
		this.tfRequestWaypoint = false;
		this.tfRequestedWaypoint = false;
		this.tfReceiveWaypoint = false;
		this.tfRequestTrack = false;
		this.tfReceiveTrack = false;
		this.tfRequestTask = false;
		this.tfReceiveTask = false;
		this.tfReceivingTask = false;
		this.tfSendWaypoint = true;
		this.tfSentWaypoint = false;
		this.iterWaypoint = null;
		// Without a race tracker, the previous mapWaypoint stays in place.
		if (theRaceTracker==null)return;
		// A null map here makes doNextRequest skip the upload branch and close the session once
		// product data is in.
		mapWaypoint = theRaceTracker.getMapWaypointUpload();
		if (mapWaypoint==null) return;
	}

	/**
	 * Resets the step flags for the chosen mode, seeds mapProtocol, opens the port and sends the
	 * first request. Every branch sets tfRequestProductData and clears tfReceiveProductData, so
	 * that first request is always the product request.
	 */
	public void openConnection() throws SerialConnectionException
	{
		// Read-task mode is checked before upload; the default plan downloads waypoints and then
		// the track.
		if (getTfReadTask()){
			tfRequestProductData = true;
			tfReceiveProductData = false;
			tfRequestWaypoint = false;
			tfReceiveWaypoint = false;
			tfRequestTrack = false;
			tfReceiveTrack = false;
			tfRequestTask = true;
			tfReceiveTask = false;
		} else if (tfSendWaypoint){
			tfRequestProductData = true;
			tfReceiveProductData = false;
			tfRequestWaypoint = false;
			tfReceiveWaypoint = false;
			tfRequestTrack = false;
			tfReceiveTrack = false;
			tfRequestTask = false;
			tfReceiveTask = false;			
		} else {
			tfRequestProductData = true;
			tfReceiveProductData = false;
			tfRequestWaypoint = true;
			tfReceiveWaypoint = false;
			tfRequestTrack = true;
			tfReceiveTrack = false;
			tfRequestTask = false;
			tfReceiveTask = false;			
		}
		// Baseline entries for protocols taken as present before the device reports its own; later
		// doAddProtocol calls replace entries with the same key.
		mapProtocol.put("L000",new Integer(0));
		mapProtocol.put("P000",new Integer(0));
		mapProtocol.put("A000",new Integer(0));
		mapProtocol.put("A6",new Integer(0));
		mapProtocol.put("A7",new Integer(0));
		mapProtocol.put("A8",new Integer(0));
		super.openConnection();
		// The timer runs only for an open port; once running, it calls doNextRequest again after
		// each second of silence.
		if (open) timer.start();
		doNextRequest();
	}

	/**
	 * The upload flags and waypoint map must be set before openConnection, because its
	 * tfSendWaypoint branch and its first doNextRequest read them.
	 */
	public void openConnectionForUpload() throws SerialConnectionException
	{
		doUploadWaypoint();
		openConnection();
	}

	/**
	 * Swing timer with this object as listener. It repeats every intTimeout ms, but serialEvent
	 * and doSendGarminMessage restart it, so it only ticks after a full second without traffic.
	 */
	Timer timer = new Timer( intTimeout, this );
	
	/**
	 * During an upload, each ACK sends the next packet. Requiring a non-null iterWaypoint means
	 * ACKs to the product request are ignored, so the upload begins only after doNextRequest has
	 * sent the record count.
	 */
	private void doRespondToAck() {
		if (this.tfSendWaypoint && ! this.tfSentWaypoint && iterWaypoint!=null) doNextRequest();
	}

	/**
	 * Last framed packet sent for each packet id, already stuffed and checksummed, so a NAK can be
	 * answered by writing it again. Each send replaces the entry for its id.
	 */
	HashMap mapGarminOut = new HashMap();
	// on NAK, resend the message previously sent with that packet id
	private void doRespondToNak() {
		 if (this.tfDebugMethod || this.tfDebugComm){ System.out.println("doRespondToNak"); }
		 if (bytes==null){ System.out.println("bytes == null"); } 
		 else { System.out.println("bytes.length = "+bytes.length); }
		 // The first byte of the NAK payload is the id being rejected; a payload shorter than two
		 // bytes leaves nothing to look up.
		 if (bytes==null || bytes.length<2)return;
		 System.out.println("bytes.length >= 2 : "+bytes[0]+" "+bytes[1]);
		 if (mapGarminOut==null) return;
		 System.out.println("mapGarminOut != null");
		 // Keys are Byte objects, matching how doSendGarminMessage stores them; an id never sent
		 // here finds nothing, and the NAK is ignored.
		 byte[] baPreviousMessage = (byte[]) mapGarminOut.get(new Byte(bytes[0]));
		 if (baPreviousMessage==null){ 
			 System.out.println("keys "+mapGarminOut.keySet());
			 return;		 
		 }
		 if (this.tfDebugComm){
			System.out.print("Resending to GPS <=");
			for (int i=0;i<baPreviousMessage.length;i++) System.out.print(" "+baPreviousMessage[i]);
			System.out.println("");
		 }
		try{
			// Written straight to the stream, so mapGarminOut and the timer are left unchanged
			// here.
			this.os.write(baPreviousMessage);
		}catch(Exception e){ e.printStackTrace(); }
		}

	/**
	 * This handler and the others down to doReadRecords only log. Their packets have already been
	 * ACKed in serialEvent before they get here.
	 */
	private void doRespondToProductRqst() {
		System.out.println("<--Product Request WARNING: Not supported by software\n");
	}

	private void doRespondToCommandData() {
		System.out.println("doRespondToCommandData not yet implemented\n");
	}

	private void doReadDateTimeData() {
		System.out.println("doReadDateTimeData not yet implemented\n");
	}

	private void doReadPositionData() {
		System.out.println("doReadPositionData not yet implemented\n");
	}

	private void doReadPrxWptData() {
		System.out.println("doReadPrxWptData not yet implemented\n");
	}

	private void doReadAlmanacData() {
		System.out.println("doReadAlmanacData not yet implemented\n");
	}

	private void doReadPvtData() {
		System.out.println("doReadPvtData not yet implemented\n");
	}

	/**
	 * Two-byte record count read from the start of the payload and kept in the inherited
	 * numRecords.
	 */
	private void doReadRecords(){
		numRecords = GarminPacket.intFromBytes(bytes,0,2);
	}

	/**
	 * Route waypoints use the same layouts as plain waypoints, so doReadWptData parses them.
	 */
	private void doReadRteWptData() {
		if (this.tfDebugMethod)System.out.println("doReadRteWptData not yet implemented\n");
		doReadWptData();
	}
	
	/**
	 * Parses one waypoint payload with the layout chosen by mapProtocol's D1 entry. In read-task
	 * mode it stores a Turnpoint in the race tracker's task list; otherwise it stores a point in
	 * mapWaypoint() keyed by ident. It then may set strPilot from the ident.
	 */
	private void doReadWptData(){
		// Once a second route header has set tfReceiveTask, later waypoints are dropped.
		if (this.tfReceiveTask)return;
		Integer protocolA1 = (Integer) mapProtocol.get("A1");
		Integer protocolD1 = (Integer) mapProtocol.get("D1");
		// Both A1 and D1 must be known, either from the product table or from the protocol array.
		if (protocolA1==null || protocolD1==null) {
			System.out.println("WARNING: no protocol for transferring waypoints, needs A100\n");
			return;
		}
		String strIdent = "";
		double degLat = 0;
		double degLon = 0;
		String strComment = "";
		GpsPoint gp = null;
		if (this.getTfReadTask()) gp = new Turnpoint();
		else gp = new GpsPoint();
		if (this.bytes==null) { System.out.println("Missing Waypoint Data\n"); return; }			
		// intD1 holds the last two digits of the D1xx protocol number; doAddProtocol stores D108
		// as 8 and D151 as 51.
		int intD1 = protocolD1.intValue();
		if (this.tfDebugMethod)System.out.println("Waypoint protocol = "+intD1);
		// Layouts 0 to 4 and 7 share one header: a 6-byte ident at 0, a 4-byte latitude at 6, a
		// 4-byte longitude at 10, and a 40-byte comment at 18.
		if (intD1==0){
			strIdent = new String(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==1){
			strIdent = new String(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==2){
			strIdent = new String(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==3){
			strIdent = new String(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==4){
			strIdent = new String(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==5){
			degLat = GarminPacket.degFromBytes(bytes,0,4);
			degLon = GarminPacket.degFromBytes(bytes,4,4);
			strIdent = GarminPacket.stringFromBytes(bytes,9,bytes.length-9);
		} else if (intD1==6){
			degLat = GarminPacket.degFromBytes(bytes,14,4);
			degLon = GarminPacket.degFromBytes(bytes,18,4);
			strIdent = GarminPacket.stringFromBytes(bytes,24,bytes.length-24);
		} else if (intD1==7){
			strIdent = new String(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==8){
			degLat = GarminPacket.degFromBytes(bytes,24,4);
			degLon = GarminPacket.degFromBytes(bytes,28,4);
			strIdent = GarminPacket.stringFromBytes(bytes,48,51);
			int intPointer = 48;
			intPointer+=strIdent.length()+1;
			strComment = GarminPacket.stringFromBytes(bytes,intPointer,51);
		} else if (intD1==9){
			degLat = GarminPacket.degFromBytes(bytes,24,4);
			degLon = GarminPacket.degFromBytes(bytes,28,4);
			strIdent = GarminPacket.stringFromBytes(bytes,52,51);
			int intPointer = 52;
			intPointer+=strIdent.length()+1;
			strComment = GarminPacket.stringFromBytes(bytes,intPointer,51);
		} else if (intD1==50){
			strIdent = GarminPacket.stringFromBytes(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,9,4);
			degLon = GarminPacket.degFromBytes(bytes,13,4);
			strComment = GarminPacket.stringFromBytes(bytes,75,40);
		} else if (intD1==51){
			strIdent = GarminPacket.stringFromBytes(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==52){
			strIdent = GarminPacket.stringFromBytes(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==54){
			strIdent = GarminPacket.stringFromBytes(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else if (intD1==55){
			strIdent = GarminPacket.stringFromBytes(bytes,0,6);
			degLat = GarminPacket.degFromBytes(bytes,6,4);
			degLon = GarminPacket.degFromBytes(bytes,10,4);
			strComment = GarminPacket.stringFromBytes(bytes,18,40);
		} else {
			strComment = "Unknown protocol D1"+(intD1<10?"0":"")+intD1;
			degLat = 0;
			degLon = 0;
		}
		// A blank ident gets a generated name from the current size of mapWaypoint(); for example,
		// 3 stored points give "WP4".
		if (strIdent==null||strIdent.trim().length()==0){
			strIdent = "WP"+(mapWaypoint().size()+1);
		}
		if (gp!=null){
			gp.setDegLatLon(degLat,degLon);
			// Waypoints carry no time, so the time is set to 0.
			gp.setGarTime1989(0);
			gp.setDesc(strIdent,strComment);
			// Task mode builds the task list in place. A list with fewer than 4 entries is padded
			// to 4 copies of the new point. Slots 2 and 3 always take the newest point, and the
			// newest point is also appended at the end.
			if (this.getTfReadTask() && theRaceTracker!=null && theRaceTracker.getLstTask()!=null ){
				// The first point (while the list has fewer than 4 entries) gets the start radius
				// and type. Each later point gets the goal radius and type.
				if (theRaceTracker.getLstTask().size()<4){
				    ((Turnpoint)gp).setDblRadius(PreferenceFrame.dblStartSize());
				    ((Turnpoint)gp).setStrTurnpointType(PreferenceFrame.strStartType());
				} else {
		            ((Turnpoint)gp).setDblRadius(PreferenceFrame.dblGoalSize());
		            ((Turnpoint)gp).setStrTurnpointType( PreferenceFrame.strGoalType() );
				}
				// When the list already has more than 5 entries, the point that was last until now
				// is changed to the turnpoint radius and type before the new one is added.
				if (theRaceTracker.getLstTask().size()> 5){
                    Turnpoint tp = (Turnpoint)theRaceTracker.getLstTask().lastElement();
                    tp.setDblRadius(PreferenceFrame.dblTurnpointSize());
                    tp.setStrTurnpointType( PreferenceFrame.strTurnpointType() );
				}
				// Trace from an empty list with points A, B, C: A gives [A,A,A,A,A]; B gives
				// [A,A,B,B,A,B]; C turns B into a turnpoint and gives [A,A,C,C,A,B,C].
				while (theRaceTracker.getLstTask().size() < 4 )
					theRaceTracker.getLstTask().add( gp );
				theRaceTracker.getLstTask().set(2,gp);
				theRaceTracker.getLstTask().set(3,gp);
				theRaceTracker.getLstTask().add( gp );
				// The inherited runnable is queued on the Swing event thread after each stored
				// point.
				SwingUtilities.invokeLater(this.runnable);
			} else if (mapWaypoint()!=null) { 
				// A repeated ident replaces the earlier point stored under that key.
				mapWaypoint().put(strIdent,gp);
				SwingUtilities.invokeLater(this.runnable);
			}
		}
		// Pilot detection from the ident. A leading '-' gives the rest of the ident, an ident of
		// PILOT gives the comment, and a numeric ident above 99999 (six digits or more) gives the
		// number.
		if (strIdent==null||strIdent=="") return;
		if ('-' == strIdent.charAt(0)) {
			strPilot = strIdent.substring( 1, strIdent.length() );
		} else if (strIdent.trim().equals( "PILOT" )){
			strPilot = strComment;
		} else if (Character.isDigit(strIdent.charAt(0))){
			try {
				// Leading zeros are dropped, so "0123456" yields "123456". An ident that starts
				// with a digit but fails to parse leaves strPilot unchanged.
				int id = Integer.parseInt(strIdent);
				if (id>99999) strPilot = ""+id;
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Route headers mark task boundaries. The first one sets tfReceivingTask, and any later one
	 * sets tfReceiveTask, which stops waypoint storage and ends doNextRequest's task requests.
	 */
	private void doReadRteHdr() {
		if (this.tfDebugMethod) System.out.println("doReadRteHdr");
		if (this.tfReceivingTask||this.tfReceiveTask){
			this.tfReceiveTask = true;
			return;
		}
		Integer protocolA2 = (Integer) mapProtocol.get("A2");
		Integer protocolD2 = (Integer) mapProtocol.get("D2");
		// tfReceivingTask is set only after the D2 and payload checks, so a header that fails them
		// does not count as the first route.
		if (protocolD2==null){
			System.out.println("WARNING: no protocol for transferring route header, needs A200 and D2xx\n");
			return;
		}
		String strComment = "";
		int intRouteNumber = 0;
		if (this.bytes==null) { System.out.println("Missing Route Header Data\n"); return; }			
		int intD2 = protocolD2.intValue();
		this.tfReceivingTask = true;
		// D200 holds a route number byte; D201 holds a number byte and a 20-byte comment; D202
		// holds a text field filling the payload.
		if ( intD2 == 0 ){
			intRouteNumber = bytes[0];
		} else if (intD2 == 1 ){
			intRouteNumber = bytes[0];
			strComment = GarminPacket.stringFromBytes( bytes, 1, 20 );
		} else if (intD2 == 2 ){
			strComment = GarminPacket.stringFromBytes( bytes, 0, bytes.length );
		}
	}

	/**
	 * Route link layout D210: a 2-byte class id, 18 subclass bytes, and the ident from byte 20 to
	 * the end. A payload under 20 bytes throws in the copy loop, and serialEvent catches that.
	 */
	private void doReadRteLinkData() {
		Integer protocolA2 = (Integer) mapProtocol.get("A2");
		Integer protocolD21 = (Integer) mapProtocol.get("D21");
		if (protocolA2==null || protocolD21==null) {
			System.out.println("WARNING: no protocol for transferring route header, needs A200 and D210\n");
			return;
		}
		int intClassid = 0;
		byte[] baSubclass = new byte[18];
		String strIdent = "";
		if (this.bytes==null) { System.out.println("Missing Route Link Data\n"); return; }			
		int intD21 = protocolD21.intValue();
		if (intD21==0){
			intClassid = GarminPacket.intFromBytes(bytes,0,2);
			for (int i=0;i<18;i++) baSubclass[i] = bytes[i+2];
			strIdent = GarminPacket.stringFromBytes(bytes,20,bytes.length-20);
		}
	}
	
	/**
	 * Parses one track point with the D300 or D301 layout and appends it to lstTrack(), keeping
	 * the position and the 4-byte time as read.
	 */
	private void doReadTrkData() {
		GpsPoint gp = new GpsPoint();
		double degLat = 0;
		double degLon = 0;
		int intTime = 0;
		Calendar calendarTime = new GregorianCalendar();
		float fltAltitude = 0;
		float fltDepth = 0;
		boolean tfNewTrack = false;
		Integer protocolA3 = (Integer) mapProtocol.get("A3");
		Integer protocolD3 = (Integer) mapProtocol.get("D3");
		if (protocolD3==null){
			System.out.println("WARNING: no protocol for transferring track, needs D300 or D301\n"+
				" A3 = "+protocolA3+", D3 = "+protocolD3);
			return;
		}
		int intD3 = protocolD3.intValue();
		// D300 layout: latitude at 0, longitude at 4, time at 8, new-track flag at 12.
		if (intD3 == 0){
			if (this.bytes==null || this.bytes.length<10) { System.out.println("Track Data too short = "+bytes.length+"\n"); return; }			
			degLat = GarminPacket.degFromBytes(bytes,0,4);
			degLon = GarminPacket.degFromBytes(bytes,4,4);
			intTime = GarminPacket.intFromBytes(bytes,8,4);
			calendarTime = GarminPacket.calendarFromBytes(bytes,8,4);
			tfNewTrack = GarminPacket.booleanFromByte(bytes[12]);
		} else if (intD3 == 1){
			if (this.bytes==null || this.bytes.length<21) { System.out.println("Track Data too short = "+bytes.length+"\n"); return; }			
			degLat = GarminPacket.degFromBytes(bytes,0,4);
			degLon = GarminPacket.degFromBytes(bytes,4,4);
			intTime = GarminPacket.intFromBytes(bytes,8,4);
			calendarTime = GarminPacket.calendarFromBytes(bytes,8,4);
			fltAltitude = GarminPacket.floatFromBytes(bytes,12,4);
			fltDepth = GarminPacket.floatFromBytes(bytes,16,4);
			tfNewTrack = GarminPacket.booleanFromByte(bytes[20]);
		} else {
			System.out.println("tfProtocolD3 = false\n");				
			return;
		}
		if (gp!=null){
			gp.setDegLatLon(degLat,degLon);
			gp.setGarTime1989(intTime);
			if (this.lstTrack()!=null){
			    this.lstTrack().add(gp);
			    SwingUtilities.invokeLater(this.runnable);
			}
		}
	}

	/**
	 * Track header layout D310: a display flag byte, a color byte, and the ident from byte 2 to
	 * the end.
	 */
	private void doReadTrkHdr() {
		Integer protocolD31 = (Integer) mapProtocol.get("D31");
		if (protocolD31==null){
			System.out.println("WARNING: no protocol for transferring track header, needs D310\n");
			return;
		}
		String strComment = "";
		boolean tfDisplay = false;
		int intColor = 0;
		String strIdent = "";
		if (this.bytes==null) { System.out.println("Missing Route Header Data\n"); return; }			
		int intD31 = protocolD31.intValue();
		if (intD31==0){
			tfDisplay = GarminPacket.booleanFromByte(bytes[0]);
			intColor = GarminPacket.intFromBytes(bytes,1,1);
			strIdent = GarminPacket.stringFromBytes(bytes,2,bytes.length-2);
		}
	}

	/**
	 * The first payload byte is the command whose transfer just finished. Track and waypoint
	 * completions mark their step done and call doNextRequest; other completions only pick a
	 * label. A010 and A011 use different command codes, so the A01 entry chooses which table to
	 * match.
	 */
	private void doRespondToXferCmplt() {

		if (this.bytes==null || this.bytes.length<1) { return; }			
		byte bytCommand = bytes[0];
		String s = "Unused";
		Integer protocolA01 = (Integer) mapProtocol.get("A01");
		if (protocolA01==null){
			return;
		}
		int intA01 = protocolA01.intValue();
		if (intA01 == 0){
			switch(bytCommand){
			case GarminPacket.A010_TRANSFER_ALM: s="Almanac"; break;
			case GarminPacket.A010_TRANSFER_POSN: s="Position"; break;
			case GarminPacket.A010_TRANSFER_PRX: s="Proximity Waypoint"; break;
			case GarminPacket.A010_TRANSFER_RTE: s="Route"; break;
			case GarminPacket.A010_TRANSFER_TIME: s="Time"; break;
			case GarminPacket.A010_TRANSFER_TRK: s="Track"; 	this.tfReceiveTrack = true; doNextRequest(); break;
			case GarminPacket.A010_TRANSFER_WPT: s="Waypoint"; this.tfReceiveWaypoint = true; doNextRequest(); break;
			default: s="Unknown "+bytCommand;
			}
		} else if (intA01 == 1){
			// A011 has no track command, so only waypoint completion moves the session on here.
			switch(bytCommand){
			case GarminPacket.A011_TRANSFER_ALM: s="Almanac"; break;
			case GarminPacket.A011_TRANSFER_RTE: s="Route"; break;
			case GarminPacket.A011_TRANSFER_TIME: s="Time"; break;
			case GarminPacket.A011_TRANSFER_WPT: s="Waypoint"; this.tfReceiveWaypoint = true; doNextRequest(); break;
			default: s="Unknown "+bytCommand;
			}
		}
	}

	/**
	 * Handles the link-level packets shared by every link protocol. The first switch returns false
	 * for ids outside L000, so serialEvent can try L001 or L002 next. The second switch runs the
	 * handler and returns true.
	 */
	public boolean tfPacketL000( byte idPacket ){

		String s = "";
		
		switch( idPacket ){
		case GarminPacket.L000_PROTOCOL_ARRAY: s = "L000_PROTOCOL_ARRAY"; break;
		case GarminPacket.L000_PRODUCT_RQST: s = "L000_PRODUCT_RQST"; break;
		case GarminPacket.L000_PRODUCT_DATA: s = "L000_PRODUCT_DATA"; break;
		case GarminPacket.L000_ACK: s = "L000_ACK"; break;
		case GarminPacket.L000_NAK: s = "L000_NAK"; break;
		default:
			return false;
		}
		if (this.tfDebugMethod)System.out.println("tfPacketL000 = "+idPacket+" = "+s);
		
		switch( idPacket ){
		case GarminPacket.L000_PROTOCOL_ARRAY: doReadProtocolArray(); return true;
		case GarminPacket.L000_PRODUCT_RQST: doRespondToProductRqst(); return true;
		case GarminPacket.L000_PRODUCT_DATA: doReadProductData(); return true;
		case GarminPacket.L000_ACK: doRespondToAck(); return true;
		case GarminPacket.L000_NAK: doRespondToNak(); return true;
		default:
			return false;
		}
		
	}

	/**
	 * Dispatches the packet ids of link protocol L001. With tracing on, an unknown id returns
	 * false from the first switch; otherwise the second switch returns false, so the result is the
	 * same either way.
	 */
	public boolean tfPacketL001( byte idPacket ){
		if (this.tfDebugMethod) {
			String s = "";
			switch( idPacket ){
			case GarminPacket.L001_COMMAND_DATA: s = "doRespondToCommandData()";  break;
			case GarminPacket.L001_XFER_CMPLT: s = "doRespondToXferCmplt()"; break;
			case GarminPacket.L001_DATE_TIME_DATA: s = "doReadDateTimeData()"; break;
			case GarminPacket.L001_POSITION_DATA: s = "doReadPositionData()"; break;
			case GarminPacket.L001_PRX_WPT_DATA: s = "doReadPrxWptData()"; break;
			case GarminPacket.L001_RECORDS: s = "doReadRecords()";  break;
			case GarminPacket.L001_RTE_HDR: s = "doReadRteHdr()";  break;
			case GarminPacket.L001_RTE_WPT_DATA: s = "doReadRteWptData()";  break;
			case GarminPacket.L001_ALMANAC_DATA: s = "doReadAlmanacData()"; break;
			case GarminPacket.L001_TRK_DATA: s = "doReadTrkData()"; break;
			case GarminPacket.L001_WPT_DATA: s = "doReadWptData()"; break;
			case GarminPacket.L001_PVT_DATA: s = "doReadPvtData()"; break;
			case GarminPacket.L001_RTE_LINK_DATA: s = "doReadRteLinkData()"; break;
			case GarminPacket.L001_TRK_HDR: s = "doReadTrkHdr()"; break;
			default:
				return false;
			}
			System.out.println("tfPacketL001 = "+idPacket+" = "+s);
		}
		switch( idPacket ){
		case GarminPacket.L001_COMMAND_DATA: doRespondToCommandData();  return true;
		case GarminPacket.L001_XFER_CMPLT: doRespondToXferCmplt(); return true;
		case GarminPacket.L001_DATE_TIME_DATA: doReadDateTimeData(); return true;
		case GarminPacket.L001_POSITION_DATA: doReadPositionData(); return true;
		case GarminPacket.L001_PRX_WPT_DATA: doReadPrxWptData(); return true;
		case GarminPacket.L001_RECORDS: doReadRecords();  return true;
		case GarminPacket.L001_RTE_HDR: doReadRteHdr();  return true;
		case GarminPacket.L001_RTE_WPT_DATA: doReadRteWptData();  return true;
		case GarminPacket.L001_ALMANAC_DATA: doReadAlmanacData(); return true;
		case GarminPacket.L001_TRK_DATA: doReadTrkData(); return true;
		case GarminPacket.L001_WPT_DATA: doReadWptData(); return true;
		case GarminPacket.L001_PVT_DATA: doReadPvtData(); return true;
		case GarminPacket.L001_RTE_LINK_DATA: doReadRteLinkData(); return true;
		case GarminPacket.L001_TRK_HDR: doReadTrkHdr(); return true;
		default: 
			return false;
		}
	}

	/**
	 * Same dispatch for link protocol L002, which has fewer packet types; unknown ids are logged.
	 */
	public boolean tfPacketL002( byte idPacket ){
		if (this.tfDebugMethod) {
			String s = "";
			switch( idPacket ){
			case GarminPacket.L002_ALMANAC_DATA: s = "doReadAlmanacData()"; break;
			case GarminPacket.L002_COMMAND_DATA: s = "doRespondToCommandData()";  break;
			case GarminPacket.L002_XFER_CMPLT: s = "doRespondToXferCmplt()"; break;
			case GarminPacket.L002_DATE_TIME_DATA: s = "doReadDateTimeData()"; break;
			case GarminPacket.L002_POSITION_DATA: s = "doReadPositionData()"; break;
			case GarminPacket.L002_RECORDS: s = "doReadRecords()";  break;
			case GarminPacket.L002_RTE_HDR: s = "doReadRteHdr()";  break;
			case GarminPacket.L002_RTE_WPT_DATA: s = "doReadRteWptData()";  break;
			case GarminPacket.L002_WPT_DATA: s = "doReadWptData()"; break;
			default:
				return false;
			}
			System.out.println("tfPacketL002 = "+idPacket+" = "+s);
		}
		switch( idPacket ){
		case GarminPacket.L002_ALMANAC_DATA: doReadAlmanacData(); return true;
		case GarminPacket.L002_COMMAND_DATA: doRespondToCommandData(); return true;
		case GarminPacket.L002_XFER_CMPLT: doRespondToXferCmplt(); return true;
		case GarminPacket.L002_DATE_TIME_DATA: doReadDateTimeData(); return true;
		case GarminPacket.L002_POSITION_DATA: doReadPositionData(); return true;
		case GarminPacket.L002_RECORDS: doReadRecords(); return true;
		case GarminPacket.L002_RTE_HDR: doReadRteHdr(); return true;
		case GarminPacket.L002_RTE_WPT_DATA: doReadRteWptData(); return true;
		case GarminPacket.L002_WPT_DATA: doReadWptData(); return true;
		default: 
			System.out.println("tfPacketL002 unknown = "+idPacket+"\n");
			return false;
		}
	}

	
	/**
	 * Receive state machine: 0 waits for a frame start, 1 expects the packet id, 2 the size byte,
	 * 3 the payload bytes, and 4 the checksum byte. State 5 means a complete frame is waiting for
	 * DLE ETX. checksum accumulates so that a good frame ends at 0.
	 */
	private int intPacketState = 0;
	private byte idPacket = 0;
	private byte checksum = 0;
	private int intSize = 0;
	private int intCount = 0;
	/**
	 * Payload of the most recent packet. It is replaced at each size byte, so handlers must read
	 * it while they run from serialEvent.
	 */
	private byte[] bytes = new byte[2];

	/**
	 * Reads all available bytes one at a time, unstuffs DLE pairs and advances the state machine.
	 * On DLE ETX it checks the state and checksum, then NAKs a bad frame or ACKs and dispatches a
	 * good one.
	 */
	public synchronized void serialEvent(SerialPortEvent e) {
		// Any serial event pushes the silence timeout back by a full second.
		timer.restart(); 
		byte data = 0;
		byte[] byte1 = new byte[1];
		int len = 0;
		String s = "";
		switch ( e.getEventType() ) 
		{
		// A break prints a notice and falls through; the other line-status events are ignored.
		case SerialPortEvent.BI:
			System.out.println("\n--- BREAK RECEIVED ---\n");
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OE:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				while( is.available() > 0 ) { // process all data available
					len = is.read( byte1, 0, 1 );
					if (len == 0){
						if ( this.tfDebugComm ) System.out.println("GPS0=> "+s);
						return;
					}
					data = byte1[0];
					// s collects the received bytes as text for the debug trace.
					s = s + data + " ";
					// DLE is an escape, and the byte after it decides the case. ETX ends a frame,
					// a second DLE is a stuffed literal, and any other byte starts a frame as its
					// id.
					if(data == GarminPacket.DLE) {
						len = 0;
						int intMax = 1000000;
						// Busy-retry read of the byte after DLE, capped at a million tries so a
						// silent port cannot hold this loop forever.
						while (len == 0 && intMax > 0){
							len = is.read( byte1, 0, 1 );
							intMax--; // retry until a byte is read
						}
						if (len == 0){
							if ( this.tfDebugComm ) System.out.println("GPS1=> "+s); 
							return;
						}
						data = byte1[0];
						s = s + data + " ";
						if ( data == GarminPacket.ETX ) {
							// A frame is complete only when the id, size, payload and checksum
							// have all been read. A DLE ETX that arrives earlier is answered with
							// a NAK, and the state returns to idle.
							if (intPacketState != 5){ // and last two bytes were DLE ETX
								System.out.println("data = ETX but intPacketState != 5.  ( = "+intPacketState+" ) \n");
								doSendNak(idPacket);
								intPacketState = 0;
								if ( this.tfDebugComm ) System.out.println("GPS2=> "+s); 
								return;
							}
							// The checksum byte makes the running difference over id, size,
							// payload and checksum come to 0 modulo 256; any other value means the
							// frame was corrupted.
							if (checksum != 0) {
								System.out.println("data = ETX but checksum != 0. ( = "+checksum+" ) \n");
								intPacketState = 5;
								doSendNak(idPacket);
								if ( this.tfDebugComm ) System.out.println("GPS3=> "+s); 
								intPacketState = 0;
								return;
							}
							intPacketState = 0;
							if ( s.length() > 0 && this.tfDebugComm ) System.out.println("GPS4=> "+s); 
							s = "";
							// The ACK goes out before dispatch, so any packet a handler sends
							// follows it. doSendAck also skips NAK ids.
							if (idPacket != GarminPacket.L000_ACK ) doSendAck(idPacket);
							// L000 ids are tried first. Other ids are read under the link protocol
							// stored as L00 (1 or 2), since each protocol has its own set of
							// packet-id constants.
							boolean tfHandled = tfPacketL000( idPacket );
							if ( !tfHandled && new Integer(1).equals( mapProtocol.get( "L00" )) ) tfHandled = tfPacketL001( idPacket );
							if ( !tfHandled && new Integer(2).equals( mapProtocol.get( "L00" )) ) tfPacketL002( idPacket );
						} else if ( data != GarminPacket.DLE ) { 
							intPacketState = 1;
						} else { 
							System.out.println("double 16");
						}
					}
					// State 0 has no case, so bytes outside a frame are skipped.
					switch(intPacketState) { 
					case 1: 
						idPacket = data;
						checksum = 0;
						intPacketState = 2;
						break;
					case 2:
						// Bytes are signed in Java, so the size is converted to unsigned; for
						// example, -56 becomes 200.
						intSize = data<0 ? 256+data : (int)data;
						intCount = 0;
						// A size of 0 goes straight to the checksum state.
						intPacketState = (intSize > 0) ? 3 : 4;
						
						bytes = new byte[intSize];
						System.out.println("creating bytes["+intSize+"]");
						break;
					case 3:
						bytes[intCount++] = data;
						if (intCount == intSize) intPacketState = 4;
						break;
					case 4:
						intPacketState = 5;
						break;
					}
					// Runs for every byte, including the id. State 1 zeroes checksum first, so the
					// sum covers exactly one frame.
					checksum -= data;
				}
			} catch (IOException ex) { 
				System.err.println(ex);
				if ( this.tfDebugComm ) System.out.println("GPS5a=> "+s); 
				return;
			} catch (Exception eUnknown) { 
				// Other exceptions, for example from a handler reading a short payload, end this
				// event's loop without resetting the state fields.
				System.err.println(eUnknown);
				if ( this.tfDebugComm ) System.out.println("GPS5b=> "+s); 
			}
			break;
		}
	}

	/**
	 * Payload layout: a 2-byte product id, a 2-byte software version, then description strings
	 * separated by zero bytes. A known product id loads its protocol list into mapProtocol; a
	 * later protocol array replaces entries with the same keys.
	 */
	public void doReadProductData(){
		if (this.tfDebugMethod)System.out.println("doReadProductData");
		// A missing payload still counts as received, so the session moves past this step.
		if (bytes==null) { 
			this.tfReceiveProductData = true;
			System.out.println("bytes==null");
			return; 
		}
		// A payload under 5 bytes leaves tfReceiveProductData false, so the next doNextRequest
		// asks for product data again.
		if (bytes.length<5) {
			this.tfReceiveProductData = false;
			System.out.println("Data too short = "+bytes.length);
			for (int i=0;i<bytes.length;i++){
				System.out.println("bytes["+i+"]="+bytes[i]);
			}
		} else {
			this.tfReceiveProductData = true;
			int idProduct =  GarminPacket.intFromBytes(bytes,0,2);
			int verSoftware =  GarminPacket.intFromBytes(bytes,2,2);
			String s = "";
			// Each zero byte ends one description string and is printed as a newline.
			for (int i=4;i<bytes.length;i++){
				if (bytes[i]==0) s+= '\n';
				else  s+=(char)(bytes[i]);
			}	
			System.out.println("\nProduct ID = "+idProduct);
			System.out.println("Software Version = "+verSoftware);
			System.out.println("Description = "+s+"\n");
			// Product-id table. Entries pass through doAddProtocol(String); for example, "D103"
			// stores D1 = 3 and "L002" stores L00 = 2. This method does not call doNextRequest, so
			// the protocol array or the timer moves the session on.
			switch ( idProduct ){
			case 7:
				doAddProtocol(new String[] {
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A500",
					"D500"
				});
				break;
			case 13:
				doAddProtocol(new String[] {
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				});
				break;
			case 14:
				doAddProtocol(new String[] {
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A400",
					"D400",
					"A500",
					"D500"
				});
				break;
			case 15:
				doAddProtocol(new String[] {
					"L001",
					"A010",
					"A100",
					"D151",
					"A200",
					"D200",
					"A400",
					"D151",
					"A500",
					"D500"
				});
				break;
			case 18:
				doAddProtocol(new String[] {
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				});
				break;
			case 20:
				doAddProtocol(new String[] {
					"L002",
					"A011",
					"A100",
					"D150",
					"A200",
					"D201",
					"A400",
					"D450",
					"A500",
					"D550"
				});
				break;
			case 22:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D152",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 23:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 24:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 25:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 29:
				// Some products depend on the software version, compared as the integer read
				// above; for example, version 350 takes the first list here.
				if (verSoftware<400) {
					doAddProtocol(new String[]{	"L001",	"A010",	"A100",	"D101",	"A200",	"D201",	"A300",	"D300",	"A400",	"D400",	"A500",	"D500"	});
				} else {
					doAddProtocol(new String[]{	"L001",	"A010",	"A100",	"D102",	"A200",	"D201",	"A300",	"D300",	"A400",	"D400",	"A500",	"D500"	});
				}
				break;
			case 31:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				} );
				break;
			case 33:
				doAddProtocol( new String[]{
					"L002",
					"A011",
					"A100",
					"D150",
					"A200",
					"D201",
					"A400",
					"D400",
					"A500",
					"D550"
				} );
				break;
			case 34:
				doAddProtocol( new String[]{
					"L002",
					"A011",
					"A100",
					"D150",
					"A200",
					"D201",
					"A400",
					"D400",
					"A500",
					"D550"
				} );
				break;
			case 35:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 36:
				// Versions 300 and above leave out A400 and D400.
				if (verSoftware<300) {
					doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D152",
						"A200",
						"D200",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D500"
					} );
				} else {
					doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D152",
						"A200",
						"D200",
						"A300",
						"D300",
						"A500",
						"D500"
					} );	
				}
				break;
			case 39:
				doAddProtocol(new String[]{
					"L001",
					"A010",
					"A100",
					"D151",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				});
				break;
			case 41:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				} );
				break;
			case 42:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D200",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 44:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D101",
					"A200",
					"D201",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 45:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D152",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				} );
				break;
			case 47:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				} );
				break;
			case 48:
				doAddProtocol(new String[]{
					"L001",
					"A010",
					"A100",
					"D154",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D501"
				});
				break;
			case 49:
				doAddProtocol(new String[]{
					"L001",
					"A010",
					"A100",
					"D102",
					"A200",  
					"D201",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D501"
				});
				break;
			case 50:
				doAddProtocol(new String[]{
					"L001",
					"A010",
					"A100",
					"D152",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D501"
				});
				break;
			case 52:
				doAddProtocol( new String[]{
					"L002",
					"A011",
					"A100",
					"D150",
					"A200",
					"D201",
					"A400",
					"D400",
					"A500",
					"D500"
				} );
				break;
			case 53:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D152",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D501"
				} );
				break;
			case 55:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				} );
				break;
			case 56:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				} );
				break;
			case 59:
				doAddProtocol(new String[]{
					"L001",
					"A010",
					"A100",
					"D100",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D500"
				});
				break;
			case 61:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D100",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D500"
					} );
				break;
			case 62:
				doAddProtocol(new String[]{
						"L001",
						"A010",
						"A100",
						"D100",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D500"
				});			
				break;
			case 64:
				doAddProtocol( new String[]{
					"L002",
					"A011",
					"A100",
					"D150",
					"A200",
					"D201",
					"A400",
					"D400",
					"A500",
					"D501"
				} );
				break;
			case 71:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D155",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D501"
				} );
				break;
			case 72:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D104",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D501"
				} );
				break;
			case 73:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D103",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D501"
				} );
				break;
			case 74:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D100",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D500"
				} );
				break;
			case 76:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D102",
						"A200",
						"D201",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D501"
				} );
				break;
			case 77:
				// Four version bands: below 301, 301 to 349, 350 to 360 (without A400/D400), and
				// 361 upward.
				if (verSoftware<301) {
					doAddProtocol(new String[]{
						"L001",
						"A010",
						"A100",
						"D100",
						"A200",
						"D201",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D501"
					});
				} else if (verSoftware<350){
					doAddProtocol(new String[]{
						"L001",
						"A010",
						"A100",
						"D103",
						"A200",
						"D201",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D501"
					});
				} else if (verSoftware<361) {
					doAddProtocol(new String[]{
						"L001",
						"A010",
						"A100",
						"D103",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D501"
					});
				} else {
					doAddProtocol(new String[]{
						"L001",
						"A010",
						"A100",
						"D103",
						"A200",
						"D201",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D501"
					});
				}
				break;
			case 87:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D103",
					"A200",
					"D201",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D501"
				} );
				break;
			case 88:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D102",
						"A200",
						"D201",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D501"
				} );
				break;
			case 95:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D103",
					"A200",
					"D201",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D501"
				} );
				break;
			case 96:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D103",
					"A200",
					"D201",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D501"
				} );
				break;
			case 97:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D103",
						"A200",
						"D201",
						"A300",
						"D300",
						"A500",
						"D501"
				} );
				break;
			case 98:
				doAddProtocol(new String[]{
						"L002",
						"A011",
						"A100",
						"D150",
						"A200",
						"D201",
						"A400",
						"D400",
						"A500",
						"D551"
				});
				break;
			case 100:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D103",
					"A200",
					"D201",
					"A300",
					"D300",
					"A400",
					"D400",
					"A500",
					"D501"
				} );
				break;
			case 105:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D103",
						"A200",
						"D201",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D501"
				} );
				break;
			case 106:
				doAddProtocol( new String[]{
						"L001",
						"A010",
						"A100",
						"D103",
						"A200",
						"D201",
						"A300",
						"D300",
						"A400",
						"D400",
						"A500",
						"D501"
				} );
				break;
			case 112:
				doAddProtocol( new String[]{
					"L001",
					"A010",
					"A100",
					"D152",
					"A200",
					"D201",
					"A300",
					"D300",
					"A500",
					"D501"
				} );
				break;
			// An unknown product adds nothing, so the protocol array, if the device sends one, is
			// the only source.
			default:
				// do nothing for unknown product
			}
		}
	}

	/**
	 * The protocol array payload is a run of 3-byte records, each a tag character and a 2-byte
	 * number, such as 'D' and 108 for D108. Trailing bytes that do not fill a record are ignored.
	 * Receiving this packet moves the session on.
	 */
	public void doReadProtocolArray(){
		char charTag;
		int data;
		if (this.tfDebugMethod) System.out.println("<--GarminPacket.PROTOCOL_ARRAY\n");
		if (bytes.length<3) {
			System.out.println("doReadProtocolArray: Data too short\n");
		} else {
			// i+2 < length guarantees all three bytes of a record are present; for example, a
			// 7-byte payload yields two records.
			for (int i=0;i+2<bytes.length;i+=3) {
				charTag = GarminPacket.charFromByte( bytes[i] );
				data = GarminPacket.intFromBytes( bytes, i+1, 2 );
				doAddProtocol( charTag, data );
			}
		}
		doNextRequest();
	}

	/**
	 * Adds each name in order, so a later name with the same key replaces an earlier one.
	 */
	public void doAddProtocol(String[] saProtocol){
		if (saProtocol==null||saProtocol.length==0) return;
		for (int i=0;i<saProtocol.length;i++){
			doAddProtocol(saProtocol[i]);
		}
	}

	/**
	 * Splits a name such as "A100" into tag 'A' and number 100; a bare tag stores number 0.
	 */
	public void doAddProtocol(String s){
		if (s==null)return;
		if (s.trim().length()<1)return;
		char charTag = s.charAt(0);
		if (s.trim().length()<2) doAddProtocol(charTag,0);
		else doAddProtocol(charTag,Integer.parseInt(s.trim().substring(1,s.trim().length())));
	}
	
	/**
	 * Stores a protocol under its tag plus its hundreds digit, with the last two digits as the
	 * value; for example, 'A',100 gives A1 = 0 and 'D',151 gives D1 = 51. Prefixes that hold
	 * several different protocols in one hundred get their own keys below.
	 */
	public void doAddProtocol(char charTag, int data){
		System.out.println("Adding protocol from char and data '"+charTag+"' + "+data);
		String s = String.valueOf(charTag)+(data/100);
		Integer iTest = new Integer(data%100);
		// These prefixes are mapped number by number, and numbers not listed are dropped.
		if ("D3".equals(s)||"D2".equals(s)||"A0".equals(s)||"L0".equals(s)||"P0".equals(s)){
			switch( charTag ){
			case 'L':
				// L001 and L002 both store under L00, with value 1 or 2; this entry picks the
				// dispatch table in serialEvent.
				switch (data){
				case 0: 
					s = "L000"; iTest = new Integer(data);		
					this.mapProtocol.put(s,iTest);
					break; 
				case 1: 
					s = "L00"; 	iTest = new Integer(data);		
					this.mapProtocol.put(s,iTest);
					break;
				case 2: 
					s = "L00"; 	iTest = new Integer(data);		
					this.mapProtocol.put(s,iTest);
					break;
				default:
					break;
				}
				break;
			case 'A':
				// A010 and A011 store A01 as 0 or 1, which selects the command codes for requests
				// and transfer-complete handling.
				switch (data){
				case 0: 
					s = "A000"; 
					this.mapProtocol.put(s,new Integer(0));
					break;
				case 1: 
					s = "A00"; 	
					this.mapProtocol.put(s,new Integer(1));
					break; 
				case 10: 
					s = "A01"; 
					this.mapProtocol.put(s,new Integer(0));
					break; 
				case 11: 
					s = "A01"; 
					this.mapProtocol.put(s,new Integer(1));
					break;
				default:
					break;
				}
				break;
			case 'D':
				// D210 and D310 get the keys D21 and D31, so they do not overwrite the route
				// header (D2) and track point (D3) entries.
				switch (data){
				case 200: 
					this.mapProtocol.put("D2",new Integer(0));
					break;
				case 201: 
					this.mapProtocol.put("D2",new Integer(1));
					break;
				case 202: 
					this.mapProtocol.put("D2",new Integer(2));
					break;
				case 210: 
					this.mapProtocol.put("D21",new Integer(0));
					break;
				case 300: 
					this.mapProtocol.put("D3",new Integer(0));
					break;
				case 301: 
					this.mapProtocol.put("D3",new Integer(1));
					break;
				case 310: 
					this.mapProtocol.put("D31",new Integer(0));
					break;
				default:
					break;
				}
				break;
			case 'P':
				switch (data){
				case 0: 
					s = "P000"; 	
					this.mapProtocol.put(s,new Integer(0));
					break;
				default:
					break;
				}
				break;
			default:
				System.out.println("Unknown protocol "+charTag+data);
				break;
			}
		} else {
			// For example, D108 arrives here as D1 = 8; a second protocol with the same tag and
			// hundreds digit replaces the first.
			this.mapProtocol.put(s,iTest);
		}
	}
	
	/**
	 * Frames one packet, writes it, and keeps the framed bytes in mapGarminOut so a NAK can resend
	 * them.
	 */
	public void doSendGarminMessage(byte idPacket, byte[] data){
		// Sending restarts the silence timer, so a tick always means a full second with no packet
		// in either direction.
		timer.restart(); 
		if (data==null) data = new byte[0];
		byte csum = 0;
		int index = 0;
		int intLength = data.length;
		int intNumDle = 0;
		for (int i=0;i<data.length;i++) if (data[i]==GarminPacket.DLE) intNumDle++;
		if (intLength>255){
			intLength = 255;
		}
		byte byteLength = (byte) intLength;
		try{
			// DLE id size data... checksum DLE ETX, with each DLE in the payload doubled
			byte[] arBytes =  new byte[6+data.length+intNumDle+1];
			csum = 0;
			arBytes[index++] = GarminPacket.DLE;
			arBytes[index++] = idPacket;
			// The checksum is the two's complement of the byte sum of id, size and payload. For id
			// 10 and payload {7,0}: 256 - (10 + 2 + 7 + 0) = 237, stored as the byte -19.
			csum -= arBytes[1];
			arBytes[index++] = byteLength;
			csum -= arBytes[2];
			for (int i=0;i<data.length;i++) {
				arBytes[index++] = data[i];
				csum -= data[i];
				if (data[i]==GarminPacket.DLE)arBytes[index++] = data[i];
			}
			arBytes[index++] = csum;
			if (csum==GarminPacket.DLE) arBytes[index++] = csum;
			arBytes[index++] = GarminPacket.DLE;
			arBytes[index++] = GarminPacket.ETX;
			if (index<arBytes.length){
				byte[] arBytesShort =  new byte[index];
				System.arraycopy(arBytes, 0, arBytesShort, 0, index) ; 
				arBytes = arBytesShort;
			}
			Byte byteId = new Byte(idPacket);
			mapGarminOut.put(byteId,arBytes);
			this.os.write(arBytes);
			if ( this.tfDebugComm ){
				String s = "GPS <= ";
				for (int i=0;i<arBytes.length;i++) s += arBytes[i]+" ";
				System.out.println(s);
			}
		} catch (Exception e){
			// Write failures are only printed; the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * Sends the next packet of the plan, checking the steps in a fixed order: product data, first
	 * waypoint request, task, track, repeated waypoint request, then upload. Each call sends at
	 * most one packet, and when nothing remains it ends the session.
	 */
	public void doNextRequest(){
		if (this.tfRequestProductData && ! this.tfReceiveProductData){
			if (this.tfDebugMethod)	System.out.println("Requesting product data");
			doRequestProductData();
		} else if (this.tfRequestWaypoint && ! this.tfRequestedWaypoint && ! this.tfReceiveWaypoint){
			if (this.tfDebugMethod)System.out.println("Protocol Array = \n"+this.mapProtocol);
			if (this.tfDebugMethod)System.out.println("Requesting Waypoints");
			doRequestWaypoint();
		} else if (this.tfRequestTask && ! this.tfReceiveTask ){ 
			if (this.tfDebugMethod)System.out.println("Requesting Task");
			doRequestTask();
		} else if (this.tfRequestTrack && ! this.tfReceiveTrack ){
			if (this.tfDebugMethod)System.out.println("Requesting Track");
			doRequestTrack();
		} else if (this.tfRequestWaypoint && ! this.tfReceiveWaypoint){
			if (this.tfDebugMethod)System.out.println("Requesting Waypoints");
			doRequestWaypoint();
		} else if (this.tfSendWaypoint && ! this.tfSentWaypoint && mapWaypoint!=null){
			if (this.tfDebugMethod)System.out.println("Sending Waypoints");
			// The first upload step sends the waypoint count as a 2-byte record packet and creates
			// the iterator. Each later ACK sends one waypoint, and the last step sends
			// transfer-complete with the waypoint packet id as its payload.
			if (iterWaypoint==null){
				iterWaypoint = mapWaypoint.values().iterator();
				short shortWaypoint = (short) mapWaypoint.size();
				byte[] baRecords = GarminPacket.baFromShort( shortWaypoint  );
				if ( this.tfDebugComm ) System.out.println("mapWaypoint.size = "+shortWaypoint+", baRecords = "+baRecords);
				// With no L00 entry nothing is sent, but the iterator is already set, so later
				// calls go on to the waypoint branch.
				if (new Integer(1).equals(this.mapProtocol.get("L00"))){
					if (this.tfDebugMethod) System.out.println("send waypoint records using protocol 1");
					doSendGarminMessage(GarminPacket.L001_RECORDS,baRecords);
				} else if (new Integer(2).equals(this.mapProtocol.get("L00"))){
					if (this.tfDebugMethod) System.out.println("send waypoint records using protocol 2");
					doSendGarminMessage(GarminPacket.L002_RECORDS,baRecords);
				}
				
			} else if (iterWaypoint.hasNext()) {
				GpsPoint gp = (GpsPoint) iterWaypoint.next();
				// baWaypoint may return null, which doSendGarminMessage sends as an empty payload.
				byte[] baSend = baWaypoint(gp);
				if (new Integer(1).equals(this.mapProtocol.get("L00"))){
					if (this.tfDebugMethod) System.out.println("send waypoint using protocol 1 "+gp.sDesc06());
					doSendGarminMessage(GarminPacket.L001_WPT_DATA,baSend);
				} else if (new Integer(2).equals(this.mapProtocol.get("L00"))){
					if (this.tfDebugMethod) System.out.println("send waypoint using protocol 2 "+gp.sDesc06());
					doSendGarminMessage(GarminPacket.L002_WPT_DATA,baSend);
				}
			} else {
				// Set before the complete packet is sent, so the ACK to that packet triggers no
				// further step; the timer's next tick then closes the session.
				this.tfSentWaypoint = true;
				if (new Integer(1).equals(this.mapProtocol.get("L00"))){
					if (this.tfDebugMethod) System.out.println("send waypoint complete using protocol 1");
					doSendGarminMessage(GarminPacket.L001_XFER_CMPLT,new byte[]{GarminPacket.L001_WPT_DATA});
				} else if (new Integer(2).equals(this.mapProtocol.get("L00"))){
					if (this.tfDebugMethod) System.out.println("send waypoint complete using protocol 2");
					doSendGarminMessage(GarminPacket.L002_XFER_CMPLT,new byte[]{GarminPacket.L002_WPT_DATA});
				}
			}
		} else {
			if (this.tfDebugMethod)System.out.println("Stopping timer");
			// End of session: the timer stops first so it cannot call in again. Downloads are
			// written out; uploads are not.
			timer.stop();
			if ( this.tfDebugMethod )System.out.println("Writing datafile");
			if (!this.tfSendWaypoint) doWriteFile();
			if ( this.tfDebugMethod ) System.out.println("Closing connection");
			closeConnection();
		}
	}
	
	/**
	 * The product request has no payload; doSendGarminMessage turns null into an empty one.
	 */
	public void doRequestProductData ( )
	{
		doSendGarminMessage(GarminPacket.L000_PRODUCT_RQST,null);
	}

	/**
	 * Asks the device for its waypoints with a command packet holding the A010 or A011
	 * transfer-waypoint command and a zero byte. The requested flag is set first, so even a
	 * request that cannot be formed here counts as sent.
	 */
	public void doRequestWaypoint() {
		this.tfRequestedWaypoint = true;
		byte byteCommand1 = 0;
		byte byteCommand2 = 0;
		// 16 and 0 serve as unset values; if either is still present at the check below, no packet
		// is sent.
		byte byteGarminPacket = 16;
		Integer protocolA01 = (Integer) mapProtocol.get("A01");
		Integer protocolL00 = (Integer) mapProtocol.get("L00");
		if (protocolA01==null || protocolL00==null) {
			return;
		}
		int intA01 = protocolA01.intValue();
		int intL00 = protocolL00.intValue();
		if (this.tfDebugMethod)System.out.println("Waypoint protocol A01 = "+intA01+" L00 = "+intL00);
		if ( intA01 == 0 ){
			byteCommand1 = GarminPacket.A010_TRANSFER_WPT;
		} else if ( intA01 == 1 ) {
			byteCommand1 = GarminPacket.A011_TRANSFER_WPT;
		}
		if (intL00 == 1){
			byteGarminPacket = GarminPacket.L001_COMMAND_DATA;
		} else if ( intL00 == 2 ){
			byteGarminPacket = GarminPacket.L002_COMMAND_DATA;
		}
		if (byteCommand1 ==0||byteGarminPacket==16){
			return;
		}
		if (this.tfDebugMethod) System.out.println("Sending Garmin Message request waypoint");
		doSendGarminMessage(byteGarminPacket,new byte[]{byteCommand1,byteCommand2});
	}

	/**
	 * Builds the waypoint payload for the D1 layout in use, the reverse of doReadWptData. The
	 * ident is padded or cut to 6 characters and the comment to 51. Fixed layouts take the first
	 * 40 comment bytes; variable layouts use both strings trimmed and zero-terminated. Returns
	 * null for a blank ident or an unknown layout.
	 */
	public byte[] baWaypoint(GpsPoint gp){
		if (gp==null) return null;
		Integer protocolA1 = (Integer) mapProtocol.get("A1");
		Integer protocolD1 = (Integer) mapProtocol.get("D1");
		if (protocolA1==null || protocolD1==null) {
			System.out.println("WARNING: no protocol for transferring waypoints, needs A100\n");
			return null;
		}
		String strIdent = "";
		double degLat = 0;
		double degLon = 0;
		String strComment = "";
		int intD1 = protocolD1.intValue();
		if (this.tfDebugMethod)System.out.println("Waypoint protocol = "+intD1);
		strIdent = gp.sDesc06();
		if (strIdent==null||strIdent.trim().length()==0) return null;
		while (strIdent.length()<6) strIdent += " ";
		strIdent = strIdent.substring(0,6);
		strComment = gp.sDesc19();
		if (strComment==null||strComment.trim().length()==0) strComment ="";
		while (strComment.length()<51) strComment += " ";
		strComment = strComment.substring(0,51);
		// Scratch buffer: the largest layout, 9, needs at most 52 + 6 + 1 + 51 + 5 = 115 bytes,
		// under 200. The result is copied out at its real length.
		byte[] ba = new byte[200];
		byte[] baIdent = strIdent.getBytes();
		byte[] baComment = strComment.getBytes();
		byte[] baLat = GarminPacket.baFromDeg( gp.degLat() );
		byte[] baLon = GarminPacket.baFromDeg( gp.degLon() );
		int index = 0;
		int i = 0;
		// Fixed layout 0 is 58 bytes: ident, latitude, longitude, 4 zero bytes, and a 40-byte
		// comment.
		if (intD1==0){
			for (i=0;i<6;i++) ba[i] = baIdent[i];
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			index = 58;
		} else if (intD1==1){
			for (i=0;i<6;i++) ba[i] = baIdent[i];
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<4;i++) ba[i+58] = 0;
			for (i=0;i<1;i++) ba[i+62] = 0;
			index = 63;
		} else if (intD1==2){
			for (i=0;i<6;i++) ba[i] = baIdent[i];
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<4;i++) ba[i+58] = 0;
			for (i=0;i<2;i++) ba[i+62] = 0;
			index = 64;
		} else if (intD1==3){
			for (i=0;i<6;i++) ba[i] = baIdent[i];
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<1;i++) ba[i+58] = 0;
			for (i=0;i<1;i++) ba[i+59] = 0;
			index = 60;
		} else if (intD1==4){
			for (i=0;i<6;i++) ba[i] = baIdent[i];
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<4;i++) ba[i+58] = 0;
			for (i=0;i<2;i++) ba[i+62] = 0;
			for (i=0;i<1;i++) ba[i+64] = 0;
			index = 65;
		} else if (intD1==5){
			for (i=0;i<4;i++) ba[i+0] = baLat[i];
			for (i=0;i<4;i++) ba[i+4] = baLon[i];
			for (i=0;i<1;i++) ba[i+8] = 0;
			baIdent = strIdent.trim().getBytes();
			index = 9;
			for (i=0;i<baIdent.length;i++) ba[index++] = baIdent[i];
		} else if (intD1==6){
			for (i=0;i<1;i++) ba[i+0] = 0;
			for (i=0;i<13;i++) ba[i+1] = 0;
			for (i=0;i<4;i++) ba[i+14] = baLat[i];
			for (i=0;i<4;i++) ba[i+18] = baLon[i];
			for (i=0;i<2;i++) ba[i+22] = 0;
			baIdent = strIdent.trim().getBytes();
			index = 24;
			for (i=0;i<baIdent.length;i++) ba[index++] = baIdent[i];
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
		} else if (intD1==7){
			for (i=0;i<6;i++) ba[i] = baIdent[i];
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<1;i++) ba[i+58] = 0;
			for (i=0;i<1;i++) ba[i+59] = 0;
			for (i=0;i<4;i++) ba[i+60] = 0;
			for (i=0;i<1;i++) ba[i+64] = 0;
			index = 65;
		} else if (intD1==8){
			for (i=0;i<1;i++) ba[i+0] = 0;
			for (i=0;i<1;i++) ba[i+1] = 0;
			for (i=0;i<1;i++) ba[i+2] = 0;
			for (i=0;i<1;i++) ba[i+3] = 0;
			for (i=0;i<2;i++) ba[i+4] = 0;
			for (i=0;i<18;i++) ba[i+6] = 0;
			for (i=0;i<4;i++) ba[i+24] = baLat[i];
			for (i=0;i<4;i++) ba[i+28] = baLon[i];
			for (i=0;i<4;i++) ba[i+32] = 0;
			for (i=0;i<4;i++) ba[i+36] = 0;
			for (i=0;i<4;i++) ba[i+40] = 0;
			for (i=0;i<2;i++) ba[i+44] = 0;
			for (i=0;i<2;i++) ba[i+46] = 0;
			baIdent = strIdent.trim().getBytes();
			baComment = strComment.trim().getBytes();
			index = 48;
			for (i=0;i<baIdent.length;i++) ba[index++] = baIdent[i];
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<baComment.length;i++) ba[index++] = baComment[i];
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
		} else if (intD1==9){
			// Layout 9 is layout 8 with byte 0 set to 1 and 4 extra zero bytes, so the ident
			// starts at 52.
			ba[0]=1;
			for (i=0;i<1;i++) ba[i+1] = 0;
			for (i=0;i<1;i++) ba[i+2] = 0;
			for (i=0;i<1;i++) ba[i+3] = 0;
			for (i=0;i<2;i++) ba[i+4] = 0;
			for (i=0;i<18;i++) ba[i+6] = 0;
			for (i=0;i<4;i++) ba[i+24] = baLat[i];
			for (i=0;i<4;i++) ba[i+28] = baLon[i];
			for (i=0;i<4;i++) ba[i+32] = 0;
			for (i=0;i<4;i++) ba[i+36] = 0;
			for (i=0;i<4;i++) ba[i+40] = 0;
			for (i=0;i<2;i++) ba[i+44] = 0;
			for (i=0;i<2;i++) ba[i+46] = 0;
			for (i=0;i<4;i++) ba[i+48] = 0;
			baIdent = strIdent.trim().getBytes();
			baComment = strComment.trim().getBytes();
			index = 52;
			for (i=0;i<baIdent.length;i++) ba[index++] = baIdent[i];
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<baComment.length;i++) ba[index++] = baComment[i];
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
			for (i=0;i<1;i++) ba[index++] = 0;
		} else if (intD1==50){
			for (i=0;i<6;i++) ba[i] = baIdent[i];
			for (i=0;i<2;i++) ba[i+6] = 32;
			for (i=0;i<1;i++) ba[i+8] = 0;
			for (i=0;i<4;i++) ba[i+9] = baLat[i];
			for (i=0;i<4;i++) ba[i+13] = baLon[i];
			for (i=0;i<2;i++) ba[i+17] = 0;
			for (i=0;i<24;i++) ba[i+19] = 32;
			for (i=0;i<2;i++) ba[i+43] = 32;
			for (i=0;i<30;i++) ba[i+45] = 32;
			// comment
			for (i=0;i<40;i++) ba[i+75] = baComment[i];
			index = 115;
		} else if (intD1==51){
			for (i=0;i<6;i++) ba[i] = baIdent[i]; 
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<4;i++) ba[i+58] = 0;
			for (i=0;i<30;i++) ba[i+62] = 32;
			for (i=0;i<24;i++) ba[i+92] = 32;
			for (i=0;i<2;i++) ba[i+116] = 32;
			for (i=0;i<2;i++) ba[i+118] = 0;
			for (i=0;i<2;i++) ba[i+120] = 32;
			for (i=0;i<1;i++) ba[i+122] = 0;
			for (i=0;i<1;i++) ba[i+123] = 0;
			index = 124;
		} else if (intD1==52){
			for (i=0;i<6;i++) ba[i] = baIdent[i]; // ident
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<4;i++) ba[i+58] = 0;
			for (i=0;i<30;i++) ba[i+62] = 32;
			for (i=0;i<24;i++) ba[i+92] = 32;
			for (i=0;i<2;i++) ba[i+116] = 32;
			for (i=0;i<2;i++) ba[i+118] = 0;
			for (i=0;i<2;i++) ba[i+120] = 32;
			for (i=0;i<1;i++) ba[i+122] = 0;
			for (i=0;i<1;i++) ba[i+123] = 0;
			index = 124;
		} else if (intD1==54){
			for (i=0;i<6;i++) ba[i] = baIdent[i]; // ident
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<4;i++) ba[i+58] = 0;
			for (i=0;i<30;i++) ba[i+62] = 32;
			for (i=0;i<24;i++) ba[i+92] = 32;
			for (i=0;i<2;i++) ba[i+116] = 32;
			for (i=0;i<2;i++) ba[i+118] = 0;
			for (i=0;i<2;i++) ba[i+120] = 32;
			for (i=0;i<1;i++) ba[i+122] = 0;
			for (i=0;i<1;i++) ba[i+123] = 0;
			for (i=0;i<2;i++) ba[i+124] = 0;
			index = 126;
		} else if (intD1==55){
			for (i=0;i<6;i++) ba[i] = baIdent[i]; // ident
			for (i=0;i<4;i++) ba[i+6] = baLat[i];
			for (i=0;i<4;i++) ba[i+10] = baLon[i];
			for (i=0;i<4;i++) ba[i+14] = 0;
			for (i=0;i<40;i++) ba[i+18] = baComment[i];
			for (i=0;i<4;i++) ba[i+58] = 0;
			for (i=0;i<30;i++) ba[i+62] = 32;
			for (i=0;i<24;i++) ba[i+92] = 32;
			for (i=0;i<2;i++) ba[i+116] = 32;
			for (i=0;i<2;i++) ba[i+118] = 0;
			for (i=0;i<2;i++) ba[i+120] = 32;
			for (i=0;i<1;i++) ba[i+122] = 0;
			for (i=0;i<1;i++) ba[i+123] = 0;
			for (i=0;i<2;i++) ba[i+124] = 0;
			for (i=0;i<1;i++) ba[i+126] = 0;
			index = 127;
		} else {
			index = 0;
		}
		// An index of 0 marks an unknown layout.
		if (index==0) return null;
		byte[] baWaypoint = new byte[index];
		System.arraycopy(ba,0,baWaypoint,0,index);
		return baWaypoint;
	}
	
	/**
	 * Sends the same command packet as doRequestWaypoint, but with the route transfer command. It
	 * sets no flag, so doNextRequest keeps calling it until tfReceiveTask is set.
	 */
	public void doRequestTask() {
		byte byteCommand1 = 0;
		byte byteCommand2 = 0;
		byte byteGarminPacket = 16;
		Integer protocolA01 = (Integer) mapProtocol.get("A01");
		Integer protocolL00 = (Integer) mapProtocol.get("L00");
		if (protocolA01==null || protocolL00==null) {
			return;
		}
		int intA01 = protocolA01.intValue();
		int intL00 = protocolL00.intValue();
		if ( intA01 == 0 ){
			byteCommand1 = GarminPacket.A010_TRANSFER_RTE;
		} else if ( intA01 == 1 ) {
			byteCommand1 = GarminPacket.A011_TRANSFER_RTE;
		}
		if (intL00 == 1){
			byteGarminPacket = GarminPacket.L001_COMMAND_DATA;
		} else if ( intL00 == 2 ){
			byteGarminPacket = GarminPacket.L002_COMMAND_DATA;
		}
		if (byteCommand1 ==0||byteGarminPacket==16){
			return;
		}
		doSendGarminMessage(byteGarminPacket,new byte[]{byteCommand1,byteCommand2});
	}

	/**
	 * Only A010 defines a track command, so under A011 nothing is sent.
	 */
	public void doRequestTrack() {
		byte byteCommand1 = 0;
		byte byteCommand2 = 0;
		byte byteGarminPacket = 16;
		Integer protocolA01 = (Integer) mapProtocol.get("A01");
		Integer protocolL00 = (Integer) mapProtocol.get("L00");
		if (protocolA01==null || protocolL00==null) {
			return;
		}
		int intA01 = protocolA01.intValue();
		int intL00 = protocolL00.intValue();
		if ( intA01 == 0 ){
			byteCommand1 = GarminPacket.A010_TRANSFER_TRK;
		}
		if (intL00 == 1){
			byteGarminPacket = GarminPacket.L001_COMMAND_DATA;
		} else if ( intL00 == 2 ){
			byteGarminPacket = GarminPacket.L002_COMMAND_DATA;
		}
		if (byteCommand1 ==0||byteGarminPacket==16){
			return;
		}
		doSendGarminMessage(byteGarminPacket,new byte[]{byteCommand1,byteCommand2});
	}

	/**
	 * The NAK payload is the rejected id followed by a zero byte. ACK and NAK packets never get a
	 * NAK, so a bad one gets no reply.
	 */
	public void doSendNak(byte idPacket){
		if (this.tfDebugComm) System.out.println("-->Sending NAK "+idPacket+"\n");
		if (idPacket==GarminPacket.L000_NAK||idPacket==GarminPacket.L000_ACK) return;
		doSendGarminMessage(GarminPacket.L000_NAK,new byte[]{idPacket,0});
	}
	
	/**
	 * The ACK uses the same payload format as the NAK; ACK and NAK packets themselves are not
	 * acknowledged.
	 */
	public void doSendAck(byte idPacket){
		if (idPacket==GarminPacket.L000_NAK||idPacket==GarminPacket.L000_ACK) return;
		doSendGarminMessage(GarminPacket.L000_ACK,new byte[]{idPacket,0});
	}
	
	/**
	 * Timer callback, one second after the last byte sent or received. It re-runs the current
	 * step, so a lost packet or reply is eventually requested again. It takes turns with
	 * serialEvent, as both move the session on.
	 */
	public synchronized void actionPerformed( ActionEvent event ){
		// A tick while the port is not open does nothing.
		if (this.open)doNextRequest();
	}

}
