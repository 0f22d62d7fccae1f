package com.inet.report.renderer.rtf;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontFamilyClasses;
import com.inet.font.cache.FontCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to write the font table definition
 */
class FontTable
{
    /** First portion of the font table definition */
    private final static byte[] fontTableStart = BaseUtils.getBytes("{\\fonttbl");

    /** The name of the serif font to use */
    private final static ConfigValue<String> serifFontMapping = new ConfigValue<String>(ConfigKey.FONTMAPPING_RTF_SERIF);

    /** The name of the sans serif font to use */
    private final static ConfigValue<String> sansSerifFontMapping = new ConfigValue<String>(ConfigKey.FONTMAPPING_RTF_SANSSERIF);

    /** The name of the monospaced font to use */
    private final static ConfigValue<String> monospacedFontMapping = new ConfigValue<String>(ConfigKey.FONTMAPPING_RTF_MONOSPACED);

    /** Map of the font names to use */
    private final static String[] mappedFontNames = new String[3];

    /** List containing the names of fonts that are treated as Unicode fonts */
    private final static String[] unicodeFontNames = {
        "ARIAL UNICODE MS"
    };

    /** Constants describing font pitches to include in the font table */
    private final static byte[][] fontPitchCodes = 
    {
            BaseUtils.getBytes("\\fpqr0"),
            BaseUtils.getBytes("\\fpqr1"),
            BaseUtils.getBytes("\\fpqr2")
    };

    /** Constants describing font families to include in the font table */
    private final static byte[][] fontFamilyCodes = 
    {
            BaseUtils.getBytes("ftech"),
            BaseUtils.getBytes("froman"),
            BaseUtils.getBytes("fswiss"),
            BaseUtils.getBytes("fmodern"),
            BaseUtils.getBytes("fscript"),
            BaseUtils.getBytes("fdecor"),
            BaseUtils.getBytes("fbidi"),
            BaseUtils.getBytes("fnil")
    };

    /** Array of fonts to register */
    private final static String[] fontNames = 
    {
            "Times New Roman",
            "Arial",
            "Courier New",
            "Symbol",
            "MS Mincho",
            "MS Sans Serif",
            "Pica",
            "Palatino",
            "Zapf",
            "Cursive",
            "Miriam",
            "Tahoma",
            "Century",
            ""
    };

    /** Maps above font names to an index into fontFamilyCodes */
    private final static int[] familyIndex = {1,2,3,0,1,2,3,1,5,4,6,2,1,1};

    /** Maps above font names to an index into fontPitchCodes */
    private final static int[] pitchIndex = {2, 2, 1,2,0,2,1,2,2,2,1,2,2,2};

    /** Alternative charset indices for the java charset encodings */
    private final static int[] altCharsetIndex = {0,0,0,0,0,11,10,0,4};

