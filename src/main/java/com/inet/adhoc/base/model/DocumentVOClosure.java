package com.inet.adhoc.base.model;

import java.util.HashMap;

/**
 * The value map of a {@link DocumentVO}: a null value is not stored, so a key without a value stays absent.
 */
class DocumentVOClosure extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the map.
     *
     * @param owner the document the values belong to
     * @param initialCapacity the initial capacity
     */
    DocumentVOClosure( DocumentVO owner, int initialCapacity ) {
        super( initialCapacity );
    }

    /**
     * Stores the value if it is not null.
     *
     * @param key the key
     * @param value the value
     * @return the previous value of the key, or null if the value was null and nothing was stored
     */
    @Override
    public Object put( String key, Object value ) {
        return value != null ? super.put( key, value ) : null;
    }
}
