package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Base for all report fields. Each field counts its reference holders and writes itself as a
 * <Field> XML element; subclasses supply the name rules, the child content and the array type.
 */
public abstract class Field implements Serializable, ReferenceTarget, NodeParser {

    ReportContext2 report;        // Report context

    /**
     * Type of the field
     */
    /* package */int type;

    /**
     * Name of field
     */
    String name;

    /**
     * Short name
     */
    String shortName;

    /**
     * Position Index in fields-array
     */
    private int pos = -1;

    /**
     * Value type of the field
     */
    int valueType = -1;

    /**
     * Initialized to -1 and not otherwise used in this class.
     */
    int sequence = -1;

    int groupNumber;

    /**
     * Group that sort this field (if any)
     */
    private Group group;

    /**
     * Field of summary, field of group. null if none
     */
    private Field field;

    /**
     * Set on fields that their parent writes inline. See writeXml and writeTaggedXml.
     */
    boolean nested = false;

    // Value types for fields
    public static final int NUMBER = 6;

    public static final int CURRENCY = 7;

    public static final int BOOLEAN = 8;

    public static final int DATE = 9;

    public static final int TIME = 10;

    public static final int STRING = 11;

    /**
     * BINARY and DATABASE_FIELD share the value 14. Value types and field types are separate
     * ranges and must not be compared with each other.
     */
    public static final int BINARY = 14;

    public static final int DATETIME = 15;

    public static final int CURSOR = -10;

    public static final int UNKNOWN = -1;

    // Field types
    public static final int DATABASE_FIELD = 14;

    public static final int FORMULA_FIELD = 13;

    public static final int SUMMARY_FIELD = 11;

    public static final int SPECIAL_FIELD = 10;

    public static final int GROUP_NAME_FIELD = 12;

    public static final int PARAMETER_FIELD = 16;

    public static final int SORT_FIELD = 15;

    public static final int SQL_FIELD = 17;

    //static fields registration
    static void registerTypeNames(StringIntMap field) {
        // These names must match typeToClassName so that written XML can be read back.
        field.put("SpecialVarField", SPECIAL_FIELD);
        field.put("SummaryField", SUMMARY_FIELD);
        field.put("GroupNameField", GROUP_NAME_FIELD);
        field.put("FormulaField", FORMULA_FIELD);
        field.put("DatabaseField", DATABASE_FIELD);
        field.put("SortField", SORT_FIELD);
        field.put("PromptVarField", PARAMETER_FIELD);
        field.put("SqlExprField", SQL_FIELD);
    }

    /**
     * Creates a new array of this field's kind.
     *
     * @param size the length of the array
     * @return the new array
     */
    abstract Field[] newArray(int size);

    Field() {
    }

    /**
     * Returns the param string of this field
     *
     * @return the param string of this field, never null
     */
    public String paramString() {
        // Without a report only the class name is returned. Otherwise a localized "withName"
        // message with the quoted name is appended.
        String str = getClassName() + (report == null ? "" : report.getEngine().getMsg("withName", "\'" + name + "\'"));
        return str;
    }

    /**
     * get the alias name of the field.
     *
     * @return alias name, never null
     */
    String getAliasName() {
        String value = Field.decorateName(type, name);
        return value;
    }

    /**
     * Get placeholder name of field (getAliasName() extended to {})
     *
     * @return placeholder name, never null
     * @see #getAliasName()
     */
    public String getPlaceholderName() {
        String value = Field.decorateName(type, name);
        return "{" + value + "}";
    }

    /**
     * ease to decorate the field name with optional symbols
     *
     * @param type symbols are added, see types
     * @param name
     * @return the new name, never null
     */
    private static String decorateName(int type, String name) {
        // The prefixes match getRefName: '#' for summary, '?' for prompt, '%' for SQL and '@' for
        // formula. Every other type, including group name fields, keeps the bare name.
        switch (type) {
            case SUMMARY_FIELD:
                name = '#' + name;
                break;
            case PARAMETER_FIELD:
                name = '?' + name;
                break;
            case SQL_FIELD:
                name = '%' + name;
                break;
            case FORMULA_FIELD:
                name = '@' + name;
                break;
            case DATABASE_FIELD:
                // database fields keep their name
                break;
        }
        return name;
    }

