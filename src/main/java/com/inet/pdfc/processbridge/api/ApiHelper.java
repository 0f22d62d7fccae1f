package com.inet.pdfc.processbridge.api;

import static com.inet.pdfc.processbridge.PdfcProcessBridgeServerPlugin.LOGGER;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFComparer;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.config.XMLProfile;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.error.PresenterExceptionData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.presenter.DifferencesPrintPresenter;
import com.inet.pdfc.presenter.ExportPresenter;
import com.inet.pdfc.presenter.JsonPresenter;
import com.inet.pdfc.presenter.ReportPDFPresenter;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.filter.PerModificationResultFilter;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.TextSyntax;
import javax.print.attribute.URISyntax;

/**
 * Helper methods for the process bridge.
 */
@InternalApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "process bridge run only locally")
public class ApiHelper {



    /**
     * Apply a properties profile.
     * @param pdfc the compare manager
     * @param properties properties containing the profile settings
     */
    public static void setProfileProperties(PDFComparer pdfc, Properties properties)
    {
        // The properties replace the whole profile, so values not given fall back to the defaults
        // of a new DefaultProfile.
        DefaultProfile profile = new DefaultProfile();
        profile.putValues( properties );
        pdfc.setProfile(profile);
    }

    /**
     * Find a matching {@link VisibilitySetting} by its name.
     *
     * @param key The name
     * @return The setting
     */
    private static VisibilitySetting findVisibilitySetting( String key )
    {
        // Group types are checked first, so a name that exists both as a group type and as a
        // generic setting resolves to the group type. Matching ignores case.
        for( DiffGroup.GroupType s : DiffGroup.GroupType.valuesVisible() )
        {
            if( s.name().equalsIgnoreCase( key ) )
            {
                return s;
            }
        }
        for( VisibilitySetting s : SettingUtil.getAvailableVisibilitySetting() )
        {
            if( s.name().equalsIgnoreCase( key ) )
            {
                return s;
            }
        }
        // An unknown name never returns null; it becomes a highlight color setting with that name.
        return new Painter.HighlightColorSetting( key );
    }

    /**
     * Find a matching {@link ColorSetting} by its name.
     *
     * @param key The name
     * @return The setting
     */
    private static ColorSetting findColorSetting( String key )
    {
        for( DiffGroup.GroupType s : DiffGroup.GroupType.valuesVisible() )
        {
            if( s.name().equalsIgnoreCase( key ) )
            {
                return s;
            }
        }
        for( ColorSetting s : SettingUtil.getAvailableColorSetting() )
        {
            if( s.name().equalsIgnoreCase( key ) )
            {
                return s;
            }
        }
        // As in findVisibilitySetting, an unmatched name falls back to a highlight color setting
        // rather than null.
        return new Painter.HighlightColorSetting( key );
    }

    /**
     * Compare the files of two folders
     * @param pdfc the compare manager
     * @param folder1 folder with pdf files to compare
     * @param folder2 folder with pdf files to compare
     * @throws PdfcException is case of error
     */
    static public void batchCompare(PDFComparer pdfc, String folder1, String folder2 ) throws PdfcException
    {
        pdfc.batchCompare( new File(folder1), new File(folder2) );
    }

