package com.inet.report.config.gui.swing;

import com.inet.lib.swing.LaF;
import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.gui.widget.PermissionTreePanel;
import com.inet.report.config.gui.widget.PermissionsWidget;
import com.inet.report.config.gui.widget.RepositoryPanel;
import com.inet.report.config.gui.widget.RepositoryWidget;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.ConfigFormValidator;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.LengthField;
import com.inet.report.config.util.misc.Unit;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ConfigContext holds everything that belongs to the configuration currently
 * being edited and builds the dialog with the category panels for it.
 */
public class ConfigContext {

    private static final long serialVersionUID = 1L;

    private ConfigurationSelectDialog parentDialog;

    private ControlDialog dialog;

    private Configuration configuration;

    /**
     * All category panels, including the deprecated ones that are not shown in the menu.
     */
    private ArrayList<CategoryPanel> categoryPanels = new ArrayList<CategoryPanel>();

    /**
     * Keys of properties that are not added to the "OtherOptions" category.
     */
    private ArrayList<String> skippedKeys = new ArrayList<String>();

    private ConfigFormValidator validator;

    private PropertyChangePoller ticker;

    /**
     * Listeners called by {@link #runPreSaveActions()} with their event.
     */
    private HashMap<ActionEvent, ActionListener> preSaveListeners = new HashMap<ActionEvent, ActionListener>();

    /**
     * Listeners called by {@link #runPostSaveActions()} with their event.
     */
    private HashMap<ActionEvent, ActionListener> postSaveListeners = new HashMap<ActionEvent, ActionListener>();

    private XmlConfigReader xmlReader;

    /**
     * Help dialog owned by the configuration dialog; it knows the icon of every category.
     */
    private PropertyHelpDialog statusTracker;

    /**
     * The component that gets the focus when the dialog is opened.
     */
    private JComponent focusComponent;

    /**
     * Whether changes were made to the current configuration.
     */
    private boolean dirty = false;
    
    /**
     * applyOnSave indicates that changes should be realized immediately. When set,
     * saving also calls save() on every PermissionsWidget, and closing the dialog
     * asks whether to save.
     */
    private boolean applyOnSave = false;

    /**
     * Whether the configuration was newly created. A new configuration is deleted
     * when the dialog is closed without saving.
     */
    private boolean isNew;

    private ConfigControlManager categoryList;

    /**
     * Creates a new context for the config dialog and shows the dialog.
     * @param parentDialog The modal dialog we want to step back to.
     * @param configuration The configuration to edit.
     * @param isNew if the configuration is new or not. When the user hits cancel
     * all new configuration files should deleted. If its a changed configuration,
     * they should be left unchanged.
     */
    public ConfigContext(ConfigurationSelectDialog parentDialog, Configuration configuration, boolean isNew) {
        this.parentDialog = parentDialog;
        this.configuration = configuration;
        this.isNew = isNew;
        try {
            // Pending changes are flushed before the panels read the configuration. A
            // BackingStoreException is ignored so the dialog still opens.
            configuration.flush();
        } catch (BackingStoreException e) {
            // ignored
        }
        // The help dialog and the poller must exist before buildUI(): loadControls() registers
        // category icons with the help dialog, and buildUI() starts the poller.
        statusTracker = new PropertyHelpDialog();
        ticker = new PropertyChangePoller(this);
        buildUI();
    }

