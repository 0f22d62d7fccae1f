package com.inet.maintenance.api.backup;

import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helper methods for backup tasks.
 */
public class BackupHelper {

    /**
     * Writes every entry with a value below the folder into a zip file. The names in the zip are the paths relative to
     * the folder.
     *
     * @param folder the persistence folder
     * @param zipFile the zip file to write
     * @param progress receives the progress after each written entry, can be null
     * @throws IOException if the zip file can't be written
     */
    public void createZipFromFolderContent( PersistenceEntry folder, Path zipFile, FileProgress progress ) throws IOException {
        List<PersistenceEntry> entries = new ArrayList<>();
        for( PersistenceEntry child : folder.getChildren() ) {
            collect( child, entries );
        }
        String prefix = folder.getPath();
        if( !prefix.endsWith( "/" ) ) {
            prefix += '/';
        }
        try( OutputStream out = Files.newOutputStream( zipFile ); ZipOutputStream zip = new ZipOutputStream( out ) ) {
            int count = 0;
            for( PersistenceEntry entry : entries ) {
                try( InputStream input = entry.getInputStream() ) {
                    if( input != null ) {
                        String path = entry.getPath();
                        zip.putNextEntry( new ZipEntry( path.startsWith( prefix ) ? path.substring( prefix.length() ) : entry.getName() ) );
                        input.transferTo( zip );
                        zip.closeEntry();
                    }
                }
                count++;
                if( progress != null ) {
                    progress.progressUpdate( count * 100 / entries.size(), count );
                }
            }
        }
    }

    /**
     * Adds the entry if it has a value, and all its children.
     *
     * @param entry the entry
     * @param entries the list of entries with a value
     */
    private static void collect( PersistenceEntry entry, List<PersistenceEntry> entries ) {
        if( entry.size() > 0 || entry.getChildren().isEmpty() ) {
            entries.add( entry );
        }
        for( PersistenceEntry child : entry.getChildren() ) {
            collect( child, entries );
        }
    }
}
