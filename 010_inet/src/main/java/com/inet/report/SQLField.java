package com.inet.report;

import com.inet.annotations.PublicApi;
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
 * An SQLField references a SQL statement that is executed on the SQL Database and adds the result set value to the report. It can be
 * used the same way as a FormulaField.
 */
@PublicApi
public class SQLField extends Field implements ReferenceHolder, Validatable {

    String sqlExpression = "";

    private Datasource datasource;

    // the validation result of the SQL statement
    private Validity validity;

    private ReferenceHelper references = new ReferenceHelper(this);

    /**
     * @param renderer a DataDefinition
     */
    SQLField(ReportContext renderer) {
        // This uses the report's first datasource, at index 0.
        this(renderer, renderer.getDatabaseTables().getDatasource(0));
    }

    /**
     * Creates a new SQLField
     * 
     * @param renderer the report.
     * @param datasource the datasource for this field
     */
    SQLField(ReportContext renderer, Datasource datasource) {
        if (datasource == null) {
            throw new IllegalArgumentException("Parameter 'datasource' is null");
        }
        type = 17;
        dataDefinition = renderer;
        this.datasource = datasource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String newName) throws ReportException {
        if (newName == null || newName.length() == 0) {
            throw new IllegalArgumentException("The name of a SQL field can not be empty.");
        }
        // Without a data definition the name is left unchanged.
        if (newName.equals(this.name) || dataDefinition == null) {
            return;
        }

        if (Fields.containsName(dataDefinition.sqlFields, newName)) {
            throw ReportErrorFactory.nameAlreadyExistsError("SQLField", newName, null);
        }

        try {
            rename(newName);
        } catch (ReportException e) {
            // Name errors surface as IllegalArgumentException, which parseElement relies on to try
            // numbered names.
            throw new IllegalArgumentException("Name not allowed", e);
        }
    }

    /**
     * Gets the SQL statement.
     * 
     * @return the SQL statement
     */
    public String getSQLExpression() {
        return sqlExpression;
    }

    /**
     * Sets the SQL statement.
     * 
     * @param expression the SQL statement.
     * @throws ReportException if the statement can not be set.
     */
    public void setSQLExpression(String expression) throws ReportException {
        // The finally block runs even if validation throws. References, dependent formulas and
        // listeners are always updated for the new text.
        resetReferences();
        try {
            sqlExpression = expression;
            checkSql();
        } finally {
            setReferences();
            // force the validation of current formulas
            ReferenceHolder[] referenceHolders = getReferenceHolders();
            for (int i = 0; i < referenceHolders.length; i++) {
                if (referenceHolders[i] instanceof FormulaField) {
                    FormulaField sf = (FormulaField)referenceHolders[i];
                    // Setting a formula to its own text makes it validate again against the
                    // changed SQL field.
                    sf.setFormula(sf.getFormula());
                }
            }
            Fields.fireRefresh(dataDefinition, this, 3);
        }
    }

