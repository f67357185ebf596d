package unnamed;

public final class WanderStep extends NamedGroup {

    public WanderStep(GameCanvas game) {
        super(game);
    }

    /**
     * Alternates between idle (moveDirection 4, with stepsLeft doubled) and a move in a random direction: 1
     * and 3 move along x, 0 and 2 along y.
     */
    public final void nextMove(TileLayer entity) {
        entity.moveDirection = (byte)(entity.moveDirection == 4?Resources.nextRandom(4):4);
        entity.flipped = true;
        entity.stepsLeft = (byte)(Resources.nextRandom(4) + 1);
        int walk;
        if(entity.moveDirection == 4) {
            entity.stepsLeft <<= 1;
            entity.setAction((byte)0);
        } else {
            entity.setDirection(entity.moveDirection);
            if(entity.moveDirection == 1 || entity.moveDirection == 3) {
                walk = entity.moveDirection == 1?1:-1;
                // Shortens the step so the distance from the home tile stays within spriteId. For
                // example, spriteId 3 and a target 5 away cut stepsLeft by 2.
                int x = entity.cellX + walk * entity.stepsLeft;
                x = Math.abs(x - entity.tileX);
                walk = entity.spriteId - x;
                if(walk < 0) {
                    entity.stepsLeft = (byte)(entity.stepsLeft + walk);
                }
            } else {
                walk = entity.moveDirection == 0?-1:1;
                int y = entity.cellY + walk * entity.stepsLeft;
                y = Math.abs(y - entity.tileY);
                walk = entity.spriteId - y;
                if(walk < 0) {
                    entity.stepsLeft = (byte)(entity.stepsLeft + walk);
                }
            }

            entity.setAction((byte)1);
        }

    }
}
