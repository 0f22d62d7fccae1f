package com.inet.report.encode;

import com.inet.classloader.LoaderUtils;

import com.inet.report.BaseUtils;

import java.util.Collection;

/**
 * This class contains a set of byte patterns used to identify an encoded image format.
 */
public class ImageMatcher {

    /**
     * Help class for byte level pattern matching.
     */
    public static class Signature {

        /**
         * The offset of the pattern in which it can occur.
         */
        private int offset;
        /**
         * The maximum offset of the pattern in which it can occur.
         */
        private int maxOffset;
        /**
         * The pattern
         */
        private byte[] bytes;

        /**
         * Create signature for the given parameters.
         *
         * @param offset the offset of the pattern in which it can occur.
         * @param maxOffset the maximum offset of the pattern in which it can occur.
         * @param bytes the pattern
         */
        public Signature( int offset, int maxOffset, byte[] bytes ) {
            this.offset = offset;
            this.maxOffset = maxOffset;
            this.bytes = bytes;
        }

        /**
         * Look for the signature in the byte buffer.
         *
         * @param candidate the byte buffer to search in
         * @param start the start position
         * @param end the end position
         * @return true, if the signature can be found in the buffer. False else.
         */
        public boolean matchesAt( byte[] candidate, int start, int end ) {
            // The upper bound stops the scan once the pattern would run past end; if the data is
            // shorter than the pattern, no offset is tried and the result is false.
            int lastOffset = Math.min( maxOffset + 1, end - start - bytes.length );
            for( int possibleOffset = offset; possibleOffset < lastOffset; possibleOffset++ ) {
                boolean error = true;
                for( int pos = 0; pos < bytes.length; pos++ ) {
                    // possibleOffset already starts at offset, so the index checked is
                    // start + possibleOffset + pos.
                    if( candidate[pos + possibleOffset + start] != bytes[pos] ) {
                        error = false;
                        break;
                    }
                }
                if( error ) {
                    // The first matching position ends the search.
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The full classname of the image decoder
     */
    private String className;

    /**
     * All pattern to match.
     */
    private Collection<Signature> signatures;

    /**
     * Create a new instance.
     *
     * @param className the full classname of the image decoder
     * @param signatures the patterns
     */
    public ImageMatcher( String className, Collection<Signature> signatures ) {
        this.className = className;
        this.signatures = signatures;
    }

    /**
     * Search all pattern in the byte buffer.
     *
     * @param candidate the byte buffer to search in
     * @param start the start position
     * @param end the end position
     * @return true, if all patterns are found in the byte buffer. False else.
     */
    public boolean matches( byte[] candidate, int start, int end ) {
        // Every signature must match; an empty collection matches any buffer.
        for( Signature signature : signatures ) {
            if( !signature.matchesAt( candidate, start, end ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create an new instance of the image decoder.
     *
     * @return the instance
     * @throws InstantiationException instance cannot be created
     * @throws IllegalAccessException could not be accessed
     * @throws ClassNotFoundException class not found
     */
    public EncodedImage createInstance() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Uses a no-argument constructor by reflection, so each decoder class needs a public one
        // like EncodedImage's.
        return (EncodedImage)LoaderUtils.classForName( className ).newInstance();
    }
}
