/*
 * Chooses the PostScript font for each piece of text and, at level 3, collects the embedded fonts
 * and writes them out. writeText and getFont resolve a family and style either to an embedded
 * font, registered through registerEmbeddedFont, or to a standard Times, Helvetica or Courier name
 * from getBaseFontName. Each registered font sits at the same position in six parallel lists
 * (names, serif flags, styles, keys, glyph indexes, glyph codes), so an index found in fontKeys is
 * valid in all of them. writeDocumentSuppliedResources and writeFontResources then emit the DSC
 * entries and font bodies for that registry. The bodies arrive through the FontResource callbacks
 * getFontEntries and setFontFileName.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.font.FontFace;
import com.inet.report.config.font.FontHelper;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontResource;
import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.RotatedFontMetrics;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;
import com.inet.report.util.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;

/**
 * Handles the fonts of the PostScript output, including the embedded fonts of level 3.
 */
class PostScriptFontManager implements FontResource {

    /**
     * The current font and its metrics are kept together: setFont and getFont() update both, and
     * getFontMetrics returns the cached metrics when asked for this same font.
     */
    private transient Font font;
    private transient FontMetrics fontMetrics;

    /** Possible suffixes following the FontFamily.. */
    static final String[] styleSuffixes = {"", " Bold", " Italic", " Bold Italic"};

