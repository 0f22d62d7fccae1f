/*
 * Gathers installation statistics and posts them as a URL-encoded request when the installer
 * cleans up. Panel and help activations reported through notifyPanelActivation and
 * notifyHelpActivation are kept in order in activatedPanels, so they must arrive before cleanUp to
 * appear in the report. cleanUp reads install variables, the selected packs and that activation
 * list into a Properties object. It optionally dumps the object to statistic.txt in the install
 * path, then hands it to sendData, which encodes each pair, appends a checksum and posts the body.
 * I/O, URL and digest failures while sending are swallowed.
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
   * Simple class names of panels in activation order, with help views prefixed by "Help:"; repeats
   * are kept, so a panel visited twice appears twice.
   */
  private List<String> activatedPanels = new ArrayList<String>();

  private final InstallData idata;

  public StatisticHandler(InstallData idata)
  {
    this.idata = idata;
  }

  @Override
  public void cleanUp()
  {
    // A key absent from the variables yields null, which insertValue and appendValue drop, so the
    // report simply lacks that key.
    Properties variables = idata.getVariables();
    Properties props = new Properties();
    insertValue(props, "opt_Statistic", "CR Setup");
    insertValue(props, "CCVersion", variables.get("APP_VER"));
    // Setup type is "Headless" when HEADLESS equals "true" in any case, otherwise the component
    // chosen for installation.
    insertValue(props, "opt_Setuptyp", Boolean.toString(true)
            .equalsIgnoreCase((String) variables.get("HEADLESS")) ? "Headless" : variables
            .get("COMPONENT_TO_INSTALL"));
    String valueRemote = (String) variables.get("SERVLET_REMOTE_INSTALL");
    if (Boolean.toString(true).equalsIgnoreCase(valueRemote))
    {
      insertValue(props, "opt_Paket", Boolean.toString(true));
    }
    // Joins activations in order with commas, e.g. A, B, A gives "A,B,A"; with no activations it
    // stays null and ClickSequence is left out.
    String clicksequence = null;
    for (String panel : activatedPanels)
    {
      if (clicksequence == null)
      {
        clicksequence = panel;
      }
      else
      {
        clicksequence = clicksequence + "," + panel;
      }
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
    List<Pack> packs = this.idata.getSelectedPacks();
    for (Pack pack : packs)
    {
      // Checked before the hidden-pack skip, so a hidden CCApache pack still sets the flag; every
      // check after the skip ignores hidden packs.
      if ("CCApache".equals(pack.id))
      {
        isPHPselected = true;
      }
      if (pack.isHidden())
        continue;
      // Main components go through appendValue, so several selected main packs give a comma list
      // without duplicates; CCServletRoot is reported as CCServlet.
      if ("CCDesigner".equals(pack.id) || "CCServer".equals(pack.id)
              || "CCServletRoot".equals(pack.id))
      {
        String packid = pack.id;
        if ("CCServer".equals(pack.id))
        {
          packid = pack.id;
        }
        else if ("CCServletRoot".equals(pack.id))
        {
          packid = "CCServlet";
        }
        appendValue(props, "comp_MainComponent", packid);
      }
      // Server version collects the server pack ids themselves and, below, every visible pack
      // whose parent is one of the server groups; appendValue keeps each id once.
      if ("CCServer".equals(pack.id) || "CCServletRoot".equals(pack.id))
      {
        appendValue(props, "comp_ServerVersion", pack.id);
      }
      String parent = pack.parent;
      if (parent != null && parent.trim().length() > 0)
      {
        if ("Servlets".equals(parent) || "Report Server".equals(parent)
                || "CCServer".equals(parent) || "CCServletRoot".equals(parent))
        {
          appendValue(props, "comp_ServerVersion", pack.id);
        }
      }
      // Bean and driver packs become comma lists in selection order; the documentation flags below
      // are either "true" or left out entirely.
      if ("Beans".equals(parent))
      {
        if (beans == null)
        {
          beans = pack.id;
        }
        else
        {
          beans = beans + "," + pack.id;
        }
      }
      if ("Drivers".equals(parent))
      {
        if (drivers == null)
        {
          drivers = pack.id;
        }
        else
        {
          drivers = drivers + "," + pack.id;
        }
      }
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
    // ADD_TO_CONFIG holds JSON; when it is blank, or the parser throws IllegalArgumentException or
    // NullPointerException, an empty map is used so the lookups below always have a map.
    String variable = (String) variables.get("ADD_TO_CONFIG");
    HashMap<String, String> map = null;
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
    // License choice is reported only if the license panel was shown; an unknown or missing
    // LICENSETYPE maps to "notSet".
    if (activatedPanels.contains("CCLicenseKeyPanel"))
    {
      String value = (String) variables.get("LICENSETYPE");
      if ("activate".equals(value))
      {
        insertValue(props, "opt_License", "existing");
      }
      else if ("plus".equals(value))
      {
        insertValue(props, "opt_License", "plusRequested");
      }
      else if ("default".equals(value))
      {
        insertValue(props, "opt_License", "trialRequested");
      }
      else
      {
        insertValue(props, "opt_License", "notSet");
      }
    }
    // These options come from the JSON map, not from variables, and only keys present in it are
    // reported.
    if (activatedPanels.contains("CCConfigPanel"))
    {
      if (map.containsKey("remoteInterface.enabled"))
      {
        insertValue(props, "opt_remoteActivated", map.get("remoteInterface.enabled"));
      }
      if (map.containsKey("permission.logintype"))
      {
        insertValue(props, "opt_loginType", map.get("permission.logintype"));
      }
      if (map.containsKey("adhoc.enabled"))
      {
        insertValue(props, "opt_adhocActivation", map.get("adhoc.enabled"));
      }
    }
    if (activatedPanels.contains("CCPropertiesPanel")
            || activatedPanels.contains("CCRemotePropertiesPanel"))
    {
      appendValue(props, "opt_ConfigSelect", ((String) variables.get("SELECTED")).toLowerCase());
      appendValue(props, "opt_ConfigScope", ((String) variables.get("SCOPE_NAME")).toUpperCase());
      appendValue(props, "opt_hasConfigs", variables.get("hasConfigs"));
    }
    if (activatedPanels.contains("CCPropertiesPanel")
            || activatedPanels.contains("CCRemotePropertiesPanel"))
    {
      // A package install is recognized solely by the remote properties panel having been shown.
      if (activatedPanels.contains("CCRemotePropertiesPanel"))
      {
        appendValue(props, "opt_isPackageInstall", Boolean.toString(true));
      }
      else
      {
        appendValue(props, "opt_isPackageInstall", Boolean.toString(false));
      }
      
    }
    // Each shown server panel appends its servlet version, so visiting several target panels
    // produces a comma list; unset versions are skipped.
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
    // Extension registration is only reported for interactive, non-Mac installs.
    if (!Boolean.toString(true).equalsIgnoreCase((String) variables.get("HEADLESS"))
            && !OsVersion.IS_MAC)
    {
      String registerExtensions = "none";
      // Missing registration variables count as "0", and any value other than "0" means
      // registered. With REGISTER_RPT "1" and REGISTER_JRA unset the result is "rpt"; with neither
      // set it stays "none".
      String sregRPT = variables.get("REGISTER_RPT") != null ? variables.get(
              "REGISTER_RPT").toString() : "0";
      String sregJRA = variables.get("REGISTER_JRA") != null ? variables.get(
              "REGISTER_JRA").toString() : "0";
      boolean regRPT = !sregRPT.equalsIgnoreCase("0");
      boolean regJRA = !sregJRA.equalsIgnoreCase("0");

      if (regRPT && regJRA)
      {
        registerExtensions = "all";
      }
      else if (regRPT)
      {
        registerExtensions = "rpt";
      }
      else if (regJRA)
      {
        registerExtensions = "jra";
      }
      insertValue(props, "opt_registerExt", registerExtensions);
    }

    insertValue(props, "opt_osName", variables.get("SYSTEM_os_name"));
    insertValue(props, "opt_osArch", variables.get("SYSTEM_os_arch"));
    insertValue(props, "opt_javaVersion", variables.get("SYSTEM_java_version"));
    insertValue(props, "opt_javaVendor", variables.get("SYSTEM_java_vendor"));
    insertValue(props, "opt_javaVMName", variables.get("SYSTEM_java_vm_name"));
    // CPU count comes from the running JVM, not from install variables.
    insertValue(props, "opt_cpuCount", String.valueOf(Runtime.getRuntime().availableProcessors()));

    // The disk copy is written only when the JVM system property setup.write.statistic is "true"
    // in any case; sending happens regardless.
    final boolean writeStats = "true".equalsIgnoreCase(System
            .getProperty("setup.write.statistic"));
    if (writeStats)
    {
      writeDataToDisk(props);
    }

    // send data
    sendData(props);
  }

  /**
   * Writes each pair as "key  --  value" on its own line to statistic.txt under the install path,
   * replacing any earlier file. Lines follow the Properties hash order rather than insertion
   * order. Write errors are printed and otherwise ignored.
   */
  private void writeDataToDisk(Properties props)
  {
    Enumeration<Object> keys = props.keys();
    StringBuilder builder = new StringBuilder();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      builder.append(key + "  --  " + props.getProperty(key) + "\n");
    }
    File f = new File(idata.getInstallPath(), "statistic.txt");
    try
    {
      FileWriter w = new FileWriter(f);
      w.write(builder.toString());
      w.flush();
      w.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds a URL-encoded body from the pairs with non-null key and value and posts it together
   * with a checksum; nothing is sent when no pair survives encoding.
   */
  private void sendData(Properties props)
  {
    CRC32 crc = new CRC32();
    long sumOfAscii = 0;
    StringBuffer bf = new StringBuffer();
    if (props != null && !props.isEmpty())
    {
      for (Map.Entry<Object, Object> entry : props.entrySet())
      {
        if (entry.getKey() != null && entry.getValue() != null)
        {
          String key = entry.getKey().toString();
          String value = entry.getValue().toString();
          String codedPair = getCodedPair(key, value);
          // An empty pair means the key could not be encoded; such pairs are kept out of both body
          // and checksum, so the two cover the same data.
          if (codedPair.length() > 0)
          {
            // CRC32 takes the bytes in the platform default charset while the sum adds raw char
            // codes; both accumulate in the same iteration order as the body.
            crc.update(key.getBytes());
            crc.update(value.getBytes());
            for (char ch : key.toCharArray())
            {
              sumOfAscii += ch;
            }
            for (char ch : value.toCharArray())
            {
              sumOfAscii += ch;
            }
            if (bf.length() > 0)
            {
              bf.append("&");
            }
            bf.append(codedPair);
          }
        }
      }
    }
    if (bf.length() > 0)
    {
      // Checksum is the CRC32 value plus the char-code sum, e.g. CRC 1000 and sum 250 give 1250;
      // the MD5 of the decimal text "1250" is then sent as 32 lowercase hex digits.
      long checksum = crc.getValue();
      checksum += sumOfAscii;
      try
      {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        md5.update(String.valueOf(checksum).getBytes());
        byte[] digest = md5.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
        {
          // Masking turns the signed byte into 0..255, and values below 16 get a leading zero, so
          // byte 0x0a becomes "0a" rather than "a" and every byte takes two digits.
          int val = (0xFF & digest[i]);
          hexString.append((val < 16 ? "0" : "") + Integer.toHexString(val));
        }

        bf.append("&").append(getCodedPair("checksum", hexString.toString()));

        URL url = new URL("http://" + "stats.example"
                + "/external-services/install/clear-reports.php");
        URLConnection connection = url.openConnection();
        // Enabling output makes the HTTP connection send the body as a POST.
        connection.setDoOutput(true);
        OutputStream outStream = connection.getOutputStream();
        outStream.write(bf.toString().getBytes("UTF8"));
        outStream.close();
        // The response body is drained and discarded; only completing the exchange matters.
        InputStream istream = connection.getInputStream();
        while (istream.read() != -1)
        {
          // nothing to do
        }
        istream.close();
      }
      catch (MalformedURLException e)
      {
        // ignore statistic exceptions
      }
      catch (IOException e)
      {
        // ignore statistic exceptions
      }
      catch (NoSuchAlgorithmException e)
      {
        // ignore statistic exceptions
      }
    }
  }

  /**
   * Returns "key=value" with both parts URL-encoded as UTF-8, e.g. key k and value "x y&z" give
   * "k=x+y%26z". If encoding fails midway the partial text is returned, and an empty string if the
   * key already failed.
   */
  private String getCodedPair(String key, String value)
  {
    StringBuffer bf = new StringBuffer();
    try
    {
      bf.append(URLEncoder.encode(key, "UTF8"));
      bf.append("=");
      bf.append(URLEncoder.encode(value, "UTF8"));
    }
    catch (UnsupportedEncodingException e)
    {
      // ignore
    }
    return bf.toString();
  }

  /**
   * Stores the value under the key, overwriting any earlier value; a null value leaves the key
   * untouched, so absent data is omitted.
   */
  private void insertValue(Properties props, String key, Object value)
  {
    if (value != null)
    {
      props.put(key, value);
    }
  }

  /**
   * Adds the value to a comma list under the key, skipping it if an existing entry already equals
   * it after trimming. Appending "CCServer", "CCServer", then "Foo" stores "CCServer,Foo". Null
   * values are ignored.
   */
  private void appendValue(Properties props, String key, Object value)
  {
    if (value != null)
    {
      Object oldval = props.get(key);
      if (oldval != null)
      {
        String[] split = oldval.toString().split(",");
        if (split != null)
        {
          for (String sp : split)
          {
            if (value.equals(sp.trim()))
            {
              return;
            }
          }
        }
        value = oldval.toString() + "," + value;
      }
      props.put(key, value);
    }
  }

  @Override
  public void notifyPanelActivation(IzPanel izPanel)
  {
    // Records the panel's simple class name; cleanUp matches these names literally, so renaming a
    // panel class changes the report.
    activatedPanels.add(izPanel.getClass().getSimpleName());
  }

  @Override
  public void notifyHelpActivation(IzPanel currentPanel)
  {
    // Help views share the list with panels but carry a "Help:" prefix, so they show in
    // ClickSequence without matching any panel check.
    activatedPanels.add("Help:" + currentPanel.getClass().getSimpleName());

  }

}
