/*
 * Exposes a store's root folder together with its root URL.
 */
package com.inet.adhoc.server.cache.intf;

import java.net.URL;

public interface IStore {
  AdHocFolder getRootFolder();

  URL getRootURL();
}
