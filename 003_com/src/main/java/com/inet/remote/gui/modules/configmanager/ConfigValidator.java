package com.inet.remote.gui.modules.configmanager;

import com.inet.lib.swing.control.Message;
import com.inet.remote.gui.echo2.LicenseListPanel;
import com.inet.remote.gui.echo2.NumberUnitField;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.echo2.PermissionEditorPane;
import com.inet.remote.gui.echo2.RepositoryEditor;
import com.inet.remote.gui.echo2.UrlListPanel;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.SelectOptions.Option;
import com.inet.remote.gui.modules.configmanager.SelectOptions.OptionModel;
import com.inet.report.BaseUtils;
import com.inet.report.config.util.XmlConfigReader;
import com.inet.report.config.util.misc.Unit;
import com.inet.report.util.LocaleUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.text.TextComponent;

import org.w3c.dom.Node;

/**
 * Validates the components of the configuration against the conditions of the configuration definition. The
 * components to validate are registered via the addComponent method. Components whose values have to be synchronized
 * to other components in the next run are registered via the addPendingComponent method.
 */
public class ConfigValidator {

	private XmlConfigReader configReader;

	private ArrayList<Component> components = new ArrayList<Component>();

	private ArrayList<Component> requiredComponents = new ArrayList<Component>();

	private ArrayList<Component> lockableComponents = new ArrayList<Component>();

	private ArrayList<Component> readOnlyComponents = new ArrayList<Component>();

	private ArrayList<Component> toggledComponents = new ArrayList<Component>();

	private ArrayList<Component> pendingComponents = new ArrayList<Component>();

	private HashMap<SelectField, ArrayList<Option>> selectOptions = new HashMap<SelectField, ArrayList<Option>>();

	private ArrayList<Node> configNodes = new ArrayList<Node>();

	private Message error = null;

	private final MessageBundle messages;

	private HashMap<String, PendingDirectory> pendingDirectories = new HashMap<String, PendingDirectory>();

	private boolean skipping = false;

	private boolean enforced = true;

	private boolean lockActive = false;

	private boolean readOnlyActive = false;

	private boolean toggleInverted = false;

	private String statusText = null;

	private boolean running;

	/**
	 * Creates a new ConfigValidator to maintain the process of validation
	 *
	 * @param configReader
	 *            a config reader which reads the configuration definition
	 * @param messages
	 *            the messages used for the error texts
	 */
	public ConfigValidator(XmlConfigReader configReader, MessageBundle messages) {
		this.configReader = configReader;
		this.messages = messages;
	}

	/**
	 * Adds a component whose value will be synchronized to other components in the next run
	 *
	 * @param component
	 *            component which changed
	 */
	public void addPendingComponent(Component component) {
		pendingComponents.add(component);
	}

	/**
	 * The given component will be maintained, added to the list of components
	 *
	 * @param component
	 *            the new component
	 */
	public void addComponent(Component component) {
		components.add(component);
	}

	/**
	 * Removes the specified component
	 *
	 * @param component
	 *            component to remove
	 */
	public void removeComponent(Component component) {
		components.remove(component);
	}

	/**
	 * Returns the components
	 *
	 * @return List of components
	 */
	public ArrayList<Component> getComponents() {
		return components;
	}

	/**
	 * The given component will be added to the required components list. These components are disabled while the
	 * validator is not enforced
	 *
	 * @param component
	 *            the new required component
	 */
	public void addRequiredComponent(Component component) {
		requiredComponents.add(component);
	}

	/**
	 * The given component will be added to the lockableComponents list
	 *
	 * @param component
	 *            the new lockable component
	 */
	public void addLockableComponent(Component component) {
		lockableComponents.add(component);
	}

	/**
	 * The given component will be added to the readOnlyComponents list
	 *
	 * @param component
	 *            the new read-only component
	 */
	public void addReadOnlyComponent(Component component) {
		readOnlyComponents.add(component);
	}

	/**
	 * The given component will be added to the toggledComponents list
	 *
	 * @param component
	 *            the new toggled component
	 */
	public void addToggledComponent(Component component) {
		toggledComponents.add(component);
	}