    /**
     * Translate properties to settings object.
     * @param props properties
     * @return Settings
     */
    static Settings toSettings(Properties props) {
        Settings settings = new DefaultSetting();
        String lastOutlinePath = null;
        boolean enabled = false;

        // Pass 1: Handle ALLOUTLINEMARKER first
        for( String key : props.stringPropertyNames() )
        {
            String value = props.getProperty( key );
            if( !key.toLowerCase().contains("ALLOUTLINEMARKER".toLowerCase()) )
            {
                continue;
            }

            if (key.contains("_VISIBILITY")) {
                // A value that is not visible/true or hidden/false keeps the previous value of
                // enabled, which starts as false, instead of being skipped.
                if( value.equalsIgnoreCase( "visible" ) || value.equalsIgnoreCase( "true" ) )
                {
                    enabled = true;
                }
                else if( value.equalsIgnoreCase( "hidden" ) || value.equalsIgnoreCase( "false" ) )
                {
                    enabled = false;
                }
                settings.setEnabled(enabled, Settings.METAOPTION.ALLOUTLINEMARKER);
            }
            else if (key.contains("_COLOR"))
            {
                Color color = SettingUtil.hexToColor(value);
                if( color == null )
                {
                    LOGGER.warn( "The setting key '" + key + "' has wrong color format. Please check the property. The color format can be defined using 6 or 8 characters (0-9 and a-f). The current value is " + value );
                }
                // Unlike pass 2, a bad color is still applied here, so null is passed to setColor.
                settings.setColor(color, Settings.METAOPTION.ALLOUTLINEMARKER);
            }
        }

        // Pass 2: Handle all settings
        for( String key : props.stringPropertyNames() )
        {
            String value = props.getProperty( key );
            if( key.contains( "_VISIBILITY" ) )
            {
                Boolean enabled2 = null;
                if( value.equalsIgnoreCase( "visible" ) || value.equalsIgnoreCase( "true" ) )
                {
                    enabled2 = true;
                }
                else if( value.equalsIgnoreCase( "hidden" ) || value.equalsIgnoreCase( "false" ) )
                {
                    enabled2 = false;
                }
                if( enabled2 == null )
                {
                    LOGGER.warn( "The setting key '" + key + "' has wrong format. Please check the property. The visibility can be defined with visible/hidden. The current value is " + value );
                }
                else
                {
                    // Only the first occurrence of the suffix matters for the branch, but replace
                    // removes every occurrence from the name.
                    VisibilitySetting vs = findVisibilitySetting( key.replace( "_VISIBILITY", "" ) );
                    settings.setEnabled( enabled2, vs );
                }
            }
            else if( key.contains( "_COLOR" ) )
            {
                Color color = SettingUtil.hexToColor( value );
                if( color == null )
                {
                    LOGGER.warn( "The setting key '" + key + "' has wrong color format. Please check the property. The color format can be defined using 6 or 8 characters (0-9 and a-f). The current value is " + value );
                }
                else
                {
                    ColorSetting cs = findColorSetting( key.replace( "_COLOR", "" ) );
                    settings.setColor( color, cs );
                }
            }
            else
            {
                LOGGER.warn( "The setting key '" + key + "' cann't evaluated. Please check the property." );
            }
        }

        return settings;
    }

    /**
     * Set the settings to the currently selected profile
     * @param pdfc the compare manager
     * @param properties properties
     */
    public static void setSettings(PDFComparer pdfc, Properties properties)
    {
        pdfc.setSettings( toSettings(properties) );
    }

    /**
     * Set the profile name
     * @param pdfc the compare manager
     * @param path the name of the profile
     */
    public static void setProfileName(PDFComparer pdfc, String path)
    {
        pdfc.setProfile( path );
    }

    /**
     * Set a profile based on a file
     * @param pdfc the compare manager
     * @param path file of the xml profile
     * @throws InvalidPropertiesFormatException in case of wrong xml format
     */
    public static void loadXMLProfile(PDFComparer pdfc, String path) throws InvalidPropertiesFormatException
    {
        pdfc.setProfile(new XMLProfile(new File(path)));
    }

    /**
     * Create a {@link DifferencesPDFPresenter}
     * @param output a file or folder with the pdf
     * @param isBatch true if the path is a folder
     * @return the presenter
     */
    public static DifferencesPDFPresenter createDifferencesPDFPresenter( String output, boolean isBatch )
    {
        return new DifferencesPDFPresenter( new File(output), isBatch );
    }

    /**
     * Create a {@link DifferencesPDFPresenter}
     * @param output a stream with a pdf
     * @return the presenter
     */
    public static DifferencesPDFPresenter createDifferencesPDFPresenterStream( OutputStream output )
    {
        return new DifferencesPDFPresenter( output );
    }

