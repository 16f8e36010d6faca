/*
 * Pairs a centre GpsPoint with a radius in meters, set by the constructor.
 */
package au.com.fendelix.gps;

public class GpsCircle
{
    public GpsPoint ptCentre;
    public double dblRadius; //in meters

    public GpsCircle(GpsPoint centre, double radius)
    {
        ptCentre = centre;
        dblRadius = radius;
    }

}
