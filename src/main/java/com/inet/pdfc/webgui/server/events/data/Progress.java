package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.message.State;

/**
 * The Progress on a Comparison Request.
 */
@JsonData

public class Progress {

    private int progress;

    private State state;

    private int estimatedTime = -1;


    private Progress() {
        // empty for json
    }

    /**
     * @param state
     * @param progress
     * @param comparisonStartTime timestamp, where the generation was started or -1
     */
    public Progress( State state, int progress, long comparisonStartTime ) {
        this.state = state;
        this.progress = progress;

        // A negative start time means no estimate, and estimatedTime stays -1.
        if (comparisonStartTime >= 0) {
            // At progress 0 the factor is 0 and the division gives infinity, which the int cast
            // clamps to Integer.MAX_VALUE before the /1000.
            double factor = ((double)progress / 100);
            // Remaining seconds scale elapsed time by (1-f)/f, plus one; 10000 ms elapsed at 25%
            // gives 10000*0.75/0.25/1000+1 = 31.
            estimatedTime = (int)((System.currentTimeMillis() - comparisonStartTime) * (1 - factor) / factor) / 1000 + 1;
        }
    }

    /**
     * @return the state
     */
    public State getState() {
        return state;
    }

}
