import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and world state; most fields are static and shared by every instance.
 */
public class GameCanvas extends Canvas implements Runnable {
   public static String[] mainMenuItems = new String[]{"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
   public static String statusText;
   public static final String[] shopNames = new String[]{"物品店铺", "装备店铺"};
   public static String[] pauseMenuItems = new String[]{"返回游戏", "声音：", "保存游戏", "退出游戏"};
   public static final String[] onOffLabels = new String[]{"关", "开"};
   public static final String[] levelUpMessages = new String[]{"等级未达到，不可以升级", "可以升级"};
   public static final String[] spellErrors = new String[]{"不能使用此法术！", "法力不够！"};
   public static String[] helpLines;
   public byte[] byteSlotB = new byte[4];
   public byte bottomShakeCount;
   public boolean altActionHeld;
   public static final Font font = Font.getFont(0, 1, 8);
   public static final int fontHeight = font.getHeight();
   public static ListBox mainScript;
   public static ListBox cacheLayer;
   public static int screenWidth;
   public static int screenHeight;
   public static Random random = new Random();
   public static Image[] diaRectImages;
   public static Image backgroundImage;
   public static Image deadImage;
   public static Image attackImage;
   public static Image cursorImage;
   public static Image[] hpImages;
   public static Image minimapImage;
   public static Image[] listIcons;
   public static Image[] backgrounds;
   public static Image[] cellImages;
   public static Image itemImage;
   public static Image arrowImage;
   public static Image armorIcon;
   public static Image logoImage;
   public static Image numberImage;
   public static Image[] hudImages;
   /**
    * Indexes onOffLabels, so only 0 or 1.
    */
   public static byte soundOn = 1;
   public byte[][] tileFlags;
   public byte[][] attributeLayer;
   public Image mapImage;
   public static Actor player;
   public static int actorCount;
   public static int effectCount;
   /**
    * Fixed capacity of 200; actorCount is the number of filled leading slots.
    */
   public static Actor[] actors = new Actor[200];
   public static Effect[] effects = new Effect[200];
   /**
    * View offsets, clamped by scrollMap to between screen size minus map size and 0.
    */
   public int baseX;
   public int baseY;
   public int drawWidth;
   public int mapRows;
   public int tileWidth;
   public int tileHeight;
   /**
    * -1 means no actor.
    */
   public int lastTouchedId;
   public int blockedReason;
   public boolean collided;
   public boolean enemyHit;
   public int lastGridPos;
   public String mapName;
   public int frameCount;
   public static int frameCounter;
   public int menuCursor = 0;
   public static int panelWidth;
   public static int panelHeight;
   public Image backgroundTile;
   public static Graphics graphics;
   public static int levelState;
   public static byte[] inventorySlots;
   public static int gameState;
   private boolean firstRun = true;
   private boolean active2 = true;
   private boolean itemHintShown = false;
   public String[] scriptNames;
   public int[] portalIds;
   public int selectedIndex2 = 0;
   public int panelX = 0;
   public int slideTimer = 0;
   public int animationTick = 0;
   public int bagOffsetY = 0;
   public int bagScroll = 0;
   public static int itemCursor = 0;
   public static int itemScroll = 0;
   public int labelWidth;
   public int bagWidth;
   public int fillCount = 0;
   public boolean showSpellWarning;
   public boolean inventoryFull;
   public int failType;
   public int itemWarningTimer;
   public byte failReason = 0;
   public int[] skillLevels = new int[8];
   public String currentMap = "";
   public String currentScript = "";

   public void drawMinimap() {
      graphics.setClip(screenWidth - minimapImage.getWidth(), 4, minimapImage.getWidth(), minimapImage.getHeight());
      graphics.drawImage(minimapImage, screenWidth - minimapImage.getWidth(), 4, 20);
      graphics.setColor(65280);
      int markerX = 20 * player.pixelX / (this.drawWidth * this.tileWidth);
      int markerY = 20 * player.pixelY / (this.mapRows * this.tileHeight);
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
      // The item and spell warnings exclude each other; each shows until its counter passes 20.
      if (this.inventoryFull && !this.showSpellWarning) {
         ++this.itemWarningTimer;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16711680);
         graphics.drawString("该物品数量为0", screenWidth / 2, (screenHeight - fontHeight) / 2, 17);
         if (this.itemWarningTimer > 20) {
            this.inventoryFull = false;
         }
      }

   }

