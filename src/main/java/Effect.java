/*
 * Moves, draws and applies damage for one short-lived effect. The constructor derives the frame
 * size from the image and, for shots, a velocity in sixteenths of a pixel. Each update moves the
 * effect and counts its life down. hit tests overlap with one actor and applies damage with the
 * same death handling as a melee hit, and draw paints the frame chosen by the update count. Once
 * finished is set, update, hit and draw all do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short-lived picture on the map: a flying shot (frame 0) or an animation that stays on its
 * spot (frame 1). Kinds: 0-7 player spells, which fly in the owner's facing; 8-12 monster shots,
 * which fly toward where the player was when they were made; -1 death puff, -2 level-up sparkle
 * and 13 special-move burst, which are only shown. x and y are map pixels of its centre.
 *
 * An image wider than tall is a strip of square frames laid out horizontally.
 */
public class Effect {
    /**
     * A shot therefore travels 6 * 20 = 120 px along its longer axis, while an effect that is only
     * shown lasts 16 frames.
     */
    private static final int SHOT_SPEED = 6;
    private static final int SHOT_LIFE = 20;
    private static final int SHOW_LIFE = 16;

    public int kind;
    public boolean finished;
    public int x, y, power, key, stage;
    public byte frame;
    public Actor owner;

    private Image image;
    /**
     * 6x6 is the box used for hits and for the coloured placeholder when there is no image.
     */
    private int frames = 1, frameWidth = 6, frameHeight = 6;
    // velocity and the position's fraction, in 1/16 pixel
    private int vx, vy, fracX, fracY, tick, life;
    // targets already hit, so each takes the power at most once
    private Actor[] hitList = new Actor[4];
    private int hitCount;

    public Effect(Image img, int x, int y, int power, int kind, int key, byte frame, Actor owner) {
        this.image = img;
        this.x = x;
        this.y = y;
        this.power = power;
        this.kind = kind;
        this.key = key;
        this.frame = frame;
        this.owner = owner;
        if (img != null && img.getHeight() > 0) {
            int w = img.getWidth();
            int h = img.getHeight();
            // E.g. a 48x16 strip gives 3 frames of 16x16; a 16x48 image is a single frame.
            frames = w > h ? w / h : 1;
            frameWidth = w / frames;
            frameHeight = h;
        }
        // Callers pass the owner's top-left corner for shots and death puffs; start at its centre.
        if (owner != null && x == owner.x && y == owner.y) {
            this.x += owner.width / 2;
            this.y += owner.height / 2;
        }
        life = frame == 0 ? SHOT_LIFE : SHOW_LIFE;
        if (frame == 0) {
            Actor target = GameCanvas.player;
            if (kind >= 8 && kind <= 12 && target != null && target != owner) {
                // toward the centre of the player's hitbox; the longer axis moves SHOT_SPEED
                // pixels a frame
                int dx = target.x + target.hitOffsetX + target.hitWidth / 2 - this.x;
                int dy = target.y + target.hitOffsetY + target.hitHeight / 2 - this.y;
                // The longer axis sets the scale. With dx 30 and dy -7: vx = 30 * 96 / 30 = 96 (6
                // px a frame) and vy = -672 / 30 = -22, truncated toward zero.
                int len = Math.max(Math.abs(dx), Math.abs(dy));
                if (len > 0) {
                    vx = dx * SHOT_SPEED * 16 / len;
                    vy = dy * SHOT_SPEED * 16 / len;
                }
            } else if (owner != null) {
                // along the owner's facing, diagonals included
                int f = owner.facing;
                // The same mapping as Actor.dirX and dirY; a facing outside 1..8 leaves the shot
                // standing still.
                int sx = f == 3 || f == 5 || f == 7 ? -1 : (f == 4 || f == 6 || f == 8 ? 1 : 0);
                int sy = f == 1 || f == 5 || f == 6 ? -1 : (f == 2 || f == 7 || f == 8 ? 1 : 0);
                vx = sx * SHOT_SPEED * 16;
                vy = sy * SHOT_SPEED * 16;
            }
        }
    }

