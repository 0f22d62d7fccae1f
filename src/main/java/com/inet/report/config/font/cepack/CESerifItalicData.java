package com.inet.report.config.font.cepack;

/**
 * Class CESerifItalicData contains the core font metric information of the serif font in italic style: glyph widths and
 * font parameters of Times-Italic from the standard 14 font metrics (AFM) that Apache PDFBox ships, read at class load, in the
 * glyph order of the map of {@link CESansSerifRegData}.
 */
public class CESerifItalicData extends CEFontData
{

    /**
    * Constructor creates the core serif font in italic style
    */
    protected CESerifItalicData()
    {
        super( CESansSerifRegData.map, CESansSerifRegData.widths( "Times-Italic" ), 2 );
        CESansSerifRegData.setParams( this, "Times-Italic", true );
    }

}
