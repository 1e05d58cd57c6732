import javax.microedition.lcdui.Image;

/**
 * The pictures of a sprite template, shared by all its copies.
 */
public final class Sheet {
    public final Image[] images;

    public Sheet(Image[] images) {
        this.images = images;
    }
}
