/*
 * Carries one request and at most one payload beyond param and extra. Each constructor chains back
 * to the single-argument one, so fields it does not set stay 0 or null.
 */
package events;

import points.RadarPoint;

/**
 * A request to the service; the action is the command code, param and extra default to 0.
 */
public class Command {

  private final int action;
  private int param;
  private int extra;
  private String digits;
  private byte[] bytes;
  private RadarPoint point;

  public Command(int action) {
    this.action = action;
  }

  public Command(int action, int param) {
    this(action);
    this.param = param;
  }

  /**
   * For example, Command(5, 2, 7) sets action 5 through the one-argument constructor, then param
   * 2, then extra 7.
   */
  public Command(int action, int param, int extra) {
    this(action, param);
    this.extra = extra;
  }

  public Command(int action, String digits) {
    this(action);
    this.digits = digits;
  }

  /**
   * The array is kept as given and getBytes returns that same array, so later changes on either
   * side show through.
   */
  public Command(int action, byte[] bytes) {
    this(action);
    this.bytes = bytes;
  }

  public Command(int action, RadarPoint point) {
    this(action);
    this.point = point;
  }

  public int getAction() {
    return action;
  }

  public int getParam() {
    return param;
  }

  public int getExtra() {
    return extra;
  }

  public String getDigits() {
    return digits;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public RadarPoint getPoint() {
    return point;
  }
}
