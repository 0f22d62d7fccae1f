package com.inet.report.adhoc.server.theming;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access information for a logo image.
 */
@JsonData
public class LogoMetaData
{
    /**
     * All fields stay null or zero when the object is created by JSON from data that lacks them.
     */
    private String mimeType;
    private String name;
    private int width;
    private int height;

    /**
     * Constructor.
     *
     * @param name the filename of the logo.
     * @param mimeType the mimetype to access the image.
     * @param width the logo width.
     * @param height the logo height.
     */
    public LogoMetaData(@Nonnull String name, @Nonnull String mimeType, int width, int height)
    {
        this.name = name;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    /**
     * Getter of the logo mimetype.
     *
     * @return the mimetype
     */
    public @Nonnull String getMimeType()
    {
        if (mimeType == null)
        {
            // A missing mime type falls back to the generic binary type so callers always get a
            // usable content type.
            return "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Getter of the logo filename
     *
     * @return the logo filename.
     */
    public String getName()
    {
        // Unlike getMimeType this may return null for a JSON-created object with no name.
        return name;
    }

    /**
     * Getter of the logo width.
     *
     * @return the logo width.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Getter of the logo height.
     *
     * @return the logo height.
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Constructor for Json dat objects.
     */
    @SuppressWarnings("unused")
    private LogoMetaData()
    {

    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the raw mimeType field, not getMimeType, so a null type and
        // "application/octet-stream" give different hashes and compare unequal.
        result = prime * result + height;
        result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LogoMetaData other = (LogoMetaData)obj;
        if (height != other.height)
            return false;
        if (mimeType == null)
        {
            if (other.mimeType != null)
                return false;
        }
        else if (!mimeType.equals(other.mimeType))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (width != other.width)
            return false;
        return true;
    }
}
