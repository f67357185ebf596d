/*
 * Runs the title flow as one screen. onActiveChanged(true) must come first, because it draws the
 * background into RenderUtil's shared buffer and resets the logo animation that paint() then plays
 * each frame. update() polls whichever BattleMenu is current and reads the column and row of the
 * cursor's level. It turns confirms into app commands, save loads, volume changes or scroll state.
 * paint() hands this screen to each BattleMenu's paint, and drawLayer() and showsLevel() tell per
 * level which parts this screen draws itself. The static introDone, tutorialDone and tutorialStep
 * outlive every instance, and GameScreen2.volumeLevel is shared with other code.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Title screen in three phases, checked in this order by update() and paint(). First comes a
 * two-step key tutorial, shown only with touch input on and the touch icon off, and only once per run. Then
 * comes a music on/off choice. Last is the main menu with an animated logo.
 */
public final class HelpMenuScreen extends GameScreen {
    private Vector mainItems = new Vector();
    private Vector slotItems = new Vector();
    private Vector helpItems = new Vector();
    private Vector volumeItems = new Vector();
    private Vector connectItems = new Vector();
    private Vector gameItems = new Vector();
    private Vector musicItems = new Vector();
    private Vector aboutItems = new Vector();
    /**
     * A single instance placed in both the help column and the about column, so a change to it
     * shows in both.
     */
    private final MenuItem infoItem;
    /**
     * Shared by every game-list entry whose file is in state 0 or 2.
     */
    private final MenuItem lockedItem;
    private BattleMenu mainMenu;
    private BattleMenu musicMenu;
    private String helpText;
    private int scrollPace;
    private int scrollY;
    private int scrollDirection;
    /**
     * Set by update() and by the help and tag drawing. drawHelpFile() counts it down once per
     * draw.
     */
    private int tickTimer;
    private int frameCounter;
    private short[] keyframePairs;
    private byte logoPhase;
    private int logoY;
    private int bounceStep;
    private int logoFrames;
    /**
     * The four tag fields mirror scrollY, scrollDirection, scrollPace and tickTimer for column 5,
     * so the tag text and the help text keep separate scroll positions.
     */
    private int tagScrollY;
    private int tagScrollDirection;
    private int tagScrollPace;
    private int tagTickTimer;
    /**
     * Set when a confirm in the game list starts a preview. It stops a second preview from
     * queuing, and lets a later confirm end the running one early.
     */
    private boolean previewShown;
    /**
     * Set after action 9 runs for a state-2 entry. The end of update() waits for the dialog to
     * finish before acting on it.
     */
    private boolean loadNewGame;

    /**
     * Static, so once the music choice is made no later instance asks again, and onActiveChanged
     * starts the music at once.
     */
    public static boolean introDone = false;
    private static boolean tutorialDone = false;

    /**
     * 0 waits for key 0, 1 waits for key 1, and 2 means finished. It is static, like tutorialDone,
     * so it is not reset with a new instance.
     */
    private static int tutorialStep = 0;

