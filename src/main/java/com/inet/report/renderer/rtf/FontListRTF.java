/*
 * Looks up the charset table index for a font family name in a static list that holds only
 * DFKai-SB with BIG5, so that name yields 10 and any other name, or null, yields NOT_FOUND.
 */
package com.inet.report.renderer.rtf;

import java.util.ArrayList;
import java.util.List;

public class FontListRTF
{

    private static List<FontInfoRTF> list = new ArrayList<FontInfoRTF>();

    public static final int NOT_FOUND = -1;
    static
    {
        FontInfoRTF fontInfoRTF = new FontInfoRTF("DFKai-SB", FontInfoRTF.CHARSET.BIG5);
        list.add(fontInfoRTF);
    }

    public static int getCharSetTableIndex(String fontName)
    {
        for (FontInfoRTF fontInfo : list)
        {
            // The match is exact and case-sensitive, and the first hit wins.
            if (fontInfo.hasName(fontName))
            {
                return fontInfo.getCharsetTableIndex();
            }
        }

        return NOT_FOUND ;
    }

}
