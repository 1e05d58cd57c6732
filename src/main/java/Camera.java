/**
 * The view of a level. The names keep the meanings their callers give them: camY is the view's
 * left edge in the level and camX its top edge, viewWidth and viewHeight are both its width and
 * zoom its height; minX is the view's left on the screen. The view stays inside the level.
 */
public final class Camera {
    public int camY;
    public int camX;
    public int viewWidth;
    public int viewHeight;
    public int zoom;
    public int minX;

    // The view's top on the screen.
    private int minY;
    private final int levelWidth;
    private final int levelHeight;

    public Camera(int levelWidth, int levelHeight) {
        this.levelWidth = levelWidth;
        this.levelHeight = levelHeight;
    }

    public void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = w;
        zoom = h;
        keepInside();
    }

    // Where the view's top left is on the screen.
    public void setOrigin(int x, int y) {
        minX = x;
        minY = y;
    }

    // Puts the view's top left back where it was; -1 means nothing was saved.
    public void restoreCamera(int left, int top) {
        if (left == -1)
            return;
        camY = left;
        camX = top;
        keepInside();
    }

    public void centerOn(int x, int y) {
        camY = x - (viewWidth >> 1);
        camX = y - (zoom >> 1);
        keepInside();
    }

    // Moves the view's centre toward (x, y) by at most dx and dy pixels.
    public void scrollTo(int x, int y, int dx, int dy) {
        camY += GameUtil.clamp(x - centerX(), -dx, dx);
        camX += GameUtil.clamp(y - centerY(), -dy, dy);
        keepInside();
    }

    public int centerX() {
        return camY + (viewWidth >> 1);
    }

    public int centerY() {
        return camX + (zoom >> 1);
    }

    // Screen position of a level position.
    public int xAt(int wx) {
        return minX + wx - camY;
    }

    public int yAt(int wy) {
        return minY + wy - camX;
    }

    private void keepInside() {
        camY = GameUtil.clamp(camY, 0, Math.max(0, levelWidth - viewWidth));
        camX = GameUtil.clamp(camX, 0, Math.max(0, levelHeight - zoom));
    }
}
