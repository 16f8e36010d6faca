/*
 * Holds one straight segment as two easting/northing pairs; the four-argument constructor stores
 * them through setPoint1 and setPoint2, and the getters hand each coordinate back unchanged, as
 * Intersection.calcIntersection reads them.
 */
package au.com.fendelix.gps;

  //straight line segment between two UTM points
  public class Line{
	//Fields
  	protected double x1, y1;
		protected double x2, y2;

  	public Line(){}
  	public Line(double x1, double y1, double x2, double y2){
  		setPoint1(x1, y1);
  		setPoint2(x2, y2);
  	}
    public double getEasting1(){
      return x1;
    }
    public double getEasting2(){
      return x2;
    }
    public double getNorthing1(){
      return y1;
    }
    public double getNorthing2(){
      return y2;
    }
		public void setPoint1(double easting, double northing){
			this.x1 = easting;
			this.y1 = northing;
		}		
		public void setPoint2(double easting, double northing){
			this.x2 = easting;
			this.y2 = northing;
		}		
  
  }
