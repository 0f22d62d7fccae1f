package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.taskplanner.resultaction.StorePermanentlyResultAction;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Result of a comparison, references the guid of the persistence.
 *
 */
public class ComparisonResult implements Result
{

    /**
     * The comparison result flavor.
     */
    public static final List<ResultFlavor> FLAVORS = Arrays.asList( StorePermanentlyResultAction.COMPARISON_FLAVOR );

    /**
     * Only a reference; the comparison data stays in the persistence and is looked up by this id.
     */
    private GUID guid;

    /**
     * Create a new result.
     * 
     * @param guid the guid of the comparison persistence
     */
    public ComparisonResult( @Nonnull GUID guid )
    {
        this.guid = guid;
    }

    /**
     * Nothing to release, since this result holds no file or stream of its own.
     */
    @Override
    public void cleanup() throws Exception
    {
        // nothing to do here
    }

    @Nonnull
    @Override
    public List<ResultFlavor> getFlavors()
    {
        // Always the shared immutable list, so callers must not modify it.
        return FLAVORS;
    }

    /**
     * 
     * @return get the guid.
     */
    @Nonnull
    public GUID getGuid()
    {
        return guid;
    }

}
