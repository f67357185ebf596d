/*
 * Declares one callback that takes an event and an int and returns an int.
 */
package unnamed;

public interface EventHandler {
    int handleEvent(Event e, int k);
}
