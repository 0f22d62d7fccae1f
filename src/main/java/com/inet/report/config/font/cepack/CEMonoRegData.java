package com.inet.report.config.font.cepack;

/**
 * Class CEMonoRegData contains the core font metric information of the monospaced font, used for all styles: glyph widths and
 * font parameters of Courier from the standard 14 font metrics (AFM) that Apache PDFBox ships, read at class load, in the
 * glyph order of the map of {@link CESansSerifRegData}.
 */
public class CEMonoRegData extends CEFontData
{

    /**
    * Constructor creates the core monospaced font, used for all styles
    */
    protected CEMonoRegData()
    {
        super( CESansSerifRegData.map, CESansSerifRegData.widths( "Courier" ), 0 );
        CESansSerifRegData.setParams( this, "Courier", false );
    }

}
