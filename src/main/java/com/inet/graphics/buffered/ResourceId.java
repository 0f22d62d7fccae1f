package com.inet.graphics.buffered;

/**
 * Identifier of a resource. A resource can be marked as used.
 */
public final class ResourceId {

    private final int value;

    /**
     * Not serialized, so a deserialized id starts as unused. The flag is ignored by equals and
     * hashCode.
     */
    private transient boolean used;

    /**
     * @param value an identifier
     */
    ResourceId( int value ) {
        this.value = value;
    }

    /** @inheritDoc */
    @Override
    public int hashCode() {
        return value;
    }

    /** @inheritDoc */
    @Override
    public boolean equals( Object obj ) {
        if (obj instanceof ResourceId) {
            return value == ((ResourceId)obj).value;
        }
        return false;
    }

    /**
     * @return the value as primitive type
     */
    public int intValue() {
        return value;
    }

    /**
     * Mark this resource as used.
     */
    void markUsed() {
        used = true;
    }

    /**
     * Check if this resource is used.
     * 
     * @return boolean
     */
    boolean isUsed() {
        return used;
    }

}
