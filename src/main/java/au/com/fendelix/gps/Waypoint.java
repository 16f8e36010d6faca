/*
 * Holds a waypoint's name, WGS84 latitude and longitude, and description. Values are filled either
 * by the setters or by decoding a byte record with GarminPacket helpers.
 */
package au.com.fendelix.gps;

public class Waypoint
{
   private String strName, strDescription;
   private double degLatWgs84, degLonWgs84, dblAltitude;

   public Waypoint()
   {
   }
   public Waypoint( byte[] bytes )
   {
      setBytes( bytes );
   }
   public String toString()
   {
      return strName + " ( " + degLatWgs84 + "deg , " + degLonWgs84 + " deg ) WGS84. " + strDescription;
   }
   public void setBytes( byte[] bytes )
   {
      // Records shorter than 58 bytes leave every field unchanged.
      if ( bytes == null || bytes.length < 58 ) return;
      // The name is bytes 0 to 5 in the platform charset; latitude and longitude take four bytes
      // each at offsets 6 and 10, and the description takes 40 bytes from offset 18.
      strName = new String( bytes, 0, 6 );
      degLatWgs84 = GarminPacket.degFromBytes( bytes, 6, 4 );
      degLonWgs84 = GarminPacket.degFromBytes( bytes, 10, 4 );
      strDescription = GarminPacket.stringFromBytes( bytes, 18, 40 );
   }
   public void setDegLatLonWgs84( double degLat, double degLon )
   {
      degLatWgs84 = degLat;
      degLonWgs84 = degLon;
   }
   public void setStrName( String s )
   {
      strName = s;
   }
   public void setStrDescription( String s )
   {
      strDescription = s;
   }
}
