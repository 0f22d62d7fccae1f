package com.inet.setupwizard.basicsteps;

import javax.annotation.Nonnull;

import com.inet.setupwizard.basicsteps.CommandExecutor.UnsuccessfulExecutionException;

/**
 * Reads and copies the preferences of the configurations and of the data sources between the 32-bit and the 64-bit
 * view of the Windows registry, with the program <code>reg</code>. Java keeps the system preferences below
 * HKEY_LOCAL_MACHINE and the user preferences below HKEY_CURRENT_USER in <code>Software\JavaSoft\Prefs</code>.
 */
public class WinRegistryManipulator
{
    private static final String PREFS           = "\\Software\\JavaSoft\\Prefs\\com\\inet\\report\\config";

    private static final String CONFIGURATIONS  = PREFS + "\\cc";

    private static final String DATASOURCES     = PREFS + "\\datasource";

    private final String        root;

    /**
     * @param root the registry root, HKLM or HKCU
     */
    private WinRegistryManipulator( String root )
    {
        this.root = root;
    }

    /**
     * @return the manipulator of the system preferences (HKEY_LOCAL_MACHINE)
     */
    @Nonnull
    public static WinRegistryManipulator forSystemNode()
    {
        return new WinRegistryManipulator( "HKLM" );
    }

    /**
     * @return the manipulator of the user preferences (HKEY_CURRENT_USER)
     */
    @Nonnull
    public static WinRegistryManipulator forCurrentUserNode()
    {
        return new WinRegistryManipulator( "HKCU" );
    }

    /**
     * @param configName the name of the configuration
     * @return true if the configuration exists in the 32-bit view
     * @throws UnsuccessfulExecutionException if reg can't be run
     */
    public boolean doesConfigExistInNode32( @Nonnull String configName ) throws UnsuccessfulExecutionException
    {
        return exists( configKey( configName ), 32 );
    }

    /**
     * @param configName the name of the configuration
     * @return true if the configuration exists in the 64-bit view
     * @throws UnsuccessfulExecutionException if reg can't be run
     */
    public boolean doesConfigExistInNode64( @Nonnull String configName ) throws UnsuccessfulExecutionException
    {
        return exists( configKey( configName ), 64 );
    }

    /**
     * Copy a configuration with its sub keys from the 32-bit to the 64-bit view.
     * @param configName the name of the configuration
     * @throws UnsuccessfulExecutionException if reg fails
     */
    public void copyConfigurationFromNode32ToNode64( @Nonnull String configName ) throws UnsuccessfulExecutionException
    {
        String key = configKey( configName );
        copy32To64( key, key );
    }

    /**
     * @return true if the data sources key exists in the 32-bit view
     * @throws UnsuccessfulExecutionException if reg can't be run
     */
    public boolean doesDataSourcesNodeExistInNode32() throws UnsuccessfulExecutionException
    {
        return exists( root + DATASOURCES, 32 );
    }

    /**
     * @return true if the data sources key exists in the 64-bit view and holds values or sub keys
     * @throws UnsuccessfulExecutionException if reg can't be run
     */
    public boolean doesNonEmptyDataSourcesNodeExistInNode64() throws UnsuccessfulExecutionException
    {
        String key = root + DATASOURCES;
        if( !exists( key, 64 ) )
        {
            return false;
        }
        String output = CommandExecutor.execute( "reg", "query", key, "/reg:64" );
        for( String line : output.split( "\\R" ) )
        {
            line = line.trim();
            // the first line names the key itself; any further line is a value or a sub key
            if( !line.isEmpty() && !line.equalsIgnoreCase( key ) && !line.equalsIgnoreCase( expand( key ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Create the data sources key in the 64-bit view if it is missing.
     * @throws UnsuccessfulExecutionException if reg fails
     */
    public void createDataSourcesNode64IfDoesNotExist() throws UnsuccessfulExecutionException
    {
        String key = root + DATASOURCES;
        if( !exists( key, 64 ) )
        {
            CommandExecutor.execute( "reg", "add", key, "/reg:64", "/f" );
        }
    }

    /**
     * Copy the data sources with their sub keys from the 32-bit to the 64-bit view.
     * @throws UnsuccessfulExecutionException if reg fails
     */
    public void copyDataSourcesFromNode32ToNode64() throws UnsuccessfulExecutionException
    {
        copy32To64( root + DATASOURCES, root + DATASOURCES );
    }

    /**
     * @param configName the name of the configuration
     * @return the full key of the configuration
     */
    private String configKey( String configName )
    {
        return root + CONFIGURATIONS + "\\" + encode( configName );
    }

    /**
     * Java writes a preference node name in the registry with an upper case letter as a slash and the letter, a
     * backslash as two slashes, a slash as a backslash and other characters outside printable ASCII as "/!" and their
     * hex code.
     * @param name the node name
     * @return the name as it stands in the registry
     */
    private static String encode( String name )
    {
        StringBuilder builder = new StringBuilder();
        for( char ch : name.toCharArray() )
        {
            if( ch < 0x20 || ch > 0x7f )
            {
                builder.append( "/!" ).append( String.format( "%04x", (int)ch ) );
            }
            else if( ch == '\\' )
            {
                builder.append( "//" );
            }
            else if( ch == '/' )
            {
                builder.append( '\\' );
            }
            else
            {
                if( Character.isUpperCase( ch ) )
                {
                    builder.append( '/' );
                }
                builder.append( ch );
            }
        }
        return builder.toString();
    }

    /**
     * @param key a key that starts with HKLM or HKCU
     * @return the key with the long name of the root, as reg prints it
     */
    private static String expand( String key )
    {
        return key.replaceFirst( "^HKLM", "HKEY_LOCAL_MACHINE" ).replaceFirst( "^HKCU", "HKEY_CURRENT_USER" );
    }

    /**
     * @param key the key
     * @param view 32 or 64
     * @return true if the key exists
     * @throws UnsuccessfulExecutionException if reg can't be run
     */
    private static boolean exists( String key, int view ) throws UnsuccessfulExecutionException
    {
        try
        {
            CommandExecutor.execute( "reg", "query", key, "/reg:" + view );
            return true;
        }
        catch( UnsuccessfulExecutionException ex )
        {
            if( ex.getExitCode() == 1 )
            {
                // reg query ends with 1 if the key does not exist
                return false;
            }
            throw ex;
        }
    }

    /**
     * Copy a key of the 32-bit view into the 64-bit view: export it, then import the file into the other view.
     * @param source the key in the 32-bit view
     * @param target the key in the 64-bit view
     * @throws UnsuccessfulExecutionException if reg fails
     */
    private static void copy32To64( String source, String target ) throws UnsuccessfulExecutionException
    {
        java.io.File file;
        try
        {
            file = java.io.File.createTempFile( "regcopy", ".reg" );
        }
        catch( java.io.IOException ex )
        {
            throw new UnsuccessfulExecutionException( "No temporary file for the registry export", -1, ex );
        }
        try
        {
            CommandExecutor.execute( "reg", "export", source, file.getAbsolutePath(), "/reg:32", "/y" );
            CommandExecutor.execute( "reg", "import", file.getAbsolutePath(), "/reg:64" );
        }
        finally
        {
            file.delete();
        }
    }
}
