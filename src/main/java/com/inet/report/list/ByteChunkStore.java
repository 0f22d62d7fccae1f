package com.inet.report.list;

/**
 * Defines a common contract for storages of byte chunks.
 */
public interface ByteChunkStore {
	/**
	 * The read and write indexes are reported separately from getCount().
	 */
	public int getReadIndex();
	public int getWriteIndex();
	public byte[] getChunk(int index);
	public byte[] toBytes();
	/**
	 * Mutators declare IllegalStateException, so an implementation may refuse writes depending on
	 * its current state.
	 */
	public void setData(byte[] o) throws IllegalStateException;
	public void setDataAt(byte[] bytes, int idx) throws IllegalStateException;
	public void appendData(byte[] o) throws IllegalStateException;
	public void setFooter(byte[] o) throws IllegalStateException;
	public void flush();
	public void setHeader(byte[] o) throws IllegalStateException;
	public void insertData(byte[] bytes, int idx) throws IllegalStateException;
	/**
	 * Returns a copy of the chunk at the given index.
	 * @param index which is retrieved
	 * @return the copy of the chunk
	 */
	public byte[] getChunkCopy(int index);
	
	/**
	 * reset() is declared separately from flush().
	 */
	public void reset();

	/**
	 * @return number of chunks in store.
	 */ 
	public int getCount();
}
