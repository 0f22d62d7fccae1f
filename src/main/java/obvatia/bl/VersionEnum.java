package obvatia.bl;

/**
 * The libraries of the application server that the report server needs, with their patch jars.
 */
public enum VersionEnum {

    SERVER_API( "server-api.jar", "patchserver-api.jar", "obvatia.proxy.ProxyAppServer" ),
    SERVER_COMMON( "server-common.jar", "patchserver-common.jar", "obvatia.util.ExceptionHandler" );

    private final String libraryName;
    private final String patchJarName;
    private final String classToInstantiate;

    private VersionEnum( String libraryName, String patchJarName, String classToInstantiate ) {
        this.libraryName = libraryName;
        this.patchJarName = patchJarName;
        this.classToInstantiate = classToInstantiate;
    }

    /**
     * The file name of the library jar.
     */
    public String getLibraryName() {
        return libraryName;
    }

    /**
     * The file name of the library's patch jar.
     */
    public String getPatchJarName() {
        return patchJarName;
    }

    /**
     * A class of the library, loaded to see whether the library is on the class path.
     */
    public String getClassToInstantiate() {
        return classToInstantiate;
    }
}
