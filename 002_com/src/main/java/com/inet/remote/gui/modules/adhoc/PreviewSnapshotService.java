package com.inet.remote.gui.modules.adhoc;

import java.io.IOException;

import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

/**
 * The PreviewSnapshotService create the preview for the page as html code.
 *
 */
public class PreviewSnapshotService implements Service {

    /**
     * A singleton instance of this service.
     */
    public final static PreviewSnapshotService INSTANCE = new PreviewSnapshotService();

    /**
     * @see nextapp.echo2.webrender.Service#getId()
     */
    @Override
    public String getId() {
        return "adhoc.previewsnapshot";
    }

    /**
     * @see nextapp.echo2.webrender.Service#getVersion()
     */
    @Override
    public int getVersion() {
        return 0;
    }

    /**
     * Initialize the page and write the html code inside the {@link Connection}
     *
     * @param conn - the Connection object
     * @throws IOException - if writing the response fails
     */
    @Override
    public void service(Connection conn) throws IOException {

        String type = "jpg";

        if (conn.getRequest().getParameter("format") != null) {
            type = conn.getRequest().getParameter("format").toString();
        }

        String uid = "1";

        if (conn.getRequest().getParameter("uid") != null) {
            uid = conn.getRequest().getParameter("uid").toString();
        }

        int page = -1;

        if (conn.getRequest().getParameter("page") != null) {
            try {
                page = Integer.parseInt(conn.getRequest().getParameter("page").toString());
            } catch (NumberFormatException ndf) {
                // keep the default page
            }
        }

        String adhocServiceURL = conn.getUserInstance().getServiceUri(AdHocRenderService.INSTANCE) + "&type=" + type
                + "&uid=" + uid;

        String burl = adhocServiceURL;

        String output = (new PreviewHtmlBuilder(burl)).buildDocument(type, page);

        conn.getResponse().setContentType("text/html");
        conn.getOutputStream().write(output.getBytes());

    }
}
