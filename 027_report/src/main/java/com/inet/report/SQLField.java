/*
 * Represents a report field whose value comes from a free SQL expression, kept as text and written
 * to XML as a CDATA block. Setting the expression asks the database of the first datasource to
 * resolve the value types of all SQL fields of the report, then rebuilds references. References
 * are counted per target in a map, and the field registers with each prompt field whose
 * placeholder occurs in the expression. changeAliasName rewrites table aliases inside the
 * expression, and setName keeps names unique among the report's SQL fields.
 */
package com.inet.report;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SQLField extends Field implements ReferenceHolder {
    String sqlExpression = ""; //$NON-NLS-1$

    /**
     * Rejects null or empty names and names used by another SQL field; renaming to the current
     * name does nothing, and with no report attached the call returns without changing the name.
     */
    public void setName(String theName) throws ReportException {

        if (theName == null || theName.length() == 0) {
            throw ReportExceptionFactory.createReportException(this.report.getEngine(), "The name of a sql field cannnot be empty");
        }
        if (theName.equals(this.name)) {
            return;
        }
        if (this.report == null) {
            return;
        }

        if (Fields.containsName(this.report.sqlFields, theName)) {
            throw ExceptionFactory.nameAlreadyExistsException(this.report.getEngine(), "SQLField", theName);
        }
        this.name = theName;
    }

    public String getSQLExpression() {
        return this.sqlExpression;
    }

    /**
     * The expression is stored first, so it is kept even without a connection; then valueType
     * becomes -1 and references stay as they were. With a connection, the types of every SQL field
     * are resolved, and only then are references rebuilt to match the new text.
     */
    public void setSQLExpression(String sql) throws ReportException {
        this.sqlExpression = sql;

        Connection con = null;
        try {
            con = this.report.databaseTables.getDatasource(0).getConnection();
        } catch (ReportException e) {
            //$JL-EXC$
        }

        if (con == null) {
            valueType = -1;
            return;
        }

        // the SQLField is a special DatabaseField, so we get the used database for determining the valueType
        Database db = this.report.databaseTables.getDatasource(0).getDatabase();
        db.resolveSqlFieldTypes(this.report.databaseTables, this.report.sqlFields, con);
        refreshReferences();

    }

    SQLField(ReportContext report) {
        this.type = 17;
        this.report = report;
    }

    final Field[] getChildFields(int expectedSize) {
        return new SQLField[expectedSize];
    }

    /**
     * Replaces the alias name of a table in the SQL expression with a new alias name.
     *
     */
    public void changeAliasName(String oldAliasName, String newAliasName) {

        try {

            // textPos is the start of the current token in text, which changes as replacements
            // happen while the tokenizer still walks the original expression, so pocketLength is
            // set to the new alias length after a replacement to keep positions aligned.
            int textPos = 0; // position of the textPointer.
            int correct = 0;
            String text = this.sqlExpression;
            String s = null;
            String modifiedPart = null;
            // Delimiters come back as tokens too, so summing token lengths covers every character.
            // Example: old alias A, new alias bb, "a.x" yields token "a" at 0 followed by '.',
            // text becomes "bb.x", textPos moves to 2, where the "." token sits.
            StringTokenizer stringTokenizer = new StringTokenizer(text, "\"'{() \n;./}", true); //$NON-NLS-1$
            while (stringTokenizer.hasMoreTokens()) {
                s = stringTokenizer.nextToken();
                s = s.toUpperCase();
                int pocketLength = s.length();
                // Matching ignores case, and only a token followed by a dot is replaced, so a bare
                // word equal to the alias is left alone.
                if (s.equals(oldAliasName.toUpperCase())) {
                    if (textPos + pocketLength < text.length() && text.charAt(textPos + pocketLength) == '.') {
                        modifiedPart = text.substring(0, textPos)
                                + newAliasName
                                + text.substring(textPos + pocketLength, text.length());
                        pocketLength = newAliasName.length();
                        text = modifiedPart;
                    }
                }
                textPos += pocketLength;

            }
            this.sqlExpression = text;

        } catch (Exception ex) {
            ReportLogger.logThrowable(ex);
        }
    }

    protected final void writeBody(PrintWriter out, int level) {
        String prefix = XmlUtil.indent(level);
        StringBuffer sb = new StringBuffer();
        sb.append(prefix + XmlUtil.cdataString(this.sqlExpression) + "\n");
        if (sb.length() > 0) {
            out.print(sb);
        }

    }

    @Override
    public boolean isUsed() {
        return super.isUsed();
    }

    // ReferenceHolder interface
    private final HashMap referencedObjects = new HashMap();

    /**
     * Each target maps to a ReferenceCount: the first reference creates it with 1, later ones
     * increment it.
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
     * Sums the counts of all targets, while getReferencedObjectCount gives the number of distinct
     * targets.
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
     * The entry is dropped once its count reaches zero; unknown targets are ignored.
     */
    public final void removeReferencedObject(ReferenceTarget target) {
        ReferenceCount i = (ReferenceCount)this.referencedObjects.get(target);
        if (i != null && i.decrement() == 0) {
            this.referencedObjects.remove(target);
        }
    }

    /**
     * Each occurrence of a prompt's placeholder calls addReferenceHolder once more, so a prompt
     * used twice in the expression is registered twice.
     */
    public final void setReferences() {
        // prompt fields must reference this field if in the expression
        // {?<promptname>} occurs
        PromptField[] promptFields = this.report.promptFields;
        if (promptFields != null) {
            for (int i = 0; i < promptFields.length; i++) {
                String placeHolder = promptFields[i].getPlaceholderName();
                int pos = -1;
                while ((pos = this.sqlExpression.indexOf(placeHolder, pos + 1)) != -1) {
                    promptFields[i].addReferenceHolder(this);
                }
            }
        }
    }

    /**
     * The while loop ends only when the target's entry has left the map, that is after its count
     * was decremented to zero through removeReferencedObject; then each prompt field loses this
     * holder once per {?name} occurrence.
     */
    public final void resetReferences() {
        Object[] objects = getReferencedObjects();
        for (int i = 0; i < objects.length; i++) {
            while (this.referencedObjects.get(objects[i]) != null) {
                ((ReferenceTarget)objects[i]).removeReferenceHolder(this);
            }
        }
        // prompt fields must reference this field iff in the expression
        // {?<promptname>} occurs
        PromptField[] promptFields = this.report.promptFields;
        if (promptFields != null) {
            for (int i = 0; i < promptFields.length; i++) {
                String placeHolder = "{?" + promptFields[i].name + '}';
                int pos = -1;
                while ((pos = this.sqlExpression.indexOf(placeHolder, pos + 1)) != -1) {
                    promptFields[i].removeReferenceHolder(this);
                }
            }
        }
    }

    /**
     * Reset comes before set so references from an earlier expression do not pile up.
     */
    private final void refreshReferences() {
        resetReferences();
        setReferences();
    }
}
