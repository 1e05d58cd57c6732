import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object of a level, the HUD, the map or a font. x is the centre and y the top of its body,
 * fixX and fixY the same with 8 fractional bits; speeds are in 1/256 pixel per frame.
 */
public final class Sprite {
    public int x;
    public int y;
    public int fixX;
    public int fixY;
    public int speedX;
    public int speedY;

    // kind selects the update in GameScreen.updateSprites; group is its index in Level.groups.
    public int kind;
    public int group;

    // nextMode -1 means no change is queued.
    public int mode = -1;
    public int nextMode = 0;
    public int timer;

    // Layout flags and an effect's extra byte.
    public byte flags;
    public byte extra;
    public int[] flagBits;
    public byte[] bytes;
    public short[] shorts;

    // Animation and frame within it.
    public int pose;
    public int animFrame;

    // 2 right, 6 left.
    public int facing = 2;

    // Drawn only while true; the hurt blink toggles it.
    public boolean visible = true;

    // Set by the level while the sprite is inside the camera's view.
    public boolean inView;

    public int tileX;
    public int tileY;

    // Size of the body, and the left edge of its bounds from x.
    public int width;
    public int height;
    public int boundsX;

    public Sheet sheet;
    public int[][] frames;
    public int[][] animations;
    public final Frame anim = new Frame(this);

    // Width of the bounds that start boundsX from x.
    public int boundsWidth() {
        return width;
    }

    /**
     * A new sprite like this one, sharing its sheet, frames and animations, with arrays of its
     * own. It starts with nextMode 0.
     */
    public Sprite copy() {
        Sprite s = new Sprite();
        s.setFixed(fixX, fixY);
        s.speedX = speedX;
        s.speedY = speedY;
        s.kind = kind;
        s.group = group;
        s.flags = flags;
        s.extra = extra;
        s.flagBits = copyOf(flagBits);
        s.bytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, s.bytes, 0, bytes.length);
        s.shorts = new short[shorts.length];
        System.arraycopy(shorts, 0, s.shorts, 0, shorts.length);
        s.pose = pose;
        s.animFrame = animFrame;
        s.facing = facing;
        s.tileX = tileX;
        s.tileY = tileY;
        s.width = width;
        s.height = height;
        s.boundsX = boundsX;
        s.sheet = sheet;
        s.frames = frames;
        s.animations = animations;
        return s;
    }

    private static int[] copyOf(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    public void setPos(int x, int y) {
        setFixed(x << 8, y << 8);
    }

    public void setFixed(int fx, int fy) {
        fixX = fx;
        fixY = fy;
        x = fx >> 8;
        y = fy >> 8;
    }

    public void setSpeed(int vx, int vy) {
        speedX = vx;
        speedY = vy;
    }

    // 2 turns the sprite round, 0 leaves it.
    public void setFacing(int turn) {
        if (turn == 2)
            facing = 8 - facing;
    }

    public void setAnim(int pose) {
        setAnimAt(pose, 0);
    }

    public void setAnimAt(int pose, int animFrame) {
        this.pose = pose;
        this.animFrame = animFrame;
    }

    // Plays frames a to b of the animation, looping.
    public void setFrameRange(int a, int b) {
        animFrame = animFrame < a || animFrame >= b ? a : animFrame + 1;
    }

    // Advances the animation, looping.
    public void step() {
        animFrame = (animFrame + 1) % animations[pose].length;
    }

    /**
     * Advances the animation and holds its last frame; true once that frame has been shown.
     */
    public boolean tickAnim() {
        int last = animations[pose].length - 1;
        if (animFrame >= last) {
            animFrame = last;
            return true;
        }
        animFrame++;
        return false;
    }

    // Moves by the speed, with no collision.
    public void move() {
        setFixed(fixX + speedX, fixY + speedY);
    }

    /**
     * Draws the current frame at the sprite's position plus (dx, dy), mirrored when facing left.
     */
    public void draw(Graphics g, int dx, int dy) {
        if (!visible)
            return;
        int[] f = anim.data();
        Image img = sheet.images[f[0]];
        if (facing == 6)
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x + dx - f[1] - img.getWidth(), y + dy + f[2], Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage(img, x + dx + f[1], y + dy + f[2], Graphics.TOP | Graphics.LEFT);
    }
}
