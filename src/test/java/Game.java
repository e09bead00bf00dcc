import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * One game session: the MIDlet started in MicroEmulator's headless mode in this JVM, played
 * through the canvas's key handlers with the handset's key codes.
 */
public class Game
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the sound question. */
    static void start()
    {
        // The system class loader puts the MIDlet's classes in this JVM's loader, so the static
        // fields read here are the running game's own.
        Headless.main(new String[] {"--usesystemclassloader", "SOTMApp"});
        await("the sound question", () -> SOTMApp.gameState == 7);
        // Read only after the wait, once the game is running.
        canvas = SpriteRenderer.canvas;
    }

    /** Answers the sound question and waits for the main menu. */
    static void toMenu(int answer)
    {
        start();
        press(answer);
        // The menu text alone is not enough; state 1 is also needed before keys act on the menu.
        await("the main menu", () -> SOTMApp.activeText == SOTMApp.dialogTables[0] && SOTMApp.gameState == 1);
    }

    /** From the main menu: START, then fire through the cut scene and the story into the level. */
    static void startLevel()
    {
        press(FIRE);
        skipToLevel();
    }

    /** Fire through a cut scene and a story into the level. */
    static void skipToLevel()
    {
        await("the cut scene", () -> SOTMApp.gameState == 22);
        // The cut scene acts on the press itself, so the key is let go at once.
        tap(FIRE);
        await("the story", () -> SOTMApp.gameState == 55);
        press(FIRE);
        awaitPlay();
    }

    /** Waits until a level is being played and the player's keys are taken (not while hurt). */
    static void awaitPlay()
    {
        // Each condition must hold together. Keys sent while the player is hurt, paused or between
        // levels would be lost.
        await("play", () -> GameCanvas.softKeysShown && canvas.inGame && SOTMApp.gameState != 13 && !GameCanvas.app.levelComplete
                && SOTMApp.actors[0][4] > 0 && (player()[11] & 8) == 0);
    }

    /** Walks into the exit box of the level being played. */
    static void exitLevel()
    {
        // Starts 40 pixels left of boundLeft so that 800 ms of walking right reaches the exit box.
        moveTo(SOTMApp.boundLeft - 40, SOTMApp.boundTop + SOTMApp.boundBottom);
        hold(RIGHT, 800);
    }

    /** The pause menu is open. */
    static boolean paused()
    {
        return (player()[11] & 128) != 0;
    }

    /** Opens the pause menu with the right soft key. */
    static void pause()
    {
        press(RIGHT_SOFT);
        await("the pause menu", Game::paused);
    }

    /** Opens the pause menu and chooses the row (3 RESUME, 4 SOUND, 5 MENU). */
    static void pauseAndChoose(int row)
    {
        pause();
        // Rows count from 3, where the menu opens. Row 5 takes two DOWN presses.
        for (int i = 3; i < row; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    /** An entity of the level being played, as the game keeps it. */
    static int[] entity(int index)
    {
        try
        {
            java.lang.reflect.Field entities = SOTMApp.class.getDeclaredField("entities");
            // setAccessible lets the field be read whatever its access.
            entities.setAccessible(true);
            return ((int[][]) entities.get(null))[index];
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Where the renderer was last asked to draw frame, or -1 when it is not on screen. */
    static int drawnAt(int frame)
    {
        try
        {
            java.lang.reflect.Field queue = SpriteRenderer.class.getDeclaredField("queue");
            queue.setAccessible(true);
            int[][] sprites = (int[][]) queue.get(SOTMApp.renderer);
            // Only the first spriteCount entries belong to the current frame; later ones hold
            // stale data.
            for (int i = 0; i < SOTMApp.renderer.spriteCount; i++)
            {
                if (sprites[i][2] == frame)
                {
                    return sprites[i][0];
                }
            }
            return -1;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int tile(int x, int y)
    {
        return SOTMApp.renderer.tiles[(x >> 3) + (y >> 3) * SOTMApp.renderer.width];
    }

    static int[] player()
    {
        return SOTMApp.actors[0];
    }

    /** Puts the player at x, y (pixels), standing, and waits for the game loop to take it up. */
    static void moveTo(int x, int y)
    {
        place(x, y, 0);
    }

    /** Puts the player at x, y (pixels) falling at fallSpeed (1/256 pixel a frame). */
    static void place(int x, int y, int fallSpeed)
    {
        // Set again on every try because the game loop may move the player before it takes up the
        // new position.
        await("the player at " + x + "," + y, () ->
        {
            player()[0] = x;
            player()[1] = y;
            player()[3] = fallSpeed;
            sleep(70);
            // 12 pixels of slack allows for the game moving the player after it was placed.
            return Math.abs(player()[0] - x) < 12;
        });
    }

    static void press(int key)
    {
        // The key is held long enough for a frame to see it, and the pause lets the screen act
        // before the next key.
        hold(key, 150);
        sleep(150);
    }

    /** A key pressed and let go at once, for the screens that act on the press itself. */
    static void tap(int key)
    {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void hold(int key, long millis)
    {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
    }

    static void await(String what, BooleanSupplier condition)
    {
        // Each wait fails after 30 seconds with the game's state, level and player in the message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what + " (state " + SOTMApp.gameState + ", level " + SOTMApp.levelNumber
                    + (SOTMApp.actors == null ? "" : ", player " + java.util.Arrays.toString(player())) + ")",
                    System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
