package com.inet.report.event;

import com.inet.report.Engine;

/**
 * A listener that is called after an {@link Engine} has finished the document generation. A listener is registered
 * for one engine with {@link Engine#addFinishListener(EngineFinishListener)} or for all engines as an extension of the
 * plugin manager.
 */
public interface EngineFinishListener {

    /**
     * Is called after the engine has finished the document generation.
     *
     * @param event the event with the engine, the URL of the report and the time the rendering took
     */
    void engineFinish( EngineFinishEvent event );

    /**
     * Is called while the engine renders, with the progress of the whole rendering. A listener that does not follow
     * the progress keeps this default, which ignores it.
     *
     * @param totalPercentageProgress the progress in percent, 0 to 100
     */
    default void updateProgress( int totalPercentageProgress ) {
        // the progress is of no interest for a plain finish listener
    }

}
