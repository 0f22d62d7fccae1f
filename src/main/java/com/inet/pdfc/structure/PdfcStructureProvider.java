/*
 * Describes the PDFC part of the configuration structure: two top-level groups, the license system
 * info, a trial-license form, an activation-key field, the conditions that show or hide trial
 * fields, and the handling of the license actions. Category keys passed to addPropertyGroupsTo
 * yield property group keys that addPropertiesTo switches on to fill in properties.
 * addConditionsTo ties the visibility of the trial fields to the value of the LICENSE_TYPE_SELECT
 * property. The trial and activation-key actions run in two steps: the first call answers with a
 * message naming the follow-up ".ok" action, and that second call validates input and requests the
 * license.
 */
package com.inet.pdfc.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.PrivateCloudLicenseTimerTask;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.WellKnownWebsites;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the PDFC configuration groups and the license settings
 */
@InternalApi
public class PdfcStructureProvider extends AbstractStructureProvider
{

    /**
     * singleton instance
     */
    public static final PdfcStructureProvider INSTANCE = new PdfcStructureProvider();

    /**
     * Key of the trial type select; its option values are the four trial type keys below, and both
     * the conditions and the ".ok" action compare against them.
     */
    public static final String LICENSE_TYPE_SELECT = "license.generateTrial.select";

    /**
     * Trial type keys double as option values and translation keys.
     */
    public static final String LICENSE_GENERATE_TRIAL_SERVER = "license.generateTrial.server";

    public static final String LICENSE_GENERATE_TRIAL_DOMAIN = "license.generateTrial.domain";

    public static final String LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD = "license.generateTrial.cloud";

    public static final String LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD = "license.generateTrial.privatecloud";

    /**
     * Select offering the machine's IP addresses plus the hashed hardware key; visible only when
     * the server trial type is selected.
     */
    public static final String MACHINE_ID = "license.generateTrial.machine.id";

    /**
     * Free-text host name for a public cloud trial; the ".ok" action refuses to continue when it
     * is empty.
     */
    public static final String FQDN = "license.generateTrial.fqdn";

    /**
     * Select of known domain names, visible only for the domain trial type.
     */
    public static final String DOMAIN_NAME = "license.generateTrial.domain.name";

    /**
     * Group keys also serve as translation keys in addGroupsTo.
     */
    public static final String GROUP_PDFC_PARSER = "group.parser";

    public static final String GROUP_PDFC_COMPARISON = "group.comparison";

    /**
     * Page footer text
     */
    public static final ConfigKey KEY_EXPORT_FOOTER = new ConfigKey( "pdfc.export.footer", "", String.class );

    /**
     * Disclaimer text
     */
    public static final ConfigKey KEY_EXPORT_DISCLAIMER = new ConfigKey( "pdfc.export.disclaimer", "", String.class );