    /**
     * Create a {@link DifferencesPNGPresenter}
     * @param output a file or folder with the pdf
     * @param isBatch true if the path is a folder
     * @return the presenter
     */
    public static DifferencesPNGPresenter createDifferencesPNGPresenter( String output, boolean isBatch )
    {
        return new DifferencesPNGPresenter( new File(output), isBatch );
    }

    /**
     * Create a {@link ReportPresenter}
     * @param onlyOnFirst if true indicate only the first page
     * @param settings true is the settings should also be reported
     * @param format "html" or "txt"
     * @param output a file or folder with the pdf
     * @param isBatch true if the path is a folder
     * @return the presenter
     */
    public static ReportPresenter createReportPresenter( boolean onlyOnFirst, boolean settings, String format, String output, boolean isBatch )
    {
        return new ReportPresenter( onlyOnFirst, settings, format, new File(output), isBatch );
    }

    /**
     * Create a {@link ReportPDFPresenter}
     * @param onlyFirst if true indicate only the first page
     * @param hideModificationCount true if don't show the modification count
     * @param output a file or folder with the pdf
     * @param isBatch true if the path is a folder
     * @return the presenter
     */
    public static ReportPDFPresenter createReportPDFPresenter( boolean onlyFirst, boolean hideModificationCount, String format, String output, boolean isBatch )
    {
        return new ReportPDFPresenter( onlyFirst, hideModificationCount, new File(output), isBatch );
    }

    /**
     * Create a {@link JsonPresenter}
     * @return the presenter
     */
    public static JsonPresenter createJsonPresenter()
    {
        return new JsonPresenter();
    }

    /**
     * Create a {@link DifferencesPrintPresenter}
     * @param props properties of the PrintServiceLookup to define the given Print Service
     * @return the presenter
     */
    public static DifferencesPrintPresenter createDifferencesPrintPresenter( Map<String, String> props)
    {
        // The default print service is used unless a PrinterName entry matches a service name,
        // ignoring case. An unmatched name silently keeps the default, which may be null.
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        PrintRequestAttributeSet prop = new HashPrintRequestAttributeSet();
        if( props != null )
        {
            for( Map.Entry<String, String> entry : props.entrySet() )
            {
                String key = entry.getKey();
                String value = entry.getValue();
                switch( key )
                {
                    case "PrinterName":
                        PrintService[] all = PrinterJob.lookupPrintServices();
                        for( PrintService pss : all )
                        {
                            if( value.equalsIgnoreCase( pss.getName() ) )
                            {
                                ps = pss;
                                break;
                            }
                        }
                        break;
                    default:
                        try {
                            // Every other key must be the simple class name of a standard
                            // javax.print attribute, for example "Copies" or
                            // "OrientationRequested". The value is parsed according to the
                            // attribute's syntax type.
                            Class< ? > attrClass = Class.forName( "javax.print.attribute.standard." + key );
                            if( EnumSyntax.class.isAssignableFrom( attrClass ) )
                            {
                                addEnumAttribute( prop, value, attrClass );
                            }
                            else if( TextSyntax.class.isAssignableFrom( attrClass ) )
                            {
                                addTextAttribute( prop, value, attrClass );
                            }
                            else if( URISyntax.class.isAssignableFrom( attrClass ) )
                            {
                                addUriAttribute( prop, value, attrClass );
                            }
                            else
                            {
                                LOGGER.warn( "Unknown print attribute: " + key );
                            }
                        } catch( ClassNotFoundException e ) {
                            LOGGER.warn( "Unknown print attribute: " + key );
                        }
                        break;
                }
            }
        }
        return new DifferencesPrintPresenter( ps, prop );
    }

