/*
 * Declines sound with the right soft key at start, then checks that music is off and the six-entry
 * main menu shows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest
{
    @Test
    public void noWithTheRightSoftKeyLeavesSoundOffAndOpensTheMenu()
    {
        Game.start();
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> SOTMApp.activeText == SOTMApp.dialogTables[0]);
        assertEquals(1, SOTMApp.musicOff);
        assertEquals(6, SOTMApp.activeText.length);
    }
}
