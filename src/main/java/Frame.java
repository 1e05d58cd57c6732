/**
 * The rectangles and points of a sprite's current frame, relative to the sprite, x mirrored when
 * it faces left (6). A frame is {picture, picture x, picture y, then x, y, width, height of each
 * rectangle}; a point is a rectangle of no size. Rect 0 is the body, rect 1 the hit box.
 */
public final class Frame {
    private final Sprite sprite;

    public Frame(Sprite sprite) {
        this.sprite = sprite;
    }

    // The frame the sprite's pose and animFrame select; an animFrame past the animation's end
    // holds its last frame.
    int[] data() {
        int[] frames = sprite.animations[sprite.pose];
        return sprite.frames[frames[Math.min(sprite.animFrame, frames.length - 1)]];
    }

    private int at(int i, int k) {
        int[] f = data();
        int p = 3 + (i << 2) + k;
        return p < f.length ? f[p] : 0;
    }

    public int xAt(int i) {
        return sprite.facing == 6 ? -(at(i, 0) + at(i, 2)) : at(i, 0);
    }

    public int yAt(int i) {
        return at(i, 1);
    }

    public int widthAt(int i) {
        return at(i, 2);
    }

    public int heightAt(int i) {
        return at(i, 3);
    }

    public int bottomAt(int i) {
        return at(i, 1) + at(i, 3);
    }

    public int midYAt(int i) {
        return at(i, 1) + (at(i, 3) >> 1);
    }
}
