/*
 * Declares accessors for a subreport's on-demand flag, its link and tab labels, and its
 * suppress-if-blank flag.
 */
package com.inet.report;

public interface SubreportProperties {

    void setOnDemand(boolean onDemand);

    boolean isOnDemand();

    /**
     * Each label can be set from a String or a FormulaField, but its getter returns a
     * FormulaField.
     */
    void setOnDemandLinkLabel(String label);

    void setOnDemandLinkLabel(FormulaField label);

    FormulaField getOnDemandLinkLabel();

    void setOnDemandTabLabel(String label);

    void setOnDemandTabLabel(FormulaField label);

    FormulaField getOnDemandTabLabel();

    boolean isSuppressIfBlank();

    void setSuppressIfBlank(boolean suppressIfEmpty);
}