	/**
	 * The given select option will be added to the selectOptions list. If there exists no entry for the SelectField the
	 * field will be added with a new ArrayList containing the select option, if the field already exists the select
	 * option will be added to the existing ArrayList
	 *
	 * @param component
	 *            the select field which has to be modified
	 * @param option
	 *            the option which should be added
	 */
	public void addSelectOption(SelectField component, Option option) {
		ArrayList<Option> optionList = new ArrayList<Option>();
		if (selectOptions.containsKey(component)) {
			optionList.addAll(selectOptions.get(component));
		}

		optionList.add(option);

		selectOptions.put(component, optionList);
	}

	public void addConfigNode(Node node) {
		if (!configNodes.contains(node)) {
			configNodes.add(node);
		}
	}

	public void removeConfigNode(Node node) {
		if (configNodes.contains(node)) {
			configNodes.remove(node);
		}
	}

	/**
	 * Searches for a component in the component list with the specified id. If the the component doesn't exist or is a
	 * label and the includeLabels parameter is false an empty list will be returned
	 *
	 * @param id
	 *            id of the components
	 * @param includeLabels
	 *            if labels (may not implement a field) should be included or not
	 * @return list of components with the specified id, if no component exists or is a label a list without elements
	 */
	public ArrayList<Component> findComponents(String id, boolean includeLabels) {
		ArrayList<Component> foundComponents = new ArrayList<Component>();

		for (Component component : (ArrayList<Component>) components.clone()) {
			if (component != null && component.getId().equals(id)) {
				if ((component instanceof Label || component instanceof Button) && !includeLabels) {
					continue;
				}

				foundComponents.add(component);
			}
		}
		return foundComponents;
	}

