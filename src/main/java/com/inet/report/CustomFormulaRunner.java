/*
 * Runs formulas like DefaultFormulaRunner, built from the renderer's formula, its formula
 * utilities and a fresh FunctionFactory, but answers data requests from a caller-supplied
 * IDataProvider. The two constructors differ only in whether the default attribute and current
 * field come from a FormulaField or are passed directly.
 */
package com.inet.report;

import com.inet.report.formula.DefaultFormulaRunner;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.ast.ASTUtils;
import com.inet.report.formula.parser.FunctionFactory;

/**
 * Custom formula runner that uses a given data provider.
 */
public class CustomFormulaRunner extends DefaultFormulaRunner implements IFormulaRunner {

    private IDataProvider dataHandler;

    public CustomFormulaRunner( IDataProvider dataHandler, RendererBase<?> renderer, FormulaField formulaField ) {
        super( renderer.getFormula(), renderer, (ASTUtils)renderer.getFormula().getFormulaUtils(),
            new FunctionFactory( renderer.getFormula() ), formulaField.getDefaultAttribute(),
            formulaField.getCurrentField() );
        this.dataHandler = dataHandler;
    }

    public CustomFormulaRunner( IDataProvider dataHandler, RendererBase<?> renderer, Field field,
            Object defaultAttribute ) {
        super( renderer.getFormula(), renderer, (ASTUtils)renderer.getFormula().getFormulaUtils(),
            new FunctionFactory( renderer.getFormula() ), defaultAttribute, field );
        this.dataHandler = dataHandler;
    }

    @Override
    public IDataProvider getDataProvider() {
        return dataHandler;
    }

}
