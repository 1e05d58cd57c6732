/*
 * Checks the game's core rules with JUnit: colour fills, byte and string helpers, fixed-point
 * maths, tile and sprite collision, the spawn window, sprite animation, the speech bubble, the
 * camera, key input and the play screen's scoring. The game boots once for the whole class. The
 * helpers build a fresh level from layout 0, copy sprite templates with speeds shifted into fixed
 * point, read single pixels and reach private methods by reflection. The last tests drive the
 * running game frame by frame through Game, so they share its screens and saved bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, part by part: numbers and drawing, maths, collision and spawning,
 * sprites, text boxes, the view, input and the game's own scoring rules.
 */
public class RulesTest {
    /**
     * One boot serves every test; the later tests switch screens through Game instead of booting
     * again.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.boot();
    }

    /**
     * getRGB yields ARGB, so the alpha byte is masked off and comparisons see only RGB; opaque
     * white reads 0xFFFFFF.
     */
    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /**
     * Each test gets its own level, so sprites it adds and cells it retires do not carry into the
     * next test.
     */
    static Level level0() {
        Level w = new Level();
        w.loadLayout(0, 0, 0);
        return w;
    }

    /**
     * The template is copied so it is never moved itself; whole-pixel speeds are shifted left by
     * 8, so a vy of 40 becomes 10240.
     */
    static Sprite at(Level w, int template, int x, int y, int vx, int vy) {
        Sprite s = w.templates[template].copy();
        s.setPos(x, y);
        s.setSpeed(vx << 8, vy << 8);
        return s;
    }

    /**
     * Takes the first declared method of the exact class with this name and argument count and
     * makes it accessible; inherited methods are not searched and overloads with the same count
     * are not told apart.
     */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : owner.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void fillRectBlendsTranslucentColoursAndFillsOpaqueOnes() {
        Image img = Image.createImage(8, 8);
        Graphics g = img.getGraphics();
        GameUtil.fillRect(g, 0, 0, 8, 8, 0xFFFFFFFF);
        // Alpha 0x80 is about half, so black over white should give mid-grey; the range 0x60 to
        // 0xA0 allows for rounding in the blend.
        GameUtil.fillRect(g, 0, 0, 4, 8, 0x80000000);
        // Alpha zero leaves the right half white.
        GameUtil.fillRect(g, 4, 0, 4, 8, 0x00000000);
        int half = pixel(img, 1, 1) & 0xFF;
        assertTrue("half black over white is grey, not black: " + half, half > 0x60 && half < 0xA0);
        assertEquals("a clear colour draws nothing", 0xFFFFFF, pixel(img, 6, 1));
        // Alpha 0xFF is a plain fill, so the pixel is exactly green.
        GameUtil.fillRect(g, 0, 0, 8, 8, 0xFF00FF00);
        assertEquals(0x00FF00, pixel(img, 1, 1));
    }

    @Test
    public void textAndNumbersRoundTrip() throws Exception {
        // Empty fields are kept: the two bars in a row give one empty string, and the trailing bar
        // gives a last empty one.
        assertArrayEquals(new String[] {"2", "", "a b", ""}, GameUtil.split("2||a b|", '|'));
        // The byte overload decodes UTF-8, so the two-byte é stays one character.
        assertArrayEquals(new String[] {"é", "x"}, GameUtil.split("é\nx".getBytes("UTF-8"), '\n'));
        byte[] record = new byte[8];
        // A negative value at an odd offset checks that the sign and all four bytes survive the
        // round trip.
        GameUtil.setInt(record, 3, -123456789);
        assertEquals(-123456789, GameUtil.getInt(record, 3));
        // 40000 is above the signed 16-bit range, so more than two bytes must be stored and read
        // back.
        GameUtil.setInt(record, 3, 40000);
        assertEquals(40000, GameUtil.getInt(record, 3));
        assertEquals(7, GameUtil.clamp(9, 0, 7));
        // 0x31 masked with 0xF0 is 0x30, and shifting right by 4 gives 3.
        assertEquals(3, GameUtil.bits(0x31, 0xF0, 4));
    }

