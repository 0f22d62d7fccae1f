/*
 * Collects the settings for the nine levels of one RTF list and writes RTF list control words into
 * MemoryStreams. Callers pass 1-based levels; the arrays are 0-based. Callers register level types
 * with initLevel and record positions with setBulletPosition and writeTextPosition, which also
 * writes the paragraph's list words. writeListText writes each item's text. writeListDefinition
 * fills in missing levels, builds the level texts and writes the list block, and writeListOverride
 * links the ls id to that list. Indents are kept relative to xPos, and -1 marks an indent that has
 * not been set, so positions must be recorded before writeListDefinition writes them.
 */
package com.inet.report;

import com.inet.report.layout.ListLayout;
import com.inet.report.layout.ListNumberFormatter;
import com.inet.report.layout.ListTypeConverter;
import com.inet.report.util.MemoryStream;

/**
 * Writes list definitions for the RTF export.
 */
public class RtfListWriter {
	static boolean DEBUG = false;
	/**
	 * Marks levels given a type by initLevel. The first type set for a level wins.
	 */
	private boolean[] hasLevel;
	private int[] levelTypes; // 0-based levels
	/**
	 * The leveltext body of each level, built by buildLevelTexts.
	 */
	private byte[][] levelTexts;
	private int[] levelTextLengths;
	/**
	 * The 1-based position of the number placeholder in the level text, or 0 when the level has no
	 * number.
	 */
	private int[] levelNumberOffsets;
	private int[] bulletIndents; // indent relative to xPos
	private int[] textIndents; // indent relative to xPos
	private int[] levelFontIds;
	/**
	 * Chooses between writing \listsimple and \listhybrid in the header.
	 */
	private boolean simpleList = false; // if false: hybrid list
	/**
	 * When true, each level writes only its own text. The other branch sums the lengths of all
	 * levels up to this one.
	 */
	private boolean combinedLevelText = true; // if false: combine level text
												// entries

	int listId; // ls id
	/**
	 * Used as \listid in the list footer and in the override, while listId is the \ls number that
	 * paragraphs refer to. For example, listId 3 gives 13.
	 */
	int overrideId; // listid of the list and its listoverride
	int xPos;
	ReportRenderContext fontTable;

	RtfListWriter(int listId, int xPos, ReportRenderContext fontTable) {
		this.fontTable = fontTable;
		this.xPos = xPos;
		this.listId = listId;
		this.overrideId = listId + 10;
	
		hasLevel = new boolean[9];
		levelTypes = new int[9];
		bulletIndents = new int[9];
		textIndents = new int[9];
		levelTexts = new byte[9][];
		levelTextLengths = new int[9];
		levelNumberOffsets = new int[9];
		levelFontIds = new int[9];

		// -1 marks indents and font ids that are not yet set.
		for (int i = 0; i < 9; i++) {
			hasLevel[i] = false;
			bulletIndents[i] = -1;
			textIndents[i] = -1;
			levelFontIds[i] = -1;
		}
	}

	void initLevel(int listType, int overAllLevel) {
		// Takes a 1-based level. Later calls for a level that already has a type are ignored.
		if (hasLevel[overAllLevel - 1]) {
			return;
		}
		int rtfType = ListTypeConverter.toRtfType(listType);
		levelTypes[overAllLevel - 1] = rtfType;
		hasLevel[overAllLevel - 1] = true;
	}

	void setBulletPosition(int x, int level) {
		// A negative x is clamped to 0. The first position per level is stored relative to xPos,
		// for example x 400 with xPos 100 gives 300. A later position that differs only produces a
		// warning.
		if (x < 0) {
			if (BaseUtils.isWarningEnabled()) BaseUtils.warning("bullet position x=" + x);
			x = 0;
		}

		if (bulletIndents[level - 1] == -1) {
			bulletIndents[level - 1] = x - xPos;
		} else if (bulletIndents[level - 1] != x - xPos) {
			if(BaseUtils.isWarningEnabled()) BaseUtils.warning("bullet position x=" + x + "<> xpos=" + xPos + '+'
					+ bulletIndents[level - 1]);
		}

	}

