package unnamed;

public final class WanderStep extends NamedGroup {

    public WanderStep(GameCanvas game) {
        super(game);
    }

    /**
     * Alternates between idle (speed 4, with phase doubled) and a move in a random direction: 1
     * and 3 move along x, 0 and 2 along y.
     */
    public final void nextMove(TileLayer entity) {
        entity.speed = (byte)(entity.speed == 4?Resources.nextRandom(4):4);
        entity.flipped = true;
        entity.phase = (byte)(Resources.nextRandom(4) + 1);
        int walk;
        if(entity.speed == 4) {
            entity.phase <<= 1;
            entity.setColor((byte)0);
        } else {
            entity.setDirection(entity.speed);
            if(entity.speed == 1 || entity.speed == 3) {
                walk = entity.speed == 1?1:-1;
                // Shortens the step so the distance from the home tile stays within layer. For
                // example, layer 3 and a target 5 away cut phase by 2.
                int x = entity.cellOffset + walk * entity.phase;
                x = Math.abs(x - entity.tileX);
                walk = entity.layer - x;
                if(walk < 0) {
                    entity.phase = (byte)(entity.phase + walk);
                }
            } else {
                walk = entity.speed == 0?-1:1;
                int y = entity.stride + walk * entity.phase;
                y = Math.abs(y - entity.tileY);
                walk = entity.layer - y;
                if(walk < 0) {
                    entity.phase = (byte)(entity.phase + walk);
                }
            }

            entity.setColor((byte)1);
        }

    }
}
