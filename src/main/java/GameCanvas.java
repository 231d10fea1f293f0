/*
 * Runs the whole game on one full-screen canvas: a thread started in the constructor calls
 * updateLogic and then repaint about every 50 ms, and both updateLogic and paint switch on
 * screenId (logo, title loading, title menu, help, about, story loading, story, level loading,
 * play, sound prompt). Inside the play state, subScreenId picks normal play, a dialog, or one of
 * the sliding panels and popups drawn over the map. Key events only set static flags; the update
 * methods read them and call clearKeys to use up a press. A level is built by loadLevel from a
 * compressed map resource plus fixed spawn lists, and the map is drawn through an off-screen
 * buffer that is patched one row or column at a time as the camera scrolls. State changes go
 * through setScreenState and setScreen, which reset frameTick and load or drop the images each
 * state needs, and progress is saved to the record store named ssz.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画面类
 */
public class GameCanvas extends FullCanvas implements Runnable {
	public int[] skillSlots = {0, 0, 0, 0};
	/**
	 * Set by startDialog and setScreen(13); cleared by drawDialogBox, by updateOptions once the
	 * ring menu has fully opened, at the end of a knockback, by placePlayer and when the failure
	 * popup's timer runs out.
	 */
	public boolean busy = false;//忙状态标志，为true时忽略按键
	/**
	 * Used only when leaving stage 10: values 0 to 4 pick one of five return cells in stage 9, and
	 * each trip adds one. The move from stage 7 to stage 8 resets it, as does choosing continue on
	 * the title.
	 */
	public int stageStep = 0;//第10关往返次数
	/**
	 * canMoveTo sets this when the player's next step would touch a talkable actor and puts it
	 * back to 0 when it would not; updateGame reads it on the fire key to choose the dialogue set
	 * for startDialog.
	 */
	public int talkId = 0;//当前可对话对象的对话编号
	/**
	 * The star key toggles between 0 and 2 while hasGun is set. Animations are picked as
	 * weaponMode * 4 + direction, so walking uses 0 to 3 empty-handed and 8 to 11 with the gun,
	 * and firing adds 8 more, giving 16 to 19 with the gun.
	 */
	public int weaponMode = 0;//武器模式，0=空手，2=持枪
	public boolean anyTargeted = false;
	public boolean showNoGun = false;//显示“没有枪支”提示
	public boolean hasGun = false;
	public boolean hasKey = false;
	public int speedLevel = 1;
	public boolean isPaused = false;
	public boolean updateLocked = false;
	public boolean needsRepaint = false;
	public int lastPickedSlot = 0;
	public int equipTimer = 0;
	public boolean restartFlag = false;
	public int[] altStartX = {12, 26, 31, 41, 47, 5, 23, 55, 22, 30, 79};
	public int[] altStartY = {8, 9, 15, 9, 8, 16, 16, 15, 23, 21, 25};
	public int[] altStartX2 = {18, 14, 54, 75, 2, 31, 41, 2, 60, 71, 0};
	public int[] altStartY2 = {9, 16, 21, 8, 23, 9, 15, 8, 25, 15, 0};

	/** 召唤小怪的X坐标偏移数组 */
	public int[] xOffsetArr = {0, 0, 0, 0, 0, 0};

	/** 召唤小怪的Y坐标偏移数组 */
	public int[] yOffsetArr = {0, 0, 0, 0, 0, 0};
	public String[] helpLines = null;//帮助说明文本数组
	public String[] aboutLines = null;//关于信息文本数组

	/** 新手教学进度标志 */
	public byte[] tutorialFlags = {0, 0, 0};
	/**
	 * Tutorial progress is kept in tutorialFlags: drawGame shows the four movement hints while
	 * entry 0 is 0 and the player is in the lower rows, and entries 1 and 2 each let one tutorial
	 * dialog run once. loadLevel sets all three to 1 on stage 1 unless this flag is set, in which
	 * case it sets them to 0.
	 */
	public boolean inTutorial = false;//新手教学标志
	public boolean hintBoxShown = false;
	public int hintIndex = 0;
	public int[] lastTouch = {0, 0};

	/** 读取存档进入关卡标志 */
	public boolean restoring = false;
	public static boolean newGameFlag = false;
	public int pendingAction = -1;
	public int pendingTarget = -1;
	public int pendingItem = -1;
	public int[] slotIdsA = {-1, -1, -1, -1, -1, -1};
	public int[] slotCountsA = {0, 0, 0, 0, 0, 0};
	public int[] slotIdsB = {-1, -1, -1, -1, -1, -1};
	public int[] slotCountsB = {0, 0, 0, 0, 0, 0};
	public int[] slotIdsC = {-1, -1, -1, -1, -1, -1};
	public int[] slotCountsC = {0, 0, 0, 0, 0, 0};
	public int[] slotIdsD = {-1, -1, -1, -1, -1};
	public int[] slotCountsD = {0, 0, 0, 0, 0};
	public int scrollOffset = 0;
	public boolean bonusFlashOn = false;
	public boolean plusFiveShown = false;
	public boolean plusThreeShown = false;
	public int flashTime = 0;
	public int infoTime = 0;
	public int noGunTime = 0;
	public int aiPhase = 0;//BOSS行动计时
	public int aiSubPhase = 0;//BOSS行动阶段
	public boolean bossDefeated = false;
	public int stageKills = 0;
	public int stageScore = 0;
	public static final int[][] costTableA = {{50, 0, 0, 0}, {100, 0, 0, 0}, {200, 0, 0, 0}, {400, 0, 0, 0}};
	public static final int[][] costTableB = {{0, 0, 0, 100}, {0, 0, 0, 150}, {0, 0, 0, 200}, {0, 0, 0, 300}};
	public static final int[][] costTableC = {{0, 0, 100, 0}, {0, 0, 150, 0}, {0, 0, 200, 0}, {0, 0, 300, 0}};
	public static final int[][] priceTable = {{150, 0, 0}, {0, 200, 0}, {200, 300, 0}};
	public int[] iconX = {13, 13, 36, 25, 34, 47};
	public int[] iconY = {10, 15, 15, 9, 5, 7};
	public int dropTimer = 0;
	public int popupOffset = 0;
	public int startX = 0;//进入关卡时的起始格子X
	public int startY = 0;//进入关卡时的起始格子Y