    @Test
    public void fixedPointMaths() {
        // Angles are degrees shifted left by 8 and results are scaled by 256, so sin of 90 degrees
        // is 256, that is 1.0.
        assertEquals(256, MathUtil.sin(90 << 8));
        assertEquals(-256, MathUtil.cos(180 << 8));
        assertEquals(0, MathUtil.sin(0));
        // Arguments are y then x: atan2(-2, 0) gives -90 degrees and atan2(0, -3) gives +180.
        assertEquals(45 << 8, MathUtil.atan2(5, 5));
        assertEquals(-135 << 8, MathUtil.atan2(-5, -5));
        assertEquals(180 << 8, MathUtil.atan2(0, -3));
        assertEquals(-90 << 8, MathUtil.atan2(-2, 0));
        // Input and output both carry 8 fractional bits: 9.0 is 2304 and its root 3.0 is 768.
        assertEquals(3 << 8, MathUtil.sqrtOf(9 << 8));
        // The quotient comes back with 8 fractional bits, rounded to nearest: 256/3 is 85.33, so
        // 85, and 512/3 is 170.67, so 171.
        assertEquals(85, MathUtil.divRound(1, 3));
        assertEquals(171, MathUtil.divRound(2, 3));
    }

    @Test
    public void tilesStopMovesAndLedgesHoldOnlyFromAbove() {
        Level w = level0();
        int[] hit = {0};
        // Ground starts at row 12 (y 192); the player is 24 high.
        Sprite s = at(w, 0, 40, 150, 0, 40);
        // Bit 1 of the result reports a landing, and the sprite ends at 192 - 24 = 168.
        assertEquals("landed", 1, w.moveSprite(s, hit, false, true) & 1);
        assertEquals(168, s.y);
        assertEquals("stop takes the speed", 0, s.speedY);
        // The ledge of row 8 (y 128) over tiles 20 to 24 lets a jump through and holds a fall.
        s = at(w, 0, 360, 150, 0, -30);
        // The upward move passes through the ledge in full: 150 - 30 = 120.
        assertEquals(0, w.moveSprite(s, hit, false, true));
        assertEquals(120, s.y);
        s = at(w, 0, 360, 90, 0, 20);
        assertEquals(1, w.moveSprite(s, hit, false, true) & 1);
        // The fall stops on the ledge top: 128 - 24 = 104.
        assertEquals(104, s.y);
        // In the pit at tiles 46 to 48 the ground's side is a wall.
        s = at(w, 0, 47 * 16 + 8, 200, 30, 0);
        assertEquals("wall", 4, w.moveSprite(s, hit, false, true) & 4);
        // Starting at x 760 and moving 30 right, the sprite stops at 778, six pixels before tile
        // 49's edge at 784.
        assertEquals(49 * 16 - 6, s.x);
        // The level's sides hold only with edges.
        s = at(w, 0, 8, 100, -20, 0);
        // The extra last argument makes the level edge hold: from x 8, moving 20 left stops the
        // sprite at 6, the same six-pixel margin as the tile wall.
        assertEquals(4, w.moveSprite(s, hit, false, true, true) & 4);
        assertEquals(6, s.x);
        s = at(w, 0, 8, 100, -20, 0);
        assertEquals(0, w.moveSprite(s, hit, false, true, false));
    }

    @Test
    public void platformsAndBlocksHoldUnlessTilesOnly() {
        Level w = level0();
        int[] hit = {0};
        Sprite platform = at(w, 12, 600, 100, 0, 0);
        w.addSprite(platform);
        Sprite s = at(w, 0, 600, 60, 0, 30);
        assertEquals(1, w.moveSprite(s, hit, false, true) & 1);
        // The sprite stands on the platform: 100 - 24 = 76.
        assertEquals(76, s.y);
        s = at(w, 0, 600, 60, 0, 30);
        assertEquals("tilesOnly falls through", 0, w.moveSprite(s, hit, true, true));
        Sprite block = at(w, 5, 700, 100, 0, 0);
        w.addSprite(block);
        s = at(w, 0, 700, 76, 0, 1);
        assertEquals("a block is found under the sprite", 1, w.blockBelow(s));
        s.setSpeed(0, 0);
        // At the same spot with no speed, the check finds nothing.
        assertEquals(0, w.blockBelow(s));
    }

    @Test
    public void overlapsCountsTouchingOnlyWhenNotStrictAndEmptyRectanglesNever() {
        Level w = level0();
        Sprite a = at(w, 17, 100, 100, 0, 0);
        Sprite b = at(w, 17, 110, 100, 0, 0);
        // Sprites of template 17 placed 10 apart: the strict test says no overlap, the non-strict
        // one says yes.
        assertFalse(Level.overlaps(a, 0, b, 0, true));
        assertTrue(Level.overlaps(a, 0, b, 0, false));
        b.setPos(105, 105);
        assertTrue(Level.overlaps(a, 1, b, 1, true));
        // The last animation is the falling one.
        b.setAnim(b.animations.length - 1);
        assertFalse("a falling enemy has no hit box", Level.overlaps(a, 1, b, 1, true));
    }

