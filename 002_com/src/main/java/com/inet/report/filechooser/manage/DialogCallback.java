/*
 * Adapts the owning OK action's edit task to an AsyncCallback: call runs the task's work and
 * yields a path, and onFailure and onSuccess pass the outcome back to that same task.
 */
package com.inet.report.filechooser.manage;

import com.inet.guilib.AsyncCallback;

class DialogCallback extends AsyncCallback<String, Void>
{
    final OkAction owner;

    DialogCallback( OkAction owner )
    {
        this.owner = owner;
    }

    @Override
    public String call() throws Exception
    {
        return owner.editTask.call();
    }

    @Override
    public void onFailure( Throwable e )
    {
        owner.editTask.onFailure( e );
    }

    @Override
    public void onSuccess( String path )
    {
        owner.editTask.onSuccess( path );
    }
}
