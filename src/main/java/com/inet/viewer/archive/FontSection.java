package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * Section that contains all used fonts.
 *
 */
public final class FontSection extends ArchiveSection {

    private ArrayList fonts;


    /**
     * The fonts list stays null until read is called. Only sections built from RenderData or
     * loaded are usable.
     */
    public FontSection() {
        super("fonts");
    }

    public FontSection(RenderData data, int maxFontID) {
        super("fonts");
        this.fonts = new ArrayList();
        loadFonts(data, maxFontID);
    }

    private void loadFonts(RenderData data, int maxFontID) {
        if (maxFontID == -1) {
            return;
        }

        // stop at a missing font or when the same font data is returned twice in a row
        long last = -1;
        int i = 1;
        while (i <= maxFontID) {
            byte[] font = data.getFontData(i++);
            if (font == null) {
                break;
            }
            Adler32 adler = new Adler32();
            adler.update(font);
            long cur = adler.getValue();
            if (last != -1 && last == cur) {
                break;
            }
            this.fonts.add(font);
            last = cur;
        }
    }

    /**
     * Get the count of stored fonts.
     *
     * @return the font count
     */
    public int getFontCount() {
        return this.fonts.size();
    }

    /**
     * Return the data for the font with the id <code>fontID</code>. The value -1 is wrong, all other values for
     * <code>fontID</code> must be equal or greater than 1 and less than the value returned by
     * {@link #getFontCount() getFontCount()}.
     *
     * @param fontID the ID of the font
     * @return the data of the font
     */
    public byte[] getFontData(int fontID) {
        // fontID is 1-based, so ID 1 is list index 0. Callers must check the range first, as
        // ArchiveRenderData.getFontData does.
        return (byte[])this.fonts.get(fontID - 1);
    }

    public void write(DataOutputStream out) throws IOException {
        // The format is an int count, then for each font an int length followed by that many
        // bytes. read expects exactly this.
        out.writeInt(this.fonts.size());
        for (int i = 0; i < this.fonts.size(); i++) {
            byte[] data = (byte[])this.fonts.get(i);
            out.writeInt(data.length);
            out.write(data);
        }
        out.flush();
    }

    public void read(DataInputStream in) throws IOException {
        this.fonts = new ArrayList();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int size = in.readInt();
            // A negative length can only come from corrupt data. It is rejected before copying.
            if (size < 0) {
                throw new IOException("Invalid font size: " + size);
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            new StreamCopier(in, bout).copy(size);
            byte[] font = bout.toByteArray();
            this.fonts.add(font);
        }
    }
}
