package com.inet.report.cassandra;

import com.datastax.oss.driver.api.core.ProtocolVersion;
import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.api.core.type.codec.TypeCodec;
import com.datastax.oss.driver.api.core.type.codec.TypeCodecs;
import com.datastax.oss.driver.api.core.type.reflect.GenericType;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A {@link TypeCodec} to decode a timestamp of type {@link DataTypes#TIMESTAMP} into a {@link Date} object.
 * 
 */
public class DateCodec implements TypeCodec<Date> {

    /**
     * Raw GenericType so it can be returned as GenericType<Date>.
     */
    private static final GenericType JAVA_TYPE = GenericType.of(Date.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public GenericType<Date> getJavaType() {
        return JAVA_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataType getCqlType() {
        return DataTypes.TIMESTAMP;
    }

    /**
     * @param value the value
     * @param protocolVersion a protocol version
     * @return the encode value as thread of {@link ByteBuffer ByteBuffers}, or {@code null} if the value is null
     * @see #encode(Date, ProtocolVersion)
     */
    public ByteBuffer encodeDate(Date value, ProtocolVersion protocolVersion) {
        // A timestamp travels as a 64-bit count of milliseconds since the epoch, the same layout
        // as BIGINT; for example 1000 stands for one second after the epoch.
        return value == null ? null : TypeCodecs.BIGINT.encodePrimitive(value.getTime(), protocolVersion);
    }

    /**
     * @param bytes the decode value as thread of {@link ByteBuffer ByteBuffers}
     * @param protocolVersion a protocol version
     * @return the value, or {@code null} if the value is null or empty
     * @see #decode(ByteBuffer, ProtocolVersion)
     */
    public Date decodeDate(ByteBuffer bytes, ProtocolVersion protocolVersion) {
        // An empty buffer stands for a null value and is decoded as null rather than failing the
        // decode.
        return bytes == null || bytes.remaining() == 0 ? null : new Date(TypeCodecs.BIGINT.decodePrimitive(bytes, protocolVersion));
    }

    /**
     * @param value the value
     * @return {@link Date#toString() string representation} of the value
     * @see #format(Date)
     */
    public String formatDate(Date value) {
        return value.toString();
    }

    /**
     * @param value the string value
     * @return the parsed value
     * @throws IllegalArgumentException if {@link Date#parse(String)} can not parse the value
     * @see #parse(String)
     */
    public Date parseDate(String value) {
        // Date.parse is deprecated and accepts only its own legacy text formats; anything else
        // throws IllegalArgumentException.
        return new Date(Date.parse(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date parse(String value) {
        return parseDate(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(Date value) {
        return formatDate(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date decode(ByteBuffer bytes, ProtocolVersion protocolVersion) {
        return decodeDate(bytes, protocolVersion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer encode(Date value, ProtocolVersion protocolVersion) {
        return encodeDate(value, protocolVersion);
    }

}
