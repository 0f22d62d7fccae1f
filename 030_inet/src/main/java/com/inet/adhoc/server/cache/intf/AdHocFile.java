/*
 * Resource that adds stream content, a URL that can be malformed, and a hidden flag.
 */
package com.inet.adhoc.server.cache.intf;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public interface AdHocFile extends AdHocResource {
  InputStream getContent();

  URL toURL() throws MalformedURLException;

  boolean isHidden();
}
