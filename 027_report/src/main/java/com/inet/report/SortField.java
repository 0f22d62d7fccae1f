/*
 * Describes one sort criterion of a report: it points at another field found by name and carries a
 * fixed sort order, which an optional property formula can override. The formula result is
 * evaluated on demand by getSortDirectionValue and cached; setSort and setSortDirectionFormula
 * clear that cache. The fixed order is the fallback whenever the formula gives nothing usable.
 * setName resolves the target field and rewires references around the switch, and references are
 * counted per target in a map, the sorted field and the formula both taking part.
 */
package com.inet.report;

import java.io.PrintWriter;
import java.util.HashMap;

public class SortField extends Field implements ReferenceHolder {
    /**
     * Holds one of the ORDER constants and is the fallback value of getSortDirectionValue.
     */
    int sortOrder; // sorting criterion
    private FormulaField sortDirectionFormula;
    /**
     * Null means the direction formula has not been evaluated since the last change.
     */
    private Integer cachedSortDirection;
    public static final int ASCENDING_ORDER = 0;
    public static final int DESCENDING_ORDER = 1;
    public static final int ORIGINAL_ORDER = 2;
    public static final int SPECIFIED_ORDER = 3;

    SortField(ReportContext reportContext) {
        this.report = reportContext;
        this.type = 15;
    }

    /**
     * Sets the name of this sort field.
     *
     * @param theName the new name
     */
    public void setName(String theName) throws ReportException {

        if (theName == null || theName.length() == 0) {
            throw ReportExceptionFactory.createReportException(this.report.getEngine(), "The name of a sort field cannot be empty");
        }
        if (theName.equals(this.name)) {
            return;
        }
        if (this.report == null) {
            return;
        }

        if (Fields.containsName(this.report.sortFields, theName)) {
            throw ExceptionFactory.nameAlreadyExistsException(this.report.getEngine(), "SortField", theName);
        }
        // The new name must belong to an existing field; the lookup happens before any state
        // changes, so a failed rename leaves this sort field as it was.
        Field field = this.report.findField(false, theName, true);
        if (field == null) {
            throw ReportExceptionFactory.createReportException(this.report.getEngine(), new StringBuffer().append("No field with name ").append(theName)
                    .append(" exists. Add it first.").toString());
        }
        // References to the old field and formula are dropped before the field is switched, and
        // set again only after name and shortName are taken from the new field.
        resetReferences();
        setField(field);
        this.name = theName;
        this.shortName = field.shortName;
        setReferences();
    }

    /**
     * Sets the sorting order.
     */
    public void setSort(int anInt) {
        // Clearing the cache makes the next getSortDirectionValue evaluate again with the new
        // fallback.
        this.sortOrder = anInt;
        this.cachedSortDirection = null;
    }

    /**
     * Gets the sorting order. This function is needed to construct the dialog
     * that allowed to modify the sort order of a table Returns one of
     * <UL>
     *   <LI>{@link #ASCENDING_ORDER}</LI>
     *   <LI>{@link #DESCENDING_ORDER}</LI>
     *   <LI>{@link #ORIGINAL_ORDER}</LI>
     * </UL>
     */
    public int getSort() {
        return this.sortOrder;
    }

    /**
     * Sets the formula for the dynamic sort direction.  The script must not be null and it must be on or better formatted for the
     * {@link FormulaField#FORMULA_PROPERTY}.
     *
     * @param formula the formula string.
     * @throws ReportException
     */
    public void setSortDirectionFormula(String formula) throws ReportException {
        FormulaField field = null;
        if (formula != null) {
            // A null formula skips creation and removes any existing direction formula through the
            // other overload; type 3 is the only formula type that overload accepts.
            field = this.report.getEngine().getFields().addFormulaField("SortDirectionFormula", formula, 3);
        }
        setSortDirectionFormula(field);
    }

