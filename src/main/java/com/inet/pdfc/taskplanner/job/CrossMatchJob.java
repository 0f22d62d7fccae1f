package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.util.Pair;
import com.inet.persistence.StorageEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Compare all file of a directory to all files from another directory.
 */
public class CrossMatchJob extends FileMatcher
{

    /**
     * Create a new instance.
     * 
     * @param recursive traverse directories recursive of flat
     */
    public CrossMatchJob( boolean recursive )
    {
        // Every left entry is paired with every right entry, so the result holds left size × right
        // size pairs, in left-major order.
        super( recursive );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<Pair<StorageEntry>> pairEntries( List<? extends StorageEntry> leftDocuments,
                                                    List<? extends StorageEntry> rightDocuments )
    {
        List<Pair<StorageEntry>> result = new ArrayList<>();
        for( StorageEntry left : leftDocuments )
        {
            for( StorageEntry right : rightDocuments )
            {
                result.add( new Pair<>( left, right ) );
            }
        }
        return result;
    }
}
