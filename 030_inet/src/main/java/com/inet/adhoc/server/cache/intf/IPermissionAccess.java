/*
 * Answers whether access is granted for a given string key.
 */
package com.inet.adhoc.server.cache.intf;

public interface IPermissionAccess {
  boolean canAccess(String key);
}
