package com.inet.http.utils;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Mime types of various document types.
 * <p>
 * This class will not be part of the API.
 */
@InternalApi
public class MimeTypes {

    /**
     * The unknown mime type.
     */
    public static final String UNKNOWN                 = "application/octet-stream";

    /**
     * The BIN mime type.
     */
    public static final String BIN                     = "application/crystalclear";

    /**
     * The Acrobat PDF mime type.
     */
    public static final String PDF                     = "application/pdf";

    /**
     * The PostScript mime type.
     */
    public static final String PS                      = "application/ps";

    /**
     * The Microsoft RTF mime type.
     */
    public static final String RTF                     = "application/msword";

    /**
     * The Microsoft MS-DOS Excel XLS mime type
     */
    public static final String XLS                     = "application/vnd.ms-excel";

    /**
     * The Microsoft Office XLSX mime type
     */
    public static final String XLSX                    = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * The comma separated values CSV mime type.
     */
    public static final String CSV                     = "text/x-comma-separated-values";

    /**
     * The Extensible Markup Language XML mime type.
     */
    public static final String XML                     = "text/xml; charset=utf-8";

    /**
     * The plain text TXT mime type.
     */
    public static final String TXT                     = "text/plain; charset=utf-8";

    /**
     * The HyperText Markup Language HTML mime type.
     */
    public static final String HTM                     = "text/html; charset=utf-8";

    /**
     * The JPEG image mime type.
     */
    public static final String JPEG                    = "image/jpeg";

    /**
     * The JPEG image mime type.
     */
    public static final String JPG                     = "image/jpeg";

    /**
     * The JPEG 2000 image mime type.
     */
    public static final String JP2                     = "image/jp2";

    /**
     * The PNG (Portable Network Graphics) image mime type.
     */
    public static final String PNG                     = "image/png";

    /**
     * The GIF (Graphics Interchange Format) image mime type.
     */
    public static final String GIF                     = "image/gif";

    /**
     * The BMP (Windows Bitmap) image mime type.
     */
    public static final String BMP                     = "image/bmp";

    /**
     * The SVG (Scalable Vector Graphics) image mime type.
     */
    public static final String SVG                     = "image/svg+xml";

    /**
     * The ICO (Microsoft Icon) image mime type.
     */
    public static final String ICO                     = "image/x-icon";

    /**
     * The WEBP image ime type.
     */
    public static final String WEBP                    = "image/webp";

    /**
     * The AVIF image ime type.
     */
    public static final String AVIF                    = "image/avif";

    /**
     * The Cascading Style Sheets CSS mime type.
     */
    public static final String CSS                     = "text/css";

    /**
     * The Open Document Sheets ODS mime type.
     */
    public static final String ODS                     = "application/vnd.oasis.opendocument.spreadsheet";

    /**
     * The JSON mime type.
     */
    public static final String JSON                    = "application/json";

    /**
     * The JavaScript JS mime type.
     */
    public static final String JAVASCRIPT              = "application/javascript; charset=utf-8";

    /**
     * The WOFF (Web Open Font Format) mime type.
     */
    public static final String WOFF                    = "application/font-woff";

    /**
     * The Microsoft DOCX document mime type.
     */
    public static final String DOCX                    = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * The JRA mime type.
     */
    public static final String JRA                     = "application/jra";

    /**
     * The package jar mime type.
     */
    public static final String JAR                     = "application/java-archive";

    /**
     * The package zip mime type.
     */
    public static final String ZIP                     = "application/zip";

    /**
     * The binary JSON mime type.
     */
    public static final String JSON_BINARY             = "application/binary-json";

    /**
     * The JSON error mime type.
     */
    public static final String JSON_ERROR              = "application/error-json";

    /**
     * The JSON mime type on helpdesk lists.
     */
    public static final String JSON_HELPDESK           = "application/helpdesk-json";

    /**
     * The JSON mime type for helpdesk lists with error.
     */
    public static final String JSON_HELPDESK_ERROR     = "application/helpdesk-error-json";

    /**
     * MS Windows Installer package
     */
    public static final String MSI                     = "application/x-msi";

    /**
     * The Apple Mac OS X DMG image
     */
    public static final String DMG                     = "application/x-apple-diskimage";

    /**
     * RPM installer
     */
    public static final String RPM                     = "application/x-redhat-package";

    /**
     * Debian installer
     */
    public static final String DEB                     = "application/vnd.debian.binary-package";

    /**
     * All known mime types.
     */
    private static final HashMap<String, String> extensionMimeTypes = new HashMap<String, String>();

