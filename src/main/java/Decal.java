import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture on top of the screen: a menu button, an arrow or a soft-key label. Its picture is
 * drawn centred in its box, turned by layer (2 mirrors).
 */
public final class Decal {
    public final int id;
    public final Image image;
    public boolean visible = true;
    public int layer;
    public short x;
    public short y;
    public int width;
    public int height;

    public Decal(int id, Image image) {
        this.id = id;
        this.image = image;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    // Places the box in the area (ax, ay, areaW, areaH) by a Graphics anchor.
    public void setFrame(int ax, int ay, int areaW, int areaH, int anchor) {
        x = (short) GameUtil.place(ax, areaW, width, anchor, Graphics.HCENTER, Graphics.RIGHT);
        y = (short) GameUtil.place(ay, areaH, height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
    }

    public void draw(Graphics g) {
        if (visible)
            GameUtil.drawImageAligned(g, image, x, y, width, height, layer, Graphics.HCENTER | Graphics.VCENTER);
    }

    // The first len decals of arr in an array add longer.
    public static Decal[] resize(Decal[] arr, int len, int add) {
        Decal[] out = new Decal[len + add];
        System.arraycopy(arr, 0, out, 0, Math.min(len, len + add));
        return out;
    }
}