	// 每个关卡的起始格子坐标
	public int[] startXTable = {2, 12, 6, 10, 10, 10, 9, 15, 2, 18, 8};
	/**
	 * Both start tables are indexed by stageId - 1 and hold tile cells that scrollTo walks the
	 * player to; for example stage 1 starts at cell (2, 28) and stage 3 at (6, 31). Teleporter
	 * code sometimes writes startX and startY directly instead.
	 */
	public int[] startYTable = {28, 18, 31, 16, 16, 16, 11, 19, 31, 19, 19};
	public int dialogCount = 0;
	public int storyPhase = 0;
	public String[] storyLines = null;
	public int scrollPos = 0;
	public boolean storyDone = false;
	public boolean soundEnabled = false;
	public boolean menuOpening = false;
	public boolean menuClosing = false;
	public boolean menuOpened = false;
	public int menuSel = 0;
	/**
	 * Panels are centred with these sizes, at (240 - 128) / 2 = 56 from the left and (320 - 128) /
	 * 2 = 96 from the top. drawGame, setScreen and the scroll limits all derive positions from
	 * them, so changing one moves everything drawn inside the panels.
	 */
	public int panelWidth = 128;
	public int panelHeight = 128;
	public int pageIndex = 0;
	public int weaponSel = 0;
	public int helpSel = 0;
	public int dialogSel = 0;
	public int optionSel = 0;
	/**
	 * Current drawn height of the sliding panel: setScreen starts it at 24, and updateMenuScroll
	 * grows it by 50 a tick up to panelHeight while opening and shrinks it by 70 a tick to 0 while
	 * closing.
	 */
	public int slideY = 0;
	public boolean slideDone = false;
	public boolean slideHold = false;
	public int titleScroll = 0;
	public boolean scrollingBack = false;
	public boolean scrollingForward = false;
	/**
	 * Entry 1 is rewritten on every tick of sub-screen 16 to match soundEnabled, so the label
	 * shown follows the current sound setting.
	 */
	public String[] optionLabels = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u5f00\u542f", "\u4fdd\u5b58\u6e38\u620f",
			"\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355"};
	public String[] dialogOptions = {"\u91d1\u8f6e\u796d", "\u5929\u8000\u5723\u8292", "\u5929\u7075\u62a4\u6654"};
	public String[] helpOptions = {"\u8be6\u60c5", "\u4f7f\u7528"};
	public String[] dialogLines = null;
	public String dialogTitle = null;
	public int titleIndex = 0;
	public final int[] gridX = {73, 106, 139};
	public final int[] gridY = {127, 165};
	public final int[] cellX = {gridX[0], gridX[1], gridX[2], gridX[0], gridX[1], gridX[2]};
	public final int[] cellY = {gridY[0], gridY[0], gridY[0], gridY[1], gridY[1], gridY[1]};
	/**
	 * Resting positions of the five ring-menu items once open; updateOptions moves menuXsCur and
	 * menuYsCur toward these while opening.
	 */
	public final int[] menuXs = {106, 59, 83, 130, 153};
	public final int[] menuYs = {101, 131, 175, 175, 131};
	/**
	 * Positions beyond the screen edges that the ring menu slides in from when opened and back to
	 * when closed; setScreen(13) copies them into the current arrays.
	 */
	public final int[] menuXsAlt = {106, -37, 83, 130, 250};
	public final int[] menuYsAlt = {-44, 131, 320, 320, 131};
	/**
	 * Live item positions changed each tick by updateOptions; their initial values are replaced by
	 * setScreen(13) before the menu opens.
	 */
	public int[] menuXsCur = {96, -47, 73, 120, 240};
	public int[] menuYsCur = {-44, 131, 320, 320, 131};
	public int[] menuLabelXs = {105, 58, 82, 129, 152};
	public int[] menuLabelYs = {125, 155, 199, 199, 155};
	/**
	 * Indexed by stageId in loadLevel. Only stages 1 to 6 and 8 to 11 reach loadLevel: stage 0
	 * runs the story and then switches to 1, stage 7 shows a message and moves to 8, and stage 12
	 * returns to the title.
	 */
	public static final String[] mapFiles = {"0", "/map/jd.map", "/map/dt.map", "/map/zl.map", "/map/pcs.map",
			"/map/hys.map", "/map/xxs.map", "7", "/map/dt1.map", "/map/zl1.map", "/map/hys1.map", "/map/xxs.map",
			"/map/---.map"};
	public static final String[] tileFiles = {"0", "/map/jd.png", "/map/dt.png", "/map/zl.png", "/map/pcs.png",
			"/map/hys.png", "/map/xxs.png", "7", "/map/dt1.png", "/map/zl1.png", "/map/hys.png", "/map/xxs.png",
			"/map/---.png"};
	public int stageId = 0;
	public boolean facingRight = false;
	public int menuCursor = 0;
	public int menuIndex = 0;
	public int[] menuIcons = {0, 1, 2, 3, 4, 6};
	public boolean menuActive = false;
	public int loadProgress = 0;
	public int loadStep = 0;
	public int textLine;
	public String[] textLines = null;
	public String speakerName = null;
	public static int tickLimit = 40;
	public int[] mapHeader = new int[9];
	public byte[] mapData = null;
	public byte[] mapRaw = null;
	public int readPos = 0;
	public int mapCols = 0;
	public int mapRows = 0;
	public int tileW = 0;
	public int tileH = 0;
	public byte[][] groundLayer;
	public byte[][] objectLayer;
	public Image[] buttonImages = null;
	public Image[] panelImages = null;
	public Image[] effectImages = null;
	public Image titleImage = null;
	public Image[] menuImages = null;
	public Image[] lifeImages = null;
	public Image[] talkImages = null;
	public Image[] fingerImages = null;
	public Image[] hintImages = null;
	public static Image arrowImage = null;
	public Image bgImage = null;
	public Image overlayImage = null;
	public Image[] extraImages = null;
	public Image softLeftKeyImage = null;
	public Image softRightKeyImage = null;
	public Image okIcon = null;
	public Image backIcon = null;
	public Image menuIcon = null;
	public Image[] flagImages = null;
	public Image pointerImage = null;
	public Image[] weaponImages = null;
	public Image[] storyFrames = null;
	public int dialogSet = 0;
	public int animIndex = 0;
	public static Font smallFont;
	public static int wideCharWidth = 0;
	public static int fontHeight = 0;
	/**
	 * Top-level state, 0 to 9, that paint and updateLogic switch on; it is -1 until the
	 * constructor calls setScreenState(0). Change it only through setScreenState so the per-state
	 * setup runs.
	 */
	private int screenId = -1;
	/**
	 * In-game layer read while screenId is 8: 10 is a dialog, 11 is normal play, and 12 to 22 and
	 * 30 to 32 are panels or popups drawn over the map. updateScreen, drawGame and updateSoftKeys
	 * all switch on it.
	 */
	private int subScreenId = -1;
	/**
	 * The sub-screen that opened the current panel; updateMenuScroll reads it when a panel closes
	 * to decide which panel to reopen, and setScreen(18) reads it to choose the text shown.
	 */
	private int lastSelection = -1;
	/**
	 * Counts run-loop ticks; every setScreen and setScreenState call resets it to 0, and it wraps
	 * back to 0 after 500. Drawing code derives blinks from it (frameTick / 2 % 2 flips every two
	 * ticks), and updateStory and updateIntro use it as a timer.
	 */
	public static int frameTick = 0;
	private static int frameMillis = 50;
	private iApp app = null;
	private Thread gameThread = null;
	private int dialogFocus = 0;
	private static boolean softLeftDown = false;
	private static boolean softRightDown = false;
	private static boolean fireDown = false;
	private static boolean upDown = false;
	private static boolean downDown = false;
	private static boolean leftDown = false;
	private static boolean rightDown = false;
	private static boolean starDown = false;
	private static boolean poundDown = false;
	private static boolean anyKeyDown = false;
	private static boolean key0Down = false;
	private static boolean key1Down = false;
	private static boolean key3Down = false;
	private static boolean key7Down = false;
	private static boolean key9Down = false;
	/**
	 * Next free index in actors and the number of slots filled. setScreenState(1) and (7) zero it,
	 * so the player created in loadLevel lands in slot 0.
	 */
	private int actorCount;
	/**
	 * Highest effect slot used plus one. The add methods first reuse a null slot below it and only
	 * append when none is free, and updateGame nulls inactive effects, so the count only grows
	 * until a level load zeroes it.
	 */
	public static int effectCount;
	public static int imageCount;
	public static int cacheCount = 0;
	/**
	 * Path cache for getCachedImage: parallel arrays of 100 entries, filled from index 0 to
	 * cacheCount - 1 and replaced wholesale by clearCaches.
	 */
	public static String[] cacheNames = new String[100];
	public static Image[] cacheImages = new Image[100];
	public int runScore = 0;
	public int runKills = 0;
	public int runShots = 0;
	public int runHits = 0;
	/**
	 * Also stored as actors[0]. Many methods dereference it without a null check, so they must
	 * only run after loadLevel has created it.
	 */
	public Actor player = null;
	public Actor[] actors = new Actor[100];
	public SpriteX[] sprites = new SpriteX[100];
	public AnimatedSprite[] effects = new AnimatedSprite[100];
	/**
	 * Energy carried between levels and into the save: loadLevel copies it into player.energy, and
	 * updateGame copies player.energy back on each tick that has a visible actor.
	 */
	public int energy = 500;
	public int linesPerPage = 5;
	public boolean helpHasNext = false;
	public boolean aboutHasNext = false;
	public int aboutPage = 0;
	public int helpPage = 0;
	public int hitIndex;
	public boolean hitWall;
	public boolean hitActor;
	/**
	 * Offsets added to world coordinates when drawing. Both stay between 0 and the negative limits
	 * kept by scrollCamera; for example cameraX ranges from 0 down to 240 - mapCols * tileW.
	 */
	public int cameraX = 0;
	public int cameraY = 0;
	public Image tileImage = null;
	public int tileCount;
	public String[] mapLabels;
	public int[] mapLabelIds;
	/**
	 * Off-screen copy of the visible tiles plus one spare column and row, created on the first
	 * loadMap and reused by every later level; mapBufferG and rowBufferG are the graphics contexts
	 * of the two buffers.
	 */
	public Image mapBuffer = null;
	public Image rowBuffer = null;
	public Graphics mapBufferG;
	public Graphics rowBufferG;
	/**
	 * Grid step of the map buffer. Buffer arithmetic uses this fixed 16 while tile clipping uses
	 * tileW and tileH from the map file, so the two agree only for maps with 16-pixel tiles.
	 */
	public int tileSize = 16;
	public boolean fullRedraw = false;
	public int visibleCols;
	public int visibleRows;
	/**
	 * Tile column and row that the map buffer's origin currently shows; updateMapBuffer compares
	 * them with the camera's first visible cell to find which edge to redraw.
	 */
	public int lastCol;
	public int lastRow;
	public int touchIndex = -1;
	public int touchX = 0;
	public int touchY = 0;
	public int dragX = 0;
	public int dragY = 0;
	public int pressX = 0;
	public int pressY = 0;
	public int releaseX = 0;
	public int releaseY = 0;
	public int holdTime = 0;
	public int tapCount = 0;
	public int swipeDir = 0;
	public int lastTapTime = 0;
	public int repeatDelay = 0;

	// 屏幕尺寸变量
	public int screenWidth = 240;
	public int centerX = 120;
	public int screenHeight = 320;
	public int centerY = 160;
	public boolean lowPowerMode = false;
	private Player musicPlayer = null;
	private InputStream musicStream = null;
	public boolean hasSave = false;

	/**
	 * Sets up the font metrics, music player and soft-key icons, enters the logo state, and only
	 * then starts the game thread, so the first tick already sees screenId 0 with its image
	 * loaded.
	 */
	public GameCanvas(iApp app) {
		this.app = app;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// wideCharWidth is the width of one wide glyph. The two-word popups use 120 - 2 x
		// wideCharWidth so the left word ends at the screen centre.
		wideCharWidth = smallFont.charWidth('\u9676');
		fontHeight = smallFont.getHeight();
		dialogFocus = 2;
		initMusic();

		// 加载软键图标
		okIcon = RenderUtil.loadImage("/ui/yes.png");
		backIcon = RenderUtil.loadImage("/ui/no.png");
		menuIcon = RenderUtil.loadImage("/ui/system.png");

		// 进入Logo画面
		setScreenState(0);
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Draws the current state, then the soft-key icons on top at fixed spots along the bottom (x 0
	 * and x 227, y 309). The icons come from updateSoftKeys, which runs at the start of every
	 * logic tick.
	 */
	protected void paint(Graphics g) {
		g.setFont(smallFont);
		switch (screenId) {
			case 0:
				drawLogo(g);
				break;
			case 1:
				drawTitleLoading(g);
				break;
			case 2:
				drawTitle(g);
				break;
			case 3:
				drawHelp(g);
				break;
			case 4:
				drawAbout(g);
				break;
			case 5:
				drawLoadingBar(g);
				break;
			case 6:
				drawStoryText(g);
				break;
			case 7:
				drawLevelLoading(g);
				break;
			case 8:
				drawGame(g);
				break;
			case 9:
				drawSoundPrompt(g);
				break;
			default:
				break;
		}
		// State drawers may leave a clip set, so the clip is reset before the icons are drawn.
		RenderUtil.resetClip(g);
		if (softLeftKeyImage != null) {
			g.drawImage(softLeftKeyImage, 0, 309, 0);
		}
		if (softRightKeyImage != null) {
			g.drawImage(softRightKeyImage, 227, 309, 0);
		}
	}

	/**
	 * 是否开启音乐的选择画面
	 */
	private void drawSoundPrompt(Graphics g) {
		String msg = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString(msg, 120, 160, Graphics.HCENTER | Graphics.TOP);
		g.setColor(16777215);
		// The constructor sets dialogFocus to 2, so the first label goes on the left and the
		// second on the right; a value of 1 would swap them. updateSound treats the left soft key
		// as turning music on and the right as turning it off.
		if (dialogFocus != 1) {
			g.drawString("\u662f", 2, 298, 0);
			g.drawString("\u5426", 218, 298, 0);
		}
		if (dialogFocus == 1) {
			g.drawString("\u5426", 2, 298, 0);
			g.drawString("\u662f", 218, 298, 0);
		}
	}

	/**
	 * 载入进度条画面
	 */
	private void drawLoadingBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("\u52a0\u8f7d\u4e2d...", 120, 260, Graphics.HCENTER | Graphics.TOP);

		// 白色进度条背景
		g.setColor(16777215);
		// The white line is the track; the blue fill below is clipped to 240 * loadProgress / 10
		// pixels, so each bumpProgress call adds 24 pixels, for example 4 calls give 96, and 10 or
		// more fill the whole width.
		g.fillRect(0, 280, 240, 1);

		// 蓝色进度条
		g.setClip(0, 280, 240 * loadProgress / 10, 1);
		g.setColor(255);
		g.fillRect(0, 280, 240, 1);
		RenderUtil.resetClip(g);
	}

	/**
	 * 故事文本画面 - 显示游戏背景故事和剧情界面
	 */
	private void drawStoryText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (stageId == 0) {
			if (storyPhase == 0) {
				g.setClip(10, 30, 220, 260);
				for (int i = 0; i < storyLines.length; i++) {
					g.setColor(8263447);
					// Each line is drawn twice, first one pixel right and down in a darker colour
					// and then in the main colour, which gives a drop shadow.
					g.drawString(storyLines[i], 121, 290 + i * 21 - scrollPos + 1, Graphics.HCENTER | Graphics.TOP);
					g.setColor(15354699);
					g.drawString(storyLines[i], 120, 290 + i * 21 - scrollPos, Graphics.HCENTER | Graphics.TOP);
				}
				RenderUtil.resetClip(g);
			}
			if (storyPhase == 1) {
				// Phase 1 alternates two frames every 4 ticks, the second drawn 8 pixels higher,
				// while scrollPos, rising by 1 a tick, lifts both.
				if (frameTick / 4 % 2 == 0) {
					g.drawImage(storyFrames[0], 120, 168 - scrollPos, Graphics.HCENTER | Graphics.TOP);
				}
				if (frameTick / 4 % 2 == 1) {
					g.drawImage(storyFrames[1], 120, 160 - scrollPos, Graphics.HCENTER | Graphics.TOP);
				}
			}
			if (storyPhase == 2) {
				// 开始时抖动画面
				if (scrollPos < 10) {
					// For the first 10 ticks of phase 2 the image is offset by frameTick % 2, so
					// it jitters one pixel diagonally before settling at the centre.
					g.drawImage(storyFrames[2], 120 + frameTick % 2, 160 + frameTick % 2, Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(storyFrames[2], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		if (stageId == 7) {
			g.setColor(16777215);
			g.drawString("\u4efb\u52a1\u5728\u7ee7\u7eed\uff01", 120, 160, Graphics.HCENTER | Graphics.TOP);
		}
		if (stageId == 12) {
			g.setColor(16777215);
			g.drawString("\u6e38\u620f\u7ed3\u675f!", 120, 160, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * 关卡载入画面
	 */
	private void drawLevelLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("\u52a0\u8f7d\u4e2d...", 120, 260, Graphics.HCENTER | Graphics.TOP);

		// 白色进度条背景
		g.setColor(16777215);
		g.fillRect(0, 280, 240, 1);

		// 蓝色进度条
		g.setColor(255);
		g.setClip(0, 280, 240 * loadProgress / 10, 1);
		g.fillRect(0, 280, 240, 1);
		RenderUtil.resetClip(g);
	}

	/**
	 * 角色生命条绘制函数 - 显示角色头顶的生命值条
	 */
	public void drawHpBar(Graphics g, int baseX, int baseY, Actor actor) {
		int barX = baseX + actor.posX;
		int barY = baseY + actor.posY;
		// The green fill is clipped to 19 * energy / maxEnergy pixels, for example 250 of 500
		// gives 9 of 19, and the black outline is one pixel larger than the full bar on each side.
		g.setClip(barX - 9, barY - 44, 19 * actor.energy / actor.maxEnergy, 4);
		g.setColor(1874688);
		g.fillRect(barX - 9, barY - 44, 19, 4);
		RenderUtil.resetClip(g);
		g.setColor(0);
		g.drawRect(barX - 10, barY - 45, 20, 5);
	}

	/**
	 * Draws visible actors in order of posY so that actors lower on the screen overlap those above
	 * them. It collects only actors that pass isOnScreen, sorts their indices by posY with a
	 * simple exchange sort, then draws each one with its HP bar, target pointer, talk prompt or
	 * talk icon. Slots 0 to actorCount - 1 must all hold actors, because isOnScreen reads their
	 * fields.
	 */
	private void drawActors(Graphics g) {
		int num = 0;
		int[] renderIndex = new int[actorCount];
		int[] renderZ = new int[actorCount];

		// 收集屏幕内角色的Y坐标
		for (int q = 0; q < renderZ.length; q++) {
			if (isOnScreen(actors[q])) {
				renderZ[num] = actors[q].posY;
				renderIndex[num] = q;
				num++;
			}
		}

		// 按Y坐标排序（从上到下渲染）
		for (int p = 0; p < num; p++) {
			for (int q = p + 1; q < num; q++) {
				// Swapping both arrays together keeps each posY paired with its actor index;
				// actors with equal posY keep no particular order.
				if (renderZ[p] > renderZ[q]) {
					int z = renderZ[p];
					renderZ[p] = renderZ[q];
					renderZ[q] = z;
					int a = renderIndex[p];
					renderIndex[p] = renderIndex[q];
					renderIndex[q] = a;
				}
			}
		}

		for (int q = 0; q < num; q++) {
			if (actors[renderIndex[q]] != null && actors[renderIndex[q]].isVisible) {
				actors[renderIndex[q]].draw(g, cameraX, cameraY);
				if (actors[renderIndex[q]].showHpBar) {
					drawHpBar(g, cameraX, cameraY, actors[renderIndex[q]]);
				}
				if (actors[renderIndex[q]].isTargeted) {
					g.drawImage(pointerImage, actors[renderIndex[q]].posX + cameraX - pointerImage.getWidth() / 2,
							actors[renderIndex[q]].posY - 30 + cameraY, 0);
				}
				// The press-5 prompt appears over any non-player actor that canMoveTo marked as in
				// talk range; state 0 is the player, which is marked too but excluded here.
				if (actors[renderIndex[q]].inTalkRange && actors[renderIndex[q]].state != 0) {
					drawTalkHint(g, "5", actors[renderIndex[q]].posX + cameraX, actors[renderIndex[q]].posY - 50 + cameraY);
				}
				if (actors[renderIndex[q]].showTalkIcon) {
					g.drawImage(talkImages[1], actors[renderIndex[q]].posX + cameraX - talkImages[1].getWidth() / 2,
							actors[renderIndex[q]].posY - 50 + cameraY, 0);
				}
			}
		}
	}

	/**
	 * 游戏画面 - 显示游戏主界面
	 */
	private void drawGame(Graphics g) {
		// Layers are drawn back to front: map, effects, actors, tutorial hints, effects with a
		// type below 10 again, HUD, the active sub-screen overlay, and last the floating texts
		// that follow the player.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		// 绘制地图
		drawMapLayer(g);
		g.setClip(0, 0, 240, 320);

		// 绘制特效
		for (int i = 0; i < effectCount; i++) {
			if (effects[i] != null && effects[i].active && isEffectVisible(effects[i])) {
				effects[i].paint(g, cameraX, cameraY);
			}
		}

		// 绘制角色
		drawActors(g);

		// 新手教学 - 根据玩家位置提示按键和触发对话
		if (inTutorial) {
			// With tileW 16, past row 23 means posY above 368: there the four direction hints are
			// drawn until tutorialFlags[0] is set, and the player is given the gun. Between rows
			// 16 and 23 the first tutorial dialog runs once; above row 16 the second runs once and
			// the tutorial ends, taking the gun away and setting weaponMode to 0. Because this
			// runs in paint, these steps advance on frames drawn, not on logic ticks.
			if (player.posY > 23 * tileW) {
				if (tutorialFlags[0] == 0) {
					RenderUtil.drawTransformed(g, fingerImages[0], (byte) Sprite.TRANS_ROT270, player.posX + cameraX - buttonImages[0].getWidth() / 2, player.posY + cameraY - 60 - 20);
					drawKeyHint(g, "2", player.posX + cameraX, player.posY + cameraY - 60);
					RenderUtil.drawTransformed(g, fingerImages[0], (byte) Sprite.TRANS_ROT90, player.posX + cameraX - buttonImages[0].getWidth() / 2, player.posY + cameraY - 20 + 20);
					drawKeyHint(g, "8", player.posX + cameraX, player.posY + cameraY - 20);
					RenderUtil.drawTransformed(g, fingerImages[0], (byte) Sprite.TRANS_ROT180, player.posX + cameraX - 20 - 20 - buttonImages[0].getWidth() / 2,
							player.posY + cameraY - 40);
					drawKeyHint(g, "4", player.posX + cameraX - 20, player.posY + cameraY - 40);
					RenderUtil.drawTransformed(g, fingerImages[0], (byte) Sprite.TRANS_NONE, player.posX + cameraX + 20 + 20 - buttonImages[0].getWidth() / 2,
							player.posY + cameraY - 40);
					drawKeyHint(g, "6", player.posX + cameraX + 20, player.posY + cameraY - 40);
				}
				hasKey = false;
				hasGun = true;
				bossDefeated = false;
			} else if (player.posY < 23 * tileW && player.posY >= 16 * tileW) {
				// Reaching the middle band marks the movement hints done. startDialog ignores
				// calls while a dialog is open, and the flag keeps the dialog from opening again
				// afterwards.
				tutorialFlags[0] = 1;
				if (tutorialFlags[1] == 0) {
					startDialog(3, 0);
					tutorialFlags[1] = 1;
				}
			} else if (player.posY < 16 * tileW) {
				tutorialFlags[1] = 1;
				if (tutorialFlags[2] == 0) {
					startDialog(3, 1);
					tutorialFlags[2] = 1;
					hasGun = false;
					inTutorial = false;
					weaponMode = 0;
				}
			}
		}

		// 在角色上方再绘制一次低层特效
		for (int i = 0; i < effectCount; i++) {
			// Effects built by addEffectAt and addEffectAbove index effectImages[type - 10], so
			// their types are 10 or more and they are drawn only in the first pass; any effect
			// with a type below 10 is painted again here so it shows over the actors.
			if (effects[i] != null && effects[i].active && isEffectVisible(effects[i]) && effects[i].type < 10) {
				effects[i].paint(g, cameraX, cameraY);
			}
		}

		drawHud(g);
		if (subScreenId == 10) {
			g.setClip(0, 0, 240, 320);
			drawDialogBox(g, 0, 0);
		}
		if (subScreenId == 12) {
			drawPanelMenu(g);
		}
		// Sub-screen 19 lists helpOptions starting (panelHeight - 50) / 2 = 39 pixels into the
		// panel, 22 pixels apart; the pointer follows helpSel and bobs one pixel with frameTick %
		// 2. Contents are drawn only once slideDone says the panel has fully opened.
		if (subScreenId == 19) {
			drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, slideY);
			if (slideDone) {
				for (int i = 0; i < helpOptions.length; i++) {
					RenderUtil.drawOutlinedText(g, helpOptions[i], 120, (320 - panelHeight) / 2 + (panelHeight - 50) / 2 + 22 * i, 16743936, 16770048, 17);
				}
				g.drawImage(pointerImage, (240 - panelWidth) / 2 + 15, (320 - panelHeight) / 2 + (panelHeight - 50) / 2 + 3 + helpSel * 22 - frameTick % 2, 0);
			}
		}
		// Sub-screen 18 shows dialogTitle at the top and the wrapped lines below it, clipped to
		// the inner area and shifted by scrollOffset, which is 0 or negative.
		if (subScreenId == 18) {
			drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, slideY);
			if (slideDone) {
				g.setClip((240 - panelWidth) / 2, (320 - panelHeight) / 2 + 10 + 22, panelWidth, panelHeight - 22 - 20);
				for (int i = 0; i < dialogLines.length; i++) {
					RenderUtil.drawOutlinedText(g, dialogLines[i], 120, (320 - panelHeight) / 2 + 10 + 22 + 22 * i + scrollOffset, 16743936, 16770048, 17);
				}
				RenderUtil.resetClip(g);
				RenderUtil.drawOutlinedText(g, dialogTitle, 120, (320 - panelHeight) / 2 + 10, 16743936, 16770048, 17);
				// flagImages[0] at the bottom of the panel appears once the text has been
				// scrolled, that is while scrollOffset is below 0.
				if (scrollOffset < 0) {
					g.drawImage(flagImages[0], 120, 320 - (320 - panelHeight) / 2 - 8, Graphics.HCENTER | Graphics.TOP);
				}
				// flagImages[1] at the top appears when the text overflows: (lines - 1) * 22 > 128
				// - 42 = 86 holds from 5 lines up.
				if ((dialogLines.length - 1) * 22 > panelHeight - 22 - 20) {
					g.drawImage(flagImages[1], 120, (320 - panelHeight) / 2 + 5, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		if (subScreenId == 20) {
			drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, slideY);
			if (slideDone) {
				g.setClip((240 - panelWidth) / 2, (320 - panelHeight) / 2 + 10, panelWidth, panelHeight - 20);
				for (int i = 0; i < dialogLines.length; i++) {
					RenderUtil.drawOutlinedText(g, dialogLines[i], 120, (320 - panelHeight) / 2 + 10 + 22 * i + scrollOffset, 16743936, 16770048, 17);
				}
				RenderUtil.resetClip(g);
				if (scrollOffset < 0) {
					g.drawImage(flagImages[0], 120, 320 - (320 - panelHeight) / 2 - 8, Graphics.HCENTER | Graphics.TOP);
				}
				if ((dialogLines.length - 1) * 22 > panelHeight - 22 - 20) {
					g.drawImage(flagImages[1], 120, (320 - panelHeight) / 2 + 5, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		// Sub-screen 14 numbers each entry with i + 1 drawn by RenderUtil.drawImageText from
		// arrowImage at x 70, beside the centred label.
		if (subScreenId == 14) {
			drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, slideY);
			if (slideDone) {
				for (int i = 0; i < dialogOptions.length; i++) {
					RenderUtil.drawOutlinedText(g, dialogOptions[i], 120, (320 - panelHeight) / 2 + 10 + 22 * i, 16743936, 16770048, 17);
					RenderUtil.drawImageText(g, "" + (i + 1), arrowImage, 70, (320 - panelHeight) / 2 + 10 + 22 * i + 2);
				}
				g.drawImage(pointerImage, (240 - panelWidth) / 2 + 15, (320 - panelHeight) / 2 + 10 + 3 + dialogSel * 22 - frameTick % 2, 0);
			}
		}
		if (subScreenId == 15) {
			drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, slideY);
			if (slideDone) {
				g.setClip((240 - panelWidth) / 2, (320 - panelHeight) / 2 + 10, panelWidth, panelHeight - 20);
				for (int i = 0; i < dialogLines.length; i++) {
					RenderUtil.drawOutlinedText(g, dialogLines[i], 120, (320 - panelHeight) / 2 + 10 + 22 * i + scrollOffset, 16743936, 16770048, 17);
				}
				RenderUtil.resetClip(g);
				if (scrollOffset < 0) {
					g.drawImage(flagImages[0], 120, 320 - (320 - panelHeight) / 2 - 8, Graphics.HCENTER | Graphics.TOP);
				}
				if ((dialogLines.length - 1) * 22 > panelHeight - 22 - 20) {
					g.drawImage(flagImages[1], 120, (320 - panelHeight) / 2 + 5, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		if (subScreenId == 16) {
			drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, slideY);
			if (slideDone) {
				g.setColor(16770048);
				for (int i = 0; i < optionLabels.length; i++) {
					g.drawString(optionLabels[i], 120, (320 - panelHeight) / 2 + 10 + 22 * i, Graphics.HCENTER | Graphics.TOP);
				}
				g.drawImage(pointerImage, (240 - panelWidth) / 2 + 15, (320 - panelHeight) / 2 + 10 + 3 + optionSel * 22 - frameTick % 2, 0);
			}
		}
		// Both two-word popups slide in from the sides: the left word ends at x 120 - popupOffset
		// and the right word starts at 120 + popupOffset, and updateScreen shrinks popupOffset
		// from 120 to 0 over about ten ticks.
		if (subScreenId == 21) {
			RenderUtil.drawOutlinedText(g, "\u4efb\u52a1", 120 - wideCharWidth * 2 - popupOffset, 149, 16743936, 16770048, 0);
			RenderUtil.drawOutlinedText(g, "\u5931\u8d25", 120 + popupOffset, 149, 16743936, 16770048, 0);
		}
		if (subScreenId == 17) {
			RenderUtil.drawOutlinedText(g, "\u7b49\u7ea7", 120 - wideCharWidth * 2 - popupOffset, 149, 16743936, 16770048, 0);
			RenderUtil.drawOutlinedText(g, "\u63d0\u5347", 120 + popupOffset, 149, 16743936, 16770048, 0);
		}

		// 拾取回复品的文字效果
		if (bonusFlashOn) {
			// flashTime grows by 5 on each paint, not each logic tick; the text rises flashTime /
			// 2 pixels and disappears after the 11th paint, when flashTime reaches 55.
			int[] colors = {16711680, 606450, 16041244};
			flashTime += 5;
			RenderUtil.drawOutlinedText(g, "+500", player.posX + cameraX - 20, player.posY + cameraY - 40 - flashTime / 2, 16777215, colors[0], 0);
			if (flashTime > 50) {
				bonusFlashOn = false;
				flashTime = 0;
			}
		}
		// The +5 text appears from the 4th paint (infoTime 20) and +3 from the 7th (infoTime 35);
		// both are cleared once infoTime passes 50.
		if (plusFiveShown || plusThreeShown) {
			int[] colors = {16711680, 606450, 16041244};
			infoTime += 5;
			if (plusFiveShown && infoTime > 15) {
				RenderUtil.drawOutlinedText(g, "+5", player.posX + cameraX - 20, player.posY + cameraY - 40 - infoTime / 2, 16777215, colors[0], 0);
			}
			if (plusThreeShown && infoTime > 30) {
				RenderUtil.drawOutlinedText(g, "+3", player.posX + cameraX, player.posY + cameraY - 40 - infoTime / 3, 16777215, colors[1], 0);
			}
			if (infoTime > 50) {
				plusFiveShown = false;
				plusThreeShown = false;
				infoTime = 0;
			}
		}

		// 没有枪支提示文字
		if (showNoGun) {
			// noGunTime also advances per paint; the message is skipped on the first paint, when
			// the value is 5, then rises until it is cleared after the value passes 50.
			int[] colors = {16711680, 606450, 16041244};
			noGunTime += 5;
			if (noGunTime > 5) {
				RenderUtil.drawOutlinedText(g, "\u6ca1\u6709\u67aa\u652f\uff01", player.posX + cameraX - 30, player.posY + cameraY - 40 - noGunTime / 2,
						16777215, colors[0], 0);
			}
			if (noGunTime > 50) {
				showNoGun = false;
				noGunTime = 0;
			}
		}
	}

	/**
	 * 绘制游戏HUD界面：生命条、武器图标、受伤红框
	 */
	private void drawHud(Graphics g) {
		// The life bar image is clipped to 27 - (maxEnergy - energy) * 27 / maxEnergy pixels; with
		// maxEnergy 500 and energy 300 that is 27 - 10 = 17. While isHurt is set, the bar and its
		// frame shift one pixel right.
		int shake = player.isHurt ? 1 : 0;
		g.setClip(1 + shake, 23, 27 - (player.maxEnergy - player.energy) * 27 / player.maxEnergy, 11);
		g.drawImage(lifeImages[1], 1 + shake, 23, 0);
		RenderUtil.resetClip(g);
		g.drawImage(lifeImages[0], shake, 0, 0);
		RenderUtil.resetClip(g);
		if (weaponMode > 0) {
			// weaponMode 2 selects weaponImages[1], the only entry loadLevel fills; the icon sits
			// flush against the right edge.
			g.drawImage(weaponImages[weaponMode - 1], 240 - weaponImages[weaponMode - 1].getWidth(), 0, 0);
		}
		RenderUtil.resetClip(g);
		// isHurt is set by an enemy attack in updateEnemy and cleared here, so each hit gives one
		// frame of red border and shifted HUD.
		if (player.isHurt) {
			g.setColor(16711680);
			g.drawRect(0, 0, 240, 320);
			g.drawRect(1, 1, 238, 318);
			player.isHurt = false;
		}
	}

	/**
	 * Draws only the panel frame at its current slide height for sub-screen 12.
	 */
	private void drawPanelMenu(Graphics g) {
		drawPanel(g, (240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, slideY);
	}

	/**
	 * 关于界面
	 */
	private void drawAbout(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("\u5173\u4e8e", 120, 0, Graphics.HCENTER | Graphics.TOP);
		if (aboutLines != null) {
			if (aboutPage < aboutLines.length / linesPerPage) {
				for (int i = aboutPage * linesPerPage; i < aboutPage * linesPerPage + linesPerPage; i++) {
					g.drawString(aboutLines[i], 120, 22 + (i - aboutPage * linesPerPage) * 22, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				for (int i = aboutPage * linesPerPage; i < aboutPage * linesPerPage + aboutLines.length % linesPerPage; i++) {
					g.drawString(aboutLines[i], 120, 22 + (i - aboutPage * linesPerPage) * 22, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		if (aboutHasNext) {
			g.setColor(16777215);
			g.drawString("\u7ffb\u9875", 0, 298, 0);
		}
	}

	/**
	 * 帮助界面
	 */
	private void drawHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("\u5e2e\u52a9", 120, 0, Graphics.HCENTER | Graphics.TOP);
		if (helpLines != null) {
			// Same paging as drawAbout, using helpPage and helpLines.
			if (helpPage < helpLines.length / linesPerPage) {
				for (int i = helpPage * linesPerPage; i < helpPage * linesPerPage + linesPerPage; i++) {
					g.drawString(helpLines[i], 120, 22 + (i - helpPage * linesPerPage) * 22, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				for (int i = helpPage * linesPerPage; i < helpPage * linesPerPage + helpLines.length % linesPerPage; i++) {
					g.drawString(helpLines[i], 120, 22 + (i - helpPage * linesPerPage) * 22, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		if (helpHasNext) {
			g.setColor(16777215);
			g.drawString("\u7ffb\u9875", 0, 298, 0);
		}
	}

	/**
	 * 标题画面 - 显示游戏标题和主菜单
	 */
	private void drawTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(menuImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		// Before the first key press the current label blinks, visible while frameTick % 16 is 0
		// to 8, that is 9 ticks out of 16; loadTitle sets menuCursor to 7, so that row of the
		// strip is shown.
		if (!menuActive) {
			g.drawImage(menuImages[3], 240 - menuImages[3].getWidth(), 272, 0);
			g.drawImage(menuImages[4], 240 - menuImages[4].getWidth() - 67, 269, 0);
			if (frameTick % 16 <= 8) {
				g.setClip(75, 280, 92, 19);
				// menuImages[1] is a vertical strip of 19-pixel rows seen through a 92 by 19 clip;
				// drawing it at 280 - 19 * menuCursor puts row menuCursor in the window, for
				// example cursor 3 draws the image at y 223.
				g.drawImage(menuImages[1], 75, 280 - 19 * menuCursor, 0);
				RenderUtil.resetClip(g);
			}
		} else {
			g.drawImage(menuImages[3], 240 - menuImages[3].getWidth(), 272, 0);
			g.drawImage(menuImages[4], 240 - menuImages[4].getWidth() - 67 - 100, 269, 0);
			g.setClip(75, 280, 92, 19);
			g.drawImage(menuImages[1], 75, 280 - 19 * menuCursor, 0);
			RenderUtil.resetClip(g);
			// Once the menu is active, two arrow images flank the label and jitter one pixel
			// sideways with frameTick % 2.
			g.setClip(75 + frameTick % 2, 284, 7, 11);
			g.drawImage(menuImages[2], 75 + frameTick % 2, 284, 0);
			RenderUtil.resetClip(g);
			g.setClip(162 + frameTick % 2, 284, 7, 11);
			g.drawImage(menuImages[2], 155 + frameTick % 2, 284, 0);
			RenderUtil.resetClip(g);
		}
	}

	/**
	 * 载入标题画面时的进度条
	 */
	private void drawTitleLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString("\u52a0\u8f7d\u4e2d...", 120, 260, Graphics.HCENTER | Graphics.TOP);

		// 白色进度条背景
		g.setColor(16777215);
		g.fillRect(0, 280, 240, 1);

		// 蓝色进度条
		g.setClip(0, 280, 240 * loadProgress / 10, 1);
		g.setColor(255);
		g.fillRect(0, 280, 240, 1);
		RenderUtil.resetClip(g);
	}

	/**
	 * Logo画面
	 */
	private void drawLogo(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * The buffer must catch up with the camera before it is drawn, or the newly exposed row or
	 * column would show old tiles for one frame.
	 */
	private void drawMapLayer(Graphics g) {
		updateMapBuffer();
		drawMapBuffer(g);
	}

	/**
	 * 游戏主循环
	 */
	public void run() {
		// lastTick starts at 0, so the first tick runs at once. After that a tick runs only when at
		// least frameMillis (50 ms) has passed, which means at most 20 ticks a second.
		long lastTick = 0L;
		while (true) {
			// The loop polls the clock instead of sleeping; yielding on each pass lets the event
			// and paint threads run between checks.
			Thread.yield();
			// An exception in one tick is swallowed by the catch below and the loop goes on with
			// the next tick.
			try {
				if (System.currentTimeMillis() - lastTick >= frameMillis) {
					lastTick = System.currentTimeMillis();
					// Logic runs before the repaint request, so each paint shows the state just
					// computed. repaint only queues a paint; the loaders force one through
					// bumpProgress.
					updateLogic();
					repaint();
					frameTick++;
					// Keeping frameTick within 0 to 500 keeps cycles such as frameTick / 40 % 4
					// going; the jump from 500 back to 0 cuts one cycle short.
					if (frameTick > 500) {
						frameTick = 0;
					}
					// Sound is applied every tick: startMusic builds a player if there is none and
					// calls start again, and stopMusic closes and drops it, so changing
					// soundEnabled anywhere takes effect within one tick.
					if (!soundEnabled) {
						stopMusic();
					} else {
						startMusic();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 开启音乐选择画面的逻辑
	 */
	private void updateSound() {
		// The left soft key turns music on and the right turns it off; both store the matching
		// sound code, 4 or 5, in menuIcons[4] for the title menu, then go to title loading.
		if (softLeftDown) {
			softLeftDown = false;
			soundEnabled = true;
			menuIndex = 4;
			menuIcons[menuIndex] = 4;
			setScreenState(1);
		}
		if (softRightDown) {
			softRightDown = false;
			soundEnabled = false;
			menuIndex = 4;
			menuIcons[menuIndex] = 5;
			setScreenState(1);
		}
	}

	/**
	 * 开始一段对话
	 * @param set 对话组编号
	 * @param line 对话组内的对话编号
	 */
	private void startDialog(int set, int line) {
		// Calls made while a dialog is open are ignored, which keeps a trigger checked every tick
		// from restarting it. The text comes from GameDialogueStrings.dialogueLines[set][line],
		// wrapped at 170 pixels, and the speaker from speakerLabels[set]; busy blocks key presses
		// until drawDialogBox has drawn the box once.
		if (subScreenId != 10) {
			busy = true;
			animIndex = 0;
			this.dialogSet = set;
			textLines = RenderUtil.wrapText(GameDialogueStrings.dialogueLines[dialogSet][line], 170);
			speakerName = GameDialogueStrings.speakerLabels[dialogSet];
			textLine = 0;
			subScreenId = 10;
		}
	}

	/**
	 * 切换游戏中的子画面
	 */
	private void setScreen(int n) {
		// Switches the in-game layer and resets frameTick. Panel sub-screens start with slideY 24
		// and slideDone false so that updateMenuScroll animates them open, and each case resets
		// the selection or scroll position it uses.
		this.subScreenId = n;
		frameTick = 0;
		switch (n) {
			case 11:
				busy = false;
				break;
			case 12:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				pageIndex = 0;
				break;
			case 13:
				// The ring menu starts from the off-screen positions and updateOptions moves it
				// in; busy is set so key presses during the slide are ignored.
				for (int i = 0; i < menuXsCur.length; i++) {
					menuXsCur[i] = menuXsAlt[i];
				}
				for (int i = 0; i < menuYsCur.length; i++) {
					menuYsCur[i] = menuYsAlt[i];
				}
				menuOpening = true;
				menuClosing = false;
				menuSel = 0;
				busy = true;
				break;
			case 14:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				dialogSel = 0;
				break;
			case 15:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				scrollOffset = 0;
				// stageId / 7 picks the task text: stages 1 to 6 give 0 and stages 8 to 11 give 1.
				dialogLines = RenderUtil.wrapText(GameDialogueStrings.taskMessages[stageId / 7], panelWidth - 40);
				break;
			case 16:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				optionSel = 0;
				break;
			case 17:
				// Both two-word popups start with the words 120 pixels out from the centre and run
				// a 30-tick timer in updateScreen.
				dropTimer = 30;
				popupOffset = 120;
				break;
			case 18:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				dialogLines = null;
				scrollOffset = 0;
				// The text depends on which sub-screen opened this panel: 16 gives help text, 14
				// only sets a title, and 20 gives a title with an empty body after saving.
				if (lastSelection == 16) {
					dialogLines = RenderUtil.wrapText("\u53f3\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\uff0c\u6570\u5b57\u952e2,8,4,6\u5206\u522b\u4e3a\u5411\u4e0a,\u4e0b,\u5de6,\u53f3\u79fb\u52a8\uff0c*\u952e\u4f7f\u7528\u67aa\u652f\uff0c#\u952e\u4efb\u52a1\u83dc\u5355\u3002",
							panelWidth - 40);
					dialogTitle = "\u5e2e\u52a9\u4fe1\u606f :";
				}
				if (lastSelection == 14) {
					dialogTitle = "\u6280\u80fd\u8bf4\u660e :";
				}
				if (lastSelection == 20) {
					dialogLines = RenderUtil.wrapText("", panelWidth - 40);
					dialogTitle = "\u4fdd\u5b58\u5b8c\u6bd5\uff01";
				}
				break;
			case 19:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				helpSel = 0;
				break;
			case 20:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				scrollOffset = 0;
				// Stage 9 gets the second storage prompt; updateScreen also does not save there.
				dialogLines = RenderUtil.wrapText(GameDialogueStrings.storagePrompts[stageId == 9 ? 1 : 0], panelWidth - 40);
				break;
			case 21:
				dropTimer = 30;
				popupOffset = 120;
				break;
			case 22:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				scrollOffset = 0;
				dialogLines = null;
				dialogTitle = "\u4f7f\u7528\u6548\u679c :";
				break;
			case 30:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				weaponSel = 0;
				break;
			case 31:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				weaponSel = 0;
				break;
			case 32:
				slideY = 24;
				slideDone = false;
				slideHold = false;
				weaponSel = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * 切换主画面状态并做初始化
	 */
	private void setScreenState(int newState) {
		// Switches the top-level state, resets frameTick and does the entry work for it; the
		// loading states only reset counters here and do the real loading on the next tick through
		// updateLogic.
		this.screenId = newState;
		frameTick = 0;
		switch (newState) {
			case 0:
				titleImage = RenderUtil.loadImage("/l0.png");
				break;
			case 1:
				// Painting first shows the loading screen at once; its draw method uses no images,
				// so it does not depend on the references cleared below.
				repaint();
				serviceRepaints();
				loadProgress = 0;
				flagImages = null;
				pointerImage = null;
				weaponImages = null;
				menuImages = null;
				player = null;
				actorCount = 0;
				effectCount = 0;
				imageCount = 0;
				panelImages = null;
				buttonImages = null;
				effectImages = null;
				lifeImages = null;
				talkImages = null;
				fingerImages = null;
				hintImages = null;
				arrowImage = null;
				bgImage = null;
				overlayImage = null;
				extraImages = null;
				// Dropping the image arrays and the cache lets the previous screen's images be
				// collected before new ones load.
				clearCaches();
				break;
			case 2:
				helpLines = null;
				aboutLines = null;
				break;
			case 3:
				// More than linesPerPage lines means more than one page: (length - 1) / 5 > 0
				// holds from 6 lines up, which shows the page label and enables left-soft-key
				// paging.
				helpHasNext = false;
				helpLines = RenderUtil.wrapText("\u53f3\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\uff0c\u6570\u5b57\u952e2,8,4,6\u5206\u522b\u4e3a\u5411\u4e0a,\u4e0b,\u5de6,\u53f3\u79fb\u52a8\uff0c*\u952e\u4f7f\u7528\u67aa\u652f\uff0c#\u952e\u4efb\u52a1\u83dc\u5355\u3002",
						220);
				// 计算分页数量
				if ((helpLines.length - 1) / linesPerPage > 0) {
					helpHasNext = true;
					helpPage = 0;
				} else {
					helpHasNext = false;
					helpPage = 0;
				}
				menuImages = null;
				break;
			case 4:
				aboutHasNext = false;
				aboutLines = RenderUtil.wrapText("\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1\uff1a\n4000000000\nsupport@studio.example",
						220);
				// 计算分页数量
				if ((aboutLines.length - 1) / linesPerPage > 0) {
					aboutHasNext = true;
					aboutPage = 0;
				} else {
					aboutHasNext = false;
					aboutPage = 0;
				}
				menuImages = null;
				break;
			case 5:
				menuImages = null;
				loadProgress = 0;
				storyFrames = null;
				storyLines = RenderUtil.wrapText("\u6740\u624b\u6740\u4eba\u603b\u6709\u4e2a\u4ef7\u94b1\uff0c\u4ece\u6700\u4f4e\u7684\u51e0\u4e07\u5143\u8d77\u81f3\u51e0\u5343\u4e07\u3002\u4f46\u6700\u8fd1\u51fa\u73b0\u4e86\u4e00\u4e2a\u5947\u602a\u7684\u6740\u624b\uff0c\u4ed6\u4e0d\u6536\u916c\u91d1\u4f46\u6740\u7684\u90fd\u662f\u8be5\u6740\u7684\u6743\u8d35\u3002\u4f20\u95fb\u4ed6\u81ea\u79f0\u4e3a\u201c\u70bd\u5929\u4f7f\u201d\uff0c\u4f46\u6740\u624b\u754c\u90fd\u5c0a\u79f0\u4ed6\u4e3a...",
						200);
				break;
			case 6:
				scrollPos = 0;
				storyPhase = 0;
				break;
			case 7:
				loadProgress = 0;
				storyLines = null;
				storyFrames = null;
				flagImages = null;
				pointerImage = null;
				weaponImages = null;
				menuImages = null;
				player = null;
				actorCount = 0;
				effectCount = 0;
				imageCount = 0;
				panelImages = null;
				buttonImages = null;
				effectImages = null;
				lifeImages = null;
				talkImages = null;
				fingerImages = null;
				hintImages = null;
				arrowImage = null;
				bgImage = null;
				overlayImage = null;
				extraImages = null;
				clearCaches();
				break;
			case 8:
				// Entering play starts at sub-screen 11 with the ring menu marked as closed.
				setScreen(11);
				menuOpening = false;
				menuClosing = true;
				menuOpened = false;
				menuSel = 0;
				break;
			case 9:
				loadProgress = 0;
				// The logo image is no longer needed once the sound prompt shows.
				titleImage = null;
				menuImages = null;
				break;
			default:
				break;
		}
	}

	private void updateLogic() {
		// Soft-key icons are picked first and the state update may then override them, so an icon
		// set during the update is the one the following paint shows.
		updateSoftKeys();
		switch (screenId) {
			case 0:
				updateIntro();
				break;
			case 1:
				loadTitle();
				break;
			case 2:
				updateMainMenu();
				break;
			case 3:
				updateHelp();
				break;
			case 4:
				updateAbout();
				break;
			case 5:
				loadStoryImages();
				break;
			case 6:
				updateStory();
				break;
			case 7:
				loadLevel();
				break;
			case 8:
				updateScreen();
				break;
			case 9:
				updateSound();
				break;
			default:
				break;
		}
	}

	/**
	 * 根据当前画面设置左右软键的图标
	 */
	public void updateSoftKeys() {
		// Chooses the soft-key icons for the current state. In play, sub-screens without a case
		// here, such as the dialog and the level-up popup, keep whatever icons were set last.
		switch (screenId) {
			case 2:
				softLeftKeyImage = okIcon;
				softRightKeyImage = null;
				break;
			case 3:
				softLeftKeyImage = null;
				softRightKeyImage = backIcon;
				break;
			case 4:
				softLeftKeyImage = null;
				softRightKeyImage = backIcon;
				break;
			case 8:
				switch (subScreenId) {
					case 11:
						softLeftKeyImage = null;
						softRightKeyImage = menuIcon;
						break;
					case 12:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					case 13:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					case 14:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					case 15:
						softLeftKeyImage = null;
						softRightKeyImage = backIcon;
						break;
					case 16:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					case 18:
						softLeftKeyImage = null;
						softRightKeyImage = backIcon;
						break;
					case 19:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					case 20:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					// Cleared here each tick; updateScreen puts the OK icon back once the popup
					// timer ends, and since it runs after this method the icon stays visible.
					case 21:
						softLeftKeyImage = null;
						softRightKeyImage = null;
						break;
					case 22:
						softLeftKeyImage = null;
						softRightKeyImage = backIcon;
						break;
					case 30:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					case 31:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					case 32:
						softLeftKeyImage = okIcon;
						softRightKeyImage = backIcon;
						break;
					default:
						break;
				}
				break;
			default:
				softLeftKeyImage = null;
				softRightKeyImage = null;
				break;
		}
	}

	/**
	 * 推进对话，每次翻两行
	 */
	private void advanceText() {
		// A dialog shows two lines per page starting at textLine. With 5 lines the pages start at
		// 0, 2 and 4; at textLine 4, 4 + 1 >= 4 holds, so the next fire press closes the dialog,
		// returns to play and counts it in dialogCount.
		if (textLine + 1 >= textLines.length - 1) {
			// 对话已全部显示，按键后回到游戏
			if (fireDown) {
				fireDown = false;
				textLine = 0;
				subScreenId = 11;
				animIndex = 0;
				dialogCount++;
			}
		} else if (fireDown) {
			fireDown = false;
			animIndex = 0;
			textLine += 2;
		}
	}

	/**
	 * 画面板 - 用边角和边框小块拼出一个面板
	 * @param g 绘图上下文
	 * @param x 左上角x坐标
	 * @param y 左上角y坐标
	 * @param width 宽度（限制在32到240之间）
	 * @param height 高度（限制在16到320之间）
	 */
	public void drawPanel(Graphics g, int x, int y, int width, int height) {
		// Builds the frame from 16-pixel pieces: panelImages[0] is a corner, [1] a horizontal edge
		// and [2] a vertical edge, with mirrored or rotated copies for the other sides. Width and
		// height are clamped for the pieces, so a width of 128 gives 8 edge tiles along the top
		// and bottom.
		int w = width;
		int h = height;
		if (w < 32) {
			w = 32;
		} else if (w > 240) {
			w = 240;
		}
		if (h <= 16) {
			h = 16;
		} else if (h > 320) {
			h = 320;
		}

		// 面板背景
		g.setColor(4555936);
		g.fillRect(x, y, width, height);
		for (int i = 0; i < w / 16; i++) {
			g.drawImage(panelImages[1], x + 16 * i, y, Graphics.TOP | Graphics.LEFT);
			// At the minimum height of 16 the bottom pieces are drawn 8 pixels down so they
			// overlap the top ones; this is the frame shown when a panel is nearly shut.
			if (h == 16) {
				RenderUtil.drawTransformed(g, panelImages[1], (byte) Sprite.TRANS_MIRROR_ROT180, x + 16 * i, y + 8);
			} else {
				RenderUtil.drawTransformed(g, panelImages[1], (byte) Sprite.TRANS_MIRROR_ROT180, x + 16 * i, y + h - 16);
			}
		}
		for (int i = 0; i < h / 16; i++) {
			g.drawImage(panelImages[2], x, y + i * 16, Graphics.TOP | Graphics.LEFT);
			RenderUtil.drawTransformed(g, panelImages[2], (byte) Sprite.TRANS_MIRROR, x + w - 16, y + i * 16);
		}
		// Corners are drawn last so they cover the ends of the edge strips.
		g.drawImage(panelImages[0], x, y, Graphics.TOP | Graphics.LEFT);
		RenderUtil.drawTransformed(g, panelImages[0], (byte) Sprite.TRANS_MIRROR, x + w - 16, y);
		if (h == 16) {
			RenderUtil.drawTransformed(g, panelImages[0], (byte) Sprite.TRANS_MIRROR_ROT180, x, y + 8);
			RenderUtil.drawTransformed(g, panelImages[0], (byte) Sprite.TRANS_ROT180, x + w - 16, y + 8);
		} else {
			RenderUtil.drawTransformed(g, panelImages[0], (byte) Sprite.TRANS_MIRROR_ROT180, x, y + h - 16);
			RenderUtil.drawTransformed(g, panelImages[0], (byte) Sprite.TRANS_ROT180, x + w - 16, y + h - 16);
		}
	}

	/**
	 * 画对话框
	 * @param g 绘图上下文
	 * @param x 对话框x坐标
	 * @param y 对话框y坐标
	 */
	private void drawDialogBox(Graphics g, int x, int y) {
		// Draws a 60-pixel panel across the top. The first text line starts at x + 50 to leave
		// room for the speaker name, and the second line uses the full width below it.
		drawPanel(g, x, y, 240, 60);

		// 说话者名称和对话内容
		g.setColor(0);
		g.drawString(speakerName, x + 7 + 5, y + 7, Graphics.TOP | Graphics.LEFT);
		g.setColor(15713909);
		// When textLine is the last index, only that line is drawn.
		if (textLine < textLines.length - 1) {
			g.drawString(textLines[textLine], x + 50, y + 7, Graphics.TOP | Graphics.LEFT);
			g.drawString(textLines[textLine + 1], x + 12, y + 7 + 22, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(textLines[textLine], x + 50, y + 7, Graphics.TOP | Graphics.LEFT);
		}
		drawDialogKey(g, "5", x, y);
		// Clearing busy here means the first fire press is only read by advanceText after the box
		// has been drawn once.
		busy = false;
	}

	public void drawDialogKey(Graphics g, String num, int x, int y) {
		// Every 2 ticks the button swaps between buttonImages[0] and [1] and the digit drops 2
		// pixels, so the key looks pressed and released; the digit is drawn from buttonImages[2]
		// by RenderUtil.drawImageNumber.
		g.drawImage(buttonImages[frameTick / 2 % 2], x + 240 - buttonImages[0].getWidth() - 10, y + 33, Graphics.TOP | Graphics.LEFT);
		RenderUtil.drawImageNumber(g, num, buttonImages[2], x + 240 - buttonImages[0].getWidth() - 10 + 4, y + 33 + 2 * (frameTick / 2 % 2) + 2);
	}

	public void drawTalkHint(Graphics g, String num, int x, int y) {
		// The same pressing button, with a finger image above it that bobs one pixel in step.
		g.drawImage(fingerImages[1], x - fingerImages[1].getWidth() / 2, y - 20 + frameTick / 2 % 2, 0);
		g.drawImage(buttonImages[frameTick / 2 % 2], x - buttonImages[0].getWidth() / 2, y, 0);
		RenderUtil.drawImageNumber(g, num, buttonImages[2], x - buttonImages[0].getWidth() / 2 + 4, y + 2 * (frameTick / 2 % 2) + 2);
	}

	public void drawKeyHint(Graphics g, String num, int x, int y) {
		g.drawImage(buttonImages[frameTick / 2 % 2], x - buttonImages[0].getWidth() / 2, y, 0);
		RenderUtil.drawImageNumber(g, num, buttonImages[2], x - buttonImages[0].getWidth() / 2 + 4, y + 2 * (frameTick / 2 % 2) + 2);
	}

	/**
	 * 载入故事画面需要的图片
	 */
	private void loadStoryImages() {
		try {
			// Runs within one tick: each bumpProgress repaints at once, and ten calls in all fill
			// the bar before the story state starts. Only stage 0 has story frames; other stages
			// leave storyFrames null.
			bumpProgress();
			if (stageId == 0) {
				storyFrames = new Image[3];
			}
			bumpProgress();
			// stageId == 0 is tested first, so storyFrames is not read while null.
			if (stageId == 0 && storyFrames[0] == null) {
				storyFrames[0] = RenderUtil.loadImage("/menu/f0.png");
			}
			bumpProgress();
			if (stageId == 0 && storyFrames[1] == null) {
				storyFrames[1] = RenderUtil.loadImage("/menu/f1.png");
			}
			bumpProgress();
			if (stageId == 0 && storyFrames[2] == null) {
				storyFrames[2] = RenderUtil.loadImage("/menu/f2.png");
			}
			bumpProgress();
			bumpProgress();
			bumpProgress();
			bumpProgress();
			bumpProgress();
			bumpProgress();
			setScreenState(6);
		} catch (Exception e) {
		}
	}

	/**
	 * 故事动画更新
	 */
	private void updateStory() {
		// Stage 0 runs three phases: text scrolls 2 pixels a tick until scrollPos passes lines *
		// 21 + 160 (8 lines give 328, about 165 ticks), then each image phase lasts 51 ticks. The
		// checks are separate ifs, so a phase that ends starts the next one in the same tick.
		if (stageId == 0) {
			if (storyPhase == 0) {
				scrollPos += 2;
				if (scrollPos > storyLines.length * 21 + 160) {
					storyPhase = 1;
					scrollPos = 0;
				}
			}
			if (storyPhase == 1) {
				scrollPos++;
				if (scrollPos > 50) {
					storyPhase = 2;
					scrollPos = 0;
				}
			}
			if (storyPhase == 2) {
				scrollPos++;
				if (scrollPos > 50) {
					// The game begins at stage 1 with full energy and that stage's start cell.
					energy = 500;
					stageId = 1;
					restoring = false;
					startX = startXTable[stageId - 1];
					startY = startYTable[stageId - 1];
					setScreenState(7);
				}
			}
		}
		// Stage 7 shows its message for 40 ticks, about two seconds, then moves to stage 8 with
		// the boss, key and gun flags and stageStep reset.
		if (stageId == 7 && frameTick == 40) {
			stageStep = 0;
			energy = 500;
			bossDefeated = false;
			stageId++;
			restoring = false;
			hasKey = false;
			hasGun = false;
			startX = startXTable[stageId - 1];
			startY = startYTable[stageId - 1];
			setScreenState(7);
		}
		// Stage 12 shows its message for 40 ticks, then returns to the title.
		if (stageId == 12 && frameTick == 40) {
			setScreenState(1);
		}
	}

	/**
	 * 面板滑入滑出动画
	 */
	private void updateMenuScroll() {
		// Opening adds 50 a tick, so from 24 the height goes to 74, 124 and then the clamp of 128,
		// which sets slideDone on the third tick. The right soft key starts closing at any time.
		if (!slideHold) {
			slideY += 50;
			if (slideY > panelHeight) {
				slideY = panelHeight;
				slideDone = true;
			}
		}
		// Closing hides the contents at once by clearing slideDone, then removes 70 a tick: 128,
		// 58, then -12 clamped to 0.
		if (softRightDown) {
			clearKeys();
			slideHold = true;
			slideDone = false;
		}
		if (slideHold) {
			slideY -= 70;
			if (slideY < 0) {
				// Once shut the panel returns to where it came from: 16 or lower go to play, 30
				// and above to the page picker 12, 17 to 20 to the panel named by lastSelection,
				// and 22 to its weapon grid. With lastSelection 14, panel 19 returns to 14 and
				// panel 18 to 19.
				slideY = 0;
				// 面板收起后回到上一层画面
				if (subScreenId <= 16) {
					setScreen(11);
				} else if (subScreenId >= 30) {
					setScreen(12);
				} else if (subScreenId > 16 && subScreenId <= 20) {
					if (lastSelection == 30) {
						setScreen(30);
					}
					if (lastSelection == 31) {
						setScreen(31);
					}
					if (lastSelection == 32) {
						setScreen(32);
					}
					if (lastSelection == 13) {
						setScreen(13);
					}
					if (lastSelection == 16) {
						setScreen(16);
					}
					if (lastSelection == 20) {
						setScreen(16);
					}
					if (lastSelection == 14) {
						if (subScreenId == 19) {
							setScreen(14);
						}
						if (subScreenId == 18) {
							setScreen(19);
						}
					}
				} else if (subScreenId == 22) {
					if (lastSelection == 30) {
						setScreen(30);
					}
					if (lastSelection == 31) {
						setScreen(31);
					}
					if (lastSelection == 32) {
						setScreen(32);
					}
				}
			}
		}
	}

	/**
	 * 游戏中各子画面的逻辑更新
	 */
	private void updateScreen() {
		// Runs the logic for the active in-game layer; most panel cases first advance the slide
		// with updateMenuScroll and then read keys.
		switch (subScreenId) {
			case 10:
				// The dialog only reads input after drawDialogBox has cleared busy.
				if (!busy) {
					advanceText();
				}
				break;
			case 11:
				updateGame();
				break;
			case 12:
				updateMenuScroll();
				// Left and right cycle pageIndex through 0, 1 and 2; confirming opens sub-screen
				// 30 plus the page.
				if (leftDown) {
					clearKeys();
					pageIndex--;
					if (pageIndex < 0) {
						pageIndex = 2;
					}
				}
				if (rightDown) {
					clearKeys();
					pageIndex++;
					if (pageIndex > 2) {
						pageIndex = 0;
					}
				}
				if (!softLeftDown && !fireDown) {
					break;
				}
				clearKeys();
				switch (pageIndex) {
					case 0:
						setScreen(30);
						break;
					case 1:
						setScreen(31);
						break;
					case 2:
						setScreen(32);
						break;
					default:
						break;
				}
				break;
			case 13:
				updateOptions();
				// The ring menu only records itself in lastSelection on confirm; no other screen
				// is opened from here.
				if (!softLeftDown && !fireDown) {
					break;
				}
				clearKeys();
				lastSelection = subScreenId;
				break;
			case 14:
				updateMenuScroll();
				if (upDown) {
					clearKeys();
					dialogSel--;
					if (dialogSel < 0) {
						dialogSel = dialogOptions.length - 1;
					}
				}
				if (downDown) {
					clearKeys();
					dialogSel++;
					if (dialogSel > dialogOptions.length - 1) {
						dialogSel = 0;
					}
				}
				if (!softLeftDown && !fireDown) {
					break;
				}
				clearKeys();
				lastSelection = subScreenId;
				setScreen(19);
				break;
			case 15:
				updateMenuScroll();
				// Scrolling is allowed only when the text overflows. scrollOffset moves 5 pixels a
				// tick between 0 and -((lines - 2) * 22), for example -88 with 6 lines; these keys
				// are not cleared, so holding one keeps scrolling.
				if ((dialogLines.length - 1) * 22 > panelHeight - 22 - 20) {
					if (upDown) {
						scrollOffset -= 5;
						if (scrollOffset < -((dialogLines.length - 2) * 22)) {
							scrollOffset = -((dialogLines.length - 2) * 22);
						}
					}
					if (downDown) {
						scrollOffset += 5;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
				}
				break;
			case 16:
				updateMenuScroll();
				// The five labels are cycled with wrap-around, and confirming acts on optionSel.
				if (soundEnabled) {
					optionLabels[1] = "\u58f0\u97f3\u5f00\u542f";
				} else {
					optionLabels[1] = "\u58f0\u97f3\u5173\u95ed";
				}
				if (upDown) {
					clearKeys();
					optionSel--;
					if (optionSel < 0) {
						optionSel = optionLabels.length - 1;
					}
				}
				if (downDown) {
					clearKeys();
					optionSel++;
					if (optionSel > optionLabels.length - 1) {
						optionSel = 0;
					}
				}
				if (!softLeftDown && !fireDown) {
					break;
				}
				clearKeys();
				switch (optionSel) {
					case 0:
						// The first option starts the close at once with one 70-pixel step;
						// updateMenuScroll finishes it on later ticks.
						slideHold = true;
						slideDone = false;
						if (slideHold) {
							slideY -= 70;
							if (slideY < 0) {
								slideY = 0;
								if (subScreenId <= 16) {
									setScreen(11);
								}
							}
						}
						break;
					case 1:
						if (soundEnabled) {
							soundEnabled = false;
						} else {
							soundEnabled = true;
						}
						break;
					case 2:
						lastSelection = subScreenId;
						setScreen(20);
						break;
					case 3:
						lastSelection = subScreenId;
						setScreen(18);
						break;
					case 4:
						// The last option returns to the title, which reloads its images through
						// state 1.
						loadProgress = 0;
						setScreenState(1);
						break;
					default:
						break;
				}
				break;
			case 17:
				// A 30-tick sequence: the timer drops by one each tick and at set values the
				// player cycles through four poses twice, the second round faster, then play
				// resumes when it reaches 0.
				dropTimer--;
				if (dropTimer == 28) {
					player.setAnimation(2);
					player.setFrame(0);
				}
				if (dropTimer == 25) {
					player.setAnimation(18);
					player.setFrame(0);
				}
				if (dropTimer == 22) {
					player.setAnimation(3);
					player.setFrame(0);
				}
				if (dropTimer == 19) {
					player.setAnimation(16);
					player.setFrame(0);
				}
				if (dropTimer == 16) {
					player.setAnimation(2);
					player.setFrame(0);
				}
				if (dropTimer == 15) {
					player.setAnimation(18);
					player.setFrame(0);
				}
				if (dropTimer == 14) {
					player.setAnimation(3);
					player.setFrame(0);
				}
				if (dropTimer == 13) {
					player.setAnimation(16);
					player.setFrame(0);
				}
				// popupOffset shrinks by half the remaining timer: 120, 106, 92, 79, 66, 54, 42,
				// 31, 20, 10, 0, so the words meet at the centre after ten ticks and stay there.
				if (popupOffset > 0) {
					popupOffset -= dropTimer / 2;
				}
				if (popupOffset < 0) {
					popupOffset = 0;
				}
				if (dropTimer <= 0) {
					setScreen(11);
				}
				break;
			case 18:
				updateMenuScroll();
				if ((dialogLines.length - 1) * 22 > panelHeight - 22 - 20) {
					if (upDown) {
						scrollOffset -= 5;
						if (scrollOffset < -((dialogLines.length - 2) * 22)) {
							scrollOffset = -((dialogLines.length - 2) * 22);
						}
					}
					if (downDown) {
						scrollOffset += 5;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
				}
				break;
			case 19:
				updateMenuScroll();
				if (upDown) {
					clearKeys();
					helpSel--;
					if (helpSel < 0) {
						helpSel = helpOptions.length - 1;
					}
				}
				if (downDown) {
					clearKeys();
					helpSel++;
					if (helpSel > helpOptions.length - 1) {
						helpSel = 0;
					}
				}
				break;
			case 20:
				updateMenuScroll();
				if ((dialogLines.length - 1) * 22 > panelHeight - 22 - 20) {
					if (upDown) {
						scrollOffset -= 5;
						if (scrollOffset < -((dialogLines.length - 2) * 22)) {
							scrollOffset = -((dialogLines.length - 2) * 22);
						}
					}
					if (downDown) {
						scrollOffset += 5;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
				}
				// The left soft key saves except in stage 9, where it only closes the panel.
				// saveGame opens the done panel itself, so the break skips the close.
				if (softLeftDown) {
					clearKeys();
					// 第9关不能存档，直接收起面板
					if (stageId != 9) {
						saveGame();
						break;
					}
					slideHold = true;
					slideDone = false;
				}
				break;
			case 21:
				// The failure popup plays a three-frame fall toward the side the player was
				// knocked, using animation 14 or 15.
				dropTimer--;
				if (dropTimer == 28) {
					if (player.knockedRight) {
						player.setAnimation(14);
						player.setFrame(0);
					} else if (player.knockedLeft) {
						player.setAnimation(15);
						player.setFrame(0);
					}
				}
				if (dropTimer == 26) {
					if (player.knockedRight) {
						player.setAnimation(14);
						player.setFrame(1);
					} else if (player.knockedLeft) {
						player.setAnimation(15);
						player.setFrame(1);
					}
				}
				if (dropTimer == 25) {
					if (player.knockedRight) {
						player.setAnimation(14);
						player.setFrame(2);
					} else if (player.knockedLeft) {
						player.setAnimation(15);
						player.setFrame(2);
					}
				}
				if (popupOffset > 0) {
					popupOffset -= dropTimer / 2;
				}
				if (popupOffset < 0) {
					popupOffset = 0;
				}
				// Once the timer is out the popup waits for a confirm, then returns to the title
				// with stageId 0.
				if (dropTimer <= 0) {
					dropTimer = 0;
					softLeftKeyImage = okIcon;
					busy = false;
					if (!softLeftDown && !fireDown) {
						break;
					}
					// 任务失败，回到标题
					clearKeys();
					stageId = 0;
					loadProgress = 0;
					setScreenState(1);
				}
				break;
			case 22:
				updateMenuScroll();
				if ((dialogLines.length - 1) * 22 > panelHeight - 22 - 20) {
					if (upDown) {
						scrollOffset -= 5;
						if (scrollOffset < -((dialogLines.length - 2) * 22)) {
							scrollOffset = -((dialogLines.length - 2) * 22);
						}
					}
					if (downDown) {
						scrollOffset += 5;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
				}
				break;
			case 30:
			case 31:
			case 32:
				updateMenuScroll();
				// The weapon grid has two rows of three: left and right step by one with wrap over
				// 0 to 5, and up and down move a whole row by 3, so 1 down gives 4 and 4 down
				// gives 7 - 6 = 1.
				if (leftDown) {
					clearKeys();
					weaponSel--;
					if (weaponSel < 0) {
						weaponSel = 5;
					}
				}
				if (rightDown) {
					clearKeys();
					weaponSel++;
					if (weaponSel > 5) {
						weaponSel = 0;
					}
				}
				if (upDown) {
					clearKeys();
					weaponSel -= 3;
					if (weaponSel < 0) {
						weaponSel += 6;
					}
				}
				if (downDown) {
					clearKeys();
					weaponSel += 3;
					if (weaponSel > 5) {
						weaponSel -= 6;
					}
				}
				if (!softLeftDown && !fireDown) {
					break;
				}
				clearKeys();
				lastSelection = subScreenId;
				break;
			default:
				break;
		}
	}

	/**
	 * 回复玩家生命
	 */
	public void healPlayer() {
		// Adds 500 and caps at maxEnergy, so with maxEnergy 500 any pickup restores full energy.
		player.energy += 500;
		if (player.energy > player.maxEnergy) {
			player.energy = player.maxEnergy;
		}
	}

	/**
	 * 环形菜单的选择和展开/收起动画
	 */
	private void updateOptions() {
		// Up and left both advance menuSel and down and right go back, wrapping within 0 to 4.
		// While opening, item 0 moves down 20 a tick, item 1 right 12, items 2 and 3 up 20 and
		// item 4 left 12, each clamped at its open position.
		if (upDown) {
			clearKeys();
			menuSel++;
			if (menuSel > 4) {
				menuSel = 0;
			}
		} else if (downDown) {
			clearKeys();
			menuSel--;
			if (menuSel < 0) {
				menuSel = 4;
			}
		} else if (leftDown) {
			clearKeys();
			menuSel++;
			if (menuSel > 4) {
				menuSel = 0;
			}
		} else if (rightDown) {
			clearKeys();
			menuSel--;
			if (menuSel < 0) {
				menuSel = 4;
			}
		}
		if (menuOpening) {
			menuYsCur[0] += 20;
			if (menuYsCur[0] > menuYs[0]) {
				menuYsCur[0] = menuYs[0];
			}
			menuXsCur[1] += 12;
			if (menuXsCur[1] > menuXs[1]) {
				menuXsCur[1] = menuXs[1];
			}
			menuYsCur[2] -= 20;
			if (menuYsCur[2] < menuYs[2]) {
				menuYsCur[2] = menuYs[2];
			}
			menuYsCur[3] -= 20;
			if (menuYsCur[3] < menuYs[3]) {
				menuYsCur[3] = menuYs[3];
			}
			menuXsCur[4] -= 12;
			if (menuXsCur[4] < menuXs[4]) {
				menuXsCur[4] = menuXs[4];
			}
			// With the positions in these arrays item 4 is slowest: 250 drops to 154 after eight
			// steps and is clamped at 153 on the ninth, so keys stay ignored for nine ticks after
			// opening.
			if (menuYsCur[0] == menuYs[0] && menuXsCur[1] == menuXs[1] && menuYsCur[2] == menuYs[2] && menuYsCur[3] == menuYs[3] && menuXsCur[4] == menuXs[4]) {
				menuOpened = true;
				busy = false;
			}
		}
		// Closing snaps every item to its open position first, so it starts from the same place
		// even if opening had not finished.
		if (softRightDown && !menuClosing) {
			clearKeys();
			for (int i = 0; i < menuXsCur.length; i++) {
				menuXsCur[i] = menuXs[i];
			}
			for (int i = 0; i < menuYsCur.length; i++) {
				menuYsCur[i] = menuYs[i];
			}
			menuClosing = true;
			menuOpening = false;
			menuOpened = false;
		}
		if (menuClosing) {
			menuYsCur[0] -= 20;
			if (menuYsCur[0] < menuYsAlt[0]) {
				menuYsCur[0] = menuYsAlt[0];
			}
			menuXsCur[1] -= 12;
			if (menuXsCur[1] < menuXsAlt[1]) {
				menuXsCur[1] = menuXsAlt[1];
			}
			menuYsCur[2] += 20;
			if (menuYsCur[2] > menuYsAlt[2]) {
				menuYsCur[2] = menuYsAlt[2];
			}
			menuYsCur[3] += 20;
			if (menuYsCur[3] > menuYsAlt[3]) {
				menuYsCur[3] = menuYsAlt[3];
			}
			menuXsCur[4] += 12;
			if (menuXsCur[4] > menuXsAlt[4]) {
				menuXsCur[4] = menuXsAlt[4];
			}
			// Once every item is back off-screen the game returns to play.
			if (menuYsCur[0] == menuYsAlt[0] && menuXsCur[1] == menuXsAlt[1] && menuYsCur[2] == menuYsAlt[2] && menuYsCur[3] == menuYsAlt[3] && menuXsCur[4] == menuXsAlt[4]) {
				setScreen(11);
			}
		}
	}

	/**
	 * When the app is hidden during play the options panel opens, sound is turned off and the key
	 * flags are cleared, so keys held at that moment do not stay marked as down.
	 */
	protected void hideNotify() {
		// 游戏中被切出时打开系统菜单
		if (subScreenId == 11) {
			setScreen(16);
		}
		soundEnabled = false;
		clearKeys();
	}

	/**
	 * 判断目标是否在玩家面向的方向上
	 * @param target 目标角色
	 */
	public void updateTargeting(Actor target) {
		// Locks the target when it lies in the player's facing quarter: facing up (0) it must be
		// above with |dx| < |dy|, facing left (2) it must be to the left with |dx| > |dy|.
		// Example: player at (100, 100) facing up and target at (110, 60) gives |dx| 10 < |dy| 40,
		// so it locks. A target exactly on a diagonal does not lock.
		if (player.direction == 0) {
			if (player.posY > target.posY) {
				if (Math.abs(player.posX - target.posX) < Math.abs(player.posY - target.posY)) {
					target.isLocked = true;
				} else {
					target.isLocked = false;
				}
			} else {
				target.isLocked = false;
			}
		} else if (player.direction == 1) {
			if (player.posY < target.posY) {
				if (Math.abs(player.posX - target.posX) < Math.abs(player.posY - target.posY)) {
					target.isLocked = true;
				} else {
					target.isLocked = false;
				}
			} else {
				target.isLocked = false;
			}
		} else if (player.direction == 2) {
			if (player.posX > target.posX) {
				if (Math.abs(player.posX - target.posX) > Math.abs(player.posY - target.posY)) {
					target.isLocked = true;
				} else {
					target.isLocked = false;
				}
			} else {
				target.isLocked = false;
			}
		} else if (player.direction == 3) {
			if (player.posX < target.posX) {
				if (Math.abs(player.posX - target.posX) > Math.abs(player.posY - target.posY)) {
					target.isLocked = true;
				} else {
					target.isLocked = false;
				}
			} else {
				target.isLocked = false;
			}
		} else {
			target.isLocked = false;
		}
	}

	/**
	 * 更新游戏状态
	 */
	private void updateGame() {
		// Key 1 is just used up; # opens the task panel and the right soft key the options panel.
		if (key1Down) {
			clearKeys();
		}
		if (poundDown) {
			clearKeys();
			setScreen(15);
		}
		if (softRightDown) {
			clearKeys();
			setScreen(16);
		}

		// 特效更新：传送点和回复品
		for (int i = 0; i < effectCount; i++) {
			if (effects[i] != null) {
				// Inactive effects are nulled before updating so the add methods can reuse their
				// slots.
				if (!effects[i].active) {
					effects[i] = null;
					continue;
				}
				if (effects[i].active) {
					effects[i].update();
					// Touching a teleporter changes stage. Where a stage has several, the one
					// touched is told apart by its posX, which addEffectAbove sets to col * tileW,
					// so these tests match the columns loadLevel placed them at.
					if (effects[i].type == AnimatedSprite.TYPE_TELEPORTER && effects[i].collidesWith(player)) {
						if (stageId == 1) {
							stageId = 2;
							startX = startXTable[stageId - 1];
							startY = startYTable[stageId - 1];
							setScreenState(7);
						} else if (stageId == 2) {
							// Stage 2 columns 5, 12 and 19 lead to stages 3, 4 and 5. Column 10
							// leads back to stage 1 at cell (25, 12) while hasGun is false; with
							// the gun a dialog runs and the player is put back at (10, 19).
							if (effects[i].posX == 5 * tileW) {
								stageId = 3;
								startX = startXTable[stageId - 1];
								startY = startYTable[stageId - 1];
								setScreenState(7);
							}
							if (effects[i].posX == 12 * tileW) {
								stageId = 4;
								startX = startXTable[stageId - 1];
								startY = startYTable[stageId - 1];
								setScreenState(7);
							}
							if (effects[i].posX == 19 * tileW) {
								stageId = 5;
								startX = startXTable[stageId - 1];
								startY = startYTable[stageId - 1];
								setScreenState(7);
							}
							if (effects[i].posX == 10 * tileW) {
								if (!hasGun) {
									stageId = 1;
									startX = 25;
									startY = 12;
									setScreenState(7);
								} else {
									startDialog(3, 2);
									placePlayer(10, 19);
								}
							}
						} else if (stageId == 3) {
							// Stage 3 column 4 returns to stage 2; column 34 goes to stage 6 only
							// with the key, otherwise a dialog plays and the player is moved to
							// cell (33, 4).
							if (effects[i].posX == 4 * tileW) {
								stageId = 2;
								startX = 5;
								startY = 5;
								setScreenState(7);
							} else if (effects[i].posX == 34 * tileW) {
								if (hasKey) {
									stageId = 6;
									startX = startXTable[stageId - 1];
									startY = startYTable[stageId - 1];
									setScreenState(7);
								} else {
									startDialog(3, 3);
									placePlayer(33, 4);
								}
							}
						} else if (stageId == 4) {
							stageId = 2;
							startX = 12;
							startY = 5;
							setScreenState(7);
						} else if (stageId == 5) {
							stageId = 2;
							startX = 19;
							startY = 5;
							setScreenState(7);
						} else if (stageId == 6) {
							// The stage 6 teleporter at column 10 leads back to stage 3; the other
							// one, added once the boss is beaten, goes to the story screen as
							// stage 7.
							if (effects[i].posX == 10 * tileW) {
								stageId = 3;
								startX = 33;
								startY = 4;
								setScreenState(7);
							} else {
								stageId = 7;
								setScreenState(5);
							}
						} else if (stageId == 8) {
							// Stage 8 needs the gun to reach stage 9; without it a dialog plays
							// and the player is placed at (26, 4).
							if (hasGun) {
								stageId = 9;
								startX = 2;
								startY = 31;
								setScreenState(7);
							} else {
								startDialog(18, 2);
								placePlayer(26, 4);
							}
						} else if (stageId == 9) {
							// In stage 9 column 34 leads to stage 11 and every other teleporter to
							// stage 10.
							if (effects[i].posX == 34 * tileW) {
								stageId = 11;
								startX = 9;
								startY = 19;
								setScreenState(7);
							} else if (effects[i].posX != 34 * tileW) {
								stageId = 10;
								startX = 18;
								startY = 19;
								setScreenState(7);
							}
						} else if (stageId == 10) {
							// Coming back from stage 10, stageStep picks one of five return cells
							// in stage 9 and is then counted up; once it is above 4 the previous
							// startX and startY are kept.
							stageId = 9;
							if (stageStep == 0) {
								startX = 18;
								startY = 29;
							}
							if (stageStep == 1) {
								startX = 33;
								startY = 21;
							}
							if (stageStep == 2) {
								startX = 22;
								startY = 13;
							}
							if (stageStep == 3) {
								startX = 6;
								startY = 20;
							}
							if (stageStep == 4) {
								startX = 20;
								startY = 4;
							}
							stageStep++;
							setScreenState(7);
						} else if (stageId == 11) {
							stageId = 12;
							setScreenState(5);
						}
					}

					// 拾取回复品
					if (effects[i].type == AnimatedSprite.TYPE_HEAL && effects[i].collidesWith(player)) {
						// A heal pickup disappears, restores energy and starts the +500 text.
						effects[i].active = false;
						healPlayer();
						bonusFlashOn = true;
						flashTime = 0;
					}
				}
			}
		}

		// 是否已有被瞄准的敌人
		for (int r = 0; r < actorCount; r++) {
			// anyTargeted ends true only when some visible actor is already targeted, because the
			// loop stops there; otherwise each visited actor sets it false.
			if (actors[r].isVisible) {
				if (actors[r].isTargeted) {
					anyTargeted = true;
					break;
				}
				anyTargeted = false;
			} else {
				anyTargeted = false;
			}
		}
		// Each visible actor is updated in turn; canMoveTo(player) runs here too so talkId and the
		// talk flags follow the player's position even when no direction key is held.
		for (int r = 0; r < actorCount; r++) {
			if (actors[r].isVisible) {
				canMoveTo(player);
				energy = player.energy;
				actors[r].update();
				updateTargeting(actors[r]);
				updateEnemy(actors[r]);
				// Enemies and variant-10 targets within 70 pixels (4900 = 70 * 70) can be targeted
				// while a weapon is out; the first locked one becomes the target when none is, and
				// the break ends this loop, so the actors after it are not updated on that tick.
				if (actors[r].state == 20 || actors[r].variant == 10 || actors[r].state == 21 || actors[r].state == 22) {
					if (actors[r].isVisible) {
						if (weaponMode > 0 && distanceSq(actors[r]) < 4900) {
							if (actors[r].isLocked) {
								if (!anyTargeted) {
									actors[r].isTargeted = true;
									break;
								}
							} else {
								actors[r].isTargeted = false;
							}
						}
					} else {
						actors[r].isTargeted = false;
					}
				}
				// The player's death adds its effect one column to the right, hides the player and
				// opens the failure popup.
				if (actors[r].state == 0 && actors[r].energy <= 0) {
					addEffectAt(AnimatedSprite.TYPE_PLAYER_DEATH, actors[r].posX / tileW + 1, actors[r].posY / tileH, 1, -1);
					player.isVisible = false;
					setScreen(21);
				}
				// Other actors die once energy reaches 0: variant 10 uses the sprite effect in
				// sprites[1], and bosses in state 21 or 22 leave a boss death effect and a
				// teleporter at (18, 6) and set bossDefeated, which loadLevel reads to skip the
				// boss when the stage is entered again.
				if (actors[r].state != 0 && actors[r].energy <= 0 && !actors[r].wasHit && actors[r].state != 16) {
					actors[r].isVisible = false;
					if (actors[r].variant == 10) {
						addEffectSprite(1, actors[r].posX, actors[r].posY);
					} else if (actors[r].state != 21 && actors[r].state != 22) {
						addEffectAt(AnimatedSprite.TYPE_DEATH, actors[r].posX / tileW, actors[r].posY / tileH, 1, -1);
					} else {
						addEffectAt(AnimatedSprite.TYPE_BOSS_DEATH, actors[r].posX / tileW, actors[r].posY / tileH, 1, -1);
						addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 18, 6, 2, 5);
						bossDefeated = true;
					}
				}
			}
		}

		// 玩家操作
		if (!player.knockedRight && !player.knockedLeft) {
			// Only one action is taken per tick, in the order star, up, down, left, right, fire.
			// Direction keys are not cleared, so holding one moves the player every tick; star and
			// fire are cleared, so each press acts once.
			if (starDown) {
				clearKeys();
				if (hasGun) {
					if (weaponMode == 0) {
						weaponMode = 2;
					} else if (weaponMode == 2) {
						weaponMode = 0;
					}
					showNoGun = false;
				} else {
					showNoGun = true;
					weaponMode = 0;
				}
				// Switching weapon updates the standing animation to weaponMode * 4 + direction.
				player.setAnimation(weaponMode * 4 + player.direction);
				player.isAttacking = false;
			} else if (upDown) {
				player.setDirection((byte) 0);
				if (canMoveTo(player)) {
					movePlayer(0);
				}
				player.setAnimation(weaponMode * 4 + 0);
				player.isAttacking = false;
			} else if (downDown) {
				player.setDirection((byte) 1);
				if (canMoveTo(player)) {
					movePlayer(1);
				}
				player.setAnimation(weaponMode * 4 + 1);
				player.isAttacking = false;
			} else if (leftDown) {
				player.setDirection((byte) 2);
				if (canMoveTo(player)) {
					movePlayer(2);
				}
				player.setAnimation(weaponMode * 4 + 2);
				player.isAttacking = false;
			} else if (rightDown) {
				player.setDirection((byte) 3);
				if (canMoveTo(player)) {
					movePlayer(3);
				}
				player.setAnimation(weaponMode * 4 + 3);
				player.isAttacking = false;
			} else if (fireDown) {
				clearKeys();
				// Fire shoots when the player is not next to a talkable actor and a weapon is out.
				// isAttacking set here is applied in the next tick's enemy updates and then reset
				// by the no-key branch of that tick, so one press deals damage once per targeted
				// enemy.
				if (!player.inTalkRange) {
					// 开枪
					if (weaponMode > 0) {
						player.isAttacking = true;
						if (player.direction == 0) {
							player.setAnimation(weaponMode * 4 + 8);
							player.setFrame(1);
						} else if (player.direction == 1) {
							player.setAnimation(weaponMode * 4 + 9);
							player.setFrame(1);
						} else if (player.direction == 2) {
							player.setAnimation(weaponMode * 4 + 10);
							player.setFrame(1);
						} else if (player.direction == 3) {
							player.setAnimation(weaponMode * 4 + 11);
							player.setFrame(1);
						}
					}
				} else if (talkId == 7) {
					// 对话
					if (hasGun) {
						// Talking with talkId 7 alternates two lines and toggles hasGun, so the
						// player gets the gun and talking again gives it back; talkId 18 works the
						// same way.
						startDialog(talkId, 1);
					} else {
						startDialog(talkId, 0);
					}
					hasGun = !hasGun;
				} else if (talkId == 8) {
					// talkId 8 and 15 hand over the key; talkId 14 only picks its line by whether
					// the key is held.
					if (hasKey) {
						startDialog(talkId, 1);
					} else {
						startDialog(talkId, 0);
					}
					hasKey = true;
				} else if (talkId == 14) {
					if (hasKey) {
						startDialog(talkId, 0);
					} else {
						startDialog(talkId, 1);
					}
				} else if (talkId == 15) {
					startDialog(talkId, 0);
					hasKey = true;
				} else if (talkId == 18) {
					if (hasGun) {
						startDialog(talkId, 1);
					} else {
						startDialog(talkId, 0);
					}
					hasGun = !hasGun;
				} else {
					startDialog(talkId, 0);
				}
			} else {
				player.setFrame(0);
				player.isAttacking = false;
			}
		} else {
			// 被击退
			if (player.knockedRight) {
				// While knocked back the player steps sideways each tick, checked by canBePushed,
				// which tests only objects and walls, until knockbackTimer runs out; busy is
				// cleared then.
				player.isKnockedBack = true;
				player.setAnimation(12);
				player.setFrame(1);
				facingRight = true;
				player.setDirection((byte) 3);
				if (canBePushed(player)) {
					movePlayer(3);
				}
			}
			if (player.knockedLeft) {
				player.isKnockedBack = true;
				player.setAnimation(13);
				player.setFrame(1);
				facingRight = false;
				player.setDirection((byte) 2);
				if (canBePushed(player)) {
					movePlayer(2);
				}
			}
			player.knockbackTimer--;
			if (player.knockbackTimer <= 0) {
				player.isKnockedBack = false;
				player.knockedRight = false;
				player.knockedLeft = false;
				busy = false;
			}
		}
	}

	/**
	 * 计算角色与玩家之间距离的平方
	 * @param other 目标角色
	 * @return 距离的平方
	 */
	public int distanceSq(Actor other) {
		// The squared distance avoids a square root; callers compare it with squared ranges such
		// as 4900 (70 pixels), 6400 (80) and 10000 (100).
		return (other.posX - player.posX) * (other.posX - player.posX) + (other.posY - player.posY) * (other.posY - player.posY);
	}

	/**
	 * Runs the AI for one actor on each tick. Regular enemies (state 20) and bosses (21 and 22)
	 * share the detection, chase and attack rules; states 22, 11 and 13 add boss patterns that
	 * move minions kept in fixed actor slots. aiPhase and aiSubPhase are canvas fields shared by
	 * every actor that runs a pattern, and loadLevel starts aiPhase at -1.
	 */
	public void updateEnemy(Actor enemy) {
		// A targeted variant-10 actor loses player.attack on each tick the player is attacking.
		if (enemy.variant == 10 && enemy.isVisible && enemy.isTargeted && player.isAttacking) {
			enemy.energy -= player.attack;
		}

		// 普通敌人
		if (enemy.state == 20 && enemy.isVisible) {
			// Within 80 pixels the enemy stops walking and turns aggressive if the player is in
			// the quarter it faces; facing left (2) that needs the player to the left with |dx| >=
			// |dy|.
			if (distanceSq(enemy) < 6400) {
				enemy.isMoving = false;
				if (enemy.direction == 0) {
					if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY) && enemy.posY > player.posY) {
						enemy.isAggressive = true;
					}
				} else if (enemy.direction == 1) {
					if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY) && enemy.posY <= player.posY) {
						enemy.isAggressive = true;
					}
				} else if (enemy.direction == 2) {
					if (Math.abs(enemy.posX - player.posX) >= Math.abs(enemy.posY - player.posY) && enemy.posX > player.posX) {
						enemy.isAggressive = true;
					}
				} else if (enemy.direction == 3) {
					if (Math.abs(enemy.posX - player.posX) >= Math.abs(enemy.posY - player.posY) && enemy.posX <= player.posX) {
						enemy.isAggressive = true;
					}
				} else {
					enemy.isAggressive = false;
				}
			} else {
				// Between 80 and 100 pixels an aggressive enemy keeps walking in its direction
				// while the way is clear; beyond 100 it gives up.
				if (enemy.isAggressive && canMoveTo(enemy)) {
					enemy.moveAlongDirection();
					enemy.isMoving = true;
					enemy.isAttacking = false;
				}
				if (distanceSq(enemy) > 10000) {
					// 玩家走远后放弃追击
					enemy.isAggressive = false;
					enemy.isMoving = false;
				}
			}
			if (enemy.isAggressive && !enemy.isMoving) {
				// A standing aggressive enemy attacks on ticks where frameTick is a multiple of
				// 10, about twice a second, and turns toward the player. Example: enemy at (50,
				// 50) and player at (80, 60): the enemy is to the left and |dx| 30 >= |dy| 10, so
				// it faces right (3).
				if (frameTick % 10 == 0) {
					enemy.isAttacking = true;
				}
				if (enemy.posX < player.posX) {
					if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY)) {
						if (enemy.posY > player.posY) {
							enemy.direction = 0;
						} else {
							enemy.direction = 1;
						}
					} else {
						enemy.direction = 3;
					}
				} else if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY)) {
					if (enemy.posY > player.posY) {
						enemy.direction = 0;
					} else {
						enemy.direction = 1;
					}
				} else {
					enemy.direction = 2;
				}
			}

			// 未发现玩家时轮流看向四个方向
			if (stageId != 5 && stageId != 6 && !enemy.isAggressive) {
				// Idle enemies turn every 40 ticks through up, left, down and right, a 160-tick
				// cycle; stages 5 and 6 skip this, so their enemies keep the facing they were
				// placed with.
				if (frameTick / 40 % 4 == 0) {
					enemy.direction = 0;
				} else if (frameTick / 40 % 4 == 1) {
					enemy.direction = 2;
				} else if (frameTick / 40 % 4 == 2) {
					enemy.direction = 1;
				} else if (frameTick / 40 % 4 == 3) {
					enemy.direction = 3;
				}
			}
			if (enemy.isAttacking) {
				// An attack lands in full on the tick it is flagged, and isHurt drives the HUD
				// flash. Attack animations are 12 to 15 by direction; standing uses 0 to 3 when
				// idle and 4 to 7 when alert.
				player.energy -= enemy.attack;
				player.isHurt = true;
				if (enemy.direction == 0) {
					enemy.setAnimation(12);
					enemy.setFrame(1);
				} else if (enemy.direction == 1) {
					enemy.setAnimation(13);
					enemy.setFrame(1);
				} else if (enemy.direction == 2) {
					enemy.setAnimation(14);
					enemy.setFrame(1);
				} else if (enemy.direction == 3) {
					enemy.setAnimation(15);
					enemy.setFrame(1);
				}
				enemy.isAttacking = false;
			} else if (enemy.direction == 0) {
				enemy.setAnimation(enemy.isAggressive ? 4 : 0);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			} else if (enemy.direction == 1) {
				enemy.setAnimation(enemy.isAggressive ? 5 : 1);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			} else if (enemy.direction == 2) {
				enemy.setAnimation(enemy.isAggressive ? 6 : 2);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			} else if (enemy.direction == 3) {
				enemy.setAnimation(enemy.isAggressive ? 7 : 3);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			}

			// 被玩家击中
			if (enemy.isTargeted && player.isAttacking) {
				// A hit also makes the enemy aggressive and shows its HP bar; weaponMode 1 uses
				// player.attack and 2 uses player.gunDamage.
				enemy.isAggressive = true;
				enemy.showHpBar = true;
				if (weaponMode == 1) {
					enemy.energy -= player.attack;
				}
				if (weaponMode == 2) {
					enemy.energy -= player.gunDamage;
				}
			}
		}

		// BOSS
		if ((enemy.state == 21 || enemy.state == 22) && enemy.isVisible) {
			// Bosses follow the same rules as regular enemies, with alert animations 8 to 11 and
			// attack animations 16 to 19.
			if (distanceSq(enemy) < 6400) {
				enemy.isMoving = false;
				if (enemy.direction == 0) {
					if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY) && enemy.posY > player.posY) {
						enemy.isAggressive = true;
					}
				} else if (enemy.direction == 1) {
					if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY) && enemy.posY <= player.posY) {
						enemy.isAggressive = true;
					}
				} else if (enemy.direction == 2) {
					if (Math.abs(enemy.posX - player.posX) >= Math.abs(enemy.posY - player.posY) && enemy.posX > player.posX) {
						enemy.isAggressive = true;
					}
				} else if (enemy.direction == 3) {
					if (Math.abs(enemy.posX - player.posX) >= Math.abs(enemy.posY - player.posY) && enemy.posX <= player.posX) {
						enemy.isAggressive = true;
					}
				} else {
					enemy.isAggressive = false;
				}
			} else {
				if (enemy.isAggressive && canMoveTo(enemy)) {
					enemy.moveAlongDirection();
					enemy.isMoving = true;
					enemy.isAttacking = false;
				}
				if (distanceSq(enemy) > 10000) {
					enemy.isAggressive = false;
					enemy.isMoving = false;
				}
			}
			if (enemy.isAggressive && !enemy.isMoving) {
				if (frameTick % 10 == 0) {
					enemy.isAttacking = true;
				}
				if (enemy.posX < player.posX) {
					if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY)) {
						if (enemy.posY > player.posY) {
							enemy.direction = 0;
						} else {
							enemy.direction = 1;
						}
					} else {
						enemy.direction = 3;
					}
				} else if (Math.abs(enemy.posX - player.posX) < Math.abs(enemy.posY - player.posY)) {
					if (enemy.posY > player.posY) {
						enemy.direction = 0;
					} else {
						enemy.direction = 1;
					}
				} else {
					enemy.direction = 2;
				}
			}
			if (enemy.isAttacking) {
				player.energy -= enemy.attack;
				player.isHurt = true;
				if (enemy.direction == 0) {
					enemy.setAnimation(16);
					enemy.setFrame(1);
				} else if (enemy.direction == 1) {
					enemy.setAnimation(17);
					enemy.setFrame(1);
				} else if (enemy.direction == 2) {
					enemy.setAnimation(18);
					enemy.setFrame(1);
				} else if (enemy.direction == 3) {
					enemy.setAnimation(19);
					enemy.setFrame(1);
				}
				enemy.isAttacking = false;
			} else if (enemy.direction == 0) {
				enemy.setAnimation(enemy.isAggressive ? 8 : 0);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			} else if (enemy.direction == 1) {
				enemy.setAnimation(enemy.isAggressive ? 9 : 1);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			} else if (enemy.direction == 2) {
				enemy.setAnimation(enemy.isAggressive ? 10 : 2);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			} else if (enemy.direction == 3) {
				enemy.setAnimation(enemy.isAggressive ? 11 : 3);
				if (!enemy.isMoving) {
					enemy.setFrame(0);
				}
			}
			if (enemy.isTargeted && player.isAttacking) {
				enemy.isAggressive = true;
				enemy.showHpBar = true;
				if (weaponMode == 1) {
					enemy.energy -= player.attack;
				}
				if (weaponMode == 2) {
					enemy.energy -= player.gunDamage;
				}
			}
		}

		// 召唤一排小怪横穿地图的BOSS
		if (enemy.state == 22) {
			// Minions in slots 1 to 6 march in their set direction each tick and are hidden once
			// fully outside the map.
			for (int i = 0; i < 6; i++) {
				if (inMapBounds(actors[i + 1])) {
					actors[i + 1].moveAlongDirection();
				} else {
					actors[i + 1].isVisible = false;
				}
			}
			// aiPhase -1, set by loadLevel, puts the boss into animation 10; while animation 10
			// shows, the boss rests with aiPhase at 0, and only a hit wakes it.
			if (aiPhase == -1) {
				enemy.setAnimation(10);
				aiSubPhase = 0;
			}
			if (enemy.animationId == 10) {
				aiPhase = 0;
				enemy.isResting = true;
			}
			if (enemy.wasHit) {
				enemy.isResting = false;
				enemy.wasHit = false;
			}
			if (!enemy.isResting) {
				if (aiSubPhase == 0) {
					// Sub-phase 0: ticks 1 to 40 hold animation 8, ticks 41 to 100 walk left to
					// column 1 and launch minions, and ticks 101 to 240 walk back to column 9,
					// where the boss rests and moves to sub-phase 1.
					aiPhase++;
					if (aiPhase <= 40) {
						enemy.setAnimation(8);
					}
					if (aiPhase > 40 && aiPhase <= 100) {
						if (enemy.posX > 1 * tileW) {
							enemy.facingLeft = true;
							enemy.setDirection((byte) 2);
							enemy.moveAlongDirection();
							enemy.setAnimation(2);
						}
						if (enemy.posX <= 1 * tileW) {
							enemy.setAnimation(7);
							if (!enemy.burstStarted) {
								enemy.burstCount = 20;
								enemy.burstStarted = true;
							}
							// burstCount counts down from 20 once the boss reaches the edge and
							// keeps going below 0, so the column is launched once per visit;
							// burstStarted is cleared when the boss gets back to the centre.
							enemy.burstCount--;
							if (enemy.burstCount == 0) {
								// Six minions line up at column 2 on rows 7, 9 and so on up to 17,
								// facing right; then the slot picked by RenderUtil.randomInt(1, 6)
								// is hidden to leave a gap.
								int[] yy = {7, 9, 11, 13, 15, 17};
								for (int j = 0; j < 6; j++) {
									actors[j + 1].posX = 2 * tileW;
									actors[j + 1].posY = yy[j] * tileH;
									actors[j + 1].setAnimation(0);
									actors[j + 1].isVisible = true;
									actors[j + 1].setDirection((byte) 3);
								}
								actors[RenderUtil.randomInt(1, 6)].isVisible = false;
							}
						}
					}
					if (aiPhase > 100 && aiPhase <= 240) {
						if (enemy.posX < 9 * tileW) {
							enemy.facingLeft = false;
							enemy.setDirection((byte) 3);
							enemy.moveAlongDirection();
							enemy.setAnimation(3);
						}
						if (enemy.posX >= 9 * tileW) {
							enemy.setAnimation(10);
							aiSubPhase++;
							enemy.burstStarted = false;
						}
					}
				} else if (aiSubPhase == 1) {
					// Sub-phase 1 mirrors sub-phase 0: walk right to column 18, launch a column
					// from column 17 moving left, then return to column 9 and rest with sub-phase
					// 0.
					aiPhase++;
					if (aiPhase <= 40) {
						enemy.setAnimation(8);
					}
					if (aiPhase > 40 && aiPhase <= 100) {
						if (enemy.posX < 18 * tileW) {
							enemy.facingLeft = false;
							enemy.setDirection((byte) 3);
							enemy.moveAlongDirection();
							enemy.setAnimation(3);
						}
						if (enemy.posX >= 18 * tileW) {
							enemy.setAnimation(6);
							if (!enemy.burstStarted) {
								enemy.burstCount = 20;
								enemy.burstStarted = true;
							}
							enemy.burstCount--;
							if (enemy.burstCount == 0) {
								int[] yy = {7, 9, 11, 13, 15, 17};
								for (int j = 0; j < 6; j++) {
									actors[j + 1].posX = 17 * tileW;
									actors[j + 1].posY = yy[j] * tileH;
									actors[j + 1].setAnimation(1);
									actors[j + 1].isVisible = true;
									actors[j + 1].setDirection((byte) 2);
								}
								actors[RenderUtil.randomInt(1, 6)].isVisible = false;
							}
						}
					}
					if (aiPhase > 100 && aiPhase <= 240) {
						if (enemy.posX > 9 * tileW) {
							enemy.facingLeft = true;
							enemy.setDirection((byte) 2);
							enemy.moveAlongDirection();
							enemy.setAnimation(2);
						}
						if (enemy.posX <= 9 * tileW) {
							enemy.setAnimation(10);
							aiSubPhase = 0;
							enemy.burstStarted = false;
						}
					}
				}
			}
		}

		// 在玩家周围召唤小怪的BOSS
		if (enemy.state == 11) {
			// 小怪动画播放完后隐藏
			for (int i = 0; i < 7; i++) {
				// A minion hides as soon as its animation reaches the last frame, with frameIndex
				// reset for the next burst; slots 1 to 7 are used.
				if (actors[i + 1].animator.frameIndex % actors[i + 1].animator.getSequenceLength() >= actors[i + 1].animator.getSequenceLength() - 1) {
					actors[i + 1].animator.frameIndex = 0;
					actors[i + 1].isVisible = false;
				}
			}
			if (aiPhase == -1) {
				enemy.setAnimation(10);
				aiSubPhase = 0;
			}
			if (enemy.animationId == 10) {
				aiPhase = 0;
				enemy.isResting = true;
			}
			if (enemy.wasHit) {
				enemy.isResting = false;
				enemy.wasHit = false;
			}
			if (!enemy.isResting) {
				if (aiSubPhase == 0) {
					aiPhase++;
					if (aiPhase <= 40) {
						enemy.setAnimation(8);
					}
					if (aiPhase > 40 && aiPhase <= 100) {
						if (enemy.posX > 1 * tileW) {
							enemy.facingLeft = true;
							enemy.setDirection((byte) 2);
							enemy.moveAlongDirection();
							enemy.setAnimation(2);
						}
						if (enemy.posX <= 1 * tileW) {
							enemy.setAnimation(7);
							if (!enemy.burstStarted) {
								enemy.burstCount = 20;
								enemy.burstStarted = true;
							}
							enemy.burstCount--;
							if (enemy.burstCount == 0) {
								// Seven minions appear around the player at offsets (0, 0), (±40,
								// 0) and (±20, ±20), and one random slot is hidden.
								int[] x = {0, 40, -40, 20, -20, 20, -20};
								int[] y = {0, 0, 0, 20, 20, -20, -20};
								for (int j = 0; j < 7; j++) {
									actors[j + 1].posX = player.posX + x[j];
									actors[j + 1].posY = player.posY + y[j];
									actors[j + 1].setAnimation(0);
									actors[j + 1].isVisible = true;
									actors[j + 1].setDirection((byte) 3);
								}
								actors[RenderUtil.randomInt(1, 7)].isVisible = false;
							}
						}
					}
					if (aiPhase > 100 && aiPhase <= 240) {
						if (enemy.posX < 9 * tileW) {
							enemy.facingLeft = false;
							enemy.setDirection((byte) 3);
							enemy.moveAlongDirection();
							enemy.setAnimation(3);
						}
						if (enemy.posX >= 9 * tileW) {
							enemy.setAnimation(10);
							aiSubPhase++;
							enemy.burstStarted = false;
						}
					}
				} else if (aiSubPhase == 1) {
					aiPhase++;
					if (aiPhase <= 40) {
						enemy.setAnimation(8);
					}
					if (aiPhase > 40 && aiPhase <= 100) {
						if (enemy.posX < 18 * tileW) {
							enemy.facingLeft = false;
							enemy.setDirection((byte) 3);
							enemy.moveAlongDirection();
							enemy.setAnimation(3);
						}
						if (enemy.posX >= 18 * tileW) {
							enemy.setAnimation(6);
							if (!enemy.burstStarted) {
								enemy.burstCount = 20;
								enemy.burstStarted = true;
							}
							enemy.burstCount--;
							if (enemy.burstCount == 0) {
								int[] x = {0, 40, -40, 20, -20, 20, -20};
								int[] y = {0, 0, 0, 20, 20, -20, -20};
								for (int j = 0; j < 7; j++) {
									actors[j + 1].posX = player.posX + x[j];
									actors[j + 1].posY = player.posY + y[j];
									actors[j + 1].setAnimation(0);
									actors[j + 1].isVisible = true;
									actors[j + 1].setDirection((byte) 3);
								}
								actors[RenderUtil.randomInt(1, 7)].isVisible = false;
							}
						}
					}
					if (aiPhase > 100 && aiPhase <= 240) {
						if (enemy.posX > 9 * tileW) {
							enemy.facingLeft = true;
							enemy.setDirection((byte) 2);
							enemy.moveAlongDirection();
							enemy.setAnimation(2);
						}
						if (enemy.posX <= 9 * tileW) {
							enemy.setAnimation(10);
							aiSubPhase = 0;
							enemy.burstStarted = false;
						}
					}
				}
			}
		}

		// 追击玩家并召唤小怪的BOSS
		if (enemy.state == 13) {
			// This boss's column minions use slots 7 to 12, apart from the escort slots 1 to 4 it
			// uses later.
			for (int i = 0; i < 6; i++) {
				if (inMapBounds(actors[i + 7])) {
					actors[i + 7].moveAlongDirection();
				} else {
					actors[i + 7].isVisible = false;
				}
			}
			if (aiPhase == -1) {
				enemy.setAnimation(10);
				aiSubPhase = 0;
			}
			if (enemy.animationId == 10) {
				aiPhase = 0;
				enemy.isResting = true;
			}
			if (enemy.wasHit) {
				enemy.isResting = false;
				enemy.wasHit = false;
			}
			if (!enemy.isResting && aiSubPhase == 0) {
				// The sub-phase stays 0 for this boss: a column at tick 40, a chase until tick
				// 150, escorts until 170, then rest.
				aiPhase++;
				if (aiPhase <= 40) {
					enemy.setAnimation(8);
					if (aiPhase == 40) {
						int[] yy = {7, 9, 11, 13, 15, 17};
						for (int j = 0; j < 6; j++) {
							actors[j + 7].posX = 2 * tileW;
							actors[j + 7].posY = yy[j] * tileH;
							actors[j + 7].setAnimation(0);
							actors[j + 7].isVisible = true;
							actors[j + 7].setDirection((byte) 3);
						}
						// 留出两个相邻的空位
						int xxx = RenderUtil.randomInt(7, 12);
						// Two adjacent slots are hidden for a wider gap; when the pick is 12 the
						// pair is 11 and 12, so it stays inside slots 7 to 12.
						lastPickedSlot = xxx;
						if (xxx == 12) {
							actors[xxx].isVisible = false;
							actors[xxx - 1].isVisible = false;
						} else {
							actors[xxx].isVisible = false;
							actors[xxx + 1].isVisible = false;
						}
					}
				}
				if (aiPhase > 40 && aiPhase <= 150) {
					// While chasing, the hit box is 32 by 16 and the boss steps on each axis where
					// it is more than half the player's width or height away, so it can move
					// diagonally.
					enemy.width = 32;
					enemy.height = 16;
					if (enemy.posX > player.posX + player.width / 2) {
						enemy.facingLeft = true;
						enemy.setDirection((byte) 2);
						enemy.moveAlongDirection();
						enemy.setAnimation(12);
					} else if (enemy.posX < player.posX - player.width / 2) {
						enemy.facingLeft = false;
						enemy.setDirection((byte) 3);
						enemy.moveAlongDirection();
						enemy.setAnimation(12);
					}
					if (enemy.posY > player.posY + player.height / 2) {
						enemy.facingUp = true;
						enemy.setDirection((byte) 0);
						enemy.moveAlongDirection();
						enemy.setAnimation(12);
					} else if (enemy.posY < player.posY - player.height / 2) {
						enemy.facingUp = false;
						enemy.setDirection((byte) 1);
						enemy.moveAlongDirection();
						enemy.setAnimation(12);
					}
				}
				if (aiPhase > 150 && aiPhase <= 170) {
					// Offsets are drawn once at tick 151: one escort at least 40 pixels left, one
					// at least 40 right, one at least 30 above and one at least 30 below, each
					// with RenderUtil.randomInt(0, 20) added; they follow the boss for 20 ticks.
					if (aiPhase == 151) {
						xOffsetArr[0] = -(40 + RenderUtil.randomInt(0, 20));
						xOffsetArr[1] = 40 + RenderUtil.randomInt(0, 20);
						xOffsetArr[2] = 0 + RenderUtil.randomInt(0, 20);
						xOffsetArr[3] = 0 + RenderUtil.randomInt(0, 20);
						yOffsetArr[0] = 0;
						yOffsetArr[1] = 0;
						yOffsetArr[2] = -(30 + RenderUtil.randomInt(0, 20));
						yOffsetArr[3] = 30 + RenderUtil.randomInt(0, 20);
					}
					enemy.setAnimation(8);
					for (int i = 0; i < 4; i++) {
						actors[1 + i].isVisible = true;
						actors[1 + i].setAnimation(0);
						actors[1 + i].posX = enemy.posX + xOffsetArr[i];
						actors[1 + i].posY = enemy.posY + yOffsetArr[i];
					}
				}
				// After tick 170 the box goes back to 50 by 20, slots 1 to 6 are hidden, and
				// animation 10 sends the boss to rest on the next tick.
				if (aiPhase > 170) {
					enemy.width = 50;
					enemy.height = 20;
					enemy.setAnimation(10);
					for (int i = 0; i < 6; i++) {
						actors[1 + i].isVisible = false;
					}
				}
			}
		}
	}

	/**
	 * 载入关卡：图片、精灵、地图和角色
	 */
	private void loadLevel() {
		// Builds a level within one tick after setScreenState(7) has zeroed actorCount and
		// effectCount: clear the arrays, load UI images and the stage's sprites, load the map, add
		// the player to slot 0, restore a save if asked, place the stage's actors and effects, and
		// walk the player to the start cell. bumpProgress repaints the bar between steps.
		weaponMode = 0;
		stageKills = 0;
		stageScore = 0;
		aiPhase = -1;
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		bumpProgress();
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		bumpProgress();
		// Run statistics are reset for a new game or a restored one.
		if (newGameFlag || restoring) {
			runScore = 0;
			runKills = 0;
			runShots = 0;
			runHits = 0;
		}
		flagImages = new Image[2];
		if (flagImages[0] == null) {
			flagImages[0] = RenderUtil.loadImage("/ui/flag.png");
		}
		if (flagImages[1] == null) {
			flagImages[1] = RenderUtil.loadImage("/ui/flag1.png");
		}
		fingerImages = new Image[2];
		// The finger image for the direction hints is only needed on stage 1, where the tutorial
		// runs.
		if (stageId == 1 && fingerImages[0] == null) {
			fingerImages[0] = RenderUtil.loadImage("/ui/finger0.png");
		}
		if (fingerImages[1] == null) {
			fingerImages[1] = RenderUtil.loadImage("/ui/finger1.png");
		}
		talkImages = new Image[2];
		if (talkImages[1] == null) {
			talkImages[1] = RenderUtil.loadImage("/ui/talk1.png");
		}
		lifeImages = new Image[2];
		if (lifeImages[0] == null) {
			lifeImages[0] = RenderUtil.loadImage("/ui/life0.png");
		}
		if (lifeImages[1] == null) {
			lifeImages[1] = RenderUtil.loadImage("/ui/life1.png");
		}
		bumpProgress();
		if (pointerImage == null) {
			pointerImage = RenderUtil.loadImage("/spr/x.png");
		}
		weaponImages = new Image[2];
		if (weaponImages[1] == null) {
			weaponImages[1] = RenderUtil.loadImage("/ui/w1.png");
		}
		if (stageId == 1) {
			// All tutorial steps count as done unless the tutorial is active, in which case all of
			// them are reset.
			for (int i = 0; i < tutorialFlags.length; i++) {
				tutorialFlags[i] = 1;
			}
			if (inTutorial) {
				for (int i = 0; i < tutorialFlags.length; i++) {
					tutorialFlags[i] = 0;
				}
			}
			// addEnemy takes its sprite from sprites[type + 10], so type 1 uses sprites[11], 5
			// uses [15], 20 uses [30], 21 uses [31] and 22 uses [32], and the player uses
			// sprites[10]; each sprite an enemy needs has to be loaded here for its stage.
			sprites[1] = new SpriteX("/spr/boom.sprite", "/spr/boom.png");
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
			sprites[11] = new SpriteX("/spr/dasha.sprite", "/spr/dasha.png");
			sprites[15] = new SpriteX("/spr/jz3.sprite", "/spr/jz3.png");
		}
		if (stageId == 2) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
		}
		if (stageId == 3) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
			sprites[30] = new SpriteX("/spr/s0.sprite", "/spr/enemy0.png");
		}
		if (stageId == 4) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
		}
		if (stageId == 5) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
			sprites[30] = new SpriteX("/spr/s0.sprite", "/spr/enemy0.png");
		}
		if (stageId == 6) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
			sprites[31] = new SpriteX("/spr/s0.sprite", "/spr/boss1.png");
		}
		if (stageId == 8) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
		}
		if (stageId == 9) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
		}
		if (stageId == 10) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
			sprites[30] = new SpriteX("/spr/s0.sprite", "/spr/enemy0.png");
		}
		if (stageId == 11) {
			sprites[10] = new SpriteX("/spr/s0.sprite", "/spr/s0.png");
			sprites[32] = new SpriteX("/spr/s0.sprite", "/spr/boss1.png");
		}
		bumpProgress();
		buttonImages = new Image[3];
		if (buttonImages[0] == null) {
			buttonImages[0] = RenderUtil.loadImage("/ui/b0.png");
		}
		if (buttonImages[1] == null) {
			buttonImages[1] = RenderUtil.loadImage("/ui/b1.png");
		}
		if (buttonImages[2] == null) {
			buttonImages[2] = RenderUtil.loadImage("/ui/bn.png");
		}
		bumpProgress();
		panelImages = new Image[3];
		for (int i = 0; i < panelImages.length; i++) {
			if (panelImages[i] == null) {
				panelImages[i] = RenderUtil.loadImage("/ui/k" + i + ".png");
			}
		}
		bumpProgress();
		effectImages = new Image[5];
		if (effectImages[0] == null) {
			effectImages[0] = RenderUtil.loadImage("/other/e0.png");
		}
		// effectImages is indexed by effect type - 10; e1 and e3 are loaded for stages 3, 5, 6, 10
		// and 11, and e4 for 6 and 11.
		if (stageId == 3 || stageId == 5 || stageId == 10 || stageId == 11 || stageId == 6) {
			if (effectImages[1] == null) {
				effectImages[1] = RenderUtil.loadImage("/other/e1.png");
			}
			if (effectImages[3] == null) {
				effectImages[3] = RenderUtil.loadImage("/other/e3.png");
			}
		}
		if (effectImages[2] == null) {
			effectImages[2] = RenderUtil.loadImage("/other/e2.png");
		}
		if ((stageId == 6 || stageId == 11) && effectImages[4] == null) {
			effectImages[4] = RenderUtil.loadImage("/other/e4.png");
		}
		bumpProgress();
		// The map must load before anything is placed, because tileW and tileH come from it and
		// the add methods and scrollTo multiply by them; loadMap also puts the camera at 0, 0.
		loadMap(mapFiles[stageId], tileFiles[stageId]);
		bumpProgress();
		player = new Actor(0, sprites[10]);
		actors[actorCount++] = player;
		if (restoring) {
			// loadGame runs again now that player exists, so the saved player energy is applied. A
			// tutorial step left at 0 brings the tutorial back from cell (2, 28); a stage 1 save
			// without it starts at (13, 13).
			loadGame();
			for (int i = 0; i < tutorialFlags.length; i++) {
				if (tutorialFlags[i] == 0) {
					inTutorial = true;
				}
			}
			if (inTutorial) {
				for (int i = 0; i < tutorialFlags.length; i++) {
					tutorialFlags[i] = 0;
				}
			}
			if (inTutorial) {
				startX = 2;
				startY = 28;
			} else if (stageId == 1) {
				startX = 13;
				startY = 13;
			}
			restoring = false;
		}
		if (stageId == 1) {
			// Stage 1 uses fixed positions; the object at (4, 18) exists only during the tutorial.
			addEnemy(1, (byte) 2, 25, 2);
			addEnemy(5, (byte) 2, 19, 28);
			addEnemy(5, (byte) 2, 33, 24);
			addObjectCentered(1, (byte) 3, 18, 23);
			addObjectCentered(1, (byte) 2, 29, 18);
			addObject(3, (byte) 2, 23, 16);
			addObject(4, (byte) 2, 17, 19);
			addObject(5, (byte) 2, 26, 28);
			addObject(5, (byte) 3, 2, 32);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 25, 10, 2, 5);
			addObjectCentered(7, (byte) 2, 26, 15);
			addObjectCentered(8, (byte) 2, 10, 11);
			addObjectCentered(9, (byte) 2, 8, 21);
			if (inTutorial) {
				addObject(10, (byte) 2, 4, 18);
			}
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 19, 1, -1);
		}
		if (stageId == 2) {
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 5, 1, -1);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 5, 4, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 12, 4, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 19, 4, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 10, 20, 2, 5);
			// Stage 2 places objects wherever the object layer holds codes 1 and 6; stage 3 places
			// enemies on codes 24, 29 and 30, facing 1, 2 and 3.
			for (int i = 0; i < mapCols; i++) {
				for (int j = 0; j < mapRows; j++) {
					if (objectLayer[i][j] == 1) {
						addObjectCentered(12, (byte) 2, i, j);
					}
				}
			}
			for (int i = 0; i < mapCols; i++) {
				for (int j = 0; j < mapRows; j++) {
					if (objectLayer[i][j] == 6) {
						addObjectCentered(13, (byte) 2, i, j);
					}
				}
			}
			addObjectCentered(14, (byte) 2, 12, 9);
			addObjectCentered(11, (byte) 2, 12, 8);
		}
		if (stageId == 3) {
			addEffectAt(AnimatedSprite.TYPE_HEAL, 39, 32, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 1, 13, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 1, 4, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 39, 13, 1, -1);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 4, 31, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 34, 4, 2, 5);
			for (int i = 0; i < mapCols; i++) {
				for (int j = 0; j < mapRows; j++) {
					if (objectLayer[i][j] == 24) {
						addEnemy(20, (byte) 1, i, j);
					}
				}
				for (int j = 0; j < mapRows; j++) {
					if (objectLayer[i][j] == 29) {
						addEnemy(20, (byte) 2, i, j);
					}
				}
				for (int j = 0; j < mapRows; j++) {
					if (objectLayer[i][j] == 30) {
						addEnemy(20, (byte) 3, i, j);
					}
				}
			}
		}
		if (stageId == 4) {
			addEffectAt(AnimatedSprite.TYPE_HEAL, 15, 15, 1, -1);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 10, 20, 2, 5);
			addObjectCentered(17, (byte) 2, 1, 6);
			addObjectCentered(17, (byte) 2, 1, 11);
			addObjectCentered(17, (byte) 2, 1, 16);
			addObjectCentered(17, (byte) 3, 18, 6);
			addObjectCentered(17, (byte) 3, 18, 11);
			addObjectCentered(17, (byte) 3, 18, 16);
			addObjectCentered(16, (byte) 2, 5, 4);
			addObjectCentered(16, (byte) 2, 10, 4);
			addObjectCentered(16, (byte) 2, 15, 4);
			addObjectCentered(15, (byte) 2, 6, 8);
			addObjectCentered(15, (byte) 3, 14, 15);
			addObjectCentered(15, (byte) 2, 6, 15);
			addObjectCentered(15, (byte) 3, 14, 8);
			addObjectCentered(18, (byte) 3, 10, 10);
			addObjectCentered(19, (byte) 2, 4, 6);
		}
		if (stageId == 5) {
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 5, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 18, 1, -1);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 10, 20, 2, 5);
			addObjectCentered(20, (byte) 2, 6, 10);
			addObjectCentered(21, (byte) 2, 2, 8);
			addObjectCentered(21, (byte) 2, 3, 7);
			addObjectCentered(21, (byte) 2, 2, 10);
			addObjectCentered(21, (byte) 2, 2, 12);
			addObjectCentered(21, (byte) 3, 10, 8);
			addObjectCentered(21, (byte) 3, 9, 7);
			addObjectCentered(21, (byte) 3, 10, 10);
			addObjectCentered(21, (byte) 3, 10, 12);
			addObjectCentered(13, (byte) 2, 0, 5);
			addObjectCentered(13, (byte) 2, 0, 10);
			addObjectCentered(13, (byte) 2, 0, 15);
			addObjectCentered(13, (byte) 2, 19, 5);
			addObjectCentered(13, (byte) 2, 19, 10);
			addObjectCentered(13, (byte) 2, 19, 15);
			addObjectCentered(22, (byte) 2, 16, 5);
			// Stage 5's enemies are present only until the key has been taken.
			if (!hasKey) {
				addEnemy(20, (byte) 3, 12, 9);
				addEnemy(20, (byte) 1, 16, 11);
				addEnemy(20, (byte) 2, 19, 11);
				addEnemy(20, (byte) 3, 12, 13);
				addEnemy(20, (byte) 1, 16, 15);
				addEnemy(20, (byte) 2, 19, 15);
			}
		}
		if (stageId == 6) {
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 6, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 16, 1, -1);
			// bossDefeated decides whether stage 6 shows the exit teleporter or the boss; stage 11
			// does the same.
			if (bossDefeated) {
				addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 18, 6, 2, 5);
			}
			addObjectCentered(20, (byte) 2, 6, 10);
			addObjectCentered(21, (byte) 2, 2, 8);
			addObjectCentered(21, (byte) 2, 2, 10);
			addObjectCentered(21, (byte) 2, 2, 12);
			addObjectCentered(21, (byte) 3, 10, 8);
			addObjectCentered(21, (byte) 3, 10, 10);
			addObjectCentered(21, (byte) 3, 10, 12);
			addObjectCentered(13, (byte) 2, 0, 10);
			addObjectCentered(13, (byte) 2, 0, 15);
			addObjectCentered(13, (byte) 2, 19, 10);
			addObjectCentered(13, (byte) 2, 19, 15);
			if (!bossDefeated) {
				addEnemy(21, (byte) 1, 16, 7);
			}
		}
		if (stageId == 8) {
			addObjectCentered(24, (byte) 2, 11, 5);
			addObjectCentered(24, (byte) 2, 19, 5);
			addObjectCentered(24, (byte) 2, 11, 18);
			addObjectCentered(24, (byte) 2, 19, 18);
			addObjectCentered(25, (byte) 2, 13, 5);
			addObjectCentered(25, (byte) 2, 17, 5);
			addObjectCentered(23, (byte) 2, 7, 12);
			addObjectCentered(23, (byte) 2, 23, 12);
			addObjectCentered(26, (byte) 2, 18, 15);
			addObjectCentered(13, (byte) 2, 1, 4);
			addObjectCentered(13, (byte) 2, 1, 8);
			addObjectCentered(13, (byte) 2, 1, 12);
			addObjectCentered(13, (byte) 2, 1, 16);
			addObjectCentered(13, (byte) 2, 28, 4);
			addObjectCentered(13, (byte) 2, 28, 8);
			addObjectCentered(27, (byte) 2, 28, 12);
			addObjectCentered(13, (byte) 2, 28, 16);
			addObjectCentered(28, (byte) 2, 24, 10);
			addObjectCentered(29, (byte) 2, 7, 8);
			addObjectCentered(30, (byte) 2, 5, 14);
			addObjectCentered(31, (byte) 2, 3, 5);
			addObjectCentered(32, (byte) 2, 23, 15);
			addObjectCentered(33, (byte) 2, 15, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 25, 4, 2, 5);
		}
		if (stageId == 9) {
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 7, 30, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 36, 29, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 38, 13, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 17, 20, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 17, 20, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 5, 12, 2, 5);
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 34, 4, 2, 5);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 26, 29, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 39, 13, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 23, 21, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 1, 12, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 27, 4, 1, -1);
		}
		if (stageId == 10) {
			addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 18, 4, 2, 5);
			addEnemy(20, (byte) 3, 13, 18);
			addEnemy(20, (byte) 1, 9, 19);
			addEnemy(20, (byte) 2, 2, 18);
			addEnemy(20, (byte) 3, 5, 14);
			addEnemy(20, (byte) 1, 11, 14);
			addEnemy(20, (byte) 2, 18, 12);
			addEnemy(20, (byte) 3, 15, 9);
			addEnemy(20, (byte) 1, 7, 9);
			addEnemy(20, (byte) 2, 3, 6);
			addEnemy(20, (byte) 3, 5, 4);
		}
		if (stageId == 11) {
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 6, 1, -1);
			addEffectAt(AnimatedSprite.TYPE_HEAL, 2, 16, 1, -1);
			if (bossDefeated) {
				addEffectAbove(AnimatedSprite.TYPE_TELEPORTER, 18, 6, 2, 5);
			}
			addObjectCentered(20, (byte) 2, 6, 10);
			addObjectCentered(21, (byte) 2, 2, 8);
			addObjectCentered(21, (byte) 2, 2, 10);
			addObjectCentered(21, (byte) 2, 2, 12);
			addObjectCentered(21, (byte) 3, 10, 8);
			addObjectCentered(21, (byte) 3, 10, 10);
			addObjectCentered(21, (byte) 3, 10, 12);
			addObjectCentered(13, (byte) 2, 0, 10);
			addObjectCentered(13, (byte) 2, 0, 15);
			addObjectCentered(13, (byte) 2, 19, 10);
			addObjectCentered(13, (byte) 2, 19, 15);
			if (!bossDefeated) {
				addEnemy(22, (byte) 1, 16, 7);
			}
		}
		// loadMap put the camera at the origin and the new player starts at 0, 0, so walking to
		// the start cell also scrolls the camera into place.
		scrollTo(startX, startY);
		bumpProgress();
		facingRight = true;
		player.setAnimation(0);
		bumpProgress();
		// Energy carried from the last level or the save is given to the new player.
		player.energy = energy;
		busy = false;
		setScreenState(8);
	}

	private void updateAbout() {
		// The left soft key pages through 0 to (length - 1) / 5 and wraps; with 12 lines that is
		// pages 0, 1 and 2.
		if (aboutHasNext && softLeftDown) {
			clearKeys();
			aboutPage++;
			if (aboutPage > (aboutLines.length - 1) / linesPerPage) {
				aboutPage = 0;
			}
		}
		if (softRightDown) {
			clearKeys();
			setScreenState(1);
		}
	}

	private void updateHelp() {
		if (helpHasNext && softLeftDown) {
			clearKeys();
			helpPage++;
			if (helpPage > (helpLines.length - 1) / linesPerPage) {
				helpPage = 0;
			}
		}
		if (softRightDown) {
			clearKeys();
			setScreenState(1);
		}
	}

	/**
	 * 标题菜单逻辑
	 */
	private void updateMainMenu() {
		// 没有存档时“继续游戏”换成另一个图标
		if (hasSave) {
			// Without a save the continue entry shows code 8, which has no case in the switch
			// below, so confirming it does nothing.
			menuIcons[1] = 1;
		} else {
			menuIcons[1] = 8;
		}
		// titleScroll swings between -58 and 265, 6 pixels a tick each way.
		if (titleScroll <= -58 && scrollingBack) {
			scrollingBack = false;
			scrollingForward = true;
		}
		if (titleScroll > 265 && scrollingForward) {
			scrollingBack = true;
			scrollingForward = false;
		}
		if (scrollingForward) {
			titleScroll += 6;
		}
		if (scrollingBack) {
			titleScroll -= 6;
		}
		if (!menuActive) {
			// The first key press activates the menu at position 0.
			if (anyKeyDown) {
				clearKeys();
				menuActive = true;
				menuIndex = 0;
				menuCursor = menuIcons[menuIndex];
			}
		} else {
			// menuIndex walks the six positions with wrap; menuIcons maps each position to the
			// code that menuCursor shows and the switch acts on.
			if (leftDown) {
				clearKeys();
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 5;
				}
				menuCursor = menuIcons[menuIndex];
			}
			if (rightDown) {
				clearKeys();
				menuIndex++;
				if (menuIndex > 5) {
					menuIndex = 0;
				}
				menuCursor = menuIcons[menuIndex];
			}
			if (fireDown || softLeftDown) {
				clearKeys();
				// Actions by code: 0 starts a new game with the tutorial, 1 continues from the
				// save, 2 and 3 open help and about, 4 and 5 toggle sound, and 6 exits.
				switch (menuCursor) {
					case 0:
						// 新游戏
						inTutorial = true;
						stageId = 0;
						setScreenState(5);
						break;
					case 1:
						// 继续游戏
						restartFlag = false;
						stageStep = 0;
						if (hasSave) {
							// loadGame sets stageId and the flags here while player is still null,
							// so the player's energy waits for loadLevel; the start cell comes
							// from the loaded stage.
							loadGame();
							restoring = true;
							startX = startXTable[stageId - 1];
							startY = startYTable[stageId - 1];
							setScreenState(7);
						}
						break;
					case 2:
						setScreenState(3);
						break;
					case 3:
						setScreenState(4);
						break;
					case 4:
						// The sound entry alternates between codes 4 and 5 on each press and
						// soundEnabled flips with it; the new code reaches menuCursor below.
						menuIndex = 4;
						menuIcons[menuIndex] = 5;
						if (soundEnabled) {
							soundEnabled = false;
							break;
						}
						soundEnabled = true;
						break;
					case 5:
						if (soundEnabled) {
							soundEnabled = false;
						} else {
							soundEnabled = true;
						}
						menuIndex = 4;
						menuIcons[menuIndex] = 4;
						break;
					case 6:
						// 退出游戏
						if (soundEnabled) {
							// Music is released before destroyApp when sound is on.
							try {
								musicPlayer.stop();
							} catch (MediaException e) {
							}
							musicPlayer.deallocate();
							musicPlayer.close();
						}
						try {
							app.destroyApp(false);
						} catch (Exception e) {
						}
						break;
					default:
						break;
				}
				// Refreshes the cursor in case the action changed menuIcons.
				menuCursor = menuIcons[menuIndex];
			}
		}
	}

	/**
	 * 推进载入进度并立即重绘
	 */
	public int bumpProgress() {
		// serviceRepaints makes the paint happen before returning, because the loaders do all
		// their work inside one tick and the bar would otherwise only be drawn after they finish.
		loadProgress++;
		repaint();
		serviceRepaints();
		return loadProgress;
	}

	private void loadTitle() {
		// Checks for a save first so the continue entry is right, resets the menu, clears the
		// level arrays and loads the title images, with ten progress steps in all so the bar
		// fills.
		bumpProgress();
		checkSave();
		menuActive = false;
		bumpProgress();
		titleScroll = -58;
		scrollingBack = false;
		scrollingForward = true;
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		bumpProgress();
		// Before activation the strip shows row 7.
		menuCursor = 7;
		menuImages = new Image[5];
		if (menuImages[0] == null) {
			menuImages[0] = RenderUtil.loadImage("/menu/m0.png");
		}
		bumpProgress();
		if (menuImages[1] == null) {
			menuImages[1] = RenderUtil.loadImage("/menu/m1.png");
		}
		bumpProgress();
		if (menuImages[2] == null) {
			menuImages[2] = RenderUtil.loadImage("/ui/p0.png");
		}
		bumpProgress();
		if (menuImages[3] == null) {
			menuImages[3] = RenderUtil.loadImage("/menu/m2.png");
		}
		if (menuImages[4] == null) {
			menuImages[4] = RenderUtil.loadImage("/menu/m3.png");
		}
		bumpProgress();
		imageCount = 0;
		bumpProgress();
		bumpProgress();
		bumpProgress();
		setScreenState(2);
	}

	private void updateIntro() {
		// At tick 20 the second logo image replaces the first; after 40 ticks, about two seconds,
		// the sound prompt follows.
		if (frameTick == 20) {
			titleImage = RenderUtil.loadImage("/l1.png");
		}
		if (frameTick > 40) {
			setScreenState(9);
		}
	}

	public void clearCaches() {
		// Nulling the arrays before gc lets the cached images be collected; fresh empty arrays are
		// made afterwards.
		cacheNames = null;
		cacheImages = null;
		System.gc();
		cacheNames = new String[100];
		cacheImages = new Image[100];
		cacheCount = 0;
	}

	/**
	 * 按路径缓存图片，已载入过的直接返回
	 */
	public static Image getCachedImage(String path) {
		// Looks the path up with an exact string comparison; on a miss it loads the image, stores
		// it at cacheCount and returns it. Each distinct path takes one of the 100 slots until
		// clearCaches runs.
		int found = -1;
		for (int i = 0; i < cacheCount; i++) {
			if (path.compareTo(cacheNames[i]) == 0) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			cacheNames[cacheCount] = path;
			cacheImages[cacheCount] = RenderUtil.loadImage(path);
			cacheCount++;
			return cacheImages[cacheCount - 1];
		}
		return cacheImages[found];
	}

	public void addEnemy(int type, byte dir, int col, int row) {
		// Places an enemy at the top-left corner of its cell and records that spot as its spawn
		// point; with tileW 16, col 12 and row 9 give (192, 144). slotIndex records its array
		// slot, which canMoveTo uses to skip the actor itself.
		Actor actor = new Actor(type, sprites[type + 10]);
		actor.setDirection(dir);
		actor.posX = col * tileW;
		actor.posY = row * tileH;
		actor.spawnX = actor.posX;
		actor.spawnY = actor.posY;
		actor.slotIndex = actorCount;
		actors[actorCount] = actor;
		actorCount++;
	}

	public void addObjectCentered(int type, byte dir, int col, int row) {
		// Objects are built with 111, the state canBePushed looks for, and centred in their cell:
		// col 3 with tileW 16 gives x 56.
		Actor actor = new Actor(111, type);
		actor.setDirection(dir);
		actor.posX = col * tileW + tileW / 2;
		actor.posY = row * tileH + tileH / 2;
		actor.slotIndex = actorCount;
		actors[actorCount] = actor;
		actorCount++;
	}

	public void addObject(int type, byte dir, int col, int row) {
		// Like addObjectCentered, but at the cell's top-left corner.
		Actor actor = new Actor(111, type);
		actor.setDirection(dir);
		actor.posX = col * tileW;
		actor.posY = row * tileH;
		actor.slotIndex = actorCount;
		actors[actorCount] = actor;
		actorCount++;
	}

	public void addEffectAt(int type, int col, int row, int frames, int frameDelay) {
		// Uses effectImages[type - 10] and the cell corner; a null slot below effectCount is
		// reused before the array grows.
		AnimatedSprite effect = new AnimatedSprite(type, effectImages[type - 10], frames, frameDelay);
		effect.posX = col * tileW;
		effect.posY = row * tileH;
		effect.active = true;
		boolean placed = false;
		for (int i = 0; i < effectCount; i++) {
			if (effects[i] == null) {
				effects[i] = effect;
				placed = true;
				break;
			}
		}
		if (!placed) {
			effects[effectCount++] = effect;
		}
	}

	public void addEffectAbove(int type, int col, int row, int frames, int frameDelay) {
		AnimatedSprite effect = new AnimatedSprite(type, effectImages[type - 10], frames, frameDelay);
		effect.posX = col * tileW;
		// Drawn 8 pixels above the cell corner while posX stays col * tileW, which updateGame
		// relies on to tell teleporters apart.
		effect.posY = row * tileH - 8;
		effect.active = true;
		boolean placed = false;
		for (int i = 0; i < effectCount; i++) {
			if (effects[i] == null) {
				effects[i] = effect;
				placed = true;
				break;
			}
		}
		if (!placed) {
			effects[effectCount++] = effect;
		}
	}

	public void addEffectSprite(int spriteId, int x, int y) {
		// Takes its frames from sprites[spriteId] and is placed at pixel coordinates, not cells.
		AnimatedSprite effect = new AnimatedSprite(sprites[spriteId]);
		effect.posX = x;
		effect.posY = y;
		effect.active = true;
		boolean placed = false;
		for (int i = 0; i < effectCount; i++) {
			if (effects[i] == null) {
				effects[i] = effect;
				placed = true;
				break;
			}
		}
		if (!placed) {
			effects[effectCount++] = effect;
		}
	}

	/**
	 * 把玩家移动到指定格子，同时卷动镜头
	 */
	public void scrollTo(int col, int row) {
		// Moves the player right in steps of stepX until col * tileW is covered, then down by
		// stepY; with tileW 16 and stepX 4, col 2 takes 8 moves. It assumes the player and camera
		// start at the origin, as after loadMap or placePlayer.
		for (int step = 0; step < col * tileW; step += player.stepX) {
			movePlayer(3);
		}
		for (int step = 0; step < row * tileH; step += player.stepY) {
			movePlayer(1);
		}
	}

	/**
	 * 检查角色向当前方向走一步是否可行，同时更新玩家的可对话对象
	 */
	public boolean canMoveTo(Actor actor) {
		// Tests one step ahead: the actor's box is shifted by stepX or stepY in its direction and
		// probed at nine points, its corners, edge midpoints and centre. Example: posX 100, posY
		// 100, a 16 by 16 box facing up with stepY 4 gives left 92 and top 88.
		hitIndex = -1;
		hitWall = false;
		hitActor = false;
		int left = actor.posX - (actor.width >> 1);
		int top = actor.posY - (actor.height >> 1);
		switch (actor.direction) {
			case 0:
				top -= actor.stepY;
				break;
			case 1:
				top += actor.stepY;
				break;
			case 2:
				left -= actor.stepX;
				break;
			case 3:
				left += actor.stepX;
				break;
			default:
				break;
		}
		boolean clear = true;
		// Only visible, on-screen actors within 20 tiles can block, and slotIndex keeps the actor
		// from blocking itself.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].isVisible && isOnScreen(actors[i])) {
				int dx = Math.abs(actors[i].posX - actor.posX) / tileW;
				int dy = Math.abs(actors[i].posY - actor.posY) / tileH;
				if (actors[i].slotIndex != actor.slotIndex && dx < 20 && dy < 20) {
					if (actors[i].containsPoint(left, top)) {
						clear = false;
					} else if (actors[i].containsPoint(left + actor.width, top)) {
						clear = false;
					} else if (actors[i].containsPoint(left, top + actor.height)) {
						clear = false;
					} else if (actors[i].containsPoint(left + actor.width, top + actor.height)) {
						clear = false;
					} else if (actors[i].containsPoint(left + (actor.width >> 1), top + (actor.height >> 1))) {
						clear = false;
					} else if (actors[i].containsPoint(left + (actor.width >> 1), top)) {
						clear = false;
					} else if (actors[i].containsPoint(left + (actor.width >> 1), top + actor.height)) {
						clear = false;
					} else if (actors[i].containsPoint(left, top + (actor.height >> 1))) {
						clear = false;
					} else if (actors[i].containsPoint(left + actor.width, top + (actor.height >> 1))) {
						clear = false;
					}
					// Any touched actor blocks. When the mover is the player (state 0), a talkable
					// variant also sets talkId, marks both in talk range and hides the idle talk
					// icon: variant 9 gives 9, 19 gives 7, 7 gives 5, 8 gives 4, 22 gives 8, 11 on
					// stage 2 gives 10, 26 gives 11, 28 gives 12, 29 gives 13, 33 gives 14, 30
					// gives 15, 31 gives 16, 32 gives 17 and 27 gives 18.
					if (!clear) {
						// 玩家碰到可对话的角色时记录对话编号
						if (actor.state == 0 && actors[i].variant == 9) {
							talkId = 9;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 19) {
							talkId = 7;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 7) {
							talkId = 5;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 8) {
							talkId = 4;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 22) {
							talkId = 8;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && stageId == 2 && actors[i].variant == 11) {
							talkId = 10;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 26) {
							talkId = 11;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 28) {
							talkId = 12;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 29) {
							talkId = 13;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 33) {
							talkId = 14;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 30) {
							talkId = 15;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 31) {
							talkId = 16;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 32) {
							talkId = 17;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						if (actor.state == 0 && actors[i].variant == 27) {
							talkId = 18;
							actors[i].inTalkRange = true;
							actor.inTalkRange = true;
							actors[i].showTalkIcon = false;
						}
						return false;
					}
					// A talkable actor the player is not touching is reset and shows its idle talk
					// icon again; variant 27 is reset without the icon.
					if (actor.state == 0 && (actors[i].variant == 19 || actors[i].variant == 9 || stageId == 2 && actors[i].variant == 11
							|| actors[i].variant == 22 || actors[i].variant == 7 || actors[i].variant == 8 || actors[i].variant == 26
							|| actors[i].variant == 28 || actors[i].variant == 29 || actors[i].variant == 30 || actors[i].variant == 31
							|| actors[i].variant == 32 || actors[i].variant == 33)) {
						talkId = 0;
						actors[i].inTalkRange = false;
						actor.inTalkRange = false;
						actors[i].showTalkIcon = true;
					}
					if (actor.state == 0 && actors[i].variant == 27) {
						talkId = 0;
						actors[i].inTalkRange = false;
						actor.inTalkRange = false;
						actors[i].showTalkIcon = false;
					}
				}
			}
		}
		// Map test: the shifted box must stay inside the map with its top at world y 30 or more,
		// and each of the nine probe points must fall on a walkable tile. hitWall records that a
		// tile, not an actor, stopped the move.
		if (left >= 0 && top >= 30 && left + actor.width < mapCols * tileW && top + actor.height < mapRows * tileH) {
			hitIndex = 0;
			if (!isWalkable((left + (actor.width >> 1)) / tileW, top / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + (actor.width >> 1)) / tileW, (top + actor.height) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable(left / tileW, (top + (actor.height >> 1)) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + actor.width) / tileW, (top + (actor.height >> 1)) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable(left / tileW, top / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + actor.width) / tileW, top / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + actor.width) / tileW, (top + actor.height) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable(left / tileW, (top + actor.height) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + (actor.width >> 1)) / tileW, (top + (actor.height >> 1)) / tileH)) {
				hitWall = true;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 检查被击退的角色能否后退一步（只与障碍物比较）
	 */
	public boolean canBePushed(Actor actor) {
		// The same nine-point test as canMoveTo, but only state-111 objects within 3 tiles block,
		// no talk state is touched, and the top limit is 0 instead of 30.
		hitIndex = -1;
		hitWall = false;
		hitActor = false;
		int left = actor.posX - (actor.width >> 1);
		int top = actor.posY - (actor.height >> 1);
		switch (actor.direction) {
			case 0:
				top -= actor.stepY;
				break;
			case 1:
				top += actor.stepY;
				break;
			case 2:
				left -= actor.stepX;
				break;
			case 3:
				left += actor.stepX;
				break;
			default:
				break;
		}
		boolean clear = true;
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].isVisible && actors[i].state == 111 && isOnScreen(actors[i])) {
				int dx = Math.abs(actors[i].posX - actor.posX) / tileW;
				int dy = Math.abs(actors[i].posY - actor.posY) / tileH;
				if (actors[i].slotIndex != actor.slotIndex && dx < 3 && dy < 3) {
					if (actors[i].containsPoint(left, top)) {
						clear = false;
					} else if (actors[i].containsPoint(left + actor.width, top)) {
						clear = false;
					} else if (actors[i].containsPoint(left, top + actor.height)) {
						clear = false;
					} else if (actors[i].containsPoint(left + actor.width, top + actor.height)) {
						clear = false;
					} else if (actors[i].containsPoint(left + (actor.width >> 1), top + (actor.height >> 1))) {
						clear = false;
					} else if (actors[i].containsPoint(left + (actor.width >> 1), top)) {
						clear = false;
					} else if (actors[i].containsPoint(left + (actor.width >> 1), top + actor.height)) {
						clear = false;
					} else if (actors[i].containsPoint(left, top + (actor.height >> 1))) {
						clear = false;
					} else if (actors[i].containsPoint(left + actor.width, top + (actor.height >> 1))) {
						clear = false;
					}
					if (!clear) {
						return false;
					}
				}
			}
		}
		if (left >= 0 && top >= 0 && left + actor.width < mapCols * tileW && top + actor.height < mapRows * tileH) {
			hitIndex = 0;
			if (!isWalkable((left + (actor.width >> 1)) / tileW, top / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + (actor.width >> 1)) / tileW, (top + actor.height) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable(left / tileW, (top + (actor.height >> 1)) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + actor.width) / tileW, (top + (actor.height >> 1)) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable(left / tileW, top / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + actor.width) / tileW, top / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + actor.width) / tileW, (top + actor.height) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable(left / tileW, (top + actor.height) / tileH)) {
				hitWall = true;
				return false;
			}
			hitIndex = 0;
			if (!isWalkable((left + (actor.width >> 1)) / tileW, (top + (actor.height >> 1)) / tileH)) {
				hitWall = true;
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean isOnScreen(Actor actor) {
		// Visible window with a 10-pixel margin on each side and 60 extra pixels below the bottom
		// edge; actors outside it are not drawn and do not block movement in canMoveTo.
		if (actor.posX + actor.width / 2 + 10 > -cameraX && actor.posY + actor.height / 2 > -cameraY && actor.posX - actor.width / 2 - 10 < -cameraX + 240
				&& actor.posY - actor.height / 2 < -cameraY + 320 + 60) {
			return true;
		}
		return false;
	}

	public boolean inMapBounds(Actor actor) {
		// True while any part of the box is on the map; used to keep marching minions visible
		// until they have fully left it.
		if (actor.posX + actor.width / 2 > 0 && actor.posY + actor.height / 2 > 0 && actor.posX - actor.width / 2 < mapCols * tileW
				&& actor.posY - actor.height / 2 < mapRows * tileH) {
			return true;
		}
		return false;
	}

	public boolean isEffectVisible(AnimatedSprite effect) {
		// Effects have no margin: one counts as visible only while its square of side frameWidth
		// overlaps the screen.
		if (effect.posX + effect.frameWidth / 2 > -cameraX && effect.posY + effect.frameWidth / 2 > -cameraY && effect.posX - effect.frameWidth / 2 < -cameraX + 240
				&& effect.posY - effect.frameWidth / 2 < -cameraY + 320) {
			return true;
		}
		return false;
	}

	public boolean isWalkable(int col, int row) {
		// Cells outside the map and cells with a negative code in either layer block. Drawing uses
		// Math.abs, so a code of -5 draws tile 5 but blocks movement.
		if (col >= 0 && col < mapCols && row >= 0 && row < mapRows && groundLayer[col][row] >= 0 && objectLayer[col][row] >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 把玩家放回地图原点后移动到指定格子
	 */
	public void placePlayer(int col, int row) {
		// Resets the camera and player to the origin and walks the player to the cell; fullRedraw
		// is needed because the camera jumps by more than one tile.
		cameraY = 0;
		cameraX = 0;
		player.posX = 0;
		player.posY = 0;
		player.screenX = 0;
		player.screenY = 0;
		fullRedraw = true;
		scrollTo(col, row);
		busy = false;
	}

	/**
	 * 玩家居中时卷动镜头，否则在屏幕内移动玩家
	 */
	public void movePlayer(int dir) {
		// The camera scrolls when the player is at or past the centre in the direction of travel
		// and the map still has room; otherwise the player sprite moves on screen within 240 by
		// 320.
		if (isPlayerCentered(dir)) {
			if (scrollCamera(dir, player.stepX, player.stepY)) {
				player.moveWorld(dir);
			} else {
				player.moveOnScreen(dir, 0, 0, 240, 320);
			}
		} else {
			player.moveOnScreen(dir, 0, 0, 240, 320);
		}
	}

	public boolean isPlayerCentered(int dir) {
		// screenY minus 30 is compared with 160, so vertically the reference point sits 30 pixels
		// below the screen middle. Moving right with screenX 130 gives true because 130 >= 120,
		// while moving left with 130 gives false.
		int sx = player.screenX;
		int sy = player.screenY - 30;
		int midX = 120;
		int midY = 160;
		if (dir == 3) {
			if (sx < midX) {
				return false;
			}
			return true;
		}
		if (dir == 2) {
			if (sx > midX) {
				return false;
			}
			return true;
		}
		if (dir == 1) {
			if (sy < midY) {
				return false;
			}
			return true;
		}
		if (dir == 0) {
			if (sy > midY) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * 按方向卷动镜头，到达地图边缘时返回false
	 */
	public boolean scrollCamera(int dir, int stepX, int stepY) {
		// Camera offsets stay within [320 - mapRows * tileH, 0] vertically and [240 - mapCols *
		// tileW, 0] horizontally; false tells movePlayer to move the player on screen instead.
		switch (dir) {
			case 0:
				if (cameraY < 0) {
					cameraY += stepY;
					if (cameraY > 0) {
						cameraY = 0;
					}
					return true;
				}
				return false;
			case 1:
				// The test reduces to cameraY > 320 - mapRows * tileH; with 40 rows of 16 the
				// limit is -320, so from -318 a step of 4 is clamped to -320.
				if (cameraY - stepY > 320 - mapRows * tileH - stepY) {
					cameraY -= stepY;
					if (cameraY < 320 - mapRows * tileH) {
						cameraY = 320 - mapRows * tileH;
					}
					return true;
				}
				return false;
			case 2:
				if (cameraX < 0) {
					cameraX += stepX;
					if (cameraX > 0) {
						cameraX = 0;
					}
					return true;
				}
				return false;
			case 3:
				if (cameraX - stepX > 240 - mapCols * tileW - stepX) {
					cameraX -= stepX;
					if (cameraX < 240 - mapCols * tileW) {
						cameraX = 240 - mapCols * tileW;
					}
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	/**
	 * 载入地图数据和图块图片
	 */
	public void loadMap(String mapPath, String tilePath) {
		// A new map needs a full buffer redraw on the next paint.
		fullRedraw = true;
		loadTileImage(tilePath);
		try {
			// The first 9 bytes are read as a header, and a second stream then reads the file
			// again from its start into mapRaw for RenderUtil.decompress.
			InputStream in = getClass().getResourceAsStream(mapPath);
			mapHeader = new int[9];
			for (int i = 0; i < mapHeader.length; i++) {
				mapHeader[i] = in.read();
			}
			in.close();
			InputStream in2 = getClass().getResourceAsStream(mapPath);
			// Header entries 5 and 6 size the buffer: if they are 20 and 30, mapRaw gets 2 * 600 +
			// 10 = 1210 bytes.
			mapRaw = new byte[2 * (mapHeader[5] * mapHeader[6]) + 10];
			in2.read(mapRaw);
			in2.close();
		} catch (Exception e) {
		}
		mapData = RenderUtil.decompress(mapRaw);
		readPos = 0;
		// Decompressed layout: column count, row count, tile width and tile height as single
		// signed bytes, then two bytes per cell (ground, object) row by row, then a label count
		// and the labels.
		mapCols = mapData[readPos++];
		mapRows = mapData[readPos++];
		tileW = mapData[readPos++];
		tileH = mapData[readPos++];
		groundLayer = new byte[mapCols][mapRows];
		objectLayer = new byte[mapCols][mapRows];
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				groundLayer[col][row] = mapData[readPos++];
				objectLayer[col][row] = mapData[readPos++];
			}
		}
		byte labelCount = mapData[readPos++];
		mapLabels = new String[labelCount];
		mapLabelIds = new int[labelCount];
		for (int i = 0; i < labelCount; i++) {
			// Label ids are two bytes, high first; only the low byte is masked, so the high byte
			// keeps its sign. Each label is a length byte followed by that many bytes, turned into
			// a String with the platform's default encoding.
			int id = mapData[readPos++] << 8 | mapData[readPos++] & 0xff;
			byte len = mapData[readPos++];
			mapLabelIds[i] = id;
			mapLabels[i] = new String(mapData, readPos, len);
			readPos += len;
		}
		// The raw arrays are dropped once parsed and the camera restarts at the origin.
		mapData = null;
		mapRaw = null;
		mapHeader = null;
		cameraX = 0;
		cameraY = 0;
		// One extra column and row cover a partial tile at the edge: with tileW 16, 240 / 16 = 15
		// gives 16 columns and 320 / 16 = 20 gives 21 rows.
		if (240 / tileW == 0) {
			visibleCols = 240 / tileW;
		} else {
			visibleCols = 240 / tileW + 1;
		}
		if (320 / tileH == 0) {
			visibleRows = 320 / tileH;
		} else {
			visibleRows = 320 / tileH + 1;
		}
		// The buffers are created once and keep the size from the first level; with 16-pixel tiles
		// the map buffer is 17 * 16 = 272 by 22 * 16 = 352.
		if (mapBuffer == null) {
			mapBuffer = Image.createImage((visibleCols + 1) * 16, (visibleRows + 1) * 16);
		}
		if (rowBuffer == null) {
			rowBuffer = Image.createImage((visibleCols + 1) * 16, tileH);
		}
		mapBufferG = mapBuffer.getGraphics();
		rowBufferG = rowBuffer.getGraphics();
		// tileCount is the number of tiles in the sheet; a 128 by 64 sheet of 16-pixel tiles holds
		// 8 * 4 = 32.
		tileCount = tileImage.getWidth() / tileW * (tileImage.getHeight() / tileH);
	}

	public void loadTileImage(String path) {
		// Drops the old sheet and runs gc before loading, so both sheets need not be in memory at
		// once.
		releaseTileImage();
		tileImage = RenderUtil.loadImage(path);
		System.gc();
	}

	public void releaseTileImage() {
		tileImage = null;
		System.gc();
	}

	/**
	 * 镜头移动后只重绘地图缓冲新露出的一行或一列
	 */
	public void updateMapBuffer() {
		// The buffer's origin shows cell (firstCol, firstRow) taken from the camera. When the
		// camera crosses a tile boundary, the contents are shifted one tile and only the newly
		// exposed column or row is drawn; one branch runs per call, so a jump of more than one
		// tile needs fullRedraw, which placePlayer and loadMap set.
		if (fullRedraw) {
			redrawMapBuffer();
			fullRedraw = false;
			return;
		}
		int firstCol = -cameraX / tileSize;
		int firstRow = -cameraY / tileSize;
		int cols = visibleCols + 1;
		int rows = this.visibleRows + 1;
		int lastRowIdx = firstRow + rows - 1;
		int lastColIdx = firstCol + cols - 1;
		int tilesPerRow = tileImage.getWidth() / tileSize;
		mapBufferG.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		// Camera moved right: each buffer row is copied through rowBuffer one tile to the left,
		// then the new right column, firstCol + cols - 1, is drawn. Example: cameraX going from
		// -15 to -17 moves firstCol from 0 to 1.
		if (lastCol < firstCol) {
			for (int row = this.visibleRows; row >= 0; row--) {
				int rowY = row * tileW;
				rowBufferG.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
				rowBufferG.drawImage(mapBuffer, -tileW, -rowY, 0);
				mapBufferG.drawImage(rowBuffer, 0, rowY, 0);
			}
			mapBufferG.setColor(0);
			if (lastColIdx >= 0 && lastColIdx < mapCols) {
				for (int r = firstRow; r < firstRow + rows; r++) {
					if (r >= 0 && r < mapRows) {
						int tile = Math.abs(groundLayer[lastColIdx][r]);
						int y = (r - firstRow) * tileSize;
						mapBufferG.setClip((lastColIdx - firstCol) * tileSize, y, tileW, tileH);
						if (tile != 0) {
							// Tile codes count from 1 across the sheet: tile t sits at sheet
							// column (t - 1) % tilesPerRow and row (t - 1) / tilesPerRow. With 8
							// per row, tile 11 is at sheet (32, 16) and is drawn 32 and 16 pixels
							// up-left so the clip shows only it; code 0 means empty.
							mapBufferG.drawImage(tileImage, (lastColIdx - firstCol) * tileSize - (tile - 1) % tilesPerRow * tileSize, y - (tile - 1) / tilesPerRow * tileSize, 0);
						}
						int obj = Math.abs(objectLayer[lastColIdx][r]);
						if (obj != 0) {
							mapBufferG.drawImage(tileImage, (lastColIdx - firstCol) * tileSize - (obj - 1) % tilesPerRow * tileSize, y - (obj - 1) / tilesPerRow * tileSize, 0);
						}
					}
				}
			}
			lastCol = firstCol;
			return;
		}
		// Camera moved left: rows are shifted one tile right and the new left column firstCol is
		// drawn.
		if (lastCol > firstCol) {
			for (int row = this.visibleRows; row >= 0; row--) {
				rowBufferG.drawImage(mapBuffer, 0, -(row * tileSize), 0);
				mapBufferG.drawImage(rowBuffer, tileW, row * tileSize, 0);
			}
			if (firstCol >= 0 && firstCol < mapCols) {
				for (int r = firstRow; r < firstRow + rows; r++) {
					if (r >= 0 && r < mapRows) {
						int tile = Math.abs(groundLayer[firstCol][r]);
						int y = (r - firstRow) * tileSize;
						mapBufferG.setClip(0, y, tileW, tileH);
						if (tile != 0) {
							mapBufferG.drawImage(tileImage, -((tile - 1) % tilesPerRow * tileSize), y - (tile - 1) / tilesPerRow * tileSize, 0);
						}
						int obj = Math.abs(objectLayer[firstCol][r]);
						if (obj != 0) {
							mapBufferG.drawImage(tileImage, -((obj - 1) % tilesPerRow * tileSize), y - (obj - 1) / tilesPerRow * tileSize, 0);
						}
					}
				}
			}
			lastCol = firstCol;
			return;
		}
		// Camera moved down: rows are copied up one place from the top down, so each source row is
		// read before it is overwritten, then the new bottom row is drawn.
		if (lastRow < firstRow) {
			for (int r = 1; r <= this.visibleRows; r++) {
				rowBufferG.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
				rowBufferG.drawImage(mapBuffer, 0, -r * tileH, 0);
				mapBufferG.drawImage(rowBuffer, 0, (r - 1) * tileH, 0);
			}
			if (lastRowIdx >= 0 && lastRowIdx < mapRows) {
				for (int c = firstCol; c < firstCol + cols; c++) {
					if (c >= 0 && c < mapCols) {
						int tile = Math.abs(groundLayer[c][lastRowIdx]);
						int y = (lastRowIdx - firstRow) * tileSize;
						mapBufferG.setClip((c - firstCol) * tileSize, y, tileW, tileH);
						if (tile != 0) {
							mapBufferG.drawImage(tileImage, (c - firstCol) * tileSize - (tile - 1) % tilesPerRow * tileSize, y - (tile - 1) / tilesPerRow * tileSize, 0);
						}
						int obj = Math.abs(objectLayer[c][lastRowIdx]);
						if (obj != 0) {
							mapBufferG.drawImage(tileImage, (c - firstCol) * tileSize - (obj - 1) % tilesPerRow * tileSize, y - (obj - 1) / tilesPerRow * tileSize, 0);
						}
					}
				}
			}
			lastRow = firstRow;
			return;
		}
		// Camera moved up: rows are copied down one place from the bottom up for the same reason,
		// then the new top row firstRow is drawn.
		if (lastRow > firstRow) {
			for (int row = this.visibleRows; row >= 0; row--) {
				rowBufferG.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
				rowBufferG.drawImage(mapBuffer, 0, -(row * tileSize), 0);
				mapBufferG.drawImage(rowBuffer, 0, (row + 1) * tileSize, 0);
			}
			if (firstRow >= 0 && firstRow < mapRows) {
				for (int c = firstCol; c < firstCol + cols; c++) {
					if (c >= 0 && c < mapCols) {
						int tile = Math.abs(groundLayer[c][firstRow]);
						mapBufferG.setClip((c - firstCol) * tileSize, 0, tileW, tileH);
						if (tile != 0) {
							mapBufferG.drawImage(tileImage, (c - firstCol) * tileSize - (tile - 1) % tilesPerRow * tileSize, -((tile - 1) / tilesPerRow * tileSize), 0);
						}
						int obj = Math.abs(objectLayer[c][firstRow]);
						if (obj != 0) {
							mapBufferG.drawImage(tileImage, (c - firstCol) * tileSize - (obj - 1) % tilesPerRow * tileSize, -((obj - 1) / tilesPerRow * tileSize), 0);
						}
					}
				}
			}
			lastRow = firstRow;
		}
	}

	/**
	 * 重绘整个地图缓冲
	 */
	public void redrawMapBuffer() {
		// Clears the buffer to black and draws every visible cell from the camera's first cell,
		// then records that cell in lastCol and lastRow so that later incremental updates start
		// from it.
		mapBufferG.setColor(0);
		mapBufferG.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		int firstCol = -cameraX / tileSize;
		int firstRow = -cameraY / tileSize;
		int endCol = firstCol + visibleCols + 1;
		int endRow = firstRow + visibleRows + 1;
		int tilesPerRow = tileImage.getWidth() / tileSize;
		for (int r = firstRow; r < endRow; r++) {
			int y = (r - firstRow) * tileSize;
			if (r >= 0 && r < mapRows) {
				for (int c = firstCol; c < endCol; c++) {
					if (c >= 0 && c < mapCols) {
						int tile = Math.abs(groundLayer[c][r]);
						int x = (c - firstCol) * tileSize;
						mapBufferG.setClip(x, y, tileW, tileH);
						if (tile != 0) {
							mapBufferG.drawImage(tileImage, x - (tile - 1) % tilesPerRow * tileSize, y - (tile - 1) / tilesPerRow * tileSize, 0);
						}
						int obj = Math.abs(objectLayer[c][r]);
						if (obj != 0) {
							mapBufferG.drawImage(tileImage, x - (obj - 1) % tilesPerRow * tileSize, y - (obj - 1) / tilesPerRow * tileSize, 0);
						}
					}
				}
			}
		}
		lastCol = firstCol;
		lastRow = firstRow;
		mapBufferG.setClip(0, 0, 240, 320);
	}

	public void drawMapBuffer(Graphics g) {
		// The buffer begins on a tile boundary, so it is drawn offset by the camera's remainder:
		// cameraX -37 gives -37 + 2 * 16 = -5.
		int offX = cameraX + -cameraX / tileSize * tileSize;
		int offY = cameraY + -cameraY / tileSize * tileSize;
		g.setClip(0, 0, 240, 320);
		g.drawImage(mapBuffer, offX, offY, 0);
	}

	public void keyPressed(int keyCode) {
		// Presses that arrive while busy are dropped, not queued; releases are still handled.
		if (busy) {
			return;
		}
		anyKeyDown = true;
		// Key flags stay set until a handler calls clearKeys. That turns a press into one action,
		// while direction keys held down keep moving the player every tick. The digit, '*' and '#'
		// codes are MIDP's, and the negative codes are device keys.
		switch (keyCode) {
			case -22:
			case -11:
			case -7:
			case 22:
				softRightDown = true;
				break;
			case -21:
			case -6:
			case 21:
				softLeftDown = true;
				break;
			// The '5' key works as fire, and 2, 8, 4, 6 work as up, down, left, right.
			case -5:
			case KEY_NUM5:
				fireDown = true;
				break;
			case -4:
			case KEY_NUM6:
				rightDown = true;
				break;
			case -3:
			case KEY_NUM4:
				leftDown = true;
				break;
			case -2:
			case KEY_NUM8:
				downDown = true;
				break;
			case -1:
			case KEY_NUM2:
				upDown = true;
				break;
			case KEY_POUND:
				poundDown = true;
				break;
			case KEY_STAR:
				starDown = true;
				break;
			case KEY_NUM0:
				key0Down = true;
				break;
			case KEY_NUM1:
				key1Down = true;
				break;
			case KEY_NUM3:
				key3Down = true;
				break;
			case KEY_NUM7:
				key7Down = true;
				break;
			case KEY_NUM9:
				key9Down = true;
				break;
			default:
				break;
		}
	}

	public void keyReleased(int keyCode) {
		// Any release clears anyKeyDown, even while other keys stay held.
		anyKeyDown = false;
		switch (keyCode) {
			case -22:
			case -11:
			case -7:
			case 22:
				softRightDown = false;
				break;
			case -21:
			case -6:
			case 21:
				softLeftDown = false;
				break;
			case -5:
			case KEY_NUM5:
				fireDown = false;
				break;
			case -4:
			case KEY_NUM6:
				rightDown = false;
				break;
			case -3:
			case KEY_NUM4:
				leftDown = false;
				break;
			case -2:
			case KEY_NUM8:
				downDown = false;
				break;
			case -1:
			case KEY_NUM2:
				upDown = false;
				break;
			case KEY_POUND:
				poundDown = false;
				break;
			case KEY_STAR:
				starDown = false;
				break;
			case KEY_NUM0:
				key0Down = false;
				break;
			case KEY_NUM1:
				key1Down = false;
				break;
			case KEY_NUM3:
				key3Down = false;
				break;
			case KEY_NUM7:
				key7Down = false;
				break;
			case KEY_NUM9:
				key9Down = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Also clears direction keys that are still held; since flags are only set on a press, a held
	 * key stops acting until it is pressed again.
	 */
	public void clearKeys() {
		softLeftDown = false;
		softRightDown = false;
		fireDown = false;
		upDown = false;
		downDown = false;
		leftDown = false;
		rightDown = false;
		starDown = false;
		poundDown = false;
		anyKeyDown = false;
		key0Down = false;
		key1Down = false;
		key3Down = false;
		key7Down = false;
		key9Down = false;
	}

	private void startMusic() {
		try {
			// The player is created on first use after stopMusic has dropped it; start is called
			// on every tick while sound is on.
			if (musicPlayer == null) {
				musicStream = getClass().getResourceAsStream("/bg.mid");
				musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
			}
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
		} catch (Exception e) {
		}
	}

	private void stopMusic() {
		try {
			// Closing and nulling the player means the next startMusic opens the resource again
			// from its start.
			musicPlayer.stop();
			musicPlayer.setMediaTime(0L);
			musicPlayer.close();
			musicPlayer = null;
		} catch (MediaException e) {
		}
	}

	private void initMusic() {
		try {
			// Creates the player up front from the MIDI resource; errors are only printed.
			musicStream = getClass().getResourceAsStream("/bg.mid");
			musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
		} catch (MediaException e) {
			System.out.println(e.toString());
		} catch (IOException e) {
			System.out.println("2");
		}
	}

	/**
	 * 读取存档
	 */
	public void loadGame() {
		try {
			// Reads record 1 in the same order saveGame writes it: tutorial flag, flag count and
			// bytes, key, gun, stage, boss flag, player energy, stageStep and carried energy.
			// Opening with true creates an empty store, in which case nothing is read and the
			// fields keep their values.
			RecordStore store = RecordStore.openRecordStore("ssz", true);
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream in = new DataInputStream(stream);
				inTutorial = in.readBoolean();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// The saved count decides how many flag bytes are read. tutorialFlags has 3
					// entries.
					tutorialFlags[i] = in.readByte();
				}
				hasKey = in.readBoolean();
				hasGun = in.readBoolean();
				stageId = in.readInt();
				bossDefeated = in.readBoolean();
				// The title's continue reads the save before player exists; loadLevel reads it
				// again once it does, so player.energy is only set then.
				int playerEnergy = in.readInt();
				if (player != null) {
					player.energy = playerEnergy;
				}
				stageStep = in.readInt();
				energy = in.readInt();
				in.close();
				stream.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 保存存档并显示保存完毕
	 */
	public void saveGame() {
		try {
			// Writes the field order that loadGame reads; record 1 is replaced when a record
			// exists, otherwise the record is added, and in a new record store the first added
			// record gets ID 1.
			RecordStore store = RecordStore.openRecordStore("ssz", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeBoolean(inTutorial);
			out.writeInt(tutorialFlags.length);
			for (int i = 0; i < tutorialFlags.length; i++) {
				out.writeByte(tutorialFlags[i]);
			}
			out.writeBoolean(hasKey);
			out.writeBoolean(hasGun);
			out.writeInt(stageId);
			out.writeBoolean(bossDefeated);
			out.writeInt(player.energy);
			out.writeInt(stageStep);
			out.writeInt(energy);
			byte[] bs = stream.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bs, 0, bs.length);
			} else {
				store.addRecord(bs, 0, bs.length);
			}
			out.close();
			stream.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
		// The done panel opens with lastSelection 20, so closing it returns to the options panel
		// through updateMenuScroll.
		lastSelection = 20;
		setScreen(18);
	}

	/**
	 * 检查是否存在存档
	 */
	public void checkSave() {
		try {
			// Any record counts as a save; a missing store is created empty and gives false.
			RecordStore store = RecordStore.openRecordStore("ssz", true);
			if (store.getNumRecords() > 0) {
				hasSave = true;
			} else {
				hasSave = false;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
