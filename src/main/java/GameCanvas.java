/*
 * Runs the game's MIDP canvas: a fixed-rate loop reads keys, switches and updates screens, and
 * paints each frame with an optional full-screen transition. Key events from the platform thread
 * are gathered into bit masks, and the loop snapshots them once per frame so screens can poll
 * presses and held keys. Save data lives in two slots of fixed-size int, short, byte and string
 * arrays, written to records as DataOutput fields in that order. A second thread animates a
 * loading bar while resources load. The menu code turns packed images into sprites, moves a cursor
 * over rows of entry ids, and opens help or credits dialogs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both Screen and Runnable: the main loop drives the current screen, while run() is the
 * loading-bar thread that startLoading() starts.
 */
public final class GameCanvas extends Canvas implements Screen, Runnable {
    /**
     * Only ever grows: sizeChanged keeps the largest width and height reported.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target frame length in milliseconds; 66 gives about 15 frames a second. Each screen switch
     * resets it to 66.
     */
    public static int frameDelay = 66;

    /**
     * Set when the loop switches to an unknown screen id; the loop then ends.
     */
    public static boolean finished = false;

    public static boolean suspended = false;

    public static boolean loaded = false;

    // Number of ints, shorts, bytes and strings stored in each save slot.
    public static final byte[] intCounts = {0, 0};

    /**
     * A record's field order and counts come from these arrays, so changing a count changes the
     * record layout and older records may fail to load.
     */
    public static final byte[] shortCounts = {0, 0};

    public static final byte[] byteCounts = {2, 39};

    public static final byte[] stringCounts = {0, 0};

    private static int[][] intValues = new int[][]{new int[0], new int[0]};

    public static short[][] shortValues = new short[][]{new short[0], new short[0]};

    /**
     * Slot 0 holds 2 bytes and slot 1 holds 39, matching byteCounts.
     */
    public static byte[][] byteValues = new byte[][]{new byte[2], new byte[39]};

    public static String[][] stringValues = new String[][]{new String[0], new String[0]};
    /**
     * Keys currently down, updated by keyPressed and keyReleased on the event thread.
     */
    private static int keysDown = 0;

    /**
     * Keys pressed since the last frame snapshot, even if already released.
     */
    private static int keysPressedEvent = 0;

    private static int keysReleasedEvent = 0;

    private static int keysHeldNow = 0;

    /**
     * Frame snapshot of presses; a key pressed and released within one frame still shows here
     * while keysHeldNow lacks it.
     */
    public static int keysPressedNow = 0;

    public static GameCanvas instance;

    private static Screen currentScreen = null;

    /**
     * Screen to build at the next loop step; -1 means none. Starts at 1 so the first screen is the
     * intro.
     */
    private static int nextScreenId = 1;

    /**
     * Value handed to screenId on the next frame before the screen's idle() call.
     */
    private static int pendingScreenId;

    public static int screenId;


    public static boolean needsDataLoad = true;

    public static int alphaLevels;

    /**
     * Frame count of each transition style, indexed by transitionType 0 to 6.
     */
    private static final byte[] transitionSteps = {8, 10, 10, 8, 8, 16, 16};

    public static int transitionState = 0;
    private static final int TRANS_ACTIVE = 2;
    private static final int TRANS_FADEIN = 1;
    private static int transitionType = -2;
    /**
     * Evaluated once at class load; since transitionType starts at -2 this is true, so
     * startTransition picks a new style on each call.
     */
    private static boolean transitionTypeUnset = transitionType == -2;
    /**
     * Steps the current transition takes; transitionProgress runs from 0 up to it, one step per
     * paint.
     */
    private static byte transitionLength;
    private static byte transitionProgress;

    public static int transitionColor = 0xFF000000;

    private static boolean loading = false;

    private static int loadProgress = 0;

    public static boolean showOverlay = true;

    public static Decal[] sprites = new Decal[0];

    /**
     * An entry equal to cursorKeys[i] opens menu row i. Its length also sets the row count of
     * menuRows.
     */
    private static byte[] cursorKeys = {-1, -1};

    /**
     * Rows of menu entry ids; entry ids double as indexes into sprites.
     */
    public static byte[][] menuRows;

    private static byte menuType;

    public static String creditsText;

    public static SpeechBubble dialog = null;

    private static byte cursorRow;

    private static byte cursorCol;

    public static byte menuState;

    public static byte pendingMenuState;

    private static boolean saveRequested = false;

    public static Image[] buttonImages;

    private static String[] dialogTexts;

    private static Image logoImage;

    public static int menuCenterX;

    public static int menuCenterY;

    private static int bobAmount;

