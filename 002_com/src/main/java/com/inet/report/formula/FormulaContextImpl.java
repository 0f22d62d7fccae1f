/*
 * Formula engine that answers a formula's questions about the running report (locales, print date,
 * page and record numbers, data source, fields, engine settings) by delegating to one
 * ReportContext supplied at construction. Field lookup goes through the context first and then
 * falls back to matching database fields by table alias and column label. After bind, the set of
 * field types the bound formula field references is kept and returned by getVisibleRowIds.
 * getClassValues exposes the engine and, when a servlet environment is present, the current HTTP
 * session and request.
 */
package com.inet.report.formula;

import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportContext;
import com.inet.report.ReportDataSource;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryInfo;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.parser.FormulaExpressionParser;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.servlets.RequestContext;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Formula engine that takes its report values from a report context.
 */
public class FormulaContextImpl extends FormulaEngine {
    
    /**
     * Source of every report value this class returns; assigned once in the constructor and never
     * replaced.
     */
    private ReportContext<?> reportContext;

    /**
     * Types of the fields referenced by the bound formula field, built in bind; null until then
     * and after binding data that has no formula field.
     */
    private Set<Integer> referencedFieldTypes;

    /**
     * Create a new FormulaContextImpl.
     * @param valueTypes the formula context
     * @param reportContext the report context
     * @param tree the formula tree
     * @param parseContext the expression parser
     * @param data other data needed to execute the formula
     * @param field Field object of the formula, can be <code>null</code>.
     */
    public FormulaContextImpl(FormulaContext valueTypes, ReportContext<?> reportContext, AstErrors tree,FormulaExpressionParser parseContext, Object data, Field field) {
        super(valueTypes, tree, parseContext, data, field);
        this.reportContext = reportContext;
    }

    @Override
    public Locale getReportLocale() {
        return reportContext.reportLocale;
    }
    
    @Override
    public Locale getDateLocale() {
        return reportContext.dateLocale;
    }

    @Override
    public Date getPrintDate() {
        // Falls back to the current time when the context has no fixed print date, so each call
        // without one yields a fresh timestamp.
        return reportContext.getPrintDate() != null ? reportContext.getPrintDate() : new Date();
    }

    @Override
    public int getRowCount() {
        return reportContext.rowCount;
    }

    @Override
    public double getElapsedTime() {
        return reportContext.getElapsedTime();
    }

    @Override
    public ReportDataSource getDataSource() {
        return reportContext.getDataSource();
    }

