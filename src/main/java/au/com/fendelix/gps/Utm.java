/*
 * Converts positions between latitude/longitude and grid coordinates: UTM for latitudes from -80
 * to 84 with a nonzero zone, and UPS otherwise. The latitude/longitude constructors and setZone
 * call calcUtm, which picks the band letter and zone, then delegates to calcTm or calcUps and adds
 * the false easting and northing. The grid constructors call calcLatLon, which removes those
 * offsets and calls setTm or setUps to fill degLat and degLon. Ellipsoid constants come from
 * EllipsoidDatum by datum id, and transform maps the grid point into integer plot coordinates
 * through an AffineTransform.
 */
package au.com.fendelix.gps;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.NumberFormat;

public class Utm implements Cloneable
{
// Object variables
   protected double easting;
   protected double northing;
   /**
    * Band letter; 'A', 'B', 'Y' and 'Z' are the polar UPS letters, and any letter up to 'M' is
    * read as southern.
    */
   protected char cZone;
   /**
    * Zone number: -1 lets calcUtm derive it from longitude, and 0 selects UPS.
    */
   protected int iZone;
   protected double degLat;
   protected double degLon;
   protected int iDatum;

// The coorinates used for plotting
   protected int plotEasting;
   /**
    * Set only by transform, so these stay 0 until it is called.
    */
   protected int plotNorthing;

// Constants
   protected static final int WGS84 = 100;

   /**
    * With zone -1, calcUtm takes the zone from the longitude, for example 151.2° east gives zone
    * 56.
    */
   public Utm( double degLat, double degLon, int iDatum )
   {
      this.degLat = degLat;
      this.degLon = degLon;
      this.iDatum = iDatum;
      iZone = -1;    // indicates null zone
      cZone = ' ';   // indicates null zone
      calcUtm();
   }

   /**
    * The given zone's central meridian is used even when the longitude lies outside it; a zone of
    * 0 gives UPS.
    */
   public Utm( double degLat, double degLon, int iDatum, int iZone )
   {
      this.degLat = degLat;
      this.degLon = degLon;
      this.iDatum = iDatum;
      this.iZone = iZone;
      cZone = ' ';   // indicates null zone
      calcUtm();
   }

   /**
    * Datum defaults to WGS84 when none is given.
    */
   public Utm( int iZone, char cZone, double easting, double northing )
   {
      this.iZone = iZone;
      this.cZone = cZone;
      this.easting = easting;
      this.northing = northing;
      iDatum = WGS84;
      calcLatLon();
   }

   public Utm( int iZone, char cZone, double easting, double northing, int iDatum)
   {
      this.iZone = iZone;
      this.cZone = cZone;
      this.easting = easting;
      this.northing = northing;
      this.iDatum = iDatum;
      calcLatLon();
   }

   /**
    * Recomputes easting and northing from the current latitude and longitude in the given zone.
    */
   public void setZone( int iZone )
   {
      this.iZone = iZone;
      calcUtm();
   }

   /**
    * Every field is a primitive, so the copy shares no state with this object.
    */
   protected Object clone() throws CloneNotSupportedException
   {
      Utm c = (Utm)super.clone();
      c.easting = easting;
      c.northing = northing;
      c.cZone = cZone;
      c.iDatum = iDatum;
      c.iZone = iZone;
      c.degLat = degLat;
      c.degLon = degLon;
      c.plotEasting = plotEasting;
      c.plotNorthing = plotNorthing;
      return c;
   }

// Constants
   protected final double k0 = 0.9996;

   public double degLat() { return degLat; }
   public double degLon() { return degLon; }
   public double easting() { return easting; }
   public double northing() { return northing; }
   public int plotEasting() { return plotEasting; }
   public int plotNorthing() { return plotNorthing; }
   public char cZone() { return cZone; }
   public int iZone() { return iZone; }
   public int iDatum() { return iDatum; }

   public Point2D getSrcPoint2D()
   {
       return new Point2D.Double( easting, northing );
   }

