/*
 * Single-method source of an IPermission instance for callers.
 */
package com.inet.adhoc.server.cache.intf;

public interface IPermissionsFactory {
  IPermission getPermission();
}
