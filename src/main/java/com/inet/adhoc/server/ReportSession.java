package com.inet.adhoc.server;

import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class to store the data of the session.
 */
public class ReportSession implements ServerSession {

    /**
     * Simple serializable password store.
     */
    private static class PasswordStore implements PasswordData, Serializable {
        /**
         * Keys may be any object; setting a second password for the same key replaces the first.
         */
        private HashMap<Object, String> passwords = new HashMap<>();

        /**
         * {@inheritDoc}
         */
        @Override
        public String getPassword( Object key ) {
            return passwords.get( key );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setPassword( String password, Object key ) {
            passwords.put( key, password );
        }

    }

    private static final long serialVersionUID = 1554794062369832147L;

    /**
     * The pages of the session.
     */
    private List<Page> pages = new ArrayList<Page>();

    /**
     * The Users Locale (Language)
     */
    private Locale locale = Locale.getDefault();

    /**
     * Custom data of the user session
     */
    private Properties customData = new Properties();

    /**
     * is true when this session is a copy of another session.
     */
    private boolean copied;

    private int counter;

    private int revision;
    private LinkedList<NamedPages> snapshots = new LinkedList<NamedPages>();

    private final PasswordData passwordData;

    /**
     * Serializable constructor.
     */
    public ReportSession() {
        revision = 0;
        passwordData = new PasswordStore();
    }

    /**
     * Constructor with a password store. If it is null an own store is used.
     */
    public ReportSession( PasswordData passwordData ) {
        if( passwordData != null ) {
            this.passwordData = passwordData;
        } else {
            this.passwordData = new PasswordStore();
        }
        revision = 0;
    }

    /**
     * Copy of the Session. Each page is copied with it's copy method.
     * 
     * @param session the session to clone
     */
    public ReportSession( ServerSession session ) {
        // A copy starts at the revision of its source and is marked read only.
        revision = session.getHistoryCount();
        locale = session.getUserLocale();
        // The custom data is copied entry by entry, but the pages are copied with their own copy
        // method so that edits to the copy do not reach the source.
        customData.putAll( session.getCustomData() );
        for( Page page : session.getPages() ) {
            pages.add( page.copy() );
        }
        // Passwords are not copied; the copy reads and writes them through the source session.
        passwordData = session;
        // The snapshot entries are shared with the source, not copied.
        snapshots.addAll( session.getPageGroups() );
        copied = true;
    }

    /**
     * Gets the list with PageType instances of all available pages in order
     * 
     * @return the list with PageType instances of all available pages in order
     */
    public List<PageType> getAvailablePageTypes() {
        List<PageType> pageTypes = new ArrayList<PageType>();
        for( Page page : getPages() ) {
            if( page.isAvailable() ) {
                pageTypes.add( page.getPageType() );
            }
        }
        return pageTypes;
    }

    /**
     * Get the Revision.
     * 
     * @return the revision
     */
    public int getHistoryCount() {
        return revision;
    }

    /**
     * Return the Custom Data
     * 
     * @return the Custom Data as Properties.
     */
    @Override
    public Properties getCustomData() {
        return customData;
    }

    /**
     * Get the types of the available pages up to the first required page without user choices.
     * 
     * @return a list of available PageType
     */
    @Override
    public List<PageType> getEnabledPageTypes() {
        List<PageType> pageTypes = new ArrayList<PageType>();
        List<Page> pages = getPages();
        for( Page page : pages ) {
            if( page.isAvailable() ) {
                pageTypes.add( page.getPageType() );
            }
            // A page that already has user choices never stops the list.
            if( page.getUserChoices() != null ) {
                continue;
            }
            // only go on if the user data of that page is complete
            if( page.getPageType() == PageType.Report || page.getPageType() == PageType.VisualLinking || page.getPageType() == PageType.Datasource
                    || page.getPageType() == PageType.DataView ) {
                break;
            }
        }
        return pageTypes;
    }

    /**
     * Returns the first page of the page type. Returns null if not found
     * 
     * @param pageType
     * 
     * @return the first page of the page type. Returns null if not found
     */
    @Override
    public Page getPage( PageType pageType ) {
        for( Page p : getPages() ) {
            if( p.getPageType() == pageType ) {
                return p;
            }
        }
        return null;
    }

    /**
     * Get a list of all pages stored by the session.
     * 
     * @return The pages.
     */
    @Override
    public List<Page> getPages() {
        return pages;
    }

    /**
     * Get the Locale (Language)
     * 
     * @return the Locale (Language)
     */
    @Override
    public Locale getUserLocale() {
        return locale;
    }

    /**
     * Set the Revision.
     * 
     * @param revision the new Revision
     */
    public void setHistoryCount( int revision ) {
        this.revision = revision;
    }

    /**
     * Set the Locale (Language)
     * 
     * @param locale the new Locale.
     */
    public void setUserLocale( Locale locale ) {
        this.locale = locale;
    }

    @Override
    public boolean isReadOnly() {
        return copied;
    }

    /**
     * Set the Page list.
     * 
     * @param pages should contain all implemented page in order, must not be null.
     */
    public void setPages( List<Page> pages ) {
        if( pages == null ) {
            throw new IllegalArgumentException( "Parameter 'pages' is null." );
        }
        this.pages = pages;
    }

    /**
     * Returns the counter, increased before if requested.
     */
    @Override
    public int countPages( boolean increase ) {
        if( increase ) {
            // The counter starts at 0 and is raised by one per request, so the first raised value
            // is 1.
            counter++;
        }
        return counter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAttribute( String key ) {
        // The attributes share the same map as the custom data, so both views see the same keys.
        return customData.get( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAttribute( String key ) {
        customData.remove( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute( String key, Object value ) {
        customData.put( key, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getCacheValue() {
        // This session never holds a cache value.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPassword( Object key ) {
        return passwordData.getPassword( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword( String pw, Object key ) {
        passwordData.setPassword( pw, key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerSession copy() {
        return new ReportSession( this );
    }

    /**
     * Stores a named snapshot of copies of the current pages. At most 5 snapshots are kept.
     */
    @Override
    public void setPassword2( String pageGroupName ) {
        List<Page> copiedPages = new ArrayList<Page>();
        for( Page page : pages ) {
            Page copy = page.copy();
            // Report pages drop their data and keep the current revision as their choice, so two
            // snapshots taken at the same revision compare equal.
            if( copy.getPageType() == PageType.Report ) {
                copy.setPageData( null );
                copy.setUserChoices( new NumberVO( getHistoryCount() ) );
            }
            copiedPages.add( copy );
        }
        // Only the newest snapshot at the tail of the queue is compared.
        if( snapshots.size() > 0 && snapshots.peekLast().getPages().equals( copiedPages ) ) {
            return; //nothing changed, do not create a new snapshot
        }
        // The short local time is added to the name; with no name the time alone names the
        // snapshot.
        String dateString = " ("+DateFormat.getTimeInstance(DateFormat.SHORT).format( new Date() )+")";
        snapshots.offer( new NamedPages( pageGroupName == null ? dateString : (pageGroupName + dateString), copiedPages ) );
        // With a sixth snapshot the oldest is dropped, so at most 5 are kept.
        if( snapshots.size() > 5 ) {
            snapshots.poll();
        }
    }

    @Override
    public List<NamedPages> getPageGroups() {
        return snapshots;
    }
}
