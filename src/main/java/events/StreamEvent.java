package events;

/**
 * The audio stream the alarms play on, for the volume keys.
 */
public class StreamEvent {

  private final int streamType;

  public StreamEvent(int streamType) {
    this.streamType = streamType;
  }

  public int getStreamType() {
    return streamType;
  }
}