    /**
     * Resets a slot to zeros and empty strings, used when its record cannot be read.
     */
    private static void clearData(int slot) {
        int i;
        for (i = 0; i < intCounts[slot]; i++)
            intValues[slot][i] = 0;
        for (i = 0; i < shortCounts[slot]; i++)
            shortValues[slot][i] = 0;
        for (i = 0; i < byteCounts[slot]; i++)
            byteValues[slot][i] = 0;
        for (i = 0; i < stringCounts[slot]; i++)
            stringValues[slot][i] = "";
    }

    /**
     * Reads the slot's record in the same order saveData writes it: ints, shorts, bytes, then UTF
     * strings. Returns false when no record exists or when the record runs short, which raises an
     * IOException.
     */
    public static boolean loadData(int slot) {
        byte[] rec;
        if ((rec = GameUtil.readRecord(slot)) == null)
            return false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
            int i;
            for (i = 0; i < intCounts[slot]; i++)
                intValues[slot][i] = in.readInt();
            for (i = 0; i < shortCounts[slot]; i++)
                shortValues[slot][i] = in.readShort();
            for (i = 0; i < byteCounts[slot]; i++)
                byteValues[slot][i] = in.readByte();
            for (i = 0; i < stringCounts[slot]; i++) {
                stringValues[slot][i] = in.readUTF();
                stringValues[slot][i] = "";
            }
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serialises the slot with DataOutputStream, big-endian, then stores the bytes via
     * GameUtil.writeRecord; a slot with 2 bytes gives a 2-byte record. An IOException leaves the
     * stored record unchanged.
     */
    public static void saveData(int slot) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        try {
            int i;
            for (i = 0; i < intCounts[slot]; i++)
                o.writeInt(intValues[slot][i]);
            for (i = 0; i < shortCounts[slot]; i++)
                o.writeShort(shortValues[slot][i]);
            for (i = 0; i < byteCounts[slot]; i++)
                o.writeByte(byteValues[slot][i]);
            for (i = 0; i < stringCounts[slot]; i++)
                o.writeUTF(stringValues[slot][i]);
            o.close();
            byte[] rec = out.toByteArray();
            out.close();
            GameUtil.writeRecord(slot, rec);
        } catch (IOException e) {
        }
    }

    /**
     * Reads from save slot 0; idx must be below byteCounts[0].
     */
    public static byte getFirstByte(int idx) {
        return byteValues[0][idx];
    }

    public static byte getSecondByte(int idx) {
        return byteValues[1][idx];
    }

    /**
     * Stores into slot 1 only in memory; saveData(1) must run to persist it. The value is cut to a
     * byte, so 300 becomes 44.
     */
    public static void setSecondByte(int idx, int val) {
        byteValues[1][idx] = (byte) val;
    }

    // Maps a device key code to its bit in the key masks.
    private static final int keyToFlag(int code) {
        // Digit codes 48 to 57 ('0' to '9') take bits 0 to 9, '#' bit 10 and '*' bit 11; the other
        // codes take higher bits, several codes sharing one bit.
        switch (code) {
            case -50:
                return 4194304;
            case -31:
                return 67108864;
            case -30:
            case -9:
                return 33554432;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            case -8:
                // A mask of two bits, 67108864 plus 2097152, so this code sets both flags at once.
                return 69206016;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
        }
        // Unmapped codes yield the sign bit, so they still set a flag distinct from every mapped
        // one.
        return Integer.MIN_VALUE;
    }

    /**
     * Synchronized with updateKeys so a press is never lost between the snapshot and the reset of
     * the event masks.
     */
    public final synchronized void keyPressed(int keyCode) {
        int flag = keyToFlag(keyCode);
        keysPressedEvent |= flag;
        keysDown |= flag;
    }

    /**
     * Clears the held bit but leaves any press recorded this frame, so a quick tap still
     * registers.
     */
    public final synchronized void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        keysReleasedEvent |= flag;
        keysDown &= ~flag;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Called once per frame by the loop; copies the event masks into the frame snapshot and starts
     * a fresh event window.
     */
    private final synchronized void updateKeys() {
        keysPressedNow = keysPressedEvent;
        keysHeldNow = keysDown;
        keysPressedEvent = 0;
        keysReleasedEvent = 0;
    }

    /**
     * Drops every key state; the loop calls it during transitions and loading so input then is
     * discarded.
     */
    public static final void clearKeys() {
        keysPressedEvent = 0;
        keysDown = 0;
        keysReleasedEvent = 0;
        keysPressedNow = 0;
        keysHeldNow = 0;
    }

    public static final boolean isKeyPressed(int bit) {
        return (keysPressedNow & bit) != 0;
    }