    /**
     * Get name of the field
     *
     * @return Name of field
     */
    public String getName() {
        return name;
    }

    /**
     * Get field name of field regarding type. GroupNameFields string contain additional Group number.
     */
    public String getRefName() {

        // Unlike decorateName, a group name field refers through its group field's reference name.
        // This requires getField() to be non-null, so it fails for an unlinked group name field.
        switch (type) {
            case SUMMARY_FIELD:
                return '#' + name;
            case GROUP_NAME_FIELD:
                return "Groupname:" + getField().getRefName();
            case PARAMETER_FIELD:
                return '?' + name;
            case FORMULA_FIELD:
                return '@' + name;
            case SQL_FIELD:
                return '%' + name;
            default:
                return name;
        }
    }

    /**
     * Set name of field
     *
     * @param name of field
     * @throws ReportException
     */
    public abstract void setName(String name) throws ReportException;

    /**
     * Field of a group field ( for fields at the (Left) Header/Footer level) or field of an summary field
     *
     * @return Field (if any)
     */
    public Field getField() {
        return field;
    }

    /**
     * Set datapoint of this field.
     *
     * @param field Datapoint (if any)
     */
    public void setField(Field field) {
        this.field = field;
    }

    /**
     * Get Field type
     *
     * @return Type (see Fields)
     */
    public int getType() {
        return type;
    }

    /**
     * Get group this field is sorted for, if any
     *
     * @return Group (if any)
     */
    public Group getGroup() {
        return group;
    }

    /**
     * Set Group this field is sorted for;
     *
     * @param group (if any)
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Get the Valuetype of field
     *
     * @return valueType
     * @see com.inet.report.Field#setValueType
     * @see com.inet.report.Field#STRING
     * @see com.inet.report.Field#BOOLEAN
     * @see com.inet.report.Field#DATE
     * @see com.inet.report.Field#DATETIME
     * @see com.inet.report.Field#BINARY
     * @see com.inet.report.Field#NUMBER
     * @see com.inet.report.Field#CURRENCY
     * @see com.inet.report.Field#CURSOR
     * @see com.inet.report.Field#UNKNOWN
     */
    public int getValueType() throws ReportException {
        return valueType;
    }

    /**
     * Returns a string representation of the value type
     *
     * @return the value type, never null
     */
    String getValueTypeName() {
        String str;
        switch (valueType) {
            case STRING:
                str = "STRING";
                break;
            case BOOLEAN:
                str = "BOOLEAN";
                break;
            case DATE:
                str = "DATE";
                break;
            case TIME:
                str = "TIME";
                break;
            case DATETIME:
                str = "DATETIME";
                break;
            case BINARY:
                str = "BINARY";
                break;
            case NUMBER:
                str = "NUMBER";
                break;
            case CURRENCY:
                str = "CURRENCY";
                break;
            case CURSOR:
                str = "CURSOR";
                break;
            case UNKNOWN:
            default:
                str = "UNKNOWN";
        }
        return str;
    }

    /**
     * Set the value type of this field. Fields return this on <code>getValueType()</code>.
     *
     * @param vt value type
     */
    public void setValueType(int vt) {
        switch (vt) {
            case STRING:
            case BOOLEAN:
            case DATE:
            case DATETIME:
            case BINARY:
            case TIME:
            case NUMBER:
            case CURRENCY:
            case CURSOR:
            case UNKNOWN:
            // 1024 is accepted here although no named constant exists for it, and getValueTypeName
            // reports it as UNKNOWN.
            case 1024:
                valueType = vt;
                break;
            default:
                throw new IllegalArgumentException("Illegal argument for value type " + vt + ". Expected NUMBER,CURRENCY,BOOLEAN,DATE,TIME,STRING,BINARY,DATETIME or CURSOR");
        }
    }

