/*
 * Static entry points for server-side custom actions: checking entered license keys, requesting a
 * trial license over HTTP, and validating repository database and key store settings. The license
 * methods report bad input as an IllegalArgumentException whose text comes from MsgAdmin. The two
 * validators delegate to RepoDatabaseValidator and BaseUtils and return their string result
 * unchanged. The methods share no state.
 */
package com.inet.report.config.structure;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.structure.model.action.LicenseKeyInfoVO;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.util.RepoDatabaseValidator;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * This Class provides Methods to be called by Custom Actions on the Server-Side
 *
 */
public class CustomActionService
{

    public static LicenseKeyInfoVO[] checkLicense( LicenseProperty licenseProp ) throws IllegalArgumentException
    {
        // The property value is cast to a list of key strings; a null value means nothing was
        // entered.
        ArrayList<String> keys = (ArrayList<String>)licenseProp.getValue();
        if( keys == null )
        {
            throw new IllegalArgumentException( MsgAdmin.getInstance().getMsg( "license.noKeyEntered" ) );
        }
        ArrayList<LicenseKeyInfoVO> ret = new ArrayList<LicenseKeyInfoVO>();
        ConfigurationManager cmgr = ConfigurationManager.getInstance();
        // One result per entered key, in input order, so an empty list yields an empty array.
        for( int i = 0; i < keys.size(); i++ )
        {
            // Surrounding whitespace is trimmed, so " ABC " is checked as "ABC".
            LicenseKeyInfo licenseKeyInfo = cmgr.getLicenseKeyInfo( keys.get(i).trim() );
            ret.add( new LicenseKeyInfoVO(licenseKeyInfo.isValid(), licenseKeyInfo.isValidVersion(), licenseKeyInfo.isValidIPAddress(), licenseKeyInfo.isValidCPUCount(), licenseKeyInfo.isExpired(), licenseKeyInfo.isPlus(), licenseKeyInfo.isSite(), licenseKeyInfo.getLicenseText(), licenseKeyInfo.getLicensee() ) );
        }
        return ret.toArray( new LicenseKeyInfoVO[ret.size()] );
    }

    public static String generateTrialLicense( String serverIP, boolean isPlus) throws Exception
    {
        StringBuilder b = new StringBuilder( "http://www.vendor.example/external-services/licensekeyremoterequest_trial.php?ip=" );

        // The local host is resolved before the IP checks, so a resolution failure is thrown even
        // for bad input.
        InetAddress addr = InetAddress.getLocalHost();

        if( ( !serverIP.matches( "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}" ) ) )
        {
            throw new IllegalArgumentException( MsgAdmin.getInstance().getMsg( "license.noIPSelected.msg" ) );
        }

        // Loopback addresses are refused.
        if( serverIP.equals( "127.0.0.1" ) || serverIP.equals( "127.0.1.1" ) )
        {
            throw new IllegalArgumentException( MsgAdmin.getInstance().getMsg( "license.localIPNotAllowed.msg" ) );
        }

        b.append( serverIP );
        b.append( "&version=" );
        b.append( 13 );
        b.append( "&host=" );
        // The request carries this machine's host name alongside the chosen server IP.
        b.append( addr.getHostName() );
        if(isPlus)
        {
            b.append("&type=Plus");
        }

        URL url = new URL( b.toString() );
        URLConnection conn = url.openConnection();
        conn.setDoInput( true );
        conn.connect();
        InputStream inputStream = conn.getInputStream();
        // The whole response body is read as ASCII and returned as the result.
        return IOFunctions.readAsciiString( inputStream );
    }

    public static String validateDatabase( @Nullable String server, @Nullable String database, @Nullable String user, @Nullable String pwd)
    {
        // The constructor takes user and password before the database name, so the argument order
        // differs from this method's parameters.
        RepoDatabaseValidator validator = new RepoDatabaseValidator(server, user, pwd, database, "");
        return validator.validateSettings();
    }

    public static String validateKeyStore( @Nullable String keyStoreName, @Nullable String alias, @Nullable String aliaspwd, @Nullable String type, @Nullable String keyStorePwd)
    {
        return BaseUtils.validateKeyStore( keyStoreName,  alias,  aliaspwd,  type,  keyStorePwd);
    }
}
