package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The tile map of one scene. A /maps/<n>.map file is one DataOutputStream stream:
 *   short cols, short rows, byte layerCount
 *   layerCount x rows x cols shorts: layers[layer][col][row], row by row (0 = empty cell)
 *   byte setCount, then setCount x UTF: the tile set image paths (tile set id = index)
 *   short tileCount, then per tile (cell value 1..tileCount of layers 0..L-2):
 *     byte tileSetId, short srcX, short srcY, byte flags (0 free, 1 hero in moveMode 2 only, else blocked)
 *   short spriteCount, then per object (cell value 1..spriteCount of the last layer):
 *     byte tileSetId, short srcX, short srcY, short width, short height, boolean flipH, boolean flipV
 *   byte spawnLayers, then per layer: short count, then count x (short spawnId, short tileX, short tileY) in pixels
 *   short scriptCount, then per script: short id, byte entryCount, then entryCount x (UTF argsText, UTF direction)
 * Tiles are tileWidth x tileHeight pixels.
 */
public final class TileMap {
    static final int tileWidth = 16;
    static final int tileHeight = 16;
    int cols;
    int rows;
    short[][][] layers;
    Spawn[][] spawns;
    Script[] scripts;
    private TileSet[] tileSets;
    private TileSprite[] tiles;
    private byte[] flags;
    private TileSprite[] sprites;

    final void load(String path) throws Exception {
        clear();
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        cols = in.readShort();
        rows = in.readShort();
        layers = new short[in.readByte()][cols][rows];
        for (int l = 0; l < layers.length; l++)
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    layers[l][c][r] = in.readShort();
        tileSets = new TileSet[in.readByte()];
        for (int i = 0; i < tileSets.length; i++) {
            tileSets[i] = new TileSet();
            tileSets[i].source = in.readUTF();
        }
        tiles = new TileSprite[in.readShort()];
        flags = new byte[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = readSprite(in, false);
            flags[i] = in.readByte();
        }
        sprites = new TileSprite[in.readShort()];
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = readSprite(in, true);
        spawns = new Spawn[in.readByte()][];
        for (int l = 0; l < spawns.length; l++) {
            spawns[l] = new Spawn[in.readShort()];
            for (int i = 0; i < spawns[l].length; i++) {
                Spawn s = spawns[l][i] = new Spawn();
                s.spawnId = in.readShort();
                s.tileX = in.readShort();
                s.tileY = in.readShort();
            }
        }
        scripts = new Script[in.readShort()];
        for (int i = 0; i < scripts.length; i++) {
            Script s = scripts[i] = new Script();
            s.id = in.readShort();
            s.entries = new Script.Entry[in.readByte()];
            for (int e = 0; e < s.entries.length; e++) {
                s.entries[e] = new Script.Entry();
                s.entries[e].argsText = in.readUTF();
                s.entries[e].direction = in.readUTF();
            }
        }
        in.close();
    }

    private static TileSprite readSprite(DataInputStream in, boolean sized) throws Exception {
        TileSprite t = new TileSprite();
        t.tileSetId = in.readByte();
        t.srcX = in.readShort();
        t.srcY = in.readShort();
        t.width = sized ? in.readShort() : tileWidth;
        t.height = sized ? in.readShort() : tileHeight;
        if (sized) {
            t.flipH = in.readBoolean();
            t.flipV = in.readBoolean();
        }
        return t;
    }

    // Draws every layer but the last at cell (col, row), with its top left corner at (x, y).
    final void drawTile(Graphics g, int x, int y, int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows)
            return;
        for (int l = 0; l < layers.length - 1; l++) {
            short v = layers[l][col][row];
            if (v <= 0 || v > tiles.length)
                continue;
            TileSprite t = tiles[v - 1];
            TileSet ts = getTileSet(t.tileSetId);
            if (ts.image == null)
                ts.image = Drawing.loadImage(ts.image, ts.source);
            g.drawRegion(ts.image, t.srcX, t.srcY, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The object of a last-layer cell value, or null for 0 or an unknown value.
    final TileSprite itemAt(short b) {
        return b > 0 && b <= sprites.length ? sprites[b - 1] : null;
    }

    final TileSet getTileSet(int id) {
        return tileSets[id];
    }

    final int tileFlags(short tile) {
        return tile > 0 && tile <= flags.length ? flags[tile - 1] : 0;
    }

    // Drops the whole map.
    final void clear() {
        release();
        cols = rows = 0;
        layers = new short[0][0][0];
        spawns = new Spawn[0][];
        scripts = new Script[0];
        tileSets = new TileSet[0];
        tiles = sprites = new TileSprite[0];
        flags = new byte[0];
    }

    // Drops the tile set images; they load again on next use.
    final void release() {
        for (int i = 0; tileSets != null && i < tileSets.length; i++)
            tileSets[i].image = null;
    }
}