    /**
     * Sets the formula for the dynamic sort direction.  The script must not be null and it must be on or better formatted for the
     * {@link FormulaField#FORMULA_PROPERTY}.
     *
     * @param anAdvancedFormula the advanced formula field.
     * @throws ReportException
     */
    public void setSortDirectionFormula(FormulaField anAdvancedFormula) throws ReportException {
        // The old formula's references are released first, so this holds even when validation
        // below throws.
        FormulaField.clearReferences(this.sortDirectionFormula);
        if (anAdvancedFormula != null && !anAdvancedFormula.isEmpty()) {
            if (anAdvancedFormula.getFormulaType() != 3) {
                throw new ReportException("Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.",  0);
            }

            // References are set only to inspect them: if the formula uses database, SQL or
            // special fields, they are reset before the exception, so the rejected formula stays
            // unregistered.
            anAdvancedFormula.setReferences();
            if (ReportLogger.hasReference(anAdvancedFormula, DatabaseField.class, false)
                    || ReportLogger.hasReference(anAdvancedFormula, SQLField.class, false)
                    || ReportLogger.hasReference(anAdvancedFormula, SpecialField.class, false)) {
                anAdvancedFormula.resetReferences();
                throw new ReportException("Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.", 0);
            }
        }
        // An empty formula counts as removal; a non-empty one replaces the current formula and has
        // its references registered.
        if (anAdvancedFormula != null && anAdvancedFormula.isEmpty()) {
            this.sortDirectionFormula = null;
        } else {
            this.sortDirectionFormula = anAdvancedFormula;
        }
        this.cachedSortDirection = null;
        if (this.sortDirectionFormula != null) {
            this.sortDirectionFormula.setReferences();
        }
    }

    /**
     * Evaluates once per cache reset. Any exception, a null result or a value outside 0..2 falls
     * back to sortOrder with a warning; for example a formula returning 3 (SPECIFIED_ORDER) or 5
     * yields sortOrder.
     */
    final int getSortDirectionValue() {
        if (this.cachedSortDirection == null) {
            try {
                this.cachedSortDirection = (Integer)this.sortDirectionFormula.evaluate(this.report, null, this.cachedSortDirection);
            } catch (Exception e) {
                //$JL-EXC$
                ReportLogger.logWarning(new StringBuffer().append("Wrong Sort Formula for SortField: ").append(getField()).toString());
                this.cachedSortDirection = new Integer(this.sortOrder);
            }
            if (this.cachedSortDirection == null) {
                ReportLogger.logWarning(new StringBuffer().append("Sort Direction Formula from SortField: ").append(getField()).append(" returns null.").toString());
                this.cachedSortDirection = new Integer(this.sortOrder);
            }
            if (this.cachedSortDirection.intValue() < 0 || this.cachedSortDirection.intValue() > 2) {
                ReportLogger.logWarning(new StringBuffer().append("Wrong value: ").append(this.cachedSortDirection.intValue()).append(" of Sort Direction Formula from SortField: ")
                        .append(getField()).append(". Allowed values see SortField.").toString());
                this.cachedSortDirection = new Integer(this.sortOrder);
            }
        }
        return this.cachedSortDirection.intValue();
    }

    public FormulaField getSortDirectionFormula() {
        return this.sortDirectionFormula;
    }

    public void removeSortDirectionFormula() throws ReportException {
        setSortDirectionFormula((FormulaField)null);
    }

    final Field[] getChildFields(int expectedSize) {
        return new SortField[expectedSize];
    }

    /**
     * The order is written as the operation element, which applyProperty reads back under tag 176.
     */
    final void writeBody(PrintWriter out, int level) {
        StringBuffer sb = new StringBuffer();
        XmlUtil.appendAttributeElement(sb, level, "operation", XmlUtil.intToString(this.sortOrder));
        if (this.sortDirectionFormula != null) {
            this.sortDirectionFormula.appendXml(sb, level, "SortDirectionFormula");
        }
        if (sb.length() > 0) {
            out.print(sb);
        }
    }

