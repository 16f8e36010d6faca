package au.com.fendelix.gps;

/**
 * Result holder for intersecting a GPS track segment with circles, arcs, lines and turnpoint
 * sectors. Flag 1 and (x1, y1, t1) describe the earlier crossing along the segment, flag 2 and
 * (x2, y2, t2) the later one; coordinates are UTM metres and times are milliseconds interpolated
 * along the segment.
 */
public class Intersection {
  public boolean tfIntersect1 = false;
  public boolean tfIntersect2 = false;
  public boolean tfParallel = false;
  public boolean tfCoincident = false;
  public double x1, y1;	//utm
	public double t1;			//ms
  public double x2, y2;	//utm
	public double t2;			//ms
	//Constructors	
	public Intersection(){}
	public Intersection(GpsCircle C, GpsLine gL){
		calcIntersection(C, gL);
	}
	public void calcIntersection(GpsCircle C, GpsLine gL){
  	double x = C.ptCentre.easting();
  	double y = C.ptCentre.northing();
  	double r = C.dblRadius;
  	calcIntersectionCircleLine(x, y, r, gL);
  }
  //Operations
  public void calcIntersectionCircleLine(double x, double y, double r, GpsLine gL){
  	//Calculate the intersection of a circle and a finite straight line
  	//assuming x, y, r are in UTM
  	double X1 = gL.p1.easting();
  	double Y1 = gL.p1.northing();
  	double X2 = gL.p2.easting();
  	double Y2 = gL.p2.northing();
  	double T12 = gL.p2.msTime() - gL.p1.msTime();
  	t1 = gL.p1.msTime();
		t2 = gL.p2.msTime();
  	//Subtract x, y from line ends
  	X1 -= x;
  	X2 -= x;
  	Y1 -= y;
  	Y2 -= y;
  	//Find limits of line
  	double Ymin = (Y1 < Y2)?Y1:Y2;
  	double Ymax = (Y1 > Y2)?Y1:Y2;
  	double Xmin = (X1 < X2)?X1:X2;
  	double Xmax = (X1 > X2)?X1:X2;
    // A vertical segment has no finite slope, so it is solved directly for y instead of through y
    // = M.x + C.
    if (X1 == X2){	//Special case of vertical line
      x1 = X1;
      x2 = X1;
      if ((r*r - X1*X1) < 0){
        tfIntersect1 = false;
        tfIntersect2 = false;
        y1 = 0;
        y2 = 0;
        x1 += x;
        y1 += y;
        x2 += x;
        y2 += y;
        return;
      }
      double s = Math.sqrt(r*r - X1*X1);
  		// Point 1 is taken as the root nearer p1 in travel direction, so t1 <= t2 when both lie on
  		// the segment.
  		if (Y1 < Y2){
        y1 = -s;
        y2 = +s;
      }else{
        y1 = +s;
        y2 = -s;
      }
      if (y1 < Ymin || y1 > Ymax)
        tfIntersect1 = false;
      else
        tfIntersect1 = true;
      if (y2 < Ymin || y2 > Ymax)
        tfIntersect2 = false;
      else
        tfIntersect2 = true;
      // A zero-length segment would divide by zero here, so its times stay at the segment's end
      // times.
      if (Y1 != Y2){
				// Time is linear in distance along the segment: with T12 = 1000 ms, Y1 = -50, Y2 =
				// 50 and a crossing at y1 = 0, t1 moves 500 ms past p1's time.
				t1 += T12 * (y1 - Y1)/(Y2 - Y1);
				t2 -= T12 * (Y2 - y2)/(Y2 - Y1);
			}
      x1 += x;
      y1 += y;
      x2 += x;
      y2 += y;
      return;
    }
    //General case: line y = M.x + C
    double M = (Y2 - Y1)/(X2 - X1);
    double M1 = 1 + M*M;
    double C = Y1 - M * X1;
    // Discriminant of (1 + M*M)x*x + 2MCx + C*C - r*r = 0 after dividing by 4; negative means the
    // infinite line misses the circle.
    double b24ac2 = (r*r*M1 - C*C);
    if (b24ac2 < 0){
      tfIntersect1 = false;
      // This early exit leaves x1, y1, x2, y2 untouched and not shifted back by x, y, unlike the
      // vertical case.
      tfIntersect2 = false;
      return;
    }
    double b24ac = Math.sqrt(b24ac2);
    // Roots are ordered by travel direction so point 1 is always the one met first along p1 to p2.
    if (X1 < X2){
    	x1 = (-M*C - b24ac)/M1;
    	x2 = (-M*C + b24ac)/M1;
    }else{
    	x1 = (-M*C + b24ac)/M1;
    	x2 = (-M*C - b24ac)/M1;
    }
    y1 = M*x1 + C;
    y2 = M*x2 + C;
    
		t1 += T12 * (x1 - X1)/(X2 - X1);
		t2 -= T12 * (X2 - x2)/(X2 - X1);
    
    // Roots are on the infinite line; only those within the segment's bounding box lie on the
    // segment itself.
    tfIntersect1 = x1 >= Xmin && x1 <= Xmax &&
        y1 >= Ymin && y1 <= Ymax;
    
    tfIntersect2 = x2 >= Xmin && x2 <= Xmax &&
        y2 >= Ymin && y2 <= Ymax;
    
    x1 += x;
    y1 += y;
    x2 += x;
    y2 += y;
  }
  /**
   * Narrows a circle result to the arc of bearings from bL to bH, in radians, sweeping upward from
   * bL.
   */
  public void calcIntersectionArcLine(double x, double y, double r, double bL, double bH,
  	GpsLine gL){
  	calcIntersectionCircleLine(x, y, r, gL);
  	if (!tfIntersect1 && !tfIntersect2)
  		return;
  	// With bH raised past bL by a full turn, a bearing below bL is raised the same way, so a
  	// single upper-bound test covers arcs that cross bearing zero.
  	if (bH < bL)
  		bH += 2 * Math.PI;		//wrap so that bH is greater than bL
  	if (tfIntersect1){
  		double b_1 = Geometry.radBearing(x, y, x1, y1);
  		if (b_1 < bL)
  			b_1 += 2 * Math.PI;
  		if (b_1 > bH)
  			tfIntersect1 = false;
  	}
  	if (tfIntersect2){
  		double b_2 = Geometry.radBearing(x, y, x2, y2);
  		if (b_2 < bL)
  			b_2 += 2 * Math.PI;
  		if (b_2 > bH)
  			tfIntersect2 = false;
  	}
  }
  /**
   * The points of both lines are rezoned into line1's first point's UTM zone so eastings and
   * northings are comparable across a zone boundary.
   */
  public Intersection(GpsLine line1, GpsLine line2){
    //constructor for intersection of two straight lines in UTM or Lat/Long
    //convert both lines to utm : assume utm entered correct zone
    //pick the zone of the first point for both lines
    GpsPoint pFromLine1 = line1.p1;
    GpsPoint pToLine1 = line1.p2;
    pFromLine1.utmWgs84Zone();
    pToLine1.utmWgs84Zone();
    //rezone line1's second point and both points of line2 to the zone of line1's first point
    int z = line1.p1.utmWgs84Zone().iZone();
    if (line1.p2.utmWgs84Zone().iZone() != z)
      line1.p2.utmWgs84Zone().setZone(z);
    if (line2.p1.utmWgs84Zone().iZone() != z)
      line2.p1.utmWgs84Zone().setZone(z);
    if (line2.p2.utmWgs84Zone().iZone() != z)
      line2.p2.utmWgs84Zone().setZone(z);
    calcIntersection(line1.p1.utmWgs84Zone().easting(), line1.p1.utmWgs84Zone().northing(),
      line1.p2.utmWgs84Zone().easting(), line1.p2.utmWgs84Zone().northing(),
      line2);
  }
  public void calcIntersection(Line line1, GpsLine line2){
    calcIntersection(line1.getEasting1(), line1.getNorthing1(),
      line1.getEasting2(), line1.getNorthing2(),
      line2);
  }
  public void calcIntersection(GpsLine line1, GpsLine line2){
    //convert all to utm in the zone of line1's first point
    GpsPoint pFromLine1 = line1.p1;
    GpsPoint pToLine1 = line1.p2;
    Utm fromUtm1 = pFromLine1.utmWgs84Zone();
    Utm toUtm1 = pToLine1.utmWgs84Zone();
    Utm fromUtm2 = line2.p1.utmWgs84Zone();
    Utm toUtm2 = line2.p2.utmWgs84Zone();
    //Convert
    fromUtm1.setZone(fromUtm1.iZone());
    toUtm1.setZone(fromUtm1.iZone());
    fromUtm2.setZone(fromUtm1.iZone());
    toUtm2.setZone(fromUtm1.iZone());
    //call it
    calcIntersection(fromUtm1.easting(), fromUtm1.northing(),
      toUtm1.easting(), toUtm1.northing(), line2);
  }
  /**
   * Line1 is given by its ends (x1, y1)-(x2, y2); uppercase X1..Y2 are line2's ends. The
   * parameters shadow the fields, so results are written through this. Only point 1 is ever set
   * here; flag 2 stays untouched.
   */
  public void calcIntersection(double x1, double y1, double x2, double y2, GpsLine line2){
    //use ends of line1 as a line in the intersection routines
    double X1 = line2.p1.utmWgs84Zone().easting();
    double Y1 = line2.p1.utmWgs84Zone().northing();
    double X2 = line2.p2.utmWgs84Zone().easting();
    double Y2 = line2.p2.utmWgs84Zone().northing();
  	t1 = line2.p1.msTime();
		t2 = line2.p2.msTime();
    double T12 = line2.p2.msTime() - line2.p1.msTime();
    double Ymin = (Y1 < Y2)?Y1:Y2;
    double Ymax = (Y1 > Y2)?Y1:Y2;
    double ymin = (y1 < y2)?y1:y2;
    double ymax = (y1 > y2)?y1:y2;
    double Xmin = (X1 < X2)?X1:X2;
    double Xmax = (X1 > X2)?X1:X2;
    double xmin = (x1 < x2)?x1:x2;
    double xmax = (x1 > x2)?x1:x2;
    
    //shortcut - no need for calculation if lines can't intersect
    if (Ymin > ymax)
      return;
    if (ymin > Ymax)
      return;
    if (Xmin > xmax)
      return;
    if (xmin > Xmax)
      return;
    
    if (x1 == x2){
      if (y1 == y2){
        //Special Case - "line" is a point
        tfParallel = true;        
        tfIntersect1 = false;
        this.x1 = x1;
        this.y1 = y1;
        return;
      }
      if (X1 == X2){
        //Special Case - the lines are both vertical
        tfParallel = true;        
        if (Y1 == Y2){
          //Special Case - line2 is a point
          tfIntersect1 = false;
          this.x1 = X1;
          this.y1 = Y1;
          return;
        }
        if (X1 == x1){
          //Special Case - vertical lines are collinear
          if(Ymin > ymax || Ymax < ymin){
            //Special Case - vertical lines do not intersect
            tfIntersect1 = false;
            this.x1 = X1;
            this.y1 = Y1;
            return;
          }
          tfIntersect1 = true;
          this.x1 = X1;
          // For collinear overlapping vertical lines the reported point is where line2 first
          // enters line1's span.
          if (Y1 >= ymin && Y1 < ymax){
            this.y1 = Y1;
            return;
          }
          if (Y1 < ymin){
            this.y1 = ymin;
            t1 += T12 * (this.y1 - Y1)/(Y2 - Y1);
            return;
          }
          this.y1 = ymax;
					t1 += T12 * (Y1 - this.y1)/(Y1 - Y2);
          return;
        }
        //Special Case - vertical lines do not intersect
        tfIntersect1 = false;
        this.x1 = X1;
        this.y1 = Y1;
        return;
      }
      //Special Case - line1 is vertical
      tfParallel = false;
      this.x1 = x1;
      // Line2 is not vertical here, so X2 - X1 is never zero.
      double M = ( Y2 - Y1) / ( X2 - X1);
      this.y1 = Y1 + M * ( this.x1 - X1);
      if (this.x1 < Xmin || this.x1 > Xmax ||
        this.y1 < Ymin || this.y1 > Ymax ||
        this.x1 < xmin || this.x1 > xmax ||
        this.y1 < ymin || this.y1 > ymax )
        tfIntersect1 = false;
      else{
        tfIntersect1 = true;
				t1 += T12 * (this.x1 - X1)/(X2 - X1);
			}
      return;
    }
    if (X1 == X2){
      tfParallel = false;
      //Special Case - line2 is vertical
      this.x1 = X1;
      double m = ( y2 - y1) / ( x2 - x1);
      this.y1 = y1 + m * ( this.x1 - x1);
      if (this.x1 < Xmin || this.x1 > Xmax ||
        this.y1 < Ymin || this.y1 > Ymax ||
        this.x1 < xmin || this.x1 > xmax ||
        this.y1 < ymin || this.y1 > ymax )
        tfIntersect1 = false;
      else{
        tfIntersect1 = true;
				t1 += T12 * (this.y1 - Y1)/(Y2 - Y1);
			}
      return;
    }
      
    //set up for General Case
    double m = ( y2 - y1) / ( x2 - x1);
    double M = ( Y2 - Y1) / ( X2 - X1);
    // Cross-multiplied slope comparison avoids dividing and treats equal slopes exactly, with no
    // tolerance.
    if (((y2 - y1)*(X2 - X1)) == ((Y2 - Y1)*(x2 - x1))){
      //Special Case where the lines are collinear or parallel
      tfParallel = true;
      // Checks that line2's end p2 is on line1's infinite line, which with equal slopes means
      // collinear.
      if (((Y2 - y1)*(x2 - x1)) == ((y2 - y1)*(X2 - x1))){
        //Special Case where the lines are collinear
        //check for no overlap
        if (Xmin > xmax || Xmax < xmin){
          tfIntersect1 = false;
          this.x1 = X1;
          this.y1 = Y1;
          return;
        }
        tfIntersect1 = true;
        if (X1 >= xmin && X1 < xmax){
          //Typical Case
          this.x1 = X1;
          this.y1 = Y1;
          return;
        }
        if (X1 < xmin){
          this.x1 = xmin;
          this.y1 = Y1 + M * ( this.x1 - X1);
          t1 += T12 * (this.x1 - X1)/(X2 - X1);
          return;
        }
        this.x1 = xmax;
        this.y1 = Y1 + M * ( this.x1 - X1);
        t1 += T12 * (this.x1 - X1)/(X2 - X1);
        return;
      }
      tfIntersect1 = false;
      this.x1 = X1;
      this.y1 = Y1;
      return;
    }
    tfParallel = false;
    // Solving y1 + m(x - x1) = Y1 + M(x - X1) for x; m != M is guaranteed by the parallel test
    // above.
    this.x1 = ( Y1 - y1 + m * x1 - M * X1)/(m - M);
    this.y1 = Y1 + M * ( this.x1 - X1);
    // The crossing must lie within both segments' bounding boxes to count.
    if (this.x1 < Xmin || this.x1 > Xmax ||
        this.y1 < Ymin || this.y1 > Ymax ||
        this.x1 < xmin || this.x1 > xmax ||
        this.y1 < ymin || this.y1 > ymax )
        tfIntersect1 = false;
    else{
       tfIntersect1 = true;
			t1 += T12 * (this.x1 - X1)/(X2 - X1);
		}
    return;
  }
  public Intersection(GpsSector sector, GpsLine line){
    calcIntersection(sector, line);
  }
  /**
   * Accumulates into this object, so it should start with both flags false; each candidate shape
   * is merged by findFirstAndLast, keeping the earliest and latest crossing in time.
   */
  public void calcIntersection(GpsSector sector, GpsLine line){
    //calculate the first and last intersections of a finite, directed straight line
    //and a turnpoint sector, allowing for the FAI apex and angle grace

    double bL = sector.radBisector() - 3 * Math.PI/4;
    double bH = sector.radBisector() + 3 * Math.PI/4;

    double dx = sector.ptCentre.easting();
    double dy = sector.ptCentre.northing();
    double radius = sector.dblRadius;
    long lngFaiAngleGrace = PreferenceFrame.lngFaiAngleGrace();
    long lngFaiApexGrace = PreferenceFrame.lngFaiApexGrace();
    
    // Radial edge end points are pulled in by the angle grace so the grace circles at dxL/dxH fit
    // the corners.
    double dxL = dx + ((radius - lngFaiAngleGrace)) * Math.sin(bL);
    double dyL = dy + ((radius - lngFaiAngleGrace)) * Math.cos(bL);
    double dxH = dx + ((radius - lngFaiAngleGrace)) * Math.sin(bH);
    double dyH = dy + ((radius - lngFaiAngleGrace)) * Math.cos(bH);

    // Each edge is offset sideways by the angle grace, perpendicular to its bearing, widening the
    // sector.
    double dxLk = dxL - (lngFaiAngleGrace) * Math.cos(bL);
    double dyLk = dyL + (lngFaiAngleGrace) * Math.sin(bL);
    double dxL0 = dx - (lngFaiAngleGrace) * Math.cos(bL);
    double dyL0 = dy + (lngFaiAngleGrace) * Math.sin(bL);

    double dxHk = dxH + (lngFaiAngleGrace) * Math.cos(bH);
    double dyHk = dyH - (lngFaiAngleGrace) * Math.sin(bH);
    double dxH0 = dx + (lngFaiAngleGrace) * Math.cos(bH);
    double dyH0 = dy - (lngFaiAngleGrace) * Math.sin(bH);
    
    // A grace of 0 or less skips that shape entirely.
    if (lngFaiApexGrace > 0){
      Intersection Xnew = new Intersection();
      Xnew.calcIntersectionCircleLine(dx, dy,
        lngFaiApexGrace, line);
      findFirstAndLast(Xnew);
    }
    if (lngFaiAngleGrace > 0){
      Intersection Xnew = new Intersection();
      Xnew.calcIntersectionCircleLine(dxL, dyL,
        lngFaiAngleGrace, line);
      findFirstAndLast(Xnew);
    }
    if (lngFaiAngleGrace > 0){
      Intersection Xnew = new Intersection();
      Xnew.calcIntersectionCircleLine(dxH, dyH,
        lngFaiAngleGrace, line);
      findFirstAndLast(Xnew);
    }
    Intersection Xnew = new Intersection();
    Xnew.calcIntersectionArcLine(dx, dy, radius, bL, bH,
      line);
    findFirstAndLast(Xnew);

    if (lngFaiAngleGrace > 0){
      Xnew = new Intersection();
      Xnew.calcIntersection(dxL0, dyL0, dxLk, dyLk, line);
    }else{
      Xnew = new Intersection();
      Xnew.calcIntersection(dx, dy, dxL, dyL, line);
    }
    findFirstAndLast(Xnew);

    if (lngFaiAngleGrace > 0){
      Xnew = new Intersection();
      Xnew.calcIntersection(dxH0, dyH0, dxHk, dyHk, line);
    }else{
      Xnew = new Intersection();
      Xnew.calcIntersection(dx, dy, dxH, dyH, line);
    }
    findFirstAndLast(Xnew);
  }
  /**
   * Merges another result into this one: any crossing earlier than t1 replaces point 1 and any
   * later than t2 replaces point 2, so one crossing may fill both.
   */
  public void findFirstAndLast(Intersection Xnew){
    if(Xnew == null)
      return;
    if (Xnew.tfIntersect1){
			if (!tfIntersect1 || Xnew.t1 < t1){
			  tfIntersect1 = true;
  		  x1 = Xnew.x1;
  		  y1 = Xnew.y1;
				t1 = Xnew.t1;
			}
			if (!tfIntersect2 || Xnew.t1 > t2){
			  tfIntersect2 = true;
  		  x2 = Xnew.x1;
  		  y2 = Xnew.y1;
				t2 = Xnew.t1;
			}
    }
    if (Xnew.tfIntersect2){
			if (!tfIntersect1 || Xnew.t2 < t1){
			  tfIntersect1 = true;
  		  x1 = Xnew.x2;
  		  y1 = Xnew.y2;
				t1 = Xnew.t2;
			}
			if (!tfIntersect2 || Xnew.t2 > t2){
			  tfIntersect2 = true;
  		  x2 = Xnew.x2;
  		  y2 = Xnew.y2;
				t2 = Xnew.t2;
			}
		}
  }
	//constructor for Intersection of Line and Turnpoint
  public Intersection(Turnpoint vi, GpsLine line){
  	calcTurnpointInterpolate(vi, line);
  }	
	//operation for Intersection of Line and Turnpoint
  public void calcTurnpointInterpolate(Turnpoint vi, GpsLine line){
  	//what about possibility of some turnpoints not having the 
  	//required shapes for intersection calc's
		if (null == vi)
			return;
    switch(vi.getTypeTurnpoint()){
      case Turnpoint.TPFAISECTOR:
          GpsSector sector = new GpsSector(vi, vi.getDblRadius(), vi.radBisector());
          calcIntersection(sector, line);
        break;
      case Turnpoint.TPCYLINDER:
          GpsCircle gC = new GpsCircle(vi, vi.getDblRadius());
          calcIntersection(gC, line);
        break;
      case Turnpoint.TPAUTOLINE:
      case Turnpoint.TPINFINITELINE:
      case Turnpoint.TPMANUALLINE:
        calcIntersection(vi.line(), line);
        break;
    }
    
  }
  /**
   * Projects the segment forward by its own length and duration, then intersects the turnpoint
   * with the segment from p2 to that projected point. Example: x0 = 100, x = 130 gives xP = 160;
   * t0 = 0, t = 2000 gives tP = 4000.
   */
  public void calcTurnpointExtrapolate(Turnpoint vi, GpsLine line){
  	//extrapolate a point on the line past the end
  	GpsPoint pThis = line.p2;	//use the new point to do the extrapolation
  	GpsPoint pPrev = line.p1;	//use the old point to do the extrapolation
  	// Both points use p1's zone so the projection is done in one coordinate frame.
  	int iZone = pPrev.iZoneZone();
  	char cZone = pPrev.cZoneZone();
  	
  	  //x' = x + (x - x0) * (t' - t)/(t - t0)
  	  //y' = y + (y - y0) * (t' - t)/(t - t0)
  	  //t' = t + (t - t0)
  	double x = pThis.easting(iZone, cZone, GpsPoint.WGS84);
  	double x0 = pPrev.easting(iZone, cZone, GpsPoint.WGS84);
  	double xP = x * 2.0 - x0;
  	double y = pThis.northing(iZone, cZone, GpsPoint.WGS84);
  	double y0 = pPrev.northing(iZone, cZone, GpsPoint.WGS84);
  	double yP = y * 2.0 - y0;
  	long t = pThis.msTime();
  	long t0 = pPrev.msTime();
  	long tP = (t + (t - t0));
  	  	
  	GpsPoint pExtr = new GpsPoint();
  	pExtr.setUtm(iZone, cZone, xP, yP, GpsPoint.WGS84);
  	pExtr.setMsTime(tP);
		GpsLine line1 = new GpsLine(pThis, pExtr);
    calcTurnpointInterpolate(vi, line1);
  }
}
