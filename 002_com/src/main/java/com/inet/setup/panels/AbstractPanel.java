/*
 * Base class for installer panels. On the first activation it builds a shared layout, with a title
 * panel at the top and the content from initPanelGUI in the center; getTextUiGroup fails until
 * that has happened. Error, warning, notification and question calls go to an injected UI handler
 * when one is set, and to the inherited IzPanel behavior otherwise. Summary entries are kept in
 * position order and rendered as an HTML table. Validation copies any variables read through
 * readFilteredVariables into the install data. Static helpers encode text, and protected ones size
 * components and build reverse pack mappings and dependencies.
 */
package com.inet.setup.panels;

import com.inet.setup.TitlePanel;
import com.inet.textui.Group;
import com.inet.textui.InetIzPanel;
import com.inet.textui.PanelGroup;
import com.izforge.izpack.Pack;
import com.izforge.izpack.PackHandler;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.rules.RulesEngine;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Abstract panel
 */
public abstract class AbstractPanel extends IzPanel implements InetIzPanel
{

  /** serialVersionUID */
  private static final long serialVersionUID = -4785735742469730210L;

  /**
   * Guards initGUI so the layout is built only once; the first panelActivate sets it to false.
   */
  private boolean first = true;

  /**
   * Filled by initGUI from initPanelGUI; while it is null, getTextUiGroup throws.
   */
  private JPanel localPanel = null;

  private String heading = null;

  private String subtitle = null;

  private String description = null;

  private String panelIconName = null;

  /**
   * When non-null, receives every emit and ask call instead of the superclass.
   */
  private AbstractUIHandler handler;

  /**
   * Ordered by position and cleared on every activation, so a panel must re-add its entries each
   * time it is shown.
   */
  private SummaryMap summaryGetter = new SummaryMap();

  private TitlePanel pnlTitle;

  /**
   * Stays null until readFilteredVariables is called; isValidated writes its values back only
   * after that.
   */
  private FilteredVariables filteredVariables;

  /**
   * Read only inside initGUI, so changes after the first activation have no effect.
   */
  private boolean showTitleBar = true;

  /**
   * Holds -1 until setPanelID is called; this class only stores it.
   */
  private int panelID = -1;


  /**
   * Initialize the panel with a localized title and shot description.
   *
   * @param heading Title as key in language files.
   * @param subtitle Short summary of the action.
   * @param description Short text below subtitle, focuses on the action to be
   *          done.
   * @param panelIconName The name of the additional panel icon
   */
  public AbstractPanel(InstallerFrame parent, InstallData idata, String heading, String subtitle, String description,
                       String panelIconName)
  {
    super(parent, idata);
    this.heading = heading;
    this.subtitle = subtitle;
    this.description = description;
    this.panelIconName = panelIconName;
    setName(myClassname);
  }


  public InstallerFrame getInstallerFrame()
  {
    return parent;
  }

  /**
   * The panel activate method. Clears the summary, builds the GUI on the first
   * activation and shows the help if it is visible.
   */
  @Override
  public void panelActivate()
  {
    Debug.log("panelActivate()", this.getClass());
    // Clearing first matters because entries that share a position are treated as duplicates.
    // Stale entries from an earlier visit would otherwise silently block new ones.
    summaryGetter.clear();
    super.panelActivate();
    // Has an effect only on the first activation; later calls return at once.
    initGUI();

    if (parent.isHelpVisible())
    {
      parent.showHelp();
    }
  }


  /**
   * The panel deactivate method.
   */
  @Override
  public void panelDeactivate()
  {
    super.panelDeactivate();
    Debug.log("panelDeactivate()", this.getClass());
  }


  /**
   * get the current validatet input and write it into InstallerData for later
   * retrival
   */
  @Override
  public boolean isValidated()
  {
    if (filteredVariables != null)
    {
      Set<String> keySet = filteredVariables.keySet();
      Iterator<String> keyIterator = keySet.iterator();
      while (keyIterator.hasNext())
      {
        String key = keyIterator.next();
        String variable = filteredVariables.getVariable(key);
        // Keys whose value is null are skipped, which leaves any existing install variable
        // unchanged.
        if (variable != null)
        {
          idata.setVariable(key, variable);
        }
      }
    }
    return super.isValidated();
  }


