import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the canvas and runs its game loop on a thread of
 * its own, and leaves when the loop returns.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private boolean started;

    protected void startApp() {
        if (started)
            return;
        started = true;
        GameUtil.midlet = this;
        new GameCanvas();
        new Thread(this).start();
    }

    public void run() {
        GameCanvas.instance.runGameLoop();
        notifyDestroyed();
    }

    // The canvas's hideNotify pauses the game.
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.finished = true;
    }
}
