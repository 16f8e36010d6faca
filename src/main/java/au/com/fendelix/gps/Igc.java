/*
 * Parses IGC flight-log text line by line: B records become timestamped GpsPoint fixes, C records
 * become Turnpoint task points, and H header records give the flight date (HFDTE), the pilot name
 * (HFPLT) and the datum for task points (HFDTM). The single-record parsers return a value, or a
 * fallback or null when the record does not fit, and the doRead methods feed them lines from a
 * file, a byte stream or a BufferedReader. Track reading carries two things between lines: the
 * Calendar from the last date header, which dates later fixes, and the previous fix, which lets a
 * fix whose time is earlier roll over to the next day. The GpsSerial variant keeps the date and
 * pilot in the GpsSerial object and posts its runnable to the Swing event thread after each
 * appended fix.
 */
package au.com.fendelix.gps;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Holds no state; every method is static and all state lives in the locals of the reading loops or
 * in the GpsSerial passed in.
 */
public class Igc {
    /**
     * Obtain Calendar object representing date set
     * in HFDTE record
     *
     * @return   Calendar object
     */
    public static Calendar calFromIgcHfdte(String sRecord, Calendar calDefault) {
        // deal with HFDTE120100
        if (sRecord == null) {
            return calDefault;
        }
        // A bare six-digit date such as 120100 gets the HFDTE prefix so the checks below can read
        // it; an all-zero one keeps its six characters and so fails the length check, giving
        // calDefault.
        if (sRecord.length() == 6) {
            if (Integer.parseInt(sRecord) != 0) {
                sRecord = "HFDTE" + sRecord;
            }
        }
        // The newer layout names the date, as in HFDTEDATE:120100,01; its digits follow the colon.
        if (sRecord.indexOf(':') > 0) {
            sRecord = "HFDTE" + sRecord.substring(sRecord.indexOf(':') + 1);
        }
        if (sRecord.length() < 11) {
            return calDefault;
        }
        // Only the first letter and the letters at positions 2 to 4 are checked, so the second
        // letter may be anything.
        if (!"H".equals(sRecord.substring(0, 1)) || !"DTE".equals(sRecord.substring(2, 5))) {
            return calDefault;
        }
        // Digits are DDMMYY from position 5: HFDTE120100 gives day 12, month 01 stored as 0
        // (Calendar months start at zero) and year 00 + 2000 = 2000.
        int year = Integer.parseInt(sRecord.substring(9, 11)) + 2000;
        int month = Integer.parseInt(sRecord.substring(7, 9)) - 1;
        int day = Integer.parseInt(sRecord.substring(5, 7));
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        // Only the date fields are set, so the time of day keeps whatever the new calendar held;
        // gpFromIgcB reads only year, month and day from it.
        Calendar cal = new GregorianCalendar(gmt, Locale.getDefault());
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal;
    }

    /**
     * Returns the number between the HFDTM prefix and any "GPSDATUM" text, and WGS84 for null,
     * short or non-numeric input; for example "HFDTM100GPSDATUM:X" gives substring(5, 8) = "100",
     * parsed as 100.
     */
    public static int intDatumFromIgcHfdtm(String sRecord) {
        if (sRecord == null) {
            return GpsPoint.WGS84;
        }
        if (sRecord.length() < 6) {
            return GpsPoint.WGS84;
        }
        String strDatum;
        int idx = sRecord.indexOf("GPSDATUM");
        if (idx == -1) {
            strDatum = sRecord.substring(5);
        } else {
            strDatum = sRecord.substring(5, idx);
        }
        int intDatum = GpsPoint.WGS84;
        try {
            intDatum = Integer.parseInt(strDatum);
        } catch (Exception ex) {
            return GpsPoint.WGS84;
        }
        return intDatum;
    }

    /**
     * Matches the 11-character prefix without regard to case and returns the rest trimmed; any
     * other record gives "NONAME".
     */
    public static String strPilotFromIgcHfplt(String sRecord) {
        if (sRecord == null) {
            return "NONAME";
        }
        if (sRecord.length() < 11) {
            return "NONAME";
        }
        if ("HFPLTPILOT:".equalsIgnoreCase(sRecord.substring(0, 11))) {
            return sRecord.substring(11).trim();
        } else {
            return "NONAME";
        }
    }

