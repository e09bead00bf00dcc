/*
 * Runs a side-scrolling platform game as a MIDlet, with nearly all game state held in static
 * fields and driven by one worker thread. run() loads the title assets and waits on gameState
 * values that the canvas sets, then repeats a cycle. runMainLoop drives the menu pages, and
 * playScene and a story screen come before each main level. The level file is then parsed into the
 * tile map and an entity list linked into 64-pixel map cells, and updateAndDraw runs once per 35
 * ms frame until the level ends. Each frame moves projectiles, calls updateObjects for on-screen
 * entities, ages short-lived effects and integrates the actors in 8.8 fixed point against the tile
 * collision tables. Progress, high scores and settings are kept in small RecordStore records.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable
{

	/**
	 * Set true when the player picks the continue entry. run() then skips the cutscene, loads the
	 * saved record and restores it while the level is set up, and resetActors keeps the saved
	 * counters. The flag is cleared once the actors are placed.
	 */
	public static boolean gameOver = false;
	/**
	 * True while the high-score page shows its Yes/No reset question. While set, up, down and
	 * select act on dialogChoice instead of on the name editor or the list.
	 */
	public static boolean confirmingReset = false;
	/**
	 * Countdown that a checkpoint entity (type 21) starts at 1, together with invincible. It grows
	 * by one per frame while frozen is 0; once past 250 it turns invincible off and resets to 0,
	 * which at 35 ms a frame is under nine seconds.
	 */
	public static int eventFlag = 0;
	/**
	 * Frames since the last input or landing. At 100 or more the actor switches to the idle
	 * animation, and the idle branch resets it to 0 at 300. Touching a save point (type 28) or a
	 * running banner lifts it to 100, so the idle pose shows at once.
	 */
	public static int idleTimer = 0;
	public static int selectedItem = 0;
	/**
	 * frameBase value that the idle animation last used. The next non-idle frame reads it to
	 * choose the other of the two idle animations (8 or 11) for the next idle spell.
	 */
	public static int lastIdleBase = 8;
	/**
	 * Holds 0 or 1. It becomes 1 after a direction has been held for more than 20 grounded frames,
	 * which doubles horizontal acceleration, and a slam jump also sets it. Landings, hits and
	 * releasing the direction clear it.
	 */
	public static byte attackTimer = 0;
	/**
	 * Set to 1 after a checkpoint entity (type 21) fires. While it is 1, jumpActor ignores damage,
	 * any touch defeats the enemy types that test it, and an icon circles above the actor.
	 * eventFlag's countdown returns it to 0.
	 */
	public static byte invincible = 0;
	/**
	 * Base sprite index for the idle animation. It switches between 8 and 11 on every non-idle
	 * frame before the level is complete, and reaching the exit sets it to 8.
	 */
	public static int frameBase = 0;
	/**
	 * Reset to -1 at the start of every updateObjects pass. A type 7 enemy with entity[10] == 1
	 * that is on screen on level 3 or 7 writes its hit count entity[11] here, so after the pass
	 * the field holds that count or -1.
	 */
	public static int checkpointIndex = -1;
	/**
	 * Extra points added by updateScore. A checkpoint sets it to 100, and resetActors clears it
	 * with the other counters. saveState and restoreState carry it in savedScores[4].
	 */
	public static int bonus = 0;
	/**
	 * Set when an actor collects a pickup of kind 0. While true, readInput returns 0 and jumpActor
	 * ignores damage. The actor's frames counter runs from 12 to 55 in the attack pose, and then
	 * the flag clears.
	 */
	public static boolean attackFlag;
	/**
	 * Set by the slide-then-down move on suitable tiles. While set, falling steps are doubled, and
	 * a hard landing on tile 485 or 509 breaks a row of those tiles through replaceRun. Landing,
	 * moving sideways or touching most objects clears it.
	 */
	public static boolean slamming;
	/**
	 * Frames a direction has been held on the ground while attackTimer is 0; after 20 it sets
	 * attackTimer. Being airborne, floating or attacking resets it.
	 */
	public static int groundTimer = 0;
	/**
	 * Row of dataTables chosen by the switch entities (types 24 and 25); switchStep walks that
	 * row's (x, y, tile) triples.
	 */
	public static byte switchTable = 0;
	/**
	 * Normally -1. When it is 0 or more on the high-score page, it is the list row being edited.
	 * Rows 3 to 7 hold the scores, so labels[animState - 3] is the name under edit, and the soft
	 * key then reads SAVE.
	 */
	public static byte animState = -1;
	/**
	 * boundLeft and boundTop are the exit area's corner in pixels, and boundRight and boundBottom
	 * are its width and height. All four are read from the level file in tiles and multiplied by
	 * 8. An actor reaching the box ends the level, and some boss defeats and respawns move the
	 * corner.
	 */
	public static int boundLeft;
	public static int boundTop;
	public static int boundRight;
	public static int boundBottom;
	/**
	 * Highlighted answer of the reset question: 0 for Yes, 1 for No. Up and down both flip it with
	 * 1 - dialogChoice.
	 */
	public static int dialogChoice = 0;

	/**
	 * Set to 1 while a switch entity plays its animation. While it is 1, projectiles stop, input
	 * is ignored, updateObjects skips every entity except the switch types 24 and 25, and the
	 * eventFlag countdown halts.
	 */
	public byte frozen;
	/**
	 * Level number that exitRequested == 2 returns to. Reaching the exit of a main level stores
	 * that level here, and continuing a save on a bonus level stores the matching main level.
	 */
	public byte subState;
	/**
	 * Set to 1 when a main level's exit is reached; run() then adds 4 to levelNumber to enter that
	 * level's bonus stage. A value of 2 sends run() to subState instead. Level loading clears it
	 * back to 0 after resetGame.
	 */
	public byte exitRequested;
	public boolean levelComplete;

	/**
	 * Sound choice from the sound settings page (0 or 1). It is stored in record zz and read back
	 * by loadTitle.
	 */
	public static int delay;
	/**
	 * Eleven effect slots, of which initGame fills only indices 4 to 10 from resources. playSound
	 * returns early for 0 to 3. A slot whose load failed stays null.
	 */
	public static Sound[] m_soundEffect = new Sound[11];

	// bullet queue (8 slots)
	private static int[][] bullets;
	/**
	 * Ring of free slot indices for bullets. Each bullets row is [type, facing, x, y, vx, vy,
	 * owner], with positions and speeds in 8.8 fixed point (shift right 8 to get pixels); type 0
	 * means the slot is free.
	 */
	private static byte[] bulletSlots;
	private static int bulletHead;
	private static int bulletTail;

	/**
	 * Raised by pauseMainApp when the app is hidden. isPausePressed turns it into one pause press,
	 * and run() clears it at several hand-over points between menu, story and play.
	 */
	public boolean redrawNeeded;
	/**
	 * Shared with the canvas thread, hence volatile. This class writes it to mark phases: 1 menu,
	 * 7 and 9 title steps, 13 loading, 22 cutscene, 55 story screen, 100 before the level loop, 11
	 * after a respawn. It spins until the value becomes 8, 10 or 70, which this class never stores
	 * itself, or until it leaves 11, 12 or 22.
	 */
	public static volatile byte gameState = 0;
	/**
	 * Set to 1 by the pause menu's MENU entry. run() then leaves play for the main menu or the
	 * high-score page and resets it to 0.
	 */
	public static byte continueFlag = 0;
	/**
	 * 0 during play. It is set to 1 when the exit is reached and then counts up by one per frame.
	 * At 60 on a bonus level other than 7 it stops sounds and sets gameState 12, and the level
	 * loop also waits for it to leave 1..59.
	 */
	public short bannerTimer;
	/**
	 * System time the level clock counts from. Pausing, restoring a save and resuming all shift
	 * it, so now - startTime covers only the time spent playing.
	 */
	public static long startTime = 0;
	/**
	 * Six tile-change scripts loaded from resources, each a flat list of (x, y, tile) triples in
	 * tile units. A switch entity picks one through switchTable, and switchStep applies one triple
	 * per frame.
	 */
	private static short[][] dataTables;
	public static long pausedPlayTime = 0;
	public static short switchStep = -1;
	/**
	 * Play time formatted by updateScore as minutes:seconds with two-digit seconds.
	 */
	public static String currentLabel;
	public static long elapsedTime = 0;
	/**
	 * Story text for main levels 0 to 3, shown line by line on the screen that follows the
	 * cutscene.
	 */
	public static String[][] helpTexts;

	// scores
	public String[] labels;
	/**
	 * Parallel to labels: five scores kept in descending order, index 0 highest. findScoreRank
	 * shifts entries to open a slot, and both arrays are saved together in the record store
	 * scores.
	 */
	public long[] highScores;
	/**
	 * Character index in the name being edited; it wraps at both ends of the label. findScoreRank
	 * also writes the opened rank here, and run() sets it to 0 before showing the high-score page.
	 */
	public int nameCursor;

	// sprite queue (32 slots)
	private static int[][] items;
	/**
	 * Ring of free indices for the 32 effect rows in items, each [kind, age, x, y, vx, vy], where
	 * kind 0 is free. Kinds 6, 7, 8 and 10 keep x and y in 8.8 fixed point; the other kinds keep
	 * them in pixels.
	 */
	private static byte[] spriteOrder;
	private static int spriteHead;
	private static int spriteTail;

	/**
	 * Map size in cells of 8 by 8 tiles (64 by 64 pixels), the grid that the entity lists use. For
	 * a map 256 tiles wide, mapCols is 32.
	 */
	private static int mapCols;
	private static int mapRows;
	/**
	 * One list head per cell: an index into the node arrays, or -1. Masked with 65535, -1 reads as
	 * 65535, which ends the walk in updateObjects.
	 */
	private static short[] levelData;
	/**
	 * Next-node index for each of the 512 link nodes shared by all cells. Level loading prepends
	 * nodes, so a cell's list runs from the last linked entity back to the first.
	 */
	private static short[] cachedTiles;
	/**
	 * Entity index for each node. updateObjects reads it back unsigned with & 255.
	 */
	private static byte[] cachedFlags;

	// current level entities
	private static int[][] entities;

	// saved level
	private static int[][] saveEntities;
	/**
	 * Spawn point that saveState captures and saveGame writes. loadGame reads it back, and
	 * restoreState applies it.
	 */
	private static int savedSpawnX = 0;
	private static int savedSpawnY = 0;
	/**
	 * Level number that saveState captures and that is stored first in the save record. Continuing
	 * a save sets levelNumber from it.
	 */
	private static int level = 0;
	/**
	 * Actor 0's fields 4, 6 and 7 (the values passed to drawLives, drawCandies and drawGumBalls),
	 * then the score in field 8, then bonus, in that order.
	 */
	private static int[] savedScores = new int[5];
	private static long savedStartTime = 0;

	/**
	 * Set to 1 once a grabber entity (type 19 or 26) has held an actor for more than 17 frames.
	 * The actor loop then respawns the actor at once instead of waiting 60 ticks.
	 */
	private static byte grabbed;
	/**
	 * Set to 1 while the actor floats after collecting a pickup of kind 1. Gravity is then off, up
	 * rises while there is room, down drops out, and enemy hit boxes reach higher. Hitting a wall
	 * or ceiling, being hurt or reaching the top ends it.
	 */
	public static byte airState;
	/**
	 * -1 when not floating. A kind 1 pickup sets it to 0, and it then counts per frame, folding
	 * back from 200 to 100 so it keeps cycling for the bobbing animation.
	 */
	public static short balloonTimer = -1;
	/**
	 * Sixteen small offsets indexed with & 15. They jitter type 1 flyers and nudge them when a
	 * dive starts.
	 */
	private byte[] moveDeltas;
	/**
	 * Number of actors. run() sets it to 1, and the pause menu opens only when it is 1.
	 */
	private static int activeSpriteCount;
	/**
	 * Actor that the camera follows and the HUD shows.
	 */
	private static int currentSpawn;
	private static int cameraOffset;
	/**
	 * One row per actor: [x, y, vx, vy, lives, field 5, field 6, field 7, score, actionTimer,
	 * frames, flags, input]. Positions are in pixels and speeds in 8.8 fixed point. Flags use the
	 * bit layout written at the end of the actor loop. Field 5 starts at 3 and a forced death sets
	 * it to 1; when it is 0, updateAndDraw returns early and run() leaves the level.
	 */
	public static int[][] actors;
	/**
	 * Map width in tiles, read as a power-of-two exponent; it is also the row stride into
	 * renderer.tiles.
	 */
	private static int mapWidth;
	/**
	 * Map height in tiles, read as a power-of-two exponent. groundRow * 8 is the map's pixel
	 * height, and an actor below groundRow * 8 - 8 dies.
	 */
	private static int groundRow;
	/**
	 * Number of platform entities (types 3, 4, 5, 14) placed in activeSprites during the current
	 * updateObjects pass. It is reset just before the pass, and surfaceOffset reads it for
	 * collision.
	 */
	private int spawnCount;
	private int[] activeSprites;
	/**
	 * Quarter-wave table of 256 entries that sinQuarter reads as unsigned 16-bit values.
	 */
	private static short[] sinTable;
	/**
	 * Collision column table with eight bytes per tile, one per pixel column, read by
	 * columnHeight. As surfaceOffset reads each byte, the high nibble is the row where the
	 * column's solid part starts and the low nibble where it ends.
	 */
	private static byte[] cosTable;
	/**
	 * Sixteen values that swingValue reads as unsigned bytes to ramp the chain angle toward and
	 * away from its limits.
	 */
	private static final byte[] rampTable =
	{
			0, 25, 51, 76, 100, 123, -112, -92, -74, -58, -44, -31, -21, -13, -7, -3
	};
	private static Thread gameThread;
	public static SpriteRenderer renderer;
	private static GameCanvas canvas;
	public boolean isStarted;
	/**
	 * Menu pages, compared by identity: 0 main, 1 continue or new game, 4 level names, 5 high
	 * scores, 6 settings, 7 to 9 help, 10 about, 11 sound options, 12 overwrite warning. Rows 2
	 * and 3 are empty.
	 */
	public static String[][] dialogTables;
	/**
	 * Pause menu lines. Only rows 3 to 5 (resume, sound, menu) take the cursor, and row 4 gets On
	 * or Off appended.
	 */
	public static final String[] menuItems =
	{
			"GAME PAUSED", "", "", "RESUME", "SOUND", "MENU"
	};
	/**
	 * A nonzero value mutes effects. It is toggled from settings and the pause menu and is first
	 * set from the title's sound question.
	 */
	public static int musicOff;
	/**
	 * Highest main level reached, stored in record l. The level list then offers bestLevel + 1
	 * entries of dialogTables[4].
	 */
	private static int bestLevel;
	private static Random random;
	/**
	 * Reseeded with 42 each time the menu is left, so entity placement and enemy choices repeat
	 * from run to run. random serves shake, sparks and dust.
	 */
	private static Random gameRandom;
	/**
	 * Current menu page, one of the dialogTables rows, compared by reference everywhere.
	 */
	public static String[] activeText;
	/**
	 * Rows shown and selectable on the page. It equals the array length except on the level list,
	 * where it is bestLevel + 1 or 5.
	 */
	private static int activeTextLength;
	/**
	 * Levels 0 to 3 are the main levels and 4 to 7 their bonus stages (main level + 4). 8 is the
	 * closing scene, 9 the wait before the end score screen, and 100 exit; every long loop tests
	 * for 100.
	 */
	public static int levelNumber;
	private static int spawnX;
	private static int spawnY;
	/**
	 * Screen width in 8-pixel columns (height when rotated). (centerX - n) << 2 centres an
	 * n-character string: with centerX 22 and START, (22 - 5) * 4 = 68, and five 8-pixel glyphs
	 * end at 108, centred on 88.
	 */
	public static int centerX;
	/**
	 * Shared counter. The high-score page cycles it 0..4 to blink the edited letter, and
	 * updateObjects resets it and counts the list nodes it visits.
	 */
	public static int blinkFrame;
	/**
	 * Screen height in 8-pixel rows (width when rotated). screenHeight << 2 is half the height in
	 * pixels, and play uses screenHeight - 2 rows.
	 */
	public static int screenHeight;
	/**
	 * 0 upright, 1 or 2 rotated. It decides which key slots mean which direction, swaps width and
	 * height in centerX and screenHeight, and shifts several layout offsets.
	 */
	public static int layoutMode;
	/**
	 * Line read from the level file and shown at the bottom for the first 128 frames.
	 */
	private static String footerText;
	/**
	 * Horizontal camera lead. It moves one pixel per frame toward the running direction, staying
	 * within -32..32.
	 */
	private static int animTicks;
	private static int cameraY;
	/**
	 * inputs[0] holds this frame's key bits from readInput; run() allocates two slots.
	 */
	private static int[] inputs;
	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;

	/**
	 * Reads one block from the resource into data and wraps exactly the bytes read in a Sound of
	 * type 1. The caller's buffer size caps the clip, and a single read call may return fewer
	 * bytes than the resource holds.
	 */
	public static Sound loadSound(MIDlet midlet, String path, byte data[]) throws Exception
	{
		DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
		// keep only the bytes actually read
		byte[] soundData = new byte[dataInputStream.read(data)];
		System.arraycopy(data, 0, soundData, 0, soundData.length);

		Sound sound = new Sound(soundData, 1);
		dataInputStream.close();
		return sound;
	}

	/**
	 * Plays effect i once after stopping every effect, so only one effect sounds at a time. Gain
	 * is forced to 255 except on platforms whose microedition.platform value starts with the
	 * tested prefix.
	 */
	public static void playSound(int i, int loop)
	{

		// Any nonzero musicOff mutes all effects.
		if (musicOff != 0)
		{
			return;
		}

		int loops = 1;

		if (i >= 0 && i <= 3)
		{
			return;
		}

		if (!String.valueOf(System.getProperty("microedition.platform")).startsWith("Nokia765"))
		{
			m_soundEffect[i].setGain(255);
		}

		stopSoundEffects();
		m_soundEffect[i].play(loops);

	}

	/**
	 * Stops effects 4 to 10. An exception from any slot, such as one left null by a failed load,
	 * ends the loop at that slot.
	 */
	public static void stopSoundEffects()
	{
		try
		{
			for (int i = 4; i < m_soundEffect.length; i++)
			{
				m_soundEffect[i].stop();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds the four story pages, one per main level. run() calls it again if helpTexts is still
	 * null when the story screen is reached.
	 */
	public void initStoryText()
	{
		helpTexts = new String[][]
		{
				{
						"When mom's away,", "the baby is at play!", "Romp through a", "neighbourhood",
						"transformed to your", "tastes. Dad's out to", "catch you, while Otis", "is looking to trip",
						"you up. Watch out!", "Odin's got his", "eyes on you..."
				},
				{
						"Otis is jealous.", "~After all, you took", "his place in the", "family, didn't you?",
						"He's got his paws on", "the Mask and has", "transformed the world", "to his liking. Be",
						"prepared for some", "nasty surprises!"
				},
				{
						"Loki's after you...", "But don't worry!", "Dad's donned the Mask", "to help you get past",
						"his mischief.", "Whenever you're in", "trouble, you can be", "sure that good", "ol' dad will be",
						"around to help you!"
				},
				{
						"Loki's got his hands", "on the Mask, as well", "as you. Face Odin's", "mischievous son in a",
						"world transformed to", "his liking.", "Take care... What you", "see may not be what", "you get!"
				}
		};
	}

	/**
	 * Adds the level's points to actor 0's score in field 8. With isPlay, 75 s of play is labelled
	 * 1:15 (65 s gives 1:05 through the padded branch) and earns 500 - 75 = 425, floored at 0
	 * after 500 s. The total adds 100 per field-6 item, bonus, and 100 per life. Without isPlay
	 * the time term becomes -100 per life, which cancels the life term, so only items and bonus
	 * count.
	 */
	public void updateScore(boolean isPlay)
	{
		SOTMApp.elapsedTime = System.currentTimeMillis();

		if ((elapsedTime - startTime) / 1000 % 60 < 10)
		{
			currentLabel = ((SOTMApp.elapsedTime - startTime) / 1000) / 60 + ":0" + ((SOTMApp.elapsedTime - startTime) / 1000) % 60;

		}
		else
		{
			currentLabel = ((SOTMApp.elapsedTime - startTime) / 1000) / 60 + ":" + ((SOTMApp.elapsedTime - startTime) / 1000) % 60;
		}

		int timeBonus = (int) (500 - (((SOTMApp.elapsedTime - startTime) / 1000)));

		if (timeBonus < 0)
		{
			timeBonus = 0;
		}
		if (!isPlay)
		{
			timeBonus = -actors[0][4] * 100;
		}

		int total = timeBonus + (actors[0][6] * 100) + bonus + (actors[0][4] * 100);
		actors[0][8] += total;

	}

	/**
	 * Default table of five four-letter names and zero scores. The name editor keeps label lengths
	 * unchanged, so names stay four letters.
	 */
	public void initScores()
	{
		labels = new String[] {"AAAA", "BBBB", "CCCC", "DDDD", "EEEE"}
		   ;
		highScores = new long[] {0, 0, 0, 0, 0};
	}

	/**
	 * Returns 1 and opens a row when actor 0's score beats an entry. Example: with the table 500,
	 * 400, 300, 200, 100 and a score of 350, i is 2, rows 3 and 4 become 300 and 200, the old 100
	 * is dropped, and nameCursor becomes 2. Slot i keeps its old name and score. A zero score
	 * returns 0 at once.
	 */
	public byte findScoreRank()
	{

		if (actors[0][8] == 0)
		{
			return 0;
		}

		for (byte i = 0; i < 5; i++)
		{
			if (highScores[i] < actors[0][8] && actors[0][8] != 0)
			{
				for (byte z = 4; z > i; z--)
				{
					highScores[z] = highScores[z - 1];
					labels[z] = labels[z - 1];
				}
				nameCursor = i;

				return 1;
			}
		}

		return 0;
	}

	/**
	 * Reads record 1 of the store scores as five (UTF name, long score) pairs, the layout
	 * saveScores writes. A missing record keeps the defaults. A short or broken record throws into
	 * the empty catch, keeping the entries read so far.
	 */
	public void loadScores()
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("scores", true);
			if (rs.getNumRecords() > 0)
			{
				byte[] data = rs.getRecord(1);
				if (data != null)
				{
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
					for (byte i = 0; i < 5; i++)
					{
						labels[i] = dis.readUTF();
						highScores[i] = dis.readLong();
					}
				}
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Serialises the table in the layout loadScores expects and stores it as record 1, adding the
	 * record the first time. Failures are silently dropped.
	 */
	public void saveScores()
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try
		{
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (byte i = 0; i < 5; i++)
			{
				dos.writeUTF(labels[i]);
				dos.writeLong(highScores[i]);
			}
			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("scores", true);
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Empties all eight bullet slots and puts every index on the free ring. run() calls it before
	 * each level.
	 */
	private static void initBullets()
	{
		bullets = new int[8][7];
		bulletSlots = new byte[8];

		bulletHead = 0;
		bulletTail = 0;

		for (int j = 0; j < 8; j++)
		{
			bulletSlots[j] = (byte) j;
		}

	}

	/**
	 * Spawns a projectile in the next free slot. type selects its behaviour in updateAndDraw: 1 is
	 * the actor's shot and 2 to 7 are enemy shots. facing flips some sprites, and owner is the
	 * firing actor, 0 through the shorter overload.
	 */
	private static void addBullet(int type, int facing, int x, int y, int vx, int vy, int owner)
	{

		playSound(7, 1);
		playSound(10, 1);

		// Drops the bullet when all 8 slots are live (head is 8 ahead of tail) rather than
		// overwriting a live one.
		if (bulletHead >= bulletTail + 8)
		{
			return;
		}

		// Ring of 8 free-slot indices: bulletHead counts allocations and bulletTail counts frees, so
		// head - tail is the number of live slots. "& 8 - 1" parses as "& 7", because subtraction
		// binds tighter than &, so the index wraps without a modulo. The sounds play before the
		// capacity check, so they sound even when the bullet is dropped.
		int[] bullet = bullets[bulletSlots[(bulletHead++ & 8 - 1)]];

		bullet[0] = type;
		bullet[1] = facing;
		bullet[2] = x;
		bullet[3] = y;
		bullet[4] = vx;
		bullet[5] = vy;
		bullet[6] = owner;
	}

	/**
	 * Enemy shots use this form, with owner 0.
	 */
	private static void addBullet(int type, int facing, int x, int y, int vx, int vy)
	{
		addBullet(type, facing, x, y, vx, vy, 0);
	}

	private static void freeBullet(int idx)
	{
		bullets[idx][0] = 0;
		// Returns slot idx to the free ring; clearing field 0 marks the bullet inactive. Freeing a
		// slot twice would queue it twice and let two bullets share it.
		bulletSlots[(bulletTail++ & 8 - 1)] = (byte) idx;
	}

	/**
	 * Empties all 32 effect slots; run() calls it with initBullets before each level.
	 */
	private static void initSpriteQueue()
	{
		items = new int[32][6];

		spriteOrder = new byte[32];

		spriteHead = 0;
		spriteTail = 0;

		for (int i = 0; i < 32; i++)
		{
			spriteOrder[i] = (byte) i;
		}

	}

	private static void addSprite(int kind, int age, int x, int y, int vx, int vy)
	{

		// Drops the new effect when all 32 slots are live.
		if (spriteHead >= spriteTail + 32)
		{
			return;
		}

		// Same scheme as the bullet queue with 32 slots: "& 32 - 1" is "& 31", and spriteHead -
		// spriteTail is the number of live sprites.
		int[] slot = items[(spriteOrder[(spriteHead++ & 32 - 1)])];

		slot[0] = kind;
		slot[1] = age;
		slot[2] = x;
		slot[3] = y;
		slot[4] = vx;
		slot[5] = vy;
	}

	private static void addSprite(int kind, int age, int x, int y)
	{
		addSprite(kind, age, x, y, 0, 0);
	}

	private static void freeSprite(int idx)
	{
		items[idx][0] = 0;
		// Freed index goes back into the ring at spriteTail; clearing type 0 marks the sprite
		// unused.
		spriteOrder[spriteTail++ & 32 - 1] = (byte) idx;

	}

	/**
	 * Sizes the cell grid from the tile map: mapWidth 256 and groundRow 32 give 32 by 4 cells. It
	 * marks every cell's list empty and allocates 512 link nodes and 60 entity rows. It must run
	 * after loadMap, which sets the tile sizes, and before entities are linked.
	 */
	private void initMap()
	{
		mapCols = mapWidth >> 3;
		mapRows = groundRow >> 3;

		levelData = new short[(mapCols * mapRows)];

		for (int i = 0; i < mapCols * mapRows; i++)
		{
			levelData[i] = -1;
		}

		cachedTiles = new short[512];
		cachedFlags = new byte[512];
		entities = new int[60][13];

	}

	/**
	 * Captures the checkpoint: level number, a copy of every entity row, the spawn point, actor
	 * 0's counters with bonus, and the elapsed play time. Switch entities (types 24 and 25) are
	 * copied with fields 6, 7 and 11 put back to the values level loading gives them, so after a
	 * restore they are in their freshly loaded state.
	 */
	private void saveState(int spawnX, int spawnY)
	{
		level = levelNumber;
		saveEntities = new int[60][13];

		for (int i = 0; i < 60; i++)
		{
			if (entities[i][0] != 24 && entities[i][0] != 25)
			{
				for (int j = 0; j < 13; j++)
				{
					saveEntities[i][j] = entities[i][j];
				}
			}
			else
			{
				for (int j = 0; j < 13; j++)
				{
					saveEntities[i][j] = entities[i][j];
				}
				saveEntities[i][6]=-40;
				saveEntities[i][7]=-40;
				saveEntities[i][11]=0;
				
			}
		}
		SOTMApp.savedSpawnX = spawnX;
		SOTMApp.savedSpawnY = spawnY;

		savedScores[0] = actors[0][4];
		savedScores[1] = actors[0][6];
		savedScores[2] = actors[0][7];
		savedScores[3] = actors[0][8];
		savedScores[4] = bonus;
		savedStartTime = System.currentTimeMillis() - startTime;
	}

	/**
	 * Copies the saved entities and spawn point back. Subtracting the saved elapsed time from now
	 * makes the clock continue from the save instead of from zero. Actor positions are not changed
	 * here; resetActors places the actors at the restored spawn.
	 */
	public void restoreState()
	{

		for (int i = 0; i < 60; i++)
		{
			for (int j = 0; j < 13; j++)
			{
				entities[i][j] = saveEntities[i][j];
			}
		}

		spawnX = savedSpawnX;
		spawnY = savedSpawnY;

		actors[0][4] = savedScores[0];
		actors[0][6] = savedScores[1];
		actors[0][7] = savedScores[2];
		actors[0][8] = savedScores[3];
		bonus = savedScores[4];
		startTime = System.currentTimeMillis() - savedStartTime;
	}

	/**
	 * Allocates one row per actor with field 5 set to 3 and clears the tutorial hint flags. run()
	 * calls it after leaving the menu and before any level.
	 */
	private void initPlayers()
	{
		GameCanvas.hintsShown = new byte[] {0, 0, 0, 0, 0, 0};

		actors = new int[activeSpriteCount][13];
		for (int i = 0; i < actors.length; i++)
		{
			actors[i][5] = 3;
		}
	}

	/**
	 * Puts the actors at the spawn point, 32 pixels apart, with zero speed and flags 24 (defending
	 * and moving). On main levels when not continuing, it also sets 6 lives and clears fields 6
	 * and 7 and bonus. On bonus levels or when continuing it returns before that, so the counters
	 * carry over.
	 */
	public void resetActors()
	{

		animState = -1;
		for (int i = 0; i < actors.length; i++)
		{
			actors[i][0] = spawnX + (32 * i); // x
			actors[i][1] = spawnY; // y
			actors[i][2] = 0; // x speed
			actors[i][3] = 0; // y speed
			actors[i][9] = 0;
			actors[i][10] = 0;
			actors[i][11] = 24; // flags
			if (levelNumber >= 4 || gameOver)
			{
				return;
			}
			actors[i][4] = 6; // lives
			actors[i][6] = 0;
			actors[i][7] = 0;
			bonus = 0;
		}
	}

	/**
	 * Handles damage to actor idx. It does nothing while attackFlag or invincible is active or
	 * while the defending bit 8 is set; that bit marks the window after each hit. A hit records
	 * tick in field 9, ends running, slamming and floating, and takes a life. With lives left, the
	 * actor is knocked back 3 pixels per frame away from the side it was hit on and thrown upward.
	 * It gets the defending bit and loses the moving bit (& -17 clears 16), so direction and jump
	 * keys are ignored until updateAndDraw restores moving.
	 */
	private void jumpActor(int idx, int intensity, boolean isRight)
	{

		if (attackFlag || invincible == 1)
		{
			return;
		}

		if ((actors[idx][11] & 8) != 0)
		{
			return;
		}

		actors[idx][9] = intensity;

		attackTimer = 0;
		slamming = false;
		idleTimer = 0;

		if (airState == 1)
		{
			balloonTimer = -1;
			airState = 0;
		}

		actors[idx][4]--;
		if (actors[idx][4] > 0)
		{
			playSound(8, 1);
			actors[idx][2] = (isRight) ? 768 : -768;
			actors[idx][3] = -1280;
			actors[idx][11] |= 8;
			actors[idx][11] &= -17;
		}
		else
		{
			// out of lives
			playSound(9, 1);
			// A falling body (kind 8) at the actor, thrown upward; vx carries the actor index.
			addSprite(8, 0, actors[idx][0] << 8, actors[idx][1] << 8, idx, -1280);
		}

	}

	/**
	 * Reads a map resource: one byte each for width and height as powers of two (8 and 5 give 256
	 * by 32 tiles), then one short per tile, row by row. The old array is dropped and gc requested
	 * before the new one is allocated. The stream is left open just after the tiles, where run()
	 * reads the level header. Any read error is swallowed and leaves a partly filled map.
	 */
	private void loadMap(DataInputStream in)
	{
		try
		{
			renderer.tiles = null;
			System.gc();

			mapWidth = (short) (1 << in.readUnsignedByte());
			groundRow = (short) (1 << in.readUnsignedByte());
			renderer.width = mapWidth;
			renderer.height = groundRow;
			renderer.pixelWidth = mapWidth << 3;
			renderer.pixelHeight = groundRow << 3;

			renderer.tiles = new short[mapWidth * groundRow];

			for (int i = 0; i < renderer.tiles.length; i++)
			{
				renderer.tiles[i] = in.readShort();
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Clears the per-life modifiers (floating, attack, invincibility, timers, grab) without
	 * touching positions or counters. It is used at level start, at respawn and by checkpoints.
	 */
	public void resetGame()
	{
		eventFlag = 0;
		invincible = 0;
		eventFlag = 0;
		attackFlag = false;
		airState = 0;
		attackTimer = 0;
		bannerTimer = 0;
		idleTimer = 0;
		slamming = false;
		grabbed = 0;
	}

	// 65535 outside the map, 65534 above it
	private int getTile(int x, int y)
	{
		if (x < 0 || x >= (mapWidth << 3) || y >= (groundRow << 3))
		{
			return 65535;
		}
		if (y < 0)
		{
			return 65534;
		}

		// With a map 256 tiles wide, x = 100 and y = 50 read index 12 + 6 * 256 = 1548. The short
		// is returned with its sign; a set top bit (a negative value) marks a mirrored tile for
		// columnHeight and surfaceType.
		int tileIndex = x >> 3;
		tileIndex += ((y >> 3) * mapWidth);

		return renderer.tiles[tileIndex];
	}

	/**
	 * Runs the menu until a choice starts play. Each 35 ms pass reads the keys and acts only on
	 * keys that were up in the previous pass, tracked by the held flags. It then updates
	 * activeText, selection and settings, draws the current page with an animated figure on the
	 * main page, and steps canvas.speed. It returns when a level is chosen (inSelection) or from
	 * EXIT, and run() then reads levelNumber, gameOver and continueFlag.
	 */
	private void runMainLoop()
   	{
       
       int frame = 0;
       int selection = 0;
 boolean inSelection = false;
 boolean upHeld = false;
 boolean downHeld = false;
 boolean selectHeld = false;
 boolean leftHeld = false;
 boolean rightHeld = false;
 int sy;	
	 renderer.setOffset(0, 0);
	 
		// The condition reduces to !inSelection, so the loop ends at the first check after a
		// choice sets it.
		while (!inSelection || (canvas.speed < 8 && levelNumber != 100 && !inSelection))
		{
			
        	long time = System.currentTimeMillis();
            
            frame++;
            
       
    renderer.clear();
    
	if (inSelection == false)
	{

		boolean currentUp = isUpPressed();
		boolean currentDown = isDownPressed();
		// Key slot 8 is select on every layout, unlike the direction slots.
		boolean currentSelect = canvas.keyStates[8];
		boolean currentLeft = isLeftPressed();
		boolean currentRight = isRightPressed();	
		
				
				// Reset question on the high-score page. Up and down flip the answer; select on
				// Yes empties the table and deletes the scores store, and select on No moves to
				// the settings page. Clearing slot 8 keeps the same press from also acting in the
				// select dispatch below.
				if (confirmingReset && activeText == dialogTables[5])
				{
					
					if (currentUp && !upHeld)
					{
						
								dialogChoice = 1 - dialogChoice;
								
						
					}
					
					if (currentDown && !downHeld)
					{
						
						dialogChoice = 1 - dialogChoice;
													
					}
					
					if (currentSelect && !selectHeld)
					{
						// reset scores confirmation
						
						if (dialogChoice == 0)
						{
							try {initScores(); RecordStore.deleteRecordStore("scores");} catch (Exception e) {};
							
							confirmingReset = false;
							
						}else{
							activeText = dialogTables[6];				
							activeTextLength = activeText.length;
							
							confirmingReset = false;
						
						}
						
						currentSelect = false;
						canvas.keyStates[	8 ] = currentSelect;						
					}
					
				}else if (animState != -1  && activeText == dialogTables[5])
				{
				
					
					// Name entry: up steps the letter under nameCursor back through A..Z, down
					// steps it forward, and both wrap. Left and right move the cursor, also
					// wrapping. AAAA with the cursor at 0 becomes ZAAA after one up press.
					if (currentUp && !upHeld)
					{
						// cycle through the alphabet
						
						StringBuffer sb = new StringBuffer(labels[animState - 3]);
						
						if (sb.charAt(nameCursor) != 'A')
						{
							sb.setCharAt(nameCursor, (char)( sb.charAt(nameCursor) - 1));
						}else
						{
							sb.setCharAt(nameCursor, 'Z');	
						}
						
						labels[animState - 3] = new String(sb);
						
					}
					
					if (currentDown && !downHeld)
					{
						// cycle through the alphabet
						
						StringBuffer sb = new StringBuffer(labels[animState - 3]);
						if (sb.charAt(nameCursor) != 'Z')
						{
						
						sb.setCharAt(nameCursor, (char)( sb.charAt(nameCursor) + 1));
						}else
						{
							sb.setCharAt(nameCursor, 'A');	
						}
							
						
						labels[animState - 3] = new String(sb);
						
					}
					
					if (currentRight && !rightHeld)
					{
						if (nameCursor < labels[animState - 3].length() - 1)
						{						
							nameCursor++;
						}else
						{
							nameCursor = 0;	
						}
					
					}
					
					if (currentLeft && !leftHeld)
					{
						
						if (nameCursor > 0)
						{						
							nameCursor--;
						}else
						{
							nameCursor = labels[animState - 3].length() - 1;	
						}
						
					}
					
				}else
				{
					
					// List navigation: up and down move the selection and wrap at both ends; the
					// help pages and the high-score page have no cursor. On the level list the
					// last row is activeTextLength - 1, which is below the array length while
					// fewer levels are unlocked.
					if (currentUp && !upHeld && selection > 0)
					{
						
						if (activeText != dialogTables[7] && activeText != dialogTables[8] && activeText != dialogTables[9] && activeText != dialogTables[5])
						{
							
							selection--;	
						}
							
					}else
					if (currentUp && !upHeld)
					{
						
						if (activeText != dialogTables[7] && activeText != dialogTables[8] && activeText != dialogTables[9] && activeText != dialogTables[5])
						{
							if (activeText == dialogTables[4])
							{
								selection = activeTextLength - 1;
							}else
							{
								selection = activeText.length - 1;
							}
							
						}
							
					}
					
					if (currentDown && !downHeld && selection < activeTextLength - 1)
					{
						if (activeText != dialogTables[7] && activeText != dialogTables[8] && activeText != dialogTables[9] && activeText != dialogTables[5])
						{
							selection++;
						}
					}else
					if (currentDown && !downHeld && selection == activeTextLength - 1)
					{
						
						if (activeText != dialogTables[7] && activeText != dialogTables[8] && activeText != dialogTables[9] && activeText != dialogTables[5])
						{
							selection = 0;
						}
					}
					
				}
				
				
				// A fresh select press is handled by the current page. A page with no case of its
				// own falls back to the main menu.
				if (currentSelect && !selectHeld)
				{	
								
					if (activeText == dialogTables[1])
					{
						// Continue: take the saved level and end the menu with gameOver set, so
						// run() restores the save. A saved bonus level (above 3) also records its
						// main level in subState.
						if (selection == 0)
						{
							
								levelNumber = level;
								
								if (levelNumber > 3)
								{
									subState = (byte)(levelNumber - 4);
									
									exitRequested = 1;
									
								}
														
							inSelection = true;	
							gameOver = true;
							
						}else
						if (selection == 1)
						{								
								activeText = dialogTables[12];				
								activeTextLength = activeText.length;
																			
						}else
						{								
								activeText = dialogTables[0];				
								activeTextLength = activeText.length;
																			
						}
						
					}else
					if (activeText == dialogTables[12])
					{
						// After the overwrite warning, a player who has reached any level past 0
						// picks one from the list; otherwise play starts at once.
						if (selection == 0)
						{
							if (bestLevel > 0)
							{
								activeText = dialogTables[4];				
								activeTextLength = bestLevel + 1;	
							}else
							{								
								inSelection = true;
							}
																						
						}else
						{								
								activeText = dialogTables[1];				
								activeTextLength = activeText.length;
																			
						}
						
					}else
					if (activeText == dialogTables[4])
					{
											
						// The chosen row index is used as the level number, since the list is
						// ordered 0 to 7.
						continueFlag = 0;					
						levelNumber = selection;
						
						inSelection = true;
						
					}else
					if (activeText == dialogTables[5])
					{
						// back to main menu
						
						saveScores();
						
						// Leaving the high-score page stores the table, including a name just
						// entered, and ends editing.
						animState= -1;
								
						activeText = dialogTables[0];				
					activeTextLength = activeText.length;		
						
					}else
					if (activeText == dialogTables[6])
					{
						
						
						// Settings: row 0 toggles sound and stops effects when muting. Row 1 opens
						// the reset question with Yes highlighted, and row 2 returns to the main
						// menu.
						if (selection == 0)
						{
							musicOff = 1 - musicOff;
							
							if (musicOff == 1)
							{
								stopSoundEffects();
							}

						}else
						if (selection == 1)
						{
							
								dialogChoice = 0;
								confirmingReset = true;					
						
								activeText = dialogTables[5];				
								activeTextLength = activeText.length;
								
						}else
						{													

							activeText = dialogTables[0];				
							activeTextLength = activeText.length;																						
							
						}
						
					}else
					if (activeText == dialogTables[7])
					{
						// Help pages advance from 7 to 8 to 9. A press on page 9 falls through to
						// the final branch and returns to the main menu.
						activeText = dialogTables[8];				
						activeTextLength = activeText.length;
					}else
					if (activeText == dialogTables[8])
					{
						activeText = dialogTables[9];				
						activeTextLength = activeText.length;	
					}else
					if (activeText == dialogTables[11])
					{
						// Rows 0 and 1 set delay and then store it; row 2 only mutes.
						switch (selection)
						{
						case 0:		
							delay = 0;
							writeRecord("zz" , delay);							
							musicOff = 0;
							break;
						case 1:		
							delay = 1;
							writeRecord("zz" , delay);								
							musicOff = 0;
							break;
						case 2:
							stopSoundEffects();
							musicOff = 1;							
							break;								
						}
						
							activeText = dialogTables[6];				
							activeTextLength = activeText.length;

					}else
					if (activeText == dialogTables[0])
					{
						
						switch (selection)
						{
						
						// play game		
						case 0:
						{
							// START clears the continue flag and the per-life state. With a save
							// present it offers continue or new game, with an unlocked level it
							// shows the level list, and otherwise it starts at once. In that last
							// case continue skips this pass's selection reset and drawing.
							gameOver = false;		
							resetGame();
							if (loadGame())
							{
								
								activeText = dialogTables[1];				
								activeTextLength = activeText.length;
								
							}else
							if (bestLevel > 0)
							{								
								activeText = dialogTables[4];				
								activeTextLength = bestLevel + 1;	
							}else
							{
								activeText = dialogTables[4];				
								activeTextLength = 5;		
								
								inSelection = true;
								continue;
							}
						}break;
						
						case 1:		
						{						
							activeText = dialogTables[7];				
							activeTextLength = activeText.length;
			

						}break;
						case 2:		
						{
							
							activeText = dialogTables[6];				
							activeTextLength = activeText.length;
														
						}break;
						case 3:		// hi scores
						{
							
							activeText =  dialogTables[5];
							
									confirmingReset = false;
									
							activeTextLength = activeText.length;
															
						}break;
						
						case 4:
						{
						
							activeText = dialogTables[10];				
							activeTextLength = activeText.length;
						
						}break;
						
						case 5:
						{
							
							// exit, showing the end ad
											
							stopSoundEffects();
							
								// Setting levelNumber to 100 makes every loop in this class and in
								// run() stop. The manager's end screen is shown and the menu
								// returns at once.
								levelNumber = 100;
								
								configHashTable = new Hashtable();			
								
								configHashTable.put("appId", "YOUR_APP_ID");			
								
								VservManager vservManager = new VservManager(this , configHashTable);
								
						
								vservManager.showAtEnd();
								
								return;												
								
						}
						
						default:
							break;
						}
						
					}else
					{
						activeText = dialogTables[0];				
						activeTextLength = activeText.length;
					}
					
					
					// Any handled press puts the cursor back at the top of the new page, unless
					// play is starting.
					if (!inSelection)
					{
						selection=0;
					}
					
				}
				
				// Remembering this pass's keys turns a held key into a single press.
				upHeld = currentUp;
				downHeld = currentDown;
				selectHeld = currentSelect;
				leftHeld = currentLeft;
				rightHeld = currentRight;
	
	}

    
    renderer.drawLayer(0, 0);
    
		boolean showAll = activeText == dialogTables[0] || activeText == dialogTables[1] || activeText == dialogTables[2] || activeText == dialogTables[4] || activeText == dialogTables[11] || activeText == dialogTables[6] || activeText == dialogTables[7] || activeText == dialogTables[8] || activeText == dialogTables[9] || activeText == dialogTables[5] || activeText == dialogTables[12];
		
		if (showAll)
		{
			sy = (screenHeight << 2) - 50;	
		}else
		{						
			sy = (screenHeight << 2) - ((activeTextLength * 12 - 4) >> 1);
			
		}
		
		
		gameState = 1;
	
		
		if (activeText == dialogTables[7] || activeText == dialogTables[8] || activeText == dialogTables[9])
		{
									
			sy = 0;
			
			if (layoutMode == 0)
			{
				sy = 20;
			}
			
			}
			
			
          	 	 	
		if (activeText == dialogTables[5])
		{
							
			sy = 0;
			
			if (layoutMode == 0)
			{
				sy = 16;
			}
						
			 blinkFrame++;
			 if (blinkFrame > 4)
			{
				blinkFrame = 0;
			}
			 
					
			for (int i = 0 ; i < activeTextLength ; i++)
			{
				
				
				StringBuffer sb = new StringBuffer(activeText[i]);
				
				
				if ( i == 0)
				{
					
					if (animState> -1 )
					{
						sb.append("Enter High Score");
					}else
					{
						sb.append("High Scores");
					}
				}
			
				// high scores
			if (i > 2 && i < 8)
			{
				
				sb.append(labels[i - 3] + " " + highScores[i - 3]);
			
				
			}
						
																								
			if (i == 0)
				{									
					drawText(new String(sb), centerX - sb.length() << 2, sy +  (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 0 : 0, 32);										
				}else
			 if (animState == i )	
			{
				 // blink the character under the cursor
				if (blinkFrame < 2)
				{
									sb.setCharAt(nameCursor, 	' ');
				}
				
					drawText(new String(sb), centerX - 9 << 2, sy +  (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 0 : 0, 32);										
							
			}else
			{
						
				drawText(new String(sb), centerX - 9 << 2, sy +  (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 1 : 0, 32);				
			}
				
			}
			
		}
		
		
		if (activeText == dialogTables[10])
		{
			// about
			
			drawText("ABOUT", centerX - 5 << 2, 10, 0, 32);
			
			 sy = 50;
			
			if (layoutMode == 0)
			{
				sy = 66;
			}
		
			
			String	str;
			for (int i = 0 ; i < activeTextLength ; i++)
			{																				
					str = activeText[i];
																							
					drawText(	str, centerX - str.length() << 2, sy + (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, 1, 32);				
			}
			
		}
		
		if (activeText == dialogTables[12])
		{
		
			int rowY = 10;
			
			
			drawText("Starting a new game", centerX - 19 << 2, rowY, 1, 32);
			 rowY = 22;
			
			
			drawText("will overwrite the", centerX - 18 << 2, rowY, 1, 32);
			 rowY += 12;
			
			
			drawText("saved game!", centerX - 11 << 2, rowY, 1, 32);
						
			rowY += 12;
			drawText("Continue ?", centerX - 10 << 2, rowY, 0, 32);
		}
		
      	if (activeText == dialogTables[6])
		{
      		
      		drawText("SETTINGS", centerX - 8 << 2, 32, 0, 32);
			
						
			String	str;
			
			
			
			for (int i = 0 ; i < activeTextLength ; i++)
			{
				
				str = activeText[i];
				
				if (i == 0)
				{
									if (musicOff == 0)
									{
										
										str = str +  " On";
									}else
									{
										str = str +  " off";
										
									}
									
				}
				
				
				drawText(	str, 	centerX - str.length() << 2, sy + (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 1 : 0, 32);				
			}
				
			
		}
      	
      	
      	if (activeText == dialogTables[11])
		{
      		
      		drawText("SOUND SETTINGS", centerX - 14 << 2, 32, 0, 32);

      		String	str;
			
			
			
			for (int i = 0 ; i < activeTextLength ; i++)
			{
				
				str = activeText[i];					
			
				drawText(	str, 	centerX - str.length() << 2, sy + (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 1 : 0, 32);				
			}
      	}
      	
      	
            	
		selectedItem = selection;
		
		if (!(activeText == dialogTables[6] || activeText == dialogTables[10] || activeText == dialogTables[5]))
		{
		for (int i = 0 ; i < activeTextLength ; i++)
		{
							
				drawText(	activeText[i], 	centerX - activeText[i].length() << 2, sy + (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 1 : 0, 32);				
			}
		}
			
			
		if (activeText == dialogTables[7] || activeText == dialogTables[12] || activeText == dialogTables[8] || activeText == dialogTables[9] || activeText == dialogTables[5] || activeText == dialogTables[6] || activeText == dialogTables[1] || activeText == dialogTables[4] || activeText == dialogTables[10] || activeText == dialogTables[11])
		{
			int offset = 190;
			switch (layoutMode)
			{
				case 1:
						offset = 165;
				break;
			case 2:
				offset = 165;
			
				break;
			}
			
								
								String str = "Ok";
								
								if (animState> -1 && activeText == dialogTables[5])
								{
									str = "SAVE";
								}
								
								
								if (!(confirmingReset && activeText == dialogTables[5]))
								{
									drawText(	str, 	centerX - str.length() << 2, offset, 0, 32);															
								}
								
								
												
								if (confirmingReset && activeText == dialogTables[5])
								{
									
						            str = "Reset Scores?";								
									
									
									drawText(	str, 	centerX - str.length() << 2, offset - 24, 0, 32);
									
									str = "Yes";
									drawText(	str, 	centerX - str.length() << 2, offset - 12, dialogChoice == 0? 0 : 1, 32);
									
									str = "No";
									drawText(	str, 	centerX - str.length() << 2, offset, dialogChoice == 1? 0 : 1, 32);
									
								}
								
								
		}
		
		
		if (activeText == dialogTables[0])											
		{
			
		
			frame++;
			
			if (frame < 100)
			{			
				int x,y,layer2,dir=0;
	
				if (frame < 25)
				{
					x = -frame;
				}else
				if (frame < 50)
				{
					x = frame - 50;
				}else
				if (frame < 75)
				{
					x = frame - 50;
				}else
				{
					x = 100 - frame;
				}
				
				y = 0;
				
				layer2 = (frame / 4) % 4;
				
				if (layer2 == 2)
				{
					layer2 = 0;
					dir = 4;
				}
				
				if (layer2 == 3)
				{
					layer2 = 1;
					dir = 0;
				}
							
				layer2+=14;
				
	
			x += centerX << 2;
				
			y += sy;
				
			
				renderer.drawSprite(
					renderer.originX + x,
					renderer.originY + y,		
							
					layer2,
					2,
					dir
				);
				
				
			}else			
			if (frame < 300)			
			{
					int layer2;
				
				layer2 = (frame / 2);
				
				layer2 = 11 + ((layer2 / 4) % 3);
				
				
				int x = centerX << 2;
				
				int y = sy;
	
				
				renderer.drawSprite(
					renderer.originX + x,
					renderer.originY + y,		
							
					layer2,
					2,
					0
				);
				
			}			
			else
				if (frame < 500)
				{
				int layer2 = 0;
				
				layer2 = frame  / 2;
							
				layer2 = (layer2 / 4) % 8;
				
				int dir = 0;
				
				
				
				if (layer2 == 2)
				{
					layer2 = 0;
					dir = 4;
				}
				
				if (layer2 == 3)
				{
					layer2 = 2;
					dir = 0;
				}
				

				if (layer2 == 4)
				{
					layer2 = 0;
					dir = 0;
				}
				
				if (layer2 == 5)
				{
					layer2 = 1;					
				}
				
				if (layer2 == 6)
				{
					layer2 = 0;
					dir = 4;
				}
				
				if (layer2 == 7)
				{
					layer2 = 2;
					
					dir = 4;
				}
				
				layer2+=8;
				
				
				int x = centerX << 2;
				
				int y = sy;
	
				
				renderer.drawSprite(
					renderer.originX + x,
					renderer.originY + y,		
							
					layer2,
					2,
					dir
				);
				
			}else
			
			{
				// reset animation cycle
				frame = 0;
				
			}
		
							
		}
	
									
		if (activeText[0].startsWith("YOU"))
												{
				int layer2 = 0;
				
				
				
				int x = centerX << 2;
				
				int y = sy + 60;
	
				
				renderer.drawSprite(
					renderer.originX + x,
					renderer.originY + y,		
							
					layer2,
					2,
					0
				);
				
		}
		if (inSelection)
		{
			if (canvas.speed < 8)
		 {
			 canvas.speed++;
		}
			
		}else
		{
			if (canvas.speed > 0)
			{
				canvas.speed--;
			}
		}
		
		
		canvas.repaint();
		canvas.serviceRepaints();

			
		while (System.currentTimeMillis() - time < 35)
		{
			Thread.yield();
		}
			


		}
	}
	
	
	// Intro cutscene; the dialogue lines are typed out one character per frame.
	private void playIntro()
    {
        
        int shift = 0;	    
     
     	   GameCanvas.softKeysShown = false;
        	

     	   try
      		{
              	loadMap(new DataInputStream(getClass().getResourceAsStream("/" + 8  )));
      		
      		}catch (Exception e) {
      			e.printStackTrace();		
      			
      		}
        	
      		renderer.resize(
      					centerX,
      					screenHeight,
      						layoutMode	
      					);
   		
   			
            gameState = 22;
   			
            int startY = 128;  
            

	        int offset = layoutMode == 0 ? 16 : 32;	        
	    
	         renderer.setOffset(layoutMode == 0 ? 8 : 0 , offset);
	         
	  int frameLength = 40;
		
			int charOffset = 66;
			
			
				int frameCount = 410;
				
				
				String	script[] 		= {	" ",
											"Loki! You",
											"have failed",
											"in your quest.",
											"But dad...",
											"You leave me",
											"with no choice.",
											"I must revoke",
											"your powers and", 
											"banish you",
											"forever.",
											"Hey!!",
											"You're his father,",
											"and he's your son!",
											"There's nothing",
											"more important",
											"than family.",
											"Nothing...",
											"Hmmm... ",
											"You're right!",
											"Come on son,",
											"let's go home.",
											"Okay!"};
				
				for (int i = 0; i < frameCount; i++)
				{
					if (gameState != 22)
					{
						stopSoundEffects();
						levelNumber = 9;
						break;
					}
					
					shift = layoutMode == 0 ? 8 : 0;	

					renderer.clear();
		        

		     int scriptOffset = 0;
		     
		   
    		if (((i >> 2) & 0x03) == 0)
			{
    				shift+=192;
    				
        			scriptOffset = 3;
        			 
        			 renderer.drawSprite(
    	        			
    	        			charOffset + shift + 30,
    	        			startY + -72 ,
    	        			
    	        			261 + (i & 1),
    	        					
    	        			6,
    	        			0
    	        			) ;
        	
    			}
    			
			
			renderer.drawSprite(
					charOffset + shift,
					startY + (0 ),
	        			
					211 + scriptOffset,
					
					6,					
					0
					 );
				
				renderer.drawSprite(
						charOffset + shift,
						startY + (32 ),
		        			
						212 + scriptOffset,
						
						6,					
						0
						 );
	        	
		        	
	        	renderer.drawSprite(
	   	        			
							charOffset + shift,
							startY + (64 ),
			        			
							213 + scriptOffset,
							
							6,					
							0
							 );
	
			
				renderer.drawSprite(
			   			charOffset + shift - 30,
			   			startY - 7 + 32 + 42,
			               		
			               	46,
			               					               
			               	2,
			         
			               	0);
	
				
					renderer.drawSprite(
			    			
				    		charOffset + shift + 45,
				    		startY + 40 ,
												    		
				    		0x109,
				    				
				    		6,
				    		0);
					
	
	        	renderer.drawSprite(
	        			charOffset + shift + 85,
	        			startY + 65 ,
	        					        			
	        			169,
						
						2,												
						4				
						);
	        	
	        	renderer.drawSprite(
	        			
	        			charOffset + shift + 85 - 25,
	        			startY + 65  - 5,
	        			
	        			0x0D,
	      			
	        			2,												
	        			0);
	        	renderer.drawLayer(shift, offset);
          	

				if (i <= 400)
				{	
					
					int messageNum = i / frameLength;
					
					
					// speaker portrait
					if ((i % frameLength) > 4)
					{
					
						switch (messageNum)
						{
						
						case 0:
						case 2:
						case 3:
						case 7:
						case 8:
							
							int portrait = 211 + (((i >> 2) & 0x03) == 0 ? 3 : 0);
							
							renderer.drawSprite(
				        			
				        			shift + 20,
				        			startY - 70 ,
				        			
				        			portrait,
				        						    		
				        			6,
				        			0);
							
							break;
						case 1:
						case 9:
						{
							
							renderer.drawSprite(
				        			
				        			shift + 20,
				        			startY - 70 ,
				        			
				        			254 +  (((i >> 2) & 0x03) == 0 ? 1 : 0),
				        						    		
				        			6,
				        			0);
							
						}
						break;
						default:
						
				        	renderer.drawSprite(
				        			
				        			shift + 20,
				        			startY - 70 ,
				        			
				        			163,
				        						    		
				        			2,
				        			0);
				        	
			        	break;
						}
					
					}
				
	
					
					int line1 = 0;
					int line2 = 0;
					int line3 = 0;
					int line4 = 0;
				
					
					switch (messageNum)
					{
					
	
					case 0:
											
						line1 = 1;
						line2 = 2;
						line3 = 3;
												
						break;
						
					case 1:
						
						line2 = 4;				
												
						break;
					
					case 2:						
						line1 = 5;
						line2 = 6;							
						break;
						
						
					case 3:						
						line1 = 7;
						line2 = 8;
						line3 = 9;
						line4 = 10;	
						break;
						
						
	
					case 4:
						
						line2 = 11;	
						break;
						
						
					case 5:
						line1 = 12;				
						line2 = 13;				
						break;
						
					case 6:						
						line1 = 14;
						line2 = 15;
						line3 = 16;
						line4 = 17;					
						
						break;
						
					case 7:
				
						line1 = 18;					
						line2 = 19;	
						break;
						
					case 8:
						line1 = 20;
						line2 = 21;
						break;
					case 9:			
						line2 = 22;
						break;
					}
						if ((i % frameLength) > 7)
						{
							try
							{
		
								drawText(
										script[line1].length() > (i % frameLength) - 7 ? (script[line1]).substring(0,(i % frameLength) - 7): (script[line1]), 											
								(charOffset) -  28,
								(((screenHeight - 2)   -  1)<< 2) + -65,
				
								0,
								32);
		
		
								drawText(
										script[line2].length() > (i % frameLength) - 7 ? (script[line2]).substring(0,(i % frameLength) - 7): (script[line2]), 											
								charOffset - 28,
								(((screenHeight - 2)   -  1   )<< 2) + -53,
								
								
								0,
								32);
								
								drawText(
										script[line3].length() > (i % frameLength) - 7 ? (script[line3]).substring(0,(i % frameLength) - 7): (script[line3]), 											
								charOffset - 28,
								(((screenHeight - 2)   -  1  )<< 2) + -41,
								
								
								0,
								32);
								
								
								drawText(
										
										script[line4].length() > (i % frameLength) - 7 ? (script[line4]).substring(0,(i % frameLength) - 7): (script[line4]), 											
								charOffset - 28,
								(((screenHeight - 2)   -  1 ) << 2) + -29,
								
								0,
								32);
								
								
								
							} catch (Exception e) {
							
							}
							
							
						}
						
						
						
					}
		        
					drawText("SKIP",
					centerX - "SKIP".length() << 2,
							(((screenHeight - 2)  - 1) << 3) + 2,
					
					0,
					32);
					
        	canvas.repaint();
            canvas.serviceRepaints();

            try {	Thread.sleep(levelNumber == 2 ? (12 * 10) : 60);
    		
    		} catch (Exception e) {}

           
        }
				
				
				
				levelNumber = 9;
				
				stopSoundEffects();
      	
    }
	

//--------------------------------------------------------------------------
	//Scene Player, used for Animated Cut Scenes
//--------------------------------------------------------------------------
	private void playScene()
	{
		try
		{ 
			loadMap(new DataInputStream(getClass().getResourceAsStream("/" + (8))));
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
			
		
		
		
	 	renderer.resize(centerX, screenHeight, layoutMode);
	 	
	 	
		gameState = 22; // scene is playing
		
		int offX = 76;
		int offY = 128;
		int eventsCount = 30;
		int screenPos = (layoutMode == 0) ? 16: 32;
		int plus = 0;
		
		renderer.setOffset(levelNumber*48*8+((layoutMode==0)?8:0),screenPos);
		
		String strs[] = null;
		
		if (levelNumber == 0)
		{
			eventsCount = 100;
			offX = 66;
			strs = new String[] {"Loookiiii!! ","A child has","been born of","the Mask! ","What did","I do to ", "deserve this?","Grrrr..."};
		}
		
		else if (levelNumber == 1)
		{
			offX = 60;
			offY = 170;
			eventsCount = 20;
		}
		
		else if (levelNumber == 2)
		{
			eventsCount = 50;
			offY = 42;
			strs = new String[] {"Buckle up baby!!"};
		}
		
		else if (levelNumber == 3)
		{
			eventsCount = 35;
			offX =50;
			strs = new String[] {"I'm Loki! ","God of","mischief! "};
		}
		
		for (int events = 0; events < eventsCount; events++) // one frame of the scene per step
		{
			if (gameState != 22)
			{
				gameState = 55; // state was changed elsewhere: leave the scene
				return;
			}
			
			int actOn = 0;
			plus = levelNumber*48*8 + ((layoutMode == 0)?8:0);
			renderer.clear();
			
			if (levelNumber == 0)
			{
				if (events < 70)
				{
					int frameOffset = 0;
					if (( ((events>>1)) &0x1) == 0) {plus+=192;frameOffset=3;renderer.drawTile(offX+plus+30, offY-72, 261+(events&0x1) ,6,0);}
					renderer.drawTile(offX+plus, offY, 211+frameOffset, 6, 0);
					renderer.drawTile(offX+plus, offY+32, 212+frameOffset, 6, 0);
					renderer.drawTile(offX+plus, offY+64, 213+frameOffset, 6, 0);
					renderer.drawLayer(plus, screenPos);
					
					if (events>9)drawText( (strs[0].length() > events - 9)? strs[0].substring(0, events-9): strs[0], offX + 15, ((screenHeight - 2) - 1) << 2, 1,32);
					if (events>20) drawText((strs[1].length() > events - 20)? strs[1].substring(0, events-20): strs[1], offX + 15, (((screenHeight - 2)-1) << 2)  + 12, 1,32);
					if (events>31) drawText((strs[2].length() > events - 31)? strs[2].substring(0, events-31): strs[2], offX + 15, (((screenHeight - 2) - 1) << 2) + 24, 1,32);
					if (events>43) drawText((strs[3].length() > events - 43)? strs[3].substring(0, events-43): strs[3], offX + 15, (((screenHeight - 2) - 1) << 2) + 36, 1,32);
				}
				else
				{
					int act = (events / 4) % 4;
					int flipHor = 0;
					if (act == 2)
					{
						act = 0;
						flipHor = 0x4;
					}
					if (act == 3)
					{
						act = 1;
						flipHor = 0;
					}
					
					plus = 1536 + ((layoutMode == 0)?0:-8);
					
					
					if (events % 10 < 5)	renderer.drawTile(plus+35   +   (events % 5)*20   ,offY+55 , act+0+14, 2, flipHor);
					
					renderer.drawTile(plus+55, offY+40, 265,6,0);
					renderer.drawTile(plus+95, offY+55, 169,2,0);
					if (events % 10 >= 5)renderer.drawTile(plus+135   -   (events % 5)*20   ,offY+57 , act+0+14, 2, flipHor);
					
					renderer.drawLayer(plus, screenPos);
					
					drawText(strs[4], offX-50, ((screenHeight - 2) - 1) << 2, 1,32);
					drawText(strs[5], offX-50, (((screenHeight - 2)-1) << 2)  + 12, 1,32);
					drawText(strs[6], offX-50,  (((screenHeight - 2) - 1) << 2) + 24, 1,32);
					drawText(strs[7], offX+50, (((screenHeight - 2) - 1) << 2) + 52, 1,32);
					
					
				}
			}
			else if (levelNumber == 1)
			{
				
				if (events == 7 || events == 8 || events == 14 || events == 16) plus+=192;
				if (events < 9)
				{
					renderer.drawTile(plus+offX+12, offY-28 , 217,6,0);
	                renderer.drawTile(plus+offX+32, offY-28 , 217,6,1<<2);
	                renderer.drawTile(plus+offX+24, offY-25+29 , 218,6,0);
	                renderer.drawTile(plus+offX+24, offY-25+29 , 218,6,1<<2);
				}
				else if (events == 9)
				{
					renderer.drawTile(plus+offX+12, offY-28-52 , 217,6,0);
	                renderer.drawTile(plus+offX+32, offY-28-52 , 217,6,1<<2);
					
					renderer.drawTile(plus+offX+6, offY-25+29-56 , 219,6,0);
					renderer.drawTile(plus+offX+38, offY-25+29-56 , 219,6,1<<2);
					
					renderer.drawTile(plus+offX+6, offY-25+29+32-56 , 220,6,0);
					renderer.drawTile(plus+offX+38, offY-25+29+32-56 , 220,6,1<<2);
				}
				else if (events == 10)
				{
					renderer.drawTile(plus+offX+6, offY-25+29-56-64 , 219,6,0);
					renderer.drawTile(plus+offX+38, offY-25+29-56-64 , 219,6,1<<2);
					
					renderer.drawTile(plus+offX+6, offY-25+29+32-56-64 , 220,6,0);
					renderer.drawTile(plus+offX+38, offY-25+29+32-56-64 , 220,6,1<<2);
				}
				
				else if (events == 12)
				{
					
					renderer.drawTile(plus+offX+4+2, offY-28-52 , 221,6,0);
	                renderer.drawTile(plus+offX+40-2, offY-28-52 , 221,6,1<<2);
	                
					renderer.drawTile(plus+offX+6, offY-25+29-56 , 222,6,0);
					renderer.drawTile(plus+offX+38, offY-25+29-56 , 222,6,1<<2);
					
					renderer.drawTile(plus+offX+6, offY-25+29+32-56 , 223,6,0);
					renderer.drawTile(plus+offX+38, offY-25+29+32-56 , 223,6,1<<2);
				}
				
				else if (events == 13)
				{
					
					renderer.drawTile(plus+offX+6, offY-28 , 224,6,0);
	                renderer.drawTile(plus+offX+38, offY-28 , 224,6,1<<2);
					
					renderer.drawTile(plus+offX+8, offY-25+29 , 225,6,0);
					renderer.drawTile(plus+offX+36, offY-25+29 , 225,6,1<<2);
					
					renderer.drawTile(plus+offX+10, offY-25+29 , 228,6,0);
					renderer.drawTile(plus+offX+32+10, offY-25+29 , 228,6,1<<2);
				}
				
				if (events < 2)renderer.drawTile(plus+offX+40, offY, 234,6,0);
				
				if (events < 2)renderer.drawTile(plus+offX+32, offY,  0xe8+(events&1),6,0);
				else if (events < 8)
				{
					renderer.drawTile(plus+offX+40, offY, 238,6,0);
					
					renderer.drawTile(plus+offX+24, offY , 0xeb+(events&1),6,0);
					if (events > 5)renderer.drawTile(plus+offX + 30, offY-72-42, 261+((events + 1) & 0x1),6,0);
				}
				
				else if (events < 13)
				{
					renderer.drawTile(plus+offX+40, offY, 238,6,0);
					
					renderer.drawTile(plus+offX+24, offY , 0xeb+(events&1),6,0);
				
					if (events == 8 || events == 12)
					{
						renderer.drawTile(plus+offX+10, offY+7 , 228,6,0);
						renderer.drawTile(plus+offX+32+10, offY+7 , 228,6,1<<2);
					}
					if (events == 9 || events == 11)
					{
						renderer.drawTile(plus+offX+10-8*2, offY+7 , 228,6,0);
						renderer.drawTile(plus+offX+32+10+8*2, offY+7 , 228,6,1<<2);
						
						renderer.drawTile(plus+offX+10, offY+7 , 229,6,0);
						renderer.drawTile(plus+offX+32+10, offY+7 , 229,6,1<<2);
					}
					
					if (events == 10)
					{
						renderer.drawTile(plus+offX+10-16*2, offY+7 , 230,6,0);
						renderer.drawTile(plus+offX+32+10+16*2, offY+7 , 230,6,1<<2);
						
						renderer.drawTile(plus+offX+10-5, offY+7 , 231,6,0);
						renderer.drawTile(plus+offX+32+10+5, offY+7 , 231,6,1<<2);
					}
				}
				
				else if (events > 13)
				{
					renderer.drawTile(plus+offX+40, offY, 234,6,0);
					if (events == 14)
					{
						renderer.drawTile(plus+offX + 30, offY-72-42, 262,6,0);
						renderer.drawTile(plus+offX+24, offY, 0xed,6,0);
						renderer.drawTile(plus+offX+16, offY-8*4, 0xe2	,6,0);
						renderer.drawTile(plus+offX+16, offY-0*4, 0xe3	,6,0);
						renderer.drawTile(plus+offX+32, offY-8*4, 0xe2,6,1<<2);
						renderer.drawTile(plus+offX+32, offY-0*4, 0xe3,6,1<<2);
						
					}
					else
						renderer.drawTile(plus+offX+24, offY, 0xf0 + (events & 1),6,0);
				}
				
				
				

				renderer.drawLayer(plus, screenPos);
			
			}
			
			
			else if(levelNumber == 2)
			{
				
				if (events < 11)renderer.drawTile(plus+offX+64, offY, 245+events%3, 6, 0);
				else if (events < 16 && events > 10)
				{
					offY += 24-4;
					renderer.drawTile(plus+offX+64, 170, 245, 6, 0);
					renderer.drawTile(plus+offX+64, 174, 248, 6, 0);
					
					if (events != 11) renderer.drawTile(plus+offX+64, offY, 251, 6, 0);
				}
				
				else if (events < 30)
				{
					if (events > 18 && events < 30) renderer.drawTile(plus+offX+64+960, 166, 252, 6, (events%2==0)?0:7);
					else renderer.drawTile(plus+offX+64, 166, 252, 6, (events%2==0)?0:7);

				}
				else
				{
					renderer.drawTile(plus + (events - 30) * 15-64, 160 , 242, 6, 0);
					renderer.drawTile(plus + (events - 30) * 15-32, 160, 243, 6, 0);
					renderer.drawTile(plus + (events - 30) * 15, 160, 244, 6, 0);
					renderer.drawTile(plus + (events - 30) * 15-32, 150, 253, 6, 0);

				}
				offY += 12;
				if (events == 11) offY = 30;
				if (events > 18 && events < 30) renderer.drawLayer(plus + 960, screenPos);
				else renderer.drawLayer(plus, screenPos);
				if (events > 30) drawText((strs[0].length() > events - 30)? strs[0].substring(0, events-30): strs[0], (centerX - strs[0].length())<<2, ((screenHeight - 2) - 1) << 2, 0x0,32);

			}
			
			else if(levelNumber == 3)
			{
				actOn = (events > 2 && events <28)?(events>>1) & 0x1 : 0;
				
				if ((((events>>1)) &0x1) == 0) plus += 192;
				renderer.drawTile(offX - 32 + plus + 32, offY , 264, 6, 0);
				renderer.drawTile(-(8*5) + plus + 32, offY + 32, 264, 6, 0);
				renderer.drawTile(20 + plus , offY + 20, 263 , 6, 0);
				renderer.drawTile(20 + plus + 32, offY + 20, 264, 6, 0);
				renderer.drawTile(70 + plus , offY + 40, 263 , 6, 0);
				renderer.drawTile(70 + plus + 32, offY + 40, 264, 6, 0);

				renderer.drawTile(150 + plus , offY + 30, 263 , 6, 0);
				renderer.drawTile(150 + plus + 32, offY + 30, 264, 6, 0);
				renderer.drawTile(100 + plus , offY - 10, 263 , 6, 0);
				renderer.drawTile(100 + plus + 32, offY - 10, 264, 6, 0);
				renderer.drawTile(140 + plus , offY + 10, 263 , 6, 0);
				renderer.drawTile(140 + plus + 32, offY + 10, 264, 6, 0);

				renderer.drawTile(offX + plus, offY-7, 0xfe+actOn, 6, 0);
				renderer.drawTile(offX + plus-12, offY+12, 0x101+((events&0x1)<<1), 6, 0);
				renderer.drawTile(offX + plus+20, offY+12, 0x102+((events&0x1)<<1), 6, 0);

				
				renderer.drawTile(offX + plus, offY+12, 0x100, 6, 0);
 
 				
				if ((((events>>1)) &0x1) == 0) renderer.drawTile(offX + plus+30, offY-72, 261+(events&0x1) ,6,0);
				
				
				renderer.drawLayer(plus, screenPos);
				
				if (events > 2)drawText((strs[0].length() > events - 2)? strs[0].substring(0, events-2): strs[0], offX + 20, ((screenHeight - 2) - 1) << 2, 1,32);
				if (events > 13)drawText((strs[1].length() > events - 13)? strs[1].substring(0, events-13): strs[1], offX + 20, (((screenHeight - 2)-1) << 2)  + 12, 1,32);
				if (events > 20) drawText((strs[2].length() > events - 20)? strs[2].substring(0, events-20): strs[2], offX+20, (((screenHeight - 2) - 1) << 2) + 24, 1,32);
			}
			
			else
			{
				renderer.drawLayer(plus, screenPos);

			}
			drawText("SKIP", centerX - 4 << 2, (((screenHeight - 2) - 1) << 3) + 2, 0, 32);
			canvas.repaint();
			canvas.serviceRepaints();
			try
			{ 
				if (levelNumber == 2 )	Thread.sleep(180L);
				else Thread.sleep(60L);
			}
			catch (Exception e){}
		}
		
		gameState = 55;
	}
	

	

    private Result updateAndDraw(int tick, int lastTick) {

        if (bannerTimer > 0) {
            bannerTimer++;
            if (bannerTimer >= 60 && levelNumber >= 4 && levelNumber != 7) {
                stopSoundEffects();
                gameState = 12;
            }
        }

        if (balloonTimer >= 0) {
            balloonTimer++;
            if (balloonTimer > 200) {
                balloonTimer = 100;
            }
        }

        long frameStart = System.currentTimeMillis();

        tick++;
        renderer.update();
        inputs[0] = readInput();

        actors[currentSpawn][12] = inputs[0];

        int x = actors[currentSpawn][0] + animTicks - (centerX * 4);
        int y = actors[currentSpawn][1] + cameraY
                - ((screenHeight - 2) * 4) - 16;

        // shake the view for a few frames after a hit
        if (tick < (lastTick + 8)) {
            x += (random.nextInt() % 3);
            y += (random.nextInt() % 3);
        }

        renderer.setOrigin(x, y);

        int i;

        // projectiles
        for (i = 0; i < 8; i++) {
            // No projectile moves, collides or is drawn while a tile animation runs (switchStep >
            // -1) or while frozen is 1.
            if (switchStep > -1 || frozen == 1) {
                continue;
            }
            int[] bullet = bullets[i];

            if (bullet[0] == 0) {
                continue;
            }

            boolean collided = groundOffset(tick, bullet[2] >> 8,
                    bullet[3] >> 8) < 0;

            if (bullet[0] == 5) {
                collided = groundOffset(tick, bullet[2] >> 8,
                        (bullet[3] - 24) >> 8) < 0;
            }

            if (bullet[0] == 1) {
                collided = groundOffset(tick, bullet[2] >> 8,
                        (bullet[3] >> 8) - 8) < 0;
            }

            switch (bullet[0]) {
                case 1:
                    if (collided) {
                        addSprite(2, 0, bullet[2] >> 8, (bullet[3] >> 8) - 8);
                        freeBullet(i);
                    } else {
                        bullet[5] = bullet[5] + 32;
                        bullet[2] = bullet[2] + bullet[4];
                        bullet[3] = bullet[3] + bullet[5];
                        renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                0x00000011, 2, bullet[1] == 0 ? 4 : 0);
                    }
                    break;

                case 2:
                case 4:
                case 7:
                    for (int t = 0; t < actors.length; t++) {
                        int[] actor = actors[t];

                        int dx = (bullet[2] >> 8) - actor[0];
                        int dy = (bullet[3] >> 8) - (actor[1] + 10);

                        if (bullet[0] == 7) {
                            dy += 10;
                        }

                        int reach = 0;

                        if (airState == 1) {
                            reach = -23;
                        }

                        if (actor[4] > 0 && dx > -12 && dx < 12 && dy > -28 + reach
                                && dy < 0) {
                            jumpActor(t, tick, dx < 0);
                            collided = true;
                        }
                    }

                    if (collided) {
                        if (bullet[0] == 7) {
                            addSprite(5, 0, bullet[2] >> 8, bullet[3] >> 8);
                        } else {
                            addSprite(3, 0, bullet[2] >> 8, (bullet[3] >> 8) + 8);
                        }
                        freeBullet(i);
                    } else {
                        if (bullet[0] == 2 || bullet[0] == 7) {
                            bullet[5] = bullet[5] + 128;
                        }

                        bullet[2] = bullet[2] + bullet[4];
                        bullet[3] = bullet[3] + (bullet[5] / 2);

                        if (bullet[0] == 2) {
                            renderer.drawSprite(bullet[2] >> 8,
                                    (bullet[3] >> 8) + 8, 69 + (tick & 1), 2, 0);
                        } else if (bullet[0] == 4) {
                            renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                    79, 2, 0);
                        } else {
                            renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                    161 + ((tick / 2) & 1), 3,
                                    bullet[4] > 0 ? 0 : 4);
                        }
                    }
                    break;

                case 3:
                case 6:
                    for (int t = 0; t < actors.length; t++) {
                        int[] actor1 = actors[t];

                        int dx = (bullet[2] >> 8) - actor1[0];
                        int dy = (bullet[3] >> 8) - actor1[1];

                        if (actor1[4] > 0 && dx > -12 && dx < 12 && dy > -28
                                && dy < 20) {
                            jumpActor(t, tick, dx < 0);
                            collided = true;
                        }
                    }

                    if (collided) {
                        addSprite(2, 0, bullet[2] >> 8, bullet[3] >> 8);
                        freeBullet(i);
                    } else {
                        bullet[2] = bullet[2] + bullet[4];
                        bullet[3] = bullet[3] + bullet[5];

                        if (bullet[0] == 3) {
                            renderer.drawSprite(bullet[2] >> 8,
                                    (bullet[3] >> 8) - 16, 196, 3,
                                    bullet[1] == 0 ? 4 : 0);
                        } else {
                            renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8,
                                    190, 3, bullet[1] == 0 ? 4 : 0);
                        }
                    }
                    break;

                case 5:
                    for (int t = 0; t < actors.length; t++) {
                        int[] actor2 = actors[t];

                        int dx = (bullet[2] >> 8) - actor2[0];
                        int dy = ((bullet[3] >> 8) - 24) - actor2[1];

                        if (actor2[4] > 0 && dx > -12 && dx < 12 && dy > -28
                                && dy < 16) {
                            jumpActor(t, tick, dx < 0);
                            collided = true;
                        }
                    }

                    if (collided) {
                        addSprite(2, 0, bullet[2] >> 8, bullet[3] >> 8);
                        lastTick = tick;
                        freeBullet(i);
                    } else {
                        bullet[5] = bullet[5] + 96;
                        bullet[3] = bullet[3] + (bullet[5] / 2);
                        renderer.drawSprite(bullet[2] >> 8, bullet[3] >> 8, 88,
                                2, 0);
                    }
                    break;

                default:
                    break;
            }
        }

        spawnCount = 0;

        Result result = updateObjects(tick, lastTick);

        int newTick = result.tick;
        int newLast = result.lastTick;

        // short-lived effects
        for (int j = 0; j < 32; j++) {
            int[] item = items[j];
            switch (item[0]) {
                default:
                    break;

                case 2:
                    if (item[1] >= 3) {
                        freeSprite(j);
                        break;
                    }

                    renderer.drawSprite(item[2], item[3], 203 + item[1],
                            0x00000000, 0);

                    break;

                case 3:
                    if (item[1] >= 8) {
                        freeSprite(j);
                        break;
                    }

                    renderer.drawSprite(item[2], item[3], 71 + (item[1] >> 1),
                            2, 0);

                    break;

                case 5:
                    if (item[1] >= 6) {
                        freeSprite(j);
                        break;
                    }

                    renderer.drawSprite(item[2] - 4, item[3] + 12, 16, 2, 0);
                    break;

                case 9:
                    if (item[1] >= 6) {
                        freeSprite(j);
                        break;
                    }

                    renderer.drawSprite(item[2], item[3], 23 + (item[1] / 3), 2,
                            0);

                    break;

                case 6:
                    item[5] = item[5] + 60;
                    item[3] = item[3] + item[5];

                    if (item[3] > groundRow << 11) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8, 61, 2,
                                item[4] != 0 ? 4 : 0);
                    }
                    break;

                case 7:
                    item[5] = item[5] + 60;
                    item[3] = item[3] + item[5];

                    if (item[3] > (groundRow + 4) << 11) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8, 53, 2,
                                (newTick & 4) != 0 ? 0 : 4);
                    }
                    break;

                case 8:
                    item[5] = (item[5] + 80) * 31 >> 5;
                    item[3] = item[3] + item[5];

                    if (item[3] > (groundRow + 4) << 11) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8, 195, 3,
                                (newTick & 4) != 0 ? 0 : 4);
                    }
                    break;

                case 10:
                    item[4] = (item[4] + (random.nextInt() & 127)) - 64;
                    item[5] += 16;
                    item[2] = item[2] + item[4];
                    item[3] = item[3] + item[5];

                    if (groundOffset(newTick, item[2] >> 8, item[3] >> 8) < 0
                            || (item[3] >> 8) > (renderer.originY
                            + ((screenHeight - 2) * 8) + 32)) {
                        freeSprite(j);
                    } else {
                        renderer.drawSprite(item[2] >> 8, item[3] >> 8,
                                209 + (((newTick + j) >> 2) & 1), 7,
                                (((newTick + j) >> 2) & 3) == 2 ? 4 : 0);
                    }
                    break;
            }

            item[1] = item[1] + 1;
        }

        // actors
        for (int k = 0; k < actors.length; k++) {
            int[] actor = actors[k];

            int col = actor[0];
            int row = actor[1];
            int velX = actor[2];
            int velY = actor[3];
            int actionTimer = actor[9];
            int frames = actor[10];

            boolean flipped = (actor[11] & 1) != 0;

            boolean jumping = (actor[11] & 2) != 0;

            boolean sliding = (actor[11] & 4) != 0;
            boolean defending = (actor[11] & 8) != 0;
            boolean moving = (actor[11] & 16) != 0;
            boolean bounce = (actor[11] & 32) != 0;
            boolean boost = (actor[11] & 64) != 0;
            boolean paused = (actor[11] & 128) != 0;
            boolean pauseHeld = (actor[11] & 256) != 0;

            int input = actor[12];

            // Input bit 32 pauses. pausedPlayTime stores the play time so far, so that resuming can
            // shift startTime forward past the pause.
            if ((input & 32) != 0) {
                stopSoundEffects();
                paused = true;
                pauseHeld = true;
                pausedPlayTime = System.currentTimeMillis() - startTime;
            }

            if (paused == false && (input & 32) != 0) {
                stopSoundEffects();
                paused = true;
                pauseHeld = true;
                pausedPlayTime = System.currentTimeMillis() - startTime;
            }

            if (actor[4] != 0) {

                int collision = 0;
                try {
                    collision = checkCollision(newTick, col, row, velY);
                } catch (Exception e) {
                }

                if (getTile(col, row) == 485 && levelNumber == 0) {
                    GameCanvas.hintIndex = 2;
                    GameCanvas.hintState = 1;
                }

                int tile = getTile(col, row) & 0x0fff;
                if (tile >= 228 && tile <= 231 && actor[4] > 0) {
                    input = input | 64;
                    invincible = 0;
                    actor[4] = 0;
                }

                if (collision > 0) {
                    idleTimer = 0;
                }

                if (collision == 0 && !sliding && moving && (input & 16) != 0
                        && actor[7] > 0 && !attackFlag && airState == 0) {
                    frames = 0;
                    attackTimer = 0;
                    sliding = true;
                } else if (collision == 0 && !sliding && moving && (input & 4) != 0
                        && !attackFlag && airState == 0 && !slamming) {
                    attackTimer = 0;
                    frames = 0;
                    sliding = true;
                }

                if (bounce) {
                    velY = -1280;
                    bounce = false;
                }

                if (boost) {
                    velY = -2048;
                    boost = false;
                }

                if (airState == 1) {
                    if (!sliding && moving && (input & 4) != 0) {
                        airState = 0;
                    } else if (!sliding && moving && (input & 1) != 0) {
                        if (checkCollision(newTick, col, row - 40, velY) > 0) {
                            velY = -1280;
                        } else {
                            airState = 0;
                        }
                    } else {
                        moving = true;
                        velY = 0;
                    }
                } else {
                    if (velY < 0 || collision > 0) {
                        velY = (velY + 56) * 31 >> 5;
                    } else if (!sliding && moving && (input & 1) != 0) {
                        idleTimer = 0;
                        if (attackTimer == 1) {
                            canvas.setKeyState(-1, false);
                            canvas.setKeyState(50, false);
                            attackTimer = 0;
                        } else {
                            velY = -1280;
                        }
                    } else {
                        moving = true;
                        velY = 0;
                    }

                    // A hard landing (velY > 100) while slamming is set replaces a run of the tile
                    // under the feet and restarts the shake via newLast. The replacement tile
                    // depends on the level.
                    if (getTile(col, row + 8) == 485 && velY > 100 && slamming) {
                        newLast = newTick;
                        replaceRun(col, row + 8, 485, 20);
                        if (levelNumber == 0) {
                            entities[0][5] = 1;
                        }
                    }
                    if (getTile(col, row + 8) == 509 && velY > 100 && slamming) {
                        newLast = newTick;
                        if (levelNumber == 7) {
                            replaceRun(col, row + 8, 509, 86);
                        } else if (levelNumber == 3) {
                            replaceRun(col, row + 8, 509, 294);
                        } else {
                            replaceRun(col, row + 8, 509, 118);
                        }
                    }
                }

                int step = (velY + 128) >> 8;

                if (airState == 1 && (input & 4) != 0) {
                    if (step >= 0) {
                        int factor = slamming ? 2 : 1;
                        // The downward step is capped at the gap to the ground so the actor never
                        // sinks into it. The step is doubled while slamming is set.
                        if (step * factor > collision) {
                            step = collision;
                            factor = 1;
                        }
                        row += step * factor;
                        collision -= step * factor;
                    }
                } else if (step < 0) {
                    if (airState == 0) {
                        if (levelNumber == 2 && col <= 923 && col >= 871) {
                            row += step;
                        } else if (row > 32) {
                            row += step;
                        } else {
                            slamming = false;
                        }
                    } else {
                        if (row > 48) {
                            row += step;
                        } else {
                            airState = 0;
                            slamming = false;
                        }
                    }

                    int headroom = airState == 0 ? 32 : 40;
                    // Pushes the actor down one pixel at a time until the probe above the head is
                    // clear. Every pass also clears slamming and airState and releases the up keys
                    // for the current layoutMode.
                    do {
                        collision = checkCollision(newTick, col, row - headroom, step);

                        if (!(collision < 0)) {
                            break;
                        }

                        row++;
                        slamming = false;
                        airState = 0;
                        if (layoutMode == 0) {
                            canvas.keyStates[1] = false;
                            canvas.keyStates[6] = false;
                        } else {
                            canvas.keyStates[2] = false;
                            canvas.keyStates[5] = false;
                        }
                    } while (true);
                } else {
                    int factor = slamming ? 2 : 1;

                    // Tiles 487..498, 507 and 508 (after masking off the top 4 bits), or ground
                    // within 1-2 pixels, count as landing. In that case any slam fall ends and
                    // the actor snaps to the gap.
                    boolean inRange = (getTile(col, row) & 0x0fff) >= 487
                    && (getTile(col, row) & 0x0fff) <= 498;
                    boolean slopeTile = inRange;
                    if (!slopeTile) {
                        boolean edgeTile = (getTile(col, row) & 0x0fff) == 507
                        || (getTile(col, row) & 0x0fff) == 508;
                        slopeTile = edgeTile;
                    }

                    boolean leaveGround = groundOffset(newTick, col, row + 2) == 0
                    || groundOffset(newTick, col, row + 1) == 0 || slopeTile;

                    if (leaveGround && slamming) {
                        if (slamming) {
                            slamming = false;
                        }
                        attackTimer = 0;

                        step = collision;
                        factor = 1;
                    }

                    if (step * factor > collision) {
                        if (slamming) {
                            slamming = false;
                        }
                        attackTimer = 0;
                        step = collision;
                        factor = 1;
                    }
                    row += step * factor;
                    collision -= step * factor;
                }

                if (row > (groundRow * 8) - 8 || (input & 64) != 0) {
                    actor[4] = 0;
                    stopSoundEffects();
                    addSprite(8, 0, col << 8, (row - 32) << 8, k,
                            (input & 64) != 0 ? -1280 : velY);
                    if ((input & 64) != 0) {
                        actor[5] = 1;
                    }
                    actionTimer = newTick;
                }

                if (k == currentSpawn) {
                    canvas.drawLives(actor[4]);
                    canvas.drawCandies(actor[6]);
                    canvas.drawGumBalls(actor[7]);
                }

                int prevGap = collision;
                int surface = surfaceType(col, row);
                if (moving) {
                    if (collision <= 0 && surface != 3) {
                        velX = (velX * 61 >> 6) + surface * 24;
                    } else {
                        velX = velX * 23 >> 5;
                    }
                }

                boolean moveLeft = !sliding && moving && (input & 8) != 0;
                boolean moveRight = !sliding && moving && (input & 2) != 0;

                if (moveLeft ^ moveRight) {
                    if (collision == 0 && airState == 1) {

                        airState = 0;
                    }

                    if (getTile(col, row) == 210 && moveRight && row < 44) {
                        moveRight = false;
                        moveLeft = true;
                    } else if ((getTile(col, row) & 0x0fff) == 210
                            && getTile(col, row) != 210 && moveLeft && row < 44) {
                        moveLeft = false;
                        moveRight = true;
                    }

                    if (slamming) {
                        slamming = false;
                    }
                    if (attackFlag || airState == 1 || collision > 0) {
                        groundTimer = 0;
                    }

                    if (attackTimer == 0) {
                        groundTimer++;
                    } else {
                        groundTimer = 0;
                    }

                    if (groundTimer > 20 && attackTimer == 0) {
                        attackTimer = 1;
                    }

                    idleTimer = 0;

                    if (!jumping && !sliding && !attackFlag) {
                        frames = 0;
                    }

                    if (moveLeft) {
                        if (collision > 0 && airState == 1) {
                            velX -= 288 + 288 * attackTimer;
                        } else if (collision > 0) {
                            velX -= (288 + 288 * attackTimer) / 2;
                        } else if (collision <= 0 && surface != 3) {
                            velX -= 36 + 36 * attackTimer;
                        } else {
                            velX -= 288 + 288 * attackTimer;
                        }

                        flipped = true;
                    } else {

                        if (collision > 0 && airState == 1) {
                            velX += 288 + 288 * attackTimer;
                        } else if (collision > 0) {
                            velX += (288 + 288 * attackTimer) / 2;
                        } else if (collision <= 0 && surface != 3) {
                            velX += 36 + 36 * attackTimer;
                        } else {
                            velX += 288 + 288 * attackTimer;
                        }
                        flipped = false;
                    }

                    jumping = true;
                } else {

                    groundTimer = 0;

                    if (attackTimer == 1) {
                        attackTimer = 0;
                    }
                    jumping = false;
                }

                // move one pixel at a time, stopping at walls
                int steps = (velX + 128) >> 8;

                int dir = steps > 0 ? 1 : -1;

                for (; steps != 0; steps -= dir) {

                    int probeX = -8;

                    if (moveRight) {
                        probeX = 8;
                    }

                    int feet = groundOffset(newTick, col + dir, row - 1);
                    int knee = groundOffset(newTick, col + dir, row - 8);
                    groundOffset(newTick, col + dir, row - 16);
                    int chest = groundOffset(newTick, col + dir, row - 24);
                    int head = groundOffset(newTick, col + dir, row - 28);
                    int top = groundOffset(newTick, col + dir, row - 40);
                    int side = groundOffset(newTick, col + probeX, (row - 8) - 1);

                    if (airState == 0) {
                        top = 1;
                    }

                    if (head < 0 || feet < 0 || knee < 0 || top < 0 || chest < 0
                            || head < 0 || side < 0) {

                        velX = 0;
                        airState = 0;
                        break;
                    }

                    col += dir;

                    if (feet < 3) {
                        row += feet - 1;
                        collision = 0;
                    } else {
                        collision = feet - 1;
                    }
                }

                if (prevGap == 0 && collision != 0 && velY == 0) {
                    velY = -640;
                }

                if (velX <= -256 && animTicks > -32) {
                    animTicks--;
                }

                if (velX >= 256 && animTicks < 32) {
                    animTicks++;
                }

                // mark moving platforms the actor stands on
                if (collision == 0 && velY >= 0) {
                    for (int p = 0; p < spawnCount; p++) {
                        int[] entity = entities[activeSprites[p]];

                        switch (entity[0]) {
                            case 4:
                            case 14:
                                int waveX = triangleWave(newTick, entity[5],
                                        entity[6]);
                                if (col >= (entity[2] + waveX) - 14
                                        && col <= (entity[2] + waveX) + 14
                                        && row == entity[3]) {
                                    entity[7] |= 1 << k;
                                }
                                break;

                            case 5:
                                int waveY = triangleWave(newTick, entity[5],
                                        entity[6]);
                                if (col >= entity[2] - 14
                                        && col <= entity[2] + 14
                                        && row == (entity[3] + waveY)) {
                                    entity[7] |= 1 << k;
                                }
                                break;

                            default:
                                break;
                        }

                    }

                }

                frames++;

                if (sliding && (input & 4) != 0 && (input & 8) == 0
                        && (input & 2) == 0) {

                    int under = getTile(col, row) & 0x0fff;

                    // Only tile values in these ranges (excluding 362) allow the slide-plus-jump
                    // to start a slam jump.
                    if (under > 200 && under <= 335 || under >= 340 && under <= 367
                            || under > 372 ? true : false) {

                        if (under != 362) {
                            attackTimer = 1;
                            velY = -1280;

                            slamming = true;
                        }
                    }
                    sliding = false;
                    switch (layoutMode) {
                        case 0:
                            canvas.setKeyState(-2, false);
                            canvas.setKeyState(56, false);
                            break;

                        case 1:
                            canvas.setKeyState(-4, false);
                            canvas.setKeyState(54, false);
                            break;

                        case 2:
                            canvas.setKeyState(-3, false);
                            canvas.setKeyState(52, false);
                            break;

                        default:
                            break;
                    }
                } else if (sliding && (input & 4) != 0) {
                    sliding = false;
                } else if (sliding && !slamming) {
                    if (frames == 6 && (input & 16) == 0) {
                        if (moving) {
                            addBullet(1, flipped ? 0 : 1,
                                    (col + (flipped ? -16 : 16)) << 8,
                                    ((row - 14) + 12) << 8,
                                    flipped ? -1536 : 1536, -192, k);
                            actor[7]--;
                        }
                        frames = 9;
                    } else if (frames == 9) {
                        if (moving) {
                            addBullet(1, flipped ? 0 : 1,
                                    (col + (flipped ? -16 : 16)) << 8,
                                    ((row - 14) + 12) << 8,
                                    flipped ? -3072 : 3072, -192, k);
                            actor[7]--;
                        }
                    } else if (frames == 12) {
                        frames = 0;
                        sliding = false;
                    }
                } else if (attackFlag) {
                    if (frames < 12) {
                        frames = 12;
                    }
                    frames++;
                    if (frames >= 55) {
                        frames = 0;
                        attackFlag = false;
                    }
                } else if (jumping) {
                    if (frames == 14) {
                        frames = 0;
                    }
                } else if (frames == 128) {
                    frames = 0;
                }

                if (defending && newTick > (actionTimer + 64)
                        && actor[4] == 6) {
                    actor[4] = 5;
                    defending = false;
                } else if (defending && newTick > (actionTimer + 36)
                        && actor[4] != 6) {
                    defending = false;
                }

                if (!moving && newTick > (actionTimer + 24)) {
                    moving = true;
                }

                if (col >= boundLeft - 10 && col <= boundLeft + boundRight
                        && row >= boundTop
                        && row <= boundTop + boundBottom && !levelComplete) {
                    if (levelNumber >= 4) {
                        if (!levelComplete && levelNumber == 7) {
                            try {
                                RecordStore.deleteRecordStore("game");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        elapsedTime = System.currentTimeMillis();
                        updateScore(true);
                    } else {
                        exitRequested = 1;
                        subState = (byte) levelNumber;
                    }

                    levelComplete = true;
                    attackFlag = false;
                    airState = 0;
                    attackTimer = 0;
                    bannerTimer = 1;
                    frameBase = 8;
                }

                int sprite;
                int flip;
                if (!moving) {
                    sprite = 6;
                    flip = velX > 0 ? 4 : 0;
                } else {
                    if (sliding && !slamming) {
                        sprite = 31 + (frames / 4);
                    } else if (attackFlag) {
                        int frame = frames / 12;
                        if (frame > 2) {
                            frame = 1;
                        }
                        sprite = 28 + frame;
                    } else if (velY >= 0 && collision <= 0) {
                        if (jumping) {
                            sprite = 1 + ((267031808 >> (frames << 1)) & 3);
                        } else {
                            sprite = 0x00000000;
                        }
                    } else if (velY <= -128) {
                        sprite = 5;
                    } else if (velY < 128) {
                        sprite = 6;
                    } else {
                        sprite = 7;
                    }
                    flip = flipped ? 4 : 0;
                }

                if (bannerTimer < 5) {
                    for (int blink = 0; blink < 2; blink++) {
                        int blinkOffX = random.nextInt() % 10;
                        int blinkOffY = random.nextInt() % 10;
                        if (blink == 1) {
                            renderer.drawSprite(boundLeft + blinkOffX,
                                    boundTop + blinkOffY,
                                    206 + ((newTick - actionTimer) % 3),
                                    7, flip);
                        }
                    }
                    renderer.drawSprite(boundLeft, boundTop, 176, 3, 0);
                } else if (bannerTimer < 15) {
                    renderer.drawSprite(boundLeft, boundTop, 177, 3, 0);
                }

                if (slamming) {
                    int pose = (newTick / 4) % 4;
                    boolean mirrored = false;
                    if (pose == 2) {
                        pose = 0;
                        mirrored = true;
                    }
                    if (pose == 3) {
                        pose = 1;
                        mirrored = false;
                    }
                    renderer.drawSprite(col, row, 0 + pose + 14, 2,
                            mirrored ? 4 : 0);
                } else if (attackTimer != 0) {
                    int frame = (newTick / 4) % 4;
                    boolean mirrored = false;
                    if (frame == 2) {
                        frame = 0;
                        mirrored = true;
                    }
                    if (frame == 3) {
                        frame = 1;
                        mirrored = false;
                    }
                    renderer.drawSprite(col, row, 0 + frame + 14, 2,
                            mirrored ? 4 : 0);
                } else if (idleTimer >= 100 && !sliding) {
                    // idle animation
                    if (idleTimer < 300) {
                        lastIdleBase = frameBase;
                        if (defending && (newTick & 1) != 0 || frameBase != 11) {
                            if ((!defending || (newTick & 1) == 0) && frameBase == 8) {
                                int pose = idleTimer / 8 % 8;
                                int mirror = 0;
                                if (pose == 0) {
                                    idleTimer++;
                                } else if (pose == 1) {
                                    idleTimer++;
                                } else if (pose == 2) {
                                    idleTimer++;
                                    pose = 0;
                                    mirror = 4;
                                } else if (pose == 3) {
                                    pose = 2;
                                } else if (pose == 4) {
                                    idleTimer++;
                                    pose = 0;
                                } else if (pose == 5) {
                                    idleTimer++;
                                    pose = 1;
                                } else if (pose == 6) {
                                    idleTimer++;
                                    pose = 0;
                                    mirror = 4;
                                } else if (pose == 7) {
                                    pose = 2;
                                    mirror = 4;
                                }
                                renderer.drawSprite(col, row, 0 + frameBase + pose,
                                        2 + k, mirror);
                            }
                        } else {
                            renderer.drawSprite(col, row,
                                    0 + frameBase + idleTimer / 4 % 3, 2 + k, flip);
                        }
                    } else {
                        idleTimer = 0;
                    }
                } else {

                    if (bannerTimer > 0) {
                        idleTimer = 100;
                    }

                    if (!levelComplete) {
                        // Alternates frameBase between 8 and 11 using lastIdleBase, which the idle
                        // branch sets to the frameBase last used. Consecutive idle spells
                        // therefore alternate between the two animations.
                        if (lastIdleBase == 8) {
                            frameBase = 11;
                        } else {
                            frameBase = 8;
                        }
                    }

                    if (airState != 1) {
                        if (defending && actor[4] == 6) {
                            newTick = newTick + 3;
                            for (int blink = 0; blink < 4; blink++) {
                                int blinkOffX = random.nextInt() % 10;
                                int blinkOffY = random.nextInt() % 10;
                                renderer.drawSprite(col + blinkOffX,
                                        (row - 10) + blinkOffY,
                                        206 + ((newTick - actionTimer) % 3),
                                        7, flip);
                            }
                            renderer.drawSprite(col, row,
                                    34 + ((newTick - actionTimer) / 14), 2 + k,
                                    flip);
                        } else {
                            if (defending) {
                                if (newTick % 2 == 0) {
                                    renderer.drawSprite(col, row, sprite, 2 + k,
                                            flip);
                                }
                            } else {
                                if (attackFlag) {
                                    int pose = actor[10] / 12;
                                    if (pose > 3) {
                                        pose = 3;
                                    }
                                    int reach = 16;
                                    if (flip > 0) {
                                        reach *= -1;
                                    }
                                    renderer.drawSprite(col + reach, row - 8,
                                            39 + pose, 2 + k, flip);
                                }

                                renderer.drawSprite(col, row, sprite, 2 + k, flip);
                            }

                        }

                    } else {
                        if (balloonTimer < 5) {
                            renderer.drawSprite(col, row, 25, 2 + k, 0);
                        } else if (balloonTimer < 10) {
                            renderer.drawSprite(col, row, 27, 2 + k, 0);
                            renderer.drawSprite(col, row - 16, 26, 2 + k, 0);
                        } else if (balloonTimer < 15) {
                            renderer.drawSprite(col, row, 27, 2 + k, 0);
                            renderer.drawSprite(col, row - 16, 26, 2 + k, 0);
                        } else {
                            // After balloonTimer reaches 15 it cycles 100..200, and bob swings
                            // between -5 and 0 as a triangle wave with period 10.
                            int bob = balloonTimer % 10;
                            if (bob > 5) {
                                bob = 10 - bob;
                            }
                            bob -= 5;
                            renderer.drawSprite(col, row + bob, 27, 2 + k, 0);
                            renderer.drawSprite(col, row - 16 + bob, 26,
                                    2 + k, 0);
                        }
                    }
                }

                if (invincible == 1) {
                    if (levelNumber == 0) {
                        GameCanvas.hintIndex = 6;
                        GameCanvas.hintState = 1;
                    }
                    int hintSprite = 0;
                    int lift = -20;
                    if (airState == 1 && balloonTimer > 5) {
                        lift = -36;
                    }
                    switch ((newTick / 3) % 4) {
                        default:
                            break;

                        case 0:
                            hintSprite = 82;
                            break;

                        case 1:
                            hintSprite = 83;
                            break;

                        case 2:
                            hintSprite = 28;
                            break;

                        case 3:
                            hintSprite = 39;
                            break;
                    }
                    int bob = newTick % 6;
                    if (bob > 3) {
                        bob = 6 - bob;
                    }
                    renderer.drawSprite(col, row + lift + bob - 2, hintSprite, 2, 0);
                }

                if (eventFlag > 0) {
                    if (frozen == 0) {
                        eventFlag++;
                    }
                    if (eventFlag > 250) {
                        eventFlag = 0;
                        invincible = 0;
                    }
                }

                idleTimer++;
                if (switchStep > -1) {
                    // dataTables rows hold (x, y, tile) triples, and one is written per frame.
                    // switchStep then keeps counting for 10 more frames before returning to -1,
                    // which also blocks projectiles for that time.
                    if (switchStep < dataTables[switchTable].length / 3) {
                        setTile(dataTables[switchTable][switchStep * 3],
                                dataTables[switchTable][switchStep * 3 + 1],
                                dataTables[switchTable][switchStep * 3 + 2]);
                    }
                    switchStep++;
                    if (switchStep > dataTables[switchTable].length / 3 - 1 + 10) {
                        switchStep = -1;
                    }
                }
            } else {
                // respawn after a delay
                if (newTick == actionTimer + 60 || grabbed == 1) {

                    try {
                        loadMap(new DataInputStream(this.getClass()
                                .getResourceAsStream("/" + Integer.toHexString(levelNumber))));
                    } catch (Exception e) {
                    }
                    loadGame();
                    col = spawnX + k * 32;
                    row = spawnY;
                    velX = 0;
                    velY = 0;
                    actor[4] = 6;
                    actionTimer = newTick;
                    frames = 0;

                    if (levelNumber == 3) {
                        boundLeft=3520+96;
                        boundTop=88+16;
                    }

                    if (levelNumber == 7) {
                        boundLeft=1080+80+96;
                        boundTop=416+32;
                    }
                    flipped = false;
                    jumping = false;
                    sliding = false;
                    defending = true;
                    moving = true;
                    bounce = false;
                    boost = false;
                    attackFlag = false;
                    animTicks = 0;
                    cameraY = 0;
                    idleTimer = 0;
                    resetGame();
                    if (k == currentSpawn) {
                        renderer.setOffset(
                                col - (centerX * 4),
                                row - ((screenHeight - 2) * 4) - 16);
                    }
                    stopSoundEffects();
                    dialogChoice = 0;

                    GameCanvas.cursor = 7;
                    gameState = 11;

                    GameCanvas.cursor = 7;
                }
                if (k == currentSpawn) {
                    canvas.drawLives(actor[4]);
                    canvas.drawCandies(actor[6]);
                    canvas.drawGumBalls(actor[7]);
                }
            }
            actor[0] = col;
            actor[1] = row;
            actor[2] = velX;
            actor[3] = velY;
            actor[9] = actionTimer;
            actor[10] = frames;

            // Bit layout of actor[11]: 1 flipped, 2 jumping, 4 sliding, 8 defending, 16 moving,
            // 32 bounce and 64 boost (one-shot launches), 128 paused, 256 pause held. Reads at the
            // top of the loop must match this.
            actor[11] = ((flipped ? 1 : 0)
                    | (jumping ? 2 : 0) | (sliding ? 4 : 0)
                    | (defending ? 8 : 0)
                    | (moving ? 16 : 0) | (bounce ? 32 : 0)
                    | (boost ? 64 : 0) | (paused ? 128 : 0) | (pauseHeld ? 256 : 0));

        }

        if (actors[currentSpawn][5] == 0) {
            return new Result(0, 0);
        }

        if ((actors[currentSpawn][4] == 0 && newTick > actors[currentSpawn][9] + 48)
                || levelComplete) {
            if (canvas.speed < 8) {
                canvas.speed++;
            }
        } else {
            if (canvas.speed > 0) {
                canvas.speed--;
            }
        }

        boolean flag = (actors[currentSpawn][11] & 128) != 0;

        if (newTick < 128 && !flag) {
            drawText(footerText, (centerX - footerText.length()) << 2,
                    (((screenHeight) - 2) - 1) << 2, 1, 32);
        }

        canvas.repaint();
        canvas.serviceRepaints();

        // pause menu: runs until resumed or left
        if (flag && activeSpriteCount == 1) {
            int cursor = 3;
            boolean upWasPressed = false;
            boolean downWasPressed = false;
            boolean fireWasPressed = true;
            while (levelNumber != 100) {
                int spriteCount = renderer.spriteCount;
                boolean upPressed = isUpPressed();
                boolean downPressed = isDownPressed();
                boolean firePressed = canvas.keyStates[8] || canvas.keyStates[13];
                if (upPressed && !upWasPressed && cursor > 3) {
                    cursor--;
                } else if (upPressed && !upWasPressed) {
                    cursor = 5;
                } else if (downPressed && !downWasPressed && cursor < 5) {
                    cursor++;
                } else if (downPressed && !downWasPressed) {
                    cursor = 3;
                }
                if (firePressed && !fireWasPressed) {
                    if (cursor == 3) {
                        canvas.keyStates[2] = false;
                        canvas.keyStates[5] = false;
                        canvas.keyStates[1] = false;
                        canvas.keyStates[6] = false;
                        canvas.keyStates[8] = false;
                        canvas.keyStates[13] = false;
                        for (int key = 0; key < 13 + 1; key++) {
                            canvas.keyStates[key] = false;
                        }
                        startTime = System.currentTimeMillis() - pausedPlayTime;
                        break;
                    }
                    if (cursor != 4) {
                        levelComplete = true;
                        canvas.inGame = false;
                        stopSoundEffects();
                        GameCanvas.cursor = 1;
                        continueFlag = 1;
                        canvas.keyStates[8] = false;
                        canvas.keyStates[13] = false;
                        break;
                    }
                    writeRecord("a", musicOff = 1 - musicOff);
                    stopSoundEffects();
                    canvas.keyStates[8] = false;
                    canvas.keyStates[13] = false;
                }
                upWasPressed = upPressed;
                downWasPressed = downPressed;
                fireWasPressed = firePressed;
                int top = (screenHeight << 2) - menuItems.length * 6 - 2;
                for (int line = 0; line < menuItems.length; line++) {
                    String s = new String(menuItems[line]);
                    if (line == 4) {
                        if (musicOff == 0) {
                            s = s + " On";
                        } else {
                            s = s + " Off";
                        }
                    }
                    try {
                        drawText(s, (centerX - s.length()) << 2, top + line * 12,
                                line >= 3 && line != cursor ? 1 : 0, 32);
                    } catch (Exception e) {
                    }
                }
                if (canvas.speed > 0) {
                    canvas.speed--;
                }
                canvas.repaint();
                canvas.serviceRepaints();
                renderer.spriteCount = spriteCount;
            }
            actors[0][11] &= ~0x80;
        }

        while (System.currentTimeMillis() - frameStart < 35L) {
            Thread.yield();
        }

        return new Result(newTick, newLast);
    }

    private static final class Result {
        public int tick;
        public int lastTick;

        Result(int tick, int lastTick) {
            this.tick = tick;
            this.lastTick = lastTick;
        }
    }


    // Updates and draws every object linked into the map cells that are on screen.
    private Result updateObjects(final int tick, final int pass)
    {
        int startCol = renderer.originX >> 6;
        int startRow = renderer.originY >> 6;
        int endCol = renderer.originX + (centerX * 8 - 1) >> 6;
        int endRow = renderer.originY + ((screenHeight - 2) * 8 - 1) >> 6;
        int cell = startCol + startRow * mapCols;
        blinkFrame = 0;
        checkpointIndex = -1;

        for (int row = startRow; row <= endRow; row++)
        {
            for (int col = startCol; col <= endCol; col++)
            {
                for (int node = levelData[cell] & 65535; node != 65535; node = cachedTiles[node] & 65535)
                {
                    blinkFrame++;
                    int entityIndex = cachedFlags[node] & 255;
                    int[] entity = entities[entityIndex];

                    // entity[1] holds the last tick the entity was handled. Several cells can link
                    // the same entity, and this check makes it move and draw only once per tick.
                    // While switchStep is set or frozen is 1, everything except types 24 and 25
                    // is frozen.
                    if ((switchStep > -1 || frozen == 1) && entity[0] != 25 && entity[0] != 24 || entity[1] == tick)
                    {
                        continue;
                    }

                    entity[1] = tick;
                    boolean hit = false;
                    int left = entity[2];
                    int top = entity[3];
                    int right = entity[2];
                    int bottom = entity[3];

                    // hit box used for the bullet test
                    switch (entity[0])
                    {
                        case 2:
                        case 20:
                            left = entity[2] + entity[6] - 8;
                            top = entity[3] - 24;
                            right = entity[2] + entity[6] + 8;
                            break;

                        case 7:
                            if (entity[9] != 3 && entity[9] != 6)
                            {
                                left = entity[2] + entity[6] - 8;
                                top = entity[3] - 24;
                                right = entity[2] + entity[6] + 8;
                            }

                            break;

                        case 23:
                            left = entity[2] + entity[6] - 8;
                            top = entity[3] - 24;
                            right = entity[2] + entity[6] + 8;
                            bottom = entity[3] + 24;
                            break;

                        case 29:
                            left = entity[2] + entity[6] - 8;
                            top = entity[3] - 24;
                            bottom = entity[3] + 16;
                            right = entity[2] + entity[6] + 8;
                            break;

                        case 1:
                            if (entity[9] != 5)
                            {
                                left = entity[2] + (entity[7] >> 1) - 8;
                                top = entity[3] + (entity[8] >> 1) - 8;
                                right = entity[2] + (entity[7] >> 1) + 8;
                                bottom = entity[3] + (entity[8] >> 1) + 20;
                            }

                            break;
                    }

                    // the first bullet inside the box hits and is freed
                    for (int bulletIndex = 0; bulletIndex < 8; bulletIndex++)
                    {
                        int[] bullet = bullets[bulletIndex];

                        if (bullet[0] != 1)
                        {
                            continue;
                        }

                        int bulletX = bullet[2] >> 8;
                        int bulletY = bullet[3] >> 8;

                        if (bulletX <= left || bulletX >= right || bulletY <= top || bulletY >= bottom)
                        {
                            continue;
                        }

                        if (entity[9] != 4 && entity[9] != 6)
                        {
                            hit = true;
                        }

                        // slamming is cleared whenever something is hit or touched, in this branch
                        // and the ones below.
                        slamming = false;
                        freeBullet(bulletIndex);
                        break;
                    }

                    behaviour:
                    switch (entity[0])
                    {
                        case 0:
                        {
                            if (entity[5] == 1 && entity[4] == 1 && entity[11]++ >= 40)
                            {
                                entity[11] = 0;
                                entity[5] = 0;

                                if (levelNumber == 0 && actors[0][0] < 700)
                                {
                                    entities[1][5] = 0;
                                }
                            }

                            if (entity[5] == 0)
                            {
                                if (entity[11] < 6)
                                {
                                    entity[11]++;
                                }
                                else
                                {
                                    entity[11] = 0;
                                }

                                int wobble = entity[11] % 10;

                                if (wobble > 5)
                                {
                                    wobble = 10 - wobble;
                                }

                                wobble -= 5;
                                int frame = 0;
                                int flip = 0;
                                int lift = 0;

                                if (entity[4] == 3)
                                {
                                    wobble = 0;

                                    if (entity[11] < 2)
                                    {
                                        frame = 0;
                                    }
                                    else if (entity[11] >= 2 && entity[11] < 4)
                                    {
                                        frame = 1;
                                    }
                                    else
                                    {
                                        frame = 2;
                                    }

                                    if (frame == 2)
                                    {
                                        lift = 33;
                                        frame = 0;
                                        flip = 5;
                                    }
                                }

                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];
                                    int dx = entity[2] - actor[0];
                                    int dy = entity[3] - actor[1];
                                    int reach = airState == 1 ? -47 : -32;

                                    if (entity[4] != 4 && entity[4] != 5 && actor[4] > 0 && dx > -18 &&
                                            dx < 18 && dy > reach && dy < 8 && entity[5] != 1 && (actors[0][11] & 8) == 0)
                                    {
                                        switch (entity[4])
                                        {
                                            case 0:
                                                if (actor[4] < 5)
                                                {
                                                    slamming = false;
                                                    actor[10] = 0;
                                                    attackTimer = 0;
                                                    airState = 0;
                                                    groundTimer = 0;
                                                    attackFlag = true;
                                                    actor[4] = 5;
                                                }
                                                else
                                                {
                                                    continue;
                                                }

                                                break;

                                            case 1:
                                                if (airState == 0)
                                                {
                                                    slamming = false;
                                                    attackTimer = 0;

                                                    if (levelNumber == 0 && actors[0][0] < 400)
                                                    {
                                                        canvas.hintIndex = 3;
                                                        canvas.hintState = 1;
                                                        entities[1][5] = 1;
                                                    }

                                                    airState = 1;
                                                    groundTimer = 0;
                                                    balloonTimer = 0;
                                                }
                                                else
                                                {
                                                    continue;
                                                }

                                                break;

                                            case 2:
                                                actor[7] += 3;

                                                if (levelNumber == 0 && actors[0][0] < 700)
                                                {
                                                    canvas.hintIndex = 4;
                                                    canvas.hintState = 1;
                                                    entities[2][5] = 1;
                                                }
                                                else if (levelNumber == 0 && entities[2][5] != 1)
                                                {
                                                    canvas.hintIndex = 4;
                                                    canvas.hintState = 1;
                                                }

                                                break;

                                            case 3:
                                                actor[6]++;
                                                break;
                                        }

                                        playSound(5, 1);
                                        entity[5] = 1;
                                    }
                                }

                                if (entity[4] == 4)
                                {
                                    renderer.draw(entity[2], entity[3] + 16 + wobble - lift, 75, 2, 1);
                                }
                                else if (entity[4] == 5)
                                {
                                    renderer.draw(entity[2], entity[3] + 16 + wobble - lift, 75, 2, 3);
                                }
                                else
                                {
                                    renderer.draw(entity[2], entity[3] + 16 + wobble - lift, frame + 18 + entity[4], 2, flip);
                                }

                                if (entity[4] != 3 && entity[4] != 4 && entity[4] != 5)
                                {
                                    for (int k = 0; k < 3; k++)
                                    {
                                        int jitterX = random.nextInt() % 3;
                                        int jitterY = random.nextInt() % 3;
                                        renderer.draw(entity[2] + jitterX, entity[3] + 8 + jitterY, 206 + entity[11] % 3, 7, flip);
                                    }
                                }
                            }

                            break;
                        }

                        case 1:
                        {
                            if (entity[9] != 5)
                            {
                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];
                                    int dx = entity[2] + (entity[7] >> 1) - actor[0];
                                    int dy = entity[3] - 8 + (entity[8] >> 1) - actor[1];
                                    int crouch = airState == 1 ? -23 : 0;

                                    if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -40 + crouch && dy < 0 &&
                                            (actors[0][11] & 8) == 0)
                                    {
                                        // A touch from above while falling (actor[3] > 0 and dy >
                                        // -12) defeats the entity. Bit 32 is set on the actor
                                        // unless invincible is 1, and with invincible 1 any
                                        // touch defeats it. A side touch within 12 units throws
                                        // the actor back instead.
                                        if (dy > -12 && actor[3] > 0 || invincible == 1)
                                        {
                                            hit = true;
                                            slamming = false;

                                            if (invincible != 1)
                                            {
                                                actor[11] |= 32;
                                            }
                                        }
                                        else if (dx > -12 && dx < 12)
                                        {
                                            jumpActor(k, tick, dx < 0);
                                        }
                                    }
                                }

                                // offset to the nearest living actor
                                int nearestDx = 0;
                                int nearestDy = 0;
                                int nearestDist = Integer.MAX_VALUE;

                                for (int k = 0; k < actors.length; k++)
                                {
                                    if (actors[k][4] <= 0)
                                    {
                                        continue;
                                    }

                                    int dx = entity[2] + (entity[7] >> 1) - actors[k][0];
                                    int dy = entity[3] + (entity[8] >> 1) - actors[k][1];
                                    int dist = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);

                                    if (dist < nearestDist)
                                    {
                                        nearestDx = dx;
                                        nearestDy = dy;
                                        nearestDist = dist;
                                    }
                                }

                                if (hit)
                                {
                                    entity[9] = 5;
                                    playSound(6, 1);
                                    addSprite(6, 0, entity[2] + (entity[7] >> 1) << 8, entity[3] + 16 + (entity[8] >> 1) << 8, nearestDx > 0 ? 1 : 0, -320);

                                    for (int k = 0; k < 3; k++)
                                    {
                                        addSprite(10, 0, entity[2] + (entity[7] >> 1) << 8, entity[3] + 16 + (entity[8] >> 1) << 8,
                                                  (random.nextInt() & 511) - 256, -256 - (random.nextInt() & 255));
                                    }
                                }

                                switch (entity[9])
                                {
                                    case 1:
                                    case 3:
                                        entity[10] = (entity[10] * 3 >> 2) + 512;
                                        entity[7] += (entity[9] - 2) * entity[10] >> 8;
                                        entity[8] += entity[10] >> 8;
                                        renderer.draw(entity[2] + (entity[7] >> 1), entity[3] + 16 + (entity[8] >> 1), 63, 2, entity[9] == 3 ? 0 : 4);

                                        if (groundOffset(tick, entity[2] + (entity[7] >> 1), entity[3] + (entity[8] >> 1) + 24) < 0)
                                        {
                                            entity[9]++;
                                        }

                                        break;

                                    case 0:
                                        if (++entity[4] == 12)
                                        {
                                            entity[4] = 0;
                                        }

                                        if (entity[7] < 0 || nearestDx < 0 && entity[7] < entity[5])
                                        {
                                            entity[7]++;
                                        }
                                        else if (entity[7] > entity[5] || nearestDx > 0 && entity[7] > 0)
                                        {
                                            entity[7]--;
                                        }

                                        if (entity[8] < 0 || nearestDy < 0 && entity[8] < entity[6])
                                        {
                                            entity[8]++;
                                        }
                                        else if (entity[8] > entity[6] || nearestDy > 0 && entity[8] > 0)
                                        {
                                            entity[8]--;
                                        }

                                        renderer.draw(entity[2] + (entity[7] >> 1) + moveDeltas[tick + cachedFlags[node] * 5 & 15],
                                                      entity[3] + 16 + (entity[8] >> 1) + moveDeltas[(tick * 5 >> 2) + cachedFlags[node] * 7 & 15],
                                                      60 + (100 >> (entity[4] / 3 << 1) & 3), 2, nearestDx > 0 ? 4 : 0);

                                        if (entity[7] >= 0 && entity[7] <= entity[5] && entity[8] >= 0 && entity[8] <= entity[6] &&
                                                (gameRandom.nextInt() & 63) == 0)
                                        {
                                            entity[9] = nearestDx > 0 ? 1 : 3;
                                            entity[7] += moveDeltas[tick + cachedFlags[node] * 5 & 15] << 1;
                                            entity[8] += moveDeltas[(tick * 5 >> 2) + cachedFlags[node] * 7 & 15] << 1;
                                        }

                                        break;

                                    case 2:
                                    case 4:
                                        entity[10] = entity[10] * 3 >> 2;
                                        entity[7] += (entity[9] - 3) * entity[10] >> 8;
                                        entity[8] += entity[10] >> 8;
                                        renderer.draw(entity[2] + (entity[7] >> 1), entity[3] + 16 + (entity[8] >> 1), 61, 2, entity[9] == 4 ? 0 : 4);

                                        if (entity[10] < 128)
                                        {
                                            entity[9] = 0;
                                            entity[7] -= moveDeltas[tick + cachedFlags[node] * 5 & 15];
                                            entity[8] -= moveDeltas[(tick * 5 >> 2) + cachedFlags[node] * 7 & 15];
                                        }

                                        break;
                                }
                            }

                            break;
                        }

                        case 2:
                        case 20:
                        case 23:
                        case 29:
                        {
                            int frameBase = 54;

                            if (entity[0] == 20)
                            {
                                frameBase = 169;
                            }
                            else if (entity[0] == 23)
                            {
                                frameBase = 181;
                            }
                            else if (entity[0] == 29)
                            {
                                frameBase = 49;
                            }

                            int layer = 2;

                            if (entity[0] == 20 || entity[0] == 23)
                            {
                                layer = 3;
                            }

                            switch (entity[9])
                            {
                                case 0:
                                    renderer.draw(entity[2] + entity[6], entity[3], frameBase + entity[4] / (entity[0] == 29 ? 6 : 3), layer,
                                                  entity[8] == 0 ? 4 : 0);

                                    if (++entity[4] >= 12)
                                    {
                                        entity[4] = 0;
                                    }

                                    if (entity[0] == 23)
                                    {
                                        for (int k = 0; k < actors.length; k++)
                                        {
                                            if (actors[k][4] > 0 && (actors[0][11] & 8) == 0)
                                            {
                                                int dx = entity[2] + entity[6] - actors[k][0];
                                                int dy = entity[3] - actors[k][1];

                                                if (Math.abs(dx) < 70 && Math.abs(dy) < 40)
                                                {
                                                    entity[11]++;

                                                    if (entity[11] == 40)
                                                    {
                                                        entity[11] = 0;
                                                    }

                                                    if (entity[11] == 20)
                                                    {
                                                        entity[4] = 0;
                                                        entity[9] = 3;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (entity[8] == 0)
                                    {
                                        if (entity[6] < 0)
                                        {
                                            entity[8] = 1;
                                        }
                                    }
                                    else if (entity[6] > entity[5])
                                    {
                                        entity[8] = 0;
                                    }

                                    entity[7] = (entity[7] * 15 >> 4) + entity[8] * 80 - 40;
                                    entity[6] += entity[7] + 128 >> 8;

                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] + entity[6] - actor[0];
                                        int yOffset = entity[0] == 20 ? 8 : -16;

                                        if (entity[0] == 23)
                                        {
                                            yOffset = 16;
                                        }
                                        else if (entity[0] == 29)
                                        {
                                            yOffset = 0;
                                        }

                                        int dy = entity[3] + yOffset - actor[1];
                                        int crouch = airState == 1 ? -30 : 0;

                                        if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + crouch
                                                && dy <= 16 && (actors[0][11] & 8) == 0)
                                        {
                                            if (dy >= 8 && dy <= 16 && actor[3] > 0 || invincible == 1)
                                            {
                                                slamming = false;
                                                hit = true;

                                                if (invincible != 1)
                                                {
                                                    actor[11] |= 32;
                                                }

                                                // On level 0, left of x 1300, hitting a walker
                                                // starts tutorial hint 1.
                                                if (levelNumber == 0 && actors[0][0] < 1300)
                                                {
                                                    canvas.hintIndex = 1;
                                                    canvas.hintState = 1;
                                                }

                                                playSound(6, 1);
                                            }
                                            else
                                            {
                                                if (entity[0] == 2 && actor[4] > 1)
                                                {
                                                    actor[4]--;
                                                }

                                                jumpActor(k, tick, dx < 0);
                                            }
                                        }
                                    }

                                    if (hit)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 1;
                                    }

                                    break behaviour;

                                case 1:
                                    if (hit)
                                    {
                                        entity[4] = 0;
                                    }

                                    if (entity[4] < 75 && entity[0] != 29)
                                    {
                                        int starY = 4;

                                        if (entity[0] == 23)
                                        {
                                            starY = 20;
                                        }

                                        renderer.draw(entity[2] + entity[6] + entity[8] * 16 - 8, entity[3] + starY,
                                                      84 + (tick >> 1 & 3), 2, 0);
                                    }

                                    break;

                                case 2:
                                    break;

                                case 3:
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] + entity[6] - actor[0];
                                        int yOffset = entity[0] == 20 ? 8 : -16;

                                        if (entity[0] == 23)
                                        {
                                            yOffset = 16;
                                        }
                                        else if (entity[0] == 29)
                                        {
                                            yOffset = -8;
                                        }

                                        int dy = entity[3] + yOffset - actor[1];
                                        int crouch = airState == 1 ? -30 : 0;

                                        if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + crouch
                                                && dy <= 16 && (actors[0][11] & 8) == 0)
                                        {
                                            if (dy >= -16 && actor[3] > 0 || invincible == 1)
                                            {
                                                slamming = false;
                                                hit = true;

                                                if (invincible != 1)
                                                {
                                                    actor[11] |= 32;
                                                }

                                                playSound(6, 1);
                                            }
                                            else
                                            {
                                                if (entity[0] == 2 && actor[4] > 1)
                                                {
                                                    actor[4]--;
                                                }

                                                jumpActor(k, tick, dx < 0);
                                            }
                                        }
                                    }

                                    renderer.draw(entity[2] + entity[6], entity[3], frameBase + (entity[4] <= 15 ? 7 : 8), layer,
                                                  entity[8] == 0 ? 4 : 0);

                                    if (entity[4] == 20)
                                    {
                                        addBullet(6, entity[8], entity[2] + entity[6] + (entity[8] * 32 - 16) << 8, entity[3] << 8,
                                                   entity[8] * 3072 - 1536, 0);
                                    }

                                    if (entity[4] == 30)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 0;
                                    }
                                    else
                                    {
                                        entity[4] += 2;
                                    }

                                    if (hit)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 1;
                                    }

                                    break behaviour;

                                default:
                                    break behaviour;
                            }

                            // stunned (1) or squashed (2)
                            if (entity[0] == 29)
                            {
                                renderer.draw(entity[2] + entity[6], entity[3], frameBase + 2 + entity[4] / 8, layer, entity[8] == 0 ? 4 : 0);
                            }
                            else
                            {
                                renderer.draw(entity[2] + entity[6], entity[3], frameBase + (entity[9] == 1 ? 4 : 5), layer,
                                              entity[8] == 0 ? 4 : 0);
                            }

                            entity[4]++;

                            if (entity[0] == 29 && entity[4] == 5)
                            {
                                entity[9] = 4;
                            }

                            if (entity[9] == 1 && entity[4] == 75 || entity[9] == 2 && entity[4] == 8)
                            {
                                entity[4] = 0;
                                entity[9]--;
                            }

                            entity[7] = entity[7] * 15 >> 4;

                            if (entity[0] == 29)
                            {
                                break;
                            }

                            entity[6] += entity[7] + 128 >> 8;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] + entity[6] - actor[0];
                                int yOffset = entity[0] == 20 ? 8 : -8;

                                if (entity[0] == 23)
                                {
                                    yOffset = 16;
                                }

                                int dy = entity[3] + yOffset - actor[1];

                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0
                                        && (actors[0][11] & 8) == 0)
                                {
                                    entity[4] = 0;
                                    entity[9] = 2;
                                    slamming = false;
                                    playSound(6, 1);

                                    if (entity[0] == 23)
                                    {
                                        actor[11] |= 32;
                                    }
                                    else
                                    {
                                        actor[11] |= 64;
                                    }
                                }
                            }

                            break;
                        }

                        case 3:
                        {
                            if (entity[4] < 6)
                            {
                                activeSprites[spawnCount++] = entityIndex;
                            }

                            if (entity[4] < 25)
                            {
                                if (entity[4] / 3 + 2 < 5)
                                {
                                    renderer.draw(entity[2], entity[3] - 8 + 10 + entity[6], 89 + entity[4] / 3 + 2, 1, 0);
                                }

                                if (entity[4] / 3 + 1 < 5)
                                {
                                    renderer.draw(entity[2], entity[3] - 8 + 6 + entity[6] / 2, 89 + entity[4] / 3 + 1, 1, 0);
                                }

                                if (entity[4] / 3 < 5)
                                {
                                    if (entity[4] / 3 < 2)
                                    {
                                        renderer.draw(entity[2], entity[3] - 8 + entity[6] / 3, 89, 1, 0);
                                    }
                                    else
                                    {
                                        renderer.draw(entity[2], entity[3] - 8 + entity[6] / 3, 89 + entity[4] / 3, 1, 0);
                                    }
                                }
                            }

                            if (entity[5] == 0)
                            {
                                if (entity[4] < 1)
                                {
                                    entity[6]++;
                                }
                                else
                                {
                                    entity[6] += 8;
                                }

                                if (entity[6] >= 9 && entity[4] < 1)
                                {
                                    entity[5] = 1;
                                }
                            }
                            else
                            {
                                if (entity[6] <= 0)
                                {
                                    entity[5] = 0;
                                }

                                entity[6]--;
                            }

                            if (entity[4] == 0)
                            {
                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];
                                    int dx = entity[2] - actor[0];
                                    int dy = entity[3] - actor[1];

                                    if (actor[4] > 0 && dx >= -12 && dx <= 12 && dy == 0 && actor[3] == 0)
                                    {
                                        entity[11]++;

                                        if (entity[11] > 10)
                                        {
                                            entity[11] = 0;
                                            entity[4]++;
                                        }

                                        break;
                                    }

                                    entity[11] = 0;
                                }
                            }
                            else
                            {
                                entity[4]++;

                                if (entity[4] > 50)
                                {
                                    entity[4] = 0;
                                    entity[5] = 0;
                                    entity[6] = 0;
                                }
                            }

                            break;
                        }

                        case 4:
                        {
                            activeSprites[spawnCount++] = entityIndex;

                            for (int k = 0; k < activeSpriteCount; k++)
                            {
                                if ((entity[7] & 1 << k) != 0)
                                {
                                    actors[k][0] += slopeDelta(tick, entity[5], entity[6]);
                                }
                            }

                            entity[7] = 0;
                            int offset = triangleWave(tick, entity[5], entity[6]);
                            renderer.draw(entity[2] + offset, entity[3], 94, 5, 0);
                            break;
                        }

                        case 5:
                        {
                            activeSprites[spawnCount++] = entityIndex;

                            for (int k = 0; k < activeSpriteCount; k++)
                            {
                                if ((entity[7] & 1 << k) != 0)
                                {
                                    actors[k][1] += slopeDelta(tick, entity[5], entity[6]);
                                }
                            }

                            entity[7] = 0;
                            int flip = entity[6];

                            if (flip > 0)
                            {
                                flip = 4;
                            }

                            int offset = triangleWave(tick, entity[5], entity[6]);
                            renderer.draw(entity[2], entity[3] + offset, 99, 4, flip);
                            renderer.draw(entity[2], entity[3] + offset - 30, 96, 4, flip);
                            renderer.draw(entity[2], entity[3] + offset - 30 - 9, 98, 4, (tick & 1) == 0 ? 0 : 4);
                            break;
                        }

                        case 6:
                        {
                            int frameBase = 67;
                            int layer = 2;

                            if (Math.abs(entity[2] - actors[0][0]) > 120)
                            {
                                entity[4] = 0;
                            }

                            if (entity[4] == 52)
                            {
                                entity[4] = 0;
                            }

                            if (++entity[4] == 33 && (entity[5] & 2) != 0)
                            {
                                int shotX = entity[2] + (entity[5] & 1) * 12 - 6;
                                int shotY = entity[3] - 17;

                                if (entity[0] == 6)
                                {
                                    addBullet(2, 0, shotX + (entity[5] != 3 && entity[5] != 1 ? 0 : 8) << 8, shotY + 16 << 8, (entity[5] & 1) * 2800 - 1200, -2200);
                                }
                                else
                                {
                                    addBullet(2, 0, shotX << 8, shotY << 8, (entity[5] & 1) * 3584 - 1792, -1792);
                                }

                                addSprite(3, 0, shotX, shotY + (entity[0] == 22 ? 25 : 17));
                            }

                            int frame = entity[4] >> 5 & 1;

                            if (entity[5] != 0 && entity[5] != 2)
                            {
                                renderer.draw(entity[2], entity[3] + (frame == 1 && entity[0] == 18 ? -20 : 0), frameBase + frame, layer,
                                              0);
                            }
                            else
                            {
                                renderer.draw(entity[2], entity[3] + (frame == 1 && entity[0] == 18 ? -20 : 0), frameBase + frame, layer,
                                              4);
                            }

                            break;
                        }

                        case 7:
                        {
                            if (levelNumber == 3 && entity[12] == 0)
                            {
                                entity[6] = entity[5];

                                if (actors[0][0] > 1920)
                                {
                                    entity[12] = 1;
                                }
                            }
                            else
                            {
                                if (entity[10] == 1 && levelNumber == 7)
                                {
                                    checkpointIndex = entity[11];
                                }

                                if (entity[10] == 1 && levelNumber == 3)
                                {
                                    checkpointIndex = entity[11];
                                }

                                if (entity[9] != 3)
                                {
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];

                                        if (actor[4] > 0 && (actors[0][11] & 8) == 0)
                                        {
                                            int dx = entity[2] + entity[6] - actor[0];
                                            int dy = entity[3] - 16 - actor[1];

                                            if (dx > -16 && dx < 16 && dy > -24 && dy < 16)
                                            {
                                                // In state 4 the enemy cannot be stomped. States 2,
                                                // 6 and invincible 1 stop the knock-back.
                                                if (entity[9] != 4 && dy > 4 && actor[3] > 0 || invincible == 1)
                                                {
                                                    if (entity[9] != 6 && entity[9] != 4)
                                                    {
                                                        slamming = false;
                                                        hit = true;

                                                        if (invincible != 1)
                                                        {
                                                            actor[11] |= 32;
                                                        }
                                                    }
                                                }
                                                else if (entity[9] != 2 && entity[9] != 6 && invincible == 0)
                                                {
                                                    jumpActor(k, tick, dx < 0);
                                                }
                                            }
                                        }
                                    }

                                    if (hit)
                                    {
                                        if (entity[10] == 1)
                                        {
                                            entity[11]++;

                                            if (levelNumber == 3)
                                            {
                                                if (entity[11] == 1)
                                                {
                                                    entity[4] = 0;
                                                    entity[9] = 6;
                                                }
                                                else if (entity[11] == 2)
                                                {
                                                    boundLeft = 2016;
                                                    boundTop = 104;
                                                    entity[8] = 1;
                                                    entity[4] = 0;
                                                    entity[9] = 5;
                                                }
                                            }
                                            else if (entity[11] < 8)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 6;
                                            }
                                            else
                                            {
                                                boundLeft = 456;
                                                entity[4] = 0;
                                                entity[9] = 5;
                                            }
                                        }
                                        else
                                        {
                                            entity[4] = 0;
                                            entity[9] = 5;
                                        }
                                    }

                                    switch (entity[9])
                                    {
                                        case 1:
                                            renderer.draw(entity[2] + entity[6], entity[3], 46 + entity[4] / 6, 2,
                                                          entity[8] == 0 ? 4 : 0);
                                            entity[7] = entity[7] * 7 >> 3;
                                            entity[6] += entity[7] + 128 >> 8;
                                            entity[4]++;

                                            switch (entity[4])
                                            {
                                                case 12:
                                                    addBullet(3, entity[8], entity[2] + entity[6] + (entity[8] * 32 - 16) << 8,
                                                               entity[3] - 16 + 10 << 8, entity[8] * 3072 - 1536, 0);
                                                    break;

                                                case 16:
                                                    entity[4] = 4;
                                                    entity[9] = 0;
                                                    break;
                                            }

                                            break;

                                        case 2:
                                            renderer.draw(entity[2] + entity[6], entity[3], 43, 2, entity[8] == 0 ? 4 : 0);
                                            entity[4]++;

                                            if (entity[4] == 64)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 0;
                                            }

                                            break;

                                        case 0:
                                            renderer.draw(entity[2] + entity[6], entity[3], 43 + entity[4] / 3, 2, entity[8] == 0 ? 4 : 0);

                                            if (entity[8] == 0)
                                            {
                                                if (entity[6] < 0)
                                                {
                                                    entity[8] = 1;
                                                }
                                            }
                                            else if (entity[6] > entity[5])
                                            {
                                                entity[8] = 0;
                                            }

                                            entity[7] = (entity[7] >> 1) + entity[8] * 512 - 256;

                                            if (levelNumber == 2)
                                            {
                                                entity[6] += (entity[7] + 128 >> 8) / 2;
                                            }
                                            else
                                            {
                                                entity[6] += entity[7] + 128 >> 8;
                                            }

                                            entity[4]++;

                                            if (entity[4] >= 8)
                                            {
                                                entity[4] = 0;
                                                boolean mayShoot = true;

                                                if (levelNumber == 3 && Math.abs(entity[2] - actors[0][0]) > 60)
                                                {
                                                    mayShoot = false;
                                                }

                                                if ((gameRandom.nextInt() & 3) == 0 && mayShoot)
                                                {
                                                    entity[9] = 1;
                                                }
                                                else if (entity[10] == 0 && (gameRandom.nextInt() & 5) == 0)
                                                {
                                                    entity[4] = 0;
                                                    entity[9] = 4;
                                                }
                                            }

                                            break;

                                        case 4:
                                            if (entity[4] > 0)
                                            {
                                                entity[4]++;
                                            }

                                            if (entity[8] == 0)
                                            {
                                                if (entity[6] < 0)
                                                {
                                                    entity[8] = 1;
                                                }
                                            }
                                            else if (entity[6] > entity[5])
                                            {
                                                entity[8] = 0;
                                            }

                                            entity[7] = (entity[7] >> 1) + entity[8] * 512 - 256;

                                            if (levelNumber == 2)
                                            {
                                                entity[6] += entity[7] + 128 >> 8;
                                            }
                                            else
                                            {
                                                entity[6] += (entity[7] + 128 >> 8) * 2;
                                            }

                                            renderer.draw(entity[2] + entity[6], entity[3], 14 + entity[4] / 4 % 2, 2, entity[8] == 0 ? 4 : 0);

                                            if (entity[4]++ == 30)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 0;
                                                entity[4] = 0;
                                            }

                                            break;

                                        case 5:
                                            entity[4]++;

                                            if (entity[4] >= 12)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 3;
                                            }
                                            else
                                            {
                                                renderer.draw(entity[2] + entity[6], entity[3], 51 + entity[4] / 4, 2,
                                                              entity[8] == 0 ? 4 : 0);
                                            }

                                            break;

                                        case 6:
                                            entity[4]++;

                                            if (entity[4] >= 20)
                                            {
                                                entity[4] = 0;
                                                entity[9] = 4;
                                            }
                                            else
                                            {
                                                renderer.draw(entity[2] + entity[6], entity[3] + 4 - 10, 84 + (tick >> 1 & 3), 2,
                                                              0);
                                                renderer.draw(entity[2] + entity[6], entity[3], 43, 2, entity[8] == 0 ? 4 : 0);
                                            }

                                            break;
                                    }
                                }
                            }

                            break;
                        }

                        case 9:
                        {
                            // pose 0: out of range, 1: idle, 2: active
                            int pose = 0;
                            int layer = 2;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] + (entity[6] >> 8) - actor[0];

                                if (actor[4] > 0 && dx > -40 && dx < 40)
                                {
                                    pose = 2;
                                    entity[12]++;

                                    if (entity[12] == 61)
                                    {
                                        entity[12] = 0;
                                    }

                                    if (entity[11] == 0)
                                    {
                                        entity[4] = 0;
                                    }

                                    entity[11] = 1;
                                }
                                else
                                {
                                    entity[11] = 0;

                                    if (entity[4] > 0)
                                    {
                                        pose = 2;
                                        entity[4]--;
                                    }
                                    else
                                    {
                                        pose = 1;
                                        entity[4]++;

                                        if (entity[4] > 10)
                                        {
                                            entity[4] = 10;
                                        }
                                    }
                                }

                                if (entity[11] == 1 && entity[4] < 20)
                                {
                                    entity[4]++;
                                }

                                if (entity[11] == 0 && entity[4] > -20)
                                {
                                    entity[4]--;
                                }

                                if (Math.abs(dx) > 150)
                                {
                                    pose = 0;
                                }
                            }

                            if (entity[12] == 55 && pose == 2)
                            {
                                addBullet(4, 0, entity[2] - 16 + (entity[6] >> 8) << 8, renderer.originY + 30 + entity[4] << 8, entity[8], entity[9] + 2304);
                            }

                            renderer.draw(entity[2] + (entity[6] >> 8), renderer.originY + 20 + entity[4], 76 + pose, layer, 0);

                            if (pose != 2)
                            {
                                renderer.draw(entity[2] + (entity[6] >> 8) + 30, renderer.originY + 20 + entity[4], 76 + pose, layer, 4);
                            }

                            if (entity[10] == 0)
                            {
                                if (entity[6] < 0)
                                {
                                    entity[10] = 1;
                                }
                            }
                            else if (entity[6] > entity[5])
                            {
                                entity[10] = 0;
                            }

                            entity[8] = entity[8] * 31 >> 5;
                            entity[8] += entity[10] * 16 - 8;
                            entity[9] = entity[9] * 63 >> 6;
                            entity[6] += entity[8];
                            break;
                        }

                        case 11:
                        {
                            if (entity[5] == 0)
                            {
                                int shake = 0;

                                for (int k = 0; k < actors.length; k++)
                                {
                                    int[] actor = actors[k];

                                    if (actor[4] > 0)
                                    {
                                        int dx = entity[2] - actor[0];
                                        int dy = entity[3] - actor[1];

                                        if (dy < 0 && dx > -32 && dx < 32 && dy > -110)
                                        {
                                            if (dx > -16 && dx < 16)
                                            {
                                                addBullet(5, 0, entity[2] << 8, entity[3] + 24 << 8, 0, 0);
                                                entity[5] = 1;
                                            }

                                            shake = random.nextInt() % 2;
                                        }
                                    }
                                }

                                renderer.draw(entity[2] + shake, entity[3] + 24, 88, 2, 0);
                            }

                            break;
                        }

                        case 12:
                        {
                            renderer.draw(entity[2] + entity[6], entity[3], 80 + entity[4] / 3, 2, entity[8] == 0 ? 4 : 0);
                            entity[4]++;

                            if (entity[4] >= 6)
                            {
                                entity[4] = 0;
                            }

                            if (entity[8] == 0)
                            {
                                if (entity[6] < 0)
                                {
                                    entity[8] = 1;
                                }
                            }
                            else if (entity[6] > entity[5])
                            {
                                entity[8] = 0;
                            }

                            entity[7] = (entity[7] * 15 >> 4) + entity[8] * 80 - 40;
                            entity[6] += entity[7] + 128 >> 8;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - 8 + entity[6] - actor[0];
                                int dy = entity[3] - actor[1];

                                if (actor[4] > 0 && dx > -25 && dx < 4 && dy > -16 && dy <= 8)
                                {
                                    jumpActor(k, tick, dx < 0);
                                }
                            }

                            break;
                        }

                        case 13:
                        {
                            // a chain of balls swinging around entity[2], entity[3]
                            int angle = swingValue(tick, entity[5]);
                            int dirX = sin(angle);
                            int dirY = cos(angle);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] + (68 * dirX >> 16) - actor[0];
                                int dy = entity[3] + (68 * dirY >> 16) - actor[1];
                                int crouch = airState == 1 ? -16 : 0;

                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -16 + crouch && dy < 32)
                                {
                                    jumpActor(k, tick, dx < 0);
                                }
                            }

                            renderer.draw(entity[2], entity[3], 66, 2, 0);
                            renderer.draw(entity[2], entity[3], 65, 2, 0);
                            renderer.draw(entity[2] + (8 * dirX >> 16), entity[3] + (8 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (16 * dirX >> 16), entity[3] + (16 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (24 * dirX >> 16), entity[3] + (24 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (32 * dirX >> 16), entity[3] + (32 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (40 * dirX >> 16), entity[3] + (40 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (48 * dirX >> 16), entity[3] + (48 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (56 * dirX >> 16), entity[3] + (56 * dirY >> 16), 65, 2, 0);
                            renderer.draw(entity[2] + (68 * dirX >> 16), entity[3] + (68 * dirY >> 16), 64, 2, 0);
                            break;
                        }

                        case 14:
                        {
                            activeSprites[spawnCount++] = entityIndex;

                            for (int k = 0; k < activeSpriteCount; k++)
                            {
                                if ((entity[7] & 1 << k) != 0)
                                {
                                    actors[k][0] += slopeDelta(tick, entity[5], 0);
                                }
                            }

                            entity[7] = 0;
                            int offset = triangleWave(tick, entity[5], 0);
                            renderer.draw(entity[2] + offset, entity[3] - 32, 100, 4, 0);
                            renderer.draw(entity[2] + offset, entity[3], 101, 4, 0);
                            break;
                        }

                        case 16:
                        {
                            int span = 31;

                            if (entity[4] == 0)
                            {
                                span = 15;
                            }

                            int phase;

                            if (span != 15)
                            {
                                phase = tick + entity[2] >> 1 & span;
                            }
                            else
                            {
                                phase = tick + entity[2] >> 2 & span;
                            }

                            if (phase < span / 2)
                            {
                                for (byte segment = 0; segment < phase; segment++)
                                {
                                    renderer.draw(entity[2], entity[3] + (segment << 3), 155, 3, 0);
                                }

                                if (phase > span / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span / 6 << 3), 157, 3, 4);
                                }

                                if (phase > span * 2 / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 4);
                                }

                                if (phase != span * 2 / 6 + 1 && phase != span / 6 + 1)
                                {
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] - 10 - actor[0];
                                        int dy = entity[3] + (phase << 3) - actor[1];
                                        int crouch = airState == 1 ? -23 : 0;

                                        if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + crouch &&
                                                dy <= 16)
                                        {
                                            jumpActor(k, tick, dx < 0);
                                        }
                                    }

                                    renderer.draw(entity[2] - 10, entity[3] + (phase << 3), 156, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (phase << 3), 156, 3, 4);
                                }
                            }
                            else
                            {
                                for (byte segment = 0; segment <= span - phase; segment++)
                                {
                                    renderer.draw(entity[2], entity[3] + (span * 4 - 6) - (span / 2 - segment << 3), 155, 3, 0);
                                }

                                if (span - phase > span / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span / 6 << 3), 157, 3, 4);
                                }

                                if (span - phase > span * 2 / 6)
                                {
                                    renderer.draw(entity[2] - 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span * 2 / 6 << 3), 157, 3, 4);
                                }

                                if (span - phase != span * 2 / 6 && span - phase != span / 6 + 1)
                                {
                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] - 10 - actor[0];
                                        int dy = entity[3] + (span - phase << 3) - actor[1];
                                        int crouch = airState == 1 ? -23 : 0;

                                        if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + crouch &&
                                                dy <= 16)
                                        {
                                            jumpActor(k, tick, dx < 0);
                                        }
                                    }

                                    renderer.draw(entity[2] - 10, entity[3] + (span - phase << 3), 156, 3, 0);
                                    renderer.draw(entity[2] + 10, entity[3] + (span - phase << 3), 156, 3, 4);
                                }
                            }

                            break;
                        }

                        case 17:
                        {
                            entity[4]++;

                            if (entity[4] == 50)
                            {
                                entity[4] = 0;
                            }

                            int frame;

                            if (entity[4] < 8)
                            {
                                frame = 0;
                            }
                            else if (entity[4] >= 8 && entity[4] < 15)
                            {
                                frame = 1;
                            }
                            else if (entity[4] >= 15 && entity[4] < 18)
                            {
                                frame = 2;
                            }
                            else
                            {
                                frame = 0;
                            }

                            int facing = entity[11];
                            renderer.draw(entity[2], entity[3], 158 + frame, 3, 4 - facing);

                            if (entity[4] == 16)
                            {
                                addBullet(7, 0, entity[2] + (facing == 4 ? 24 : -24) << 8, entity[3] << 8,
                                           (facing == 4 ? 1 : 0) * 3584 - 1792, -1200);
                            }

                            break;
                        }

                        case 19:
                        {
                            if (entity[11] == 0)
                            {
                                if (entity[10] == 0)
                                {
                                    if (entity[6] < entity[2])
                                    {
                                        entity[6]++;
                                        entity[7]++;
                                    }
                                    else if (entity[6] == entity[2])
                                    {
                                        entity[4]++;

                                        if (entity[4] == 10)
                                        {
                                            entity[4] = 0;
                                            entity[10] = 1;
                                        }
                                    }
                                }
                                else if (entity[6] > entity[2] - 50)
                                {
                                    entity[6]--;
                                    entity[7]--;
                                }
                                else
                                {
                                    entity[10] = 0;
                                }
                            }

                            int flip = 0;
                            renderer.draw(entity[6], entity[7], 165, 3, 0);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[6] - actor[0];
                                int dy = entity[7] - actor[1];

                                if (entity[6] <= actor[0] || entity[11] != 0)
                                {
                                    if (dx > -40 && dx < 40 && dy > -60 && dy < -30)
                                    {
                                        entity[11]++;
                                        int armX = 16;
                                        int armY = 32;
                                        int handX = 40;
                                        int handY = 46;

                                        if (flip == 4)
                                        {
                                            armX = -armX;
                                            handX = -handX;
                                        }

                                        actor[4] = 0;

                                        switch (entity[11])
                                        {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                grabbed = 0;
                                                renderer.draw(entity[6] + armX + 10, armY + entity[7], 167, 3, flip);
                                                renderer.draw(entity[6] + handX + 10, handY + entity[7], 168, 3, flip);
                                                break;

                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                                grabbed = 0;
                                                renderer.draw(entity[6] + armX + 5, Math.abs(armX) + 7 + entity[7], 168, 3,
                                                              flip);
                                                break;

                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                                grabbed = 0;
                                                break;

                                            // After 17 ticks of grabbing, grabbed is set and
                                            // the actor is pinned to the ground row. The row is in
                                            // 8-unit tiles, so row 20 gives y 153.
                                            default:
                                                grabbed = 1;
                                                actor[1] = groundRow * 8 - 8 + 1;
                                                break;
                                        }
                                    }
                                    else
                                    {
                                        entity[11] = 0;
                                    }
                                }
                            }

                            break;
                        }

                        case 21:
                        {
                            renderer.draw(entity[2], entity[3], 178, 3, tick & 3);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];
                                int dy = entity[3] + 16 - actor[1];

                                if (actor[4] > 0 && dx > -20 && dx < 20 && dy > -20 && dy < 20 && !levelComplete)
                                {
                                    if (++entity[4] >= 10)
                                    {
                                        switch (levelNumber)
                                        {
                                            case 0:
                                                spawnX = 624;
                                                spawnY = 136;
                                                break;

                                            case 1:
                                                spawnX = 216;
                                                spawnY = 312;
                                                break;

                                            case 2:
                                                spawnX = 648;
                                                spawnY = 80;
                                                break;

                                            case 3:
                                                spawnX = 768;
                                                spawnY = 120;
                                                break;
                                        }

                                        actor[0] = spawnX + k * 32;
                                        actor[1] = spawnY;
                                        renderer.setOffset(actor[0] - centerX * 4, actor[1] - (screenHeight - 2) * 4 - 16);
                                        bonus = 100;
                                        resetGame();
                                        invincible = 1;
                                        eventFlag = 1;
                                    }
                                }
                                else
                                {
                                    entity[4] = 0;
                                }
                            }

                            break;
                        }

                        case 24:
                        {
                            if (entity[11] >= 20)
                            {
                                break;
                            }

                            int wobble = entity[11] % 10;

                            if (wobble > 5)
                            {
                                wobble = 10 - wobble;
                            }

                            wobble -= 5;
                            int shakeX = wobble * 2 + 10;
                            int shakeY = wobble * 3;

                            if (entity[11] == 0)
                            {
                                if (entity[6] > -40)
                                {
                                    // frozen 1 stops all other objects (see the skip test
                                    // above) until entity[11] reaches 19.
                                    frozen = 1;
                                    renderer.draw(entity[2] + entity[6] - 12, entity[3] + entity[7] + 10, 179, 3, 0);
                                }
                            }
                            else
                            {
                                renderer.draw(entity[2] + entity[6] - 12 + shakeX, entity[3] + entity[7] + 10 + shakeY, 179, 3, 0);
                            }

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];

                                if (actor[4] > 0 && dx > -90 && dx < 90 && !levelComplete)
                                {
                                    switchTable = (byte) entity[4];

                                    // Within 90 units, entity[4] is copied into switchTable. It is
                                    // stored as a byte, so values outside -128..127 wrap.
                                    if (entity[6] < 5)
                                    {
                                        if (entity[6] == 4)
                                        {
                                            switchStep = 0;
                                        }

                                        frozen = 1;
                                        entity[6]++;
                                        entity[7]++;
                                    }
                                    else if (entity[11] <= 30)
                                    {
                                        if (entity[11] == 19)
                                        {
                                            frozen = 0;
                                        }

                                        entity[11]++;
                                    }
                                }
                            }

                            break;
                        }

                        case 25:
                        {
                            if (entity[11] >= 20)
                            {
                                break;
                            }

                            int wobble = entity[11] % 10;

                            if (wobble > 5)
                            {
                                wobble = 10 - wobble;
                            }

                            wobble -= 5;
                            int shakeX = wobble * 2 + 10;
                            int shakeY = wobble * 3;

                            if (entity[11] == 0)
                            {
                                if (entity[6] > -40)
                                {
                                    frozen = 1;
                                    renderer.draw(entity[2] + entity[6] - 12, entity[3] + entity[7] + 10, 175, 3, 0);
                                }
                            }
                            else
                            {
                                renderer.draw(entity[2] + entity[6] - 12 + shakeX, entity[3] + entity[7] + 10 + shakeY, 175, 3, 0);
                            }

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];
                                int dy = entity[3] - actor[1];
                                boolean triggers = true;

                                if (levelNumber == 2 && entity[2] == 1720 && dx > 0 && dy > -60)
                                {
                                    triggers = false;
                                }

                                if (actor[4] > 0 && dx > -90 && dx < 90 && !levelComplete && triggers)
                                {
                                    switchTable = (byte) entity[4];

                                    if (entity[6] < 5)
                                    {
                                        if (entity[6] == 4)
                                        {
                                            switchStep = 0;
                                        }

                                        frozen = 1;
                                        entity[6]++;
                                        entity[7]++;
                                    }
                                    else if (entity[11] <= 30)
                                    {
                                        if (entity[11] == 19)
                                        {
                                            frozen = 0;
                                        }

                                        entity[11]++;
                                    }
                                }
                            }

                            break;
                        }

                        case 26:
                        {
                            if (entity[11] == 0)
                            {
                                if (entity[10] == 0)
                                {
                                    if (entity[6] > entity[2])
                                    {
                                        entity[6]--;
                                        entity[7]++;
                                    }
                                    else if (entity[6] == entity[2])
                                    {
                                        entity[4]++;

                                        if (entity[4] == 10)
                                        {
                                            entity[4] = 0;
                                            entity[10] = 1;
                                        }
                                    }
                                }
                                else if (entity[6] < entity[2] + 50)
                                {
                                    entity[6]++;
                                    entity[7]--;
                                }
                                else
                                {
                                    entity[10] = 0;
                                }
                            }

                            renderer.draw(entity[6], entity[7], 165, 3, 4);

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[6] - actor[0];
                                int dy = entity[7] - actor[1];

                                if (entity[6] >= actor[0] || entity[11] != 0)
                                {
                                    if (dx > -40 && dx < 40 && dy > -60 && dy < -30)
                                    {
                                        entity[11]++;
                                        int armX = 16;
                                        int armY = 32;
                                        int handX = 40;
                                        int handY = 46;
                                        int flip = 4;

                                        if (flip == 4)
                                        {
                                            armX = -armX;
                                            handX = -handX;
                                        }

                                        actor[4] = 0;

                                        switch (entity[11])
                                        {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                grabbed = 0;
                                                renderer.draw(entity[6] + armX - 11, armY + entity[7], 167, 3, flip);
                                                renderer.draw(entity[6] + handX - 11, handY + entity[7], 168, 3, flip);
                                                break;

                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 11:
                                            case 12:
                                                grabbed = 0;
                                                renderer.draw(entity[6] + armX - 5, Math.abs(armX) + entity[7] + 7, 168, 3,
                                                              flip);
                                                break;

                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                                grabbed = 0;
                                                break;

                                            default:
                                                grabbed = 1;
                                                actor[1] = groundRow * 8 - 8 + 1;
                                                break;
                                        }
                                    }
                                    else
                                    {
                                        entity[11] = 0;
                                    }
                                }
                            }

                            break;
                        }

                        case 27:
                        {
                            if (levelNumber == 2 && entities[56][11] < 20 && entity[2] == 1216)
                            {
                                break;
                            }

                            switch (entity[9])
                            {
                                case 0:
                                    renderer.draw(entity[2] + entity[6], entity[3], 191, 3, 0);

                                    if (++entity[4] >= 12)
                                    {
                                        entity[4] = 0;
                                    }

                                    if (entity[8] == 0)
                                    {
                                        if (entity[6] < 0)
                                        {
                                            entity[8] = 1;
                                        }
                                    }
                                    else if (entity[6] > entity[5])
                                    {
                                        entity[8] = 0;
                                    }

                                    entity[7] = 0;
                                    entity[6] = 0;

                                    for (int k = 0; k < actors.length; k++)
                                    {
                                        int[] actor = actors[k];
                                        int dx = entity[2] + entity[6] - actor[0];
                                        int dy = entity[3] + 0 - actor[1];

                                        if (actor[4] > 0 && dx > -16 && dx < 16 && dy >= -16 && dy <= 16
                                                && dy >= -16 && actor[3] > 0)
                                        {
                                            hit = true;
                                            slamming = false;
                                            actor[11] |= 64;
                                        }
                                    }

                                    if (hit)
                                    {
                                        entity[4] = 0;
                                        entity[9] = 1;
                                    }

                                    break behaviour;

                                case 1:
                                    if (hit)
                                    {
                                        entity[4] = 0;
                                    }

                                    if (entity[4] < 75)
                                    {
                                        renderer.draw(entity[2] + entity[6], entity[3] + 4, 84 + (tick >> 1 & 3), 2, 0);
                                    }

                                    break;

                                case 2:
                                    break;

                                default:
                                    break behaviour;
                            }

                            renderer.draw(entity[2] + entity[6], entity[3], 192, 3, 0);
                            entity[4]++;

                            if (entity[9] == 1 && entity[4] == 10 || entity[9] == 2 && entity[4] == 8)
                            {
                                entity[4] = 0;
                                entity[9]--;
                            }

                            entity[7] = entity[7] * 15 >> 4;
                            entity[6] += entity[7] + 128 >> 8;

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] + entity[6] - actor[0];
                                int dy = entity[3] + 5 - actor[1];

                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0)
                                {
                                    entity[4] = 0;
                                    entity[9] = 2;
                                    actor[11] |= 64;
                                }
                            }

                            break;
                        }

                        case 28:
                        {
                            if (entity[5] == 1 && entity[4] == 0)
                            {
                                renderer.draw(entity[2], entity[3] - 5, 194, 3, 0);
                                renderer.draw(entity[2], entity[3], 193, 3, 0);
                                break;
                            }

                            if (entity[4] != 0)
                            {
                                if (entity[4] == 0)
                                {
                                    entity[11]++;
                                }
                                else
                                {
                                    entity[11] += 2;
                                }
                            }

                            int bob = entity[11] % 20;

                            if (bob > 10)
                            {
                                bob = 20 - bob;
                            }

                            bob -= 10;
                            int frame;

                            if (entity[11] < 10 && entity[4] != 0)
                            {
                                frame = 180;
                            }
                            else
                            {
                                frame = 193;
                            }

                            int flip = 0;

                            if (entity[4] != 0)
                            {
                                bob -= 15;

                                for (int k = 0; k < 3; k++)
                                {
                                    int sparkX = random.nextInt() % 20 - 2;
                                    int sparkY = random.nextInt() % 20 + 8;

                                    if (entity[11] % 2 == 0)
                                    {
                                        renderer.draw(entity[2] + sparkX, entity[3] - 10 + sparkY, 206 + entity[11] % 3, 7, 0);
                                    }
                                }

                                renderer.draw(entity[2], entity[3] + bob + 16, 194, 3, 0);
                                renderer.draw(entity[2], entity[3], frame, 3, flip);
                            }
                            else
                            {
                                renderer.draw(entity[2], entity[3], 164, 3, 0);
                            }

                            for (int k = 0; k < actors.length; k++)
                            {
                                int[] actor = actors[k];
                                int dx = entity[2] - actor[0];
                                int dy = entity[3] - actor[1];

                                if (actor[4] > 0 && dx > -20 && dx < 20 && dy >= -26 && dy <= 6)
                                {
                                    if (levelNumber == 0 && actors[0][0] < 700)
                                    {
                                        canvas.hintIndex = 5;
                                        canvas.hintState = 1;
                                    }

                                    if (entity[4] == 0)
                                    {
                                        saveState(entity[2], entity[3]);
                                        saveGame();
                                        entity[4] = 1;
                                        entity[5] = 1;
                                    }

                                    // idleTimer is raised to at least 100 while touched.
                                    if (idleTimer < 100)
                                    {
                                        idleTimer = 100;
                                    }
                                }
                                else
                                {
                                    if (levelNumber == 0)
                                    {
                                        canvas.hintsShown[5] = 1;
                                    }

                                    entity[4] = 0;
                                }
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }

                cell++;
            }

            cell += mapCols - (endCol - startCol + 1);
        }

        return new Result(tick, pass);
    }

    private void setTile(int x, int y, int tile)
    {
        renderer.tiles[x + y * mapWidth] = (short)tile;
        renderer.markDirty(x * 8, (y * 8) - 8, 8, 4 << 2);
        addSprite(3, random.nextInt() & 2, (x * 8), (y * 8) + (4 << 2));
    }
	
	private void replaceRun(int x, int y, int from, int to)
	{
		playSound(6,1);
		int seg2;
		for (seg2 = 0; (renderer.tiles[(x >> 3) + (y >> 3) * mapWidth + seg2] == from); seg2++) {
			renderer.tiles[(x >> 3) + (y >> 3) * mapWidth + seg2] = (short)to;
			addSprite(3, random.nextInt() & 3, x + 8 * seg2, y + 4 * 4);
		}
		int seg;
		for (seg = -1; (renderer.tiles[(x >> 3) + (y >> 3) * mapWidth + seg] == from); seg--) {
			renderer.tiles[(x >> 3) + (y >> 3) * mapWidth + seg] = (short)to;
			addSprite(3, random.nextInt() & 3, x + 8 * seg, y + 4 * 4);
		}
		if (levelNumber == 1)
			renderer.tiles[(x >> 3) + (y >> 3) * mapWidth + seg + 1] = 460;
		 renderer.markDirty(x + seg * 8, y - 8, (Math.abs(seg) + seg2) * 8, 3 << 3);
			slamming = false;
	}

    private void initNearbyObjects()
    {
        activeSprites = new int[16];
    }

    // Looks up the first quarter of the sine wave; 65536 stands for 1.0
    private static int sinQuarter(int angle)
    {
        if (angle < 256) {
            return sinTable[angle] & 0xffff;
        }
        return 65536;
    }

    // Sine over a full circle of 1024 steps
    private static int sin(int angle)
    {
        int a = angle & 0x3ff;
        switch (a & 0x300) {
            case 0:
                return sinQuarter(a);
            case 256:
                return sinQuarter(512 - a);
            case 512:
                return -sinQuarter(a - 512);
            case 768:
                return -sinQuarter(1024 - a);
            default:
                return 0;
        }
    }

    private static int cos(int angle)
    {
        return sin(angle + 256);
    }

    private int columnHeight(int x, int y, int side)
    {
        int tile = getTile(x, y);
        int offset = 0;
        if (tile == 65535) {
            return 8;
        }
        if (tile == 65534) {
            return 8;
        }
        int height;
        if (tile < 0) {
            // Mirrored tile: read the column from the other side
            height = cosTable[((tile & 0x7fff) << 3) + 7 - (x & 7)] & 0xff;
        } else {
            height = cosTable[(tile << 3) + (x & 7)] & 0xff;
        }
        return height;
    }

    private int checkCollision(int t, int x, int y, int dy)
    {
        int tile = getTile(x, y);
        if (tile != 507 && tile != 508 || dy >= 0) {
            if (tile != 65534 && tile != 65535) {
                return surfaceOffset(t, x, y, dy);
            }
            return 0;
        }
        return 8;
    }

    private int surfaceOffset(int t, int x, int y, int dy)
    {
        for (int k = 0; k < spawnCount; k++) {
            int[] obj = entities[activeSprites[k]];
            switch (obj[0]) {
                case 3:
                    if (x >= obj[2] - 12 && x <= obj[2] + 12 && y >= obj[3] - 6 && y <= obj[3] + 2) {
                        if (dy < 0) {
                            return 8;
                        }
                        return obj[3] - y;
                    }
                    break;
                case 4:
                case 14:
                    {
                        int shift = triangleWave(t, obj[5], obj[6]);
                        if (x >= obj[2] + shift - 14 && x <= obj[2] + shift + 14 && y >= obj[3] - 8 && y <= obj[3]) {
                            return obj[3] - y;
                        }
                        break;
                    }
                case 5:
                    {
                        int shift = triangleWave(t, obj[5], obj[6]);
                        if (x >= obj[2] - 14 && x <= obj[2] + 14 && y >= obj[3] + shift - 8 && y <= obj[3] + shift) {
                            return obj[3] + shift - y;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        int height = columnHeight(x, y, 0);
        int top = height >> 4;
        int row = y & 7;
        if (row >= (height & 0xf)) {
            return (columnHeight(x, y + 8, 1) >> 4) + 8 - row;
        }
        if (top == 0) {
            int above = columnHeight(x, y - 8, 1);
            if ((above & 0xf) == 8) {
                top = (above >> 4) - 8;
            }
        }
        return top - row;
    }

    private int groundOffset(int t, int x, int y)
    {
        return surfaceOffset(t, x, y, 0);
    }

    private int surfaceType(int x, int y)
    {
        int tile = getTile(x, y);
        int slope;
        switch (tile & 0x7fff) {
            case 444:
            case 457:
                slope = 0;
                break;
            case 445:
            case 456:
                slope = -1;
                break;
            default:
                return 3;
        }
        return (tile & 0x8000) == 0 ? slope : -slope;
    }

    private int slopeDelta(int t, int range, int phaseOffset)
    {
        return triangleWave(t, range, phaseOffset) - triangleWave(t - 1, range, phaseOffset);
    }

    private int swingValue(int t, int range)
    {
        int pos = t % 132 / 2;
        if (pos < 16) {
            return rampTable[pos] & 0xff;
        }
        if (pos < 18) {
            return 256;
        }
        if (pos < 34) {
            return rampTable[33 - pos] & 0xff;
        }
        if (pos < 49) {
            return -(rampTable[pos - 33] & 0xff);
        }
        if (pos < 51) {
            return -256;
        }
        return -(rampTable[66 - pos] & 0xff);
    }

    // Triangle wave between 0 and range
    private int triangleWave(int t, int range, int phaseOffset)
    {
        int pos = (t + phaseOffset) % (range << 1);
        if (pos < range) {
            return pos;
        }
        return (range << 1) - pos;
    }

    //initilize stuff
    public void initGame()
    {
		dialogTables = new String[][]{{"START", "HELP", "SETTINGS", "HIGH SCORES", "ABOUT", "EXIT"},
				{"CONTINUE GAME", "NEW GAME", "MAIN MENU"}, new String[0], new String[0],
				{"ALVEY'S WORLD", "OTIS' WORLD", "MASK'S WORLD", "LOKI'S WORLD", "ALVEY'S BONUS WORLD!",
				"OTIS' BONUS WORLD!", "MASK'S BONUS WORLD!", "LOKI'S BONUS WORLD!"},
				{"", "", "", "", "", "", "", "", ""}, {"SOUND", "RESET SCORES", "MAIN MENU"},
				{"HELP", "", "Odin's furious with", "Loki. Thanks to his", "mischievousness, a", "child has been born",
				"of the Mask! Humans", "are not capable of", "controlling such", "power. Loki's out on",
				"the mission - he wants", "his Mask back, and"},
				{"HELP", "", "will stop at nothing,", "not even kidnapping,", "to get it back.\t",
				"PLAY AS ALVEY AVERY", "- THE SON OF THE MASK,", "FACING TIM, LOKI AND ", "A VARIETY OF",
				"INTERESTING OBSTACLES", "IN MAKE-BELIEVE", "WORLDS."},
				{"Help", "", "Controls", "", "/Up    - Jump        ", "/Left  - Move left   ", "/Right - Move right  ",
				"/Down  - Break ground", "/fire  - Shoot       ", "          gum-ball    ", "right                 ",
				"soft key- pause game  "},
				{"Son of the Mask", "v1.1.1", "February 2005.", "TM (05) Acme", "Studios Corp.",
				"Copyright 2005,", "Examplesoft Co.", "Licensed&Distributed", "by Examplesoft Co.",
				"support@examplesoft", ".example", "www.examplesoft.example"}, {"Music only", "Effects only", "Mute", "Menu"},
				{"yes", "no"}};
      	renderer = new SpriteRenderer(canvas);
		canvas.setRenderer(renderer);   
		random = new Random();
		saveEntities = new int[60][13];
       
        try {
			int i;

			for (i = 4; i < m_soundEffect.length; i++) {
			        try {
							byte[] b = new byte[1000];
							m_soundEffect[i]= loadSound(this,"thm" + i + ".ott",b);
				  }
				  catch(Exception e) {
					  System.out.println(" Error ott sounds");       
					  
				}
			}
			renderer.tileImage = Image.createImage("/til.png");
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/spr"));
			renderer.frameData = new byte[266][];
			for (i = 0; i < 266; i++) {
				int w = in.readUnsignedByte();
				int h = in.readUnsignedByte();
				renderer.frameData[i] = new byte[w * h + 60];
				renderer.frameData[i][0] = (byte)w;
				renderer.frameData[i][1] = (byte)h;
				in.readFully(renderer.frameData[i], 2, w * h + 60 - 2);
			}
			in.close();
			dataTables = new short[6][3];
		
			dataTables[0] = new short[45];
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data0"));	
       
			dataTables[0] = readShorts(stream, 45);
			stream.close();
			
			dataTables[1] = new short[51];
			stream = new DataInputStream(getClass().getResourceAsStream("/data1"));	
			dataTables[1] = readShorts(stream, 17 * 3);
			stream.close();
			dataTables[2] = new short[36 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data2"));	
			dataTables[2] = readShorts(stream,36* 3);
			stream.close();
			dataTables[3] = new short[12 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data3"));	
			dataTables[3] = readShorts(stream, 12 * 3);
			stream.close();
			dataTables[4] = new short[16 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data4"));	
			dataTables[4] = readShorts(stream, 16 * 3);
			stream.close();
			
			dataTables[5] = new short[8 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data5"));	
			
			dataTables[5] = readShorts(stream, 8 * 3);
			stream.close();
			stream = new DataInputStream(getClass().getResourceAsStream("/pal"));	
			renderer.palettes = new byte[8][];			
			for (i = 0; i < 8; i++) {
			renderer.palettes[i] = readBytes(stream,780);
			}
			stream.close();	
			
        }catch (Exception e) {e.printStackTrace();
			}
   
        renderer.init();
        canvas.reset();
		sinTable = loadResourceShorts("/sin", 256);
		cosTable = loadResourceBytes("/alt", 4096);
   }

	private int readRecord(String recordName, int defValue) {
		try { 
				         RecordStore rs = RecordStore.openRecordStore(recordName, true); 
						 RecordEnumeration re = rs.enumerateRecords(null, null, false);   
						 if (re.hasNextElement()) {    
							byte[] raw = re.nextRecord();               
							rs.closeRecordStore();         
							return ((raw[0] << 8) & 0xFF00) + (raw[1] & 0xFF);     
							}      
							rs.closeRecordStore(); 
							}
							catch (Exception e) { e.printStackTrace(); }    
							            return defValue; 
							           }
							

 public static void saveGame()
    {
        DataOutputStream dataOut = null;
        ByteArrayOutputStream bufOut = null;

        try {
            bufOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bufOut);

            // Save all of the variables
            dataOut.writeShort((short)level);
            for (int i = 0; i < 60; i++)
            {
                for (int j = 0; j < 13; j++)
                    dataOut.writeInt(saveEntities[i][j]);
            }
            dataOut.writeShort((short)savedSpawnX);
            dataOut.writeShort((short)savedSpawnY);
            for (int i = 0; i < 5; i++)
                dataOut.writeShort((short)savedScores[i]);
            dataOut.writeLong(savedStartTime);

            // Writing to RecordStore
            byte[] data = bufOut.toByteArray();

            RecordStore rs = RecordStore.openRecordStore("game", true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);

            rs.closeRecordStore();

            dataOut.close();
            dataOut = null;
            bufOut.close();
            bufOut = null;
		} catch (Exception e){}
        
    }

    public boolean loadGame()
    {
        DataInputStream dataIn = null;
        ByteArrayInputStream bufIn = null;

        try {
            // Reading the file from the RMS
            RecordStore rs = RecordStore.openRecordStore("game", true);
            if (rs.getNumRecords() > 0)
            {
                byte[] data = rs.getRecord(1);
                if (data != null)
                {
                    bufIn = new ByteArrayInputStream(data);
                    dataIn = new DataInputStream(bufIn);

                    // Reading all the variables
                    level = dataIn.readShort();
                    for (int i = 0; i < 60; i++)
                    {
                        for (int j = 0; j < 13; j++)
                            saveEntities[i][j] = dataIn.readInt();
                    }
                    savedSpawnX = dataIn.readShort();
                    savedSpawnY = dataIn.readShort();
                    for (int i = 0; i < 5; i++)
                        savedScores[i] = dataIn.readShort();
                    savedStartTime = dataIn.readLong();

                    dataIn.close();
                    dataIn = null;
                    bufIn.close();
                    bufIn = null;

                    rs.closeRecordStore();
                    return true;                    
                }
            }

            rs.closeRecordStore();
        } catch (Exception e) {}
        return false;
    }

	private void writeRecord(String name, int value) {
    byte[] barr = new byte[2];
    barr[0] = (byte)(value >> 8);
    barr[1] = (byte)(value);
    try {
        RecordStore.deleteRecordStore(name);
    }
    catch (Exception e) {  e.printStackTrace();      }
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
				            rs.addRecord(barr, 0, 2);       rs.closeRecordStore();
							} catch (Exception e) {            e.printStackTrace();        }
							    }

    private static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    public byte[] loadResourceBytes(String file, int length) {
        byte[] b = null;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
            b = readBytes(in, length);
            in.close();
        } catch (IOException e) {}
        return b;
    }
	
	private static short[] readShorts(DataInputStream stream, int length) throws IOException {
		short[] s;
		int i;

		s = new short[length];
		for (i = 0; i < length; i++){
			s[i] = stream.readShort();
		}
		return s;
	}

    private short[] loadResourceShorts(String file, int length) {
        short[] b = null;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
            b = readShorts(in, length);
			in.close();
        } catch (IOException e) {}
        return b;
    }
	
 public void startMainApp () throws MIDletStateChangeException {
			
		if (!isStarted) {
				gameThread = new Thread(this);

			gameThread.start();

		}
		isStarted = true; 
 }

    public void destroyMainApp (boolean unconditional) throws MIDletStateChangeException {
		}   
 
 public void pauseMainApp () {
	      stopSoundEffects();
		 redrawNeeded = true;
    }

    private void loadFrame(int frame, int palette)
    {
		// Frame 79 blocks this call, repainting every 10 ms, until the game state reaches 70.
		if (frame == 79) {
			gameState = 69;
			while (gameState != 70) {

				try {
					Thread.sleep(10);

				}
				catch (Exception e) {
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
			if (frame == 79) {
			try {
				GameCanvas.logoImage = Image.createImage("/fox.png");
				}
					catch (IOException e) {
			}
		}
			if (frame == 10) {
			try {
			GameCanvas.logoImage = Image.createImage("/indiagames.png");
			}		
				catch (IOException e) {
			}
		}
		renderer.makeFrame(frame, palette);
		
		// Only every fourth frame loaded forces an immediate repaint.
		if ((++canvas.loadProgress & 3) == 0) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
    }

    private void drawChar(int ch, int x, int y, int palette)
    {

 		int i;
		int flip = 0;
		if (ch >= 'A' && ch <= 'Z')
			i = ch - 'A';
		else if (ch >= '0' && ch <= '9')
			i = 26 + ch - '0';
		else if (ch == ':')
			i = 26 + 10;
		else if(ch == '\'')
			i = 26 + 10 + 1;
		else if(ch == '.')
			i = 26 + 10 + 2;
		else if(ch == '/')
			i = 26 + 10 + 3;
		else if(ch == '!')
			i = 26 + 10 + 4;
		else if(ch == '?')
			i = 26 + 10 + 5;
		else if(ch == '-')
			i = 26 + 10 + 6;
		else if(ch == ',')
			i = 26 + 10 + 7;
		else if(ch == '(')
			i = 26 + 10 + 9;
		else if(ch == ')') {
			i = 26 + 10 + 9;
			flip = 4;
		} else if(ch == '&') {
			i = 26 + 10 + 10;
			flip = 4;
		} else if(ch == '@')
			i = 26 + 10 + 8;
		else if(ch == '#')
			i = 26 + 10 + 11;
		else if(ch == '*')
			i = 26 + 10 + 12;
		else
			return;

		// Mirrored glyphs are shifted right to line up with the text
		if (flip != 0) {
			if (i == 26 + 10 + 9)
				x += 10;
			else
				x += 8;
		}

		renderer.drawSprite(renderer.originX +  (x), renderer.originY +
						(y), 104 + i, palette, flip);
    }
	
	public void drawText(String text, int x, int y, int align, int len) {
		int i;

		if (activeText == dialogTables[0]) {
			if (!GameCanvas.softKeysShown &&
					gameState != 20 &&
					gameState != 20 + 2 &&
					gameState != 55 &&
					gameState != 12+1) {
				if (align != 0)
					return;
				y = 190;
				switch (layoutMode) {
					case 1:
					case 2:
						y -= 20 + 5;
					break;
				}
			}
		}
		int xi = x;
		String inputToUpper = text.toUpperCase();
		
		for (i = 0; i < inputToUpper.length() && i < len; i++) {
			char ch = inputToUpper.charAt(i);
			if (ch == '\n') {
				xi = x;
				y += 10;
			} else {
				drawChar(ch, xi, y, align);
				xi += 8;
			}
		}

		// Draw cursor
		if ((activeText == dialogTables[0] ||
				activeText == dialogTables[12] ||
				activeText == dialogTables[6] ||
			 	activeText == dialogTables[4] || 
				activeText == dialogTables[1] ||
				activeText == dialogTables[11]) &&
				align == 0 &&
				gameState != 2*8+6 &&
				gameState != 20 &&
				gameState != 1*8+4 &&
				gameState != 1*8+3 &&
				gameState != 55)
		
			{
			try { 
				if ((actors[0][11] & 0x80) != 0)
					return;
			} catch(Exception e){}
			
			if (inputToUpper.startsWith("OK"))
				return;
			if ((activeText == dialogTables[6] ||
				activeText == dialogTables[11] ||
				activeText == dialogTables[12]) &&
				y < 50)
				return;
					
			renderer.drawSprite(
					renderer.originX + (x - 20), renderer.originY +
					 (y + 8 + 10), 75, 2, 0);
			renderer.drawSprite(
					renderer.originX + (x + inputToUpper.length() * 8 + 20)
					, renderer.originY + (y + 8 + 10), 75, 2, 4);
			}

	}
	   
	       
    /**
     * Which key slot holds each direction depends on layoutMode, as the rotated layouts turn the
     * keys with the screen.
     */
    public boolean isUpPressed()
    {
       switch (layoutMode) {
		   case 1:
				return canvas.keyStates[2];
		   case 2:
				return canvas.keyStates[5];
		   default:
				return canvas.keyStates[1];
		}
	}

  
    public boolean isRightPressed()
    {
        switch (layoutMode) {
		   case 1:
				return canvas.keyStates[1];
		   case 2:
				return canvas.keyStates[6];
		   default:
				return canvas.keyStates[5];
		}
  	}

   
    public boolean isDownPressed()
    {
    	switch (layoutMode) {
		   case 1:
				return canvas.keyStates[5];
		   case 2:
				return canvas.keyStates[2];
		   default:
				return canvas.keyStates[6];
		}
 	}
   
    public boolean isLeftPressed()
    {
       switch (layoutMode) {
		   case 1:
				return canvas.keyStates[6];
		   case 2:
				return canvas.keyStates[1];
		   default:
				return canvas.keyStates[2];
		}
   }
   
    public boolean isFirePressed()
    {  
       return canvas.keyStates[8];
    }
   
    public boolean isPausePressed() {
    	// Hiding the canvas sets redrawNeeded, so the first call after it reports a pause once and
    	// clears it.
    	if(redrawNeeded) {
    		redrawNeeded = false;
    		return true;
    	}
    	return canvas.keyStates[9+4];
    }



	private int readInput() {
		// No action flags are returned while attacking, animating, while frozen, during a
		// banner, after the level is complete, or when bit 8 of actor 0's field 11 is set.
		if (attackFlag || switchStep > -1 || frozen == 1 || bannerTimer > 0 || levelComplete) return 0;
		if ((actors[0][11] & 8) != 0) 
			return 0;
		// Each key takes one bit: up 1, right 2, down 4, left 8, fire 16, pause 32.
		return (isUpPressed() ? 1 : 0) | (isRightPressed() ? 2 : 0) | (isDownPressed() ? 4 : 0) | (isLeftPressed() ? 8 : 0) | (isFirePressed() ? 16 : 0) | (isPausePressed() ? 32 : 0);
	}

	/**
	 * Loads the title screen and menu.
	 */
	public void loadTitle() {
		canvas.loadProgress++;
		for (int i = 0; i < 80; i++) {
			loadFrame(i, 2);
		}
		for (int i = 80; i < 90; i++) {
			loadFrame(i, 2);
		}

		try {
			canvas.logoImage = Image.createImage("/title.png");
		} catch (IOException ioexception) {
		}

		bestLevel = readRecord("l", 0);
		cameraOffset = readRecord("s", 0);
		delay = readRecord("zz", 0);
		initScores();
		loadScores();
		initNearbyObjects();
		gameState = 7;
		// wait until the title screen reaches the sound option step
		while (levelNumber != 100) {
			if (gameState != 8) {
				canvas.repaint();
				canvas.serviceRepaints();
				continue;
			}
			musicOff = canvas.menuIndex != 0 ? 1 : 0;
			canvas.cursor = 0;
			break;
		}
		if (levelNumber != 100) {
	    	for (int i = 209; i <= 210; i++) 
	    		  loadFrame(i, 7);
	    	for (int i = 104; i < 153; i++)
	    		loadFrame(i, 1);
	    	loadFrame(254, 6);
	    	for (int i = 94; i < 96; i++)
	    		loadFrame(i, 5);
	    	for (int i = 96; i < 104; i++)
	    		loadFrame(i, 4);
	    	for (int i = 155; i < 191; i++) 
	    		loadFrame(i, 3);
			gameState = 9;
			canvas.cursor = 0;
			gameState = 9;
			layoutMode = 0;
			centerX = canvas.screenWidth >> 3;
			screenHeight = canvas.screenHeight >> 3;
			canvas.keyPressed(53);
		}

		// wait for the screen layout choice
		while (levelNumber != 100) {
			if (gameState != 10) {
				canvas.repaint();
				canvas.serviceRepaints();
				continue;
			}
			switch (canvas.cursor) {
			case 0:
				layoutMode = 0;
				break;

			case 1:
				layoutMode = 1;
				break;

			case 2:
				layoutMode = 2;
				break;
			}
			switch (layoutMode) {
			case 0:
				centerX = canvas.screenWidth >> 3;
				screenHeight = canvas.screenHeight >> 3;
				break;

			case 1:
			case 2:
				centerX = canvas.screenHeight >> 3;
				screenHeight = canvas.screenWidth >> 3;
				break;
			}
			break;
		}

		activeText = dialogTables[0];
		activeTextLength = activeText.length;
	}

	public void run() {
		loadTitle();
		while (levelNumber != 100) {
			if (levelNumber == 0) {
				try {
					final DataInputStream dis = new DataInputStream(getClass()
							.getResourceAsStream("/" + levelNumber));
					loadMap(dis);
					dis.close();
				} catch (final IOException ioexception) {
					ioexception.printStackTrace();
				}
			}
			if (levelNumber == 0)
				canvas.createHudBuffers();
			if (levelNumber == 0)
				renderer.resize(centerX, screenHeight, layoutMode);
			gameState = 15;
			System.gc();
			
			canvas.inGame = true;
			canvas.softKeysShown = false;		
			levelNumber = 0;
			activeSpriteCount = 1;
			currentSpawn = 0;
			
			runMainLoop();
			gameRandom = new Random(42L);
			inputs = new int[2];
			initPlayers();
			gameState = 100;
			redrawNeeded = false;
			while (levelNumber != 100)
				if (gameState == 12 && levelNumber >= 9) {
					this.nameCursor = 0;
					activeText = dialogTables[5];
					activeTextLength = activeText.length;
					continueFlag = 0;
					break;
				} else if (gameState != 11 && gameState != 12) {
					if (continueFlag != 1) {
						canvas.softKeysShown = false;
						while (levelNumber != 100 && !gameOver && levelNumber < 4) {
							playScene();
							if (gameState != 22) {
								gameState = 55;
								break;
							}
						}
						renderer.clear();
						// story text shown before the level starts
						while (levelNumber != 100) {
							if (gameState == 55 && levelNumber < 4) {
								if (helpTexts == null)
									initStoryText();
								int textTop = screenHeight - helpTexts[levelNumber].length - 5 << 2;		
								renderer.clear();
								if (isFirePressed()) {
									redrawNeeded = false;
									gameState = 56;
									break;
								}
								for (byte line = 0; line < helpTexts[levelNumber].length; line++)
									try {
										drawText(helpTexts[levelNumber][line], centerX - helpTexts[levelNumber][line].length() << 2, textTop + 12 * line, 1, 32);
									} catch (Exception exception) {
										System.out.println("error " + exception);
									}

								drawText(
												"OK",
												centerX - 2 << 2,
												(screenHeight - 2 << 3) + 2, 0,
												32);
								canvas.repaint();
								canvas.serviceRepaints();
							} else {
								break;
							}
						}
						if (continueFlag == 1) {
							renderer.resize(centerX, screenHeight, layoutMode);
							if (canvas.cursor == 1)
								activeText = dialogTables[0];
							else {
								nameCursor = 0;
								activeText = dialogTables[5];
							}
							activeTextLength = activeText.length;
							continueFlag = 0;
							break;
						}
						int stepValue = 0;
						initBullets();
						initSpriteQueue();
						if (gameOver || levelNumber < 4) {
							final byte savedState = gameState;
							for (int step = 0; step < 5; step++) {
								canvas.softKeysShown = false;
								gameState = 13;
								renderer.clear();
								drawText("Loading..", centerX - 9 << 2,
										screenHeight - 2 - 1 << 2, 1, 32);
								canvas.repaint();
								canvas.serviceRepaints();
								try {
									Thread.sleep(60L);
								} catch (Exception exception1) {
								}
							}
							gameState = savedState;
						}
						
						canvas.softKeysShown = true;
						try {
							final DataInputStream dis = new DataInputStream(
									getClass().getResourceAsStream(
											"/"
													+ Integer
															.toHexString(levelNumber)));
							loadMap(dis);
							if (levelNumber < 4) {
								if (bestLevel < levelNumber) {
									bestLevel = levelNumber;
									writeRecord("l", levelNumber);
								}
								startTime = System.currentTimeMillis();
							}

							resetGame();
							spawnX = dis.readShort() << 3;
							spawnY = dis.readShort() << 3;
							boundLeft = dis.readShort() << 3;
							boundTop = dis.readShort() << 3;
							boundRight = dis.readShort() << 3;
							boundBottom = dis.readShort() << 3;
							if (exitRequested == 1) {
								resetGame();
								exitRequested = 0;
							}
							footerText = dis.readUTF();
							int entityCount = dis.readUnsignedByte();
							initMap();
							int slot = 0;
							
							for (int index = 0; index < entityCount; index++) {
								final int entity[] = entities[index];
								int type = dis.readUnsignedByte();
								int x = dis.readShort();
								int y = dis.readShort();
								entity[0] = type;
								if (type != 3) {
									entity[2] = x << 3;
									entity[3] = y << 3;
								} else {
									entity[2] = x;
									entity[3] = y;
									x >>= 3;
									y >>= 3;
								}
								// area covered by the entity, in map cells scaled by 8
								int left = 0;
								int top = 0;
								int right = 0;
								int bottom = 0;
								switch (type) {
								case 0:
									entity[4] = dis.readUnsignedByte();
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y;
									break;

								case 1:
								{
									int spanX = dis.readUnsignedByte();
									int spanY = dis.readUnsignedByte();
									entity[5] = spanX << 4;
									entity[6] = spanY << 4;
									entity[7] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[6] + 1);
									left = x - 1 - 16 - 8;
									top = y - 1;
									right = x + spanX + 16 + 8;
									bottom = y + spanY + 16 + 8;
									break;
								}

								case 3:
								case 28:
									left = x - 2;
									top = y;
									right = x + 1;
									bottom = y + 3;
									break;

								case 7:
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = gameRandom.nextInt() & 1;
									entity[10] = extra;
									left = x - 6;
									top = y - 4;
									right = x + span + 6;
									bottom = y - 1;
									break;
								}

								case 9:
								{
									int span = dis.readUnsignedByte();
									entity[5] = span << 11;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[10] = gameRandom.nextInt() & 1;
									left = x - 4;
									top = y - 4;
									right = x + span + 3;
									bottom = y + 6;
									break;
								}

								case 26:
								{
									int span = dis.readUnsignedByte();
									entity[10] = 1;
									entity[6] = entity[2] + 50;
									entity[7] = entity[3] - 50;
									left = x - 6 - 5;
									top = y - 6;
									right = x + span + 5 + 16;
									bottom = y + 3;
									break;
								}

								case 19:
								{
									int span = dis.readUnsignedByte();
									entity[10] = 0;
									entity[6] = entity[2] - 50;
									entity[7] = entity[3] - 50;
									left = x - 6;
									top = y - 6;
									right = x + span + 5;
									bottom = y + 3;
									break;
								}

								case 23:
								{
									int span = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = gameRandom.nextInt() & 1;
									left = x;
									top = y - 4;
									right = x + span + 6;
									bottom = y - 1;
									break;
								}

								case 24:
								case 25:
									entity[4] = dis.readUnsignedByte();
									entity[6] = -40;
									entity[7] = -40;
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y;
									break;

								case 6:
								{
									int value = dis.readUnsignedByte();
									entity[5] = value;
									left = x - 2;
									top = y - 3;
									right = x + 1;
									bottom = y - 1;
									break;
								}

								case 11:
								case 21:
									left = x - 1;
									top = y;
									right = x;
									bottom = y + 2;
									break;

								case 16:
									entity[4] = dis.readUnsignedByte();
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y + 8;
									break;

								case 17:
									entity[11] = dis.readUnsignedByte();
									left = x - 1;
									top = y - 1;
									right = x;
									bottom = y;
									break;

								case 2:
								case 12:
								case 20:
								case 27:
								case 29:
								{
									int span = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = (gameRandom.nextInt() & 0x7fffffff)
											% (entity[5] + 1);
									entity[8] = gameRandom.nextInt() & 1;
									left = x - 7;
									top = y - 4;
									right = x + span + 6;
									bottom = y - 1;
									break;
								}

								case 13:
								{
									int value = dis.readUnsignedByte();
									entity[2] += 4;
									entity[3] += 4;
									entity[5] = value;
									left = x - 10;
									top = y - 2;
									right = x + 10;
									bottom = y + 10;
									break;
								}

								case 14:
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = extra << 3;
									left = x - 2;
									top = y;
									right = x + span + 1;
									bottom = y;
									break;
								}

								case 4:
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = extra << 3;
									left = x - 2;
									top = y;
									right = x + span + 1;
									bottom = y;
									break;
								}

								case 5:
								{
									int span = dis.readUnsignedByte();
									int extra = dis.readUnsignedByte();
									entity[5] = span << 3;
									entity[6] = extra << 3;
									left = x - 2;
									top = y;
									right = x + 1;
									bottom = y + span;
									break;
								}
								}

								int startCol = left >> 3;
								int startRow = top >> 3;
								int endCol = right >> 3;
								int endRow = bottom >> 3;

								if (startCol < 0)
									startCol = 0;
								if (startRow < 0)
									startRow = 0;
								if (endCol >= mapCols)
									endCol = mapCols - 1;

								if (endRow >= mapRows)
									endRow = mapRows - 1;
								// link the entity into the list of every map cell it covers
								int positionInLevelData = startCol + startRow
										* mapCols;
								int cellCount = 0;
								for (int row = startRow; row <= endRow; row++) {
									for (int col = startCol; col <= endCol; col++) {
										cellCount++;
										cachedFlags[slot] = (byte) index;

										cachedTiles[slot] = levelData[positionInLevelData];
										levelData[positionInLevelData] = (short) slot++;
										positionInLevelData++;
									}

									positionInLevelData += mapCols
											- ((endCol - startCol) + 1);
								}

							}

							if (gameOver) {
								loadGame();
								restoreState();
							}
							resetActors();
							if (gameOver)
								gameOver = false;
							saveState(spawnX, spawnY);
							saveGame();
							dis.close();
						} catch (IOException ioexception1) {
							ioexception1.printStackTrace();
						}
						
						renderer.resize(centerX, screenHeight - 2,
								layoutMode);
						animTicks = 0;
						cameraY = 0;
						int stepOffset = -16;
						renderer.setOffset(actors[currentSpawn][0] - centerX * 4,
								actors[currentSpawn][1]
										- (screenHeight - 2) * 4 - 16);
						int spawnActor[] = actors[currentSpawn];
						levelComplete = false;
						while ((!levelComplete
								|| canvas.speed < 8
								|| bannerTimer < 60
								&& bannerTimer > 0)
								&& levelNumber != 100 && gameState != 1) {
							if (gameState != 11 && gameState != 12) {
								Result result = updateAndDraw(stepValue, stepOffset);
								stepValue = result.tick;
								stepOffset = result.lastTick;
								continue;
							}
							// paused: keep repainting until play resumes
							while (gameState == 11 || gameState == 12) {
								redrawNeeded = false;
								canvas.repaint();
								canvas.serviceRepaints();
							}
						}
						if (actors[currentSpawn][5] == 0)
							break;
						if (exitRequested == 1) {
							levelNumber += 4;
							continue;
						}
						if (exitRequested == 2) {
							levelNumber = subState;
							continue;
						}
						if (levelNumber >= 4 && levelNumber != 7
								&& levelComplete) {
							levelNumber -= 4;
							levelNumber++;
						}
						if (levelNumber == 7 && levelComplete) {
							stopSoundEffects();
							levelNumber = 8;
						}
						while (levelNumber == 8 && continueFlag == 0
								&& levelNumber != 100)
							playIntro();
						while (levelNumber == 9) {
							gameState = 12;
							canvas.repaint();
							canvas.serviceRepaints();
						}
						continue;
					}
					renderer.resize(centerX, screenHeight, layoutMode);
					if (canvas.cursor == 1)
						activeText = dialogTables[0];
					else {
						nameCursor = 0;
						activeText = dialogTables[5];
					}

					activeTextLength = activeText.length;
					continueFlag = 0;
					break;
				}
			if (continueFlag == 1) {
				renderer.resize(centerX, screenHeight, layoutMode);
				activeText = dialogTables[0];
				activeTextLength = activeText.length;
			}
		}

	}

	public void pauseApp() {
		if (!VservManager.startMainApp) {
			return;
		} else {
			pauseMainApp();
		}
	}

	public void destroyApp(boolean flag) throws MIDletStateChangeException {
		destroyMainApp(flag);
	}

	public void constructorMainApp() {
		exitRequested = 0;
		subState = 0;
		frozen = 0;
		levelComplete = false;
		bannerTimer = 0;
		nameCursor = 0;		
		moveDeltas = new byte[] { 0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1 };
		canvas = new GameCanvas(this);
		initStoryText();
		Display.getDisplay(this).setCurrent(canvas);
		initGame();
	}

	protected void startApp() throws MIDletStateChangeException {
		if (VservManager.startMainApp) {
			startMainApp();
		} else {
			if (isStartInstanceRunning) {
				return;
			} else {
				isStartInstanceRunning = true;
				configHashTable = new Hashtable();
				configHashTable.put("appId", "YOUR_APP_ID");
				new VservManager(this, configHashTable).showAtStart();
			}
		}

	}


}
