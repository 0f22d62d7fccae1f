/*
 * Keeps the AdHoc themes as JSON entries under "adhoc/themes" in the persistence, with an optional
 * logo and its metadata stored beside each theme and keyed by the theme GUID. A single instance is
 * built when the class is first used, and its constructor seeds five built-in themes if the theme
 * directory does not exist yet. Every read goes through loadThemes, which fills a one-key memory
 * cache from the directory's ".theme" children. saveTheme and deleteTheme write to the persistence
 * and then patch that cached list in place. Each public method that touches stored data takes the
 * same named server lock, and loadThemes relies on its callers already holding it.
 */
package com.inet.report.adhoc.server.theming;

import com.inet.cache.MemoryStoreMap;
import com.inet.error.PersistenceException;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.eventlog.AdHocEvent;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the AdHoc themes stored in the persistence.
 */
public class ThemeManager
{
    /**
     * Defines the default theme
     */
    @Nonnull
    public final static AdHocTheme defaultTheme = new AdHocTheme(null, "Default", Collections.emptyMap());

    /**
     * Created eagerly at class initialisation against the persistence root, so the seeding in the
     * constructor runs on first use of ThemeManager.
     */
    @Nonnull
    private static final ThemeManager instance = new ThemeManager(Persistence.getInstance().resolve("/"));

    /**
     * Holds the whole theme list under the single key "cache". When the key is absent, loadThemes
     * rebuilds the list from the persistence.
     */
    @Nonnull
    private final MemoryStoreMap<String, List<@Nonnull AdHocTheme>> themeCache =
        new MemoryStoreMap<>( 60*15 , true);

    /**
     * Each theme uses up to three children of this entry: "<guid>.theme", "<guid>.logo" and
     * "<guid>.logometadata".
     */
    @Nonnull
    private final PersistenceEntry themeDirectory;

    /**
     * List of available fonts for AdHoc.
     */
    public static final List<SelectOption> fontFamilyOptions = new ArrayList<SelectOption>()
    {
        {
            // Filled once when the class is initialised, from the font families the local graphics
            // environment reports.
            String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            // If no fonts are reported, the list stays empty instead of failing.
            if (fonts != null && fonts.length > 0)
            {
                for (String font : fonts)
                {
                    // The font family name serves as both the option value and its label.
                    add(new SelectOption(font, font));
                }
            }
        }
    };

    /**
     * List of available font sizes for AdHoc.
     */
    public static final List<SelectOption> fontSizeOptions = new ArrayList<SelectOption>()
    {
        {
            // Gives 17 options from 8 to 24. The value is the bare number and the label adds "pt",
            // e.g. value "12" with label "12pt".
            for (int i = 8; i <= 24; i++)
            {
                add(new SelectOption(String.valueOf(i), i + "pt"));
            }
        }
    };

