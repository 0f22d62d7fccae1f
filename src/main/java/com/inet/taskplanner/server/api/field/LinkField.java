package com.inet.taskplanner.server.api.field;

/**
 * A link in the settings, e.g. to the configuration page a setting depends on.
 */
public class LinkField extends Field
{
    private final String linkText;

    /**
     * @param key the key of the field
     * @param label the localized label
     * @param url the target of the link
     * @param linkText the text of the link
     */
    public LinkField( String key, String label, String url, String linkText )
    {
        super( "LINK", key, label, false );
        setValue( url );
        this.linkText = linkText;
    }

    /**
     * @return the text of the link
     */
    public String getLinkText()
    {
        return linkText;
    }
}
