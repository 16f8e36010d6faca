package au.com.fendelix.gps;

/**
 * The settings used to open a serial port: port name, baud rate, flow control, data bits, stop
 * bits and parity, the ints being gnu.io SerialPort constants.
 */
public class SerialParameters {

  /**
   * Port name and both flow-control settings have no setters and keep their constructed values.
   * The other four can be changed later.
   */
  private String portName;
  private int baudRate;
  private int flowControlIn;
  private int flowControlOut;
  private int databits;
  private int stopbits;
  private int parity;

  /**
   * Values are stored as given, without any checks.
   */
  public SerialParameters(String portName, int baudRate, int flowControlIn,
      int flowControlOut, int databits, int stopbits, int parity) {
    this.portName = portName;
    this.baudRate = baudRate;
    this.flowControlIn = flowControlIn;
    this.flowControlOut = flowControlOut;
    this.databits = databits;
    this.stopbits = stopbits;
    this.parity = parity;
  }

  public String getPortName() { return portName; }

  public int getBaudRate() { return baudRate; }
  public void setBaudRate(int baudRate) { this.baudRate = baudRate; }

  public int getDatabits() { return databits; }
  public void setDatabits(int databits) { this.databits = databits; }

  public int getStopbits() { return stopbits; }
  public void setStopbits(int stopbits) { this.stopbits = stopbits; }

  public int getParity() { return parity; }
  public void setParity(int parity) { this.parity = parity; }

  public int getFlowControlIn() { return flowControlIn; }

  public int getFlowControlOut() { return flowControlOut; }
}
