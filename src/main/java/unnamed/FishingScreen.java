/*
 * Runs the fishing mini-game. Activation loads a fish table and a tile map for the map index in
 * currentMap, collects the player's bait items and spawns swimming fish. Each tick, update moves
 * the fish and steps a phase machine: bait menu (6), waiting for a bite (1), strike window (4),
 * outcome message (2), then back to the menu, with phase 5 leaving to screen 4. update decides
 * outcome and sets messagePending, and paint turns them into a dialog, so the two calls share that
 * state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FishingScreen extends GameScreen 
{
  /**
   * Index into the loaded map list for the next activation. It must hold a valid index before
   * activation, and deactivation resets it to -1.
   */
  public static int currentMap;

  /**
   * One row per map read from fishcfg.bin; each row holds only the map id, which is also the map's
   * file name.
   */
  private int[][] mapIds; 
  /**
   * Set after a map load so that the next paint renders the tile map into the off-screen buffer
   * once; paint clears it.
   */
  private boolean mapLoaded;

  /**
   * Per-map spawn records of nine ints each: index 0 is the sprite number, 4 and 5 the tile
   * position, 6 the item id, 7 the catch chance and 8 the lowest bait id the fish accepts.
   */
  private int[][][] fishSpawns;

  private static String mapName;

  /**
   * Row-major tile indices, mapWidth times mapHeight bytes.
   */
  private byte[] mapData;
  private int mapWidth;
  private int mapHeight;

  private BaitMenu baitMenu;
  private Vector fishes;
  private int fishCount;
  private Catch catchState;
  /**
   * Baits spent during this visit, shown on the status bar.
   */
  private int baitUsed;

  private int catchCount;

  /**
   * Inventory items with ids 125 to 128 and a nonzero count, gathered on activation; if it is
   * empty, the game cannot start.
   */
  private Vector baitList;
  /**
   * Current step: 1 waiting for a bite, 2 showing an outcome, 3 hook screen, 4 strike window, 5
   * leaving, 6 bait menu.
   */
  private byte phase;
  /**
   * Tick counter shared by the bite wait and the strike window.
   */
  private int timer;

  /**
   * Result of the last strike: 1 escaped, 2 game over, 3 caught, 4 bait eaten, 5 struck too early,
   * 6 bait refused.
   */
  private int outcome;
  private String message;

  /**
   * Set by update when an outcome is decided; paint shows the message once and then clears the
   * flag.
   */
  private boolean messagePending;
  private String caughtFishName;
  private SpriteSheet splashSprite;
  private String previousMusic;
  /**
   * While positive, update only counts it down and paint skips the phase overlay.
   */
  private int pauseTimer;

  public FishingScreen(GameCanvas canvas)
  {
    super(canvas);
    
	enabled = true;
	
    fishes = new Vector();

    FishingScreen.currentMap = -1;

    fishCount = 0;
    catchCount = 0;

    this.message = "";

    pauseTimer = 0;
    outcome = 0;

    baitUsed = 0;
    timer = 0;
  }

  public final void onActiveChanged(boolean active) {
    if (active) {

      // The track that was playing before the game is kept so that deactivation can resume it.
      previousMusic = MusicPlayer.getCurrentTrack();
      MusicPlayer.release();

      Resources.openResource("/", "fishcfg.bin");
      DataInputStream in = Resources.currentStream;
      try {
        // fishcfg.bin is read whole into a 4096-byte buffer and parsed from memory. The loop ends
        // when read returns 0 or -1; this includes a full buffer, where the requested length
        // becomes 0.
        byte[] buf = new byte[4096]; 
        for (int n = 0, got; (got = in.read(buf, n, buf.length - n)) > 0; n += got) {
        }
        in = new DataInputStream(new ByteArrayInputStream(buf));

        // Layout: a byte map count, one int that is skipped, one int id per map, then an int group
        // count and, for each group, an int fish count followed by nine ints per fish.
        int mapCount = in.readByte();
        in.readInt();

        mapIds = new int[mapCount][1];
        for (int i = 0; i < mapCount; i++) {
          mapIds[i][0] = in.readInt();
        }

        int spawnGroups = in.readInt();
        fishSpawns = new int[spawnGroups][][];
        for (int i = 0; i < spawnGroups; i++) {
          int fishTypes = in.readInt();
          fishSpawns[i] = new int[fishTypes][9];
          for (int j = 0; j < fishTypes; j++) {
            for (int k = 0; k < 9; k++) {
              fishSpawns[i][j][k] = in.readInt();
            }
          }
        }
      } catch (IOException e) {
        
      }
      Resources.closeStream();

      // The map id is also the file name under /mapdata/; for example, id 12 loads
      // /mapdata/12.map.
      FishingScreen.mapName = String.valueOf(mapIds[FishingScreen.currentMap][0]);

      Resources.openResource("/mapdata/", mapName + ".map");
      DataInputStream mapStream = Resources.currentStream;
      try {
        // The map file holds width and height ints, one skipped byte, then width*height tile
        // bytes.
        mapWidth = mapStream.readInt();
        mapHeight = mapStream.readInt();
        mapStream.readByte(); 

        mapData = new byte[mapWidth * mapHeight];
        mapStream.readFully(mapData, 0, mapWidth * mapHeight);
      } catch (Exception e) {
       
      }
      Resources.closeStream();
      System.gc();
      mapLoaded = true;

      baitList = new Vector();
      Vector activeItems = new Vector();
      ResourceCache.collectActiveItems(null, activeItems);
      // An inventory item is kept if its id is one of 125 to 128 and its count is nonzero. The
      // four ids differ, so an item is added at most once, and items keep their inventory order.
      for (int i = 0; i < activeItems.size(); i++) {
        if (((BaitItem) activeItems.elementAt(i)).id == 125 && ((BaitItem) activeItems.elementAt(i)).count != 0) {
          baitList.addElement(activeItems.elementAt(i));
        }

        if (((BaitItem) activeItems.elementAt(i)).id == 126 && ((BaitItem) activeItems.elementAt(i)).count != 0) {
          baitList.addElement(activeItems.elementAt(i));
        }

        if (((BaitItem) activeItems.elementAt(i)).id == 127 && ((BaitItem) activeItems.elementAt(i)).count != 0) {
          baitList.addElement(activeItems.elementAt(i));
        }

        if (((BaitItem) activeItems.elementAt(i)).id == 128 && ((BaitItem) activeItems.elementAt(i)).count != 0) {
          baitList.addElement(activeItems.elementAt(i));
        }
      }
      baitMenu = new BaitMenu(this);
      baitMenu.setItems(baitList);
      splashSprite = ResourceCache.getImage(1152);

      // Spawn groups are indexed by the same map index as mapIds, so the config has to list them
      // in the same order.
      fishCount = fishSpawns[FishingScreen.currentMap].length;
      catchCount = 0;
      for (int i = 0; i < fishCount; i++) {
        SpriteState fish = new SpriteState(this);
        fish.label = ResourceCache.getItemRecord(fishSpawns[FishingScreen.currentMap][i][6]).name;
        fish.spriteNumber = fishSpawns[FishingScreen.currentMap][i][0];
        fish.chance = fishSpawns[FishingScreen.currentMap][i][7];
        fish.tileX = fishSpawns[FishingScreen.currentMap][i][4];
        fish.tileY = fishSpawns[FishingScreen.currentMap][i][5];
        fish.itemId = fishSpawns[FishingScreen.currentMap][i][6];
        // pixelX and pixelY hold the fish's pixel position: the map is centred in the view with
        // 16-pixel tiles, 16 pixels are kept for the status bar, and tileX/Y are tile
        // coordinates. For example, a view 240 wide with a map 10 tiles wide gives an x of 40 +
        // 16*tileX.
        fish.pixelX = ((GameConfig.viewWidth - (fish.owner.mapWidth << 4)) / 2) + (fish.tileX << 4);
        fish.pixelY = (((GameConfig.viewHeight - 16 - (fish.owner.mapHeight << 4)) / 2) + 16) + (fish.tileY << 4);
        // A fish's image id is its spawn record's sprite number plus 1000.
        fish.sprite = ResourceCache.getImage(fish.spriteNumber + 1000);
        // State 1 is swimming; update moves only fish in this state.
        fish.state = 1;
        fish.direction = Resources.nextRandom(100) % 4;
        fish.minBaitId = fishSpawns[FishingScreen.currentMap][i][8];
        fishes.addElement(fish);
      }
      // Play starts in the bait menu.
      phase = 6;
      MusicPlayer.play("14.mid", -1);
      this.app.runCommand(new String[] {
        "fadein"
      }, true);
      return;
    }
    // On deactivation, currentMap goes back to -1, so the next activation needs a fresh map
    // choice. baitMenu has to exist here, which holds once the screen has been activated.
    this.mapData = null;
    phase = 0;
    fishes.removeAllElements();
    catchState = null;
    baitMenu.items.removeAllElements();
    FishingScreen.currentMap = -1;
    baitUsed = 0;
    splashSprite = null;
    System.gc();
    if (previousMusic != null)
      MusicPlayer.play(previousMusic, -1);
    else
      MusicPlayer.release();
  }

  /**
   * Draws every fish at its current frame, with the sprite centred on its 16-pixel tile. For
   * example, a 24-wide frame at pixelX 40 is drawn from x 36.
   */
  private void drawFish(Graphics g)
  {
    for (int i = 0; i < fishCount; i++) {
      SpriteState fish = (SpriteState) this.fishes.elementAt(i);
      // direction is the swim direction (0 to 3); each direction has two animation frames that
      // alternate every 3 ticks.
      fish.frame = fish.frameOrder[(fish.direction << 1) + fish.tick / 3 % 2];
      fish.sprite.draw(g, fish.frame, fish.pixelX - fish.sprite.getFrameWidth() / 2 + 8, fish.pixelY - fish.sprite.getFrameHeight() / 2 + 8);
    }
  }

  /**
   * State 1 alternates frames 0 and 1 every 3 ticks of catchState.timer and state 2 holds frame 0.
   * Any other state, or a null catch, draws nothing.
   */
  private void drawCatch(Graphics g)
  {
    if (catchState != null)
      switch (catchState.state) {
      case 1:
        catchState.sprite.draw(g, catchState.timer / 3 % 2, catchState.x, catchState.y);
        return;
      case 2:
        catchState.sprite.draw(g, 0, catchState.x, catchState.y);
        return;
      }
  }

  public final void paint(Graphics g)
  {
    // With no bait nothing is drawn; update then shows the no-bait dialog and leaves.
    if (baitList.size() == 0) {
      return;
    }
    int previousColor = g.getColor();
    g.setColor(1520205);
    g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    g.setColor(previousColor);
    // Uses the same centring as the fish positions, so the map copy and the fish line up.
    int mapX = (GameConfig.viewWidth - (mapWidth << 4)) / 2;
    int mapY = ((GameConfig.viewHeight - 16 - (mapHeight << 4)) / 2) + 16;

    g.setColor(1520205);
    g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);

    // The tile map is rendered into RenderUtil's off-screen buffer only on the first paint after
    // loading; later frames just copy the buffer.
    if (this.mapLoaded) {
      this.mapLoaded = false;

      SpriteSheet tileSheet = ResourceCache.getImage(2011);

      if (tileSheet != null)
      {
        RenderUtil.clearBuffer();
        RenderUtil.bufferGraphics.setColor(1520205);
        RenderUtil.bufferGraphics.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);

        RenderUtil.drawTileMap(tileSheet, this.mapData, 0, 0, this.mapWidth, 0, 0, this.mapWidth, this.mapHeight);
      }
    }

    g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);

    RenderUtil.drawBufferClip(g, mapX, mapY, mapX, mapY, GameConfig.viewWidth, GameConfig.viewHeight);

    // Top status bar: catch count on the left and bait count right-aligned.
    RenderUtil.tileFill(g, 1, 1, GameConfig.viewWidth - 2, GameConfig.lineStep, 0);
    RenderUtil.drawRaisedFrame(g, 0, 0, GameConfig.viewWidth - 2, GameConfig.lineStep + 3);
    g.setColor(0xFFFFFF);
    RenderUtil.drawTextShadow(g, "Câu thành công: " + catchCount, 4, 1, GameConfig.drawShadow);
    String baitText = "Sử dụng mồi câu: " + baitUsed;
    // Text width is estimated as characters times textMargin. For example, 20 characters at 6
    // pixels puts x at viewWidth - 128.
    RenderUtil.drawTextShadow(g, baitText, GameConfig.viewWidth - 8 - (baitText.length() * GameConfig.textMargin), 1, GameConfig.drawShadow);
    drawFish(g);
    // During a pause, only the pond and the fish are shown, without the phase overlay or the
    // dialog.
    if (pauseTimer > 0) {
      return;
    }

    // Softkey labels swap sides when GameConfig.confirmOnLeft is set.
    switch (phase) {
    case 1:
      drawCatch(g);
      int skipColor = g.getColor();
      g.setColor(16777215);
      if (GameConfig.confirmOnLeft)
        RenderUtil.drawTextShadow(g, "Bỏ", GameConfig.viewWidth - 2 - (GameConfig.textMargin << 1), GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
      else
        RenderUtil.drawTextShadow(g, "Bỏ", 2, GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
      g.setColor(skipColor);
      break;

    case 2:
      // The message is rebuilt on every phase-2 paint, with random variants for outcomes 4 and 1.
      if (this.outcome == 3)
      {
        message = ") Chúc mừng bạn, câu được:|(" + caughtFishName + ")";
      }
      else if (this.outcome == 4) {
        int roll = Resources.nextRandom(100);
        if (roll < 25)
          message = ") Lũ cá ăn vụng hết mồi câu rồi giờ chúng đang nghênh ngang chạy kìa."
            + " (câu cá thất bại!";
        else if (roll < 50)
          message = ") Lũ cá chằm chằm liếc nhìn mồi câu không hề hứng thú và rời đi. (câu cá thất bại!";
        else if (roll < 75)
          message = "Trên lưỡi câu chỉ còn lại chút thức ăn thừa (lại) dư âm, xem ra đến cá cũng đang ăn kiêng giảm béo rồi …";
        else
          message = ") Lũ cá nhìn mồi câu định đớp lấy nhưng lại do dự …(câu cá thất bại!";
      }
      else if (outcome == 2)
      {
        message = "Trò chơi chấm dứt";
      }
      else if (this.outcome == 5)
      {
        message = ") Đừng nóng vội, nhanh nhẩu cẩu thả, cá sẽ bị bạn dọa chạy mất dép đấy.";
      }
      else if (outcome == 1)
      {
        message = Resources.nextRandom(100) < 50 ? ") Lũ cá ra sức phản kháng, đào tẩu khỏi lưỡi câu …"
          : "Lũ cá thật xảo quyệt. Một cú xoay thoát khỏi vượt câu rồi!";
      }
      else if (outcome == 6)
      {
        message = ") Con cái này rất kiêu ngạo, nó không thích mồi câu của bạn rồi, Haizzz. . .";
      }break;
    case 3:
      drawCatch(g);

      int hookColor = g.getColor();
      g.setColor(16777215);

      if (GameConfig.confirmOnLeft) {
        RenderUtil.drawTextShadow(g, "Buông", 2, GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
        RenderUtil.drawTextShadow(g, "Quan trọng", GameConfig.viewWidth - 2 - (GameConfig.textMargin << 1), GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
      }
      else {
        RenderUtil.drawTextShadow(g, "Quan trọng", 2, GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
        RenderUtil.drawTextShadow(g, "Buông", GameConfig.viewWidth - 2 - (GameConfig.textMargin << 1), GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
      }
      g.setColor(hookColor);
      break;

    case 4:
      // Splash frames 0 and 1 show during the first framesPerSecond ticks of the bite phase and frames
      // 2 and 3 during the second, which match the strike windows in update.
      if (timer < GameConfig.framesPerSecond)
      {
        splashSprite.draw(g, timer / 4 % 2, GameConfig.viewWidth / 2 - splashSprite.getFrameWidth() / 2, GameConfig.viewHeight / 2 - splashSprite.getFrameHeight() / 2); 
      }
      else if (timer < GameConfig.framesPerSecond << 1)
      {
        splashSprite.draw(g, timer / 4 % 2 + 2, GameConfig.viewWidth / 2 - splashSprite.getFrameWidth() / 2, GameConfig.viewHeight / 2 - splashSprite.getFrameHeight() / 2);
      }
      break;

    case 6:
      if (baitList.size() > 0) {
        baitMenu.paint(g);
      }
      int menuColor = g.getColor();
      g.setColor(16777215);
      if (GameConfig.confirmOnLeft) {
        RenderUtil.drawTextShadow(g, "Lựa chọn", 2, GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
        RenderUtil.drawTextShadow(g, "Trở về", GameConfig.viewWidth - 2 - (GameConfig.textMargin << 1), GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
      }
      else {
        RenderUtil.drawTextShadow(g, "Trở về", 2, GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
        RenderUtil.drawTextShadow(g, "Lựa chọn", GameConfig.viewWidth - 2 - (GameConfig.textMargin << 1), GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
      }
      g.setColor(menuColor);
    }

    // The dialog opens in the same paint that built the message, so the text chosen then is the
    // one shown. Clearing messagePending stops later repaints from opening it again.
    if ((!message.equals("")) && (messagePending)) {
      this.app.showDialog(-1, -1, message, null, false);
      this.message = "";
      messagePending = false;
    }
  }

  /**
   * Skips whole ticks while the app is busy or while the pause counts down. Otherwise it handles
   * cancelling a cast, moves the fish, then steps the phase machine.
   */
  public final void update() {
    if (this.app.busyCount > 0) {
      return;
    }
    if (pauseTimer > 0) {
      pauseTimer -= 1;
      return;
    }

    int i;
    SpriteState fish;
    // While waiting for a bite, key 7 or 1 abandons the cast: the catch goes to state 2 and play
    // returns to the bait menu, with the bait already spent.
    if ((catchState != null) && (phase == 1)) {
      int result = -1;
      catchState.timer += 1;

      byte key = InputState.firstPressedKey();
      switch (catchState.state) {
      case 1:
        if ((key == 7) || (key == 1)) {
          InputState.clearKeys();
          catchState.state = 2;
          result = 2;
        }
        else
        {
          result = 1;
        }
        break;
      default:
        result = -1;
      }

      switch (result) {
      case 1:
        phase = 1;
        break;
      case 2:
        phase = 6;
        timer = 0; 
      }
    }

    // Swimming fish move 2 pixels per tick: direction 0 is up, 1 right, 2 down and 3 left.
    for (i = 0; i < fishCount; i++) {
      fish = (SpriteState) fishes.elementAt(i);
      fish.tick += 1;
      switch (fish.state)
      {
      case 1:
        fish.sprite = ResourceCache.getImage(fish.spriteNumber + 1000);

        switch (fish.direction)
        {
        case 0:
          fish.pixelY -= 2;
          break;
        case 1:
          fish.pixelX += 2;
          break;
        case 2:
          fish.pixelY += 2;
          break;
        case 3:
          fish.pixelX -= 2;
        }

        // On a low first roll the fish picks a new direction from a second roll: under 25 gives
        // left, 26 to 49 up, 51 to 74 right, and anything else, including 25 and 50, down.
        if (Resources.nextRandom(100) < 10) {
          int roll = Resources.nextRandom(100);
          fish.direction = (roll < 25 ? 3 : roll < 50 && roll > 25 ? 0 : roll > 50 && roll < 75 ? 1 : 2);
        }

        // Edges come from the whole tiles beside the map plus a 16-pixel margin. For viewWidth 240
        // and a 10-tile map, (15-10)/2 tiles gives 32, so fish stay between x 48 and a right edge
        // of 192. On contact the fish steps back and turns to one of the directions that do not
        // lead into that edge.
        if (fish.pixelX + fish.sprite.getFrameWidth() >= GameConfig.viewWidth - (((GameConfig.viewWidth / 16 - fish.owner.mapWidth) / 2 << 4) + 16)) {
          fish.pixelX -= 2;
          int roll = Resources.nextRandom(75);
          fish.direction = (roll < 25 ? 3 : roll < 50 && roll > 25 ? 0 : 2);
        }

        if (fish.pixelX < 16 + ((GameConfig.viewWidth / 16 - fish.owner.mapWidth) / 2 << 4)) {
          fish.pixelX += 2;
          int roll = Resources.nextRandom(75);
          fish.direction = (roll < 25 ? 1 : roll < 50 && roll > 25 ? 0 : 2);
        }

        // The top bound adds 16 more pixels for the status bar.
        if (fish.pixelY < 32 + ((GameConfig.viewHeight / 16 - fish.owner.mapHeight) / 2 << 4)) {
          fish.pixelY += 2;
          int roll = Resources.nextRandom(75);
          fish.direction = (roll < 25 ? 3 : roll < 50 && roll > 25 ? 1 : 2);
        }

        if (fish.pixelY + fish.sprite.getFrameHeight() >= GameConfig.viewHeight - 16 - ((GameConfig.viewHeight / 16 - fish.owner.mapHeight) / 2 << 4)) {
          fish.pixelY -= 2;
          int roll = Resources.nextRandom(75);
          fish.direction = (roll < 25 ? 3 : roll < 50 && roll > 25 ? 0 : 1);
        }
        break;
      }
    }

    switch (phase) {
    case 1:
      // The wait before a bite is rolled again on every tick, so the threshold varies between 6
      // and 12 windows of framesPerSecond ticks rather than being fixed once per cast.
      if (timer++ > GameConfig.framesPerSecond * Resources.randomInRange(6, 12)) {
        timer = 0;
        phase = 4;
      }
      
      break;
      
    // Waits until the outcome dialog closes, then returns to the bait menu; outcome 2 instead
    // leaves through phase 5.
    case 2:
      if (PopupDialog.visible) {
        return;
      }

      if (outcome == 3) {
        phase = 6;
        return;
      }if (outcome == 1) {
        phase = 6;
        return;
      }if (outcome == 4) {
        phase = 6;
        return;
      }if (outcome == 5) {
        phase = 6;
        return;
      }if (outcome == 6) {
        phase = 6;
        return;
      }if (outcome == 2) {
        phase = 5;
      }return;
    // Without a catch, the hook phase leaves the game.
    case 3:
      if (catchState == null) {
        phase = 5;
        return;
      }

      break; 
    // Strike window: a strike in the first framesPerSecond ticks is too early, one in the next
    // framesPerSecond ticks can catch, and with no strike the bait is lost after that.
    case 4:
      timer += 1;
      byte key = InputState.firstPressedKey();

      // No strike key: the bait is eaten once the second window has passed
      if (key != 0 && key != 6) {
        if (timer > GameConfig.framesPerSecond << 1) {
          timer = 0;

          outcome = 4;
          phase = 2;
          messagePending = true;
          return;
        }
        break;
      }

      // A strike too early, for example at timer 15 with framesPerSecond 20, gives outcome 5.
      if (timer <= GameConfig.framesPerSecond) {
        timer = 0;

        outcome = 5;
        phase = 2;
        messagePending = true;
      }
      else if ((timer > GameConfig.framesPerSecond) && (timer <= GameConfig.framesPerSecond << 1)) {
        timer = 0;
        // The biting fish is picked at random from all fish, whatever their position.
        int fishIndex = Resources.randomInRange(0, fishes.size());
        fish = (SpriteState)fishes.elementAt(fishIndex);
        
        // A fish whose minBaitId is above catchState.baitId always refuses the bait (outcome 6),
        // whatever the roll.
        if (fish.minBaitId <= this.catchState.baitId)
        {
          int roll = Resources.randomInRange(0, 100);
          
          // The fish's catch chance plus the bait bonus must beat a 0..100 roll; for example
          // chance 40 and bonus 15 succeed on rolls 0..54.
          if (fish.chance + catchState.chanceBonus > roll)
          {
            outcome = 3;
            phase = 2;
            caughtFishName = fish.label;
            messagePending = true;

            catchCount += 1;
            // itemId is field 6 of the fish's spawn record, so the caught fish is added to the
            // inventory by that id.
            ResourceCache.addActiveCount(fish.itemId, 1);
            return;
          }
          else
          {

            outcome = 1;
            phase = 2;
            messagePending = true;
            return;
          }

        }
        else
        {
          outcome = 6;
          phase = 2;
          messagePending = true;
          return;
        }
      }

      // A strike after the second window ends up here: the keys are cleared, and the next tick
      // without a strike ends in outcome 4.
      InputState.clearKeys();

      return;
    // Leaves to screen 4.
    case 5:
      this.app.setScreen(4, 0);

      return;
    // Bait menu: keys 0 and 6 select the highlighted bait if it still has stock, 1 and 7 leave,
    // and 2 and 3 move the highlight with wrap-around, so moving up from 0 goes to count-1.
    case 6:
      BaitItem selectedBait = null;

      switch (InputState.firstPressedKey()) {
      case 0:
      case 6:
        InputState.clearKeys();
        if ((baitMenu.items.size() != 0) && (((BaitItem)baitMenu.items.elementAt(baitMenu.selected)).count > 0)) {
          selectedBait = (BaitItem)baitMenu.items.elementAt(baitMenu.selected);
        }

        break;
      case 1:
      case 7:
        InputState.clearKeys();
        ((FishingScreen)baitMenu.owner).app.setScreen(4, 0);
        
        return;
      case 2:
        InputState.clearKeys();
        baitMenu.selected -= 1;
        if (baitMenu.selected < 0)
          baitMenu.selected = (baitMenu.count - 1);
        break;
      case 3:
        InputState.clearKeys();

        baitMenu.selected += 1;
        if (baitMenu.selected == baitMenu.count)
          baitMenu.selected = 0;
        break;
      default:
        break;
      }

      if (baitList.size() > 0) {
        if (selectedBait != null) {
          // Selecting spends one bait from the inventory before the cast starts.
          ResourceCache.addActiveCount(selectedBait.id, -1);
          // The bait's last stats entry becomes the catch's chance bonus; stats must not be empty.
          this.catchState = new Catch(selectedBait.id, selectedBait.stats[(selectedBait.stats.length - 1)]);
          baitUsed += 1;
          phase = 1;
        }
      }
      else {
        // With no bait at all, a dialog explains it and the game leaves on the next tick.
        app.showDialog(-1, -1, ") Đạo cụ không có mồi câu, không thể chơi, bạn có thể trực tiếp vào menu mua sắm để trang bị (Đại tiệc mồi câu.", null, false);
        phase = 5;
      }
    }
  }
}