    /**
     * Takes the root entry as a parameter instead of resolving it itself. The built-in themes are
     * seeded only when the theme directory is missing at construction time.
     */
    ThemeManager( @Nonnull PersistenceEntry rootDir )
    {
        themeDirectory = rootDir.resolve( "adhoc/themes" );
        if ( !themeDirectory.exists() )
        {
            // The writes below run inside a privileged user scope, which is closed when this block
            // ends.
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                Map<ThemePropertyKey<?>, String> inetClearReportsValues = new HashMap<>();
                inetClearReportsValues.put( AdHocTheme.DEFAULT_FONT_FAMILY, "DejaVu Sans" );
                // Theme values are all strings. Font sizes are stored as plain numbers such as
                // "200".
                inetClearReportsValues.put( AdHocTheme.DEFAULT_FONT_SIZE, "200" );
                // Colours are stored as the decimal string of the RGB int, e.g. 0x333333 = 3*65536
                // + 3*256 + 3, giving "3355443".
                inetClearReportsValues.put( AdHocTheme.DEFAULT_FONT_COLOR, String.valueOf(0x333333) );
                inetClearReportsValues.put( AdHocTheme.BACKGROUND_COLOR, String.valueOf(0xFFFFFF) );
                inetClearReportsValues.put( PageHeaderRendererFactory.pageHeaderTypeKey, PageHeaderType.ALL_PAGES.name() );
                inetClearReportsValues.put( PageHeaderRendererFactory.fontSizeKey, "260" );
                inetClearReportsValues.put( PageHeaderRendererFactory.fontBoldKey, "false" );
                inetClearReportsValues.put( PageHeaderRendererFactory.fontItalicKey, "true" );
                inetClearReportsValues.put( PageHeaderRendererFactory.fontUnderlineKey, "false" );
                inetClearReportsValues.put( AdHocTheme.SUMMARY_FONT_COLOR, String.valueOf(0x9b6c57) );
                inetClearReportsValues.put( AdHocTheme.SUMMARY_FONT_STYLE_BOLD, "true" );
                inetClearReportsValues.put( AdHocTheme.SUMMARY_FONT_STYLE_ITALIC, "true" );
                inetClearReportsValues.put( AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, "false" );
                inetClearReportsValues.put( AdHocTheme.GROUPS_FONT_SIZE, "300" );
                inetClearReportsValues.put( AdHocTheme.GROUPS_FONT_COLOR, String.valueOf(0x9b6c57) );
                inetClearReportsValues.put( AdHocTheme.GROUPS_FONT_STYLE_BOLD, "false" );
                inetClearReportsValues.put( AdHocTheme.GROUPS_FONT_STYLE_ITALIC, "false" );
                inetClearReportsValues.put( AdHocTheme.GROUPS_FONT_STYLE_UNDERLINE, "false" );
                inetClearReportsValues.put( TableRendererFactory.borderShow, "false" );
                inetClearReportsValues.put( TableRendererFactory.borderColor, String.valueOf(0xedeae8) );
                inetClearReportsValues.put( TableRendererFactory.headerFontColor, String.valueOf(0x9b6c57) );
                inetClearReportsValues.put( TableRendererFactory.headerFontBold, "true" );
                inetClearReportsValues.put( TableRendererFactory.headerFontItalic, "false" );
                inetClearReportsValues.put( TableRendererFactory.headerFontUnderline, "false" );
                inetClearReportsValues.put( CrosstabRendererFactory.borderShow, "true" );
                inetClearReportsValues.put( CrosstabRendererFactory.borderColor, String.valueOf(0xedeae8) );
                inetClearReportsValues.put( CrosstabRendererFactory.headerFontColor, String.valueOf(0x9b6c57) );
                inetClearReportsValues.put( CrosstabRendererFactory.headerFontBold, "true" );
                inetClearReportsValues.put( CrosstabRendererFactory.headerFontItalic, "false" );
                inetClearReportsValues.put( CrosstabRendererFactory.headerFontUnderline, "false" );
                inetClearReportsValues.put( ChartRendererFactory.titleFontColorKey, String.valueOf(0x9b6c57) );
                inetClearReportsValues.put( ChartRendererFactory.titleFontSizeKey, "300" );
                inetClearReportsValues.put( ChartRendererFactory.titleFontBoldKey, "false" );
                inetClearReportsValues.put( ChartRendererFactory.titleFontItalicKey, "false" );
                inetClearReportsValues.put( ChartRendererFactory.titleFontUnderlineKey, "false" );
                // The chart palette is stored as a JSON array of hex colour strings, serialised to
                // one string value.
                inetClearReportsValues.put( ChartRendererFactory.chartColors, new Json().toJson(new String[] {"#576c9b", "#788dbe", "#a0afdc", "#c1cbe7" }) );
                // The built-in themes get fixed IDs from constant strings rather than generated
                // ones.
                var inetclearreportsTheme = new AdHocTheme( GUID.valueOf( "inetclearreports" ), "i-net Clear Reports", inetClearReportsValues );
                // The logo is read from a class-path resource next to this class. If that resource
                // is missing, the stream is null and saveTheme takes its branch that clears the
                // logo entries.
                try(final InputStream logoStream = getClass().getResourceAsStream("inetclearreports_32.png"))
                {
                    saveTheme( inetclearreportsTheme, logoStream, new LogoMetaData("inetclearreports_32.png", "image/png", 32, 32) );
                }
                catch (Exception e)
                {
                    // A failure while seeding this theme is only logged, so seeding continues with
                    // the remaining themes.
                    AdHocServerPlugin.LOGGER.error( e );
                }

                // This theme and the ones after it set only some of the keys, and they carry no
                // logo.
                Map<ThemePropertyKey<?>, String> lilacValues = new HashMap<>();
                lilacValues.put( AdHocTheme.DEFAULT_FONT_FAMILY, "DejaVu Serif" );
                lilacValues.put( AdHocTheme.DEFAULT_FONT_COLOR, String.valueOf(0x602060) );
                lilacValues.put( PageHeaderRendererFactory.pageHeaderTypeKey, PageHeaderType.FIRST_PAGE.name() );
                lilacValues.put( AdHocTheme.SUMMARY_FONT_COLOR, String.valueOf(0x602060 ) );
                lilacValues.put( AdHocTheme.SUMMARY_FONT_STYLE_BOLD, "true" );
                lilacValues.put( AdHocTheme.SUMMARY_FONT_STYLE_ITALIC, "false" );
                lilacValues.put( AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, "true" );
                lilacValues.put( AdHocTheme.GROUPS_FONT_COLOR, String.valueOf(0x602060 ) );
                lilacValues.put( TableRendererFactory.borderShow, "true" );
                lilacValues.put( TableRendererFactory.borderColor, String.valueOf(0xd0a0d0) );
                lilacValues.put( TableRendererFactory.headerFontColor, String.valueOf(0x602060 ) );
                lilacValues.put( CrosstabRendererFactory.borderShow, "true" );
                lilacValues.put( CrosstabRendererFactory.borderColor, String.valueOf(0xd0a0d0) );
                lilacValues.put( CrosstabRendererFactory.headerFontColor, String.valueOf(0x602060 ) );
                lilacValues.put( ChartRendererFactory.titleFontColorKey, String.valueOf(0x602060 ) );
                lilacValues.put( ChartRendererFactory.titleFontSizeKey, "300" );
                lilacValues.put( ChartRendererFactory.titleFontBoldKey, "false" );
                lilacValues.put( ChartRendererFactory.titleFontItalicKey, "false" );
                lilacValues.put( ChartRendererFactory.titleFontUnderlineKey, "true" );
                lilacValues.put( ChartRendererFactory.chartColors, new Json().toJson(new String[] {"#602060", "#F7ACCF", "#7A5C61", "#E8F0FF", "#6874E8" }) );
                // With a null logo stream and null metadata, saveTheme deletes any logo entries
                // for this GUID.
                saveTheme( new AdHocTheme( GUID.valueOf( "lilac" ), "Lilac", lilacValues ), null, null );

                Map<ThemePropertyKey<?>, String> blueValues = new HashMap<>();
                blueValues.put( AdHocTheme.DEFAULT_FONT_COLOR, String.valueOf(0x5c311f) );
                blueValues.put( PageHeaderRendererFactory.pageHeaderTypeKey, PageHeaderType.FIRST_PAGE.name() );
                blueValues.put( AdHocTheme.SUMMARY_FONT_COLOR, String.valueOf(0x5c311f ) );
                blueValues.put( AdHocTheme.SUMMARY_FONT_STYLE_BOLD, "true" );
                blueValues.put( AdHocTheme.SUMMARY_FONT_STYLE_ITALIC, "false" );
                blueValues.put( AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, "true" );
                blueValues.put( AdHocTheme.GROUPS_FONT_COLOR, String.valueOf(0x5c311f ) );
                blueValues.put( TableRendererFactory.borderShow, "true" );
                blueValues.put( TableRendererFactory.borderColor, String.valueOf(0xedeae8) );
                blueValues.put( TableRendererFactory.headerFontColor, String.valueOf(0x5c311f ) );
                blueValues.put( CrosstabRendererFactory.borderShow, "true" );
                blueValues.put( CrosstabRendererFactory.borderColor, String.valueOf(0xedeae8) );
                blueValues.put( CrosstabRendererFactory.headerFontColor, String.valueOf(0x5c311f ) );
                blueValues.put( ChartRendererFactory.titleFontColorKey, String.valueOf(0x5c311f ) );
                blueValues.put( ChartRendererFactory.titleFontSizeKey, "300" );
                blueValues.put( ChartRendererFactory.titleFontBoldKey, "false" );
                blueValues.put( ChartRendererFactory.titleFontItalicKey, "false" );
                blueValues.put( ChartRendererFactory.titleFontUnderlineKey, "true" );
                blueValues.put( ChartRendererFactory.chartColors, new Json().toJson(new String[] {"#1f315c", "#334572", "#475a88", "#5a6e9d", "#6e83b3"}) );
                saveTheme( new AdHocTheme( GUID.valueOf( "blue" ), "Blue", blueValues ), null, null );

                Map<ThemePropertyKey<?>, String> monochromeValues = new HashMap<>();
                monochromeValues.put( AdHocTheme.DEFAULT_FONT_FAMILY, "DejaVu Sans Mono" );
                monochromeValues.put( AdHocTheme.DEFAULT_FONT_COLOR, String.valueOf(0x000000) );
                monochromeValues.put( AdHocTheme.BACKGROUND_COLOR, String.valueOf(0xFFFFFF) );
                monochromeValues.put( AdHocTheme.SUMMARY_FONT_COLOR, String.valueOf(0x000000) );
                monochromeValues.put( AdHocTheme.SUMMARY_FONT_STYLE_BOLD, "false" );
                monochromeValues.put( AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, "true" );
                monochromeValues.put( AdHocTheme.GROUPS_FONT_COLOR, String.valueOf(0x000000) );
                monochromeValues.put( AdHocTheme.GROUPS_FONT_STYLE_BOLD, "false" );
                monochromeValues.put( TableRendererFactory.borderShow, "true" );
                monochromeValues.put( TableRendererFactory.borderColor, String.valueOf(0x000000 ) );
                monochromeValues.put( TableRendererFactory.headerFontColor, String.valueOf(0x000000) );
                monochromeValues.put( CrosstabRendererFactory.borderShow, "true" );
                monochromeValues.put( CrosstabRendererFactory.borderColor, String.valueOf(0x000000 ) );
                monochromeValues.put( CrosstabRendererFactory.headerFontColor, String.valueOf(0x000000) );
                monochromeValues.put( ChartRendererFactory.chartColors, new Json().toJson(new String[] {"#333333", "#555555", "#777777", "#999999", "#bbbbbb"}) );
                saveTheme( new AdHocTheme( GUID.valueOf( "monochrome" ), "Monochrome", monochromeValues ), null, null );

                Map<ThemePropertyKey<?>, String> darkValues = new HashMap<>();
                darkValues.put( AdHocTheme.DEFAULT_FONT_COLOR, String.valueOf(0xFFFFFF) );
                darkValues.put( AdHocTheme.BACKGROUND_COLOR, String.valueOf(0x222222) );
                darkValues.put( AdHocTheme.SUMMARY_FONT_COLOR, String.valueOf(0xBC8D78) );
                darkValues.put( AdHocTheme.GROUPS_FONT_COLOR, String.valueOf(0xBC8D78) );
                darkValues.put( TableRendererFactory.borderColor, String.valueOf(0x857970) );
                darkValues.put( TableRendererFactory.headerFontColor, String.valueOf(0xBC8D78) );
                darkValues.put( CrosstabRendererFactory.borderColor, String.valueOf(0x857970) );
                darkValues.put( CrosstabRendererFactory.headerFontColor, String.valueOf(0xBC8D78) );
                darkValues.put( ChartRendererFactory.titleFontColorKey, String.valueOf(0xBC8D78) );
                darkValues.put( ChartRendererFactory.chartColors, new Json().toJson(new String[] {"#3A86FF", "#8338EC", "#FF006E", "#FB5607", "#FFBE0B"}) );
                saveTheme( new AdHocTheme( GUID.valueOf( "dark" ), "Dark", darkValues ), null, null );
            }
        }
    }

    /**
     * Get the instance of the theme manager
     * @return the instance.
     */
    @Nonnull
    public static ThemeManager getInstance()
    {
        // Returns the single instance created at class initialisation.
        return instance;
    }

    /**
     * Save a theme on the server.
     * @param theme the theme to save
     * @param logoStream the stream to store optional logo
     * @param logoMetaData the meta data of the logo
     */
    public void saveTheme(@Nonnull AdHocTheme theme, @Nullable InputStream logoStream, @Nullable LogoMetaData logoMetaData)
    {
        GUID guid = theme.getID();
        // These checks run before the lock is taken. Their ClientMessageExceptions propagate
        // directly because they are thrown outside the try block.
        if(guid == null) // only the default theme has no guid
        {
            throw new ClientMessageException("can not edit default theme");
        }

        String name = theme.getName();
        // The default theme's name is reserved, so getThemeByName("Default") can only ever resolve
        // to defaultTheme.
        if (Objects.equals(name, defaultTheme.getName()))
        {
            throw new ClientMessageException(RendererHelper.messages.getMsg("adhoc.theme.existingName"));
        }

        try
        {
            // The lock covers loading, the duplicate-name check, the writes and the cache update,
            // so two concurrent saves cannot both pass the name check.
            try (ServerLock lock = getLock())
            {
                AdHocTheme foundTheme = null;
                List<AdHocTheme> themes = loadThemes();
                final Iterator<AdHocTheme> themeIterator = themes.iterator();
                // A theme with the same GUID is the one being edited, and it is skipped so its
                // current name does not count as a clash. Any other theme with the same name is
                // rejected. For example, renaming theme A to "B" throws when a different GUID
                // already uses "B".
                while (themeIterator.hasNext())
                {
                    final AdHocTheme themeCompare = themeIterator.next();
                    if (Objects.equals(guid, themeCompare.getID()))
                    {
                        foundTheme = themeCompare;
                        continue;
                    }
                    if (Objects.equals(name, themeCompare.getName()))
                    {
                        throw new ClientMessageException(RendererHelper.messages.getMsg("adhoc.theme.existingName"));
                    }
                }

                // The theme is serialised before anything is written, so a serialisation failure
                // leaves the stored data untouched.
                final String json = new Json().toJson(theme);
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

                @Nullable String oldName = null;
                @Nullable Map<String, Object> context = null;
                // Starts as a creation event and becomes an update event only when the GUID
                // already exists.
                AdHocEvent event = AdHocEvent.ThemeCreated;

                if (foundTheme != null)
                {
                    event = AdHocEvent.ThemeUpdated;
                    oldName = foundTheme.getName();
                    // Old and new names are added to the event context only for a rename. A plain
                    // update logs a null context.
                    if (!Objects.equals(oldName, name))
                    {
                        context = new HashMap<>();
                        context.put( "Old name", oldName );
                        context.put( "New name", name );
                    }
                }
                // The theme file is written first. After that, the list from loadThemes, which is
                // the cached list object, is patched in place.
                getThemeEntry( guid ).setBytes( bytes );
                // The old entry is removed before the new one is added, so an edited theme keeps a
                // single entry and moves to the end of the list.
                themes.removeIf(t -> Objects.equals( guid, t.getID() ));
                themes.add( theme );

                // A logo is stored only when both the stream and the metadata are given. Saving
                // with either one null deletes any existing logo.
                if(logoStream != null && logoMetaData != null)
                {
                    // The stream is consumed here but not closed. The caller keeps ownership of
                    // it, as the constructor does with try-with-resources.
                    getLogoEntry( guid ).setInputStream( logoStream );
                    String logoMetaDataJson = new Json().toJson(logoMetaData);
                    getLogoMetaDataEntry( guid ).setBytes( logoMetaDataJson.getBytes(StandardCharsets.UTF_8) );
                }
                else
                {
                    getLogoEntry( guid ).deleteValue();
                    getLogoMetaDataEntry( guid ).deleteValue();
                }

                // The event is logged only after all writes have succeeded.
                event.logEvent( guid, name, oldName, context );
            }
        }
        catch( ClientMessageException e){
            throw e;
        }
        catch( Exception e )
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Takes no lock itself, so callers must hold getLock(). On a cache hit it returns the cached
     * list object directly, not a copy.
     */
    @Nonnull
    private List<@Nonnull AdHocTheme> loadThemes()
    {
        try
        {
            // There is only one cache key, so the whole theme list is cached or rebuilt as a unit.
            List<@Nonnull AdHocTheme> themes = themeCache.get("cache");
            if(themes != null) {
                return themes;
            }

            List<@Nonnull AdHocTheme> newThemes = new ArrayList<>();
            // Only entries ending in ".theme" are parsed. The ".logo" and ".logometadata" siblings
            // are skipped.
            List<@Nonnull PersistenceEntry> entries = themeDirectory.getChildren();
            for (final PersistenceEntry entry : entries)
            {
                if(entry.getName().endsWith( ".theme" ))
                {
                    // Each file is parsed on its own. A file that cannot be read is logged and
                    // skipped, so the remaining themes still load.
                    try (InputStream inputStream = entry.getInputStream())
                    {
                        if(inputStream != null) {
                            AdHocTheme theme = null;
                            theme = new Json().fromJson(inputStream, AdHocTheme.class, Json.NULL_MAP, null);
                            if( theme != null )
                            {
                                newThemes.add( theme );
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        AdHocServerPlugin.LOGGER.error( e );
                    }
                }
            }

            // The same list object is cached and returned, which lets saveTheme edit the cache
            // through it. An empty result is cached too.
            themeCache.put("cache", newThemes);
            return newThemes;
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
    }

    /**
     * Delete a theme from the server
     * @param guid the unique guid of a theme
     */
    public void deleteTheme(@Nonnull GUID guid)
    {
        // An unknown GUID returns without deleting anything or logging an event.
        try (ServerLock lock = getLock())
        {
            AdHocTheme foundTheme = null;
            List<@Nonnull AdHocTheme> themes = loadThemes();
            final Iterator<@Nonnull AdHocTheme> themeIterator = themes.iterator();
            while (themeIterator.hasNext())
            {
                final AdHocTheme theme = themeIterator.next();
                if (Objects.equals(guid, theme.getID()))
                {
                    foundTheme = theme;
                    break;
                }
            }
            if(foundTheme == null)
            {
                return;
            }

            // The logo, its metadata and the theme file are all removed for this GUID.
            getLogoEntry( guid ).deleteValue();
            getLogoMetaDataEntry( guid ).deleteValue();
            getThemeEntry( guid ).deleteValue();
            // The cache is fetched again rather than reusing the list from loadThemes. If the
            // entry is absent, the next load rebuilds the list from the persistence, which no
            // longer holds this theme.
            final List<@Nonnull AdHocTheme> cache = themeCache.get("cache");
            if(cache != null) {
                cache.removeIf( t -> Objects.equals( guid, t.getID() ) );
            }

            AdHocEvent.ThemeDeleted.logEvent( guid, foundTheme.getName() );
        }
    }

    /**
     *  Returns the theme specified by the given guid.
     * @param guid the unique theme
     * @return the theme, or the default theme if no theme was found or guid was null.
     */
    @Nonnull
    public AdHocTheme getTheme(@Nullable GUID guid)
    {
        // A null GUID returns the default theme without taking the lock.
        if(guid == null) return defaultTheme;
        try (ServerLock lock = getLock())
        {
            List<@Nonnull AdHocTheme> themes = loadThemes();
            for ( final AdHocTheme theme : themes )
            {
                if(Objects.equals(guid, theme.getID()))
                {
                    return theme;
                }
            }
        }
        // An unknown GUID also falls back to the default theme. Callers can tell this case apart
        // only by comparing the result with defaultTheme.
        return defaultTheme;
    }

    /**
     *  Returns the theme specified by the theme names
     * @param name the unique theme name
     * @return the theme.
     */
    @Nonnull
    public AdHocTheme getThemeByName(@Nullable String name)
    {
        // Names match exactly and case-sensitively. A null or unmatched name yields the default
        // theme.
        if ( name != null )
        {
            // getThemes takes the lock and returns a copy, so this loop runs outside the lock.
            for ( AdHocTheme theme : getThemes() )
            {
                if ( theme.getName().equals( name ) )
                {
                    return theme;
                }
            }
        }
        return defaultTheme;
    }

    /**
     * Returns a stream that containing the logo of the theme
     * @param guid the guid of the them
     * @return the stream, can be null
     */
    @Nullable
    public InputStream getLogoStream(@Nullable GUID guid)
    {
        // A null GUID never reaches the persistence.
        if(guid == null) return null;
        try(ServerLock serverLock = getLock())
        {
            // The stream is returned after the lock is released, and the caller must close it. It
            // can be null, as the null checks on getInputStream elsewhere in this class allow.
            return getLogoEntry( guid ).getInputStream();
        }
    }

    /**
     * Returns the meta data of a logo
     * @param guid the guid of the theme
     * @return the meta data, can be null
     */
    @Nullable
    public LogoMetaData getLogoMetaData(@Nullable GUID guid)
    {
        if(guid == null) return null;
        try
        {
            try (ServerLock lock = getLock())
            {
                // If there is no metadata stream, control falls through to the final return null.
                try (InputStream inputStream = getLogoMetaDataEntry( guid ).getInputStream())
                {
                    if(inputStream != null) {
                        // The metadata is read from the JSON that saveTheme wrote with
                        // Json.toJson.
                        return (LogoMetaData) new Json().fromJson(inputStream, LogoMetaData.class, Json.NULL_MAP, null);
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Read or parse failures surface as PersistenceException rather than as a null result.
            throw new PersistenceException(e);
        }
        return null;
    }

    /**
     *  Returns the themes available on the server
     * @return the themes
     */
    @Nonnull
    public List<@Nonnull AdHocTheme> getThemes()
    {
        try (ServerLock lock = getLock())
        {
            var themes = loadThemes();
            // Returns an unmodifiable copy, so callers cannot change the cached list and their
            // iteration is not affected by later saves or deletes.
            return Collections.unmodifiableList(new ArrayList<>(themes));
        }
    }

    @Nonnull
    private PersistenceEntry getThemeEntry(@Nonnull GUID guid)
    {
        // The file name is the GUID's string form plus a suffix. loadThemes relies on the ".theme"
        // suffix to find themes.
        return themeDirectory.resolve( guid.toString() + ".theme" );
    }

    @Nonnull
    private PersistenceEntry getLogoEntry(@Nonnull GUID guid)
    {
        return themeDirectory.resolve( guid.toString() + ".logo" );
    }

    @Nonnull
    private PersistenceEntry getLogoMetaDataEntry(@Nonnull GUID guid)
    {
        return themeDirectory.resolve( guid.toString() + ".logometadata" );
    }

    private ServerLock getLock()
    {
        // Every method here passes the same lock name, so saves, deletes and reads are serialised
        // against one another.
        return ThreadUtils.getLock("adhoc-theme-manager" );
    }

}
