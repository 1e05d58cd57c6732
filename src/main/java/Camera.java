/**
 * The view of a level: left and top are its top left corner in the level, viewWidth and
 * viewHeight its size, originX its left on the screen. The view stays inside the level.
 */
public final class Camera {
    public int left;
    public int top;
    public int viewWidth;
    public int viewHeight;
    public int originX;

    // The view's top on the screen.
    private int originY;
    private final int levelWidth;
    private final int levelHeight;

    public Camera(int levelWidth, int levelHeight) {
        this.levelWidth = levelWidth;
        this.levelHeight = levelHeight;
    }

    public void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        keepInside();
    }

    // Where the view's top left is on the screen.
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    // Puts the view's top left back where it was; -1 means nothing was saved.
    public void restoreCamera(int left, int top) {
        if (left == -1)
            return;
        this.left = left;
        this.top = top;
        keepInside();
    }

    public void centerOn(int x, int y) {
        left = x - (viewWidth >> 1);
        top = y - (viewHeight >> 1);
        keepInside();
    }

    // Moves the view's centre toward (x, y) by at most dx and dy pixels.
    public void scrollTo(int x, int y, int dx, int dy) {
        left += GameUtil.clamp(x - centerX(), -dx, dx);
        top += GameUtil.clamp(y - centerY(), -dy, dy);
        keepInside();
    }

    public int centerX() {
        return left + (viewWidth >> 1);
    }

    public int centerY() {
        return top + (viewHeight >> 1);
    }

    // Screen position of a level position.
    public int xAt(int wx) {
        return originX + wx - left;
    }

    public int yAt(int wy) {
        return originY + wy - top;
    }

    private void keepInside() {
        left = GameUtil.clamp(left, 0, Math.max(0, levelWidth - viewWidth));
        top = GameUtil.clamp(top, 0, Math.max(0, levelHeight - viewHeight));
    }
}