    /**
     * Print settings are transmitted only by their class name and value. For instance, you can't transmit Attribute values directly.
     * Enum values are ambiguous, so fully instance information will be lost.
     * For this reason we try to load a static field from the given class and compare it with the given value or the name.
     *
     * @param prop the attribute set to add to
     * @param value the name or text of the wanted value
     * @param attrClass the attribute class
     */
    private static void addEnumAttribute( PrintRequestAttributeSet prop, String value, Class< ? > attrClass )
    {
        // Only public static fields of an Attribute type are candidates. The first field whose
        // name or string value matches, ignoring case, is added.
        Field[] fields = attrClass.getFields();
        for( Field field: fields )
        {
            if( Attribute.class.isAssignableFrom( field.getType() ) )
            {
                try {
                    Attribute fieldValue = (Attribute)field.get( null );
                    if( fieldValue != null )
                    {
                        if( field.getName().equalsIgnoreCase( value ) || value.equalsIgnoreCase( fieldValue.toString() ) )
                        {
                            prop.add( fieldValue );
                            return;
                        }
                    }
                } catch( Throwable e )
                {
                    LOGGER.error( e );
                }
            }
        }
        LOGGER.warn( "Unknown print attribute value: " + value + " for key " + attrClass.getSimpleName() );
    }

    private static void addTextAttribute( PrintRequestAttributeSet prop, String value, Class< ? > attrClass )
    {
        try {
            // The locale is passed as null, so the constructor picks its default locale. Any
            // failure is logged and the value is dropped.
            prop.add( (Attribute)attrClass.getConstructor( String.class, Locale.class ).newInstance( value, null ) );
            return;
        } catch( Throwable e )
        {
            LOGGER.error( e );
        }

        LOGGER.warn( "Unknown print attribute value: " + value + " for key " + attrClass.getSimpleName() );
    }

    private static void addUriAttribute( PrintRequestAttributeSet prop, String value, Class< ? > attrClass )
    {
        try {
            // A malformed URI ends up in the same catch block as a missing constructor.
            prop.add( (Attribute)attrClass.getConstructor( URI.class ).newInstance( new URI( value ) ) );
            return;
        } catch( Throwable e )
        {
            LOGGER.error( e );
        }

        LOGGER.warn( "Unknown print attribute value: " + value + " for key " + attrClass.getSimpleName() );
    }

    /**
     * Set the background color
     * @param presenter the presenter
     * @param color the background color as ARGB
     */
    public static void setExportPresenterBackgroundColor( ExportPresenter presenter, Integer color )
    {
        // The integer is read as ARGB with alpha, so 0x80FF0000 is a half transparent red. Null
        // clears the background color.
        presenter.setBackgroundColor( color == null ? null : new Color( color, true ) );
    }

    /**
     * Determine the count of differences for a type
     * @param result the comparison result
     * @param type the type
     * @param onlyVisible true if only visible are counted
     * @return the count
     */
    public static int getDifferenceCount( ResultModel result, String type, boolean onlyVisible )
    {
        // An unknown or null type name counts "add" modifications instead of failing.
        Modification.ModificationType t = Modification.ModificationType.add;
        for( Modification.ModificationType mt : Modification.ModificationType.values() )
        {
            if( mt.toString().equalsIgnoreCase( type ) )
            {
                t = mt;
                break;
            }
        }
        return result.getDifferences( t, onlyVisible );
    }

