/*
 * Builds the admin configuration page for a fallback mail server that the error handler uses, and
 * runs a test e-mail against it. The settings framework calls the add* methods with a category or
 * property group name: property groups are declared first, conditions then drive visibility,
 * enabling and automatic value changes, and properties fill each group. validate checks the sender
 * address and the OAuth pairing, action sends the test message through MailServerProbe, and save
 * handles keys that need special storage. All methods read and write through the
 * ConfigStructureSettings they are given, and the static ConfigKey fields tie those calls
 * together; the one exception is the refresh-token callback, which writes to the current
 * configuration directly.
 */
package com.inet.report.error.structure;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailEncryption;
import com.inet.mail.api.MailServerProbe;
import com.inet.mail.api.MailServerProbeResult;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.oauth.connection.api.config.OAuthConnectionTokenConfigProperty;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.report.error.ErrorHandlerServerPlugin;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each public ConfigKey below is shared by the condition, property, validation, action and save
 * steps, so a key renamed here must also be renamed in the string literals in save, which match
 * the same key names by text.
 */
public class FallbackMailStructure extends AbstractStructureProvider
{

    /**
     * Master switch for the fallback mail settings; addConditionsTo shows the security, sender,
     * settings and additional groups only while this is true.
     */
    public static final ConfigKey MAIL_ACTIVATED = new ConfigKey( "fallback.mail.activated", "false", Boolean.class );

    /**
     * An empty value means a manually configured SMTP server; any other value is the name of a
     * MailProfile whose OAuth provider and scopes apply.
     */
    @Nonnull
    public static final ConfigKey SMTP_PROVIDER  = new ConfigKey( "fallback.mail.smtp.provider", "", String.class );

    /**
     * OAuth refresh token for the chosen profile; validate requires it whenever a provider is set,
     * and save clears it together with the provider.
     */
    public static final ConfigKey SMTP_REFRESH_TOKEN = new ConfigKey( "fallback.mail.smtp.refresh.token", "", String.class );

    public static final ConfigKey SMTP_HOST = new ConfigKey( "fallback.mail.smtphost", "", String.class );

    /**
     * Stored as a string in conditions and compared against "25" and "465", which is how the
     * automatic switch between the plain and SSL ports recognises an untouched default.
     */
    public static final ConfigKey SMTP_PORT = new ConfigKey( "fallback.mail.smtpport", "25", Integer.class );

    public static final ConfigKey POP3_HOST = new ConfigKey( "fallback.mail.pop3host", "", String.class );

    public static final ConfigKey POP3_PORT = new ConfigKey( "fallback.mail.pop3port", "110", Integer.class );

    public static final ConfigKey MAIL_USER = new ConfigKey( "fallback.mail.user", "", String.class );

    /**
     * Kept encrypted in the configuration: save encrypts it, addPropertiesTo decrypts it for
     * display, and action decrypts it again only when it was left unchanged.
     */
    public static final ConfigKey MAIL_PASSWORD = new ConfigKey( "fallback.mail.password", "", String.class );

    public static final ConfigKey MAIL_SENDER = new ConfigKey( "fallback.mail.sender", "", String.class );

    /**
     * Numeric id from 0 to 3, matching the select built in the security group: 0 none, 1 SMTP, 2
     * POP3, 3 POP3 and SMTP; action turns it into a MailAuthenticationMethod with fromID.
     */
    public static final ConfigKey MAIL_AUTHENTICATION = new ConfigKey( "fallback.mail.authentication", "0", Integer.class );

    /**
     * Holds the name() of a MailEncryption constant, so action can read it back with
     * MailEncryption.valueOf.
     */
    public static final ConfigKey MAIL_ENCRYPTION = new ConfigKey( "fallback.mail.encryption", "NONE", String.class );

    /**
     * Select between "false" (EHLO with the host from the server URL) and "true" (EHLO with the
     * public domain), as labelled in the additional group.
     */
    public static final ConfigKey PUBLIC_EHLO = new ConfigKey( "fallback.mail.publicehlo", "false", Boolean.class );