    /**
     * Write xml for field
     */
    void writeXml(PrintWriter w, int level) throws ReportException {
        String is = BaseUtils.indent(level);
        level++;
        StringBuffer sb = new StringBuffer();

        if (name != null) {
            XmlWriter.appendProperty(sb, level, "name", name);
        }
        if (shortName != null) {
            XmlWriter.appendProperty(sb, level, "shortName", shortName);
        }

        // A nested field is written inline as a child element after writeChildren, not as an id
        // reference. Group fields never write their field reference in this format.
        if (field != null && !field.nested && !(this instanceof GroupField)) {
            XmlWriter.appendReference(sb, level, field, "id");
        }

        // Prompt fields keep their stored value type. Other fields refresh it from getValueType
        // before it is written. A ReportException keeps the previous value, and an
        // IllegalArgumentException is logged.
        if (!(this instanceof PromptField)) {
            try {
                valueType = getValueType();
            } catch (ReportException e) {
                // ignore errors
            }
            catch (IllegalArgumentException e) {
                BaseUtils.printStackTrace(e);
            }
        }
        // The id attribute is emitted only when indexOf() is negative, and -1 is also what indexOf
        // returns on error.
        w.print(is + "<" + "Field" + XmlWriter.attribute("type", getClassName()) + (report != null && indexOf() < 0 ? XmlWriter.attribute("id", XmlWriter.encodeInt(indexOf())) : "") + XmlWriter.attribute("valueType", XmlWriter.encodeInt(valueType)) + ">\n");
        if (sb.length() > 0) {
            w.print(sb.toString());
        }
        writeChildren(w, level);

        // Writes a nested field
        if (field != null && field.nested) {
            field.writeXml(w, level);
        }

        w.print(is + "<" + "/" + "Field" + ">\n");
    }

    /**
     * Write xml for field
     */
    void writeTaggedXml(PrintWriter w, int level) throws ReportException {
        String is = BaseUtils.indent(level);
        level++;
        StringBuffer sb = new StringBuffer();

        if (name != null) {
            XmlWriter.appendTaggedProperty(sb, level, FieldAttributeTag.Name.name(), name);
        }
        if (shortName != null) {
            XmlWriter.appendTaggedProperty(sb, level, FieldAttributeTag.ShortName.name(), shortName);
        }

        if (field != null && !field.nested) {
            XmlWriter.appendTaggedReference(sb, level, field, "id");
        }

        if (!(this instanceof PromptField)) {
            try {
                valueType = getValueType();
            } catch (Exception e) {
                // ignore errors
                BaseUtils.warning("Report contains an error:" + e.getMessage());
            }
        }

        String fieldName = getClassName();
        // Uses report without a null check, although the next statement tests report for null. The
        // record and group selection formulas are written under their own type names, so they can
        // be told apart on reading.
        if (report.recordSelectionFormula == this) {
            fieldName = "RecordSelection";
        } else if (report.groupSelectionFormula == this) {
            fieldName = "GroupSelection";
        }

        w.print(is + "<" + "Field" + XmlWriter.attribute("type", fieldName) + (report != null && indexOf() < 0 ? XmlWriter.attribute("id", XmlWriter.encodeInt(indexOf())) : "") + XmlWriter.attribute("valueType", XmlWriter.encodeInt(valueType)) + ">\n");
        if (sb.length() > 0) {
            w.print(sb.toString());
        }
        // A nested group field writes reference properties in place of its regular content.
        if (this instanceof GroupField && nested) {
            ((GroupField) this).writeReferenceProperties(w, level);
        } else {
            writeContent(w, level);
        }

        w.print(is + "<" + "/" + "Field" + ">\n");
    }

