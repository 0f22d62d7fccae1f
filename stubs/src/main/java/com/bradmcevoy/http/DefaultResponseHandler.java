// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * Writes the answers that do not depend on a handler: the refusal of an unauthorised request and the DAV levels.
 */
public class DefaultResponseHandler {

    private final String supportedLevels;

    /**
     * @param supportedLevels the DAV compliance classes for the DAV header, for example "1,2"
     */
    public DefaultResponseHandler( String supportedLevels ) {
        this.supportedLevels = supportedLevels;
    }

    /**
     * @return the DAV compliance classes
     */
    String getSupportedLevels() {
        return supportedLevels;
    }

    /**
     * Answers a request the resource did not authorise: 401 with a Basic challenge.
     * @param resource the resource
     * @param response the response
     * @param request the request
     */
    public void respondUnauthorised( Resource resource, Response response, Request request ) {
        String realm = resource == null ? null : resource.getRealm();
        response.setHeader( "WWW-Authenticate", "Basic realm=\"" + (realm == null ? "WebDAV" : realm) + "\"" );
        response.setStatus( Response.Status.SC_UNAUTHORIZED );
    }
}
