/**
 * Routes key presses and paint calls for the front-end screens by the integer in state. handleKey
 * and paintScreen switch on the same state values, so each key handler has a matching painter, and
 * states -80 and -82 pass both input and painting to canvas.menu. Key handlers change state,
 * cursor and itemCursor and set dirty or changed. Painters redraw only while dirty, and draw the
 * backdrop only while needsBackground is set, then clear those flags, so a screen repaints on the
 * frame after input. The constructor loads records, and reset stores whatever releaseImages
 * returns for panelImages and normalUiImages.
 */
public class Hud extends GameRenderer {
    public Hud() {
        loadRecords();
    }

    public void handleKey(int key) {
        // Set before dispatch so the painter for the current state redraws after any key, even one
        // that no handler acts on.
        this.dirty = true;
        switch (this.state) {
            // States -82 and -80 forward the key unchanged to canvas.menu, and no other state in
            // this switch reaches it.
            case -82:
            case -80:
                this.canvas.menu.handleKey(key);
                return;
            case 3:
                handleMenuKey(key);
                return;
            case 4:
                handleOptionKey(key);
                return;
            case 5:
                handleLoadKey(key);
                return;
            case 6:
                handleResultKey(key);
                return;
            case 7:
                handleSelectKey(key);
                return;
            case 9:
                handleSoundKey(key);
                return;
            case 10:
                resetToMain(key);
                return;
            case 12:
                handleIntroKey(key);
                return;
            // States without a case ignore the key.
            default:
                return;
        }
    }

    public void onPause() {
    }

    public void paintScreen() {
        switch (this.state) {
            case -82:
            case -80:
                // The backdrop and grid are drawn only while needsBackground is set. Clearing the
                // flag means later frames paint only the menu over them.
                if (this.needsBackground) {
                    drawImageAt(this.backgroundImage, 0, 0, 240, 320, 0, 0);
                    drawGrid();
                    this.needsBackground = false;
                }
                // The menu and corner buttons repaint only after a key, because handleKey sets
                // dirty.
                if (this.dirty) {
                    this.canvas.menu.paintScreen();
                    this.dirty = false;
                    drawCornerButtons(2);
                    return;
                }
                return;
            case 3:
                paintMenu();
                return;
            case 4:
                paintList();
                return;
            case 5:
                paintLoadSlots();
                return;
            case 6:
                paintRecord();
                return;
            case 7:
                paintDialog();
                return;
            case 9:
                paintSoundPrompt();
                return;
            case 10:
                paintSplash();
                return;
            case 12:
                paintPanel();
                return;
            default:
                return;
        }
    }

    public void onTick(int frame) {
    }

    public void reset() {
        // Each field takes the value releaseImages returns instead of keeping its old array
        // reference.
        this.panelImages = releaseImages(this.panelImages);
        this.normalUiImages = releaseImages(this.normalUiImages);
    }

    /**
     * Drives the six-row main menu. Keys 4 and 8 move the cursor with wraparound, and key -6 or -5
     * acts on the highlighted row.
     */
    protected void handleMenuKey(int key) {
        this.dirty = true;
        switch (key) {
            case -6:
            case -5:
                // savedRow keeps the chosen row so handleOptionKey can restore the cursor when it
                // returns to state 3.
                this.savedRow = this.cursor;
                switch (this.cursor) {
                    // Row 0 zeroes the cursors, counters, mission and resultFlag. It sets both
                    // GameScreen page bounds to 29 and the Walker selection, and only then calls
                    // titleScreen.enterScene with scene 2.
                    case 0:
                        this.cursor = 0;
                        this.itemCursor = 0;
                        this.countA = 0;
                        resultFlag = 0;
                        this.currentMission = 0;
                        this.countB = 0;
                        this.countC = 0;
                        this.countD = 0;
                        this.countE = 0;
                        GameScreen.pageStart = 29;
                        GameScreen.pageEnd = 29;
                        Walker.selectedRegion = 0;
                        Walker.currentIndex = 1;
                        this.canvas.titleScreen.enterScene(this, (byte) 2, (byte) 0, (byte) -1);
                        return;
                    case 1:
                        // subMode records the calling state before the switch to state -80, where
                        // canvas.menu takes over input.
                        this.subMode = this.state;
                        changeStateAt((byte) -80, 0, 0);
                        return;
                    case 2:
                        changeStateAt((byte) 7, 0, 0);
                        return;
                    case 3:
                        changeState((byte) 12);
                        return;
                    case 4:
                        // Row 4 sets state directly rather than through changeState, and raises
                        // needsBackground so paintRecord draws the grid.
                        this.state = 6;
                        this.needsBackground = true;
                        return;
                    case 5:
                        // Row 5 only raises the canvas exit flag and leaves state unchanged.
                        this.canvas.exitRequested = true;
                        return;
                    default:
                        return;
                }
            case 4:
                // (cursor + 1) % 6 steps down and wraps row 5 to 0.
                this.cursor = (this.cursor + 1) % 6;
                return;
            case 8:
                // Adding 5 mod 6 steps up without going negative. Cursor 0 becomes 5, and cursor 3
                // becomes 2.
                this.cursor = (this.cursor + 5) % 6;
                return;
            default:
                return;
        }
    }

