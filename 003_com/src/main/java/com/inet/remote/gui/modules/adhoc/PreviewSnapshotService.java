/*
 * Builds an HTML preview document for one rendered page. It reads the optional format, uid and
 * page request parameters and appends the format and uid to the RenderService URI as type and uid.
 * It hands that URL, the format and the page to SnapshotPreview, then writes the document back as
 * text/html.
 */
package com.inet.remote.gui.modules.adhoc;

import java.io.IOException;
import java.net.URLEncoder;

import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

/**
 * 
 * Service to provide an HTML preview document of the given page.
 *
 */
public class PreviewSnapshotService  implements Service {

	/**
	 * Singleton instance.
	 */
	public static final PreviewSnapshotService INSTANCE = new PreviewSnapshotService();

	/**
	 * Session Key for the snapshot text.
	 */
	public static final String KEY_SNAPSHOTTEXT = "snapshotText";
	
	@Override
	public String getId() {
		return "adhoc.previewsnapshot";
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public void service(Connection conn) throws IOException {
		// The format defaults to jpg and the uid to 1 when the parameter is absent. URL-encoding
		// keeps the values from breaking the query string they are appended to.
		String format = "jpg";
		if (conn.getRequest().getParameter("format")!=null) {
		    format = URLEncoder.encode(conn.getRequest().getParameter("format").toString(), "UTF-8");
		}
		String uid = "1";
		if (conn.getRequest().getParameter("uid")!=null) {
		    uid = URLEncoder.encode(conn.getRequest().getParameter("uid").toString(), "UTF-8");
		}
		
        // The page stays -1 when the parameter is missing or not an integer, for example "abc".
        int page = -1;
        if (conn.getRequest().getParameter("page")!=null) {
            String pageString = conn.getRequest().getParameter("page").toString();
            try {
                page = Integer.parseInt(pageString);
            } catch (NumberFormatException e) {} 
        }

        String pageServiceUrl = conn.getUserInstance().getServiceUri(RenderService.INSTANCE) + "&type="+format+"&uid="+uid;
		SnapshotPreview sp = new SnapshotPreview(pageServiceUrl);
		String doc = sp.getPreviewDocument(format, page);

        conn.getResponse().setContentType( "text/html" );
        // getBytes uses the platform default charset.
        conn.getOutputStream().write(doc.getBytes());
	}

}
