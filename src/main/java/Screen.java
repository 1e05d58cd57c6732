import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameCanvas calls idle() when a queued hand-over reaches the screen,
 * update() once a frame and paint(Graphics) from its own paint.
 */
public interface Screen {
    void idle();

    void update();

    void paint(Graphics g);
}