    /** One frame: a shot moves, a sparkle rises; the effect finishes when its life is over. */
    public void update() {
        if (finished) {
            return;
        }
        tick++;
        if (frame == 0) {
            fracX += vx;
            fracY += vy;
            // whole pixels move x and y, the rest stays in the fraction (also when negative)
            x += fracX >> 4;
            y += fracY >> 4;
            fracX &= 15;
            fracY &= 15;
        } else if (kind == -2) {
            y--;
        }
        // Finishing by life count ends shots that never hit anything.
        if (tick >= life) {
            finished = true;
        }
    }

    /** Applies the power once to an actor the effect overlaps; a shot ends on its first hit. */
    public void hit(Actor a) {
        // Powerless, finished or dead cases are ignored, and the owner is never hit by its own
        // effect.
        if (a == null || power <= 0 || finished || a == owner || a.dead) {
            return;
        }
        for (int i = 0; i < hitCount; i++) {
            if (hitList[i] == a) {
                return;
            }
        }
        // The effect's frame box and the target's hitbox must overlap; touching edges do not
        // count.
        int left = x - frameWidth / 2;
        int top = y - frameHeight / 2;
        int aLeft = a.x + a.hitOffsetX;
        int aTop = a.y + a.hitOffsetY;
        if (left >= aLeft + a.hitWidth || aLeft >= left + frameWidth
                || top >= aTop + a.hitHeight || aTop >= top + frameHeight) {
            return;
        }
        // The list doubles when full, so an effect that is only shown can hit any number of
        // targets, each once.
        if (hitCount == hitList.length) {
            Actor[] bigger = new Actor[hitCount * 2];
            System.arraycopy(hitList, 0, bigger, 0, hitCount);
            hitList = bigger;
        }
        hitList[hitCount++] = a;
        // The damage is never below 1, e.g. power 5 against defense 100 still takes 1.
        a.hp -= Math.max(power - a.defense, 1);
        // as a melee hit: hp at or below zero kills, a lost player ends the fight
        if (a.hp <= 0) {
            a.hp = 0;
            GameCanvas game = iApp.canvas;
            if (a.kind == 0) {
                // The player keeps dead false at 0 hp; the notice takes over.
                game.showNotice(0);
            } else {
                a.dead = true;
                if (owner == GameCanvas.player) {
                    // Experience is only granted when the player's own effect made the kill.
                    game.gainExperience(a);
                }
                game.spawnDeathEffect(a);
                if (a.kind == 10) {
                    game.playEndStory();
                }
            }
        } else {
            // same bookkeeping as a melee hit: remember the attack and start the hurt blink
            a.lastAttack = power;
            // A blink already running is not restarted, so a string of hits does not keep the
            // actor blinking.
            if (a.hurtTimer >= 20) {
                a.hurtTimer = 0;
            }
        }
        if (frame == 0) {
            finished = true;
        }
    }

    /** Draws the current frame centred on (x + baseX, y + baseY) with GameCanvas.graphics. */
    public void draw(int baseX, int baseY) {
        Graphics g = GameCanvas.graphics;
        if (g == null || finished) {
            return;
        }
        int left = x + baseX - frameWidth / 2;
        int top = y + baseY - frameHeight / 2;
        if (image != null) {
            // The strip's frame cycles with the update count, e.g. 3 frames show 0, 1, 2, 0, ...
            int f = tick % frames;
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(left, top, frameWidth, frameHeight);
            g.drawImage(image, left - f * frameWidth, top, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        } else {
            int color = g.getColor();
            // Without an image the kind chooses the colour of a filled frame-sized box.
            if (kind >= 8 && kind <= 12) {
                g.setColor(0xFF6020);
            } else if (kind >= 0 && kind <= 7) {
                g.setColor(0x80C0FF);
            } else if (kind == -2) {
                g.setColor(0xFFFF60);
            } else if (kind == 13) {
                g.setColor(0xFFE0A0);
            } else {
                g.setColor(0xA0A0A0);
            }
            g.fillRect(left, top, frameWidth, frameHeight);
            g.setColor(color);
        }
    }

    /** Stores the stage (the level pack index); nothing else depends on it. */
    public void setStage(int stage) {
        this.stage = stage;
    }
}
