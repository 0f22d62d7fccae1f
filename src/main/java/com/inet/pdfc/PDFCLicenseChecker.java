package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;
import com.inet.config.SystemID;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.NetworkFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access to the license of the comparison: the current license of the configuration, the hardware key of this
 * machine, the request of a license key from the license server for an activation key, and storing a license key
 * in the configuration. Whether a license key is genuine is decided by the {@link ConfigKeyParser} and the
 * validation of the application description; this class never makes a license itself.
 */
@InternalApi
public class PDFCLicenseChecker {

    /**
     * The license service that exchanges an activation key (or the trial activation) for a license key. It receives
     * a {@link PDFCLicenseRequest} and answers with a {@link PDFCLicenseResponse}, both as JSON.
     */
    static final String LICENSE_SERVICE_URL = "https://licensing.example/pdfc/activate";

    private static final int TIMEOUT = 30000;

    /**
     * No instances
     */
    private PDFCLicenseChecker() {
    }

    /**
     * Returns the model of the license of the current configuration. If no license key is configured, the model is
     * not valid.
     *
     * @return the model, never null
     */
    @Nonnull
    public static LicenseModel getCurrentLicenseModel() {
        return new LicenseModel( ConfigKeyParser.getCurrent() );
    }

    /**
     * Creates the model of a license key. The key is not stored.
     *
     * @param licenseKey the encrypted license key, can be null
     * @return the model; for a null, empty or unreadable key a model that is not valid
     */
    @Nonnull
    public static LicenseModel createModelFromEncryptedLicenseKey( @Nullable String licenseKey ) {
        if( licenseKey == null || licenseKey.trim().isEmpty() ) {
            return new LicenseModel( new LicenseInfo( () -> "No license", null, () -> com.inet.pdfc.i18n.Msg.getMsg( "License.Invalid" ),
                                                      new HashMap<>() ) );
        }
        return new LicenseModel( new ConfigKeyParser().getLicenseInfo( licenseKey.trim() ).getCurrent() );
    }

    /**
     * Stores a license key in the current configuration. It is put before the license keys already configured.
     *
     * @param licenseKey the encrypted license key
     * @return false if the current configuration can not be written, e.g. because of its scope
     */
    public static boolean storeLicense( @Nonnull String licenseKey ) {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        if( config == null || !ConfigurationManager.isWriteable( config.getScope() ) ) {
            return false;
        }
        String existing = config.get( ConfigKey.LICENSEKEY.getKey() );
        String value = licenseKey.trim();
        if( existing != null && !existing.trim().isEmpty() ) {
            existing = existing.trim();
            if( existing.startsWith( "[" ) ) {
                // the json list of the configuration GUI
                existing = LicenseConfigProperty.convertToLicenseList( existing );
            }
            if( !existing.isEmpty() ) {
                value += "," + existing;
            }
        }
        try {
            config.put( ConfigKey.LICENSEKEY.getKey(), value );
            config.flush();
            return true;
        } catch( Exception ex ) {
            PDFCCore.LOGGER_CORE.error( ex );
            return false;
        }
    }

