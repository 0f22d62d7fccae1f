package com.inet.report;

/**
 * Calculates layout spacing.
 */
public class LayoutSpacing {
    
    /**
     * Computes the spacing.
     * 
     * @param howMany - 0, 1 or 2.
     * @param keepWithNext - true = keepWithNext is set and has an effect to layout.
     * @return The spacing.
     */
    public static int computeSpacing( int howMany, boolean keepWithNext ) {        
        // Basic factor
        final int SPACING_FACTOR = 20;
        
        // Results: (0,false)=0, (0,true)=100, (1,false)=45, (1,true)=120, (2,false)=85,
        // (2,true)=160. Any other nonzero howMany gives the same as 1.
        int spacing = 0;
        
        // One part of spacing - independent from keepWithNext
        if( howMany != 0 ) {
            spacing += 35;
        }
        
        // Extra spacing if howMany is 0 and keepWithNext is set
        if( howMany == 0 && keepWithNext ) {
            spacing += 15;
        }

        // If we have a spacing, then add base factor.
        if( spacing > 0 ) {
            spacing += SPACING_FACTOR / 2;
        }
        
        // Extra space if howMany is 2
        if( howMany == 2 ) {
            spacing += 2 * SPACING_FACTOR;
        }
        
        // Extra space if keepWithNext is set
        if( keepWithNext ) {
            spacing += 75;
        }
                
        return spacing;
    }

}