    @Override
    public String getReportAuthor() {
        FormulaField authorField = reportContext.getReportAuthorField();
        if (authorField != null) {
            // Returns the author field's formula text as stored, without evaluating it; null when
            // the report has no author field.
            return authorField.getFormula();
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        return reportContext.getDisplayName();
    }

    @Override
    public int getPageNumber() {
        return reportContext.pageNumber;
    }

    @Override
    public String getReportTitle() {
        FormulaField reportTitleField = reportContext.getReportTitleField();
        if (reportTitleField != null) {
            // As with the author, the title is the raw formula text of the title field.
            return reportTitleField.getFormula();
        }
        return null;
    }

    @Override
    public Locale getNumberLocale() {
        return reportContext.numberLocale;
    }

    @Override
    public SpecialField getSpecialField(int specialFieldType) {
        return reportContext.getFields().getSpecialField(specialFieldType);
    }

    @Override
    public SummaryInfo getSummaryInfo() {
        return reportContext.getSummaryInfo();
    }

    @Override
    public boolean isPrinting() {
        return reportContext.isPrinting();
    }

    @Override
    public Object getFieldValue(boolean includeFormulaFields, Field field) throws ReportException {
        return getDataSource().getFieldValue(includeFormulaFields, field);
    }

    @Override
    public Field findField(boolean includeFormulaFields, String nameInFormula, boolean throwExceptionWhenNotFound) throws ReportException {
        ReportException ex = null;
        Field found = null;
        try {
            found = reportContext.findField(includeFormulaFields, nameInFormula);
        } catch(ReportException e) {
            // Only a "field not found" failure is deferred so the alias fallback below can still
            // succeed; any other ReportException propagates at once.
            if (e.getErrorCode() == ErrorCode.FieldNotFound.getErrorCodeNumber()) {
                ex = e;
            } else {
                throw e;
            }
        }
        // The fallback applies only to names of field type 14, comparing against "alias.label"
        // with the label trimmed, e.g. alias Orders and label " Total " match "Orders.Total".
        if (found == null && ReportContext.getFieldType(nameInFormula) == 14) {
            Fields fields = reportContext.getFields();
            for(int f=0;f<fields.getDatabaseFieldsCount();f++) {
                DatabaseField field = fields.getDatabaseField(f);
                if (field.hasColumnLabel() && nameInFormula.equals(field.getTableSource().getAlias()+'.'+field.getColumnLabel().trim())) {
                    return field;
                }
            }
        }
        // The deferred not-found error is rethrown only when the fallback also failed; if the
        // context returned null without throwing, null is returned.
        if (found == null && ex != null) {
            throw ex;
        }
        return found;
    }

    @Override
    public Field createField(boolean add, int type, String refName, String dataSourceRefName, String group, int second, int third) throws ReportException {
        return reportContext.createField(add, type, refName, dataSourceRefName, group, second, third);
    }

    @Override
    public int getRecordNumber() {
        return reportContext.getRecordNumber();
    }

    @Override
    public URL getReportFile() throws ReportException {
        return reportContext.getEngine().getReportFile();
    }
    
    @Override
    public final String getFormulaText() {
        return reportContext.getFormulaText();
    }

    @Override
    public String getDatasourceUsername(int index) throws ReportException {
        // With no data sources configured this yields null instead of looking one up; otherwise
        // the index is passed through unchecked.
        if (reportContext.getEngine().getDatabaseTables().getDatasourceCount() == 0) {
            return null;
        }
        return reportContext.getEngine().getDatabaseTables().getDatasource(index).getUsername();
    }

    @Override
    public boolean isAfterLast() {
        return reportContext.isAfterLast();
    }

    @Override
    public ResourceBundle getResourceBundle(Locale locale) {
        return EngineInfo.getResourceBundle(reportContext, locale);
    }

    @Override
    public String getLanguageName() {
        try {
            Properties properties = reportContext.getEngine().getUserProperties();
            if(properties == null) {
                return "http://localhost";
            }
            return properties.getProperty("http_server", "http://localhost"); 
        } catch (ReportException e) {
        }
        return "";
    }
    
    @Override
    public void setFormulaText(String formulaText) {
        reportContext.getEngine().stop(formulaText);
    }

    @Override
    public boolean isEvaluating() {
        return EngineInfo.isEvaluating(reportContext.getEngine());
    }

    @Override
    public Set<Integer> getVisibleRowIds() {
        // May be null; the set is the one built in bind or passed to setReferencedFieldTypes.
        return referencedFieldTypes;
    }

    /**
     * @param referencedFieldTypes the set of field types referenced in this formula.
     */
    public void setReferencedFieldTypes( Set<Integer> referencedFieldTypes){
        this.referencedFieldTypes = referencedFieldTypes;
    }

    @Override
    public void bind(IFormulaData formulaData) {
        // The superclass bind must run first so getFormulaField reflects the new formula data.
        super.bind(formulaData);
        if(getFormulaField()!=null) {
            ReferenceHolder[] references = getFormulaField().getReferenceHolders();
            // The set is rebuilt only when there is at least one reference holder; with none, the
            // previously held set is left in place.
            if (references!=null && references.length>0) {
                referencedFieldTypes = new HashSet<>();
                for (ReferenceHolder refHolder : references) {
                    // A holder can be both a Field and a Group, in which case both its type and 12
                    // are added.
                    if (refHolder instanceof Field){
                        referencedFieldTypes.add(((Field)refHolder).getType());
                    }
                    if (refHolder instanceof Group){
                        // Group references contribute the constant 12 regardless of the group's
                        // own field.
                        referencedFieldTypes.add(12);
                    }
                }
            }
        } else {
            referencedFieldTypes = null;
        }
    }

    @Override
    public Map<Class<?>, Object> getClassValues() {
        Map<Class<?>, Object> map = new HashMap<>();
        // The engine entry is always present, even when the servlet lookups below fail.
        map.put(Engine.class, reportContext.getEngine());
        try {
            // Catching Throwable also covers servlet classes being absent from the classpath; if
            // the session put succeeds and the request lookup fails, the map keeps the session
            // entry.
            map.put(HttpSession.class, RequestContext.getHttpSession());
            map.put(HttpServletRequest.class, RequestContext.getHttpServletRequest());
        } catch (Throwable e) {
            // no servlet
        }
        return map;
    }

}
