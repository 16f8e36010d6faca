package au.com.fendelix.gps;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.Date;

public class Turnpoint extends GpsPoint implements Cloneable
/**
 *  Represents a turnpoint.
 *  Turnpoints have a type, either FAI sector, cylinder, or a line.
 *
 */
{
    /**
     * Points are shared rather than copied, so p1 and p2 are the same objects in the clone and the
     * original. Crossing and closest-distance state is not reassigned here.
     */
    protected Object clone() throws CloneNotSupportedException {
        Turnpoint t = (Turnpoint)super.clone();
	
	t.typeTurnpoint = typeTurnpoint;
	
	t.radBisector = radBisector;
	t.p1 = p1;
	t.p2 = p2;
	
	t.cylinderRadius = cylinderRadius;
	t.dblLength = dblLength;

	t.tfStart = tfStart;	
	t.tfGoal = tfGoal;
	
	return t;
    }
	
	protected int typeTurnpoint = TPCYLINDER;

	public int typeTurnpoint() { return typeTurnpoint; }
	public int getTypeTurnpoint() { return typeTurnpoint; }
	public void setTypeTurnpoint(int type) { typeTurnpoint = type; }

	public void setStrTurnpointType(String name)
	/**
	 * Set the type of turnpoint from a string
	 */
	{
		// Matching ignores case. A name that matches nothing leaves the current type unchanged
		// rather than throwing.
		if ( STRFAISECTOR.equalsIgnoreCase(name) )
			setTypeTurnpoint(TPFAISECTOR);
		else if ( STRCYLINDER.equalsIgnoreCase(name) )
			setTypeTurnpoint(TPCYLINDER);
		else if ( STRAUTOLINE.equalsIgnoreCase(name) )
			setTypeTurnpoint(TPAUTOLINE);
		else if ( STRINFINITELINE.equalsIgnoreCase(name) )
			setTypeTurnpoint(TPINFINITELINE);
		else if ( STRMANUALLINE.equalsIgnoreCase(name) )
			setTypeTurnpoint(TPMANUALLINE);
	}
	public String getStrTurnpointType()
	/**
	 * Get the Turnpoint Type as a string.
	 */
	{
		switch (typeTurnpoint())
		{
			case TPFAISECTOR: return STRFAISECTOR;
			case TPCYLINDER: return STRCYLINDER;
			case TPAUTOLINE: return STRAUTOLINE;
			case TPINFINITELINE: return STRINFINITELINE;
			case TPMANUALLINE: return STRMANUALLINE;
			// An out-of-range type code maps to "Unknown". setStrTurnpointType does not accept
			// "Unknown", so it cannot round-trip such a code.
			default: return "Unknown";
		}
	}
	public double degBisector() { return 180.0 * radBisector / Math.PI; }
	public void setDegBisector(double d) { radBisector = Math.PI * d / 180.0; }
	protected double radBisector;
	public double radBisector() { return radBisector; }
	public void setRadBisector(double d) { radBisector = d; }
	protected GpsPoint p1, p2;
	
	public static final int TPFAISECTOR = 0;
	public static final int TPCYLINDER = 1;
	public static final int TPAUTOLINE = 2;
	public static final int TPINFINITELINE = 3;
	public static final int TPMANUALLINE = 4;

	public static final String STRFAISECTOR = "FAI Sector";
	public static final String STRCYLINDER = "Cylinder";
	public static final String STRAUTOLINE = "Auto Line";
	public static final String STRINFINITELINE = "Infinite Line";
	public static final String STRMANUALLINE = "Manual Line";

	public void setP1(GpsPoint p) { p1 = p; }
	public void setP2(GpsPoint p) { p2 = p; }

	public GpsLine line()
	{
		switch (typeTurnpoint) {
			case TPFAISECTOR:
				return null;
			case TPCYLINDER:
				return null;
			case TPAUTOLINE:
				// An auto line is centred on the turnpoint and runs across the incoming leg, with
				// total length dblLength. The infinite line uses the same construction with 1e6
				// standing in for an unbounded length.
				return Geometry.calcPerpendicularGpsLine(this, bearingToPrev(), dblLength);
			case TPINFINITELINE:
				return Geometry.calcPerpendicularGpsLine(this, bearingToPrev(), 1e6);
			case TPMANUALLINE:
				// A manual line uses p1 and p2 exactly as they were set. It is not checked here
				// for null endpoints.
				return new GpsLine(p1, p2);
			
			default:
				return null;
		}
	}

	protected double cylinderRadius = 400;
	public void setCylinderRadius(double d) { cylinderRadius = d; }
	public double dblRadius() { return cylinderRadius; }
	public double getDblRadius() { return cylinderRadius; }
	public void setDblRadius(double d) { setCylinderRadius(d); }

	protected double dblLength = 500.0;
	public double dblLength() { return dblLength; }
	public double getDblLength() { return dblLength; }
	public void setDblLength(double d) { dblLength = d; }
	
	protected double dblClosestDistance = 1e6;	// closest distance to turnpoint
	public double getDblClosestDistance() { return dblClosestDistance; }
	public void setDblClosestDistance(double d) { dblClosestDistance = d; }
	
	protected double msTimeClosestDistance = 0.0;		// time of Closest Distance
	public double msTimeClosestDistance() { return msTimeClosestDistance; }
	public double getMsTimeClosestDistance() { return msTimeClosestDistance; }
	public void setMsTimeClosestDistance(double d) { msTimeClosestDistance = d; }
	
	protected boolean tfStart;			// turnpoint is start of the flight
	public boolean tfStart() { return tfStart; }
	public void setTfStart(boolean tf) { tfStart = tf; }

	protected boolean tfGoal;				// turnpoint is goal of the flight
	public boolean tfGoal() { return tfGoal; }
	public void setTfGoal(boolean tf) { tfGoal = tf; }

	protected boolean tfCrossed;			// turnpoint was entered during flight
	public boolean tfCrossed() { return tfCrossed; }
	public void setTfCrossed(boolean tf) { tfCrossed = tf; }

	protected double msTimeFirstCrossing;		// first time of entry
	public double msTimeFirstCrossing() { return msTimeFirstCrossing; }
	public void setMsTimeFirstCrossing(double d) { msTimeFirstCrossing = d; }

	protected double msTimeLastCrossing;				// last time of entry
	public double msTimeLastCrossing() { return msTimeLastCrossing; }
	public void setMsTimeLastCrossing(double d) { msTimeLastCrossing = d; }

	public String strTimeFirstCrossing()
	{
		DateFormat df = DateFormat.getDateTimeInstance();
		// Crossing times are held as epoch milliseconds in a double and cut to long here. They are
		// formatted in the default locale and time zone.
		return df.format(new Date((long)msTimeFirstCrossing));
	}
	public String strTimeLastCrossing()
	{
		DateFormat df = DateFormat.getDateTimeInstance();
		return df.format(new Date((long)msTimeLastCrossing));
	}
	
	public double dblFaiRadius() { return dblFaiRadius; }
	public void setDblFaiRadius(double dbl) { dblFaiRadius = dbl; }
	public double dblFaiApexGrace() { return dblFaiApexGrace; }
	public void setDblFaiApexGrace(double dbl) { dblFaiApexGrace = dbl; }
	public double dblFaiAngle() { return dblFaiAngle; }
	public void setDblFaiAngle(double dbl) { dblFaiAngle = dbl; }
	public double dblFaiAngleGrace() { return dblFaiAngleGrace; }
	public void setDblFaiAngleGrace(double dbl) { dblFaiAngleGrace = dbl; }

	
	protected double dblFaiRadius;		// radius
	protected double dblFaiApexGrace;		// distance from apex
	protected double dblFaiAngle;		// degrees
	protected double dblFaiAngleGrace;

	protected double dblPerpendicularLineLength = 2000.0;
	protected GpsPoint gpsLineOne, gpsLineTwo;
	public void setDblPerpendicularLineLength(double d) { dblPerpendicularLineLength = d; }
	public double dblPerpendicularLineLength() { return dblPerpendicularLineLength; }

protected Arc2D plotArc;
protected Ellipse2D plotCylinder;

	public Arc2D getArc() { return plotArc; }
	public Ellipse2D getCylinder() { return plotCylinder; }

/**
 * Transform the turnpoint into graphics coordinates
 *
 * @param atAbsolute the transform to graphics coordinates
 *
 */
	public void transform(AffineTransform atAbsolute)
	{
		super.transform(atAbsolute);	// do standard gpspoint stuff
	
		switch(typeTurnpoint)
		{
			case TPFAISECTOR:
			{
				double radius = dblFaiRadius;
				Point2D.Double srcTopLeft = new Point2D.Double(easting()-radius, northing()-radius);
				Point2D.Double srcBotRight = new Point2D.Double(easting()+radius, northing()+radius);
				Point2D.Double dstTopLeft = new Point2D.Double(easting()-radius, northing()-radius);
				Point2D.Double dstBotRight = new Point2D.Double(easting()+radius, northing()+radius);
				atAbsolute.transform(srcTopLeft, dstTopLeft);
				atAbsolute.transform(srcBotRight, dstBotRight);
				plotArc = new Arc2D.Double();
				plotArc.setArcType(Arc2D.PIE);
				plotArc.setFrameFromDiagonal(dstTopLeft, dstBotRight);
				// This uses 270 minus the bisector, unlike paint, which uses 90 plus it. That is
				// because the arc frame here is built from points already mapped through
				// atAbsolute, so its orientation differs from the untransformed frame used in
				// paint.
				plotArc.setAngleStart(
					270 - bearingBisectorInternal() * 180.0 / Math.PI
					- dblFaiAngle/2.0
				);
				plotArc.setAngleExtent(dblFaiAngle);
				// plot grace zone
				double graceRadius = dblFaiApexGrace;
				Point2D.Double srcTopLeft1 = new Point2D.Double(easting()-graceRadius, northing()-graceRadius);
				Point2D.Double srcBotRight1 = new Point2D.Double(easting()+graceRadius, northing()+graceRadius);
				Point2D.Double dstTopLeft1 = new Point2D.Double(easting()-graceRadius, northing()-graceRadius);
				Point2D.Double dstBotRight1 = new Point2D.Double(easting()+graceRadius, northing()+graceRadius);
				atAbsolute.transform(srcTopLeft1, dstTopLeft1);
				atAbsolute.transform(srcBotRight1, dstBotRight1);
				plotCylinder = new Ellipse2D.Double();
				plotCylinder.setFrameFromDiagonal(dstTopLeft1, dstBotRight1);

				// corners of the angle grace strip along the first edge of the sector
				double dblWidth = dblFaiAngleGrace;
				// The strip runs from the apex to where its end circle of radius dblFaiAngleGrace
				// meets the sector rim. Its length is therefore the sector radius less the grace
				// width.
				double dblLength = dblFaiRadius - dblFaiAngleGrace;
				double radBearing = bearingBisectorInternal() - dblFaiAngle * Math.PI / 180.0 / 2.0;

				double x = easting();
				double y = northing();
				double dxl = dblLength * Math.cos(radBearing);
				double dyl = dblLength * Math.sin(radBearing);
				double dxw = dblWidth * Math.cos(radBearing - Math.PI/2.0);
				double dyw = dblWidth * Math.sin(radBearing - Math.PI/2.0);

				// The four corners of the grace strip are mapped through atAbsolute, but dst1 to
				// dst4 are only local and are not stored.
				Point2D.Double src1 = new Point2D.Double(x, y);
				Point2D.Double src2 = new Point2D.Double(x + dxl, y + dyl);
				Point2D.Double src3 = new Point2D.Double(x + dxl + dxw, y + dyl + dyw);
				Point2D.Double src4 = new Point2D.Double(x + dxw, y + dyw);
				Point2D.Double dst1 = new Point2D.Double(x, y);
				Point2D.Double dst2 = new Point2D.Double(x, y);
				Point2D.Double dst3 = new Point2D.Double(x, y);
				Point2D.Double dst4 = new Point2D.Double(x, y);
				atAbsolute.transform(src1, dst1);
				atAbsolute.transform(src2, dst2);
				atAbsolute.transform(src3, dst3);
				atAbsolute.transform(src4, dst4);
			}
			break;
			case TPCYLINDER:
			{
				double radius = cylinderRadius;
				Point2D.Double srcTopLeft = new Point2D.Double(easting()-radius, northing()-radius);
				Point2D.Double srcBotRight = new Point2D.Double(easting()+radius, northing()+radius);
				Point2D.Double dstTopLeft = new Point2D.Double(easting()-radius, northing()-radius);
				Point2D.Double dstBotRight = new Point2D.Double(easting()+radius, northing()+radius);
				atAbsolute.transform(srcTopLeft, dstTopLeft);
				atAbsolute.transform(srcBotRight, dstBotRight);
				plotCylinder = new Ellipse2D.Double();
				plotCylinder.setFrameFromDiagonal(dstTopLeft, dstBotRight);
			}
			break;
			case TPAUTOLINE:
			case TPINFINITELINE:
			case TPMANUALLINE:
				// Line endpoints are transformed only when present. Auto and infinite lines are
				// rebuilt by line() each time they are needed.
				if (p1 != null) p1.transform(atAbsolute);
				if (p2 != null) p2.transform(atAbsolute);
			break;
			default:
		}
	}

	/**
	 * Get the GpsPoint that corresponds to the location of the Turnpoint Circle
	 */
	public GpsPoint gpsCirc()
	{
		// The result is cached on first call and never recalculated. If a neighbour, the radius or
		// the position changes later, this value goes stale until gpsCirc is cleared.
		if (gpsCirc != null) return gpsCirc;	// already calculated
		if (gpsPrev == null && gpsNext == null) return null;	// no turnpoints so nothing to do
		gpsCirc = new GpsPoint();
		// Here sin goes with easting and cos with northing because bearings are measured clockwise
		// from north. The point lies cylinderRadius metres out along the bisector.
		double xi = utmDatum().easting() + Math.sin(bearingBisectorInternal()) * cylinderRadius;
		double yi = utmDatum().northing() + Math.cos(bearingBisectorInternal()) * cylinderRadius;
		gpsCirc.setUtm(utmDatum().iZone(), utmDatum().cZone(), xi, yi, iDatum);
		return gpsCirc;
	}

	/**
	 * Get the GpsPoint that corresponds to the first point of the Turnpoint Line.
	 * Note, a Turnpoint does not contain a defined line
	 */
	public GpsPoint gpsLineOne() {
		// This is cached in the same way as gpsCirc. A later change to dblPerpendicularLineLength
		// or to the neighbours is not reflected once this has been set.
		if (gpsLineOne != null) return gpsLineOne;		// already calculated
		if (gpsPrev == null && gpsNext == null) return null;	// no turnpoints so nothing to do
		gpsLineOne = new GpsPoint();
		// This is one end of the line: half of dblPerpendicularLineLength along the perpendicular.
		// gpsLineTwo goes the same distance in the opposite direction (adding Pi), so the full
		// length is dblPerpendicularLineLength. Example: 2000 puts each end 1000 m from the
		// turnpoint.
		double xi = utmDatum().easting() + Math.sin(bearingPerpendicular()) * dblPerpendicularLineLength / 2.0;
		double yi = utmDatum().northing() + Math.cos(bearingPerpendicular()) * dblPerpendicularLineLength / 2.0;
		gpsLineOne.setUtm(utmDatum().iZone(), utmDatum().cZone(), xi, yi, iDatum);
		return gpsLineOne;
	}

	/**
	 * Get the GpsPoint that corresponds to the second point of the Turnpoint Line.
	 * Note, a Turnpoint does not contain a defined line
	 */
	public GpsPoint gpsLineTwo() {
		if (gpsLineTwo != null) return gpsLineTwo;		// already calculated
		if (gpsPrev == null && gpsNext == null) return null;	// no turnpoints so nothing to do
		gpsLineTwo = new GpsPoint();
		double xi = utmDatum().easting() + Math.sin(bearingPerpendicular() + Math.PI) * dblPerpendicularLineLength / 2.0;
		double yi = utmDatum().northing() + Math.cos(bearingPerpendicular() + Math.PI) * dblPerpendicularLineLength / 2.0;
		gpsLineTwo.setUtm(utmDatum().iZone(), utmDatum().cZone(), xi, yi, iDatum);
		return gpsLineTwo;
	}

	/**
	 * Get the bearing from North (z axis) to the objects bisecting line.
	 * @return the bearing in radians (-Pi to Pi)
	 */
	public double bearingBisector() 
	/**
	 * Bearing from this object to bisecting line
	 **/
	{
		double dblBearingToPrev;
		double dblBearingToNext;
		double dblBearing;
		
		// A start point has no previous leg, so the next bearing stands in for both sides and the
		// bisector falls on the single leg. An end point works the same way with the previous
		// bearing.
		if (gpsPrev == null) dblBearingToPrev = bearingToNext();	// start point
		else dblBearingToPrev = bearingToPrev();
		if (gpsNext == null) dblBearingToNext = bearingToPrev();	// end point
		else dblBearingToNext = bearingToNext();
		
		dblBearing = (dblBearingToPrev + dblBearingToNext) / 2.0;
		// A plain average of two bearings points the wrong way when they straddle the ±Pi cut.
		// Example: with prev at 170° and next at -170°, the average is 0°, and adding Pi gives
		// 180°, the true bisector.
		if (dblBearingToNext - dblBearingToPrev > Math.PI
			|| dblBearingToNext - dblBearingToPrev < - Math.PI)
			dblBearing = dblBearing + Math.PI;
		// return bearing in range -Pi to Pi
		return bearingInRange(dblBearing);
	}

	/**
	 * The bearing from North (z axis) to a line perpendicular to the track.
	 * At an end point this is perpendicular to the single leg; otherwise it is
	 * the bisecting line between the previous and next turnpoints.
	 * @return the bearing in radians (-Pi to Pi)
	 */
	public double bearingPerpendicular() 
	{
		// At an end point the perpendicular is the single leg turned a quarter turn. Only interior
		// points use the bisector.
		if (gpsPrev == null) return bearingInRange(bearingToNext() + Math.PI/2.0);
		if (gpsNext == null) return bearingInRange(bearingToPrev() + Math.PI/2.0);
		
		double dblBearingToPrev = bearingToPrev();
		double dblBearingToNext = bearingToNext();
		double dblBearing = (dblBearingToPrev + dblBearingToNext) / 2.0;
		// This is the same wrap correction as in bearingBisector. Without it, legs that straddle
		// ±Pi would give a perpendicular rotated by 180 degrees.
		if (dblBearingToNext - dblBearingToPrev > Math.PI
			|| dblBearingToNext - dblBearingToPrev < - Math.PI)
			dblBearing = dblBearing + Math.PI;
		// return bearing in range -Pi to Pi
		return bearingInRange(dblBearing);
	}

	public double bearingBisectorInternal()
	/**
	 * Bisector bearing for painting. Without both neighbours, the bearing to the
	 * only neighbour is used, or 0 if there is none.
	 */
	{
		// With no neighbours there is no leg to bisect, so 0 (north) is returned so that painting
		// still works.
		if ((gpsPrev == null) && (gpsNext == null))return 0.0;		// only occurs with no turnpoints, not good
		if (gpsPrev == null) return bearingToNext();	// start point
		if (gpsNext == null) return  bearingToPrev();	// end point
		return bearingBisector();
	}

	/**
	 * Paints the Turnpoint on the topographic map.
	 * @param g the Graphics2D object to draw on
	 */
	public void paint(Graphics2D g)
	{
		// store old transform and apply the turnpoint's transform
	  AffineTransform atOld = g.getTransform();
	  // Everything painted below is in ground coordinates (easting and northing), and the
	  // turnpoint's transform maps them to the screen.
	  g.transform(at);

		switch(typeTurnpoint)
		{
			case TPFAISECTOR:
			{
				double radius = dblFaiRadius;
				Point2D.Double srcTopLeft = new Point2D.Double(easting()-radius, northing()-radius);
				Point2D.Double srcBotRight = new Point2D.Double(easting()+radius, northing()+radius);
				Arc2D plotArc = new Arc2D.Double();
				plotArc.setArcType(Arc2D.PIE);
				plotArc.setFrameFromDiagonal(srcTopLeft, srcBotRight);
				// Arc2D angles run counter-clockwise from the +x axis, while bearings run
				// clockwise from north. 90 plus the bisector in degrees, less half the sector
				// angle, starts the pie so that it is centred on the bisector in the painting
				// frame. Example: bisector 0 and dblFaiAngle 90 give a start of 45 and an extent
				// of 90.
				plotArc.setAngleStart( 90 + bearingBisectorInternal() * 180.0 / Math.PI
					- dblFaiAngle/2.0 );
				plotArc.setAngleExtent(dblFaiAngle);
				// plot the arc
				g.setColor(Color.yellow);
				g.fill(plotArc);
				g.setColor(Color.cyan);
				g.draw(plotArc);
				// plot grace zone
				double graceRadius = dblFaiApexGrace;
				Point2D.Double srcTopLeft1 = new Point2D.Double(easting()-graceRadius, northing()-graceRadius);
				Point2D.Double srcBotRight1 = new Point2D.Double(easting()+graceRadius, northing()+graceRadius);
				Ellipse2D plotCylinder = new Ellipse2D.Double();
				plotCylinder.setFrameFromDiagonal(srcTopLeft1, srcBotRight1);
				g.setColor(Color.yellow);
				g.fill(plotCylinder);
				g.setColor(Color.cyan);
				g.draw(plotCylinder);
	
				Rectangle2D rectLow = new Rectangle2D.Double(easting(), northing(), dblFaiRadius - dblFaiAngleGrace, dblFaiAngleGrace);
				Rectangle2D rectHigh = new Rectangle2D.Double(easting(), northing() - dblFaiAngleGrace, dblFaiRadius - dblFaiAngleGrace, dblFaiAngleGrace);
				
				Point2D.Double circleLowTopLeft = new Point2D.Double(easting() + dblFaiRadius - 2.0 * dblFaiAngleGrace, northing() + dblFaiAngleGrace);
				Point2D.Double circleLowBotRight = new Point2D.Double(easting() + dblFaiRadius, northing() - dblFaiAngleGrace);
				Point2D.Double circleHighTopLeft = new Point2D.Double(easting() + dblFaiRadius - 2.0 * dblFaiAngleGrace, northing() - dblFaiAngleGrace);
				Point2D.Double circleHighBotRight = new Point2D.Double(easting() + dblFaiRadius, northing() + dblFaiAngleGrace);
				Ellipse2D circleLow = new Ellipse2D.Double();
				Ellipse2D circleHigh = new Ellipse2D.Double();
				circleLow.setFrameFromDiagonal(circleLowTopLeft, circleLowBotRight);
				circleHigh.setFrameFromDiagonal(circleHighTopLeft, circleHighBotRight);
	
				// Rotates the strips so their local +x axis lies along the sector's first edge, at
				// the same start angle as the arc above. The rectangles and end circles are built
				// along +x from the apex.
				g.rotate(-1.0 * Math.PI / 180.0 * (90 + bearingBisectorInternal() * 180.0 / Math.PI - dblFaiAngle/2.0), easting(), northing());
				g.setColor(Color.YELLOW);
				g.fill(rectLow);
				g.fill(circleLow);
				g.setColor(Color.CYAN);
				g.draw(rectLow);
				g.draw(circleLow);
				
				// The rotation accumulates on the one already applied, so this turns the frame by
				// dblFaiAngle more onto the second edge, where rectHigh and circleHigh are drawn.
				g.rotate(-1.0 * dblFaiAngle * Math.PI / 180.0, easting(), northing());
				g.setColor(Color.YELLOW);
				g.fill(rectHigh);
				g.fill(circleHigh);
				g.setColor(Color.CYAN);
				g.draw(rectHigh);
				g.draw(circleHigh);
			}
			break;
			case TPCYLINDER:
			{
				double radius = cylinderRadius;
				Point2D.Double srcTopLeft = new Point2D.Double(easting()-radius, northing()-radius);
				Point2D.Double srcBotRight = new Point2D.Double(easting()+radius, northing()+radius);
				Ellipse2D plotCylinder = new Ellipse2D.Double();
				plotCylinder.setFrameFromDiagonal(srcTopLeft, srcBotRight);
				g.setColor(Color.yellow);
				g.fill(plotCylinder);
				g.setColor(Color.cyan);
				g.draw(plotCylinder);
			}
			break;
			case TPAUTOLINE:
			case TPINFINITELINE:
			case TPMANUALLINE:
			{
				// Paint a cyan line at the turnpoint
				GpsLine line = line();	// could be null
				if (line != null) {
					g.setColor(Color.cyan);
					line.paint(g);
				}
			}
			break;

			default:
		}


		// paint a blue line to previous turnpoint
		// set transformation first and save last setting
	  g.setTransform(atOld);
		g.transform(at);
		Color c = g.getColor();
		g.setColor(Color.BLUE);
		// The first turnpoint has no previous leg, so no blue line is drawn for it.
		if (gpsPrev != null) {
			Line2D line = new Line2D.Double(gpsPrev.easting(), gpsPrev.northing(), easting(), northing());
			g.draw(line);
		}
	  g.setTransform(atOld);
		g.setColor(c);
	}
}
