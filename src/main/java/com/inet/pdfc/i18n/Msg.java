package com.inet.pdfc.i18n;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * i18n message provider
 *
 */
@InternalApi
public class Msg
{

    /**
     * help command
     */
    public static final String CONSOLE_HELP = "ConsoleTool.Help";

    /**
     * help command
     */
    public static final String CONSOLE_HELP_COMMAND = "ConsoleTool.Help.Command";

    /** Label: does not exist */
    public static final String NOT_EXIST = "Error.DoesNotExist";

    /** Label: cannot read */
    public static final String NOT_READABLE = "Error.CannotRead";

    /** Label: not a diretory */
    public static final String NOT_DIRECTORY = "Error.NotDiretory";

    public static final String NAME_IS_NULL = "Error.NameIsNull";

    public static final String CONTENT_IS_NULL = "Error.ContentIsNull";

    public static final String IS_DIRECTORY = "Error.IsDiretory";

    public static final String MUST_BE_EQUAL_TYPES = "Error.ParametersMustBeEqualTypes";

    public static final String NO_DIFFERENCES_FOUND = "Status.NoDifferencesFound";

    public static final String DIFFERENCES_FOUND = "Status.DifferencesFound";

    public static final String MORE_DIFFERENCES = "Status.MoreDifferences";

    public static final String TOTAL_DIFFERENCES = "Status.TotalDifferences";

    public static final String WRONG_IMAGE_SIZE = "module.image.diff.WrongImageSize";

    public static final String RESULT_SUMMARY = "Status.ResultSummary";

    public static final String RESULT_SUMMARY_HEADER1 = "Status.ResultSummaryH1";

    public static final String RESULT_SUMMARY_HEADER2 = "Status.ResultSummaryH2";

    public static final String RESULT_SUMMARY_REMOVED = "Status.ResultSummaryRemoved";

    public static final String RESULT_SUMMARY_ADDED = "Status.ResultSummaryAdded";

    public static final String LICENSE_EXPIRED = "License.Expired";

    public static final String LICENSE_IS_TRIAL = "License.IsTrial";

    public static final String LICENSE_BETA_EXPIRED = "License.BetaExpired";

    public static final String LICENSE_NO_CONN_CONSOLE = "License.NoConnConsole";

    public static final String LICENSE_ACTIVATION_KEY = "License.ActivationKey";

    public static final String LICENSE_UID = "License.UID";

    public static final String LICENSE_INVALID = "License.Invalid";

    public static final String LICENSE_ACTIVATION_KEY_INVALID = "License.ActivationKeyInvalid";

    public static final String LICENSE_ACTIVATED = "License.Activated";

    public static final String LICENSE_NOT_SERVER = "License.NotServer";

    public static final String LICENSE_NOT_API = "License.NotAPI";

    public static final String LICENSE_NOT_COMMANDLINE = "License.NotCommandline";

    public static final String LICENSE_NOT_GUI = "License.NotGUI";

    /**
     * Concurrent map so plugins can register while other threads resolve messages; a later
     * registration under the same id replaces the earlier one.
     */
    private static Map<String, ResourceBundleProvider> bundleProviders = new ConcurrentHashMap<>();

    /**
     * A null id, or one with no registered provider, falls back to the default resource bundle, so
     * a wrong prefix never fails, it only searches the default texts.
     */
    private static I18nMessages findBundle( String pluginId )
    {
        if( pluginId != null )
        {
            ResourceBundleProvider provider = bundleProviders.get( pluginId );
            if( provider != null )
            {
                return provider.getBundle();
            }
        }
        // A new default I18nMessages is built on every fallback call rather than kept in a field.
        return new I18nMessages( "com.inet.pdfc.i18n.LanguageResources", Msg.class );
    }

    /**
     * Get the i18n message
     *
     * @param msgID message id
     * @return the i18n message
     */
    public static String getMsg( String msgID )
    {
        return getMsg( msgID, (Object[])null );
    }