    /**
     * Get all {@link DiffGroup} as map
     * @param result the {@link ResultModel} to determine the differences
     * @param onlyVisible true if only visible are counted
     * @return the list
     */
    public static List<Map<String, String>> getDifferenceGroupsList(ResultModel result, boolean onlyVisible)
    {
        List<Map<String, String>> list = new ArrayList<>();
        List<DiffGroup> diffs = result.getDifferences( onlyVisible );

        // Keys are built over all groups, visible or not, so a key stays the same whether or not
        // hidden groups are listed.
        Map<Modification, String> keys = modificationKeys( result );
        for( DiffGroup diff : diffs )
        {
            Map<String, String> map = new HashMap<>();

            Rectangle bounds = diff.getBounds( true );
            // Bounds are written as "x;y;width;height", first for the first document and then for
            // the second.
            map.put( "boundsFirst", bounds.x + ";" + bounds.y + ";" + bounds.width + ";" + bounds.height );
            bounds = diff.getBounds( false );
            map.put( "boundsSecond", bounds.x + ";" + bounds.y + ";" + bounds.width + ";" + bounds.height );
            map.put( "type", diff.getType().getTyp() );
            StringBuilder sb = new StringBuilder( diff.getType().toString() ).append( ": [" );
            sb.append( diff.getRemovedElements().stream().map( pe -> pe.getLabel() ).collect( Collectors.joining( ", " ) ) );
            sb.append( "] -> [" );
            sb.append( diff.getAddedElements().stream().map( pe -> pe.getLabel() ).collect( Collectors.joining( ", " ) ) );
            sb.append( ']' );
            map.put( "message", sb.toString() );
            // Join the keys of all contained modifications
            map.put("keys", diff.getModifications().stream().map( m -> keys.get(m) ).collect(Collectors.joining(",")));
            list.add( map );
        }

        return list;
    }

    /**
     * Compute a map from each modification to its key "groupIndex-modificationIndex".
     * @param model the result mode.
     * @return A map from modification to key.
     */
    @Nonnull
    private static Map<Modification, String> modificationKeys( @Nonnull ResultModel model )
    {
        List<DiffGroup> diffs = model.getDifferences(false);
        Map<Modification, String> result = new HashMap<>();
        int diffIndex = 0;
        for (DiffGroup group: diffs)
        {
            int modificationIndex = 0;
            List<Modification> modifications = group.getModifications();
            for (Modification modification: modifications)
            {
                result.put(modification, diffIndex + "-" + modificationIndex);
                modificationIndex++;
            }
            diffIndex++;
        }
        return result;
    }

    /**
     * Compute a map from the key "groupIndex-modificationIndex" to its modification.
     * @param model the result mode.
     * @return A map from key to modification.
     */
    @Nonnull
    private static Map<String, Modification> keyModifications( @Nonnull ResultModel model )
    {
        List<DiffGroup> diffs = model.getDifferences(false);
        Map<String, Modification> result = new HashMap<>();
        int diffIndex = 0;
        for (DiffGroup group: diffs)
        {
            int modificationIndex = 0;
            List<Modification> modifications = group.getModifications();
            for (Modification modification: modifications)
            {
                result.put(diffIndex + "-" + modificationIndex, modification);
                modificationIndex++;
            }
            diffIndex++;
        }
        return result;
    }

    /**
     * Get all differences as map
     * @param result the {@link ResultModel} to determine the differences
     * @param onlyVisible true if only visible are counted
     * @return the list
     */
    public static List<Map<String, String>> getDifferences( @Nonnull ResultModel result, boolean onlyVisible )
    {
        List<Map<String, String>> list = new ArrayList<>();
        Map<Modification, String> keys = modificationKeys( result );

        for( DiffGroup diff : result.getDifferences( onlyVisible ) )
        {
            for( Modification m : diff.getModifications() )
            {
                String key = keys.get( m );

                // The entry key adds the element index, numbered separately for each document,
                // such as "1-2_0". Both documents therefore reuse the same suffixes.
                int i = 0;
                List<PagedElement> pes = m.getAffectedElements( true );
                for( PagedElement pe : pes )
                {
                    Map<String, String> map = new HashMap<>();
                    Rectangle2D pebounds = pe.getBounds();
                    // The bounds are cut to int, not rounded.
                    map.put( "bounds", (int)pebounds.getX() + ";" + (int)pebounds.getY() + ";" + (int)pebounds.getWidth() + ";"
                            + (int)pebounds.getHeight() );
                    map.put( "page", "" + pe.getPageIndex() );
                    map.put( "type", diff.getType().name() );
                    map.put( "message", m.getMessage() );
                    map.put( "element", pe.getLabel() );
                    map.put( "document", "1" );
                    map.put( "key", key + "_" + i );
                    list.add( map );
                    i++;
                }
                i = 0;
                pes = m.getAffectedElements( false );
                for( PagedElement pe : pes )
                {
                    Map<String, String> map = new HashMap<>();
                    Rectangle2D pebounds = pe.getBounds();
                    map.put( "bounds", (int)pebounds.getX() + ";" + (int)pebounds.getY() + ";" + (int)pebounds.getWidth() + ";"
                            + (int)pebounds.getHeight() );
                    map.put( "page", "" + pe.getPageIndex() );
                    map.put( "type", diff.getType().name() );
                    map.put( "message", m.getMessage() );
                    map.put( "element", pe.getLabel() );
                    map.put( "document", "2" );
                    map.put( "key", key + "_" + i );
                    list.add( map );
                    i++;
                }

            }
        }

        return list;
    }

