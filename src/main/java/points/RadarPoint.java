package points;

import java.io.Serializable;

/**
 * One suppression point: a place where a radar band and frequency (code) was seen and the user
 * wants it muted. Points of one pass form a group whose root has parentUid 0. Two points are the
 * same point when their uid is the same.
 */
public class RadarPoint implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Type {
    Suppressed(0);

    private final int value;

    Type(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public long uid;
  public long parentUid;
  public double latitude;
  public double longitude;
  /** Metres from the last location. */
  public float distance;
  /** 0 not in a device slot, 1 in a slot and active. */
  public int state;
  public boolean removed;
  public int slot;
  /** The device acknowledged the slot. */
  public boolean sent;
  public int shortId;
  public int code;
  /** Map icon: 0 a stored point (Type.Suppressed), 1 default, 2 a point not stored (cannot be deleted). */
  public int type;
  /** Radar band index, see AppUtils.getModelName. */
  public int modelId;
  public int frequency;

  public boolean isRoot() {
    return parentUid == 0;
  }

  /** The map shows a stored point held in a device slot in another colour. */
  public boolean isFlagged() {
    return state == 1;
  }

  public void reset() {
    state = 0;
    sent = false;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RadarPoint && ((RadarPoint) o).uid == uid;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(uid);
  }
}
