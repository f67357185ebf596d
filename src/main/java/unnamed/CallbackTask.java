/*
 * Adapts GameCanvas to two callback interfaces: as an EventHandler it forwards each event, with
 * the id given at construction, to game.dispatch; as a Runnable it hands payload to the static
 * callbackHandler when both are non-null.
 */
package unnamed;

public final class CallbackTask implements EventHandler, Runnable {

    public CallbackTask(GameCanvas game, int id) {
        this.game = game;
        this.id = id;
    }

    public CallbackTask(GameCanvas game, Object payload) {
        this.game = game;
        this.payload = payload;
    }

    public final int handleEvent(Event e, int k) {
        return game.dispatch(id, e, k);
    }

    public final void run() {
        if (GameCanvas.callbackHandler != null && payload != null) {
            GameCanvas.callbackHandler.handle(payload, null);
        }
    }

    private int id;
    private Object payload;
    private GameCanvas game;
}