    public static final boolean isKeyHeld(int bit) {
        return (keysHeldNow & bit) != 0;
    }

    /**
     * True when the key was pressed this frame or is still held.
     */
    public static final boolean isKeyAny(int bit) {
        return ((keysPressedNow | keysHeldNow) & bit) != 0;
    }

    /**
     * Stores the canvas in instance, which startLoading and refresh use to repaint; construct it
     * before either is called.
     */
    public GameCanvas() {
        instance = this;
    }

    public final void update() {
    }

    public final void idle() {
    }

    /**
     * Runs once while needsDataLoad is set, bumping GameUtil.loadTarget by 2 after each step for
     * the loading bar. Slot 0 is saved even after a good load, slot 1 only when it had to be
     * cleared.
     */
    private static void loadAllData() {
        if (needsDataLoad) {
            startLoading();
            GameUtil.loadTarget += 2;
            if (!loadData(0))
                clearData(0);
            saveData(0);
            GameUtil.loadTarget += 2;
            if (!loadData(1)) {
                clearData(1);
                saveData(1);
            }
            GameUtil.loadTarget += 2;
            needsDataLoad = false;
        }
    }

    /**
     * Keeping the maxima means a smaller reported size never shrinks the drawing area.
     */
    public final synchronized void sizeChanged(int w, int h) {
        screenWidth = Math.max(screenWidth, w);
        screenHeight = Math.max(screenHeight, h);
    }

    /**
     * Acts only on a change; on resume it drops keys held when the canvas was hidden.
     */
    private static void setSuspended(boolean flag) {
        if (suspended == flag)
            return;
        if (!(suspended = flag))
            clearKeys();

    }

