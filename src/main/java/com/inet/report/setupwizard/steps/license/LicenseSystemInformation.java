/*
 * Builds a map from localized labels to facts about the running system for the license step.
 * Outside a container, it reports the IP addresses, the processor count and the public domain.
 * Inside a container, it reports only the public domain, with the container message appended.
 */
package com.inet.report.setupwizard.steps.license;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.setupwizard.basicsteps.license.SystemInformationProvider;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class to provide system information for the license step, based on the SystemInformationProvider interface
 */
public class LicenseSystemInformation implements SystemInformationProvider
{
  /**
   * Message bundle whose keys supply the map's labels, shared statically across instances.
   */
  private static final I18nMessages messages = new I18nMessages( "com.inet.report.plugins.structure.i18n.ConfigStructure",
                                                                 LicenseSystemInformation.class );

  @Override
  public Map<String, String> getSystemInformations() {
      // A HashMap keeps no insertion order, so callers get the entries in no defined sequence.
      Map<String, String> infoData = new HashMap<>();
      boolean isInContainer = CoreSystemStructureProvider.isDocker();
      final StringBuilder ipinfo = new StringBuilder();
      final Iterator<InetAddress> iterator = java.util.Arrays.asList( ConfigurationManager.getInstance().getAvailableIPAddresses() ).iterator();
      while( iterator.hasNext() )
      {
        final InetAddress ip = iterator.next();
        // The separator goes only before the second and later addresses, so two addresses give "A,
        // B" and none give an empty string.
        if( ipinfo.length() > 0 )
        {
          ipinfo.append( ", " );
        }
        ipinfo.append( ip.getHostAddress() );
      }
      String domain = CoreSystemStructureProvider.getPublicDomain();
      if (!isInContainer) {
          infoData.put(messages.getMsg("license.systeminfo.ips"), ipinfo.toString());
          infoData.put(messages.getMsg("license.systeminfo.processors"), String.valueOf(Runtime.getRuntime().availableProcessors()));
      } else {
          // In a container the domain becomes "domain (message)", and the IP and processor entries
          // are left out.
          domain = domain + " (" + CoreSystemStructureProvider.getMessageFromIsDockerMethod() + ")";
      }
      // The domain entry is added in both branches.
      infoData.put(messages.getMsg("license.systeminfo.domain"), domain);
      return infoData;
  }
}
