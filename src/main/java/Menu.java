/*
 * Runs one menu panel's slide animation and its selection. The constructor places the panel and
 * turns the starting y into a negative offset. update eases that offset up to 0 while the panel
 * slides in, and pushes it past the panel's own height while it slides out. handleKey moves the
 * selection only once the panel has settled. On closing, update switches the game's main state and
 * draw stops painting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of the in-game menu. It slides down from above into place, takes keys, and slides back
 * up when closed; once gone it sets `closed` and moves the game to `nextState`. The frame and the
 * page of the current state are drawn through GameCanvas.drawPanel.
 */
public class Menu {
    // the entries of the main panel, in the order of its pages 16, 17, 20, 23, 24
    public static final String[] entryNames = {"状态", "装备", "物品", "技能", "任务"};

    public Image[] tiles;
    public Image[] icons;
    public int x;
    public int y;
    public int width;
    public int height;
    public int entryCount;
    public int speed;
    public int rowHeight;
    // the distance from the resting place; 0 when settled
    public int offset;
    // 0 at rest, 1 sliding in, 2 sliding out
    public int state = 1;
    public int selection;
    public int nextState = 6;
    public boolean closed;

    /**
     * A width or height of 0 takes the screen's; y is where the slide starts, above the screen.
     * A panel with icons lists that many entries (the main panel).
     */
    public Menu(Image[] tiles, Image[] icons, int x, int y, int width, int height, int entryCount,
                int speed, int rowHeight, byte style) {
        this.tiles = tiles;
        this.icons = icons;
        this.x = x;
        this.width = width == 0 ? GameCanvas.screenWidth - 2 * x : width;
        this.height = height == 0 ? GameCanvas.screenHeight : height;
        // A full-height panel rests at the top; any other is centred vertically. The test uses the
        // height argument, not the resolved field.
        this.y = height == 0 ? 0 : (GameCanvas.screenHeight - this.height) / 2;
        this.entryCount = icons != null ? icons.length : entryCount;
        this.speed = speed;
        this.rowHeight = rowHeight;
        // E.g. screen height 320 and height 200 put the resting y at 60; a start y of -200 gives
        // offset -260.
        this.offset = y - this.y;
    }

    public void handleKey(int keyCode) {
        // This key starts the slide out in any state, even halfway through sliding in.
        if (keyCode == -6) {
            state = 2;
        } else if (state == 0 && entryCount > 0) {
            if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                // The selection wraps: with 5 entries, up from 0 goes to 4.
                selection = (selection + entryCount - 1) % entryCount;
            } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                selection = (selection + 1) % entryCount;
            }
        }
    }

    // One step of the slide
    public void update() {
        if (state == 1) {
            // The panel moves a third of the remaining distance, but at least speed. From -260
            // with speed 4: -174, -116, -78, -52, -35, -24, -16, -11, -7, -3, then 1, which snaps
            // to 0.
            offset += Math.max(speed, -offset / 3);
            if (offset >= 0) {
                offset = 0;
                state = 0;
            }
        } else if (state == 2 && !closed) {
            // The slide ends when the panel's bottom edge, y + offset + height, reaches the top of
            // the screen.
            offset -= Math.max(speed, (offset + y + height) / 3);
            if (offset <= -(y + height)) {
                closed = true;
                GameCanvas.mainState = (byte) nextState;
            }
        }
    }

    public void draw() {
        if (closed) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        int top = y + offset;
        // The clip keeps the sliding frame inside the panel's box; it is reset to the whole screen
        // before the rows are drawn.
        g.setClip(x, top, width, height);
        iApp.canvas.drawPanel(tiles, x, top, width, height);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The rows are centred vertically inside the panel.
        int rowTop = top + (height - entryCount * rowHeight) / 2;
        for (int i = 0; i < entryCount; i++) {
            int rowY = rowTop + i * rowHeight;
            if (icons[i] != null) {
                g.drawImage(icons[i], x + 24, rowY, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(i == selection ? 0xFFFF00 : 0xFFFFFF);
            g.setFont(GameCanvas.font);
            // The labels cycle through entryNames when there are more rows than names.
            g.drawString(entryNames[i % entryNames.length], x + width / 2, rowY + 2, Graphics.HCENTER | Graphics.TOP);
            if (i == selection && GameCanvas.cursorImage != null) {
                g.drawImage(GameCanvas.cursorImage, x + 12, rowY + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
