package com.inet.report.repository.davclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.WebdavResource;

/**
 * A WebdavResource that can also send form POST queries to its own path.
 */
public class WebDavQueryResource extends WebdavResource {

    public WebDavQueryResource(HttpURL url, String cookie) throws HttpException, IOException {
        super(url, 1, 0);
        if (cookie != null) {
            addRequestHeader("Cookie", cookie);
        }

        try {
            // Property loading may fail on a missing resource. exists() is checked afterwards by
            // the callers.
            setProperties(0);
        } catch (Exception e) {
            // could not set
        }
    }

    /**
     * Executes a POST query request to the server, with provided name/value pairs and returns back the response object
     * as a stream.
     * <p>
     * Specifically, only server responses with status codes between 200 and 299 (inclusive) will be accepted and
     * delivered as an InputStream back to the caller. Any other status code will throw an IOException.
     * </p>
     * 
     * @param nameValuePairs
     *            to add to POST object before executing.
     * @return valid {@link InputStream} object from successful execution.
     * @throws IOException
     *             if an error occurs during POST execution or the server status code was out of range, or if there was
     *             a connection problem.
     */
    public InputStream postQuery(HashMap<String, String> nameValuePairs) throws IOException {
        this.setClient();
        // The stored path is encoded before it is used as the request URI.
        String path = URIUtil.encodePathQuery(getPath());
        PostMethod postMethod = new PostMethod(path);
        for (Map.Entry<String, String> next : nameValuePairs.entrySet()) {
            postMethod.addParameter(next.getKey(), next.getValue());
        }
        this.generateTransactionHeader(postMethod);
        this.generateAdditionalHeaders(postMethod);
        this.client.executeMethod(postMethod);
        int sc = postMethod.getStatusLine().getStatusCode();
        // Recorded so the status accessors of the resource reflect this POST.
        this.setStatusCode(sc);
        // Only 2xx is accepted: 200 up to and excluding 300. The caller must close the returned
        // stream.
        if (sc >= HttpStatus.SC_OK && sc < HttpStatus.SC_MULTIPLE_CHOICES) {
            return postMethod.getResponseBodyAsStream();
        }

        // Any other status gives this fixed message. The server's status text is not included.
        throw new IOException("Couldn't get file");
    }
}
