/*
 * Plays one emulated session in name order: answering the sound question with the left soft key
 * must leave the music on, then START must lead through the cut scene and the story into level 0.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** One session: sound on, and START through the cut scene and the story into level 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelZeroTest
{
    @BeforeClass
    public static void start()
    {
        Game.start();
    }

    @Test
    public void a_yesWithTheLeftSoftKeyLeavesSoundOn()
    {
        Game.press(Game.LEFT_SOFT);
        Game.await("the main menu", () -> SOTMApp.activeText == SOTMApp.dialogTables[0]);
        assertEquals(0, SOTMApp.musicOff);
    }

    @Test
    public void b_startPlaysTheCutSceneAndTheStoryIntoLevelZero()
    {
        Game.startLevel();
        assertEquals(0, SOTMApp.levelNumber);
        // A hintsShown[0] of 1 shows that the level's first hint came up once play began.
        assertEquals("the first hint", 1, GameCanvas.hintsShown[0]);
    }
}
