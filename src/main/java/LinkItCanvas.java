/*
 * Runs a tile-linking puzzle game on a full-screen canvas: a background thread requests a repaint
 * every 30 ms or so, and paint and keyPressed dispatch on the current screen. setScreen calls the
 * old screen's exit method before the new one's enter method, and these allocate and release each
 * screen's objects. In the game, the phase field drives a state machine, and paint redraws only
 * what markRegions has flagged dirty. Same-kind tiles are joined by routes over empty cells with
 * at most two turns, found by a recursive search, and each route point is packed into one int.
 * Scores, settings and one saved game persist in a single record; other data comes from
 * resources.dat.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can hand this object to the frame thread; run never
 * returns, so that thread lives as long as the application.
 */
public class LinkItCanvas extends FullCanvas implements Runnable {


	/**
	 * Id of the current screen, one of the screen constants. It stays screenNone until setScreen
	 * is first called, so that first call skips leaveScreen.
	 */
	private int screen;

	/**
	 * kindA, kindB and kindC serve twice: as indexes into the two score tables (puzzle, arcade),
	 * and as cell drawState values (0 plain tile, 1 empty cell, 2 linked piece with the tile drawn
	 * on top).
	 */
	public final int kindA = 0;
	public final int kindB = 1;
	public final int kindC = 2;
	/**
	 * Target frame length in milliseconds for run, so a repaint is requested at most about 33
	 * times a second.
	 */
	private final int frameMillis = 30;
	private Thread loopThread;

	private LinkItMIDlet midlet;

	private int canvasW;
	private int canvasH;

	private boolean initDone = false;

	/**
	 * Overlay sheet: glyphs 0, 1 and 2 are the help, hint and info overlays that paintOverlays
	 * draws along the bottom edge. Its image height is also subtracted when panels are centred, so
	 * panels stay clear of that strip.
	 */
	private GlyphSheet sprites;

	/**
	 * Each flag asks paintOverlays to draw one bottom overlay. dirty makes paintOverlays redraw
	 * them on the next paint, and it is cleared once they are drawn.
	 */
	private boolean overlayInfo;
	private boolean overlayHelp;
	private boolean overlayHint;
	private boolean dirty;

	/**
	 * Glyph sheets loaded from resources 7 (tiles), 8 (tiles drawn over other layers), 5 and 6
	 * (route pieces, plain and linked), 9 (overlays) and 10 (cursor and route markers).
	 */
	private GlyphSheet tiles;
	private GlyphSheet tilesOver;
	private GlyphSheet pieces;
	private GlyphSheet piecesLinked;
	private GlyphSheet markers;

	/**
	 * Four button images that the game screen draws at the matching buttonPos entries whenever
	 * dirtyButtons asks for them.
	 */
	private Image[] uiImages;
	private Image timeBarOn;
	private Image timeBarOff;
	private Image menuBackground;
	private Image endImage;

	private final int cellPad = 4;
	private final int dirDown = 0;
	private final int dirRight = dirDown + 1;
	private final int dirLeft = dirDown + 2;
	private final int dirUp = dirDown + 3;
	private final int labelX = 0;
	private final int labelY = labelX + 1;
	private final int labelW = labelY + 1;
	private final int labelH = labelW + 1;
	private final int rowSpacing = labelH + 1;
	private final int colSpacing = rowSpacing + 1;
	private final int lineGap = colSpacing + 1;
	private final int fontSmall = lineGap + 1;
	private final int fontMedium = fontSmall + 1;
	private final int fontLarge = fontMedium + 1;
	private final int boxMarginA = fontLarge + 1;
	private final int boxMarginB = boxMarginA + 1;
	private final int boxMarginC = boxMarginB + 1;
	private final int boxMarginD = boxMarginC + 1;
	private final int scoreX = boxMarginD + 1;
	private final int scoreY = scoreX + 1;
	private final int rankX = scoreY + 1;
	private final int rankY = rankX + 1;
	private final int nameX = rankY + 1;
	private final int nameY = nameX + 1;
	private final int timeX = nameY + 1;
	private final int timeY = timeX + 1;
	private final int hintX = timeY + 1;
	private final int hintY = hintX + 1;
	private final int panelX = hintY + 1;
	private final int panelY = panelX + 1;
	private final int panelW = panelY + 1;
	private final int panelH = panelW + 1;
	private final int tickX = panelH + 1;
	private final int tickY = tickX + 1;
	private final int menuX = tickY + 1;
	private final int menuY = menuX + 1;
	private final int menuGap = menuY + 1;
	private final int menuItemH = menuGap + 1;
	private final int menuTop = menuItemH + 1;
	private final int menuBottom = menuTop + 1;
	private final int blinkMillis = menuBottom + 1;
	private final int fadeStep = blinkMillis + 1;
	private final int soundVolume = fadeStep + 1;
	private final int soundGain = soundVolume + 1;
	private final int maxLevels = soundGain + 1;
	private final int levelBase = maxLevels + 1;
	private final int recordBase = levelBase + 1;
	private final int recordCount = recordBase + 4;
	private final int recordMax = recordCount + 1;
	/**
	 * Index of the first about-page title string: pages 0 to 4 use strings 52 to 56 as titles and
	 * strings 47 to 51 as body text.
	 */
	private final int aboutTitleBase = 52;
	/**
	 * The whole localised string table, read by loadStrings and indexed through getString. It
	 * holds all screen text, not only score text.
	 */
	private StringBuffer[] scoreLines;
	/**
	 * Index into localeCodes. loadStrings reads resource 11 plus this value, and the options menu
	 * shows string 29 plus it as the language name.
	 */
	private int localeIndex;
	private String[] localeCodes = { "en", "fr", "it", "es" };

	private TextRenderer fontBlue;
	private TextRenderer fontWhite;
	private TextRenderer fontGray;

	private final int screenCount = 9;
	private final int screenStart = 0;
	private final int screenGame = 1;
	private final int screenScore = 2;
	private final int screenMainMenu = 3;
	private final int screenOptions = 4;
	private final int screenSplash = 5;
	private final int screenCredits = 6;
	private final int screenAbout = 7;
	private final int screenNone = 8;

	private Sound[] sounds;
	/**
	 * Name of the record store. saveRecords deletes and recreates it before adding one record, so
	 * after a save it holds only that record.
	 */
	private final String recordName = "LinkIt";
	private final int recordSlots = 8;
	private final int nameLength = 3;
	private final int boardSize = 3;
	private final int recordColumns = 6;
	private final int scoreTables = 2;

	/**
	 * Two high-score tables of eight entries each, kept sorted from the highest score down: puzzle
	 * (mode 0) and arcade (mode 1). Each name has three characters.
	 */
	private int[] puzzleScores;
	private int[] puzzleLevels;
	private char[][] puzzleNames;
	private int[] arcadeScores;
	private int[] arcadeLevels;
	private char[][] arcadeNames;
	/**
	 * Difficulty from 0 to 2. It multiplies link points and the time bonus by (1 + difficulty) and
	 * picks the level time.
	 */
	private int difficulty;
	private boolean soundFlag;
	private boolean hasSave;
	/**
	 * Saved board, 8 by 8. Each cell's tile sits in the low 16 bits and its previousTile in the
	 * high 16 bits; saveGame packs them and loadGame unpacks them.
	 */
	private int[][] savedBoard;
	private int savedLevel;
	private int savedScore;
	private int savedMode;
	private int savedLevelStep;
	private int savedShifts;
	private int savedLevelTiles;
	private int savedDepth;
	/**
	 * Saved timer state: the full time given for the level and the remaining bar width. loadGame
	 * restores them in that order.
	 */
	private long savedTotalTime;
	private int savedBarWidth;
	/**
	 * Copy of savedPath (the points of every committed link), kept across runs so undo still works
	 * after a game is resumed.
	 */
	private IntList savedHistory;

	/**
	 * When set, paint clears the whole canvas to white once before drawing the current screen.
	 * setScreen sets it on every switch.
	 */
	private boolean repaintAll;
	private Panel bgPanel;
	private MenuList activeMenu;

	/**
	 * Scratch buffer reused for composed text. Screens that compose text create it in their enter
	 * method and drop it on exit, so it is only valid while such a screen is active.
	 */
	private StringBuffer textBuffer;
	private Random rng;
	private boolean needsRepaint;
	/**
	 * idxNone and idxOne are used throughout as plain 0 and 1, for counters, indexes and offsets
	 * alike.
	 */
	private final int idxNone = 0;
	private final int idxOne = idxNone + 1;
	private int tabIndex;

	private final int lastTick = 10;

	private final int pageWidth = 6;
	private final int pageHeight = 5;

	private final int titleX1 = 34;
	private final int titleX2 = titleX1 + 64;
	private final int titleX3 = titleX2 + 54;
	private final int headerX1 = 30;
	private final int headerX2 = 95;
	private final int headerX3 = 150;
	private StringBuffer[][] scoreNames = null;
	private StringBuffer[][] scoreValues = null;
	private StringBuffer[][] scoreLevels = null;

	private final int tabFirst = 0;
	private final int tabSecond = tabFirst + 1;
	private final int tabThird = tabSecond + 1;
	private final int tabFourth = tabThird + 1;
	private final int tabFifth = tabFourth + 1;
	private final int tabSixth = tabFifth + 1;
	private final int tabSeventh = tabSixth + 1;

	private final int padding = 12;
	private final int rowLimit = 60;
	private final int promptX = 88;
	private final int promptY = 150;
	/**
	 * Six top-left positions around the menu background where paintMainMenu draws a random tile
	 * glyph.
	 */
	private final int[][] menuPoints = { { 6, 72 }, { 39, 53 }, { 119, 53 }, { 152, 72 },
			{ 6, 116 }, { 152, 116 } };
	private boolean menuOpen;
	private boolean menuDirty = false;

	private final int iconNone = 0;
	private final int iconOne = iconNone + 1;
	private final int iconTwo = iconOne + 1;

	private final int splashMillis = 4000;
	private final int whiteColor = 0xFFFFFF;

	private Image[] splashImages = null;
	private String[] splashPaths = { "/iwlogo.png", "/ribeslogo.png" };
	/**
	 * splashStart is the time the current splash image was first shown; splashIndex picks which
	 * image that is.
	 */
	private long splashStart;
	private int splashIndex;
	private int backColor = 0xFFFFFF;
	/**
	 * Credit lines with their colour and the gap below each. creditY is the top line's current y,
	 * creditStep is the line height and creditTotal is the height of the whole block.
	 */
	private StringBuffer[] creditLines;
	private int[] creditColors;
	private int[] creditGaps;
	private int creditCount;
	private int creditY;
	private int creditTotal;
	private int creditStep;

	private int aboutCount = 5;
	private int aboutPage;

	/**
	 * Per mode, one more than the last level index. nextLevel ends the game instead of advancing
	 * once levelIndex reaches 30 in puzzle mode or 50 in arcade mode, so 31 and 51 levels are
	 * played.
	 */
	public static final int[] levelLimits = { 31, 51 };

	private final int ptsPerStep = 16;
	private final int ptsPerRow = 16;

	/**
	 * The 8 by 8 board, indexed cells[row][column]. Tile codes as the code uses them: 0 to 9 are
	 * kinds to link, 10 cannot be selected, 11 and 12 match any kind, and 13 is an empty cell a
	 * route may cross.
	 */
	private SelectionState[][] cells;

	/**
	 * Tiles still to place for each kind while a board is built, one entry for each of the kinds 0
	 * to 9.
	 */
	private int[] pathCounts;

	/**
	 * Cell size comes from the first tile glyph. The board is eight cells each way, and the HUD
	 * centre is the board middle shifted right by the 8-pixel drawing margin.
	 */
	private int cellW;
	private int cellH;
	private int boardW;
	private int boardH;
	private int hudCenterX;
	private int hudCenterY;


	private IntList savedPath;

	private final int timeStep = 18;
	private final int timeBase = 20;
	private final int boardPxW = 140;
	private final int boardPxH = 120;

	/**
	 * levelIndex counts from 0. chooseMode sets it to -1 so that the first nextLevel call lands on
	 * level 0.
	 */
	private int levelIndex;
	private int score;
	/**
	 * levelMode 0 loads fixed boards from resources and 1 generates random boards; it also selects
	 * the score table.
	 */
	private int levelMode;
	/**
	 * levelStep counts committed links in the level and is stamped as the group of each link's
	 * points. levelShifts counts commits and undos, and levelDepth is the most points in any one
	 * link.
	 */
	private int levelStep;
	private int levelShifts;
	private int levelTiles;
	private int levelDepth;
	/**
	 * Time for the level in milliseconds: from the level resource in puzzle mode, or from the
	 * difficulty formula in arcade mode.
	 */
	private long levelTimeLeft;
	/**
	 * Cursor position in board pixels, always a multiple of cellW and cellH; dividing by those
	 * gives the cursor cell.
	 */
	private int scrollPos;
	private int scrollY;
	/**
	 * Pixel position of the last accepted route point, where the next segment starts. dragging
	 * stays true while a selection is open.
	 */
	private int dragX;
	private int dragY;
	private boolean dragging;

	private final int pixelScale = 4;
	/**
	 * Top-left positions of the four uiImages buttons, matched to them by index.
	 */
	private final int[][] buttonPos = { { 0, 0 }, { 168, 0 }, { 0, 160 }, { 0, 172 } };
	private final int tileSize = 8;
	private final int zeroIdx = 0;
	private final int nineIdx = 9;
	private final int barY = 164;
	private final int hudX = 61;
	private final int hudY = 176;
	private final int hudMidX = 142;
	private final int panelRightX = 176;
	private final int lineH = 18;

	private final int lineGapB = 4;

	private final int creditsH = 140;
	private final int creditsW = 160;

