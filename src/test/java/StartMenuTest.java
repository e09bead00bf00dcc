/*
 * Drives one game session through the START menu. The setup plays into level 4 with seven candies
 * saved. The tests then run in name order, and each begins on the screen the one before it left.
 * Menu screens are checked by index through MenuTest, and play is awaited through the Game
 * helpers.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** One session through START once a game is saved and a level past the first is reached. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMenu(Game.LEFT_SOFT);
        Game.startLevel();
        // seven candies, as if picked up, go into the game saved at the start of level 4
        Game.player()[6] = 7;
        Game.exitLevel();
        Game.await("level 4", () -> SOTMApp.levelNumber == 4);
        Game.awaitPlay();
    }

    static void toMenu()
    {
        // Option 5 of the pause menu leads to screen 0, where each menu check starts.
        Game.pauseAndChoose(5);
        MenuTest.assertScreen(0);
    }

    @Test
    public void a_withASavedGameStartOffersContinueAndMainMenuGoesBack()
    {
        toMenu();
        MenuTest.choose(0);
        MenuTest.assertScreen(1);
        MenuTest.choose(2);
        MenuTest.assertScreen(0);
    }

    @Test
    public void b_newGameWarnsAndNoGoesBack()
    {
        // Relies on the previous test ending on screen 0; the second choice of 1 answers the
        // warning on screen 12 with No.
        MenuTest.choose(0);
        MenuTest.choose(1);
        MenuTest.assertScreen(12);
        MenuTest.choose(1);
        MenuTest.assertScreen(1);
    }

    @Test
    public void c_continueGameResumesTheSavedLevelAndState()
    {
        // Clearing the count first shows that the 7 read after continuing comes from the save, not
        // from the live session.
        Game.player()[6] = 0;
        MenuTest.choose(0);
        Game.awaitPlay();
        assertEquals(4, SOTMApp.levelNumber);
        assertEquals(7, Game.player()[6]);
    }

    @Test
    public void d_newGameYesListsTheLevelsReachedAndStartsTheOneChosen() throws Exception
    {
        Game.exitLevel();
        Game.await("the level score", () -> SOTMApp.gameState == 12);
        Game.tap(Game.FIRE);
        Game.skipToLevel();
        assertEquals(1, SOTMApp.levelNumber);
        // The record store "l" is opened without being created, so it must already exist; byte 1
        // of its first enumerated record must be 1.
        RecordStore best = RecordStore.openRecordStore("l", false);
        assertEquals(1, best.getRecord(best.enumerateRecords(null, null, false).nextRecordId())[1]);
        toMenu();
        MenuTest.choose(0);
        MenuTest.choose(1);
        MenuTest.choose(0);
        MenuTest.assertScreen(4);
        MenuTest.choose(1);
        Game.skipToLevel();
        assertEquals(1, SOTMApp.levelNumber);
    }
}
