/**
 * Draws an animated sprite at a map position, while every instance shares one pending scroll
 * target through static fields. setShared stores a target and raises scrolling. stepTo and advance
 * draw using the shared offsets and hold the animation at frame 0 while scrolling is set. reset
 * then moves the instance onto the target and clears the scroll state.
 */
public class Scroller {
    int posX;
    int posY;
    int boundW;
    int boundH;
    int speed;
    int frame;

    static int offsetX;
    static int offsetY;

    static int targetX;
    static int targetY;
    static boolean scrolling;

    static int[] lastTarget = new int[2];
    static int[] lastPos = new int[2];

    /**
     * Both constructors also overwrite the shared target and lastTarget with the new position,
     * which replaces any target a setShared call left pending. This one uses default bounds of 302
     * by 302.
     */
    Scroller(int x, int y, int number) {
        this.posX = x;
        targetX = x;
        lastTarget[0] = this.posX;
        this.posY = y;
        targetY = y;
        lastTarget[1] = this.posY;
        this.frame = 0;
        this.speed = number;
        this.boundW = 302;
        this.boundH = 302;
    }

    Scroller(int x, int y, int id, int w, int h) {
        this.posX = x;
        targetX = x;
        lastTarget[0] = this.posX;
        this.posY = y;
        targetY = y;
        lastTarget[1] = this.posY;
        this.frame = 0;
        this.speed = id;
        this.boundW = w;
        this.boundH = h;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        lastTarget[0] = this.posX;
        this.posY = y;
        lastTarget[1] = this.posY;
        // The offsets are static, so this zeroes them for every instance.
        offsetY = 0;
        offsetX = 0;
    }

    public void update() {
        // Draws at the stored position with no offset, unlike stepTo and advance.
        int[] screenPos = Monster.toScreen(this.posX, this.posY, 0, 0);
        this.frame = GameRenderer.drawAnimatedFrame(screenPos[0], screenPos[1], this.boundW, this.boundH, this.speed, this.frame, false);
    }

    public void stepTo(int localX, int localY) {
        int[] screenPos = Monster.toScreen(localX, localY, offsetX, offsetY);

        if (scrolling)
            this.frame = 0;

        this.frame = GameRenderer.drawAnimatedFrame(screenPos[0], screenPos[1], this.boundW, this.boundH, this.speed, this.frame, false);
    }

    public void advance() {
        int[] screenPos = Monster.toScreen(this.posX, this.posY, offsetX, offsetY);
        // lastPos records this call's screen position, and lastTarget records the map position it
        // came from.
        lastPos = screenPos;
        lastTarget[0] = this.posX;
        lastTarget[1] = this.posY;

        if (scrolling)
            this.frame = 0;

        this.frame = GameRenderer.drawAnimatedFrame(screenPos[0], screenPos[1], this.boundW, this.boundH, this.speed, this.frame, false);
    }

    public static void setShared(int x, int y) {
        scrolling = true;
        targetX = x;
        targetY = y;
    }

    public void reset() {
        offsetY = 0;
        offsetX = 0;
        this.posX = targetX;
        this.posY = targetY;
        scrolling = false;
        lastTarget[0] = this.posX;
        lastTarget[1] = this.posY;
        // The screen position is recomputed with the offsets that were just zeroed.
        lastPos = Monster.toScreen(this.posX, this.posY, offsetX, offsetY);
    }
}
