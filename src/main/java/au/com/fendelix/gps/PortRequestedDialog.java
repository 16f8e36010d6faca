package au.com.fendelix.gps;

import javax.swing.JOptionPane;

/**
 * Asks whether to give up the serial port that a GpsSerial holds when another open of that port
 * is requested. The question is modal: Yes closes the holder's connection so the waiting open can
 * take the port, No keeps it.
 */
public class PortRequestedDialog {

  public PortRequestedDialog(RaceTracker theRaceTracker, GpsSerial theGpsSerial) {
    // Blocks until answered. Any answer but Yes, including closing the dialog, leaves the port
    // with its holder.
    int answer = JOptionPane.showConfirmDialog(theRaceTracker,
        "Port " + theGpsSerial.strComPort() + " is requested by another transfer.\n"
        + "Give up the port?", "Port Requested", JOptionPane.YES_NO_OPTION);
    if (answer == JOptionPane.YES_OPTION) {
      theGpsSerial.closeConnection();
    }
  }
}
