package com.inet.report.encode;

import com.inet.classloader.LoaderUtils;

import java.util.Collection;

/**
 * Describes a decoder class and the magic bytes that identify its data.
 */
public class DecoderType {

    /**
     * Loaded by name only in create(), so a wrong name shows up when a matching blob is decoded,
     * not at registration.
     */
    private String className;

    private Collection<MagicCondition> magicConditions;

    /**
     * Creates a Decoder type object
     * @param execute instantiation class
     * @param magicConditions description of the byte structure
     */
    public DecoderType( String execute, Collection<MagicCondition> magicConditions ) {
        super();
        this.className = execute;
        this.magicConditions = magicConditions;
    }

    /**
     * Check the description of this type against a image
     * @param buff data of the image
     * @param offset offset in image data
     * @param len length of the image data
     * @return true if all conditions match the data else false
     */
    public boolean match( byte[] buff, int offset, int len ) {
        // All conditions must match; an empty collection matches any data.
        for( MagicCondition mc : magicConditions ) {
            if( !mc.match( buff, offset, len ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create a decoder from this type
     * @return the new instance
     * @throws IllegalAccessException thrown if the class or its constructor is not accessible
     * @throws InstantiationException thrown if an instance cannot be created
     * @throws ClassNotFoundException thrown if cannot find the class for a instance of a type description
     */
    public AbstractDecoder create() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Gives a new decoder instance on each call; the class needs an accessible no-argument
        // constructor.
        return (AbstractDecoder)LoaderUtils.classForName( className ).newInstance();
    }

    /**
     * Format for bindings binary data to a decoder
     */
    public static class MagicCondition {
        /**
         * Range of start offsets to try, both ends included.
         */
        private int positionFirst, positionLast;

        private byte[] bytes;

        /**
         * Creates a binary data type description
         * @param positionFirst offset in data
         * @param positionLast last offset that promise the correct format
         * @param bytes content of the type
         */
        public MagicCondition( int positionFirst, int positionLast, byte[] bytes ) {
            super();
            this.positionFirst = positionFirst;
            this.positionLast = positionLast;
            this.bytes = bytes;
        }

        /**
         * Check the description of this type against the data
         * @param buff data
         * @param offset offset in data
         * @param len length of the data
         * @return true if the data matches else false
         */
        public boolean match( byte[] buff, int offset, int len ) {
            // Highest start is capped so the pattern stays in range, e.g. len 10 and a 4-byte
            // pattern gives last 6, trying starts 0 to 5.
            int last = Math.min( positionLast + 1, len - offset - bytes.length );
            up: for( int i = positionFirst; i < last; i++ ) {
                for( int j = 0; j < bytes.length; j++ ) {
                    // Index is the start i, which already begins at positionFirst, plus j and
                    // offset.
                    if( buff[j + i + offset] != bytes[j] ) {
                        continue up;
                    }
                }
                return true;
            }
            return false;
        }
    }

}