    public HelpMenuScreen(GameCanvas midlet) {
        super(midlet);
        this.infoItem = new MenuItem(ResourceCache.getString(ResourceCache.blankText), ResourceCache.getString(ResourceCache.blankText), -1);
        this.lockedItem = new MenuItem(ResourceCache.getString(ResourceCache.lockedText), ResourceCache.getString(ResourceCache.blankText), -1);
        this.helpText = Cipher.helpText;
        this.scrollPace = 0;
        this.previewShown = false;
        this.loadNewGame = false;
        // Game-list rows that fit, capped at 7. For example, viewHeight 320 and lineStep 20 give
        // 300 / 20 = 15, which is cut to 7.
        int rows = (GameConfig.viewHeight - 20) / GameConfig.lineStep;
        if (rows > 7) {
        	rows = 7;
        }

        // Each vector's index here is the column number that update() and drawLayer() switch on: 1
        // is the save slots, 5 the tag text and 6 the game list. Keep this order in step with
        // those switches and with the layout rows.
        Vector[] columns = new Vector[]{this.mainItems, this.slotItems, this.helpItems, this.volumeItems, this.connectItems, this.aboutItems, this.gameItems};
        // One int row per column, in the same order as columns. Only the game list's second value
        // depends on screen size.
        int[][] layouts = new int[][]{{104, 1, 0, 1, 0, -1, -1, 0},{104, 3, 0, 1, 0, -1, -1, 53},{120, 1, 0, 1, 1, -1, -1, 0},{48, 3, 0, 1, 1, -1, -1, 21},{48, 2, 0, 1, 1, -1, -1, 21},{120, 1, 0, 1, 1, -1, -1, 0},{140, rows, 0, 1, 0, -1, -1, 21}};

        this.mainMenu = new BattleMenu(columns, layouts);
        // A separate one-column menu, used only for the music choice before introDone is set.
        this.musicMenu = new BattleMenu(new Vector[]{this.musicItems}, new int[][]{{80, 2, 0, 1, 1, -1, -1, 21}});
        Resources.fillVector(this.mainItems, Cipher.menuLabels, Cipher.menuColumns);

        // Only entries coded 12 get action 6. mainItems must hold at least menuActionCodes.length items,
        // or elementAt throws.
        for(int i = 0; i < Cipher.menuActionCodes.length; ++i) {
            MenuItem item = (MenuItem)this.mainItems.elementAt(i);
            switch(Cipher.menuActionCodes[i]) {
            case 12:
                item.actionId = 6;
            default:
            }
        }

        // Default text for the three save slots. The loop below overwrites the slots that hold a
        // save.
        Resources.fillVector(this.slotItems, new String[]
        {
        		ResourceCache.getString(ResourceCache.saveSlotText1), 
        		ResourceCache.getString(ResourceCache.saveSlotText2), 
        		ResourceCache.getString(ResourceCache.saveSlotText3)
        }, null);

        int n;
        MenuItem item;
        // SaveManager numbers slots from 1, so index n maps to slot n + 1. A slot with a positive
        // saved time shows its stored label and gets values[3] = 10. Empty slots keep the default
        // text.
        for(n = 0; n < 3; ++n) {
            item = (MenuItem)this.slotItems.elementAt(n);
            long timer = SaveManager.getSlotTime(n + 1);
            if (timer > 0L) {
                item.label = SaveManager.getSlotLabel(n + 1);
                item.values[3] = 10;
            }
        }

        this.infoItem.actionId = -1;
        this.helpItems.addElement(this.infoItem);
        this.aboutItems.addElement(this.infoItem);
        Resources.fillVector(this.volumeItems, new String[]{
        		ResourceCache.getString(ResourceCache.soundOffText), 
        		ResourceCache.getString(ResourceCache.soundLowText), 
        		ResourceCache.getString(ResourceCache.soundHighText)
        }, null);

        Resources.fillVector(this.connectItems, new String[]{"Trực tiếp kết nối", "Đại lý"}, null);
        // The music entries are added only when the app's data map has no value for this key.
        // Otherwise the music menu stays empty.
        if (midlet.data.get("cmcc") == null) {
            Resources.fillVector(this.musicItems, new String[]{"Bật nhạc", "Tắt nhạc"}, (int[])null);
            // Preselects the entry that matches the current level: level 0 picks row 1, the second
            // entry, and any other level picks row 0.
            n = GameScreen2.volumeLevel == 0 ? 1: 0;
            this.musicMenu.setColumnRow(0, n);
        }
    }

    /**
     * Five triples. onActiveChanged copies only the first two values of each into keyframePairs, so
     * (351, 163, -10) becomes keyframePairs[0], keyframePairs[1] = 351, 163.
     */
    private static final short[] animKeyframes = new short[]{351, 163, -10, 414, 164, -14, 390, 182, -8, 463, 183, -13, 408, 194, -10};

