package com.inet.remote.gui.modules.adhoc;

/**
 * Content for the "Preview Snapshot" function.
 */
public class SnapshotPreview
{
    private final String url;

    /**
     * Create a new Snapshot preview with the specified base URL.
     *
     * @param baseUrl the URL to display in the preview frame.
     */
    public SnapshotPreview(String baseUrl)
    {
        // The URL goes into the markup as is, without escaping; it must not contain double quotes.
        url = baseUrl;
    }

    /**
     * Get the content of the preview depending on the type. If type is 'error', an empty div is returned.
     *
     * @param type the type of the preview panel.
     * @param pageNumber the page number to show from the report URL, if a report is displayed.
     * @return mark up that represents the preview in the specified type.
     */
    public String getEmbedMarkup(String type, int pageNumber)
    {
        // PDFs are embedded through an object tag, and the tag's text is shown when the browser
        // cannot display PDFs.
        if ("pdf".equalsIgnoreCase(type))
        {
            return "<object data=\"" + url
                   + "\" type=\"application/pdf\" width=\"99%\" height=\"99%\">Missing PDF Plugin</object>";
        }
        else if ("error".equalsIgnoreCase(type))
        {
            // Leaves an empty area of the same size, so the error case keeps the usual layout.
            return "<div style=\"padding:10px; text-align:center;\">&nbsp;</div>";
        }
        // The page parameter starts with "&", so the URL must already contain a query string; page
        // numbers of 0 or less add nothing, e.g. 2 adds "&page=2".
        return "<div style=\"padding:10px; text-align:center;\"><img onload=\"this.style.border='1px solid #444444';\" src=\""
               + url
               + ( pageNumber>0 ? "&page="+pageNumber : "")
               + "\"></div>";
    }

    /**
     * Get a complete HTML document that contains the preview for the type.
     *
     * @param type the type of the preview panel.
     * @param pageNumber the page number to show from the report URL, if a report is displayed.
     * @return an HTML document that represents the preview in the specified type.
     */
    public String getPreviewDocument(String type, int pageNumber)
    {
        StringBuilder doc = new StringBuilder();
        // The full document sets zero margin so the 99% sized PDF object fills the frame.
        doc.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
        doc.append("<html>");
        doc.append("<head>");
        doc.append("<title>Preview SnapShot</title>");
        doc.append("</head>");
        doc.append("<body style=\"width:100%; height:100%; padding: 0px; margin: 0px;\">");
        doc.append(getEmbedMarkup(type, pageNumber));
        doc.append("</body>");
        doc.append("</html>");
        return doc.toString();
    }
}
