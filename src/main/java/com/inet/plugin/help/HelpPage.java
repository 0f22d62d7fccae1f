package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Basic help page representation. If you are using your own help system it is at least needed to provide these
 * properties.
 */
@JsonData
@InternalApi
public class HelpPage implements Serializable
{

    private String key;

    private String url;

    private String title;

    /**
     * Serialized, while parentPage is transient. After deserialization the parent links of the
     * child pages are null and must be set again through addPage.
     */
    private List<HelpPage> childPages = new ArrayList<>();

    private transient HelpPage parentPage;

    private List<String> alternativeKeys = new ArrayList<>();

    private transient boolean isAlternative;

    private transient boolean showInToc = true;

    private transient boolean needShowInTocCheck = true;

    private transient List<String> tags = new ArrayList<>();

    /**
     * The key must not be null, but the no-argument constructor and setKey bypass this check.
     */
    protected HelpPage( String key, String url, String title )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "key cannot be null" );
        }
        this.key = key;
        this.url = url;
        this.title = title;
    }

    protected HelpPage()
    {
    }

    /**
     * Pages created with only a key and URL are hidden from the table of contents.
     */
    protected HelpPage( String key, String url )
    {
        this( key, url, null );
        this.showInToc = false;
    }

    /**
     * @param key a unique key for accessing the HelpPage
     * @param url the url of the page
     * @param title a human readable title
     * @param alternativeKeys more page keys which all results go to this help page
     * @param showInToc Set to true if this page should be shown in the table of contents
     * @param isAlternative true if this page is an alternative for another help page
     */
    protected HelpPage( String key, String url, String title, List<String> alternativeKeys, boolean showInToc,
                     boolean isAlternative )
    {
        // showInToc is applied last so it overrides the default of true set by the delegated
        // constructor.
        this( key, url, title );
        this.isAlternative = isAlternative;
        setAlternativeKeys( alternativeKeys );
        setShowInToc( showInToc );
    }

    /**
     * @param key the key
     */
    public void setKey( String key )
    {
        this.key = key;
    }

    /**
     * @param title human readable title
     */
    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Add a child page to this page
     *
     * @param helpPage the child page
     */
    public void addPage( HelpPage helpPage )
    {
        // Appends the page at the end of the children.
        addPage( helpPage, childPages.size() );
    }

    /**
     * @param helpPage add a child page
     * @param index position of the page
     */
    public void addPage( HelpPage helpPage, int index )
    {
        // Throws IndexOutOfBoundsException if index is below 0 or above the current child count.
        // The child's parent is overwritten, but the child is not removed from any earlier
        // parent's list.
        childPages.add( index, helpPage );
        helpPage.parentPage = this;
    }

    /**
     * @param <T> Type of the root pages in tree structure
     * @return The child pages or empty list if no children.
     */
    public <T extends HelpPage> List<T> getChildPages()
    {
        // Unchecked cast. The caller must make sure every child really is of type T, or a
        // ClassCastException occurs when an element is read.
        return (List<T>)childPages;
    }

    /**
     * @return The unique key of the page
     */
    public @Nonnull String getKey()
    {
        return key;
    }

    /**
     * @return URL of the page. Can be an URL reference (local or remote), an URL or an HelpRef name
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @param url new url of the page.
     */
    public void setUrl( String url )
    {
        this.url = url;
    }

    /**
     * @return Human readable title of the page.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the parent page or null.
     */
    public HelpPage getParentPage()
    {
        return parentPage;
    }

    @Override
    public String toString()
    {
        HelpPage parent = getParentPage();
        // Recurses into the parent chain, so the string grows with the depth of the page.
        return "\"HelpPage\":{" + "\"key\":\"" + getKey() + "\",\"title\":\"" + getTitle() + "\",\"childPageSize\":"
               + getChildPages().size() + ",\"url\":\"" + getUrl() + "\",\"parent\":"
               + (parent == null ? "\"null\"" : ("{" + parent + "}")) + "}";
    }

    /**
     * Providers keys which this page is an alternative for. So if there are multiple tiles for a page, multiple keys
     * accessing the same helppage are allowed.
     *
     * @return The additional keys which should be handled as the key of this page, or null.
     */
    public List<String> getAlternativeKeys()
    {
        return alternativeKeys;
    }

    /**
     * Provides keys which this page is an alternative for. So if there are multiple tiles for a page, multiple keys
     * accessing the same helppage are allowed.
     * 
     * @param alternativeKeys the additional keys which should be handled as the key of this page, or null.
     */
    public void setAlternativeKeys( List<String> alternativeKeys )
    {
        // Goes through a HashSet to drop duplicate keys, so the original order is lost. Passing
        // null stores an empty list.
        this.alternativeKeys = alternativeKeys == null ? new ArrayList<>() : new ArrayList<>( new HashSet<>( alternativeKeys ) );
    }

    /**
     * @param setPageAsAlternativePage a flag to mark this page as an alternative page
     */
    public void setAlternative( boolean setPageAsAlternativePage )
    {
        this.isAlternative = setPageAsAlternativePage;
    }

    /**
     * @return Returns flag to mark this page as an alternative page
     */
    public boolean isAlternative()
    {
        return this.isAlternative;
    }

    /**
     * @return Mark this page as not visible in ToC if false
     */
    public boolean showInToc()
    {
        return this.showInToc;
    }

    /**
     * @param showInToc Set to true if this page should be shown in the table of contents
     */
    public void setShowInToc( boolean showInToc )
    {
        this.showInToc = showInToc;
    }

    /**
     * @return true, if the help page requires a check for ToC
     */
    public boolean isNeedShowInTocCheck()
    {
        return this.needShowInTocCheck;
    }

    /**
     * Mark the help page as not needed a ToC check
     * 
     * @param needShowInTocCheck Set to true if this page need a check for ToC
     */
    public void setNeedShowInTocCheck( boolean needShowInTocCheck )
    {
        this.needShowInTocCheck = needShowInTocCheck;
    }

    /**
     * Return the internal tag list of the help page
     * 
     * @return the internal tag list of the help page
     */
    public List<String> getTags()
    {
        return tags;
    }

}
