package radar.alarm;

/**
 * Told when a radar track starts saving suppression points, so the next radar packet decides the
 * mute mode again.
 */
public interface TeachSuppressListener {
    void onTeachSuppressChanged();
}
