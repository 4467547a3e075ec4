import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    // 主菜单选项
    public static String[] menuItems = {"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u58f0\u97f3\uff1a",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    public static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
    public static String currentTitle;
    public static String statusText;
    // 装备栏位名称
    public static final String[] equipSlotNames = {"\u5e3d\u5b50", "\u6b66\u5668", "\u8863\u670d", "\u6307\u73af", "\u80cc\u5305"};
    public static final String[] buyOptions = {"\u4e70\u8fdb", "\u53d6\u6d88"};
    public static final String[] sellOptions = {"\u5356\u51fa", "\u53d6\u6d88"};
    public static final String[] switchLabels = {"\u5173", "\u5f00"};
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
    // 主循环状态：1 开场，6 游戏中，31 主菜单
    public static byte mainState;
    public static boolean started = false;
    public static int tickCount = 0;
    public boolean loading;
    public boolean dead;
    /**
     * In MIDP these constants select the system face, bold style and medium size.
     */
    public static final Font font = Font.getFont(0, 1, 0);
    // 游戏主循环线程
    private Thread gameThread;
    // 每帧时间（毫秒）
    public static long frameTime;
    public static ScriptPack mainScript;
    public static ScriptPack fallbackScript;
    public static int screenHeight;
    public static Random random = new Random();
    public static Image[] spriteImages;
    public static String[] imageNames;
    public static Image[] panelImages;
    public static Image backgroundImage;
    public static Actor player;
    public static int actorCount;
    public static int effectCount;
    // 场景中的所有角色
    public static Actor[] actors = new Actor[200];
    // 特效数组
    public static Effect[] effects = new Effect[200];
    public int tileWidth;
    // 每帧计数器
    public static int frameCounter;
    // 已执行的脚本行数
    public int progress;
    // 脚本总行数
    public int progressMax;
    public static int levelState;
    public boolean active = true;
    public boolean running = true;
    public int viewMode;
    // 脚本状态：3 执行中，4 角色移动，5 结束
    public static int scriptState;
    // 当前脚本的命令行
    private static String[] scriptLines = new String[100];
    private static int lineCount;
    private static int lineIndex;
    // 脚本变量
    private static ScriptVariable[] variables = new ScriptVariable[50];
    private static int nextVariable;
    private static int variableCount;
    public static boolean scriptBlocked = false;
    private int dialogY;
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
        // The first operator in this list that appears anywhere in expr decides the split,
        // whatever its position, so an expression should hold a single operator character. For
        // example, "gs]3" with gs = 2 compares 2 >= 3 and gives false.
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
        // The left side is only looked up as a variable, so an unknown name gives -1. The right
        // side is looked up first and parsed as a number only when the lookup gives -1.
        int left = getVariable(expr.substring(0, pos));
        String rightText = expr.substring(pos + 1, expr.length());
        int right = getVariable(rightText);
        if (getVariable(rightText) == -1) {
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
        if (op >= 0) {
            // The character just before the operator is dropped, so a space must come before "&&"
            // or "||". For "a<1 && b]2", pos is 4, the left part is "a<1" and the right part is
            // "b]2". Only one operator is split, and "&&" is checked before "||".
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
        // Unknown names fall back to 7, the same value as "d_l".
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

    public static int parseInt(String text) {
        return Integer.valueOf(text);
    }

    // 取命令的第 index 个参数（去掉命令字符，以逗号分隔）
    public final String getArg(String command, int index) {
        // The first character is the command type and is skipped. A comma is appended so the last
        // field also ends at a separator. For example, "3Bob,Hi" gives field 2 as "Hi". Returns
        // null when nothing follows the command character.
        String args = new String(command.substring(1, command.length()).trim());
        if (args.length() <= 0) {
            return null;
        }
        return splitField(new StringBuffer().append(args).append(",").toString(), index, ",");
    }

    public final boolean getBoolArg(String command, int index) {
        if (getArg(command, index).toLowerCase().compareTo("true") == 0) {
            return true;
        }
        return false;
    }

    // 参数为变量名时取变量值，否则按数字解析
    public final int getIntArg(String command, int index) {
        String arg = getArg(command, index).trim();
        if (variableIndex(arg) >= 0) {
            return getVariable(arg);
        }
        return parseInt(getArg(command, index));
    }

    // 取以 separator 分隔的第 index 段（从 1 开始）
    public static String splitField(String text, int index, String separator) {
        int start = fieldStart(text, index, separator);
        int end = fieldEnd(text, index, separator);
        return new String(text.substring(start, end));
    }

    /**
     * For example, "a,b,c," at index 3 gives 4. Returns -1 when the text has fewer than index - 1
     * separators.
     */
    public static int fieldStart(String text, int index, String separator) {
        if (index == 1) {
            return 0;
        }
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
        int field = 0;
        int from = 0;
        while (true) {
            int found = text.indexOf(separator, from);
            if (found == -1) {
                // When the requested field is the last one, it runs to the end of the text.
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
        if (scriptState == 3) {
            if (lineIndex < lineCount) {
                if (scriptLines[lineIndex].charAt(0) == 'C') {
                    // Caption lines always put the dialog at half the screen height before the
                    // command runs.
                    dialogY = screenHeight / 2;
                }
                // Lines starting with '1' load another script, which resets lineIndex to 0, so
                // lineIndex is not advanced here and the next frame runs the new script's first
                // line. Every other line advances by one after it runs.
                if (scriptLines[lineIndex].charAt(0) == '1') {
                    executeCommand(scriptLines[lineIndex]);
                } else {
                    // Only '9' lines leave scriptBlocked unchanged. Every other line clears it
                    // before it runs.
                    if (scriptLines[lineIndex].charAt(0) != '9') {
                        scriptBlocked = false;
                    }
                    executeCommand(scriptLines[lineIndex]);
                    lineIndex++;
                }
            } else {
                // Clearing the script does not reset progress or progressMax.
                clearScript();
                scriptState = 5;
            }
        }
    }

    // 执行一条脚本命令，首字符为命令类型；以 ':' 结尾的行是标签
    public final void executeCommand(String command) {
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }
        switch (command.charAt(0)) {
            case '0':
                loadMap(getArg(command, 1));
                break;
            case '1':
                {
                    scriptName = getArg(command, 1);
                    loadScript(mainScript, scriptName);
                    break;
                }
            case '2':
                showDialog(getArg(command, 1));
                break;
            case '3':
                {
                    showTalk(getArg(command, 1), getArg(command, 2));
                    break;
                }
            case '4':
                {
                    addActor(getIntArg(command, 1), parseDirection(getArg(command, 2).toLowerCase()), getIntArg(command, 3), getIntArg(command, 4), getArg(command, 5), getArg(command, 6));
                    break;
                }
            case '5':
                player.face(parseDirection(getArg(command, 1).toLowerCase()));
                break;
            case '6':
                getActor(getIntArg(command, 1)).direction = (byte) parseDirection(getArg(command, 2).toLowerCase());
                break;
            case '7':
                finishScript();
                break;
            case '8':
                placeActor(getIntArg(command, 1), getIntArg(command, 2));
                break;
            case '9':
                // The player state is set before startEvent runs.
                player.state = 2;
                startEvent(getArg(command, 1), getArg(command, 2), getIntArg(command, 3));
                break;
            case ':':
                {
                    // 变量赋值：名字 = 值，或 名字 = 值 运算符 值
                    String[] operators = {"+", "-", "*", "/", "%"};
                    // The leading ':' is removed. The first operator from the list found anywhere
                    // in the line splits the expression. For example, ":hp = hp - 5" with hp = 20
                    // stores 15. The target name must already exist as a variable.
                    command = command.substring(1, command.length());
                    int target = variableIndex(splitField(command, 1, "=").trim());
                    int equalsPos = command.indexOf(61);
                    int opPos = 0;
                    int op = -1;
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
                        int unusedA = 0;
                        int unusedB = 0;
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
                                if (right != 0) {
                                    result = left / right;
                                    break;
                                }
                                // When the divisor is zero, result keeps 0 and that value is
                                // stored.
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
                    String valueText = command.substring(equalsPos + 1, command.length()).trim();
                    if (variableIndex(valueText) >= 0) {
                        variables[target].value = getVariable(valueText);
                        break;
                    }
                    variables[target].value = parseInt(valueText);
                    break;
                }
            case ';':
                // 条件不成立时跳到下一个 "<" 行
                if (!evalCondition(getArg(command, 1))) {
                    // The loop starts on the ';' line itself and stops with lineIndex on the first
                    // "<" line. runScript then steps past that line, so execution resumes just
                    // after "<". Without a "<", lineIndex reaches lineCount and the script ends on
                    // the next frame. The first "<" always closes the block, so blocks cannot
                    // nest.
                    for (int line = lineIndex; line < lineCount && scriptLines[line].compareTo("<") != 0; line++) {
                        lineIndex++;
                        progress++;
                    }
                }
                break;
            case '<':
            case 'H':
                break;
            case '=':
                // The label line becomes the current line, and runScript then steps past it. The
                // match ignores case. When no label matches, execution simply continues.
                gotoLabel(getArg(command, 1));
                break;
            case '>':
                scriptState = 5;
                clearScript();
                break;
            case '?':
                addVariable(getArg(command, 1), getIntArg(command, 2));
                break;
            case '@':
                {
                    addNpc(getIntArg(command, 1), parseDirection(getArg(command, 2).toLowerCase()), getIntArg(command, 3), getIntArg(command, 4), getArg(command, 5).toLowerCase());
                    break;
                }
            case 'A':
                // The argument says whether the actor is visible, so it is negated to get hidden.
                findActor(getArg(command, 1).toLowerCase()).hidden = !getBoolArg(command, 2);
                break;
            case 'B':
                findActor(getArg(command, 1).toLowerCase()).state = getIntArg(command, 2);
                break;
            case 'C':
                showCaption(getArg(command, 1), getBoolArg(command, 2));
                break;
            case 'D':
                inputLocked = getBoolArg(command, 1);
                break;
            case 'E':
                // movingActorId must be set before startMove, because startMove reads the actor's
                // speed through it.
                movingActorId = findActor(getArg(command, 1).toLowerCase()).id;
                startMove(parseDirection(getArg(command, 2).toLowerCase()), getIntArg(command, 3));
                break;
            case 'F':
                effectMode = getIntArg(command, 1);
                break;
            case 'G':
                mainState = 31;
                frameCounter = 0;
                break;
            default:
                System.out.println("run command");
                break;
        }
        // Jumps and script loads do not count toward progress. Labels return earlier and are never
        // counted.
        if (command.charAt(0) != '=' && command.charAt(0) != '0' && command.charAt(0) != '1') {
            progress++;
        }
        // lineIndex still points at the current line here, so lineIndex + 1 is the next line. When
        // the next line is '7', progress is set one short of progressMax before the script
        // finishes.
        if (lineIndex + 1 <= lineCount - 1 && scriptLines[lineIndex + 1].charAt(0) == '7') {
            progress = progressMax - 1;
        }
    }

    // 让角色朝某方向走若干格
    public void startMove(int direction, int tiles) {
        moveDirection = direction;
        moveStep = 0;
        int speed = getActor(movingActorId).speed;
        if (movingActorId != 0) {
            getActor(movingActorId).direction = (byte) direction;
        }
        // Every update moves the actor by speed pixels, and the run loop's "moveStep++ <=
        // moveSteps" test allows moveSteps + 1 updates. With tileWidth 16, speed 4 and 2 tiles,
        // moveSteps is 7, which gives 8 updates and 32 pixels. A speed larger than tileWidth gives
        // -1, and no update happens.
        moveSteps = tiles * (tileWidth / speed) - 1;
        moving = true;
        // State 4 stops runScript from reading lines until the run loop finishes the move and sets
        // the state back to 3.
        setScriptState((byte) 4);
    }

    public void setScriptState(byte state) {
        scriptState = state;
    }

    public void addVariable(String name, int value) {
        ScriptVariable variable = new ScriptVariable();
        variable.name = name;
        variable.value = value;
        // Names are not checked for duplicates. Lookups return the first match, so a repeated name
        // stays hidden behind the earlier entry. The table holds 50 entries.
        variables[nextVariable++] = variable;
        variableCount++;
    }

    public void clearVariables() {
        for (int k = 0; k < variableCount; k++) {
            variables[k] = null;
        }
        variableCount = 0;
        nextVariable = 0;
        variables = new ScriptVariable[50];
    }

    public void clearScript() {
        for (int k = 0; k < lineCount; k++) {
            scriptLines[k] = null;
        }
        lineIndex = 0;
        lineCount = 0;
    }

    // 读入脚本并按行拆分，主脚本包中没有时改用备用脚本包
    private boolean loadScript(ScriptPack pack, String name) {
        if (name != null && name.trim().length() > 0) {
            // When the name is missing from the given pack, the fallback pack is used without
            // checking that it holds the name.
            if (pack.find(name) < 0) {
                if (fallbackScript == null) {
                    return false;
                }
                pack = fallbackScript;
            }
            // A trailing '\r' makes the last line end with a separator, so that line is kept. Each
            // line after the first starts with the '\r' before it, and trim removes that along
            // with any '\n'. Blank lines are dropped, so progressMax counts only non-blank lines,
            // with room for 100.
            String text = new StringBuffer().append(pack.getText(name)).append('\r').toString();
            int unused = 0;
            int lineStart = 0;
            clearScript();
            for (int k = 0; k < text.length(); k++) {
                if (text.charAt(k) == '\r') {
                    String line = new String(text.substring(lineStart, k).trim());
                    lineStart = k;
                    if (line.trim().length() > 0) {
                        scriptLines[lineCount++] = line;
                    }
                }
            }
            progressMax = lineCount;
            setScriptState((byte) 3);
            return true;
        }
        return false;
    }

    // 跳到名为 label 的标签行
    public final void gotoLabel(String label) {
        for (int k = 0; k < lineCount; k++) {
            if (scriptLines[k].toLowerCase().compareTo(new StringBuffer().append(label.toLowerCase()).append(":").toString()) == 0) {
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

    public final void run() {
        while (true) {
            if (running) {
                frameStart = System.currentTimeMillis();
                frameCounter++;
                tickCount++;
                runScript();
                handleInput();
                switch (mainState) {
                    case 1:
                        if (frameCounter == 4) {
                            break;
                        }
                        if (frameCounter == 7) {
                            if (levelState != 3) {
                                loadTitle();
                                showTitle();
                            }
                            break;
                        }
                        // Frames 1 to 60 stay in the intro. Frame 7 loads and shows the title
                        // unless levelState is 3. The first later frame switches to the menu at 60
                        // ms per frame.
                        if (frameCounter == 20 || frameCounter == 30 || frameCounter == 40 || frameCounter == 50 || frameCounter == 55 || frameCounter <= 60) {
                            break;
                        }
                        frameTime = 60L;
                        mainState = 31;
                        frameCounter = 0;
                        if (levelState != 3) {
                            startMusic();
                        }
                        break;
                    case 6:
                        if (!paused && !menuOpen) {
                            // 随机事件
                            if (findVariable("gs") >= 3 && !eventLocked && eventTimer % 1000 == 30) {
                                // The unsigned shift clears the sign bit, so the modulo always
                                // gives a valid index. The timer does not advance on a frame when
                                // an event fires.
                                triggerEvent(eventScripts[(random.nextInt() >>> 1) % eventScripts.length]);
                            } else {
                                eventTimer++;
                            }
                            if (moving) {
                                // When the move ends, control goes back to the script, and
                                // movingActorId is reset to -1. Id 0 is moved through movePlayer
                                // instead of stepping an actor.
                                if (moveStep++ <= moveSteps) {
                                    if (movingActorId != 0) {
                                        Actor actor = getActor(movingActorId);
                                        actor.step(moveDirection);
                                        for (int i = 0; i < actor.segments.length; i++) {
                                            actor.step(actor.segments[i]);
                                            if (checkContact(actor)) {
                                                stepEntity(actor);
                                            }
                                        }
                                        actor.face(moveDirection);
                                    } else {
                                        movePlayer(moveDirection);
                                    }
                                } else {
                                    moving = false;
                                    setScriptState((byte) 3);
                                    movingActorId = -1;
                                }
                            } else {
                                updatePlayer();
                            }
                            for (int i = 0; i < actorCount; i++) {
                                if (!actors[i].hidden && isOnScreen(actors[i])) {
                                    if (actors[i].type <= 13 && actors[i].type >= 5) {
                                        for (int j = 0; j < effectCount; j++) {
                                            // Effects of kind 8 to 12 hit the player. All other
                                            // kinds hit this actor. The check only runs for
                                            // visible, on-screen actors of type 5 to 13.
                                            if (effects[j] != null && (effects[j].kind < 8 || effects[j].kind > 12)) {
                                                effects[j].hit(actors[i]);
                                            }
                                            if (effects[j] != null && effects[j].kind >= 8 && effects[j].kind <= 12) {
                                                effects[j].hit(player);
                                            }
                                        }
                                    }
                                    if (actors[i].type >= 5 && actors[i].type <= 13 && frameCounter % 2 == 0) {
                                        chaseActor(actors[i]);
                                    }
                                    updateActor(actors[i]);
                                    // 类型 20：带动关联角色位移三次
                                    if (actors[i].type == 20 && actors[i].triggered && frameCounter % 2 == 0) {
                                        for (int j = 0; j < actorCount; j++) {
                                            if (actors[i].targetKey == actors[j].key) {
                                                // For three even frames, every actor whose key
                                                // matches targetKey is shifted by
                                                // shiftSteps[shiftIndex], so shiftSteps needs at
                                                // least three entries. After the third frame, the
                                                // linked actors are released and this actor resets.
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
                                    if (actors[i].type == 23 && actors[i].released) {
                                        for (int j = 0; j < actorCount; j++) {
                                            // The actor falls 2 pixels per update until its bottom
                                            // passes the bottom of an actor whose targetKey equals
                                            // its key.
                                            if (actors[j].targetKey == actors[i].key
                                                    && actors[i].posY + actors[i].height > actors[j].posY + actors[j].height) {
                                                actors[i].released = false;
                                                actors[i].landed = true;
                                            }
                                        }
                                        if (actors[i].released) {
                                            actors[i].posY += 2;
                                        }
                                    }
                                    // 类型 24：计数满 16 后隐藏
                                    if (actors[i].type == 24 && actors[i].state == 1) {
                                        actors[i].fadeCounter++;
                                        // With state 1, the actor is hidden after 16 updates.
                                        if (actors[i].fadeCounter >= 16) {
                                            actors[i].hidden = true;
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < effectCount; i++) {
                                if (effects[i] != null) {
                                    // Any pack name not in this list keeps the previous packIndex.
                                    if (packName.equals("/0.pack")) {
                                        packIndex = 0;
                                    } else if (packName.equals("/1.pack")) {
                                        packIndex = 1;
                                    } else if (packName.equals("/2.pack")) {
                                        packIndex = 2;
                                    } else if (packName.equals("/3.pack")) {
                                        packIndex = 3;
                                    } else if (packName.equals("/4.pack")) {
                                        packIndex = 4;
                                    } else if (packName.equals("/5.pack")) {
                                        packIndex = 5;
                                    }
                                    effects[i].setStage(packIndex);
                                }
                            }
                            updateScene();
                        }
                        break;
                    case 31:
                        updateMenu();
                        break;
                    default:
                        break;
                }
                // 移除已结束的特效，其余更新
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i] != null) {
                        if (effects[i].finished) {
                            // Finished effects leave a null slot, and effectCount is not reduced,
                            // so every loop over effects checks for null.
                            effects[i] = null;
                        } else {
                            effects[i].update();
                        }
                    }
                }
                releasePanels();
                updateTime = System.currentTimeMillis() - frameStart;
                repaint();
                // These are measured after repaint(), which only requests a paint.
                frameElapsed = System.currentTimeMillis() - frameStart;
                frameTotal = System.currentTimeMillis() - frameStart;
                // 帧率控制
                try {
                    // Sleeps for the rest of the frame. For example, a frameTime of 60 and 45 ms
                    // elapsed gives a 15 ms sleep. An overrun frame does not sleep.
                    if (frameElapsed < frameTime) {
                        Thread.sleep(frameTime - frameElapsed);
                    }
                } catch (Exception exception) {}
            }
        }
    }
}
