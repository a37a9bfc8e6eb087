/*
 * Shows one full-screen GameScreen: the first startApp builds it, links it to this MIDlet, passes
 * it the MIDlet-Version property, shows it, resets its selection and starts it. pauseApp hides and
 * cancels on the screen, and destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas once, makes it current and runs its loop.
public final class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected final void startApp() {
        // Resuming after pauseApp reuses the existing screen instead of building another.
        if (screen == null) {
            screen = new GameScreen();
            screen.setMidlet(this);
            screen.application = this;
            screen.version = getAppProperty("MIDlet-Version");
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            screen.resetSelection();
            screen.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected final void pauseApp() {
        screen.onHide();
        screen.handleCancel();
    }

    protected final void destroyApp(boolean unconditional) {
        screen.stop();
    }
}