    /**
     * Only <code>writeTaggedXml</code> will call this. Fields need only to overwrite this method.
     */
    protected abstract void writeContent(PrintWriter w, int level) throws ReportException;

    /**
     * Writes all fields which know fields. Only <code>writeXml</code> will call this. Fields need only to overwrite this
     * method.
     */
    abstract void writeChildren(PrintWriter w, int level) throws ReportException;

    /**
     * Get the classname of this field. E.g. SummaryField.
     *
     * @return classname
     */
    String getClassName() {
        return Field.typeToClassName(type);
    }

    static String typeToClassName(int type) {
        // Types that are not mapped, such as -1, give "unknown".
        String name = "unknown";
        switch (type) {
            case GROUP_NAME_FIELD:
                name = "GroupNameField";
                break;
            case DATABASE_FIELD:
                name = "DatabaseField";
                break;
            case SUMMARY_FIELD:
                name = "SummaryField";
                break;
            case SPECIAL_FIELD:
                name = "SpecialVarField";
                break;
            case SORT_FIELD:
                name = "SortField";
                break;
            case FORMULA_FIELD:
                name = "FormulaField";
                break;
            case PARAMETER_FIELD:
                name = "PromptVarField";
                break;
            case SQL_FIELD:
                name = "SqlExprField";
                break;
        }
        return name;
    }

