/*
 * Public-field holder for a service's names, description, implementation class, required
 * libraries, packages and localized strings.
 */
package com.inet.report.serverutilities;

public final class ServiceDescriptor {
  public String serviceName = null;
  public String displayName = null;
  public String description = null;

  public Class implementationClass;

  public String [] requiredLibraries = null;

  public String [] requiredPackages = null;

  public LocalizedMessages strings = null;

}
