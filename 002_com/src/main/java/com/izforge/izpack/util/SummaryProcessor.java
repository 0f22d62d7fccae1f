/*
 * Builds the HTML summary of an installation. getSummary wraps the content in page chrome cut from
 * the eng.license.html resource: returnBeginning keeps everything up to the opening content div
 * and injects a base element, and returnEnd keeps everything from the footer div on. Between them
 * it writes a headline for the installed component, then an h2 heading and paragraph for each
 * panel whose condition holds and that supplies both a summary caption and body.
 */
package com.izforge.izpack.util;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SummaryProcessor
{

  /**
   * Header and footer are static and overwritten by each successful resource load, so all
   * instances share the last loaded chrome; these defaults apply only until a load succeeds.
   */
  private static String htmlHeader = "<html><head/><body>";

  private static String htmlFooter = "</body>";

  private static String PARAGRAPH_START = "<p>";

  private static String PARAGRAPH_END = "</p>";

  private static String H1_START = "<h1 class=\"sectionedit1\">";

  private static String H1_END = "</h1>\n";

  private static String H2_START = "<h2 class=\"sectionedit2\">";

  private static String H2_END = "</h2>\n";
  
  private static final String DIV_START = "<div id=\"inet_page\">";
  
  private static final String DIV_ENDING = "<div id=\"inet_footer\">";

  public String getSummary(AutomatedInstallData idata, InstallerFrame parent)
  {
    StringBuffer sb = new StringBuffer(2048);
    try
    {
      String resource = ResourceManager.getInstance().getTextResource("eng.license.html");
      URL resourceUrl = ResourceManager.getInstance().getURL("eng.license.html");
      // The base element makes relative links and images in the copied chrome resolve against the
      // resource's own location.
      String base = "\n<base href=\"" + resourceUrl.toString() + "\" />";
      // Header and footer are replaced only after both resource lookups succeed; an exception
      // leaves the previous values in place.
      htmlHeader = returnBeginning(resource, base);
      htmlFooter = returnEnd(resource);
    }
    catch (ResourceNotFoundException e)
    {
      // not found
      Debug.error(e);
    }
    catch (FileNotFoundException e)
    {
      // not found
      Debug.error(e);
    }
    catch (IOException e)
    {
      Debug.error(e);
    }
    sb.append(htmlHeader);
    sb.append(createInstallSummaryHeadline(idata, parent));
    Vector<String> packNames = new Vector<String>();

    // create a list of packs
    Iterator<Pack> packsSelected = idata.getSelectedPacks().listIterator();
    while (packsSelected.hasNext())
    {
      Pack pack = packsSelected.next();
      packNames.add(pack.id);
    }
    List<IzPanel> panels = idata.panels;
    if (panels != null && panels.size() > 0)
    {
      Iterator<IzPanel> iter = panels.iterator();
      while (iter.hasNext())
      {
        IzPanel panel = iter.next();
        boolean conditionTrue = true;
        // Panels without a condition are always listed; otherwise the rules decide.
        if (panel.metadata.getCondition() != null)
        {
          conditionTrue = idata.getRules().isConditionTrue(panel.metadata.getCondition());
        }
        if (panel.getName() != null && conditionTrue)
        {
          String caption = panel.getSummaryCaption();
          String msg = panel.getSummaryBody();
          // A panel returning null for either caption or body contributes nothing.
          if (caption != null && msg != null)
          {
            sb.append(H2_START).append(caption).append(H2_END);
            sb.append(PARAGRAPH_START).append(msg).append(PARAGRAPH_END);
          }
        }
      }
    }

    sb.append(htmlFooter);
    return (sb.toString());
  }

  /**
   * Uses the langpack entry "SummaryProcessor." plus the lowercased component when it exists, else
   * the raw component name, which is also used when no frame is given; an empty component gives an
   * empty h1.
   */
  private String createInstallSummaryHeadline(AutomatedInstallData idata, InstallerFrame parent)
  {
    String component = idata.getVariable("COMPONENT_TO_INSTALL");
    if (component == null || component.trim().length() == 0)
    {
      return H1_START + H1_END;
    }
    if (parent == null)
    {
      return H1_START + component + H1_END;
    }
    String string = parent.langpack.getString("SummaryProcessor." + component.toLowerCase());
    if (string != null)
    {
      return H1_START + string + H1_END;
    }
    return H1_START + component + H1_END;
  }

  /**
   * Keeps the resource from the footer div to its end, preceded by a closing tag for the div
   * opened in returnBeginning; without the marker the whole resource is returned.
   */
  private String returnEnd(String b)
  {
    int indexOfDiv = b.indexOf(DIV_ENDING);
    if (indexOfDiv > - 1)
    {
      String substring = b.substring(indexOfDiv);
      return "</div>" + substring;
    }
    
    return b;
  }

  /**
   * Cuts the resource right after the content div start, inserts base directly after the first
   * head tag and opens one more div. Without a head tag the cut text is returned as is, and
   * without the div marker the whole resource.
   */
  private String returnBeginning(String b, String base)
  {
    int indexOfDiv = b.indexOf(DIV_START);
    if (indexOfDiv > - 1)
    {
      String substring = b.substring(0, indexOfDiv + DIV_START.length());
      String stringHead = "<head>";
      int indexOfHead = substring.indexOf(stringHead);
      if (indexOfHead > -1)
      {
        StringBuilder sb = new StringBuilder();
        sb.append(substring.substring(0, indexOfHead + stringHead.length()));
        sb.append(base);
        sb.append(substring.substring(indexOfHead + stringHead.length()));
        sb.append("<div class=\"dokuwiki\">");
        substring = sb.toString();
      }
      return substring;
    }
    
    return b;
  }

  /**
   * Each call returns a new instance; shared state lives only in the static header and footer.
   */
  public static SummaryProcessor getInstance()
  {
    return new SummaryProcessor();
  }

}
