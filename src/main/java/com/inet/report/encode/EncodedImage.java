/*
 * Externalizable contract for images offered as an Image, a scaled Image and raw bytes.
 */
package com.inet.report.encode;

import java.awt.Image;
import java.io.Externalizable;

public interface EncodedImage extends Externalizable
{

	public abstract Image getScaledImage(int width, int height);

	public abstract Image getImage();

	public abstract byte[] getBytes();

}
