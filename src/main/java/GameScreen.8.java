import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{

    private ImageSet loader;
    public byte bottomMargin;
    private short[] charYOffsets;
    public byte largeFontLineHeight;
    private String[] labels;
    private String[] helpStrings;
    private int pendingState;
    private Image backgroundImage;
    private Image fillTile;
    private Image anchorImage;
    private Image bottomCap;
    private Image flyerImageB;
    private Image stageIcons;
    private Image goalMarker;
    private Image markerImage;
    public int delay;
    private int transitionState;
    public int bottomMargin2;
    private int footerHeight;
    private String headerText;
    private String footerText;
    private String centerText;
    private boolean hasTitle;
    public int[] optionIds;
    private int inputMode;
    private int lastKey;
    private DialogBox dialog;
    private int previousScreen;
    private boolean dirty;
    private boolean drawCutieState;
    private Board board;
    private int dialogType;
    private Image[] icons;
    private int choice;
    private Image backgroundImage2;
    private byte[] frameIndex;
    private byte[] direction;
    private int[] frameIndices;
    private int[] frameOffsets;
    private int activeCount;
    private boolean[] arrived;
    private SpriteSheet palette;
    private int textX;
    private int textY;
    private int borderHeight;
    private int level;
    public int[] mapTiles;
    public int activeSlot;
    private boolean altTitle;
    private int labelX;
    private int labelY;
    private int barWidth;
    private int areaHeight;
    private int cursor;
    private int gap;
    private boolean smallFont;

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (screenId == 11)
        {
            if (board != null)
            {
                board.paint(g);
            }
        }
        else if (screenId == 34)
        {
            drawScrollingTitle(g, "");

            if (board.drawBoardRow(g, board.scrollX - (Board.arrowShake << 2), board.areaX, board.areaY,
                    board.areaWidth, board.areaHeight, board.areaDepth) >= 0)
            {
                drawText(g, labels[185], textX, textY, 1, 0, 0, 0, 0);

                int tempX = labelX;
                int tempY = labelY;

                int drawTextYOffset = (Board.cellHeight - largeFontLineHeight) >> 1;

                int drawTextXOffset = Board.cellWidth + Board.cellGap;

                for (int i = 0; i < 5; i++)
                {
                    board.tiles.drawTile(g, tempX, tempY, Board.cellWidth, Board.cellHeight, board.tileImages[0], i, 0,
                            board.areaX, board.areaY, board.areaWidth, board.areaHeight, board.areaDepth);

                    if (mapTiles[i] < 75)
                    {
                        drawText(g, mapTiles[i] + "/" + 75, tempX + drawTextXOffset, tempY + drawTextYOffset,
                                1, 0, 0, 0, 0);
                    }
                    else if ((delay & 15) < 8)
                    {
                        drawText(g, "75!", tempX + drawTextXOffset, tempY + drawTextYOffset, 1, 0, 0, 0, 0);
                    }

                    // two columns: the third entry ends the first column
                    if (i == 2)
                    {
                        tempX += barWidth;
                        tempY = labelY;
                    }
                    else
                    {
                        tempY += areaHeight;
                    }
                }

                if (markerImage != null)
                {
                    board.tiles.drawTile(g, tempX, tempY, Board.cellWidth, Board.cellHeight, markerImage, 0, 0,
                            board.areaX, board.areaY, board.areaWidth, board.areaHeight, board.areaDepth);
                }

                drawText(g, "X " + activeSlot, tempX + drawTextXOffset, tempY + drawTextYOffset, 1, 0, 0, 0, 0);
            }
        }
        else if (screenId == 19 || (screenId == 14 && inputMode == 11))
        {
            drawScrollingTitle(g, "");

            if (board.drawBoardRow(g, board.scrollX - (Board.arrowShake << 2), board.areaX, board.areaY,
                    board.areaWidth, board.areaHeight, board.areaDepth) >= 0)
            {
                drawText(g, labels[screenId == 19 ? 6 : 15], textX, textY, 1, 0, 0, 0, 0);
                paintOptions(g);
            }
        }
        else if (screenId == 33)
        {
            SpriteSheet.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);

            if (flags[25] == 0)
            {
                drawSnow(g);
            }
            else
            {
                g.drawImage(anchorImage, (screenWidth - anchorImage.getWidth()) >> 1,
                        screenHeight - anchorImage.getHeight(), 20);
            }

            dialog.paint(g);

            if ((delay & 15) < 8)
            {
                String continueText = labels[80];
                drawTextRotated(g, continueText, (screenWidth - stringWidth(continueText, 1, false)) >> 1,
                        screenHeight - bottomMargin2 + ((bottomMargin2 - bottomMargin) >> 1), 1, 8, 0, 0, 0);
            }
        }
        else if (screenId == 40)
        {
            drawScrollingTitle(g, "");

            drawBackdrop(g, 20, 77);

            int drawBoxY = 97 + screenHeight / 10;
            int drawBoxHeight = screenHeight >> 1;

            if (drawBoxY + drawBoxHeight >= screenHeight - 10)
            {
                drawBoxHeight = screenHeight - 10 - drawBoxY;
            }

            boolean growing = dialogType == 1 || dialogType == 7 || dialogType == 10 || dialogType == 15;

            // the box opens vertically over the first eight frames
            if (growing)
            {
                int drawBoxWidth = (delay < 8 ? delay : 8);
                drawBoxY += drawBoxHeight - ((drawBoxHeight * drawBoxWidth) >> 3) >> 1;
                drawBoxHeight = (drawBoxHeight * drawBoxWidth) >> 3;
            }

            g.setClip(0, drawBoxY, screenWidth, drawBoxHeight);
            SpriteSheet.fillGradient(g, 0, drawBoxY, screenWidth, drawBoxHeight, 1053000, 2245686, true);
            g.setColor(15194779);
            g.drawRect(0, drawBoxY, screenWidth - 1, drawBoxHeight - 1);
            g.setColor(0);
            g.drawRect(1, drawBoxY + 1, screenWidth - 3, drawBoxHeight - 3);
            g.drawRect(2, drawBoxY + 2, screenWidth - 5, drawBoxHeight - 5);
            g.drawRect(3, drawBoxY + 3, screenWidth - 7, drawBoxHeight - 7);

            if (!growing || delay >= 10)
            {
                dialog.paint(g);

                if (dialogType == 11 && dialog.active)
                {
                    int choiceY = dialog.edgeSize(true) + dialog.edgeSize(false) + 8;

                    int firstWidth = stringWidth(labels[1] + "  ", 1, false);
                    int secondWidth = stringWidth(labels[2], 1, false);
                    int choiceX = (screenWidth - firstWidth - secondWidth) >> 1;

                    if (choice != 0 || (delay & 7) >= 3)
                    {
                        drawTextRotated(g, labels[1], choiceX, choiceY, 1, 8, 0, 0, 0);
                    }

                    if (choice != 1 || (delay & 7) >= 3)
                    {
                        drawTextRotated(g, labels[2], choiceX + firstWidth, choiceY, 1, 8, 0, 0, 0);
                    }
                }
                else if (dialog.active && (delay & 15) < 8)
                {
                    String continueText = labels[80];
                    drawTextRotated(g, continueText, (screenWidth - stringWidth(continueText, 1, false)) >> 1,
                            drawBoxY + drawBoxHeight - 10 - bottomMargin, 1, 8, 0, 0, 0);
                }
            }
        }
        else if (screenId == 41)
        {
            int drawBorderHeight = 60 - delay;
            if (drawBorderHeight < 0)
            {
                drawBorderHeight = 0;
            }

            int logoY = screenHeight;
            int backgroundY = (drawBorderHeight * screenHeight) / 60;

            if (delay >= 150)
            {
                int relative = delay - 150;
                if (relative >= 150)
                {
                    relative = 150;
                }
                backgroundY = (relative * screenHeight) / 150;
            }

            if (delay >= 100)
            {
                int relative = delay - 100;
                if (relative >= 150)
                {
                    relative = 150;
                }
                logoY = ((relative * screenHeight) / 150) - screenHeight;
            }

            if (delay >= 100 || backgroundImage == null)
            {
                int fillHeight = (backgroundImage != null ? backgroundY : screenHeight);
                if (fillHeight > 0)
                {
                    SpriteSheet.fillGradient(g, 0, 0, screenWidth, fillHeight, 2625899, 2232651, true);
                }
            }

            if (backgroundY < screenHeight)
            {
                if (backgroundImage != null)
                {
                    g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, backgroundY, 20);
                }
                g.drawImage(bottomCap, (screenWidth - bottomCap.getWidth()) >> 1, backgroundY + 1, 20);
            }

            if (logoY < screenHeight)
            {
                g.drawImage(backgroundImage2, (screenWidth - backgroundImage2.getWidth()) >> 1, logoY, 20);
            }

            if (delay < 150 && (delay & 15) < 8)
            {
                String continueText = labels[80];
                drawTextRotated(g, continueText, (screenWidth - stringWidth(continueText, 1, false)) >> 1,
                        screenHeight - bottomMargin2 + ((bottomMargin2 - bottomMargin) >> 1), 1, 8, 0, 0, 0);
            }
        }
        else if (screenId == 32)
        {
            boolean drawCuties = false;
            SpriteSheet.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);

            drawSnow(g);

            if (dialogType == 0)
            {
                int drawItemY = screenHeight - anchorImage.getHeight() + 4;
                int wave = level >= 1 ? waveOffset(delay << 2) >> 6 : 0;

                drawScene(g, textX, drawItemY + wave, 4);

                if (delay > 32)
                {
                    drawCuties = true;
                }
            }
            else if (dialogType == 1 && icons[5] != null)
            {
                int totalItems = ((activeCount << 1) / 3);

                for (int i = 0; i < activeCount && totalItems > 0; i++)
                {
                    if (arrived[i])
                    {
                        totalItems--;
                    }
                }

                boolean drawObj = (level <= 1);

                int drawItemY = ((screenHeight - icons[5].getHeight()) >> 1) + (waveOffset(delay << 2) >> 5);
                if (level == 1 && totalItems <= 0 && (delay & 7) < 4)
                {
                    drawObj = false;
                }

                if (drawObj)
                {
                    g.drawImage(icons[5], (screenWidth - icons[5].getWidth()) >> 1, drawItemY, 20);
                }

                drawCuties = true;
            }

            if (drawCuties)
            {
                int drawCutieResult, iconWidth = (drawCutieResult = icons[0].getWidth());
                for (int i = 0; i < frameIndices.length; i++)
                {
                    // positions are kept in 8-bit fixed point
                    int x = frameIndices[i] >> 8;
                    int y = frameOffsets[i] >> 8;

                    if (x > -iconWidth && x < screenWidth && y > -drawCutieResult && y < screenHeight)
                    {
                        if (arrived[i])
                        {
                            int drawHorns = icons[4] == null ? drawCutieResult : icons[4].getHeight();
                            int drawAmbientResult = drawHorns >> 2;

                            for (int j = 0; j < 2; j++)
                            {
                                int sparkX = x - (drawAmbientResult >> 1) + randomInt(iconWidth + drawAmbientResult);
                                int sparkY = y - (drawAmbientResult >> 1) +
                                        randomInt(drawCutieResult + drawAmbientResult);

                                if (icons[4] != null)
                                {
                                    g.setClip(sparkX, sparkY, drawAmbientResult, drawAmbientResult);
                                    g.drawImage(icons[4], sparkX, sparkY - drawAmbientResult * (randomInt(1000) & 3),
                                            20);
                                }
                                else
                                {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    int sparkColor = randomInt(100) + 100;
                                    g.setColor(sparkColor + (sparkColor << 8) + (sparkColor << 16));
                                    g.fillRect(sparkX, sparkY, drawAmbientResult, drawAmbientResult);
                                }
                            }
                        }

                        g.setClip(x, y, iconWidth, drawCutieResult);
                        g.drawImage(icons[direction[i]], x, y - frameIndex[i] * drawCutieResult, 20);
                    }
                }
            }
        }
        else if (screenId == 2 && pendingState == -1)
        {
            drawScrollingTitle(g, helpStrings[(optionIds[cursor] * 5) + 1]);
            paintOptions(g);
        }
        else if (screenId == 3)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);

            loader.draw(g, (screenWidth - loader.frameWidth) >> 1, (screenHeight - loader.frameHeight) >> 1);
        }
        else if (screenId == 6)
        {
            drawScrollingTitle(g, "");

            int drawLogoX = (screenWidth - palette.getScaledWidth(0)) >> 1;
            int drawLogoOffset = 16 - delay;
            if (drawLogoOffset < 0)
            {
                drawLogoOffset = 0;
            }

            // slides in from the right over sixteen frames
            drawLogoOffset = (drawLogoOffset * (screenWidth + (screenWidth - drawLogoX) / 2)) >> 4;

            palette.drawFrame(g, drawLogoOffset + drawLogoX,
                    (screenHeight / 2 - palette.getScaledHeight(0)) >> 1, 0, 0, 0);

            dialog.paint(g);
        }
        else if (screenId == 45 || screenId == 44)
        {
            int progress = screenId == 45 ? 10 - delay : delay;
            if (progress < 0)
            {
                progress = 0;
            }

            int groundOffset = (progress * footerHeight) / 10;
            SpriteSheet.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);
            drawScene(g, (screenWidth - anchorImage.getWidth()) >> 1, screenHeight - anchorImage.getHeight(),
                    screenId == 45 ? 1 : optionIds[cursor] == 42 ? 2 : 3);

            int groundY = screenHeight - groundOffset;
            if (groundY > textY + anchorImage.getHeight())
            {
                groundY = textY + anchorImage.getHeight();
            }

            drawGround(g, 0, groundY);
        }
        else if (screenId == 8 || screenId == 9 || screenId == 14 || screenId == 2)
        {
            int slideTime = delay;
            if (slideTime > 50)
            {
                slideTime = 50;
            }

            int slideOffset = (slideTime * anchorImage.getHeight()) / 50;
            int sceneY = screenHeight - slideOffset;
            SpriteSheet.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);
            drawScene(g, (screenWidth - anchorImage.getWidth()) >> 1, sceneY, 0);

            if (delay > 50)
            {
                g.setClip(0, 0, screenWidth, screenHeight);

                int titleIndex = -1;
                if (screenId == 14)
                {
                    titleIndex = 15;
                }
                else if (screenId == 9)
                {
                    titleIndex = 10;
                }
                else if (screenId == 8)
                {
                    titleIndex = altTitle ? 216 : 186;
                }

                String title;
                if (titleIndex != -1)
                {
                    title = labels[titleIndex];
                }
                else
                {
                    title = screenId == 2 ? helpStrings[(optionIds[cursor] * 5) + 1] : null;
                }

                int panelY = labelY - (title != null ? largeFontLineHeight + 6 : 3);
                int panelHeight = areaHeight + (title != null ? largeFontLineHeight + 9 : 6);
                SpriteSheet.fillGradient(g, 0, panelY, screenWidth, panelHeight, 1053000, 2245686, true);
                g.setColor(16777215);
                g.fillRect(0, panelY, screenWidth, 1);
                g.fillRect(0, panelY + panelHeight, screenWidth, 1);
                paintOptions(g);

                if (title != null)
                {
                    drawTextRotated(g, title, 0, panelY + 2, 1, 0, 1, screenWidth - stringWidth(title, 1, true), 0);
                }
            }
            else
            {
                delay += 2;
            }
        }
        else if (screenId == 42 || (screenId == 31 && lastKey == 42))
        {
            int drawItemOffset = screenHeight - footerHeight;
            SpriteSheet.fillGradient(g, 0, 0, screenWidth, drawItemOffset, 2625899, 2232651, true);

            drawScene(g, (screenWidth - anchorImage.getWidth()) >> 1,
                    screenHeight - footerHeight - anchorImage.getHeight(), 2);

            drawGround(g, 0, drawItemOffset);

            drawItemOffset += 5;

            int iconX = -1;
            int iconY = -1;
            int stage = borderHeight;

            String stageText = labels[54 + level] + " " + (level + 1) + "-";
            if ((borderHeight != 7 || level == 5) && (borderHeight != 8 || level != 5))
            {
                stageText = stageText + "" + (stage + 1);
            }

            int stageTextWidth = stringWidth(stageText, 1, true);
            if (borderHeight == 7 && level != 5 || borderHeight == 8 && level == 5)
            {
                // the special stage shows an icon in place of its number
                stageTextWidth += stageIcons.getWidth() / 6;
                iconX = ((screenWidth + stageTextWidth) >> 1) + 1 - stageIcons.getWidth() / 6;
                iconY = drawItemOffset + ((largeFontLineHeight - stageIcons.getHeight()) >> 1) + 2;
            }

            drawTextRotated(g, stageText, (screenWidth - stageTextWidth) >> 1, drawItemOffset, 1, 0, 0, 0, 0);

            int step = screenWidth / 10;
            int barY = screenHeight - ((footerHeight - 6) >> 1) - 2;

            int shownSteps = delay;
            if (shownSteps > 8 || screenId == 31)
            {
                shownSteps = 8;
            }

            int barLength = ((step << 3) * shownSteps) >> 3;
            int doneLength = step * stage;
            g.setClip(step, barY, doneLength, 6);
            SpriteSheet.fillGradient(g, step, barY, doneLength, 6, 16776960, 8355584, true);
            g.setClip(step + doneLength, barY, barLength - doneLength, 6);
            SpriteSheet.fillGradient(g, step + doneLength, barY, barLength - doneLength, 6, 16777215, 8355711, true);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawRect(step, barY, barLength, 6);

            shownSteps++;
            barY--;

            int markerX = doneLength + step - 1 + ((8 - markerImage.getWidth()) >> 1);
            int markerY = barY + ((8 - markerImage.getWidth()) >> 1);
            int boxX = step - 1;

            for (int i = 0; i < shownSteps; i++)
            {
                g.setClip(boxX, barY, 8, 8);
                SpriteSheet.fillGradient(g, boxX, barY, 8, 8, i <= stage ? 16777215 : 9474192,
                        i <= stage ? 6316128 : 2105376, true);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawRect(boxX, barY, 8, 8);
                boxX += step;
            }

            if (shownSteps > 8 && (level != 5 && borderHeight != 8 || level == 5))
            {
                int iconBoxX = boxX - (step << (level == 5 ? 0 : 1));
                int frameWidth = stageIcons.getWidth() / 6;
                int drawX = iconBoxX + ((8 - frameWidth) >> 1);
                int drawY = barY + ((8 - stageIcons.getHeight()) >> 1);
                g.setClip(drawX, drawY, frameWidth, stageIcons.getHeight());
                g.drawImage(stageIcons, drawX - level * frameWidth, drawY, 20);
            }

            if (iconX != -1)
            {
                int frameWidth = stageIcons.getWidth() / 6;
                g.setClip(iconX, iconY, frameWidth, stageIcons.getHeight());
                g.drawImage(stageIcons, iconX - level * frameWidth, iconY, 20);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            if (shownSteps > 8 && level != 5)
            {
                int goalX = boxX - step + ((8 - goalMarker.getWidth()) >> 1);
                g.drawImage(goalMarker, goalX, barY + ((8 - goalMarker.getHeight()) * 5 >> 3), 20);
            }

            if (shownSteps > stage)
            {
                g.drawImage(markerImage, markerX, markerY, 20);
            }
        }
        else if (screenId == 43 || (screenId == 31 && lastKey == 43))
        {
            int drawArrowOffset = screenHeight - footerHeight;
            SpriteSheet.fillGradient(g, 0, 0, screenWidth, drawArrowOffset, 2625899, 2232651, true);
            drawScene(g, (screenWidth - anchorImage.getWidth()) >> 1,
                    (screenHeight - footerHeight) - anchorImage.getHeight(), 3);

            if ((delay & 7) < 4)
            {
                if (flags[26] != 1 && screenId == 43 && borderHeight == 0)
                {
                    drawTextRotated(g, "<", 2, (drawArrowOffset - largeFontLineHeight) >> 1, 1, 0, 0, 0, 0);
                    drawTextRotated(g, ">", screenWidth - stringWidth(">", 1, true) - 2,
                            (drawArrowOffset - largeFontLineHeight) >> 1, 1, 0, 0, 0, 0);
                }
            }

            drawGround(g, 0, screenHeight - footerHeight);
            dialog.paint(g);

            paintOptions(g);
        }
        else if (screenId == 13 || (screenId >= 46 && screenId <= 53))
        {
            drawScrollingTitle(g, labels[screenId == 13 ? 16 : 197 + (screenId - 46)]);

            dialog.paint(g);
        }
        else if (screenId == 21)
        {
            drawScrollingTitle(g, "");
            drawPageList(g, 0);
        }
        else if (screenId == 29)
        {
            drawScrollingTitle(g, labels[105]);

            int len = getNamePart(0).length();
            String tempString = "";

            for (int i = 0; i < len; i++)
            {
                tempString += "W";
            }

            drawNameParts(g, 0, (screenWidth - stringWidth(tempString, gap, smallFont)) >> 1, screenHeight >> 1);

            headerText = (dirty ? labels[3] : "");
        }
        else if (screenId == 66)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(flyerImageB,
                    (screenWidth - flyerImageB.getWidth()) >> 1, (dialog.edgeSize(true) - flyerImageB.getHeight()) >> 1,
                    20);

            dialog.paint(g);
        }
        else if (screenId == 30 || screenId == 67)
        {
            drawScrollingTitle(g, "");
            dialog.paint(g);
        }

        if (screenId == 1 || screenId == 31)
        {
            int tileSize;
            if (backgroundImage != null)
            {
                tileSize = backgroundImage.getWidth();
            }
            else
            {
                tileSize = 5;
            }

            int tempY;
            if (screenId == 1)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                tempY = screenHeight - tileSize - 1;
                g.drawImage(flyerImageB, (screenWidth - flyerImageB.getWidth()) >> 1,
                        (tempY - flyerImageB.getHeight()) >> 1, 20);
            }
            else if (lastKey == 40)
            {
                drawScrollingTitle(g, "");
                tempY = (screenHeight - tileSize) >> 1;
            }
            else
            {
                tempY = screenHeight - footerHeight - tileSize - 1;
            }

            if (transitionState < 12)
            {
                int revealStart = -1;
                if (transitionState == 11)
                {
                    revealStart = delay - 6;
                    if (revealStart < 0)
                    {
                        revealStart = 0;
                    }
                }

                int tilesPerRow = screenWidth / tileSize;
                int tileCount = tilesPerRow * (transitionState + 1) / 12;
                int startX = (screenWidth - tilesPerRow * tileSize) >> 1;

                int index = 0;
                g.setClip(0, tempY, screenWidth, tileSize);

                int endX = 12;
                if (transitionState == 11)
                {
                    endX = 0;
                }

                for (int x = startX; x < screenWidth; x += tileSize)
                {
                    if (revealStart <= endX)
                    {
                        if (backgroundImage != null)
                        {
                            g.drawImage(backgroundImage, x, tempY - index * tileSize, 20);
                        }
                        else
                        {
                            g.fillRect(x, tempY, tileSize, tileSize);
                        }
                    }
                    else
                    {
                        int fadeFrame = delay - 6 - endX;
                        if (fadeFrame < 6)
                        {
                            g.drawImage(fillTile, x, tempY - fadeFrame * tileSize, 20);
                        }
                    }

                    if (--tileCount <= 0)
                    {
                        break;
                    }

                    index += 2;
                    if (index >= 5)
                    {
                        index -= 5;
                    }
                    endX++;
                }
            }
        }

        if (hasTitle)
        {
            if (drawCutieState)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                int barTop = screenHeight - bottomMargin2;
                SpriteSheet.fillGradient(g, 0, barTop, screenWidth, bottomMargin2, 1053000, 2245686, true);
                g.setColor(16777215);
                g.fillRect(0, barTop, screenWidth, 1);
            }

            if (screenId == 11 || screenId == 19 || screenId == 34 || (screenId == 30 && previousScreen == 19)
                    || (screenId == 14 && inputMode == 11))
            {
                int drawOffset;
                int optionScale;

                // the board may be shown upside down for the second player
                if (board.rotation == 180)
                {
                    optionScale = 180;
                    drawOffset = 1;
                }
                else
                {
                    optionScale = 0;
                    drawOffset = Board.panelGap >> 1;
                }

                int drawTextY = screenHeight - bottomMargin - 1;
                drawTextY -= 2;

                if (centerText != "")
                {
                    drawTextRotated(g, centerText, (screenWidth - stringWidth(centerText, 1, false)) >> 1,
                            drawTextY, 1, 16, 0, 0, optionScale);
                }
                else
                {
                    if (headerText != "")
                    {
                        drawTextRotated(g, headerText,
                                drawOffset + (optionScale == 180 ? stringWidth(headerText, 1, false) : 0),
                                drawTextY, 1, 16, 0, 0, optionScale);
                    }

                    if (footerText != "")
                    {
                        drawTextRotated(g, footerText, screenWidth - drawOffset -
                                (board.rotation != 180 ? stringWidth(footerText, 1, false) : 0),
                                drawTextY + (screenId == 11 && board.rotation != 180 ? 2 : 0), 1, 16, 0, 0,
                                optionScale);
                    }
                }
            }
            else
            {
                int drawTextY = screenHeight - bottomMargin2 + ((bottomMargin2 - bottomMargin) >> 1);

                if (centerText == "")
                {
                    if (headerText != "")
                    {
                        drawTextRotated(g, headerText, 4, drawTextY, 1, 16, 0, 0, 0);
                    }

                    if (footerText != "")
                    {
                        drawTextRotated(g, footerText, -4, drawTextY, 1, 16, 2,
                                screenWidth - stringWidth(footerText, 1, false), 0);
                    }
                }
                else
                {
                    drawTextRotated(g, centerText, (screenWidth - stringWidth(centerText, 1, false)) >> 1,
                            drawTextY, 1, 16, 0, 0, 0);
                }
            }
        }
    }

}