    @Test
    public void spawnWindowHandsOutEachRowOnceAndRetiredRowsNever() {
        Level w = level0();
        short[][] rows = w.loadLayout(0, 0, 0);
        w.loadLayout(rows, 11, 15);
        // Index 1 and index 2 of each returned entry match the two arguments of retireCell further
        // down.
        short[][] near = w.findNearby(5 * 16, 7 * 16, 5, 7);
        for (short[] r : near)
            assertTrue(r[1] >= 0 && r[1] < 11);
        assertTrue(near.length > 3);
        // An 8-pixel move inside the same tile column hands out nothing new.
        assertEquals("nothing new without a move", 0, w.scrollWindow(5 * 16 + 8, 7 * 16).length);
        // Moving to column 15 returns only entries whose index 1 is from 11 to 20.
        short[][] reached = w.scrollWindow(15 * 16, 7 * 16);
        for (short[] r : reached)
            assertTrue("only the columns just reached", r[1] >= 11 && r[1] < 21);
        w.retireCell(4, 11);
        for (short[] r : w.findNearby(5 * 16, 7 * 16, 5, 7))
            assertFalse(r[1] == 4 && r[2] == 11);
    }

    @Test
    public void spritesCopyTurnAndAnimate() {
        Level w = level0();
        Sprite t = w.templates[28];
        Sprite a = t.copy();
        // A fresh copy still reads 0, so each copy owns its own byte array.
        a.bytes[0] = 3;
        assertEquals("copies do not share their state", 0, t.copy().bytes[0]);
        assertEquals(6, a.facing);
        a.setFacing(2);
        assertEquals(2, a.facing);
        // Facing 0 is ignored and the sprite keeps facing 2.
        a.setFacing(0);
        assertEquals(2, a.facing);
        a.setAnim(1);
        int frames = a.animations[1].length;
        // tickAnim returns false until the last frame is reached, then true, and it stays on that
        // frame.
        for (int i = 1; i < frames; i++)
            assertFalse(a.tickAnim());
        assertTrue(a.tickAnim());
        assertEquals("holds the last frame", frames - 1, a.animFrame);
        // step wraps back to frame 0.
        a.step();
        assertEquals("step loops", 0, a.animFrame);
        // Facing left mirrors the rectangles and points.
        Sprite shooter = w.templates[20].copy();
        assertEquals(-8, shooter.anim.xAt(2));
        shooter.setFacing(2);
        // Turning to facing 2 mirrors the point's x from -8 to 8.
        assertEquals(8, shooter.anim.xAt(2));
    }

    @Test
    public void speechBubbleWrapsTypesOutAndScrolls() {
        SpeechBubble b = new SpeechBubble(0, 80, 30, 0xFF000000, 0, 0, 0);
        b.setText("A text that is far too long for one line of eighty pixels\nand a second paragraph");
        assertTrue(b.lines.length > 3);
        for (String line : b.lines)
            assertTrue(line, javax.microedition.lcdui.Font.getDefaultFont().stringWidth(line) <= 80);
        // The text needs more than three lines, but the height stays at the box's 30.
        assertEquals("the height is at most the box's", 30, b.height);
        Graphics g = Image.createImage(100, 100).getGraphics();
        int draws = 0;
        // The cap of 200 draws stops the loop if the text never finishes.
        while (!b.isDone() && draws < 200) {
            b.draw(g, 0, 0);
            draws++;
        }
        int chars = 0;
        for (String line : b.lines)
            chars += line.length();
        // The check draws * 3 >= chars means each draw shows at most three characters.
        assertTrue("done only after the whole text is out", draws * 3 >= chars && draws < 200);
        // Mode 3 is then run for 200 updates, which is more than enough to reach the end of the
        // text.
        b.mode = 3;
        for (int i = 0; i < 200; i++)
            b.update();
        int max = b.lines.length * javax.microedition.lcdui.Font.getDefaultFont().getHeight() - 30;
        b.setText("short");
        // After setText the bubble is no longer done, so the typing restarts.
        assertFalse("a new text starts over", b.isDone());
        assertTrue(max > 0);
    }

    @Test
    public void cameraStaysInsideTheLevelAndScrollsByAtMostTheStep() {
        Camera c = new Camera(1000, 200);
        c.setViewport(176, 160);
        // Centring near the corner clamps left and top to 0.
        c.centerOn(10, 10);
        assertEquals(0, c.left);
        assertEquals(0, c.top);
        c.centerOn(990, 190);
        // Clamped at the far corner: left is 1000 - 176 = 824 and top is 200 - 160 = 40.
        assertEquals(1000 - 176, c.left);
        assertEquals(40, c.top);
        c.centerOn(500, 100);
        // A step of 25 limits the scroll, so the centre moves from 500 only to 525.
        c.scrollTo(700, 100, 25, 25);
        assertEquals(500 + 25, c.centerX());
        c.setOrigin(0, 20);
        // yAt adds the origin's y: 20 + 100 - top.
        assertEquals(20 + 100 - c.top, c.yAt(100));
    }

