package au.com.fendelix.gps;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * base class for byte data
 */
public abstract class GarminPacket
{
    public static final byte    DLE     = 0x10;

    public static final byte    ETX     = 0x03;

    /**
     * private constructor
     */
    private GarminPacket()
    {
    }

    // low level byte decoders

    /**
     * converts byte to int (so it isn't < 0)
     * 
     * @param bValue
     * @return positive int representing byte
     */
    public static int intFromBytes(final byte bValue)
    {
        // Adding 256 maps -128..-1 onto 128..255, giving the unsigned value 0..255.
        return (bValue >= 0 ? bValue : (256 + bValue));
    }

    /**
     * creates 2-byte int from 2 bytes
     * 
     * @param bValueLow
     * @param bValueHigh
     * @return unsigned int
     */
    public static int intFromBytes(final byte bValueLow, final byte bValueHigh)
    {
        // Little-endian: the first byte is least significant, e.g. 0x34, 0x12 gives 0x1234.
        return (intFromBytes(bValueLow) + 256 * intFromBytes(bValueHigh));
    }

    /**
     * creates 3-byte int from 3 bytes
     * 
     * @param bValueLow
     * @param bValueMid
     * @param bValueHigh
     * @return unsigned int
     */
    public static int intFromBytes(final byte bValueLow, final byte bValueMid,
        final byte bValueHigh)
    {
        return (intFromBytes(bValueLow) + 256 * intFromBytes(bValueMid,
            bValueHigh));
    }

    /**
     * creates 4-byte int from 4 bytes
     * 
     * @param bValueLow
     * @param bValueMidLow
     * @param bValueMidHigh
     * @param bValueHigh
     * @return unsigned int
     */
    public static int intFromBytes(final byte bValueLow,
        final byte bValueMidLow, final byte bValueMidHigh, final byte bValueHigh)
    {
        // The high byte is weighted by 2^24, so a high byte of 0x80 or more overflows int and the
        // result comes out negative despite the unsigned name, e.g. FF FF FF FF gives -1.
        return (intFromBytes(bValueLow) + 256 * intFromBytes(bValueMidLow,
            bValueMidHigh, bValueHigh));
    }

    /**
     * converts short to 2 byte array
     * 
     * @param shValue
     * @return 2 byte array
     */
    public static final byte[] baFromShort(final short shValue)
    {
        byte[] ba = new byte[2];
        ba[0] = (byte)(shValue & 0xFF);
        // Unsigned shift plus the mask keeps the sign bits of a negative short out of the high
        // byte; the order is little-endian to match intFromBytes.
        ba[1] = (byte)((shValue >>> 8) & 0xFF);

        return (ba);
    }

    /**
     * converts int to 4 byte array
     * 
     * @param intValue
     * @return 4 byte array
     */
    public static final byte[] baFromInt(final int intValue)
    {
        byte[] ba = new byte[4];
        // Least significant byte first, the reverse of intFromBytes(byte, byte, byte, byte).
        ba[0] = (byte)(intValue & 0xFF);
        ba[1] = (byte)((intValue >>> 8) & 0xFF);
        ba[2] = (byte)((intValue >>> 16) & 0xFF);
        ba[3] = (byte)((intValue >>> 24) & 0xFF);

        return (ba);
    }

    /**
     * gets unsigned integer from bytes
     * 
     * @param ba
     * @param iOffset
     * @param iLength
     * @return unsigned int created from bytes
     */
    public static int intFromBytes(final byte[] ba, int iOffset, int iLength)
    {
        if (ba == null)
            return (0);
        if (iOffset < 0)
            iOffset = 0;
        if (iLength < 1)
            iLength = 1;
        if (iLength > 4)
            iLength = 4;
        // An offset past the end yields 0, the same as a field that really holds zero.
        if (ba.length <= iOffset)
            return (0);
        // A field running past the end is shortened, so the value is built from the bytes that
        // remain.
        if (iLength > ba.length - iOffset)
            iLength = ba.length - iOffset;

        if (iLength == 1)
            return (intFromBytes(ba[iOffset]));
        if (iLength == 2)
            return (intFromBytes(ba[iOffset], ba[iOffset + 1]));
        if (iLength == 3)
            return (intFromBytes(ba[iOffset], ba[iOffset + 1], ba[iOffset + 2]));
        if (iLength == 4)
            return (intFromBytes(ba[iOffset], ba[iOffset + 1], ba[iOffset + 2],
                ba[iOffset + 3]));

        return (0);
    }

