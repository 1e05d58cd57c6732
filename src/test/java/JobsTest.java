/*
 * Plays each thing a player can do through the one game that Game boots, stepping real frames and
 * reading or setting the game's private fields by reflection only while the loop stands still.
 * Helpers pick menu entries by moving the cursor, and write progress straight into row 1 of
 * GameCanvas.byteValues before saving it, so a test can start from any unlocked level. All tests
 * share one running game and its record stores: each reaches its starting screen through
 * Game.toTitle, toMap or toLevel, and the After method clears the two purchase bytes so no test
 * starts with either one bought.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test for each thing the game lets a player do, played through the running game from the
 * screen where a player meets it.
 */
public class JobsTest {
    @BeforeClass
    public static void start() throws Exception {
        // Game.boot returns at once when GameCanvas.instance already exists, so the emulator
        // starts only once even if more test classes call it.
        Game.boot();
    }

    @After
    public void unpaid() {
        // Tests set these bytes to -1 to mark a bought continue (index 1) and a bought way past
        // level 0's end (index 0); clearing and saving them keeps one test's purchase from
        // reaching the next.
        GameCanvas.byteValues[0][0] = 0;
        GameCanvas.byteValues[0][1] = 0;
        GameCanvas.saveData(0);
    }

    // The sprite index of the selected menu entry: 0 new game, 1 continue, 2 help, 5 map, 6 exit,
    // 7 resume, 8 main menu.
    static int selected() throws Exception {
        // menuRows and the cursor are private statics, so they are read by reflection; the entry
        // is the byte at the cursor's row and column.
        byte[][] rows = (byte[][]) Game.get(GameCanvas.class, null, "menuRows");
        return rows[Game.num(GameCanvas.class, "cursorRow")][Game.num(GameCanvas.class, "cursorCol")];
    }

    static void choose(int entry) throws Exception {
        // Eight taps bound the search, and the assertion fails the test when the entry never comes
        // up rather than letting fire land on the wrong one.
        for (int i = 0; i < 8 && selected() != entry; i++)
            Game.tap(Game.RIGHT);
        assertEquals(entry, selected());
        Game.tap(Game.FIRE);
    }

    static boolean menuIsUp() throws Exception {
        // Tests wait for all three: rows built, no transition running and loading false, before
        // pressing a key in the menu.
        return GameCanvas.menuRows != null && GameCanvas.transitionState == 0
                && !(Boolean) Game.get(GameCanvas.class, null, "loading");
    }

    static int state() throws Exception {
        // Game.play casts the current screen to GameScreen, so these throw while any other screen
        // is current.
        return Game.num(Game.play(), "state");
    }

    static int phase() throws Exception {
        return Game.num(Game.play(), "phase");
    }

    static int best(int level) {
        // Level 2's best, for example, is read at offset 9.
        return GameUtil.getInt(GameCanvas.byteValues[1], 1 + level * 4);
    }

    static void progress(int furthest, int bestOfEach) {
        // Zeroing the row first leaves the best of every level past furthest at 0; progress(3,
        // 500) writes 500 at offsets 1, 5, 9 and 13 and the total 2000 at offset 34.
        java.util.Arrays.fill(GameCanvas.byteValues[1], (byte) 0);
        for (int i = 0; i <= furthest; i++)
            GameUtil.setInt(GameCanvas.byteValues[1], 1 + i * 4, bestOfEach);
        GameUtil.setInt(GameCanvas.byteValues[1], 34, bestOfEach * (furthest + 1));
        GameCanvas.setSecondByte(38, furthest);
        // Saving puts the progress in the record store, where the reload test reads it back.
        GameCanvas.saveData(1);
    }

