/*
 * Checks the built data packs against the sources and the screens that read them, on a headless
 * device with a bare Host so GameCanvas can open the packs. idsInCode scans each source line for 4
 * to 7 digit numbers that isId accepts as pack 1/2 or 15/16 ids, and the sprite test loads every
 * one, checking its format by value range as a map, a MIDI file or a sprite frame table. Other
 * tests pin texts, the layout of player bars and icons, player colours, the layers each map kind
 * must have and how a tile grid reads its bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The built data packs: every text, sprite and map id the code names is there and reads, and the
 * maps meet what their screens need.
 */
public class DataTest {

    /**
     * Runs once for the class; every test reads packs through GameCanvas, which needs the device
     * and a Host.
     */
    @BeforeClass
    public static void setUp() {
        Emulator.start();
        new Emulator.Host();
        GameCanvas.init();
    }

    /** Ids (pack 1/2 sprites and music, pack 15/16 maps) written in the sources, leaving out the
     * ghost tables' rows. */
    static TreeSet<Integer> idsInCode() throws Exception {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        // 4 to 7 digits not preceded by a digit, x, X or dot nor followed by a digit: 65591
        // matches, while 0x10000 and 1.65591 yield nothing, since every digit run inside them
        // follows x, a dot or a digit.
        Pattern number = Pattern.compile("(?<![0-9xX.])\\d{4,7}(?![0-9])");
        // Lists only the direct entries of src/main/java.
        for (File f : new File("src/main/java").listFiles()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                TreeSet<Integer> found = new TreeSet<Integer>();
                // big counts every matched number on the line; table marks a line that holds at
                // least one non-id.
                int big = 0;
                boolean table = false;
                Matcher m = number.matcher(line);
                while (m.find()) {
                    int v = Integer.parseInt(m.group());
                    big++;
                    if (isId(v)) {
                        found.add(v);
                    } else {
                        table = true;
                    }
                }
                // A line with four or more numbers and at least one non-id counts as a data table
                // row and all its ids are dropped: 65585, 65583, 12345, 65584 on one line is
                // skipped, while 65585 alone is kept.
                if (!(big >= 4 && table)) {
                    ids.addAll(found);
                }
            }
        }
        ids.remove(65536); // a full turn and the sine's 1.0, not a block
        return ids;
    }

    static boolean isId(int v) {
        // pack is the top 16 bits, block the low 16: 983082 gives pack 15, block 42, and 65591
        // gives pack 1, block 55; blocks must stay under 600 or 200 by pack.
        int pack = v >>> 16;
        int block = v & 0xFFFF;
        return (pack == 1 || pack == 2) && block < 600 || (pack == 15 || pack == 16) && block < 200;
    }

    @Test
    public void textsTheCodeReadsArePresent() {
        // Each of these ids must give a non-empty text.
        int[] ids = {1, 9, 14, 20, 21, 36, 50, 51, 52, 61, 62, 79, 88, 89, 92, 102, 114, 117,
            180, 200, 232};
        for (int i = 0; i < ids.length; i++) {
            String t = GameCanvas.getText(ids[i]);
            assertTrue("text " + ids[i], t != null && t.length() > 0);
        }
        // Every id from 121 to 176 but the three skipped must exist, though it may be empty.
        for (int id = 121; id <= 176; id++) {
            if (id != 127 && id != 142 && id != 146) {
                assertNotNull("text " + id, GameCanvas.getText(id));
            }
        }
        assertEquals("en", GameCanvas.getText(1));
        assertEquals("难度 1: 神风队!", GameCanvas.getText(147));
        assertEquals("难度 1: 火箭操纵者", GameCanvas.getText(152));
        assertEquals("锦标赛", GameCanvas.getText(202));
        // replaceParams fills the text's parameter with 75; in the expected Java literal, \\n is a
        // backslash and an n, not a line break.
        assertEquals("占领四种不同的地块即可获胜。\\n金币满 75 时可再走一次。",
            GameCanvas.replaceParams(GameCanvas.getText(117), new String[]{"75"}));
    }

    @Test
    public void everySpriteAndMusicIdTheCodeNamesReads() throws Exception {
        TreeSet<Integer> ids = idsInCode();
        // More than 400 ids must turn up, which fails the test if the scan finds next to nothing.
        assertTrue(ids.size() > 400);
        for (Integer id : ids) {
            byte[] b = GameCanvas.loadBytes(id.intValue());
            // Sorted by value: from 983040 (15 << 16) on, a map; up to 65542 (1 << 16 | 6), a MIDI
            // file starting with MThd; anything between, a sprite.
            if (id.intValue() >= 983040) {
                assertNotNull("map " + id, LevelMap.load(id.intValue()));
            } else if (id.intValue() <= 65542) {
                assertEquals("MIDI " + id, "MThd", new String(b, 0, 4, "ISO-8859-1"));
            } else {
                // u1 count, then count frames of 5 shorts and an int
                assertTrue("sprite " + id, b.length > 0 && b[0] > 0 && b.length == 1 + 14 * b[0]);
                // The length check above needs 1 + 14 bytes a frame, 29 for a count of 2; this
                // stream skips the count and two shorts, then needs the next two shorts, the
                // frame's size, to be positive.
                DataInputStream in = GameCanvas.openDataStream(id.intValue());
                in.readUnsignedByte();
                in.readShort();
                in.readShort();
                assertTrue("sprite " + id + " size", in.readShort() > 0 && in.readShort() > 0);
            }
        }
        // Fixed frame counts: 131249 (2 << 16 | 177) has 16 frames, 131356 (2 << 16 | 284) at
        // least two.
        assertEquals(16, GameCanvas.loadBytes(131249)[0]);
        assertTrue(GameCanvas.loadBytes(131356)[0] >= 2);
    }

    /**
     * The board's player bars (1-2, 3 and 4 players), drawn at the screen's right edge as
     * LevelScreen draws them: a row a player inside the top right of a 240x320 screen, and beside
     * each player's icon the four places of its owned-type markers (16x16), none on another.
     */
    @Test
    public void playerBarsPlaceEachPlayerAndItsMarkersOnTheScreen() {
        // Each bar is a sprite id and its player count; frame i + 1 holds player i's row.
        int[][] bars = {{65634, 2}, {65629, 3}, {65627, 4}};
        int[] icons = {65625, 65624, 65626, 65628, 131141, 131136, 131131, 131130};
        for (int b = 0; b < bars.length; b++) {
            Sprite bar = new Sprite(AnimationData.load(bars[b][0]));
            for (int i = 0; i < bars[b][1]; i++) {
                Frame p = bar.getFrame(i + 1);
                // Frame offsets count from the screen's right edge, hence the 240: a frame at x =
                // -40 and 20 wide centres at 210.
                int px = 240 + p.getX() + p.getWidth() / 2;
                int py = p.getY() + p.getHeight() / 2;
                // A 20x20 icon around that centre must lie in the right half (x from 120) and
                // within the top 160 rows.
                assertTrue(px - 10 >= 120 && py - 10 >= 0 && py + 10 <= 160);
                // Player rows sit at least 20 pixels apart, centre to centre, so neighbouring
                // icons don't overlap.
                assertTrue(i == 0 || py - bar.getFrame(i).getY() - bar.getFrame(i).getHeight() / 2 >= 20);
                for (int c = 0; c < icons.length; c++) {
                    Sprite icon = new Sprite(AnimationData.load(icons[c]));
                    // Frames 1..4 of each icon sprite are its four marker places, offset from the
                    // player's centre.
                    for (int k = 1; k <= 4; k++) {
                        Frame f = icon.getFrame(k);
                        int x = px + f.getX() + f.getWidth() / 2;
                        // A 16-wide marker must start right of the icon's edge at px + 10 and end
                        // by 240.
                        assertTrue(x - 8 >= px + 10 && x + 8 <= 240);
                        // Each marker's centre is at least 16 right of the previous one, so the
                        // 16x16 markers never overlap.
                        assertTrue(k == 1 || x - icon.getFrame(k - 1).getX() - icon.getFrame(k - 1).getWidth() / 2 - px >= 16);
                    }
                }
            }
        }
    }

    /** A player's colour 0..3 (cell value 2, nodes[i][1]) picks its icon in the player bars and
     * the slot menu; the board's owner stone and the win panel's square have that icon's colour. */
    @Test
    public void eachPlayerColourIsItsIconsColour() throws Exception {
        // stones[i] and icons[i] belong to colour i.
        int[] stones = {65595, 65593, 65596, 65594};
        int[] icons = {65625, 65624, 65626, 65628};
        Font2 font = new Font2(null, null, Font.getDefaultFont(), 0, 0);
        // The panel's y as the test takes it: screen height less three rows of font height + 4 and
        // 12, halved; 320 high with a 16-pixel font gives (320 - 60 - 12) / 2 = 124.
        int panelY = (GameCanvas.getScreenHeight() - (font.getHeight() + 4) * 3 - 12) / 2;
        Image image = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        int[] rgb = new int[3];
        for (int i = 0; i < 4; i++) {
            // The stone and icon pixels, (14, 14) and (45, 15), are sampled before drawNode paints
            // over the image; the panel's square is sampled after it at (28, panelY + 8).
            new Sprite(AnimationData.load(stones[i])).paint(image.getGraphics(), 0, 0);
            new Sprite(AnimationData.load(icons[i])).paint(image.getGraphics(), 45, 15);
            image.getRGB(rgb, 0, 1, 14, 14, 1, 1);
            image.getRGB(rgb, 1, 1, 45, 15, 1, 1);
            Camera2.drawNode(image.getGraphics(), 1, i, font, false, false, false);
            image.getRGB(rgb, 2, 1, 28, panelY + 8, 1, 1);
            assertEquals("stone " + i, rgb[1], rgb[0]);
            assertEquals("win panel " + i, rgb[1], rgb[2]);
        }
    }

    /**
     * First layer of the given type, or null when the map has none; callers use the result
     * directly, so a missing layer ends the test with a NullPointerException.
     */
    static LayerEntry layer(LevelMap map, int type) {
        for (int i = 0; i < map.getLayers().length; i++) {
            if (map.getLayers()[i].getType() == type) {
                return map.getLayers()[i];
            }
        }
        return null;
    }

    @Test
    public void mapsMeetTheirScreens() {
        // Three screen kinds with five maps each, checked by the layer types their screens read.
        int[] drop = {983082, 983108, 983111, 983114, 983117};
        int[] swim = {983085, 983089, 983093, 983097, 983104};
        int[] maze = {983101, 1048578, 983156, 983159, 983162};
        for (int i = 0; i < 5; i++) {
            LevelMap m = LevelMap.load(drop[i]);
            assertTrue(layer(m, 3).getColorEntry().getPoints().length > 0);
            assertTrue(layer(m, 5).getDimensions().getHeight() > 600);

            m = LevelMap.load(swim[i]);
            TileLayer2 tiles = layer(m, 6).getTileLayer();
            int empty = 0;
            for (int c = 0; c < tiles.getTiles().length; c++) {
                // Counts empty tiles from the ground row down; index c lies in row c / columns.
                if (tiles.getTiles()[c] == null && c / tiles.getColumns() >= m.getGroundRow()) {
                    empty++;
                }
            }
            // At least 30 such gaps, and the finish column inside the grid.
            assertTrue(empty >= 30 && m.getFinishX() < tiles.getColumns());
            assertTrue(layer(m, 8).getLevel().getSpawns().length > 0);
            assertEquals(tiles.getRows(), layer(m, 7).getTrigger().getRows());

            m = LevelMap.load(maze[i]);
            TileLayer grid = layer(m, 9).getTileLayer();
            int rows = 0;
            for (int c = 0; c < grid.getTiles().length; c++) {
                // Counts cells in column 1 (c % columns == 1) holding tile 65703; each maze needs
                // exactly two.
                if (grid.getTiles()[c].getId() == 65703 && c % grid.getColumns() == 1) {
                    rows++;
                }
            }
            assertEquals(2, rows);
            assertTrue(layer(m, 10).getItemList().getItems().length > 0);
        }
        // Board maps: layer 0 uses six distinct tile ids, layer 1 has 65597 at row 2, column 2 of
        // an 8-wide grid (index 2 * 8 + 2 = 18), layer 2 has type 2 and layer 3 is 8 wide.
        int[] board = {983060, 983065, 983070, 983076, 983120, 983126, 983132, 983138, 983144, 983150};
        for (int i = 0; i < board.length; i++) {
            LevelMap m = LevelMap.load(board[i]);
            TreeSet<Integer> types = new TreeSet<Integer>();
            Tile[] cells = m.getLayers()[0].getTileLayer().getTiles();
            for (int c = 0; c < cells.length; c++) {
                if (cells[c] != null) {
                    types.add(cells[c].getId());
                }
            }
            assertEquals(6, types.size());
            assertEquals(65597, m.getLayers()[1].getTileLayer().getTiles()[2 * 8 + 2].getId());
            assertEquals(2, m.getLayers()[2].getType());
            assertEquals(8, m.getLayers()[3].getTileData().getWidth());
        }
    }

    /** A grid reads back the rows written; bytes up to 254 index tiles, 255 leaves a cell empty. */
    @Test
    public void gridReadsBackItsRowsUnsigned() throws Exception {
        // A tile registry spec: a byte, two shorts of 8, a count of 200, then 200 entries of id
        // 1000 + i and -1.
        ByteArrayOutputStream spec = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(spec);
        d.writeByte(1);
        d.writeShort(8);
        d.writeShort(8);
        d.writeByte(200);
        for (int i = 0; i < 200; i++) {
            d.writeInt(1000 + i);
            d.writeInt(-1);
        }
        final ByteArrayOutputStream grid = new ByteArrayOutputStream();
        d = new DataOutputStream(grid);
        // The grid: 3 columns, 2 rows, two header bytes, then one byte a cell, row by row.
        d.writeInt(3);
        d.writeInt(2);
        d.writeByte(1);
        d.writeByte(0);
        d.write(new byte[]{0, (byte) 150, (byte) 255, (byte) 199, (byte) 255, 7});
        // Any id opens the same grid bytes, so TileLayer(0, ...) reads this grid.
        ResourceFile res = new ResourceFile() {
            public DataInputStream open(int id) {
                return new DataInputStream(new ByteArrayInputStream(grid.toByteArray()));
            }
        };
        TileRegistry reg = new TileRegistry(new DataInputStream(new ByteArrayInputStream(spec.toByteArray())));
        TileLayer layer = new TileLayer(0, res, reg);
        // Cell bytes read unsigned: 150 gives tile 1150 and 199 gives 1199, where signed bytes
        // would be -106 and -57; 255 gives no tile.
        int[] expect = {1000, 1150, -1, 1199, -1, 1007};
        for (int i = 0; i < 6; i++) {
            Tile t = layer.getTiles()[i];
            assertEquals(expect[i], t == null ? -1 : t.getId());
        }
        assertEquals(3, layer.getColumns());
        assertEquals(2, layer.getRows());
    }
}