    /**
     * Used by mapFontFamily to replace the logical Java families SERIF, SANSSERIF and MONOSPACED
     * with configured names.
     */
    private static final ConfigValue<String> serifFontName = new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_SERIF);
    private static final ConfigValue<String> sansSerifFontName = new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_SANSSERIF);
    private static final ConfigValue<String> monospacedFontName = new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_MONOSPACED);

    /** register embeddedFontNames to multiple UsedPostscriptFonts.. */
    private ArrayList<String> embeddedFontNames;

    /** register fontStyles to multiple UsedPostscriptFonts.. */
    private ArrayList<Integer> fontStyles;

    /** register fontKeys (embeddedFontName + StyleSuffixe)*. */
    private ArrayList<String> fontKeys;

    /** register glyphIndexes to write Glyph from Fontfile. */
    private ArrayList<ArrayList<Integer>> glyphIndexes;

    /** register glyphNames to write Glyph from Fontfile. */
    private ArrayList<ArrayList<String>> glyphNames;

    /** register embeddedFlags (isSerif). */
    private ArrayList<Boolean> embeddedFlags;

    /**
     * Receives a font's body text through setFontFileName during writeFontResources. It is reset
     * to empty for each font, so a failed load yields no text rather than the previous font's
     * text.
     */
    private String fontResourceText = "";
    /** only transient variables used in internal functions. */
    private Object[] resourceArgs;

    /** @serial The engine level. */
    private int level = 1;

    /** Creates a new instance. */
    PostScriptFontManager(int level) {
        this.level = level;
        // Below level 3 the registry lists stay null, and the getters then return null.
        if (level >= 3) {
            embeddedFontNames = new ArrayList<String>();
            fontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            glyphIndexes = new ArrayList<ArrayList<Integer>>();
            glyphNames = new ArrayList<ArrayList<String>>();
            embeddedFlags = new ArrayList<Boolean>();
        }
    }

    /**
     * The metrics must be computed before the field changes, because getFontMetrics answers from
     * the cache when its argument equals the current font. A null argument throws
     * NullPointerException.
     */
    void setFont(Font font) {
        if (!font.equals(this.font)) {
            fontMetrics = getFontMetrics(font);
            this.font = font;
        }
    }

    /**
     * Falls back to plain Arial at size 150 when no font has been set.
     */
    Font getFont() {
        if (this.font == null) {
            Font font = new Font("Arial", Font.PLAIN, 150);
            fontMetrics = getFontMetrics(font);
            this.font = font;
        }
        return font;
    }

    /**
     * Metrics for any other font come from the substitute that getFont(name, style, size)
     * resolves, not from the requested font itself.
     */
    private final FontMetrics getFontMetrics(Font f) {
        if (f.equals(font)) {
            return fontMetrics;
        }
        return FontHelper.getFontMetrics(getFont(f.getName(), f.getStyle(), f.getSize()));
    }

    /**
     * writeText.
     *
     * @param chunk TextChunk
     * @param rendermode int
     * @param buffer MemoryStream
     */
    void writeText(LayoutChunk chunk, int rendermode, MemoryStream buffer) throws IllegalArgumentException {
        TextAttributes style = null;
        // Only chunk types 1 (text element) and 3 (bullet) carry a font; any other type throws,
        // with the type number as the message.
        switch (chunk.getChunkType()) {
        case 1:
            style = ((TextElement) chunk).getStyle();
            break;
        case 3:
            style = ((BulletChunk) chunk).getFont();
            break;
        default:
            throw new IllegalArgumentException("" + chunk.getChunkType());
        }

        ReportFont font = style.getFont();
        String fontName = font.getName();
        // Bold and italic are the two low style bits, so the masked value 0 to 3 indexes
        // styleSuffixes directly: 3 gives " Bold Italic".
        int textStyle = style.getStyle() & 0x3;

        int fontSize = font.getSize();
        boolean isEmbedded = false;

        //only support embedded fonts with level 3
        if (level >= 3) {

            // Logical names are mapped to configured names first, so both the registration and the
            // key below use the configured family.
            String resolvedName = mapFontFamily(fontName);
            // check if the font is available as embedded font
            registerEmbeddedFont(resolvedName, textStyle);

            // Example: family "Foo Sans" with style 1 gives the key "Foo Sans Bold". If that key
            // is registered, the selection for size 12 is "/FooSansBold FF 12 F ", the same
            // stripped name that the font resource is written under.
            String embeddedFontKey = resolvedName + styleSuffixes[textStyle];
            int fontIndex = fontKeys.indexOf(embeddedFontKey);

            if (fontIndex != -1) {

                isEmbedded = true;
                String selectedFontName = stripFontName(embeddedFontNames.get(fontIndex));
                writeFontSelection(buffer, stripFontName(embeddedFontKey), fontSize);
            }
        }

        if (!isEmbedded) {
            // Without an embedded font, the original, unmapped name picks a standard font; a
            // sans-serif family in bold becomes fHelvetica-Bold.
            writeFontSelection(buffer, getStandardFontName(fontName, textStyle), fontSize);
        }

        int textSize = font.getSize();

        // Decoration is skipped for rotated fonts, and in render mode 4 for styles with either of
        // the bits 0xC set.
        if (!(font instanceof RotatedFontMetrics) && (rendermode != 4 || (style.getStyle() & 0xC) <= 0)) {
            // draw underlined text
            if (style.isUnderline()) {
                buffer.writeString(" [ ] 0 d ");
                if (!isEmbedded) {
                    buffer.writeString(" ul ");
                } else {
                    // Embedded fonts pass an offset derived from the size by integer division:
                    // size 12 gives 1 for the underline and 4 for the strike-through.
                    int ulyadj = textSize / 10;
                    buffer.writeString(" " + ulyadj + " ul3 ");
                }
            }
            // draw strike through
            if (style.isStrikethrough()) {
                buffer.writeString(" [ ] 0 d ");
                if (!isEmbedded) {
                    buffer.writeString(" sk ");
                } else {
                    int sayadj = textSize / 3;
                    buffer.writeString(" " + sayadj + " sk3 ");
                }
            }
        } //rendermode
    }

    //--------------------------------
    // font handling
    //--------------------------------

    /**
     * Returns the font that is used for the given font name, style and size.
     */
    Font getFont(String name, int style, int size) {
        // try to resolve the font
        int type;
        // Type codes are 1 Times, 2 Helvetica, 3 Courier and 4 a registered embedded font; the
        // logical names keep the requested style.
        if (name.equalsIgnoreCase("SERIF")) {
            // Serif font -> Times NewRoman
            type = 1;
        } else if (name.equalsIgnoreCase("SANSSERIF")) {
            // SansSerif -> Helvetica
            type = 2;
        } else if (name.equalsIgnoreCase("dialog")) {
            //not exist in AFM fonts -> Helvetica
            type = 2;
        } else if (name.equalsIgnoreCase("MONOSPACED")) {
            // Monospaced font -> Courier
            type = 3;
        } else {
            // font name not resolved, so try to find a suitable embeddable font
            type = registerEmbeddedFont(name, style);
            // do not use the style if the font is not embeddable
            if (type != 4) {
                // A font that cannot be embedded falls back to plain Helvetica whatever style was
                // asked for; a bold unknown family yields fHelvetica.
                style = 0;
            }
        }

        // Unlike writeText, this path does not apply mapFontFamily, so the key is built from the
        // name exactly as passed in.
        if (type == 4) {
            String embeddedFontKey = name + styleSuffixes[style];
            int fontIndex = fontKeys.indexOf(embeddedFontKey);
            if (fontIndex != -1) {
                return FontHelper.getFont(name, style, size);
            }
        }

        String fontName = getBaseFontName(type, style);
        return FontHelper.getFont(fontName, style, size);
    }

    //---------------------------------------------------
    //Embedded Font
    //---------------------------------------------------
    private int registerEmbeddedFont(String name, int style) {
        // Returns 4 when the key was registered earlier or is registered now. It returns 2
        // (Helvetica) below level 3, when the font cannot be loaded or embedded, and on any
        // exception.
        if (level < 3) {
            return 2;
        }

        if (embeddedFontNames == null) {
            embeddedFontNames = new ArrayList<String>();
            fontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            glyphIndexes = new ArrayList<ArrayList<Integer>>();
            glyphNames = new ArrayList<ArrayList<String>>();
            embeddedFlags = new ArrayList<Boolean>();
        }

        // Repeated calls with the same name and style stop here, so each name and style pair is
        // loaded and registered once.
        String fontKey = name + styleSuffixes[style];
        if (fontKeys.contains(fontKey)) {
            return 4;
        }

        try {
            GlyphMetrics fontMetrics = FontHelper.loadFont(name, style, null, true);
            if (fontMetrics == null || !fontMetrics.isEmbedded()) {
                if (BaseUtils.isWarnEnabled()) {
                    BaseUtils.warning("Following font not available for PS export: " + name);
                }
                return 2;
            }
            FontFace font = (FontFace) fontMetrics;

            Integer styleInt = new Integer(style);
            String fontName = font.getFontName();

            // All six lists grow by one together; their common index is what writeText and
            // writeFontResources rely on.
            embeddedFontNames.add(fontName);
            embeddedFlags.add(new Boolean(font.isSerif()));
            fontStyles.add(styleInt);
            fontKeys.add(fontKey);
            // start the glyph lists with the glyph 0
            ArrayList<Integer> glyphIndex = new ArrayList<Integer>();
            // Every font's lists start with glyph index 0 under the code "0000", so codes from
            // getOrAddGlyphCode for other glyphs begin at position 1.
            glyphIndex.add(new Integer(0));
            glyphIndexes.add(glyphIndex);
            ArrayList<String> glyphName = new ArrayList<String>();
            glyphName.add("0000");
            glyphNames.add(glyphName);
            return 4;
        } catch (Exception e) {
            //fontfile not available... use one of the standard fonts
            return 2;
        }
    }

    /** Returns the name of the standard PostScript font for the given font and style.
     * The font "Symbol" is mapped to fSymbol, unknown fonts to Helvetica.
     * @param font String the font name
     * @param style int the style of font
     * @return String the font name
     */
    private static final String getStandardFontName(String font, int style) {
        // Matched case-insensitively; the style is ignored for this font.
        if (font.equalsIgnoreCase("Symbol")) {
            return "fSymbol";
        }
        int familyType;
        String fontFamily = FontBytes.getFamily(font);
        if (fontFamily == "SERIF") {
            familyType = 1;
        } else if (fontFamily == "SANSSERIF") {
            familyType = 2;
        } else if (fontFamily.toLowerCase().equalsIgnoreCase("dialog")) {
            //not exist in AFM fonts -> Helvetica
            familyType = 2;
        } else if (fontFamily == "MONOSPACED") {
            // Monospaced font -> Courier
            familyType = 3;
        } else {
            // Any family other than serif, sans-serif, dialog or monospaced, unknown ones
            // included, is printed in Helvetica.
            familyType = 2;
        }
        return getBaseFontName(familyType, style);
    }

    /**
     * @param familyType int
     * @param style int
     * @return String
     */
    private static final String getBaseFontName(int familyType, int style) {
        String fontName;
        switch (familyType) {
        // Any type other than 2 or 3, including 1, selects Times, and any style outside 1 to 3
        // selects the regular face. For example, type 3 with style 3 gives fCourier-BoldOblique.
        default:
            switch (style) {
            case Font.BOLD:
                fontName = "fTimes-Bold";
                break;
            case Font.ITALIC:
                fontName = "fTimes-Italic";
                break;
            case Font.BOLD | Font.ITALIC:
                fontName = "fTimes-BoldItalic";
                break;
            default:
                fontName = "fTimes-Roman";
                break;
            }
            break;
        case 2:
            switch (style) {
            case Font.BOLD:
                fontName = "fHelvetica-Bold";
                break;
            case Font.ITALIC:
                fontName = "fHelvetica-Oblique";
                break;
            case Font.BOLD | Font.ITALIC:
                fontName = "fHelvetica-BoldOblique";
                break;
            default:
                fontName = "fHelvetica";
            }
            break;
        case 3:
            switch (style) {
            case Font.BOLD:
                fontName = "fCourier-Bold";
                break;
            case Font.ITALIC:
                fontName = "fCourier-Oblique";
                break;
            case Font.BOLD | Font.ITALIC:
                fontName = "fCourier-BoldOblique";
                break;
            default:
                fontName = "fCourier";
                break;
            }
            break;
        }
        return fontName;
    }

    /**
     * writeFontResources.
     *
     * @param b MemoryStream
     */
    void writeFontResources(MemoryStream b) {
        // Writes one DSC resource block per registered font whose body text comes back non-empty.
        if (level < 3) {
            return;
        }

        if (embeddedFontNames == null || embeddedFontNames.isEmpty()) {
            return;
        }
        for (int fontIndex = 0; fontIndex < embeddedFontNames.size(); fontIndex++) {
            String embeddedFontName = embeddedFontNames.get(fontIndex);
            this.fontResourceText = "";
            try {
                ArrayList<Integer> glyphindexList = glyphIndexes.get(fontIndex);
                int glyphindexLength = glyphindexList.size();
                if (glyphindexLength == 0) {
                    continue;
                }
                // The glyph indexes reach the font through getFontEntries, so resourceArgs must be
                // filled before writeFontResource runs; that call delivers the text back through
                // setFontFileName.
                resourceArgs = new Object[glyphindexLength];
                for (int args = 0; args < glyphindexLength; args++) {
                    resourceArgs[args] = glyphindexList.get(args);
                }

                //read Glyph Description
                GlyphMetrics glyphDescription = FontHelper.loadFont(embeddedFontName, fontStyles.get(fontIndex).intValue(), this, true);
                if (glyphDescription != null && glyphDescription.isEmbedded()) {
                    FontFace fontFace = (FontFace) glyphDescription;
                    fontFace.writeFontResource(); //callback (using resourceArgs)
                }
            } catch (Exception e) {
            }

            //only write nonempty Resource
            if (fontResourceText.trim().length() == 0) {
                // Exceptions above are swallowed and leave the text empty, so such a font is
                // skipped here.
                continue;
            }

            //coding the fontname if not mapped correctly
            String resultingFontName = fontKeys.get(fontIndex);

            //replace the original font name with the font key
            StringBuffer formResourceText = new StringBuffer("");
            int fontStart = 0;
            int fontStop = 0;
            int fontLength = stripFontName(embeddedFontName).length();
            // Example: the embedded name "Foo Sans" and the key "Foo Sans Bold" strip to "FooSans"
            // and "FooSansBold". Each occurrence of the first in the body becomes the second, so
            // the font defines itself under the name writeText selects.
            if (!embeddedFontName.equals(resultingFontName)) {

                String originalFontName = stripFontName(embeddedFontName);
                String newFontName = stripFontName(resultingFontName);
                // The loop ends once indexOf returns -1 and the tail from fontStart has been
                // appended. fontLength is the length of the stripped original, so scanning resumes
                // right after each replaced name.
                while (fontStop != -1) {
                    fontStop = fontResourceText.indexOf(originalFontName, fontStart);
                    if (fontStop != -1) {
                        formResourceText.append(fontResourceText.substring(fontStart, fontStop));
                        formResourceText.append(newFontName);

                        fontStart = fontStop + fontLength;
                    } else {
                        formResourceText.append(fontResourceText.substring(fontStart));
                    }
                }
                fontResourceText = formResourceText.toString();
            }

            // Named by the stripped key, matching the entry in writeDocumentSuppliedResources.
            b.writeString("%%BeginResource: font " + stripFontName(resultingFontName) + "\n");
            b.writeString(fontResourceText + "\n");
            b.writeString("%%EndResource\n");
        } //next embeddedFontNames Font
    }

    /**
     * Returns the boxed glyph indexes that writeFontResources prepared for the font being written;
     * null before the first such call.
     */
    @Override
    public Object[] getFontEntries() {
        return resourceArgs;
    }

    @Override
    public void setFontFileName(String str) { //not fontfileName only resourceText
        // Receives the font's resource text, not a file name.
        fontResourceText = str;
    }

    /**
     * writeDocumentSuppliedResources.
     *
     * @param b MemoryStream
     */
    void writeDocumentSuppliedResources(MemoryStream b) {
        if (level < 3) {
            return;
        }
        if (embeddedFontNames == null || embeddedFontNames.isEmpty()) {
            return;
        }

        // Lists every registered font by its stripped key, whether or not writeFontResources later
        // produces a body for it.
        b.writeString("%%DocumentSuppliedResources:\n");
        for (int fontindex = 0; fontindex < embeddedFontNames.size(); fontindex++) {
            String resultingFontName = fontKeys.get(fontindex);
            String outputName = stripFontName(resultingFontName);

            b.writeString("%%+ font " + outputName + "\n");
        }
    }

    /**
     * Removes only spaces and parentheses: "Foo Sans (Bold)" becomes "FooSansBold".
     */
    static String stripFontName(String s) {
        StringBuffer originalFontNameStrip = new StringBuffer(s);
        StringBuffer noWhiteSpace = new StringBuffer();
        for (int whitei = 0; whitei < originalFontNameStrip.length(); whitei++) {
            if (originalFontNameStrip.charAt(whitei) == ' ' || originalFontNameStrip.charAt(whitei) == '(' || originalFontNameStrip.charAt(whitei) == ')') {
                continue;
            }
            noWhiteSpace.append(originalFontNameStrip.charAt(whitei));
        }
        return new String(noWhiteSpace);
    }

    /**
     * indexes and codes must stay the same length, because a found index position is read from
     * codes and a new code is numbered by codes.size(). The code is that position split into a
     * high and a low byte: at size 300, high 1 and low 44 are appended through appendHexByte. A
     * repeated index returns its existing code.
     */
    static String getOrAddGlyphCode(int charIndex, ArrayList<Integer> indexes, ArrayList<String> codes) {
        Integer charIndexInteger = new Integer(charIndex);
        int code = indexes.indexOf(charIndexInteger);
        if (code != -1) {
            return codes.get(code);
        }

        indexes.add(charIndexInteger);
        code = codes.size();
        int high = (code / 256);
        int rest = (code % 256);

        StringBuffer codeBuffer = new StringBuffer();
        PsStreamUtil.appendHexByte(codeBuffer, high);

        PsStreamUtil.appendHexByte(codeBuffer, rest);

        String codeStr = codeBuffer.toString();
        codes.add(codeStr);

        return codeStr;
    }

    /**
     * The getters return the live lists, so callers see later registrations, and changes callers
     * make reach this manager.
     */
    protected ArrayList<String> getEmbeddedFontNames() {
        return embeddedFontNames;
    }

    protected ArrayList<String> getFontKeys() {
        return fontKeys;
    }

    protected ArrayList<Boolean> getEmbeddedFlags() {
        return embeddedFlags;
    }

    protected ArrayList<ArrayList<Integer>> getGlyphIndexes() {
        return glyphIndexes;
    }

    protected ArrayList<ArrayList<String>> getGlyphNames() {
        return glyphNames;
    }

    /**
     * Maps the logical java font names to the font names given by configuration.
     *
     * @param fontFamily name of the font
     * @return name of the mapped font
     */
    static String mapFontFamily(String fontFamily) {
        // toUpperCase makes the match case-insensitive, so "serif" and "Serif" both map; other
        // names pass through unchanged.
        switch (fontFamily.toUpperCase()) {
        case "SERIF":
            return serifFontName.get();
        case "SANSSERIF":
            return sansSerifFontName.get();
        case "MONOSPACED":
            return monospacedFontName.get();
        default:
            return fontFamily;
        }
    }

    static int writeFontSelection(MemoryStream outputStream, String fontName, int fontSize) {
        // Writes "/Name FF size F "; the return value is always 0.
        outputStream.writeString("/" + fontName + " FF ");
        outputStream.writeString(fontSize + " F ");
        return (0);
    }

}
