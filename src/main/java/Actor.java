/*
 * Keeps the position, stats and animation timers of one figure on the map, and paints it. The
 * constructor fills in size, hitbox, speed and level from the shared sprite table, then derives
 * the stats through setLevel. Movement calls change x and y, and combat code sets the timers.
 * Every draw call first advances all timers by one frame, so swings, combo windows, blinking and
 * shaking run on drawn frames. The sprite image is looked up on the first draw and the result is
 * kept, even when it is missing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A figure on the map: the player (kind 0), an enemy (kinds 5-13) or an object such as a chest,
 * a tree or a trigger. x and y are map pixels of the top-left corner of its box.
 *
 * Size, hitbox, speed and level come from the sprite table /spr.spr (GameCanvas.spriteData):
 *   bytes 0-1   N, the number of kinds (big-endian)
 *   then one 8-byte record for each kind 0..N-1, at offset 2 + 8 * kind:
 *     width, height, hitOffsetX, hitOffsetY, hitWidth, hitHeight, moveSpeed, level
 *   all unsigned bytes. A zero width, height, hitWidth, hitHeight, moveSpeed or level means
 *   "use the default". The name of kind k is GameCanvas.spriteNames[k] (from /spr.sps).
 * Without the table an actor is 16x16 with the whole box as hitbox and moves 2 px (player) or
 * 1 px (others) per step.
 *
 * Directions: 1 up (-y), 2 down (+y), 3 left (-x), 4 right (+x); 5 up-left, 6 up-right,
 * 7 down-left, 8 down-right. A vertical step is moveSpeed pixels, a horizontal one 2 * moveSpeed.
 */
public class Actor {
    // The cardinal parts of the diagonals 5..8. These arrays are shared, so nobody may write
    // into stepQueue.
    private static final byte[][] DIAGONAL_PARTS = {{1, 3}, {1, 4}, {2, 3}, {2, 4}};
    /**
     * One-step queues for the cardinals 1..4, indexed by direction - 1, so setAction hands out a
     * shared array instead of allocating one.
     */
    private static final byte[][] CARDINAL = {{1}, {2}, {3}, {4}};
    private static final byte[] NO_STEPS = new byte[0];

    // frames a swing lasts, and frames after it in which the next press still continues the combo
    private static final int SWING_FRAMES = 6;
    private static final int COMBO_FRAMES = 6;

    public int x, y, width, height;
    public int hitOffsetX, hitOffsetY, hitWidth, hitHeight;
    public int kind, id;
    /**
     * Starts at 7, down-left, until setAction or face turns the actor.
     */
    public byte facing = 7;
    public byte[] stepQueue = NO_STEPS;
    public int moveSpeed;

    public int hp, maxHp, mp, maxMana, rage, level, exp, expNeeded;
    public int attack, defense, agility, intellect, gold;
    // the inner force (内力) that worn items raise; not the movement speed
    public int innerForce;
    public int weaponType;

    public boolean dead, hidden, enabled = true, moving;
    // combo step 1..3 while a swing is running, 0 otherwise
    public int actionState;
    // generic state that scripts and GameCanvas set (event freeze, shake counter, fade trigger)
    public int state;
    // the key value this actor passes to the effects it makes
    public int effectKey;
    public int attackIndex;
    /**
     * Five slots, one for each value 0..4 that setAttack accepts; every new swing and resetMotion
     * clear them all.
     */
    public boolean[] attackQueued = new boolean[5];

    // text shown above the actor while statusTimer counts from 0 up to 20
    public String statusMessage;
    public int statusTimer = 20;
    // the actor blinks while hurtTimer counts from 0 up to 20; lastAttack is the attack that hit it
    public int hurtTimer = 20;
    public int lastAttack;
    // the actor shakes while hitTimer counts up from 1
    public int hitTimer, maxHitCount = 1;

    public boolean opened, triggered, hasItem, released, landed;
    // an owner (tree) links its children through targetKey == child.key
    public int targetKey = -2, key = -1;
    /**
     * shift moves only the drawn sprite sideways, since draw adds it to left; x and the hitbox
     * stay where they are.
     */
    public int shift, shiftIndex, fadeCounter;
    public int[] shiftSteps = {2, -4, 2};

    public int screenX, screenY, offsetY;
    public String name, title, scriptName, facePath;
    public int frame, stage, baseStage, talkStep, col, row;