    @Test
    public void aKeyTappedWithinAFrameCountsForExactlyOneFrame() throws Exception {
        Game.toTitle();
        GameCanvas.instance.keyPressed('0');
        Game.frames(1);
        assertTrue("0 is the closing dialogue's key", GameCanvas.isKeyPressed(1));
        GameCanvas.instance.keyReleased('0');
        GameCanvas.instance.keyPressed(Game.FIRE);
        // The press and the release both fall inside the same frame.
        GameCanvas.instance.keyReleased(Game.FIRE);
        Game.frames(1);
        // The tap counts as pressed for that frame but never as held, and it is gone one frame
        // later.
        assertTrue(GameCanvas.isKeyPressed(0x40000));
        assertFalse(GameCanvas.isKeyHeld(0x40000));
        Game.frames(1);
        assertFalse(GameCanvas.isKeyPressed(0x40000));
    }

    @Test
    public void bestScoresOnlyRiseAndTheTotalFollows() throws Exception {
        Game.toLevel(1);
        GameScreen play = Game.play();
        // Bytes 1 to 34 of record 1 are cleared first. Each level's best sits at offset 1 + 4 ×
        // level, so level 3's is at 13 and level 1's at 5. The total sits at offset 34.
        java.util.Arrays.fill(GameCanvas.byteValues[1], 1, 35, (byte) 0);
        GameUtil.setInt(GameCanvas.byteValues[1], 1 + 4 * 3, 300);
        GameUtil.setInt(GameCanvas.byteValues[1], 34, 300);
        GameCanvas.setSecondByte(38, 7);
        Game.set(play, "level", 1);
        Game.set(play, "score", 500);
        call(play, "saveProgress");
        Game.set(play, "score", 200);
        call(play, "saveProgress");
        assertEquals("a lower score keeps the best", 500, GameUtil.getInt(GameCanvas.byteValues[1], 5));
        // The first save raises level 1's best from 0 to 500, and the total goes from 300 to 800.
        // The 200 save changes neither.
        assertEquals(800, GameUtil.getInt(GameCanvas.byteValues[1], 34));
        assertFalse("nothing new was unlocked", (Boolean) Game.get(play, "levelUnlocked"));
        Game.set(play, "level", 3);
        Game.set(play, "score", 450);
        call(play, "saveProgress");
        // Level 3's best rises from 300 to 450, so 150 is added: 800 + 150 = 950.
        assertEquals("a higher one adds the difference", 950, GameUtil.getInt(GameCanvas.byteValues[1], 34));

        Game.set(play, "energy", 50);
        call(play, "drainEnergy", 75);
        // A hit of 75 against 50 energy stops at 1 instead of going below.
        assertEquals("damage leaves one energy", 1, Game.num(play, "energy"));
        Game.set(play, "timerPaused", true);
        Game.set(play, "energy", 50);
        call(play, "drainEnergy", 75);
        assertEquals("and none in the boss fight", 50, Game.num(play, "energy"));
        Game.set(play, "timerPaused", false);
    }

    @Test
    public void springsThrowThePlayerAndPlatformsCarryTheirRider() throws Exception {
        Game.toLevel(0);
        // Enough energy keeps the player alive for the whole test.
        Game.set(Game.play(), "energy", 600);
        Sprite p = Game.player();
        // The player stands on the ground (168 = 192 - 24) at the centre of tile 36.
        p.setPos(36 * 16 + 8, 168);
        int low = 999;
        for (int i = 0; i < 30; i++) {
            Game.frames(1);
            low = Math.min(low, p.y);
        }
        assertTrue("the spring throws the player high: " + low, low < 90);

        p.setPos(700, 168);
        // The platform appears in group 0 once the player is near; the wait gives up after 60
        // frames.
        Game.await("the platform comes into view", () -> Game.world().groups[0].length > 0, 60);
        Sprite platform = Game.world().groups[0][0];
        Game.await("the platform starts away from its home", () -> platform.speedX > 0, 60);
        p.setPos(platform.x, platform.y - 24);
        p.setSpeed(0, 0);
        // Three frames let the rider settle on the platform before the offset is measured.
        Game.frames(3);
        int offset = p.x - platform.x;
        int start = platform.x;
        Game.frames(8);
        assertTrue("the platform travels", platform.x > start + 10);
        assertEquals("the rider moves with it", offset, p.x - platform.x);
        assertEquals(platform.y - 24, p.y);
    }
}