   /**
    * The result is truncated toward zero to int, so fractional plot units are dropped.
    */
   public void transform( AffineTransform at )
   {
      Point2D dst = getSrcPoint2D();
      at.transform( getSrcPoint2D(), dst );
      plotEasting = (int) dst.getX();
      plotNorthing = (int) dst.getY();
// Prints this point when its zone differs from the zone held by PreferenceFrame.
if ( iZone != PreferenceFrame.iZone() ) System.out.println( this );
   }
   /**
    * Meridian arc length from the equator to latitude phi in radians, using semi-major axis a and
    * eccentricity squared es, as a series up to es cubed; it returns 0 at the equator.
    */
   public static double calcM( double phi, double a, double es )
   {
      if ( phi == 0 ) return 0.0;
      else
         return ( a * ( (1 - es / 4 - 3 * es * es / 64 - 5 * es * es * es / 256 ) * phi 
             - ( 3 * es / 8 + 3* es * es / 32 + 45 * es * es * es / 1024 ) * Math.sin( 2 * phi )
             + (15 * es * es / 256 + 45 * es * es * es / 1024 ) * Math.sin( 4 * phi )
             - ( 35 * es * es * es / 3072 ) * Math.sin( 6 * phi ) ) ); 
   }


   /**
    * Solves for latitude from the polar stereographic t by repeating phi = π/2 −
    * 2·atan(t·((1−e·sin φ)/(1+e·sin φ))^(e/2)) until the relative change drops below 1e-8 or 20
    * passes have run.
    */
   public static double calcPhi( double e, double t )
   {
      double phi = 1;
      double philast = Math.PI / 2 - 2 * Math.atan( t );
      int loops = 20;
      // iterate until phi converges, at most 20 times
      while ( Math.abs( (phi - philast ) / phi ) > .00000001 && loops-- > 0 )
      {
         philast = phi;
         phi = Math.PI / 2 - 2 * Math.atan( t * Math.pow( ( ( 1 - e * Math.sin( phi ) ) / ( 1 + e * Math.sin( phi ) ) ), ( e / 2 ) ) );
      }
      return phi;
   }

   public int getX()
   {
      return plotEasting;
   }
   public int getY()
   {
      return plotNorthing;
   }

   /**
    * Inverse transverse Mercator: x and y must already have the false offsets removed. It finds
    * the footpoint latitude phi1 from the rectifying latitude mu, then applies series in d. Only
    * degLat and degLon are written.
    */
   public void setTm( double x, double y, double lat0, double lon0, double k0, int idDatum )
   {
      double phi0 = Math.toRadians( lat0 );
      double lambda0 = Math.toRadians( lon0 );

      double a = EllipsoidDatum.a( idDatum );
      double es = EllipsoidDatum.es( idDatum );

      double m0 = calcM( phi0, a, es );
      double et2 = es / ( 1 - es );

      // With lat0 of 0, as calcLatLon passes, calcM returns 0 and m is just y / k0.
      double m = m0 + y / k0;
      double e1 = (1 - Math.sqrt( 1 - es ) ) / ( 1 + Math.sqrt( 1 - es ));
      double mu = m / ( a * ( 1 - es / 4 - 3 * es * es / 64 - 5 * es * es * es / 256 ) );
      double phi1 = mu + ( 3 * e1 / 2 - 27 * Math.pow( e1, 3 ) / 32 ) * Math.sin( 2 * mu )
         + ( 21 * e1 * e1 / 16 - 55 * Math.pow( e1, 4 ) / 32 ) * Math.sin( 4 * mu ) 
         + ( 151 * Math.pow( e1, 3 ) / 96 ) * Math.sin( 6 * mu )
         + ( 1097 * Math.pow( e1, 4 ) / 512 ) * Math.sin( 8 * mu );
      double c1 = et2 * Math.pow( Math.cos( phi1 ), 2 );
      double t1 = Math.pow( Math.tan( phi1 ), 2 );
      double n1 = a / Math.sqrt( 1 - es * Math.pow( Math.sin( phi1 ), 2 ) );
      double r1 = a * ( 1 - es ) / Math.pow( (1 - es * Math.pow( Math.sin( phi1 ), 2 ) ), 1.5 );
      double d = x / ( n1 * k0 );

      double lat = Math.toDegrees( phi1 - ( n1 * Math.tan( phi1 ) / r1 ) * ( ( d * d / 2 ) 
         - ( ( ( 5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * et2 ) * Math.pow( d, 4 ) ) / 24 ) 
         + ( (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * et2 - 3 * c1 * c1 ) * Math.pow( d, 6 ) ) / 720 ) ); 
      
      double lon =  Math.toDegrees( lambda0 + ( d - ( ( 1 + 2 * t1 + c1 ) * Math.pow( d, 3 ) ) / 6
         + ( ( 5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * et2 + 24 * t1 * t1 ) * Math.pow( d, 5 ) ) / 120 ) / Math.cos( phi1 ) );

      degLat = lat;
      degLon = lon;
   }


