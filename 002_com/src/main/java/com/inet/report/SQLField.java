package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * SQL expression field.
 * These fields are model item to store the information
 * of a SQL expression field and the datasource it belongs to.
 */
public class SQLField extends Field implements ReferenceHolder, Validatable {

    /**
     * The default is empty, so a field that was never given an expression validates as an error.
     */
    String sqlExpression = "";

    /**
     * The datasource for this sqlexpression field
     */
    private Datasource  datasource;
    private Validity    validity;
    private ReferenceSupport referenceSupport = new ReferenceSupport(this);

    /**
     * Create a new field using the first datasource.
     * 
     * @param database
     *            the database for this field
     */
    SQLField(ReportContext database) {
        // If the report has no first datasource, this reaches the null check of the other
        // constructor and throws IllegalArgumentException.
        this(database, database.getDatasources().getDatasource(0));
    }

    /**
     * Create a new field for the given database using the given datasource.
     * 
     * @param database
     *            the database for this field
     * @param datasource
     *            the datasource for this field
     */
    SQLField(ReportContext database, Datasource datasource) {
        if (datasource == null) {
            throw new IllegalArgumentException("Parameter 'datasource' is null");
        }
        type = 17;
        context = database;
        this.datasource = datasource;
    }

    /**
     * Renames this SQL field.
     * 
     * @param newName The new name.
     * @exception ReportException
     *                If the name cannot be used.
     * @exception IllegalArgumentException
     *                When name is null or empty or the name is not allowed.
     */
    @Override
    public void setName(final String newName) throws ReportException {
        if (newName == null || newName.length() == 0) {
            throw new IllegalArgumentException("The name of a sql field cannnot be empty.");
        }

        // Setting the same name is a no-op. A field with no context is not renamed and is not
        // checked for duplicates.
        if (newName.equals(name)) {
            return;
        }

        final ReportContext model = context;
        if (model == null) {
            return;
        }

        // Duplicates are rejected before renaming. A ReportException from rename() comes out as an
        // IllegalArgumentException.
        if (Fields.isNameUsed(model.fields, newName)) {
            throw FieldErrors.createDuplicateNameException("SQLField", newName, null);
        }

        try {
            rename(newName);
        } catch (ReportException e) {
            throw new IllegalArgumentException("Name not allowed", e);
        }
    }

    /**
     * Returns this SQL field's underlying SQL expression.
     * 
     * @return this SQL field's underlying SQL expression
     */
    public String getSQLExpression() {
        return sqlExpression;
    }

    /**
     * Sets a new SQL expression.
     * 
     * @param sqlExpression the new SQL expression
     * @throws ReportException if the dependent formulas cannot be updated.
     */
    public void setSQLExpression(String sqlExpression) throws ReportException {
        // The finally block refreshes references and dependent formulas even if the validity
        // update throws.
        try {
            this.sqlExpression = sqlExpression;
            updateValidity();
        } finally {
            updateReferences();
            // if this field is used in a formula field: invalidate the formula
            ReferenceHolder[] referenceHolders = getReferenceHolders();
            for (int i = 0; i < referenceHolders.length; i++) {
                if (referenceHolders[i] instanceof FormulaField) {
                    FormulaField formulaField = (FormulaField) referenceHolders[i];
                    // Setting a formula to its own text forces it to be processed again against
                    // the new expression.
                    formulaField.setFormula(formulaField.getFormula());
                }
            }
            Fields.notifyFieldChanged(context, this, 3);
        }
    }