    private void handleLoadKey(int key) {
        switch (key) {
            // Key -7 returns to state 3 with the cursor on row 1.
            case -7:
                this.cursor = 1;
                changeState((byte) 3);
                this.changed = true;
                return;
            case -6:
                // Only slots whose id is above -1 are handed to titleScreen. For any other slot
                // the key just marks changed.
                if (this.slotIds[this.cursor] > -1) {
                    this.canvas.titleScreen.onChildDone(this.canvas.currentScreen);
                }
                this.changed = true;
                return;
            case 4:
                // With three slots, adding 1 or 2 mod 3 moves down or up. For example, moving up
                // from cursor 0 gives 2.
                this.cursor = (this.cursor + 1) % 3;
                return;
            case 8:
                this.cursor = (this.cursor + 2) % 3;
                return;
            default:
                return;
        }
    }

    private void handleSelectKey(int key) {
        // State 7 reuses the two-row handling of state 9, and handleSoundKey tells the two apart
        // by checking state.
        handleSoundKey(key);
    }

    private void handleOptionKey(int key) {
        this.dirty = true;
        switch (key) {
            case -7:
                // Key -7 returns to state 3 with itemCursor 3 and the menu row that handleMenuKey
                // saved.
                this.state = 3;
                this.itemCursor = 3;
                this.changed = true;
                this.cursor = this.savedRow;
                return;
            // Keys -6 and -5 break out of the switch to reach the changeState call below.
            case -6:
                break;
            case -5:
                break;
            case 4:
                // scrollIndex gets the key, the list length and visibleRows to produce the new
                // itemCursor. visibleRows is set by paintList, so it reflects the last paint.
                this.itemCursor = scrollIndex(4, this.spriteIds[16].length, this.visibleRows, this.itemCursor);
                return;
            case 8:
                this.itemCursor = scrollIndex(8, this.spriteIds[16].length, this.visibleRows, this.itemCursor);
                return;
            default:
                return;
        }
        // Reached only from keys -6 and -5, because every other key returns inside the switch.
        changeState((byte) 12);
    }

    private void handleIntroKey(int key) {
        // Any key leaves state 12 for state 3, and the key value is not read.
        changeState((byte) 3);
    }

    private void handleResultKey(int key) {
        // Keys -7, -6 and -5 all return to state 3, and other keys are ignored.
        switch (key) {
            case -7:
            case -6:
            case -5:
                this.state = 3;
                this.changed = true;
                return;
            default:
                return;
        }
    }

    /**
     * Serves state 9 directly and state 7 through handleSelectKey as a two-row choice.
     */
    public void handleSoundKey(int key) {
        switch (key) {
            case -7:
                // From state 9, key -7 sets itemCursor to 1 and enters scene 1 through
                // titleScreen. From any other state it goes back to state 3.
                if (this.state == 9) {
                    this.itemCursor = 1;
                    this.canvas.titleScreen.enterScene(this, (byte) 1, (byte) 0, (byte) 10);
                    return;
                }
                changeStateAt((byte) 3, 2, 0);
                return;
            case -6:
                // Row 0 turns sound on. Playback of nextScene starts at once only outside state 9.
                if (this.cursor == 0) {
                    this.soundEnabled = true;
                    if (this.state != 9) {
                        playSound(this.nextScene, -1);
                    }
                } else {
                    this.soundEnabled = false;
                    stopAllSounds();
                }
                // Recursing with -7 makes a confirmed choice leave the screen exactly as the -7
                // key would.
                handleSoundKey(-7);
                return;
            case 4:
            case 8:
                // With two rows, up and down are the same toggle: (cursor + 1) % 2 flips 0 and 1.
                this.cursor = (this.cursor + 1) % 2;
                return;
            default:
                return;
        }
    }

    private void resetToMain(int key) {
        // Any key leaves state 10 for state 3 with row 1 highlighted. The key is not read, and
        // dirty stays as handleKey set it.
        this.state = 3;
        this.cursor = 1;
    }

