import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

	static final Font font = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int fontHeight = font.getHeight();
	static final int lineHeight = fontHeight;
	static int frameRate = 60;
	static int frameStart;
	static int frameTime;
	static int frameDelay;
	static int animTimer = 0;
	static boolean running = true;
	static byte martialArtCount;
	static String[] tabNames = new String[] { "主角", "人物", "技能", "武艺", "物品",
			"装备", "秘籍", "称号" };
	static byte skillLimit;
	static String[] cityNames;
	static String[] roomNames;
	static byte[] roomImages;
	static byte[] cityData;
	static int countD;
	static byte[] iconFrames;
	static int money;
	static byte cityIndex;
	static int roomId;
	static byte roomLevel;
	static SpriteSheet resources;
	static SpriteSheet sceneSprites;
	static SpriteSheet fightSprites;
	static SpriteSheet skillSprites;
	static SpriteSheet effectSprites;
	static SpriteSheet bgSprites;
	static SpriteSheet ambientSprites;
	// Three colours per slot style: fill of a tab slot, inner border, fill of a framed slot
	static int[] colorTable = new int[] { 12625594, 11703468, 14403287, 11451292,
			13226939, 14279627, 13537162, 14922155, 15448242, 13873028,
			15255973, 15716780, 10855605, 12763599, 13224150, 13880458,
			15526319, 15526319, 9218507, 11848680, 11848680, 13882323,
			16777215, 16777215 };
	static byte loadedSceneId = -1;

	static void drawMoney(Graphics g) {
		resources.drawFrame(16, 0, 96, 5, 24, g);
		g.setColor(16777215);
		drawText(new StringBuffer().append(money / 10).append("")
				.toString(), 97, 3, 20, g);
	}

	// Draws a value split into its two coin units; alignRight makes x the right edge
	static void drawPrice(int value, int x, int y, boolean alignRight, Graphics g) {
		// A value of 123 prints as "12" beside the first coin icon and "300" beside the second,
		// because the last digit is scaled by 100.
		String major = new StringBuffer().append(value / 10).append("").toString();
		String minor = new StringBuffer().append(value % 10 * 100).append("").toString();
		int width1 = font.stringWidth(major);
		int width2 = font.stringWidth(minor);
		if (alignRight) {
			// The 15 + 13 + 8 pixels hold both coin icons and the gaps, so with alignRight the
			// whole price ends at the given x.
			x -= width1 + width2 + 15 + 13 + 8;
		}
		g.setColor(0);
		resources.drawFrame(16, 0, x, y + 1, 36, g);
		x += 16;
		drawText(major, x, y + 2, 68, g);
		int minorX = x + (width1 + 2);
		resources.drawFrame(17, 0, minorX, y, 36, g);
		minorX += 13;
		drawText(minor, minorX, y + 2, 68, g);
	}

	static void drawIcon(int index, int x, int y, int anchor, Graphics graphics) {
		// Masking with 0xff reads the byte as unsigned, so frame numbers 128 to 255 stay positive.
		bgSprites.drawFrame(iconFrames[index] & 0xff, 0, x, y, anchor, graphics);
	}

	static void drawSlotById(int id, int x, int y, boolean selected, Graphics graphics) {
		int group = groupOf(id);
		drawSlot(group, subtractGroupOffset(group, id), x, y, selected, graphics);
	}

	static void drawTabSlot(int style, int x, int y, Graphics g) {
		g.setColor(colorTable[style * 3]);
		g.fillRect(x + 1, y + 1, 24, 34);
		g.setColor(12097640);
		g.drawLine(x + 2, y + 36, x + 26 - 1, y
				+ 36);
		g.drawLine(x + 26, y + 2, x + 26, y
				+ 36 - 1);
		g.drawLine(x + 26 - 1, y + 36 - 1, x + 26
				- 1, y + 36 - 1);
	}

	static void drawSlotFrame(int style, int x, int y, Graphics g) {
		g.setColor(8612174);
		g.drawRect(x, y + 1, 25, 33);
		g.drawRect(x + 1, y, 23, 35);
		g.setColor(colorTable[style * 3 + 2]);
		g.fillRect(x + 1, y + 1, 24, 34);
		g.setColor(colorTable[style * 3 + 1]);
		g.drawLine(x + 3, y + 2, x + 26 - 4, y
				+ 2);
		g.drawLine(x + 3, y + 36 - 3, x + 26
				- 4, y + 36 - 3);
		g.drawLine(x + 2, y + 3, x + 2, y + 36
				- 4);
		g.drawLine(x + 26 - 3, y + 3, x + 26
				- 3, y + 36 - 4);
	}

	// A negative index draws an empty slot of the entry -index - 1
	static void drawSlot(int kind, int index, int x, int y, boolean selected, Graphics graphics) {
		int slotIndex = index < 0 ? -index - 1 : index;
		switch (kind) {
		case 0:
			drawSlotFrame(slotIndex < 4 ? 0 : 1, x, y, graphics);
			if (index >= 0)
				drawIcon(index, x + 13, (y + 36 - 2), 33, graphics);
			break;
		case -1:
			graphics.setColor(7166370);
			graphics.fillRect(x, y, 26, 36);
			break;
		case 1:
			drawSlotFrame(slotIndex < 8 ? 2 : 3, x, y, graphics);
			if (index >= 0) {
				if (index < 8)
					skillSprites.drawFrame(index, 0, x + 13, y + 18, 3, graphics);
				else {
					// Past the first eight, entries come in rows of three: rows 0 and 1 use frames
					// 14 and 15, and later rows use frame row - 2. For example, index 14 gives row
					// 2 and frame 0.
					int row = (index - 8) / 3;
					fightSprites.drawFrame(row < 2 ? 14 + row : row - 2,
							0, x + 13, y + 18, 3, graphics);
					// The column picks overlay frame 5, 6 or 7, drawn in the top-left corner.
					fightSprites.drawFrame(5 + (index - 8) % 3, 0,
							x + 2, y + 2, 20, graphics);
				}
			}
			break;
		case 2:
			drawSlotFrame(slotIndex < skillLimit ? 4 : 5,
					x, y, graphics);
			if (index >= 0) {
				ambientSprites.prepare(index);
				ambientSprites.drawFrame(index, 0, x + 13, y + 18, 3, graphics);
			}
			break;
		case 3:
			if (index < martialArtCount) {
				drawSlotFrame(index < 22 ? 6 : 7, x, y, graphics);
				if (index >= 0) {
					effectSprites.prepare(index);
					effectSprites.drawFrame(index, 0, x + 13, y + 18, 3, graphics);
				}
			} else {
				drawSlotFrame(5, x, y, graphics);
				if (index >= 0) {
					// Entries past martialArtCount are counted from zero again, nine per base
					// frame. For example, an offset of 10 gives base frame 1 and overlay frame 6.
					index -= martialArtCount;
					fightSprites.drawFrame(index / 9, 0, x + 13, y + 18, 3, graphics);
					fightSprites.drawFrame(5 + index % 9, 0, x + 4, y + 4, 20, graphics);
				}
			}
			break;
		case 10:
			drawTabSlot(index, x, y, graphics);
			graphics.setColor(colorTable[index * 3 + 2]);
			// The line coordinates below are relative to the slot, so the translate must be undone
			// before the text calls.
			graphics.translate(x, y);
			graphics.drawLine(3, 3, 21, 3);
			graphics.drawLine(3, 32, 21, 32);
			graphics.drawLine(2, 4, 2, 30);
			graphics.drawLine(21, 4, 22, 33);
			graphics.translate(-x, -y);
			graphics.setColor(0);
			// The two-character tab name is stacked vertically: the first character has its bottom
			// at y + 18 and the second its top at y + 19.
			drawText(tabNames[index].substring(0, 1), x + 13, y + 18, 33, graphics);
			drawText(tabNames[index].substring(1, 2), x + 13, y + 18 + 1, 17,
					graphics);
			break;
		case 11:
			drawSlotFrame(6, x, y, graphics);
			fightSprites.drawFrame(4, 0, x + 13, y + 18, 3, graphics);
			break;
		case 4: {
			drawSlotFrame(7, x, y, graphics);
			// Positive entries are frames in resources, the others negated frames in skillSprites
			byte[] data = new byte[] { 33, 31, -6, 32, 0, -7, 30, -3, 29, -5,
					-4, 34 };
			int frame = data[slotIndex];
			// A zero entry also goes to skillSprites, as frame 0.
			if (frame <= 0)
				skillSprites.drawFrame(-frame, 0, x + 13, y + 18, 3, graphics);
			else
				resources.drawFrame(frame, 0, x + 13, y + 18,
						3, graphics);
			break;
		}
		case 42:
			drawSlotFrame(index, x, y, graphics);
			resources.drawFrame(5, 0, x + 13, y + 18, 3, graphics);
			break;
		}
		// The highlight is drawn before the dark outline, so the slot edge stays on top of it.
		if (selected) {
			graphics.setColor(16750848);
			graphics.drawRect(x - 2, y, 29, 35);
			graphics.drawRect(x - 1, y - 1, 27, 37);
			graphics.drawRect(x, y - 2, 25, 39);
			graphics.setColor(16711680);
			graphics.drawRect(x - 1, y, 27, 35);
			graphics.drawRect(x, y - 1, 25, 37);
		}
		graphics.setColor(1118549);
		graphics.drawLine(x, y + 1, x, y + 36 - 2);
		graphics.drawLine(x + 26 - 1, y + 1, x
				+ 26 - 1, y + 36 - 2);
		graphics.drawLine(x + 1, y, x + 26 - 2,
						y);
		graphics.drawLine(x + 1, y + 36 - 1, x
				+ 26 - 2, y + 36 - 1);
	}

	static void drawScene(int image, int x, int y, Graphics graphics) {
		drawScenePanel(image, x, y, true, graphics);
	}

	// image -1 picks the picture of the current city or room; with redraw false an unchanged picture is skipped
	static void drawScenePanel(int image, int x, int y, boolean redraw, Graphics graphics) {
		graphics.setColor(12097640);
		// Post-increment draws the border at the given corner and shifts the picture one pixel
		// inside it.
		graphics.drawRect(x++, y++, 122, 69);
		if (image == -1)
			if (roomLevel <= 0)
				image = cityData[cityIndex * 5] & 15;
			else
				image = roomImages[roomId];
		try {
			if (loadedSceneId != image) {
				// Only one scene picture is held at a time, so the old one is freed before the new
				// one loads.
				if (loadedSceneId != -1) {
					sceneSprites.release(loadedSceneId, 0);
					collectGarbage();
				}
				sceneSprites.load(image, 0);
				// The byte cast means picture ids must stay within byte range, or the cache check
				// never matches.
				loadedSceneId = (byte) image;
			} else if (!redraw)
				return;
		} catch (Exception exception) {
			exception.printStackTrace();
			System.out.println(new StringBuffer().append(" cityDatas=").append(cityData.length).append(",_city * 5=").append(cityIndex * 5).toString());
			System.out.println(new StringBuffer().append("roomImages=").append(roomImages.length).append(", _roomId=").append(roomId).toString());
		}
		// The frame is drawn even after a load failure; the catch only logs the array sizes.
		sceneSprites.drawFrame(image, 0, x, y, 20, graphics);
		// The name label shows only while animTimer is below 37.
		if (animTimer < 37) {
			String s = roomLevel < 1 ? cityNames[cityIndex] : roomNames[roomId];
			// The width comes from the city name's first character even when a room name is shown.
			int boxWidth = font.charWidth(cityNames[cityIndex].charAt(0)) + 6;
			int boxHeight = fontHeight * s.length() + 8;
			int boxX = x + (120 - boxWidth);
			int boxY = y + (71 - boxHeight) / 2;
			// Two-character names start one line above the centre, and longer ones start one and a
			// half lines above it.
			int textY = boxY + boxHeight / 2 - (s.length() == 2 ? fontHeight : fontHeight * 3 / 2);
			drawLabelBox(boxX, boxY, boxWidth, boxHeight, graphics);
			graphics.setColor(16777215);
			for (int charIndex = 0; charIndex < s.length(); charIndex++) {
				graphics.drawChar(s.charAt(charIndex), boxX + boxWidth / 2, textY, 17);
				textY += fontHeight;
			}
		}
	}

	static void drawLabelBox(int x, int y, int width, int height, Graphics g) {
		g.setColor(0);
		// The offset rectangles cut the corners, so the box looks rounded.
		g.drawRect(x + 2, y, width - 5, height - 1);
		g.drawRect(x, y + 2, width - 1, height - 5);
		g.setColor(13619694);
		g.drawRect(x + 3, y + 1, width - 7, height - 3);
		g.drawRect(x + 1, y + 3, width - 3, height - 7);
		g.setColor(4803963);
		g.fillRect(x + 4, y + 2, width - 8, height - 4);
		g.drawRect(x + 3, y + 3, width - 7, height - 7);
		g.drawRect(x + 2, y + 4, width - 5, height - 9);
	}

}
