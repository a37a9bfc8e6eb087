import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
	// An item may only start playing while this is 1
	private int cursorRow;
	private boolean active;
	// Background image, chosen by level
	private Image backImage;
	// Frame ticks left before the sparkle restarts
	private int blinkTimer;
	// X position of the sparkle
	private int flashX;
	// Y position of the sparkle (moves up each frame)
	private int flashY;
	private int cursorX;
	private int cursorY;
	// Ticks until cursorX / cursorY are picked again
	private int bonusA;
	// Random variant: -1, 1 or 2
	private int bonusB;
	// Current level; selects the offered options and the background image
	private int level;
	// Selected entry of the option list; 255 until it has been looked up
	private int cursor;

	// Ids of the options currently listed
	public int[] optionIds;

	// Horizontal margin of the option list
	private int left;
	private int borderHeight;
	// Index of the item currently playing (-1 = none)
	private int currentItem;
	private MidiPlayer[] items;
	// Dialog for the menu
	private MenuPanel dialog;
	// Extra bottom clearance
	public int bottomMargin2;
	// Localised strings for menu items
	private String[] labels;
	protected int fontSize;

	private void stopCurrentItem()
	{
		if(currentItem != -1)
		{
			items[currentItem].release();
			currentItem = -1;
		}
	}

	// Switch to the given item (item 6 if it is missing); it only starts when nothing else plays
	private void selectItem(int pos)
	{
		if(items[pos] == null)
			pos = 6;

		if(pos == currentItem)
			return;

		stopCurrentItem();

		if(currentItem == -1 && cursorRow == 1 && pos != -1 && active)
		{
			items[pos].play(-1);
			currentItem = pos;
		}
	}

	public final void onHide()
	{
		resetKeys();
		if(state == 19)
			stopCurrentItem();
	}

	// Stop the current item; in state 11 also go back to status 0
	public final void handleCancel()
	{
		if(state == 19)
		{
			stopCurrentItem();
			return;
		}
		if(state != 11)
			return;
		stopCurrentItem();
		fontSize = 11;
		showStatus(0);
	}

	// Advance the sparkle and the randomly placed cursor by one frame
	private void updateAnimation()
	{
		blinkTimer--;

		if(blinkTimer < -5 || flashY < 70)
		{
			blinkTimer = 10 + random(15);
			flashX = 66 + random(12);
			flashX = (flashX * 100) / 100;
			flashY = 106;
		} else
			flashY--;

		bonusA--;

		if(bonusA < -15)
		{
			bonusA = 20 + random(35);
			cursorX = 138 + random(16);
			cursorX = (cursorX * 100) / 100;
			cursorY = 116 + random(16);
			cursorY = (cursorY * 100) / 100;
			bonusB = random(1000) % 3;

			if(bonusB == 0)
				bonusB = -1;
		}
	}

	// Fill optionIds[] and the matching labels, then lay out the option list
	private void buildMenu()
	{
		String menuText[];
		int checkMask;

		if(borderHeight == 0)
		{
			checkMask = super.gameData[27];
			int itemCount = 0;

			for(int i = 0; i < 8; i++)
			{
				if(i == 5)
					continue;
				if((checkMask & (1 << i)) != 0)
					optionIds[itemCount++] = i;
			}
			for(int i = 8; i < 14; i++)
			{
				if((checkMask & (1 << i)) != 0 && level == i - 8)
					optionIds[itemCount++] = i;
			}
			if(level == 5 && (checkMask & 0x4000) != 0)
				optionIds[itemCount++] = 14;

			menuText = new String[itemCount];
			for(int i = 0; i < itemCount; i++)
				menuText[i] = labels[163 + optionIds[i]];

			if(cursor == 255)
			{
				findOptionIndex(super.gameData[98]);
				cursor = fontSize;
			}

		} else
		{
			cursor = 0;
			checkMask = super.gameData[98];
			int itemCount = 0;

			optionIds[itemCount++] = 2;

			if(checkMask != 0 && checkMask != 7 && checkMask != 6 && checkMask != 5)
				optionIds[itemCount++] = 8;
			if(checkMask <= 2)
				optionIds[itemCount++] = 1;
			if(checkMask < 7)
				optionIds[itemCount++] = 128;

			menuText = new String[itemCount];
			int si = 0;
			String item = ": " + labels[27];
			menuText[si++] = labels[179] + item;

			if(checkMask != 0 && checkMask != 7 && checkMask != 6 && checkMask != 5)
				menuText[si++] = labels[178] + item;
			if(checkMask <= 2)
				menuText[si++] = labels[181] + item;
			if(checkMask < 7)
				menuText[si++] = labels[180] + ": " + labels[14];
		}

		int dialogY = dialog.getHeight(true) + dialog.getHeight(false) + 2;
		setupList(left, dialogY, width - (left << 1), (height - dialogY) - (bottomMargin2 >> 1) - 4, menuText, 2, 1, 8, 12, 1, cursor, 0, 1);
	}

	private void loadBackground()
	{
		backImage = loadImage((new StringBuffer()).append("BB").append(level).toString());
	}

}
