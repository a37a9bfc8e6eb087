import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

	private Image backgroundImage, anchorImage;
	private Image[] frameImages;
	private Image bottomCap, flyerImageB, cursorImage, flashImage;
	private Image backImage;

	public int delay;
	private int footerHeight;
	public int currentState;
	private int dialogType;

	private Image[] icons;
	private int[] columnX, columnY, columnSpeed, columnLength;
	private int activeCount;
	private boolean[] arrived;
	private int flashX, flashY;
	private int flashTimer, cursorX, cursorY, blinkTimer, bonusB;
	private int textX, textY;
	private int level;

	// x/y offsets of each frame image, stored in pairs
	private static final int[] frameOffsets2 = { 27, 0, 173, 40, 165, 150, 6, 170, 0, 105, 120, 97 };

	private void updateState() {
		if (dialogType == 1 || dialogType == 18) {
			for (int i = 0; i < columnX.length; i++) {
				columnX[i] += columnSpeed[i];
				if (columnX[i] > screenWidth) {
					columnX[i] = -icons[1].getWidth();
					columnY[i] = random(icons[0].getHeight() - 10 - icons[1].getHeight());
					columnSpeed[i] = 8 + random(12);
				}
			}
		}
		if (dialogType == 2 || dialogType == 17) {
			for (int i = 0; i < columnX.length; i++) {
				columnY[i] += (dialogType == 17 ? -1 : 1) * columnSpeed[i];
				if ((dialogType == 17 && columnY[i] > icons[0].getHeight() + icons[1].getHeight())
						|| ((dialogType == 2) && columnY[i] < -icons[1].getHeight())) {
					columnSpeed[i] = -8 - random(6);
					columnX[i] = random(icons[0].getWidth() >> 4);
					if (i < columnX.length / 2)
						columnX[i] = icons[0].getWidth() - columnX[i] - icons[1].getWidth() / 6;
					columnY[i] = (dialogType == 17) ? -icons[1].getHeight() : icons[0].getHeight();
					columnLength[i] = random(6);
				}
			}
		}
		if (dialogType == 5) {
			for (int i = 0; i < columnX.length; i++) {
				columnX[i] += columnSpeed[i];
				columnY[i] -= columnSpeed[i] >> 1;
				if (columnX[i] > screenWidth) {
					columnX[i] = (random(icons[0].getWidth()) - icons[0].getWidth() / 2);
					columnY[i] = icons[0].getHeight() + random(icons[0].getHeight() - 10 - icons[2].getHeight());
					columnSpeed[i] = 4 + random(6);
				}
			}
		}
		if (dialogType == 3 || dialogType == 7 || dialogType == 9) {
			columnSpeed[0]--;
			if (columnSpeed[0] < 0) {
				columnSpeed[0] = 3 + random(5);
				columnX[0] = random(1000) & 31;
				columnY[0] = random(1000) % 10;
				columnLength[0] = random(1000) & 3;
			}
		}

		if (cursorImage != null && (dialogType == 10 || dialogType == 11 || dialogType == 12 || dialogType == 13
				|| dialogType == 16)) {
			blinkTimer--;
			if (blinkTimer < -15) {
				blinkTimer = 20 + random(35);
				int rangeX, rangeY;
				if ((random(1000) & 1) == 0) {
					cursorX = 5;
					rangeX = 25;
					rangeY = 35;
				} else {
					rangeX = 60;
					rangeY = 20;
					cursorX = screenWidth - 60 - 5;
				}
				cursorX += random(rangeX - 5 - (cursorImage.getWidth() >> 2));
				cursorY = random(rangeY - cursorImage.getHeight());
				bonusB = random(1000) % 3;
				if (bonusB == 0)
					bonusB = -1;
			}
		}
	}

	private void drawScene(Graphics graphics, int x, int y, int mode) {
		if (gameState != 43 && currentState != 43 && gameState != 32 && super.settings[25] == 0) {
			drawSnow(graphics);
			return;
		}
		if (mode != 0 && mode != 4) {
			int width = (anchorImage.getWidth());
			int height = (anchorImage.getHeight());
			if (mode == 1) {

				x = screenWidth - width >> 1;

			} else {
				if (level == 0) {
					y = 0;
				}
				if (level == 1) {
					x = screenWidth - width;
					y = (-height >> 4);
				}
				if (level == 2) {
					x = screenWidth - width + ((width) >> 4);

				}
				if (level == 3) {
					x = (-width >> 4);

				}
				if (level == 4) {
					x = 0;
					y = (-height >> 2);
				}
				if (level == 5) {
					y = (-height) >> 2;
				}
				int minY = screenHeight - footerHeight - height;
				if (y < minY) {
					y = minY;
				}
				if (width <= screenWidth) {
					x = screenWidth - width >> 1;
				}
			}
			// ease the drawn position towards the target position
			textX = (textX * 12 + (x << 2)) >> 4;
			x = textX;
			textY = (textY * 12 + (y << 2)) >> 4;
			y = textY;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (mode == 2 || mode == 3 || (mode == 4 && level < 1)) {
			graphics.drawImage(anchorImage, x, y, 20);
		}
		if (frameImages != null) {
			if (mode != 3) {
				int last = level;
				if ((delay & 15) >= 8) {
					last--;
				}
				if (mode != 2) {
					last = 5;
				}
				int first;
				if (mode == 4) {
					first = level;
					int budget = activeCount * 2 / 3;
					for (int k = 0; k < activeCount; k++) {
						if (budget <= 0) {
							break;
						}
						if (arrived[k]) {
							budget--;
						}
					}
					if ((delay & 3) >= 2) {
						if (first == 0 || (budget == 0 && first >= 1)) {
							first++;

						}

					}
				} else {
					first = 0;
				}
				for (int f = first; f <= last; f++) {

					int ox = frameOffsets2[f << 1];
					int oy = frameOffsets2[(f << 1) + 1];
					graphics.drawImage(frameImages[f], ox + x, oy + y, 20);

					if (f == 0 && (mode == 0 || gameState == 45 || gameState == 44)) {
						int shift;
						if (mode == 0) {
							shift = 0;
						} else {
							int frac;
							if (gameState == 45) {
								frac = 10 - delay;
							} else {
								frac = delay;
							}
							if (frac < 0) {
								frac = 0;
							}
							int scaled = frac * (backgroundImage.getHeight());
							shift = (scaled) / 10;
						}
						graphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, -shift, 20);
					}
				}

			} else {
				if ((delay & 15) < 8) {
					int ox = frameOffsets2[level << 1];
					int oy = frameOffsets2[(level << 1) + 1];
					graphics.drawImage(frameImages[level], ox + x, oy + y, 20);
					if (gameState == 44) {
						int shiftY = (delay * (backgroundImage.getHeight())) / 10;
						graphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, -shiftY, 20);
					}
				}
			}
		}

		if (mode == 4) {
			return;
		}
		if ((level == 0 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 0)) {
			if (random(100) < 5 && bottomCap != null && flyerImageB != null) {
				graphics.drawImage((random(100) < 50 ? bottomCap : flyerImageB),
						x + ((95 + random(70)) * 100 / 100), y + ((48 + random(15)) * 100 / 100), 20);
			}

		}
		if ((level == 5 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 5)) {

			if (blinkTimer < 0 && cursorImage != null) {

				int cx = x + cursorX;
				int cy = y + cursorY;

				int cw = cursorImage.getWidth() >> 2;
				if (bonusB == -1) {
					cw <<= 1;
				}
				graphics.setClip(cx, cy, cw, cursorImage.getHeight());
				graphics.drawImage(cursorImage, cx - ((bonusB + 1) * cw), cy, 20);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		if ((level == 4 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 4)) {
			if (flashTimer > 0 && flashImage != null) {
				graphics.drawImage(flashImage, flashX + x, flashY + y, 20);
			}

			graphics.setColor(15606034);
			for (int i = 0; i < 10; i++) {
				graphics.fillRect((60 + random(26)) * 100 / 100 + x, (103 + random(8)) * 100 / 100 + y, 1, 1);

			}
		}
		if ((level == 3 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 3)) {
			graphics.setColor(11069938);
			for (int i = 0; i < 50; i++) {
				graphics.fillRect((39 + random(66)) * 100 / 100 + x, (208 + random(10)) * 100 / 100 + y, 1, 1);

			}
		}
		if ((level == 2 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 2)) {
			graphics.setColor(16047118);
			graphics.fillRect((227 + random(10)) * 100 / 100 + x, (160 + random(10)) * 100 / 100 + y, 1, 1);
			graphics.fillRect((227 + random(10)) * 100 / 100 + x, (160 + random(10)) * 100 / 100 + y, 1, 1);
			graphics.fillRect((227 + random(10)) * 100 / 100 + x, (160 + random(10)) * 100 / 100 + y, 1, 1);
		}

	}

	// tiles the ground image below the given y and draws a white line on top of it
	private void drawGround(Graphics graphics, int x, int y) {
		int groundY = y;
		graphics.setClip(0, y, screenWidth, footerHeight);

		while (y < screenHeight) {
			while (x < screenWidth) {
				graphics.drawImage(backImage, x, y, 20);
				x += backImage.getWidth();
			}
			x = 0;
			y += backImage.getWidth();
		}

		graphics.setColor(16777215);
		graphics.fillRect(0, groundY, screenWidth, 1);
	}

}
