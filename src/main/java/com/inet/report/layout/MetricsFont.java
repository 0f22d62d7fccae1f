package com.inet.report.layout;

/**
 * Eine Font, bei der die Metriken bereits bekannt sind
 */
public abstract class MetricsFont extends LayoutFont {
    
    /**
     * Der Faktor (im 1000er Format) für den Ascent.
     */
    private int javaAscend = 912;
    
    /**
     * Der Faktor (im 1000er Format) für den Descent.
     */
    private int javaDescend = 195;
    
    /**
     * Der Faktor (im 1000er Format) für das Leading.
     */
    private int javaLeading = 42;

	/**
	 * Der Faktor (im 1000er Format) für die Hoehe.
	 */
	private int javaHeight = 1151;

    /**
     * Metrics are computed on first use from getSize() and then kept.
     */
    private boolean metricsComputed = false;

    /**
     * Die berechneten Metriken Ascent, Descent, Leading und Höhe, aufgerundet in Einheiten von 15
     */
    private int ascentTwips, descentTwips, leadingTwips, heightTwips;
    
    private long tag;
    
    /**
     * Erzeugt einen Font
     */
    public MetricsFont(String name, int style, int size, int ja, int jd, int jl, int jh) {
        super(name, style, size);
        javaAscend= ja;
        javaDescend= jd;
        javaLeading= jl;
        javaHeight = jh;
    }

    /** {@inheritDoc} */
    @Override
    public int getAscent() {
        computeMetrics();
        return ascentTwips * 15;
    }

    /** {@inheritDoc} */
    @Override
    public int getDescent() {
        computeMetrics();
        return descentTwips * 15;
    }

    /** {@inheritDoc} */
    @Override
    public int getLeading() {
        computeMetrics();
        return leadingTwips * 15;
    }

    /**
     * Berechnet die Metriken bei Bedarf
     */
    private void computeMetrics() {
        if(metricsComputed) {
            return;
        }

        // Every value is rounded up to a multiple of 15 and stored divided by 15. Example, size
        // 200 with factors 912/195/42/1151: descent 39 gives 3, ascent 182 gives 13, descent plus
        // leading 47 gives 4, and height 230 gives 16, raised to 13 + 4 = 17. Leading is then 17 -
        // 13 - 3 = 1, so the getters return 195, 45 and 15.
        int p = getSize();
        descentTwips = (p * javaDescend + 500) / 1000;
        descentTwips = (descentTwips + 14) / 15; // round up

        int ld = p * (javaDescend + javaLeading);
        ld = (ld + 500) / 1000;
        ld = (ld + 14) / 15; // round up

        ascentTwips = javaAscend * p / 1000;
        ascentTwips = (ascentTwips + 14) / 15; // round up
        
    	heightTwips = (p * javaHeight + 500) / 1000;
    	heightTwips = (heightTwips + 14) / 15; // round up
    	// Height is at least the ascent plus the rounded descent-with-leading.
    	heightTwips = Math.max(heightTwips, ascentTwips + ld);

    	// Leading takes the remainder, so ascent, descent and leading add up to the height.
    	leadingTwips = heightTwips - ascentTwips - descentTwips;
        metricsComputed = true;
    }

    @Override
    public int measureString(String text) {
        return 0;
    }
    
	public void setTag(long tag) {
		this.tag = tag;
	}

    /**
     * @return Returns the tag.
     */
    public long getTag() {
        return tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean equals(Object obj) {
    	boolean b = super.equals(obj);
    	// MetricsFonts equal in the base sense must also share the tag.
    	if(b && obj instanceof MetricsFont) {
    		b = getTag() == ((MetricsFont)obj).getTag();
    	}
		return b;
	}

}