    static {
        // Keys are lowercase extensions without the dot, because getMimeType lowercases the
        // extension before the lookup. The map is filled only in this static block and is only
        // read afterwards.
        extensionMimeTypes.put("pdf", PDF);
        extensionMimeTypes.put("ps", PS);
        extensionMimeTypes.put("rtf", RTF);
        extensionMimeTypes.put("pdf", PDF);
        extensionMimeTypes.put("xls", XLS);
        extensionMimeTypes.put("xlsx", XLSX);
        extensionMimeTypes.put("csv", CSV);
        extensionMimeTypes.put("xml", XML);
        extensionMimeTypes.put("txt", TXT);
        extensionMimeTypes.put("html", HTM);
        extensionMimeTypes.put("htm", HTM);
        extensionMimeTypes.put("jpg", JPG);
        extensionMimeTypes.put("jpeg", JPEG);
        extensionMimeTypes.put("jp2", JP2);
        extensionMimeTypes.put("png", PNG);
        extensionMimeTypes.put("gif", GIF);
        extensionMimeTypes.put("bmp", BMP);
        extensionMimeTypes.put("ico", ICO);
        extensionMimeTypes.put("webp", WEBP);
        extensionMimeTypes.put("avif", AVIF);
        extensionMimeTypes.put("css", CSS);
        extensionMimeTypes.put("svg", SVG);
        extensionMimeTypes.put("ods", ODS);
        extensionMimeTypes.put("json", JSON);
        extensionMimeTypes.put("js", JAVASCRIPT);
        extensionMimeTypes.put("woff", WOFF);
        extensionMimeTypes.put("jra", JRA);
        extensionMimeTypes.put("jar", JAR);
        extensionMimeTypes.put("zip", ZIP);
        extensionMimeTypes.put("docx", DOCX);
        extensionMimeTypes.put("msi", MSI);
        extensionMimeTypes.put("dmg", DMG);
        extensionMimeTypes.put("rpm", RPM);
        extensionMimeTypes.put("deb", DEB);
    }

    /**
     * Get the mime-type by the file extension.
     *
     * @param name the file name
     * @return the mime type, never null
     */
    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No file access")
    public static String getMimeType(String name) {
        // Null or empty input gives UNKNOWN without any lookup.
        if (name == null || name.isEmpty()) {
            return UNKNOWN;
        }
        // Without a dot, lastIndexOf returns -1, so the whole name becomes the extension: "pdf"
        // gives PDF. "report.PDF" gives "PDF", which is looked up as "pdf". A trailing dot gives
        // an empty extension.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String mimeType = extensionMimeTypes.get(extension.toLowerCase());
        if (mimeType == null) {
            try {
                // This fallback covers extensions not in the map. A name without a dot gets the
                // prefix "x.", so it is probed as an extension, e.g. "svgz" becomes "x.svgz". The
                // result depends on the platform's type detectors and may be null. Any exception,
                // such as an invalid path, falls through to UNKNOWN.
                mimeType = Files.probeContentType(new File(name.contains(".") ? name : ("x." + name)).toPath());
            } catch (Exception e) {
                // ignore, fall back to the unknown mime type
            }
            if (mimeType == null) {
                return UNKNOWN;
            }
        }
        return mimeType;
    }

    /**
     * Get the mime-type by the file magic.
     *
     * @param data the first bytes of the file
     * @return the mime type, never null
     */
    @Nonnull
    public static String getMimeTypeFromData(byte[] data) {
        // Sniffing starts at the first byte that is not LF, space or CR. Tabs are not skipped. At
        // least 5 bytes must remain from the current index, so input that is too short or only
        // whitespace returns UNKNOWN. The loop condition keeps every access up to index + 4 in
        // bounds.
        int index = 0;
        while (data != null && data.length >= index + 5) {
            switch (data[index]) {
                case 0x0A:
                case ' ':
                case '\r':
                    // ignore leading spaces
                    index++;
                    break;
                // A leading zero byte counts only if the byte four places later matches. Every
                // other zero-led input is UNKNOWN.
                case 0x00: // JPEG 2000 format where first 4 bytes are always 00 00 00 0c
                    if (data[index + 4] == 0x6a) {
                        return JP2;
                    }
                    return UNKNOWN;
                // Only the first significant byte is compared for JPEG, PNG and GIF. Any data
                // starting with one of these bytes is classified the same way.
                case (byte)0xff:
                    return JPG;
                case (byte)0x89:
                    return PNG;
                case 0x47:
                    return GIF;
                // The byte after '<' decides the type. 'h' or 'H' gives HTML, '?' gives XML and a
                // lowercase 's' gives SVG. "<!-" starts a skipped comment, and any other "<!"
                // counts as HTML.
                case 0x3c: { // XML, HTML or other XML
                    switch (data[index + 1]) {
                        case 'h':
                        case 'H':
                            return HTM;
                        case '?':
                            return XML;
                        case '!': // ignore the comments
                            if (data[index + 2] == '-') {
                                // Skip past "<!-", then scan to the first '>' and step over it.
                                // Example: "<!-- a -->\n<html>" resumes after the '>', skips the
                                // newline and returns HTM. The first '>' ends the scan, even one
                                // inside the comment.
                                index += 3;
                                while (data.length > index) {
                                    if (data[index] == '>') {
                                        break;
                                    }
                                    index++;
                                }
                                index++;
                                // The loop restarts, which again requires 5 bytes after the
                                // comment. A comment near the end of the data gives UNKNOWN.
                                continue;
                            }
                            return HTM;
                        case 's':
                            return SVG;
                        default:
                            return UNKNOWN;
                    }
                }
                // Other leading bytes, including tab, are not recognised.
                default:
                    return UNKNOWN;
            }

        }
        return UNKNOWN;
    }
}
