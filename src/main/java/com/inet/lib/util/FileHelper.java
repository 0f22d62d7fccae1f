package com.inet.lib.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.SuppressFBWarnings;

/**
 * Helper to copy/delete files and resources
 * @deprecated There is no replacement.
 */
@Deprecated
public class FileHelper {

    /**
     * Copy a file
     *
     * @param from from file
     * @param to to file
     * @param options {@link StandardCopyOption}
     * @throws IOException Copy failed after some retries.
     */
    public static void copyFile( Path from, Path to, CopyOption... options ) throws IOException {

        // retry a few times with a short sleep in between
        IOException ex = null;
        // Up to five attempts. Once all fail, the last IOException is rethrown.
        for( int i = 0; i < 5; i++ ) {
            try {
                Files.copy( from, to, options );
                return;
            } catch( IOException e ) {
                ex = e;
            }
            try {
                // An interrupt during the pause is swallowed and the next attempt follows.
                Thread.sleep( retryDelay( i ) );
            } catch( InterruptedException e1 ) {
                // retry
            }
        }
        if(ex != null) {
            throw ex;
        }
    }

    private static long retryDelay( int i ) {
        return 5L * (4 ^ i);
    }

    /**
     * Move a file
     *
     * @param from from file
     * @param to to file
     * @param options {@link StandardCopyOption}
     * @throws IOException Move failed after some retries.
     */
    public static void moveFile( Path from, Path to, CopyOption... options ) throws IOException {

        // retry a few times with a short sleep in between
        IOException ex = null;
        // Up to five attempts with pauses. The last IOException is rethrown if all fail.
        for( int i = 0; i < 5; i++ ) {
            try {
                Files.move( from, to, options );
                return;
            } catch( IOException e ) {
                ex = e;
            }
            try {
                Thread.sleep( retryDelay( i ) );
            } catch( InterruptedException e1 ) {
                // retry
            }
        }
        if(ex != null) {
            throw ex;
        }
    }

    /**
     * Copy all out of a folder into a other folder
     *
     * @param srcDir folder to copy out of
     * @param targetDir folder to copy into
     * @throws IOException Copy failed
     */
    public static void copyDirectory( final Path srcDir, final Path targetDir ) throws IOException {
        // If srcDir is a plain file, the walk visits only that file and copies it to targetDir
        // itself.
        if( Files.isDirectory( srcDir ) ) {
            Files.createDirectories( targetDir );
        }
        Files.walkFileTree( srcDir, new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
                CopyOption[] options = new CopyOption[0];
                Path         pathFile = srcDir.relativize( dir );
                Path         target    = targetDir.resolve( pathFile );
                try {
                    // Copying a directory creates it empty. An existing target directory is kept
                    // and its contents are merged.
                    Files.copy( dir, target, options );
                } catch( FileAlreadyExistsException x ) {
                    // ignore it
                }
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                Path pathFile = srcDir.relativize( file );
                // Files overwrite existing targets, with the same retries as copyFile.
                CopyOption[] options = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };
                copyFile( file, targetDir.resolve( pathFile ), options );
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFileFailed( Path file, IOException exc ) throws IOException {
                // Any unreadable entry aborts the whole copy.
                throw exc;
            }
            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        } );
    }

    /**
     * Copies a resource content to a file path.
     * @param resource the resource to copy into a file.
     * @param path The path where to save the resource.
     * @throws IOException the resource can not be read or the file can not be written.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification="Caller must check that only save URLs are used")
    public static void copyResource( URL resource, Path path ) throws IOException {
        // retry a few times with a short sleep in between
        IOException ex = null;
        // Each attempt reopens the resource and truncates the file, so output from a failed
        // attempt is overwritten.
        for( int i = 0; i < 5; i++ ) {
            try (
                InputStream in = resource.openStream();
                FileOutputStream out = new FileOutputStream( path.toFile() )) {
                IOFunctions.copyData( in, out );
                return;
            } catch( IOException e ) {
                ex = e;
            }
            try {
                Thread.sleep( retryDelay( i ) );
            } catch( InterruptedException e1 ) {
                // retry
            }
        }
        if(ex != null) {
            throw ex;
        }
    }

    /**
     * Deletes a folder with all its content, with the same retries as {@link #deleteFileIfExists(Path)} for each entry.
     * No error is generated if the folder does not exist; symbolic links are deleted, not followed.
     *
     * @param directory the folder
     * @throws IOException Delete failed after some retries.
     */
    public static void deleteDirectoryWithContent( Path directory ) throws IOException {
        if( !Files.exists( directory, LinkOption.NOFOLLOW_LINKS ) ) {
            return;
        }
        Files.walkFileTree( directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                deleteFileIfExists( file );
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException {
                if( exc != null ) {
                    throw exc;
                }
                deleteFileIfExists( dir );
                return FileVisitResult.CONTINUE;
            }
        } );
    }

    /**
     * Deletes a file or folder. No error is generated if the file does not exist.
     *
     * @param path the file or folder
     * @throws IOException Delete failed after some retries.
     */
    public static void deleteFileIfExists( Path path ) throws IOException {

        // retry a few times with a short sleep in between
        IOException ex = null;
        for( int i = 0; i < 5; i++ ) {
            try {
                // A non-empty directory cannot be deleted this way, so folders must be empty
                // first.
                Files.deleteIfExists( path );
                return;
            } catch( IOException e ) {
                ex = e;
            }
            try {
                Thread.sleep( retryDelay( i ) );
            } catch( InterruptedException e1 ) {
                // retry
            }
        }
        if(ex != null) {
            throw ex;
        }
    }
}