   public void drawSpellWarning() {
      if (this.showSpellWarning && !this.inventoryFull) {
         ++this.failType;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16711680);
         // failReason indexes spellErrors, so it must be 0 or 1.
         graphics.drawString(spellErrors[this.failReason], (screenWidth - font.stringWidth(spellErrors[this.failReason])) / 2, (screenHeight - fontHeight) / 2, 20);
         if (this.failType > 20) {
            this.showSpellWarning = false;
         }
      }

   }

   public void drawShopPanel() {
      int columnX = screenWidth - 18;
      int columnY = 40;
      int cellWidth = 16;
      int cellHeight = 16;
      int labelX = columnX - this.bagWidth;
      // animationTick picks the row counted from the bottom; tick 0 gives y = 40 + 7 * 16 + 1 =
      // 153.
      int labelY = columnY + (8 - 1 - this.animationTick) * cellHeight + 1;
      // slide in, hold for a while, then slide back out
      switch(itemScroll) {
      case 0:
         this.bagOffsetY -= 8;
         if (this.bagOffsetY < labelX) {
            this.bagOffsetY = labelX;
            itemScroll = 1;
         }
         break;
      case 1:
         bagScroll++;
         if (bagScroll > 20) {
            itemScroll = 2;
         }
         break;
      case 2:
         this.bagOffsetY += 8;
         if (this.bagOffsetY > labelX + this.bagWidth + 5) {
            this.bagOffsetY = labelX + this.bagWidth + 5;
         }
      }

      // The extra 16 px puts the panel on the resting value checked below, which stops all
      // drawing.
      if (itemScroll == 2 && this.bagOffsetY == labelX + this.bagWidth + 5) {
         this.bagOffsetY += 16;
      }

      if (this.bagOffsetY != labelX + this.bagWidth + 21) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16776960);
         graphics.fillRoundRect(this.bagOffsetY, labelY, this.bagWidth, fontHeight, 2, 4);
         graphics.setColor(0);
         graphics.drawString(menuEntryTable[this.animationTick][0], this.bagOffsetY + 5, labelY, 20);
         graphics.setColor(12820074);
         graphics.drawRect(columnX + this.bagOffsetY - labelX, columnY, cellWidth + 3, cellHeight * 8 + 3);
         graphics.setColor(5392431);
         graphics.drawRect(columnX + 1 + this.bagOffsetY - labelX, columnY + 1, cellWidth + 1, cellHeight * 8 + 1);
         graphics.drawImage(itemImage, columnX + 1 + this.bagOffsetY - labelX, columnY + 1, 20);

         // cover every row whose item id is not found in the inventory
         for(int itemId = 1; itemId <= 8; ++itemId) {
            // A row is covered only when none of the 36 slots holds that id; id 1 is the bottom
            // row, id 8 the top.
            for(int slot = 0; slot < 36 && inventorySlots[slot] != itemId; ++slot) {
               if (slot == 35) {
                  graphics.drawImage(cellImages[1], columnX + 1 + this.bagOffsetY - labelX, columnY + (8 - itemId) * cellHeight + 1, 20);
               }
            }
         }

         this.drawAnimatedBorder(columnX + 1 + this.bagOffsetY - labelX, labelY, cellWidth, cellHeight);
      }
   }

   public void drawSkillPanel() {
      int columnX = 0;
      int columnY = 40;
      int cellWidth = 16;
      int cellHeight = 16;
      int labelX = columnX + 4 + cellWidth;
      int labelY = columnY + (8 - 1 - this.selectedIndex2) * cellHeight + 1;
      // Mirror of drawShopPanel: slides in from the left edge to labelX = 20 and back out.
      switch(itemCursor) {
      case 0:
         this.panelX += 8;
         if (this.panelX > labelX) {
            this.panelX = labelX;
            itemCursor = 1;
         }
         break;
      case 1:
         slideTimer++;
         if (this.slideTimer > 20) {
            itemCursor = 2;
         }
         break;
      case 2:
         this.panelX -= 8;
         if (this.panelX < labelX - this.labelWidth - 5) {
            this.panelX = labelX - this.labelWidth - 5;
         }
      }

      if (itemCursor == 2 && this.panelX == labelX - this.labelWidth - 5) {
         this.panelX -= 16;
      }

      if (this.panelX != labelX - this.labelWidth - 21) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16776960);
         graphics.fillRoundRect(this.panelX, labelY, this.labelWidth, fontHeight, 2, 4);
         graphics.setColor(0);
         graphics.drawString(spellTable[this.selectedIndex2][0] + this.skillLevels[this.selectedIndex2] + "级", this.panelX + 5, labelY, 20);
         graphics.setColor(12820074);
         graphics.drawRect(columnX - 20 + this.panelX, columnY, cellWidth + 3, cellHeight * 8 + 3);
         graphics.setColor(5392431);
         graphics.drawRect(columnX + 1 - 20 + this.panelX, columnY + 1, cellWidth + 1, cellHeight * 8 + 1);
         graphics.drawImage(cellImages[0], columnX + 1 - 20 + this.panelX, columnY + 1, 20);

         for(int row = 7; row >= 0; --row) {
            // Only the bottom fillCount rows stay uncovered; fillCount 3 covers rows 0 to 4.
            if (row < 8 - this.fillCount) {
               graphics.drawImage(cellImages[1], columnX + 1 - 20 + this.panelX, columnY + row * cellHeight + 1, 20);
            }
         }

         this.drawAnimatedBorder(columnX + 1 - 20 + this.panelX, labelY, cellWidth, cellHeight);
      }
   }

   public void drawStatusBars() {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(hudImages[2], 0, 5, 20);
      graphics.setClip(6, 8, hudImages[0].getWidth() / 3, 8 + hudImages[0].getHeight());
      // hudImages[0] is a strip of three frames and the clip shows one; with maxHp 90, hp 90 gives
      // frame 0, hp 40 frame 1 and hp 10 frame 2. maxHp must be at least 3 or maxHp / 3 is zero.
      graphics.drawImage(hudImages[0], 6 + ((player.hp - 9) / (player.maxHp / 3) - 2) * hudImages[0].getWidth() / 3, 8, 20);
      // The overlay covers the missing share from the top; hp 30 of 90 covers two thirds of the
      // bar.
      graphics.setClip(31, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (player.maxHp - player.hp) / player.maxHp);
      // low health makes the bar blink
      if (player.hp < player.maxHp / 3 && frameCounter % 4 > 1) {
         graphics.setClip(31, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (player.maxHp - 0) / player.maxHp);
      }

      graphics.drawImage(hudImages[3], 31, 8, 20);
      graphics.setClip(43, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (player.maxMp - player.mp) / player.maxMp);
      graphics.drawImage(hudImages[3], 43, 8, 20);
      // gaugePercent is taken as 0..100.
      graphics.setClip(54, 8, hudImages[3].getWidth(), hudImages[3].getHeight() * (100 - player.gaugePercent) / 100);
      graphics.drawImage(hudImages[3], 54, 8, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   public void drawPauseMenu(int x, int y) {
      this.drawFrame(backgrounds, x, y, panelWidth, panelHeight);
      graphics.setClip(x, y, panelWidth, panelHeight);

      for(int index = 0; index < pauseMenuItems.length; ++index) {
         graphics.setColor(16776960);
         String label = pauseMenuItems[index];
         // The sound row shows its on or off state except when levelState is 3.
         if (levelState != 3 && index == 1) {
            label = pauseMenuItems[index] + onOffLabels[soundOn];
         }

         if (index == this.menuCursor) {
            drawOutlinedText(label, x + 9, y + 10 + index * fontHeight, 16711680, 16776960);
         } else {
            graphics.drawString(label, x + 9, y + 10 + index * fontHeight, 20);
         }
      }

   }

   public int findPortalIndex(int gridPos) {
      for(int index = 0; index < this.portalIds.length; ++index) {
         // Entries with a null script name never match; the first match wins and -1 means none.
         if (gridPos == this.portalIds[index] && this.scriptNames[index] != null) {
            return index;
         }
      }

      return -1;
   }

   public void handleAction(int action) {
      if (this.active2) {
         // Movement input is ignored while actionState is 1, 2 or 3.
         if (player.actionState != 1 && player.actionState != 2 && player.actionState != 3) {
            player.actionState = 0;
            player.setAction(action);
            this.lastTouchedId = -1;
            // Grid cell of the hitbox centre as row * drawWidth + column; with 16 px tiles and
            // drawWidth 40, a centre at (100, 50) is row 3, column 6, cell 126.
            int gridPos = (player.pixelY + player.hitOffsetY + player.hitHeight / 2) / this.tileHeight * this.drawWidth + (player.pixelX + player.hitOffsetX + player.hitWidth / 2) / this.tileWidth;
            int portalIndex = this.findPortalIndex(gridPos);
            // A portal fires only when the cell differs from the last recorded one and gameState
            // is 5.
            if (portalIndex != -1 && this.lastGridPos != gridPos && gameState == 5) {
               loadScript(mainScript, "/" + this.scriptNames[portalIndex]);
               return;
            }

            this.lastGridPos = gridPos;
            // The facing in effect before the move queue is restored after it.
            byte savedFacing = player.facing;

            for(int index = 0; index < player.moveQueue.length; ++index) {
               player.queueMove(player.moveQueue[index]);
               if (this.canMoveTo(player)) {
                  this.movePlayer(player.moveQueue[index]);
               }
            }

            player.setAction(savedFacing);
         }
      } else {
         if (gameState == 5 && this.currentMap.equals("/0.pak") && this.currentScript.equals("/01.s") && !this.firstRun && !this.itemHintShown) {
            player.hint = "请使用物品";
         }

         // Checked after the item hint, so when fillCount is 1 this hint replaces it.
         if (gameState == 5 && this.currentMap.equals("/0.pak") && this.currentScript.equals("/01.s") && !this.firstRun && this.fillCount == 1) {
            player.hint = "请使用法术";
         }

         if (player.actionTimer >= 20) {
            player.actionTimer = 0;
         }
      }

   }

   public boolean canMoveTo(Actor actor) {
      // Flags are reset on every call; blockedReason stays -1 when the step leaves the map and
      // becomes 0 inside it.
      this.blockedReason = -1;
      this.collided = false;
      this.enemyHit = false;
      int hitX = actor.pixelX + actor.hitOffsetX;
      int hitY = actor.pixelY + actor.hitOffsetY;
      int nextX = actor.pixelX;
      int nextY = actor.pixelY;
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

      // The whole sprite, not only the hitbox, must stay inside the map in pixels.
      if (nextX >= 0 && nextY >= 0 && nextX + actor.width < this.drawWidth * this.tileWidth && nextY + actor.height < this.mapRows * this.tileHeight) {
         this.blockedReason = 0;
         // Nine probe points of the hitbox (corners, edge midpoints, centre) must all be on
         // walkable tiles.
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
               // Only living, on-screen actors less than two tiles away on each axis are tested.
               if (!actors[index].dead && this.isOnScreen(actors[index])) {
                  int tileDistX = Math.abs(actors[index].pixelX - actor.pixelX) / this.tileWidth;
                  int tileDistY = Math.abs(actors[index].pixelY - actor.pixelY) / this.tileHeight;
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

                     // Overlapping another actor never makes this method return false; it only
                     // runs the touch handling, once for every overlapped actor in the loop.
                     if (!free) {
                        if (actor.kind == 1 && actors[index].hp > 0) {
                           this.lastTouchedId = actors[index].id;
                           loadScript(mainScript, actors[index].scriptName);
                        } else if (actor.kind != 1 && index == 0 && actor.hp > 0) {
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
         // Leaving the map clears the touched id only for actor id 0.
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

   /**
    * Must stay in step with the projection in canMoveTo, or the collision test checks a different
    * spot.
    */
   public void stepEntity(Actor actor) {
      if (actor != null) {
         if (actor.moving) {
            switch(actor.facing) {
            case 1:
               actor.pixelY -= actor.moveSpeed;
               break;
            case 2:
               actor.pixelY += actor.moveSpeed;
               break;
            case 3:
               actor.pixelX -= 2 * actor.moveSpeed;
               break;
            case 4:
               actor.pixelX += 2 * actor.moveSpeed;
            }

         }
      }
   }

   public boolean isWalkable(int column, int row) {
      // Bounds are checked first so the [column][row] lookups stay in range; a tile needs a
      // positive flag and a non-negative attribute.
      return column >= 0 && column < this.drawWidth && row >= 0 && row < this.mapRows && this.tileFlags[column][row] > 0 && this.attributeLayer[column][row] >= 0;
   }

   public boolean isOnScreen(Actor actor) {
      // baseX and baseY are never positive, so -baseX and -baseY are the view's top-left in map
      // pixels.
      return actor.pixelX + actor.width > -this.baseX && actor.pixelY + actor.height > -this.baseY && actor.pixelX < -this.baseX + screenWidth && actor.pixelY < -this.baseY + screenHeight;
   }

   public boolean isDirectionClear(int direction) {
      // The scroll is allowed only when the player's centre is at or past the screen middle on the
      // side of travel; unknown directions always pass.
      int centerX = player.screenX + player.width / 2;
      int centerY = player.screenY + player.height / 2;
      int halfWidth = screenWidth / 2;
      int halfHeight = screenHeight / 2;
      if (direction == 3) {
         return centerX >= halfWidth;
      } else if (direction == 4) {
         return centerX <= halfWidth;
      } else if (direction == 1) {
         return centerY >= halfHeight;
      } else {
         return direction == 2 ? centerY <= halfHeight : true;
      }
   }

   public Actor findEntityById(int id) {
      // Negative ids never match, so -1 can be passed as "none".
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
            // Every actor up to actorCount needs a non-null name.
            if (actors[index].name.compareTo(name) == 0) {
               return actors[index];
            }
         }

         return null;
      }
   }

   public boolean scrollMap(int direction, int step) {
      switch(direction) {
      case 1:
         // Same as baseY > screenHeight - map height. The lower bound is negative when the map is
         // taller than the screen, e.g. 208 - 20 * 16 = -112.
         if (this.baseY - step > screenHeight - this.mapRows * this.tileHeight - step) {
            this.baseY -= step;
            if (this.baseY < screenHeight - this.mapRows * this.tileHeight) {
               this.baseY = screenHeight - this.mapRows * this.tileHeight;
            }

            return true;
         }

         return false;
      case 2:
         if (this.baseY < 0) {
            this.baseY += step;
            if (this.baseY > 0) {
               this.baseY = 0;
            }

            return true;
         }

         return false;
      case 3:
         // Horizontal steps are twice the speed, matching canMoveTo and stepEntity.
         if (this.baseX - 2 * step > screenWidth - this.drawWidth * this.tileWidth - 2 * step) {
            this.baseX -= 2 * step;
            if (this.baseX < screenWidth - this.drawWidth * this.tileWidth) {
               this.baseX = screenWidth - this.drawWidth * this.tileWidth;
            }

            return true;
         }

         return false;
      case 4:
         if (this.baseX < 0) {
            this.baseX += 2 * step;
            if (this.baseX > 0) {
               this.baseX = 0;
            }

            return true;
         }

         return false;
      // Other directions report success without moving the view.
      default:
         return true;
      }
   }

   private void movePlayer(int direction) {
      // scroll the map while the player is centered, otherwise move the player on screen
      if (this.isDirectionClear(direction)) {
         // When the view is already at the edge, the player moves on screen instead.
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

      // Replays moves from the origin to bring the view to the tile centre; tileX 5, tileWidth 16,
      // moveSpeed 4 needs 88 px in steps of 8, so 11 calls. moveSpeed must be positive or the
      // loops never end.
      for(int offset = 0; offset < tileX * this.tileWidth + (this.tileWidth >> 1); offset += 2 * player.moveSpeed) {
         this.movePlayer(3);
      }

      for(int offset = 0; offset < tileY * this.tileHeight + (this.tileHeight >> 1); offset += player.moveSpeed) {
         this.movePlayer(1);
      }

   }

   public void clearWorld(boolean clearPlayer) {
      if (clearPlayer) {
         player = null;
      }

      // Only the first actorCount and effectCount slots are cleared, since those are the filled
      // ones.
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
      backgrounds = null;
      this.mapImage = null;
      hpImages = null;
      this.backgroundTile = null;
      arrowImage = null;
      armorIcon = null;
      logoImage = null;
      listIcons = null;
      cursorImage = null;
      // Image and layer references are dropped before the gc hint so their memory can be
      // reclaimed.
      clearImageCache();
      this.attributeLayer = null;
      this.tileFlags = null;
      cacheLayer = null;
      System.gc();
   }

   public Actor spawnEntity(int type, int action, int tileX, int tileY, String scriptName, String title) {
      // reuse an existing actor of the same type at the same spot
      for(int index = 0; index < actors.length; ++index) {
         // Spawn positions centre the sprite on a tile corner; tile 3, tileWidth 16, width 24
         // gives 48 - 12 = 36.
         if (actors[index].type == type && actors[index].pixelX == tileX * this.tileWidth - actors[index].width / 2 && actors[index].pixelY == tileY * this.tileHeight - actors[index].height / 2) {
            return actors[index];
         }

         // Slots are filled from index 0 without gaps, so the first null slot ends the search.
         if (actors[index + 1] == null) {
            break;
         }
      }

      // frameCount serves as the id counter, so ids start at 1 and never repeat within a run.
      ++this.frameCount;
      Actor actor = new Actor(type, this.frameCount);
      actor.setAction(action);
      actor.pixelX = tileX * this.tileWidth - actor.width / 2;
      actor.pixelY = tileY * this.tileHeight - actor.height / 2;
      actor.scriptName = scriptName;
      actor.title = title;
      actors[actorCount] = actor;
      ++actorCount;
      if (type == 20) {
         actor.linkId = this.frameCount;
         this.spawnEntity(23, 6, tileX, tileY, "", "");
      }

      if (type == 23) {
         // The type 23 spawn raised frameCount once, so frameCount - 1 is the id of the type 20
         // actor that spawned it.
         actor.parentId = this.frameCount - 1;
         // nextInt() may be negative, so the jitter is -4..4 pixels on each axis.
         actor.pixelX += random.nextInt() % 5;
         actor.pixelY += random.nextInt() % 5;
      }

      return actor;
   }
}
