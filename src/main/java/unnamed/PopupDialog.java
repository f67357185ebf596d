/*
 * Shows a modal text box, either centered on screen or docked at the bottom with a portrait icon.
 * The text is revealed a few characters per paint, shown one two-line page at a time, and may
 * offer a row of '|'-separated choices. show() sets up the text, the layout and the counters and
 * raises host.busyCount and host.lockCount. update() handles the confirm and choice keys,
 * auto-closes centered boxes and, on close, writes the choice to host.selectedIndex and lowers
 * both counters. paint() draws the icon and slot sprites, the frame, the text and the options, and
 * also advances the reveal, so the text only progresses while the box is being painted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupDialog {
   private GameCanvas host;
   /**
    * Static and shared by every instance: while it is set, show() returns without doing anything,
    * so a second dialog cannot replace the one on screen.
    */
   public static boolean visible = false;
   private int textX;

   private int textY;
   private int textWidth;
   private int textHeight;
   private int boxX;
   private int boxY;
   private int boxWidth;
   private int boxHeight;
   private String text;
   private String options;
   /**
    * Filled by show() from the options string; selectedOption indexes into it and is clamped to
    * its bounds in update().
    */
   private Vector optionList = new Vector();
   private int selectedOption;
   private boolean centered;
   private int iconId;
   /**
    * True while characters are still being revealed; a docked dialog ignores the confirm and
    * choice keys until paint() clears it.
    */
   private boolean revealing;
   private int frame;
   private int autoCloseTimer;
   private int lineCount;
   private int rowCount;
   private boolean backgroundDrawn = false;
   /**
    * Next text index for the buffer drawing path, which draws at most one visible character per
    * call; confirming a new page does not reset it, so drawing resumes where the previous page
    * stopped.
    */
   private int drawIndex = 0;
   private int penX = 0;
   private int penY = 0;
   private int textLength = 0;
   /**
    * Counts wraps on the current buffer page; the second wrap ends the page because the box holds
    * rowCount lines.
    */
   private int lineBreaks = 0;
   private int penColor = 0;
   /**
    * Characters before this index belong to earlier pages and are skipped by the screen path,
    * except for '(' and ')', which still set the pen colour.
    */
   private int revealStart = 0;
   /**
    * Number of characters revealed so far; it grows by up to 4 per paint and is cut back when a
    * page overflows.
    */
   private int visibleChars = 0;
   private int scratch;
   private static byte slotCount = 2;
   /**
    * slotIndexes, slotDelay and slotFrame are parallel arrays sized by slotCount, so the loops
    * over slotCount stay in bounds.
    */
   private int[] slotIndexes = new int[slotCount];
   private int slotDivisor = 2;
   private int[] slotDelay = new int[slotCount];
   private int[] slotFrame = new int[slotCount];
   private boolean slotsActive = false;

   public PopupDialog(GameCanvas host) {
      this.host = host;
      // The second buffer holds two text lines plus 14 pixels of padding, the same formula as
      // getDialogHeight(); for example, a lineStep of 16 gives a height of 46.
      int bufferHeight = (GameConfig.lineStep << 1) + 14;
      RenderUtil.createSecondBuffer(GameConfig.viewWidth, bufferHeight);
   }

   public static boolean isHidden() {
      return !visible;
   }

   /**
    * message must not be null because its length is read; options may be null, which means there
    * are no choices and the close arrow is shown instead.
    */
   public final void show(String speaker, int iconId, String message, String options, boolean centered) {
      if (!visible) {
         this.iconId = iconId;
         // These increments are undone only when update() closes the dialog, so every shown dialog
         // must be allowed to close for the host counters to balance.
         this.host.busyCount++;
         this.host.lockCount++;
         StringBuffer buffer = new StringBuffer();
         if (speaker != null) {
             // Wrapping the speaker in parentheses makes paint() draw the name in the highlight
             // pen colour; ')' switches back to the default colour that penColor starts with.
             buffer.append('(').append(speaker).append('：').append(')');
         }

         if (message.length() > 0) {
             buffer.append(message);
         }

         this.text = buffer.toString();
         this.options = options;
         this.centered = centered;
         this.revealing = true;
         visible = true;
         this.autoCloseTimer = 0;
         this.textLength = this.text.length();
         this.penY = 0;
         this.penX = 0;
         this.drawIndex = 0;
         this.lineBreaks = 0;
         this.backgroundDrawn = false;
         this.penColor = 16777215;
         this.revealStart = 0;
         this.visibleChars = 0;
         // Docked dialogs show rowCount lines per page; paint() enforces this by ending the page
         // on the second wrap.
         this.rowCount = 2;
         int segmentStart;
         if (centered) {
            // The centered layout is sized from message alone: with several lines the text width
            // is viewWidth minus 16, and with one line the box hugs the measured width plus 16 and
            // is centered, e.g. a 100-pixel message on a 176-wide view gives boxWidth 116 and boxX
            // 30.
            this.lineCount = RenderUtil.countLines(message, GameConfig.viewWidth - 8);
            if (this.lineCount > 1) {
               this.textWidth = GameConfig.viewWidth - 16;
               this.textHeight = this.lineCount * GameConfig.lineStep;
            } else {
               this.textWidth = RenderUtil.textWidth(message);
               this.textHeight = GameConfig.lineStep;
            }

            this.boxWidth = this.textWidth + 16;
            this.boxHeight = this.textHeight + 14;
            this.boxX = (GameConfig.viewWidth - this.boxWidth) / 2;
            this.boxY = (GameConfig.viewHeight - this.boxHeight) / 2;
            this.textX = this.boxX + 8;
            this.textY = this.boxY + 7;
         } else {
            // A docked box spans the full view width and sits 8 pixels above the bottom edge; e.g.
            // lineStep 16 and viewHeight 208 give boxHeight 46 and boxY 154.
            this.textHeight = GameConfig.lineStep * this.rowCount;
            this.boxHeight = this.textHeight + 14;
            this.boxWidth = GameConfig.viewWidth;
            this.textWidth = this.boxWidth - RenderUtil.softKeyBarHeight - 8;
            this.boxX = 0;
            this.boxY = GameConfig.viewHeight - this.boxHeight - 8;
            this.textX = this.boxX + 8;
            this.textY = this.boxY + 7;
         }

         if (options != null) {
            // With Cipher.showSelectHint set, the message is replaced by a fixed hint that depends
            // on GameConfig.confirmOnLeft, and update() then listens for key 0 instead of key 6.
            if (Cipher.showSelectHint) {
               if (GameConfig.confirmOnLeft) {
                  this.text = "Nút trái để lựa chọn";
               } else {
                  this.text = "Nút phải để lựa chọn";
               }

               this.textLength = this.text.length();
            }

            // options are separated by '|'
            this.optionList.removeAllElements();
            segmentStart = 0;

            // The last segment is always added after the loop, so the list holds one more entry
            // than there are separators; "Yes|No|" yields "Yes", "No" and "", and an empty string
            // yields one empty option.
            for(int pos = 0; pos < options.length(); ++pos) {
               if (options.charAt(pos) == '|') {
                  this.optionList.addElement(options.substring(segmentStart, pos));
                  segmentStart = pos + 1;
               }
            }

            this.optionList.addElement(options.substring(segmentStart, options.length()));
            this.selectedOption = 0;
         }

      }
   }

   /**
    * Called once per tick; it counts frames and advances the slot animations even while the text
    * is still revealing.
    */
   public final void update() {
      if (visible) {
         boolean close = false;
         if (this.centered) {
             // Centered dialogs ignore input and close on their own after framesPerSecond times 16 /
             // 10 updates, for example 30 ticks when framesPerSecond is 19.
             if (++this.autoCloseTimer > (GameConfig.framesPerSecond << 4) / 10) {
                close = true;
            }
         } else if (!this.revealing) {
            int confirmKey = 6;
            if (this.options != null) {
                if (Cipher.showSelectHint) {
                    confirmKey = 0;
                }
            }

            if (InputState.isKeyDown(confirmKey)) {
               this.revealing = true;
               // When a page overflows, paint() leaves visibleChars at the overflowing index plus
               // one, so revealStart becomes that index and the character that did not fit opens
               // the next page.
               this.revealStart = this.visibleChars - 1;
               // Overflow caps visibleChars at textLength minus 1, so only a page that the reveal
               // step finished completely can close the dialog here.
               if (this.visibleChars == this.textLength) {
                  close = true;
                  Initializer.dialogActive = false;
               } else {
                  this.penY = 0;
                  this.penX = 0;
                  this.lineBreaks = 0;
                  this.backgroundDrawn = false;
               }

               // Clearing the keys stops the same press from also being read by the choice checks
               // below or on the next tick.
               InputState.clearKeys();
            }

            if (this.options != null) {
                // Key 4 moves the selection down one index and key 5 moves it up one; both stop at
                // the ends of optionList instead of wrapping.
                if (InputState.isKeyDown(4)) {
                    if (--this.selectedOption < 0) {
                        this.selectedOption = 0;
                    }

                    InputState.clearKeys();
                }

                if (InputState.isKeyDown(5)) {
                    if (++this.selectedOption >= this.optionList.size()) {
                        this.selectedOption = this.optionList.size() - 1;
                    }

                    InputState.clearKeys();
                }
            }
         }

         if (close) {
            if (this.options != null) {
               // host.selectedIndex is written only for dialogs with options; otherwise the host
               // keeps its previous value.
               this.host.selectedIndex = this.selectedOption;
            }

            visible = false;
            if (this.slotsActive) {
               // Closing clears all slot indexes, so slot animations do not carry over to the
               // next dialog.
               for(int i = 0; i < slotCount; ++i) {
                  this.slotIndexes[i] = 0;
               }
            }

            this.host.busyCount--;
            this.host.lockCount--;
         }

         // frame drives the bobbing of the continue arrow in paint() through frame % 4.
         ++this.frame;
         if (this.slotsActive) {
            // Slots with index 0 stay frozen; for the others, the delay counts down to zero before
            // the frame counter moves again.
            for(int i = 0; i < slotCount; ++i) {
               if (this.slotIndexes[i] != 0) {
                  if (this.slotDelay[i] > 0) {
                     --this.slotDelay[i];
                  } else {
                     ++this.slotFrame[i];
                  }
               }
            }
         }

      }
   }

   /**
    * Called with the screen Graphics and with RenderUtil.bufferGraphics, and the two differ: the
    * screen path lays out and redraws all visible text on every call, while the buffer path adds
    * one character per call to the second buffer.
    */
   public final void paint(Graphics g) {
      if (visible) {
         if (this.iconId > 0) {
            // Portrait images are looked up at 3000 plus iconId and anchored to the bottom-right
            // corner; slot sprites are placed relative to that corner using their own offsets.
            SpriteSheet icon = ResourceCache.getImage(3000 + this.iconId);
            int iconX = GameConfig.viewWidth - icon.getFrameWidth();
            int iconY = GameConfig.viewHeight - icon.getFrameHeight();
            icon.draw(g, iconX, iconY);
            if (this.slotsActive) {
               for(int slot = 0; slot < slotCount; ++slot) {
                  int slotIndex;
                  SpriteSheet sprite;
                  if ((slotIndex = this.slotIndexes[slot]) != 0 && (sprite = ExtraIO.getSprite(slotIndex)) != null) {
                     int offsetX = ExtraIO.getOffsetX(slotIndex);
                     int offsetY = ExtraIO.getOffsetY(slotIndex);
                     int frameCount = ExtraIO.getFrameCount(slotIndex);
                     int firstFrame = ExtraIO.getFirstFrame(slotIndex);
                     // slotFrame advances once per update and each sprite frame lasts slotDivisor
                     // ticks; after the last frame the slot restarts and waits a delay of twice
                     // framesPerSecond plus a random 0 to 2 before animating again.
                     if (this.slotFrame[slot] / this.slotDivisor >= frameCount) {
                        this.slotFrame[slot] = 0;
                        this.slotDelay[slot] = 2 * GameConfig.framesPerSecond + Resources.nextRandom(3);
                     }

                     sprite.draw(g, firstFrame + this.slotFrame[slot] / this.slotDivisor, iconX + offsetX, iconY + offsetY);
                  }
               }
            }
         }

         if (!this.centered) {
            if (g == RenderUtil.bufferGraphics) {
               // The buffer background is drawn once per page, so each page starts on a clean
               // buffer.
               if (!this.backgroundDrawn) {
                  RenderUtil.drawPlainFrame(g, 0, RenderUtil.bufferWidth, RenderUtil.bufferHeight);
                  RenderUtil.drawRaisedFrame(g, 0, 0, RenderUtil.bufferWidth, RenderUtil.bufferHeight);
                  this.backgroundDrawn = true;
               }
            } else {
               RenderUtil.tileFill(g, 2, this.textY + 2, this.boxWidth - 4, this.boxHeight - 4, 0);
               RenderUtil.drawRaisedFrame(g, 0, this.textY, this.boxWidth, this.boxHeight);
            }
         }

         // The clip is reset to the whole view so that no clip left by earlier drawing cuts off
         // the text or the options.
         g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
         g.setColor(16777215);
         if (this.centered) {
            RenderUtil.tileFill(g, this.boxX + 2, this.boxY + 2, this.boxWidth - 4, this.boxHeight - 4, 0);
            // Centered text is drawn whole on every paint, so the reveal counter has no visible
            // effect in this mode.
            RenderUtil.drawWrappedTextSimple(this.text, this.textWidth + 8, 0, this.lineCount, g, this.textX, this.textY, true);
            RenderUtil.drawRaisedFrame(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
         } else if (g != RenderUtil.bufferGraphics) {
            // Layout restarts at index 0 on every call so that colour changes made on earlier
            // pages carry over; double quotes are never drawn.
            int y = 0;
            int x = 0;
            int breaks = 0;
            int maxWidth = this.textWidth;
            int breakWidth = maxWidth - BitmapFont.sampleWidth;

            // '(' and ')' switch the pen colour, '|' advances by a full line width
            for(int index = 0; index < this.visibleChars; ++index) {
               char ch;
               if ((ch = this.text.charAt(index)) == '(') {
                  this.penColor = 2281215;
               } else if (ch == ')') {
                  this.penColor = 16777215;
               } else if (ch == '|' && index >= this.revealStart) {
                  // '|' advances by a full line width, so the next drawn character always wraps,
                  // which acts as a forced line break.
                  x += this.textWidth;
               } else {
                  if (ch != '"' && index >= this.revealStart) {
                     int charWidth = BitmapFont.charWidth(ch);
                     int nextX = x + charWidth;
                     boolean breakable;
                     // Spaces and '-' take up width but are not drawn, and they wrap as soon as
                     // they pass breakWidth; e.g. with maxWidth 160 and sampleWidth 10, a space
                     // ending at 155 wraps while a letter wraps only beyond 160.
                     if (ch != '-' && ch != ' ') {
                        breakable = false;
                     } else {
                        breakable = true;
                     }

                     if (nextX > maxWidth || breakable && nextX > breakWidth) {
                        ++breaks;
                        // A second wrap would need a third row, so the page stops here and waits
                        // for the confirm key in update().
                        if (breaks >= 2) {
                           this.visibleChars = Math.min(index + 1, this.text.length() - 1);
                           this.revealing = false;
                           break;
                        }

                        x = 0;
                        y += GameConfig.lineStep;
                        this.penY = y;
                     }

                     g.setColor(this.penColor);
                     if (!breakable) {
                        BitmapFont.drawChar(g, ch, x + 8, y + this.textY + 7);
                     }

                     x += charWidth;
                  }
               }
            }
         } else if (this.revealing) {
            int maxWidth = this.textWidth;
            int breakWidth = maxWidth - BitmapFont.sampleWidth;

            // draws at most one visible character per call into the buffer
            drawLoop:
            for(int index = this.drawIndex; index < this.textLength; ++index) {
               char ch;
               switch(ch = this.text.charAt(index)) {
                case '"':
                   break;
                case '(':
                   this.penColor = 2281215;
                   break;
                case ')':
                   this.penColor = 16777215;
                   break;
                case '|':
                   this.penX += maxWidth;
                   break;
                default:
                   int charWidth = BitmapFont.charWidth(ch);
                   int nextX = this.penX + charWidth;
                   boolean breakable;
                   if (ch != '-' && ch != ' ') {
                      breakable = false;
                   } else {
                      breakable = true;
                   }

                   if (nextX > maxWidth || breakable && nextX > breakWidth) {
                      ++this.lineBreaks;
                      if (this.lineBreaks >= 2) {
                         // Keeping drawIndex on the character that did not fit means it is drawn
                         // first when the next page begins.
                         this.drawIndex = index;
                         this.revealing = false;
                         break drawLoop;
                      }

                      this.penX = 0;
                      this.penY += GameConfig.lineStep;
                   }

                   g.setColor(this.penColor);
                   if (!breakable) {
                      BitmapFont.drawChar(g, ch, this.penX + 8, this.penY + 7);
                   }

                   this.penX += charWidth;
                   // Only visible characters end the call, while quotes, colour marks and '|' are
                   // consumed in the same pass, so each buffer paint adds exactly one character.
                   this.drawIndex = index + 1;
                   break drawLoop;
                }
            }
         }

         if (this.revealing) {
            if (this.visibleChars < this.textLength) {
               // For example, a 10-character text shows 4, 8, then 10 characters over three
               // paints, and the fourth paint clears revealing.
               this.visibleChars = Math.min(this.visibleChars + 4, this.textLength);
            } else {
               this.revealing = false;
            }
         }

         if (!this.revealing && this.options != null) {
            // Options go one line below the last pen row plus 8 pixels, so their position follows
            // how far the text wrapped.
            int optionY = this.textY + this.penY + GameConfig.lineStep + 8;
            int optionX = this.textX;
            String option;
            int index;

            for(index = 0; index < this.optionList.size(); ++index) {
               int advance = RenderUtil.textWidth(option = (String)this.optionList.elementAt(index));
               int optionWidth = RenderUtil.textWidth(option);
               if (index == this.selectedOption) {
                  g.setColor(8196220);
                  // The colour set just before is saved and restored around the two highlight
                  // rectangles, so the highlight colours do not leak into later drawing.
                  int savedColor = g.getColor();
                  g.setColor(15848201);
                  g.drawRect(optionX + 2 - 3, optionY - 1, optionWidth + 6, GameConfig.lineStep);
                  g.setColor(9080070);
                  g.drawRect(optionX + 2 - 2, optionY, optionWidth + 4, GameConfig.lineStep);
                  g.setColor(savedColor);
               }

               RenderUtil.drawTextShadow(g, option, optionX + 2, optionY, GameConfig.drawShadow);
               g.setColor(16777215);
               // Options are laid out left to right with a 4-pixel gap and are not wrapped, so a
               // long list can run past the box width.
               optionX += advance + 4;
            }
         }

         // The continue arrow appears only on docked dialogs without options once the page is
         // fully shown; it moves by up to 3 pixels with frame % 4.
         if (!this.centered && !this.revealing && this.options == null) {
            SpriteSheet arrow;
            (arrow = ResourceCache.getImage(6030)).draw(g, GameConfig.viewWidth - 20, GameConfig.viewHeight - arrow.getFrameHeight() - 5 + this.frame % 4);
         }

      }
   }

   /**
    * Matches the height of the second buffer created by the constructor.
    */
   public static int getDialogHeight() {
      return (GameConfig.lineStep << 1) + 14;
   }

   /**
    * slot must be below slotCount; once any nonzero index is set, slot updates and drawing stay on
    * for this instance.
    */
   public final void setSlot(int slot, int slotIndex) {
      this.slotIndexes[slot] = slotIndex;
      if (slotIndex != 0) {
         this.slotsActive = true;
      }

      // Resetting the delay and frame makes a newly set slot start animating from its first frame
      // on the next update.
      this.slotDelay[slot] = 0;
      this.slotFrame[slot] = 0;
   }
}