	void writeTextPosition(int x, int level, MemoryStream buf) { // level is
																	// 1-based
		if (x < 0) {
			if (BaseUtils.isWarningEnabled()) BaseUtils.warning("text position x=" + x);
			x = 0;
		}

		if (textIndents[level - 1] == -1) {
			textIndents[level - 1] = x - xPos;
		} else if (level < textIndents.length && textIndents[level] != x) {
			if (BaseUtils.isWarningEnabled()) BaseUtils.warning("bullet position x=" + x + "<> xPos=" + xPos + '+' + textIndents[level]);
		}

		// With a bullet indent of 300 and a text indent of 600, this writes \fi-300\li600\tx600,
		// so the bullet hangs 300 to the left of the text.
		int xIndent = textIndents[level - 1];
		int bulletIndent = bulletIndents[level - 1] - xIndent;

		buf.write(BaseUtils.getBytes("\\fi"));
		buf.writeIntAsString(bulletIndent);
		buf.write(BaseUtils.getBytes("\\li"));
		buf.writeIntAsString(xIndent);
		buf.write(BaseUtils.getBytes("\\tx"));
		buf.writeIntAsString(xIndent);
		buf.write(BaseUtils.getBytes("\\ls"));
		buf.writeIntAsString(listId);
		buf.write(BaseUtils.getBytes("\\ilvl"));
		buf.writeIntAsString(level - 1);
	}

	/**
	 * Writes the list text of the current item: the formatted number followed
	 * by a dot for numbered levels, else a bullet character depending on the
	 * level type.
	 */
	void writeListText(ListLayout layout, int level, MemoryStream tmp) {
		tmp.write(BaseUtils.getBytes("{\\listtext\\pard\\plain "));
		int type = levelTypes[level - 1];
		if (isBulletLevel(type)) {
			// Numbered types 0 to 4 get their number formatted from the layout's value and list
			// type.
			tmp.write(BaseUtils.getBytes(ListNumberFormatter.format(layout.getValue(), layout.getListType()) + "."));
		} else {
			switch (type) {
			case 18: tmp.write(BaseUtils.getBytes("o")); break;
			case -2: tmp.write(BaseUtils.getBytes("\\u-3929 ?;")); break; // Wingdings bullet
			case -1: 
			default: 
				tmp.write(BaseUtils.getBytes("\\u-3913 ?;")); // Symbol (bullet)
				break;
			}; 
		}

		tmp.write(BaseUtils.getBytes("\\tab}\\plain\\ql"));
	}

	/**
	 * Writes the list definition. A level that is not initialized gets the
	 * type of the last defined level.
	 */
	void writeListDefinition(MemoryStream buf) {
		// make list complete: set missing types to last defined type
		int lastType = 0;
		// For example, if only levels 0 and 2 are defined, level 1 gets level 0's type, and any
		// levels before the first defined one get type 0.
		for (int i = 0; i < 9; i++) {
			if (hasLevel[i]) {
				lastType = levelTypes[i];
			} else {
				levelTypes[i] = lastType;
				if (BaseUtils.isWarningEnabled()) BaseUtils.warning("(0-based) level " + i + " is not defined");
			}
		}
		buildLevelTexts();
		writeListHeader(buf);
		for (int i = 0; i < 9; i++) {
			writeListLevel(i, buf);
		}
		writeListFooter(buf);
	}

	void writeListOverride(MemoryStream stream) {
		stream.write(BaseUtils.getBytes("{\\listoverride\\listid"));
		stream.writeIntAsString(overrideId);
		stream.write(BaseUtils.getBytes("\\listoverridecount0\\ls"));
		stream.writeIntAsString(listId);
		stream.write('}');
	}

	private void buildLevelTexts() {
		MemoryStream b = new MemoryStream();
		for (int i = 0; i < 9; i++) {
			String prefix = this.getLevelPrefix(levelTypes[i]);
			String suffix = this.getLevelSuffix(levelTypes[i]);
			boolean isBullet = this.isBulletLevel(levelTypes[i]);

			int nLen = 0;

			// One buffer is reused for every level, so it is emptied first.
			b.setLength(0);
			if (prefix != null) {
				b.write(BaseUtils.getBytes(prefix));
				nLen = prefix.length();
			}
			if (isBullet) {
				// For a numbered type at 0-based level 2, the text is \'02 followed by ".", with
				// length 2 and number offset 1.
				levelNumberOffsets[i] = nLen + 1;
				writeHexByte(b, i); // the numbers are actually 0-based
				nLen++;
			} else {
				levelNumberOffsets[i] = 0;
				switch (levelTypes[i]) { //the value written is the unicode number RTF needs
					case 18: b.write(BaseUtils.getBytes("o"));break;
					case -2: b.write(BaseUtils.getBytes("\\u-3929 ?;"));break; // Wingdings bullet
					case -1: 
					default: b.write(BaseUtils.getBytes("\\u-3913 ?;"));break; // Symbol font (bullet char)
				} 
				
				nLen++;
			}
			if (suffix != null) {
				b.write(BaseUtils.getBytes(suffix));
				nLen += suffix.length();
			}

			levelTextLengths[i] = nLen;
			levelTexts[i] = b.toByteArray();
		}
	}

	private void writeListHeader(MemoryStream buf) {
		buf.write(BaseUtils.getBytes("{\\list"));
		if (simpleList) {
			buf.write(BaseUtils.getBytes("\\listsimple"));
		} else {
			buf.write(BaseUtils.getBytes("\\listhybrid"));
		}

	}

