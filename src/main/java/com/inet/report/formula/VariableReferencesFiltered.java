package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.formula.ast.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper for Variable references removing the usage of a given
 * FormulaField. If a {@link Variable} is declared  in the FormulaField
 * to filter, it will also be removed.
 *
 */
public class VariableReferencesFiltered implements IVariableReferences {
    /**
     * Compared by identity (==) in get, so only this exact FormulaField instance is filtered out.
     */
    private final FormulaField filterOut;
    private VariablesDecorator global;
    private VariablesDecorator shared;
    private VariablesDecorator store;

    public VariableReferencesFiltered(IVariableReferences base, FormulaField field) {
        this.filterOut = field;
        global = new VariablesDecorator(base.getGlobal());
        shared = new VariablesDecorator(base.getShared());
        store = new VariablesDecorator(base.getStore());
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.IVariableReferences#getGlobal()
     */
    public Variables getGlobal() {
        return global;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.IVariableReferences#getShared()
     */
    public Variables getShared() {
        return shared;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.IVariableReferences#getStore()
     */
    public Variables getStore() {
        return store;
    }

    /**
     * Copy-on-read overlay: reads fall through to the wrapped Variables, but every write lands in
     * the local map, so the base is never modified.
     */
    private class VariablesDecorator extends Variables {
        private Map<String, Variable> replaced = new HashMap<String, Variable>();
        private final Variables store;
        
        public VariablesDecorator(Variables store) {
            this.store = store;
        }

        /* (non-Javadoc)
         * @see com.inet.report.formula.Variables#get(java.lang.String)
         */
        public Variable get(String name) {
            // A key mapped to null means the variable is hidden. containsKey is needed to tell
            // that apart from an absent key.
            if (replaced.containsKey(name)) {
                return replaced.get(name);
            }
            Variable var = store.get(name);
            if (var != null) {
                ArrayList<FormulaField> varFields = var.getFormulaFields();
                // Hides variables used by no field, or used only by the filtered field.
                if (varFields.size() == 0 || (varFields.size() == 1 && varFields.get(0) == filterOut)) {
                    return null; // this variable should not be visible.
                }
                // replace the variable initialized or used from the field to filter. 
                Variable newVar = new Variable(var.getValueType(null), var.getName(), var.isArray(), var.getScope());
                newVar.setPosition(var.getPosition());
                newVar.setDim(var.getDim(null), null);
                newVar.setValue(var.getValue(null), null);
                ArrayList<FormulaField> fields = newVar.getFormulaFields();
                fields.addAll(varFields);
                if (fields.contains(filterOut)) {
                    fields.remove(filterOut);
                }
                replaced.put(name, newVar);
                return newVar;
            }
            return null;
        }

        /* (non-Javadoc)
         * @see com.inet.report.formula.Variables#put(com.inet.report.formula.ast.Variable)
         */
        public Object put(Variable var) {
            return replaced.put(var.getName(), var);
        }

        /**
         * Hides the variable by mapping its name to null.
         */
        public Object remove(String name) {
            // Puts a null marker instead of deleting, so the base variable stays hidden. The
            // return value is the previous overlay entry, not the base variable.
            return replaced.put(name, null);
        }

        /* (non-Javadoc)
         * @see com.inet.report.formula.Variables#clear()
         */
        public void clear() {
            // Marks every base variable hidden, since the base itself must not be cleared.
            replaced.clear();
            for (Variable var : store.values()) {
                replaced.put(var.getName(), null);
            }
        }

        /* (non-Javadoc)
         * @see com.inet.report.formula.Variables#values()
         */
        public Collection<Variable> values() {
            // Base variables without an overlay entry are passed through get, which hides them or
            // stores their overlay version; then only the overlay entries are listed.
            List<Variable> list = new ArrayList<Variable>();
            for (Variable var : store.values()) {
                if (!replaced.containsKey(var.getName())) {
                    get(var.getName());
                }
            }
            for (Variable var : replaced.values()) {
                if (var != null) {
                    list.add(var);
                }
            }
            return list;
        }
    }
}
