/*
 * A circle with a bisector direction held only in radians; the degree accessors convert on each
 * call, so both views stay in step.
 */
package au.com.fendelix.gps;

public class GpsSector extends GpsCircle
{
    protected double radBisector;

    public GpsSector(GpsPoint centre, double radius)
    {
        super(centre, radius);
        radBisector = 0;
    }
    public GpsSector(GpsPoint centre, double radius, double radBisector)
    {
        super(centre, radius);
        this.radBisector = radBisector;
    }

    public double degBisector()
    {
        return radBisector*180/Math.PI;
    }
    /**
     * For example, 90 degrees is stored as PI/2.
     */
    public void setDegBisector(double d)
    {
        radBisector = d*Math.PI/180;
    }
    public double radBisector()
    {
        return radBisector;
    }
    public void setRadBisector(double d)
    {
        radBisector = d;
    }
}
