/*
 * Fields is the public facade over the field arrays and lists held by a ReportContext2: database,
 * formula, prompt, SQL, summary, sort, group name and special fields, plus user functions.
 * Index-based getters and removers first call checkReady on the engine and validate the index,
 * then read or replace the context's arrays. Adders build a new field, append it by copying into a
 * freshly sized typed array, notify the registered listeners and re-resolve formula references.
 * Removal goes through removeFieldAt, which refuses any field held by something other than an
 * element or a join. Static helpers write the field sections to XML and resolve field references
 * from parsed XML attributes, and changeAliases renames database fields and carries the new alias
 * into every dependent part of the report.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.lib.list.StringList;
import com.inet.report.formula.FormulaReferenceMap;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionXml.UserFunctionTag;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.xml.sax.Attributes;

/**
 * A container of the report fields.
 */
@PublicApi
public class Fields implements Serializable{

    /**
     * Maps each field-section XML tag name to its numeric token id in the shared map, so a reader
     * can switch on the token when it meets one of these tags.
     */
    static void registerTokens(StringIntMap stringintmap) {
        stringintmap.put("DatabaseFields", 142);
        stringintmap.put("FormulaFields", 143);
        stringintmap.put("SQLFields", 144);
        stringintmap.put("PromptFields", 145);
        stringintmap.put("GroupNameFields", 146);
        stringintmap.put("SummaryFields", 147);
        stringintmap.put("SortFields", 148);
    }

    /**
     * Stores the context whose field arrays the methods read and replace. The listener list starts
     * null and is created on the first addListener call. Formula reference refreshing stays on
     * until setReferenceUpdateEnabled turns it off.
     */
    Fields(ReportContext2 reportcontext)
    {
        groupNameFields = null;
        referenceUpdates = true;
        fieldListeners = null;
        content = reportcontext;
    }

    /**
     * Returns a Field of the type DatabaseField.
     * @param i zero-based field list index value.
     * @return a Field of the type DatabaseField.
     * @throws ReportException in case of an error within the operation.
     */
    public DatabaseField getDatabaseField(int i)
    throws ReportException
    {
        // Each index-based accessor first asks the engine to confirm it is ready. checkIndexInList
        // then throws IndexOutOfBoundsException for a negative index or one at or past the size,
        // and a null list counts as size zero.
        content.getEngine().checkReady();
        checkIndexInList(i, content.getDatabaseFields());
        return content.getDatabaseFields().get(i);
    }

    /**
     * Returns the number of database fields.
     * @return the number of database fields.
     */
    public int getDatabaseFieldsCount()
    {
        if(content.getDatabaseFields() != null)
            return content.getDatabaseFields().size();
        return 0;
    }

    /**
     * Removes the database field from the field list.
     * @param i zero-based field list index value.
     * @throws ReportException in case of an error within the operation.
     */
    public void removeDatabaseField(int i)
    throws ReportException
    {
        // removeDatabaseFieldAt does not edit the list here; it removes the column, by its short
        // name, from the table the field belongs to.
        content.getEngine().checkReady();
        if(content.getDatabaseFields() == null)
        {
            // A report without database fields makes this a no-op, even for an out-of-range index.
            return;
        } else
        {
            checkIndexInList(i, content.getDatabaseFields());
            removeDatabaseFieldAt(content.getDatabaseFields(), i);
            return;
        }
    }

    /**
     * The database field name containing the table name and the column name
     * is an argument of this method. If field doesn't exist null is returned.
     * @param name the name of the database field.
     * @return null or the reference to the database field.
     */
    public DatabaseField getDatabaseField(String name)
    {
        // The lookup is delegated to the list's findByName, so the name format and case rules are
        // those of DatabaseFieldList.
        if(content.getDatabaseFields() == null)
            return null;
        return content.getDatabaseFields().findByName(name);
    }

    /**
     * Returns the formula field.
     * @param name the name of the formula field.
     * @return null or the reference to the formula field.
     */
    public FormulaField getFormulaField(String name)
    {
        if(content.formulaFields == null)
        {
            return null;
        } else
        {
            // Linear, case-insensitive scan in which a null slot ends the search with null, so
            // slots after the first null are never examined. Example: for names [Total, Tax], a
            // search for "tax" returns the second field.
            int i = 0;
            do
            {
                if(i >= content.formulaFields.length)
                    break;
                FormulaField formulafield = content.formulaFields[i];
                if(formulafield == null)
                {
                    return null;
                } else
                {
                    if(formulafield.name.equalsIgnoreCase(name))
                        return formulafield;
                    i++;
                }
            } while(true);
            return null;
        }
    }

    /**
     * Returns a summary field.
     * @param name the name of the summary field.
     * @return null or a summary field.
     */
    public SummaryField getSummaryField(String name)
    {
        if(content.summaryFields == null)
        {
            return null;
        } else
        {
            // Same scan as for formula fields: case-insensitive, and it stops at the first null
            // slot.
            int i = 0;
            do
            {
                if(i >= content.summaryFields.length)
                    break;
                SummaryField summaryfield = content.summaryFields[i];
                if(summaryfield == null)
                {
                    return null;
                } else
                {
                    if(summaryfield.name.equalsIgnoreCase(name))
                        return summaryfield;
                    i++;
                }
            } while(true);
            return null;
        }
    }

    /**
     * Returns a reference to the GroupField object.
     * @param name the name of the group name field.
     * @return null or the reference to the group name field.
     */
    public GroupField getGroupNameField(String name)
    {
        if(content.groupNameFields == null)
        {
            return null;
        } else
        {
            int i = 0;
            do
            {
                if(i >= content.groupNameFields.length)
                    break;
                GroupField groupfield = content.groupNameFields[i];
                if(groupfield == null)
                {
                    return null;
                } else
                {
                    // A group field whose getName throws is logged and skipped instead of aborting
                    // the scan, and a null name never matches.
                    try
                    {
                        String groupName = groupfield.getName();
                        if(groupName != null && groupName.equalsIgnoreCase(name))
                            return groupfield;
                    }
                    catch(Exception exception)
                    {
                        if(BaseUtils.isDebug())
                            BaseUtils.debug("problems checking group name in Fields.getGroupNameField...");
                        BaseUtils.printStackTrace(exception);
                    }
                    i++;
                }
            } while(true);
            return null;
        }
    }

    /**
     * Returns a reference to the prompt field.
     * @param name the name of the prompt field.
     * @return null or the reference to the prompt field.
     */
    public PromptField getPromptField(String name)
    {
        // Fetches the prompt array once through getPromptFields and scans it case-insensitively,
        // stopping at the first null slot.
        PromptField promptFields[] = content.getPromptFields();
        if(promptFields == null)
        {
            return null;
        } else
        {
            int i = 0;
            do
            {
                if(i >= promptFields.length)
                    break;
                PromptField promptfield = promptFields[i];
                if(promptfield == null)
                {
                    return null;
                } else
                {
                    if(promptfield.name.equalsIgnoreCase(name))
                        return promptfield;
                    i++;
                }
            } while(true);
            return null;
        }
    }

    /**
     * Returns a reference to the SQLExpressionField object.
     * @param name the name of the SQL expression field.
     * @return null or the reference to the SQLExpressionField object.
     */
    public SQLField getSQLExpressionField(String name)
    {
        if(content.sqlFields == null)
        {
            return null;
        } else
        {
            // Case-insensitive scan, the same as getFormulaField(String), ending at the first null
            // slot.
            int i = 0;
            do
            {
                if(i >= content.sqlFields.length)
                    break;
                SQLField sqlfield = content.sqlFields[i];
                if(sqlfield == null)
                {
                    return null;
                } else
                {
                    if(sqlfield.name.equalsIgnoreCase(name))
                        return sqlfield;
                    i++;
                }
            } while(true);
            return null;
        }
    }

