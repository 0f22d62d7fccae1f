package com.inet.remote.gui.angular;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the page of a web module for {@link AngularContentService#serveTemplate}: the HTML template, the title, and the
 * scripts that the page loads.
 */
@InternalApi
public class ModuleMetaData
{
    private final String path;

    private final URL innerContentResource;

    private String name;

    private String description;

    private boolean pwaEnabled;

    private boolean showPwaPrompt;

    private boolean html5ModeUrls;

    private final List<String> jsPaths = new ArrayList<>();

    /**
     * Creates the description of a module page.
     *
     * @param path the path of the module below the context, for example "/configmanager"; empty for a page that is embedded
     *            into another one
     * @param innerContentResource the HTML template of the page
     */
    public ModuleMetaData( @Nonnull String path, URL innerContentResource )
    {
        this.path = path;
        this.innerContentResource = innerContentResource;
    }

    /**
     * The path of the module below the context.
     *
     * @return the path
     */
    @Nonnull
    public String getPath()
    {
        return path;
    }

    /**
     * The HTML template of the page.
     *
     * @return the template resource
     */
    public URL getInnerContentResource()
    {
        return innerContentResource;
    }

    /**
     * Sets the title of the page.
     *
     * @param name the title
     */
    public void setName( @Nullable String name )
    {
        this.name = name;
    }

    /**
     * The title of the page.
     *
     * @return the title or null
     */
    @Nullable
    public String getName()
    {
        return name;
    }

    /**
     * Sets the description of the page.
     *
     * @param description the description
     */
    public void setDescription( @Nullable String description )
    {
        this.description = description;
    }

    /**
     * The description of the page.
     *
     * @return the description or null
     */
    @Nullable
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets whether the page can be installed as a progressive web app; the page then links a web app manifest and registers
     * the service worker.
     *
     * @param pwaEnabled true to enable
     */
    public void setPWAEnabled( boolean pwaEnabled )
    {
        this.pwaEnabled = pwaEnabled;
    }

    /**
     * Whether the page can be installed as a progressive web app.
     *
     * @return true if enabled
     */
    public boolean isPWAEnabled()
    {
        return pwaEnabled;
    }

    /**
     * Sets whether the page offers the user to install it as a progressive web app.
     *
     * @param showPwaPrompt true to offer it
     */
    public void setShowPwaPrompt( boolean showPwaPrompt )
    {
        this.showPwaPrompt = showPwaPrompt;
    }

    /**
     * Whether the page offers the user to install it as a progressive web app.
     *
     * @return true to offer it
     */
    public boolean isShowPwaPrompt()
    {
        return showPwaPrompt;
    }

    /**
     * Sets whether the client routes with plain paths below the module path (HTML5 mode) instead of "#" fragments; the
     * module then answers every sub path with its page.
     *
     * @param html5ModeUrls true for plain paths
     */
    public void setHtml5ModeURLS( boolean html5ModeUrls )
    {
        this.html5ModeUrls = html5ModeUrls;
    }

    /**
     * Whether the client routes with plain paths below the module path.
     *
     * @return true for plain paths
     */
    public boolean isHtml5ModeURLS()
    {
        return html5ModeUrls;
    }

    /**
     * Adds a script that the page loads, relative to the module path, in the order of the calls.
     *
     * @param jsPath the script, for example the name of a combined file
     */
    public void addJsPath( @Nonnull String jsPath )
    {
        jsPaths.add( jsPath );
    }

    /**
     * The scripts that the page loads.
     *
     * @return the scripts in the order they were added
     */
    @Nonnull
    public List<String> getJsPaths()
    {
        return Collections.unmodifiableList( jsPaths );
    }
}
