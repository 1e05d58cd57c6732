import javax.microedition.lcdui.Graphics;

/**
 * Screen 2, the title menu: new game, continue (once a level is unlocked), help and exit.
 */
public final class GameplayScreen implements Screen {
    public GameplayScreen() {
        GameCanvas.enterMenu(0, 0, 100);
    }

    public void idle() {
    }

    public void update() {
        switch (GameCanvas.updateMenu()) {
            case 0:
                // New game: progress starts over.
                for (int i = 0; i < GameCanvas.byteCounts[1]; i++)
                    GameCanvas.setSecondByte(i, 0);
                GameCanvas.saveData(1);
                GameCanvas.goToScreen(6);
                break;
            case 1:
                GameCanvas.goToScreen(6);
                break;
        }
    }

    public void paint(Graphics g) {
        GameCanvas.fillScreen(g, 0xF2D57F);
        GameCanvas.drawMenu(g);
    }
}
