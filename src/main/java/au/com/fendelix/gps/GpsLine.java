/*
 * A Line whose two ends are GpsPoints in one UTM zone and datum. Ends come either from given
 * points, or from eastings and northings that setPoint1 and setPoint2 turn into points in this
 * line's zone and datum; paint draws the segment in red.
 */
package au.com.fendelix.gps;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public class GpsLine extends Line
{
    public GpsLine(GpsPoint p1, GpsPoint p2)
    {
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * Field initializers have already set the default zone and datum; they are overwritten here
     * before setPoint1 and setPoint2 run, because those calls read them.
     */
    public GpsLine(Line l, int iZone, char cZone, int idDatum)
    {
        this.iZone = iZone;
        this.cZone = cZone;
        this.idDatum = idDatum;
        setPoint1( l.getEasting1(), l.getNorthing1());
        setPoint2( l.getEasting2(), l.getNorthing2());
    }

    /**
     * Override super class getEasting: return the easting of the GpsPoint
     */
    public double getEasting1()
    {
        // A missing point is created and kept, so later reads and setPoint1 work on that same
        // object.
        if( p1 == null) p1 = new GpsPoint();
        return p1.easting();
    }
    public double getEasting2()
    {
        if( p2 == null) p2 = new GpsPoint();
        return p2.easting();
    }
    public double getNorthing1()
    {
        if( p1 == null) p1 = new GpsPoint();
        return p1.northing();
    }
    public double getNorthing2()
    {
        if( p2 == null) p2 = new GpsPoint();
        return p2.northing();
    }
    protected GpsPoint p1;
    protected GpsPoint p2;
    /**
     * These defaults stay in force for lines built from two GpsPoints, since that constructor
     * copies no zone or datum from the points.
     */
    protected int iZone = 56;
    protected int iZone() { return iZone; }    //mga coordinate zone
    protected char cZone = 'J';
    protected char cZone() { return cZone; }  //mga coordinate zone letter
    protected int idDatum = GpsPoint.WGS84;
    protected int idDatum() { return idDatum; }

    /**
     * Set a point of the line from an easting and northing
     * in this line's zone and datum
     * @param easting
     * @param northing
     */
    public void setPoint1(double easting, double northing)
    {
        if( p1 == null) p1 = new GpsPoint();
        p1.setUtm(iZone(), cZone(), easting, northing, idDatum());
    }
    public void setPoint2(double easting, double northing)
    {
        if( p2 == null) p2 = new GpsPoint();
        p2.setUtm(iZone(), cZone(), easting, northing, idDatum());
    }
    public void paint(Graphics2D g)
    {
                        // Raw eastings and northings go straight into user space, so any scaling
                        // to the screen comes from the transform already set on g; both points
                        // must already exist.
                        Line2D line = new Line2D.Double(
                            p1.utmDatumZone().easting(),
                            p1.utmDatumZone().northing(),
                            p2.utmDatumZone().easting(),
                            p2.utmDatumZone().northing() );
                    g.setColor(Color.red);
                    g.draw(line);

    }

}
