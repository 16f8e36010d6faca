package au.com.fendelix.gps;

public class Geometry
{
    /**
     * Plain planar distance in the same units as the inputs. Example: (0,0) to (3,4) gives 5.
     */
    public static double Distance( double east1, double north1,  double east2, double  north2)
    {
        double deltaeast = east2-east1;
        double deltanorth = north2-north1;
        return Math.sqrt(deltaeast*deltaeast + deltanorth*deltanorth);
    }

    // Bearing is given is degrees from N =0
    // x is east (east1, east2), y is north (north1, north2)
    //if x1 =x2 and y1<y2 --> 0
    //if x1 = x2 and y1>y2 --> 180
    //if x1<x2 and y1=y2 --> 90
    //if x1>x2 and y1=y2 --> 270
    //if x1<x2 and y1<y2 --> between 0 and 90
    //if x1>x2 and y1<y2 --> between 270 and 360
    //if x1<x2 and y1>y2 --> between 90 and 180
    //if x1>x2 and y1>y2 --> between 180 and 270
    //if x1=x2 and y1=y2 --> 0
    public static double Bearing(double east1, double north1,  double east2,  double north2)
    {
        // atan2 takes (east, north) rather than (y, x), so 0 is north and angles grow clockwise.
        // Example: a point due east gives atan2(1,0) = 90.
        double bearing = Math.atan2(east2-east1, north2-north1) * 180 / Math.PI;
        while (bearing < 0) bearing += 360;
        while (bearing > 360) bearing -= 360;
        // The result lies in [0, 360]; a bearing of exactly 360 is not folded to 0.
        return bearing;
    }

    public static double radBearing(double east1, double north1,  double east2,  double north2)
    {
        // Same convention as Bearing but in radians, in [0, 2*PI]. Equal points give 0.
        double bearing = Math.atan2(east2-east1, north2-north1);
        while (bearing < 0) bearing += 2*Math.PI;
        while (bearing > 2*Math.PI) bearing -= 2*Math.PI;
        return bearing;
    }