    /**
     * Builds a fix from the fixed columns of a B record, dated by cal, and returns null for null
     * or short input or any unparsable field, printing the stack trace in the last case.
     */
    public static GpsPoint gpFromIgcB(String sRecord, Calendar cal, GpsPoint gpPrev) {
        if (sRecord == null) {
            return null;
        }
        // Thirty characters are needed because the last field read ends at index 30.
        if (sRecord.length() < 30) {
            return null;
        }
        try {
            double dLat;
            double dLon;
            int hh, mm, ss;
            int iDatum = GpsPoint.WGS84;
            char cHemiLat;
            char cHemiLon;
            char cPresAlt;
            int iGpsAlt;
            int msOffset = 0;
            // Example:
            //   B1101355206343N00006198WA0058700558.          where
            // B      B fix record id
            // 110135 Time UTC HHMMSS
            // 5206343N Latitude DDMMmmmN/S (WGS84 datum)
            // 00006198W Longitude DDDMMmmmE/W (WGS84 datum)
            // A      Fix validity A=3D fix, V=2D fix
            // 00587  Barometric altitude (flight level, pressure alt)
            // 00558  GPS alt ellipsoid
            hh = Integer.parseInt(sRecord.substring(1, 3));
            mm = Integer.parseInt(sRecord.substring(3, 5));
            ss = Integer.parseInt(sRecord.substring(5, 7));
            // Degrees plus thousandths of minutes over 60000: 5206343N gives 52 + 6343 / 60000 =
            // 52.1057, and 00006198W gives 0.1033 negated to -0.1033.
            dLat = Double.parseDouble(sRecord.substring(7, 9));
            dLat += Double.parseDouble(sRecord.substring(9, 14)) / 60000.0d;
            cHemiLat = sRecord.charAt(14);
            if (cHemiLat == 'S') {
                dLat = -dLat;
            }
            dLon = Double.parseDouble(sRecord.substring(15, 18));
            dLon += Double.parseDouble(sRecord.substring(18, 23)) / 60000.0d;
            cHemiLon = sRecord.charAt(23);
            if (cHemiLon == 'W') {
                dLon = -dLon;
            }
            cPresAlt = sRecord.charAt(24);
            // This field is parsed even though the returned point is built only from position and
            // time, so non-digits here make the whole fix null.
            iGpsAlt = Integer.parseInt(sRecord.substring(25, 30));

            GpsPoint gp;
            // Calendar months start at zero, so one is added before handing the month to
            // setTimestamp.
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            gp = new GpsPoint();
            gp.setDegLatLon(dLat, dLon);
            // Example: gpPrev at 23:59:58 on the 12th and a record of 000003 first give 00:00:03
            // on the 12th, which is earlier, so the loop moves it to the 13th. Because cal stays
            // on the 12th, every later fix repeats this step against its gpPrev.
            gp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
            // roll over to next day if necessary
            while ((gpPrev != null) && (gp.msTime() < gpPrev.msTime())) {
                // advance gp by one day
                ++day;
                gp.setTimestamp(year, month, day, hh, mm, ss, msOffset);
            }
            return gp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a C record into a Turnpoint in the given datum, with the same degree-and-minute
     * columns as a B record but starting at index 1; null or short input, or an unparsable number,
     * gives null.
     */
    public static Turnpoint tpFromIgcC(String sRecord, int intDatum) {
        // turnpoint record
        if (sRecord == null) {
            return null;
        }
        if (sRecord.length() < 18) {
            return null;
        }
        try {
            double dLat;
            double dLon;
            char cHemiLat;
            char cHemiLon;
            // Examples:
            //   C5200095S00717317EENFIELD                   TAKEOFF
            // C      C task record/waypoint record
            // 5200095S Latitude 52 degrees, 00.095 minutes, South
            // 00717317E Longitude 007 degrees, 17.317 minutes, East
            // EENFIELD                   63task record ID/description
            dLat = Double.parseDouble(sRecord.substring(1, 3));
            dLat += Double.parseDouble(sRecord.substring(3, 8)) / 60000.0d;
            cHemiLat = sRecord.charAt(8);
            if (cHemiLat == 'S') {
                dLat = -dLat;
            }
            dLon = Double.parseDouble(sRecord.substring(9, 12));
            dLon += Double.parseDouble(sRecord.substring(12, 17)) / 60000.0d;
            cHemiLon = sRecord.charAt(17);
            if (cHemiLon == 'W') {
                dLon = -dLon;
            }
            // Text after index 17 is the long description and its part up to the first space the
            // short one: the record in the example gives "EENFIELD                   TAKEOFF" and
            // "EENFIELD".
            String strDesc19 = sRecord.substring(18);
            String strDesc06;
            int idx = strDesc19.indexOf(" ");
            if (idx == -1) {
                strDesc06 = strDesc19;
            } else {
                strDesc06 = strDesc19.substring(0, idx);
            }
            Turnpoint gp = new Turnpoint();
            gp.setDegLatLon(dLat, dLon, intDatum);
            gp.setDesc(strDesc06, strDesc19);
            return gp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void doReadTrackFileIgc(
        File file,
        Vector lstTrack) {
        try {
            // Every entry point catches and prints all exceptions, so callers see only a partly
            // filled list and no error. The file readers are closed once read.
            BufferedReader in = new BufferedReader(new FileReader(file));
            doReadTrackIgc(in, lstTrack);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void doReadTrackBaisIgc(
        ByteArrayInputStream bais,
        Vector lstTrack) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(bais));
            doReadTrackIgc(in, lstTrack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void doReadTrackBaisIgc(
        ByteArrayInputStream bais,
        GpsSerial theSerial) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(bais));
            // Same as the Vector variant above, except that the lines go to the GpsSerial reader,
            // which stores fixes in the serial's own list.
            doReadTrackIgc(in, theSerial);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads B fixes into lstTrack in file order; a null lstTrack means fixes are parsed and
     * chained for the day rollover but not stored.
     */
    public static void doReadTrackIgc(
        BufferedReader in,
        Vector lstTrack) {
        try {
            String sIgcRecord;
            char cRecType;
            GpsPoint gp = null;
            GpsPoint gpPrev = null;
            String strPilot = null;
            TimeZone tz = TimeZone.getTimeZone("GMT");
            Calendar cal = new GregorianCalendar(tz, Locale.getDefault());
            while ((sIgcRecord = in.readLine()) != null) {
                if (sIgcRecord.length() <= 0) {
                    continue;
                }
                // The fix from the last B line becomes gpPrev at the start of the next non-empty
                // line, and gp is cleared so only a fix parsed on this line is appended; other
                // lines leave gpPrev as it was.
                if (gp != null) {
                    gpPrev = gp;
                    gp = null;
                }
                cRecType = sIgcRecord.charAt(0);
                switch (cRecType) {
                case 'B':
                    gp = Igc.gpFromIgcB(sIgcRecord, cal, gpPrev);
                    break;
                case 'H': // record type
                    if (sIgcRecord.length() <= 5) {
                        break;
                    }
                    // Only HF header records count; this letter test is case-sensitive while the
                    // prefix tests below ignore case.
                    if (sIgcRecord.charAt(1) != 'F') {
                        break;
                    }
                    // at this point we know it is a HF-type H-record
                    if ("HFDTE".equalsIgnoreCase(sIgcRecord.substring(0, 5))) {
                        // An invalid date record returns the current cal unchanged, so fixes keep
                        // the last good date, or today's GMT date before any header.
                        cal = Igc.calFromIgcHfdte(sIgcRecord, cal);
                    } else if ("HFPLT".equalsIgnoreCase(sIgcRecord.substring(0, 5))) {
                        strPilot = Igc.strPilotFromIgcHfplt(sIgcRecord);
                    }
                // H records fall through into this case, which only breaks.
                case 'C': // task info
                    break;
                }
                if ((gp != null) && (lstTrack != null)) {
                    lstTrack.add(gp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void doReadTrackIgc(
        BufferedReader in,
        GpsSerial theSerial) {
        try {
            String sIgcRecord;
            GpsPoint gp;
            GpsPoint gpPrev = null;
            String strPilot = null;
            TimeZone tz = TimeZone.getTimeZone("GMT");
            Calendar cal = new GregorianCalendar(tz, Locale.getDefault());
            while ((sIgcRecord = in.readLine()) != null) {
                // Non-B lines and unparsable fixes come back null; date and pilot headers are
                // written into theSerial by the parser instead.
                gp = gpParseIgcRecord(sIgcRecord, cal, gpPrev, theSerial);
                // an HFDTE record dates the fixes that follow it
                if (theSerial.calDate() != null) {
                    cal = theSerial.calDate();
                }
                // gpPrev follows only lines that produced a fix, which keeps the day rollover
                // working across header lines.
                if (gp != null) {
                    gpPrev = gp;
                    // The fix is added on the calling thread; only the runnable is queued with
                    // invokeLater to run on the Swing event thread.
                    if (theSerial.lstTrack() != null) {
                        theSerial.lstTrack().add(gp); // append this record
                        // indicate that addition has been made to list of record
                        SwingUtilities.invokeLater(theSerial.runnable());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void doReadTaskFileIgc(
        File file,
        Vector lstTask) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            doReadTaskIgc(in, lstTask);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void doReadTaskBaisIgc(
        ByteArrayInputStream bais,
        Vector lstTask) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(bais));
            doReadTaskIgc(in, lstTask);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects each C record as a Turnpoint in the datum from the last HFDTM header before it,
     * then reorders the list; a null list reads nothing.
     */
    public static void doReadTaskIgc(
        BufferedReader in,
        Vector lstTask) {
        if (lstTask == null) {
            return;
        }
        try {
            String sIgcRecord;
            char cRecType;
            Turnpoint gp = null;
            Turnpoint gpPrev = null;
            int intDatum = GpsPoint.WGS84;
            while ((sIgcRecord = in.readLine()) != null) {
                if (sIgcRecord.length() <= 0) {
                    continue;
                }
                if (gp != null) {
                    gpPrev = gp;
                    gp = null;
                }
                cRecType = sIgcRecord.charAt(0);
                switch (cRecType) {
                case 'H': // record type
                    if (sIgcRecord.length() <= 5) {
                        break;
                    }
                    // at this point we know it is a HFDTM-type H-record
                    if ("HFDTM".equalsIgnoreCase(sIgcRecord.substring(0, 5))) {
                        intDatum = Igc.intDatumFromIgcHfdtm(sIgcRecord);
                    }
                // H records fall through into this case, which only breaks, so B records and
                // headers add nothing to the task.
                case 'B':
                    break;
                case 'C': // task info
                    gp = Igc.tpFromIgcC(sIgcRecord, intDatum);
                    break;
                }
                if (gp != null) {
                    lstTask.add(gp); // append this record
                }
            }
            // Example: read as [T, A, B, C, L], removing the last and first gives [A, B, C], then
            // the four insertions give [C, A, B, C], [C, C, A, B, C], [A, C, C, A, B, C] and [A,
            // A, C, C, A, B, C]. Inserted entries are the same Turnpoint objects, so changing one
            // changes every slot holding it. Lists of two or fewer are left as read.
            if (lstTask.size() > 2) {
                // first record in lstTask is the takeoff
                // as is the last record
                lstTask.remove(lstTask.size() - 1);
                lstTask.remove(0);
                // now the first record in lstTask is the first turn point
                // the following addition "removes" the C array
                // by replicating the takeoff and start point
                // add SS at top of list
                lstTask.add(0, lstTask.get(lstTask.size() - 1));
                // add ES at top of list
                lstTask.add(0, lstTask.get(lstTask.size() - 1));
                // add Gate at top of list
                lstTask.add(0, lstTask.get(2));
                // add TO at top of list
                lstTask.add(0, lstTask.get(3));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses one line for the GpsSerial reader: returns a fix for a B record and null for all
     * others, storing HFDTE dates and HFPLT pilot names on theSerial as side effects.
     */
    public static GpsPoint gpParseIgcRecord(
        String sIgcRecord,
        Calendar cal,
        GpsPoint gpPrev,
        GpsSerial theSerial) {
        try {
            if (sIgcRecord == null) {
                return null;
            }
            if (sIgcRecord.length() <= 0) {
                return null;
            }
            char cRecType = sIgcRecord.charAt(0);
            switch (cRecType) {
            case 'B':
                return gpFromIgcB(sIgcRecord, cal, gpPrev);
            case 'H': // record type
                if (sIgcRecord.length() <= 5) {
                    break;
                }
                // calFromIgcHfdte returns cal itself for a bad date record, so the stored date
                // then stays the one already in use.
                if ("HFDTE".equalsIgnoreCase(sIgcRecord.substring(0, 5))) {
                    // The parsed date goes to theSerial, from which the reader takes it for the
                    // B records that follow.
                    theSerial.setCalDate(calFromIgcHfdte(sIgcRecord, cal));
                    break;
                } else if ("HFPLT".equalsIgnoreCase(sIgcRecord.substring(0, 5))) {
                    theSerial.setStrPilot(Igc.strPilotFromIgcHfplt(sIgcRecord));
                    break;
                }
            // Other H records and C records give null.
            case 'C': // task info
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
