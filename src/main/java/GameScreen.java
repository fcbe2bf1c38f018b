/*
 * Runs the map-and-menu side of the game as a state machine keyed on the inherited state field.
 * handleKeyAction sends each key to a per-state handler, paintScreen sends each frame to a
 * per-state painter, and update drives the timed save screens. Handlers move between screens with
 * changeState or changeStateAt and set needsRedraw or needsBackground; the painters read and clear
 * these flags, so most of them draw their static parts only once. The screens share cursor,
 * itemCursor, pageOffset, records (the filtered list on show), items (the inventory), currentSlot,
 * currentUnit and currentItem, which a handler fills before the next state's painter reads them.
 * addItem caps a stack at 99 and removeItem drops it at zero or below, and both leave currentSlot
 * null. Dialogue, text pages and the fade-in screen step through dialogState.pageText and
 * pageInfo, then return to state -1, where updateFlow runs the script and picks the next scene.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameRenderer {
    /**
     * Integer division, so any remainder of the 220-pixel span is dropped.
     */
    static final int gridStep = 220 / GameScreen.tileSize;
    /**
     * Worked from the 320-pixel screen height that every painter clips to: take away 23 and two
     * row gaps, then add 9 back.
     */
    static final int listHeight = 320 - (23 + 2 * GameScreen.rowGap) + 9;
    /**
     * When true, buildPageRows takes its layout from the second half of its table (rows 3 to 5)
     * instead of the first.
     */
    boolean advanced = true;
    /**
     * For each of the two material picks, this holds the records index of the chosen entry, or -1
     * when that pick is empty.
     */
    int[] slotListIndex = new int[2];
    /**
     * For each pick, this is the tier tab (cursor) that was open when the pick was made, so an
     * entry is only treated as already picked on that same tab.
     */
    int[] slotPosition = new int[2];
    /**
     * Each of the four tier tabs has its own remembered list cursor, which handleMaterialKey
     * restores when the player switches back to that tab.
     */
    int[] savedListIndex = new int[4];
    /**
     * Each tier tab also has its own remembered page offset. Entering the board and refreshing
     * after a craft reset it to zero.
     */
    int[] savedScroll = new int[4];
    /**
     * The material id of each pick, or -1 for an empty pick. It is used as an index into
     * GameData.materials after subtracting 1000.
     */
    int[] slotItemId = new int[2];
    /**
     * This is the index into itemInfos of the item the two picks make, which handleSwapKey and
     * paintMessageBox use.
     */
    short selectedCombo;
    /**
     * Indexed as [part][row][field]. Field 0 is a result item id. Fields 1 and 2 are the base item
     * ids of the two materials recorded after that result is crafted, and a negative field 1 means
     * the recipe is not yet known.
     */
    int[][][] slotGrid;
    /**
     * The map walker. Its idle flag gates all map input, and its startX and startY pair is handed
     * to spriteSheet.release in reset.
     */
    Walker mapState;
    /**
     * The map regions, indexed by Walker.selectedRegion and by Actor.neighbours. disposeTiles
     * draws the first 17 of them.
     */
    Actor[] regions;
    public static short pendingAction = -1;
    int bottomY = 215;
    public static byte animStep = 0;
    /**
     * The page of dialogState.pageText now on screen. It is shared with the dialogue, text-page
     * and back states, which reset it to 0 on exit.
     */
    static byte pageIndex = 0;
    /**
     * The line within the current page. handlePageAdvance moves to the next page when it passes
     * the page's last line.
     */
    static byte lineIndex = 0;
    /**
     * Set back to -2 each time a text or back screen closes.
     */
    static short exitState = -2;
    /**
     * The count chosen in the buy or sell dialog. Buying stops at 99, and selling stops at the
     * owned stack count.
     */
    static int quantity = 0;
    /**
     * Cleared to 0 whenever the count is lowered back to zero.
     */
    static int quantityLimit;
    int iDeviceHeight;
    int scrollTop = 0;
    int bannerSide;
    int bannerIndex;
    int headId;
    byte bannerDir = -1;
    Image headImage;
    Monster headEntry;
    /**
     * The character offset where drawWrapped starts the current dialogue line. It moves forward by
     * one past textResult when the line did not fit.
     */
    int textOffset;
    /**
     * The last value drawWrapped returned. A negative value means the whole line was shown;
     * otherwise it is where the text stopped.
     */
    int textResult;
    boolean firstFrame = true;
    Image bannerImage;
    /**
     * Set by any nonzero key on the fade screen. paintFadeIn then counts animCounter down and
     * leaves the screen when the counter reaches zero.
     */
    boolean exitRequested;
    Image splashImage;

    /**
     * 清理資源
     */
    public void reset() {
        // The menu layout and its sprite rows are dropped here; buildPageRows makes them again
        // before the list screen is used.
        menuLayout = null;
        maker = null;
        menuCache = null;
        // Each image array is replaced by whatever releaseImages returns, so the field never keeps
        // the old references.
        normalUiImages = releaseImages(normalUiImages);
        iconImages = releaseImages(iconImages);
        fightImages = releaseImages(fightImages);
        stageEvents = null;
        spawnTable = null;
        cursorImages = releaseImages(cursorImages);

        // Every battle unit gives its sprite set back before the vector is emptied, which is why
        // the loop has to run before removeAllElements.
        for (int i = 0; i < BattleScreen.allUnits.size(); i++) {
            currentUnit = (Monster) BattleScreen.allUnits.elementAt(i);
            spriteSheet.release(currentUnit.spriteSet, currentUnit.spriteIndex);
            currentUnit = null;
        }

        BattleScreen.allUnits.removeAllElements();
        if (regions != null) {
            for (int i = 0; i < regions.length; i++) {
                // Regions give back their sprites using their endX and endY pair, and each slot is
                // nulled before the array itself is dropped.
                spriteSheet.release(regions[i].endX, regions[i].endY);
                regions[i] = null;
            }

            regions = null;
        }

        if (mapState != null) {
            spriteSheet.release(mapState.startX, mapState.startY);
            mapState = null;
        }

        // The script state is cleared only when subMode is 0.
        if (subMode == 0) {
            resetGameState();
        }
    }

    public void handleKeyAction(int action) {
        // Every key sets needsRedraw, so the painter for the current state redraws its static
        // parts once. handleSystemKey clears the flag again.
        iDeviceHeight = 0;
        needsRedraw = true;

        // The handler is picked from the current state. States -86, -85, -6, -5 and -1 have no
        // case, so keys do nothing there.
        switch (state) {
            case -115:
                handleItemKey(action);
                break;
            case -92:
                handleExitKey(action);
                break;
            case -91:
                handleNoopKey(action);
                break;
            case -89:
                handleBackKey(action);
                break;
            case -88:
                handleReserveKey(action);
                break;
            case -84:
                handleSoundKey(action);
                break;
            case -83:
                handleSystemKey(action);
                break;
            case -82:
                handleDetailKey(action);
                break;
            case -81:
                handleChooseKey(action);
                break;
            case -80:
                handleTradeKey(action);
                break;
            case -11:
                handleNoopKeyExit(action);
                break;
            case -9:
                requestExit(action);
                break;
            case -8:
                handleHomeKeyReset(action);
                break;
            case -4:
                advancePage(action);
                break;
            case -3:
                requestExitOnKey(action);
                break;
            case -2:
                handlePageAdvance(action);
                break;
            case 0:
                handleMainKey(action);
                break;
            case 1:
                handleHomeKey(action);
                break;
            case 2:
                handleListKey(action);
                break;
            case 3:
                handleMenuKey(action);
                break;
            case 4:
                handleSlotKey(action);
                break;
            case 5:
                handleInventoryKey(action);
                break;
            case 6:
                handleBagKey(action);
                break;
            case 7:
                handleShopKey(action);
                break;
            case 8:
                handleBuyKey(action);
                break;
            case 9:
                handleSellKey(action);
                break;
            case 10:
                handleCountKey(action);
                break;
            case 11:
                handleConfirmKey(action);
                break;
            case 12:
                handleBoardKey(action);
                break;
            case 13:
                handleMaterialKey(action);
                break;
            case 14:
                handleSwapKey(action);
                break;
            case 15:
                handleRefreshKey(action);
                break;
            case 16:
                handleGridKey(action);
                break;
            default:
                break;
        }
    }

    public void onKeyReleased(int action) {
    }

    public void update() {
        // Only the two save-progress states move forward without a key.
        switch (state) {
            case -86:
            case -85:
                // Post-increment from 0 means the test first passes on the 32nd frame, when the
                // counter read is 31.
                if (animCounter++ > 30) {
                    animCounter = 0;
                    if (state == -85) {
                        // Slot cursor is saved after -85 has been shown for 32 frames. The flow is
                        // -81, then -85 (save), then -86, then back to -81.
                        saveGame(cursor);
                    }

                    // subMode holds the target state here, so later back keys that use subMode
                    // also see this value.
                    subMode = (state == -86) ? (byte) -81 : (byte) -86;
                    changeState(subMode);
                    // Clearing needsBackground stops -81 from tiling the background again over the
                    // slots it just drew.
                    needsBackground = false;
                }
                break;
            default:
                break;
        }
    }

    public void paintScreen() {
        switch (state) {
            case -115:
                prepareFrame();
                break;
            case -92:
                onIdle();
                break;
            case -91:
                onSkip();
                drawCornerButtons(2);
                break;
            case -89:
                paintHelpText();
                break;
            case -88:
                paintHelpList();
                break;
            case -86:
            case -85:
            case -82:
            case -81:
                // All four save states draw the slots, but only -81 tiles the background and
                // corner buttons, and only once for each needsBackground.
                if (needsBackground && state == -81) {
                    fillTiles(normalUiImages[19], 0, 0, 240, 320);
                    drawCornerButtons(2);
                    needsBackground = false;
                }
                drawSaveSlots(cursor);
                break;
            case -84:
                paintMinorList();
                break;
            case -83:
                paintCategoryList();
                break;
            case -80:
                paintGridPanel();
                break;
            case -11:
                resetStateOnBack();
                break;
            case -9:
                onHeartbeat();
                break;
            case -8:
                // On state -8 the prompt blinks between white and black with the parity of
                // animCounter, which goes up once per frame.
                if (animCounter % 2 == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
                graphics.setClip(0, 0, 240, 320);
                // In MIDP terms these are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
                graphics.setFont(Font.getFont(0, 0, 8));
                // Anchor 17 is HCENTER | TOP, so the text is centred on x 120 with its top at y
                // 160.
                graphics.drawString("按任意鍵返回...", 120, 160, 17);
                animCounter++;
                break;
            case -6:
                graphics.setClip(0, 0, 240, 320);
                // The frame count is reset before the title screen takes over with scene arguments
                // 3, 0, 4.
                canvas.frameCount = 0;
                canvas.titleScreen.enterScene(this, (byte) 3, (byte) 0, (byte) 4);
                break;
            case -5:
                // State -5 lasts a single frame. It moves to -6 and clears the counter.
                changeState((byte) -6);
                animCounter = 0;
                break;
            case -4:
                paintTextPage();
                break;
            case -3:
                paintFadeIn();
                break;
            case -2:
                paintHeadBanner();
                break;
            case -1:
                updateFlow();
                break;
            case 0:
                paintHeader();
                break;
            case 1:
                paintIntro();
                break;
            case 2:
                paintList();
                break;
            case 3:
                paintDialog();
                break;
            case 4:
                paintItemList();
                break;
            case 5:
                paintInventory();
                break;
            case 6:
                paintSlotMenu();
                break;
            case 7:
                paintSelectBox();
                break;
            case 8:
                repaintTradeDetail();
                break;
            case 9:
                paintTradeDetail();
                break;
            case 10:
                paintPriceDialog();
                break;
            case 11:
                paintCountDialog();
                break;
            case 12:
                paintTravelList();
                break;
            case 13:
                paintMaterials();
                break;
            case 14:
                paintCraftResult();
                break;
            case 15:
                paintMessageBox();
                break;
            case 16:
                paintSlotDetail();
                break;
            default:
                break;
        }
    }

    protected void handleMainKey(int key) {
        // Map keys work only while the walker is idle, so a press during a walk is dropped.
        if (mapState.idle) {
            switch (key) {
                case -7:
                    // Back opens the unit list for the party in units (source 0). It loads the
                    // full 30-image normal UI series, which the list's back key trims again.
                    source = 0;
                    itemCursor = 0;
                    buildPageRows();
                    normalUiImages = loadImageSeries(normalUiImages, 30, "/normalUI/");
                    changeStateAt((byte) 2, 0, 0);
                    break;
                case -6:
                    // Confirm opens the region prompt only when the selected region has a full
                    // target position (both coordinates at least 0) or an event slot.
                    targetX = regions[Walker.selectedRegion].targetPos[0];
                    targetY = regions[Walker.selectedRegion].targetPos[1];
                    targetSlot = (short) regions[Walker.selectedRegion].eventId;
                    if ((targetX >= 0 && targetY >= 0) || targetSlot >= 0) {
                        changeState((byte) 1);
                    }
                    break;
                // Direction codes 1, 2, 4 and 8 map to selectAdjacent directions 3, 2, 1 and 0.
                case 1:
                    selectAdjacent(3);
                    break;
                case 2:
                    selectAdjacent(2);
                    break;
                case 4:
                    selectAdjacent(1);
                    break;
                case 8:
                    selectAdjacent(0);
                    break;
                default:
                    break;
            }
        }
    }

    void buildPageRows() {
        // Six layouts of menu action ids. Rows 0 to 2 are for the plain menu and rows 3 to 5 for
        // the advanced one.
        int[][] rows = {{0, 3, 4, 5, 6}, {0, 1, 3, 4, 5, 6}, {0, 3, 4, 5, 7}, {0, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 4, 5, 6}, {0, 2, 3, 4, 5, 7}};
        int idx = 0;
        if (source == 1) {
            idx = 2;
        }
        // A region with serviceType 1 sets index 1, even when source is 1. For example, advanced
        // with source 1 and serviceType 0 gives 2 + 3 = 5, which is {0, 2, 3, 4, 5, 7}.
        if (regions != null && regions[Walker.selectedRegion].serviceType == 1) {
            idx = 1;
        }
        menuLayout = rows[idx + (advanced ? 3 : 0)];
        maker = new int[menuLayout.length][];
        for (int i = 0; i < menuLayout.length; i++) {
            // Each menu row takes the spriteIds[4] text chosen by its action id, not by its
            // position.
            maker[i] = spriteIds[4][menuLayout[i]];
        }
        // Clearing menuCache makes the next list paint build it again from the new layout.
        menuCache = null;
        // The list must not be empty: source 1 shows the first selected world unit, and otherwise
        // a fresh Monster is built from the first Item in units.
        if (source == 1) {
            currentUnit = (Monster) canvas.world.selectedUnits.elementAt(0);
        } else {
            currentUnit = new Monster((Item) units.elementAt(0));
        }
        cursor = 0;
    }

    public void handleHomeKey(int key) {
        switch (key) {
            case -7:
                changeState((byte) 0);
                break;
            case -6:
                // Confirm switches to source 1 for the menu that follows. actionState 0 means a
                // position event, and 1 means a mission, which updateFlow picks up later.
                actionState = 0;
                source = 1;
                targetX = regions[Walker.selectedRegion].targetPos[0];
                targetY = regions[Walker.selectedRegion].targetPos[1];
                targetSlot = (short) regions[Walker.selectedRegion].eventId;
                // The position is checked before the event slot, so a region with both starts the
                // position event.
                if (targetX >= 0 && targetY >= 0) {
                    startRegionEvent();
                    canvas.titleScreen.enterScene(this, (byte) 2, (byte) 0, (byte) -1);
                } else if (targetSlot >= 0) {
                    actionState = 1;
                    currentMission = targetSlot;
                    canvas.titleScreen.enterScene(this, (byte) 2, (byte) 4, (byte) 2);
                }
                break;
            default:
                break;
        }
    }

    protected void handleListKey(int key) {
        // Rows wrap over the layout length, and units wrap over whichever list this source draws
        // from.
        int rowCount = menuLayout.length;
        int unitCount;
        if (source == 1) {
            unitCount = canvas.world.selectedUnits.size();
        } else {
            unitCount = units.size();
        }

        switch (key) {
            case -7:
                // Back only works for the party list. It frees the full series and reloads rows 0
                // and 5 of a six-image subset for the map.
                if (source == 0) {
                    normalUiImages = releaseImages(normalUiImages);
                    int[] rows = {0, 5};
                    normalUiImages = loadImageSubset(normalUiImages, rows, 6, "/normalUI/");
                    changeState((byte) 0);
                }
                break;
            case -6:
                // State, row and unit are saved so the sub-screens can come back with
                // changeStateAt(2, savedRow, savedItem).
                subMode = state;
                savedRow = cursor;
                savedItem = itemCursor;
                if (source == 1) {
                    currentUnit = (Monster) canvas.world.selectedUnits.elementAt(itemCursor);
                    currentItem = getItem(currentUnit.monsterId);
                } else {
                    currentItem = (Item) units.elementAt(itemCursor);
                    currentUnit = new Monster(currentItem);
                }
                // The action comes from the layout value under the cursor. For example, row 2 of
                // {0, 2, 3, 4, 5, 7} is action 3, which opens the save slots (-81).
                switch (menuLayout[cursor]) {
                    case 0:
                        changeStateAt((byte) 3, 0, 0);
                        break;
                    case 1:
                        changeStateAt((byte) 7, 0, 0);
                        break;
                    case 2:
                        changeStateAt((byte) 12, 0, 0);
                        break;
                    case 3:
                        changeStateAt((byte) -81, 0, 0);
                        break;
                    case 4:
                        // For -80 and -83, subMode is set to the list state so their back key
                        // returns here.
                        subMode = state;
                        changeStateAt((byte) -80, 0, 0);
                        break;
                    case 5:
                        subMode = state;
                        changeStateAt((byte) -83, 0, 0);
                        break;
                    case 6:
                        changeStateAt((byte) 0, 0, 0);
                        break;
                    case 7:
                        canvas.titleScreen.enterScene(this, (byte) 3, (byte) 0, (byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Left and right cycle units with wrap-around. With 3 units, key 2 at index 0
                // gives (0 + 3 - 1) % 3 = 2.
                itemCursor = (itemCursor + 1) % unitCount;
                if (source == 1) {
                    currentUnit = (Monster) canvas.world.selectedUnits.elementAt(itemCursor);
                } else {
                    currentUnit = new Monster((Item) units.elementAt(itemCursor));
                }
                // The menu cache is cleared so the skill panel is built again for the new unit.
                menuCache = null;
                break;
            case 2:
                itemCursor = (itemCursor + unitCount - 1) % unitCount;
                if (source == 1) {
                    currentUnit = (Monster) canvas.world.selectedUnits.elementAt(itemCursor);
                } else {
                    currentUnit = new Monster((Item) units.elementAt(itemCursor));
                }
                menuCache = null;
                break;
            case 4:
                cursor = (cursor + 1) % rowCount;
                break;
            case 8:
                cursor = (cursor + rowCount - 1) % rowCount;
                break;
            default:
                break;
        }
    }

    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) 2, 0, savedItem);
                break;
            case -6:
                switch (cursor) {
                    case 0:
                        // Rows 0 and 1 each load the equipment ids of that slot group into
                        // equipIds for state 4. Row 2 opens the bag on category 0.
                        equipIds = getDataArray(currentItem, cursor);
                        changeState((byte) 4);
                        return;
                    case 1:
                        equipIds = getDataArray(currentItem, cursor);
                        changeState((byte) 4);
                        return;
                    case 2:
                        openCategory(0, -1);
                        changeStateAt((byte) 6, 0, 0);
                        return;
                    default:
                        return;
                }
            case 4:
                cursor = (cursor + 1) % 3;
                break;
            case 8:
                // Adding 2 modulo 3 steps back one row with wrap, for example 0 to 2.
                cursor = (cursor + 2) % 3;
                break;
            default:
                break;
        }
    }

    private void handleSlotKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) 3, cursor, 0);
                break;
            case -6:
                // Row, select and page are saved so both exits from the inventory (state 5) can
                // restore this list exactly.
                savedRow = cursor;
                savedSelect = itemCursor;
                savedPage = pageOffset;
                switch (cursor) {
                    case 0:
                        // For group 0, select 0 lists items of the category in currentItem.mode,
                        // and select 1 lists the category in currentItem.lv. Both lists start with
                        // an empty choice.
                        if (itemCursor == 0) {
                            loadCategory(currentItem.mode);
                        } else if (itemCursor == 1) {
                            loadCategory(currentItem.lv);
                        }
                        itemCursor = 0;
                        changeState((byte) 5);
                        break;
                    case 1:
                        // Group 1 lists ids 98 to 151, plus gear that suits the class in
                        // currentUnit.rewardExp, leaving out anything that clashes with the
                        // equipment already held.
                        filterItemsByRange(98, 151, currentUnit.rewardExp);
                        changeStateAt((byte) 5, cursor, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                itemCursor = scrollIndex(4, equipIds.length, visibleRows, itemCursor);
                break;
            case 8:
                itemCursor = scrollIndex(8, equipIds.length, visibleRows, itemCursor);
                break;
            default:
                break;
        }
    }

    private void handleInventoryKey(int key) {
        int total = records.size();
        switch (key) {
            case -7:
                // Back throws away the filtered list, rebuilds equipIds for the group, and returns
                // to the saved row and select. pageOffset is set after changeStateAt so the saved
                // page is the value that stays.
                currentSlot = null;
                records.removeAllElements();
                equipIds = getDataArray(currentItem, cursor);
                changeStateAt((byte) 4, savedRow, savedSelect);
                pageOffset = savedPage;
                break;
            case -6:
                currentSlot = (Slot) records.elementAt(itemCursor);
                // The picked entry goes into group cursor at index savedSelect. The unit is then
                // rebuilt from currentItem so its stats show the change.
                equipItem(currentItem, (Slot) records.elementAt(itemCursor), cursor, savedSelect);
                currentUnit = new Monster(currentItem);
                currentSlot = null;
                records.removeAllElements();
                equipIds = getDataArray(currentItem, cursor);
                changeStateAt((byte) 4, savedRow, savedSelect);
                pageOffset = savedPage;
                break;
            case 4:
                itemCursor = scrollIndex(4, total, visibleRows, itemCursor);
                // currentSlot follows the cursor so the painters can read the highlighted entry.
                // The list always has at least its empty first choice.
                currentSlot = (Slot) records.elementAt(itemCursor);
                break;
            case 8:
                itemCursor = scrollIndex(8, total, visibleRows, itemCursor);
                currentSlot = (Slot) records.elementAt(itemCursor);
                break;
            default:
                break;
        }
    }

    private void handleBagKey(int key) {
        int total = records.size();
        switch (key) {
            case -7:
                changeStateAt((byte) 3, 2, 0);
                break;
            case 1:
                // The bag has seven category tabs. Adding 6 modulo 7 steps back one tab, and
                // openCategory resets the list cursor.
                cursor = (cursor + 1) % 7;
                openCategory(cursor, -1);
                break;
            case 2:
                cursor = (cursor + 6) % 7;
                openCategory(cursor, -1);
                break;
            case 4:
                itemCursor = scrollIndex(4, total, visibleRows, itemCursor);
                break;
            case 8:
                itemCursor = scrollIndex(8, total, visibleRows, itemCursor);
                break;
            default:
                break;
        }
    }

    private void handleShopKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) 2, savedRow, savedItem);
                break;
            case -6:
                switch (cursor) {
                    case 0:
                        // Buy loads stock set 0 of the region's shop. Sell opens bag category 0
                        // and highlights its first entry when there is one.
                        loadItemSet(regions[Walker.selectedRegion].shopIndex, 0);
                        changeStateAt((byte) 8, 0, 0);
                        return;
                    case 1:
                        openCategory(0, -1);
                        if (!records.isEmpty()) {
                            currentSlot = (Slot) records.elementAt(0);
                        }
                        changeStateAt((byte) 9, 0, 0);
                        return;
                    default:
                        return;
                }
            case 4:
            case 8:
                // With two options, up and down both just toggle.
                cursor = (cursor + 1) % 2;
                break;
            default:
                break;
        }
    }

    private void handleBuyKey(int key) {
        switch (key) {
            case -7:
                currentSlot = null;
                records.removeAllElements();
                changeStateAt((byte) 7, 0, 0);
                break;
            case -6:
                if (!records.isEmpty()) {
                    currentSlot = (Slot) records.elementAt(itemCursor);
                    // Materials (id 1000 and up) are priced by their base item. For example, id
                    // 1003 uses itemInfos[materials[3].itemId].price. The count dialog opens only
                    // if one unit is affordable.
                    if (GameData.itemInfos[currentSlot.id >= 1000 ? GameData.materials[currentSlot.id - 1000].itemId : currentSlot.id].price <= Monster.money) {
                        // subMode 8 tells the count dialog and its painters that this is a
                        // purchase.
                        subMode = (byte) 8;
                        changeState((byte) 10);
                    }
                }
                break;
            case 1:
                // Changing stock tab resets the scroll and reloads set cursor, one of seven, from
                // the same shop.
                pageOffset = 0;
                itemCursor = 0;
                cursor = (cursor + 1) % 7;
                loadItemSet(regions[Walker.selectedRegion].shopIndex, cursor);
                break;
            case 2:
                pageOffset = 0;
                itemCursor = 0;
                cursor = (cursor + 6) % 7;
                loadItemSet(regions[Walker.selectedRegion].shopIndex, cursor);
                break;
            case 4:
                itemCursor = scrollIndex(4, records.size(), visibleRows, itemCursor);
                break;
            case 8:
                itemCursor = scrollIndex(8, records.size(), visibleRows, itemCursor);
                break;
            default:
                break;
        }
    }

    private void handleSellKey(int key) {
        switch (key) {
            case -7:
                currentSlot = null;
                records.removeAllElements();
                changeStateAt((byte) 7, 1, 0);
                break;
            case -6:
                if (!records.isEmpty()) {
                    // subMode 9 marks a sale for the count dialog.
                    subMode = (byte) 9;
                    currentSlot = (Slot) records.elementAt(itemCursor);
                    changeState((byte) 10);
                }
                break;
            case 1:
                cursor = (cursor + 1) % 7;
                openCategory(cursor, -1);
                break;
            case 2:
                cursor = (cursor + 6) % 7;
                openCategory(cursor, -1);
                break;
            case 4:
                itemCursor = scrollIndex(4, records.size(), visibleRows, itemCursor);
                break;
            case 8:
                itemCursor = scrollIndex(8, records.size(), visibleRows, itemCursor);
                break;
            default:
                break;
        }
    }

    private void handleCountKey(int key) {
        switch (key) {
            case -7:
                // Cancelling zeroes the count and returns to the buy or sell list named by
                // subMode.
                quantity = 0;
                changeState(subMode);
                break;
            case -6:
                // This copy is taken first because addItem and removeItem leave currentSlot null;
                // it is put back afterwards so the result dialog and the next count still have an
                // entry.
                Slot nextSlot = new Slot(GameScreen.currentSlot.id, GameScreen.currentSlot.type, 1);
                if (subMode == 8 && quantity > 0) {
                    // Total cost is unit price times quantity. For example, price 30 and quantity
                    // 3 costs 90.
                    Monster.money -= GameData.itemInfos[GameScreen.currentSlot.id >= 1000 ? GameData.materials[GameScreen.currentSlot.id - 1000].itemId : GameScreen.currentSlot.id].price * quantity;
                    // Buying a material gives both the material, as type 1, and its base item with
                    // the base item's own slot type.
                    if (GameScreen.currentSlot.id >= 1000) {
                        short baseId = GameData.materials[GameScreen.currentSlot.id - 1000].itemId;
                        GameRenderer.canvas.menu.addItem(GameScreen.currentSlot.id, 1, quantity);
                        GameRenderer.canvas.menu.addItem(baseId, GameData.itemInfos[baseId].slotType, quantity);
                    } else {
                        GameRenderer.canvas.menu.addItem(GameScreen.currentSlot.id, GameScreen.currentSlot.type, quantity);
                    }
                    animCounter = 0;
                    changeState((byte) 11);
                } else if (subMode == 9 && quantity > 0) {
                    // Each item sells for a quarter of its price, rounded down before multiplying.
                    // Price 30 sells for 7 each, so 3 items give 21.
                    Monster.money += GameData.itemInfos[GameScreen.currentSlot.id].price / 4 * quantity;
                    // removeItem clears currentSlot, so keep the sold entry
                    Slot sold = GameScreen.currentSlot;
                    // Ids 98 to 245 each have a paired material at 1000 + id - 98 (id 100 pairs
                    // with 1100), so selling removes both.
                    if (GameScreen.currentSlot.id >= 98 && GameScreen.currentSlot.id <= 245) {
                        removeItem(GameScreen.currentSlot.id, GameScreen.currentSlot.type, quantity);
                        removeItem(1000 + sold.id - 98, 1, quantity);
                    } else if (GameScreen.currentSlot.id >= 1000) {
                        removeItem(GameScreen.currentSlot.id, 1, quantity);
                        removeItem(GameData.materials[sold.id - 1000].itemId, 1, quantity);
                    } else {
                        removeItem(GameScreen.currentSlot.id, GameScreen.currentSlot.type, quantity);
                    }
                    // The category is rebuilt so a stack sold down to zero leaves the list.
                    openCategory(cursor, -1);
                    changeState((byte) 11);
                }

                GameScreen.currentSlot = nextSlot;
                // When the last row was sold out, the cursor steps back one and the page scrolls
                // up one if it can.
                if (itemCursor >= records.size()) {
                    --itemCursor;
                    pageOffset = pageOffset > 0 ? --pageOffset : pageOffset;
                }
                break;
            case 4:
                if (subMode == 8) {
                    // The count goes up only while the larger total still fits the money and stays
                    // under 99. With price 30 and money 100, quantity 3 stays at 3 because 30 × 4
                    // = 120.
                    if (GameData.itemInfos[GameScreen.currentSlot.id >= 1000 ? GameData.materials[GameScreen.currentSlot.id - 1000].itemId : GameScreen.currentSlot.id].price * (quantity + 1) <= Monster.money && quantity < 99) {
                        ++quantity;
                    }
                } else if (subMode == 9 && GameScreen.currentSlot.count > quantity) {
                    ++quantity;
                }
                break;
            case 8:
                if (quantity > 0) {
                    --quantity;
                    if (quantity == 0) {
                        quantityLimit = 0;
                    }
                }
                break;
            default:
                break;
        }

    }

    private void handleConfirmKey(int key) {
        switch (key) {
            case -6:
                // Any key other than confirm is ignored. Confirm goes back to the list and clears
                // the slot and count for the next purchase.
                changeState(subMode);
                currentSlot = null;
                quantity = 0;
                break;
            default:
                break;
        }
    }

    private void handleBoardKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) 2, savedRow, savedItem);
                break;
            case -6:
                if (cursor == 0) {
                    // The craft screen opens on tier tab 0 with every tab's saved cursor and
                    // scroll cleared and both picks empty.
                    filterByTier(0);
                    for (int i = 0; i < 4; i++) {
                        savedListIndex[i] = 0;
                        savedScroll[i] = 0;
                        if (i < 2) {
                            slotListIndex[i] = -1;
                            slotItemId[i] = -1;
                            slotPosition[i] = -1;
                        }
                    }

                    changeStateAt((byte) 13, 0, 0);
                } else {
                    // The other option opens the recipe view (state 16).
                    changeStateAt((byte) 16, 0, 0);
                }
                break;
            case 4:
            case 8:
                cursor = (cursor + 1) % 2;
                break;
            default:
                break;
        }
    }

    private void handleMaterialKey(int key) {
        int total = records.size();
        switch (key) {
            case -7:
                // filterByTier puts the inventory's own Slot objects into records, so each pick
                // has already lowered a real stack. Back gives each picked material back.
                for (int i = 0; i < 2; i++) {
                    if (slotItemId[i] >= 0) {
                        addItem(slotItemId[i], 1, 1);
                    }
                }
                currentSlot = null;
                changeStateAt((byte) 12, 0, 0);
                break;
            case -6:
                if (records.isEmpty()) {
                    return;
                }
                currentSlot = (Slot) records.elementAt(itemCursor);
                // When both picks are filled, confirming on an entry picked from this tab undoes
                // that pick and puts its count back.
                if (slotPosition[0] >= 0 && slotPosition[1] >= 0) {
                    for (int i = 0; i < 2; i++) {
                        if (slotListIndex[i] == itemCursor && cursor == slotPosition[i]) {
                            currentSlot.count++;
                            slotListIndex[i] = -1;
                            slotItemId[i] = -1;
                            slotPosition[i] = -1;
                            return;
                        }
                    }
                }

                // Otherwise the first empty pick is filled. An entry can only be picked while its
                // count is above zero, and picking lowers the count by one.
                for (int i = 0; i < 2; i++) {
                    if (slotListIndex[i] < 0) {
                        // When pick 0 is empty but pick 1 is this same entry on this tab, confirm
                        // toggles pick 1 off instead of filling pick 0.
                        if (i == 0 && slotListIndex[1] == itemCursor && cursor == slotPosition[1]) {
                            currentSlot.count++;
                            slotListIndex[1] = -1;
                            slotItemId[1] = -1;
                            slotPosition[1] = -1;
                            return;
                        }

                        if (currentSlot.count > 0) {
                            currentSlot.count--;
                            slotPosition[i] = cursor;
                            slotListIndex[i] = itemCursor;
                            slotItemId[i] = currentSlot.id;
                            break;
                        }
                    }
                }

                // selectedCombo comes from the last paint, which already paired the first pick
                // with the entry under the cursor. paintMaterials then redraws both picks before
                // the confirm screen (state 14).
                if (selectedCombo >= 0 && slotItemId[0] >= 0 && slotItemId[1] >= 0) {
                    paintMaterials();
                    changeState((byte) 14);
                }
                break;
            case 1:
                // There are four tier tabs, and each restores its own remembered cursor and scroll
                // after reloading.
                cursor = (cursor + 1) % 4;
                filterByTier(cursor);
                itemCursor = savedListIndex[cursor];
                pageOffset = savedScroll[cursor];
                break;
            case 2:
                cursor = (cursor + 3) % 4;
                filterByTier(cursor);
                itemCursor = savedListIndex[cursor];
                pageOffset = savedScroll[cursor];
                break;
            case 4:
                // Scrolling is skipped on an empty tab.
                if (!records.isEmpty()) {
                    itemCursor = scrollIndex(4, total, visibleRows, itemCursor);
                }
                break;
            case 8:
                if (!records.isEmpty()) {
                    itemCursor = scrollIndex(8, total, visibleRows, itemCursor);
                }
                break;
            default:
                break;
        }
    }

    private void handleSwapKey(int key) {
        switch (key) {
            case -7:
                changeState((byte) 13);
                break;
            case -6:
                // The result goes into the bag with its slot type, together with its paired
                // material at 1000 + id - 98.
                addItem(selectedCombo, GameData.itemInfos[selectedCombo].slotType, 1);
                addItem(1000 + selectedCombo - 98, 1, 1);
                // Each pick already took one: give it back so the removal takes one, not two.
                addItem(slotItemId[0], 1, 1);
                addItem(slotItemId[1], 1, 1);
                // These removals take away the two picked material stacks and then one of each
                // material's base item.
                removeItem(slotItemId[0], 1, 1);
                removeItem(slotItemId[1], 1, 1);
                removeItem(GameData.materials[slotItemId[0] - 1000].itemId, GameData.itemInfos[GameData.materials[slotItemId[0] - 1000].itemId].slotType, 1);
                removeItem(GameData.materials[slotItemId[1] - 1000].itemId, GameData.itemInfos[GameData.materials[slotItemId[1] - 1000].itemId].slotType, 1);

                // Results with ids 98 to 150 go on grid part 3. Any other result uses its gear
                // type's part.
                byte part = selectedCombo >= 98 && selectedCombo < 151 ? (byte) 3 : GameData.monsterTypes[GameData.itemInfos[selectedCombo].gearIndex].part;
                // The base ids are written on the first grid row for this result, so the recipe
                // view (state 16) can show the recipe as known.
                for (int i = 0; i < slotGrid[part].length; i++) {
                    if (slotGrid[part][i][0] == selectedCombo) {
                        slotGrid[part][i][1] = GameData.materials[slotItemId[0] - 1000].itemId;
                        slotGrid[part][i][2] = GameData.materials[slotItemId[1] - 1000].itemId;
                        break;
                    }
                }
                // State 15 shows the result. Its key handler then tidies the material list.
                changeState((byte) 15);
                break;
            default:
                break;
        }
    }

    private void handleRefreshKey(int key) {
        // Stacks that crafting used up are dropped from records only. The inventory entries are
        // left to removeItem.
        slotEnum = records.elements();
        while (slotEnum.hasMoreElements()) {
            currentSlot = (Slot) slotEnum.nextElement();
            if (currentSlot.count <= 0) {
                records.removeElement(currentSlot);
                // The removal shifts the rest: scan again so the next entry is not skipped.
                slotEnum = records.elements();
            }
        }

        // When the cursor now points past the shortened list, it goes back to the top, and every
        // tab's memory is cleared.
        if (itemCursor >= records.size()) {
            pageOffset = 0;
            itemCursor = 0;
            for (int i = 0; i < 4; i++) {
                savedListIndex[i] = 0;
                savedScroll[i] = 0;
            }
        }

        // Both picks are emptied before returning to the craft list on the same tab.
        for (int i = 0; i < 2; i++) {
            slotListIndex[i] = -1;
            slotItemId[i] = -1;
            slotPosition[i] = -1;
        }
        changeStateAt((byte) 13, cursor, savedListIndex[cursor]);
    }

    private void handleGridKey(int key) {
        // Rows on the open part tab. Switching among the four tabs resets the cursor and scroll.
        int count = slotGrid[cursor].length;
        switch (key) {
            case -7:
                // Back returns to the board menu (state 12) with its cursor on row 1.
                changeStateAt((byte) 12, 1, 0);
                break;
            case 1:
                pageOffset = 0;
                itemCursor = 0;
                cursor = (cursor + 1) % 4;
                break;
            case 2:
                pageOffset = 0;
                itemCursor = 0;
                cursor = (cursor + 3) % 4;
                break;
            case 4:
                itemCursor = scrollIndex(4, count, visibleRows, itemCursor);
                break;
            case 8:
                itemCursor = scrollIndex(8, count, visibleRows, itemCursor);
                break;
            default:
                break;
        }
    }

    private void handleChooseKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) 2, savedRow, savedItem);
                break;
            case -6:
                // Confirm resets the timer and starts the save sequence in update on slot cursor.
                animCounter = 0;
                changeState((byte) -85);
                break;
            case 4:
                // Three save slots wrap.
                cursor = (cursor + 1) % 3;
                break;
            case 8:
                cursor = (cursor + 2) % 3;
                break;
            default:
                break;
        }
    }

    private void handleTradeKey(int key) {
        switch (key) {
            case -7:
                // Back returns to the screen recorded in subMode when this panel was opened.
                changeStateAt(subMode, savedRow, 0);
                break;
            case -6:
                switch (cursor) {
                    case 0:
                        // Option 0 opens the detail list (-82). Clearing needsBackground keeps the
                        // screen underneath showing.
                        changeState((byte) -82);
                        needsBackground = false;
                        return;
                    case 1:
                        // Option 3 is checked through handleOptionKey. If slotIds[3] is
                        // negative, the cursor comes back as 1.
                        cursor = 3;
                        handleOptionKey(key);
                        return;
                    default:
                        return;
                }
            case 4:
            case 8:
                cursor = (cursor + 1) % 2;
                break;
            default:
                break;
        }
    }

    private void handleDetailKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) -80, 0, 0);
                break;
            case -6:
                // Confirm hands the row under the cursor (0 to 2) to handleOptionKey.
                handleOptionKey(key);
                break;
            case 4:
                cursor = (cursor + 1) % 3;
                break;
            case 8:
                cursor = (cursor + 2) % 3;
                break;
            default:
                break;
        }
    }

    private void handleSystemKey(int key) {
        // This state turns off the redraw flag that handleKeyAction set, so the option menu is not
        // drawn again in full.
        needsRedraw = false;
        switch (key) {
            case -7:
                changeStateAt(subMode, savedRow, 0);
                break;
            case -6:
                switch (cursor) {
                    // Row 0 opens the sound options (-84), row 1 the help list (-88), and row 2
                    // returns to the title.
                    case 0:
                        changeState((byte) -84);
                        break;
                    case 1:
                        changeState((byte) -88);
                        break;
                    case 2:
                        resetGameState();
                        resetCursor();
                        // As handleHomeKeyReset: the title loads the starting generals again.
                        slotGrid = null;
                        units.removeAllElements();
                        items.removeAllElements();
                        // The title scene is entered from the screen that is current now, either
                        // the menu or the world.
                        if (canvas.currentScreen == canvas.menu) {
                            canvas.titleScreen.enterScene(canvas.menu, (byte) 1, (byte) 0, (byte) 3);
                        } else {
                            canvas.titleScreen.enterScene(canvas.world, (byte) 1, (byte) 0, (byte) 3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                cursor = (cursor + 1) % 3;
                break;
            case 8:
                cursor = (cursor + 2) % 3;
                break;
            default:
                break;
        }
    }

    private void handleSoundKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) -83, 0, 0);
                break;
            case -6:
                // Row 0 turns sound on and plays the nextScene track again. Row 1 turns sound off
                // and stops playback.
                if (cursor == 0) {
                    soundEnabled = true;
                    playSound(nextScene, -1);
                } else {
                    soundEnabled = false;
                    stopSound();
                }
                changeStateAt((byte) -83, 0, 0);
                break;
            case 4:
            case 8:
                cursor = (cursor + 1) % 2;
                break;
            default:
                break;
        }
    }

    private void handleReserveKey(int key) {
        switch (key) {
            case -7:
                changeStateAt((byte) -83, 1, 0);
                break;
            case -6:
                changeState((byte) -89);
                break;
            case 4:
                // The help list scrolls over the entries in spriteIds[16]. Confirm opens the
                // detail view (-89), where any key comes back.
                itemCursor = scrollIndex(4, spriteIds[16].length, visibleRows, itemCursor);
                break;
            case 8:
                itemCursor = scrollIndex(8, spriteIds[16].length, visibleRows, itemCursor);
                break;
            default:
                break;
        }
    }

    private void handleBackKey(int key) {
        // Any key on the help text returns to the help list.
        changeState((byte) -88);
    }

    private void handleItemKey(int key) {
        switch (key) {
            case -7:
                // Back returns to the unit list on the saved unit.
                changeStateAt((byte) 2, 0, savedItem);
                break;
            case 1:
                itemCursor = 0;
                pageOffset = 0;
                // Four category tabs, each opened from the top of its list.
                cursor = (cursor + 1) % 4;
                openCategory(cursor, -1);
                break;
            case 2:
                itemCursor = 0;
                pageOffset = 0;
                cursor = (cursor + 3) % 4;
                openCategory(cursor, -1);
                break;
            case 4:
                if (!records.isEmpty()) {
                    // Scrolling is skipped on an empty list. Here the direction argument passed to
                    // scrollIndex is 1 or 0.
                    itemCursor = scrollIndex(1, records.size(), visibleRows, itemCursor);
                }
                break;
            case 8:
                if (!records.isEmpty()) {
                    itemCursor = scrollIndex(0, records.size(), visibleRows, itemCursor);
                }
                break;
            default:
                break;
        }
    }

    private void handleNoopKey(int key) {
    }

    private void handleOptionKey(int key) {
        switch (key) {
            case -7:
                changeState((byte) -82);
                break;
            case -6:
                // A slot with an id of 0 or more finishes the child screen through the title
                // screen. Otherwise nothing happens, apart from moving option 3 back to 1.
                if (slotIds[cursor] >= 0) {
                    canvas.titleScreen.onChildDone(canvas.currentScreen);
                } else if (cursor == 3) {
                    cursor = 1;
                }
                break;
            default:
                break;
        }
    }

    private void handleExitKey(int key) {
        // Any key returns to the state saved in subMode.
        changeState(subMode);
    }

    private void handlePageAdvance(int key) {
        if (pageIndex < dialogState.pageText.length) {
            // A negative textResult means the whole line fitted, so the next line starts from its
            // first character.
            if (textResult < 0) {
                ++lineIndex;
                textResult = 0;
                textOffset = 0;

                // Past the page's last line, the next page begins. Its speaker id (pageInfo field
                // 4) decides between loading a new head and just updating the expression (field 5)
                // and side (field 3).
                if (lineIndex >= dialogState.pageText[pageIndex].length) {
                    lineIndex = 0;
                    ++pageIndex;
                    if (pageIndex < dialogState.pageInfo.length) {
                        if (headId != dialogState.pageInfo[pageIndex][4]) {
                            loadNextEntry();
                        } else {
                            if (headEntry != null) {
                                headEntry.expression = (byte) dialogState.pageInfo[pageIndex][5];
                            }
                            bannerDir = (byte) dialogState.pageInfo[pageIndex][3];
                        }
                    }
                }
            } else {
                // The line did not fit, so the next draw continues one character after where the
                // last one stopped.
                textOffset = textResult + 1;
            }
        }
        // Back (-7) skips the whole dialogue, and running out of pages ends it. In both cases all
        // dialogue data is dropped and the flow goes to state -1.
        if (key == -7 || pageIndex >= dialogState.pageText.length) {
            lineIndex = 0;
            pageIndex = 0;
            headImage = null;
            headEntry = null;
            bannerImage = null;
            dialogState.pageText = null;
            dialogState.pageInfo = null;
            changeState((byte) -1);
        }
    }

    private void requestExitOnKey(int key) {
        // Key code 0 is ignored. Any other key starts the fade-out in paintFadeIn.
        if (key != 0) {
            exitRequested = true;
        }

    }

    public void requestExit(int key) {
        // Same rule as requestExitOnKey: any nonzero key asks paintFadeIn to fade out.
        if (key != 0) {
            exitRequested = true;
        }
    }

    void selectAdjacent(int direction) {
        if (mapState.idle) {
            // This finds the region that the walker stands on, by matching its node id.
            for (int i = 0; i < regions.length; i++) {
                if (Walker.currentIndex == regions[i].nodeId) {
                    // The move happens only when a neighbour exists in that direction (index 0 or
                    // more) and that region's state is not 4. The walker then gets a path to the
                    // neighbour's node.
                    if (Actor.neighbours[i][direction] >= 0 && regions[Actor.neighbours[i][direction]].state != 4) {
                        Walker.selectedRegion = Actor.neighbours[i][direction];
                        mapState.buildPath(regions[Actor.neighbours[i][direction]].nodeId);
                    }
                    // It returns after the first matching region, whether or not a move happened.
                    return;
                }
            }
        }
    }

    protected void updateFlow() {
        // While a script is loaded and not finished, monsters stay paused and the script moves one
        // step per frame.
        if (!scriptFinished && argList != null) {
            Monster.paused = true;
            advanceScript();
        } else if (scriptFinished || argList == null) {
            Monster.paused = false;
            // Once the script is done, its state is cleared before deciding where to go.
            resetGameState();
            // actionState 0 with a target slot loads the mission. When the mission has no player
            // position, actionState is still 0, so control falls to the final else branch.
            if (actionState == 0 && targetSlot >= 0) {
                canvas.titleScreen.loadMission(targetSlot);
                // After loadMission, a player position with both coordinates >= 0 goes straight to
                // the world. Otherwise playerInfo is dropped and the actionState branches below
                // run.
                if (GameData.playerInfo.posX >= 0 && GameData.playerInfo.posY >= 0) {
                    canvas.currentScreen = canvas.world;
                    int[] rows = {0, 1, 2, 3, 4, 5};
                    normalUiImages = loadImageSubset(normalUiImages, rows, 6, "/normalUI/");
                    int[] fightRows = {2};
                    // Only the first six normal UI images and fight image 2 (of a set of three)
                    // are loaded for the world map.
                    fightImages = loadImageSubset(fightImages, fightRows, 3, "/fightImage/");
                    changeState((byte) 0);
                    return;
                }
                GameData.playerInfo = null;
            }
            if (actionState != 0 && targetSlot >= 0) {
                if (actionState == 1) {
                    canvas.titleScreen.enterScene(this, (byte) 2, (byte) 4, (byte) 2);
                } else if (actionState == 2) {
                    // This is set to 3 before startBattle, so the next pass through updateFlow takes
                    // the return branch.
                    actionState = 3;
                    canvas.currentScreen = canvas.world;
                    normalUiImages = loadImageSeries(normalUiImages, 30, "/normalUI/");
                    canvas.world.startBattle();
                    nextScene = 7;
                    lastScene = nextScene;
                    playSound(nextScene, -1);
                } else if (actionState == 3) {
                    // State 3 is the return from a battle. A dead unit with pending events runs
                    // those events with arguments 4 and 0 and is removed before control goes back.
                    canvas.currentScreen = canvas.world;
                    if (canvas.world.deadUnit != null) {
                        if (BattleScreen.pendingEvents != null) {
                            canvas.world.checkEvents(BattleScreen.pendingEvents, 4, 0);
                            canvas.world.removeUnit(canvas.world.deadUnit);
                            canvas.world.deadUnit = null;
                            // Its death animation (state 14) is cut short: end the action as it would.
                            Monster.isDoneTurn = true;
                        }
                    }
                    // returnState is applied only while the world is still the current screen.
                    if (canvas.currentScreen == canvas.world) {
                        changeState(returnState);
                    }
                } else if (actionState == 4) {
                    actionState = 0;
                    // subPage 99 goes straight to the map (state 0). Any other value goes through
                    // a scene first. Either way, scene 6's sound starts.
                    if (subPage != 99) {
                        canvas.titleScreen.enterScene(this, (byte) 2, (byte) 0, (byte) 0);
                    } else {
                        changeStateAt((byte) 0, 0, 0);
                    }

                    nextScene = 6;
                    lastScene = nextScene;
                    playSound(nextScene, -1);
                }
            } else {
                // With no target slot, or a mission with no position, the flow falls back to scene
                // 2, 0, 0.
                canvas.titleScreen.enterScene(this, (byte) 2, (byte) 0, (byte) 0);
            }
        }
    }

    protected void paintHeader() {
        // The walker and regions move every frame, so the map is put back under them first.
        restoreBackground();
        // Animators and the 17 regions are drawn and the walker is moved forward on every frame,
        // before the header bar is drawn over them.
        disposeTiles();
        drawFramedBox(normalUiImages[0], 1, 1, 238, 24, 4874399);
        font.drawWords(graphics, spriteIds[5][0], 12, 7, 12, 16777215);
        // Status icons appear only while the walker is idle. Icon 0 shows when region state is 2
        // and icon 1 when serviceType is 1. They stack 14 pixels apart, at y 26 and 40 when both
        // show, or at 26 when only the second shows.
        if (mapState.idle) {
            int offset = 0;
            if (regions[Walker.selectedRegion].state == 2) {
                drawImageRegion(iconImages[0], 1, 26, 84, 14, 0, 0);
                ++offset;
            }

            if (regions[Walker.selectedRegion].serviceType == 1) {
                drawImageRegion(iconImages[1], 1, 26 + offset * 14, 84, 14, 0, 0);
            }

            drawCornerButtons(2);
        }

    }

    private void paintIntro() {
        showMessage(spriteIds[5][1]);
        // The message is drawn once until the next key sets needsRedraw again.
        needsRedraw = false;
    }

    protected void paintList() {
        // The background, the menu and the money are drawn only after a key. The skill panel below
        // is drawn on every frame.
        if (needsRedraw) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            // The menu height grows by 18 for each row, so a six-row layout is 20 + 6 × 18 = 128
            // pixels tall.
            drawMenu(spriteIds[3][0], maker, cursor, 1, 1, 66, 20 + maker.length * 18);
            drawFramedBox(normalUiImages[0], 149, 1, 91, 24, 4874399);
            drawImageRegion(normalUiImages[25], 223, 6, 8, 15, 0, 0);
            drawDigitsRight(Monster.money, 222, 5, 0, normalUiImages[26], graphics);
            drawCornerButtons(2);
            needsRedraw = false;
        }

        drawUnitSkills(currentUnit, panelX, panelY + 116, panelWidth, 92);
        // Because && binds tighter than ||, the party list always shows cycle arrows, while
        // selected world units show them only when there are at least two.
        if (source == 0 || source == 1 && canvas.world.selectedUnits.size() > 1) {
            drawArrows(normalUiImages[6], 1, panelX + 5, panelY + 116 + 41, panelWidth - 10);
        }

    }

    private void paintDialog() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }

        int w = 150;
        int h = 71;
        // A 150 by 71 window centred on 240 by 320 sits at x 45 and y 124, and the highlight moves
        // 18 pixels per row.
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;

        drawWindow(x, y, w, h);
        fillOrOutlineRect(true, 4862313, x + 1, y + 12 + cursor * 18, w - 2, 14);
        for (int i = 0; i < 3; i++) {
            font.drawWords(graphics, spriteIds[8][i], x + 13, y + 13 + i * 18, 12, 16777215);
        }
        drawCornerButtons(2);
    }

    private void paintItemList() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        // The list title is the group name spriteIds[8][cursor], while the unit panel below is
        // drawn only after a key.
        drawEquipList(equipIds, spriteIds[8][cursor], 2, 15, panelX, panelY, panelWidth, 115);
        if (needsRedraw) {
            drawUnitSkills(currentUnit, panelX, panelY + 116, panelWidth, 92);
            needsRedraw = false;
        }
        drawCornerButtons(2);
    }

    private void paintInventory() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }

        // The title index is savedSelect + 6 for group 0 and 8 for group 1. For example,
        // savedSelect 1 in group 0 gives 7 × 1 + 0 = 7.
        drawSlotList(records, spriteIds[8][(savedSelect + 6) * (1 - cursor) + cursor * 8], 2, 15, panelX, panelY, panelWidth, 115, 0);
        if (needsRedraw) {
            Monster unit = GameScreen.currentUnit;
            drawUnitHead(unit, panelX, panelY + 116, panelWidth, 92);

            // The stats are copied so the preview can change the copy and compare each value
            // against the unit's real stats.
            int[] stats = {unit.maxHp, unit.maxMp, unit.attack, unit.defense, unit.speed, unit.agility, unit.luck, unit.magic, unit.moveRange, unit.evasion};
            int[] statsCopy = new int[stats.length];
            System.arraycopy(stats, 0, statsCopy, 0, stats.length);

            Slot slot = (Slot) records.elementAt(itemCursor);
            // The empty choice (id -1) shows no change. Otherwise the preview adds the candidate
            // and takes away whatever now fills that slot.
            if (slot.id >= 0) {
                applyStatDelta(statsCopy, slot.id, 1);
                if (cursor == 0) {
                    if (savedSelect == 0 && currentItem.mainEquip != -1) {
                        applyStatDelta(statsCopy, currentItem.mainEquip, -1);
                    } else if (savedSelect == 1 && currentItem.subEquip != -1) {
                        applyStatDelta(statsCopy, currentItem.subEquip, -1);
                    }
                } else if (cursor == 1 && currentItem.extraEquips[savedSelect] != -1) {
                    applyStatDelta(statsCopy, currentItem.extraEquips[savedSelect], -1);
                }
            }

            for (int i = 0; i < 10; i++) {
                // Ten stats are laid out in two columns 43 pixels apart and rows 12 apart, with
                // labels cut 11 pixels apart from the strip. For example, stat 3 sits in column 1,
                // row 1.
                drawImageRegion(normalUiImages[17], panelX + 77 + i % 2 * 43, panelY + 116 + 25 + i / 2 * 12, 22, 11, 0, 11 * i);
                // The digit sheet is 8 when a stat is unchanged, 22 when the preview is lower, and
                // 21 when it is higher.
                drawDigits(statsCopy[i], panelX + 77 + i % 2 * 43 + 25, panelY + 116 + 29 + i / 2 * 12, 0, normalUiImages[stats[i] == statsCopy[i] ? 8 : stats[i] > statsCopy[i] ? 22 : 21], graphics);
            }

            needsRedraw = false;
        }
        drawCornerButtons(2);
    }

    private void applyStatDelta(int[] stats, int id, int sign) {
        ItemInfo info = GameData.itemInfos[id];
        // The ten item fields are applied in this order to the matching positions of stats, so
        // stats must be ten entries or fewer.
        int[] deltas = {info.maxHp, info.maxMp, info.attack, info.defense, info.magicAttack, info.magicDefense, info.accuracy, info.evasion, info.speed, info.luck};
        for (int i = 0; i < stats.length; i++) {
            stats[i] += sign * deltas[i];
        }
    }

    private void paintSlotMenu() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        drawSlotList(records, spriteIds[8][3], 2, 15, panelX, panelY, panelWidth, panelHeight, 15);
        drawImageRegion(normalUiImages[23], panelX + 25 + 17, panelY + 34, 91, 13, 0, 0);
        // Seven 13-pixel tabs fill the 91-pixel strip, and the highlight is the same tab cut from
        // sheet 24 at 13 × cursor.
        drawImageRegion(normalUiImages[24], panelX + 25 + 17 + 13 * cursor, panelY + 34, 13, 13, 13 * cursor, 0);
        drawArrows(normalUiImages[6], 1, panelX + 17 + 17, panelY + 35, 107);
        drawCornerButtons(2);
    }

    private void paintSelectBox() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        int w = 150;
        int h = 71;
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        drawWindow(x, y, w, h);
        // Two rows in a window of the same size as the unit menu. The highlight starts 7 pixels
        // lower than the three-row menu's.
        fillOrOutlineRect(true, 4862313, x + 1, y + 19 + cursor * 18, w - 2, 14);
        for (int i = 0; i < 2; i++) {
            font.drawWords(graphics, spriteIds[6][i], x + 13, y + 20 + i * 18, 12, 16777215);
        }
        drawCornerButtons(2);
    }

    private void repaintTradeDetail() {
        // Buy (state 8) and sell (state 9) use the same painter, which picks its title from the
        // state.
        paintTradeDetail();
    }

    private void paintTradeDetail() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        drawSlotList(records, null, 2, 15, panelX, panelY, panelWidth, 115, 15);
        font.drawWordsCentered(graphics, spriteIds[6][state == 8 ? 0 : 1], panelX + 11, panelY + 6, 12, 16777215, 0);
        drawImageRegion(normalUiImages[25], panelX + panelWidth - 18, panelY + 5, 8, 15, 0, 0);
        drawDigitsRight(Monster.money, panelX + panelWidth - 19, panelY + 4, 0, normalUiImages[26], graphics);

        drawImageRegion(normalUiImages[23], panelX + 25 + 17, panelY + 34, 91, 13, 0, 0);
        drawImageRegion(normalUiImages[24], panelX + 25 + 17 + 13 * cursor, panelY + 34, 13, 13, 13 * cursor, 0);
        drawArrows(normalUiImages[6], 1, panelX + 17 + 17, panelY + 35, 107);

        Monster unit = GameScreen.currentUnit;
        drawUnitHead(unit, panelX, panelY + 116, panelWidth, 92);
        int[] stats = new int[]{unit.maxHp, unit.maxMp, unit.attack, unit.defense, unit.speed, unit.agility, unit.luck, unit.magic, unit.moveRange, unit.evasion};
        int[] copy = new int[stats.length];
        System.arraycopy(stats, 0, copy, 0, stats.length);

        if (!records.isEmpty()) {
            Slot slot = (Slot) records.elementAt(itemCursor);
            // A material is previewed as its base item, and items in category 8 get no stat
            // preview.
            short itemId = slot.id >= 1000 ? GameData.materials[slot.id - 1000].itemId : slot.id;
            if (GameData.itemInfos[itemId].category != 8 && itemId >= 0) {
                applyStatDelta(copy, itemId, 1);

                // Here the cursor is the stock or bag tab. Tabs 0 and 1 are compared against the
                // main and sub equipment, and tabs above 2 take away an extra piece only when it
                // is this same item.
                if (cursor == 0 && currentItem.mainEquip != -1) {
                    applyStatDelta(copy, currentItem.mainEquip, -1);
                } else if (cursor == 1 && currentItem.subEquip != -1) {
                    applyStatDelta(copy, currentItem.subEquip, -1);
                } else if (cursor > 2) {
                    for (int i = 0; i < currentItem.extraEquips.length; i++) {
                        if (itemId == currentItem.extraEquips[i]) {
                            applyStatDelta(copy, currentItem.extraEquips[i], -1);
                            break;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 10; i++) {
            drawImageRegion(normalUiImages[17], panelX + 77 + i % 2 * 43, panelY + 116 + 25 + i / 2 * 12, 22, 11, 0, 11 * i);
            drawDigits(copy[i], panelX + 77 + i % 2 * 43 + 25, panelY + 116 + 29 + i / 2 * 12, 0, normalUiImages[stats[i] == copy[i] ? 8 : stats[i] > copy[i] ? 22 : 21], graphics);

        }
        drawCornerButtons(2);
    }

    private void paintPriceDialog() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            drawCornerButtons(2);
            needsBackground = false;
        }
        int w = 171;
        int h = 43;
        // A 171 by 43 panel sits at x 34 and y 138 on the 240 by 320 screen.
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        drawItemPanel(x, y, w, h);
        drawArrows(normalUiImages[6], 3, x + 98, y + 8, 30);
        drawImageRegion(normalUiImages[27], x + 162, y + 19, 4, 5, 0, 0);
        short itemId = currentSlot.id >= 1000 ? GameData.materials[currentSlot.id - 1000].itemId : currentSlot.id;
        // The total shown is the unit price times quantity, with a quarter price (rounded down)
        // when selling. For example, price 30, quantity 2, sell is 7 × 2 = 14.
        drawDigitsRight((subMode == 9 ? GameData.itemInfos[itemId].price / 4 : (int) GameData.itemInfos[itemId].price) * quantity, x + 161, y + 19, 0, normalUiImages[8], graphics);
    }

    private void paintCountDialog() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        int w = 171;
        int h = 43;
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        drawItemPanel(x, y, w, h);
        if (subMode == 8) {
            font.drawWordsCentered(graphics, spriteIds[6][3], x + 164, y + 16, 12, 16777215, 1);
        } else if (subMode == 9) {
            font.drawWordsCentered(graphics, spriteIds[6][4], x + 164, y + 16, 12, 16777215, 1);
        }
    }


    private void drawItemPanel(int x, int y, int w, int h) {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        drawWindow(x, y, w, h);
        short itemId = currentSlot.id >= 1000 ? GameData.materials[currentSlot.id - 1000].itemId : currentSlot.id;
        // Gear (category 11) takes its icon from sheet 18 using its monster type's frame. Other
        // items use sheet 15 and their own frame, and each frame is 13 pixels wide.
        int imageIndex = GameData.itemInfos[itemId].category == 11 ? 18 : 15;
        byte frame = GameData.itemInfos[itemId].category == 11 ? GameData.monsterTypes[GameData.itemInfos[itemId].gearIndex].iconFrame : GameData.itemInfos[itemId].iconFrame;
        drawImageRegion(normalUiImages[imageIndex], x + 10, y + 15, 13, 13, frame * 13, 0);
        font.drawWords(graphics, nameTables[2][itemId], x + 29, y + 15, 12, 16777215);
        // Single-digit counts move 3 pixels right so they sit in the same place as two-digit ones.
        drawDigits(quantity, x + 98 + (quantity < 10 ? 3 : 0), y + 19, 0, normalUiImages[8], graphics);
        font.drawWords(graphics, spriteIds[6][2], x + 110, y + 16, 12, 16777215);
    }

    private void paintTravelList() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        int w = 150;
        int h = 71;
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        drawWindow(x, y, w, h);
        fillOrOutlineRect(true, 4862313, x + 1, y + 19 + cursor * 18, w - 2, 14);
        for (int i = 0; i < 2; i++) {
            font.drawWords(graphics, spriteIds[7][i], x + 13, y + 20 + i * 18, 12, 16777215);
        }
        drawCornerButtons(2);
        // The two board options come from spriteIds[7][0] and [1].
        needsRedraw = false;
    }

    private void paintMaterials() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        drawSlotList(records, spriteIds[7][2], 2, 15, panelX, panelY, panelWidth, 131, 15);
        // The tab strip is cut from source x 39, and the highlight shifts by the same 39.
        drawImageRegion(normalUiImages[23], panelX + 25 + 38, panelY + 34, 91, 13, 39, 0);
        drawImageRegion(normalUiImages[24], panelX + 25 + 38 + 13 * cursor, panelY + 34, 13, 13, 13 * cursor + 39, 0);
        drawArrows(normalUiImages[6], 1, panelX + 17 + 38, panelY + 35, 68);
        // The two pick rows and the result box are drawn only after a key, and that same pass
        // works out selectedCombo again.
        if (needsRedraw) {
            drawFramedBox(normalUiImages[0], panelX, panelY + 132, panelWidth, 46, 4874399);
            drawFramedBox(normalUiImages[0], panelX, panelY + 179, panelWidth, 29, 4874399);
            for (int i = 0; i < 2; i++) {
                if (slotItemId[i] >= 0) {
                    short baseId = GameData.materials[slotItemId[i] - 1000].itemId;
                    int imageIndex;
                    byte frame;
                    if (GameData.itemInfos[baseId].category == 11) {
                        imageIndex = 18;
                        frame = GameData.monsterTypes[GameData.itemInfos[baseId].gearIndex].iconFrame;
                    } else {
                        imageIndex = 15;
                        frame = GameData.itemInfos[baseId].iconFrame;
                    }
                    drawImageRegion(normalUiImages[imageIndex], panelX + 10, panelY + 139 + i * 17, 13, 13, frame * 13, 0);
                    font.drawWords(graphics, nameTables[2][baseId], panelX + 27, panelY + 140 + i * 17, 12, 16777215);
                } else {
                    drawImageRegion(normalUiImages[20], panelX + 10, panelY + 139 + i * 17, 13, 13, 0, 0);
                }
            }

            int found = 0;
            int first = -1;
            int second = -1;
            // Two picks are paired with each other. One pick is paired with the entry under the
            // cursor, as a preview of what confirming would make.
            if (slotItemId[0] >= 0 && slotItemId[1] >= 0) {
                first = slotItemId[0] - 1000;
                second = slotItemId[1] - 1000;
            } else if ((slotItemId[0] >= 0 || slotItemId[1] >= 0) && !records.isEmpty()) {
                first = ((slotItemId[0] < 0) ? slotItemId[1] : slotItemId[0]) - 1000;
                second = ((Slot) records.elementAt(itemCursor)).id - 1000;
            }
            // selectedCombo is recomputed on each redraw and stays -1 when no match is found.
            // handleMaterialKey reads the value left by the last paint.
            selectedCombo = -1;
            if (first >= 0 && second >= 0) {
                // The search looks for the first nonzero combination of the first material that
                // also appears among the second material's four. For example, {120, 0, 0, 0}
                // against {0, 120, 0, 0} gives 120. The same material twice needs selfCombinable
                // 1.
                for (int slotA = 0; slotA < 4 && found == 0; slotA++) {
                    if (GameData.materials[first].combinations[slotA] > 0) {
                        for (int slotB = 0; slotB < 4 && found == 0; slotB++) {
                            if (GameData.materials[first].combinations[slotA] == GameData.materials[second].combinations[slotB] && (first == second && GameData.materials[first].selfCombinable == 1 || first != second)) {
                                selectedCombo = GameData.materials[first].combinations[slotA];
                                found = 1;
                            }
                        }

                    }
                }
            }
            // The result's icon and name are shown when a match was found; otherwise an empty icon
            // and a no-result text are shown.
            if (found != 0) {
                int imageIndex = 15;
                byte frame = GameData.itemInfos[selectedCombo].iconFrame;
                if (GameData.itemInfos[selectedCombo].category == 11) {
                    imageIndex = 18;
                    frame = GameData.monsterTypes[GameData.itemInfos[selectedCombo].gearIndex].iconFrame;
                }
                drawImageRegion(normalUiImages[imageIndex], panelX + 10, panelY + 186, 13, 13, frame * 13, 0);
                font.drawWords(graphics, nameTables[2][selectedCombo], panelX + 27, panelY + 187, 12, 16777215);

            } else {
                drawImageRegion(normalUiImages[20], panelX + 10, panelY + 186, 13, 13, 0, 0);
                font.drawWords(graphics, spriteIds[7][3], panelX + 27, panelY + 187, 12, 16777215);
            }
            drawCornerButtons(2);
        }
        needsRedraw = false;
    }

    private void paintCraftResult() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        // The craft confirm screen (state 14) is a message over the tiled background.
        showMessage(spriteIds[7][5]);
    }

    private void paintMessageBox() {
        if (needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        int w = 171;
        int h = 63;
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        if (needsRedraw) {
            drawWindow(x, y, w, h);
            int imageIndex = 15;
            // The crafted item's icon and name are drawn once. The description strip below is
            // cleared and drawn again on every frame.
            byte frame = GameData.itemInfos[selectedCombo].iconFrame;
            if (GameData.itemInfos[selectedCombo].category == 11) {
                imageIndex = 18;
                frame = GameData.monsterTypes[GameData.itemInfos[selectedCombo].gearIndex].iconFrame;
            }
            drawImageRegion(normalUiImages[imageIndex], x + 17, y + 10, 13, 13, frame * 13, 0);
            font.drawWords(graphics, nameTables[2][selectedCombo], x + 38, y + 11, 12, 16777215);

            font.drawWords(graphics, spriteIds[7][6], x + 92, y + 11, 12, 16777215);

            needsRedraw = false;
        }
        fillOrOutlineRect(true, 12292967, x + 10, y + h - 20, w - 20, 13);
        drawItemDescription(0, selectedCombo, x + 10, y + h - 19, w - 20);
    }

    private void paintSlotDetail() {
        if (needsRedraw) {
            drawFramedBox(normalUiImages[0], panelX, panelY, panelWidth, 24, 4874399);
            drawFramedBox(normalUiImages[0], panelX, panelY + 24 + 1, panelWidth, 136, 4874399);
            font.drawWordsCentered(graphics, spriteIds[7][7], panelX + panelWidth / 2, panelY + 6, 12, 16777215, 2);
        }
        int maxRows = 4;
        int length = slotGrid[cursor].length;
        int rows;
        // At most four rows are visible. A tab of 6 rows shows 4, and visibleRows is set here for
        // the scroll calls in handleGridKey.
        visibleRows = rows = slotGrid[cursor].length > maxRows ? maxRows : length;
        fillOrOutlineRect(true, 12292967, panelX + 10, panelY + 161 - 20, panelWidth - 20, 13);
        // A known recipe shows the result's description, and an unknown one shows placeholder
        // text. The open tab must hold at least one row.
        if (slotGrid[cursor][itemCursor][1] >= 0) {
            drawItemDescription(0, slotGrid[cursor][itemCursor][0], panelX + 10, panelY + 161 - 19, panelWidth - 20);
        } else {
            font.drawWordsCentered(graphics, spriteIds[7][8], panelX + 10 + (panelWidth - 20) / 2, panelY + 161 - 19, 12, 0, 2);
        }
        if (needsRedraw) {
            // The highlight sits at the cursor's position within the visible page, 18 pixels per
            // row.
            fillOrOutlineRect(true, 4862313, panelX + 10, panelY + 15 + 33 + (itemCursor - pageOffset) * 18, panelWidth - 23, 14);
            for (int row = 0; row < rows; row++) {
                int imageIndex;
                byte frame;
                if (GameData.itemInfos[slotGrid[cursor][row + pageOffset][0]].category == 11) {
                    imageIndex = 18;
                    frame = GameData.monsterTypes[GameData.itemInfos[slotGrid[cursor][row + pageOffset][0]].gearIndex].iconFrame;
                } else {
                    imageIndex = 15;
                    frame = GameData.itemInfos[slotGrid[cursor][row + pageOffset][0]].iconFrame;
                }
                drawImageRegion(normalUiImages[imageIndex], panelX + 10, panelY + 15 + 34 + row * 18, 13, 13, frame * 13, 0);
                // Rows whose recipe is not known show placeholder text in a grey colour instead of
                // the item name.
                if (slotGrid[cursor][row + pageOffset][1] >= 0) {
                    font.drawWords(graphics, nameTables[2][slotGrid[cursor][row + pageOffset][0]], panelX + 27, panelY + 15 + 35 + row * 18, 12, 16777215);
                } else {
                    font.drawWords(graphics, spriteIds[7][8], panelX + 27, panelY + 15 + 35 + row * 18, 12, 9737364);
                }
            }

            drawScrollBar(rows, length, itemCursor, panelX + 162, panelY + 15 + 32, 80);
            drawImageRegion(normalUiImages[23], panelX + 25 + 38, panelY + 34, 91, 13, 39, 0);
            drawImageRegion(normalUiImages[24], panelX + 25 + 38 + 13 * cursor, panelY + 34, 13, 13, 13 * cursor + 39, 0);
            drawFramedBox(normalUiImages[0], panelX, panelY + 162, panelWidth, 46, 4874399);
            // These are the two ingredient base ids recorded for the selected row. Negative ids
            // are drawn as empty.
            int[] ids = {slotGrid[cursor][itemCursor][1], slotGrid[cursor][itemCursor][2]};
            for (int i = 0; i < 2; i++) {
                if (ids[i] >= 0) {
                    int imageIndex;
                    byte frame;
                    if (GameData.itemInfos[ids[i]].category == 11) {
                        imageIndex = 18;
                        frame = GameData.monsterTypes[GameData.itemInfos[ids[i]].gearIndex].iconFrame;
                    } else {
                        imageIndex = 15;
                        frame = GameData.itemInfos[ids[i]].iconFrame;
                    }
                    drawImageRegion(normalUiImages[imageIndex], panelX + 10, panelY + 169 + i * 17, 13, 13, frame * 13, 0);
                    font.drawWords(graphics, nameTables[2][ids[i]], panelX + 27, panelY + 170 + i * 17, 12, 16777215);
                } else {
                    drawImageRegion(normalUiImages[20], panelX + 10, panelY + 169 + i * 17, 13, 13, 0, 0);
                    font.drawWords(graphics, spriteIds[7][8], panelX + 27, panelY + 170 + i * 17, 12, 16777215);
                }
            }
        }
        fillOrOutlineRect(true, 4874399, panelX + 14 + 38, panelY + 35, 10, 10);
        fillOrOutlineRect(true, 4874399, panelX + 10 + 68 + 38, panelY + 35, 10, 10);
        drawArrows(normalUiImages[6], 1, panelX + 17 + 38, panelY + 35, 68);
        needsRedraw = false;
    }

    private void paintGridPanel() {
        // The background is tiled only over the menu screen, so over the world the map frame stays
        // visible behind this panel.
        if (canvas.currentScreen == canvas.menu && needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }
        int w = 150;
        int h = 70;
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        drawWindow(x, y, w, h);
        fillOrOutlineRect(true, 4862313, x + 1, y + 19 + cursor * 18, w - 2, 14);
        for (int i = 0; i < 2; i++) {
            font.drawWords(graphics, spriteIds[2][2 + i], x + 13, y + 21 + i * 18, 12, 16777215);
        }
        drawCornerButtons(2);
        needsRedraw = false;
    }


    private void paintCategoryList() {
        if (canvas.currentScreen == canvas.menu && needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }

        // The system menu draws the spriteIds[9] options in a 150 by 88 panel, and the sound menu
        // below draws spriteIds[0] in 150 by 70.
        drawOptionMenu(spriteIds[9], cursor, 150, 88);
    }

    private void paintMinorList() {
        if (canvas.currentScreen == canvas.menu && needsBackground) {
            fillTiles(normalUiImages[19], 0, 0, 240, 320);
            needsBackground = false;
        }

        drawOptionMenu(spriteIds[0], cursor, 150, 70);
    }

    private void paintHelpList() {
        // The help list and help text are drawn by the canvas HUD.
        canvas.hud.paintList();
    }

    private void paintHelpText() {
        canvas.hud.paintDetail();
    }

    private void prepareFrame() {
        drawOverlay(0);
        drawCornerButtons(2);
    }

    private void onSkip() {
    }

    private void onIdle() {
    }

    void disposeTiles() {
        if (animators != null) {
            for (int i = 0; i < animators.length; i++) {
                // Animators draw before the regions, and the walker updates last. The regions
                // array must hold at least 17 entries.
                animators[i].draw(graphics);
            }
        }

        for (int i = 0; i < 17; i++) {
            regions[i].draw();
        }

        mapState.update();
    }

    private void resetStateOnBack() {
        // The back screen counts animCounter down. Above 10 it fills the screen black, from 10
        // down to 1 it waits, and at 0 it goes to state -1. For example, starting at 15 gives 5
        // black frames and then 10 frames of waiting.
        if (animCounter > 10) {
            --animCounter;
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
        } else if (animCounter > 0) {
            --animCounter;
        } else {
            animCounter = 0;
            exitState = -2;
            pageIndex = 0;
            changeState((byte) -1);
        }
    }

    private void paintTextPage() {
        if (needsRedraw) {
            restoreBackground();
            int lineCount = 0;
            int margin = 30;
            // The box is 234 - 60 = 174 pixels wide, placed 30 pixels in from the left.
            int boxWidth = 234 - 2 * margin;
            for (int i = 0; i < dialogState.pageText[pageIndex].length; i++) {
                // The line count is estimated at 12 pixels per character. For example, a
                // 20-character entry gives 240 / 174 + 1 = 2 lines.
                lineCount += dialogState.pageText[pageIndex][i].length * 12 / boxWidth + 1;
            }

            // The height is 8 plus 18 per line, and the box is centred vertically. A page of one
            // line is drawn centred instead of wrapped.
            int boxHeight = 8 + lineCount * 18;
            int boxY = (320 - boxHeight) / 2;
            drawWindow(margin, boxY, boxWidth, boxHeight);
            if (lineCount >= 2) {
                int row = 0;
                for (int i = 0; i < dialogState.pageText[pageIndex].length; i++) {
                    // drawWrapped returns how many extra rows the entry took, and the extra
                    // increment moves to the next entry's row.
                    row += font.drawWrapped(graphics, dialogState.pageText[pageIndex][i], 0, margin + 3, boxY + 7 + row * 18, boxWidth, 18, -1, 16777215);
                    row++;
                }
            } else {
                font.drawWordsCentered(graphics, dialogState.pageText[pageIndex][0], 120, boxY + 7, 12, 16777215, 2);
            }
            needsRedraw = false;
        }
    }

    private void handleNoopKeyExit(int key) {
        // Any nonzero key skips the back countdown and resets the same fields as its natural end.
        if (key != 0) {
            animCounter = 0;
            exitState = -2;
            pageIndex = 0;
            changeState((byte) -1);
        }

    }

    private void advancePage(int key) {
        if (key != 0) {
            // Each key shows the next page. Past the last page, all text data is cleared and the
            // flow returns to state -1.
            pageIndex++;
            if (pageIndex < dialogState.pageText.length) {
                needsRedraw = true;
            } else {
                exitState = -2;
                pageIndex = 0;
                lineIndex = 0;
                dialogState.pageText = null;
                dialogState.pageInfo = null;
                changeState((byte) -1);
            }
        }
    }

    public void loadNextEntry() {
        if (headEntry != null) {
            // The old speaker's expression is reset to -1 before a new one is looked up.
            headEntry.expression = -1;
        }
        headEntry = null;
        headImage = null;
        headId = dialogState.pageInfo[pageIndex][4];

        // A banner value of 100 or more means side 1, minus 100. For example, 105 means side 1,
        // name index 5.
        bannerSide = dialogState.pageInfo[pageIndex][1] >= 100 ? 1 : 0;
        bannerIndex = dialogState.pageInfo[pageIndex][1] - bannerSide * 100;
        bannerDir = (byte) dialogState.pageInfo[pageIndex][3];
        // A speaker id of 0 or more is looked up among the battle units by monsterId. A match gets
        // its expression from field 5, and its portrait is loaded from /head/ when portraitId is 0
        // or more.
        if (dialogState.pageInfo[pageIndex][4] >= 0) {
            int total = BattleScreen.allUnits.size();

            for (int i = 0; i < total; i++) {
                headEntry = (Monster) BattleScreen.allUnits.elementAt(i);
                if (headEntry.monsterId == dialogState.pageInfo[pageIndex][4]) {
                    headId = headEntry.monsterId;
                    headEntry.expression = (byte) dialogState.pageInfo[pageIndex][5];
                    if (headEntry.portraitId >= 0) {
                        headImage = loadImage(new StringBuffer().append("/head/").append(headEntry.portraitId).append(".png").toString());
                    }
                    return;
                }
            }
        }
    }

    private void paintHeadBanner() {
        restoreBackground();
        if (headImage != null) {
            int width = headImage.getWidth();
            int height = headImage.getHeight();
            // Side 0 draws the head as it is at the left edge. Otherwise it is drawn mirrored
            // (transform 2, TRANS_MIRROR) against the right edge, with its bottom on y 250.
            if (bannerDir == 0) {
                drawImageRegion(headImage, bannerDir * (240 - width), 250 - height, width, height, 0, 0);
            } else {
                graphics.setClip(240 - width, 250 - height, width, height);
                graphics.drawRegion(headImage, 0, 0, width, height, 2, 240 - width, 250 - height, 0);
                drawCount++;
            }
        }

        if (bannerIndex >= 0) {
            // The name banner sits at x 1 for side 0 and x 164 for side 1, with the name centred
            // 37 pixels in.
            int x = (1 - bannerDir) * 1 + bannerDir * 164;
            drawImageRegion(bannerImage, x, 230, 75, 19, 0, 0);
            font.drawWordsCentered(graphics, nameTables[bannerSide][bannerIndex], x + 37, 234, 12, 0, 2);
        }

        drawFramedBox(normalUiImages[0], 0, 250, 240, 70, 4874399);
        // textResult feeds handlePageAdvance, which decides whether the next key continues this
        // line or moves to the next one.
        textResult = font.drawWrapped(graphics, dialogState.pageText[pageIndex][lineIndex], textOffset, 10, 265, 220, 25, 2, 16777215);
        needsRedraw = false;
    }

    private void paintFadeIn() {
        fillOrOutlineRect(true, 0, 0, 0, 240, 320);
        if (splashImage != null) {
            int width = splashImage.getWidth();
            int height = splashImage.getHeight();
            drawImageRegion(splashImage, (240 - width) / 2, (320 - height) / 2, width, height, 0, 0);
        }

        int length = dialogState.pageText[0].length;
        int colorIndex = 11;

        // Fading in steps through palette entries 0 to 11, changing every two frames over 24
        // frames. For example, animCounter 7 uses entry 3.
        if (!exitRequested && animCounter < 24) {
            colorIndex = animCounter / 2 % 12;
            animCounter = animCounter < 24 ? ++animCounter : 24;
            if (animCounter == 24) {
                needsRedraw = false;
            }
        } else if (exitRequested) {
            // Fading out runs the same steps backwards. At zero, the text and splash are dropped
            // and the flow goes to state -1.
            animCounter = animCounter > 0 ? --animCounter : 0;
            colorIndex = animCounter / 2 % 12;

            if (animCounter == 0) {
                exitRequested = false;
                dialogState.pageText = null;
                dialogState.pageInfo = null;
                splashImage = null;
                changeState((byte) -1);
                return;
            }
        }

        for (int i = 0; i < length; i++) {
            // The lines are centred in a block 14 pixels per line. Three lines start at (320 - 42)
            // / 2 = 139.
            font.drawWordsCentered(graphics, dialogState.pageText[0][i], 120, (320 - length * 14) / 2 + i * 14, 12, BitmapFont.palette[colorIndex], 2);
        }
    }

    private void onHeartbeat() {
    }

    void drawOverlay(int iterations) {
    }

    private void handleHomeKeyReset(int key) {
        // Any nonzero key clears the script, the cursors, the targets, the recipe grid, the party
        // and the inventory, then goes to title scene 1, 0, 3.
        if (key != 0) {
            resetGameState();
            resetCursor();
            cursor = 1;
            itemCursor = 0;
            pageOffset = 0;
            listStart = 0;
            targetSlot = 0;
            actionState = 0;
            source = 0;
            subPage = 0;
            targetX = 0;
            targetY = 0;
            slotGrid = null;
            units.removeAllElements();
            items.removeAllElements();
            canvas.titleScreen.enterScene(this, (byte) 1, (byte) 0, (byte) 3);
        }

    }

    void resetGameState() {
        scriptPc = 0;
        scriptFinished = false;
        argList = null;
        dialogState.pageInfo = null;
        dialogState.pageText = null;
        // The sprite sheet also gives back the pair 307, 307 each time the script state is reset.
        spriteSheet.release(307, 307);
    }

    public void resetCursor() {
        menuIndex = 0;
        listStart = 0;
        cursor = 1;
    }

    public void addItem(int itemId, int type, int amount) {
        boolean flag = true;
        // An empty inventory gets a new vector with this stack as its first entry.
        if (items.size() == 0) {
            items = new Vector<>();
            currentSlot = new Slot();
            currentSlot.id = (short) itemId;
            currentSlot.count = (byte) amount;
            currentSlot.type = (byte) type;

            items.addElement(currentSlot);
        } else {
            slotEnum = items.elements();
            while (slotEnum.hasMoreElements()) {
                currentSlot = (Slot) slotEnum.nextElement();
                // A stack matches only when both id and type match, so the same id with two types
                // is kept as two stacks.
                if (itemId != currentSlot.id || type != currentSlot.type) {
                    continue;
                }
                flag = false;
                // Stacks are capped at 99. For example, 95 plus 10 gives 99, because 95 is more
                // than 99 - 10.
                if (currentSlot.count <= 99 - amount) {
                    currentSlot.count += amount;
                } else {
                    currentSlot.count = 99;
                }
                break;
            }

            if (flag) {
                currentSlot = new Slot();
                currentSlot.id = (short) itemId;
                currentSlot.count = (byte) amount;
                currentSlot.type = (byte) type;
                items.addElement(currentSlot);
            }
        }
        // currentSlot is left null, so a caller that needs the entry it was showing has to keep
        // its own reference.
        currentSlot = null;
    }

    public void removeItem(int itemId, int type, int amount) {
        // Only the first matching stack is reduced. It is removed when it reaches zero or below,
        // and no match leaves the inventory unchanged.
        slotEnum = items.elements();
        while (slotEnum.hasMoreElements()) {
            currentSlot = (Slot) slotEnum.nextElement();
            if (itemId != currentSlot.id || type != currentSlot.type) {
                continue;
            }
            currentSlot.count -= amount;
            if (currentSlot.count <= 0) {
                items.removeElement(currentSlot);
            }
            // Leaving the loop straight after the removal avoids carrying on through an
            // enumeration whose vector has just changed.
            break;
        }

        currentSlot = null;
    }

    void filterItems(int category, int subType) {
        records.removeAllElements();

        slotEnum = items.elements();
        while (slotEnum.hasMoreElements()) {
            currentSlot = (Slot) slotEnum.nextElement();
            // Only items with ids under 1000, a count above 0, and a category within the inclusive
            // range are listed. For example, tab 1 lists categories 6 and 7.
            if (currentSlot.id < 1000 && GameData.itemInfos[currentSlot.id].category >= category && GameData.itemInfos[currentSlot.id].category <= subType && currentSlot.count > 0) {
                records.addElement(currentSlot);
            }
        }

        currentSlot = null;
    }

    public void openCategory(int category, int sub) {
        itemCursor = 0;
        pageOffset = 0;

        // Tabs 0 to 2 list category ranges. Tabs 3 to 5 list gear of parts 0, 1 and 2. Tab 6 lists
        // ids 98 to 151 of any type.
        switch (category) {
            case 0:
                filterItems(0, 5);
                break;
            case 1:
                filterItems(6, 7);
                break;
            case 2:
                filterItems(8, 10);
                break;
            case 3:
                filterItemsByStage(0, 999, 0, sub);
                break;
            case 4:
                filterItemsByStage(0, 999, 1, sub);
                break;
            case 5:
                filterItemsByStage(0, 999, 2, sub);
                break;
            case 6:
                filterItemsByStage(98, 151, -1, sub);
                break;
            default:
                break;
        }
    }

    private void loadCategory(int mode) {
        if (records == null) {
            records = new Vector<>();
        } else if (!records.isEmpty()) {
            records.removeAllElements();
        }

        // An empty choice with id -1 always comes first, which is how equipItem unequips a slot.
        records.addElement(new Slot(-1, 1, 1));
        slotEnum = items.elements();
        while (slotEnum.hasMoreElements()) {
            currentSlot = (Slot) slotEnum.nextElement();
            // For mode 11, gear is listed when its class matches the unit's class in rewardExp, or
            // when its class is 6. Any other mode lists items whose category equals it.
            if (mode == 11 && currentSlot.id < 1000 && GameData.itemInfos[currentSlot.id].category == 11) {
                if ((currentUnit.rewardExp == mode
                        && GameData.monsterTypes[GameData.itemInfos[currentSlot.id].gearIndex].classType == currentUnit.rewardExp)
                        || GameData.monsterTypes[GameData.itemInfos[currentSlot.id].gearIndex].classType == 6) {
                    records.addElement(currentSlot);
                }
            } else {
                if (currentSlot.id < 1000 && GameData.itemInfos[currentSlot.id].category == mode) {
                    records.addElement(currentSlot);
                }
            }
        }

        currentSlot = null;
    }

    private void loadItemSet(int areaIdx, int setIdx) {
        if (records == null) {
            records = new Vector<>();
        } else if (!records.isEmpty()) {
            records.removeAllElements();
        }

        // A negative shop index falls back to shop 0.
        if (areaIdx < 0) {
            areaIdx = 0;
        }
        for (int i = 0; i < GameData.shopStock[areaIdx][setIdx].length; i++) {
            currentSlot = new Slot();
            currentSlot.id = GameData.shopStock[areaIdx][setIdx][i];
            currentSlot.count = 1;
            // Materials (id 1000 and up) are stocked as type 1. Items take the slot type given in
            // itemInfos.
            currentSlot.type = currentSlot.id >= 1000 ? (byte) 1 : GameData.itemInfos[currentSlot.id].slotType;
            records.addElement(currentSlot);
        }

        currentSlot = null;
    }

    private void filterItemsByStage(int startId, int endId, int slotType, int sub) {
        if (records == null) {
            records = new Vector<>();
        } else if (!records.isEmpty()) {
            records.removeAllElements();
        }

        slotEnum = items.elements();
        while (slotEnum.hasMoreElements()) {
            currentSlot = (Slot) slotEnum.nextElement();
            // The id must be in the inclusive range. A negative slotType accepts any item there;
            // otherwise only gear of that part is accepted.
            if (currentSlot.id < 1000 && currentSlot.id >= startId && currentSlot.id <= endId && (slotType < 0 || GameData.itemInfos[currentSlot.id].category == 11 && slotType == GameData.monsterTypes[GameData.itemInfos[currentSlot.id].gearIndex].part)) {
                records.addElement(currentSlot);
            }
        }

        currentSlot = null;
    }

    private void filterItemsByRange(int startId, int endId, int tier) {
        records.removeAllElements();

        slotEnum = items.elements();
        boolean canAdd = true;

        // first entry is the empty choice
        records.insertElementAt(new Slot(-1, 1, 1), 0);
        while (slotEnum.hasMoreElements()) {
            currentSlot = (Slot) slotEnum.nextElement();
            // The unit's level must be at least the item's slotType. The item must also be in the
            // id range, or be gear whose class is the tier or 6.
            if (currentSlot.id < 1000 && currentUnit.level >= GameData.itemInfos[currentSlot.id].slotType && (currentSlot.id >= startId && currentSlot.id <= endId || GameData.itemInfos[currentSlot.id].category == 11 && (tier == GameData.monsterTypes[GameData.itemInfos[currentSlot.id].gearIndex].classType || GameData.monsterTypes[GameData.itemInfos[currentSlot.id].gearIndex].classType == 6))) {
                canAdd = true;
                for (int i = 0; i < equipIds.length; i++) {
                    // The item is left out when an equipped id shares its gear index (for gear) or
                    // its category (for other items).
                    if (equipIds[i] >= 0 && (GameData.itemInfos[currentSlot.id].category == 11 && GameData.itemInfos[currentSlot.id].gearIndex == GameData.itemInfos[equipIds[i]].gearIndex || GameData.itemInfos[currentSlot.id].category != 11 && GameData.itemInfos[equipIds[i]].category == GameData.itemInfos[currentSlot.id].category)) {
                        canAdd = false;
                        break;
                    }
                }

                if (canAdd) {
                    records.addElement(currentSlot);
                }
            }
        }

        currentSlot = null;
    }

    private void filterByTier(int tier) {
        records.removeAllElements();

        slotEnum = items.elements();
        while (slotEnum.hasMoreElements()) {
            currentSlot = (Slot) slotEnum.nextElement();
            // Only materials 1000 to 1147 are sorted. Those whose base item is not gear go on tab
            // 3, and gear goes on the tab of its part.
            if (currentSlot.id < 1000 || currentSlot.id >= 1148) {
                continue;
            }
            if (GameData.itemInfos[GameData.materials[currentSlot.id - 1000].itemId].category != 11) {
                if (tier == 3) {
                    records.addElement(currentSlot);
                }
                continue;
            }
            if (GameData.monsterTypes[GameData.itemInfos[GameData.materials[currentSlot.id - 1000].itemId].gearIndex].part == tier) {
                records.addElement(currentSlot);
            }
        }

        currentSlot = null;
    }

    /**
     * unequip 為 true 時物品回到背包並移除其屬性；為 false 時從背包取出並套用屬性。
     */
    private void moveItem(Item unit, Slot slot, boolean unequip) {
        // Unequipping takes the item's stats off and puts it back in the bag, along with its
        // paired material when the id is 98 to 245. Equipping does the opposite.
        if (unequip) {
            applyItemStats(unit, slot, false);
            addItem(slot.id, slot.type, 1);

            if (slot.id >= 98 && slot.id <= 245) {
                addItem(1000 + slot.id - 98, 1, 1);
            }

        } else {
            applyItemStats(unit, slot, true);
            removeItem(slot.id, slot.type, 1);

            if (slot.id >= 98 && slot.id <= 245) {
                removeItem(1000 + slot.id - 98, 1, 1);
            }
        }
    }

    private void equipItem(Item unit, Slot slot, int equipType, int gridType) {
        // An id of -1 empties the slot: the held piece goes back to the bag and the slot is set to
        // -1. An empty slot is left alone.
        if (slot.id < 0) {
            // 卸下裝備的情況
            if (equipType == 0) {
                if (gridType == 0 && unit.mainEquip != -1) {
                    moveItem(unit, new Slot(unit.mainEquip, GameData.itemInfos[unit.mainEquip].slotType, 1), true);
                    unit.mainEquip = slot.id;
                } else if (gridType == 1 && unit.subEquip != -1) {
                    moveItem(unit, new Slot(unit.subEquip, GameData.itemInfos[unit.subEquip].slotType, 1), true);
                    unit.subEquip = slot.id;
                }
            } else if (equipType == 1 && unit.extraEquips[gridType] != -1) {
                moveItem(unit, new Slot(unit.extraEquips[gridType], GameData.itemInfos[unit.extraEquips[gridType]].slotType, 1), true);
                unit.extraEquips[gridType] = slot.id;
            }
        } else {
            // 裝備物品到格位
            if (equipType == 0) {
                // Equipping into a filled slot first sends the old piece back with its stats
                // removed, then takes the new piece from the bag.
                if (gridType == 0) {
                    if (unit.mainEquip == -1) {
                        moveItem(unit, slot, false);
                    } else if (unit.mainEquip != -1) {
                        Slot old = new Slot();
                        old.id = unit.mainEquip;
                        old.count = 1;
                        old.type = GameData.itemInfos[old.id].slotType;
                        moveItem(unit, old, true);
                        moveItem(unit, slot, false);
                    }
                    unit.mainEquip = slot.id;
                } else if (gridType == 1) {
                    if (unit.subEquip == -1) {
                        moveItem(unit, slot, false);
                    } else if (unit.subEquip != -1) {
                        Slot old = new Slot();
                        old.id = unit.subEquip;
                        old.count = 1;
                        old.type = GameData.itemInfos[old.id].slotType;
                        moveItem(unit, old, true);
                        moveItem(unit, slot, false);
                    }
                    unit.subEquip = slot.id;
                }
            } else if (equipType == 1) {
                if (unit.extraEquips[gridType] == -1) {
                    moveItem(unit, slot, false);
                } else if (unit.extraEquips[gridType] != -1) {
                    Slot old = new Slot();
                    old.id = unit.extraEquips[gridType];
                    old.count = 1;
                    old.type = GameData.itemInfos[old.id].slotType;
                    moveItem(unit, old, true);
                    moveItem(unit, slot, false);
                }
                unit.extraEquips[gridType] = slot.id;
            }
        }
    }

    public void applyItemStats(Item unit, Slot slot, boolean isEquipped) {

        if (isEquipped) {
            // 裝備加成
            if (GameData.itemInfos[slot.id].gearIndex > 0 && GameData.monsterTypes[GameData.itemInfos[slot.id].gearIndex].part != 1) {
                return;
            }

            // A positive effect replaces the unit's effect, and attribute is always overwritten.
            // The unequip branch resets them to 0 and baseAttribute.
            if (GameData.itemInfos[slot.id].effect > 0) {
                unit.effect = GameData.itemInfos[slot.id].effect;
            }

            unit.maxHp += GameData.itemInfos[slot.id].maxHp;
            unit.maxMp += GameData.itemInfos[slot.id].maxMp;
            unit.attack += GameData.itemInfos[slot.id].attack;
            unit.defense += GameData.itemInfos[slot.id].defense;
            unit.magicAttack += GameData.itemInfos[slot.id].magicAttack;
            unit.magicDefense += GameData.itemInfos[slot.id].magicDefense;
            unit.accuracy += GameData.itemInfos[slot.id].accuracy;
            unit.evasion += GameData.itemInfos[slot.id].evasion;
            unit.speed += GameData.itemInfos[slot.id].speed;
            unit.movement += GameData.itemInfos[slot.id].movement;
            unit.attribute = GameData.itemInfos[slot.id].attribute;
            unit.luck += GameData.itemInfos[slot.id].luck;

        } else {
            // 卸下裝備
            if (GameData.itemInfos[slot.id].gearIndex > 0 && GameData.monsterTypes[GameData.itemInfos[slot.id].gearIndex].part != 1) {
                return;
            }

            if (GameData.itemInfos[slot.id].effect > 0) {
                unit.effect = 0;
            }

            unit.maxHp -= GameData.itemInfos[slot.id].maxHp;
            unit.maxMp -= GameData.itemInfos[slot.id].maxMp;
            unit.attack -= GameData.itemInfos[slot.id].attack;
            unit.defense -= GameData.itemInfos[slot.id].defense;
            unit.magicAttack -= GameData.itemInfos[slot.id].magicAttack;
            unit.magicDefense -= GameData.itemInfos[slot.id].magicDefense;
            unit.accuracy -= GameData.itemInfos[slot.id].accuracy;
            unit.evasion -= GameData.itemInfos[slot.id].evasion;
            unit.speed -= GameData.itemInfos[slot.id].speed;
            unit.movement -= GameData.itemInfos[slot.id].movement;
            unit.attribute = unit.baseAttribute;
            unit.luck -= GameData.itemInfos[slot.id].luck;
        }
    }


}
