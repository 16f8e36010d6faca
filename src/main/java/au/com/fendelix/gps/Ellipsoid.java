package au.com.fendelix.gps;

/**
 * A reference ellipsoid approximating the shape of the Earth.
 */
class Ellipsoid {
  /** simplified naming convention for the ellipsoid */
  public String name;

  /** semi-major axis in metres */
  public double a;

  /** 1/flattening */
  public double invf;


  /** Standard constructor.
   *
   * @param name: simplified name for this ellipsoid
   * @param a: semi-major axis in metres
   * @param invf: 1/flattening
  */
  public Ellipsoid(String name, double a, double invf) {
    // The flattening itself is 1/invf, so invf must not be zero.
    this.name=name;
    this.a=a;
    this.invf=invf;
  }
}