    /** Font name suffixes for the java charset encodings */
    private final static String[] fontNameSuffixes = {"", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic", " Baltic", ""};

    /** Constants describing font charsets to include in the font table */
    private final static byte[][] charsetCodes =
    {
            BaseUtils.getBytes("\\fcharset0"),   /* cIdx 0 : cs 0 ANSI */
            BaseUtils.getBytes("\\fcharset238"), /* cIdx 1 : cs 1 */
            BaseUtils.getBytes("\\fcharset204"), /* cIdx 2 : cs 2 */
            BaseUtils.getBytes("\\fcharset161"), /* cIdx 3 : cs 3 */
            BaseUtils.getBytes("\\fcharset162"), /* cIdx 4 : cs 4 */
            BaseUtils.getBytes("\\fcharset177"), /* cIdx 5 : cs 5 */
            BaseUtils.getBytes("\\fcharset178"), /* cIdx 6 : cs 6 */
            BaseUtils.getBytes("\\fcharset186"), /* cIdx 7 : cs 7 */
            BaseUtils.getBytes("\\fcharset128"), /* cIdx 8 : cs 8 Japanese Shift-JIS */
            BaseUtils.getBytes("\\fcharset134"), /* cIdx 9 : cs 9 Chinease Simplified (GBK) */
            BaseUtils.getBytes("\\fcharset136")  /* cIdx 10: cs 10 Chinease Traditional (Big5) */
     };

    /** Maps Java's charset names for encodings to RTF font charsets */
    private final static String[] javaCharsetNames = {
            "Cp1252",   // ANSI (Western)           Code Page 1252 in MS
            "Cp1250",   // EastEurope               Code Page 1250 in MS
            "Cp1251",   // Russian (Windows 3.1)    Code Page 1251 in MS
            "Cp1253",   // Greek                    Code Page 1253 in MS
            "Cp1254",   // Turkish (Windows 3.1)    Code Page 1254 in MS
            "Cp1255",   // Hebrew                   Code Page 1255 in MS
            "Cp1256",   // Arabic (Windows 3.1)     Code Page 1256 in MS
            "Cp1257",   // Baltic (Windows 3.1)     Code Page 1257 in MS
            "Cp932"     // Japanese Shift-JIS       Code Page 932 in MS
    };

    /** Maps above font names to an index into charsetCodes */
    private final static int[] charsetIndex = {0,0,0,0,8,0,0,0,0,0,6,5,0,0};

    /** The stream receiving information about the fonts in the report */
    private MemoryStream output = null;

    /** List of RTF font descriptors */
    private ArrayList<String> fontNameList = null;

    /** Map to store font object indices */
    private final HashMap fontIndexMap;

    /** The number of fonts registered */
    private int fontCount = 0;

    /** The current system encoding */
    private static String systemEncoding;

    /** The selected locale's code page */
    private int codePageIndex = -1;

    /**
     * Creates a new FontTable and starts writing a new font table description. The font table describes all of
     * the fonts which are in use by the formatted report.
     *
     * @param stream the stream to which font table definitions should be written.
     */
    FontTable(MemoryStream stream)
    {
        // codePageIndex of -1 makes detectEncoding run.
        fontNameList = null;
        fontCount = 0;
        codePageIndex = -1;

        // mappedFontNames is static, so every new FontTable overwrites it for all instances.
        // mapFontName uses the index of a match in FontFamilyClasses.familyClassNames, so that
        // list must be in serif, sans serif, monospaced order with at most three entries.
        mappedFontNames[0] = serifFontMapping.get();
        mappedFontNames[1] = sansSerifFontMapping.get();
        mappedFontNames[2] = monospacedFontMapping.get();

        output = stream;
        fontNameList = new ArrayList<String>();
        fontCount = 0;
        fontIndexMap = new HashMap();

        detectEncoding();
        // The header and default fonts are written at construction, before any registerFont call
        // adds to the stream.
        writeFontTable();
    }

    /**
     * Determines the code page index from the system's file encoding
     */
    private void detectEncoding()
    {
        // The result is per instance, but systemEncoding is static and shared.
        if(codePageIndex != -1)
            return; // already determined

        try {
            systemEncoding = SecurityUtils.getSystemProperty("file.encoding"); //$NON-NLS-1$
            // With no match the loop ends at the array length and falls through to the Cp1252
            // default. An exception has the same result.
            for(codePageIndex = 0; codePageIndex < javaCharsetNames.length; ++codePageIndex)
            {
                if(javaCharsetNames[codePageIndex].equals(systemEncoding) == true)
                    break;
            }
            // For example, "Cp1251" gives index 2.
            if(codePageIndex < javaCharsetNames.length)
                return;
        } catch (Throwable e) {
            // just ignore - this will result in ANSI encoding
        }

        BaseUtils.info("File encoding not found: default code page 1252 will be used"); //$NON-NLS-1$
        systemEncoding = "Cp1252"; //$NON-NLS-1$
        codePageIndex = 0;
    }

    /**
     * Outputs the header for the font table description and the definitions of the default fonts.
     */
    private void writeFontTable()
    {
        // fontCount is 0 here, so the default font is entry 0, Times New Roman.
        output.write(RtfUtil.deffToken);
        output.writeIntAsString(fontCount);
        output.write(fontTableStart);

        // The first five names get indices 0 to 4. Recording them lets registerFont return these
        // indices without writing them again. For example, i = 4 writes froman, \fcharset128 and
        // \fpqr0.
        for (int i = 0; i < 5; i++)
        {
            output.write(RtfUtil.fontGroupStartToken);
            output.writeIntAsString(i);
            output.write('\\');
            output.write(fontFamilyCodes[familyIndex[i]]);
            output.write(charsetCodes[charsetIndex[i]]);
            output.write(fontPitchCodes[pitchIndex[i]]);
            output.write(' ');
            output.write(BaseUtils.getBytes(fontNames[i]));
            output.write(RtfUtil.fontGroupEndToken);
            fontNameList.add(fontNames[i]);
        }
    }

    /**
     * Creates a font definition for the specified font family
     *
     * @param familyName the name of the family into which the font belongs
     * @param style the bold/italic style
     * @param size the size
     * @param locale the locale that should be used
     * @return the font to use
     */
    public AbstractFontLayout createFont(String familyName, int style, int size, String locale)
    {
        // Only the bold and italic bits are kept.
        style &= (Font.BOLD | Font.ITALIC);
        String fontName = mapFontName(familyName);

        final AbstractFontLayout font = FontCache.getInstance().getLayoutFactory().createFontLayout(fontName, style, size, false);

        // Unicode fonts with no leading get 17 percent.
        if(isUnicodeFont(fontName) && font.getLeading() == 0)
            font.setLeadingPercent(17); // add leading for Unicode fonts without one

        int index = registerFont(fontName, 0);
        // Keyed by the layout object itself. lookupFontIndex finds the index only for this same
        // object.
        fontIndexMap.put (font, new Integer(index));

        return font;
    }

    /**
     * Determines whether the font has to be treated as an Unicode font by checking the given name against an
     * internal list of known fonts.
     *
     * @param fontName the name of the font to check against the list of known "special" fonts.
     * @return true if the font is in the list of known Unicode fonts
     */
    private boolean isUnicodeFont(String fontName)
    {
        // The comparison ignores case through upper-casing, and fontName must not be null.
        String font = fontName.toUpperCase();

        for (int i = 0; i < unicodeFontNames.length; i++)
            if(unicodeFontNames[i].equals(font))
                return true;

        return false;
    }

    /**
     * Determines whether the report specifies a generic font family name and maps them to the configured font
     * name, if necessary. This allows changig the font globally.
     *
     * @param fontName the name of the font to check against the list of familly names.
     * @return the show name of the font to use
     */
    static String mapFontName(String fontName)
    {
        // Matching ignores case. A name that is not a family class name is returned unchanged.
        String familyName = fontName.toUpperCase();

        for (int i = 0; i < FontFamilyClasses.familyClassNames.length; i++)
            if(FontFamilyClasses.familyClassNames[i].equals(familyName))
            {
                fontName = mappedFontNames[i];
                break;
            }

        return fontName;
    }

    /**
     * Registers the specified font name into the document's font table. CJK font names are written in hex form.
     *
     * @param name the name of the font to register
     * @param index The charset index; not used
     * @return the index assigned to this font in the document
     */
    int registerFont(String name, int index)
    {
        name = mapFontName(name); // Finally use the real name of the font

        // The lookup is case-sensitive, so "arial" and "Arial" get separate entries.
        int fontIndex = fontNameList.indexOf(name);

        if (fontIndex == -1)
        {
            int cIdx = FontIndexLookup.findIndex(name);

            // unknown font names with CJK characters use the Chinese charset
            if(cIdx == -1 && RtfUtil.containsCjk(name) == true)
                cIdx = 10; // always use Chinese

            // New indices follow registration order after the five defaults, so the first new font
            // gets 5.
            fontIndex = fontNameList.size();
            fontNameList.add(name);
            output.write(RtfUtil.fontGroupStartToken);
            output.writeIntAsString(fontIndex);

            // An index of 0 or -1 writes no charset control.
            if(cIdx > 0)
            {
                output.write(charsetCodes[cIdx]);
            }

            output.write(' ');

            // Each character is encoded with code page 136, and its hex digits are written in
            // pairs as \'hh. For example, 0xA4A4 gives \'a4\'a4. toHexString drops leading zeros,
            // and a final odd digit is not written.
            if(cIdx == 10)  // write CJK font names in hex form
            {
                // encode
                StringBuilder sb = new StringBuilder();
                CharsetMapper mapper = CharsetMapper.forCodePage(136);
                for(int j = 0; j < name.length(); ++j)
                {
                    String hexCode = Integer.toHexString(mapper.encode(name.charAt(j)));
                    int size = hexCode.length();
                    for (int i = 0; i < size - 1; i+=2) {
                        sb.append("\\'"); //$NON-NLS-1$
                        sb.append(hexCode.substring(i, i+2));
                    }
                }

                // write the mapped and translated font name
                output.write(BaseUtils.getBytes(sb.toString()));
            } else {    // write non-CJK names in native form
                output.write(BaseUtils.getBytes(name));
            }

            output.write(RtfUtil.fontGroupEndToken);
        }

        return fontIndex;
    }

    /**
     * Returns the font index of the given layout object
     *
     * @param font - the layout object
     * @return the font index, if exists, 0 (Times New Roman) ohterwise.
     */
    int lookupFontIndex (AbstractFontLayout font) {
        // Null or unregistered layouts get 0, the first default font.
        int index = 0;
        // first try to lookup by given font object
        if (font != null) {
            Integer i = (Integer) fontIndexMap.get(font);
            if (i != null) {
                index = i.intValue();
            }
        }
        return index;
    }

    /**
     * Returns the code page index determined from the system's file encoding.
     *
     * @return the selected code page index
     */
    int getCodePage()
    {
        // The value is an index into javaCharsetNames, from 0 to 8.
        return codePageIndex;
    }
}
