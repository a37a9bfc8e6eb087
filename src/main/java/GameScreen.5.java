import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen {

  /***************************************************************************
   * private variables
   ***************************************************************************/
  // bool
  private boolean active;
  private boolean paused;
  private boolean menuShown;
  private boolean animating;
  private boolean titleShown;
  private boolean confirmed;
  private boolean completed;
  private boolean dirty;
  private boolean demoMode;
  private boolean dirty2;

  // int
  private int cursorRow;
  private int pageIndex;
  private int pendingState;
  private int languageIndex;
  private int phase;
  private int menuTop;
  private int left;
  private int selectedIndex;
  private int inputMode;
  private int lastKey;
  private int cursorX2;
  private int cursorY2;
  private int cursorZ;
  private int messageKind;
  private int lastCode;
  private int countdown;
  private int dialogType;
  private int choice;
  private int activeCount;
  private int bonusA;
  private int bonusB;
  private int textX;
  private int step;
  private int level;
  private int variant;
  private int cursor;

  // arrays
  private short[] charYOffsets;
  private short[] largeFontOffsets;
  private String[] helpStrings;
  private static String[] languageCodes = {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT"};
  private Image[] frameImages;
  private Image[] particleImages;
  private int[] columnY;
  private int[] columnLength;
  private byte[] frameIndex;
  private byte[] direction;
  // particle positions in 8.8 fixed point and their target cells
  private int[] particleX;
  private int[] particleY;
  private int[] targetX;
  private int[] targetY;
  private boolean[] horizontal;
  private boolean[] arrived;
  private int[] defaults;
  private int[] backup;
  private String[] optionLabels;

  // objects / other
  private MidiPlayer[] items;
  private ImageSet loader;
  private Image backgroundImage;
  private Image fillTile;
  private Image anchorImage;
  private String headerText;
  private String footerText;
  private String centerText;
  private MenuPanel dialog;
  private Board board;
  private String playerName;
  private MIDlet midlet;

  private static final int[] cornerOffsets = {27, 0, 173, 40, 165, 150,
          6, 170, 0, 105, 120, 97};

  /***************************************************************************
   * public variables
   ***************************************************************************/
  public byte bottomMargin;
  public Image[] images;
  public int delay;
  public int bottomMargin2;
  public int[] optionIds;
  protected int fontSize;
  public int gameMode;
  public int[] mapTiles;
  public int activeSlot;

  /***************************************************************************
   * functions
   ***************************************************************************/
  public final void update() {
    if (dirty2) {
      dirty2 = false;
      clearInput();
    }
    delay++;
    if (getValue(25) == 0 && columnLength != null && currentState != 32 && currentState != 43) {
      updateSnow();
    }

    if (currentState == 11) {
      int offsetX = 0;
      int offsetY = 0;
      boolean quit = board.update(keyLeft, keyRight, keyUp, keyDown, keyFire, key1, key2, key3,
              key4, key5, key6, key7, key8, key9, key0, keyStar, keyPound,
              softLeft, softRight);
      int result = board.getResult();
      int allCollected = 1;
      for (int index = 0; index < 5; ++index) {
        if (mapTiles[index] < 75) {
          int previous = allCollected;
          allCollected = 0;
        }
      }
      for (int index = 0; index < 5; ++index) {
        if (backup[index] < 75 && mapTiles[index] >= 75) {
          board.popups.show(getString(index + 191), board.viewWidth >> 1, board.viewHeight >> 1, 4095);
        }
        backup[index] = mapTiles[index];
      }
      if (allCollected != 0 && activeSlot < 9) {
        activeSlot++;
        for (int index = 0; index < 5; ++index) {
          mapTiles[index] = 0;
        }
        board.popups.show(getString(196), board.viewWidth >> 1, board.viewHeight >> 1, 4095);
      }
      if (result == 200) {
        if (keyFire | key5) {
          clearInput();
          if (board.ticks > 10000) {
            board.mode = 0;
            fontSize = 54;
            showStatus(1);
            board.setState(5);
            board.savedState = pageIndex;
            currentState = 19;
          }
        }
      } else if (result == 100) {
        if (board.ticks > 10000 && (keyFire | key5)) {
          clearInput();
          if (activeSlot <= 0) {
            activeSlot = 3;
            setValue(gameMode == 42 ? 21 : 22, activeSlot);
            int base = gameMode == 42 ? 11 : 16;
            for (byte offset = 0; offset < 5; ++offset) {
              setValue(base + offset, 0);
            }
            saveState();
            if (gameMode == 43) {
              changeScreen(43);
              return;
            }
            lastKey = 42;
            showMessage(getString(35), getString(1), getString(2), 42, 35, true);
            return;
          }
          initLayout(null);
          return;
        }
      } else if (result == 13 && board.mode == 0) {
        int kind = defaults != null ? defaults[0] : 0;
        if (!demoMode || kind < 3) {
          defaults = board.getSnapshot();
          syncState(true, true, gameMode == 42);
        }
        paused = true;
        if (gameMode == 42) {
          int levelBit = 1 << (getValue(30) - 2) / 9;
          if ((getValue(26) & levelBit) == 0) {
            setValue(26, getValue(26) + levelBit);
          }
          int unlocked = getValue(27);
          int variantBit = 1 << variant;
          if ((unlocked & variantBit) == 0) {
            setValue(27, unlocked + variantBit);
          }
          if (kind == 55 || kind == 56 || (demoMode && kind == 3)) {
            dialogType = 15;
            setValue(30, -1);
            saveState();
            changeScreen(demoMode ? 67 : kind == 55 ? 32 : 40);
            return;
          }
          saveState();
        }
        changeScreen(gameMode);
      } else if (result == 6) {
        defaults = board.getSnapshot();
        --activeSlot;
        board.setState(100);
        board.popups.post(getString(144), 0);
        board.streak = 0;
        if (gameMode == 42) {
          defaults[1] += board.score + board.bonusScore;
          setValue(31, defaults[1]);
        }
        syncState(true, true, false);
        if (getValue(30) != -1) {
          for (int index = 2; index < 59; ++index) {
            defaults[index] = getValue(index + 30);
          }
        }
      } else if (softRight && board.mode == 0) {
        clearInput();
        fontSize = 11;
        showStatus(0);
      }
      if (quit) {
        clearInput();
      }
    } else if (currentState == 34) {
      if (softRight) {
        fontSize = 34;
        showStatus(1);
      }
    } else if (currentState == 19) {
      board.ticks += 14;
      if (board.ticks < 48) {
        return;
      }
      moveSelection();
      if (keyFire | key5 | softLeft) {
        clearInput();
        switch (optionIds[cursor]) {
          case 6:
            if (!active) {
              active = true;
              cursorRow = 1;
              selectItem(board.stage >= 8 ? 2 : 1);
            } else {
              if (cursorRow == 1) {
                stopCurrentItem();
                cursorRow = 1;
              }
              active = false;
            }
            setValue(3, cursorRow);
            setItem(cursor, new StringBuffer().append(getString(11)).append(": ")
                    .append(getString(active ? cursorRow == 1 ? 12 : 13 : 14)).toString());
            break;
          case 11:
            softRight = true;
            break;
          case 14:
            fontSize = 46;
            showPage(14);
            break;
          case 31:
          case 8:
            boolean fresh = defaults == null;
            defaults = board.getSnapshot();
            if (fresh) {
              defaults[1] = 0;
            }
            syncState(false, false, fresh);
            if (optionIds[cursor] == 8) {
              fontSize = gameMode;
              showMessage(getString(187), getString(1), getString(2), 8, 19, false);
            } else {
              for (int index = 0; index < 59; ++index) {
                defaults[index] = getValue(index + 30);
              }
              initLayout(null);
              selectItem(board.stage >= 8 ? 2 : 1);
              currentState = 11;
            }
            break;
          case 34:
            showStatus(2);
            break;
          case 54:
            fontSize = 54;
            pageIndex = board.savedState;
            board.setState(200);
            board.resumed = true;
            currentState = 11;
            break;
        }
      }
      if (softRight) {
        clearInput();
        setCursor((board.flags & 4) != 0 ? 140 : -1, board.mode == 0 ? 19 : -1, -1, false);
        board.setState(board.savedState);
        selectItem(board.stage >= 8 ? 2 : 1);
        currentState = 11;
        return;
      }
    } else if (currentState == 33) {
      if (dialog.finished) ++phase;
      dialog.update();
      if (keyFire | key5 || phase > 100) {
        phase = 0;
        keyFire = false;
        ++dialogType;
        if (dialogType == 1) {
          String text = new StringBuffer().append(getString(131)).append(" ").toString();
          if (getValue(25) == 0) {
            text += getString(133);
          } else {
            text += getString(132);
          }
          dialog.setText(text, left,
                  bottomMargin2, screenWidth - (left << 1),
                  screenHeight - (bottomMargin2 << 1), 0, 1, 1, 3);
          return;
        }
        if (dialog.finished) {
          lastKey = 8;
          fontSize = 42;
          paused = true;
          changeScreen(35);
          return;
        }
      }
    } else if (currentState == 40) {
      if (!((dialogType == 1) | (dialogType == 7)) && dialogType != 10 && dialogType != 15 || delay >= 10) {
        dialog.update();
      }
      updateState();
      if ((dialogType < 10 || dialogType > 14) && softLeft) {
        paintReady = false;
        if (dialogType <= 6) dialogType = 6;
        else if (dialogType <= 9) dialogType = 9;
        else if (dialogType >= 15) dialogType = 18;
        keyFire = true;
        dialog.finished = true;
      }
      if (dialogType == 11) {
        if (keyLeft | keyRight) {
          clearInput();
          ++choice;
          choice &= 1;
          return;
        }
        if (key5 | keyFire) {
          if (dialog.finished) {
            dialogType = choice == 1 ? 12 : 13;
            columnY = null;
            delay = 0;
            clearInput();
            int top = 97 + screenHeight / 10;
            int height = screenHeight >> 1;
            if (top + height >= screenHeight - 10) height = screenHeight - 10 - top;
            dialog.setText(getString(145 + dialogType - 1), 5, top + 5,
                    screenWidth - 10, height - 10 - bottomMargin, 8, 1, 1, 3);
            return;
          }
        }
      } else if (key5 | keyFire) {
        if (dialog.finished) {
          ++dialogType;
          if (dialogType == 7) {
            paused = true;
            changeScreen(41);
            return;
          }
          if (dialogType == 10) {
            setValue(23, 0);
            saveState();
            changeScreen(31);
            return;
          }
          if (dialogType == 11) {
            delay = 0;
            clearInput();
            choice = 0;
            int top = 97 + screenHeight / 10;
            int height = screenHeight >> 1;
            if (top + height >= screenHeight - 10) height = screenHeight - 10 - top;
            dialog.setText(getString(145 + dialogType - 1), 5, top + 5,
                    screenWidth - 10, height - 10 - bottomMargin, 8, 1, 1, 3);
            return;
          }
          if (!(dialogType == 13 || dialogType == 15)) {
            if (dialogType == 19) {
              setValue(25, 1);
              saveState();
              paused = true;
              changeScreen(33);
              return;
            }
            changeScreen(40);
            return;
          }
          setValue(24, 0);
          setValue(30, dialogType == 13 ? 55 : 56);
          saveState();
          changeScreen(31);
          return;
        }
      }
    } else if (currentState == 41) {
      if (delay < 150) {
        if (keyFire | key5) delay = 150;
        else if (delay >= 149) delay = 75;
      } else {
        delay += 5;
        if (delay > 293) {
          setCursor(-1, -1, 8, true);
        }
        if (delay > 315) {
          changeScreen(8);
          delay = 0;
          return;
        }
      }
    } else if (currentState == 32) {
      if (softLeft) {
        setValue(25, 0);
        paused = true;
        changeScreen(33);
        saveState();
        return;
      }
      int moving;
      if ((moving = (dialogType == 0 && delay >= 32) |
              (dialogType == 1) ? 1 : 0) != 0) {
        updateSnow();
      }
      int cell = particleImages[0].getWidth()
              + 5;
      if (moving != 0) {
        boolean allArrived = true;
        int speed = (dialogType == 0 && level == 6) |
                (dialogType == 1 && level == 2) ? 2048 : 1024;
        for (int index = 0; index < particleX.length; ++index) {
          int px = particleX[index] >> 8, py = particleY[index] >> 8;
          if (index < activeCount)
            allArrived &= arrived[index];
          int reach = speed >> 8;
          int move;
          if (arrived[index]) {
            move = 256;
            if (px <= targetX[index]) {
              if (py <= targetY[index]) {
                direction[index] = (byte) (horizontal[index] ? 1 : 2);
              } else if (py >= targetY[index] + 5) {
                direction[index] = (byte) (horizontal[index] ? 0 : 1);
              }
            } else if (px >= targetX[index] + 5) {
              if (py <= targetY[index]) {
                direction[index] = (byte) (horizontal[index] ? 2 : 3);
              } else if (py >= targetY[index] + 5) {
                direction[index] = (byte) (horizontal[index] ? 3 : 0);
              }
            }
          } else {
            if (px >= targetX[index] - reach &&
                    px <= targetX[index] + 5 + reach &&
                    py >= targetY[index] - reach &&
                    py <= targetY[index] + 5 + reach) {
              move = 256;
              arrived[index] = true;
              targetX[index] = px;
              targetY[index] = py;
            } else {
              move = speed;
              if (horizontal[index]) {
                if (px >= targetX[index] - reach &&
                        px <= targetX[index] + 5 + reach) {
                  horizontal[index] = false;
                } else if (px < targetX[index]) {
                  direction[index] = 1;
                } else {
                  direction[index] = 3;
                }
              } else {
                if (py >= targetY[index] - reach &&
                        py <= targetY[index] + 5 + reach) {
                  horizontal[index] = true;
                } else if (py < targetY[index]) {
                  direction[index] = 2;
                } else {
                  direction[index] = 0;
                }
              }
            }
          }
          if (direction[index] == 0) particleY[index] -= move;
          else if (direction[index] == 2) particleY[index] += move;
          else if (direction[index] == 3) particleX[index] -= move;
          else if (direction[index] == 1) particleX[index] += move;
          frameIndex[index]++;
          if (frameIndex[index] >= particleImages[0].getHeight() / particleImages[0].getWidth())
            frameIndex[index] = 0;
        }
        if (allArrived) {
          ++phase;
          if (phase > 10) {
            ++level;
            phase = 0;
            delay = 360;
            int originX = 0, originY = 0;
            int width = -cell, height = -cell;
            if (dialogType == 0) {
              if (level == 7) {
                paintReady = false;
                ++dialogType;
                anchorImage = null;
                frameImages = null;
                if (particleImages[5] != null) {
                  level = 0;
                  activeCount = (particleImages[5].getWidth() / cell + 1) *
                          (particleImages[5].getHeight() / cell + 1);
                } else level = 2;
                paintReady = true;
                return;
              }
              if (level != 6) {
                originX = cornerOffsets[level << 1] + textX;
                originY = cornerOffsets[(level << 1) +
                        1] + (screenHeight - anchorImage.getHeight());
                width = frameImages[level].getWidth();
                height = frameImages[level].getHeight();
              }
            } else {
              if (level == 3) {
                setValue(25, 0);
                saveState();
                paused = true;
                changeScreen(33);
                return;
              }
              if (level != 2) {
                width = particleImages[5].getWidth();
                height = particleImages[5].getHeight();
                originX = (screenWidth - width) >> 1;
                originY = (screenHeight - height) >> 1;
              }
            }
            int columns = width / cell + 1,
                    rows = height / cell + 1;
            activeCount = columns * rows;
            if (activeCount == 0) activeCount = particleX.length;
            for (int row = 0; row < rows; ++row)
              for (int column = 0; column < columns; ++column) {
                targetX[column + columns * row] = originX + (column * cell);
                targetY[column + columns * row] = originY + (row * cell);
                arrived[column + columns * row] = false;
              }
            // particles left over are sent off-screen from a random side
            for (int index = columns * rows; index < particleX.length;
                 ++index) {
              if (targetX[index] < (-cell << 1) ||
                      targetX[index] > screenWidth + (cell << 1) ||
                      targetY[index] < (-cell << 1) ||
                      targetY[index] > screenHeight + (cell << 1)) continue;
              direction[index] = (byte) (random(100) & 3);
              int distance = (cell << 1) + 1;
              distance += (random(100) & 31);
              targetX[index] = (direction[index] & 1) == 0 ? random(screenWidth) :
                      direction[index] >> 1 == 0 ? screenWidth + distance : -distance;
              targetY[index] = (direction[index] & 1) != 0 ? random(screenHeight) :
                      (direction[index]) >> 1 != 0 ? screenHeight + distance : -distance;
              arrived[index] = false;
            }
          }
        }
      }
    } else if (currentState == 31) {
      int limit = 2;
      if (phase == 11) {
        limit = screenWidth / backgroundImage.getWidth();
        limit += 15;
      }
      if (delay > limit) {
        delay = 0;
        if (phase == 0) {
          if (board == null) board = new Board(this);
          defaults = null;
          if (gameMode == 42) {
            if (getValue(30) != -1) {
              defaults = new int[67];
              for (int index = 0; index < 67; ++index) {
                defaults[index] = getValue(index + 30);
              }
              variant = Board.levelTypes[defaults[2 + defaults[0]] & 255];
            } else variant = 2;
          } else {
            defaults = new int[67];
            defaults[0] = 1;
            defaults[1] = 0;
            defaults[2] = 1;
            defaults[3] = 1;
            for (int index = 59; index < 67; ++index) {
              defaults[index] = getValue(index + 30);
            }
            variant = getValue(98);
          }
          images = new Image[99];
        } else if (phase == 1) {
          images[0] = backgroundImage;
          images[1] = loadImage("EX1");
          images[68] = loadImage("EX2");
          images[2] = loadImage("10T");
          images[3] = loadImage("ST");
          images[4] = loadImage("MR1L");
          images[5] = loadImage("MR1R");
          images[6] = loadImage("MR2L");
          images[7] = loadImage("MR2R");
          images[8] = loadImage("MR3L");
          images[9] = loadImage("MR3R");
          images[10] = loadImage("MR4L");
          images[11] = loadImage("MR4R");
        } else if (phase == 2) {
          images[13] = loadImage("MLD");
          images[12] = loadImage("MLU");
          images[14] = loadImage("MLL");
          images[15] = loadImage("MLR");
          images[44] = loadImage("LN");
          images[47] = loadImage("MGL");
          images[48] = loadImage("MGR");
          images[45] = loadImage("SUL");
          images[46] = loadImage("SUR");
          images[63] = loadImage("TRD");
        } else if (phase == 3) {
          images[16] = loadImage("TB");
          images[17] = loadImage("TBL");
          images[18] = loadImage("SD");
          images[19] = loadImage("CB");
          images[20] = loadImage("AB");
          images[21] = loadImage("NB");
          images[22] = loadImage("BV");
          images[23] = loadImage("BH");
          images[24] = loadImage("DB");
          images[25] = loadImage("FB");
          images[26] = loadImage("SB");
          images[27] = loadImage("SPB");
          images[29] = loadImage("NBM");
          images[30] = loadImage(variant == 11 ? "MN" : "APB");
          images[31] = loadImage("APBL");
        } else if (phase == 4) {
          images[32] = loadImage("AEX");
          images[33] = loadImage("AEN");
          images[35] = loadImage("EXN");
          images[36] = loadImage("SUP");
          images[37] = loadImage("SUPL");
        } else if (phase == 5) {
          images[40] = loadImage("I1");
          images[41] = loadImage("I2");
          images[42] = loadImage("I3");
          images[43] = loadImage("I4");
        } else if (phase == 6) {
          images[49] = loadImage("GBL");
          images[50] = loadImage("GBC");
          images[51] = loadImage("GBR");
          images[56] = loadImage("GTL");
          images[55] = loadImage("GTC");
          images[54] = loadImage("GTR");
          images[57] = loadImage("GTS");
          images[52] = loadImage("GL");
          images[53] = loadImage("GR");
        } else if (phase == 7) {
          images[64] = loadImage("CUR");
          images[65] = loadImage("GUN");
          images[66] = loadImage("RB");
          images[91] = loadImage("RF");
          images[67] = loadImage("RD");
          images[69] = loadImage("EML");
          images[70] = loadImage("EMR");
          images[71] = loadImage("FI");
          images[72] = loadImage("SM");
          images[73] = loadImage("MGC");
          images[74] = loadImage("WF");
          images[75] = loadImage("WFD");
        } else if (phase == 8) {
          images[77] = loadImage(new StringBuffer().append("BB").append(level).toString());
          images[78] = loadImage("B0");
          images[85] = loadImage("B1");
          images[83] = loadImage("B2");
          images[81] = loadImage("B3");
          images[76] = loadImage("B4");
          images[87] = loadImage("B5");
        } else if (phase == 9) {
          images[88] = loadImage("ICONDEST");
          images[90] = loadImage("BOXW");
          if (variant == 13) {
            images[94] = loadImage("B5PU");
            images[93] = loadImage("B5PL");
            images[92] = loadImage("B5B");
          }
          images[95] = loadImage("LF");
          images[96] = loadImage("B_F");
          images[97] = loadImage("B_S");
        } else if (phase == 10) {
          images[98] = loadImage("S1_R");
          fillTile = images[1];
        } else if (phase == 11) {
          initLayout(images);
          changeScreen(11);
        }
        ++phase;
        return;
      }
    } else if (currentState == 1) {
      int limit = 2;
      if (phase == 11) {
        limit = screenWidth / backgroundImage.getWidth();
        limit += 15;
      }
      if (delay > limit) {
        delay = 0;
        if (phase == 0) {
          try {
            String demoKey = midlet.getAppProperty("HO-Demo");
            demoMode = demoKey == null;
            if (!demoMode) demoMode = demoKey.compareTo("DEMO_UNLOCK_CODE") != 0;
          } catch (Throwable error) {
            demoMode = true;
          }

          String languageList;
          if ((languageList = midlet.getAppProperty("HO-LangList")) != null &&
                  languageList.length() != 0) {
            for (int index = 0; index < languageCodes.length; ++index)
              if (languageList.indexOf(languageCodes[index]) == -1 &&
                      (index > 0 || languageList.indexOf("en-US") == -1))
                languageCodes[index] = null;
          }
          if (languageCodes[0] != null) {
            String url;
            if ((url = midlet.getAppProperty(new StringBuffer().append("HO-URL-")
                    .append(languageCodes[0]).toString())) == null ||
                    url.length() == 0)
              languageCodes[0] = "en-US";
          }
          languageCodes[4] = null;
          if (getValue(1) == 0) {
            for (languageIndex = 0; languageIndex < languageCodes.length;
                 ++languageIndex)
              if (languageCodes[languageIndex] != null) break;
          } else languageIndex = getValue(2);
          selectedIndex = -1;
          fontSize = 42;
          playerName = "A";
          for (int index = 1; index < 5; ++index) playerName += "_";
          if (getValue(0) == 0 || demoMode) {
            setValue(0, 1);
            clearSlot(-1);
            addHighScore(500000, "ROCKET", 0);
            addHighScore(400000, "TIGER", 0);
            addHighScore(300000, "COBRA", 0);
            addHighScore(200000, "VIPER", 0);
            addHighScore(150000, "EAGLE", 0);
            addHighScore(100000, "SHARK", 0);
            setValue(26, 1);
            setValue(27, 0);
            setValue(102, 1);
            setValue(25, -1);
            resetDefaults();
          }
        }
        if (phase == 1) {
          loadFonts();
        }
        if (phase == 2) loadStrings(true);
        if (phase == 3) {
          optionIds = new int[16];
          setCursor(-1, -1, -1, true);
          bottomMargin2 = bottomMargin + 4;
          left = 16;
        }
        if (phase == 4) {
          fillTile = loadImage("EX1");
          dialog = new MenuPanel(this);
        }
        if (phase == 5) {
          items = new MidiPlayer[15];
          items[0] = loadMidi("MMENU");
          items[1] = loadMidi("MGAME");
          items[2] = loadMidi("MBOSS");
          for (int index = 1; index <= 10; ++index) {
            items[index + 2] = loadMidi(new StringBuffer().append("INT").append(index).toString());
          }
          items[13] = loadMidi("BAD1");
          items[14] = loadMidi("GOOD1");
        }
        if (phase == 12) {
          changeScreen(3);
        }
        ++phase;
        return;
      }
    } else if (currentState == 2) {
      if (pendingState != -1) updateAnimation();
      if (completed) {
        delay -= 2;
        if (delay < 600) {
          loadStrings(false);
          if (pendingState == -1) changeScreen(6);
          else {
            softRight = true;
            completed = false;
          }
          pendingState = languageIndex;
        }
      } else {
        int previousCursor = cursor;
        moveSelection();
        if (previousCursor != cursor) {
          int stringIndex = optionIds[cursor] * 5 + 2;
          headerText = helpStrings[stringIndex];
          if (pendingState != -1) footerText = helpStrings[stringIndex + 1];
        }
        if (softLeft || keyFire || key5) {
          languageIndex = optionIds[cursor];
          setValue(1, 1);
          setValue(2, languageIndex);
          saveState();
          delay = 606;
          completed = true;
          centerText = helpStrings[languageIndex * 5 + 4];
          headerText = "";
          footerText = "";
          dirty = true;
        }
      }
      if (pendingState != -1 && softRight) {
        if (!completed) {
          paused = true;
          languageIndex = pendingState;
          fontSize = 2;
          changeScreen(9);
        }
      }
    } else if (currentState == 3) {
      loader.update();
      if (delay > 50) {
        pendingState = -1;
        int available = 0;
        for (int index = 0; index < languageCodes.length; ++index)
          if (languageCodes[index] != null) ++available;
        if (available > 1) {
          changeScreen(2);
          return;
        }
        changeScreen(6);
      }
    } else if (currentState == 6) {
      dialog.update();
      if (dialog.finished) {
        menuShown = true;
        if (softRight | softLeft) {
          active = !(softRight | keyFire);
          paused = true;
          dialogType = 1;
          changeScreen(40);
          return;
        }
      }
    } else if (currentState == 7) {
      if (delay > 4) {
        changeScreen(pageIndex);
      }
    } else if (currentState == 21) {
      if (softRight) {
        softRight = false;
        paused = true;
        fontSize = lastKey == 8 | lastKey == 42 ? 42 : currentState;
        selectedIndex = -1;
        changeScreen(8);
        return;
      }
    } else if (currentState == 29) {
      completed = cycleCharacter(0);
      if (softLeft && completed) {
        softLeft = false;
        playerName = replaceToken(getNamePart(0), "_", " ");
        selectedIndex = addHighScore(countdown, playerName, 0);
        saveState();
        changeScreen(21);
      }
    } else if (currentState == 45) {
      updateAnimation();
      if (delay > 12) {
        paused = true;
        changeScreen(8);
      }
    } else if (currentState == 44) {
      updateAnimation();
      if (delay > 10) {
        paused = true;
        changeScreen(optionIds[cursor]);
      }
    } else if (currentState == 8) {
      updateAnimation();
      if (delay > 50) {
        menuShown = true;
        moveSelection();
        if (softLeft || keyFire || key5) {
          clearInput();
          switch (optionIds[cursor]) {
            case 9:
              break;
            case 13:
              break;
            case 14:
              fontSize = 46;
              break;
            case 42:
              if (getValue(25) != -1) {
                setValue(25, -1);
                saveState();
              }
              int slot = getValue(30);
              if (slot == -1) slot = 0;
              if (slot > 0) --slot;
              if (slot >= 2) --slot;
              if (slot == 54) --slot;
              level = slot / 9;
              loadBackground();
              menuTop = screenHeight / 5;
              delay = 0;
              currentState = 44;
              menuShown = false;
              return;
            case 43:
              level = getValue(97);
              while ((getValue(26) & (1 << level)) == 0) {
                ++level;
                if (level < 0) level = 5;
                if (level >= 6) level = 0;
              }
              step = 0;
              loadBackground();
              menuTop = (screenHeight >> 2) + 3;
              delay = 0;
              currentState = 44;
              menuShown = false;
              return;
            case 65:
              if (demoMode) {
                paused = true;
                gameMode = 8;
                changeScreen(67);
              } else {
                showMessage(getString(219), getString(1), getString(2), 65, 8, false);
              }
              return;
            case 21:
              paused = true;
              selectedIndex = -1;
              lastKey = 21;
              changeScreen(optionIds[cursor]);
              return;
            case 22:
              gameMode = 22;
              showMessage(getString(183), getString(1), getString(2), demoMode ? 67 : 66, currentState, false);
              return;
            default:
              return;
          }
          paused = true;
          changeScreen(optionIds[cursor]);
        }
      }
    } else if (currentState == 42) {
      updateAnimation();
      if (softLeft | keyFire | key5) {
        paused = true;
        if (step == 0) {
          if (level == 1) {
            if (getValue(23) == -1) {
              dialogType = 7;
              changeScreen(40);
              return;
            }
          }
        }
        if (step == 8) {
          if (level == 5) {
            if (getValue(24) == -1) {
              dialogType = 10;
              changeScreen(40);
              return;
            }
          }
        }
        paused = false;
        changeScreen(31);
      } else if (softRight) {
        fontSize = currentState;
        backgroundImage = loadImage("S4_B");
        currentState = 45;
        menuShown = false;
        delay = 0;
        return;
      }
    } else if (currentState == 43) {
      updateAnimation();
      dialog.update();
      moveSelection();
      if (step == 0) {
        int previousLevel = level;
        if (keyLeft | key4 | keyRight | key6) {
          do {
            level += keyLeft | key4 ? -1 : 1;
            if (level < 0) level = 5;
            if (level >= 6) level = 0;
          }
          while ((getValue(26) & (1 << level)) == 0);
          clearInput();
        } else if (softLeft | keyFire | key5) {
          clearInput();
          int type;
          if ((type = optionIds[cursor]) == 6) {
            if (random(100) < 50) {
              type = 5;
            }
          }
          setValue(98, type);
          setValue(97, level);
          ++step;
          if (type >= 8) {
            softLeft = true;
          } else {
            dialog.setText(getString(41));
            refreshOptions();
          }
        }
        if (previousLevel != level) {
          loadBackground();
          refreshOptions();
          delay = 256;
        }
      }
      if (step == 1) {
        if (keyFire | key5) {
          clearInput();
          int enabled = optionLabels[cursor].indexOf(new StringBuffer().append(": ").append(getString(27)).toString()) != -1 ? 1 : 0;
          int labelId = 0;
          switch (optionIds[cursor]) {
            case 1:
              labelId = 181;
              break;
            case 2:
              labelId = 179;
              break;
            case 8:
              labelId = 178;
              break;
            case 128:
              labelId = 180;
              break;
          }
          setItem(cursor, new StringBuffer().append(getString(labelId)).append(": ")
                  .append(getString(enabled != 0 ? 14 : 27)).toString());
        } else if (softLeft) {
          int flags = 0, bonus = 0;
          if (getValue(98) < 8) {
            for (int index = 0; index < optionLabels.length; ++index) {
              if (((optionLabels[index].indexOf(new StringBuffer().append(": ").append(getString(27)).toString()) != -1 ? 1 : 0) ^
                      (optionIds[index] != 8 && optionIds[index] != 2 ? 0 : 1)) != 0) {
                if (optionIds[index] == 128) bonus = level + 1;
                else flags |= optionIds[index];
              }
            }
          }
          int size = 0;
          switch (getValue(98)) {
            case 1:
              size = random(5) + 256 * random(15) + 65536 * (10 + random(30));
              break;
            case 2:
              size = 16 * (6 + random(20)) + random(15);
              break;
            case 5:
            case 6:
              size = 4 + random(12) + 256 * random(Board.maxSpan / 5);
              break;
            case 7:
              size = random(15) + 16 * (random(5) + 1);
              break;
            case 3:
            case 4:
              size = random(Board.maxSpan / 5) + 256 * (5 + random(15));
              break;
            case 9:
              flags |= 32;
              size = 5;
              break;
            case 12:
              flags |= 32;
              size = 17;
              break;
            case 13:
              flags |= 32;
              size = 16;
              break;
            case 11:
              size = 17;
              break;
            case 8:
              flags |= 32;
              size = 20;
              break;
            case 10:
              size = 30;
              break;
            default:
              size = Board.baseSpan + random(Board.baseSpan);
          }
          setValue(100, bonus);
          setValue(99, flags);
          setValue(101, size);
          changeScreen(31);
        }
      }
      if (softRight) {
        fontSize = currentState;
        backgroundImage = loadImage("S4_B");
        currentState = 45;
        menuShown = false;
        delay = 0;
        return;
      }
    } else if (currentState == 9) {
      updateAnimation();
      moveSelection();
      if (softRight) {
        paused = true;
        fontSize = 9;
        changeScreen(8);
      }
      if (softLeft || keyFire || key5) {
        clearInput();
        switch (optionIds[cursor]) {
          case 36:
            int enabled = getValue(102) == 0 ? 1 : 0;
            setValue(102, enabled);
            setItem(cursor, new StringBuffer().append(getString(29)).append(": ")
                    .append(getString(enabled == 1 ? 27 : 14)).toString());
            return;
          case 6:
            if (!active) {
              active = true;
              cursorRow = 1;
              selectItem(0);
            } else {
              if (cursorRow == 1) {
                stopCurrentItem();
                cursorRow = 1;
              }
              active = false;
            }
            setValue(3, cursorRow);
            saveState();
            setItem(cursor, new StringBuffer().append(getString(11)).append(": ")
                    .append(getString(active ? cursorRow == 1 ? 12 : 13 : 14)).toString());
            return;
          case 2:
            paused = true;
            changeScreen(2);
            return;
          case 35:
            gameMode = currentState;
            fontSize = 35;
            showMessage(getString(190), getString(1), getString(2), 35, currentState, false);
            break;
        }
        return;
      }
    } else if (currentState == 13 || (currentState >= 46 && currentState <= 53)) {
      dialog.update();
      if (softRight) {
        fontSize = currentState;
        if (inputMode == 8) {
          images = null;
          paused = true;
          changeScreen((currentState == 13) ? 8 : 14);
          return;
        }
        clearInput();
        showPage(14);
      }
    } else if (currentState == 14) {
      if (inputMode == 8) updateAnimation();
      moveSelection();
      if (softLeft | keyFire | key5) {
        clearInput();
        if (inputMode == 8) {
          paused = true;
          changeScreen(optionIds[cursor]);
        } else {
          clearInput();
          showPage(optionIds[cursor]);
        }
        return;
      }
      if (softRight) {
        fontSize = 14;
        if (inputMode == 8) {
          paused = true;
          changeScreen(8);
        } else {
          clearInput();
          showStatus(1);
        }
        return;
      }
    } else if (currentState == 67) {
      dialog.update();
      if (softRight || (gameMode != 8 && delay > 250)) {
        fontSize = 65;
        paused = true;
        changeScreen(gameMode == 8 ? 8 : 66);
        return;
      }
      if (softLeft) {
        clearInput();
        if (hasPurchaseSetup()) {
          changeScreen(65);
          return;
        }
      }
    } else if (currentState == 66) {
      dialog.update();
      if (!demoMode || delay > 50) {
        if ((softRight && hasPurchaseSetup()) || delay > (demoMode ? 50 : 125)) {
          changeScreen(22);
          return;
        }
        if (softLeft) {
          clearInput();
          if (hasPurchaseSetup()) {
            changeScreen(65);
          }
        }
      }
    } else if (currentState == 30) {
      if (softRight && lastCode != -1) {
        if (confirmed) {
          if (messageKind == 42) lastKey = 8;
          paused = true;
          changeScreen(lastCode);
          return;
        }
        clearInput();
        setCursor(cursorX2, cursorY2, cursorZ, titleShown);
        currentState = lastCode;
        return;
      } else if (softLeft && messageKind != -1) {
        paused = true;
        if (messageKind == 42) messageKind = 35;
        changeScreen(messageKind);
        return;
      }
    }
  }
}
