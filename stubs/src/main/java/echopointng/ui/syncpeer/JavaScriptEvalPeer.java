// Stand-in for the EchoPointNG library class echopointng.ui.syncpeer.JavaScriptEvalPeer, which no
// served artifact offers. It sends the JavaScriptEval stand-in to the client.
package echopointng.ui.syncpeer;

import org.w3c.dom.Element;

import echopointng.command.JavaScriptEval;
import nextapp.echo2.app.Command;
import nextapp.echo2.webcontainer.CommandSynchronizePeer;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;

/**
 * Puts the script of a JavaScriptEval into the server message; the client library
 * JavaScriptEval.js runs it after the update.
 */
public class JavaScriptEvalPeer implements CommandSynchronizePeer {

    private static final Service JS_SERVICE = JavaScriptService.forResource( "EPNG.JavaScriptEval",
                                                                             "/echopointng/resource/js/JavaScriptEval.js" );

    static {
        WebRenderServlet.getServiceRegistry().add( JS_SERVICE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void render( RenderContext rc, Command command ) {
        renderEval( rc.getServerMessage(), ((JavaScriptEval)command).getJavaScript() );
    }

    /**
     * Puts a script into the server message that the client runs after the update.
     * @param serverMessage the server message
     * @param script the script
     */
    public static void renderEval( ServerMessage serverMessage, String script ) {
        serverMessage.addLibrary( JS_SERVICE.getId() );
        Element element = serverMessage.appendPartDirective( ServerMessage.GROUP_ID_POSTUPDATE,
                                                             "EPJavaScriptEval.MessageProcessor", "eval" );
        element.setAttribute( "script", script );
    }
}
