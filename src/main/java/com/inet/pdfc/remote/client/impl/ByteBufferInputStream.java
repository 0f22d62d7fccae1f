package com.inet.pdfc.remote.client.impl;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * An {@link InputStream} that reads the remaining bytes of a {@link ByteBuffer}. The stream reads from a duplicate, so
 * the position of the given buffer is not changed and the same buffer can be read more than once.
 */
public class ByteBufferInputStream extends InputStream {

	private final ByteBuffer buffer;

	/**
	 * Creates a stream over the bytes from the position to the limit of the buffer.
	 * @param buffer the buffer to read
	 */
	public ByteBufferInputStream( @Nonnull ByteBuffer buffer ) {
		this.buffer = buffer.duplicate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read() {
		if( !buffer.hasRemaining() ) {
			return -1;
		}
		return buffer.get() & 0xFF;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read( byte[] b, int off, int len ) {
		if( len == 0 ) {
			return 0;
		}
		if( !buffer.hasRemaining() ) {
			return -1;
		}
		int count = Math.min( len, buffer.remaining() );
		buffer.get( b, off, count );
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long skip( long n ) {
		int count = (int)Math.max( 0, Math.min( n, buffer.remaining() ) );
		buffer.position( buffer.position() + count );
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int available() {
		return buffer.remaining();
	}
}
