package com.inet.report.config.font.cepack;

/**
 * Class CESansSerifBoldItalicData contains the core font metric information of the sans serif font in bold italic style: glyph widths and
 * font parameters of Helvetica-BoldOblique from the standard 14 font metrics (AFM) that Apache PDFBox ships, read at class load, in the
 * glyph order of the map of {@link CESansSerifRegData}.
 */
public class CESansSerifBoldItalicData extends CEFontData
{

    /**
    * Constructor creates the core sans serif font in bold italic style
    */
    protected CESansSerifBoldItalicData()
    {
        super( CESansSerifRegData.map, CESansSerifRegData.widths( "Helvetica-BoldOblique" ), 3 );
        CESansSerifRegData.setParams( this, "Helvetica-BoldOblique", false );
    }

}
