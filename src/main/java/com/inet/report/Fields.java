package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.lib.list.StringList;
import com.inet.report.formula.Variables;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionImpl;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.xml.sax.Attributes;

/**
 * Contains all fields of a report, for example the <code>DatabaseField</code>s.<br>
 * This class contains 2 general types of methods: simple 'get' methods and methods 'addXXXField(...)' and
 * 'removeXXXField(...)'.<br>
 * If a "get" method is used with a wrong index an exception will be thrown.<br>
 * It will be used also for saving and loading.
 */
public class Fields implements Serializable {
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -8507973633084688179L;

    /**
     * The rendererbase for this fields instance.
     */
    private RendererBase renderer;

    /**
     * Event listeners.<br>
     * This field is null as long as there is no listener for the events.
     */
    private transient EventListenerList listeners;

    final static int DB_FIELDS = 142, FM_FIELDS = 143, SQL_FIELDS = 144, PROMPT_FIELDS = 145, GN_FIELDS = 146,
            SUM_FIELDS = 147, SORT_FIELDS = 148;

    final static String DB_FIELDS_SYMBOL = "DatabaseFields";

    final static String FM_FIELDS_SYMBOL = "FormulaFields";

    final static String SQL_FIELDS_SYMBOL = "SQLFields";

    final static String PROMPT_FIELDS_SYMBOL = "PromptFields";

    final static String GN_FIELDS_SYMBOL = "GroupNameFields";

    final static String SUM_FIELDS_SYMBOL = "SummaryFields";

    final static String SORT_FIELDS_SYMBOL = "SortFields";

    final static String USER_FUNCTIONS_SYMBOL = "UserFunctions";

    /**
     * used for lines, which are connected with the start-paragraph function
     */
    ElementList redLines;

    /**
     * saves a groupfield, if the group is not defined yet, link this at the end
     */
    FieldList linkGroupWhenFinish = null;

    private boolean updateFormulaReferences = true;

    Fields(RendererBase renderer) {
        this.renderer = renderer;
    }

    /**
     * Registers the element names written by saveXML2 so that a parser table maps them back to
     * these codes.
     */
    static void symbols(StringIntMap table) {
        table.put(DB_FIELDS_SYMBOL, DB_FIELDS);
        table.put(FM_FIELDS_SYMBOL, FM_FIELDS);
        table.put(SQL_FIELDS_SYMBOL, SQL_FIELDS);
        table.put(PROMPT_FIELDS_SYMBOL, PROMPT_FIELDS);
        table.put(GN_FIELDS_SYMBOL, GN_FIELDS);
        table.put(SUM_FIELDS_SYMBOL, SUM_FIELDS);
        table.put(SORT_FIELDS_SYMBOL, SORT_FIELDS);
    }

    /**
     * Returns the database-field with the given index.
     *
     * @param index zero-based index of the requested field in the array of all database fields.
     * @return The {@link DatabaseField database field} with the given index.
     * @throws IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the current array of
     *             all database fields (length)
     */
    public DatabaseField getDatabaseField(int index) throws ReportException {
        // checkReport runs before the bounds check, so an invalid report fails first.
        renderer.getEngine().checkReport();
        checkBounds(index, renderer.getDbFields());
        return renderer.getDbFields().elementAt(index);
    }

    /**
     * This method returns the number of database fields which can be used in this report.<br>
     * The database fields means all columns of all tables used in this report.
     *
     * @return The number of database fields.
     */
    public int getDatabaseFieldsCount() {
        // A missing list counts as zero fields.
        return renderer.getDbFields() != null ? renderer.getDbFields().size() : 0;
    }