	/**
	 * Runs the validation process. This process enables or disables the components according to their activation
	 * conditions and checks their values against the conditions of the configuration definition
	 *
	 */
	public void run() {
		if (running) {
			return;
		}
		running = true;
		ArrayList<Component> pending = new ArrayList<Component>();
		// This is necessary if the pendingComponents list gets modified while
		// the Iterator loops through all Nodes
		pending.addAll(pendingComponents);
		// Since all components from the list will be used, the list can be emptied
		pendingComponents.clear();

		// Make sure no old errors will be shown
		error = null;

		if (readOnlyActive) {
			SelectOptions.setDisabled(getReadOnlyComponents(), true);
		} else {
			SelectOptions.setDisabled(getReadOnlyComponents(), false);
		}
		if (lockActive) {
			SelectOptions.setDisabled(getLockableComponents(), true);
		} else {
			SelectOptions.setDisabled(getLockableComponents(), false);
		}

		for (Node config : configNodes) {

			String sectionLabel = null;
			String key = null;
			String label = null;

			if (configReader.hasAttribute(config, "key")) {
				key = configReader.getAttribute(config, "key");
			}

			if (configReader.hasAttribute(config, "label")) {
				label = configReader.getAttribute(config, "label");
			} else {
				// If there is no label available use the key for the message
				label = key;
			}

			if (key == null) {
				continue;
			}

			sectionLabel = null;

			Node sectionNode = config.getParentNode();

			if (configReader.hasAttribute(sectionNode, "label")) {
				sectionLabel = configReader.getAttribute(sectionNode, "label");
			}

			// Check the data type
			checkType(key, label, config, sectionLabel);

			// Activate or deactivate components
			Node[] conditions = configReader.getConditions(config);
			boolean alreadyActivated = false;
			boolean containsActivationCondition = false;
			for (int i = 0; i < conditions.length; i++) {
				if (!configReader.hasAttribute(conditions[i], "type")) {
					continue;
				}
				if (configReader.getAttribute(conditions[i], "type").equalsIgnoreCase("activatedIf")) {
					containsActivationCondition = true;
					if (isActivated(key, conditions[i], sectionLabel)) {
						alreadyActivated = true;
					}
				}
			}

			// If no activation condition is set, the property shall always stay activated
			if (containsActivationCondition == false) {
				alreadyActivated = true;
			}

			if (alreadyActivated) {
				// If a property needs multiple activation conditions
				// isActivated of all of them has to return true
				for (int i = 0; i < conditions.length; i++) {
					if (!configReader.hasAttribute(conditions[i], "type")) {
						continue;
					}
					if (configReader.getAttribute(conditions[i], "type").equalsIgnoreCase("priorActivatedIf")) {
						if (isActivated(key, conditions[i], sectionLabel) == false) {
							alreadyActivated = false;
						}
					}
				}
			}

			// If there are no components with this key, then the config file is
			// corrupt
			ArrayList<Component> rootList = findComponents(key, true);
			if (rootList.size() <= 0) {
				error = createMessage("property definition", key, "NoCompForKey", "'" + key + "'");
			}

			for (Component component : rootList) {
				if (alreadyActivated == true) {
					if (getRequiredComponents().contains(component) && !isEnforced()) {
						alreadyActivated = false;
					}
					if (getReadOnlyComponents().contains(component) && !isReadOnlyActive()) {
						alreadyActivated = false;
					}
				}
				component.setEnabled(alreadyActivated);
			}

			for (int i = 0; i < conditions.length; i++) {
				if (error == null && configReader.hasAttribute(conditions[i], "type")) {
					String type = configReader.getAttribute(conditions[i], "type");
					if (type.equalsIgnoreCase("minNumber")) {
						checkMinNumber(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("maxNumber")) {
						checkMaxNumber(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("mustMatch")) {
						checkMustMatch(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("notEmpty")) {
						checkNotEmpty(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("fileMustExist")) {
						checkFileExists(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("dirMustExist")) {
						checkDirExists(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("classMustBeLoadable")) {
						checkClassLoadable(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("validURL")) {
						checkValidUrl(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("parseableLocale")) {
						checkLocale(key, label, conditions[i], sectionLabel);
					}
					if (type.equalsIgnoreCase("synchronized")) {
						applySynchronized(key, label, conditions[i], sectionLabel, pending);
					}
				}
			}
		}
		// Remove all entries in list
		pending.clear();

		if (toggleInverted) {
			SelectOptions.setDisabled(getToggledComponents(), false);
		} else {
			SelectOptions.setDisabled(getToggledComponents(), true);
			if (skipping) {
				SelectOptions.setDisabled(getToggledComponents(), false);
			} else {
				SelectOptions.setDisabled(getToggledComponents(), true);
			}
		}
		running = false;
	}

	/**
	 * Registers the directory of the new value for creation if the condition has a createDirs action
	 *
	 * @param section
	 *            section the field is in
	 * @param field
	 *            field name
	 * @param value
	 *            field label
	 * @param newValue
	 *            value to check
	 * @param condition
	 *            config condition
	 * @return true if the condition has a createDirs action
	 */
	private boolean checkCreateDirs(String section, String field, String value, String newValue, Node condition) {
		Node[] actions = configReader.getActions(condition);
		if (actions.length == 0) {
			return false;
		}
		for (int i = 0; i < actions.length; i++) {
			if (!configReader.hasAttribute(actions[i], "type")) {
				continue;
			}
			if (configReader.getAttribute(actions[i], "type").equalsIgnoreCase("createDirs")) {
				return registerPendingDirectory(section, field, value, newValue);
			}
		}
		return false;
	}

	private boolean registerPendingDirectory(String section, String field, String value, String newValue) {
		File dir = new File(parentPath(newValue));
		ArrayList<Component> comps = findComponents(field, false);
		if (comps.size() != 1) {
			error = createMessage("propertyDefinition", field, "RefToNoOrMultipleKeys", "");
			return true;
		}
		if (comps.get(0) != null) {
			Component component = (Component) comps.get(0);
			if (!dir.exists() && newValue.trim().length() != 0 && component.isEnabled()) {
				pendingDirectories.put(field, new PendingDirectory(section, field, newValue));
			} else {
				pendingDirectories.remove(field);
			}
		}
		return true;
	}

	private String parentPath(String value) {
		int lastSep = value.lastIndexOf(File.separator);
		if (lastSep > 0) {
			value = value.substring(0, lastSep);
		}
		return value;
	}

	public String findDirectoryError() {
		if (pendingDirectories.size() > 0) {
			for (Iterator<PendingDirectory> iterator = pendingDirectories.values().iterator(); iterator.hasNext();) {
				PendingDirectory pendingDirectory = iterator.next();
				File file = new File(pendingDirectory.getDirectory());
				if (!file.exists()) {
					if (!file.mkdirs()) {
						String sectionStr = "" + messages.getMsg(pendingDirectory.getSection() + ".title") + "\" - ";

						String fieldStr = pendingDirectory.getField();
						if (messages.existsMsg(pendingDirectory.getSection() + "." + pendingDirectory.getField())) {
							fieldStr = messages.getMsg(pendingDirectory.getSection() + "." + pendingDirectory.getField());
						}

						fieldStr = "\"" + fieldStr + "\"";

						return "<html>" + messages.getMsg("validator.error.DirNotCreatable") + " \""
								+ pendingDirectory.getDirectory() + "\"" + "" + "[" + sectionStr + fieldStr + "]</html>";
					}
				}
			}
			return null;
		}
		return null;
	}

	private void checkType(String key, String label, Node condition, String sectionLabel) {
		String desc = null;
		if (configReader.hasAttribute(condition, "type")) {
			desc = configReader.getAttribute(condition, "type");
		}
		// If there should be no expression nothing needs to be validated
		if (desc == null) {
			return;
		}

		ArrayList<Component> validationFields = findComponents(key, false);

		if (validationFields.size() > 1) {
			error = createMessage("propertyDefinition", key, "ExpOneFieldFoundMore", "");
			return;
		}
		if (validationFields.size() < 1) {
			validationFields = findComponents(key, true);
			if (validationFields.size() < 1) {
				error = createMessage("propertyDefinition", key, "ExpOneFieldFoundLess", "");
				return;
			}
		}

		Component component = (Component) validationFields.get(0);
		if (component == null) {
			error = createMessage("propertyDefinition", key, "NoMatchingField", "");
			return;
		}

		String value = getComponentValue(component);

		if (value == null) {
			return;
		}

		value = value.trim();

		if (desc.equalsIgnoreCase("Number") && value.length() > 0) {
			try {
				Long.parseLong(value.trim());
			} catch (Throwable t) {
				error = createMessage(sectionLabel, label, "HasToBeANumber", "");
			}
		}
		if (desc.equalsIgnoreCase("Boolean")) {
			String checkValue = value;
			if (!checkValue.equalsIgnoreCase("true") && !checkValue.equalsIgnoreCase("false")) {
				error = createMessage(sectionLabel, label, "HasToBeABoolean", "");
			}

		}

	}

	private void checkMinNumber(String key, String label, Node condition, String sectionLabel) {
		String minValue = null;
		if (configReader.hasAttribute(condition, "value")) {
			minValue = configReader.getAttribute(condition, "value");
		}
		// If there should be no expression nothing needs to be validated
		if (minValue == null) {
			return;
		}

		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("property definition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component);

				if (value == null) {
					return;
				}

				value = value.trim();

				if (value.length() > 0) {
					try {
						long nativeValue = Long.parseLong(value);
						long nativeMinValue = Long.parseLong(minValue);
						if (nativeValue < nativeMinValue) {
							if (checkCreateDirs(sectionLabel, key, label, value, condition)) {
								return;
							}

							String unit = "";
							if (component instanceof NumberUnitField) {
								unit = "Twips";
							}

							error = createMessage(sectionLabel, label, "MustBeLargerOrEqual", String.valueOf(nativeMinValue) + " " + unit);
						}

					} catch (Throwable t) {
						error = createMessage(sectionLabel, label, "HasToBeANumber", "");
					}

				}
			}
		}

	}

	private void checkMaxNumber(String key, String label, Node condition, String sectionLabel) {
		String maxValue = null;
		if (configReader.hasAttribute(condition, "value")) {
			maxValue = configReader.getAttribute(condition, "value");
		}
		// If there should be no expression nothing needs to be validated
		if (maxValue == null) {
			return;
		}

		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component);

				if (value == null) {
					return;
				}

				value = value.trim();

				if (value.length() > 0) {
					try {
						long nativeValue = Long.parseLong(value);
						long nativeMaxValue = Long.parseLong(maxValue);
						if (nativeValue > nativeMaxValue) {
							if (checkCreateDirs(sectionLabel, key, label, value, condition)) {
								return;
							}

							String unit = "";
							if (component instanceof NumberUnitField) {
								unit = "Twips";
							}

							error = createMessage(sectionLabel, label, "MustBeLowerOrEqual", String.valueOf(nativeMaxValue) + " " + unit);
						}

					} catch (Throwable t) {
						error = createMessage(sectionLabel, label, "HasToBeANumber", "");
					}

				}
			}
		}

	}

	private void checkMustMatch(String key, String label, Node condition, String sectionLabel) {
		String matchValue = null;
		if (configReader.hasAttribute(condition, "value")) {
			matchValue = configReader.getAttribute(condition, "value");
		}
		// If there should be no expression nothing needs to be validated
		if (matchValue == null) {
			return;
		}

		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component);

				if (value.trim().length() > 0) {
					if (!value.matches(matchValue)) {
						if (checkCreateDirs(sectionLabel, key, label, value, condition)) {
							return;
						}

						error = createMessage(sectionLabel, label, "MustMatchExpression", "\"" + matchValue + "\"");
					}
				}
			}
		}
	}

	private void checkNotEmpty(String key, String label, Node condition, String sectionLabel) {
		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component);

				if (value.equals("")) {
					if (checkCreateDirs(sectionLabel, key, label, value, condition)) {
						return;
					}

					error = createMessage(sectionLabel, label, "NotAllowedToBeEmpty", "");
				}
			}
		}
	}

	private void checkFileExists(String key, String label, Node condition, String sectionLabel) {
		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component);

				if (!(value.equals(""))) {
					File file = new File(value);
					if (!file.exists() || !file.isFile()) {
						if (checkCreateDirs(sectionLabel, key, label, value, condition)) {
							return;
						}

						error = createMessage(sectionLabel, label, "FileNotExisting", "");
					}
				}
			}
		}
	}

	private void checkDirExists(String key, String label, Node condition, String sectionLabel) {
		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			String componentValue = getComponentValue(component);
			if (!checkCreateDirs(sectionLabel, key, label, componentValue, condition) && component.isEnabled()
					&& !componentValue.equals("") && !new File(componentValue).isDirectory()) {
				error = createMessage(sectionLabel, label, "DirNotExisting", "");
			}

		}
	}

	private boolean isActivated(String key, Node condition, String sectionLabel) {
		String mustValue = null;
		String mustKey = null;
		if (configReader.hasAttribute(condition, "key")) {
			mustKey = configReader.getAttribute(condition, "key");
		}
		if (configReader.hasAttribute(condition, "value")) {
			mustValue = configReader.getAttribute(condition, "value");
		}

		if (mustKey == null || mustValue == null) {
			return true;
		}

		// If there are no components with this key, then the config file is
		// corrupt
		ArrayList<Component> rootList = findComponents(key, true);
		if (rootList.size() <= 0) {
			error = createMessage("property definition", key, "NoCompForKey", "'" + key + "'");
			return true;
		}

		ArrayList<Component> components = findComponents(mustKey, false);
		if (components.size() != 1) {
			error = createMessage("property definition", key, "RefToNotExistingKey", "");
			return true;
		}

		if (components.get(0) != null) {
			boolean matches = false;

			//Check if value is a regular expression
			if (mustValue.startsWith("/") && mustValue.endsWith("/") && mustValue.length() > 2) {
				mustValue = mustValue.substring(1, mustValue.length() - 1);
				if (getComponentValue((Component) components.get(0)).matches(mustValue) == true) {
					matches = true;
				}
			} else {
				String componentValue = getComponentValue((Component) components.get(0));
				if (componentValue.equals(mustValue)) {
					matches = true;
				}
			}

			return matches && ((Component) components.get(0)).isEnabled();
		}

		return true;
	}

	private void checkClassLoadable(String key, String label, Node condition, String sectionLabel) {
		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component);

				// Check each class declaration separately
				String[] basefiles = value.split("");
				for (int index = 0; index < basefiles.length; index++) {
					if (!basefiles[index].equals("")) {
						try {
							Class.forName(basefiles[index]);
						} catch (Throwable t) {
							if (checkCreateDirs(sectionLabel, key, label, basefiles[index], condition)) {
								return;
							}

							error = createMessage(sectionLabel, label, "ClassNotLoadable", "\"" + basefiles[index] + "\"");
							return;
						}
					}
				}
			}
		}
	}

	private void checkValidUrl(String key, String label, Node condition, String sectionLabel) {
		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}

		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component);

				// Check each URL declaration separately
				String[] basefiles = value.split("");
				for (int index = 0; index < basefiles.length; index++) {
					if (!basefiles[index].equals("")) {
						try {
							new URL(basefiles[index]);
						} catch (Throwable t) {
							if (checkCreateDirs(sectionLabel, key, label, basefiles[index], condition)) {
								return;
							}

							error = createMessage(sectionLabel, label, "UrlNotValid", "\"" + basefiles[index] + "\"");
							return;
						}
					}
				}
			}
		}
	}

	private void checkLocale(String key, String label, Node condition, String sectionLabel) {
		ArrayList<Component> validationFields = findComponents(key, false);
		if (validationFields.size() != 1) {
			error = createMessage("propertyDefinition", key, "RefToNoOrMultipleKeys", "");
			return;
		}
		if (validationFields.get(0) != null) {
			Component component = (Component) validationFields.get(0);
			if (component.isEnabled()) {
				String value = getComponentValue(component).trim();

				if (!value.equals("")) {
					String errorMsg = LocaleUtils.validateLocale(value);
					if (errorMsg != null) {
						if (checkCreateDirs(sectionLabel, key, label, value, condition)) {
							return;
						}

						error = createMessage(sectionLabel, label, "LocaleNotValid", errorMsg);
					}
				}
			}
		}
	}

	private void applySynchronized(String key, String label, Node condition, String sectionLabel, ArrayList<Component> pending) {
		String keyToSynchronize = null;

		if (configReader.hasAttribute(condition, "key")) {
			keyToSynchronize = configReader.getAttribute(condition, "key");
		}

		String masterKey = null;

		if (configReader.hasAttribute(condition, "masterKey")) {
			masterKey = configReader.getAttribute(condition, "masterKey");
		}
		if (keyToSynchronize == null) {
			return;
		}
		if (masterKey == null) {
			masterKey = "";
		}

		ArrayList<Component> masterComponents = findComponents(key, false);

		if (masterComponents.size() <= 0) {
			error = createMessage("property definition", key, "NoCompForKey", "'" + key + "'");
			return;
		}

		ArrayList<Component> targetComponents = findComponents(keyToSynchronize, false);

		if (targetComponents.size() != 1) {
			error = createMessage("property definition", key, "RefToNotExistingKey", "");
			return;
		}

		for (Component sourceComponent : masterComponents) {
			boolean isPending = pending.contains(sourceComponent);

			boolean fulfillConditionWithPending = isPending && pending.size() > 0;
			boolean fulfillConditionWithoutPending = pending.size() == 0 && masterKey.equalsIgnoreCase("true");

			if (fulfillConditionWithPending || fulfillConditionWithoutPending) {
				String value = getComponentValue(sourceComponent);
				for (Component targetComponent : targetComponents) {
					setComponentValue(targetComponent, value);
					pendingComponents.remove(targetComponent);
				}
			}
		}
	}

	public ArrayList<Component> getRequiredComponents() {
		return requiredComponents;
	}

	public ArrayList<Component> getLockableComponents() {
		return lockableComponents;
	}

	public ArrayList<Component> getReadOnlyComponents() {
		return readOnlyComponents;
	}

	public ArrayList<Component> getToggledComponents() {
		return toggledComponents;
	}

	public HashMap<SelectField, ArrayList<Option>> getSelectOptions() {
		return selectOptions;
	}

	public void setComponentValue(Component component, String value) {
		if (value == null) {
			return;
		}
		if (component instanceof PasswordField) {
			String text = value;
			if (!"cache.db.password".equals(component.getId())) {
				text = BaseUtils.decrypt(value);
			}
			((PasswordField) component).setText(text);
		} else if (component instanceof NumberUnitField) {
			double dValue = 0;
			try {
				dValue = Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				// do nothing, let default
			}
			((NumberUnitField) component).updateText((int) Math.round(Unit.PIXEL.getFactor() * dValue));
		} else if (component instanceof TextField) {
			((TextField) component).setText(value);
		} else if (component instanceof TextArea) {
			((TextArea) component).setText(value.replaceAll("", "$1\n"));
		} else if (component instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) component;
			checkBox.setSelected(value.equalsIgnoreCase("true"));
		} else if (component instanceof SelectField) {
			SelectField selectField = (SelectField) component;
			for (int index = 0; index < selectField.getModel().size(); index++) {
				Option option = (Option) ((OptionModel) selectField.getModel()).getEntry(index);
				if (option.getValue().equals(value)) {
					selectField.setSelectedIndex(index);
				}
			}
		} else if (component instanceof UrlListPanel) {
			((UrlListPanel) component).setValue(value);
		} else if (component instanceof PermissionEditor) {
			((PermissionEditor) component).setValue(value);
		} else if (component instanceof PermissionEditorPane) {
			((PermissionEditorPane) component).setValue(value);
		} else if (component instanceof RepositoryEditor) {
			((RepositoryEditor) component).setValue(value);
		} else if (component instanceof LicenseListPanel) {
			((LicenseListPanel) component).setValue(value);
		}
	}

	public String getComponentValue(Component component) {
		if (component instanceof TextComponent) {
			return ((TextComponent) component).getText().trim();
		} else if (component instanceof CheckBox) {
			return String.valueOf(((CheckBox) component).isSelected());
		} else if (component instanceof NumberUnitField) {
			return String.valueOf(((NumberUnitField) component).getValue());
		} else if (component instanceof SelectField) {
			SelectField selectField = (SelectField) component;
			int selectedIndex = selectField.getSelectedIndex();
			Option option = (Option) ((OptionModel) selectField.getModel()).getEntry(selectedIndex);

			return option.getValue();
		} else if (component instanceof PasswordField) {
			return ((PasswordField) component).getText();
		} else if (component instanceof UrlListPanel) {
			return ((UrlListPanel) component).getValue();
		} else if (component instanceof PermissionEditor) {
			try {
				return ((PermissionEditor) component).getValue(true);
			} catch (IOException t) {
				return null;
			}
		} else if (component instanceof PermissionEditorPane) {
			return ((PermissionEditorPane) component).getValue();
		} else if (component instanceof RepositoryEditor) {
			return ((RepositoryEditor) component).getValue();
		} else if (component instanceof LicenseListPanel) {
			return ((LicenseListPanel) component).getValue();
		}
		return null;
	}

	/**
	 * Get the error of the last validation run
	 *
	 * @return the error, or null if none was found
	 */
	public Message getError() {
		return error;
	}

	private Message createMessage(String section, String field, String error, String params) {
		String sectionString = "";
		if (section != null) {
			sectionString = "\"" + messages.getMsg(section + ".title") + "\" - ";
		}

		String fieldString = "";
		if (field != null) {
			fieldString = messages.existsMsg(section + "." + field)
					? messages.getMsg(section + "." + field)
					: field;

			fieldString = "\"" + fieldString + "\"";
		}

		String paramsString = "";
		if (params != null && !params.equals("")) {
			paramsString = " " + params;
		}

		error = messages.getMsg("validator.error.ErrorIn") + " " + sectionString + fieldString + ": "
				+ messages.getMsg("validator.error." + error) + paramsString;

		return new Message(1, error);
	}

	public boolean isEnforced() {
		return enforced;
	}

	public void setEnforced(boolean enforced) {
		this.enforced = enforced;
	}

	public boolean isSkipping() {
		return skipping;
	}

	public void setSkipping(boolean skipping) {
		this.skipping = skipping;
	}

	public boolean isToggleInverted() {
		return toggleInverted;
	}

	public void setToggleInverted(boolean toggleInverted) {
		this.toggleInverted = toggleInverted;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	private static class PendingDirectory {
		private String section;

		private String field;

		private String directory;

		/**
		 * The constructor fills in all informations about the pending directory entry
		 *
		 * @param section
		 *            section name
		 * @param field
		 *            field name
		 * @param directory
		 *            the non existent directory
		 */
		public PendingDirectory(String section, String field, String directory) {
			this.section = section;
			this.directory = directory;
			this.field = field;
		}

		public String getSection() {
			return section;
		}

		public String getDirectory() {
			return directory;
		}

		public String getField() {
			return field;
		}
	}

	public boolean isReadOnlyActive() {
		return readOnlyActive;
	}

	public void setReadOnlyActive(boolean readOnlyActive) {
		this.readOnlyActive = readOnlyActive;
	}

}
