package com.inet.report.config.util;

import com.inet.lib.swing.control.Message;
import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.CategoryPanel;
import com.inet.report.config.gui.swing.NameValuePair;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.gui.widget.PermissionTreePanel;
import com.inet.report.config.gui.widget.PermissionsWidget;
import com.inet.report.config.gui.widget.RepositoryPanel;
import com.inet.report.config.gui.widget.RepositoryWidget;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.misc.LengthField;
import com.inet.report.config.util.misc.Unit;
import com.inet.report.util.LocaleUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Node;

/**
 * The ConfigFormValidator is used while a form is validated. It collects all
 * necessary data and contains the strategy to find problems or constraints.
 */
public class ConfigFormValidator {

    /**
     * The reader which contains the definition of this form
     */
    private XmlConfigReader xmlHelper;

    /**
     * All components of this form
     */
    private ArrayList<JComponent> components = new ArrayList<JComponent>();

    /**
     * Components only enabled if priority components are enabled
     */
    private ArrayList<JComponent> priorityComponents = new ArrayList<JComponent>();

    /**
     * Components only enabled in server mode
     */
    private ArrayList<JComponent> serverComponents = new ArrayList<JComponent>();

    /**
     * Components only enabled in test mode
     */
    private ArrayList<JComponent> testComponents = new ArrayList<JComponent>();

    /**
     * Unmanaged components, their enabled state is not set by the definition
     */
    private ArrayList<JComponent> unmanagedComponents = new ArrayList<JComponent>();

    /**
     * Components that need to be enabled/disabled after the next validation
     */
    private ArrayList<JComponent> pendingComponents = new ArrayList<JComponent>();

    /**
     * All combo listeners registered
     */
    private HashMap<JComboBox, ArrayList<NameValuePair>> comboListeners = new HashMap<JComboBox, ArrayList<NameValuePair>>();

    /**
     * All nodes of this form
     */
    private ArrayList<Node> nodes = new ArrayList<Node>();

    /**
     * true if validation should create errors, false otherwise (used to just
     * enable and disable components, etc.)
     */
    private boolean validating = true;

    /**
     * The last error message
     */
    private Message errorMessage = null;

    /**
     * Directories that should be created on OK button of the dialog
     */
    private HashMap<String, PendingDirectory> directoriesToCreate = new HashMap<String, PendingDirectory>();

    /**
     * True if the unmanaged components are disallowed
     */
    private boolean unmanagedDisabled = false;

    /**
     * True if priority components should be available
     */
    private boolean priorityEnabled = true;

    /**
     * True if we are in server mode
     */
    private boolean serverMode = false;

    /**
     * True if we are in test version mode
     */
    private boolean testMode = false;

    /**
     * True if the unmanaged components are unavailable
     */
    private boolean unmanagedHidden = false;

    /**
     * The last created pages key
     */
    private String lastKey = null;

    /**
     * Creates a new ConfigFormValidator
     * 
     * @param xmlHelper Helper to get access to XML stuff
     * @param validating true if this form is validated, false if we just set
     *            components to enabled/disabled
     */
    public ConfigFormValidator(XmlConfigReader xmlHelper, boolean validating) {
        this.xmlHelper = xmlHelper;
        this.validating = validating;
    }

    /**
     * Adds a component that should be enabled or disabled at the next
     * validation.
     * 
     * @param component A component that should be en- or disabled
     */
    public void addPendingComponent(JComponent component) {
        pendingComponents.add(component);
    }

    /**
     * Adds a component to this form
     * 
     * @param component A component
     */
    public void addComponent(JComponent component) {
        components.add(component);
    }

    /**
     * Removes a component from this form
     * 
     * @param component A component
     */
    public void removeComponent(JComponent component) {
        components.remove(component);
    }

    /**
     * Adds a component that is a prior-component to this form
     * 
     * @param component A component
     */
    public void addPriorityComponent(JComponent component) {
        priorityComponents.add(component);
    }

    /**
     * Adds a component that is only available in server mode to this form
     * 
     * @param component A component
     */
    public void addServerComponent(JComponent component) {
        serverComponents.add(component);
    }

    /**
     * Adds a component that is only available with test versions
     * 
     * @param component A component
     */
    public void addTestComponent(JComponent component) {
        testComponents.add(component);
    }

