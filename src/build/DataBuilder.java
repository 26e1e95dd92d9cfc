/*
 * Turns the plain-text sources of a data directory into the binary resource files the game reads,
 * or, in jad mode, writes a descriptor from a manifest and a jar. In data mode main runs the
 * converters in a fixed order. Each converter reads comment-free lines through lines() and sends
 * its bytes through write() into the shared output directory. font() must run before texts(),
 * because it sets the static glyph string that glyphs() looks characters up in. Multi-byte numbers
 * go through DataOutputStream and so are big-endian, while single-byte values keep only their low
 * eight bits.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Makes the game's data files from the readable sources in src/main/data, and the JAD.
 *   java DataBuilder.java data SOURCE_DIR OUT_DIR
 *   java DataBuilder.java jad MANIFEST JAR OUT_JAD
 */
public class DataBuilder {
    /**
     * Output directory set by main in data mode; write() resolves every file name against it, so
     * it must be set before any converter runs.
     */
    static Path out;
    /**
     * Glyph order of the font, filled by font(); a character's index in this string is its glyph
     * number in text resources.
     */
    static String chars;

    public static void main(String[] args) throws Exception {
        // Any first argument other than jad selects data mode.
        if (args[0].equals("jad")) {
            writeJad(Paths.get(args[1]), new File(args[2]), Paths.get(args[3]));
            return;
        }
        Path src = Paths.get(args[1]);
        out = Paths.get(args[2]);
        Files.createDirectories(out);
        keys(src.resolve("keys.txt"));
        font(src.resolve("font.txt"));
        // Text pages are numbered from t0 and read until the first missing number, so a gap ends
        // the run; levels are found the same way from level00.
        for (int page = 0; Files.exists(src.resolve("t" + page + ".txt")); page++) {
            texts(src.resolve("t" + page + ".txt"), "/t" + page);
        }
        for (int level = 0; Files.exists(src.resolve(String.format("level%02d.txt", level))); level++) {
            level(src.resolve(String.format("level%02d.txt", level)), String.format("/level%02d", level));
        }
        objects(src.resolve("obj.txt"));
        art(src.resolve("art.txt"));
    }

