import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 1, the splash: the logo for about two seconds, or until a key is pressed, then the
 * title menu.
 */
public final class IntroScreen implements Screen {
    private final Image logo = GameUtil.loadImage("/menu.pak", 16);
    private int frames;

    public void idle() {
    }

    public void update() {
        if (++frames == 30 || frames < 30 && GameCanvas.keysPressedNow != 0) {
            frames = 30;
            GameCanvas.goToScreen(2);
        }
    }

    public void paint(Graphics g) {
        GameCanvas.fillScreen(g, 0x000000);
        GameUtil.drawImageAligned(g, logo, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