    /**
     * Reads the configured server URL and converts it to just its host, so serverHost.get()
     * returns the host rather than the whole URL; the additional group uses it in the EHLO option
     * labels.
     */
    protected static final ConfigValue<String> serverHost = new ConfigValue<>( ConfigKey.SERVER_URL )
    {
        protected String extractHost( @Nonnull String serverUrl ) throws IllegalArgumentException
        {
            try
            {
                return new URL( serverUrl ).getHost();
            }
            catch( MalformedURLException e )
            {
                // A value that java.net.URL cannot parse yields an empty host, which getHostName
                // in the additional group turns into the "not available" text instead of an empty
                // label.
                return "";
            }
        }

        @Override
        protected Object convert( @Nonnull String simpleValue ) throws IllegalArgumentException
        {
            // Every raw SERVER_URL value is passed through extractHost, so the value seen by
            // callers is already the host.
            return extractHost( simpleValue );
        }
    };

    /**
     * Groups and categories come from elsewhere; this provider only adds content to the existing
     * "category.errorhandler" category, so both methods add nothing.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean forPath, @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories,
                                 @Nonnull String group,
                                 boolean forPath,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    @Override
    public URL getCategoryIcon( @Nonnull String category )
    {
        return null;
    }

    /**
     * Only the error handler category gets groups here; the numbers 150 to 600 are the order
     * values given to each group.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups,
                                     @Nonnull String category,
                                     boolean forPath,
                                     @Nonnull ConfigStructureSettings configStructureSettings )
    {
        switch( category )
        {
            case "category.errorhandler" :
            {
                // The general group is created without a translated title, unlike the other four,
                // and holds only the activation switch.
                propertyGroups.add( new ConfigPropertyGroup( 150, "fallback.mail.propgroup.general" ) );
                propertyGroups.add( new ConfigPropertyGroup( 300, "fallback.mail.propgroup.settings",
                                                             translate( configStructureSettings, "fallback.mail.propgroup.settings" ) ) );
                propertyGroups.add(
                                    new ConfigPropertyGroup( 400, "fallback.mail.propgroup.security",
                                                             translate( configStructureSettings, "fallback.mail.propgroup.security" ) ) );
                // The additional EHLO group is only declared when the structure is built for a
                // path, whereas its conditions and properties are still handled for any caller
                // that asks for it by name.
                if( forPath )
                {
                    propertyGroups.add(
                                        new ConfigPropertyGroup( 500, "fallback.mail.propgroup.additional",
                                                                 translate( configStructureSettings, "fallback.mail.propgroup.additional" ) ) );
                }
                // The test-email action is attached to the sender group; clicking it reaches
                // action with the id "fallback.mail.action.testemail".
                propertyGroups.add(
                                    new ConfigPropertyGroup( 600, "fallback.mail.propgroup.sender",
                                                             translate( configStructureSettings, "fallback.mail.propgroup.sender" ),
                                                             new ConfigAction( "fallback.mail.action.testemail",
                                                                               translate( configStructureSettings,
                                                                                          "fallback.mail.action.testemail" ) ) ) );

            }
        }
    }

    /**
     * Produces declarative rules the settings page evaluates on the client: enable rules,
     * visibility rules, and setValue rules that fill hidden fields or correct the port while the
     * user edits.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditionActions,
                                 @Nonnull String category,
                                 boolean forPath,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
        switch( category )
        {
            case "category.errorhandler" :
            {
                ConditionGenerator codeGen = new ConditionGenerator();
                // Tied to the error handler's own activation key rather than MAIL_ACTIVATED, so
                // every fallback group is disabled while the error handler itself is off.
                ConfigCondition fallbackMailActiveCondition =
                                                            codeGen.createCondition().property( ErrorHandlerServerPlugin.KEY_ACTIVATED ).equals().value( Boolean.TRUE );
                conditionActions.add( codeGen.enableActionFor( fallbackMailActiveCondition, "fallback.mail.propgroup.general" ) );
                conditionActions.add( codeGen.enableActionFor( fallbackMailActiveCondition, "fallback.mail.propgroup.security" ) );
                conditionActions.add( codeGen.enableActionFor( fallbackMailActiveCondition, "fallback.mail.propgroup.sender" ) );
                conditionActions.add( codeGen.enableActionFor( fallbackMailActiveCondition, "fallback.mail.propgroup.settings" ) );
                conditionActions.add( codeGen.enableActionFor( fallbackMailActiveCondition, "fallback.mail.propgroup.additional" ) );

                // The general group is left out of these visibility rules so the MAIL_ACTIVATED
                // switch inside it stays reachable while the rest is hidden.
                ConfigCondition fallbackMailActivableCondition =
                                                               codeGen.createCondition().property( MAIL_ACTIVATED ).equals().value( Boolean.TRUE );
                conditionActions.add( codeGen.visibleActionFor( fallbackMailActivableCondition, "fallback.mail.propgroup.security" ) );
                conditionActions.add( codeGen.visibleActionFor( fallbackMailActivableCondition, "fallback.mail.propgroup.sender" ) );
                conditionActions.add( codeGen.visibleActionFor( fallbackMailActivableCondition, "fallback.mail.propgroup.settings" ) );
                conditionActions.add( codeGen.visibleActionFor( fallbackMailActivableCondition, "fallback.mail.propgroup.additional" ) );

                // The provider rules exist only when at least one MailProfile is available; with
                // none, SMTP_PROVIDER is never offered and host, port and security stay governed
                // by the rules above alone.
                List<MailProfile> profiles = MailProfile.getAvailableProfiles();
                if( profiles.size() > 0 )
                {
                    ConfigCondition fallbackMailCustomProfileActivableCondition =
                                                                                codeGen.createCondition().property( SMTP_PROVIDER ).equals().value( "" );
                    conditionActions.add( codeGen.visibleActionFor( fallbackMailCustomProfileActivableCondition, SMTP_HOST ) );
                    conditionActions.add( codeGen.visibleActionFor( fallbackMailCustomProfileActivableCondition, SMTP_PORT ) );
                    // Security is shown only for a custom server and with mail activated, because
                    // choosing a profile replaces user, password and encryption with OAuth; the
                    // and() is needed since this rule would otherwise override the MAIL_ACTIVATED
                    // rule for the same group.
                    conditionActions.add( codeGen.visibleActionFor( fallbackMailCustomProfileActivableCondition.and( fallbackMailActivableCondition ),
                                                                    "fallback.mail.propgroup.security" ) );

                    // Negation of the custom-server condition, so exactly one of the two rule sets
                    // applies for any provider value.
                    ConfigCondition fallbackMailProfileActivableCondition = codeGen.createCondition().not( fallbackMailCustomProfileActivableCondition );
                    conditionActions.add( codeGen.visibleActionFor( fallbackMailProfileActivableCondition, SMTP_REFRESH_TOKEN ) );
                    // Targets the label key used for the redirect-URL warning; addPropertiesTo
                    // always registers that key, either as the danger label or as a hidden field.
                    conditionActions.add( codeGen.visibleActionFor( fallbackMailProfileActivableCondition, "fallback.mail.error.badPublicUrl" ) );

                    // For each profile, selecting it copies its SMTP scopes and OAuth provider
                    // into the two hidden fields, which the OAuth token property reads through its
                    // connectionProvider map.
                    for( MailProfile profile : profiles )
                    {
                        ConfigCondition profileActive = codeGen.createCondition().property( SMTP_PROVIDER ).equals().value( profile.getName() );
                        conditionActions.add( codeGen.setValueActionFor( profileActive, "fallback.mail.profile.scope", profile.getSmtpScopes() ) );
                        conditionActions.add( codeGen.setValueActionFor( profileActive, "fallback.mail.profile.provider", profile.getOauthProvider() ) );
                    }
                    // Switching back to a custom server blanks both hidden fields so no profile's
                    // scope or provider is left behind.
                    conditionActions.add( codeGen.setValueActionFor( fallbackMailCustomProfileActivableCondition, "fallback.mail.profile.scope", "" ) );
                    conditionActions.add(
                                          codeGen.setValueActionFor( fallbackMailCustomProfileActivableCondition, "fallback.mail.profile.provider",
                                                                     "" ) );
                }

                // POP3 host and port are only shown for authentication ids "2" and "3", the two
                // choices that involve POP3.
                ConfigCondition shouldShowPOP3Props = codeGen.createCondition()
                                                             .or( codeGen.createCondition().property( MAIL_AUTHENTICATION ).equals().value( "2" ),
                                                                  codeGen.createCondition().property( MAIL_AUTHENTICATION ).equals().value( "3" ) );
                conditionActions.add( codeGen.visibleActionFor( shouldShowPOP3Props, POP3_HOST ) );
                conditionActions.add( codeGen.visibleActionFor( shouldShowPOP3Props, POP3_PORT ) );
                // User and password appear for every authentication choice except "0" (none).
                ConfigCondition shouldShowMailProps =
                                                    codeGen.createCondition().not( codeGen.createCondition().property( MAIL_AUTHENTICATION ).equals().value( "0" ) );
                conditionActions.add( codeGen.visibleActionFor( shouldShowMailProps, MAIL_USER ) );
                conditionActions.add( codeGen.visibleActionFor( shouldShowMailProps, MAIL_PASSWORD ) );
                // Choosing SSL while the port is still the plain default 25 will switch it to 465;
                // any other port number is left as the user typed it.
                ConfigCondition shouldActivateSSLPORT =
                                                      codeGen.createCondition()
                                                             .and( codeGen.createCondition()
                                                                          .property( MAIL_ENCRYPTION )
                                                                          .equals()
                                                                          .value( MailEncryption.SSL.name() ),
                                                                   codeGen.createCondition()
                                                                          .property( SMTP_PORT )
                                                                          .equals()
                                                                          .value( "25" ) );
                // Choosing STARTTLS or NONE while the port is 465 switches it back to 25, so
                // toggling encryption moves between the two standard ports without touching custom
                // ones.
                ConfigCondition shouldActivateNOSSLPORT =
                                                        codeGen.createCondition()
                                                               .and(
                                                                     codeGen.createCondition()
                                                                            .or( codeGen.createCondition()
                                                                                        .property( MAIL_ENCRYPTION )
                                                                                        .equals()
                                                                                        .value( MailEncryption.STARTTLS.name() ),
                                                                                 codeGen.createCondition()
                                                                                        .property( MAIL_ENCRYPTION )
                                                                                        .equals()
                                                                                        .value( MailEncryption.NONE.name() ) ),
                                                                     codeGen.createCondition().property( SMTP_PORT ).equals().value( "465" ) );
                conditionActions.add( codeGen.setValueActionFor( shouldActivateSSLPORT, SMTP_PORT, "465" ) );
                conditionActions.add( codeGen.setValueActionFor( shouldActivateNOSSLPORT, SMTP_PORT, "25" ) );
            }
        }
    }

    /**
     * Fills one property group at a time; the group names must match those declared in
     * addPropertyGroupsTo and targeted in addConditionsTo.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties,
                                 @Nonnull String propertyGroup,
                                 boolean forPath,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
        switch( propertyGroup )
        {
            case "fallback.mail.propgroup.general" :
            {
                addTo( properties, MAIL_ACTIVATED, configStructureSettings );
                break;
            }
            case "fallback.mail.propgroup.settings" :
            {
                // The OAuth profile selection is only offered when XOAUTH2 is enabled and at least
                // one profile exists; otherwise the group holds just host, port and sender.
                if( MailProfile.XOAUTH2 )
                {
                    List<MailProfile> profiles = MailProfile.getAvailableProfiles();
                    if( profiles.size() > 0 )
                    {
                        // Hidden fields that receive the chosen profile's scope and provider from
                        // the setValue rules in addConditionsTo.
                        addTo( properties, "fallback.mail.profile.scope", "Hidden", configStructureSettings );
                        addTo( properties, "fallback.mail.profile.provider", "Hidden", configStructureSettings );
                        ArrayList<LocalizedKey> keys = new ArrayList<>();
                        // The first select entry has the empty key, which stands for the custom
                        // mail server and is what the conditions test SMTP_PROVIDER against.
                        keys.add( new LocalizedKey( "", translate( configStructureSettings, "fallback.mail.customMailServer" ) ) );
                        for( MailProfile profile : profiles )
                        {
                            keys.add( new LocalizedKey( profile.getName(), profile.getDisplayName() ) );
                        }
                        addSelectTo( properties, SMTP_PROVIDER, configStructureSettings, keys );

                        // The port comes from the request that is building the page, so this code
                        // needs an HTTP request bound to the current session; requireNonNull
                        // throws a NullPointerException when there is none.
                        HttpServletRequest req = SessionStore.getHttpServletRequest();
                        Objects.requireNonNull( req );
                        final String port = ProxyHttpServletRequest.getHttpServerPort( req ).toString();
                        String redirectUrl = OauthAccessTokenManager.getRedirectUrl();
                        // keep only scheme, host and port of the redirect URL
                        int hostEnd = redirectUrl.indexOf( '/', redirectUrl.indexOf( "://" ) + "://".length() );
                        if( hostEnd > 0 )
                        {
                            redirectUrl = redirectUrl.substring( 0, hostEnd );
                        }
                        if( !port.equalsIgnoreCase( redirectUrl ) )
                        {
                            // The danger label is built with the trimmed redirect URL as its
                            // translation argument.
                            properties.add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.danger ), 204,
                                                                           "fallback.mail.error.badPublicUrl", "",
                                                                           translate( configStructureSettings, "fallback.mail.error.badPublicUrl",
                                                                                      redirectUrl ) ) );
                        }
                        else
                        {
                            // Registering the same key as a hidden field keeps it present in both
                            // branches, so the visibility rule from addConditionsTo always has a
                            // property to act on.
                            addTo( properties, "fallback.mail.error.badPublicUrl", "Hidden", configStructureSettings );
                        }
                        // Maps the names the OAuth token property expects to the hidden field keys
                        // holding the current profile's provider and scope.
                        Map<String, String> connectionProvider = new HashMap<>();
                        connectionProvider.put( "provider", "fallback.mail.profile.provider" );
                        connectionProvider.put( "scope", "fallback.mail.profile.scope" );

                        // the stored refresh token is never sent to the client, only a mask
                        String refreshToken = configStructureSettings.getValue( SMTP_REFRESH_TOKEN );
                        properties.add( new OAuthConnectionTokenConfigProperty( 205, SMTP_REFRESH_TOKEN.getKey(),
                                                                                StringFunctions.isEmpty( refreshToken ) ? "" : "xxxxxx", connectionProvider ) );

                        String provider = configStructureSettings.getValue( SMTP_PROVIDER );
                        refreshToken = configStructureSettings.getValue( SMTP_REFRESH_TOKEN );
                        // A token refresh is only attempted when both a provider and a stored
                        // token exist and the provider name resolves to a known profile.
                        if( !StringFunctions.isEmpty( provider ) && !StringFunctions.isEmpty( refreshToken ) )
                        {
                            MailProfile profile = MailProfile.getProfile( provider );
                            if( profile != null )
                            {
                                try
                                {
                                    // If the OAuth server issues a new refresh token, this
                                    // callback writes it straight into the current configuration,
                                    // bypassing the settings being edited on the page.
                                    Consumer<String> newRefreshTokenConsumer =
                                                                             newRefreshToken -> ConfigurationManager.getInstance()
                                                                                                                    .getCurrent()
                                                                                                                    .put( SMTP_REFRESH_TOKEN,
                                                                                                                          newRefreshToken );
                                    // Any exception from the token request is caught and dropped,
                                    // so a failing OAuth server never stops the page from being
                                    // built.
                                    OauthAccessTokenManager.getAccessToken( profile.getOauthProvider(), refreshToken, 450, newRefreshTokenConsumer );
                                }
                                catch( Throwable ex )
                                {
                                }
                            }

                        }
                    }

                }
                addTo( properties, SMTP_HOST, configStructureSettings );
                // Gives "25" as the port to use when none is stored.
                addTo( properties, SMTP_PORT, configStructureSettings, "25" );
                addTo( properties, MAIL_SENDER, configStructureSettings );
                break;
            }
            case "fallback.mail.propgroup.security" :
            {
                ArrayList<LocalizedKey> keys = new ArrayList<>();
                // The translation keys for the encryption labels are the MAIL_ENCRYPTION key plus
                // a suffix, for example "fallback.mail.encryption.none".
                String prefix = MAIL_ENCRYPTION.getKey() + ".";
                keys.add( new LocalizedKey( MailEncryption.NONE.name(), translate( configStructureSettings, prefix + "none" ) ) );
                keys.add( new LocalizedKey( MailEncryption.STARTTLS.name(), translate( configStructureSettings, prefix + "starttls" ) ) );
                keys.add( new LocalizedKey( MailEncryption.SSL.name(), translate( configStructureSettings, prefix + "ssl" ) ) );
                addSelectTo( properties, MAIL_ENCRYPTION, configStructureSettings, keys );

                keys = new ArrayList<>();
                // Authentication id "0" reuses the encryption "none" translation as its label,
                // while the other three use fixed protocol names.
                keys.add( new LocalizedKey( "0", translate( configStructureSettings, prefix + "none" ) ) );
                keys.add( new LocalizedKey( "1", "SMTP" ) );
                keys.add( new LocalizedKey( "2", "POP3" ) );
                keys.add( new LocalizedKey( "3", "POP3 & SMTP" ) );
                addSelectTo( properties, MAIL_AUTHENTICATION, configStructureSettings, keys );
                addTo( properties, POP3_HOST, configStructureSettings );
                addTo( properties, POP3_PORT, configStructureSettings );
                addTo( properties, MAIL_USER, configStructureSettings );
                // The stored password is decrypted before being placed in the password field, so
                // the field shows the clear value; save encrypts it again on the way back.
                addTo( properties, MAIL_PASSWORD.getKey(), "Password", Encryption.decrypt( configStructureSettings.getValue( MAIL_PASSWORD ) ),
                       configStructureSettings );
                break;
            }
            case "fallback.mail.propgroup.sender" :
            {
                // Free-text field for the test recipient; the settings settings-side save returns
                // SAVE for its key so the address is not written as a regular setting.
                addTo( properties, "fallback.mail.sendTestEmailTo", "SimpleText", "", configStructureSettings,
                       translate( configStructureSettings, "fallback.mail.sendTestEmailTo.placeholder" ) );
                break;
            }
            case "fallback.mail.propgroup.additional" :
            {
                // Replaces an empty host name with a translated "not available" text so the EHLO
                // option labels never show a blank name.
                Function<String, String> getHostName = s -> {
                    if( StringFunctions.isEmpty( s ) )
                    {
                        return translate( configStructureSettings, "fallback.mail.publicehlo.notAvailable" );
                    }
                    return s;
                };

                addTo( properties, "fallback.mail.publicehlo.description", "Label", configStructureSettings );
                String publicDomain = serverHost.get();

                // Outside filter mode the public domain comes from the core system provider; in
                // filter mode both options are labelled with the server URL host.
                if( !configStructureSettings.isFilter() )
                {
                    publicDomain = CoreSystemStructureProvider.getPublicDomain();
                }
                // The option keys "false" and "true" are the values stored in PUBLIC_EHLO.
                List<LocalizedKey> dlEhloOptions = List.of(
                                                            new LocalizedKey( "false",
                                                                              translate( configStructureSettings,
                                                                                         "fallback.mail.publicehlo.server",
                                                                                         getHostName.apply( serverHost.get() ) ) ),
                                                            new LocalizedKey( "true",
                                                                              translate( configStructureSettings,
                                                                                         "fallback.mail.publicehlo.public",
                                                                                         getHostName.apply( publicDomain ) ) ) );
                addSelectTo( properties, PUBLIC_EHLO, configStructureSettings, dlEhloOptions );
                break;
            }
        }
    }

    /**
     * A null category means validate everything, so the checks here run both for a full validation
     * and for the error handler category.
     */
    @Override
    public void validate( @Nullable String category,
                          @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                          @Nonnull ArrayList<ConfigConditionAction> changedMsgs,
                          @Nonnull ConfigStructureSettings configStructureSettings )
    {
        if( category == null || category.equals( "category.errorhandler" ) )
        {
            // Adds a message if MAIL_SENDER does not hold a valid e-mail address.
            new ConfigValidator( configValidationMsgs, configStructureSettings ).validateEmails( MAIL_SENDER );

            String smtpProvider = configStructureSettings.getValue( SMTP_PROVIDER.getKey() );
            String smtpRefreshToken = configStructureSettings.getValue( SMTP_REFRESH_TOKEN.getKey() );

            // A chosen profile without a refresh token is invalid, since OAuth login cannot work;
            // the message is attached to the refresh token key so it shows next to that field.
            if( !StringFunctions.isEmpty( smtpProvider ) && StringFunctions.isEmpty( smtpRefreshToken ) )
            {
                configValidationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                   translate( configStructureSettings, "fallback.mail.error.missing.refreshtoken" ),
                                                                   SMTP_REFRESH_TOKEN ) );
            }
        }
    }

    /**
     * Runs the test e-mail: it validates the addresses, builds a MailServerProbe from the edited
     * settings, sends one message and turns the probe status into a single validation message.
     */
    @Override
    public void action( @Nonnull String action,
                        @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                        @Nonnull ConfigStructureSettings configStructureSettings )
    {
        switch( action )
        {
            case "fallback.mail.action.testemail" :
            {
                // The recipient typed in the page wins; when the field is null or empty, the test
                // is sent to the sender address instead.
                String sendTestTo = configStructureSettings.getChangedValue( "fallback.mail.sendTestEmailTo" );
                if( sendTestTo == null || sendTestTo.length() == 0 )
                {
                    sendTestTo = configStructureSettings.getValue( MAIL_SENDER );
                }
                new ConfigValidator( configValidationMsgs, configStructureSettings ).validateEmails( sendTestTo, "fallback.mail.sendTestEmailTo" );
                new ConfigValidator( configValidationMsgs, configStructureSettings ).validateEmails( MAIL_SENDER );
                // The probe only runs when the list holds no message at all, including any present
                // before this call, so one invalid address stops the test.
                if( configValidationMsgs.isEmpty() )
                {
                    // The current condition results let isValidatable skip fields that the rules
                    // hide, such as user and password when authentication is "0".
                    List<ConfigConditionAction> changedMsgs = getConditions( "category.errorhandler", configStructureSettings );
                    String product = ApplicationDescription.get().getRemoteGuiInformation().getProductTitle();
                    MailServerProbe probe = new MailServerProbe(
                                                                 translate( configStructureSettings, "fallback.mail.action.testemail.subject",
                                                                            product ),
                                                                 translate( configStructureSettings, "fallback.mail.action.testemail.message",
                                                                            product ) );
                    // A missing or empty port falls back to 25, the same default as SMTP_PORT.
                    String port = configStructureSettings.getValue( SMTP_PORT );
                    if( port == null || port.isEmpty() )
                    {
                        port = "25";
                    }
                    // Integer.parseInt and MailEncryption.valueOf throw if the stored
                    // authentication id is not a number or the encryption is not a constant name.
                    probe.setSmtpHost( configStructureSettings.getValue( SMTP_HOST ) )
                         .setSmtpPort( Integer.parseInt( port ) )
                         .setSender( configStructureSettings.getValue( MAIL_SENDER ) )
                         .setAuthenticationMethod( MailAuthenticationMethod.fromID( Integer.parseInt( configStructureSettings.getValue( MAIL_AUTHENTICATION ) ) ) )
                         .setEncryption( MailEncryption.valueOf( configStructureSettings.getValue( MAIL_ENCRYPTION ) ) );
                    if( configStructureSettings.isValidatable( MAIL_USER, changedMsgs ) )
                    {
                        probe.setUser( configStructureSettings.getValue( MAIL_USER ) );
                        // an unchanged password is still the stored, encrypted one
                        String encryptedPassword = configStructureSettings.getOriginalValue( MAIL_PASSWORD );
                        String clearTextPass = configStructureSettings.getValue( MAIL_PASSWORD );
                        probe.setPassword( encryptedPassword.equals( clearTextPass ) ? Encryption.decrypt( encryptedPassword ) : clearTextPass );
                    }
                    // POP3 host and port are only passed on when the POP3 fields apply under the
                    // current authentication choice.
                    if( configStructureSettings.isValidatable( POP3_HOST, changedMsgs ) )
                    {
                        probe.setPop3Host( configStructureSettings.getValue( POP3_HOST ) );
                        probe.setPop3Port( Integer.parseInt( configStructureSettings.getValue( POP3_PORT ) ) );
                    }
                    probe.setEmailRecipient( sendTestTo );
                    // Provider and refresh token are always passed; with an empty provider the
                    // probe has no OAuth profile to use.
                    probe.setSmtpProvider( configStructureSettings.getValue( SMTP_PROVIDER ) )
                         .setSmtpRefreshToken( configStructureSettings.getValue( SMTP_REFRESH_TOKEN ) );
                    // Exactly one message is added per probe, with no field key, so it is shown as
                    // a general result of the action.
                    MailServerProbeResult result = probe.probe();
                    switch( result.getStatus() )
                    {
                        case OK :
                            configValidationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                                                               translate( configStructureSettings, "fallback.mail.validateMailOK" ),
                                                                               (String)null ) );
                            break;
                        case INVALID_SENDER :
                            configValidationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                               translate( configStructureSettings,
                                                                                          "fallback.mail.validateMailInvalidSender" ),
                                                                               (String)null ) );
                            break;

                        case STARTTLS_REQUIRED :
                            configValidationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                               translate( configStructureSettings, "fallback.mail.startTlsRequired" ),
                                                                               (String)null ) );
                            break;
                        case LOGIN_FAILURE_POP3 :
                        case LOGIN_FAILURE_SMTP :
                            // A login failure with a user name containing "@" gets a hint to try
                            // without it and stops there; otherwise control falls through to the
                            // general failure message below.
                            if( configStructureSettings.getValue( MAIL_USER ).contains( "@" ) )
                            {
                                configValidationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                                   translate( configStructureSettings,
                                                                                              "fallback.mail.validateMailFailureTryNoAt",
                                                                                              result.getMessage() ),
                                                                                   (String)null ) );
                                break;
                            }
                        // Any other status, including a login failure without "@" in the user
                        // name, reports the probe's own message in the general failure text.
                        default :
                            configValidationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                               translate( configStructureSettings, "fallback.mail.validateMailFailure",
                                                                                          result.getMessage() ),
                                                                               (String)null ) );
                            break;
                    }
                }
            }
        }
    }

    /**
     * The first parameter is matched against config key names and the second carries the value to
     * store, as the password branch shows by encrypting it and saving it under the first.
     */
    @Override
    public ConfigStructure.SaveState save( String category, String key, @Nonnull ConfigStructureSettings configStructureSettings )
    {
        switch( category )
        {
            // The hidden profile fields and the test recipient return SAVE without writing
            // anything themselves, so they never become stored settings of their own.
            case "fallback.mail.profile.scope" :
            case "fallback.mail.profile.provider" :
            case "fallback.mail.sendTestEmailTo" :
                return ConfigStructure.SaveState.SAVE;

            case "fallback.mail.smtp.refresh.token" :
            case "fallback.mail.smtp.provider" :
                // With an empty provider, a custom server is in use, so provider and refresh token
                // are both cleared together and no token stays stored without its profile; with a
                // provider set, NONE is returned and nothing is written here.
                if( StringFunctions.isEmpty( configStructureSettings.getValue( "fallback.mail.smtp.provider" ) ) )
                {
                    configStructureSettings.save( SMTP_PROVIDER, "" );
                    configStructureSettings.save( SMTP_REFRESH_TOKEN, "" );
                    return ConfigStructure.SaveState.SAVE;
                }
                return ConfigStructure.SaveState.NONE;
            case "fallback.mail.password" :
                // The password is encrypted before storing, matching the decryption in
                // addPropertiesTo and action.
                configStructureSettings.save( category, Encryption.encrypt( key ) );
                return ConfigStructure.SaveState.SAVE;

        }
        // Keys not handled above return NONE and nothing is written by this method.
        return ConfigStructure.SaveState.NONE;
    }

}
