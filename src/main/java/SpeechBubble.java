import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a box with the default font. Each draw shows a few more characters; isDone is
 * true a moment after the whole text is out. update scrolls a text taller than the box with
 * up/down, or by itself in mode 3.
 */
public final class SpeechBubble {
    // Characters added each time the bubble is drawn, and draws the full text stays before isDone.
    private static final int SPEED = 3;
    private static final int HOLD = 20;

    public String[] lines;
    // Size of the wrapped text, at most the box's.
    public int width;
    public int height;
    public int mode;

    private final Font font = Font.getDefaultFont();
    private final int boxWidth;
    private final int boxHeight;
    private final int colour;
    private final int align;
    private int total;
    private int shown;
    private int scroll;

    /**
     * style and the two zeros are the callers' own; the box, the text colour and the anchor that
     * aligns the lines make the look.
     */
    public SpeechBubble(int style, int width, int height, int argb, int ox, int oy, int anchor) {
        boxWidth = width;
        boxHeight = height;
        colour = argb & 0xFFFFFF;
        align = anchor;
    }

    public void setText(String text) {
        lines = null;
        width = 0;
        height = 0;
        total = 0;
        shown = 0;
        scroll = 0;
        if (text == null)
            return;
        Vector out = new Vector();
        String[] paragraphs = GameUtil.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++)
            wrap(paragraphs[p], out);
        lines = new String[out.size()];
        out.copyInto(lines);
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, font.stringWidth(lines[i]));
            total += lines[i].length();
        }
        height = Math.min(lines.length * font.getHeight(), boxHeight);
    }

    // Breaks one paragraph into lines no wider than the box, at spaces where it can.
    private void wrap(String s, Vector out) {
        while (true) {
            int end = s.length();
            while (end > 1 && font.stringWidth(s.substring(0, end)) > boxWidth) {
                int space = s.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            out.addElement(s.substring(0, end));
            s = s.substring(end).trim();
            if (s.length() == 0)
                return;
        }
    }

    public void update() {
        if (lines == null)
            return;
        int max = Math.max(0, lines.length * font.getHeight() - boxHeight);
        if (mode == 3 || GameCanvas.isKeyAny(0x2000))
            scroll = Math.min(max, scroll + 2);
        else if (GameCanvas.isKeyAny(0x1000))
            scroll = Math.max(0, scroll - 2);
    }

    public boolean isDone() {
        return shown >= total + HOLD;
    }

    // Draws the text with its top left at (x, y), showing a little more of it each time.
    public void draw(Graphics g, int x, int y) {
        if (lines == null)
            return;
        shown += SPEED;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, boxWidth, height);
        g.setColor(colour);
        g.setFont(font);
        int left = shown;
        for (int i = 0; i < lines.length && left > 0; i++) {
            String line = lines[i].substring(0, Math.min(left, lines[i].length()));
            left -= lines[i].length();
            int lx = GameUtil.place(x, width, font.stringWidth(lines[i]), align, Graphics.HCENTER, Graphics.RIGHT);
            g.drawString(line, lx, y + i * font.getHeight() - scroll, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // Draws the text placed inside the area (x, y, w, h) by the anchor.
    public void draw(Graphics g, int x, int y, int w, int h, int anchor) {
        draw(g, GameUtil.place(x, w, width, anchor, Graphics.HCENTER, Graphics.RIGHT),
                GameUtil.place(y, h, height, anchor, Graphics.VCENTER, Graphics.BOTTOM));
    }
}
