/*
 * Collects a summary of one installation run and posts it as a URL-encoded form to a statistics
 * endpoint. While the installer runs, notifyPanelActivation and notifyHelpActivation record panel
 * class names in activatedPanels. cleanUp then reads the installer variables and the selected
 * packs and builds a Properties of option and component keys. It logs those keys and sends them.
 * Entries go in through insertValue, which overwrites, or appendValue, which keeps a
 * comma-separated list without repeats, and the request body ends with a checksum pair derived
 * from the other pairs.
 */
package com.izforge.izpack.util;

import com.inet.setup.panels.util.JsonCreator;
import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.IzPanel;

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

/**
 * As a CleanupClient, its report is built only in cleanUp, from state recorded earlier by the two
 * notify methods.
 */
public class StatisticHandler implements CleanupClient
{

  /**
   * Source of the installer variables and the selected packs read by cleanUp.
   */
  private final InstallData idata;

  
  /**
   * Simple panel class names in activation order, with help views prefixed "Help:". Repeats are
   * kept, so a revisited panel appears twice in ClickSequence, and the later contains checks never
   * match a "Help:" entry.
   */
  private List<String> activatedPanels = new ArrayList<String>();

  public StatisticHandler(InstallData idata)
  {
    this.idata = idata;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.izforge.izpack.util.CleanupClient#cleanUp()
   */
  public void cleanUp()
  {
    // Variables that are not set come back as null, which insertValue and appendValue both ignore,
    // so such keys are simply left out.
    Properties variables = idata.getVariables();
    Properties props = new Properties();

    insertValue(props, "opt_Statistic", "CC Setup");
    insertValue(props, "CCVersion", variables.get("APP_VER"));

    // Headless runs report "Headless"; otherwise COMPONENT_TO_INSTALL is used, and the key is
    // omitted if that variable is unset.
    insertValue(props, "opt_Setuptyp", Boolean.toString(true).equalsIgnoreCase((String) variables.get("HEADLESS")) ? "Headless" : variables.get("COMPONENT_TO_INSTALL"));

    String valueRemote = (String) variables.get("SERVLET_REMOTE_INSTALL");
    // Only a case-insensitive "true" adds opt_Paket; any other value leaves the key out rather
    // than sending false.
    if (Boolean.toString(true).equalsIgnoreCase(valueRemote))
    {
      insertValue(props, "opt_Paket", Boolean.toString(true));
    }

    // ClickSequence
    String clicksequence = null;
    // Joins panel names with commas, e.g. [A, B, A] gives "A,B,A"; if no panel was activated it
    // stays null and ClickSequence is not sent.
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
    // CCApache is checked before the hidden test, so even a hidden CCApache pack sets
    // isPHPselected.
    for (Pack pack : idata.selectedPacks)
    {
      if ("CCApache".equals(pack.id))
      {
        isPHPselected = true;
      }
      // Hidden packs add nothing to any of the component keys below.
      if (pack.isHidden())
      {
        continue;
      }

      if ("CCDesigner".equals(pack.id) || "CCServer".equals(pack.id) || "CCServletRoot".equals(pack.id))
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
        // Goes through appendValue, so several main packs accumulate as e.g. "CCDesigner,CCServer"
        // without repeats.
        appendValue(props, "comp_MainComponent", packid);
      }
      // A pack can reach comp_ServerVersion both here and through the parent rule below; the
      // duplicate check in appendValue keeps it once.
      if ("CCServer".equals(pack.id) || "CCServletRoot".equals(pack.id))
      {
        appendValue(props, "comp_ServerVersion", pack.id);
      }

      String parent = pack.parent;
      if (parent != null && parent.trim().length() > 0)
      {
        if ("Servlets".equals(parent) || "Report Server".equals(parent) || "CCServer".equals(parent) || "CCServletRoot".equals(parent))
          appendValue(props, "comp_ServerVersion", pack.id);
      }

      // Child ids of Beans and Drivers are joined in selection order, and the keys are sent only
      // if at least one child was selected.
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

      // These documentation and reader flags end up either "true" or absent; a false value is
      // never sent.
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
      if ("CCReportReader".equals(pack.id))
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

    String variable = (String) variables.get("ADD_TO_CONFIG");
    HashMap<String, String> map = null;
    // ADD_TO_CONFIG is parsed only when non-blank, and either caught exception falls back to an
    // empty map, so the CCConfigPanel lookups below just find nothing.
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

    // The license type is reported only if the license panel was shown; any other value, including
    // null, becomes "notSet".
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

    if (activatedPanels.contains("CCPropertiesPanel") ||
        activatedPanels.contains("CCRemotePropertiesPanel"))
    {
      appendValue(props, "opt_ConfigSelect", ((String) variables.get("SELECTED")).toLowerCase());
      appendValue(props, "opt_ConfigScope", ((String) variables.get("SCOPE_NAME")).toUpperCase());
      appendValue(props, "opt_hasConfigs", variables.get("hasConfigs"));
      
      // opt_isPackageInstall is "true" only when the remote properties panel was visited,
      // otherwise "false".
      if(activatedPanels.contains("CCRemotePropertiesPanel"))
      {
        appendValue(props, "opt_isPackageInstall", Boolean.toString(true));
      }
      else
      {
        appendValue(props, "opt_isPackageInstall", Boolean.toString(false));
      }
    }

    // Each visited server panel appends its servlet variable, so visiting two yields
    // comp_ServletVersion like "x,y".
    if (activatedPanels.contains("ApacheTomcatPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("TOMCAT_SERVLET"));
    }

    if (activatedPanels.contains("GlassFishPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("GLASSFISH_SERVLET"));
    }

    if (activatedPanels.contains("GenericPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("GENERIC_SERVLET"));
    }

    if (activatedPanels.contains("JettyPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("JETTY_SERVLET"));
    }

    if (activatedPanels.contains("OraclePanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("ORACLE_SERVLET"));
    }

    if (activatedPanels.contains("WeblogicTargetPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("WEBLOGIC_SERVLET"));
    }

    if (activatedPanels.contains("WebsphereTargetPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("WEBSPHERE_SERVLET"));
    }

    if (activatedPanels.contains("JBossPanel"))
    {
      appendValue(props, "comp_ServletVersion", variables.get("JBOSS_SERVLET"));
    }

    if (activatedPanels.contains("WeblogicPanel") || activatedPanels.contains("WebspherePanel"))
    {
      // An unset or "[]" mapping passes null, which appendValue ignores; if both are set the key
      // becomes "Weblogic,Websphere".
      appendValue(props, "opt_DataSourceMapping", ((variables.get("WEBLOGIC_MAPPING") == null) || "[]".equals(variables.get("WEBLOGIC_MAPPING").toString())) ? null : "Weblogic");
      appendValue(props, "opt_DataSourceMapping", ((variables.get("WEBSPHERE_MAPPING") == null) || "[]".equals(variables.get("WEBSPHERE_MAPPING").toString())) ? null : "Websphere");
    }

    if (activatedPanels.contains("ShortcutPanel"))
    {
      insertValue(props, "opt_programGroup", variables.get("shortCut.programmGroup"));
      insertValue(props, "opt_desktopShortcut", variables.get("shortCut.desktopLink"));
    }

    // Extension registration is reported only for runs that are neither headless nor on macOS.
    if (!Boolean.toString(true).equalsIgnoreCase((String) variables.get("HEADLESS")))
    {
      if (!OsVersion.IS_MAC)
      {
        String registerExtensions = "none";
        // A missing flag counts as "0"; any other value, not only "1", counts as registered.
        String sregRPT = variables.get("REGISTER_RPT") != null ? variables.get("REGISTER_RPT").toString() : "0";
        String sregJRA = variables.get("REGISTER_JRA") != null ? variables.get("REGISTER_JRA").toString() : "0";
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
    }

    insertValue(props, "opt_osName", variables.get("SYSTEM_os_name"));
    insertValue(props, "opt_osArch", variables.get("SYSTEM_os_arch"));
    insertValue(props, "opt_javaVersion", variables.get("SYSTEM_java_version"));
    insertValue(props, "opt_javaVendor", variables.get("SYSTEM_java_vendor"));
    insertValue(props, "opt_javaVMName", variables.get("SYSTEM_java_vm_name"));
    // Taken from the running JVM rather than from a variable, so this key is always present.
    insertValue(props, "opt_cpuCount", String.valueOf(Runtime.getRuntime().availableProcessors()));

    // Logging comes first, so the values are recorded even when sending fails.
    writeDataToLog(props);
    sendData(props);
  }

  private void writeDataToLog(Properties props)
  {
    // Properties iterates in hash order, so the lines need not follow the order in which keys were
    // added.
    Enumeration<Object> keys = props.keys();
    StringBuilder builder = new StringBuilder();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      builder.append(key + "  --  " + props.getProperty(key) + "\n");
    }
    Debug.log(builder.toString(), 0);
  }

  /**
   * Encodes each non-null entry as key=value, joins the pairs with '&', appends the checksum pair
   * and posts the body.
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
        if (entry.getKey() == null || entry.getValue() == null)
        {
          continue;
        }
        String key = entry.getKey().toString();
        String value = entry.getValue().toString();

        // A pair that failed to encode comes back empty and is left out of both the body and the
        // checksum.
        String codedPair = getCodedPair(key, value);
        if (codedPair.length() > 0)
        {
          // The checksum covers the raw strings, not their encoded form, and getBytes here uses
          // the platform default charset while the body is sent as UTF-8.
          crc.update(key.getBytes());
          crc.update(value.getBytes());
          // Every char counts by its numeric value, e.g. key "a" with value "b" adds 97 + 98 =
          // 195.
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

    // Nothing is sent when no pair survived encoding.
    if (bf.length() > 0)
    {
      // checksum = CRC32 of all pairs plus the sum of their chars, sent as MD5 hex
      long checksum = crc.getValue();
      checksum += sumOfAscii;
      try
      {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        md5.update(String.valueOf(checksum).getBytes());
        byte messageDigest[] = md5.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++)
        {
          // Masking maps the signed byte to 0–255, and the padding keeps two digits per byte, e.g.
          // 10 becomes "0a", so 16 bytes give 32 hex chars.
          int val = 0Xff & messageDigest[i];
          hexString.append((val < 16 ? "0" : "") + Integer.toHexString(val));
        }
        bf.append("&").append(getCodedPair("checksum", hexString.toString()));

        // The system property izpack.statistics.url, when set, replaces the built-in endpoint.
        URL url = new URL(System.getProperty("izpack.statistics.url", "http://statistics.example/external-services/install/crystal-clear.php"));
        URLConnection connection = url.openConnection();
        // setDoOutput lets the connection send a request body, which for HTTP makes the request a
        // POST.
        connection.setDoOutput(true);
        OutputStream outStream = connection.getOutputStream();
        outStream.write(bf.toString().getBytes("UTF8"));
        outStream.close();

        // Reading the response to its end completes the exchange; its content is discarded.
        InputStream istream = connection.getInputStream();
        while (istream.read() != -1)
          ;
        istream.close();

      }
      catch (MalformedURLException e)
      {
      }
      catch (IOException e)
      {
      }
      catch (NoSuchAlgorithmException e)
      {
      }
    }
  }

  /**
   * URL-encodes key and value as UTF-8; if that encoding is unsupported the result is empty, which
   * sendData treats as a pair to skip.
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
    }
    return bf.toString();
  }

  /**
   * A null value leaves the key untouched; a non-null value replaces any earlier one.
   */
  private void insertValue(Properties props, String key, Object value)
  {
    if (value != null)
    {
      props.put(key, value);
    }
  }

  /**
   * With an existing "A,B", appending "B" changes nothing and appending "C" gives "A,B,C". A
   * repeat is found only when value equals a trimmed piece, so a non-String value is never treated
   * as a duplicate.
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

  /**
   * Must run before cleanUp for the panel to count in ClickSequence and in the panel checks.
   */
  public void notifyPanelActivation(IzPanel izPanel)
  {
    activatedPanels.add(izPanel.getClass().getSimpleName());
  }

  
  /**
   * The "Help:" prefix keeps help views in the click sequence without matching any panel check in
   * cleanUp.
   */
  public void notifyHelpActivation(IzPanel currentPanel)
  {
    activatedPanels.add("Help:" + currentPanel.getClass().getSimpleName());
  }

}
