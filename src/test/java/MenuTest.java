/*
 * Walks one session through the main menu in name order: selection wrap, help's three pages,
 * about, high scores, the sound setting, resetting scores and exit. Some tests leave the settings
 * screen open for the next one. Screens are told apart by which of SOTMApp.dialogTables is the
 * active text.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One session through the main menu's screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMenu(Game.LEFT_SOFT);
    }

    /** Moves the selection to row from row 0 and chooses it. */
    static void choose(int row)
    {
        // The presses are counted from row 0, so the selection must be at the top of its list when
        // choose is called.
        for (int i = 0; i < row; i++)
        {
            Game.press(Game.DOWN);
        }
        assertEquals(row, SOTMApp.selectedItem);
        Game.press(Game.FIRE);
    }

    static void assertScreen(int table)
    {
        Game.await("screen " + table, () -> SOTMApp.activeText == SOTMApp.dialogTables[table]);
    }

    @Test
    public void a_upAndDownMoveTheSelectionAndWrapAtBothEnds()
    {
        // The menu has rows 0 to 5: up from 0 wraps to 5, and down from 5 wraps back to 0.
        Game.press(Game.DOWN);
        assertEquals(1, SOTMApp.selectedItem);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(5, SOTMApp.selectedItem);
        Game.press(Game.DOWN);
        assertEquals(0, SOTMApp.selectedItem);
    }

    @Test
    public void b_helpShowsItsThreePagesWithTheKeyNamesThenTheMenu()
    {
        choose(1);
        assertScreen(7);
        Game.press(Game.FIRE);
        assertScreen(8);
        Game.press(Game.FIRE);
        assertScreen(9);
        // The third help page names the keys, with jump on row 4 and shoot on row 8.
        assertEquals("2/Up    - Jump        ", SOTMApp.activeText[4]);
        assertEquals("5/fire  - Shoot       ", SOTMApp.activeText[8]);
        Game.press(Game.FIRE);
        assertScreen(0);
    }

    @Test
    public void c_aboutAndHighScoresShowTheirTextAndOkGoesBack()
    {
        choose(4);
        assertScreen(10);
        Game.press(Game.FIRE);
        assertScreen(0);
        choose(3);
        assertScreen(5);
        Game.press(Game.FIRE);
        assertScreen(0);
    }

    @Test
    public void d_settingsSoundTogglesOnAndOff()
    {
        choose(2);
        assertScreen(6);
        // Settings row 0 toggles sound; a musicOff of 1 means off.
        Game.press(Game.FIRE);
        assertEquals(1, SOTMApp.musicOff);
        Game.press(Game.FIRE);
        assertEquals(0, SOTMApp.musicOff);
    }

    @Test
    public void e_resetScoresNoGoesBackToTheSettings()
    {
        // Settings row 1 asks on table 5 whether to reset; fire picks the first choice, and down
        // then fire goes back to settings.
        choose(1);
        assertScreen(5);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertScreen(6);
    }

    @Test
    public void f_resetScoresYesEmptiesTheTableAndItsRecordStore() throws Exception
    {
        // A saved score of 900 gives the reset something to empty, both in the table and in the
        // scores record store.
        GameCanvas.app.highScores[0] = 900;
        GameCanvas.app.saveScores();
        choose(1);
        assertScreen(5);
        Game.press(Game.FIRE);
        Game.await("the emptied table", () -> GameCanvas.app.highScores[0] == 0);
        // The reset restores the names AAAA to EEEE and deletes the scores store. listRecordStores
        // returns null when no store is left.
        assertArrayEquals(new String[] {"AAAA", "BBBB", "CCCC", "DDDD", "EEEE"}, GameCanvas.app.labels);
        assertTrue(RecordStore.listRecordStores() == null || !java.util.Arrays.asList(RecordStore.listRecordStores()).contains("scores"));
        Game.press(Game.FIRE);
        assertScreen(0);
    }

    @Test
    public void g_settingsMainMenuGoesBack()
    {
        choose(2);
        assertScreen(6);
        choose(2);
        assertScreen(0);
    }

    @Test
    public void h_exitEndsTheMidlet()
    {
        // Up from row 0 wraps to row 5, exit; when the MIDlet ends, levelNumber is 100.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.await("the end of the MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameCanvas.app);
        assertEquals(100, SOTMApp.levelNumber);
    }
}
