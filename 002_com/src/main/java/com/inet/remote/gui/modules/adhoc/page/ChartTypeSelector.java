/*
 * Shows four pop-up drop-downs in a row, one each for bar, line, area and pie/ring chart variants,
 * and keeps a single selected variant across all of them. Each ChartDropDown owns one EntryList of
 * ChartEntry values and shows that list's default entry as its toggle icon. All drop-downs share
 * the outer selectedEntry and selectedComponent fields. A click on a popup button records the
 * entry, calls select to restyle every drop-down, closes the popup and notifies the registered
 * ChangeListeners. Calling select directly restyles the same way but fires no change event.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.ChartVO;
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

/**
 * A row of {@link DropDown}s allowing the user to select a chart-type
 */
public class ChartTypeSelector extends Row
{

    /**
     * Twelve bar variants: six vertical ones first, then the same six types with horizontal set,
     * so the six-column popup grid puts the vertical row above the horizontal row.
     */
    private EntryList<ChartEntry> barChartTypes = new EntryList<ChartEntry>();

    /**
     * Twelve line variants in the same layout as the bar list: six vertical, then the same six
     * horizontal.
     */
    private EntryList<ChartEntry> lineChartTypes = new EntryList<ChartEntry>();

    /**
     * Eight area variants, four vertical followed by the same four horizontal.
     */
    private EntryList<ChartEntry> areaChartTypes = new EntryList<ChartEntry>();

    /**
     * Four pie and ring variants, none horizontal, shown in a two-column grid.
     */
    private EntryList<ChartEntry> pieChartTypes = new EntryList<ChartEntry>();

    /**
     * A set, so adding the same listener twice registers it once, and the order in which listeners
     * are notified is not fixed.
     */
    private HashSet<ChangeListener> changeListeners = new HashSet<ChangeListener>();


    /**
     * One pop-up drop-down over a single entry list. Its toggle shows the list's default entry,
     * and its style shows whether it holds the page-wide selectedEntry.
     */
    private class ChartDropDown extends DropDown implements ActionListener
    {
        private final EntryList<ChartEntry> entries;

        /**
         * Holds one button per entry in list order, so a button's index in the grid equals its
         * entry's index in entries; actionPerformed and refreshStyle depend on this.
         */
        private final Grid popupGrid;

        /**
         * Empty label used only as the drop-down target; what the user sees is the icon set in
         * updateImage.
         */
        private Label toggleLabel;

        public ChartDropDown( EntryList<ChartEntry> entries, String renderId )
        {
            super();
            setPopUpOnRollover( true );
            setPopUpNextToToggle( false );
            setStyleName( AdHocStyle.dropDownChartSelect.getName() );
            this.entries = entries;
            toggleLabel = new Label( "" );
            // The column count is half the list size, which gives two rows for every list here: 12
            // entries give 6 columns, 8 give 4 and 4 give 2.
            popupGrid = new Grid( entries.size() / 2 );
            for( ChartEntry entry : entries )
            {
                Button button = new Button( entry.getImage() );

                // The render id is the chart type's text with underscores removed, followed by
                // true or false for the orientation, so the vertical and horizontal buttons of one
                // type get distinct ids.
                button.setRenderId( entry.chartType.toString().replaceAll( "_", "" ) + entry.horizontal );
                // At construction selectedEntry is already the bar list's first entry, so only
                // that button starts with the selected style.
                if( entry != selectedEntry )
                {
                    button.setStyleName( "adhoc.chartpage.selectButton" );
                }
                else
                {
                    button.setStyleName( "adhoc.chartpage.selectButtonSelected" );
                }
                button.addActionListener( this );
                popupGrid.add( button );
            }

            // getDefault returns null when no default is set, so each list gets setDefaultIndex(0)
            // before its drop-down is built.
            updateImage();

            setTarget( toggleLabel );
            setPopUp( popupGrid );
            setRenderId( renderId );
        }

        public EntryList<ChartEntry> getEntries()
        {
            return entries;
        }