    /**
     * An empty or blank expression gives ERROR with valueType -1. If no connection can be opened,
     * the state is UNKNOWN rather than an error. Otherwise the database decides the value type.
     */
    private void updateValidity() {
        if (sqlExpression == null || sqlExpression.trim().isEmpty()) {
            valueType = -1;
            validity = new Validity(Validity.States.ERROR, ReportExceptionFactory.createReportException(ErrorCode.EmptySQLField));
        } else {
            Connection connection = null;
            try {
                connection = datasource.getConnection();
            } catch (ReportException e) {
                // no connection, the validity is unknown
            }
            if (connection == null) {
                valueType = 11;
                validity = new Validity(Validity.States.UNKNOWN, null);
            } else {
                ReportContext reportContext = context;
                Database database = datasource.getDatabase();

                try {
                    valueType = database.getExpressionValueType(reportContext.getDatasources(), datasource, sqlExpression, connection);
                    validity = new Validity(Validity.States.VALID, null);
                } catch (Throwable e) {
                    // The connection is closed here only when the type lookup fails. On success it
                    // is left open.
                    try {
                        connection.close();
                    } catch (Throwable e2) {
                        // ignore
                    }
                    if (BaseUtils.isWarning()) {
                        BaseUtils.warning(e.toString());
                    }
                    valueType = -1;
                    validity = new Validity(Validity.States.ERROR, e);
                }
            }
        }
    }

    void setSQLExpressionRaw( String raw ) {
        sqlExpression = raw;
    }

    @Override
    Field[] createArray( int size ) {
        return new SQLField[size];
    }

