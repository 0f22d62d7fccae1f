package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFC;
import com.inet.plugin.RemoteGuiInformation;
import com.inet.shared.utils.Version;

/**
 * Accessor for version data.
 */
@InternalApi
public class VersionData {

    /**
     * Parsed once at class load; the getters read from this instance.
     */
    private static final Version version = new Version( "26.10.237 (2026-11-05)" );


    /**
     * Get the major value
     *
     * @return major
     */
    public static int getMajor() {
        return version.getMajor();
    }


    /**
     * Get the minor value
     *
     * @return minor
     */
    public static int getMinor() {
        return version.getMinor();
    }


    /**
     * Get the revision value
     *
     * @return the build
     */
    public static int getBuild() {
        return version.getBuild();
    }


    /**
     * Get the microbuild value
     *
     * @return the microbuild
     */
    public static int getMicroBuild() {
        return version.getMicroBuild();
    }


    /**
     * Get the product name.
     * @return the product name.
     */
    public static String getProductName() {
        String name = RemoteGuiInformation.PRODUCT_NAME.get();
        // A null, empty or blank configured name falls back to the default product name.
        if( name == null || name.isEmpty() || name.isBlank() ) {
            return "Example Comparer";
        }
        return name;
    }


    /**
     * Get the creator string
     *
     * @param forMetaData if true the result must be compatible as PDF creator meta data  
     * @return the string
     */
    public static String getCreatorString( boolean forMetaData ) {
        // Metadata form: a custom name that already contains the default name yields the default
        // name alone, and any other custom name is credited to the default product. Both omit the
        // version, which only the case without a custom name carries.
        if( forMetaData ) {
            String custom = RemoteGuiInformation.PRODUCT_NAME.get();
            String parentA = "Example Comparer " + PDFC.getVersion( true, false );
            if( custom != null && !custom.isEmpty() && !custom.isBlank() ) {
                if( custom.contains( "Example Comparer" ) ) {
                    // both are contained
                    return "Example Comparer";
                }
                // the custom product name is named together with the original product
                return custom + " (powered by Example Comparer)";
            }
            return parentA;
        }
        // Otherwise the product name, custom or default, followed by the version.
        return getProductName() + " " + PDFC.getVersion( true, false );
    }
}
