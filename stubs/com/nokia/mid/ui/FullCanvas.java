// Stand-in for the handset's full-screen canvas (a device API): a MIDP 2.0 Canvas in full-screen
// mode. The soft keys arrive as the key codes -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
