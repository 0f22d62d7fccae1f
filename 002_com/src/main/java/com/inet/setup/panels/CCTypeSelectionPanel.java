/*
 * Shows the first setup step, where the user picks one of three install types by clicking an image
 * button; the panel also has a centred background picture and a check box for sending data. A
 * click runs LocalBehavior. It records the choice, restores the pack states saved at the first
 * activation when the choice differs, preselects or drops packs by id, and hides or unhides
 * Constants.PACKAGES_TO_HIDE. For non-server choices it also fills the configuration variables,
 * then advances at once. panelActivate must run before any click, because it loads
 * filteredVariables, which all later steps write to. panelValidated then checks preference write
 * access and sizes the designer heap.
 */
package com.inet.setup.panels;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.setup.Constants;
import com.inet.textui.Group;
import com.inet.textui.ListGroup;
import com.izforge.izpack.Pack;
import com.izforge.izpack.PackHandler;
import com.izforge.izpack.installer.HelpButton;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.Housekeeper;
import com.izforge.izpack.util.OsVersion;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Panel for the setup to let the user choose which component to install: designer, server or custom.
 */
public class CCTypeSelectionPanel extends AbstractPanel {

  private static final long serialVersionUID = -7711730400958263768L;

  private JPanel localPanel;

  /**
   * Each help button pairs a clickable image with a help icon whose tooltip explains the choice;
   * the name given to the inner button is what LocalBehavior reads as the chosen component.
   */
  private HelpButton hbDesigner = null;

  private HelpButton hbServer = null;

  private HelpButton hbCustom = null;

  /**
   * Read only in LocalBehavior, where it decides whether the statistics handler is registered for
   * cleanup.
   */
  private JCheckBox chkboxSendData;

  /**
   * Rebuilt on every panelActivate from the keys in getRequiredVariables; null until the first
   * activation, so every method that writes to it depends on the panel having been activated.
   */
  private FilteredVariables filteredVariables;

  /**
   * Classpath resource paths, loaded through getImage.
   */
  private static String IMG_SETUP = "com/inet/setup/images/installer.image.setup.jpg";

  private static String IMG_DESIGNER = "com/inet/setup/images/installer.image.designer.png";

  private static String IMG_SERVER = "com/inet/setup/images/installer.image.server.png";

  private static String IMG_CUSTOM = "com/inet/setup/images/installer.image.custom.png";

  private static String IMG_HELP = "com/inet/setup/images/installer.image.help.png";

  private static String IMG_HELPDISABLED = "com/inet/setup/images/installer.image.help_dis.png";

  /**
   * Turns false at the first deactivation that follows an activation, so LocalBehavior can
   * register the statistics handler only before the panel is left for the first time.
   */
  private boolean firstTime = true;

  /**
   * Set by panelActivate so that a deactivation without a prior activation leaves firstTime
   * unchanged.
   */
  private boolean activateFirst = false;

  /**
   * Value of COMPONENT_TO_INSTALL at activation, compared with the clicked type to decide whether
   * pack states must be reset.
   */
  private String lastComponentToInstall;

  /**
   * Name of the clicked inner button (Designer, Server or Custom); panelValidated reads it.
   */
  private String currentComponentToInstall;

  /**
   * Available and selected flags of every pack, saved once at the first activation, so choosing
   * another type on a later visit starts from the original states rather than those left by the
   * previous choice.
   */
  private TreeMap<String, PackHandler.StateHolder> allStates = null;

  /**
   * The constructor.
   * 
   * @param parent The parent window.
   * @param idata The installation data.
   */

  public CCTypeSelectionPanel(InstallerFrame parent, InstallData idata)
  {
    super(parent, idata, null, null, null, null);
    super.setShowTitleBar(false);
  }