   /**
    * Inverse polar stereographic: mapc selects the pole, and only degLat and degLon are written.
    */
   public void setUps( char mapc, double x, double y, int idDatum )
   {
      // UPS scale factor, as in calcUps.
      double k0 = .994;
      double a = EllipsoidDatum.a( idDatum );
      double es = EllipsoidDatum.es( idDatum );
      double e = Math.sqrt( es );

      x -= 2000000.0;    // shift to false origin
      y -= 2000000.0;    // shift to false origin

      double rho = Math.sqrt( x * x + y * y );
      // Inverts the rho formula in calcUps to recover t, which calcPhi turns into the latitude's
      // magnitude.
      double t = rho * Math.sqrt( Math.pow( 1 + e, 1 + e ) * Math.pow( 1 - e, 1 - e ) ) / ( 2 * a * k0 );
      double lat = Math.toDegrees( calcPhi( e, t ));
      // Bands up to 'M' are the south pole.
      if ( mapc <= 'M' ) lat = -lat;

      // Worked case: north pole, x = 1000 and y = 0 after the shift give t = π/2 and a longitude
      // of 90°, matching calcUps, where 90° gives a northing offset of 0.
      if ( y != 0 ) t = Math.atan( Math.abs( x / y ));
      else
      {
         // due east or west; the sign of x is applied below
         t = Math.PI / 2;
      }
      // calcUps negates northing in the north, so flipping y here restores the same angle
      // convention for both poles.
      if ( mapc > 'M' ) y = -y;

      // trig terms for translating east and north to longitude
      if ( y < 0 ) t = Math.PI - t;
      if ( x < 0 ) t = -t;
      double lon = Math.toDegrees( t );

      degLat = lat;
      degLon = lon;
   }


   /**
    * Zone 0 goes to UPS; otherwise the central meridian is -183 + 6·zone, so zone 55 gives 147°.
    */
   public void calcLatLon()
   {
      double northing = this.northing;
      double easting = this.easting;

      if ( iZone != 0 )
      {
         double degUtmRefLatDatum = 0.0;
         double degUtmRefLonDatum = -183 + 6 * iZone;

         // Southern bands carry a 10,000,000 m false northing, which is removed before inverting.
         if ( cZone <= 'M' ) northing -= 10000000.0;
         setTm( easting - 500000.0, northing, degUtmRefLatDatum, degUtmRefLonDatum, k0, iDatum );
      }
      else
      {
         setUps( cZone, easting, northing, iDatum );
      }
   }


   /**
    * Forward transverse Mercator into easting and northing measured from the zone's central
    * meridian and the equator; calcUtm adds the offsets.
    */
   public void calcTm()
   {
      double lat = degLat;
      double lon = degLon;

      double degUtmRefLatDatum = 0.0;
      double degUtmRefLonDatum = -183 + 6 * iZone;
      double lat0 = degUtmRefLatDatum;
      double lon0 = degUtmRefLonDatum;

      double a = EllipsoidDatum.a( iDatum );
      double es = EllipsoidDatum.es( iDatum );
      double phi = Math.toRadians( lat );
      double lambda = Math.toRadians( lon );
      double phi0 = Math.toRadians( lat0 );
      double lambda0 = Math.toRadians( lon0 );
      double m0 = calcM ( phi0, a, es );
      double m = calcM( phi, a, es );
      double et2 = es / ( 1 - es );
      double n = a / ( Math.sqrt( 1 - es * Math.pow( Math.sin( phi ),2 ) ) );
      double t = Math.pow( ( Math.tan( phi ) ), 2 );
      double c = et2 * Math.pow( Math.cos( phi ), 2 );
      // A is the longitude difference from the central meridian, scaled by cos φ.
      double A = ( lambda - lambda0 ) * Math.cos( phi );

      easting = k0 * n * ( A + ( 1 - t + c ) * A * A * A / 6 + ( 5 - 18 * t + t * t + 72 * c - 58 * et2 ) * Math.pow( A, 5 ) / 120 ) ;
      northing = k0 * ( m - m0 + n * Math.tan( phi ) * ( A * A / 2 + ( 5 - t + 9 * c + 4 * c * c ) * Math.pow( A, 4 ) / 24 + ( 61 - 58 * t + t * t + 600 * c - 330 * et2 ) * Math.pow( A, 6 ) / 720 ) );
   }