  /**
   * Initialise the GUI setup: Set the main layout components neede for all
   * panels If the panel is already activated, this method will return without
   * doing anything.
   */
  private void initGUI()
  {
    if (first)
    {
      first = false;

      // Zero gaps and an empty border let the title and content panels fill the whole area.
      setLayout(new BorderLayout(0, 0));
      setBorder(new EmptyBorder(0, 0, 0, 0));
      setBackground(Color.black);

      pnlTitle = new TitlePanel(panelIconName);
      // Null or empty texts are not passed on, so TitlePanel keeps whatever it shows by default.
      if ((heading != null) && (heading.length() > 0))
        pnlTitle.setHeading(heading);
      if ((subtitle != null) && (subtitle.length() > 0))
        pnlTitle.setSubtitle(subtitle);
      if ((description != null) && (description.length() > 0))
        pnlTitle.setDescription(description);

      // The subclass hook runs after the title panel exists and before either panel is added to
      // this panel.
      localPanel = initPanelGUI();

      if (showTitleBar)
      {
        add(pnlTitle, BorderLayout.NORTH);
      }
      add(localPanel, BorderLayout.CENTER);
    }
  }


  /**
   * Default content is an empty panel; subclasses override this to supply the center area.
   */
  public JPanel initPanelGUI()
  {
    return new JPanel();
  }


  /**
   * Each call replaces the previously read set, and only the latest one is written back by
   * isValidated.
   */
  public FilteredVariables readFilteredVariables(Map<String, String> filter)
  {
    filteredVariables = new FilteredVariables(idata.getVariables(), filter);
    return filteredVariables;
  }


  /**
   * Returns a new, empty, modifiable map on every call.
   */
  public Map<String, String> getRequiredVariables()
  {
    Map<String, String> requiredVariables = new HashMap<String, String>();
    return requiredVariables;
  }


  @Override
  public Group getTextUiGroup()
  {
    if (localPanel == null)
    {
      // Reached when this is called before the first panelActivate has built localPanel.
      throw new IllegalStateException("encountered fatal problem with panel '" + heading + "'");
    }
    return new PanelGroup(localPanel);

  }


