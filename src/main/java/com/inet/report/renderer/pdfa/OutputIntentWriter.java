package com.inet.report.renderer.pdfa;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * Generate the OutputIntents with DestOutputProfile for PDF/A 1b
 */
public class OutputIntentWriter {
    
    private static final byte[] SRGB_PROFILE_NAME = BaseUtils.getBytes( "sRGB IEC61966-2.1" );
    private static final byte[] OUTPUT_INTENT_TYPE = BaseUtils.getBytes( "/Type/OutputIntent" );

    /**
     * @return the default ICC profile as a byte array.
     */
    public byte[] getDefaultIccProfile()
    {
        return getIccProfile( ColorSpace.CS_sRGB );
    }
    
    /**
     * @param cs int ColorSpace constant, see java.awt.color.ColorSpace
     * @return ICC profile for given colorspace as byte array.
     */    
    public byte[] getIccProfile( int cs )
    {
        // The profile is fetched on each call. cs must be one of the predefined ColorSpace
        // constants.
        ICC_Profile profile = ICC_Profile.getInstance( cs );
        return profile.getData();
    }
    
    /**
     * @param destProfile the DestOutputProfile reference
     * @return output intent data to use in pdf document
     */
    public byte[] buildOutputIntent( byte[] destProfile )
    {
        MemoryStream os = new MemoryStream();

        os.write( BaseUtils.getBytes( "/OutputIntents" ) );
        os.write( BaseUtils.getBytes( "[<<" ) );
        
        //OutputCondition (sRGB);
        os.write( BaseUtils.getBytes( "/OutputConditionIdentifier(" ) );
        // The same name is used as both the condition identifier and the info string, so these
        // must match the sRGB profile that is embedded.
        os.write( SRGB_PROFILE_NAME );
        os.write( ')' );
        os.write( BaseUtils.getBytes( "/Info(" ) );
        os.write( SRGB_PROFILE_NAME );
        os.write( ')' );
        
        //DestOutputProfile
        os.write( BaseUtils.getBytes( "/DestOutputProfile " ) );
        // destProfile is written as given, so it must already be a PDF reference or object text,
        // not the raw profile bytes.
        os.write( destProfile );

        os.write( OUTPUT_INTENT_TYPE );
        
        os.write( BaseUtils.getBytes( "/S" ) );
        // The subtype marks this intent for PDF/A-1. Keys are written with no separators because
        // PDF names and delimiters end one another.
        os.write( BaseUtils.getBytes( "/GTS_PDFA1" ) );
        os.write( BaseUtils.getBytes( ">>]" ) );

        return os.toByteArray();
    }

}
