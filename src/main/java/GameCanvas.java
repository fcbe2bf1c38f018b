/*
 * Runs the game as a full-screen canvas on a fixed 240x320 area. start() launches a thread whose
 * run() loop calls tick() about every 40 ms, until pause() clears gameThread. Each tick updates
 * currentScreen unless paused, repaints when GameRenderer.repaintPending is set, and ends the app
 * once exitRequested is set. Key events pass through mapKeyCode and go to currentScreen.
 * hideNotify pauses the game and a mapped -6 key resumes it. The screen size and several
 * GameRenderer statics are shared with the screens.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable {
    boolean ready;

    GameAppBase app;

    Thread gameThread;

    private long elapsedTime;

    private long startTime;

    public int frameCount = 0;

    static int screenHeight;

    static int screenWidth;

    public GameRenderer currentScreen = null;

    GameScreen menu = null;

    BattleScreen world = null;

    Hud hud = null;

    GameLoader titleScreen = null;

    boolean paused = false;

    private static Random random = new Random();

    boolean exitRequested = false;

    /**
     * Returns a value from min to max inclusive, and needs max >= min; e.g. randomInt(0, 4) takes
     * a non-negative int modulo 5, which gives 0..4, then adds 0.
     */
    public static int randomInt(int min, int max) {
        int sign = random.nextInt();
        if (sign < 0) {
            // -(sign + 1) is never negative, not even for Integer.MIN_VALUE
            sign = -(sign + 1);
        }
        return sign % (max + 1 - min) + min;
    }

    /**
     * The title loader is the first current screen; the static width and height are set here
     * before any screen uses them.
     */
    protected GameCanvas(GameAppBase app) {
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        this.app = app;
        titleScreen = new GameLoader();
        titleScreen.setMain(this);
        currentScreen = titleScreen;
        GameRenderer.screenMode = 0;
        titleScreen.setStepCount((byte) 4);
        titleScreen.enterScene((GameRenderer) null, (byte) 0, (byte) 0, (byte) -101);
    }

    protected void showNotify() {
        if (paused) {
        }
    }

    protected void hideNotify() {
        paused = true;
        // The music stops with the game; -6 starts it again.
        currentScreen.stopAllSounds();
    }

    /**
     * The Graphics goes into the static GameRenderer.graphics so screens draw through it. The
     * pause box is 26 px high and centred, so it starts at y = (320 - 26) / 2 = 147.
     */
    protected void paint(Graphics g) {
        GameRenderer.graphics = g;
        if (paused) {
            currentScreen.drawBorderBox(0, (screenHeight - 26) / 2, screenWidth, 26);
            GameRenderer.font.drawWordsCentered(g, GameRenderer.otherTexts[6], screenWidth / 2, (screenHeight - 12) / 2, 12, 0, 2);
        } else {
            currentScreen.paintScreen();
        }
        g = null;
    }

    /**
     * Moving startTime back by the time stored in pause() lets elapsed time carry on across a
     * pause instead of restarting from zero.
     */
    public void start() {
        startTime = System.currentTimeMillis() - elapsedTime;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * run() compares its own thread with gameThread, so setting it to null ends the loop after the
     * current iteration.
     */
    public void pause() {
        elapsedTime = System.currentTimeMillis() - startTime;
        gameThread = null;
    }

    public void tick() {
        if (currentScreen == null) {
            return;
        }
        // While paused the screens stand still and only the pause box is painted.
        if (!paused) {
            currentScreen.update();
        }
        if (GameRenderer.repaintPending) {
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
        }
        // Set again after every tick, so the next tick repaints unless something clears the flag
        // first.
        GameRenderer.repaintPending = true;
        if (exitRequested) {
            pause();
            app.notifyDestroyed();
        }
        ++frameCount;
        // Wraps the counter to 0 before it can overflow.
        if (frameCount >= Integer.MAX_VALUE) {
            frameCount = 0;
        }
    }

    protected void keyPressed(int k) {
        // While paused, only a key that maps to -6 resumes the game and flags a full redraw; any
        // other key, even while paused, still goes to the screen.
        if (mapKeyCode(k) == -6 && paused == true) {
            paused = false;
            GameRenderer.dirty = GameRenderer.needsBackground = GameRenderer.needsRedraw = true;
            if (GameRenderer.soundEnabled) {
                currentScreen.playSound(GameRenderer.nextScene, -1);
            }
        } else {
            currentScreen.handleKey(mapKeyCode(k));
        }
    }

    protected void keyRepeated(int k) {
        if (paused == false) {
            currentScreen.handleKey(mapKeyCode(k));
        }
    }

    protected void keyReleased(int k) {
        if (paused == false) {
            currentScreen.onKeyReleased(mapKeyCode(k));
        }
    }

    /**
     * Folds two key sets onto one code: the negative codes and the ASCII digits '2', '8', '4' and
     * '6' become 8, 4, 2 and 1, while '*', '5' and '#' join -6 and -7. Unlisted codes pass through
     * unchanged.
     */
    private int mapKeyCode(int key) {
        switch (key) {
            case -1:
            case 50:
                return 8;
            case -2:
            case 56:
                return 4;
            case -3:
            case 52:
                return 2;
            case -4:
            case 54:
                return 1;
            case -6:
            case -5:
            case 42:
            case 53:
                return -6;
            case -7:
            case 35:
                return -7;
        }
        return key;
    }

    /**
     * Keeps looping only while this thread is still gameThread, so start() after pause() leaves
     * exactly one running loop.
     */
    public void run() {
        Thread me = Thread.currentThread();
        try {
            while ((me == gameThread)) {
                GameRenderer.loopCount += 1L;
                long before = System.currentTimeMillis();
                tick();
                long dtime = System.currentTimeMillis() - before;
                // keep a frame time of about 40 ms
                if (dtime < 40L) {
                    synchronized (this) {
                        // Waiting on this with a timeout acts as a sleep; e.g. a 15 ms tick waits
                        // 25 ms more, while a tick of 40 ms or more only yields.
                        this.wait(40L - dtime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
