import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that owns the game loop thread, started from the constructor. Most state is static, so it
 * outlives any one instance.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * When screenType is 3 this is replaced by a five-entry list without index 2, so every later
     * position shifts down by one.
     */
    public static String[] mainMenuItems = {"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u58f0\u97f3\uff1a",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    public static String titleText;
    public static String promptText;
    public static final String[] sellOptions = {"\u5356\u51fa", "\u53d6\u6d88"};
    /**
     * When screenType is 3 this is replaced by a three-entry list without index 1, so menu
     * handling must not assume fixed positions.
     */
    public static String[] gameMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u4fdd\u5b58\u6e38\u620f",
            "\u9000\u51fa\u6e38\u620f"};
    public static final String[] switchLabels = {"\u5173", "\u5f00"};
    public static final String[] itemTabs = {"\u5c5e\u6027", "\u8bf4\u660e"};
    public static final String[] attrLabels = {"\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1", "\u5185\u529b\u63d0\u5347",
            "\u9700\u8981\u7b49\u7ea7"};
    public static String[] spriteNames;
    public static String[] spriteInfos;
    public static final String[][] itemInfos = {{"\u699b\u5b50", "\u4f7f\u7528\u7269\u54c1",
            "\u8fde\u677e\u9f20\u90fd\u7231\u5403\u7684\u575a\u679c\uff0c\u6ca1\u4e1c\u897f\u5403\u65f6\u52c9\u5f3a\u53ef\u4ee5\u679c\u8179\u3002"},
            {"\u767d\u841d\u535c", "\u4f7f\u7528\u7269\u54c1",
            "\u841d\u535c\u5c31\u70ed\u8336\uff0c\u5927\u592b\u6ee1\u8857\u722c\u3002"},
            {"\u7ea2\u82f9\u679c", "\u4f7f\u7528\u7269\u54c1",
            "\u8272\u5f69\u9c9c\u8273\u5473\u9053\u53c8\u597d\u7684\u597d\u4e1c\u897f\u3002"},
            {"\u4e1c\u5761\u8098\u5b50", "\u4f7f\u7528\u7269\u54c1",
            "\u7edd\u5bf9\u7684\u7f8e\u5473\uff0c\u82ac\u9999\u56db\u6ea2\uff0c\u662f\u597d\u5473\u53c8\u8fc5\u901f\u8865\u5145\u4f53\u529b\u7684\u597d\u4e1c\u897f\u554a\u3002"},
            {"\u82b1\u9732\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u56de\u590d\u4f53\u529b\uff0c\u4f7f\u4eba\u7cbe\u795e\u723d\uff0c\u53d1\u6325\u66f4\u5927\u7684\u5a01\u529b\u3002"},
            {"\u56db\u53f6\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u4f53\u6c14\uff0c\u6548\u679c\u66f4\u597d\u3002"},
            {"\u96ea\u83b2\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u836f\u4e2d\u738b\u540e\uff0c\u662f\u767e\u5e74\u4e00\u5f97\u7684\u5b9d\u836f\u3002"},
            {"\u7ea2\u83b2\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u975e\u5e38\u73cd\u8d35\u7684\u836f\u8349,\u662f\u96ea\u83b2\u4e2d\u7684\u6781\u54c1,\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u9b54\u529b\u3002"}};
    public static final byte[] itemIds = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final byte[] equipIds = {0, 1, 2, 3, 4, 5, 6, 7};
    public byte[] dialogEvent = new byte[4];
    public byte[] dialogPar2 = new byte[4];
    public byte selectedItem;
    public int gold;
    public byte menuCursor = 0;
    public static final int[][] ItemAttrs = {{0, 3, 0, 20, 5, 10, 0}, {0, 10, 0, 20, 10, 30, 5}, {0, 20, 0, 20, 20, 80, 10},
            {1, 0, 10, 0, 0, 15, 0}, {1, 0, 20, 0, 0, 30, 5}, {1, 0, 40, 0, 0, 50, 10}, {1, 0, 60, 0, 0, 80, 15},
            {1, 0, 100, 0, 0, 120, 20}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 35, 8, 20, 5}, {2, 30, 0, 40, 10, 40, 10},
            {2, 60, 0, 60, 20, 80, 15}, {2, 100, 0, 80, 40, 130, 20}, {3, 8, 0, 20, 5, 20, 0},
            {3, 15, 0, 20, 10, 50, 10}, {3, 30, 0, 20, 25, 90, 20}};
    public static final int[][] EquipAttrs = {{0, 20, 0, 0, 0, 10}, {0, 30, 0, 0, 0, 20}, {0, 60, 0, 0, 0, 30},
            {0, 100, 0, 0, 0, 40}, {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30},
            {1, 0, 0, 0, 80, 35}};
    public static final int[][] StuffLevelUpAttrs = {{5, 15, 6, 2}, {10, 20, 4, 6}, {15, 25, 6, 8}, {20, 30, 5, 10}, {24, 35, 4, 13},
            {28, 40, 5, 15}, {30, 45, 5, 20}, {35, 50, 6, 30}};
    public static byte subState;
    public static byte lastState;
    public static byte gameState;
    public static boolean playerDead = false;
    public static boolean exitToCover = false;
    public static boolean musicStopped = false;
    public static int tickCount = 0;
    public boolean needShowEvent;
    public boolean equipOpen;
    public boolean showDialog;
    public boolean showMenu;
    public boolean showShop;
    public boolean isFighting;
    public boolean isMoving;
    public boolean isTalking;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int smallFontHeight = smallFont.getHeight();
    public static final int mediumFontHeight = mediumFont.getHeight();
    public static boolean loadingDone = false;
    public boolean exiting = false;
    private Thread gameThread;
    public static long frameDelay;
    public static ResourcePack resourcePack;
    public static ResourcePack fallbackPack;
    public static int screenWidth;
    public static int screenHeight;
    public int cameraX = 0;
    public int cameraY = 0;
    public static Random random = new Random();
    public static Image dialogImage;
    public static Image[] numberImages;
    public static Image cursorImage;
    public static Image frameImage;
    public static Image shadowImage;
    public static String[] tipTexts;
    public int mapWidth;
    public int mapHeight;
    public int tileCols;
    public int tileRows;
    public boolean mapLoaded;
    public static Image tileImage;
    public static Image bgImage;
    public static Image logoImage;
    public static Image splashImage;
    public static Image[] titleFrames;
    public static Image[] menuBackgrounds;
    public static Image[] heroImages;
    public static Image heroShadow;
    public static Image[] enemyImages;
    public static Image[] npcImages;
    public static Image[] effectFrames;
    public static Image[] magicImages;
    public static Image[] itemIcons;
    public static Image hpBarImage;
    public static Image mpBarImage;
    public static Image expBarImage;
    public static Image statusPanel;
    public static Image softkeyImage;
    public static Image arrowImage;
    public static Image boxImage;
    public static Image shopImage;
    public static Image bagImage;
    public static Image skillPanel;
    public static Image headFrame;
    public static Image powerBar;
    public static Image[] digitImages;
    public static Image levelUpImage;
    public static Image[] weaponImages;
    public static Image[] armorImages;
    public static Image[] hitImages;
    public static Image sceneImage;
    public static Image[] faceImages;
    /**
     * Zero means sound off and any other value means on; playMusic and pauseMusic do nothing while
     * it is zero.
     */
    public static byte soundSetting = 1;
    public static int timeLimit = 400;
    public byte direction = 0;
    public byte[][] mapLayer;
    public byte[][] objectLayer;
    public static byte[] spriteData;
    public static byte tileSize = 28;
    public Image mapBuffer;
    public static Actor player;
    public static int actorCount;
    public static int effectCount;
    /**
     * Fixed capacity of 200 slots; the constructor nulls every slot because the static array
     * outlives earlier canvas instances.
     */
    public static Actor[] actors = new Actor[200];
    public static Effect[] effects = new Effect[200];
    public byte moveStep = 2;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int mapCols;
    public int mapRows;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public static byte messageCount;
    public static byte maxMessages = 20;
    /**
     * Sized once when the class loads, so changing maxMessages later does not resize these arrays.
     */
    public static String[] messageTexts = new String[maxMessages];
    public static Image[] messageIcons = new Image[maxMessages];
    public int messageTimer;
    public int messageIndex;
    public boolean showMessage;
    public boolean messageLocked;
    public int dialogX;
    public int dialogY;
    public String dialogText;
    public int dialogLine;
    public int dialogLines = 6;
    public boolean dialogWaiting = true;
    public static int loadStep;
    public int titleTimer = 0;
    public static String[] dialogPages;
    /**
     * Five small-font lines plus 26 pixels of padding; with a 14-pixel font this gives 14*5+26 =
     * 96.
     */
    public static final int dialogHeight = smallFontHeight * 5 + 26;
    public static int scrollOffset;
    public static int scrollMax;
    public int textWidth;
    public int textHeight;
    public static boolean isSaving;
    public boolean keyLocked;
    public boolean keyHeld;
    public long startTime;
    public long lastTime;
    public long elapsedTime;
    public long pauseTime;
    public int lastKeyCode;
    public Player bgmPlayer;
    public Image offscreenImage;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public int shakeX;
    public int shakeY;
    public int shakeTime;
    public int flashTime;
    public int fadeAlpha;
    public int fadeStep;
    public boolean isFading;
    public static int screenType;
    /**
     * Paired by index with MYKEYSB, so both arrays must keep the same length and order; for
     * example raw code 6 maps to -2.
     */
    public static final byte[] MYKEYSA = {1, 6, 2, 5, 20, 22, 21};
    public static final byte[] MYKEYSB = {-1, -2, -3, -4, -5, -6, -7};
    public Button upButton;
    public Button downButton;
    public Button leftButton;
    public Button rightButton;
    public Button okButton;
    public Button menuButton;
    public Button backButton;
    /**
     * Parallel to buttonY, with one x,y pair per index for seven positions.
     */
    public int[] buttonX = {60, 60, 60, 60, 55, 94, 133};
    public int[] buttonY = {20, 70, 120, 170, 230, 230, 230};
    public int buttonWidth = 72;
    public int buttonHeight = 55;
    public static final byte[][] shopStock = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
    public static final byte[] skillIds = {0, 1, 2, 3, 4, 5, 6, 7};
    public static byte[] bonus;
    public static byte[] skillLevels;
    public static byte[] eventFlags;
    public static byte[] equipped;
    public static byte[] inventorySlots;
    public static byte[] storageSlots;
    public static byte[] itemCounts;
    public static int heroLevel;
    public static int heroExp;
    public static int heroHp;
    public static int heroMaxHp;
    public static int heroMp;
    public static int heroMaxMp;
    public static int heroMoney = 0;
    public boolean showHud = true;
    public int hudFrame = 0;
    public int hudOffset = -4;
    public static int visibilityChange = 0;
    public boolean firstFrame = true;
    public boolean hasSavedGame = false;
    public int titleAlpha;
    public int titleMenuIndex;
    public int titleScrollY;
    public int titleScrollStep;
    public static int saveSlot;
    private static String[] scriptLines = new String[100];
    private static int scriptLineCount;
    private static int scriptPos;
    private static NamedEntry[] entries = new NamedEntry[50];
    private static int entryCursor;
    private static int entryCount;
    private boolean canSave = true;
    private boolean canMove = true;
    private boolean scriptRunning = false;
    public static boolean inBattle = false;
    private boolean battleOver = false;
    private int battleTimer;
    private int battleTurn;
    private int battleResult;
    public String[] choiceTexts;
    public int[] choiceValues;
    public static byte choiceIndex = 0;
    public static int choiceCount;
    public static byte shopMode = 0;
    public static int shopCursor = 0;
    public boolean shopOpen = false;
    public int shopScroll = 0;
    public Image[] shopIcons;
    public int animFrame;
    public int animDelay = 5;
    public boolean animDone = false;
    public int animTimer = 0;
    public Image[] bossImages;
    public int bossFrame;
    public int bossFrameDelay = 5;
    public int bossX;
    public int bossY = 20;
    public String bossName;
    public boolean bossVisible;
    public int bossHp;
    public int bossSpeed = 5;
    public int bossDir = 1;
    public boolean bossAttacking;
    public int bossTimer;
    public int bossPhase = 0;
    public int targetX;
    public int targetY;
    /**
     * Parallel to statusY, with one x,y pair per index.
     */
    public int[] statusX = {22, 23, 90, 95, 24};
    public int[] statusY = {21, 102, 175, 29, 23};
    /**
     * Parallel to slotY, with eight x,y pairs.
     */
    public int[] slotX = {51, 129, 43, 105, 167, 43, 105, 167};
    public int[] slotY = {70, 70, 152, 152, 152, 234, 234, 234};
    public int addLife = 0;
    public int addPower = 0;
    public int addDefense = 0;
    public int addMagic = 0;
    public int addLevel = 0;
    public int addExp = 0;
    public static int pageIndex = 0;
    public static int pageCount = 0;
    public int cursorX;
    public int cursorY;
    public int cursorCol;
    public int cursorRow;
    public int cursorTimer = 0;
    public int cursorMax;
    public boolean showCursor;
    public boolean cursorBlink;
    public int fightX;
    public int fightY;
    public byte comboCount = 0;
    public int[] skillCooldowns = new int[8];
    public int skillIndex = 0;
    /**
     * Indexed in parallel with faceImagePaths, so both must keep seven entries in the same order.
     */
    public static final String[] speakerNames = {"\u6c89\u9999", "\u5b59\u609f\u7a7a", "\u6ce5\u9cc5\u7cbe",
            "\u9ed1\u718a\u7cbe", "\u4eba\u9c7c\u5929\u5e08", "\u795e\u79d8\u4eba\u7269", "\u5df4\u59c6"};
    public static final String[] faceImagePaths = {"/rFace", "/girlFace", "/snakeFace", "/bearFace", "/fishFace", "/godFace",
            "/baMuFace"};
    public String[] talkLines;
    public boolean talking;
    public boolean talkDone;
    public boolean talkSkip;
    public int talkIndex;
    public int talkLine;
    public int talkX;
    public int talkY;
    public int talkTimer = 0;
    public int talkFaceId;
    public int talkSpeaker;
    public boolean talkLeft;
    public String inputText = "";
    public String inputName = "";
    public String inputTitle = "";
    public long fpsTime;
    public long fpsFrames;
    public long idleTime = 0L;
    public long idleStart = 0L;

    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        // map known small screen heights to a layout profile
        if (screenHeight == 182) {
            screenType = 1;
            screenHeight = 204;
        } else if (screenHeight == 144) {
            screenType = 0;
            screenHeight = 208;
        } else if (screenHeight == 220) {
            screenType = 2;
            screenHeight = 220;
        }
        // Profile 3 drops the sound entries from both menus, and showNotify and hideNotify never
        // touch music on it.
        if (screenType == 3) {
            mainMenuItems = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
                    "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
            gameMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
        } else if (screenType == 1) {
            helpTexts[0] = "\n\n\u6545\u4e8b\u80cc\u666f\uff1a\u4eba\u65cf\u4e0e\u9f99\u65cf\u672c\u5df2\u548c\u5e73\u5171\u5904\u51e0\u4e2a\u4e16\u7eaa\uff0c\u4e00\u6b21\u4eba\u9f99\u6b22\u5e86\u7684\u5bb4\u4f1a\u4e0a\u9f99\u738b\u88ab\u5bb3\uff0c\u4eba\u7c7b\u56fd\u738b\u88ab\u8bec\u9677\u4e3a\u51f6\u624b\uff0c\u9f99\u65cf\u5df4\u59c6\u51b3\u5b9a\u6d88\u706d\u4eba\u7c7b\uff0c\u4e3b\u89d2\u9f99\u6218\u58eb\u5e15\u7d22\u89c9\u5f97\u4e8b\u51fa\u6709\u56e0\uff0c\u4e3a\u4e86\u5f04\u6e05\u4e8b\u60c5\u771f\u76f8\uff0c\u4ed6\u7ad9\u5728\u4e86\u4eba\u7c7b\u4e00\u8fb9......\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\nOk\u548c5\u952e\uff1a\u780d\u6740\n0\u30011\u30013\u30017\u30019\u3001*\u3001#\u548c\u53cc\u51fb#\u952e\u662f\u53d1\u9b54\u6cd5\n\u6c14\u69fd\u6ee1\u540e\uff0c\u53cc\u51fb*\u952e\uff0c\u5fc5\u6740\n";
        }
        bonus = new byte[4];
        eventFlags = new byte[36];
        inventorySlots = new byte[36];
        itemCounts = new byte[12];
        logoImage = loadImage("/logo.png");
        try {
            splashImage = Image.createImage("/sp.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set before the thread starts, so the loop's first pass sees state 1.
        gameState = 1;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        // The thread is started last, so every field above is assigned before run can read it.
        frameDelay = 20L;
        gameThread = new Thread(this);
        gameThread.start();
    }

    protected void showNotify() {
        // gameState reaches 2 only after loading finishes, so music is never resumed while
        // resources are still being read.
        if (gameState >= 2 && screenType != 3) {
            playMusic();
        }
        visibilityChange = 1;
    }

    protected void hideNotify() {
        if (gameState >= 2 && screenType != 3) {
            pauseMusic();
        }
        visibilityChange = 1;
        // A release that happens while hidden is never delivered, so the last pressed key is
        // released here to keep it from sticking.
        keyReleased(lastKeyCode);
    }

    /**
     * Only profile 1 folds a code to its absolute value and looks it up; e.g. -6 becomes 6 and
     * then -2. Codes not in the table stay positive. -11 becomes -7 on every profile.
     */
    public static int normalizeKey(int keyCode) {
        // some handsets report raw positive codes instead of the usual negative ones
        if (screenType == 1) {
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < MYKEYSA.length; i++) {
                if (keyCode == MYKEYSA[i]) {
                    return MYKEYSB[i];
                }
            }
        }
        if (keyCode == -11) {
            return -7;
        }
        return keyCode;
    }

    public void initMusic() {
        try {
            // Any failure is swallowed, which can leave bgmPlayer null; playMusic and pauseMusic
            // catch the resulting exception.
            bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            bgmPlayer.realize();
            // A loop count of -1 repeats the MIDI indefinitely; realize must come before prefetch
            // in the player lifecycle.
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.prefetch();
        } catch (Exception e) {}
    }

    public void playMusic() {
        if (soundSetting == 0) {
            return;
        }
        try {
            bgmPlayer.start();
        } catch (Exception e) {}
    }

    public void pauseMusic() {
        if (soundSetting == 0) {
            return;
        }
        try {
            bgmPlayer.stop();
            bgmPlayer.realize();
        } catch (Exception e) {}
    }

    public void closeMusic() {
        if (bgmPlayer != null) {
            try {
                if (bgmPlayer.getState() == Player.STARTED) {
                    bgmPlayer.stop();
                }
            } catch (Exception e) {}
            bgmPlayer.deallocate();
            bgmPlayer.close();
            bgmPlayer = null;
        }
    }

    public void toggleSound() {
        // soundSetting is set to 1 before playMusic and cleared only after pauseMusic, because
        // both return early while it is zero.
        if (soundSetting == 0) {
            soundSetting = 1;
            playMusic();
        } else {
            pauseMusic();
            soundSetting = 0;
        }
    }

    public void loadSoundSetting() {
        // Defaults to on when the store is empty or cannot be read.
        soundSetting = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            if (store.getNumRecords() > 0) {
                // Record IDs in a record store start at 1, so this reads the first and only
                // record.
                soundSetting = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public void saveSoundSetting() {
        byte[] data = new byte[1];
        data[0] = soundSetting;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            // Overwrites record 1 when it exists, so the store never holds more than one record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public void loadSprites() {
        spriteData = resourcePack.readBytes("/spr.spr");
        // first two bytes hold the sprite count, big-endian
        int count = spriteData[0] << 8 | spriteData[1] & 0xff;
        spriteNames = new String[count];
        spriteInfos = new String[count];
        loadTextPairs("/spr.sps", count, spriteNames, spriteInfos);
    }

    // splits a '|' separated text into alternating entries of the two arrays
    private void loadTextPairs(String path, int count, String[] firsts, String[] seconds) {
        String text = null;
        if (resourcePack != null) {
            text = resourcePack.readText(path);
        }
        // Falls back when the primary pack has been dropped (resourcePack is null) or lacks the
        // file.
        if (text == null) {
            text = fallbackPack.readText(path);
        }
        int index = 0;
        int start = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '|') {
                if (index % 2 == 0) {
                    firsts[index / 2] = new String(text.substring(start, pos));
                } else {
                    seconds[index / 2] = new String(text.substring(start, pos));
                }
                index++;
                start = pos + 1;
            }
        }
    }

    /**
     * Returns null instead of throwing, so callers must handle a missing image.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Not find Image ").append(path).toString());
            return null;
        }
    }

    /**
     * Each call does only the chunk for the current loadStep. The ranges must stay in this order:
     * later chunks read from the pack opened in the first, and that pack is released at step 8.
     */
    public void loadResources() {
        if (loadStep < 3) {
            logoImage = null;
            resourcePack = new ResourcePack("/ma.pak");
        }
        if (loadStep >= 3 && loadStep < 6) {
            titleFrames = new Image[5];
            for (int i = 0; i < titleFrames.length; i++) {
                titleFrames[i] = resourcePack.readImage(new StringBuffer().append("/m").append(i).append(".png").toString());
            }
        }
        if (loadStep >= 6 && loadStep < 8) {
            menuBackgrounds = new Image[2];
            menuBackgrounds[0] = resourcePack.readImage("/menu0.png");
            menuBackgrounds[1] = resourcePack.readImage("/menu1.png");
        }
        if (loadStep >= 8 && loadStep < 10) {
            playMusic();
            checkSavedGame();
            titleMenuIndex = 0;
            titleScrollY = screenHeight;
            titleScrollStep = -10;
            titleTimer = 0;
            // From here resourcePack is null until reassigned, so text reads go through
            // fallbackPack.
            resourcePack = null;
        }
        if (loadStep >= 10 && loadStep < 12) {
            initGame(true);
        }
        if (loadStep == 12) {
            // Reaching state 2 is what lets showNotify and hideNotify start and pause music.
            gameState = 2;
        }
    }

    public void checkSavedGame() {
        try {
            // Opening with create set to true leaves an empty store behind, and any record at all
            // counts as a saved game.
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            if (store.getNumRecords() > 0) {
                hasSavedGame = true;
                System.out.println("haveRecord");
            } else {
                hasSavedGame = false;
                System.out.println("NORecord");
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Case-insensitive linear search over the first entryCount entries. It returns the first
     * match, or -1 when none matches. Every slot below entryCount must be non-null.
     */
    public final int findEntry(String name) {
        for (int i = 0; i < entryCount; i++) {
            if (entries[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }
}
