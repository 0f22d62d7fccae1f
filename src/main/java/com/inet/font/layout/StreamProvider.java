package com.inet.font.layout;

import com.inet.shared.utils.MemoryStream;

/**
 * Objects which can provide their data as MemoryStream.
 */
public interface StreamProvider
{

    /**
     * Gets the data of this object as MemoryStream.
     *
     * @return a MemoryStream containing the data.
     */
    public MemoryStream toStream();
}
