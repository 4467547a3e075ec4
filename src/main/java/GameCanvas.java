/*
 * Runs the whole game on one canvas. A thread started by the constructor loops in run(). Each
 * frame it executes one line of the current script, applies a pending detail-dialog confirm, and
 * lets update() consume the key stored by keyPressed. It then advances the world for the current
 * mainState, retires finished effects, frees closed panels, repaints and sleeps out the rest of
 * frameTime. paint() draws the screen for mainState and also advances the dialog, level-up and
 * special-move animations, so drawing and game progress are coupled. Nearly all state is static
 * and shared: actors, effects, inventory arrays, script lines and variables, and the resource
 * packs. Saves go to the ROLE record store through saveRole and come back through initGame(true)
 * and loadRole, which must read the fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/* Game's main canvas
 */
/**
 * Game screen and world state; most fields are static and shared by every instance.
 * Canvas that owns the game loop thread, started from the constructor. Most state is static, so it
 * outlives any one instance.
 * Canvas that drives the menus, dialogs and the two timed animations; most game state is static
 * and shared with the rest of the game.
 */
public class GameCanvas extends Canvas implements Runnable {



    // ===== STATIC ARRAYS: Level descriptions, UI text =====

    // Mission descriptions for each level (0-2 tutorial, 3+ quests)
    public static final String[] taskTexts = {"训练任务一：收集10个柴火",
            "训练任务二：按3或者9键移动物品选框，按“#”键使用物品",
            "训练任务三：按1或者7键移动法术选框，按“*”键使用法术",
            "任务一：找到龙爪洞",
            "任务二：找到妖怪所在的龙爪洞内厅",
            "任务三:打败泥鳅精(小心她的疯狂乱抓哦,最好找机会多用法术吧)",
            "任务四:破除妖怪的幻术,找到蚊须洞的入口(最好记的走过的路径,不要重复的跑冤枉路哈)",
            "任务五：找到藏在蚊须洞深处的妖怪头子",
            "任务六：打败黑熊精",
            "任务七：进入天师洞，不过天师洞藏在雪山的深处，似乎并没有入口",
            "任务八：找到天师老祖藏身的洞穴",
            "任务九：和天师老祖切磋武艺，并打败他，让他心服口服"};

    // Index 0: story and key help, index 1: about screen
    public static final String[] storyTexts = {"\n\n故事背景：负责看护神灯宝莲的仙女三圣母因为打瞌睡而遗失了宝灯，去凡间找寻宝莲灯的三圣母却被偷走神灯的妖怪打伤，受伤的三圣母遇到了善良的农夫并在他的照料下恢复了健康，美丽的仙女被农夫的善良所打动深深的爱上了他并有了爱情的结晶他们的孩子沉香。好景不长，发现神灯丢失的天界找到了三圣母并把她抓回了天界，时光荏苒，当年的沉香已经长大……\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、确定\n右软键：系统菜单、取消\nOk和5键：攻击\n1、7键选择法术，3、9键选择物品\n*键使用法术，#键使用物品\n气槽满后，按0键，必杀\n",
            "\n                关     于\n蓝湖制作 \n青木游戏荣誉出品 \n客服电话: \n010-55501234 \n客服E-Mail: \nhelp@studio.example\n\n\n    按右功能或OK键返回游戏菜单"};
    /**
     * When screenType is 3 this is replaced by a five-entry list without index 2, so every later
     * position shifts down by one.
     */
    // ===== 游戏主菜单文字 =====

    // Indices: 0=新的开始(New Game), 1=旧的回忆(Load Game), 2=声音(Sound), 3=游戏帮助(Help), 4=关于游戏(About), 5=退出游戏(Exit)
    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
    /**
     * Shown in place of main-menu row 1 by paint's state 4 when hasRecord is false. Choosing that
     * row still starts a continued game only when hasRecord is true.
     */
    public static String noRecordText = "没有记录";// No records text
    /**
     * The map file of the current map in the current package (enterMap); null until a map is
     * entered.
     */
    public static String currentMapName;
    /**
     * The tileset image of the current map (enterMap); also null until a map is entered.
     */
    public static String currentTilesetName;

    // Equipment slot names
    public static final String[] equipCategories = {"帽子", "武器", "衣服", "指环", "背包"};
    // Shop name headers
    public static final String[] shopNames = {"物品店铺", "装备店铺"};

    // Shop option labels: buy/sell/cancel
    public static final String[] buyOptions = {"买进", "取消"};
    public static final String[] sellOptions = {"卖出", "取消"};

    // indices 0=返回游戏, 1=声音：, 2=保存游戏, 3=退出游戏
    public static String[] pauseMenuItems = {"返回游戏", "声音：", "保存游戏",
            "退出游戏"};
    // Off / on labels
    public static final String[] onOffLabels = {"关", "开"};

    // Upgrade status messages
    public static final String[] upgradeMessages = {"等级未达到，不可以升级",
            "可以升级"};

    // Skill attribute prefixes: damage, mana consumption, max levels, required skill pts
    public static final String[] skillLabels = {"伤害：", "消耗魔法：",
            "最大等级：", "需要技能点："};

    // Skill error messages
    public static final String[] skillErrorMessages = {"没有足够的技能点",
            "不可以升级！"};

    // Spell error messages
    public static final String[] spellErrors = {"不能使用此法术！",
            "法力不够！"};

    // Info panel column headers
    public static final String[] columnHeaders = {"属性", "说明"};

    // Stat names: life, power, defense, inner force gain, required level
    public static final String[] statLabels = {"生命", "力量", "防御", "内力提升",
            "需要等级"};

    // Resource labels: blood, inner power
    public static final String[] resourceLabels = {"血", "内力"};

    public static String[] helpLines;
    public static String[] dialogLines2;

    // In-game hint texts
    public static String[] hintTexts = {"游戏提示，* 键: 使用当前选中法术，# 键：使用当前选中物品，5 键和OK键：攻击敌人，0键：",
            "今天天气不错！",
            "游戏提示，5 键和OK键：攻击敌人，1或7键：切换法术，3或9键：切换物品",
            "宝莲灯是一个传统的中国神话故事，以爱和人定胜天为主题，是很不错的故事哦！",
            "听说后世有个叫蓝湖的地方，很繁华，有机会一定去看看！",
            "前方危机重重，要多加小心！"};

    // Spell table: spell information (name, description)
    public static final String[][] spellTable = {{"火树银花",
            "低级的火法术，但是很实用的。"},
            {"滴水石穿", "低级的水法术，水好凉哦！"},
            {"雷公擂鼓",
            "发射微弱的电火花，不过还是有用的。"},
            {"摘叶飞花", "发射若干道锋利的风刃。"},
            {"铺天盖地",
            "狂风卷起了尘土，仿佛要吹走面前的一切。"},
            {"三味真火",
            "狂暴的火炎，将一切烧个干净。"},
            {"漫天风雷",
            "漫天的雷电瞬间将凡间变成地狱。"},
            {"天降神罚",
            "神的愤怒通过我的手宣泄了。"}};

    // Item table column names
    public static final String[] itemColumnNames = {"ID", "道具名字", "生命", "力量", "防御",
            "内力", "佩带部位", "道具描述"};

    // Columns: ID, Name, Equip slot, Description
    public static final String[][] itemTable = {{"0", "包头布", "帽子",
            "佩带饰品，效果因人而异，同时也是身份的象征。"},
            {"1", "书生巾", "帽子",
            "由难得一见的红宝石串联做成，极其珍贵，一般为王公贵族所有，据说佩带后有神秘效果，能提高自身的能力。"},
            {"2", "紫金冠", "帽子",
            "绿松石为稀世珍宝，百年难寻，串联成串的更是难得一见，有镇魂辟邪的作用，可以激发自己身体内的潜在能量。"},
            {"3", "铁斧", "武器 ",
            "普通人家中都有的工具，其锋利程度也就是够劈劈柴罢了。"},
            {"4", "锋利斧头 ", "武器",
            "由打铁名家打造，非同寻常，一般被用做武器。"},
            {"5", "玄铁斧头 ", "武器",
            "玄铁乃是天外飞石，坠落入地后为人所寻获，百年难寻。铸成铁斧威力惊人，且坚固异常，但自身重量极大，须武功高强的人才能运用自如。"},
            {"6", "玄古战斧", "武器",
            "远古黄帝大战蚩尤时的武器，流传千古后后世遗留级少。"},
            {"7", "劈山斧 ", "武器",
            "附有神力的法宝，但若不是投缘之人不可使用。"},
            {"8", "破布袄", "衣服",
            "穿在身上御寒的衣服，质地十分差。"},
            {"9", "新棉袄", "衣服",
            "过年节时才会穿上的好衣服，是孩子们一年的启盼。"},
            {"10", "华丽披风", "衣服",
            "非常漂亮的好衣服，说不准还附带法力哦。"},
            {"11", "麒麟盔甲", "衣服",
            "防御力极高，据传说还有提升使用人战斗力的效果，是瓦岗军头领翟让曾经使用过的盔甲，后为人所盗，不明去向。"},
            {"12", "战神盔甲", "衣服",
            "外表普通，传说为女娲用补天石为伏羲制作的盔甲，穿戴后有许多神秘的效果，历代帝王都在寻找，但始终没有任何线索。"},
            {"13", "翡翠戒指 ", "手指",
            "用上等翡翠所加工成的戒指，佩带后可以增加精力。"},
            {"14", "白玉戒指 ", "手指",
            "新疆和田所产上等白玉加工而成，十分名贵，能提高使用者的气血值，使其精力旺盛。"},
            {"15", "玛瑙戒指 ", "手指",
            "珍贵的玛瑙制作戒指，据说有很多效果，能使人精神振奋，提高攻击力。"}};

