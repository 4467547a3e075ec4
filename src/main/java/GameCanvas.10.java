import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * This canvas also implements Runnable. Most game state is static, so every instance shares the
 * same actors, effects and images.
 */
public class GameCanvas extends Canvas implements Runnable {

    // ===== 游戏主菜单文字 =====
    public static String[] mainMenuItems = { "新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏" };

    public static String noRecordText = "没有记录";

    public static String currentTitle;

    public static final String[] equipCategories = { "帽子", "武器", "衣服", "指环", "背包" };

    public static final String[] sellOptions = { "卖出", "取消" };

    public static String[] pauseMenuItems = { "返回游戏", "声音：", "保存游戏", "退出游戏" };

    public static final String[] soundOptions = { "关", "开" };

    public static final String[] infoTabs = { "属性", "说明" };

    public static final String[] statLabels = { "生命", "力量", "防御", "内力提升", "需要等级" };

    public static String[] textLines;

    public static final String[] itemColumnNames = { "ID", "道具名字", "生命", "力量", "防御", "内力", "佩带部位", "道具描述" };

    /**
     * Each entry plus 1 is an id for pushStorageItem. itemTable is indexed by the entry, and 7 is
     * left out.
     */
    public static final byte[] frameIndexes = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15 };

    /**
     * Each entry plus 1 is an item id handed to addItem. itemNames is indexed by the entry itself.
     */
    public static final byte[] dropIndices = { 0, 1, 2, 3, 4, 5, 6, 7 };

    public int barValue;

    public byte fireballCount = 0;

    /**
     * There is one row per skill index, 0–7. castSkill reads column 0 as base power and column 1
     * as mp cost.
     */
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
    public boolean inventoryOpen;
    public boolean altActionHeld;
    public boolean loading;
    public boolean dead;

    public static final Font smallBoldFont = Font.getFont(0, 1, 8);

    /**
     * 游戏主线程
     */
    private Thread gameThread;
    public static ListBox mainScript;
    public static Random random = new Random();
    public static Image backgroundImage;
    public static Image deadImage;
    public static String[] tipTexts;
    public static Image[] spriteImages;
    public static Image[] frameImages;
    public static Image[] monsterImages;
    public static Image logoImage;
    public static Image overlayImage;

    public static Actor player;
    public static int actorCount;
    public static int effectCount;

    /**
     * Both arrays have a fixed length of 200. actorCount and effectCount mark how much of each
     * array is in use.
     */
    public static Actor[] actors = new Actor[200];
    public static Effect[] effects = new Effect[200];

    public String mapName;

    //--- 计时器 ---
    public static int frameCounter;
    public static boolean damageDealt;

    public Player bgmPlayer;

    /**
     * A value of 0 marks an empty slot, and any other value is an item id, meaning table index +
     * 1. removeItem reads 36 slots.
     */
    public static byte[] inventorySlots;

    //--- 游戏状态 ---
    public boolean active = true;
    public static int gameState;
    private boolean firstRun = true; //是否第一次进游戏
    private boolean active2 = true;
    private boolean itemHintShown = false;
    public boolean bottomBarVisible = false;   //显示底部状态栏
    public int levelUpStep = 0; //升级动画步骤
    public Image[] docImages; //图片列表
    public int arcRadius;

    public boolean compact;
    public boolean isGameOver;
    public int animationTick = 0;
    public int auxValue;
    public boolean showSpellWarning;      //法术警告
    public boolean inventoryFull;     //背包里没有该道具
    public int failType;
    public int itemWarningTimer;
    public byte failReason = 0;//  0表示未学会该技能   1表示内力不够

    /**
     * This is indexed by skill 0–7. A level of 0 or less means the skill has not been learned and
     * castSkill refuses it.
     */
    public int[] skillLevels = new int[8]; //技能等级
    //---- 地图和脚本名字 ---
    public String currentMap = "";
    public String currentScript = "";

    /**
     * Actor 攻击检测方法
     */
    public void attackNearby(Actor actor) {
        // Actors with status 4 and dead actors neither trigger objects nor attack.
        if (actor.status != 4 && !actor.dead) {
            // 主角与第18类物体重叠时，触发该物体的 hitTimer
            if (actor.kind == 0) {
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].kind == 18) {
                        // The 3×3 sample grid is tested in both directions, so an overlap is found
                        // even when one box is much smaller than the other. With width 32 and
                        // height 48, the x offsets are 0, 8, 16 and the y offsets are 0, 24, 32.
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
                            // Overlapping a kind-18 actor sets its hitTimer to 1 on every call
                            // while the overlap lasts.
                            actors[i].hitTimer = 1;
                        }
                    }
                }
            }

            // 只在 team 为 1、2、3 且本轮尚未造成伤害时检测
            if ((actor.team == 1 || actor.team == 2 || actor.team == 3) && !damageDealt) {
                // 计算攻击者的中心坐标
                int centerY = actor.y + actor.height / 2;
                int centerX = actor.x + actor.width / 2;

                // 遍历所有角色进行攻击检测
                for (int j = 0; j < actorCount; j++) {
                    // && binds tighter than ||, so there are three separate cases. The player
                    // checks kinds 5–13, or kinds 19–24 except 23. Any attacker of kind 5 or more
                    // checks every actor.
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

                            // Skills 5 and 7 have no break, so a hit found by the left-side points
                            // is followed by the right-side test for the same target, and both
                            // tests can apply a hit.
                            switch (actor.currentSkill) {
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
                                        // The unsigned shift makes the random value non-negative,
                                        // so the fallback damage is always 3 to 7. For example,
                                        // attack 10 against defense 12 gives -2, which is replaced
                                        // by a value in that range.
                                        if (damage <= 0) damage = (random.nextInt() >>> 1) % 5 + 3;
                                        // 被第11类敌人击中时，按其招式推动主角
                                        if (actor.kind == 11 && actors[j].kind == 0) {
                                            // The push happens when the cycle is 0–100 or 200–399
                                            // and is skipped for 101–199. For example,
                                            // frameCounter 650 gives cycle 250, so the player is
                                            // pushed.
                                            int cycle = frameCounter % 400;
                                            if (cycle <= 100 || cycle >= 200) {
                                                // The player's own skill is saved before the push
                                                // and restored after it. This way, borrowing the
                                                // attacker's skill to move the player does not
                                                // change the player's selection.
                                                byte tempSkill = player.currentSkill;
                                                player.selectSkill(actor.currentSkill);
                                                for (int slot = 0; slot < player.skillSlots.length; slot++) {
                                                    player.useSkill(player.skillSlots[slot]);
                                                    if (canMoveTo(player))
                                                        movePlayer(player.skillSlots[slot]);
                                                }
                                                player.selectSkill(tempSkill);
                                            }
                                        }
                                        // 各类怪物/物体命中逻辑
                                        switch (actors[j].kind) {
                                            case 19: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                // opened makes this actor pay out only once. Later
                                                // hits only restart hitTimer.
                                                if (!actors[j].opened) {
                                                    actors[j].opened = true;
                                                    // The stored item id is the table entry plus 1, so
                                                    // id 0 stays free to mean an empty slot.
                                                    int index = Math.abs(random.nextInt()) % dropIndices.length;
                                                    addItem((byte) (dropIndices[index] + 1));
                                                    player.statusMessage = new StringBuffer().append("已得到").append(itemNames[dropIndices[index]][0]).toString();
                                                    if (player.comboCount >= 20) player.comboCount = 0;
                                                }
                                                break;
                                            }
                                            case 20: {
                                                actors[j].triggered = true;
                                                for (int k = 0; k < actorCount; k++) {
                                                    // Every actor whose groupKey equals this actor's
                                                    // groupId and still holds an item gives one random
                                                    // roll. It is then emptied so it cannot give twice.
                                                    if (actors[j].groupId == actors[k].groupKey && actors[k].hasItem) {
                                                        try {
                                                            int index = Math.abs(random.nextInt()) % dropIndices.length;
                                                            if (addItem((byte) (dropIndices[index] + 1))) {
                                                                player.statusMessage = new StringBuffer().append("已得到")
                                                                        .append(itemNames[dropIndices[index]][0])
                                                                        .toString();
                                                            } else {
                                                                // addItem returning false means the item was not
                                                                // stored.
                                                                player.statusMessage = "箱子已满！";
                                                            }
                                                        } catch (Exception e) {
                                                            System.out.println("111");
                                                        }
                                                        // Here the clear-out runs after the try. The actor
                                                        // is emptied and marked dead even if adding the item
                                                        // threw.
                                                        if (player.comboCount >= 20) player.comboCount = 0;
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
                                                    int index = Math.abs(random.nextInt()) % frameIndexes.length;
                                                    // frameIndexes has no 7, so id 8 is never drawn from
                                                    // this table. The 15 entries give ids 1–16 except 8.
                                                    pushStorageItem((byte) (frameIndexes[index] + 1));
                                                    player.statusMessage = new StringBuffer().append("已得到")
                                                            .append(itemTable[frameIndexes[index]][1])
                                                            .toString();
                                                    if (player.comboCount >= 20) player.comboCount = 0;
                                                }
                                                break;
                                            }
                                            case 24: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    // fireballCount is a byte, so the count wraps from
                                                    // 127 to -128.
                                                    fireballCount++;
                                                    actors[j].opened = true;
                                                    player.statusMessage = new StringBuffer()
                                                            .append("已得到")
                                                            .append(fireballCount)
                                                            .append("个柴火")
                                                            .toString();
                                                    if (player.comboCount >= 20) player.comboCount = 0;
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
                                        // handled is set even for the object kinds whose branches
                                        // deal no damage, so the death check below still runs for
                                        // them.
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
                                                byte tempSkill = player.currentSkill;
                                                player.selectSkill(actor.currentSkill);
                                                for (int slot = 0; slot < player.skillSlots.length; slot++) {
                                                    player.useSkill(player.skillSlots[slot]);
                                                    if (canMoveTo(player))
                                                        movePlayer(player.skillSlots[slot]);
                                                }
                                                player.selectSkill(tempSkill);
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
                                                    player.statusMessage = new StringBuffer().append("已得到").append(itemNames[dropIndices[index]][0]).toString();
                                                    if (player.comboCount >= 20) player.comboCount = 0;
                                                }
                                                break;
                                            }
                                            case 20: {
                                                actors[j].triggered = true;
                                                for (int k = 0; k < actorCount; k++) {
                                                    if (actors[j].groupId == actors[k].groupKey && actors[k].hasItem) {
                                                        try {
                                                            int index = Math.abs(random.nextInt()) % dropIndices.length;
                                                            if (addItem((byte) (dropIndices[index] + 1))) {
                                                                player.statusMessage = new StringBuffer().append("已得到")
                                                                        .append(itemNames[dropIndices[index]][0])
                                                                        .toString();
                                                            } else {
                                                                player.statusMessage = "箱子已满！";
                                                            }
                                                            // In this copy, the clear-out is inside the try. If
                                                            // an exception is thrown, the actor keeps hasItem
                                                            // and is not marked dead, so it can pay out again on
                                                            // a later hit.
                                                            if (player.comboCount >= 20) player.comboCount = 0;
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
                                                    int index = Math.abs(random.nextInt()) % frameIndexes.length;
                                                    pushStorageItem((byte) (frameIndexes[index] + 1));
                                                    player.statusMessage = new StringBuffer().append("已得到")
                                                            .append(itemTable[frameIndexes[index]][1])
                                                            .toString();
                                                    if (player.comboCount >= 20) player.comboCount = 0;
                                                }
                                                break;
                                            }
                                            case 24: {
                                                if (actors[j].hitTimer < actors[j].maxHitCount) {
                                                    actors[j].hitTimer = 1;
                                                }
                                                if (!actors[j].opened) {
                                                    fireballCount++;
                                                    actors[j].opened = true;
                                                    player.statusMessage = new StringBuffer()
                                                            .append("已得到")
                                                            .append(fireballCount)
                                                            .append("个柴火")
                                                            .toString();
                                                    if (player.comboCount >= 20) player.comboCount = 0;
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
                                // Only a negative hp counts as a kill. A target brought to exactly
                                // 0 takes the else branch and stays alive.
                                if (actors[j].hp < 0) {
                                    actors[j].hp = 0;
                                    // The player is never flagged dead here; its death is handled
                                    // through showStatusMessage(0) below.
                                    if (actors[j].kind != 0)
                                        actors[j].dead = true;
                                    // 玩家击杀敌人时获得经验
                                    if (actor == player) {
                                        gainExperience(actors[j]);
                                    }
                                    // 玩家死亡时展示状态消息
                                    if (actors[j] == player) {
                                        showStatusMessage(0);
                                    } else if (actors[j].kind == 9) {
                                    }
                                    // 产生死亡特效
                                    spawnFireEffect(actors[j]);
                                    if (actors[j].kind == 10) {
                                        playEndStory();
                                    }
                                } else {
                                    // 仅记录攻击伤害
                                   actors[j].lastAttacker = actor.attack;
                                    // hurtTimer is reset only when it has reached 20, so a hit
                                    // that lands during the count does not restart it.
                                    if (actors[j].hurtTimer >= 20) {
                                        actors[j].hurtTimer = 0;
                                    }
                                }
                            }
                        }
                        // This break sits outside the range test. A non-player attacker stops
                        // after the first actor that passes the kind filter, even if that actor
                        // was out of range. For attackers of kind 5 and up, that is always index
                        // 0.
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
        // The experience gained equals the enemy's attack value, not its hp.
        player.exp += enemy.attack;
        addMana(10);
        addRage(5);
        // dropChance is 0–9. An item drops only on 1, 3 or 4, which is three of ten outcomes.
        int dropChance = Math.abs(random.nextInt()) % 10;
        if (dropChance != 0 && (dropChance == 1 || dropChance == 3 || dropChance == 4)) {
            int itemIdx = Math.abs(random.nextInt()) % dropIndices.length;
            try {
                if (addItem((byte) (dropIndices[itemIdx] + 1))) {
                    player.statusMessage = new StringBuffer().append("已得到").append(itemNames[dropIndices[itemIdx]][0]).toString();
                }
            } catch (Exception e) {
                System.out.println("justHere");
            }
        }
        boolean leveled = false;
        if (tryLevelUp(player.level)) {
            loading = true;
            levelUpStep = 1;
            bottomBarVisible = true;
            arcRadius = 0;
            docImages = new Image[2];
            docImages[0] = loadImage("/doc0.png");
            docImages[1] = loadImage("/doc1.png");
            player.statusMessage = "升级！！！";
            showMessage(new StringBuffer().append("沉香升为").append(player.level).append("级，到下一级尚需要").append(totalExpForLevel(player.level)).append("点经验。").toString());
            leveled = true;
        }
        // The combo reset also happens on rolls 0 and 2, where no item dropped, and on any
        // level-up.
        if (dropChance <= 4 || leveled) {
            if (player.comboCount >= 20)
                player.comboCount = 0;
        }
    }

    /**
     * effectCount only grows. A null slot below it is reused first; only if there is none is the
     * effect appended at effectCount.
     */
    public void addProjectile(Effect effect) {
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
        // Types 0–7 do not reload monsterImages, so they reuse whatever image an earlier type 8–12
        // call loaded. Types 8 and 9 share one image.
        if (actor.type >= 0 && actor.type <= 12) {
            int power = actor.attack;
            int frameIndex = 0;
            switch (actor.type) {
                case 8:
                    monsterImages = new Image[1];
                    monsterImages[0] = loadImage("/mg8.png");
                    break;
                case 9:
                    monsterImages = new Image[1];
                    monsterImages[0] = loadImage("/mg8.png");
                    break;
                case 10:
                    monsterImages = new Image[1];
                    monsterImages[0] = loadImage("/mg0.png");
                    break;
                case 11:
                    monsterImages = new Image[1];
                    monsterImages[0] = loadImage("/mg1.png");
                    break;
                case 12:
                    monsterImages = new Image[1];
                    monsterImages[0] = loadImage("/mg7.png");
                    break;
            }
            // The frame index passed here is always 0.
            Effect effect = new Effect(monsterImages[0], actor.x, actor.y, power, actor.type, actor.effectKey, (byte) frameIndex, actor);
            addProjectile(effect);
        }
    }

    /**
     * 使用背包中对应的道具；找不到时给出提示。
     */
    public void removeItem(int itemIdx) {
        // Only indices 0–7 are accepted. The slot holding id itemIdx + 1 is looked up across 36
        // slots.
        if (itemIdx >= 0 && itemIdx < 8) {
            for (int i = 0; i < 36; i++) {
                if (inventorySlots[i] == itemIdx + 1) {
                    // The first matching slot is used and cleared to 0, meaning empty, after its
                    // effect is applied.
                    applyEffect(itemIdx);
                    inventorySlots[i] = 0;
                    loadTempSlice(0);
                    break;
                }
                // This is reached only when no slot matched, because a match breaks out first,
                // even at slot 35. The flag means the item was not found, not that the inventory
                // is full.
                if (i == 35) {
                    inventoryFull = true;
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
            // A skill level of 0 or less means not learned, giving failReason 0. Too little mp
            // gives failReason 1, matching the field comment.
            if (skillLevels[skillIndex] <= 0) {
                showSpellWarning = true;
                inventoryFull = false;
                failType = 0;
                failReason = 0;
            } else if (player.mp < levelTable[skillIndex][1]) {
                showSpellWarning = true;
                failType = 0;
                failReason = 1;
            } else {
                // 开场第一次施法触发演示
                if (gameState == 5) {
                    // This runs only on the first map and script, once the first run is over and
                    // the item hint has not been shown. It switches the running script to the
                    // ending-training dialog.
                    if (currentMap.equals("/0.pak") && currentScript.equals("/01.s")
                            && !itemHintShown && !firstRun) {
                        active2 = true;
                        player.mp = player.maxHp;
                        currentScript = "/dialogendtra.s";
                        loadScript(mainScript, currentScript);
                    }
                }
                // powerBonus is always 0 here and is passed as the effect's frame byte.
                int powerBonus = 0;
                // The mp is spent before the effect is built, so the cost is paid even for the
                // opening cutscene cast.
                addMana(-levelTable[skillIndex][1]);
                // Column 0 of levelTable is the base power and column 1 is the mp cost. For
                // example, skill 2 at level 3 costs 25 mp and has power 15 + 3·3 = 24.
                int effectPower = levelTable[skillIndex][0] + 3 * skillLevels[skillIndex];
                switch (skillIndex) {
                    case 0:
                        // frameImages is replaced on every cast, so it only ever holds the last
                        // skill's image. Skills 6 and 7 share mg6.png.
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg0.png");
                        break;
                    case 1:
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg1.png");
                        break;
                    case 2:
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg2.png");
                        break;
                    case 3:
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg3.png");
                        break;
                    case 4:
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg4.png");
                        break;
                    case 5:
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg5.png");
                        break;
                    case 6:
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg6.png");
                        break;
                    case 7:
                        frameImages = new Image[1];
                        frameImages[0] = loadImage("/mg6.png");
                        break;
                }
                Image img = frameImages[0];
                Effect effect = new Effect(img, player.x, player.y, effectPower, skillIndex, 0, (byte) powerBonus, player);
                addProjectile(effect);
            }
        }
    }

    /**
     * 某个角色死亡时在其位置上生成死亡特效
     */
    public void spawnFireEffect(Actor dead) {
        // The death effect uses type -1 and frame 1 so it is set apart from skill and monster
        // effects. It deals 0 power.
        Effect effect = new Effect(deadImage, dead.x, dead.y, 0, -1, dead.effectKey, (byte) 1, dead);
        addProjectile(effect);
    }

    /**
     * 加载结局剧情脚本
     */
    public void playEndStory() {
        // This replaces whatever script mainScript was running.
        loadScript(mainScript, "/end.s");
    }
}
