import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game as it starts: GameMIDlet in the headless emulator, once per JVM. Every paint
 * waits for the test to let the next frame go, so a test steps the real game loop frame by frame
 * and reads or changes the game's state only while the loop stands still.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static final Semaphore go = new Semaphore(0);
    private static final Semaphore painted = new Semaphore(0);
    private static volatile boolean gated = true;
    private static BufferedImage screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Game() {
    }

    static synchronized void boot() throws Exception {
        if (GameCanvas.instance != null)
            return;
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
            if (!gated)
                return;
            screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
            painted.release();
            go.acquireUninterruptibly();
        });
        assertTrue("the game paints", painted.tryAcquire(10, TimeUnit.SECONDS));
    }

    // Lets n frames (paints) go.
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            go.release();
            assertTrue("the game paints", painted.tryAcquire(10, TimeUnit.SECONDS));
        }
    }

    // Steps frames until the condition holds, at most max of them; false if it never does.
    static boolean until(Condition c, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (c.holds())
                return true;
            frames(1);
        }
        return c.holds();
    }

    static void await(String what, Condition c, int max) throws Exception {
        assertTrue(what, until(c, max));
    }

    // A press and release, seen by the next frame.
    static void tap(int code) throws Exception {
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
        frames(1);
    }

    static void hold(int code, int n) throws Exception {
        GameCanvas.instance.keyPressed(code);
        frames(n);
        GameCanvas.instance.keyReleased(code);
    }

    // Stops gating for good, so the emulator can run on by itself.
    static void release() {
        gated = false;
        go.release(1000);
    }

    static BufferedImage shot() {
        return screen;
    }

    static Screen current() throws Exception {
        return (Screen) get(GameCanvas.class, null, "currentScreen");
    }

    static Object get(Object owner, String name) throws Exception {
        return get(owner.getClass(), owner, name);
    }

    static Object get(Class c, Object owner, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static int num(Class c, String name) throws Exception {
        return ((Number) get(c, null, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        set(owner.getClass(), owner, name, value);
    }

    static void set(Class c, String name, Object value) throws Exception {
        set(c, null, name, value);
    }

    private static void set(Class c, Object owner, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static GameScreen play() throws Exception {
        return (GameScreen) current();
    }

    static Level world() throws Exception {
        return (Level) get(play(), "world");
    }

    static Sprite player() throws Exception {
        return (Sprite) get(play(), "player");
    }

    // The title menu, as the game reaches it from any screen.
    static void toTitle() throws Exception {
        GameCanvas.goToScreen(2);
        await("the title menu opens", () -> current() instanceof GameplayScreen && GameCanvas.menuState == 0
                && GameCanvas.transitionState == 0, 300);
    }

    // The world map with levels 0 to furthest unlocked and level `selected` chosen, through continue or new game.
    static void toMap(int furthest, int selected) throws Exception {
        toTitle();
        GameCanvas.setSecondByte(38, furthest);
        GameCanvas.setSecondByte(0, selected);
        GameCanvas.goToScreen(6);
        await("the map opens", () -> current() instanceof GameScreen && num(play(), "phase") == 9
                && GameCanvas.transitionState == 0, 300);
    }

    // Plays level n from its start.
    static void toLevel(int n) throws Exception {
        toMap(n, n);
        tap(FIRE);
        await("the level starts", () -> num(play(), "phase") == 0 && num(play(), "level") == n
                && player() != null && GameCanvas.transitionState == 0, 300);
    }
}
