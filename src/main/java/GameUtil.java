import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static helpers: numbers, text, resources and paks, the save records, drawing with ARGB colours
 * and the purchase message.
 */
public final class GameUtil {
    public static MIDlet midlet;

    // Frames run since the start.
    public static int ticks;

    // Where the loading bar is heading, 0 to 100.
    public static int loadTarget;

    private static final Random random = new Random();

    // The entries of the pak loaded by loadPak, until releaseTemp.
    private static byte[][] pak;

    private GameUtil() {
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static int bits(int v, int mask, int shift) {
        return (v & mask) >> shift;
    }

    public static boolean testBits(int v, int mask) {
        return (v & mask) != 0;
    }

    // A whole number from lo to hi, both included.
    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    // Four bytes from off, big-endian.
    public static int getInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void setInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * d = 1 inserts an empty row at i, d = -1 removes row i; the new array is returned.
     */
    public static int[][] adjustRows(int[][] rows, int i, int d) {
        int[][] out = new int[rows.length + d][];
        if (d > 0) {
            System.arraycopy(rows, 0, out, 0, i);
            System.arraycopy(rows, i, out, i + 1, rows.length - i);
        } else {
            System.arraycopy(rows, 0, out, 0, i);
            System.arraycopy(rows, i + 1, out, i, rows.length - i - 1);
        }
        return out;
    }

    // The parts of s between the separators, empty ones included.
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    public static String[] split(byte[] b, char sep) {
        return split(bytesToString(b), sep);
    }

    // UTF-8 bytes as a String.
    public static String bytesToString(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (IOException e) {
            return new String(b);
        }
    }

    /**
     * A resource's bytes; throws when it is missing.
     */
    public static byte[] readResource(String name) throws IOException {
        InputStream in = GameUtil.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // A resource's bytes, or null when it is missing.
    public static byte[] loadFile(String name) {
        try {
            return readResource(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A pak is its entries in order, each a 4-byte big-endian length and then its bytes.
     */
    private static byte[][] readPak(String name) {
        byte[] data = loadFile(name);
        if (data == null)
            return new byte[0][];
        Vector entries = new Vector();
        int off = 0;
        while (off + 4 <= data.length) {
            int len = getInt(data, off);
            byte[] e = new byte[len];
            System.arraycopy(data, off + 4, e, 0, len);
            entries.addElement(e);
            off += 4 + len;
        }
        byte[][] out = new byte[entries.size()][];
        entries.copyInto(out);
        return out;
    }

    public static void loadPak(String name) {
        pak = readPak(name);
    }

    public static void releaseTemp() {
        pak = null;
    }

    public static byte[] readTextBytes(int i) {
        return pak[i];
    }

    public static Image loadImage(int i) {
        return Image.createImage(pak[i], 0, pak[i].length);
    }

    public static byte[] loadPakEntry(String name, int i) {
        return readPak(name)[i];
    }

    public static Image loadImage(String name, int i) {
        byte[] b = loadPakEntry(name, i);
        return Image.createImage(b, 0, b.length);
    }

    // Lets the memory of dropped resources go and yields ms milliseconds.
    public static void collectGarbage(int ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Each save slot is the only record of a record store of its own.
    public static byte[] readRecord(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("slot" + slot, true);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(int slot, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("slot" + slot, true);
            try {
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opaque colours are filled; translucent ones are blended over what is there.
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0)
            return;
        int alpha = argb >>> 24;
        if (alpha == 0xFF) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        } else if (alpha != 0) {
            // A translucent picture, since drawRGB may write its pixels over the screen unblended.
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = argb;
            g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The left or top of a size-long span placed in the area from pos, size areaSize, by anchor.
    static int place(int pos, int areaSize, int size, int anchor, int centre, int end) {
        if ((anchor & centre) != 0)
            return pos + (areaSize - size) / 2;
        if ((anchor & end) != 0)
            return pos + areaSize - size;
        return pos;
    }

    /**
     * Draws img, turned by transform, placed inside the area (x, y, w, h) by a Graphics anchor.
     */
    public static void drawImageAligned(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        if ((transform & 4) != 0) {
            iw = ih;
            ih = img.getWidth();
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
                place(x, w, iw, anchor, Graphics.HCENTER, Graphics.RIGHT),
                place(y, h, ih, anchor, Graphics.VCENTER, Graphics.BOTTOM),
                Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    // Draws the region (sx, sy, w, h) of img with its top left at (x, y).
    public static void drawClipped(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
        if (w > 0 && h > 0)
            g.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Covers the area with a tiled and b tiled along its bottom edge.
     */
    public static void drawBackground(Graphics g, Image a, Image b, int x, int y, int w, int h) {
        for (int ty = y; ty < y + h; ty += a.getHeight())
            for (int tx = x; tx < x + w; tx += a.getWidth())
                g.drawImage(a, tx, ty, Graphics.TOP | Graphics.LEFT);
        for (int tx = x; tx < x + w; tx += b.getWidth())
            g.drawImage(b, tx, y + h, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws text with a bitmap font: character c is sheet.images[c - first], the pictures spacing
     * pixels apart, the whole line placed in the area (x, y, w, h) by the anchor.
     */
    public static void drawText(Graphics g, Sheet sheet, char first, int spacing, String text,
                                int x, int y, int w, int h, int anchor) {
        Image[] images = sheet.images;
        int tw = 0;
        int th = 0;
        for (int i = 0; i < text.length(); i++) {
            Image img = images[text.charAt(i) - first];
            tw += img.getWidth() + (i > 0 ? spacing : 0);
            th = Math.max(th, img.getHeight());
        }
        int px = place(x, w, tw, anchor, Graphics.HCENTER, Graphics.RIGHT);
        int py = place(y, h, th, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        for (int i = 0; i < text.length(); i++) {
            Image img = images[text.charAt(i) - first];
            g.drawImage(img, px, py, Graphics.TOP | Graphics.LEFT);
            px += img.getWidth() + spacing;
        }
    }

    /**
     * The purchase: sends text as an SMS to number through the Wireless Messaging API. Returns 1
     * when it was sent and 0 on any failure, such as a device without an sms connection.
     */
    public static int sendMessage(String text, String number) {
        try {
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
            try {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(text);
                conn.send(msg);
            } finally {
                conn.close();
            }
            return 1;
        } catch (Throwable e) {
            return 0;
        }
    }
}
