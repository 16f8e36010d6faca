/*
 * Downloads a track and, if enabled, waypoints from an MLR GPS unit over a serial port and hands
 * the points to lstTrack() and mapWaypoint(). openConnection reserves a unique .IGC file name,
 * looks up the port and calls doNextRequest, which picks the next pending request and passes it to
 * openWithMessage. That method sends the request at 4800 baud, first with an ID query if product
 * data is still wanted, then reopens the port at 38400 baud and listens. serialEvent assembles
 * binary packets framed by CR LF, and on a matching end packet closes the connection and moves to
 * the next request. A 30 s Swing timer, restarted on every serial event, closes the connection if
 * the unit falls silent.
 */
package au.com.fendelix.gps;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.UnsupportedCommOperationException;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TooManyListenersException;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MlrSerial extends GpsSerial
{
	/**
	 * Fires actionPerformed after 30 s with no serial activity; serialEvent restarts it on every
	 * event and byte read, and doNextRequest stops it when nothing is left to request.
	 */
	protected Timer timer;
	
	/**
	 * Used only while sending a request: 4800 baud with one stop bit, while the receive sets use
	 * two stop bits.
	 */
	protected SerialParameters spTransmit;
	protected SerialParameters spReceiveNmea;
	protected SerialParameters spReceiveMlr19200;
	/**
	 * Applied after the request has been sent, so the binary reply is read at 38400 baud.
	 */
	protected SerialParameters spReceiveMlr38400;
	
	public static final String STR_REQUEST_TRACK_38400 = "$PMLR,24,02,0101,0399";
	public static final String STR_REQUEST_ID_4800 = "$PMLR,26,01,01,0339";
	public static final String STR_REQUEST_WP_NMEA_19200 = "$PMLR,24,02,0300,039A";
	public static final String STR_REQUEST_WP_NMEA_38400 = "$PMLR,24,02,0301,039B";
	public static final String STR_REQUEST_WP_VLXX_19200 = "$PMLR,24,02,0200,0399";
	public static final String STR_REQUEST_WP_VLXX_38400 = "$PMLR,24,02,0201,039A";

	protected FileOutputStream fosIgcOut;

	/**
	 * openWithMessage always listens at 38400 baud after sending, so only requests whose reply
	 * arrives at that speed can be read.
	 */
	public void doRequestTrack()
		throws SerialConnectionException
	{
		openWithMessage(STR_REQUEST_TRACK_38400);
	}

	public void doRequestWaypoint()
		throws SerialConnectionException
	{
		openWithMessage(STR_REQUEST_WP_NMEA_38400);
	}

	public MlrSerial(RaceTrack theRaceTrack)
	{
		super(theRaceTrack);

		// All four parameter sets share strComPort() and differ only in speed and stop bits.
		spTransmit = new SerialParameters(strComPort(), 4800, SerialPort.FLOWCONTROL_NONE,
				SerialPort.FLOWCONTROL_NONE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		spReceiveNmea = new SerialParameters(strComPort(), 4800, SerialPort.FLOWCONTROL_NONE,
				SerialPort.FLOWCONTROL_NONE, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
		spReceiveMlr19200 = new SerialParameters(strComPort(), 19200, SerialPort.FLOWCONTROL_NONE,
				SerialPort.FLOWCONTROL_NONE, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
		spReceiveMlr38400 = new SerialParameters(strComPort(), 38400, SerialPort.FLOWCONTROL_NONE,
				SerialPort.FLOWCONTROL_NONE, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);

		// Default so openConnection can read the port name before any parameter set has been
		// applied.
		parameters = spReceiveMlr38400;

		// Create a timer
		timer = new Timer(30000, this);

	}

	public void openConnection()
		throws SerialConnectionException
	{
		// Put the track in the tracklog folder
		// Use a fixed device name to create the filename for the track
		StringBuffer sb = new StringBuffer();
		// This local strPilot hides the field set from the ID reply, so the reserved file name is
		// always built from "MLR".
		String strPilot = "MLR";
		// Construct filename
		for(int i = 0; i < strPilot.length(); i++)
		{
			char c = strPilot.charAt(i);
			// Any character that is not legal in a Java identifier becomes '_', so "A B" would
			// give "A_B".
			if(Character.isJavaIdentifierPart(c))
			{
				sb.append(c);
			}
			else
			{
				sb.append('_');
			}
		}
		strPilot = sb.toString();

		int mod = 1;
		String strFilename = strPilot;
		File f;

		f = new File(RaceTracker.strTrackLogFolder() + File.separator + strFilename + ".IGC");
		// Tries MLR.IGC, then MLR.1.IGC, MLR.2.IGC and so on; if MLR.IGC through MLR.498.IGC all
		// exist, the loop stops at mod 500 and MLR.499.IGC is opened, which truncates it.
		while(f.exists() && mod < 500)
		{
			System.out.println(strFilename);
			strFilename = strPilot + "." + mod++;
			f = new File(RaceTracker.strTrackLogFolder() + File.separator + strFilename + ".IGC");
		}

		try
		{
			// Opening the stream creates the file, reserving the name; on failure the method
			// returns before any port is touched.
			fosIgcOut = new FileOutputStream(f);
			// Nothing is written to the file, so it is closed at once.
			fosIgcOut.close();
		}
		catch (Exception e)
		{
			System.out.println("Error creating file for output" + strFilename);
			e.printStackTrace();
			return;
		}

		numRecords = 2000;

		try
		{
			// Only the port name is needed here; the port itself is opened once per request in
			// openWithMessage.
			portId = CommPortIdentifier.getPortIdentifier(parameters.getPortName());
			portId.addPortOwnershipListener(this);
		}
		catch (NoSuchPortException e)
		{
			System.out.println("portname = " + parameters.getPortName());
			System.out.println("Serial Connection Exception - getPortIdentifier");
			throw new SerialConnectionException(e.getMessage());
		}

		// Starts the request chain; each finished download calls doNextRequest again from
		// serialEvent.
		doNextRequest();

	}

	/**
	 * Sends one request and rearms the port for the reply, in this order: open at 4800 baud,
	 * optionally query the ID, write strMessage with CR LF, close, reopen at 38400 baud, attach
	 * the listener and start the timer. portId must already be set by openConnection.
	 */
	public void openWithMessage(String strMessage)
		throws SerialConnectionException
	{

		// Open the port represented by the CommPortIdentifier object. Give
		// the open call a relatively long timeout of 30 seconds to allow
		// a different application to reliquish the port if the user
		// wants to.
		try
		{
			sPort = (SerialPort) portId.open("RaceTracker", 30000);
		}
		catch (PortInUseException e)
		{
			System.out.println("Serial Connection Exception - portId.open");
			e.printStackTrace();
			throw new SerialConnectionException(e.getMessage());
		}

		// Set the parameters of the connection. If they won't set, close the
		// port before throwing an exception.
		try
		{
			// parameters is what setConnectionParameters applies, so it must be switched before
			// the call; it is left on spReceiveMlr38400 when the method finishes.
			parameters = spTransmit;
			setConnectionParameters();

		}
		catch (SerialConnectionException e)
		{
			System.out.println("Serial Connection Exception - setConnectionParameters");
			e.printStackTrace();
			sPort.close();
			throw e;
		}

		// Open the output stream for the connection. If it won't
		// open, close the port before throwing an exception.
		try
		{
			os = sPort.getOutputStream();
		}
		catch (IOException e)
		{
			System.out.println("Serial Connection Exception - Error opening i/o streams");
			e.printStackTrace();
			sPort.close();
			throw new SerialConnectionException("Error opening i/o streams");
		}

		//Send the message
		try
		{
			//Request Product Id 
			if(tfRequestProductData && !tfReceiveProductData)
			{
				os.write((STR_REQUEST_ID_4800 + "\r\n").getBytes());
				// A unit that does not answer ends the read after 2 s instead of blocking for ever.
				sPort.enableReceiveTimeout(2000);
				is = sPort.getInputStream();
				br = new BufferedReader(new InputStreamReader(is));
				int iMax = 100;
				boolean tfReadId = false;
				// Reads at most 100 lines; a null line from a timed-out read is skipped but still
				// counts toward the limit.
				while(!tfReadId && iMax-- > 0)
				{
					String s = br.readLine();
					System.out.println("read id = " + s);
					if(s != null)
					{
						String[] sa = s.split(",");
						// Needs at least nine comma-separated fields whose first two are $PMLR and
						// IDGPS; any other line is ignored.
						if(sa != null && sa.length >= 9 && "$PMLR".equals(sa[0]) && "IDGPS".equals(sa[1]))
						{
							tfReadId = true;
							System.out.println("$PMLR = " + sa[0]);
							System.out.println("IDGPS = " + sa[1]);
							System.out.println("01    = " + sa[2]);
							System.out.println("Type of GPS = " + sa[3]);
							System.out.println("username = " + sa[4]);
							System.out.println("serial number = " + sa[5]);
							System.out.println("Software version + language + software date = " + sa[6]);
							System.out.println("Description of GPS = " + sa[7]);
							System.out.println("Checksum = " + sa[8]);
							// The last three characters, a comma and two checksum characters when
							// sa[8] is the final field, are dropped before computing, so the
							// printed value can be compared with sa[8].
							System.out.println("Calculated CheckSum = " + new String(baCheckSum(s.substring(0, s.length() - 3).getBytes()), 0, 2));
							// This sets the strPilot field, which closeConnection names the file by.
							strPilot = sa[4];
							tfReceiveProductData = true;
						}
					}
				}
			}

			os.write((strMessage + "\r\n").getBytes());
			System.out.println("openConnection: sending " + strMessage);
		}
		catch (Exception e)
		{
			System.out.println("Error sending " + strMessage);
			e.printStackTrace();
			sPort.close();
			// A send failure ends the download here without throwing; closeConnection still calls
			// doWriteFile.
			closeConnection();
			return;
		}

		// Reopen the serial port at a faster speed to receive the data
		System.out.println("sPort.close");
		// Speed and stop bits change only across a close and reopen; no listener exists until
		// after the reopen, so serialEvent sees only bytes arriving afterwards.
		sPort.close();
		try
		{
			sPort = (SerialPort) portId.open("RaceTracker", 30000);
		}
		catch (PortInUseException e)
		{
			System.out.println("Serial Connection Exception - portId.open");
			e.printStackTrace();
			throw new SerialConnectionException(e.getMessage());
		}

		// Set the parameters of the connection. If they won't set, close the
		// port before throwing an exception.
		try
		{
			parameters = spReceiveMlr38400;
			setConnectionParameters();

		}
		catch (SerialConnectionException e)
		{
			System.out.println("Serial Connection Exception - setConnectionParameters");
			e.printStackTrace();
			sPort.close();
			throw e;
		}

		// Open the input stream for the connection. If it won't
		// open, close the port before throwing an exception.
		try
		{
			is = sPort.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
		}
		catch (IOException e)
		{
			System.out.println("Serial Connection Exception - Error opening i/o streams");
			e.printStackTrace();
			sPort.close();
			throw new SerialConnectionException("Error opening i/o streams");
		}

		// Add this object as an event listener for the serial port.
		try
		{
			// The listener is attached only on the receiving port, so serialEvent handles the
			// binary reply and never the ID line.
			sPort.addEventListener(this);
		}
		catch (TooManyListenersException e)
		{
			System.out.println("Serial Connection Exception - too many listeners added");
			e.printStackTrace();
			sPort.close();
			throw new SerialConnectionException("too many listeners added");
		}

		// Set notifyOnDataAvailable to true to allow event driven input.
		sPort.notifyOnDataAvailable(true);

		// Set notifyOnBreakInterrup to allow event driven break handling.
		sPort.notifyOnBreakInterrupt(true);

		// Set receive timeout to allow breaking out of polling loop during
		// input handling.
		try
		{
			// A 10 ms timeout keeps reads in serialEvent short; if the driver refuses it the
			// connection still opens.
			sPort.enableReceiveTimeout(10);
		}
		catch (UnsupportedCommOperationException e)
		{
			System.out.println("UnsupportedCommOperationException - enable receive timeout");
			e.printStackTrace();
		}

		open = true;
		if (open)
		{
			// The timer starts only once the receiving port is ready, so the 30 s silence limit
			// counts from here.
			timer.start();
		}

	}

    /**
     * ASCII codes used by baCheckSum to build hex digits and by tfSentence to detect the CR LF
     * packet end.
     */
    protected static final byte byte0 = "0".getBytes()[0];
    protected static final byte byteA = "A".getBytes()[0];
    protected static final byte byteCR = "\r".getBytes()[0];
    protected static final byte byteLF = "\n".getBytes()[0];
    
    
	/**
	 * XORs every byte of data and returns the result as two upper-case hex ASCII characters, high
	 * nibble first; null gives "00". Example: "AB" is 0x41 ^ 0x42 = 0x03, returned as '0','3'; a
	 * sum of 0x3A gives '3' and 'A', because a nibble of 10 maps to byteA - 10 + 10.
	 */
	public byte[] baCheckSum(byte[] data)
	{
		byte[] ba = {byte0, byte0};
		if(data == null) return ba;
		
		int intChkSum = 0;
		for(int i=0; i < data.length; i++)
		{
			intChkSum ^= data[i];
		}
		
		// The shift and mask keep only bits 4 to 7, so sign extension from bytes above 0x7F does
		// not reach the digits.
		int intChkSumMs4b = (intChkSum >> 4) & 0x0F;
		int intChkSumLs4b = intChkSum & 0x0F;
		
		byte byteChkSumMs4b, byteChkSumLs4b;
		if(intChkSumMs4b < 10)
		{
			byteChkSumMs4b = (byte) (byte0 + intChkSumMs4b);
		}
		else
		{
			byteChkSumMs4b = (byte) (byteA - 10 + intChkSumMs4b);
		}		
		if(intChkSumLs4b < 10)
		{
			byteChkSumLs4b = (byte) (byte0 + intChkSumLs4b);
		}
		else
		{
			byteChkSumLs4b = (byte) (byteA - 10 + intChkSumLs4b);
		}		
		ba[0] = byteChkSumMs4b;
		ba[1] = byteChkSumLs4b;

		return ba;
	}
	
	private void doReadTrkData(String s)
	{
		GpsPoint gp = null;
		if(gp != null && lstTrack() != null)
		{
			lstTrack().add(gp);
			SwingUtilities.invokeLater(runnable);
		}
	}

	private void doReadCalData(String s)
	{
	}	

    /**
     * An end packet only counts when its start packet was seen, since tfFin copies tfDebut and
     * tfFinWaypoint2 copies tfDebutWaypoint2.
     */
    protected boolean tfDebut = false;
    protected boolean tfFin = false;
    protected boolean tfDebutWaypoint1 = false;
    protected boolean tfFinWaypoint1 = false;
    protected boolean tfDebutWaypoint2 = false;
    protected boolean tfFinWaypoint2 = false;
	/**
	 * Holds the packet being assembled; reaching 992 bytes resets the parser.
	 */
	protected byte[] baMlr = new byte[992];
	/**
	 * Number of bytes in baMlr, which is also the index where the next byte is stored.
	 */
	protected int intMlr = 0;
	protected byte[] baCrLf = {byteCR, byteLF};
	/**
	 * Marker bytes compared from baMlr[2] onward; index 0 must be 0x8b and index 1 is not checked.
	 */
	protected byte[] baDebut = {(byte) 'T', (byte) 0x01, (byte) 'D', (byte) 'E', (byte) 'B', (byte) 'U', (byte) 'T'};	
	protected byte[] baFin = {(byte) 'T', (byte) 0x01, (byte) 'F', (byte) 'I', (byte) 'N'};	
	protected byte[] baDebutWaypoint1 = {(byte) 'W', (byte) 0x01, (byte) 'D', (byte) 'E', (byte) 'B', (byte) 'U', (byte) 'T'};	
	protected byte[] baFinWaypoint1 = {(byte) 'W', (byte) 0x01, (byte) 'F', (byte) 'I', (byte) 'N'};
	protected byte[] baDebutWaypoint2 = {(byte) 'W', (byte) 0x02, (byte) 'D', (byte) 'E', (byte) 'B', (byte) 'U', (byte) 'T'};	
	protected byte[] baFinWaypoint2 = {(byte) 'W', (byte) 0x02, (byte) 'F', (byte) 'I', (byte) 'N'};	
	/**
	 * Track header 'T', 0x01, 0x00 at indices 2 to 4; index 5 holds the record count.
	 */
	protected byte[] baTrack = {(byte) 'T', (byte) 0x01, (byte) 0x00};
	protected byte[] baWaypoint = {(byte) 'W'};
	/**
	 * How many bytes of CR LF have been matched in a row; 2 means aligned on a packet boundary. It
	 * is reset only on a bad first byte or overflow, so once aligned, packets are read back to
	 * back.
	 */
	protected int intCrLf = 0;
    protected boolean tfMlrComplete = false;

    /**
     * True when baMlr holds a complete packet of the given kind: at least two bytes, exactly len
     * bytes when len is positive, baMatch from index 2, and CR LF as the last two bytes. A 13-byte
     * DEBUT packet is 2 leading bytes, 7 marker bytes, 2 further bytes and CR LF. A len of zero or
     * less skips the length check.
     */
    protected boolean tfSentence(int len, byte[] baMatch)
    {
    	if(baMlr == null || intMlr < 2) return false;
    	if(len > 0 && intMlr != len) return false;
    	for(int i=0; i < baMatch.length; i++)
    	{
    		if(baMatch[i] != baMlr[i + 2]) return false;
    	}
    	if(baMlr[intMlr - 2] != byteCR) return false;
    	if(baMlr[intMlr - 1] != byteLF) return false;
		return true;
    }
    
	/**
	 * Parsing state lives in fields, so a packet split across several events resumes where the
	 * previous event stopped.
	 */
	public void serialEvent(SerialPortEvent e)
	{

		timer.restart();
		byte[] byte1 = new byte[1];
		int len = 0;

		if(baos == null)
		{
			baos = new ByteArrayOutputStream();
		}

		switch (e.getEventType())
		{
		case SerialPortEvent.BI:
			System.out.println("\n--- BREAK RECEIVED ---\n");
			break;

		case SerialPortEvent.DATA_AVAILABLE:

			// Read the data from the event
			try
			{
				// Keeps reading until no bytes remain or both tfFin and tfFinWaypoint2 are set.
				while (is.available() > 0 
						&& (!tfFin || !tfFinWaypoint2))
				{
					// Alignment phase: discards bytes until CR is followed by LF; returning when
					// input runs dry keeps intCrLf for the next event.
					while(intCrLf < baCrLf.length)
					{
						if(is.available() < 1) return;
						timer.restart();
						len = is.read(byte1, 0, 1);
						if(len == 0) return;

						if(byte1[0] == baCrLf[intCrLf])
						{
							intCrLf++;
						}
						else
						{
							intCrLf = 0;
						}
						intMlr = 0;
					}
							
					// Packet phase: reads one byte at a time, so every packet kind is tested after
					// each byte and a packet ends exactly when its expected length and CR LF
					// coincide.
					tfMlrComplete = false;
					while (is.available() > 0 && !tfMlrComplete 
							&& (!tfFin || !tfFinWaypoint2))
					{
						// Add the byte read to the byte array.
						intMlr = intMlr + is.read(baMlr, intMlr, 1);
						if(intMlr >= baMlr.length)
						{
							// something is wrong
							// reset and start again
							intMlr = 0;
							intCrLf = 0;
							break;
						}
						// A wrong first byte means the reader is out of step, so it falls back to
						// the alignment phase to find the next CR LF.
						if(intMlr == 1 && baMlr[0] != (byte) 0x8b)
						{
							// try to recover in case we are shifted on byte
							System.out.println("intMlr == 1 && baMlr[0] != 0x8b but " + baMlr[0]);
							intMlr = 0;
							intCrLf = 0;
							break;
						}
						// The fixed-size markers are tried before the record packets, so a 13-byte
						// DEBUT or 11-byte FIN is recognised as soon as it is complete.
						if(tfSentence(13, baDebut))
						{
							tfMlrComplete = true;
							tfDebut = true;
							intMlr = 0;
							System.out.println("DEBUT");
						}
						else if(tfSentence(13, baDebutWaypoint2))
						{
							tfMlrComplete = true;
							tfDebutWaypoint2 = true;
							intMlr = 0;
							System.out.println("DEBUT WAYPOINT 2");
						}
						else if(tfSentence(11, baFin))
						{
							tfMlrComplete = true;
							tfFin = tfDebut;
							intMlr = 0;
							System.out.println("FIN");
							// Calling doNextRequest inside the handler starts the next download or
							// ends the session; the return leaves the handler because the old port
							// is closed.
							if(tfFin) 
							{
								tfReceiveTrack = true;
								closeConnection();
								doNextRequest();
								return;
							}
						}
						else if(tfSentence(11, baFinWaypoint2))
						{
							tfMlrComplete = true;
							tfFinWaypoint2 = tfDebutWaypoint2;
							intMlr = 0;
							System.out.println("FIN WAYPOINT 2");
							if(tfFinWaypoint2) 
							{
								tfReceiveWaypoint = true;
								closeConnection();
								doNextRequest();
								return;
							}
						}
						else if(tfDebut && !tfFin && intMlr >= 28
								&& tfSentence(baMlr[5] * 18 + 10, baTrack))
						{
							// TRACK
							int intRecord = baMlr[5];
							System.out.println("TRACK intMlr = " + intMlr + ", intRecord = " + intRecord);
							// A matching packet with a count outside 1 to 27 is not marked
							// complete, so reading continues into the same buffer.
							if(intRecord > 0 && intRecord < 28)
							{
								tfMlrComplete = true;
								intMlr = 0;
								for(int i=0; i < baMlr[5]; i++)
								{
									// Record i starts at byte 6 + i * 18, so the second record
									// begins at 24.
									GpsPoint gp = gpFromMlr(baMlr, 6 + (i * 18));
									if(gp != null && lstTrack() != null) 
									{
										lstTrack().add(gp);
									}
								}
								// Points are added on the serial thread; the UI update is queued
								// on the Swing event thread once per packet.
								SwingUtilities.invokeLater(runnable());
							}
						}
						else if(tfDebutWaypoint2 && !tfFinWaypoint2
								&& intMlr >= 28
								&& tfSentence(baMlr[5] * 22 + 10, baWaypoint))
						{
							// WAYPOINT
							int intRecord = baMlr[5];
							System.out.println("WAYPOINT intMlr = " + intMlr + ", intRecord = " + intRecord);
							if(intRecord > 0 && intRecord < 28)
							{
								tfMlrComplete = true;
								intMlr = 0;
								for(int i=0; i < baMlr[5]; i++)
								{
									GpsPoint gp = wpFromMlr(baMlr, 6 + (i * 22));
									if(gp != null && mapWaypoint() != null)
									{
										// Waypoints are stored under their sDesc06() value.
										mapWaypoint().put(gp.sDesc06(), gp);
									}
								}
								SwingUtilities.invokeLater(runnable());
							}
						}
					}
				}
			}
			catch (IOException ex)
			{
				// An I/O error is only logged; parser state is kept, so the next event continues
				// the same partial packet.
				System.err.println(ex);
			}
			break;
		}
	}

	/**
	 * Runs on the Swing timer after 30 s without serial activity; it closes an open but silent
	 * connection without calling doNextRequest, so pending requests are dropped.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if (open)
		{
			// No response from device so close the connection
			closeConnection();
		}
	}

	public void closeConnection()
	{
		super.closeConnection();
		// Falls back to "MLR" when no ID reply set a name or the unit reported NONAME in any
		// letter case, before doWriteFile runs.
		if (strPilot == null || strPilot.equalsIgnoreCase("NONAME"))
		{
			strPilot = "MLR";
		}
		doWriteFile();
	}
	
	/**
	 * Decodes one 18-byte track record starting at off: time from bytes 2 to 5, latitude from 6 to
	 * 9 and longitude from 10 to 13, each through MlrPacket. Returns null on null input or any
	 * exception, and the caller skips nulls.
	 */
	public GpsPoint gpFromMlr(byte[] baMlr, int off)
	{
		if(baMlr == null) return null;

		Calendar cal;
		int hh;
		int mm;
		int ss;
		int iDatum;
		int msOffset;
		int year;
		int month;
		int day;

		try 
    	{
    		cal = MlrPacket.calendarFromBytes(baMlr, 2 + off, 4);
    		double dLat = MlrPacket.degFromBytes(baMlr, 6 + off, 4);
    		double dLon = MlrPacket.degFromBytes(baMlr, 10 + off, 4);

    		hh = cal.get(Calendar.HOUR_OF_DAY);
    		mm = cal.get(Calendar.MINUTE);
    		ss = cal.get(Calendar.SECOND);
    		iDatum = GpsPoint.WGS84;
    		msOffset = 0; // cannot get millisec
    		year = cal.get(Calendar.YEAR);
    		// Calendar months count from 0, so January arrives as 0 and is passed to setTimestamp
    		// as 1.
    		month = cal.get(Calendar.MONTH) + 1;
    		day = cal.get(Calendar.DAY_OF_MONTH);
			
	    	GpsPoint gp = new GpsPoint();
			gp.setDegLatLon(dLat, dLon);
			gp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
			
			return gp;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
		
	}
	
		/**
		 * Decodes one 22-byte waypoint record: a 6-character identifier at bytes 0 to 5 in the
		 * platform charset, time at 6 to 9, latitude at 10 to 13, longitude at 14 to 17, and a
		 * 3-byte value at 18 to 20 divided by 10. Returns null on null input or any exception.
		 */
		public GpsPoint wpFromMlr(byte[] baMlr, int off)
	{
		if(baMlr == null) return null;

		String strIdent;
		Calendar cal;
		int hh;
		int mm;
		int ss;
		int iDatum;
		int msOffset;
		int year;
		int month;
		int day;
		double dA;

		try 
    	{
    		strIdent = new String(baMlr, off, 6);
    		cal = MlrPacket.calendarFromBytes(baMlr, 6 + off, 4);
    		double dLat = MlrPacket.degFromBytes(baMlr, 10 + off, 4);
    		double dLon = MlrPacket.degFromBytes(baMlr, 14 + off, 4);
    		dA = MlrPacket.intFromBytes(baMlr, 18 + off, 3) / 10.0;

    		hh = cal.get(Calendar.HOUR_OF_DAY);
    		mm = cal.get(Calendar.MINUTE);
    		ss = cal.get(Calendar.SECOND);
    		iDatum = GpsPoint.WGS84;
    		msOffset = 0; // cannot get millisec
    		year = cal.get(Calendar.YEAR);
    		month = cal.get(Calendar.MONTH) + 1;
    		day = cal.get(Calendar.DAY_OF_MONTH);
			
	    	GpsPoint gp = new GpsPoint();
			gp.setDesc(strIdent, "");
			gp.setDegLatLon(dLat, dLon);
			gp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
			System.out.println(gp);
			
			return gp;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
		
	}
	
    /**
     * Flags read by doNextRequest; with these defaults only the track is requested, and
     * tfRequestWaypoint must be set to fetch waypoints as well.
     */
    protected boolean tfRequestProductData = true;
    protected boolean tfReceiveProductData = false;
    protected boolean tfRequestWaypoint = false;
    protected boolean tfRequestedWaypoint = false;
    protected boolean tfReceiveWaypoint = false;
    protected boolean tfRequestTrack = true;
    protected boolean tfReceiveTrack = false;
    protected ByteArrayOutputStream baos;
	protected Calendar cal;
    protected int numRecords = 3000;
    protected boolean tfDebugMethod = true;

	/**
	 * Picks the next download: waypoints first if requested and not yet requested or received,
	 * then the track, then waypoints again; each branch returns once openWithMessage has rearmed
	 * the port. With nothing pending the timer stops and the connection closes; a request that
	 * fails to start also closes it but leaves the timer running.
	 */
	public void doNextRequest()
	{
		try
		{
			if (tfRequestWaypoint && !tfRequestedWaypoint && !tfReceiveWaypoint)
			{
				if(tfDebugMethod) System.out.println("Protocol Array = \n" + mapProtocol);
				if(tfDebugMethod) System.out.println("Requesting Waypoints");
				doRequestWaypoint();
				return;
			}
			else if(tfRequestTrack && !tfReceiveTrack)
			{

				if(tfDebugMethod) System.out.println("Requesting Track");
				doRequestTrack();
				return;

			}
			else if(tfRequestWaypoint && !tfReceiveWaypoint)
			{

				if(tfDebugMethod) System.out.println("Requesting Waypoints");
				doRequestWaypoint();
				return;

			}
			else 
			{
				if(tfDebugMethod) System.out.println("Stopping timer");
				timer.stop();

				if(tfDebugMethod) System.out.println("Closing connection");
			}
		}
		catch(SerialConnectionException sce)
		{
			sce.printStackTrace();
		}
		closeConnection();

	}
		
	
}
