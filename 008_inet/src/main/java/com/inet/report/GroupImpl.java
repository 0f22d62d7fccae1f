/*
 * Registers and unregisters one ReferenceHolder on the fields and formulas a group depends on.
 * setReferences attaches the holder, after first calling setReferences on formula fields;
 * resetReferences detaches it and resets those formulas.
 */
package com.inet.report;

public class GroupImpl extends Group {

    /**
     * The holder passed to every add and remove call in this class.
     */
    private ReferenceHolder holder;

    /**
     * Constructor of GroupImpl with the needed ReferenceHolder
     *
     */
    public GroupImpl(Engine engine, ReferenceHolder rh) {
        super(engine);
        holder = rh;
    }

    @Override
    public final void resetReferences() {
        Object[] fields = getReferencedObjects();
        for (int i = 0; i < fields.length; i++) {
            ReferencedObject object;
            // Keeps removing the holder from this object for as long as referenceMap still holds
            // an entry for it.
            while (referenceMap.get(fields[i]) != null) {
                object = (ReferencedObject)fields[i];
                object.removeReferenceHolder(holder);
            }

        }
        if (groupFormula != null) {
            groupFormula.removeReferenceHolder(holder);
            groupFormula.resetReferences();
        }

        // A formula field of type 3 never got the holder in setReferences, so only its own
        // references are reset here.
        if (groupField instanceof FormulaField) {
            if (((FormulaField)groupField).getFormulaType() != 3) {
                groupField.removeReferenceHolder(holder);
            }
            ((FormulaField)groupField).resetReferences();
        }

        SpecifiedOrder order = getSpecifiedOrder();
        if (order != null) {
            for (int i = 0; i< order.getCount(); i++) {
                order.getFormulaField(i).removeReferenceHolder(holder);
                order.getFormulaField(i).resetReferences();
            }
        }
    }

    @Override
    public final void setReferences() {
        if (groupField != null) {
            if (groupField instanceof FormulaField) {
                // Formula fields of type 3 are skipped entirely: neither their references nor the
                // holder are set.
                if (((FormulaField)groupField).getFormulaType() != 3) {
                    ((FormulaField)groupField).setReferences();
                    groupField.addReferenceHolder(holder);
                }
            } else {
                groupField.addReferenceHolder(holder);
            }
        }

        // The group formula is registered only when groupFormulaMode is non-zero, while
        // resetReferences detaches it whatever the mode.
        if (groupFormula != null && groupFormulaMode != 0) {
            groupFormula.setReferences();
            groupFormula.addReferenceHolder(holder);
        }

        if (keyField != null) keyField.addReferenceHolder(holder);
        if (secondaryKeyField != null) secondaryKeyField.addReferenceHolder(holder);
        if (extraField != null) extraField.addReferenceHolder(holder);

        SpecifiedOrder order = getSpecifiedOrder();
        if (order != null) {
            for (int i = 0; i< order.getCount(); i++) {
                order.getFormulaField(i).setReferences();
                order.getFormulaField(i).addReferenceHolder(holder);
            }
        }
    }

}
