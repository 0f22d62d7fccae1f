package com.inet.remote.gui.modules.adhoc;

/**
 * Generator for the preview HTML which either embeds the output for
 * pdf or images or shows the "preparing prompts" message.
 */
public class PreviewHtmlBuilder {

    private final String url;

    /**
     * Instantiates a new preview html builder.
     *
     * @param url
     *            the url to show (pdf or image or prompt preparation)
     */
    public PreviewHtmlBuilder(String url) {
        this.url = url;
    }

    /**
     * Generate the html fragment.
     *
     * @param type
     *            the type of preview (one of pdf, jpg, 'prompt' for the
     *            prompt preparation...)
     * @param page
     *            which page to show, values above 0 are appended as page parameter
     * @return the string containing the html
     */
    public String buildFragment( String type, int page) {

        boolean hide = "prompt".equals(type);

        if (hide) {
            return "<h3><b>Preparing Prompts...</b><img style=\"visibility: hidden;\" src=\"" + //
                url + (page > 0 ? "&page=" + page : "") + //
                "\"></h3></iframe>";

        } else if ("pdf".equalsIgnoreCase(type)) {
            return   "<object data=\"" + url + "\" type=\"application/pdf\" width=\"99%\" height=\"99%\">"//
                + "Missing PDF Plugin" //
                + "</object>";

        } else if ("error".equalsIgnoreCase(type)) {
            return "<div style=\"padding:10px; text-align:center;\">&nbsp;</div>";

        } else {
        return "<div style=\"padding:10px; text-align:center;\">"
            + "<img onload=\"this.style.border='1px solid #444444';\" src=\""
            + url + (page > 0 ? "&page=" + page : "") //
                + "\"></div>";
        }
    }


    /**
     * Gets the html doc contents for the preview.
     *
     * @param type
     *            the type of preview (one of pdf, jpg, 'prompt' for the
     *            prompt preparation...)
     * @param page
     *            which page to show, values above 0 are appended as page parameter
     * @return html full html doc contents
     */
    public String buildDocument(String type, int page) {
        StringBuilder html = new StringBuilder();

        html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");


        html.append("<html>");
        html.append("<head>");
        html.append("<title>Preview SnapShot</title>");
        html.append("</head>");
        html.append("<body style=\"width:100%; height:100%; padding: 0px; margin: 0px;\">");

        html.append(buildFragment( type, page));

        html.append("</body>");
        html.append("</html>");

        return html.toString();
    }

}