    /**
     * Compute the intersection between the line segments (x1,y1)-(x2,y2)
     * and (X1,Y1)-(X2,Y2), the second segment having length T12.
     * The returned value contains
     * - the point of intersection (x1,y1)
     * - t1, the distance from (X1,Y1) to the point of intersection
     * - tfParallel, true if the two segments are parallel
     * - tfIntersect1, true if the two segments intersect
     * - for overlapping segments, an end point of the overlap
     *
     * @param x1 first point of one line segment
     * @param y1
     * @param x2 second point of one line segment
     * @param y2
     * @param X1 first point of the second line segment
     * @param Y1
     * @param X2 second point of the second line segment
     * @param Y2
     * @param T12 length of the second line segment
     * @return the object returned contains a point and two flags
     */
    public static Intersection calcIntersection(long x1, long y1, long x2, long y2, long X1, long Y1, long X2, long Y2, long T12 )
    {
        // Every return path sets tfParallel, tfIntersect1, x1, y1 and t1. x2, y2 and t2 are never
        // set here.
        Intersection X = new Intersection();
        long Ymin = (Y1<Y2) ? Y1 : Y2;
        long Ymax = (Y1>Y2) ? Y1 : Y2;
        long ymin = (y1<y2) ? y1 : y2;
        long ymax = (y1>y2) ? y1 : y2;
        long Xmin = (X1<X2) ? X1 : X2;
        long Xmax = (X1>X2) ? X1 : X2;
        long xmin = (x1<x2) ? x1 : x2;
        long xmax = (x1>x2) ? x1 : x2;

        if( x1==x2 )
        {
            // The first segment is a single point, so it is reported as parallel and not
            // intersecting.
            if( y1==y2 )
            {
                X.tfParallel = true;
                X.tfIntersect1 = false;
                X.x1 = x1;
                X.y1 = y1;
                X.t1 = 0;
                return(X);
            }
            //if we get to here, then x1=x2, y1<>y2
            if( X1==X2 )
            {
                X.tfParallel = true;
                if( Y1==Y2 )
                {
                    X.tfIntersect1 = false;
                    X.x1 = X1;
                    X.y1 = Y1;
                    X.t1 = 0;
                    return(X);
                }
                // both lines are vertical: they only meet if they share the
                // same x and their y ranges overlap
                if( X1==x1 )
                {
                    // The y ranges do not overlap, so the collinear vertical segments do not meet.
                    if( Ymin>ymax || Ymax<ymin )
                    {
                        X.tfIntersect1 = false;
                        X.x1 = X1;
                        X.y1 = Y1;
                        X.t1 = 0;
                        return(X);
                    }
                    X.tfIntersect1 = true;
                    X.x1 = X1;
                    // Y1 lies on the first segment below its upper end, so the overlap starts at
                    // (X1,Y1) with t1 = 0.
                    if( Y1>=ymin && Y1<ymax )
                    {
                        X.y1 = Y1;
                        X.t1 = 0;
                        return(X);
                    }
                    if( Y1<ymin )
                    {
                        X.y1 = ymin;
                        // Y1 < ymin <= Ymax with Y1 being an end, so Y2 > Y1 and the division is
                        // nonzero. Long division truncates t1.
                        X.t1 = (X.y1-Y1)*T12/(Y2-Y1);
                        return(X);
                    }
                    //if you get to here, then Y1>=ymax
                    X.y1 = ymax;
                    X.t1 = (Y1-X.y1)*T12/(Y1-Y2);
                    return(X);
                }
                X.tfIntersect1 = false;
                X.x1 = X1;
                X.y1 = Y1;
                X.t1 = 0;

                return(X);
            }
            //at this stage line1 is vertical [x1,x1] and line 2 is not
            X.tfParallel = false;
            X.x1 = x1;
            // The cast to double avoids integer division. X2 != X1 holds on this path.
            double M = ((double)Y2-Y1) / (X2-X1);
            X.y1 = Y1+M*(X.x1-X1);
            // The point must lie inside the bounding boxes of both segments. Because both are
            // straight, this is the same as lying on both segments.
            if( X.x1<Xmin || X.x1>Xmax  ||  X.y1<Ymin || X.y1>Ymax
                    || X.x1<xmin || X.x1>xmax  ||  X.y1<ymin || X.y1>ymax )
            {
                X.tfIntersect1 = false;
                X.t1 = 0;
            } else {
                X.tfIntersect1 = true;
                // t1 scales T12 by the fraction along x. Example: X1=0, X2=10, T12=20, x=5 gives
                // t1=10.
                X.t1 = (X.x1-X1)*T12/(X2-X1);
            }

            return(X);
        }
        // at this stage line1 is not vertical
        if( X1==X2 )
        {
            X.tfParallel = false;
            //line 2 is vertical [X1,X1] and line 1 is not
            X.x1 = X1;
            // x2 != x1 holds on this path, so the slope is finite.
            double m = ((double)y2-y1) / (x2-x1);
            X.y1 = y1+m*(X.x1-x1);
            if( X.x1<Xmin || X.x1>Xmax  ||  X.y1<Ymin || X.y1>Ymax
                    || X.x1<xmin || X.x1>xmax  ||  X.y1<ymin || X.y1>ymax )
            {
                X.tfIntersect1 = false;
                X.t1 = 0;
            }
            else
            {
                X.tfIntersect1 = true;
                // A zero-length second segment gets t1 = 0, which avoids dividing by zero.
                if( Y1==Y2 )
                    X.t1 = 0;
                else
                    X.t1 = (X.y1-Y1)*T12/(Y2-Y1);
            }

            return(X);
        }
        //at this stage neither line is vertical
        double m = ((double)y2-y1) / (x2-x1);
        double M = ((double)Y2-Y1) / (X2-X1);
        //here, check whether the lines are parallel
        if( (y2-y1)*(X2-X1)==(Y2-Y1)*(x2-x1) )
        {
            X.tfParallel = true;
            // Collinearity test: (X2,Y2) lies on the line through (x1,y1) with slope
            // (y2-y1)/(x2-x1).
            if( (Y2-y1)*(x2-x1)==(y2-y1)*(X2 - x1) )
            {
                //if you get to here, then the lines are coincident
                if( Xmin>xmax || Xmax<xmin )
                {
                    X.tfIntersect1 = false;
                    X.x1 = X1;
                    X.y1 = Y1;
                    X.t1 = 0;
                    return(X);
                }
                X.tfIntersect1 = true;
                // X1 lies within the x range of the first segment, below its far end, so the
                // overlap end point is (X1,Y1).
                if( X1>=xmin && X1<xmax )
                {
                    X.x1 = X1;
                    X.y1 = Y1;
                    X.t1 = 0;
                    return(X);
                }
                if( X1<xmin )
                {
                    X.x1 = xmin;
                    X.y1 = Y1+M*(X.x1-X1);
                    // The segments are not vertical, so X2 != X1 and this division is valid.
                    X.t1 = (X.x1-X1)*T12/(X2-X1);
                    return(X);
                }

                //if you get to here, then X1 is greater than or equal to xmax
                X.x1 = xmax;
                X.y1 = Y1+M*(X.x1-X1);
                // A horizontal second segment has no rise, so t1 is measured along x.
                if( Y1==Y2 )
                    X.t1 = (X.x1-X1)*T12/(X2-X1);
                else
                    X.t1 = (X.y1-Y1)*T12/(Y2-Y1);
                return(X);
            }
            X.tfIntersect1 = false;
            X.x1 = X1;
            X.y1 = Y1;
            X.t1 = 0;
            return(X);
        }
        X.tfParallel = false;
        //the lines cross. However, the crossing point may lie outside
        //one or both of the segments

        X.x1 = (Y1-y1+m*x1-M*X1) / (m-M);
        X.y1 = Y1+M*(X.x1-X1);
        if( X.x1<Xmin || X.x1>Xmax  ||  X.y1<Ymin || X.y1>Ymax
                || X.x1<xmin || X.x1>xmax  ||  X.y1<ymin || X.y1>ymax )
        {
            X.tfIntersect1 = false;
            X.t1 = 0;
        } else {
            X.tfIntersect1 = true;
            X.t1 = (X.x1-X1)*T12/(X2-X1);
        }
        return(X);
    }


