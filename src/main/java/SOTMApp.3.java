import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SOTMApp extends MIDlet implements Runnable {

	public static boolean gameOver = false;
	
	public static int  centerX;
	public static int  screenHeight;
	public static int  layoutMode;
	
	public static byte gameState = 0;

	
	public static SpriteRenderer renderer;
	
	private static GameCanvas canvas;
	
	public static int levelNumber;

	private static int state;
	
	
	
//--------------------------------------------------------------------------
	//Scene Player, used for Animated Cut Scenes
//--------------------------------------------------------------------------
	private void playScene()
	{
		try
		{ 
			// Scene map data is read from resource "/8" for every level. A failure is only
			// printed, so the scene still runs on whatever map the renderer already holds.
			loadMap(new DataInputStream(getClass().getResourceAsStream("/" + (8))));
		}
		catch (Exception e)
		{
			
			e.printStackTrace();
		}
			
		
		
		
	 	renderer.setViewport(centerX, screenHeight, layoutMode);
	 	
	 	
		gameState = 22; // scene is playing
		
		int offX = 76;
		int offY = 128;
		int eventsCount = 30;
		int screenPos = (layoutMode == 0) ? 16: 32;
		int plus = 0;
		
		// Scroll x starts at levelNumber*48*8, so each level's scene sits 384 pixels further
		// right. For example, level 2 gives 768, or 776 when layoutMode is 0.
		renderer.setScroll(levelNumber*48*8+((layoutMode==0)?8:0),screenPos);
		
		String strs[] = null;
		
		// Only levels 0, 2 and 3 fill strs. Level 1 and any other level leave it null, and their
		// branches below never read it.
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
			// Setting gameState to anything other than 22 from outside, such as a SKIP key press,
			// ends the scene before the next frame is drawn.
			if (gameState != 22)
			{
				gameState = 55; // state was changed elsewhere: leave the scene
				return;
			}
			
			int actOn = 0;
			// plus is reset each frame because the branches below add frame-dependent offsets to
			// it.
			plus = levelNumber*48*8 + ((layoutMode == 0)?8:0);
			renderer.clearFrame();
			
			if (levelNumber == 0)
			{
				if (events < 70)
				{
					int fram = 0;
					// Every other pair of frames, the sprites jump 192 pixels along with the layer
					// drawn at plus. That switches to a second copy of the scene and makes a
					// shaking effect.
					if (( ((events>>1)) &0x1) == 0) {plus+=192;fram=3;renderer.drawTile(offX+plus+30, offY-72, 261+(events&0x1) ,6,0);}
					renderer.drawTile(offX+plus, offY, 211+fram, 6, 0);
					renderer.drawTile(offX+plus, offY+32, 212+fram, 6, 0);
					renderer.drawTile(offX+plus, offY+64, 213+fram, 6, 0);
					renderer.drawLayer(plus, screenPos);
					
					// Each line types out one character per frame. The substring length is events
					// minus the line's start frame, so line 0 is complete after 9 plus its length
					// frames.
					if (events>9)drawText( (strs[0].length() > events - 9)? strs[0].substring(0, events-9): strs[0], offX + 15, ((screenHeight - 2) - 1) << 2, 1,32);
					if (events>20) drawText((strs[1].length() > events - 20)? strs[1].substring(0, events-20): strs[1], offX + 15, (((screenHeight - 2)-1) << 2)  + 12, 1,32);
					if (events>31) drawText((strs[2].length() > events - 31)? strs[2].substring(0, events-31): strs[2], offX + 15, (((screenHeight - 2) - 1) << 2) + 24, 1,32);
					if (events>43) drawText((strs[3].length() > events - 43)? strs[3].substring(0, events-43): strs[3], offX + 15, (((screenHeight - 2) - 1) << 2) + 36, 1,32);
				}
				else
				{
					// Cycles through four walk steps every four frames. Steps 2 and 3 reuse frames
					// 0 and 1, and step 2 is mirrored with flag 0x4.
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
					
					// From frame 70 on, the view jumps to a fixed x of 1536, shifted by -8 when
					// layoutMode is not 0.
					plus = 1536 + ((layoutMode == 0)?0:-8);
					
					
					// The walker moves right over frames 0 to 4 of each 10, then left over frames
					// 5 to 9, covering 20 pixels per frame.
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
				
				// On these frames the scene jumps 192 pixels, which gives a flash or shake at the
				// transformation beats.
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
					
					// Two tile indices are alternated by the low bit of events, so the figure
					// animates every frame.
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
					renderer.drawTile(plus+offX+40, offY, 234,6,0*0);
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
					// This local offY change lasts only for this frame, because offY is also
					// changed at the end of the frame below.
					offY += 24-4;
					renderer.drawTile(plus+offX+64, 170, 245, 6, 0);
					renderer.drawTile(plus+offX+64, 174, 248, 6, 0);
					
					if (events != 11) renderer.drawTile(plus+offX+64, offY, 251, 6, 0);
				}
				
				else if (events < 30)
				{
					// Frames 19 to 29 draw both the tile and the layer 960 pixels to the right,
					// which cuts to another part of the map.
					if (events > 18 && events < 30) renderer.drawTile(plus+offX+64+960, 166, 252, 6, (events%2==0)?0:7);
					else renderer.drawTile(plus+offX+64, 166, 252, 6, (events%2==0)?0:7);

				}
				else
				{
					// From frame 30, the three-tile vehicle slides right at 15 pixels per frame,
					// starting 64 pixels left of plus.
					renderer.drawTile(plus + (events - 30) * 15-64, 160 , 242, 6, 0);
					renderer.drawTile(plus + (events - 30) * 15-32, 160, 243, 6, 0);
					renderer.drawTile(plus + (events - 30) * 15, 160, 244, 6, 0);
					renderer.drawTile(plus + (events - 30) * 15-32, 150, 253, 6, 0);

				}
				// offY carries over between frames for level 2 and is reset to 30 at frame 11.
				// Only branches that read offY are affected.
				offY += 12;
				if (events == 11) offY = 30;
				if (events > 18 && events < 30) renderer.drawLayer(plus + 960, screenPos);
				else renderer.drawLayer(plus, screenPos);
				// Text x is (centerX - length) shifted left by 2, so a 16-character string centers
				// when each character is 8 pixels wide.
				if (events > 30) drawText((strs[0].length() > events - 30)? strs[0].substring(0, events-30): strs[0], (centerX - strs[0].length())<<2, ((screenHeight - 2) - 1) << 2, 0x0,32);

			}
			
			else if(levelNumber == 3)
			{
				// The mouth frame toggles every two frames, only while frames 3 to 27 are playing.
				actOn = (events > 2 && events <28)?(events>>1) & 0x1 : 0;
				
				if ((((events>>1)) &0x1) == 0) plus += 192;
				renderer.drawTile(offX - 32 + 32, offY , 264, 6, 0);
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
			// Because - binds tighter than <<, the x position is (centerX - 4) * 4.
			drawText("SKIP", centerX - 4 << 2, (((screenHeight - 2) - 1) << 3) + 2, 0, 32);
			canvas.repaint();
			// serviceRepaints blocks until paint finishes, so each frame is fully shown before the
			// sleep.
			canvas.serviceRepaints();
			try
			{ 
				// Level 2 runs at 180 ms per frame and the other levels at 60 ms per frame.
				if (levelNumber == 2 )	Thread.sleep(180L);
				else Thread.sleep(60L);
			}
			catch (Exception e){}
		}
		
		gameState = 55;
	}
	

	
}
