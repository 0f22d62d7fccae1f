/*
 * Measures text using per-thousand metrics from a pool layout object, scaled to the point size
 * with rounding. When built from a FontUsage, every measured character is also marked as used
 * there. Characters the font lacks can be routed to an "EUDC" font, but only after loadEudcFonts
 * has registered them. That registry doubles as the value returned by getKerningTable.
 */
package com.inet.report.layout;

import com.inet.report.ReportContext2;
import com.inet.report.pool.FontUsage;
import com.inet.report.pool.FontPool;
import com.inet.report.pool.PageLayout2;

import java.util.HashMap;

/**
 * A Font based on a font pool
 */

public class PoolFont extends FontMetricsBase {
    
	private FontUsage pool;
    private final PageLayout2 poolFont;
    private final int ascent;
    private final int descent;
    private final int externalLeading;
    /**
     * Maps a character to the EUDC font that renders it; stays null until loadEudcFonts finds a
     * first substitute.
     */
    private HashMap eudcFonts;

    /**
     * Constructor.
     * 
     * @param pool the font pool
     * @param fontFamilyName the font family name
     * @param fontSize the font size
     */
    public PoolFont( FontUsage pool, String fontFamilyName, int fontSize ) {
        // The delegated constructor computes all metrics; pool is assigned afterwards, and stays
        // null when the PageLayout2 constructor is used directly.
        this(pool.getPageLayout(), fontFamilyName,fontSize );
        this.pool = pool;
    }
    
	/**
	 * Constructor.
	 * 
	 * @param poolFont the font of the pool
	 * @param fontFamilyName the font family name
	 * @param fontSize the font size
	 */
    public PoolFont( PageLayout2 poolFont, String fontFamilyName, int fontSize ) {
        super( fontFamilyName, poolFont.getPageNumber(), fontSize );
        this.poolFont = poolFont;
        // Same per-thousand scaling for all three metrics: a value of 800 at size 12 gives
        // (9600+500)/1000 = 10. Descent takes the absolute value first.
        ascent = (poolFont.getMinX() * fontSize + 500) / 1000;
        descent = (Math.abs(poolFont.getMaxX()) * fontSize + 500) / 1000;
        externalLeading = (poolFont.getMaxY() * fontSize + 500) / 1000;
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public int measureChar( char letter ) {
		if (pool != null)
			pool.markUsed(letter);
        // A character uses the EUDC font only if loadEudcFonts stored one for it and that font
        // still supports it; otherwise the pool width is scaled like the metrics.
        HashMap map = getKerningTable();
        if( map != null )
        {
            FontMetricsBase eudcFont = (FontMetricsBase)map.get( letter );
            if( eudcFont != null && eudcFont.canBreakAt( letter ) )
                return eudcFont.measureChar( letter );
        }

		return ( poolFont.getCharWidth( letter ) * getSize() + 500 ) / 1000;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getAscent() {
		return ascent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int measureWord(String word) {
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getDescent() {
		return descent;
	}
   
   /**
    * {@inheritDoc}
    */
	@Override
	public boolean canBreakAt(char letter) {
		return poolFont.isSupportedChar( letter);
	} 
	
	public boolean isEmbedded(){
		return poolFont.isComplete();
	} 
   
	
	/*
	 * Get Font pool for font
	 * 
	 */
	public FontUsage getPool() {
		return pool;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLeading() {
        return externalLeading;
    }

    /**
     * Each character that this font does not support and that is double-byte triggers a lookup of
     * "EUDC" at the same style and size. The result is kept only if it is a PoolFont supporting
     * that character. Null text is ignored.
     */
    public void loadEudcFonts( ReportContext2 rc, String text )
    {
        if( text == null )
            return;
        for( int i=0; i<text.length(); i++ )
        {
            char letter = text.charAt( i );
            if( !canBreakAt( letter ) && FontPool.isDoubleByteChar( letter ) )
            {
                FontMetricsBase eudcFont = rc.getFont( "EUDC", getStyle(), getSize(), "" );
                if( eudcFont instanceof PoolFont && eudcFont.canBreakAt( letter ) )
                {
                    if( eudcFonts == null )
                        eudcFonts = new HashMap();
                    eudcFonts.put( letter, eudcFont );
                }
            }
        }
    }

    @Override
    public HashMap getKerningTable()
    {
        return eudcFonts;
    }
}
