/*
 * Turns an OBJECT element into a Swing component by reflection. init accepts only a classid with
 * the "java" scheme, loads the named class through the document's class loader and creates an
 * instance if the class is a JComponent. The PARAM children are read once into a map keyed by
 * lower-cased name, and each entry is written to the bean property of the same name through its
 * setter. createControl runs init lazily, then persists the size and listens for child components
 * being added or removed, which triggers a new layout.
 */
package com.inet.html.views;

import com.inet.html.css.HTML;
import com.inet.html.utils.Logger;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Interpretation of an OBJECT tag
 */
public class ObjectView extends ControlView implements ContainerListener {

    /**
     * Stays null until init succeeds, so createControl calls init again on every call while no
     * component exists.
     */
    private JComponent control = null;
    /**
     * Built on the first getParameters call and never rebuilt, so PARAM children changed
     * afterwards are not seen.
     */
    private HashMap<String, String> cacheParams;

    /**
     * Creates a new view that represents an object tag.
     * 
     * @param elem
     *            The object tag branch element.
     */
    public ObjectView( Element elem ) {
        super( elem );
    }

    /**
     * Creates the control from the java class referenced by the classid attribute.
     * 
     * @return true if the control was created
     */
    public boolean init() {
        AttributeSet attr = getElement().getAttributes();
        if( attr.isDefined( HTML.Attribute.CLASSID ) ) {
            try {
                // For classid "java:my.pkg.Widget" the scheme is "java" and the scheme-specific
                // part "my.pkg.Widget" is the class name. A classid with any other scheme, or with
                // none (getScheme returns null), is rejected.
                URI classid = new URI( attr.getAttribute( HTML.Attribute.CLASSID ).toString() );
                if( !"java".equalsIgnoreCase( classid.getScheme() ) ) { //$NON-NLS-1$
                    return false;
                }

                // A missing class throws ClassNotFoundException, which is caught below. A class
                // that is not a JComponent, or that cannot be instantiated, yields null instead.
                JComponent comp = createControlFromClass( loadClass( classid.getSchemeSpecificPart() ) );
                if( comp == null ) {
                    return false;
                }

                // Parameters are applied before the component is stored in control, so a
                // configured component is never published half set up.
                setParametersToComponent( comp );
                control = comp;
                return true;
            } catch( URISyntaxException ex ) {
                // A malformed classid and an unknown class are only logged; both fall through to
                // return false.
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( ex );
                }
            } catch( ClassNotFoundException ex ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( ex );
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent createControl() {
        if( control == null ) {
            // The result of init is not used here; control itself tells whether creation worked.
            init();
        }
        if( control != null ) {
            persistSize( control );
            control.addContainerListener( this );
        }
        return control;
    }

    /**
     * Get the defined parameters.
     * 
     * @return set of parameter with a name to value pair.
     */
    private HashMap<String, String> getParameters() {
        if( cacheParams != null ) {
            return cacheParams;
        }

        cacheParams = new HashMap<String, String>();
        Element e = getElement();
        for( int i = 0; i < e.getElementCount(); i++ ) {
            Element child = e.getElement( i );
            // Only direct children count, and the element name is compared by identity with the
            // PARAM tag constant.
            if( child.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.PARAM ) {
                Object name = child.getAttributes().getAttribute( HTML.Attribute.NAME );
                Object value = child.getAttributes().getAttribute( HTML.Attribute.VALUE );
                Object type = child.getAttributes().getAttribute( HTML.Attribute.VALUETYPE );
                // A PARAM is kept only if it has both a name and a value, and its valuetype is
                // absent or "data" in any case; valuetype="ref" is skipped. A later PARAM with the
                // same lower-cased name overwrites an earlier one.
                if( name != null && value != null && (type == null || "data".equalsIgnoreCase( type.toString() )) ) {
                    cacheParams.put( name.toString().toLowerCase(), value.toString() );
                }
            }
        }

        return cacheParams;
    }

    private void setParametersToComponent( JComponent comp ) {
        PropertyDescriptor[] descriptors;
        try {
            // If introspection fails, the error is logged and the component keeps its default
            // property values.
            BeanInfo info = Introspector.getBeanInfo( comp.getClass() );
            descriptors = info.getPropertyDescriptors();
        } catch( IntrospectionException ex ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( ex );
            }
            return;
        }

        HashMap<String, String> params = getParameters();
        for( int i = 0; i < descriptors.length; i++ ) {
            // The property name is lower-cased to match the map keys, so a PARAM named "Text"
            // matches the property "text".
            Object param = params.get( descriptors[i].getName().toLowerCase() );
            if( param != null && param instanceof String ) {
                String value = (String)param;
                Method method = descriptors[i].getWriteMethod();
                // A matched property with no setter, or with a setter that does not take exactly
                // one argument, ends the whole loop, so properties after it receive no values.
                if( method == null ) {
                    return;
                }

                if( method.getParameterTypes().length != 1 ) {
                    return;
                }

                Object[] paramArray = new Object[] { value };
                try {
                    // The value is always passed as a String. A setter whose parameter is some
                    // other type makes invoke throw; that exception is logged and the loop goes
                    // on.
                    method.invoke( comp, paramArray );
                } catch( Exception ex ) {
                    if( Logger.doesLog( 1 ) ) {
                        Logger.error( ex );
                    }
                }
            }
        }

    }

    /**
     * Creates a new instance of the specified class in <code>clazz</code>.
     * 
     * @param clazz
     *            the class to be loaded.
     * @return the control class.
     */
    private JComponent createControlFromClass( Class<?> clazz ) {
        // newInstance needs an accessible no-argument constructor; a null class or a
        // non-JComponent class gives null.
        if( clazz != null && JComponent.class.isAssignableFrom( clazz ) ) {
            Object object = null;
            try {
                object = clazz.newInstance();
            } catch( InstantiationException ex ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( ex );
                }
                return null;
            } catch( IllegalAccessException ex ) {
                if( Logger.doesLog( 1 ) ) {
                    Logger.error( ex );
                }
                return null;
            }
            return (JComponent)object;

        }
        return null;
    }

    /**
     * Load the specified class with the classOfThis.classloader.
     * 
     * @param className
     *            the name of the class.
     * @return the loaded class.
     * @throws ClassNotFoundException
     */
    private Class<?> loadClass( String className ) throws ClassNotFoundException {
        // Uses the loader of the document's class. A class loaded by the bootstrap loader reports
        // null, so Class.forName is used instead.
        ClassLoader loader = getDocument().getClass().getClassLoader();
        Class<?> clazz;
        if( loader != null ) {
            clazz = loader.loadClass( className );
        } else {
            clazz = Class.forName( className );
        }
        return clazz;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSubmit() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSuccessful( ControlView view ) {
        return false;
    }

    @Override
    public void componentAdded( ContainerEvent e ) {
        // Any change to the control's children can change its size, so the view's status is set
        // and a new layout is forced.
        setStatus( 2 );
        forceLayout( 300 );
    }

    @Override
    public void componentRemoved( ContainerEvent e ) {
        setStatus( 2 );
        forceLayout( 300 );
    }
}