        /**
         * Handles a click on one popup button: the button's grid index picks the entry, which
         * becomes both this list's default and the page-wide selection.
         */
        public void actionPerformed( ActionEvent e )
        {
            Component[] components = popupGrid.getComponents();
            for( int i = 0; i < components.length; i++ )
            {
                if( (Button) components[i] == e.getSource() )
                {
                    selectedEntry = entries.get( i );
                    entries.setDefaultIndex( i );
                    // select finds this same entry again by type and orientation, because each
                    // type/orientation pair appears in exactly one list, and it restyles every
                    // drop-down.
                    select( selectedEntry.getChartType(), selectedEntry.isHorizontal() );
                    break;
                }
            }

            // The popup closes before listeners are notified; listeners can read the new value
            // through getSelectedEntry.
            setExpanded( false );

            fireChangeEvent();
        }

        /**
         * The same image is used for the normal, rollover and pressed toggle states, so the toggle
         * shows the list's current default entry.
         */
        private void updateImage()
        {
            ChartEntry selectedEntry = entries.getDefault();
            ImageReference image = selectedEntry.getImage();
            setToggleIcon( image );
            setToggleRolloverIcon( image );
            setTogglePressedIcon( image );
        }

        /**
         * With selected false, only the drop-down's active or inactive style and its toggle icon
         * are updated; with true, the popup buttons are restyled as well.
         */
        public void refreshStyle( boolean selected )
        {
            // does this drop down contain the selected entry?
            if( entries.contains( selectedEntry ) )
            {
                // Yes, then set it to the default and set the style to the active state
                entries.setDefault( selectedEntry );
                setStyleName( AdHocStyle.dropDownChartSelectActive.getName() );
            }
            else
            {
                // No then only set the Style to the inactive state
                setStyleName( AdHocStyle.dropDownChartSelect.getName() );
            }
            updateImage();
            if( !selected )
            {
                return;
            }

            // Check which button in the popup should have the selected style
            Component[] components = popupGrid.getComponents();
            // The button whose entry is the list default gets the selected style and is stored in
            // the shared selectedComponent; every other button gets the plain style.
            for( int i = 0; i < components.length; i++ )
            {
                if( entries.get( i ) == entries.getDefault() )
                {
                    // selectedComponent can belong to another drop-down's popup, so that earlier
                    // button is reset here; a button in this grid is reset by the else branch
                    // anyway.
                    if( selectedComponent != null )
                    {
                        selectedComponent.setStyleName( AdHocStyle.buttonChartSelect.getName() );
                    }
                    components[i].setStyleName( AdHocStyle.buttonChartSelectSelected.getName() );
                    selectedComponent = components[i];
                }
                else
                {
                    components[i].setStyleName( AdHocStyle.buttonChartSelect.getName() );
                }
            }
        }

    }

    /**
     * Popup button that refreshStyle(true) last gave the selected style. It is shared by all
     * drop-downs so a previous selection in another popup can be cleared, and it stays null until
     * the first refreshStyle(true).
     */
    private Component selectedComponent;

    /**
     * The one selected entry across all lists. The constructor sets it to the bar list's first
     * entry, so getSelectedEntry does not return null after construction.
     */
    private ChartEntry selectedEntry = null;


    /**
     * Drop-downs in display order bar, line, area, pie; select searches them in this order.
     */
    private List<ChartDropDown> dropDowns = new ArrayList<ChartDropDown>( 4 );

