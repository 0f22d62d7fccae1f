package com.inet.pdfc.taskplanner.job;

import com.inet.logging.LogManager;
import com.inet.pdfc.util.Pair;
import com.inet.persistence.StorageEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for pairing the files of two folders.
 */
public abstract class FileMatcher 
{
    /**
     * List of possible matching modes.
     */
    public static enum FileMatchMode
    {
        /**
         * Match documents by their alphabetical order.
         */
        alphabetical,
        /**
         * Match documents by their alphanumeric order.
         */
        alphanumeric,
        /**
         * Match documents by their chronological order.
         */
        chronological,
        /**
         * Match documents by a name pattern.
         */
        pattern,
        /**
         * Compare the files of the first folder with the files of the second folder crosswise.
         */
        crossCompare,
    }

    private StorageEntry leftRoot;

    private StorageEntry rightRoot;

    private boolean flatten;

    /**
     * Creates a new object.
     * 
     * @param flatten whether all files are collected under one key regardless of their sub folder
     */
    public FileMatcher( boolean flatten )
    {
        this.flatten = flatten;
    }

    /**
     * Sets the root <code>StorageEntry</code> of the left folder.
     * 
     * @param entry the <code>StorageEntry</code> of the left folder
     * @return this <code>FileMatcher</code>
     */
    public FileMatcher setLeftRoot( StorageEntry entry )
    {
        leftRoot = entry;
        return this;
    }

    /**
     * Sets the root <code>StorageEntry</code> of the right folder.
     * 
     * @param entry the <code>StorageEntry</code> of the right folder
     * @return this <code>FileMatcher</code>
     */
    public FileMatcher setRightRoot( StorageEntry entry )
    {
        rightRoot = entry;
        return this;
    }

    /**
     * Matches all files recursively from the two folders.
     * 
     * @return a list with the matching files
     * @throws IOException if there is an IO problem while reading the files
     */
    public List<Pair<StorageEntry>> match() throws IOException
    {
        // Each map groups the files by folder path relative to its root. With flatten set,
        // everything falls under the key "".
        Map<String, List<StorageEntry>> left = collectFiles( leftRoot, flatten, "", new HashMap<>() );
        Map<String, List<StorageEntry>> right = collectFiles( rightRoot, flatten, "", new HashMap<>() );

        // key = folder path relative to the compare root
        // value = the files in that folder
        List<Pair<StorageEntry>> comparefiles = new ArrayList<>();
        // A copy of the keys is iterated because matched keys are removed from left inside the
        // loop.
        List<String> keysCopy = new ArrayList<>( left.keySet() );
        for( String key : keysCopy )
        {
            List<StorageEntry> l = left.get( key );
            List<StorageEntry> r = right.get( key );
            if( l != null && r != null )
            {
                // pair the entries of the same relative path
                comparefiles.addAll( pairEntries( l, r ));
                // Matched folders are removed from both maps, so only folders present on one side
                // remain for the missing-file pass.
                left.remove( key );
                right.remove( key );
            }
        }

        // report missing files
        for( List<StorageEntry> entires : left.values() )
        {
            entires.forEach( ( e ) -> comparefiles.add( new Pair<StorageEntry>( e, null ) ) );
        }
        for( List<StorageEntry> entires : right.values() )
        {
            entires.forEach( ( e ) -> comparefiles.add( new Pair<StorageEntry>( null, e ) ) );
        }
        return comparefiles;
    }

    /**
     * Pairs the entries of the left and right folder. This method is only called if both the left and right side have entries for the same
     * relative path.
     * 
     * @param left the entries of the left folder
     * @param right the entries of the right folder
     * @return a List with the pairs
     */
    @Nonnull
    protected abstract List<Pair<StorageEntry>> pairEntries( @Nonnull List<? extends StorageEntry> left, @Nonnull List<? extends StorageEntry> right );

    /**
     * Collects all files recursively.
     * If flatten is true, all files are stored under the key "".
     * Otherwise each file is stored under the relative path of its folder ("" for the root).
     *
     * @param entry the folder to collect the files from
     * @param flatten whether all files are stored under the key ""
     * @param key the relative path of the folder
     * @param data the map that receives the collected files
     * @return the map with the collected files
     * @throws IOException if there is an IO problem while reading the files
     */
    @Nonnull
    private Map<String, List<StorageEntry>> collectFiles( @Nullable StorageEntry entry, boolean flatten, String key, Map<String, List<StorageEntry>> data ) throws IOException
    {
        if( entry == null )
        {
            return data;
        }
        List<? extends StorageEntry> children = entry.getChildren();
        for( StorageEntry child : children )
        {
            try {
                String name = child.getName();
                // Entries whose name starts with a dot are skipped, both files and folders.
                if( name.startsWith( "." ) )
                {
                    continue;
                }
                String k2 = flatten ? "" : key;
                // An entry that exists and has no children counts as a file, so an empty folder is
                // also treated as a file here.
                boolean isFile = child.exists() && child.getChildren().isEmpty();
                if( isFile )
                {
                    List<StorageEntry> l = data.get( k2 );
                    if( l == null )
                    {
                        l = new ArrayList<>();
                        data.put( k2, l );
                    }
                    l.add( child );
                }
                else
                {
                    // recursion
                    collectFiles( child, flatten, key + "/" + name, data );
                }
            } catch (Exception e){
                LogManager.getLogger( "Task Planner" ).warn( "Error while collecting files for batch comparison. Path: " + entry.getPath() + " Error: " + e );
            }
        }
        return data;
    }

}
