package com.inet.lib.util;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import com.inet.annotations.InternalApi;

/**
 * Static helpers for streams, files, file URLs and IP addresses.
 */
@InternalApi
public class IOFunctions {

    /**
     * The bytes an external report reader writes in front of an error message instead of report data.
     */
    public static final byte[] PREFIX_ERROR = "ERROR:".getBytes( StandardCharsets.US_ASCII );

    /**
     * The leading bytes of a zip archive: the signature of a local file header.
     */
    private static final byte[] ZIP_SIGNATURE = { 'P', 'K', 3, 4 };

    /**
     * Result of {@link #compareIPAdress(String, String)} for two values that have no order: they are neither equal nor
     * lower nor higher.
     */
    private static final int NOT_COMPARABLE = 2;

    /**
     * No instances.
     */
    private IOFunctions() {
        // static only
    }

    /**
     * Read all remaining bytes of a stream. The stream is not closed.
     *
     * @param in the stream
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( @Nonnull InputStream in ) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Read the whole content of a file.
     *
     * @param file the file
     * @return the bytes
     * @throws FileNotFoundException if the file does not exist or is no regular file
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( @Nonnull File file ) throws IOException {
        try( FileInputStream in = new FileInputStream( file ) ) {
            return in.readAllBytes();
        }
    }

    /**
     * Fill the array completely from the stream. The stream is not closed.
     *
     * @param in the stream
     * @param data the array to fill
     * @throws EOFException if the stream ends before the array is full
     * @throws IOException if reading fails
     */
    public static void readCompletely( @Nonnull InputStream in, @Nonnull byte[] data ) throws IOException {
        int count = in.readNBytes( data, 0, data.length );
        if( count < data.length ) {
            throw new EOFException( "Stream ends after " + count + " of " + data.length + " bytes." );
        }
    }

