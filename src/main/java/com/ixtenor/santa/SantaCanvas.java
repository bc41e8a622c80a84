/*
 * Runs a sliding-blob puzzle on a 128 by 128 canvas. A thread loops through run(), which steps a
 * byte state machine (splash, language choice, string loading, main menu, help, about, high
 * scores, initials entry, in-game menu, asset loading, round setup, play, game over) and then
 * repaints at once, taking at least 50 ms per pass. The key callbacks only set static pseudo-key
 * flags that run() reads and clears. paint() redraws only what the redraw flags, the tile maps'
 * dirty marks and the per-cell dirty array ask for. Images are built from PNG chunks read through
 * a resource loader into one shared frames array and found by base indices; high scores are kept
 * in a record store as a single record.
 */
package com.ixtenor.santa;

import com.ixtenor.pixelmaster.ResourceLoader;
import com.ixtenor.pixelmaster.TileMap;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost all state is static and shared between the loop thread running run() and the UI thread
 * calling paint() and the key handlers; flags pass between them by being set on one side and
 * cleared on the other.
 */
public final class SantaCanvas extends FullCanvas implements Runnable {

	/**
	 * Byte lengths of the header, palette and transparency chunks of the image set being loaded,
	 * and of the assembled PNG; loadImages sets them for each set.
	 */
	public static int hdrSize;
	public static int paletteSize;
	public static int trnsSize;
	public static int pngSize;

	/**
	 * Scratch buffers created on the first loadImages call and reused for every image; chunkBuf
	 * holds one whole assembled PNG, so each image must fit in its 2000 bytes.
	 */
	static byte [] ihdrBuf;
	static byte [] plteBuf;
	static byte [] trnsBuf;
	static byte [] chunkBuf;

	static Image[] frames; //contains all the images in the game
	/**
	 * Next free slot in frames; loadImages hands out consecutive indices and never reuses them, so
	 * each loaded set appends new entries to the 255 slots.
	 */
	static int frameCount;

	/**
	 * Output of toBytes: the four bytes of an int, least significant first, reused for each score
	 * written.
	 */
	byte[] intBytes = new byte[4];

	/**
	 * Opened by openStore and closed by closeStore; each score load and each score save opens and
	 * closes it.
	 */
	static RecordStore store;
	//Privately used random number generator for the game
	static Random rng = new Random();

	//pseudo keypressed
	static byte
		softKeyRight,
		upKey,
		downKey,
		leftKey,
		rightKey,
		selectKey,
		anyKey;

	//bit mask of the number keys currently held
	static int keyMask;
	//masks to AND with keyMask to clear the bit of a released key
	static final int keyMasks[] = { 0xffe, 0xffd, 0xffb, 0xff7, 0xfef, 0xfdf, 0xfbf, 0xf7f, 0xeff, 0xdff, 0xbff, 0x7ff };

	//empty IEND chunk that closes every assembled PNG
	static final short [] chunkTail =
	{ 	0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44,
		0xAE, 0x42, 0x60, 0x82
	};

	/**
	 * Filled in the constructor with 401 samples of sinFixed and cosFixed.
	 */
	static int [] sinTable;
	static int [] cosTable;

	/**
	 * Used to show the pause alert and to quit.
	 */
	static GameMIDlet midlet;

	//Handles the game and logical threading, not graphics
	volatile Thread thread = null;
	//Whether we are actually running
	static boolean running = false;
	//Specifies if the application was paused (e.g. by menu) or not (i.e. on to top)
	static boolean paused = true;

	//mark whether we are quitting or not
	static boolean quitting = false;

	/**
	 * loadImages reads chunk entries through it, and paint reads its static progress fields to
	 * draw the loading bar.
	 */
	static ResourceLoader loader;

	/**
	 * Base indices into frames for the two fonts and the digit images; frameDelta is the last
	 * pass's length in milliseconds times 8, so a 50 ms pass gives 400.
	 */
	static int
		smallFont,
		bigFont,
		numbersBase,
		frameDelta;

	/**
	 * Start time of the current loop pass and how long its work took, used to sleep out the rest
	 * of 50 ms.
	 */
	long frameStart;
	long frameTime;

	/**
	 * state selects the branch taken in run() and in paint(); gameMode 0, 1 or 2 picks the round
	 * rules and which ten high-score slots are used.
	 */
	static byte
		state,
		gameMode = 1;

	/**
	 * Set once the game images and board arrays exist, so later rounds skip loading in state 9.
	 */
	static boolean
		assetsReady;

	//Game board cells and pixel offsets on X and Y
	static byte [][] cells;
	/**
	 * Screen position of the top-left board cell; boardX centres six blob widths on the 128-pixel
	 * screen.
	 */
	static int boardX, boardY;
	/**
	 * Scratch for rotating a row or column; at most six of its bytes are used.
	 */
	static byte [] rowBuf;

	/**
	 * matchPending is raised by each scanMatches call; while clearing is also set, state 11 scores
	 * the cleared blobs and starts the blobs above them falling.
	 */
	static boolean matchPending,
		clearing;
	/**
	 * Colours 1-6 of the blobs that drop into each column during a refill; only the top
	 * columnCounts[x] entries of column x are used.
	 */
	static byte [][] nextColors;

	/**
	 * Number of empty cells in each column when a refill starts.
	 */
	static byte [] columnCounts;
	static int [] columnOffsets;
	/**
	 * Remaining drop distance of each column with 13 fractional bits; paint shifts it right by 13
	 * to get pixels.
	 */
	static int [] dropOffsets;
	/**
	 * refilling lasts while new blobs drop. refillDone is set with it and cleared by paint(); the
	 * drop in run() and its drawing in paint() only proceed after that, so paint resets the combo
	 * display first.
	 */
	static boolean refilling,refillDone;

	/**
	 * Result of the last scan in scanMatches: the row or column index and the half-open range from
	 * runStart to runEnd of the matched run.
	 */
	static int runStart,
		runEnd,
		runIndex;

	/**
	 * Per-cell state: 0 resting, 1 idle blink frame, 2 sliding left, 3 sliding right, 4 sliding
	 * up, 5 sliding down, 6 matched and about to be cleared.
	 */
	static byte [][] cellState;
	/**
	 * Which rotation to apply to cells when a slide ends, in the cellState codes 2-5; after a
	 * clear 5 is set so the finished slide becomes a one-cell fall.
	 */
	static int lastMove;

	/**
	 * slideOffset runs from 0 to 128 << 10, which is one 16-pixel cell with 13 fractional bits;
	 * animSpeed is the step per frame, recomputed each pass as elapsed milliseconds << 9.
	 */
	static int animSpeed = 2, slideOffset;

	static boolean
		sliding,
		hasMatch;

	/**
	 * comboTimer gains elapsed milliseconds << 5 per frame and each time it reaches 1 << 13
	 * comboLevel advances, so one step takes about 256 ms; matched blobs show frame 3 +
	 * comboLevel.
	 */
	static int comboTimer,
		comboLevel;

	/**
	 * Idle counters: counting up from a random negative start, a blob shows frame 1 when its timer
	 * reaches 0 and returns to frame 0 at 4.
	 */
	static int [][] cellTimers;

	/**
	 * Nonzero marks a cell that paint() must draw again; paint clears it after drawing a resting
	 * blob or erasing an empty cell.
	 */
	static byte [][] dirtyCells;

	/**
	 * blobsBase is the first of 36 blob images, six per colour, so colour c in frame f is
	 * blobsBase + (c - 1) * 6 + f; animPhase toggles between frames 0 and 2 every second frame
	 * while blobs move.
	 */
	static int
		blobsBase,
		cellFrame,
		animPhase,
		animTick;

	/**
	 * cursorRow and cursorCol are the board row and column the cursor points at.
	 */
	static int
		pointersBase,
		arrowBase,
		cursorRow,
		cursorCol;

	/**
	 * cursorMode 0 puts the pointer beside a row, 1 above or below a column; cursorSide 0 is the
	 * left or top side and 1 the right or bottom, which also decides the slide direction.
	 */
	static byte
		cursorMode,
		cursorSide;

	/**
	 * cursorDir is the pointer image offset and its side: 0 left, 1 below, 2 right, 3 above.
	 * blinkOffset swings between -3 and 3 pixels, with blinkDir giving the direction.
	 */
	static int
		cursorDir,
		cursorX,
		cursorY,
		blinkDir = 1,
		blinkOffset,
		tilesBase;

	/**
	 * Two 8 by 7 tile maps filled from the same field data: tiles 8 and 9 are drawn from boardMap
	 * under the blobs, and slideMap draws every other tile over them, so blobs sliding past an
	 * edge vanish under the frame.
	 */
	static TileMap boardMap,slideMap;

	/**
	 * boardTop is the pixel row where the tile maps start, under the 16-pixel score bar.
	 */
	static int boardTop,
		counterBoxBase,
		scoresBase;
	/**
	 * Chain value 1-9 of each matched cell, used to pick its score image.
	 */
	static int [][] cellScores;

	static boolean
		comboShown,
		scoreDirty;

	/**
	 * Seven score digits, a colon and two time digits, drawn one image per character.
	 */
	static String
		scoreText = "0000000:00";

	static StringBuffer
		scoreBuilder;

	/**
	 * pendingPoints collects scanMatches' points until the scoring step adds them, multiplied by
	 * comboCount + 1; chainLevel is the per-blob chain counter since the last move.
	 */
	static int
		scoreTextWidth,
		score,
		comboCount,
		pendingPoints,
		chainLevel;

	/**
	 * timeTickPending asks for one turn tick in turn attack; turnPending asks for the clear attack
	 * scoring and end check after a move; outOfTime ends the round.
	 */
	static boolean
		timeTickPending,
		turnPending,
		outOfTime;
	/**
	 * timeLeft is turns, seconds or, in clear attack, moves made. stateTimer counts milliseconds
	 * up for the splash and the time-attack clock, and down in game over.
	 */
	static int
		timeLeft,
		stateTimer;

	/**
	 * Blobs of each colour on the board; clear attack ends when no colour has more than two left.
	 */
	static int[] colorCounts;

	static int gameOverBase;

	String
		language;

	/**
	 * Raw bytes of the chosen language's string file, at most 4096; stringTableLen counts its
	 * nonzero bytes and bounds the search in loadStrings.
	 */
	static byte [] stringTable;
	static int stringTableLen;

	/**
	 * Lines loaded for the current text screen; null makes its state load them again.
	 */
	static String[]
		currentText;

	static String
		wrappedText;

	//the text and the character in it where the next page of wrapped text starts
	static int
		textPos, textLine;

	//true while the wrapped text continues on a further page
	static boolean
		textContinues;

	/**
	 * Ask paint to draw the menu background or box, and the text or current menu entry, once;
	 * paint clears them after drawing.
	 */
	static boolean
		redrawMenu,
		redrawText;

	/**
	 * Selected entry of whichever menu is showing.
	 */
	static int menuIndex;

	static String[]
		mainMenu;

	/**
	 * String-table keys of the help pages, shown in order; helpPage indexes them.
	 */
	static final String[]
		helpKeys = { "help", "help_modes"};

	static byte helpPage;

	static String[] ingameMenu;
	static boolean redrawBoard;
	static String anyKeyText;
	static Image logo;
	static Image hintImage;
	static Image menuBg;

	/**
	 * Set once the eight high-score background images are loaded; both the high-score screen and
	 * asset loading check it.
	 */
	static boolean hbgLoaded;
	static int hbgBase;
	static final String[] modeNames = new String[] { "CLEAR ATTACK",
			"TURN ATTACK", "TIME ATTACK" };
	static byte modeIndex;

	/**
	 * Thirty names and scores, ten per game mode; newRank is the slot of the score just entered,
	 * or -1; initialCursor is the letter being edited and letterIndex its 0-25 value.
	 */
	static String[] highNames;
	static StringBuffer initials;

	static int[] highScores;
	static int newRank;
	static int initialCursor;
	static int letterIndex;

	public SantaCanvas(GameMIDlet midlet)
	{
		// Stored in a static field, so the last canvas constructed decides which midlet is used.
		this.midlet = midlet;
		//construct the resource loader
		loader = new ResourceLoader(this);

		// All images of the game share these 255 slots, handed out by loadImages.
		frames = new Image[255];

		sinTable = new int[401];
		cosTable = new int[401];

		// Samples are 128 units (128/8192 radian) apart; the last, at 51200, lies just short of
		// the full turn of 51446.
		for (int i = 0; i < 401; i++) {
			sinTable[i] = (sinFixed(i*128));
			cosTable[i] = (cosFixed(i*128));
		}
	}


