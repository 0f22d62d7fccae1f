package com.inet.report.adhoc.webgui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Settings per user
 */
@JsonData
public class AdHocUserSettings
{

    /**
     * The number of recent files that are kept.
     */
    public static final int MAX_RECENT_FILES = 10;

    @Nonnull
    private ComponentComplexity complexity = ComponentComplexity.simple;

    private boolean settingsAsSideBar = true;

    private String layout;

    private String theme;

    private boolean landscape = false;

    /**
     * The default divider size is 33.
     */
    private int dividerSize = 33;

    private GridModel gridModel = new GridModel();

    private List<LocalizedKey> recentFiles = new ArrayList<>();

    /**
     * @return the level of the application
     */
    public @Nonnull ComponentComplexity getComplexity()
    {
        return complexity;
    }

    /**
     * @return a copy of this settings.
     */
    public AdHocUserSettings createCopy()
    {
        AdHocUserSettings newSettings = new AdHocUserSettings();
        newSettings.complexity = complexity;
        newSettings.settingsAsSideBar = settingsAsSideBar;
        newSettings.layout = layout;
        newSettings.theme = theme;
        newSettings.landscape = landscape;
        newSettings.dividerSize = dividerSize;
        // A null grid model, for example from stored JSON without one, is replaced by defaults, so
        // the copy never has a null grid.
        newSettings.gridModel = gridModel != null ? gridModel.createCopy() : new GridModel();
        // A new list, so adding a recent file to the copy does not change the original.
        newSettings.recentFiles = new ArrayList<>( getRecentFiles() );
        return newSettings;
    }

    /**
     * Puts a file at the top of the recent files. An older entry with the same key is removed, and only the newest
     * {@link #MAX_RECENT_FILES} entries are kept.
     *
     * @param file the key (the id of the report) and the name of the file
     */
    public void addRecentFile( @Nonnull LocalizedKey file )
    {
        if( recentFiles == null )
        {
            recentFiles = new ArrayList<>();
        }
        recentFiles.removeIf( entry -> entry.getKey().equals( file.getKey() ) );
        recentFiles.add( 0, file );
        while( recentFiles.size() > MAX_RECENT_FILES )
        {
            recentFiles.remove( recentFiles.size() - 1 );
        }
    }

    /**
     * @return the recently opened files, the newest first
     */
    public @Nonnull List<LocalizedKey> getRecentFiles()
    {
        return recentFiles != null ? recentFiles : new ArrayList<>();
    }

    /**
     * @return value to convert points to a unit
     */
    public double getMeasuringUnit()
    {
        // Zero counts as unset, so a grid model stored without a unit falls back to the locale
        // default.
        if( ( gridModel == null ) || ( gridModel.measuringUnit == 0.0 ) )
        {
            return getDefaultMeasuringUnit();
        }
        return gridModel.measuringUnit;
    }

    /**
     * The unit depends on the calling thread's client locale, so it can differ between requests.
     */
    public static double getDefaultMeasuringUnit()
    {
        // 1/1440 in the US and Canada, else 2.54/1440
        String country = ClientLocale.getThreadLocale().getCountry();
        // In the US and Canada, 1/1440 ≈ 0.000694 per point; elsewhere 2.54/1440 ≈ 0.0017639 per
        // point.
        return "US".equals( country ) || "CA".equals( country ) ? 1. / 1440 : 0.0017638888888888888;
    }

    /**
     * Grid settings of the designer
     */
    @JsonData
    public static class GridModel
    {
        private boolean showGrid = true;

        private boolean snapToGrid = false;

        private double gridSizeX = 10;

        private double gridSizeY = 10;

        /**
         * The default is taken from the locale of the thread that creates the model.
         */
        private double measuringUnit = getDefaultMeasuringUnit();

        public GridModel createCopy()
        {
            GridModel newModel = new GridModel();
            newModel.showGrid = showGrid;
            newModel.snapToGrid = snapToGrid;
            newModel.gridSizeX = gridSizeX;
            newModel.gridSizeY = gridSizeY;
            newModel.measuringUnit = measuringUnit;
            return newModel;
        }
    }

}