    @Override
    public void changeAliasName( String oldAliasName, String newAliasName ) {
        // hier wird nur die nutzung in der java sql expression gewechselt.
        try {

            // indexOld is the offset into workS, which is rewritten as it goes. Tokens come from
            // the original text, so after a replacement the offset moves forward by the new alias
            // length. For example, "a.x" with alias a to bb becomes "bb.x", and the "." token is
            // then found at offset 2. Matching ignores case, and an alias is replaced only when a
            // '.' follows it, so an alias at the very end of the text is kept.
            int ptr = 0, indexOld = 0;
            String workS = sqlExpression;
            char ch = 0;
            String writeS = "";
            StringTokenizer tokenizer = new StringTokenizer(workS, "\"'{() \n;./}", true);
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                s = s.toUpperCase();

                int sl = s.length();
                if (s.equals(oldAliasName.toUpperCase()) && indexOld + sl < workS.length()) {
                    ch = workS.charAt(indexOld + sl);
                    if (ch == '.') {
                        workS = workS.substring(0, indexOld) + newAliasName + workS.substring(indexOld + sl, workS.length());
                        sl = newAliasName.length();
                    }
                }
                indexOld += sl;
            }
        sqlExpression = workS;

        } catch (Exception e) {
            BaseUtils.warning(e);
        }
    }

    /**
     * Writes the XML tags describing this field to the supplied writer.
     * 
     * @param out the writer to use
     * @param nb the indentation level
     * @see com.inet.report.Field#writeBody(java.io.PrintWriter, int)
     */
    @Override
    protected void writeBody( PrintWriter out, int nb ) {
        final String ns = BaseUtils.indent(nb);
        StringBuilder b = new StringBuilder();
        // The expression text is written before the Datasource tag.
        b.append(ns + XmlUtil.encode(sqlExpression) + "\n");
        XmlUtil.appendTag(b, nb, SQLFieldAttribute.Datasource.name(), datasource.getDataSourceConfigurationName());
        if (b.length() > 0) {
            out.print(b);
        }
    }

    @Override
    public final void addReferencedObject( ReferenceHolderRegistry referenceHolderRegistry ) {
        referenceSupport.addReferencedObject(referenceHolderRegistry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferenceHolderRegistry[] getReferencedObjects() {
        return referenceSupport.getReferencedObjects();
    }

    @Override
    public final int getRealReferencedObjectCount() {
        return referenceSupport.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount() {
        return referenceSupport.getReferencedObjectCount();
    }

    @Override
    public final void removeReferencedObject( ReferenceHolderRegistry referenceHolderRegistry ) {
        referenceSupport.removeReferencedObject(referenceHolderRegistry);
    }

    @Override
    public final void setReferences() {
        // Each occurrence of a prompt's placeholder name adds this field as a reference holder
        // once more.
        PromptField[] prompts = this.context.getPromptFields();
        if (prompts != null) {
			for (int i = 0; i < prompts.length; i++) {
				String name = prompts[i].getPlaceholderName();
				int ptr = -1;
				while ((ptr = this.sqlExpression.indexOf(name, ptr + 1)) != -1) {
					prompts[i].addReferenceHolder(this);
				}
			}
		}
    }

    @Override
    public final void resetReferences() {
        referenceSupport.resetReferences();

        PromptField[] prompts = this.context.getPromptFields();
        if (prompts != null) {
            for (int i = 0; i < prompts.length; i++) {
                // Removal looks for the "{?name}" form and removes once per occurrence.
                String name = "{?" + prompts[i].name + '}';
                int ptr = -1;
                while ((ptr = this.sqlExpression.indexOf(name, ptr + 1)) != -1) {
                    prompts[i].removeReferenceHolder(this);
                }
            }
        }
    }

    /**
     * Update the internal list of references.
     */
    private final void updateReferences() {
        // The old references are dropped before the current ones are collected, so stale prompt
        // links do not survive an edit.
        resetReferences();
        setReferences();
    }

    /**
     * Return true if this field is referenced by any other component.
     * 
     * @return true, if this field is used
     */
    @Override
    public boolean isUsed() {
        return super.isUsed();
    }

    private static enum SQLFieldAttribute {
        Name, ShortName, Datasource
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.inet.report.Field#parseElement(com.inet.report.parser.XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String elementQName, Attributes attributes, Map<String, Object> reportAttributes ) throws FatalParserException {
        try {
            String value = attributes.getValue("value");
            // An element name that is not in SQLFieldAttribute throws here. The catch then passes
            // it on to the Field parser.
            SQLFieldAttribute element = SQLFieldAttribute.valueOf(elementQName);
            switch (element) {
                case Name:
                    try {
                        setName(value);
                    } catch (IllegalArgumentException ex) {
                        BaseUtils.printStackTrace(ex);
                        // A clashing name is retried with " (1)" to " (9999)" added. If the field
                        // still has no name, a nanoTime suffix is used.
                        for (int i = 1; i < 10000; i++) {
                            try {
                                setName(value + " (" + i + ")");
                                break;
                            } catch (IllegalArgumentException ex2) {
                                // just continue
                            }
                        }
                        if (getName() == null) {
                            setName(value + " " + System.nanoTime());
                        }
                    }
                    break;
                case Datasource:
                    Datasource ds = context.getDatasources().getDatasource(value);
                    if (ds != null) {
                        datasource = ds;
                    }
                    break;
            }
        } catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
            return super.parseElement(tag, elementQName, attributes, reportAttributes);
        }

        return null;
    }

    /**
     * Simply sets the parsed text.
     * 
     * @see com.inet.report.Field#parseText(java.lang.String, java.util.Map)
     */
    @Override
    public void parseText( String s, Map<String, Object> reportAttributes ) {
        try {
            // While valueType is -1 the expression goes through full validation. Otherwise the raw
            // text is stored without opening a connection.
            if (valueType == -1) {
                setSQLExpression(s);
            } else {
                setSQLExpressionRaw(s);
            }
       } catch (ReportException ex) {
            BaseUtils.printStackTrace(ex);
       }
    }

    @Override
    public Field duplicate( String name ) {
        try {
            return context.getFields().addSQLField(name, valueType, getSQLExpression(), datasource);
        } catch (ReportException ex) {
            throw new IllegalArgumentException("could not duplicate SQL field " + name, ex);
        }
    }

    public Datasource getDatasource() {
        return datasource;
    }

    @Override
    public Validity validate() {
        // Validity is worked out lazily on first request and reused until the expression changes.
        if (validity == null) {
            updateValidity();
        }
        return validity;
    }

    @Override
    Object getValue() throws ReportException {
        EvaluationContext evaluationContext = context.getEvaluationContext();
        // Without a master evaluation context, the parenthesized SQL text is returned. Otherwise
        // an evaluation slot is allocated once and reused.
        if (evaluationContext.getMaster() == null) {
            return '(' + sqlExpression + ')';
        }
        int slot = getSlot();
        if (slot < 0) {
            setSlot(evaluationContext.allocateSlot(this));
            slot = getSlot();
        }
        return evaluationContext.getObject(slot);
    }
}