    /**
     * Compute the intersection of a circle with a line segment.
     * The circle is centred at (x,y) with radius r and the line segment lies
     * between L1=(X1,Y1) and L2=(X2,Y2).
     * The points of intersection of the circle with the line through L1 and L2
     * are returned; the flags tfIntersect1 and tfIntersect2 are set if the
     * first and second points of intersection lie on the segment.
     * t1 and t2 are the distances of these points from L1.
     *
     * @param x coordinates of centre of circle
     * @param y
     * @param r radius of circle
     * @param X1 first point of the line
     * @param Y1
     * @param X2 second point of the line
     * @param Y2
     * @param T12 distance from L1 to L2
     * @return the points of intersection and their flags
     */
    public static Intersection calcIntersectionCircleLine(long x, long y, long r, long X1, long Y1, long X2, long Y2, long T12 )
    {
        Intersection X = new Intersection();

        // Shifts to circle-centred coordinates so the circle is x^2 + y^2 = r^2. Every return on
        // the main paths shifts back by (x, y).
        X1 = X1-x;
        X2 = X2-x;
        Y1 = Y1-y;
        Y2 = Y2-y;
        long Ymin = (Y1<Y2) ? Y1 : Y2;
        long Ymax = (Y1>Y2) ? Y1 : Y2;
        long Xmin = (X1<X2) ? X1 : X2;
        long Xmax = (X1>X2) ? X1 : X2;
        if( X1==X2 )
        {
            // vertical line
            X.x1 = X1;
            X.x2 = X1;
            // The vertical line x = X1 misses the circle when |X1| > r. Example: r=3, X1=4 gives
            // 9-16 < 0. The product r*r is long, so a large r can overflow.
            if( r*r - X1*X1<0 )
            {
                X.tfIntersect1 = false;
                X.tfIntersect2 = false;
                X.y1 = 0;
                X.y2 = 0;
                X.x1 = X.x1 + x;
                X.y1 = X.y1 + y;
                X.x2 = X.x2 + x;
                X.y2 = X.y2 + y;
                X.t1 = 0;
                X.t2 = 0;
                return(X);
            }
            double s = Math.sqrt(r*r-X1*X1);
            // Orders the two points so that point 1 is the one met first going from L1 to L2.
            if( Y1<Y2 )
            {
                X.y1 = -s;
                X.y2 = s;
            } else {
                X.y1 = s;
                X.y2 = -s;
            }
            if(X.y1<Ymin || X.y1>Ymax )
                X.tfIntersect1 = false;
            else
                X.tfIntersect1 = true;

            if(X.y2<Ymin || X.y2>Ymax )
                X.tfIntersect2 = false;
            else
                X.tfIntersect2 = true;

            if( Y1==Y2)
            {
                X.t1 = 0;
                X.t2 = 0;
            } else {
                // Example: Y1=-10, Y2=10, T12=20, y=-3 gives t1 = 20*7/20 = 7.
                X.t1 = T12*(X.y1-Y1)/(Y2-Y1);
                X.t2 = T12*(X.y2-Y1)/(Y2-Y1);
            }
            X.x1 = X.x1+x;
            X.y1 = X.y1+y;
            X.x2 = X.x2+x;
            X.y2 = X.y2+y;
            return(X);
        }
        // Uses y = Mx + C. Substituting into x^2 + y^2 = r^2 gives (1+M^2)x^2 + 2MCx + C^2 - r^2 =
        // 0. b24ac2 is the discriminant divided by 4.
        double M = (double)(Y2-Y1)/(X2-X1);
        double M1 = 1 + M*M;
        double C = Y1 - M*X1;
        double b24ac2 = r*r*M1 - C*C;
        // Here the points stay unset at 0 and are not shifted back by the centre, unlike the
        // vertical case.
        if( b24ac2<0 )
        {
            X.tfIntersect1 = false;
            X.tfIntersect2 = false;
            return(X);
        }
        double b24ac = Math.sqrt(b24ac2);
        // Point 1 is again taken as the one nearer L1 in the direction of travel.
        if( X1<X2 )
        {
            X.x1 = (-M*C-b24ac)/M1;
            X.x2 = (-M*C+b24ac)/M1;
        } else {
            X.x1 = (-M*C+b24ac)/M1;
            X.x2 = (-M*C-b24ac)/M1;
        }
        X.y1 = M*X.x1 + C;
        X.y2 = M*X.x2 + C;
        // t1 and t2 can be negative or exceed T12 when the point lies outside the segment. Only
        // the flags show whether they lie on it.
        X.t1 = T12*(X.x1-X1)/(X2-X1);
        X.t2 = T12*(X.x2-X1)/(X2-X1);
        if(X.x1<Xmin || X.x1>Xmax || X.y1<Ymin || X.y1>Ymax )
            X.tfIntersect1 = false;
        else
            X.tfIntersect1 = true;
        if(X.x2<Xmin || X.x2>Xmax || X.y2<Ymin || X.y2>Ymax )
            X.tfIntersect2 = false;
        else
            X.tfIntersect2 = true;

        X.x1 = X.x1+x;
        X.y1 = X.y1+y;
        X.x2 = X.x2+x;
        X.y2 = X.y2+y;

        return(X);
    }


