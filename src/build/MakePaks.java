import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step (run by Maven before the resources are copied): writes the game's .pak files.
 * A pak is its entries in order, each a 4-byte big-endian length and then its bytes.
 *
 * Each NAME.pak.txt in the paks folder lists the entries of NAME.pak, one a line:
 * "png WIDTH HEIGHT COLOUR [LABEL]" is a picture of that size in one flat colour (RRGGBB or
 * AARRGGBB) with the label, if any, written across it, "text FILE" the UTF-8 bytes of FILE beside it. sprites.pak holds the pictures that the "img"
 * lines of the templates file declare, in their order.
 *
 * Usage: java MakePaks.java PAKS_FOLDER TEMPLATES_FILE OUTPUT_FOLDER
 */
public class MakePaks {
    public static void main(String[] args) throws IOException {
        File paks = new File(args[0]);
        File out = new File(args[2]);
        out.mkdirs();
        for (File manifest : paks.listFiles()) {
            String name = manifest.getName();
            if (name.endsWith(".pak.txt"))
                write(manifest, new File(out, name.substring(0, name.length() - 4)), "");
        }
        write(new File(args[1]), new File(out, "sprites.pak"), "img");
    }

    // Writes the pak of the entries a list names; with a prefix, only its lines, as pictures.
    private static void write(File list, File pak, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        List<String> lines = Files.readAllLines(list.toPath());
        for (String line : lines) {
            String[] w = line.trim().split("\\s+", 5);
            if (line.trim().isEmpty() || w[0].startsWith("#") || !prefix.isEmpty() && !w[0].equals(prefix))
                continue;
            byte[] entry;
            if (w[0].equals("text"))
                entry = Files.readAllBytes(new File(list.getParentFile(), w[1]).toPath());
            else
                entry = png(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3], w.length > 4 ? w[4] : "");
            data.writeInt(entry.length);
            data.write(entry);
        }
        try (FileOutputStream f = new FileOutputStream(pak)) {
            f.write(bytes.toByteArray());
        }
    }

    private static byte[] png(int width, int height, String colour, String label) throws IOException {
        int argb = (int) Long.parseLong(colour.length() == 6 ? "FF" + colour : colour, 16);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                img.setRGB(x, y, argb);
        if (!label.isEmpty()) {
            Graphics2D g = img.createGraphics();
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(12, height)));
            FontMetrics m = g.getFontMetrics();
            g.setColor((argb >> 8 & 0xFF) > 0xA0 ? Color.BLACK : Color.WHITE);
            g.drawString(label, (width - m.stringWidth(label)) / 2, (height + m.getAscent() - m.getDescent()) / 2);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
