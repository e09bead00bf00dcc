// Stand-in for the handset's graphics extension (a device API): draws an image flipped and
// rotated through MIDP 2.0 drawRegion transforms. Flips apply first, then the clockwise rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    /**
     * These flag values belong to this stub; Nokia's are 0x2000, 0x4000, 90 and 270, so callers
     * must use the names.
     */
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL = 2;
    public static final int ROTATE_90 = 4;
    public static final int ROTATE_270 = 8;

    // transforms by quarter turns clockwise: plain, then mirrored left-right first
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
    };

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // a vertical flip is a left-right mirror turned half round
        int turns = (flipV ? 2 : 0) + ((manipulation & ROTATE_90) != 0 ? 1 : 0) + ((manipulation & ROTATE_270) != 0 ? 3 : 0);
        int transform = TRANSFORMS[flipH != flipV ? 1 : 0][turns & 3];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
