package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.config.LicenseInfo;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.util.LicenseHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The view of the comparison on a license: whether it is valid and which uses it allows (API, command line, server).
 * The values are read from the attributes of the license; a license that has expired is not valid.
 */
@InternalApi
public class LicenseModel {

    @Nonnull
    private final LicenseInfo info;

    /**
     * Create the model of a license.
     *
     * @param info the license, as validated by the application description
     */
    public LicenseModel( @Nonnull LicenseInfo info ) {
        this.info = info;
    }

    /**
     * Returns the attributes of the license.
     *
     * @return the attributes
     */
    @Nonnull
    private Map<String, String> getAttributes() {
        return info.getAttributes();
    }

    /**
     * Checks a boolean attribute of the license.
     *
     * @param key the name of the attribute
     * @return true if the license is valid and the attribute is "true"
     */
    private boolean isAllowed( String key ) {
        return isValid() && "true".equalsIgnoreCase( getAttributes().get( key ) );
    }

    /**
     * Returns whether the license is valid: it was accepted by the validation and has not expired.
     *
     * @return true if valid
     */
    public boolean isValid() {
        if( !info.isValid() ) {
            return false;
        }
        Date expires = getExpirationDate();
        // the license is valid until the end of the day of its expiration date
        return expires == null || System.currentTimeMillis() < expires.getTime() + 24L * 60 * 60 * 1000;
    }

    /**
     * Returns whether no license is present at all (no license key was found).
     *
     * @return true if there is no license
     */
    public boolean isNoLicense() {
        return getAttributes().isEmpty();
    }

    /**
     * Returns whether the license allows the use through the Java API.
     *
     * @return true if allowed
     */
    public boolean isAPI() {
        return isAllowed( "api" );
    }

    /**
     * Returns whether the license allows the use on the command line.
     *
     * @return true if allowed
     */
    public boolean isCommandLine() {
        return isAllowed( "commandline" );
    }

    /**
     * Returns whether the license allows the use as a server.
     *
     * @return true if allowed
     */
    public boolean isServer() {
        return isAllowed( "server" );
    }

    /**
     * Returns whether it is a trial license.
     *
     * @return true if trial
     */
    public boolean isTrial() {
        return info.isTrial() || LicenseHelper.isTrial( getAttributes() );
    }

    /**
     * Returns whether the license does not expire.
     *
     * @return true if the license has no expiration date
     */
    public boolean isPerpetual() {
        return LicenseHelper.hasNoExpiration( getAttributes() );
    }

    /**
     * Returns the expiration date of the license.
     *
     * @return the last day the license is valid or null if the license does not expire
     */
    @Nullable
    public Date getExpirationDate() {
        String expires = getAttributes().get( "expires" );
        if( expires == null ) {
            return null;
        }
        try {
            return java.sql.Date.valueOf( expires.trim() );
        } catch( IllegalArgumentException ex ) {
            // an unreadable date counts as expired
            return new Date( 0 );
        }
    }

    /**
     * Returns the major version the license is valid for.
     *
     * @return the major version
     */
    public int getLicenseVersion() {
        return LicenseHelper.getMajorVersion( getAttributes() );
    }

    /**
     * Returns the name of the licensee.
     *
     * @return the licensee or null
     */
    @Nullable
    public String getLicensee() {
        return info.getLicensee();
    }

    /**
     * Returns the additional information of the license, e.g. the department of the licensee.
     *
     * @return the information or null
     */
    @Nullable
    public String getAdditionalInfo() {
        return getAttributes().get( "additional" );
    }

    /**
     * Returns the type of the license for display, e.g. "Server license".
     *
     * @return the type
     */
    @Nonnull
    public String getLicenseTypeString() {
        String name = info.getDisplayName();
        if( name == null || name.isEmpty() ) {
            return isNoLicense() ? "No license" : "License";
        }
        return name;
    }

    /**
     * Returns a text about the license for the user: the reason if it is not valid, otherwise the type, the licensee
     * and the expiration date.
     *
     * @return the text, never null
     */
    @Nonnull
    public String getLicenseInfoText() {
        if( !info.isValid() ) {
            String error = info.getErrorMessage();
            return error != null ? error : Msg.getMsg( "License.Invalid" );
        }
        Date expires = getExpirationDate();
        StringBuilder text = new StringBuilder( getLicenseTypeString() );
        if( getLicensee() != null ) {
            text.append( ", " ).append( getLicensee() );
        }
        if( expires != null ) {
            text.append( ", " ).append( DateFormat.getDateInstance( DateFormat.SHORT ).format( expires ) );
        }
        if( !isValid() ) {
            return Msg.getMsg( Msg.LICENSE_EXPIRED, text.toString() );
        }
        return text.toString();
    }
}
