package com.inet.report.config.font.cepack;

/**
 * Class CESerifBoldItalicData contains the core font metric information of the serif font in bold italic style: glyph widths and
 * font parameters of Times-BoldItalic from the standard 14 font metrics (AFM) that Apache PDFBox ships, read at class load, in the
 * glyph order of the map of {@link CESansSerifRegData}.
 */
public class CESerifBoldItalicData extends CEFontData
{

    /**
    * Constructor creates the core serif font in bold italic style
    */
    protected CESerifBoldItalicData()
    {
        super( CESansSerifRegData.map, CESansSerifRegData.widths( "Times-BoldItalic" ), 3 );
        CESansSerifRegData.setParams( this, "Times-BoldItalic", true );
    }

}
