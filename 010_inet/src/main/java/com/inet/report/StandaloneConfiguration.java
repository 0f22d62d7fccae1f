package com.inet.report;

import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.plugin.ServerPlugin;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.ReportingServerPlugin;

import java.io.File;

/**
 * Command-line configuration tool. It adds data source import options to the recovery
 * configuration handling.
 */
public class StandaloneConfiguration extends RecoveryConfiguration {

    /**
     * Main method
     *
     * @param args command line args
     * @throws Exception when something went wrong
     */
    public static void main( String[] args ) throws Exception {
        new StandaloneConfiguration().mainLoop( args );
    }

    protected ServerPlugin getCoreServerPlugin() {
        return new ReportingServerPlugin();
    }

    @Override
    protected int consumeArgs( String[] argv, int index ) throws Exception {
        int i = index;
        // Options are matched case-insensitively, so both -importDatasource and -importdatasource
        // work.
        String s = argv[i++].toLowerCase();
        switch( s ) {
            case "-importdatasource":
            case "-forceimportdatasource":
                String scopeStr = null;
                String filePath = null;
                // Scope and file are taken only if both are present. Otherwise they stay null and
                // importDataSource prints usage, and only the option itself is consumed.
                if( argv.length >= i + 2 ) {
                    scopeStr = argv[i++];
                    filePath = argv[i++];
                }
                // The force variant replaces an existing data source with the same name. The plain
                // variant creates an extra one under a unique name.
                importDataSource( scopeStr, filePath, s.equals( "-forceimportdatasource" ) );
                break;
            default:
                return super.consumeArgs( argv, index );
        }
        return i;
    }

    protected void printHelp() {
        System.out.println( "--------------------------------------------------------------------------" );
        System.out.println( "-importDatasource <scope> < file> | Imports data source from XML as export-" );
        System.out.println( "                                 | -ed by the data source manager. If a   " );
        System.out.println( "                                 | data source under the same name already" );
        System.out.println( "                                 | exists, an additional one will be creat" );
        System.out.println( "                                 | ed with a unique name.                 " );
        System.out.println( "--------------------------------------------------------------------------" );
        System.out.println( "-forceImportDatasource           | Imports data source from XML as        " );
        System.out.println( " <scope> < file>                  | exported by the data source manager.   " );
        System.out.println( "                                 | If a data source under the same name   " );
        System.out.println( "                                 | already exists, it will be replaced.   " );
    }

    /**
     * Check that the sourcefile at least exists, is a file and is readable.
     * 
     * @param sourceFile
     *            The file to check
     * @return whether to continue processing or not
     */
    private static boolean validateSourceFile( File sourceFile ) {
        // Checks run in order: exists, then is a file, then is readable. Only the first failure is
        // reported.
        boolean validated = true;
        if( !sourceFile.exists() ) {
            System.err.println( "A file with the name \"" + sourceFile.getName() + "\" does not exist." );
            validated = false;
        } else {
            if( !sourceFile.isFile() ) {
                System.err.println( "The specified source file \"" + sourceFile.getName() + "\" is not a file." );
                validated = false;
            } else {
                if( !sourceFile.canRead() ) {
                    System.err.println( "The specified source file \"" + sourceFile.getName() + "\" is not readable." );
                    validated = false;
                }
            }
        }
        return validated;
    }

    /**
     * Check if the selected scope has write access.
     * 
     * @param scopeIndex
     *            the scope to check
     * @return whether the operation may continue or not
     */
    private static boolean checkWriteScope( int scopeIndex ) {
        boolean allowWrite = true;
        // -1 comes from scopeIndexOf when the name matched neither scope 2 nor scope 1, the only
        // scopes accepted for import.
        if( scopeIndex == -1 ) {
            System.err.println( "Only the import to scope \"" + ConfigurationManager.getScopeName( 2 )
                    + "\" or \"" + ConfigurationManager.getScopeName( 1 ) + "\" is possible." );
            allowWrite = false;
        } else {
            if( !ConfigurationManager.isWriteable( scopeIndex ) ) {
                System.err.println( "You have no writing rights to scope \"" + ConfigurationManager.getScopeName( scopeIndex) + "\"." );
                allowWrite = false;
            }
        }
        return allowWrite;
    }

    /**
     * Obtein the scopeID for the selected scopeName.
     * 
     * @param scopeStr
     *            the scope name to get the ID for
     * @return the ID or -1 if no corrensponding scope exists.
     */
    private static int scopeIndexOf( String scopeStr ) {
        int scopeIndex = -1;
        // The name is matched case-insensitively against the names ConfigurationManager gives for
        // scopes 2 and 1.
        if( scopeStr.equalsIgnoreCase( ConfigurationManager.getScopeName( 2 ) ) ) {
            scopeIndex = 2;
        } else if( scopeStr.equalsIgnoreCase( ConfigurationManager.getScopeName( 1 ) )) { 
            scopeIndex = 1;
        }
        return scopeIndex;
    }

    /**
     * Imports a datasource from an external file to a scope.
     * 
     * @param scopeStr
     *            the scope to import into
     * @param filePath
     *            the file to import
     * @param replaceExisting
     *            {@code true} if existing datasources should be replaced<br>
     *            {@code false} if only non-conflicting datasources should be imported
     */
    private static void importDataSource( final String scopeStr, final String filePath, final boolean replaceExisting ) {
        if( scopeStr == null || filePath == null ) {
            System.err.println( "The scope as well as the datasource file you wish to import must be specified." );
            if( replaceExisting ) {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportDatasource <scope> < file>" );
            } else {
                System.err.println( "Usage: java -jar ClearReports.jar -importDatasource <scope> < file>" );
            }
        } else {
            // The scope is validated before the file, so a bad scope is reported even if the file
            // is missing too.
            int scopeIndex = scopeIndexOf( scopeStr );
            if( !checkWriteScope( scopeIndex ) ) {
                return;
            }
            File sourceFile = new File( filePath );
            if( !validateSourceFile( sourceFile ) ) {
                return;
            }
            try {
                if( replaceExisting ) {
                    DataSourceConfigurationManager.forceImportDataSourceConfigurations( scopeIndex, sourceFile );
                } else {
                    DataSourceConfigurationManager.importDataSourceConfigurations( scopeIndex, sourceFile );
                }
            } catch( ReportException e ) {
                System.err.println( "Error encountered while importing datasource:" );
                e.printStackTrace( System.err );
            }
        }
    }

}
