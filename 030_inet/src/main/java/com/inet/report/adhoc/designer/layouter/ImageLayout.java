package com.inet.report.adhoc.designer.layouter;

import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data of one image element. It renders as a styled div holding an img, optionally wrapped in a
 * link.
 */
public class ImageLayout {

    @Nonnull
    private final String elementName;

    @Nonnull
    private final BufferedImage image;

    @Nullable
    private final byte[] imageData;

    @Nonnull
    private final Rectangle bounds;

    private final int contentWidth;

    private final int contentHeight;

    @Nonnull
    private final Adornment adornment;

    @Nullable
    private final String link;

    @Nullable
    private final String title;

    /**
     * @param elementName the name of the element
     * @param image the image
     * @param imageData the raw image data or null
     * @param bounds the bounds of the element
     * @param contentSize the size in which the image is written
     * @param adornment the adornment of the element
     * @param link the link or null
     * @param title the title or null
     */
    public ImageLayout(@Nonnull String elementName, @Nonnull BufferedImage image, byte @Nullable [] imageData, @Nonnull Rectangle bounds,
                       @Nonnull Rectangle contentSize, @Nonnull Adornment adornment, @Nullable String link, @Nullable String title) {
        super();
        this.elementName = elementName;
        this.image = image;
        this.imageData = imageData;
        this.bounds = bounds;
        this.contentWidth = contentSize.width;
        this.contentHeight = contentSize.height;
        this.adornment = adornment;
        this.link = link;
        this.title = title;
    }

    /**
     * Writes the image as dataUrl in the specified stream using the specified width and height.
     * 
     * @param image the image
     * @param imageData the imageData. The image is used when imageData is null or of an unsupported type.
     * @param width the width
     * @param height the height
     * @param link the link
     * @param title the title
     * @param writer the writer
     */
    public static void writeImage(@Nonnull BufferedImage image, byte @Nullable [] imageData, int width, int height,
                                  @Nullable String link, @Nullable String title, @Nonnull MemoryStream writer) {
        // Both link and title are escaped before going into single-quoted attributes.
        if (link != null) {
            writer.writeASCII("<a href='");
            writeAttributeValue(writer, link);
            writer.writeASCII("' target='_blank'>");
        }
        writer.writeASCII("<img style='max-width: 100%;' width='");
        writer.writeIntAsString(width);
        writer.writeASCII("' height='");
        writer.writeIntAsString(height);
        if (title != null) {
            writer.writeASCII("' title='");
            writeAttributeValue(writer, title);
        }
        writer.writeASCII("' src='");
        // Raw bytes are embedded only when their sniffed type is PNG, JPEG or GIF. For any other
        // type, imageData is set to null so that the next block encodes the BufferedImage instead.
        if (imageData != null) {
            String mimeType = MimeTypes.getMimeTypeFromData(imageData);
            switch (mimeType) {
                case "image/png":
                case "image/jpeg":
                case "image/gif":
                    writer.writeASCII("data:");
                    writer.writeASCII(mimeType);
                    writer.writeASCII(";base64,");
                    byte[] base64 = Base64.getEncoder().encode(imageData);
                    writer.write(base64);
                    break;
                default:
                    // unsupported type, fall back to the data URL of the image
                    imageData = null;
                    break;
            }
        }
        // If encoding fails, the stack trace is printed and src stays empty. The tag and the link
        // are still closed.
        if (imageData == null) {
            try {
                writer.write(IOFunctions.getDataURL(image));
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            }
        }
        writer.writeASCII("'>");
        if (link != null) {
            writer.writeASCII("</a>");
        }
    }

    /**
     * Writes the value of an HTML attribute with the markup characters encoded.
     * 
     * @param writer the writer
     * @param value the attribute value
     */
    private static void writeAttributeValue(@Nonnull MemoryStream writer, @Nonnull String value) {
        // Escapes the five markup characters so the value cannot end the attribute or start a tag.
        // The extra 16 of capacity leaves room for a few entities.
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '\'':
                    builder.append("&#39;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                default:
                    builder.append(ch);
            }
        }
        writer.writeUTF8(builder.toString());
    }

    /**
     * Convert this layout to a {@link RenderedElement}.
     * 
     * @param role the role of the element (header,content or footer)
     * @param visible true if the element should have visibility=visible
     * @return The image as {@link RenderedElement}
     */
    @Nonnull
    public RenderedElement toRenderedElement(@Nonnull String role, boolean visible) {
        MemoryStream writer = new MemoryStream();
        writeElement(writer);
        String codeHtml = writer.toString();
        return RenderedElement.forElement(role, elementName, codeHtml, visible);
    }

    /**
     * Writes the code for the image element.
     * 
     * @param writer the target writer.
     */
    public void writeElement(@Nonnull MemoryStream writer) {
        // The location is bounds.y less the top border width converted from twips. buildStyle uses
        // bounds.x and the left style in the same way.
        int pixelWidth = HtmlUtils.round(adornment.getLineWidth());
        int borderWidth = HtmlUtils.getBorderWidth(pixelWidth, adornment.getTopStyle());
        int left = bounds.y - HtmlUtils.twipsToPixel(borderWidth);

        // the image wrapped in a positioned div, written with the content size
        ContainerLayout.writeLocation(writer, elementName, left, "img");
        writer.writeASCII("<div class='");
        writer.writeASCII(RenderedElementStyle.createElementStyleClassName(elementName));
        writer.writeASCII("'>");
        // The img gets the content size. The div is clipped to the bounds by the overflow:hidden
        // that buildStyle sets.
        writeImage(image, imageData, contentWidth, contentHeight, link, title, writer);
        writer.writeASCII("</div>");

        // There is no opening tag for this div in this method. It pairs with the markup from
        // ContainerLayout.writeLocation.
        writer.writeASCII("</div>");
    }

    /**
     * Build a {@link RenderedElementStyle} for the image.
     * 
     * @return the {@link RenderedElementStyle} for the image.
     */
    @Nonnull
    public RenderedElementStyle buildStyle() {
        int pixelWidth = HtmlUtils.round(adornment.getLineWidth());
        int borderWidth = HtmlUtils.getBorderWidth(pixelWidth, adornment.getLeftStyle());
        int left = bounds.x - HtmlUtils.twipsToPixel(borderWidth);
        Map<String, String> styles = new HashMap<>();
        styles.put("overflow", "hidden");
        styles.put("margin-left", left + "px");
        styles.put("width", bounds.width + "px");
        styles.put("height", bounds.height + "px");
        int backgroundColor = adornment.getBackColor();
        // -1 means no background, so the property is left out.
        if (backgroundColor != -1) {
            styles.put("background-color",
                    ColorUtils.convertAbgrToHtmlColor(backgroundColor));
        }
        return RenderedElementStyle.forElement(elementName, styles, adornment);
    }

}
