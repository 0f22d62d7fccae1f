// Stand-in for the EchoPointNG library class echopointng.command.JavaScriptEval, which no served
// artifact offers. It holds only the members the web GUI calls; the JavaScriptEvalPeer stand-in
// sends it to the client.
package echopointng.command;

import nextapp.echo2.app.Command;

/**
 * A command that runs a piece of JavaScript in the browser.
 */
public class JavaScriptEval implements Command {

    private static final long serialVersionUID = 1L;

    private final String javaScript;

    /**
     * @param javaScript the script to run
     */
    public JavaScriptEval( String javaScript ) {
        this.javaScript = javaScript;
    }

    /**
     * @return the script to run
     */
    public String getJavaScript() {
        return javaScript;
    }
}
