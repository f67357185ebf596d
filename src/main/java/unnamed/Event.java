package unnamed;

/**
 * An event handed to an EventHandler; it carries nothing the game reads.
 */
public class Event {
}
