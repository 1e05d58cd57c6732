import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level: its tiles, the sprite templates, the groups of live sprites, the spawn window over
 * the layout rows, collision and drawing.
 *
 * /templates.txt holds the 35 templates, each a "template id kind group facing bytes shorts"
 * line followed by its pictures ("img width height colour", the next picture of /sprites.pak),
 * frames ("frame picture x y" and then x y width height of each rectangle) and animations
 * ("anim" and its frames). /levelN.txt holds "tile width height", the tile rows ("row", with
 * . empty, # solid, = a ledge that only holds from above) and the layout rows ("obj template
 * tileX tileY facing flags"). Level 8 is the world map.
 */
public final class Level {
    private static final int TILE_SOLID = 1;
    private static final int TILE_LEDGE = 2;

    public Sprite[] templates;
    // 0 platforms, 1 items and blocks, 2 pickups, 3 companion and player, 4 player shots, 5 enemies.
    public Sprite[][] groups = new Sprite[10][0];
    public Camera camera;
    public int tileW;
    public int tileH;
    // Height and width of the level in pixels.
    public int bottom;
    public int levelWidth;
    // Half the spawn window's height in tiles.
    public int viewRows;

    private byte[][] tiles = new byte[0][0];
    private short[][] layout = new short[0][];
    private boolean[] retired = new boolean[0];
    // The spawn window in tiles: its left and top, width and height.
    private int windowX;
    private int windowY;
    private int windowW;
    private int windowH;

    // The words of each line of a text resource, less blank lines and lines starting with #.
    private static String[][] readLines(String name) {
        String[] lines = GameUtil.split(GameUtil.loadFile(name), '\n');
        Vector out = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].replace('\r', ' ').replace('\t', ' ').trim();
            if (line.startsWith("#"))
                continue;
            String[] parts = GameUtil.split(line, ' ');
            Vector words = new Vector();
            for (int j = 0; j < parts.length; j++)
                if (parts[j].length() > 0)
                    words.addElement(parts[j]);
            if (words.size() > 0) {
                String[] w = new String[words.size()];
                words.copyInto(w);
                out.addElement(w);
            }
        }
        String[][] result = new String[out.size()][];
        out.copyInto(result);
        return result;
    }

    private static int[] numbers(String[] words, int from) {
        int[] n = new int[words.length - from];
        for (int i = 0; i < n.length; i++)
            n[i] = Integer.parseInt(words[from + i]);
        return n;
    }

    private static int[][] toArray(Vector v) {
        int[][] a = new int[v.size()][];
        v.copyInto(a);
        return a;
    }

    // Fills in a template's pictures, frames and animations and its sizes from frame 0's body.
    private static void finish(Sprite t, Vector images, Vector frames, Vector anims) {
        Image[] img = new Image[images.size()];
        images.copyInto(img);
        t.sheet = new Sheet(img);
        t.frames = toArray(frames);
        t.animations = toArray(anims);
        t.boundsX = t.anim.xAt(0);
        t.width = t.anim.widthAt(0);
        t.height = t.anim.heightAt(0);
    }

    private void loadTemplates() {
        String[][] lines = readLines("/templates.txt");
        Vector list = new Vector();
        Sprite t = null;
        Vector images = null;
        Vector frames = null;
        Vector anims = null;
        GameUtil.loadPak("/sprites.pak");
        int picture = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] w = lines[i];
            if (w[0].equals("template")) {
                if (t != null)
                    finish(t, images, frames, anims);
                int[] n = numbers(w, 1);
                t = new Sprite();
                t.kind = n[1];
                t.group = n[2];
                t.facing = n[3];
                t.bytes = new byte[n[4]];
                t.shorts = new short[n[5]];
                t.flagBits = new int[1];
                images = new Vector();
                frames = new Vector();
                anims = new Vector();
                list.addElement(t);
            } else if (w[0].equals("img"))
                images.addElement(GameUtil.loadImage(picture++));
            else if (w[0].equals("frame"))
                frames.addElement(numbers(w, 1));
            else if (w[0].equals("anim"))
                anims.addElement(numbers(w, 1));
        }
        finish(t, images, frames, anims);
        GameUtil.releaseTemp();
        templates = new Sprite[list.size()];
        list.copyInto(templates);
    }

    /**
     * Loads level (8 is the map) and fresh templates, driving the loading bar from `from` to `to`,
     * and returns the layout rows {template, tileX, tileY, facing, flags}.
     */
    public short[][] loadLayout(int level, int from, int to) {
        boolean loading = to - from > 0;
        if (loading) {
            if (from == 0)
                GameCanvas.startLoading();
            GameUtil.loadTarget += 5 * (to - from) / 100;
        }
        loadTemplates();
        if (loading)
            GameUtil.loadTarget += 30 * (to - from) / 100;
        String[][] lines = readLines("/level" + level + ".txt");
        Vector rows = new Vector();
        Vector objs = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] w = lines[i];
            if (w[0].equals("tile")) {
                tileW = Integer.parseInt(w[1]);
                tileH = Integer.parseInt(w[2]);
            } else if (w[0].equals("row"))
                rows.addElement(w[1]);
            else if (w[0].equals("obj")) {
                int[] n = numbers(w, 1);
                short[] row = new short[n.length];
                for (int j = 0; j < n.length; j++)
                    row[j] = (short) n[j];
                objs.addElement(row);
            }
        }
        int cols = rows.size() == 0 ? 0 : ((String) rows.elementAt(0)).length();
        tiles = new byte[rows.size()][cols];
        for (int r = 0; r < tiles.length; r++) {
            String row = (String) rows.elementAt(r);
            for (int c = 0; c < cols && c < row.length(); c++)
                tiles[r][c] = (byte) ".#=".indexOf(row.charAt(c));
        }
        levelWidth = cols * tileW;
        bottom = tiles.length * tileH;
        viewRows = tiles.length;
        clearGroups();
        camera = null;
        short[][] result = new short[objs.size()][];
        objs.copyInto(result);
        if (loading)
            GameUtil.loadTarget = to;
        return result;
    }

    // Keeps the layout rows for spawning through a window of w x h tiles.
    public void loadLayout(short[][] rows, int w, int h) {
        layout = rows;
        retired = new boolean[rows.length];
        windowW = w;
        windowH = h;
    }

    // The live rows inside the window from (x0, y0) in tiles, less those also inside the old one.
    private short[][] rowsIn(int x0, int y0, int oldX, int oldY, boolean fresh) {
        Vector found = new Vector();
        for (int i = 0; i < layout.length; i++) {
            short[] r = layout[i];
            if (retired[i] || !inWindow(r, x0, y0))
                continue;
            if (fresh || !inWindow(r, oldX, oldY))
                found.addElement(r);
        }
        short[][] out = new short[found.size()][];
        found.copyInto(out);
        return out;
    }

    private boolean inWindow(short[] r, int x0, int y0) {
        return r[1] >= x0 && r[1] < x0 + windowW && r[2] >= y0 && r[2] < y0 + windowH;
    }

    /**
     * Moves the window to (cx, cy), in pixels, with hw and hh tiles on each side, and returns
     * every row inside it.
     */
    public short[][] findNearby(int cx, int cy, int hw, int hh) {
        windowX = cx / tileW - hw;
        windowY = cy / tileH - hh;
        return rowsIn(windowX, windowY, 0, 0, true);
    }

    /**
     * Moves the window to centre on (cx, cy) and returns the rows it has just reached. The
     * sprites' inView flags follow the view here, once a frame.
     */
    public short[][] scrollWindow(int cx, int cy) {
        int x0 = cx / tileW - (windowW >> 1);
        int y0 = cy / tileH - (windowH >> 1);
        short[][] rows = rowsIn(x0, y0, windowX, windowY, false);
        windowX = x0;
        windowY = y0;
        for (int g = 0; g < groups.length; g++)
            for (int i = 0; i < groups[g].length; i++)
                groups[g][i].inView = isInView(groups[g][i]);
        return rows;
    }

    // Retires the row at that cell for good.
    public void retireCell(int tx, int ty) {
        for (int i = 0; i < layout.length; i++)
            if (layout[i][1] == tx && layout[i][2] == ty)
                retired[i] = true;
    }

    // Empties every group.
    public void clearGroups() {
        for (int g = 0; g < groups.length; g++)
            groups[g] = new Sprite[0];
    }

    public void removeSprite(int g, int i) {
        Sprite[] old = groups[g];
        if (i < 0 || i >= old.length)
            return;
        Sprite[] out = new Sprite[old.length - 1];
        System.arraycopy(old, 0, out, 0, i);
        System.arraycopy(old, i + 1, out, i, old.length - i - 1);
        groups[g] = out;
    }

    public void dropSprite(Sprite s) {
        for (int g = 0; g < groups.length; g++)
            for (int i = groups[g].length; --i >= 0; )
                if (groups[g][i] == s)
                    removeSprite(g, i);
    }

    // Files a sprite in its group.
    public void addSprite(Sprite s) {
        addToGroup(s.group, s);
    }

    public void addToGroup(int g, Sprite s) {
        insert(g, groups[g].length, s);
    }

    // Puts s in front of group g.
    public void addToFront(int g, Sprite s) {
        insert(g, 0, s);
    }

    private void insert(int g, int at, Sprite s) {
        Sprite[] old = groups[g];
        Sprite[] out = new Sprite[old.length + 1];
        System.arraycopy(old, 0, out, 0, at);
        System.arraycopy(old, at, out, at + 1, old.length - at);
        out[at] = s;
        groups[g] = out;
        s.inView = isInView(s);
    }

    private boolean isInView(Sprite s) {
        Camera c = camera;
        return c != null && s.x + s.boundsX + s.width > c.left && s.x + s.boundsX < c.left + c.viewWidth
                && s.y + s.height > c.top && s.y < c.top + c.viewHeight;
    }

    // Menus take over the screen: the view goes.
    public void dropCamera() {
        camera = null;
    }

    public void newCamera() {
        camera = new Camera(levelWidth, bottom);
    }

    // Rectangle ra of a against rb of b; strict leaves out touching edges. An empty one meets nothing.
    public static boolean overlaps(Sprite a, int ra, Sprite b, int rb, boolean strict) {
        int ax = a.x + a.anim.xAt(ra);
        int ay = a.y + a.anim.yAt(ra);
        int bx = b.x + b.anim.xAt(rb);
        int by = b.y + b.anim.yAt(rb);
        int aw = a.anim.widthAt(ra);
        int ah = a.anim.heightAt(ra);
        int bw = b.anim.widthAt(rb);
        int bh = b.anim.heightAt(rb);
        if (aw == 0 || ah == 0 || bw == 0 || bh == 0)
            return false;
        if (strict)
            return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
        return ax <= bx + bw && bx <= ax + aw && ay <= by + bh && by <= ay + ah;
    }

    private int tileAt(int px, int py) {
        if (px < 0 || py < 0 || py >= bottom || px >= levelWidth)
            return 0;
        return tiles[py / tileH][px / tileW];
    }

    // Blocks, platforms and the like hold what lands on them from above.
    private static boolean isSolid(Sprite o) {
        return o.kind == 5 || (o.kind >= 12 && o.kind <= 14);
    }

    /**
     * Whether a tile of one of the types (bit 1 solid, bit 2 ledge) is in pixel row `row` under
     * the columns from left to right; a ledge counts only on its top row when fromAbove is set.
     */
    private boolean tileInRow(int left, int right, int row, int types, boolean fromAbove) {
        for (int px = left; px <= right; px++) {
            int t = tileAt(px, row);
            if (t == TILE_SOLID && (types & 1) != 0)
                return true;
            if (t == TILE_LEDGE && (types & 2) != 0 && (!fromAbove || row % tileH == 0))
                return true;
        }
        return false;
    }

    // Index in group g of a solid sprite, other than s, whose top is in pixel row `row` under the columns.
    private int solidInRow(Sprite s, int left, int right, int row, int g) {
        Sprite[] group = groups[g];
        for (int i = 0; i < group.length; i++) {
            Sprite o = group[i];
            int ol = o.x + o.anim.xAt(0);
            if (o != s && isSolid(o) && o.y + o.anim.yAt(0) == row
                    && ol <= right && left <= ol + o.anim.widthAt(0) - 1)
                return i;
        }
        return -1;
    }

    /**
     * The first solid sprite of group g in the rows the body of s, put at (s.x + dx, y), would
     * cover moving down by its speed; -1 when there is none.
     */
    private int solidUnder(Sprite s, int dx, int y, int g) {
        int left = s.x + dx + s.anim.xAt(0);
        int right = left + s.anim.widthAt(0) - 1;
        int last = y + s.anim.bottomAt(0) - 1;
        for (int n = 1; n <= s.speedY >> 8; n++) {
            int i = solidInRow(s, left, right, last + n, g);
            if (i >= 0)
                return i;
        }
        return -1;
    }

    /**
     * True when a tile of one of the types lies in the rows the body of s, put at (s.x + dx, y),
     * would cover moving down by its speed.
     */
    public boolean hasTileBelow(Sprite s, int dx, int y, int types, boolean fromAbove) {
        int left = s.x + dx + s.anim.xAt(0);
        int right = left + s.anim.widthAt(0) - 1;
        int last = y + s.anim.bottomAt(0) - 1;
        for (int n = 1; n <= s.speedY >> 8; n++)
            if (tileInRow(left, right, last + n, types, fromAbove))
                return true;
        return false;
    }

    /**
     * The same for the platforms of group g, which hold like ledges (type bit 2); the index of
     * the one found goes to found[0].
     */
    public boolean hasPlatformBelow(Sprite s, int dx, int y, int[] found, int g, int types, boolean fromAbove) {
        if ((types & TILE_LEDGE) == 0)
            return false;
        found[0] = solidUnder(s, dx, y, g);
        return found[0] >= 0;
    }

    // 1 + the index of the block (group 1) that s would land on moving down by its speed, or 0.
    public int blockBelow(Sprite s) {
        return solidUnder(s, 0, s.y, 1) + 1;
    }

    // Moves s by its speed; a blocked direction stops. Returns the contact bits, as the others.
    public int moveSprite(Sprite s, int[] hit, boolean tilesOnly) {
        return move(s, hit, tilesOnly, s.speedX, s.speedY, true, false);
    }

    public int moveSprite(Sprite s, int[] hit, boolean tilesOnly, boolean stop) {
        return move(s, hit, tilesOnly, s.speedX, s.speedY, stop, false);
    }

    public int moveSprite(Sprite s, int[] hit, boolean tilesOnly, boolean stop, boolean edges) {
        return move(s, hit, tilesOnly, s.speedX, s.speedY, stop, edges);
    }

    // Moves s by (dx, dy), in 1/256 pixels, keeping its speed.
    public int moveSprite(Sprite s, int[] hit, boolean tilesOnly, int dx, int dy) {
        return move(s, hit, tilesOnly, dx, dy, false, false);
    }

    /**
     * Moves the body of s pixel by pixel, first across and then up or down. Solid tiles stop it
     * every way; ledges, and unless tilesOnly the blocks and platforms of groups 0 and 1, stop it
     * only from above; with edges the level's sides stop it too. With stop, the speed of a
     * blocked direction becomes 0. Returns (and puts in hit[0]) 1 when it landed, 2 when it hit a
     * ceiling, 4 when it hit a wall.
     */
    private int move(Sprite s, int[] hit, boolean tilesOnly, int dx, int dy, boolean stop, boolean edges) {
        int result = 0;
        int rx = s.anim.xAt(0);
        int ry = s.anim.yAt(0);
        int rw = s.anim.widthAt(0);
        int rh = s.anim.heightAt(0);
        int fx = s.fixX + dx;
        int target = fx >> 8;
        int x = s.x;
        int step = target > x ? 1 : -1;
        while (x != target) {
            int col = x + step + (step > 0 ? rx + rw - 1 : rx);
            boolean blocked = edges && (col < 0 || col >= levelWidth);
            for (int py = s.y + ry; !blocked && py < s.y + ry + rh; py++)
                blocked = tileAt(col, py) == TILE_SOLID;
            if (blocked) {
                result |= 4;
                fx = x << 8;
                if (stop)
                    s.speedX = 0;
                break;
            }
            x += step;
        }
        s.setFixed(fx, s.fixY);
        int fy = s.fixY + dy;
        target = fy >> 8;
        int y = s.y;
        step = target > y ? 1 : -1;
        int left = s.x + rx;
        int right = left + rw - 1;
        while (y != target) {
            boolean blocked;
            if (step > 0) {
                int row = y + ry + rh;
                blocked = tileInRow(left, right, row, TILE_SOLID | TILE_LEDGE, true)
                        || !tilesOnly && (solidInRow(s, left, right, row, 0) >= 0 || solidInRow(s, left, right, row, 1) >= 0);
            } else
                blocked = tileInRow(left, right, y + ry - 1, TILE_SOLID, false);
            if (blocked) {
                result |= step > 0 ? 1 : 2;
                fy = y << 8;
                if (stop)
                    s.speedY = 0;
                break;
            }
            y += step;
        }
        s.setFixed(s.fixX, fy);
        s.inView = isInView(s);
        hit[0] = result;
        return result;
    }

    /**
     * Draws the tiles in view and every group's sprites, group 0 first, through the camera.
     */
    public void drawLevel(Graphics g) {
        Camera c = camera;
        int firstCol = Math.max(0, c.left / tileW);
        int lastCol = Math.min(levelWidth - 1, c.left + c.viewWidth - 1) / tileW;
        int firstRow = Math.max(0, c.top / tileH);
        int lastRow = Math.min(bottom - 1, c.top + c.viewHeight - 1) / tileH;
        for (int r = firstRow; r <= lastRow; r++)
            for (int col = firstCol; col <= lastCol; col++) {
                int t = tiles[r][col];
                if (t == TILE_SOLID)
                    GameUtil.fillRect(g, c.xAt(col * tileW), c.yAt(r * tileH), tileW, tileH, 0xFF8A5A2B);
                else if (t == TILE_LEDGE)
                    GameUtil.fillRect(g, c.xAt(col * tileW), c.yAt(r * tileH), tileW, tileH >> 2, 0xFFC89650);
            }
        for (int i = 0; i < groups.length; i++)
            for (int j = 0; j < groups[i].length; j++)
                groups[i][j].draw(g, c.xAt(0), c.yAt(0));
    }
}
