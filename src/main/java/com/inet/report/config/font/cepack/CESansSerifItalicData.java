package com.inet.report.config.font.cepack;

/**
 * Class CESansSerifItalicData contains the core font metric information of the sans serif font in italic style: glyph widths and
 * font parameters of Helvetica-Oblique from the standard 14 font metrics (AFM) that Apache PDFBox ships, read at class load, in the
 * glyph order of the map of {@link CESansSerifRegData}.
 */
public class CESansSerifItalicData extends CEFontData
{

    /**
    * Constructor creates the core sans serif font in italic style
    */
    protected CESansSerifItalicData()
    {
        super( CESansSerifRegData.map, CESansSerifRegData.widths( "Helvetica-Oblique" ), 2 );
        CESansSerifRegData.setParams( this, "Helvetica-Oblique", false );
    }

}