    private int swingTimer, comboTimer;
    private int walkTick, lastDrawX, lastDrawY;
    private Image image;
    private boolean imageLoaded;

    public Actor(int kind, int id) {
        this.kind = kind;
        this.id = id;
        width = 16;
        height = 16;
        // These defaults hold when the table is missing or its record byte is 0.
        moveSpeed = kind == 0 ? 2 : 1;
        // Enemy kinds share levels in pairs: 5 and 6 give 1, 7 and 8 give 2, and so on up to 13,
        // which gives 5.
        int lvl = kind >= 5 && kind <= 13 ? (kind - 5) / 2 + 1 : 1;

        byte[] d = GameCanvas.spriteData;
        int at = 2 + 8 * kind;
        // The kind must be below the count in the first two bytes and its whole record must be
        // present, e.g. kind 5 reads bytes 42..49 and needs a length of at least 50; otherwise
        // every default stays.
        if (d != null && d.length >= 2 && kind >= 0 && kind < ((d[0] & 0xff) << 8 | (d[1] & 0xff))
                && d.length >= at + 8) {
            width = pick(d[at], width);
            height = pick(d[at + 1], height);
            // Offsets of 0 are real values, so they are taken as they are and not passed through
            // pick.
            hitOffsetX = d[at + 2] & 0xff;
            hitOffsetY = d[at + 3] & 0xff;
            hitWidth = d[at + 4] & 0xff;
            hitHeight = d[at + 5] & 0xff;
            moveSpeed = pick(d[at + 6], moveSpeed);
            lvl = pick(d[at + 7], lvl);
        }
        // Runs after the table so that it covers both a zero in the record and a missing table:
        // the whole box becomes the hitbox.
        if (hitWidth == 0) {
            hitWidth = width;
        }
        if (hitHeight == 0) {
            hitHeight = height;
        }
        // depth sorting uses y + offsetY, so actors are ordered by their feet
        offsetY = height;

        String[] names = GameCanvas.spriteNames;
        if (names != null && kind >= 0 && kind < names.length && names[kind] != null
                && names[kind].length() > 0) {
            name = names[kind].toLowerCase();
        } else {
            name = "actor" + kind;
        }
        title = "";
        scriptName = "";
        facePath = "/rFace.png";
        // a tree's fruit holds the item that shaking the tree pays out
        hasItem = kind == 23;
        // The player always starts at level 1, whatever the table's level byte says.
        setLevel(kind == 0 ? 1 : lvl);
    }

    /**
     * Reads the byte unsigned, so 0xC8 gives 200, and turns 0 into the fallback.
     */
    private static int pick(byte value, int fallback) {
        int v = value & 0xff;
        return v == 0 ? fallback : v;
    }

    /** Sets the level and the stats that follow from it; hp and mp are refilled. */
    public void setLevel(int lvl) {
        if (lvl < 1) {
            lvl = 1;
        }
        level = lvl;
        // Grows with the square of the level, e.g. level 3 needs 180.
        expNeeded = lvl * lvl * 20;
        if (kind == 0) {
            // level 1: 100 hp, 50 mp, attack 10, defense 3
            maxHp = 80 + 20 * lvl;
            maxMana = 40 + 10 * lvl;
            attack = 9 + lvl;
            defense = 2 + lvl;
        } else {
            // a level-1 enemy has 18 hp and defense 1, so a level-1 player needs two hits
            maxHp = 10 + 8 * lvl;
            maxMana = 10;
            attack = 4 + 2 * lvl;
            defense = lvl;
            // GameCanvas pays the kill with the enemy's attack; exp holds the same reward
            exp = attack;
        }
        hp = maxHp;
        mp = maxMana;
    }

    /**
     * Sets facing and the step queue. A diagonal 5..8 becomes the queue of its two cardinal parts.
     * A cardinal 1..4 only turns the actor while it is one of the queued steps (callers step
     * through the queue with it); otherwise the queue becomes that one step. Any other value
     * stops the actor: empty queue, facing kept.
     */
    public void setAction(int d) {
        // For example, setAction(8) queues {2, 4}; a following setAction(2) only faces down and
        // keeps {2, 4}, while setAction(3) replaces the queue with {3}.
        if (d >= 5 && d <= 8) {
            facing = (byte) d;
            stepQueue = DIAGONAL_PARTS[d - 5];
            moving = true;
        } else if (d >= 1 && d <= 4) {
            facing = (byte) d;
            boolean queued = false;
            for (int i = 0; i < stepQueue.length; i++) {
                if (stepQueue[i] == d) {
                    queued = true;
                }
            }
            if (!queued) {
                stepQueue = CARDINAL[d - 1];
            }
            moving = true;
        } else {
            stepQueue = NO_STEPS;
            moving = false;
        }
    }

