/*
 * Runs a fixed-rate loop on its own thread: each pass snapshots the key bits, calls the subclass's
 * update(), repaints when paintReady is set, clears spent key flags and sleeps out the frame. Key
 * events arrive on the event thread and reach the public boolean flags through two bitmasks
 * guarded by the object's lock, so a key pressed and let go between two frames is still seen by
 * one update(). One record in the "settings" store holds 103 ints and then six score and name
 * pairs; the constructor reads them and saveState() writes them in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Canvas under GameScreen: the 50 ms frame loop, key flags, resources, settings and high scores in RMS.
public abstract class BaseScreen extends Canvas implements Runnable {
    public int state;
    /**
     * Read once at construction; sizeChanged keeps both values current afterwards.
     */
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    /**
     * Indexed 0 to 102 by getValue and setValue, which do no bounds check.
     */
    public int[] settings = new int[103];
    public String version;
    public MidiPlayer midi;
    public Object application;
    public boolean paintReady;
    public boolean softLeft, softRight, keyFire, key0, key1, key2, key3, key4, key5, key6, key7, key8, key9,
            keyStar, keyPound, leftPressed, rightPressed, upPressed, downPressed;
    /**
     * Bit k is set when key index k goes down after the current frame's snapshot; the run loop
     * keeps those flags alive past update().
     */
    private int pressedKeys;
    /**
     * Bit k marks a release that was deferred because the key went down in the same frame.
     */
    private int releasedKeys;
    private boolean running;
    private Hashtable imageCache = new Hashtable();
    private Random rand = new Random();
    /**
     * A single table of six rows, so 0 is the only table index that works here.
     */
    private int[][] scores = new int[1][6];
    private String[][] names = {{"", "", "", "", "", ""}};

    /**
     * Reads only record 1, and only if the store has one. Any failure is swallowed, and values
     * read before it are kept.
     */
    protected BaseScreen() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 103; i++) {
                    settings[i] = in.readInt();
                }
                for (int i = 0; i < 6; i++) {
                    scores[0][i] = in.readInt();
                    names[0][i] = in.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public abstract void update();

    public abstract void onHide();

    public abstract void handleCancel();

    public final void start() {
        // Set before the thread starts so the loop's first check does not end it at once.
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        // The loop checks the flag only at the top of a frame, so the current frame still runs to
        // the end.
        running = false;
    }

    public final void run() {
        while (running) {
            // The deadline is taken before update() and painting, so their time counts toward the
            // 50 ms.
            long frameEnd = System.currentTimeMillis() + 50;
            int released;
            // Snapshot and reset happen under the lock so a key event cannot land between the read
            // and the clear.
            synchronized (this) {
                released = releasedKeys;
                pressedKeys = releasedKeys = 0;
            }
            update();
            if (paintReady) {
                repaint();
                // Blocks until the pending paint has run, so each frame is drawn before the next
                // update().
                serviceRepaints();
            }
            synchronized (this) {
                // a key counts once a press, an arrow as long as it is held; a key pressed or let go while
                // update() ran waits for the next frame
                for (int k = 0; k < 19; k++) {
                    // Indices below 14 and 18 (soft, digit, star, pound, fire) are dropped after
                    // one frame. The arrows 14 to 17 are dropped only when their release was
                    // deferred. Example: left is pressed and let go between frames; the deferred
                    // bit reaches this snapshot, update() sees leftPressed, then it is cleared.
                    if ((pressedKeys >> k & 1) == 0 && ((released >> k & 1) != 0 || k < 14 || k == 18)) {
                        setKey(k, false);
                    }
                }
            }
            try {
                // At least 1 ms is slept even when a frame overran, so the thread always yields;
                // late frames are not made up.
                Thread.sleep(Math.max(1, frameEnd - System.currentTimeMillis()));
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected final void hideNotify() {
        // The subclass's hide handling runs before its cancel handling.
        onHide();
        handleCancel();
    }

    // 0, 1 soft keys; 2-11 digits; 12 *; 13 #; 14-17 left, right, up, down; 18 fire; -1 none
    private int keyIndex(int code) {
        if (code == -6 || code == -7) {
            // -6 gives 0 and -7 gives 1.
            return -6 - code;
        }
        if (code >= 48 && code <= 57) {
            // Character codes '0' (48) to '9' (57) give 2 to 11.
            return code - 46;
        }
        if (code == 42 || code == 35) {
            return code == 42 ? 12 : 13;
        }
        // Digit, star and pound codes return earlier, so they never set an arrow or fire flag.
        switch (getGameAction(code)) {
            case LEFT:
                return 14;
            case RIGHT:
                return 15;
            case UP:
                return 16;
            case DOWN:
                return 17;
            case FIRE:
                return 18;
        }
        return -1;
    }

    /**
     * The index order matches keyIndex; an index outside 0 to 18 changes nothing.
     */
    private void setKey(int k, boolean on) {
        switch (k) {
            case 0: softLeft = on; break;
            case 1: softRight = on; break;
            case 2: key0 = on; break;
            case 3: key1 = on; break;
            case 4: key2 = on; break;
            case 5: key3 = on; break;
            case 6: key4 = on; break;
            case 7: key5 = on; break;
            case 8: key6 = on; break;
            case 9: key7 = on; break;
            case 10: key8 = on; break;
            case 11: key9 = on; break;
            case 12: keyStar = on; break;
            case 13: keyPound = on; break;
            case 14: leftPressed = on; break;
            case 15: rightPressed = on; break;
            case 16: upPressed = on; break;
            case 17: downPressed = on; break;
            case 18: keyFire = on; break;
        }
    }

    public final synchronized void keyPressed(int code) {
        int k = keyIndex(code);
        if (k >= 0) {
            setKey(k, true);
            pressedKeys |= 1 << k;
            // A press cancels a pending release, so press, release, press between frames leaves
            // the key held.
            releasedKeys &= ~(1 << k);
        }
    }

    // A key pressed since the last update() stays set until that frame ends.
    public final synchronized void keyReleased(int code) {
        int k = keyIndex(code);
        if (k >= 0) {
            if ((pressedKeys >> k & 1) != 0) {
                releasedKeys |= 1 << k;
            } else {
                // The key was not pressed since the frame began, so update() has already seen it
                // and the flag can drop now.
                setKey(k, false);
            }
        }
    }

    public final synchronized void clearInput() {
        for (int k = 0; k < 19; k++) {
            setKey(k, false);
        }
        // Clearing the bits too keeps a deferred release or press from affecting the next frame.
        pressedKeys = releasedKeys = 0;
    }

    public final Image loadImage(String name) {
        Image image = (Image) imageCache.get(name);
        // A failed load returns null and is not cached, so each later call tries the resource
        // again.
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                imageCache.put(name, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    public final Image loadImageVariant(String base, String variantName, int unused, Object unused2) {
        Image image = loadImage(variantName);
        // The variant image wins; the base image is the fallback, and null comes back if both
        // fail.
        return image != null ? image : loadImage(base);
    }

    public final void freeResources() {
        // Later loadImage calls read the images from the resources again.
        imageCache.clear();
    }

    public final ByteReader openReader(String name) {
        try {
            // A missing resource gives null here; the read that follows then throws, and the catch
            // returns null.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new ByteReader(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public final MidiPlayer loadMidi(String name) {
        // The name is given without its extension.
        return new MidiPlayer(this, name + ".mid");
    }

    public final ImageSet createLoader(String name, int x, int y, int w, int h, int frames) {
        return new ImageSet(loadImage(name), w, h, frames);
    }

    public final int random(int n) {
        // Guards nextInt, which needs a positive bound; random(3) gives 0, 1 or 2.
        return n <= 0 ? 0 : rand.nextInt(n);
    }

    // sine of angle (degrees) in 8.8 fixed point
    public final int waveOffset(int angle) {
        // The cast truncates toward zero: waveOffset(90) gives 256 and waveOffset(270) gives -256.
        return (int) (Math.sin(Math.toRadians(angle)) * 256);
    }

    public final int getValue(int i) {
        return settings[i];
    }

    public final void setValue(int i, int v) {
        settings[i] = v;
    }

    /**
     * Writes fields in the order the constructor reads them. The first save adds record 1 and
     * later saves overwrite it. Errors are dropped, and the store is closed in every case once
     * opened.
     */
    public final void saveState() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 103; i++) {
                out.writeInt(settings[i]);
            }
            for (int i = 0; i < 6; i++) {
                out.writeInt(scores[0][i]);
                out.writeUTF(names[0][i]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the row the score took, or -1. Ties rank below equal scores. Example: with 500, 300,
     * 300, 200, 0, 0, a score of 300 stops at row 3, rows 3 and 4 move down, and the last entry is
     * dropped. In a table of zeros, a score of 0 returns -1.
     */
    public final int addHighScore(int score, String name, int table) {
        int row = 0;
        while (row < 6 && scores[table][row] >= score) {
            row++;
        }
        if (row == 6) {
            return -1;
        }
        for (int i = 5; i > row; i--) {
            scores[table][i] = scores[table][i - 1];
            names[table][i] = names[table][i - 1];
        }
        scores[table][row] = score;
        names[table][row] = name;
        return row;
    }

    public final int getHighScore(int row, int table) {
        return scores[table][row];
    }

    public final String getPageLabel(int row, int table) {
        return names[table][row];
    }

    public final void clearSlot(int table) {
        // A negative table clears every table; an index past the last clears none.
        for (int t = 0; t < scores.length; t++) {
            if (t == table || table < 0) {
                for (int i = 0; i < 6; i++) {
                    scores[t][i] = 0;
                    names[t][i] = "";
                }
            }
        }
    }
}