    // Shoots the level's guardian ten times from close by, with lives and energy kept up.
    static void beatGuardian(int level) throws Exception {
        Game.toLevel(level);
        Game.set(Game.play(), "weaponLevel", (byte) 2);
        Game.set(Game.play(), "lives", 99);
        Sprite guardian = null;
        int x = 0;
        // The last line starting "obj 28 " wins; its third field is a tile column, and times 16
        // gives the guardian's x in pixels.
        for (String line : GameUtil.split(GameUtil.bytesToString(GameUtil.readResource("/level" + level + ".txt")), '\n'))
            if (line.startsWith("obj 28 "))
                x = Integer.parseInt(GameUtil.split(line, ' ')[2]) * 16;
        Game.player().setPos(x - 100, 100);
        // Each round holds fire for ten frames and lets go for one, refills energy to 300, and
        // looks for the guardian in group 5 again, since it only turns up there once it has come;
        // at most 60 rounds, ending when bossMode turns true.
        for (int i = 0; i < 60 && !(Boolean) Game.get(Game.play(), "bossMode"); i++) {
            GameCanvas.instance.keyPressed(Game.FIRE);
            Game.frames(10);
            GameCanvas.instance.keyReleased(Game.FIRE);
            Game.frames(1);
            Game.set(Game.play(), "energy", 300);
            for (Sprite s : Game.world().groups[5])
                if (s.kind == 28)
                    guardian = s;
        }
        assertNotNull("the guardian came", guardian);
        assertTrue("ten hits stop the guardian", (Boolean) Game.get(Game.play(), "bossMode"));
        assertTrue(guardian.bytes[0] <= 0);
    }

    @Test
    public void titleMenuCyclesContinuesStartsAnewAndShowsHelp() throws Exception {
        progress(3, 500);
        Game.toTitle();
        // With furthest 3 saved, the menu opens on continue (1) rather than new game.
        assertEquals("continue comes first once a level is unlocked", 1, selected());
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // Four taps right must meet exactly new game, continue, help and exit, in whatever order
        // right cycles them.
        for (int i = 0; i < 4; i++) {
            seen.add(selected());
            Game.tap(Game.RIGHT);
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(0, 1, 2, 6)), seen);
        choose(1);
        Game.await("continue opens the map", () -> Game.current() instanceof GameScreen && phase() == 9, 300);
        // Continue keeps the furthest level at 3; new game further down resets it to 0 and clears
        // level 0's best and the total.
        assertEquals(3, GameCanvas.getSecondByte(38));

        Game.toTitle();
        choose(2);
        Game.await("help opens", () -> GameCanvas.menuState == 1 && GameCanvas.dialog != null, 100);
        assertTrue(GameCanvas.dialog.lines.length > 10);
        // The help text is taller than its box, so holding down for 20 frames moves its private
        // scroll off 0.
        Game.hold(Game.DOWN, 20);
        assertTrue("down scrolls the help", Game.num(GameCanvas.dialog, "scroll") > 0);
        Game.tap(Game.SOFT_RIGHT);
        Game.await("the right soft key returns", () -> GameCanvas.menuState == 0, 100);

