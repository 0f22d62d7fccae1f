package com.inet.plugin.veto;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;

import java.util.concurrent.CompletableFuture;

/**
 * A veto semaphore is a special implementation of a {@link CompletableFuture} with additional method to get the current
 * processing status.
 *
 * An {@link VetoPower} can return such a semaphore as a promise to reach the outer world that the veto is not valid any
 * more in future. If the processing is running in another thread an implementation may create and complete such a
 * semaphore.
 */
@InternalApi
public class VetoSemaphore extends CompletableFuture<Void>
{
    private final I18nMessages messages;

    private String[] statusParams;

    private String statusKey;

    private int statusPercentage;

    private String statusHref;

    /**
     * Create a new semaphore. All {@link VetoSemaphore} has their own {@link I18nMessages} to support internationalized
     * messages.
     *
     * @param msg the messages instance which is used by this class
     */
    public VetoSemaphore( I18nMessages msg )
    {
        if( msg == null )
        {
            throw new IllegalArgumentException( "need msg instance" );
        }
        this.messages = msg;
    }

    /**
     * Get the current status. This status returns always the last status set by
     * {@link #setStatusMessage(String, String...)}.
     *
     * @return the current status message
     */
    public synchronized String getStatusMessage()
    {
        if( statusKey == null )
        {
            return null;
        }
        return messages.getMsg( statusKey, (Object[])statusParams );
    }

    /**
     * Set the status message of this semaphore.
     *
     * @param msgKey the key for the status message
     * @param params optional parameters for the status message
     */
    public synchronized void setStatusMessage( String msgKey, String... params )
    {
        // An empty or null key is rejected, so once set a status key is always resolvable through
        // the messages.
        if( msgKey == null || msgKey.isEmpty() )
        {
            throw new IllegalArgumentException( "need msgKey instance" );
        }
        statusKey = msgKey;
        statusParams = params;
    }

    /**
     * Get the current status. This status returns always the last status set by
     * {@link #setStatusPercentage(int)}.
     *
     * @return the current status with convention 0..100
     */
    public int getStatusPercentage()
    {
        return statusPercentage;
    }

    /**
     * Set status percentage of this semaphore. Values outside the range 0 to 100 are clamped to it.
     *
     * @param p the status percentage with convention 0..100
     */
    public void setStatusPercentage( int p )
    {
        p = Math.max( Math.min( p, 100 ), 0 );
        statusPercentage = p;
    }

    /**
     * Returns the status href of this semaphore.
     *
     * @return status href.
     */
    public String getStatusHref()
    {
        return statusHref;
    }

    /**
     * Sets a href to add to the status message
     *
     * @param statusHref the status href
     */
    public void setStatusHref( String statusHref )
    {
        this.statusHref = statusHref;
    }
}
