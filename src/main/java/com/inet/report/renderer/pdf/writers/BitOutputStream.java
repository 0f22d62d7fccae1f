/*
 * Packs values into bytes most significant bit first and hands each full byte to the wrapped
 * OutputStream; callers must call flush after the last bit, or a partial byte is lost.
 */
package com.inet.report.renderer.pdf.writers;

import java.io.IOException;
import java.io.OutputStream;

public class BitOutputStream {

    private OutputStream out;
    private byte         currentByte;
    private byte         bitCount;

    public BitOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the low count bits of value from high to low; e.g. writeBits(3, 5) sets bits 1, 0, 1,
     * which flush emits as 0xA0.
     */
    public void writeBits( int count, int value ) throws IOException {
        assert ( value >= 0 );
        for( int i = count - 1; i >= 0; i-- ) {
            writeBit( ( value & ( 1 << i ) ) != 0 );
        }
    }

    public void write16( int value ) throws IOException {
        writeBits( 16, value );
    }

    public void write32( int value ) throws IOException {
        writeBits( 32, value );
    }

    public void writeBit( boolean bit ) throws IOException {
        if( bit ) {
            currentByte |= 1 << ( 7 - bitCount );
        }
        if( ++bitCount == 8 ) {
            flush();
        }
    }

    /**
     * Emits a pending partial byte padded with zero low bits and resets the state; it does not
     * flush the wrapped stream.
     */
    public void flush() throws IOException {
        if( bitCount != 0 ) {
            out.write( currentByte );
            currentByte = 0;
            bitCount = 0;
        }
    }
}
