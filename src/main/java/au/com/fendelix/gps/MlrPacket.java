/*
 * Static helpers decode and encode MLR packet fields: big-endian unsigned integers of one to four
 * bytes, which feed the lat/long scaling, the float and calendar conversions, plus single-byte
 * chars, booleans and zero-terminated strings.
 */
package au.com.fendelix.gps;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

 /** Provides formats for MLR support packets and factory methods
 */
  public abstract class MlrPacket {
    // generic Hex, Dec and Int conversions between int's and bytes
    // this basic stuff now mostly provided internally by java primitives
    private MlrPacket(){}
    public static int intFromBytes(byte b){
      // Yields the unsigned value 0..255, e.g. byte -1 gives 256 + -1 = 255.
      if (b<0)return 256 + b;
      return b;
    }
    public static int intFromBytes(byte b0, byte b1){
      // First byte is most significant: bytes 0x01, 0x02 give 2 + 256 * 1 = 258. In the four-byte
      // form a first byte of 128 or more wraps the int negative.
      return intFromBytes(b1) + 256 * intFromBytes(b0);
    }
    public static int intFromBytes(byte b0, byte b1, byte b2){
      return intFromBytes(b2) + 256 * intFromBytes(b0, b1);
    }
    public static int intFromBytes(byte b0, byte b1, byte b2, byte b3){
      return intFromBytes(b3) + 256 * intFromBytes(b0, b1, b2);
    }
    public static int intFromBytes(byte[] packet, int o, int l){
      // Clamps input: null or an offset past the end gives 0, a negative offset becomes 0, and
      // length is held to 1..4 and to the bytes left; e.g. a 3-byte packet with o=2, l=4 reads
      // only packet[2].
      if (null == packet)return 0;
      if (o<0)o = 0;
      if (l<1)l = 1;
      if (l>4)l = 4;
      if (packet.length<=o)return 0;
      if (l>packet.length - o)l = packet.length - o;

      if (l == 1)return intFromBytes(packet[o]);
      if (l == 2)return intFromBytes(packet[o], packet[o+1]);
      if (l == 3)return intFromBytes(packet[o], packet[o+1], packet[o+2]);
      if (l == 4)return intFromBytes(packet[o], packet[o+1], packet[o+2], packet[o+3]);
      return 0;
    }
    public static final double dblIntPerDeg = 11930464.711111112;	//(2^32)/360
    public static final double dblDegPerInt = 8.38190317153930664062e-8;
    public static double degFromInt(int intLatLon){
      return intLatLon * dblDegPerInt;
    }
    public static int intFromDeg(double degLatLon){
      // The cast truncates toward zero; 90 degrees gives 90 * 11930464.71 = 1073741824.
      return (int)(degLatLon * dblIntPerDeg);
    }
    public static double degFromBytes(byte[] packet, int o, int l){
      return degFromInt(intFromBytes(packet, o, l));
    }
    public static char charFromByte(byte b){
      byte[] bytes = {b};
      return new String(bytes).charAt(0);
    }
    public static byte byteFromChar(char c){
      // Takes the first byte of the platform default encoding.
      return String.valueOf(c).getBytes()[0];
    }
    public static boolean booleanFromByte(byte b){
      return (b==0)?false:true;
    }
    public static byte byteFromBoolean(boolean tf){
      // True is stored with all bits set (-1); on reading, any nonzero byte counts as true.
      return (byte)((tf)?-1:0);
    }
    public static final TimeZone tzUtc = TimeZone.getTimeZone("GMT");
    public static final Calendar calendarFromBytes(byte[] packet, int o, int l){
    	int intTime = intFromBytes(packet, o, l);
  		Calendar cal = new GregorianCalendar(tzUtc);
  		//jan 6, 1980
  		cal.set(Calendar.YEAR, 1980);
  		cal.set(Calendar.MONTH, Calendar.JANUARY);
  		cal.set(Calendar.DAY_OF_MONTH, 6);
  		cal.set(Calendar.HOUR_OF_DAY, 0);
  		cal.set(Calendar.MINUTE, 0);
  		cal.set(Calendar.SECOND, 0);
  		// The decoded integer is a count of seconds added to 6 Jan 1980 00:00 UTC.
  		cal.add(Calendar.SECOND, intTime);
			return cal;
    }
    public static float floatFromBytes(byte[] packet, int o, int l){
      // Converts the integer value to float; the bytes are not read as an IEEE float.
      return intFromBytes(packet, o, l);
    }
    public static String stringFromBytes(byte[] packet, int o, int l){
    	if (o<0)o = 0;
      if (null == packet || packet.length<=o)return "";
      if (l>packet.length - o)l = packet.length - o;
      // really should null-terminate if null found in string
      for (int i = o; i < o + l; i++){
      	// At the first zero byte, that byte is overwritten in the caller's array and l shrinks so
      	// the loop ends and the string stops before it.
      	if (packet[i] == 0){
      		packet[i] = byteFromChar('\n');	//makes it read a line at a time : can that be a problem ??
      		l = i - o;
      	}
      }
      return new String(packet, o, l);
    }
  }