    /**
     * Becoming active loads and resets the screen; becoming inactive releases what it loaded.
     */
    public final void onActiveChanged(boolean active) {
        int i;
        if (active) {
            // Any existing record moves column 0's cursor to row 1. The || stops reading at the
            // first record found.
            if (Resources.loadEncodedBytes("record1") != null || Resources.loadEncodedBytes("record2") != null || Resources.loadEncodedBytes("record3") != null) {
                this.mainMenu.setColumnRow(0, 1);
            }

            InputState.clearKeys();
            this.frameCounter = 0;
            this.previewShown = false;
            // Before the intro, music starts only from update(), after the player has chosen.
            if (introDone) {
                MusicPlayer.play("19.mid", -1);
            }

            // The background is drawn once into the shared buffer and its image is evicted at
            // once. paint() copies the buffer every frame instead of redrawing the image.
            RenderUtil.clearBuffer();
            Graphics g = RenderUtil.bufferGraphics;
            SpriteSheet bg = ResourceCache.getImage(6106);
            bg.draw(g, 0, 0, 0);
            ResourceCache.evict(6106);

            // Starts the logo below the view. A 100-px frame on a 320-px view gives logoY = 100 -
            // 5 + 320 = 415.
            this.logoY = ResourceCache.getImage(6109).getFrameHeight() - 5 + GameConfig.viewHeight;
            // Phase -1 draws no logo until paint() counts logoFrames up to 20.
            this.logoPhase = -1;
            this.bounceStep = 0;
            this.logoFrames = 0;
            
            this.keyframePairs = new short[10];
            
            for(i = 0; i < 5; ++i) {
                this.keyframePairs[i << 1] = animKeyframes[i * 3];
                this.keyframePairs[(i << 1) + 1] = animKeyframes[i * 3 + 1];
            }

            System.gc();
        } else {
            // Frees the music, the game list and every image id this screen loads, so nothing from
            // the menu stays cached after it is left.
            this.keyframePairs = null;
            MusicPlayer.release();
            this.gameItems.removeAllElements();
            ResourceCache.evict(6106);
            ResourceCache.evict(6109);
            ResourceCache.evict(6110);
            ResourceCache.evict(6105);
            ResourceCache.evict(6063);
            ResourceCache.evict(6064);
            ResourceCache.evict(6065);
            ResourceCache.evict(6066);
            ResourceCache.evict(6062);
            System.gc();
        }
    }

