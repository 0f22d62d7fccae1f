package com.inet.adhoc.server.model;

import com.inet.adhoc.base.model.ReportTypeVO;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * a localized report type
 */
public class ReportType extends ReportTypeVO
{
    private static final long serialVersionUID = 100314727722929335L;

    private LocalizedString displayName3;

    private String key;

    private boolean valid = true;

    /**
     * Set once in the constructor and only read after that.
     */
    private long lastModified;
    
    /**
     * counter of created keys
     */
    private static final AtomicInteger keyCounter = new AtomicInteger();

    /**
     * @param id the id of the report type
     * @param url The url of the loaded report
     * @param translatedName The translated name
     * @param lastModified last modification time
     */
    public ReportType( int id, URL url, String translatedName, long lastModified )
    {
        super( id, url, translatedName );
        this.lastModified = lastModified;
        // The key is "ReportType" plus a counter shared by all instances in this JVM, e.g.
        // "ReportType0" for the first object, so keys stay unique even for the same id.
        key = "ReportType"+Integer.toString(keyCounter.getAndIncrement());
    }

    /**
     * set the display name. might be null if not localized.
     * @param displayName3 the display name
     */
    public void setDisplayName(LocalizedString displayName3) {
        this.displayName3 = displayName3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName(Locale locale) {
        // Falls back to the base name when no localized name was set or when no translation
        // matches.
        return displayName3!=null ? displayName3.translate(locale, getName() ) : getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getKey() {
        return key;
    }

    /**
     * is this a valid element?
     * @return true: yes
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * set the valid status
     * @param valid true: valid
     */
    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    /**
     * @return the last modification time
     */
    public long getLastModified() {
        return lastModified;
    }
}