    /**
     * Checks the valid of this SQL field
     */
    private void checkSql() {
        String sql = sqlExpression;
        // Blank SQL gets valueType -1 and an error validity without contacting the database.
        if (sql == null || sql.trim().isEmpty()) {
            valueType = -1;
            validity = new Validity(Validity.States.ERROR, ReportExceptionFactory.createReportException(ErrorCode.EmptySQLField));
        } else {
            try (Connection con = datasource.getConnection()) {
                // Without a connection the type cannot be queried, so validity is UNKNOWN rather
                // than ERROR.
                if (con == null) {
                    valueType = 11;
                    validity = new Validity(Validity.States.UNKNOWN, null);
                } else {
                    // determine the value type of the SQL expression on the database
                    valueType = datasource.getDatabase().getSqlFieldType(dataDefinition.getDatabaseTables(), datasource, sqlExpression, con);
                    validity = new Validity(Validity.States.VALID, null);
                }
            } catch (Throwable t) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning(t.toString());
                }
                valueType = -1;
                validity = new Validity(Validity.States.ERROR, t);
            }
        }
    }

    /**
     * Sets the SQL statement without changing the names.
     * 
     * @param sqlExpressionText the sql statement
     */
    void setExpressionText(String sqlExpressionText) {
        // Unlike setSQLExpression, this neither validates nor updates references.
        sqlExpression = sqlExpressionText;
    }

    /**
     * @see Field#getSubFields(int)
     */
    @Override
    Field[] getSubFields(int maxSubfields) {
        // This returns an array of the requested size with every entry null.
        return new SQLField[maxSubfields];
    }

    /**
     * If the alias of a table is changed this method is called to save the changes in the sql statement.
     * 
     * @param oldName the old alias name
     * @param newName the new alias name
     */
    public void changeAliasName(String oldName, String newName) {
        // Only occurrences followed by '.', used as a qualifier, are replaced, matched
        // case-insensitively. With old "A" and new "B", "select a.x from A" becomes "select B.x
        // from A" and the trailing A is kept.
        try {
            String upperTokenValue;
            int index = 0;
            int tokenLength = 0;
            String formulaText = sqlExpression;
            String str = null;
            String separators = "\"\'{() \n;./}";
            boolean returnDelim = true;
            String upperSymbolName = "";

            // Delimiters are returned as tokens, so index stays the character offset of each
            // token.
            StringTokenizer strTokenizer = new StringTokenizer(formulaText, separators, returnDelim);
            while (strTokenizer.hasMoreTokens()) {
                upperTokenValue = strTokenizer.nextToken().toUpperCase();
                // now tokenValue contains the next token
                // see if it is the LITERAL we are looking for

                // set length and Symbolname
                tokenLength = upperTokenValue.length();

                if (upperTokenValue.equals(oldName.toUpperCase())) {
                    // token is the look for token
                    if (index + tokenLength < formulaText.length() && formulaText.charAt(index + tokenLength) == '.') {
                        // token has been found
                        formulaText =
                                formulaText.substring(0, index) + newName + formulaText.substring(index + tokenLength, formulaText.length());
                        // Tokens come from the original text but index runs over the edited text.
                        // So the advance uses the new name's length.
                        tokenLength = newName.length();
                    }
                }

                index += tokenLength;

            }
            // This is assigned only at the end, so on an exception the expression stays unchanged.
            sqlExpression = formulaText;
        } catch (Exception e) {
            BaseUtils.warning(e);
        }
    }

    private static enum ElementTag {
        Name, ShortName, Datasource, 
    }

    @Override
    protected void writeContent(PrintWriter pw, int level) {
        String l = BaseUtils.getIndent(level);
        StringBuilder sbuffer = new StringBuilder();
        sbuffer.append(l + XmlUtils.toCDataText(sqlExpression) + "\n");
        XmlUtils.appendValueElement(sbuffer, level, ElementTag.Datasource.name(), datasource.getDataSourceConfigurationName());

        if (sbuffer.length() > 0) {
            pw.print(sbuffer);
        }
    }

    /**
     * Add a reference to an object for this field
     * 
     * @param referencedObject to an object
     */
    @Override
    public final void addReferencedObject(ReferencedObject referencedObject) {
        references.addReferencedObject(referencedObject);
    }

    /**
     * Returns all references for this field
     * 
     * @return to an object
     */
    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return references.getReferencedObjects();
    }

    /**
     * Returns the count of real references (no duplicates) for this field
     * 
     * @return count of references
     */
    @Override
    public final int getRealReferencedObjectCount() {
        return references.getRealReferencedObjectCount();
    }

    /**
     * Returns the count of references for this field
     * 
     * @return count of references
     */
    @Override
    public final int getReferencedObjectCount() {
        return references.getReferencedObjectCount();
    }

    /**
     * Remove a reference from this field.
     * 
     * @param referencedObject a referenced object
     */
    @Override
    public final void removeReferencedObject(ReferencedObject referencedObject) {
        references.removeReferencedObject(referencedObject);
    }

    /**
     * Sets the references of all prompt fields used in the SQL statement to this field.
     */
    @Override
    public final void setReferences() {
        PromptField[] promptFields = dataDefinition.getPromptFields();
        if (promptFields != null) {
            for (int i = 0; i < promptFields.length; i++) {
                String placeholder = promptFields[i].getPlaceholderName();
                int index = -1;
                // A reference holder is added once per occurrence of the placeholder, so repeated
                // uses count repeatedly.
                while ((index = sqlExpression.indexOf(placeholder, index + 1)) != -1) {
                    promptFields[i].addReferenceHolder(this);
                }
            }
        }
    }

    /**
     * Resets the references of all reference holders to this field.
     */
    @Override
    public final void resetReferences() {
        references.resetReferences();
        PromptField[] promptFields = dataDefinition.getPromptFields();
        if (promptFields != null) {
            for (int i = 0; i < promptFields.length; i++) {
                String placeholder = "{?" + promptFields[i].name + '}';
                int index = -1;
                while ((index = sqlExpression.indexOf(placeholder, index + 1)) != -1) {
                    promptFields[i].removeReferenceHolder(this);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed() {
        return super.isUsed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(XMLTag parent, String tag, Attributes atts, Map<String, Object> parserMap) throws FatalParserException {
        try {
            String value = atts.getValue("value");
            // An unknown tag makes valueOf throw. It is caught below and handed to the superclass.
            switch (SQLField.ElementTag.valueOf(tag)) {
            case Name:
                try {
                    setName(value);
                } catch (IllegalArgumentException e) {
                    BaseUtils.printStackTrace(e);
                    // On a name clash, "name (1)" through "name (9999)" are tried in turn. If none
                    // succeeds and no name is set, a nanoTime suffix is used.
                    int i = 1;
                    while (i < 10000) {
                        try {
                            setName(value + " (" + i + ")");
                            break;
                        } catch (IllegalArgumentException iae) {// try the next number
                        }
                        i++;
                    }
                    // fall back to a unique name
                    if (getName() == null) {
                        setName(value + " " + System.nanoTime());
                    }
                }
                break;
            case Datasource:
                Datasource foundDatasource = dataDefinition.getDatabaseTables().getDatasource(value);
                // An unknown datasource name keeps the current datasource.
                if (foundDatasource != null) {
                    this.datasource = foundDatasource;
                }

                break;
            default:
                break;
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
            return super.parseElement(parent, tag, atts, parserMap);
        }
        return null;
    }

    /**
     * Used by subclasses of {@link Field} when receiving text enclosed in an xml element for the field.
     * 
     * @param value a string matching PCDATA
     * @param parserMap the parser map
     * @see Field#parseText(String, Map)
     */
    @Override
    public void parseText(String value, Map<String, Object> parserMap) {
        try {
            // Only a field whose type is still -1 is validated against the database while parsing.
            // Otherwise the text is stored as is.
            if (valueType == -1) {
                setSQLExpression(value);
            } else {
                setExpressionText(value);
            }
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Creates a copy of this field under a new name.
     * 
     * @param name new name for the field
     * @return the created copy
     * @exception IllegalArgumentException if the name is not valid
     */
    @Override
    public Field duplicate(String name) {
        try {
            // The copy keeps the value type, the SQL text and the datasource.
            return dataDefinition.getFields().addSQLField(name, valueType, getSQLExpression(), datasource);
        } catch (ReportException e) {
            throw new IllegalArgumentException("could not duplicate SQL field " + name, e);
        }
    }

    /**
     * Datasource of this sql field.
     * 
     * @return the datasource
     */
    public Datasource getDatasource() {
        return datasource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Validity validate() {
        // Validation runs lazily on first use, and the result is kept until setSQLExpression runs
        // again.
        if (validity == null) {
            checkSql();
        }
        return validity;
    }

    /**
     * Access to the field value in the <code>RowSource</code> from which this field originates.
     * 
     * @return the value of the field
     * @throws ReportException if this field hasn't got a value.
     */
    @Override
    Object getValue() throws ReportException {
        GroupedRowSource reportData = dataDefinition.getReportData();
        // Without a row source the expression itself is returned in parentheses.
        if (reportData.getRowSource() == null) {
            return '(' + sqlExpression + ')';
        }

        int index = getIndex();
        // The column index is looked up once and then kept.
        if (index < 0) {
            setIndex(reportData.indexOfColumn(this));
            index = getIndex();
        }
        return reportData.getObject(index);
    }

}