  /**
   * @see com.izforge.izpack.installer.IzPanel#getRequiredVariables()
   */
  @Override
  public Map<String, String> getRequiredVariables()
  {
    // Each key is added with a null value; panelActivate passes this map to readFilteredVariables
    // to build filteredVariables.
    Map<String, String> requiredVariables = super.getRequiredVariables();
    requiredVariables.put("COMPONENT_TO_INSTALL", null);
    requiredVariables.put("ALLOWED_SYSTEM_SCOPES", null);
    requiredVariables.put("PRESELECTED_SCOPE", null);
    requiredVariables.put("CONFIG_NAME", null);
    requiredVariables.put("SCOPE_NAME", null);
    requiredVariables.put("SCOPE_INT", null);
    requiredVariables.put("SYSTEM_SCOPE", null);
    requiredVariables.put("INSTALLDATE", null);
    requiredVariables.put("INSTALLVERSION", null);
    requiredVariables.put("DESIGNER_MEMORY", null);


    return requiredVariables;
  }

  /**
   * Creates the GUI
   * 
   * @return the Swing JPanel containing the GUI components
   */
  @Override
  public JPanel initPanelGUI()
  {
    localPanel = new JPanel(new GridBagLayout())
    {
      private static final long serialVersionUID = -8637048868762161288L;

      /**
       * {@inheritDoc}
       *
       * @see javax.swing.JComponent#paint(java.awt.Graphics)
       */
      @Override
      public void paint(Graphics g)
      {
        // paint background
        Image image = getImage(IMG_SETUP).getImage();
        // Centres the image: for an 800x600 panel and a 640x480 image the offsets are 80 and 60; a
        // larger image gets negative offsets and is cropped evenly on both sides.
        int height2 = image.getHeight(null);
        int width2 = image.getWidth(null);
        int heightOffset = (getHeight() - height2) / 2;
        int widthOffset = (getWidth() - width2) / 2;
        // Fills the whole area with the panel colour first, then draws the image, then lets
        // super.paint draw the children on top; since the panel is not opaque, super.paint does
        // not paint over the picture.
        g.setColor(UIManager.getColor("Panel.background"));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, widthOffset, heightOffset, width2, height2, null);
        super.paint(g);
      }
    };
    localPanel.setOpaque(false);
    JPanel pnlButtonBar = createButtonBar();
    // Row 2, with 150 pixels of inset above, so the button bar sits well below the top of the
    // panel.
    localPanel.add(pnlButtonBar, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                          GridBagConstraints.BOTH, new Insets(150, 20, 20, 20),
                                                          0, 0));
    // Tooltips carry each type's help text, so they appear after 10 ms and stay while the pointer
    // rests on the icon; the ToolTip.border default set below applies to every tooltip in the
    // Swing application, not just this panel.
    ToolTipManager.sharedInstance().setInitialDelay(10);
    ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
    // add some empty space as border around the tooltip
    UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(UIManager.getBorder("ToolTip.border"),
                                                                       BorderFactory.createEmptyBorder(10, 10, 10, 10)));
    return localPanel;
  }

  private JPanel createButtonBar()
  {
    // Any of these may be null, because getImage logs a load failure and returns null.
    ImageIcon imgDesigner = getImage(IMG_DESIGNER);
    ImageIcon imgServer = getImage(IMG_SERVER);
    ImageIcon imgCustom = getImage(IMG_CUSTOM);
    ImageIcon imgHelp = getImage(IMG_HELP);
    ImageIcon imgHelpDisabled = getImage(IMG_HELPDISABLED);

    JPanel pnlCenterCenter = new JPanel();
    pnlCenterCenter.setLayout(new GridBagLayout());
    // Labels come from the language pack; the inner button name set below is the key LocalBehavior
    // matches, ignoring case.
    hbDesigner = new HelpButton(idata.langpack.getString("installer.language.designer"),
                                imgDesigner, imgHelp, imgHelpDisabled, imgHelp);
    hbDesigner.setVisible(true);
    hbDesigner.setOpaque(false);
    hbDesigner.getInnerButton().addActionListener(new LocalBehavior());
    hbDesigner.getInnerButton().setSelected(false);
    hbDesigner.getInnerButton().setName("Designer");
    hbDesigner.getJlIcon().setName("DesignerHelp");
    hbDesigner.getJlIcon().setToolTipText(idata.langpack.getString("installer.language.designer_help"));
    pnlCenterCenter.add(hbDesigner, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                           GridBagConstraints.BOTH, new Insets(10, 30, 10, 10),
                                                           0, 0));

    hbServer = new HelpButton(idata.langpack.getString("installer.language.server"),
                              imgServer, imgHelp, imgHelpDisabled, imgHelp);
    hbServer.setVisible(true);
    hbServer.setOpaque(false);
    hbServer.getInnerButton().addActionListener(new LocalBehavior());
    hbServer.getInnerButton().setSelected(false);
    hbServer.getInnerButton().setName("Server");
    hbServer.getJlIcon().setName("ServerHelp");
    hbServer.getJlIcon().setToolTipText(idata.langpack.getString("installer.language.server_help"));
    pnlCenterCenter.add(hbServer, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH, new Insets(10, 30, 10, 10),
                                                         0, 0));

    hbCustom = new HelpButton(idata.langpack.getString("installer.language.custom"),
                              imgCustom, imgHelp, imgHelpDisabled, imgHelp);
    hbCustom.setVisible(true);
    hbCustom.setOpaque(false);
    hbCustom.getInnerButton().addActionListener(new LocalBehavior());
    hbCustom.getInnerButton().setSelected(false);
    hbCustom.getInnerButton().setName("Custom");
    hbCustom.getJlIcon().setName("CustomHelp");
    hbCustom.getJlIcon().setToolTipText(idata.langpack.getString("installer.language.custom_help"));
    pnlCenterCenter.add(hbCustom, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH, new Insets(10, 30, 10, 10),
                                                         0, 0));

    // Checked by default, so the statistics handler is registered unless the user clears the box
    // before clicking a type.
    chkboxSendData = new JCheckBox(idata.langpack.getString("installer.senddata"));
    chkboxSendData.setToolTipText(idata.langpack.getString("installer.senddata.tooltip"));
    chkboxSendData.setSelected(true);
    chkboxSendData.setVisible(true);
    chkboxSendData.setOpaque(false);

    // Placed in row 1 under all three button columns, with 50 pixels of extra horizontal padding.
    pnlCenterCenter.add(chkboxSendData, new GridBagConstraints(0, 1, 3, 3, 0.0, 0.0,
                                                               GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                               new Insets(10, 30, 30, 10), 50, 0));
    pnlCenterCenter.setOpaque(false);
    return pnlCenterCenter;
  }

  /**
   * Called when the panel becomes active.
   * 
   * @see com.izforge.izpack.installer.IzPanel#panelActivate()
   */
  @Override
  public void panelActivate()
  {
    // The type buttons navigate forward themselves, so Next stays hidden until LocalBehavior shows
    // it again just before moving on.
    parent.hideNextButton();
    filteredVariables = readFilteredVariables(getRequiredVariables());

    super.panelActivate();

    // Saved only on the first activation; later visits keep the original states.
    if (allStates == null)
    {
      // Copied so that later changes made through PackHandler leave the saved states untouched.
      allStates = deepCopy(PackHandler.getAllStates());
    }

    // Init
    lastComponentToInstall = filteredVariables.getVariable("COMPONENT_TO_INSTALL");

    // The current time in milliseconds since the epoch, rewritten on every activation.
    filteredVariables.setVariable("INSTALLDATE", (new Long(System.currentTimeMillis())).toString());
    filteredVariables.setVariable("INSTALLVERSION", this.idata.getVariable("APP_VER"));
    activateFirst = true;
  }

  /**
   * Called when the panel becomes inactive.
   * 
   * @see com.izforge.izpack.installer.IzPanel#panelDeactivate()
   */
  @Override
  public void panelDeactivate()
  {
    super.panelDeactivate();

    createReverseDependencies();
    createReverseMapping();

    // Only the first deactivation after an activation clears firstTime; later ones leave it false.
    if (activateFirst && firstTime)
    {
      firstTime = false;
    }
  }

  /**
   * Called when the panel ist left by clicking the default next button.
   * 
   * @see com.izforge.izpack.installer.IzPanel#panelValidated()
   */
  @Override
  public boolean panelValidated()
  {
    // In headless mode silent stays false, so a missing admin right is always reported; in the
    // GUI, choosing the designer suppresses these warnings.
    boolean silent = false;
    if (!GraphicsEnvironment.isHeadless())
    {
      silent = currentComponentToInstall.equalsIgnoreCase("designer");
    }
    checkAdminMode(silent);
    setDesignerMemory();
    return super.panelValidated();
  }

  private void setDesignerMemory()
  {
    // Used as the default when the physical memory size cannot be read.
    filteredVariables.setVariable("DESIGNER_MEMORY", "-Xmx512m");

    try
    {
      OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
      // Looks through the bean's public getters for getTotalPhysicalMemorySize by reflection,
      // because that getter belongs to the platform's extended bean rather than the
      // java.lang.management interface. A failure on a single method is swallowed, and the
      // declaring-class check drops getters inherited from Object.
      for (Method method : operatingSystemMXBean.getClass().getMethods())
      {
        method.setAccessible(true);
        String methodName = method.getName();
        if (methodName.startsWith("get") && Modifier.isPublic(method.getModifiers()))
        {
          if (OperatingSystemMXBean.class.isAssignableFrom(method.getDeclaringClass()))
          {
            Object value;
            try
            {
              if (methodName.equals("getTotalPhysicalMemorySize"))
              {
                value = method.invoke(operatingSystemMXBean);
                if (value instanceof Long)
                {
                  long mem = (Long)value;
                  // Converts bytes to MiB, e.g. 8589934592 / 1048576 = 8192, which passes both
                  // thresholds and gives -Xmx1024m; 3072 gives -Xmx512m, and 1536 stays at
                  // -Xmx256m.
                  long sizeMB = mem / 1048576;
                  filteredVariables.setVariable("DESIGNER_MEMORY", "-Xmx256m");

                  if (sizeMB >= 2000)
                  {
                    filteredVariables.setVariable("DESIGNER_MEMORY", "-Xmx512m");
                  }

                  if (sizeMB >= 4000)
                  {
                    filteredVariables.setVariable("DESIGNER_MEMORY", "-Xmx1024m");
                  }
                }
              }
            } catch (Throwable e)
            {
              // ignore
            }
          }
        }
      }
    } catch (Exception e)
    {
      Debug.error(e);
    }
  }

  /**
   * Gets an image icon. These are typically located under "com/inet/setup/images/"
   * 
   * @param res path to the resource, beginning with com/
   * @return the image icon
   */
  private ImageIcon getImage(String res)
  {
    // Returns null when the resource is missing or unreadable; the error is only logged.
    ImageIcon imageIconResource = null;
    try
    {
      imageIconResource = ResourceManager.getInstance().getImageIconResource(res);
    } catch (ResourceNotFoundException e)
    {
      Debug.error(e, getClass());
    } catch (IOException e)
    {
      Debug.error(e, getClass());
    }
    return imageIconResource;
  }

  private void checkAdminMode(boolean silent)
  {
    // The system branch needs writable system preferences and, on Unix, the user name root; on
    // other systems the name check is skipped.
    boolean isSystemWriteable =
        PreferencesUtils.isSystemWriteable(PreferencesUtils.systemRoot().absolutePath());
    boolean isUserWriteable =
        PreferencesUtils.isUserWriteable(PreferencesUtils.userRoot().absolutePath());
    Debug.trace("[isSystemWriteable] " + isSystemWriteable, getClass());
    Debug.trace("[isUserWriteable] " + isUserWriteable, getClass());
    boolean isRootName = true;
    if (OsVersion.IS_UNIX)
    {
      isRootName = "root".equalsIgnoreCase(System.getProperty("user.name"));
    }
    if (isSystemWriteable && isRootName)
    {
      // Both variables get 7 here and 2 in the user-only branch.
      filteredVariables.setVariable("ALLOWED_SYSTEM_SCOPES", String.valueOf(7));
      filteredVariables.setVariable("SYSTEM_SCOPE", String.valueOf(7));
    } 
    else
    {
      // The headless message leaves out the second part of the text.
      if (!silent)
      {
        if (GraphicsEnvironment.isHeadless())
        {
          emitWarning(idata.langpack.getString("installer.warning"),
                      idata.langpack.getString("GUIInstaller.no_administrator0"));
        } 
        else
        {
          emitWarning(idata.langpack.getString("installer.warning"),
                      idata.langpack.getString("GUIInstaller.no_administrator0")
                      + idata.langpack.getString("GUIInstaller.no_administrator1"));
        }
      }
      // Without user write access neither variable is written, so the values loaded at activation
      // remain.
      if (isUserWriteable)
      {
        filteredVariables.setVariable("ALLOWED_SYSTEM_SCOPES", String.valueOf(2));
        filteredVariables.setVariable("SYSTEM_SCOPE", String.valueOf(2));
      }
      else if (!silent)
      {
        emitWarning(idata.langpack.getString("installer.warning"), idata.langpack.getString("GUIInstaller.no_user"));
      }
    }
  }

  /**
   * Reacts on actions.
   */
  private class LocalBehavior implements ActionListener
  {

    /**
     * Invoked when an action occurs.
     * 
     * @param e the action event
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Every click resets PRESELECTED_SCOPE to 2, whatever the earlier value.
      filteredVariables.setVariable("PRESELECTED_SCOPE", "2");

      // Registration needs both the box ticked and a panel that has not yet been left.
      if (chkboxSendData.isSelected() && firstTime)
      {
        // register the statistics handler for cleanup
        Housekeeper.getInstance().registerForCleanup(idata.getStatHandler());
      }

      // get selected component to install
      currentComponentToInstall = ((Component)e.getSource()).getName();
      // The event source is the inner button, whose name was set in createButtonBar.
      filteredVariables.setVariable("COMPONENT_TO_INSTALL", currentComponentToInstall);

      // reset dependencies if component is changed
      if (!currentComponentToInstall.equalsIgnoreCase(lastComponentToInstall))
      {
        // Also runs on a first click with no earlier choice, since equalsIgnoreCase(null) is
        // false; a fresh copy is installed so the saved states survive for the next reset.
        PackHandler.setAllStates(deepCopy(allStates));
      }

      // preselect packs
      for (Pack p : idata.getAllPacks())
      {
        // CCDesigner is added for Designer and Custom; CCRunTime and CCServer only for Custom;
        // CCRepository is unselected and removed for Designer. Packs with other ids keep their
        // current state.
        if (p.id.equalsIgnoreCase("CCDesigner") && (!((Component)e.getSource()).getName().equalsIgnoreCase("server")))
        {
          p.preselected = true;
          idata.addSelectedPack(p);
        }
        if (p.id.equalsIgnoreCase("CCRunTime") && ((Component)e.getSource()).getName().equalsIgnoreCase("custom"))
        {
          p.preselected = true;
          idata.addSelectedPack(p);

        }
        if (p.id.equalsIgnoreCase("CCServer") && ((Component)e.getSource()).getName().equalsIgnoreCase("custom"))
        {
          p.preselected = true;
          idata.addSelectedPack(p);
        }
        if (p.id.equalsIgnoreCase("CCRepository") && ((Component)e.getSource()).getName().equalsIgnoreCase("designer"))
        {
          p.preselected = false;
          if (idata.getSelectedPacks().contains(p))
          {
            idata.removeSelectedPack(p);
          }
        }
      }
      // hide packs
      if ("server".equalsIgnoreCase(((Component)e.getSource()).getName()))
      {
        // Server hides these packs and everything in their reverse mappings; the other two types
        // unhide them and look up the designer configuration.
        hidePacksReverse(Constants.PACKAGES_TO_HIDE);
      } 
      else
      {
        unhidePacksReverse(Constants.PACKAGES_TO_HIDE);
        readingDesignerConfig();
      }
      // Undoes the hide from panelActivate, then advances, so one click both chooses and moves on.
      parent.showNextButton();
      parent.navigateNext();
    }
  }

  /**
   * Hides the given packs and all packs that depend on them.
   * 
   * @param list ids of the packs to hide
   */
  private void hidePacksReverse(String[] list)
  {
    for (String idToHide : list)
    {
      // getPack may give null for an unknown id, which hidePacksCascadingReverse ignores.
      Pack packToHide = PackHandler.getPack(idToHide);
      hidePacksCascadingReverse(packToHide, true);
    }
  }

  /**
   * Unhides the given packs and all packs that depend on them.
   * 
   * @param list ids of the packs to unhide
   */
  private void unhidePacksReverse(String[] list)
  {
    for (String idToHide : list)
    {
      Pack packToHide = PackHandler.getPack(idToHide);
      hidePacksCascadingReverse(packToHide, false);
    }
  }

  /**
   * Sets the hidden state of the pack and, recursively, of all packs in its reverse mapping.
   * 
   * @param packToHide the pack, may be null
   * @param ishidden the hidden state to set
   */
  private void hidePacksCascadingReverse(Pack packToHide, boolean ishidden)
  {
    if (packToHide == null)
    {
      return;
    }
    // Depth-first: packs in the reverse mapping get their state before the pack itself.
    List<String> childList = packToHide.getRevMapping();
    if (childList != null)
    {
      for (String childID : childList)
      {
        Pack childToHide = PackHandler.getPack(childID);
        hidePacksCascadingReverse(childToHide, ishidden);
      }
    }
    packToHide.setHidden(ishidden);
  }

  private TreeMap<String, PackHandler.StateHolder> deepCopy(TreeMap<String, PackHandler.StateHolder> original)
  {
    TreeMap<String, PackHandler.StateHolder> copy = new TreeMap<String, PackHandler.StateHolder>();

    // Builds a new holder per key from the available and selected flags, so the copy and the
    // original share no StateHolder objects.
    for (String key : original.keySet())
    {
      PackHandler.StateHolder stateHolder = original.get(key);
      copy.put(key, new PackHandler.StateHolder(stateHolder.isAvailable(), stateHolder.isSelected()));
    }

    return copy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Group getTextUiGroup()
  {
    // Text mode shows the choices as a list group.
    return new ListGroup();
  }

  /**
   * Reading config and scope name if designer configs are present
   */
  public void readingDesignerConfig()
  {

    ConfigurationManager cm = ConfigurationManager.getInstance();
    Preferences pref = PreferencesUtils.userRoot();

    // The designer's stored default configuration name and scope, read from the user preferences;
    // both must be present to be tried.
    pref = pref.node("com/inet/designer/crystalclear");
    String configName = pref.get("defaultConfigName", null);
    String scopeName = pref.get("defaultConfigScope", null);
    Configuration defaultConfig = null;

    // Order of preference: the stored configuration, then Default in scope 2, then Default in
    // scope 1. Failures of cm.get are logged and treated as not found.
    if (configName != null && scopeName != null)
    {
      // The stored scope is a decimal string, used both as the lookup int and, unchanged, as
      // SCOPE_INT.
      int scopeInt = Integer.parseInt(scopeName);
      try
      {
        defaultConfig = cm.get(scopeInt, configName);
      } catch (Exception e)
      {
        Debug.error(e, getClass());
      }
      if (defaultConfig != null)
      {
        filteredVariables.setVariable("SCOPE_NAME", Constants.getScopeName(scopeInt));
        filteredVariables.setVariable("SCOPE_INT", scopeName);
        filteredVariables.setVariable("CONFIG_NAME", configName);
        return;
      }
    }

    // The code pairs scope 2 with the name user and scope 1 with system.
    defaultConfig = null;
    try
    {
      defaultConfig = cm.get(2, "Default");
    } catch (Exception e)
    {
      Debug.error(e, getClass());
    }
    if (defaultConfig != null)
    {
      filteredVariables.setVariable("SCOPE_NAME", "user");
      filteredVariables.setVariable("SCOPE_INT", String.valueOf(2));
      filteredVariables.setVariable("CONFIG_NAME", "Default");
      return;
    }
    defaultConfig = null;
    try
    {
      defaultConfig = cm.get(1, "Default");
    } catch (Exception e)
    {
      Debug.error(e, getClass());
    }
    if (defaultConfig != null)
    {
      filteredVariables.setVariable("SCOPE_NAME", "system");
      filteredVariables.setVariable("SCOPE_INT", String.valueOf(1));
      filteredVariables.setVariable("CONFIG_NAME", "Default");
      return;
    }
    // Last resort, written whether or not such a configuration exists.
    filteredVariables.setVariable("SCOPE_NAME", "user");
    filteredVariables.setVariable("SCOPE_INT", String.valueOf(2));
    filteredVariables.setVariable("CONFIG_NAME", "Default");
  }

}
