/*
 * Loads a tile map from a data stream and then runs it frame by frame. loadMap reads the
 * background id, a separate layout resource (tile, optional overlay and flag layers, tile
 * animations), the encounter table, trigger zones, tags and entity records. It then appends the
 * player as entity id 0, evicts images the new map no longer needs and preloads the ones it does.
 * update advances tile animations, moves the camera, steps each entity through its controller and
 * advances sprite frames. paint draws the background into a scrolling buffer, redrawing only the
 * edges that scrolled in, then map sprites, depth-sorted entities, particles and overlays. The two
 * share scrollX/scrollY, prevScrollX/prevScrollY, needsRedraw and tick, so loadMap must run before
 * either.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends GameScreen {
    /**
     * Map size in tiles; every pixel computation treats a tile as 16 px, as in columns << 4.
     */
    public int columns;
    public int mapId;
    public int rows;
    /**
     * Row-major tile indices of columns * rows bytes, drawn first in paint.
     */
    public byte[] tileLayer;
    /**
     * flagLayer is always read and handed to every entity through setGrid; overlayLayer exists
     * only when the layout reports more than two layers and is drawn over tileLayer.
     */
    public byte[] flagLayer, overlayLayer;
    public short[] encounterData;
    public int backgroundId;
    private int layerCount;
    /**
     * Three parallel rows built from encounterData, one column per entry.
     */
    public byte[][] encounters;
    /**
     * Each element is a byte[] whose first byte is the frame duration in ticks and whose remaining
     * bytes are the frame values; update writes the current value of animation i into animState[i
     * + 1].
     */
    public Vector tileAnimations;
    private byte[] animState;
    public boolean saveAllowed;
    public Object[] triggerZones;
    public short[] entityTiles;
    public Object[] mapTags;
    public Vector entities;
    private Vector loadedSpriteIds;
    /**
     * Screen position of the map's top-left pixel: zero or negative when the map is larger than
     * the view, and a positive centering offset when it is smaller.
     */
    public int scrollX, scrollY;
    public TileLayer player;
    /**
     * While cameraMoving is set, update pans toward focusOffsetX/focusOffsetY instead of following
     * the player; cameraSpeed caps pixels per tick, and zero or less jumps in one step.
     */
    public boolean cameraMoving;
    public int cameraSpeed;
    private Vector visibleEntities;
    private int tick;
    /**
     * Counter seeded by resetEncounterSteps as 16 plus nextRandom(6).
     */
    public int encounterSteps;
    public int focusOffsetX, focusOffsetY;
    /**
     * Delta toward the pan target from the previous tick; an unchanged delta ends the pan.
     */
    private int lastDeltaX, lastDeltaY;
    /**
     * Scroll position before the last move; paint compares it with the current scroll to decide
     * what to redraw, then overwrites it.
     */
    private int prevScrollX, prevScrollY;
    /**
     * Forces paint to rebuild the whole background buffer instead of scrolling it.
     */
    public boolean needsRedraw;
    private int bufferIndex;
    /**
     * Read two at a time as an (x, y) pair, so five pairs make up one shake cycle before
     * shakeIndex wraps at 10.
     */
    private int[] shakeOffsets = {-4, 4, 0, -4, 4, -4, -4, 0, 0, 0};
    private int shakeIndex;
    private ScreenQuadrant[] particles;

    /**
     * The vectors are created once and reused across maps, and needsRedraw starts true so the
     * first paint draws the full background.
     */
    public GameMap(GameCanvas canvas) {
        super(canvas);
        tileAnimations = new Vector();
        entities = new Vector();
        loadedSpriteIds = new Vector();
        visibleEntities = new Vector();
        needsRedraw = true;
        bufferIndex = 0;
    }

    /**
     * Particles are created only here, and paint reads them whenever app.particlesVisible is set,
     * so this must run with true before such a paint. Activation also resets the tick, forces a
     * full redraw and clears held keys.
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            tick = 0;
            particles = new ScreenQuadrant[3];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new ScreenQuadrant(i);
            }
            needsRedraw = true;
            InputState.clearKeys();
        }
    }

    /**
     * The stream is read in a fixed order: background id, layout id, encounter shorts, save flag,
     * trigger string, tag table, then the entity records. An exception anywhere in the first try
     * ends parsing at that point, but closing the stream, cache housekeeping and state resets
     * below still run.
     */
    public final void loadMap(DataInputStream stream, int mapId, int startX, int startY, int direction) {
        this.mapId = mapId;
        // Collects every image id the new map needs; after parsing it drives both eviction and
        // preloading.
        Vector<Integer> spriteIds = new Vector();
        try {
            int bgId = stream.readUnsignedByte();
            // Zero means no background; otherwise bgId + 2000 becomes the cache id that paint uses
            // for the tile sheet.
            if (bgId > 0) {
                backgroundId = bgId + 2000;
                spriteIds.addElement(new Integer(backgroundId));
            } else {
                backgroundId = 0;
            }

            // The tile layers come from the separate resource "/mapdata/<layoutId>.map", not from
            // this stream.
            int layoutId = stream.readUnsignedByte();
            Resources.openResource("/mapdata/", layoutId + ".map");
            readLayers(Resources.currentStream);
            Resources.closeStream();
            System.gc();

            encounterData = Resources.readShortArray(stream);
            if (encounterData != null) {
                // encounterData is read as groups of four shorts after one leading element, and the
                // last three shorts of each group fill the three encounter rows. For example, a length of
                // 9 gives 2 entries, taken from indices 2–4 and 6–8.
                encounters = new byte[3][(encounterData.length - 1) / 4];
                for (int i = 0; i < encounters[0].length; i++) {
                    encounters[0][i] = (byte) encounterData[(i << 2) + 2];
                    encounters[1][i] = (byte) encounterData[(i << 2) + 3];
                    encounters[2][i] = (byte) encounterData[(i << 2) + 4];
                }
            }
            saveAllowed = stream.readBoolean();
            triggerZones = readTriggers(stream);
            mapTags = Resources.readTable(stream);

            // Each record is read in this order: id byte, name, tile x and y shorts, four bytes
            // (facing, action, animation speed, walk speed), layout name, sprite number string,
            // controller name, ring buffer, active state byte and talk script table.
            int entityCount = stream.readInt();
            // Entity start tiles are stored interleaved: x at 2i and y at 2i + 1.
            entityTiles = new short[entityCount << 1];
            for (int i = 0; i < entityCount; i++) {
                byte entityId = stream.readByte();
                String name = Resources.readString(stream);
                short tileX = stream.readShort();
                entityTiles[i << 1] = tileX;
                short tileY = stream.readShort();
                entityTiles[(i << 1) + 1] = tileY;
                byte facing = stream.readByte();
                byte action = stream.readByte();
                byte animSpeed = stream.readByte();
                byte walkSpeed = stream.readByte();
                LayoutTable layout = ResourceCache.getNamedTable(Resources.readString(stream));
                // The sprite number arrives as text and is offset by 1000; a non-numeric string
                // throws and ends parsing of the remaining records.
                int spriteId = 1000 + Integer.parseInt(Resources.readString(stream));
                spriteIds.addElement(new Integer(spriteId));
                NamedGroup controller = ResourceCache.getNamedGroup(Resources.readString(stream));
                RingBuffer extras = Resources.readRingBuffer(stream);
                byte activeState = stream.readByte();
                Object[] talkScript = Resources.readTable(stream);

                TileLayer entity = new TileLayer(entityId, name, tileX, tileY, facing, action, animSpeed, walkSpeed, layout, spriteId, controller, extras, activeState, talkScript);
                // Passes the dimensions and flag layer that readLayers just loaded, so the layout
                // must be read before any entity is built.
                entity.setGrid(columns, rows, flagLayer);
                entities.addElement(entity);
            }

            // When app.hidden is set, the fixed sprite id 1049 replaces app.playerSpriteId.
            int playerSprite = app.hidden ? 1049 : app.playerSpriteId;
            // The player is always entity id 0, is named after the first fighter, moves at walk
            // speed 2 under the "manual" controller, and has no extras or talk script.
            TileLayer playerLayer = new TileLayer(0, ((Fighter) app.fighters.elementAt(0)).name, startX, startY, (byte) direction, (byte) 0, app.playerFrameDelay, (byte) 2, ResourceCache.getNamedTable(app.playerLayoutName), playerSprite, ResourceCache.getNamedGroup("manual"), null, (byte) 0, null);
            playerLayer.setGrid(columns, rows, flagLayer);
            playerLayer.softKeysShown = true;
            entities.addElement(playerLayer);
            // centerCamera dereferences player, so it can only run after player is assigned.
            player = playerLayer;
            centerCamera();
        } catch (Exception ex) {
        }
        try {
            stream.close();
        } catch (IOException ex) {
        }
        System.gc();
        resetEncounterSteps();
        tick = 0;
        needsRedraw = true;

        // Evicts cached images that the previous map loaded but the new one does not list. The i--
        // compensates for removeElementAt shifting later elements down; for example, removing
        // index 2 makes the next pass check the element that moved into index 2. Vector.indexOf
        // compares Integers with equals, so matching is by value.
        for (int i = 0; i < loadedSpriteIds.size(); i++) {
            if (spriteIds.indexOf(loadedSpriteIds.elementAt(i)) == -1) {
                ResourceCache.evict((Integer) loadedSpriteIds.elementAt(i));
                loadedSpriteIds.removeElementAt(i--);
            }
        }
        System.gc();

        // getImage is called for every needed id to preload it, and the id is recorded only once
        // so later loads can evict it.
        for (int i = 0; i < spriteIds.size(); i++) {
            Integer id = spriteIds.elementAt(i);
            ResourceCache.getImage(id.intValue());
            if (loadedSpriteIds.indexOf(id) == -1) {
                loadedSpriteIds.addElement(id);
            }
        }

        // Effect frame data is loaded only for maps that carry encounterData, and is cleared otherwise.
        if (encounterData != null) {
            Resources.openResource("/", "effect.bin");
            ResourceCache.readFrameData(Resources.currentStream);
            Resources.closeStream();
        } else {
            ResourceCache.clearFrameData();
        }
        System.gc();
    }

    /**
     * Layout format: int columns, int rows, a layer-count byte, columns * rows tile bytes, the
     * same again for the overlay when the count exceeds 2, then flag bytes, then an
     * animation-count byte followed by each animation.
     */
    private void readLayers(DataInputStream stream) {
        try {
            columns = stream.readInt();
            rows = stream.readInt();
            layerCount = stream.readByte();

            int size = columns * rows;
            tileLayer = new byte[size];
            stream.readFully(tileLayer, 0, size);

            if (layerCount > 2) {
                overlayLayer = new byte[size];
                stream.readFully(overlayLayer, 0, size);
            } else {
                overlayLayer = null;
            }

            flagLayer = new byte[size];
            stream.readFully(flagLayer, 0, size);

            int animCount = stream.readByte();
            if (animCount > 0) {
                tileAnimations.removeAllElements();
                // Sized one larger than the animation count because update stores animation i at
                // index i + 1.
                animState = new byte[animCount + 1];
                for (int i = 0; i < animCount; i++) {
                    // A count byte n yields n + 1 bytes read: the first is the frame duration and
                    // the remaining n are frames.
                    byte[] anim = new byte[stream.readByte() + 1];
                    for (int j = 0; j < anim.length; j++) {
                        anim[j] = stream.readByte();
                    }
                    tileAnimations.addElement(anim);
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null for a missing or empty string. Otherwise the text is split with '$' and '#'
     * into String[] zones, where element 0 holds the points and element 1 the actions. Points are
     * split with '/' and ',' into pairs parsed as shorts (x, y), and actions are split with ';'
     * and ' '. Each zone becomes an ObjectPair of the point array and the action array.
     */
    private static Object[] readTriggers(DataInputStream stream) {
        String raw = Resources.readString(stream);
        if (raw == null || raw.length() <= 0) {
            return null;
        }
        Object[] zones = Resources.split(raw, '$', '#');
        Object[] result = new Object[zones.length];
        for (int i = 0; i < result.length; i++) {
            Object[] pointParts = Resources.split(((String[])zones[i])[0], '/', ',');
            Object[] points = new Object[pointParts.length];
            for (int j = 0; j < pointParts.length; j++) {
                String[] parts = (String[]) pointParts[j];
                short[] pair = new short[2];
                pair[0] = (short) Integer.parseInt(parts[0]);
                pair[1] = (short) Integer.parseInt(parts[1]);
                points[j] = pair;
            }
            Object[] actions = Resources.split(((String[])zones[i])[1], ';', ' ');
            result[i] = new ObjectPair(points, actions);
        }
        return result;
    }

    public final void setPlayerSprite(int spriteId) {
        // Targets the first entity with id 0, which loadMap creates as the player.
        TileLayer player = findEntity(0);
        if (player != null) {
            player.spriteId = spriteId;
        }
    }

    public final void resetEncounterSteps() {
        encounterSteps = Resources.nextRandom(6) + 16;
    }

    public final void addEntity(TileLayer entity) {
        // Vector.indexOf uses equals, so adding an entity already in the list is ignored.
        if (entities.indexOf(entity) < 0) {
            entities.addElement(entity);
        }
    }

    /**
     * Only the first entity with this entity id is flushed and removed.
     */
    public final void removeEntity(int entityId) {
        TileLayer entity = findEntity(entityId);
        if (entity != null) {
            entity.writeCell();
            entities.removeElementAt(entities.indexOf(entity));
        }
    }

    /**
     * Linear scan that returns the first match, or null when no entity has the id.
     */
    public final TileLayer findEntity(int entityId) {
        for (int i = 0; i < entities.size(); i++) {
            TileLayer entity = (TileLayer) entities.elementAt(i);
            if (entity.entityId == entityId) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The ready flag gates controller movement in update and the soft-key drawing at the end of
     * paint; it does not stop frame animation.
     */
    public final void setAllActive(boolean active) {
        for (int i = 0; i < entities.size(); i++) {
            ((TileLayer) entities.elementAt(i)).ready = active;
        }
    }

    /**
     * Per axis: when the map fits inside the view, it is centered and the delta is ignored;
     * otherwise the delta is added and clamped to the range from view - mapSize up to 0. Example:
     * a 240 px view and 20 columns give mapWidth 320 and the range -80..0, so scrollX -70 with
     * delta -20 becomes -80. With 10 columns, scrollX is always (240 - 160) / 2 = 40.
     */
    private void clampScroll(int deltaX, int deltaY) {
        int viewW = GameConfig.viewWidth;
        int viewH = GameConfig.viewHeight;
        prevScrollX = scrollX;
        prevScrollY = scrollY;

        int mapWidth = columns << 4;
        if (mapWidth <= viewW) {
            scrollX = (viewW - mapWidth) / 2;
        } else {
            scrollX += deltaX;
            if (scrollX > 0) scrollX = 0;
            if (scrollX + mapWidth < viewW) scrollX = viewW - mapWidth;
        }

        int mapHeight = rows << 4;
        if (mapHeight <= viewH) {
            scrollY = (viewH - mapHeight) / 2;
        } else {
            scrollY += deltaY;
            if (scrollY > 0) scrollY = 0;
            if (scrollY + mapHeight < viewH) scrollY = viewH - mapHeight;
        }
    }

    /**
     * Computes the scroll change that puts the player's pixel position, offset by 9 and 16, at the
     * view center. Example: viewWidth 240, scrollX -40 and pixelX 160 give deltaX = 120 + 40 - 160
     * - 9 = -9. clampScroll is skipped when no change is needed, which leaves prevScroll
     * untouched.
     */
    private void centerCamera() {
        int deltaX = GameConfig.viewWidth / 2 - scrollX - player.pixelX - 9;
        int deltaY = GameConfig.viewHeight / 2 - scrollY - player.pixelY - 16;
        if (deltaX != 0 || deltaY != 0) {
            clampScroll(deltaX, deltaY);
        }
    }

    public final void update() {
        if (animState != null) {
            for (int i = 0; i < tileAnimations.size(); i++) {
                byte[] anim = (byte[]) tileAnimations.elementAt(i);
                // Frame index is (tick / duration) mod frameCount, plus 1 to skip the duration
                // byte. Example: for {4, a, b, c}, ticks 0–3 pick a, ticks 4–7 pick b, and tick 12
                // picks a again.
                animState[i + 1] = anim[(tick / anim[0]) % (anim.length - 1) + 1];
            }
        }

        tick++;
        if (cameraMoving) {
            boolean done = true;
            int deltaX = GameConfig.viewWidth / 2 - scrollX - focusOffsetX;
            int deltaY = GameConfig.viewHeight / 2 - scrollY - focusOffsetY;
            // Moves at most cameraSpeed pixels along the dominant axis and scales the other axis
            // by the same ratio so the pan follows a straight line. Example: deltaX -30, deltaY 10
            // and speed 4 give stepX -4 and stepY = 10 * -4 / -30 = 1 by integer division.
            if (cameraSpeed > 0) {
                // If the delta is unchanged since the last step, for example because clampScroll
                // held the scroll at a map edge, or if it is zero, done stays true and the pan
                // ends even if the target was not reached.
                if (lastDeltaX != deltaX || lastDeltaY != deltaY) {
                    if (deltaX != 0 || deltaY != 0) {
                        int stepX, stepY;
                        if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                            stepX = Math.abs(deltaX) > cameraSpeed ? Resources.sign(deltaX) * cameraSpeed : deltaX;
                            stepY = deltaY * stepX / deltaX;
                        } else {
                            stepY = Math.abs(deltaY) > cameraSpeed ? Resources.sign(deltaY) * cameraSpeed : deltaY;
                            stepX = deltaX * stepY / deltaY;
                        }
                        clampScroll(stepX, stepY);
                        lastDeltaX = deltaX;
                        lastDeltaY = deltaY;
                        done = false;
                    }
                }
            } else {
                // With no speed limit, the whole delta is applied at once and the pan finishes on
                // this tick.
                clampScroll(deltaX, deltaY);
            }
            if (done) {
                cameraMoving = false;
                // Each finished pan decrements app.pendingMoves exactly once.
                app.pendingMoves--;
            }
        } else if (player != null) {
            // Without a pan, the camera re-centers on the player every tick.
            centerCamera();
        }

        for (int i = 0; i < entities.size(); i++) {
            TileLayer entity = (TileLayer) entities.elementAt(i);

            // The labeled block lets a turn skip the rest of the movement logic while the frame
            // animation below still runs for this entity.
            movement: {
                if (entity.ready && entity.group != null) {
                    NamedGroup controller = entity.group;
                    // the current tile step ends once its frame countdown runs out
                    if (entity.stepping && --entity.stepTimer < 0) {
                        entity.stepping = false;
                        controller.finishStep(entity);
                    }
                    if (!entity.stepping) {
                        // A pending turn faces turnDirection, remembers the old facing in
                        // savedDirection and runs the talk script; on the next idle tick
                        // savedDirection, which is -1 when none is stored, restores the facing.
                        if (entity.turnPending) {
                            entity.savedDirection = entity.direction;
                            entity.setDirection(entity.turnDirection);
                            controller.game.handle(entity.talkScript, false);
                            entity.turnPending = false;
                            break movement;
                        }
                        if (entity.savedDirection != -1) {
                            entity.setDirection(entity.savedDirection);
                            entity.savedDirection = -1;
                        }
                        // Velocity is cleared whenever the entity is idle, so it stays still
                        // unless a new step starts below.
                        entity.velocityY = 0;
                        entity.velocityX = 0;
                        controller.blockingEntity = -1;
                        // The controller supplies the next move only when the current run of steps
                        // is used up, and keysReleased is reset so input must be released again.
                        if (entity.stepsLeft <= 0) {
                            controller.nextMove(entity);
                            controller.keysReleased = false;
                        }
                        if (entity.stepsLeft > 0) {
                            entity.stepping = true;
                            // A step lasts 16 / walkSpeed ticks. With walkSpeed 2 the timer starts
                            // at 7 and ends the step when it drops below 0, so the entity moves on
                            // 8 ticks by 2 px each, or 16 px, one tile. The travel equals 16 only
                            // when walkSpeed divides 16.
                            entity.stepTimer = (short) (16 / entity.walkSpeed - 1);
                            // Direction 0 moves to y - 1, 1 to x + 1, 2 to y + 1 and 3 to x - 1.
                            // The tile coordinates change at once, while pixelX/pixelY catch up
                            // over the step.
                            switch (entity.moveDirection) {
                                case 0:
                                    if (controller.canMoveTo(entity, entity.tileX, entity.tileY - 1)) {
                                        entity.tileY--;
                                        entity.velocityY = (short) -entity.walkSpeed;
                                    }
                                    break;
                                case 1:
                                    if (controller.canMoveTo(entity, entity.tileX + 1, entity.tileY)) {
                                        entity.tileX++;
                                        entity.velocityX = entity.walkSpeed;
                                    }
                                    break;
                                case 2:
                                    if (controller.canMoveTo(entity, entity.tileX, entity.tileY + 1)) {
                                        entity.tileY++;
                                        entity.velocityY = entity.walkSpeed;
                                    }
                                    break;
                                case 3:
                                    if (controller.canMoveTo(entity, entity.tileX - 1, entity.tileY)) {
                                        entity.tileX--;
                                        entity.velocityX = (short) -entity.walkSpeed;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // With no velocity the entity was blocked or has a direction of 4 or
                            // more. A step is still consumed unless tryAction accepts the blocking
                            // entity, and stepping stays set, so the entity waits one step
                            // duration in place.
                            if (entity.velocityX == 0 && entity.velocityY == 0) {
                                if (entity.moveDirection >= 4 || !controller.tryAction(entity, controller.blockingEntity)) {
                                    entity.stepsLeft--;
                                }
                            } else {
                                // restore the cell that was left and mark the entered one as occupied
                                entity.cells[entity.cellY * entity.columns + entity.cellX] = (byte) entity.savedCell;
                                // The old cell must be restored before the new one is read;
                                // savedCell then keeps the entered cell's value so it can be put
                                // back when the entity leaves.
                                entity.savedCell = entity.cells[entity.tileY * entity.columns + entity.tileX];
                                // The entered cell is marked with entityId + 10 while the entity
                                // stands on it.
                                entity.cells[entity.tileY * entity.columns + entity.tileX] = (byte) (entity.entityId + 10);
                                entity.cellX = entity.tileX;
                                entity.cellY = entity.tileY;
                                entity.stepsLeft--;
                            }
                        }
                    }
                    // Once keys have been seen released, a key matching the current facing sets
                    // keepWalking: key 2 for direction 0, 5 for 1, 3 for 2 and 4 for 3.
                    if (controller.keysReleased) {
                        if (!entity.keepWalking) {
                            byte key = InputState.firstPressedKey();
                            switch (entity.direction) {
                                case 0:
                                    if (key == 2) {
                                        entity.keepWalking = true;
                                    }
                                    break;
                                case 1:
                                    if (key == 5) {
                                        entity.keepWalking = true;
                                    }
                                    break;
                                case 2:
                                    if (key == 3) {
                                        entity.keepWalking = true;
                                    }
                                    break;
                                case 3:
                                    if (key == 4) {
                                        entity.keepWalking = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // keysReleased turns true on the first tick with no key pressed, which
                        // firstPressedKey reports as a negative value.
                        controller.keysReleased = InputState.firstPressedKey() < 0;
                    }
                    // Pixel position advances by the step velocity on each tick of a step, as
                    // timed above.
                    if (entity.velocityX != 0 || entity.velocityY != 0) {
                        entity.pixelX += entity.velocityX;
                        entity.pixelY += entity.velocityY;
                    }
                }
            }

            // Frame animation runs for every entity with a layout, whether or not it is ready or
            // has a controller.
            if (entity.layout != null) {
                short[] frameInfo = (short[]) entity.layout.specs.get(entity.key);
                if (frameInfo != null && frameInfo[2] > 1) {
                    // frameTick counts frames up to frameDelay before animFrame advances by
                    // frameStep (±1). frameInfo[2] is the frame count and frameInfo[3] the first
                    // frame.
                    if (++entity.frameTick >= entity.frameDelay) {
                        entity.frameTick = 0;
                        entity.animFrame += entity.frameStep;
                        // A nonzero frameInfo[4] makes the animation bounce. With 3 frames the
                        // animFrame runs 0,1,2,1,0,1,…; otherwise it wraps back to 0.
                        if (frameInfo[4] != 0) {
                            if (entity.animFrame >= frameInfo[2] - 1) {
                                entity.animFrame = (byte) (frameInfo[2] - 1);
                                entity.frameStep = -1;
                            }
                            if (entity.animFrame <= 0) {
                                entity.animFrame = 0;
                                entity.frameStep = 1;
                            }
                        } else {
                            if (entity.animFrame >= frameInfo[2]) {
                                entity.animFrame = 0;
                            }
                            // Wrap mode forces frameStep back to 1, so a -1 left over from bounce
                            // mode cannot walk the frame backwards.
                            entity.frameStep = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draw order is background, map sprites with id 50 or less, depth-sorted entities, map sprites
     * above 50, particles, the full-view fill, debug text and soft keys, so later layers cover
     * earlier ones.
     */
    public final void paint(Graphics g) {
        int viewW = GameConfig.viewWidth;
        int viewH = GameConfig.viewHeight;
        int newBuffer = (bufferIndex + 1) % 2;

        int startCol = 0, startRow = 0;

        // A custom renderer replaces the tile background entirely: the buffer is neither drawn nor
        // updated, and bufferIndex does not toggle.
        if (app.customRenderer != null) {
            g.setClip(0, 0, viewW, viewH);
            g.setColor(0);
            g.fillRect(0, 0, viewW, viewH);
            app.customRenderer.draw(g, scrollX, scrollY);
        } else {
            if (backgroundId != 0) {
                SpriteSheet bgImage = ResourceCache.getImage(backgroundId);
                if (bgImage != null) {
                    int endCol;
                    // Visible range in tiles. Note that columns - startCol << 4 parses as (columns
                    // - startCol) << 4. Example: 30 columns, a 240 px view and scrollX -100 give
                    // startCol 6 and endCol = 30 - (384 - 240) / 16 + 1 = 22, so 16 columns (256
                    // px) cover the view.
                    if ((startCol = (0 - scrollX) / 16) < 0) {
                        startCol = 0;
                    }

                    endCol = columns - ((columns - startCol << 4) - viewW) / 16 + 1;

                    if (endCol > columns) {
                        endCol = columns;
                    }

                    int endRow;
                    if ((startRow = (0 - scrollY) / 16) < 0) {
                        startRow = 0;
                    }

                    endRow = rows - ((rows - startRow << 4) - viewH) / 16 + 1;

                    if (endRow > rows) {
                        endRow = rows;
                    }

                    // The incremental path repaints only two tile lines per edge, so a jump of
                    // more than 16 px forces a full redraw.
                    if (Math.abs(prevScrollX - scrollX) > 16 || Math.abs(prevScrollY - scrollY) > 16) {
                        needsRedraw = true;
                    }

                    // Each shake frame adds the next offset pair directly to scrollX/scrollY and
                    // forces a full redraw; the next update's camera step then works from the
                    // shifted scroll.
                    if (app.shaking) {
                        needsRedraw = true;
                        int offsetX = shakeOffsets[shakeIndex];
                        int offsetY = shakeOffsets[shakeIndex + 1];
                        shakeIndex += 2;
                        if (shakeIndex >= 10) {
                            shakeIndex = 0;
                        }
                        scrollX += offsetX;
                        scrollY += offsetY;
                    }

                    if (needsRedraw) {
                        RenderUtil.clearBuffer();
                        RenderUtil.drawTileMap(bgImage, tileLayer, scrollX, scrollY, columns, startCol, startRow, endCol, endRow);
                        if (overlayLayer != null) {
                            RenderUtil.drawTileMap(bgImage, overlayLayer, scrollX, scrollY, columns, startCol, startRow, endCol, endRow);
                        }
                        needsRedraw = false;
                    } else {
                        // The buffer is shifted by the scroll delta, and only the two tile lines
                        // that scrolled in are repainted: the right or bottom edge for negative
                        // deltas, the left or top edge for positive ones.
                        int deltaX = scrollX - prevScrollX;
                        int deltaY = scrollY - prevScrollY;
                        RenderUtil.scrollBuffer(deltaX, deltaY);

                        if (deltaX < 0) {
                            RenderUtil.drawTileLine(bgImage, false, tileLayer, scrollX, scrollY, columns, startRow, endRow, endCol - 1);
                            RenderUtil.drawTileLine(bgImage, false, tileLayer, scrollX, scrollY, columns, startRow, endRow, endCol - 2);
                            if (overlayLayer != null) {
                                RenderUtil.drawTileLine(bgImage, false, overlayLayer, scrollX, scrollY, columns, startRow, endRow, endCol - 1);
                                RenderUtil.drawTileLine(bgImage, false, overlayLayer, scrollX, scrollY, columns, startRow, endRow, endCol - 2);
                            }
                        }
                        if (deltaX > 0) {
                            RenderUtil.drawTileLine(bgImage, false, tileLayer, scrollX, scrollY, columns, startRow, endRow, startCol);
                            RenderUtil.drawTileLine(bgImage, false, tileLayer, scrollX, scrollY, columns, startRow, endRow, startCol + 1);
                            if (overlayLayer != null) {
                                RenderUtil.drawTileLine(bgImage, false, overlayLayer, scrollX, scrollY, columns, startRow, endRow, startCol);
                                RenderUtil.drawTileLine(bgImage, false, overlayLayer, scrollX, scrollY, columns, startRow, endRow, startCol + 1);
                            }
                        }
                        if (deltaY < 0) {
                            RenderUtil.drawTileLine(bgImage, true, tileLayer, scrollX, scrollY, columns, startCol, endCol, endRow - 1);
                            RenderUtil.drawTileLine(bgImage, true, tileLayer, scrollX, scrollY, columns, startCol, endCol, endRow - 2);
                            if (overlayLayer != null) {
                                RenderUtil.drawTileLine(bgImage, true, overlayLayer, scrollX, scrollY, columns, startCol, endCol, endRow - 1);
                                RenderUtil.drawTileLine(bgImage, true, overlayLayer, scrollX, scrollY, columns, startCol, endCol, endRow - 2);
                            }
                        }
                        if (deltaY > 0) {
                            RenderUtil.drawTileLine(bgImage, true, tileLayer, scrollX, scrollY, columns, startCol, endCol, startRow);
                            RenderUtil.drawTileLine(bgImage, true, tileLayer, scrollX, scrollY, columns, startCol, endCol, startRow + 1);
                            if (overlayLayer != null) {
                                RenderUtil.drawTileLine(bgImage, true, overlayLayer, scrollX, scrollY, columns, startCol, endCol, startRow);
                                RenderUtil.drawTileLine(bgImage, true, overlayLayer, scrollX, scrollY, columns, startCol, endCol, startRow + 1);
                            }
                        }
                    }
                    // Recorded after drawing so the next paint measures the delta since this
                    // frame.
                    prevScrollX = scrollX;
                    prevScrollY = scrollY;
                }
            }
            // The buffer is copied to the screen even when no background id is set or the image is
            // missing.
            RenderUtil.drawBufferWrapped(g, GameConfig.viewWidth, GameConfig.viewHeight);
            bufferIndex = newBuffer;
        }

        // app.spriteEntries is a flat list of four Integers per entry: id, image number, tile x,
        // tile y. Each image is cached under number + 3000, centered horizontally on its tile and
        // bottom-aligned to it. frameCycle steps 0, 1, 2, changing every 3 ticks.
        Vector mapSprites = app.spriteEntries;
        int frameCycle = (tick / 3) % 3;
        for (int i = 0; i < mapSprites.size(); i += 4) {
            int spriteId = ((Integer) mapSprites.elementAt(i)).intValue();
            if (spriteId <= 50) {
                int imgId = ((Integer) mapSprites.elementAt(i + 1)).intValue();
                int tx = ((Integer) mapSprites.elementAt(i + 2)).intValue();
                int ty = ((Integer) mapSprites.elementAt(i + 3)).intValue();
                SpriteSheet img = ResourceCache.getImage(imgId + 3000);
                img.draw(g, frameCycle, scrollX + (tx << 4) - (img.getFrameWidth() - 16) / 2, scrollY + (ty << 4) + 16 - img.getFrameHeight());
            }
        }

        // Rebuilt on every paint by insertion sort over on-screen entities only. Entities that are
        // not dirty come first, ordered by ascending pixelY so lower ones draw on top; dirty
        // entities follow all of them, ordered by pixelX. Equal keys keep list order.
        visibleEntities.removeAllElements();
        for (int i = 0; i < entities.size(); i++) {
            TileLayer entity = (TileLayer) entities.elementAt(i);
            SpriteSheet image = ResourceCache.getImage(entity.spriteId);
            int imgW = image.getFrameWidth();
            int imgH = image.getFrameHeight();
            int screenX = scrollX + entity.pixelX + entity.fillX - (imgW - 16) / 2;
            int screenY = scrollY + entity.pixelY + entity.fillY - imgH + 16;
            // Culling uses the frame rectangle placed as in drawing, so a partly visible sprite is
            // kept.
            if (screenX > -imgW && screenX < viewW && screenY > -imgH && screenY < viewH) {
                int idx = 0;
                TileLayer cmp;
                for (; idx < visibleEntities.size(); idx++) {
                    cmp = (TileLayer) visibleEntities.elementAt(idx);
                    if (!cmp.dirty && !entity.dirty) {
                        if (cmp.pixelY > entity.pixelY) {
                            break;
                        }
                    }
                    if (cmp.dirty) {
                        if (entity.dirty) {
                            if (cmp.pixelX > entity.pixelX) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                visibleEntities.insertElementAt(entity, idx);
            }
        }
        for (int i = 0; i < visibleEntities.size(); i++) {
            TileLayer entity = (TileLayer) visibleEntities.elementAt(i);
            // Invisible entities take part in sorting but are not drawn.
            if (entity.visible) {
                if (entity.layout != null) {
                    LayoutTable spec = entity.layout;
                    int drawX = scrollX + entity.pixelX + entity.fillX;
                    int drawY = scrollY + entity.pixelY + entity.fillY;
                    SpriteSheet image = ResourceCache.getImage(entity.spriteId);
                    short[] frameInfo = (short[]) spec.specs.get(entity.key);

                    if (frameInfo != null && image != null) {
                        int frameIdx;
                        // This layout takes its frame from frameDelay rather than from animFrame.
                        if (spec.layoutName.equals("1*1*1")) {
                            frameIdx = entity.frameDelay - 1;
                        } else {
                            frameIdx = frameInfo[3] + entity.animFrame;
                        }
                        image.draw(g, frameIdx, drawX - (image.getFrameWidth() - 16) / 2, drawY - image.getFrameHeight() + 16);

                        // For layout "4*2*3" with action 0, the count stored on the shared
                        // LayoutTable rises on every draw. Once it exceeds a random threshold
                        // between 60 and 120, frame frameInfo[3] + 2 is drawn over the current
                        // frame and the count resets. Entities sharing the table advance one
                        // common counter.
                        if (spec.layoutName.equals("4*2*3") && entity.action == 0) {
                            spec.count++;
                            if (spec.count > Resources.randomInRange(60, 120)) {
                                spec.count = 0;
                                image.draw(g, frameInfo[3] + 2, drawX - (image.getFrameWidth() - 16) / 2, drawY - image.getFrameHeight() + 16);
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < mapSprites.size(); i += 4) {
            int spriteId = ((Integer) mapSprites.elementAt(i)).intValue();
            if (spriteId > 50) {
                int imgId = ((Integer) mapSprites.elementAt(i + 1)).intValue();
                int tx = ((Integer) mapSprites.elementAt(i + 2)).intValue();
                int ty = ((Integer) mapSprites.elementAt(i + 3)).intValue();
                SpriteSheet img = ResourceCache.getImage(imgId + 3000);
                img.draw(g, frameCycle, scrollX + (tx << 4) - (img.getFrameWidth() - 16) / 2, scrollY + (ty << 4) + 16 - img.getFrameHeight());
            }
        }

        // Each particle moves right one pixel per paint and is drawn offset by its frame width, so
        // it enters from the map's left edge. Once fully past the map width it restarts at x 0
        // with a new random y: the upper half of the view for indices 0 and 1, the lower half for
        // index 2.
        if (app.particlesVisible) {
            int mapWidth = columns << 4;
            for (int i = 0; i < particles.length; i++) {
                ScreenQuadrant particle = particles[i];
                particle.sprite.draw(g, particle.x + scrollX - particle.sprite.getFrameWidth(), particle.y + scrollY);
                particle.x++;
                if (particle.x - particle.sprite.getFrameWidth() > mapWidth) {
                    particle.x = 0;
                    switch (particle.index) {
                        case 0: particle.y = Resources.randomInRange(0, GameConfig.viewHeight / 2); break;
                        case 1: particle.y = Resources.randomInRange(0, GameConfig.viewHeight / 2); break;
                        case 2: particle.y = Resources.randomInRange(GameConfig.viewHeight / 2, GameConfig.viewHeight); break;
                        case 3: particle.y = Resources.randomInRange(GameConfig.viewHeight / 2, GameConfig.viewHeight); break;
                        default: break;
                    }
                }
            }
        }

        // When app.fullRedraw is set, the whole view is covered by tileFill after everything
        // above.
        if (app.fullRedraw) {
            RenderUtil.tileFill(g, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight, 1);
        }

        // Status text is drawn only when both the debug overlay and app.hidden are set.
        if (GameScreen2.debugOverlay && app.hidden) {
            g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            g.setColor(2281215);
            RenderUtil.drawTextShadow(g, "Tr\u1ea1ng th\u00e1i kh\u00f4ng g\u1eb7p \u0111\u1ecbch", 1, 1, false);
            g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        }

        // Soft keys follow the first id-0 entity and appear only while it is ready and its
        // softKeysShown flag is set.
        TileLayer player = findEntity(0);
        if (player != null && player.ready && player.softKeysShown) {
            RenderUtil.drawBottomSoftkeys(g);
        }
    }
}
