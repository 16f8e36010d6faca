/*
 * Holds one GPS position as WGS84 latitude and longitude, plus a copy in a selectable local datum,
 * along with a timestamp, two cleaned description strings and links to the previous and next
 * points of a track. Each position setter stores one side and derives the other through the datum
 * translation pair, then clears the four cached Utm results, which are rebuilt lazily on the next
 * request. Getters that take a datum or zone switch the point's stored datum or zone before
 * answering, so later plain getters see the new setting. Formatting methods turn the WGS84 values
 * into fixed-width comma-separated records and a tab-separated waypoint line.
 */
package au.com.fendelix.gps;

import java.awt.geom.AffineTransform;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class GpsPoint implements Cloneable {

  // lazily calculated UTM positions, cleared whenever position, datum or zone change:
  protected Utm utmWgs84, utmDatum, utmWgs84Zone, utmDatumZone;
  protected GpsPoint gpsPrev, gpsNext;
  protected GpsPoint gpsCirc;

  /**
   * Object.clone already copies every field shallowly, so the clone shares its neighbour points,
   * cached Utm objects and Date with the original; the explicit assignments keep those same
   * values.
   */
  protected Object clone() throws CloneNotSupportedException {
    GpsPoint gp = (GpsPoint)super.clone();
    gp.gpsPrev = this.gpsPrev;
    gp.gpsNext = this.gpsNext;
    gp.degLatWgs84 = this.degLatWgs84;
    gp.degLonWgs84 = this.degLonWgs84;
    gp.degLatDatum = this.degLatDatum;
    gp.degLonDatum = this.degLonDatum;
    gp.iDatum = this.iDatum;
    gp.iZone = this.iZone;
    gp.cZone = this.cZone;
    gp.sDesc06 = this.sDesc06;
    gp.sDesc19 = this.sDesc19;
    gp.timestamp = this.timestamp;
    return gp;
  }

  // datum and zone, zone defaults taken from the preferences:
  protected int iDatum = WGS84;
  /**
   * Read from the preferences when each point is constructed, so points created after a preference
   * change start in the new zone.
   */
  protected int iZone = PreferenceFrame.iZone();
  protected char cZone = PreferenceFrame.cZone();

  protected String sDesc06, sDesc19;

  protected Date timestamp;

  /**
   * Position expressed in datum iDatum; the WGS84 pair is what the plain getters, bearings and
   * text formats use.
   */
  protected double degLatDatum, degLonDatum;
  protected double degLatWgs84, degLonWgs84;

  /**
   * Datum code compared against iDatum; when they match, both translation methods copy the values
   * unchanged.
   */
  public static final int WGS84 = 100;

  /**
   * Last transform passed to transform(); the transform itself is applied to the cached
   * zone-forced Utm object.
   */
  protected AffineTransform at;

  public String sDesc06() {
    return sDesc06;
  }

  public String sDesc19() {
    return sDesc19;
  }

  /**
   * A point without a timestamp reports 0, so msDelta treats it as the epoch.
   */
  public long msTime() {
    return timestamp == null ? 0 : timestamp.getTime();
  }

  public void setMsTime(long msTime) {
    timestamp = new Date(msTime);
  }

  /** Stores the descriptions with every character other than identifier
      characters and '-' replaced by a space. */
  public void setDesc(String sDesc06, String sDesc19) {
    // Each description is cleaned the same way, e.g. "Mt. Kosciuszko" becomes "Mt  Kosciuszko";
    // letters, digits, '_', '$' and '-' survive, and null stays null.
    if (null == sDesc06)
      this.sDesc06 = null;
    else {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < sDesc06.length(); i++)
        if (Character.isJavaIdentifierPart(sDesc06.charAt(i))
            || '-' == sDesc06.charAt(i))
          sb.append(sDesc06.charAt(i));
        else
          sb.append(" ");
      this.sDesc06 = sb.toString();
    }

    if (null == sDesc19)
      this.sDesc19 = null;
    else {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < sDesc19.length(); i++)
        if (Character.isJavaIdentifierPart(sDesc19.charAt(i))
            || '-' == sDesc19.charAt(i))
          sb.append(sDesc19.charAt(i));
        else
          sb.append(" ");
      this.sDesc19 = sb.toString();
    }
  }

  /**
   * iDatum must be stored before translateLatLonToWgs84 runs because that method reads it to
   * choose the ellipsoid and shift; the caches are cleared afterwards so no Utm built from the old
   * position survives.
   */
  public void setDegLatLon(double degLatDatum, double degLonDatum, int iDatum) {
    this.degLatDatum = degLatDatum;
    this.degLonDatum = degLonDatum;
    this.iDatum = iDatum;
    translateLatLonToWgs84();
    this.utmWgs84 = this.utmDatum = this.utmWgs84Zone = this.utmDatumZone = null;
  }

  /**
   * Keeps the current iDatum and refreshes the datum copy from the new WGS84 values.
   */
  public void setDegLatLon(double degLatWgs84, double degLonWgs84) {
    this.degLatWgs84 = degLatWgs84;
    this.degLonWgs84 = degLonWgs84;
    translateLatLonToDatum();
    this.utmWgs84 = this.utmDatum = this.utmWgs84Zone = this.utmDatumZone = null;
  }

  public void setUtm(int iZone, char cZone, double easting, double northing,
                     int iDatum) {
    // Caches are cleared first and utmDatum is then filled with the given grid values, so
    // utmDatum() returns exactly these inputs rather than a recomputation; the zone arguments go
    // only into that Utm, and the iZone and cZone fields stay unchanged.
    this.utmWgs84 = this.utmDatum = this.utmWgs84Zone = this.utmDatumZone = null;
    this.iDatum = iDatum;
    this.utmDatum = new Utm(iZone, cZone, easting, northing, iDatum);
    degLatDatum = utmDatum.degLat();
    degLonDatum = utmDatum.degLon();
    translateLatLonToWgs84();
  }

  /**
   * Recomputes the datum copy from WGS84, so the WGS84 position never moves; only the datum-based
   * caches are cleared, since the WGS84 ones remain valid. Asking for the current datum returns
   * early and keeps every cache.
   */
  public void setDatum(int iDatum) {
    if (this.iDatum == iDatum)
      return;
    this.iDatum = iDatum;
    translateLatLonToDatum(); // sets degLat/Lon for new datum
    this.utmDatum = this.utmDatumZone = null;
  }

  /**
   * Only the zone-forced caches depend on iZone, so the natural-zone results are kept.
   */
  public void setZone(int iZone, char cZone) {
    if (this.cZone == cZone && this.iZone == iZone)
      return;
    this.iZone = iZone;
    this.cZone = cZone;
    if (iZone != PreferenceFrame.iZone())
      System.out.println("setting zone to " + iZone + cZone);
    this.utmWgs84Zone = this.utmDatumZone = null;
  }


  /**
   * Switches the point's stored datum as a side effect when a different datum is asked for, and
   * the same applies to the other datum-taking getters below.
   */
  public double degLat(int iDatum) {
    if (iDatum != this.iDatum)
      setDatum(iDatum);
    return degLatDatum;
  }

  public double degLon(int iDatum) {
    if (iDatum != this.iDatum)
      setDatum(iDatum);
    return degLonDatum;
  }

  public Utm utmWgs84() {
    if (utmWgs84 != null)
      return utmWgs84;
    // Uses the natural zone of the WGS84 position, whereas utmWgs84Zone forces the point into
    // iZone; only the zone number, not cZone, goes into the forced constructor.
    utmWgs84 = new Utm(degLatWgs84, degLonWgs84, WGS84);
    return utmWgs84;
  }

  public Utm utmDatum() {
    if (utmDatum != null)
      return utmDatum;
    utmDatum = new Utm(degLatDatum, degLonDatum, iDatum);
    return utmDatum;
  }

  public Utm utmWgs84Zone() {
    if (utmWgs84Zone != null)
      return utmWgs84Zone;
    utmWgs84Zone = new Utm(degLatWgs84, degLonWgs84, WGS84, iZone);
    return utmWgs84Zone;
  }

  public Utm utmDatumZone() {
    if (utmDatumZone != null)
      return utmDatumZone;
    utmDatumZone = new Utm(degLatDatum, degLonDatum, iDatum, iZone);
    return utmDatumZone;
  }

  public double degLat() {
    return degLatWgs84;
  }

  public double degLon() {
    return degLonWgs84;
  }

  /**
   * Uses the zone-forced WGS84 grid, so the points of a track built with one zone share a single
   * grid for bearings and plotting.
   */
  public double easting() {
    return utmWgs84Zone().easting();
  }

  public double northing() {
    return utmWgs84Zone().northing();
  }

  /**
   * Letter of the natural zone, while cZoneZone below reports the letter from the zone-forced
   * result.
   */
  public char cZoneWgs84() {
    return utmWgs84().cZone();
  }

  public int iZoneWgs84() {
    return utmWgs84().iZone();
  }

  public char cZoneZone() {
    return utmWgs84Zone().cZone();
  }

  public int iZoneZone() {
    return utmWgs84Zone().iZone();
  }

  /**
   * Natural zone, expressed in the requested datum.
   */
  public double easting(int iDatum) {
    if (iDatum != this.iDatum)
      setDatum(iDatum);
    return utmDatum().easting();
  }

  public double northing(int iDatum) {
    if (iDatum != this.iDatum)
      setDatum(iDatum);
    return utmDatum().northing();
  }

  public char cZone(int iDatum) {
    if (iDatum != this.iDatum)
      setDatum(iDatum);
    return utmDatum().cZone();
  }

  public int iZone(int iDatum) {
    if (iDatum != this.iDatum)
      setDatum(iDatum);
    return utmDatum().iZone();
  }


  /** Sets the WGS84 position from Garmin semicircles. */
  public void setGarLatLon(int garLat, int garLon) {

    // One unit is 180/2^31 degrees: 2^30 gives 90.0 and -2^29 gives -45.0. The divisor is a
    // product of doubles, 2147483648.0, which an int product could not hold.
    degLatWgs84 = (garLat) * 180.0 / (1024.0 * 1024.0 * 1024.0 * 2);
    degLonWgs84 = (garLon) * 180.0 / (1024.0 * 1024.0 * 1024.0 * 2);

    translateLatLonToDatum();
    this.utmWgs84 = this.utmDatum = this.utmWgs84Zone = this.utmDatumZone = null;
  }



  /** Latitude, longitude (degrees and decimal minutes) and the
      6 character waypoint name, comma separated.
  */
  public String strGalileoCompatibleLatLon() {
    // Builds DDMM.mmm,N,DDDMM.mmm,E,name: latitude -33.5 and longitude 151.25 with name "CAMP"
    // give "3330.000,S,15115.000,E,CAMP  ". sDesc06 must be non-null; shorter names are padded
    // with spaces to 6 characters and longer ones are kept whole.
    String str = "                 ";
    String strZeroes = "0000";
    StringBuffer sb = new StringBuffer();
    char cNorth, cEast;
    int iDegLat, iDegLon;
    double dMinLat, dMinLon;

    // Zero and negative values take the second branch, so a latitude of exactly 0 is written with
    // 'S'; -0.5 becomes 0 degrees and 30.0 minutes, 'S'.
    if (degLatWgs84 > 0) {
      cNorth = 'N';
      iDegLat = (int)degLatWgs84;
      dMinLat = (degLatWgs84 - iDegLat) * 60;
    } else {
      cNorth = 'S';
      iDegLat = (int)(-degLatWgs84);
      dMinLat = (-degLatWgs84 - iDegLat) * 60;
    }

    if (degLonWgs84 > 0) {
      cEast = 'E';
      iDegLon = (int)degLonWgs84;
      dMinLon = (degLonWgs84 - iDegLon) * 60;
    } else {
      cEast = 'W';
      iDegLon = (int)(-degLonWgs84);
      dMinLon = (-degLonWgs84 - iDegLon) * 60;
    }

    // Minutes are rounded to the thousandth first, so 29.99999 carries into 30.000.
    dMinLat = Math.round(dMinLat * 1000) / 1000.0;
    dMinLon = Math.round(dMinLon * 1000) / 1000.0;
    // Carry after rounding: 59.99996 minutes rounds to 60.000, which becomes 0.000 with the degree
    // count raised by one.
    if (dMinLat >= 60) { dMinLat -= 60; iDegLat++; }
    if (dMinLon >= 60) { dMinLon -= 60; iDegLon++; }

    String strNorth = iDegLat + "";
    String strEast = iDegLon + "";
    // Zero-padding widths: latitude degrees 5 become "05", and longitude degrees 7 become "007".
    if (strNorth.length() < 2)
      strNorth = strZeroes.substring(0, 2 - strNorth.length()) + strNorth;
    if (strEast.length() < 3)
      strEast = strZeroes.substring(0, 3 - strEast.length()) + strEast;

    int iMinLat = (int)(dMinLat);
    int iMinLon = (int)(dMinLon);
    String strMinLat = iMinLat + "";
    String strMinLon = iMinLon + "";
    if (strMinLat.length() < 2)
      strMinLat = strZeroes.substring(0, 2 - strMinLat.length()) + strMinLat;
    if (strMinLon.length() < 2)
      strMinLon = strZeroes.substring(0, 2 - strMinLon.length()) + strMinLon;

    // thousandths of a minute
    double dMLat = (dMinLat - iMinLat) * 1000;
    double dMLon = (dMinLon - iMinLon) * 1000;
    // Minutes already hold at most three decimals, and the +0.5 absorbs floating error, e.g.
    // 30.123 gives 122.99999 thousandths, which becomes 123.
    int iMLat = (int)(dMLat + 0.5);
    int iMLon = (int)(dMLon + 0.5);
    String strMLat = iMLat + "";
    String strMLon = iMLon + "";
    if (strMLat.length() < 3)
      strMLat = strZeroes.substring(0, 3 - strMLat.length()) + strMLat;
    if (strMLon.length() < 3)
      strMLon = strZeroes.substring(0, 3 - strMLon.length()) + strMLon;

    String strWaypoint = sDesc06();

    if (strWaypoint.length() < 6)
      strWaypoint += str.substring(0,6 - strWaypoint.length());

    sb.append( strNorth + strMinLat + "." + strMLat + "," + cNorth + "," +
               strEast + strMinLon + "." + strMLon + "," + cEast + ","
               + (strWaypoint));

    return sb.toString();
  }

  /**
   * Same coordinate text as strGalileoCompatibleLatLon, followed by an empty field, sDesc19 padded
   * with spaces to 17 characters and a fixed ",0000" suffix; sDesc19 must be non-null.
   */
  public String strGalileoLatLon() {
    String str = "                 ";
    String strZeroes = "0000";
    StringBuffer sb = new StringBuffer();
    char cNorth, cEast;
    int iDegLat, iDegLon;
    double dMinLat, dMinLon;

    if (degLatWgs84 > 0) {
      cNorth = 'N';
      iDegLat = (int)degLatWgs84;
      dMinLat = (degLatWgs84 - iDegLat) * 60;
    } else {
      cNorth = 'S';
      iDegLat = (int)(-degLatWgs84);
      dMinLat = (-degLatWgs84 - iDegLat) * 60;
    }

    if (degLonWgs84 > 0) {
      cEast = 'E';
      iDegLon = (int)degLonWgs84;
      dMinLon = (degLonWgs84 - iDegLon) * 60;
    } else {
      cEast = 'W';
      iDegLon = (int)(-degLonWgs84);
      dMinLon = (-degLonWgs84 - iDegLon) * 60;
    }

    // Minutes are rounded to the thousandth first, so 29.99999 carries into 30.000.
    dMinLat = Math.round(dMinLat * 1000) / 1000.0;
    dMinLon = Math.round(dMinLon * 1000) / 1000.0;
    if (dMinLat >= 60) { dMinLat -= 60; iDegLat++; }
    if (dMinLon >= 60) { dMinLon -= 60; iDegLon++; }

    String strNorth = iDegLat + "";
    String strEast = iDegLon + "";
    if (strNorth.length() < 2)
      strNorth = strZeroes.substring(0, 2 - strNorth.length()) + strNorth;
    if (strEast.length() < 3)
      strEast = strZeroes.substring(0, 3 - strEast.length()) + strEast;

    int iMinLat = (int)(dMinLat);
    int iMinLon = (int)(dMinLon);
    String strMinLat = iMinLat + "";
    String strMinLon = iMinLon + "";
    if (strMinLat.length() < 2)
      strMinLat = strZeroes.substring(0, 2 - strMinLat.length()) + strMinLat;
    if (strMinLon.length() < 2)
      strMinLon = strZeroes.substring(0, 2 - strMinLon.length()) + strMinLon;

    // thousandths of a minute
    double dMLat = (dMinLat - iMinLat) * 1000;
    double dMLon = (dMinLon - iMinLon) * 1000;
    int iMLat = (int)(dMLat + 0.5);
    int iMLon = (int)(dMLon + 0.5);
    String strMLat = iMLat + "";
    String strMLon = iMLon + "";
    if (strMLat.length() < 3)
      strMLat = strZeroes.substring(0, 3 - strMLat.length()) + strMLat;
    if (strMLon.length() < 3)
      strMLon = strZeroes.substring(0, 3 - strMLon.length()) + strMLon;

    String strWaypoint = sDesc19();
    if (strWaypoint.length() < 17)
      strWaypoint += str.substring(0,17 - strWaypoint.length());

    sb.append( strNorth + strMinLat + "." + strMLat + "," + cNorth + "," +
               strEast + strMinLon + "." + strMLon + "," + cEast + ",," +
               strWaypoint + ",0000");

    return sb.toString();
  }



  /**
   * Positive when this point is later, e.g. 12:00:05 minus 12:00:00 gives 5000.
   */
  public long msDelta(GpsPoint other) {
    return this.msTime() - other.msTime();
  }

  /** Interprets the time values as GMT, subtracts msOffset milliseconds
      and sets timestamp. */
  public void setTimestamp(int year, int month, int day, int hours,
                           int minutes, int seconds, int msOffset) {
    // month is 1-based, hence month - 1 for the calendar. For example, 2000-03-01 12:00:00 with
    // msOffset 500 gives 11:59:59.500 GMT.
    TimeZone tz = TimeZone.getTimeZone("GMT");
    GregorianCalendar gc = new GregorianCalendar(year, month - 1, day,
                                     hours, minutes, seconds);
    gc.setTimeZone(tz);
    gc.add(Calendar.MILLISECOND, -msOffset);
    timestamp = gc.getTime();
  }

  /** Sets timestamp from seconds since 31 December 1989 00:00 GMT. */
  public void setGarTime1989(int GPSsecs) {
    // An argument of 86400 gives 1 January 1990 00:00 GMT; the int argument spans roughly 68 years
    // either side of the base date.
    TimeZone tz = TimeZone.getTimeZone("GMT");
    GregorianCalendar gc = new GregorianCalendar(1989, Calendar.DECEMBER, 31, 0, 0, 0);
    gc.setTimeZone(tz);
    gc.add(Calendar.SECOND, GPSsecs);
    timestamp = gc.getTime();
  }

  /**
   * Formats with the default locale and time zone, so the text depends on the machine running it.
   */
  public String strTime() {
    DateFormat df = DateFormat.getDateTimeInstance();
    return df.format(timestamp);
  }

  public void transform(AffineTransform at) {
    // The transform is applied to the cached Utm object, so any setter that clears utmWgs84Zone
    // also discards it; getX and getY read that same cached object.
    this.utmWgs84Zone().transform(at);
    this.at = at;
  }

  // meridional arc length
  public static double calcM (double phi, double a, double es) {
    // es is the squared eccentricity; the series runs to third order in es, and phi == 0 returns
    // exactly 0 instead of evaluating the series.
    return (phi == 0 ) ? 0 : a * ((1 - es / 4 - 3 * es * es / 64 -
                                   5 * es * es * es / 256) *
                                  phi - (3 * es / 8 + 3 * es * es / 32 +
                                         45 * es * es * es / 1024) *
                                  Math.sin(2 * phi) + (15 * es * es / 256 +
                                                       45 * es * es * es / 1024) *
                                  Math.sin(4 * phi) - (35 * es * es * es /
                                                       3072) * Math.sin(6 * phi));
  }

  // iterative latitude calculation, at most 20 iterations
  public static double calcPhi (double e, double t) {

    // Starts with phin2 at the spherical guess pi/2 - 2 atan t and phin1 at 1.0, then iterates
    // until the relative change is below 1e-8 or 20 passes are used, returning the last estimate
    // either way.
    double phin1 = 1.0, phin2 = Math.PI / 2 - 2 * Math.atan(t);
    for (int i = 20; Math.abs((phin1 - phin2) / phin1) > 1e-8 && i > 0;
         i--) {
      phin2 = phin1;
      phin1 = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - e *
                                                         Math.sin(phin1)) / (1 + e * Math.sin(phin1)), e / 2));
    }
    return phin1;
  }

  /**
   * Plot coordinates come from the zone-forced WGS84 Utm, which also carries any transform applied
   * through transform().
   */
  public int getX() {
    return utmWgs84Zone().plotEasting();
  }

  public int getY() {
    return utmWgs84Zone().plotNorthing();
  }

  // datum translation algorithms

  /** Assumes degLatDatum and degLonDatum already set; sets degLatWgs84
      and degLonWgs84. */
  public void translateLatLonToWgs84() {

    // Converts through earth-centred cartesian coordinates: geodetic latitude becomes geocentric
    // on the source ellipsoid, a surface point (height zero) is built, the datum shift is applied,
    // and the result is turned back into geodetic latitude on the WGS84 ellipsoid.
    double phi, phiWgs84, lambda, lambdaWgs84;
    phi = Math.toRadians(degLatDatum);
    lambda = Math.toRadians(degLonDatum);

    if (iDatum == WGS84) {
      degLatWgs84 = degLatDatum;
      degLonWgs84 = degLonDatum;
      return;
    }

    double a0, f0, a1, f1, x0, y0, z0, dx, dy, dz, b0, e0, b1, e1;
    double psi, x, y, z, psiWgs84, B;

    // a is the semi-major axis and f the flattening of each ellipsoid; the dx, dy and dz values
    // are the datum's cartesian shift.
    a0 = EllipsoidDatum.a(iDatum);
    f0 = EllipsoidDatum.f(iDatum);

    a1 = EllipsoidDatum.a(WGS84);
    f1 = EllipsoidDatum.f(WGS84);

    x0 = EllipsoidDatum.dx(iDatum);
    y0 = EllipsoidDatum.dy(iDatum);
    z0 = EllipsoidDatum.dz(iDatum);

    // reverse sign of the datum shift to move towards WGS84
    dx = -x0;
    dy = -y0;
    dz = -z0;

    // b is the semi-minor axis, while e0 and e1 hold the squared eccentricity 2f - f^2, which is
    // why they appear without squaring in the tan psi relation.
    b0 = a0 * (1 - f0);
    e0 = 2 * f0 - f0 * f0;
    b1 = a1 * (1 - f1);
    e1 = 2 * f1 - f1 * f1;

    // geocentric latitude: tan psi = (1 - e^2) tan phi
    if (degLatDatum == 0 || degLatDatum == 90 || degLatDatum == -90)
      psi = phi;
    else
      psi = Math.atan((1 - e0) * Math.tan(phi));

    // tan(lambda) is infinite at plus or minus 90 degrees, so x is set to 0 and y takes the full
    // radius of the parallel directly.
    if (degLonDatum == 90 || degLonDatum == -90) { // [-180..180]
      x = 0;
      y = Math.abs(a0 * b0 / Math.sqrt(b0 * b0 + a0 * a0 *
                                       Math.pow(Math.tan(psi), 2)));
    } else {
      // With r = ab/sqrt(b^2 + a^2 tan^2 psi) as the distance from the polar axis, x = r
      // cos(lambda) is written as r/sqrt(1 + tan^2 lambda); the abs calls leave the signs to the
      // quadrant checks below.
      x = Math.abs(a0 * b0 / Math.sqrt((1.0 + Math.pow(Math.tan(lambda), 2)) *
                                       (b0 * b0 + a0 * a0 * Math.pow(Math.tan(psi), 2))));
      y = Math.abs(x * Math.tan(lambda));
    }

    // The cosine is negative beyond plus or minus 90 degrees and the sine is negative west of 0,
    // so longitude -120 makes both x and y negative.
    if (degLonDatum < -90 || degLonDatum > 90)
      x = -x;

    if (degLonDatum < 0)
      y = -y;

    // At the poles tan(psi) is infinite, so z is set to plus or minus b; otherwise z = r tan(psi).
    if (degLatDatum == 90)
      z = b0;
    else if (degLatDatum == -90)
      z = -b0;
    else
      z = Math.tan(psi) * Math.sqrt(a0 * a0 * b0 * b0 /
                                    (b0 * b0 + a0 * a0 * Math.pow(Math.tan(psi), 2)));

    // shift the cartesian coordinates
    x = x - dx;
    y = y - dy;
    z = z - dz;

    // B is the distance from the polar axis after the shift; the shifted point is treated as lying
    // on the WGS84 surface when its latitude is recovered.
    B = Math.sqrt((x * x) + (y * y));

    psiWgs84 = Math.atan(z / B);

    phiWgs84 = Math.atan(Math.tan(psiWgs84) / (1 - e1));

    // atan2 puts longitude back in -180..180 from the signs of x and y.
    lambdaWgs84 = Math.atan2(y, x);

    degLatWgs84 = Math.toDegrees(phiWgs84);
    degLonWgs84 = Math.toDegrees(lambdaWgs84);
  }

  /** Assumes degLatWgs84 and degLonWgs84 already set; sets degLatDatum
      and degLonDatum. */
  public void translateLatLonToDatum() {

    // Same algorithm as translateLatLonToWgs84() with the ellipsoids
    // swapped and the datum shift sign reversed.

    double phi, phiWgs84, lambda, lambdaWgs84;
    // Mirror of translateLatLonToWgs84: WGS84 is the source ellipsoid (a0, f0), the datum is the
    // target (a1, f1), and the datum shift is subtracted rather than added.
    phi = Math.toRadians(degLatWgs84);
    lambda = Math.toRadians(degLonWgs84);

    if (iDatum == WGS84) {
      degLatDatum = degLatWgs84;
      degLonDatum = degLonWgs84;
      return;
    }

    double a0, f0, a1, f1, x0, y0, z0, dx, dy, dz, b0, e0, b1, e1;
    double psi, x, y, z, psiWgs84, B;

    a1 = EllipsoidDatum.a(iDatum);
    f1 = EllipsoidDatum.f(iDatum);

    a0 = EllipsoidDatum.a(WGS84);
    f0 = EllipsoidDatum.f(WGS84);

    x0 = EllipsoidDatum.dx(iDatum);
    y0 = EllipsoidDatum.dy(iDatum);
    z0 = EllipsoidDatum.dz(iDatum);

    // With x - dx below, the datum's shift is removed here, whereas translateLatLonToWgs84 negates
    // it first and so adds it.
    dx = x0;
    dy = y0;
    dz = z0;

    b0 = a0 * (1 - f0);
    e0 = 2 * f0 - f0 * f0;
    b1 = a1 * (1 - f1);
    e1 = 2 * f1 - f1 * f1;

    // geocentric latitude: tan psi = (1 - e^2) tan phi
    if (degLatWgs84 == 0 || degLatWgs84 == 90 || degLatWgs84 == -90)
      psi = phi;
    else
      psi = Math.atan((1 - e0) * Math.tan(phi));

    if (degLonWgs84 == 90 || degLonWgs84 == -90) { // [-180..180]
      x = 0;
      y = Math.abs(a0 * b0 / Math.sqrt(b0 * b0 + a0 * a0 *
                                       Math.pow(Math.tan(psi), 2)));
    } else {
      x = Math.abs(a0 * b0 / Math.sqrt((1.0 + Math.pow(Math.tan(lambda), 2)) *
                                       (b0 * b0 + a0 * a0 * Math.pow(Math.tan(psi), 2))));
      y = Math.abs(x * Math.tan(lambda));
    }

    if (degLonWgs84 < -90 || degLonWgs84 > 90)
      x = -x;

    if (degLonWgs84 < 0)
      y = -y;

    if (degLatWgs84 == 90)
      z = b0;
    else if (degLatWgs84 == -90)
      z = -b0;
    else
      z = Math.tan(psi) * Math.sqrt(a0 * a0 * b0 * b0 /
                                    (b0 * b0 + a0 * a0 * Math.pow(Math.tan(psi), 2)));

    // shift the cartesian coordinates
    x = x - dx;
    y = y - dy;
    z = z - dz;

    B = Math.sqrt((x * x) + (y * y));

    psiWgs84 = Math.atan(z / B);

    phiWgs84 = Math.atan(Math.tan(psiWgs84) / (1 - e1));

    lambdaWgs84 = Math.atan2(y, x);

    degLatDatum = Math.toDegrees(phiWgs84);
    degLonDatum = Math.toDegrees(lambdaWgs84);
  }

  /**
   * Changes the stored datum and zone persistently before answering, so later zone-forced getters
   * use the new zone as well.
   */
  public double easting(int iZone, char cZone, int iDatum) {
    if (this.iDatum != iDatum) {
      setDatum(iDatum);
      this.utmDatum = this.utmDatumZone = null;
    }

    if (this.iZone != iZone || this.cZone != cZone) {
      this.cZone = cZone;
      this.iZone = iZone;
      // UTM in the new zone is calculated lazily later
      this.utmWgs84Zone = this.utmDatumZone = null;
    }

    // given datum, given zone
    return utmDatumZone().easting();
  }

  /**
   * Only the zone is changed here; the datum stays as it was because the answer is in WGS84.
   */
  public double easting(int iZone, char cZone) {
    if (this.iZone != iZone || this.cZone != cZone) {
      this.cZone = cZone;
      this.iZone = iZone;
      // UTM in the new zone is calculated lazily later
      this.utmWgs84Zone = this.utmDatumZone = null;
    }

    // WGS84, given zone
    return utmWgs84Zone().easting();
  }

  /**
   * Northing counterpart of easting(iZone, cZone, iDatum), with the same persistent datum and zone
   * change.
   */
  public double northing(int iZone, char cZone, int iDatum) {
    if (this.iDatum != iDatum) {
      setDatum(iDatum);
      this.utmDatum = this.utmDatumZone = null;
    }

    if (this.iZone != iZone || this.cZone != cZone) {
      this.cZone = cZone;
      this.iZone = iZone;
      // UTM in the new zone is calculated lazily later
      this.utmWgs84Zone = this.utmDatumZone = null;
    }

    // given datum, given zone
    return utmDatumZone().northing();
  }

  /**
   * Northing counterpart of easting(iZone, cZone), leaving the datum unchanged.
   */
  public double northing(int iZone, char cZone) {
    if (this.iZone != iZone || this.cZone != cZone) {
      this.cZone = cZone;
      this.iZone = iZone;
      // UTM in the new zone is calculated lazily later
      this.utmWgs84Zone = this.utmDatumZone = null;
    }

    // WGS84, given zone
    return utmWgs84Zone().northing();
  }

  public String toString() {
    // Formats with the default locale and at most 5 decimals for both the WGS84 and datum pairs.
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setMaximumFractionDigits(5);
    return "WGS84 lat " + nf.format(degLatWgs84) + " lon " +
      nf.format(degLonWgs84) +
      ", DATUM lat " + nf.format(degLatDatum) + " lon " +
      nf.format(degLonDatum);
  }

  public GpsPoint() {}

  /**
   * Links both directions; a null argument clears only this side, and any earlier neighbour keeps
   * its old link.
   */
  public void setGpsPointPrev(GpsPoint gpsPrev) {
    setGpsPointPrevOnly( gpsPrev);
    if (null != gpsPrev)
      gpsPrev.setGpsPointNextOnly(this);
  }

  public void setGpsPointNext( GpsPoint gpsNext) {
    setGpsPointNextOnly( gpsNext);
    if (null != gpsNext)
      gpsNext.setGpsPointPrevOnly( this);
  }

  /**
   * Sets only this side of the link; the setGpsPointPrev and setGpsPointNext methods use these to
   * avoid calling each other back.
   */
  public void setGpsPointPrevOnly(GpsPoint gpsPrev) {
    this.gpsPrev = gpsPrev;
  }
  public void setGpsPointNextOnly( GpsPoint gpsNext) {
    this.gpsNext = gpsNext;
  }

  /**
   * Brings the angle into 0..2 pi, e.g. -pi/2 becomes 3 pi/2.
   */
  public double bearingInRange(double bearing) {
    while (bearing < 0)
      bearing += 2 * Math.PI;
    while (bearing > 2 * Math.PI)
      bearing -= 2 * Math.PI;
    return bearing;
  }

  public double bearingToNext() {
    if (null == gpsNext)
      return 0;
    // atan2(dEast, dNorth) measures clockwise from grid north, so a neighbour 100 m due east gives
    // pi/2; a missing neighbour returns 0, which reads the same as due north.
    double bearing = Math.atan2(gpsNext.easting() - easting(),
                                gpsNext.northing() - northing());
    return bearingInRange(bearing);
  }

  public double bearingToPrev() {
    if (null == gpsPrev)
      return 0;
    double bearing = Math.atan2(gpsPrev.easting() - easting(),
                                gpsPrev.northing() - northing());
    return bearingInRange(bearing);
  }

  /**
   * English language with the AU country code, giving the formatter a fixed locale independent of
   * the machine default.
   */
  protected static final Locale localeAu  = new Locale(
            Locale.ENGLISH.getLanguage(), "AU");

  protected static DecimalFormat nfEn = null;

  /**
   * Created once and shared by all points; the pattern "0" drops decimals, so 334512.6 is written
   * as "334513".
   */
  protected static DecimalFormat nfEn() {
    if (null != nfEn)
      return nfEn;
    nfEn = (DecimalFormat)NumberFormat.getNumberInstance(localeAu);
    // whole numbers only:
    nfEn.applyPattern("0");
    return nfEn;
  }

  public String strVgpsWaypoint(int iDatum) {
    // Tab-separated record of W, name, description, timestamp, zone number, zone letter, easting
    // and northing; the timestamp uses the default time zone, and a missing timestamp prints as
    // the epoch.
    DateFormat dfData =
      new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    String strTimestamp = dfData.format(new Date(msTime()));

    // easting(iDatum) may switch the point's datum first, so the zone getters that follow run in
    // that same datum.
    String strEastNorth =
      GpsPoint.nfEn().format(easting(iDatum))
      + '\t'
      + GpsPoint.nfEn().format(northing(iDatum));

    return "W" // Type
      + '\t'
      + sDesc06() // Name
      + '\t'
      + sDesc19() // Description
      + '\t'
      + strTimestamp // Date
      + '\t'
      + iZone(iDatum)
      + '\t'
      + cZone(iDatum)
      + '\t'
      + strEastNorth;
  }

}
