/*
 * Supplies the base data the plugin licensing asks for: the version, a fixed application name, a
 * default support contact and a default port. It also builds a LicenseInfo from raw license
 * properties and appends the trial type to a license request URL.
 */
package com.inet.report.plugins;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.ApplicationDescription;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.Version;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Base implementation of the ApplicationDescription Plugin that provides base data for the plugin licensing.
 */
class ApplicationDescriptionImpl implements ApplicationDescription {

    @Nonnull
    private final Version version;

    ApplicationDescriptionImpl() {
        // The version string is read once at construction, so every getVersion call returns the
        // same object.
        this.version = new Version( BaseUtils.getVersion() );
    }

    @Override
    @Nonnull
    public Version getVersion() {
        return version;
    }

    @Override
    @Nonnull
    public String getApplicationName() {
        return "Acme Document Studio";
    }

    @Override
    @Nonnull
    public LicenseInfo validate( Map<String, String> licenseProperties ) {
        String displayname = licenseProperties.get( "displayname" );
        String expires = licenseProperties.get( "expires" );
        // Date.valueOf accepts only the yyyy-mm-dd form and throws IllegalArgumentException
        // otherwise. The date is then formatted in the default locale's date style, and the
        // display name is used as a MessageFormat pattern whose {0} takes it.
        if( expires != null ) {
            String dateString = DateFormat.getDateInstance().format( Date.valueOf( expires ) );
            if( displayname != null ) {
                displayname = MessageFormat.format( displayname, dateString );
            }
        }
        String licensee = licenseProperties.get( "licensee" );
        String error = licenseProperties.get( "error" );
        // Missing properties are passed on as null, and the full property map goes along with
        // them.
        return new LicenseInfo( displayname, licensee, error, licenseProperties );
    }

    @Override
    public void appendTrialLicenseParameters( @Nonnull StringBuilder licenseURL, @Nonnull ConfigStructureSettings settings ) {
        // The type is Plus when the setting is absent and Standard when it has any value.
        String trailType = settings.getValue( "license.generateTrial.plus" ) == null ? "Plus" : "Standard";
        licenseURL.append( "&type=" ).append( trailType );
    }

    @Override
    public String getDefaultSupportAddress() {
        return "support@acme.example";
    }

    @Override
    public int getDefaultPort() {
        return 9000;
    }

}
