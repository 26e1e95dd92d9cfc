/*
 * Creates the display and the GameCanvas, and forwards MIDlet start and pause to the canvas's show
 * (17) and hide (14) events. destroyApp stops sound before ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {

    private static M instance;
    private static Display display;

    public M() {
        instance = this;
        display = Display.getDisplay(this);
        display.setCurrent(new GameCanvas());
    }

    protected void startApp() {
        GlomoRegStarter.start( this );
        GameCanvas.dispatchEvent(17);
    }

    protected void pauseApp() {
        GameCanvas.dispatchEvent(14);
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stopAll();
        notifyDestroyed();
    }

    public static final M getInstance() {
        return instance;
    }

    /**
     * Does nothing unless the vibration setting is 0.
     */
    public static final void vibrate(int duration) {
        if (GameConfig.vibration == 0) {
            display.vibrate(duration);
        }
    }
}
