package com.inet.report.cache;

class ReadAheadInputStream extends java.io.InputStream {

	private java.io.InputStream inn;
	private byte[] buf = new byte[8192];
	private int start = 0;
	private int end = 0;
	
	protected ReadAheadInputStream(java.io.InputStream ins) {
		inn = ins;
	}

	public int read(byte b[], int off, int len) throws java.io.IOException {
		int offset = off; // position in b
		int skipped = 0; // number of skipped bytes in buf
		
		if (len > buf.length) {
			// read all from buffer if any available
			if (start > 0) {
				System.arraycopy(buf, start, b, offset, end - start);
			}
			
			// increase position in b by the number of bytes read from buffer
			offset += end - start;
			// mark everything is read
			end = start;
			
			int read = 0;
			// until all is read.
			while (off + len > offset) {
				// read as much as possible, need to check if there were only this much
				read = inn.read(b, offset, off + len - offset);
				// prevent looping forever, inputstream should not return -1
				if (read == -1)
					throw new java.io.IOException("got nothing");
				
				offset += read;
			}
		} else { // len <= buf.length
			// check if len can be read from buf without refilling it
			if (start + len > buf.length) {
				// if not get everything from buf and reset all markers
				System.arraycopy(buf, start, b, offset, end - start);
				skipped = end - start;
				
				offset += skipped;
				
				end = 0;
				start = 0;
			}
			
			// fill buffer
			while (start + len - skipped > end) {
				int read = inn.read(buf, end, buf.length - end);
				end += read;
			}
			
			// from now on there are at least len bytes in buf
			System.arraycopy(buf, start, b, offset, len - skipped);
			start += len - skipped;
		}
		
		// check if everything is read
		if (start == end) {
			start = 0;
			end = 0;
		}
		
		return len;
	}

	public int available() throws java.io.IOException {
		// just pass call. Not available bytes are in inn not buf
		return inn.available();
	}

	public void close() throws java.io.IOException {
		// just pass call.
		inn.close();
	}

	public void mark(int readlimit) {
		inn.mark(readlimit);
	}

	public boolean markSupported() {
		return inn.markSupported();
	}

	public int read() throws java.io.IOException {
		if (start < end) {
			int c = buf[start++] & 0xff;
			if (start == end) {
				start = 0;
				end = 0;
			}
			return c;
		}
		return inn.read();
	}

	public int read(byte[] b) throws java.io.IOException {
		if (start < end && b.length > 0) {
			int n = Math.min(b.length, end - start);
			System.arraycopy(buf, start, b, 0, n);
			start += n;
			if (start == end) {
				start = 0;
				end = 0;
			}
			return n;
		}
		return inn.read(b);
	}

	public void reset() throws java.io.IOException {
		inn.reset();
	}

	public long skip(long n) throws java.io.IOException {
		if (start < end && n > 0) {
			int skipped = (int) Math.min(n, end - start);
			start += skipped;
			if (start == end) {
				start = 0;
				end = 0;
			}
			return skipped;
		}
		return inn.skip(n);
	}

}