    public final void update() {
        
        // Drives the blinking prompts and the sparkle frames in paint(). It is reset only when the
        // screen becomes active.
        ++this.frameCounter;
        
        // While the tutorial applies, update() always returns here. The key press is cleared on
        // each step so that it does not carry into the next step or into the music choice.
        if (!tutorialDone && GameConfig.touchInput && !GameConfig.showTouchIcon) {
    	    switch (tutorialStep) {
    	    case 0:
    	    	if (InputState.isKeyDown(0)) {
    	    		InputState.clearKeys();
    	    		tutorialStep++;
    	    		return;
    	    	}
    	    	break;
    	    case 1:
    	    	if (InputState.isKeyDown(1)) {
    	    		InputState.clearKeys();
    	    		tutorialStep++;
    	    		tutorialDone = true;
    	    	}
    	    	break;
    	    default:
    	    	break;
    	    }
    	    
    	    return;
        }

        if (!introDone) {
            if (!GameCanvas.isReady()) {
                return;
            }

            // Results below 2 mean no choice has been made yet, so the screen keeps waiting.
            int action = this.musicMenu.poll();
            int choice = this.musicMenu.getLevelPart(0, (byte)1);
            if (action < 2) {
                return;
            }

            // Only a confirm (action 2) with entry 0 picked keeps sound on, raising level 0 to 1;
            // anything else mutes. Volume is level * 33, so level 1 gives 33.
            if (action != 2 || choice != 0) {
                GameScreen2.volumeLevel = 0;
                MusicPlayer.setVolume(GameScreen2.volumeLevel * 33);
            } else if (GameScreen2.volumeLevel == 0) {
                GameScreen2.volumeLevel = 1;
                MusicPlayer.setVolume(GameScreen2.volumeLevel * 33);
            } else {
                MusicPlayer.setVolume(GameScreen2.volumeLevel * 33);
            }

            // Marks the choice as made, starts the menu music at the chosen volume, and clears
            // keys so the same press does not reach the main menu.
            introDone = true;
            MusicPlayer.play("19.mid", -1);
            InputState.clearKeys();
            return;
        }

        if (!GameCanvas.isReady()) {
            return;
        }

        // Poll result 2 is treated as a confirm in every column below. Each column is found from
        // part 0 of the cursor's level and each row from part 1.
        int count = this.mainMenu.poll();
        int cursor = this.mainMenu.cursor;
        int column = this.mainMenu.getLevelPart(cursor, (byte)0);
        int row = this.mainMenu.getLevelPart(cursor, (byte)1);
        
        switch(column) {
        case 0:
            if (count != 2) {
                break;
            }
            
            // menuActionCodes maps the chosen main entry to an action code.
            switch(Cipher.menuActionCodes[row]) {
            case 1:
                // Resets the base time before the trigger command starts a new game.
                SaveManager.setBaseTime(0L);
                this.app.runCommand(new String[]{"trigger", "0"}, false);
                break;
            case 2:
                // Slot 0's time, cast to int and minus 1, becomes the remembered row of column 1.
                this.mainMenu.setColumnRow(1, (int)SaveManager.getSlotTime(0) - 1);
                break;
            case 3:
                // The volume list stays open only with a positive soundSupport. Otherwise a message is
                // shown and the level is closed again.
                if(GameConfig.soundSupport > 0) {
                    this.mainMenu.setColumnRow(3, GameScreen2.volumeLevel);
                    break;
                }

                this.app.showDialog(-1, 0, "Không hỗ trợ âm thanh", null, true);
                this.mainMenu.levelsToClose = 1;
                break;
            case 9:
                // Opening the help column arms tickTimer for the help drawing.
                this.tickTimer = 1;
                break;
            case 10:
                // The screen switch happens only when Cipher.author is set. Otherwise the entry
                // does nothing.
                if(Cipher.author != null) {
                    this.app.setScreen(0, 12);
                }
                break;
            case 11:
                // Without the data key this entry exits the game. With it, the entry switches to
                // screen 11 instead.
                if(this.app.data.get("cmcc") == null) {
                    this.app.exitGame();
                    break;
                }

                this.app.setScreen(0, 11);
                break;
            case 12:
                // The game list is rebuilt each time the entry is chosen, so file states changed
                // elsewhere show up.
                this.rebuildGameList();
                break;
            case 14:
                this.tagTickTimer = 1;
                break;
            default:
                break;
            }
            break;
        case 1:
        	String loadError;
        	// Loads save slot row + 1. A non-null return is an error message and is shown in a
        	// dialog.
        	if(count == 2 && (loadError = SaveManager.loadRecord(row + 1)) != null) {
        		this.app.showDialog(-1, 0, loadError, null, true);
        	}
        	break;
        case 2:
            // scrollPace paces scrolling. A press from 0 sets it to 3, and the increment below
            // makes it 4. drawHelpFile() then scrolls once and sets it to 1, and the next update
            // resets it to 0. A held key therefore scrolls one step every second update.
            if(InputState.isKeyDown(2) && this.scrollPace == 0) {
                this.scrollDirection = 1;
                this.scrollPace = 3;
            } else if(InputState.isKeyDown(3) && this.scrollPace == 0) {
                this.scrollDirection = -1;
                this.scrollPace = 3;
            } else {
                this.scrollDirection = 0;
            }

            if(this.scrollDirection != 0) {
                ++this.scrollPace;
                this.tickTimer = 2;
            } else {
                this.scrollPace = 0;
            }

            // A confirm inside the help text closes the help level and returns to the main menu.
            if(count == 2) {
                this.mainMenu.levelsToClose = 1;
            }
            break;
        case 3:
            if(count == 2) {
            	// Row is the new level 0 to 2, so the volume becomes row * 33. For example, row 2
            	// gives 66. The music is restarted so the new volume is heard.
            	MusicPlayer.setVolume(row * 33);
            	MusicPlayer.play("19.mid", -1);
                GameScreen2.volumeLevel = row;
                this.mainMenu.levelsToClose = 1;
            }
            break;
        case 4:
            if(count == 2) {
                // Row 0 turns music off, and any other row turns it on.
                GameScreen2.musicEnabled = row != 0;
                this.mainMenu.levelsToClose = 1;
            }
            break;
        case 5:
            // Same pacing as the help column, but it writes only the tag fields, so each text
            // keeps its own scroll position.
            if(InputState.isKeyDown(2) && this.tagScrollPace == 0) {
                this.tagScrollDirection = 1;
                this.tagScrollPace = 3;
            } else if(InputState.isKeyDown(3) && this.tagScrollPace == 0) {
                this.tagScrollDirection = -1;
                this.tagScrollPace = 3;
            } else {
                this.tagScrollDirection = 0;
            }

            if(this.tagScrollDirection != 0) {
                ++this.tagScrollPace;
                this.tagTickTimer = 2;
            } else {
                this.tagScrollPace = 0;
            }

            if(count == 2) {
                this.mainMenu.levelsToClose = 1;
            }
            break;
        case 6:
            if(count == 2) {
                // The first confirm on an unlocked entry queues a preview: an image command with
                // the file's level, then a black command, then a bare image command. previewShown
                // stops a repeat.
                if(ResourceCache.fileStates[row] == 1 && !this.previewShown) {
                    this.app.runCommand(new String[]{"image", String.valueOf(ResourceCache.fileLevels[row]), "200", "0", "0", "0"}, false);
                    this.app.runCommand(new String[]{"black", "200"}, false);
                    this.app.runCommand(new String[]{"image"}, false);
                    this.previewShown = true;
                    return;
                }

                if(ResourceCache.fileStates[row] == 2) {
                    // With stateFlag set, a state-2 entry is unlocked at once and previewed.
                    // Without it, action 9 runs and the result is handled at the end of update().
                    if(ResourceCache.stateFlag) {
                        ResourceCache.fileStates[row] = 1;
                        this.app.runCommand(new String[]{"image", String.valueOf(ResourceCache.fileLevels[row]), "200", "0", "0", "0"}, false);
                        this.app.runCommand(new String[]{"black", "200"}, false);
                        this.app.runCommand(new String[]{"image"}, false);
                        this.previewShown = true;
                        return;
                    }

                    this.app.runAction(9, new int[]{0});
                    this.loadNewGame = true;
                    return;
                }

                // A state-0 entry cannot be previewed and shows a dialog instead.
                if(ResourceCache.fileStates[row] == 0) {
                    this.app.showDialog(-1, 0, "Không thể xem qua nội dung trò chơi", null, false);
                    return;
                }

                // A confirm while the preview message is still timing cuts its timer to 1, so it
                // ends on the next tick, and allows another preview.
                if(this.previewShown && Transition.messageTimer > 0) {
                    Transition.messageTimer = 1;
                    this.previewShown = false;
                    return;
                }

                if(Transition.messageTimer == 0) {
                    this.previewShown = false;
                }

                // After the preview, a confirm with stateFlag set issues a cost command.
                if(ResourceCache.stateFlag) {
                    this.app.runCommand(new String[]{"cost", "9"}, true);
                }
            }
            break;
        default:
            break;
        }

        // Runs once the dialog from action 9 finishes. A confirmed dialog unlocks the entry. In
        // either case the list is rebuilt so its label matches the file state.
        if(this.loadNewGame && this.app.isDialogDone()) {
            if(this.app.confirmed) {
                ResourceCache.fileStates[row] = 1;
            }

            this.loadNewGame = false;
            this.rebuildGameList();
        }
    }

