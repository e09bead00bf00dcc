import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable
{

	public static boolean				gameOver = false;
	public static boolean				gameOver2 = false;
	
	public static int delay = 0;
	
	public static int bonus = 0;
	public static boolean				dirty;
	public static byte	keyFlag = 0;
	public static byte	animState = -1;
	public static int	centerX;
	public static int screenHeight, blinkFrame= 0;
	public static int dialogChoice = 0;
	
	public byte	exitRequested,
						subState;
	
	
	public static int	layoutMode;
		
	private static byte	eventSlots[],
						debugLevel;
	
	public static byte	continueFlag = 0;
	public static byte	gameState	= 0;
	
	public static int		 selectedItem = 0;
	public static byte	gameMode	= 0;
	

	public static long elapsedTime2	= 0;
	
	
	public String[] labels;
	public long[] highScores;
	
	public int nameCursor;
	
	
	private static int		colCount;
	private static short	levelData[];	
	
	// state
	private static int		level = 0;
	
	
	public static SpriteRenderer	renderer;
	private static GameCanvas						canvas;
	
	public static String	dialogTables 			[][];
	
	public static int		musicOff = 0;
								
	
	private static int		bestLevel,
							cameraOffset;
	
	public static String	activeText[];
	private static int			activeTextLength;
	public static int			levelNumber;
	
	private static int 				spawnY;
	private static int animTicks;
	
	
	static Hashtable configHashTable;

	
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
	 
		// Runs until a start request sets inSelection; canvas.speed then climbs by one per frame,
		// so after up to eight more frames the condition ends the loop. The speed test and the
		// inner !inSelection repeat the outer one and never extend the loop on their own.
		while (!inSelection || (canvas.speed < 8 && levelNumber != 100 && !inSelection))
		{
			
        	long time = System.currentTimeMillis();
            
            frame++;
            
       
    renderer.clear();
    
	if (inSelection == false)
	{

		boolean currentUp = isMusicEnabled();
		boolean currentDown = isMuteEnabled();
		boolean currentSelect = canvas.keyStates[8];
		boolean currentLeft = isMenuEnabled();
		boolean currentRight = isEffectsEnabled();	
		
				
				// Screens are told apart by array identity with dialogTables entries, not by
				// content, so activeText must always be assigned straight from dialogTables for
				// these tests to match.
				if (gameOver2 && activeText == dialogTables[5])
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
							
							gameOver2 = false;
							
						}else{
							activeText = dialogTables[6];				
							activeTextLength = activeText.length;
							
							gameOver2 = false;
						
						}
						
						// Clears the select key in the canvas as well, so the general select
						// handling below and the next frame do not see this same press again.
						currentSelect = false;
						canvas.keyStates[	8 ] = currentSelect;						
					}
					
				}else if (animState != -1  && activeText == dialogTables[5])
				{
				
					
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
					
					// Right and left move the cursor with wrap-around over the name length, e.g. a
					// three-letter name moves 0, 1, 2, 0.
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
					
					if (currentUp && !upHeld && selection > 0)
					{
						
						// The help pages and the scores screen have no movable selection, so up
						// and down are ignored there.
						if (activeText != dialogTables[7] && activeText != dialogTables[8] && activeText != dialogTables[9] && activeText != dialogTables[5])
						{
							
							selection--;	
						}
							
					}else
					if (currentUp && !upHeld)
					{
						
						if (activeText != dialogTables[7] && activeText != dialogTables[8] && activeText != dialogTables[9] && activeText != dialogTables[5])
						{
							// The level list shows only activeTextLength rows (bestLevel + 1), not
							// the whole table, so wrapping upward must use that count, not the
							// array length.
							if (activeText == dialogTables[4])
							{
								selection = activeTextLength - 1;
							}else
							{
								selection = activeText.length - 1;
							}
							
						}
							
					}
					
					// Down wraps from the last row back to row 0.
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
				
				
				if (currentSelect && !selectHeld)
				{	
								
					if (activeText == dialogTables[1])
					{
						if (selection == 0)
						{
							
								levelNumber = level;
								
								// Levels above 3 also record subState as the level minus 4, e.g.
								// level 6 gives 2, and set exitRequested.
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
						if (selection == 0)
						{
							// With no level beaten beyond the first, the level list is skipped and
							// play starts at once.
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
											
						// A level picked from the list is a fresh start, so continueFlag is
						// cleared before levelNumber is set to the chosen row.
						continueFlag = 0;					
						levelNumber = selection;
						
						inSelection = true;
						
					}else
					if (activeText == dialogTables[5])
					{
						// back to main menu
						
						saveScores();
						
						animState= -1;
								
						activeText = dialogTables[0];				
					activeTextLength = activeText.length;		
						
					}else
					if (activeText == dialogTables[6])
					{
						
						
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
								gameOver2 = true;					
						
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
						// Row 0 stores the old delay value before clearing it, while row 1 sets it
						// before storing; row 2 only mutes.
						switch (selection)
						{
						case 0:		
							writeRecord("zz" , delay);							
							delay = 0;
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
							gameOver = false;		
							prepareGame();
							// A saved game leads to the continue or new-game menu; with none
							// saved, the level list or an immediate start follows.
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
								// No levels unlocked: five rows are assumed for the list and the
								// loop restarts at once with inSelection set, so the loop exits.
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
							
									gameOver2 = false;
									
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
							
								// levelNumber 100 marks the exit path; the method returns straight
								// away so no further frame is drawn.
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
					
					
					// Any menu change resets the cursor to the top row, unless a start was
					// requested.
					if (!inSelection)
					{
						selection=0;
					}
					
				}
				
				// Last frame's key states, compared with the current ones, so each action fires
				// once per press instead of repeating while the key is held.
				upHeld = currentUp;
				downHeld = currentDown;
				selectHeld = currentSelect;
				leftHeld = currentLeft;
				rightHeld = currentRight;
	
	}

    
    renderer.drawTiles(0, 0);
    
		boolean showAll = activeText == dialogTables[0] || activeText == dialogTables[1] || activeText == dialogTables[2] || activeText == dialogTables[4] || activeText == dialogTables[11] || activeText == dialogTables[6] || activeText == dialogTables[7] || activeText == dialogTables[8] || activeText == dialogTables[9] || activeText == dialogTables[5] || activeText == dialogTables[12];
		
		if (showAll)
		{
			// screenHeight << 2 is four times screenHeight, the same shift used for x, e.g. 80
			// gives 320 - 50 = 270.
			sy = (screenHeight << 2) - 50;	
		}else
		{						
			// Centres a block of rows 12 pixels apart: n rows span n * 12 - 4 pixels, and half of
			// that is taken off the middle.
			sy = (screenHeight << 2) - ((activeTextLength * 12 - 4) >> 1);
			
		}
		
		
		// gameState 1 marks the menu; playIntro sets 22 and stops as soon as it changes.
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
						
			 // blinkFrame counts 0 to 4, so the cursor letter is blanked on 2 of every 5 frames.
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
					// The x argument parses as (centerX - length) << 2, since shift binds looser
					// than minus.
					drawText(new String(sb), centerX - sb.length() << 2, sy +  (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 0 : 0, 32);										
				}else
			 if (animState == i )	
			{
				 // blink the character under the cursor
				if (blinkFrame < 2)
				{
									// Blanks the character under the cursor in the drawn copy
									// only; the stored name is left unchanged.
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
		
			int sy1 = 10;
			
			
			drawText("Starting a new game", centerX - 19 << 2, sy1, 1, 32);
			 sy1 = 22;
			
			
			drawText("will overwrite the", centerX - 18 << 2, sy1, 1, 32);
			 sy1 += 12;
			
			
			drawText("saved game!", centerX - 11 << 2, sy1, 1, 32);
						
			sy1 += 12;
			drawText("Continue ?", centerX - 10 << 2, sy1, 0, 32);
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
		
		// These three screens draw their own rows above, so the common row drawing is skipped for
		// them.
		if (!(activeText == dialogTables[6] || activeText == dialogTables[10] || activeText == dialogTables[5]))
		{
		for (int i = 0 ; i < activeTextLength ; i++)
		{
							
				drawText(	activeText[i], 	centerX - activeText[i].length() << 2, sy + (i * 12) + (showAll ? 32 : 0) + (6 - activeText.length) * 4, showAll && i != selection ? 1 : 0, 32);				
			}
		}
			
			
		if (activeText == dialogTables[7] || activeText == dialogTables[12] || activeText == dialogTables[8] || activeText == dialogTables[9] || activeText == dialogTables[5] || activeText == dialogTables[6] || activeText == dialogTables[1] || activeText == dialogTables[4] || activeText == dialogTables[10] || activeText == dialogTables[11])
		{
			// Footer y is 190 for layoutMode 0 and 165 for modes 1 and 2.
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
								
								
								// In the reset confirmation the Ok or SAVE footer is replaced by
								// the question with Yes and No; the current dialogChoice is drawn
								// in colour 0.
								if (!(gameOver2 && activeText == dialogTables[5]))
								{
									drawText(	str, 	centerX - str.length() << 2, offset, 0, 32);															
								}
								
								
												
								if (gameOver2 && activeText == dialogTables[5])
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
			
		
			// frame is bumped a second time on the main menu, so the title animation runs at two
			// steps per loop pass.
			frame++;
			
			// Title animation loops over 500 steps: below 100 the sprite walks left and right (x
			// from 0 to -24 and back, then out to +24 and back); below 300 it plays a three-frame
			// loop in place; below 500 an eight-step sequence; then frame resets to 0.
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
				
				// Four phases, four steps each: phases 2 and 3 reuse frames 0 and 1, phase 2
				// mirrored with dir 4.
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
				
				layer2 += 0;
				
	
			x += centerX << 2;
				
			y += sy + 60 - 60;
				
			
				renderer.drawSprite(
					renderer.viewX + x,
					renderer.viewY + y,		
							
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
				
				layer2 += 0;
				
				
				int x = centerX << 2;
				
				int y = sy + 60 - 60;
	
				
				renderer.drawSprite(
					renderer.viewX + x,
					renderer.viewY + y,		
							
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
				
				layer2 += 0;
				
				
				int x = centerX << 2;
				
				int y = sy + 60 - 60;
	
				
				renderer.drawSprite(
					renderer.viewX + x,
					renderer.viewY + y,		
							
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
	
									
		// Only the first row's text is checked, so every table needs at least one row.
		if (activeText[0].startsWith("YOU"))
												{
				int layer2 = 0;
				
				
				layer2 += 0;
				
				
				int x = centerX << 2;
				
				int y = sy + 60;
	
				
				renderer.drawSprite(
					renderer.viewX + x,
					renderer.viewY + y,		
							
					layer2,
					2,
					0
				);
				
		}
		// Speed rises to 8 while a start is pending and falls back to 0 otherwise; reaching 8 is
		// what ends the loop.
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

			
		// Busy-waits with Thread.yield until 35 ms have passed since the frame began, capping the
		// menu near 28 frames per second; a frame that already took longer goes straight on.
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
        	
      		renderer.setup(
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
				
				// 410 frames; each message holds for 40 frames and messages 0 to 9 cover frames 0
				// to 400.
				for (int i = 0; i < frameCount; i++)
				{
					// Anything that changes gameState from 22, such as a skip key, ends the intro
					// at once.
					if (gameState != 22)
					{
						stopSoundEffects();
						levelNumber = 9;
						break;
					}
					
					shift = layoutMode == 0 ? 8 : 0;	

					renderer.clear();
		        

		     int scriptOffset = 0;
		     
		   
    		// True on 4 of every 16 frames (bits 2 and 3 of i both clear); this shifts the scene
    		// by 192 and switches the sprites 211 to 213 up by 3.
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
	        	renderer.drawTiles(shift, offset);
          	

				if (i <= 400)
				{	
					
					// e.g. frame 87 gives message 2 at step 7: the portrait shows after step 4 and
					// the text after step 7.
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
							
							int frams = 211 + (((i >> 2) & 0x03) == 0 ? 3 : 0);
							
							renderer.drawSprite(
				        			
				        			shift + 20,
				        			startY - 70 ,
				        			
				        			frams,
				        						    		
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
				
	
					
					// Unused lines stay at index 0, script's single space, so all four lines can
					// always be drawn.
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
		
								// Types one character per frame: at step s the first s - 7
								// characters of each line are shown, then the whole line.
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

            // Frames wait 120 ms when levelNumber is 2, otherwise 60 ms.
            try {	Thread.sleep(levelNumber == 2 ? (12 * 10) : 60);
    		
    		} catch (Exception e) {}

           
        }
				
				
				
				// The intro always ends with levelNumber 9, whether skipped or played through.
				levelNumber = 9;
				
				stopSoundEffects();
      	
    }
	
}
