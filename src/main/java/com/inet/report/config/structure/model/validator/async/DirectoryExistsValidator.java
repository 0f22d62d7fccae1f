package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.io.File;

/**
 * Validates if all directories in the given string exist.
 *
 *
 */
public class DirectoryExistsValidator implements ConfigValidator<String> {

    private boolean isMultiValue = false;
    private boolean useWorkDirectoryAsDefault = false;

    /**
     * Constructor
     */
    public DirectoryExistsValidator() {
        // default for serialisation
    }

    /**
     * Constructor
     *
     * @param isMultiValue when <code>true</code> it is allowed to have multiple filenames in a single configItem.
     *            Delimiters are ',' and ';'. Default is <code>false</code>.
     */
    public DirectoryExistsValidator( boolean isMultiValue ) {
        this( isMultiValue, false );
    }

    /**
     * Constructor
     *
     * @param isMultiValue when <code>true</code> it is allowed to have multiple filenames in a single configItem.
     *            Delimiters are ',' and ';'. Default is <code>false</code>.
     * @param useWorkDirectoryAsDefault is used only for SINGLE-VALUE not multi-value: when <code>true</code> an empty
     *            path returns a error message that contains the work directory on the server
     */
    public DirectoryExistsValidator( boolean isMultiValue, boolean useWorkDirectoryAsDefault ) {
        this.isMultiValue = isMultiValue;
        this.useWorkDirectoryAsDefault = useWorkDirectoryAsDefault;
    }

    @Override
    public String check( ConfigProperty<String> configItem ) {
        String path = configItem.getValue();
        if( path == null ) {
            path = "";
        }
        if( isMultiValue ) {
            StringBuilder invalide = new StringBuilder();
            final String filenames[] = path.split( "[,;]" );
            for( String filename : filenames ) {
                filename = filename.trim();
                if( filename.isEmpty() ) {
                    continue;
                }
                File file = new File( filename );
                if( !file.isDirectory() ) {
                    if( invalide.length() > 0 ) {
                        invalide.append( ", " );
                    }
                    invalide.append( filename );
                }
            }
            if( invalide.length() > 0 ) {
                return MsgAdmin.getInstance().getMsg( "config.error.directorynotfound", Msg.getThreadLocale(),
                                                      invalide.toString() );
            }
        } else {
            if( path.isEmpty() ) {
                if( useWorkDirectoryAsDefault ) {
                    File file = new File( "gibtesnicht" ).getAbsoluteFile().getParentFile();
                    String filePath = "";
                    if( file != null ) {
                        filePath = file.getAbsolutePath();
                    }
                    return MsgAdmin.getInstance().getMsg( "config.error.emptyDirectory", Msg.getThreadLocale(),
                                                          filePath );
                }
            } else if( !new File( path ).isDirectory() ) {
                return MsgAdmin.getInstance().getMsg( "config.error.directorynotfound", Msg.getThreadLocale(), path );
            }
        }

        return null;
    }

}
