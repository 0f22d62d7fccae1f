package obvatia.util;

/**
 * Helpers of the application's libraries.
 */
public class ABSUtil {

    /**
     * The version of a loaded package from its jar's manifest: the specification version if asked for, otherwise the
     * implementation version; null if the manifest names none.
     * @throws Exception if no class of the package is loaded
     */
    public static String getVersionPackage( String packageName, boolean specification ) throws Exception {
        Package pack = ClassLoader.getSystemClassLoader().getDefinedPackage( packageName );
        if( pack == null ) {
            pack = ABSUtil.class.getClassLoader().getDefinedPackage( packageName );
        }
        if( pack == null ) {
            throw new Exception( "Package " + packageName + " not found" );
        }
        return specification ? pack.getSpecificationVersion() : pack.getImplementationVersion();
    }
}
