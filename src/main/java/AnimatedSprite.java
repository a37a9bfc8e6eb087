/*
 * Loads sprite frames made of vector and image-clip commands from a binary resource, then draws
 * them with MIDP Graphics. load walks the data once. It records each frame's byte offset and size
 * and gives each frame a default scale and image threshold, then keeps the reader. drawFrame seeks
 * that shared reader back to a frame. It rotates each line, rectangle, triangle or image clip by a
 * multiple of 90 degrees, scales it by the frame's 8.8 factor and paints it. fillTriangle and
 * fillGradient step edges and colours in fixed point. Nothing is drawn until load has run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite 
{
    /**
     * Screen that opens the named resource as a ByteReader in load.
     */
    private GameScreen source;
  /**
   * Image that image-clip commands copy regions from.
   */
  Image image;
  /**
   * Cursor over the loaded sprite data, shared by every drawFrame call, which moves its position;
   * it stays null until load has parsed every frame.
   */
  ByteReader reader;
  /**
   * Byte position of each frame's header (command count, width, height) inside the reader.
   */
  int[] frameOffsets;
  int[] frameWidths;
  int[] frameHeights;
  /**
   * Per-frame scale in 8.8 fixed point, so 256 is full size and 128 is half size.
   */
  int[] frameScales;
  /**
   * Smallest scale at which a frame's image-clip commands are still drawn; load sets 64, a quarter
   * of full size.
   */
  int[] frameThresholds;

  public AnimatedSprite(GameScreen parent)
  {
    this.source = parent;
    
    this.reader = null;
  }

  public final int getScaledWidth(int frame)
  {
    // Frame width times its 8.8 scale; e.g. width 40 at scale 128 gives 40*128>>8 = 20.
    return this.frameWidths[frame] * this.frameScales[frame] >> 8;
  }

  public final int getScaledHeight(int frame)
  {
    return this.frameHeights[frame] * this.frameScales[frame] >> 8;
  }

  /**
   * Reads a leading byte giving the frame count. For each frame it stores where the frame starts,
   * its width and its height, then skips the frame's commands using the same byte layout drawFrame
   * reads.
   */
  public final void load(String path, Image img)
  {
    this.image = img;
    ByteReader reader = this.source.openReader(path);
    int frameCount = reader.readUnsignedByte();
    this.frameOffsets = new int[frameCount];
    this.frameWidths = new int[frameCount];
    this.frameHeights = new int[frameCount];
    this.frameScales = new int[frameCount];
    this.frameThresholds = new int[frameCount];
    for (int i = 0; i < frameCount; i++)
    {
      // The offset points at the command-count byte, so drawFrame can re-read the whole header
      // from it.
      this.frameOffsets[i] = reader.pos;

      int commandCount = reader.readUnsignedByte();
      this.frameWidths[i] = reader.readShort();
      this.frameHeights[i] = reader.readShort();
      // Every frame starts at full size (256) with an image threshold of 64.
      this.frameScales[i] = 256;
      this.frameThresholds[i] = 64;

      // walk over the frame's commands only to find where the next frame starts
      for (int j = 0; j < commandCount; j++)
      {
        int commandType;
        if ((commandType = reader.readUnsignedByte()) == 0) {
          // Line: a 4-byte colour plus four shorts.
          reader.skip(12);
        }
        else if (commandType == 1)
        {
          // Rectangle: colour and four shorts, then a mode byte; modes above 1 are gradients that
          // carry a second 4-byte colour.
          reader.skip(12);
          byte rectMode = reader.readByte();

          if (rectMode > 1) {
            reader.skip(4);
          }
        }
        else if (commandType == 2)
        {
          // Triangle: colour and six shorts, then a fill byte; load skips a second colour only
          // when that byte is 1.
          reader.skip(16);
          byte triangleMode = reader.readByte();

          if (triangleMode == 1) {
            reader.skip(4);
          }
        }
        else {
          // Any other type is an image clip made of six shorts.
          reader.skip(12);
        }
      }
    }

    // The field is set only after parsing, so drawFrame draws nothing until the whole resource has
    // been walked.
    this.reader = reader; }

  /**
   * Scan-converts a triangle one row at a time. endColor -1 means a flat fill in startColor; any
   * other value steps the colour row by row from startColor at the top vertex toward endColor.
   */
  private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int startColor, int endColor)
  {
    int t1;
    // Three compare-and-swaps order the vertices so that y1 <= y2 <= y3.
    if (y1 > y2) {
      t1 = x1; x1 = x2; x2 = t1;
      t1 = y1; y1 = y2; y2 = t1;
    }

    if (y2 > y3) {
      t1 = x2; x2 = x3; x3 = t1;
      t1 = y2; y2 = y3; y3 = t1;
    }

    if (y1 > y2) {
      t1 = x1; x1 = x2; x2 = t1;
      t1 = y1; y1 = y2; y2 = t1;
    }

    // The x differences are shifted to 16.16 so the per-row slopes keep a fractional part; e.g. x
    // going from 0 to 10 over 4 rows gives 655360/4 = 163840, which is 2.5 pixels per row.
    int xDiff1 = x2 - x1 << 16;
    int xDiff2 = x3 - x1 << 16;
    int xDiff3 = x3 - x2 << 16;
    int yDiff1 = y2 - y1;
    int yDiff2 = y3 - y1;
    int yDiff3 = y3 - y2;
    // edge positions and slopes are 16.16 fixed point
    int longEdgeX = x1 << 16;
    int upperSlope;
    int shortEdgeX;
    // With a flat top, the short edge starts at the second vertex and the zero-height upper loop
    // never runs.
    if (yDiff1 != 0) {
      upperSlope = xDiff1 / yDiff1;
      shortEdgeX = longEdgeX;
    }
    else {
      upperSlope = 0;
      shortEdgeX = x2 << 16;
    }

    int longSlope;
    // A zero height gets slope 0 rather than a division by zero.
    if (yDiff2 != 0) {
      longSlope = xDiff2 / yDiff2;
    }
    else {
      longSlope = 0;
    }

    int lowerSlope;
    if (yDiff3 != 0) {
      lowerSlope = xDiff3 / yDiff3;
    }
    else {
      lowerSlope = 0;
    }

    // The upper half fills rows y1 to y2-1 against the top short edge, and the lower half fills
    // rows y2 to y3-1 against the bottom edge; row y3 itself is never filled.
    if (endColor == -1) {
      g.setColor(startColor);
      int rightX;
      int leftX;
      while (yDiff1 > 0)
      {
        // The edges can lie on either side, so the span runs from the smaller x with a
        // non-negative width; the pixel at the larger x is not filled.
        if ((rightX = shortEdgeX >> 16) > (leftX = longEdgeX >> 16)) { g.fillRect(leftX, y1, rightX - leftX, 1); }
        else
          g.fillRect(rightX, y1, leftX - rightX, 1);

        longEdgeX += longSlope;
        shortEdgeX += upperSlope;
        yDiff1--;
        y1++;
      }

      while (yDiff3 > 0)
      {
        if ((rightX = shortEdgeX >> 16) > (leftX = longEdgeX >> 16)) { g.fillRect(leftX, y1, rightX - leftX, 1); }
        else
          g.fillRect(rightX, y1, leftX - rightX, 1);

        longEdgeX += longSlope;
        shortEdgeX += lowerSlope;
        yDiff3--;
        y1++;
      }
    }
    else {
      // colour channels are kept in 8.8 fixed point
      int startR = (startColor & 0xFF0000) >> 8;
      int startG = startColor & 0xFF00;
      int startB = (startColor & 0xFF) << 8;
      int endR = (endColor & 0xFF0000) >> 8;
      int endG = endColor & 0xFF00;
      int endB = (endColor & 0xFF) << 8;

      int diffR = endR - startR;
      int diffG = endG - startG;
      int diffB = endB - startB;
      // The colour moves one step per drawn row, spread over the whole triangle height; e.g. red
      // 255 to 0 over 10 rows gives -65280/10 = -6528, about 25.5 per row.
      int totalH = yDiff1 + yDiff3;

      if (totalH != 0) {
        diffR /= totalH;
        diffG /= totalH;
        diffB /= totalH;
      }

      while (yDiff1 > 0)
      {
        int rightX = shortEdgeX >> 16;
        int leftX = longEdgeX >> 16;
        // The colour is set on every row because it changes at each step.
        g.setColor(startR >> 8, startG >> 8, startB >> 8);

        if (rightX > leftX) { g.fillRect(leftX, y1, rightX - leftX, 1); }
        else
          g.fillRect(rightX, y1, leftX - rightX, 1);

        startR += diffR;
        startG += diffG;
        startB += diffB;
        longEdgeX += longSlope;
        shortEdgeX += upperSlope;
        yDiff1--;
        y1++;
      }

      while (yDiff3 > 0)
      {
        int rightX = shortEdgeX >> 16;
        int leftX = longEdgeX >> 16;
        g.setColor(startR >> 8, startG >> 8, startB >> 8);

        if (rightX > leftX) { g.fillRect(leftX, y1, rightX - leftX, 1); }
        else
          g.fillRect(rightX, y1, leftX - rightX, 1);

        startR += diffR;
        startG += diffG;
        startB += diffB;
        longEdgeX += longSlope;
        shortEdgeX += lowerSlope;
        yDiff3--;
        y1++;
      }
    }
  }

  /**
   * Fills a rectangle with a linear gradient in bands two pixels thick; horizontal true steps down
   * the rows, and false steps across the columns.
   */
  public static void fillGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor, boolean horizontal)
  {
    // Channels are split into 8.8 fixed point so the per-band step keeps a fraction.
    int startR = (startColor & 0xFF0000) >> 8;
    int startG = startColor & 0xFF00;
    int startB = (startColor & 0xFF) << 8;
    int endR = (endColor & 0xFF0000) >> 8;
    int endG = endColor & 0xFF00;
    int endB = (endColor & 0xFF) << 8;

    int diffR = endR - startR;
    int diffG = endG - startG;
    int diffB = endB - startB;

    if (horizontal) {
      // The colour steps once per two-pixel band, so the difference is spread over h/2 bands; an h
      // of 0 or 1 skips the division and leaves only the start colour.
      int halfH = h >> 1;
      if (halfH != 0) {
        diffR /= halfH;
        diffG /= halfH;
        diffB /= halfH;
      }

      // e.g. h = 7 draws bands at y, y+2 and y+4, then the check below fills the odd last row y+6;
      // h = 0 draws nothing.
      int end = h + y;
      while (y < end - 1) {
        g.setColor(startR >> 8, startG >> 8, startB >> 8);

        g.fillRect(x, y, w, 2);

        startR += diffR;
        startG += diffG;
        startB += diffB;
        y += 2;
      }

      if (y == end - 1)
      {
        g.setColor(startR >> 8, startG >> 8, startB >> 8);
        g.fillRect(x, y, w, 1);
      }
    }
    else {
      // Same banding as above, but along the width.
      int halfW = w >> 1;
      if (halfW != 0) {
        diffR /= halfW;
        diffG /= halfW;
        diffB /= halfW;
      }

      int end = w + x;
      while (x < end - 1) {
        g.setColor(startR >> 8, startG >> 8, startB >> 8);
        g.fillRect(x, y, 2, h);

        startR += diffR;
        startG += diffG;
        startB += diffB;
        x += 2;
      }

      if (x == end - 1)
      {
        g.setColor(startR >> 8, startG >> 8, startB >> 8);
        g.fillRect(x, y, 1, h);
      }
    }
  }

  /**
   * Replays one frame's commands at (x, y). An angle of 90, 180 or 270 rotates the frame, and any
   * other value draws it unrotated. Nothing is drawn before load, for an out-of-range animId, or
   * for a zero scale.
   */
  public final void drawFrame(Graphics g, int x, int y, int animId, int customData, int angle)
  {
    if (this.frameOffsets != null) {
      if (this.reader != null) {
        if ((animId >= 0) && 
          (animId < this.frameOffsets.length))
        {
          int scale;
          if ((scale = this.frameScales[animId]) == 0) {
            return;
          }

          int m00 = 0;
          int m01 = 0;
          int m10 = 0;
          int m11 = 0;

          ByteReader reader = this.reader;
          // Seeking the shared reader to the frame's header makes each call re-parse the commands
          // from the start.
          reader.pos = this.frameOffsets[animId];
          int commandCount = this.reader.readUnsignedByte();
          int spriteWidth = this.reader.readShort();
          int spriteHeight = this.reader.readShort();
          int rotOffX;
          // The four entries define rotX = m00*x + m01*y and rotY = m10*y + m11*x; e.g. 90 gives
          // rotX = -y and rotY = x. rotOffX shifts only rectangles.
          switch (angle)
          {
          case 90:
            m00 = 0; m01 = -1; m10 = 0; m11 = 1; rotOffX = spriteHeight;
            break;
          case 180:
            m00 = -1; m01 = 0; m10 = -1; m11 = 0; rotOffX = 0;
            break;
          case 270:
            m00 = 0; m01 = 1; m10 = 0; m11 = -1; rotOffX = -spriteHeight;
            break;
          default:
            m00 = 1; m01 = 0; m10 = 1; m11 = 0; rotOffX = 0;
          }

          // Each negative entry moves the origin by 2 pixels; e.g. 180 moves both x and y by 2.
          if (m00 < 0) x += 2;
          if (m01 < 0) x += 2;
          if (m10 < 0) y += 2;
          if (m11 < 0) y += 2;

          for (int commandIndex = 0; commandIndex < commandCount; commandIndex++)
          {
            int cmdType;
            if ((cmdType = this.reader.readUnsignedByte()) == 0) {
              int color = this.reader.readInt();
              int xx1 = this.reader.readShort();
              int yy1 = this.reader.readShort();
              int xx2 = this.reader.readShort();
              int yy2 = this.reader.readShort();

              int rotX1 = m00 * xx1 + m01 * yy1;
              int rotY1 = m10 * yy1 + m11 * xx1;
              int rotX2 = m00 * xx2 + m01 * yy2;
              int rotY2 = m10 * yy2 + m11 * xx2;

              // Coordinates that the rotation negated are shifted by the sprite extent along that
              // axis, and any result that is still negative gets that extent added.
              if (m00 < 0) { rotX1 -= spriteWidth; rotX2 -= spriteWidth; }
              if (m01 < 0) { rotX1 -= spriteHeight; rotX2 -= spriteHeight; }
              if (m10 < 0) { rotY1 -= spriteHeight; rotY2 -= spriteHeight; }
              if (m11 < 0) { rotY1 -= spriteWidth; rotY2 -= spriteWidth; }

              if (rotX1 < 0) rotX1 += Math.abs(m00) * spriteWidth + Math.abs(m01) * spriteHeight;
              if (rotX2 < 0) rotX2 += Math.abs(m00) * spriteWidth + Math.abs(m01) * spriteHeight;
              if (rotY1 < 0) rotY1 += Math.abs(m10) * spriteHeight + Math.abs(m11) * spriteWidth;
              if (rotY2 < 0) rotY2 += Math.abs(m10) * spriteHeight + Math.abs(m11) * spriteWidth;

              // Scaling uses 8.8 and is skipped at 256; e.g. 30 at scale 128 becomes 15.
              if (scale != 256) {
                rotX1 = rotX1 * scale >> 8; rotY1 = rotY1 * scale >> 8;
                rotX2 = rotX2 * scale >> 8; rotY2 = rotY2 * scale >> 8;
              }

              rotX1 += x; rotY1 += y; rotX2 += x; rotY2 += y;

              g.setColor(color);
              g.drawLine(rotX1, rotY1, rotX2, rotY2);
            }
            else if (cmdType == 1) {
              int color = this.reader.readInt();
              int xx1 = this.reader.readShort();
              int yy1 = this.reader.readShort();
              // Stored sizes are one less than the drawn width and height.
              int w = this.reader.readShort() + 1;
              int h = this.reader.readShort() + 1;

              int rotX1 = m00 * xx1 + m01 * yy1;
              int rotY1 = m10 * yy1 + m11 * xx1;
              // For 90 and 270 the width and height swap.
              int scaledW = Math.abs(m00) * w + Math.abs(m01) * h;
              int scaledH = Math.abs(m10) * h + Math.abs(m11) * w;

              if (m00 < 0) rotX1 -= scaledW; if (m01 < 0) rotX1 -= scaledW;
              if (m10 < 0) rotY1 -= scaledH; if (m11 < 0) rotY1 -= scaledH;

              rotX1 += 0 + rotOffX; rotY1 += 0;
              w = scaledW; h = scaledH;

              if (scale != 256) {
                // Both corners are scaled and the size is taken from their difference, so the size
                // follows the scaled positions of both edges rather than being scaled on its own.
                int x2 = rotX1 + w + 1; int y2 = rotY1 + h + 1;
                rotX1 = rotX1 * scale >> 8; rotY1 = rotY1 * scale >> 8;
                x2 = x2 * scale >> 8; y2 = y2 * scale >> 8;
                w = x2 - rotX1; h = y2 - rotY1;
              }

              rotX1 += x; rotY1 += y;
              // The mode byte follows the geometry. 0 draws an outline, 1 a solid fill, 2 a
              // gradient stepping down the rows, and any other value a gradient stepping across
              // the columns. Modes 2 and up read a second colour.
              byte drawType = this.reader.readByte();

              g.setColor(color);
              if (drawType == 0) {
                // drawRect covers width+1 pixels, hence the -1 to match the extent fillRect gives.
                g.drawRect(rotX1, rotY1, w - 1, h - 1);
              }
              else if (drawType == 1) {
                g.fillRect(rotX1, rotY1, w, h);
              } else {
                int color2 = this.reader.readInt();
                if (drawType == 2)
                  fillGradient(g, rotX1, rotY1, w, h, color, color2, true);
                else
                  fillGradient(g, rotX1, rotY1, w, h, color, color2, false);
              }
            }
            else if (cmdType == 2) {
              int color = this.reader.readInt();
              int xx1 = this.reader.readShort();
              int yy1 = this.reader.readShort();
              int xx2 = this.reader.readShort();
              int yy2 = this.reader.readShort();
              int xx3 = this.reader.readShort();
              int yy3 = this.reader.readShort();

              int rotX1 = m00 * xx1 + m01 * yy1;
              int rotY1 = m10 * yy1 + m11 * xx1;
              int rotX2 = m00 * xx2 + m01 * yy2;
              int rotY2 = m10 * yy2 + m11 * xx2;
              int rotX3 = m00 * xx3 + m01 * yy3;
              int rotY3 = m10 * yy3 + m11 * xx3;

              if (m00 < 0) { rotX1 -= spriteWidth; rotX2 -= spriteWidth; rotX3 -= spriteWidth; }
              if (m01 < 0) { rotX1 -= spriteHeight; rotX2 -= spriteHeight; rotX3 -= spriteHeight; }
              if (m10 < 0) { rotY1 -= spriteHeight; rotY2 -= spriteHeight; rotY3 -= spriteHeight; }
              if (m11 < 0) { rotY1 -= spriteWidth; rotY2 -= spriteWidth; rotY3 -= spriteWidth; }

              if (rotX1 < 0) rotX1 += Math.abs(m00) * spriteWidth + Math.abs(m01) * spriteHeight;
              if (rotX2 < 0) rotX2 += Math.abs(m00) * spriteWidth + Math.abs(m01) * spriteHeight;
              if (rotX3 < 0) rotX3 += Math.abs(m00) * spriteWidth + Math.abs(m01) * spriteHeight;
              if (rotY1 < 0) rotY1 += Math.abs(m10) * spriteHeight + Math.abs(m11) * spriteWidth;
              if (rotY2 < 0) rotY2 += Math.abs(m10) * spriteHeight + Math.abs(m11) * spriteWidth;
              if (rotY3 < 0) rotY3 += Math.abs(m10) * spriteHeight + Math.abs(m11) * spriteWidth;

              if (scale != 256) {
                rotX1 = rotX1 * scale >> 8; rotY1 = rotY1 * scale >> 8;
                rotX2 = rotX2 * scale >> 8; rotY2 = rotY2 * scale >> 8;
                rotX3 = rotX3 * scale >> 8; rotY3 = rotY3 * scale >> 8;
              }

              rotX1 += x; rotY1 += y;
              rotX2 += x; rotY2 += y;
              rotX3 += x; rotY3 += y;

              byte fillType;
              // Fill byte 0 gives a flat fill; any other value reads an end colour for a
              // row-by-row blend.
              if ((fillType = this.reader.readByte()) == 0) {
                fillTriangle(g, rotX1, rotY1, rotX2, rotY2, rotX3, rotY3, color, -1);
              }
              else {
                int color2 = this.reader.readInt();
                fillTriangle(g, rotX1, rotY1, rotX2, rotY2, rotX3, rotY3, color, color2);
              }
            } else {
              // Image clip: destination (imgOffX, imgOffY), size w by h, and source position
              // (offX, offY) inside the image.
              int imgOffX = this.reader.readShort();
              int imgOffY = this.reader.readShort();
              int w = this.reader.readShort();
              int h = this.reader.readShort();
              int offX = this.reader.readShort();
              int offY = this.reader.readShort();

              // Clips below the frame's threshold scale are dropped. They are never rotated, and
              // scaling only moves their centre while their size stays w by h.
              if (scale >= this.frameThresholds[animId]) {
                if (scale != 256) {
                  // scale around the centre of the clip rectangle
                  int drawX = imgOffX + (w >> 1);
                  int drawY = imgOffY + (h >> 1);
                  drawX = drawX * scale >> 8;
                  drawY = drawY * scale >> 8;
                  imgOffX = drawX - (w >> 1); imgOffY = drawY - (h >> 1);
                }

                imgOffX += x; imgOffY += y;
                // The caller's clip is saved and restored afterwards, because setClip narrows
                // drawing to the w by h region.
                int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
                g.setClip(imgOffX, imgOffY, w, h);
                g.drawImage(this.image, imgOffX - offX, imgOffY - offY, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
              }
            }
          }
        }
      }
    }
  }
}
