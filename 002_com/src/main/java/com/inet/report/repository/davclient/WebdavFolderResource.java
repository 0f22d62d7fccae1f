package com.inet.report.repository.davclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.WebdavResource;

public class WebdavFolderResource extends WebdavResource
{
 
    /**
     * Both flags only ever switch to true, from a "foldertype" property; they stay false if the
     * property is missing or has another value.
     */
    private boolean virtualFlag = false;
    private boolean allUsersFlag = false;
    private final String cookie;

    /**
     * Create a new instance for an existing resource.
     *
     * @param url the URL that points to the resource
     * @param cookie the cookie header value sent with each request, or <code>null</code>
     * @exception HttpException already logged
     * @exception IOException already logged
     */
    public WebdavFolderResource(HttpURL url, String cookie) throws HttpException, IOException
    {
        // The client follows no redirects, so each request sees the redirect response itself;
        // resolveRedirectedUrl turns following on for its own request only.
        super(url, 1, 0);
        setFollowRedirects(false);
        this.cookie = cookie;
        // The cookie is added as a header once here and is then sent with every request this
        // resource makes.
        if(cookie != null)
        {
            addRequestHeader("Cookie", cookie);
        }
        // If loading the properties fails, the object is still created; its properties stay unset
        // and both flags stay false.
        try
        {
            setProperties(0);
        }
        catch(Exception e)
        {
            // ignore
        }
    }
    
    /**
     * Used by createWebdavResource for child resources; it shares the given client and keeps the
     * cookie so that further children get it too.
     */
    protected WebdavFolderResource(HttpClient client, String cookie)
    {
        super(client);
        this.cookie = cookie;
        if(cookie != null)
        {
            addRequestHeader("Cookie", cookie);
        }
    }
    
    /**
     * Get the client and set its cookie policy to compatibility mode.
     * @param url the URL of the resource
     * @param breakLocks passed to the super implementation
     * @throws IOException
     * @return the http client
     */
    @Override
    public HttpClient getSessionInstance(HttpURL url, boolean breakLocks) throws IOException
    {
        HttpClient ret = super.getSessionInstance(url, breakLocks);
        // Both null checks let the cookie policy step be skipped without failing when the super
        // call gives no client or no params.
        if(ret != null)
        {
            HttpClientParams params = ret.getParams();
            if(params != null)
            {
                params.setCookiePolicy(CookiePolicy.COMPATIBILITY);
            }
        }
        return ret;
    }
    
    /**
     * Query the basic WebDAV properties of the resource, including the folder type.
     */
    @SuppressWarnings("unchecked")
    protected void setBasicProperties(int depth) throws HttpException, IOException
    {
        //make sure we load the folderType property
        final Vector props = new Vector();
        props.addElement("displayname"); 
        props.addElement("getcontentlength");
        props.addElement("getcontenttype");
        props.addElement("resourcetype");
        props.addElement("getlastmodified");
        props.addElement("lockdiscovery");
        // "foldertype" is not a standard WebDAV property; it must be requested here, or
        // processProperty never sees it and isVirtual and isAllUsers stay false.
        props.addElement("foldertype");
        setNamedProp(depth, props);
    }

    
    @Override
    protected void processProperty( Property prop ){
    	// The foldertype property is handled only here and is never passed to the super
    	// implementation.
    	if( prop != null && "foldertype".equals(prop.getLocalName())){
    		String type = prop.getPropertyAsString();
    		if( "virtual".equals(type) ) {
    			virtualFlag = true;
    		} else if( "allusers".equals(type) ) {
    			allUsersFlag = true;
    		}
    	} else {
    		super.processProperty(prop);
    	}
    }
    
    /**
     * Post the given form parameters to this resource.
     *
     * @param postData postData given
     * @return the response body
     */
    public InputStream postForm( HashMap<String, String> postData) throws IOException{
        setClient();
        PostMethod post = new PostMethod(URIUtil.encodePathQuery(getPath()));
        Set<Map.Entry<String, String>> set = postData.entrySet();
        for( Map.Entry<String, String> ent: set) {
            post.addParameter(ent.getKey(), ent.getValue());
        }       
        generateTransactionHeader(post);
        generateAdditionalHeaders(post);
        client.executeMethod(post);
        int httpStatus = post.getStatusLine().getStatusCode();
        // The status is stored before the range check, so callers can read it even when an
        // IOException follows.
        setStatusCode(httpStatus);
        // Only 2xx responses return the body; any other status, including a redirect, throws.
        if(httpStatus >= HttpStatus.SC_OK && httpStatus < 300)
        {
        	return post.getResponseBodyAsStream();
        }
        throw new IOException("Couldn't get file");
    	
    }
    
    public String resolveRedirectedUrl() throws IOException
    {
        setClient();
        GetMethod get = new GetMethod(URIUtil.encodePathQuery(getPath()));
        // Following redirects here lets the returned URI be the final target. The status is stored
        // but not checked, so an error response still returns a URI.
        get.setFollowRedirects(true);
        generateTransactionHeader(get);
        generateAdditionalHeaders(get);
        client.executeMethod(get);
        setStatusCode(get.getStatusLine().getStatusCode()) ;
        return get.getURI().toString();
    }
    

	@Override
	protected WebdavResource createWebdavResource(HttpClient client) {
		// Children keep this class, the cookie and the proxy settings.
		WebdavResource res = new WebdavFolderResource(client, cookie);
		res.setProxy(proxyHost, proxyPort);
		res.setProxyCredentials(proxyCredentials);
		return res;
	}


	public boolean isVirtual(){
		return virtualFlag;
	}

	public boolean isAllUsers(){
		return allUsersFlag;
	}

    public HttpClient getHttpClient(){
    	return client;
    }	
    
}
