/*
 * Declares the services a formula engine asks of the report that owns it, from locating variables,
 * summary fields and user functions to parsing formula text and keeping names and references
 * consistent. Because it extends LocaleProvider, every host also supplies the user, formula and
 * database locales and an evaluation context.
 */
package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolderContainer;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.parser.FormulaParser2;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;

public interface FormulaHost extends LocaleProvider
{

    public void removeVariableReferences(FormulaField field);

    public LocalVariableProvider getVariableStorage();

    public SummaryField createSummaryField(FieldRef fieldRef, SourceSpan position) throws ReportException;

    public void indexTranslationKey(Formula formula);

    public Formula2 parseFormula(IFormulaData iFormulaData, Object object, Field formulaField) throws ReportException;

    public FormulaParser2 getParser(boolean sqlSyntax);

    public UserFunctionDefinition getUserFunction(String name);

    /**
     * Validates the given name e.g. tests if that name is already used
     * 
     * @param name
     */
    public void validateName(String name);

    public void renameUserFunctionReferences(String oldName, String newName, ReferenceHolderContainer referenceHolderSource);
}
