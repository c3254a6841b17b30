/*
 * Creates the main canvas with this MIDlet as its owner and makes it the current screen during
 * construction, so startApp has nothing to do; pauseApp is empty, and destroyApp releases the
 * canvas's battle and item menu before signalling destruction.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;

public class GameMidlet extends MIDlet {
    private Display display;
    private MainCanvas canvas = new MainCanvas(this);

    public GameMidlet() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // References are dropped before notifyDestroyed so the battle and the item menu can be
        // collected.
        canvas.battle = null;
        canvas.itemMenu = null;
        canvas = null;
        this.notifyDestroyed();
        System.gc();
    }
}