    final void applyProperty(int tag, String value, ReportReader reader) {
        switch (tag) {
        case 176: {
            this.sortOrder = Integer.parseInt(value);
            break;
        }
        default:
            super.applyProperty(tag, value, reader);
        }
    }

    /**
     * Alias changes reach the direction formula as well as the base field.
     */
    final void propagateDataSource(String aQualifier, String alias, Datasource ds) throws ReportException {
        super.propagateDataSource(aQualifier, alias, ds);
        if (this.sortDirectionFormula != null) {
            this.sortDirectionFormula.replaceAliases(aQualifier, alias, ds);
        }
    }

    // ReferenceHolder interface
    private final HashMap referencedObjects = new HashMap();

    /**
     * A new target starts with a count of 1; a known target has its count incremented.
     */
    public final void addReferencedObject(ReferenceTarget target) {
        ReferenceCount i = (ReferenceCount)this.referencedObjects.get(target);
        if (i == null) {
            this.referencedObjects.put(target, new ReferenceCount(1));
        } else {
            i.increment();
        }
    }

    public final Object[] getReferencedObjects() {
        return this.referencedObjects.keySet().toArray();
    }

    /**
     * Sums the counts of all targets, while getReferencedObjectCount gives only the number of
     * distinct targets.
     */
    public final int getRealReferencedObjectCount() {
        int result = 0;
        Object[] objects = getReferencedObjects();
        for (int i = 0; i < objects.length; i++) {
            final ReferenceCount referenceCount = (ReferenceCount)this.referencedObjects.get(objects[i]);
            result += referenceCount.getValue();
        }
        return result;
    }

    public final int getReferencedObjectCount() {
        return this.referencedObjects.size();
    }

    /**
     * The entry is removed once its count reaches zero; targets not in the map are ignored.
     */
    public final void removeReferencedObject(ReferenceTarget target) {
        ReferenceCount i = (ReferenceCount)this.referencedObjects.get(target);
        if (i != null && i.decrement() == 0) {
            this.referencedObjects.remove(target);
        }
    }

    /**
     * If no field is bound yet, it is resolved by name first; a lookup failure is swallowed, yet
     * the formula's references are still registered.
     */
    public final void setReferences() {
        try {
            Field field = getField();
            if (field == null) {
                field = this.report.findField(false, this.name, true);
                setField(field);
            }
            if (field == null) {
                return;
            }
            field.addReferenceHolder(this);
        } catch (ReportException e) {
        }
        if (this.sortDirectionFormula != null) {
            this.sortDirectionFormula.setReferences();
        }
    }

    /**
     * Each target is asked to drop this holder until its map entry disappears, which happens when
     * its count reaches zero; then the formula releases its own references.
     */
    public final void resetReferences() {
        Object[] objects = getReferencedObjects();
        for (int i = 0; i < objects.length; i++) {
            while (this.referencedObjects.get(objects[i]) != null) {
                ((ReferenceTarget)objects[i]).removeReferenceHolder(this);
            }
        }
        if (this.sortDirectionFormula != null) {
            this.sortDirectionFormula.resetReferences();
        }
    }

    /**
     * Sort fields report themselves as used regardless of their references.
     */
    public boolean isUsed() {
        return true;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Requires the base field comparison to hold and equal sort orders; the direction formula
        // is not compared.
        if (obj instanceof SortField && super.equals(obj)) {
            if (this.sortOrder == ((SortField)obj).sortOrder) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getValueType() throws ReportException {
        // The value type is that of the sorted field, so an unbound sort field throws instead of
        // answering.
        if(getField() == null) {
            throw ExceptionFactory.argumentIsEmptyException(report.getEngine(), "valueType");
        }
        return getField().getValueType();
    }

    /**
     * Takes the name from the referenced field.
     */
    public void updateName() {
        // Copies the reference name of the bound field, so a field must be bound.
        name = getField().getRefName();
    }
}
