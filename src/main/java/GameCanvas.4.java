import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    public static String currentTitle;
    public static String statusText;
    public static final String onOffLabels[] = {
        "\u5173", "\u5F00"
    };
    public static final String skillErrorMessages[] = {
        "\u6CA1\u6709\u8DB3\u591F\u7684\u6280\u80FD\u70B9", "\u4E0D\u53EF\u4EE5\u5347\u7EA7\uFF01"
    };
    public static final String spellErrors[] = {
        "\u4E0D\u80FD\u4F7F\u7528\u6B64\u6CD5\u672F\uFF01", "\u6CD5\u529B\u4E0D\u591F\uFF01"
    };
    public static final String resourceLabels[] = {
        "\u8840", "\u5185\u529B"
    };
    public static final byte dropIndices[] = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    public byte fireballCount = 0;
    public static byte pageIndex;
    public static byte gameState2;
    public boolean loading;
    /**
     * Face 0, style 1, size 8 select the system face, bold, small. wrapText measures with this
     * font.
     */
    public static final Font font = Font.getFont(0, 1, 8);
    public boolean animating = false;
    public static long frameDelay;
    public static ListBox mainScript;
    public static ListBox cacheLayer;
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public static Image diaRects[];
    public static Image curImage;
    public static Image deadImage;
    public static String sMsg[];
    public static Image picFire;
    public static Image tileImages[];
    public static Image spriteImage;
    public static Image spAnim[];
    public static Image spriteImages[];
    public static Image focusImage;
    public static Image overlayImage;
    public static Image numberImage;
    public static Image iconImages[];
    public static int mapTimer = 400;
    public byte tileFlags[][];
    public byte attributeLayer[][];
    public Image mapImage;
    public static Actor player;
    public static int actorCount;
    public static int effectCount;
    /**
     * The actor and effect lists end at the first null slot, and scans rely on that.
     */
    public static Actor actors[] = new Actor[200];
    public static Effect effects[] = new Effect[200];
    public int baseY;
    public int baseX;
    public int mapColumns;
    public int mapRows;
    public int mapTileWidth;
    public int mapTileHeight;
    public int bufferColumns;
    public int bufferRows;
    public static byte imageCacheSize;
    public static byte imageCacheCapacity = 20;
    /**
     * Both cache arrays are sized by imageCacheCapacity, and clearImageCache re-creates them at
     * that size.
     */
    public static String imageCacheKeys[] = new String[imageCacheCapacity];
    public static Image imageCache[] = new Image[imageCacheCapacity];
    public int readPos;
    public String mapName;
    public int frameCount;
    public static String dialogLines[];
    public int progress;
    public int progressMax;
    public boolean loadingMap;
    public boolean dirty;
    public long previousKeyTime;
    public long keyTime;
    public int keyAction;
    public Player bgmPlayer;
    public Image backgroundTile;
    public static Graphics bufferGraphics;
    public static Graphics graphics;
    public int bufferWidth;
    public int bufferHeight;
    public boolean mapChanged;
    public static byte bonusBytes[];
    public static byte armorData[];
    public static byte eventFlags[];
    public static byte itemLevels[];
    public static byte inventorySlots[];
    public static byte sealFlags[];
    public static byte itemCounts[];
    public boolean active = true;
    public int minLevel;
    public static int gameState;
    private static int scriptLineCount;
    private static RoleVariable roleVariables[] = new RoleVariable[50];
    private static int roleVariableCount;
    private boolean firstRun = true;
    private boolean active2 = true;
    private boolean itemHintShown = false;
    public String scriptNames[];
    public int portalIds[];
    public static int heroType;
    public static byte difficulty = 0;
    public boolean bottomBarVisible = false;
    public int cameraShake;
    public int selected = 0;
    public int itemIndex = 0;
    public int iWidth;
    public int bagWidth;
    public int chapter;
    public int fillCount = 0;
    public int skillLevels[] = new int[8];
    public int currentSection = 0;
    public int savedTileX;
    public int savedTileY;
    public String currentMap = "";
    public String currentScript = "";

    // Checks story conditions for the current package and script and advances the plot.
    private void runScriptTriggers()
    {
        if(gameState == 5 && currentMap.equals("/0.pak") && currentScript.equals("/0.s") && fireballCount == 10)
        {
            // The loop stops at the first live actor of the target kind. If it reaches the last
            // filled slot (the next one is null) without finding one, every such actor is dead and
            // the plot advances.
            for(int i = 0; i < actorCount && (actors[i].kind != 24 || actors[i].dead); i++)
            {
                if(actors[i + 1] == null)
                {
                    player.stage = player.baseStage + 1;
                    player.setAction((byte)0);
                    loadPackage("/0.pak");
                    currentScript = "/01.s";
                    loadScript(mainScript, currentScript);
                    fireballCount = 0;
                }
            }

        }
        // firstRun makes this block run only once per game instance.
        if(gameState == 5 && currentMap.equals("/0.pak") && currentScript.equals("/01.s") && firstRun)
        {
            player.talkStep = 0;
            inventorySlots[0] = 6;
            player.message = (new StringBuffer()).append("\u5DF2\u5F97\u5230").append(skillTable[dropIndices[5]][0]).toString();
            if(player.step >= 20)
                player.step = 0;
            active2 = false;
            firstRun = false;
        }
        if(gameState == 5 && currentMap.equals("/0.pak") && currentScript.equals("/01.s") && itemHintShown)
        {
            skillLevels[0] = 1;
            fillCount = 1;
            itemHintShown = false;
            currentSection = 2;
            showDialog("\u5B66\u4F1A\u4E86\u521D\u7EA7\u706B\u6CD5\u672F\uFF0C\u8BF7\u63091\u62167\u952E\u79FB\u52A8\u6CD5\u672F\u9009\u6846\uFF0C\u6309\u201C*\u201D\u952E\u4F7F\u7528\u6B64\u6CD5\u672F", true);
        }
        if(gameState == 5 && currentMap.equals("/1.pak") && currentTitle.equals("/boss1.map"))
        {
            // This advances only when no live actor of kind 5 to 11 remains on the boss map.
            for(int i = 0; i <= 200 && (actors[i].kind < 5 || actors[i].kind > 11 || actors[i].dead); i++)
                if(actors[i + 1] == null)
                {
                    player.stage = player.baseStage + 1;
                    player.setAction((byte)0);
                    currentScript = "/dialogto2.s";
                    loadScript(mainScript, currentScript);
                    break;
                }

        }
        if(gameState == 5 && currentMap.equals("/3.pak") && currentTitle.equals("/Boss2.map"))
        {
            // After the kind-12 actor dies, every live actor of kind 5 to 10 is marked dead before
            // the story moves on.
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

                    pushStorageItem((byte)8);
                    player.stage = player.baseStage + 1;
                    player.setAction((byte)0);
                    currentScript = "/dialogto4.s";
                    loadScript(mainScript, currentScript);
                    break;
                }

        }
        if(gameState == 5 && currentMap.equals("/3.pak") && (currentScript.equals("/31.s") || currentScript.equals("/32.s") || currentScript.equals("/33.s") || currentScript.equals("/34.s") || currentScript.equals("/35.s")))
        {
            // When every actor of kind 5 to 10 is dead, two entities are spawned. The second one
            // is tied to the script /to30.s.
            for(int i = 0; i <= 200 && (actors[i].kind < 5 || actors[i].kind > 10 || actors[i].dead); i++)
                if(actors[i + 1] == null)
                {
                    spawnEntity(19, 6, 15, 7, "", "");
                    spawnEntity(17, 5, 10, 4, "/to30.s", "");
                    break;
                }

        }
        if(gameState == 5 && currentMap.equals("/3.pak") && currentScript.equals("/36.s"))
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
        if(gameState == 5 && currentMap.equals("/5.pak") && currentTitle.equals("/boss3.map"))
        {
            // Same pattern as the second boss, but keyed on actor kind 13.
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
                    player.setAction((byte)0);
                    currentScript = "/dialogend.s";
                    loadScript(mainScript, currentScript);
                    break;
                }

        }
    }

    /**
     * Four copies offset by one pixel in the outline colour are drawn first, then the text in the
     * fill colour on top. Anchor 20 is TOP | LEFT.
     */
    public static void drawOutlinedText(String string, int x, int y, int outlineColor, int fillColor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(string, x - 1, y, 20);
        graphics.drawString(string, x + 1, y, 20);
        graphics.drawString(string, x, y - 1, 20);
        graphics.drawString(string, x, y + 1, 20);
        graphics.setColor(fillColor);
        graphics.drawString(string, x, y, 20);
    }

    public static String[] wrapText(String string, int maxWidth)
    {
        int start = 0;
        int end = 0;
        int lineWidth = 0;
        int lineCount = 0;
        Vector lineVector = new Vector();
        // The trailing newline makes the last line get added too. An empty string yields one empty
        // line.
        string = (new StringBuffer()).append(string).append('\n').toString();
        for(int i = 0; i < string.length(); i++)
        {
            lineWidth += font.charWidth(string.charAt(i));
            // A line is cut before the character that reaches maxWidth, and that character starts
            // the next line. Newline characters themselves are dropped.
            if(lineWidth >= maxWidth || string.charAt(i) == '\n')
            {
                lineVector.addElement(new String(string.substring(start, i)));
                start = i;
                if(string.charAt(i) == '\n')
                    start++;
                lineCount++;
                lineWidth = 0;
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
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                clearVariables();
                int varCount = dis.readInt();
                for(int i = 0; i < varCount; i++)
                {
                    String name = dis.readUTF();
                    int value = dis.readInt();
                    addVariable(name, value);
                }

                // Fields must be read in exactly the order saveRole writes them. The package and
                // script are loaded here, before the title and status are read.
                currentMap = dis.readUTF();
                currentScript = dis.readUTF();
                loadScript(cacheLayer, "/start.s");
                loadPackage(currentMap);
                loadScript(mainScript, currentScript);
                currentTitle = dis.readUTF();
                statusText = dis.readUTF();
                // readMapHeader uses currentTitle and statusText, so it has to come after those
                // two reads.
                if(mapImage == null)
                    readMapHeader();
                currentSection = dis.readInt();
                chapter = dis.readInt();
                fillCount = dis.readInt();
                heroType = dis.readInt();
                difficulty = dis.readByte();
                savedTileX = dis.readInt();
                savedTileY = dis.readInt();
                // The player is rebuilt from saved stats. Position is stored separately as tile
                // coordinates in savedTileX and savedTileY.
                player = new Actor(0, 0);
                player.hp = dis.readInt();
                player.level = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                player.agility = dis.readInt();
                player.intellect = dis.readInt();
                player.mp = dis.readInt();
                player.exp = dis.readInt();
                player.gold = dis.readInt();
                // Counts come from the record and are not checked against array sizes. skillLevels
                // holds 8, and bonusBytes, eventFlags and inventorySlots must already be
                // allocated, as initGame does before calling loadRole.
                int skillLen = dis.readInt();
                for(int i = 0; i < skillLen; i++)
                    skillLevels[i] = dis.readInt();

                int dropLen = dis.readInt();
                for(int i = 0; i < dropLen; i++)
                    bonusBytes[i] = dis.readByte();

                int evLen = dis.readInt();
                for(int i = 0; i < evLen; i++)
                    eventFlags[i] = dis.readByte();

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
        try
        {
            RecordStore rs = RecordStore.openRecordStore("ROLE", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(roleVariableCount);
            for(int i = 0; i < roleVariableCount; i++)
            {
                dos.writeUTF(roleVariables[i].name);
                dos.writeInt(roleVariables[i].value);
            }

            dos.writeUTF(currentMap);
            dos.writeUTF(currentScript);
            dos.writeUTF(currentTitle);
            dos.writeUTF(statusText);
            dos.writeInt(currentSection);
            dos.writeInt(chapter);
            dos.writeInt(fillCount);
            dos.writeInt(heroType);
            dos.writeByte(difficulty);
            // The position is saved in tiles, not pixels: x = 100 with 16-pixel tiles is stored as
            // 6.
            dos.writeInt(player.x / mapTileWidth);
            dos.writeInt(player.y / mapTileHeight);
            dos.writeInt(player.hp);
            dos.writeInt(player.level);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeInt(player.agility);
            dos.writeInt(player.intellect);
            dos.writeInt(player.mp);
            dos.writeInt(player.exp);
            dos.writeInt(player.gold);
            // The 8 written here matches the length of skillLevels, and loadRole uses it as its
            // read count.
            dos.writeInt(8);
            for(int i = 0; i < 8; i++)
                dos.writeInt(skillLevels[i]);

            dos.writeInt(bonusBytes.length);
            for(int i = 0; i < bonusBytes.length; i++)
                dos.writeByte(bonusBytes[i]);

            dos.writeInt(eventFlags.length);
            for(int i = 0; i < eventFlags.length; i++)
                dos.writeByte(eventFlags[i]);

            dos.writeInt(inventorySlots.length);
            for(int i = 0; i < inventorySlots.length; i++)
                dos.writeByte(inventorySlots[i]);

            byte record[] = baos.toByteArray();
            // The whole save lives in record 1. It is overwritten once it exists and added on the
            // first save.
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
        }
    }

    public void initGame(boolean animate)
    {
        startScreen("");
        progressMax = 10;
        try
        {
            picFire = Image.createImage("/attack.png");
            curImage = Image.createImage("/bgj.png");
            deadImage = Image.createImage("/dead.png");
            diaRects = new Image[8];
            for(int i = 0; i < 8; i++)
                diaRects[i] = Image.createImage((new StringBuffer()).append("/diaRect").append(i).append(".png").toString());
        }
        catch(Exception e) { }
        loadingMap = false;
        dialogLines = (String[])null;
        mainScript = new ListBox("/m.pak");
        tileImages = new Image[2];
        tileImages[0] = mainScript.getImage("/hp0.png");
        tileImages[1] = mainScript.getImage("/hp1.png");
        spriteImage = mainScript.getImage("/map.png");
        iconImages = new Image[4];
        iconImages[0] = loadImage("/icon.png");
        iconImages[2] = loadImage("/babyBack.png");
        iconImages[3] = loadImage("/babyHp.png");
        spAnim = new Image[2];
        spAnim[0] = mainScript.getImage("/skill0.png");
        spAnim[1] = mainScript.getImage("/skill1.png");
        focusImage = mainScript.getImage("/item.png");
        onSpriteLoad();
        mainScript.close();
        cacheLayer = new ListBox("/co.pak");
        baseX = 0;
        baseY = 0;
        progress = 0;
        // The persistent state arrays are allocated only on the first call. Later calls keep their
        // contents, and active stays false from then on.
        if(active)
        {
            bonusBytes = new byte[4];
            eventFlags = new byte[36];
            inventorySlots = new byte[36];
            itemCounts = new byte[12];
            armorData = new byte[3];
            itemLevels = new byte[12];
            sealFlags = new byte[6];
            active = false;
        }
        // A new game runs every line of /var.s to set up the variables before /start.s is loaded.
        // The other path restores everything from the save.
        if(!animate)
        {
            clearVariables();
            loadScript(cacheLayer, "/var.s");
            for(int i = 0; i < scriptLineCount; i++)
                runScriptStep();

            loadScript(cacheLayer, "/start.s");
        } else
        {
            loadRole();
        }
        loading = false;
    }

    public static void clearImageCache()
    {
        // Clearing the cache also empties the actor list, because actors may hold images from it.
        for(int i = 0; i < actorCount; i++)
            actors[i] = null;

        actorCount = 0;
        // The arrays are dropped before System.gc() so the old images can be reclaimed before new
        // arrays are allocated.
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
            int freeCourt = -1;
            // A slot whose key is empty is reused, so the cache size only grows when no such slot
            // exists.
            for(int i = 0; i < imageCacheSize; i++)
                if(imageCacheKeys[i] == "")
                    freeCourt = i;

            int i = imageCacheSize;
            if(freeCourt != -1)
                i = freeCourt;
            imageCacheKeys[i] = name;
            if(packageFile != null && packageFile.indexOf(name) >= 0)
                imageCache[i] = packageFile.getImage(name);
            else
                imageCache[i] = iApp.resources.getImage(name);
            if(freeCourt == -1)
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
        // Switching packages frees the image cache, actors and effects before the new package is
        // opened.
        currentMap = fileName;
        clearImageCache();
        clearTiles();
        if(numberImage == null)
            numberImage = loadImage("/number.png");
        mainScript = new ListBox(fileName);
        gameState2 = 9;
        progress = 0;
    }

    public void readMapHeader()
    {
        readPos = 0;
        loadMapImage(statusText);
        byte data[] = mainScript.getBytes(currentTitle);
        // The four header fields are single signed bytes, so a width, height or tile size above
        // 127 reads as negative.
        mapColumns = data[readPos++];
        mapRows = data[readPos++];
        mapTileWidth = data[readPos++];
        mapTileHeight = data[readPos++];
        tileFlags = new byte[mapColumns][mapRows];
        attributeLayer = new byte[mapColumns][mapRows];
        // The file stores tiles row by row, two bytes each (flag, then attribute), but both arrays
        // are indexed [column][row].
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
            // Each object id is a 16-bit big-endian value; only the low byte is masked, so a high
            // byte of 0x01 and a low byte of 0x2C give 300. The name bytes that follow use the
            // platform's default charset.
            int objectId = data[readPos++] << 8 | data[readPos++] & 0xff;
            byte objectNameLength = data[readPos++];
            portalIds[i] = objectId;
            scriptNames[i] = new String(data, readPos, objectNameLength);
            readPos += objectNameLength;
        }

        data = null;
        mapName = statusText;
        // The buffer holds one tile more than the screen when the width divides evenly and two
        // when it does not, so a scrolled partial tile is still covered. For example 176/16 gives
        // 12 columns and 180/16 gives 13.
        if(screenWidth % mapTileWidth == 0)
            bufferColumns = screenWidth / mapTileWidth + 1;
        else
            bufferColumns = screenWidth / mapTileWidth + 2;
        if(screenHeight % mapTileHeight == 0)
            bufferRows = screenHeight / mapTileHeight + 1;
        else
            bufferRows = screenHeight / mapTileHeight + 2;
        backgroundTile = Image.createImage(bufferColumns * mapTileWidth, bufferRows * mapTileHeight);
        bufferWidth = backgroundTile.getWidth();
        bufferHeight = backgroundTile.getHeight();
        bufferGraphics = backgroundTile.getGraphics();
        // This is the number of tiles in the tileset image: a 128x64 image with 16x16 tiles gives
        // 8 * 4 = 32.
        minLevel = mapImage.getWidth() / mapTileWidth * (mapImage.getHeight() / mapTileHeight);
    }

    public boolean enterMap(String scriptName, String fileName)
    {
        baseX = 0;
        baseY = 0;
        mapChanged = true;
        bottomBarVisible = false;
        currentTitle = scriptName;
        statusText = fileName;
        cameraShake = 0;
        mapTimer = 400;
        // Both label widths include 10 pixels of padding.
        iWidth = font.stringWidth((new StringBuffer()).append(spellTable[selected][0]).append(skillLevels[selected]).append("\u7EA7").toString()) + 10;
        bagWidth = font.stringWidth(skillTable[itemIndex][0]) + 10;
        // Every actor and effect is cleared and the caches are freed before the new map data is
        // loaded. This keeps peak memory lower.
        for(int i = 0; i < actorCount; i++)
            actors[i] = null;

        for(int i = 0; i < effectCount; i++)
            effects[i] = null;

        actorCount = 0;
        effectCount = 0;
        attributeLayer = (byte[][])null;
        tileFlags = (byte[][])null;
        clearImageCache();
        clearTiles();
        System.gc();
        frameCount = 0;
        // The player object survives map changes. It is created at level 1 only when none exists
        // yet.
        if(player == null)
        {
            player = new Actor(heroType, 0);
            player.level = 1;
        }
        player.facing = 1;
        // The player always takes actor slot 0 on a new map.
        actors[actorCount++] = player;
        player.reset();
        readPos = 0;
        loadMapImage(fileName);
        byte data[] = mainScript.getBytes(scriptName);
        mapColumns = data[readPos++];
        mapRows = data[readPos++];
        mapTileWidth = data[readPos++];
        mapTileHeight = data[readPos++];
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
            // Same object-table layout as readMapHeader: a big-endian id, a length byte, then the
            // name bytes.
            int objectId = data[readPos++] << 8 | data[readPos++] & 0xff;
            byte objectNameLength = data[readPos++];
            portalIds[i] = objectId;
            scriptNames[i] = new String(data, readPos, objectNameLength);
            readPos += objectNameLength;
        }

        data = null;
        mapName = fileName;
        // Same sizing rule as readMapHeader: one spare tile if the screen divides evenly, two
        // otherwise.
        if(screenWidth % mapTileWidth == 0)
            bufferColumns = screenWidth / mapTileWidth + 1;
        else
            bufferColumns = screenWidth / mapTileWidth + 2;
        if(screenHeight % mapTileHeight == 0)
            bufferRows = screenHeight / mapTileHeight + 1;
        else
            bufferRows = screenHeight / mapTileHeight + 2;
        backgroundTile = Image.createImage(bufferColumns * mapTileWidth, bufferRows * mapTileHeight);
        bufferWidth = backgroundTile.getWidth();
        bufferHeight = backgroundTile.getHeight();
        bufferGraphics = backgroundTile.getGraphics();
        minLevel = mapImage.getWidth() / mapTileWidth * (mapImage.getHeight() / mapTileHeight);
        return true;
    }

    public void clearTiles()
    {
        for(int i = 0; i < effectCount; i++)
            effects[i] = null;

        effectCount = 0;
        mapImage = null;
        System.gc();
    }

    public void loadMapImage(String imageName)
    {
        mapImage = mainScript.getImage(imageName);
        System.gc();
    }

    public static int normalizeKeyCode(int keyCode)
    {
        int key = -1;
        // Digits 2, 4, 6, 8 and 5 map onto the same codes as the matching negative key codes, so
        // either key set gives the same action. -6 also counts as -5.
        switch(keyCode)
        {
        case 52: // '4'
        case -3:
            key = -3;
            break;

        case 54: // '6'
        case -4:
            key = -4;
            break;

        case 50: // '2'
        case -1:
            key = -1;
            break;

        case 56: // '8'
        case -2:
            key = -2;
            break;

        case 53: // '5'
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
        // Key presses are dropped while loading unless an animation is running.
        if(loading && !animating)
            return;
        // The time of the previous press is kept alongside the current one.
        previousKeyTime = keyTime;
        keyTime = System.currentTimeMillis();
        dirty = true;
        keyAction = normalizeKey(keyCode);
    }
}