        choose(0);
        Game.await("new game opens the map", () -> Game.current() instanceof GameScreen && phase() == 9, 300);
        assertEquals(0, GameCanvas.getSecondByte(38));
        assertEquals(0, best(0));
        assertEquals(0, GameUtil.getInt(GameCanvas.byteValues[1], 34));
    }

    @Test
    public void worldMapMovesWithinUnlockedLevelsAndReturns() throws Exception {
        progress(2, 300);
        Game.toMap(2, 0);
        // Four rights from level 0 would pass level 2, so the marker has to stop at the furthest
        // unlocked level.
        for (int i = 0; i < 4; i++)
            Game.tap(Game.RIGHT);
        assertEquals("the marker stops at the furthest unlocked level", 2, GameCanvas.getSecondByte(0));
        Sprite marker = (Sprite) Game.world().templates[1];
        Sprite map = Game.world().templates[34];
        // Moving the selection also moves template 1 to the x of that level's point on the map
        // template.
        assertEquals(map.x + map.anim.xAt(2), marker.x);
        for (int i = 0; i < 4; i++)
            Game.tap(Game.LEFT);
        assertEquals(0, GameCanvas.getSecondByte(0));
        Game.tap(Game.SOFT_RIGHT);
        Game.await("the right soft key returns to the title", () -> Game.current() instanceof GameplayScreen, 300);
    }

    @Test
    public void playRunsJumpsScrollsAndCountsDown() throws Exception {
        Game.toLevel(1);
        Sprite p = Game.player();
        int x = p.x, energy = Game.num(Game.play(), "energy");
        Game.hold(Game.RIGHT, 30);
        // 30 frames of right must carry the player more than 40 pixels and move the camera off the
        // level's left edge.
        assertTrue("runs right", p.x > x + 40);
        assertTrue("the view follows", Game.world().camera.left > 0);
        // Level 1 has a talk point within that run, which holds play in phase 3 with a bubble
        // until play returns to phase 0.
        assertEquals("the talk point holds the player", 3, phase());
        assertNotNull(((SpeechBubble) Game.get(Game.play(), "speechBubble")).lines);
        Game.await("until its bubble is done", () -> phase() == 0, 100);
        int y = p.y;
        // Six frames of up must lift the player more than 30 pixels; landing brings the same y
        // back with mode 1.
        Game.hold(Game.UP, 6);
        assertTrue("jumps", p.y < y - 30);
        Game.await("lands again", () -> p.y == y && p.mode == 1, 60);
        assertTrue("energy counts down", Game.num(Game.play(), "energy") < energy);
    }

    @Test
    public void pickupsArmAndRefillAndShotsBringEnemiesDown() throws Exception {
        Game.toLevel(0);
        Sprite p = Game.player();
        Game.set(Game.play(), "energy", 600);
        // Level 0 has its weapon pickup at tile 17 and an energy pickup at tile 30.
        p.setPos(17 * 16 + 8, 160);
        Game.await("the pickup raises the weapon level", () -> Game.num(Game.play(), "weaponLevel") > 0, 60);
        // Running into the block at tile 14 breaks it for the next weapon pickup: a copy of its template.
        Sprite reward = Game.world().templates[2 + Game.num(Game.play(), "weaponLevel")];
        int rewardX = reward.x, rewardY = reward.y;
        p.setPos(12 * 16 + 8, 168);
        GameCanvas.instance.keyPressed(Game.RIGHT);
        // The block, a kind 5 sprite in group 1, counts as broken once none is left in the first
        // 16 tiles (x below 256).
        Game.await("the block breaks", () -> java.util.Arrays.stream(Game.world().groups[1]).noneMatch(s -> s.kind == 5 && s.x < 16 * 16), 60);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        // Zeroing the speed stops the run the held key left behind.
        p.setSpeed(0, 0);
        assertEquals("the template stays where it was", rewardX + "," + rewardY, reward.x + "," + reward.y);
        Game.set(Game.play(), "energy", 100);
        p.setPos(30 * 16 + 8, 160);
        Game.await("the energy pickup at tile 30 refills", () -> Game.num(Game.play(), "energy") > 100, 60);
        int before = Game.num(Game.play(), "score");
        boolean down = false;
        // Right and fire stay held for up to 300 frames with energy refilled each frame; any group
        // 5 sprite in mode 5 counts as an enemy brought down.
        for (int i = 0; i < 300 && !down; i++) {
            GameCanvas.instance.keyPressed(Game.RIGHT);
            GameCanvas.instance.keyPressed(Game.FIRE);
            Game.frames(1);
            Game.set(Game.play(), "energy", 600);
            for (Sprite s : Game.world().groups[5])
                down |= s.mode == 5;
        }
        GameCanvas.instance.keyReleased(Game.RIGHT);
        GameCanvas.instance.keyReleased(Game.FIRE);
        assertTrue("the companion's shots bring an enemy down", down);
        assertTrue("for points", Game.num(Game.play(), "score") > before);
    }

    @Test
    public void pitCostsALifeAndRespawnsAtTheCheckpoint() throws Exception {
        Game.toLevel(0);
        Sprite p = Game.player();
        int lives = Game.num(Game.play(), "lives");
        // x 47 * 16 + 8 = 760 drops the player into level 0's pit, costing a life within 60
        // frames.
        p.setPos(47 * 16 + 8, 200);
        Game.await("a life is lost", () -> Game.num(Game.play(), "lives") == lives - 1, 60);
        // transitionState 2 means the screen is covered; the respawn waits for it to go back to 0.
        assertEquals("under a cover", 2, GameCanvas.transitionState);
        Game.await("respawned", () -> phase() == 0 && GameCanvas.transitionState == 0, 200);
        assertEquals("at the checkpoint", Game.num(Game.play(), "savedX"), p.x);
        assertEquals(168, p.y);
    }

    @Test
    public void deathOpensTheContinuePromptAndBackReturnsToTheMap() throws Exception {
        Game.toLevel(1);
        Game.set(Game.play(), "weaponLevel", (byte) 2);
        // Weapon level 2 is set first so the check at the end shows the back key clearing byte 33.
        Game.set(Game.play(), "energy", 1);
        Game.await("the death fall ends in the prompt", () -> state() == 3, 200);
        int timer = Game.num(Game.play(), "continueTimer");
        // The prompt's countdown starts between 101 and 135 and must drop over five frames.
        assertTrue(timer > 100 && timer <= 135);
        Game.frames(5);
        assertTrue("it counts down", Game.num(Game.play(), "continueTimer") < timer);
        Game.tap(Game.SOFT_RIGHT);
        Game.await("back returns to the map", () -> phase() == 9 && GameCanvas.transitionState == 0, 300);
        assertEquals("and clears the weapon level", 0, GameCanvas.getSecondByte(33));
    }

    @Test
    public void purchasePanelsStayUnpaidAndPaidOnesLetPlayGoOn() throws Exception {
        Game.toLevel(1);
        Game.set(Game.play(), "energy", 1);
        Game.await("the prompt", () -> state() == 3, 200);
        Game.tap(Game.FIRE);
        assertEquals("confirm opens the continue panel", 7, state());
        SpeechBubble panel = (SpeechBubble) Game.get(Game.play(), "menuPanel");
        // The panel's text has to be fully out before fire is tried on it.
        Game.await("the panel text is out", panel::isDone, 300);
        Game.tap(Game.FIRE);
        // With byteValues[0][1] still 0, fire neither pays nor leaves the panel.
        assertEquals("the purchase is not paid", 0, GameCanvas.getFirstByte(1));
        assertEquals("and the panel stays", 7, state());
        Game.tap(Game.SOFT_RIGHT);
        assertEquals("back returns to the prompt", 3, state());
        // -1 marks the continue as bought, so the same fire now respawns the player with energy
        // within 20 of 600.
        GameCanvas.byteValues[0][1] = -1;
        Game.tap(Game.FIRE);
        Game.await("a bought continue respawns", () -> state() == 1 && phase() == 0 && Game.player().mode != 6
                && GameCanvas.transitionState == 0, 300);
        assertEquals(600, Game.num(Game.play(), "energy"), 20);

        Game.toLevel(0);
        Level w = Game.world();
        // levelWidth - 80 with scrollLimit at levelWidth - 176 brings the player to where level 0
        // stops while unbought, in state 6.
        Game.player().setPos(w.levelWidth - 80, 100);
        Game.set(Game.play(), "scrollLimit", w.levelWidth - 176);
        Game.await("level 0 stops before its end", () -> state() == 6, 100);
        panel = (SpeechBubble) Game.get(Game.play(), "menuPanel");
        Game.await("the panel text is out", panel::isDone, 300);
        Game.tap(Game.FIRE);
        assertEquals(6, state());
        Game.tap(Game.SOFT_RIGHT);
        Game.await("back leaves to the map", () -> phase() == 9 && GameCanvas.transitionState == 0, 300);

        // With byte 0 of row 0 marking the rest of level 0 as bought, 20 frames at the same place
        // leave the game playing in state 1.
        GameCanvas.byteValues[0][0] = -1;
        Game.toLevel(0);
        Game.player().setPos(Game.world().levelWidth - 80, 100);
        Game.set(Game.play(), "scrollLimit", Game.world().levelWidth - 176);
        Game.frames(20);
        assertEquals("bought, level 0 plays on", 1, state());
    }

    @Test
    public void guardianTallyBestScoresAndTheArmedMap() throws Exception {
        // progress(2, 0) leaves every best at 0, so after the win the total equals level 2's best
        // alone.
        progress(2, 0);
        beatGuardian(2);
        Game.await("the player runs to the end and the tally starts", () -> phase() == 5, 300);
        int energy = Game.num(Game.play(), "energy"), score = Game.num(Game.play(), "score");
        Game.frames(1);
        // Each tally frame turns 15 energy into 20 points.
        assertEquals("energy turns into points", energy - 15, Game.num(Game.play(), "energy"));
        assertEquals(score + 20, Game.num(Game.play(), "score"));
        energy = Game.num(Game.play(), "energy");
        // A key pays every started 15 of the remaining energy at 20 points: energy 100 gives (100
        // + 14) / 15 = 7 steps, 140 points.
        score = Game.num(Game.play(), "score") + 20 * ((energy + 14) / 15);
        Game.tap(Game.FIRE);
        assertEquals("a key turns the rest into points at once", score, Game.num(Game.play(), "score"));
        Game.await("and finishes the tally", () -> phase() == 7, 20);
        int finalScore = Game.num(Game.play(), "score");
        Game.tap(Game.FIRE);
        // Phase 8 arms the map with the newly unlocked level before phase 9 lets the player
        // choose; the selection then stands on level 3.
        Game.await("the map arms the new level first", () -> phase() == 8, 300);
        Game.await("then lets the player choose", () -> phase() == 9, 300);
        assertEquals(finalScore, best(2));
        assertEquals("the total is the sum of the bests", finalScore, GameUtil.getInt(GameCanvas.byteValues[1], 34));
        assertEquals(3, GameCanvas.getSecondByte(38));
        assertEquals(3, GameCanvas.getSecondByte(0));
    }

    @Test
    public void pauseFreezesPlayAndResumes() throws Exception {
        Game.toLevel(1);
        GameCanvas.instance.hideNotify();
        // hideNotify must pause within three frames; the right soft key then switches between play
        // and pause, setting GameCanvas.suspended while paused.
        Game.await("hiding the canvas pauses", () -> state() == 4, 3);
        Game.tap(Game.SOFT_RIGHT);
        Game.await("the right soft key resumes", () -> state() == 1, 3);
        Game.tap(Game.SOFT_RIGHT);
        Game.await("and pauses", () -> state() == 4 && GameCanvas.suspended, 3);
        int energy = Game.num(Game.play(), "energy");
        Game.frames(10);
        // Energy counts down during play, so an unchanged value over ten frames shows the paused
        // loop leaves it alone.
        assertEquals("nothing moves while paused", energy, Game.num(Game.play(), "energy"));
        Game.tap(Game.SOFT_RIGHT);
        Game.await("resumed", () -> state() == 1, 3);
    }

    @Test
    public void inGameMenuResumesGoesToTheMapOrTheTitle() throws Exception {
        Game.toLevel(1);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(2, state());
        Game.await("the menu is up", JobsTest::menuIsUp, 100);
        assertEquals("resume comes first", 7, selected());
        assertEquals("the menu's buttons are the first decals", -7, GameCanvas.sprites[7].id);
        assertEquals("and its arrows follow them", 8, GameCanvas.sprites[15].id);
        Game.tap(Game.FIRE);
        Game.await("resumed", () -> state() == 1, 50);
        GameCanvas.instance.keyPressed(Game.RIGHT);
        // Right stays held until a talk point stops the player, so the map entry is chosen from
        // inside a dialogue in phase 3.
        Game.await("a talk point holds the player", () -> phase() == 3, 100);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the menu is up", JobsTest::menuIsUp, 100);
        choose(5);
        Game.await("back on the map", () -> phase() == 9 && GameCanvas.transitionState == 0, 300);
        Game.tap(Game.FIRE);
        Game.await("playing", () -> phase() == 0 && state() == 1 && GameCanvas.transitionState == 0, 300);
        Game.tap(Game.SOFT_LEFT);
        Game.await("the menu is up", JobsTest::menuIsUp, 100);
        choose(8);
        Game.await("the title", () -> Game.current() instanceof GameplayScreen && GameCanvas.transitionState == 0, 300);
    }

    @Test
    public void clearingTheLastLevelPlaysTheClosingDialogue() throws Exception {
        // Level 7 becomes the furthest, so clearing it leads to the closing dialogue in phase 2
        // rather than the map.
        progress(7, 0);
        beatGuardian(7);
        Game.await("the tally", () -> phase() == 7, 400);
        Game.tap(Game.FIRE);
        Game.await("the closing dialogue", () -> phase() == 2 && GameCanvas.transitionState == 0, 300);
        SpeechBubble closing = (SpeechBubble) Game.get(Game.play(), "speechBubble");
        assertTrue(closing.lines.length > 3);
        // The char '0' is key code 48, the MIDP code of the 0 key.
        Game.tap('0');
        Game.await("0 returns to the map", () -> phase() == 9, 300);
        assertTrue(best(7) > 0);
    }

    @Test
    public void progressAndCountersAreReadBackFromTheRecordStore() throws Exception {
        progress(4, 1234);
        GameCanvas.byteValues[0][1] = 2;
        GameCanvas.saveData(0);
        // With false, openRecordStore fails instead of creating the store, so this also checks
        // that "slot1" exists; its record 1 holds 39 bytes.
        RecordStore slot = RecordStore.openRecordStore("slot1", false);
        assertEquals(39, slot.getRecord(1).length);
        slot.closeRecordStore();
        // What a restart does: nothing in memory, the slots read again on the first screen.
        java.util.Arrays.fill(GameCanvas.byteValues[0], (byte) 0);
        java.util.Arrays.fill(GameCanvas.byteValues[1], (byte) 0);
        GameCanvas.needsDataLoad = true;
        Game.toTitle();
        assertEquals(4, GameCanvas.getSecondByte(38));
        assertEquals(1234, best(4));
        assertEquals(2, GameCanvas.getFirstByte(1));
        // Furthest 4 read back makes the menu open on continue again.
        assertEquals(1, selected());
    }

    @Test
    public void everyTransitionCoversAndUncoversTheScreen() throws Exception {
        Game.toTitle();
        try {
            // With transitionTypeUnset false the game uses the transitionType set below, each of
            // types 0 to 6 in turn; the finally block sets it back for the other tests.
            Game.set(GameCanvas.class, "transitionTypeUnset", false);
            for (int type = 0; type < 7; type++) {
                Game.set(GameCanvas.class, "transitionType", type);
                int before = Game.shot().getRGB(88, 20);
                GameCanvas.goToScreen(2);
                Game.await("covering", () -> GameCanvas.transitionState == 2
                        && Game.num(GameCanvas.class, "transitionProgress") * 2 >= Game.num(GameCanvas.class, "transitionLength"), 40);
                Game.frames(1);
                BufferedImage half = Game.shot();
                int black = 0;
                // Black is counted on a 4-pixel grid; a cover half way through must blacken more
                // than 20 and fewer than 2000 samples, so neither none nor all of the screen.
                for (int y = 0; y < half.getHeight(); y += 4)
                    for (int x = 0; x < half.getWidth(); x += 4)
                        if ((half.getRGB(x, y) & 0xFFFFFF) == 0)
                            black++;
                // Type 3 is a fade: the low (blue) byte of pixel (88, 20) must fall while the
                // pixel stays short of black.
                if (type == 3)
                    assertTrue("the fade darkens without covering", (half.getRGB(88, 20) & 0xFF) < (before & 0xFF)
                            && (half.getRGB(88, 20) & 0xFFFFFF) != 0);
                else
                    assertTrue("type " + type + " covers part of the screen", black > 20 && black < 2000);
                Game.await("uncovered", () -> GameCanvas.transitionState == 0, 100);
            }
        } finally {
            Game.set(GameCanvas.class, "transitionTypeUnset", true);
        }
    }
}
