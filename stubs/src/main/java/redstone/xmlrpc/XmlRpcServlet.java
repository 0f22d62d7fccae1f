// Stand-in for redstone XML-RPC's XmlRpcServlet (redstone.xmlrpc, com.googlecode.redstone-xmlrpc 1.1.1), which no
// registry reached here serves under any coordinates. Only what the callers use.
package redstone.xmlrpc;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that answers each posted XML-RPC methodCall with the methodResponse of its server.
 */
public class XmlRpcServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private XmlRpcServer server;

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        server = new XmlRpcServer();
    }

    /**
     * @return the server that holds the invocation handlers
     */
    public XmlRpcServer getXmlRpcServer() {
        return server;
    }

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        resp.setContentType( "text/xml; charset=utf-8" );
        Writer out = resp.getWriter();
        server.execute( req.getInputStream(), out );
        out.flush();
    }
}
