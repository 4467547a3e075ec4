import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public int scrollOffset2 = 0;
	public static final int fontHeight = font.getHeight();
	public int scrollSpeed = -4;

	public int animPhase2;

	public static boolean bossDefeated = false;

	/**
	 * w and h must be positive because they are divisors. Each call advances animPhase2, which
	 * shifts the gradient by one pixel. The bottom and left edges run reversed so the colour
	 * circulates around the frame.
	 */
	public void drawAnimatedBorder(int x, int y, int w, int h) {
		graphics.setClip(x, y, w + 8, h + 8);
		if (gameState2 != 23) {
			for (int i = 0; i < w; i++) {
				graphics.setColor(255, (255 * ((w - i + animPhase2) % w)) / w,
						0);
				graphics.fillRect(x + i, y, 1, 2);
				graphics.fillRect(x + w - 1 - i, y + h, 1, 2);
			}
			for (int i = 0; i < h; i++) {
				graphics.setColor(255, (255 * ((h - i + animPhase2) % h)) / h,
						0);
				graphics.fillRect(x + w - 1, y + i, 2, 1);
				graphics.fillRect(x, y + h - 1 - i, 2, 1);
			}
		}
		else {
			for (int i = 0; i < w; i++) {
				graphics.setColor(0, (255 * ((w - i + animPhase2) % w)) / w, 0);
				graphics.fillRect(x + i, y, 1, 2);
				graphics.fillRect(x + w - 1 - i, y + h, 1, 2);
			}
			for (int i = 0; i < h; i++) {
				graphics.setColor(0, (255 * ((h - i + animPhase2) % h)) / h, 0);
				graphics.fillRect(x + w - 1, y + i, 2, 1);
				graphics.fillRect(x, y + h - 1 - i, 2, 1);
			}
		}
		animPhase2++;
	}

	/**
	 * Joins b[0..3] big-endian with b[0] as the high byte, so b needs at least four entries;
	 * {0,0,1,2} gives 258.
	 */
	public static int readInt(byte[] b) {
		return b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3] & 255;
	}

	public static String[] dialogLines;

	/**
	 * Five text lines plus a 26 px header row that holds the 24 px icon.
	 */
	public static final int panelHeight2 = fontHeight * 5 + 26;

	public static int actionLocked = 0;

	public void drawTextPanel(String[] lines, int x, int y, int w, int h) {
		if (gameState2 != 3) {
			drawFrame(backgrounds, x, y, w, h);
		}
		else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		// The caller's colour is restored at the end.
		int color = graphics.getColor();
		graphics.setColor(0xD8D8D8);
		if (gameState2 == 3) {
			graphics.setClip(x, y + 5, w, h - 10);
			// While the text overflows the screen it moves up 2 px per call. The step that would
			// make it fit is undone, so scrolling halts within 2 px of fitting.
			if (10 + fontHeight * lines.length > screenHeight - scrollOffset2) {
				scrollOffset2 -= 2;
				if (10 + fontHeight * lines.length <= screenHeight
						- scrollOffset2) {
					scrollOffset2 += 2;
				}
			}
			for (int i = 0; i < lines.length; i++) {
				graphics
						.drawString(lines[i], x + 4, y + scrollOffset2 + 5 + i
								* fontHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
		else {
			graphics.setClip(x + 2, y + 26, w - 4, panelHeight2 - 26);
			// Scrolls every second frame. Text starts just below the window and moves up until the
			// offset passes minus the window height, or minus the dialogLines height if that is
			// taller. Then the step is undone, which holds it there.
			if (frameCounter % 2 == 0) {
				scrollOffset2 += scrollSpeed;
				if (dialogLines.length * fontHeight <= panelHeight2 - 26) {
					if (scrollOffset2 < -(panelHeight2 - 26)) {
						scrollOffset2 -= scrollSpeed;
					}
				}
				else {
					if (scrollOffset2 < -(dialogLines.length * fontHeight)) {
						scrollOffset2 -= scrollSpeed;
					}
				}
			}
			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], x + 5, y + panelHeight2
						+ scrollOffset2 + i * fontHeight, Graphics.LEFT
						| Graphics.TOP);
			}
		}
		int pad = 0;
		graphics.setClip(x + 8, y + 4, 24, 24);
		switch (gameState2) {
		case 18:
			int cols = cellSheetA.getWidth() / 24;
			int rowIdx = equipIndex < 4 ? bonusBytes[equipIndex] - 1
					: armorData[armorPage - cursorBase] - 1;
			// The sheet is a grid of 24 px cells and the stored index is 1-based. With 5 columns,
			// index 7 is column 2, row 1, so the sheet is drawn 48 px left and 24 px up.
			graphics.drawImage(cellSheetA, x + 8 - rowIdx % cols * 24, y + 4
					- rowIdx / cols * 24, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(x, y, w, h);
			graphics.setColor(0xFFFF00);
			graphics.drawString(itemTable[rowIdx][1], x + 8 + 24 + 10, y + 4,
					Graphics.LEFT | Graphics.TOP);
			// buttonImages[0] holds three equal frames side by side: idle, selected (actionLocked
			// equals this side) and pressed. Shifting the image left by dx under a one-frame clip
			// at x2 - dx picks the frame.
			for (int side = 0, frameNo = equipIndex < 4 ? 1 : 0; side < 2; side++) {
				int dx = actionLocked == side ? -buttonImages[0].getWidth() / 3
						: 0;
				if (actionLocked == side) {
					if (confirmPending) {
						dx = -buttonImages[0].getWidth() * 2 / 3;
					}
				}
				// offs puts the second button 8 px in from the right edge; with w = 120 and a 30
				// px frame it is 74, so the buttons sit at x + 8 and x + 82.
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
				// buttonImages[1] is four label strips stacked vertically. The right button always
				// uses strip 2; the left uses strip 1 when equipIndex < 4 and strip 0 otherwise.
				int frameNo2 = side == 1 ? 2 : frameNo;
				graphics.setClip(textX, textY, buttonImages[1].getWidth(),
						buttonImages[1].getHeight() / 4);
				graphics.drawImage(buttonImages[1], textX, textY - frameNo2
						* buttonImages[1].getHeight() / 4, Graphics.LEFT
						| Graphics.TOP);
			}
			break;
		case 19:
			graphics.setClip(x + 6, y + 6, 24, 24);
			graphics.setColor(0x52482F);
			graphics.fillRect(x + 7, y + 7, 18, 18);
			graphics.setClip(x + 8, y + 8, 16, 16);
			graphics.drawImage(cellImages[0], x + 8, y + 8 - (7 - currentSlot)
					* 16, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(x, y, 120, panelHeight2);
			graphics.setColor(0xFFFF00);
			graphics.drawString(spellTable[currentSlot][0], x + 8 + 24 + 10,
					y + 8, Graphics.LEFT | Graphics.TOP);
			for (int side = 0, frameNo = 3; side < 2; side++) {
				// The left button is not drawn while firstIndex is 0.
				if (side == 0 && firstIndex == 0) {
					continue;
				}
				int dx = actionLocked == side ? -buttonImages[0].getWidth() / 3
						: 0;
				if (actionLocked == side) {
					if (bossDefeated) {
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
				int frameNo2 = side == 1 ? 2 : frameNo;
				graphics.setClip(textX, textY, buttonImages[1].getWidth(),
						buttonImages[1].getHeight() / 4);
				graphics.drawImage(buttonImages[1], textX, textY - frameNo2
						* buttonImages[1].getHeight() / 4, Graphics.LEFT
						| Graphics.TOP);
			}
			break;
		case 21:
			int rowIdx3 = cursorIndex - cursorRow * 3;
			int cols3 = armImage.getWidth() / 24;
			rowIdx3 = itemLevels[rowIdx3] - 1;
			graphics.drawImage(armImage, x + 8 - rowIdx3 % cols3 * 24, y + 4
					- rowIdx3 / cols3 * 24, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(x, y, w, h);
			graphics.setColor(0xFFFF00);
			graphics.drawString(itemNames[rowIdx3][0], x + 8 + 24 + 10, y + 4,
					Graphics.LEFT | Graphics.TOP);
			for (int side = 0; side < 2; side++) {
				int dx = actionLocked == side ? -buttonImages[0].getWidth() / 3
						: 0;
				if (actionLocked == side) {
					if (exitRequested) {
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

	public static byte[] bonusBytes, armorData, itemLevels;

	public static Graphics graphics;

	public static final String[] onOffLabels = { "关", "开" };

	public static byte gameState2;

	public static Image[] buttonImages, backgrounds, cellImages;

	public static Image cellSheetA;

	public static Image armImage;

	public static boolean confirmPending = false, exitRequested = false;

	public static int screenWidth, screenHeight, frameCounter;

	public int currentSlot, firstIndex = 0;

	public static int equipIndex, armorPage, cursorBase, cursorRow, cursorIndex;
}