    /**
     * Adds both groups no matter whether the advanced view is requested.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> childGroups, boolean isAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        // The comparison group gets the smaller order value, 150, and the parser group 151.
        childGroups.add( new ConfigGroup( 150, GROUP_PDFC_COMPARISON, translate( settings, GROUP_PDFC_COMPARISON ) ) );
        childGroups.add( new ConfigGroup( 151, GROUP_PDFC_PARSER, translate( settings, GROUP_PDFC_PARSER ) ) );
    }

    /**
     * No categories are added to either group.
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> childCategories, @Nonnull String group, boolean isAdvanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * No category has an icon of its own.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;
    }

    /**
     * Maps a category key to its single property group; any other category adds nothing. Only the
     * license system group gets a translated label.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> childGroups, @Nonnull String category,
                                     boolean isAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( category )
        {
            case "category.license":
                childGroups.add( new ConfigPropertyGroup( 100, "group.license.system",
                                                          translate( settings, "group.license.system" ) ) );
                break;
            case "action.generateTrial":
                childGroups.add( new ConfigPropertyGroup( 100, "action.generateTrial" ) );
                break;
            case "license.addactivationkey":
                childGroups.add( new ConfigPropertyGroup( 100, "license.addactivationkey" ) );
                break;
        }
    }

    /**
     * Fills the property groups by key, using translate for labels and building selects through
     * addSelectTo.
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> childProperties, @Nonnull String group, boolean isAdvanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( group )
        {
            case "group.license.system":
                // Inside Docker the hardware ID row is left out and the host text is extended with
                // the Docker message instead.
                boolean isDocker = CoreSystemStructureProvider.isDocker();
                String host = CoreSystemStructureProvider.getPublicDomain();

                if( !isDocker )
                {
                    childProperties.add( new ConfigProperty( 200, "license.hwid", "KeyLabel",
                                                             translate( settings, "license.hwid" ),
                                                             PDFCLicenseChecker.getHashedHardwareKey(), null, null ) );
                }
                else
                {
                    // A host "h" becomes "h (message)", with the message coming from
                    // CoreSystemStructureProvider.
                    host += " (" + CoreSystemStructureProvider.getMessageFromIsDockerMethod() + ')';
                }
                childProperties.add( new ConfigProperty( 300, "license.domain", "KeyLabel",
                                                         translate( settings, "license.domain" ), host, null, null ) );
                break;
            // A single custom property that is built from the settings.
            case "group.license.key":
                childProperties.add( new PdfcLicenseConfigProperty( settings ) );
                break;

            case "action.generateTrial":
                // The variables declared in the first case share the switch's scope, so they are
                // assigned again here rather than redeclared.
                isDocker = CoreSystemStructureProvider.isDocker();
                host = CoreSystemStructureProvider.getPublicDomain();

                List<LocalizedKey> types = new ArrayList<>();
                String defaultType;
                // The server trial type is only offered outside Docker, so the default falls back
                // to the public cloud type when the server option is missing.
                if( !isDocker )
                {
                    types.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_SERVER,
                                                 translate( settings, LICENSE_GENERATE_TRIAL_SERVER ) ) );
                    defaultType = LICENSE_GENERATE_TRIAL_SERVER;
                }
                else
                {
                    defaultType = LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD;
                }
                types.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_DOMAIN,
                                             translate( settings, LICENSE_GENERATE_TRIAL_DOMAIN ) ) );
                types.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD,
                                             translate( settings, LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD ) ) );
                types.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD,
                                             translate( settings, LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD ) ) );
                addSelectTo( childProperties, LICENSE_TYPE_SELECT, defaultType, null, settings, types );

                // defaultType is reused as the default machine ID: the first address's host
                // address, or "" when no addresses are returned.
                InetAddress[] addresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
                defaultType = "";
                List<LocalizedKey> ids = new ArrayList<>();
                for( InetAddress inetAddress : addresses )
                {
                    String ip = inetAddress.getHostAddress();
                    if( defaultType.isEmpty() )
                    {
                        defaultType = ip;
                    }
                    ids.add( new LocalizedKey( ip, null ) );
                }
                // The hashed hardware key is always the last machine ID option, so the list is
                // never empty even without IP addresses.
                ids.add( new LocalizedKey( PDFCLicenseChecker.getHashedHardwareKey(), null ) );
                addSelectTo( childProperties, MACHINE_ID, defaultType, "SimpleText", settings, ids );

                childProperties.add( new ConfigProperty( 200, "license.generateTrial.domain.description",
                                                         "KeyLabel", null,
                                                         translate( settings, "license.generateTrial.domain.description" ), null, null ) );
                childProperties.add( new ConfigProperty( 300, "license.generateTrial.domain.description2",
                                                         "KeyLabel", null,
                                                         translate( settings, "license.generateTrial.domain.description2" ), null, null ) );

                // Domain options come from the known FQDNs; the default is the public domain host
                // without the Docker suffix added in the system group.
                List<LocalizedKey> domains = new ArrayList<>();
                for( String fqdn : ConfigKeyParser.getKnownFQDNs() )
                {
                    domains.add( new LocalizedKey( fqdn, null ) );
                }
                addSelectTo( childProperties, DOMAIN_NAME, host, "SimpleText", settings, domains );

                // Order values 500 and 600 place the cloud description and the FQDN field after
                // the domain fields (200 and 300).
                childProperties.add( new ConfigProperty( 500, "license.generateTrial.cloud.description",
                                                         "KeyLabel", null,
                                                         translate( settings, "license.generateTrial.cloud.description" ), null, null ) );
                childProperties.add( new ConfigProperty( 600, FQDN, "SimpleText",
                                                         translate( settings, FQDN ), null, null, null ) );

                // The server URL field is only made visible for the private cloud type by
                // addConditionsTo.
                addTo( childProperties, ConfigKey.SERVER_URL, settings );

                if( isDocker )
                {
                    // A Docker notice with an empty key and no visibility condition, so it shows
                    // for every trial type.
                    childProperties.add( new ConfigProperty( 850, "", "KeyLabel", null,
                                                             CoreSystemStructureProvider.getMessageFromIsDockerMethod(), null, null ) );
                }
                // Link to the support info request of the config manager, with the translated
                // support text as its label.
                childProperties.add( new ConfigProperty( 1000, "license.generateTrial.support", "Link",
                                                         null, "configmanager?method=license_support_info",
                                                         null, translate( settings, "license.generateTrial.support" ) ) );

                break;
            // Multi-line input whose changed value is read by validate and by the
            // "license.addactivationkey.ok" action.
            case "license.addactivationkey":
                childProperties.add(
                    new ConfigProperty( 0, "currentactivationkey", "MultiLineText",
                                        INSTANCE.translate( settings, "license.activationnkey" ), null, null, null ) );
                break;
        }
    }

    /**
     * Visibility rules for the trial form; other categories, except company info, get none.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditonActions, @Nonnull String category,
                                 boolean isAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        ConditionGenerator generator = new ConditionGenerator();
        switch( category )
        {
            case "action.generateTrial":
                // Each condition tests whether the type select equals one trial type key.
                ConfigCondition serverCondition =
                    generator.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_SERVER );
                ConfigCondition domainCondition =
                    generator.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_DOMAIN );
                ConfigCondition publicCloudCondition =
                    generator.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD );
                ConfigCondition privateCloudCondition =
                    generator.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD );

                // Server shows the machine ID; domain shows both descriptions and the domain
                // select; public cloud shows its description and the FQDN field; private cloud
                // shows the server URL. The select, the Docker notice and the support link have no
                // condition.
                conditonActions.add( generator.visibleActionFor( serverCondition, MACHINE_ID ) );
                conditonActions.add( generator.visibleActionFor( domainCondition,
                                                                 "license.generateTrial.domain.description" ) );
                conditonActions.add( generator.visibleActionFor( domainCondition,
                                                                 "license.generateTrial.domain.description2" ) );
                conditonActions.add( generator.visibleActionFor( domainCondition, DOMAIN_NAME ) );
                conditonActions.add( generator.visibleActionFor( publicCloudCondition,
                                                                 "license.generateTrial.cloud.description" ) );
                conditonActions.add( generator.visibleActionFor( publicCloudCondition, FQDN ) );
                conditonActions.add( generator.visibleActionFor( privateCloudCondition, ConfigKey.SERVER_URL ) );
                break;
            case "category.companyinfo":
                // alwaysFalse keeps the support e-mail property hidden in the company info
                // category.
                conditonActions.add( generator.visibleActionFor( generator.alwaysFalse(), ConfigKey.SUPPORT_EMAIL ) );
                break;
        }
    }

    /**
     * Only the activation-key category is checked: a missing or empty changed value adds an
     * Invalid message bound to the "currentactivationkey" field.
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditonActions, @Nonnull ConfigStructureSettings settings )
    {
        if( "license.addactivationkey".equals( category ) )
        {
            String input = settings.getChangedValue( "currentactivationkey" );
            if( input == null || input.isEmpty() )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "license.invalidactivationkey" ),
                                                       "currentactivationkey" ) );
                return;
            }
        }
    }

    /**
     * Handles the two-step license actions; unknown actions are only passed on to the superclass.
     */
    @Override
    public void action( String action, ArrayList<ConfigValidationMsg> response, ConfigStructureSettings settings )
    {
        switch( action )
        {
            case "action.generateTrial":
                // In the standalone plugin the reply is a Reload naming "action.generateTrial.ok";
                // otherwise it is a Popup carrying the original action key.
                if( ServerPluginManager.getInstance().getCorePluginId().equals( "pdfc.standalone" ) )
                {
                    response.add( 0, new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "",
                                                              "action.generateTrial.ok" ) );
                }
                else
                {
                    response.add( 0, new ConfigValidationMsg( ConfigValidationMsg.Type.Popup, null, action ) );
                }
                break;
            // Checks the input for the selected type and then requests the trial; the server and
            // domain types go straight to the request.
            case "action.generateTrial.ok":
                String type = settings.getValue( LICENSE_TYPE_SELECT );
                if( LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD.equals( type ) )
                {
                    String fqdn = settings.getValue( FQDN );
                    if( StringFunctions.isEmpty( fqdn ) )
                    {
                        throw new ClientMessageException( translate( settings, "license.generateTrial.fqdn.error" ) );
                    }
                }
                else if( LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD.equals( type ) )
                {
                    String url = settings.getValue( ConfigKey.SERVER_URL );
                    if( StringFunctions.isEmpty( url ) )
                    {
                        throw new ClientMessageException(
                            translate( settings, "license.generateTrial.serverurl.error" ) );
                    }
                    // The validator appends its messages to response, so any entry present after
                    // the check turns into a client error built from the first message.
                    ConfigValidator validator = new ConfigValidator( response, settings );
                    validator.validateHttpURL( ConfigKey.SERVER_URL );
                    if( response.size() > 0 )
                    {
                        throw new ClientMessageException( response.get( 0 ).getMsg() );
                    }
                    validator.validateHttpURL( ConfigKey.SERVER_URL );
                    URL uri;
                    try
                    {
                        uri = new URL( url );
                        // After the first call, the loop polls while the check still returns a
                        // message, sleeping 1 ms each time for at most 1000 rounds; a URL still
                        // not assignable after that is caught by the final check below.
                        PrivateCloudLicenseTimerTask.externalUrlAssignable( uri );
                        // poll until the URL is reported as assignable, at most 1000 times
                        int count = 0;
                        while( count < 1000 && PrivateCloudLicenseTimerTask.externalUrlAssignable( uri ) != null )
                        {
                            Thread.sleep( 1 );
                            count++;
                        }
                    }
                    catch( Exception e )
                    {
                        // Any failure, such as a malformed URL or an interrupted sleep, is turned
                        // into a user-friendly client message.
                        throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
                    }
                    String msg = PrivateCloudLicenseTimerTask.externalUrlAssignable( uri );
                    if( msg != null )
                    {
                        throw new ClientMessageException( msg );
                    }
                    // The server URL is only stored once the assignability check has returned
                    // null.
                    settings.save( ConfigKey.SERVER_URL, url );
                }
                // Reached by every trial type that passed its checks.
                PDFCLicenseChecker.requestAndStoreTrialLicense( settings );
                break;
            case "license.addactivationkey":
                response.add( 0, new ConfigValidationMsg( ConfigValidationMsg.Type.Popup, null, action ) );
                break;
            case "license.addactivationkey.ok":
                String input = settings.getChangedValue( "currentactivationkey" );
                try
                {
                    // The existing license list is read first so the new license can be merged
                    // into it and the whole list saved as JSON.
                    List<LicenseEntry> list = LicenseConfigProperty.getLicenseList( settings );
                    String result = PDFCLicenseChecker.requestLicenseKeyAndWait( input );
                    if( result != null && !result.isEmpty() )
                    {
                        LicenseConfigProperty.addLicensesTo( list, result, settings );
                        settings.setLicenseKey( new Json().toJson( list ) );
                    }
                    else
                    {
                        // A null or empty reply from the license request counts as an invalid
                        // activation key.
                        throw new ClientMessageException( translate( settings, "license.invalidactivationkey" ) );
                    }
                }
                catch( ClientMessageException e )
                {
                    // Client messages are rethrown unchanged so the generic handler below does not
                    // replace them.
                    throw e;
                }
                catch( Exception e )
                {
                    // Any other failure yields a message with a link to the license tool, passing
                    // the product, the hashed hardware key and the typed key as URL-encoded
                    // parameters, with null values replaced by "".
                    String uid = PDFCLicenseChecker.getHashedHardwareKey();
                    throw new ClientMessageException(
                        translate( settings, "license.errorcontactingserver", "<a target=\"_blank\" href=\"" +
                                                                              WellKnownWebsites.LICENSE_TOOL_BASE_URL +
                                                                              "?product=pdfc" +
                                                                              "&uid=" + EncodingFunctions.encodeUrlParameter( uid == null ? "" : uid ) +
                                                                              "&key=" +
                                                                              EncodingFunctions.encodeUrlParameter( input == null ? "" : input ) +
                                                                              "\">", "</a>" ) );
                }
                break;
        }
        // Runs after every handled case unless an exception has already been thrown, and also for
        // actions this switch does not know.
        super.action( action, response, settings );
    }
}