    /**
     * Adds a component that is unmanaged
     * 
     * @param component A component
     */
    public void addUnmanagedComponent(JComponent component) {
        unmanagedComponents.add(component);
    }

    /**
     * Adds a combo listener to this form
     * 
     * @param comboBox The combox to listen to
     * @param cve The NameValuePair to be informed
     */
    public void addComboListener(JComboBox comboBox, NameValuePair cve) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        if (comboListeners.containsKey(comboBox)) {
            list.addAll(comboListeners.get(comboBox));
        }
        list.add(cve);
        comboListeners.put(comboBox, list);
    }

    /**
     * Adds a definition item node to the list of nodes contained in this form
     * 
     * @param node A definition node
     */
    public void addNode(Node node) {
        if (!nodes.contains(node)) {
            nodes.add(node);
        }
    }

    /**
     * Removes a definition item from this form
     * 
     * @param node A definition node
     */
    public void removeNode(Node node) {
        if (nodes.contains(node)) {
            nodes.remove(node);
        }
    }

    /**
     * Finds all components whoses names equals the specified one
     * 
     * @param componentName The name of the components to be found
     * @param addLabelsAndButtons Set to true, if labels and buttons should be
     *            included in the search.
     * @return A list of components having the specified name
     */
    public ArrayList<JComponent> findComponents(String componentName, boolean addLabelsAndButtons) {
        ArrayList<JComponent> tmpList = new ArrayList<JComponent>();
        for (JComponent c : (ArrayList<JComponent>) components.clone()) {
            if (c != null) {
                if (c.getName().equals(componentName)) {
                    if (!(c instanceof JLabel || c instanceof JButton) || addLabelsAndButtons) {
                        tmpList.add(c);
                    }
                }
            }
        }
        return tmpList;
    }

    /**
     * Starts the validator
     */
    public void run() {
        ArrayList<JComponent> pendingToSet = new ArrayList<JComponent>();
        pendingToSet.addAll(pendingComponents);
        pendingComponents.clear();

        errorMessage = null;

        if (isTestMode()) {
            CategoryPanel.setComponentsEnabled(getTestComponents(), true);
        } else {
            CategoryPanel.setComponentsEnabled(getTestComponents(), false);
        }

        if (isServerMode()) {
            CategoryPanel.setComponentsEnabled(getServerComponents(), true);
        } else {
            CategoryPanel.setComponentsEnabled(getServerComponents(), false);
        }

        Iterator<Node> ni = nodes.iterator();
        while (ni.hasNext()) {
            String id = null;
            String value = null;

            Node node = ni.next();

            if (xmlHelper.hasAttribute(node, "key")) {
                id = xmlHelper.getAttribute(node, "key");
            }

            String label = null;
            if (xmlHelper.hasAttribute(node, "label")) {
                label = xmlHelper.getAttribute(node, "label");
            } else {
                label = id;
            }

            if ((id == null)) {
                continue;
            }

            // get parent name (for error message)
            Node parentNode = node.getParentNode();
            String parentName = null;
            if (xmlHelper.hasAttribute(parentNode, "label")) {
                parentName = xmlHelper.getAttribute(parentNode, "label");
            }

            checkTypeValue(id, label, node, parentName);

            Node[] conditions = xmlHelper.getConditions(node);

            // check enabler condition
            boolean enable = false;
            boolean activatedIfFound = false;
            for (int i = 0; i < conditions.length; i++) {
                if (xmlHelper.hasAttribute(conditions[i], "type")) {
                    if (xmlHelper.getAttribute(conditions[i], "type").equalsIgnoreCase("activatedIf")) {
                        activatedIfFound = true;
                        if (checkActivatedIf(id, conditions[i], parentName)) {
                            enable = true;
                        }
                    }
                }
            }
            if (!activatedIfFound) {
                enable = true;
            }

            // check for priorActivatedIf
            if (enable) {
                for (int i = 0; i < conditions.length; i++) {
                    if (xmlHelper.hasAttribute(conditions[i], "type")) {
                        if (xmlHelper.getAttribute(conditions[i], "type").equalsIgnoreCase("priorActivatedIf")) {
                            if (!checkActivatedIf(id, conditions[i], parentName)) {
                                enable = false;
                            }
                        }
                    }
                }
            }

            // set components to disabled/enabled
            ArrayList<JComponent> list = findComponents(id, true);
            if (list.size() > 0) {
                Iterator<JComponent> i = list.iterator();
                while (i.hasNext()) {
                    JComponent c = (JComponent) i.next();

                    if (enable) {
                        if (getPriorityComponents().contains(c) && !getPriorityEnabled()) {
                            enable = false;
                        }

                        if (getServerComponents().contains(c) && !isServerMode()) {
                            enable = false;
                        }

                        if (getTestComponents().contains(c) && !isTestMode()) {
                            enable = false;
                        }
                    }

                    // if the components is not unmanaged, we try to handle it
                    // else it's just ignored
                    if (!getUnmanagedComponents().contains(c)) {
                        c.setEnabled(enable);
                    }
                }
            } else {
                errorMessage = createMessage("property definition", id, "NoCompForKey", "'" + id + "'");
            }

            for (int i = 0; i < conditions.length; i++) {
                // first check if we already have a message
                if (errorMessage == null) {
                    // no, so check if there is a type
                    if (xmlHelper.hasAttribute(conditions[i], "type")) {
                        String type = xmlHelper.getAttribute(conditions[i], "type");

                        if (type.equalsIgnoreCase("minNumber")) {
                            checkMinNumber(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("maxNumber")) {
                            checkMaxNumber(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("mustMatch")) {
                            checkMustMatch(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("notEmpty")) {
                            checkNotEmpty(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("fileMustExist")) {
                            checkFileExists(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("dirMustExist")) {
                            checkDirExists(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("classMustBeLoadable")) {
                            checkClassLoadable(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("validURL")) {
                            checkValidUrl(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("parseableLocale")) {
                            checkLocale(id, label, conditions[i], parentName);
                        }

                        if (type.equalsIgnoreCase("synchronized")) {
                            checkSynchronized(id, label, conditions[i], parentName, pendingToSet);
                        }

                    }
                }
            }
        }
        pendingToSet.clear();

        // check unmanaged components
        if (isUnmanagedHidden()) {
            CategoryPanel.setComponentsEnabled(getUnmanagedComponents(), false);
        } else {
            CategoryPanel.setComponentsEnabled(getUnmanagedComponents(), true);
            if (isUnmanagedDisabled()) {
                CategoryPanel.setComponentsEnabled(getUnmanagedComponents(), false);
            } else {
                CategoryPanel.setComponentsEnabled(getUnmanagedComponents(), true);
            }
        }
    }

    /**
     * Checks if the node has a createDirs action and, if so, registers the
     * directory to be created.
     * 
     * @param id The definition name
     * @param key The component equivalent
     * @param minParent The parents name
     * @param newDir New directory
     * @param n The node to check
     * @return true if a createDirs action was found, false otherwise
     */
    private boolean checkCreateDirs(String id, String key, String minParent, String newDir, Node n) {
        Node[] actions = xmlHelper.getActions(n);
        if (actions.length == 0) {
            return false;
        }
        for (int j = 0; j < actions.length; j++) {
            if (xmlHelper.hasAttribute(actions[j], "type")) {
                if (xmlHelper.getAttribute(actions[j], "type").equalsIgnoreCase("createDirs")) {
                    // only the parent folder is looked at
                    return checkDirectory(id, key, minParent, newDir);
                }
            }
        }

        return false;
    }

    /**
     * Registers or unregisters the directory to be created for the component
     * with the given key.
     * 
     * @param id The definition name
     * @param key The key of the component
     * @param minParent The parents name
     * @param newDir The new directory
     * @return always true
     */
    private boolean checkDirectory(String id, String key, String minParent, String newDir) {
        File tmp = new File(stripLastSegment(newDir));
        ArrayList<JComponent> list = findComponents(key, false);
        int size = list.size();
        if (size != 1) {
            errorMessage = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
            return true;
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);
                if (!tmp.exists() && newDir.trim().length() != 0 && c.isEnabled()) {
                    PendingDirectory pd = new PendingDirectory(id, key, newDir);
                    directoriesToCreate.put(key, pd);
                } else {
                    directoriesToCreate.remove(key);
                }
            }
        }
        return true;
    }

    /**
     * Strips away the last segment of a path and returns the result
     * 
     * @param path The path-string to be stripped
     * @return The stripped path-string
     */
    private String stripLastSegment(String path) {
        int i = path.lastIndexOf(File.separator);
        if (i > 0) {
            return path.substring(0, i);
        } else {
            return path;
        }
    }

    /**
     * Creates the pending directories and returns an error message for the
     * first one that could not be created.
     * 
     * @return An error string or null if all directories could be created
     */
    public String getDirectoryError() {
        if (directoriesToCreate.size() > 0) {
            Iterator<PendingDirectory> i = directoriesToCreate.values().iterator();
            while (i.hasNext()) {
                PendingDirectory pd = (PendingDirectory) i.next();
                File f = new File(pd.getDirectory());
                if (!f.exists()) {
                    if (!f.mkdirs()) {
                        String name = "";
                        name = Messages.getMsg(pd.getDefinitionName() + ".title") + "\" - ";
                        String field = "";
                        field = "\"" + (Messages.existsMsg(pd.getDefinitionName() + "." + pd.getField()) ? Messages.getMsg(pd.getDefinitionName() + "." + pd.getField()) : pd.getField()) + "\"";
                        String lb = "";
                        return "<html>" + Messages.getMsg("validator.error.DirNotCreatable") + " \"" + pd.getDirectory() + "\"" + lb + "[" + name + field + "]</html>";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks the type of the definition-item
     * 
     * @param id The URL paramter of this item
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkTypeValue(String id, String key, Node n, String minParent) {
        String type = null;
        if (xmlHelper.hasAttribute(n, "type")) {
            type = xmlHelper.getAttribute(n, "type");
        } else {
            return;
        }

        // first of all check if there is more than one component with this key
        ArrayList<JComponent> list = findComponents(id, false);
        int size = list.size();
        if (size > 1) {
            errorMessage = createMessage("propertyDefinition", id, "ExpOneFieldFoundMore", "");
            return;
        } else if (size < 1) {
            list = findComponents(id, true);
            size = list.size();
            if (size < 1) {
                errorMessage = createMessage("propertyDefinition", id, "ExpOneFieldFoundLess", "");
                return;
            }
        }

        JComponent c = list.get(0);

        if (c == null) {
            errorMessage = createMessage("propertyDefinition", id, "NoMatchingField", "");
            return;
        }

        // get current value
        String stringValue = getComponentValue(c);
        if (stringValue != null) {
            stringValue = stringValue.trim();
        }

        // Check for type(int) definition
        if (type.equalsIgnoreCase("Number") && stringValue.length() > 0) {
            try {
                Long.parseLong(stringValue);
            } catch (Throwable tb) {
                errorMessage = createMessage(minParent, key, "HasToBeANumber", "");
            }
        }

        // Check for type(boolean) definition
        if (type.equalsIgnoreCase("Boolean")) {
            String v = stringValue;
            if (!(v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))) {
                errorMessage = createMessage(minParent, key, "HasToBeABoolean", "");
            }
        }

    }

    /**
     * Checks that the value of the component is not lower than the minimum.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkMinNumber(String id, String key, Node n, String minParent) {
        String min = null;
        if (xmlHelper.hasAttribute(n, "value")) {
            min = xmlHelper.getAttribute(n, "value");
        } else {
            return;
        }

        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        int size = list.size();
        if (size != 1) {
            errorMessage = createMessage("property definition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c);
                    if (stringValue == null) {
                        return;
                    }
                    stringValue = stringValue.trim();
                    if (stringValue.length() > 0) {

                        try {
                            long ll = Long.parseLong(stringValue);
                            long mm = Long.parseLong(min);

                            if (ll < mm) {
                                if (!checkCreateDirs(minParent, id, key, stringValue, n)) {
                                    String unit = "";

                                    if (c instanceof LengthField) {
                                        unit = "Twips";
                                    } else {
                                        unit = "";
                                    }

                                    errorMessage = createMessage(minParent, key, "MustBeLargerOrEqual", String.valueOf(mm) + " " + unit);
                                }
                            }
                        } catch (Throwable tb) {
                            errorMessage = createMessage(minParent, key, "HasToBeANumber", "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks that the value of the component is not larger than the maximum.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkMaxNumber(String id, String key, Node n, String minParent) {
        String max = null;
        if (xmlHelper.hasAttribute(n, "value")) {
            max = xmlHelper.getAttribute(n, "value");
        } else {
            return;
        }

        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        int size = list.size();
        if (size != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c);
                    if (stringValue == null) {
                        return;
                    }
                    stringValue = stringValue.trim();
                    if (stringValue.length() > 0) {

                        try {
                            long ll = Long.parseLong(stringValue);
                            long mm = Long.parseLong(max);

                            if (ll > mm) {
                                if (!checkCreateDirs(minParent, id, key, stringValue, n)) {
                                    String unit = "";

                                    if (c instanceof LengthField) {
                                        unit = "Twips";
                                    } else {
                                        unit = "";
                                    }

                                    errorMessage = createMessage(minParent, key, "MustBeLowerOrEqual", String.valueOf(mm) + " " + unit);
                                }
                            }
                        } catch (Throwable tb) {
                            errorMessage = createMessage(minParent, key, "HasToBeANumber", "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks that the value of the component matches the regular expression of
     * the node.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkMustMatch(String id, String key, Node n, String minParent) {
        String regex = null;
        if (xmlHelper.hasAttribute(n, "value")) {
            regex = xmlHelper.getAttribute(n, "value");
        } else {
            return;
        }

        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        int size = list.size();
        if (size != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c);
                    if (stringValue.trim().length() > 0) {

                        boolean matches = stringValue.matches(regex);

                        if (!matches) {
                            if (!checkCreateDirs(minParent, id, key, stringValue, n)) {
                                errorMessage = createMessage(minParent, key, "MustMatchExpression", "\"" + regex + "\"");
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Checks that the value of the component is not empty.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkNotEmpty(String id, String key, Node n, String minParent) {
        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        int size = list.size();
        if (size != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c);
                    if (stringValue.equals("")) {
                        if (!checkCreateDirs(minParent, id, key, stringValue, n)) {
                            errorMessage = createMessage(minParent, key, "NotAllowedToBeEmpty", "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks that the value of the component is an existing file.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkFileExists(String id, String key, Node n, String minParent) {
        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        int size = list.size();

        if (size != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c);

                    if (!stringValue.equals("")) {
                        File file = new File(stringValue);

                        if (!file.exists() || !file.isFile()) {
                            if (!checkCreateDirs(minParent, id, key, stringValue, n)) {
                                errorMessage = createMessage(minParent, key, "FileNotExisting", "");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the directory of the component.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkDirExists(String id, String key, Node n, String minParent) {
        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        int size = list.size();
        if (size != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                String stringValue = getComponentValue(c);

                // error unless the directory exists or the definition allows creating it
                if (!checkCreateDirs(minParent, id, key, stringValue, n) && c.isEnabled()
                        && !stringValue.equals("") && !new File(stringValue).isDirectory()) {
                    errorMessage = createMessage(minParent, key, "DirNotExisting", "");
                }
            }
        }
    }

    /**
     * Checks if the ActivatedIf-condition is fulfilled or not and returns
     * true/false depending on the result
     * 
     * @param id The URL parameter
     * @param n The current node
     * @param minParent The parent node
     * @return True if the condition is OK, false otherwise
     */
    private boolean checkActivatedIf(String id, Node n, String minParent) {
        String key = null;
        String value = null;
        if (xmlHelper.hasAttribute(n, "key")) {
            key = xmlHelper.getAttribute(n, "key");
        }
        if (xmlHelper.hasAttribute(n, "value")) {
            value = xmlHelper.getAttribute(n, "value");
        }

        if (key == null || value == null) {
            return true;
        }

        if (!validating) {
            return true;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> listForKey = findComponents(id, true);
        int size = listForKey.size();
        if (size > 0) {
            boolean enable = false;
            ArrayList<JComponent> list = findComponents(key, false);
            size = list.size();
            if (size != 1) {
                errorMessage = createMessage("property definition", id, "RefToNotExistingKey", "");
                return true;
            } else {
                if (list.get(0) != null) {
                    if (value.startsWith("/") && value.endsWith("/") && value.length() > 2) {
                        value = value.substring(1, value.length() - 1);
                        if (getComponentValue(list.get(0)).matches(value)) {
                            enable = true;
                        }
                    } else {
                        if (getComponentValue(list.get(0)).equals(value)) {
                            enable = true;
                        }
                    }
                } else {
                    return true;
                }
            }
            if (enable) {
                // enable component if it is not disabled due to a prior
                // activation
                return list.get(0).isEnabled();
            } else {
                return false;
            }
        } else {
            // this shouldn't occur, since the activated component should exist
            errorMessage = createMessage("property definition", id, "NoCompForKey", "'" + id + "'");
            return true;
        }
    }

    /**
     * Checks if the specified class-string can be loaded.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkClassLoadable(String id, String key, Node n, String minParent) {
        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        if (list.size() != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c);

                    String[] classes = stringValue.split("");

                    for (int i = 0; i < classes.length; i++) {
                        String className = classes[i];

                        if (!className.equals("")) {
                            try {
                                Class.forName(className);
                            } catch (Throwable tb) {
                                if (!checkCreateDirs(minParent, id, key, className, n)) {
                                    errorMessage = createMessage(minParent, key, "ClassNotLoadable", "\"" + className + "\"");
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the specified string is a valid URL.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkValidUrl(String id, String key, Node n, String minParent) {
        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        if (list.size() != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c);

                    String[] urls = stringValue.split("");

                    for (int i = 0; i < urls.length; i++) {
                        String url = urls[i];

                        if (!url.equals("")) {
                            try {
                                new URL(url);
                            } catch (Throwable tb) {
                                if (!checkCreateDirs(minParent, id, key, url, n)) {
                                    errorMessage = createMessage(minParent, key, "UrlNotValid", "\"" + url + "\"");
                                }
                                return;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Checks if the specified locale-string is parseable. (e.g. "en_US")
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     */
    private void checkLocale(String id, String key, Node n, String minParent) {
        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> list = findComponents(id, false);
        if (list.size() != 1) {
            errorMessage = createMessage("propertyDefinition", id, "RefToNoOrMultipleKeys", "");
        } else {
            if (list.get(0) != null) {
                // get the component
                JComponent c = (JComponent) list.get(0);

                // get current value
                if (c.isEnabled()) {
                    String stringValue = getComponentValue(c).trim();

                    if (!stringValue.equals("")) {
                        String pr = LocaleUtils.getLocaleError(stringValue);

                        if (pr != null) {
                            if (!checkCreateDirs(minParent, id, key, stringValue, n)) {
                                errorMessage = createMessage(minParent, key, "LocaleNotValid", pr);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Copies the value of the master components to the components of the
     * referenced key.
     * 
     * @param id The URL parameter
     * @param key The key of this item
     * @param n The current node
     * @param minParent The parent node
     * @param statics The pending components
     */
    private void checkSynchronized(String id, String key, Node n, String minParent, ArrayList<JComponent> statics) {
        String config = null;
        String masterSlave = null;

        if (xmlHelper.hasAttribute(n, "key")) {
            config = xmlHelper.getAttribute(n, "key");
        }

        if (xmlHelper.hasAttribute(n, "masterKey")) {
            masterSlave = xmlHelper.getAttribute(n, "masterKey");
        }

        if (config == null) {
            return;
        }

        if (masterSlave == null) {
            masterSlave = "";
        }

        if (!validating) {
            return;
        }

        // first of all check if there is more than one component with this id
        ArrayList<JComponent> listId = findComponents(id, false);
        if (listId.size() <= 0) {
            errorMessage = createMessage("property definition", id, "NoCompForKey", "'" + id + "'");
        } else {
            ArrayList<JComponent> listKey = findComponents(config, false);
            if (listKey.size() != 1) {
                errorMessage = createMessage("property definition", id, "RefToNotExistingKey", "");
            } else {
                Iterator<JComponent> li = listId.iterator();
                while (li.hasNext()) {
                    JComponent cMaster = (JComponent) li.next();

                    if (statics.contains(cMaster) || statics.size() == 0) {
                        if (statics.size() == 0) {
                            if (!masterSlave.equalsIgnoreCase("true")) {
                                continue;
                            }
                        }
                        // get the component
                        String stringValue = getComponentValue(cMaster);
                        Iterator<JComponent> ki = listKey.iterator();
                        while (ki.hasNext()) {
                            applyValue((JComponent) ki.next(), stringValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the list of components that depend on the priority flag.
     * 
     * @return The list of priority components
     */
    public ArrayList<JComponent> getPriorityComponents() {
        return priorityComponents;
    }

    /**
     * Returns the list of components that are only available in server mode.
     * 
     * @return The list of server components
     */
    public ArrayList<JComponent> getServerComponents() {
        return serverComponents;
    }

    /**
     * Returns the list of components that should be only available with test
     * versions
     * 
     * @return The list of test components
     */
    public ArrayList<JComponent> getTestComponents() {
        return testComponents;
    }

    /**
     * Returns the list of components that are marked as unmanaged.
     * 
     * @return The list of unmanged components
     */
    public ArrayList<JComponent> getUnmanagedComponents() {
        return unmanagedComponents;
    }

    /**
     * Returns the list of combos that have a registered listener.
     * 
     * @return A list of combos
     */
    public HashMap<JComboBox, ArrayList<NameValuePair>> getComboListeners() {
        return comboListeners;
    }

    /**
     * Sets a value to a component. If the passed in string is invalid for the
     * kind of component, the component will not receive the new value.
     * 
     * @param component The component to set
     * @param stringValue The value to set
     */
    private void applyValue(JComponent component, String stringValue) {
        if (stringValue == null) {
            return;
        }

        if (component instanceof LengthField) {
            double tmp = 0;
            try {
                tmp = Double.parseDouble(stringValue);
            } catch (NumberFormatException nfe) {
            }
            ((LengthField) component).setTwips((int) Math.round(Unit.PIXEL.getFactor() * tmp));
        } // eof lengthField

        if (component instanceof PermissionsWidget) {
            ((PermissionsWidget) component).setValue(stringValue);
        } // eof permissionsWidget

        if (component instanceof RepositoryPanel) {
            ((RepositoryPanel) component).setValue(stringValue);
        } // eof repositorypanel

        if (component instanceof PermissionTreePanel) {
            ((PermissionTreePanel) component).setValue(stringValue);
        }

        if (component instanceof RepositoryWidget) {
            ((RepositoryWidget) component).setValue(stringValue);
        } // eof repositorywidget

        if (component instanceof LicensePane) {
            ((LicensePane) component).addNewLicense(stringValue, true);
        } // eof licenseWidget

        if (component instanceof JPasswordField) {
            // the cache database password is set as is, all others are decrypted first
            String pass = stringValue;
            if (!"cache.db.password".equals(component.getName())) {
                pass = BaseUtils.decrypt(stringValue);
            }
            ((JPasswordField) component).setText(pass);
        } // eof JPassword

        if (component instanceof JTextField) {
            ((JTextField) component).setText(stringValue);
        } // eof textfield

        if (component instanceof JTextArea) {
            ((JTextArea) component).setText(stringValue.replaceAll("", "$1\n"));
        } // eof textarea

        if (component instanceof JCheckBox) {
            ((JCheckBox) component).setSelected(stringValue.equalsIgnoreCase("true"));
        } // eof checkbox

        if (component instanceof JComboBox) {
            JComboBox xyz = (JComboBox) component;
            for (int j = 0; j < xyz.getItemCount(); j++) {
                if (((NameValuePair) xyz.getItemAt(j)).getValue().equals(stringValue)) {
                    xyz.setSelectedIndex(j);
                }
            }
        } // eof jcombo
    }

    /**
     * Get the value of a component
     * 
     * @param component The component
     * @return The value of the component or null for an unsupported component
     */
    public String getComponentValue(JComponent component) {
        if (component instanceof JTextComponent) {
            return ((JTextComponent) component).getText().trim();
        } // eof textfield

        if (component instanceof LengthField) {
            return String.valueOf(((LengthField) component).getTwips());
        } // eof lengthField

        if (component instanceof LicensePane) {
            return ((LicensePane) component).getLicenseKeys();
        } // eof licensePane

        if (component instanceof JCheckBox) {
            return String.valueOf(((JCheckBox) component).isSelected());
        } // eof checkbox

        if (component instanceof JComboBox) {
            Object obj = ((JComboBox) component).getSelectedItem();
            if (!(obj instanceof NameValuePair)) {
                return "";
            }
            return ((NameValuePair) obj).getValue();
        } // eof jcombo
        if (component instanceof JPasswordField) {
            return String.valueOf(((JPasswordField) component).getPassword());
        }
        return null;
    }

    /**
     * Returns the current error message.
     * 
     * @return The validators error or null if no error occured
     */
    public Message getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Generate property-like message key to create a humen readable String
     * 
     * @param parent The parent name
     * @param key The key of the field
     * @param msgKey The key of the error message
     * @param insert Additional text appended to the message
     * @return The message
     */
    private Message createMessage(String parent, String key, String msgKey, String insert) {
        String name = "";
        if (parent != null) {
            name = "\"" + Messages.getMsg(parent + ".title") + "\" - ";
        }
        String field = "";
        if (key != null) {
            field = "\"" + (Messages.existsMsg(parent + "." + key) ? Messages.getMsg(parent + "." + key) : key) + "\"";
        }

        String ins = "";
        if (insert != null && !insert.equals("")) {
            ins = " " + insert;
        }
        return new Message(1, Messages.getMsg("validator.error.ErrorIn") + " " + name + field + ": " + Messages.getMsg("validator.error." + msgKey) + ins);
    }

    /**
     * Sets a value to true or false depending on if the priority-components
     * have to be enabled or disabled
     * 
     * @param value true if the priority components are enabled
     */
    public void setPriorityEnabled(boolean value) {
        priorityEnabled = value;
    }

    /**
     * Gets the priorityEnabled-flag. If this flag is set to true, the prior
     * components are enabled, if set to false the prior components have to be
     * disabled.
     * 
     * @return the priorityEnabled-flag
     */
    public boolean getPriorityEnabled() {
        return priorityEnabled;
    }

    /**
     * Set it to false if unmanaged components should be allowed again, otherwise
     * true.
     * 
     * @param value This is true if unmanaged components are disallowed at the
     *            moment
     */
    public void setUnmanagedDisabled(boolean value) {
        unmanagedDisabled = value;
    }

    /**
     * Returns true if all unmanaged components are disabled, false if they are
     * enabled.
     * 
     * @return True if unmanaged components are disabled
     */
    public boolean isUnmanagedDisabled() {
        return unmanagedDisabled;
    }

    /**
     * Returns true if unmanaged components are hidden, false otherwise.
     * 
     * @return True if unmanaged components are hidden
     */
    public boolean isUnmanagedHidden() {
        return unmanagedHidden;
    }

    /**
     * Sets the hidden state of unmanaged components
     * 
     * @param hidden Set this to true if unmanaged components are to be hidden
     */
    public void setUnmanagedHidden(boolean hidden) {
        unmanagedHidden = hidden;
    }

    /**
     * Represents a directory that should be created on ok button.
     */
    private static class PendingDirectory {

        private String definitionName;
        private String field;
        private String directory;

        /**
         * Creates a new pending directory
         * 
         * @param definitionName The definition name
         * @param field The field
         * @param directory The new directory to be created
         */
        public PendingDirectory(String definitionName, String field, String directory) {
            this.definitionName = definitionName;
            this.directory = directory;
            this.field = field;
        }

        /**
         * Returns the definition name
         * 
         * @return the definition name
         */
        public String getDefinitionName() {
            return definitionName;
        }

        /**
         * Returns the directory
         * 
         * @return the directory
         */
        public String getDirectory() {
            return directory;
        }

        /**
         * Returns the field
         * 
         * @return the field
         */
        public String getField() {
            return field;
        }
    }

    /**
     * Returns the last created key.
     * 
     * @return the last created key
     */
    public String getLastKey() {
        return lastKey;
    }

    /**
     * Sets the last created key
     * 
     * @param key the last created key
     */
    public void setLastKey(String key) {
        this.lastKey = key;
    }

    /**
     * Gets the server-mode flag.
     * 
     * @return true if in server mode, otherwise false
     */
    public boolean isServerMode() {
        return serverMode;
    }

    /**
     * Sets the server-mode flag
     * 
     * @param serverMode the server-mode flag
     */
    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    /**
     * Gets the test-mode flag.
     * 
     * @return true if in test mode, otherwise false
     */
    public boolean isTestMode() {
        return testMode;
    }

    /**
     * Sets the test-mode flag.
     * 
     * @param testMode the test-mode flag
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

}
