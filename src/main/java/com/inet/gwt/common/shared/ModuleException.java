/*
 * Checked exception that GWT-RPC can send to the client. It keeps a text built from its cause,
 * including stack frames, which getLocalizedMessage returns instead of the plain message.
 */
package com.inet.gwt.common.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ModuleException extends Exception implements IsSerializable {

    private String localizedMessage;

    public ModuleException() {
        // used for rpc
    }

    public ModuleException( String s ) {
        super( s );
        this.localizedMessage = s;
    }

    public ModuleException( Throwable cause ) {
        super( cause );
        setMessage( cause );
    }

    public ModuleException( String message, Throwable cause ) {
        super( message, cause );
        setMessage( cause );
    }

    /**
     * Builds the text from the cause's class name, then this exception's message after " : " when
     * non-empty, then one tab-indented line per stack frame. A Caused by section follows for the
     * cause's own cause only, with its class name and frames but not its message. Example: message
     * "load failed" with an IllegalStateException cause gives "java.lang.IllegalStateException :
     * load failed" followed by the frames.
     */
    private void setMessage( Throwable cause ) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = cause.getStackTrace();
        sb.append( cause.getClass().getName() );
        if( getMessage() != null && !getMessage().isEmpty() ) {
            sb.append( " : " ).append( getMessage() );
        }
        sb.append( "\n" );
        for( int i = 0; i < stackTrace.length; i++ ) {
            StackTraceElement traceElement = stackTrace[i];
            sb.append( "\t" ).append( traceElement.toString() ).append( '\n' );
        }
        if( cause.getCause() != null ) {
            StackTraceElement[] stackTrace2 = cause.getCause().getStackTrace();
            sb.append( "Caused by: " ).append( cause.getCause().getClass().getName() ).append( '\n' );
            for( int i = 0; i < stackTrace2.length; i++ ) {
                StackTraceElement traceElement = stackTrace2[i];
                sb.append( "\t" ).append( traceElement.toString() ).append( '\n' );
            }
        }
        localizedMessage = sb.toString();
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }
}