    /**
     * constants for lat/long conversion
     */
    public static final double dblIntPerDeg = (double)(1 << 29) / 45.0;

    public static final double dblDegPerInt = 45.0 / (double)(1 << 29);

    /**
     * converts an int representation of a latitude or longitude into
     * degrees
     * 
     * @param intLatLon
     * @return degrees
     */
    public static double degFromInt(final int intLatLon)
    {
        return (intLatLon * dblDegPerInt);
    }

    /**
     * converts lat/lon deg to int
     * 
     * @param degLatLon
     * @return int
     */
    public static int intFromDeg(final double degLatLon)
    {
        // The cast truncates toward zero, so a round trip through intFromDeg and degFromInt can
        // lose up to one unit; 180.0 gives 2^31, which the cast clamps to Integer.MAX_VALUE.
        return ((int)(degLatLon * dblIntPerDeg));
    }

    /**
     * converts a byte array representation of a latitude or longitude into a
     * double
     * 
     * @param ba
     * @param iOffset
     * @param iLength
     * @return degrees
     */
    public static double degFromBytes(final byte[] ba, final int iOffset,
        final int iLength)
    {
        // Because intFromBytes zero-extends short lengths, only a 4-byte field keeps its sign; a
        // 2-byte southern latitude would decode as a large positive angle.
        return (degFromInt(intFromBytes(ba, iOffset, iLength)));
    }

    /**
     * converts lat/lon deg to byte array
     * 
     * @param degLatLon
     * @return byte[4]
     */
    public static byte[] baFromDeg(final double degLatLon)
    {
        return (baFromInt(intFromDeg(degLatLon)));
    }

    /**
     * converts byte to char
     * 
     * @param bVal
     * @return char
     */
    public static char charFromByte(final byte bVal)
    {
        byte[] ba = new byte[1];
        ba[0] = bVal;
        // Decoding uses the platform default charset, so a byte of 0x80 or more may not map to the
        // same char on every system.
        return (new String(ba).charAt(0));
    }

    /**
     * converts char to byte
     * 
     * @param ch
     * @return byte
     */
    public static byte byteFromChar(final char ch)
    {
        // Only the first encoded byte is kept; a char that the default charset encodes in several
        // bytes is cut to its lead byte.
        return (String.valueOf(ch).getBytes()[0]);
    }

    /**
     * converts byte to boolean
     * 
     * @param b
     * @return false if b == 0
     */
    public static boolean booleanFromByte(final byte b)
    {
        return (b == 0 ? false : true);
    }

    /**
     * converts boolean to byte
     * 
     * @param tf
     * @return byte
     */
    public static byte byteFromBoolean(final boolean tf)
    {
        // True is written as all bits set; booleanFromByte accepts any non-zero byte as true.
        return (tf ? (byte)0xff : (byte)0);
    }

    /**
     * time zone object defined as UTC/GMT
     */
    public static final TimeZone tzUtc = TimeZone.getTimeZone("GMT");

