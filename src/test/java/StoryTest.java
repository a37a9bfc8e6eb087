/*
 * Drives the running MIDlet with GameHarness key presses and checks screen states, fields read
 * through GameHarness.get and GameScreen values across the story map, its cut-scenes, the custom
 * game, the trial's end and a buy request. Each test starts from menu() or map(), which store the
 * GameScreen in screen. The helpers key, told, trace, drawn and awake then poll screen.state,
 * screen.delay and screen.paintReady from the test thread, sleeping between polls. watch swaps the
 * device behind MIDletBridge for a proxy that records platform requests and closes, and stop puts
 * the saved device back before GameHarness.stop.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// The story map, the cut-scenes before a world and the choice, the custom game, the trial's end
// with its buy and back paths, and the ending that the trial stops, through the running MIDlet.
public class StoryTest {
    /**
     * Key codes in the form GameHarness.press takes them.
     */
    private static final int LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, UP = GameHarness.UP,
            DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
            SOFT_RIGHT = GameHarness.SOFT_RIGHT;
    /**
     * Set by menu() and read by every helper, so each test must call menu() or map() before any of
     * them.
     */
    private GameScreen screen;
    /**
     * The real device saved by watch; it stays null in tests that never call watch, and then stop
     * leaves the bridge alone.
     */
    private MicroEmulator device;
    /**
     * The argument of the last platformRequest the proxy saw; it stays null if the MIDlet made
     * none.
     */
    private String url;
    /**
     * Counts notifyDestroyed calls that the proxy took in place of the real device.
     */
    private int closed;

    @After
    public void stop() throws Exception {
        // Restores the real device first, so the harness stops against it and not against the
        // recording proxy.
        if (device != null) {
            MIDletBridge.setMicroEmulator(device);
        }
        GameHarness.stop();
    }

    @Test
    public void theMapShowsWorldStageBarAndAnimationsFireStartsTheStageRightSoftKeyLeaves() throws Exception {
        // With stage 47 saved, the map opens on world 5 at step 0.
        map(47);
        assertEquals(5, GameHarness.get("level"));
        assertEquals(0, GameHarness.get("mapStep"));
        Hashtable drawn = drawn(80);
        String[] shown = {"flashImage", "creatureImage", "markerImage", "stageIcons", "mapImage"};
        for (int i = 0; i < shown.length; i++) {
            assertTrue(shown[i], drawn.containsKey(GameHarness.get(shown[i])));
        }
        // The right soft key leaves the map, and the first state after it must be 45 on the way to
        // 8.
        assertTrue(trace(SOFT_RIGHT, 8).startsWith(" 45 "));
        awake();
        // Once awake in state 8, the cursor rests on option 42, so FIRE goes back to the map.
        assertEquals(42, ((int[]) GameHarness.get("optionIds"))[(Integer) GameHarness.get("cursor")]);
        key(FIRE);
        assertTrue(GameHarness.waitFor(42, 10000));
        assertEquals(" 31 11 ", trace(FIRE, 11));
        // The board's snapshot starts with the stage number, which is 47 here.
        assertEquals(47, ((Board) GameHarness.get("board")).getSnapshot()[0]);
    }

    @Test
    public void theScenesBeforeTheSecondWorldPlayOnce() throws Exception {
        map(11);
        assertEquals(1, GameHarness.get("level"));
        key(FIRE);
        assertTrue(GameHarness.waitFor(40, 5000));
        Image puff = ((Image[]) GameHarness.get("sceneImages"))[2];
        // drawn gives the largest y at which the third scene image was drawn over 50 frames.
        Integer low = (Integer) drawn(50).get(puff);
        assertNotNull(low);
        assertTrue(low.intValue() + puff.getHeight() / 4 <= 20 + 77); // inside paint's drawScene(g, 20, 77)
        // Scenes 7, 8 and 9 each show in state 40 and are dismissed with FIRE once their text is
        // complete.
        for (int type = 7; type <= 9; type++) {
            assertTrue(GameHarness.waitFor(40, 5000));
            assertEquals(type, GameHarness.get("sceneNumber"));
            told(FIRE);
        }
        assertTrue(GameHarness.waitFor(11, 15000));
        assertEquals(0, screen.getValue(23));
        quit();
        // Played again from the menu, the map goes straight 31 to 11 with no state 40, so the
        // scenes do not return.
        key(FIRE);
        assertTrue(GameHarness.waitFor(42, 10000));
        assertEquals(" 31 11 ", trace(FIRE, 11));
    }

    @Test
    public void theSceneBeforeTheLastStageAsksAndTheAnswerChoosesStage55Or56() throws Exception {
        map(55);
        assertEquals(5, GameHarness.get("level"));
        assertEquals(8, GameHarness.get("mapStep"));
        key(FIRE);
        assertTrue(GameHarness.waitFor(40, 5000));
        assertEquals(10, GameHarness.get("sceneNumber"));
        assertTrue(drawn(80).containsKey(GameHarness.get("creatureImage")));
        told(FIRE);
        assertEquals(11, GameHarness.get("sceneNumber"));
        assertEquals(0, GameHarness.get("choice"));
        // RIGHT moves the answer from 0 to 1; after two LEFT presses it reads 1 again.
        key(RIGHT);
        assertEquals(1, GameHarness.get("choice"));
        key(LEFT);
        key(LEFT);
        assertEquals(1, GameHarness.get("choice"));
        told(FIRE);
        assertEquals(12, GameHarness.get("sceneNumber"));
        told(FIRE);
        assertTrue(GameHarness.waitFor(11, 15000));
        assertEquals(55, screen.getValue(30));
        assertEquals(0, screen.getValue(24));

        quit();
        // With value 24 at -1 and the answer left at 0, the scenes run 10, 11, 13 and 14, and the
        // stage becomes 56.
        screen.setValue(24, -1);
        screen.setValue(30, 55);
        key(FIRE);
        assertTrue(GameHarness.waitFor(42, 10000));
        key(FIRE);
        assertTrue(GameHarness.waitFor(40, 5000));
        told(FIRE);
        told(FIRE);
        assertEquals(13, GameHarness.get("sceneNumber"));
        told(FIRE);
        assertTrue(GameHarness.waitFor(40, 5000));
        assertEquals(14, GameHarness.get("sceneNumber"));
        told(FIRE);
        assertTrue(GameHarness.waitFor(11, 15000));
        assertEquals(56, screen.getValue(30));
    }

    @Test
    public void theCustomGameChoosesAnOpenWorldATypeAndOptionsAndConfiguresTheBoard() throws Exception {
        // Value 26 gets bits 0, 2 and 5 (37), and value 27 gets bits 0, 1, 2, 13 and 14.
        menu().setValue(26, 1 | 1 << 2 | 1 << 5);
        screen.setValue(27, 1 | 1 << 1 | 1 << 2 | 1 << 13 | 1 << 14);
        key(FIRE);
        assertTrue(GameHarness.waitFor(42, 10000));
        key(SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(8, 10000));
        awake();
        assertEquals(screen.getString(39), ((String[]) GameHarness.get("optionTexts"))[1]);
        key(RIGHT);
        key(FIRE);
        assertTrue(GameHarness.waitFor(43, 10000));
        // Only worlds 0, 2 and 5 open, matching the bits of value 26, and the choice wraps: RIGHT
        // from 0 gives 2, 5, then 0, and LEFT from 0 gives 5.
        int[] keys = {RIGHT, RIGHT, RIGHT, LEFT};
        int[] worlds = {2, 5, 0, 5};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals(worlds[i], GameHarness.get("level"));
        }
        String[] types = (String[]) GameHarness.get("optionTexts");
        // There are five types, one for each bit set in value 27; the last, bit 14, shows string
        // 163 + 14.
        assertEquals(5, types.length);
        assertEquals(screen.getString(163 + 14), types[4]);
        key(DOWN);
        key(FIRE);
        // DOWN then FIRE stores world 5 in value 97 and moves on to step 1, the option list.
        assertEquals(1, GameHarness.get("mapStep"));
        assertEquals(1, screen.getValue(98));
        assertEquals(5, screen.getValue(97));
        String on = ": " + screen.getString(27), off = ": " + screen.getString(14);
        String[] options = {screen.getString(179) + on, screen.getString(178) + on, screen.getString(181) + on,
            screen.getString(180) + off};
        assertArrayEquals(options, (String[]) GameHarness.get("optionTexts"));
        // FIRE turns the first option off, as the check after the three DOWN presses shows; only
        // that first text is compared.
        key(FIRE);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(screen.getString(179) + off, ((String[]) GameHarness.get("optionTexts"))[0]);
        // The left soft key starts the game and reaches state 11.
        key(SOFT_LEFT);
        assertTrue(GameHarness.waitFor(11, 15000));
        int size = screen.getValue(101);
        // Value 100 is the world plus one, so 6 here.
        assertEquals(2 | 1, screen.getValue(99));
        assertEquals(5 + 1, screen.getValue(100));
        // size packs three parts: the low byte is below 5, the next byte is below 15, and bits 16
        // and up lie from 10 to 39.
        assertTrue(size % 256 < 5 && size / 256 % 256 < 15 && size >> 16 >= 10 && size >> 16 < 40);
        Board b = (Board) GameHarness.get("board");
        assertEquals(2 | 1, b.flags);
        // For example, size % 51 of 7 gives a start value of 27.
        assertEquals(20 + size % 51, b.startValue);
        assertEquals(6, b.bonusType);
        assertEquals(5, b.presetMode);
    }

    @Test
    public void finishingStage3EndsTheTrialAndBuyHandsTheJadUrlToTheDeviceAndCloses() throws Exception {
        menu().setValue(30, 3);
        watch(false);
        key(FIRE);
        assertTrue(GameHarness.waitFor(42, 10000));
        key(FIRE);
        assertTrue(GameHarness.waitFor(11, 15000));
        // Ending stage 3 passes through 7 to 67, and value 30 is cleared to -1.
        assertEquals(" 7 67 ", endStage());
        assertEquals(-1, screen.getValue(30));
        assertEquals(screen.getString(217), GameHarness.get("leftKeyText"));
        assertEquals(screen.getString(4), GameHarness.get("rightKeyText"));
        // Buy sends the HO-URL-en-GB property through platformRequest, then the MIDlet closes
        // itself once and the screen is left in state 65.
        key(SOFT_LEFT);
        assertEquals(1, closes());
        assertEquals(65, screen.state);
        assertNotNull(url);
        assertEquals(GameHarness.midlet.getAppProperty("HO-URL-en-GB"), url);
    }

    @Test
    public void aBuyRequestTheDeviceRefusesShowsItsMessageAndExitCloses() throws Exception {
        menu();
        watch(true);
        // Moves right until the cursor sits on option 65, the buy entry.
        while (((int[]) GameHarness.get("optionIds"))[(Integer) GameHarness.get("cursor")] != 65) {
            key(RIGHT);
        }
        key(FIRE);
        assertTrue(GameHarness.waitFor(67, 5000));
        assertEquals(screen.getString(5), GameHarness.get("rightKeyText"));
        // The refused request throws SecurityException inside the proxy, and the screen shows
        // dialog state 30 with no close.
        key(SOFT_LEFT);
        assertTrue(GameHarness.waitFor(30, 5000));
        assertNotNull(url);
        assertEquals(0, closed);
        // The dialog's lines field is private, so reflection reads it.
        java.lang.reflect.Field f = MenuPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        String text = java.util.Arrays.toString((String[]) f.get(GameHarness.get("dialog")));
        // Arrays.toString joins the lines with ", ", so lines a and b become "[a b]", which must
        // equal the whole message in string 220.
        assertEquals("[" + screen.getString(220) + "]", text.replace(", ", " "));
        assertEquals(screen.getString(4), GameHarness.get("rightKeyText"));
        // The left soft key leaves the dialog in state 30; only the right one closes, from state
        // 22.
        key(SOFT_LEFT);
        assertEquals(30, screen.state);
        key(SOFT_RIGHT);
        assertEquals(1, closes());
        assertEquals(22, screen.state);
    }

    // Stages 55 and 56 done lead to the ending (32, or 40 with type 15); in the trial they lead to its end.
    @Test
    public void theTrialStopsTheRunBeforeTheEndingAndItsBackPathLeavesThroughTheExitScreen() throws Exception {
        menu().setValue(30, 55);
        // Value 24 at 0 matches what the scenes left in the stage 55 test, and the trace below
        // shows fire going straight 31 to 11.
        screen.setValue(24, 0);
        watch(false);
        key(FIRE);
        assertTrue(GameHarness.waitFor(42, 10000));
        assertEquals(" 31 11 ", trace(FIRE, 11));
        assertEquals(" 7 67 ", endStage());
        assertEquals(-1, screen.getValue(30));
        // Back from the trial's end passes 7 and 66 to 22, then the MIDlet closes without any
        // platform request.
        assertEquals(" 7 66 22 ", trace(SOFT_RIGHT, 22));
        assertEquals(1, closes());
        assertNull(url);
    }

    private GameScreen menu() throws Exception {
        return screen = GameHarness.toMenu();
    }

    // The main menu with the saved stage index, then fire: the story map showing that stage.
    private void map(int slot) throws Exception {
        menu().setValue(30, slot);
        key(FIRE);
        assertTrue(GameHarness.waitFor(42, 10000));
    }

    private void awake() throws Exception {
        // Waits for state 8 with delay past 50. There is no time limit, so it spins until both
        // hold.
        while (screen.state != 8 || screen.delay <= 50) {
            Thread.sleep(20);
        }
    }

    // Presses the key and waits until a whole frame has run after it (the screen reads keys once a frame).
    private void key(int code) throws Exception {
        int from = screen.delay;
        GameHarness.press(code);
        // Stops once delay is 3 or more past from, or has fallen below it, or after 300 tries of
        // 10 ms. For example, from 10 it waits for 13.
        for (int i = 0; i < 300 && screen.delay >= from && screen.delay < from + 3; i++) {
            Thread.sleep(10);
        }
    }

    // Waits for the dialog to show its whole text, then presses the key.
    private void told(int code) throws Exception {
        MenuPanel dialog = (MenuPanel) GameHarness.get("dialog");
        // Waits up to 3000 × 10 ms, about 30 s.
        for (int i = 0; i < 3000 && !dialog.finished; i++) {
            Thread.sleep(10);
        }
        key(code);
    }

    // The lesson's way out: with flags 4 the left soft key finishes the stage on the board's next frame.
    private String endStage() throws Exception {
        ((Board) GameHarness.get("board")).flags |= 4;
        return trace(SOFT_LEFT, 67);
    }

    // Pause, main menu, yes: back in the main menu, ready for keys.
    private void quit() throws Exception {
        key(SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(19, 5000));
        while (((int[]) GameHarness.get("optionIds"))[(Integer) GameHarness.get("cursor")] != 8) {
            key(UP);
        }
        key(FIRE);
        assertTrue(GameHarness.waitFor(30, 5000));
        key(SOFT_LEFT);
        assertTrue(GameHarness.waitFor(8, 10000));
        awake();
    }

    // Presses the key (0: none) and gives the states shown until the screen shows the last one, e.g. " 7 67 ".
    private String trace(int code, int last) throws Exception {
        String seen = " ";
        int now = screen.state;
        if (code != 0) {
            GameHarness.press(code);
        }
        // Gives up after 20 s and returns what it saw, so callers compare the whole string.
        for (long end = System.currentTimeMillis() + 20000; now != last && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            // A state counts only while paintReady, and a state that comes and goes between two 5
            // ms polls is not recorded.
            if (screen.paintReady && screen.state != now) {
                seen += (now = screen.state) + " ";
            }
        }
        return seen;
    }

    // The images that paint draws over the next frames, each with the largest y it is drawn at.
    private Hashtable drawn(int frames) throws Exception {
        final Hashtable seen = new Hashtable();
        Graphics spy = new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) {
                Integer low = (Integer) seen.get(img);
                // Keeps the larger y for each image, so the largest y wins.
                seen.put(img, new Integer(low == null || low.intValue() < y ? y : low.intValue()));
            }

            // A region counts as its image, at its destination y.
            public void drawRegion(Image img, int x0, int y0, int w, int h, int t, int x, int y, int anchor) {
                drawImage(img, x, y, anchor);
            }

            // The other drawing calls paint makes do nothing here.
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int c) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawLine(int x0, int y0, int x1, int y1) {}
        };
        // Paints from the test thread every 20 ms until delay has advanced by frames.
        for (int end = screen.delay + frames; screen.delay < end; Thread.sleep(20)) {
            if (screen.paintReady) {
                screen.paint(spy);
            }
        }
        return seen;
    }

    // The device behind the MIDlet, its platform requests (refused when told) and its closing recorded.
    private void watch(final boolean refuse) {
        // Kept so that stop can restore it and calls the proxy does not handle can go on to it.
        device = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        // Records the URL. When refuse is set it throws SecurityException;
                        // otherwise it answers FALSE without reaching the real device.
                        if (m.getName().equals("platformRequest")) {
                            url = (String) args[0];
                            if (refuse) {
                                throw new SecurityException();
                            }
                            return Boolean.FALSE;
                        }
                        // The close is counted and not passed on to the real device.
                        if (m.getName().equals("notifyDestroyed")) {
                            closed++;
                            return null;
                        }
                        try {
                            return m.invoke(device, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective wrapper, so the caller sees the device's own
                            // exception.
                            throw e.getCause();
                        }
                    }
                }));
    }

    // Waits up to 5 s for the MIDlet to close itself; gives how many times it did.
    private int closes() throws Exception {
        // Polls 500 × 10 ms.
        for (int i = 0; i < 500 && closed == 0; i++) {
            Thread.sleep(10);
        }
        return closed;
    }
}