    /**
     * Returns the licenses of the current configuration.
     *
     * @return the license entries, the active one is marked
     */
    @Nonnull
    public static List<LicenseEntry> getLicenseList() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        if( config == null ) {
            return new ArrayList<>();
        }
        Locale locale = ClientLocale.getThreadLocale();
        return LicenseConfigProperty.getLicenseList( new ConfigStructureSettings( config, locale, null ) );
    }

    /**
     * Returns the hashed hardware key of this machine. A license can be bound to it.
     *
     * @return the hash as upper case hex digits
     */
    @Nonnull
    public static String getHashedHardwareKey() {
        List<String> ids = getHardwareIds();
        return hash( ids.get( 0 ) );
    }

    /**
     * Tests whether a hashed hardware key belongs to this machine.
     *
     * @param hwid the hashed hardware key of a license
     * @return true if it is the hash of one of the hardware ids of this machine
     */
    public static boolean testForCorrectHardwareHash( @Nullable String hwid ) {
        if( hwid == null ) {
            return false;
        }
        for( String id : getHardwareIds() ) {
            if( hash( id ).equalsIgnoreCase( hwid.trim() ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hardware ids of this machine; if none can be detected the host name is used.
     *
     * @return the ids, at least one
     */
    @Nonnull
    private static List<String> getHardwareIds() {
        List<String> ids = SystemID.get();
        if( ids.isEmpty() ) {
            ids.add( String.valueOf( NetworkFunctions.getLocalHostName() ) );
        }
        return ids;
    }

    /**
     * Hashes a hardware id.
     *
     * @param id the id
     * @return the SHA-256 hash as upper case hex digits
     */
    @Nonnull
    private static String hash( @Nonnull String id ) {
        try {
            byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( id.getBytes( StandardCharsets.UTF_8 ) );
            StringBuilder hex = new StringBuilder();
            for( byte b : digest ) {
                hex.append( String.format( "%02X", b & 0xFF ) );
            }
            return hex.toString();
        } catch( NoSuchAlgorithmException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Requests a license key for an activation key from the license server and waits for the answer.
     *
     * @param activationKey the activation key
     * @return the license key or null if the server did not give one
     * @throws java.net.ConnectException if the license server can not be reached
     * @throws IOException if the request fails
     */
    @Nullable
    public static String requestLicenseKeyAndWait( @Nonnull String activationKey ) throws IOException {
        return requestLicenseKey( activationKey, false );
    }

    /**
     * Sends a {@link PDFCLicenseRequest} to the license server and waits for the answer.
     *
     * @param activationKey the activation key
     * @param force true to request a new key even if the license server has already given one for this machine
     * @return the license key or null if the server did not give one
     * @throws IOException if the request fails
     */
    @Nullable
    private static String requestLicenseKey( @Nonnull String activationKey, boolean force ) throws IOException {
        PDFCLicenseRequest request = new PDFCLicenseRequest();
        request.setHardwareKey( getHashedHardwareKey() );
        request.setEncryptedActivationKey( activationKey.trim() );
        request.setVersion( PDFCVersion.VERSION_BASE );

        HttpURLConnection con = (HttpURLConnection)new URL( LICENSE_SERVICE_URL + (force ? "?force=true" : "") ).openConnection();
        con.setConnectTimeout( TIMEOUT );
        con.setReadTimeout( TIMEOUT );
        con.setRequestMethod( "POST" );
        con.setDoOutput( true );
        con.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
        try {
            try( OutputStream out = con.getOutputStream() ) {
                out.write( new Json().toJson( request ).getBytes( StandardCharsets.UTF_8 ) );
            }
            if( con.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try( InputStream in = con.getInputStream() ) {
                in.transferTo( body );
            }
            PDFCLicenseResponse response = new Json().fromJson( body.toString( StandardCharsets.UTF_8 ), PDFCLicenseResponse.class );
            String key = response != null ? response.getLicenseKeyEncrypted() : null;
            return key == null || key.trim().isEmpty() ? null : key.trim();
        } finally {
            con.disconnect();
        }
    }

    /**
     * Requests a trial license key for this machine from the license server and waits for the answer.
     *
     * @param force true to request a new key even if the license server has already given one for this machine
     * @return the license key
     * @throws IOException if the license server can not be reached or gives no key
     */
    @Nonnull
    public static String requestTrialKeyAndWait( boolean force ) throws IOException {
        String key = requestLicenseKey( PDFCLicenseRequest.TRIAL_ACTIVATION, force );
        if( key == null ) {
            throw new IOException( com.inet.pdfc.i18n.Msg.getMsg( "License.ActivationKeyInvalid", PDFCLicenseRequest.TRIAL_ACTIVATION ) );
        }
        return key;
    }

    /**
     * Requests a trial license key from the license server and puts it into the license keys of the settings of the
     * configuration GUI.
     *
     * @param settings the settings of the configuration GUI
     * @throws ClientMessageException if the license server can not be reached or gives no key; the configuration GUI
     *             shows its message
     */
    public static void requestAndStoreTrialLicense( @Nonnull ConfigStructureSettings settings ) {
        String key;
        try {
            key = requestTrialKeyAndWait( false );
        } catch( IOException e ) {
            throw new ClientMessageException( e.getMessage() );
        }
        List<LicenseEntry> list = LicenseConfigProperty.getLicenseList( settings );
        LicenseConfigProperty.addLicensesTo( list, key, settings );
        settings.setLicenseKey( new Json().toJson( list ) );
    }
}
