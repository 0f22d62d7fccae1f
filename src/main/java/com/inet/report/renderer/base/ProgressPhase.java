/*
 * Maps progress within one phase onto an overall percentage from the phase's start and range, e.g.
 * RENDERING at 0.5 gives 30 + (int)(0.5 * 70) = 65.
 */
package com.inet.report.renderer.base;

public enum ProgressPhase {
    DATA_FETCHING(0, 30), RENDERING(30, 70), NO_ENGINE(100, 0), NO_CACHE_ENTRY(0, 0);

    private int startPercent;
    private int percentRange;

    ProgressPhase(int startPercent, int percentRange) {
        this.startPercent = startPercent;
        this.percentRange = percentRange;
    }
    public int scaleProgress(float current) {
        return startPercent + (int)(current * percentRange);
    }
}
