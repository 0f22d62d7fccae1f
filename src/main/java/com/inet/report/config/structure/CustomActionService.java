package com.inet.report.config.structure;

import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.structure.model.action.LicenseKeyInfoVO;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.util.RepoDatabaseValidator;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * This class implements all server side actions for custom buttons in the configmanager.
 */
public class CustomActionService {

    /**
     * Checks whether a set of license keys is valid
     * 
     * @param keysProp GUI-Property which provides the license keys
     * @return and array with detailed information to these keys
     * @throws IllegalArgumentException If no key has been set
     */
    public static LicenseKeyInfoVO[] checkLicense(LicenseProperty keysProp) throws IllegalArgumentException {
        // A null list is rejected, but an empty list passes and yields an empty array; each
        // element must be non-null, since it is trimmed before the check.
        ArrayList<String> keys = keysProp.getValue();
        if (keys == null) {
            throw new IllegalArgumentException(MsgAdmin.getInstance().getMsg("license.noKeyEntered")); //$NON-NLS-1$
        }
        // ensures the configuration manager is initialized before the keys are checked
        ConfigurationManager.getInstance();
        // One result per key, in input order, so the caller can match results to keys by index.
        ArrayList<LicenseKeyInfoVO> keyStates = new ArrayList<LicenseKeyInfoVO>();
        for (int i = 0; i < keys.size(); i++) {
             String key = keys.get( i ).trim();
             LicenseKeyInfo licenseKeyInfo = new LicenseKeyInfo( key );
             keyStates.add( new LicenseKeyInfoVO(licenseKeyInfo.isValid(), licenseKeyInfo.isValidVersion(),
                                                 licenseKeyInfo.isValidIPAddress(), licenseKeyInfo.isValidCPUCount(), licenseKeyInfo.isExpired(),
                                                 licenseKeyInfo.isPlus(), licenseKeyInfo.isSite(), licenseKeyInfo.getLicenseText(), licenseKeyInfo.getLicensee() ) );
        }
        // The array is sized exactly, so toArray fills it and returns that same array.
        return keyStates.toArray( new LicenseKeyInfoVO[keyStates.size()] );
    }
    

    /**
     * Tries to generate a trial license key
     * 
     * @param ip the IP address the trial key is requested for
     * @param plusKey whether a Plus key is requested
     * @return the license key
     * @throws Exception any exception is thrown to the client
     */
    public static String generateTrialLicense(String ip, boolean plusKey) throws Exception {
            // The IP parameter is appended without encoding, so it is format-checked first.
            StringBuilder url = new StringBuilder( "http://licensing.example/external-services/licensekeyremoterequest_trial.php?ip=" ); //$NON-NLS-1$
            // Looked up before validation, so an unresolvable local host fails even for a bad IP
            // argument.
            InetAddress localhost = InetAddress.getLocalHost();
            if (!ip.matches( "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}" )) { //$NON-NLS-1$
                throw new IllegalArgumentException(MsgAdmin.getInstance().getMsg("license.noIPSelected.msg")); //$NON-NLS-1$
            }
            if (ip.equals( "127.0.0.1" ) || ip.equals( "127.0.1.1" )) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new IllegalArgumentException(MsgAdmin.getInstance().getMsg("license.localIPNotAllowed.msg")); //$NON-NLS-1$
            }
            // The version parameter is a fixed 14 and the host name is appended as returned,
            // without encoding.
            url.append( ip ).append( "&version=" ).append( 14 ).append( "&host=" ).append(//$NON-NLS-1$ //$NON-NLS-2$
                                                                                                                localhost.getHostName() );
            if (plusKey) {
                url.append( "&type=Plus" );
            }
            URL u = new URL( url.toString() );
            URLConnection con = u.openConnection();
            con.setDoInput( true );
            // Network failures and HTTP errors surface as exceptions thrown to the caller.
            con.connect();
            // The response body is returned as read; the server's reply is taken as the key
            // without parsing.
            return IOFunctions.readAsciiString( con.getInputStream() );
    }
    
    /**
     * Validates a JDBC Database using a {@link RepoDatabaseValidator}
     * 
     * @param driver the driver
     * @param url the url
     * @param password the password
     * @param property the property
     * @return a error message or null if no error occurred
     */
    public static String validateDatabase(@Nullable String driver, @Nullable String url, @Nullable String password,
                                        @Nullable String property) {
        // The constructor order is driver, password, property, url, so url goes fourth, not
        // second; the last argument is always empty.
        return new RepoDatabaseValidator( driver, password, property, url, "" ).validateSettings(); //$NON-NLS-1$
    }
    
    /**
     * Validates Keystore settings using {@link BaseUtils#validateKeyStore(String, String, String, String, String)}
     * 
     * @param keyStorePath the keystore path
     * @param keyStorePass the keystore pass
     * @param alias the reports alias
     * @param keyPass the reports key pass
     * @param keyStoreType the keystore type
     * @return the error message
     */
    public static String validateKeyStore(@Nullable String keyStorePath, @Nullable String keyStorePass, @Nullable String alias,
                                        @Nullable String keyPass, @Nullable String keyStoreType) {
        return BaseUtils.validateKeyStore( keyStorePath, keyStorePass, alias, keyPass, keyStoreType);
    }
}