    /** Turns the actor; the step queue is left alone. */
    public void face(int d) {
        facing = (byte) d;
    }

    /** Starts combo step n (1..3). The swing ends by itself after SWING_FRAMES drawn frames. */
    public void setAttack(byte n) {
        // Clamped to 0..4, so the combo step used as a frame column and as attackIndex stays in
        // range.
        int step = n < 0 ? 0 : (n > 4 ? 4 : n);
        actionState = step;
        attackIndex = step;
        for (int i = 0; i < attackQueued.length; i++) {
            attackQueued[i] = false;
        }
        // comboTimer is cleared so that tick cannot reset attackIndex while this swing runs.
        swingTimer = SWING_FRAMES;
        comboTimer = 0;
        // every swing may land one hit
        GameCanvas.damageDealt = false;
    }

    /** One step on the map while the view scrolls along; the screen position stays. */
    public void walk(int dir) {
        // Only the map position changes; the next draw recomputes screenX and screenY from x and
        // y.
        x += stepX(dir);
        y += stepY(dir);
    }

    /** One step on the map and on screen, kept so the box stays inside the given screen area. */
    public void clampMove(int dir, int minX, int minY, int maxX, int maxY) {
        // The move is first clamped in screen space and then the same difference goes to the map.
        // E.g. screenX 158, moveSpeed 2, right, maxX - width 160: sx is 160 and x grows by 2, not
        // 4.
        int sx = clamp(screenX + stepX(dir), minX, maxX - width);
        int sy = clamp(screenY + stepY(dir), minY, maxY - height);
        x += sx - screenX;
        y += sy - screenY;
        screenX = sx;
        screenY = sy;
    }

    /**
     * max is applied first, so when min exceeds max the result is min.
     */
    private static int clamp(int v, int min, int max) {
        if (v > max) {
            v = max;
        }
        return v < min ? min : v;
    }

    private int stepX(int dir) {
        // With moveSpeed 2 a horizontal step is 4 px and a vertical one 2 px.
        return dir == 3 ? -2 * moveSpeed : (dir == 4 ? 2 * moveSpeed : 0);
    }

    private int stepY(int dir) {
        return dir == 1 ? -moveSpeed : (dir == 2 ? moveSpeed : 0);
    }

    /** Back to the map origin with no motion, swing or shake left over. */
    public void resetMotion() {
        x = 0;
        y = 0;
        screenX = 0;
        screenY = 0;
        lastDrawX = 0;
        lastDrawY = 0;
        stepQueue = NO_STEPS;
        moving = false;
        actionState = 0;
        attackIndex = 0;
        for (int i = 0; i < attackQueued.length; i++) {
            attackQueued[i] = false;
        }
        swingTimer = 0;
        comboTimer = 0;
        hitTimer = 0;
        // 20 is the resting value, so the actor does not blink.
        hurtTimer = 20;
        shift = 0;
        frame = 0;
    }

    /** True if the map point lies in the hitbox. */
    public boolean containsPoint(int px, int py) {
        // Half-open on the right and bottom: x 32, hitOffsetX 4, hitWidth 8 covers px 36..43.
        int left = x + hitOffsetX;
        int top = y + hitOffsetY;
        return px >= left && px < left + hitWidth && py >= top && py < top + hitHeight;
    }

    // Runs once per drawn frame: swing, combo window, shake, blink, message and walk animation.
    private void tick() {
        // A swing lasts 6 frames, then the combo window another 6. attackIndex is cleared only
        // when the window runs out without a new setAttack, so a press within those 12 frames can
        // continue the combo.
        if (swingTimer > 0 && --swingTimer == 0) {
            actionState = 0;
            comboTimer = COMBO_FRAMES;
        } else if (comboTimer > 0 && --comboTimer == 0) {
            attackIndex = 0;
        }
        // Set to 1 from outside, the counter shows 2..6 on five drawn frames and then goes back to
        // 0.
        if (hitTimer > 0 && ++hitTimer > 6) {
            hitTimer = 0;
        }
        // Both counters stop at 20, which is their resting value.
        if (hurtTimer < 20) {
            hurtTimer++;
        }
        if (statusTimer < 20) {
            statusTimer++;
        }
        // The walk animation advances only on frames where the position changed since the last
        // draw, and then only on every fourth of them.
        if (x != lastDrawX || y != lastDrawY) {
            if (++walkTick % 4 == 0) {
                frame = (frame + 1) % 64;
            }
            lastDrawX = x;
            lastDrawY = y;
        }
    }

