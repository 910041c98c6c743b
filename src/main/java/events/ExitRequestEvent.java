package events;

/**
 * Close the main screen.
 */
public class ExitRequestEvent {
}
