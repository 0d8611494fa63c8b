/*
 * Builds binary data packs and PNG images from text sources, reading from the directory in the
 * first argument and writing to the one in the second. main fixes the order: the text pack is
 * written at once, then sprites and maps fill the shared packs map, then each collected pack is
 * written, then the images. sprites records each sprite's frame-0 size in spriteSizes, and maps
 * reads it for tile sizes, so sprites must run before maps. Grid blocks of maps go into the same
 * packs map, so every put has to finish before the writing loop. All binary output is big-endian
 * through DataOutputStream.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Builds the game's data packs from the readable sources in data/: the text pack l0_0 from
 * l0_0.txt, the resource packs r<n> (sprites, music, level maps) from sprites.txt and maps.txt,
 * and the flat-colour placeholder images from images.txt. Each file's header says its layout.
 * A pack is int total length, int block count N, N absolute block offsets, then the blocks;
 * block ids are (pack << 16) | block, and blocks nobody names are left empty.
 * Run: java src/build/PackBuilder.java data target/classes
 */
public class PackBuilder {

    /** pack number -> block number -> bytes */
    static final Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

    /** sprite id -> {w, h} of frame 0, for the tile sets' sizes */
    static final Map<Integer, int[]> spriteSizes = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // The text pack is built straight from its own parse and never enters packs, so its ids
        // are plain block numbers with no pack part.
        writePack(new File(out, "l0_0"), texts(new File(src, "l0_0.txt")));
        sprites(new File(src, "sprites.txt"));
        // Must follow sprites: map() takes a tile set's size from spriteSizes, and an unknown
        // sprite gives 0 x 0.
        maps(new File(src, "maps.txt"));
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : packs.entrySet()) {
            writePack(new File(out, "r" + e.getKey()), e.getValue());
        }
        images(new File(src, "images.txt"), out);
    }

    static List<String[]> lines(File f) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Strips a # comment that starts the line or follows whitespace; a # inside a token
            // stays, so "3 f 0,0 # note" gives {"3", "f", "0,0"}.
            String t = l.replaceAll("(^|\\s)#.*$", "").trim();
            // Whole-line comments are dropped, but blank lines are kept as empty arrays; maps()
            // relies on a blank row ending a grid.
            if (l.trim().startsWith("#")) {
                continue;
            }
            rows.add(t.isEmpty() ? new String[0] : t.split("\\s+"));
        }
        return rows;
    }

    static void put(int id, byte[] data) {
        // The top 16 bits pick the pack and the low 16 the block: id 0x10002 goes to pack 1, block
        // 2. A repeated id overwrites the earlier block.
        packs.computeIfAbsent(id >>> 16, k -> new TreeMap<>()).put(id & 0xFFFF, data);
    }

    // ---- texts: "id<TAB>text", text kept as written (\n stays the two characters the game wraps on)

    static TreeMap<Integer, byte[]> texts(File f) throws IOException {
        TreeMap<Integer, byte[]> blocks = new TreeMap<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Unlike lines(), only a # in the first column marks a comment here.
            if (l.startsWith("#") || l.trim().isEmpty()) {
                continue;
            }
            // A line without a tab makes tab -1, and substring(0, -1) then throws.
            int tab = l.indexOf('\t');
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // writeUTF writes a 2-byte length and then modified UTF-8; text over 65535 encoded
            // bytes throws.
            new DataOutputStream(b).writeUTF(l.substring(tab + 1));
            blocks.put(Integer.parseInt(l.substring(0, tab).trim()), b.toByteArray());
        }
        return blocks;
    }

    // ---- sprites and music

    static void sprites(File f) throws IOException {
        for (String[] r : lines(f)) {
            if (r.length == 0) {
                continue;
            }
            int id = Integer.parseInt(r[0]);
            // A "midi" row is "id midi note"; it stores a one-note MIDI file, not a sprite, and
            // records no size.
            if (r[1].equals("midi")) {
                put(id, midi(Integer.parseInt(r[2])));
                continue;
            }
            List<int[]> frames = new ArrayList<>();
            // An "f" row lists its frames as x,y,w,h,ms,argbhex tokens.
            if (r[1].equals("f")) {
                for (int i = 2; i < r.length; i++) {
                    String[] v = r[i].split(",");
                    frames.add(new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                        Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4]),
                        (int) Long.parseLong(v[5], 16)});
                }
            } else {
                // Otherwise the row is "id n w h ms argb [anchor]": n identical frames. Anchor t
                // is top-left, b is bottom-centre and anything else is the centre; w=16, h=24, b
                // gives x=-8, y=-24.
                int n = Integer.parseInt(r[1]);
                int w = Integer.parseInt(r[2]);
                int h = Integer.parseInt(r[3]);
                int ms = Integer.parseInt(r[4]);
                // Parsed as a long and then cast, so a hex colour with the top bit set, such as an
                // opaque alpha, still fits an int.
                int argb = (int) Long.parseLong(r[5], 16);
                String anchor = r.length > 6 ? r[6] : "t";
                int x = anchor.equals("t") ? 0 : -w / 2;
                int y = anchor.equals("t") ? 0 : anchor.equals("b") ? -h : -h / 2;
                for (int i = 0; i < n; i++) {
                    frames.add(new int[]{x, y, w, h, ms, argb});
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // writeByte keeps the low 8 bits, so 256 frames would be written as 0.
            d.writeByte(frames.size());
            for (int[] fr : frames) {
                for (int i = 0; i < 5; i++) {
                    d.writeShort(fr[i]);
                }
                d.writeInt(fr[5]);
            }
            put(id, b.toByteArray());
            // A row with no frames fails here on frames.get(0).
            spriteSizes.put(id, new int[]{frames.get(0)[2], frames.get(0)[3]});
        }
    }

    /** A format-0 standard MIDI file holding one note of 0.5 s. */
    static byte[] midi(int note) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        // Note-on at delta 0 with velocity 100, note-off 96 ticks (one quarter, 0.5 s at the
        // default 120 bpm) later, then the end-of-track meta event.
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0,
            0, (byte) 0xFF, 0x2F, 0};
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        return b.toByteArray();
    }

    // ---- level maps

    static void maps(File f) throws IOException {
        List<String[]> rows = lines(f);
        int i = 0;
        // Each "map id" row opens a map, and every row up to the next "map" row belongs to it.
        while (i < rows.size()) {
            String[] r = rows.get(i);
            if (r.length == 0 || !r[0].equals("map")) {
                i++;
                continue;
            }
            int id = Integer.parseInt(r[1]);
            // finish, start x, start y, ground; a keyword that is absent stays 0.
            int[] head = new int[4];
            // Insertion order is kept because a tile's position in the legend is the byte that
            // grid() writes for its character.
            Map<Character, int[]> legend = new LinkedHashMap<>();
            List<Object[]> layers = new ArrayList<>();
            for (i++; i < rows.size() && (rows.get(i).length == 0 || !rows.get(i)[0].equals("map")); i++) {
                r = rows.get(i);
                if (r.length == 0) {
                    continue;
                }
                switch (r[0]) {
                    case "finish": head[0] = Integer.parseInt(r[1]); break;
                    case "start": head[1] = Integer.parseInt(r[1]); head[2] = Integer.parseInt(r[2]); break;
                    case "ground": head[3] = Integer.parseInt(r[1]); break;
                    case "tile":
                        legend.put(r[1].charAt(0), new int[]{Integer.parseInt(r[2]),
                            r.length > 3 ? Integer.parseInt(r[3]) : -1});
                        break;
                    case "layer": {
                        int type = Integer.parseInt(r[1]);
                        // A layer with tokens on its own row keeps that row to parse in map(); a
                        // bare "layer type" takes the rows below it as a grid.
                        if (r.length > 2) {
                            layers.add(new Object[]{type, r});
                        } else {
                            List<String> grid = new ArrayList<>();
                            // A grid ends at the first row that is not exactly one token, so a
                            // blank row or any keyword row ends it.
                            while (i + 1 < rows.size() && rows.get(i + 1).length == 1
                                    && !rows.get(i + 1)[0].equals("map")) {
                                grid.add(rows.get(++i)[0]);
                            }
                            layers.add(new Object[]{type, grid});
                        }
                        break;
                    }
                    default:
                        // Any keyword not listed above stops the build.
                        throw new IOException("maps.txt: unknown line " + String.join(" ", r));
                }
            }
            put(id, map(id, head, legend, layers));
        }
    }

    static byte[] map(int id, int[] head, Map<Character, int[]> legend, List<Object[]> layers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int v : head) {
            d.writeInt(v);
        }
        List<Character> chars = new ArrayList<>(legend.keySet());
        // The tile size comes from the first legend entry's sprite only; with no tiles it is 0 x
        // 0.
        int[] size = chars.isEmpty() ? new int[2] : spriteSizes.getOrDefault(legend.get(chars.get(0))[0], new int[2]);
        d.writeByte(1);
        d.writeShort(size[0]);
        d.writeShort(size[1]);
        d.writeByte(chars.size());
        for (char c : chars) {
            d.writeInt(legend.get(c)[0]);
            d.writeInt(legend.get(c)[1]);
        }
        d.writeInt(layers.size());
        for (Object[] layer : layers) {
            int type = (Integer) layer[0];
            d.writeInt(type);
            if (layer[1] instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> grid = (List<String>) layer[1];
                // A grid layer stores only the block id that grid() returns; the cells live in
                // their own block.
                d.writeInt(grid(id, grid, chars));
                continue;
            }
            String[] r = (String[]) layer[1];
            int k = 2;
            // Type 5 carries two extra ints before its points.
            if (type == 5) {
                d.writeInt(Integer.parseInt(r[k++]));
                d.writeInt(Integer.parseInt(r[k++]));
            }
            List<int[]> points = new ArrayList<>();
            List<Integer> path = new ArrayList<>();
            boolean inPath = false;
            // Comma tokens become points of any length, written flat without a per-point count;
            // "-" is skipped, and every token after "path" is an int of the path.
            for (; k < r.length; k++) {
                if (r[k].equals("path")) {
                    inPath = true;
                } else if (inPath) {
                    path.add(Integer.parseInt(r[k]));
                } else if (!r[k].equals("-")) {
                    String[] v = r[k].split(",");
                    int[] p = new int[v.length];
                    for (int j = 0; j < v.length; j++) {
                        p[j] = Integer.parseInt(v[j]);
                    }
                    points.add(p);
                }
            }
            d.writeInt(points.size());
            for (int[] p : points) {
                for (int v : p) {
                    d.writeInt(v);
                }
            }
            // Only type 8 writes its path; path tokens on other layer types are parsed and then
            // dropped.
            if (type == 8) {
                d.writeInt(path.size());
                for (int v : path) {
                    d.writeInt(v);
                }
            }
        }
        return b.toByteArray();
    }

    /** Writes a grid into the next free block of the map's pack and returns its id. */
    static int grid(int mapId, List<String> rows, List<Character> chars) throws IOException {
        TreeMap<Integer, byte[]> pack = packs.computeIfAbsent(mapId >>> 16, k -> new TreeMap<>());
        // Takes the block after the pack's highest one, but never below 200: with blocks 0..12 the
        // grid gets 200 and the next gets 201.
        int block = Math.max(pack.isEmpty() ? 0 : pack.lastKey() + 1, 200);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The first row sets the width; an empty grid fails here.
        int w = rows.get(0).length();
        d.writeInt(w);
        d.writeInt(rows.size());
        d.writeByte(1);
        d.writeByte(0);
        for (String row : rows) {
            if (row.length() != w) {
                throw new IOException("map " + mapId + ": ragged grid row " + row);
            }
            for (char c : row.toCharArray()) {
                int index = chars.indexOf(c);
                if (index < 0 && c != '.') {
                    throw new IOException("map " + mapId + ": no tile for " + c);
                }
                // '.' becomes 255 (no tile); any other character is its index in the legend.
                d.writeByte(index < 0 ? 255 : index);
            }
        }
        pack.put(block, b.toByteArray());
        // Same pack as the map, so the id resolves through openDataStream like any other block.
        return ((mapId >>> 16) << 16) | block;
    }

    // ---- packs and images

    static void writePack(File f, TreeMap<Integer, byte[]> blocks) throws IOException {
        // The block count is the highest key plus one; a missing block gets an offset but no
        // bytes.
        int n = blocks.isEmpty() ? 0 : blocks.lastKey() + 1;
        // Keys {0, 2} give n = 3 and a first offset of 20 (8 header bytes plus 3 x 4); blocks 1
        // and 2 then share the same offset.
        int offset = 8 + 4 * n;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            offsets[i] = offset + body.size();
            byte[] data = blocks.get(i);
            if (data != null) {
                body.write(data);
            }
        }
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(f))) {
            // The total written first equals the length of the whole file.
            d.writeInt(offset + body.size());
            d.writeInt(n);
            for (int o : offsets) {
                d.writeInt(o);
            }
            body.writeTo(d);
        }
    }

    static void images(File f, File out) throws IOException {
        for (String[] r : lines(f)) {
            if (r.length == 0) {
                continue;
            }
            // A row is "name w h rgbhex"; TYPE_INT_RGB and Color(int) ignore any alpha bits.
            BufferedImage img = new BufferedImage(Integer.parseInt(r[1]), Integer.parseInt(r[2]),
                BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(Integer.parseInt(r[3], 16)));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            // The output name drops the first character of the name in the row.
            ImageIO.write(img, "png", new File(out, r[0].substring(1)));
        }
    }

}
