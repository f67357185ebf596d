package unnamed;

/**
 * Movement rules for a TileLayer. The layer's moveDirection field holds a facing direction from 0 to 3,
 * and (d + 2) % 4 is the opposite facing.
 */
public final class PlayerMovement extends NamedGroup {

	public PlayerMovement(GameCanvas game) {
		super(game);
	}

	/**
	 * Clears any lock and pauses the layer. Setting savedFacing to -1 means no facing is waiting to be
	 * restored, so the next call of nextMove does not overwrite the direction.
	 */
	public final boolean enterState(TileLayer layer) {
		layer.locked = false;
		layer.paused = true;
		this.game.resetScene();
		layer.keepWalking = false;
		layer.savedFacing = -1;
		return super.enterState(layer);
	}

	/**
	 * Runs once per tick. A locked layer turns to face the opposite way, for example 1 becomes 3,
	 * and spends the tick on that alone. Otherwise keys are read, and stepsLeft decides at the end
	 * whether the layer moves (1) or stands (0).
	 */
	public final void nextMove(TileLayer l) {
		if (l.locked) {
			l.stepsLeft = 1;
			l.moveDirection = (byte) ((l.moveDirection + 2) % 4);
			l.setDirection(l.moveDirection);
			l.setAction((byte) 1);
			l.locked = false;
			return;
		}
		
        byte k = InputState.firstPressedKey();
    	byte oldDir = l.moveDirection;
        l.stepsLeft = 1;
        // Each action branch sets stepsLeft to 0 and clears the keys, so the same press is not handled
        // again on the next tick.
        if ((k == 7 || k == 1) && l.entityId == 0)
        {
            this.game.setScreen(1, 0);
            l.stepsLeft = 0;
            InputState.clearKeys();
        }
		else if (l.entityId == 0 && k == 0 && FunctionStateIO.flags[6])
        {
            this.game.runCommand(new String[] {
                "trigger", String.valueOf(9)
            }, false);
            l.stepsLeft = 0;
            InputState.clearKeys();
        }
        else if (k == '\t' && FunctionStateIO.flags[4] && FunctionStateIO.flagGrid[4][0])
        {
            // The flag index checked is 26, or 0 when the game data has a "cmcc" entry.
            int i = 26;
            if(this.game.data.get("cmcc") != null){
            	i = 0;
            }
            // Both outcomes of the flag check apply the same toggle. It only happens while
            // hasActiveCount(108, 1) holds. Without a partner a message is shown. Otherwise hiding
            // swaps the sprite to 1049, and unhiding restores game.playerSpriteId.
            if (!ResourceCache.isFlagSet(i)) {
        		if (ResourceCache.hasActiveCount(108, 1)) {
        			if(!this.game.hasPartner){
        				this.game.showDialog(-1, 0, "Tràng cảnh không thể ẩn thân", null, true);
        			}else if(this.game.hasPartner && !this.game.hidden){
        				l.spriteId = 1049;
            			this.game.hidden = true;
        			}else if(this.game.hidden){
        				l.spriteId = game.playerSpriteId;
            			this.game.hidden = false;
        			}
	        	}
        	}else{
	            if(ResourceCache.hasActiveCount(108, 1)){
	            	if(!this.game.hasPartner){
        				this.game.showDialog(-1, 0, "Tràng cảnh không thể ẩn thân", null, true);
        			}else if(this.game.hasPartner && !this.game.hidden){
        				l.spriteId = 1049;
            			this.game.hidden = true;
        			}else if(this.game.hidden){
        				l.spriteId = game.playerSpriteId;
            			this.game.hidden = false;
        			}
	            }
        	}
            l.stepsLeft = 0;
            InputState.clearKeys();
        }
        else if (k == 8)
        {
			// The first press records the current scene and position through setReturnPoint, then
			// runs the scene script and sets returning. The next press runs the script back to the
			// saved coordinates and sets resuming instead.
			if(game.mode == 4 && !game.returning && ResourceCache.isFlagSet(26)){
				game.setReturnPoint(game.level.mapId, l.pixelX >> 4,
							l.pixelY >> 4, l.moveDirection);
				this.game.runCommand(new String[] {
					"scene", "128", "15", "28", "0"
				}, false);
		        l.stepsLeft = 0;
		        game.returning = true;
			}else if(game.returning){
				this.game.runCommand(new String[] {
	                "scene", String.valueOf(game.returnMapId),
	                String.valueOf(game.returnTileX), String.valueOf(game.returnTileY),
	                "0"
	            }, false);
				game.returning = false;
		        l.stepsLeft = 0;
		        game.resuming = true;
			}
            
	        l.stepsLeft = 0;
	        InputState.clearKeys();
        }
		else if (k == 2) {
			l.moveDirection = 0;
		} else if (k == 5) {
			l.moveDirection = 1;
		} else if (k == 3) {
			l.moveDirection = 2;
		} else if (k == 4) {
			l.moveDirection = 3;
		} else if(!l.keepWalking){
			l.stepsLeft = 0;
		}

		// A press opposite to the current facing while keepWalking is set cancels the move instead of
		// turning. For example, an old facing of 1 and a new facing of 3 restores 1 and stops.
		if (l.keepWalking && l.moveDirection == (oldDir + 2) % 4) {
			l.keepWalking = false;
			l.moveDirection = oldDir;
			l.stepsLeft = 0;
			InputState.clearKeys();
		}

		// A facing saved by tryAction's sidestep is restored here and movement continues. The -1
		// marks it as used.
		if (l.savedFacing >= 0) {
			l.moveDirection = l.savedFacing;
			l.stepsLeft = 1;
			l.savedFacing = -1;
		}
		if (l.stepsLeft == 0) {
			l.setAction((byte)0);
		} else {
			l.setAction((byte)1);
			l.setDirection(l.moveDirection);
	    	l.paused = false;
		}
	}

