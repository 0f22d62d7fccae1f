package com.inet.report.filechooser.manage;

import com.inet.guilib.AsyncCallback;

/**
 * Delegates the asynchronous commit to the handler of the OK action.
 */
@SuppressWarnings("serial")
class CommitCallback extends AsyncCallback<String, Void> {

    /**
     * Gives access to the handler of the action; one callback is created per OK press.
     */
    final OkAction dialogAction;

    CommitCallback( OkAction dialogAction ) {
        this.dialogAction = dialogAction;
    }

    @Override
    public String call() throws Exception {
        // Runs the handler's work asynchronously; its result is passed to onSuccess, and a thrown
        // exception is passed to onFailure.
        return dialogAction.handler.call();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.guilib.AsyncCallback#onFailure(java.lang.Throwable)
     */
    @Override
    public void onFailure( Throwable t ) {
        dialogAction.handler.onFailure( t );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.guilib.AsyncCallback#onSuccess(java.lang.Object)
     */
    @Override
    public void onSuccess( String result ) {
        dialogAction.handler.onSuccess( result );
    }
}
