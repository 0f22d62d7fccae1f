package obvatia.util;

/**
 * The versions of outside libraries that the application was built with.
 */
public class ABSVersions {

    /** The version of the JBuilder layout library jbcl.jar; the first commit names none, this is its last release. */
    private static final String JBCL_VERSION = "3.2";

    public static String getJbclVersion() {
        return JBCL_VERSION;
    }
}
