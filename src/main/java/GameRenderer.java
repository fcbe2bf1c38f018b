import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Base of the four screens (GameLoader, Hud, GameScreen, BattleScreen). GameCanvas calls
 * update() each tick and paintScreen() in paint; the screen state, cursors and redraw flags are static,
 * so one screen can change or draw another's state (Hud shows GameScreen's -80/-82 states, the
 * loader sets the state of the screen it switches to).
 */
public class GameRenderer {
    static final int tileSize = 16;
    static final int rowGap = 18;

    static GameCanvas canvas;
    /** The Graphics of the current paint, set by GameCanvas.paint. */
    // Until the first paint the screens draw into an unseen image, as the game thread may tick first.
    static Graphics graphics = Image.createImage(240, 320).getGraphics();
    static BitmapFont font;
    static SpriteSheet spriteSheet;

    // ---- text tables (BitmapFont.loadTable): /bin/other.bin, /bin/n0..n6, /bin/i0..i1, /bin/ms0..ms19
    static int[][] otherTexts;
    static int[][][] nameTables;
    static int[][][] itemTables;
    static int[][][] spriteIds;

    // ---- images
    static Image[] normalUiImages;
    static Image[] panelImages;
    static Image[] iconImages;
    static Image[] fightImages;
    static Image[] cursorImages;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    /** The title background; GameLoader.initScenes points it at the shared buffer. */
    static Image backgroundImage;
    /** True while the title background still has to be drawn into the buffer. */
    static boolean panelsDirty = true;
    static Animator[] animators;
    static int[][][] animFrames;
    static int[][] regionRects;
    static Image[] regionImages;
    private static Image headImage;
    private static int headId = -1;

    // ---- screen state, shared by all screens
    static byte state;
    static byte subMode;
    static byte returnState;
    static int cursor;
    static int itemCursor;
    static int pageOffset;
    static int visibleRows;
    static int savedRow;
    static int savedItem;
    static int savedSelect;
    static int savedPage;
    static int menuIndex;
    static int listStart;
    static int animCounter;
    static boolean dirty = true;
    static boolean needsBackground = true;
    static boolean needsRedraw = true;
    static boolean changed;
    static boolean repaintPending;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    int mode;
    int countdown;

    // ---- loader and game state
    byte nextState;
    int nextIndex;
    byte returnScene;
    static int screenMode;
    static long loopCount;
    static int drawCount;
    static int selectedStage;
    static int currentMission;
    static int resultFlag;
    static int countA;
    static int countB;
    static int countC;
    static int countD;
    static int countE;
    static int pageStart;
    static int pageEnd;
    static short mapId;
    static short eventId;
    static int npcGroup;
    static int sceneFlag;
    static boolean battleReady;
    static boolean battleStarted;
    static int cameraX;
    static int cameraY;
    static int cameraSavedX;
    static int cameraSavedY;
    static int scrollX;
    static int scrollY;
    static int targetX;
    static int targetY;
    static short targetSlot;
    static int actionState;
    static int source;
    static int subPage;
    static int[] equipIds;
    static int[] menuLayout;
    static int[][] maker;
    static Object menuCache;
    static Object stageEvents;
    static Object spawnTable;
    static Monster currentUnit;
    static Item currentItem;
    static Slot currentSlot;
    static Vector units = new Vector();
    static Vector items = new Vector();
    static Vector records = new Vector();
    static Enumeration slotEnum;

    // ---- sound
    static boolean soundEnabled;
    /** The music of the current scene; playSound(nextScene, -1) restarts it. */
    static int nextScene;
    static int lastScene;
    private static Player player;

    // ---- saved games
    static final String STORE_NAME = "save";
    /** Per slot (0..2 chosen by the player, 3 the last game saved): -1 empty, else its mission. */
    static int[] slotIds = {-1, -1, -1, -1};
    /** Per slot, where the stored game resumes: 0 world map, 1 party before a battle, 2 battle. */
    static byte[] transitions = new byte[4];
    static byte[] saveData;
    static int saveSlot;

    // ---- event script
    static Event[] argList;
    static Event dialogState = new Event();
    static int scriptPc;
    static int scriptStackSize;
    static boolean waitTurn;
    static boolean scriptFinished;

    // ======================================================================== lifecycle

    public void setMain(GameCanvas main) {
        canvas = main;
    }

    public void update() {
    }

    public void paintScreen() {
    }

    /**
     * Marks the screen for a redraw and passes the key on.
     */
    public void handleKey(int key) {
        dirty = true;
        handleKeyAction(key);
    }

