package com.inet.pdfc.util;

import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.generator.DocumentParserTask;
import com.inet.pdfc.i18n.Msg;
import com.inet.shared.utils.Version;

import java.io.IOException;
import java.util.Map;

/**
 * Utility for several license checks
 */
@SuppressWarnings( "WeakerAccess" )
public class LicenseHelper
{

    /**
     * Checks if the license of the user is valid and prints the result to the console.
     */
    public static void checkLicenseAndReport( String loggerKey, boolean withOcr, boolean comparisonAllowed,
                                              boolean allowExtraction )
    {
        try
        {
            // Blocks until a trial key arrives; the boolean argument is passed through as is.
            String license = PDFCLicenseChecker.requestTrialKeyAndWait( true );
            LicenseModel licenseModel = PDFCLicenseChecker.createModelFromEncryptedLicenseKey( license );
            //throws IOException if invalid
            DocumentParserTask.checkLicense( licenseModel, withOcr, comparisonAllowed, allowExtraction );
            boolean stored = PDFCLicenseChecker.storeLicense( license );

            System.out.println( Msg.getMsg( loggerKey, licenseModel.getExpirationDate() ) );
            // The key is still reported as valid when it could not be stored; only an extra notice
            // is printed.
            if( !stored )
            {
                System.out.println( Msg.getMsg( "License.WrongScope.Body" ) );
            }
        }
        catch( IOException e )
        {
            // Any IOException from requesting, decoding, checking or storing ends up here and only
            // its message is printed.
            System.out.println( e.getMessage() );
        }
    }

    /**
     * Get the major version of the license. If the license has no version, the major version of the code is returned.
     *
     * @param licenseProperties properties
     * @return major version
     */
    public static int getMajorVersion( Map<String, String> licenseProperties )
    {
        // A present but unparsable "version" value is not caught here; whatever Version does with
        // it reaches the caller.
        if( licenseProperties.get( "version" ) != null )
        {
            return new Version( licenseProperties.get( "version" ) ).getMajor();
        }
        return VersionData.getMajor();
    }

    /**
     * Check if the license is a trial license.
     *
     * @param licenseProperties properties
     * @return true if trial
     */
    public static boolean isTrial( Map<String, String> licenseProperties )
    {
        // Only the exact lowercase string "true" counts; a missing key or any other value means
        // not trial.
        return "true".equals( licenseProperties.get( "trial" ) );
    }

    /**
     * @param licenseProperties the properties of a license
     * @return true if no expiration date exists
     */
    public static boolean hasNoExpiration( Map<String, String> licenseProperties )
    {
        // A present key counts as an expiration even when its value is empty.
        return licenseProperties.get( "expires" ) == null;
    }
}