   public void calcUps()
   {
      double lat = degLat;
      double lon = degLon;

      double lambda = Math.toRadians( lon );
      // The absolute latitude lets both poles share one formula; the sign is applied to northing
      // below.
      double phi = Math.abs( Math.toRadians( lat ) );
      double a = EllipsoidDatum.a( iDatum );
      double es = EllipsoidDatum.es( iDatum );
      double e = Math.sqrt( es );
      double t = Math.tan( Math.PI / 4 - phi / 2 ) / Math.pow( ( ( 1 - e * Math.sin( phi ) ) / ( 1 + e * Math.sin( phi ) ) ), e / 2 );
      double k0 = .994;

      double rho = 2 * a * k0 * t / ( Math.sqrt( Math.pow( ( 1 + e ), ( 1 + e )) * Math.pow( ( 1 - e ), ( 1 - e ))));
      easting = rho * Math.sin( lambda );
      northing = rho * Math.cos( lambda );
      if ( lat > 0 ) northing = -northing;
      easting += 2000000.0;
      // Both axes get a false origin of 2,000,000 m, which setUps subtracts.
      northing += 2000000.0;
   }


   public void calcUtm()
   {
      double lat = degLat;
      double lon = degLon;

      // Worked case: a latitude of -33.9 gives (int)46.1 / 8 = 5, so the band is 'H'. A latitude
      // of 80 gives 160 / 8 = 20, which is capped at 19 to give 'V', and the two skips then turn
      // it into 'X'.
      if (iZone != 0 && lat >= -80.0 && lat <= 84.0 )
      {
         // latitude band letter, skipping I and O
         // 72N to 84N is one band, X
         cZone = (char)('C' + Math.min( (int)( lat + 80. ) / 8, 19 ));
         if( cZone > 'H' ) ++cZone;
         if( cZone > 'N' ) ++cZone;
         // Worked case: a longitude of 151.2 gives floor(25.2) = 25 and a meridian of 153, so the
         // zone is (153 + 183) / 6 = 56; this meridian is used only when the zone is -1.
         double degUtmRefLonDatum = 3.0 + 6.0*(Math.floor( lon / 6.0 ));
         if (iZone == -1) iZone = ( (int)degUtmRefLonDatum + 183) / 6;
         calcTm();
         easting += 500000.0;
         // Southern latitudes get the 10,000,000 m false northing so that northings stay positive.
         if( lat < 0. ) northing += 10000000.0;
      }
      else
      {
         // A latitude of exactly 0 reaches the else branch below and gets a southern letter.
         iZone = 0;
         // polar regions use UPS
         if ( lat > 0 )
         {
            if ( lon < 0 ) cZone = 'Y';
            else cZone = 'Z';
         }
         else
         {
            if ( lon < 0 ) cZone = 'A';
            else cZone = 'B';
         }
         calcUps();
      }
   }

   public String toString()
   {
      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits( 5 );
      // Grid values are truncated to whole metres, and latitude and longitude are shown with at
      // most five fraction digits in the default locale's format.
      return "Utm  "
        + iZone
        + cZone
        + " "
        + (int) easting
        + " "
        + (int) northing
        + ",  "
        + "lat "
        + nf.format( degLat )
        + " lon "
        + nf.format( degLon )
        + "[" + iDatum + "]";
   }
}
