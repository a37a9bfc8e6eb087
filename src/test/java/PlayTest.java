/*
 * Checks play in two ways: stages played, lost, finished and paused through the running MIDlet
 * with real key presses, then a Board built by hand on the running screen and stepped one update
 * call at a time. The screen field, set by menu() or detached(), is shared by every helper that
 * reads strings or paints. lay clears a board's grid and writes rows from the bottom up with the
 * cursor placed, frame turns letters into update's first five key flags, and f and put reach
 * Board's private fields by reflection. Key helpers press then sleep (key) or press then wait for
 * a settled state (go).
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

// A stage played, lost, finished and put on pause through the running MIDlet; the custom
// game; mirror; then Board's own rules on a board of its own, driven frame by frame.
public class PlayTest {
    /**
     * Short copies of the harness key codes.
     */
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
            SOFT_RIGHT = GameHarness.SOFT_RIGHT;
    /**
     * Must be set by menu() or detached() before label, shown or any screen check is used.
     */
    private GameScreen screen;

    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void arrowsMoveHeldOnesRepeatFireCollectsAnd75OfEachGiveALife() throws Exception {
        // Value 102 is set to 0 so the board is not turned, which the rotation of 0 confirms.
        menu().setValue(102, 0);
        Board b = story();
        assertEquals(0, b.rotation);
        // From (5, 5), right and up give (6, 4): x grows to the right and y falls going up.
        arrows(b, 6, 4);
        // One step shows after 200 ms of holding LEFT; 600 ms more of holding repeats steps, so x
        // ends below 4.
        screen.keyPressed(LEFT);
        Thread.sleep(200);
        assertEquals(5, f(b, "cursorX"));
        Thread.sleep(600);
        screen.keyReleased(LEFT);
        assertTrue((Integer) f(b, "cursorX") < 4);

        // Cursor at (1, 1) is on the upper 1, linked to two 1s below, so fire takes three tiles of
        // kind 1 at 10 points each: 30.
        lay(b, 1, 1, ".1", "011.2");
        key(FIRE);
        assertEquals(3, screen.tilesCollected[1]);
        assertEquals(30, b.score);
        assertEquals(17, b.currentValue);

        // Sets kinds 0 to 4 to 74, 75, 75, 75, 75 collected; after a frame the pop-ups show labels
        // 192 to 195.
        System.arraycopy(new int[] {74, 75, 75, 75, 75}, 0, screen.tilesCollected, 0, 5);
        Thread.sleep(200);
        assertTrue(popups(b).containsAll(Arrays.asList(label(192), label(193), label(194), label(195))));
        // A 0 over a 0 is collected next; as the second collection in a row it scores 2 tiles × 10
        // × 2 = 40, kind 0 reaches 76, lives go to 4 and every count returns to 0.
        lay(b, 0, 1, "0", "0");
        key(FIRE);
        assertEquals(30 + 10 * 2 * 2, b.score);
        assertEquals(4, screen.lives);
        assertArrayEquals(new int[5], screen.tilesCollected);
        assertTrue(popups(b).containsAll(Arrays.asList(label(191), label(196))));
    }

    @Test
    public void aLostLifeIsShownFireRetriesTheLastAsksGameOverThenState35() throws Exception {
        menu();
        Board b = story();
        // A high score set before the loss lets value 31 show that the score was stored.
        b.score = 200000;
        loseALife(b);
        assertEquals(2, screen.lives);
        assertEquals(2, screen.getValue(21));
        assertEquals(200000, screen.getValue(31));
        assertEquals(label(144), f(b, "message"));
        // The loss gives result 100; waitTicks then waits until ticks pass 10000 before fire is
        // pressed.
        assertEquals(100, b.getResult());
        waitTicks(b);
        // Fire retries the stage: the board is back in state 0, the message gone, the score 0 and
        // lives still 2.
        key(FIRE);
        assertEquals(11, screen.state);
        assertEquals(0, f(b, "state"));
        assertNull(f(b, "message"));
        assertEquals(0, b.score);
        assertEquals(2, screen.lives);

        // With one life left the loss leads, after fire, to the question in state 30 with confirm
        // state 42 and cancel state 35.
        screen.lives = 1;
        loseALife(b);
        waitTicks(b);
        go(FIRE, 30);
        assertEquals(42, GameHarness.get("confirmState"));
        assertEquals(35, GameHarness.get("cancelState"));
        assertEquals(3, screen.getValue(21));
        // SOFT_LEFT keeps state 30 but sets confirm state 29 and finalScore to the 200000 from the
        // earlier loss.
        go(SOFT_LEFT, 30);
        assertEquals(200000, GameHarness.get("finalScore"));
        assertEquals(29, GameHarness.get("confirmState"));
    }

    @Test
    public void aFinishedStageSavesItsSnapshotOpensWorldAndTypeTheMapOffersTheNext() throws Exception {
        menu();
        Board b = story();
        // A story stage offers label 140 on the left soft key, which leads to the map (state 42)
        // with value 30 at 1 and the bits checked below set.
        assertEquals(label(140), GameHarness.get("leftKeyText"));
        go(SOFT_LEFT, 42);
        assertEquals(1, screen.getValue(30));
        assertEquals(1, screen.getValue(26) & 1);
        assertEquals(1 << 2, screen.getValue(27) & 1 << 2);
        // Settings 30 to 96, 67 values, are the snapshot the next board must start from.
        int[] saved = Arrays.copyOfRange(screen.settings, 30, 97);

        b = enter();
        assertArrayEquals(saved, b.getSnapshot());
        assertEquals(0, b.flags & 4);
        // currentValue 2 with two tiles laid makes one collection finish the stage: board state 13
        // while the screen is still in 11, then the map.
        b.currentValue = 2;
        lay(b, 0, 0, "00");
        key(FIRE);
        assertEquals(13, f(b, "state"));
        assertTrue(b.mode > 0);
        assertEquals(11, screen.state);
        assertTrue(GameHarness.waitFor(42, 10000));
        assertEquals(2, screen.getValue(30));
        // Score traced by the assertion: 20 + 45 × 10 = 470 lands in value 31.
        assertEquals(20 + (46 - 1) * 10, screen.getValue(31));
        assertEquals(2, screen.getValue(11));
        assertEquals(1 | 1 << 2, screen.getValue(27));
        assertEquals(1, GameHarness.get("mapStep"));
    }

    @Test
    public void pauseContinuesShowsStatusAndMapTogglesSoundHelpsRestartsQuits() throws Exception {
        menu().setValue(102, 0);
        Board b = story();
        // Pausing shows the seven entries below and holds the board in state 5; the first entry
        // returns to play with the board back in state 0.
        go(SOFT_RIGHT, 19);
        String[] options = {label(7), label(184), label(185), label(28), label(11) + ": " + label(14), label(15),
            label(186)};
        assertArrayEquals(options, (String[]) GameHarness.get("optionTexts"));
        assertEquals(5, f(b, "state"));
        go(FIRE, 11);
        assertEquals(0, f(b, "state"));

        go(SOFT_RIGHT, 19);
        // Two DOWNs and fire open state 34; SOFT_RIGHT there returns to the pause list.
        key(DOWN);
        key(DOWN);
        go(FIRE, 34);
        go(SOFT_RIGHT, 19);
        key(DOWN);
        go(FIRE, 11);
        // This entry returns to play with result 200, and fire after waitTicks pauses again.
        assertEquals(200, b.getResult());
        waitTicks(b);
        go(FIRE, 19);
        key(DOWN);
        // Turns sound on from the pause list, setting soundOn and value 3 to 1.
        key(FIRE);
        assertEquals(Boolean.TRUE, GameHarness.get("soundOn"));
        assertEquals(1, screen.getValue(3));
        key(DOWN);
        go(FIRE, 14);
        go(SOFT_RIGHT, 19);

        b.score = 50;
        // Four UPs reach the entry that restarts the stage, which the score going from 50 to 0
        // proves.
        for (int i = 0; i < 4; i++) {
            key(UP);
        }
        go(FIRE, 11);
        assertEquals(0, b.score);
        go(SOFT_RIGHT, 19);
        key(UP);
        // Quit asks in state 30; SOFT_RIGHT returns to the pause list and SOFT_LEFT confirms,
        // ending on the menu (state 8).
        go(FIRE, 30);
        go(SOFT_RIGHT, 19);
        go(FIRE, 30);
        go(SOFT_LEFT, 8);
    }

    @Test
    public void mirrorTurnsTheBoardAndItsArrowsInPlayAndPause() throws Exception {
        // Value 102 at 1 turns the board and its area by 180, so from (5, 5) right and up give (4,
        // 6).
        menu().setValue(102, 1);
        Board b = story();
        assertEquals(180, b.rotation);
        assertEquals(180, b.areaRotation);
        arrows(b, 4, 6);
        go(SOFT_RIGHT, 19);
        // DOWN in the turned pause list lands the cursor on index 6.
        key(DOWN);
        assertEquals(6, GameHarness.get("cursor"));
        go(FIRE, 30);
        assertInPanel(b, shown());
    }

    @Test
    public void aStageAndItsPausePanelsPaintTheWholeScreenAndTheQuitQuestionStandsInThePanel() throws Exception {
        menu().setValue(102, 0);
        Board b = story();
        // Each shown() call fails if any pixel of the prefill stays, in play, in pause, and with
        // the quit question.
        shown();
        go(SOFT_RIGHT, 19);
        shown();
        key(UP);
        go(FIRE, 30);
        assertInPanel(b, shown());
    }

    @Test
    public void theCustomGamePlaysTheValuesOfItsScreen() throws Exception {
        // Bit 1 of value 27 opens the custom game; leaving the options screen and coming back
        // rebuilds the menu so its second item reads label 39.
        menu().setValue(27, 1 << 1);
        screen.setValue(102, 0);
        key(RIGHT);
        key(RIGHT);
        go(FIRE, 9);
        go(SOFT_RIGHT, 8);
        assertEquals(label(39), ((String[]) GameHarness.get("optionTexts"))[1]);
        key(LEFT);
        key(LEFT);
        // Items are picked on the custom screen (state 43), then SOFT_LEFT starts a stage built
        // from its values.
        go(FIRE, 43);
        key(FIRE);
        key(FIRE);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        go(SOFT_LEFT, 11);
        Board b = (Board) GameHarness.get("board");
        assertEquals(1 | 2, b.flags);
        assertEquals(180, b.rotation);
        assertEquals(1, b.bonusType);
        assertTrue(b.bonusCount >= 1 && b.bonusCount <= 4);
        // Same rule configure applies: 20 plus value 101 modulo 51.
        assertEquals(20 + screen.getValue(101) % 51, b.startValue);
        assertEquals(3, f(b, "cursorSize"));
        assertTrue(b.level >= 1 && b.level <= 4 && b.minHeight >= 60 && b.maxHeight >= 105 && b.hMax >= 60);
        byte[] g = (byte[]) f(b, "grid");
        // Empty cells are negative; every tile's kind, its low three bits, stays below 2 + level.
        for (byte t : g) {
            assertTrue(t < 0 || (t & 7) < 2 + b.level);
        }
        assertTrue(count(b, 8) >= 1 && count(b, 8) <= b.bonusCount);
        // Three 0s under the three-wide cursor score 30, and the bottom row's first three cells
        // hold tiles again afterwards.
        lay(b, 0, 0, "000");
        key(FIRE);
        assertEquals(30, b.score);
        for (int c = 0; c < 3; c++) {
            assertTrue(g[g.length - (Integer) f(b, "cols") + c] >= 0);
        }
        arrows(b, 4, 6);
        go(SOFT_RIGHT, 19);
        // The custom game's pause list has six entries, against seven in a story stage.
        assertEquals(6, ((String[]) GameHarness.get("optionTexts")).length);
    }

    @Test
    public void collectingTakesGroupsCountsStreaksAndTheQuotaEndsTheStage() throws Exception {
        Board b = detached();
        // The two-wide cursor at (0, 0) covers the bottom 0 and 1; the lone 0 stays while the
        // three linked 1s go, leaving the bottom row 0, -1, -1, -1, 2.
        lay(b, 0, 0, ".1", "011.2");
        frame(b, "F");
        assertEquals(3, screen.tilesCollected[1]);
        assertEquals(30, b.score);
        assertEquals(22, b.currentValue);
        byte[] g = (byte[]) f(b, "grid");
        int bottom = g.length - (Integer) f(b, "cols");
        assertArrayEquals(new byte[] {0, -1, -1, -1, 2}, Arrays.copyOfRange(g, bottom, bottom + 5));
        // Fire over empty cells takes nothing and sets streak back to 0.
        put(b, "cursorX", 3);
        frame(b, "F");
        assertEquals(0, b.streak);
        // Two collections in a row: "00" scores 20, then "11" scores 2 × 10 × 2 = 40, and streak
        // is 2.
        lay(b, 0, 0, "00");
        frame(b, "F");
        lay(b, 0, 0, "11");
        frame(b, "F");
        assertEquals(30 + 20 + 10 * 2 * 2, b.score);
        assertEquals(2, b.streak);

        // With currentValue 2 a bonus tile and a 0 end the stage: result 13 and bonusScore 50 × 2
        // + 20 × 10 = 300.
        b.currentValue = 2;
        lay(b, 0, 0, "b0");
        frame(b, "F");
        assertEquals(13, b.getResult());
        assertEquals(50 * b.bonusType + (25 - 5) * 10, b.bonusScore);
        int[] s = b.getSnapshot();
        assertEquals(2, s[0]);
        // The snapshot moves to stage 2, adds score and bonus to the 500 it started with, and
        // keeps index 59 at 4.
        assertEquals(500 + b.score + b.bonusScore, s[1]);
        assertEquals(4, s[59]);
        frames(b, "", 30);
        assertEquals(0, b.mode);
        // A board started from the snapshot gives the same snapshot back.
        Board next = new Board(screen);
        next.init(240, 320, true, 0, null, s, false);
        assertArrayEquals(s, next.getSnapshot());
    }

    @Test
    public void aRiseOverTheLineLosesALifeAndEachCustomValueChangesTheStage() throws Exception {
        Board b = detached();
        // line is the row index of the height limit: rows minus hMax percent of rows.
        int cols = (Integer) f(b, "cols"), rows = (Integer) f(b, "rows"), line = rows - rows * b.hMax / 100;
        b.presetMode = 5;
        lay(b, 0, 0);
        byte[] g = (byte[]) f(b, "grid");
        // A tile one row below the line rises onto it within 80 frames with no loss.
        g[(line + 1) * cols] = 0;
        frames(b, "", 80);
        assertEquals(0, b.getResult());
        assertEquals(0, g[line * cols]);
        // Halving hMax moves the line down, so the tile is over it; two reads in a row give 6,
        // then 100.
        b.hMax = 50;
        frames(b, "", 80);
        assertEquals(6, b.getResult());
        assertEquals(100, b.getResult());
        b.setState(100);
        frames(b, "", 30);
        assertTrue(b.ticks > 10000);

        b.setState(0);
        // With slideFrequency 1 and dxMax 2, a lone bonus tile ends one row up at column 2 or cols
        // - 2, depending on whether rows is even; after configure(5, 0, 8, 51) it stays at column
        // 0.
        b.slideFrequency = 1;
        b.dxMax = 2;
        lay(b, 0, 0, "b");
        frames(b, "", 80);
        assertEquals(8, g[(rows - 2) * cols + ((rows & 1) == 0 ? 2 : cols - 2)]);
        b.configure(5, 0, 8, 51);
        lay(b, 0, 0, "b");
        frames(b, "", 80);
        assertEquals(8, g[(rows - 2) * cols]);

        // Levels 1 and 3 deal 3 and 5 kinds, 2 + level each.
        assertEquals(3, kinds(b, 1, 100, 100, 0));
        assertEquals(5, kinds(b, 3, 100, 100, 0));
        // Heights of 100 fill rows × 3 / 10 full rows; 150 scales that by 150 / 100, and a bonus
        // count of 0 deals no bonus tiles.
        assertEquals(cols * (rows * 3 / 10), count(b, 0));
        kinds(b, 3, 150, 150, 0);
        assertEquals(cols * (rows * 3 / 10 * 150 / 100), count(b, 0));
        assertEquals(0, count(b, 8));
        kinds(b, 3, 100, 100, 3);
        assertTrue(count(b, 8) > 0);

        // configure(30, 7, 2, 51) gives startValue 20 + 30 % 51 = 50, a vertical cursor three tall
        // and groups of at least 3.
        b.configure(30, 7, 2, 51);
        assertEquals(20 + 30 % 51, b.startValue);
        assertEquals(3, f(b, "cursorSize"));
        assertEquals(Boolean.TRUE, f(b, "vertical"));
        assertEquals(3, f(b, "minGroup"));
        b.level = -1;
        // Three stacked 0s under the vertical cursor placed two rows up score 30, and the
        // bottom-left cell holds a kind 0 tile again.
        lay(b, 0, 2, "0", "0", "0");
        frame(b, "F");
        assertEquals(30, b.score);
        assertEquals(0, ((byte[]) f(b, "grid"))[(rows - 1) * cols]);
        b.cursor.setSize(1, false);
        // With repeatDelay 20 a held R moves once in 20 frames, then once a frame: 3 more frames
        // take x from 1 to 4.
        b.repeatDelay = 20;
        put(b, "cursorX", 0);
        frames(b, "R", 20);
        assertEquals(1, f(b, "cursorX"));
        frames(b, "R", 3);
        assertEquals(4, f(b, "cursorX"));
    }

    // One frame painted over a screen that held only 0xff00ff, which must leave none of it: its pixels, RGB.
    private int[] shown() {
        // The image is filled with 0xff00ff first so any pixel paint misses still shows it.
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 240, 320);
        screen.paint(g);
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < px.length; i++) {
            // The &= writes the alpha-stripped value back, so the returned array holds plain RGB.
            assertNotEquals("pixel " + i % 240 + ", " + i / 240, 0xff00ff, px[i] &= 0xffffff);
        }
        return px;
    }

    // The text over the board (the font's white glyph cells) stands inside the pause panel's frame.
    private static void assertInPanel(Board b, int[] px) {
        // left is the panel's margin: scrollX less arrowShake × 4.
        int left = b.scrollX - (Board.arrowShake << 2), text = 0;
        for (int i = 0; i < b.viewHeight * 240; i++) {
            int x = i % 240;
            // Each white pixel in the top viewHeight rows must have the panel colour 0xc0c0e0 at
            // column left of its row and lie between left and 239 - left.
            if (px[i] == 0xffffff) {
                text++;
                assertTrue("text at " + x + ", " + i / 240, px[i - x + left] == 0xc0c0e0 && x > left && x < 239 - left);
            }
        }
        // Guards against a pass with no text drawn at all.
        assertTrue(text > 0);
    }

    private GameScreen menu() throws Exception {
        return screen = GameHarness.toMenu();
    }

    // The cursor put at (5, 5), then right and up: where it went.
    private static void arrows(Board b, int x, int y) throws Exception {
        // Puts the cursor at (5, 5) by reflection, then presses right and up through the screen.
        put(b, "cursorX", 5);
        put(b, "cursorY", 5);
        key(RIGHT);
        key(UP);
        assertEquals(x, f(b, "cursorX"));
        assertEquals(y, f(b, "cursorY"));
    }

    // STORY, then fire on the map: the stage in state 11.
    private Board story() throws Exception {
        // Fire on the menu's first item opens the map; fire on the map starts the stage.
        go(FIRE, 42);
        return enter();
    }

    private Board enter() throws Exception {
        go(FIRE, 11);
        return (Board) GameHarness.get("board");
    }

    // A board of its own on the running screen: story stage 1, quota 25, type 0 (cursor two across), bonus 2.
    private Board detached() throws Exception {
        // Only waits for state 2; the board below is never shown by the screen.
        screen = GameHarness.start();
        GameHarness.waitFor(2, 15000);
        screen.tilesCollected = new int[5];
        // Settings d[0] = 1, d[1] = 500 and d[59] = 4, the 67-value layout getSnapshot returns.
        int[] d = new int[67];
        d[0] = 1;
        d[1] = 500;
        d[59] = 4;
        Board b = new Board(screen);
        b.init(240, 320, true, 0, null, d, false);
        b.configure(5, 0, 0, 51);
        b.bonusType = 2;
        // The first update deals the grid, as kinds shows by setting grid to null and calling
        // frame.
        frame(b, "");
        return b;
    }

    private static void frame(Board b, String k) {
        // Letters L, R, U, D and F set update's first five flags; the other fourteen stay false.
        b.update(k.contains("L"), k.contains("R"), k.contains("U"), k.contains("D"), k.contains("F"), false, false,
                false, false, false, false, false, false, false, false, false, false, false, false);
    }

    private static void frames(Board b, String k, int n) {
        for (int i = 0; i < n; i++) {
            frame(b, k);
        }
    }

    // Rebuilds the board with these values; gives how many kinds it dealt.
    private static int kinds(Board b, int level, int min, int max, int bonus) throws Exception {
        // Setting grid to null makes the next frame deal a new one from these values.
        b.level = level;
        b.minHeight = min;
        b.maxHeight = max;
        b.bonusCount = bonus;
        put(b, "grid", null);
        frame(b, "");
        int seen = 0;
        for (byte t : (byte[]) f(b, "grid")) {
            // Sets one bit per kind seen, using the low three bits of each non-negative byte.
            seen |= t >= 0 ? 1 << (t & 7) : 0;
        }
        return Integer.bitCount(seen);
    }

    // Tiles on the board (from 0), or bonus tiles (from 8).
    private static int count(Board b, int from) throws Exception {
        int n = 0;
        for (byte t : (byte[]) f(b, "grid")) {
            // Empty cells are negative, so from 0 counts every tile and from 8 only bonus tiles.
            n += t >= from ? 1 : 0;
        }
        return n;
    }

    // Only these bottom rows ('.' none, '0'-'4' a kind, 'b' bonus kind 0); cursor at x, y rows up; timer 0.
    private static void lay(Board b, int x, int y, String... bottom) throws Exception {
        byte[] g = (byte[]) f(b, "grid");
        int cols = (Integer) f(b, "cols"), rows = (Integer) f(b, "rows");
        // Timer 0 keeps the board from rising during the test's frames.
        put(b, "timer", 0);
        Arrays.fill(g, (byte) -1);
        for (int r = 0; r < bottom.length; r++) {
            for (int c = 0; c < bottom[r].length(); c++) {
                char ch = bottom[r].charAt(c);
                if (ch != '.') {
                    // The last string is the bottom row; earlier strings go above it, and 'b' is
                    // byte 8.
                    g[(rows - bottom.length + r) * cols + c] = (byte) (ch == 'b' ? 8 : ch - '0');
                }
            }
        }
        put(b, "cursorX", x);
        // y counts rows up from the bottom.
        put(b, "cursorY", rows - 1 - y);
    }

    // A tile floats just under the line; the next rise lifts it over: life lost.
    private void loseALife(Board b) throws Exception {
        int cols = (Integer) f(b, "cols"), rows = (Integer) f(b, "rows");
        // Timer 1000 brings the rise on the running screen's next frames; the 300 ms sleep lets
        // them run.
        lay(b, 0, 0);
        ((byte[]) f(b, "grid"))[(rows - rows * b.hMax / 100) * cols] = 0;
        put(b, "timer", 1000);
        Thread.sleep(300);
    }

    private static void waitTicks(Board b) throws Exception {
        // Waits at most 3 s for ticks to pass 10000.
        for (int i = 0; i < 300 && b.ticks <= 10000; i++) {
            Thread.sleep(10);
        }
    }

    private static java.util.List popups(Board b) throws Exception {
        return Arrays.asList((String[]) f(b, "popText"));
    }

    private String label(int i) {
        return screen.getString(i);
    }

    // The key, then the screen settled in the state.
    private static void go(int code, int state) throws Exception {
        GameHarness.press(code);
        assertTrue(GameHarness.waitFor(state, 15000));
    }

    /**
     * Pauses without waiting for any state, for presses that keep the state.
     */
    private static void key(int code) throws Exception {
        GameHarness.press(code);
        Thread.sleep(200);
    }

    private static Field field(String name) throws Exception {
        // Looks only at Board's own declared fields.
        Field x = Board.class.getDeclaredField(name);
        x.setAccessible(true);
        return x;
    }

    private static Object f(Board b, String name) throws Exception {
        return field(name).get(b);
    }

    private static void put(Board b, String name, Object v) throws Exception {
        field(name).set(b, v);
    }
}
