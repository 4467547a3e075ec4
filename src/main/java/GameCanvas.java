import javax.microedition.lcdui.Canvas;

/* Game's main canvas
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

    // Indices: 0=新的开始(New Game), 1=旧的回忆(Load Game), 2=声音(Sound), 3=游戏帮助(Help), 4=关于游戏(About), 5=退出游戏(Exit)
    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
    public static String noRecordText = "没有记录";// No records text
    /**
     * No initializer, so this holds null until something assigns it; any drawing code must not
     * assume a title exists.
     */
    public static String currentTitle;
    /**
     * Also starts as null for the same reason, unlike the text arrays above, which are filled at
     * class load.
     */
    public static String statusText;

    // Equipment slot names
    public static final String[] equipCategories = {"帽子", "武器", "衣服", "指环", "背包"};
    // Shop name headers
    public static final String[] shopNames = {"物品店铺", "装备店铺"};

    // Shop option labels: buy/sell/cancel
    public static final String[] buyOptions = {"买进", "取消"};
    /**
     * Laid out like buyOptions: index 0 is the action and index 1 is cancel, so one selection
     * index works for either list. Keep both arrays the same length and order.
     */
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

    /**
     * Declared without contents, so it is null, not an empty array, until assigned. Reading its
     * length before then throws NullPointerException.
     */
    public static String[] helpLines;
    /**
     * Null until assigned, like helpLines; check it before indexing.
     */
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
}