    /**
     * Compute the intersection of a circular arc with a line segment,
     * IGNORING any points of intersection that fall outside the arc.
     * The points of intersection with the full circle are computed with
     * calcIntersectionCircleLine, then each flag is cleared if the bearing
     * of its point from the centre is not between bL and bH.
     *
     * @param x coordinates of centre of circle
     * @param y
     * @param r  radius of circle
     * @param bL bearing of the radius, start of arc, in degrees range 0-360
     * @param bH bearing of the radius, finish of arc, in degrees range 0-360
     * @param X1 first point of second line
     * @param Y1
     * @param X2 second point of second line
     * @param Y2
     * @param T12 distance from (X1,Y1) to (X2,Y2)
     * @return the points of intersection and their flags
     */
    public static Intersection calcIntersectionArcLine(
            long x, long y, long r,
            long bL, long bH,
            long X1, long Y1, long X2, long Y2, long T12 )
    {
        // Points that miss the segment are already unflagged, so only the flagged ones need the
        // bearing test.
        Intersection X = calcIntersectionCircleLine(x, y, r, X1, Y1, X2, Y2, T12 );

        if( !X.tfIntersect1 && !X.tfIntersect2) return(X);

        // check whether the obtained points lie within the sector boundary.
        if( bH<bL ) bH = bH + 360;

        if( X.tfIntersect1 )
        {
            // The bearing is truncated to whole degrees before comparing it with bL and bH.
            long b1 = (long) Bearing( x, y, X.x1, X.y1);
            // Moves a bearing past north into the unwrapped range. Example: 10 becomes 370 when
            // bL=315.
            if( b1<bL ) b1 = b1 + 360;
            if( b1>bH ) X.tfIntersect1 = false;
        }
        if( X.tfIntersect2 )
        {
            long b2 = (long) Bearing( x, y, X.x2, X.y2);
            if( b2<bL ) b2 = b2 + 360;
            if( b2>bH ) X.tfIntersect2 = false;
        }
        return(X);
    }