    public static final void fillScreen(Graphics g, int col) {
        g.setColor(col);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void setClipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Main loop: blocks the calling thread until finished is set or an exception escapes, which
     * ends the loop silently.
     */
    public final void runGameLoop() {
        Display display = Display.getDisplay(GameUtil.midlet);
        display.setCurrent(this);
        setFullScreenMode(true);
        // Saved for code that needs to know how many alpha levels the display supports.
        alphaLevels = display.numAlphaLevels();

        // Records the full-screen size before the first frame is built.
        sizeChanged(getWidth(), getHeight());
        try {
            while (!finished) {
                long t = System.currentTimeMillis();
                // Input is read only when no transition or loading is running; otherwise keys are
                // cleared every frame.
                if (transitionState == 0 && !loading)
                    updateKeys();
                else
                    clearKeys();
                // A screen switch waits until the covering phase ends, so the old screen stays
                // visible under the cover and the new one appears during the fade-in.
                if (transitionState != TRANS_ACTIVE && !loading) {
                    // Tearing down before building: the old screen and menu sprites are dropped
                    // and garbage collected before the new screen allocates.
                    if (nextScreenId >= 0) {
                        currentScreen = null;
                        resetMenu();
                        GameUtil.collectGarbage(8);
                        frameDelay = 66;
                        // The intro (id 1) is built before save data is loaded; every other screen
                        // loads it first.
                        if (nextScreenId != 1)
                            loadAllData();
                        screenId = -1;
                        switch (nextScreenId) {
                            case 2:
                                currentScreen = new GameplayScreen();
                                break;
                            case 1:
                                currentScreen = new IntroScreen();
                                break;
                            case 6:
                                currentScreen = new GameScreen();
                                break;
                            // Any other id, for example 0 from goToScreen(0), ends the game:
                            // finished is set, a cover starts, and the loop returns.
                            default:
                                finished = true;
                                startTransition(TRANS_ACTIVE);

                                return;
                        }
                        nextScreenId = -1;
                    }
                    // pendingScreenId starts at 0, so the first screen receives screenId 0 and one
                    // idle() on its first frame. Afterwards -1 means nothing is queued.
                    if (pendingScreenId >= 0) {
                        screenId = pendingScreenId;
                        pendingScreenId = -1;
                        currentScreen.idle();
                    }
                    currentScreen.update();
                }
                repaint();
                serviceRepaints();
                GameUtil.ticks++;
                // Sleeps the remainder of the frame, at least 1 ms; with frameDelay 66 and 20 ms
                // of work it sleeps 46 ms.
                Thread.sleep(Math.max(frameDelay - (System.currentTimeMillis() - t), 1L));
            }
        } catch (Exception e) {
        }
    }

    private static void startCover() {
        startTransition(TRANS_ACTIVE);
    }

    /**
     * A transitionType of -1 turns transitions off: the state drops to 0 and progress stays as it
     * was.
     */
    private static final void startTransition(int state) {
        if (transitionType == -1) {
            transitionState = 0;
            return;
        }
        transitionState = state;
        transitionProgress = 0;
        if (transitionTypeUnset)
            transitionType = GameUtil.randomInt(0, 6);
        // Length comes from the style just chosen, e.g. 8 steps for style 0 or 16 for styles 5 and
        // 6.
        transitionLength = transitionSteps[transitionType];
    }

    /**
     * Switches screens behind a cover; pendingScreenId 0 makes the new screen's first frame call
     * idle() with screenId 0.
     */
    public static final void goToScreen(int id) {
        requestScreenAndReset(id, 0);
    }

    private static void requestScreen(int id, int pendingId) {
        nextScreenId = id;
        pendingScreenId = pendingId;
    }

    private static void requestScreenAndReset(int id, int pendingId) {
        requestScreen(id, pendingId);
        startCover();
    }

    /**
     * Sets the next screenId without a transition; the current screen gets idle() at the start of
     * the next frame.
     */
    public static final void queueScreen(int id) {
        pendingScreenId = id;
    }

    public static final void queueScreenNow(int id) {
        pendingScreenId = id;
        startCover();
    }

    /**
     * Resets progress and starts the run() thread; loading stays true until that thread reaches
     * 100, and the loop skips screen updates until then.
     */
    public static void startLoading() {
        GameUtil.loadTarget = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Draws a bar inset by an eighth of the width on each side: a black 6-pixel frame, a white
     * 4-pixel inner strip, and a 2-pixel fill scaled by loadProgress percent.
     */
    private static void drawLoading(Graphics g) {
        int left = screenWidth >> 3;
        GameUtil.fillRect(g, 0 + left, 0 + (screenHeight >> 1) - 3,
                screenWidth - (left << 1), 6, 0xFF000000);
        GameUtil.fillRect(g, 0 + left + 1, 0 + (screenHeight >> 1) - 2,
                screenWidth - (left + 1 << 1), 4, 0xFFFFFFFF);
        GameUtil.fillRect(g, 0 + left + 2, 0 + (screenHeight >> 1) - 1,
                (screenWidth - (left + 2 << 1)) * loadProgress / 100, 2, 0xFF602400);
    }

    // Animates the loading bar towards the current load target.
    public final void run() {
        // Eases loadProgress towards GameUtil.loadTarget by a quarter of the gap each frame, at
        // least 1, never passing the target; from 0 towards 40 it goes 10, 17, 22 and so on.
        long t = System.currentTimeMillis();
        // Runs until progress hits 100, so some code must raise loadTarget to 100 or the bar and
        // the loading flag never finish.
        while (loadProgress < 100) {
            if (GameUtil.loadTarget >= 100)
                loadProgress = 100;
            else {
                // Subtraction binds before the shift, so this is (target - progress) >> 2.
                loadProgress += Math.max(1, GameUtil.loadTarget - loadProgress >> 2);
                if (loadProgress > GameUtil.loadTarget)
                    loadProgress = GameUtil.loadTarget;
            }
            repaint();
            serviceRepaints();
            try {
                t = System.currentTimeMillis() - t;
                Thread.sleep(Math.max(1L, frameDelay - t));
            } catch (InterruptedException i) {
            }
            t = System.currentTimeMillis();
        }
        // Clearing this lets the main loop resume screen updates and input.
        loading = false;
    }

    /**
     * Paints the current screen, the overlay sprites, then the transition on top, and advances the
     * transition one step per paint. While loading, only the loading bar is drawn.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFF000000);
        int x = 0, y = 0;
        int actualScreenHeight = screenHeight;
        int actualScreenWidth = screenWidth;
        if (actualScreenHeight < screenHeight) {
            y = screenHeight - actualScreenHeight >> 1;
            g.fillRect(0, 0, screenWidth, y);
            g.fillRect(0, actualScreenHeight + y, screenWidth, screenHeight - actualScreenHeight - y);
        }
        if (actualScreenWidth < screenWidth) {
            x = screenWidth - actualScreenWidth >> 1;
            g.fillRect(0, y, x, actualScreenHeight);
            g.fillRect(x + actualScreenWidth, y, screenWidth - actualScreenWidth - x, actualScreenHeight);
        }
        setClipToScreen(g);
        int size;
        if (loading)
            drawLoading(g);
        else {
            if (currentScreen != null)
                currentScreen.paint(g);
            if (showOverlay)
                drawSprites(g);
            int i;

            // During TRANS_ACTIVE each style covers more as progress grows; during TRANS_FADEIN it
            // uses length minus progress, so the same shape uncovers.
            if (transitionState != 0) {

                switch (transitionType) {
                    default:
                        transitionState = 0;
                        break;
                    case 0:
                        // Style 0: a square centred in each 16-pixel cell; with length 8 and
                        // progress 4 while covering, size is 16*4/8 = 8.
                        size = 16 * (transitionState == TRANS_ACTIVE ? transitionProgress : transitionLength - transitionProgress) / transitionLength;
                        for (int row = screenHeight / 16; row >= 0; row--)
                            for (int col = screenWidth / 16; col >= 0; col--)
                                GameUtil.fillRect(g, x + 16 * col + (16 - size) / 2, y + 16 * row + (16 - size) / 2, size, size, transitionColor);

                        break;
                    case 1:
                        // Style 1: bars close from top and bottom, each reaching (height+1)/2 at
                        // full progress so they meet.
                        i = (screenHeight + 1) * (transitionState == TRANS_ACTIVE ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                        GameUtil.fillRect(g, x, y, screenWidth, i, transitionColor);
                        GameUtil.fillRect(g, x, y + screenHeight - i, screenWidth, i, transitionColor);
                        break;
                    case 2:
                        i = (screenWidth + 1) * (transitionState == TRANS_ACTIVE ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                        GameUtil.fillRect(g, x, y, i, screenHeight, transitionColor);
                        GameUtil.fillRect(g, x + screenWidth - i, y, i, screenHeight, transitionColor);
                        break;
                    case 3:
                        // Style 3: a full-screen fill whose alpha is 255*progress/length over
                        // transitionColor's RGB.
                        GameUtil.fillRect(g, 0, 0, screenWidth, screenHeight,
                                ((255 * (transitionState == TRANS_ACTIVE ? transitionProgress : transitionLength - transitionProgress) / transitionLength) << 24) | (transitionColor & 0xFFFFFF));

                        break;
                    case 4:
                        if (transitionState == TRANS_FADEIN) {
                            // Style 4: an ellipse up to 1.5 times the screen size
                            // (3w*progress/(2*length)), large enough to cover the corners.
                            i = (screenWidth + (screenWidth << 1)) * (transitionLength - transitionProgress) / (transitionLength << 1);
                            size = (screenHeight + (screenHeight << 1)) * (transitionLength - transitionProgress) / (transitionLength << 1);
                        } else {
                            i = (screenWidth + (screenWidth << 1)) * transitionProgress / (transitionLength << 1);
                            size = (screenHeight + (screenHeight << 1)) * transitionProgress / (transitionLength << 1);
                        }
                        g.setColor(transitionColor);
                        g.fillArc(x + (screenWidth - i >> 1), y + (screenHeight - size >> 1), i, size, 0, 360);
                        break;
                    case 5:
                        // Style 5: horizontal stripes a tenth of the height tall, plus one more
                        // when the height does not divide by 10.
                        int stripes = 10;
                        if ((size = screenHeight / 10) * 10 < screenHeight)
                            stripes++;
                        for (i = 0; i <= stripes; i++) {
                            // Stripe i starts growing i steps late; with size 20, 10 stripes and
                            // length 16, stripe 10 at progress 13 has c = 20*3/6 = 10, half its
                            // height.
                            int c = size * (transitionProgress - i) / (transitionLength - stripes);
                            if (transitionState == TRANS_FADEIN) {
                                GameUtil.fillRect(g, x, y + c + i * size, screenWidth, size - c, transitionColor);
                            } else {
                                GameUtil.fillRect(g, x, y + i * size, screenWidth, c, transitionColor);
                            }
                        }
                        break;
                    case 6:
                        // Style 6: the same staggered stripes as style 5, turned vertical.
                        stripes = 10;
                        if ((size = screenWidth / 10) * 10 < screenWidth)
                            stripes++;
                        for (i = 0; i <= stripes; i++) {
                            int c = size * (transitionProgress - i) / (transitionLength - stripes);
                            if (transitionState == TRANS_FADEIN) {
                                GameUtil.fillRect(g, x + c + i * size, y, size - c, screenHeight, transitionColor);
                            } else {
                                GameUtil.fillRect(g, x + i * size, y, c, screenHeight, transitionColor);
                            }
                        }
                }
                // After the covering phase, startTransition(TRANS_FADEIN) restarts progress and
                // may pick a new style; after fade-in the state returns to 0.
                if (transitionProgress >= transitionLength) {
                    if (transitionState == TRANS_ACTIVE) {
                        startTransition(TRANS_FADEIN);
                    } else {
                        transitionState = 0;
                    }
                } else {
                    transitionProgress++;
                    if (transitionProgress > transitionLength)
                        transitionProgress = transitionLength;
                }
            }
        }
    }

    // Repaints at once.
    public static void refresh() {
        instance.repaint();
        instance.serviceRepaints();
    }

    public final void hideNotify() {
        setSuspended(true);
    }

    /**
     * Resumes and clears keys so presses made while hidden are not seen.
     */
    public final void showNotify() {
        setSuspended(false);
        clearKeys();
    }

    /**
     * Appends to the end, so the sprite's index is the count before the call; menu code relies on
     * these indexes.
     */
    private static void addSprite(Decal spr) {
        int del = sprites.length;
        sprites = Decal.resize(sprites, del, 1);
        sprites[del] = spr;
    }

    /**
     * Sets the sprite's size and anchored frame, then adds it.
     */
    public static final void addSpriteAt(Decal spr, int width, int height, int x, int y, int areaWidth, int areaHeight, int anchor) {
        spr.setSize(width, height);
        spr.setFrame(x, y, areaWidth, areaHeight, anchor);
        addSprite(spr);
    }

    public static final void clearSprites() {
        sprites = new Decal[0];
    }

    private static Decal findSprite(int id) {
        int idx;
        if ((idx = indexOfSprite(id)) < 0)
            return null;
        else
            return sprites[idx];
    }

    /**
     * Searches from the end, so with duplicate ids the most recently added sprite wins; returns -1
     * when none matches.
     */
    private static int indexOfSprite(int id) {
        Decal s;
        for (int i = sprites.length - 1; i >= 0; i--)
            if ((s = sprites[i]).id == id)
                return i;
        return -1;
    }

    private static void clearSpriteFlags() {
        for (int i = sprites.length - 1; i >= 0; i--)
            sprites[i].visible = false;
    }

    public static final boolean canSave() {
        return false;
    }

    /**
     * Draws from last to first, so sprites added earlier end up on top.
     */
    private static final void drawSprites(Graphics g) {
        for (int i = sprites.length - 1; i >= 0; i--)
            sprites[i].draw(g);
    }

    /**
     * Builds the menu sprites and text. When cur is greater than del it also advances the loading
     * bar; del 0 starts the loader. With del 0 and cur 100 the target goes +5, +30, +30 and
     * finally 100.
     */
    public static void enterMenu(int type, int del, int cur) {
        boolean loading;
        if (loading = (cur - del) > 0) {
            if (del == 0)
                startLoading();
            GameUtil.loadTarget += 5 * (cur - del) / 100;
        }
        int centerY;
        // Type 0 sits the menu 32 pixels above the bottom; other types centre it.
        if (type == 0) {
            menuCenterX = 0 + (screenWidth >> 1);
            centerY = 0 + screenHeight - 32;
        } else {
            menuCenterX = 0 + (screenWidth >> 1);
            centerY = 0 + (screenHeight >> 1);
        }
        menuCenterY = centerY;
        pendingMenuState = 0;
        menuType = (byte) type;
        // The cursor starts on the row matching the menu type, which initMenuGrid fills.
        cursorRow = menuType;
        cursorCol = 0;
        if (loading)
            GameUtil.loadTarget += 30 * (cur - del) / 100;
        // Images are loaded by index from the open pak: 0 to 15 for entries and arrows, 16 logo,
        // 17 and 18 background tiles, 19 help text.
        GameUtil.loadPak("/menu.pak");
        Image btnImages[] = new Image[16];
        for (int i = btnImages.length - 1; i >= 0; i--)
            btnImages[i] = GameUtil.loadImage(i);
        logoImage = GameUtil.loadImage(16);
        buttonImages = new Image[2];
        buttonImages[0] = GameUtil.loadImage(17);
        buttonImages[1] = GameUtil.loadImage(18);
        dialogTexts = new String[2];
        dialogTexts[0] = GameUtil.bytesToString(GameUtil.readTextBytes(19));
        GameUtil.releaseTemp();

        // Help text is entry 0 and credits text entry 1; creditsText must be set before this call.
        dialogTexts[1] = creditsText;
        // A failure to read the extra help resource keeps the help text without it.
        try {
            dialogTexts[0] = new StringBuffer().append(dialogTexts[0]).append("\n\n").append(GameUtil.bytesToString(GameUtil.readResource("/help"))).toString();
        } catch (Exception e) {
        }
        GameUtil.loadPak("/button.pak");
        Image frames = GameUtil.loadImage(4);
        Image fg = GameUtil.loadImage(1);
        GameUtil.releaseTemp();
        if (loading)
            GameUtil.loadTarget += 30 * (cur - del) / 100;
        GameUtil.collectGarbage(8);
        int width = logoImage.getWidth();
        int height = logoImage.getHeight();
        // Sprites 0 to 14 hold the entry images with ids 0, -1, ... -14, all sized to the logo and
        // centred on the menu.
        for (int i = 0; i < 15; i++) {
            Decal spr = new Decal(-i, btnImages[i]);
            addSpriteAt(spr, width, height, menuCenterX, menuCenterY, 0, 0, 3);
        }
        // Both arrows sit left of centre with different anchors; updateMenu later moves them
        // beside sprite 0.
        int arrowX = (width >> 1) + 6;
        width = btnImages[15].getWidth();
        height = btnImages[15].getHeight();
        Decal spr = new Decal(8, btnImages[15]);
        addSpriteAt(spr, width, height, menuCenterX - arrowX, menuCenterY, 0, 0, 10);
        spr = new Decal(9, btnImages[15]);
        addSpriteAt(spr, width, height, menuCenterX - arrowX, menuCenterY, 0, 0, 6);
        // Sprite 16, the second arrow (id 9), gets layer 2.
        sprites[sprites.length - 1].layer = 2;
        spr = new Decal(1, frames);
        // Sprites 17 and 18 (ids 1 and 2) are the full-screen frame and foreground images.
        addSpriteAt(spr, frames.getWidth(), frames.getHeight(), 0, 0, screenWidth, screenHeight, 36);
        spr = new Decal(2, fg);
        addSpriteAt(spr, fg.getWidth(), fg.getHeight(), 0, 0, screenWidth, screenHeight, 40);
        // Only the row for the current menuType is filled; the other stays null.
        menuRows = new byte[cursorKeys.length][];

        initMenuGrid();
        if (loading)
            GameUtil.loadTarget = cur;
    }

    public static void resetMenu() {
        menuRows = null;
        logoImage = null;
        dialogTexts = null;
        clearSprites();
    }

    /**
     * Type 0 row is [1, 0, 2, 6] when slot 1 byte 38 is positive, else [0, 2, 6]; type 1 row is
     * [7, 5, 8, 2].
     */
    private static void initMenuGrid() {
        byte rows[];
        int top;
        switch (menuType) {
            case 0:
                if (getSecondByte(38) > 0) {
                    menuRows[0] = (rows = new byte[4]);
                    rows[0] = 1;
                    rows[1] = 0;
                    rows[2] = 2;
                    top = 3;
                    rows[top] = 6;
                } else {
                    menuRows[0] = (rows = new byte[3]);
                    rows[0] = 0;
                    rows[1] = 2;
                    top = 2;
                    rows[top] = 6;
                }
                break;
            case 1:

                menuRows[1] = (rows = new byte[4]);
                rows[0] = 7;
                rows[1] = 5;
                rows[2] = 8;
                top = 3;
                rows[top] = 2;
                break;
        }
    }

    /**
     * Entry 2 opens help (state 1), entry 3 credits (state 2), entry 6 calls goToScreen(0), which
     * ends the game.
     */
    private static void handleMenuAction(int id) {
        switch (id) {
            case 2:
                pendingMenuState = 1;
                break;

            case 3:
                pendingMenuState = 2;
                break;

            case 6:
                goToScreen(0);
                break;

            default:
                break;
        }
    }

    /**
     * Hides every sprite, then shows the frame and foreground as asked and, when buttons is set,
     * the selected entry and both arrows.
     */
    private static final void setSpriteVisibility(boolean spr1, boolean spr2, boolean buttons) {
        clearSpriteFlags();
        findSprite(1).visible = spr1;
        findSprite(2).visible = spr2;
        if (buttons) {
            // The entry id under the cursor is used directly as a sprite index.
            sprites[menuRows[cursorRow][cursorCol]].visible = true;
            findSprite(8).visible = true;
            findSprite(9).visible = true;
        }
    }

    /**
     * Runs one menu frame and returns -1 normally, -2 when going back from the top row, or the id
     * of an entry that triggered handleMenuAction. State changes take effect on the next call
     * through pendingMenuState.
     */
    public static int updateMenu() {
        // Entering a state rebuilds the visible sprites and any dialog.
        if (pendingMenuState >= 0) {
            menuState = pendingMenuState;
            pendingMenuState = -1;
            dialog = null;
            switch (menuState) {
                case 0:
                    setSpriteVisibility(true, true, true);
                    break;

                case 1:
                    setSpriteVisibility(false, true, false);
                    dialog = new SpeechBubble(0, screenWidth - 28, screenHeight - 28 - 22,
                            0xFF602400, 0, 0, 0);
                    dialog.setText(dialogTexts[0]);
                    break;

                case 2:
                    setSpriteVisibility(false, true, false);
                    dialog = new SpeechBubble(2, screenWidth - 28, screenHeight - 28 - 22,
                            0xFF602400, 0, 0, 0);
                    dialog.setText(dialogTexts[1]);
                    dialog.mode = 3;
                    break;
            }
        }
        int res = -1;
        switch (menuState) {
            case 0:
                // Arrows bob with a sine of the tick count, offset 2 pixels from the item.
                bobAmount = 2 + (MathUtil.sin(GameUtil.ticks << 12) * 2 >> 8);
                Decal fg = sprites[0];
                Decal larrow = sprites[0xf];
                Decal rarrow = sprites[0x10];
                larrow.x = (short) (fg.x - larrow.width - bobAmount);
                rarrow.x = (short) (fg.x + fg.width + bobAmount);
                // Back is bit 0x20000, or selecting entry 4.
                if (isKeyPressed(0x20000) || menuRows[cursorRow][cursorCol] == 4 && isKeyPressed(0x50020)) {
                    if (saveRequested) {
                        saveRequested = false;
                        saveData(0);
                    }
                    // Back on the menu's own row returns -2 for the caller to handle.
                    if (cursorRow == menuType)
                        res = -2;
                    else {
                        // Go back to the row holding the entry that opened this one.
                        boolean ok = false;
                        for (int i = 0; i < menuRows.length; i++)
                            if (menuRows[i] != null) {
                                for (byte p = 0; p < menuRows[i].length; p++)
                                    if (menuRows[i][p] == cursorKeys[cursorRow]) {
                                        cursorRow = (byte) i;
                                        cursorCol = p;
                                        ok = true;
                                        break;
                                    }
                                if (ok) {
                                    pendingMenuState = 0;
                                    break;
                                }
                            }
                    }
                } else if (isKeyPressed(32832)) {
                    // Right (bits 32768 and 64) moves the cursor forward, wrapping from the last
                    // entry to the first.
                    cursorCol++;
                    if (cursorCol >= menuRows[cursorRow].length)
                        cursorCol = 0;
                    pendingMenuState = 0;
                } else if (isKeyPressed(16400)) {
                    cursorCol--;
                    if (cursorCol < 0)
                        cursorCol = (byte) (menuRows[cursorRow].length - 1);
                    pendingMenuState = 0;
                } else if (isKeyPressed(0x50020)) {
                    // Select (0x50020) opens the row linked through cursorKeys if one exists;
                    // otherwise it acts on the entry.
                    boolean ok = false;
                    for (int i = 0; i < cursorKeys.length; i++)
                        if (menuRows[cursorRow][cursorCol] == cursorKeys[i])
                            if (menuRows[i] != null) {
                                cursorRow = (byte) i;
                                cursorCol = 0;
                                ok = true;
                                break;
                            }
                    pendingMenuState = 0;
                    if (!ok)
                        handleMenuAction(res = menuRows[cursorRow][cursorCol]);
                }
                break;

            // In help and credits the dialog scrolls, and back returns to the menu.
            case 1:
            case 2:
                dialog.update();
                if (isKeyPressed(0x20000)) {
                    pendingMenuState = 0;
                    break;
                }
                break;
        }
        return res;
    }

    /**
     * Draws the menu background and logo; in states 1, 2 and 7 it also draws the dialog, which
     * must be set.
     */
    public static void drawMenu(Graphics g) {
        switch (menuState) {
            case 0:
            case 3:
            case 4:
                // Only menu type 1 paints the tiled background; type 0 draws over what the screen
                // painted.
                if (menuType == 1) {

                    fillScreen(g, 0xFFF2D57F);

                    GameUtil.drawBackground(g, buttonImages[0], buttonImages[1], 0, 0, screenWidth, screenHeight);
                }
                if (showOverlay)
                    GameUtil.drawImageAligned(g, logoImage,
                            menuCenterX, menuCenterY + 2, 0, 0, 0, 3);
                return;

            case 1:
            case 2:

                fillScreen(g, 0xFFF2D57F);

                GameUtil.drawBackground(g, buttonImages[0], buttonImages[1], 0, 0, screenWidth, screenHeight);

                // Header image from sprite 2 or 3, aligned in a strip 28 pixels tall, matching the
                // dialog height set in updateMenu.
                GameUtil.drawImageAligned(g, sprites[menuState == 1 ? 2 : 3].image, 0, 0, screenWidth, 28, 0, 3);
                break;

            case 5:
            case 6:
                return;

            case 7:

                fillScreen(g, 0xFFF2D57F);

                GameUtil.drawBackground(g, buttonImages[0], buttonImages[1], 0, 0, screenWidth, screenHeight);
                break;

            default:
                return;
        }
        // Dialog is drawn at offset (14, 28), below the header strip.
        dialog.draw(g, 7 << 1, 7 << 2);
    }
}
