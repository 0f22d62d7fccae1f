/*
 * Gathers installer statistics when the installer cleans up and reports them. While the installer
 * runs, notifyPanelActivation and notifyHelpActivation record each panel the user sees, so they
 * must be called before cleanUp reads that list. cleanUp combines the click sequence, the selected
 * packs, installer variables and system details into one Properties set. If the system property
 * setup.write.statistic is "true", it dumps that set to statistic.txt in the install path, and in
 * every case it then POSTs the set as a URL-encoded form with an MD5 checksum.
 */
package com.izforge.izpack.util;

import com.inet.setup.panels.util.JsonCreator;
import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.IzPanel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

public class StatisticHandler implements CleanupClient
{

  /**
   * Simple class names of shown panels in visit order, with help views prefixed "Help:";
   * duplicates are kept so repeat visits stay visible in ClickSequence.
   */
  private List<String>       activatedPanels = new ArrayList<String>();

  private final InstallData  idata;

  public StatisticHandler(final InstallData idata)
  {
    this.idata = idata;
  }

  @Override
  public void cleanUp()
  {

    final Properties variables = idata.getVariables();

    final Properties props = new Properties();
    insertValue(props, "opt_Statistic", "CR Setup");
    insertValue(props, "CCVersion", variables.get("APP_VER"));
    // "true" in any case for HEADLESS gives "Headless"; otherwise COMPONENT_TO_INSTALL is used,
    // and if that is unset insertValue leaves the key out.
    insertValue(props, "opt_Setuptyp", Boolean.toString(true).equalsIgnoreCase((String) variables.get("HEADLESS")) ? "Headless"
            : variables.get("COMPONENT_TO_INSTALL"));

    final String valueRemote = (String) variables.get("SERVLET_REMOTE_INSTALL");
    // opt_Paket is only ever written as "true"; when remote install is off the key is absent
    // rather than "false".
    if (Boolean.toString(true).equalsIgnoreCase(valueRemote))
    {
      insertValue(props, "opt_Paket", Boolean.toString(true));
    }

    String clicksequence = null;
    // Panels A, B, A give "A,B,A"; with no panel recorded the value stays null and ClickSequence
    // is omitted.
    for (String panel : activatedPanels)
    {
      if (clicksequence == null)
        clicksequence = panel;
      else
        clicksequence += "," + panel;
    }

    insertValue(props, "ClickSequence", clicksequence);

    String beans = null;
    String drivers = null;
    String samplesCode = null;
    String tutorials = null;
    String samplesReports = null;
    String reportReader = null;
    String manual = null;
    String guides = null;
    boolean isPHPselected = false;

    for (Pack pack : idata.getSelectedPacks())
    {

      if ("CCApache".equals(pack.id))
        isPHPselected = true;

      // Hidden packs add nothing to any of the component keys below.
      if (pack.isHidden())
        continue;

      // CCServletRoot is reported as CCServlet; appendValue joins several main components with
      // commas and drops repeats.
      if ("CCDesigner".equals(pack.id) || "CCServer".equals(pack.id) || "CCServletRoot".equals(pack.id))
      {
        String packid = pack.id;
        if ("CCServer".equals(pack.id))
          packid = pack.id;
        else if ("CCServletRoot".equals(pack.id))
          packid = "CCServlet";

        appendValue(props, "comp_MainComponent", packid);
      }

      // A pack can match both this test and the parent test below; appendValue's duplicate check
      // keeps it listed once.
      if ("CCServer".equals(pack.id) || "CCServletRoot".equals(pack.id))
      {
        appendValue(props, "comp_ServerVersion", pack.id);
      }

      final String parent = pack.parent;

      if (parent != null && parent.trim().length() > 0
              && ("Servlets".equals(parent) || "Report Server".equals(parent) || "CCServer".equals(parent) || "CCServletRoot".equals(parent)))
      {
        appendValue(props, "comp_ServerVersion", pack.id);
      }

      // Unlike appendValue, this join keeps duplicates and follows selection order.
      if ("Beans".equals(parent))
      {
        if (beans == null)
          beans = pack.id;
        else
          beans += "," + pack.id;
      }

      if ("Drivers".equals(parent))
      {
        if (drivers == null)
          drivers = pack.id;
        else
          drivers += "," + pack.id;
      }

      // Documentation flags are only ever set to "true"; an unselected item leaves its key out
      // instead of sending "false".
      if ("Doc_Manual".equals(pack.id))
      {
        manual = Boolean.toString(true);
      }

      if ("Doc_Guides".equals(pack.id))
      {
        guides = Boolean.toString(true);
      }

      if ("Doc_SampleReports".equals(pack.id))
      {
        samplesReports = Boolean.toString(true);
      }

      if ("Doc_Samples".equals(pack.id))
      {
        samplesCode = Boolean.toString(true);
      }

      if ("Doc_Tutorials".equals(pack.id))
      {
        tutorials = Boolean.toString(true);
      }

      if ("CCReportReaderComp".equals(pack.id))
      {
        reportReader = Boolean.toString(true);
      }

    }

    insertValue(props, "comp_Beans", beans);
    insertValue(props, "comp_Drivers", drivers);
    insertValue(props, "comp_SamplesCode", samplesCode);
    insertValue(props, "comp_SamplesReports", samplesReports);
    insertValue(props, "comp_Tutorials", tutorials);
    insertValue(props, "comp_Manual", manual);
    insertValue(props, "comp_Guides", guides);
    insertValue(props, "comp_ReportReader", reportReader);

    final String variable = (String) variables.get("ADD_TO_CONFIG");
    HashMap<String, String> map = null;
    // Blank JSON, a parse that throws IllegalArgumentException or NullPointerException, and a
    // missing variable all yield an empty map, so the containsKey checks below are simply false.
    if (variable != null && variable.trim().length() > 0)
    {
      try
      {
        map = JsonCreator.createMapFromJson(variable);
      }
      catch (IllegalArgumentException iae)
      {
        map = new HashMap<String, String>();
      }
      catch (NullPointerException npe)
      {
        map = new HashMap<String, String>();
      }
    }
    else
    {
      map = new HashMap<String, String>();
    }

    if (activatedPanels.contains("CCLicenseKeyPanel"))
    {
      final String value = (String) variables.get("LICENSETYPE");

      // LICENSETYPE "activate" gives "existing", "plus" gives "plusRequested", "default" gives
      // "trialRequested"; any other value, null included, gives "notSet".
      if ("activate".equals(value))
        insertValue(props, "opt_License", "existing");
      else if ("plus".equals(value))
        insertValue(props, "opt_License", "plusRequested");
      else if ("default".equals(value))
        insertValue(props, "opt_License", "trialRequested");
      else
        insertValue(props, "opt_License", "notSet");

    }

    if (activatedPanels.contains("CCConfigPanel"))
    {
      // Only keys the JSON actually carried are copied; absent ones are not reported.
      if (map.containsKey("remoteInterface.enabled"))
        insertValue(props, "opt_remoteActivated", map.get("remoteInterface.enabled"));
      if (map.containsKey("permission.logintype"))
        insertValue(props, "opt_loginType", map.get("permission.logintype"));
      if (map.containsKey("adhoc.enabled"))
        insertValue(props, "opt_adhocActivation", map.get("adhoc.enabled"));
    }

    if (activatedPanels.contains("CCPropertiesPanel") || activatedPanels.contains("CCRemotePropertiesPanel"))
    {
      // Case is normalised so reports compare, e.g. SELECTED "Default" becomes "default" and
      // SCOPE_NAME "user" becomes "USER".
      appendValue(props, "opt_ConfigSelect", ((String) variables.get("SELECTED")).toLowerCase());
      appendValue(props, "opt_ConfigScope", ((String) variables.get("SCOPE_NAME")).toUpperCase());
      appendValue(props, "opt_hasConfigs", variables.get("hasConfigs"));
      // If the remote panel was visited, the flag is "true" even when the local properties panel
      // was shown as well.
      if (activatedPanels.contains("CCRemotePropertiesPanel"))
        appendValue(props, "opt_isPackageInstall", Boolean.toString(true));
      else
        appendValue(props, "opt_isPackageInstall", Boolean.toString(false));

    }

    // Each visited container panel adds its version; visiting two panels with versions "4.0" and
    // "3.1" gives "4.0,3.1", while equal versions appear once.
    if (activatedPanels.contains("ApacheTomcatPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("TOMCAT_SERVLET_VERSION"));
    }

    if (activatedPanels.contains("GlassFishPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("GLASSFISH_SERVLET_VERSION"));
    }

    if (activatedPanels.contains("GenericPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("GENERIC_SERVLET_VERSION"));
    }

    if (activatedPanels.contains("JettyPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("JETTY_SERVLET_VERSION"));
    }

    if (activatedPanels.contains("WeblogicTargetPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("WEBLOGIC_SERVLET_VERSION"));
    }

    if (activatedPanels.contains("WebsphereTargetPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("WEBSPHERE_SERVLET_VERSION"));
    }

    if (activatedPanels.contains("JBossPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("JBOSS_SERVLET_VERSION"));
    }

    if (activatedPanels.contains("ShortcutPanel"))
    {
      insertValue(props, "opt_programGroup", variables.get("shortCut.programmGroup"));
      insertValue(props, "opt_desktopShortcut", variables.get("shortCut.desktopLink"));
    }

    // Extension registration is reported only for interactive installs on systems other than Mac.
    if (!(Boolean.toString(true)).equalsIgnoreCase((String) variables.get("HEADLESS")) && !OsVersion.IS_MAC) // exclusion
                                                                                                             // for
                                                                                                             // Mac
    {
      String registerExtensions = "none";
      String sregRPT = variables.get("REGISTER_RPT") != null ? variables.get("REGISTER_RPT").toString() : "0";
      // A missing variable counts as "0"; any other value means registered, so REGISTER_RPT "1"
      // with REGISTER_JRA unset gives "rpt".
      String sregJRA = variables.get("REGISTER_JRA") != null ? variables.get("REGISTER_JRA").toString() : "0";

      boolean regRPT = !sregRPT.equalsIgnoreCase("0");
      boolean regJRA = !sregJRA.equalsIgnoreCase("0");

      if (regRPT && regJRA)
        registerExtensions = "all";
      else if (regRPT)
        registerExtensions = "rpt";
      else if (regJRA)
        registerExtensions = "jra";

      insertValue(props, "opt_registerExt", registerExtensions);
    }

    insertValue(props, "opt_osName", variables.get("SYSTEM_os_name"));
    insertValue(props, "opt_osArch", variables.get("SYSTEM_os_arch"));
    insertValue(props, "opt_javaVersion", variables.get("SYSTEM_java_version"));
    insertValue(props, "opt_javaVendor", variables.get("SYSTEM_java_vendor"));
    insertValue(props, "opt_javaVMName", variables.get("SYSTEM_java_vm_name"));
    insertValue(props, "opt_cpuCount", String.valueOf(Runtime.getRuntime().availableProcessors()));

    // Writing to disk is opt-in and does not replace sending; sendData runs afterwards either way.
    final boolean writeStats = "true".equalsIgnoreCase(System.getProperty("setup.write.statistic"));
    if (writeStats)
    {
      writeDataToDisk(props);
    }

    sendData(props);

  }

  /**
   * Writes one "key  --  value" line per property in Hashtable enumeration order, which is
   * unspecified, replacing any earlier statistic.txt; an IOException is printed and not rethrown,
   * so cleanup continues.
   */
  private void writeDataToDisk(final Properties props)
  {
    final Enumeration<Object> keys = props.keys();

    final StringBuilder builder = new StringBuilder();
    while (keys.hasMoreElements())
    {
      final String key = (String) keys.nextElement();
      builder.append(key + "  --  " + props.getProperty(key) + "\n");
    }

    final File f = new File(idata.getInstallPath(), "statistic.txt");

    FileWriter w;
    try
    {
      w = new FileWriter(f);

      w.write(builder.toString());
      w.flush();
      w.close();
    }
    catch (final IOException e)
    {
      e.printStackTrace();
    }
  }

  private void sendData(final Properties props)
  {
    // The checksum is the CRC32 of every sent key and value (default-charset bytes) plus the sum
    // of their char codes; for a single pair "a"="b" the sum part is 97+98=195.
    final CRC32 crc = new CRC32();
    long sumOfAscii = 0;
    final StringBuffer bf = new StringBuffer();

    if (props != null && !props.isEmpty())
    {
      for (Map.Entry<Object, Object> entry : props.entrySet())
      {
        // Entries are skipped when the key or value is null, or when encoding produced an empty
        // pair, so the checksum covers exactly the pairs that are sent.
        if (entry.getKey() != null && entry.getValue() != null)
        {
          final String key = entry.getKey().toString();
          final String value = entry.getValue().toString();

          final String codedPair = getCodedPair(key, value);

          if (codedPair.length() > 0)
          {

            crc.update(key.getBytes());
            crc.update(value.getBytes());

            for (char ch : key.toCharArray())
              sumOfAscii += ch;
            for (char ch : value.toCharArray())
              sumOfAscii += ch;

            // The "&" goes only between pairs, so the body never starts with a separator.
            if (bf.length() > 0)
              bf.append("&");

            bf.append(codedPair);
          }
        }
      }
    }

    URL url;
    // With no encodable pair, nothing is hashed or sent.
    if (bf.length() > 0)
    {
      long checksum = crc.getValue();
      checksum = checksum + sumOfAscii;

      MessageDigest md5;
      // Every network, URL and digest failure is swallowed, so a failed report never interrupts
      // the installer's cleanup.
      try
      {
        md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        // The digest is taken over the decimal text of the checksum, not over the pairs
        // themselves.
        md5.update(String.valueOf(checksum).getBytes());

        final byte[] digest = md5.digest();
        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
        {
          // Masking gives 0..255, and the leading zero keeps two hex digits per byte, e.g. 0x0a
          // becomes "0a"; the 16-byte MD5 yields 32 characters.
          int val = (0xFF & (int) digest[i]);
          hexString.append((val < 16 ? "0" : "") + Integer.toHexString(val));
        }

        bf.append("&").append(getCodedPair("checksum", hexString.toString()));

        url = new URL("http://www.setup-stats.example/external-services/install/clear-reports.php");

        final URLConnection connection = url.openConnection();
        // Enabling output makes the HTTP connection send the body as a POST.
        connection.setDoOutput(true);

        final OutputStream outStream = connection.getOutputStream();
        outStream.write(bf.toString().getBytes("UTF8"));
        outStream.close();

        // The response is read to its end and discarded so the request runs to completion before
        // the stream closes.
        final InputStream istream = connection.getInputStream();

        while (istream.read() != -1)
        {
        }

        istream.close();

      }
      catch (MalformedURLException e)
      {
      }
      catch (IOException e)
      {
      }
      catch (NoSuchAlgorithmException e1)
      {
      }
    }
  }

  /**
   * Builds "key=value" with both sides form-encoded, e.g. ("opt_osName", "Mac OS X") gives
   * "opt_osName=Mac+OS+X"; if the charset is rejected the result can be partial or empty, and
   * sendData skips an empty one.
   */
  private String getCodedPair(final String key, final String value)
  {

    final StringBuffer bf = new StringBuffer();

    try
    {
      bf.append(URLEncoder.encode(key, "UTF8"));
      bf.append("=");
      bf.append(URLEncoder.encode(value, "UTF8"));

    }
    catch (UnsupportedEncodingException e)
    {
    }

    return bf.toString();
  }

  /**
   * Null values are skipped because Properties, a Hashtable, throws on null; a non-null value
   * replaces any earlier one under the key.
   */
  private void insertValue(final Properties props, final String key, final Object value)
  {
    if (value != null)
    {
      props.put(key, value);
    }
  }

  /**
   * Keeps a comma-joined list with each entry once: with "CCServer" stored, adding "CCServer"
   * returns early, while adding "X" stores "CCServer,X".
   */
  private void appendValue(final Properties props, final String key, Object value)
  {
    if (value != null)
    {
      final Object oldval = props.get(key);

      if (oldval != null)
      {
        final String[] split = oldval.toString().split(",");
        if (split != null)
        {
          for (String sp : split)
          {
            if (value.equals(sp.trim()))
              return;
          }
        }
        value = (oldval.toString() + "," + value);
      }

      props.put(key, value);
    }
  }

  /**
   * Stores only the simple class name, so same-named panels from different packages are not told
   * apart.
   */
  public void notifyPanelActivation(IzPanel izPanel)
  {
    activatedPanels.add(izPanel.getClass().getSimpleName());
  }

  /**
   * The prefix keeps help views out of the contains checks in cleanUp, which look for bare panel
   * names.
   */
  public void notifyHelpActivation(IzPanel currentPanel)
  {
    activatedPanels.add("Help:" + currentPanel.getClass().getSimpleName());
  }

}