    /**
     * Keeps the flagged point with the smallest t as point 1 and the one with the largest t as
     * point 2 across all merged results. A null X starts empty; a null Xnew leaves X unchanged.
     */
    public static Intersection mergeIntersection(Intersection X, Intersection Xnew)
    {
        if( X == null ) X = new Intersection();
        if( Xnew == null) return(X);
        if( Xnew.tfIntersect1)
        {
            if( (!X.tfIntersect1) || (Xnew.t1<X.t1) )
            {
                X.tfIntersect1 = true;
                X.x1 = Xnew.x1;
                X.y1 = Xnew.y1;
                X.t1 = Xnew.t1;
            }
            // A single new point can become both the first and the last point.
            if( (!X.tfIntersect2) || (Xnew.t1 > X.t2) )
            {
                X.tfIntersect2 = true;
                X.x2 = Xnew.x1;
                X.y2 = Xnew.y1;
                X.t2 = Xnew.t1;
            }
        }
        if( Xnew.tfIntersect2)
        {
            if( (!X.tfIntersect1) || (Xnew.t2<X.t1) )
            {
                X.tfIntersect1 = true;
                X.x1 = Xnew.x2;
                X.y1 = Xnew.y2;
                X.t1 = Xnew.t2;
            }
            if( (!X.tfIntersect2) || (Xnew.t2 > X.t2) )
            {
                X.tfIntersect2 = true;
                X.x2 = Xnew.x2;
                X.y2 = Xnew.y2;
                X.t2 = Xnew.t2;
            }
        }
        return(X);
    }

    /**
     * @param x coordinates of centre of circle (meters)
     * @param y (meters)
     * @param bearingLow bearing of the start of the 90 degree sector, in degrees
     * @param radius radius of the sector (meters)
     * @param X1 first point of second line (meters)
     * @param Y1
     * @param X2 second point of second line (meters)
     * @param Y2
     * @param T12 distance from X(1) to X(2) (meters)
     * @return the first and last points at which the line crosses the
     * sector boundary, with flags set if they were found.
     */
    public static Intersection calcIntersectionSectorLine(double x, double y,  double bearingLow, long radius,
                                                          long X1, long Y1, long X2, long Y2, long T12 )
    {
        // Truncates the bearing to a whole degree; the sector always spans bL to bL+90.
        short bL = (short) bearingLow;

        // grace distances around the sector edges and apex
        long lngFaiAngleGrace = 100;
        // Radius of the circle around the apex used in place of the sharp corner.
        long lngFaiApexGrace =  400;

        // The corner points are pulled in by the angle grace along each radial edge, at bearings
        // bL and bL+90.
        double dxL = x + (radius-lngFaiAngleGrace)*Math.sin(bL*Math.PI/180);
        double dyL = y + (radius-lngFaiAngleGrace)*Math.cos(bL*Math.PI/180);
        double dxH = x + (radius-lngFaiAngleGrace)*Math.sin((90+bL)*Math.PI/180);
        double dyH = y + (radius-lngFaiAngleGrace)*Math.cos((90+bL)*Math.PI/180);
        // Each edge is offset sideways by the grace distance. Together with the corner circles
        // this rounds the sector's corners.
        double dxLk = dxL - lngFaiAngleGrace*Math.cos(bL*Math.PI/180);
        double dyLk = dyL + lngFaiAngleGrace*Math.sin(bL*Math.PI/180);
        double dxL0 = x - lngFaiAngleGrace*Math.cos(bL*Math.PI/180);
        double dyL0 = y + lngFaiAngleGrace*Math.sin(bL*Math.PI/180);
        double dxHk = dxH + lngFaiAngleGrace*Math.cos((90+bL)*Math.PI/180);
        double dyHk = dyH - lngFaiAngleGrace*Math.sin((90+bL)*Math.PI/180);
        double dxH0 = x + lngFaiAngleGrace*Math.cos((90+bL)*Math.PI/180);
        double dyH0 = y - lngFaiAngleGrace*Math.sin((90+bL)*Math.PI/180);
        //*** Detect intersection of the line with curve limites:
        Intersection X = new Intersection();
        Intersection Xnew = new Intersection();

//*** detect intersection with the faiApexGrace circle
        if( lngFaiApexGrace > 0)
        {
            Xnew = calcIntersectionCircleLine((long) x, (long) y,
                    lngFaiApexGrace,
                    X1, Y1, X2, Y2, T12);
            // The merge order does not matter: the result keeps only the extreme t values.
            X = mergeIntersection(X, Xnew);
        }

// *** detect intersection with the faiAngle circles
        if( lngFaiAngleGrace > 0)
        {
            // *** detect intersection with the left 'k' circle
            Xnew = calcIntersectionCircleLine((long) dxL, (long) dyL,
                    lngFaiAngleGrace,
                    X1, Y1, X2, Y2, T12);
            X = mergeIntersection(X, Xnew);
        }

        if( lngFaiAngleGrace > 0)
        {
            // *** detect intersection with the right 'k' circle
            Xnew = calcIntersectionCircleLine((long) dxH, (long) dyH,
                    lngFaiAngleGrace,
                    X1, Y1, X2, Y2, T12);
            X = mergeIntersection(X, Xnew);
        }

        // *** detect intersection with the outer arc
        Xnew = calcIntersectionArcLine((long) x, (long) y, radius,
                (long) bL, (long) bL+90,
                X1, Y1, X2, Y2, T12);
        X = mergeIntersection(X, Xnew);

//*** detect intersection with the left radial line of the courbe limites
        if( lngFaiAngleGrace > 0)
        {
            // *** detect intersection with the vertical limit of left 'k' circle
            Xnew = calcIntersection((long) dxL0, (long) dyL0,
                    (long) dxLk, (long) dyLk,
                    X1, Y1, X2, Y2, T12);
        } else {
            // *** detect intersection with the left radial line limit
            Xnew = calcIntersection((long) x, (long) y, (long) dxL, (long) dyL,
                    X1, Y1, X2, Y2, T12);
        }
        X = mergeIntersection(X, Xnew);

//*** detect intersection with the right radial line of the courbe limites
        if( lngFaiAngleGrace > 0)
        {
            // *** detect intersection with the vertical limit of right 'k' circle
            Xnew = calcIntersection((long) dxH0, (long) dyH0,
                    (long) dxHk, (long) dyHk,
                    X1, Y1, X2, Y2, T12);
        } else {
            // *** detect intersection with the right radial line limit
            Xnew = calcIntersection((long) x, (long) y, (long) dxH, (long) dyH,
                    X1, Y1, X2, Y2, T12);
        }
        X = mergeIntersection(X, Xnew);

        return(X);
    }

