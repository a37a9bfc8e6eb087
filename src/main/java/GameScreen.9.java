import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
  private Image fontImage;

	private Image selectedFontImage;
	
	private byte[] charWidths;
	
	public byte bottomMargin;

	private short[] charYOffsets;
	
	private Image largeFontImage;
	
	private byte[] largeFontAdvance;
	
	private short[] largeFontOffsets;
	
  public byte largeFontLineHeight;
  
	private short[] largeFontColumns;
	
	private byte largeFontRowsPerImage;
  
  public int delay;
  private boolean autoPlay;
  public int[] optionIds;
  protected int fontSize;
  private int inputMode;
  private Board board;
  private int layoutMode;
  private int labelX;
  private int labelY;
  private int barWidth;
  private int areaHeight;
  private int visibleCount;
  private int cursor;
  private int firstVisible;
  private int textY2;
  private int lineHeight;
  private int fontId;
  private int colorIndex;
  private int fontStyle;
  private int baseA;
  private int alignment;
  private int count;
  private int[] itemWidths;
  private int[] itemXs;
  private String[] items2;
  private int scrollTicks;
  private int rank;
  private int scrollOffset;
  private int defaultScrollSpeed = 2;
  private int scrollDelay = 12;
  public int charIndex;
  private String charClasses = "dcl";
  private StringBuffer[] lineBuffers;
  private int gap;
  private int charFont;
  private boolean smallFont;
  private int[] cursorPositions;
  private int completionCount;
  private boolean keyPressed;
	
	public final boolean drawTextChunk(Graphics g, String text, int x, int y, int spacing, int fontId, int spacingMode, int curIndex, int selEndIndex)
	{
		Image fontImage     = this.fontImage;
	  byte rowHeight      = bottomMargin;
		byte[] charWidths   = this.charWidths;
		short[] charYOffsets = this.charYOffsets;
		
	  int len = text.length();
	  
	  if (len <= 0)
	  {
	    return true;
	  }
		if(fontId > 4)
		{
			if(fontId == 12 || fontId == 20)
				fontImage = selectedFontImage;
		} else
		{
			fontImage     = largeFontImage;
			rowHeight     = largeFontLineHeight;
			charWidths   = largeFontAdvance;
			charYOffsets = largeFontOffsets;
		}
	  int spacingStep = spacing << 12;
	  
	  if(spacingMode != 1 && (spacingMode != 2 && (spacingMode == 3 && len > 1 && (spacingStep += 0 / (len - 1)) < 0)))
	  {
	  	spacingStep = 0;
	  }
	  
	  // pen position in 20.12 fixed point
	  int penX = x << 12;
	  
	  if(fontId > 4)
	  	g.setClip(0, y, screenWidth, rowHeight);
	  
	  // the text is revealed one more character on each call
	  int shown = charIndex;
	  if(shown >= text.length())
	  	shown = text.length() - 1;
	  
	  for(int i = 0; i < shown; i++)
	  {
	  	int ch = text.charAt(i) & 0xff;
	  	
	  	if(fontId <= 4)
	  	{
	  		g.setClip(penX >> 12, y, largeFontRowsPerImage, largeFontLineHeight);
				g.drawImage(fontImage, (penX >> 12) - largeFontColumns[ch], y - charYOffsets[ch], 20);
	  	} else
	  	{
				g.drawImage(fontImage, penX >> 12, y - charYOffsets[ch], 20);
	  	}
			penX += (charWidths[ch] << 12) + spacingStep;
	  }
	  
	  if(++charIndex >= len)
		{
	  	charIndex = 0;
	  	return true;
	  }
	  
	  return false;
	}
	
	private void initLayout(int posX, int posY, int areaWidth, int areaHeight, String[] list, int width, int height, int fontStyle, int colorIndex, int unused, int selectedIndex, int alignment, int layoutMode)
	{
		this.layoutMode = layoutMode;
		labelX = posX;
		this.labelY = posY;
		barWidth = areaWidth;
		this.areaHeight = areaHeight;
		fontId = 1;
		this.fontStyle = fontStyle;
		this.colorIndex = colorIndex;
		baseA = 2;
		items2 = list;
		this.alignment = 1;
		itemXs = null;
		itemWidths = null;
		
		if(layoutMode == 0)
		{
			this.labelX += stringWidth("< ", fontId, fontStyle <= 4);
			barWidth -= stringWidth("< ", fontId, fontStyle <= 4) + stringWidth(" >", fontId, fontStyle <= 4);
		}
		
		count = fontStyle < 8 ? (int)largeFontLineHeight : (int)bottomMargin;
		lineHeight = count + baseA;
		stringWidth("W", fontId, fontStyle <= 4);
		rank = defaultScrollSpeed;
		scrollOffset = 0;
		scrollTicks = 0;
		cursor = selectedIndex;
		visibleCount = 0;
		firstVisible = 0;
		itemXs = new int[items2.length];
		itemWidths = new int[items2.length];
		visibleCount = this.areaHeight - count;
		visibleCount /= lineHeight;
			
		visibleCount = visibleCount >= items2.length ? items2.length : visibleCount;
		
		if(visibleCount + 1 == items2.length)
		{
			visibleCount = items2.length;
		}
		
		textY2 = this.labelY + (this.areaHeight - visibleCount * lineHeight + baseA >> 1);
		
		if(layoutMode == 0)
			textY2 = this.labelY + (this.areaHeight - lineHeight >> 1);
		
		for(selectedIndex = 0; selectedIndex < items2.length; selectedIndex++)
		{
			String item = items2[selectedIndex];
			
			int endWidth = stringWidth("...", fontId, fontStyle <= 4);
			
			itemWidths[selectedIndex] = stringWidth(item, fontId, fontStyle < 8);
			
			if(itemWidths[selectedIndex] >= barWidth)
			{
				item = new StringBuffer().append(clipText(item, 0, fontId, fontStyle, barWidth - endWidth)).append("...").toString();
			}
			
			if(this.alignment == 1)
			{
				itemXs[selectedIndex] = this.labelX + (barWidth - stringWidth(item, fontId, fontStyle < 8) >> 1);
			} else if(this.alignment == 2)
			{
				itemXs[selectedIndex] = this.labelX + barWidth - stringWidth(item, fontId, fontStyle < 8);
			} else
			{
				itemXs[selectedIndex] = this.labelX;
			}
		}
		
		if(cursor >= items2.length)
			cursor = 0;
	
		if(cursor >= visibleCount)
		{
			firstVisible = cursor;
			
			if(firstVisible + visibleCount >= items2.length)
				firstVisible = items2.length - visibleCount;
		}
	}
	
	private void setItem(int index, String text)
	{
		if(index > items2.length)
			return;
		
		items2[index] = text;
		
		int endWidth = stringWidth("...", fontId, fontStyle <= 4);
		itemWidths[index] = stringWidth(text, fontId, fontStyle < 8);
		
		if(itemWidths[index] >= barWidth)
		{
			text = new StringBuffer().append(clipText(text, 0, fontId, fontStyle, barWidth - endWidth)).append("...").toString();
		}
		
		if(alignment == 1)
		{
			itemXs[index] = labelX + (barWidth - stringWidth(text, fontId, fontStyle < 8) >> 1);
		} else if(alignment == 2)
		{
			itemXs[index] = labelX + barWidth - stringWidth(text, fontId, fontStyle < 8);
		} else
		{
			itemXs[index] = labelX;
		}
	}
	
	private void moveSelection()
	{
		if(layoutMode == 0)
		{
			if(rightPressed | leftPressed)
			{
				cursor += leftPressed ? -1 : 1;
				scrollTicks = scrollOffset = 0;
				rank = defaultScrollSpeed;
				
				if(cursor >= items2.length)
					cursor = 0;
				
				if(cursor < 0)
					cursor = items2.length - 1;
				
				onSelectionChanged();
			}
		} else
		{
			boolean up = this.upPressed;
			boolean down = this.downPressed;
			// the keys follow the board's rotation
			if(gameState == 19 || (gameState == 14 && inputMode == 11))
			{
				switch(this.board.frameOffsets)
				{
					default:
						break;
						
					case 90: 
						up = rightPressed;
						down = leftPressed;
						break;
						
					case 180: 
						up = this.downPressed;
						down = this.upPressed;
						break;
						
					case 270: 
						up = leftPressed;
						down = rightPressed;
						break;
				}
			}
			
			if(up | down)
			{
				onSelectionChanged();
				cursor += up ? -1 : 1;
				scrollTicks = scrollOffset = 0;
				rank = defaultScrollSpeed;
				
				if(cursor < firstVisible)
					firstVisible--;
					
				if(cursor - firstVisible >= visibleCount)
					firstVisible++;
				
				if(cursor < 0)
				{
					cursor = items2.length - 1;
					firstVisible = items2.length - visibleCount;
				}
				
				if(cursor < firstVisible)
					cursor = firstVisible;
					
				if(cursor >= items2.length)
				{
					cursor = 0;
					firstVisible = 0;
				}
				
				if(cursor >= firstVisible + visibleCount)
					cursor = (firstVisible + visibleCount) - 1;
			}
		}
		
		// a selected item wider than the bar scrolls back and forth
		if(itemWidths[cursor] > barWidth && scrollTicks++ > scrollDelay)
		{
			scrollOffset -= rank;
			
			if(rank > 0 && scrollOffset < -(itemWidths[cursor] - barWidth + 1) || rank < 0 && scrollOffset > 0)
			{
				rank = -rank;
				scrollTicks = 0;
			}
		}
	}
	
	private void paintOptions(Graphics g)
	{
		String text = null;
		
		if(layoutMode == 0)
		{
			String optionText = items2[cursor];
			int stripOffset = 0;
			int paintY = textY2;
			
			if(itemWidths[cursor] > barWidth)
			{
				stripOffset = charIndexAt(optionText, scrollOffset, fontId, fontStyle);
				optionText = clipText(optionText, scrollOffset, fontId, fontStyle, barWidth - 1);
			}
			
			drawTextRotated(g, optionText, itemXs[cursor] + stripOffset, paintY, fontId, colorIndex, 0, 0, 0);
			
			if(items2.length > 1)
			{
				if((delay & 7) > 3)
				{
					drawTextRotated(g, "<", labelX - stringWidth("< ", fontId, fontStyle <= 4), textY2, 0, fontStyle, 0, 0, 0);
				}
				
				if((delay & 7) > 3)
				{
					drawTextRotated(g, ">", labelX + barWidth + stringWidth(" ", fontId, fontStyle <= 4), textY2, 0, fontStyle, 0, 0, 0);
				}
			}
		} else
		{
			int stripOffset = 0;
			int unclippedIndex = 0;
			
			for(int i = 0; i < visibleCount; i++)
			{
				int listIndex = firstVisible + i;
				int paintY = textY2 + (i * lineHeight);
				String optionText = items2[listIndex];
				
				stripOffset = 0;
				
				if(itemWidths[listIndex] > barWidth)
				{
					if(listIndex == cursor)
					{
						stripOffset = charIndexAt(optionText, scrollOffset, fontId, fontStyle);
						optionText = clipText(items2[listIndex], scrollOffset, fontId, fontStyle, barWidth - 1);
					} else
					{
						optionText = new StringBuffer().append(clipText(optionText, 0, fontId, fontStyle, barWidth - stringWidth("...", fontId, fontStyle <= 4))).append("...").toString();
					}
				}
				
				if(listIndex == cursor)
				{
					if((delay & 7) > 3)
						drawText(g, optionText, itemXs[listIndex] + stripOffset, paintY, fontId, colorIndex, 0, 0, 0);
				} else
				{
					drawText(g, optionText, itemXs[listIndex], paintY, fontId, fontStyle, 0, 0, 0);
				}
			}
			
			if(firstVisible > 0)
			{
				if((delay & 7) > 3)
				{
					drawText(g, "{", labelX + (barWidth - stringWidth("{", 0, false) >> 1), textY2 - bottomMargin, 0, 8, 0, 0, 0);
				}
			}
			
			if(firstVisible + visibleCount < items2.length)
			{
				if((delay & 7) > 3)
				{
					drawText(g, "}", labelX + (barWidth - stringWidth("{", 0, false) >> 1), (textY2 + (lineHeight * visibleCount)) - (baseA - 1), 0, 8, 0, 0, 0);
				}				
			}
		}
	}
	
	private void findOptionIndex(int id)
	{
		for(int i = 0; i < optionIds.length; i++)
		{
			if(optionIds[i] == id)
			{
				fontSize = i;
				return;
			}
		}
		
		fontSize = 0;
	}
	
	private void initEntries(String[] list, int width, int height, int firstInputId, boolean smallFont)
	{
		charFont = 16;
		gap = 1;
		completionCount = 1;
		keyPressed = true;
		this.smallFont = false;
		lineBuffers = new StringBuffer[list.length];
		cursorPositions = new int[list.length >> 1];
		
		for(int i = 0; i < list.length; i++)
		{
			lineBuffers[i] = new StringBuffer(list[i]);
			cursorPositions[i >> 1] = 0;
		}
	}
	
	private boolean cycleCharacter(int lineStride)
	{
		StringBuffer classBuffer = lineBuffers[1];
		StringBuffer valueBuffer = lineBuffers[0];
		int index = cursorPositions[0] + 0;
		int blank = 1;
		
		if(keyPressed)
		{
			for(int i = index + 1; i < classBuffer.length(); i++)
			{
				char c = classBuffer.charAt(i);
				
				for(int j = 0; j < charClasses.length(); j++)
				{
					if(c == charClasses.charAt(j))
					{
						blank = valueBuffer.charAt(i) == '_' ? 1 : 0;
						i = classBuffer.length();
						break;
					}
				}
			}
		}
		
		
		if(upPressed || downPressed)
		{
			char c1 = classBuffer.charAt(index);
			char c2 = valueBuffer.charAt(index);
			
			// 'd' digits, 'c' letters, 'l' letters then digits
			if(upPressed)
			{
				if(c1 == 'd')
				{
					if(c2 == '_')
					{
						c2 = '0';
					} else if(++c2 > '9')
					{
						c2 = blank != 0 ? (char)'_' : (char)'0';
					}
				} else if(c1 == 'c')
				{
					if(c2 == '_')
					{
						c2 = 'A';
					} else if(++c2 > 'Z')
					{
						c2 = blank != 0 ? (char)'_' : (char)'A';
					}
				} else if(c1 == 'l')
				{
					if(c2 == '_')
					{
						c2 = 'A';
					} else if(c2 >= 'A' && c2 <= 'Z')
					{
						if(++c2 > 'Z')
						{
							c2 = '0';
						}
					} else if(++c2 > '9')
					{
						c2 = blank != 0 ? (char)'_' : (char)'A';
					}
				}
			} else
			{
				if(c1 == 'd')
				{
					if(c2 == '_')
					{
						c2 = '9';
					} else if(--c2 < '0')
					{
						c2 = blank != 0 ? (char)'_' : (char)'9';
					}
				} else if(c1 == 'c')
				{
					if(c2 == '_')
					{
						c2 = 'Z';
					} else if(--c2 < 'A')
					{
						c2 = blank != 0 ? (char)'_' : (char)'Z';
					}
				} else if(c1 == 'l')
				{
					if(c2 == '_')
					{
						c2 = '9';
					} else if(c2 >= 'A' && c2 <= 'Z')
					{
						if(--c2 < 'A')
						{
							c2 = blank != 0 ? (char)'_' : (char)'9';
						}
					} else if(--c2 < '0')
					{
						c2 = 'Z';
					}
				}
			}
			
			valueBuffer.setCharAt(index, c2);
			downPressed = upPressed = false;
		}
		
		if(leftPressed)
		{
			leftPressed = false;
			
			index = cursorPositions[0];
			
			while(--index >= 0)
			{
				char c = classBuffer.charAt(index);
				
				for(int i = 0; i < charClasses.length(); i++)
				{
					if(c == charClasses.charAt(i))
					{
						cursorPositions[0] = index;
						index = 0;
						break;
					}
				}
				
				if(index <= 0)
					break;
			}
		}
		
		if(rightPressed)
		{
			rightPressed = false;
			index = cursorPositions[0];
			
			do
			{
				index++;
				
				if(index >= classBuffer.length())
					break;
					
				char c = classBuffer.charAt(index);
								
			
				for(int i = 0; i < charClasses.length(); i++)
				{
					if(c == charClasses.charAt(i))
					{
						if(!keyPressed || valueBuffer.charAt(cursorPositions[0]) != '_')
						{
							cursorPositions[0] = index;
						}
						
						index = classBuffer.length();
						break;
					}
				}
			} while(index < classBuffer.length());
		}
		int count = 0;
		
		for(int i = 0; i < classBuffer.length(); i++)
		{
			char c = classBuffer.charAt(i);
			
			for(int j = 0; j < charClasses.length(); j++)
			{
				if(c == charClasses.charAt(j))
				{
					if(valueBuffer.charAt(i) == '_')
						return false;
					
					count++;
					
					if(count >= completionCount)
						return true;
					
					break;
				}
			}
		}
		
		return false;
	}
	
	private String getNamePart(int index)
	{
		String source = lineBuffers[index << 1].toString();
		String ret = "";
		boolean include = true;
		
		for(int i = 0; i < source.length(); i++)
		{
			char c;
			
			if((c = source.charAt(i)) != '_' || include == true)
			{
				if(include == false)
					break;
					
				if(c == '_')
					include = false;
					
				ret = new StringBuffer().append(ret).append(c).toString();
			}
		}
		
		return ret;
	}
	
	private void drawNameParts(Graphics g, int lineIndex, int x, int y)
	{
		String source = replaceToken(getNamePart(0), "_", " ");
		String text;
		int cellWidth;
		int charWidth;
		int offset;
		
		for(int l = 0, h = source.length(); l < h; l++)
		{
			text = new StringBuffer().append("").append(source.charAt(l)).toString();
			cellWidth = stringWidth("W", 0, smallFont) + 1;
			charWidth = stringWidth(text, 0, smallFont);
			
			if(l != cursorPositions[0] || (delay & 7) < 4)
			{
				drawTextRotated(g, text, x + ((cellWidth - charWidth) >> 1), y, 0, charFont, 0, 0, 0);
			}
			
			if(cursorPositions[0] == l)
			{
				text = "{";
				offset = x + ((cellWidth - stringWidth(text, 0, smallFont)) >> 1);
				drawTextRotated(g, text, offset, y - (int)bottomMargin, 0, charFont, 0, 0, 0);
				drawTextRotated(g, "}", offset, y + (int)bottomMargin, 0, charFont, 0, 0, 0);
			}
			
			x += cellWidth + gap;
		}
	}
}
