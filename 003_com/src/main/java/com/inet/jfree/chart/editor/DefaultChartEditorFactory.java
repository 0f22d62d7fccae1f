package com.inet.jfree.chart.editor;

import com.inet.jfree.chart.JFreeChart;

/**
 * Default editor factory, creates {@link DefaultChartEditor}.
 */
public class DefaultChartEditorFactory implements ChartEditorFactory {
    @Override
    public ChartEditor createEditor(JFreeChart chart) {
        // Each call builds a new editor bound to the given chart; no editor is cached or shared.
        return new DefaultChartEditor(chart);
    }
}