	private void writeListLevel(int level, MemoryStream buf) {
		int listType = levelTypes[level];
		int rtfListType = listType;
		// The bullet types -1 and -2 are written as level number format 23.
		if (rtfListType == -1 || rtfListType == -2) {
			rtfListType = 23; // bullet
		}
		int alignment = 0; // left
		buf.write(BaseUtils.getBytes("{\\listlevel\\levelnfc"));
		buf.writeIntAsString(rtfListType);
		buf.write(BaseUtils.getBytes("\\levelnfcn"));
		buf.writeIntAsString(rtfListType);
		buf.write(BaseUtils.getBytes("\\leveljc"));
		buf.writeIntAsString(alignment);
		buf.write(BaseUtils.getBytes("\\leveljcn"));
		buf.writeIntAsString(alignment);
		buf.write(BaseUtils.getBytes("\\levelstartat1"));
		buf.write(BaseUtils.getBytes("{\\leveltext"));
		if (combinedLevelText) {
			// Writes the text length as a hex byte, then the text, then the number offset, for
			// example {\leveltext\'02\'02.;}{\levelnumbers\'01;}.
			writeHexByte(buf, levelTextLengths[level]);
			buf.write(levelTexts[level]);
			buf.write(BaseUtils.getBytes(";}{\\levelnumbers"));
			writeHexByte(buf, levelNumberOffsets[level]);
			buf.write(BaseUtils.getBytes(";}"));
		} else {
			// write all entries to 0-level
			int formatLen = 0;
			for (int i = 0; i <= level; i++) {
				formatLen += levelTextLengths[i];
			}
			writeHexByte(buf, formatLen);
			int nPos = 0;

			MemoryStream b2 = new MemoryStream();
			b2.write(BaseUtils.getBytes(";}{\\levelnumbers"));
			for (int i = 0; i <= level; i++) {
				buf.write(levelTexts[level]);
				writeHexByte(buf, nPos + levelNumberOffsets[level]);
				nPos += levelTextLengths[i];
			}
			b2.writeTo(buf);
			try {
				b2.close();
			} catch (Throwable e) {
			}
			buf.write(BaseUtils.getBytes(";}")); // leveltext & levelnumbers
		}
		if (!isBulletLevel(listType)) {
			// Levels without a number get a font: Courier New for type 18, Wingdings for -2 and
			// Symbol otherwise. The font id comes from the font table.
			String fontName = "Symbol";
			switch (listType) {
				case 18: fontName = "Courier New"; break;
				case -2: fontName = "Wingdings"; break;
			} 
			levelFontIds[level] = fontTable.getFontId(fontName, -1);

			buf.write(BaseUtils.getBytes("\\f"));
			buf.writeIntAsString(levelFontIds[level]);
		}
		buf.write(BaseUtils.getBytes("\\fi"));
		buf.writeIntAsString(bulletIndents[level] - textIndents[level]);
		buf.write(BaseUtils.getBytes("\\li"));
		buf.writeIntAsString(textIndents[level]);
		buf.write(BaseUtils.getBytes("\\tx"));
		buf.writeIntAsString(textIndents[level]);
		buf.write('}');
		buf.write('\n');
	}

	private void writeListFooter(MemoryStream buf) {
		// Closes the list group with overrideId, the same id that writeListOverride refers to.
		buf.write(BaseUtils.getBytes("\\listid"));
		buf.writeIntAsString(overrideId);
		buf.write('}');
		buf.write('\n');
	}

	/**
	 * @param type 0-based list type...
	 */
	private String getLevelPrefix(int type) {
		return null; 
	}

	/**
	 * @param type 0-based list type...
	 */
	private String getLevelSuffix(int type) {
		// Numbered types 0 to 4 end with "."; all other types have no suffix.
		String nextSymbol = null;
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			nextSymbol = ".";
		}
		return nextSymbol;
	}

	/**
	 * true for the numbered list types 0 to 4
	 */
	private boolean isBulletLevel(int type) {
        return switch (type) {
            case 0, 1, 2, 3, 4 -> true;
            default -> false;
        };
	}

	/**
	 * MS rtf requires hex numbers
	 */
	private void writeHexByte(MemoryStream out, int val) {
		// Values above 255 are logged and nothing is written. Values below 16 are zero-padded, so
		// 10 gives \'0a and 200 gives \'c8.
		if (val > 255) {
			BaseUtils.error("rtf export: hex number > 255: " + val);
			return;
		}

		out.write(BaseUtils.getBytes("\\'"));
		if (val < 16) {
			out.write('0');
		}
		out.write(BaseUtils.getBytes(Integer.toHexString(val)));
	}
}
