/*
 * Creates chart editors by delegating each request to a fresh instance of the library's default
 * editor factory and returning whatever editor it builds.
 */
package com.inet.jfree.chart.editor;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.editor.ChartEditor;
import org.jfree.chart.editor.ChartEditorFactory;

/**
 * Default editor factory, creates {@link DefaultChartEditor}.
 */
public class DefaultChartEditorFactory implements ChartEditorFactory {
    @Override
    public ChartEditor createEditor(JFreeChart chart) {
        return new org.jfree.chart.editor.DefaultChartEditorFactory().createEditor(chart);
    }
}