    /**
     * Test if the message exist. You can specified the plugin reference by {@code getMsg("<pluginid>:<msgid>")}.
     *
     * @param msgID id of message like {@code getMsg(String, Object[]}.
     * @param locale locale used for test
     * @return true, if and only if the message exist.
     */
    public static boolean hasMsg( @Nonnull String msgID, @Nonnull Locale locale )
    {
        String bundleName = null;
        // Only the first ':' splits, so "a:b:c" looks up "b:c" in plugin "a". A leading ':' (index
        // 0) is not a prefix and the whole id, colon included, is searched in the default bundle.
        int separiorIndex = msgID.indexOf( ':' );
        if( separiorIndex > 0 )
        {
            // the first part of msgID is the plugin id that defines were to search for a message.
            bundleName = msgID.substring( 0, separiorIndex );
            msgID = msgID.substring( separiorIndex + 1 );
        }
        return findBundle( bundleName ).hasMsg( msgID, locale );
    }

    /**
     * Test if the message exist. You can specified the plugin reference by {@code getMsg("<pluginid>:<msgid>")}.
     *
     * @param msgID id of message like {@code getMsg(String, Object[]}.
     * @return true, if and only if the message exist.
     */
    public static boolean hasMsg( @Nonnull String msgID )
    {
        // Uses the locale bound to the current thread, so results depend on which request thread
        // calls this.
        return hasMsg( msgID, ClientLocale.getThreadLocale() );
    }

    /**
     * Get the i18n message filled with the parameter {@code msgParameter}. You can specified the plugin reference by
     * {@code getMsg("<pluginid>:<msgid>")}.
     *
     * @param msgID message id
     * @param msgParameter the message parameters, or {@code <locale>,<message parameters>}
     * @return the i18n message
     */
    public static @Nonnull String getMsg( String msgID, Object... msgParameter )
    {
        String bundleName = null;
        // Same prefix rule as hasMsg: the part before the first ':' picks the plugin bundle,
        // provided it is not empty.
        int separiorIndex = msgID.indexOf( ':' );
        if( separiorIndex > 0 )
        {
            // the first part of msgID is the plugin id that defines were to search for a message.
            bundleName = msgID.substring( 0, separiorIndex );
            msgID = msgID.substring( separiorIndex + 1 );
        }
        I18nMessages messages = findBundle( bundleName );
        // Reached by getMsg(String), which passes a null array; this path uses the bundle's own
        // locale choice instead of the thread locale.
        if( msgParameter == null )
        {
            return messages.getMsg( msgID, new Object[0] );
        }
        Locale locale = ClientLocale.getThreadLocale();
        // A leading Locale argument overrides the thread locale and is stripped, so
        // {Locale.GERMAN, 5} formats with the single parameter 5 in German.
        if( msgParameter.length > 0 && msgParameter[0] instanceof Locale )
        {
            locale = (Locale)msgParameter[0];
            // Looks up the same bundle name again, so the result equals the bundle already held.
            messages = findBundle( bundleName );
            Object[] newparam = new Object[msgParameter.length - 1];
            System.arraycopy( msgParameter, 1, newparam, 0, newparam.length );
            msgParameter = newparam;
        }
        return messages.getMsg( locale, msgID, msgParameter );
    }

    /**
     * Add the internationalized bundle provider for a plugin id that can be specified by {@code getMsg("<pluginid>:<msgid>")}.
     *
     * @param pluginID the plugin ID
     * @param bundleProvider the i18n message bundle
     */
    public static void addPluginBundle( String pluginID, ResourceBundleProvider bundleProvider )
    {
        // The id is used as-is; it must equal the text before ':' in message ids to be found.
        bundleProviders.put( pluginID, bundleProvider );
    }

    /**
     * A adapter to adapt I18nMessages for Msg.
     */
    @InternalApi
    public interface ResourceBundleProvider
    {
        /**
         * Get the bundle
         *
         * @return the bundle
         */
        I18nMessages getBundle();
    }
}
