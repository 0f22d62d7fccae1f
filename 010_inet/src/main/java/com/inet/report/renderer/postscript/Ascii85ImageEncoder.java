package com.inet.report.renderer.postscript;

import com.inet.shared.utils.MemoryStream;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

/**
 * <P>  Writes image data encoded in the Ascii base-85 format.</P>
 * <P>  Base-85 coding is a space-efficient means of representing binary data as text.</P>
 * <P>  Every four bytes of binary data are represented by five ASCII characters in the range ! to u.</P>
 * <P>  An extra z character is used as a shorthand for four zero bytes. When converting binary data to Ascii base-85, the final group of 1 to 4 bytes is encoded as 2 to 5 characters.</P>
 * <P>  The block of encoded data is terminated with a special ``end-of-data marker'', the 2-character sequence "~&gt;".</P>
 * <P>  Leading zero bytes are not suppressed.</P>
 */
class Ascii85ImageEncoder
{

    /**
     * Set in finish but not read anywhere in the shown code.
     */
    private boolean headerWritten = false;

    private int lineLength;

    private int[] buffer = new int[4];

    private int bufferCount;

    private int[] encodedGroup = new int[5];

    /**
     * 'writeImageHeader' - This private method writes the PostScript expression that 
     * introduces the image data.
     * 
     * @param imageWidth Width of the Image
     * @param imageHeight Height of the Image
     * @param dictionaryName the name of the dictionary
     * @param dataStream the Stream containing the outdata.
     * @param grayScale - True for greyscale images, otherwise false
     */
    private void writeImageHeader(double imageWidth, double imageHeight, String dictionaryName, MemoryStream dataStream, boolean grayScale)
    {
        dataStream.writeString("/" + dictionaryName + " currentfile /ASCII85Decode filter def" + "\n");
        dataStream.writeString("q\n");
        dataStream.writeString("{  \n");
        if (grayScale)
        {
            dataStream.writeString(" /DeviceGray setcolorspace\n");
        }
        else
        {
            dataStream.writeString(" /DeviceRGB setcolorspace\n");
        }
        dataStream.writeString("  << /ImageType 1\n");
        dataStream.writeString("     /Width " + (int)imageWidth + "\n");
        dataStream.writeString("     /Height " + (int)imageHeight + "\n");
        dataStream.writeString("     /BitsPerComponent 8\n");
        if (grayScale)
        {
            dataStream.writeString("     /Decode [0 1]\n"); //black: 0  white: 1
        }
        else
        {
            dataStream.writeString("     /Decode [0 1 0 1 0 1]\n"); //RGB
        }
        dataStream.writeString("     /ImageMatrix [ " + imageWidth + " 0 0 " + imageHeight + " 0 0 ]" + "\n");
        dataStream.writeString("     /DataSource " + dictionaryName + "\n");
        dataStream.writeString("  >> image\n");
        dataStream.writeString("} exec\n");
    }

    /**
     * Writes a Byte.
     * 
     * @param data the data
     */
    private void writeByte(int data, MemoryStream dataStream)
    {
        // Four bytes are collected before a group is encoded; a partial group is flushed by
        // finish.
        buffer[bufferCount] = data & 0xFF;
        bufferCount++;
        if (bufferCount >= buffer.length)
        {
            encodeGroup(dataStream);
            bufferCount = 0;
        }
    }

    /**
     * 'finish' : The need to call this method should be transparent to the 
     * user. It is needed for correct flushing of the data buffer.
     */
    private void finish(MemoryStream dataStream)
    {
        if (!headerWritten)
        {
            headerWritten = true;
        }
        if (bufferCount > 0)
        {
            encodeGroup(dataStream);
        }
        lineLength = 0;
        bufferCount = 0;
        // The end-of-data marker also goes through writeEncodedChar, so it counts toward the line
        // length.
        writeEncodedChar('~', dataStream);
        writeEncodedChar('>', dataStream);
        dataStream.write('\n');
    }

