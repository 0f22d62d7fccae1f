/*
 * Base for images held as encoded bytes with a width and height: a subclass supplies renderImage,
 * and the first getImage or getScaledImage call renders the image and caches it. Only bytes, width
 * and height are serialized, so a read-back object renders again on first use. Equality and
 * hashing depend only on the byte content.
 */
package com.inet.report.encode;

import com.inet.report.Engine;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class BinaryImage implements EncodedImage
{
	byte[] bytes;
	int width, height;
	private transient Image image;
	transient String label;
	int hashCache = 0;
	
	public final BinaryImage withBytes(byte[] bytes) { this.bytes = bytes; return this;}
	public BinaryImage(){}
	BinaryImage(byte[] bytes, int w, int h)
	{
		this.bytes = bytes;
		this.width = w;
		this.height = h;
	}

	public final byte[] getBytes() { return bytes; }

	/**
	 * Synchronized with a recheck, so concurrent first calls render once; if renderImage throws,
	 * an image showing the exception message is cached instead and rendering is not retried.
	 */
	private synchronized void ensureImage(int width, int height)
	{
		if (image == null)
		{
			try
			{
				image = renderImage(width, height);
			} catch (Exception e)
			{
				image = ImageUtils.createImage(e.getLocalizedMessage(), width, height);
			}
		}
	}

	static void fail(String key)
	{
		// Looks up the message for key with three null arguments and throws it as a
		// RuntimeException.
		String msg = Engine.getMsgStatic().getMsg(key, new Object[3]);
		throw new RuntimeException(msg);
	}

	/**
	 * The size counts only on the first call; after that the cached image is returned for any
	 * width and height.
	 */
	public Image getScaledImage(int width, int height)
	{
		if (image == null)
			ensureImage(width, height);
		return image;
	}
	public final Image getImage()
	{
		if (image == null)
			ensureImage(100, 100);
		return image;
	}

	abstract Image renderImage(int w, int h) throws Exception;

	public final void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(bytes);
		out.writeInt(width);
		out.writeInt(height);
	}

	public final void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		bytes = (byte[])in.readObject();
		width = in.readInt();
		height = in.readInt();
	}
	
	public int hashCode()
	{
		// Zero marks an uncomputed hash; for bytes {1, 2} the loop gives 31 * 1 + 2 = 33.
		if(hashCache != 0) return hashCache;
		for(int i = 0; i < bytes.length; i++){
		  hashCache = (31 * hashCache) + bytes[i];
		}
		return hashCache;
	}
	
	public boolean equals(Object o){
		if(o.getClass() != getClass()) return false;
		BinaryImage bi = (BinaryImage)o;
		// Differing cached hashes reject a pair before the byte-by-byte loop runs.
		if(bi.hashCode() != this.hashCode()) return false;
		if(bi.bytes.length != this.bytes.length) return false;
		for(int i = 0; i < this.bytes.length; i++){
		  if(bi.bytes[i] != this.bytes[i]) return false;
		}
		return true;
	}
}
