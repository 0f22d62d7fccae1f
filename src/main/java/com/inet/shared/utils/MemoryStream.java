package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

/**
 * The growable byte buffer under its shared package name. All methods are in {@link com.inet.report.util.MemoryStream}.
 */
@InternalApi
public class MemoryStream extends com.inet.report.util.MemoryStream
{
    /**
     * Create a stream with a default start capacity.
     */
    public MemoryStream()
    {
        super();
    }

    /**
     * Create a stream with the given start capacity. The buffer grows if needed.
     *
     * @param size the start capacity
     */
    public MemoryStream( int size )
    {
        super( size );
    }
}
