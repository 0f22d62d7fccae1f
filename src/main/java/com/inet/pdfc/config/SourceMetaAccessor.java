package com.inet.pdfc.config;

import java.util.Map;

/**
 * Optimized access on meta-properties as non copied Map<String, String>.
 */
public class SourceMetaAccessor
{
    /**
     * Never access properties directly but use the provided methods!!!
     * Accessing of the HashMap containing the properties from outside packages not permitted
     * 
     * @param source The Source object.
     * @return Properties as HashMap of source object
     */
    public static final Map<String, String> getMetaProperties( PdfSource source )
    {
        // Returns the source's own map, not a copy. Writes through it change the source.
        return source.getMetaProperties();
    }

}