    /**
     * Creates a new {@link ChartTypeSelector} instance, with pre-defined {@link ChartEntry}-instances
     */
    public ChartTypeSelector()
    {
        // - bar-----------------------------------------------------------------------------------
        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar2D.png" ), ChartType.Bar_2D ) );
        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar2DStacked.png" ), ChartType.Bar_2D_Stacked ) );
        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar2DPercent.png" ), ChartType.Bar_2D_Percent ) );
        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar3D.png" ), ChartType.Bar_3D ) );
        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar3DStacked.png" ), ChartType.Bar_3D_Stacked ) );
        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar3DPercent.png" ), ChartType.Bar_3D_Percent ) );

        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar2D_H.png" ), ChartType.Bar_2D, true ) );
        barChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chBar2DStacked_H.png" ), ChartType.Bar_2D_Stacked, true ) );
        barChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chBar2DPercent_H.png" ), ChartType.Bar_2D_Percent, true ) );
        barChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chBar3D_H.png" ), ChartType.Bar_3D, true ) );
        barChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chBar3DStacked_H.png" ), ChartType.Bar_3D_Stacked, true ) );
        barChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chBar3DPercent_H.png" ), ChartType.Bar_3D_Percent, true ) );

        // Makes the first vertical entry the list's default, shown as the drop-down's toggle icon
        // until the user picks another entry.
        barChartTypes.setDefaultIndex( 0 );
        // -----------------------------------------------------------------------------------------

        // - line----------------------------------------------------------------------------------
        lineChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chLine.png" ), ChartType.Line ) );
        lineChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chLineStacked.png" ), ChartType.Line_Stacked ) );
        lineChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chLinePercent.png" ), ChartType.Line_Percent ) );
        lineChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chLine_M.png" ), ChartType.Line_Marker ) );
        lineChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chLineStacked_M.png" ), ChartType.Line_Marker_Stacked ) );
        lineChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chLinePercent_M.png" ), ChartType.Line_Marker_Percent ) );

        lineChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chLine_H.png" ), ChartType.Line, true ) );
        lineChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chLineStacked_H.png" ), ChartType.Line_Stacked, true ) );
        lineChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chLinePercent_H.png" ), ChartType.Line_Percent, true ) );
        lineChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chLine_M_H.png" ), ChartType.Line_Marker, true ) );
        lineChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chLineStacked_M_H.png" ), ChartType.Line_Marker_Stacked, true ) );
        lineChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chLinePercent_M_H.png" ), ChartType.Line_Marker_Percent, true ) );

        lineChartTypes.setDefaultIndex( 0 );
        // -----------------------------------------------------------------------------------------

        // - area----------------------------------------------------------------------------------
        areaChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chArea2DStacked.png" ), ChartType.Area_2D_Stacked ) );
        areaChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chArea2DPercent.png" ), ChartType.Area_2D_Percent ) );
        areaChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chArea3DStacked.png" ), ChartType.Area_3D_Stacked ) );
        areaChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chArea3DPercent.png" ), ChartType.Area_3D_Percent ) );


        areaChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chArea2DStacked_H.png" ), ChartType.Area_2D_Stacked, true ) );
        areaChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chArea2DPercent_H.png" ), ChartType.Area_2D_Percent, true ) );
        areaChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chArea3DStacked_H.png" ), ChartType.Area_3D_Stacked, true ) );
        areaChartTypes
            .add( new ChartEntry( AdhocModule.loadImage( "chArea3DPercent_H.png" ), ChartType.Area_3D_Percent, true ) );
        areaChartTypes.setDefaultIndex( 0 );
        // -----------------------------------------------------------------------------------------

        // - pie/ring------------------------------------------------------------------------------
        pieChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chPie2D.png" ), ChartType.Pie_2D ) );
        pieChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chPie3D.png" ), ChartType.Pie_3D ) );
        pieChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chRing2D.png" ), ChartType.Ring_2D ) );
        pieChartTypes.add( new ChartEntry( AdhocModule.loadImage( "chRing3D.png" ), ChartType.Ring_3D ) );
        pieChartTypes.setDefaultIndex( 0 );
        // -----------------------------------------------------------------------------------------

        // initial selection. we know that there are bar-charts present. setting default will do
        selectedEntry = barChartTypes.getDefault();

        // Must run after selectedEntry is set, because each drop-down constructor compares its
        // entries with it to choose the initial button style.
        layoutDropDowns();

    }


    private void layoutDropDowns()
    {
        // All four drop-downs share this one layout data object with zero insets.
        RowLayoutData layoutData = new RowLayoutData();
        layoutData.setInsets( new Insets( 0 ) );


        dropDowns.add( new ChartDropDown( barChartTypes, "barCharts" ) );
        dropDowns.add( new ChartDropDown( lineChartTypes, "lineCharts" ) );
        dropDowns.add( new ChartDropDown( areaChartTypes, "areaCharts" ) );
        // Pie and ring entries get the render id ringCharts.
        dropDowns.add( new ChartDropDown( pieChartTypes, "ringCharts" ) );

        for( ChartDropDown dropDown : dropDowns )
        {
            dropDown.setLayoutData( layoutData );

            add( dropDown );
        }
    }