	protected final void showNotify(){
		// What covered the canvas is still on the screen, so every part of the game is drawn anew,
		// as when the in-game menu closes.
		redrawMenu = true;
		redrawText = true;
		if (boardMap != null)
			redrawWholeBoard();
		//resume the game
		if (!running && !paused) {
			// Restarts only a game that was running when it was hidden, since pause() leaves
			// paused false; at the first show paused still holds its initial true and nothing
			// starts here.
			start();
		}
	}

	//marks the whole board to be drawn again over whatever covered it
	static final void redrawWholeBoard() {
		boardMap.setAllDirty(true);
		slideMap.setAllDirty(true);

		// During a refill paint() returns before its cell pass, so redrawBoard makes it draw every
		// resting blob instead of marking cells.
		if(refilling)
		{
			redrawBoard = true;
		}else
		{
			for(byte y = 0; y < 5;y++)
			{
				for(byte x = 0; x < 6;x++)
				{
					dirtyCells[y][x] = 1;
				}
			}
		}
	}

	public final void start() {
		// The loop thread is created once; later calls only set the flags, and the same thread
		// carries on because run() never returns.
		if (running) return;
		//create thread
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}

		running = true;
		paused = false;
	}

	protected final void hideNotify() {
		pause();
	}

	public final void pause() {
		// Clearing running makes run() take the default branch, so the state machine freezes while
		// the thread keeps looping and repainting.
		if (!running) return;
		//suspend the game
		running = false;
		if(!quitting)
		{
			Alert pa = new Alert("Paused","Paused...",null,null);
			pa.setTimeout(Alert.FOREVER);
			pa.setType(AlertType.CONFIRMATION);
			Display.getDisplay(midlet).setCurrent(pa);
		}

	}

	public final void run() {
		// Starts as if the previous pass took 100 ms (800 >> 3).
		frameDelta = 800;
		frameTime = 0;
		frameStart = 0;

		while(true)
		{
			//calculate elapsed time
			frameStart = System.currentTimeMillis();
			//the state machine stands still while the game is paused
			switch(running ? state : -1)
			{

			case 0:
				if(logo == null){
					try{logo = Image.createImage("/logo.png"); menuBg = Image.createImage("/menu.png");}catch(IOException e) {}
				}
				// frameDelta >> 3 is milliseconds, so the splash stays for about half a second.
				stateTimer += (frameDelta>>3);
				if(stateTimer > 500)
				{
					stateTimer = 0;
					logo = null;
					// The splash image is released before the font images are built.
					System.gc();

					//load the fonts and the menu arrows
					ResourceLoader.resourceFile = "/fontbig.resource";
					bigFont = loadImages("font",0,45);
					loader.finish(15);
					ResourceLoader.resourceFile = "/fontsm.resource";
					smallFont = loadImages("font",0,45);
					loader.finish(15);
					ResourceLoader.resourceFile = "/gfx.resource";
					arrowBase = loadImages("pointerssm",0,2);
					loader.finish(0);
					redrawMenu = true;
					state = 1;
				}
			break;

			case 1:
				// Two languages, so menuIndex wraps between 0 and 1.
				if(downKey != 0){downKey = 0; menuIndex++; if(menuIndex > 1) menuIndex = 0;}
				if(upKey != 0){upKey = 0; menuIndex--; if(menuIndex < 0) menuIndex = 1;}
				if(selectKey != 0)
				{
					selectKey = 0;
					//set language
					if(menuIndex == 0) language = "en";
					if(menuIndex == 1) language = "de";
					//proceed
					state = 2;
				}
			break;

			case 2:
				//load the string table of the chosen language
				try{InputStream in = getClass().getResourceAsStream("/stringtable_"+language+".txt");
					DataInputStream dis = new DataInputStream(in);
					stringTable = new byte[4096];
					try{
						dis.readFully(stringTable);
					}catch(EOFException eof) {}
					dis.close();
					// Counting nonzero bytes gives the file length when the text holds no zero
					// bytes.
					for(int i = 0; i < 4096; i++)
						if(stringTable[i] != 0) stringTableLen++;
				}catch(IOException e) {}

				anyKeyText = loadStrings("anykey")[0];

				mainMenu = loadStrings("mainmenu");
				ingameMenu = loadStrings("ingame_menu");
				loadStrings("wait_message");

				menuIndex = 0;
				redrawMenu = true;
				redrawText = true;
				state = 3;
			break;

			case 3:
				newRank = -1;
				// The main menu wraps between 0 and mainMenu.length - 3 and never stops on entry
				// 3. Entries 0-2 pick the game mode, 4 shows high scores, 5 help, 6 about, and 7
				// quits.
				if(leftKey != 0){leftKey = 0; redrawText = true; menuIndex--; if(menuIndex == 3) menuIndex--; if(menuIndex < 0) menuIndex = mainMenu.length - 3;}
				// If mainMenu had 10 entries, right from 7 would reach 8, equal to length - 2, and
				// wrap to 0, while left from 0 goes to 7 and left from 4 skips 3 to reach 2.
				if(rightKey != 0){rightKey = 0; redrawText = true; menuIndex++; if(menuIndex == 3) menuIndex++; if(menuIndex == mainMenu.length - 2) menuIndex = 0;}
				if(selectKey != 0)
				{
					selectKey = 0;
					if(menuIndex >= 0 && menuIndex <= 2)
					{
						// The game mode: 0 is clear attack, 1 turn attack and 2 time attack. It also
						// selects the ten high-score slots that belong to the mode.
						gameMode = (byte)menuIndex;
						// State 9 loads the game images the first time and otherwise goes straight
						// to round setup.
						state = 9;
					}
					if(menuIndex == 5){anyKey = 0; state = 4; currentText = null;}

					if(menuIndex == 4)
					{
						anyKey = 0;
						redrawText = true;
						// Scores are read from the store each time the table is opened.
						loadScores();
						state = 6;

						if(!hbgLoaded)
						{
							ResourceLoader.resourceFile = "/gfx.resource";
							// With the progress bar off, paint keeps showing the menu while these
							// images load.
							ResourceLoader.showProgress = false;
							hbgLoaded = true;
							hbgBase = loadImages("hbg",0,8);
							loader.finish(0);
						}
					}

					if(menuIndex == 6){anyKey = 0; currentText = null; state = 5;}

					if(menuIndex == 7)
					{
						quitting = true;
						midlet.quit();
					}

				}
			break;

			case 4:
				// Each pass without wrappedText lays out one page from textLine and textPos; a key
				// then asks for the next page of the same text or moves to the next help key.
				if(wrappedText == null)
				{
					if(currentText == null){
						currentText = loadStrings(helpKeys[helpPage]);
					}
					textContinues = wrapText(120,96,currentText);
					redrawText = true;
				}

				if(anyKey != 0 && textContinues)
				{
					// Dropping wrappedText makes the next pass wrap the following page.
					anyKey = 0; wrappedText = null;
				}

				if(anyKey != 0 && !textContinues)
				{
					// The last page of this text was shown, so all pending keys are cleared and
					// the next help key's text will be loaded.
					helpPage++;

					softKeyRight = 0;
					selectKey = 0;
					downKey = 0;
					upKey = 0;
					rightKey = 0;
					leftKey = 0;
					anyKey = 0;
					currentText = null;
					wrappedText = null;
					textPos = 0;
					System.gc();
				}
				// After the last help key, or on the right soft key, the help pages reset and the
				// main menu returns.
				if(helpPage >= helpKeys.length || softKeyRight != 0)
				{
					helpPage = 0;
					currentText = null;
					wrappedText = null;
					System.gc();

					textPos = textLine = 0;
					redrawMenu = true;
					redrawText = true;
					state = 3;
				}
			break;

			case 5:
				// The about lines are loaded once per visit; a key clears them and every pending
				// key before the menu returns.
				if(currentText == null)
				{
					System.gc();
					currentText = loadStrings("about_small");
					redrawText = true;
				}
				if(anyKey != 0)
				{
					currentText = null;
					System.gc();
					softKeyRight = 0;
					selectKey = 0;
					downKey = 0;
					upKey = 0;
					rightKey = 0;
					leftKey = 0;
					anyKey = 0;
					redrawMenu = true;
					redrawText = true;
					state = 3;
				}

			break;

			case 6:
				// Each key shows the next mode's table; after the third the main menu returns.
				if(anyKey != 0)
				{
					anyKey = 0;
					redrawText = true;
					modeIndex++;
					if(modeIndex == modeNames.length)
					{
						redrawText = true;
						redrawMenu = true;
						modeIndex = 0;
						state = 3;
						rightKey = leftKey = selectKey = anyKey = 0;
					}
				}
			break;

			case 7:
				// Up and down cycle the letter under the cursor through A-Z (65 is 'A'), replacing
				// the character in place.
				if(upKey != 0)
				{
					upKey = 0; letterIndex++;
					if(letterIndex > 25) letterIndex = 0;
					initials.deleteCharAt(initialCursor);
					initials.insert(initialCursor,(char)(letterIndex + 65));
				}
				if(downKey != 0)
				{
					downKey = 0;
					letterIndex--;
					if(letterIndex < 0) letterIndex = 25;
					initials.deleteCharAt(initialCursor);
					initials.insert(initialCursor,(char)(letterIndex + 65));
				}
				if(selectKey != 0 || rightKey != 0)
				{
					selectKey = 0; anyKey = 0; rightKey = 0; letterIndex = 0;
					// Moving right reads letterIndex back from the next character, so editing
					// resumes from that letter; select or right on the third letter stores the
					// score and shows the table.
					if(initialCursor < 2) letterIndex = initials.charAt(++initialCursor) - 65;
					else
					{
						insertScore(initials.toString(),score,newRank);
						currentText = null;
						state = 6;
					}
				}
				if(softKeyRight != 0 || leftKey != 0)
				{
					softKeyRight = 0;
					leftKey = 0;
					// Moving left is ignored on the first letter.
					if(initialCursor > 0) letterIndex = initials.charAt(--initialCursor) - 65;
				}
			break;

			case 8:
				// Only entries 1 and 2 can be chosen: down wraps at length - 3 and skips 0, up
				// wraps to length - 4. With six entries both keys cycle between 1 and 2.
				if(downKey != 0)
				{
					downKey = 0;
					menuIndex++;
					if(menuIndex == ingameMenu.length-3) menuIndex = 0;
					if(menuIndex == 0) menuIndex = 1;
					redrawMenu = true;
				}

				if(upKey != 0)
				{
					upKey = 0;
					menuIndex--;
					if(menuIndex < 0) menuIndex = ingameMenu.length-4;
					if(menuIndex == 0) menuIndex = ingameMenu.length-4;
					redrawMenu = true;
				}

				// The right soft key or selecting entry 1 resumes play, marking the whole board so
				// it is drawn over the menu box.
				if(softKeyRight != 0 || selectKey != 0 && menuIndex == 1)
				{
					selectKey = 0;
					redrawWholeBoard();
					softKeyRight = 0;
					state = 11;
				}
				// Entry 2 returns to the main menu; the next game reinitialises the round in state
				// 10.
				if(selectKey != 0 && menuIndex == 2)
				{
					selectKey = 0; state = 3; redrawMenu = true; redrawText = true; menuIndex = 0;
				}
			break;

			case 9:
				// Assets load only once; the second and later games go straight to round setup.
				if (assetsReady) {
					state = 10;
					break;
				}
				try {
					hintImage = Image.createImage("/hint.png");
				} catch (IOException ex) {
				}

				ResourceLoader.resourceFile = "/gfx.resource";
				ResourceLoader.showProgress = true;
				// The loading bar is scaled against this expected total of progress units.
				ResourceLoader.progressTotal = 11700;

				if (!hbgLoaded) {
					hbgBase = loadImages("hbg", 0, 8);
					hbgLoaded = true;
				}
				gameOverBase = loadImages("gameover", 0, 1);
				counterBoxBase = loadImages("counterbox", 0, 1);
				pointersBase = loadImages("pointers", 0, 4);
				blobsBase = loadImages("blobs", 0, 36);
				tilesBase = loadImages("tiles", 0, 14);
				numbersBase = loadImages("numbers", 0, 12);
				scoresBase = loadImages("scores", 0, 9);

				loader.finish(15);

				boardMap = new TileMap(8, 7, 8, 7);
				slideMap = new TileMap(8, 7, 8, 7);

				try {
					InputStream in = getClass().getResourceAsStream("/field.m3");
					DataInputStream dataInputStream = new DataInputStream(in);

					// The field data fills boardMap's tiles, and slideMap receives a copy so both
					// maps start with the same layout.
					dataInputStream.readFully(boardMap.tiles);
					dataInputStream.close();
				} catch (Exception e) {
				}

				System.arraycopy(boardMap.tiles, 0, slideMap.tiles, 0, boardMap.tiles.length);

				cells = new byte [5][6];
				cellState = new byte[5][6];
				dirtyCells = new byte[5][6];
				cellTimers = new int[5][6];
				nextColors = new byte[5][6];
				columnCounts = new byte[6];
				columnOffsets = new int[6];
				dropOffsets = new int[6];
				cellScores = new int[5][6];
				rowBuf = new byte[32];
				colorCounts = new int[6];
				// Centres six blobs on the 128-pixel screen; with 16-pixel blobs boardX is (128 -
				// 96) / 2 = 16.
				boardX = 128 - frames[blobsBase].getWidth() * 6 >> 1;
				boardTop = 16;
				boardY = 32;
				// Each character takes one digit width plus a 1-pixel gap; paint centres the score
				// bar with this width.
				scoreTextWidth = (frames[numbersBase].getWidth() + 1)
						* scoreText.length();
				assetsReady = true;
				state = 10;
			break;

			// initialize a new round
			case 10:
				outOfTime = false;

				sliding = false;
				matchPending = false;
				hasMatch = false;
				clearing = false;

				for (int i = 0; i < 6; i++)
					colorCounts[i] = 0;

				for (byte y = 0; y < 5; y++) {
					for (byte x = 0; x < 6; x++) {
						cells[y][x] = 0;
						cellState[y][x] = 0;
						dirtyCells[y][x] = 0;
						cellTimers[y][x] = 0;
						nextColors[y][x] = 0;
						cellScores[y][x] = 0;

						// rng.nextInt() & 0xf gives 0-15, so the candidate is 1-16 and is drawn
						// again until it falls in 1-6, giving each colour the same chance.
						while (!((cells[y][x] > 0) && (cells[y][x] <= 6))) {
							cells[y][x] = (byte) (1 + ((rng.nextInt() & 0xf)));
						}
						colorCounts[cells[y][x] - 1]++;

					}
				}

				for (byte x = 0; x < 6; x++) {
					columnCounts[x] = 0;
					columnOffsets[x] = 0;
					dropOffsets[x] = 0;
				}
				rowBuf = new byte[32];

				boardMap.setAllDirty(true);
				slideMap.setAllDirty(true);

				comboCount = 0;
				pendingPoints = 0;
				score = 0;

				cursorRow = 0;
				cursorCol = 0;
				// The cursor starts beside row 0 on the left side in row mode.
				cursorX = boardX - 16 + ((frames[pointersBase].getWidth() >> 2));
				cursorY = boardY + cursorRow
						* frames[blobsBase].getHeight()
						+ (frames[blobsBase].getHeight() - frames[pointersBase].getHeight() >> 1);
				cursorMode = 0; // row mode
				cursorSide = 0;
				cursorDir = 0;
				blinkDir = 1;
				// With sliding set and slideOffset already at one full cell, the first play frame
				// takes the slide-finished branch, which ends in scanMatches and so checks the new
				// board for runs.
				sliding = true;
				slideOffset = 128 << 10;

				// Turn attack starts with 10 turns and time attack with 60 seconds; clear attack
				// starts at 20000 points, and each move costs 1000 of them.
				if (gameMode == 1) {
					timeLeft = 10;
					scoreText = "0000000:10";
				}
				if (gameMode == 2) {
					timeLeft = 60;
					scoreText = "0000000:60";
				}
				if (gameMode == 0) {
					score = 20000;
					timeLeft = 0;
					scoreText = "0020000:00";
				}
				// Lets clear attack run its end check once the first frame settles.
				turnPending = true;
				scoreDirty = true;
				state = 11;
			break;

			case 11:	//completely in-game

				if (softKeyRight != 0)
				{
					softKeyRight = 0;
					state = 8;
					menuIndex = 1;
					redrawMenu = true;
					break;
				}

				// idle animation of the resting blobs
				for (byte y = 0; y < 5; y++) {
					for (byte x = 0; x < 6; x++) {

						// Only resting or blinking blobs animate; a blob that has blinked gets a
						// timer between -255 and 0, so it waits a random time before the next
						// blink.
						if (!(cellState[y][x] >= 2) && !(cells[y][x] == 0)) {
							cellTimers[y][x]++;
							if (cellTimers[y][x] == 0) {

								cellState[y][x] = 1;
								dirtyCells[y][x] = 1;
							}
							if (cellTimers[y][x] == 4) {
								cellState[y][x] = 0;
								cellTimers[y][x] = -(rng.nextInt() & 0xff);

								dirtyCells[y][x] = 1;
							}
						}
					}
				}

				// Apply combos
				if (hasMatch) {
					byte x, y;
					// At 50 ms frames comboTimer gains 1600 per frame and needs six frames for
					// each step.
					comboTimer += frameDelta << 2;

					// The first step shows the combo; two steps later comboLevel passes 2, the
					// matched cells are emptied and the board is scanned again.
					if ((comboTimer >= (1 << 13)) && (comboLevel == 0)) {
						comboShown = true;
						comboTimer = 0;
						comboLevel++;
					}

					if ((comboLevel > 0) && (comboTimer >= (1 << 13))) {
						comboTimer = 0;
						comboLevel++;

						if ((comboLevel > 2))

						{
							for (y = 0; y < 5; y++) {
								for (x = 0; x < 6; x++) {
									if (cellState[y][x] == 6) {
										cellState[y][x] = 0;
										cells[y][x] = 0;
										dirtyCells[y][x] = 1;
									}
								}
							}

							// If the scan finds another run, hasMatch stays set and the combo
							// plays again on it before anything falls.
							scanMatches();
							comboLevel = 0;
						}
					}

					// With no run left, clearing is set (except in clear attack) while
					// matchPending from scanMatches is still up, so scoring and gravity below run
					// this same frame; in clear attack emptied cells stay empty and nothing falls
					// or refills.
					if (!hasMatch) {

						scanMatches();

						if (!(gameMode == 0)) {
							clearing = true;
						}
					}
				}

				if (clearing && matchPending) {
					if (!(pendingPoints == 0)) {
						timeTickPending = false;
						if ((gameMode == 2) && (comboCount > 0))
							timeLeft++;
						// Pending points are multiplied by comboCount + 1; for example 60 points
						// at comboCount 2 add 180. Time attack also gains a second per clear once
						// a combo is running.
						score = score + (pendingPoints * (comboCount + 1));

						scoreDirty = true;

						if (scoreBuilder == null)
							scoreBuilder = new StringBuffer();
						else
							scoreBuilder.delete(0, scoreBuilder.length());
						scoreBuilder.append(score);

						// Pads the score to seven digits and appends the time with two digits, so
						// 180 with 7 seconds reads "0000180:07".
						while (!(scoreBuilder.length() >= 7)) {
							scoreBuilder.insert(0, '0');
						}
						if (timeLeft < 10) {
							scoreBuilder.append(":").append("0").append(timeLeft);
						} else {
							scoreBuilder.append(":").append(timeLeft);
						}

						scoreText = scoreBuilder.toString();
						pendingPoints = 0;
						chainLevel = 0;
					}
					if (comboShown) {
						// Each combo shown raises the multiplier, up to 8, except in clear attack.
						if ((comboCount < 8) && (!(gameMode == 0)))
							comboCount++;
						comboShown = false;
						for (byte y = 0; y < 5; y++) {
							for (byte x = 0; x < 6; x++) {
								cellScores[y][x] = 0;
							}
						}

					}
					matchPending = false;
					// The coming slide ends in the fall branch, because clearing is still set when
					// it finishes.
					lastMove = 5;

					// Gravity
					for (byte x = 0; x < 6; x++) {
						// Every blob above an empty cell in its column is marked to move down one
						// cell (state 5) and a slide starts.
						for (byte y = 4; y > 0; y--) {
							if (!(cells[y][x] != 0)) {
								for (byte z = (byte) (y - 1); z > -1; z--) {
									if (cells[z][x] != 0) {
										cellState[z][x] = 5;
										dirtyCells[z][x] = 1;
										sliding = true;
									}

								}
							}
						}
					}
					// When nothing can fall, all gaps are at the top: they are counted per column,
					// new colours are drawn for every row, and each column's drop starts
					// columnCounts[x] * 16 pixels up, so two gaps give 32 << 13 = 262144.
					if (!sliding) {
						clearing = false;

						// prepare new blobs for the emptied cells
						if (!clearing && !(gameMode == 0)) {
							for (byte x = 0; x < 6; x++) {
								columnCounts[x] = 0;

								for (byte y = 0; y < 5; y++) {
									if (cells[y][x] == 0) {
										columnCounts[x]++;
										refilling = true;
										refillDone = true;

									}
								}
								for (byte z = 0; z < 5; z++) {

									nextColors[z][x] = -1;
									while (!((nextColors[z][x] > 0) && (nextColors[z][x] <= 6))) {
										nextColors[z][x] = (byte) (1 + ((rng.nextInt() & 0xf)));
									}
								}

								dropOffsets[x] = (columnCounts[x] * (16) << 13);
							}

						}
					}
				}
				if (!clearing) {
					matchPending = false;
				}
				if (sliding) {
					if (comboShown) {
						if ((comboCount < 8) && (!(gameMode == 0)))
							comboCount++;
						comboShown = false;

						for (byte y = 0; y < 5; y++) {
							for (byte x = 0; x < 6; x++) {
								cellScores[y][x] = 0;
							}
						}
					}

					// At 50 ms frames animSpeed is 25600 against one cell of 131072, so a slide
					// takes six frames at about 3 pixels each.
					if (slideOffset < (128 << 10)) {
						slideOffset += animSpeed;
						if (slideOffset > 128 << 10)
							slideOffset = 128 << 10;
						animTick++;
						// The blob frame toggles between 0 and 2 every second frame while blobs
						// move.
						if (animTick > 1) {
							animTick = 0;
							if (animPhase == 0)
								animPhase = 2;
							else
								animPhase = 0;
						}
					} else {
						matchPending = false;
						animPhase = 0;

						// the slide has finished, move the blobs in the board
						if (lastMove == 2) {
							// The row rotates left by one cell and its first blob wraps to the far
							// right.
							byte buf = cells[cursorRow][0];
							for (int z = 0; z < 5; z++) {
								cells[cursorRow][z] = cells[cursorRow][z + 1];
								cellState[cursorRow][z] = 0;
							}
							cells[cursorRow][5] = buf;
							cellState[cursorRow][5] = 0;
						}

						if (lastMove == 3) {
							// The row is copied before it rotates right, so the last blob can wrap
							// to the far left.
							System.arraycopy(cells[cursorRow], 0, rowBuf, 0, 6);

							for (int x = 0; x < 5; x++) {
								cells[cursorRow][x + 1] = rowBuf[x];
								cellState[cursorRow][x + 1] = 0;
							}
							cells[cursorRow][0] = rowBuf[5];
							cellState[cursorRow][0] = 0;
						}

						if (lastMove == 4) {
							// The column rotates up by one cell and its top blob wraps to the
							// bottom.
							byte buf = cells[0][cursorCol];
							for (int y = 0; y < 4; y++) {
								cells[y][cursorCol] = cells[y + 1][cursorCol];
								cellState[y][cursorCol] = 0;
							}
							cells[4][cursorCol] = buf;
							cellState[4][cursorCol] = 0;
						}

						if (lastMove == 5) {
							if (!clearing) {
								// A move down rotates the column down by one cell with the bottom
								// blob wrapping to the top.
								for (int y = 0; y < 5; y++)
									rowBuf[y] = cells[y][cursorCol];

								for (int y = 0; y < 4; y++) {
									cells[y + 1][cursorCol] = rowBuf[y];
									cellState[y + 1][cursorCol] = 0;
								}
								cells[0][cursorCol] = rowBuf[4];
								cellState[0][cursorCol] = 0;
							} else // let every blob fall by one cell
							{
								// Rows are handled from the bottom up, so each blob falls at most
								// one cell; if any blob moved, clearing and matchPending stay set
								// and the next frame's gravity step marks the next fall, until no
								// gap has a blob above it.
								clearing = false;
								for (int y = 3; y > -1; y--) {
									for (int x = 0; x < 6; x++) {
										if (cells[y + 1][x] == 0) {
											if (!(cells[y][x] == 0)) {
												clearing = true;
												matchPending = true;

											}

											cells[y + 1][x] = cells[y][x];
											cells[y][x] = 0;
											cellState[y + 1][x] = 0;

											dirtyCells[y][x] = 1;
											dirtyCells[y + 1][x] = 1;
										}

									}
								}
							}
						}

						if (!clearing) {
							// After a player's move the board is scanned at once; during a fall
							// the scan waits until the blobs settle.
							scanMatches();
						}
						sliding = false;
						slideOffset = 0;
					}
				}

				if (refilling && !refillDone) {
					// The blob frame keeps toggling every second frame while the new blobs drop.
					animTick++;
					if (animTick > 1) {
						animTick = 0;
						if (animPhase == 0)
							animPhase = 2;
						else
							animPhase = 0;
					}

					boolean dropping = false;

					// End refill once done
					for (byte x = 0; x < 6; x++) {
						if (!(columnCounts[x] == 0)) {
							if (dropOffsets[x] > 0) {
								dropping = true;

								// Each column with new blobs lowers its drop by animSpeed and
								// stops at zero.
								dropOffsets[x] -= animSpeed;

								if (dropOffsets[x] < 0)
									dropOffsets[x] = 0;

							}
						}
					}
					if (!dropping) {
						// When every column has landed, the new colours are written into the top
						// cells and the board is scanned, which can chain into another combo.
						refilling = false;

						for (byte x = 0; x < 6; x++) {
							for (byte y = 0; y < columnCounts[x]; y++) {
								cells[y][x] = nextColors[y][x];
								cellState[y][x] = 0;
								dirtyCells[y][x] = 1;
							}
						}
						scanMatches();
					}
				}

				// The clocks, the clear attack end check and cursor input only run while the board
				// is at rest.
				if (!(sliding || hasMatch || clearing || refilling)) {

					if ((gameMode == 1) && (timeTickPending)) {
						// Turn attack counts one turn per move once the board settles; a move made
						// with the count already at 0 ends the round.
						timeTickPending = false;

						if (timeLeft > 0)
							timeLeft--;
						else
							outOfTime = true;

						if (scoreBuilder == null)
							scoreBuilder = new StringBuffer();
						scoreBuilder.delete(0, scoreBuilder.length());

						// Keeps the first eight characters (seven digits and the colon) and
						// rewrites the two time digits.
						scoreBuilder.append(scoreText.substring(0, 8));
						if (timeLeft < 10)
							scoreBuilder.append("0").append(timeLeft);
						else
							scoreBuilder.append(timeLeft);
						scoreText = scoreBuilder.toString();
						scoreDirty = true;

					}

					if (gameMode == 2) {
						// stateTimer gathers milliseconds only while the board rests, so time
						// attack's clock stops during slides, combos and refills.
						stateTimer += frameDelta >> 3;
						if (stateTimer >= 1000) {
							stateTimer = 0;
							if (timeLeft > 0)
								timeLeft--;
							else
								outOfTime = true;

							if (scoreBuilder == null)
								scoreBuilder = new StringBuffer();
							scoreBuilder.delete(0, scoreBuilder.length());

							scoreBuilder.append(scoreText.substring(0, 8));
							if (timeLeft < 10)
								scoreBuilder.append("0").append(timeLeft);
							else
								scoreBuilder.append(timeLeft);
							scoreText = scoreBuilder.toString();
							scoreDirty = true;

						}
					}

					if (gameMode == 0 && turnPending && !outOfTime) {
						// Clear attack scores each move once the board settles, with no combo
						// multiplier, and then checks whether the round is over.
						turnPending = false;
						score = score + pendingPoints;
						pendingPoints = 0;
						chainLevel = 0;
						scoreDirty = true;

						if (scoreBuilder == null)
							scoreBuilder = new StringBuffer();
						else
							scoreBuilder.delete(0, scoreBuilder.length());
						scoreBuilder.append(score);

						while (!(scoreBuilder.length() >= 7)) {
							scoreBuilder.insert(0, '0');
						}

						if (timeLeft < 10)
							scoreBuilder.append(":").append("0").append(timeLeft);
						else
							scoreBuilder.append(":").append(timeLeft);

						scoreText = scoreBuilder.toString();

						clearing = false;
						matchPending = false;

						if (comboShown) {
							comboShown = false;
							for (byte y = 0; y < 5; y++) {
								for (byte x = 0; x < 6; x++) {
									cellScores[y][x] = 0;
									boardMap.markDirty(x + 1, y + 1);
								}
							}
						}

						// the round is over when no colour has more than two blobs left
						outOfTime = true;
						for (byte x = 0; x < 6; x++) {
							if (colorCounts[x] > 2)
								outOfTime = false;
						}
						if (outOfTime) {
							// Ending marks every cell as matched and raises hasMatch, so the combo
							// sequence clears the whole board before game over begins.
							hasMatch = true;
							for (byte y = 0; y < 5; y++) {
								for (byte x = 0; x < 6; x++) {
									cellState[y][x] = 6;
								}
							}
						}

					}

					if (outOfTime && !hasMatch) {
						// Game over shows for 3000 ms unless a key ends it sooner.
						state = 12;
						stateTimer = (3000);
					}

					if (!outOfTime) {
						// Cursor moves and new slides are taken only at rest and while the round
						// lasts.
						moveCursor();
					}
				}
				break;

			case 12: // FAIL STATE

				if (anyKey != 0) {
					anyKey = 0;
					state = 6;
					redrawMenu = true;
					redrawText = true;
				}
				// Either a key or the end of the countdown leaves game over.
				stateTimer -= (frameDelta >> 3);
				if (stateTimer <= 0) {
					state = 6;
					redrawMenu = true;
					redrawText = true;
				}

				if (!(state == 12)) {
					// A score that beats a slot of this mode's table goes to initials entry
					// starting from "AAA"; any other score goes straight to the table.
					newRank = findRank(score);
					if (newRank != -1) {
						currentText = null;
						state = 7;

						currentText = loadStrings("highscore");
						redrawMenu = true;
						initials = new StringBuffer("AAA");
						letterIndex = 0;
						initialCursor = 0;
					}
				}
				break;

			default:
				break;
			}

			// serviceRepaints runs paint before the pass is timed, so drawing counts toward the 50
			// ms.
			repaint();

			// immediate update here
			serviceRepaints();

			frameTime = System.currentTimeMillis() - frameStart;

			// Sleeps out the rest of 50 ms; a slower pass only yields.
			if (frameTime < 50) {
				try {
					Thread.sleep(50 - frameTime);
				} catch (InterruptedException ie) {
				}
			} else {
				Thread.yield();
			}

			// frameDelta covers the whole pass including the sleep; a 50 ms pass gives 400 and
			// makes animSpeed 25600.
			frameDelta = (int) (System.currentTimeMillis() - frameStart) << 3;
			animSpeed = frameDelta << 6;
		}

	}

	//marks the first run of three or more equal blobs in a row and in a column
	public static final boolean scanMatches() {
		int x, y, count;

		// matchPending rises on every call, whether or not a run is found.
		matchPending = true;
		hasMatch = false;
		runStart = -1;

		// count is the number of equal neighbour pairs in the current run, so count 2 means three
		// in a row. The first row holding a run of three or more ends the search; for the row
		// 2,2,2,2,5,1 the run spans cells 0 to 3.
		for (y = 0; y < 5; y++) {
			count = 0;
			runStart = -1;
			for (x = 1; x < 6; x++) {
				if ((cells[y][x] == cells[y][x - 1])
						&& !(cells[y][x - 1] == 0)) {
					count++;

					if (runStart == -1)
						runStart = x - 1;

					if (count >= 2) {
						hasMatch = true;
						runIndex = y;
						runEnd = x + 1;
					} else
						hasMatch = false;
				} else {
					if (hasMatch) {
						break;
					} else {
						count = 0;
						runStart = -1;
					}
				}

			}
			if (hasMatch) {
				break;
			}
		}

		// Push match
		if (hasMatch) {

			// Each matched blob raises chainLevel by one, up to 9, and adds chainLevel * 10
			// points, so a first run of three scores 10 + 20 + 30 = 60; the chain value is kept
			// per cell for its score image.
			for (x = runStart; x < runEnd; x++) {
				colorCounts[cells[runIndex][x] - 1]--;
				if (chainLevel < 9)
					chainLevel++;
				pendingPoints += chainLevel * 10;
				cellScores[runIndex][x] = chainLevel;
				cellState[runIndex][x] = 6;

				dirtyCells[runIndex][x] = 1;

			}
		}
		// The row result is saved because the column scan reuses hasMatch and the run fields; at
		// most one row run and one column run are marked per call.
		boolean horizontal = hasMatch;
		hasMatch = false;
		runStart = -1;
		for (x = 0; x < 6; x++) {
			count = 0;
			runStart = -1;
			for (y = 1; y < 5; y++) {
				if ((cells[y][x] == cells[y - 1][x])
						&& !(cells[y - 1][x] == 0)) {
					count++;
					if (runStart == -1)
						runStart = y - 1;

					if (count >= 2) {
						hasMatch = true;
						runIndex = x;
						runEnd = y + 1;

					} else {
						hasMatch = false;
					}
				} else {
					if (hasMatch) {
						break;
					} else {
						count = 0;
						runStart = -1;
					}
				}

			}
			if (hasMatch) {
				break;
			}
		}

		// Push match
		if (hasMatch) {

			for (y = runStart; y < runEnd; y++) {
				// A blob already marked by the row run, where the two runs cross, is not counted
				// or scored twice.
				if (!(cellState[y][runIndex] == 6)) {
					colorCounts[cells[y][runIndex] - 1]--;
					if (chainLevel < 9)
						chainLevel++;
					pendingPoints += chainLevel * 10;
					cellScores[y][runIndex] = chainLevel;

					cellState[y][runIndex] = 6;
				}
				dirtyCells[y][runIndex] = 1;

			}
		}

		// True when either a row or a column run was found.
		if (horizontal)

		{
			hasMatch = true;
		}
		return hasMatch;
	}

	public static final void moveCursor() {
		int x, y;
		// In row mode left and right move the pointer to the other side of the same row, and up
		// and down change rows; passing row 0 or row 4 switches to column mode at column 0 or 5,
		// so the pointer travels around the board's border.
		if (cursorMode == 0) {
			if (leftKey != 0) {
				leftKey = 0;
				cursorSide = 0;
				// The border tile under the old pointer position is marked, so paint restores the
				// frame there.
				slideMap.markDirty(slideMap.columns - 1, cursorRow + 1);
				cursorX = boardX - 16 + (frames[pointersBase].getWidth() >> 2);
				cursorDir = 0;
			}
			if (rightKey != 0) {
				rightKey = 0;
				cursorSide = 1;
				slideMap.markDirty(0, cursorRow + 1);

				cursorX = boardX
						+ frames[blobsBase].getWidth()
						* 6 + (frames[pointersBase].getWidth() >> 2) + 2;
				cursorDir = 2;
			}

			if (upKey != 0) {
				upKey = 0;

				if (cursorSide == 0)
					slideMap.markDirty(0, cursorRow + 1);

				if (cursorSide == 1) {
					slideMap.markDirty(slideMap.columns - 1, cursorRow + 1);
				}
				cursorRow--;

				if (cursorRow < 0) {
					if (cursorSide == 0) {
						cursorX = boardX + (frames[blobsBase].getWidth() - frames[pointersBase].getWidth() >> 1);
						cursorCol = 0;
					}
					if (cursorSide == 1) {
						cursorX = boardX + 5 * frames[blobsBase].getWidth() + (frames[blobsBase].getWidth() - frames[pointersBase].getWidth() >> 1);
						cursorCol = 5;
					}

					cursorY = boardY - 16 + (frames[pointersBase].getHeight() >> 2);
					cursorMode = 1;
					cursorSide = 0;
					cursorDir = 3;
				} else {
					cursorY = boardY + cursorRow * frames[blobsBase].getHeight() + (frames[blobsBase].getHeight() - frames[pointersBase].getHeight() >> 1) ;
				}

			}
			if (downKey != 0) {
				downKey = 0;

				if (cursorSide == 0)
					slideMap.markDirty(0, cursorRow + 1);

				if (cursorSide == 1) {
					slideMap.markDirty(slideMap.columns - 1, cursorRow + 1);
				}

				cursorRow++;
				if (cursorRow >= 5) {
					if (cursorSide == 0) {
						cursorX = boardX + (frames[blobsBase].getWidth() - frames[pointersBase].getWidth() >> 1);
						cursorCol = 0;
					}

					if (cursorSide == 1) {
						cursorX = boardX + 5 * frames[blobsBase].getWidth() + (frames[blobsBase].getWidth() - frames[pointersBase].getWidth() >> 1);
						cursorCol = 5;
					}

					cursorY = boardY + 5 * frames[blobsBase].getHeight() + (frames[pointersBase].getHeight() >> 2) + 2 ;
					cursorMode = 1;
					cursorSide = 1;
					cursorDir = 1;
				} else
					cursorY = boardY + cursorRow * frames[blobsBase].getHeight() + (frames[blobsBase].getHeight() - frames[pointersBase].getHeight() >> 1) ;
			}
			if (selectKey != 0) {

				// slide the row
				turnPending = true;
				// Each move in clear attack costs 1000 points while the score is above 1000 and
				// counts the move, up to 99; in turn attack it queues one turn tick.
				if (gameMode == 0 && timeLeft < 99) {
					if (score > 1000)
						score -= 1000;
					timeLeft++;
				}
				if (gameMode == 1)
					timeTickPending = true;
				comboCount = 0;
				pendingPoints = 0;
				chainLevel = 0;
				clearing = false;
				selectKey = 0;
				for (x = 0; x < 6; x++)

				{
					// From the left side the row slides right (state 3), from the right side left
					// (state 2).
					if (cursorSide == 0) {
						cellState[cursorRow][x] = 3;
						lastMove = 3;
					}
					if (cursorSide == 1) {
						cellState[cursorRow][x] = 2;
						lastMove = 2;
					}
					dirtyCells[cursorRow][x] = 1;
				}
				sliding = true;
			}
		}

		if (cursorMode == 1) {
			// Column mode mirrors row mode: up and down switch sides, left and right change
			// columns, and passing column 0 or 5 returns to row mode at row 0 or 4.
			if (upKey != 0) {
				upKey = 0;
				cursorSide = 0;
				cursorDir = 3;
				slideMap.markDirty(cursorCol + 1, slideMap.rows - 1);
				cursorY = boardY - 16 + (frames[pointersBase].getHeight() >> 2);
			}

			if (downKey != 0) {
				downKey = 0;

				cursorSide = 1;
				cursorDir = 1;
				slideMap.markDirty(cursorCol + 1, 0);
				cursorY = boardY + 5 * frames[blobsBase].getHeight() + (frames[pointersBase].getHeight() >> 2) + 2;
			}

			if (leftKey != 0) {
				leftKey = 0;

				if (cursorSide == 0)
					slideMap.markDirty(cursorCol + 1, 0);

				if (cursorSide == 1) {
					slideMap.markDirty(cursorCol + 1, slideMap.rows - 1);
				}

				cursorCol--;

				if (cursorCol < 0) {
					if (cursorSide == 0) {
						cursorY = boardY + (frames[blobsBase].getHeight() - frames[pointersBase].getHeight() >> 1);
						cursorRow = 0;
					}

					if (cursorSide == 1) {
						cursorY = boardY + 4 * frames[blobsBase].getHeight() + (frames[blobsBase].getHeight() - frames[pointersBase].getHeight() >> 1);
						cursorRow = 4;
					}
					cursorX = boardX - 16 + (frames[pointersBase].getWidth() >> 2);
					cursorMode = 0;
					cursorSide = 0;
					cursorDir = 0;
				} else
					cursorX = boardX + cursorCol * frames[blobsBase].getWidth() + (frames[blobsBase].getWidth() - frames[pointersBase].getWidth() >> 1);
			}

			if (rightKey != 0) {
				rightKey = 0;

				if (cursorSide == 0)
					slideMap.markDirty(cursorCol + 1, 0);

				if (cursorSide == 1) {
					slideMap.markDirty(cursorCol + 1, slideMap.rows - 1);
				}

				cursorCol++;

				if (cursorCol >= 6) {// right edge

					if (cursorSide == 0) {
						cursorY = boardY + (frames[blobsBase].getHeight() - frames[pointersBase].getHeight() >> 1);
						cursorRow = 0;
					}
					if (cursorSide == 1) {
						cursorY = boardY + 4 * frames[blobsBase].getHeight() + (frames[blobsBase].getHeight() - frames[pointersBase].getHeight() >> 1);
						cursorRow = 4;
					}
					cursorX = boardX
							+ frames[blobsBase].getWidth() * 6 + (frames[pointersBase].getWidth() >> 2) + 2 ;
					cursorMode = 0;
					cursorSide = 1;
					cursorDir = 2;
				} else
					cursorX = boardX + cursorCol * frames[blobsBase].getWidth() + (frames[blobsBase].getWidth() - frames[pointersBase].getWidth() >> 1);
			}
			if (selectKey != 0) {

				// slide the column
				turnPending = true;
				if (gameMode == 0 && timeLeft < 99) {
					if (score > 1000)
						score -= 1000;
					timeLeft++;
				}
				if (gameMode == 1)
					timeTickPending = true;

				pendingPoints = 0;
				comboCount = 0;
				chainLevel = 0;
				clearing = false;
				selectKey = 0;
				for (y = 0; y < 5; y++)

				{
					// From above the column slides down (state 5), from below up (state 4).
					if (cursorSide == 0) {
						cellState[y][cursorCol] = 5;
						lastMove = 5;
					}
					if (cursorSide == 1) {
						cellState[y][cursorCol] = 4;
						lastMove = 4;
					}
					dirtyCells[y][cursorCol] = 1;
				}
				sliding = true;
			}
		}

		// let the cursor bob back and forth
		if(blinkDir == 1)
		{
			// The pointer moves one pixel per frame up to 3 and back down to -3.
			blinkOffset++;
			if(blinkOffset > 2) blinkDir = -blinkDir;
		}

		if(blinkDir == -1)
		{
			blinkOffset--;
			if(blinkOffset < -2) blinkDir = -blinkDir;
		}
	}

	//wraps the texts from textLine and textPos on into wrappedText; returns true if the page is full and text remains
	public final boolean wrapText(int maxWidth, int maxHeight, String[] texts) {

		StringBuffer token = new StringBuffer();
		StringBuffer line = new StringBuffer();

		boolean pageFull = false;
		int lineWidth = 0, lineTotal = 0, length;

		for (int i = textLine; i < texts.length; i++) {
			boolean lineSplit = false;
			for (int k = textPos; k < texts[i].length(); k++) {
				token.delete(0, token.length());
				// A word runs up to the next space; reaching the text's last character ends the
				// word and ends the line after it. A one-character text is not read and gives an
				// empty line.
				if (texts[i].length() > 1) {
					while ((texts[i].charAt(k)) != ' ') {

						token.append(texts[i].charAt(k));

						if (k >= texts[i].length() - 1) {
							lineSplit = true;
							break;
						}
						k++;
					}
				} else
					lineSplit = true;

				token.append(" ");
				// Widths use the small font's fixed glyph width, trailing space included; with
				// 6-pixel glyphs and maxWidth 120 a line holds at most 19 characters.
				length = textWidth(token.toString(), 1);
				if ((lineWidth + length) < maxWidth) {
					line.append(token);
					lineWidth += length;

				} else {
					// The full line's trailing space is dropped, and when the page has room the
					// word starts the next line.
					line.deleteCharAt(line.length() - 1);

					// The page is full when one more line, at font height + 2 pixels each, would
					// pass maxHeight. textLine and textPos are left at the space before this word
					// for the next page.
					if (((lineTotal + 2) * (frames[smallFont]
							.getHeight() + 2)) > maxHeight) {
						// k stands on the space after the word, or on its last character when it
						// ends the text
						textPos = k - token.length() + (lineSplit ? 1 : 0);
						// textLine keeps the text index so the next page resumes in the same text.
						textLine = i;
						pageFull = true;
						break;
					} else {
						line.append("\u00a3");
						line.append(token);
						lineWidth = length;
						lineTotal++;
					}
				}

				if (lineSplit) {
					line.append("\u00a3");

					lineWidth = 0;
					lineSplit = false;
					lineTotal++;
				}

			}
			if (pageFull)
				break;
			// Later texts start at their first character.
			textPos = 0;
		}

		// Drops a space left at the start of the page.
		if(line.charAt(0) == ' ')
			line.deleteCharAt(0);

		wrappedText = new String(line);
		// When all the text fit, the position resets so the next call starts from the beginning.
		if(!pageFull)
			textPos = textLine = 0;
		return pageFull;
	}

	//reads the lines stored under "$key" in the string table; the key is followed by the line count
	public final String[]
		loadStrings(String key) {

		// If the key is absent, an array holding one null is returned.
		String[] texts = new String[1];
		String countText;

		for (int i = 0; i < stringTableLen; i++) {
			if (stringTable[i] == '$') {
				i++;
				boolean matched = true;
				// Only the key's own characters are compared, so an entry whose name starts with
				// the key also matches; the first one in the table wins.
				for (int k = 0; k < key.length(); k++) {
					if (stringTable[i + k] != (byte) key.charAt(k)) {
						matched = false;
					}
				}
				//key matched
				if (matched) {
					// Two bytes after the key are skipped before a one- or two-digit line count is
					// read.
					int pos = i + (key.length() + 2);

					countText = "" + (char) stringTable[pos];

					pos++;
					if (!(stringTable[pos] == 0x0d || stringTable[pos] == 0x0a)) {
						countText = countText + (char) stringTable[pos];
						pos++;
					}

					texts = new String[Integer.parseInt(countText)];

					while (stringTable[pos] == 0x0a || stringTable[pos] == 0x0d)
						pos++;
					// Each line gathers bytes up to the next CR or LF, one character per byte;
					// only one break byte is skipped, so the LF of a CR LF pair starts the next
					// line but is not added to it.
					for (int k = 0; k < texts.length; k++) {
						texts[k] = new String();
						for (;;) {

							if (!(stringTable[pos] == 0x0a || stringTable[pos] == 0x0d)) {
								texts[k] = texts[k] + (char) stringTable[pos];
							}
							pos++;
							if (stringTable[pos] == 0x0a || stringTable[pos] == 0x0d) {
								pos++;
								break;
							}

						}
					}
					return texts;
				}
			}

		}
		return texts;
	}

	//size 0 is the big font, 1 the small one
	public static final int textWidth(String text, int size) {
		// Fonts are fixed width: the text's length times the width of the font's first glyph.
		if (size == 0)
			return text.length() * frames[bigFont].getWidth();
		else
			return text.length() * frames[smallFont].getWidth();
	}

	//draws text with the bitmap font; size 0 is the big font, 1 the small one, '\u00a3' starts a new line
	public static final void drawText(String text, int x, int y, Graphics g,
			int size) {
		int ch;
		int length = text.length();

		int startX = x;

		for (int i = 0; i < length; i++) {

			ch = text.charAt(i);

			// Glyph order in a font: digits at offsets 0-9, letters A-Z at 10-35 ('A' is 65, minus
			// 55 gives 10), and punctuation at 36-44.
			if (ch >= 'A' && ch <= 'Z') {
				ch -= 55;
				if (size == 0) {
					g.drawImage(frames[bigFont + ch], x, y, 0);
					x += frames[bigFont].getWidth();
				} else {
					g.drawImage(frames[smallFont + ch], x, y, 0);
					x += frames[smallFont].getWidth();
				}
			} else if (ch >= '0' && ch <= '9') {
				ch -= 48;
				if (size == 0) {
					g.drawImage(frames[bigFont + ch], x, y, 0);
					x += frames[bigFont].getWidth();
				} else {
					g.drawImage(frames[smallFont + ch], x, y, 0);
					x += frames[smallFont].getWidth();
				}
			} else {
				switch (ch) {
				case ' ':
					// A space draws nothing and advances one glyph width, two pixels less in the
					// big font.
					if (size == 0)
						x -= 2;
					ch = -1;
					break;
				case '!':
					ch = 41;
					break;
				case '\"':
					ch = 42;
					break;
				case '%':
					ch = 44;
					break;
				case '\'':
					ch = 43;
					break;
				case '+':
					ch = 39;
					break;
				case ',':
					ch = 37;
					break;
				case '-':
					ch = 38;
					break;
				case '.':
					ch = 36;
					break;
				case '?':
					ch = 40;
					break;
				case 0x00a3:
					// newline
					ch = -1;
					if (size == 0) {
						y += frames[bigFont].getHeight() + 2;
						// x is set one glyph width left of the start because the width is added
						// after the switch, which brings the next line back to startX.
						x = startX - frames[bigFont].getWidth();
						break;
					}
					y += frames[smallFont].getHeight() + 2;
					x = startX - frames[smallFont].getWidth();
					break;
				default:
					break;
				}

				// Spaces and line breaks set ch to -1 so no glyph is drawn; the glyph width is
				// still added below.
				if (ch != -1) {
					if (size == 0) {
						g.drawImage(frames[bigFont + ch], x, y, 0);
					}
					if (size == 1) {
						g.drawImage(frames[smallFont + ch], x, y, 0);
					}
				}
				if (size == 0)
					x += frames[bigFont].getWidth();
				if (size == 1)
					x += frames[smallFont].getWidth();
			}
		}

	}

	public final void toBytes(int i) {
		// Least significant byte first, the order bytesToInt reads back.
		intBytes[0] = (byte) ((i >> 0) & 0xff);
		intBytes[1] = (byte) ((i >> 8) & 0xff);
		intBytes[2] = (byte) ((i >> 16) & 0xff);
		intBytes[3] = (byte) ((i >> 24) & 0xff);
	}

	/**
	 * Returns the int represented by the four bytes.
	 * The method assumes b0 is the least significant byte.
	 */
	public final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		// Adding 256 and masking turns a signed byte into 0-255; byte -1 becomes 255.
		return (((b0 + 256) & 0xff) | (((b1 + 256) & 0xff) << 8) |
			(((b2 + 256) & 0xff) << 16) | (((b3 + 256) & 0xff) << 24));
	}

	public final void loadScores() {

		// The arrays are created once and refilled on each call.
		if (highNames == null) {
			highNames = new String[30];
			highScores = new int[30];
		}

		if (!openStore("bsixmas")) {
			// With no record yet, each mode's table is filled with "COM" at 1000 down to 100 in
			// steps of 100.
			for (int i = 0; i < 3; i++) {
				for (int k = 0; k < 10; k++) {
					highNames[k + i * 10] = "COM";
					highScores[k + i * 10] = 1000 - k * 100;
				}
			}
		} else {
			// Record layout: 30 names of three bytes (90 bytes), then 30 four-byte scores from
			// offset 90, 210 bytes in all.
			byte[] record = new byte[1024];
			int cursor = 0;
			try {
				record = store.getRecord(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Slots 0-9, 10-19 and 20-29 hold the tables for game modes 0, 1 and 2.
			for (int i = 0; i < 30; i++) {
				highNames[i] = new String();
				for (int k = 0; k < 3; k++) {
					highNames[i] += (char) record[cursor];
					cursor++;
				}
			}

			for (int i = 0; i < 30; i++) {
				highScores[i] = bytesToInt(record[cursor], record[cursor + 1],
						record[cursor + 2], record[cursor + 3]);
				cursor += 4;
			}
		}

		closeStore();
	}
	//return where the new score gets inserted
	public final int findRank(int score)
	{
		if(highNames == null)
			loadScores();
		int rank = -1;

		// Returns the first slot of the current mode's table whose score is lower; a tie does not
		// rank. Against the default table, 950 ranks at slot 1, below 1000 and above 900.
		for(int i = 0; i<10;i++)
		{
			if(score > highScores[i+gameMode*10])
			{
				rank = i;
				break;
			}
		}
		return rank;
	}

	public final void insertScore(String initials,int score,int rank)
	{

		if(highNames == null)
			loadScores();

		int cursor;

		cursor = gameMode * 10;

		// Entries from rank down shift one slot, and the tenth drops out.
		for(int i = 9; i > rank; i--)
		{
			highNames[i+cursor] = highNames[i-1+cursor];
			highScores[i+cursor] = highScores[i-1+cursor];
		}

		highNames[rank+cursor] = initials;
		highScores[rank+cursor] = score;

		// The store is deleted and created again, so the new table is written as a new store's
		// first record, record 1, which loadScores reads.
		try{RecordStore.deleteRecordStore("bsixmas");}catch(RecordStoreException rse) {}

		openStore("bsixmas");

		byte[] record = new byte[1024];
		int write = 0;

		// Names are written at their own length, so the layout matches loadScores while every name
		// has three characters.
		for(int i = 0; i < 30; i++)
			for(int k = 0; k < highNames[i].length(); k++)
			{
				record[write] = (byte)highNames[i].charAt(k);
				write++;
			}

		for(int i = 0; i < 30; i++)
		{
			toBytes(highScores[i]);
			System.arraycopy(intBytes,0,record,write,intBytes.length);
			write += intBytes.length;
		}

		try{
			store.addRecord(
				record,
				0,
				write
				);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		closeStore();

	}

	public final void paint(Graphics graphics) {

		if (graphics == null)
			return;

		// Paint loading bars
		if (ResourceLoader.showProgress && (ResourceLoader.loading || ResourceLoader.unpacking)) {

			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);

			graphics.setColor(0xffffff);

			// Bar length is 92 * progressCount / progressTotal in 13-bit fixed point; 5850 of
			// 11700 gives 46 pixels.
			int length = SantaCanvas
					.fixedMul(92 << 13,
							SantaCanvas
									.fixedDiv(ResourceLoader.progressCount << 13, ResourceLoader.progressTotal << 13)) >> 13;

			graphics.drawRect(16, 60, 96, 8);
			graphics.fillRect(18, 62, length, 5);
			return;
		}

		if (state == 8) {
			// The box is drawn once over the board, sized from ingameMenu[2] and the entry count.
			if (redrawMenu) {
				graphics.setColor(0xffffff);

				int width = textWidth(ingameMenu[2], 1) + 20;
				int height = frames[smallFont].getHeight() * (ingameMenu.length)
						+ 8;

				int x = 128 - width >> 1;
				int y = 128 - height >> 1;
				graphics.fillRect(x, y, width, height);

				graphics.setColor(0);
				graphics.fillRect(x + 1, y + 1, width - 2, height - 2);

				y += 4;
				drawText(ingameMenu[0], x + 12, y, graphics, 1);

				// the line of ingameMenu[1] is left empty
				y += frames[smallFont].getHeight() + 2;
				// The arrow sits menuIndex - 1 lines below this one, so entry 1 points at
				// ingameMenu[2] and entry 2 at ingameMenu[3].
				y += frames[smallFont].getHeight() + 2;
				// draw selection arrows on the left
				graphics.drawImage(frames[arrowBase], x + 4,
						y + (menuIndex-1) * (frames[smallFont].getHeight() + 2), 0);
				drawText(ingameMenu[2], x + 12, y, graphics, 1);

				drawText(ingameMenu[3], x + 12,
						y += frames[smallFont].getHeight() + 2, graphics, 1);

				y += frames[smallFont].getHeight();

				redrawMenu = false;

			}

			return;
		}
		// Splash: white screen with the logo centred while it is loaded.
		if(state<=0)
		{
			graphics.setColor(0xffffff);
			graphics.fillRect(0,0,128,128);
			if(logo != null)
				graphics.drawImage(logo,(128 - logo.getWidth()) >> 1,(128 - logo.getHeight())>>1,0);
			return;
		}
		if(state == 1)
		{
			if(redrawMenu)
			{
				graphics.setColor(0);
				graphics.fillRect(0,0,128,128);
				drawText("ENGLISH",(128 - textWidth("ENGLISH",1))>>1,64-(frames[smallFont].getHeight())-4,graphics,1);
				drawText("DEUTSCH",(128 - textWidth("DEUTSCH",1))>>1,64+frames[smallFont].getHeight(),graphics,1);

				redrawMenu = false;
			}
			// The arrow column is cleared and drawn again each frame; index 1 moves the arrow down
			// two arrow heights plus 4 pixels.
			int x = ((128 - textWidth("ENGLISH",1))>>1)-frames[arrowBase].getWidth()-4;
			int y = 64-(frames[smallFont].getHeight())-4;
			graphics.setColor(0);
			graphics.fillRect(x,y,frames[arrowBase].getWidth(),frames[arrowBase].getHeight()*4);
			graphics.drawImage(frames[arrowBase],x,y+menuIndex*((frames[arrowBase].getHeight()*2)+4),0);
		}
		if(state <= 3)
		{
			// State 2 draws nothing; state 3 draws the menu picture once and the chosen entry
			// between two arrows along the bottom.
			if(state < 3)
				return;

			if(redrawMenu)
			{
				graphics.drawImage(menuBg,(128 - menuBg.getWidth())>>1,0,0);
				redrawMenu = false;
			}

			if(redrawText)
			{
				graphics.setColor(0);
				graphics.fillRect(0,128 - frames[smallFont].getHeight() - 2,128,frames[smallFont].getHeight()+2);
				int x = (128 - textWidth(mainMenu[menuIndex],1))>>1;
				int y = 128 - frames[smallFont].getHeight() - 1;

				if(!(menuIndex == 3))
				{
					drawText(mainMenu[menuIndex],x,y,graphics,1);
					graphics.drawImage(frames[arrowBase+1],
					x - frames[arrowBase].getWidth()-2,
					y,
						0);

					graphics.drawImage(frames[arrowBase],
					x + textWidth(mainMenu[menuIndex],1) + 2,
					y,
					0);
				}

				redrawText = false;
			}

			return;
		}

		if(state == 5)
		{

			if(redrawText)
			{
				graphics.setColor(0xff);
				graphics.fillRect(0,0,128,128);
				// All lines but the last are stacked from the top and centred; the last sits at
				// the bottom.
				for(int i = 0; i < currentText.length - 1;i++)
				{
					drawText(currentText[i],(128 - textWidth(currentText[i],1))>>1,i*(frames[smallFont].getHeight()+3),graphics,1);
				}
				redrawText = false;
				drawText(currentText[currentText.length-1],(128 - textWidth(currentText[currentText.length - 1],1))>>1,128-frames[smallFont].getHeight()-3,graphics,1);
			}
			return;
		}

		if(state == 4)
		{
			if(redrawText)
			{
				graphics.setColor(0xff);
				graphics.fillRect(0,0,128,128);
				drawText(wrappedText,4,4,graphics,1);
				drawText(anyKeyText,(128 - textWidth(anyKeyText,1))>>1,128-frames[smallFont].getHeight()-1,graphics,1);
				redrawText = false;
			}
			return;
		}

		if(state == 6)
		{
			if(redrawText)
			{
				graphics.setColor(0xd400);
				graphics.fillRect(0,0,128,128);
				for(int i = 0; i < 8; i++)
					graphics.drawImage(frames[hbgBase+i],0,i*16,0);
				drawText(modeNames[modeIndex],(128 - textWidth(modeNames[modeIndex],0))>>1,2,graphics,0);

				drawText(anyKeyText,(128 - textWidth(anyKeyText,1))>>1,128-frames[smallFont].getHeight()-1,graphics,1);
				// Ten rows of big-font text centred vertically; names start at x and scores follow
				// four characters further on.
				int y = (128 - (frames[bigFont].getHeight() + 2) * 10) >> 1;
				int x = (128 - textWidth(highNames[0]+" ",0) - textWidth("0000000",0))>>1;

				StringBuffer buf = new StringBuffer("0000");
				for(int i = 0; i < 10; i++)
				{
					buf.delete(0,buf.length());
					// Dots pad the score on the left to seven characters, so 900 is drawn as
					// "....900".
					if(highScores[i+modeIndex*10] < 1000)
						buf.append("....");
					else if(highScores[i+modeIndex*10] < 10000)
						buf.append("...");
					else if(highScores[i+modeIndex*10] < 100000)
						buf.append("..");
					else if(highScores[i+modeIndex*10] < 1000000)
						buf.append(".");

					drawText(highNames[i+modeIndex*10],x,y,graphics,0);
					drawText(buf.toString()+highScores[i+modeIndex*10],x+textWidth("ABC ",0),y,graphics,0);
					// The pointer marks the slot just entered, only on its own mode's table.
					if(i == newRank && modeIndex == gameMode)
						graphics.drawImage(frames[pointersBase],x - frames[pointersBase].getWidth()-2,y,0);
					y+=frames[bigFont].getHeight()+2;
				}
				redrawText = false;
			}

			return;
		}

		if(state == 7 && initials != null)
		{
			if(redrawText)
			{
				graphics.setColor(0xd400);
				graphics.fillRect(0,0,128,128);
				drawText(currentText[0],(128 - textWidth(currentText[0],0))>>1,2,graphics,0);
				// redrawText stays set, so the heading is drawn again each frame.
				redrawText = true;
			}
			// Three letters sit on underlines one glyph plus 4 pixels apart; the area is cleared
			// each frame and the edited letter gets pointers above and below.
			int x = (128 - ((frames[bigFont].getWidth() + 4) * 3))>>1;
			int y = 64 + frames[bigFont].getHeight();

			//clear area
			graphics.setColor(0xd400);
			graphics.fillRect(x,y-frames[bigFont].getHeight()-1,frames[bigFont].getWidth()*4,frames[bigFont].getHeight()*3);
			graphics.setColor(0xffffff);
			for(int i = 0; i < 3; i++)
			{
				graphics.drawLine(x+2,y,x+2+frames[bigFont].getWidth(),y);
				drawText("" + initials.charAt(i),x+2,y-frames[bigFont].getHeight()-1,graphics,0);
				if(i == initialCursor)
				{
					graphics.drawImage(frames[pointersBase+1],x+1,y+4,0);
					graphics.drawImage(frames[pointersBase+3],x+1,y-frames[bigFont].getHeight()-5 -frames[pointersBase].getHeight(),0);
				}
				x+=frames[bigFont].getWidth()+4;
			}
		}

		if (state < 11)
			return;
		int tile;

		// nextTile packs a dirty flag in bit 31, the tile column in bits 6-17, the row in bits
		// 18-29 and the tile number in bits 0-5; only tiles 8 and 9 are drawn here, 16 pixels
		// apart below boardTop.
		while ((tile = boardMap.nextTile()) != -1) {
			if ((((tile >> 31) & 0x01)) != 0) {
				if (
					((tile & 63) == 8) || ((tile & 63) == 9)) {
					graphics.drawImage(frames[tilesBase + (tile & 63)],
					 ((tile >> 6) & 4095) * 16,
					 boardTop + (((tile >> 18) & 4095) * 16),
					 0);

					 // Board cell x, y lies on tile x + 1, y + 1 because the maps have a one-tile
					 // border; in clear attack a redrawn floor tile also marks its cell, so a blob
					 // on it is drawn again.
					 if (gameMode == 0)
						 dirtyCells[((tile >> 18) & 4095) - 1][((tile >> 6) & 4095) - 1] = 1;
				}

			}
		}

		boardMap.setAllDirty(false);

		if (refilling && !refillDone) {
			// Each dropping blob is drawn its remaining drop above its cell; the top border from
			// slideMap, drawn right after, covers the part still above the board.
			for (int x1 = 0; x1 < 6; x1++) {
				for (int y1 = 0; y1 < columnCounts[x1]; y1++) {
					slideMap.markDirty(x1 + 1, 0);
					boardMap.markDirty(x1 + 1, y1 + 1);
					graphics.drawImage(
						frames[blobsBase
							+ ((nextColors[y1][x1] - 1) * 6)
							+ animPhase],
						 boardX + (x1 * frames[blobsBase].getWidth()),
						 boardY + (y1 * frames[blobsBase].getHeight()) - (dropOffsets[x1] >> 13),
					0);

					while ((tile = slideMap.nextTile()) != -1) {
						if ((((tile >> 31) & 0x01)) != 0) {
							if (((tile & 63) != 8) && ((tile & 63) != 9)) {
								graphics.drawImage(frames[tilesBase + (tile & 63)],
								 ((tile >> 6) & 4095) * 16,
								 boardTop + (((tile >> 18) & 4095) * 16),
								 0);
							}

						}
					}

					slideMap.setAllDirty(false);
				}
			}

			if(redrawBoard)
			{
				for(int y = 0; y < 5;y++)
				{
					for(int x = 0; x < 6; x++)
					{
						if(!(cells[y][x] == 0))
							graphics.drawImage(frames[blobsBase+((cells[y][x] - 1)*6)+0],boardX + (x*frames[blobsBase].getWidth()),boardY +(y*frames[blobsBase].getHeight()),0);
					}
				}
				redrawBoard = false;
			}
			// The score bar is drawn every refill frame; ':' uses the digit image at offset 10.
			graphics.setColor(0xd400); graphics.fillRect(0,0,128,16);
			graphics.drawImage(frames[counterBoxBase],(128 - frames[counterBoxBase].getWidth()) >> 1,0,0);
			for(int i = 0; i < scoreText.length(); i++)
			{
				if(scoreText.charAt(i) != ':')
					graphics.drawImage(frames[numbersBase + scoreText.charAt(i) - 48],((128 - scoreTextWidth) >> 1) + (i*(frames[numbersBase].getWidth() + 1)),16 - frames[numbersBase].getHeight() >> 1,0);
				else
					graphics.drawImage(frames[numbersBase + 12 - 2],((128 - scoreTextWidth) >> 1) + (i*(frames[numbersBase].getWidth() + 1)),16 - frames[numbersBase].getHeight() >> 1,0);
			}

			return;
		}

		// On the first frame of a refill the shown combo is counted and its score images cleared.
		if (refillDone) {
			if (comboShown) {
				if ((comboCount < 8) && (!(gameMode == 0))) {
					comboCount++;
				}
				comboShown = false;

				for (int y = 0; y < 5; y++) {
					for (int x = 0; x < 6; x++) {
						cellScores[y][x] = 0;
					}
				}
			}

			refillDone = false;

		}

		// Only dirty cells are drawn. Blobs in states 2-5 are drawn shifted by slideOffset >> 13
		// pixels along the move and stay dirty until it ends; once one crosses the board edge a
		// copy wraps in from the far side.
		cellFrame = 0;
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 6; x++) {
				if ((dirtyCells[y][x] != 0))
				{
					if (!(cells[y][x] == 0)) {

						if ((cellState[y][x] >= 2) && (!(cellState[y][x] == 6))) {
							if (cellState[y][x] == 2) {
								int slideX = (boardX + (x* frames[blobsBase].getWidth()))-(slideOffset >> 13);
								graphics.setColor(0xffffff);

								// The tiles under the moving blob are marked so boardMap erases
								// its trail next frame.
								boardMap.markDirty((slideX-boardX)/16+1,y+1);
								if(gameMode == 0)
									boardMap.markDirty((slideX-boardX)/16+2,y+1);

								graphics.drawImage(frames[blobsBase
									+ ((cells[y][x] - 1) * 6)
									+ animPhase],
									slideX,
									boardY
										+ (y * frames[blobsBase].getHeight()),
									0);

								if (slideX < boardX) {
									// wrap around to the right edge
									slideMap.markDirty(0,y+1);
									slideMap.markDirty(slideMap.columns-1,y+1);

									boardMap.markDirty(boardMap.columns-2,y+1);

									graphics.drawImage(
											frames[blobsBase + ((cells[y][x] - 1) * 6)+ animPhase],
											(boardX + (6 * frames[blobsBase].getWidth()))-(slideOffset >> 13),
											boardY + (y * frames[blobsBase].getHeight()),
											0);
								}
							}

							if (cellState[y][x] == 3) {
								int slideX = (boardX + (x* frames[blobsBase].getWidth()))+(slideOffset >> 13);
								boardMap.markDirty((slideX-boardX)/16+1,y+1);
								graphics.drawImage(frames[blobsBase
									+ ((cells[y][x] - 1) * 6)
									+ animPhase],
									slideX,
									boardY
										+ (y * frames[blobsBase].getHeight()),
									0);

								if (slideX > (boardX + (6 * frames[blobsBase].getWidth())) -frames[blobsBase].getWidth()) {
									// wrap around to the left edge
									slideMap.markDirty(0,y+1);
									slideMap.markDirty(slideMap.columns-1,y+1);

									boardMap.markDirty(1,y+1);
									graphics.drawImage(
											frames[blobsBase
												+ ((cells[y][x] - 1) * 6)
												+ animPhase],
											 (boardX - frames[blobsBase].getWidth())+(slideOffset >> 13),
											boardY
											+ (y * frames[blobsBase].getHeight()),
											0);
								}

							}

							if (cellState[y][x] == 4) {
								int slideY = (boardY + (y* frames[blobsBase].getHeight()))-(slideOffset >> 13);
								boardMap.markDirty(x+1,(slideY-boardY)/16+1);
								if(gameMode == 0)
									boardMap.markDirty(x+1,(slideY-boardY)/16+2);

								graphics.drawImage(frames[blobsBase
									+ ((cells[y][x] - 1) * 6)
									+ animPhase],
									boardX + (x * frames[blobsBase].getWidth()),
									slideY,
									0);
								if (slideY < boardY) {
									// wrap around to the bottom edge
									slideMap.markDirty(x+1,0);
									slideMap.markDirty(x+1,slideMap.rows-1);

									boardMap.markDirty(x+1,boardMap.rows-2);
									graphics.drawImage(
										frames[blobsBase
											+ ((cells[y][x] - 1) * 6)
											+ animPhase],
										boardX + (x * frames[blobsBase].getWidth()),
										(boardY
											+ (frames[blobsBase].getHeight() * 5))-(slideOffset >> 13),
										0);

								}
							}

							if (cellState[y][x] == 5) {
								int slideY = (boardY + (y* frames[blobsBase].getHeight()))+(slideOffset >> 13);

								boardMap.markDirty(x+1,(slideY-boardY)/16+1);
								boardMap.markDirty(x+1,(slideY-boardY+frames[blobsBase].getHeight()/2)/16+1);

								graphics.drawImage(
									frames[blobsBase
										+ ((cells[y][x] - 1) * 6)
										+ animPhase],
									boardX + (x * frames[blobsBase].getWidth()),
									slideY,
									0);
								if (slideY > (boardY + (5 * frames[blobsBase].getHeight()))-frames[blobsBase].getHeight()) {
									// wrap around to the top edge
									slideMap.markDirty(x+1,0);
									slideMap.markDirty(x+1,slideMap.rows-1);

									boardMap.markDirty(x+1,1);

									graphics.drawImage(
										frames[blobsBase
											+ ((cells[y][x] - 1) * 6)
											+ animPhase],
										boardX + (x * frames[blobsBase].getWidth()),
										(boardY
											- frames[blobsBase].getHeight()+(slideOffset >> 13)),
										0);

								}
							}

						} else {
							if (!(cellState[y][x] == 6)) {
								if (cellState[y][x] == 0)
									cellFrame = 0;
								if (cellState[y][x] == 1)
									cellFrame = 1;

								dirtyCells[y][x] = 0;
							} else {
								// Matched blobs show frame 3 + comboLevel and stay dirty, so each
								// combo step is drawn.
								cellFrame = 3 + comboLevel;
								graphics.setColor(0xffffff);
								boardMap.markDirty(x+1,y+1);
							}
							graphics.drawImage(frames[blobsBase
									+ ((cells[y][x] - 1) * 6)
									+ cellFrame],
									boardX + (x * frames[blobsBase].getWidth()),
									boardY + (y* frames[blobsBase].getHeight()),
							0);
						}
					} else {
						// erase
						boardMap.markDirty(x+1,y+1);

						dirtyCells[y][x] = 0;
					}
				}
			}
		}

		if (comboShown) {
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 6; x++) {
					if (!(cellScores[y][x] == 0)) {
						// Score images are indexed by chain value from 1 and centred in the
						// 16-pixel cell.
						graphics
								.drawImage(
									frames[scoresBase
										+ cellScores[y][x]
										- 1],
									 boardX
											+ (x * frames[blobsBase].getWidth())
											+ ((16 -frames[scoresBase].getWidth())>>1),
									 boardY
											+ (y * frames[blobsBase].getHeight())
											+ ((16 -frames[scoresBase].getHeight())>>1),
									0);
					}

				}
			}

		}

		if(state == 12)
		{
			graphics.drawImage(frames[gameOverBase],(128 -frames[gameOverBase].getWidth())>>1,(128 -frames[gameOverBase].getHeight()) >> 1,0);
		}

		// The frame tiles are drawn last, over any blob that has slid past the edge.
		while ((tile = slideMap.nextTile()) != -1) {
			if ((((tile >> 31) & 0x01)) != 0) {
				if (((tile & 63) != 8) && ((tile & 63) != 9)) {
					graphics.drawImage(frames[tilesBase + (tile & 63)],
						 ((tile >> 6) & 4095) * 16,
						 boardTop + (((tile >> 18) & 4095) * 16),
					 0);

				}

			}
		}
		slideMap.setAllDirty(false);
		graphics.setColor(0xd400); graphics.fillRect(0,boardTop + slideMap.pixelHeight,128,128-((boardTop + slideMap.pixelHeight)));
		//cursor
		if (!(sliding || clearing || hasMatch || refilling))

		{
			// While the board rests, the border tile at the pointer is replaced by an arrow tile
			// chosen by cursorDir, and the pointer is drawn with its bobbing offset.
			if ((cursorDir == 2) || (cursorDir == 0)) {

				if (cursorDir == 2) {
					graphics.drawImage(frames[tilesBase+14 - 2],slideMap.pixelWidth-16,cursorY/16*16,0);
				}

				if (cursorDir == 0) {
					 graphics.drawImage(frames[tilesBase+14 - 4],boardX-16,cursorY/16*16,0);
				}
				graphics.drawImage(frames[pointersBase
					+ (cursorDir)],
					cursorX+blinkOffset,
					cursorY,
				0);
			}
			if ((cursorDir == 1) || (cursorDir == 3)) {
				if (cursorDir == 3) {
					graphics.drawImage(frames[tilesBase + 14 - 1],cursorX/16*16,boardY-16,0);
				}

				if (cursorDir == 1) {
					graphics.drawImage(frames[tilesBase+14 - 3],cursorX/16*16,slideMap.pixelHeight,0);
				}

				graphics.drawImage(
					frames[pointersBase
						+ (cursorDir)],
					cursorX,
					cursorY+blinkOffset,
				0);
			}

		}
		if (scoreDirty) {
			graphics.setColor(0xd400); graphics.fillRect(0,0,128,16);
			graphics.drawImage(frames[counterBoxBase],(128 - frames[counterBoxBase].getWidth()) >> 1,0,0);
			for(int i = 0; i < scoreText.length(); i++)
			{
				// ':' is character 58, so subtracting 48 gives offset 10, the same colon image the
				// refill branch uses.
				graphics.drawImage(frames[numbersBase + scoreText.charAt(i) - 48],((128 - scoreTextWidth) >> 1) + (i*(frames[numbersBase].getWidth() + 1)),16 - frames[numbersBase].getHeight() >> 1,0);
			}
		}
		// The combo digit at offset comboCount + 1 shows the multiplier that scoring applies,
		// followed by the 'x' image.
		if (!(comboCount == 0)) {
			if (comboShown) {
				//count
				graphics.drawImage(frames[numbersBase + comboCount + 1],4,16 - frames[numbersBase].getHeight() >> 1,0);
				//x
				graphics.drawImage(frames[numbersBase + 12 - 1],4+frames[numbersBase].getWidth() + 1,16 - frames[numbersBase].getHeight() >> 1,0);
			}
		}
		graphics.drawImage(hintImage,128 - hintImage.getWidth() - 2,128 - hintImage.getHeight() - 2,0);
	}

	public final void keyPressed(int keyCode) {
		//read anyKey before proceding
		anyKey = 1;
		// Key code -6 acts as select and -7 as the right soft key; both return before the
		// game-action lookup.
		if (keyCode == -6) {
			selectKey = 1;
			return;
		} else
		if (keyCode == -7) {
			softKeyRight = 1;
			return;
		} else {
			// Any other key clears keyMask first, so it holds at most the latest number key's bit.
			keyMask = 0;
		}

		switch (keyCode) {
		case Canvas.KEY_NUM0: {
			keyMask |= 1;
			break;
		}
		case Canvas.KEY_NUM1: {
			keyMask |= 2;
			break;
		}
		case Canvas.KEY_NUM2: {
			keyMask |= 1 << 2;
			break;
		}
		case Canvas.KEY_NUM3: {
			keyMask |= 1 << 3;
			break;
		}
		case Canvas.KEY_NUM4: {
			keyMask |= 1 << 4;
			break;
		}
		case Canvas.KEY_NUM5: {
			keyMask |= 1 << 5;
			break;
		}
		case Canvas.KEY_NUM6: {
			keyMask |= 1 << 6;
			break;
		}
		case Canvas.KEY_NUM7: {
			keyMask |= 1 << 7;
			break;
		}
		case Canvas.KEY_NUM8: {
			keyMask |= 1 << 8;
			break;
		}
		case Canvas.KEY_NUM9: {
			keyMask |= 1 << 9;
			break;
		}
		default: {
			break;
		}
		}

		// Our game keys
		int dir = getGameAction(keyCode);
		switch (dir) {
		case Canvas.UP:
			upKey = 1;
			return;
		case Canvas.LEFT:
			leftKey = 1;
			return;
		case Canvas.RIGHT:
			rightKey = 1;
			return;
		case Canvas.DOWN:
			downKey = 1;
			return;
		case Canvas.FIRE:
			selectKey = 1;
			return;
		case Canvas.GAME_A:
			return;
		case Canvas.GAME_B:
			return;
		case Canvas.GAME_C:
			return;
		default:
			return;
		}

	}

	public final void keyReleased(int keyCode) {
		// Releasing any key clears anyKey, so a state that polls anyKey must run while the key is
		// down.
		anyKey = 0;
		if (keyCode == -6) {
			selectKey = 0;
			return;
		} else if (keyCode == -7) {
			softKeyRight = 0;
			return;
		}

		switch (keyCode) {
		case Canvas.KEY_NUM0: {
			// Each keyMasks entry clears bit i of the low 12 bits.
			keyMask &= keyMasks[0];
			break;
		}
		case Canvas.KEY_NUM1: {
			keyMask &= keyMasks[1];
			break;
		}
		case Canvas.KEY_NUM2: {
			keyMask &= keyMasks[2];
			break;
		}
		case Canvas.KEY_NUM3: {
			keyMask &= keyMasks[3];
			break;
		}
		case Canvas.KEY_NUM4: {
			keyMask &= keyMasks[4];
			break;
		}
		case Canvas.KEY_NUM5: {
			keyMask &= keyMasks[5];
			break;
		}
		case Canvas.KEY_NUM6: {
			keyMask &= keyMasks[6];
			break;
		}
		case Canvas.KEY_NUM7: {
			keyMask &= keyMasks[7];
			break;
		}

		case Canvas.KEY_NUM8: {
			keyMask &= keyMasks[8];
			break;
		}
		case Canvas.KEY_NUM9: {
			keyMask &= keyMasks[9];
			break;
		}
		default: {
			break;
		}
		}

		// Our game keys
		int dir = getGameAction(keyCode);
		switch (dir) {
		case Canvas.UP:
			upKey = 0;
			return;
		case Canvas.LEFT:
			leftKey = 0;
			return;
		case Canvas.RIGHT:
			rightKey = 0;
			return;
		case Canvas.DOWN:
			downKey = 0;
			return;
		case Canvas.FIRE:
			selectKey = 0;
			break;
		default:
			break;
		}
	}

	//builds the PNG images name_start .. name_(start+amount-1) from the chunks in the resource file; returns the index of the first one in frames
	public static final int loadImages(String name, int start, int amount)
	{
		// The header, palette and optional transparency entries are read once per set; each
		// image's data is then joined with them and the closing chunk in chunkBuf and decoded.
		if (ihdrBuf == null) {
			ihdrBuf = new byte[50];
			plteBuf = new byte[256];
			trnsBuf = new byte[128];
			chunkBuf = new byte[2000];
		}
		int base = frameCount;
		int trnsLength;
		int headerLength = 0;

		//load up ihdr
		loader.loadEntry(name + ".ihdr", (byte) 0, true);
		hdrSize = ResourceLoader.dataLength;
		System.arraycopy(ResourceLoader.data,0,ihdrBuf,0,hdrSize);
		headerLength += hdrSize;

		//load palette
		loader.loadEntry(name + ".plte", (byte) 1, false);

		paletteSize = ResourceLoader.dataLength;
		System.arraycopy(ResourceLoader.data,0,plteBuf,0,paletteSize);
		int offset = headerLength + paletteSize;

		//load transparency, if there is any
		trnsLength = loader.loadEntry(name + ".trns", (byte) 3, false);

		// loadEntry returns -1 when the set has no transparency entry, which leaves trnsSize 0 and
		// the chunk out.
		trnsSize = 0;
		if (trnsLength != -1) {
			trnsSize = ResourceLoader.dataLength;
			System.arraycopy(ResourceLoader.data,0,trnsBuf,0,trnsSize);
			offset += trnsSize;
		}
		headerLength = offset;

		boolean restart = true;

		for (int j = start; j < start + amount; j++) {
			loader.loadEntry(name + "_" + j, (byte) 2, restart);

			// restart stays true for every entry of a set that reaches index 10 or beyond, and
			// turns false after the first entry of smaller sets.
			if (amount < 10 && start < 10
					&& ((start + amount) < 10)) {
				restart = false;
			}
			// Shared chunks plus this image's data plus the 12-byte end chunk; a 25-byte header,
			// 40-byte palette, no transparency and 300 data bytes give 377.
			pngSize = headerLength + ResourceLoader.dataLength + chunkTail.length;

			//copy header..
			System.arraycopy(ihdrBuf,0,chunkBuf,0,hdrSize);
			//copy palette
			System.arraycopy(plteBuf,0,chunkBuf,hdrSize,paletteSize);

			offset = hdrSize + paletteSize;
			if (trnsSize != 0) {
				System.arraycopy(trnsBuf,0,chunkBuf,offset,trnsSize);
				offset += trnsSize;
			}

			System.arraycopy(
				ResourceLoader.data,0,chunkBuf,
			offset,ResourceLoader.dataLength);

			offset += ResourceLoader.dataLength;

			for (int i = 0; i < chunkTail.length; i++) {
				chunkBuf[offset + i] = (byte) chunkTail[i];
			}
			// Slots are filled in load order, so base + i holds image start + i.
			frames[frameCount] = Image.createImage(chunkBuf, 0, pngSize);
			frameCount++;

		}

		System.gc();
		return base;

	}

	public static final boolean openStore(String name) {
			// Returns false when the opened store holds no records, which loadScores takes as no
			// saved table.
			boolean hasRecords = true;
			try {
				store = RecordStore.openRecordStore(name, true );
				if ( store.getNumRecords() == 0 ) hasRecords = false;
			}
			catch (Exception ex ) { }
			return hasRecords;
		}

	public static final void closeStore() {
			try { store.closeRecordStore(); }
			catch ( Exception ex ) { }
		}

    // fixed point arithmetic with 13 fractional bits

    static final int fixedMul(int x, int y) {
        // Multiplies two values that carry 13 fractional bits, so 8192 stands for 1.0. The product
        // is formed in 64 bits and shifted back by 13. For example, 2.0 × 3.0 is 16384 × 24576 >>
        // 13 = 49152, which is 6.0. A zero operand returns 0 at once.
        if (x != 0 && y != 0) {
            return (int) (((long) x * y) >> 13); // 64-bit product, back to 13 fractional bits
        }
        return 0;
    }

    static final int fixedDiv(int x, int y) {
        // x is shifted left 13 in 64 bits before dividing, so 1.0 / 2.0 is (8192 << 13) / 16384 =
        // 4096, i.e. 0.5; division by zero gives the largest value with x's sign.
        if (x == 0) {
            return 0;
        }
        if (y == 0) {
            return (x < 0) ? -2147483647 : Integer.MAX_VALUE;
        }
        return (int) (((long) x << 13) / y);
    }

    //polynomial sine of an angle in fixed point radians (51446 is 2*pi)
    public static final int sinFixed(int x) {
        int y0, y1, z, z2, yy;

        // Period, half and quarter turn with 13 fractional bits.
        int period = 51446;
        int half = 25723;
        int quarter = 12861;

        x = x % period;
        if (x < 0) x+= period;

        y0 = x;

        y1 = 1;
        // Folds the angle into 0..π/2 and keeps the sign in y1: above π/2 it mirrors to π - x,
        // beyond π it shifts down by π and negates, beyond 3π/2 it becomes 2π - x and negates.
        if (y0 > quarter && y0 <= half) y0 = half-y0;
        else if (y0 > half && y0 <= half + quarter) {
            y0 = y0 - half;
            y1 = -1;
        } else if (y0 > half + quarter) {
            y0 = period - y0;
            y1 = -1;
        }

        // Evaluates z(1 + z²(-1360 + 62 z²)/8192) in fixed point; at z = 12861 (π/2) the result is
        // 8185, about 0.999.
        z = y0;
        z2 = fixedMul(z, z);
        yy = fixedMul(62, z2);
        yy-= 1360;
        yy = fixedMul(yy, z2);
        yy = yy + 8192;
        yy = fixedMul(yy, z);

        return y1 * yy;
    }

    public static final int cosFixed(int x) {
        // cos x is sin(π/2 - x), with 12861 as π/2.
        return sinFixed(12861 - x);
    }
}
