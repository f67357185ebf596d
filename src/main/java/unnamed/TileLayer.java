/*
 * Holds the state of one map entity: its pixel and tile position, facing, action, animation
 * timing, a layout spec key, and a grid of byte cells. Position is kept in pixels on 16-pixel
 * tiles. Direction and action together form key, which picks the animation spec in the
 * LayoutTable. Changes to facing, action or layout rebuild the key and restart the animation, and
 * moves and grid changes call group.refresh.
 */
package unnamed;

public final class TileLayer
{
	public TileLayer(int entityId, String name, int tileX, int tileY, byte moveDirection, byte action, byte frameDelay, byte walkSpeed, LayoutTable layout, int spriteId, NamedGroup group, RingBuffer ringBuffer, byte activeState, Object[] talkScript)
	{
		available = true;
		paused = false;
		ready = true;
		visible = true;
		frameStep = 1;
		key = new IdKey();
		this.entityId = entityId;
		this.name = name;
		// Tiles are 16 pixels wide, so tileX 3 becomes pixelX 48.
		this.pixelX = (tileX << 4);
		this.pixelY = (tileY << 4);
		this.moveDirection = moveDirection;
		// setDirection and setAction ignore out-of-range values, so a moveDirection outside 0..3
		// leaves direction at its default 0.
		setDirection(moveDirection);
		setAction(action);
		// setLayout rebuilds key from the direction and action set just above, so the key matches
		// both.
		setLayout(layout);
		// The "1*1*1" layout takes frameDelay and walkSpeed values as given; every other layout
		// remaps them through ByteTable, so they must be valid indexes there.
		if (layout.layoutName.equals("1*1*1"))
		{
			this.frameDelay = frameDelay;
		    this.walkSpeed = walkSpeed;
		}
		else
		{
			this.frameDelay = ByteTable.ticksPerFrame[frameDelay];
		    this.walkSpeed = ByteTable.walkSpeeds[walkSpeed];
		}
		this.spriteId = spriteId;
		// Derives tileX and tileY back from the pixel position just set.
		setGroup(group);
		setRingBuffer(ringBuffer);
		this.activeState = activeState;
		this.talkScript = talkScript;
		this.group = group;
	}

	public final void setGrid(int columns, int rows, byte[] cells)
	{
		this.columns = columns;
		this.rows = rows;
		this.cells = cells;
		// Refresh runs after the new grid is stored, so the group sees the new cells.
		group.refresh(this);
	}

	public final void setGroup(NamedGroup group)
	{
		this.group = group;
		// Integer division rounds down for non-negative positions: pixelX 47 gives tileX 2.
		tileX = ((short)(pixelX / 16));
		tileY = ((short)(pixelY / 16));
		stepsLeft = 0;
	}

	public final void setRingBuffer(RingBuffer ringBuffer)
	{
		this.ringBuffer = ringBuffer;
		stepping = false;
	}

	public final void setLayout(LayoutTable layout)
	{
		this.layout = layout;
		resetKey();
	}

    public final void requestTurn(int turnDirection)
    {
        turnPending = true;
        this.turnDirection = (byte)turnDirection;
        // Keeps moveDirection as it was when the turn was requested.
        savedDirection = moveDirection;
    }

    public final void writeCell()
    {
        // Index is row-major: cellY is the row and cellX the column, e.g. cellY 2, columns
        // 10, cellX 3 writes cell 23.
        this.cells[cellY * this.columns + cellX] = (byte)savedCell;
    }

    public final void moveTo(int tileX, int tileY, byte moveDirection)
    {
        // The saved cell is written back at the current cellX and cellY before the position
        // changes and refresh runs.
        writeCell();
        pixelX = (tileX << 4);
        pixelY = (tileY << 4);
        group.refresh(this);
        this.moveDirection = moveDirection;
        setDirection(moveDirection);
    }

	// The key matches the layout spec keys: direction * 100 + action
	private void resetKey()
	{
		// Example: direction 2 and action 1 give 201, the key of LayoutTable spec {2, 1, ...}.
		// animFrame and frameStep restart, so the new animation begins at its first frame.
		key.id = direction * 100 + action;
		animFrame = 0;
		frameStep = 1;
	}

	public final void setDirection(byte direction)
	{
		// Setting the same direction again does not rebuild the key, so the animation keeps
		// running.
		if ((direction != this.direction) && (direction >= 0) && (direction < 4))
		{
			this.direction = direction;
			resetKey();
		}
	}

	public final void setAction(byte action)
	{
		// Only actions 0 and 1 are accepted; a repeat of the current action is ignored.
		if ((action != this.action) && (action >= 0) && (action < 2))
		{
			this.action = action;
			resetKey();
		}
	}

	public TileLayer()
	{
	}

    /**
     * Returns true as soon as one name in ByteTable.classNames loads, moves on to the next name on
     * ClassNotFoundException, and returns false only when none exists. A class that exists but
     * cannot be instantiated also gives true.
     */
    public static boolean probeClasses()
	{
		try
		{
			int i = 0;
			for (;;)
			{
				if (i >= ByteTable.classNames.length) {
					return false;
				}
				try
				{
				    Class.forName(ByteTable.classNames[i]).newInstance();
					return true;
				}
				catch (ClassNotFoundException ex) {}
				i++;
			}
		}
		catch (InstantiationException ex) {}
		catch (IllegalAccessException ex) {}
		return true;
	}

	public boolean available;
	public int pixelX;
	public int pixelY;
	public int columns;
	public int rows;
	public byte[] cells;
	public Object[] talkScript;
	public boolean paused;
	public int entityId;
	public String name;
	public byte frameDelay;
	public boolean flipped;
	public NamedGroup group;
	public RingBuffer ringBuffer;
	public byte activeState;
	public boolean stepping;
	public boolean ready;
	public boolean dirty;
	public short tileX;
	public short tileY;
	public short fillX;
	public short fillY;
	public short cellX;
	public short cellY;
	public short velocityX;
	public short velocityY;
	public short stepTimer;
	public short clipY;
	public boolean keepWalking;
	public boolean softKeysShown;
	public byte kind;
	public short offsetX;
	public short savedCell;
	public byte stepsLeft;
	public byte moveDirection;
	public boolean turnPending;
	public byte turnDirection;
	public byte savedDirection = -1;
	public byte savedFacing = -1;
	public boolean locked;
	public boolean visible;
	public LayoutTable layout;
	public int spriteId;
	/**
	 * Package-private and starting at 0; changing it through setDirection keeps key in step.
	 */
	byte direction;
	public byte action;
	public byte walkSpeed;
	public byte animFrame;
	public byte frameTick;
	public byte frameStep;
	public IdKey key;
}