    /**
     * <P>  Encodes the buffered group of 1 to 4 binary bytes into 2 to 5 characters of ASCII base-85 data
     * and writes them.</P>
     */
    private void encodeGroup(MemoryStream dataStream)
    {
        // Missing bytes of a partial group are padded with zero before encoding; only bufferCount
        // + 1 characters are written, e.g. 2 bytes give 3 characters.
        for (int i = bufferCount; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
        //assume big endian
        long value = (buffer[0] << 24) | (buffer[1] << 16) | (buffer[2] << 8) | (buffer[3]);
        value &= 0xFFFFFFFFL;
        //calculate power of 85 //   52200625
        encodedGroup[0] = (int)(value / 52200625L + '!');
        value %= 52200625L; //   614125
        encodedGroup[1] = (int)(value / 614125L + '!');
        value %= 614125L; //   7225
        encodedGroup[2] = (int)(value / 7225L + '!');
        value %= 7225L; //   85
        encodedGroup[3] = (int)(value / 85L + '!');
        encodedGroup[4] = (int)(value % 85L + '!');
        // 'z' is used only for a full group of four zero bytes; a partial zero group is written as
        // normal characters.
        if (bufferCount >= buffer.length && encodedGroup[0] == '!' && encodedGroup[1] == '!' && encodedGroup[2] == '!' && encodedGroup[3] == '!' && encodedGroup[4] == '!')
        {
            writeEncodedChar('z', dataStream);
        }
        else
        {
            for (int i = 0; i < bufferCount + 1; i++)
            {
                writeEncodedChar(encodedGroup[i], dataStream);
            }
        }
    }

    /**
     * Writes an encoded character, breaking the lines after 80 characters.
     */
    private void writeEncodedChar(int data, MemoryStream dataStream)
    {
        // A line break is written before the first character and then after each 80 characters.
        if (lineLength == 0)
        {
            lineLength = 80;
            dataStream.write('\n');
        }
        lineLength--;
        dataStream.write(data);
    }

    /**
     * This method writes a grey scale image if possible and returns true.
     * If the image could not be written this method returns false.
     */
    protected boolean tryWriteImage(int[] imageTranslate, boolean greyScale,
            boolean eraseMode, Object pixels, ColorModel colorModel, int imageWidth, int imageHeight, int imageScaleX, int imageScaleY, MemoryStream dataStream)
    {
        if (!greyScale)
            return false;
        if (eraseMode)
            return false;

        byte[] image = null;
        int offset = 0;
        if (colorModel instanceof IndexColorModel)
        {
            int rgb;
            if (pixels instanceof int[])
            {
                int[] indexedImage = (int[])pixels;
                image = new byte[indexedImage.length * 3];
                for (int i = 0; i < indexedImage.length; i++)
                {
                    rgb = colorModel.getRGB(indexedImage[i]);
                    image[offset++] = (byte)(rgb >> 16);
                    image[offset++] = (byte)(rgb >> 8);
                    image[offset++] = (byte)rgb;
                }
            }
            else
            {
                byte[] indexedImage = (byte[])pixels;
                image = new byte[indexedImage.length * 3];
                for (int i = 0; i < indexedImage.length; i++)
                {
                    rgb = colorModel.getRGB(indexedImage[i] & 0xff);
                    image[offset++] = (byte)(rgb >> 16);
                    image[offset++] = (byte)(rgb >> 8);
                    image[offset++] = (byte)rgb;
                }
            }
        }
        else if (colorModel instanceof DirectColorModel)
        {
            if (pixels instanceof int[])
            {
                int[] argbImage = (int[])pixels;
                image = new byte[argbImage.length * 3];
                for (int i = 0; i < argbImage.length; i++)
                {
                    int rgb = argbImage[i];
                    image[offset++] = (byte)(rgb >> 16);
                    image[offset++] = (byte)(rgb >> 8);
                    image[offset++] = (byte)rgb;
                }
            }
        }
        if (image == null)
        {
            return false;
        }
        //only images whose pixels are all grey are written
        boolean realGrayScale = true; // real grey scale image
        // Checking stops at the first pixel whose red, green and blue differ, and then the image
        // is not written.
        for (int i = 0; i < image.length - 1; i += 3)
        {
            //check if a colored pixel exisit
            if (!(image[i] == image[i + 1] && image[i + 1] == image[i + 2]))
            {
                realGrayScale = false;
                break;
            }
        }
        if (!realGrayScale)
            return false;
        // Always true here, because eraseMode already returned false above.
        if (!eraseMode)
        {
            PostScriptOperators.saveGraphicsState(dataStream);
            dataStream.writeString(imageTranslate[0] + " " + imageTranslate[1] + " translate " + "\n");
        }
        dataStream.writeString(imageScaleX + " " + imageScaleY + " scale" + "\n");
        // Only one gray byte per pixel, the red value, is written; this holds because all three
        // channels were checked to be equal.
        writeImageHeader(imageWidth, imageHeight, "dictionaryName", dataStream, true);
        //write the image data as gray values
        for (int i = 0; i < image.length - 1; i += 3)
        {
            //get a rgb pixel -> gray value
            writeByte((image[i] & 0xFF), dataStream);
        }
        // Flushes the last partial group and writes the end marker before the graphics state is
        // restored.
        finish(dataStream);
        PostScriptOperators.restoreGraphicsState(dataStream);
        return true;
    }

}
