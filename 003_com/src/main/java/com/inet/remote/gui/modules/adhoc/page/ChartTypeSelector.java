/*
 * Builds a row of four pop-up pickers for bar, line, area and pie/ring charts, and tracks one
 * chart type plus orientation as the current choice. Each picker owns a SelectionList that
 * remembers the last option chosen in its group and supplies the picker's toggle icon. A click on
 * a popup button runs through ChartTypeDropDown.actionPerformed into selectChart, which updates
 * the shared selected field and restyles every picker; registered ChangeListeners are told
 * afterwards. Callers can also call selectChart directly to show a chart type chosen elsewhere.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.ChartVO.ChartType;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.DropDown;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.layout.RowLayoutData;

public class ChartTypeSelector extends Row {
	
	
	private static final long serialVersionUID = -5155123065007085963L;
	
	
	/**
	 * Immutable pairing of a toolbar image with a chart type and an orientation flag, so the same
	 * ChartType can appear twice in a group, once vertical and once horizontal.
	 */
	public static class ChartTypeOption {
		
		
		
		private ImageReference image;
		private ChartType chartType;
		private boolean horizontal = false;
		
		private ChartTypeOption(ImageReference image, ChartType chartType) {
			this.image = image;
			this.chartType = chartType;
		}
		
		
		private ChartTypeOption(ImageReference image, ChartType chartType, boolean horizontal) {
			this.image = image;
			this.chartType = chartType;
			this.horizontal = horizontal;
		}
		
		
		public ImageReference getImage() {
			return this.image;
		}
		
		
		public ChartType getChartType() {
			return this.chartType;
		}


		public boolean isHorizontal() {
			return horizontal;
		}
		
	}
	
	
	/**
	 * List that also remembers one chosen element per chart group; the choice survives while
	 * another group is active, so the group's toggle icon keeps showing its last pick.
	 */
	private static class SelectionList<T> extends ArrayList<T> {
		
		
		
		private static final long serialVersionUID = 1L;
		
		private T selectedItem;
		
		
		/**
		 * An index outside 0..size-1 is ignored and the previous choice stays, so select(0) on an
		 * empty list leaves the choice null.
		 */
		public void select(int i) {
			if (this.size() <= i || i < 0) {
				return;
			}
			this.selectedItem = this.get(i); 
		}
		
		
		public void setSelectedItem(T selectedItem) {
			this.selectedItem = selectedItem;
		}
		
		
		/**
		 * ChartTypeOption does not override equals, so contains is an identity check; an item that
		 * was never added, or a null choice, yields null.
		 */
		public T getSelectedItem() {
			if (this.contains(this.selectedItem)) {
				return this.selectedItem;
			}
			
			return null;
		}
	}
	
	
	
	/**
	 * Pop-up picker for one chart group: the toggle shows the group's chosen image and the popup
	 * is a grid of one button per option, in list order.
	 */
	private class ChartTypeDropDown extends DropDown implements ActionListener {
		
		
		private static final long serialVersionUID = 1L;
		
		private final SelectionList<ChartTypeOption> options;
		private final Grid popupGrid;
		/**
		 * Empty label used only as the drop down's target; the visible part is the toggle icon.
		 */
		private Label label;
		
		
		public ChartTypeDropDown(SelectionList<ChartTypeOption> options, String renderId) {
			this.setPopUpOnRollover(true);
			this.setPopUpNextToToggle(false);
			this.setStyleName( AdHocStyle.dropDownChartSelect.getName() );
			this.options = options;
			this.label = new Label("");
			// Echo2's Grid size is the column count for its default horizontal orientation, so the
			// 12 bar options fill two rows of 6 (vertical row, then horizontal row), and the 4
			// ring options fill two rows of 2.
			this.popupGrid = new Grid(options.size() / 2);
			
			for (ChartTypeOption option : options) {
				Button button = new Button(option.getImage());
				// Id is built from the type text without underscores plus the orientation, e.g. a
				// type printing as Bar_2D with horizontal true gives Bar2Dtrue, keeping the
				// vertical and horizontal buttons of one type distinct.
				button.setRenderId(option.chartType.toString().replaceAll("_", "") + option.horizontal);
				
				// Reads the outer selected field, so the outer constructor must set it before the
				// drop downs are built; at start only the first bar button gets the selected
				// style.
				if (option != selected) {
					button.setStyleName("adhoc.chartpage.selectButton");
				} else {
					button.setStyleName("adhoc.chartpage.selectButtonSelected");
				}
				button.addActionListener(this);
				popupGrid.add(button);
			}
			
			// Needs a chosen item in the list, otherwise getSelectedItem returns null and this
			// call fails; the outer constructor calls select(0) on every list first.
			this.updateToggleIcon();
			
			this.setTarget(this.label);
			this.setPopUp(popupGrid);
			this.setRenderId(renderId);
		}
		
		
		public SelectionList<ChartTypeOption> getOptions() {
			return this.options;
		}
		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Buttons were added in the same order as the options, so the index of the clicked
			// button is also the index of its option.
			Component[] components = popupGrid.getComponents();
			for (int i = 0; i < components.length; i++) {
				if ((Button)components[i] == e.getSource()) {
					selected = this.options.get(i);
					this.options.select(i);
					selectChart(selected.getChartType(), selected.isHorizontal());
					break;
				}
			}
			// Closes the popup after the click, even if no button matched.
			this.setExpanded(false);
			
			// Fired after selectChart so listeners already see the new value from getSelected.
			fireChangeEvent();
		}
		

		private void updateToggleIcon() {
			ImageReference image = this.options.getSelectedItem().getImage();
			this.setToggleIcon(image);
			this.setToggleRolloverIcon(image);
			this.setTogglePressedIcon(image);
		}
		
			
		/**
		 * Called with false for every picker after each selection to sync its style and icon;
		 * called with true only on the picker holding the new choice, which also restyles its
		 * popup buttons.
		 */
		public void setActive(boolean active) {
			
			// When the shared choice belongs to this group it becomes the group's remembered item
			// before the icon refresh; other groups keep their last pick and plain style.
			if (this.options.contains(selected)) {
				this.options.setSelectedItem(selected);
				this.setStyleName( AdHocStyle.dropDownChartSelectActive.getName() );
			} else {
				this.setStyleName( AdHocStyle.dropDownChartSelect.getName() );
			}
			
			this.updateToggleIcon();
			
			if (!active) {
				return;
			}
			
			Component[] components = popupGrid.getComponents();
			for (int i = 0; i < components.length; i++) {
				// Identity comparison against the remembered item, which setActive has just made
				// equal to the shared choice.
				if (this.options.get(i) == this.options.getSelectedItem()) {
					// selectedButton is shared by all pickers, so the button marked in a
					// previously active group is reset here and only one button in the whole row
					// keeps the selected style.
					if (selectedButton != null) {
						selectedButton.setStyleName( AdHocStyle.buttonChartSelect.getName() );
					}
					components[i].setStyleName( AdHocStyle.buttonChartSelectSelected.getName() );
					selectedButton = components[i];
				} else {
					components[i].setStyleName( AdHocStyle.buttonChartSelect.getName() );
				}
			}
		}
	}
	
	
	private SelectionList<ChartTypeOption> barOptions = new SelectionList<ChartTypeOption>();
	private SelectionList<ChartTypeOption> lineOptions = new SelectionList<ChartTypeOption>();
	private SelectionList<ChartTypeOption> areaOptions = new SelectionList<ChartTypeOption>();
	private SelectionList<ChartTypeOption> ringOptions = new SelectionList<ChartTypeOption>();
	
	/**
	 * A set, so adding the same listener twice registers it once; notification order is not
	 * defined.
	 */
	private HashSet<ChangeListener> changeListeners = new HashSet<ChangeListener>();
	
	/**
	 * The current choice across all groups; starts as the first bar option and is replaced only by
	 * a matching option in selectChart.
	 */
	private ChartTypeOption selected = null;
	
	private List<ChartTypeDropDown> dropDowns = new ArrayList<ChartTypeDropDown>(4);
	
	
	private Component selectedButton;
	
	
	public ChartTypeSelector() {
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar2D.png"), ChartType.Bar_2D));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar2DStacked.png"), ChartType.Bar_2D_Stacked));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar2DPercent.png"), ChartType.Bar_2D_Percent));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar3D.png"), ChartType.Bar_3D));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar3DStacked.png"), ChartType.Bar_3D_Stacked));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar3DPercent.png"), ChartType.Bar_3D_Percent));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar2D_H.png"), ChartType.Bar_2D, true));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar2DStacked_H.png"), ChartType.Bar_2D_Stacked, true));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar2DPercent_H.png"), ChartType.Bar_2D_Percent, true));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar3D_H.png"), ChartType.Bar_3D, true));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar3DStacked_H.png"), ChartType.Bar_3D_Stacked, true));
		this.barOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chBar3DPercent_H.png"), ChartType.Bar_3D_Percent, true));
		this.barOptions.select(0);
		
		
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLine.png"), ChartType.Line));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLineStacked.png"), ChartType.Line_Stacked));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLinePercent.png"), ChartType.Line_Percent));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLine_M.png"), ChartType.Line_Marker));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLineStacked_M.png"), ChartType.Line_Marker_Stacked));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLinePercent_M.png"), ChartType.Line_Marker_Percent));
		
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLine_H.png"), ChartType.Line, true));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLineStacked_H.png"), ChartType.Line_Stacked, true));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLinePercent_H.png"), ChartType.Line_Percent, true));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLine_M_H.png"), ChartType.Line_Marker, true));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLineStacked_M_H.png"), ChartType.Line_Marker_Stacked, true));
		this.lineOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chLinePercent_M_H.png"), ChartType.Line_Marker_Percent, true));
		this.lineOptions.select(0);

		
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea2DStacked.png"), ChartType.Area_2D_Stacked));
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea2DPercent.png"), ChartType.Area_2D_Percent));
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea3DStacked.png"), ChartType.Area_3D_Stacked));
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea3DPercent.png"), ChartType.Area_3D_Percent));
		
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea2DStacked_H.png"), ChartType.Area_2D_Stacked, true));
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea2DPercent_H.png"), ChartType.Area_2D_Percent, true));
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea3DStacked_H.png"), ChartType.Area_3D_Stacked, true));
		this.areaOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chArea3DPercent_H.png"), ChartType.Area_3D_Percent, true));
		this.areaOptions.select(0);
		
		
		this.ringOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chPie2D.png"), ChartType.Pie_2D));
		this.ringOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chPie3D.png"), ChartType.Pie_3D));
		this.ringOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chRing2D.png"), ChartType.Ring_2D));
		this.ringOptions.add(new ChartTypeOption(AdhocModule.getImageReference("chRing3D.png"), ChartType.Ring_3D));
		this.ringOptions.select(0);

		
		// Must be set before createDropDowns, because the drop down constructor reads it to style
		// the initial button.
		this.selected = this.barOptions.getSelectedItem();
		
		this.createDropDowns();
	}
	
	
	private void createDropDowns() {
		RowLayoutData layoutData = new RowLayoutData();
		// One layout object with zero insets is shared by all four pickers so they sit flush in
		// the row.
		layoutData.setInsets(new Insets(0));
		
		this.dropDowns.add(new ChartTypeDropDown(this.barOptions, "barCharts"));
		this.dropDowns.add(new ChartTypeDropDown(this.lineOptions, "lineCharts"));
		this.dropDowns.add(new ChartTypeDropDown(this.areaOptions, "areaCharts"));
		this.dropDowns.add(new ChartTypeDropDown(this.ringOptions, "ringCharts"));
		
		for (ChartTypeDropDown dropDown : this.dropDowns) {
			dropDown.setLayoutData(layoutData);
			this.add(dropDown);
		}
	}
	
	
	public void addChangeListener(ChangeListener changeListener) {
		this.changeListeners.add(changeListener);
	}
	
	
	/**
	 * Listeners run one after another in this call; an exception in one stops the rest.
	 */
	private void fireChangeEvent() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : this.changeListeners) {
			listener.stateChanged(event);
		}
	}
	
	
	/**
	 * Returns the current shared choice, never null after construction since selectChart only
	 * assigns matching options.
	 */
	public ChartTypeOption getSelected() {
		return this.selected;
	}

	/**
	 * Searches groups in the order bar, line, area, ring and stops at the first option with equal
	 * type and orientation; if none matches, selected stays as it was and only the refresh below
	 * runs.
	 */
	public void selectChart(ChartType chartType, boolean horizontal) {
		
		// mark the matching option's button as selected, then refresh style and icon of every drop down
		chartSearch: for (ChartTypeDropDown dropDown : this.dropDowns) {
			for (ChartTypeOption option : dropDown.getOptions()) {
				if ( !(option.getChartType() == chartType && option.isHorizontal() == horizontal) ) {
					continue;
				}
				
				this.selected = option;
				dropDown.setActive(true);
				break chartSearch;
			}
		}
		
		// Runs for every picker, including the one just activated, so each shows active style only
		// if it holds the shared choice and its icon shows its remembered item.
		for (ChartTypeDropDown dropDown : this.dropDowns) {
			dropDown.setActive(false);
		}
	}
}
