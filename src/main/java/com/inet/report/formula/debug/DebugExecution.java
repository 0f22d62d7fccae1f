package com.inet.report.formula.debug;

/**
 * An execution controlled by the debugger.
 */
public interface DebugExecution
{

    /**
     * The execution model for the debugger.
     */
    static enum StepMode
    {
        /** Run until a stop point or end. */
        RUN,

        /** Run, including design time formulas. */
        RUN_DESIGN,

        /** Run until the next step point. */
        STEP,

        /** Run until end of line. */
        LINE,

        /** Interrupt. */
        INTERRUPT
    }

}
