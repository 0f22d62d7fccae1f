package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoStatus;

import javax.annotation.Nullable;

/**
 * Service unavailable exception that can be handle by the Helper class
 */
@InternalApi
public class ServiceUnavailableException extends RuntimeException implements HasErrorCode
{

    /**
     * Create a new instance with the veto message
     */
    public ServiceUnavailableException()
    {
        // The message is the current veto message, or null when no veto is active.
        super( getVetoMessage() );
    }

    /**
     * Get the current veto message if available, or null
     * 
     * @return the veto message if available, or null
     */
    @Nullable
    private static String getVetoMessage()
    {
        VetoStatus currentVeto = VetoManager.getInstance().getCurrentVeto();
        if( currentVeto != null )
        {
            return currentVeto.getMessage();
        }
        return null;
    }

    /**
     * Build a new exception with a message.
     * 
     * @param msg the message
     */
    public ServiceUnavailableException( String msg )
    {
        super( msg );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getErrorCode()
    {
        // The code is always ServiceUnavailable, so getHttpStatusCode maps every instance to 503.
        return BaseErrorCode.ServiceUnavailable.getErrorCodeNumber();
    }

}
