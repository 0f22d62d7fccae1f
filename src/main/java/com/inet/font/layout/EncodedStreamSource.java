package com.inet.font.layout;

import com.inet.shared.utils.MemoryStream;

/**
 * Objects to generate specific streams for encoding elements of PDF or other documents.
 */
public interface EncodedStreamSource {

    /**
     * The encoding data. Generate the encoded stream.
     * @return a memory stream object for input
     */
    MemoryStream getEncodingStream();

}