    public void paintTiles() {
        if (this.panelsDirty) {
            // Draws four 120x160 quarters of the 240x320 screen. i % 2 picks the column and i / 2
            // the row, so i = 3 lands at (120, 160).
            for (int i = 0; i < 4; i++) {
                drawPanelPart(this.bufferGraphics, this.panelImages[i], (i % 2) * 240 / 2, (i / 2) * 320 / 2, 120, 160, 0, 0);
                // Slots 0 to 3 are cleared once drawn, while slots 4 and 5 used by paintMenu are
                // kept.
                this.panelImages[i] = null;
            }
            this.panelsDirty = false;
        }
    }

    protected void paintMenu() {
        if (this.dirty) {
            drawImageAt(this.backgroundImage, 0, 0, 240, 320, 0, 0);
            for (int i = 0; i < 6; i++) {
                // The button frame comes from panelImages[4], with source y 18 for the highlighted
                // row and 0 for the others. Rows are 19 px apart from y 170, so cursor 2
                // highlights the button at y 208.
                drawImageAt(this.panelImages[4], 87, 170 + (i * 19), 65, 18, 0, i == this.cursor ? 18 : 0);
                // Labels are read from a vertical strip in panelImages[5] at 12 px per row, so row
                // i reads source y i * 12.
                drawImageAt(this.panelImages[5], 96, 172 + (i * 19), 48, 12, 0, i * 12);
            }
            this.dirty = false;
        }
    }

    private void paintDialog() {
        if (this.needsBackground) {
            drawImageAt(this.backgroundImage, 0, 0, 240, 320, 0, 0);
            drawGrid();
            this.needsBackground = false;
        }
        if (this.dirty) {
            int index;
            int boxW = 150;
            // Centers a 150x70 box on the 240x320 screen, giving x = 45 and y = 125.
            int x = (240 - boxW) / 2;
            int y = (320 - 70) / 2;
            drawBorderBox(x, y, boxW, 70);
            // The highlight bar sits 19 px into the box plus 18 px per row, so cursor 1 fills from
            // y 162.
            fillOrOutlineRect(true, 4862313, x + 1, (y + 19) + (this.cursor * 18), boxW - 2, 14);
            for (index = 0; index < 2; index++) {
                // The two option labels from spriteIds[0] use the same 18 px pitch as the bar,
                // starting 21 px into the box.
                this.font.drawWords(this.graphics, this.spriteIds[0][index], x + 13, (y + 21) + (index * 18), 12, 16777215);
            }
            drawCornerButtons(2);
            this.dirty = false;
        }
    }

    private void paintSoundPrompt() {
        if (this.needsBackground) {
            drawImageAt(this.backgroundImage, 0, 0, 240, 320, 0, 0);
            drawGrid();
            this.needsBackground = false;
        }
        if (this.dirty) {
            // Covers the whole 240x320 screen with colour 0, over the backdrop just drawn, before
            // the text is centered.
            fillOrOutlineRect(true, 0, 0, 0, 240, 320);
            this.font.drawWordsCentered(this.graphics, this.otherTexts[5], 120, 154, 12, 16777215, 2);
            // The first two entries of otherTexts[5] are also placed in the bottom corners at x 1
            // and x 227.
            this.font.drawGlyph(this.graphics, this.otherTexts[5][0], 1, 307, 16777215);
            this.font.drawGlyph(this.graphics, this.otherTexts[5][1], 227, 307, 16777215);
            this.dirty = false;
        }
    }

    private void paintSplash() {
        // Redrawn every frame without checking dirty, because the prompt's visibility depends on
        // canvas.frameCount.
        drawImageAt(this.backgroundImage, 0, 0, 240, 320, 0, 0);
        // blink the prompt: visible one third of the time
        if ((this.canvas.frameCount / 6) % 3 == 0) {
            this.font.drawWordsOutlined(this.graphics, this.otherTexts[4], 120, 230, 12, 16777215, 2);
        }
    }

    private void paintLoadSlots() {
        if (this.dirty) {
            drawGrid();
            // drawSaveSlots receives the cursor that handleLoadKey moves among the three slots.
            drawSaveSlots(this.cursor);
            this.dirty = false;
        }
    }

