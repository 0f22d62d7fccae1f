package com.inet.report;

/**
 * Properties for setting up an OnDemand Subreport, that means a Subreport
 * which is not printed into the primary result tab, but into an extra tab.
 */
public interface SubreportProperties {

	public void setOnDemand(boolean onDemand);

	public boolean getOnDemand();

	public boolean isOnDemand();

	/**
	 * Link and tab labels each accept fixed text or a formula, while their getters return a
	 * FormulaField only.
	 */
	public void setOnDemandLinkLabel(String linkLabel);

	public void setOnDemandLinkLabel(FormulaField formula);

	public FormulaField getOnDemandLinkLabel();

	public void setOnDemandTabLabel(String tabLabel);

	public void setOnDemandTabLabel(FormulaField formula);

	public FormulaField getOnDemandTabLabel();

}