    void applyAttribute(int attribute, String value, ParseContext pc) {
        switch (attribute) {
            case 173:
                try {
                    setName(value);
                } catch (ReportException e) {
                    // TODO: log exception
                    this.name = value;
                } catch (IllegalArgumentException e) {
                    // TODO: log exception
                    this.name = value;
                }
                // Runs after the name is set, so the lookup uses the final name. A database field
                // is registered with the report only if its name is not already listed there.
                if (this instanceof DatabaseField) {
                    if (report.getDatabaseFields().indexOf(name) == -1) {
                        // field needs to be added to the source
                        report.getDatabaseFields().add((DatabaseField) this);
                    }
                }
                // 14 equals DATABASE_FIELD, so the field is bound to its database column once it
                // has a name.
                if (type == 14) {
                    ReportBlockReader2.resolveDatabaseField(report.getDatabase(), (DatabaseField) this);
                }
                break;
            case 174:
                this.shortName = value;
                break;
            case 204:
                // Integer.parseInt throws NumberFormatException on non-numeric input. It is not
                // caught here.
                groupNumber = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    public static enum FieldAttributeTag {
        DefaultAttribute, Name, ShortName, GroupNumberType, PromptValue
    }

    void parseAttribute(String tag, Attributes atts) throws ReportException {
        String value;

        // A tag without a value attribute is skipped completely.
        if ((value = atts.getValue("value")) == null) {
            // ignore
            return;
        }
        FieldAttributeTag tagName = FieldAttributeTag.DefaultAttribute;
        // Unknown tag names fall back to DefaultAttribute and are ignored.
        try {
            tagName = FieldAttributeTag.valueOf(tag);
        } catch (IllegalArgumentException e) {
        }
        switch (tagName) {
            case Name:
                try {
                    // When setName rejects the value, the raw value is still stored directly, so
                    // loading a report keeps names that setName would refuse.
                    setName(value);
                } catch (ReportException e) {
                    // TODO: log exception
                    this.name = value;
                } catch (IllegalArgumentException e) {
                    // TODO: log exception
                    this.name = value;
                }
                if (this instanceof DatabaseField) {
                    if (report.getDatabaseFields().indexOf(name) == -1) {
                        // field needs to be added to the source
                        report.getDatabaseFields().add((DatabaseField) this);
                    }
                }
                if (type == 14) {
                    ReportBlockReader2.resolveDatabaseField(report.getDatabase(), (DatabaseField) this);
                }
                break;
            case ShortName:
                this.shortName = value;
                break;
            case GroupNumberType:
                groupNumber = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the position of this field in its collection.
     */
    public int indexOf() {
        try {
            // Errors are logged and mapped to -1, the same value as "not found".
            return report.indexOfField(false, this);
        } catch (ReportException e) {
            BaseUtils.error(e);
            return -1;
        }
    }

    void replaceReferences(String orgName, String newName, Datasource datasource) throws ReportException {
        if (field != null) {
            field.replaceReferences(orgName, newName, datasource);
        }
        // References inside a removed group are left unchanged.
        if (this.getGroup() != null) {
            if (!this.getGroup().isRemoved()) {
                this.getGroup().replaceReferences(orgName, newName, datasource);
            }
        }
    }

    /**
     * Returns a flag that indicates that this field is used in the report. This field would be shown or is used by
     * another field in the report.
     *
     * @return is the field used, <code>true</code> the field is used
     */
    public boolean isUsed() {
        // A field with no holders is unused. Otherwise a holder only counts if it is itself in
        // use, with the formula-type rules below.
        if (this.getReferenceHolderCount() == 0) {
            return false;
        }
        Object[] holders = this.getReferenceHolders();
        for (int i = 0; i < holders.length; i++) {
            if (holders[i] instanceof Field) {
                int type = ((Field) holders[i]).getType();
                if (type == Field.FORMULA_FIELD) {
                    FormulaField field = (FormulaField) holders[i];
                    // Formula type 0 passes usage on only when that formula is used itself. This
                    // recursion has no guard against a cycle of formulas that reference each
                    // other.
                    if (field.getFormulaType() == 0) {
                        // this formula only counts if it is used itself
                        if (field.isUsed()) {
                            return true;
                        }
                    } else if (field.getFormulaType() == 3) {
                        return true;
                    } else if (field.getFormulaType() == 2
                            || field.getFormulaType() == 1) {
                        return true;
                    }
                } else if (type == Field.SUMMARY_FIELD || type == Field.SQL_FIELD) {
                    if (((Field) holders[i]).isUsed()) {
                        return true;
                    }
                }
            } else if (holders[i] instanceof Join) {
                // ignore. generally no table would be deleted if it is used for a join
                continue;
            } else {
                // all other is used by default
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the field with the specified Name already exists.
     *
     * @param name the name of the field.
     * @return true if the field exists else false
     */
    public boolean checkNameExists(String name) {
        // A field without a name never matches. The comparison ignores case, like rename.
        if (this.name == null) {
            return false;
        }
        return this.name.equalsIgnoreCase(name);
    }

    /**
     * Maps each holder to a ReferenceCount, so one holder may reference this field several times.
     * The holder stays a key until its count drops back to zero.
     */
    private final HashMap referenceHolders = new HashMap();

    /**
     * Adds a reference holder.
     *
     * @param holder a holder,trigger, report, section,formula
     */
    public void addReferenceHolder(ReferenceHolder holder) {
        // The first reference from a holder adds an entry with count 1; later ones only increment
        // it. Either way the holder is told through addReferencedObject, so both sides stay in
        // step.
        ReferenceCount count = (ReferenceCount) referenceHolders.get(holder);
        if (count == null) {
            referenceHolders.put(holder, new ReferenceCount(1));
        } else {
            count.increment();
        }
        holder.addReferencedObject(this);
    }

    /**
     * Returns all reference holders
     *
     * @return the array with all reference holders, <code>null</code> or not filled array are not possible
     */
    public final Object[] getReferenceHolders() {
        return referenceHolders.keySet().toArray();
    }

    /**
     * Returns the count of all unique holders
     *
     * @return the count of all unique holders
     */
    public final int getReferenceHolderCount() {
        return referenceHolders.size();
    }

    /**
     * Returns the real count of all references, summed over all holders.
     *
     * @return the the real count of all holders
     * @see #getReferenceHolderCount()
     */
    public final int getRealReferenceCount() {
        // Sums the per-holder counts. If holder A references this field twice and holder B once,
        // this returns 3, while getReferenceHolderCount returns 2.
        int count = 0;
        Object[] holders = getReferenceHolders();
        for (int i = 0; i < holders.length; i++) {
            count += ((ReferenceCount) referenceHolders.get(holders[i])).getCount();
        }
        return count;
    }

    /**
     * Remove a reference holder
     *
     * @param holder a holder,trigger, report, section,formula
     */
    public final void removeReferenceHolder(ReferenceHolder holder) {
        // A holder that is not registered is ignored here, but removeReferencedObject is still
        // called on it. The entry is dropped only when its count reaches zero, so two adds
        // followed by one remove keep the holder listed.
        ReferenceCount count = (ReferenceCount) referenceHolders.get(holder);
        if (count != null) {
            if (count.decrement() == 0) {
                referenceHolders.remove(holder);
            }
        }
        holder.removeReferencedObject(this);
    }

    /**
     * Change the name of the field to <code>newName</code> and change all fields which contain the old name to the
     * <code>newName</code>. Current only the FormulaField and the SQL Expression Field are supported.
     *
     * @param newName the new name of that field
     * @throws ReportException if a field with the <code>newName</code> exists.
     */
    public void rename(String newName) throws ReportException {
        // The duplicate-name check is case-insensitive and covers only summary, formula, prompt
        // and SQL fields. Other types go straight on to the '}' check.
        switch (this.getType()) {
            case SUMMARY_FIELD:
                if (report.summaryFields != null) {
                    for (int i = 0; i < report.summaryFields.length; i++) {
                        if ((report.summaryFields[i] != this) && report.summaryFields[i].getName().equalsIgnoreCase(newName)) {
                            throw EngineReportExceptionFactory.createReportException(report.getEngine(),
                                    "fieldWithNameAlreadyExists", "SummaryField", newName);
                        }
                    }
                }
                break;
            case FORMULA_FIELD:

                if (report.formulaFields != null) {
                    for (int i = 0; i < report.formulaFields.length; i++) {
                        if ((report.formulaFields[i] != this) && report.formulaFields[i].getName().equalsIgnoreCase(newName)) {
                            throw EngineReportExceptionFactory.createReportException(report.getEngine(),
                                    "fieldWithNameAlreadyExists", "FormulaField", newName);
                        }
                    }
                }
                break;
            case PARAMETER_FIELD:

                if (report.getPromptFields() != null) {
                    for (int i = 0; i < report.getPromptFields().length; i++) {
                        if ((report.getPromptFields()[i] != this) && report.getPromptFields()[i].getName().equalsIgnoreCase(newName)) {
                            throw EngineReportExceptionFactory.createReportException(report.getEngine(),
                                    "fieldWithNameAlreadyExists", "PromptVarField", newName);
                        }
                    }
                }
                break;
            case SQL_FIELD:

                if (report.sqlFields != null) {
                    for (int i = 0; i < report.sqlFields.length; i++) {
                        if ((report.sqlFields[i] != this) && report.sqlFields[i].getName().equalsIgnoreCase(newName)) {
                            throw EngineReportExceptionFactory.createReportException(report.getEngine(),
                                    "fieldWithNameAlreadyExists", "SqlExprField", newName);
                        }
                    }
                }
                break;
        }
        // A '}' would end the {…} placeholder early, so it is rejected before anything is changed.
        checkAliasName(newName);
        Object[] holders = this.getReferenceHolders();
        // Holders still need the old alias to find and replace the name, so their text is
        // rewritten before this.name changes. A field without a name has no alias in formulas, so
        // this step is skipped for it.
        if (this.name != null) {
            for (int i = 0; i < holders.length; i++) {
                if (holders[i] instanceof FormulaField) {
                    ((FormulaField) holders[i]).replaceAliasName(this.getAliasName(), Field
                            .decorateName(this.type, newName), null);

                } else if (holders[i] instanceof SQLField) {
                    ((SQLField) holders[i]).changeAliasName(this.getAliasName(), Field
                            .decorateName(this.type, newName));
                }
            }
        }
        this.name = newName;
        if (this.getType() == Field.DATABASE_FIELD) {
            // For database fields the short name is the part after the first '.', so
            // "Orders.Amount" gives "Amount". A name with no dot keeps the whole name, because
            // indexOf returns -1.
            this.shortName = newName.substring(newName.indexOf(".") + 1);
        }
        // Runs after the name change so that recompiled holders resolve the new name. References
        // are reset first, so stale links to the old name do not stay.
        for (int i = 0; i < holders.length; i++) {
            // first reset then recompile
            ((ReferenceHolder) holders[i]).resetReferences();
            ((ReferenceHolder) holders[i]).setReferences();
        }

        // fire report change
        Fields.fireFieldChanged(report.getEngine(), this, 2);
    }

    private void checkAliasName(String aliasName) throws ReportException {
        for (int i = 0; i < aliasName.length(); i++) {
            if (aliasName.charAt(i) == '}') {
                throw EngineReportExceptionFactory.createReportException(report.getEngine(), "illegalCharInAliasname", new Character('}'));    
            }
        }
    }

    /**
     * Parses the attributes for the DOM parser. The reference is saved in the report object. After all elements are
     * parsed, all references will be set.
     */
    protected void parseReference(Attributes atts) throws ReportException {

        String name = atts.getValue("name");
        String value = atts.getValue("value");
        // A missing value throws. A missing name attribute causes a NullPointerException at
        // name.equals.
        if (value == null) {
            throw new ReportException("Reference: value is empty ", 0);
        } else {
            value = stripBraces(value);
            // Only the "id" reference is resolved. It is looked up by the value with its braces
            // stripped.
            if (name.equals("id")) {
                setField(report.findField(false, value, false, true));
            }
        }
    }

    /**
     * Check if string conatins {..}. if, then extracts the text in the braces <code>value.substring()</code>
     */
    protected String stripBraces(String value) {
        // Only the first character is checked. The last character is dropped without checking, so
        // "{abc" becomes "ab". An empty string throws StringIndexOutOfBoundsException.
        if (value.charAt(0) == '{') {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * implementation of the NodeParser interface <em>Overwrite always for proper type</em>
     *
     * @see NodeParser#parseElement(ReportElement,String,Attributes,Map)
     */
    public NodeParser parseElement(ReportElement element, String qName, Attributes atts, Map fieldMap) throws ElementParseException {
        // The default ignores child elements. Subclasses that have children need to override this.
        return null;
    }

    /**
     * implementation of the NodeParser interface.
     *
     * @see NodeParser#parseText(String,Map)
     */
    public void parseText(String value, Map fieldMap) {
    }

    /**
     * implementation of the NodeParser interface.
     *
     * @see NodeParser#parseEndElement(ReportElement,String,Map)
     */
    public void parseEndElement(ReportElement element, String qName, Map fieldMap) throws ElementParseException {
    }

    /**
     * implementation of the NodeParser interface.
     *
     * @see NodeParser#isDOMParser()
     */
    public boolean isDOMParser() {
        return false;
    }

    /**
     * implementation of the NodeParser interface.
     *
     * @see NodeParser#parseDOM(Node,Map)
     */
    public void parseDOM(Node node, Map fieldMap) throws ElementParseException {
    }

    /**
     * Duplicates a Field under the given name.
     */
    public Field duplicate(String name) {
        // Subclasses that support duplication override this.
        throw new UnsupportedOperationException(
                "duplicating only works for FormulaFields, PromptFields, SQLFields, and SummaryFields.");
    }

    /**
     * Set original Position of Field.
     *
     * @param pos position in fields-array
     */
    void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Get original Position of Field, needed to sort the fields again.
     *
     * @return Position of Field in its FIELD-Array
     */
    int getPos() {
        return pos;
    }
}