	/**
	 * Marks a cell as unfilled while a board is generated. savedBoard is also filled with it,
	 * which sets every bit of each entry.
	 */
	private final int noneValue = -1;
	/**
	 * Scope bits for markRegions, one nibble each. markRegions tests whether all four bits of a
	 * nibble are set, so -1 selects every region at once.
	 */
	private final int maskBoard = 0xF << 28;
	private final int maskCursor = 0xF << 24;
	private final int maskButtons = 0xF << 20;
	private final int maskHud = 0xF << 16;
	private final int maskTimeBar = 0xF << 12;
	private final int maskMessage = 0xF << 8;
	private final int maskLastTap = 0xF << 4;
	private final int maskPath = 0xF;
	/**
	 * Offsets (dx, dy) of the cursor cell and of the cells to its right, below it and diagonally
	 * below-right, which the centred cursor glyph overlaps.
	 */
	private final int[][] neighborOffsets = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } };
	/**
	 * Dirty flags that game painting clears after drawing: one per button, one for the score and
	 * level text, and dirtyBoard for panels drawn over the board.
	 */
	private boolean[] dirtyButtons;
	private boolean dirtyHud;
	private boolean dirtyBoard;

	/**
	 * Milliseconds the level-number message stays up before the start message appears.
	 */
	private final int levelTime = 3500;
	private final int stepTime = 1000;
	private final int stepBonus = 3000;
	/**
	 * Arcade level time for each difficulty, in milliseconds. generateBoard takes timeBonus off
	 * for each level and raises the result to at least minTime.
	 */
	private final int[] timeByDifficulty = { 180000, 150000, 120000 };
	private final int timeBonus = 2000;
	private final int minTime = 50000;
	private final int diffSpeed = 25;
	private final int diffLimit = 15;

	/**
	 * timeBar counts the level time down and also paces the bonus tally. messageBox shows timed
	 * messages centred on the board.
	 */
	private CountdownBar timeBar;
	private Toast messageBox;
	/**
	 * Time bonus tally: tallyTotal is the number of points to award, and tallyCount is the number
	 * counted so far, raised a little each frame.
	 */
	private int tallyTotal;
	private int tallyCount;

	/**
	 * Values of phase, which paint and keyPressed switch on while the game screen is active.
	 */
	private final int phasePlay = 0;
	private final int phaseLevelMessage = 1;
	private final int phaseStartMessage = 2;
	private final int phaseTally = 3;
	private final int phaseMenu = 4;
	private final int phaseTimeUp = 5;
	private final int phaseName = 6;
	private final int phaseEndGame = 7;
	private MenuList levelMenu;
	private int phase;

	/**
	 * At most six candidate routes are kept for each segment, and a route may turn at most twice.
	 */
	private final int maxPaths = 6;
	private final int maxTurns = 2;
	private final int moveUp = 0;
	private final int moveDown = 1;
	private final int moveLeft = 2;
	private final int moveRight = 3;
	private final int noDirection = 4;
	/**
	 * Reverses a direction by index: up and down swap, and left and right swap.
	 */
	private final int[] oppositeDirection = { 1, 0, 3, 2 };
	/**
	 * positionMask selects the x and y fields, so indexOf finds a cell whatever its other bits
	 * hold. stepMask selects the step field plus the linked bit.
	 */
	private final int positionMask = 0xFF << 24;
	private final int stepMask = 0x7F << 15;
	/**
	 * currentPath holds the tapped points of the open selection, one per step. pathCells holds
	 * every cell of the drawn route, and scratchPath the route that searchPath is building.
	 */
	private IntList currentPath;
	private IntList pathCells;
	private IntList scratchPath;
	/**
	 * Up to maxPaths routes for the latest segment, shortest first. candidateCount says how many
	 * are filled and pathCursor which one is shown.
	 */
	private IntList[] candidatePaths;
	private int candidateCount;
	private int pathCursor;
	/**
	 * replayIndex is the next pathCells entry that stepAnimation draws. prefixLen is the length of
	 * pathCells before the latest segment was added.
	 */
	private int replayIndex;
	private int prefixLen;
	/**
	 * The tile kind the open selection links. A selection started on wildcard 11 or 12 takes on
	 * the kind of a later tile.
	 */
	private int startKind;
	/**
	 * Indexed by direction: 0 up, 1 down, 2 left, 3 right. oppositeDirection, pathRules and the direction
	 * bits all depend on this order.
	 */
	private int[][] moveDeltas = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
	private final int pieceHorizontal = 0;
	private final int pieceVertical = 1;
	private final int pieceBottomRight = 2;
	private final int pieceBottomLeft = 3;
	private final int pieceTopRight = 4;
	private final int pieceTopLeft = 5;
	private final int pieceCapBase = 6;
	/**
	 * Each rule is {direction into the cell, direction out of it, piece}. For example, moving up
	 * into a cell and leaving left gives piece 3, the bottom-left corner. Reversals have no rule
	 * because the search never steps back onto a cell already on the route.
	 */
	private int[][] pathRules = { { 0, 0, 1 }, { 0, 2, 3 }, { 0, 3, 2 }, { 1, 1, 1 }, { 1, 2, 5 },
			{ 1, 3, 4 }, { 2, 0, 4 }, { 2, 1, 2 }, { 2, 2, 0 }, { 3, 0, 5 }, { 3, 1, 3 },
			{ 3, 3, 0 } };
	/**
	 * While this is true, paint calls stepAnimation once per frame, so a new route appears one
	 * cell at a time.
	 */
	private boolean animating;

	private final int boardCols = 16;

	private final int boardRows = 16;

	private final int boxW = 144;
	private final int boxH = 128;
	private final int inputBoxX = 52;
	private final int inputBoxY = 106;
	private final int inputBoxW = 72;
	private final int inputBoxH = 24;
	/**
	 * The three initials being entered for a high score, and the index of the one being edited.
	 */
	private char[] nameChars;
	private int nameCursor;

	/**
	 * Loads every resource before starting the frame thread. screen stays screenNone, for which
	 * paint draws nothing and keyPressed ignores keys, until setScreen is called.
	 */
	public LinkItCanvas(LinkItMIDlet midlet) {

		canvasW = getWidth();
		canvasH = getHeight();

		this.midlet = midlet;

		screen = screenNone;

        // Load resources
        if (initDone == false) {
			// Three text renderers, built from resources 2, 3 and 4.
			fontBlue = new TextRenderer(2, true, canvasW, canvasH);
			fontWhite = new TextRenderer(3, false, canvasW, canvasH);
			fontGray = new TextRenderer(4, false, canvasW, canvasH);

			// initArrays must run before the images and sounds load: it reads the saved settings,
			// including the language, and then loads the strings.
			initArrays();

		    loadSounds();
			loadImages();

            System.gc();
			initDone = true;
        }

		// The frame thread starts last, so no paint runs while resources are still loading.
		try {
			loopThread = new Thread(this);
			loopThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Switches screens: the old screen's exit method releases its objects, then the new screen's
	 * enter method builds its own. Overlays are cleared here, and the enter methods that want them
	 * turn them back on.
	 */
	public void setScreen(int screen) {
		if (this.screen != screenNone)
			leaveScreen();

		this.screen = screen;

		repaintAll = true;
		
		overlayHelp = overlayInfo = overlayHint = false;
		dirty = true;

		switch (this.screen) {
		case screenGame:
			startGame();
			break;
		case screenScore:
			enterScoreScreen();
			break;
		case screenMainMenu:
			enterMainMenu();
			break;
		case screenOptions:
			enterOptions();
			break;
		case screenSplash:
			enterSplash();
			break;
		case screenCredits:
			enterCredits();
			break;
		case screenAbout:
            enterAbout();        
			break;
		default:
			break;				
		}
    }
  
    /**
     * Draws the enabled overlays along the bottom edge at y 192, but only when dirty is set, then
     * clears it. A screen that paints over them must set dirty again.
     */
    private void paintOverlays(Graphics g) {
        if (dirty == true) {
            if (overlayHint == true)
            	sprites.drawGlyph(g, 1, 57, 192);
            
            if (overlayHelp == true)
            	sprites.drawGlyph(g, 0, 0, 192);            

            if (overlayInfo == true)
            	sprites.drawGlyph(g, 2, 108, 192);
            
            dirty = false;
        }
    }

    /**
     * Both helpers also set dirty, so the overlay appears on the next paint.
     */
    private void showOverlayInfo() {
    	overlayInfo = true;
        dirty = true;
    }

    private void showOverlayHelp() {
    	overlayHelp = true;
        dirty = true;
    } 

	public int getScreen() {
		return screen;
	}

	/**
	 * Frame loop: requests a repaint, then waits out the rest of the 30 ms frame. For example, if
	 * the request took 12 ms it waits 18. If it took 30 ms or more it only yields, and any wait
	 * failure is ignored.
	 */
	public void run() {
		while (true) {
			long time = System.currentTimeMillis();
			repaint();

			time = System.currentTimeMillis() - time;

			if (time < frameMillis) {
				synchronized (this) {
					try {
						this.wait(frameMillis - time);
					} catch (Exception exc) {
					}
				}
			} else {
				Thread.yield();
			}
		}
	}

    /**
     * Load the images for the game.
     */
    private void loadImages() {
    	// Each glyph sheet is read from a numbered resource. A failure to read any image is
    	// printed, and the images after it in this block stay unloaded.
    	try {
    		// Sprites
            tiles = new GlyphSheet();
            tiles.load(7, canvasW, canvasH);

            tilesOver = new GlyphSheet();
            tilesOver.load(8, canvasW, canvasH);

            pieces = new GlyphSheet();
            pieces.load(5, canvasW, canvasH);

            piecesLinked = new GlyphSheet();
            piecesLinked.load(6, canvasW, canvasH);

            sprites = new GlyphSheet();
            sprites.load(9, canvasW, canvasH);

            markers = new GlyphSheet();
            markers.load(10, canvasW, canvasH);

    		// Images
            uiImages = new Image[4];
    		uiImages[0] = Image.createImage("/ui0.png");
    		uiImages[1] = Image.createImage("/ui1.png");
    		uiImages[2] = Image.createImage("/ui2.png");
    		uiImages[3] = Image.createImage("/ui3.png");
    		
    		timeBarOn = Image.createImage("/timebar_on.png");
    		timeBarOff = Image.createImage("/timebar_off.png");
    		
    		menuBackground =Image.createImage("/menu_screen.png");
    		
    		endImage = Image.createImage("/endgame.png");
    	} catch (IOException exc) {
    		exc.printStackTrace();
    	}
    }

    /**
     * Load the strings for the given language.
     */
    private void loadStrings(int language) {
    	// Resource 11 plus the language index holds an int count followed by that many strings in
    	// readString format; for example, language 2 reads resource 13. Each call replaces the
    	// whole table.
    	DataInputStream dis = null;

    	try {
        	dis = openResource(11 + language, this);
        	StringBuffer buffer = new StringBuffer(15);

        	scoreLines = new StringBuffer[dis.readInt()];
        	
        	for(int a = 0; a < scoreLines.length; a++) {         	
        		scoreLines[a] = new StringBuffer();
        		readString(dis, scoreLines[a]);
        	}
        	        	
    	} catch(IOException exc) {
    		exc.printStackTrace();
    	} catch(ArrayIndexOutOfBoundsException exc) {
    		exc.printStackTrace();
    	} finally {
    		// Closed on a failed read too.
    		try {
    			dis.close();
    		} catch(IOException exc) {
    			exc.printStackTrace();
    		}
    	}
    }

    /**
     * Returns the shared buffer itself, or null for an index outside the table. Callers append it
     * to other text or draw it directly.
     */
    public StringBuffer getString(int index) {
    	if (index >= 0 && index < scoreLines.length)
    		return scoreLines[index];
    	else
    		return null;
    }
            
    /**
     * Load the sounds for the game.
     */
    private void loadSounds() {
	    // Nine tone sounds from resources 15 to 23, which playSound picks by index 0 to 8. An
	    // entry whose load fails stays null.
	    try {
			sounds = new Sound[9];

			for (int a = 0; a < 9; a++)
				sounds[a] = loadSound(15 + a);
			System.gc();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Each sound resource is an int byte count followed by that many bytes of tone data. The Sound
	 * is built from the bytes and its gain is set before the stream is closed; the method returns
	 * null if any step fails.
	 */
	private Sound loadSound(int index) {
		Sound sound = null;
	
		try {        
			DataInputStream dis = openResource(index, this);
			
			int soundByte = dis.readInt();
			byte [] data = new byte[soundByte];
			
			for ( int a = 0 ; a < soundByte ; a++ ){
				data[a] = dis.readByte();
			}
               
			sound = new Sound(data, Sound.FORMAT_TONE);

			// Set the volume of the sound.
			sound.setGain(250);

			dis.close();
			dis = null;
			data = null;
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return sound;
	}
	
	/**
	 * Plays sound i once, and only when sound is on. Any sound still playing is stopped first.
	 * Index use seen here: 0 level start, 1 selection or route end, 2 link made, 3 rejected move,
	 * 4 menu move, 5 time up, 6 high score, 7 game finished, 8 tally.
	 */
	private void playSound(int i) {
	
		if (soundFlag == true) {

			try {
				// Stop all sounds
				for (int a = 0; a < sounds.length; a++) {
					if (sounds[a].getState() == Sound.SOUND_PLAYING) 
						sounds[a].stop();
				}
				
				sounds[i].play(1);
			} catch (IllegalArgumentException exc) {
				exc.printStackTrace();
			}
		}
	}

	
	/**
	 * Allocates the score tables and saved-board arrays that loadRecords fills, so it must run
	 * before loadRecords. When no record can be read, resetSettings supplies the defaults, and the
	 * strings load last because the language comes from one of those two.
	 */
	private void initArrays() {
		// Scores
		puzzleScores = new int[8];
		puzzleLevels = new int[8];
		puzzleNames = new char[8][];
		arcadeScores = new int[8];
		arcadeLevels = new int[8];
		arcadeNames = new char[8][];

		for (int a = 0; a < 8; a++) {
			puzzleNames[a] = new char[nameLength];
			arcadeNames[a] = new char[nameLength];
		}
		

		// Game data
		savedHistory = new IntList(32);
		// Every saved cell starts with all bits set (noneValue in both halves) until a save or a
		// loaded record replaces it.
		savedBoard = new int[8][];

		for (int a = 0; a < 8; a++) {
			savedBoard[a] = new int[8];

			for (int b = 0; b < 8; b++) {
				savedBoard[a][b] = noneValue;
				savedBoard[a][b] |= (noneValue << 16);					
			}
		}

		if (loadRecords() == false)
			resetSettings();
		
		// Load strings
		loadStrings(localeIndex);
	}
	
	/**
	 * Defaults: the language from the device locale, difficulty 1, sound on, no saved game, and
	 * every score entry set to zero with the same fixed three-letter name.
	 */
	private void resetSettings() {
		localeIndex = idxNone;
		
        // The locale must equal a code exactly. For example, "fr" selects index 1, while a value
        // such as "fr-FR" matches nothing and keeps index 0.
        String locale = System.getProperty("microedition.locale");
        
        if (locale != null)  {
        	boolean matched = false;
        	
	        for (int a = 0; a < localeCodes.length && matched == false; a++)
	            if (locale.compareTo(localeCodes[a]) == 0) {
	                localeIndex = a;
	                matched = true;
	            }
	        
	        locale = null;
        }
                
		difficulty = idxOne;
		soundFlag = true;

		hasSave = false;

		savedLevel = idxNone;
		savedScore = idxNone;
		savedMode = idxNone;
		savedLevelStep = idxNone;
		savedShifts = idxNone;
		savedLevelTiles = idxNone;
		savedDepth = idxNone;
		savedTotalTime = idxNone;
		savedBarWidth = idxNone;

		for (int a = 0; a < 8; a++) {
			puzzleScores[a] = idxNone;
			puzzleLevels[a] = idxNone;
			puzzleNames[a][0] = 'r';
			puzzleNames[a][1] = '3';
			puzzleNames[a][2] = 'd';
			arcadeScores[a] = idxNone;
			arcadeLevels[a] = idxNone;
			arcadeNames[a][0] = 'r';
			arcadeNames[a][1] = '3';
			arcadeNames[a][2] = 'd';
		}
	}
	
	/**
	 * Reads the one record that saveRecords writes, field by field and in exactly the order
	 * written there, so any layout change must be made in both methods. Returns true only when
	 * every field was read.
	 */
	public boolean loadRecords() {
		boolean loaded = false;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(recordName, false);

			// Get the last record
			int id = rs.getNextRecordID() - 1;
			
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
			DataInputStream dis = new DataInputStream(bais);

			// First score table
			for(int a = 0; a < 8; a++) {
				for(int b = 0; b < nameLength; b++)
					puzzleNames[a][b] = dis.readChar();
			
				puzzleScores[a] = dis.readInt();
				puzzleLevels[a] = dis.readInt();
			}
			
			// Second score table
			for(int a = 0; a < 8; a++) {
				for(int b = 0; b < nameLength; b++)
					arcadeNames[a][b] = dis.readChar();

				arcadeScores[a] = dis.readInt();
				arcadeLevels[a] = dis.readInt();
			}
			
	    	// Settings
			localeIndex = dis.readInt();
			difficulty = dis.readInt();
			soundFlag = dis.readBoolean();

			// Resume game
			hasSave = dis.readBoolean();
			
			if (hasSave == true) {
				// Cells
				for(int b = 0; b < 8; b++) {
					for(int c = 0; c < 8; c++)
						savedBoard[b][c] = dis.readInt();
				}

				savedLevel = dis.readInt();
				savedScore = dis.readInt();
				savedMode = dis.readInt();
				savedLevelStep = dis.readInt();
				savedShifts = dis.readInt();
				savedLevelTiles = dis.readInt();
				savedDepth = dis.readInt();
				savedTotalTime = dis.readLong();
				savedBarWidth = dis.readInt();

				savedHistory.read(dis);
			}

			loaded = true;

			dis.close();
			bais.close();

		} catch (IOException exc) {
			exc.printStackTrace();
		} catch (RecordStoreNotFoundException exc) {
			loaded = false;
		} catch (RecordStoreException exc) {
			exc.printStackTrace();
		} finally {
			// Closed on every path: an open store cannot be deleted, so saveRecords would fail.
			closeStore(rs);
		}

		return loaded;
	}
	
	/**
	 * Rewrites everything as one record: both score tables (three chars, score and level per
	 * entry), the language, difficulty and sound flag, the saved-game flag and, only if that is
	 * set, 64 board ints, seven level ints, the total time as a long, the bar width and the move
	 * history.
	 */
	public void saveRecords() {
		RecordStore rs = null;

		try {
			// Remove previous records, if there is any.
			try {
				// Deleting the store first keeps it at one record; a store that does not exist yet
				// is not an error here.
				RecordStore.deleteRecordStore(recordName);
			} catch (RecordStoreNotFoundException exc) {
			}
			
			rs = RecordStore.openRecordStore(recordName, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// First score table
			for(int a = 0; a < 8; a++) {
				for(int b = 0; b < nameLength; b++)
					dos.writeChar(puzzleNames[a][b]);

				dos.writeInt(puzzleScores[a]);
				dos.writeInt(puzzleLevels[a]);
			}

			// Second score table
			for(int a = 0; a < 8; a++) {
				for(int b = 0; b < nameLength; b++)
					dos.writeChar(arcadeNames[a][b]);

				dos.writeInt(arcadeScores[a]);
				dos.writeInt(arcadeLevels[a]);
			}
			
			// Settings
			dos.writeInt(localeIndex);
			dos.writeInt(difficulty);
			dos.writeBoolean(soundFlag);
			
			// Resume game
			dos.writeBoolean(hasSave);

			if (hasSave == true) {
				// Cells
				for(int b = 0; b < 8; b++) {
					for(int c = 0; c < 8; c++)
						dos.writeInt(savedBoard[b][c]);
				}

				dos.writeInt(savedLevel);
				dos.writeInt(savedScore);
				dos.writeInt(savedMode);
				dos.writeInt(savedLevelStep);
				dos.writeInt(savedShifts);
				dos.writeInt(savedLevelTiles);
				dos.writeInt(savedDepth);
				dos.writeLong(savedTotalTime);
				dos.writeInt(savedBarWidth);
				
				savedHistory.write(dos);
			}
			
			byte[] byteData = baos.toByteArray();

			rs.addRecord(byteData, 0, byteData.length);

			dos.close();
			baos.close();

		} catch (IOException exc) {
			exc.printStackTrace();
		} catch (RecordStoreException exc) {
			exc.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Closes the store if it was opened. null means opening failed, so there is nothing to close.
	 */
	private void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * mode picks the table: 0 puzzle, 1 arcade. value goes into its scores and level into its
	 * levels. With write false it only reports whether value would be ranked.
	 */
	private boolean insertScore(int value, int level, char[] initials, int mode, boolean write) {
		// Finds the first entry with a lower score. Equal scores do not displace an entry, so a
		// tie ranks below the older one: with scores 900, 500, 0, ... a value of 500 lands at
		// index 2. Callers that pass write false also pass null initials, which are not touched
		// then.
		int[] scores = null;
		int[] levels = null;
		char[][] names = null;
		boolean highScore = false;
				
		// Select proper list depending on the game mode
		switch(mode) {
		case 0:
			scores = puzzleScores;
			levels = puzzleLevels;
			names = puzzleNames;
			break;
		case 1:
			scores = arcadeScores;
			levels = arcadeLevels;
			names = arcadeNames;
			break;
		default:
			break;
		}

		// Best score
		for (int a = 0; a < scores.length && highScore == false; a++) {
			if (value > scores[a]) {
				if (write == true) {
					// Shifts later entries down one place; the last entry falls off the table.
					for (int b = scores.length - 1; b > a; b--) {
						scores[b] = scores[b - 1];
						levels[b] = levels[b - 1];
						System.arraycopy(names[b - 1], 0, names[b], 0, names[b].length);
					}
					
					scores[a] = value;
					levels[a] = level;
					System.arraycopy(initials, 0, names[a], 0, names[a].length);
				}

				highScore = true;
			}
		}
		
		return highScore;
	}
	
    /**
     * Paint the current screen.
     */
    public void paint(Graphics g) {
        // Most screens repaint only what changed, so the full white clear runs only when
        // repaintAll is set.
        if (repaintAll == true) {
            // Clear the background.
            g.setColor(whiteColor);
            g.fillRect(0, 0, canvasW, canvasH);

            repaintAll = false;
        }

        switch (screen) {
        case screenGame: {
        	int y = 0;
    		int index;
            
    		// Paint cells
    		for (int a = 0; a < 8; a++) {
    			int x = 8;

    			for (int b = 0; b < 8; b++) {
    				// Only cells marked dirty are drawn, and the mark is cleared after drawing,
    				// so each change costs one cell redraw.
    				if (cells[a][b].dirty == true) {
    					// drawState picks the layers: 0 tile only; 1 empty cell; 2 empty cell,
    					// linked piece and the tile on top, for route ends and earlier joints; 3 a
    					// plain piece for a route crossing an empty cell.
    					switch (cells[a][b].drawState) {
    					case 0:
    						// Plain tile
    						tiles.drawGlyph(g, cells[a][b].tile, x, y);
    						break;
    					case 1:
    						// Empty cell
    						tiles.drawGlyph(g, 13, x, y);
    						break;
    					case 2:
    						tiles.drawGlyph(g, 13, x, y);
    						// Draw direction layer
    						piecesLinked.drawGlyph(g, cells[a][b].piece, x, y);

    						// Draw the tile on top
    						tilesOver.drawGlyph(g, cells[a][b].tile, x, y);

    						break;
    					case 3:
    						// Path segment over an empty cell
    						pieces.drawGlyph(g, cells[a][b].piece, x, y);
    						break;
    					default:
    						break;
    					}

    					cells[a][b].dirty = false;
    				}

    				x += cellW;
    			}

    			y += cellH;
    		}

    		// Time Bar
    		timeBar.paint(g);

    		// Buttons...
    		index = 0;

    		if (dirtyButtons[index]) {
    			g.drawImage(uiImages[index], buttonPos[index][0], buttonPos[index][1], Graphics.TOP | Graphics.LEFT);
    			dirtyButtons[index] = false;
    		}

    		index++;
    		
    		if (dirtyButtons[index]) {
    			g.drawImage(uiImages[index], buttonPos[index][0], buttonPos[index][1], Graphics.TOP | Graphics.LEFT);
    			dirtyButtons[index] = false;
    		}

    		index++;

    		if (dirtyButtons[index]) {
    			g.drawImage(uiImages[index], buttonPos[index][0], buttonPos[index][1], Graphics.TOP | Graphics.LEFT);
    			dirtyButtons[index] = false;
    		}

    		index++;

    		if (dirtyButtons[index]) {
    			g.drawImage(uiImages[index], buttonPos[index][0], buttonPos[index][1], Graphics.TOP | Graphics.LEFT);
    			dirtyButtons[index] = false;
    		}

    		// Draws the score followed by string 12, and string 11 followed by the level, centred
    		// at two HUD positions.
    		if (dirtyHud == true) {
    			textBuffer.setLength(0);
    			textBuffer.append(score);
    			textBuffer.append(getString(12));
    			fontWhite.drawAligned(g, textBuffer, hudX, hudY, Graphics.HCENTER);
    			
	    		textBuffer.setLength(0);
	    		textBuffer.append(getString(11));
	    		textBuffer.append(levelIndex);
	    		fontWhite.drawAligned(g, textBuffer, hudMidX, hudY, Graphics.HCENTER);
	    		
    			dirtyHud = false;
    		}
        
    		switch (phase) {
    		case phasePlay:
    			// Marker 1 shows where the next segment will start. Marker 2 marks the first point
    			// of the selection once it has a second point.
    			if (dragging == true) {
        			markers.drawGlyph(g, 1, dragX + 8, dragY);

    				if (currentPath.size() > 1) {
    					index = currentPath.get(0);

    					int cellX = cells[yOf(index)][xOf(index)].x + 8;
    					int cellY = cells[yOf(index)][xOf(index)].y;

    					markers.drawGlyph(g, 2, cellX, cellY);
    				}
    			}

    			// The cursor glyph is centred on the cursor cell; markRegions(maskCursor) relies on
    			// this overlap.
    			markers.drawGlyph(g, 0, scrollPos + 8 + (cellW >> 1), scrollY + (cellH >> 1));

    			// Paint animation
    			if (animating)
					stepAnimation();

    			// When time runs out, a score that would rank goes straight to name entry.
    			// Otherwise a time-up message shows for 3 seconds, and phaseTimeUp then returns to
    			// the menu.
    			if (timeBar.isEmpty() == true) {
    				if (insertScore(score, levelIndex, null, levelMode, false) == true) {
    					overlayInfo = false;
    					dirtyBoard = true;
    					phase = phaseName;
    					playSound(6);
    					// This break leaves the phase switch and skips the time-up message.
    					break;
    				}

    				textBuffer.setLength(0);
    				textBuffer.append(getString(15));
    				messageBox.setText(textBuffer, fontWhite, hudCenterX, hudCenterY);
	    			messageBox.show(3000L);
    					
    				phase = phaseTimeUp;
    				markRegions(maskMessage);
    				playSound(5);
    			}

    			break;
    		// Message sequence at level start: the level message, then string 14 for one second,
    		// then play with the timer resumed.
    		case phaseLevelMessage:
    			messageBox.draw(g);
    			
				if (messageBox.isExpired() == true) {
					textBuffer.setLength(0);
					textBuffer.append(getString(14));
					messageBox.setText(textBuffer, fontWhite, hudCenterX, hudCenterY);
					messageBox.show(1000L);			
	    			
	    			phase = phaseStartMessage;
					markRegions(-1);
				}

    			break;
    		case phaseStartMessage:
				messageBox.draw(g);
				if (messageBox.isExpired() == true) {
	    			phase = phasePlay;
					markRegions(-1);
					timeBar.resume();
				}
    			break;
    		case phaseTally:
    			paintResult(g);
    			
    			// Each frame adds 15 × (1 + difficulty) and shrinks the bar by one pixel, so the
    			// count reaches tallyTotal as the bar empties. For example, difficulty 1 and a
    			// 40-pixel bar give 1200 points over 40 frames.
    			if (tallyCount < tallyTotal) {
   					tallyCount += 15 * (idxOne + difficulty); 
   					timeBar.setRemainingWidth(timeBar.getRemainingWidth() - 1);
   					markRegions(maskTimeBar);
    			}
    			
    			break;
    		case phaseMenu:
                levelMenu.drawItems(g);   			
    			break;
    		case phaseTimeUp:
    			messageBox.draw(g);
    			
    			// When the message expires, the save is discarded and the game returns to the
    			// menu.
    			if (messageBox.isExpired() == true) {
	    			hasSave = false;
	    			returnToMenu();
    			}
    			break;
    		case phaseName:
    			paintNameEntry(g);
    			break;
    		case phaseEndGame:
    			paintEndGame(g);
    			break;
    		default:
    			break;
    		}       
        
            paintOverlays(g);
        	break;
        }
        case screenScore:
        	paintScoreScreen(g);
        	break;
        case screenMainMenu:
        	paintMainMenu(g);
        	break;
		case screenOptions:
			paintOptions(g);
			break;
		case screenSplash:
			paintSplash(g);
			break;
		case screenCredits:
			paintCredits(g);
			break;
        case screenAbout:
        	paintAbout(g);
        	break;
        default:
        	break;
        }
    }

    /**
     * Routes keys by screen and, on the game screen, by phase. Negative values are device key
     * codes; the directions are paired with digit keys: -1 and '2' up, -2 and '8' down, -3 and '4'
     * left, -4 and '6' right.
     */
    public void keyPressed(int code) {
    	switch (screen) {
    	case screenGame:
        	switch (phase) {
        	case phasePlay:
        		// The cells under the old cursor position are marked before it moves, so the
        		// cursor glyph is erased there.
        		markRegions(maskCursor);
        		
        		switch (code) {
        		// Keeps the game for later: with hasSave true, returnToMenu saves it.
        		case -7:
        			hasSave = true;
        			returnToMenu();
        			break;
        		case -6:
        		case -5:
        		case '5':
        			handleTap();
        			break;
        		// Moves stop at the board edge; boardH - cellH is the top of the last row.
        		case -2:
        		case '8':
        			if (scrollY < boardH - cellH)
        				scrollY += cellH;
        			break;
        		case -1:
        		case '2':
        			if (scrollY > 0)
        				scrollY -= cellH;
        			break;
        		case -4:
        		case '6':
        			if (scrollPos < boardW - cellW)
        				scrollPos += cellW;
        			break;
        		case -3:
        		case '4':
        			if (scrollPos > 0)
        				scrollPos -= cellW;
        			break;
        		// Diagonal keys move only when both axes can move, so the cursor never slides
        		// along an edge.
        		case '1':
            		if (scrollY > 0 && scrollPos > 0) {
        				scrollY -= cellH;
        				scrollPos -= cellW;
            		}        			
        			break;
        		case '3':
            		if (scrollY > 0 && scrollPos < boardW - cellW) {
        				scrollY -= cellH;
        				scrollPos += cellW;
            		}        			
        			break;
        		case '7':
            		if (scrollY < boardH - cellH && scrollPos > 0) {
        				scrollY += cellH;
        				scrollPos -= cellW;
            		}        			
        			break;
        		case '9':
            		if (scrollY < boardH - cellH && scrollPos < boardW - cellW) {
        				scrollY += cellH;
        				scrollPos += cellW;
            		}        			
        			break;
        		// Star cycles through the alternative routes of the latest segment and redraws the
        		// whole route at once.
        		case Canvas.KEY_STAR:
        			if (candidateCount > 1) {
        				pathCursor++;
        				
        				if (pathCursor == candidateCount)
        					pathCursor = 0;
        				
            			markRegions(maskPath);
            			applyPath(pathCursor);
            			replayMoves();
        			}
        			break;
        		case Canvas.KEY_POUND:
        			undoMove();
        			break;
        		case '0':
        			showGameMenu();
        			break;
        		default:
        			break;
        		}
        		
        		break;
        	case phaseTally:
       			// Before the count finishes, the select and soft keys jump to the full bonus and
       			// empty the bar. Afterwards, -6 adds the bonus to the score and starts the next
       			// level.
       			if (tallyCount < tallyTotal) {
	    			switch (code) {
	        		case -7:
	        		case -6:
	        		case -5:
	        			tallyCount = tallyTotal;
	        			timeBar.setRemainingWidth(idxNone);
	        			break;
	        		default:
	        			break;
	        		}
       			} else {
	    			switch (code) {
	        		case -6:
					    score += tallyTotal;
						nextLevel();
						markRegions(-1);
	        			break;
	        		default:
	        			break;
	        		}
       			}
       			break;
        	case phaseMenu:
        		keyGameMenu(code);
        		break;
        	case phaseTimeUp:
    			switch (code) {
        		case -6:
        			hasSave = false;
        			returnToMenu();
        			break;
        		default:
        			break;
        		}
        		break;
        	case phaseName:
        		keyNameEntry(code);
    			break;
        	case phaseEndGame:
    			switch (code) {
        		case -6:
        			// At the end screen the score is offered to the table if it would rank.
        			// Otherwise the save is dropped and the game returns to the menu.
        			if (insertScore(score, levelIndex, null, levelMode, false) == true) {
            			overlayInfo = false;
    					dirtyBoard = true;
    					phase = phaseName;
    					playSound(6);
        			} else {
	        			hasSave = false;
	        			returnToMenu();
        			}
        			break;
        		default:
        			break;
        		}
			    break;
        	default:
        		break;
       	    }
        	break;
    	case screenScore:
    		keyScoreScreen(code);
    		break;
    	case screenMainMenu:
    		keyMainMenu(code);
    		break;
    	case screenOptions:
    		keyOptions(code);
    		break;
		case screenSplash:
			keySplash(code);
			break;
		case screenCredits:
			keyCredits(code);
			break;
    	case screenAbout:
    		keyAbout(code);
    		break;
    	default:
    		break;
    	}
    }
  
    /**
     * Runs the exit method of the current screen, which drops what its enter method built.
     */
    public void leaveScreen() {
        switch (screen) {
        case screenGame:
        	releaseGame();
        	break;
        case screenScore:
            exitScoreScreen();
            break;
        case screenMainMenu:
            exitMainMenu();
            break;
        case screenOptions:
            exitOptions();
            break;
        case screenSplash:
        	exitSplash();
            break;
        case screenCredits:
            exitCredits();
            break;
        case screenAbout:
            exitAbout();
            break;
        default:
        	break;				
        }
    }

	/**
	 * From any other screen this goes to the main menu, saving first when leaving the game screen
	 * with hasSave set. From the main menu it closes the application. Callers set hasSave
	 * beforehand to keep or drop the game.
	 */
	private void returnToMenu() {
		if (screen != screenMainMenu) {
			if (screen == screenGame && hasSave == true)
				saveGame();
			
    		setScreen(screenMainMenu);
		} else {
			leaveScreen();
			midlet.exit();
		}
	}
	
    /**
     * Formats both tables once into text buffers, with scores zero-padded to seven digits and
     * levels to two: 1234 becomes 0001234 and level 5 becomes 05. The panel is centred above the
     * overlay strip.
     */
    private void enterScoreScreen() {
    	showOverlayInfo();
            
        textBuffer = new StringBuffer(15);
        
        // Fill tables
        scoreNames = new StringBuffer[2][];
        scoreValues = new StringBuffer[2][];
        scoreLevels = new StringBuffer[2][];
        scoreNames[kindA] = new StringBuffer[8];
        scoreNames[kindB] = new StringBuffer[8];
        scoreValues[kindA] = new StringBuffer[8];
        scoreValues[kindB] = new StringBuffer[8];
        scoreLevels[kindA] = new StringBuffer[8];
        scoreLevels[kindB] = new StringBuffer[8];
        
        for(int a = 0; a < 8; a++) {
        	scoreNames[kindA][a] = new StringBuffer(nameLength);
        	scoreNames[kindA][a].append(puzzleNames[a]);
        	
        	scoreValues[kindA][a] = new StringBuffer(7);
        	setPaddedInt(scoreValues[kindA][a], puzzleScores[a], 7);
        	
        	scoreLevels[kindA][a] = new StringBuffer(nameLength - 1);
        	setPaddedInt(scoreLevels[kindA][a], puzzleLevels[a], nameLength - 1);

        	scoreNames[kindB][a] = new StringBuffer(nameLength);
        	scoreNames[kindB][a].append(arcadeNames[a]);
        	
        	scoreValues[kindB][a] = new StringBuffer(7);
        	setPaddedInt(scoreValues[kindB][a], arcadeScores[a], 7);
        	
        	scoreLevels[kindB][a] = new StringBuffer(nameLength - 1);
        	setPaddedInt(scoreLevels[kindB][a], arcadeLevels[a], nameLength - 1);
        }
        
        bgPanel = new Panel(0, canvasW, canvasH);
        bgPanel.center(canvasW, canvasH - sprites.getImageHeight());
        
        tabIndex = tabFirst;
        needsRepaint = true;
        System.gc();
    }
    
    /**
     * Switches between the two tables and forces the panel, the text and the overlays to redraw.
     */
    private void toggleScoreTab() {
    	if (tabIndex == tabFirst)
    		tabIndex = tabSecond;
    	else
    		tabIndex = tabFirst;
    	    
    	bgPanel.markDirty();
    	needsRepaint = true;
    	
    	dirty = true;
    }
    
    /**
     * Draws the whole screen only when needsRepaint is set: the title, the table name, the column
     * heads, eight rows, and a hint naming the other table at the panel's lower right.
     */
    private void paintScoreScreen(Graphics g) {
        if (needsRepaint == true) {        
            g.setColor(whiteColor);
            g.fillRect(0, 0, canvasW, canvasH);


            bgPanel.paint(g);

            int currentY = 10;

            // Title bar
            fontBlue.setHighlightColor(0xFF0000);
            fontBlue.drawAligned(g, getString(5), canvasW >> 1, currentY, Graphics.HCENTER);
            currentY += fontBlue.getLineHeight() + 5;
            
            // Sub title bar
            fontBlue.setHighlightColor(0xFF0000);
            fontBlue.drawAligned(g, getString(2 + tabIndex), canvasW >> 1, currentY, Graphics.HCENTER);
            currentY += fontBlue.getLineHeight() + 6;
            
            // Column titles
            fontBlue.setHighlightColor(0x8080FF);
            fontBlue.drawAligned(g, getString(9), titleX1, currentY, Graphics.HCENTER);
            fontBlue.drawAligned(g, getString(10), titleX2, currentY, Graphics.HCENTER);
            fontBlue.drawAligned(g, getString(11), titleX3, currentY, Graphics.HCENTER);

            // Score list
            fontBlue.setHighlightColor(0x91F37C);
            
            currentY += fontBlue.getLineHeight() + 5;

            for(int a = 0; a < scoreNames[tabIndex].length; a++) {
              	fontBlue.drawAligned(g, scoreNames[tabIndex][a], headerX1, currentY, Graphics.HCENTER);
            	fontBlue.drawAligned(g, scoreValues[tabIndex][a], headerX2, currentY, Graphics.HCENTER);
            	fontBlue.drawAligned(g, scoreLevels[tabIndex][a], headerX3, currentY, Graphics.HCENTER);
                
            	currentY += fontBlue.getLineHeight() + 5;
            }
            
    		textBuffer.setLength(0);
    		// 3 - tabIndex names the other table: tab 0 shows string 3 and tab 1 shows string 2.
    		textBuffer.append(getString(3 - tabIndex));
    		textBuffer.append(' ');
    		textBuffer.append('>');
    		textBuffer.append('>');
    		fontGray.drawAligned(g, textBuffer,
    				bgPanel.getLeft() + bgPanel.getWidth() - fontGray.measure(textBuffer) - bgPanel.getTileSize() - 4,
    				bgPanel.getTop()  + bgPanel.getHeight() - fontGray.getLineHeight() - bgPanel.getTileSize() - 1, 
    				0);

    		
            paintOverlays(g);
            
            needsRepaint = false;
        }
    }

    private void keyScoreScreen(int keyCode) {
    	switch (keyCode) {
        // Return to main menu
        case -7:
        	returnToMenu();
        	break;
        case -4:
        case -3:
        case '4':
        case '6':
        	playSound(4);
        	toggleScoreTab();
        	break;
        default:
        	break;
        }
    }

    /**
     * Drops every buffer that enterScoreScreen built and releases the panel.
     */
    private void exitScoreScreen() {
        for(int a = 0; a < 8; a++) {
        	scoreNames[kindA][a] = null;
        	scoreNames[kindB][a] = null;
        	
        	scoreValues[kindA][a] = null;
        	scoreValues[kindB][a] = null;
        	
        	scoreLevels[kindA][a] = null;
        	scoreLevels[kindB][a] = null;
        }

        scoreNames[kindA] = null;
        scoreNames[kindB] = null;

        scoreValues[kindA] = null;
        scoreValues[kindB] = null;

        scoreLevels[kindA] = null;
        scoreLevels[kindB] = null;
        
        textBuffer = null;
        
        if (bgPanel != null) {
        	bgPanel.release();
        	bgPanel = null;
        }
        
        System.gc();
    }

    /**
     * Seeds the random source used for the decorative tiles and builds a seven-item menu.
     */
    private void enterMainMenu() {
    	showOverlayHelp();
    	showOverlayInfo();

    	menuDirty = true;
    	
        rng = new Random(System.currentTimeMillis());
    	
    	activeMenu = new MenuList(fontBlue, 7, canvasW, canvasH);
    	buildMainMenu();

    	System.gc();
    }
    
	private void buildMainMenu() {
		activeMenu.setTitle(getString(1));

		activeMenu.setItem(0, getString(2), false);
		activeMenu.setItem(1, getString(3), false);
		activeMenu.setItem(2, getString(4), false);
		activeMenu.setItem(3, getString(5), false);
		activeMenu.setItem(4, getString(7), false);
		activeMenu.setItem(5, getString(6), false);
		activeMenu.setItem(6, getString(8), false);
		
		// The resume item is enabled only when a saved game exists.
		activeMenu.setEnabled(2, hasSave);

		activeMenu.layout();
    }
    
    private void paintMainMenu(Graphics g) {
    	if (menuDirty == true) {
    		g.setColor(whiteColor);
            g.fillRect(0, 0, canvasW, canvasH);    		    		
        		
	        // The background and decorative tiles are drawn once per menuDirty. In the tile pick,
	        // the unsigned shift drops the sign, so each remainder is a glyph index from 0 to 9.
	        g.drawImage(menuBackground, 12, 60, Graphics.LEFT | Graphics.TOP);

	        // Draw random tiles around the menu
            for(int a = 0; a < menuPoints.length; a++)
                tilesOver.drawGlyph(g, (rng.nextInt() >>> 1) % 10, menuPoints[a][0], menuPoints[a][1]);

		    menuDirty = false;
    	}
    	
    	if (menuOpen == false) {
    		fontGray.drawAligned(g, getString(0), promptX, promptY, Graphics.HCENTER);
    	} else
	        activeMenu.drawItems(g);
    	
        paintOverlays(g);    
    }
    
	/**
	 * Before the menu is open, any key opens it except -7, which goes through returnToMenu and so
	 * closes the application. With the menu open, -7 closes it and redraws the background.
	 */
	private void keyMainMenu(int keyCode) {
		if (menuOpen == false) {
			if (keyCode == -7)
				returnToMenu();
			else {
				menuOpen = true;
				activeMenu.markDirty();
			}
		} else {
			switch (keyCode) {
			case -7:
				menuOpen = false;
				menuDirty = true;
				dirty = true;
				break;
			case -6:
			case -5:
			case '5':
				playSound(4);
				activateMenuItem();
				break;
			case -2:
			case '8':
				playSound(4);
				activeMenu.selectNext();
				break;
			case -1:
			case '2':
				playSound(4);
				activeMenu.selectPrevious();
				break;
			default:
				break;
			}
		}
	}
    
    /**
     * The selection is read before setScreen, because leaving the main menu releases activeMenu.
     * chooseMode runs after setScreen because startGame must first build the board, timer and
     * message box that chooseMode uses. Items 0 and 1 start a new game in mode 0 or 1; item 2
     * resumes the saved one.
     */
    private void activateMenuItem() {
		int selected = activeMenu.getSelectedIndex();

		switch (selected) {
		case 0:			
		case 1:
		case 2:
			setScreen(screenGame);
			break;
		case 3:
			setScreen(screenScore);
			break;
		case 4:
			setScreen(screenAbout);
			break;
		case 5:
			setScreen(screenOptions);
			break;
		case 6:
			setScreen(screenCredits);
			break;
		default:
			break;
		}

		switch (selected) {
		case 0:
			chooseMode(0);
			break;
		case 1:
			chooseMode(1);
			break;
		case 2:
			chooseMode(2);
			break;
		default:
			break;
		}
	 }

    private void exitMainMenu() {
        rng = null;
        
        if (activeMenu != null) {
        	activeMenu.release();
        	activeMenu = null;
        }
        
        System.gc();
    }

    /**
     * Builds a three-item menu (difficulty, sound, language), each item shown as a label plus its
     * current value.
     */
    private void enterOptions() {
    	textBuffer = new StringBuffer(20);
    	
    	activeMenu = new MenuList(fontBlue, 3, canvasW, canvasH);
    	buildOptionsMenu();
    	
    	showOverlayInfo();
    	
    	System.gc();
    }

	private void buildOptionsMenu() {
		activeMenu.setTitle(getString(6));

		// Difficulty
		textBuffer.setLength(0);
		textBuffer.append(getString(21));
		// Strings 22 to 24 name difficulties 0 to 2.
		textBuffer.append(getString(22 + difficulty));
		activeMenu.setItem(0, textBuffer, false);

		// Sound
		textBuffer.setLength(0);
		textBuffer.append(getString(25));
		
		if (soundFlag == true)
			textBuffer.append(getString(26));
		else
			textBuffer.append(getString(27));
		
		activeMenu.setItem(1, textBuffer, false);

		// Language
		textBuffer.setLength(0);
		textBuffer.append(getString(28));
		textBuffer.append(getString(29 + localeIndex));
		activeMenu.setItem(2, textBuffer, false);

		activeMenu.layout();    	

		needsRepaint = true;
	}
    
	/**
	 * Clears the screen once per needsRepaint, and sets dirty so the overlays come back over the
	 * cleared area.
	 */
	private void paintOptions(Graphics g) {
        if (needsRepaint == true) {
            g.setColor(whiteColor);
            g.fillRect(0, 0, canvasW, canvasH);

            needsRepaint = false;        	
    		dirty = true;
        }
        
        activeMenu.drawItems(g);
                
        paintOverlays(g);
	}
    
	/**
	 * Up and down move the selection; any other key edits the selected setting and rebuilds the
	 * menu. Right and left step the difficulty through 0 to 2 and the language through 0 to 3,
	 * wrapping at both ends, and either one toggles the sound.
	 */
	private void keyOptions(int keyCode) {
		switch (keyCode) {
		case -7:
			returnToMenu();
			break;
		case -2:
		case '8':
			playSound(4);
			activeMenu.selectNext();
			break;
		case -1:
		case '2':
			playSound(4);
			activeMenu.selectPrevious();
			break;
		default:
			switch (activeMenu.getSelectedIndex()) {
	        	case 0:
	        		if (keyCode == -4 || keyCode == '6') {
	        	        if (difficulty < 2)
	        	        	difficulty++;
	        	        else
	        	        	difficulty = 0;
	        		} else if (keyCode == -3 || keyCode == '4') {
	        	        if (difficulty > idxNone)
	        	        	difficulty--;
	        	        else
	        	        	difficulty = 2;
	        	    }
	        	        		        		
	        		break;
	        	case 1:
	        		if (keyCode == '4' || keyCode == '6' || keyCode == -3 || keyCode == -4)
	        	    	if (soundFlag == true)
	        	    		soundFlag = false;
	        	    	else
	        	    		soundFlag = true;		        		
	        	    break;
		        case 2:
	        		if (keyCode == -4 || keyCode == '6') {
	        	        if (localeIndex < 3)
	        	        	localeIndex++;
	        	        else
	        	        	localeIndex = 0;
	        	    } else if (keyCode == -3 || keyCode == '4') {
	        	        if (localeIndex > 0)
	        	        	localeIndex--;
	        	        else
	        	        	localeIndex = 3;
	        	    }
	        		
					// Reloading the strings right away makes the rebuilt menu appear in the new
					// language.
					loadStrings(localeIndex);
	        		break;
	        	default:
	        		break;
        	}
		
			playSound(4);
    		buildOptionsMenu();
			break;
		}
	}
    
    private void exitOptions() {
    	textBuffer = null;
    	
        if (activeMenu != null) {
            activeMenu.release();
            activeMenu = null;
        }

        System.gc();		    	
    }

    /**
     * Loads both splash images and starts timing the first one.
     */
    private void enterSplash() {
        try {
        	splashImages = new Image[splashPaths.length];
        	
        	for (int a = 0; a < splashPaths.length; a++)
        		splashImages[a] = Image.createImage(splashPaths[a]);
        	
            System.gc();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        
        splashStart = System.currentTimeMillis();
        splashIndex = 0;
        
        needsRepaint = true;
    }

	/**
	 * Each image stays for splashMillis (4 seconds) unless a key advances it; after the last image
	 * the main menu opens.
	 */
	private void paintSplash(Graphics g) {
        if ((System.currentTimeMillis() - splashStart) > splashMillis) {
        	splashStart = System.currentTimeMillis();

	        if (splashIndex >= splashPaths.length - 1) {
        		setScreen(screenMainMenu);
        		return;
	        }

           	splashIndex++;
	       	needsRepaint = true;
        }
        
        if (needsRepaint == true) {
            g.setColor(whiteColor);
            g.fillRect(0, 0, canvasW, canvasH);

            // Centres the current image on the canvas.
            g.drawImage(splashImages[splashIndex], (canvasW - splashImages[splashIndex].getWidth()) >> 1, (canvasH - splashImages[splashIndex].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            	
            needsRepaint = false;
        }
    }
    
    private void exitSplash() {
	    splashImages = null;
	    System.gc();
    }
	
	/**
	 * A key skips to the next image, or to the main menu from the last one.
	 */
	private void keySplash(int keyCode) {
    	if (splashIndex < splashPaths.length - 1) {
    		splashIndex++;
    		needsRepaint = true;
    	} else {
    		setScreen(screenMainMenu);
    		needsRepaint = false;
    	}
	}
	
    /**
     * Starts the credits just below the screen. creditTotal is the height of the whole block: one
     * line height plus each line's own gap, summed over all lines.
     */
    private void enterCredits() {
        creditY = canvasH;
        creditStep = fontBlue.getLineHeight();

        loadCredits();

        creditTotal = 0;
        
        for (int a = 0; a < creditCount; a++)
        	creditTotal += (creditStep + creditGaps[a]);
        
        showOverlayInfo();

        System.gc();
    }

    /**
     * Resource 1 holds an int line count, then, for each line, a string, a colour and the gap
     * below it.
     */
    private void loadCredits() {
    	try {
    		DataInputStream dis = openResource(1, this);
    		
    		creditCount = dis.readInt();
    		creditLines = new StringBuffer[creditCount];
    		creditColors = new int[creditCount];
    		creditGaps = new int[creditCount];
    		
    		for (int a = 0; a < creditCount; a++) {
    			creditLines[a] = new StringBuffer();
    			readString(dis, creditLines[a]);
    			
    			creditColors[a] = dis.readInt();
    			creditGaps[a] = dis.readInt();
    		}
    		    		
    		dis.close();
    	} catch (IOException exc) {
    		exc.printStackTrace();
    	}
    }
    
    /**
     * Redraws every frame. A line is drawn only when it is within a line height of the visible
     * area, the block moves up one pixel, and once it has scrolled fully past the top it restarts
     * 5 pixels below the bottom.
     */
    private void paintCredits(Graphics g) {        
        g.setColor(backColor);
        g.fillRect(0, 0, canvasW, canvasH);

        int y = creditY;
        
        for(int a = 0; a < creditCount; a++) {
        	if (y + creditStep >= 0 && y - creditStep < canvasH) {
        		fontBlue.setHighlightColor(creditColors[a]);
        		fontBlue.drawAligned(g, creditLines[a], canvasW >> 1, y, Graphics.HCENTER);
        	}
        	
        	y += creditGaps[a] + creditStep;
        }        
        	
        creditY--;
        
    	if (creditY < -creditTotal)
    		creditY = canvasH + 5;
    	
    	// The credits repaint the whole screen each frame, so the overlays must be redrawn each
    	// time.
    	dirty = true;
                
        paintOverlays(g);
    }

	private void keyCredits(int keyCode) {
		if (keyCode == -7)
    		returnToMenu();
	}
	
    private void exitCredits() {	    
        for(int a = 0; a < creditCount; a++)
        	creditLines[a] = null;
        
        creditLines = null;
        creditColors = null;
        creditGaps = null;
    	
    	System.gc();
    }

    /**
     * Sizes the scratch buffer from string 47 and starts at page 0.
     */
    private void enterAbout() {
		showOverlayInfo();

        textBuffer = new StringBuffer(getString(47).length() + 10);

        bgPanel = new Panel(0, canvasW, canvasH);
    	bgPanel.center(canvasW, canvasH - sprites.getImageHeight());
    	
    	aboutPage = idxNone;
    	needsRepaint = true;

    	System.gc();
    }
    
	/**
	 * Redraws the page on needsRepaint: the title, the body text, and hints naming the previous
	 * and next pages, each shown only where such a page exists.
	 */
	private void paintAbout(Graphics g) {
        if (needsRepaint == true) {
            g.setColor(whiteColor);
            g.fillRect(0, 0, canvasW, canvasH - sprites.getImageHeight());

            bgPanel.markDirty();
	        bgPanel.paint(g);
	        
	        // Title bar
	        fontWhite.drawAligned(g, getString(aboutTitleBase + aboutPage), canvasW >> 1, 10, Graphics.HCENTER);
	        fontGray.drawAligned(g, getString(47 + aboutPage), 10, 26, 0);

	        if (aboutPage > idxNone) {
	    		textBuffer.setLength(0);
	    		textBuffer.append('<');
	    		textBuffer.append('<');
	    		textBuffer.append(' ');
	    		textBuffer.append(getString(aboutTitleBase + aboutPage - idxOne));
	    		
	    		fontGray.drawAligned(g, textBuffer, bgPanel.getLeft() + bgPanel.getTileSize() + 4, bgPanel.getTop() + bgPanel.getHeight() - fontGray.getLineHeight() - bgPanel.getTileSize() - 1, 0);
	        }
	        
	        if (aboutPage < aboutCount - idxOne) {
	    		textBuffer.setLength(0);
	    		textBuffer.append(getString(aboutTitleBase + aboutPage + idxOne));
	    		textBuffer.append(' ');
	    		textBuffer.append('>');
	    		textBuffer.append('>');
	    		
	    		fontGray.drawAligned(g, textBuffer, bgPanel.getLeft() + bgPanel.getWidth() - fontGray.measure(textBuffer) - bgPanel.getTileSize() - 4, bgPanel.getTop() + bgPanel.getHeight() - fontGray.getLineHeight() - bgPanel.getTileSize() - 1, 0);	        	
	        }

	        // Special tiles shown on the fourth page
	        if (aboutPage == 3) {
	        	tilesOver.drawGlyph(g, 11, 16, 58);
	        	tilesOver.drawGlyph(g, 12, 16, 98);
	        	tilesOver.drawGlyph(g, 10, 16, 140);
	        }
        }
        
        paintOverlays(g);
	}
    
	/**
	 * Right and left turn pages within 0 to aboutCount - 1; at either end the key does nothing.
	 */
	private void keyAbout(int keyCode) {
		switch(keyCode) {
        case -7:
			returnToMenu();
			break;
        case -4:
        case '6':
			if (aboutPage < aboutCount - idxOne) {
				playSound(4);
				aboutPage++;
				needsRepaint = true;
			}
			break;
        case -3:
        case '4':
			if (aboutPage > idxNone) {
				playSound(4);
				aboutPage--;
				needsRepaint = true;
			}
			break;
        default:
        	break;
		}
	}

    private void exitAbout() {
    	bgPanel = null;
        textBuffer = null;
    	
    	System.gc();
    }

    /**
     * Builds every object the game screen uses, in an order that matters. The cell size comes from
     * the tile sheet before the board is built, and the board, lists, timer, message box and
     * button flags must all exist before markRegions(-1), which touches each of them.
     */
    private void startGame() {
    	showOverlayInfo();
    	showOverlayHelp();	

    	overlayHint = true;

    	rng = new Random();
        textBuffer = new StringBuffer(15);

        // Board stuff
        pathCounts = new int[10];

        cellW = tiles.getGlyphWidth(0);
        cellH = tiles.getImageHeight();
        
        boardW = cellW * 8;
        boardH = cellH * 8;
        hudCenterX = (boardW >> 1) + 8;
        hudCenterY = (boardH >> 1);
        
        dragging = false;
        
        // Initialize game board...        
        initBoard();

        savedPath = new IntList(32);
        currentPath = new IntList();
        pathCells = new IntList(24);
        scratchPath = new IntList(24);
        
        candidatePaths = new IntList[maxPaths];

        for(int a = 0; a < maxPaths; a++)
        	candidatePaths[a] = new IntList(24);

    	// Timer bar at y barY and a message box centred on the board. startLevel or loadGame later
    	// restart the timer with the level time.
    	timeBar = new CountdownBar(timeBarOn, timeBarOff, 0L, 9, barY, canvasW, canvasH);
		textBuffer.setLength(0);
		messageBox = new Toast(fontWhite, textBuffer, 3500L, hudCenterX, hudCenterY, canvasW, canvasH);
        
    	bgPanel = new Panel(0, canvasW, canvasH);

    	// In-game menu with two items: item 0 resumes play, item 1 leaves to the main menu.
    	levelMenu = new MenuList(fontBlue, 2, canvasW, canvasH);
        
        levelMenu.setTitle(getString(16));
        levelMenu.setItem(0, getString(4), false);
        levelMenu.setItem(1, getString(20), false);
        levelMenu.layout();
        
        // Flag all elements for redraw
        dirtyButtons = new boolean[4];
        
        for(int a = 0; a < 4; a++) 
        	dirtyButtons[a] = true; 

        markRegions(-1);
        
    	// Name entry starts as three 'A's with the first one selected.
    	nameChars = new char[nameLength];
    	for (int a = 0; a < nameLength; a++)
    		nameChars[a] = 'A';
    	
    	nameCursor = idxNone;
    	
    	System.gc();
    }

    /**
     * Options 0 and 1 start a new game in that mode at level 0, since nextLevel first adds one to
     * -1. Option 2 restores the saved game.
     */
    private void chooseMode(int option) {
    	switch (option) {
    	case 0:
    	case 1:
    		levelMode = option;
    		score = 0;
            levelIndex = -1;
			nextLevel();
    		break;
    	case 2:
			loadGame();
			break;
    	default:
    		break;
    	}
    }
    
	/**
	 * Selecting item 0 resumes play; any other item leaves to the main menu.
	 */
	private void keyGameMenu(int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
		case '5':
			if (levelMenu.getSelectedIndex() == 0) {
				resumeGame();
				break;
			}
    		returnToMenu();
			break;
		case -2:
		case '8':
			levelMenu.selectNext();
			playSound(4);
			break;
		case -1:
		case '2':
			levelMenu.selectPrevious();
			playSound(4);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pauses the timer while the menu is shown; resumeGame redraws everything and starts the timer
	 * again.
	 */
	public void showGameMenu() {
    	phase = phaseMenu;
    	timeBar.pause();
		levelMenu.markDirty();
	}

	public void resumeGame() {
		phase = phasePlay;
		markRegions(-1);
		timeBar.resume();
	}

	/**
	 * Stores the board and level state and writes the records; nothing is saved once time is up.
	 * Each cell packs tile and previousTile: tile 13 with previous tile 5 gives 0x0005000D.
	 */
	private void saveGame() {
		if (phase != phaseTimeUp) {
			for(int b = 0; b < 8; b++) {
				for(int c = 0; c < 8; c++) {
					savedBoard[b][c] = cells[b][c].tile;
					savedBoard[b][c] |= (cells[b][c].previousTile << 16);					
				}
			}				

			hasSave = true;
			savedLevel = levelIndex;
			savedScore = score;
			savedMode = levelMode;
			savedLevelStep = levelStep;
			savedShifts = levelShifts;
			savedLevelTiles = levelTiles;
			savedDepth = levelDepth;
			savedTotalTime = timeBar.getTotalTime();
			savedBarWidth = timeBar.getRemainingWidth();
			savedPath.copyTo(savedHistory);

			saveRecords();
		}
	}

	/**
	 * Restores the saved level and starts it like a new one: message first, with the timer paused.
	 * Cells are flagged dirty and unmarked, and their draw states are rebuilt from the tiles.
	 */
	private void loadGame() {
		if (hasSave == true) {

			for(int b = 0; b < 8; b++) {
				for(int c = 0; c < 8; c++) {
					cells[b][c].dirty = true;
					cells[b][c].marked = false;
	
					cells[b][c].tile = savedBoard[b][c] & 0xFFFF;
					cells[b][c].previousTile = (savedBoard[b][c] >> 16) & 0xFFFF;
				}
			}				
						
			levelIndex = savedLevel;
			score = savedScore;
			levelMode = savedMode;
			levelStep = savedLevelStep;
			levelShifts = savedShifts;
			levelTiles = savedLevelTiles;
			levelDepth = savedDepth;

			savedHistory.copyTo(savedPath);

			textBuffer.setLength(0);
			textBuffer.append(getString(13));
			textBuffer.append(levelIndex);
			messageBox.setText(textBuffer, fontWhite, hudCenterX, hudCenterY);
			messageBox.show(levelTime);

			timeBar.restart(savedTotalTime);
			// The bar is restarted with the saved total time and then set back to the saved width.
			timeBar.setRemainingWidth(savedBarWidth);
			timeBar.pause();

			scrollPos = cellW * 4;
			scrollY = cellH * 4;
			
			phase = phaseLevelMessage;
            markRegions(maskMessage);
            
		    updateCellFlags();

			playSound(0);
		}
	}
    
    /**
     * Drops every game object that startGame built, releasing the lists and panels that have a
     * release method.
     */
    private void releaseGame() {
        if (cells != null) {
        	for(int a = 0; a < 8; a++)
        		cells[a] = null;
        	cells = null;
        }
        
        rng = null;
        pathCounts = null;
        textBuffer = null;
        timeBar = null;
        messageBox = null;
        dirtyButtons = null;
        nameChars = null;
        
        if (bgPanel != null) {
            bgPanel.release();
            bgPanel = null;
        }

        if (savedPath != null) {
            savedPath.release();
            savedPath = null;
        }
        
        if (levelMenu != null) {
            levelMenu.release();
            levelMenu = null;
        }

        if (currentPath != null) {
        	currentPath.release();
        	currentPath = null;
        }
        
        if (pathCells != null) {
        	pathCells.release();
        	pathCells = null;
        }
        
        if (scratchPath != null) {
        	scratchPath.release();
        	scratchPath = null;
        }

        if (candidatePaths != null) {
        	for(int a = 0; a < candidatePaths.length; a++) {
        		if (candidatePaths[a] != null) {
        			candidatePaths[a].release();
        			candidatePaths[a] = null;
        		}        		
        	}
        	
        	candidatePaths = null;
        }
        
        System.gc();
    }

    /**
     * Initialize the game board.
     */
    private void initBoard() {
    	// Each cell keeps its pixel origin, column × cellW and row × cellH, without the 8-pixel
    	// margin added when drawing.
    	cells = new SelectionState[8][];

        for(int a = 0; a < 8; a++) {
            cells[a] = new SelectionState[8];

            for(int b = 0; b < 8; b++) {
                cells[a][b] = new SelectionState();

                cells[a][b].x = (b * cellW);
                cells[a][b].y = (a * cellH);
            }
        }

    }
    
    /**
     * Handles select during play. The first tap on a selectable tile opens a selection there. A
     * later tap either extends the route to a new matching tile, cancels on the first point,
     * commits on the last point, or cuts the route back to an earlier point.
     */
    private void handleTap() {
    	int x = scrollPos / cellW;
    	int y = scrollY / cellH;

    	// Empty cells and walls cannot be selected
    	if (cells[y][x].tile != 13 && cells[y][x].tile != 10) {
	    	if (dragging == false) {
	    		dragX = scrollPos;
	    		dragY = scrollY;
	    		
	    		dragging = true;
	    		
				selectCell(x, y);
				playSound(1);
				
	    	} else {
	    		int index = packCell(x, y, idxNone);
	    		// Position of the tapped cell in currentPath, or noneValue.
	    		int tapped = currentPath.indexOf(index, positionMask);
	    		
	    		// Cell is not part of the current path yet
	    		if (tapped == noneValue) {
	    			// Does the tile match the one being linked? 11 and 12 match any tile.
	    			if (cells[y][x].tile != startKind && cells[y][x].tile != 11 && cells[y][x].tile != 12 && startKind != 12 && startKind != 11) {
	    				// A mismatch plays the error sound, drops the selection and moves the
	    				// start marker to the cursor.
	    				playSound(3);

	    				// Remove all cells
		    			clearSelection();
		    			
	    				dragX = scrollPos;
	    				dragY = scrollY;
	    			} else {
	    				// Remember start type
	    				if (startKind == 11)
	    					startKind = cells[y][x].tile;

	    				// Wildcards adopt kinds: a selection started on 11 or 12 takes the kind of
	    				// the next tile, and tapping a 12 sets the kind to 12 again. For example,
	    				// starting on 11 and tapping a 4 makes 4 the kind.
	    				if (cells[y][x].tile == 12)
	    					startKind = 12;

	    				if (startKind == 12)
	    					startKind = cells[y][x].tile; 

	    				// The new segment runs from the last accepted point to the tapped cell; on
	    				// success that cell becomes the next start.
	    				if (tryPath(dragX / cellW, dragY / cellH, x, y) == true) {
	    					dragX = scrollPos;
		    				dragY = scrollY;
	    				} else {
	    					// tryPath has already emptied the candidate lists, so backtrack
	    					// searches the previous segment again to restore its routes and its
	    					// drawing.
	    					playSound(3);
	    					
		    				// Remove last cell
	    					if (currentPath.size() > idxOne)
	    						backtrack(currentPath.size() - idxOne);
	    				}
	    				
	    				markRegions(maskPath);
	    			}
	    		} else {
	    			// Tapping the first point cancels, tapping the last point commits, and tapping
	    			// any other point cuts the route back to it.
	    			if (tapped == idxNone) {
	    				clearSelection();
	    			} else if (tapped == currentPath.size() - idxOne) {
	    				// Add path to grid
	    				commitPath();
	    				markRegions(maskHud | maskPath);
	    			} else
	    			{
	    				markRegions(maskPath);
	    				backtrack(tapped);
	    				replayMoves();
	    				markRegions(maskPath);
	    				dragX = scrollPos;
		    			dragY = scrollY;
	    			}
	    		}
	    	}
    	} else {
    		clearSelection();
    	}
    }
    
    /**
     * Resets every draw state to plain tile or empty cell, discarding route pieces. Callers then
     * redraw the route through stepAnimation.
     */
    private void updateCellFlags() {
    	for(int a = 0; a < 8; a++) {
    		for(int b = 0; b < 8; b++) {
    			if (cells[a][b].tile == 13)
    				cells[a][b].drawState = kindB;
    			else
    				cells[a][b].drawState = kindA;
    		}
    	}    	
    }
    
	/**
	 * Draws the next pathCells entry. The first gets an end cap facing its direction, inner points
	 * get a straight or corner piece from pathRules, and the last gets a cap facing back. For
	 * example, a route moving right then up picks rule {3, 0, 5} at the corner.
	 */
	private void stepAnimation() {

		if (replayIndex < pathCells.size()) {
			int row = 0;
			int column = 0;

			if (replayIndex == 0) {
				int beginIndex = pathCells.get(0);

				int beginType = directionOf(beginIndex);

				row = yOf(beginIndex);
				column = xOf(beginIndex);
				
				cells[row][column].drawState = kindC;
				cells[row][column].piece = pieceCapBase + beginType;
			} else if (replayIndex < pathCells.size() - idxOne) {
				int diff = pathCells.get(replayIndex);
				int flipType = directionOf(diff);
				int lastFlipType = directionOf(pathCells.get(replayIndex - 1));
				boolean foundType = false;

				// Finds the rule for this pair of directions. Inner points that end an earlier
				// step carry the linked bit and keep their tile drawn on top of the piece.
				for (int a = 0; a < pathRules.length && foundType == false; a++) {
					if (lastFlipType == pathRules[a][0] && flipType == pathRules[a][1]) {
						row = yOf(diff);
						column = xOf(diff);

						// Is the cell already linked?
						if (isLinked(diff))
							cells[row][column].drawState = kindC;
						else
							cells[row][column].drawState = 3;
						
						// Get the segment piece
						cells[row][column].piece = pathRules[a][2];
						foundType = true;
					}
				}
			} else {
				// Search for previous path mark
				int startIndex = pathCells.get(pathCells.size() - 2);

				// Get direction from start to end
				int endType = oppositeDirection[directionOf(startIndex)];
				// The end point's own direction is unset, so the cap direction is taken from the
				// point before it, reversed through oppositeDirection.
				startIndex = pathCells.get(pathCells.size() - 1);

				row = yOf(startIndex);
				column = xOf(startIndex);
				
				cells[row][column].drawState = kindC;
				cells[row][column].piece = pieceCapBase + endType;

				playSound(1);
			}

			cells[row][column].dirty = true;
			replayIndex++;
		}
	}
	
	/**
	 * Redraws the whole route at once by running stepAnimation to the end.
	 */
	private void replayMoves() {
		replayIndex = 0;
		updateCellFlags();
		while (replayIndex < pathCells.size())
			stepAnimation();
	}

	/**
	 * Sets dirty flags for the parts named in scope, so paint redraws only those; passing -1 sets
	 * every flag.
	 */
	private void markRegions(int scope) {
		// Full board
		if ((scope & maskBoard) == maskBoard)
			for(int a = 0; a < 8; a++)
				for(int b = 0; b < 8; b++)
					cells[a][b].dirty = true;

		// Path
		if ((scope & maskPath) == maskPath)
			for(int a = 0; a < pathCells.size(); a++) {
				int index = pathCells.get(a);
	    		cells[yOf(index)][xOf(index)].dirty = true;
			}

		// Buttons
		if ((scope & maskButtons) == maskButtons)
			for(int a = 0; a < 4; a++)
				dirtyButtons[a] = true;
		
		// Neighbor cells
		if ((scope & maskCursor) == maskCursor) {
			int x = scrollPos / cellW;
			int y = scrollY / cellH;
			
			// Get the current cell and its neighbours
			for(int a = 0; a < neighborOffsets.length; a++) {
				// The first index into cells is the row.
				int row = y + neighborOffsets[a][1];
		    	int column = x + neighborOffsets[a][0];
		    	
		    	if (row >= 0 && row < 8 && column >= 0 && column < 8)
		    		cells[row][column].dirty = true;
		    }
			
			// Near the right or bottom edge the cursor glyph spills onto the buttons and the time
			// bar, so they are redrawn too.
			if ((scrollPos + (cellW >> 1) + 16) > boardW)
				dirtyButtons[1] = true;

			if ((scrollY + (cellH >> 1) + 16) > boardH) {
				dirtyButtons[2] = true;
				timeBar.requestRedraw();
			}
		}
		
		// Current cell
		if ((scope & maskLastTap) == maskLastTap)
	    	cells[dragY / cellH][dragX / cellW].dirty = true;

		// Score and level display
		if ((scope & maskHud) == maskHud) {
	    	dirtyHud = true;
	    	dirtyButtons[3] = true;
		}
		
		if ((scope & maskTimeBar) == maskTimeBar)
			timeBar.requestRedraw();
		
		if ((scope & maskMessage) == maskMessage)
			messageBox.markDirty();
	}

	/**
	 * Undoes the last committed link. It walks savedPath backwards, restoring each point whose
	 * group is levelStep - 1, stops at the first point of an earlier link, and cuts the list
	 * there. For example, groups 0, 0, 1, 1 with levelStep 2 restore two points and leave size 2.
	 * An undo counts as a shift; with nothing committed it only plays the error sound.
	 */
	private void undoMove() {
		if (levelStep > idxNone) {
			levelShifts++;

			boolean undone = false;
			int a = savedPath.size() - 1;

			do {
				int index = savedPath.get(a);

				if (groupOf(index) == levelStep - idxOne) {
					int row = yOf(index);
					int column = xOf(index);

					// Recover previous value
					cells[row][column].tile = cells[row][column].previousTile;
					a--;
				} else
					undone = true;
			} while (undone == false && a >= idxNone);

			// a ends one below the first kept point, or at -1 when every point was undone.
			savedPath.setSize(a + 1);
			
			levelStep--;
			
			// Clear current selection
	    	clearSelection();

	    	// Flag cells
	        markRegions(maskBoard);

	        dragging = false;
		} else
			playSound(3);
	}

	/**
	 * Builds a random arcade board. paths is the number of tile kinds: 4 plus half the level, up
	 * to 10. walls is the number of wildcard cells, from 0 up to level / 6. The remaining cells
	 * are shared evenly among the kinds.
	 */
	private void generateBoard() {
		rng.setSeed(System.currentTimeMillis());

		int paths = 4 + (levelIndex >> 1);

		if (paths > 10)
			paths = 10;
		
		int walls = (rng.nextInt() >>> 1) % (idxOne + levelIndex / 6);
		
		// Number of cells on the board
		levelTiles = 64;
		
		// The first kinds take the remainder. For example, level 4 gives 6 kinds and no wildcards,
		// so each kind gets 64 / 6 = 10 and the first four get one more: 4 × 11 + 2 × 10 = 64.
		for(int a = 0; a < paths; a++)
			pathCounts[a] = (levelTiles - walls) / paths;

		for(int a = 0; a < (levelTiles - walls) % paths; a++)
			pathCounts[a]++;
		
		// Clear the board
		for(int a = 0; a < 8; a++) {
			for(int b = 0; b < 8; b++)
				cells[a][b].tile = noneValue;
		}

		int x;
		int y;
	
		// Randomly place the special tiles
		for(int a = 0; a < walls; a++) {
			boolean found = false;

			do {
				x = (rng.nextInt() >>> 1) % 8;
				y = (rng.nextInt() >>> 1) % 8;
	
				// Check that cell isn't already occupied
				if (cells[x][y].tile == noneValue) {
					// About 7 in 10 wildcards are 11, and the rest are 12.
					if ((rng.nextInt() >>> 1) % 10 < 7) 
						cells[x][y].tile = 11;
					else
						cells[x][y].tile = 12;
					
					found = true;
				}
			} while (found == false);
		}

		
		// Fill board
		for(int a = 0; a < 8; a++) {
			for(int b = 0; b < 8; b++) {
				if (cells[a][b].tile == noneValue) {
					// Pick a tile kind that still has tiles left
					boolean found = false;

					// The counts add up to exactly the number of free cells, so some kind always
					// has tiles left and the loop ends.
					do {
						int wallIndex = (rng.nextInt() >>> 1) % paths;
						
						if (pathCounts[wallIndex] > idxNone) {
							// Place the tile in the cell
							pathCounts[wallIndex]--;
							cells[a][b].tile = wallIndex;
							found = true;
						}
					} while (found == false);
				}
			}
		}

		// For example, difficulty 1 at level 20 gives 150000 - 40000 = 110000 ms. At level 40 with
		// difficulty 2 the result would be 40000, so it is raised to 50000.
		levelTimeLeft = timeByDifficulty[difficulty] - levelIndex * timeBonus;
		if (levelTimeLeft < minTime)
			levelTimeLeft = minTime; 
	}
	
	/**
	 * Reads a puzzle board from resource 24 plus the level: three times by difficulty, ten tile
	 * counts, then 64 characters row by row. '0' is empty, '1' a random kind drawn from the
	 * counts, '2' tile 10, '3' tile 11 and '4' tile 12. The counts must cover every '1' cell for
	 * the pick loop to end.
	 */
	private void loadLevel(int index) {
		try {
			DataInputStream dis = openResource(index, this);

			rng.setSeed(System.currentTimeMillis());

			int[] times = new int[3];
			
			for(int a = 0; a < 3; a++)
				times[a] = dis.readInt();

			levelTimeLeft = times[difficulty];

			// Tiles per kind
			levelTiles = 0;
			
			for(int a = 0; a < 10; a++) {
				pathCounts[a] = dis.readInt();
				// levelTiles here is the sum of the counts, shown later as tiles per link.
				levelTiles += pathCounts[a];
			}

			for(int a = 0; a < 8; a++) {
				for(int b = 0; b < 8; b++) {
					switch(dis.read()) {
					case '0':
						cells[a][b].tile = 13;
						
						break;
					case '1': {
						// Pick a tile kind that still has tiles left
						boolean found = false;

						do {
							int wallIndex = (rng.nextInt() >>> 1) % 10;
							
							if (pathCounts[wallIndex] > idxNone) {
								// Place the tile in the cell
								cells[a][b].tile = wallIndex;
								
								pathCounts[wallIndex]--;
	
								found = true;
							}
						} while (found == false);

						break;
					}
					case '2':
						cells[a][b].tile = 10;
						break;
					case '3':
						cells[a][b].tile = 11;
						break;
					case '4':
						cells[a][b].tile = 12;
						break;
					default:
						break;
					}
				}
			}							

			dis.close();
			dis = null;

			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances to the next level, or after the last one pauses the timer and shows the end screen.
	 */
	private void nextLevel() {
		if (levelIndex < levelLimits[levelMode] - 1) {
    		levelIndex++;	
    		startLevel(levelIndex);
    	} else {
    		// Puzzle completed!
    		timeBar.pause();
    		
    		playSound(7);
    		phase = phaseEndGame;
			dirtyBoard = true;
    	}
	}

	/**
	 * Resets the per-level counters, builds the board for the mode, restarts the timer paused,
	 * centres the cursor on cell (4, 4) and shows the level message.
	 */
	private void startLevel(int newLevel) {
        levelIndex = newLevel;
        levelStep = idxNone;
        levelShifts = idxNone;
        levelDepth = idxNone;

        switch (levelMode) {
        case 0:
        	loadLevel(24 + levelIndex);
        	break;
        case 1:
        	generateBoard();
        	break;
        default:
        	break;
        }

    	textBuffer.setLength(0);
    	textBuffer.append(getString(13));
    	textBuffer.append(levelIndex);
    	messageBox.setText(textBuffer, fontWhite, hudCenterX, hudCenterY);
    	messageBox.show(levelTime);

        timeBar.restart(levelTimeLeft);
        timeBar.pause();

        scrollPos = cellW * 4;
        scrollY = cellH * 4;
        
        phase = phaseLevelMessage;
        markRegions(maskMessage);

        updateCellFlags();
        
		playSound(0);
	}

	/**
	 * Opens the bonus screen once the board is clear. The bonus is the remaining bar width × 15 ×
	 * (1 + difficulty), and paint counts it up.
	 */
	private void startTally() {
		phase = phaseTally;
		dirtyBoard = true;
		
		tallyTotal = timeBar.getRemainingWidth() * (15 * (idxOne + difficulty));
		tallyCount = idxNone;
		
		timeBar.pause();
		
		playSound(8);
	}

	/**
	 * Returns true when no cell holds anything but empty (13) or tile 10. clear is set at the
	 * first other tile found, which also stops both loops.
	 */
	private boolean isBoardClear() {
		boolean clear = false;

		for (int a = 0; a < 8 && clear == false; a++) {
			for (int b = 0; b < 8 && clear == false; b++) {

				if (cells[a][b].tile != 13 && cells[a][b].tile != 10)
					clear = true;
			}
		}

		return !clear;
	}

	/**
	 * Draws the level result panel once per dirtyBoard, then redraws the bonus line every frame
	 * over a white strip while the count runs.
	 */
	private void paintResult(Graphics g) {
		if (dirtyBoard == true) {
			bgPanel.setBounds(18, 20, 140, 120);
			bgPanel.markDirty();
	        bgPanel.paint(g);

	        // Title bar
	        textBuffer.setLength(0);
	        textBuffer.append(getString(13));
	        textBuffer.append(levelIndex);

	        fontBlue.setHighlightColor(0xFF0000);
	        fontBlue.drawAligned(g, textBuffer, 88, 30, Graphics.HCENTER);

	        fontBlue.setHighlightColor(0x91F37C);
	        fontBlue.drawAligned(g, getString(33), 88, 45, Graphics.HCENTER);

	        // Level statistics
	        fontGray.drawAligned(g, getString(34), 24, 60, 0);

	        textBuffer.setLength(0);
	        textBuffer.append(getString(35));
	        // Average tiles per link. levelStep is at least 1 here because the tally starts only
	        // after a commit.
	        textBuffer.append(levelTiles / levelStep);
	        fontGray.drawAligned(g, textBuffer, 24, 70, 0);

	        textBuffer.setLength(0);
	        textBuffer.append(getString(36));
	        textBuffer.append(levelDepth);
	        fontGray.drawAligned(g, textBuffer, 24, 80, 0);

	        textBuffer.setLength(0);
	        textBuffer.append(getString(37));
	        textBuffer.append(levelShifts);
	        fontGray.drawAligned(g, textBuffer, 24, 90, 0);

	        textBuffer.setLength(0);
	        textBuffer.append(getString(38));
	        textBuffer.append(timeBar.getSeconds());
	        textBuffer.append(getString(39));
	        fontGray.drawAligned(g, textBuffer, 24, 100, 0);

	        dirtyBoard = false;
		}

		// The continue prompt appears only once the count is complete.
		if (tallyCount == tallyTotal) {
			textBuffer.setLength(0);
			textBuffer.append(getString(46));
			fontGray.drawAligned(g, textBuffer,
					158 - fontGray.measure(textBuffer) - bgPanel.getTileSize(),
					140 - fontGray.getLineHeight() - bgPanel.getTileSize(),
					0);
		}

		// Time bonus counter
		textBuffer.setLength(0);
		textBuffer.append(getString(41));
		textBuffer.append(tallyCount);
		textBuffer.append(getString(12));

		g.setColor(whiteColor);
		g.fillRect(22, 111, 132, 14);

		fontBlue.setHighlightColor(0x91F37C);
		fontBlue.drawAligned(g, textBuffer, canvasW >> 1, 113, Graphics.HCENTER);
	}
	
	/**
	 * Left and right move between the three letters, and up and down cycle the letter through the
	 * font. -6 stores the entry in the table for the current mode, drops the save and returns to
	 * the menu.
	 */
	private void keyNameEntry(int keyCode) {
		dirtyBoard = true;

		switch (keyCode) {
    	case -6:
    		{
    			insertScore(score, levelIndex, nameChars, levelMode, true);
    			
    			hasSave = false;
	    		returnToMenu();
    		}
    		break;
    	case -4:
    	case '6':
    	    if (nameCursor < nameChars.length - idxOne)	{
    	    	nameCursor++;
    			playSound(4);
    	    }
    		break;
    	case -3:
    	case '4':
    	    if (nameCursor > idxNone) {
    	    	nameCursor--;
				playSound(4);
    	    }
    		break;
    	case -2:
    	case '8':
    		nameChars[nameCursor] = fontBlue.nextChar(nameChars[nameCursor]);
			playSound(4);
    		break;
    	case -1:
    	case '2':
    		nameChars[nameCursor] = fontBlue.previousChar(nameChars[nameCursor]);
			playSound(4);
    		break;
    	default:
    		break;
    	}
	}
	
	/**
	 * Draws the result panel and the input box with its three letters, underlining and
	 * highlighting the one being edited.
	 */
	private void paintNameEntry(Graphics g) {

		if (dirtyBoard == true) {
			bgPanel.setBounds(16, 16, boxW, boxH);
			bgPanel.markDirty();
	        bgPanel.paint(g);
	        
            // Input box
            bgPanel.setBounds(inputBoxX, inputBoxY, inputBoxW, inputBoxH);
            bgPanel.markDirty();
	        bgPanel.paint(g);

	        int y = 24;

	        // Title bar
	        fontBlue.setHighlightColor(0xFF0000);
	        fontBlue.drawAligned(g, getString(17), canvasW >> 1, y, Graphics.HCENTER);
	        
	        y += (fontBlue.getLineHeight() + 2);
	        
	        // Game mode
	        fontBlue.setHighlightColor(0xFF0000);
	        
	        if (levelMode == 0)
	        	fontBlue.drawAligned(g, getString(2), canvasW >> 1, y, Graphics.HCENTER);
	        else
	        	fontBlue.drawAligned(g, getString(3), canvasW >> 1, y, Graphics.HCENTER);

	        y += (fontBlue.getLineHeight() + 4);

	        // Score points bar
	        textBuffer.setLength(0);
	        textBuffer.append(score);
	        textBuffer.append(getString(40));

	        fontBlue.setHighlightColor(0x8080FF);			        
	        fontBlue.drawAligned(g, textBuffer, canvasW >> 1, y, Graphics.HCENTER);
	        
	        y += (fontBlue.getLineHeight() + 2);

	        // Score level bar
	        textBuffer.setLength(0);
	        textBuffer.append(getString(13));
	        textBuffer.append(levelIndex);

	        fontBlue.drawAligned(g, textBuffer, canvasW >> 1, y, Graphics.HCENTER);
	        
	        y += (fontBlue.getLineHeight() + 8); 

	        textBuffer.setLength(0);
	        textBuffer.append(getString(18));
	        
	        fontBlue.setHighlightColor(0x91F37C);	        
	        fontBlue.drawAligned(g, textBuffer, canvasW >> 1, y, Graphics.HCENTER);
	        
	        y += (fontBlue.getLineHeight() + 2); 

	        textBuffer.setLength(0);
	        textBuffer.append(getString(19));

	        fontBlue.drawAligned(g, textBuffer, canvasW >> 1, y, Graphics.HCENTER);
	        
	        textBuffer.setLength(0);
    		textBuffer.append(getString(46));

	        fontGray.drawAligned(g, textBuffer,
    				160 - fontGray.measure(textBuffer) - bgPanel.getTileSize() - 4,
    				144 - fontGray.getLineHeight() - bgPanel.getTileSize() - 1, 
    				0);
	        
	        // Draw input box
	        y = inputBoxY + bgPanel.getTileSize() + 1;
	        int x = inputBoxX + bgPanel.getTileSize() + 14;
	        for (int a = 0; a < nameLength; a++)
	        {
	        	textBuffer.setLength(0);
	        	textBuffer.append(nameChars[a]);
	        	
	        	if (a == nameCursor) {
	        		g.setColor(0);
	        		g.fillRect(x - 6, y + 1 + fontBlue.getLineHeight(), 14, 2);
	        		
	        		fontBlue.setHighlightColor(0xFF0000);
	        		fontBlue.drawAligned(g, textBuffer, x, y, Graphics.HCENTER);
	        	} else {
	        		fontBlue.setHighlightColor(0x91F37C);
	        		fontBlue.drawAligned(g, textBuffer, x, y, Graphics.HCENTER);	        		        		
	        	}
	        	
	        	// Letters are 18 pixels apart inside the input box.
	        	x += 18;
	        }
	        
	        dirtyBoard = false;
		}
        
		 paintOverlays(g);
	}
	
	/**
	 * Draws the finished-game panel, picture and texts once per dirtyBoard; keys then decide
	 * between name entry and the menu.
	 */
	private void paintEndGame(Graphics g) {

		if (dirtyBoard == true) {
			bgPanel.setBounds(18, 4, 140, 160);
			bgPanel.markDirty();
	        bgPanel.paint(g);

	        g.drawImage(endImage, 60, 80, Graphics.TOP | Graphics.LEFT);

	        // Title bar
	        fontBlue.setHighlightColor(0xFF0000);
	        fontBlue.drawAligned(g, getString(42), 88, 15, Graphics.HCENTER);

	        fontBlue.setHighlightColor(0x91F37C);
	        fontBlue.drawAligned(g, getString(43), 88, 30, Graphics.HCENTER);
	        fontBlue.drawAligned(g, getString(44), 88, 43, Graphics.HCENTER);
	        fontBlue.drawAligned(g, getString(45), 88, 55, Graphics.HCENTER);

	        fontBlue.setHighlightColor(0x8080FF);
	        fontBlue.drawAligned(g, getString(2 + levelMode), 88, 67, Graphics.HCENTER);
	        
	        textBuffer.setLength(0);
    		textBuffer.append(getString(46));

	        fontGray.drawAligned(g, textBuffer,
    				158 - fontGray.measure(textBuffer) - bgPanel.getTileSize(),
    				164 - fontGray.getLineHeight() - bgPanel.getTileSize(),
    				0);
	        
			dirtyBoard = false;
		}                
	}
	
	/**
	 * Opens a new selection at (x, y): clears the route drawing and visit flags, empties the
	 * lists, remembers the tile kind, and adds the start point with step 0, the linked bit and the
	 * current levelStep as its group.
	 */
	private void selectCell(int x, int y) {
		// Reset the drawing state of all cells
		updateCellFlags();

		// Clear existing path, will be redone...
		clearFlags(false);

		replayIndex = idxNone;
		candidateCount = idxNone;
		pathCursor = idxNone;
		
		pathCells.setSize(0);
		currentPath.setSize(0);
		
		startKind = cells[y][x].tile;

		int index;

		// Path begins at current item...
		index = packCell(x, y, 0);
		// Reset step
		index = withStep(index, idxNone);
		index = withGroup(index, levelStep);

		currentPath.add(index);
		animating = true;
	}
	
	/**
	 * Searches routes between the two cells into candidatePaths, then stamps each one: the start
	 * point gets the previous step number, the end point gets the new one and the group, and every
	 * point gets its candidate number. An entry is appended to currentPath before applyPath, which
	 * overwrites it with the chosen end point. Returns false when no route exists.
	 */
	private boolean tryPath(int startX, int startY, int endX, int endY) {
	    int index;
	    
	    // Clear out the candidates.
	    candidateCount = 0;

	    // Remember how many path cells exist before this segment.
	    prefixLen = pathCells.size();

	    // Clear out any previous results...
	    scratchPath.setSize(0);
	    
		for(int a = 0; a < maxPaths; a++)
			candidatePaths[a].setSize(0);

		// Find the paths for this begin/end pair.
	    searchPath(startX, startY, endX, endY, 0);

	    if (candidateCount > 0) {
	        // We found a path, lets build the final list of nodes..
	        for (int a = 0; a < candidateCount; a++) {

	        	index = candidatePaths[a].get(0);

	            // The start point belongs to the previous step.
	            index = withStep(index, currentPath.size() - idxOne);
	            candidatePaths[a].set(index, 0);

	            // The end point belongs to the new step.
	            index = candidatePaths[a].get(candidatePaths[a].size() - idxOne);
	            index = withStep(index, currentPath.size());
	            index = withGroup(index, levelStep);
	            candidatePaths[a].set(index, candidatePaths[a].size() - idxOne);

	            for (int b = 0; b < candidatePaths[a].size(); b++) {
		            // Tags every point with its candidate number. backtrack later reads it through
		            // candidateOf.
		            index = candidatePaths[a].get(b);
		            index = withCandidate(index, a);
		            candidatePaths[a].set(index, b);
	            }
	        }

	        // Apply the first path.
	        pathCursor = 0;

	        currentPath.add(idxNone);
	        applyPath(idxNone);
	        return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Rebuilds pathCells from the saved prefix plus the chosen candidate. The prefix's last point
	 * is dropped because the candidate starts on that same cell, and replayIndex steps back to
	 * that joint so its piece is redrawn as the route continues.
	 */
	private void applyPath(int path) {
		pathCells.setSize(prefixLen);

		if (prefixLen > 0)
	    	replayIndex = prefixLen - idxOne;
	    else
	    	replayIndex = 0;

	    // Drop the duplicate start point
	    if (pathCells.size() > 0)
	    	pathCells.setSize(pathCells.size() - 1);	    	
	    
	    int index = candidatePaths[path].get(candidatePaths[path].size() - 1);
	    index = withStep(index, currentPath.size());
	    index = withGroup(index, levelStep);
	    currentPath.set(index, currentPath.size() - idxOne);

	    pathCells.addAll(candidatePaths[path]);

	    // Reset all cell visit flags
	    clearFlags(false);

	    // Mark the path cells as visited
	    for (int a = 0; a < pathCells.size(); a++) {
	    	// Visit flags are rebuilt from the full route, so later searches do not cross it.
	    	index = pathCells.get(a);
	    	pathCells.set(index, a);
	    	cells[yOf(index)][xOf(index)].marked = true;
	    }

		markRegions(maskPath);
	}

	/**
	 * Drops the open selection entirely. Its cells and start cell are marked for redraw first,
	 * while pathCells still lists them; then the draw states, flags and lists are reset.
	 */
	private void clearSelection() {
		// Flag path and current cell
		markRegions(maskLastTap | maskPath);

		updateCellFlags();

		// Clear flags
	    clearFlags(false);

	    dragging = false;
	    
	    // Reset variables
	    animating = false;
	    replayIndex = 0;
	    candidateCount = 0;
	    pathCursor = 0;

		scratchPath.setSize(0);
		pathCells.setSize(0);
		currentPath.setSize(0);

		for(int a = 0; a < maxPaths; a++)
			candidatePaths[a].setSize(0);
	}

	/**
	 * Cuts the path back to the tapped point of that step and rebuilds the last segment
	 * before it, keeping the alternative that was chosen before. step must be at least 1.
	 */
	private void backtrack(int step) {
		// With x and y zero, the search value carries only the linked bit and the step, which
		// matches stepMask.
		int index = withStep(idxNone, step);
		index = pathCells.indexOf(index, stepMask);		
		index = pathCells.get(index);

		int endX = xOf(index);
		int endY = yOf(index);

		// The entry with the previous step is the joint where the cut segment begins; it carries
		// the candidate number of the segment that follows it.
		index = withStep(idxNone, step - idxOne);
		int previousPos = pathCells.indexOf(index, stepMask);
		index = pathCells.get(previousPos);
		
		int candidate = candidateOf(index);
		
		int startX = xOf(index);
		int startY = yOf(index);

		// Clear the rest of the path
		for (int a = previousPos + idxOne; a < pathCells.size(); a++) {
			// Cells after the joint are unmarked, so the new search may use them again.
			index = pathCells.get(a);
	    	cells[yOf(index)][xOf(index)].marked = false;
		}

		pathCells.setSize(previousPos + idxOne);
		currentPath.setSize(step);
		
		tryPath(startX, startY, endX, endY);
		applyPath(candidate);

		pathCursor = candidate;
		replayIndex = pathCells.size() - idxOne;
	}	
	
	/**
	 * Accepts a selection of two or more points. The points go to savedPath for undo, the counters
	 * rise, and the score grows by points² × 25 × (1 + difficulty): 3 points at difficulty 1 give
	 * 450. Each linked cell becomes empty but remembers its tile, and a clear board starts the
	 * tally.
	 */
	private void commitPath() {
		// Accept current path
		if (currentPath.size() > idxOne) {
			savedPath.addAll(currentPath);

			// Increment count
			levelStep++;
			levelShifts++;

	    	// Store max depth
	    	if (currentPath.size() > levelDepth)
	    		levelDepth = currentPath.size();
			
			// Increase score
			score += currentPath.size() * currentPath.size() * 25 * (idxOne + difficulty);
			
			for(int a = 0; a < currentPath.size(); a++) {
				// Confirm all steps
				int index = currentPath.get(a);
				
				int row = yOf(index);
				int column = xOf(index);
				
				cells[row][column].previousTile = cells[row][column].tile;
				cells[row][column].tile = 13;
			}
			
			if (isBoardClear() == true) {
				startTally();
			} else
				playSound(2);
		}
		
    	clearSelection();
	}
    
	/**
	 * Depth-first route search. scratchPath works as a stack: it is cut back to beginIndex and the
	 * current cell is appended, so each recursion level owns one slot. Routes with more than two
	 * turns are pruned as soon as they appear.
	 */
	private void searchPath(int startX, int startY, int endX, int endY, int beginIndex)
	{
	    boolean found = false;
	    int u = 0;

		scratchPath.setSize(beginIndex);
	    scratchPath.add(packCell(startX, startY,  0));

	    // Check what we have so far.
	    if (pathValid() == false)
	    	return;

	    // Are we done on this side.
	    u = directionTo(startX, startY, endX, endY);
	    
	    // noDirection means the end is not adjacent. The current cell is marked for the duration of
	    // the recursion, so that no route visits it twice, and unmarked afterwards.
	    if (u == noDirection) {
	    	// Not connected to the end yet
			cells[startY][startX].marked = true;
	        
			// Check for up/down/left/right (0,1,2,3)
	        for (int a = 0; a < 4; a++) {
	        	// The direction into the next cell is written on the current point before
	        	// descending, and the child's pathValid check then counts it.
	        	int nextX = startX + moveDeltas[a][0];
	        	int nextY = startY + moveDeltas[a][1];

	        	if (isFreeCell(nextX, nextY)) {
	        		int index = scratchPath.get(beginIndex);
	        		scratchPath.set(withDirection(index, a), beginIndex);
	        		searchPath(nextX, nextY, endX, endY, beginIndex + idxOne);
	            }
	        }

	        cells[startY][startX].marked = false;
	        return;
	    }

	    // Once the end is one step away, the route is finished there; longer detours through this
	    // cell are not tried.
	    int index = scratchPath.get(scratchPath.size() - idxOne);
	    index = withDirection(index, u); 
	    scratchPath.set(index, scratchPath.size() - idxOne);
		
	    // Connect.
	    index = packCell(endX, endY,  idxNone);
	    scratchPath.add(index);

	    // Check what we have so far.
	    if (pathValid() == true)
	    {
		    // Sort the paths so the shortest are returned.
		    for (int a = 0; a < maxPaths && found == false; a++) {
				// Inserts into the first slot that holds a longer route or none, shifting the rest
				// down and dropping the sixth. Equal lengths keep the order found: lengths 3, 5
				// and a new 4 give 3, 4, 5.
				if (scratchPath.size() < candidatePaths[a].size() 
				|| candidatePaths[a].size() == 0 ) {

		    		for(int b = maxPaths - idxOne; b > a; b--)
		    			candidatePaths[b - 1].copyTo(candidatePaths[b]);
		    		
		    		scratchPath.copyTo(candidatePaths[a]);
					found = true;
		        }
		    }

		    // The count stops at maxPaths, since only six routes fit.
		    if (candidateCount < maxPaths)
		    	candidateCount++;
	    }
	}
	
	/**
	 * Sets the visit flag of every cell to flag; callers pass false to forget all visits.
	 */
	private void clearFlags(boolean flag) {
		for(int a = 0; a < 8; a++) {
			for(int b = 0; b < 8; b++) {
				cells[a][b].marked = flag;
			}
		}	
	}
	
	/**
	 * A route may cross only empty cells (13) inside the board that are not already on the route
	 * or on the search stack. The end cell is reached through directionTo instead.
	 */
	private boolean isFreeCell(int x, int y) {
	    boolean result = false;

	    if (x >= 0 && x < 8 && y >= 0 && y < 8 
	    && cells[y][x].tile == 13 && !cells[y][x].marked)
	        result = true;

	    return result;
	}
	
	/**
	 * Returns the index into moveDeltas of the step that lands on the end, or noDirection when the
	 * end is not one step away.
	 */
	private int directionTo(int startX, int startY, int endX, int endY) {
		int currentX;
		int currentY;
	    int result = noDirection;
	    
	    for (int a = 0; a < 4 && result == noDirection; a++)
	    {
	    	currentX = startX + moveDeltas[a][0];
	    	currentY = startY + moveDeltas[a][1];

	    	if (currentX == endX && currentY == endY) {
	            // This node is linked.
	            result = a;
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Counts direction changes over scratchPath, skipping the last point, whose direction is not
	 * set yet. For example, directions right, right, up, up, left make two turns and pass; one
	 * more change makes three and fails. The loop stops early once the limit is passed.
	 */
	private boolean pathValid() {
		int previousIndex;
		int currentIndex;
		int index;
	    int flipCount = 0;

		index = scratchPath.get(0);
		previousIndex = directionOf(index);
		
		for (int a = 1; a < scratchPath.size() - idxOne && flipCount <= maxTurns; a++) {

			index = scratchPath.get(a);
		    currentIndex = directionOf(index);

			// Turns
	        if (previousIndex != currentIndex)
	        	flipCount++;

	        previousIndex = currentIndex;
	    }

		// At most two turns
		return flipCount <= maxTurns;
	}
	
    /**
     * Packs a board point into one int: x in bits 28-31, y in bits 24-27, direction in bits 22-23.
     * x and y must stay within 0-7 so that bit 31 stays clear and xOf's signed shift still
     * returns x. packCell(3, 5, 0) gives 0x35000000.
     */
    private int packCell(int x, int y, int type)
    {
        return (x << 28) | (y << 24) | (type << 22);
    }
       
    /**
     * Replaces the two direction bits 22-23, which hold a moveDeltas index, and keeps all other
     * fields.
     */
    private int withDirection(int index, int type)
    {
        return (index & ~(0x3 << 22)) | (type << 22);
    }

    /**
     * Writes the step into bits 15-20 and sets the linked bit 21; withStep(0x35000000, 2) gives
     * 0x35210000.
     */
    private int withStep(int index, int step)
    {
        return (index & ~(0x7f << 15)) | (1 << 21) | (step << 15);
    }
    
    /**
     * Bits 10-14 hold the levelStep value (0-31) shared by every point of one committed link.
     * undoMove reads it back through groupOf. withGroup(0x35210000, 1) gives 0x35210400.
     */
    private int withGroup(int index, int group)
    {
        return (index & ~(0x1f << 10)) | (group << 10);
    }

    /**
     * Bits 5-9 hold the number of the candidate path a point came from. candidateOf reads it back,
     * and backtrack uses it to choose the same alternative again.
     */
    private int withCandidate(int index, int candidate)
    {
        return (index & ~(0x1f << 5)) | (candidate << 5);
    }
    
    /**
     * Returns the x field from packCell. Callers index cells with it as the second index,
     * cells[yOf][xOf], because the first index of cells is the row.
     */
    private int xOf(int index)
    {
        return (index >> 28);
    }

    /**
     * y sits in bits 24-27; the mask drops x above it.
     */
    private int yOf(int index)
    {
        return (index >> 24) & 0x0f;
    }

    private int directionOf(int index)
    {
        return (index >> 22) & 0x03;
    }

    /**
     * True when bit 21 is set, which withStep does for every point it stamps.
     */
    private boolean isLinked(int index)
    {
        boolean result = false;

        if (((index >> 21) & 0x01) == 1)
            result = true;

        return result;
    }
    
    private int groupOf(int index)
    {
        return (index >> 10) & 0x01f;
    }

    private int candidateOf(int index)
    {
        return (index >> 5) & 0x01f;
    }
    
	/**
	 * Writes value in decimal with leading zeros up to padding characters and leaves longer
	 * numbers whole; setPaddedInt(buf, 42, 7) gives 0000042.
	 */
	public static void setPaddedInt(StringBuffer dest, int value, int padding) {
	    dest.setLength(0);
	    dest.append(value);
	    
	    if (dest.length() < padding) {
	    	for (int a = 0, newLength = padding - dest.length(); a < newLength; a++)
	    		dest.insert(0, '0');
	    }
	}
	
	/**
	 * Reads an int length, then that many bytes, each taken as one character. Returns false if the
	 * stream ends early, keeping the characters read so far.
	 */
	public static boolean readString(DataInputStream dis, StringBuffer dest) {
		boolean result = true;
		
		try {
			dest.setLength(0);
        	int length = dis.readInt();

        	for(int b = 0; b < length && result == true; b++) {        	            	
            	int value = dis.read();
            	
            	if (value != -1)
            		dest.append((char)value);
            	else
            		result = false;
        	}
    	} catch(IOException exc) {
    		exc.printStackTrace();
    	}
    		
		return result;
	}
	
	/**
	 * Opens resources.dat positioned at resource index. The file starts with an int count and one
	 * int per resource giving where its data begins after the header. With 30 resources, index 5
	 * skips 20 bytes, reads its offset, skips the other (30 - 5 - 1) × 4 = 96 header bytes, then
	 * skips the offset. An index outside the table leaves the stream just after the count.
	 */
	public static DataInputStream openResource(int index, Object caller) {
    	DataInputStream dis = null;
    	
    	try {
    		dis = new DataInputStream(caller.getClass().getResourceAsStream("/resources.dat"));
    		int length = dis.readInt();
    		
    		if (index >= 0 && index < length) {
    			// Skip header
    			dis.skipBytes(index << 2);
    			// Reads this resource's offset, counted from the end of the header.
    			int size = dis.readInt();
    			
    			// Skip rest of header
    			dis.skipBytes((length - index - 1 << 2));

    			// Skip previous resources
    			dis.skipBytes(size);
    		}        	        	
    	} catch(IOException exc) {
    		exc.printStackTrace();
    	} catch(ArrayIndexOutOfBoundsException exc) {
    		exc.printStackTrace();
    	}
    	
    	return dis;
	}
}
