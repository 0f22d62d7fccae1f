package com.inet.cache;

/**
 * A object that has a own serializer for the external data.
 * <p><b>Important:</b> 
 * Be careful of {@link GUID} data. Each {@link GUID} is stored as a guid pool entry.
 *
 * @param <V> the object class
 * @param <S> the serializer class
 * @see InetSerializer
 */
public interface InetSerializable<V extends InetSerializable<V, S>, S extends InetSerializer<V, S>> 
{

    /**
     * @return the serializer for the object
     */
    public S getSerializer();

}
