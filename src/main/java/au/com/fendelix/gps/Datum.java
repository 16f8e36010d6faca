package au.com.fendelix.gps;

/**
 * A geodetic datum: a reference ellipsoid together with the geocentric
 * displacement of its local Cartesian coordinate system.
 */
class Datum {
  /** simplified naming convention for the datum */
  public String name;

  /** index of the ellipsoid which generates the Cartesian coordinates */
  public int ellipsoid;

  /** geocentric displacement to convert from local Cartesian coordinates to centre of Earth Cartesian coordinates */
  public int dx, dy, dz;

  /** Standard constructor.
   *
   * @param name: simplified name for this datum
   * @param ellipsoid: index of the ellipsoid
   * @param dx: geocentric displacement parameter in x
   * @param dy: geocentric displacement parameter in y
   * @param dz: geocentric displacement parameter in z
  */
  public Datum(String name, int ellipsoid, int dx, int dy, int dz) {
    // The ellipsoid is stored as an index into EllipsoidDatum.arEllipsoid(), not as an object.
    this.name=name;
    this.ellipsoid=ellipsoid;
    this.dx=dx;
    this.dy=dy;
    this.dz=dz;
  }

  /**
   * Return a name of the datum.
   * @return (String) simplified name of the datum.
  */
  public String toString() {
    return name;
  }

  /**
   * Detailed summary of datum in string form, suitable for users.
  */
  public String strSummary() {
    // Throws ArrayIndexOutOfBoundsException if the ellipsoid index is outside the ellipsoid array.
    Ellipsoid e = EllipsoidDatum.arEllipsoid()[ellipsoid];
    return
      "Datum: "+name+'\n'
      +"Ellipsoid: "+e.name+'\n'
      +"  a = "+e.a+'\n'
      +"  f = 1/"+e.invf+'\n'
      +"Geocentric displacement: \n"
      +" dx = "+dx+'\n'
      +" dy = "+dy+'\n'
      +" dz = "+dz;
  }
}
