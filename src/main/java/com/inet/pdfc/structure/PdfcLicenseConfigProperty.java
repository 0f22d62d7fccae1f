/*
 * Builds the product's license configuration property by putting an add-activation-key row action
 * ahead of the row actions the parent class supplies, then handing them to the parent constructor.
 */
package com.inet.pdfc.structure;

import com.inet.annotations.JsonData;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.provider.ConfigStructureSettings;

@JsonData
public class PdfcLicenseConfigProperty extends LicenseConfigProperty {
    public static final String ACTION_ADD_ACTIVATIONKEY = "license.addactivationkey";

    public PdfcLicenseConfigProperty( ConfigStructureSettings settings ) {
        super( 200, settings, getLicenseRowAction( settings ) );
    }

    private static ConfigRowAction[] getLicenseRowAction( ConfigStructureSettings settings ) {
        ConfigRowAction[] parent = getRowAction( settings );
        ConfigAction action = new ConfigAction( ACTION_ADD_ACTIVATIONKEY, PdfcStructureProvider.INSTANCE.translate( settings, "license.addactivationkey" ) );
        // Only the action is given; the other five arguments stay null.
        ConfigRowAction lineInsert = new ConfigRowAction( action, null, null, null, null, null );
        ConfigRowAction[] rowAction = new ConfigRowAction[parent.length + 1];
        // The new action takes index 0 and the parent's actions shift up by one, so three parent
        // actions yield four entries.
        rowAction[0] = lineInsert;
        System.arraycopy( parent, 0, rowAction, 1, parent.length );
        return rowAction;
    }
}
