import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: runs the game in-process in MicroEmulator's headless host (240x320, RMS in memory).
public final class GameHarness {
    public static MIDlet midlet;
    public static GameScreen screen;

    // Headless.main returns after startApp; setCurrent lands a moment later.
    public static GameScreen start() throws Exception {
        return start("memory");
    }

    // rms "file" keeps what the game saves between starts (under user.home, which the build points into target/).
    public static GameScreen start(String rms) throws Exception {
        // a device starts each run with fresh statics; one JVM runs many starts, so the start's list is laid anew
        java.lang.reflect.Field codes = GameScreen.class.getDeclaredField("languageCodes");
        codes.setAccessible(true);
        codes.set(null, new String[] {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT"});
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/jad/Game.jad", "GameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits up to 500 x 10 ms = 5 s for a GameScreen other than the previous start's, which
        // would otherwise pass at once. If the wait runs out, the cast gives null or throws
        // ClassCastException.
        for (int i = 0; i < 500 && !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen
                && Display.getDisplay(midlet).getCurrent() != screen); i++) {
            Thread.sleep(10);
        }
        return screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    public static void press(int keyCode) {
        // Pressed and released together, so a held key never repeats; tests that need repeat call
        // keyPressed and keyReleased themselves.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }

    // True once the screen has settled in the state (a change passes through state 7 for a few frames).
    public static boolean waitFor(int state, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(10)) {
            // paintReady must hold too. The 400 ms recheck keeps a state passed through only
            // briefly from counting, and can run up to about 410 ms past ms.
            if (screen.state == state && screen.paintReady) {
                Thread.sleep(400);
                if (screen.state == state) {
                    return true;
                }
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    // Fire, the soft keys and the arrows as MicroEmulator sends them.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // A private field of the running GameScreen (or of BaseScreen).
    public static Object get(String name) throws Exception {
        // Climbs superclasses until the field is found, so a subclass field hides one of the same
        // name above it; NoSuchFieldException is rethrown only after Object.
        for (Class c = GameScreen.class; ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(screen);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) {
                    throw e;
                }
            }
        }
    }

    // Waits for the dialog to show its whole text, then presses the key.
    public static void pressWhenShown(int keyCode) throws Exception {
        MenuPanel dialog = (MenuPanel) get("dialog");
        // At most 3000 x 10 ms = 30 s; the key is pressed even if the text never finishes.
        for (int i = 0; i < 3000 && !dialog.finished; i++) {
            Thread.sleep(10);
        }
        press(keyCode);
    }

    // A new start, English chosen: true once the sound prompt (state 6) shows.
    public static boolean toSoundPrompt() throws Exception {
        start();
        // The result is not checked; the 200 ms pause lets the language screen take keys before
        // FIRE.
        waitFor(2, 15000);
        Thread.sleep(200);
        press(FIRE);
        return waitFor(6, 5000);
    }

    // The player's way from the start to the main menu: English, music off, the intro skipped (its SKIP key);
    // gives the screen once the menu takes keys.
    public static GameScreen toMenu() throws Exception {
        toSoundPrompt();
        pressWhenShown(SOFT_RIGHT);
        waitFor(40, 5000);
        press(SOFT_LEFT);
        waitFor(41, 5000);
        press(FIRE);
        waitFor(8, 15000);
        // Waits without a limit.
        while (screen.state != 8 || screen.delay <= 50) {
            Thread.sleep(20);
        }
        return screen;
    }

    // Ends the run unless the game ended it itself (exit, buy).
    public static void stop() throws Exception {
        screen.stop();
        // Ends the MIDlet only if it is still the current one, so one the game closed itself is
        // not ended twice.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
        // the host's launcher takes over once a run ends; the next start must come after it
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
    }

    // Line index of a shipped table (T_EN, T_FR, L).
    public static String line(String table, int index) throws Exception {
        // ISO-8859-1 maps each byte to one char. Index 0 is the first line; an index past the end
        // gives null.
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                GameHarness.class.getResourceAsStream("/" + table), "ISO-8859-1"));
        for (int i = 0; i < index; i++) {
            in.readLine();
        }
        return in.readLine();
    }
}
