/*
 * Supplies the application identity to the plug-in framework, which uses it as the
 * ApplicationDescription that ReportingServerPlugin registers and UninstallerLauncher also
 * creates. It reports the version and name, turns license map entries into a LicenseInfo, builds
 * the parameters of the trial license requests and chooses the modules, icons and logo for the
 * remote GUI. It also gives defaults for port, support address and job count, and the help print
 * report resource. Apart from the version, parsed once per instance, it holds no state, and each
 * method reads the configuration or runtime only when it is called.
 */
package com.inet.report.plugins;

import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.ModulePriority;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.Version;

import java.net.InetAddress;
import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the reporting application: name, version, license handling and remote GUI settings.
 */
class ClearReportsApplicationDescription implements ApplicationDescription
{
    /**
     * Parsed once per instance from the base version string and returned as is by getVersion.
     */
    @Nonnull
    private final Version version = new Version( BaseUtils.getVersion() );

    @Override
    public @Nonnull Version getVersion()
    {
        return version;
    }

    @Override
    public @Nonnull String getApplicationName()
    {
        return "Example Application";
    }

    @Override
    public @Nonnull LicenseInfo validate( Map<String, String> licensemap )
    {
        // Reads only displayname, expires, licensee and error, and passes the whole map on to the
        // LicenseInfo unchanged.
        String displayname = licensemap.get( "displayname" );
        String expires = licensemap.get( "expires" );
        if( expires != null )
        {
            // Date.valueOf needs yyyy-[m]m-[d]d and throws IllegalArgumentException otherwise; the
            // parsed date is formatted with the default locale and put into the display name's {0}
            // placeholder.
            String expiresDate = DateFormat.getDateInstance().format( Date.valueOf( expires ) );
            displayname = displayname != null ? MessageFormat.format( displayname, expiresDate ) : null;
        }
        String licensee = licensemap.get( "licensee" );
        String limitations = licensemap.get( "error" );
        // displayname is reassigned above and so cannot be captured by the lambda; this final copy
        // can.
        String name = displayname;
        return new LicenseInfo( () -> name, licensee, () -> limitations, licensemap );
    }

    @Override
    public void appendTrialLicenseParameters( @Nonnull StringBuilder trialUrl, @Nonnull ConfigStructureSettings settings )
    {
        String licenseType = settings.getValue( "license.generateTrial.select" );
        if( licenseType == null )
        {
            licenseType = CoreSystemStructureProvider.isDocker() ? "license.generateTrial.domain"
                    : "license.generateTrial.plus";
        }
        String type;
        switch( licenseType )
        {
            // Only the cloud type adds the fqdn setting; a selection of cloud with fqdn value f
            // appends "&fqdn=f&type=Cloud".
            case "license.generateTrial.cloud":
                type = "Cloud";
                trialUrl.append( "&fqdn=" ).append( settings.getValue( "license.generateTrial.fqdn" ) );
                break;
            case "license.generateTrial.plus":
                type = "Plus";
                break;
            case "license.generateTrial.domain":
                type = "Domain";
                break;
            case "license.generateTrial.standard":
            // Any unrecognised selection key also falls back to Standard.
            default:
                type = "Standard";
                break;
        }
        trialUrl.append( "&type=" ).append( type );
    }

    @Override
    public String getTrialLicenseBrowserURL()
    {
        InetAddress[] availableIPAddresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
        // Uses the first available address, or an empty string when none is available; the IP and
        // OS name are URL-encoded, and the type is fixed to Plus.
        String ipAddressIfAvailable = availableIPAddresses.length == 0 ? "" : availableIPAddresses[0].getHostAddress();
        return "https://www.vendor.example/trial-license-request"
               + "?type=" + "Plus"
               + "&version=" + version.getMajor()
               + "&ip=" + EncodingFunctions.encodeUrlParameter( ipAddressIfAvailable )
               + "&os=" + EncodingFunctions.encodeUrlParameter( System.getProperty( "os.name" ) );
    }

    @Override
    public String getDefaultSupportAddress()
    {
        return "support@vendor.example";
    }

    @Override
    public int getDefaultPort()
    {
        return 9000;
    }

    @Override
    public boolean supportsMultipleConfigurations()
    {
        return true;
    }

    @Override
    public RemoteGuiInformation getRemoteGuiInformation()
    {
        ModulePriority priority = new ModulePriority();
        ArrayList<String> priorityModules = new ArrayList<>();
        ArrayList<String> otherModules = new ArrayList<>();
        // Recovery mode puts the configuration, maintenance and data source modules first instead
        // of the designer, ad hoc and repository modules; both branches add the same single empty
        // entry to the other modules.
        if( ConfigurationManager.isRecoveryMode() )
        {
            priorityModules.add( "/configmanager" );
            priorityModules.add( "/maintenance" );
            priorityModules.add( "/datasource" );
            otherModules.add( "" );
        }
        else
        {
            priorityModules.add( "/remotedesigner" );
            priorityModules.add( "/adhoc" );
            priorityModules.add( "/repositorybrowser" );
            otherModules.add( "" );
        }

        priority.setPriorityModules( priorityModules );
        priority.setOtherModules( otherModules );
        RemoteGuiInformation info = new RemoteGuiInformation( priority );

        // getLogoURL returns the same image for every size, so the 96 does not change the result.
        info.setLogoURL( getLogoURL( 96 ) );
        info.setAuthenticationIconURL( getClass().getResource( "/com/inet/report/images/crauthentication.png" ) );
        info.setFaviconURL( getClass().getResource( "/com/inet/report/images/favicon.ico" ) );
        info.setFavIcnsURL( getClass().getResource( "/com/inet/report/images/favicon.icns" ) );
        return info;
    }

    @Override
    public URL getLogoURL( int size )
    {
        return getClass().getResource( "/com/inet/report/images/crlogo.png" );
    }

    @Override
    public int getDefaultNumberOfJobs()
    {
        Runtime runtime = Runtime.getRuntime();
        // Takes the smaller of the processor count and the current JVM heap in MB divided by 100,
        // but never less than 5; with 8 processors and 2048 MB that is min(8, 20) = 8, and with 4
        // processors it is min(4, 20) = 4, raised to 5.
        return Math.max( 5,
                         Math.min( runtime.availableProcessors(),
                                   (int)(runtime.totalMemory() / 1024 / 1024 / 100) ) );
    }

    @Override
    public @Nullable URL getHelpPrintReport()
    {
        // The relative name resolves inside this class's package; the result is null when the
        // resource is absent.
        return ClearReportsApplicationDescription.class.getResource( "print/help.rpt" );
    }

}
