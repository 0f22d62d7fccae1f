package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.crypto.CryptoPersistenceEntry;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An abstract access to get an entry of the persistence. The persistence access the storage as a tree structure and all
 * Entries are separated by a common separator (e.g. a tree like a filesystem or alternatively a serialized java object
 * stored in files, {@link com.inet.persistence.file.FilePersistence}).
 */
@InternalApi
public abstract class PersistenceEntry {

    /**
     * Separation character for entries, also for path, name, import and export. The path of the entries not need any
     * escaping.
     */
    public static final char PERSISTENCE_ENTRY_SEPARATOR = '/';

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        // Exact class comparison keeps equals symmetric between different entry subclasses that
        // share a path.
        if( obj.getClass() != getClass() ) {
            return false;
        }
        return getPath().equals( ((PersistenceEntry)obj).getPath() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    /**
     * Get the absolute path of the entry to the root node.
     *
     * @return the absolute path, e.g. "folder/data.dat"
     */
    @Nonnull
    public abstract String getPath();

    /**
     * Get the name of the entry.
     *
     * @return the name
     */
    @Nonnull
    public String getName() {
        return PersistenceHelper.getName( getPath() );
    }

    /**
     * Resolve a path to find a subitem.
     *
     * @param item the relative item path to this entry, e.g. "sub/item.dat"
     * @return the found subitem or an invalid instance if not found.
     * @throws NullPointerException if item is null
     * @throws IllegalArgumentException if item count relative to the parent root.
     */
    @Nonnull
    public abstract PersistenceEntry resolve( @Nonnull String item ) throws NullPointerException, IllegalArgumentException;

    /**
     * @return the parent entry or null if the root entry
     */
    @Nullable
    public abstract PersistenceEntry getParent();

    /**
     * Get the crypto entry of the current file content.
     *
     * @param password the cypher password.
     * @param salt the cypher salt.
     * @return the current entry with crypto access to the file content, write operations are only possible if the
     *         current entry has a writer.
     * @throws IllegalStateException if not ready for crypto
     */
    @Nonnull
    public PersistenceEntry getCryptoInstance( char[] password, byte[] salt ) throws IllegalStateException {
        return new CryptoPersistenceEntry( this, password, salt );
    }

    /**
     * Get an byte access.
     *
     * @return a channel for read operations, null if not a node value.
     */
    @Nullable
    public abstract RandomAccessRead getRandomAccessRead();

    /**
     * Check if a node value exists.
     *
     * @return true if a node value exists.
     */
    public abstract boolean exists();

    /**
     * Get a list of sub items for an entry.
     *
     * @return the list of all subitems of the current path.
     */
    @Nonnull
    public abstract List<PersistenceEntry> getChildren();

    /**
     * Count the number of search entries of the given pattern sting. The count is not valid after the next modification.
     *
     * @param pattern e.g. "sub/folder*" or "/me/**"
     * @return number of found entries
     */
    public long searchCount( @Nonnull String pattern ) {
        long count = 0L;
        // Walks all matches and so costs a full search on every call.
        for( @SuppressWarnings("unused") PersistenceEntry entry: search( pattern ) ) {
            count++;
        }
        return count;
    }

    /**
     * Search for entries that match the given pattern text. Operators:
     * <ul>
     * <li>'*': Any count of characters or folder steps.</li>
     * <li>'?': Any character only 1 count of characters.</li>
     * </ul>
     * Example:
     *
     * <pre>
     * /sub/folder*
     * /me/**
     * </pre>
     *
     * @param pattern e.g. "folder/folder/*abc*.ext" or "*"
     * @return a list of entries that match the search pattern
     */
    @Nonnull
    public Iterable<PersistenceEntry> search( @Nonnull String pattern ) {
        // search and walk each delegate to the other. A subclass must override at least one of
        // them, or any call recurses until a StackOverflowError.
        return () -> walk( pattern ).iterator();
    }

    /**
     * Walk for entries that match the given pattern text. Operators:
     * <ul>
     * <li>'*': Any count of characters or folder steps.</li>
     * <li>'?': Any character only 1 count of characters.</li>
     * </ul>
     * Example:
     *
     * <pre>
     * /sub/folder*
     * /me/**
     * </pre>
     *
     * @param pattern e.g. "folder/folder/*abc*.ext"
     * @return a list stream of entries that match the search pattern
     */
    @Nonnull
    public Stream<PersistenceEntry> walk( @Nonnull String pattern ) {
        return StreamSupport.stream( search( pattern ).spliterator(), false );
    }

    /**
     * Walk through this entry and all its children. It's possible to filter by using the pattern text. Operators:
     * <ul>
     * <li>'*': Any count of characters or folder steps.</li>
     * <li>'?': Any character only 1 count of characters.</li>
     * </ul>
     * Example:
     *
     * <pre>
     * /sub/folder*abc*.ext
     * /me/**
     * </pre>
     *
     * @return a list stream of entries that match the search pattern
     */
    public Stream<PersistenceEntry> walk() {
        return walk( "*" );
    }

    /**
     * Read string value.
     *
     * @return the string content, null if not a string.
     */
    @Nullable
    public abstract String getString();

    /**
     * Write value as a string.
     *
     * @param text the text of the node value or empty if null.
     * @throws NullPointerException if text is a null object
     */
    public abstract void setString( @Nonnull String text ) throws NullPointerException;

    /**
     * Read byte array value.
     *
     * @return the content, null if not a binary.
     */
    @Nullable
    public abstract byte[] getBytes();

    /**
     * Write value as binary. The entry will be transformed to a binary node.
     *
     * @param binary the byte array or empty if null.
     * @throws NullPointerException if binary is a null object
     */
    public abstract void setBytes( @Nonnull byte[] binary ) throws NullPointerException;

    /**
     * @return the content stream of the entry, null if the entry data can not combine to a sequence
     */
    @Nullable
    public abstract InputStream getInputStream();

    /**
     * @param stream a new content of the entry, it will be imported to this entry.
     * @throws NullPointerException if stream is a null object
     */
    public abstract void setInputStream( @Nonnull InputStream stream ) throws NullPointerException;

    /**
     * @return a stream to write content to this entry. Only one writer is supported and the stream is read to end.
     */
    @Nonnull
    public abstract OutputStream getOutputStream();

    /**
     * @return the approximate size of the current entry including all sub items.
     */
    public abstract long size();

    /**
     * @return the url for this entry or an error if the persistence not exists.
     */
    @Nonnull
    public URL toURL() {
        try {
            // Uses the "persistence" protocol registered in Singleton's static block. The path is
            // URL-encoded, for example "a b/c" becomes "a%20b/c".
            return new URL( "persistence", "", EncodingFunctions.encodeUrlPath( getPath() ) );
        } catch( MalformedURLException e ) {
            ErrorCode.throwAny( e );
            return null;
        }
    }

    /**
     * Delete recursive this entry including all sub items.
     *
     * @throws IllegalStateException if the content could not be deleted.
     */
    public abstract void deleteTree();

    /**
     * Delete only the node value of this entry. If there are other children, the value will be transformed to a folder.
     * If the current entry is a folder without children, then nothing happens. If the current entry is a value (e.g. a
     * string or array) then it will be transformed to a folder.
     *
     * @throws IllegalStateException if the content could not be deleted.
     */
    public abstract void deleteValue();

    /**
     * @return the last modified time in milliseconds.
     */
    public abstract long lastModified();

    /**
     * Move this entry to the new path.
     *
     * @param newPath the new location of this entry.
     * @throws NullPointerException if newPath is a null object
     */
    public abstract void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException;
}
