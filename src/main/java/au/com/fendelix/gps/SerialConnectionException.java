package au.com.fendelix.gps;

/**
 * SerialConnectionException is generated in case of an error with 
 * communication over the Serial port.
 */

public class SerialConnectionException extends Exception {

  /**
   * Constructs an SerialConnectionException with no detail message.
   */
  public SerialConnectionException() {
    // Thrown for serial port communication failures.
    super();
  }

  /**
   * Constructs an SerialConnectionException with the specified detail message.
   * 
   * @param m
   *          the detail message.
   */
  public SerialConnectionException(final String m) {
    super(m);
  }
}