    /** lines without comments and blank lines */
    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        // Only lines whose very first character is # are dropped; an indented # line is kept.
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) result.add(line);
        }
        return result;
    }

    static void write(String name, byte[] data) throws IOException {
        // Names are given with a leading slash, as resource paths, and that slash is cut off so
        // the file lands inside the output directory.
        Path file = out.resolve(name.substring(1));
        Files.write(file, data);
    }

    static void keys(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : lines(file)) {
            // Each line holds a label, a colon and space-separated codes, and each code becomes
            // one byte. A line with no colon is read whole, since indexOf gives -1 and the cut
            // starts at 0.
            for (String code : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) {
                bytes.write(Integer.parseInt(code));
            }
        }
        // Only the total is checked, not the count per line, so 15 lines of 3 codes or any other
        // split that sums to 45 passes.
        if (bytes.size() != 45) throw new IOException("keys.txt: 15 slots of 3 codes expected");
        write("/keys.res", bytes.toByteArray());
    }

    static void font(Path file) throws IOException {
        Map<String, String> settings = new TreeMap<>();
        for (String line : lines(file)) {
            // Each setting is its first word as key and the rest of the line as value; a later
            // line with the same key replaces the earlier one.
            int space = line.indexOf(' ');
            settings.put(line.substring(0, space), line.substring(space + 1));
        }
        chars = settings.get("chars");
        String[] cell = settings.get("cell").split(" ");
        int cellWidth = Integer.parseInt(cell[0]);
        int cellHeight = Integer.parseInt(cell[1]);
        int n = chars.length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(n);
        // Glyphs sit in an atlas 16 per row, so with an 8-pixel cell glyph 17 is at x 8 on the
        // second row, one cell height down.
        for (int i = 0; i < n; i++) bytes.write(i % 16 * cellWidth);
        for (int i = 0; i < n; i++) bytes.write(i / 16 * cellHeight);
        // Every glyph gets the same width from glyph-width; the three spacing values follow after
        // the three per-glyph tables.
        for (int i = 0; i < n; i++) bytes.write(Integer.parseInt(settings.get("glyph-width")));
        bytes.write(Integer.parseInt(settings.get("line-height")));
        bytes.write(Integer.parseInt(settings.get("space-width")));
        bytes.write(Integer.parseInt(settings.get("letter-spacing")));
        write("/f.def", bytes.toByteArray());

        StringBuilder map = new StringBuilder();
        for (int i = 0; i < n; i++) map.append(chars.charAt(i)).append('\n');
        ByteArrayOutputStream mapBytes = new ByteArrayOutputStream();
        // These two bytes are the UTF-16 little-endian byte order mark, written ahead of one glyph
        // character per line.
        mapBytes.write(0xff);
        mapBytes.write(0xfe);
        mapBytes.write(map.toString().getBytes(StandardCharsets.UTF_16LE));
        write("/f.map", mapBytes.toByteArray());
    }

    /** a text line as glyph bytes */
    static byte[] glyphs(String text, String where) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Markup is matched before plain characters: {v} takes three characters and {pN} four,
            // since the loop's own increment adds one to each skip.
            if (text.startsWith("{v}", i)) {
                bytes.write(-3);
                i += 2;
            } else if (text.startsWith("{p", i)) {
                // The digit picks a code below -4, so {p0} gives -5 and {p2} gives -7.
                bytes.write(-5 - (text.charAt(i + 2) - '0'));
                i += 3;
            } else if (c == ' ') {
                bytes.write(-1);
            } else if (c == '|') {
                bytes.write(-2);
            } else {
                int glyph = chars.indexOf(c);
                if (glyph < 0) throw new IOException(where + ": no glyph for '" + c + "'");
                // Indexes up to 127 are stored as they are; higher ones become negative from -8
                // down, so glyph 128 gives -8 and glyph 130 gives -10.
                bytes.write(glyph < 128 ? glyph : -(8 + (glyph - 128)));
            }
        }
        return bytes.toByteArray();
    }

    static void texts(Path file, String name) throws IOException {
        TreeMap<Integer, String> text = new TreeMap<>();
        for (String line : lines(file)) {
            int space = line.indexOf(' ');
            // Each line is a line number, a space and its text; the numbers may come in any order
            // and need not be contiguous.
            text.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
        }
        // The table runs from 0 to the highest number given, and any number never given gets an
        // empty span. An empty source has no last key and stops the build.
        int count = text.lastKey() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        short[] offsets = new short[count + 1];
        for (int line = 0; line < count; line++) {
            offsets[line] = (short) data.size();
            if (text.containsKey(line)) data.write(glyphs(text.get(line), file + " line " + line));
        }
        offsets[count] = (short) data.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        // Layout: the offset count, the offsets, the data length, then the glyph bytes, with every
        // count and offset as a 16-bit big-endian value.
        stream.writeShort(offsets.length);
        for (short offset : offsets) stream.writeShort(offset);
        stream.writeShort(data.size());
        stream.write(data.toByteArray());
        write(name, bytes.toByteArray());
    }

    /** the level's words: keywords followed by their numbers */
    static class Tokens {
        final List<String> words = new ArrayList<>();
        int at = 0;

        /**
         * Line breaks carry no meaning: the words of all lines join one list, which the methods
         * below walk with the shared cursor at. Every read advances it, and only next() peeks
         * without moving.
         */
        Tokens(Path file) throws IOException {
            for (String line : lines(file)) words.addAll(Arrays.asList(line.trim().split("\\s+")));
        }

        void expect(String keyword) throws IOException {
            // The cursor advances before the message is built, so the reported position counts
            // words from one.
            if (!words.get(at++).equals(keyword)) throw new IOException("'" + keyword + "' expected at word " + at);
        }

        int number(String keyword) throws IOException {
            expect(keyword);
            return number();
        }

        int number() {
            String word = words.get(at++);
            // A 0x prefix reads the rest as hexadecimal, so 0x1F gives 31; anything else is read
            // as decimal.
            return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
        }

        /** a position: world units stored x100 */
        int hundredths() {
            // Multiplies by 100 and rounds, so 1.25 gives 125 and -0.004 gives 0.
            return Math.round(Float.parseFloat(words.get(at++)) * 100);
        }

        boolean next(String keyword) {
            // Checks the bounds first, so at the end of the words it answers false rather than
            // failing.
            return at < words.size() && words.get(at).equals(keyword);
        }
    }

    static void level(Path file, String name) throws IOException {
        Tokens t = new Tokens(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bytes);
        // Fixed head of the level: header, start and flags as bytes and background and scene as
        // ints, then the object id list with each id as one byte.
        s.writeByte(t.number("header"));
        s.writeByte(t.number("start"));
        s.writeInt(t.number("background"));
        s.writeInt(t.number("scene"));
        s.writeByte(t.number("flags"));
        t.expect("objects");
        List<Integer> objects = new ArrayList<>();
        while (!t.next("frame")) objects.add(t.number());
        // The count is known only after the ids up to the first frame keyword are read, so they
        // are gathered first.
        s.writeByte(objects.size());
        for (int id : objects) s.writeByte(id);
        List<byte[]> frames = new ArrayList<>();
        while (t.next("frame")) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.writeByte(t.number("frame"));
            t.expect("camera");
            // Camera position is stored in hundredths, then three angles are written as given.
            for (int i = 0; i < 3; i++) f.writeInt(t.hundredths());
            t.expect("angles");
            for (int i = 0; i < 3; i++) f.writeInt(t.number());
            // Cells and enemies go to their own buffers, so that their counts, known only after
            // each loop, can be written ahead of them.
            ByteArrayOutputStream cells = new ByteArrayOutputStream();
            DataOutputStream c = new DataOutputStream(cells);
            int cellCount = 0;
            while (t.next("cell")) {
                // Per cell: id, placed and mode bytes, then position and scale in hundredths and
                // rotation as given, with the keywords in this fixed order.
                c.writeByte(t.number("cell"));
                c.writeByte(t.number("placed"));
                c.writeByte(t.number("mode"));
                t.expect("at");
                for (int i = 0; i < 3; i++) c.writeInt(t.hundredths());
                t.expect("rot");
                for (int i = 0; i < 3; i++) c.writeInt(t.number());
                t.expect("scale");
                for (int i = 0; i < 3; i++) c.writeInt(t.hundredths());
                cellCount++;
            }
            f.writeByte(cellCount);
            f.write(cells.toByteArray());
            ByteArrayOutputStream enemies = new ByteArrayOutputStream();
            DataOutputStream e = new DataOutputStream(enemies);
            int enemyCount = 0;
            // Per enemy: an id byte, a facing int, six spot coordinates and a height in
            // hundredths, then five enabled bytes; enemies follow all the cells of their frame.
            while (t.next("enemy")) {
                e.writeByte(t.number("enemy"));
                e.writeInt(t.number("facing"));
                t.expect("spots");
                for (int i = 0; i < 6; i++) e.writeInt(t.hundredths());
                t.expect("height");
                e.writeInt(t.hundredths());
                t.expect("enabled");
                for (int i = 0; i < 5; i++) e.writeByte(t.number());
                enemyCount++;
            }
            f.writeByte(enemyCount);
            f.write(enemies.toByteArray());
            frames.add(frame.toByteArray());
        }
        // The frame count is one byte, and the frames are appended in file order after the head.
        s.writeByte(frames.size());
        for (byte[] frame : frames) s.write(frame);
        write(name, bytes.toByteArray());
    }

    static void objects(Path file) throws IOException {
        List<String> entries = lines(file);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(bytes);
        // The first value is twice the number of entries; it is followed by the id of each entry
        // and its offset into the data block.
        s.writeShort(entries.size() * 2);
        for (String entry : entries) {
            String[] values = entry.trim().split("\\s+");
            s.writeShort(Integer.parseInt(values[0]));
            s.writeShort(data.size());
            data.write(0);
            data.write(0);
            for (int i = 1; i < values.length; i++) data.write(Integer.parseInt(values[i]));
        }
        // The data length as a 16-bit value, then the data itself.
        s.writeShort(data.size());
        s.write(data.toByteArray());
        write("/obj", bytes.toByteArray());
    }

    static byte[] picture(int width, int height, String colour, String format) throws IOException {
        // Draws a solid picture of the given size in one colour, read as a hex RGB number, and
        // encodes it with ImageIO in the named format.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    static void art(Path file) throws Exception {
        for (String line : lines(file)) {
            String[] v = line.trim().split("\\s+");
            switch (v[0]) {
                case "png": {
                    byte[] png = picture(Integer.parseInt(v[2]), Integer.parseInt(v[3]), v[4], "png");
                    // The first 8 and last 12 bytes of the PNG are dropped; in the PNG format
                    // these are the signature and the closing IEND chunk.
                    write(v[1], Arrays.copyOfRange(png, 8, png.length - 12));
                    break;
                }
                case "icon":
                    // Icons keep the complete PNG file.
                    write(v[1], picture(Integer.parseInt(v[2]), Integer.parseInt(v[3]), v[4], "png"));
                    break;
                case "bmp": {
                    byte[] bmp = picture(Integer.parseInt(v[2]), Integer.parseInt(v[3]), v[4], "bmp");
                    // The two-byte BMP file signature is dropped and the rest is kept.
                    write(v[1], Arrays.copyOfRange(bmp, 2, bmp.length));
                    break;
                }
                case "model":
                    // Models are written as empty files.
                    write(v[1], new byte[0]);
                    break;
                case "midi": {
                    // An empty sequence of one track at 480 ticks per quarter note, written as a
                    // type 0 MIDI file.
                    Sequence silence = new Sequence(Sequence.PPQ, 480);
                    silence.createTrack();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    MidiSystem.write(silence, 0, bytes);
                    write(v[1], bytes.toByteArray());
                    break;
                }
                default:
                    // Each art line starts with its kind and then the output name; picture kinds
                    // add the width, height and colour.
                    throw new IOException("art.txt: unknown kind " + v[0]);
            }
        }
    }

    /** the JAD: the manifest's attributes, the jar's place and size, and the site of this machine */
    static void writeJad(Path manifest, File jar, Path jad) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(manifest, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) text.append(line).append('\n');
        }
        // Only the jar's file name is used as its URL, and its size is written as 0 when the jar
        // is missing.
        text.append("MIDlet-Jar-URL: ").append(jar.getName()).append('\n');
        text.append("MIDlet-Jar-Size: ").append(jar.exists() ? jar.length() : 0).append('\n');
        text.append("SiteURL: localhost\n");
        // The parent is taken from the absolute path, so a bare file name still has a directory to
        // create.
        Files.createDirectories(jad.toAbsolutePath().getParent());
        Files.write(jad, text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