  /**
   * Shows a directory choosing dialog and returns the filepath of the selected
   * directory.
   * 
   * @param defaultPath Path for preselect, null as default
   * @param chooserHeading Heading for the filechooser, null as default
   * @return File Path for the selected directory, null as default
   */
  public File getDirectoryFileFromChooser(File defaultPath, String chooserHeading)
  {
    JFileChooser chooser;
    // An empty path is treated like null, and the chooser then opens at its own default directory.
    if ((defaultPath != null) && (defaultPath.getPath().length() > 0))
    {
      chooser = new JFileChooser(defaultPath);
      chooser.setLocale(Locale.getDefault());
      // Reinstalls the look-and-feel delegate so that the chooser's texts follow the locale set
      // just before.
      chooser.updateUI();
    }
    else
    {
      chooser = new JFileChooser();
      chooser.setLocale(Locale.getDefault());
      chooser.updateUI();
    }

    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    if ((chooserHeading != null) && (chooserHeading.length() > 0))
    {
      chooser.setDialogTitle(chooserHeading);
    }
    else
    {
      // Without a usable heading, the title comes from the language pack.
      chooser.setDialogTitle(parent.langpack.getString("ServletPanel.installPath"));
    }

    chooser.setFileFilter(new FileFilter()
    {

      public String getDescription()
      {
        return parent.langpack.getString("ServletPanel.directorys_only");
      }


      public boolean accept(File f)
      {
        if (f.isDirectory())
        {
          return true;
        }
        return false;
      }
    });

    // Cancel, a closed dialog or an error all lead to null; only approval returns the selected
    // directory.
    int returnVal = chooser.showOpenDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      return chooser.getSelectedFile();
    }
    return null;
  }


  /**
   * Merges all the lists into one, then gives every component the same preferred size.
   */
  protected void recalcWidthForComponent(List<JComponent>... listComp)
  {
    List<JComponent> list = new ArrayList<JComponent>();
    for (List<JComponent> listc : listComp)
    {
      list.addAll(listc);
    }
    recalcWidthForComponentList(list);

  }


  protected void recalcWidthForComponent(JComponent... list)
  {
    recalcWidthForComponentList(Arrays.asList(list));
  }


  /**
   * The first pass finds the largest preferred width and the largest preferred height, each
   * truncated to int. The second pass applies both to every component. For example, 100x20 and
   * 80x30 both become 100x30. Null entries are skipped, and an empty list changes nothing.
   */
  private void recalcWidthForComponentList(List<JComponent> list)
  {
    int width = 0;
    int height = 0;
    for (JComponent jComponent : list)
    {
      if (jComponent != null)
      {
        width =
            (int)(jComponent.getPreferredSize().getWidth() > width ? jComponent.getPreferredSize().getWidth() : width);
        height =
            (int)(jComponent.getPreferredSize().getHeight() > height ? jComponent.getPreferredSize().getHeight()
                : height);
      }
    }
    Dimension dim = new Dimension(width, height);
    for (JComponent jComponent : list)
    {
      if (jComponent != null)
      {
        jComponent.setPreferredSize(dim);
      }
    }
  }


  /**
   * With no handler set, the emit and ask methods below fall back to the IzPanel implementations.
   */
  @Override
  public void setUIHandler(AbstractUIHandler handler)
  {
    this.handler = handler;
  }


  @Override
  public void emitError(String title, String message)
  {
    if (handler == null)
    {
      super.emitError(title, message);
    }
    else
    {
      handler.emitError(title, message);
    }
  }


  @Override
  public void emitErrorAndBlockNext(String title, String message)
  {
    if (handler == null)
    {
      super.emitErrorAndBlockNext(title, message);
    }
    else
    {
      handler.emitErrorAndBlockNext(title, message);
    }
  }


  @Override
  public void emitNotification(String title, String message)
  {
    if (handler == null)
    {
      super.emitNotification(title, message);
    }
    else
    {
      handler.emitNotification(title, message);
    }
  }


  @Override
  public void emitWarning(String title, String message)
  {
    if (handler == null)
    {
      super.emitWarning(title, message);
    }
    else
    {
      handler.emitWarning(title, message);
    }
  }


  @Override
  public int askQuestion(String title, String question, int choices)
  {
    if (handler == null)
    {
      // The returned choice comes unchanged from whichever side handles the question.
      return super.askQuestion(title, question, choices);
    }
    else
    {
      return handler.askQuestion(title, question, choices);
    }
  }


  @Override
  public int askQuestion(String title, String question, int choices, int defaultChoice)
  {
    if (handler == null)
    {
      return super.askQuestion(title, question, choices, defaultChoice);
    }
    else
    {
      return handler.askQuestion(title, question, choices, defaultChoice);
    }
  }


  @Override
  public String getSummaryBody()
  {
    // Null tells the caller that this panel has nothing to summarize.
    if ((summaryGetter == null) || (summaryGetter.size() == 0))
      return null;

    String start = "<table><tr>";
    String end = "</tr></table>";
    String tdstart = "<td>";
    String tdend = "</td>";
    // Middle column is 30 pixels wide and holds a centered dash between label and value.
    String tdmiddle = "</td><td width=\"30\" align=\"center\">-</td><td>";
    String trmiddle = "</tr><tr>";

    StringBuilder summary = new StringBuilder();
    summary.append(start);

    boolean firstrun = true;
    // Iterates in ascending position; each entry becomes its own row. One entry gives
    // "<table><tr><td>label</td>…-…<td>value</td></tr></table>".
    for (SummaryEntry entry : summaryGetter)
    {
      if (!firstrun)
      {
        summary.append(trmiddle);
      }
      summary.append(tdstart);
      // The key is a language-pack key and is translated before encoding.
      summary.append(encodeHTML(parent.langpack.getString(entry.getKey())));
      summary.append(tdmiddle);
      // The value is wrapped before encoding, so the inserted newlines become <br> tags.
      summary.append(encodeHTML(cutTextLines(entry.getValue(), ",", " ", ";")));
      summary.append(tdend);
      firstrun = false;
    }
    summary.append(end);
    return summary.toString();
  }


  // breaks the text into lines of at most maxLength characters, at existing line breaks or at the given separators
  private String cutTextLines(String plainText, String... seperators)
  {
    StringBuilder result = new StringBuilder();
    final int maxLength = 80;
    int startIndex = 0;
    int cutIndex = startIndex + maxLength;
    // Texts shorter than 80 characters pass through untouched. A text of exactly 80 characters
    // enters the loop, and its only change is trimming.
    if (plainText.length() < maxLength)
    {
      return plainText;
    }
    while (true)
    {
      if (cutIndex >= plainText.length())
      {
        result.append(plainText.substring(startIndex).trim());
        break;
      }
      int index = -1;

      // A newline inside the current window ends the line there. Blank segments are dropped, and
      // the scan resumes after the newline.
      if ((plainText.indexOf('\n', startIndex) != -1) && (plainText.indexOf('\n', startIndex) < cutIndex))
      {
        String substring =
            plainText.substring(startIndex,
                                plainText.indexOf('\n', startIndex)).trim();
        if (substring.length() > 0)
        {
          result.append(substring);
          result.append("\n");
        }
        startIndex = plainText.indexOf('\n', startIndex) + "\n".length();
        cutIndex = startIndex + maxLength;
        continue;
      }
      int sepLen = 0;
      // The rightmost separator in the window wins. sepLen is the trimmed separator length, so a
      // comma or semicolon stays on the line (1) and a space is dropped (0).
      String testString = plainText.substring(startIndex, cutIndex);
      for (String seperator : seperators)
      {
        int lastIndexOf = testString.lastIndexOf(seperator);
        if (index < lastIndexOf)
        {
          index = lastIndexOf;
          sepLen = seperator.trim().length();
        }
      }
      // A separator at window offset 0 does not count. With no usable separator, the line runs
      // through the character at cutIndex, and sepLen 1 keeps that character.
      if (index > 0)
      {
        cutIndex = startIndex + index;
      }
      else
      {
        sepLen = 1;
      }
      // Example: a comma at offset 70 yields characters 0..70, comma included. The next line
      // starts at 71, and trim removes any leading space.
      result.append(plainText.substring(startIndex, cutIndex + sepLen).trim());
      result.append("\n");

      startIndex = cutIndex + 1;
      cutIndex = startIndex + maxLength;

    }
    return result.toString();
  }


  @Override
  public String getSummaryCaption()
  {
    // The inherited caption is escaped the same way as the summary body.
    return encodeHTML(super.getSummaryCaption());
  }


  /**
   * An entry whose position is already taken is ignored, because entries compare only by position.
   */
  public void putToSummary(String key, String value, int position)
  {
    summaryGetter.add(key, value, position);
  }


  public static String encodeHTML(String s)
  {
    // Null becomes an empty string, so callers can append the result directly.
    if (s == null)
      return "";

    StringBuffer out = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Characters above 127, quotes and angle brackets become numeric entities; '&' is left
      // unchanged. Example: 'é' becomes "&#233;".
      if ((c > 127) || (c == '"') || (c == '<') || (c == '>'))
      {
        out.append("&#" + (int)c + ";");
      }
      else
      {
        out.append(c);
      }
    }
    String string = out.toString();
    // Newlines are replaced after escaping, so the inserted <br> tags are not escaped themselves.
    string = string.replace("\n", "<br>");
    return string;
  }


  public static String encodeXML(String token)
  {
    // Unlike encodeHTML, null comes back as null.
    if (token == null)
    {
      return null;
    }
    StringBuffer result = new StringBuffer(token.length());

    for (int i = 0; i < token.length(); i++)
    {
      // Only the five markup characters become decimal entities; non-ASCII characters are copied
      // as they are.
      switch (token.charAt(i))
      {
        case '&':
          result.append("&#38;");
          break;

        case '<':
          result.append("&#60;");
          break;

        case '>':
          result.append("&#62;");
          break;

        case '\'':
          result.append("&#39;");
          break;

        case '\"':
          result.append("&#34;");
          break;

        default:
          result.append(token.charAt(i));
          break;
      }
    }
    return result.toString();
  }


  public void setPanelIcon(String panelIcon)
  {
    // Before the first activation pnlTitle does not exist yet, so the call does nothing and the
    // constructor's icon name is used.
    if (pnlTitle != null)
      pnlTitle.setPanelIcon(panelIcon);
  }


  @Override
  public String getHeading()
  {
    return heading;
  }


  protected void createReverseMapping()
  {
    // The local parent holds a pack name and shadows the frame field. Each child with a non-empty
    // parent registers its id with that parent pack; parents that cannot be found are skipped.
    List<Pack> list = PackHandler.getAllPacks();
    for (Pack pack : list)
    {
      String parent = pack.parent;
      if (parent == null || "".equalsIgnoreCase(parent))
        continue;
      Pack parentPack = PackHandler.getPack(parent);
      if (parentPack != null)
      {
        parentPack.addRevMapping(pack.id);
      }
    }
  }


  protected void createReverseDependencies()
  {
    // Compares every available pack with every other one, so the cost grows with the square of the
    // pack count.
    for (Pack p : PackHandler.getAvailablePacks())
    {
      reverseDepsForPack(p);
    }
  }


  protected void reverseDepsForPack(Pack pack)
  {
    for (Pack p : PackHandler.getAvailablePacks())
    {
      RulesEngine rules = parent.getRules();
      // Only packs that the rules allow under the current install variables are counted as
      // dependents.
      boolean canInstallPack = rules.canInstallPack(p.id, idata.getVariables());
      if (canInstallPack)
      {
        List<String> dependencies = p.getDependencies();
        // Matching uses pack names, and the dependent's name is recorded on the pack it depends
        // on.
        if (dependencies != null && dependencies.contains(pack.name))
          pack.addReverseDependency(p.name);
      }
    }
  }


  // for Multiline HTML
  public static String getMultilineLabel(String message)
  {
    // Each "\n" becomes <br>, and the text is wrapped in html and body tags without escaping. For
    // example, "a\nb" gives "<html><body>a<br>b</body></html>". The message must not be null.
    String tmp = "";
    int index;
    int start = 0;
    // Each match skips only the newline character itself.
    for (index = message.indexOf("\n"); index != -1; index = message.indexOf("\n", index))
    {

      tmp += message.substring(start, index) + "<br>";
      index += 1;
      start = index;
    }
    message = tmp + message.substring(start);
    return "<html><body>" + message + "</body></html>";
  }

  /**
   * As a TreeSet it iterates in ascending position. The add overload wraps the three values into a
   * SummaryEntry.
   */
  private class SummaryMap extends TreeSet<SummaryEntry>
  {
    /** serialVersionUID */
    private static final long serialVersionUID = 3327115328389920725L;


    public void add(String key, String value, int position)
    {
      add(new SummaryEntry(key, value, position));
    }
  }

  /**
   * Ordering and equality in the set depend only on position, never on key or value. Positions 3,
   * 1, 2 iterate as 1, 2, 3, and a second entry at position 2 is dropped.
   */
  private class SummaryEntry implements Comparable<SummaryEntry>
  {
    private final String key;

    private final String value;

    private final int position;


    public SummaryEntry(String key, String value, int position)
    {
      this.key = key;
      this.value = value;
      this.position = position;
    }


    @Override
    public int compareTo(SummaryEntry o)
    {
      return Integer.valueOf(position).compareTo(Integer.valueOf(o.position));
    }


    public String getKey()
    {
      return key;
    }


    public String getValue()
    {
      return value;
    }

  }


  /**
   * Must be called before the first panelActivate to have any effect.
   */
  public void setShowTitleBar(boolean showTitleBar)
  {
    this.showTitleBar = showTitleBar;
  }


  public int getPanelID()
  {
    return panelID;
  }


  public void setPanelID(int panelID)
  {
    this.panelID = panelID;
  }

}
