import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the game's view: the tile layer of the current map and a queue of frames, both placed in
 * map pixels, seen through a view whose top-left is (originX, originY).
 *
 * A frame of /spr is: width, height, the x and y offset (signed bytes) of its top-left from the
 * point it is drawn at, 56 unused bytes, then width * height palette indexes, row by row; index 0
 * is transparent. A palette of /pal is 260 colours of three bytes, red, green and blue.
 */
public class SpriteRenderer
{
    /**
     * Up to 1024 sprites can be queued between resets of spriteCount. drawSprite drops any more
     * without notice.
     */
    private static final int QUEUE_SIZE = 1024;
    /**
     * A frame's palette indexes start after its 4 header bytes and 56 unused bytes: 4 + 56 = 60.
     */
    private static final int PIXELS = 60;

    // flip bit 4 mirrors left-right and bit 1 turns upside down; then bit 2 turns a quarter clockwise
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270
    };

    public static GameCanvas canvas;

    public short[] tiles;
    public int width;
    public int height;
    public int pixelWidth;
    public int pixelHeight;
    public Image tileImage;

    public byte[][] frameData;
    public byte[][] palettes;
    public Image[][] frames;

    public int originX;
    public int originY;
    private int viewWidth;
    private int viewHeight;
    private boolean layerShown;

    public int spriteCount;
    /**
     * Each entry is x, y, frame, palette and flip, in that order. drawScene and the tests read
     * them by those positions.
     */
    private final int[][] queue = new int[QUEUE_SIZE][5];

    // GameCanvas.setRenderer hands the canvas over
    public SpriteRenderer(GameCanvas canvas)
    {
    }

    public void init()
    {
        // Indexed [palette][frame] and filled lazily by drawScene, so an entry is null until that
        // pair is first drawn. frameData and palettes must be set before this runs.
        frames = new Image[palettes.length][frameData.length];
    }

    // makes the Image of a frame in a palette
    public void makeFrame(int frame, int palette)
    {
        byte[] data = frameData[frame];
        byte[] colours = palettes[palette];
        // The & 0xff reads width and height as unsigned, so each can be up to 255.
        int w = data[0] & 0xff;
        int h = data[1] & 0xff;
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++)
        {
            // Three bytes per colour, so index 5 reads bytes 15, 16 and 17. Index 0 gives 0 and
            // leaves the pixel as argb 0, which is fully transparent.
            int c = (data[PIXELS + i] & 0xff) * 3;
            if (c != 0)
            {
                argb[i] = 0xff000000 | (colours[c] & 0xff) << 16 | (colours[c + 1] & 0xff) << 8 | (colours[c + 2] & 0xff);
            }
        }
        // With processAlpha true, the zero pixels left by index 0 draw as transparent.
        frames[palette][frame] = Image.createRGBImage(argb, w, h, true);
    }

    public void resize(int centerX, int rows, int layoutMode)
    {
        // Both arguments count 8-pixel cells: 22 cells give a 176-pixel view.
        viewWidth = centerX * 8;
        viewHeight = rows * 8;
    }

    public void setOffset(int x, int y)
    {
        originX = x;
        originY = y;
    }

    // as setOffset, but the view stays inside the map
    public void setOrigin(int x, int y)
    {
        // With a 2048-pixel map and a 176-pixel view, x is kept within 0..1872. If the map is
        // narrower than the view, max puts the origin at 0.
        setOffset(Math.max(0, Math.min(x, pixelWidth - viewWidth)), Math.max(0, Math.min(y, pixelHeight - viewHeight)));
    }

    /**
     * Hides the layer and empties the queue, so drawScene paints only black.
     */
    public void clear()
    {
        spriteCount = 0;
        layerShown = false;
    }

    /**
     * Empties the queue but shows the layer, so the next frame's sprites go over the tiles.
     */
    public void update()
    {
        spriteCount = 0;
        layerShown = true;
    }

    /**
     * Empties the queue and leaves the layer as it is.
     */
    public void refresh()
    {
        spriteCount = 0;
    }

    public void drawLayer(int x, int y)
    {
        setOffset(x, y);
        layerShown = true;
    }

    // The tile layer is painted from tiles on every drawScene, so a change needs no more work.
    public void markDirty(int x, int y, int w, int h)
    {
    }

    public void drawSprite(int x, int y, int frame, int palette, int flip)
    {
        // A full queue drops the sprite rather than overwriting a queued one.
        if (spriteCount < QUEUE_SIZE)
        {
            int[] sprite = queue[spriteCount];
            sprite[0] = x;
            sprite[1] = y;
            sprite[2] = frame;
            sprite[3] = palette;
            sprite[4] = flip;
            spriteCount++;
        }
    }

    public void draw(int x, int y, int frame, int palette, int flip)
    {
        drawSprite(x, y, frame, palette, flip);
    }

    public void drawTile(int x, int y, int frame, int palette, int flip)
    {
        drawSprite(x, y, frame, palette, flip);
    }

    public void drawScene(Graphics g, int x, int y)
    {
        // The map pixel that lands at the Graphics origin, after the caller's x, y shift.
        int left = originX - x;
        int top = originY - y;
        if (layerShown && tiles != null)
        {
            int columns = tileImage.getWidth() >> 3;
            // Only cells that touch the clip are drawn. >> 3 floors even for negative pixels, and
            // the bounds keep col and row inside the map.
            int lastCol = Math.min(width - 1, (left + g.getClipX() + g.getClipWidth()) >> 3);
            int lastRow = Math.min(height - 1, (top + g.getClipY() + g.getClipHeight()) >> 3);
            for (int row = Math.max(0, (top + g.getClipY()) >> 3); row <= lastRow; row++)
            {
                for (int col = Math.max(0, (left + g.getClipX()) >> 3); col <= lastCol; col++)
                {
                    // Tiles are stored row by row, width cells to a row.
                    int tile = tiles[col + row * width];
                    // The low 12 bits pick the 8x8 cell in tileImage and bit 15 mirrors it. Cell
                    // 37 in a 16-column image is taken from (40, 16).
                    int cell = tile & 0x0fff;
                    g.drawRegion(tileImage, (cell % columns) << 3, (cell / columns) << 3, 8, 8,
                            (tile & 0x8000) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                            (col << 3) - left, (row << 3) - top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else
        {
            // Without a layer the clip is cleared to black, so sprites from a previous frame do
            // not show through.
            g.setColor(0);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        int count = spriteCount;
        for (int i = 0; i < count; i++)
        {
            int[] sprite = queue[i];
            int frame = sprite[2];
            int palette = sprite[3];
            // The Image is built on first use and kept for later frames.
            if (frames[palette][frame] == null)
            {
                makeFrame(frame, palette);
            }
            Image image = frames[palette][frame];
            // Only the low 3 flip bits select a transform. Bytes 2 and 3 are read signed, so a
            // negative offset moves the frame up or left of its point.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[sprite[4] & 7],
                    sprite[0] - left + frameData[frame][2], sprite[1] - top + frameData[frame][3], Graphics.TOP | Graphics.LEFT);
        }
    }
}
