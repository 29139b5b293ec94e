import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {
	static final Font font = Font.getFont(32, 0, 8);
	static final int lineHeight = textHeight;
	static int menuIndex;
	static int currentState = -1;
	static int cursorPos2;
	static int progress;
	static int goldAmount;
	static boolean clearBackground = true;
	static boolean running = true;
	static int cursorX;
	static int cursorY;
	static byte colorIndexA;
	static byte bonusRate;
	static byte colorIndexC;
	static byte colorIndexD;
	static String[] dateLabels;
	static String[] dialogNames;
	static String[] descriptions;
	static byte[][] buffers;
	static byte[][] dataBlocks;
	static byte[] eventTable;
	static String[] labels;
	static String[] group1Names;
	static String[] group3Names;
	static String[] itemNames;
	static String[] equipLabels;
	static byte[] skillFlags;
	static byte[] armorBytes;
	static String[] accessoryNames;
	static byte[] potionBytes;
	static int randomSeed;
	static String[] hintTexts;
	static byte[] animFrames2;
	static int[] itemPrices;
	static byte[] bonusTable;
	static String[] itemDescs;
	static String[] classNames;
	static byte[] gridRowCounts;
	static byte byteStateA;
	static byte byteStateB;
	static byte byteStateC;
	static String[] dialogLines;
	static byte[] cellCounts;
	static int cursorY2;
	static byte[][] frameBytes;
	static String[][] animFrames;
	static String[] cityNames;
	static String[] monsterDesc;
	static byte[] monsterBytes;
	static byte[][] cityRoutes;
	static byte[] cityData;
	static byte[][][] cityLinksA;
	static byte[][][] cityLinksB;
	static byte[] alwaysOptions;
	static byte[] endingFlags;
	static byte[] conditionalOptions;
	static byte[] pairOptions;
	static byte[] actionArgs;
	static byte[] itemSlotData;
	static byte[] bgBytes;
	static byte[] iconIndices;
	static byte defaultPortrait;
	static byte[] eventBytes;
	static byte[] mapMeta;
	static byte[] actionState;
	static byte[][] battleRows;
	static byte[][] blockBytesB;
	static int countJ;
	static SpriteSheet resources;
	static Image bgImage;
	static Graphics backBuffer;
	static Vector entries = new Vector(5, 1);
	static int[][] cardSlots = new int[2][];
	static short[] cardValues = new short[5];
	static boolean[] availableFlags;
	private static byte[] resourceBytes;
	private static int byteCursor;

	// Scores the tiles of the given slot; the result packs the pattern rank into bit groups (24, 18, 12, 6).
	static int evaluateHand(int slot) {
		byte[] row = battleRows[slot];
		if (actionArgs[slot] == 0) {
			if (countJ != 1 && countJ != 3) {
				return -1;
			} else {
				blockBytesB[0] = null;
				byte[] block = blockBytesB[0] = new byte[countJ];
				int j = 0;
				byte found = -1;
				for (int k = 0; k < row.length; k++) {
					// j only advances for tiles flagged in battleRows[2], so that row must flag
					// exactly countJ tiles or block overflows.
					if (battleRows[2][k] == 1 && (block[j++] = row[k]) < colorIndexD) {
						found = row[k];
					}
				}
				if (countJ == 1) {
					if (found == -1) {
						return -1;
					}
					// Bit 0x10 is the top bit of the five flag bits read for each tile. A tile
					// without it scores its armor value, 1 to 8, in the top group; 8 << 24 still
					// fits in an int.
					if ((skillFlags[found] & 0x10) == 0) {
						return armorBytes[found] << 24;
					}
					actionState[4] = found;
					return 0;
				} else if (found != -1) {
					return -1;
				} else if (actionState[0] == 26 && actionState[2] != -1) {
					// With actionState[0] at 26 and actionState[2] set, the last chosen tile is
					// scored as a triple whatever the three tiles are.
					return (block[block.length - 1] - colorIndexD) % 9 + 1 << 18;
				} else if (block[0] == block[1] && block[1] == block[2]) {
					return (block[0] - colorIndexD) % 9 + 1 << 18;
				} else if (block[0] + 1 == block[1] && block[1] + 1 == block[2]) {
					return (block[0] - colorIndexD) % 9 + 1 << 12;
				} else {
					int pairPos;
					if (block[0] == block[1]) {
						pairPos = 2;
					} else if (block[1] == block[2]) {
						pairPos = 0;
					} else {
						// Each tile rank is (v - colorIndexD) % 9 + 1, from 1 to 9, so the +3
						// makes this the sum of three ranks, at most 27, below the smallest pair
						// score of 65.
						return (block[0] - colorIndexD) % 9 + (block[1] - colorIndexD) % 9 + (block[2] - colorIndexD) % 9 + 3;
					}
					// The pair's rank sits in bits 6 and up and the odd tile's rank below;
					// block[1] belongs to the pair in both cases. The largest pair, 9 with 9,
					// gives 585, still under the smallest straight, 1 << 12.
					return ((block[1] - colorIndexD) % 9 + 1 << 6) + (block[pairPos] - colorIndexD) % 9 + 1;
				}
			}
		} else {
			if (actionState[slot] == 26 && actionState[slot + 2] != -1) {
				blockBytesB[slot] = new byte[3];

				for (int j = 0; j < row.length; j++) {
					if (row[j] >= colorIndexD) {
						setLastMeld(slot, j, j + 1, row.length - 1);
						return (blockBytesB[slot][2] - colorIndexD) % 9 + 1 << 18;
					}
				}
			}

			if (row[0] < colorIndexD) {
				byte found = row[0];
				blockBytesB[slot] = new byte[]{found};
				battleRows[slot + 2][0] = 1;
				if ((skillFlags[found] & 0x10) == 0) {
					return armorBytes[found] << 24;
				} else if (actionState[slot] == -1) {
					actionState[slot + 4] = found;
					return 0;
				} else {
					int j = 0;
					// Walks past flagged tiles until a normal one is found; the last tile is taken
					// even if flagged. Reaching a tile of colorIndexD or above ends the walk and
					// goes on to the meld search.
					while (true) {
						j++;
						if (row[j] >= colorIndexD) {
							break;
						}
						if (j == row.length - 1 || (skillFlags[row[j]] & 0x10) == 0) {
							blockBytesB[slot][0] = row[j];
							battleRows[slot + 2][j] = 1;
							battleRows[slot + 2][0] = 0;
							return armorBytes[row[j]] << 24;
						}
					}
				}
			}

			byte[] block = blockBytesB[slot] = new byte[3];

			int j;
			// Each search scans from the end of the row, so the match nearest the end wins;
			// triples are tried before straights, straights before pairs.
			for (j = row.length - 3; j >= 0; j--) {
				if (row[j] >= colorIndexD && row[j] == row[j + 1] && row[j] == row[j + 2]) {
					setLastMeld(slot, j, j + 1, j + 2);
					return (row[j] - colorIndexD) % 9 + 1 << 18;
				}
			}

			for (j = row.length - 3; j >= 0; j--) {
				if (row[j] >= colorIndexD && row[j] + 1 == row[j + 1] && row[j + 1] + 1 == row[j + 2]) {
					setLastMeld(slot, j, j + 1, j + 2);
					return (row[j] - colorIndexD) % 9 + 1 << 12;
				}
			}

			// Also takes a straight with its middle tile doubled, such as 3, 4, 4, 5, skipping the
			// duplicate at j + 2.
			for (j = row.length - 4; j >= 0; j--) {
				if (row[j] >= colorIndexD && row[j] + 1 == row[j + 1] && row[j + 1] == row[j + 2] && row[j + 2] + 1 == row[j + 3]) {
					setLastMeld(slot, j, j + 1, j + 3);
					return (row[j] - colorIndexD) % 9 + 1 << 12;
				}
			}

			for (j = row.length - 2; j >= 0; j--) {
				if (row[j] >= colorIndexD && row[j] == row[j + 1]) {
					int pairIdx;
					// A pair at the very end takes the tile before it as the third, with the odd
					// one at index 0; otherwise the last tile is the odd one, at index 2.
					if (j == row.length - 2) {
						setLastMeld(slot, j - 1, j, j + 1);
						pairIdx = 0;
					} else {
						setLastMeld(slot, j, j + 1, row.length - 1);
						pairIdx = 2;
					}
					return ((row[j] - colorIndexD) % 9 + 1 << 6) + (blockBytesB[slot][pairIdx] - colorIndexD) % 9 + 1;
				}
			}

			j = row.length - 3;
			// Arguments are evaluated left to right, so this passes row.length - 3, - 2 and - 1;
			// for a row of 5 that is 2, 3, 4. block is the same array as blockBytesB[slot].
			setLastMeld(slot, j++, j++, j);
			return (block[0] - colorIndexD) % 9 + (block[1] - colorIndexD) % 9 + (block[2] - colorIndexD) % 9 + 3;
		}
	}

	/**
	 * Flat values run through five ranges sized colorIndexA, bonusRate, colorIndexC, colorIndexD
	 * and the rest. With colorIndexA 10 and bonusRate 26, value 40 is group 2.
	 */
	static int groupOf(int value) {
		if (value < colorIndexA) {
			return 0;
		} else {
			int afterA;
			if ((afterA = value - colorIndexA) < bonusRate) {
				return 1;
			} else {
				int afterB;
				if ((afterB = afterA - bonusRate) < colorIndexC) {
					return 2;
				} else {
					int afterC;
					return (afterC = afterB - colorIndexC) < colorIndexD ? 3 : 4;
				}
			}
		}
	}

	/**
	 * Adds the sizes of every earlier range, so with colorIndexA 10, group 2 and value 4 give 40,
	 * which groupOf maps back to group 2.
	 */
	static int addGroupOffset(int group, int value) {
		if (group > 0) {
			value += colorIndexA;
		}
		if (group > 1) {
			value += bonusRate;
		}
		if (group > 2) {
			value += colorIndexC;
		}
		if (group > 3) {
			value += colorIndexD;
		}
		return value;
	}

	/**
	 * The result is cast to byte, so anything outside -128..127 wraps.
	 */
	static byte subtractGroupOffset(int group, int value) {
		if (group > 0) {
			value -= colorIndexA;
		}
		if (group > 1) {
			value -= bonusRate;
		}
		if (group > 2) {
			value -= colorIndexC;
		}
		if (group > 3) {
			value -= colorIndexD;
		}
		return (byte) value;
	}

	static String getDisplayName(int group, int index) {
		switch (group) {
			case 0:
				return descriptions[index] == "" ? dialogNames[index] : descriptions[index];
			case 1:
				if (index < 8) {
					return equipLabels[index];
				}
				// Past the 8 named entries each index picks labels 3 to 8 plus one of the first
				// three characters of dateLabels[57]; index 14 gives labels[5] and character 0.
				return new StringBuffer().append(labels[(index - 8) / 3 + 3]).append("\u7b49\u7ea7").append(dateLabels[57].charAt((index - 8) % 3)).toString();
			case 2:
				return itemDescs[index];
			case 3:
				return accessoryNames[index];
			case 4:
				return dialogLines[index * 2 + 1];
			default:
				if (index < colorIndexA) {
					return dialogNames[index];
				} else {
					int offset;
					if ((offset = index - colorIndexA) < bonusRate) {
						if (offset < 8) {
							return group1Names[offset];
						}
						offset -= 8;
						return new StringBuffer().append(labels[offset / 3 + 3]).append("\u7b49\u7ea7").append(dateLabels[57].charAt(offset % 3)).toString();
					} else {
						int offset2;
						return (offset2 = offset - bonusRate) < colorIndexC ? itemNames[offset2] : group3Names[offset2 - colorIndexC];
					}
				}
		}
	}

	/**
	 * Same flat ranges as groupOf; graded entries carry no fixed suffix here, and the last range
	 * reads the even entries of dialogLines, the 4-char names.
	 */
	static String getItemName(int index) {
		if (index < colorIndexA) {
			return dialogNames[index];
		} else {
			int rest;
			if ((rest = index - colorIndexA) < bonusRate) {
				if (rest < 8) {
					return group1Names[rest];
				} else {
					rest -= 8;
					return new StringBuffer().append(labels[rest / 3 + 3]).append(dateLabels[57].charAt(rest % 3)).toString();
				}
			} else if ((rest = rest - bonusRate) < colorIndexC) {
				return itemNames[rest];
			} else {
				return (rest = rest - colorIndexC) < colorIndexD ? group3Names[rest] : dialogLines[(rest - colorIndexD) * 2];
			}
		}
	}

	static String readString() {
		// The length byte counts chars, so a string of n chars takes 2n + 1 bytes.
		return readChars(resourceBytes[byteCursor++] & 0xFF);
	}

	// Reads count big-endian 16-bit chars from the loaded resource.
	static String readChars(int count) {
		char[] chars = new char[count];
		for (int i = 0; i < count; i++) {
			// The char cast keeps only the low 16 bits, so the high byte's sign extension drops
			// out; the low byte is masked so it cannot set the high bits. Bytes 0x8A, 0x9B give
			// 0x8A9B.
			chars[i] = (char)(resourceBytes[byteCursor++] << 8 | resourceBytes[byteCursor++] & 0xFF);
		}
		return new String(chars);
	}

	static byte readByte() {
		return resourceBytes[byteCursor++];
	}

	static int readUnsignedByte() {
		return resourceBytes[byteCursor++] & 0xFF;
	}

	static int readUnsignedShort() {
		return (resourceBytes[byteCursor++] & 0xFF) << 8 | resourceBytes[byteCursor++] & 0xFF;
	}

	static int readInt() {
		return (resourceBytes[byteCursor++] & 0xFF) << 24 | (resourceBytes[byteCursor++] & 0xFF) << 16 | (resourceBytes[byteCursor++] & 0xFF) << 8 | resourceBytes[byteCursor++] & 0xFF;
	}

	// A count of -1 reads everything that is left.
	static byte[] readBytes(byte[] buf, int count) {
		if (count == -1) {
			count = resourceBytes.length - byteCursor;
		}
		if (buf == null) {
			buf = new byte[count];
		}
		System.arraycopy(resourceBytes, byteCursor, buf, 0, count);
		byteCursor += count;
		return buf;
	}

	static void loadResource(String name) {
		try {
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(name));
			// Dropping the old buffer first lets it be collected before the new one is allocated.
			resourceBytes = null;
			// The prefix is read unsigned, so a resource holds at most 65535 bytes.
			resourceBytes = new byte[stream.readShort() & 0xFFFF];
			stream.readFully(resourceBytes);
			byteCursor = 0;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static boolean loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is used; a missing store yields false and leaves the cursor unchanged.
			resourceBytes = store.getRecord(1);
			store.closeRecordStore();
			byteCursor = 0;
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	static void loadQuests() {
		try {
			if (frameBytes == null) {
				DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/quest.bin"));
				stream.skip(2L);
				int questCount = stream.readUnsignedByte();
				cursorY2 = stream.readUnsignedByte();
				frameBytes = new byte[questCount][];
				animFrames = new String[questCount][];

				for (int i = 0; i < questCount; i++) {
					animFrames[i] = new String[stream.readUnsignedByte()];
				}

				for (int i = 0; i < questCount; i++) {
					int len1 = stream.readUnsignedByte();
					byte[] bytes1 = new byte[len1];
					stream.readFully(bytes1);
					int len2 = stream.readUnsignedByte();
					byte[] bytes2 = new byte[len2];
					stream.readFully(bytes2);

					// Each entry stores [len1, bytes1, len2, bytes2]; with len1 3 and len2 2 it is
					// 7 bytes long, len2 at index 4.
					frameBytes[i] = new byte[2 + bytes1.length + bytes2.length];
					frameBytes[i][0] = (byte) len1;
					System.arraycopy(bytes1, 0, frameBytes[i], 1, len1);
					frameBytes[i][len1 + 1] = (byte) len2;
					System.arraycopy(bytes2, 0, frameBytes[i], len1 + 2, len2);

					for (int j = 0; j < animFrames[i].length; j++) {
						char[] chars = new char[stream.readUnsignedByte()];

						for (int k = 0; k < chars.length; k++) {
							chars[k] = stream.readChar();
						}

						animFrames[i][j] = new String(chars);
					}
				}

				resourceBytes = null;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static void loadData() {
		if (hintTexts == null) {
			loadResource("/x.bin");

			int i;
			int first;
			int second;
			// The file is read in order through one cursor, so no step below can be moved.
			// colorIndexC is a byte, so the nine counts must total at most 127.
			for (gridRowCounts = new byte[9], classNames = new String[9], colorIndexC = 0, i = 0; i < 9; i++) {
				gridRowCounts[i] = (byte) readUnsignedByte();
				classNames[i] = readChars(2);
				colorIndexC += gridRowCounts[i];
			}

			itemNames = new String[colorIndexC];
			itemPrices = new int[colorIndexC];
			bonusTable = new byte[colorIndexC];
			itemDescs = new String[colorIndexC];

			for (i = 0; i < colorIndexC; i++) {
				itemPrices[i] = readUnsignedShort();
				itemNames[i] = readString();
				bonusTable[i] = (byte) readUnsignedByte();
				itemDescs[i] = readString();
			}

			byteStateA = gridRowCounts[0];
			byteStateB = (byte)(byteStateA + gridRowCounts[1]);
			byteStateC = (byte)(gridRowCounts[0] + gridRowCounts[1] + gridRowCounts[2]);
			loadCharacters();
			colorIndexD = readByte();
			group3Names = new String[colorIndexD];
			accessoryNames = new String[colorIndexD];
			skillFlags = new byte[colorIndexD];
			armorBytes = new byte[colorIndexD];
			potionBytes = new byte[colorIndexD];

			for (i = 0; i < colorIndexD; i++) {
				first = readUnsignedByte();
				// The first byte holds flags in bits 7 to 3 and armor minus one in bits 2 to 0:
				// 0x9D gives flags 19 and armor 6. The second holds the name length, 0 to 7 chars,
				// in its top three bits.
				skillFlags[i] = (byte)(first >> 3 & 31);
				armorBytes[i] = (byte)((first & 7) + 1);
				second = readUnsignedByte();
				potionBytes[i] = (byte)(second & 31);
				group3Names[i] = readChars(second >> 5 & 7);
				accessoryNames[i] = readString();
			}

			dialogLines = new String[24];
			i = 0;

			while (i < dialogLines.length) {
				dialogLines[i++] = readChars(4);
				dialogLines[i++] = readString();
			}

			labels = new String[13];

			for (int j = 0; j < 13; j++) {
				labels[j] = readChars(2);
			}

			// Entries take three bytes here and in eventTable, two in pairOptions.
			conditionalOptions = readBytes(null, readUnsignedByte() * 3);
			pairOptions = readBytes(null, readUnsignedByte() << 1);
			alwaysOptions = readBytes(null, readUnsignedByte());
			endingFlags = readBytes(null, readUnsignedByte());
			dataBlocks = new byte[readUnsignedByte()][];

			for (i = 0; i < dataBlocks.length; i++) {
				dataBlocks[i] = readBytes((byte[]) null, readUnsignedByte());
			}

			eventTable = readBytes(null, readUnsignedByte() * 3);
			// 8 named entries plus 6 labels times 3 grades.
			bonusRate = 26;
			group1Names = new String[8];
			equipLabels = new String[8];

			for (int j = 0; j < 8; j++) {
				group1Names[j] = readChars(2);
				equipLabels[j] = readString();
			}

			eventBytes = readBytes(null, readUnsignedShort());
			mapMeta = readBytes(null, readUnsignedShort());
			loadItems();
			cellCounts = readBytes(null, readUnsignedShort());
			itemSlotData = readBytes(null, readUnsignedShort());
			bgBytes = readBytes(null, readUnsignedShort());
			iconIndices = readBytes(null, readUnsignedShort());
			defaultPortrait = iconIndices[0];
			resourceBytes = null;
		}
	}

	static void loadItems() {
		int count = readUnsignedByte();
		hintTexts = new String[count];
		animFrames2 = new byte[count];

		for (int i = 0; i < count; i++) {
			animFrames2[i] = readByte();
			hintTexts[i] = readChars(2);
		}
	}

	static void loadCities() {
		// Old tables are dropped first so they can be collected while new ones are built; the file
		// is read again on every call.
		if (cityNames != null) {
			cityNames = null;
			cityData = null;
			cityRoutes = (byte[][])null;
			cityLinksA = (byte[][][])null;
			cityLinksB = (byte[][][])null;
		}

		loadResource("/city.bin");
		loadCityNames();
		loadCityLinks();
		resourceBytes = null;
	}

	static void loadCityNames() {
		int cityCount = readUnsignedByte();
		cityNames = new String[cityCount];
		cityData = new byte[cityCount * 5];
		cityRoutes = new byte[cityCount][];
		cityLinksA = new byte[cityCount][][];
		cityLinksB = new byte[cityCount][][];
		int i = 0;

		int j;
		for (j = 0; j < cityCount; j++) {
			cityNames[j] = readChars(2);
			cityData[i++] = readByte();
			cityData[i++] = readByte();
			cityData[i++] = readByte();
			cityData[i++] = readByte();
			cityData[i++] = readByte();
		}

		j = readUnsignedByte();
		monsterDesc = new String[j];
		monsterBytes = new byte[j];

		// Each entry packs the name length in the high nibble and a value in the low nibble.
		for (i = 0; i < j; i++) {
			byte packed = readByte();
			monsterDesc[i] = readChars(packed >> 4 & 15);
			monsterBytes[i] = (byte)(packed & 15);
		}
	}

	static void loadCityLinks() {
		int length = cityNames.length;

		int i;
		int j;
		int k;
		int count;
		// The file holds all route counts, then all route bytes, then all link counts, then A and
		// B bytes interleaved per link.
		for (i = 0; i < length; i++) {
			cityRoutes[i] = new byte[count = readUnsignedByte()];
			cityLinksA[i] = new byte[count][];
			cityLinksB[i] = new byte[count][];
		}

		for (j = 0; j < length; j++) {
			for (i = 0; i < cityRoutes[j].length; i++) {
				cityRoutes[j][i] = (byte)readUnsignedByte();
			}
		}

		for (j = 0; j < length; j++) {
			for (i = 0; i < cityRoutes[j].length; i++) {
				cityLinksA[j][i] = new byte[count = readUnsignedByte()];
				cityLinksB[j][i] = new byte[count];
			}
		}

		for (j = 0; j < length; j++) {
			for (i = 0; i < cityRoutes[j].length; i++) {
				for (k = 0; k < cityLinksA[j][i].length; k++) {
					cityLinksA[j][i][k] = (byte)readUnsignedByte();
					cityLinksB[j][i][k] = (byte)readUnsignedByte();
				}
			}
		}
	}
}
