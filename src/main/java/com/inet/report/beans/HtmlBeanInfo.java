/*
 * Tells bean introspection how to present the Html bean: a descriptor with name, display name and
 * description, and two editable properties, page and text, both inherited from JEditorPane.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for example bean
 */
public class HtmlBeanInfo extends SimpleBeanInfo {

    private static Class beanClass = Html.class;

    /* (non-Javadoc)
     * @see java.beans.BeanInfo#getBeanDescriptor()
     */
    @Override
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor( beanClass );
        bd.setName( "com.inet.report.beans.Html" );
        bd.setDisplayName( "Example bean for html content" );
        bd.setShortDescription( "A simple element for showing html files, text or URLs" );
        return bd;
    }

    /* (non-Javadoc)
     * @see java.beans.SimpleBeanInfo#getPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try
        {
            // Property names resolve against Html's inherited get and set methods; if a pair
            // cannot be found the constructor throws IntrospectionException, which becomes an
            // Error below with only its message kept.
            PropertyDescriptor pd1 = new PropertyDescriptor( "page", beanClass );
            pd1.setDisplayName( "URL to the html file" );
            PropertyDescriptor pd2 = new PropertyDescriptor( "text", beanClass );
            pd2.setDisplayName( "The html text" );
            return new PropertyDescriptor[] { pd1, pd2 };
        }
        catch( IntrospectionException ex )
        {
            throw new Error( ex.toString() );
        }
    }

    /* (non-Javadoc)
     * @see java.beans.SimpleBeanInfo#getIcon(int)
     */
    @Override
    public java.awt.Image getIcon( int iconKind )
    {
        // A null return means no icon is offered for any requested kind.
        return null;
    }
}
