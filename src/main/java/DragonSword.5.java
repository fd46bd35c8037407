import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonSword extends GameMIDlet implements GameState {
   private Image[] images;
   private Image barImage;
   private Image altImage;
   private Image backImage;
   private static int gameState = 0;
   private boolean gameOver = false;
   private int brightness = 0;
   public int gold = 0;
   private int killCount = 0;
   public int difficulty = 0;
   public int dirY = 0;
   private static final int[] expTable = {0, 17, 46, 87, 140, 205, 282, 371, 472, 585, 710, 847, 996, 1157, 1330, 1515, 1712, 1921, 2142, 2375, 2620, 2877, 3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365};
   private static final int[] levelAttackTable = {1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 10};
   private static final int[] levelDefenseTable = {1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 7};
   private int panelWidth = 0;
   private int panelHeight = 0;
   private int panelX = 0;
   private int menuTop = 0;
   private boolean done = false;
   private boolean hasSelection = false;
   private int extraCount = 0;
   private int itemCount2 = 0;
   private boolean atListEnd = false;
   private int animTick = 0;
   private static Image[] hudImages = new Image[10];
   private int columns = 0;
   private int columnSpacing = 0;
   private int mapWidth = 0;
   private int rowsPerPage = 0;
   private int maxItems = 0;
   private int itemCount4 = 0;
   private int tick = 0;
   private boolean focused = false;
   private String[] menuLabels = null;
   private String[] menuValues = null;
   private String[] menuSuffixes = null;
   private String[] labelTexts = null;
   private String[] valueTexts = null;
   private String[] suffixTexts = null;
   private int selectedIndex2 = 0;
   private Font font = null;
   private int lineHeight = 0;
   private int accumulator = 0;
   private int blockSize = 0;
   public static int[] unlockFlags = null;
   public static Actor player = null;
   public static Image backgroundImage = null;
   public static int mapCols;
   private static int screenWidth2;
   private static int screenHeight2;
   public static int currentTile;
   private static short[] counters;
   private static byte[] counterBytes;
   private byte[] cellFlags = null;
   private byte[] cellColumns = null;
   private byte[] cellRows = null;
   private int cursorCell = 0;
   private static final byte[] specialCells;
   private int scrollMin = 0;

   private void drawSkillBar(int var1, int var2, int var3, int var4, Graphics var5) {
      int var6 = 12;
      // Animation phase from the clock: it changes every 128 ms and cycles 0 to 3. Phase 0 shows
      // frame 13, phase 2 frame 14, and phases 1 and 3 frame 12.
      int var7 = (int)(System.currentTimeMillis() >> 7) & 3;
      if (var7 == 0) {
         ++var6;
      } else if (var7 == 2) {
         var6 = var6 + 2;
      }

      var5.setClip(0, 0, screenWidth2, screenHeight2);
      // The clip width is the width of the frame chosen above, read from consecutive cumulative
      // offsets.
      var5.clipRect(var1, var2, Actor.cumulativeOffsets[12][var6 + 1] - Actor.cumulativeOffsets[12][var6], 32);
      if (backgroundImage != null) {
         var5.drawImage(backgroundImage, var1 - Actor.cumulativeOffsets[12][var6], var2, 20);
      }

      int var8 = 24;
      int var9 = 24;
      // Three 24-px slots follow a 31-px left inset, and the spare width is split into four gaps.
      // Width 176 gives (176 - 103) / 4 = 18.
      int var10 = (var3 - 31 - var8 * 3) / 4;
      int var31 = var1 + 7 + 24;
      // Slots are right-aligned but never start left of the inset; with x 0 and width 176 they
      // start at 50.
      int var12 = var1 + var3 - (var8 + var10) * 3;
      int var11 = Math.max(var31, var12);
      int var13 = var2 + 10;

      for(int var14 = 0; var14 < 3; var14++) {
         var5.setClip(var1, var2, var3, 36);
         var5.clipRect(var11 + 1, var13 + 1, var8 + 1, var9 + 1);
         // Negative ints are colors with the top byte set; setColor ignores that byte.
         var5.setColor(-7437198);
         var5.fillRect(var11 + 1, var13 + 1, var8 + 1, var9 + 1);
         var5.setClip(var1, var2, var3, 36);
         var5.clipRect(var11 - 1, var13 - 1, var8 + 1, var9 + 1);
         var5.setColor(-1323953);
         var5.drawRect(var11 - 1, var13 - 1, var8 + 1, var9 + 1);
         var5.setColor(-2263245);
         if (unlockFlags[var14] != 0) {
            var5.setColor(-83151);
         }

         var5.fillRect(var11, var13, var8, var9);
         if (unlockFlags[var14] != 0) {
            // the first slot shows an alternate icon while flag 3 is set
            if (var14 == 0 && unlockFlags[3] != 0) {
               int var15 = var13 + 1;
               int var16 = Math.max(var31, var12) + 1;
               var5.clipRect(var16, var15, var8 - 2, var9 - 2);
               // barImage is a strip of 22-px icons; this alternate icon is the fourth one.
               var5.drawImage(barImage, var16 - 3 * (var8 - 2), var15, 20);
            } else {
               int var15 = var13 + 1;
               int var16 = var11 + 1;
               var5.clipRect(var16, var15, var8 - 2, var9 - 2);
               // Slot i shows the i-th 22-px icon of the strip.
               var5.drawImage(barImage, var16 - var14 * (var8 - 2), var15, 20);
            }

            var5.setClip(var1, var2, var3, 36);
            var5.clipRect(var11 + 17, var13 + 12, 9, 9 + 1);
            if (var14 == 2 || var14 == 0) {
               // hudImages[1] is a strip of 9-px glyphs, so shifting by 9 * value shows that
               // digit. Only slots 0 and 2 show a count.
               var5.drawImage(hudImages[1], var11 + 17 - 9 * unlockFlags[var14], var13 + 12, 20);
            }
         }

         var11 += var8 + var10;
      }

      int var17 = var1;
      int var23 = var2 + 36;
      int var21 = var3;
      int var18 = var4 - 36 - 10;
      int var19 = var23 + (var18 - 28 - itemCount4 * lineHeight) / 3;
      rowsPerPage = var18 / lineHeight;
      int var20 = lineHeight * 2 / 5;
      atListEnd = false;
      // Total content height is the 28-px slot row, a two-fifths-line pad, the text rows and one
      // pixel. On overflow, extraCount becomes the fewest 28-px steps that make it fit: 200
      // against 150 gives 50 / 28 = 1, which still overflows, so 2. Only a scroll that has reached
      // that far is pulled back and marked as the list end.
      int var24 = 28 + var20 + itemCount4 * lineHeight + 1;
      if (var24 <= var18) {
         atListEnd = true;
         extraCount = 0;
      } else if (var24 - 28 * extraCount < var18) {
         extraCount = Math.abs(var24 - var18);
         extraCount = extraCount / 28;
         if (var24 - 28 * extraCount >= var18) {
            ++extraCount;
         }

         atListEnd = true;
      }

      this.drawItemSlots(var17, var19, var21, var18, 28 * extraCount - 1, var5);
   }

   private void drawItemSlots(int var1, int var2, int var3, int var4, int var5, Graphics var6) {
      int var7 = 19;
      int var8 = 24;
      // Gap between the four 19-px slots; any gap above 10 is set to 15.
      int var9 = (var3 - var7 * 4) / 5;
      if (var9 > 10) {
         var9 = 9 + 6;
      }

      // The shift applies after the subtraction: twice the space left after four slots, divided by
      // 3. With x 0 and width 176: gap 15, (176 - 136) * 2 / 3 = 26.
      int var10 = (var3 + var1 - (var7 + var9) * 4 << 1) / 3;
      int var11 = var2 - var5;

      for(int var12 = 0; var12 < 4; var12++) {
         var6.setClip(var1, var2, var3, var4);
         var6.setColor(9917747);
         var6.fillRect(var10 - 1, var11 - 1, var7 + 2, var8 + 2);
         var6.setColor(0);
         var6.fillRect(var10, var11, var7, var8);
         // -1 marks an empty slot. Otherwise the counter is a pixel offset into altImage, and the
         // count is drawn only when it is above 1.
         if (counters[var12] != -1) {
            var6.clipRect(var10 + 1, var11 + 5, 9 + 8, 9 + 8);
            var6.drawImage(altImage, var10 + 1 - counters[var12], var11 + 5, 20);
            var6.setClip(var10 + 1, var11 + 1, 9 + 8, var8);
            var6.clipRect(var10 + 8, var11 + 14, 9, 9 + 1);
            if (counterBytes[var12] > 1) {
               var6.drawImage(hudImages[1], var10 + 8 - 9 * counterBytes[var12], var11 + 14, 20);
            }
         }

         var10 += var7 + var9;
      }

      int var29 = var3 * 7 / 8;
      int var23 = var1 + (var3 - var29 >> 1);
      var6.setClip(0, 0, screenWidth2, screenHeight2);
      int var24 = lineHeight / 5;
      // The first text row sits below the slot row and a fifth-line pad, and moves up with the
      // scroll.
      int var25 = var2 - 28 * extraCount + 1 + (28 + var24);
      int var21 = var25;
      var6.setColor(0);

      for(int var26 = 0; var26 < itemCount4; var26++) {
         var6.fillRect(var23, var25 - var24, var29, lineHeight + (var24 << 1));
         var25 += lineHeight;
      }

      var25 = var21;
      var6.setColor(16777215);
      // Text margin is about 3.4% of the screen width plus 4, split between both sides. A 176-px
      // screen gives 2234 * 176 >> 16 = 5, so 9.
      int var30 = (2234 * screenWidth2 >> 16) + 4;
      int var22 = var23 + (var30 >> 1);
      int var27 = var29 - var30;

      for(int var28 = 0; var28 < itemCount4; var28++) {
         this.drawRowText(menuLabels[var28], menuValues[var28], menuSuffixes[var28], var6, var22, var27, var25);
         var25 += lineHeight;
      }

   }

   private void drawScrollList(int var1, int var2, int var3, int var4, Graphics var5) {
      int var6 = 12;
      // This width is always that of frame 12, taken before the phase picks the frame.
      int var7 = Actor.cumulativeOffsets[12][var6 + 1] - Actor.cumulativeOffsets[12][var6];
      this.scrollMin = Math.min(this.scrollMin, var7);
      int var8 = (int)(System.currentTimeMillis() >> 7) & 3;
      if (var8 == 0) {
         ++var6;
      } else if (var8 == 2) {
         var6 = var6 + 2;
      }

      var5.setClip(0, 0, screenWidth2, screenHeight2);
      var5.clipRect(var1, var2, var7, 32);
      if (backgroundImage != null) {
         var5.drawImage(backgroundImage, var1 - Actor.cumulativeOffsets[12][var6], var2, 20);
      }

      int var17 = var1 + this.scrollMin;
      int var18 = var2;
      int var19 = var3 - this.scrollMin;
      int var20 = var4;
      if (!atListEnd) {
         // The down arrow shows while more rows lie below, the up arrow once scrolled.
         Ui.drawArrow(var5, screenWidth2 - 12 >> 1, var18 + var20 - 2 - 12, false);
      }

      if (extraCount > 0) {
         Ui.drawUpArrow(var5, screenWidth2 - 10 >> 1, var18 + 2, true);
      }

      int var21 = Font.getFont(0, 1, 8).getHeight();
      var5.setClip(0, 0, screenWidth2, screenHeight2);
      int var22 = var18 + (var21 >> 1);
      // A page holds (height - one font line) / font line rows, never more than there are rows.
      rowsPerPage = (var20 - var21) / var21;
      if (rowsPerPage > maxItems) {
         rowsPerPage = maxItems;
      }

      itemCount2 = extraCount + rowsPerPage;
      atListEnd = false;
      // Past the end, the window is pulled back so the last page is full and ends on the last row.
      if (itemCount2 >= maxItems) {
         extraCount = maxItems - rowsPerPage;
         itemCount2 = maxItems;
         atListEnd = true;
      }

      var5.setColor(0);
      int var23 = var22;
      int var37 = 2234 * screenWidth2 >> 16;
      int var31 = var37 + (1 + 1 + 1 + 1);
      int var24 = var17 + (var31 >> 1);
      int var25 = var19 - var31;
      int var26 = var22;

      for(int var27 = extraCount; var27 < itemCount2; var27++) {
         // suffixTexts goes in the middle slot because fillStatsRows stores the numbers there and
         // the "/max" parts in valueTexts, so each number ends where its right-aligned suffix
         // begins.
         this.drawRowText(labelTexts[var27], suffixTexts[var27], valueTexts[var27], var5, var24, var25, var26);
         var26 += var21;
      }

   }

   // Draws the 9x9 map grid with visited, special and cursor cells; returns the grid height.
   private int drawGrid(int var1, int var2, int var3, int var4, boolean var5, Graphics var6) {
      int var7 = 0;
      // The grid uses three quarters of the width, with each of the 9 cells (size - 4) / 9 px
      // inside a 4-px frame. Under 2 px per row, rows are forced to 2 px and var7 marks the grid
      // as scrollable.
      int var8 = var3 * 3 >> 2;
      int var9 = var4;
      int var13 = (var8 - 4) / 9;
      int var10 = (var9 - 4) / 9;
      if (var10 < 2) {
         var7 = 1;
         var10 = 2;
      }

      int var12 = 9 * var10 + 4;
      int var11 = 9 * var13 + 4;
      // The scroll step is one third of the grid height; 10-px rows give a 94-px grid and a 31-px
      // step.
      int var14 = var12 / 3;
      if (var5) {
         this.atListEnd = false;
         if (var7 == 0) {
            this.atListEnd = true;
            this.extraCount = 0;
         } else if (var12 - this.extraCount * var14 < var4) {
            this.extraCount = Math.abs(var12 - var4);
            this.extraCount = this.extraCount / var14;
            if (var12 - this.extraCount * var14 >= var4) {
               ++this.extraCount;
            }

            this.atListEnd = true;
         }
      }

      var6.setColor(-7437198);
      int var15 = var2 - this.extraCount * var14;
      // Centered on the screen width, not on the x argument.
      int var16 = screenWidth2 - var11 >> 1;
      var6.drawRect(var16, var15, var11 - 2, var12 - 2);
      var15 += 2;
      var16 += 2;
      int var17 = var15;

      for(int var18 = 0; var18 < 9; var18++) {
         int var19 = var16;

         for(int var21 = 0; var21 < 9; var21++) {
            var6.setColor(-3951201);
            var6.fillRect(var19, var15, var13 - 1, var10 - 1);
            var19 += var13;
         }

         var15 += var10;
      }

      int var25 = var10;
      if (var13 < var10) {
         var25 = var13;
      }

      int var26;
      // The cursor marker is half the smaller cell side, rounded up: 10 gives 5, 7 gives 4.
      if ((var25 & 1) == 0) {
         var26 = var25 >> 1;
      } else {
         var26 = var25 >> 1;
         ++var26;
         if (var26 < 1) {
            var26 = 1;
         }
      }

      // cellColumns, cellRows and cellFlags are parallel by cell index; the length of cellColumns
      // sets how many cells are drawn.
      int var27 = this.cellColumns.length;
      int var20 = specialCells.length;
      // the cursor blinks with the tick counter
      boolean var28 = (this.tick & 511) < 256;

      for(int var29 = 0; var29 < var27; var29++) {
         int var22 = var17 + var10 * this.cellRows[var29];
         int var23 = var16 + var13 * this.cellColumns[var29];
         // specialCells maps currentTile to a cell. That cell takes the highlight color over the
         // visited color, but only when currentTile is within the table.
         if (currentTile < var20 && specialCells[currentTile] == var29) {
            var6.setColor(-24064);
            var6.fillRect(var23, var22, var13 - 1, var10 - 1);
         } else if (this.cellFlags[var29] == 1) {
            var6.setColor(-9264868);
            var6.fillRect(var23, var22, var13 - 1, var10 - 1);
         }

         if (this.cursorCell == var29 && var28) {
            var6.setColor(16711680);
            var6.fillRect(var23 + (var13 - var26 >> 1), var22 + (var10 - var26 >> 1), var26, var26);
         }
      }

      return var12;
   }

   /**
    * The right text ends at x + width, the middle text ends where the right one begins, and the
    * left text starts at x. Empty strings are skipped. Anchor 20 is TOP | LEFT.
    */
   private void drawRowText(String var1, String var2, String var3, Graphics var4, int var5, int var6, int var7) {
      Font var8 = Font.getFont(0, 1, 8);
      var4.setFont(var8);
      int var9 = var5 + var6 - var8.stringWidth(var3);
      if (var1.length() > 0) {
         var4.drawString(var1, var5, var7, 20);
      }

      if (var3.length() > 0) {
         var4.drawString(var3, var9, var7, 20);
      }

      if (var2.length() > 0) {
         var4.setFont(var8);
         var4.drawString(var2, var9 - var8.stringWidth(var2), var7, 20);
      }

   }

   private void showDialog(String var1) {
      this.layoutPanel();
      int var2 = 9 * this.panelWidth / 10;
      int var3 = screenWidth2 - var2 >> 1;
      int var4 = this.panelHeight - 1 - 1 - 2;
      // The box is nine tenths of the panel width, centered on screen, and 4 px shorter than the
      // panel, centered in it.
      Ui.showBox(var3, this.menuTop + (this.panelHeight - var4 >> 1), var2, var4, 0, Ui.lastFlag, -12505831);
      Ui.showPages(var1);
   }

   private void showStageMessage() {
      String var2;
      if (this.animTick == 0) {
         String[] var1 = new String[]{"" + this.accumulator, "" + this.blockSize};
         var2 = Texts.format(33, var1);
      } else if (this.animTick == 1) {
         // dirY is the zero-based level, so the new level shows as dirY + 2. The table lookups
         // need dirY + 1 below 30.
         String[] var3 = new String[]{"" + (this.dirY + 2)};
         var2 = Texts.format(34, var3);
         // Attack and defense lines are added only when the table value rises at this level.
         if (levelAttackTable[this.dirY + 1] > levelAttackTable[this.dirY]) {
            var2 = var2 + Texts.get(35);
         }

         if (levelDefenseTable[this.dirY + 1] > levelDefenseTable[this.dirY]) {
            var2 = var2 + Texts.get(36);
         }

         var2 = var2 + Texts.get(37);
      } else {
         var2 = Texts.get(38);
      }

      // Set before showDialog, which hands Ui.lastFlag to Ui.showBox.
      Ui.lastFlag = 1;
      this.showDialog(var2);
   }

   private void updateLayout() {
      // Panel width less four 5-px insets; any layout change also resets the selection.
      this.mapWidth = this.panelWidth - 4 * 5;
      this.resetSelection();
   }

   private void resetSelection() {
      this.selectedIndex2 = 0;
   }

   private void fillStatsRows() {
      int var1 = 18;
      // 18 rows, because each entry can wrap over several. Empty strings keep unused rows blank.
      this.labelTexts = new String[var1];
      this.valueTexts = new String[var1];
      this.suffixTexts = new String[var1];

      for(int var2 = 0; var2 < var1; var2++) {
         this.labelTexts[var2] = "";
         this.valueTexts[var2] = "";
         this.suffixTexts[var2] = "";
      }

      this.maxItems = 0;
      this.maxItems = this.addWrappedRow(Texts.get(22), "" + player.attack, "/10", this.labelTexts, this.suffixTexts, this.valueTexts, this.maxItems);
      this.maxItems = this.addWrappedRow(Texts.get(24), "" + this.difficulty, "/7", this.labelTexts, this.suffixTexts, this.valueTexts, this.maxItems);
      this.maxItems = this.addWrappedRow(Texts.get(23), "" + player.health, "/" + player.maxHealth, this.labelTexts, this.suffixTexts, this.valueTexts, this.maxItems);
      String var3 = "";
      // The next threshold is shown only while a higher level exists.
      if (this.dirY < expTable.length - 1) {
         var3 = "/" + expTable[this.dirY + 1];
      }

      this.maxItems = this.addWrappedRow(Texts.get(26), "" + this.killCount, var3, this.labelTexts, this.suffixTexts, this.valueTexts, this.maxItems);
      this.maxItems = this.addWrappedRow(Texts.get(25), "" + (this.dirY + 1), "", this.labelTexts, this.suffixTexts, this.valueTexts, this.maxItems);
   }

   private void fillMenuRows() {
      this.menuLabels = new String[3];
      this.menuValues = new String[3];
      this.menuSuffixes = new String[3];

      for(int var2 = 0; var2 < 3; var2++) {
         this.menuLabels[var2] = "";
         this.menuValues[var2] = "";
         this.menuSuffixes[var2] = "";
      }

      this.itemCount4 = 0;
      this.itemCount4 = this.addWrappedRow(Texts.get(27), "" + this.gold, "", this.menuLabels, this.menuValues, this.menuSuffixes, this.itemCount4);
   }

   // Wraps the label into rows and places the value and suffix on the last row that fits; returns the next free row.
   private int addWrappedRow(String var1, String var2, String var3, String[] var4, String[] var5, String[] var6, int var7) {
      int var8 = 2234 * screenWidth2 >> 16;
      // Available width is mapWidth less 8 px padding and the screen-width margin; mapWidth is set
      // by updateLayout.
      int var9 = this.mapWidth - 4 - 4 - var8;
      String[] var10 = Ui.wrapLines(var1, var9, this.font);
      int var11 = var10.length;

      for(int var13 = 0; var13 < var11 - 1; var13++) {
         var4[var7++] = var10[var13];
      }

      // Expects wrapLines to return at least one line. The value joins the last label line if
      // label, a space and value fit. The suffix joins too if it also fits, otherwise it moves to
      // the next row; if the value does not fit, both move down.
      String var12 = var10[var11 - 1];
      int var14 = this.font.stringWidth(var12 + " ");
      int var15 = this.font.stringWidth(var2);
      int var16 = this.font.stringWidth(var3);
      var4[var7] = var12;
      if (var14 + var15 <= var9) {
         var5[var7] = var2;
         if (var14 + var15 + var16 <= var9) {
            var6[var7] = var3;
         } else {
            ++var7;
            var6[var7] = var3;
         }
      } else {
         ++var7;
         var5[var7] = var2;
         var6[var7] = var3;
      }

      ++var7;
      return var7;
   }

   private void clearRows() {
      this.labelTexts = null;
      this.valueTexts = null;
      this.suffixTexts = null;
      this.menuLabels = null;
      this.menuValues = null;
      this.menuSuffixes = null;
   }

   public void drawTiledBackground(int var1, int var2, int var3, int var4, Image var5, Graphics var6, boolean var7) {
      // The header appears only in state 3: a black panel in a colored frame, with columns copies
      // of hudImages[2] laid right to left and centered on screen.
      if (var7 && gameState == 3) {
         var6.setClip(0, 0, screenWidth2, screenHeight2);
         var6.setColor(-2263245);
         var6.drawRect(this.panelX - 2, this.menuTop - 22, this.panelWidth + 4, this.panelHeight + 23);
         var6.setColor(0);
         var6.fillRect(this.panelX + -1, this.menuTop + -21, this.panelWidth + 2, this.panelHeight + 22);
         int var8 = hudImages[2].getWidth();
         int var9 = hudImages[2].getHeight();
         int var10 = screenWidth2 - ((this.columns - 1) * this.columnSpacing + var8) >> 1;
         int var11 = this.menuTop + 2 - var9 / 2;

         for(int var12 = 0; var12 < this.columns; var12++) {
            var6.setClip(0, 0, screenWidth2, screenHeight2);
            var6.clipRect(var10 + (this.columns - 1 - var12) * this.columnSpacing, var11, var8, var9);
            var6.drawImage(hudImages[2], var10 + (this.columns - 1 - var12) * this.columnSpacing, var11, 20);
         }
      }

      // the 14x14 tiles of the image: first column/row for the top-left edge, then the inner tile, last for the far edges
      int var17 = 14;
      this.done = false;
      int var18 = var2;
      int var21 = var1;

      // Every row but the last draws the left and inner tiles, then its right tile from the
      // image's third column. The bottom row and corner follow after the loop.
      while(var18 < var2 + var4 - var17) {
         int var22;
         if (var18 == var2) {
            var22 = 0;
         } else {
            var22 = 1;
         }

         for(; var21 < var1 + var3 - var17; var21 += var17) {
            int var29;
            if (var21 == var1) {
               var29 = 0;
            } else {
               var29 = 1;
            }

            var6.setClip(var21, var18, var17, var17);
            var6.drawImage(var5, var21 - var29 * var17, var18 - var22 * var17, 20);
         }

         var6.setClip(var1 + var3 - var17, var18, var17, var17);
         var6.drawImage(var5, var1 + var3 - var17 - 2 * var17, var18 - var22 * var17, 20);
         var18 += var17;
         // Reset so the next row, and the bottom-row loop, start from the left edge.
         var21 = var1;
      }

      while(var21 < var1 + var3 - var17) {
         int var42;
         if (var21 == var1) {
            var42 = 0;
         } else {
            var42 = 1;
         }

         var6.setClip(var21, var2 + var4 - var17, var17, var17);
         var6.drawImage(var5, var21 - var42 * var17, var2 + var4 - var17 - 2 * var17, 20);
         var21 += var17;
      }

      var6.setClip(var1 + var3 - var17, var2 + var4 - var17, var17, var17);
      var6.drawImage(var5, var1 + var3 - var17 - 2 * var17, var2 + var4 - var17 - 2 * var17, 20);
   }

   private void drawNumber(int var1, int var2, int var3, Graphics var4, boolean var5) {
      int var6 = var3;
      var3 = Math.abs(var3);
      // For signed numbers a sign glyph is drawn first: 10 for positive, 11 for zero or negative.
      // It moves left by 4 px, or by 9 px from 10 up.
      if (var5) {
         int var7 = 4;
         if (var3 >= 10) {
            var7 = 9;
         }

         var1 -= var7;
         if (var6 > 0) {
            this.drawDigit(var1, var2, 10, var4);
         } else {
            this.drawDigit(var1, var2, 11, var4);
         }

         var1 += 9;
      }

      // Each 9-px digit is drawn separately. An unsigned number of two or three digits starts 4 px
      // left, so 123 at x draws at x - 4, x + 5 and x + 14.
      if (var3 >= 100) {
         if (!var5) {
            var1 -= 4;
         }

         int var9 = var3 / 100;
         this.drawDigit(var1, var2, var9, var4);
         int var10 = var3 - var9 * 100;
         var1 += 9;
         int var11 = var10 / 10;
         this.drawDigit(var1, var2, var11, var4);
         var3 = var10 - var11 * 10;
         var1 += 9;
      } else if (var3 >= 10) {
         if (!var5) {
            var1 -= 4;
         }

         int var8 = var3 / 10;
         this.drawDigit(var1, var2, var8, var4);
         var3 -= var8 * 10;
         var1 += 9;
      }

      this.drawDigit(var1, var2, var3, var4);
   }

   private void drawDigit(int var1, int var2, int var3, Graphics var4) {
      // Drawn only when isOnScreen accepts the 9x10 box; the glyph is picked by offsetting the
      // strip 9 px per index.
      if (this.isOnScreen(var1, var2, 9, 9 + 1)) {
         this.setClipRect(var4, var1, var2, 9, 9 + 1);
         var4.drawImage(hudImages[1], var1 - var3 * 9, var2, 20);
      }

   }

   // Brightens each color channel by brightness/300, capped at 255.
   private int applyBrightness(int var1) {
      // Brightness 150 turns a channel of 100 into 150. Any alpha byte in the input is dropped.
      int var2 = this.brightness;
      int var3 = (var1 & 16711680) >> 16;
      int var4 = (var1 & '\uff00') >> 8;
      int var5 = var1 & 255;
      var3 += var3 * var2 / 300;
      var4 += var4 * var2 / 300;
      var5 += var5 * var2 / 300;
      if (var3 > 255) {
         var3 = 255;
      }

      if (var4 > 255) {
         var4 = 255;
      }

      if (var5 > 255) {
         var5 = 255;
      }

      return var3 << 16 | var4 << 8 | var5;
   }
}
