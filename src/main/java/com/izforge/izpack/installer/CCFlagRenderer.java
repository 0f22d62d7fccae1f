package com.izforge.izpack.installer;

import java.awt.Component;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Renders the entries of the language selection of {@link CCLanguageDialog}: the text of the entry with the flag of its
 * language pack. The flags are the installer resources "/res/flag.&lt;code&gt;" of the language pack codes.
 */
class CCFlagRenderer extends DefaultListCellRenderer
{
    private final Map<?, ?>              isoTable;

    private final Map<Object, ImageIcon> icons = new HashMap<>();

    /**
     * Creates the renderer.
     * @param isoTable maps the displayed names to the codes of their language packs; null if the entries are the codes
     */
    CCFlagRenderer( Map<?, ?> isoTable )
    {
        this.isoTable = isoTable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
        Object code = isoTable != null && isoTable.containsKey( value ) ? isoTable.get( value ) : value;
        if( code != null )
        {
            setIcon( icons.computeIfAbsent( code, CCFlagRenderer::loadFlag ) );
        }
        return this;
    }

    /**
     * Loads the flag of a language pack from the installer resources, or from the class path if the installer has no
     * such resource.
     * @param code the code of the language pack, e.g. "eng"
     * @return the flag, null if there is none
     */
    private static ImageIcon loadFlag( Object code )
    {
        String res = "/res/flag." + code;
        URL url;
        try
        {
            url = ResourceManager.getInstance().getURL( res );
        }
        catch( Exception e )
        {
            url = CCFlagRenderer.class.getResource( res );
        }
        return url == null ? null : new ImageIcon( url );
    }
}
