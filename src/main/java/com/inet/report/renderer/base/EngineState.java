package com.inet.report.renderer.base;

/**
 * This enum contains the possible states of the engine. It is used to compute a total progress.
 * 
 */
public enum EngineState {

    /**
     * data fetching is 30% by computeTotalPercentageProgress and goes from 0 to 29 %
     */
    DATA_FETCHING( 0, 30 ),

    /**
     * rendering is 70% by computeTotalPercentageProgress and goes from 30 to 99%
     */
    RENDERING( 30, 70 ),

    /**
     * There is no engine.
     */
    NO_ENGINE( 100, 0 ),

    /**
     * The engine has no cache entry. The values have no meaning.
     */
    NO_CACHE_ENTRY( 0, 0 );

    private int progressPortionStart;

    private int progressPortionLength;

    private EngineState( int progressPortionStart, int progressPortionLength ) {
        this.progressPortionStart = progressPortionStart;
        this.progressPortionLength = progressPortionLength;
    }

    /**
     * Calculates the total progression. The total progression is 100 % = 30 % data fetching + 70 % rendering.
     * 
     * @param percentageProgress a value from 0 to 1
     * @return total progression as an integer value from 0 to 100
     */
    public int computeTotalPercentageProgress( float percentageProgress ) {
        // Example: RENDERING at 0.5 gives 30 + 35 = 65. Input above 1 overshoots the range, and
        // the cast truncates rather than rounds.
        return progressPortionStart + (int)( percentageProgress * progressPortionLength );
    }
}
