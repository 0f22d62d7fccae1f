package com.inet.report.config.font.cepack;

/**
 * Class CESerifBoldData contains the core font metric information of the serif font in bold style: glyph widths and
 * font parameters of Times-Bold from the standard 14 font metrics (AFM) that Apache PDFBox ships, read at class load, in the
 * glyph order of the map of {@link CESansSerifRegData}.
 */
public class CESerifBoldData extends CEFontData
{

    /**
    * Constructor creates the core serif font in bold style
    */
    protected CESerifBoldData()
    {
        super( CESansSerifRegData.map, CESansSerifRegData.widths( "Times-Bold" ), 1 );
        CESansSerifRegData.setParams( this, "Times-Bold", true );
    }

}
