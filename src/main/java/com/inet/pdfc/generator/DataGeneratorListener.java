package com.inet.pdfc.generator;

import com.inet.pdfc.generator.message.Chunk;

/**
 * Interface for callback class
 */
public interface DataGeneratorListener
{

    /**
     * Add data to your listener
     * @param data the data
     */
    void addData( Chunk data );
}
