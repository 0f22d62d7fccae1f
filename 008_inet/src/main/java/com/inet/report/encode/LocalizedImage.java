/*
 * Renders a localized message as an image. The message is looked up by key in the engine's static
 * message table and drawn as text through ImageDecoder. Only the key is serialized. The PNG form
 * is encoded on first request and kept for later calls. Both scale factors are fixed at 1.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.imageio.ImageIO;

public class LocalizedImage implements DecodedImage
{
    private String messageKey;
    private byte[] pngCache;

    public LocalizedImage()
    {
    }

    public LocalizedImage(String messageKey)
    {
        this.messageKey = messageKey;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    public Image getImage()
    {
        return ImageDecoder.createTextImage(getMessage());
    }

    public Image getScaledImage(int width, int height)
    {
        return ImageDecoder.createScaledTextImage(getMessage(), width, height);
    }

    public byte[] getPngBytes()
    {
        // The PNG bytes are cached after the first successful encoding. If ImageIO throws, the
        // warning is logged, the cache stays null, null is returned, and the next call tries
        // again.
        if (this.pngCache == null)
        {
            Image image = getImage();

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try
            {
                // The image from getImage is cast to BufferedImage for ImageIO.
                ImageIO.write((BufferedImage)image, "PNG", os);
                this.pngCache = os.toByteArray();
            }
            catch (IOException e)
            {
                BaseUtils.warning(e);
            }
        }
        
        return this.pngCache;
    }

    public double getScaleX()
    {
        return 1.0;
    }

    public double getScaleY()
    {
        return 1.0;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(messageKey);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Only the key is restored. The PNG cache is rebuilt on demand from the message looked up
        // at that time.
        messageKey = (String)in.readObject();
    }

    private String getMessage()
    {
        return Engine.getMsgStatic().getMsg(messageKey);
    }
}