	/**
	 * A negative target means the way ahead is blocked. In that case it tries to sidestep by
	 * turning toward a side whose two neighbouring cells are both walkable. It returns true only
	 * when such a turn was made.
	 */
	public final boolean tryAction(TileLayer l, int target) {

		int result = -1;
		if (target < 0) {
			short column = l.cellX;
			short row = l.cellY;
			// Blocked: look for a side whose two neighbouring cells are walkable
			int left = -1, right = -1;
			switch (l.moveDirection) {
			case 0:
				if (Resources.isWalkable(l, column - 1, row)
						&& Resources.isWalkable(l, column - 1, row - 1))
					left = 3;
				if (Resources.isWalkable(l, column + 1, row)
						&& Resources.isWalkable(l, column + 1, row - 1))
					right = 1;
				break;
			case 1:
				if (Resources.isWalkable(l, column, row - 1)
						&& Resources.isWalkable(l, column + 1, row - 1))
					left = 0;
				if (Resources.isWalkable(l, column, row + 1)
						&& Resources.isWalkable(l, column + 1, row + 1))
					right = 2;
				break;
			case 2:
				if (Resources.isWalkable(l, column + 1, row)
						&& Resources.isWalkable(l, column + 1, row + 1))
					left = 1;
				if (Resources.isWalkable(l, column - 1, row)
						&& Resources.isWalkable(l, column - 1, row + 1))
					right = 3;
				break;
			case 3:
				if (Resources.isWalkable(l, column, row + 1)
						&& Resources.isWalkable(l, column - 1, row + 1))
					left = 2;
				if (Resources.isWalkable(l, column, row - 1)
						&& Resources.isWalkable(l, column - 1, row - 1))
					right = 0;
				break;
			default:
				break;
			}
			if (left < 0 && right < 0) {
				result = -1;
			} else {
				// When both sides are open, the larger direction value wins. Facing 0 picks 3,
				// facing 1 picks 2, facing 2 picks 3, and facing 3 picks 2.
				result = Math.max(left, right);
			}
			if (result >= 0) {
				// The old facing is kept in savedFacing so that nextMove turns back to it on the
				// next tick.
				l.savedFacing = l.moveDirection;
				l.moveDirection = (byte) result;
				l.flipped = false;
				l.setDirection(l.moveDirection);
				return true;
			}
		}

		if (target >= 0 || result < 0) {
			l.keepWalking = false;
			l.paused = true;
			l.setAction((byte) 0);
		}
		// A target cell with a trigger is pushed the direction opposite the layer's facing.
		if (target >= 0 && this.game.level.findEntity(target).talkScript != null) {
			this.game.pushDirection(target, (l.moveDirection + 2) % 4);
		}
		return false;
	}

	/**
	 * Does nothing while paused, so it acts at most once per move. If a trigger zone at the cell
	 * runs, keepWalking, the saved facing and the keys are cleared; otherwise the step counts toward a random encounter.
	 */
	public final void finishStep(TileLayer l) {
		if (l.paused)
			return;

		l.paused = true;
		if (this.game.runTriggerAt(l.cellX, l.cellY)) {
			l.keepWalking = false;
			l.savedFacing = -1;
			InputState.clearKeys();
		} else {
			this.game.countEncounterStep();
		}
	}
}