    /**
     * One entry per file: state 1 shows the file name, and states 0 and 2 share lockedItem. Any
     * other state adds no entry.
     */
    private void rebuildGameList() {
        // Clearing first keeps repeated rebuilds from stacking duplicates. fileStates must be at
        // least as long as fileNames.
        this.gameItems.removeAllElements();
        int length = ResourceCache.fileNames.length;
        for(int i = 0; i < length; ++i) {
            if(ResourceCache.fileStates[i] == 1) {
                MenuItem item = new MenuItem(ResourceCache.fileNames[i], ResourceCache.getString(ResourceCache.blankText), -1);
                this.gameItems.addElement(item);
            } else if(ResourceCache.fileStates[i] == 0) {
                this.gameItems.addElement(this.lockedItem);
            } else if(ResourceCache.fileStates[i] == 2) {
                this.gameItems.addElement(this.lockedItem);
            }
        }
    }

    public final void paint(Graphics g) {
        // The whole view is cleared to black on every frame, before any phase draws.
        g.setColor(0);
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        
    	if(!tutorialDone && GameConfig.touchInput && !GameConfig.showTouchIcon) {
        	String title = "Hướng dẫn thao tác";
        	
    	    switch (tutorialStep) {
    	    case 0:
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
	    		// Centres the title by its measured width. On a 240-px view, a 100-px title starts
	    		// at x = 70.
	    		RenderUtil.drawWrappedTextSimple(title, 240, 0, 99, g, (GameConfig.viewWidth - RenderUtil.textWidth(title)) / 2, 10, GameConfig.drawShadow);
	    		// The prompt is skipped on every fifth frame, which makes it blink.
	    		if (this.frameCounter % 5 != 0) {
	    			String prompt = "Nhấn (xác nhận) tiếp tục";
	        		RenderUtil.drawWrappedTextSimple(prompt, 240, 0, 0, g, (GameConfig.viewWidth - RenderUtil.textWidth(prompt)) / 2, 80, GameConfig.drawShadow);
	    		}
                g.setColor(0xcccccc);
                // The confirm corner box is half the view wide minus 10, set 1 px in from the left
                // and 61 px up from the bottom. A 240-px view gives a 110-px box.
                g.fillRect(1, GameConfig.viewHeight - 61, (GameConfig.viewWidth / 2) - 10, 60);
                g.setColor(0);
                // The caption's y is fixed at 270, not derived from viewHeight.
                RenderUtil.drawWrappedTextSimple("Góc (dưới trái) (Xác nhận)", 96, 0, 99, g, 10, 270, GameConfig.drawShadow);
    	    	return;
    	    case 1:
                g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
	    		RenderUtil.drawWrappedTextSimple(title, 240, 0, 99, g, (GameConfig.viewWidth - RenderUtil.textWidth(title)) / 2, 10, GameConfig.drawShadow);
	    		if (this.frameCounter % 5 != 0) {
	    			String prompt = "Nhấn (hủy bỏ) tiếp tục";
	        		RenderUtil.drawWrappedTextSimple(prompt, 240, 0, 99, g, (GameConfig.viewWidth - RenderUtil.textWidth(prompt)) / 2, 80, GameConfig.drawShadow);
	    		}
                g.setColor(0xcccccc);
                // The cancel corner box starts 10 px right of centre. A 240-px view gives x = 130
                // and a width of 109.
                g.fillRect((GameConfig.viewWidth  / 2)+ 10, GameConfig.viewHeight - 61, (GameConfig.viewWidth / 2) - 11, 60);
                g.setColor(0);
                RenderUtil.drawWrappedTextSimple("Góc (dưới phải) (Hủy bỏ)", 96, 0, 99, g, (GameConfig.viewWidth / 2) + 12, 270, GameConfig.drawShadow);
    	    	break;
    	    default:
    	    	break;
    	    }
    		return;
    	}

        // Music choice phase. The prompt blinks off every tenth frame. With touch input on and
        // the touch icon off, a confirm box is also drawn.
        if (!introDone) {
            // The music menu paints between drawCheckerBackground and restoreOrigin, the same
            // sequence the main menu uses below.
            RenderUtil.drawCheckerBackground(g, 0, false);
            this.musicMenu.paint(this, g);
            RenderUtil.restoreOrigin(g);
            if (GameConfig.touchInput && !GameConfig.showTouchIcon) {
                g.setColor(0xffffff);
            	String text = ResourceCache.getString(ResourceCache.musicPromptText);
            	if (this.frameCounter % 10 != 0)
            		RenderUtil.drawWrappedTextSimple(text, 0, 0, 0, g, (GameConfig.viewWidth - RenderUtil.textWidth(text)) / 2, this.musicMenu.top + this.musicMenu.height + 60, GameConfig.drawShadow);
                g.setColor(0xcccccc);
                g.fillRect(1, GameConfig.viewHeight - 61, (GameConfig.viewWidth / 2) - 10, 60);
                g.setColor(0);
                RenderUtil.drawWrappedTextSimple("(Xác nhận)", 96, 0, 99, g, 10, 270, GameConfig.drawShadow);
                return;
            }
            g.setColor(0xffffff);
            String text = ResourceCache.getString(ResourceCache.musicPromptText);
            if (this.frameCounter % 10 != 0)
            	RenderUtil.drawWrappedTextSimple(text, 0, 0, 0, g, (GameConfig.viewWidth - RenderUtil.textWidth(text)) / 2, this.musicMenu.top + this.musicMenu.height + 60 ,GameConfig.drawShadow);
            return;
        }

        // Copies the background buffer filled in onActiveChanged.
        RenderUtil.drawBufferClip(g, 0, 0, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        SpriteSheet logo = ResourceCache.getImage(6109);
        SpriteSheet sparkles = ResourceCache.getImage(6110);

        // Counts frames, and the logo starts rising on the 20th. logoPhase then steps through 0
        // (rise 15 px per frame until the top is more than 30 px above bottom-aligned), 1 (bounce)
        // and 2 (rest with animated sprites).
        this.logoFrames++;
        if(this.logoFrames == 20) {
            this.logoPhase = 0;
        }

        // With logoY at 415 and a 100-px frame on a 320-px view, the rise stops when logoY drops
        // below 190. That happens on the 16th step, at 175.
        if(this.logoPhase == 0) {
            this.logoY -= 15;
            logo.draw(g, (GameConfig.viewWidth - logo.getFrameWidth()) / 2, this.logoY);
            if(this.logoY < GameConfig.viewHeight - logo.getFrameHeight() - 30) {
                this.logoPhase = 1;
            }
        } else if(this.logoPhase == 1) {
            logo.draw(g, (GameConfig.viewWidth - logo.getFrameWidth()) / 2, this.logoY);
            // Steps 0 and 3 move down 10 and steps 1 and 4 move up 10. Step 5 is the first with
            // bounceStep % 3 == 2 past 2, so the bounce ends after two cycles with no net shift.
            if(this.bounceStep % 3 == 0) {
                this.logoY += 10;
            } else if(this.bounceStep % 3 == 1) {
                this.logoY -= 10;
            } else if(this.bounceStep % 3 == 2 && this.bounceStep > 2) {
                this.logoPhase = 2;
            }

            ++this.bounceStep;
        } else if(this.logoPhase == 2) {
            logo.draw(g, (GameConfig.viewWidth - logo.getFrameWidth()) / 2, this.logoY);
            // Each sparkle changes frame every 6 frames and cycles through frames 0 to 2. The +1,
            // +2 and +3 offsets keep the four sparkles out of step.
            sparkles.draw(g, this.frameCounter / 6 % 3, 140, this.logoY + 28);
            sparkles.draw(g, (this.frameCounter + 2) / 6 % 3, 140, this.logoY + 58);
            sparkles.draw(g, (this.frameCounter + 1) / 6 % 3, 97, this.logoY + 46);
            sparkles.draw(g, (this.frameCounter + 3) / 6 % 3, 60, this.logoY + 52);
        }

        // The menu is drawn after the logo, so it lies on top of it.
        RenderUtil.drawCheckerBackground(g, 0, false);
        this.mainMenu.paint(this, g);
        RenderUtil.restoreOrigin(g);
        // The top corners are drawn only once the cursor is past level 0, that is, while a
        // sub-level is open.
        if(this.mainMenu.cursor != 0) {
            RenderUtil.drawTopCorners(g, GameConfig.viewHeight);
        }
    }

    /**
     * Returns true when this screen drew the level itself; false leaves it to the menu. Nothing is
     * drawn here before the intro is done.
     */
    public final boolean drawLayer(Graphics g, int level) {
        if(!introDone) {
            return false;
        }

        // Column 0 draws the icon of the currently picked main row, whichever level is being
        // drawn.
        switch(this.mainMenu.getLevelPart(level, (byte)0)) {
        case 0:
        	this.drawScrollArrows(g, this.mainMenu.getLevelPart(0, (byte)1));
            return true;
        case 2:
            this.drawHelpFile(g);
            return true;
        case 5:
            this.drawTagText(g);
            return true;
        default:
        	return false;
        }
        
    }

    /**
     * Level 0 is always drawn; any other level only when it is the main menu's top level.
     */
    public final boolean showsLevel(int level) {
        if(level != 0) {
            if(level != this.mainMenu.cursor) {
                return false;
            }
        }

        return true;
    }

    private void drawScrollArrows(Graphics g, int itemIndex) {
        SpriteSheet iconSheet = ResourceCache.getImage(6062);
        // The x of the icon's left edge. A 240-px view with a 40-px icon gives 200 / 4 + 9 = 59.
        // The arrows sit flush against its left and right sides.
        int centerX = (GameConfig.viewWidth - iconSheet.getFrameWidth()) / 4 + 9;
        int centerY = GameConfig.viewHeight - 80;
        iconSheet.draw(g, Cipher.menuIconFrames[itemIndex], centerX, centerY);
        SpriteSheet arrowSheet = ResourceCache.getImage(6105);
        // Both arrows switch between frames 0 and 1 every 4 frames.
        arrowSheet.draw(g, this.frameCounter / 4 % 2, centerX - arrowSheet.getFrameWidth(), centerY);
        arrowSheet.draw(g, this.frameCounter / 4 % 2, centerX + iconSheet.getFrameWidth(), centerY);
    }

    private void drawHelpFile(Graphics g) {
        // Shifts back by the content offset so the text panel fills the view. The translate at the
        // end undoes this and must stay paired with it.
        if(GameConfig.centerContent) {
            g.translate(-GameConfig.contentOffsetX, -GameConfig.contentOffsetY);
        }

        // Visible lines. For example, (320 - 10) / 20 = 15.
        int visibleLines = (GameConfig.viewHeight - 10) / GameConfig.lineStep;

        this.tickTimer = 1;
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        RenderUtil.fillPanel(g, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight, 1);
        RenderUtil.drawInset(g, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight, 0);
        // The return value is the text's total height in the same units as visibleLines, and it is
        // used as the scroll limit.
        int totalHeight = RenderUtil.drawWrappedTextSimple(this.helpText, GameConfig.viewWidth - 20, -this.scrollY, visibleLines, g, 5, 5, GameConfig.drawShadow);
        if(this.scrollPace > 3) {
            this.scrollY += this.scrollDirection;
            // Clamps scrollY to the range visibleLines - totalHeight up to 0. With total 40 and 15
            // visible lines the floor is -25. With total 10 the floor is 5, and the next check
            // pulls it back to 0, so short text never scrolls.
            if(this.scrollY < visibleLines - totalHeight) {
                this.scrollY = visibleLines - totalHeight;
            }

            if(this.scrollY > 0) {
                this.scrollY = 0;
            }

            // Resetting the pace to 1 makes the next update() set it back to 0. This gives the
            // one-step-per-two-updates rhythm described in update().
            this.scrollPace = 1;
        }

        // Draws the bar 5 px from the right edge, spanning the view height minus 6. It is given
        // the offset, the visible lines and the total.
        RenderUtil.drawProgressBar(g, GameConfig.viewWidth - 5, 3, GameConfig.viewHeight - 6, -this.scrollY, visibleLines, totalHeight);
        if(this.tickTimer > 0) {
            --this.tickTimer;
        }

        if(GameConfig.centerContent) {
            g.translate(GameConfig.contentOffsetX, GameConfig.contentOffsetY);
        }

    }

    /**
     * Same layout and clamping as drawHelpFile(), for Cipher.buildTag with its own scroll state,
     * and it counts down tagTickTimer.
     */
    private void drawTagText(Graphics g) {
        if(GameConfig.centerContent) {
            g.translate(-GameConfig.contentOffsetX, -GameConfig.contentOffsetY);
        }

        int visibleLines = (GameConfig.viewHeight - 10) / GameConfig.lineStep;

        this.tickTimer = 1;
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        RenderUtil.fillPanel(g, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight, 1);
        RenderUtil.drawInset(g, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight, 0);
        // Cipher.buildTag is read on every draw, so a change to it shows on the next frame.
        int totalHeight = RenderUtil.drawWrappedTextSimple(Cipher.buildTag, GameConfig.viewWidth - 20, -this.tagScrollY, visibleLines, g, 5, 5, GameConfig.drawShadow);
        if(this.tagScrollPace > 3) {
            this.tagScrollY += this.tagScrollDirection;
            if(this.tagScrollY < visibleLines - totalHeight) {
                this.tagScrollY = visibleLines - totalHeight;
            }

            if(this.tagScrollY > 0) {
                this.tagScrollY = 0;
            }

            this.tagScrollPace = 1;
        }

        RenderUtil.drawProgressBar(g, GameConfig.viewWidth - 5, 3, GameConfig.viewHeight - 6, -this.tagScrollY, visibleLines, totalHeight);
        if(this.tagTickTimer > 0) {
            --this.tagTickTimer;
        }

        // Undoes the translate at the top of this method.
        if(GameConfig.centerContent) {
            g.translate(GameConfig.contentOffsetX, GameConfig.contentOffsetY);
        }

    }
}
