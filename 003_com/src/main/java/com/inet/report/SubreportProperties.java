/*
 * Declares the on-demand setting of a subreport and its link and tab labels, each settable from
 * text or a formula field.
 */
package com.inet.report;

public interface SubreportProperties {
    void setOnDemand(boolean onDemand);

    boolean isOnDemand();

    void setOnDemandLinkLabel(String label);

    void setOnDemandLinkLabel(FormulaField labelFormula);

    FormulaField getOnDemandLinkLabel();

    void setOnDemandTabLabel(String label);

    void setOnDemandTabLabel(FormulaField labelFormula);

    FormulaField getOnDemandTabLabel();
}
