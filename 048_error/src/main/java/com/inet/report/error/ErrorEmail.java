/*
 * Builds one HTML error mail. The subject holds the product name, error code and occurrence count.
 * The body fills the placeholders of a template with the encoded error text, the user, the
 * properties and server details, and the recipients come from errorhandler.to. The host name,
 * version and application name are fixed once when the class loads, while the other static values
 * follow the configuration. Sending goes to the regular mail server first; if the failure has an
 * IOException cause and the fallback is enabled, a per-thread flag switches the EHLO name and the
 * mail goes through a fallback profile or the fallback server settings.
 */
package com.inet.report.error;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailEncryption;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.persistence.Persistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.report.error.structure.FallbackMailStructureProvider;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ErrorEmail extends BaseEmail {

    /**
     * Log file shown for {ServerLog}. A value that StringFunctions.isEmpty reports as empty is
     * stored inside parentheses, so an empty string becomes "()" rather than an empty placeholder.
     */
    private static final ConfigValue<String> logFile = new ConfigValue<String>( ConfigKey.LOG_FILE ) {

        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException {
            if( !StringFunctions.isEmpty( strValue ) ) {
                super.setValue( strValue );
            } else {
                super.setValue( "(" + strValue + ")" );
            }
        };
    };

    /**
     * Recipient list from errorhandler.to; each string value is turned into an address array by
     * getAddresses, which reports problems through the plugin logger.
     */
    private static final ConfigValue<InternetAddress[]> recipients = new ConfigValue<InternetAddress[]>(
        ErrorHandlerServerPlugin.KEY_TO ) {

        protected InternetAddress[] parseRecipients( @Nonnull String strValue ) throws IllegalArgumentException {
            final Logger logger = ErrorHandlerServerPlugin.logger;
            return getAddresses( strValue, logger );
        };

        @Override
        protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException {
            return parseRecipients( strValue );
        };
    };

    /**
     * true while the fallback mail settings are used (regardless of whether the nested mail profile is used).
     */
    private final ThreadLocal<@Nonnull Boolean> fallbackActive = ThreadLocal.withInitial( () -> Boolean.FALSE );

    /**
     * HTML-encoded canonical local host name, or an empty string if the lookup threw; it is used
     * in the body only when no server URL is configured.
     */
    private static final String hostName;

    private static final String version;

    private static final String applicationName;

    /**
     * Product name for the subject and {ApplicationName}; an empty configured value is replaced by
     * the application name from ApplicationDescription before it is stored.
     */
    private static final ConfigValue<String> productName = new ConfigValue<String>( ConfigKey.PRODUCT_NAME ) {

        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException {
            if( StringFunctions.isEmpty( strValue ) ) {
                strValue = ApplicationDescription.get().getApplicationName();
            }
            super.setValue( strValue );
        }
    };

    private static final ConfigValue<String> serverUrl = new ConfigValue<>( ConfigKey.SERVER_URL );

    static {
        String hostname;
        try {
            // Any Throwable from the lookup is caught, not just checked exceptions, so a host name
            // problem cannot make class loading fail; the error is logged and the name stays
            // empty.
            hostname = NetworkFunctions.getCanonicalLocalHostName();
        } catch( Throwable e ) {
            hostname = "";
            ErrorHandlerServerPlugin.logger.error( e );
        }
        hostName = StringFunctions.encodeHTML( hostname );

        ApplicationDescription applicationDescription = ApplicationDescription.get();
        version = applicationDescription.getVersion().toString();
        applicationName = applicationDescription.getApplicationName();
    }

    private final int errorCode;

    private final int occurrences;

    @Nonnull
    private String module;

    /**
     * The logged message object; a Throwable is rendered as the prefix plus its stack trace,
     * anything else as the prefix plus its string form.
     */
    private final Object source;

    @Nullable
    private final Map<@Nonnull String, @Nonnull String> properties;

    private final String userName;

    private String prefix;

    /**
     * Constructor
     *
     * @param errorCode the error code
     * @param occurrences number of occurrences of this error
     * @param module name of the module that created the error
     * @param prefix informational text
     * @param obj the error object
     * @param properties a custom list of properties.
     * @param currentUser label of the current session user for the email
     */
    ErrorEmail( int errorCode, int occurrences, @Nonnull String module, @Nonnull String prefix, Object obj, @Nullable Map<@Nonnull String, @Nonnull String> properties, @Nonnull String currentUser ) {
        this.errorCode = errorCode;
        this.occurrences = occurrences;
        this.module = module;
        this.prefix = prefix;
        this.source = obj;
        this.properties = properties;
        this.userName = currentUser;
    }

    @Override
    protected String getSubject() {
        // Example: product name "Reports", code 1004 and 3 occurrences give "Reports error: #1004
        // (3)".
        return productName.get() + " error: #" + errorCode + " (" + occurrences + ")";
    }

    @Override
    protected InternetAddress[] getTo() {
        return recipients.get();
    }

    private InputStream openTemplate() {
        // A template stored in persistence under error/ErrorEmail.html takes precedence; the
        // bundled resource next to this class is used only when it gives no stream.
        InputStream is = Persistence.getInstance().resolve( "error/ErrorEmail.html" ).getInputStream();
        if( is != null ) {
            return is;
        }

        String lang = "ErrorEmail.html";
        // Only a default locale whose language is "de" selects the German bundled template; every
        // other locale gets the English one.
        if( "de".equals( Locale.getDefault().getLanguage() ) ) {
            lang = "ErrorEmail_de.html";
        }
        return ErrorEmail.class.getResourceAsStream( lang );
    }

    @Override
    protected String getMessage() throws MessagingException {
        try {
            InputStream is = openTemplate();
            String message = IOFunctions.readString( is, StandardCharsets.UTF_8 );
            is.close();

            // The configured server URL fills {hostname}; when it is empty, the host name encoded
            // at class loading is used instead.
            String url = serverUrl.get();
            if( StringFunctions.isEmpty( url ) ) {
                // Fallback to the host name.
                url = hostName;
            }

            // Each placeholder is replaced everywhere it occurs. Code, version, user name and
            // module are HTML-encoded here, the properties table and the error text are encoded by
            // their helpers, and the application name is URL-encoded for {ApplicationNameUrl}. The
            // product name, the host or URL and the log file go in as they are.
            return message.replace( "{code}", Integer.toString( errorCode ) ).replace( "{version}", StringFunctions.encodeHTML( version ) ).replace( "{UserName}", StringFunctions.encodeHTML( userName ) ).replace( "{UserProperties}", userPropertiesHtml() ).replace( "{module}", StringFunctions.encodeHTML( String.valueOf( module ) ) ).replace( "{error}", errorHtml() ).replace( "{ApplicationName}", productName.get() ).replace( "{ApplicationNameUrl}", EncodingFunctions.encodeUrlParameter( applicationName ) ).replace( "{hostname}", url ).replace( "{ServerLog}", logFile.get() );
        } catch( IOException e ) {
            // The IOException is wrapped into the declared MessagingException, keeping the
            // original as its cause.
            throw (MessagingException)new MessagingException( e.getMessage() ).initCause( e );
        }
    }

    private @Nonnull String userPropertiesHtml() {
        // With no properties, the placeholder gets the encoded text "<not available>" instead of a
        // table.
        if( properties == null || properties.isEmpty() ) {
            return StringFunctions.encodeHTML( "<not available>" );
        }
        final Set<Map.Entry<String, String>> entrySet = properties.entrySet();

        final StringBuilder builder = new StringBuilder();
        builder.append( "<table>" );
        builder.append( "<tr><th>key</th><th>value<th></tr>\n" );
        // One row per entry, in the map's iteration order, which is insertion order for the
        // LinkedHashMap the appender builds; String.valueOf turns a null key or value into "null"
        // before encoding.
        for( Map.Entry<String, String> e : entrySet ) {
            final String key = StringFunctions.encodeHTML( String.valueOf( e.getKey() ) );
            builder.append( "<tr><td>" ).append( key );

            final String value = StringFunctions.encodeHTML( String.valueOf( e.getValue() ) );
            builder.append( "</td><td>" ).append( value ).append( "</col></tr>" );
        }
        builder.append( "</table>\n" );
        return builder.toString();
    }

    private @Nonnull String errorHtml() {
        String mailContent;
        // A Throwable is written as the prefix directly followed by its full stack trace; any
        // other object, including null, is appended to the prefix by string concatenation, so null
        // shows as "null".
        if( source instanceof Throwable ) {
            StringWriter sw = new StringWriter();
            sw.write( prefix );
            ((Throwable)source).printStackTrace( new PrintWriter( sw ) );
            mailContent = sw.toString();
        } else {
            mailContent = prefix + source;
        }
        // The combined text is encoded as a whole, so markup inside exception messages or stack
        // traces shows up as plain text in the mail.
        mailContent = StringFunctions.encodeHTML( mailContent );
        return mailContent;
    }

    @Override
    protected @Nonnull Logger getLogger() {
        return ErrorHandlerServerPlugin.logger;
    }

    @Override
    protected String getEHLOServerName() {
        // While this thread sends through the fallback, the EHLO name comes from SERVER_NAME, or
        // from the public domain when the fallback public-domain option is on; otherwise the base
        // class decides.
        if( fallbackActive.get().booleanValue() ) {
            String value = SERVER_NAME.get();
            if( MailSettings.usePublicDomain.get() ) {
                value = CoreSystemStructureProvider.getPublicDomain();
            }
            return value;
        } else {
            return super.getEHLOServerName();
        }
    }

    @Override
    protected Object send( String host, String port, String pop3host, String pop3port, MailAuthenticationMethod authMethod, MailEncryption encryption, String user, String password, InternetAddress from ) throws MessagingException {
        try {
            return super.send( host, port, pop3host, pop3port, authMethod, encryption, user, password, from );
        } catch( Exception e ) {
            // Only a failure whose cause is an IOException triggers the fallback, and only when
            // the fallback is enabled; any other exception, or a disabled fallback, is rethrown
            // unchanged.
            if( e.getCause() instanceof IOException && MailSettings.fallbackEnabled.get().booleanValue() ) {
                LogManager.getConfigLogger().info( "Mail server not available, trying fallback mail server." );
                // The flag is set before either fallback send, so getEHLOServerName returns the
                // fallback name for calls on this thread during that send.
                fallbackActive.set( Boolean.TRUE );

                // A fallback profile name that resolves to a profile wins; otherwise the separate
                // fallback host, ports, authentication, encryption and credentials are used with
                // the original sender.
                final MailProfile profile = MailProfile.getProfile( MailSettings.fallbackProfileName.get() );
                if( profile != null ) {
                    // store the updated value into the config
                    Consumer<String> consumer = s -> {
                        ConfigurationManager.getInstance().getCurrent().put( MailSettings.fallbackRecipient.getConfigKey(), s );
                    };
                    super.send( from, profile, MailSettings.fallbackSender.get(), MailSettings.fallbackRecipient.get(), consumer );
                } else {
                    super.send(
                        MailSettings.fallbackHost.get(),
                        MailSettings.fallbackPort.get().toString(),
                        MailSettings.fallbackPop3Host.get(),
                        MailSettings.fallbackPop3Port.get().toString(),
                        MailSettings.fallbackAuthMethod.get(),
                        MailSettings.fallbackEncryption.get(),
                        MailSettings.fallbackUserName.get(),
                        MailSettings.fallbackPassword.get(),
                        from );
                    // Both fallback paths end by returning null; an exception from the fallback
                    // send reaches the caller after the flag is cleared.
                    return null;
                }
            } else {
                throw e;
            }
        } finally {
            // Clearing the flag in finally keeps it from carrying over to later sends on the same
            // thread, whether this send succeeded, fell back or threw.
            fallbackActive.remove();
        }
        return null;
    }

    /**
     * Configuration values of the fallback mail server
     */
    private class MailSettings {

        protected static final ConfigValue<Boolean> fallbackEnabled = new ConfigValue<>( FallbackMailStructureProvider.KEY_FALLBACK_ENABLED );

        protected static final ConfigValue<String> fallbackProfileName = new ConfigValue<String>( FallbackMailStructureProvider.KEY_FALLBACK_PROFILE );

        protected static final ConfigValue<String> fallbackHost = new ConfigValue<String>( FallbackMailStructureProvider.KEY_FALLBACK_HOST );

        protected static final ConfigValue<Integer> fallbackPort = new ConfigValue<Integer>( FallbackMailStructureProvider.KEY_FALLBACK_PORT );

        protected static final ConfigValue<String> fallbackPop3Host = new ConfigValue<String>( FallbackMailStructureProvider.KEY_FALLBACK_POP3_HOST );

        protected static final ConfigValue<Integer> fallbackPop3Port = new ConfigValue<Integer>( FallbackMailStructureProvider.KEY_FALLBACK_POP3_PORT );

        /**
         * The stored value is first converted to an Integer by the base ConfigValue and then
         * mapped to an authentication method by that id.
         */
        protected static final ConfigValue<MailAuthenticationMethod> fallbackAuthMethod = new ConfigValue<MailAuthenticationMethod>( FallbackMailStructureProvider.KEY_FALLBACK_AUTH_METHOD ) {

            protected MailAuthenticationMethod parseAuthMethod( @Nonnull String value ) throws IllegalArgumentException {
                return MailAuthenticationMethod.fromID( (Integer)super.convert( value ) );
            }

            @Override
            protected Object convert( @Nonnull String value ) throws IllegalArgumentException {
                return parseAuthMethod( value );
            };
        };

        protected static final ConfigValue<String> fallbackUserName = new ConfigValue<String>( FallbackMailStructureProvider.KEY_FALLBACK_USER );

        protected static final ConfigValue<MailEncryption> fallbackEncryption = new ConfigValue<MailEncryption>( FallbackMailStructureProvider.KEY_FALLBACK_ENCRYPTION ) {

            protected MailEncryption parseEncryption( @Nonnull String value ) throws IllegalArgumentException {
                return MailEncryption.valueOfImpl( value );
            }

            @Override
            protected Object convert( @Nonnull String value ) throws IllegalArgumentException {
                return parseEncryption( value );
            };
        };

        /**
         * The stored password is encrypted and is decrypted when its string value is converted.
         */
        protected static final ConfigValue<String> fallbackPassword = new ConfigValue<String>( FallbackMailStructureProvider.KEY_FALLBACK_PASSWORD ) {

            protected String decryptPassword( @Nonnull String password ) throws IllegalArgumentException {
                return Encryption.decrypt( password );
            };

            @Override
            protected Object convert( @Nonnull String password ) throws IllegalArgumentException {
                return decryptPassword( password );
            }
        };

        /**
         * Only the first address of the configured sender is used; a value that gives no addresses
         * yields null.
         */
        protected static final ConfigValue<InternetAddress> fallbackSender = new ConfigValue<InternetAddress>( FallbackMailStructureProvider.KEY_FALLBACK_SENDER ) {

            protected InternetAddress parseSender( @Nonnull String value ) throws IllegalArgumentException {
                final InternetAddress[] addresses = getAddresses( value, LogManager.getConfigLogger() );
                if( addresses != null && addresses.length > 0 ) {
                    return addresses[0];
                }
                return null;
            };

            @Override
            protected Object convert( @Nonnull String value ) throws IllegalArgumentException {
                return parseSender( value );
            }
        };

        private static final ConfigValue<Boolean> usePublicDomain = new ConfigValue<>( FallbackMailStructureProvider.KEY_FALLBACK_PUBLIC_DOMAIN );

        /**
         * Passed to the profile send, and updated in the configuration through the consumer there.
         */
        private static final ConfigValue<String> fallbackRecipient = new ConfigValue<>( FallbackMailStructureProvider.KEY_FALLBACK_RECIPIENT );
    }
}