    /**
     * Builds the configuration dialog from the property definitions and shows it.
     */
    private void buildUI() {
        try {
            // Load the property definitions from the classpath.
            InputStream stream = parentDialog
                .getClass()
                .getResourceAsStream("/com/inet/report/config/ConfigurationProperties.xml");
            // Without the definitions no dialog is built. dialog and categoryList stay null, and
            // only the parent's tables are refreshed.
            if (stream == null) {
                JOptionPane.showMessageDialog(parentDialog,
                    Messages.getMsg("category_select.error.loading.msg") + " [XML-File not found]",
                    Messages.getMsg("category_select.error.loading.title"),
                    JOptionPane.ERROR_MESSAGE);
                parentDialog.updateAllTableModels(false);
            } else {
                // Load all UI attributes and objects.
                Control[] controls = loadControls(stream);
                categoryList = new ConfigControlManager(controls, this);
                dialog = ControlDialog.create(categoryList, parentDialog,
                        (Messages.getMsg("config_select.frametitle") + " - " + configuration.getName()));
                // The help dialog can only take its owner once the configuration dialog exists.
                statusTracker.setOwner(dialog);

                // controls is never empty, because loadControls() always appends the OtherOptions
                // panel last.
                categoryList.setSelected(controls[0]);

                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowOpened(WindowEvent event) {
                        if (focusComponent != null) {
                            try {
                                // The 100 ms pause runs on the event thread before the focus
                                // request; an interrupt only shortens the wait.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            focusComponent.requestFocus();
                        }
                    }
                });

                getTicker().start();
                // Clears any dirty flag raised while the panels were filled, so a freshly opened
                // dialog starts unchanged.
                this.setDirty(false);
                dialog.pack();
                LaF.center(dialog);

                // initialize() runs on its own thread so it does not delay showing the dialog.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        statusTracker.initialize();
                    }
                }).start();
                // Queued on the event thread, so the pre-save listeners run after the current
                // event finishes rather than during construction.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        runPreSaveActions();
                    }
                });

                dialog.setVisible(true);
            }
        } catch (Throwable ex) {
            // Catches all kind of possible exceptions or errors
            BaseUtils.printStackTrace(ex);
            // Any Throwable, including errors from loadControls(), ends the same way as a missing
            // file: an error box and a table refresh.
            String message = StringFunctions.getUserFriendlyErrorMessage(ex);
            JOptionPane.showMessageDialog(parentDialog,
                Messages.getMsg("category_select.error.loading.msg") + "\n [" + message + "]",
                Messages.getMsg("category_select.error.loading.title"), JOptionPane.ERROR_MESSAGE);
            parentDialog.updateAllTableModels(false);
        }
    }

    /**
     * Parses the property definitions and creates one category panel for every
     * category, followed by the "OtherOptions" category.
     *
     * @param stream the XML property definitions
     * @return the controls to show in the menu
     * @throws Throwable if the definitions could not be read
     */
    private Control[] loadControls(InputStream stream) throws Throwable {
        CategoryPanel currentPanel = null;

        this.xmlReader = new XmlConfigReader(stream);
        this.validator = new ConfigFormValidator(xmlReader, true);
        Node[] categoryNodes = xmlReader.getCategories();
        ArrayList<Control> controls = new ArrayList<Control>();
        for (int i = 0; i < categoryNodes.length; ++i) {
            CategoryPanel panel = new CategoryPanel(xmlReader, categoryNodes[i], this, false);

            if (xmlReader.hasAttribute(categoryNodes[i], "label")) {
                panel.setName(Messages.getMsg(xmlReader.getAttribute(categoryNodes[i], "label") + ".title"));
            }

            if (Messages.existsMsg(xmlReader.getAttribute(categoryNodes[i], "label") + ".subtitle")) {
                panel.setDescription(Messages.getMsg(xmlReader.getAttribute(categoryNodes[i], "label") + ".subtitle"));
            } else {
                panel.setDescription(Messages.getMsg("category_select.subtitle") + " \"" + panel.getName() + "\"");
            }

            String icon = null;
            if (xmlReader.hasAttribute(categoryNodes[i], "icon")) {
                icon = xmlReader.getAttribute(categoryNodes[i], "icon");
            }
            if (icon != null) {
                panel.setIcon(Main.getIcon(icon));
                statusTracker.setCategoryIcon(panel.getName(), icon);
            }

            // deprecated categories are not shown in the menu, but their panels are still kept
            String label = null;
            if (xmlReader.hasAttribute(categoryNodes[i], "label")) {
                label = xmlReader.getAttribute(categoryNodes[i], "label");
            }
            // A null label is not "deprecated", so a panel without a label is shown. The
            // comparison ignores case.
            if (!"deprecated".equalsIgnoreCase(label)){
                controls.add(panel);
            }
            
            // Every panel, shown or not, goes into categoryPanels, which is what saveProperties()
            // reads. A deprecated panel's values are therefore still written.
            categoryPanels.add(panel);
        }
        // addOtherOptions() appends its category to the document, and the code below takes the
        // last category node as that element. It must therefore run before getCategories() is read
        // again. Keys put into skippedKeys up to this point are left out of it.
        addOtherOptions();
        Node[] nodes = xmlReader.getCategories();
        currentPanel = new CategoryPanel(xmlReader, nodes[nodes.length - 1], this, true);
        if (xmlReader.hasAttribute(nodes[nodes.length - 1], "label")) {
            currentPanel.setName(Messages.getMsg(xmlReader.getAttribute(nodes[nodes.length - 1], "label") + ".title"));
            String icon = null;
            if (xmlReader.hasAttribute(nodes[nodes.length - 1], "icon")) {
                icon = xmlReader.getAttribute(nodes[nodes.length - 1], "icon");
            }
            currentPanel.setIcon(Main.getIcon(icon));
            statusTracker.setCategoryIcon(currentPanel.getName(), icon);
        }
        if (Messages.existsMsg(xmlReader.getAttribute(nodes[nodes.length - 1], "label") + ".subtitle")) {
            currentPanel.setDescription(Messages.getMsg(xmlReader.getAttribute(nodes[nodes.length - 1], "label")
                + ".subtitle"));
        } else {
            currentPanel.setDescription(Messages.getMsg("category_select.subtitle") + " \"" + currentPanel.getName()
                + "\"");
        }
        currentPanel.setEditable(true);
        categoryPanels.add(currentPanel);
        // The OtherOptions panel is always the last control and the last entry of categoryPanels.
        controls.add(currentPanel);

        return controls.toArray(new Control[controls.size()]);
    }

    /**
     * This method should handle the case that on closing the config dialog
     * changes appeared.
     *
     * @return whether the dialog may be closed
     */
    boolean confirmClose() {
        boolean closeDialog = true;
        // With applyOnSave the question is asked even when nothing changed.
        if (isDirty() || isApplyOnSave()) {
            int answer = JOptionPane.showConfirmDialog(dialog, Messages.getMsg("category_select.question.saving.msg"),
                Messages.getMsg("category_select.question.saving.title"), JOptionPane.YES_NO_OPTION);

            // 0 is YES_OPTION. No, or closing the question box, keeps the dialog open.
            if (answer == 0) {
                closeDialog = true;
            } else {
                closeDialog = false;
            }
        } else {
            closeDialog = true;
        }
        if (closeDialog) {
            dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            ticker.stop();
            statusTracker.dispose();

            // A new configuration is removed on every accepted close. A failing delete is only
            // printed, and the dialog still closes.
            if (isNew) {
                try {
                    ConfigurationManager.getInstance().delete(configuration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        return closeDialog;
    }

    /**
     * Adds the category "OtherOptions" at the end, holding all properties of the
     * configuration that are not in the skipped keys.
     *
     * @return whether any property was added
     */
    private boolean addOtherOptions() {
        // The element is added only to the parsed definitions in memory. loadControls() relies on
        // it being the last category.
        Element categoryElement = xmlReader.getDocument().createElement("category");

        categoryElement.setAttribute("label", "OtherOptions");
        categoryElement.setAttribute("icon", "otherOptions_32.png");

        xmlReader.getRootElement().appendChild(categoryElement);

        Properties p = configuration.getProperties();
        boolean addedSomething = false;
        // The TreeSet sorts the keys, so the generated properties appear in alphabetical order.
        // The keys must be mutually comparable, which holds for String keys.
        for (Object key : new TreeSet(p.keySet())) {
            String prop = key.toString();
            // Each remaining key becomes a plain String property whose label is the key itself.
            if (!getSkippedKeys().contains(prop)) {
                addedSomething = true;
                Element propertyElement = xmlReader.getDocument().createElement("property");
                propertyElement.setAttribute("key", prop);
                propertyElement.setAttribute("label", prop);
                propertyElement.setAttribute("type", "String");
                categoryElement.appendChild(propertyElement);
            }
        }
        return addedSomething;
    }

    /**
     * @return the component that gets the focus when the dialog is opened
     */
    public JComponent getFocusComponent() {
        return focusComponent;
    }

    /**
     * Sets the component that gets the focus when the dialog is opened.
     *
     * @param focusComponent the component to focus
     */
    public void setFocusComponent(JComponent focusComponent) {
        this.focusComponent = focusComponent;
    }

    /**
     * {@link #dirty} simply indicates if we have actually made changes in the
     * current configuration or not (as long as we dont hit save or chancel).
     *
     * @return the dirty
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * {@link #dirty} simply indicates if we have actually made changes in the
     * current configuration or not (as long as we dont hit save or chancel).
     *
     * @param dirty the dirty to set
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    /**
     * The flag applyOnSave forces applying changes directly.
     * 
     * @return true if applyOnSave is true, else false
     */
    public boolean isApplyOnSave(){
        return applyOnSave;
    }
    
    /**
     * Sets the applyOnSave flag. When set, saving the properties also calls
     * save() on every PermissionsWidget.
     * 
     * @param isApplyOnSave the new value of the flag
     */
    public void setApplyOnSave(boolean isApplyOnSave){
        this.applyOnSave = isApplyOnSave;
    }

    /**
     * Registers a listener that is called with the given event by
     * {@link #runPreSaveActions()}.
     *
     * @param listener the listener
     * @param event the event that is to be called
     */
    public void addPreSaveListener(ActionListener listener, ActionEvent event) {
        // The map is keyed by the event object. Adding a second listener with the same event
        // replaces the first, while one listener may be added under several events.
        preSaveListeners.put(event, listener);
    }

    /**
     * Registers a listener that is called with the given event by
     * {@link #runPostSaveActions()}.
     *
     * @param listener the listener
     * @param event the event that is to be called
     */
    public void addPostSaveListener(ActionListener listener, ActionEvent event) {
        postSaveListeners.put(event, listener);
    }

    /**
     * Calls all the pre save listeners.
     */
    public void runPreSaveActions() {
        // Listeners run in HashMap order, not in the order they were added.
        for (ActionEvent i : preSaveListeners.keySet()) {
            preSaveListeners.get(i).actionPerformed(i);
        }
    }

    /**
     * Calls all post save listeners.
     */
    public void runPostSaveActions() {
        for (ActionEvent i : postSaveListeners.keySet()) {
            postSaveListeners.get(i).actionPerformed(i);
        }
    }

    /**
     * Builds an error message in the format category - property: message.
     *
     * @param category the category of the error or null
     * @param property the property of the error or null
     * @param message the error message
     * @return a nice formatted error message
     */
    private String buildErrorMessage(String category, String property, String message) {
        String c = "";
        if (category != null) {
            c = "\"" + Messages.getMsg(category + ".title") + "\" - ";
        }
        String p = "";
        if (property != null) {
            // Looks up category + "." + property and falls back to the raw property name. Example:
            // property "port" without a translation under category "server" gives "<title of
            // server>" - "port": message.
            p = "\"" + (Messages.existsMsg(category + "." + property) ? Messages.getMsg(category + "." + property) : property) + "\"";
        }
        return c + p + ": " + message;
    }

    /**
     * Save all the properties handed over with each {@link CategoryPanel}.
     *
     * @return whether the operation succeeded
     */
    boolean saveProperties() {
        Iterator<CategoryPanel> iter = (Iterator<CategoryPanel>)categoryPanels.iterator();
        // The panel and component currently being read are tracked so the error message can name
        // where saving failed.
        String currentPanelName = null;
        String currentPropertyName = null;
        try {
            Properties savedProp = new Properties();

            while (iter.hasNext()) {
                CategoryPanel currentPanel = (CategoryPanel)iter.next();
                currentPanelName = currentPanel.getLabel().toString();
                for (JComponent component : currentPanel.getComponents()) {
                    // A component of none of the handled types adds no value to savedProp.
                    currentPropertyName = component.getName();

                    // JPasswordField extends JTextField, so this check must stay ahead of the
                    // JTextField branch, or passwords would be stored unencrypted.
                    if (component instanceof JPasswordField) {
                        char[] password = ((JPasswordField)component).getPassword();
                        String value = String.valueOf(password);
                        // Empty passwords and the "cache.db.password" value are stored as typed;
                        // all others go through BaseUtils.encrypt.
                        if (!"cache.db.password".equals(component.getName()) && value.length() > 0) {
                            value = BaseUtils.encrypt(value);
                        }
                        savedProp.put(component.getName(), value);
                        // Overwrites the returned char array once the value has been taken.
                        Arrays.fill(password, '0');
                        continue;
                    }
                    if (component instanceof JTextField) {
                        savedProp.put(component.getName(), ((JTextField)component).getText().trim());
                        continue;
                    }
                    if (component instanceof LengthField) {
                        // The field keeps twips; the property is stored in pixels.
                        savedProp.put(component.getName(), String.valueOf(Unit.PIXEL.fromTwips(((LengthField)component).getTwips())));
                        continue;
                    }
                    if (component instanceof LicensePane) {
                        savedProp.put(component.getName(), ((LicensePane)component).getLicenseKeys());
                        continue;
                    }
                    if (component instanceof PermissionsWidget) {
                        savedProp.put(component.getName(), ((PermissionsWidget)component).getValue());
                        // with applyOnSave the permissions are saved directly
                        if (isApplyOnSave()){
                            ((PermissionsWidget)component).save();
                        }
                        continue;
                    }
                    if (component instanceof RepositoryPanel) {
                        savedProp.put(component.getName(), ((RepositoryPanel)component).getValue());
                        continue;
                    }
                    if (component instanceof PermissionTreePanel) {
                        savedProp.put(component.getName(), ((PermissionTreePanel)component).getValue());
                        continue;
                    }
                    if (component instanceof RepositoryWidget) {
                        savedProp.put(component.getName(), ((RepositoryWidget)component).getValue());
                        continue;
                    }

                    // Line breaks become spaces so the value stays on one line. For example,
                    // "a\r\nb" is stored as "a  b".
                    if (component instanceof JTextArea) {
                        savedProp.put(component.getName(),
                                ((JTextArea)component).getText().replace('\n', ' ').replace('\r', ' '));
                        continue;
                    }
                    if (component instanceof JCheckBox) {
                        savedProp.put(component.getName(), ((JCheckBox)component).isSelected() ? "true" : "false");
                        continue;
                    }
                    if (component instanceof JComboBox) {
                        // every combo box holds NameValuePair items
                        savedProp.put(component.getName(), ((NameValuePair)((JComboBox)component).getSelectedItem())
                                .getValue());
                        continue;
                    }
                }
            }
            // clear() only runs after every component was read, so an exception while reading
            // leaves the stored configuration untouched.
            configuration.clear();
            configuration.putAll(savedProp);
            configuration.flush();
        } catch (Exception e) {
            // Messages longer than 30 characters are cut to their first 30 plus "...". A
            // 45-character message shows as 33 characters.
            String msg = e.getLocalizedMessage();
            if (msg == null) {
                msg = e.toString();
            }
            String errorMessage = buildErrorMessage(currentPanelName,currentPropertyName,(msg.length() > 30) ? (msg.substring(0,30) + "..."): msg);
            JOptionPane.showMessageDialog(
                    parentDialog,
                    "<html>" + Messages.getMsg("category_select.error.savingProperties.msg") + "<br>" + errorMessage + "</html>",
                    Messages.getMsg("category_select.error.savingProperties.title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * @return the configuration being edited
     */
    protected Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @return the validator of the property definitions
     */
    protected ConfigFormValidator getValidator() {
        return validator;
    }

    /**
     * @return the poller that watches for property changes
     */
    protected PropertyChangePoller getTicker() {
        return ticker;
    }

    /**
     * @return the keys not added to the "OtherOptions" category
     */
    protected ArrayList<String> getSkippedKeys() {
        return skippedKeys;
    }

    /**
     * @return the dialog we step back to
     */
    protected ConfigurationSelectDialog getParentDialog() {
        return parentDialog;
    }

    /**
     * @return the help dialog
     */
    protected PropertyHelpDialog getStatusTracker() {
        return statusTracker;
    }

    /**
     * Checks all validation and saves the properties. A directory error is only
     * shown as a warning.
     *
     * @return <b>true</b> if all properties were saved, otherwise <b>false</b>
     */
    public boolean applyAndClose() {
        // Validate Properties
        validator.run();
        categoryList.changed();
        // Any validation error stops here without saving and returns false.
        if (validator.getErrorMessage() == null) {
            dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // A directory error only warns; saving continues after the box is dismissed.
            String errorMessage = validator.getDirectoryError();
            if (errorMessage != null) {
                JOptionPane.showMessageDialog(parentDialog, errorMessage,
                        Messages.getMsg("validator.error.mainTitle"), JOptionPane.WARNING_MESSAGE);
            }
            if (saveProperties()) {
                ticker.stop();
                statusTracker.dispose();
                // The parent's tables are refreshed on a separate thread, so this method returns
                // without waiting for it.
                new Thread(new Runnable() {
                    public void run() {
                        parentDialog.updateAllTableModels(false);
                    }
                }).start();
                return true;
            }
            // Only a failed save restores the cursor; on success it stays the wait cursor.
            dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        return false;
    }

    /**
     * @return the dialog
     */
    public ControlDialog getDialog() {
        return dialog;
    }

    /**
     * @return the categoryList
     */
    public ConfigControlManager getCategoryList() {
        return categoryList;
    }

}