    /**
     * Read all remaining bytes of a stream as text, one char for every byte (ISO-8859-1). The stream is not closed.
     *
     * @param in the stream
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readAsciiString( @Nonnull InputStream in ) throws IOException {
        return new String( in.readAllBytes(), StandardCharsets.ISO_8859_1 );
    }

    /**
     * Get a stream with one byte for every char of the text (ISO-8859-1), the reverse of
     * {@link #readAsciiString(InputStream)}.
     *
     * @param text the text
     * @return the stream
     */
    public static InputStream getAsciiStream( @Nonnull String text ) {
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.ISO_8859_1 ) );
    }

    /**
     * Read all remaining bytes of a stream as text. The stream is not closed.
     *
     * @param in the stream
     * @param charset the encoding of the bytes
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readString( @Nonnull InputStream in, @Nonnull Charset charset ) throws IOException {
        return new String( in.readAllBytes(), charset );
    }

    /**
     * Copy all remaining bytes from the input to the output. No stream is closed.
     *
     * @param in the source
     * @param out the target
     * @return the count of copied bytes
     * @throws IOException if reading or writing fails
     */
    public static long copyData( @Nonnull InputStream in, @Nonnull OutputStream out ) throws IOException {
        return in.transferTo( out );
    }

    /**
     * Read the content of a URL.
     *
     * @param url the URL
     * @return the bytes
     * @throws FileNotFoundException if the resource does not exist
     * @throws IOException if reading fails
     */
    public static byte[] getFileBuffer( @Nonnull URL url ) throws IOException {
        if( url == null ) {
            throw new FileNotFoundException( "resource not found" );
        }
        if( "file".equalsIgnoreCase( url.getProtocol() ) ) {
            return readBytes( getFile( url ) );
        }
        try( InputStream in = url.openStream() ) {
            return in.readAllBytes();
        }
    }

    /**
     * Read the given count of bytes from the current position of the file into memory.
     *
     * @param file the file
     * @param length the count of bytes
     * @return a stream over the bytes
     * @throws EOFException if the file ends before
     * @throws IOException if reading fails
     */
    public static DataInputStream loadDataInputStream( @Nonnull RandomAccessFile file, int length ) throws IOException {
        byte[] data = new byte[length];
        file.readFully( data );
        return new DataInputStream( new ByteArrayInputStream( data ) );
    }

    /**
     * Check if a stream starts with a zip archive. The stream must support mark and reset; its position does not change.
     *
     * @param in the stream
     * @return true, if the leading bytes are the signature of a zip archive
     * @throws IOException if reading fails
     */
    public static boolean isZipFile( @Nonnull InputStream in ) throws IOException {
        in.mark( ZIP_SIGNATURE.length );
        byte[] start = in.readNBytes( ZIP_SIGNATURE.length );
        in.reset();
        return Arrays.equals( start, ZIP_SIGNATURE );
    }

    /**
     * Check if a stream starts with the given bytes. The stream must support mark and reset. If it starts with the
     * prefix, the prefix is consumed and the stream stands at the bytes after it; else its position does not change.
     *
     * @param in the stream
     * @param prefix the expected leading bytes, for example {@link #PREFIX_ERROR}
     * @return true, if the stream starts with the prefix
     * @throws IOException if reading fails
     */
    public static boolean startsWith( @Nonnull InputStream in, @Nonnull byte[] prefix ) throws IOException {
        in.mark( prefix.length );
        byte[] start = in.readNBytes( prefix.length );
        if( Arrays.equals( start, prefix ) ) {
            return true;
        }
        in.reset();
        return false;
    }

    /**
     * Serialize an object with Java serialization, for example an exception that is delivered to another thread or
     * process.
     *
     * @param obj the object, it and all its fields must be serializable
     * @return the serialized bytes
     * @throws UncheckedIOException if the object can not be serialized
     */
    public static byte[] serialize( Object obj ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( obj );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
        return bytes.toByteArray();
    }

    /**
     * Encode an image as PNG data URL for the src attribute of an HTML img tag.
     *
     * @param image the image
     * @return the ASCII bytes of the URL "data:image/png;base64,..."
     * @throws IOException if the image can not be encoded
     */
    public static byte[] getDataURL( @Nonnull BufferedImage image ) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if( !ImageIO.write( image, "png", png ) ) {
            throw new IOException( "No PNG writer for the image type " + image.getType() );
        }
        byte[] prefix = "data:image/png;base64,".getBytes( StandardCharsets.US_ASCII );
        byte[] data = Base64.getEncoder().encode( png.toByteArray() );
        byte[] url = new byte[prefix.length + data.length];
        System.arraycopy( prefix, 0, url, 0, prefix.length );
        System.arraycopy( data, 0, url, prefix.length, data.length );
        return url;
    }

    /**
     * Get the URL of a local file.
     *
     * @param fileName the absolute or relative file name
     * @return the file URL of the absolute file
     * @throws MalformedURLException if no URL can be made from the name
     */
    public static URL getFileURL( @Nonnull String fileName ) throws MalformedURLException {
        return getFileURL( new File( fileName ) );
    }

    /**
     * Get the URL of a local file.
     *
     * @param file the file
     * @return the file URL of the absolute file; a directory URL ends with a slash
     * @throws MalformedURLException if no URL can be made from the file
     */
    public static URL getFileURL( @Nonnull File file ) throws MalformedURLException {
        return file.getAbsoluteFile().toURI().toURL();
    }

    /**
     * Get the URL for a text that is either a URL or a file name. A text without a protocol of at least two letters, for
     * example "C:\reports\a.rpt" or "reports/a.rpt", is taken as file name. The file does not need to exist.
     *
     * @param urlOrPath the URL or the file name
     * @return the URL, or null if the text is empty or neither a URL nor a valid file name
     */
    @Nullable
    @SuppressWarnings( "deprecation" )
    public static URL getURLFromString( @Nullable String urlOrPath ) {
        if( urlOrPath == null || urlOrPath.trim().isEmpty() ) {
            return null;
        }
        String text = urlOrPath.trim();
        if( hasProtocol( text ) ) {
            try {
                return new URL( text );
            } catch( MalformedURLException ex ) {
                // unknown protocol, try it as file name
            }
        }
        try {
            return getFileURL( text );
        } catch( MalformedURLException | InvalidPathException ex ) {
            return null;
        }
    }

    /**
     * Check if a text starts with a URL protocol of at least two chars followed by a colon.
     *
     * @param text the text
     * @return true, if a protocol was found
     */
    private static boolean hasProtocol( String text ) {
        int colon = text.indexOf( ':' );
        if( colon < 2 || !Character.isLetter( text.charAt( 0 ) ) ) {
            return false;
        }
        for( int i = 1; i < colon; i++ ) {
            char c = text.charAt( i );
            if( !Character.isLetterOrDigit( c ) && c != '+' && c != '-' && c != '.' ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the local file of a file URL. Escaped chars like %20 are decoded; a host part is taken as UNC server name.
     *
     * @param url a URL with the protocol "file"
     * @return the file
     * @throws IllegalArgumentException if the URL has another protocol
     */
    public static File getFile( @Nonnull URL url ) {
        if( !"file".equalsIgnoreCase( url.getProtocol() ) ) {
            throw new IllegalArgumentException( "No file URL: " + url );
        }
        try {
            return new File( url.toURI() );
        } catch( URISyntaxException | IllegalArgumentException ex ) {
            // not a valid URI, for example with spaces, or with a host part
            String path = URLDecoder.decode( url.getPath().replace( "+", "%2B" ), StandardCharsets.UTF_8 );
            String host = url.getHost();
            if( host != null && !host.isEmpty() ) {
                path = "//" + host + path;
            }
            return new File( path );
        }
    }

    /**
     * Get the local file name of a file URL.
     *
     * @param url a URL with the protocol "file"
     * @return the path of the file
     * @throws IllegalArgumentException if the URL is no file URL
     */
    public static String getFileName( @Nonnull URL url ) {
        return getFile( url ).getPath();
    }

    /**
     * Check if the URL names a local directory.
     *
     * @param url the URL
     * @return true, if it is a file URL of an existing directory
     */
    public static boolean isDirectory( @Nonnull URL url ) {
        if( !"file".equalsIgnoreCase( url.getProtocol() ) ) {
            return false;
        }
        try {
            return getFile( url ).isDirectory();
        } catch( IllegalArgumentException ex ) {
            return false;
        }
    }

    /**
     * Delete a file or a directory with all its content.
     *
     * @param file the file or directory
     * @return true, if it does not exist afterwards
     */
    public static boolean deleteDir( @Nonnull File file ) {
        File[] children = file.listFiles();
        if( children != null && !Files.isSymbolicLink( file.toPath() ) ) {
            for( File child : children ) {
                deleteDir( child );
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Delete a file or a directory with all its content. Symbolic links are deleted, not followed. A missing path is no
     * error.
     *
     * @param path the file or directory
     * @throws IOException if something can not be deleted
     */
    public static void deleteDir( @Nonnull Path path ) throws IOException {
        if( !Files.exists( path, LinkOption.NOFOLLOW_LINKS ) ) {
            return;
        }
        Files.walkFileTree( path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                Files.deleteIfExists( file );
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException {
                if( exc != null ) {
                    throw exc;
                }
                Files.deleteIfExists( dir );
                return FileVisitResult.CONTINUE;
            }
        } );
    }

    /**
     * Copy the content of a directory with all sub directories into another directory. Existing files are replaced,
     * other files in the target stay.
     *
     * @param source the directory to copy
     * @param target the target directory, created if needed
     * @throws IOException if copying fails
     */
    public static void copyDirectory( @Nonnull File source, @Nonnull File target ) throws IOException {
        if( !source.isDirectory() ) {
            throw new FileNotFoundException( source + " is no directory" );
        }
        Path from = source.toPath();
        Path to = target.toPath();
        Files.walkFileTree( from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
                Files.createDirectories( to.resolve( from.relativize( dir ).toString() ) );
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                Files.copy( file, to.resolve( from.relativize( file ).toString() ), StandardCopyOption.REPLACE_EXISTING );
                return FileVisitResult.CONTINUE;
            }
        } );
    }

    /**
     * Load the lines of a UTF-8 text file.
     *
     * @param file the file
     * @return the lines, an empty array if the file does not exist or can not be read
     */
    public static String[] loadList( @Nonnull File file ) {
        List<String> lines = new ArrayList<>();
        try( BufferedReader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) ) {
            for( String line; (line = reader.readLine()) != null; ) {
                lines.add( line );
            }
        } catch( NoSuchFileException | FileNotFoundException ex ) {
            // nothing saved yet
        } catch( IOException ex ) {
            // an unreadable list is an empty list
        }
        return lines.toArray( new String[lines.size()] );
    }

    /**
     * Save the entries as lines of a UTF-8 text file. A null entry is saved as empty line.
     *
     * @param file the file, its directory is created if needed
     * @param entries the entries, they should not contain line breaks
     * @throws UncheckedIOException if the file can not be written
     */
    public static void saveList( @Nonnull File file, @Nonnull String[] entries ) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if( parent != null ) {
                Files.createDirectories( parent.toPath() );
            }
            try( BufferedWriter writer = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ) ) {
                for( String entry : entries ) {
                    if( entry != null ) {
                        writer.write( entry );
                    }
                    writer.newLine();
                }
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * Compare two IP addresses numerically. IPv4 and IPv6 addresses in text form are supported; an IPv4 mapped IPv6
     * address (::ffff:a.b.c.d) counts as IPv4 address. No host names are resolved.
     *
     * @param ip1 the first address
     * @param ip2 the second address
     * @return -1 if the first address is lower, 1 if it is higher, 0 if both are equal. If one of the values is no IP
     *         address, or an IPv4 address is compared with an IPv6 address, the result is 0 for equal texts (ignoring
     *         case) and else 2: neither lower nor higher.
     */
    public static int compareIPAdress( @Nonnull String ip1, @Nonnull String ip2 ) {
        byte[] address1 = parseIP( ip1.trim() );
        byte[] address2 = parseIP( ip2.trim() );
        if( address1 == null || address2 == null || address1.length != address2.length ) {
            return ip1.trim().equalsIgnoreCase( ip2.trim() ) ? 0 : NOT_COMPARABLE;
        }
        for( int i = 0; i < address1.length; i++ ) {
            int diff = (address1[i] & 0xFF) - (address2[i] & 0xFF);
            if( diff != 0 ) {
                return diff < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Bring an IPv6 address into the full form that Java uses: 8 hexadecimal groups in lower case, without leading zeros
     * and without "::" abbreviation, for example "0:0:0:0:0:0:0:1" for "::1". An IPv4 mapped address (::ffff:a.b.c.d)
     * gives the IPv4 address "a.b.c.d". Brackets are removed, a zone like "%eth0" is kept.
     *
     * @param address the IPv6 address
     * @return the normalized address, or the address unchanged if it is no valid IPv6 address
     */
    public static String normalizeIPv6( @Nonnull String address ) {
        String text = address.trim();
        if( text.startsWith( "[" ) && text.endsWith( "]" ) ) {
            text = text.substring( 1, text.length() - 1 );
        }
        String zone = "";
        int percent = text.indexOf( '%' );
        if( percent >= 0 ) {
            zone = text.substring( percent );
            text = text.substring( 0, percent );
        }
        int[] groups = parseIPv6( text );
        if( groups == null ) {
            return address;
        }
        if( isIPv4Mapped( groups ) ) {
            return (groups[6] >> 8) + "." + (groups[6] & 0xFF) + "." + (groups[7] >> 8) + "." + (groups[7] & 0xFF);
        }
        StringBuilder builder = new StringBuilder( 39 + zone.length() );
        for( int i = 0; i < groups.length; i++ ) {
            if( i > 0 ) {
                builder.append( ':' );
            }
            builder.append( Integer.toHexString( groups[i] ) );
        }
        return builder.append( zone ).toString();
    }

    /**
     * Parse an IP address in text form.
     *
     * @param text the address
     * @return 4 bytes for IPv4 and IPv4 mapped addresses, 16 bytes for other IPv6 addresses, null if it is no address
     */
    @Nullable
    private static byte[] parseIP( String text ) {
        if( text.indexOf( ':' ) < 0 ) {
            return parseIPv4( text );
        }
        if( text.startsWith( "[" ) && text.endsWith( "]" ) ) {
            text = text.substring( 1, text.length() - 1 );
        }
        int percent = text.indexOf( '%' );
        if( percent >= 0 ) {
            text = text.substring( 0, percent );
        }
        int[] groups = parseIPv6( text );
        if( groups == null ) {
            return null;
        }
        if( isIPv4Mapped( groups ) ) {
            return new byte[] { (byte)(groups[6] >> 8), (byte)groups[6], (byte)(groups[7] >> 8), (byte)groups[7] };
        }
        byte[] bytes = new byte[16];
        for( int i = 0; i < 8; i++ ) {
            bytes[2 * i] = (byte)(groups[i] >> 8);
            bytes[2 * i + 1] = (byte)groups[i];
        }
        return bytes;
    }

    /**
     * Check if the groups of an IPv6 address hold an IPv4 mapped address, ::ffff:a.b.c.d.
     *
     * @param groups the 8 groups
     * @return true, if mapped
     */
    private static boolean isIPv4Mapped( int[] groups ) {
        for( int i = 0; i < 5; i++ ) {
            if( groups[i] != 0 ) {
                return false;
            }
        }
        return groups[5] == 0xFFFF;
    }

    /**
     * Parse an IPv4 address in dotted decimal form, for example "192.168.0.1".
     *
     * @param text the address
     * @return the 4 bytes, or null if it is no IPv4 address
     */
    @Nullable
    private static byte[] parseIPv4( String text ) {
        String[] parts = text.split( "\\.", -1 );
        if( parts.length != 4 ) {
            return null;
        }
        byte[] bytes = new byte[4];
        for( int i = 0; i < 4; i++ ) {
            String part = parts[i];
            if( part.isEmpty() || part.length() > 3 ) {
                return null;
            }
            int value = 0;
            for( int k = 0; k < part.length(); k++ ) {
                char c = part.charAt( k );
                if( c < '0' || c > '9' ) {
                    return null;
                }
                value = value * 10 + (c - '0');
            }
            if( value > 255 ) {
                return null;
            }
            bytes[i] = (byte)value;
        }
        return bytes;
    }

    /**
     * Parse an IPv6 address without brackets and zone, with optional "::" abbreviation and optional IPv4 tail.
     *
     * @param text the address
     * @return the 8 groups, or null if it is no IPv6 address
     */
    @Nullable
    private static int[] parseIPv6( String text ) {
        int gap = text.indexOf( "::" );
        if( gap >= 0 && text.indexOf( "::", gap + 1 ) >= 0 ) {
            return null;
        }
        List<Integer> head = new ArrayList<>();
        List<Integer> tail = new ArrayList<>();
        if( gap < 0 ) {
            if( !parseGroups( text, head ) || head.size() != 8 ) {
                return null;
            }
        } else {
            if( !parseGroups( text.substring( 0, gap ), head ) || !parseGroups( text.substring( gap + 2 ), tail )
                || head.size() + tail.size() > 7 ) {
                return null;
            }
        }
        int[] groups = new int[8];
        for( int i = 0; i < head.size(); i++ ) {
            groups[i] = head.get( i );
        }
        for( int i = 0; i < tail.size(); i++ ) {
            groups[8 - tail.size() + i] = tail.get( i );
        }
        return groups;
    }

    /**
     * Parse colon separated hexadecimal groups of an IPv6 address; the last part can be an IPv4 address, which gives 2
     * groups.
     *
     * @param text the groups, can be empty
     * @param groups receives the parsed groups
     * @return false, if the syntax is wrong
     */
    private static boolean parseGroups( String text, List<Integer> groups ) {
        if( text.isEmpty() ) {
            return true;
        }
        String[] parts = text.split( ":", -1 );
        for( int i = 0; i < parts.length; i++ ) {
            String part = parts[i];
            if( i == parts.length - 1 && part.indexOf( '.' ) >= 0 ) {
                byte[] ipv4 = parseIPv4( part );
                if( ipv4 == null ) {
                    return false;
                }
                groups.add( ((ipv4[0] & 0xFF) << 8) | (ipv4[1] & 0xFF) );
                groups.add( ((ipv4[2] & 0xFF) << 8) | (ipv4[3] & 0xFF) );
                continue;
            }
            if( part.isEmpty() || part.length() > 4 ) {
                return false;
            }
            int value = 0;
            for( int k = 0; k < part.length(); k++ ) {
                int digit = Character.digit( part.charAt( k ), 16 );
                if( digit < 0 ) {
                    return false;
                }
                value = (value << 4) | digit;
            }
            groups.add( value );
        }
        return true;
    }
}