    /** Draws the actor at (x + baseX, y + baseY) with GameCanvas.graphics. */
    public void draw(int baseX, int baseY) {
        // tick runs before the early return, so hidden or dead actors still age their timers and
        // get a current screen position.
        tick();
        screenX = x + baseX;
        screenY = y + baseY;
        Graphics g = GameCanvas.graphics;
        // a paid-out fruit (kind 23) is dead but still falls and lies where it landed
        if (g == null || hidden || (dead && kind != 0 && kind != 23)) {
            return;
        }
        // Shaking alternates one pixel right on even counts and one left on odd ones.
        int left = screenX + shift + (hitTimer > 0 ? (hitTimer % 2 == 0 ? 1 : -1) : 0);
        int top = screenY;
        int color = g.getColor();
        // blink while hurt
        boolean show = hurtTimer >= 20 || hurtTimer % 4 < 2;
        // Only one load attempt is made; a failure leaves image null for good and the coloured box
        // is drawn instead.
        if (!imageLoaded) {
            imageLoaded = true;
            try {
                image = GameCanvas.getCachedImage(GameCanvas.mainPack, "/s" + kind + ".png");
            } catch (Exception e) {
                image = null;
            }
        }
        if (show && image != null) {
            // frames of width x height: the column is the animation frame (or the combo step
            // during a swing), the row the facing when the sheet has rows
            int cols = Math.max(1, image.getWidth() / width);
            int rows = Math.max(1, image.getHeight() / height);
            // E.g. a 64x32 sheet with 16x16 frames has 4 columns and 2 rows; walk frame 5 uses
            // column 1, and facing 3 uses row (3 - 1) % 2 = 0.
            int c = (actionState > 0 ? actionState : frame) % cols;
            int r = facing > 0 ? (facing - 1) % rows : 0;
            // The clip is saved, narrowed to one frame so the shifted sheet shows only that cell,
            // and then restored for whatever is drawn next.
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(left, top, width, height);
            g.drawImage(image, left - c * width, top - r * height, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        } else if (show) {
            g.setColor(placeholderColor());
            // Opened objects are shown as an outline, closed ones as a filled box.
            if (opened) {
                g.drawRect(left, top, width - 1, height - 1);
            } else {
                g.fillRect(left, top, width, height);
            }
        }
        if (actionState > 0) {
            // the swing: a white stroke from the centre toward the facing
            int mx = left + width / 2;
            int my = top + height / 2;
            g.setColor(0xFFFFFF);
            // The stroke is one box width or height long in each axis, so a diagonal facing draws
            // it out to the box's corner.
            g.drawLine(mx, my, mx + dirX() * width, my + dirY() * height);
        }
        if (statusMessage != null && statusMessage.length() > 0 && statusTimer < 20) {
            g.setColor(0xFFFF00);
            g.drawString(statusMessage, left + width / 2, top - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Restores the colour the caller had set.
        g.setColor(color);
    }

    private int placeholderColor() {
        if (kind == 0) {
            return 0x3060FF;
        } else if (kind >= 5 && kind <= 13) {
            // Kinds 12 and 13 get a darker red than the other enemies.
            return kind >= 12 ? 0x900000 : 0xD03030;
        } else if (kind == 20 || kind == 23) {
            return 0x2E8B2E;
        } else if (kind == 19 || kind == 22 || kind == 24) {
            return 0x8B5A2B;
        }
        return 0xC0C040;
    }

    // unit vector of the facing, diagonals included
    private int dirX() {
        if (facing == 3 || facing == 5 || facing == 7) {
            return -1;
        }
        return facing == 4 || facing == 6 || facing == 8 ? 1 : 0;
    }

    /**
     * Up is -1 because screen y grows downward; a facing outside 1..8 gives 0 on both axes.
     */
    private int dirY() {
        if (facing == 1 || facing == 5 || facing == 6) {
            return -1;
        }
        return facing == 2 || facing == 7 || facing == 8 ? 1 : 0;
    }
}