    public static void setDifferencesToHide( @Nonnull ResultModel model, List<String> list)
    {
        PerModificationResultFilter perModificationResultFilter = new PerModificationResultFilter();
        if( list != null && list.size() > 0 )
        {
            Map<String, Modification> map = keyModifications( model );
            for( String k: list )
            {
                // Only the part before '_' is used, so every element key of a modification hides
                // the whole modification. A null or empty list only removes the filter.
                int p = k.indexOf( '_' );
                String key = p > 0 ? k.substring( 0, p ) : k;
                Modification modification = map.get( key );
                if( modification != null )
                {
                    perModificationResultFilter.addModificationsToFilter( modification );
                }
                else
                {
                    PDFCCore.LOGGER_CORE.debug( "No modification found for key " + key );
                }
            }
        }

        ResultModelUpdater updater = new ResultModelUpdater(model);
        // Any earlier filter equal to this new instance is removed before it is added again.
        new ArrayList<ResultFilter>(updater.getResultFilters()).stream().forEach(filter -> updater.removeResultFilter(perModificationResultFilter));
        if (list != null && list.size() > 0) {
            // The filter is attached only when there is something to hide.
            updater.addResultFilter(perModificationResultFilter);
        }
    }

    /**
     * Get all information as map
     * @param result the {@link ResultModel} to determine the differences
     * @return the map
     */
    public static Map<String, String> getComparisonParameters( ResultModel result )
    {
        // This assumes the result carries both input files; a missing file gives a
        // NullPointerException.
        InfoData params = result.getComparisonParameters();
        HashMap<String, String> map = new HashMap<>();
        map.put("firstPageCount", String.valueOf(params.getFirstPageCount()));
        map.put("secondPageCount", String.valueOf(params.getSecondPageCount()));
        map.put("firstFile", params.getFirstFile().getPath());
        map.put("secondFile", params.getSecondFile().getPath());
        return map;
    }

    /**
     * Get the exceptions that occurred in presenters
     * @param result the compare manager
     * @return the exception data
     */
    public static PresenterExceptionData[] getPresenterExceptionData(PDFComparer result )
    {
        LOGGER.debug("Exception Count = "+result.getPresenterExceptions().size());
        return result.getPresenterExceptions().toArray( new PresenterExceptionData[0] );
    }

    /**
     * Returns null on success. Any exception becomes exception data tagged with the presenter name
     * and both file names.
     */
    public static PresenterExceptionData executePresenter( BasePresenter presenter, ResultModel result) {
        try {
            presenter.executeImmediately( result );
            return null;
        } catch( Exception e ) {
            String file1 = result.getComparisonParameters().getFirstFile().getName();
            String file2 = result.getComparisonParameters().getSecondFile().getName();
            return new PresenterExceptionData(ExceptionDataFactory.createExceptionData( e ), presenter.getExtensionName(), new Pair<>(file1, file2));
        }
    }
}
