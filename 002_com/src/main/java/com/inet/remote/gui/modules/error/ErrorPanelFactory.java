package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.MissingModuleException;
import com.inet.remote.gui.RemoteRuntimeException;
import com.inet.report.permissions.PermissionDeniedException;

import java.io.Serializable;

/**
 * Factory class for ErrorPanels. Allows to give an object with ERROR-Informations, which is formatted by the factory.
 */
public class ErrorPanelFactory implements Serializable {

    /**
     * Factory method accepting objects which represent an error.
     *
     * @param error instance of an object describing the error. Usually a java exception.
     * @return returns a ErrorPanel-Instance.
     */
    public ErrorView createPanel( Object error ) {
        if( error instanceof MissingModuleException ) {
            return new ModuleErrorPanel( (MissingModuleException)error );
        } else if( error instanceof PermissionDeniedException ) {
            return new PermissionErrorPanel( (PermissionDeniedException)error );
        } else if( error instanceof RemoteRuntimeException ) {
            return new MessageErrorPanel( ((RemoteRuntimeException)error).getMessage() );
        } else {
            return new ExceptionErrorPanel( error );
        }
    }
}
