/*
 * An EncodedImage that keeps only a message key: getImage and getScaledImage look the key up in
 * the engine's message table on each call and draw that text, getBytes returns null, and
 * serialization writes and reads just the key.
 */
package com.inet.report.encode;

import com.inet.report.Engine;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class MessageImage implements EncodedImage
{
	private String messageKey;
	public MessageImage(){}
	public MessageImage(String key){messageKey = key;}
	public final String getMessageKey(){return messageKey;}
	public final Image getImage()
	{
		return ImageUtils.createImage(lookupMessage());
	}
	public final Image getScaledImage(int w, int h)
	{
		return ImageUtils.createImage(lookupMessage(), w,h);
	}
	public final byte[] getBytes()
	{
		return null;
	}

	public final void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(messageKey);
	}

	public final void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		messageKey = (String)in.readObject();
	}
	private String lookupMessage()
	{
	    return Engine.getMsgStatic().getMsg(messageKey);
	}	
}