    /**
     * Returns a reference to the FormulaField object.
     * @param i zero-based field list index value.
     * @return the reference to the FormulaField object.
     * @throws ReportException in case of an error within the operation.
     */
    public FormulaField getFormulaField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        // The cast only widens the static type for checkIndex. A null array counts as length zero,
        // so any index then throws IndexOutOfBoundsException.
        checkIndex(i, ((Field []) (content.formulaFields)));
        return content.formulaFields[i];
    }

    /**
     * Returns the number of the formula fields.
     * @return the number of the formula fields.
     */
    public int getFormulaFieldsCount()
    {
        if(content.formulaFields != null)
            return content.formulaFields.length;
        return 0;
    }

    /**
     * Adds a FormulaField to the field list.
     * @param name the name of the formula field. Can be null only for a template formula.
     * @param formula the String representation of the formula tree.
     * @param type the type of the formula. Can be 0 for a normal or 3 for a template formula.
     * @return A FormulaField reference.
     */
    public FormulaField addFormulaField(String name, String formula, int type)
    {
        // Only normal formulas (type 0) need a non-blank name; templates (type 3) may be nameless.
        // Every other type is rejected before any object is created.
        if(type == 0 && (name == null || name.trim().length() == 0))
            throw new IllegalArgumentException(MessageBundle.getMessage(ReportErrorCode.EmptyFieldNameForbidden.name()));
        if(type != 0 && type != 3)
            throw new IllegalArgumentException("Illegal type of formula: " + type);
        FormulaField formulafield = new FormulaField(content);
        formulafield.setFormulaType(type);
        if(name != null)
            formulafield.setName(name.trim());
        formulafield.setFormula(formula);
        // A value type of -1 marks the formula as not yet typed; refreshFormulaReferences
        // re-resolves only formulas that still carry -1.
        formulafield.valueType = -1;
        // Template formulas are built and returned but kept out of the context's formula array.
        // The cast relies on appendField allocating through the field's own newArray.
        if(type != 3)
            content.formulaFields = (FormulaField[])appendField(content.formulaFields, formulafield);
        // Code 0 goes to the listeners before the other formulas are re-resolved, and the
        // re-resolution excludes the new formula itself.
        fireFieldChanged(formulafield, 0);
        refreshFormulaReferences(formulafield);
        return formulafield;
    }


    /**
     * Re-resolves the references of every formula in the context except the given one (null
     * excludes none), but only for formulas that have a parsed tree and a value type of -1. The
     * record selection formula is re-resolved as well. Nothing happens while referenceUpdates is
     * false.
     */
    private void refreshFormulaReferences(FormulaField formulafield)
    {
        if(!referenceUpdates)
        {
            return;
        } else
        {
            if(content.formulaFields != null)
            {
                FormulaField formulas[] = content.formulaFields;
                int length = formulas.length;
                for(int i = 0; i < length; i++)
                {
                    FormulaField formulafield1 = formulas[i];
                    if(formulafield1 != null && formulafield1 != formulafield && formulafield1.getFormulaTree() != null && formulafield1.valueType == -1)
                    {
                        // The holder and referenced-object counts are taken before the reset, so
                        // listeners get code 2 only when re-resolution changed either count. For
                        // example, 3 holders before and 4 after fires the event; 3 and 3 with
                        // equal object counts does not.
                        int k = formulafield1.getReferenceHolderCount();
                        int l = formulafield1.getReferencedObjectCount();
                        formulafield1.resetReferences();
                        formulafield1.setReferences();
                        if(k != formulafield1.getReferenceHolderCount() || l != formulafield1.getReferencedObjectCount())
                            fireFieldChanged(formulafield1, 2);
                    }
                }

            }
            // The record selection formula is refreshed after the loop, whatever its value type,
            // and no change event is raised for it.
            FormulaField formulafield2 = content.getRecordSelectionFormula();
            if(formulafield2 != null)
            {
                formulafield2.resetReferences();
                formulafield2.setReferences();
                return;
            }
            return;
        }
    }

    /**
     * Removes a formula field from the field list.
     * @param i zero-based field list index value.
     * @throws ReportException in case of an error within the operation.
     */
    public void removeFormulaField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        // With no formula array there is nothing to remove, and the index is not checked.
        if(content.formulaFields == null) {
            return;
        }
        checkIndex(i, ((Field[]) (content.formulaFields)));
        FormulaField formulafield = content.formulaFields[i];
        // The field is read before removal because removeFieldAt returns a new array. If the field
        // is still held by something other than an element or join, removeFieldAt throws, and the
        // array, the event and the reference maps stay unchanged.
        content.formulaFields = (FormulaField[])removeFieldAt(content.formulaFields, i);
        fireFieldChanged(formulafield, 1);
        // After removal, the formula is dropped from each variable node in the field, summary and
        // group reference maps, and any node whose formula list becomes empty is deleted from its
        // map.
        if(content.formulaReferences != null)
        {
            removeFormulaReferences(content.formulaReferences.getFieldRefs(), formulafield);
            removeFormulaReferences(content.formulaReferences.getSummaryRefs(), formulafield);
            removeFormulaReferences(content.formulaReferences.getGroupRefs(), formulafield);
        }
    }

    /**
     * Walks the map values with an explicit iterator so that emptied nodes can be removed during
     * the walk through iterator.remove. Each value is cast to VariableNode, and its formula list
     * is changed in place.
     */
    private void removeFormulaReferences(FormulaReferenceMap formulareferencemap, FormulaField formulafield)
    {
        for(Iterator iterator = formulareferencemap.values().iterator(); iterator.hasNext();)
        {
            VariableNode variablenode = (VariableNode)iterator.next();
            ArrayList arraylist = variablenode.getFormulaFields();
            arraylist.remove(formulafield);
            if(arraylist.size() == 0)
                iterator.remove();
        }

    }

    /**
     * Returns a prompt field.
     * @param i zero-based field list index value.
     * @return a prompt field.
     * @throws ReportException in case of an error within the operation.
     */
    public PromptField getPromptField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        checkIndex(i, ((Field []) (content.getPromptFields())));
        return content.getPromptFields()[i];
    }

    /**
     * Returns the number of prompt fields.
     * @return the number of prompt fields.
     */
    public int getPromptFieldsCount()
    {
        if(content.getPromptFields() != null)
            return content.getPromptFields().length;
        return 0;
    }

    /**
     * Moves a prompt field from one position of the list to another.
     * @param i_from the current index of the prompt field.
     * @param i_to the new index of the prompt field.
     * @throws ReportException in case of an error within the operation.
     */
    public void movePromptField(int i_from, int i_to)
    throws ReportException
    {
        // Reorders the array returned by getPromptFields in place; the readiness and index checks
        // happen inside moveField.
        moveField(i_from, i_to, content.getPromptFields());
    }

    /**
     * Moves one element inside the same array: the elements between the two positions shift by one
     * slot, the moved field is written at its target, and code 3 is fired. Equal indexes return
     * before the readiness and bounds checks, so no event is fired for them.
     */
    private void moveField(int i_from, int i_to, Field fields[])
    throws ReportException
    {
        if(i_from == i_to)
            return;
        content.getEngine().checkReady();
        checkIndex(i_from, fields);
        checkIndex(i_to, fields);
        Field field = fields[i_from];
        // Moving from 1 to 4 copies elements 2..4 to 1..3 (source min(2,4)=2, target min(1,5)=1,
        // length 3). Moving from 4 to 1 copies elements 1..3 to 2..4 (source min(5,1)=1, target
        // min(4,2)=2, length 3). Either way, slot i_to is then free for the saved field.
        System.arraycopy(fields, Math.min(i_from + 1, i_to), fields, Math.min(i_from, i_to + 1), Math.abs(i_from - i_to));
        fields[i_to] = field;
        fireFieldChanged(field, 3);
    }

    /**
     * With this convenience method you can easily add a prompt field to a report.
     * @param name the name of the prompt field.
     * @param prompttext the prompt text.
     * @param valuetype the value type of the prompted value.
     * @return A PromptField reference.
     * @throws ReportException in case of an error within the operation.
     */
    public PromptField addPromptField(String name, String prompttext, int valuetype)
    throws ReportException
    {
        PromptField promptfield = new PromptField(content);
        // The name is trimmed before it is stored; a null name throws NullPointerException at
        // trim.
        promptfield.setName(name.trim());
        promptfield.promptText = prompttext;
        promptfield.setValueType(valuetype);
        // The grown array replaces the old one through setPromptFields. Formula references are
        // then refreshed with no excluded formula, and only after that is code 0 fired, which is
        // the reverse of the order used by addFormulaField.
        content.setPromptFields((PromptField[])appendField(content.getPromptFields(), promptfield));
        refreshFormulaReferences(null);
        fireFieldChanged(promptfield, 0);
        return promptfield;
    }

    /**
     * Removes the prompt field from the field list.
     * @param i zero-based field list index value.
     * @throws ReportException in case of an error within the operation.
     */
    public void removePromptField(int i)
    throws ReportException
    {

        content.getEngine().checkReady();
        if(content.getPromptFields() == null)
        {
            return;
        } else
        {
            checkIndex(i, ((Field []) (content.getPromptFields())));
            PromptField promptfield = content.getPromptFields()[i];
            // Prompts bound to a stored procedure parameter cannot be removed; they raise
            // CantDeletePromptField before anything changes.
            if(promptfield.isParameterOfStoredProcedure())
                throw ReportExceptionFactory.createReportException(ReportErrorCode.CantDeletePromptField, new Object[0]);
            // Before removal, every prompt that cascades from this one is detached. Its
            // CascadingValueProvider is replaced by a FieldValueProvider with the same values,
            // descriptions and sort type, so the child keeps its value list but no longer names
            // this prompt as parent.
            ReferencingObject holders[] = promptfield.getReferenceHolders();
            for(int j = 0; j < holders.length; j++)
            {
                ReferencingObject holder = holders[j];
                if(holder instanceof PromptField)
                {
                    PromptField promptfield2 = (PromptField)holder;
                    DynamicValueProvider defaultvalueprovider = promptfield2.getDefaultValueProvider();
                    if(defaultvalueprovider instanceof CascadingValueProvider)
                    {
                        CascadingValueProvider cascadingvalueprovider = (CascadingValueProvider)defaultvalueprovider;
                        if(cascadingvalueprovider.getParent().equals(promptfield))
                            promptfield2.setDefaultValueProvider(new FieldValueProvider(cascadingvalueprovider.getValues(), cascadingvalueprovider.getDescriptions(), cascadingvalueprovider.getSortType()));
                    }
                }
            }

            // The shrunken array is stored through setPromptFields, and code 1 follows with the
            // removed prompt.
            content.setPromptFields((PromptField[])removeFieldAt(content.getPromptFields(), i));
            fireFieldChanged(promptfield, 1);
            return;
        }

    }

    /**
     * Returns a GroupField object.
     * @param i zero-based field list index value.
     * @return a GroupField object.
     * @throws ReportException in case of an error within the operation.
     */
    public GroupField getGroupNameField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        checkIndex(i, ((Field []) (content.groupNameFields)));
        return content.groupNameFields[i];
    }

    /**
     * Returns the number of the group name fields.
     * @return the number of the group name fields.
     */
    public int getGroupNameFieldsCount()
    {
        if(content.groupNameFields != null)
            return content.groupNameFields.length;
        return 0;
    }

    /**
     * Returns a summary field.
     * @param i zero-based field list index value.
     * @return a summary field.
     * @throws ReportException in case of an error within the operation.
     */
    public SummaryField getSummaryField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        checkIndex(i, ((Field []) (content.summaryFields)));
        return content.summaryFields[i];
    }

    /**
     * Returns the number of the summary fields.
     * @return the number of the summary fields.
     */
    public int getSummaryFieldsCount()
    {
        if(content.summaryFields != null)
            return content.summaryFields.length;
        return 0;
    }

    /**
     * Adds a summary field to the field list.
     *
     * @param field the attached field.
     * @param optype the type of the summary operation, a value from 0 to 20.
     * @param name the name of the summary field.
     * @return the new SummaryField object.
     * @throws ReportException in case of an error within the operation.
     */
    public SummaryField addSummaryField(Field field, int optype, String name)
    throws ReportException
    {
        SummaryField summaryfield = new SummaryField(content);
        // Name, field and kind are set before the operation is range-checked, so an out-of-range
        // optype throws wrongSummaryType after the object is built but before it is appended or
        // announced.
        summaryfield.setName(name.trim());
        summaryfield.setField(field);
        // This method fixes summary field type 0 and summaryKind 1; callers cannot choose either
        // value through it.
        summaryfield.setSummaryFieldType(0);
        summaryfield.summaryKind = 1;
        if(optype < 0 || optype > 20) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.wrongSummaryType, new Object[0]);
        } else {
            summaryfield.summaryOperation = optype;
            content.summaryFields = (SummaryField[])appendField(content.summaryFields, summaryfield);
            fireFieldChanged(summaryfield, 0);
            // Other formulas are refreshed after the event with no exclusion, so a formula naming
            // the new summary can resolve it.
            refreshFormulaReferences(null);
            return summaryfield;
        }
    }

    /**
     * Creates and registers the summary through the three-argument overload, then attaches the
     * second field, so listeners have already received code 0 when field2nd is set.
     */
    public SummaryField addSummaryField(Field field, Field field2nd, int operation, String name) throws ReportException
    {
        SummaryField summaryfield = addSummaryField(field, operation, name);
        summaryfield.setField2nd(field2nd);
        return summaryfield;
    }

    /**
     * Removes a summary field from the field list.
     * @param i zero-based field list index value.
     * @throws ReportException in case of an error within the operation.
     */
    public void removeSummaryField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        if(content.summaryFields == null) {
            return;
        }
        checkIndex(i, ((Field []) (content.summaryFields)));
        SummaryField summaryfield = content.summaryFields[i];
        content.summaryFields = (SummaryField[])removeFieldAt(content.summaryFields, i);
        fireFieldChanged(summaryfield, 1);
    }

    /**
     * Returns the special field.
     * @param i zero-based field list index value.
     * @return the special field.
     */
    public SpecialField getSpecialField(int i)
    {
        // Indexes below the length of RDC.sortedFieldOrder are translated through that table, so
        // the public order can differ from storage order. Larger indexes address the storage array
        // directly and throw once past its end. Example: index 0 returns
        // specialFields[RDC.sortedFieldOrder[0]]. No readiness check is made.
        if(i >= RDC.sortedFieldOrder.length)
        {
            if(i >= content.specialFields.length)
                throw new IndexOutOfBoundsException("Arrayindex out of Bounds:" + i);
            return content.specialFields[i];
        } else
        {
            return content.specialFields[RDC.sortedFieldOrder[i]];
        }
    }

    /**
     * Returns the number of the special fields.
     * @return the number of the special fields.
     */
    public int getSpecialFieldsCount()
    {
        if(content.specialFields == null)
            return 0;
        return content.specialFields.length;
    }

    /**
     * Returns a reference to the SQLExpressionField object.
     * @param i zero-based field list index value.
     * @return a reference to the SQLExpressionField object.
     * @throws ReportException in case of an error within the operation.
     */

    public SQLField getSQLExpressionField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        checkIndex(i, ((Field []) (content.sqlFields)));
        return content.sqlFields[i];
    }

    /**
     * Returns the number of the SQLExpressionField objects.
     * @return the number of the SQLExpressionField objects.
     */
    public int getSQLExpressionFieldsCount()
    {
        if(content.sqlFields == null)
            return 0;
        return content.sqlFields.length;
    }

    /**
     *
     * Adds an SQL command field to the field list.
     * @param name The name of the SQL field.
     * @param sqlExpression an SQL expression.
     *
     * @return the new SQL command field.
     * @throws ReportException in case of an error within the operation.
     */
    public SQLField addSQLField(String name, String sqlExpression)
    throws ReportException
    {
        // This convenience overload works only when the report has exactly one datasource made
        // solely of plain tables; otherwise it raises noNewSQLs. The new field is then bound to
        // datasource 0 with result type -1.
        if(!onlyTablesAndOneConnection())
            throw ReportExceptionFactory.createReportException(ReportErrorCode.noNewSQLs, new Object[0]);
        return addSQLField(name, -1, sqlExpression, content.getDatabaseTables().getDatasource(0));
    }

    public SQLField addSQLField(String name, int resultType, String sqlExpression, Datasource datasource)
    throws ReportException
    {
        // The given datasource must itself be plain, otherwise noNewSQLs2 is raised. A null
        // datasource makes isPlainDatasource throw IllegalArgumentException.
        if(!isPlainDatasource(datasource))
        {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.noNewSQLs2, new Object[0]);
        }
        else
        {
            SQLField sqlfield = new SQLField(content, datasource);
            sqlfield.setValueType(resultType);
            sqlfield.sqlExpression = sqlExpression;
            sqlfield.setName(name.trim());
            // The field is appended before its expression is applied, so it is already in the
            // context's array while setSQLExpression or applySqlExpression runs.
            content.sqlFields = (SQLField[])appendField(content.sqlFields, sqlfield);
            if(sqlExpression != null)
            {
                // A result type of -1 goes through setSQLExpression, and any given result type
                // uses applySqlExpression instead. A null expression skips both.
                if(resultType == -1)
                    sqlfield.setSQLExpression(sqlExpression);
                else
                    sqlfield.applySqlExpression(sqlExpression);
            }
            fireFieldChanged(sqlfield, 0);
            refreshFormulaReferences(null);
            return sqlfield;
        }
    }

    /**
     * Removes an SQL command field from the field list.
     * @param i zero-based field list index value.
     * @throws ReportException in case of an error within the operation.
     */
    public void removeSQLField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        if(content.sqlFields == null)
        {
            return;
        } else
        {
            // SQL fields follow the same holder rule in removeFieldAt as the other field kinds.
            checkIndex(i, ((Field []) (content.sqlFields)));
            SQLField sqlfield = content.sqlFields[i];
            content.sqlFields = (SQLField[])removeFieldAt(content.sqlFields, i);
            fireFieldChanged(sqlfield, 1);
            return;
        }
    }

    /**
     * Returns a sort field.
     * @param name the name of the sort field.
     * @return null or a SortField object
     */
    public SortField getSortField(String name)
    {
        if(content.sortFields == null)
        {
            return null;
        } else
        {
            // Case-insensitive scan over the sort names, which are the reference names given by
            // addSortField, stopping at the first null slot.
            int i = 0;
            do
            {
                if(i >= content.sortFields.length)
                    break;
                SortField sortfield = content.sortFields[i];
                if(sortfield == null)
                {
                    return null;
                } else
                {
                    if(sortfield.name.equalsIgnoreCase(name))
                        return sortfield;
                    i++;
                }
            } while(true);
            return null;
        }
    }

    /**
     * Returns a reference to the sort field.
     * @param i zero-based field list index value.
     * @return a reference to the sort field.
     * @throws ReportException in case of an error within the operation.
     */
    public SortField getSortField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        // Unlike the other index getters, a null sort array returns null instead of throwing.
        // checkIndex itself either throws or returns true.
        if(content.sortFields == null)
            return null;
        return !checkIndex(i, ((Field []) (content.sortFields))) ? null : content.sortFields[i];
    }

    /**
     * Returns the number of sort fields.
     * @return the number of sort fields.
     */
    public int getSortFieldsCount()
    {
        int i = 0;
        if(content.sortFields != null)
            i = content.sortFields.length;
        return i;
    }

    /**
     * Adds a SortField object to the field list.
     * @param fieldName the name of the non-summary field to be sorted.
     * @param ftype the sort direction.
     * @return a reference to the created SortField.
     * @throws ReportException in case of an error within the operation.
     */
    public SortField addSortField(String fieldName, int ftype)
    throws ReportException
    {
        // The name is resolved, or a field is created, through findOrCreateField with true as its
        // first argument, and the result is passed to the Field overload.
        return addSortField(content.findOrCreateField(true, fieldName), ftype);
    }

    /**
     * Adds a SortField object to the field list.
     * @param  field the non-summary field to be sorted.
     * @param  ascdes the sort direction.
     * @return a reference to the created SortField.
     * @throws ReportException in case of an error within the operation.
     */
    public SortField addSortField(Field field, int ascdes)
    throws ReportException
    {
        if(field == null) {
            throw new IllegalArgumentException("Fields.addSortField null is not a valid field");
        }
        // The group check first uses the field's own group. When there is none, it searches the
        // report's groups for one grouped on this exact field object, compared by identity rather
        // than by name.
        Group group = field.getGroup();
        Group group1 = null;
        if(group == null)
        {
            for(int i = 0; i < content.getGroups().length; i++)
                if(content.getGroups()[i].getField() != null && content.getGroups()[i].getField() == field)
                {
                    group1 = content.getGroups()[i];
                    break;
                }

        } else
        {
            group1 = group;
        }
        // A type 0 group over the same field blocks the sort with groupAlreadyExists, which cites
        // the field's name and type text.
        if(group1 != null && group1.getGroupType() == 0) {
            throw ReportExceptionFactory.createReportException(ReportErrorCode.groupAlreadyExists, new Object[] {
                    field.getName(), field.getTypeAsString()
            });
        }
        // Summary fields cannot be sort keys; EngineSupport.isInstanceOf decides this for fields
        // that are referencing objects.
        if((field instanceof ReferencingObject) && EngineSupport.isInstanceOf((ReferencingObject)field, com.inet.report.SummaryField.class, false))
            throw ReportExceptionFactory.createReportException(ReportErrorCode.summaryInSortField, new Object[] {
                    field.getName()
            });
        SortField sortfield = new SortField(content);
        // The sort field takes the sorted field's reference name, which getSortField(String) later
        // matches case-insensitively.
        sortfield.setName(field.getRefName());
        sortfield.setSort(ascdes);
        content.sortFields = (SortField[])appendField(content.sortFields, sortfield);
        fireFieldChanged(sortfield, 0);
        return sortfield;
    }

    /**
     * Adds a SortField object to the field list.
     * @param field the non-summary field to be sorted.
     * @param formula the formula field which defines the direction of the order.
     * @return a reference to the created SortField object.
     * @throws ReportException in case of an error within the operation.
     */
    public SortField addSortField(Field field, FormulaField formula)
    throws ReportException
    {
        // The sort starts with direction 0, and its change event has already fired before the
        // direction formula is attached.
        SortField sortfield = addSortField(field, 0);
        sortfield.setSortDirectionFormula(formula);
        return sortfield;
    }

    /**
     * Removes a sort field object from the field list.
     * @param i zero-based field list index value.
     * @throws ReportException in case of an error within the operation.
     */
    public void removeSortField(int i)
    throws ReportException
    {
        content.getEngine().checkReady();
        if(content.sortFields == null) {
            return;
        }
        checkIndex(i, ((Field []) (content.sortFields)));
        SortField sortfield = content.sortFields[i];
        content.sortFields = (SortField[])removeFieldAt(content.sortFields, i);
        fireFieldChanged(sortfield, 1);
    }

    /**
     * Moves a sort field from one position of the list to another.
     * This affects the field list order.
     * @param i_from the current index of the sort field.
     * @param i_to the new index of the sort field.
     * @throws IndexOutOfBoundsException in the case of access a non-existing element.
     * @throws ReportException in case of an error within the operation.
     */
    public void moveSortField(int i_from, int i_to)
    throws IndexOutOfBoundsException, ReportException
    {
        // Reorders content.sortFields in place through moveField, which does the readiness and
        // bounds checks.
        moveField(i_from, i_to, content.sortFields);
    }

    /**
     * Returns a new array one element longer than the input, with the field at the end; a null
     * input counts as empty. Allocation goes through the field's newArray so each subtype supplies
     * its own array type for the callers' casts. Example: a 2-element array becomes length 3,
     * indexes 0 and 1 are copied, and the field is stored at 2.
     */
    final static Field[] appendField(Field[] arrField, Field field) {
        int e = arrField == null ? 0 : arrField.length;
        Field[] atmp = field.newArray(e + 1);
        if (atmp.length == 1) {
            atmp[0] = field;
        } else {
            System.arraycopy(arrField, 0, atmp, 0, e);
            atmp[atmp.length - 1] = field;
        }
        return atmp;
    }

    /**
     * Returns true if the field is only referenced by elements or joins.
     */
    private static boolean canRemoveField(Field field) {
        ReferencingObject[] references = field.getReferenceHolders();
        // A field with no holders at all counts as removable.
        for (int i = 0; i < references.length; i++) {
            if (!(references[i] instanceof Element) && !(references[i] instanceof Join)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prepares a removable field for deletion. It resets the field's own references if it holds
     * any, resets every holder's references, and detaches each element holder from its parent
     * section when that section still contains it.
     */
    private static void clearReferences(Field field) {
        if (field instanceof ReferencingObject) {
            ((ReferencingObject) field).resetReferences();
        }
        ReferencingObject[] references = field.getReferenceHolders();
        for (int i = 0; i < references.length; i++) {
            ((ReferencingObject) references[i]).resetReferences();
            if (references[i] instanceof Element) {
                Element element = (Element) references[i];
                // Each element holder's parent is cast to Section, so an element holder is
                // expected to sit directly in a section.
                Section section = (Section) element.getParent();
                if (section.contains(element)) {
                    section.remove(element);
                }
            }
        }
    }


    /**
     * Builds the array without the field at index i, or throws cantRemove when any holder is
     * neither an element nor a join. The error names the first holder by field name, by component
     * description, or by its toString text.
     */
    private final Field[] removeFieldAt(Field[] arrField, int i) throws ReportException
    {
        if(arrField == null)
            return null;
        checkIndex(i, arrField);
        Field field = arrField[i];
        // The removal is logged at info level before the holder check, so a refused removal is
        // logged too.
        BaseUtils.info(MessageBundle.getMessage("removing", arrField[i].paramString()));
        if(canRemoveField(arrField[i]))
        {
            clearReferences(arrField[i]);
            // Example: removing index 1 from length 4 gives length 3. Index 0 is copied, then old
            // indexes 2..3 move to new 1..2 (length 3 - 1 = 2).
            Field[] atmp = arrField[i].newArray(arrField.length - 1);
            System.arraycopy(arrField, 0, atmp, 0, i);
            System.arraycopy(arrField, i + 1, atmp, i, atmp.length - i);
            return atmp;
        }
        StringBuilder importer = new StringBuilder();
        ReferencingObject object = field.getReferenceHolders()[0];
        if(object instanceof Field)
            importer.append(((Field)object).getName());
        else
        if(object instanceof ReportComponent)
            importer.append(((ReportComponent)object).paramString());
        else
            importer.append(object);
        throw ReportExceptionFactory.createReportException(ReportErrorCode.cantRemove, field.getName(), importer);
    }

    /**
     * Re-checks the index against the list, then removes the column by its short name from the
     * table that owns the field.
     */
    private final void removeDatabaseFieldAt(DatabaseFieldList databasefieldlist, int i)
    throws ReportException
    {
        if(databasefieldlist == null)
            return;
        checkIndexInList(i, databasefieldlist);
        DatabaseField databasefield = databasefieldlist.get(i);
        databasefield.table.removeColumn(databasefield.getShortName());
    }

    /**
     * Returns the first summary that matches every key: operation, nth index, first field name
     * (case-insensitive), and a second field that is either null on both sides or has a matching
     * name. With group null, only an ungrouped summary matches. Otherwise, the summary's group
     * field name must match and its getSectionWillBePrinted must equal condition. Summaries
     * without a field are skipped.
     */
    public SummaryField sumFieldExists(int sumTyp, String field, String field2, String group, int nth, int condition)
    {
        if(content.summaryFields == null)
            return null;
        for(int k = 0; k < content.summaryFields.length; k++)
        {
            SummaryField summaryfield = content.summaryFields[k];
            if(summaryfield == null || summaryfield.getField() == null)
                continue;
            if(summaryfield.summaryOperation == sumTyp && summaryfield.nthIndex == nth && summaryfield.getField().name.equalsIgnoreCase(field) && (summaryfield.field2nd != null && field2 != null ? summaryfield.field2nd.name.equalsIgnoreCase(field2) : summaryfield.field2nd == null && field2 == null))
            {
                if(group == null && summaryfield.getGroup() == null)
                    return summaryfield;
                if(group != null && content.summaryFields[k].getGroup() != null && summaryfield.getGroup().getField() != null && summaryfield.getGroup().getField().name.equalsIgnoreCase(group) && summaryfield.getGroup().getSectionWillBePrinted() == condition)
                    return summaryfield;
            }
        }

        return null;
    }

    /**
     * Finishes loading. It replaces the null formula, summary, group name, prompt and SQL arrays
     * with empty ones, binds group name fields to groups, prepares sections, and binds line
     * elements to their end sections. It reads this object's groupNameFields and lineElements
     * lists, so both must be filled before it runs.
     */
    void linkFieldsAfterLoad()
    {
        if(content.formulaFields == null)
            content.formulaFields = new FormulaField[0];
        if(content.summaryFields == null)
            content.summaryFields = new SummaryField[0];
        if(content.groupNameFields == null)
            content.groupNameFields = new GroupField[0];
        if(content.getPromptFields() == null)
            content.setPromptFields(new PromptField[0]);
        if(content.sqlFields == null)
            content.sqlFields = new SQLField[0];
        // Each loaded group name field carries a zero-based number that counts only groups having
        // a field, and it is decremented for each such group until it was 0. Example: number 1
        // with groups [A with field, B without, C with field] drops to 0 at A, skips B, binds to
        // C, and ends at -1.
        for(int j = 0; j < groupNameFields.size(); j++)
        {
            GroupField groupfield = (GroupField)groupNameFields.get(j);
            if(groupfield.getGroupNumber() >= 0)
                if(groupfield.getGroup() == null)
                {
                    for(int k = 0; k < content.getGroups().length; k++)
                    {
                        Group group = content.getGroups()[k];
                        {
                            if(group.getField() == null) {
                                continue;
                            }
                            int l = groupfield.getGroupNumber();
                            groupfield.setGroupNumber(l - 1);
                            if(l == 0)
                            {
                                groupfield.setGroup(group);
                                // In the search branch, only type 12 fields become the group's
                                // groupNameField.
                                if(groupfield.type == 12)
                                    group.groupNameField = groupfield;
                                break;
                            }
                        }
                    }

                } else
                {
                    // A field already bound keeps its group, and it becomes that group's
                    // groupNameField only when the group type is 2.
                    Group group1 = groupfield.getGroup();
                    if(group1.getGroupType() == 2)
                        group1.groupNameField = groupfield;
                }
        }

        // Sections are prepared before the pass below reads section ids from the groups' header
        // and footer element arrays.
        EngineSupport.prepareSections(content);
        for(int i1 = 0; i1 < lineElements.size(); i1++)
        {
            AbstractLineElement abstractlineelement = (AbstractLineElement)lineElements.get(i1);
            int j1 = abstractlineelement.endSectionId;
            // An end section id of -1 means no end section is recorded, so the line element is
            // left unbound.
            if(j1 == -1)
                continue;
            // Every group header and footer is searched without stopping early, so if several
            // sections share the id, the last one found is kept.
            for(int i2 = 0; i2 < content.getGroups().length; i2++)
            {
                if(content.getGroups()[i2].header.elements != null)
                    for(int j2 = 0; j2 < content.getGroups()[i2].header.elements.length; j2++)
                        if(content.getGroups()[i2].header.elements[j2].getSectionId() == j1)
                            abstractlineelement.setEndSection(content.getGroups()[i2].header.elements[j2]);

                if(content.getGroups()[i2].footer == null)
                    continue;
                for(int k2 = 0; k2 < content.getGroups()[i2].footer.elements.length; k2++)
                    if(content.getGroups()[i2].footer.elements[k2].getSectionId() == j1)
                        abstractlineelement.setEndSection(content.getGroups()[i2].footer.elements[k2]);

            }

        }

    }

    /**
     * Writes one tagged block of fields at the given indent, with each field one level deeper. A
     * null array writes nothing, not even empty tags, and fields that the report functions hold as
     * references are skipped.
     */
    static void writeFieldArray(PrintWriter printwriter, Engine engine, int i, Field fields[], String tag)
    throws ReportException
    {
        String indent = BaseUtils.getIndent(i);
        if(fields == null)
            return;
        printwriter.print(indent + "<" + tag + ">\n");
        // The report functions' reference holders are fetched once and checked with contains for
        // each field.
        ArrayList arraylist = engine.controller.getReportFunctions().getReferenceHolders();
        for(int j = 0; j < fields.length; j++)
            if(!arraylist.contains(fields[j])) //skip report functions
                fields[j].write(printwriter, i + 1);

        printwriter.print(indent + "<" + "/" + tag + ">\n");
    }

    static final void writeFieldsSection(PrintWriter printwriter, Engine engine, int i)
    throws ReportException
    {
        String indent = BaseUtils.getIndent(i);
        // The formula array is rebuilt before writing. The active record and group selection
        // formulas and the templates are left out, and any other selection or unknown-type formula
        // is switched to type 0 and kept. This replaces engine.controller.formulaFields, so saving
        // changes the in-memory report.
        List<FormulaField> arraylist = new ArrayList();
        if(engine.controller.formulaFields != null)
        {
            FormulaField formulas[] = engine.controller.formulaFields;
            for(int j = 0; j < formulas.length; j++)
            {
                FormulaField formulafield = formulas[j];
                switch(formulafield.formulaType)
                {
                    case 0 : // normal formula
                        arraylist.add(formulafield);
                        break;
                    case 1 : // record selection formula
                        // A record selection formula is written here only when it is not the
                        // active one, and it is written as a normal formula.
                        if(formulafield == engine.controller.getRecordSelectionFormula())
                            break;
                        formulafield.formulaType = 0;
                        arraylist.add(formulafield);
                        break;
                    case 2 : // group selection formula
                        if(formulafield == engine.controller.getGroupSelectionFormula())
                            break;
                        formulafield.formulaType = 0;
                        arraylist.add(formulafield);
                        break;
                    case 3 : // template formula
                        break;
                    default : // unknown type: keep it as a normal formula
                        formulafield.formulaType = 0;
                        arraylist.add(formulafield);
                        break;
                }
            }

        }
        engine.controller.formulaFields = new FormulaField[arraylist.size()];
        arraylist.toArray(engine.controller.formulaFields);
        writeFieldArray(printwriter, engine, i, engine.controller.formulaFields, "FormulaFields");
        // Prompts are reordered so each cascading parent comes before its children, and the
        // reordered array stays in the context after writing.
        sortPromptFieldsByCascade(engine.controller);
        writeFieldArray(printwriter, engine, i, engine.controller.getPromptFields(), "PromptFields");
        writeFieldArray(printwriter, engine, i, engine.controller.sqlFields, "SQLFields");
        // With no SQL fields, an empty SQLFields pair is written without the line breaks used by
        // the other blocks.
        if(engine.controller.sqlFields == null)
        {
            printwriter.print(indent + "<" + "SQLFields" + ">");
            printwriter.print(indent + "<" + "/" + "SQLFields" + ">");
        }
        writeFieldArray(printwriter, engine, i, engine.controller.summaryFields, "SummaryFields");
        writeFieldArray(printwriter, engine, i, engine.controller.sortFields, "SortFields");
        // User functions are written from the controller's Fields object, between the sort fields
        // and the group name fields.
        writeUserFunctions(printwriter, engine.controller.getFields(), i);
        if(engine.controller.groupNameFields != null)
        {
            int k = engine.controller.groupNameFields.length;
            for(int l = 0; l < engine.controller.groupNameFields.length; l++)
                if(engine.controller.groupNameFields[l].positionIndex > 0)
                    k--;

            // Only group name fields whose positionIndex is 0 or less are written. A field that
            // throws IllegalArgumentException while writing is logged and left out, and the
            // remaining fields are still written.
            printwriter.print(indent + "<" + "GroupNameFields" + ">\n");
            for(int i1 = 0; i1 < engine.controller.groupNameFields.length; i1++)
                if(engine.controller.groupNameFields[i1].positionIndex <= 0)
                    try
                    {
                        engine.controller.groupNameFields[i1].write(printwriter, i + 1);
                    }
                    catch(IllegalArgumentException illegalargumentexception)
                    {
                        BaseUtils.warning("issues saving group field " + engine.controller.groupNameFields[i1].name + "...");
                        BaseUtils.printStackTrace(illegalargumentexception);
                    }

            printwriter.print(indent + "<" + "/" + "GroupNameFields" + ">\n");
        }
    }

    /**
     * Writes a UserFunctions block with each function one level deeper; a null Fields writes
     * nothing.
     */
    private static void writeUserFunctions(PrintWriter printwriter, Fields fields, int i)
    {
        String indent = BaseUtils.getIndent(i);
        if(fields != null)
        {
            printwriter.print(indent + '<' + "UserFunctions" + ">\n");
            for(int j = 0; j < fields.getFunctionsCount(); j++)
            {
                writeUserFunction(fields.getFunction(j), i + 1, printwriter);
            }
            printwriter.print(indent + "<" + "/" + "UserFunctions" + ">\n");
        }
    }

    /**
     * Each function becomes a Field element of type UserFunction, with its value type as an
     * attribute. Nested name and description tags appear only when non-null, BasicSyntax always
     * appears, and the escaped formula text follows as the body at the inner indent. The inner
     * part is built in a StringBuilder and written in one call.
     */
    private static void writeUserFunction(UserFunction userfunction, int i, PrintWriter printwriter)
    {
        String indent = BaseUtils.getIndent(i);
        i++;
        StringBuilder importer = new StringBuilder();
        printwriter.print(indent + '<' + "Field" + AttributeWriter.attribute("type", "UserFunction") + AttributeWriter.attribute("valueType", AttributeWriter.formatValue(userfunction.getValueType())) + ">\n");
        if(userfunction.getName() != null)
            AttributeWriter.appendAttribute(importer, i, UserFunctionTag.Name.name(), userfunction.getName());
        if(userfunction.getDescription() != null)
            AttributeWriter.appendAttribute(importer, i, UserFunctionTag.Description.name(), userfunction.getDescription());
        AttributeWriter.appendAttribute(importer, i, UserFunctionTag.BasicSyntax.name(), AttributeWriter.formatValue(userfunction.getSyntax()));
        importer.append(BaseUtils.getIndent(i));
        importer.append(AttributeWriter.escapeText(userfunction.getFormula()));
        importer.append('\n');
        printwriter.write(importer.toString());
        printwriter.print(indent + "<" + "/" + "Field" + ">\n");
    }

    /**
     * Reorders the prompts so every prompt whose default value provider has a cascading parent
     * comes after that parent. Each pass finds the first child standing before its parent, removes
     * it, and inserts it at the parent's old index, which after the removal is the slot right
     * after the parent. Passes repeat until nothing moves. Example: [C, P] with parent P gives j=1
     * > i=0; removing C leaves [P], and inserting at 1 gives [P, C].
     */
    private static void sortPromptFieldsByCascade(ReportContext2 reportcontext)
    {
        if(reportcontext.getPromptFields() == null)
            return;
        List arraylist = new ArrayList();
        Collections.addAll(arraylist, reportcontext.getPromptFields());
        boolean moved;
        do
        {
            moved = false;
            for(int i = 0; i < arraylist.size(); i++)
            {
                PromptField promptfield = (PromptField)arraylist.get(i);
                DynamicValueProvider dynamicvalueprovider = promptfield.getDefaultValueProvider();
                if(!(dynamicvalueprovider instanceof HasCascadingParent))
                    continue;
                PromptField parent = ((HasCascadingParent)dynamicvalueprovider).getParent();
                // A null parent or one missing from the list gives -1, which leaves the child
                // where it is.
                int j = parent != null ? arraylist.indexOf(parent) : -1;
                if(j <= i)
                    continue;
                arraylist.remove(i);
                arraylist.add(j, promptfield);
                moved = true;
                break;
            }

        } while(moved);
        // The list has the same size as the current array, so toArray fills and returns that same
        // array instance, which is then passed to setPromptFields.
        reportcontext.setPromptFields((PromptField[])arraylist.toArray(reportcontext.getPromptFields()));
    }

    /**
     * Checks if the field name exists.
     * @param kind the type of the field.
     * @param fieldName the name of the field.
     * @return true if exists or false if not exists.
     */
    public boolean checkIfNameExists(int kind, String fieldName)
    {
        // Kind codes: 14 asks the database field list's hasName; 13, 11, 12, 10, 15, 17 and 16
        // pick the formula, summary, group name, special, sort, SQL and prompt arrays. Any other
        // kind throws through FieldExceptions.illegalArgument.
        Field[] fields = null;
        switch(kind)
        {
            default:
                throw FieldExceptions.illegalArgument(kind, "type", null);

            case 14:
                return content.getDatabaseFields().hasName(fieldName);

            case 13:
                fields = content.formulaFields;
                break;

            case 11:
                fields = content.summaryFields;
                break;

            case 12:
                fields = content.groupNameFields;
                break;

            case 10:
                fields = content.specialFields;
                break;

            case 15:
                fields = content.sortFields;
                break;

            case 17:
                fields = content.sqlFields;
                break;
            case 16:
                fields = content.getPromptFields();
                break;

        }
        return containsName(fields, fieldName);
    }

    /**
     * A null array means no match. Otherwise, each field decides through its own checkNameExists,
     * so the comparison rule belongs to the field type.
     */
    static boolean containsName(Field[] fields, String name)
    {
        if(fields == null)
            return false;
        for(int i = 0; i < fields.length; i++)
            if(fields[i].checkNameExists(name))
                return true;
        return false;
    }

    /**
     * Adds a listener that is notified when the fields change.
     * @param listener the listener.
     */
    public void addListener(RDC.ReportChangeListener listener)
    {
        // The listener list is created lazily. Because it is transient, a deserialized Fields
        // starts without listeners and gets a new list on the next add.
        if(fieldListeners == null)
            fieldListeners = new EventListenerList();
        fieldListeners.add(RDC.ReportChangeListener.class, listener);
    }

    /**
     * Removes the listener.
     * @param listener the listener.
     */
    public void removeListener(RDC.ReportChangeListener listener)
    {
        if(fieldListeners == null)
        {
            return;
        } else
        {
            fieldListeners.remove(RDC.ReportChangeListener.class, listener);
            return;
        }
    }


    /**
     * Notifies every registered ReportChangeListener with a new ReportChange carrying the engine,
     * the field and the code. The codes used in this class are 0 for added, 1 for removed, 2 for
     * references changed, and 3 for moved or aliases changed. A null field is accepted only with
     * code 3.
     */
    void fireFieldChanged(Field field, int i)
    {
        if(field == null && i != 3)
        {
            throw new RuntimeException("Field is null");
        } else
        {
            if(fieldListeners == null)
            {
                return;
            } else
            {
                Object listeners[] = fieldListeners.getListenerList();
                // EventListenerList keeps class and listener pairs in one array, so the loop steps
                // by two from the end, checks the class at j, and takes the listener at j + 1.
                // Listeners added later are called first.
                for(int j = listeners.length - 2; j >= 0; j -= 2)
                    if(listeners[j] == RDC.ReportChangeListener.class)
                    {
                        RDC.ReportChangeListener reportlistener = (RDC.ReportChangeListener)listeners[j + 1];
                        reportlistener.onChange(new RDC.ReportChange(content.getEngine(), field, i));
                    }

                return;
            }
        }
    }

    /**
     * Static entry used from formula engines. Any Throwable from the notification is logged and
     * swallowed, so the caller's work continues.
     */
    static void notifyFieldChanged(FormulaEngines formulaengines, Field field, int i)
    {
        try
        {
            formulaengines.getFields().fireFieldChanged(field, i);
        }
        catch(Throwable throwable)
        {
            BaseUtils.printStackTrace(throwable);
            BaseUtils.info("Problems occurred while submit refresh event.");
        }
    }

    /**
     * Throws IndexOutOfBoundsException for i below zero or at or beyond the length, with null
     * counting as length zero; otherwise returns true. Example: i = 3 with 3 fields reports index
     * 3 of 3 field(s).
     */
    private boolean checkIndex(int i, Field fields[])
    {
        if(i < 0)
            throw new IndexOutOfBoundsException("The access to a field with zero based index less than zero (" + i + ") is impossible.");
        int j = fields == null ? 0 : fields.length;
        if(i >= j)
            throw new IndexOutOfBoundsException("The access to a field with zero based index " + i + " of " + j + " field(s) is impossible.");
        else
            return true;
    }

    /**
     * List counterpart of checkIndex, with the same rules and messages but using the list's size.
     */
    private boolean checkIndexInList(int i, DatabaseFieldList databasefieldlist)
    {
        if(i < 0) {
            throw new IndexOutOfBoundsException("The access to a field with zero based index less than zero (" + i + ") is impossible.");
        }
        int j = databasefieldlist == null ? 0 : databasefieldlist.size();
        if(i >= j) {
            throw new IndexOutOfBoundsException("The access to a field with zero based index " + i + " of " + j + " field(s) is impossible.");
        } else {
            return true;
        }
    }

    /**
     * Creates a group name field for the given group, appends it to the context array and fires
     * code 0. There is no readiness check or formula refresh here.
     */
    GroupField addGroupNameField(Group group)
    {
        GroupField groupfield = new GroupField(content, group);
        content.groupNameFields = (GroupField[])appendField(content.groupNameFields, groupfield);
        fireFieldChanged(groupfield, 0);
        return groupfield;
    }

    /**
     * Reads the slot directly, so a null array or bad index throws before removeFieldAt runs. The
     * field is fetched first so it can be reported with code 1 after the array is replaced.
     */
    void removeGroupNameField(int i)
    throws ReportException
    {
        GroupField groupfield = content.groupNameFields[i];
        content.groupNameFields = (GroupField[])removeFieldAt(content.groupNameFields, i);
        fireFieldChanged(groupfield, 1);
    }

    /**
     * Replaces the alias of all tables of the datasource with the new alias.
     */
    public void changeAllAliases(String newAliasName, Datasource database)
    throws ReportException
    {
        // An empty old alias makes changeAliases match every table name in the datasource's alias
        // list. With replaceAll set, it renames only referenced fields.
        changeAliases("", newAliasName, database, true);
    }

    public void changeAllAliases(String oldAliasName, String newAliasName, Datasource database)
    throws ReportException
    {
        changeAliases(oldAliasName, newAliasName, database, false);
    }

    /**
     * Renames database fields from the old alias to the new one, then passes the change to
     * summaries, selection formulas, groups, SQL fields, sort fields, subreport links and
     * formulas, and finally fires code 3 with a null field. It does nothing when the context or
     * its groups array is null.
     */
    private void changeAliases(String oldAliasName, String newAliasName, Datasource datasource, boolean replaceAll)
    throws ReportException
    {
        if(content == null)
            return;
        if(content.getGroups() == null)
            return;
        ReportContext2 reportcontext = content;
        int i = getDatabaseFieldsCount();
        StringList stringlist = new StringList(datasource.getAliasList());
        // Names are captured by index before any change, so a ReportException in the renaming loop
        // can restore them all.
        String oldNames[] = new String[i];
        for(int j = 0; j < i; j++)
            oldNames[j] = getDatabaseField(j).getName();

        ArrayList arraylist = new ArrayList();
        try
        {
            // The target table source is looked up by the new alias once; its SQL and field list
            // serve every renamed field.
            TableSource tablesource = datasource.getTableSource(newAliasName);
            for(int k = 0; k < i; k++)
            {
                DatabaseField databasefield = getDatabaseField(k);
                // In replace-all mode, unreferenced fields are left alone. So are fields
                // referenced only by joins and, when filtering is ignored, fields that appear in
                // the record selection filter.
                if(!replaceAll || databasefield.getReferenceHolderCount() > 0){
                    if(replaceAll)
                    {
                        boolean onlyJoins = true; // field is referenced by joins only
                        ReferencingObject holders[] = databasefield.getReferenceHolders();
                        for(int i1 = 0; i1 < holders.length; i1++)
                            if(!(holders[i1] instanceof Join))
                            {
                                onlyJoins = false;
                                break;
                            }

                        if(onlyJoins || reportcontext.getReportProperties().isIgnoreFiltering() && Database.isInFilter(databasefield, reportcontext.getRecordSelectionFormula()))
                            continue;
                    }
                    StringBuilder importer = new StringBuilder();
                    // For a table source defined by SQL, the statement is split into tokens, with
                    // space, quotes, comma, newline and carriage return returned as tokens. The
                    // code looks for an alias written as NAME AS ALIAS or NAME AS 'ALIAS', and the
                    // alias text becomes the column part of the new name. Example: the tokens X,
                    // space, AS, space, ', Total, ' after a token equal to field name X set the
                    // column part to Total.
                    if(tablesource.getSql() != null)
                    {
                        String sql = tablesource.getSql();
                        StringTokenizer stringtokenizer = new StringTokenizer(sql, " \"'\n\r,", true);
                        boolean nameFound = false;
                        boolean aliasFollows = false;
                        boolean aliasFound = false;
                        // The scan stops once an alias is found or the tokens run out. It never
                        // starts when the lowercased SQL does not contain the lowercased field
                        // name.
                        while(sql.toLowerCase().indexOf(databasefield.getName().toLowerCase()) != -1 && !aliasFound && stringtokenizer.hasMoreTokens()) 
                        {
                            String token = stringtokenizer.nextToken();
                            if(token.equalsIgnoreCase(databasefield.getName()))
                            {
                                nameFound = true;
                                continue;
                            }
                            // Any non-space token after the name other than AS cancels the match,
                            // so only an alias directly following the name counts.
                            if(nameFound && !token.equals(" "))
                            {
                                if(token.equalsIgnoreCase("as"))
                                {
                                    aliasFollows = true;
                                    nameFound = false;
                                    continue;
                                }
                                nameFound = false;
                            }
                            if(aliasFollows && !token.equals(" "))
                            {
                                importer.setLength(0);
                                if(token.equals("'"))
                                {
                                    boolean quoteClosed = false;
                                    while(stringtokenizer.hasMoreTokens() && !quoteClosed) 
                                    {
                                        String quotedToken = stringtokenizer.nextToken();
                                        if(quotedToken.equals("'"))
                                        {
                                            quoteClosed = true;
                                            continue;
                                        }
                                        importer.append(quotedToken);
                                    }
                                } else
                                {
                                    importer.setLength(0);
                                    importer.append(token);
                                }
                                aliasFound = true;
                            }
                        }

                    }
                    // The table part is the text before the first dot of the field name; for
                    // example, Orders.Amount yields Orders.
                    String newName = "";
                    String tableName = databasefield.getName();
                    int dotIndex = tableName.indexOf('.');
                    if(dotIndex >= 0)
                        tableName = tableName.substring(0, dotIndex);
                    dotIndex = tableName.lastIndexOf('.');
                    if(dotIndex >= 0)
                        tableName = tableName.substring(dotIndex + 1);
                    // A field is renamed when its table part equals the old alias, or when the old
                    // alias is empty and the table part is in the datasource's alias list.
                    if(oldAliasName.length() == 0 && stringlist.contains(tableName) || tableName.equals(oldAliasName))
                        try
                        {
                            // Without an SQL alias, the column part is everything after the table
                            // part and its dot, so Orders.Amount with new alias Sales becomes
                            // Sales.Amount.
                            if(importer.length() == 0)
                                importer.append(databasefield.getName().substring(tableName.length() + 1));
                            newName = newAliasName + "." + importer.toString();
                            // When a field with the target name already exists, it is queued for
                            // removal from the table source if it is unreferenced, is not this
                            // field and is not already queued, and this field is added to the
                            // table source's list in its place. The column label is copied over in
                            // any case.
                            if(content.getDatabaseFields().hasName(newName))
                            {
                                DatabaseField databasefield1 = getDatabaseField(newName);
                                if(!arraylist.contains(databasefield1) && databasefield1.getReferenceHolderCount() == 0 && databasefield1 != databasefield)
                                {
                                    arraylist.add(databasefield1);
                                    tablesource.addFieldToList(databasefield);
                                }
                                databasefield.setColumnLabel(databasefield1.getColumnLabel());
                            }
                            databasefield.setName(newName);
                        }
                        catch(ReportException reportexception)
                        {
                            // When renaming fails, a used field aborts the whole operation with
                            // FieldReferenced, and the outer catch restores every name. An unused
                            // field instead gets a new column on the table source and is renamed
                            // with its short name.
                            if(databasefield.isUsed()) {
                                throw ReportExceptionFactory.createReportException(ReportErrorCode.FieldReferenced, new Object[] {
                                        databasefield.getName(), newAliasName
                                });
                            }
                            tablesource.addColumn(databasefield.getShortName(), databasefield.getValueType());
                            databasefield.setName(newAliasName + "." + databasefield.getShortName());
                        }
                }
            }

            // Queued duplicates are removed from the table source only after all fields are
            // renamed, so the name lookups above still find them.
            for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); tablesource.removeField((DatabaseField) iterator.next()));
        }
        catch(ReportException reportexception1)
        {
            // Names are restored by position, matching the order captured in oldNames.
            int k1 = getDatabaseFieldsCount();
            for(int i2 = 0; i2 < k1; i2++)
                getDatabaseField(i2).setName(oldNames[i2]);

            throw reportexception1;
        }
        // From here on nothing is rolled back; each dependent part updates its own alias
        // references.
        for(int l1 = 0; content.summaryFields != null && l1 < content.summaryFields.length; l1++){
            content.summaryFields[l1].changeAliasName(oldAliasName, newAliasName);
        }
        if(reportcontext.getRecordSelectionFormula() != null)
            reportcontext.getRecordSelectionFormula().replaceAliasReferences(oldAliasName, newAliasName, datasource);
        if(reportcontext.getGroupSelectionFormula() != null)
            reportcontext.getGroupSelectionFormula().replaceAliasReferences(oldAliasName, newAliasName, datasource);
        for(int i2 = 0; i2 < content.getGroups().length; i2++)
            if(content.getGroups()[i2] != null){
                content.getGroups()[i2].changeAllAliases(oldAliasName, newAliasName, datasource);
            }
        if(content.sqlFields != null)
        {
            // With an empty old alias, all SQL fields are removed; otherwise each one is renamed.
            // Both loops run backwards, so a removal cannot shift indexes that are still to be
            // visited.
            if(oldAliasName.length() == 0)
            {
                for(int j2 = content.sqlFields.length - 1; j2 >= 0; j2--)
                    removeSQLField(j2);

            } else
            {
                for(int k2 = content.sqlFields.length - 1; k2 >= 0; k2--)
                    content.sqlFields[k2].changeAliasName(oldAliasName, newAliasName);

            }
        }
        // Sort fields recompute their names through updateName after their source fields were
        // renamed.
        for(int l2 = 0; content.sortFields != null && l2 < content.sortFields.length; l2++){
            content.sortFields[l2].updateName();
        }
        try
        {
            // Subreport link updates are best effort: any exception is only logged, and only in
            // debug mode.
            Subreport subreport = content.getEngine().getSubReportElement();
            if(subreport != null)
            {
                for(int k3 = 0; k3 < subreport.subreportLinks.length; k3++)
                    subreport.subreportLinks[k3].changeAliases(oldAliasName, newAliasName, datasource);

            }
        }
        catch(Exception exception)
        {
            if(BaseUtils.isDebug())
                BaseUtils.debug(exception);
        }
        int i3 = 0;
        if(content.formulaFields != null){
            i3 = content.formulaFields.length;
        }
        for(int j3 = 0; j3 < i3; j3++){
            content.formulaFields[j3].replaceAliasReferences(oldAliasName, newAliasName, datasource);
        }
        // Code 3 is the one change code that fireFieldChanged accepts with a null field.
        fireFieldChanged(null, 3);
    }

    /**
     * Checks if the report has only tables from one database connection.
     * @return true when there are only tables or false if there are also SQL commands or Stored Procedures used.
     */
    public boolean onlyTablesAndOneConnection()
    {
        // True only for exactly one datasource that passes isPlainDatasource; zero or several
        // datasources give false.
        DatabaseTables databasetables = content.getDatabaseTables();
        int i = databasetables.getDatasourceCount();
        if(i > 1 || i == 0)
            return false;
        return isPlainDatasource(databasetables.getDatasource(0));
    }

    /**
     * A datasource is plain when none of its table sources has SQL, a raw type of 2 or 3, or a
     * type other than 1, and no prompt field is a stored procedure parameter. The prompt check
     * covers all of the report's prompts, whatever their datasource. An exception from getType is
     * logged in debug mode and counts as passing.
     */
    private boolean isPlainDatasource(Datasource database)
    {
        if(database == null)
            throw new IllegalArgumentException("Parameter 'datasource' is null");
        for(int j = 0; j < database.getTableSourceCount(); j++)
        {
            TableSource tablesource = database.getTableSource(j);
            if(tablesource.getSql() != null)
                return false;
            if(tablesource.getRawType() == 3 || tablesource.getRawType() == 2)
                return false;
            try
            {
                if(tablesource.getType() != 1) //TABLE
                    return false;
            }
            catch(Exception exception)
            {
                if(BaseUtils.isDebug())
                    BaseUtils.debug(exception);
            }
        }

        if(content.getPromptFields() != null)
        {
            for(int i = 0; i < content.getPromptFields().length; i++)
                if(content.getPromptFields()[i].sprocParameterName != null)
                    return false;

        }
        return true;
    }

    /**
     * Works in two passes: it counts the type-0 formulas, then copies them in order into an array
     * of exactly that size, dropping every other formula type. A null array is left as it is.
     */
    void keepPlainFormulaFields()
    {
        int i = 0;
        if(content.formulaFields == null)
            return;

        for(int j = 0; j < content.formulaFields.length; j++)
            if(content.formulaFields[j].getFormulaType() == 0)
                i++;

        FormulaField plainFormulas[] = new FormulaField[i];
        i = 0;
        for(int k = 0; k < content.formulaFields.length; k++)
            if(content.formulaFields[k].getFormulaType() == 0)
                plainFormulas[i++] = content.formulaFields[k];

        content.formulaFields = plainFormulas;
    }

    /**
     * Group name fields are addressed one-based here, so id 1 returns element 0, and id 0 or an id
     * past the end throws ArrayIndexOutOfBoundsException.
     */
    static Field getGroupNameFieldAt(int i, ReportContext2 reportcontext) throws ArrayIndexOutOfBoundsException
    {
        return reportcontext.groupNameFields[i - 1];
    }



    /**
     * Takes the reference from the refname attribute, falling back to value, and the id from
     * Group.getIdAttribute, then resolves both through findFieldByRef.
     */
    static Field fieldFromAttributes(Attributes attributes, ReportContext2 reportcontext)
    {
        String refName = attributes.getValue("refname");
        if(refName == null) {
            refName = attributes.getValue("value");
        }
        int i = Group.getIdAttribute(attributes);
        return findFieldByRef(refName, i, reportcontext);
    }

    /**
     * Name-only lookup; it passes id -1, which matters only for group name references.
     */
    static Field fieldByName(String refname, ReportContext2 reportcontext)
    {
        return findFieldByRef(refname, -1, reportcontext);
    }

    /**
     * Resolves a name within one field kind. Database fields use findByName, group name fields use
     * their one-based id through getGroupNameFieldAt, and the other kinds use a case-insensitive
     * linear search of their arrays. Type 0, unknown types and null arrays give null.
     */
    static Field findFieldByType(String fieldName, int type, int id, ReportContext2 reportcontext)
    {
        Field[] array = null;
        switch(type)
        {
            case 14:
                return reportcontext.getDatabaseFields().findByName(fieldName);

            case 13:
                array = reportcontext.formulaFields;
                break;

            case 10:
                array = reportcontext.specialFields;
                break;

            case 11:
                array = reportcontext.summaryFields;
                break;

            case 12:
                return getGroupNameFieldAt(id, reportcontext);

            case 15:
                array = reportcontext.sortFields;
                break;

            case 17:
                array = reportcontext.sqlFields;
                break;

            case 0:
            default:
                return null;

            case 16:
                array = reportcontext.getPromptFields();
                break;
        }
        if(array == null)
            return null;
        for(int i = 0; i < array.length; i++)
        {
            Field field = array[i];
            if(fieldName.equalsIgnoreCase(field.name))
                return field;
        }

        return null;
    }

    /**
     * Strips surrounding braces and lets ReportContext2.getFieldTypeCode classify the name. For
     * every kind except database fields it drops the first character, keeping database names
     * whole, and passes the rest to findFieldByType. A null context or name gives null.
     */
    static Field findFieldByRef(String refName, int id, ReportContext2 reportcontext)
    {
        if(reportcontext == null || refName == null)
            return null;
        String strippedName = stripBraces(refName);
        int type = ReportContext2.getFieldTypeCode(strippedName);
        String fieldName = type == 14 ? strippedName : strippedName.substring(1);
        return findFieldByType(fieldName, type, id, reportcontext);
    }

    /**
     * Special fields are named by SpecialField.Kind constant names. The kind id is passed to
     * getSpecialField, so it goes through the RDC.sortedFieldOrder mapping. An unknown name, or
     * any other exception, gives null.
     */
    static Field findSpecialField(String value, ReportContext2 reportcontext)
    {
        if(value != null)
        {
            try
            {
                int i = SpecialField.Kind.valueOf(value).getId();
                return reportcontext.getFields().getSpecialField(i);
            }
            catch(Exception exception)
            {
                return null;
            }
        }
        return null;
    }


    /**
     * When the string starts with a brace, removes its first and last characters without checking
     * the last one; {Orders.Amount} becomes Orders.Amount. The string must be non-empty.
     */
    static String stripBraces(String s)
    {
        if(s.charAt(0) == '{')
            s = s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * Turns a field reference given by XML attributes into a field and never returns null, because
     * anything unresolved becomes an UnknownField. The type attribute, mapped through
     * AttributeWriter.typeCodes, picks the lookup strategy.
     */
    static Field readFieldFromXml(Attributes attributes, ReportContext2 reportcontext)
    {
        Field field = null;
        String typeName = attributes.getValue("type");
        int type = AttributeWriter.typeCodes.get(typeName);
        String value = attributes.getValue("value");
        switch(type)
        {
            case 0:
            default:
                // Type 0 and unknown types go through the reference lookup. Exceptions there are
                // logged and leave the field null, which leads to an UnknownField.
                try {
                    field = fieldFromAttributes(attributes, reportcontext);
                } catch (Exception e) {
                    BaseUtils.error(e);
                }
                break;
            case 10:
                field = findSpecialField(value, reportcontext);
                break;
            case 15:
                field = reportcontext.getFields().getSortField(value);
                break;
            case 11:
                // Summary values starting with # or {# refer to an existing summary. Any other
                // value is read as an operation name, a space, then arguments. Example: "Op
                // ({A.b}, {C.d})" gives Op and, after splitting on parentheses, commas and braces
                // and dropping blank parts in parseSummaryField, the names A.b and C.d.
                if (value.startsWith("{#") || value.startsWith("#")) {
                    field = fieldFromAttributes(attributes, reportcontext);
                    break;
                }
                int i = value.indexOf(" ");
                field = parseSummaryField(reportcontext, value.substring(0, i), value.substring(i + 1).split("[(),{}]"), value);
                break;
            case 12:
                // Group name fields are addressed by their one-based id attribute.
                field = getGroupNameFieldAt(Integer.valueOf(attributes.getValue("id")), reportcontext);
                break;
        }

        if(field == null)
            field = new UnknownField();
        return field;
    }

    /**
     * Builds or finds the summary described by the parsed text. Blank split parts are dropped. The
     * first name is the summarized field and must resolve, otherwise an error is logged and null
     * returned. A second name, if present, is resolved but may come back null.
     */
    static Field parseSummaryField(ReportContext2 report, String sumOp, String[] args, String name) {
        ArrayList listNames = new ArrayList();
        for (String arg : args) {
            if (arg.trim().length() > 0) {
                listNames.add(arg);
            }
        }
        int op = SummaryField.getSummaryOperation(sumOp);
        String fname1 = (String) listNames.get(0);
        Field field = Fields.fieldByName(fname1, report);
        if (field == null) {
            BaseUtils.error("field unknown while parsing summary field definition: " + fname1);
            return null;
        }
        Field field2nd = null;
        if (listNames.size() > 1) {
            String fname2nd = (String) listNames.get(1);
            field2nd = Fields.fieldByName(fname2nd, report);
        }
        SummaryField summaryField = new SummaryField(report);
        summaryField.setSummaryOperation(op);
        summaryField.setField(field);
        if (field2nd != null) {
            summaryField.setField2nd(field2nd);
        }
        try {
            Fields fields = report.getFields();
            int count = fields.getSummaryFieldsCount();
            // An existing summary on an equal field, with the same operation and exactly the given
            // name, is reused whatever its second field is. Otherwise a generated name is used and
            // the summary is registered through addSummaryField. The SummaryField built above only
            // supplies that generated name.
            for (int i = 0; i < count; i++) {
                SummaryField iSpecField = fields.getSummaryField(i);

                if (iSpecField.getField().equals(field)
                    && iSpecField.getSummaryOperation() == op) {//same summary

                    Field existing2nd = iSpecField.getField2nd();
                    String existingSpecName = iSpecField.getName();

                    if (existingSpecName.equals(name)) {
                        if (existing2nd == null && field2nd == null) {
                            return iSpecField;
                        }

                        if (existing2nd != null && existing2nd.equals(
                            field2nd)) {
                            return iSpecField;
                        }
                        return iSpecField;
                    }

                }
            }
            summaryField.setName(
                SummaryField.generateName(field.getName(), null, op,
                    field2nd != null ? field2nd.getName() : null));
            return fields.addSummaryField(field, field2nd,
                op, summaryField.getName());
        } catch (ReportException ex) {
            // A ReportException from the readiness checks or from registration is logged, and the
            // method then returns null.
            BaseUtils.printStackTrace(ex);
        }

        return null;
    }

    /**
     * Finds the field's index by identity within its kind, removes it through the matching public
     * remover, and returns false when it is not found. Special and group name fields give false
     * because indexOfField has no case for them.
     */
    public boolean removeField(Field field) throws ReportException {
        int i = indexOfField(field);
        if (i != -1) {
            switch(field.getType()) {
                default:
                    break;
                case 11:
                    removeSummaryField(i);
                    break;
                case 13:
                    removeFormulaField(i);
                    break;
                case 14:
                    removeDatabaseField(i);
                    break;
                case 15:
                    removeSortField(i);
                    break;
                case 16:
                    removePromptField(i);
                    break;
                case 17:
                    removeSQLField(i);
                    break;
            }
        }
        return i != -1;
    }

    /**
     * Identity search through the public getters, so each probe also runs the engine readiness
     * check.
     */
    private int indexOfField(Field field) throws ReportException {
        switch (field.getType()) {
            case 14:
                for (int i = 0; i < getDatabaseFieldsCount(); i++) {
                    if (getDatabaseField(i) == field) {
                        return i;
                    }
                }
                return -1;
            case 13:
                for (int i = 0; i < getFormulaFieldsCount(); i++) {
                    if (getFormulaField(i) == field) {
                        return i;
                    }
                }
                return -1;
            case 11:
                for (int i = 0; i < getSummaryFieldsCount(); i++) {
                    if (getSummaryField(i) == field) {
                        return i;
                    }
                }
                return -1;
            case 15:
                for (int i = 0; i < getSortFieldsCount(); i++) {
                    if (getSortField(i) == field) {
                        return i;
                    }
                }
                return -1;
            case 17:
                for (int i = 0; i < getSQLExpressionFieldsCount(); i++) {
                    if (getSQLExpressionField(i) == field) {
                        return i;
                    }
                }
                return -1;
            case 16:
                for (int i = 0; i < getPromptFieldsCount(); i++) {
                    if (getPromptField(i) == field) {
                        return i;
                    }
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Placeholder returned when an XML field reference cannot be resolved: it is named Unknown,
     * has value type -1, writes no XML and yields a null value.
     */
    protected static class UnknownField extends Field {

        public UnknownField() {
            name = "Unknown";
            setValueType(-1);
        }

        @Override
        Field[] newArray(int e) {
            return new UnknownField[e];
        }

        @Override
        protected void writeXml(PrintWriter printwriter, int i) {
        }

        @Override
        public void setName(String newValue) throws ReportException {
            name = newValue;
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
     * Context that owns the field arrays these methods read and replace.
     */
    private ReportContext2 content;
    /**
     * Group name fields collected during loading and consumed by linkFieldsAfterLoad; this list is
     * separate from the context's groupNameFields array.
     */
    List<Field> groupNameFields;
    /**
     * While false, refreshFormulaReferences does nothing; setReferenceUpdateEnabled toggles it.
     */
    private boolean referenceUpdates;
    /**
     * Transient, so registered listeners are not serialized with this object.
     */
    private transient EventListenerList fieldListeners;
    /**
     * Line elements collected during loading, which linkFieldsAfterLoad matches to their end
     * sections.
     */
    List<Element> lineElements;

    /**
     * Lets bulk operations switch off formula reference refreshing; while it is off, adding fields
     * does not re-resolve existing formulas.
     */
    void setReferenceUpdateEnabled(boolean updateEnabled)
    {
        referenceUpdates = updateEnabled;
    }

    /**
     * Gets count of available user Functions
     */
    public int getFunctionsCount()
    {
        // The user function accessors delegate to the context's userFunctions container.
        return content.userFunctions.getFunctionsCount();
    }

    /**
     * Gets function with given index
     */
    public UserFunction getFunction(int index)
    {
        return content.userFunctions.getFunction(index);
    }

    /**
     * Gets function with given name
     */
    public UserFunction getFunction(String name)
    {
        return content.userFunctions.getFunction(name);
    }

    /**
     * Adds new user function to the report.
     * @param name the name of the function
     * @param formula formula of the function
     * @param function the syntax of the function
     */
    public UserFunction addFunction(String name, String formula, int function)
    {
        // The function is created from its name and syntax, the third argument, and receives its
        // formula afterwards.
        UserFunction userfunction = content.userFunctions.createFunction(name, function);
        userfunction.setFormula(formula);
        return userfunction;
    }	
}
