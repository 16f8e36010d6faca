/*
 * Runs a serial session with a Brauniger GPS unit that either downloads a track log into an IGC
 * file or uploads waypoints. openConnection picks an unused capture file, opens the port through
 * the superclass, starts a Swing Timer and sends a download request. serialEvent copies incoming
 * data into that file, parses lines into track points and schedules a screen update on the Swing
 * thread. Every send and every serial event restarts the timer, so actionPerformed only runs after
 * a quiet period. It then either ends a download or sends the next waypoint, and closeConnection
 * closes and renames the capture file.
 */
package au.com.fendelix.gps;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class BraunigerSerial extends GpsSerial {
  /**
   * Idle timer whose ticks call actionPerformed; its delay is 2000 ms or 500 ms depending on which
   * constructor built the object.
   */
  Timer timer;

  protected File fileIgc;
  protected Iterator iterWaypoint;
  protected FileOutputStream fosIgcOut;

  public BraunigerSerial(RaceTrack theRaceTrack) {
    super(theRaceTrack);

    parameters = new SerialParameters(strComPort(),
                                      57600, // baud rate
                                      SerialPort.FLOWCONTROL_XONXOFF_IN,
                                      SerialPort.FLOWCONTROL_XONXOFF_OUT,
                                      SerialPort.DATABITS_8,
                                      SerialPort.STOPBITS_1,
                                      SerialPort.PARITY_NONE);
    timer = new Timer(2000, this);
  }

  public BraunigerSerial(RaceTracker theRaceTracker) {
    super(theRaceTracker);

    parameters = new SerialParameters(strComPort(),
                                      57600, // baud rate
                                      SerialPort.FLOWCONTROL_XONXOFF_IN,
                                      SerialPort.FLOWCONTROL_XONXOFF_OUT,
                                      SerialPort.DATABITS_8,
                                      SerialPort.STOPBITS_1,
                                      SerialPort.PARITY_NONE);
    timer = new Timer(500, this);
  }


  public void openConnection() throws SerialConnectionException {
    System.out.println("BraunigerSerial.openConnection");


// check we have a sensible name for filename
    StringBuffer sb = new StringBuffer();

    // Each character that is not valid in a Java identifier becomes '_' so the name is usable in a
    // filename; this fixed name passes through unchanged.
    String strPilot = "GALILEO";
    for (int i=0; i < strPilot.length(); i++) {
      char c = strPilot.charAt(i);
      if (Character.isJavaIdentifierPart(c)) {
        sb.append(c);
      }
      else {
        sb.append('_');
      }
    }
    strPilot = sb.toString();

// create filename which does not duplicate existing name
    int mod = 1;
    String strFilename = strPilot;
    fileIgc = new File(
        RaceTracker.strTrackLogFolder()+File.separator+strFilename+".IGC");
    // Appends .1, .2, ... until a free name is found. If GALILEO.IGC and GALILEO.1.IGC exist, mod
    // goes 1, 2 and the result is GALILEO.2.IGC. After GALILEO.499 the loop stops even if that
    // file exists, and FileOutputStream truncates it.
    while (fileIgc.exists() && mod < 500) {
      System.out.println(strFilename);
      strFilename = strPilot+"."+mod++;
      fileIgc = new File(
          RaceTracker.strTrackLogFolder()+File.separator+strFilename+".IGC");
    }

// create file object to capture data
    try {
      fosIgcOut  = new FileOutputStream(fileIgc);
    }
    catch (Exception e) {
      System.out.println("Error creating file for output"+strFilename);
      e.printStackTrace();
      // Returns without opening the port or throwing, so the caller sees no error.
      return;
    }

    numRecords = 2000;
    try {
      super.openConnection();
    }
    catch (SerialConnectionException e) {
      // The capture file is let go when the port cannot be opened.
      try {
        fosIgcOut.close();
      }
      catch (IOException ioe) {
      }
      throw e;
    }

    // The timer only runs if the superclass managed to open the port, but the download request is
    // written either way.
    if (open) {
      timer.start();
    }
    doSendBraunigerMessage("PBRIGC,".getBytes());
  }

  /**
   * Switches to upload mode: with tfRequestTrack cleared, a timer tick no longer means a download
   * has finished. With tfSendWaypoint set, each tick sends one waypoint instead.
   */
  public void openConnectionForUpload() throws SerialConnectionException {
    tfRequestProductData = false;
    tfRequestWaypoint = false;
    tfRequestTrack = false;
    tfSendWaypoint = true;
    super.openConnection();
    System.out.println("BraunigerSerial.openConnectionForUpload");
    if (open) {
      timer.start();
    }
    // Without a RaceTracker or a waypoint map, iterWaypoint stays as it was; when it is null, the
    // first tick closes the connection.
    if (theRaceTracker == null) {
      return;
    }
    TreeMap mapWaypoint = theRaceTracker.getMapWaypointUpload();

    if (mapWaypoint == null) {
      return;
    }
    // Waypoints go out in the TreeMap's key order.
    iterWaypoint = mapWaypoint.values().iterator();
  }

  /**
   * ASCII codes used when building messages and their checksums.
   */
  protected static final byte byte0 = "0".getBytes()[0];
  protected static final byte byteA = "A".getBytes()[0];
  protected static final byte byteCR = "\r".getBytes()[0];
  protected static final byte byteLF = "\n".getBytes()[0];

  /**
   * Send a message to the Brauniger GPS unit.
   * The body is framed as $body*checksum followed by carriage return and line feed.
   *
   * @param data: message body, without framing or checksum.
   */
  public void doSendBraunigerMessage(byte[] data) {
    // Restarting here makes the idle period count from the latest outgoing message.
    timer.restart();
    if (data == null) {
      data = new byte[0];
    }

    // Message length, capped at 255
    int intLength =  data.length;
    if (intLength > 255) {
      intLength = 255;
    }
    byte byteLength = (byte) intLength;

    // XOR checksum of the message body
    int intChkSum = 0;
    // XOR of every body byte between '$' and '*'. For body "AB", 0x41 ^ 0x42 = 0x03, which is sent
    // as "03". The masks below keep only the low eight bits, even when negative bytes sign-extend.
    for (int i = 0; i < data.length; i++) {
      intChkSum ^= data[i];
    }

    // Checksum as two uppercase hex digits
    int intChkSumMs4b = (intChkSum >> 4) & 0x0F;
    int intChkSumLs4b = intChkSum & 0x0F;
    byte byteChkSumMs4b;
    if (intChkSumMs4b < 10) {
      byteChkSumMs4b = (byte)(byte0 + intChkSumMs4b);
    }
    else {
      byteChkSumMs4b = (byte)(byteA - 0x0A + intChkSumMs4b);
    }
    byte byteChkSumLs4b;
    if (intChkSumLs4b < 10) {
      byteChkSumLs4b = (byte)(byte0 + intChkSumLs4b);
    }
    else {
      byteChkSumLs4b = (byte)(byteA - 0x0A + intChkSumLs4b);
    }

    // Send the message
    try {
      // Frame size is '$' + body + '*' + two hex digits + CR + LF, which is six bytes plus the
      // body. "PBRIGC," (7 bytes) becomes 13 bytes.
      byte arBytes[] = new byte[6 + data.length];
      arBytes[0] = (byte) '$';
      for (int i = 0; i < data.length; i++) {
        arBytes[1+i] = data[i];
      }
      arBytes[1+data.length] = (byte) '*';
      arBytes[2+data.length] = byteChkSumMs4b;
      arBytes[3+data.length] = byteChkSumLs4b;
      arBytes[4+data.length] = byteCR;
      arBytes[5+data.length] = byteLF;
      // Write failures are printed and swallowed, so callers cannot tell whether the message was
      // sent.
      os.write(arBytes);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Adds a point only if the B record parses and a track list exists, using the date held in cal
   * from doReadCalData.
   */
  private void doReadTrkData(String s) {
    GpsPoint gp = Igc.gpFromIgcB(s, cal, null);
    if (gp != null) {
      if (lstTrack() != null) {
        lstTrack().add(gp);
        SwingUtilities.invokeLater(runnable);
      }
    }
  }

  private void doReadCalData(String s) {
    cal = Igc.calFromIgcHfdte(s, null);
  }


  public void serialEvent(SerialPortEvent e) {
    // Any port event, including a break, resets the idle timer.
    timer.restart();
    byte byte1[] = new byte[1];
    int len = 0;


    if (baos == null) {
      baos = new ByteArrayOutputStream();
    }
    switch (e.getEventType()) {
      case SerialPortEvent.DATA_AVAILABLE:
        /* we get here if data has been received */
        System.out.println("SerialPortEvent.DATA_AVAILABLE");
        try {
          // Without a line reader, bytes are copied one at a time into the capture file and not
          // parsed into track points.
          if (br == null) {
            while ((is != null) && (is.available() > 0)) {
              timer.restart();
              len = is.read(byte1,0,1);
              if ((len > 0) && (fosIgcOut != null)) {
                fosIgcOut.write(byte1,0,len);
              }
            }
          }
          else {
            while (br.ready()) {
              timer.restart();
              String sIgcRecord;
              // In line mode each line is written with CRLF restored, then parsed against the last
              // stored point, or against null when the track is empty.
              if ((sIgcRecord=br.readLine()) != null) {
                if (fosIgcOut != null) {
                  fosIgcOut.write((sIgcRecord+"\r\n").getBytes());
                }
                GpsPoint gpPrev;
                if ((lstTrack() != null) && (lstTrack().size() != 0)) {
                  gpPrev = (GpsPoint)lstTrack().lastElement();
                }
                else {
                  gpPrev = null;
                }
                GpsPoint gp =
                    Igc.gpParseIgcRecord(sIgcRecord, calDate(), gpPrev, this);
                if (gp != null) {
                  if (lstTrack() != null) {
                    lstTrack().add(gp);
                    SwingUtilities.invokeLater(runnable());
                  }
                }
              }
            }
          }
        }
        catch (IOException ex) {
          System.out.println("IOException in Braunigerserial.serialEvent");
          System.err.println(ex);
          // An IOException ends handling of this event; the connection stays open until the timer
          // closes it.
          return;
        }
        break;
      case SerialPortEvent.BI:
        // break interrupt
        System.out.println("\n--- BREAK RECEIVED ---\n");
        break;
      default:
        break;
    }
  }

  public void actionPerformed(ActionEvent newEvent) {
    // In download mode a tick means nothing arrived for a full timer period, so the transfer is
    // treated as finished.
    if (open && tfRequestTrack) {
      // no more messages arrived from device
      closeConnection();
    }
    if (tfSendWaypoint) {
      // One waypoint goes out per tick, so the timer delay paces the upload. Sending restarts the
      // timer, and an exhausted or missing iterator ends the session.
      if ((iterWaypoint != null) && iterWaypoint.hasNext()) {
        // send one waypoint as Galileo data
        GpsPoint gp = (GpsPoint)iterWaypoint.next();
        String s = "PBRWPR," +gp.strGalileoCompatibleLatLon();
        System.out.println(s);
        doSendBraunigerMessage(s.getBytes());
      }
      else {
        // no more messages to be sent to device
        closeConnection();
      }
    }
  }



  /**
   * Close the connection. If a track log was being captured, close it,
   * read it and rename it to a filename that is not already in use.
   */
  public void closeConnection() {
    // Stopping the timer prevents further ticks from calling closeConnection again or sending more
    // waypoints.
    super.closeConnection();
    timer.stop();
    if (fosIgcOut != null) {
      try {
        fosIgcOut.close();

        if (baos != null) {
          Igc.doReadTrackBaisIgc(new ByteArrayInputStream(baos.toByteArray()),
                                 this);
        }

        String strPilotDate=strPilotDate();
        String strFilename=strPilotDate;

        // rename file to final filename

        File f = new File(dirRaceTracks(), strFilename+".igc");
        int mod = 1;
        // Final name is strPilotDate.igc, then strPilotDate.1.igc and so on up to .99. If renameTo
        // fails, the data stays under the capture filename and only a message is printed.
        while (f.exists() && mod < 100) {
          strFilename = strPilotDate+"."+mod++;
          f = new File(dirRaceTracks(), strFilename+".igc");
        }
        if (!fileIgc.renameTo(f)) {
          System.out.println("Could not rename " + fileIgc + " to " + f);
        }


      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * The defaults select download mode; openConnectionForUpload changes these flags for an upload.
   */
  protected boolean tfRequestProductData = true;
  protected boolean tfReceiveProductData = false;
  protected boolean tfRequestWaypoint = true;
  protected boolean tfReceiveWaypoint = false;
  protected boolean tfRequestTrack = true;
  protected boolean tfReceiveTrack = false;
  protected boolean tfSendWaypoint = false; // default is to receive waypoint
  protected ByteArrayOutputStream baos;

  protected Calendar cal;

  protected int numRecords = 3000;
}
