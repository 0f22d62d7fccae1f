package obvatia.bl;

import java.io.File;
import java.util.ArrayList;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * The version major.minor.revision of a library jar, read from the Implementation-Version of its manifest. The lists
 * that the fill methods return hold the base jar at index 0 and, if present, its patch jar at index 1.
 */
public class Version {

    private static String versionManualArgument;

    private final int major;
    private final int minor;
    private final int revision;
    private int revisionOfPatch;

    public Version( String version ) {
        String[] parts = version.trim().split( "[.-]" );
        major = parts.length > 0 ? Integer.parseInt( parts[0] ) : 0;
        minor = parts.length > 1 ? Integer.parseInt( parts[1] ) : 0;
        revision = parts.length > 2 ? Integer.parseInt( parts[2] ) : 0;
    }

    /**
     * The version given on the command line, which replaces the checks of the jars; null if none.
     */
    public static String getVersionManualArgument() {
        return versionManualArgument;
    }

    public static void setVersionManualArgument( String version ) {
        versionManualArgument = version;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * The revision of the patch jar of this library, 0 if there is no patch jar.
     */
    public int getRevisionOfPatch() {
        return revisionOfPatch;
    }

    /**
     * Versions of the report server (6) or the SNMP agent (13); null if the jar is not on the class path.
     */
    public static ArrayList<Version> fillVersion( Logger log, int application ) {
        String jar = application == 13 ? "ABSSnmpAgent.jar" : "reportserver.jar";
        return fill( log, jar, "patch" + jar );
    }

    public static Version fillResourcesVersion( Logger log ) {
        ArrayList<Version> list = fill( log, "resources.jar", null );
        return list == null ? null : list.get( 0 );
    }

    public static ArrayList<Version> fillServerApiVersion( Logger log ) {
        return fill( log, VersionEnum.SERVER_API.getLibraryName(), VersionEnum.SERVER_API.getPatchJarName() );
    }

    public static ArrayList<Version> fillServerCommonVersion( Logger log ) {
        return fill( log, VersionEnum.SERVER_COMMON.getLibraryName(), VersionEnum.SERVER_COMMON.getPatchJarName() );
    }

    private static ArrayList<Version> fill( Logger log, String jarName, String patchJarName ) {
        Version base = read( log, jarName );
        if( base == null ) {
            return null;
        }
        ArrayList<Version> list = new ArrayList<>();
        list.add( base );
        Version patch = patchJarName == null ? null : read( log, patchJarName );
        if( patch != null ) {
            base.revisionOfPatch = patch.revision;
            list.add( patch );
        }
        return list;
    }

    private static Version read( Logger log, String jarName ) {
        for( String entry : System.getProperty( "java.class.path", "" ).split( File.pathSeparator ) ) {
            File file = new File( entry );
            if( file.getName().equalsIgnoreCase( jarName ) && file.isFile() ) {
                try( JarFile jar = new JarFile( file ) ) {
                    String version = jar.getManifest() == null ? null
                                    : jar.getManifest().getMainAttributes().getValue( "Implementation-Version" );
                    if( version != null ) {
                        return new Version( version );
                    }
                    log.severe( "No version in " + jarName );
                } catch( Exception ex ) {
                    log.severe( "Cannot read the version of " + jarName + ": " + ex );
                }
            }
        }
        return null;
    }

    /**
     * Whether the patch jar (index 1) has the base jar's major and minor version and, unless revisions are not checked,
     * a revision not older than the base's; true if there is no patch jar.
     */
    public static boolean compareBaseAndPatchVersions( ArrayList<Version> versions, boolean noRevision ) {
        if( versions.size() < 2 ) {
            return true;
        }
        Version base = versions.get( 0 );
        Version patch = versions.get( 1 );
        return base.equals( patch ) && (noRevision || patch.revision >= base.revision);
    }

    /**
     * Whether two libraries have the same version and, unless revisions are not checked, the same revision.
     */
    public static boolean compareVersions( ArrayList<Version> first, ArrayList<Version> second, boolean noRevision ) {
        Version a = first.get( 0 );
        Version b = second.get( 0 );
        return a.equals( b ) && (noRevision || a.revision == b.revision);
    }

    /**
     * Equal if major and minor version are equal; the revision is compared separately.
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Version && ((Version)obj).major == major && ((Version)obj).minor == minor;
    }

    @Override
    public int hashCode() {
        return major * 1000 + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision;
    }
}
