/*
 * Looks up localized message texts across an ordered list of message providers, held in one lazily
 * created shared instance. Four resource bundles are registered at construction, and more can be
 * added or removed later. Each lookup asks the providers in order and falls back to a marked key
 * when none answers. All members that read or change the provider list are synchronized on the
 * instance.
 */
package com.inet.report.config.structure;

import com.inet.report.config.structure.model.DefaulMessageProvider;
import com.inet.report.config.structure.model.MessageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class MsgAdmin
{

    private List<MessageProvider> provider = new ArrayList<MessageProvider>( 8 );

    private static MsgAdmin instance;

    MsgAdmin()
    {
        // Registration order is lookup order, so a key found in ConfigMessages wins over the same
        // key in a later bundle.
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigMessages" ) );
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigMessagesTooltips" ) );
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigClientMessages" ) );
        addProvider( new DefaulMessageProvider( "com.inet.report.config.structure.i18n.ConfigServerMessages" ) );
    }

    public synchronized String getMsg( String key, Locale locale, Object... msgParameters )
    {
        String msg = null;
        for( MessageProvider msgP : provider )
        {
            msg = msgP.getMessage( key, locale, msgParameters );
            // The first provider returning a non-null text ends the search.
            if( msg != null )
            {
                return msg;
            }
        }
        // With no provider answering, "license.noKeyEntered" comes back as
        // "$license.noKeyEntered$".
        return "$" + key + "$";
    }

    public synchronized String getMsg( String key, Locale locale, ResourceBundle.Control control, Object... msgParameters )
    {
        String msg = null;
        for( MessageProvider msgP : provider )
        {
            msg = msgP.getMessage( key, locale, control, msgParameters );
            if( msg != null )
            {
                return msg;
            }
        }
        return "$" + key + "$";
    }

    /**
     * @param key
     * @param msgParameters
     */
    public synchronized String getMsg( String key, Object... msgParameters )
    {
        String msg = null;
        for( MessageProvider msgP : provider )
        {
            // The JVM default locale is read on each call.
            msg = msgP.getMessage( key, Locale.getDefault(), msgParameters );
            if( msg != null )
            {
                return msg;
            }
        }
        return "$" + key + "$";
    }

    public synchronized void addProvider( MessageProvider msgP )
    {
        if( msgP == null )
        {
            throw new NullPointerException( "MessageProvider cannot be null!" );
        }
        // The same provider may be added twice; it is then asked twice.
        provider.add( msgP );
    }

    public synchronized void removeProvider( MessageProvider msgP )
    {
        if( msgP == null )
        {
            throw new NullPointerException( "MessageProvider cannot be null!" );
        }
        // Removes only the first equal entry.
        provider.remove( msgP );
    }

    /**
     * Static synchronization ensures concurrent first calls create just one instance.
     */
    public static synchronized MsgAdmin getInstance()
    {

        if( instance == null )
        {
            instance = new MsgAdmin();
        }
        return instance;
    }

}