    public static Line calcPerpendicularLine(double x, double y, double radBearingPerp, double length)
    {
        // The line is centred on (x, y) and runs at right angles to radBearingPerp. Its ends lie
        // length/2 either side.
        double radBearing1 = radBearingPerp + Math.PI/2;
        double radBearing2 = radBearingPerp - Math.PI/2;
        double x1 = x + (length/2)*Math.sin(radBearing1);
        double y1 = y + (length/2)* Math.cos(radBearing1);
        double x2 = x + (length/2)*Math.sin(radBearing2);
        double y2 = y + (length/2)* Math.cos(radBearing2);
        Line l = new Line(x1,y1,x2,y2);
        return l;
    }
    public static GpsLine calcPerpendicularGpsLine(GpsPoint gp, double radBearingPerp, double length)
    {
        // A null point gives a null line rather than an exception.
        if( gp == null) return null;
        double radBearing1 = radBearingPerp + Math.PI/2;
        double radBearing2 = radBearingPerp - Math.PI/2;
        Utm u = gp.utmWgs84Zone();
        double x1 = u.easting() + (length/2)*Math.sin(radBearing1);
        double y1 = u.northing() + (length/2)* Math.cos(radBearing1);
        double x2 = u.easting() + (length/2)*Math.sin(radBearing2);
        double y2 = u.northing() + (length/2)* Math.cos(radBearing2);
        GpsPoint gp1 = new GpsPoint();
        GpsPoint gp2 = new GpsPoint();
        // Both ends keep the zone and datum of gp, so the offsets are applied in that UTM grid.
        gp1.setUtm( u.iZone(), u.cZone(), x1, y1, u.iDatum() );
        gp2.setUtm( u.iZone(), u.cZone(), x2, y2, u.iDatum() ); 
        GpsLine l = new GpsLine(gp1, gp2);
        return l;
    }
    
    public static Line calcLine(double x, double y, double dblBearing, double length)
    {
        Line l = new Line();
        l.x1 = x;
        l.y1 = y;
        // The bearing is in degrees clockwise from north, so sin gives the east offset and cos
        // gives the north offset.
        l.x2 = x + length*Math.sin(dblBearing*Math.PI/180);
        l.y2 = y + length* Math.cos(dblBearing*Math.PI/180);
        return l;
    }

    public static Line calcAutoLine(long x, long y, double dblBearing, long length)
    {
        Line l = new Line();
        l.x1 = x;
        l.y1 = y;
        // Unlike calcLine, dblBearing here is in radians, and the offsets are truncated to whole
        // units.
        l.x2 = x + (long) (length*Math.sin(dblBearing));
        l.y2 = y + (long) (length* Math.cos(dblBearing));
        return l;
    }
}
