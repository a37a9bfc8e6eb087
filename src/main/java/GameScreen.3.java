import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen {

	private boolean active;
	private int cursorRow;
	private ImageSet loader;
	private boolean finished;
	private int pageIndex;
	private boolean paused;
	public byte bottomMargin;
	public byte largeFontLineHeight;
	private String[] labels;
	private String[] helpStrings;
	private int pendingState;
	private int languageIndex;
	private static String[] array = { "en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT" };
	private Image backgroundImage;
	private Image fillTile;
	private Image anchorImage;
	private Image[] frameImages;
	private Image overlayImage;
	private Image headerImage;
	private Image mapDetailImage;
	private Image mapExtraImage;
	private Image arrowImage;
	private Image gaicImage;
	private Image markerImage;
	public Image[] images;
	private int phase2;
	public int delay;
	private int phase;
	public int bottomMargin2;
	private int footerHeight;
	private int left;
	private String headerText;
	private boolean hasTitle;
	private int selectedIndex;
	private boolean demoMode;
	public int[] optionIds;
	protected int fontSize;
	private int offsetX;
	public int currentState;
	private int inputMode;
	private int lastKey;
	private TextBox dialog;
	private boolean dirty;
	private Board board;
	private int countdown;
	private String playerName;
	private int dialogType;
	private Image[] sceneImages;
	private int choice;
	private int[] columnX;
	private int[] columnY;
	private int[] columnSpeed;
	private int[] columnPhase;
	private Image stageImage;
	private byte[] particleStates;
	private byte[] particleDirs;
	private int[] particlePosX;
	private int[] particlePosY;
	private int[] particleStartX;
	private int[] particleStartY;
	private boolean[] particleFlipped;
	private int particleCount;
	private boolean[] particleActive;
	private AnimatedSprite animatedSprite;
	private int menuTimer;
	private int bonusA;
	private int mapX;
	private int textY;
	private int cursor;
	private int idx;
	public int[] mapTiles;
	private int[] backup;
	private boolean restrictedMode;
	private MIDlet midlet;
	private boolean needsRepaint;
	private int alpha;

	/** Switches to the given screen state, releasing old resources and loading the new ones. */
	private void changeScreen(int i) {
		ready = false;
		try {
			Thread.sleep(200L);
		} catch (Throwable throwable) {
		}
		if (state != 7)
			offsetX = state;
		state = i;
		if (state != 31) {
			fillTile = null;
			anchorImage = null;
			frameImages = null;
			arrowImage = null;
			gaicImage = null;
			markerImage = null;
			overlayImage = null;
			headerImage = null;
			mapDetailImage = null;
			mapExtraImage = null;
		}
		backgroundImage = null;
		sceneImages = null;
		if (state == 41
				|| (settings[25] != 0 && state != 31)) {
			columnX = null;
			columnY = null;
			columnSpeed = null;
			columnPhase = null;
		}
		animatedSprite = null;
		if (state != 11) {
			mapTiles = null;
			backup = null;
		}
		if (state != 11) {
			images = null;
			if (board != null)
				board.release();
		}
		freeResources();
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (Throwable throwable1) {
		}
		System.gc();
		delay = 0;
		phase = 0;
		phase2 = 0;
		if (state != 11)
			setCursor(-1, -1, paused ? 8 : -1, paused);
		if (paused) {
			paused = false;
			pageIndex = i;
			state = 7;
			ready = true;
			return;
		}
		if (state == 8
				|| state == 42
				|| state == 43
				|| state == 9
				|| state == 14
				|| state == 32
				|| state == 2
				&& pendingState != -1) {
			anchorImage = loadImage("MAPD");
			frameImages = new Image[6];
			for (int j = 0; j < 6; j++) {
				String s = new String("MAP");
				frameImages[j] = loadImage(s + (j + 1));
			}

			if (state != 32) {
				if (state != 42 && state != 43)
					backgroundImage = loadImage("S4_B");
				overlayImage = loadImage("MP1");
				headerImage = loadImage("MP2");
				mapDetailImage = loadImage("MOCZY");
				mapExtraImage = loadImage("MLAWA");
			}
		}
		if (state == 35) {
			if (lastKey == 9)
				settings[25] = -1;
			int j;
			j = settings[31];
			countdown = j;
			resetDefaults();
			if (currentState != state && countdown > getHighScore(5, 0)) {
				currentState = state;
				showMessage(labels[20], labels[1], labels[2], 29, lastKey, true);
			} else {
				changeScreen(lastKey);
			}
		} else if (state == 33) {
			currentState = state;
			dialog.setText(buildAboutText(), left, bottomMargin2, width - (left << 1), (height - (bottomMargin2 << 1)), 16,
				1, 1, 1);
			phase = 0;
			if (settings[25] == 1)
				anchorImage = loadImage("MAPD");
			dialogType = 0;
			selectItem(0);
		} else if (state == 40) {
			lastKey = state;
			sceneImages = new Image[4];
			int j;
			switch (dialogType) {
			case 8:
				j = 6;
				break;

			case 14:
			case 15:
				j = 4;
				break;

			case 16:
				j = 10;
				break;

			case 17:
				j = 2;
				break;

			case 18:
				j = 1;
				break;

			default:
				j = dialogType;
				break;
			}
			String s3
			= new String("S");
			sceneImages[0] = loadImage(s3 + j + "_B");
			choice = 0;
			if (dialogType == 1 || dialogType == 18) {
				sceneImages[1] = loadImage("S1_BU");
				sceneImages[2] = loadImage("S1_F");
				sceneImages[3] = loadImage("S1_R");
				columnX = new int[6];
				columnY = new int[6];
				columnSpeed = new int[6];
				for (int i2 = 0; i2 < columnX.length; i2++) {
					columnSpeed[i2] = 8 + random(12);
					columnX[i2] = -(columnSpeed[i2] * 24) - random(width / 2);
					columnY[i2] = random(sceneImages[0].getHeight() - 10 - sceneImages[1].getHeight());
				}

			}
			if (dialogType == 2 || dialogType == 17) {
				sceneImages[1] = loadImage("S2_BL");
				sceneImages[2] = loadImage("S2_L");
				sceneImages[3] = loadImage("S2_R");
				columnX = new int[10];
				columnY = new int[10];
				columnSpeed = new int[10];
				columnPhase = new int[10];
				for (int i2 = 0; i2 < columnX.length; i2++) {
					columnSpeed[i2] = -8 - random(6);
					columnX[i2] = random(sceneImages[0].getWidth() >> 4);
					if (i2 < columnX.length / 2)
						columnX[i2] = sceneImages[0].getWidth() - columnX[i2]
						                                            - sceneImages[1].getWidth() / 6;
					columnY[i2] = dialogType == 17 ? 0 : random(sceneImages[0].getHeight());
					columnPhase[i2] = random(6);
				}

			}
			if (dialogType == 3) {
				sceneImages[1] = loadImage("S3_R");
				sceneImages[2] = loadImage("S3_W");
				sceneImages[3] = loadImage("S3_RB");
			}
			if (dialogType == 5) {
				sceneImages[1] = loadImage("S5_F");
				sceneImages[2] = loadImage("S5_M");
				sceneImages[3] = loadImage("S5_R");
				columnX = new int[3];
				columnY = new int[3];
				columnSpeed = new int[3];
				for (int i2 = 0; i2 < columnX.length; i2++) {
					columnSpeed[i2] = 4 + random(6);
					columnX[i2] = 30 * columnSpeed[i2] + random(sceneImages[0].getWidth());
					columnY[i2] = 15 * columnSpeed[i2]
					                              + random(sceneImages[0].getHeight() - 10 - sceneImages[2].getHeight());
				}

			}
			if (dialogType == 6) {
				sceneImages[1] = loadImage("S6_NA");
				sceneImages[2] = loadImage("S6_N");
				sceneImages[3] = loadImage("S6_R");
			}
			if (dialogType == 3 || dialogType == 7 || dialogType == 9) {
				columnX = new int[1];
				columnY = new int[1];
				columnSpeed = new int[1];
				columnPhase = new int[1];
			}
			if (dialogType == 8) {
				sceneImages[1] = loadImage("S3_R");
				sceneImages[2] = loadImage("S3_RB");
			}
			if (dialogType == 7 || dialogType == 9) {
				sceneImages[1] = loadImage("S5_R");
				sceneImages[2] = loadImage("S3_W");
			}
			if (dialogType == 10 || dialogType == 16) {
				sceneImages[1] = loadImage("S10_O");
				mapDetailImage = loadImage("MOCZY");
				bonusA = -10000;
			}
			int k2 = 97 + height / 10;
			int i3 = height >> 1;
			if (k2 + i3 >= height - 10)
				i3 = height - 10 - k2;
			dialog.setText(labels[145 + dialogType - 1], 5, k2 + 5,
				width - 10, i3 - 10 - bottomMargin, 8, 1, 1, 3);
			if (dialogType >= 10 && dialogType <= 14)
				hasTitle = false;
			else
				setCursor(140, -1, -1, false);
			int l3;
			switch (dialogType) {
			case 14:
				l3 = 6;
				break;

			case 15:
			case 16:
			case 17:
			case 18:
				l3 = 14;
				break;

			default:
				l3 = 3 + dialogType - 1;
				break;
			}
			selectItem(l3);
		} else if (state == 41) {
			backgroundImage = loadImage("T");
			stageImage = loadImage("S4_B");
			overlayImage = loadImage("L2");
			hasTitle = false;
			delay = 75;
			selectItem(0);
		} else if (state == 32) {
			setCursor(140, -1, -1, false);
			sceneImages = new Image[6];
			sceneImages[0] = loadImage("MLU");
			sceneImages[1] = loadImage("MLR");
			sceneImages[2] = loadImage("MLD");
			sceneImages[3] = loadImage("MLL");
			sceneImages[4] = loadImage("B_S");
			sceneImages[5] = loadImage("S2_R");
			int j3 = (sceneImages[0] != null ? sceneImages[0].getWidth() : 5) + 5;
			dialogType = 0;
			particleCount = sceneImages[5] != null ? (sceneImages[5].getWidth() / j3 + 1)
					* (sceneImages[5].getHeight() / j3 + 1) : 0;
			idx = 0;
			int i4 = width >> 3;
			columnSpeed = new int[i4];
			columnPhase = new int[i4];
			columnX = new int[i4];
			columnY = new int[i4];
			for (int i5 = 0; i5 < i4; i5++) {
				columnY[i5] = -height << 16;
				columnPhase[i5] = 0;
			}

			delay = 1;
			for (int i5 = 0; i5 < 6; i5++) {
				int tiles = (frameImages[i5].getWidth() / j3 + 1)
				* (frameImages[i5].getHeight() / j3 + 1);
				if (tiles > particleCount)
					particleCount = tiles;
			}

			mapX = width - anchorImage.getWidth() >> 1;
			particleDirs = new byte[particleCount];
			particleStates = new byte[particleCount];
			particlePosX = new int[particleCount];
			particlePosY = new int[particleCount];
			particleStartX = new int[particleCount];
			particleStartY = new int[particleCount];
			particleFlipped = new boolean[particleCount];
			particleActive = new boolean[particleCount];
			for (int i5 = 0; i5 < particleCount; i5++) {
				particleDirs[i5] = (byte) ((random(100) & 0x3) + (random(100) & 0x3));
				int k5 = (j3 << 1) + (random(100) & 0x1f);
				particleStartX[i5] = (particleDirs[i5] & 0x1) == 0 ? random(width) : particleDirs[i5] >> 1 == 0 ? (width + k5)
						: (-k5);
				particleStartY[i5] = (particleDirs[i5] & 0x1) != 0 ? random(height) : particleDirs[i5] >> 1 != 0 ? (height + k5)
						: (-k5);
				particlePosX[i5] = particleStartX[i5];
				particlePosY[i5] = particleStartY[i5];
				particlePosX[i5] <<= 8;
				particlePosY[i5] <<= 8;
				particleFlipped[i5] = random(100) > 50;
				particleActive[i5] = true;
			}

			phase = 10;
			selectItem(13);
		} else if (state == 31) {
			backgroundImage = loadImage("BOX");
			phase = 0;
			setCursor(-1, -1, 8, true);
		} else if (state == 11) {
			selectItem(board.count >= 8 ? 2 : 1);
		} else if (state == 1) {
			headerImage = loadImage("HOM");
			backgroundImage = loadImage("BOX");
		} else if (state == 2) {
			dirty = false;
			delay = 600;
			int k3 = 0;
			for (int j4 = 0; j4 < 4; j4++)
				if (array[j4] != null)
					k3++;

			if (array[5] != null)
				k3++;
			String as1[] = new String[k3];
			int k4 = 0;
			if (array[0] != null) {
				this.optionIds[0] = 0;
				k4++;
				as1[0] = helpStrings[0];
			}
			if (array[1] != null) {
				this.optionIds[k4] = 1;
				as1[k4++] = helpStrings[5];
			}
			if (array[2] != null) {
				this.optionIds[k4] = 2;
				as1[k4++] = helpStrings[10];
			}
			if (array[3] != null) {
				this.optionIds[k4] = 3;
				as1[k4++] = helpStrings[15];
			}
			if (array[5] != null) {
				this.optionIds[k4] = 5;
				as1[k4] = helpStrings[25];
			}
			findOptionIndex(languageIndex);
			int j5;
			if ((j5 = maxStringWidth(as1, 1, true)
					+ (stringWidth("<  ", 1, true) << 1)) > width
					- left)
				j5 = width - left;
			int l5 = pendingState == -1 ? height - largeFontLineHeight >> 1
					: height - largeFontLineHeight * 3;
			initLayout(width - j5 >> 1, l5, j5, largeFontLineHeight, as1,
				2, 1, 0, 0, 1, fontSize, 1, 0);
			setCursor(3, pendingState != -1 ? 5 : -1, -1, false);
		} else if (state == 3) {
			hasTitle = false;
			loader = createLoader("VG", 0, 0, width, height, 4);
			loader.image = loadImage("VG");
			loader.setVisible(true);
			finished = false;
		} else if (state == 6) {
			if (settings[3] == 0) {
				cursorRow = 1;
				settings[3] = cursorRow;
			} else {
				cursorRow = settings[3];
			}
			setCursor(1, 2, -1, false);
			hasTitle = false;
			dialog.setText(labels[0],
				width / 10, height >> 1, width - width / 5, height >> 1, 8,
				1, 1, 3);
			animatedSprite = new AnimatedSprite(this);
			animatedSprite.load("ESOUND", loadImage("ESB"));
		}
else if (state == 8) {
			currentState = state;
			inputMode = 8;
			if (settings[25] == 0 && columnX == null) {
				int k1 = width >> 3;
				columnSpeed = new int[k1];
				columnPhase = new int[k1];
				columnX = new int[k1];
				columnY = new int[k1];
				for (int i3 = 0; i3 < k1; i3++) {
					columnY[i3] = -height << 16;
					columnPhase[i3] = 0;
				}

			} else {
				delay = 600;
			}
			mapX = width - anchorImage.getWidth() >> 1;
			textY = height - anchorImage.getHeight();
			selectItem(0);
			int i4 = 0;
			i4++;
			if (!restrictedMode && settings[27] != 0)
				i4++;
			i4++;
			i4++;
			i4++;
			i4++;
			boolean flag = hasPurchaseSetup();
			if (flag)
				i4++;
			i4++;
			String as[] = new String[i4];
			int i8 = 0;
			as[0] = labels[38];
			this.optionIds[i8++] = 42;
			if (!restrictedMode && settings[27] != 0) {
				as[1] = labels[39];
				this.optionIds[i8++] = 43;
			}
			as[i8] = labels[9];
			this.optionIds[i8++] = 21;
			as[i8] = labels[10];
			this.optionIds[i8++] = 9;
			as[i8] = labels[15];
			this.optionIds[i8++] = 14;
			as[i8] = labels[16];
			this.optionIds[i8++] = 13;
			if (flag) {
				as[i8] = getLabel();
				this.optionIds[i8++] = 65;
			}
			as[i8] = labels[4];
			this.optionIds[i8] = 22;
			findOptionIndex(fontSize);
			int k8;
			if ((k8 = maxStringWidth(as, 1, true)
					+ (stringWidth("<  ", 1, true) << 1)) > width
					- left)
				k8 = width - left;
			initLayout(width - k8 >> 1, height - largeFontLineHeight * 3, k8,
				largeFontLineHeight, as, 2, 1, 0, 0, 1, fontSize, 0, 0);
			setCursor(3, -1, -1, false);
			hasTitle = false;
			menuTimer = -10;
			bonusA = -10000;
		} else if (state == 42) {
			lastKey = state;
			currentState = state;
			arrowImage = loadImage("GIC");
			gaicImage = loadImage("GAIC");
			markerImage = loadImage("OGOIC");
			int j2 = settings[30];
			if (j2 == -1)
				j2 = 0;
			if (j2 > 0)
				j2--;
			if (j2 >= 2)
				j2--;
			if (j2 == 54)
				j2--;
			cursor = j2 % 9;
			idx = j2 / 9;
			if (offsetX != 44) {
				loadBackground();
				textY = height - footerHeight - anchorImage.getHeight();
			}
			setCursor(3, 5, -1, false);
			selectItem(0);
		} else if (state == 43) {
			lastKey = state;
			currentState = state;
			cursor = 0;
			idx = settings[97];
			if (offsetX != 44) {
				loadBackground();
				textY = height - footerHeight - anchorImage.getHeight();
			}
			alpha = 255;
			int i2 = bottomMargin + 4;
			if (stringWidth(labels[40], 1, false) >= width
					|| stringWidth(labels[41], 1, false) >= width)
				i2 += bottomMargin + 2;
			dialog.setText(labels[40], 0, height - footerHeight + 1, width,
				i2, 12, 1, 1, 3);
			buildMenu();
			setCursor(3, 5, -1, false);
			selectItem(0);
		} else if (state == 21) {
			countdown = 0;
			if (selectedIndex != -1) {
				phase2 = selectedIndex;
				demoMode = true;
			} else {
				demoMode = false;
			}
			setCursor(-1, 5, -1, false);
		} else if (state == 29) {
			dirty = false;
			String as2[] = new String[2];
			as2[0] = replaceToken(playerName, " ", "_");
			for (int i5 = playerName.length(); i5 < 5; i5++)
				as2[0] += "_";

			as2[1] = "";
			for (int j5 = 0; j5 < 5; j5++)
				as2[1] = as2[1] + "l";

			initEntries(as2, 16, 1, 1, true);
			setCursor(3, -1, -1, false);
		} else if (state == 9) {
			lastKey = state;
			delay = 600;
			int i4 = 0;
			i4++;
			if (pendingState != -1)
				i4++;
			i4++;
			i4++;
			String as3[] = new String[i4];
			int i5 = 0;
			as3[0] = new StringBuffer()
			.append(labels[11]).append(": ")
			.append(labels[active ? cursorRow != 1 ? 13 : 12 : 14])
			.toString();
			this.optionIds[i5++] = 6;
			if (pendingState != -1) {
				as3[1] = helpStrings[languageIndex * 5 + 1];
				this.optionIds[i5++] = 2;
			}
			as3[i5] = new StringBuffer()
			.append(labels[29]).append(": ")
			.append(labels[settings[102] != 1 ? 14 : 27]).toString();
			this.optionIds[i5++] = 36;
			as3[i5] = labels[189];
			this.optionIds[i5] = 35;
			findOptionIndex(fontSize);
			int l8 = width - left;
			initLayout(width - l8 >> 1, height - largeFontLineHeight * 3,
				l8, largeFontLineHeight, as3, 2, 1, 0, 0, 1, fontSize,
				0, 0);
			setCursor(3, 5, -1, false);
		} else if (state == 13) {
			int k2 = largeFontLineHeight + 10;
			dialog.setText(buildAboutText(), left, k2, width - (left << 1),
				(height - k2) - (height == 65 ? 2 : bottomMargin2 - 2), 16, 1, 1, 0);
			setCursor(-1, 5, -1, false);
		} else if (state == 14 || state >= 46 && state <= 53) {
			showPage(state);
		} else if (state == 65) {
			try {
				midlet.platformRequest(midlet.getAppProperty(new StringBuffer()
						.append("HO-URL-").append(array[languageIndex])
						.toString()));
				((MIDlet) application).notifyDestroyed();
			} catch (Throwable throwable2) {
				fontSize = 65;
				showMessage(labels[220], "", labels[4], -1, 22, true);
			}

		} else if (state == 67) {
			int i2;

			i2 = labels[215].indexOf(42);
			String s2 = labels[215];
			int k6 = s2.indexOf(35);
			boolean flag = hasPurchaseSetup();
			String s4 = new String(s2.substring(0, i2));
			s4 += s2.substring((flag ? i2 : k6) + 1, flag ? k6
					: s2.length());
			dialog.setText(s4, left, 2, width - (left << 1), height - 2 - bottomMargin2, 16, 1, 1, 0);
			setCursor(flag ? 217 : -1, currentState == 8 ? 5 : 4, -1, false);
			stopCurrentItem();
		} else if (state == 66) {
			headerImage = loadImage("HOM");
			dialog.setText("c 2008 EXAMPLE GAMES, INC\\NWWW.GAMES.EXAMPLE", 1, headerImage.getHeight() + 1, width - 2,
					height - headerImage.getHeight() - bottomMargin2, 8, 1, 1, 0);
			hasTitle = false;
			if (!restrictedMode && hasPurchaseSetup()) {
				setCursor(-1, 4, -1, false);
				headerText = getLabel();
			}
			stopCurrentItem();
		} else if (state == 22) {
			((MIDlet) application).notifyDestroyed();
		}
		needsRepaint = true;
		ready = true;
	}
}
