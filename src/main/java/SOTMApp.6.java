import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable
{
    public static boolean activeFlag = false;
    public static boolean pendingFlag = false;
    public static byte menuState = 0;
    public static boolean toggleFlag;
    public static boolean dirty;
    public static byte selection = 0;
    public static byte selectedIndex = -1;
    public byte mode;
    public byte option;
    public static int layoutMode;
    public static Sound[] sounds = new Sound[11];
    private static byte[] soundBuffer;
    public static byte gameState = 0;
    public short counter;
    public static byte phase = 0;
    private static short[][] dataTables;
    public static long startTime = 0L;
    public static long lastTime = 0L;
    public static String[][] textTables;
    public String[] textLines;
    public long[] timeStamps;
    private static int[][] grid;
    private static int cursor;
    private static int count;
    private static int total;
    private static short[] shortData;
    private static byte[] byteData;
    private static int[][] objects;
    private static int[][] savedEntities;
    private static int frameSkip = 0;
    private static int lives = 0;
    private static int level = 0;
    private static int[] bestTimes = new int[5];
    private static long savedElapsed = 0L;
    private static byte soundMode;
    public static int[][] actors;
    private static int mapWidth;
    private int nearbyCount;
    private int[] nearbyObjects;
    private static short[] sinTable;
    private static byte[] cosTable;
    // First quarter of a 0..256 sine wave, stored as unsigned bytes
    private static final byte[] rampTable = {0, 25, 51, 76, 100, 123, -112, -92, -74, -58, -44, -31, -21, -13, -7, -3};
    private static Thread gameThread;
    public static SpriteRenderer renderer;
    private static GameCanvas canvas;
    private boolean isStarted;
    public boolean redraw;
    public static String[][] dialogTables;
    private static int tick;
    private static Random random;
    public static String[] activeText;
    public static int levelNumber;
    private static int step;

    /**
     * x and y are tile coordinates; the redraw area is 8 by 16 pixels starting a tile above.
     */
    private void getTileAt(int x, int y, int tile)
    {
        renderer.tiles[x + y * mapWidth] = (short)tile;
        renderer.markDirty(x * 8, (y * 8) - 8, 8, 4 << 2);
        addSprite(3, random.nextInt() & 2, (x * 8), (y * 8) + (4 << 2));
    }
	
	/**
	 * Replaces the run of `from` tiles through the given pixel point: first rightward including
	 * the start tile, then leftward from the one before it. Each run stops at the first tile that
	 * differs.
	 */
	private void moveEntities(int x, int y, int from, int to)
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
		 // Redraw covers from the left end of the run across |seg| + seg2 tiles, starting 8 pixels
		 // above.
		 renderer.markDirty(x + seg * 8, y - 8, (Math.abs(seg) + seg2) * 8, 3 << 3);
			dirty = false;
	}

    private void initNearbyObjects()
    {
        nearbyObjects = new int[16];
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
        // A quarter turn is 256 steps, so cosine is the sine shifted ahead by 256.
        return sin(angle + 256);
    }

    /**
     * Tiles 65535 and 65534 count as a full column of 8.
     */
    private int columnHeight(int x, int y, int side)
    {
        int tile = mapTile(x, y);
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

    /**
     * Tiles 507 and 508 block only downward or level movement; when moving up they report a full
     * 8.
     */
    private int floorOffset(int t, int x, int y, int dy)
    {
        int tile = mapTile(x, y);
        if (tile != 507 && tile != 508 || dy >= 0) {
            if (tile != 65534 && tile != 65535) {
                return surfaceOffset(t, x, y, dy);
            }
            return 0;
        }
        return 8;
    }

    /**
     * Platform objects near the point are tested before the tile map, so a platform standing over
     * ground wins.
     */
    private int surfaceOffset(int t, int x, int y, int dy)
    {
        for (int k = 0; k < nearbyCount; k++) {
            int[] obj = objects[nearbyObjects[k]];
            switch (obj[0]) {
                case 3:
                    if (x >= obj[2] - 12 && x <= obj[2] + 12 && y >= obj[3] - 6 && y <= obj[3] + 2) {
                        if (dy < 0) {
                            return 8;
                        }
                        // Distance from y down to the platform top; when moving up (dy < 0) it
                        // returns 8 so the object can pass through from below.
                        return obj[3] - y;
                    }
                    break;
                case 4:
                case 14:
                    {
                        // Type 4 and 14 platforms slide sideways, so the hit box moves with the
                        // current shift.
                        int shift = oscillate(t, obj[5], obj[6]);
                        if (x >= obj[2] + shift - 14 && x <= obj[2] + shift + 14 && y >= obj[3] - 8 && y <= obj[3]) {
                            return obj[3] - y;
                        }
                        break;
                    }
                case 5:
                    {
                        // Type 5 platforms move vertically, so both the box and the returned top
                        // follow the shift.
                        int shift = oscillate(t, obj[5], obj[6]);
                        if (x >= obj[2] - 14 && x <= obj[2] + 14 && y >= obj[3] + shift - 8 && y <= obj[3] + shift) {
                            return obj[3] + shift - y;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // The column value packs the surface height in the high nibble and a row limit in the low
        // nibble.
        int height = columnHeight(x, y, 0);
        int top = height >> 4;
        int row = y & 7;
        // When the row lies past this tile's limit, the surface is read from the tile below, plus
        // 8 for the tile step.
        if (row >= (height & 0xf)) {
            return (columnHeight(x, y + 8, 1) >> 4) + 8 - row;
        }
        // A zero height may mean the surface continues from the tile above; a low nibble of 8
        // there marks that case.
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

    /**
     * Returns 3 for tiles that are not slopes; bit 0x8000 marks a mirrored tile and flips the
     * sign.
     */
    private int slopeAt(int x, int y)
    {
        int tile = mapTile(x, y);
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

    /**
     * Movement of the oscillation during the last tick, used to carry whatever rides on it.
     */
    private int oscillationDelta(int t, int range, int phaseOffset)
    {
        return oscillate(t, range, phaseOffset) - oscillate(t - 1, range, phaseOffset);
    }

    /**
     * One swing lasts 132 ticks, with pos stepping every second tick through 0..65: up the ramp,
     * held at 256 for pos 16..17, back down, then the same shape negated.
     */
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
            // Mirrors the ramp so the value falls from 255 back toward 0 as pos nears 34.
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
    private int oscillate(int t, int range, int phaseOffset)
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
		savedEntities = new int[60][13];
       
        try {
			int i;

			// Sounds start at index 4; one that fails to load stays null without stopping the
			// others.
			for (i = 4; i < sounds.length; i++) {
			        try {
							byte[] b = new byte[1000];
							sounds[i]= loadSound(this,"thm" + i + ".ott",b);
				  }
				  catch(Exception e) {
					  System.out.println(" Error ott sounds");       
					  
				}
			}
			renderer.tileImage = Image.createImage("/til.png");
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/spr"));
			// Each frame stores width and height in its first two bytes, then w*h + 58 more bytes
			// read from the stream.
			renderer.frames = new byte[266][];
			for (i = 0; i < 266; i++) {
				int w = in.readUnsignedByte();
				int h = in.readUnsignedByte();
				renderer.frames[i] = new byte[w * h + 60];
				renderer.frames[i][0] = (byte)w;
				renderer.frames[i][1] = (byte)h;
				in.readFully(renderer.frames[i], 2, w * h + 60 - 2);
			}
			in.close();
			dataTables = new short[6][3];
		
			dataTables[0] = new short[45];
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data0"));	
       
			dataTables[0] = readShorts(stream, 45);
			
			dataTables[1] = new short[51];
			stream = new DataInputStream(getClass().getResourceAsStream("/data1"));	
			dataTables[1] = readShorts(stream, 17 * 3);
			dataTables[2] = new short[36 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data2"));	
			dataTables[2] = readShorts(stream,36* 3);
			dataTables[3] = new short[12 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data3"));	
			dataTables[3] = readShorts(stream, 12 * 3);
			dataTables[4] = new short[16 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data4"));	
			dataTables[4] = readShorts(stream, 16 * 3);
			
			dataTables[5] = new short[8 * 3];
			stream = new DataInputStream(getClass().getResourceAsStream("/data5"));	
			
			dataTables[5] = readShorts(stream, 8 * 3);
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

	/**
	 * Reads a two-byte big-endian value written by writeRecord; defValue is returned when the
	 * store is empty or opening fails.
	 */
	private int loadHighScore(String recordName, int defValue) {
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
							

 /**
  * Record layout: level, 60x13 ints of entities, frameSkip, lives, five best times, elapsed time.
  * loadGame must read in the same order.
  */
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
                    dataOut.writeInt(savedEntities[i][j]);
            }
            dataOut.writeShort((short)frameSkip);
            dataOut.writeShort((short)lives);
            for (int i = 0; i < 5; i++)
                dataOut.writeShort((short)bestTimes[i]);
            dataOut.writeLong(savedElapsed);

            // Writing to RecordStore
            byte[] data = bufOut.toByteArray();

            RecordStore rs = RecordStore.openRecordStore("game", true);
            // The first save adds the record; later saves overwrite record 1.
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

    /**
     * Returns false when no save exists or any read fails; fields already read stay changed.
     */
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
                            savedEntities[i][j] = dataIn.readInt();
                    }
                    frameSkip = dataIn.readShort();
                    lives = dataIn.readShort();
                    for (int i = 0; i < 5; i++)
                        bestTimes[i] = dataIn.readShort();
                    savedElapsed = dataIn.readLong();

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

	private void writeRecord(String name, int score) {
    byte[] barr = new byte[2];
    barr[0] = (byte)(score >> 8);
    barr[1] = (byte)(score);
    try {
        // Deleting first keeps a single record in the store; the failure raised when it does not
        // yet exist is only logged.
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
	
 /**
  * The game thread is created only once, even when the app is resumed.
  */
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
		 redraw = true;
    }

    private void handleKey(int keyCode, int type)
    {
		// Key 79 blocks this call, repainting every 10 ms, until the game state reaches 70.
		if (keyCode == 79) {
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
			if (keyCode == 79) {
			try {
				GameCanvas.logoImage = Image.createImage("/fox.png");
				}
					catch (IOException e) {
			}
		}
			if (keyCode == 10) {
			try {
			GameCanvas.logoImage = Image.createImage("/indiagames.png");
			}		
				catch (IOException e) {
			}
		}
		renderer.onKey(keyCode, type);
		
		// Only every fourth key event forces an immediate repaint.
		if ((++canvas.keyFlag & 3) == 0) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
    }

    /**
     * Letters and digits map to glyphs 0..35 and the listed punctuation follows them; other
     * characters draw nothing.
     */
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
			// ')' reuses the '(' glyph mirrored (flip 4).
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

		renderer.drawFrame(renderer.originX +  (x), renderer.originY +
						(y), 104 + i, palette, flip);
    }
	
	public void drawText(String text, int x, int y, int align, int len) {
		int i;

		// Main menu items are forced to the bottom line when the soft keys are hidden; items with
		// a non-zero align are then not drawn.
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
		
		// At most len characters are drawn; a newline returns to x and moves down 10 pixels.
		// Characters with no glyph still take up 8 pixels.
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
			
			// No arrows beside "OK" items or near the top of these screens.
			if (inputToUpper.startsWith("OK"))
				return;
			if ((activeText == dialogTables[6] ||
				activeText == dialogTables[11] ||
				activeText == dialogTables[12]) &&
				y < 50)
				return;
					
			// Arrow glyph 75 drawn on each side of the item, the right one mirrored.
			renderer.drawFrame(
					renderer.originX + (x - 20), renderer.originY +
					 (y + 8 + 10), 75, 2, 0);
			renderer.drawFrame(
					renderer.originX + (x + inputToUpper.length() * 8 + 20)
					, renderer.originY + (y + 8 + 10), 75, 2, 4);
			}

	}
	   
	       
    /**
     * Which key slot holds each sound choice depends on layoutMode.
     */
    public boolean isMusicEnabled()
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

  
    public boolean isEffectsEnabled()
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

   
    public boolean isMuteEnabled()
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
   
    public boolean isMenuEnabled()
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
   
    public boolean isBontechUnlocked()
    {  
       return canvas.keyStates[8];
    }
   
    public boolean isResumeRequested() {
    	// A pause sets redraw, so the first call after it reports a resume once and clears it.
    	if(redraw) {
    		redraw = false;
    		return true;
    	}
    	return canvas.keyStates[9+4];
    }


}
