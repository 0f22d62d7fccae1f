/*
 * Turns a JSON string of notification settings into search tokens: the keys of the active-states
 * map whose dispatcher map has at least one enabled dispatcher that counts as external.
 * Dispatchers registered for web notifications do not count, except the web dispatcher itself when
 * it is registered and the settings hold subscriptions. The names of web-notification dispatchers
 * are read from the plugin manager on first use and kept in static fields shared by every
 * instance. Only one tokenizing mode yields tokens; other modes, null input or JSON that fails to
 * parse give an empty set.
 */
package com.inet.notification.search;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationSettings;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Tokenizer for external dispatcher
 */
public class ExternalDispatcherTokenizer implements SearchTokenizer
{

    /**
     * Extension names of the dispatchers whose isForWebNotifications is true; assigned only while
     * still null, so it is filled once and reused.
     */
    private static Set<String> webNotificationDispatcherNames;

    /**
     * Set together with the name set; true when the web dispatcher's own name is among those
     * names.
     */
    private static boolean hasWebNotificationDispatcher;

    @Override
    public Set<String> tokens( @Nullable Object valueToTokenize, int extendedTokenizing )
    {
        if( valueToTokenize == null )
        {
            return Collections.emptySet();
        }

        // Only this mode produces tokens; every other value falls through to the empty set at the
        // end.
        if( extendedTokenizing == 3 )
        {
            Set<String> tokens = null;
            String json = (String)valueToTokenize;
            NotificationSettings settings;
            try
            {
                settings = new Json().fromJson( json, NotificationSettings.class );
            }
            catch( JsonException e )
            {
                // Unparsable JSON yields no tokens rather than an exception.
                return Collections.emptySet();
            }
            if( webNotificationDispatcherNames == null )
            {
                webNotificationDispatcherNames = ServerPluginManager.getInstance().get( NotificationDispatcher.class ).stream()
                        .filter( d -> d.isForWebNotifications() ).map( d -> d.getExtensionName() ).collect( Collectors.toSet() );
                hasWebNotificationDispatcher = webNotificationDispatcherNames.contains( "notificationdispatcher.web" );
            }
            for( Map.Entry<String, Map<String, Boolean>> entry : settings.getActiveStatesMap().entrySet() )
            {
                String activeState = entry.getKey();
                Map<String, Boolean> dispatchers = entry.getValue();
                // A state with no dispatcher map contributes nothing.
                if( dispatchers == null )
                {
                    continue;
                }
                for( Map.Entry<String, Boolean> dispatcher : dispatchers.entrySet() )
                {
                    // dispatchers for web notifications are skipped, except the web dispatcher if subscriptions exist
                    if( webNotificationDispatcherNames.contains( dispatcher.getKey() )
                            && ( !hasWebNotificationDispatcher || !"notificationdispatcher.web".equals( dispatcher.getKey() )
                                            || settings.getSubscriptions().isEmpty() ) )
                    {
                        // Example: state "X" maps "notificationdispatcher.web" to true; with no
                        // subscriptions that entry is skipped here, and with a subscription and
                        // the web dispatcher registered, "X" is added below.
                        continue;
                    }

                    if( !dispatcher.getValue() )
                    {
                        continue;// not active for this state
                    }

                    // Created on the first match; a HashSet keeps one entry per state even if
                    // several dispatchers match it.
                    if( tokens == null )
                    {
                        tokens = new HashSet<>();
                    }
                    tokens.add( activeState );
                }
            }
            if( tokens != null )
            {
                return tokens;
            }
        }
        return Collections.emptySet();
    }
}
