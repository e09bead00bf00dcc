import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable
{

	public static boolean gameOver = false;
	public static boolean gameOver2 = false;
	public static int eventFlag = 0;
	public static int actionTimer = 0;
	public static int selectedItem = 0;
	public static int gridSize = 8;
	public static byte attackTimer = 0;
	public static byte hintVisible = 0;
	public static int frameBase = 0;
	public static int checkpointIndex = -1;
	public static int bonus = 0;
	public static boolean attacking;
	public static boolean dirty;
	public static int groundTimer = 0;
	public static byte keyFlag = 0;
	public static byte animState = -1;
	public static int boundLeft;
	public static int boundRight;
	public static int boundBottom;
	public static int dialogChoice = 0;

	public byte frameRate;
	public byte subState;
	public byte exitRequested;

	public static int delay;
	public static Sound[] m_soundEffect = new Sound[11];

	// event queue (8 slots)
	private static int[][] bullets;
	private static byte[] eventSlots;
	private static int eventHead;
	private static int eventTail;

	public boolean redrawNeeded;
	public static byte gameState = 0;
	public static byte continueFlag = 0;
	public static int pauseFrames = 0;
	public short bannerTimer;
	public static byte gameMode = 0;
	public static long startTime = 0;
	private static short[][] frameTable;
	public static long elapsedTime2 = 0;
	public static short animIndex = -1;
	public static String currentLabel;
	public static long elapsedTime = 0;
	public static String[][] m_dialogText;

	// scores
	public String[] labels;
	public long[] highScores;
	public int nameCursor;

	// sprite queue (32 slots)
	private static int[][] items;
	private static byte[] spriteOrder;
	private static int rowCount;
	private static int colCount;

	private static int mapCols;
	private static int mapRows;
	private static short[] levelData;
	private static short[] cache;
	private static byte[] cachedTiles;

	// current level entities
	private static int[][] entities;

	// saved level
	private static int[][] saveEntities;
	private static int savedSpawnX = 0;
	private static int savedSpawnY = 0;
	private static int level = 0;
	private static int[] savedScores = new int[5];
	private static long savedStartTime = 0;

	private static byte bossActive;
	public static byte airState;
	public static short attackTimer2 = -1;
	private byte[] moveDeltas;
	private static int activeSpriteCount;
	private static int cameraOffset;
	public static int[][] actors;
	private static int mapWidth;
	private static int groundRow;
	private int spawnCount;
	private int spawnThreshold;
	private int[] activeSprites;
	private static short[] frameOffsets;
	private static byte[] frameFlags;
	private static final byte[] sineTable =
	{
			0, 25, 51, 76, 100, 123, -112, -92, -74, -58, -44, -31, -21, -13, -7, -3
	};
	private static Thread gameThread;
	public static SpriteRenderer renderer;
	private static GameCanvas canvas;
	private boolean running;
	public boolean started;
	public static String[][] dialogRows;
	public static final String[] menuItems =
	{
			"GAME PAUSED", "", "", "RESUME", "SOUND", "MENU"
	};
	public static int m_musicOn;
	private static int bestLevel;
	private static int timeOut;
	private static Random rng;
	private static Random effectRng;
	public static String[] menuText;
	private static int currentLine;
	public static int levelNumber;
	private static int spawnX;
	private static int spawnY;
	public static int centerX;
	public static int blinkFrame;
	public static int screenHeight;
	public static int layoutMode;
	private static String footerText;
	private static int cameraPos;
	private static int cameraY;
	private static int[] pictureIds;
	public int lastKey;
	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;

	public static Sound loadSound(MIDlet midlet, String path, byte data[]) throws Exception
	{
		// A single read call, so the returned count becomes the clip length. The data buffer must
		// be at least as large as the resource.
		DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
		// keep only the bytes actually read
		byte[] soundData = new byte[dataInputStream.read(data)];
		System.arraycopy(data, 0, soundData, 0, soundData.length);

		Sound sound = new Sound(soundData, 1);
		dataInputStream.close();
		return sound;
	}

	public static void playSound(int i, int loop)
	{

		// Any nonzero m_musicOn mutes all effects.
		if (m_musicOn != 0)
		{
			return;
		}

		int loops = 1;

		// Indices 0 to 3 are never played here, and stopSoundEffects also starts at 4.
		if (i >= 0 && i <= 3)
		{
			return;
		}

		// Gain is not set on platforms whose name starts with "Nokia765".
		if (!System.getProperty("microedition.platform").startsWith("Nokia765"))
		{
			m_soundEffect[i].setGain(255);
		}

		stopSoundEffects();
		m_soundEffect[i].play(loops);

	}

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

	public void initStoryText()
	{
		m_dialogText = new String[][]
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

	public void updateScore(boolean isPlay)
	{
		SOTMApp.elapsedTime = System.currentTimeMillis();

		// Seconds under 10 within the minute get a leading zero, e.g. 65 s gives "1:05" and 75 s
		// gives "1:15".
		if ((elapsedTime - startTime) / 1000 % (long) 60 < 10)
		{
			currentLabel = ((SOTMApp.elapsedTime - startTime) / 1000) / 60 + ":0" + ((SOTMApp.elapsedTime - startTime) / 1000) % 60;

		}
		else
		{
			currentLabel = ((SOTMApp.elapsedTime - startTime) / 1000) / 60 + ":" + ((SOTMApp.elapsedTime - startTime) / 1000) % 60;
		}

		// Time bonus counts down from 500 seconds and is clamped at 0, so after 500 s it adds
		// nothing.
		int lteredTime = (int) (500 - (((SOTMApp.elapsedTime - startTime) / 1000)));

		if (lteredTime < 0)
		{
			lteredTime = 0;
		}
		if (!isPlay)
		{
			// When not in play, this cancels the lives term below: -lives*100 + lives*100 = 0.
			// Only the field 6 term and the bonus then count.
			lteredTime = -actors[0][4] * 100;
		}

		// Worked example: 200 s left, 3 lives, field 6 = 2, bonus 50 gives 200 + 200 + 50 + 300 =
		// 750, added to the score in field 8.
		int total = (int) (lteredTime + (actors[0][6] * 100) + bonus + (actors[0][4] * 100));
		actors[0][8] += total;

	}

	public void initScores()
	{
		labels = new String[] {"AAAA", "BBBB", "CCCC", "DDDD", "EEEE"}
		   ;
		highScores = new long[] {0, 0, 0, 0, 0};
	}

	public byte findScoreRank()
	{

		// A score of 0 never ranks.
		if (actors[0][8] == 0)
		{
			return 0;
		}

		for (byte i = 0; i < 5; i++)
		{
			// Strictly greater, so a tie with a listed score ranks below it. Entries from i down
			// shift one place and the last drops off. nameCursor marks where the new name goes;
			// the score itself is not written here.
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

	public void loadScores()
	{
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("scores", true);
			if (rs.getNumRecords() > 0)
			{
				// Record 1 is the first id RecordStore assigns, so the single record written by
				// saveScores is read back here.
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
				// Stays inside the getNumRecords check; when a record exists dis is non-null, and
				// any failure is swallowed by the catch, keeping the default table.
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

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
			// The first save adds record 1 and later saves overwrite it, so the store never holds
			// more than one record.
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

	private static void initEventQueue()
	{
		bullets = new int[8][7];
		eventSlots = new byte[8];

		eventHead = 0;
		eventTail = 0;

		for (int j = 0; j < 8; j++)
		{
			eventSlots[j] = (byte) j;
		}

	}

	private static void queueEvent(int action, int x, int y, int fallSpeed, int vx, int vy, int index)
	{

		playSound(7, 1);
		playSound(10, 1);

		// Drops the event when all 8 slots are live (head is 8 ahead of tail) rather than
		// overwriting a live one.
		if (eventHead >= eventTail + 8)
		{
			return;
		}

		// Ring of 8 free-slot indices: eventHead counts allocations and eventTail counts frees, so
		// head - tail is the number of live slots. "& 8 - 1" parses as "& 7", because subtraction
		// binds tighter than &, so the index wraps without a modulo. The sounds play before the
		// capacity check, so they sound even when the event is dropped.
		int[] bullet = bullets[eventSlots[(eventHead++ & 8 - 1)]];

		bullet[0] = action;
		bullet[1] = x;
		bullet[2] = y;
		bullet[3] = fallSpeed;
		bullet[4] = vx;
		bullet[5] = vy;
		bullet[6] = index;
	}

	private static void queueEvent(int effectId, int startX, int startY, int radius, int maxRadius, int speedX)
	{
		queueEvent(effectId, startX, startY, radius, maxRadius, speedX, 0);
	}

	private static void freeEventSlot(int idx)
	{
		bullets[idx][0] = 0;
		// Returns slot idx to the free ring; clearing field 0 marks the bullet inactive. Freeing a
		// slot twice would queue it twice and let two events share it.
		eventSlots[(eventTail++ & 8 - 1)] = (byte) idx;
	}

	private static void initSpriteQueue()
	{
		items = new int[32][6];

		spriteOrder = new byte[32];

		rowCount = 0;
		colCount = 0;

		for (int i = 0; i < 32; i++)
		{
			spriteOrder[i] = (byte) i;
		}

	}

	private static void addSprite(int type, int x, int y, int vx, int vy, int life)
	{

		// Full queue: the sprite is silently dropped.
		if (rowCount >= colCount + 32)
		{
			return;
		}

		// Same scheme as the event queue with 32 slots: "& 32 - 1" is "& 31", and rowCount -
		// colCount is the number of live sprites.
		int[] slot = items[(spriteOrder[(rowCount++ & 32 - 1)])];

		slot[0] = type;
		slot[1] = x;
		slot[2] = y;
		slot[3] = vx;
		slot[4] = vy;
		slot[5] = life;
	}

	private static void addSprite(int type, int x, int y, int vx)
	{
		addSprite(type, x, y, vx, 0, 0);
	}

	private static void freeSprite(int idx)
	{
		items[idx][0] = 0;
		// Freed index goes back into the ring at colCount; clearing type 0 marks the sprite
		// unused.
		spriteOrder[colCount++ & 32 - 1] = (byte) idx;

	}

	private void initMap()
	{
		mapCols = mapWidth >> 3;
		mapRows = groundRow >> 3;

		levelData = new short[(mapCols * mapRows)];

		for (int i = 0; i < mapCols * mapRows; i++)
		{
			levelData[i] = -1;
		}

		cache = new short[512];
		cachedTiles = new byte[512];
		entities = new int[60][13];

	}

	private void saveState(int spawnX, int spawnY)
	{
		level = levelNumber;
		saveEntities = new int[60][13];

		for (int i = 0; i < 60; i++)
		{
			// Types 24 and 25 are saved with fields 6 and 7 set to -40 and field 11 cleared; all
			// other entities are copied as they are.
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
		// Stores elapsed play time rather than a timestamp, so restoreState can rebase startTime
		// and the clock resumes without counting the time since the save.
		savedStartTime = System.currentTimeMillis() - startTime;
	}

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

	private void initPlayers()
	{
		GameCanvas.stateFlags = new byte[] {0, 0, 0, 0, 0, 0};

		actors = new int[activeSpriteCount][13];
		for (int i = 0; i < actors.length; i++)
		{
			actors[i][5] = 3;
		}
	}

	public void resetActors()
	{

		animState = -1;
		for (int i = 0; i < actors.length; i++)
		{
			// Actors are spaced 32 pixels apart to the right of the spawn point.
			actors[i][0] = spawnX + (32 * i); // x
			actors[i][1] = spawnY; // y
			actors[i][2] = 0; // x speed
			actors[i][3] = 0; // y speed
			actors[i][9] = 0;
			actors[i][10] = 0;
			actors[i][11] = 24; // flags
			// From level 4 on, or after game over, the loop exits after positioning only the first
			// actor, so lives, fields 6 and 7 and bonus carry over.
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

	private void jumpActor(int idx, int intensity, boolean isRight)
	{

		if (attacking || hintVisible == 1)
		{
			return;
		}

		// Flag 8 means already knocked back; it blocks further hits until it is cleared.
		if ((actors[idx][11] & 8) != 0)
		{
			return;
		}

		actors[idx][9] = intensity;

		attackTimer = 0;
		dirty = false;
		actionTimer = 0;

		if (airState == 1)
		{
			attackTimer2 = -1;
			airState = 0;
		}

		actors[idx][4]--;
		if (actors[idx][4] > 0)
		{
			playSound(8, 1);
			// Knockback velocities look like 8.8 fixed point: 768 = 3.0 horizontally and -1280 =
			// -5.0, which is upward.
			actors[idx][2] = (isRight) ? 768 : -768;
			actors[idx][3] = -1280;
			actors[idx][11] |= 8;
			// -17 clears bit 16 and keeps all other flags.
			actors[idx][11] &= -17;
		}
		else
		{
			// out of lives
			playSound(9, 1);
			// This six-argument call sets type 8, x 0, y to the pixel x shifted left 8, vx to the
			// pixel y shifted left 8, vy to idx and life to -1280.
			addSprite(8, 0, actors[idx][0] << 8, actors[idx][1] << 8, idx, -1280);
		}

	}

	private void loadMap(DataInputStream in)
	{
		try
		{
			// Releases the old tile array before allocating the new one, which keeps peak heap use
			// lower.
			renderer.tiles = null;
			System.gc();

			// The header holds log2 sizes: a byte of 6 means 64 tiles. The tile data follows row
			// by row as shorts.
			mapWidth = (short) (1 << (int) in.readUnsignedByte());
			groundRow = (short) (1 << (int) in.readUnsignedByte());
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

	public void resetGame()
	{
		eventFlag = 0;
		hintVisible = 0;
		eventFlag = 0;
		attacking = false;
		airState = 0;
		attackTimer = 0;
		bannerTimer = 0;
		actionTimer = 0;
		dirty = false;
		bossActive = 0;
	}

	// 65535 outside the map, 65534 above it
	private int getTile(int x, int y)
	{
		// Bounds are in pixels; 8-pixel tiles, so x >> 3 selects the column.
		if (x < 0 || x >= (mapWidth << 3) || y >= (groundRow << 3))
		{
			return 65535;
		}
		if (y < 0)
		{
			return 65534;
		}

		int tileIndex = x >> 3;
		tileIndex += ((y >> 3) * mapWidth);

		return renderer.tiles[tileIndex];
	}

}