    public void handleKeyAction(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void reset() {
    }

    public void onChildDone(GameRenderer child) {
    }

    public void onIndex(int index) {
    }

    public void onLeave(int index) {
    }

    /**
     * Enters a state of the current screen and asks for a full redraw.
     */
    public void changeState(byte newState) {
        state = newState;
        dirty = true;
        needsBackground = true;
        needsRedraw = true;
    }

    /**
     * Enters a state with the cursor and list cursor placed; the list page starts at the top.
     */
    public void changeStateAt(byte newState, int newCursor, int newItem) {
        changeState(newState);
        cursor = newCursor;
        itemCursor = newItem;
        pageOffset = 0;
    }

    public void setBounds(int x, int y, int w, int h) {
        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
    }

    /**
     * The start tile of a mission's scene: the camera is centred on it.
     */
    public void setStartPos(short x, short y) {
        targetX = x;
        targetY = y;
        canvas.world.scrollCamera(x, y);
    }

    /**
     * Moves the list cursor one row (down for 4 or 1, up otherwise), wrapping at both ends, and
     * scrolls pageOffset so the row stays among the visible rows.
     */
    public int scrollIndex(int dir, int total, int visible, int index) {
        if (total <= 0) {
            return 0;
        }
        if (visible <= 0) {
            visible = 1;
        }
        if (dir == 4 || dir == 1) {
            index++;
            if (index >= total) {
                index = 0;
                pageOffset = 0;
            } else if (index >= pageOffset + visible) {
                pageOffset = index - visible + 1;
            }
        } else {
            index--;
            if (index < 0) {
                index = total - 1;
                pageOffset = total > visible ? total - visible : 0;
            } else if (index < pageOffset) {
                pageOffset = index;
            }
        }
        return index;
    }

    /**
     * Integer square root (the walker divides a step by the distance).
     */
    public static int intSqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = (int) Math.sqrt(value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    /**
     * The general of that id among units, or null.
     */
    public Item getItem(int id) {
        for (int i = 0; i < units.size(); i++) {
            Item item = (Item) units.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The item ids a general wears: kind 0 the main and second weapon, kind 1 the extra gear.
     */
    public int[] getDataArray(Item item, int kind) {
        if (kind == 0) {
            return new int[] {item.mainEquip, item.subEquip};
        }
        int[] ids = new int[item.extraEquips.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = item.extraEquips[i];
        }
        return ids;
    }

    // ======================================================================== images

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("image " + path + ": " + e);
            return null;
        }
    }

    /**
     * Images dir0.png .. dir(count-1).png; those already held at the same index are kept.
     */
    public static Image[] loadImageSeries(Image[] images, int count, String dir) {
        Image[] result = new Image[count];
        for (int i = 0; i < count; i++) {
            result[i] = images != null && i < images.length && images[i] != null ? images[i] : loadImage(dir + i + ".png");
        }
        return result;
    }

    /**
     * An array of count images where only the listed indexes are loaded (others are dropped).
     */
    public static Image[] loadImageSubset(Image[] images, int[] indexes, int count, String dir) {
        Image[] result = new Image[count];
        for (int i = 0; i < indexes.length; i++) {
            int n = indexes[i];
            result[n] = images != null && n < images.length && images[n] != null ? images[n] : loadImage(dir + n + ".png");
        }
        return result;
    }

    public static Image[] releaseImages(Image[] images) {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        return null;
    }

    // ======================================================================== drawing

    /**
     * Draws the w x h region at (srcX, srcY) of the image at (x, y).
     */
    public static void drawImageAt(Image img, int x, int y, int w, int h, int srcX, int srcY) {
        if (img == null) {
            return;
        }
        graphics.setClip(x, y, w, h);
        graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
        drawCount++;
    }

    public void drawImageRegion(Image img, int x, int y, int w, int h, int srcX, int srcY) {
        drawImageAt(img, x, y, w, h, srcX, srcY);
    }

    /**
     * Like drawImageAt, onto another Graphics (the title background buffer).
     */
    public void drawPanelPart(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        if (g == null || img == null) {
            return;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, bufferWidth, bufferHeight);
    }

    public static void fillOrOutlineRect(boolean fill, int rgb, int x, int y, int w, int h) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(rgb);
        if (fill) {
            graphics.fillRect(x, y, w, h);
        } else {
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * A plain box with a light rim, drawn without images (the pause box, the title dialogs).
     */
    public void drawBorderBox(int x, int y, int w, int h) {
        fillOrOutlineRect(true, 4874399, x, y, w, h);
        fillOrOutlineRect(false, 16777215, x, y, w, h);
        fillOrOutlineRect(false, 1976378, x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * A box filled with rgb and framed by a nine-slice image: the image is 3 x 3 cells, the
     * corners and edges of the frame; edges are tiled.
     */
    public void drawFramedBox(Image frame, int x, int y, int w, int h, int rgb) {
        fillOrOutlineRect(true, rgb, x, y, w, h);
        if (frame == null) {
            fillOrOutlineRect(false, 16777215, x, y, w, h);
            return;
        }
        int cw = frame.getWidth() / 3;
        int ch = frame.getHeight() / 3;
        for (int ix = x + cw; ix < x + w - cw; ix += cw) {
            int pw = Math.min(cw, x + w - cw - ix);
            drawImageAt(frame, ix, y, pw, ch, cw, 0);
            drawImageAt(frame, ix, y + h - ch, pw, ch, cw, 2 * ch);
        }
        for (int iy = y + ch; iy < y + h - ch; iy += ch) {
            int ph = Math.min(ch, y + h - ch - iy);
            drawImageAt(frame, x, iy, cw, ph, 0, ch);
            drawImageAt(frame, x + w - cw, iy, cw, ph, 2 * cw, ch);
        }
        drawImageAt(frame, x, y, cw, ch, 0, 0);
        drawImageAt(frame, x + w - cw, y, cw, ch, 2 * cw, 0);
        drawImageAt(frame, x, y + h - ch, cw, ch, 0, 2 * ch);
        drawImageAt(frame, x + w - cw, y + h - ch, cw, ch, 2 * cw, 2 * ch);
    }

    /**
     * The game's window: normalUiImages[0] frame around the window colour.
     */
    public void drawWindow(int x, int y, int w, int h) {
        drawFramedBox(normalUiImages != null ? normalUiImages[0] : null, x, y, w, h, 4874399);
    }

    /**
     * Soft-key labels from normalUiImages[5] (two cells: confirm, back): 2 draws both bottom
     * corners, 1 only the back key at the bottom right.
     */
    public void drawCornerButtons(int count) {
        Image img = normalUiImages != null && normalUiImages.length > 5 ? normalUiImages[5] : null;
        if (img == null) {
            return;
        }
        int cw = img.getWidth() / 2;
        int ch = img.getHeight();
        if (count >= 2) {
            drawImageAt(img, 0, 320 - ch, cw, ch, 0, 0);
        }
        drawImageAt(img, 240 - cw, 320 - ch, cw, ch, cw, 0);
    }

    /**
     * Darkens the screen with a one-pixel grid, behind dialogs.
     */
    public void drawGrid() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        for (int i = 0; i < 320; i += 2) {
            graphics.drawLine(0, i, 239, i);
        }
        for (int i = 0; i < 240; i += 2) {
            graphics.drawLine(i, 0, i, 319);
        }
    }

    /**
     * Covers the rectangle with copies of the tile image.
     */
    public void fillTiles(Image tile, int x, int y, int w, int h) {
        if (tile == null) {
            fillOrOutlineRect(true, 0, x, y, w, h);
            return;
        }
        int tw = tile.getWidth();
        int th = tile.getHeight();
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                drawImageAt(tile, tx, ty, Math.min(tw, x + w - tx), Math.min(th, y + h - ty), 0, 0);
            }
        }
    }

    /**
     * A number from a strip of ten digit cells, left-aligned at x, spacing extra pixels apart.
     */
    public void drawDigits(int value, int x, int y, int spacing, Image digits, Graphics g) {
        if (digits == null) {
            return;
        }
        String text = String.valueOf(Math.abs(value));
        int dw = digits.getWidth() / 10;
        int dh = digits.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int px = x + i * (dw + spacing);
            g.setClip(px, y, dw, dh);
            g.drawImage(digits, px - (text.charAt(i) - '0') * dw, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * As drawDigits with the number ending at x.
     */
    public void drawDigitsRight(int value, int x, int y, int spacing, Image digits, Graphics g) {
        if (digits == null) {
            return;
        }
        int n = String.valueOf(Math.abs(value)).length();
        drawDigits(value, x - n * (digits.getWidth() / 10 + spacing) + spacing, y, spacing, digits, g);
    }

    /**
     * A pair of arrows from a two-cell image (left, right): type 1 at x and at x + w, across;
     * type 3 turned to point up at y and down at y + w.
     */
    public void drawArrows(Image arrows, int type, int x, int y, int w) {
        if (arrows == null) {
            return;
        }
        int cw = arrows.getWidth() / 2;
        int ch = arrows.getHeight();
        if ((type & 2) == 0) {
            drawImageAt(arrows, x, y, cw, ch, 0, 0);
            drawImageAt(arrows, x + w - cw, y, cw, ch, cw, 0);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(arrows, 0, 0, cw, ch, Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(arrows, cw, 0, cw, ch, Sprite.TRANS_ROT90, x, y + w - cw, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A scroll bar of height h at x, y for a list of total rows showing rows at a time.
     */
    public void drawScrollBar(int rows, int total, int index, int x, int y, int h) {
        fillOrOutlineRect(true, 1976378, x, y, 4, h);
        if (total <= rows || total <= 1) {
            return;
        }
        int thumb = Math.max(6, h * rows / total);
        fillOrOutlineRect(true, 16777215, x, y + (h - thumb) * index / (total - 1), 4, thumb);
    }

    /**
     * Width in pixels of a line of glyph codes drawn 12 wide (narrow codes 6).
     */
    static int textWidth(int[] codes) {
        int w = 0;
        for (int i = 0; i < codes.length; i++) {
            w += codes[i] < 46 ? 6 : 12;
        }
        return w;
    }

    /**
     * A window with a title and one row per label, the selected row highlighted.
     */
    public void drawMenu(int[] title, int[][] labels, int selected, int x, int y, int w, int h) {
        drawWindow(x, y, w, h);
        font.drawWordsCentered(graphics, title, x + w / 2, y + 4, 12, 16777215, 2);
        fillOrOutlineRect(true, 4862313, x + 1, y + 19 + selected * 18, w - 2, 14);
        for (int i = 0; i < labels.length; i++) {
            font.drawWords(graphics, labels[i], x + 8, y + 20 + i * 18, 12, 16777215);
        }
    }

    /**
     * A w x h window centred on the screen listing the labels, the selected one highlighted.
     */
    public void drawOptionMenu(int[][] labels, int selected, int w, int h) {
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        int top = y + (h - labels.length * 18) / 2 + 2;
        drawWindow(x, y, w, h);
        fillOrOutlineRect(true, 4862313, x + 1, top - 2 + selected * 18, w - 2, 14);
        for (int i = 0; i < labels.length; i++) {
            font.drawWords(graphics, labels[i], x + 13, top + i * 18, 12, 16777215);
        }
        drawCornerButtons(2);
    }

    /**
     * A one-line message in a window centred on the screen.
     */
    public void showMessage(int[] text) {
        int w = Math.min(228, textWidth(text) + 28);
        int h = 36;
        int y = (320 - h) / 2;
        drawWindow((240 - w) / 2, y, w, h);
        font.drawWordsCentered(graphics, text, 120, y + 12, 12, 16777215, 2);
    }

    /**
     * The three save slots: the title (save or load), each slot's label and the mission stored
     * in it, or the empty text. States -85 and -86 add the saving and saved messages.
     */
    public void drawSaveSlots(int selected) {
        boolean saving = state == -81 || state == -85 || state == -86;
        drawFramedBox(normalUiImages[0], panelX, panelY, panelWidth, 24, 4874399);
        font.drawWordsCentered(graphics, spriteIds[2][saving ? 0 : 1], panelX + panelWidth / 2, panelY + 6, 12, 16777215, 2);
        for (int i = 0; i < 3; i++) {
            int y = panelY + 25 + i * 61;
            drawFramedBox(normalUiImages[0], panelX, y, panelWidth, 60, i == selected ? 4862313 : 4874399);
            font.drawWords(graphics, spriteIds[2][7 + i], panelX + 12, y + 10, 12, 16777215);
            int[] text = spriteIds[2][4];
            if (slotIds[i] >= 0 && nameTables[4] != null && slotIds[i] < nameTables[4].length) {
                text = nameTables[4][slotIds[i]];
            }
            font.drawWords(graphics, text, panelX + 24, y + 34, 12, slotIds[i] >= 0 ? 16777215 : 9737364);
        }
        if (state == -85 || state == -86) {
            showMessage(spriteIds[2][state == -85 ? 5 : 6]);
        }
    }

    /**
     * An item's icon (image 18 at the gear's frame for gear, else image 15) and name; a negative
     * id draws the empty icon and the "nothing" text. Material ids (1000 and up) show their base
     * item.
     */
    void drawItemRow(int id, int x, int y, int color) {
        if (id < 0) {
            drawImageAt(normalUiImages[20], x, y, 13, 13, 0, 0);
            font.drawWords(graphics, spriteIds[8][5], x + 17, y + 1, 12, color);
            return;
        }
        int itemId = id >= 1000 ? GameData.materials[id - 1000].itemId : id;
        if (GameData.itemInfos[itemId].category == 11) {
            drawImageAt(normalUiImages[18], x, y, 13, 13, GameData.monsterTypes[GameData.itemInfos[itemId].gearIndex].iconFrame * 13, 0);
        } else {
            drawImageAt(normalUiImages[15], x, y, 13, 13, GameData.itemInfos[itemId].iconFrame * 13, 0);
        }
        font.drawWords(graphics, nameTables[2][itemId], x + 17, y + 1, 12, color);
    }

    /**
     * The title box and list box of a list screen; returns the rows that fit below top.
     */
    int drawListFrame(int[] title, int x, int y, int w, int h, int top, int total) {
        drawFramedBox(normalUiImages[0], x, y, w, 24, 4874399);
        if (title != null) {
            font.drawWordsCentered(graphics, title, x + w / 2, y + 6, 12, 16777215, 2);
        }
        drawFramedBox(normalUiImages[0], x, y + 25, w, h - 25, 4874399);
        int rows = Math.max(1, (h - 41 - top) / 18);
        visibleRows = rows;
        if (total > rows) {
            drawScrollBar(rows, total, itemCursor, x + w - 12, y + 33 + top, rows * 18 - 4);
        }
        return Math.min(rows, total - pageOffset);
    }

    /**
     * The worn items of a general (equipIds), one row each, itemCursor highlighted.
     */
    public void drawEquipList(int[] ids, int[] title, int style, int icons, int x, int y, int w, int h) {
        int rows = drawListFrame(title, x, y, w, h, 0, ids.length);
        fillOrOutlineRect(true, 4862313, x + 8, y + 33 + (itemCursor - pageOffset) * 18, w - 23, 14);
        for (int i = 0; i < rows; i++) {
            drawItemRow(ids[i + pageOffset], x + 10, y + 34 + i * 18, 16777215);
        }
    }

    /**
     * A list of Slots (icon, name, count) below a title, top pixels lower for a tab bar, with
     * itemCursor highlighted and the page at pageOffset.
     */
    public void drawSlotList(Vector list, int[] title, int style, int icons, int x, int y, int w, int h, int top) {
        int rows = drawListFrame(title, x, y, w, h, top, list.size());
        if (list.isEmpty()) {
            return;
        }
        fillOrOutlineRect(true, 4862313, x + 8, y + 33 + top + (itemCursor - pageOffset) * 18, w - 23, 14);
        for (int i = 0; i < rows; i++) {
            Slot slot = (Slot) list.elementAt(i + pageOffset);
            int ry = y + 34 + top + i * 18;
            drawItemRow(slot.id, x + 10, ry, 16777215);
            if (slot.id >= 0) {
                drawDigitsRight(slot.count, x + w - 16, ry + 3, 0, normalUiImages[8], graphics);
            }
        }
    }

    /**
     * A general's panel: portrait (/head/portraitId.png), name and level.
     */
    public void drawUnitHead(Monster unit, int x, int y, int w, int h) {
        drawFramedBox(normalUiImages[0], x, y, w, h, 4874399);
        if (unit.portraitId != headId) {
            headId = unit.portraitId;
            headImage = headId >= 0 ? loadImage("/head/" + headId + ".png") : null;
        }
        if (headImage != null) {
            drawImageAt(headImage, x + 6, y + 6, Math.min(64, headImage.getWidth()), Math.min(h - 12, headImage.getHeight()), 0, 0);
        }
        font.drawWords(graphics, nameTables[0][unit.monsterId], x + 77, y + 8, 12, 16777215);
        drawDigitsRight(unit.level, x + w - 10, y + 10, 0, normalUiImages[8], graphics);
    }

    /**
     * The general's panel with the names of its active skills.
     */
    public void drawUnitSkills(Monster unit, int x, int y, int w, int h) {
        drawUnitHead(unit, x, y, w, h);
        int count = Math.min(unit.targetCount + unit.targetTotal, (h - 28) / 15);
        for (int i = 0; i < count; i++) {
            font.drawWords(graphics, nameTables[3][unit.targetIds[i]], x + 77, y + 26 + i * 15, 12, 16777215);
        }
    }

    /**
     * One line of itemTables[table][id] in a strip w wide; a longer text scrolls through it.
     */
    public void drawItemDescription(int table, int id, int x, int y, int w) {
        int[] codes = itemTables[table][id];
        int width = textWidth(codes);
        int start = x;
        if (width > w) {
            start = x + w - (int) (loopCount * 2 % (width + w));
        }
        graphics.setClip(x, y, w, 13);
        font.drawWordsPacked(graphics, codes, start, y, 12, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Step (tick mod length) of animation anim of the sprite in spriteSheet slots (imgSlot,
     * sprSlot), drawn with its origin at x, y, mirrored if asked. Returns the next tick, 0 after
     * the last step.
     */
    public static int drawAnimatedFrame(int x, int y, int imgSlot, int sprSlot, int anim, int tick, boolean mirror) {
        SpriteSheet sheet = spriteSheet;
        if (sheet == null || sprSlot < 0 || imgSlot < 0 || sheet.frameData[sprSlot] == null || sheet.images[imgSlot] == null
                || anim < 0 || anim >= sheet.frameData[sprSlot].length) {
            return tick;
        }
        int length = sheet.getFrameParts(sprSlot, anim);
        if (length <= 0) {
            return tick;
        }
        int step = tick % length;
        if (step < 0) {
            step += length;
        }
        sheet.setFrame(anim);
        sheet.setPart(sprSlot, step);
        sheet.offsetX = x;
        sheet.offsetY = y;
        int[] frame = sheet.frameData[sprSlot][anim];
        int transform = frame[2];
        if (mirror) {
            frame[2] = SpriteSheet.transformTable[transform][Sprite.TRANS_MIRROR];
        }
        sheet.paintFrame(graphics, imgSlot, sprSlot);
        frame[2] = transform;
        graphics.setClip(0, 0, 240, 320);
        return step + 1 >= length ? 0 : step + 1;
    }

    /**
     * Draws the battle map (BattleScreen.terrain/heights at the current view) into bufferImage
     * as flat isometric tiles, raised by their height, back rows first.
     */
    public void renderBackgroundCache() {
        if (bufferGraphics == null) {
            return;
        }
        Graphics g = bufferGraphics;
        g.setClip(0, 0, bufferWidth, bufferHeight);
        g.setColor(0);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
        panelsDirty = true;
        if (BattleScreen.heights == null) {
            return;
        }
        int[] colors = {5275699, 7372944, 10066329, 3368601, 11573579, 6710835, 8947712, 12632256};
        for (int gx = BattleScreen.mapWidth - 1; gx >= 0; gx--) {
            for (int gy = 0; gy < BattleScreen.mapHeight; gy++) {
                int[] p = Monster.toScreen(gx, gy, 0, 0);
                int height = BattleScreen.heights[gy][gx];
                if (p[0] < -20 || p[0] > bufferWidth + 20 || p[1] < -10 || p[1] > bufferHeight + 10 + height * 10) {
                    continue;
                }
                int color = colors[BattleScreen.terrain[gy][gx] & 7];
                if (height == 0) {
                    color = 2236962;
                }
                int wall = height * 10;
                if (wall > 0) {
                    g.setColor((color >> 1) & 8355711);
                    g.fillTriangle(p[0] - 20, p[1], p[0], p[1] + 10, p[0], p[1] + 10 + wall);
                    g.fillTriangle(p[0] - 20, p[1], p[0] - 20, p[1] + wall, p[0], p[1] + 10 + wall);
                    g.setColor((color >> 2) & 4144959);
                    g.fillTriangle(p[0] + 20, p[1], p[0], p[1] + 10, p[0], p[1] + 10 + wall);
                    g.fillTriangle(p[0] + 20, p[1], p[0] + 20, p[1] + wall, p[0], p[1] + 10 + wall);
                }
                g.setColor(color);
                g.fillTriangle(p[0] - 20, p[1], p[0], p[1] - 10, p[0] + 20, p[1]);
                g.fillTriangle(p[0] - 20, p[1], p[0], p[1] + 10, p[0] + 20, p[1]);
                g.setColor((color >> 1) & 8355711);
                g.drawLine(p[0] - 20, p[1], p[0], p[1] - 10);
                g.drawLine(p[0], p[1] - 10, p[0] + 20, p[1]);
            }
        }
    }

    /**
     * Copies the background cache to the screen, shifted by scrollX, scrollY.
     */
    public void restoreBackground() {
        graphics.setClip(0, 0, 240, 320);
        if (bufferImage != null) {
            graphics.drawImage(bufferImage, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ======================================================================== sound

    /**
     * Plays /sound/id.mid (loop -1 repeats it) when sound is on; a failing player is dropped and
     * the game goes on silent.
     */
    public void playSound(int id, int loop) {
        if (!soundEnabled || id < 0) {
            return;
        }
        stopAllSounds();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + id + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loop == 0 ? 1 : loop);
            player.start();
        } catch (Throwable e) {
            System.out.println("sound " + id + ": " + e);
            stopAllSounds();
        }
    }

    public void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public void stopAllSounds() {
        stopSound();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ======================================================================== saved games

    /**
     * Reads which slots hold a game (slotIds) and where each resumes (transitions).
     */
    public void loadRecords() {
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
            transitions[i] = 0;
            byte[] data = readRecord(i);
            if (data != null && data.length > 0) {
                slotIds[i] = ((data[0] & 255) << 24) | ((data[1] & 255) << 16) | ((data[2] & 255) << 8) | (data[3] & 255);
                transitions[i] = data[4];
            }
        }
    }

    static byte[] readRecord(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (slot + 1 < store.getNextRecordID()) {
                return store.getRecord(slot + 1);
            }
        } catch (Exception e) {
            System.out.println("load " + slot + ": " + e);
        } finally {
            closeStore(store);
        }
        return null;
    }

    static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the game in slot (and as the last game, slot 3).
     */
    public void saveGame(int slot) {
        RecordStore store = null;
        try {
            byte[] data = saveState();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            while (store.getNextRecordID() <= 4) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(slot + 1, data, 0, data.length);
            store.setRecord(4, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("save " + slot + ": " + e);
        } finally {
            closeStore(store);
        }
        loadRecords();
    }

    /**
     * Loads the game stored in slot.
     */
    public void loadRecord(int slot) {
        saveSlot = slot;
        saveData = readRecord(slot);
        restoreState(saveData, saveSlot);
    }

    /**
     * The game as stored: slot header (mission, where it resumes), money, mission, map and
     * event, npc group, scene flag, camera, target tile and event, the world-map walker, the
     * generals, the bag and the recorded recipes.
     */
    byte[] saveState() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(currentMission);
        out.writeByte(canvas.currentScreen == canvas.world ? 2 : source);
        out.writeInt(Monster.money);
        out.writeInt(currentMission);
        out.writeShort(mapId);
        out.writeShort(eventId);
        out.writeInt(npcGroup);
        out.writeByte(source);
        out.writeInt(cameraX);
        out.writeInt(cameraY);
        out.writeInt(targetX);
        out.writeInt(targetY);
        out.writeShort(targetSlot);
        out.writeInt(actionState);
        out.writeInt(Walker.currentIndex);
        out.writeByte(Walker.selectedRegion);
        out.writeShort(units.size());
        for (int i = 0; i < units.size(); i++) {
            writeUnit(out, (Item) units.elementAt(i));
        }
        out.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            Slot slot = (Slot) items.elementAt(i);
            out.writeShort(slot.id);
            out.writeByte(slot.type);
            out.writeByte(slot.count);
        }
        int[][][] grid = canvas.menu.slotGrid;
        for (int part = 0; part < 4; part++) {
            int rows = grid == null ? 0 : grid[part].length;
            out.writeShort(rows);
            for (int i = 0; i < rows; i++) {
                out.writeInt(grid[part][i][0]);
                out.writeInt(grid[part][i][1]);
                out.writeInt(grid[part][i][2]);
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Puts back a game stored by saveState; null data leaves the game as it is. The data is
     * consumed (saveData is cleared).
     */
    public void restoreState(byte[] data, int slot) {
        if (data == null || data.length == 0) {
            return;
        }
        saveData = null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readInt();
            transitions[slot] = in.readByte();
            Monster.money = in.readInt();
            currentMission = in.readInt();
            mapId = in.readShort();
            eventId = in.readShort();
            npcGroup = in.readInt();
            sceneFlag = source = in.readByte();
            cameraSavedX = in.readInt();
            cameraSavedY = in.readInt();
            targetX = in.readInt();
            targetY = in.readInt();
            targetSlot = in.readShort();
            actionState = in.readInt();
            Walker.currentIndex = in.readInt();
            Walker.selectedRegion = in.readByte();
            units.removeAllElements();
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                readUnit(in);
            }
            items.removeAllElements();
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                Slot entry = new Slot();
                entry.id = in.readShort();
                entry.type = in.readByte();
                entry.count = in.readByte();
                items.addElement(entry);
            }
            int[][][] grid = canvas.menu.slotGrid;
            for (int part = 0; part < 4; part++) {
                int rows = in.readShort();
                for (int i = 0; i < rows; i++) {
                    int id = in.readInt();
                    int first = in.readInt();
                    int second = in.readInt();
                    for (int j = 0; grid != null && j < grid[part].length; j++) {
                        if (grid[part][j][0] == id) {
                            grid[part][j][1] = first;
                            grid[part][j][2] = second;
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A general: its id, then what play changes: the worn items, the stats that equipment and
     * level-ups change, the level (element) and the experience.
     */
    static void writeUnit(DataOutputStream out, Item item) throws IOException {
        out.writeShort(item.id);
        out.writeBoolean(item.usable);
        out.writeShort(item.mainEquip);
        out.writeShort(item.subEquip);
        out.writeByte(item.extraEquips.length);
        for (int i = 0; i < item.extraEquips.length; i++) {
            out.writeShort(item.extraEquips[i]);
        }
        int[] stats = {item.maxHp, item.maxMp, item.attack, item.defense, item.magicAttack, item.magicDefense, item.accuracy,
                item.evasion, item.speed, item.movement, item.attribute, item.luck, item.effect, item.element, item.experience};
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
    }

    /**
     * Reads a general back: its general.bin row (row = id) is loaded into units, then the stored
     * values replace what play changes.
     */
    void readUnit(DataInputStream in) throws IOException {
        short id = in.readShort();
        canvas.titleScreen.loadGeneral(id, id);
        Item item = (Item) units.lastElement();
        item.usable = in.readBoolean();
        item.mainEquip = in.readShort();
        item.subEquip = in.readShort();
        int extra = in.readByte();
        for (int i = 0; i < extra; i++) {
            short equip = in.readShort();
            if (i < item.extraEquips.length) {
                item.extraEquips[i] = equip;
            }
        }
        item.maxHp = (short) in.readInt();
        item.maxMp = (short) in.readInt();
        item.attack = (short) in.readInt();
        item.defense = (short) in.readInt();
        item.magicAttack = (short) in.readInt();
        item.magicDefense = (short) in.readInt();
        item.accuracy = (short) in.readInt();
        item.evasion = (short) in.readInt();
        item.speed = (byte) in.readInt();
        item.movement = (byte) in.readInt();
        item.attribute = (byte) in.readInt();
        item.luck = (short) in.readInt();
        item.effect = (byte) in.readInt();
        item.element = (byte) in.readInt();
        item.experience = (short) in.readInt();
    }

    // ======================================================================== event script
    // The runner: one command per call while the menu screen is in state -1 (GameScreen.updateFlow
    // calls it until scriptFinished, set after the last command). Command ids are the rows of
    // Event.getFieldTypes whose parameters fit (params[0] is each row's leading flag):
    //  3 {flag, block}  dialog block of /bin/dialog.bin in state -2 (portrait, name plate, text)
    //  4 {flag, block}  the block's first page centred, fading in and out (state -3)
    //  5 {flag, block}  the block's pages in a window, one a key (state -4)
    // 14 {flag, map, place, -, -, stage}  the scene: as the first command the loader opens it
    //                  (loadWorld, resetCamera); later in a script it is opened here
    // 17 {flag, frames}  a pause (state -11), black while more than 10 frames are left
    // 18 {flag, kind, id, amount}  kind 0: money; else item id (a material with its base item)
    // 24 {flag, mission}  that mission's battle follows the script (party list, then the battle)
    // 21 {back}  ends the script; back 1 returns to the world map, 0 leaves it to the caller
    // Other ids are passed over. A dialog brings the screen back to -1 when it ends.

    public void advanceScript() {
        if (argList == null || scriptPc >= argList.length) {
            scriptFinished = true;
            return;
        }
        Event command = argList[scriptPc++];
        if (command == null) {
            return;
        }
        int[] p = command.params;
        switch (command.id) {
        case 3:
            openDialog(p[1], (byte) -2);
            break;
        case 4:
            openDialog(p[1], (byte) -3);
            break;
        case 5:
            openDialog(p[1], (byte) -4);
            break;
        case 14:
            if (scriptPc > 1) {
                mapId = (short) p[1];
                eventId = (short) p[2];
                selectedStage = p[5];
                canvas.titleScreen.setPlayerPos(mapId, eventId);
                canvas.titleScreen.resetCamera();
            }
            break;
        case 17:
            animCounter = p[1];
            changeState((byte) -11);
            break;
        case 18:
            int id = p[2];
            if (p[1] == 0) {
                Monster.money += p[3];
            } else {
                if (id >= 1000) {
                    canvas.menu.addItem(id, 1, p[3]);
                    id = GameData.materials[id - 1000].itemId;
                }
                canvas.menu.addItem(id, GameData.itemInfos[id].slotType, p[3]);
            }
            break;
        case 24:
            targetSlot = (short) p[1];
            currentMission = p[1];
            actionState = 1;
            break;
        case 21:
            if (p[0] == 1) {
                targetSlot = -1;
                actionState = 0;
            }
            scriptPc = argList.length;
            break;
        default:
            break;
        }
    }

    /**
     * Entering a region with a target position (world map state 1): its event script, eventId of
     * /bin/event0.bin, whose command 14 names the scene the loader opens. subMode keeps the script
     * through the loader's reset of the menu screen (GameScreen.reset clears it at subMode 0).
     */
    void startRegionEvent() {
        subMode = state;
        new Event().loadEvent(targetSlot, 0);
    }

    void openDialog(int block, byte newState) {
        dialogState.pageText = dialogState.loadTileSets("/bin/dialog.bin", block);
        if (dialogState.pageText == null || dialogState.pageText.length == 0) {
            dialogState.pageText = null;
            return;
        }
        GameScreen menu = canvas.menu;
        GameScreen.pageIndex = 0;
        GameScreen.lineIndex = 0;
        menu.textOffset = 0;
        menu.textResult = 0;
        animCounter = 0;
        if (newState == -2) {
            menu.bannerImage = loadImage("/normalUI/28.png");
            menu.loadNextEntry();
        } else if (newState == -3) {
            // The centred page fades in through BitmapFont.palette, black to white.
            font.buildPalette(0, 16777215);
        }
        changeState(newState);
    }
}
