/*
 * Maps an error object to the ErrorView that renders it, testing ConfirmDialog,
 * AccessDeniedException and RemoteException in that order, so the first match wins.
 */
package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.ConfirmDialog;
import com.inet.remote.gui.RemoteException;
import com.inet.report.permissions.AccessDeniedException;

import java.io.Serializable;

/**
 * Factory for creating error messages
 */
public class ErrorMessageFactory implements Serializable
{
    /**
     * @param error
     * @return the error message view.
     */
    public ErrorView createErrorMessage( Object error )
    {
        if( error instanceof ConfirmDialog )
        {
            return new ModuleErrorMessage( (ConfirmDialog)error );
        }
        if( error instanceof AccessDeniedException )
        {
            return new PermissionErrorMessage( (AccessDeniedException)error );
        }
        if( error instanceof RemoteException )
        {
            return new TextErrorMessage( ((RemoteException)error).getMessage() );
        }
        // Any other object gets the generic panel, and so does null, because no instanceof test
        // matches null.
        return new ExceptionErrorMessage( error );
    }
}
