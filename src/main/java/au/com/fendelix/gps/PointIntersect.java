/*
 * Mutable holder with only public fields and no logic: three flags and two x, y, t value triples.
 */
package au.com.fendelix.gps;

public class PointIntersect {
    public boolean tfIntersect1;
    public boolean tfIntersect2;
    public boolean tfParallel;
    public double x1;
    public double y1;
    public double t1;
    public double x2;
    public double y2;
    public double t2;
}