    public void paintPanel() {
        // Only the grid is drawn here, with no backdrop image.
        if (this.needsBackground) {
            drawGrid();
            this.needsBackground = false;
        }
        if (this.dirty) {
            // A 24 px title bar and, 1 px below it, a 183 px body share panelX and panelWidth.
            // Text is centered on panelX + panelWidth / 2.
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY, this.panelWidth, 24, 4874399);
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY + 25, this.panelWidth, 183, 4874399);
            this.font.drawWordsCentered(this.graphics, this.spriteIds[1][3], this.panelX + this.panelWidth / 2, this.panelY + 6, 12, 16777215, 2);
            // One centered line is drawn per entry of spriteIds[19], 18 px apart, starting 32 px
            // below panelY.
            for (int i = 0; i < this.spriteIds[19].length; i++) {
                this.font.drawWordsCentered(this.graphics, this.spriteIds[19][i], this.panelX + this.panelWidth / 2, (this.panelY + 32) + (i * 18), 12, 16777215, 2);
            }
            drawCornerButtons(1);
            this.dirty = false;
        }
    }

    public void paintList() {
        // The grid is drawn only in mode 1. In other modes needsBackground stays set.
        if (this.needsBackground && this.mode == 1) {
            drawGrid();
            this.needsBackground = false;
        }
        if (this.dirty) {
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY, this.panelWidth, 24, 4874399);
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY + 25, this.panelWidth, 183, 4874399);
            this.font.drawWordsCentered(this.graphics, this.spriteIds[1][3], this.panelX + this.panelWidth / 2, this.panelY + 6, 12, 16777215, 2);
            // After 44 px is reserved, each row takes 18 px. For example, panelHeight 230 gives
            // (230 - 44) / 18 = 10 rows.
            int maxRows = (this.panelHeight - 44) / 18;
            int totalRows = this.spriteIds[16].length;
            int visibleRows = totalRows > maxRows ? maxRows : totalRows;
            // Stored for handleOptionKey, which passes it to scrollIndex, so scrolling uses the
            // row count from the last paint.
            this.visibleRows = visibleRows;
            // The highlight is drawn relative to pageOffset, so itemCursor must stay within the
            // visible rows.
            fillOrOutlineRect(true, 4862313, this.panelX + 10, (this.panelY + 33) + ((this.itemCursor - this.pageOffset) * 18), this.panelWidth - 23, 14);
            for (int i = 0; i < visibleRows; i++) {
                // i + pageOffset must stay below the list length, or the index goes out of
                // range.
                this.font.drawWords(this.graphics, this.spriteIds[16][i + this.pageOffset], this.panelX + 20, (this.panelY + 34) + (i * 18), 12, 16777215);
            }
            drawCornerButtons(2);
            this.dirty = false;
        }
    }

    /**
     * Shows the itemCursor entry of spriteIds[16] as the title and the matching spriteIds[17] text
     * below it. drawWrapped is given an 18 px line height and visibleRows.
     */
    public void paintDetail() {
        if (this.needsBackground && this.mode == 1) {
            drawGrid();
            this.needsBackground = false;
        }
        if (this.dirty) {
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY, this.panelWidth, 24, 4874399);
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY + 25, this.panelWidth, 183, 4874399);
            this.font.drawWordsCentered(this.graphics, this.spriteIds[16][this.itemCursor], this.panelX + this.panelWidth / 2, this.panelY + 6, 12, 16777215, 2);
            for (int i = 0; i < this.spriteIds[16].length; i++) {
                this.font.drawWrapped(this.graphics, this.spriteIds[17][this.itemCursor], 0, this.panelX + 10, this.panelY + 34, this.panelWidth - 20, 18, this.visibleRows, 16777215);
            }
            drawCornerButtons(2);
            this.dirty = false;
        }
    }

    private void paintRecord() {
        if (this.needsBackground) {
            drawGrid();
            this.needsBackground = false;
        }
        if (this.dirty) {
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY, this.panelWidth, 24, 4874399);
            drawFramedBox(this.normalUiImages[0], this.panelX, this.panelY + 25, this.panelWidth, 183, 4874399);
            int lines = this.spriteIds[18].length;
            this.font.drawWordsCentered(this.graphics, this.spriteIds[1][4], this.panelX + this.panelWidth / 2, this.panelY + 6, 12, 16777215, 2);
            for (int i = 0; i < lines; i++) {
                // Lines are centered vertically in the body. With panelHeight 232 and 5 lines, the
                // offset is (180 - 90) / 2 = 45 below panelY + 26.
                this.font.drawWordsCentered(this.graphics, this.spriteIds[18][i], this.panelX + this.panelWidth / 2, (this.panelY + 26) + (((this.panelHeight - 52) - (lines * 18)) / 2) + (i * 18), 12, 16777215, 2);
            }
            drawCornerButtons(1);
            this.dirty = false;
        }
    }
}