    public static String titleText;
    public static String promptText;
    public static String[] gameMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u4fdd\u5b58\u6e38\u620f",
            "\u9000\u51fa\u6e38\u620f"};
    public static final String[] switchLabels = {"\u5173", "\u5f00"};
    public static final String[] itemTabs = {"\u5c5e\u6027", "\u8bf4\u660e"};
    public static final String[] attrLabels = {"\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1", "\u5185\u529b\u63d0\u5347",
            "\u9700\u8981\u7b49\u7ea7"};
    /**
     * Filled by loadSprites with one name per sprite, taken from the even '|' fields of /spr.sps.
     * spriteInfos at the same index gets the odd field that follows it.
     */
    public static String[] spriteNames;
    public static String[] spriteInfos;
    public static final String[][] itemNames = {{"\u699b\u5b50", "\u4f7f\u7528\u7269\u54c1",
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
    public int gold;
    /**
     * One row per equipment id minus 1, so id 1 is row 0. Column 0 is the worn slot (0 hat, 1
     * weapon, 2 clothes, 3 ring) used by equipFromBag. applyItemStats adds column 1 to maxHp, 2 to
     * attack, 3 to defense and 4 to innerForce. Column 6 is the player level needed to equip the
     * item. prepareDetail lists columns 1 to 4 under statLabels 0 to 3 and column 6 under
     * statLabels[4].
     */
    public static final int[][] itemData = {{0, 3, 0, 20, 5, 10, 0}, {0, 10, 0, 20, 10, 30, 5}, {0, 20, 0, 20, 20, 80, 10},
            {1, 0, 10, 0, 0, 15, 0}, {1, 0, 20, 0, 0, 30, 5}, {1, 0, 40, 0, 0, 50, 10}, {1, 0, 60, 0, 0, 80, 15},
            {1, 0, 100, 0, 0, 120, 20}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 35, 8, 20, 5}, {2, 30, 0, 40, 10, 40, 10},
            {2, 60, 0, 60, 20, 80, 15}, {2, 100, 0, 80, 40, 130, 20}, {3, 8, 0, 20, 5, 20, 0},
            {3, 15, 0, 20, 10, 50, 10}, {3, 30, 0, 20, 25, 90, 20}};
    /**
     * One row per consumable, indexed by item id minus 1, the same index as itemNames. Column 0
     * picks the resource: 0 heals by column 1 through addHp, and 1 restores mana by column 4
     * through addMana. For example id 5 reads row 4, {1,0,0,0,20,15}, and adds 20 mana.
     * prepareDetail shows the same column under resourceLabels[type].
     */
    public static final int[][] effectData = {{0, 20, 0, 0, 0, 10}, {0, 30, 0, 0, 0, 20}, {0, 60, 0, 0, 0, 30},
            {0, 100, 0, 0, 0, 40}, {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30},
            {1, 0, 0, 0, 80, 35}};
    /**
     * Holds the same eight rows as levelTable; the skill code in this class reads levelTable.
     */
    public static final int[][] StuffLevelUpAttrs = {{5, 15, 6, 2}, {10, 20, 4, 6}, {15, 25, 6, 8}, {20, 30, 5, 10}, {24, 35, 4, 13},
            {28, 40, 5, 15}, {30, 45, 5, 20}, {35, 50, 6, 30}};
    public static byte subState;
    public static byte lastState;
    public static boolean playerDead = false;
    public static boolean exitToCover = false;
    public static boolean musicStopped = false;
    /**
     * Counts every pass of run() from startup and is never reset here, unlike frameCounter.
     * paint's intro case uses it to time the logo and flash images.
     */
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
    // 游戏主循环线程
    /**
     * 游戏主线程
     */
    private Thread gameThread;
    public static long frameDelay;
    public static ListBox resourcePack;
    public static ListBox fallbackPack;
    /**
     * The constructor fixes these at 240 by 320 unless a screenType branch replaces the height.
     * Layout math across the class reads these fields, not getWidth() or getHeight().
     */
    public static int screenWidth;
    public static int screenHeight;
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * One generator shared by all code. Callers get a non-negative value as (nextInt() >>> 1) % n
     * or Math.abs(nextInt()) % n. The plain nextInt() % n used for jitter and burst offsets can be
     * negative, which spreads the result on both sides.
     */
    public static Random random = new Random();
    public static Image dialogImage;
    public static Image[] numberImages;
    public static Image cursorImage;
    public static Image continueArrowImage;
    public static Image shadowImage;
    public static String[] tipTexts;
    public int mapWidth;
    public int mapHeight;
    public int tileCols;
    public int tileRows;
    public boolean mapLoaded;
    public static Image tileImage;
    public static Image bgImage;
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
    public static Image faceImage;
    public static Image boxImage;
    public static Image shopImage;
    public static Image bagImage;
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
     * 0 is off and 1 is on. It indexes onOffLabels in both menus and is stored as the only byte of
     * record 1 in the SND store. playMusic and pauseMusic do nothing while it is 0.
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
    /**
     * Number of filled slots at the front of actors; new actors go at actors[actorCount].
     * enterMap, clearWorld and clearImageCache reset it after nulling the used slots.
     */
    public static int actorCount;
    /**
     * High-water mark of effects. Finished effects leave null holes below it, and addEffect fills
     * those before appending, so every loop over effects must skip nulls.
     */
    public static int effectCount;
    // 场景中的所有角色
    public static Actor[] actors = new Actor[200];
    // 特效数组
    public static Effect[] effects = new Effect[200];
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
    public static String[] messageTexts = new String[maxMessages];
    public static Image[] messageIcons = new Image[maxMessages];
    public int messageTimer;
    public int messageIndex;
    public boolean showMessage;
    public boolean messageLocked;
    public int dialogX;
    public int dialogLine;
    public static int loadStep;
    public int titleTimer = 0;
    public static String[] dialogPages;
    public static final int dialogHeight = smallFontHeight * 5 + 26;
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
    /**
     * Layout profile chosen in the constructor from the screen height. With 3, the main and pause
     * menus lose their sound rows and music is never started. With 1, normalizeKey remaps raw key
     * codes and storyTexts[0] is swapped.
     */
    public static int screenType;
    /**
     * Paired by index with mappedKeyCodes, so both arrays must keep the same length and order; for
     * example raw code 6 maps to -2.
     */
    public static final byte[] rawKeyCodes = {1, 6, 2, 5, 20, 22, 21};
    public static final byte[] mappedKeyCodes = {-1, -2, -3, -4, -5, -6, -7};
    public Button upButton;
    public Button downButton;
    public Button leftButton;
    public Button rightButton;
    public Button okButton;
    public Button menuButton;
    public Button backButton;
    public int[] buttonX = {60, 60, 60, 60, 55, 94, 133};
    public int[] buttonY = {20, 70, 120, 170, 230, 230, 230};
    public int buttonWidth = 72;
    public int buttonHeight = 55;
    public static final byte[][] shopStock = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
    public static final byte[] skillIds = {0, 1, 2, 3, 4, 5, 6, 7};
    public static byte[] bonus;
    /**
     * The 36-entry equipment bag: 0 is empty, and any other value is an equipment id (itemData row
     * + 1). Only three entries at a time are copied into equipWindow for the equipment page.
     */
    public static byte[] equipBag;
    public static byte[] equipped;
    /**
     * A value of 0 marks an empty slot, and any other value is an item id, meaning table index +
     * 1. useItem reads 36 slots.
     */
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
    // 当前脚本的命令行
    private static String[] scriptLines = new String[100];
    private static int scriptLineCount;
    private static int scriptPos;
    private static ScriptVariable[] entries = new ScriptVariable[50];
    private static int entryCursor;
    private static int entryCount;
    private boolean canSave = true;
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
    public int[] statusX = {22, 23, 90, 95, 24};
    public int[] statusY = {21, 102, 175, 29, 23};
    public int[] slotX = {51, 129, 43, 105, 167, 43, 105, 167};
    public int[] slotY = {70, 70, 152, 152, 152, 234, 234, 234};
    public int addLife = 0;
    public int addPower = 0;
    public int addDefense = 0;
    public int addMagic = 0;
    public int addLevel = 0;
    public int addExp = 0;
    public static int pageCount = 0;
    public int cursorX;
    public int cursorY;
    public int cursorCol;
    public int cursorTimer = 0;
    public int cursorMax;
    public boolean showCursor;
    public boolean cursorBlink;
    public int fightX;
    public int fightY;
    public byte comboCount = 0;
    public int[] skillCooldowns = new int[8];
    public int skillIndex = 0;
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

    /**
     * Sets up the screen profile and the inventory arrays, loads the two intro images and starts
     * the game thread. The thread is started last, so every field it reads is already set.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // The size is fixed here rather than read from the canvas, so later layout code assumes
        // 240 by 320 unless a branch below changes screenHeight.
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
        // screenType 3 drops the sound entries. Both menu arrays get shorter, and update() and
        // paint() switch to separate cursor mappings for this layout.
        if (screenType == 3) {
            mainMenuItems = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
                    "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
            pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
        } else if (screenType == 1) {
            storyTexts[0] = "\n\n\u6545\u4e8b\u80cc\u666f\uff1a\u4eba\u65cf\u4e0e\u9f99\u65cf\u672c\u5df2\u548c\u5e73\u5171\u5904\u51e0\u4e2a\u4e16\u7eaa\uff0c\u4e00\u6b21\u4eba\u9f99\u6b22\u5e86\u7684\u5bb4\u4f1a\u4e0a\u9f99\u738b\u88ab\u5bb3\uff0c\u4eba\u7c7b\u56fd\u738b\u88ab\u8bec\u9677\u4e3a\u51f6\u624b\uff0c\u9f99\u65cf\u5df4\u59c6\u51b3\u5b9a\u6d88\u706d\u4eba\u7c7b\uff0c\u4e3b\u89d2\u9f99\u6218\u58eb\u5e15\u7d22\u89c9\u5f97\u4e8b\u51fa\u6709\u56e0\uff0c\u4e3a\u4e86\u5f04\u6e05\u4e8b\u60c5\u771f\u76f8\uff0c\u4ed6\u7ad9\u5728\u4e86\u4eba\u7c7b\u4e00\u8fb9......\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\nOk\u548c5\u952e\uff1a\u780d\u6740\n0\u30011\u30013\u30017\u30019\u3001*\u3001#\u548c\u53cc\u51fb#\u952e\u662f\u53d1\u9b54\u6cd5\n\u6c14\u69fd\u6ee1\u540e\uff0c\u53cc\u51fb*\u952e\uff0c\u5fc5\u6740\n";
        }
        // Allocated here so the arrays are never null; initGame and the quit paths allocate fresh
        // ones again.
        wornItems = new byte[4];
        equipBag = new byte[36];
        inventorySlots = new byte[36];
        itemCounts = new byte[12];
        introLogo = loadImage("/logo.png");
        // A missing /sp.png only prints a trace; paint's intro case checks introFlash for null
        // before drawing it.
        try {
            introFlash = Image.createImage("/sp.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // State 1 is the intro, which run() leaves after frame 60.
        mainState = 1;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        // Intro frames last 20 ms; run() raises frameTime to 60 ms when it leaves the intro.
        frameTime = 20L;
        gameThread = new Thread(this);
        gameThread.start();
    }

    protected void showNotify() {
        // mainState reaches 2 only after loading finishes, so music is never resumed while
        // resources are still being read.
        if (mainState >= 2 && screenType != 3) {
            playMusic();
        }
        visibilityChange = 1;
    }

    protected void hideNotify() {
        if (mainState >= 2 && screenType != 3) {
            pauseMusic();
        }
        visibilityChange = 1;
        // Passing the last key clears all four walk flags, so the hero does not keep walking when
        // the canvas is shown again.
        keyReleased(keyAction);
    }

    /**
     * Returns the game's key code for a device code. For screenType 1 the absolute value is looked
     * up in rawKeyCodes, so raw 6 and -6 both become -2. A code missing from the table falls
     * through unchanged. Code -11 is always reported as -7, the key that opens the pause menu in
     * play and backs out of panels.
     */
    public static int normalizeKey(int keyCode) {
        // some handsets report raw positive codes instead of the usual negative ones
        if (screenType == 1) {
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < rawKeyCodes.length; i++) {
                if (keyCode == rawKeyCodes[i]) {
                    return mappedKeyCodes[i];
                }
            }
        }
        if (keyCode == -11) {
            return -7;
        }
        return keyCode;
    }

    /**
     * Builds a MIDI player for /bg.mid and prefetches it. Any failure is swallowed and leaves
     * bgmPlayer unset; the catch blocks in playMusic and pauseMusic then absorb the resulting
     * errors.
     */
    public void initMusic() {
        try {
            bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            bgmPlayer.realize();
            // -1 makes the tune loop until it is stopped.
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

    /**
     * Stops the music but keeps the player, so playMusic can start it again. closeMusic is the
     * call that releases the player.
     */
    public void pauseMusic() {
        if (soundSetting == 0) {
            return;
        }
        try {
            bgmPlayer.stop();
            bgmPlayer.realize();
        } catch (Exception e) {}
    }

    /**
     * Releases the player for good. After this, playMusic and pauseMusic fail silently until
     * initMusic runs again.
     */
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

    /**
     * The order matters. Turning sound on sets soundSetting to 1 before calling playMusic. Turning
     * it off calls pauseMusic before setting 0. Both music calls return at once while soundSetting
     * is 0.
     */
    public void toggleSound() {
        if (soundSetting == 0) {
            soundSetting = 1;
            playMusic();
        } else {
            pauseMusic();
            soundSetting = 0;
        }
    }

    /**
     * Starts from 1 (on), so a missing or unreadable store leaves sound enabled. Otherwise the
     * first byte of record 1 becomes the setting.
     */
    public void loadSoundSetting() {
        soundSetting = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            if (store.getNumRecords() > 0) {
                soundSetting = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Writes the setting as a one-byte record. Record 1 is overwritten when the store already has
     * records; otherwise the record is added and becomes record 1 of the new store. Errors are
     * ignored, so a failed write keeps the old stored value.
     */
    public void saveSoundSetting() {
        byte[] data = new byte[1];
        data[0] = soundSetting;
        try {
            RecordStore store = RecordStore.openRecordStore("SND", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reads the sprite table from the current mainPack and the names and infos from /spr.sps, so
     * mainPack must be open. initGame calls this before it closes /m.pak.
     */
    public void loadSprites() {
        spriteData = mainPack.getBytes("/spr.spr");
        // first two bytes hold the sprite count, big-endian
        int count = spriteData[0] << 8 | spriteData[1] & 0xff;
        // For example, leading bytes 0x01 0x02 give 258 sprites. Both arrays are sized to that
        // count before loadTextPairs fills them.
        spriteNames = new String[count];
        spriteInfos = new String[count];
        loadTextPairs("/spr.sps", count, spriteNames, spriteInfos);
    }

    // splits a '|' separated text into alternating entries of the two arrays
    private void loadTextPairs(String path, int count, String[] firsts, String[] seconds) {
        String text = null;
        // The open package is tried first and commonPack only when that gives no text, so a text
        // in the current package wins over commonPack's copy.
        if (mainPack != null) {
            text = mainPack.getText(path);
        }
        if (text == null) {
            text = commonPack.getText(path);
        }
        // index counts the '|' separators seen: even fields go to firsts and odd fields to
        // seconds, both at index / 2. For "a|b|c|d|" firsts becomes {a, c} and seconds {b, d}.
        // Text after the last '|' is never stored, so every field needs a closing '|'.
        int index = 0;
        int start = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '|') {
                if (index % 2 == 0) {
                    firsts[index / 2] = text.substring(start, pos);
                } else {
                    seconds[index / 2] = text.substring(start, pos);
                }
                index++;
                start = pos + 1;
            }
        }
    }

    /**
     * Loads an image from the jar root. A missing file is logged and returns null, so callers that
     * draw the result must allow null or be sure the file exists.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Not find Image " + path);
            return null;
        }
    }

    /**
     * Runs once per frame in state 31, with frameCounter reset to 0 on entry. Each range below
     * therefore executes on two or three consecutive frames, and drawLoadingBar tracks the same
     * twelve frames.
     */
    public void loadResources() {
        if (frameCounter < 3) {
            // Frames 1 and 2 drop the intro logo and open /ma.pak; the title images of the next
            // steps come from this package.
            introLogo = null;
            mainPack = new ListBox("/ma.pak");
        }
        if (frameCounter >= 3 && frameCounter < 6) {
            // Frames 3 to 5 load the five title images; frames 6 and 7 load the two menu markers.
            titleImages = new Image[5];
            for (int i = 0; i < titleImages.length; i++) {
                titleImages[i] = mainPack.getImage("/m" + i + ".png");
            }
        }
        if (frameCounter >= 6 && frameCounter < 8) {
            menuMarkerImages = new Image[2];
            menuMarkerImages[0] = mainPack.getImage("/menu0.png");
            menuMarkerImages[1] = mainPack.getImage("/menu1.png");
        }
        if (frameCounter >= 8 && frameCounter < 10) {
            // Frames 8 and 9 start the music, check for a save, and reset the main-menu cursor and
            // title scroll. They then drop /ma.pak, since its images are already loaded.
            playMusic();
            checkSavedGame();
            menuCursor = 0;
            titleScrollY = screenHeight;
            titleScrollStep = -10;
            titleTimer = 0;
            mainPack = null;
        }
        if (frameCounter >= 10 && frameCounter < 12) {
            // Frames 10 and 11 clear the world, including the player and commonPack, so a game
            // left through the pause menu restarts from nothing.
            clearWorld(true);
        }
        if (frameCounter == 12) {
            // Frame 12 shows the press-any-key title (state 2).
            mainState = 2;
        }
    }

    /**
     * Sets hasRecord from whether the ROLE store holds any record. The store is created empty when
     * missing, so a fresh install reports no record.
     */
    public void checkSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            if (store.getNumRecords() > 0) {
                hasRecord = true;
                System.out.println("haveRecord");
            } else {
                hasRecord = false;
                System.out.println("NORecord");
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Returns the slot of a script variable by name, ignoring case, or -1. executeCommand uses it
     * to tell variable names from numeric literals.
     */
    public final int indexOfVariable(String name) {
        for (int i = 0; i < variableCount; i++) {
            if (variables[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    // 主菜单选项
    public static String[] menuItems = {"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u58f0\u97f3\uff1a",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    // 装备栏位名称
    public static final String[] equipSlotNames = {"\u5e3d\u5b50", "\u6b66\u5668", "\u8863\u670d", "\u6307\u73af", "\u80cc\u5305"};
    public static final String[] spellErrorMessages = {"\u4e0d\u80fd\u4f7f\u7528\u6b64\u6cd5\u672f\uff01",
            "\u6cd5\u529b\u4e0d\u591f\uff01"};
    public static final String[] infoTabs = {"\u5c5e\u6027", "\u8bf4\u660e"};
    public static final String[] vitalLabels = {"\u8840", "\u5185\u529b"};
    public static String[] promptTexts;
    public static final byte[] indexTable = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    // 技能栏位
    public byte[] skillSlots = new byte[4];
    public byte[] itemSlots = new byte[4];
    public static byte menuState;
    public static boolean started = false;
    public boolean loading;
    public boolean dead;
    // 每帧时间（毫秒）
    public static long frameTime;
    public static ListBox mainPack;
    public static ListBox fallbackScript;
    public static Image[] spriteImages;
    public static String[] imageNames;
    public static Image[] panelImages;
    public static Image backgroundImage;
    public int tileWidth;
    //--- 计时器 ---
    // 每帧计数器
    public static int frameCounter;
    // 已执行的脚本行数
    public int progress;
    // 脚本总行数
    public int progressMax;
    public static int levelState;
    //--- 游戏状态 ---
    public boolean active = true;
    public boolean running = true;
    public int viewMode;
    private static int lineCount;
    private static int lineIndex;
    // 脚本变量
    private static ScriptVariable[] variables = new ScriptVariable[50];
    private static int nextVariable;
    private static int variableCount;
    /**
     * runScript clears this before every line except '9' talk lines.
     */
    public static boolean scriptBlocked = false;
    private int dialogY;
    /**
     * Stage number derived from currentPackName on each play frame and passed to every live
     * effect's setStage. A pack name outside /0.pak to /5.pak keeps the previous value.
     */
    public static int packIndex = 0;
    public boolean menuOpen = false;
    public boolean paused = false;
    public boolean eventLocked;
    public boolean eventActive;
    public int eventTimer;
    public int stepCount = 0;
    public boolean inputLocked;
    // 角色移动状态
    public boolean moving;
    public int moveDirection;
    public int moveStep;
    public int moveSteps;
    public int movingActorId;
    public int effectMode = 0;
    public String packName = "";
    public String scriptName = "";
    public long frameStart;
    public long frameElapsed;
    public long updateTime = 0L;
    public long frameTotal = 0L;

    // 比较表达式，"]" 表示 >=，"[" 表示 <=
    public final boolean evalComparison(String expr) {
        String rest = "";
        int count = 0;
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int op = 0;
        int pos = -1;
        // The operator is the first of < = > ! ] [ present anywhere in the text, tested in that
        // order, so an expression should contain only one of these characters. For "gs]3", ']' is
        // found at 2 and the test becomes value(gs) >= 3. A text with none of them is false.
        for (int k = 0; k < operators.length; k++) {
            pos = expr.indexOf(operators[k]);
            if (pos >= 0) {
                op = k;
                break;
            }
        }
        if (pos == -1) {
            return false;
        }
        // The left side is always looked up as a variable; an unknown name reads as -1.
        int left = getVariable(expr.substring(0, pos));
        String rightText = expr.substring(pos + 1, expr.length());
        // A right side that is not a known variable (getVariable gives -1) is parsed as an integer
        // literal such as "3".
        int right = getVariable(rightText);
        if (right == -1) {
            right = parseInt(rightText);
        }
        switch (op) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            case 4:
                return left >= right;
            case 5:
                return left <= right;
            default:
                return true;
        }
    }

    // 条件表达式，支持一个 "&&" 或 "||"
    public final boolean evalCondition(String expr) {
        String[] operators = {"&&", "||"};
        int pos = -1;
        int op = -1;
        for (int k = 0; k < operators.length; k++) {
            pos = expr.indexOf(operators[k]);
            if (pos >= 0) {
                op = k;
                break;
            }
        }
        // With a connector, the text before it is cut one character early and the text after it
        // starts two characters on. The expected form is "a>1 && b<2", with a space before the
        // connector. Only one connector is supported, and "&&" is searched before "||".
        if (op >= 0) {
            String left = expr.substring(0, pos - 1).trim();
            String right = expr.substring(pos + 2, expr.length()).trim();
            if (op == 0) {
                return evalComparison(left) && evalComparison(right);
            }
            return evalComparison(left) || evalComparison(right);
        }
        return evalComparison(expr);
    }

    // 方向名转方向编号
    public int parseDirection(String name) {
        // Any name other than the four diagonals gives 7 (d_l). Callers lowercase the argument
        // first, so "U_R" maps to 6.
        int direction = 7;
        if (name.compareTo("u_l") == 0) {
            direction = 5;
        } else if (name.compareTo("u_r") == 0) {
            direction = 6;
        } else if (name.compareTo("d_l") == 0) {
            direction = 7;
        } else if (name.compareTo("d_r") == 0) {
            direction = 8;
        }
        return direction;
    }

    // 按名字取变量值（不区分大小写），找不到返回 -1
    public final int getVariable(String name) {
        for (int k = 0; k < variableCount; k++) {
            if (variables[k].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variables[k].value;
            }
        }
        return -1;
    }

    /**
     * Throws NumberFormatException for non-numeric text, so script literals must be plain
     * integers.
     */
    public static int parseInt(String text) {
        return Integer.valueOf(text);
    }

    // 取命令的第 index 个参数（去掉命令字符，以逗号分隔）
    public final String getArg(String command, int index) {
        // The first character is the command code and is dropped before splitting. The rest is
        // split on commas and numbered from 1: for "3/a.map,/t.png", argument 1 is "/a.map" and
        // argument 2 is "/t.png". The comma appended below makes the last field end at a
        // separator. Fields are not trimmed here.
        String args = command.substring(1, command.length()).trim();
        if (args.length() <= 0) {
            return null;
        }
        return splitField(args + ",", index, ",");
    }

    /**
     * A case-insensitive "true" gives true; any other text gives false.
     */
    public final boolean getBoolArg(String command, int index) {
        if (getArg(command, index).toLowerCase().compareTo("true") == 0) {
            return true;
        }
        return false;
    }

    // 参数为变量名时取变量值，否则按数字解析
    public final int getIntArg(String command, int index) {
        String arg = getArg(command, index).trim();
        if (indexOfVariable(arg) >= 0) {
            return getVariable(arg);
        }
        return parseInt(getArg(command, index));
    }

    // 取以 separator 分隔的第 index 段（从 1 开始）
    public static String splitField(String text, int index, String separator) {
        // Combines the position after the (index-1)th separator with the position of the index-th.
        // For "a,b,c," and index 2, start is 2 and end is 3, giving "b".
        int start = fieldStart(text, index, separator);
        int end = fieldEnd(text, index, separator);
        return text.substring(start, end);
    }

    public static int fieldStart(String text, int index, String separator) {
        if (index == 1) {
            return 0;
        }
        // Skips index-1 separators and returns the position just past the last one. For "a,b,c,"
        // and index 3 it passes the commas at 1 and 3 and returns 4. With fewer separators than
        // needed it returns -1.
        int from = 0;
        int field = 1;
        do {
            int found = text.indexOf(separator, from);
            if (found == -1) {
                return -1;
            }
            field++;
            from = found + separator.length();
        } while (field != index);
        return from;
    }

    public static int fieldEnd(String text, int index, String separator) {
        // Returns the position of the index-th separator, or the text length when there are fewer.
        // The last field of a text without a trailing separator therefore still ends correctly.
        int field = 0;
        int from = 0;
        while (true) {
            int found = text.indexOf(separator, from);
            if (found == -1) {
                return text.length();
            }
            if (++field == index) {
                return found;
            }
            from = found + separator.length();
        }
    }

    // 每帧执行一行脚本
    public final void runScript() {
        // Runs only while scriptState is 3. In state 4 (waiting on a move, talk or caption) and
        // state 5 (finished) the current line is left alone. One call executes at most one line,
        // and a waiting command holds the script on the next line.
        if (scriptState == 3) {
            if (lineIndex < lineCount) {
                // A caption line ('C') restarts the caption slide-in from half the screen height;
                // paint's state 12 counts it down to 0.
                if (scriptLines[lineIndex].charAt(0) == 'C') {
                    textScrollY = screenHeight / 2;
                }
                // A '1' line loads a new script, whose clearScript resets lineIndex to 0, so
                // lineIndex must not be incremented afterwards.
                if (scriptLines[lineIndex].charAt(0) == '1') {
                    executeCommand(scriptLines[lineIndex]);
                } else {
                    if (scriptLines[lineIndex].charAt(0) != '9') {
                        scriptBlocked = false;
                    }
                    executeCommand(scriptLines[lineIndex]);
                    lineIndex++;
                }
            } else {
                // Past the last line, the script is cleared and state 5 marks it finished.
                // runScriptTriggers, triggerEvent and the portal check start new scripts only in
                // state 5.
                clearScript();
                scriptState = 5;
            }
        }
    }

    // 执行一条脚本命令，首字符为命令类型；以 ':' 结尾的行是标签
    public final void executeCommand(String command) {
        // A line ending in ':' is a label. It does nothing here and only serves as a target for
        // gotoLabel.
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }
        // The first character selects the command; the rest is a comma-separated argument list
        // read through getArg, getIntArg and getBoolArg.
        switch (command.charAt(0)) {
            case '0':
                // '0' switches to another resource package; loadPackage also shows the loading
                // screen (state 9).
                loadPackage(getArg(command, 1));
                break;
            case '1':
                {
                    // '1' replaces the running script with one from the current package (or
                    // commonPack) and remembers its name for runScriptTriggers and saves.
                    currentScript = getArg(command, 1);
                    loadScript(mainPack, currentScript);
                    break;
                }
            case '2':
                // '2' shows the loading screen with argument 1 as its hint text.
                startLoading(getArg(command, 1));
                break;
            case '3':
                {
                    // '3' loads map file argument 1 with tileset argument 2 and arms the grid
                    // spawns that '7' performs.
                    enterMap(getArg(command, 1), getArg(command, 2));
                    break;
                }
            case '4':
                {
                    // '4' spawns an actor from its type, direction name, tile column and row, the
                    // script run on contact, and a title. An actor of the same type already at
                    // that spot is reused instead.
                    spawnEntity(getIntArg(command, 1), parseDirection(getArg(command, 2).toLowerCase()), getIntArg(command, 3), getIntArg(command, 4), getArg(command, 5), getArg(command, 6));
                    break;
                }
            case '5':
                // '5' turns the player. '6' turns the actor with the given id, which must exist.
                player.face(parseDirection(getArg(command, 1).toLowerCase()));
                break;
            case '6':
                findEntityById(getIntArg(command, 1)).facing = (byte) parseDirection(getArg(command, 2).toLowerCase());
                break;
            case '7':
                // '7' finishes loading: grid spawns, continue-game placement, then play (state 6).
                finishLoading();
                break;
            case '8':
                // '8' places the player on tile (column, row) by replaying moves from the top-left
                // corner.
                initScroll(getIntArg(command, 1), getIntArg(command, 2));
                break;
            case '9':
                // '9' starts a portrait dialog from a speaker name, the text and the portrait
                // side. The script waits in state 4 until the last page is dismissed.
                player.state = 2;
                startTalk(getArg(command, 1), getArg(command, 2), getIntArg(command, 3));
                break;
            case ':':
                {
                    // 变量赋值：名字 = 值，或 名字 = 值 运算符 值
                    String[] operators = {"+", "-", "*", "/", "%"};
                    // ':' assigns a script variable, as "name = value" or "name = a op b" with one
                    // of + - * / %. The name must already be declared with '?', because its slot
                    // index is used directly. For ":hp = hp + 5", the target is hp, '+' is found,
                    // and the new value is hp + 5.
                    command = command.substring(1, command.length());
                    int target = indexOfVariable(splitField(command, 1, "=").trim());
                    int equalsPos = command.indexOf('=');
                    int opPos = 0;
                    int op = -1;
                    // The first of + - * / % present anywhere after the ':' decides the operator,
                    // checked in that order.
                    for (int k = 0; k < operators.length; k++) {
                        opPos = command.indexOf(operators[k]);
                        if (opPos >= 0) {
                            op = k;
                            break;
                        }
                    }
                    if (op >= 0) {
                        String leftText = command.substring(equalsPos + 1, opPos).trim();
                        String rightText = command.substring(opPos + 1, command.length()).trim();
                        int left = getVariable(leftText);
                        if (left == -1) {
                            left = parseInt(leftText);
                        }
                        int right = getVariable(rightText);
                        if (right == -1) {
                            right = parseInt(rightText);
                        }
                        int result = 0;
                        switch (op) {
                            case 0:
                                result = left + right;
                                break;
                            case 1:
                                result = left - right;
                                break;
                            case 2:
                                result = left * right;
                                break;
                            case 3:
                                // A zero divisor prints an error and stores 0, since result keeps
                                // its initial value.
                                if (right != 0) {
                                    result = left / right;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                            case 4:
                                if (right != 0) {
                                    result = left % right;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                            default:
                                break;
                        }
                        variables[target].value = result;
                        break;
                    }
                    // Without an operator, the right side is copied from a variable of that name
                    // or parsed as a literal.
                    String valueText = command.substring(equalsPos + 1, command.length()).trim();
                    if (indexOfVariable(valueText) >= 0) {
                        variables[target].value = getVariable(valueText);
                        break;
                    }
                    variables[target].value = parseInt(valueText);
                    break;
                }
            case ';':
                // 条件不成立时跳到下一个 "<" 行
                if (!evalCondition(getArg(command, 1))) {
                    // The scan starts at the ';' line itself and stops on the first line that is
                    // exactly "<", leaving lineIndex there; runScript's increment then resumes
                    // after it. When the condition is true the script simply runs on, and the "<"
                    // line is a no-op. Skipped lines still count toward progress.
                    for (int line = lineIndex; line < lineCount && scriptLines[line].compareTo("<") != 0; line++) {
                        lineIndex++;
                        progress++;
                    }
                }
                break;
            case '<':
            // '<' closes a conditional block and 'H' is ignored; both only count toward progress.
            case 'H':
                break;
            case '=':
                // '=' jumps to a label; runScript's increment then starts on the line after the
                // label.
                gotoLabel(getArg(command, 1));
                break;
            case '>':
                // '>' ends the script at once.
                scriptState = 5;
                clearScript();
                break;
            case '?':
                // '?' declares a variable with a start value. A repeated declaration adds another
                // entry, and lookups find the first one.
                addVariable(getArg(command, 1), getIntArg(command, 2));
                break;
            case '@':
                {
                    // '@' adds an actor through addUnit from a type, direction, column, row and
                    // enabled flag. Unlike '4', it never reuses an existing actor.
                    addUnit(getIntArg(command, 1), parseDirection(getArg(command, 2).toLowerCase()), getIntArg(command, 3), getIntArg(command, 4), getArg(command, 5).toLowerCase());
                    break;
                }
            case 'A':
                // 'A' shows or hides a named actor ('true' means shown), and 'B' sets its state.
                // Names are lowercased here, so actor names must be lower case to match.
                findEntityByName(getArg(command, 1).toLowerCase()).hidden = !getBoolArg(command, 2);
                break;
            case 'B':
                findEntityByName(getArg(command, 1).toLowerCase()).state = getIntArg(command, 2);
                break;
            case 'C':
                // 'C' shows a full-width caption and holds the script until a key is pressed.
                showDialog(getArg(command, 1), getBoolArg(command, 2));
                break;
            case 'D':
                // 'D' sets inputLocked from a true or false argument.
                inputLocked = getBoolArg(command, 1);
                break;
            case 'E':
                // 'E' walks a named actor a number of tiles in a direction; the script waits in
                // state 4 until the move ends.
                movingActorId = findEntityByName(getArg(command, 1).toLowerCase()).id;
                startMove(parseDirection(getArg(command, 2).toLowerCase()), getIntArg(command, 3));
                break;
            case 'F':
                // 'F' sets the current task section. It indexes taskTexts on the task page and
                // blocks saving in some sections.
                currentSection = getIntArg(command, 1);
                break;
            case 'G':
                // 'G' goes back to the title: state 31 reloads the title resources from frame 0.
                mainState = 31;
                frameCounter = 0;
                break;
            default:
                // An unknown command code is only logged, but it still counts toward progress.
                System.out.println("run command");
                break;
        }
        // progress counts executed lines for the loading bar. Jumps ('='), package loads ('0') and
        // script loads ('1') do not count; gotoLabel and loadPackage set progress themselves.
        if (command.charAt(0) != '=' && command.charAt(0) != '0' && command.charAt(0) != '1') {
            progress++;
        }
        // When the next line is a '7' finishLoading, the bar is shown at progressMax - 1, its
        // fullest, before play starts.
        if (lineIndex + 1 <= lineCount - 1 && scriptLines[lineIndex + 1].charAt(0) == '7') {
            progress = progressMax - 1;
        }
    }

    // 让角色朝某方向走若干格
    public void startMove(int direction, int tiles) {
        moveDirection = direction;
        moveStep = 0;
        int speed = findEntityById(movingActorId).moveSpeed;
        // The player (id 0) is not turned here; run() moves it through movePlayer on each step.
        if (movingActorId != 0) {
            findEntityById(movingActorId).facing = (byte) direction;
        }
        // moveSteps is one less than the number of frames, since run() keeps moving while
        // moveStep++ <= moveSteps. With tileWidth 16, speed 4 and 3 tiles it is 3 * (16 / 4) - 1 =
        // 11, giving 12 steps. The script waits in state 4 until run() restores state 3.
        moveSteps = tiles * (tileWidth / speed) - 1;
        moving = true;
        setScriptState((byte) 4);
    }

    public void setScriptState(byte state) {
        scriptState = state;
    }

    public void addVariable(String name, int value) {
        // Appends without checking the name; variables holds at most 50 entries.
        ScriptVariable variable = new ScriptVariable();
        variable.name = name;
        variable.value = value;
        variables[nextVariable++] = variable;
        variableCount++;
    }

    public void clearVariables() {
        for (int k = 0; k < variableCount; k++) {
            variables[k] = null;
        }
        variableCount = 0;
        nextVariable = 0;
        // A new array replaces the old one, so nothing survives above variableCount either.
        variables = new ScriptVariable[50];
    }

    public void clearScript() {
        for (int k = 0; k < lineCount; k++) {
            scriptLines[k] = null;
        }
        // Only the lines and the position are reset; variables, progress and scriptState keep
        // their values.
        lineIndex = 0;
        lineCount = 0;
    }

    // 读入脚本并按行拆分，主脚本包中没有时改用备用脚本包
    private boolean loadScript(ListBox pack, String name) {
        // Returns false for a null or blank name, or when the current package lacks the name and
        // commonPack is not open. Otherwise the previous script is discarded.
        if (name != null && name.trim().length() > 0) {
            if (pack.indexOf(name) < 0) {
                if (commonPack == null) {
                    return false;
                }
                pack = commonPack;
            }
            // A '\r' is appended so the last line is terminated. Lines are split on '\r' only.
            // Each next line starts with the '\r', and trim removes it along with any '\n', so
            // CRLF and CR files both work and blank lines are dropped. A file using only '\n' is
            // read as a single line.
            String text = pack.getText(name) + '\r';
            int lineStart = 0;
            clearScript();
            for (int k = 0; k < text.length(); k++) {
                if (text.charAt(k) == '\r') {
                    String line = text.substring(lineStart, k).trim();
                    lineStart = k;
                    if (line.trim().length() > 0) {
                        scriptLines[lineCount++] = line;
                    }
                }
            }
            // progressMax is the line count, so the loading bar fills as the script runs. State 3
            // makes runScript start on the next frame.
            progressMax = lineCount;
            setScriptState((byte) 3);
            return true;
        }
        return false;
    }

    // 跳到名为 label 的标签行
    public final void gotoLabel(String label) {
        // Matches a line equal to label + ':', ignoring case. An unknown label leaves lineIndex
        // unchanged, so the script simply continues.
        for (int k = 0; k < lineCount; k++) {
            if (scriptLines[k].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                lineIndex = k;
                progress = k;
                break;
            }
        }
    }

    // 按名字取变量值（区分大小写），找不到返回 -1
    public int findVariable(String name) {
        for (int k = 0; k < variableCount; k++) {
            if (variables[k].name.compareTo(name) == 0) {
                return variables[k].value;
            }
        }
        return -1;
    }

    // The scripts that a random event runs in play (in the packages where gs reaches 3)
    public static String[] eventScripts = {"/event0.s", "/event1.s"};

    // Runs a random event's script once no other script runs; until then the event waits
    public void triggerEvent(String name) {
        // Incrementing eventTimer moves it off the value that matched in run(), so the next event
        // waits another 1000 play frames. While a script runs, the count stays put and the event
        // is retried every frame.
        if (scriptState == 5 && loadScript(mainPack, name)) {
            eventTimer++;
        }
    }

    public final void run() {
        // Game loop; each pass is one frame. The order below is script line, pending confirm, key
        // handling, state logic, effect updates, panel release, repaint and sleep.
        while (running) {
            if (running) {
                // Frame timing starts here. tickCount and frameCounter are bumped first, so a
                // state that reset frameCounter sees 1 on its first frame.
                frameStart = System.currentTimeMillis();
                frameCounter++;
                tickCount++;
                // At most one script line runs per frame.
                runScript();
                // A confirm raised in 18, 19 or 21 last frame (drawn pressed) acts now
                if (equipConfirmed || skillConfirmed || itemConfirmed) {
                    confirmDetail();
                    equipConfirmed = skillConfirmed = itemConfirmed = false;
                }
                update();
                switch (mainState) {
                    case 1:
                        // Frame 4 does nothing special.
                        if (frameCounter == 4) {
                            break;
                        }
                        if (frameCounter == 7) {
                            if (screenType != 3) {
                                // The sound setting and the music player are set up on frame 7
                                // unless screenType is 3.
                                loadSoundSetting();
                                initMusic();
                            }
                            break;
                        }
                        // Frames 1 to 60 stay in the intro. Frame 7 loads and shows the title
                        // unless screenType is 3. The first later frame switches to the menu at 60
                        // ms per frame.
                        if (frameCounter == 20 || frameCounter == 30 || frameCounter == 40 || frameCounter == 50 || frameCounter == 55 || frameCounter <= 60) {
                            break;
                        }
                        // frameCounter restarts at 0, so loadResources counts its twelve steps
                        // from the first title-loading frame.
                        frameTime = 60L;
                        mainState = 31;
                        frameCounter = 0;
                        if (screenType != 3) {
                            playMusic();
                        }
                        break;
                    case 6:
                        // World logic runs only while neither the paused nor the menuOpen flag is
                        // set.
                        if (!paused && !menuOpen) {
                            // 随机事件
                            if (findVariable("gs") >= 3 && !eventLocked && eventTimer % 1000 == 30) {
                                // Once script variable gs reaches 3, a random script from
                                // eventScripts is tried whenever eventTimer % 1000 is 30;
                                // otherwise the timer just counts play frames. The unsigned shift
                                // keeps the index non-negative.
                                triggerEvent(eventScripts[(random.nextInt() >>> 1) % eventScripts.length]);
                            } else {
                                eventTimer++;
                            }
                            if (moving) {
                                // moveStep is compared before it is incremented, so moveSteps + 1
                                // frames of movement run before the script resumes.
                                if (moveStep++ <= moveSteps) {
                                    if (movingActorId != 0) {
                                        // A non-player actor is aimed along moveDirection. Each
                                        // direction in its stepQueue is then tried in turn,
                                        // stepping only where canMoveTo allows, and it finally
                                        // faces moveDirection again.
                                        Actor actor = findEntityById(movingActorId);
                                        actor.setAction(moveDirection);
                                        for (int i = 0; i < actor.stepQueue.length; i++) {
                                            actor.setAction(actor.stepQueue[i]);
                                            if (canMoveTo(actor)) {
                                                stepEntity(actor);
                                            }
                                        }
                                        actor.face(moveDirection);
                                    } else {
                                        movePlayer(moveDirection);
                                    }
                                } else {
                                    // When the move is finished, the script resumes (state 3) and
                                    // movingActorId is cleared.
                                    moving = false;
                                    setScriptState((byte) 3);
                                    movingActorId = -1;
                                }
                            } else {
                                // With no scripted move, the held walk keys move the player.
                                updatePlayer();
                            }
                            for (int i = 0; i < actorCount; i++) {
                                // Only visible actors inside the view act this frame; enemies off
                                // screen neither chase nor attack.
                                if (!actors[i].hidden && isOnScreen(actors[i])) {
                                    if (actors[i].kind <= 13 && actors[i].kind >= 5) {
                                        for (int j = 0; j < effectCount; j++) {
                                            // Effects outside kinds 8 to 12 are tested against
                                            // each visible enemy. Effects of kinds 8 to 12, which
                                            // spawnMonsterEffect creates, are tested against the
                                            // player.
                                            if (effects[j] != null && (effects[j].kind < 8 || effects[j].kind > 12)) {
                                                effects[j].hit(actors[i]);
                                            }
                                            if (effects[j] != null && effects[j].kind >= 8 && effects[j].kind <= 12) {
                                                effects[j].hit(player);
                                            }
                                        }
                                    }
                                    if (actors[i].kind >= 5 && actors[i].kind <= 13 && frameCounter % 2 == 0) {
                                        // Enemies chase only on every second frame.
                                        chaseActor(actors[i]);
                                    }
                                    // Every visible actor, the player included, gets its melee and
                                    // contact checks.
                                    attackNearby(actors[i]);
                                    // 类型 20：带动关联角色位移三次
                                    if (actors[i].kind == 20 && actors[i].triggered && frameCounter % 2 == 0) {
                                        // Every actor whose key equals this one's targetKey is
                                        // shifted by the current shiftSteps entry on each of three
                                        // updates (state 0 to 2), then released. A released
                                        // kind-23 actor starts falling in the next block.
                                        for (int j = 0; j < actorCount; j++) {
                                            if (actors[i].targetKey == actors[j].key) {
                                                actors[j].shift += actors[i].shiftSteps[actors[i].shiftIndex];
                                                actors[j].shiftIndex++;
                                            }
                                        }
                                        actors[i].state++;
                                        actors[i].shiftIndex++;
                                        if (actors[i].state == 3) {
                                            actors[i].shiftIndex = 0;
                                            actors[i].state = 0;
                                            for (int j = 0; j < actorCount; j++) {
                                                if (actors[i].targetKey == actors[j].key) {
                                                    actors[j].released = true;
                                                }
                                            }
                                            actors[i].triggered = false;
                                        }
                                    }
                                    // 类型 23：下落直到越过关联角色
                                    if (actors[i].kind == 23 && actors[i].released) {
                                        for (int j = 0; j < actorCount; j++) {
                                            // It lands once its bottom edge passes the bottom of
                                            // the actor whose targetKey equals its key; until then
                                            // it falls 2 pixels per frame.
                                            if (actors[j].targetKey == actors[i].key
                                                    && actors[i].y + actors[i].height > actors[j].y + actors[j].height) {
                                                actors[i].released = false;
                                                actors[i].landed = true;
                                            }
                                        }
                                        if (actors[i].released) {
                                            actors[i].y += 2;
                                        }
                                    }
                                    // 类型 24：计数满 16 后隐藏
                                    if (actors[i].kind == 24 && actors[i].state == 1) {
                                        actors[i].fadeCounter++;
                                        // With state 1, the actor is hidden and gone after 16 updates.
                                        if (actors[i].fadeCounter >= 16) {
                                            actors[i].hidden = actors[i].dead = true;
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < effectCount; i++) {
                                if (effects[i] != null) {
                                    // Maps the pack name to a stage number for the effects'
                                    // setStage; other pack names keep the last packIndex.
                                    if (currentPackName.equals("/0.pak")) {
                                        packIndex = 0;
                                    } else if (currentPackName.equals("/1.pak")) {
                                        packIndex = 1;
                                    } else if (currentPackName.equals("/2.pak")) {
                                        packIndex = 2;
                                    } else if (currentPackName.equals("/3.pak")) {
                                        packIndex = 3;
                                    } else if (currentPackName.equals("/4.pak")) {
                                        packIndex = 4;
                                    } else if (currentPackName.equals("/5.pak")) {
                                        packIndex = 5;
                                    }
                                    effects[i].setStage(packIndex);
                                }
                            }
                            // Plot checks run after the world update, so a kill made this frame
                            // can start the next script at once.
                            runScriptTriggers();
                        }
                        break;
                    case 31:
                        // Title loading advances one step per frame.
                        loadResources();
                        break;
                    default:
                        break;
                }
                // 移除已结束的特效，其余更新
                for (int i = 0; i < effectCount; i++) {
                    // A finished effect is dropped by nulling its slot. effectCount is not
                    // lowered, and addEffect refills the hole.
                    if (effects[i] != null) {
                        if (effects[i].finished) {
                            effects[i] = null;
                        } else {
                            effects[i].update();
                        }
                    }
                }
                // Closed menu panels release their images here, after key handling may have closed
                // them this frame.
                releasePanels();
                updateTime = System.currentTimeMillis() - frameStart;
                repaint();
                frameElapsed = System.currentTimeMillis() - frameStart;
                frameTotal = System.currentTimeMillis() - frameStart;
                // 帧率控制
                try {
                    // Sleeps out the rest of the frame: at 60 ms, a frame that took 12 ms sleeps
                    // 48 ms. A slower frame goes straight into the next.
                    if (frameElapsed < frameTime) {
                        Thread.sleep(frameTime - frameElapsed);
                    }
                } catch (Exception exception) {}
            }
        }
    }

    /**
     * The itemNames rows that random drops choose from. An entry plus 1 is the id stored in
     * inventorySlots, so drops range over ids 1 to 8.
     */
    public static final byte dropIndices[] = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Firewood collected on the training map; runScriptTriggers moves on when it is exactly 10.
     */
    public byte firewoodCount = 0;
    /**
     * The state that states 30 and 34 return to. showNotice sets 17 for the level notice and 23
     * for every other code.
     */
    public static byte returnState;
    // 主循环状态：1 开场，6 游戏中，31 主菜单
    public static byte mainState;
    /**
     * The system face, bold, small. wrapText measures with this font.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * True while the special move or level-up animation waits for digit keys. keyPressed then
     * accepts keys even though loading is set, and update() routes them into typedDigits instead
     * of the current screen.
     */
    public boolean awaitingDigits = false;
    /**
     * /co.pak, opened by initGame; loadScript and loadTextPairs fall back to it. finishLoading and
     * clearWorld drop it, after which loadScript finds scripts only in the current package.
     */
    public static ListBox commonPack;
    public static Image diaRects[];
    public static Image curImage;
    public static Image deadImage;
    public static String sMsg[];
    public static Image picFire;
    public static Image tileImages[];
    public static Image spriteImage;
    public static Image spAnim[];
    public static Image focusImage;
    public static Image overlayImage;
    public static Image numberImage;
    public static Image iconImages[];
    public static int mapTimer = 400;
    /**
     * Base tile layer indexed [column][row]. drawBuffer draws tile |value| % tileCount, and
     * isWalkable needs a value above 0, so a negative value draws a tile that blocks movement.
     */
    public byte tileFlags[][];
    /**
     * Overlay layer indexed [column][row]. A value from 1 to tileCount draws tile value-1 over the
     * base, and a negative value blocks movement. A value above tileCount makes finishLoading
     * spawn an actor of type value - (tileCount + 1).
     */
    public byte attributeLayer[][];
    public Image tilesetImage;
    /**
     * Map scroll offset in pixels, 0 or negative: a world point x is drawn at x + baseX. scrollMap
     * keeps it between the screen size minus the map size and 0.
     */
    public int baseY;
    public int baseX;
    public int mapTileWidth;
    public int mapTileHeight;
    /**
     * Size of viewBuffer in tiles: the tiles on screen plus one or two spare, so the buffer still
     * covers the screen while the view sits between tiles.
     */
    public int bufferColumns;
    public int bufferRows;
    /**
     * Number of filled entries in the parallel imageCacheKeys and imageCache arrays used by
     * getCachedImage; clearImageCache resets all three.
     */
    public static byte imageCacheSize;
    public static byte imageCacheCapacity = 20;
    public static String imageCacheKeys[] = new String[imageCacheCapacity];
    public static Image imageCache[] = new Image[imageCacheCapacity];
    /**
     * Read cursor into the map bytes for readMap and enterMap.
     */
    public int readPos;
    public String mapName;
    /**
     * Last id handed out by spawnEntity or addUnit. enterMap resets it to 0, the player's id.
     */
    public int lastActorId;
    public static String dialogLines[];
    public boolean loadingMap;
    /**
     * Set by keyPressed and cleared by the next update() call, so at most one press is handled per
     * frame. A press that arrives before the previous one was handled replaces it.
     */
    public boolean keyPending;
    public long previousKeyTime;
    public long keyTime;
    /**
     * The last pressed key, already passed through normalizeKey.
     */
    public int keyAction;
    public Image viewBuffer;
    public static Graphics graphics;
    public int bufferWidth;
    public int bufferHeight;
    public boolean mapChanged;
    /**
     * Four worn slots indexed by itemData column 0 (hat, weapon, clothes, ring). 0 is empty, and
     * any other value is an equipment id.
     */
    public static byte wornItems[];
    /**
     * Three-entry view of equipBag starting at equipWindowStart, filled by loadEquipWindow for the
     * equipment page.
     */
    public static byte equipWindow[];
    /**
     * Twelve-entry view of inventorySlots starting at itemTopRow * 3, filled by loadItemWindow.
     */
    public static byte itemWindow[];
    public static byte sealFlags[];
    public int tileCount;
    // 脚本状态：3 执行中，4 角色移动，5 结束
    public static int scriptState;
    private static ScriptVariable roleVariables[] = new ScriptVariable[50];
    private static int roleVariableCount;
    /**
     * Training flags. firstRun is cleared once the free item is handed out. canMove is false from
     * then until the first spell cast on the training script. itemHintShown is raised by
     * applyEffect on that script and consumed when skill 0 is taught.
     */
    private boolean firstRun = true;
 //是否第一次进游戏
    private boolean canMove = true;
    private boolean itemHintShown = false;
    /**
     * Parallel to portalIds: entry i is the script name, without its leading '/', that
     * handleAction runs when the player's hitbox centre enters grid cell portalIds[i] (row *
     * mapColumns + column).
     */
    public String scriptNames[];
    public int portalIds[];
    /**
     * Actor type used to build the player; it is saved and restored with the role.
     */
    public static int heroType;
    public static byte difficulty = 0;
    public boolean levelUpRunning = false;
    public int cameraShake;
    public int selected = 0;
    public int itemIndex = 0;
    public int iWidth;
    public int itemLabelWidth;
    /**
     * Points earned at 4 per level in tryLevelUp and spent in confirmDetail to learn or raise
     * skills.
     */
    public int skillPoints;
    /**
     * How many skill icons are uncovered in the spell column and on the skill page, counted from
     * skill 0.
     */
    public int skillsLearned = 0;
//  0表示未学会该技能   1表示内力不够
    public int skillLevels[] = new int[8];
    /**
     * Index into taskTexts for the task page. It also blocks saving in sections 0, 5, 8 and 11, or
     * only section 5 when screenType is 3.
     */
    public int currentSection = 0;
    /**
     * Player tile read from a save; finishLoading passes it to initScroll when continuingGame is
     * set.
     */
    public int savedTileX;
    public int savedTileY;
 //技能等级
    //---- 地图和脚本名字 ---
    public String currentPackName = "";
    public String currentScript = "";

    // Checks story conditions for the current package and script and advances the plot.
    private void runScriptTriggers()
    {
        // Training: once the script has ended and 10 firewood are counted, the scan looks for a
        // firewood actor (kind 24) that is still alive and stops at the first one. Reaching the
        // last actor, whose next slot is null, means none is left, and the training package
        // reloads with script /01.s.
        if(scriptState == 5 && currentPackName.equals("/0.pak") && currentScript.equals("/0.s") && firewoodCount == 10)
        {
            for(int i = 0; i < actorCount && (actors[i].kind != 24 || actors[i].dead); i++)
            {
                if(actors[i + 1] == null)
                {
                    player.stage = player.baseStage + 1;
                    player.setAction(0);
                    loadPackage("/0.pak");
                    currentScript = "/01.s";
                    loadScript(mainPack, currentScript);
                    firewoodCount = 0;
                }
            }

        }
        // First end of /01.s: the hero gets item id 6 in slot 0 and is frozen (canMove false)
        // until the first spell cast. firstRun keeps this from repeating.
        if(scriptState == 5 && currentPackName.equals("/0.pak") && currentScript.equals("/01.s") && firstRun)
        {
            player.talkStep = 0;
            inventorySlots[0] = 6;
            // The message names itemNames[5], which is item id 6, the one just placed in slot 0.
            player.statusMessage = "\u5DF2\u5F97\u5230" + itemNames[dropIndices[5]][0];
            // A statusTimer at 20 or more restarts at 0, as at every other place that sets
            // statusMessage.
            if(player.statusTimer >= 20)
                player.statusTimer = 0;
            canMove = false;
            firstRun = false;
        }
        // After the item has been used (applyEffect raised itemHintShown), skill 0 is taught at
        // level 1, the task moves to section 2 and a caption explains the spell keys.
        if(scriptState == 5 && currentPackName.equals("/0.pak") && currentScript.equals("/01.s") && itemHintShown)
        {
            skillLevels[0] = 1;
            skillsLearned = 1;
            itemHintShown = false;
            currentSection = 2;
            showDialog("\u5B66\u4F1A\u4E86\u521D\u7EA7\u706B\u6CD5\u672F\uFF0C\u8BF7\u63091\u62167\u952E\u79FB\u52A8\u6CD5\u672F\u9009\u6846\uFF0C\u6309\u201C*\u201D\u952E\u4F7F\u7528\u6B64\u6CD5\u672F", true);
        }
        // Boss map 1: when no live actor of kind 5 to 11 is found before the end of the list, the
        // scene advances to /dialogto2.s.
        if(scriptState == 5 && currentPackName.equals("/1.pak") && currentMapName.equals("/boss1.map"))
        {
            for(int i = 0; i <= 200 && (actors[i].kind < 5 || actors[i].kind > 11 || actors[i].dead); i++)
                if(actors[i + 1] == null)
                {
                    player.stage = player.baseStage + 1;
                    player.setAction(0);
                    currentScript = "/dialogto2.s";
                    loadScript(mainPack, currentScript);
                    break;
                }

        }
        // Boss map 2: once the kind-12 boss is dead, every remaining kind 5 to 10 actor is killed,
        // equipment id 8 is granted and /dialogto4.s starts.
        if(scriptState == 5 && currentPackName.equals("/3.pak") && currentMapName.equals("/Boss2.map"))
        {
            for(int i = 0; i <= 200 && (actors[i].kind != 12 || actors[i].dead); i++)
                if(actors[i + 1] == null)
                {
                    for(int j = 0; j <= 200; j++)
                    {
                        if(actors[j].kind >= 5 && actors[j].kind <= 10 && !actors[j].dead)
                            actors[j].dead = true;
                        if(actors[j + 1] == null)
                            break;
                    }

                    addEquipment((byte)8);
                    player.stage = player.baseStage + 1;
                    player.setAction(0);
                    currentScript = "/dialogto4.s";
                    loadScript(mainPack, currentScript);
                    break;
                }

        }
        // Cave scripts 31 to 35: when no enemy of kind 5 to 10 is alive, actors of kinds 19 and 17
        // appear. This runs on every frame after the script ends, but spawnEntity returns the
        // existing actor at the same tile, so no copies pile up.
        if(scriptState == 5 && currentPackName.equals("/3.pak") && (currentScript.equals("/31.s") || currentScript.equals("/32.s") || currentScript.equals("/33.s") || currentScript.equals("/34.s") || currentScript.equals("/35.s")))
        {
            for(int i = 0; i <= 200 && (actors[i].kind < 5 || actors[i].kind > 10 || actors[i].dead); i++)
                if(actors[i + 1] == null)
                {
                    spawnEntity(19, 6, 15, 7, "", "");
                    spawnEntity(17, 5, 10, 4, "/to30.s", "");
                    break;
                }

        }
        // /36.s does the same and also adds a kind-16 actor that runs /toBoss2.s.
        if(scriptState == 5 && currentPackName.equals("/3.pak") && currentScript.equals("/36.s"))
        {
            for(int i = 0; i <= 200 && (actors[i].kind < 5 || actors[i].kind > 10 || actors[i].dead); i++)
                if(actors[i + 1] == null)
                {
                    spawnEntity(19, 6, 15, 7, "", "");
                    spawnEntity(17, 5, 10, 4, "/to30.s", "");
                    spawnEntity(16, 6, 22, 5, "/toBoss2.s", "");
                    break;
                }

        }
        // Boss map 3: once the kind-13 boss is dead, the remaining kind 5 to 10 actors die and
        // /dialogend.s starts.
        if(scriptState == 5 && currentPackName.equals("/5.pak") && currentMapName.equals("/boss3.map"))
        {
            for(int i = 0; i <= 200 && (actors[i].kind != 13 || actors[i].dead); i++)
                if(actors[i + 1] == null)
                {
                    for(int j = 0; j <= 200; j++)
                    {
                        if(actors[j].kind >= 5 && actors[j].kind <= 10 && !actors[j].dead)
                            actors[j].dead = true;
                        if(actors[j + 1] == null)
                            break;
                    }

                    player.stage = player.baseStage + 1;
                    player.setAction(0);
                    currentScript = "/dialogend.s";
                    loadScript(mainPack, currentScript);
                    break;
                }

        }
    }

    /**
     * Four copies offset by one pixel in the outline colour are drawn first, then the text in the
     * fill colour on top.
     */
    public static void drawOutlinedText(String string, int x, int y, int outlineColor, int fillColor)
    {
        // Draws through the static graphics field, so it may be called only from inside paint.
        graphics.setColor(outlineColor);
        graphics.drawString(string, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(string, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(fillColor);
        graphics.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static String[] wrapText(String string, int maxWidth)
    {
        int start = 0;
        int end = 0;
        int lineWidth = 0;
        int lineCount = 0;
        Vector lineVector = new Vector();
        // A '\n' is appended so the last line is always emitted. Widths come from font. Trace with
        // 6-pixel characters and maxWidth 20 on "abcd": after 'd' the width is 24, so "abc" is
        // emitted and 'd' starts the next line at width 6. The added '\n' then emits "d".
        string = string + '\n';
        for(int i = 0; i < string.length(); i++)
        {
            lineWidth += font.charWidth(string.charAt(i));
            // An explicit '\n' ends a line and is skipped. A width overflow breaks before the
            // current character, which becomes the first of the next line. A text ending in '\n'
            // therefore yields a final empty line.
            if(lineWidth >= maxWidth || string.charAt(i) == '\n')
            {
                lineVector.addElement(string.substring(start, i));
                start = i;
                if(string.charAt(i) == '\n')
                    start++;
                lineCount++;
                // The character that starts the new line counts toward its width.
                lineWidth = string.charAt(i) == '\n' ? 0 : font.charWidth(string.charAt(i));
            }
        }

        String lines[] = new String[lineVector.size()];
        for(int i = 0; i < lineVector.size(); i++)
            lines[i] = (String)lineVector.elementAt(i);

        return lines;
    }

    public void loadRole()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("ROLE", true);
            if(rs.getNumRecords() > 0)
            {
                // Reads record 1 of ROLE in exactly the order saveRole writes it; any change to
                // one must be made to the other.
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                // Script variables come first and replace the current set.
                clearVariables();
                int varCount = dis.readInt();
                for(int i = 0; i < varCount; i++)
                {
                    String name = dis.readUTF();
                    int value = dis.readInt();
                    addVariable(name, value);
                }

                currentPackName = dis.readUTF();
                currentScript = dis.readUTF();
                // /start.s is loaded from commonPack and then replaced by the saved script. The
                // second loadScript clears it unless currentScript is blank, in which case
                // loadScript returns before clearing.
                loadScript(commonPack, "/start.s");
                // loadPackage opens the saved package and switches to the loading screen (state
                // 9). It also clears tilesetImage, so readMap below runs.
                loadPackage(currentPackName);
                loadScript(mainPack, currentScript);
                currentMapName = dis.readUTF();
                currentTilesetName = dis.readUTF();
                // readMap uses currentMapName and currentTilesetName, so it has to come after those
                // two reads.
                if(tilesetImage == null)
                    readMap();
                currentSection = dis.readInt();
                skillPoints = dis.readInt();
                skillsLearned = dis.readInt();
                heroType = dis.readInt();
                difficulty = dis.readByte();
                savedTileX = dis.readInt();
                savedTileY = dis.readInt();
                // The player is rebuilt from heroType and the saved stats; expNeeded is recomputed
                // rather than stored.
                player = new Actor(heroType, 0);
                player.hp = dis.readInt();
                player.level = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                player.agility = dis.readInt();
                player.intellect = dis.readInt();
                player.mp = dis.readInt();
                player.exp = dis.readInt();
                player.gold = dis.readInt();
                player.maxHp = dis.readInt();
                player.maxMana = dis.readInt();
                player.expNeeded = totalExpForLevel(player.level);
                // Counts come from the record and are not checked against array sizes. skillLevels
                // holds 8, and wornItems, equipBag and inventorySlots must already be
                // allocated, as initGame does before calling loadRole.
                int skillLen = dis.readInt();
                for(int i = 0; i < skillLen; i++)
                    skillLevels[i] = dis.readInt();

                int dropLen = dis.readInt();
                for(int i = 0; i < dropLen; i++)
                    wornItems[i] = dis.readByte();

                int evLen = dis.readInt();
                for(int i = 0; i < evLen; i++)
                    equipBag[i] = dis.readByte();

                int itLen = dis.readInt();
                for(int i = 0; i < itLen; i++)
                    inventorySlots[i] = dis.readByte();

                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println("Can't load Role RMS");
        }
    }

    public void saveRole()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ROLE", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(variableCount);
            for(int i = 0; i < variableCount; i++)
            {
                dos.writeUTF(variables[i].name);
                dos.writeInt(variables[i].value);
            }

            dos.writeUTF(currentPackName);
            dos.writeUTF(currentScript);
            dos.writeUTF(currentMapName);
            dos.writeUTF(currentTilesetName);
            dos.writeInt(currentSection);
            dos.writeInt(skillPoints);
            dos.writeInt(skillsLearned);
            dos.writeInt(heroType);
            dos.writeByte(difficulty);
            dos.writeInt(player.x / tileWidth);
            dos.writeInt(player.y / tileHeight);
            dos.writeInt(player.hp);
            dos.writeInt(player.level);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeInt(player.agility);
            dos.writeInt(player.intellect);
            dos.writeInt(player.mp);
            dos.writeInt(player.exp);
            dos.writeInt(player.gold);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.maxMana);
            dos.writeInt(8);
            for(int i = 0; i < 8; i++)
                dos.writeInt(skillLevels[i]);

            dos.writeInt(wornItems.length);
            for(int i = 0; i < wornItems.length; i++)
                dos.writeByte(wornItems[i]);

            dos.writeInt(equipBag.length);
            for(int i = 0; i < equipBag.length; i++)
                dos.writeByte(equipBag[i]);

            dos.writeInt(inventorySlots.length);
            for(int i = 0; i < inventorySlots.length; i++)
                dos.writeByte(inventorySlots[i]);

            byte record[] = baos.toByteArray();
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, record, 0, record.length);
            else
                rs.addRecord(record, 0, record.length);
            baos.close();
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            System.out.println("Can't save Role RMS");
            try
            {
                if(rs != null)
                    rs.closeRecordStore();
            }
            catch(Exception closeError) { }
        }
    }

    public void initGame(boolean animate)
    {
        startLoading("");
        progressMax = 10;
        try
        {
            attackImage = Image.createImage("/attack.png");
            backgroundImage = Image.createImage("/bgj.png");
            deadImage = Image.createImage("/dead.png");
            diaRectImages = new Image[8];
            for(int i = 0; i < 8; i++)
                diaRectImages[i] = Image.createImage("/diaRect" + i + ".png");
        }
        catch(Exception e) { }
        loadingMap = false;
        dialogLines = null;
        mainPack = new ListBox("/m.pak");
        tileImages = new Image[2];
        tileImages[0] = mainPack.getImage("/hp0.png");
        tileImages[1] = mainPack.getImage("/hp1.png");
        minimapImage = mainPack.getImage("/map.png");
        hudImages = new Image[4];
        hudImages[0] = loadImage("/icon.png");
        hudImages[2] = loadImage("/babyBack.png");
        hudImages[3] = loadImage("/babyHp.png");
        cellImages = new Image[2];
        cellImages[0] = mainPack.getImage("/skill0.png");
        cellImages[1] = mainPack.getImage("/skill1.png");
        itemImage = mainPack.getImage("/item.png");
        loadSprites();
        mainPack.close();
        commonPack = new ListBox("/co.pak");
        baseX = 0;
        baseY = 0;
        progress = 0;
        // A game, new or continued, starts from fresh progress; loadRole then restores a saved one.
        firewoodCount = 0;
        firstRun = canMove = true;
        itemHintShown = false;
        skillLevels = new int[8];
        skillPoints = skillsLearned = currentSection = 0;
        if(active || !animate)
        {
            wornItems = new byte[4];
            equipBag = new byte[36];
            inventorySlots = new byte[36];
            itemCounts = new byte[12];
            equipWindow = new byte[3];
            itemWindow = new byte[12];
            sealFlags = new byte[6];
            active = false;
        }
        if(!animate)
        {
            clearVariables();
            loadScript(commonPack, "/var.s");
            for(int i = 0; i < lineCount; i++)
                runScript();

            loadScript(commonPack, "/start.s");
        } else
        {
            loadRole();
        }
        loading = false;
    }

    public static void clearImageCache()
    {
        for(int i = 0; i < actorCount; i++)
            actors[i] = null;

        actorCount = 0;
        imageCacheKeys = null;
        imageCache = null;
        System.gc();
        imageCacheKeys = new String[imageCacheCapacity];
        imageCache = new Image[imageCacheCapacity];
        imageCacheSize = 0;
    }

    // Returns a cached image, loading it from the package (or the shared resources) on a miss.
    public static Image getCachedImage(ListBox packageFile, String name)
    {
        int imageIndex = -1;
        for(int i = 0; i < imageCacheSize; i++)
            if(name.compareTo(imageCacheKeys[i]) == 0)
            {
                imageIndex = i;
                break;
            }

        if(imageIndex == -1)
        {
            int freeSlot = -1;
            for(int i = 0; i < imageCacheSize; i++)
                if(imageCacheKeys[i] == "")
                    freeSlot = i;

            int i = imageCacheSize;
            if(freeSlot != -1)
                i = freeSlot;
            imageCacheKeys[i] = name;
            if(packageFile != null && packageFile.indexOf(name) >= 0)
                imageCache[i] = packageFile.getImage(name);
            else
                imageCache[i] = iApp.resources.getImage(name);
            if(freeSlot == -1)
            {
                imageCacheSize++;
                return imageCache[imageCacheSize - 1];
            } else
            {
                return imageCache[i];
            }
        } else
        {
            return imageCache[imageIndex];
        }
    }

    public void loadPackage(String fileName)
    {
        currentPackName = fileName;
        clearImageCache();
        clearTiles();
        if(numberImage == null)
            numberImage = loadImage("/number.png");
        mainPack = new ListBox(fileName);
        mainState = 9;
        progress = 0;
    }

    public void readMap()
    {
        readPos = 0;
        loadTileset(currentTilesetName);
        byte data[] = mainPack.getBytes(currentMapName);
        mapColumns = data[readPos++];
        mapRows = data[readPos++];
        tileWidth = data[readPos++];
        tileHeight = data[readPos++];
        tileFlags = new byte[mapColumns][mapRows];
        attributeLayer = new byte[mapColumns][mapRows];
        for(int i = 0; i < mapRows; i++)
        {
            for(int j = 0; j < mapColumns; j++)
            {
                tileFlags[j][i] = data[readPos++];
                attributeLayer[j][i] = data[readPos++];
            }

        }

        byte numObjectLayers = data[readPos++];
        scriptNames = new String[numObjectLayers];
        portalIds = new int[numObjectLayers];
        for(int i = 0; i < numObjectLayers; i++)
        {
            int objectId = data[readPos++] << 8 | data[readPos++] & 0xff;
            byte objectNameLength = data[readPos++];
            portalIds[i] = objectId;
            scriptNames[i] = new String(data, readPos, objectNameLength);
            readPos += objectNameLength;
        }

        data = null;
        mapName = currentTilesetName;
        if(screenWidth % tileWidth == 0)
            bufferColumns = screenWidth / tileWidth + 1;
        else
            bufferColumns = screenWidth / tileWidth + 2;
        if(screenHeight % tileHeight == 0)
            bufferRows = screenHeight / tileHeight + 1;
        else
            bufferRows = screenHeight / tileHeight + 2;
        viewBuffer = Image.createImage(bufferColumns * tileWidth, bufferRows * tileHeight);
        bufferWidth = viewBuffer.getWidth();
        bufferHeight = viewBuffer.getHeight();
        bufferGraphics = viewBuffer.getGraphics();
        tileCount = tilesetImage.getWidth() / tileWidth * (tilesetImage.getHeight() / tileHeight);
    }

    public boolean enterMap(String mapFile, String tilesetFile)
    {
        baseX = 0;
        baseY = 0;
        spawnFromGrid = true;
        levelUpRunning = false;
        currentMapName = mapFile;
        currentTilesetName = tilesetFile;
        cameraShake = 0;
        mapTimer = 400;
        labelWidth = font.stringWidth(spellTable[selectedSpell][0] + skillLevels[selectedSpell] + "\u7EA7") + 10;
        itemLabelWidth = font.stringWidth(itemNames[selectedItem][0]) + 10;
        for(int i = 0; i < actorCount; i++)
            actors[i] = null;

        for(int i = 0; i < effectCount; i++)
            effects[i] = null;

        actorCount = 0;
        effectCount = 0;
        attributeLayer = null;
        tileFlags = null;
        clearImageCache();
        clearTiles();
        System.gc();
        lastActorId = 0;
        if(player == null)
        {
            player = new Actor(heroType, 0);
            player.level = 1;
        }
        player.facing = 1;
        actors[actorCount++] = player;
        player.resetMotion();
        readPos = 0;
        loadTileset(tilesetFile);
        byte data[] = mainPack.getBytes(mapFile);
        mapColumns = data[readPos++];
        mapRows = data[readPos++];
        tileWidth = data[readPos++];
        tileHeight = data[readPos++];
        tileFlags = new byte[mapColumns][mapRows];
        attributeLayer = new byte[mapColumns][mapRows];
        for(int i = 0; i < mapRows; i++)
        {
            for(int j = 0; j < mapColumns; j++)
            {
                tileFlags[j][i] = data[readPos++];
                attributeLayer[j][i] = data[readPos++];
            }

        }

        byte numObjectLayers = data[readPos++];
        scriptNames = new String[numObjectLayers];
        portalIds = new int[numObjectLayers];
        for(int i = 0; i < numObjectLayers; i++)
        {
            // Same object-table layout as readMap: a big-endian id, a length byte, then the
            // name bytes.
            int objectId = data[readPos++] << 8 | data[readPos++] & 0xff;
            byte objectNameLength = data[readPos++];
            portalIds[i] = objectId;
            scriptNames[i] = new String(data, readPos, objectNameLength);
            readPos += objectNameLength;
        }

        data = null;
        mapName = tilesetFile;
        // Same sizing rule as readMap: one spare tile if the screen divides evenly, two
        // otherwise.
        if(screenWidth % tileWidth == 0)
            bufferColumns = screenWidth / tileWidth + 1;
        else
            bufferColumns = screenWidth / tileWidth + 2;
        if(screenHeight % tileHeight == 0)
            bufferRows = screenHeight / tileHeight + 1;
        else
            bufferRows = screenHeight / tileHeight + 2;
        viewBuffer = Image.createImage(bufferColumns * tileWidth, bufferRows * tileHeight);
        bufferWidth = viewBuffer.getWidth();
        bufferHeight = viewBuffer.getHeight();
        bufferGraphics = viewBuffer.getGraphics();
        tileCount = tilesetImage.getWidth() / tileWidth * (tilesetImage.getHeight() / tileHeight);
        return true;
    }

    public void clearTiles()
    {
        for(int i = 0; i < effectCount; i++)
            effects[i] = null;

        effectCount = 0;
        tilesetImage = null;
        System.gc();
    }

    public void loadTileset(String imageName)
    {
        tilesetImage = mainPack.getImage(imageName);
        System.gc();
    }

    public static int navigationKey(int keyCode)
    {
        int key = -1;
        switch(keyCode)
        {
        case KEY_NUM4:
        case -3:
            key = -3;
            break;

        case KEY_NUM6:
        case -4:
            key = -4;
            break;

        case KEY_NUM2:
        case -1:
            key = -1;
            break;

        case KEY_NUM8:
        case -2:
            key = -2;
            break;

        case KEY_NUM5:
        case -5:
        case -6:
            key = -5;
            break;

        case -7:
            key = -7;
            break;
        }
        return key;
    }

    public final void keyPressed(int keyCode)
    {
        if(loading && !awaitingDigits)
            return;
        previousKeyTime = keyTime;
        keyTime = System.currentTimeMillis();
        keyPending = true;
        keyAction = normalizeKey(keyCode);
    }

    // A released key lets go of the held directions
    protected void keyReleased(int keyCode)
    {
        walkUp = false;
        walkDown = false;
        walkLeft = false;
        walkRight = false;
    }

    /**
     * Each entry plus 1 is an id for addEquipment. itemTable is indexed by the entry, and 7 is
     * left out.
     */
    public static final byte[] equipDropIndices = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Four random digits from 0 to 9 set in beginSpecialMove; both animations step through them in order
     * against typedDigits.
     */
    public byte[] specialDigits = new byte[4];
    /**
     * Starts as four -1 values; a slot still at -1 keeps the animation waiting, a slot equal to
     * specialDigits advances it, any other value ends it early.
     */
    public byte[] typedDigits = new byte[4];
    public byte digitIndex;
    public static boolean equipConfirmed = false;
    public static boolean skillConfirmed = false;
    public static boolean itemConfirmed = false;
    public boolean walkUp;
    public boolean walkDown;
    public boolean walkLeft;
    public boolean walkRight;
    public static final int fontHeight = font.getHeight();
    public static Image portraitImage;
    public static String[] dialogText;
    public int scrollOffset;
    public int pageLine;
    public int charIndex;
    public boolean dialogDone;
    public static Image[] titleImages;
    public static Image[] menuMarkerImages;
    public static Image[] listFrameImages;
    public static Image roleStateImage;
    public static Image roleStateImage2;
    public static Image roleStateImage3;
    public static Image barBackImage;
    public static Image barFillImage;
    public static Image faceBackImage;
    public static Image slotCursorImage;
    public static Image itemIconSheet;
    public static Image[] buttonImages;
    public static Image equipIconSheet;
    public static Image[] boxFrameImages;
    public static Image[] manImages;
    public static Image[] menuTiles;
    public static Image panelBackground;
    public int lastTouchedId;
    public int menuCursor = 0;
    public static int panelWidth;
    public static int panelHeight;
    public long previousTime;
    public long currentTime;
    public Menu mainPanel;
    public Menu skillMenu;
    public Menu statusMenu;
    public Menu equipMenu;
    public Menu itemMenu;
    public Menu taskMenu;
    public static int equipPage;
    public static int equipIndex;
    public static int equipBagCursor;
    public static int equipWindowStart;
    public static int itemTopRow;
    public static int itemCursor;
    public static int buttonChoice = 0;
    public int panelScrollY = 0;
    public boolean hasRecord = false;
    public boolean specialMoveRunning = false;
    public boolean messageShowing;
    public int selectedSpell = 0;
    public int spellLabelX = 0;
    public int spellLabelTimer = 0;
    public int selectedItem = 0;
    public int itemLabelX = 0;
    public int itemLabelTimer = 0;
    public static int spellLabelPhase = 0;
    public static int itemLabelPhase = 0;
    public int skillCursor;
    public int labelWidth;
    public int skillUpgradable = 0;
    public boolean continuingGame;


    // Handles the pending key press for the current game state.
    public void update() {
        // A key is handled only once per press. keyPending is cleared at the end of every pass,
        // including passes that change nothing.
        if (!this.keyPending) {
            return;
        }

        if (!awaitingDigits) {
            switch (mainState) {
                case 2:
                    mainState = 4;
                    break;
                case 3:
                    if (keyAction != -7 && navigationKey(keyAction) != -5) {
                        break;
                    }
                    dialogLines = null;
                    mainState = 4;
                    break;
                case 4:
                    switch (navigationKey(keyAction)) {
                        case -5:
                            // With screenType 3 the main menu has no sound entry. Cursor 2 and 3
                            // show storyTexts 0 and 1, and 4 exits. Otherwise, cursor 2 toggles
                            // sound, 3 and 4 show the same texts, and 5 exits. The cursor wraps
                            // over mainMenuItems.length in both layouts.
                            if (screenType == 3) {
                                switch (menuCursor) {
                                    case 0:
                                        menuMarkerImages = null;
                                        titleImages = null;
                                        System.gc();
                                        initGame(false);
                                        break;
                                    case 1:
                                        if (hasRecord) {
                                            menuMarkerImages = null;
                                            titleImages = null;
                                            continuingGame = true;
                                            initGame(true);
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        dialogLines = wrapText(storyTexts[menuCursor - 2], screenWidth - 20);
                                        panelScrollY = 0;
                                        mainState = 3;
                                        break;
                                    case 4:
                                        iApp.exitApp();
                                    default:
                                }
                                break;
                            }
                            switch (menuCursor) {
                                case 0:
                                    menuMarkerImages = null;
                                    titleImages = null;
                                    System.gc();
                                    initGame(false);
                                    break;
                                case 1:
                                    if (hasRecord) {
                                        menuMarkerImages = null;
                                        titleImages = null;
                                        continuingGame = true;
                                        initGame(true);
                                    }
                                    break;
                                case 2:
                                    toggleSound();
                                    saveSoundSetting();
                                    break;
                                case 3:
                                case 4:
                                    dialogLines = wrapText(storyTexts[menuCursor - 3], screenWidth - 20);
                                    panelScrollY = 0;
                                    mainState = 3;
                                    break;
                                case 5:
                                    iApp.exitApp();
                            }
                            break;
                        case -2:
                            if (++menuCursor > mainMenuItems.length - 1) {
                                menuCursor = 0;
                            }
                            break;
                        case -1:
                            if (--menuCursor < 0) {
                                menuCursor = mainMenuItems.length - 1;
                            }
                    }
                    break;
                case 6:
                    switch (keyAction) {
                        case -7:
                            try {
                                // The pause panel's listFrameImages are /list0.png to /list7.png. A failure stops
                                // loading silently, so later entries stay null and the menu still
                                // opens.
                                listFrameImages = new Image[8];
                                for (int i = 0; i < 8; i++) {
                                    listFrameImages[i] = Image.createImage("/list" + i + ".png");
                                }
                            } catch (Exception ex) {
                            }
                            panelWidth = font.stringWidth(pauseMenuItems[0]);
                            for (int i = 0; i < pauseMenuItems.length; i++) {
                                if (font.stringWidth(pauseMenuItems[i]) > panelWidth) {
                                    panelWidth = font.stringWidth(pauseMenuItems[i]);
                                }
                            }
                            panelWidth += 18;
                            panelHeight = fontHeight * pauseMenuItems.length + 20;
                            menuCursor = 0;
                            mainState = 11;
                            break;
                        case -6:
                            if (player.actionState == 0) {
                                loadMenuImages();
                            }
                            break;
                        case -5:
                        case KEY_NUM5:
                            keyTime = System.currentTimeMillis();
                            if (player.attackIndex != 3) {
                                player.attackQueued[player.attackIndex] = true;
                            }
                            if (player.attackQueued[2]) {
                                player.setAttack((byte) 3);
                            } else if (player.attackQueued[1]) {
                                player.setAttack((byte) 2);
                            } else if (player.attackQueued[0] || player.attackQueued[4]) {
                                player.setAttack((byte) 1);
                            }
                            // previousKeyTime is set to the time of this press, so the two timestamps
                            // are equal after every attack key.
                            previousKeyTime = keyTime;
                            break;
                        case -4:
                        case KEY_NUM6:
                            // Each direction, by soft key or keypad digit, sets a pair of flags.
                            // Up and right set walkUp, down and left set walkDown. Up and
                            // left also set walkLeft, while right and down set walkRight.
                            // keyReleased clears them.
                            walkUp = true;
                            walkRight = true;
                            break;
                        case -3:
                        case KEY_NUM4:
                            walkDown = true;
                            walkLeft = true;
                            break;
                        case -2:
                        case KEY_NUM8:
                            walkDown = true;
                            walkRight = true;
                            break;
                        case -1:
                        case KEY_NUM2:
                            walkUp = true;
                            walkLeft = true;
                            break;
                        case KEY_POUND:
                            useItem(selectedItem);
                            break;
                        case KEY_STAR:
                            castSkill(selectedSpell);
                            break;
                        case KEY_NUM0:
                            if (!specialMoveRunning && player.rage == 100) {
                                beginSpecialMove();
                                showMessage("请按照屏幕上方提示按键发动必杀。");
                            }
                            break;
                        case KEY_NUM1:
                            // Keys 1 and 7 cycle selectedSpell through the eight spellTable
                            // entries, wrapping at both ends.
                            if (++selectedSpell > 7) {
                                selectedSpell = 0;
                            }
                            spellLabelTimer = 0;
                            // spellLabelX starts at 5 minus the name width, so a 48-pixel name gives
                            // -43. labelWidth covers the name, the level and "级", plus 10 pixels.
                            spellLabelX = 5 - font.stringWidth(spellTable[selectedSpell][0]);
                            spellLabelPhase = 0;
                            labelWidth = font.stringWidth(spellTable[selectedSpell][0] + skillLevels[selectedSpell] + "级") + 10;
                            break;
                        case KEY_NUM3:
                            // Keys 3 and 9 cycle selectedItem through the eight itemNames
                            // entries. itemLabelX restarts at screenWidth - 18, so a 240-pixel
                            // screen gives 222.
                            if (++selectedItem > 7) {
                                selectedItem = 0;
                            }
                            itemLabelTimer = 0;
                            itemLabelX = screenWidth - 18;
                            itemLabelPhase = 0;
                            itemLabelWidth = font.stringWidth(itemNames[selectedItem][0]) + 10;
                            break;
                        case KEY_NUM7:
                            if (--selectedSpell < 0) {
                                selectedSpell = 7;
                            }
                            spellLabelTimer = 0;
                            spellLabelX = 5 - font.stringWidth(spellTable[selectedSpell][0]);
                            spellLabelPhase = 0;
                            labelWidth = font.stringWidth(spellTable[selectedSpell][0] + skillLevels[selectedSpell] + "级") + 10;
                            break;
                        case KEY_NUM9:
                            if (--selectedItem < 0) {
                                selectedItem = 7;
                            }
                            itemLabelTimer = 0;
                            itemLabelX = screenWidth - 18;
                            itemLabelPhase = 0;
                            itemLabelWidth = font.stringWidth(itemNames[selectedItem][0]) + 10;
                            break;
                    }

                    break;

                case 8:
                    if (dialogDone) {
                        // Keys count only once the current page has finished printing
                        // (dialogDone). Each page advances by two lines. When scrollOffset plus
                        // pageLine reaches the last line, the dialog images are released, the
                        // script moves to state 3 and play resumes in state 6.
                        if ((scrollOffset + pageLine) >= (dialogText.length - 1)) {
                            lastTouchedId = -1;
                            portraitImage = null;
                            continueArrowImage = null;
                            System.gc();
                            setScriptState((byte) 3);
                            mainState = 6;
                            break;
                        }
                        dialogDone = false;
                        scrollOffset += 2;
                        pageLine = 0;
                        charIndex = 0;
                    }
                    break;
                case 11:
                    switch (navigationKey(keyAction)) {
                        case -7:
                            menuCursor = 0;
                            listFrameImages = null;
                            mainState = 6;
                            break;
                        case -5:
                            // With screenType 3 the pause menu has no sound entry. Cursor 0
                            // resumes, 1 saves and 2 quits. Otherwise 0 resumes, 1 toggles sound,
                            // 2 saves and 3 quits.
                            if (screenType == 3) {
                                switch (menuCursor) {
                                    case 0:
                                        menuCursor = 0;
                                        listFrameImages = null;
                                        mainState = 6;
                                        break;
                                    case 1:
                                        // Saving is refused on the training level, meaning
                                        // scriptState 5 with map "/0.pak" and script "/01.s". In
                                        // this layout, section 5 also blocks saving.
                                        if (scriptState != 5 || !currentPackName.equals("/0.pak") || !currentScript.equals("/01.s")) {
                                            if (currentSection != 5) {
                                                showNotice(4);
                                                break;
                                            } else {
                                                showDialog("此处不可保存。", true);
                                            }
                                        } else {
                                            showDialog("请您先完成训练关再保存游戏吧。", true);
                                        }
                                        break;
                                    case 2:
                                        wornItems = new byte[4];
                                        equipBag = new byte[36];
                                        inventorySlots = new byte[36];
                                        itemCounts = new byte[12];
                                        mainState = 31;
                                        frameCounter = 0;
                                        break;
                                }
                                break;
                            }
                            switch (menuCursor) {
                                case 0:
                                    menuCursor = 0;
                                    listFrameImages = null;
                                    mainState = 6;
                                    break;
                                case 1:
                                    toggleSound();
                                    saveSoundSetting();
                                    break;
                                case 2:
                                    if (scriptState != 5 || !currentPackName.equals("/0.pak") || !currentScript.equals("/01.s")) {
                                        // In this layout sections 0, 5, 8 and 11 block saving. All
                                        // other sections go on to showNotice(4).
                                        if (currentSection == 5 || currentSection == 0 || currentSection == 8 || currentSection == 11) {
                                            showDialog("此处不可保存。", true);
                                            break;
                                        }
                                        showNotice(4);
                                        break;
                                    } else {
                                        showDialog("请您先完成训练关再保存游戏吧。", true);
                                    }
                                    break;
                                case 3:
                                    wornItems = new byte[4];
                                    equipBag = new byte[36];
                                    inventorySlots = new byte[36];
                                    itemCounts = new byte[12];
                                    mainState = 31;
                                    frameCounter = 0;
                                    break;
                            }
                            break;
                        case -2:
                            if (++menuCursor > pauseMenuItems.length - 1) {
                                menuCursor = 0;
                            }
                            break;
                        case -1:
                            if (--menuCursor < 0) {
                                menuCursor = pauseMenuItems.length - 1;
                            }
                    }

                    break;
                case 12:
                    setScriptState((byte) 3);
                    mainState = 6;
                    break;
                case 15:
                    // The main panel first receives every raw key. A -7 then feeds it -6, which
                    // the panel handles as its close key. Choosing an entry loads that page's
                    // images, creates its panel, closes the main panel with -6, and sets
                    // mainState and mainPanel.nextState to the same page state.
                    mainPanel.handleKey(keyAction);
                    switch (navigationKey(keyAction)) {
                        case -7:
                            mainPanel.handleKey(-6);
                            break;
                        case -5:
                            switch (mainPanel.selection) {
                                case 0:
                                    faceImage = loadImage(player.facePath);
                                    roleStateImage = loadImage("/roleState.png");
                                    numberImage = loadImage("/number.png");
                                    faceBackImage = loadImage("/rfaceBack.png");
                                    roleStateImage2 = loadImage("/roleState2.png");
                                    roleStateImage3 = loadImage("/roleState3.png");
                                    barBackImage = loadImage("/long.png");
                                    barFillImage = loadImage("/color.png");
                                    panelBackground = loadImage("/backPic.png");
                                    statusMenu = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    mainState = 16;
                                    mainPanel.nextState = 16;
                                    break;
                                case 1:
                                    equipPage = 0;
                                    equipIndex = 0;
                                    equipWindowStart = 0;
                                    equipBagCursor = 0;
                                    loadEquipWindow(0);
                                    equipIconSheet = loadImage("/equipImg.png");

                                    manImages = new Image[2];

                                    manImages[0] = loadImage("/man0.png");

                                    manImages[1] = loadImage("/man1.png");

                                    boxImage = loadImage("/box.png");
                                    slotCursorImage = loadImage("/boxIndex.png");
                                    boxFrameImages = new Image[3];
                                    boxFrameImages[0] = loadImage("/bx0.png");

                                    boxFrameImages[1] = loadImage("/bx1.png");

                                    boxFrameImages[2] = loadImage("/bx2.png");

                                    panelBackground = loadImage("/backPic.png");
                                    equipMenu = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    mainState = 17;
                                    mainPanel.nextState = 17;
                                    break;
                                case 2:
                                    itemTopRow = 0;
                                    itemCursor = 0;
                                    itemWindow = new byte[12];
                                    loadItemWindow(0);
                                    itemIconSheet = loadImage("/arm.png");
                                    boxImage = loadImage("/box.png");
                                    slotCursorImage = loadImage("/boxIndex.png");
                                    boxFrameImages = new Image[3];
                                    boxFrameImages[0] = loadImage("/px0.png");

                                    boxFrameImages[1] = loadImage("/px1.png");

                                    boxFrameImages[2] = loadImage("/px2.png");

                                    panelBackground = loadImage("/backPic.png");
                                    itemMenu = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    mainState = 20;
                                    mainPanel.nextState = 20;
                                    break;
                                case 3:
                                    panelBackground = loadImage("/backPic.png");
                                    skillMenu = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    skillCursor = 0;
                                    labelWidth = font.stringWidth(spellTable[skillCursor][0]) + 10;
                                    mainState = 23;
                                    mainPanel.nextState = 23;
                                    break;
                                case 4:
                                    dialogLines = wrapText(taskTexts[currentSection], 100);
                                    panelBackground = loadImage("/backPic.png");
                                    taskMenu = new Menu(menuTiles, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    mainPanel.handleKey(-6);
                                    mainState = 24;
                                    mainPanel.nextState = 24;
                                    break;
                            }
                            break;
                    }

                    break;
                case 16:
                    if (keyAction == -7) {
                        if (statusMenu.offset == 0) {
                            loadMenuImages();
                            statusMenu.handleKey(-6);
                            statusMenu.nextState = 15;
                        }
                    }
                    break;
                case 17:
                    keyAction = navigationKey(keyAction);
                    if (keyAction == -7) {
                        if (equipMenu.offset == 0) {
                            loadMenuImages();
                            equipMenu.handleKey(-6);
                            equipMenu.nextState = 15;
                            mainPanel.selection = 1;
                        }
                    } else if (keyAction == -1) {
                        // equipIndex 0 to 3 are the four worn slots and 4 means the bag list. Up
                        // stops at slot 0. Pressing up from the bag jumps back to slot 3.
                        if (equipIndex < 4) {
                            --equipIndex;
                            if (equipIndex < 0) {
                                equipIndex = 0;
                            }

                        } else {
                            equipIndex = 3;
                        }
                    } else if (keyAction == -2) {
                        if (equipIndex < 4) {
                            ++equipIndex;
                        }
                    } else if (keyAction == -3) {
                        if (equipIndex < 4) {
                            --equipIndex;
                            if (equipIndex < 0) {
                                equipIndex = 0;
                            }
                        } else {
                            // In the bag, equipBagCursor is the absolute entry (0 to 35). equipWindowStart is
                            // the first of three entries loaded into equipWindow, and the rule is
                            // equipWindowStart <= equipBagCursor <= equipWindowStart + 2. For example, moving to
                            // equipBagCursor 3 with equipWindowStart 0 shifts equipWindowStart to 1 and reloads
                            // from there. equipWindowStart is capped at 33, so the last window covers 33
                            // to 35.
                            --equipBagCursor;
                            if (equipBagCursor < 0) {
                                equipBagCursor = 0;
                            }
                            if (equipBagCursor < equipWindowStart) {
                                --equipWindowStart;
                                if (equipWindowStart < 0) {
                                    equipWindowStart = 0;
                                }
                                loadEquipWindow(equipWindowStart);
                            }
                        }
                    } else if (keyAction == -4) {
                        if (equipIndex < 4) {
                            ++equipIndex;
                        } else {
                            ++equipBagCursor;
                            if (equipBagCursor > 35) {
                                equipBagCursor = 35;
                            }
                            if (equipBagCursor - equipWindowStart > 2) {
                                ++equipWindowStart;
                                if (equipWindowStart > 33) {
                                    equipWindowStart = 33;
                                }
                                loadEquipWindow(equipWindowStart);
                            }
                        }
                    } else if (keyAction == -5) {
                        int available = 0;
                        if (equipIndex < 4) {
                            if (wornItems[equipIndex] >= 1) {
                                available = 1;
                            }
                        } else if (equipWindow[equipBagCursor - equipWindowStart] >= 1) {
                            available = 1;
                        }

                        // The detail dialog opens only for a worn slot or bag entry whose count
                        // is at least 1.
                        if (available != 0) {
                            prepareDetail(0);
                            mainState = 18;
                        }
                    }

                    break;
                case 18:
                    keyAction = navigationKey(keyAction);
                    if (keyAction == -7) {
                        buttonImages = null;
                        mainState = 17;
                    } else if (keyAction == -3) {
                        // In this dialog left and right only pick option 0 or 1 in buttonChoice.
                        // Confirm does not act here; it only raises equipConfirmed.
                        buttonChoice = 0;
                    } else if (keyAction == -4) {
                        buttonChoice = 1;
                    } else if (keyAction == -5 || keyAction == KEY_NUM5) {
                        equipConfirmed = true;
                    }
                    break;
                case 19:
                    keyAction = navigationKey(keyAction);
                    if (keyAction == -7) {
                        listFrameImages = null;
                        buttonImages = null;
                        mainState = 23;
                    } else if (keyAction == -3) {
                        // The choice can be changed only when skillUpgradable is 1. Confirm sets
                        // skillConfirmed in either case.
                        if (skillUpgradable == 1) {
                            buttonChoice = 0;
                        }
                    } else if (keyAction == -4) {
                        if (skillUpgradable == 1) {
                            buttonChoice = 1;
                        }
                    } else if (keyAction == -5 || keyAction == KEY_NUM5) {
                        skillConfirmed = true;
                    }
                    break;
                case 20:
                    keyAction = navigationKey(keyAction);
                    if (keyAction == -7) {
                        if (itemMenu.offset == 0) {
                            loadMenuImages();
                            itemMenu.handleKey(-6);
                            itemMenu.nextState = 15;
                            mainPanel.selection = 2;
                        }
                    } else if (keyAction == -1) {
                        // The inventory is a grid three slots wide. Up and down move by 3 and are
                        // undone if they leave 0 to length-1. itemTopRow is the top visible row,
                        // and four rows (12 slots, the size of itemWindow) are shown. The view
                        // scrolls once the cursor row is more than 3 below itemTopRow. For example,
                        // itemCursor 12 with itemTopRow 0 makes itemTopRow 1 and reloads from slot
                        // 3.
                        itemCursor -= 3;
                        if (itemCursor < 0) {
                            itemCursor += 3;
                        }
                        if (itemCursor / 3 < itemTopRow) {
                            --itemTopRow;
                            if (itemTopRow < 0) {
                                itemTopRow = 0;
                            }
                            loadItemWindow(itemTopRow * 3);
                        }
                    } else if (keyAction == -2) {
                        itemCursor += 3;
                        if (itemCursor > inventorySlots.length - 1) {
                            itemCursor -= 3;
                        }
                        if (itemCursor / 3 - itemTopRow > 3) {
                            ++itemTopRow;
                            if (itemTopRow > (inventorySlots.length - 1) / 3) {
                                itemTopRow = (inventorySlots.length - 1) / 3;
                            }
                            loadItemWindow(itemTopRow * 3);
                        }
                    } else if (keyAction == -3) {
                        // Left and right stay inside the current row. The row starts at
                        // itemCursor / 3 * 3, so from index 7 the row is 6 to 8.
                        if (itemCursor > itemCursor / 3 * 3) {
                            --itemCursor;
                        }

                    } else if (keyAction == -4) {
                        if (itemCursor < itemCursor / 3 * 3 + 2) {
                            ++itemCursor;
                        }

                    } else if (keyAction == -5) {
                        // itemWindow holds only the visible window, so it is indexed relative to
                        // itemTopRow * 3.
                        if (itemWindow[itemCursor - itemTopRow * 3] >= 1) {
                            prepareDetail(1);
                            mainState = 21;
                        }
                    }

                    break;
                case 21:
                    keyAction = navigationKey(keyAction);
                    if (keyAction == -7) {
                        buttonImages = null;
                        mainState = 20;
                    } else if (keyAction == -3) {
                        buttonChoice = 0;
                    } else if (keyAction == -4) {
                        buttonChoice = 1;
                    } else if (keyAction == -5 || keyAction == KEY_NUM5) {
                        // Confirm here only raises itemConfirmed; the choice itself stays in
                        // buttonChoice.
                        itemConfirmed = true;
                    }
                    break;
                case 23:
                    keyAction = navigationKey(keyAction);
                    if (keyAction == -7) {
                        if (skillMenu.offset == 0) {
                            loadMenuImages();
                            skillMenu.handleKey(-6);
                            skillMenu.nextState = 15;
                            mainPanel.selection = 3;
                        }
                    } else if (keyAction == -4) {
                        ++skillCursor;
                        if (skillCursor > 7) {
                            skillCursor = 7;
                        }

                    } else if (keyAction == -3) {
                        --skillCursor;
                        if (skillCursor < 0) {
                            skillCursor = 0;
                        }

                    } else if (keyAction == -1) {
                        if (skillCursor >= 3 && skillCursor <= 7) {
                            skillCursor -= 3;
                        } else if (skillCursor == 2) {
                            skillCursor -= 2;
                        }

                    } else if (keyAction == -2) {
                        if (skillCursor <= 4) {
                            skillCursor += 3;
                        }

                    } else if (keyAction == -5) {
                        prepareDetail(-1);
                        mainState = 19;
                    }
                    break;
                case 24:
                    if (keyAction == -7) {
                        if (taskMenu.offset == 0) {
                            loadMenuImages();
                            taskMenu.handleKey(-6);
                            taskMenu.nextState = 15;
                            mainPanel.selection = 4;
                        }
                    }
                    break;
                case 30:
                case 34:
                    listFrameImages = null;
                    // States 30 and 34 return to whatever state returnState holds, after releasing
                    // listFrameImages.
                    mainState = returnState;
                    break;
            }

        } else {
            // While an animation is running, keys are not routed by screen state. A digit key 0 to
            // 9 is stored as its value in typedDigits at position digitIndex, and every other
            // key is ignored. typedDigits holds 4 entries, so digitIndex must stay between 0
            // and 3 when a digit arrives.
            switch (keyAction) {
                case KEY_NUM0:
                    typedDigits[digitIndex] = 0;
                    break;
                case KEY_NUM1:
                    typedDigits[digitIndex] = 1;
                    break;
                case KEY_NUM2:
                    typedDigits[digitIndex] = 2;
                    break;
                case KEY_NUM3:
                    typedDigits[digitIndex] = 3;
                    break;
                case KEY_NUM4:
                    typedDigits[digitIndex] = 4;
                    break;
                case KEY_NUM5:
                    typedDigits[digitIndex] = 5;
                    break;
                case KEY_NUM6:
                    typedDigits[digitIndex] = 6;
                    break;
                case KEY_NUM7:
                    typedDigits[digitIndex] = 7;
                    break;
                case KEY_NUM8:
                    typedDigits[digitIndex] = 8;
                    break;
                case KEY_NUM9:
                    typedDigits[digitIndex] = 9;
                    break;
            }
        }

        this.keyPending = false;
    }


    public static byte soundOn = 1;

    public static Image[] skillImages;

    public static Image attackImage;

    public static Image introLogo;

    public static Image introFlash;

    public int letterboxHeight;

    public boolean isGameOver;

    public int messageDirection = 1;

    public static int needRedraw = 0;

    public static byte stateCode;

    public static int fadeTick = 0;

    public String[] captionLines;

    public static Image[] diaRectImages;

    public static Image[] listIcons;

    public Menu dialogPanel;

    public int portraitSide;

    public int digitTimer;

    public boolean downHeld;

    public int levelUpLetterboxHeight;

    public int messageSpeed = 5;

    public String messageText;

    public int messageX;

    public int messageY;

    public int messageLoops = 0;

    public int messageState;

    private int dialogBoxOffset;

    private int portraitOffset;

    private int textScrollY;

    public String hintText = "";

    public int lastViewY;

    public static final String[] levelMessages = {"等级未达到，不可以升级", "可以升级"};

    /**
     * Draws one frame for the current mainState. The Graphics is kept in the static graphics
     * field only while this runs, so the helpers called from here can reach it. It is cleared
     * again at the end, so nothing may draw through it outside paint.
     */
    protected final void paint(Graphics g) {
        if (g == null) {
            return;
        }
        graphics = g;
        graphics.setFont(font);
        // mainState alone picks the screen. Several cases also advance animation counters or
        // change state while drawing, so every repaint moves the game forward.
        switch (mainState) {
            case 1:
                // Intro timing: the logo shows while tickCount is below 30 and the flash image
                // while it is 30 to 59. From 60 on this case draws nothing.
                if (tickCount >= 30) {
                    if (tickCount < 60 &&
                            introFlash != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(introFlash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                }
                if (introLogo != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(introLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                for (int i = 0;
                     i < effectCount; i++) {
                    if (effects[i] != null)
                        effects[i].draw(baseX, baseY);
                }
                if (progress > progressMax - 1) {
                    progress = progressMax - 1;
                }
                graphics.setColor(65280);
                graphics.fillRect(20, screenHeight - 26, (screenWidth - 40) *
                        progress / progressMax, 6);
                graphics.setColor(16777215);
                graphics.drawRect(20, screenHeight - 26, screenWidth - 40, 6);


                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.drawImage(titleImages[3], (screenWidth -
                                titleImages[3].getWidth() / 6) / 2 + 10 -
                                titleImages[3]
                                        .getWidth() / 2,
                        (screenHeight - titleImages[3].getHeight()) / 2 - 40, Graphics.TOP | Graphics.LEFT);

                if (frameCounter % 4 < 2) {
                    int textWidth = font.stringWidth("按任意键继续");
                    int textX = (screenWidth - textWidth) / 2 - 24 - 5;
                    int textY = screenHeight - 52;
                    g.setClip(textX + 29, textY + 7, textWidth, 25);
                    drawOutlinedText("按任意键继续", textX + 29, textY + 7, 14034179, 16776960);
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawTextPanel(dialogLines, 0, 0, screenWidth, screenHeight);
                break;
            case 4: {
                graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                String[] menuLabels = new String[mainMenuItems.length];
                int i;
                for (i = 0; i < mainMenuItems.length; i++) {
                    menuLabels[i] = mainMenuItems[i];
                }
                // onOffLabels[soundSetting] only works if soundSetting is 0 or 1. The on/off suffix
                // is left out when screenType is 3.
                if (screenType != 3) {
                    menuLabels[2] = mainMenuItems[2] + onOffLabels[soundSetting];
                }

                if (!hasRecord)
                    menuLabels[1] = noRecordText;

                i = font.stringWidth(menuLabels[menuCursor]);
                int k = font.getHeight();
                int j;
                for (j = 0; j < mainMenuItems.length; j++) {
                    if (j == menuCursor) {
                        graphics.drawImage(menuMarkerImages[0],
                                (screenWidth - i) / 2 - 16 - 5 + frameCounter % 2,
                                53 + menuCursor * (k + 2), Graphics.TOP | Graphics.LEFT);

                        graphics.drawImage(menuMarkerImages[1],
                                (screenWidth - i) / 2 + i + 5 + (frameCounter + 1) % 2,
                                53 + menuCursor * (k + 2),
                                Graphics.TOP | Graphics.LEFT);
                    }

                }
                for (j = 0; j < mainMenuItems.length; j++) {
                    graphics.setClip((screenWidth - i) / 2, 50 + j * (k + 2), i, k);
                    drawOutlinedText(menuLabels[j], (screenWidth - i) / 2, 50 + j * (k + 2), 14034179, 16776960);
                }

                menuLabels = null;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            }


            case 6:
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 30:
            case 32:
            case 33:
            case 34:
                if (mainState == 6 || mainState == 11 || mainState == 12 || mainState == 8 ||
                        mainState == 15 || (mainState == 16 && statusMenu.state != 0) ||
                        (mainState == 17 && equipMenu.state != 0) ||
                        (mainState == 20 && itemMenu.state != 0) ||
                        (mainState == 23 && skillMenu.state != 0) ||
                        (mainState == 24 && taskMenu.state != 0) || mainState == 34 ||
                        mainState == 13 || mainState == 33 ||
                        mainState == 32) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawMapView();
                    if (specialMoveRunning || levelUpRunning) {
                        if (frameCounter % 3 == 0) {
                            graphics.setColor(16777215);
                        } else if (frameCounter % 3 == 1) {
                            graphics.setColor(0);
                        }
                        if (frameCounter % 3 != 2) {
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    updateLevelUp();
                    updateSpecialMove();

                    // collect visible actors and sort them by depth before drawing
                    int[] drawOrder = new int[actorCount];
                    int[] depths = new int[actorCount];
                    int n = 0;
                    for (int k = 0; k < depths.length; k++) {
                        if (isOnScreen(actors[k])) {
                            depths[n] = (actors[k]).y + (actors[k]).offsetY;
                            drawOrder[n] = k;
                            n++;
                        }
                    }
                    for (int k = 0; k < n; k++) {
                        for (int j = k + 1; j < n; j++) {
                            if (depths[k] > depths[j]) {
                                int t = depths[k];
                                depths[k] = depths[j];
                                depths[j] = t;
                                t = drawOrder[k];
                                drawOrder[k] = drawOrder[j];
                                drawOrder[j] = t;
                            }
                        }
                    }
                    // type 23 actors are only drawn together with the type 20 actor they belong to
                    for (int k = 0; k < n; k++) {
                        // Type 23 actors are never drawn directly. Each one is drawn right after
                        // the type 20 actor whose targetKey equals its key, whether or not the
                        // type 23 actor is itself on screen. Only the first match is drawn. This
                        // scan reads all 200 slots, so every entry of actors must hold an Actor.
                        if ((actors[drawOrder[k]]).kind != 23) {
                            (actors[drawOrder[k]]).draw(baseX, baseY);
                            if ((actors[drawOrder[k]]).kind == 20) {
                                for (int j = 0; j < 200; j++) {
                                    if ((actors[j]).kind == 23 && (actors[drawOrder[k]]).targetKey ==
                                            (actors[j]).key) {
                                        (actors[j]).draw(baseX, baseY);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    for (int k = 0; k < effectCount; k++) {
                        if (effects[k] != null)
                            effects[k].draw(baseX, baseY);
                    }

                    drawStatusBars();
                    drawHint();
                    drawMinimap();
                    drawItemWarning();
                    drawItemColumn();
                    drawSpellColumn();
                    drawSpellWarning();
                }


                if (mainState == 11) {

                    drawPauseMenu((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);

                } else if (mainState == 13 || mainState == 33) {

                    if (frameCounter >= 20) {
                        wornItems = new byte[4];

                        equipBag = new byte[36];

                        inventorySlots = new byte[36];

                        itemCounts = new byte[12];
                        mainState = 31;
                        frameCounter = 0;

                    } else {
                        drawFrame(listFrameImages, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                        graphics.setColor(14211288);
                        graphics.setClip((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                        String str = "";
                        if (mainState == 13) {

                            str = "战斗失败";

                        } else {
                            str = "任务完成！";
                        }
                        graphics.drawString(str, (screenWidth - panelWidth) / 2 + 9, (screenHeight - panelHeight) / 2 + 10, Graphics.TOP | Graphics.LEFT);


                    }
                }


                switch (mainState) {
                    case 8:
                        // Dialog box entry: a negative dialogBoxOffset grows the box by 2 per frame.
                        // Once it reaches 0, a negative portraitOffset slides the portrait in by 7
                        // pixels per step. Text only starts once both offsets have reached 0.
                        int boxHeight = 64;
                        if (dialogBoxOffset < 0) {
                            dialogBoxOffset += 2;
                        } else if (portraitOffset < 0) {
                            portraitOffset += 2;
                        }
                        drawFrame(diaRectImages, 0,
                                screenHeight - boxHeight - dialogBoxOffset * 2, screenWidth, boxHeight + dialogBoxOffset * 2);
                        graphics.setClip(0, screenHeight - boxHeight - portraitImage.getHeight(), screenWidth, portraitImage
                                .getHeight() + boxHeight);
                        // portraitSide 0 puts the portrait at the left edge; any other value puts it
                        // at the right edge.
                        if (portraitSide == 0) {
                            graphics.drawImage(portraitImage, portraitOffset * 7,
                                    screenHeight - boxHeight - portraitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(portraitImage, screenWidth - portraitOffset * 7 - portraitImage.getWidth(), screenHeight - boxHeight -
                                    portraitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        if (dialogDone) {
                            int n = frameCounter / 2 % 2;
                            if (scrollOffset + pageLine >= dialogText.length - 1) {
                                n = 0;
                            }
                            graphics.drawImage(continueArrowImage, screenWidth - continueArrowImage
                                            .getWidth() - 4, screenHeight - continueArrowImage
                                            .getHeight() - 4 +
                                    n, Graphics.TOP | Graphics.LEFT);
                        }
                        if (portraitOffset < 0)
                            break;
                        graphics.setColor(16777215);

                        // Typewriter text: pageLine 0 means the first line is still being
                        // revealed. Index 1 means the first line is complete and the second line
                        // shows charIndex characters.
                        if (pageLine == 0) {

                            graphics.drawString(dialogText[scrollOffset].substring(0, charIndex), 4, screenHeight - boxHeight + 4, Graphics.TOP | Graphics.LEFT);

                        } else {

                            graphics.drawString(dialogText[scrollOffset], 4, screenHeight - boxHeight + 4, Graphics.TOP | Graphics.LEFT);

                            graphics.drawString(dialogText[scrollOffset + 1].substring(0, charIndex), 4, screenHeight - boxHeight + 24, Graphics.TOP | Graphics.LEFT);
                        }

                        if (charIndex <= (dialogText[scrollOffset + pageLine]).length() - 1) {
                            charIndex++;
                            break;
                        }
                        pageLine++;
                        // The box moves to its second line only if dialogText has another entry.
                        // Otherwise pageLine is restored and dialogDone marks the page as
                        // finished.
                        if (pageLine <= 1 && scrollOffset + pageLine <= dialogText.length - 1) {
                            charIndex = 0;

                            break;
                        }
                        pageLine--;
                        dialogDone = true;

                        break;

                    case 12:
                        if (textScrollY > 0) {
                            textScrollY -= 16;
                        } else {
                            textScrollY = 0;
                        }
                        drawFrame(diaRectImages, 0, textScrollY, screenWidth,
                                screenHeight - 2 * textScrollY);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        int i = (screenHeight - fontHeight * captionLines.length) / 2;
                        for (int n = 0; n < captionLines.length && textScrollY == 0; n++) {
                            graphics.drawString(captionLines[n], 4, i + fontHeight * n, Graphics.TOP | Graphics.LEFT);
                        }
                        break;

                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 23:
                    case 24:
                    case 30:
                    case 32:
                    case 34:
                        if (mainPanel != null) {
                            mainPanel.update();
                            mainPanel.draw();
                        }
                        if (statusMenu != null) {
                            statusMenu.update();
                            statusMenu.draw();
                        }

                        if (equipMenu != null) {
                            equipMenu.update();
                            if (mainState != 18) {
                                equipMenu.draw();
                            }
                        }
                        if (itemMenu != null) {
                            itemMenu.update();
                            if (mainState != 21) {
                                itemMenu.draw();
                            }
                        }
                        if (skillMenu != null) {
                            skillMenu.update();
                            if (mainState != 19) {
                                skillMenu.draw();
                            }
                        }
                        if (taskMenu != null) {
                            taskMenu.update();
                            taskMenu.draw();
                        }


                        if (mainState == 19 || mainState == 18 || mainState == 21) {
                            drawTextPanel(dialogLines, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                        }

                        if ((mainState == 30 || mainState == 32) || mainState == 34) {
                            int boxX = (screenWidth - panelWidth) / 2;
                            int boxY = (screenHeight - panelHeight) / 2;
                            drawFrame(listFrameImages, boxX, boxY, panelWidth, panelHeight);
                            graphics.setColor(14211288);
                            graphics.setClip(boxX + 9, boxY + 10, panelWidth, panelHeight);
                            if (mainState == 34) {
                                graphics.drawString(skillErrorMessages[0], boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(skillErrorMessages[1], boxX + 9, boxY + 10 + fontHeight, Graphics.TOP | Graphics.LEFT);
                            } else {
                                if (mainState == 30) {
                                    graphics.drawString("等级不够！", boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
                                } else if (mainState == 32) {
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.drawString("正在保存数据...", boxX + 9, boxY + 10, Graphics.TOP | Graphics.LEFT);
                                    if (frameCounter == 1) {

                                        saveRole();

                                    } else if (frameCounter > 1) {

                                        listFrameImages = null;
                                        mainState = 6;

                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            case 31:
                drawLoadingBar(g);
                break;


        }


        // Letterbox bars grow with letterboxHeight. Once they are at least 40 high, the top bar shows
        // four cells of attackImage, a strip 12 cells wide. Each specialDigits entry picks which cell
        // is shown by shifting the image under the clip.
        if (specialMoveRunning) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, letterboxHeight);
            graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
            if (letterboxHeight >= 40) {
                for (int j = 0; j < 4; j++) {
                    graphics.setClip(screenWidth / 2 + (j - 2) * attackImage.getWidth() / 12, fontHeight + 8, attackImage
                            .getWidth() / 12, attackImage.getHeight());
                    graphics.drawImage(attackImage, screenWidth / 2 + (j - 2) * attackImage

                                    .getWidth() / 12 - this.specialDigits[j] * attackImage.getWidth() / 12, fontHeight + 8,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                graphics.setColor(16711680);
                // The bar width is 40 - digitTimer / 2. digitTimer 0 gives a full 40 pixels and 80
                // gives an empty bar, inside a 42 by 5 outline.
                graphics.fillRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12, fontHeight * 2 + 10, 40 - this.digitTimer / 2, 4);
                graphics.setColor(16777215);
                graphics.drawRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12 - 1, fontHeight * 2 + 9, 42, 5);
                graphics.setColor(0);
            }

            int i;
            // digitIndex must not exceed 4, the length of specialDigits.
            for (i = 0; i < this.digitIndex; i++) {
                graphics.setClip(screenWidth / 2 + (i - 2) * attackImage.getWidth() / 12, screenHeight - (fontHeight + 8), attackImage
                        .getWidth() / 12, attackImage.getHeight());
                graphics.drawImage(attackImage, screenWidth / 2 + (i - 2) * attackImage

                                .getWidth() / 12 - this.specialDigits[i] * attackImage.getWidth() / 12, screenHeight - (fontHeight + 8),
                        Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        // This is the same letterbox and cell display as above, but driven by levelUpLetterboxHeight.
        if (levelUpRunning) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, levelUpLetterboxHeight);
            graphics.fillRect(0, screenHeight - levelUpLetterboxHeight, screenWidth, levelUpLetterboxHeight);
            if (levelUpLetterboxHeight >= 40) {
                int k;
                for (k = 0; k < 4; k++) {
                    graphics.setClip(screenWidth / 2 + (k - 2) * attackImage.getWidth() / 12, fontHeight + 8, attackImage
                            .getWidth() / 12, attackImage.getHeight());
                    graphics.drawImage(attackImage, screenWidth / 2 + (k - 2) * attackImage

                                    .getWidth() / 12 - this.specialDigits[k] * attackImage.getWidth() / 12, fontHeight + 8,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                graphics.setColor(16711680);
                graphics.fillRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12, fontHeight * 2 + 10, 40 - this.digitTimer / 2, 4);
                graphics.setColor(16777215);
                graphics.drawRect(screenWidth / 2 - 2 * attackImage.getWidth() / 12 - 1, fontHeight * 2 + 9, 42, 5);
                graphics.setColor(0);
            }
        }
        if (mainState == 6) {
            drawMessage();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            try {
                // The banner shows only when player.rage is exactly 100, and blinks two frames
                // on, two off. Any exception thrown here is swallowed, so a missing player never
                // stops the frame.
                if (player.rage == 100 && frameCounter % 4 > 1) {
                    graphics.drawString("必杀槽满", 5, screenHeight - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("按0发动", 120, screenHeight - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception exception) {
            }


        }
        needRedraw = 1;
        graphics = null;
    }


    // Loads the main panel's images, makes the main panel and opens it (state 15)
    public void loadMenuImages() {
        menuTiles = new Image[2];
        menuTiles[0] = loadImage("/menuTile0.png");
        menuTiles[1] = loadImage("/menuTile1.png");
        listIcons = new Image[5];
        for (int i = 0; i < listIcons.length; i++) {
            listIcons[i] = loadImage("/listIcon" + i + ".png");
        }
        cursorImage = loadImage("/cursor.png");
        panelBackground = loadImage("/backPic.png");
        mainPanel = new Menu(menuTiles, listIcons, 40, -screenHeight, screenWidth - 80, 160, 5, 8, 24, (byte) 1);
        mainState = 15;
    }

    // The frame of the small panels: /list0.png to /list7.png
    public void loadListFrames() {
        listFrameImages = new Image[8];
        for (int i = 0; i < 8; i++) {
            listFrameImages[i] = loadImage("/list" + i + ".png");
        }
    }

    /**
     * Fills the detail panel that drawTextPanel draws: 0 the equipment under the cursor of page
     * 17, 1 the item under the cursor of page 20, -1 the skill under the cursor of page 23.
     */
    public void prepareDetail(int kind) {
        loadListFrames();
        buttonImages = new Image[2];
        buttonImages[0] = loadImage("/button0.png");
        buttonImages[1] = loadImage("/button1.png");
        panelWidth = 120;
        panelHeight = detailPanelHeight;
        buttonChoice = 0;
        panelScrollY = 0;
        equipConfirmed = skillConfirmed = itemConfirmed = false;
        StringBuffer text = new StringBuffer();
        if (kind == 0) {
            int id = (equipIndex < 4 ? wornItems[equipIndex] : equipWindow[equipBagCursor - equipWindowStart]) - 1;
            for (int i = 0; i < 4; i++) {
                if (itemData[id][i + 1] != 0) {
                    text.append(statLabels[i]).append('+').append(itemData[id][i + 1]).append('\n');
                }
            }
            text.append(statLabels[4]).append(itemData[id][6]).append('\n').append(itemTable[id][3]);
        } else if (kind == 1) {
            int id = itemWindow[itemCursor - itemTopRow * 3] - 1;
            int type = effectData[id][0];
            text.append(resourceLabels[type]).append('+').append(effectData[id][type == 0 ? 1 : 4]).append('\n');
            text.append(itemNames[id][2]);
        } else {
            // A skill below its top level can be learned or raised; the points are checked on OK
            skillUpgradable = skillLevels[skillCursor] < levelTable[skillCursor][2] ? 1 : 0;
            for (int i = 0; i < 4; i++) {
                text.append(skillLabels[i]).append(levelTable[skillCursor][i]).append('\n');
            }
            text.append(levelUpMessages[skillUpgradable]).append('\n').append(spellTable[skillCursor][1]);
        }
        dialogLines = wrapText(text.toString(), panelWidth - 10);
    }

    /**
     * Opens the panel of a message: 0 the lost fight (13), 2 a level too low for the equipment
     * (30), -2 too few skill points (34), 4 saving (32). States 30 and 34 go back to the page that
     * raised them through returnState.
     */
    public void showNotice(int code) {
        returnState = (byte) (code == 2 ? 17 : 23);
        loadListFrames();
        String text = code == 0 ? "战斗失败" : code == 2 ? "等级不够！" : code == 4 ? "正在保存数据..." : skillErrorMessages[0];
        panelWidth = Math.max(font.stringWidth(text), code == -2 ? font.stringWidth(skillErrorMessages[1]) : 0) + 18;
        panelHeight = fontHeight * (code == -2 ? 2 : 1) + 20;
        frameCounter = 0;
        mainState = (byte) (code == 0 ? 13 : code == 2 ? 30 : code == 4 ? 32 : 34);
    }

    /**
     * Draws the map: the tiles under the view go into viewBuffer, which is shown
     * at baseX/baseY. A cell shows the tile |tileFlag| of the tileset, and above it the
     * tile attribute-1 when the attribute is 1..tileCount.
     */
    public void drawMapView() {
        if (viewBuffer == null || tilesetImage == null) {
            return;
        }
        int column = -baseX / tileWidth;
        int row = -baseY / tileHeight;
        // the buffer is redrawn only for a new map or once the view crosses a tile
        if (bufferGraphics != drawnBuffer || column != viewX || row != viewY) {
            drawnBuffer = bufferGraphics;
            viewX = column;
            viewY = row;
            drawBuffer(column, row);
        }
        graphics.drawImage(viewBuffer, column * tileWidth + baseX, row * tileHeight + baseY, Graphics.TOP | Graphics.LEFT);
    }

    // The buffer that drawMapView last filled
    private Graphics drawnBuffer;

    // Fills the buffer with the tiles from (column, row) on
    private void drawBuffer(int column, int row) {
        for (int i = 0; i < bufferColumns; i++) {
            for (int j = 0; j < bufferRows; j++) {
                bufferGraphics.setClip(i * tileWidth, j * tileHeight, tileWidth, tileHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(i * tileWidth, j * tileHeight, tileWidth, tileHeight);
                if (column + i < mapColumns && row + j < mapRows) {
                    drawTile(Math.abs(tileFlags[column + i][row + j]) % tileCount, i, j);
                    int overlay = attributeLayer[column + i][row + j];
                    if (overlay > 0 && overlay <= tileCount) {
                        drawTile(overlay - 1, i, j);
                    }
                }
            }
        }
    }

    // Draws tile number tile of the tileset into buffer cell (i, j)
    private void drawTile(int tile, int i, int j) {
        int perRow = tilesetImage.getWidth() / tileWidth;
        bufferGraphics.drawImage(tilesetImage, i * tileWidth - tile % perRow * tileWidth,
                j * tileHeight - tile / perRow * tileHeight, Graphics.TOP | Graphics.LEFT);
    }

    // State 31, the title loading: a bar that fills with loadResources' twelve steps
    public void drawLoadingBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(65280);
        g.fillRect(20, screenHeight - 26, (screenWidth - 40) * Math.min(frameCounter, 12) / 12, 6);
        g.setColor(16777215);
        g.drawRect(20, screenHeight - 26, screenWidth - 40, 6);
    }

    public void releasePanels() {

        switch (mainState) {

            case 6:
                if (mainPanel != null && mainPanel.closed) {
                    mainPanel = null;
                    manImages = null;
                    listIcons = null;
                    cursorImage = null;
                }
                if (dialogPanel != null && dialogPanel.closed) {
                    dialogPanel = null;
                    stateCode = 0;
                    itemIconSheet = null;
                    numberImage = null;
                    panelBackground = null;
                    manImages = null;
                    boxImage = null;
                    slotCursorImage = null;
                }
                break;

            case 15:
                if (statusMenu != null && statusMenu.closed) {
                    statusMenu = null;
                    faceImage = null;
                    roleStateImage = null;
                    numberImage = null;
                    faceBackImage = null;
                    roleStateImage2 = null;
                    roleStateImage3 = null;
                    barBackImage = null;
                    barFillImage = null;
                }
                if (equipMenu != null && equipMenu.closed) {
                    skillImages = null;
                    equipMenu = null;
                    equipIconSheet = null;
                    boxImage = null;
                    slotCursorImage = null;
                    boxFrameImages = null;
                }
                if (itemMenu != null && itemMenu.closed) {
                    itemMenu = null;
                    itemIconSheet = null;
                    boxImage = null;
                    boxFrameImages = null;
                }
                if (skillMenu != null && skillMenu.closed) {
                    skillMenu = null;
                }
                if (taskMenu != null && taskMenu.closed) {
                    taskMenu = null;
                }

        }
    }


    public void drawHint() {
        if (hintText != null) {
            graphics.setClip(0, 0, screenWidth, 80);
            drawOutlinedText(hintText, screenWidth - 40 - font.stringWidth(hintText), 4, 0, 16776960);
        }
    }


    public void showMessage(String message) {
        this.messageY = -(this.fontHeight + 6);
        this.messageSpeed = 5;
        this.messageState = 0;
        this.messageText = message;

        this.messageDirection = 1;
        this.messageShowing = true;
    }


    public void drawMessage() {
        if (this.messageShowing) {
            drawFrame(diaRectImages, 0, this.messageY, screenWidth, this.fontHeight + 6);

            if (this.messageDirection > 0 && this.messageState == 0 && this.messageY >= 0) {

                this.messageY = 0;
                this.isGameOver = true;

                this.messageX = screenWidth;
                this.messageState = 1;
                this.messageLoops = 0;
            }
            if ((this.messageDirection > 0 && this.messageY < 0) || (this.messageDirection < 0 && this.messageY > -(this.fontHeight + 6))) {

                this.messageY += this.messageDirection * this.messageSpeed;
            }
            graphics.setClip(0, 0, screenWidth, this.fontHeight + 6);

            graphics.setColor(16776960);

            graphics.drawString("消息：", 4, this.messageY + 3, Graphics.TOP | Graphics.LEFT);


            if (this.messageState >= 1) {
                this.messageX -= 3;
                graphics.setClip(font.stringWidth("消息："), 3, screenWidth - font
                        .stringWidth("消息：") - 4, this.fontHeight + 6);
                graphics.setColor(16777215);
                graphics.drawString(this.messageText, this.messageX, this.messageY + 3, Graphics.TOP | Graphics.LEFT);
                if (this.messageX < -font.stringWidth(this.messageText) - (screenWidth - font
                        .stringWidth("消息：") - 4)) {
                    this.messageLoops++;

                    this.messageX = screenWidth;
                    if (this.messageLoops >= 1) {
                        this.messageState = 0;
                        this.messageDirection = -1;
                    }
                }
            }
            if (this.messageDirection < 0 && this.messageY <= -(this.fontHeight + 6)) {
                hideMessage();
            }
        }
    }


    /**
     * Clearing messageShowing stops drawMessage from drawing anything. The gc call is only a request to
     * the VM.
     */
    public void hideMessage() {
        this.messageShowing = false;
        System.gc();
    }

   public static final String[] levelUpMessages = new String[]{"等级未达到，不可以升级", "可以升级"};
   public static Image[] hpImages;
   public static Image minimapImage;
   public static Image[] cellImages;
   public static Image itemImage;
   public static Image[] hudImages;
   public int mapColumns;
   public int tileHeight;
   public int blockedReason;
   public boolean collided;
   public boolean enemyHit;
   public int lastGridPos;
   public boolean showSpellWarning;
      //法术警告
   public boolean itemMissing;
     //背包里没有该道具
   public int spellWarningTimer;
   public int itemWarningTimer;
   public byte failReason = 0;

   public void drawMinimap() {
      graphics.setClip(screenWidth - minimapImage.getWidth(), 4, minimapImage.getWidth(), minimapImage.getHeight());
      graphics.drawImage(minimapImage, screenWidth - minimapImage.getWidth(), 4, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(65280);
      int markerX = 20 * player.x / (this.mapColumns * this.tileWidth);
      int markerY = 20 * player.y / (this.mapRows * this.tileHeight);
      switch(player.facing) {
      case 5:
         graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + markerX - 2, 10 + markerY - 2, screenWidth - minimapImage.getWidth() + 7 + markerX + 2, 10 + markerY, screenWidth - minimapImage.getWidth() + 7 + markerX, 10 + markerY + 2);
         return;
      case 6:
         graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + markerX + 2, 10 + markerY - 2, screenWidth - minimapImage.getWidth() + 7 + markerX - 2, 10 + markerY, screenWidth - minimapImage.getWidth() + 7 + markerX, 10 + markerY + 2);
         return;
      case 7:
         graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + markerX - 2, 10 + markerY + 2, screenWidth - minimapImage.getWidth() + 7 + markerX + 2, 10 + markerY, screenWidth - minimapImage.getWidth() + 7 + markerX, 10 + markerY - 2);
         return;
      case 8:
         graphics.fillTriangle(screenWidth - minimapImage.getWidth() + 7 + markerX + 2, 10 + markerY + 2, screenWidth - minimapImage.getWidth() + 7 + markerX, 10 + markerY - 2, screenWidth - minimapImage.getWidth() + 7 + markerX - 2, 10 + markerY);
      default:
      }
   }

   public void drawItemWarning() {
      if (this.itemMissing && !this.showSpellWarning) {
         ++this.itemWarningTimer;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16711680);
         graphics.drawString("该物品数量为0", screenWidth / 2, (screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
         if (this.itemWarningTimer > 20) {
            this.itemMissing = false;
         }
      }

   }

   public void drawSpellWarning() {
      if (this.showSpellWarning && !this.itemMissing) {
         ++this.spellWarningTimer;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16711680);
         graphics.drawString(spellErrors[this.failReason], (screenWidth - font.stringWidth(spellErrors[this.failReason])) / 2, (screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
         if (this.spellWarningTimer > 20) {
            this.showSpellWarning = false;
         }
      }

   }

   public void drawItemColumn() {
      int columnX = screenWidth - 18;
      int columnY = 40;
      int cellWidth = 16;
      int cellHeight = 16;
      int labelX = columnX - this.itemLabelWidth;
      // selectedItem picks the row counted from the bottom; tick 0 gives y = 40 + 7 * 16 + 1 =
      // 153.
      int labelY = columnY + (8 - 1 - this.selectedItem) * cellHeight + 1;
      // slide in, hold for a while, then slide back out
      switch(itemLabelPhase) {
      case 0:
         this.itemLabelX -= 8;
         if (this.itemLabelX < labelX) {
            this.itemLabelX = labelX;
            itemLabelPhase = 1;
         }
         break;
      case 1:
         itemLabelTimer++;
         if (itemLabelTimer > 20) {
            itemLabelPhase = 2;
         }
         break;
      case 2:
         this.itemLabelX += 8;
         if (this.itemLabelX > labelX + this.itemLabelWidth + 5) {
            this.itemLabelX = labelX + this.itemLabelWidth + 5;
         }
      }

      if (itemLabelPhase == 2 && this.itemLabelX == labelX + this.itemLabelWidth + 5) {
         this.itemLabelX += 16;
      }

      if (this.itemLabelX != labelX + this.itemLabelWidth + 21) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16776960);
         graphics.fillRoundRect(this.itemLabelX, labelY, this.itemLabelWidth, fontHeight, 2, 4);
         graphics.setColor(0);
         graphics.drawString(itemNames[this.selectedItem][0], this.itemLabelX + 5, labelY, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(12820074);
         graphics.drawRect(columnX + this.itemLabelX - labelX, columnY, cellWidth + 3, cellHeight * 8 + 3);
         graphics.setColor(5392431);
         graphics.drawRect(columnX + 1 + this.itemLabelX - labelX, columnY + 1, cellWidth + 1, cellHeight * 8 + 1);
         graphics.drawImage(itemImage, columnX + 1 + this.itemLabelX - labelX, columnY + 1, Graphics.TOP | Graphics.LEFT);

         // cover every row whose item id is not found in the inventory
         for(int itemId = 1; itemId <= 8; ++itemId) {
            for(int slot = 0; slot < 36 && inventorySlots[slot] != itemId; ++slot) {
               if (slot == 35) {
                  graphics.drawImage(cellImages[1], columnX + 1 + this.itemLabelX - labelX, columnY + (8 - itemId) * cellHeight + 1, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         this.drawAnimatedBorder(columnX + 1 + this.itemLabelX - labelX, labelY, cellWidth, cellHeight);
      }
   }

   public void drawSpellColumn() {
      int columnX = 0;
      int columnY = 40;
      int cellWidth = 16;
      int cellHeight = 16;
      int labelX = columnX + 4 + cellWidth;
      int labelY = columnY + (8 - 1 - this.selectedSpell) * cellHeight + 1;
      // Mirror of drawItemColumn: slides in from the left edge to labelX = 20 and back out.
      switch(spellLabelPhase) {
      case 0:
         this.spellLabelX += 8;
         if (this.spellLabelX > labelX) {
            this.spellLabelX = labelX;
            spellLabelPhase = 1;
         }
         break;
      case 1:
         spellLabelTimer++;
         if (this.spellLabelTimer > 20) {
            spellLabelPhase = 2;
         }
         break;
      case 2:
         this.spellLabelX -= 8;
         if (this.spellLabelX < labelX - this.labelWidth - 5) {
            this.spellLabelX = labelX - this.labelWidth - 5;
         }
      }

      if (spellLabelPhase == 2 && this.spellLabelX == labelX - this.labelWidth - 5) {
         this.spellLabelX -= 16;
      }

      if (this.spellLabelX != labelX - this.labelWidth - 21) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16776960);
         graphics.fillRoundRect(this.spellLabelX, labelY, this.labelWidth, fontHeight, 2, 4);
         graphics.setColor(0);
         graphics.drawString(spellTable[this.selectedSpell][0] + this.skillLevels[this.selectedSpell] + "级", this.spellLabelX + 5, labelY, Graphics.TOP | Graphics.LEFT);
         graphics.setColor(12820074);
         graphics.drawRect(columnX - 20 + this.spellLabelX, columnY, cellWidth + 3, cellHeight * 8 + 3);
         graphics.setColor(5392431);
         graphics.drawRect(columnX + 1 - 20 + this.spellLabelX, columnY + 1, cellWidth + 1, cellHeight * 8 + 1);
         graphics.drawImage(cellImages[0], columnX + 1 - 20 + this.spellLabelX, columnY + 1, Graphics.TOP | Graphics.LEFT);

         for(int row = 7; row >= 0; --row) {
            // Only the bottom skillsLearned rows stay uncovered; skillsLearned 3 covers rows 0 to 4.
            if (row < 8 - this.skillsLearned) {
               graphics.drawImage(cellImages[1], columnX + 1 - 20 + this.spellLabelX, columnY + row * cellHeight + 1, Graphics.TOP | Graphics.LEFT);
            }
         }

         this.drawAnimatedBorder(columnX + 1 - 20 + this.spellLabelX, labelY, cellWidth, cellHeight);
      }
   }

   public void drawStatusBars() {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(hudImages[2], 0, 5, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(6, 8, hudImages[0].getWidth() / 3, 8 + hudImages[0].getHeight());
      graphics.drawImage(hudImages[0], 6 + ((player.hp - 9) / (player.maxHp / 3) - 2) * hudImages[0].getWidth() / 3, 8, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(31, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (player.maxHp - player.hp) / player.maxHp);
      // low health makes the bar blink
      if (player.hp < player.maxHp / 3 && frameCounter % 4 > 1) {
         graphics.setClip(31, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (player.maxHp - 0) / player.maxHp);
      }

      graphics.drawImage(hudImages[3], 31, 8, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(43, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (player.maxMana - player.mp) / player.maxMana);
      graphics.drawImage(hudImages[3], 43, 8, Graphics.TOP | Graphics.LEFT);
      // player.rage is taken as 0..100.
      graphics.setClip(54, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (100 - player.rage) / 100);
      graphics.drawImage(hudImages[3], 54, 8, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   public void drawPauseMenu(int x, int y) {
      this.drawFrame(listFrameImages, x, y, panelWidth, panelHeight);
      graphics.setClip(x, y, panelWidth, panelHeight);

      for(int index = 0; index < pauseMenuItems.length; ++index) {
         graphics.setColor(16776960);
         String label = pauseMenuItems[index];
         // The sound row shows its on or off state except when screenType is 3.
         if (screenType != 3 && index == 1) {
            label = pauseMenuItems[index] + onOffLabels[soundSetting];
         }

         if (index == this.menuCursor) {
            drawOutlinedText(label, x + 9, y + 10 + index * fontHeight, 16711680, 16776960);
         } else {
            graphics.drawString(label, x + 9, y + 10 + index * fontHeight, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   public int findPortalIndex(int gridPos) {
      for(int index = 0; index < this.portalIds.length; ++index) {
         if (gridPos == this.portalIds[index] && this.scriptNames[index] != null) {
            return index;
         }
      }

      return -1;
   }

   public void handleAction(int action) {
      if (this.canMove) {
         if (player.actionState != 1 && player.actionState != 2 && player.actionState != 3) {
            player.actionState = 0;
            player.setAction(action);
            this.lastTouchedId = -1;
            // Grid cell of the hitbox centre as row * mapColumns + column; with 16 px tiles and
            // mapColumns 40, a centre at (100, 50) is row 3, column 6, cell 126.
            int gridPos = (player.y + player.hitOffsetY + player.hitHeight / 2) / this.tileHeight * this.mapColumns + (player.x + player.hitOffsetX + player.hitWidth / 2) / this.tileWidth;
            int portalIndex = this.findPortalIndex(gridPos);
            // A portal fires only when the cell differs from the last recorded one and scriptState
            // is 5.
            if (portalIndex != -1 && this.lastGridPos != gridPos && scriptState == 5) {
               loadScript(mainPack, "/" + this.scriptNames[portalIndex]);
               return;
            }

            this.lastGridPos = gridPos;
            byte savedFacing = player.facing;

            for(int index = 0; index < player.stepQueue.length; ++index) {
               player.face(player.stepQueue[index]);
               if (this.canMoveTo(player)) {
                  this.movePlayer(player.stepQueue[index]);
               }
            }

            player.setAction(savedFacing);
         }
      } else {
         if (scriptState == 5 && this.currentPackName.equals("/0.pak") && this.currentScript.equals("/01.s") && !this.firstRun && !this.itemHintShown) {
            player.statusMessage = "请使用物品";
         }

         // Checked after the item hint, so when skillsLearned is 1 this hint replaces it.
         if (scriptState == 5 && this.currentPackName.equals("/0.pak") && this.currentScript.equals("/01.s") && !this.firstRun && this.skillsLearned == 1) {
            player.statusMessage = "请使用法术";
         }

         if (player.statusTimer >= 20) {
            player.statusTimer = 0;
         }
      }

   }

   // Turns the held direction keys into a direction: up, right, left and down walk the
   // diagonals 5 (u_l), 6 (u_r), 7 (d_l) and 8 (d_r)
   public void updatePlayer() {
      if (this.walkUp && this.walkLeft) {
         this.handleAction(5);
      } else if (this.walkUp && this.walkRight) {
         this.handleAction(6);
      } else if (this.walkDown && this.walkLeft) {
         this.handleAction(7);
      } else if (this.walkDown && this.walkRight) {
         this.handleAction(8);
      }
   }

   // Moves an enemy toward the player until its swing can land, then swings; kinds 8-12 also shoot
   public void chaseActor(Actor actor) {
      if (actor.dead || actor.actionState != 0) {
         return;
      }
      int dx = player.x - actor.x;
      int dy = player.y - actor.y;
      // the box's centre is a swing point of every diagonal facing
      if (player.containsPoint(actor.x + actor.width / 2, actor.y + actor.height / 2)) {
         // melee hits need a diagonal facing
         actor.setAction(dy < 0 ? (dx < 0 ? 5 : 6) : (dx < 0 ? 7 : 8));
         if (frameCounter % 16 == 0) {
            actor.setAttack((byte) 1);
         }
         return;
      }
      if (actor.kind >= 8 && actor.kind <= 12 && (random.nextInt() >>> 1) % 40 == 0) {
         this.spawnMonsterEffect(actor);
      }
      this.setDirection(actor, (byte) (Math.abs(dx) > 2 * Math.abs(dy) ? (dx < 0 ? 3 : 4) : (dy < 0 ? 1 : 2)));
      if (this.canMoveTo(actor)) {
         this.stepEntity(actor);
      }
   }

   public boolean canMoveTo(Actor actor) {
      this.blockedReason = -1;
      this.collided = false;
      this.enemyHit = false;
      int hitX = actor.x + actor.hitOffsetX;
      int hitY = actor.y + actor.hitOffsetY;
      int nextX = actor.x;
      int nextY = actor.y;
      // project the position one step ahead in the facing direction
      switch(actor.facing) {
      case 1:
         hitY -= actor.moveSpeed;
         nextY -= actor.moveSpeed;
         break;
      case 2:
         hitY += actor.moveSpeed;
         nextY += actor.moveSpeed;
         break;
      case 3:
         hitX -= 2 * actor.moveSpeed;
         nextX -= 2 * actor.moveSpeed;
         break;
      case 4:
         hitX += 2 * actor.moveSpeed;
         nextX += 2 * actor.moveSpeed;
         break;
      default:
         break;
      }

      if (nextX >= 0 && nextY >= 0 && nextX + actor.width < this.mapColumns * this.tileWidth && nextY + actor.height < this.mapRows * this.tileHeight) {
         this.blockedReason = 0;
         if (!this.isWalkable((hitX + actor.hitWidth / 2) / this.tileWidth, hitY / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable((hitX + actor.hitWidth / 2) / this.tileWidth, (hitY + actor.hitHeight) / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable(hitX / this.tileWidth, (hitY + actor.hitHeight / 2) / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable((hitX + actor.hitWidth) / this.tileWidth, (hitY + actor.hitHeight / 2) / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable(hitX / this.tileWidth, hitY / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable((hitX + actor.hitWidth) / this.tileWidth, hitY / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable((hitX + actor.hitWidth) / this.tileWidth, (hitY + actor.hitHeight) / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable(hitX / this.tileWidth, (hitY + actor.hitHeight) / this.tileHeight)) {
            this.collided = true;
            return false;
         } else if (!this.isWalkable((hitX + actor.hitWidth / 2) / this.tileWidth, (hitY + actor.hitHeight / 2) / this.tileHeight)) {
            this.collided = true;
            return false;
         } else {
            boolean free = true;

            for(int index = 0; index < actorCount; ++index) {
               if (!actors[index].dead && this.isOnScreen(actors[index])) {
                  int tileDistX = Math.abs(actors[index].x - actor.x) / this.tileWidth;
                  int tileDistY = Math.abs(actors[index].y - actor.y) / this.tileHeight;
                  if (actors[index].id != actor.id && tileDistX < 2 && tileDistY < 2) {
                     if (actors[index].containsPoint(hitX, hitY)) {
                        free = false;
                     } else if (actors[index].containsPoint(hitX + actor.hitWidth, hitY)) {
                        free = false;
                     } else if (actors[index].containsPoint(hitX, hitY + actor.hitHeight)) {
                        free = false;
                     } else if (actors[index].containsPoint(hitX + actor.hitWidth, hitY + actor.hitHeight)) {
                        free = false;
                     } else if (actors[index].containsPoint(hitX + actor.hitWidth / 2, hitY + actor.hitHeight / 2)) {
                        free = false;
                     }

                     if (!free) {
                        if (actor.kind == 0 && actors[index].hp > 0) {
                           this.lastTouchedId = actors[index].id;
                           loadScript(mainPack, actors[index].scriptName);
                        } else if (actor.kind != 0 && index == 0 && actor.hp > 0) {
                           this.enemyHit = true;
                           this.lastTouchedId = actor.id;
                        }
                     }
                  }
               }
            }

            return true;
         }
      } else {
         if (actor.id == 0) {
            this.lastTouchedId = -1;
         }

         return false;
      }
   }

   public void setDirection(Actor actor, byte direction) {
      switch(direction) {
      case 1:
         actor.setAction(1);
         break;
      case 2:
         actor.setAction(2);
         break;
      case 3:
         actor.setAction(3);
         break;
      case 4:
         actor.setAction(4);
      }

   }

   public void stepEntity(Actor actor) {
      if (actor != null) {
         if (actor.moving) {
            switch(actor.facing) {
            case 1:
               actor.y -= actor.moveSpeed;
               break;
            case 2:
               actor.y += actor.moveSpeed;
               break;
            case 3:
               actor.x -= 2 * actor.moveSpeed;
               break;
            case 4:
               actor.x += 2 * actor.moveSpeed;
            }

         }
      }
   }

   public boolean isWalkable(int column, int row) {
      return column >= 0 && column < this.mapColumns && row >= 0 && row < this.mapRows && this.tileFlags[column][row] > 0 && this.attributeLayer[column][row] >= 0;
   }

   public boolean isOnScreen(Actor actor) {
      return actor.x + actor.width > -this.baseX && actor.y + actor.height > -this.baseY && actor.x < -this.baseX + screenWidth && actor.y < -this.baseY + screenHeight;
   }

   public boolean isDirectionClear(int direction) {
      int centerX = player.screenX + player.width / 2;
      int centerY = player.screenY + player.height / 2;
      int halfWidth = screenWidth / 2;
      int halfHeight = screenHeight / 2;
      if (direction == 4) {
         return centerX >= halfWidth;
      } else if (direction == 3) {
         return centerX <= halfWidth;
      } else if (direction == 2) {
         return centerY >= halfHeight;
      } else {
         return direction == 1 ? centerY <= halfHeight : true;
      }
   }

   public Actor findEntityById(int id) {
      if (id < 0) {
         return null;
      } else {
         for(int index = 0; index < actorCount; ++index) {
            if (actors[index].id == id) {
               return actors[index];
            }
         }

         return null;
      }
   }

   public Actor findEntityByName(String name) {
      if (name == null) {
         return null;
      } else {
         for(int index = 0; index < actorCount; ++index) {
            if (actors[index].name.compareTo(name) == 0) {
               return actors[index];
            }
         }

         return null;
      }
   }

   public boolean scrollMap(int direction, int step) {
      switch(direction) {
      case 2:
         if (this.baseY - step > screenHeight - this.mapRows * this.tileHeight - step) {
            this.baseY -= step;
            if (this.baseY < screenHeight - this.mapRows * this.tileHeight) {
               this.baseY = screenHeight - this.mapRows * this.tileHeight;
            }

            return true;
         }

         return false;
      case 1:
         if (this.baseY < 0) {
            this.baseY += step;
            if (this.baseY > 0) {
               this.baseY = 0;
            }

            return true;
         }

         return false;
      case 4:
         if (this.baseX - 2 * step > screenWidth - this.mapColumns * this.tileWidth - 2 * step) {
            this.baseX -= 2 * step;
            if (this.baseX < screenWidth - this.mapColumns * this.tileWidth) {
               this.baseX = screenWidth - this.mapColumns * this.tileWidth;
            }

            return true;
         }

         return false;
      case 3:
         if (this.baseX < 0) {
            this.baseX += 2 * step;
            if (this.baseX > 0) {
               this.baseX = 0;
            }

            return true;
         }

         return false;
      default:
         return true;
      }
   }

   private void movePlayer(int direction) {
      // scroll the map while the player is centered, otherwise move the player on screen
      if (this.isDirectionClear(direction)) {
         if (this.scrollMap(direction, player.moveSpeed)) {
            player.walk(direction);
         } else {
            player.clampMove(direction, 0, 0, screenWidth, screenHeight);
         }
      } else {
         player.clampMove(direction, 0, 0, screenWidth, screenHeight);
      }

   }

   public void initScroll(int tileX, int tileY) {
      this.baseY = 0;
      this.baseX = 0;
      player.resetMotion();

      for(int offset = 0; offset < tileX * this.tileWidth + (this.tileWidth >> 1); offset += 2 * player.moveSpeed) {
         this.movePlayer(4);
      }

      for(int offset = 0; offset < tileY * this.tileHeight + (this.tileHeight >> 1); offset += player.moveSpeed) {
         this.movePlayer(2);
      }

   }

   public void clearWorld(boolean clearPlayer) {
      if (clearPlayer) {
         player = null;
      }

      for(int index = 0; index < actorCount; ++index) {
         actors[index] = null;
      }

      for(int index = 0; index < effectCount; ++index) {
         effects[index] = null;
      }

      actorCount = 0;
      effectCount = 0;
      attackImage = null;
      backgroundImage = null;
      deadImage = null;
      numberImage = null;
      diaRectImages = null;
      this.mapName = null;
      listFrameImages = null;
      this.tilesetImage = null;
      tileImages = null;
      this.viewBuffer = null;
      faceImage = null;
      roleStateImage = null;
      faceBackImage = null;
      listIcons = null;
      cursorImage = null;
      clearImageCache();
      this.attributeLayer = null;
      this.tileFlags = null;
      commonPack = null;
      System.gc();
   }

   public Actor spawnEntity(int type, int action, int tileX, int tileY, String scriptName, String title) {
      // reuse an existing actor of the same type at the same spot
      for(int index = 0; index < actorCount; ++index) {
         if (actors[index].kind == type && actors[index].x == tileX * this.tileWidth - actors[index].width / 2 && actors[index].y == tileY * this.tileHeight - actors[index].height / 2) {
            return actors[index];
         }

         if (actors[index + 1] == null) {
            break;
         }
      }

      // lastActorId serves as the id counter, so ids start at 1 and never repeat within a run.
      ++this.lastActorId;
      Actor actor = new Actor(type, this.lastActorId);
      actor.setAction(action);
      actor.x = tileX * this.tileWidth - actor.width / 2;
      actor.y = tileY * this.tileHeight - actor.height / 2;
      actor.scriptName = scriptName;
      actor.title = title;
      actors[actorCount] = actor;
      ++actorCount;
      if (type == 20) {
         actor.targetKey = this.lastActorId;
         this.spawnEntity(23, 6, tileX, tileY, "", "");
      }

      if (type == 23) {
         // The type 23 spawn raised lastActorId once, so lastActorId - 1 is the id of the type 20
         // actor that spawned it.
         actor.key = this.lastActorId - 1;
         actor.x += random.nextInt() % 5;
         actor.y += random.nextInt() % 5;
      }

      return actor;
   }

  public static byte Difficulty;
  public boolean needsInit = true;
  public int[] slotXs = { 60, 60, 60, 60, 55, 94, 133 };
  public int[] slotYs = { 20, 70, 120, 170, 230, 230, 230 };
  public int depth;
  public int[] xPositions = { 22, 23, 90, 95, 24 };
  public int[] yPositions = { 21, 102, 175, 29, 23 };
  public int[] cellX = { 51, 129, 43, 105, 167, 43, 105, 167 };
  public int[] cellY = { 70, 70, 152, 152, 152, 234, 234, 234 };
  public boolean spawnFromGrid;
  public boolean finished;
  public int savedX;
  public int savedY;

  public Actor addUnit(int type, int level, int col, int row, String enabledFlag)
  {
    // lastActorId is incremented before use, so the first actor gets 1 and each later one a larger
    // value.
    this.lastActorId += 1;
    Actor actor = new Actor(type, this.lastActorId);
    actor.setAction(level);
    actor.col = col;
    actor.row = row;
    actor.x = col * this.tileWidth - actor.width / 2;
    actor.y = row * this.tileHeight - actor.height / 2;
    if (enabledFlag.compareTo("false") == 0)
      actor.enabled = false;
    actor.scriptName = "";
    actor.title = "";
    actors[actorCount] = actor;

    actorCount += 1;
    return actor;
  }

  public void startLoading(String text)
  {
    this.loading = true;
    this.finished = false;
    this.spawnFromGrid = false;
    frameCounter = 0;
    progress = 0;
    // The image is loaded only when absent; finishLoading() clears it, so the next screen loads it
    // again.
    if (numberImage == null)
      numberImage = loadImage("/number.png");
    hintText = text;
    needsInit = false;
    mainState = 9;
  }

  public void finishLoading()
  {
    if (this.spawnFromGrid)
    {
      // spawn an entity for every grid cell whose value lies above the threshold
      for (int i = 0; i < this.mapColumns; i++)
        for (int j = 0; j < this.mapRows; j++)
          if (this.attributeLayer[i][j] > this.tileCount)
          {
            // A cell one above tileCount gives type 0; with tileCount 3, a cell value of 5 gives
            // type 1.
            int entityType = this.attributeLayer[i][j] - (this.tileCount + 1);
            int randomValue = (random.nextInt() >>> 1) / 4 + 1;
            spawnEntity(entityType, randomValue, i, j, null, null);
          }
    }
    needsInit = true;
    numberImage = null;
    commonPack = null;
    System.gc();

    if (this.continuingGame)
    {
      initScroll(this.savedTileX, this.savedTileY);
      this.continuingGame = false;
    }

    this.loading = false;
    mainState = 6;
  }

  public final void drawFrame(Image[] images, int x, int y, int width, int height)
  {
    graphics.setClip(x + 2, y + 2, width - 4, height - 4);
    graphics.setColor(4002306);
    graphics.fillRect(x, y, width, height);

    graphics.setClip(0, 0, screenWidth, screenHeight);
    int tileWidth = images[0].getWidth();
    int tileHeight = images[0].getHeight();
    if ((mainState == 8) || (this.messageShowing))
    {
      graphics.setColor(14399061);
      graphics.drawLine(x, y, x + width - 1, y);
      graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
      graphics.drawLine(x, y, x, y + height - 1);
      graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);

      graphics.setColor(7162112);
      graphics.drawLine(x, y + 1, x + width - 1, y + 1);
      graphics.drawLine(x, y + height - 2, x + width - 1, y + height - 2);
      graphics.drawLine(x + 1, y, x + 1, y + height - 1);
      graphics.drawLine(x + width - 2, y, x + width - 2, y + height - 1);
    }
    else
    {
      for (int k = 0; k < (width - 2 * tileWidth) / tileWidth + 1; k++)
      {
        graphics.drawImage(images[1], x + tileWidth + tileWidth * k, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[6], x + tileWidth + tileWidth * k, y + height - tileHeight, Graphics.TOP | Graphics.LEFT);
      }
      for (int k = 0; k < (height - 2 * tileHeight) / tileHeight + 1; k++)
      {
        graphics.drawImage(images[3], x, y + tileHeight + tileHeight * k, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[4], x + width - tileWidth, y + tileHeight + tileHeight * k, Graphics.TOP | Graphics.LEFT);
      }
    }

    // Tiles 0, 2, 5 and 7 are the top-left, top-right, bottom-left and bottom-right corners.
    graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(images[2], x + width - tileWidth, y, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(images[5], x, y + height - tileHeight, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(images[7], x + width - tileWidth, y + height - tileHeight, Graphics.TOP | Graphics.LEFT);
  }

  public void drawPanel(Image[] images, int x, int y, int width, int height)
  {
    for (int k = 0; k <= height / panelBackground.getHeight() + 1; k++)
    {
      for (int i = 0; i <= width / panelBackground.getWidth() + 1; i++)
      {
        graphics.drawImage(panelBackground, x + i * panelBackground.getWidth(), y + k * panelBackground.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }

    // top and bottom edges
    int partWidth = images[1].getWidth();
    int partHeight = images[1].getHeight() / 4;
    for (int k = 0; k < width / partWidth; k++)
    {
      graphics.setClip(x + k * partWidth, y, partWidth, partHeight);
      graphics.drawImage(images[1], x + k * partWidth, y, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(x + k * partWidth, y + height - partHeight, partWidth, partHeight);
      graphics.drawImage(images[1], x + k * partWidth, y + height - partHeight - 3 * partHeight, Graphics.TOP | Graphics.LEFT);
    }

    // left and right edges
    partWidth = images[1].getWidth() / 2;
    partHeight = images[1].getHeight() / 2;
    for (int k = 0; k < height / partHeight; k++)
    {
      graphics.setClip(x, y + k * partHeight, partWidth, partHeight);
      graphics.drawImage(images[1], x, y + k * partHeight - partHeight / 2, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(x + width - partWidth, y + k * partHeight, partWidth, partHeight);
      graphics.drawImage(images[1], x + width - partWidth - partWidth, y + k * partHeight - partHeight / 2, Graphics.TOP | Graphics.LEFT);
    }

    // corners
    partWidth = images[0].getWidth() / 2;
    partHeight = images[0].getHeight() / 2;
    graphics.setClip(x, y, partWidth, partHeight);
    graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);

    graphics.setClip(x + width - partWidth, y, partWidth, partHeight);
    graphics.drawImage(images[0], x + width - partWidth - partWidth, y, Graphics.TOP | Graphics.LEFT);

    graphics.setClip(x, y + height - partHeight, partWidth, partHeight);
    graphics.drawImage(images[0], x, y + height - partHeight - partHeight, Graphics.TOP | Graphics.LEFT);

    graphics.setClip(x + width - partWidth, y + height - partHeight, partWidth, partHeight);
    graphics.drawImage(images[0], x + width - partWidth - partWidth, y + height - partHeight - partHeight, Graphics.TOP | Graphics.LEFT);

    // The clip is still the last corner's rectangle here; each drawMenuPage case resets it before
    // drawing.
    drawMenuPage(x, y, width, height);
  }

  public void drawMenuPage(int x, int y, int width, int height)
  {
    int i = 0;
    switch (mainState)
    {
    case 16:
      graphics.setClip(0, 0, screenWidth, screenHeight);

      graphics.drawImage(faceBackImage, x + xPositions[0], y + yPositions[0], Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(faceImage, x + xPositions[4], y + yPositions[4], Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(barBackImage, x + xPositions[1] + roleStateImage.getWidth() / 2 + 5, y + yPositions[1] + 3, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(barBackImage, x + xPositions[1] + roleStateImage.getWidth() / 2 + 5, y + yPositions[1] + roleStateImage.getHeight() / 4 + 4, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(barBackImage, x + xPositions[1] + roleStateImage.getWidth() / 2 + 5, y + yPositions[1] + roleStateImage.getHeight() / 2 + 5, Graphics.TOP | Graphics.LEFT);

      // HP, MP and experience bars, drawn in 2-pixel segments
      i = 0;
      while (i <= player.hp * 47 / player.maxHp)
      {
        graphics.setClip(x + xPositions[1] + roleStateImage.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + 4, 2, 12);

        graphics.drawImage(barFillImage, x + xPositions[1] + roleStateImage.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + 4, Graphics.TOP | Graphics.LEFT);

        i += 1;
      }
      i = 0;
      while (i <= player.mp * 47 / player.maxMana)
      {
        graphics.setClip(x + xPositions[1] + roleStateImage.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + roleStateImage.getHeight() / 4 + 5, 2, 12);

        graphics.drawImage(barFillImage, x + xPositions[1] + roleStateImage.getWidth() / 2 + 4 + i * 2, y + yPositions[1] + roleStateImage.getHeight() / 4 + 5, Graphics.TOP | Graphics.LEFT);

        i += 1;
      }
      i = 0;
      while (i <= player.exp * 47 / player.expNeeded)
      {
        graphics.setClip(x + xPositions[1] + roleStateImage.getWidth() / 2 + 6 + i * 2, y + yPositions[1] + roleStateImage.getHeight() / 2 + 6, 2, 12);

        graphics.drawImage(barFillImage, x + xPositions[1] + roleStateImage.getWidth() / 2 + 2 + i * 2, y + yPositions[1] + roleStateImage.getHeight() / 2 + 6, Graphics.TOP | Graphics.LEFT);

        i += 1;
      }

      graphics.setClip(x + xPositions[1], y + yPositions[1], roleStateImage.getWidth() / 2, roleStateImage.getHeight());

      // roleStateImage holds two frames side by side; frameCounter / 2 % 2 picks the left or right
      // half, switching every second frame.
      graphics.drawImage(roleStateImage, x + xPositions[1] - frameCounter / 2 % 2 * roleStateImage.getWidth() / 2, y + yPositions[1], Graphics.TOP | Graphics.LEFT);

      graphics.setClip(x + xPositions[2], yPositions[2], roleStateImage2.getWidth() / 2, y + roleStateImage2.getHeight());

      graphics.drawImage(roleStateImage2, x + xPositions[2] - frameCounter / 2 % 2 * roleStateImage2.getWidth() / 2, y + yPositions[2], Graphics.TOP | Graphics.LEFT);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawString("" + player.hp + "/" + player.maxHp, screenWidth / 2 - 20, y + yPositions[1] + 2, Graphics.TOP | Graphics.LEFT);

      graphics.drawString("" + player.mp + "/" + player.maxMana, screenWidth / 2 - 20, y + yPositions[1] + roleStateImage.getHeight() / 4 + 3, Graphics.TOP | Graphics.LEFT);

      graphics.drawString("" + player.exp + "/" + player.expNeeded, screenWidth / 2 - 20, y + yPositions[1] + roleStateImage.getHeight() / 2 + 4, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(roleStateImage3, x + xPositions[3], y + yPositions[3], Graphics.TOP | Graphics.LEFT);

      graphics.drawString("" + player.attack, x + xPositions[1] + roleStateImage.getWidth() / 2 + 5, y + yPositions[1] + roleStateImage.getHeight() * 3 / 4 + 5, Graphics.TOP | Graphics.LEFT);

      graphics.drawString("" + player.defense, x + xPositions[2] + roleStateImage2.getWidth() / 2 + 5, y + yPositions[1] + roleStateImage.getHeight() * 3 / 4 + 5, Graphics.TOP | Graphics.LEFT);

      graphics.drawString("" + player.level, x + xPositions[3] + 5, y + yPositions[3] + 39, Graphics.TOP | Graphics.LEFT);
      break;
    case 17:
    case 18:
    case 30:
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int barWidth = 70 + boxFrameImages[2].getWidth();
      int barHeight = boxFrameImages[2].getHeight();
      int barX = (screenWidth - barWidth) / 2;
      int barY = y + slotYs[(slotYs.length - 3)] + boxImage.getHeight() + 5;
      graphics.setColor(9672306);
      graphics.fillRect(barX, barY, barWidth, barHeight);
      graphics.setColor(0);
      graphics.fillRect(barX, barY + 1, barWidth, barHeight - 2);

      graphics.drawImage(boxFrameImages[2], barX + equipBagCursor * 2, barY, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(boxFrameImages[0], barX - boxFrameImages[0].getWidth(), barY - 2, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(boxFrameImages[1], barX + barWidth, barY - 2, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(manImages[1], x + 16, y + 20 + manImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(manImages[0], x + 16, y + 21 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);

      int cols = equipIconSheet.getWidth() / 24;
      int currentItem = 0;
      int drawAmount = 0;
      for (int slot = 0; slot < this.slotXs.length; slot++)
      {
        int slotX = x + this.slotXs[slot];
        int slotY = y + this.slotYs[slot];

        graphics.setClip(slotX, slotY, boxImage.getWidth(), boxImage.getWidth());

        graphics.drawImage(boxImage, slotX, slotY, Graphics.TOP | Graphics.LEFT);

        drawAmount = 0;
        // Slots 0 to 3 read wornItems and slots 4 to 6 read equipWindow[slot-4]. A value below 1
        // means the slot is empty.
        if (((slot < 4) && (wornItems[slot] >= 1)) || ((slot >= 4) && (equipWindow[(slot - 4)] >= 1)))
        {
          if ((slot < 4) && (wornItems[slot] >= 1))
            currentItem = wornItems[slot];
          else
            currentItem = equipWindow[(slot - 4)];
          int iconX = slotX + (boxImage.getWidth() - 24) / 2;
          int iconY = slotY + (boxImage.getHeight() - 24) / 2;
          graphics.setClip(iconX, iconY, 24, 24);

          graphics.drawImage(equipIconSheet, iconX - 24 * ((currentItem - 1) % cols), iconY - 24 * ((currentItem - 1) / cols), Graphics.TOP | Graphics.LEFT);

          graphics.setColor(16776960);
          if ((slot < 4) && (wornItems[slot] >= 1))
          {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            graphics.drawString(itemTable[(currentItem - 1)][1], iconX + boxImage.getWidth() + 2, iconY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      // selection cursor
      for (int slot = 0; slot < this.slotXs.length; slot++)
      {
        int slotX = x + this.slotXs[slot];
        int slotY = y + this.slotYs[slot];
        if (mainState == 17)
        {
          graphics.setClip(slotX + boxImage.getWidth() / 2 + frameCounter / 2 % 2, slotY + boxImage.getHeight() / 2 + frameCounter / 2 % 2, boxImage.getWidth(), boxImage.getHeight());

          if ((equipIndex < 4) && (slot == equipIndex))
          {
            graphics.drawImage(slotCursorImage, slotX + boxImage.getWidth() / 2 + frameCounter / 2 % 2, slotY + boxImage.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
          }
          else if ((equipIndex >= 4) && (slot == 4 + (equipBagCursor - equipWindowStart)))
          {
            graphics.drawImage(slotCursorImage, slotX + boxImage.getWidth() / 2 + frameCounter / 2 % 2, slotY + boxImage.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
          }
        }
      }

      graphics.setClip(x + 16, y + manImages[0].getHeight() + manImages[1].getHeight() + 5, 50, 30);

      drawOutlinedText(equipCategories[(equipIndex > equipCategories.length - 1 ? equipCategories.length - 1 : equipIndex)], x + 16, y + manImages[0].getHeight() + manImages[1].getHeight() + 5, 16711680, 16777215);

      break;
    }
    case 20:
    case 21:
    {
      int cols = itemIconSheet.getWidth() / 24;
      graphics.setClip(0, 0, screenWidth, screenHeight);

      int columns = 3;
      int gridX = (screenWidth - boxImage.getWidth() * columns) / 2;

      int offsetX = 0;
      int offsetY = 0;

      // scroll bar beside the grid
      int trackHeight = boxImage.getHeight() * 4 - boxFrameImages[2].getHeight() / 2;
      int trackWidth = boxFrameImages[2].getWidth() - 2;
      int trackX = x + gridX + boxImage.getWidth() * 3 + 5;
      int trackY = y + 80 + boxFrameImages[0].getHeight() / 2;
      graphics.setColor(9672306);
      graphics.fillRect(trackX, trackY, trackWidth, trackHeight);
      graphics.setColor(0);
      graphics.fillRect(trackX + 1, trackY, trackWidth - 2, trackHeight);

      // The thumb moves one step per row of three. For example, itemCursor 9 places it 3/12 of
      // the way down the track.
      graphics.drawImage(boxFrameImages[2], trackX, trackY + itemCursor / 3 * (trackHeight - boxFrameImages[1].getHeight() / 2) / 12, Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(boxFrameImages[0], trackX - 2, trackY - boxFrameImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);

      graphics.drawImage(boxFrameImages[1], trackX - 2, trackY + trackHeight, Graphics.TOP | Graphics.LEFT);

      // The grid is 12 cells, 3 columns by 4 rows, so itemWindow needs at least 12 entries. Ids
      // are 1-based into itemIconSheet, like the equipment icons.
      for (int cell = 0; cell < 12; cell++)
      {
        int cellLeft = x + gridX + boxImage.getWidth() * (cell % columns);
        int cellTop = y + 80 + boxImage.getHeight() * (cell / columns);
        graphics.setClip(cellLeft, cellTop, boxImage.getWidth(), boxImage.getHeight());

        graphics.drawImage(boxImage, cellLeft, cellTop, Graphics.TOP | Graphics.LEFT);

        if (itemWindow[cell] < 1)
          continue;
        int iconX = cellLeft + (boxImage.getWidth() - 24) / 2;
        int iconY = cellTop + (boxImage.getHeight() - 24) / 2;
        graphics.setClip(iconX, iconY, 24, 24);

        graphics.drawImage(itemIconSheet, iconX - 24 * ((itemWindow[cell] - 1) % cols), iconY - 24 * ((itemWindow[cell] - 1) / cols), Graphics.TOP | Graphics.LEFT);
      }

      for (int cell = 0; cell < 12; cell++)
      {
        int cellLeft = x + gridX + boxImage.getWidth() * (cell % columns);
        int cellTop = y + 80 + boxImage.getHeight() * (cell / columns);
        // The highlighted cell is itemCursor relative to the first visible row, and it is shown
        // only in state 20.
        if ((mainState != 20) || (itemCursor - itemTopRow * 3 != cell))
          continue;
        graphics.setClip(cellLeft + boxImage.getWidth() / 2 + frameCounter / 2 % 2, cellTop + boxImage.getHeight() / 2 + frameCounter / 2 % 2, boxImage.getWidth(), boxImage.getHeight());

        graphics.drawImage(slotCursorImage, cellLeft + boxImage.getWidth() / 2 + frameCounter / 2 % 2, cellTop + boxImage.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
      }

      break;
    }
    case 23:
    {
      int cellW = 16;
      int cellH = 16;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawString("剩余技能点：" + skillPoints, x + (screenWidth - font.stringWidth("剩余技能点：" + skillPoints)) / 2, y + screenHeight - font.getHeight() * 2, Graphics.TOP | Graphics.LEFT);

      // links between the skill cells
      graphics.setColor(16777215);
      graphics.drawLine(x + cellX[0] + cellW / 2, y + cellY[0] + cellH / 2, x + cellX[1] + cellW / 2, y + cellY[1] + cellH / 2);

      graphics.drawLine(x + cellX[1] + cellW / 2, y + cellY[1] + cellH / 2, x + cellX[2] + cellW / 2, y + cellY[2] + cellH / 2);

      graphics.drawLine(x + cellX[2] + cellW / 2, y + cellY[2] + cellH / 2, x + cellX[4] + cellW / 2, y + cellY[4] + cellH / 2);

      graphics.drawLine(x + cellX[5] + cellW / 2, y + cellY[5] + cellH / 2, x + cellX[4] + cellW / 2, y + cellY[4] + cellH / 2);

      graphics.drawLine(x + cellX[5] + cellW / 2, y + cellY[5] + cellH / 2, x + cellX[7] + cellW / 2, y + cellY[7] + cellH / 2);

      for (i = 0; i < this.cellX.length; i++)
      {
        graphics.setColor(12820074);
        graphics.drawRect(x + cellX[i] - 2, y + cellY[i] - 2, cellW + 2, cellH + 2);
        graphics.setColor(5392431);
        graphics.fillRect(x + cellX[i] - 1, y + cellY[i] - 1, cellW + 1, cellH + 1);
      }

      for (i = 0; i < this.cellX.length; i++)
      {
        graphics.setClip(x + cellX[i], y + cellY[i], cellW, cellH);
        graphics.drawImage(cellImages[0], x + cellX[i], y + cellY[i] - cellH * (this.cellX.length - 1 - i), Graphics.TOP | Graphics.LEFT);

        // cells from skillsLearned on are drawn locked
        if (i < this.skillsLearned)
          continue;
        graphics.drawImage(cellImages[1], x + cellX[i], y + cellY[i], Graphics.TOP | Graphics.LEFT);
      }

      drawAnimatedBorder(x + cellX[skillCursor] - 2, y + cellY[skillCursor] - 2, cellW + 2, cellH + 2);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      String str = spellTable[skillCursor][0] + this.skillLevels[skillCursor] + "级";
      this.labelWidth = (font.stringWidth(str) + 10);
      int labelX = x + cellX[skillCursor] + (cellW - this.labelWidth) / 2;
      int labelY = y + cellY[skillCursor] - fontHeight - 8;
      graphics.setColor(16776960);
      graphics.fillRoundRect(labelX, labelY, this.labelWidth, fontHeight + 4, 2, 4);

      graphics.setColor(0);
      graphics.drawString(str, labelX + 5, labelY + 2, Graphics.TOP | Graphics.LEFT);

      break;
    }
    case 24:
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(14211288);
      for (i = 0; i < dialogLines.length; i++)
        graphics.drawString(dialogLines[i], x + (screenWidth - 100) / 2, y + (screenHeight - (fontHeight + 5) * dialogLines.length) / 2 + i * (fontHeight + 5), Graphics.TOP | Graphics.LEFT);

      break;
    default:
      break;
    }
  }

	public int scrollSpeed = -4;

	public int borderPhase;

	/**
	 * w and h must be positive because they are divisors. Each call advances borderPhase, which
	 * shifts the gradient by one pixel. The bottom and left edges run reversed so the colour
	 * circulates around the frame.
	 */
	public void drawAnimatedBorder(int x, int y, int w, int h) {
		graphics.setClip(x, y, w + 8, h + 8);
		if (mainState != 23) {
			for (int i = 0; i < w; i++) {
				graphics.setColor(255, (255 * ((w - i + borderPhase) % w)) / w,
						0);
				graphics.fillRect(x + i, y, 1, 2);
				graphics.fillRect(x + w - 1 - i, y + h, 1, 2);
			}
			for (int i = 0; i < h; i++) {
				graphics.setColor(255, (255 * ((h - i + borderPhase) % h)) / h,
						0);
				graphics.fillRect(x + w - 1, y + i, 2, 1);
				graphics.fillRect(x, y + h - 1 - i, 2, 1);
			}
		}
		else {
			for (int i = 0; i < w; i++) {
				graphics.setColor(0, (255 * ((w - i + borderPhase) % w)) / w, 0);
				graphics.fillRect(x + i, y, 1, 2);
				graphics.fillRect(x + w - 1 - i, y + h, 1, 2);
			}
			for (int i = 0; i < h; i++) {
				graphics.setColor(0, (255 * ((h - i + borderPhase) % h)) / h, 0);
				graphics.fillRect(x + w - 1, y + i, 2, 1);
				graphics.fillRect(x, y + h - 1 - i, 2, 1);
			}
		}
		borderPhase++;
	}

	public static int readInt(byte[] b) {
		return b[0] << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
	}

	public static final int detailPanelHeight = fontHeight * 5 + 26;

	public void drawTextPanel(String[] lines, int x, int y, int w, int h) {
		if (mainState != 3) {
			drawFrame(listFrameImages, x, y, w, h);
		}
		else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		int color = graphics.getColor();
		graphics.setColor(0xD8D8D8);
		if (mainState == 3) {
			graphics.setClip(x, y + 5, w, h - 10);
			if (10 + fontHeight * lines.length > screenHeight - panelScrollY) {
				panelScrollY -= 2;
				if (10 + fontHeight * lines.length <= screenHeight
						- panelScrollY) {
					panelScrollY += 2;
				}
			}
			for (int i = 0; i < lines.length; i++) {
				graphics
						.drawString(lines[i], x + 4, y + panelScrollY + 5 + i
								* fontHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
		else {
			graphics.setClip(x + 2, y + 26, w - 4, detailPanelHeight - 26);
			if (frameCounter % 2 == 0) {
				panelScrollY += scrollSpeed;
				if (dialogLines.length * fontHeight <= detailPanelHeight - 26) {
					if (panelScrollY < -(detailPanelHeight - 26)) {
						panelScrollY -= scrollSpeed;
					}
				}
				else {
					if (panelScrollY < -(dialogLines.length * fontHeight)) {
						panelScrollY -= scrollSpeed;
					}
				}
			}
			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], x + 5, y + detailPanelHeight
						+ panelScrollY + i * fontHeight, Graphics.LEFT
						| Graphics.TOP);
			}
		}
		int pad = 0;
		graphics.setClip(x + 8, y + 4, 24, 24);
		switch (mainState) {
		case 18:
			int cols = equipIconSheet.getWidth() / 24;
			int rowIdx = equipIndex < 4 ? wornItems[equipIndex] - 1
					: equipWindow[equipBagCursor - equipWindowStart] - 1;
			graphics.drawImage(equipIconSheet, x + 8 - rowIdx % cols * 24, y + 4
					- rowIdx / cols * 24, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(x, y, w, h);
			graphics.setColor(0xFFFF00);
			graphics.drawString(itemTable[rowIdx][1], x + 8 + 24 + 10, y + 4,
					Graphics.LEFT | Graphics.TOP);
			// buttonImages[0] holds three equal frames side by side: idle, selected (buttonChoice
			// equals this side) and pressed. Shifting the image left by dx under a one-frame clip
			// at x2 - dx picks the frame.
			for (int side = 0, frameNo = equipIndex < 4 ? 1 : 0; side < 2; side++) {
				int dx = buttonChoice == side ? -buttonImages[0].getWidth() / 3
						: 0;
				if (buttonChoice == side) {
					if (equipConfirmed) {
						dx = -buttonImages[0].getWidth() * 2 / 3;
					}
				}
				int offs = w - buttonImages[0].getWidth() / 3
						- 8 * 2;
				int x2 = x + 8 + side * offs + dx;
				int y2 = y + h - buttonImages[0].getHeight() - 9;
				graphics.setClip(x2 - dx, y2, buttonImages[0].getWidth() / 3,
						buttonImages[0].getHeight());
				graphics.drawImage(buttonImages[0], x2, y2, Graphics.LEFT
						| Graphics.TOP);
				int textX = x2
						- dx
						+ (buttonImages[0].getWidth() / 3 - buttonImages[1]
								.getWidth()) / 2;
				int textY = y2 + 2;
				int labelFrame = side == 1 ? 2 : frameNo;
				graphics.setClip(textX, textY, buttonImages[1].getWidth(),
						buttonImages[1].getHeight() / 4);
				graphics.drawImage(buttonImages[1], textX, textY - labelFrame
						* buttonImages[1].getHeight() / 4, Graphics.LEFT
						| Graphics.TOP);
			}
			break;
		case 19:
			graphics.setClip(x + 6, y + 6, 24, 24);
			graphics.setColor(0x52482F);
			graphics.fillRect(x + 7, y + 7, 18, 18);
			graphics.setClip(x + 8, y + 8, 16, 16);
			graphics.drawImage(cellImages[0], x + 8, y + 8 - (7 - skillCursor)
					* 16, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(x, y, 120, detailPanelHeight);
			graphics.setColor(0xFFFF00);
			graphics.drawString(spellTable[skillCursor][0], x + 8 + 24 + 10,
					y + 8, Graphics.LEFT | Graphics.TOP);
			for (int side = 0, frameNo = 3; side < 2; side++) {
				// The left button is not drawn while skillUpgradable is 0.
				if (side == 0 && skillUpgradable == 0) {
					continue;
				}
				int dx = buttonChoice == side ? -buttonImages[0].getWidth() / 3
						: 0;
				if (buttonChoice == side) {
					if (skillConfirmed) {
						dx = -buttonImages[0].getWidth() * 2 / 3;
					}
				}
				int offs = w - buttonImages[0].getWidth() / 3
						- 8 * 2;
				int x2 = x + 8 + side * offs + dx;
				int y2 = y + h - buttonImages[0].getHeight() - 9;
				graphics.setClip(x2 - dx, y2, buttonImages[0].getWidth() / 3,
						buttonImages[0].getHeight());
				graphics.drawImage(buttonImages[0], x2, y2, Graphics.LEFT
						| Graphics.TOP);
				int textX = x2
						- dx
						+ (buttonImages[0].getWidth() / 3 - buttonImages[1]
								.getWidth()) / 2;
				int textY = y2 + 2;
				int labelFrame = side == 1 ? 2 : frameNo;
				graphics.setClip(textX, textY, buttonImages[1].getWidth(),
						buttonImages[1].getHeight() / 4);
				graphics.drawImage(buttonImages[1], textX, textY - labelFrame
						* buttonImages[1].getHeight() / 4, Graphics.LEFT
						| Graphics.TOP);
			}
			break;
		case 21:
			int itemRow = itemCursor - itemTopRow * 3;
			int itemCols = itemIconSheet.getWidth() / 24;
			itemRow = itemWindow[itemRow] - 1;
			graphics.drawImage(itemIconSheet, x + 8 - itemRow % itemCols * 24, y + 4
					- itemRow / itemCols * 24, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(x, y, w, h);
			graphics.setColor(0xFFFF00);
			graphics.drawString(itemNames[itemRow][0], x + 8 + 24 + 10, y + 4,
					Graphics.LEFT | Graphics.TOP);
			for (int side = 0; side < 2; side++) {
				int dx = buttonChoice == side ? -buttonImages[0].getWidth() / 3
						: 0;
				if (buttonChoice == side) {
					if (itemConfirmed) {
						dx = -buttonImages[0].getWidth() * 2 / 3;
					}
				}
				int offs = w - buttonImages[0].getWidth() / 3
						- 8 * 2;
				int x2 = x + 8 + side * offs + dx;
				int y2 = y + h - buttonImages[0].getHeight() - 9;
				graphics.setClip(x2 - dx, y2, buttonImages[0].getWidth() / 3,
						buttonImages[0].getHeight());
				graphics.drawImage(buttonImages[0], x2, y2, Graphics.LEFT
						| Graphics.TOP);
				int textX = x2
						- dx
						+ (buttonImages[0].getWidth() / 3 - buttonImages[1]
								.getWidth()) / 2;
				int textY = y2 + 2;
				int frameNo = 0;
				if (side == 1) {
					frameNo = 2;
				}
				graphics.setClip(textX, textY, buttonImages[1].getWidth(),
						buttonImages[1].getHeight() / 4);
				graphics.drawImage(buttonImages[1], textX, textY - frameNo
						* buttonImages[1].getHeight() / 4, Graphics.LEFT
						| Graphics.TOP);
			}
			break;
		}
		graphics.setColor(color);
	}


    public static final String[] soundOptions = { "关", "开" };

    public static String[] textLines;

    public static final int[][] levelTable = {
            {5, 15, 6, 2},
            {10, 20, 4, 6},
            {15, 25, 6, 8},
            {20, 30, 5, 10},
            {24, 35, 4, 13},
            {28, 40, 5, 15},
            {30, 45, 5, 20},
            {35, 50, 6, 30}};

    public static boolean dataReady = false;

    public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Image[] spellImages;
    public static Image[] shotImages;
    public static boolean damageDealt;   //显示底部状态栏
    public int levelUpStep = 0; //升级动画步骤
    public Image[] sparkleImages; //图片列表
    public int arcRadius;
    public int auxValue;

    /**
     * Actor 攻击检测方法
     */
    public void attackNearby(Actor actor) {
        if (actor.state != 4 && !actor.dead) {
            // 主角与第18类物体重叠时，触发该物体的 hitTimer
            if (actor.kind == 0) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].kind == 18) {
                        if (actors[i].containsPoint(actor.x, actor.y)
                                || actors[i].containsPoint(actor.x + actor.width / 4, actor.y)
                                || actors[i].containsPoint(actor.x + actor.width / 2, actor.y)
                                || actors[i].containsPoint(actor.x, actor.y + actor.height / 2)
                                || actors[i].containsPoint(actor.x + actor.width / 4, actor.y + actor.height / 2)
                                || actors[i].containsPoint(actor.x + actor.width / 2, actor.y + actor.height / 2)
                                || actors[i].containsPoint(actor.x, actor.y + actor.height * 2 / 3)
                                || actors[i].containsPoint(actor.x + actor.width / 4, actor.y + actor.height * 2 / 3)
                                || actors[i].containsPoint(actor.x + actor.width / 2, actor.y + actor.height * 2 / 3)
                                || actor.containsPoint(actors[i].x, actors[i].y)
                                || actor.containsPoint(actors[i].x + actors[i].width / 4, actors[i].y)
                                || actor.containsPoint(actors[i].x + actors[i].width / 2, actors[i].y)
                                || actor.containsPoint(actors[i].x, actors[i].y + actors[i].height / 2)
                                || actor.containsPoint(actors[i].x + actors[i].width / 4, actors[i].y + actors[i].height / 2)
                                || actor.containsPoint(actors[i].x + actors[i].width / 2, actors[i].y + actors[i].height / 2)
                                || actor.containsPoint(actors[i].x, actors[i].y + actors[i].height * 2 / 3)
                                || actor.containsPoint(actors[i].x + actors[i].width / 4, actors[i].y + actors[i].height * 2 / 3)
                                || actor.containsPoint(actors[i].x + actors[i].width / 2, actors[i].y + actors[i].height * 2 / 3)) {
                            actors[i].hitTimer = 1;
                        }
                    }
                }
            }

            // 只在 actionState 为 1、2、3 且本轮尚未造成伤害时检测
            if ((actor.actionState == 1 || actor.actionState == 2 || actor.actionState == 3) && !damageDealt) {
                // 计算攻击者的中心坐标
                int centerY = actor.y + actor.height / 2;
                int centerX = actor.x + actor.width / 2;

                // 遍历所有角色进行攻击检测
                for (int j = 0; j < actorCount; j++) {
                    if (actor.kind == 0 && actors[j].kind >= 5 && actors[j].kind <= 13 || // 主角杀怪
                            actor.kind == 0 && actors[j].kind >= 19 && actors[j].kind <= 24 && actors[j].kind!=23||
                            actor.kind >= 5) {
                        // 计算目标角色中心
                        int targetCenterY = actors[j].y + actors[j].height / 2;
                        int targetCenterX = actors[j].x + actors[j].width / 2;

                        // 如果目标未死亡、不是自己、攻击有效范围内且在屏幕上
                        if (!actors[j].dead
                                && actors[j] != actor
                                && Math.abs(centerY - targetCenterY) <= 30
                                && Math.abs(centerX - targetCenterX) <= 30
                                && isOnScreen(actors[j])) {

                            // 标记是否已处理攻击命中
                            boolean handled = false;

                            // Facings 5 and 7 have no break, so a hit found by the left-side points
                            // is followed by the right-side test for the same target, and both
                            // tests can apply a hit.
                            switch (actor.facing) {
                                // 5、7 先检测左半边，之后继续执行 6、8 的检测
                                case 5: case 7: {
                                    if (actors[j].containsPoint(actor.x, actor.y) ||
                                            actors[j].containsPoint(actor.x + actor.width / 4, actor.y) ||
                                            actors[j].containsPoint(actor.x + actor.width / 2, actor.y) ||
                                            actors[j].containsPoint(actor.x, actor.y + actor.height / 2) ||
                                            actors[j].containsPoint(actor.x + actor.width / 4, actor.y + actor.height / 2) ||
                                            actors[j].containsPoint(actor.x + actor.width / 2, actor.y + actor.height / 2) ||
                                            actors[j].containsPoint(actor.x, actor.y + actor.height * 2 / 3) ||
                                            actors[j].containsPoint(actor.x + actor.width / 4, actor.y + actor.height * 2 / 3) ||
                                            actors[j].containsPoint(actor.x + actor.width / 2, actor.y + actor.height * 2 / 3)) {
                                        int damage = actor.attack - actors[j].defense; // 伤害计算
                                        if (damage <= 0) damage = (random.nextInt() >>> 1) % 5 + 3;
                                        // 被第11类敌人击中时，按其招式推动主角
                                        if (actor.kind == 11 && actors[j].kind == 0) {
                                            int cycle = frameCounter % 400;
                                            if (cycle <= 100 || cycle >= 200) {
                                                byte tempSkill = player.facing;
                                                player.setAction(actor.facing);
                                                for (int slot = 0; slot < player.stepQueue.length; slot++) {
                                                    player.face(player.stepQueue[slot]);
                                                    if (canMoveTo(player))
                                                        movePlayer(player.stepQueue[slot]);
                                                }
                                                player.setAction(tempSkill);
                                            }
                                        }
                                        // 各类怪物/物体命中逻辑
                                        switch (actors[j].kind) {
                                            case 19: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    actors[j].opened = true;
                                                    int index = Math.abs(random.nextInt()) % dropIndices.length;
                                                    addItem((byte) (dropIndices[index] + 1));
                                                    player.statusMessage = "已得到" + itemNames[dropIndices[index]][0];
                                                    if (player.statusTimer >= 20) player.statusTimer = 0;
                                                }
                                                break;
                                            }
                                            case 20: {
                                                actors[j].triggered = true;
                                                for (int k = 0; k < actorCount; k++) {
                                                    // Every actor whose key equals this actor's
                                                    // targetKey and still holds an item gives one random
                                                    // roll. It is then emptied so it cannot give twice.
                                                    if (actors[j].targetKey == actors[k].key && actors[k].hasItem) {
                                                        try {
                                                            int index = Math.abs(random.nextInt()) % dropIndices.length;
                                                            if (addItem((byte) (dropIndices[index] + 1))) {
                                                                player.statusMessage = "已得到" + itemNames[dropIndices[index]][0];
                                                            } else {
                                                                player.statusMessage = "箱子已满！";
                                                            }
                                                        } catch (Exception e) {
                                                            System.out.println("111");
                                                        }
                                                        if (player.statusTimer >= 20) player.statusTimer = 0;
                                                        actors[k].hasItem = false;
                                                        actors[k].dead = true;
                                                    }
                                                }
                                                break;
                                            }
                                            case 21: {
                                                showMessage("It's connect to xxx");
                                                break;
                                            }
                                            case 22: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    actors[j].opened = true;
                                                    int index = Math.abs(random.nextInt()) % equipDropIndices.length;
                                                    // equipDropIndices has no 7, so id 8 is never drawn from
                                                    // this table. The 15 entries give ids 1–16 except 8.
                                                    addEquipment((byte) (equipDropIndices[index] + 1));
                                                    player.statusMessage = "已得到" + itemTable[equipDropIndices[index]][1];
                                                    if (player.statusTimer >= 20) player.statusTimer = 0;
                                                }
                                                break;
                                            }
                                            case 24: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    // firewoodCount is a byte, so the count wraps from
                                                    // 127 to -128.
                                                    firewoodCount++;
                                                    actors[j].opened = true;
                                                    actors[j].state = 1;
                                                    player.statusMessage = "已得到" + firewoodCount + "个柴火";
                                                    if (player.statusTimer >= 20) player.statusTimer = 0;
                                                }
                                                break;
                                            }

                                            default: {
                                                // 普通敌人血量扣减
                                                actors[j].hp -= damage;
                                                damageDealt = true;
                                                break;
                                            }
                                        }
                                        handled = true;
                                    }
                                }
                                case 6: case 8: {
                                    if (actors[j].containsPoint(actor.x + actor.width / 2, actor.y) ||
                                            actors[j].containsPoint(actor.x + actor.width * 3 / 4, actor.y) ||
                                            actors[j].containsPoint(actor.x + actor.width, actor.y) ||
                                            actors[j].containsPoint(actor.x, actor.y + actor.height / 2) ||
                                            actors[j].containsPoint(actor.x + actor.width * 3 / 4, actor.y + actor.height / 2) ||
                                            actors[j].containsPoint(actor.x + actor.width, actor.y + actor.height / 2) ||
                                            actors[j].containsPoint(actor.x, actor.y + actor.height * 2 / 3) ||
                                            actors[j].containsPoint(actor.x + actor.width * 3 / 4, actor.y + actor.height * 2 / 3) ||
                                            actors[j].containsPoint(actor.x + actor.width, actor.y + actor.height * 2 / 3)) {
                                        int damage = actor.attack - actors[j].defense; // 伤害计算
                                        if (damage <= 0) {
                                            damage = (random.nextInt() >>> 1) % 5 + 3;
                                        }
                                        // 被第11类敌人击中时，按其招式推动主角
                                        if (actor.kind == 11 && actors[j].kind == 0) {
                                            int cycle = frameCounter % 400;
                                            if (cycle <= 100 || cycle >= 200) {
                                                byte tempSkill = player.facing;
                                                player.setAction(actor.facing);
                                                for (int slot = 0; slot < player.stepQueue.length; slot++) {
                                                    player.face(player.stepQueue[slot]);
                                                    if (canMoveTo(player))
                                                        movePlayer(player.stepQueue[slot]);
                                                }
                                                player.setAction(tempSkill);
                                            }
                                        }
                                        // 各类怪物/物体命中逻辑
                                        switch (actors[j].kind) {
                                            case 19: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    actors[j].opened = true;
                                                    int index = Math.abs(random.nextInt()) % dropIndices.length;
                                                    addItem((byte) (dropIndices[index] + 1));
                                                    player.statusMessage = "已得到" + itemNames[dropIndices[index]][0];
                                                    if (player.statusTimer >= 20) player.statusTimer = 0;
                                                }
                                                break;
                                            }
                                            case 20: {
                                                actors[j].triggered = true;
                                                for (int k = 0; k < actorCount; k++) {
                                                    if (actors[j].targetKey == actors[k].key && actors[k].hasItem) {
                                                        try {
                                                            int index = Math.abs(random.nextInt()) % dropIndices.length;
                                                            if (addItem((byte) (dropIndices[index] + 1))) {
                                                                player.statusMessage = "已得到" + itemNames[dropIndices[index]][0];
                                                            } else {
                                                                player.statusMessage = "箱子已满！";
                                                            }
                                                            if (player.statusTimer >= 20) player.statusTimer = 0;
                                                            actors[k].hasItem = false;
                                                            actors[k].dead = true;
                                                        }catch (Exception e){
                                                            System.out.println("222");
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case 21: {
                                                showMessage("It's connect to xxx");
                                                break;
                                            }
                                            case 22: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    actors[j].opened = true;
                                                    int index = Math.abs(random.nextInt()) % equipDropIndices.length;
                                                    addEquipment((byte) (equipDropIndices[index] + 1));
                                                    player.statusMessage = "已得到" + itemTable[equipDropIndices[index]][1];
                                                    if (player.statusTimer >= 20) player.statusTimer = 0;
                                                }
                                                break;
                                            }
                                            case 24: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    firewoodCount++;
                                                    actors[j].opened = true;
                                                    actors[j].state = 1;
                                                    player.statusMessage = "已得到" + firewoodCount + "个柴火";
                                                    if (player.statusTimer >= 20) player.statusTimer = 0;
                                                }
                                                break;
                                            }

                                            default: {
                                                // 普通敌人血量扣减
                                                actors[j].hp -= damage;
                                                damageDealt = true;
                                                break;
                                            }
                                        }
                                        handled = true;
                                    }
                                    break;
                                }

                            }
                                // 处理死亡逻辑
                            if (handled) {
                                // A target brought to 0 hp or below is killed.
                                if (actors[j].hp <= 0) {
                                    actors[j].hp = 0;
                                    // The player is never flagged dead here; its death is handled
                                    // through showNotice(0) below.
                                    if (actors[j].kind != 0)
                                        actors[j].dead = true;
                                    // 玩家击杀敌人时获得经验
                                    if (actor == player) {
                                        gainExperience(actors[j]);
                                    }
                                    // 玩家死亡时展示状态消息
                                    if (actors[j] == player) {
                                        showNotice(0);
                                    }
                                    // 产生死亡特效
                                    spawnDeathEffect(actors[j]);
                                    if (actors[j].kind == 10) {
                                        playEndStory();
                                    }
                                } else {
                                    // 仅记录攻击伤害
                                   actors[j].lastAttack = actor.attack;
                                    if (actors[j].hurtTimer >= 20) {
                                        actors[j].hurtTimer = 0;
                                    }
                                }
                            }
                        }
                        if (actor != player) {
                            break; // 非玩家只检测一个目标后就跳出循环
                        }
                    }
                }
            }
        }
    }

    /**
     * 玩家击杀敌人获得经验和道具掉落的逻辑
     */
    public void gainExperience(Actor enemy) {
        player.exp += enemy.attack;
        addMana(10);
        addRage(5);
        int dropChance = Math.abs(random.nextInt()) % 10;
        if (dropChance != 0 && (dropChance == 1 || dropChance == 3 || dropChance == 4)) {
            int itemIdx = Math.abs(random.nextInt()) % dropIndices.length;
            try {
                if (addItem((byte) (dropIndices[itemIdx] + 1))) {
                    player.statusMessage = "已得到" + itemNames[dropIndices[itemIdx]][0];
                }
            } catch (Exception e) {
                System.out.println("justHere");
            }
        }
        boolean leveled = false;
        if (tryLevelUp(player.level)) {
            loading = true;
            levelUpStep = 1;
            levelUpRunning = true;
            arcRadius = 0;
            sparkleImages = new Image[2];
            sparkleImages[0] = loadImage("/doc0.png");
            sparkleImages[1] = loadImage("/doc1.png");
            player.statusMessage = "升级！！！";
            showMessage("沉香升为" + player.level + "级，到下一级尚需要" + totalExpForLevel(player.level) + "点经验。");
            leveled = true;
        }
        if (dropChance <= 4 || leveled) {
            if (player.statusTimer >= 20)
                player.statusTimer = 0;
        }
    }

    public void addEffect(Effect effect) {
        boolean added = false;
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] == null) {
                effects[i] = effect;
                added = true;
                break;
            }
        }
        if (!added) {
            effects[effectCount] = effect;
            effectCount++;
        }
    }

    public void spawnMonsterEffect(Actor actor) {
        // Types 0–7 do not reload shotImages, so they reuse whatever image an earlier type 8–12
        // call loaded. Types 8 and 9 share one image.
        if (actor.kind >= 0 && actor.kind <= 12) {
            int power = actor.attack;
            switch (actor.kind) {
                case 8:
                    shotImages = new Image[1];
                    shotImages[0] = loadImage("/mg8.png");
                    break;
                case 9:
                    shotImages = new Image[1];
                    shotImages[0] = loadImage("/mg8.png");
                    break;
                case 10:
                    shotImages = new Image[1];
                    shotImages[0] = loadImage("/mg0.png");
                    break;
                case 11:
                    shotImages = new Image[1];
                    shotImages[0] = loadImage("/mg1.png");
                    break;
                case 12:
                    shotImages = new Image[1];
                    shotImages[0] = loadImage("/mg7.png");
                    break;
            }
            Effect effect = new Effect(shotImages[0], actor.x, actor.y, power, actor.kind, actor.effectKey, (byte) 0, actor);
            addEffect(effect);
        }
    }

    /**
     * 使用背包中对应的道具；找不到时给出提示。
     */
    public void useItem(int itemIdx) {
        if (itemIdx >= 0 && itemIdx < 8) {
            for (int i = 0; i < 36; i++) {
                if (inventorySlots[i] == itemIdx + 1) {
                    applyEffect(itemIdx);
                    inventorySlots[i] = 0;
                    loadItemWindow(0);
                    break;
                }
                if (i == 35) {
                    itemMissing = true;
                    showSpellWarning = false;
                    itemWarningTimer = 0;
                }
            }
        }
    }
    /**
     * 施放法术，若符合条件则施放
     */
    public void castSkill(int skillIndex) {
        if (skillIndex >= 0 && skillIndex < 8) {
            if (skillLevels[skillIndex] <= 0) {
                showSpellWarning = true;
                itemMissing = false;
                spellWarningTimer = 0;
                failReason = 0;
            } else if (player.mp < levelTable[skillIndex][1]) {
                showSpellWarning = true;
                spellWarningTimer = 0;
                failReason = 1;
            } else {
                // 开场第一次施法触发演示
                if (scriptState == 5) {
                    if (currentPackName.equals("/0.pak") && currentScript.equals("/01.s")
                            && !itemHintShown && !firstRun) {
                        canMove = true;
                        player.mp = player.maxHp;
                        currentScript = "/dialogendtra.s";
                        loadScript(mainPack, currentScript);
                    }
                }
                addMana(-levelTable[skillIndex][1]);
                int effectPower = levelTable[skillIndex][0] + 3 * skillLevels[skillIndex];
                switch (skillIndex) {
                    case 0:
                        // spellImages is replaced on every cast, so it only ever holds the last
                        // skill's image. Skills 6 and 7 share mg6.png.
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg0.png");
                        break;
                    case 1:
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg1.png");
                        break;
                    case 2:
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg2.png");
                        break;
                    case 3:
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg3.png");
                        break;
                    case 4:
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg4.png");
                        break;
                    case 5:
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg5.png");
                        break;
                    case 6:
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg6.png");
                        break;
                    case 7:
                        spellImages = new Image[1];
                        spellImages[0] = loadImage("/mg6.png");
                        break;
                }
                Image img = spellImages[0];
                Effect effect = new Effect(img, player.x, player.y, effectPower, skillIndex, 0, (byte) 0, player);
                addEffect(effect);
            }
        }
    }

    /**
     * 某个角色死亡时在其位置上生成死亡特效
     */
    public void spawnDeathEffect(Actor dead) {
        Effect effect = new Effect(deadImage, dead.x, dead.y, 0, -1, dead.effectKey, (byte) 1, dead);
        addEffect(effect);
    }

    /**
     * 加载结局剧情脚本
     */
    public void playEndStory() {
        // This replaces whatever script was running.
        loadScript(mainPack, "/end.s");
    }

    public static int bgm;
    public boolean soundEnabled;
    public Player musicPlayer;

    private boolean specialMoveHit = false;
    public int specialMoveStep = 0;
    public Image[] burstImages;
    public int letterboxStep = 5;
    public int levelUpLetterboxStep = 5;
    public int arcGrowth = 20;

    public static final String[] characterNames = { "\u6c89\u9999", "\u5b59\u609f\u7a7a", "\u6ce5\u9cc5\u7cbe", "\u9ed1\u718a\u7cbe",
            "\u4eba\u9c7c\u5929\u5e08", "\u795e\u79d8\u4eba\u7269", "\u5df4\u59c6" };
    public static final String[] faceResources = { "/rFace", "/girlFace", "/snakeFace", "/bearFace", "/fishFace", "/godFace",
            "/baMuFace" };
    public boolean dialogWaiting;

    /**
     * speakerName must match an entry of characterNames exactly; the same index picks the face in
     * faceResources, so the two arrays must stay parallel.
     */
    public void startTalk(String speakerName, String text, int portraitSide) {

        int found = -1;
        for (int i = 0; i < characterNames.length; i++) {
            if (speakerName.compareTo(characterNames[i]) == 0) {
                found = i;

                break;
            }
        }
        loading = false;
        if (found == -1) return;

        this.portraitSide = portraitSide;
        pageLine = 0;
        scrollOffset = 0;
        charIndex = 0;
        dialogDone = false;
        portraitImage = loadImage(faceResources[found] + ".png");
        continueArrowImage = loadImage("/p.png");
        dialogText = wrapText(text, screenWidth - 20);
        mainState = 8;
        dialogBoxOffset = -10;
        portraitOffset = -10;
        showFaces = true;
        setScriptState((byte) 4);
    }

    /** 对话框是否显示头像 */
    public static boolean showFaces = false;

    /** 对话框文本（已换行） */
    public String[] dialogLines3;

    public void showDialog(String text, boolean flag) {
        captionLines = wrapText(text, screenWidth - 20);
        dialogWaiting = flag;
        mainState = 12;
        setScriptState((byte) 4);
    }

    /**
     * Copies a window of storage into equipWindow; start plus equipWindow.length must not pass the end
     * of equipBag.
     */
    public void loadEquipWindow(int start) {
        for (int i = 0; i < equipWindow.length; i++)
            equipWindow[i] = equipBag[start + i];
    }

    /**
     * Rows hold three items, so callers pass itemTopRow * 3 and read back at itemCursor -
     * itemTopRow * 3.
     */
    public void loadItemWindow(int start) {
        for (int i = 0; i < itemWindow.length; i++)
            itemWindow[i] = inventorySlots[start + i];
    }

    public void confirmDetail() {
        listFrameImages = null;
        buttonImages = null;
        System.gc();

        switch (mainState) {
            case 18:
                // A nonzero buttonChoice skips the action but still returns to the list state.
                if (buttonChoice == 0) {
                    int index = 0;

                    boolean stored;
                    if (equipIndex < 4) {
                        stored = storeEquipped(equipIndex);
                    } else {
                        stored = equipFromBag(equipBagCursor - equipWindowStart);
                    }
                    if (!stored) {
                        showNotice(2);
                        break;
                    }
                    mainState = 17;
                    break;
                }
                mainState = 17;
                break;

            case 19:
                if (skillUpgradable == 0) {
                    mainState = 23;
                    break;
                }
                if (buttonChoice == 0) {
                    if (skillLevels[skillCursor] == 0) {
                        if (skillPoints >= levelTable[skillCursor][3]) {
                            if (++skillLevels[skillCursor] > levelTable[skillCursor][2]) {
                                skillLevels[skillCursor] = levelTable[skillCursor][2];
                            }
                            skillPoints -= levelTable[skillCursor][3];
                            skillsLearned++;
                            if (skillsLearned > 8) skillsLearned = 8;
                            if (skillPoints < 0) skillPoints = 0;
                            mainState = 23;
                            break;
                        }
                        showNotice(-2);
                        break;
                    }
                    if (skillPoints > skillLevels[skillCursor] && skillLevels[skillCursor] < levelTable[skillCursor][2]) {
                        skillLevels[skillCursor]++;
                        skillPoints -= skillLevels[skillCursor];
                        mainState = 23;
                        break;
                    }
                    showNotice(-2);
                    break;
                }
                mainState = 23;
                break;

            case 21:
                if (buttonChoice == 0) {
                    applyEffect(itemWindow[itemCursor - itemTopRow * 3] - 1);
                    inventorySlots[itemCursor] = 0;
                    loadItemWindow(itemTopRow * 3);
                }
                mainState = 20;
                break;
        }
    }

    public boolean storeEquipped(int slot) {
        int found = 0;

        // 在背包中查找空位
        for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i] == 0) {
                equipBag[i] = wornItems[slot];
                // 如果卸下武器，重置武器标记
                if (slot == 1) player.weaponType = 0;
                found = 1;
                break;
            }
        }

        if (found != 0) {
            // 裝備卸下
            applyItemStats(wornItems[slot] - 1, -1);
            wornItems[slot] = 0;
            loadEquipWindow(equipWindowStart);
            return true;
        }
        return false;
    }

    public boolean equipFromBag(int bagIndex) {
        int slot = itemData[equipWindow[bagIndex] - 1][0];

        if (player.level >= itemData[equipWindow[bagIndex] - 1][6]) {
            if (wornItems[slot] == 0) {
                wornItems[slot] = equipWindow[bagIndex];
                equipBag[equipBagCursor] = 0;
                applyItemStats(wornItems[slot] - 1, 1);
            } else {
                byte previous = wornItems[slot];
                applyItemStats(wornItems[slot] - 1, -1);
                wornItems[slot] = equipWindow[bagIndex];
                equipBag[equipBagCursor] = previous;
                applyItemStats(wornItems[slot] - 1, 1);
            }

            // Item indexes 5 to 7 in the weapon slot set weaponType to 1 to 3; any other weapon
            // sets it to 0.
            if (slot == 1) player.weaponType = 0;
            if (slot == 1 && wornItems[slot] - 1 >= 5 && wornItems[slot] - 1 <= 7) {
                player.weaponType = wornItems[slot] - 1 - 4;
            }
            loadEquipWindow(equipWindowStart);
            return true;
        }
        return false;
    }

    public void applyItemStats(int itemIndex, int sign) {
        switch (itemData[itemIndex][0]) {
            case 0:
            case 2:
            case 3:
                player.maxHp += sign * itemData[itemIndex][1];
                player.defense += sign * itemData[itemIndex][3];
                player.innerForce += sign * itemData[itemIndex][4];
                break;

            case 1:
                player.attack += sign * itemData[itemIndex][2];
                break;
        }
    }

    public void applyEffect(int effectIndex) {

        switch (effectData[effectIndex][0]) {
            case 0:
                addHp(effectData[effectIndex][1]);
                break;
            case 1:
                addMana(effectData[effectIndex][4]);
                break;
        }
        if (scriptState == 5 && currentPackName.equals("/0.pak") && currentScript.equals("/01.s") && !firstRun) {
            itemHintShown = true;
        }
    }

    public void addHp(int amount) {

        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        } else if (player.hp < 0) {
            player.hp = 0;
        }
    }

    public void addMana(int amount) {
        player.mp += amount;
        if (player.mp > player.maxMana) {
            player.mp = player.maxMana;
        } else if (player.mp < 0) {
            player.mp = 0;
        }
    }

    public void addRage(int amount) {
        player.rage += amount;
        if (player.rage > 100) {
            player.rage = 100;
        } else if (player.rage < 0) {
            player.rage = 0;
        }
    }

    public boolean addItem(byte item) {
        for (int i = 0; i < inventorySlots.length; i++) {
            if (inventorySlots[i] == 0) {
                inventorySlots[i] = item;
                return true;
            } else if (i + 1 == inventorySlots.length) {
                inventorySlots[0] = item;
                return true;
            }
        }
        return false;
    }

    public void addEquipment(byte item) {
        for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i] == 0) {
                equipBag[i] = item;
                break;
            } else if (i + 1 == equipBag.length) {
                for (int j = 0; j < equipBag.length; j++) {
                    if (j + 1 == equipBag.length) {
                        equipBag[j] = item;
                        break;
                    } else equipBag[j] = equipBag[j + 1];
                }
            }
        }
    }

    public int totalExpForLevel(int level) {

        int total = 0;

        for (int k = 1; k < level; k++) {
            total += 20 + level / 10 * 100 + (level - level / 10 * 10) * (10 + level / 10 * 10);
        }

        return total;
    }

    public boolean tryLevelUp(int lvl) {
        player.expNeeded = totalExpForLevel(player.level); // 计算升级所需经验
        if (player.exp >= player.expNeeded) {
            player.level++;
            player.expNeeded = totalExpForLevel(player.level);
            skillPoints += 4;
            byte[] saved = new byte[4];
            for (int i = 0; i < 4; i++) {
                saved[i] = wornItems[i];
                if (wornItems[i] > 0) {
                    applyItemStats(wornItems[i] - 1, -1);
                } // 卸下加成以便重新计算
            }
            player.maxHp += 20 + lvl * 20 / 10; // 升级增加最大HP
            player.maxMana += 10 + lvl * 10 / 10; // 升级增加最大MP
            player.attack++; // 升级增加攻击力
            player.defense++; // 升级增加防御力
            player.hp = player.maxHp;
            player.mp = player.maxMana;

            for (int i = 0; i < 4; i++) {
                if (saved[i] > 0) applyItemStats(saved[i] - 1, 1);
            } // 重新装备装备
            return true;
        }
        return false;
    }

    public void beginSpecialMove() {
        loading = true;
        specialMoveRunning = true;
        player.facing = 4;
        player.frame = 0x2;
        digitTimer = 0;
        specialMoveStep = 0;
        arcRadius = 0;
        digitIndex = 0;
        typedDigits[3] = -1;
        typedDigits[2] = -1;
        typedDigits[1] = -1;
        typedDigits[0] = -1;

        for (int i = 0; i < 4; i++) {
            specialDigits[i] = (byte) (Math.abs(random.nextInt()) % 10);
        }

        letterboxHeight = 0;
        burstImages = new Image[1];

        burstImages[0] = loadImage("/mg9.png");
    }

    public void updateSpecialMove() {

        if (specialMoveRunning) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (specialMoveStep == 0) {
                // Fades in up to 40 before the digit check starts; digitTimer then counts up to 80
                // as a time limit.
                if (letterboxHeight < 40) letterboxHeight += letterboxStep;
                if (letterboxHeight >= 40) {
                    awaitingDigits = true;
                    if (digitTimer < 80) {
                        digitTimer++;
                    } else {
                        endSpecialMove();
                    }

                    if (typedDigits[digitIndex] == specialDigits[digitIndex]) {
                        digitIndex++;
                        if (digitIndex > 3) {
                            specialMoveStep = 1;
                            // specialMoveHit is set only when all four slots matched; endSpecialMove deals
                            // damage only when it is set.
                            specialMoveHit = true;
                            digitIndex = 0;
                        }
                    } else if ((digitIndex == 0 && typedDigits[digitIndex] != -1)
                            || (typedDigits[digitIndex] != specialDigits[digitIndex]
                                    && typedDigits[digitIndex] != -1)) {
                        endSpecialMove();
                    }
                }
            } else {
                graphics.setColor(0xffFFFF);

                if (specialMoveStep == 1) {
                    if (arcRadius >= screenHeight / 2) {
                        specialMoveStep = 2;
                    } else {
                        arcRadius += arcGrowth;
                        graphics.drawArc(
                                player.x + baseX + player.width / 2 - arcRadius / 2,
                                player.y + baseY + player.height / 2 - arcRadius / 2,
                                arcRadius,
                                arcRadius,
                                0,
                                360);
                    }

                } else if (specialMoveStep >= 2 && specialMoveStep < 20) {
                    specialMoveStep++;
                    if (specialMoveStep % 2 == 0) {
                        for (int i = 0; i < 6; i++) {
                            addEffect(
                                    new Effect(
                                            burstImages[0],
                                            player.x + (random.nextInt()) % (screenWidth / 2) - screenWidth / 3,
                                            player.y + (random.nextInt()) % (screenHeight / 2),
                                            0,
                                            13,
                                            player.effectKey,
                                            (byte) 1,
                                            player));
                        }
                    }
                } else if (specialMoveStep >= 20) {
                    endSpecialMove();
                }
            }
        }
    }

    public void endSpecialMove() {
        specialMoveRunning = false;
        burstImages = null;
        System.gc();
        loading = false;
        awaitingDigits = false;
        player.rage = 0;
        for (int i = 0; i < actorCount; i++) {
            if (specialMoveHit) {
                if (actors[i].kind >= 5 && actors[i].kind <= 13) {
                    if (!actors[i].dead && isOnScreen(actors[i])) {
                        actors[i].hp = actors[i].hp - 3 * (player.attack - actors[i].defense);
                        // HP at or below zero counts as a kill; the kill grants exp equal to
                        // the enemy's attack and 5 mana.
                        if (actors[i].hp <= 0) {
                            actors[i].hp = 0;
                            if (actors[i].kind != 0) actors[i].dead = true;
                            player.exp += actors[i].attack;
                            addMana(5);
                            tryLevelUp(player.level);

                            spawnDeathEffect(actors[i]);
                        } else {
                            actors[i].lastAttack = player.attack;
                            if (actors[i].hurtTimer >= 20) actors[i].hurtTimer = 0;
                        }
                    }
                }

            }
        }
        specialMoveHit = false;
    }

    public void updateLevelUp() {

        if (levelUpRunning) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (levelUpStep == 0) {
                // Same step sequence as updateSpecialMove, driven by levelUpLetterboxHeight and
                // levelUpStep, with no damage at the end.
                if (levelUpLetterboxHeight < 40) levelUpLetterboxHeight += levelUpLetterboxStep;
                if (levelUpLetterboxHeight >= 40) {
                    awaitingDigits = true;
                    if (digitTimer < 80) {
                        digitTimer++;
                    } else {
                        endLevelUp();
                    }

                    if (typedDigits[digitIndex] == specialDigits[digitIndex]) {
                        digitIndex++;
                        if (digitIndex > 3) {
                            levelUpStep = 1;
                            digitIndex = 0;
                        }
                    } else if ((digitIndex == 0 && typedDigits[digitIndex] != -1)
                            || (typedDigits[digitIndex] != specialDigits[digitIndex]
                                    && typedDigits[digitIndex] != -1)) {
                        endLevelUp();
                    }
                }
            } else {
                graphics.setColor(0xffFFFF);

                if (levelUpStep == 1) {
                    if (arcRadius >= screenHeight / 2) {
                        levelUpStep = 2;
                    } else {
                        arcRadius += arcGrowth;
                        graphics.drawArc(
                                player.x + baseX + player.width / 2 - arcRadius / 2,
                                player.y + baseY + player.height / 2 - arcRadius / 2,
                                arcRadius,
                                arcRadius,
                                0,
                                360);
                    }

                } else if (levelUpStep >= 2 && levelUpStep < 20) {
                    levelUpStep++;
                    if (levelUpStep % 2 == 0) {
                        graphics.fillArc(player.x + baseX - 10, player.y + baseY - 10, mapColumns + 20, mapRows + 20, 0,
                                360);
                    }

                    // Reads sparkleImages[0] and sparkleImages[1], so both must be loaded before
                    // levelUpRunning is set; each step adds eight effects.
                    for (int i = 0; i < 4; i++) {
                        addEffect(
                                new Effect(
                                        sparkleImages[0],
                                        player.x + player.width / 2
                                                + (random.nextInt()) % (player.width / 2 + 5),
                                        player.y + player.height / 2
                                                + (random.nextInt()) % (player.height / 2 + 5),
                                        0,
                                        -2,
                                        player.effectKey,
                                        (byte) 1,
                                        player));
                        addEffect(
                                new Effect(
                                        sparkleImages[1],
                                        player.x + player.width / 2
                                                + (random.nextInt()) % (player.width / 2 + 5),
                                        player.y + player.height / 2
                                                + (random.nextInt()) % (player.height / 2 + 5),
                                        0,
                                        -2,
                                        player.effectKey,
                                        (byte) 1,
                                        player));
                    }

                } else if (levelUpStep >= 20) {
                    endLevelUp();
                }
            }
        }
    }

    public void endLevelUp() {
        levelUpRunning = false;
        sparkleImages = null;
        System.gc();
        loading = false;
        awaitingDigits = false;
    }
}
