import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
  public byte bottomMargin;
  public byte largeFontLineHeight;
  private String[] labels;
  private Image animationPlayback;
  private int scrollOffset2;
  public int delay;
  private int selectedIndex;
  private boolean autoPlay;
  private int inputMode;
  private int lastState;
  private Board board;
  private int dialogType;
  private Image[] images;
  private int[] columnX;
  private int[] columnY;
  private int[] columnSpeed;
  private int[] columnLength;
  private int cursorX;
  private int cursorY;
  private int bonusA;
  private int bonusB;
  private int scrollTicks;
  private int rank;
  private int scrollOffset;
  private int scrollDelay = 12;

  private void drawScrollingTitle(Graphics g, String s)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    if (state == 19 || state == 34 || (state == 30 && lastState == 19) || (state == 14 && inputMode == 11))
    {
      board.draw(g);
      board.drawBoard(g, board.offsetX - (Board.rowHeight << 2), board.originY, board.cellWidth, board.cellHeight, board.gridColumns, board.gridRows);
    }
    else if (flags[25] == 0 && columnLength != null && state != 40)
    {
      AnimatedSprite.fillBackground(g, 0, 0, screenWidth, screenHeight, 0x28116b, 0x22114b, true);
      drawSnow(g);
    }
    else
      AnimatedSprite.fillBackground(g, 0, 0, screenWidth, screenHeight, 0x101148, 0x66aa66, true);

    if (s == "")
      return;

    int textWidth = stringWidth(s, 1, true);
    int scrollingTitleCurrentX = 0;
    int cx = 3;
    int cy = 4;
    int w = screenWidth - (cx * 2);
    if (textWidth > w)
    {
      // scroll the string back and forth
      if (scrollTicks++ > scrollDelay)
      {
        scrollOffset -= rank;
        if ((rank > 0 && scrollOffset < -(textWidth - w + 1)) || (rank < 0 && scrollOffset > 0))
        {
          rank = -rank;
          scrollTicks = 0;
        }
      }
      scrollingTitleCurrentX = charIndexAt(s, scrollOffset, 1, 0);
      scrollingTitleCurrentX += cx;
      s = clipText(s, scrollOffset, 1, 0, w);
    }
    else
      scrollingTitleCurrentX = cx + ((w - textWidth) >> 1);
    drawTextRotated(g, s, scrollingTitleCurrentX, cy, 1, 0, 0, 0, 0);
  }

  private void drawPageList(Graphics g, int page)
  {
    g.setClip(0, 0, screenWidth, screenHeight);

    int titleHeight = (60 * screenHeight) / 320;
    if (titleHeight < bottomMargin + largeFontLineHeight)
      titleHeight = bottomMargin + largeFontLineHeight + 4;
    int dy = 4 + bottomMargin;
    int bottom = screenHeight - 50;
    String s = labels[9];
    int w = stringWidth(s, 1, true);
    drawTextRotated(g, s, 0, bottomMargin, 1, 0, 1, screenWidth - w, 0);

    int top = titleHeight + largeFontLineHeight;
    g.setClip(0, 30, screenWidth, screenHeight);
    int x = (screenWidth - 132) >> 1;

    // up scroll indicator
    if (scrollOffset2 > 0)
    {
      if (upPressed)
      {
        upPressed = false;
        scrollOffset2--;
      }
      drawTextRotated(g, "{", 0, top, 0, 20, 1, screenWidth - stringWidth("{", 0, false), 0);
    }

    top += dy;
    x += 4;
    // jump back by one visible page
    if (scrollOffset2 > 0 && autoPlay)
    {
      autoPlay = false;
      int index = (bottom - top) / dy;
      scrollOffset2 -= index;
      if (scrollOffset2 < 0)
        scrollOffset2 = 0;
    }

    int i;
    for (i = scrollOffset2; i < 6; i++)
    {
      if (getPageValue(i, 0) == 0)
      {
        i = 6;
        break;
      }

      String str = (i + 1) + ".";
      drawTextRotated(g, str, x + 10 - stringWidth(str, 1, false), top, 1, 16, 0, 0, 0);

      if (selectedIndex == i)
      {
        if ((delay & 0x7) < 3) // flash
          drawTextRotated(g, getPageLabel(i, 0), x + 12, top, 1, 20, 0, 0, 0);
      }
      else
        drawTextRotated(g, getPageLabel(i, 0), x + 12, top, 1, 16, 0, 0, 0);

      str = "" + getPageValue(i, 0);
      drawTextRotated(g, str, screenWidth - x - stringWidth(str, 1, false), top, 1, 16, 0, 0, 0);

      top += dy;
      if (top >= bottom)
        break;
    }

    // down scroll indicator
    if (++i < 6)
    {
      if (downPressed)
      {
        downPressed = false;
        scrollOffset2++;
      }
      drawTextRotated(g, "}", 0, top, 0, 20, 1, screenWidth - stringWidth("}", 0, false), 0);
    }
  }

  private void drawSnow(Graphics g)
  {
    if (columnLength == null)
      return;

    g.setColor(0xffffff);
    for (int i = 0; i < columnLength.length; i++)
    {
      if (columnY[i] <= -(columnLength[i] << 8))
        continue;

      g.fillRect(columnX[i], columnY[i] >> 8, 1, columnLength[i]);
    }
  }

  private void updateSnow()
  {
    for (int i = 0; i < columnLength.length; i++)
    {
      if (columnY[i] < -(screenHeight << 6) - (columnLength[i] << 8))
      {
        columnY[i] = (screenHeight + 1 + (random(screenHeight << 1))) << 8;
        columnSpeed[i] = (random(1000) & 0x0f) + 5;
        columnSpeed[i] <<= 7;
        columnX[i] = random(screenWidth - 2) + 1;
        columnLength[i] = (random(screenHeight >> 1)) + 10;
      }
      else
        columnY[i] -= columnSpeed[i] + (delay << 2);
    }
  }

  private void drawScene(Graphics g, int y, int h)
  {
    // these scenes open up vertically over the first frames
    if (dialogType == 1 || dialogType == 7 || dialogType == 10 || dialogType == 15)
    {
      int delOut = (delay > 8)? 8: delay;
      h = delOut * 77;
      h >>= 3;
      delOut = 20 + ((77 - h) >> 1);
      y = delOut;
    }

    g.setClip(0, y, screenWidth, h);
    int x = (screenWidth - images[0].getWidth()) >> 1;
    int imgY = y + ((h - images[0].getHeight()) >> 1);
    if (dialogType == 1 || dialogType == 18)
    {
      int i;
      g.drawImage(images[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      for (i = 0; i < columnX.length; i++)
        g.drawImage(images[1], columnX[i], y + columnY[i], Graphics.TOP | Graphics.LEFT);

      i = 24 - delay;
      if (i < 0)
        i = 0;
      int x2 = ((images[3].getWidth() * i) >> 4);
      x2 = screenWidth + x2 - images[3].getWidth();
      int y2 = y + ((h - images[3].getHeight()) >> 1) + (waveOffset(delay << 5) >> 6);
      g.drawImage(images[3], x2, y2, Graphics.TOP | Graphics.LEFT);
      if (delay > 30)
      {
        if (random(100) < 20)
          g.drawImage(images[2], x2 - images[2].getWidth() + (3), y2 + ((images[3].getHeight() - images[2].getHeight()) * 3 >> 2), Graphics.TOP | Graphics.LEFT);
      }
    }
    if (dialogType == 2 || dialogType == 17)
    {
      int i;
      int w = images[0].getHeight();
      int step = ((delay << 4) % w);
      step *= (dialogType == 17) ? -1 : 1;
      g.drawImage(images[0], x, imgY - step, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[0], x, imgY - step + (dialogType == 17 ? -1 : 1) * w, Graphics.TOP | Graphics.LEFT);

      i = 42 - delay;
      if (i < 0)
        i = 0;
      int sy = h - images[3].getHeight();
      sy >>= 1;
      int y2 = (((sy + images[3].getHeight()) * i) >> 5);
      y2 = y + sy - (dialogType == 17 ? -1 : 1) * y2 + (dialogType == 17 ? (h - images[3].getHeight()) : 0);
      int x2 = (screenWidth - images[3].getWidth()) >> 1;
      if (delay > 60 && (random(100) < 20 | delay > 80))
      {
        // shake
        g.drawImage(images[3], x2 + random(12) - 6, y2 + random(12) - 6, Graphics.TOP | Graphics.LEFT);
        int xStar = x2 - ((images[2].getWidth() - images[3].getWidth()) / 3);
        g.drawImage(images[2], xStar + random(10) - 5, y2 + random(10) - 5, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawImage(images[3], x2, y2 + (waveOffset(delay << 3) >> 6), Graphics.TOP | Graphics.LEFT);
      }

      for (i = 0; i < columnX.length; i++)
      {
        int k = images[1].getWidth() / 6;
        int xLazer = columnX[i];
        int yLazer = y + columnY[i];
        g.setClip(xLazer, y, k, h);
        g.drawImage(images[1], xLazer - columnLength[i] * k, yLazer, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (dialogType == 3)
    {
      g.drawImage(images[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      int i = 42 - delay;
      if (i < 0)
        i = 0;
      imgY = y + h - images[1].getHeight() + ((h * i) >> 5);
      x = (screenWidth - images[1].getWidth()) >> 1;
      g.drawImage(images[1], x, imgY, Graphics.TOP | Graphics.LEFT);

      if (delay > 40)
      {
        if (random(100) < 8)
          g.drawImage(images[3], x + 43, imgY + 23, Graphics.TOP | Graphics.LEFT);
      }

      if (delay > 50)
      {
        int rowHeight = (images[2].getHeight() >> 2);
        x += columnX[0] + (images[1].getWidth() / 3);
        imgY += columnY[0] - (6);
        if (imgY < (y + 3))
          imgY = (y + 3);
        g.setClip(x, imgY, images[2].getWidth(), rowHeight);
        g.drawImage(images[2], x, imgY - columnLength[0] * rowHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (dialogType == 4 || dialogType == 14 || dialogType == 15)
    {
      g.setColor(0x28116b);
      g.fillRect(0, y, screenWidth, h);

      int i = 34 - delay;
      if (i < 0)
        i = 0;
      int shift = images[0].getHeight() * i >> 5;
      g.drawImage(images[0], x, y - shift, Graphics.TOP | Graphics.LEFT);
    }
    if (dialogType == 5)
    {
      int i;
      g.drawImage(images[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      for (i = 0; i < columnX.length; i++)
        g.drawImage(images[2], columnX[i], y + columnY[i], Graphics.TOP | Graphics.LEFT);

      i = 24 - delay;
      if (i < 0)
        i = 0;
      int x2 = -(images[3].getWidth() * i) >> 4;
      int y2 = y + (h - images[3].getHeight()) / 2 + (waveOffset(delay << 5) >> 6);
      g.drawImage(images[3], x2, y2, Graphics.TOP | Graphics.LEFT);
      if (delay > 30 && random(100) < 20)
      {
        int x3 = x2 + (images[3].getWidth() - images[3].getWidth() / 10);
        int y3 = y2 + ((images[3].getHeight() - images[1].getHeight()) >> 1);
        g.drawImage(images[1], x3, y3, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (dialogType == 6)
    {
      g.setColor(0x3b3a3f);
      g.fillRect(0, y, screenWidth, h);

      int i = 32 - delay;
      if (i < 0)
        i = 0;
      int y2 = y - ((images[0].getHeight() * i) >> 5) + ((waveOffset(delay << 4) * ((h - images[0].getHeight()) >> 1)) >> 8)
          - ((images[0].getHeight() - h) >> 1);
      g.drawImage(images[0], x, y2, Graphics.TOP | Graphics.LEFT);

      i = 38 - delay;
      if (i < 0)
        i = 0;
      y2 = y + ((images[3].getHeight() * i) >> 5) + (waveOffset(delay << 6) >> 6);
      g.drawImage(images[3], (screenWidth - images[3].getWidth()) / 2, y2, Graphics.TOP | Graphics.LEFT);

      i = 32 - delay;
      if (i < 0)
        i = 0;
      y2 = y + ((images[2].getHeight() * i) >> 5);
      g.drawImage(images[2], (screenWidth - images[2].getWidth()) >> 1, y2, Graphics.TOP | Graphics.LEFT);
    }

    // vertical bobbing during the first frames
    int bob = delay < 30 ? waveOffset(delay << 5) >> 6 : 0;
    if (dialogType >= 7 && dialogType <= 9)
      g.drawImage(images[0], x, imgY, Graphics.TOP | Graphics.LEFT);

    if (dialogType == 7)
    {
      int k = (delay > 24) ? 24 : delay;
      x = ((images[1].getWidth() * k) >> 5) - images[1].getWidth();
      imgY = y + ((h - images[1].getHeight()) >> 1) + bob;
      g.drawImage(images[1], x, imgY, Graphics.TOP | Graphics.LEFT);
    }
    if (dialogType == 8)
    {
      int k = 24 - delay;
      if (k < 0)
        k = 0;
      imgY = y + (h - images[1].getHeight()) + ((h * k) >> 5) + bob;
      x = (screenWidth - images[1].getWidth()) >> 1;
      g.drawImage(images[1], x, imgY, Graphics.TOP | Graphics.LEFT);

      if (delay > 40)
      {
        if (random(100) < 8)
          g.drawImage(images[2], x + 43, imgY + 23, Graphics.TOP | Graphics.LEFT);
      }

      int rect;
      if (delay > 40)
        rect = 40;
      else
        rect = delay;
      rect = (screenWidth >> 1) - (((screenWidth >> 2) * rect) / 40);
      g.setColor(0x000000);
      g.fillRect(0, y, rect, h);
      g.fillRect(screenWidth - rect, y, rect, h);
    }
    if (dialogType == 9)
    {
      int k = (delay > 30) ? 30 : delay;
      x = ((images[1].getWidth() * k) >> 5) - images[1].getWidth();
      imgY = y + ((h - images[1].getHeight()) >> 1) + bob;
      g.drawImage(images[1], x, imgY, Graphics.TOP | Graphics.LEFT);
    }
    if ((dialogType == 7 || dialogType == 9) && delay > 36)
    {
      int k = (images[2].getHeight() >> 2);
      x += columnX[0] + (images[1].getWidth() >> 1);
      imgY += imgY + columnY[0] + (images[1].getWidth() / 11);
      if (imgY < (y + 3))
        imgY = (y + 3);
      g.setClip(x, imgY, images[2].getWidth(), k);
      g.drawImage(images[2], x, imgY - columnLength[0] * k, Graphics.TOP | Graphics.LEFT);
    }
    if (dialogType == 10 || dialogType == 11 || dialogType == 12 || dialogType == 13 || dialogType == 16)
    {
      g.drawImage(images[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      if (delay > 10)
      {
        x += 66;
        if (random(100) < 20)
          g.drawImage(images[1], x, imgY, Graphics.TOP | Graphics.LEFT);
      }

      if (bonusA < 0 && animationPlayback != null)
      {
        int frameWidth = (animationPlayback.getWidth() >> 2);
        if (bonusB == -1)
          frameWidth <<= 1;
        g.setClip(cursorX, y + cursorY, frameWidth, animationPlayback.getHeight());
        g.drawImage(animationPlayback, cursorX - ((bonusB + 1) * frameWidth), y + cursorY, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, y, screenWidth, h);
    g.setColor(0xe7da9b);
    g.drawRect(0, y, screenWidth - 1, h - 1);
    g.setColor(0x000000);
    g.drawRect(1, y + 1, screenWidth - 3, h - 3);
    g.drawRect(2, y + 2, screenWidth - 5, h - 5);
    g.drawRect(3, y + 3, screenWidth - 7, h - 7);
  }
}
