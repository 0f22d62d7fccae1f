package com.inet.pdfc.presenter;

import com.inet.pdfc.error.ExceptionData;

public class PresenterManager {
    
    /**
     * Calls a presenter's finish method.
     * 
     * @param presenter the presenter which should be finished
     */
    public static void finish(BasePresenter presenter) {
        // This only forwards the call; any stream handling is left to the presenter.
        presenter.onFinish();
    }

    /**
     * Error hook for a presenter; does nothing.
     * 
     * @param presenter the presenter
     * @param error information about the error
     * @param interrupted whether the processing was interrupted
     * @param source information about the source that generated the error: from presenter or renderer
     */
    public static void error(BasePresenter presenter, ExceptionData error, boolean interrupted,
            BasePresenter.ERROR_SOURCE source) {
    }
}
