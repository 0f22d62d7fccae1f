/*
 * Collects the paths of files placed in the ODF package and writes them as the manifest's
 * file-entry list. Callers register entries before writing: addFileEntry for plain parts,
 * addPicture to get a numbered image path, and setHasThumbnail to include the thumbnail entries.
 * writeContent then writes the package root entry first, then the registered files in insertion
 * order, then the thumbnail pair, then the picture directory followed by its pictures.
 * getMediaType derives each entry's media type from its file suffix.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes the manifest.xml file for the ODF container.
 */
class ManifestPart extends OdsXmlPart
{

    /**
     * Last number handed out by addPicture, shared across all media types, so numbers rise 1, 2, 3
     * whatever the extension.
     */
    private int counter = 0;

    /**
     * Paths registered through addFileEntry, written in insertion order; a path added twice is
     * written twice.
     */
    private final List<String> fileEntries = new ArrayList<String>();

    private boolean hasThumbnail = false;

    /**
     * Paths produced by addPicture; a non-empty list also causes the Pictures/ directory entry to
     * be written.
     */
    private final List<String> pictureEntries = new ArrayList<String>();

    /**
     * @param writer the output writer.
     */
    ManifestPart(OdsXmlWriter writer)
    {
        super(writer, "META-INF/manifest.xml", "manifest:manifest");
        putAttribute("xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
    }

    @Override
    void writeContent() throws ReportException
    {
        OdsXmlWriter writer = getWriter();
        Iterator<Map.Entry<String, String>> it = getAttributes().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            writer.writeAttribute(entry.getKey(), entry.getValue());
        }
        // Entry for the package root "/", carrying the spreadsheet media type and version; each
        // writeAttribute after writeEmptyElement belongs to that empty element.
        writer.writeEmptyElement("manifest:file-entry");
        writer.writeAttribute("manifest:media-type", "application/vnd.oasis.opendocument.spreadsheet");
        writer.writeAttribute("manifest:version", "1.2");
        writer.writeAttribute("manifest:full-path", "/");
        Iterator<String> parts = fileEntries.iterator();
        while (parts.hasNext())
        {
            String fileName = parts.next();
            writer.writeEmptyElement("manifest:file-entry");
            // The media type comes from the suffix, e.g. content.xml gives text/xml; a suffix
            // outside the four known ones makes getMediaType return null.
            writer.writeAttribute("manifest:media-type", getMediaType(fileName));
            writer.writeAttribute("manifest:full-path", fileName);
        }
        // Written only after setHasThumbnail(true); both the directory and the PNG file get an
        // empty media type.
        if (hasThumbnail)
        {
            writer.writeEmptyElement("manifest:file-entry");
            writer.writeAttribute("manifest:media-type", "");
            writer.writeAttribute("manifest:full-path", "Thumbnails/");
            writer.writeEmptyElement("manifest:file-entry");
            writer.writeAttribute("manifest:media-type", "");
            writer.writeAttribute("manifest:full-path", "Thumbnails/thumbnail.png");
        }
        // The directory entry is written once, and only when at least one picture was added.
        if (pictureEntries.size() > 0)
        {
            writer.writeEmptyElement("manifest:file-entry");
            writer.writeAttribute("manifest:media-type", "");
            writer.writeAttribute("manifest:full-path", "Pictures/");
            parts = pictureEntries.iterator();
            while (parts.hasNext())
            {
                String fileName = parts.next();
                writer.writeEmptyElement("manifest:file-entry");
                writer.writeAttribute("manifest:media-type", getMediaType(fileName));
                writer.writeAttribute("manifest:full-path", fileName);
            }
        }
    }

    /**
     * Maps a file suffix to its manifest media type; only the four suffixes below are recognised,
     * and endsWith is case-sensitive, so Picture_1.JPG yields null.
     */
    String getMediaType(String fileName)
    {
        String result = null;
        if (fileName.endsWith(".xml"))
        {
            result = "text/xml";
        }
        else if (fileName.endsWith(".png"))
        {
            result = "text/png";
        }
        else if (fileName.endsWith(".gif"))
        {
            result = "text/gif";
        }
        else if (fileName.endsWith(".jpg"))
        {
            result = "text/jpg";
        }
        return result;
    }

    /**
     * Reverse of getMediaType for the same four strings, compared exactly; any other media type
     * returns null.
     */
    String getExtension(String mediaType)
    {
        String result = null;
        if (mediaType.equals("text/xml"))
        {
            result = ".xml";
        }
        else if (mediaType.equals("text/png"))
        {
            result = ".png";
        }
        else if (mediaType.equals("text/gif"))
        {
            result = ".gif";
        }
        else if (mediaType.equals("text/jpg"))
        {
            result = ".jpg";
        }
        return result;
    }

    void addFileEntry(String fileName)
    {
        fileEntries.add(fileName);
    }

    /**
     * The counter is shared, so a png added first and a jpg added next get Picture_1.png and
     * Picture_2.jpg; the returned path is also recorded so writeContent lists it.
     */
    String addPicture(String mediaType)
    {
        // Picture names use the directory "Pictures/" with an increasing number, e.g. the second
        // jpg is "Pictures/Picture_2.jpg".
        String result = "Pictures/Picture_" + (++counter) + getExtension(mediaType);
        pictureEntries.add(result);
        return result;
    }

    void setHasThumbnail(boolean hasThumbnail)
    {
        this.hasThumbnail = hasThumbnail;
    }
    
}
