/*
 * Plays one session on level 0 to a lost last life, twice. The first time a candy's 100 points
 * reach the high-score table, go through name entry and land in the scores record store. The
 * second time there is no score, and the game returns to the main menu. The second test starts
 * from the menu the first one leaves.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** One session: a life lost and Continue? answered No, with and without a score that ranks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeLostTest
{
    @BeforeClass
    public static void start()
    {
        Game.toMenu(Game.LEFT_SOFT);
        Game.startLevel();
    }

    /** Loses the last point of health to the first walker and answers No. */
    static void loseAndAnswerNo()
    {
        // With health at 1, the walker's touch takes the last point.
        Game.player()[4] = 1;
        int[] walker = Game.entity(3);
        Game.moveTo(walker[2] + walker[6] - 12, 136);
        Game.await("Continue?", () -> SOTMApp.gameState == 11);
        // Down moves to No. The first fire shows the score (dialogChoice 1), and the second moves
        // on.
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertEquals("the score is shown", 1, SOTMApp.dialogChoice);
        Game.tap(Game.FIRE);
    }

    @Test
    public void a_noWithAScoreThatRanksOpensTheNameEntryAndFireSavesIt() throws Exception
    {
        Game.moveTo(190, 136);
        Game.await("a candy", () -> Game.player()[6] == 1);
        loseAndAnswerNo();
        MenuTest.assertScreen(5);
        assertEquals(3, SOTMApp.animState);
        assertEquals("NAME", GameCanvas.app.labels[0]);
        assertEquals(100, GameCanvas.app.highScores[0]);
        // These six presses turn the NAME placeholder into MBMF. Fire then saves it as record 1: a
        // UTF name, then a long score.
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        assertEquals("MBMF", GameCanvas.app.labels[0]);
        Game.press(Game.FIRE);
        MenuTest.assertScreen(0);
        RecordStore scores = RecordStore.openRecordStore("scores", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(scores.getRecord(1)));
        assertEquals("MBMF", in.readUTF());
        assertEquals(100, in.readLong());
        scores.closeRecordStore();
    }

    @Test
    public void b_noWithoutAScoreGoesToTheMainMenu()
    {
        // From the main menu, these three choices lead to the cut scene that skipToLevel waits
        // for.
        MenuTest.choose(0);
        MenuTest.choose(1);
        MenuTest.choose(0);
        Game.skipToLevel();
        loseAndAnswerNo();
        MenuTest.assertScreen(0);
        // Without a score no name entry runs, so animState is -1.
        assertEquals(-1, SOTMApp.animState);
    }
}
