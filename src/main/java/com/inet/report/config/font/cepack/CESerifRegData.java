package com.inet.report.config.font.cepack;

/**
 * Class CESerifRegData contains the core font metric information of the serif font in regular style: glyph widths and
 * font parameters of Times-Roman from the standard 14 font metrics (AFM) that Apache PDFBox ships, read at class load, in the
 * glyph order of the map of {@link CESansSerifRegData}.
 */
public class CESerifRegData extends CEFontData
{

    /**
    * Constructor creates the core serif font in regular style
    */
    protected CESerifRegData()
    {
        super( CESansSerifRegData.map, CESansSerifRegData.widths( "Times-Roman" ), 0 );
        CESansSerifRegData.setParams( this, "Times-Roman", true );
    }

}
