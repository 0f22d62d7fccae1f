package com.inet.report.remoteprinting.usersandgroups.ui.fieldgroups;

import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.report.remoteprinting.model.PrinterFieldValue;
import com.inet.report.remoteprinting.model.PrinterFieldValueData;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;
import com.inet.report.remoteprinting.model.RemotePrinterDescription;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Group field that saves the printer restriction information to a group
 *
 */
public class RemotePrintingGroupField extends GroupFieldDefinition<PrinterFieldValueData> {

    /**
     * @param key the unique key for this field definition
     * @param order the position in the panel
     * @param printJobManager to load the printers from the system
     * Constructor
     *
     */
    public RemotePrintingGroupField(String key, int order, PrintJobManager printJobManager) {
        super(key, RemotePrintingPlugin.REMOTEPRINTING_FIELD.getKey(), "fieldtype_remoteprinting", order);
    }

    /**
     * Returns the restricted printer for that group as PrinterFieldValue
     * @param group the group for which the fieldVaerlue should be returned
     * @return FieldValue for that group
     *
     */
    public PrinterFieldValue createFieldValue(UserGroupInfo group) {
        // Administrators always see an unrestricted, read-only value, whatever is stored for the
        // group.
        boolean administrators = false;
        // A null group, or one with no stored value, falls back to the plugin's default value.
        PrinterFieldValueData printerFieldValue = RemotePrintingPlugin.REMOTEPRINTING_FIELD.getDefaultValue();
        List<RemotePrinterDescription> remoteDescriptions = new ArrayList<>();
        Set<String> restrictedPrinter = new HashSet<>();
        Set<String> loggedPrinter = new HashSet<>();
        if (group != null) {
            administrators = group.getGroupKey().equals(UsersAndGroups.GROUP_ADMINISTRATORS);
            PrinterFieldValueData data = group.getValue(RemotePrintingPlugin.REMOTEPRINTING_FIELD);
            if (data != null) {
                printerFieldValue = data;
                // A stored value with a null enabledPrinter list would throw here.
                loggedPrinter.addAll(printerFieldValue.getEnabledPrinter());
            }
        }
        //load printers from system
        List<PrinterServiceInfo> loaded = PrintJobManager.loadPrinters();

        //---begin create remoteDesciptions List
        //add service name
        loaded.stream().forEach(printer -> remoteDescriptions.add(printer.getDescription()));

        //names of enabled printers that are not installed on the system
        restrictedPrinter.addAll(loggedPrinter);
        // What remains are enabled names with no installed printer. They are added as entries that
        // do not accept jobs, so they stay visible and can be removed.
        remoteDescriptions.stream().forEach(description -> restrictedPrinter.remove(description.getName()));
        restrictedPrinter.stream()
                .forEach(printer -> remoteDescriptions.add(new RemotePrinterDescription(printer, false, null)));

        // Sorted case-insensitively by name, so installed and missing printers appear mixed in one
        // alphabetical list.
        Collections.sort(remoteDescriptions, (d1, d2) -> d1.getName().compareToIgnoreCase(d2.getName()));
        //---end of range

        if (administrators) { // administrators get to see all printers
            // Replaced only after the list is built, so administrators still see every installed
            // printer.
            printerFieldValue = new PrinterFieldValueData(false, Collections.emptyList());
        }
        PrinterFieldValue fieldValue = new PrinterFieldValue(printerFieldValue, remoteDescriptions);
        // Shown in the preview only when the group is restricted.
        fieldValue.setVisibleInPreview(printerFieldValue.isRestrictPrinter());
        fieldValue.setEnabled(!administrators);
        return fieldValue;
    }

    /**
     * This returns a label for the field, should be null if the field does not show in the group table
     */
    @Override
    public String getLabel() {
        // Null keeps this field out of the group table.
        return null;
    }

    /**
     * Returns true if this field should be available for that usergroup
     * @param userGroup id or null for a group which has not been created yet
     *
     */
    @Override
    public boolean isAvailable(UserGroupInfo userGroup) {
        // Availability depends only on the current user's permission, not on the group passed in.
        return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
    }

    /**
     * convert to object
     *
     * @param valueAsString The jsaon string that should be converted
     * @return object object of type type of the field definition
     */
    public PrinterFieldValueData parseFieldValue(String valueAsString) {
        // A null input gives null, which callers treat as "no stored value".
        if (valueAsString == null) {
            return null;
        }
        return new Json().fromJson(valueAsString, PrinterFieldValueData.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrinterFieldValueData convertFromString(String valueAsString) {
        return parseFieldValue(valueAsString);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue(UserGroupInfo userGroup) {
        return createFieldValue(userGroup);
    }
}
