package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Config;
import com.inet.font.type1.Type1FontLoader;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;

import javax.annotation.Nonnull;

public class Type1CFont {

	private DataBuffer2 data;

	private String fontName;

	private Type1FontLoader font;

	private int topDictOffset;

	private int stringIndexOffset;

	private int stringIndexSize;

	private Header header;

	private FontNameIndex nameIndex;

	private Index topDictIndex;

	private StringIndex stringIndex;

	private LocalSubrIndex globalSubrs;

	private TopDict charStrings;

	/**
	 * Constructor.
	 *
	 * @param data The data of the embedded Type1C font file.
	 * @param psName The PostScript name of the font.
	 * @param font The font loader of the font.
	 */
	public Type1CFont(@Nonnull DataBuffer2 data, @Nonnull String psName, @Nonnull Type1FontLoader font) {
		this.data = data;
		this.fontName = psName;
		this.font = font;
	}

	DataBuffer2 getData() {
		return data;
	}

	public MemoryStream write(boolean[] glyphsToKeep) throws IOException {
		MemoryStream result = new MemoryStream();
		// 1. write header
		result.write(data.getBuffer(), 0, header.getLength());
		// 2. write name index
		String[] fontNames = { this.fontName };
		this.nameIndex.writeNames(fontNames, result);
		// 3. write top dict index
		MemoryStream topDict = this.charStrings.rebuildTopDict(this.stringIndex);
		this.topDictIndex.setWritePosition(result.size());
		this.topDictIndex.writeIndex(new MemoryStream[] { topDict }, result);
		// 4. write strings index
		boolean rebuildStrings = !charStrings.isCidFont();
		if (rebuildStrings) {
			stringIndex.writeStrings(result);
		} else {
			result.write(data.getBuffer(), stringIndexOffset, stringIndexSize);
		}
		// 5. write new global subr index
		FontSubsetter subsettled = FontSubsetter.create(this, globalSubrs, isCharStringCompact());
		subsettled.subsetChars(glyphsToKeep);

		if (Type1Config.isModerate()) {
			subsettled.buildGlobalSubrs().writeTo(result);

		} else if (Type1Config.isStrong()) {
			subsettled.getGlobalSubrs().write(result);
		} else {
			throw new UnsupportedOperationException("compress");
		}
		int charStringsOffset = result.size();
		// 6. write char strings and charset
		if (Type1Config.isStrong()) {
			subsettled.writeCharStrings(result);
		} else {
			subsettled.writeCharset(result, glyphsToKeep);
		}
		// 7. write the remaining top dict data
		int topDictStart = topDictIndex.getEntry(0, result).getStart();
		this.charStrings.writeTopDictData(result, glyphsToKeep, charStringsOffset, topDictStart, subsettled);

		return result;
	}

	/**
	 * Read the Type1C font file.
	 *
	 * @throws IOException
	 */
	public void parse() throws IOException {
		// Parse header
		int majorVersion = data.readByte();
		int minorVersion = data.readByte();
		int hdrSize = data.readByte();
		int offSize = data.readByte();
		this.header = new Header(0, hdrSize, offSize, majorVersion, minorVersion);
		// parse name index
		int offset = hdrSize;
		int size = Index.indexSize(offset, data);
		this.nameIndex = new FontNameIndex(offset, size, data);
		this.nameIndex.readNames();
		// parse top dict index
		offset = offset + size;
		size = Index.indexSize(offset, data);
		this.topDictOffset = offset;
		this.topDictIndex = new Index(offset, size, data);
		int topDictIndexCount = this.topDictIndex.readCount();
		if (topDictIndexCount != 1) {
			LogManager.getApplicationLogger().warn("Type1C font object contains multiple fonts: " + topDictIndexCount);
		}
		// parse string index
		offset = offset + size;
		this.stringIndexOffset = offset;
		this.stringIndexSize = Index.indexSize(this.stringIndexOffset, data);
		this.stringIndex = new StringIndex(offset, this.stringIndexSize, data);
		this.stringIndex.readStrings();
		// parse global subr index
		offset = offset + this.stringIndexSize;
		size = Index.indexSize(offset, data);
		globalSubrs = new LocalSubrIndex(offset, size, data);
		// parse top dict data
		Span topDictEntry = this.topDictIndex.getEntry(0);
		this.charStrings = new TopDict(topDictEntry.getStart(), topDictEntry.getLength(), data);
	}

	TopDict getCharStrings() {
		return charStrings;
	}

	boolean isCharStringCompact() {
		return charStrings.isCidFont();
	}

	public Type1FontLoader getFont() {
		return font;
	}
}