    /**
     * add a {@link ChangeListener}
     * 
     * @param cl the listener
     */
    public void addChangeListener( ChangeListener cl )
    {
        changeListeners.add( cl );
    }


    /**
     * Sends one ChangeEvent, with this selector as its source, to each registered listener; it is
     * called only after a popup click.
     */
    private void fireChangeEvent()
    {
        ChangeEvent evt = new ChangeEvent( this );
        for( ChangeListener cl : changeListeners )
        {
            cl.stateChanged( evt );
        }
    }


    /**
     * Returns the currently selected entry.
     * 
     * @return the selected entry
     */
    public ChartEntry getSelectedEntry()
    {
        return selectedEntry;
    }

    /**
     * selects the entry with the given {@link ChartType} and orientation
     * 
     * @param type the charttype
     * @param horizontal whether the chart is draw horizontally
     */
    public void select( ChartType type, boolean horizontal )
    {
        // The first pass finds the first entry that matches both type and orientation, makes it
        // the selection and restyles that popup's buttons. If nothing matches, selectedEntry stays
        // unchanged.
        loop: for( ChartDropDown dropDown : dropDowns )
        {
            for( ChartEntry entry : dropDown.getEntries() )
            {
                if( entry.getChartType() == type && entry.isHorizontal() == horizontal )
                {
                    selectedEntry = entry;
                    dropDown.refreshStyle( true );
                    break loop;
                }
            }
        }
        // The second pass refreshes every drop-down, so the one holding the selection turns active
        // and the others turn inactive while keeping their own defaults as toggle icons.
        for( ChartDropDown dropDown : dropDowns )
        {
            dropDown.refreshStyle( false );
        }
    }



    /**
     * a representation of one entry in the {@link ChartTypeSelector}
     */
    public static class ChartEntry
    {
        private ImageReference image;

        private ChartVO.ChartType chartType;

        /**
         * Vertical unless the three-argument constructor sets it.
         */
        private boolean horizontal = false;


        /**
         * Private, so only ChartTypeSelector creates entries.
         */
        private ChartEntry( ImageReference image, ChartVO.ChartType type )
        {
            super();
            this.image = image;
            this.chartType = type;
        }


        private ChartEntry( ImageReference image, ChartVO.ChartType type, boolean horizontal )
        {
            super();
            this.image = image;
            this.chartType = type;
            this.horizontal = horizontal;
        }

        /**
         * Get the image for this entry
         * 
         * @return the image
         */
        public ImageReference getImage()
        {
            return image;
        }

        /**
         * Get the chart type for this entry.
         * 
         * @return the chart type
         */
        public ChartType getChartType()
        {
            return chartType;
        }

        /**
         * For Bar-, Line- and Area-charts a horizontal orientation exists.
         * 
         * @return true if this charts orientation is horizontal, false if not
         */
        public boolean isHorizontal()
        {
            return horizontal;
        }

    }

    /**
     * ArrayList that also remembers one default element. ChartEntry does not override equals, so
     * contains compares entries by identity.
     */
    private static class EntryList<T> extends ArrayList<T>
    {
        private T defaultValue;


        /**
         * Set the default value to the one at index i
         * 
         * @param i the index to set the default to
         */
        public void setDefaultIndex( int i )
        {
            // Out-of-range indices, including negative ones, are ignored and the previous default
            // is kept.
            if( this.size() > i && i >= 0 )
            {
                defaultValue = this.get( i );
            }
        }

        /**
         * Set the default value
         * 
         * @param value the value
         */
        public void setDefault( T value )
        {
            // Accepts any value, even one not in the list; getDefault then returns null.
            this.defaultValue = value;
        }

        /**
         * Get the default value
         * 
         * @return the value
         */
        public T getDefault()
        {
            // Returns null when no default was ever set, or when the stored value is not in this
            // list, for example after setDefault was given an entry from another list.
            return this.contains( defaultValue ) ? defaultValue : null;
        }
    }

}