    /**
     * returns Garmin time as Calendar
     * 
     * @param ba
     * @param iOffset
     * @param iLength
     * @return Calendar (in UTC)
     */
    public static final Calendar calendarFromBytes(
        final byte[] ba,
        final int iOffset,
        final int iLength)
    {
        // first get int from bytes
        final int intTime = intFromBytes(ba, iOffset, iLength);

        // initialise calendar in UTC
        final Calendar cal = new GregorianCalendar(tzUtc);

        // start time was 00:00 UTC on 31 dec 1989
        cal.set(1989, Calendar.DECEMBER, 31, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // add on secs from int time
        cal.add(Calendar.SECOND, intTime);

        // return as a calendar
        return (cal);
    }

    /**
     * returns the unsigned integer value of the bytes as a float
     * 
     * @param ba
     * @param iOffset
     * @param iLength
     * @return float
     */
    public static float floatFromBytes(
        final byte[] ba,
        final int iOffset,
        final int iLength)
    {
        // Integer bytes are widened to float, not decoded as IEEE 754; above 2^24 the float can no
        // longer hold every integer exactly.
        return (float)intFromBytes(ba, iOffset, iLength);
    }

    /**
     * get ASCII string from bytes
     * 
     * @param ba
     * @param iOffset
     * @param iLength
     * @return ASCII string from BA
     */
    public static String stringFromBytes(
        final byte[] ba,
        int iOffset,
        int iLength)
    {
        if (iOffset < 0)
            iOffset = 0;
        if (ba == null || ba.length <= iOffset)
            return ("");
        // Only the upper end is clipped; a negative iLength reaches the String constructor, which
        // throws.
        if (iLength > ba.length - iOffset)
            iLength = ba.length - iOffset;
        for (int i = iOffset; i < iOffset + iLength; i++)
        {
            // cut the string at the terminating 0 value, which also ends the loop; the caller's
            // array is left as it is
            if (ba[i] == 0)
            {
                iLength = i - iOffset;
            }
        }

        return (new String(ba, iOffset, iLength));
    }

    // product description protocol constants

    // product data protocol
    public static final byte L000_PROTOCOL_ARRAY = (byte)0xFD;

    /**
     * These three values are sign-extended when widened, so comparing them with intFromBytes
     * results (0..255) never matches.
     */
    public static final byte L000_PRODUCT_RQST   = (byte)0xFE;

    public static final byte L000_PRODUCT_DATA   = (byte)0xFF;

    // group A - basic link, application, data definition protocols
    public static final byte A001_PHYS_PROT_ID   = byteFromChar('P');

    public static final byte A001_LINK_PROT_ID   = byteFromChar('L');

    public static final byte A001_APPL_PROT_ID   = byteFromChar('A');

    public static final byte A001_DATA_TYPE_ID   = byteFromChar('D');

    // bulk data transfer constants - mostly in L001/2 but some in A010

    // L000 link control packets (compound)
    public static final byte L000_ACK      = 6;

    public static final byte L000_NAK      = 21;

    // L001 link control packets (compound)
    public static final byte L001_COMMAND_DATA   = 10;

    public static final byte L001_XFER_CMPLT     = 12;

    public static final byte L001_DATE_TIME_DATA = 14;

    public static final byte L001_POSITION_DATA  = 17;

    public static final byte L001_PRX_WPT_DATA   = 19;

    public static final byte L001_RECORDS        = 27;

    public static final byte L001_RTE_HDR        = 29;

    public static final byte L001_RTE_WPT_DATA   = 30;

    public static final byte L001_ALMANAC_DATA   = 31;

    public static final byte L001_TRK_DATA       = 34;

    public static final byte L001_WPT_DATA       = 35;

    public static final byte L001_PVT_DATA       = 51;

    public static final byte L001_RTE_LINK_DATA  = 98;

    public static final byte L001_TRK_HDR        = 99;

    // A010 commands (compound)
    public static final byte A010_ABORT_TRANSFER = 0;

    public static final byte A010_TRANSFER_ALM   = 1;

    public static final byte A010_TRANSFER_POSN  = 2;

    public static final byte A010_TRANSFER_PRX   = 3;

    public static final byte A010_TRANSFER_RTE   = 4;

    public static final byte A010_TRANSFER_TIME  = 5;

    public static final byte A010_TRANSFER_TRK   = 6;

    public static final byte A010_TRANSFER_WPT   = 7;

    public static final byte A010_TURN_OFF_PWR   = 8;

    public static final byte A010_START_PVT_DATA = 49;

    public static final byte A010_STOP_PVT_DATA  = 50;

    // L002 link control packets (compound)
    public static final byte L002_ALMANAC_DATA   = 4;

    public static final byte L002_COMMAND_DATA   = 11;

    public static final byte L002_XFER_CMPLT     = 12;

    public static final byte L002_DATE_TIME_DATA = 20;

    public static final byte L002_POSITION_DATA  = 24;

    public static final byte L002_RECORDS        = 35;

    public static final byte L002_RTE_HDR        = 37;

    public static final byte L002_RTE_WPT_DATA   = 39;

    public static final byte L002_WPT_DATA       = 43;

    // A011 commands (compound)
    public static final byte A011_ABORT_TRANSFER = 0;

    public static final byte A011_TRANSFER_ALM   = 4;

    public static final byte A011_TRANSFER_RTE   = 8;

    public static final byte A011_TRANSFER_TIME  = 20;

    public static final byte A011_TRANSFER_WPT   = 21;

    public static final byte A011_TURN_OFF_PWR   = 26;

}