    /**
     * Removes the database field with the given index from the column list of its table.
     *
     * @param index The index of the database field which will be removed.
     * @throws ReportException If removing the column fails.
     * @throws RuntimeException {@link RDC#getEngine()}.{@link Engine#checkReport() checkReport()} failed
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to an database field is not
     *             possible in the current state
     */
    public void removeDatabaseField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        if (renderer.getDbFields() == null) {
            return;
        }
        checkBounds(index, renderer.getDbFields());
        // Database fields are removed through their table source column, not through the
        // field-array logic the other kinds use.
        remove(renderer.getDbFields(), index);
    }

    /**
     * Returns the field with the given reference name, for example "Table.Column" for a database field or
     * "@formula" for a formula field.
     *
     * @param name reference name of the field
     * @return the field or <code>null</code>
     */
    public Field getField(String name) {
        return getField(name, renderer);
    }

    /**
     * Returns a {@link DatabaseField database field} with the given reference name.<br>
     * Returns <code>null</code> if there is no such field with name '<code>refName</code>'.<br>
     * The following returns the field of the selected 'Customers' table with the name '<code>City</code>'
     *
     * <pre>
     * RDC rdc = new RDC(null);
     * rdc.load(&quot;reportname.rpt&quot;);
     * DatabaseField fld = rdc.getFields().getDatabaseField(&quot;Customers.City&quot;);
     * ...
     * </pre>
     *
     * @param refName - The reference name of the requested database field. Include the table name and the column name
     *            combined with a dot (.).
     * @return The field with the specified name is returned. If no field with that name was found, then the null value
     *         is returned.
     */
    public DatabaseField getDatabaseField(String refName) {
        if (renderer.getDbFields() == null) {
            return null;
        }
        return renderer.getDbFields().get(refName);
    }

    /**
     * Returns a {@link FormulaField formula field} with the given name.<br>
     * Returns <code>null</code> if there is no such field.<br>
     * The following returns the formula field with the name '<code>ReportTitle</code>'
     *
     * <pre>
     * RDC rdc = new RDC(null);
     * rdc.load(&quot;reportname.rpt&quot;);
     * FormulaField fld = rdc.getFields().getFormulaField(&quot;ReportTitle&quot;);
     * ...
     * </pre>
     *
     * @param name The name of the formula field, compared case insensitive.
     * @return The field with the given name or <code>null</code> if no such field exists.
     */
    public FormulaField getFormulaField(String name) {
        if (renderer.fmFields == null) {
            return null;
        }
        // A null slot ends the search, and later entries are not examined.
        for (int c = 0; c < renderer.fmFields.length; c++) {
            FormulaField field = renderer.fmFields[c];
            if (field == null) {
                return null;
            }

            // A null name never matches, since equalsIgnoreCase(null) is false.
            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns a {@link SummaryField summary field} with the given name.<br>
     * Returns <code>null</code> if there is no such field.<br>
     *
     * @param name The name of the summary field.
     * @return The summary field with the given name or <code>null</code> if no such field exists.
     * @see #addSummaryField(Field, int, String)
     * @see #getSummaryField(int)
     */
    public SummaryField getSummaryField(String name) {
        if (renderer.summaryFields == null) {
            return null;
        }
        for (int c = 0; c < renderer.summaryFields.length; c++) {
            SummaryField field = renderer.summaryFields[c];
            if (field == null) {
                return null;
            }

            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the group name field with the given name, or <code>null</code>
     */
    public GroupField getGroupNameField(String name) {
        if (renderer.grFields == null) {
            return null;
        }
        for (int c = 0; c < renderer.grFields.length; c++) {
            GroupField field;
            // An exception from one group field is logged and the search goes on with the next
            // entry.
            try {
                field = renderer.grFields[c];
                if (field == null) {
                    return null;
                }

                String s = field.getName();
                if (s == null || !s.equalsIgnoreCase(name)) {
                    continue;
                }
                return field;
            } catch (Exception ex) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("problems checking group name in Fields.getGroupNameField...");
                }
                BaseUtils.printStackTrace(ex);
            }

        }
        return null;
    }

    /**
     * Returns a {@link PromptField prompt field} with the given name.<br>
     * Returns <code>null</code> if there is no such field.<br>
     *
     * @param name The name of the prompt field, compared case insensitive.
     * @return The prompt with the given name or <code>null</code> if no such field exists.
     */
    public PromptField getPromptField(String name) {
        if (renderer.getPrompts() == null) {
            return null;
        }
        for (int c = 0; c < renderer.getPrompts().length; c++) {
            PromptField field = renderer.getPrompts()[c];
            if (field == null) {
                return null;
            }
            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns a {@link SQLField SQL field} with the given name.<br>
     * Returns <code>null</code> if there is no such field within the report.
     *
     * @param name The name of the SQL field, compared case insensitive.
     * @return The SQL field with the given name or <code>null</code> if no such field exists.
     */
    public SQLField getSQLExpressionField(String name) {
        if (renderer.sqlFields == null) {
            return null;
        }
        for (int c = 0; c < renderer.sqlFields.length; c++) {
            SQLField field = renderer.sqlFields[c];
            if (field == null) {
                return null;
            }
            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the formula field with the given index and in case of an invalid index a IndexOutOfBoundsException will
     * be thrown.
     *
     * @return The formula field
     * @throws IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the number of
     *             formula fields.
     */
    public FormulaField getFormulaField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        checkBounds(index, renderer.fmFields);
        return renderer.fmFields[index];
    }

    /**
     * This method returns the number of formula fields which can be used in this report.
     *
     * @return The number of formula fields.
     */
    public int getFormulaFieldsCount() {
        return renderer.fmFields != null ? renderer.fmFields.length : 0;
    }

    /**
     * Add a new formula to this report.<br>
     * This method will add the formula and the formula type to the formula field.
     *
     * @param refName Name of the field to create
     * @param formulaString the formula of this field
     * @param formulaType type of the formula, 0 or 3; a formula of type 3 is not added to the formula fields of the
     *            report
     * @return a instance of a FormulaField
     */
    public FormulaField addFormulaField(String refName, String formulaString, int formulaType) {
        // Type 0 needs a non-blank name. Type 3 may have a null or blank name, and every other
        // type is rejected.
        if (formulaType == 0
            && (refName == null || refName.trim().length() == 0)) {
            throw new IllegalArgumentException(Msg.getMsg(ErrorCode.EmptyFieldNameForbidden.name()));
        } else if (formulaType != 0 && formulaType != 3) {
            throw new IllegalArgumentException("Illegal type of formula: " + formulaType);
        }
        FormulaField fm = new FormulaField(renderer);
        fm.setFormulaType(formulaType);
        if (refName != null) {
            fm.setName(refName.trim());
        }
        fm.setFormula(formulaString);
        // -1 leaves the value type undetermined. That is the state updateFormulaFieldReferences
        // looks for when it recomputes other formulas.
        fm.valueType = -1;
        // A type 3 formula is created and announced but is not stored in fmFields, so only the
        // caller holds it.
        if (formulaType != 3) {
            renderer.fmFields = (FormulaField[]) Fields.add(renderer.fmFields, fm);
        }
        // The add event is sent before references are recomputed, and any event 2 for other
        // formulas follows it.
        initiateRefreshEvent(fm, 0);
        updateFormulaFieldReferences(fm);

        return fm;
    }

    /**
     * Latest added or changed FormulaField get references. To avoid the issue of wrong references in two or more
     * formulas the references of all other formula fields are recalculated.
     *
     * @param fm the latest added or changed FormulaField
     */
    private void updateFormulaFieldReferences(FormulaField fm) {
        // When switched off through setUpdateFormulaReferences, adds skip recomputing formula
        // references entirely.
        if (!updateFormulaReferences) {
            return;
        }
        if (renderer.fmFields != null) {
            for (FormulaField field : renderer.fmFields) {
                // Only other fields are recomputed here, and only those that have a parsed formula
                // tree and a value type still at -1.
                if (field != null && field != fm && field.getFormulaTree() != null
                    && field.valueType == -1) {
                    // Both counts are compared before and after recomputing, and event 2 is sent
                    // only if one of them changed. A change that leaves both counts equal sends no
                    // event.
                    int holderCount = field.getReferenceHolderCount();
                    int refCount = field.getReferencedObjectCount();
                    field.resetReferences();
                    field.setReferences();
                    if (holderCount != field.getReferenceHolderCount()
                        || refCount != field.getReferencedObjectCount()) {
                        initiateRefreshEvent(field, 2);
                    }
                }
            }
        }
        // The record selection formula is always recomputed, whatever its value type, and no event
        // is sent for it.
        FormulaField rsf = renderer.getRecordSelectionFormula();
        if (rsf != null) {
            rsf.resetReferences();
            rsf.setReferences();
        }
    }

    /**
     * Remove the specified formula's field from a report.<br>
     *
     * @param index of field to remove
     * @throws IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the number of
     *             formula fields.
     * @throws RuntimeException {@link RDC#getEngine()}.{@link Engine#checkReport() checkReport()} failed.
     */
    public void removeFormulaField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        if (renderer.fmFields == null) {
            return;
        }
        checkBounds(index, renderer.fmFields);
        FormulaField field = renderer.fmFields[index];
        // remove throws if the field has holders other than elements and joins, and then no event
        // is sent and variables are not touched.
        renderer.fmFields = (FormulaField[]) remove(renderer.fmFields, index);
        initiateRefreshEvent(field, 1);

        // Without references, the variable bookkeeping is skipped.
        if (renderer.references == null) {
            return;
        }
        clearVariableRefs(renderer.references.getGlobal(), field);
        clearVariableRefs(renderer.references.getShared(), field);
        clearVariableRefs(renderer.references.getStore(), field);
    }

    private void clearVariableRefs(Variables variables, FormulaField field) {
        // The removed field is taken out of every variable's formula list. A variable whose list
        // becomes empty is dropped through the iterator, so the map is not changed behind the
        // loop.
        Iterator<Variable> it = variables.values().iterator();
        while (it.hasNext()) {
            ArrayList<FormulaField> referenceFormulas = it.next().getFormulaFields();
            referenceFormulas.remove(field);
            if (referenceFormulas.size() == 0) {
                it.remove();
            }
        }
    }

    /**
     * Returns the prompt with the given index and in case of an invalid index a IndexOutOfBoundsException will be
     * thrown.<br>
     *
     * @return The prompt field
     * @throws IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the number of
     *             prompt fields.
     */
    public PromptField getPromptField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        checkBounds(index, renderer.getPrompts());
        return renderer.getPrompts()[index];
    }

    /**
     * This method returns the number of prompt fields which can be used in this report.
     *
     * @return The number of prompt fields.
     */
    public int getPromptFieldsCount() {
        return renderer.getPrompts() != null ? renderer.getPrompts().length : 0;
    }

    /**
     * This method moves a prompt field within the vector of all prompt in the report at the current moment.<br>
     * The correct cursor position will not be updated.<br>
     * This method is only for internal use and can be changed in the future.<br>
     *
     * @param source The source index of the field.
     * @param dest The destination index of the field.
     */
    public void movePromptField(int source, int dest) throws ReportException {
        moveField(source, dest, renderer.getPrompts());
    }

    /**
     * This method implements the push behavior of the moveXXXField methods.
     * <p>
     * The fields between both indexes are shifted by one with System.arraycopy() and the moved field is placed at the
     * destination index.
     * </p>
     *
     * @param indexSrc The source index of the field.
     * @param indexDest The destination index of the field.
     * @param arr The array with all fields in the report.
     */
    private void moveField(int indexSrc, int indexDest, Field[] arr) throws ReportException {
        // Equal indexes return before checkReport and the bounds checks, so an equal pair is
        // accepted even when it is out of range.
        if (indexSrc == indexDest) {
            return;
        }
        renderer.getEngine().checkReport();
        checkBounds(indexSrc, arr);
        checkBounds(indexDest, arr);

        Field sourceField = arr[indexSrc];
        // Moves the field in place and shifts the fields in between by one. Example with
        // [A,B,C,D,E]: moving 1 to 4 copies C,D,E from index 2 to index 1, then stores B at 4,
        // giving [A,C,D,E,B]. Moving 4 to 1 copies B,C,D from index 1 to index 2, then stores E at
        // 1, giving [A,E,B,C,D]. System.arraycopy handles the overlap correctly.
        System.arraycopy(arr, Math.min(indexSrc + 1, indexDest), arr, Math.min(indexSrc, indexDest + 1),
                         Math.abs(indexSrc - indexDest));
        arr[indexDest] = sourceField;
        initiateRefreshEvent(sourceField, 3);
    }

    /**
     * Adds a new prompt field.<br>
     *
     * @param promptName The name of the new prompt field.
     * @param promptText The prompt text shown to the users.
     * @param valueType The data type of this prompt field.<br>
     *            See {@link DataTypes} for all datatypes which can be applied to this prompt field.
     * @return The prompt field
     * @throws ReportException If something went wrong. In most cases the prompt name is a duplicate.
     */
    public PromptField addPromptField(String promptName, String promptText, int valueType) throws ReportException {
        PromptField prompt = new PromptField(renderer);
        // A null name throws NullPointerException. Duplicate names are not checked here.
        prompt.setName(promptName.trim());
        prompt.promptText = promptText;
        prompt.setValueType(valueType);
        renderer.setPrompts((PromptField[]) add(renderer.getPrompts(), prompt));
        // Passing null leaves out no formula by identity, so every formula with an undetermined
        // type is recomputed.
        updateFormulaFieldReferences(null);
        initiateRefreshEvent(prompt, 0);
        return prompt;
    }

    /**
     * Removes a prompt field from this report.
     *
     * @param index The index of the prompt field.
     * @see #addPromptField(String, String, int)
     * @throws ReportException If this prompt field is in use or is a parameter of a stored procedure.
     * @throws RuntimeException If {@link RDC#getEngine()}.{@link Engine#checkReport() checkReport()} failed
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to an prompt field is not
     *             possible in the current state
     */
    public void removePromptField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        if (renderer.getPrompts() == null) {
            return;
        }
        checkBounds(index, renderer.getPrompts());
        PromptField field = renderer.getPrompts()[index];

        // check if prompt field is parameter of stored procedure
        if (field.isParameterOfStoredProcedure()) {
            // A stored procedure parameter cannot be removed at all.
            Object[] args = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.CantDeletePromptField, args);
        }

        ReferenceHolder[] values = field.getReferenceHolders();

        // Prompts that cascade from this prompt get a plain FieldValueProvider with the same
        // values, descriptions and sort type, so they no longer point at it. This happens before
        // remove() checks the remaining holders.
        for (int i = 0; i < values.length; ++i) {
            Object o = values[i];
            if (!(o instanceof PromptField)) {
                continue;
            }
            PromptField rf = (PromptField) o;
            DynamicValueProvider provider = rf.getDefaultValueProvider();
            if (!(provider instanceof CascadingValueProvider)) {
                continue;
            }
            CascadingValueProvider cascadingValueProvider = (CascadingValueProvider) provider;
            if (!cascadingValueProvider.getParent().equals(field)) {
                continue;
            }
            rf.setDefaultValueProvider( new FieldValueProvider(cascadingValueProvider.getValues(),
                                 cascadingValueProvider.getDescriptions(), cascadingValueProvider.getSortType()));
        }

        renderer.setPrompts((PromptField[]) remove(renderer.getPrompts(), index));
        initiateRefreshEvent(field, 1);
    }

    /**
     * Returns the group name field with the given zero-based index.
     */
    public GroupField getGroupNameField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        checkBounds(index, renderer.grFields);
        return renderer.grFields[index];
    }

    /**
     * Returns the number of group name fields in this report.
     */
    public int getGroupNameFieldsCount() {
        return renderer.grFields != null ? renderer.grFields.length : 0;
    }

    /**
     * Returns the summary field with the given index. If the index is not within the bounds then a
     * IndexOutOfBoundsException will be thrown.
     *
     * @param index - The index of the field which is requested.
     * @return The requested summary field.
     * @see #getSummaryFieldsCount()
     * @see #addSummaryField(Field, int, String)
     * @see #getSummaryField(String)
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to an summary field is not
     *             possible in the current state
     */
    public SummaryField getSummaryField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        checkBounds(index, renderer.summaryFields);
        return renderer.summaryFields[index];
    }

    /**
     * This method returns the number of summary fields which can be used in this report.
     *
     * @return The number of summary fields.
     */
    public int getSummaryFieldsCount() {
        return renderer.summaryFields != null ? renderer.summaryFields.length : 0;
    }

    /**
     * Adds one summary field.
     *
     * @param field - The field which will be summarized.
     * @param summaryFunction - The defined number for the used summary function, from 0 to 20.
     * @param fieldRefName The referencename of the field which will be added.
     * @return The summary field which was added by this method.
     * @throws ReportException If something went wrong. For example the summary operation is out of range.
     * @see #addSummaryField(Field, Field, int, String) To add a second field.
     */
    public SummaryField addSummaryField(Field field, int summaryFunction, String fieldRefName) throws ReportException {
        SummaryField summary = new SummaryField(renderer);
        summary.setName(fieldRefName.trim());
        summary.setField(field);
        summary.setSummaryFieldType(0);
        summary.summaryType = 1;

        // The range check comes before the field is stored, so an invalid function leaves the
        // report unchanged.
        if (summaryFunction < 0 || summaryFunction > 20) {
            Object[] args2 = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.wrongSummaryType, args2);
        }
        summary.operation = summaryFunction;
        renderer.summaryFields = (SummaryField[]) add(renderer.summaryFields, summary);
        initiateRefreshEvent(summary, 0);
        updateFormulaFieldReferences(null);
        return summary;
    }

    /**
     * Adds one summary field with a second field.
     *
     * @see #addSummaryField(Field, int, String)
     */
    public SummaryField addSummaryField(Field field, Field secondField, int summaryFunction, String fieldRefName)
        throws ReportException {
        // The second field is set after the summary was added and announced, so listeners see it
        // without the second field.
        SummaryField summary = addSummaryField(field, summaryFunction, fieldRefName);
        summary.setField2nd(secondField);
        return summary;
    }

    /**
     * Removes a summary field.
     *
     * @param index - The index in the vector for all summary fields of the field which should removed.
     * @see #addSummaryField(Field, int, String)
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to an summary field is not
     *             possible in the current state
     */
    public void removeSummaryField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        if (renderer.summaryFields == null) {
            return;
        }
        checkBounds(index, renderer.summaryFields);
        SummaryField field = renderer.summaryFields[index];
        renderer.summaryFields = (SummaryField[]) remove(renderer.summaryFields, index);
        initiateRefreshEvent(field, 1);
    }

    /**
     * Return the special field.
     *
     * @param index The type of the special field. Indexes below the length of
     *            <code>RDC.SPECIAL_FIELD_OPERATION_ID</code> are mapped through that array.
     * @return The {@link SpecialField instance} of the special field.
     * @see #getSpecialFieldsCount()
     */
    public SpecialField getSpecialField(int index) {
        // Indexes below the length of the mapping table are translated through
        // SPECIAL_FIELD_OPERATION_ID. Larger ones index spFields directly after an explicit check.
        // A negative index fails on the mapping table.
        if (index >= RDC.SPECIAL_FIELD_OPERATION_ID.length) {
            if (index >= renderer.spFields.length) {
                throw new IndexOutOfBoundsException("Arrayindex out of Bounds:" + index);
            }
            return renderer.spFields[index];
        }
        return renderer.spFields[RDC.SPECIAL_FIELD_OPERATION_ID[index]];
    }

    /**
     * Returns the number of special fields used in this report.
     *
     * @return The number of special fields.
     * @see #getSpecialField(int)
     */
    public int getSpecialFieldsCount() {
        if (renderer.spFields == null) {
            return 0;
        }
        return renderer.spFields.length;
    }

    /**
     * Returns the SQL field with the given index and in case of an invalid index a IndexOutOfBoundsException will be
     * thrown.
     *
     * @return The SQL field.
     * @throws IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the number of SQL
     *             fields.
     * @see #addSQLField(String, String)
     * @see #getSQLExpressionFieldsCount()
     */
    public SQLField getSQLExpressionField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        checkBounds(index, renderer.sqlFields);
        return renderer.sqlFields[index];
    }

    /**
     * This method returns the number of SQL fields which can be used in this report.
     *
     * @return The number of SQL fields.
     * @see #addSQLField(String, String)
     * @see #getSQLExpressionField(int)
     */
    public int getSQLExpressionFieldsCount() {
        if (renderer.sqlFields == null) {
            return 0;
        }
        return renderer.sqlFields.length;
    }

    /**
     * Creates a new SQL field. This method only adds a new SQL field to a report with only one datasource and no sql
     * tables. The value type of the field is left undefined.
     *
     * @param fieldName The name of the new SQL field.
     * @param sqlCommand The SQL expression of the field.
     * @throws ReportException If the SQL expression is illegal.<br>
     *             In addition the ReportException is thrown if there is not exactly one datasource or the datasource
     *             does not allow SQL fields.
     * @see #onlyTablesAndOneConnection()
     */
    public SQLField addSQLField(String fieldName, String sqlCommand) throws ReportException {
        if (!onlyTablesAndOneConnection()) {
            Object[] args = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.noNewSQLs, args);
        }
        // Datasource 0 is the only one, since onlyTablesAndOneConnection returned true.
        return addSQLField(fieldName, -1, sqlCommand, renderer.getDbTables().getDatasource(0));
    }

    /**
     * Creates a new SQL field.
     *
     * @param fieldName The name of the new SQL field.
     * @param returnType The return data type of the new SQL field, or -1 if it is undefined. With an undefined type
     *            the expression is checked, otherwise it is set without checking.
     * @param sqlCommand The SQL expression of the field.
     * @param ds The datasource of the field.
     * @throws ReportException If the SQL expression is not allowed or the datasource does not allow SQL fields.
     * @see #onlyTablesAndOneConnection() before adding a new SQL field
     */
    public SQLField addSQLField(String fieldName, int returnType, String sqlCommand, Datasource ds)
        throws ReportException {
        if (!checkDatasourceForSQLField(ds)) {
            Object[] args = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.noNewSQLs2, args);
        }

        SQLField field = new SQLField(renderer, ds);
        // The value type is set first, because the returnType decides below whether the expression
        // is checked.
        field.setValueType(returnType); // sets first a new type
        field.expression = sqlCommand; // sets a new expression (field)
        field.setName(fieldName.trim()); // sets a new name (field)

        renderer.sqlFields = (SQLField[]) add(renderer.sqlFields, field);

        if (sqlCommand != null) {
            // -1 means an undetermined type, and only then is the expression checked. With a given
            // type it is set without checking.
            if (returnType == -1) {
                field.setSQLExpression(sqlCommand);
            } else {
                field.setSQLExpressionWithoutChecking(sqlCommand);
            }
        }

        initiateRefreshEvent(field, 0);
        updateFormulaFieldReferences(null);
        return field;
    }

    /**
     * Removes a SQL field from this report.<br>
     *
     * @param index - Index of the field to be removed.
     * @throws RuntimeException If {@link RDC#getEngine()}.{@link Engine#checkReport() checkReport()} failed
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to an report field is not
     *             possible in the current state
     */
    public void removeSQLField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        if (renderer.sqlFields == null) {
            return;
        }
        checkBounds(index, renderer.sqlFields);
        SQLField field = renderer.sqlFields[index];
        renderer.sqlFields = (SQLField[]) remove(renderer.sqlFields, index);
        initiateRefreshEvent(field, 1);
    }

    /**
     * Returns a {@link SortField sort field} with the given name.<br>
     * Returns <code>null</code> if there is no such field.
     *
     * @param name The name of the sort field, compared case insensitive.
     * @return The sort field with the given name or <code>null</code> if no such field exists.
     */
    public SortField getSortField(String name) {
        if (renderer.sorts == null) {
            return null;
        }
        for (int c = 0; c < renderer.sorts.length; c++) {
            SortField field = renderer.sorts[c];
            if (field == null) {
                return null;
            }
            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the SortField with the given index and in case of an invalid index a IndexOutOfBoundsException will be
     * thrown.
     *
     * @return The sort field, or <code>null</code> if there are no sort fields.
     * @throws IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the number of sort
     *             fields.
     */
    public SortField getSortField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        // Unlike the other indexed getters, a null sort array gives null instead of an exception.
        // checkBounds never returns false.
        if (renderer.sorts == null || !checkBounds(index, renderer.sorts)) {
            return null;
        }
        return renderer.sorts[index];
    }

    /**
     * This method returns the number of sort fields.
     *
     * @return The number of sort fields.
     */
    public int getSortFieldsCount() {
        int ret = 0;
        if (renderer.sorts != null) {
            ret = renderer.sorts.length;
        }
        return ret;
    }

    /**
     * Add a new sort field.<br>
     * For example it is possible to sort the employees list of names in increasing order and the district name in
     * increasing order as well.
     *
     * @param reference The reference name of the field to be add to the sort criteria.
     * @param order The order of this sort entry, 0 for ascending or 1 for descending.
     * @return the newly add <code>SortField</code>
     * @throws RuntimeException If {@link RDC#getEngine()}.{@link Engine#checkReport() checkReport()} failed
     * @throws IllegalArgumentException If the specified field does not exist in this report.
     */
    public SortField addSortField(String reference, int order) throws ReportException {
        return addSortField(renderer.getFieldByRefName(true, reference), order);
    }

    /**
     * Add a new sort field which refers to the given field.
     *
     * @param field Field that the sort criteria will refer to.
     * @param order The order of this sort entry, 0 for ascending or 1 for descending.
     * @see #addSortField(String, int)
     * @return the newly add <code>SortField</code>
     * @throws IllegalArgumentException If the specified field is <code>null</code>.
     * @throws ReportException An error occurred (e.g. summary field to sort or wrong order)
     */
    public SortField addSortField(Field field, int order) throws ReportException {
        if (field == null) {
            throw new IllegalArgumentException("Fields.addSortField null is not a valid field");
        }

        // The group is the field's own group or, failing that, the area pair whose group field is
        // this field.
        Group group = field.getGroup();
        if (group == null) {
            int count = renderer.getAreaPairs().length;
            for (int i = 0; i < count; i++) {
                if (renderer.getAreaPairs()[i].getField() != null && renderer.getAreaPairs()[i].getField() == field) {
                    group = renderer.getAreaPairs()[i];
                    break;
                }
            }
        }
        // A field that already drives a group of type 0 cannot also be a sort field.
        if (group != null && group.getGroupType() == 0) {
            Object[] args2 = {field.getName(), field.getTypeAsString()};
            throw ReportExceptionFactory.createReportException(ErrorCode.groupAlreadyExists, args2);
        }
        // A field that references a summary field cannot be sorted on.
        if (field instanceof ReferenceHolder
            && Utils.hasObjectReferencesOfType((ReferenceHolder) field, SummaryField.class, false)) {
            Object[] args2 = {field.getName()};
            throw ReportExceptionFactory.createReportException(ErrorCode.summaryInSortField, args2);
        }

        SortField sort = new SortField(renderer);
        sort.setName(field.getRefName());

        // The order is checked after the other checks, and all of them run before anything is
        // stored, so a failure leaves the report unchanged.
        if (order != 0 && order != 1) {
            throw ReportExceptionFactory.createReportException(ErrorCode.wrongParamType);
        }
        sort.operation = order;

        renderer.sorts = (SortField[]) add(renderer.sorts, sort);
        initiateRefreshEvent(sort, 0);
        return sort;
    }

    /**
     * Add a new sort field which refers to the given field.
     *
     * @param field Field that the sort criteria will refer to.
     * @param direction Formula field which gives the sort direction.
     * @see #addSortField(String, int)
     * @return the newly add <code>SortField</code>
     * @throws IllegalArgumentException If the specified field is <code>null</code>.
     * @throws ReportException An error occurred (e.g. summary field to sort)
     */
    public SortField addSortField(Field field, FormulaField direction) throws ReportException {
        // The added sort starts with order 0. The direction formula is set after the add event has
        // gone out.
        SortField sort = addSortField(field, 0);
        sort.setSortDirectionFormula(direction);
        return sort;
    }

    /**
     * Remove a sort field. Use this method to remove a previously added sort field from the array of all sort fields.
     *
     * @param index Select the index of the deleted sort field.
     * @see #getSortField(int)
     * @see #addSortField(String, int)
     * @throws RuntimeException If {@link RDC#getEngine()}.{@link Engine#checkReport() checkReport()} failed
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to an report field is not
     *             possible in the current state
     */
    public void removeSortField(int index) throws ReportException {
        renderer.getEngine().checkReport();
        if (renderer.sorts == null) {
            return;
        }
        checkBounds(index, renderer.sorts);
        SortField field = renderer.sorts[index];
        renderer.sorts = (SortField[]) remove(renderer.sorts, index);
        initiateRefreshEvent(field, 1);
    }

    /**
     * Move a previously added sort field within the array of all sort fields.
     *
     * @param source Source index of the field.
     * @param dest Destination index of the field.
     * @see #getSortField(int)
     * @throws RuntimeException If {@link RDC#getEngine()}.{@link Engine#checkReport() checkReport()} failed
     * @throws IndexOutOfBoundsException If one of the indexes is negative or an access to an report field is not
     *             possible in the current state
     */
    public void moveSortField(int source, int dest) throws IndexOutOfBoundsException, ReportException {
        moveField(source, dest, renderer.sorts);
    }

    /**
     * Adds a Field to a array.
     *
     * @return The array + the new field object.
     */
    final static Field[] add(Field er[], Field newObject) {
        // The new array comes from newObject.newFields, so its runtime type matches the field's
        // class. This is what lets callers cast the result to FormulaField[], SummaryField[] and
        // the like. Every call returns a new array one longer than er, with newObject last.
        int c = 0;
        if (er != null) {
            c = er.length;
        }
        Field[] ret = newObject.newFields(c + 1);
        // A length of 1 means er was null or empty, so the copy is skipped and er is never
        // dereferenced.
        if (ret.length == 1) {
            ret[0] = newObject;
            return ret;
        }
        System.arraycopy(er, 0, ret, 0, c);
        ret[ret.length - 1] = newObject;

        return ret;
    }

    /**
     * Shows whether a field can be deleted.<br>
     * This method returns <code>true</code> if this field is only referenced by these types of objects:
     *
     * <ol>
     * <li>Any instanceof of the {@link Element} class
     * <li>Any instanceof of the {@link Join} class
     * </ol>
     *
     * @param f to check
     * @return <code>true</code> if the field can be removed, otherwise <code>false</code>
     */
    private static boolean isFieldRemoveable(Field f) {
        ReferenceHolder[] values = f.getReferenceHolders();
        for (int i = 0; i < values.length; ++i) {
            if (!(values[i] instanceof Element) && !(values[i] instanceof Join)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the given field from every ReferenceHolder which holds the field. If the ReferenceHolder is an instance
     * of <code>Element</code> then the Element will be removed itself.
     *
     * @param f The Field to delete
     */
    private static void removeAndResetReferences(Field f) {
        // The field drops its own references first. After that, every holder drops its references,
        // and each holding Element is taken out of its parent section, which is expected to be a
        // Section.
        if (f instanceof ReferenceHolder) {
            ((ReferenceHolder) f).resetReferences();
        }
        ReferenceHolder[] values = f.getReferenceHolders();
        for (int i = 0; i < values.length; ++i) {
            values[i].resetReferences();
            if (values[i] instanceof Element) {
                Element elem = (Element) values[i];
                Section section = (Section) elem.getParent();
                // The element is removed only if the section still contains it, so an element
                // holding the field twice is not removed twice.
                if (section.contains(elem)) {
                    section.remove(elem);
                }
            }
        }
    }

    /**
     * Removes a index-element out of a field-array.
     *
     * @return The new array or <code>null</code>, if the given array was <code>null</code>.
     * @throws ReportException If the field is referenced by anything other than an Element or a Join.
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to the given field is not
     *             possible in the current state
     */
    private final Field[] remove(Field er[], int index) throws ReportException {
        if (er == null) {
            return null;
        }
        checkBounds(index, er);
        Field field = er[index];
        BaseUtils.info(Msg.getMsg("removing", er[index].paramString()));

        // The array is replaced only when every holder is an Element or a Join. Otherwise the
        // array is left unchanged and cantRemove is thrown.
        if (isFieldRemoveable(er[index])) {
            removeAndResetReferences(er[index]);
            // The shorter array is typed through the removed field's newFields, which keeps the
            // casts at call sites valid. Example: length 5 and index 2 copies er[0..1] and then
            // er[3..4] into ret[2..3], since ret.length - index is 2.
            Field[] ret = er[index].newFields(er.length - 1);
            System.arraycopy(er, 0, ret, 0, index);
            System.arraycopy(er, index + 1, ret, index, ret.length - index);
            return ret;
        }
        StringBuilder location = new StringBuilder();
        // The error names only the first holder. The list is not empty here, because
        // isFieldRemoveable returned false.
        ReferenceHolder holder = field.getReferenceHolders()[0];
        if (holder instanceof Field) {
            location.append(((Field) holder).getName());
        } else if (holder instanceof ReportComponent) {
            location.append(((ReportComponent) holder).paramString());
        } else {
            location.append(holder);
        }
        Object[] args = new Object[]{field.getName(), location};
        throw ReportExceptionFactory.createReportException(ErrorCode.cantRemove, args);
    }

    /**
     * Removes the column of the database field with the given index from its table source.
     *
     * @throws ReportException If removing the column fails.
     * @throws IndexOutOfBoundsException If <code>index</code> is negative or an access to an report field is not
     *             possible in the current state
     */
    private final void remove(DatabaseFieldList dbFields, int index) throws ReportException {
        if (dbFields == null) {
            return;
        }
        checkBounds(index, dbFields);
        DatabaseField field = dbFields.elementAt(index);
        // The field list itself is not edited here. The column is removed from the field's table
        // source by its short name.
        field.tableSource.removeColumn(field.getShortName());
    }

    /*
     * methods for the renderer
     */

    /**
     * Return a SummaryField if it exist.
     *
     * @param operation sum, min, etc.
     * @param fName name of field1
     * @param f2name name of field2
     * @param gName name of the field of the group
     * @param nth Nth value displayed on list the value
     * @param sectionType the section in which the group will be printed
     */
    public SummaryField sumFieldExists(int operation, String fName, String f2name, String gName, int nth,
                                       int sectionType) {
        if (renderer.summaryFields == null) {
            return null;
        }
        for (int c = 0; c < renderer.summaryFields.length; c++) {
            SummaryField s = renderer.summaryFields[c];
            // A summary matches on operation, nth value and first field name ignoring case. Second
            // field names must either both be null or be equal ignoring case.
            if (s != null && s.getField() != null && s.operation == operation && s.summaryNth == nth
                && s.getField().name.equalsIgnoreCase(fName) && ((s.field2nd != null && f2name != null) ? s.field2nd.name
                    .equalsIgnoreCase(f2name) : ((s.field2nd == null) && (f2name == null)))) {
                // Without gName, only summaries with no group match.
                if ((gName == null) && (s.getGroup() == null)) {
                    return s;
                }
                // With gName, the group's field name and the section where the group is printed
                // must both match. A summary with no group never matches a given gName.
                if ((gName != null) && (renderer.summaryFields[c].getGroup() != null)) {
                    if (s.getGroup().getField() != null && s.getGroup().getField().name.equalsIgnoreCase(gName)
                        && s.getGroup().getSectionWillBePrinted() == sectionType) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /**
     * this method is used to link the groups which are defined later in the report
     */
    void linkWhenFinish() {
        // Null arrays are replaced by empty ones so that later code can read their length.
        // linkGroupWhenFinish and redLines must be set before this call.
        if (renderer.fmFields == null) { // if there is no formular, initialize a array with length 0
            renderer.fmFields = new FormulaField[0];
        }

        if (renderer.summaryFields == null) {
            renderer.summaryFields = new SummaryField[0];
        }

        if (renderer.grFields == null) {
            renderer.grFields = new GroupField[0];
        }

        if (renderer.getPrompts() == null) {
            renderer.setPrompts(new PromptField[0]);
        }

        if (renderer.sqlFields == null) {
            renderer.sqlFields = new SQLField[0];
        }

        for (int c = 0; c < linkGroupWhenFinish.size(); c++) {
            GroupField grf = (GroupField) linkGroupWhenFinish.elementAt(c);

            // A negative group number marks an entry that is already linked or has no group to
            // link, so it is skipped.
            if (grf.getGroupNumber() < 0) {
                continue;
            }

            if (grf.getGroup() == null) {
                // Each area pair that has a group field counts the group number down by one, and
                // the pair where the value before decrementing is 0 is linked. Example: number 2
                // links the third such pair and leaves -1. Pairs without a field are not counted.
                // The number always ends negative, whether or not a pair matched, so a later pass
                // skips the entry at the check above.
                for (int ii = 0; ii < renderer.getAreaPairs().length; ii++) {
                    Group gr = renderer.getAreaPairs()[ii];
                    if (gr.getField() != null) {
                        int n = grf.getGroupNumber();
                        grf.setGroupNumber(n - 1);
                        if (n == 0) { // found the right group
                            grf.setGroup(gr);

                            // Type 12 is the group name field type, the same code
                            // checkIfNameExists maps to grFields.
                            if (grf.type == 12) {
                                gr.groupName = grf;
                            }
                            break;
                        }
                    }
                }
            } else {
                Group gr = grf.getGroup();
                // A group field that is already linked becomes the group name only for group type
                // 2.
                if (gr.getGroupType() == 2) {
                    gr.groupName = grf;
                }
            }

        }
        //now, find all summary-fields, which are on a group
        Utils.setSummaryGroups(renderer);

        /*
         * now for every line which is connected with the start-paragraph function
         */
        for (int c = 0; c < redLines.size(); c++) {
            AbstractLineElement rl = (AbstractLineElement) redLines.elementAt(c);

            int index = rl.sectionIdx;

            // -1 means the line has no end section to resolve.
            if (index == -1) {
                continue;
            }
            // else, find the section with this index
            for (int ii = 0; ii < renderer.getAreaPairs().length; ii++) {
                if (renderer.getAreaPairs()[ii].headerLink.sections != null) {
                    // There is no break, so a later section with the same index overrides an
                    // earlier match, and footer sections are checked after header sections.
                    for (int y = 0; y < renderer.getAreaPairs()[ii].headerLink.sections.length; y++) {
                        if (renderer.getAreaPairs()[ii].headerLink.sections[y].getSecIdx() == index) {
                            rl.setEndSection(renderer.getAreaPairs()[ii].headerLink.sections[y]);
                        }
                    }
                }

                //it is possible, that a section not loaded yet
                if (renderer.getAreaPairs()[ii].footerLink != null) {
                    for (int y = 0; y < renderer.getAreaPairs()[ii].footerLink.sections.length; y++) {
                        if (renderer.getAreaPairs()[ii].footerLink.sections[y].getSecIdx() == index) {
                            rl.setEndSection(renderer.getAreaPairs()[ii].footerLink.sections[y]);
                        }
                    }
                }
            }
        }

    }

    /**
     * save the fields which could be used in formulas
     *
     * @param pw the target stream
     * @param e the engine
     * @param y the indentation
     * @param allFields the fields to save, nothing is written if <code>null</code>
     * @param name the name of the enclosing element
     */
    static void saveFieldXML2(PrintWriter pw, Engine e, int y, Field[] allFields, String name) throws ReportException {

        final String indent = BaseUtils.getIndent(y);

        // A null array writes nothing, not even an empty element.
        if (allFields != null) {
            pw.print(indent + "<" + name + ">\n");

            // automatically generated summary fields are not saved
            ArrayList fields = e.renderer.getFormula().getAutomaticallyGeneratedSummaryFields();
            // Automatically generated summary fields are left out of the output.
            for (int c = 0; c < allFields.length; c++) {
                if (!fields.contains(allFields[c])) {
                    allFields[c].saveXML2(pw, y + 1);
                }
            }

            pw.print(indent + "<" + "/" + name + ">\n");
        }

    }

    /**
     * Save all fields in the formulas-section
     *
     * @throws ReportException
     */
    static final void saveXML2(PrintWriter pw, Engine e, int y) throws ReportException {

        final String indent = BaseUtils.getIndent(y);

        FieldList temp = new FieldList();

        // Saving rewrites the live formula array, not just the output. Type 0 is kept. Types 1 and
        // 2 are kept but switched to type 0, except the current record or group selection formula,
        // which is left out. Type 3 is dropped. Any other type becomes 0.
        if (e.renderer.fmFields != null) {
            FormulaField[] fields = e.renderer.fmFields;

            for (int c = 0; c < fields.length; c++) {
                FormulaField field = fields[c];

                switch (field.formulaType) {
                    case 0:
                        temp.addElement(field);
                        break;
                    case 1:
                        if (field != e.renderer.getRecordSelectionFormula()) {
                            field.formulaType = 0;
                            temp.addElement(field);
                        }
                        break;
                    case 2:
                        if (field != e.renderer.getGroupSelection()) {
                            field.formulaType = 0;
                            temp.addElement(field);
                        }
                        break;
                    case 3:
                        break;
                    default:
                        field.formulaType = 0;
                        temp.addElement(field);
                }
            }
        }

        // From here on fmFields is never null, even when there were no formula fields.
        e.renderer.fmFields = new FormulaField[temp.size()];
        temp.toArray(e.renderer.fmFields);

        saveFieldXML2(pw, e, y, e.renderer.fmFields, FM_FIELDS_SYMBOL);

        // Prompts are reordered in the renderer itself before writing, so that a parent prompt is
        // written before the prompts that cascade from it.
        sortPromptsIfNecessary( e.renderer );

        saveFieldXML2(pw, e, y, e.renderer.getPrompts(),
                              PROMPT_FIELDS_SYMBOL);
        saveFieldXML2(pw, e, y, e.renderer.sqlFields, SQL_FIELDS_SYMBOL);

        // write an empty SQLFields element if there are no SQL fields
        if (e.renderer.sqlFields == null) {
            // The SQLFields element is written even when there are no SQL fields.
            pw.print(indent + "<" + SQL_FIELDS_SYMBOL + ">");
            pw.print(indent + "<" + "/" + SQL_FIELDS_SYMBOL + ">");
        }

        saveFieldXML2(pw, e, y, e.renderer.summaryFields, SUM_FIELDS_SYMBOL);
        saveFieldXML2(pw, e, y, e.renderer.sorts, SORT_FIELDS_SYMBOL);
        // The UserFunctions element is written whenever the renderer has a Fields object, even
        // with no functions.
        saveUserFunctions(pw, e.renderer.getFields(), y);

        if (e.renderer.grFields != null) {
            //save only groups with a real groupname

            int len = e.renderer.grFields.length;
            for (int c = 0; c < e.renderer.grFields.length; c++) {
                if (e.renderer.grFields[c].groupNumberType > 0) {
                    len--;
                }
            }

            pw.print(indent + "<" + GN_FIELDS_SYMBOL + ">" + "\n");
            for (int c = 0; c < e.renderer.grFields.length; c++) {
                // Group fields with groupNumberType above 0 are not saved.
                if (e.renderer.grFields[c].groupNumberType <= 0) {
                    // A group field that fails with IllegalArgumentException is logged and
                    // skipped, and the rest are still written.
                    try {
                        e.renderer.grFields[c].saveXML2(pw, y + 1);
                    } catch (IllegalArgumentException ex) {
                        BaseUtils.warning("issues saving group field " + e.renderer.grFields[c].name + "...");
                        BaseUtils.printStackTrace(ex);
                    }
                }
            }

            pw.print(indent + "<" + "/" + GN_FIELDS_SYMBOL + ">" + "\n");
        }
    }

    /**
     * Writes user defined function to the stream.
     *
     * @param pw the target stream
     * @param fields the {@link Fields} with user functions
     * @param y the indentation
     */
    private static void saveUserFunctions(PrintWriter pw, Fields fields, int y) {
        String indent = BaseUtils.getIndent(y);
        if (fields != null) {
            pw.print(indent + "<" + USER_FUNCTIONS_SYMBOL + ">" + "\n");
            for (int i = 0; i < fields.getFunctionsCount(); i++) {
                saveUserFunction(fields.getFunction(i), y + 1, pw);
            }
            pw.print(indent + "<" + "/" + USER_FUNCTIONS_SYMBOL + ">" + "\n");
        }
    }

    private static void saveUserFunction(UserFunction function, int indent, PrintWriter pw) {
        String ind = BaseUtils.getIndent(indent);
        // The attributes are written one indent level deeper than the Field tag.
        indent++;
        StringBuilder sb = new StringBuilder();
        pw.print(ind + "<" + "Field" + CoderXML.printParameter("type",
                                                               "UserFunction")
                 + CoderXML.printParameter("valueType", CoderXML.printInteger(function.getValueType())) + ">"
                 + "\n");

        // Name and description are optional. The syntax and the formula text are always written.
        if (function.getName() != null) {
            CoderXML.printAttributeXML2(sb, indent, UserFunctionImpl.FunctionAttributes.Name.name(), function.getName());
        }
        if (function.getDescription() != null) {
            CoderXML.printAttributeXML2(sb, indent, UserFunctionImpl.FunctionAttributes.Description.name(),
                                        function.getDescription());
        }
        CoderXML.printAttributeXML2(sb, indent, UserFunctionImpl.FunctionAttributes.BasicSyntax.name(), CoderXML
                .printInteger(function.getSyntax()));

        sb.append(BaseUtils.getIndent(indent));
        sb.append(CoderXML.printTextData(function.getFormula()));
        sb.append('\n');
        pw.write(sb.toString());

        pw.print(ind + "<" + "/" + "Field" + ">" + "\n");
    }

    /**
     * Reorders the prompts so that every prompt with a cascading value provider comes after its parent prompt.
     */
    private static void sortPromptsIfNecessary(RendererBase renderer) {
        FieldList fl = new FieldList();
        fl.addAll(renderer.getPrompts());

        boolean moved = false;
        do {
            moved = false;
            for (int i = 0; i < fl.size(); ++i) {
                PromptField pf = (PromptField) fl.elementAt(i);
                DynamicValueProvider provider = pf.getDefaultValueProvider();
                if (!(provider instanceof CascadingValueProvider)) {
                    continue;
                }
                CascadingValueProvider childValueProvider = (CascadingValueProvider) provider;
                int index = fl.indexOf(childValueProvider.getParent());
                // A child that stands before its parent is removed and reinserted at the parent's
                // old index, which puts it right after the parent, and the scan starts again.
                // Example: [C,P] with P as C's parent becomes [P,C]. A parent that is not in the
                // list gives -1 and causes no move.
                if (index > i) {
                    fl.removeElementAt(i);
                    fl.insertElementAt(pf, index);
                    moved = true;
                    break;
                }
            }
        } while (moved);

        renderer.setPrompts((PromptField[]) fl.toArray(renderer.getPrompts()));
    }

    /**
     * Name comparison is delegated to each field's checkNameExists. An unknown type code throws an
     * invalid-argument exception.
     */
    public boolean checkIfNameExists(int fieldType, String name) {
        Field[] fields = null;
        switch (fieldType) {
            case 11:
                fields = renderer.summaryFields;
                break;
            case 12:
                fields = renderer.grFields;
                break;
            case 13:
                fields = renderer.fmFields;
                break;
            case 15:
                fields = renderer.sorts;
                break;
            case 10:
                fields = renderer.spFields;
                break;
            case 16:
                fields = renderer.getPrompts();
                break;
            case 17:
                fields = renderer.sqlFields;
                break;
            case 14:
                // Database fields live in a list rather than an array, so they are asked directly.
                return renderer.getDbFields().contains(name);
            default:
                throw ExceptionFactory.createInvalidArgumentException(fieldType, "type", null);
        }
        return checkNameExists(fields, name);
    }

    /**
     * Checks if a Field with the name already exists in the given array
     *
     * @return True if already exists
     */
    static boolean checkNameExists(Field[] fields, String name) {
        if (fields == null) {
            return false;
        }
        for (int t = 0; t < fields.length; t++) {
            if (fields[t].checkNameExists(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a event listener, that observe all field changes.
     */
    public void addListener(RDC.FieldsRefreshListener listener) {
        // listeners is transient, so it is null after deserialization and again after
        // construction. It is created on the first add.
        if (listeners == null) {
            listeners = new EventListenerList();
        }
        listeners.add(RDC.FieldsRefreshListener.class, listener);
    }

    /**
     * Remove a event listener, that observe all field changes.
     */
    public void removeListener(RDC.FieldsRefreshListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(RDC.FieldsRefreshListener.class, listener);
    }

    /**
     * Submit a <code>RefreshEvent</code>
     */
    void initiateRefreshEvent(Field field, int operation) {
        // Only operation 3 may pass a null field. In this class operation 0 is sent on add, 1 on
        // remove, 2 when formula references changed and 3 on move or alias change.
        if (field == null && operation != 3) {
            throw new RuntimeException("Field is null"); // there are one exeption - the 'move'-operation
        }
        if (listeners == null) {
            return;
        }
        // The list holds class/listener pairs, and walking it from the end notifies the
        // last-registered listener first. An exception from a listener stops the rest and reaches
        // the caller.
        Object[] listenerList = listeners.getListenerList();
        // the list holds pairs of listener class and listener
        for (int i = listenerList.length - 2; i >= 0; i -= 2) {
            if (listenerList[i] == RDC.FieldsRefreshListener.class) {
                ((RDC.FieldsRefreshListener) listenerList[i + 1]).refresh(new RDC.FieldsRefreshEvent(renderer.getEngine(),
                                                                                             field, operation));
            }
        }
    }

    /**
     * Submit a <code>RefreshEvent</code> in a safe way.
     *
     * @param report the report whose fields submit the event
     * @param field the changed field
     * @param operation the kind of change
     */
    static void initiateRefreshEvent(Report report, Field field, int operation) {
        // Unlike the instance method, any Throwable from the listeners is logged here and not
        // passed on.
        try {
            report.getFields().initiateRefreshEvent(field, operation);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
            BaseUtils.info("Problems occurred while submit refresh event.");
        }
    }

    /**
     * This method checks the declared length of an array. If the index is not within the bounds of the valid indexes
     * for the array, then an IndexOutOfBoundsException will be thrown.
     *
     * @return Is allways <code>true</code>
     * @exception IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the current array
     *                length.
     */
    private boolean checkBounds(int index, Field[] fields) {
        // Either returns true or throws. A null array counts as length 0, so every index fails on
        // it.
        if (index < 0) {
            throw new IndexOutOfBoundsException("The access to a field with zero based index less than zero (" + index
                                                + ") is impossible.");
        }
        int buffer = (fields == null) ? 0 : fields.length;
        if (index >= buffer) {
            throw new IndexOutOfBoundsException("The access to a field with zero based index " + index + " of " + buffer
                                                + " field(s) is impossible.");
        }
        return true;
    }

    /**
     * This method checks the declared length of an array. If the index is not within the bounds of the valid indexes
     * for the array, then an IndexOutOfBoundsException will be thrown.
     *
     * @return Is allways <code>true</code>
     * @exception IndexOutOfBoundsException If the <code>index</code> argument is negative or exceeds the current array
     *                length.
     */
    private boolean checkBounds(int index, DatabaseFieldList fields) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("The access to a field with zero based index less than zero (" + index
                                                + ") is impossible.");
        }
        int buffer = (fields == null) ? 0 : fields.size();
        if (index >= buffer) {
            throw new IndexOutOfBoundsException("The access to a field with zero based index " + index + " of " + buffer
                                                + " field(s) is impossible.");
        }
        return true;
    }

    /**
     * Counterpart of the methods <code>addXXXField</code> for group fields.
     *
     * @param group The new group
     * @return the group field of this group.
     */
    GroupField addGroupField(Group group) {
        GroupField field = new GroupField(renderer, group);
        renderer.grFields = (GroupField[]) Fields.add(renderer.grFields, field);
        initiateRefreshEvent(field, 0);
        return field;
    }

    /**
     * Counterpart of the methods <code>removeXXXField</code> for group fields.
     *
     * @param index Index of group field
     * @see #removeDatabaseField(int)
     */
    void removeGroupField(int index) throws ReportException {
        // There is no checkReport here, and a bad index fails on the array access before remove()
        // checks it.
        GroupField field = renderer.grFields[index];
        renderer.grFields = (GroupField[]) remove(renderer.grFields, index);
        initiateRefreshEvent(field, 1);
    }

    //methods for alias changes in the renderer ----------
    // ----------------------------------------------------

    /**
     * Change all database fields alias together.
     *
     * @param newAlias the new alias
     * @param ds datasource
     * @throws ReportException if the field is used by another field (e.g. {@link SummaryField#setField(Field)})
     */
    public void changeAllAliases(String newAlias, Datasource ds) throws ReportException {
        // An empty old alias matches every alias of the datasource, and only referenced fields are
        // changed.
        changeAllAliases("", newAlias, ds, /*replaceAllAliases=*/
                         true);
    }

    public void changeAllAliases(String oldAlias, String newAlias, Datasource ds) throws ReportException {
        changeAllAliases(oldAlias, newAlias, ds, /*replaceAllAliases=*/
                         false);
    }

    /**
     * This Methode changes all Aliases used in Database Field names and in the table names. An empty oldAlias matches
     * every alias of the datasource.
     *
     * @param oldAlias old alias name, not null
     * @param newAlias new alias name, not null
     * @param ds the datasource
     * @param replaceAllAliases if <code>true</code> only referenced fields are changed
     * @see com.inet.report.DatabaseField#setName(String)
     * @see com.inet.report.SummaryField#changeAliasName(String, String)
     * @see com.inet.report.SQLField#changeAliasName(String, String)
     * @see com.inet.report.FormulaField#changeAliasName(String, String, Datasource)
     */
    private void changeAllAliases(String oldAlias, String newAlias, Datasource ds, boolean replaceAllAliases)
        throws ReportException {
        // Without a renderer or area pairs there is nothing to rename.
        if (renderer == null) {
            return;
        }
        if (renderer.getAreaPairs() == null) {
            return;
        }
        RendererBase renderer = this.renderer;

        // backup for original field names
        int dbFieldsCount = getDatabaseFieldsCount();
        // Names are saved before anything is renamed, so that a failure can undo the
        // database-field phase.
        StringList dst = new StringList(ds.getAliasList());
        String[] dbFieldsBackup = new String[dbFieldsCount]; // remember db fields
        for (int i = 0; i < dbFieldsCount; i++) {
            DatabaseField dbField = getDatabaseField(i);
            dbFieldsBackup[i] = dbField.getName();
        }
        java.util.ArrayList<DatabaseField> deleteDbField = new java.util.ArrayList<DatabaseField>();
        try {

            // The table source of the new alias receives columns and loses duplicates. It is
            // looked up once for all fields.
            TableSource ts = ds.getTableSource(newAlias);

            for (int i = 0; i < dbFieldsCount; i++) {
                // With replaceAllAliases, unreferenced fields are skipped. So are fields
                // referenced only by joins, and, when filtering is ignored, fields referenced only
                // in the record selection formula.
                DatabaseField dbField = getDatabaseField(i);

                // if 'replaceAllAliases' then only referenced fields are changed
                if (replaceAllAliases && dbField.getReferenceHolderCount() <= 0) {
                    continue;
                }

                // do not change fields that are only used in joins
                if (replaceAllAliases) {
                    boolean onlyJoins = true;
                    ReferenceHolder[] holders = dbField.getReferenceHolders();
                    for (int ii = 0; ii < holders.length; ii++) {
                        if (!(holders[ii] instanceof com.inet.report.Join)) {
                            onlyJoins = false;
                            break;
                        }
                    }
                    if (onlyJoins || (renderer.getReportProperties().isIgnoreFiltering()
                        && Database.referencedOnlyInThisFormula(dbField, renderer.getRecordSelectionFormula()))) {
                        continue;
                    }
                }

                StringBuilder sb = new StringBuilder();

                // look for a column alias ("... AS alias") of this field in the SQL of the table source
                if (ts.getSql() != null) {
                    String sql = ts.getSql();
                    // Delimiters are returned as tokens, so spaces, quotes, commas and line breaks
                    // can be seen one by one. The column alias is found from the pattern "<field
                    // name> AS <alias>".
                    StringTokenizer st = new StringTokenizer(sql, " \"\'\n\r,", /*return delim=*/
                                                             true);
                    boolean lastPartContainscolName = false;
                    boolean getAlias = false;
                    boolean hadDbField = false;
                    // Scanning only happens while the SQL contains the field name, ignoring case,
                    // and stops after the first alias that is found.
                    while (sql.toLowerCase().indexOf(dbField.getName().toLowerCase()) != -1 && hadDbField == false
                        && st.hasMoreTokens()) {
                        String match = st.nextToken();

                        // The field name must make up a whole token. Only space tokens are skipped
                        // between the name and AS.
                        if (match.equalsIgnoreCase(dbField.getName())) {
                            lastPartContainscolName = true;
                            continue;
                        } else if (lastPartContainscolName == true && match.equals(" ") == false) {
                            if (match.equalsIgnoreCase("as")) {
                                getAlias = true;
                                lastPartContainscolName = false;
                                continue;
                            } else {
                                lastPartContainscolName = false;
                            }
                        }
                        if (getAlias == true && match.equals(" ") == false) {
                            sb.setLength(0);

                            // A single-quoted alias may span several tokens, and they are joined
                            // without the quotes. Example: "Customers.City AS 'Town Name'" yields
                            // "Town Name". Otherwise the single token after AS is the alias.
                            if (match.equals("'")) {
                                boolean quotFound = false;
                                while (st.hasMoreTokens() && quotFound == false) {
                                    match = st.nextToken();
                                    if (match.equals("'")) {
                                        quotFound = true;
                                    } else {
                                        sb.append(match);
                                    }
                                }
                            } else {
                                sb.setLength(0);
                                sb.append(match);
                            }

                            hadDbField = true;
                        }
                    }
                }

                String dbFieldName = "";
                // Example: "Customers.City" gives the table part "Customers".
                String sTable = dbField.getName();
                int nDot = sTable.indexOf('.');
                if (nDot >= 0) {
                    sTable = sTable.substring(0, nDot);
                }
                nDot = sTable.lastIndexOf('.');
                if (nDot >= 0) {
                    sTable = sTable.substring(nDot + 1);
                }

                // An empty oldAlias matches any table whose name is in the datasource's alias
                // list. A non-empty one has to match exactly, case included.
                if ((oldAlias.length() == 0 && dst.contains(sTable)) || sTable.equals(oldAlias)) {

                    try {
                        // if no alias was found, just take the column name
                        if (sb.length() == 0) {
                            // Example: with no SQL alias, "Customers.City" gives "City", and the
                            // new name becomes newAlias + ".City".
                            sb.append(dbField.getName().substring(sTable.length() + 1));
                        }

                        dbFieldName = newAlias + "." + sb.toString();

                        // If the target name already exists, that other field is queued for
                        // deletion and dbField is added as a column of the new table source. This
                        // happens only if the other field is unreferenced, is not dbField itself
                        // and is not already queued. The column label is always taken over from
                        // the existing field.
                        if (renderer.getDbFields().contains(dbFieldName)) {
                            DatabaseField dbFld = getDatabaseField(dbFieldName);
                            // the field to be deleted must not have a reference holder
                            if (!deleteDbField.contains(dbFld) && dbFld.getReferenceHolderCount() == 0
                                && dbFld != dbField) {
                                deleteDbField.add(dbFld);
                                ts.addColumn(dbField);
                            }
                            dbField.setColumnLabel(dbFld.getColumnLabel());
                        }

                        dbField.setName(dbFieldName);

                    } catch (com.inet.report.ReportException ex) {
                        // If the rename fails, a field that is in use aborts the whole change with
                        // FieldReferenced. An unused field gets a new column in the target table
                        // source and is then renamed.
                        if (dbField.isUsed()) {
                            Object[] args = {dbField.getName(), newAlias};
                            throw ReportExceptionFactory.createReportException(ErrorCode.FieldReferenced, args);
                        }
                        ts.addColumn(dbField.getShortName(), dbField.getValueType());
                        dbField.setName(newAlias + '.' + dbField.getShortName());

                    }

                }
            }

            //remove all expendable fields to avoid double fields
            for (java.util.Iterator<DatabaseField> dbF = deleteDbField.iterator(); dbF.hasNext(); ) {
                ts.removeColumn(dbF.next());
            }

        } catch (ReportException e) {
            // reset db Fields
            int dblen = getDatabaseFieldsCount();
            // Any ReportException in the database-field phase restores every name from the backup,
            // by index, and rethrows. No other field kind has been touched at that point.
            for (int i = 0; i < dblen; i++) {
                getDatabaseField(i).setName(dbFieldsBackup[i]);
            }
            throw e;
        }

        /* all other fields like summary, sort etc. are only changed if the DB
         * fields were successfully changed.
         */

        //summary fields
        for (int c = 0; renderer.summaryFields != null && c < renderer.summaryFields.length; c++) {
            // Summary, selection, group, SQL, sort, subreport and formula fields are only updated
            // after every database field was renamed.
            renderer.summaryFields[c].changeAliasName(oldAlias, newAlias);
        }

        //selection formulas
        if (renderer.getRecordSelectionFormula() != null) {
            renderer.getRecordSelectionFormula().changeAliasName(oldAlias, newAlias, ds);
        }
        if (renderer.getGroupSelection() != null) {
            renderer.getGroupSelection().changeAliasName(oldAlias, newAlias, ds);
        }

        //group links
        for (int c = 0; c < renderer.getAreaPairs().length; c++) {
            if (renderer.getAreaPairs()[c] != null) {
                renderer.getAreaPairs()[c].changeAllAliases(oldAlias, newAlias, ds);
            }
        }

        // sql expression fields
        if (renderer.sqlFields != null) {
            // An empty oldAlias removes all SQL expression fields instead of renaming them.
            // Removing from the end keeps the remaining indexes valid. A referenced SQL field
            // makes removeSQLField throw, and the database fields are not restored in that case.
            if (oldAlias.length() == 0) {
                //remove all sql expression fields
                for (int c = renderer.sqlFields.length - 1; c >= 0; c--) {
                    removeSQLField(c);
                }
            } else {
                for (int c = renderer.sqlFields.length - 1; c >= 0; c--) {
                    renderer.sqlFields[c].changeAliasName(oldAlias, newAlias);
                }
            }
        }

        //sort fields
        for (int c = 0; renderer.sorts != null && c < renderer.sorts.length; c++) {
            renderer.sorts[c].updateName();
        }

        //if this is a subreport, change the links to the main report
        try {
            // A failure while updating the links of a subreport is logged in debug mode only and
            // does not stop the update.
            Subreport se = renderer.getEngine().getSubReportElement();
            if (se != null) {
                for (int c = 0; c < se.links.length; c++) {
                    se.links[c].changeAllAliasesSub(oldAlias, newAlias, ds);
                }
            }
        } catch (Exception e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
        }

        //formula fields
        final int len = ((renderer.fmFields != null) ? renderer.fmFields.length : 0);
        for (int c = 0; c < len; c++) {
            renderer.fmFields[c].changeAliasName(oldAlias, newAlias, ds);
        }

        // Operation 3 is the only one initiateRefreshEvent accepts with a null field.
        initiateRefreshEvent(null, 3); //submit a refresh event without a specific field
    }

    /**
     * Checks whether it is allowed to add a SQL field to the report.<br>
     * This method returns <code>false</code> if the report has not exactly one datasource or that datasource does not
     * allow SQL fields.
     *
     * @return The result of the query.
     */
    public boolean onlyTablesAndOneConnection() {
        final DatabaseTables db = renderer.getDbTables();
        final int ds = db.getDatasourceCount();
        // For a non-negative count this accepts exactly one datasource.
        return (ds <= 1 && ds != 0) ? checkDatasourceForSQLField(db.getDatasource(0)) : false;
    }

    /**
     * This method returns <code>false</code> if a table source of the datasource has its own SQL, is a stored procedure
     * or is not a JDBC table source, or if a prompt belongs to a stored procedure.
     *
     * @param ds to be checked.
     */
    private boolean checkDatasourceForSQLField(Datasource ds) {
        if (ds == null) {
            throw new IllegalArgumentException("Parameter 'datasource' is null");
        }
        // A table source with its own SQL, with internal type 2 or 3, or with a type other than 1
        // rejects SQL fields. An exception from getType is swallowed and the table source is
        // accepted.
        for (int i = 0; i < ds.getTableSourceCount(); i++) {
            TableSource dt = ds.getTableSource(i);
            if (dt.getSql() != null) {
                return false;
            } else if (dt.getTypeIntern() == 3 || dt.getTypeIntern() == 2) {
                return false;
            } else {
                try {
                    if (dt.getType() != 1) {
                        return false;
                    }
                } catch (Exception ex) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(ex);
                    }
                }
            }
        }
        // Any prompt bound to a stored procedure also rejects SQL fields.
        if (this.renderer.getPrompts() != null) {
            for (int t = 0; t < this.renderer.getPrompts().length; t++) {
                if (this.renderer.getPrompts()[t].sprocName != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes all formula fields whose formula type is not 0.
     */
    void removeAllPropertyFormulas() {
        // Two passes: count the type 0 formulas, then copy them in their original order. A null
        // array stays null.
        int len = 0;
        if (renderer.fmFields != null) {
            for (int t = 0; t < renderer.fmFields.length; t++) {
                if (renderer.fmFields[t].getFormulaType() == 0) {
                    len++;
                }
            }
            FormulaField[] newPropertyFields = new FormulaField[len];

            int pos = 0;
            for (int t = 0; t < renderer.fmFields.length; t++) {
                if (renderer.fmFields[t].getFormulaType() == 0) {
                    newPropertyFields[pos] = renderer.fmFields[t];
                    pos++;
                }
            }

            renderer.fmFields = newPropertyFields;
        }
    }

///static helper methods for the renderer

    /**
     * Returns the group field with the given one-based index.
     */
    static Field getGroupField(int index, RendererBase renderer)
        throws ArrayIndexOutOfBoundsException
    {
        // One-based: index 1 is grFields[0]. 0 or an index above the length throws
        // ArrayIndexOutOfBoundsException.
        return renderer.grFields[index - 1];
    }

    //used in extractField
    static Field getField(Attributes att, RendererBase renderer) {
        // The refname attribute wins and value is the fallback.
        String refName = att.getValue("refname");
        if (refName == null) {
            refName = att.getValue("value");
        }
        return getField(refName, Group.extractGroupIndex(att), renderer);
    }

    /**
     * Returns the field with the given reference name.
     *
     * @param name reference name of the field
     * @param renderer the renderer with the fields
     * @return the field or <code>null</code>
     */
    static Field getField(String name, RendererBase renderer) {
        return getField(name, -1, renderer);
    }

    /**
     * Returns the field of the given type with the given name.
     *
     * @param name of the field
     * @param type the field type
     * @param groupIndex the one-based group index, used for group name fields
     * @param renderer the renderer with the fields
     * @return the field or <code>null</code>
     */
    static Field getField(String name, int type, int groupIndex, RendererBase renderer) {
        Field[] fieldArray = null;
        switch (type) {
            case 13:
                fieldArray = renderer.fmFields;
                break;
            case 14:
                return renderer.getDbFields().get(name);
            case 17:
                fieldArray = renderer.sqlFields;
                break;
            case 10:
                fieldArray = renderer.spFields;
                break;
            case 11:
                fieldArray = renderer.summaryFields;
                break;
            case 15:
                fieldArray = renderer.sorts;
                break;
            case 16:
                fieldArray = renderer.getPrompts();
                break;
            case 12:
                return Fields.getGroupField(groupIndex, renderer);
            default:
                return null;
        }
        if (fieldArray == null) {
            return null;
        }
        // Names are compared ignoring case and the first match wins.
        for (int i = 0; i < fieldArray.length; i++) {
            Field fld = fieldArray[i];
            if (name.equalsIgnoreCase(fld.name)) {
                return fld;
            }
        }
        return null;
    }

    /*
     * Removes surrounding brackets and, except for database fields, the type prefix from the name.
     */
    static Field getField(String name, int groupIndex, RendererBase renderer) {
        if (renderer == null || name == null) {
            return null;
        }
        // "{abc}" becomes "abc". Names of type 14 are kept whole, while for every other type the
        // first character is dropped before the lookup.
        String s = trimAwayBrackets(name);

        int fieldType = RendererBase.getFieldTypeByName(s);

        String fieldRef;
        if (fieldType == 14) {
            fieldRef = s;
        } else {
            fieldRef = s.substring(1);
        }

        return getField(fieldRef, fieldType, groupIndex, renderer);
    }

    /**
     * Returns a {@link SpecialField} from a <code>SpecialFieldNames</code> name.<br>
     * If no such <code>SpecialFieldNames</code> exists the result is <code>null</code>
     */
    static Field extractSpecialField(String fieldName, RendererBase renderer) {
        if (fieldName == null) {
            return null;
        }

        try {
            // An unknown name makes valueOf throw, and that gives null, as does any other
            // exception.
            final int id = SpecialField.SpecialFieldNames.valueOf(fieldName).getID();
            return renderer.getFields().getSpecialField(id);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * If the first letter is a '{' then removes the first and last letter and returns a substring without brackets
     *
     * @param fieldName the name, not empty
     * @return the name without brackets
     */
    static String trimAwayBrackets(String fieldName) {
        // Only the first character is tested, and the last one is removed whatever it is. An empty
        // name throws.
        if (fieldName.charAt(0) == '{') {
            fieldName = fieldName.substring(1, fieldName.length() - 1);
        }
        return fieldName;
    }

    /**
     * Return the field described by the attributes.
     */
    static Field extractField(Attributes atts, RendererBase renderer) {
        String typeString = atts.getValue("type");

        //check the type of the field
        int type = CoderXML.symbols.get(typeString);

        String name = atts.getValue("value");

        Field field = null;
        switch (type) {
            case 10:
                field = extractSpecialField(name, renderer);
                break;
            case 11:
                // Names starting with "#" or "{#" are looked up by reference name. Any other name
                // is read as "<operation> <args>", split at the first space, with the arguments
                // split on ( ) , { }. Example: "X ({a}, {b})" gives the operation "X" and the
                // field names "a" and "b" once blanks are dropped.
                if (name.startsWith("{#") || name.startsWith("#")) {
                    //based on reference names
                    field = getField(atts, renderer);
                } else {
                    //generate a summary field based on the explicit name
                    int klammer = name.indexOf(" ");
                    field = getSummaryField(renderer, name.substring(0, klammer),
                                                     name.substring(klammer + 1).split("[(),{}]"), name);
                }

                break;
            case 12:
                String nr = atts.getValue("id");
                // The id attribute is the one-based group index.
                field = getGroupField(Integer.valueOf(nr), renderer);
                break;
            case 15:
                //look up the sort field by its name
                field = renderer.getFields().getSortField(name);
                break;
            default:
                try {
                    field = getField(atts, renderer);
                } catch (Exception ex) {
                    BaseUtils.error(ex);
                }
        }

        // An unresolved reference becomes an UnknownField, so this method never returns null.
        if (field == null) { // the field-reference is broken
            field = new UnknownField();
        }

        return field;
    }

    static Field getSummaryField(RendererBase renderer, String operation, String[] fieldNames, String name) {

        ArrayList<String> fields = new ArrayList<String>();
        for (String s : fieldNames) {
            // Blank fragments left by the split are dropped. The first remaining name is the
            // summarized field and the second, if any, is the second field.
            if (s.trim().length() > 0) {
                fields.add(s);
            }
        }

        int operationNumber = SummaryField.getSummaryOperation(operation);

        Field field = getField(fields.get(0), renderer);
        if (field == null) {
            BaseUtils.error("field unknown while parsing summary field definition: " + fields.get(0));
            return null;
        }

        Field f2 = null;
        if (fields.size() > 1) {
            f2 = getField(fields.get(1), renderer);
        }

        SummaryField summary = new SummaryField(renderer);
        summary.setSummaryOperation(operationNumber);
        summary.setField(field);
        if (f2 != null) {
            summary.setField2nd(f2);
        }

        try {
            Fields fd = renderer.getFields();
            int max = fd.getSummaryFieldsCount();
            for (int x = 0; x < max; x++) {
                SummaryField sumFld = fd.getSummaryField(x);
                // An existing summary with the same field, the same operation and exactly the same
                // name is reused, and its second field does not have to match.
                if (sumFld.getField().equals(field) && sumFld.getSummaryOperation() == operationNumber) {

                    Field f = sumFld.getField2nd();
                    if (sumFld.getName().equals(name)) {
                        if (f == null && f2 == null) {
                            return sumFld;
                        } else if (f != null && f.equals(f2)) {
                            return sumFld;
                        } else {
                            return sumFld;
                        }
                    }
                }
            }

            // not found, add a new summary field
            summary.setName(SummaryField.generateName(field.getName(), null, operationNumber,
                                                      (f2 == null ? null : f2.getName())));
            // The new summary is added through addSummaryField, which fires the add event. The
            // local summary object only serves to generate the name. A ReportException is logged
            // and gives null.
            return fd.addSummaryField(field, f2, operationNumber, summary.getName());

        } catch (ReportException ex) {
            BaseUtils.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Placeholder for a field reference that could not be resolved while loading. Its name is "Unknown".
     */
    protected static class UnknownField extends Field {

        /**
         * The placeholder has the name "Unknown" and value type -1, saves nothing and yields a
         * null value.
         */
        public UnknownField() {
            super();
            name = "Unknown";
            setValueType(-1);
        }

        @Override
        Field[] newFields(int c) {
            // Keeps arrays built by add and remove typed as UnknownField[].
            return new UnknownField[c];
        }

        @Override
        protected void saveFieldXML2(PrintWriter pw, int y) {
            //do nothing;
        }

        @Override
        public void setName(String name) throws ReportException {
            this.name = name;
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        Object getValue() throws ReportException {
            return null;
        }
    }

    /**
     * Generates a unique name for the given field by appending '_' until no other field in the list has that name.
     *
     * @param fields the fields to compare with
     * @param inputField the field to name
     * @return the unique name
     */
    static String generateUniqueName(FieldList fields, Field inputField) {
        String name = inputField.getName();
        boolean found = false;
        // "_" is appended until no other field has the name, comparing case-sensitively and
        // ignoring inputField itself. Example: "Sum" with "Sum" and "Sum_" present gives "Sum__".
        do {
            found = false;
            for (int c = 0, n = fields.size(); c < n; c++) {
                Field fd = fields.elementAt(c);
                if (fd != inputField && fd.getName().equals(name)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                name = name + "_";
            }

        } while (found);

        return name;
    }

    /**
     * Sets whether the references of the formula fields are updated when fields are added.
     *
     * @param value <code>true</code> to update the references
     */
    void setUpdateFormulaReferences(boolean value) {
        this.updateFormulaReferences = value;

    }

    /**
     * Returns the number of user functions in this report
     *
     * @return the number of functions
     */
    public int getFunctionsCount() {
        return renderer.userFunctions.getFunctionsCount();
    }

    /**
     * Returns a function by index Index from <code>0</code> to <code>getFunctionsCount() - 1</code>
     *
     * @param index the index of the function
     * @return the function
     */
    public UserFunction getFunction(int index) {
        return renderer.userFunctions.getFunction(index);
    }

    /**
     * Returns a function by name.
     *
     * @param name the function name
     * @return the function
     */
    public UserFunction getFunction(String name) {
        return renderer.userFunctions.getFunction(name);
    }

    /**
     * Creates a function in the report and sets its formula.
     *
     * @param name the function name
     * @param formula the body of the function
     * @param valueType the {@link DataTypes type} of the result of function
     * @return the function
     */
    public UserFunction addFunction(String name, String formula, int valueType) {
        UserFunction userFunction = renderer.userFunctions.createFunction(name, valueType);
        userFunction.setFormula(formula);
        return userFunction;
    }

    /**
     * Returns the index of the field within the fields of its type, used to remove a field.
     *
     * @param field the field
     * @return the index or -1 if the field was not found
     * @throws ReportException
     */
    private int getFieldIndex(Field field) throws ReportException {
        // Matching is by identity, and each indexed getter runs checkReport. Types without a case,
        // such as 10 and 12, give -1.
        switch (field.getType()) {
            case 13:
                for (int c = 0; c < this.getFormulaFieldsCount(); c++) {
                    if (getFormulaField(c) == field) {
                        return c;
                    }
                }
                break;
            case 11:
                for (int c = 0; c < this.getSummaryFieldsCount(); c++) {
                    if (getSummaryField(c) == field) {
                        return c;
                    }
                }
                break;
            case 16:
                for (int c = 0; c < this.getPromptFieldsCount(); c++) {
                    if (getPromptField(c) == field) {
                        return c;
                    }
                }
                break;
            case 14:
                for (int c = 0; c < this.getDatabaseFieldsCount(); c++) {
                    if (getDatabaseField(c) == field) {
                        return c;
                    }
                }
                break;
            case 17:
                for (int c = 0; c < this.getSQLExpressionFieldsCount(); c++) {
                    if (getSQLExpressionField(c) == field) {
                        return c;
                    }
                }
                break;
            case 15:
                for (int c = 0; c < this.getSortFieldsCount(); c++) {
                    if (getSortField(c) == field) {
                        return c;
                    }
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Remove a field from this report. The function choose the corresponding {@link #removeDatabaseField(int) remove
     * methods} after check the input type of field.
     *
     * @param field the field to remove
     * @return <code>true</code> if the field was found
     * @throws ReportException
     */
    public boolean removeField(Field field) throws ReportException {
        // Returns false without removing anything when the field is not found.
        int index = getFieldIndex(field);

        if (index != -1) {
            switch (field.getType()) {
                case 13:
                    this.removeFormulaField(index);
                    break;
                case 11:
                    this.removeSummaryField(index);
                    break;
                case 16:
                    this.removePromptField(index);
                    break;
                case 14:
                    this.removeDatabaseField(index);
                    break;
                case 17:
                    this.removeSQLField(index);
                    break;
                case 15:
                    this.removeSortField(index);
                    break;
                default:
                    break;
            }
        }

        return (index != -1);
    }
}
