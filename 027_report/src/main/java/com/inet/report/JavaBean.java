/*
 * Hosts a JavaBean component, loaded by class name, as a report element and keeps each explicitly
 * set bean property in a PropertyValue holder that has an object form, a text form and an optional
 * formula. Two instances of the bean class are created: beanComponent receives every property
 * setter and is painted, while beanInstance is left as constructed and is read for property values
 * that were never set and for the comparison made when writing XML. A class name must be set
 * before properties can be set, because property lookups introspect beanComponent and fail with
 * UnknownBeanProperty while it is null. For each paint the code computes the scale, pushes size,
 * font, colors, locale and property values into beanComponent through applyProperties, and then
 * paints it either directly or through an intermediate image. writeElement serializes the element,
 * the scale and the stored bean properties as XML; property formulas are linked back on load
 * through a name prefix.
 */
package com.inet.report;

import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.StringList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.beans.BeanInfo;
import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

public class JavaBean extends AbstractFontElement {
    /**
     * Marks formula names that belong to bean properties: writeBeanProperties renames a property
     * formula to this prefix plus the property name, and applyFormulaField strips the prefix
     * again, so "jbf_text" goes back to the property "text".
     */
    private static String javaBeanPrefix = "jbf_";
    /**
     * Types that isEditableProperty treats as simple. It compares classes for exact equality, so
     * both primitive and wrapper classes are listed. A property of one of these types is shown in
     * the GUI only when it has both a getter and a setter.
     */
    private static Class<?>[] simpleTypes = {String.class,
                                             Boolean.class, Byte.class, Character.class, Short.class, Integer.class,
                                             Long.class, Float.class, Double.class, BigInteger.class,
                                             BigDecimal.class, URL.class, Color.class, boolean.class, byte.class,
                                             char.class, short.class, int.class, long.class, float.class,
                                             double.class, Date.class, java.sql.Date.class, java.sql.Time.class,
                                             java.sql.Timestamp.class, byte[].class};
    /**
     * Shared by formatValue and parseValue so that a date written as text is parsed back with the
     * same full US pattern; every use locks on this object.
     */
    private static DateFormat              dateFormat   = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                                                                                         Locale.US);
    /**
     * The JavaBean component.
     */
    private transient Component            beanComponent;
    /**
     * The JavaBean component instance used for reading values.
     */
    private transient Component            beanInstance;
    /**
     * The JavaBean classname.
     */
    private String                         beanClassName;
    /**
     * Maps a property name to its PropertyValue. Only properties that were set through
     * setBeanProperty are present; any other property is read live from beanInstance. It is a
     * HashMap, so the order in which applyProperties and getPropertyFormulas visit the entries is
     * not defined.
     */
    private final HashMap                  propertyValues         = new HashMap();
    /**
     * Whether to paint to an image.
     */
    private boolean                        paintToImage           = false;
    /**
     * The scaleFactor that will be used when paintToImage will be true Default to 1.
     */
    private double                         scale                  = 1.0;
    /**
     * scale formula. Overwrites value set for scale.
     */
    private FormulaField                   scaleFormula;
    /**
     * A collection of logged messages to avoid that an error is always write.
     */
    private static StringList              loggedMessages         = new StringList();

    /**
     * Creates a JavaBean element.
     * 
     * @param reportContext the report context.
     * @param section parent section.
     */
    JavaBean( ReportContext reportContext, Section section ) {
        super( 68, reportContext, section );
    }

    /**
     * set the JavaBean class name.
     * 
     * @param clazz the class name of the bean.
     * @throws ReportException
     */
    public void setBeanClassName( String clazz ) throws ReportException {
        // A new or null class name drops both components so that createBeanComponents builds fresh
        // ones. Setting the same name again keeps the existing components and every value already
        // applied to them; with null, both stay null.
        if( clazz == null || !clazz.equals( beanClassName ) ) {
            beanComponent = null;
            beanInstance = null;
        }
        beanClassName = clazz;
        // Besides creating the components, this re-resolves the accessors of every stored property
        // against the new class, so a stored property that the new class lacks makes this call
        // throw.
        createBeanComponents();
    }

    /**
     * get the JavaBean class name.
     * 
     * @return the bean's class name.
     */
    public String getBeanClassName() {
        return beanClassName;
    }

    /**
     * Introspects the runtime class of beanComponent and returns an empty array when no component
     * exists. Every name lookup is built on this method, so every lookup fails until a class name
     * has been set. A null array from BeanInfo is normalised to an empty one, and an
     * IntrospectionException is wrapped into a ReportException.
     */
    final PropertyDescriptor[] getBeanPropertyDescriptors() throws ReportException {
        try {
            if( beanComponent != null ) {
                BeanInfo bi = Introspector.getBeanInfo( beanComponent.getClass() );
                PropertyDescriptor[] result = bi.getPropertyDescriptors();
                if( result == null ) {
                    result = new PropertyDescriptor[0];
                }
                return result;
            }
            return new PropertyDescriptor[0];
        } catch( IntrospectionException e ) {
            throw ReportExceptionFactory.createWrapException( reportContext.getEngine(), e );
        }
    }

    /**
     * get the property descriptors that are shown in the GUI.
     * 
     * @return array of property descriptors.
     * @throws ReportException
     */
    public PropertyDescriptor[] getBeanPropertyDescriptorsForGUI() throws ReportException {
        // Returns the full introspected list minus the entries that filterProperties rejects; the
        // original order is kept.
        PropertyDescriptor[] result = getBeanPropertyDescriptors();
        return filterProperties( result );
    }

    /**
     * Removes the properties that can not be edited in the GUI.
     * 
     * @param result the descriptors to filter
     * @return the remaining descriptors
     */
    private PropertyDescriptor[] filterProperties( PropertyDescriptor[] result ) {
        // Runs in two passes. The first pass marks each descriptor and counts the rejects so that
        // the output array can be sized exactly; the second copies the survivors in their original
        // order. For example, 10 descriptors with 3 rejected give an array of 7.
        int invalidCount = 0;
        boolean[] valid = new boolean[result.length];
        // filter properties
        for( int i = 0; i < result.length; i++ ) {
            valid[i] = true;
            PropertyDescriptor pd = result[i];
            // Null entries and seven fixed names are dropped, whatever their type. The size and
            // double buffering would be overwritten in any case, by applyProperties and
            // paintComponent, on every paint.
            if( pd == null || "x".equals( pd.getName() ) || "y".equals( pd.getName() )
                || "width".equals( pd.getName() ) || "height".equals( pd.getName() )
                || "visible".equals( pd.getName() ) || "toolTipText".equals( pd.getName() )
                || "doubleBuffered".equals( pd.getName() ) || !isEditableProperty( pd ) ) {
                // filtered
                invalidCount++;
                valid[i] = false;
            }
        }
        // save valid properties
        PropertyDescriptor[] newPD = new PropertyDescriptor[result.length - invalidCount];
        int index = 0;
        for( int i = 0; i < result.length; i++ ) {
            if( valid[i] ) {
                newPD[index++] = result[i];
            }
        }
        return newPD;
    }

    /**
     * true if this is a simple property with read and write method or a property with a property editor.
     * 
     * @param pd the descriptor.
     * @return true if this is a simple property.
     */
    private static boolean isEditableProperty( PropertyDescriptor pd ) {
        // The Java Beans API returns a null type for an indexed property that has no non-indexed
        // accessors, so such properties are never editable.
        Class clazz = pd.getPropertyType();
        if( clazz == null ) {
            return false;
        }
        // A simple type decides at once and never falls through to the editor check, so a
        // read-only int property is rejected even if it declares an editor class.
        for( int i = 0; i < simpleTypes.length; i++ ) {
            if( simpleTypes[i].equals( clazz ) ) {
                if( pd.getReadMethod() != null && pd.getWriteMethod() != null ) {
                    return true;
                }
                return false;
            }
        }
        // Any other type is accepted only when its descriptor names an editor class that
        // implements PropertyEditor. Accessors are not checked here, but createPropertyValue later
        // demands both of them.
        Class editor = pd.getPropertyEditorClass();
        if( editor != null
            && PropertyEditor.class.isAssignableFrom( editor ) ) {
            return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive linear search over a fresh introspection. It throws
     * UnknownBeanProperty both for a wrong name and when no bean component exists yet.
     */
    final PropertyDescriptor getPropertyDescriptor( String propertyName ) throws ReportException {
        PropertyDescriptor[] result = getBeanPropertyDescriptors();
        for( int i = 0; i < result.length; i++ ) {
            PropertyDescriptor pd = result[i];
            if( pd.getName().equals( propertyName ) ) {
                return pd;
            }
        }
        throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "UnknownBeanProperty", propertyName,
                                                            beanClassName );
    }

    /**
     * set a formula that will set the value of a property at printing time. The value set will be x in the formula {? <code>property</code> :=
     * x;}<br>
     * 
     * @param property the name of the property
     * @param formula the formula.
     * @throws ReportException
     */
    public void setBeanProperty( String property, FormulaField formula ) throws ReportException {
        // A first-time property gets a holder whose value is read from beanInstance. That value is
        // kept and is later passed to evaluateFormula together with the formula in
        // applyProperties.
        PropertyValue pv = (PropertyValue)propertyValues.get( property );
        if( pv == null ) {
            pv = createPropertyValue( property );
        }
        FormulaField.clearReferences( pv.formula );
        pv.formula = setupPropertyFormula( formula, 1302,
                                              "javaBeanFormula" );
    }

    /**
     * set a property with the object. Theobject has to be the same type as the property.
     * 
     * @param property property name.
     * @param value the object.
     * @throws ReportException
     */
    public void setBeanProperty( String property, Object value ) throws ReportException {
        // Null is ignored without an error, so this method cannot reset a property to null.
        if( value == null ) {
            return;
        }
        // The ".string" suffix is the key form that writeBeanProperties uses for properties with
        // an editor. The text is routed to setStringProperty, which always parses it. The cut is
        // made at the first occurrence, so "font.string" becomes "font".
        if( property.endsWith( ".string" ) ) {
            setStringProperty( property.substring( 0, property.indexOf( ".string" ) ), value );
        } else {
            PropertyValue pv = (PropertyValue)propertyValues.get( property );
            if( pv == null ) {
                pv = createPropertyValue( property );
            }
            Class clazz = value.getClass();
            Class pClazz = pv.type;
            if( pClazz == null ) {
                throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanCannotAssign", property,
                                                                    beanClassName );
            }
            // The object is stored as given when its class equals the property type or when it is
            // not a String; only a String for a non-String property is parsed. For example, "12"
            // for an int property goes through parseValue and becomes Integer 12, while an Integer
            // goes straight to setValue. No other type check is made, so a mismatched object fails
            // only when the setter is invoked in applyProperties.
            if( pClazz.equals( clazz ) || !clazz.equals( String.class ) ) {
                pv.setValue( value );
            } else {
                pv.setStringValue( (String)value );
            }
        }
    }

    /**
     * Used for the ".string" key form: the value is always treated as text and parsed, and a parse
     * failure is swallowed inside setStringValue.
     */
    private void setStringProperty( String property, Object value ) throws ReportException {
        PropertyValue pv = (PropertyValue)propertyValues.get( property );
        if( pv == null ) {
            pv = createPropertyValue( property );
        }
        pv.setStringValue( (String)value );
    }

    /**
     * Parse a value from the string. If not possible an {@link ReportException} is thrown.
     * 
     * @param value string value
     * @param propClass class
     * @param editor Property Editor.
     * @param engine
     * @return Object for the string.
     * @throws ReportException
     */
    static Object parseValue( String value, Class propClass, PropertyEditor editor, Engine engine )
            throws ReportException {
        // The property editor gets the first try. Any throwable it raises is logged, and the
        // built-in conversions below are used instead.
        if( editor != null ) {
            try {
                editor.setAsText( value );
                return editor.getValue();
            } catch( Throwable e ) {
                ReportViewerSupport.logException( e );
            }
        }
        // Primitive classes are matched by their getName(), which for int.class is "int", so each
        // branch covers both the wrapper and the primitive.
        String clazzName = propClass.getName();
        Object result = null;
        try {
            if( propClass.equals( Boolean.class )
                || clazzName.equals( "boolean" ) ) {
                result = Boolean.valueOf( value );
            } else if( propClass.equals( Byte.class )
                       || clazzName.equals( "byte" ) ) {
                result = Byte.valueOf( value );
            } else if( propClass.equals( Character.class )
                       || clazzName.equals( "char" ) ) {
                // Empty text gives char 0, and longer text keeps only its first character, so
                // "abc" becomes 'a'.
                result = Character.valueOf( value.length() > 0 ? value.charAt( 0 ) : (char)0 );
            } else if( propClass.equals( Short.class )
                       || clazzName.equals( "short" ) ) {
                result = Short.valueOf( value );
            } else if( propClass.equals( Integer.class )
                       || clazzName.equals( "int" ) ) {
                result = Integer.valueOf( value );
            } else if( propClass.equals( Long.class )
                       || clazzName.equals( "long" ) ) {
                result = Long.valueOf( value );
            } else if( propClass.equals( Float.class )
                       || clazzName.equals( "float" ) ) {
                result = Float.valueOf( value );
            } else if( propClass.equals( Double.class )
                       || clazzName.equals( "double" ) ) {
                result = Double.valueOf( value );
            } else if( propClass.equals( String.class ) ) {
                result = value;
            } else if( propClass.equals( BigInteger.class ) ) {
                result = new BigInteger( value );
            } else if( propClass.equals( BigDecimal.class ) ) {
                result = new BigDecimal( value );
            } else if( propClass.equals( URL.class ) ) {
                result = new URL( value );
            } else if( propClass.equals( Color.class ) ) {
                // new Color(int) uses only the low 24 bits as RGB and makes the color opaque. The
                // text written by formatValue is getRGB(), which includes the alpha bits, so
                // Color.RED is written as "-65536" and parses back to opaque red.
                int clrValue = Integer.valueOf( value ).intValue();
                result = new Color( clrValue );
            } else if( propClass.equals( Date.class ) ) {
                // The full US date-time format is used on both write and read, so stored dates
                // stay independent of the report locale. The shared DateFormat is not thread safe,
                // so access to it is synchronised.
                synchronized( dateFormat ) {
                    result = dateFormat.parse( value );
                }
            } else if( propClass.equals( java.sql.Date.class ) ) {
                Date d;
                synchronized( dateFormat ) {
                    // java.sql.Date is parsed with the same shared pattern as java.util.Date and
                    // is then rebuilt from the millisecond value.
                    d = dateFormat.parse( value );
                }
                // convert to SQL date
                result = new java.sql.Date( d.getTime() );
            } else if( propClass.equals( java.sql.Time.class ) ) {
                synchronized( dateFormat ) {
                    result = new java.sql.Time( dateFormat.parse( value ).getTime() );
                }
            } else if( propClass.equals( java.sql.Timestamp.class ) ) {
                synchronized( dateFormat ) {
                    result = new java.sql.Timestamp( dateFormat.parse( value ).getTime() );
                }
            } else if( propClass.equals( Properties.class ) ) {
                // create empty properties object
                result = new Properties();
            } else {
                // Types without a conversion end in BeanCannotConvert.
                throw new Exception( "Cannot convert from string" );
            }
        } catch( Exception e ) {
            // Every failure, whether a bad number, a bad URL, an unparsable date or an unsupported
            // type, ends as a single BeanCannotConvert exception that carries the text and the
            // class name; the original cause is not attached.
            throw ReportExceptionFactory.createReportException( engine, "BeanCannotConvert", value,
                                                                propClass.getName() );
        }
        return result;
    }

    /**
     * get a property value;
     * 
     * @param property property name.
     * @return the object.
     * @throws ReportException
     */
    public Object getBeanProperty( String property ) throws ReportException {
        // A property without a holder is read live from beanInstance, so the result is the bean's
        // constructed value, not anything applied at paint time. A holder that has a formula
        // returns the FormulaField itself instead of a value. A failing getter is logged, and null
        // is returned.
        PropertyValue pv = (PropertyValue)propertyValues.get( property );
        if( pv == null ) {
            // not set yet, read the value from the bean
            PropertyDescriptor pd = getPropertyDescriptor( property );
            try {
                return pd.getReadMethod().invoke( beanInstance, null );
            } catch( Exception e ) {
                ReportViewerSupport.logException( e );
            }
        } else {
            if( pv.formula != null ) {
                return pv.formula;
            }
            return pv.getValue();
        }
        return null;
    }

    /**
     * get a formula that will set the value of a property at printing time. The value set will be x in the formula {? <code>property</code> :=
     * x;}<br>
     * 
     * @param property the name of the property
     * @return formula the formula.
     * @throws ReportException
     */
    public FormulaField getBeanPropertyFormula( String property ) throws ReportException {
        // Unlike getBeanProperty, an unknown or unset name gives null here instead of an
        // exception.
        PropertyValue pv = (PropertyValue)propertyValues.get( property );
        if( pv == null ) {
            return null;
        }
        return pv.formula;
    }

    /**
     * Get a property value.
     * 
     * @param property
     * @return the object value.
     * @throws ReportException
     */
    public Object getBeanPropertyValue( String property ) throws ReportException {
        // Same lookup as getBeanProperty except that any formula is ignored, so a set property
        // always yields its stored value.
        PropertyValue pv = (PropertyValue)propertyValues.get( property );
        if( pv == null ) {
            // not set yet, read the value from the bean
            PropertyDescriptor pd = getPropertyDescriptor( property );
            try {
                return pd.getReadMethod().invoke( beanInstance, null );
            } catch( Exception e ) {
                ReportViewerSupport.logException( e );
            }
            return null;
        }
        return pv.getValue();
    }

    /**
     * Maps a property class to an int code by testing in a fixed order: numbers (including
     * primitives and Color), then booleans, then text-like types, then date types, then byte
     * arrays; anything else gives 0. Color falls in the numeric group, which matches
     * convertToBeanValue, where a Color is built from a Number. For example, java.sql.Timestamp
     * hits the exact-class test and returns 15, and a subclass of java.sql.Time is caught by the
     * later isAssignableFrom test and returns 10.
     */
    public int getCrystalClearBeanPropertyType( Class propertyClass ) {
        if( Number.class.isAssignableFrom( propertyClass )
            || Byte.TYPE.equals( propertyClass ) || Short.TYPE.equals( propertyClass )
            || Integer.TYPE.equals( propertyClass ) || Long.TYPE.equals( propertyClass )
            || Float.TYPE.equals( propertyClass ) || Double.TYPE.equals( propertyClass )
            || Color.class.equals( propertyClass ) ) {
            return 6;
        }
        if( Boolean.TYPE.isAssignableFrom( propertyClass )
            || Boolean.class.isAssignableFrom( propertyClass ) ) {
            return 8;
        }
        if( String.class.isAssignableFrom( propertyClass )
            || Character.class.equals( propertyClass )
            || Character.TYPE.equals( propertyClass )
            || URL.class.equals( propertyClass ) ) {
            return 11;
        }
        // The exact-class tests come before the subclass tests, so java.sql.Date and java.sql.Time
        // are not swallowed by the java.util.Date branch, of which they are subclasses.
        if( propertyClass.equals( java.sql.Date.class ) ) {
            return 9;
        } else if( propertyClass.equals( java.sql.Time.class ) ) {
            return 10;
        } else if( propertyClass.equals( Date.class )
                   || propertyClass.equals( java.sql.Timestamp.class ) ) {
            return 15;
        } else if( java.sql.Time.class.isAssignableFrom( propertyClass ) ) {
            return 10;
        } else if( java.sql.Date.class.isAssignableFrom( propertyClass ) ) {
            return 9;
        } else if( Date.class.isAssignableFrom( propertyClass ) ) {
            return 15;
        } else if( byte[].class.isAssignableFrom( propertyClass ) ) {
            return 14;
        }
        return 0;
    }

    /**
     * Create and set properties.
     * 
     * @throws ReportException
     */
    private void applyProperties( double paintScale ) throws ReportException {
        // createBeanComponents does nothing once the components exist, so on repeated paints only
        // the setters below run again.
        createBeanComponents();
        // The width and height are divided by 15 as ints before the division by the paint scale,
        // so the component is laid out smaller by the scale factor and is enlarged again by the
        // scaled graphics. For example, width 1500, height 600 and scale 2 give 100/2 and 40/2, a
        // 50x20 component that paints over 100x40. Width 1510 also gives 100.
        beanComponent.setSize( (int)( (double)( width / 15 ) / paintScale ),
                               (int)( (double)( height / 15 ) / paintScale ) );
        FontMetrics fontMetric;
        // In design mode the design font metrics are used instead of the runtime ones.
        if( Beans.isDesignTime() ) {
            fontMetric = getDesignFontMetrics( reportContext );
        } else {
            fontMetric = getFontMetrics( reportContext );
        }
        Font font = fontMetric.getFont();
        boolean underline = isUnderline( reportContext );
        boolean strikeoutLine = isStrikeout( reportContext );
        // Underline and strikethrough are not Font style bits, so they are added as TextAttributes
        // and the font is rebuilt from the attribute map.
        if( underline || strikeoutLine ) {
            Map map = font.getAttributes();
            if( underline ) {
                map.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
            }
            if( strikeoutLine ) {
                map.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            }
            font = new Font( map );
        }
        // the font is not set on JMathComponent
        if( !"net.sourceforge.jeuclid.swing.JMathComponent".equals( beanClassName ) ) {
            beanComponent.setFont( font );
        }
        // A color of -1 skips RDC.toJavaColor; new Color(-1) keeps the low 24 bits, all set, so
        // the component gets opaque white.
        int color = getFontColor( reportContext );
        if( color != -1 ) {
            beanComponent.setForeground( RDC.toJavaColor( color ) );
        } else {
            beanComponent.setForeground( new Color( -1 ) );
        }
        color = getBackColor( reportContext );
        if( color != -1 ) {
            beanComponent.setBackground( RDC.toJavaColor( color ) );
        } else {
            beanComponent.setBackground( new Color( -1 ) );
        }
        beanComponent.setLocale( reportContext.locale );
        // apply formulafields too
        Iterator iter = propertyValues.values().iterator();
        // One argument array is reused for every reflective setter call; after each evaluation it
        // holds the current value.
        Object[] obj = new Object[1];
        while( iter.hasNext() ) {
            JavaBean.PropertyValue pv = (JavaBean.PropertyValue)iter.next();
            try {
                // Formulas are evaluated only outside design time; in the designer, as for
                // properties without a formula, the stored value is written. A null formula result
                // is passed as null, and the conversion to the property type is skipped for it.
                if( pv.formula != null && !Beans.isDesignTime() ) {
                    Object value = evaluateFormula( reportContext, pv.formula,
                                                                       pv.getValue(), null );
                    if( value == null ) {
                        obj[0] = null;
                    } else {
                        obj[0] = convertToBeanValue( pv.type, value );
                    }
                    PropertyEditor editor;
                    // A result that is still text for a non-String property is parsed through the
                    // editor. The editor field is read directly, so only an editor already created
                    // by getEditor is used here.
                    if( obj[0] instanceof String
                        && pv.type != String.class
                        && ( editor = pv.editor ) != null ) {
                        editor.setAsText( (String)obj[0] );
                        obj[0] = editor.getValue();
                    }
                } else {
                    obj[0] = pv.getValue();
                }
                // Setters are invoked only on beanComponent, so beanInstance keeps its constructed
                // values for getBeanProperty and for the comparison in writeBeanProperties.
                pv.writeMethod.invoke( beanComponent, obj );
            } catch( InvocationTargetException e ) {
                // An InvocationTargetException means the setter itself threw. With warnings
                // disabled it is skipped silently; otherwise it is logged only the first time its
                // key occurs.
                if( !ReportViewerSupport.isWarningEnabled() ) {
                    continue;
                }
                String message = beanClassName + pv.name + e.getTargetException().getMessage();
                // The key combines class name, property name and exception message. loggedMessages
                // is static, so a message logged once is suppressed for every JavaBean element in
                // the process. The argument list written in parentheses always shows one value,
                // such as "(42)".
                if( !loggedMessages.contains( message ) ) {
                    loggedMessages.add( message );
                    StringBuffer params = new StringBuffer();
                    params.append( '(' );
                    for( int i = 0; i < obj.length; i++ ) {
                        if( i != 0 ) {
                            params.append( ',' );
                        }
                        params.append( obj[i] );
                    }
                    params.append( ')' );
                    String p = params.toString();
                    params.setLength( 0 );
                    params.append( "Exception occured setting java bean property " );
                    params.append( beanClassName );
                    params.append( '.' );
                    params.append( pv.name );
                    params.append( p );
                    params.append( ':' );
                    params.append( ' ' );
                    params.append( e.getTargetException() );
                    ReportViewerSupport.logError( params.toString() );
                    ReportViewerSupport.logThrowable( e.getTargetException() );
                    ReportViewerSupport.logError( "Please note that this exception will not be written" + " to the log for this bean property if occurring again." );
                }
            } catch( Throwable e ) {
                // Any other failure, such as a ClassCastException from conversion, an argument
                // mismatch in invoke or an editor error, is logged only when error logging is
                // enabled. The loop goes on, so one bad property does not stop the others.
                if( ReportViewerSupport.isErrorEnabled() ) {
                    ReportViewerSupport.logWarning( "Error on setting:" + pv.name );
                    ReportViewerSupport.logException( e );
                }
            }
        }
    }

    /**
     * Converts a formula result to the type of the bean property.
     * 
     * @param propClass the property type
     * @param value the formula result
     * @return the converted value
     * @throws Throwable
     */
    private static Object convertToBeanValue( Class propClass, Object value ) throws Throwable {
        // Narrows a formula result to the property type through Number accessors: Double 3.7 for
        // an int property becomes 3, and 300 for a byte becomes 44. BigInteger is built from the
        // long value, so fractions are lost; BigDecimal takes the exact binary value of the
        // double. Types not listed, such as String, Boolean, Double or Date, are returned
        // unchanged. A result of the wrong kind raises a ClassCastException, which applyProperties
        // catches.
        Class propertyClass = propClass;
        if( propertyClass.equals( Color.class ) ) {
            Number number = (Number)value;
            value = RDC.toJavaColor( number.intValue() );
        } else if( propertyClass.equals( Byte.TYPE )
                   || propertyClass.equals( Byte.class ) ) {
            Number number = (Number)value;
            value = Byte.valueOf( number.byteValue() );
        } else if( propertyClass.equals( Short.TYPE )
                   || propertyClass.equals( Short.class ) ) {
            Number number = (Number)value;
            value = Short.valueOf( number.shortValue() );
        } else if( propertyClass.equals( Integer.TYPE )
                   || propertyClass.equals( Integer.class ) ) {
            Number number = (Number)value;
            value = Integer.valueOf( number.intValue() );
        } else if( propertyClass.equals( Long.TYPE )
                   || propertyClass.equals( Long.class ) ) {
            Number number = (Number)value;
            value = Long.valueOf( number.longValue() );
        } else if( propertyClass.equals( Float.TYPE )
                   || propertyClass.equals( Float.class ) ) {
            Number number = (Number)value;
            value = Float.valueOf( number.floatValue() );
        } else if( propertyClass.equals( BigInteger.class ) ) {
            Number number = (Number)value;
            value = new BigInteger( "" + number.longValue() );
        } else if( propertyClass.equals( BigDecimal.class ) ) {
            Number number = (Number)value;
            value = new BigDecimal( number.doubleValue() );
        } else if( propertyClass.equals( Character.TYPE )
                   || propertyClass.equals( Character.class ) ) {
            // An empty string becomes a space here, whereas parseValue turns empty text into char
            // 0.
            String text = (String)value;
            char character = ' ';
            if( text.length() > 0 ) {
                character = text.charAt( 0 );
            }
            value = Character.valueOf( character );
        } else if( propertyClass.equals( URL.class ) ) {
            String text = (String)value;
            value = new URL( text );
        }
        return value;
    }

    /**
     * Paint the background of the <code>beanComponent</code>.
     * 
     * @param g
     */
    private void paintBackground( Graphics g ) {
        int color = getBackColor( reportContext );
        // A background of -1 paints nothing, so the area behind the component stays as it was.
        if( color != -1 ) {
            Color background = RDC.toJavaColor( color );
            Color oldColor = g.getColor();
            boolean changeColor = !background.equals( oldColor );
            if( changeColor ) {
                g.setColor( background );
            }
            // The fill uses the component's own size in the caller's coordinate space, which the
            // caller has already scaled, so it covers the same area the component paints.
            g.fillRect( 0, 0, beanComponent.getWidth(), beanComponent.getHeight() );
            if( changeColor ) {
                g.setColor( oldColor );
            }
        }
    }

    /**
     * Paint the bean to an image and scale the image to match the page size.
     * 
     * @param target the target ({@link Graphics} or {@link Canvas2}).
     * @param paintScale the scale to apply
     */
    private void paintScaled( Object target, double paintScale ) {
        // create an image with the size of the element
        Image buffer = ImageFactory.createImage( width / 15, height / 15 );
        // The buffer has the element's size divided by 15, and the graphics are scaled by
        // paintScale, so the component, which applyProperties sized down by the same factor, fills
        // it exactly. For example, a 100x40 buffer at scale 2 holds a 50x20 component. For a
        // Graphics2D target the image is drawn at the element position plus margins and offsets,
        // divided by 15; a Canvas2 receives the raw getX and getY.
        Graphics2D g = (Graphics2D)buffer.getGraphics();
        // scale the image
        g.scale( paintScale, paintScale );
        // The pen is set to black first, so paintBackground and the component start from a known
        // color.
        g.setColor( Color.BLACK );
        paintBackground( g );
        paintComponent( g );
        // paint image
        if( target instanceof Graphics2D ) {
            ( (Graphics2D)target ).drawImage( buffer, ( getX() + reportContext.leftMargin + reportContext.offsetX ) / 15,
                                              ( getY() + reportContext.topMargin + reportContext.offsetY ) / 15, new FakeImageObserver() );
        } else {
            ( (Canvas2)target ).drawImage( buffer, getX(), getY(), new FakeImageObserver() );
        }
    }

    /**
     * @param g the graphics to paint on
     */
    private void paintComponent( Graphics g ) {
        // Turning off double buffering makes a Swing component paint straight onto the given
        // graphics instead of through its own back buffer.
        if( beanComponent instanceof JComponent ) {
            ( (JComponent)beanComponent ).setDoubleBuffered( false );
        }
        // make the component displayable while painting
        boolean removeForPrint = false;
        // removeNotify runs only when this method made the component displayable, so a component
        // that was already displayable is left as it was. A NullPointerException from addNotify is
        // swallowed, and painting goes on regardless.
        if( !beanComponent.isDisplayable() ) {
            try {
                beanComponent.addNotify();
                removeForPrint = true;
            } catch( NullPointerException e ) {
                // ignored
            }
        }
        beanComponent.paint( g );
        if( removeForPrint ) {
            beanComponent.removeNotify();
        }
    }

    /**
     * Paint the JavaBean component.
     * 
     * @param target the target ({@link Graphics} or {@link Canvas2}).
     */
    final void paint( Object target ) {
        // The scale is computed once and used both for sizing the component and for scaling the
        // graphics, so the two cancel out and the element keeps its size on the page.
        double paintScale = getPaintScale( reportContext );
        ReportContext context = reportContext;
        try {
            // A failure here is only logged. The bean is still painted with whatever values were
            // already applied; without a bean nothing is painted.
            applyProperties( paintScale );
        } catch( ReportException e ) {
            ReportViewerSupport.logError( "JavaBean error while setting bean values: " + e.getMessage() );
        }
        // Null remains when no class name is set or when creating the bean failed.
        if( beanComponent == null ) {
            return;
        }
        if( isPaintToImage() ) {
            paintScaled( target, paintScale );
            return;
        }
        Rectangle bounds = beanComponent.getBounds();
        Graphics g = null;
        // A Canvas2 target is wrapped in CanvasGraphics with the component bounds, and no scale is
        // applied to it here.
        if( target instanceof Canvas2 ) {
            g = new CanvasGraphics( (Canvas2)target, bounds, this );
        } else {
            // target is graphics
            if( target instanceof BaseGraphics2D ) {
                // A BaseGraphics2D is translated to the element position, divided by 15 like the
                // size, and then scaled. For example, x 1500 with left margin 300 and no offset
                // gives a translation of 120. A plain Graphics target is only scaled, not
                // translated.
                AffineTransform transform = AffineTransform.getTranslateInstance( ( x + context.leftMargin + context.offsetX ) / 15,
                                                                                  ( y + context.topMargin + context.offsetY ) / 15 );
                transform.scale( paintScale, paintScale );
                // create transformed shape
                BaseGraphics2D baseGraphics = (BaseGraphics2D)target;
                Shape transformedShape = transform.createTransformedShape( beanComponent.getBounds() );
                // update graphics
                baseGraphics.transform( transform );
                baseGraphics.setShape( transformedShape );
                g = baseGraphics;
            } else {
                g = (Graphics)target;
                if( g instanceof Graphics2D ) {
                    ( (Graphics2D)g ).scale( paintScale, paintScale );
                }
            }
        }
        paintBackground( g );
        paintComponent( g );
        g.dispose();
    }

    /**
     * within printing of a report we apply the {@link FormulaField}s for the java bean.
     * 
     * @param formula
     */
    final void applyFormulaField( FormulaField formula ) {
        // Formulas are dispatched by name: a prefixed name goes to the bean property named by the
        // rest, and the prefix alone with nothing after it is ignored. Any other formula whose
        // property type code is the scale code 1304 also becomes the scale formula, and all
        // non-prefixed formulas are passed to the superclass as well.
        String name = formula.getName();
        if( name != null && name.startsWith( javaBeanPrefix ) ) {
            int l = javaBeanPrefix.length();
            name = name.substring( l, name.length() );
            if( name.length() > 0 ) {
                try {
                    setBeanProperty( name, formula );
                } catch( ReportException e ) {
                    ReportViewerSupport.logThrowable( e );
                }
            }
        } else {
            if( formula.propertyTypeCode == 1304 ) {
                setScaleFormula( formula );
            }
            super.applyFormulaField( formula );
        }
    }

    /**
     * The GeneralJavaBeanProperties wrapper is always written, even when empty. The scale is
     * written only when it differs from the default of 1.0 registered in the static block, and the
     * scale formula is written whenever one exists.
     */
    private void writeScaleProperties( PrintWriter w, int level ) {
        String ident = XmlWriter.getIndent( level );
        level++;
        StringBuffer buffer = new StringBuffer();
        if( !PropertyDefaults.isDefault( 1304, scale ) ) {
            XmlWriter.appendProperty( buffer, level, "scale", String.valueOf( scale ) );
        }
        if( scaleFormula != null ) {
            scaleFormula.appendXml( buffer, level, "scale" );
        }
        w.print( ident );
        w.print( "<" );
        w.print( "GeneralJavaBeanProperties" );
        w.println( ">" );
        w.print( buffer.toString() );
        w.print( ident );
        w.print( "<" );
        w.print( "/" );
        w.print( "GeneralJavaBeanProperties" );
        w.println( ">" );
    }

    /**
     * If introspection fails, nothing is written for the bean properties, not even the wrapper.
     */
    private void writeBeanProperties( PrintWriter w, int level ) {
        PropertyDescriptor[] pds;
        try {
            pds = getBeanPropertyDescriptors();
        } catch( Exception e ) {
            ReportViewerSupport.logException( e );
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // For a regular bean only properties that both have a holder and are still described by
        // the bean are written, in descriptor order.
        if( !beanClassName.equals( "com.inet.report.beans.ErrorJavaBean" ) ) {
            for( int i = 0; i < pds.length; i++ ) {
                PropertyDescriptor pd = pds[i];
                {
                    String name = pd.getName();
                    PropertyValue pv = (PropertyValue)propertyValues.get( name );
                    if( pv != null ) {
                        // The value starts as this, so when the getter fails the comparison below
                        // sees a different object and the stored value is written.
                        Object value = this;
                        // values equal to the bean's own value are not stored
                        try {
                            value = pv.readMethod.invoke( beanInstance, null );
                        } catch( Exception e ) {
                            ReportViewerSupport.logException( e );
                        }
                        // Properties with an editor are always written in the name.string text
                        // form, which setBeanProperty recognises on load. Other properties are
                        // written only when the stored value differs from the bean's own value.
                        if( pv.getEditor() != null ) {
                            // if using an editor use the text value.
                            XmlWriter.appendProperty( buffer, level + 1, name + ".string", pv.getStringValue() );
                        } else if( FormulaErrors.compare( value, pv.getValue() ) != 0 ) {
                            XmlWriter.appendProperty( buffer, level + 1, name, pv.getStringValue() );
                        }
                        if( pv.formula != null ) {
                            // The formula is renamed to the prefix plus the property name, so that
                            // applyFormulaField can route it back to this property when the report
                            // is loaded.
                            pv.formula.name = javaBeanPrefix + name;
                            pv.formula.appendXml( buffer, level + 1, "javaBeanFormula" );
                        }
                    }
                }
            }
        } else {
            // For the ErrorJavaBean class, the properties and formulas it carries are written back
            // entry by entry instead of introspected properties.
            try {
                Properties props = (Properties)getBeanPropertyValue( "properties" );
                // The copy is edited so that removing the original class name key leaves the
                // bean's own object untouched; writeElement puts that name into the classname
                // attribute instead.
                props = (Properties)props.clone();
                props.remove( "ErrorJavaBean.originalClassName" );
                Properties formulas = (Properties)getBeanPropertyValue( "formulas" );
                String[] keys = (String[])props.keySet().toArray( new String[props.size()] );
                for( int i = 0; i < keys.length; i++ ) {
                    XmlWriter.appendProperty( buffer, level + 1, keys[i], props.getProperty( keys[i] ) );
                }
                String[] fkeys = (String[])formulas.keySet().toArray( new String[formulas.size()] );
                // Each carried formula is added to the engine's Fields before its XML is appended.
                // A ReportException stops this branch and keeps whatever the buffer already holds.
                Fields fields = reportContext.getEngine().getFields();
                for( int i = 0; i < fkeys.length; i++ ) {
                    FormulaField ff = fields.addFormulaField( fkeys[i], formulas.getProperty( fkeys[i] ),
                                                              3 );
                    ff.appendXml( buffer, level + 1, "javaBeanFormula" );
                }
            } catch( ReportException e ) {
                // ignored
            }
        }
        // The JavaBeanProperties wrapper is omitted when nothing was collected.
        if( buffer.length() > 0 ) {
            String ident = XmlWriter.getIndent( level );
            w.print( ident );
            w.println( "<JavaBeanProperties>" );
            w.print( buffer.toString() );
            w.print( ident );
            w.println( "</JavaBeanProperties>" );
        }
    }

    /**
     * format a value from the object. If the Editor is not <code>null</code> an attempt is made to format using the getAsText method.
     * 
     * @param value
     * @param editor
     * @return string value
     */
    static String formatValue( Object value, PropertyEditor editor ) {
        // The editor's text is used when an editor exists and succeeds; otherwise a built-in form
        // is chosen.
        if( editor != null ) {
            try {
                editor.setValue( value );
                return editor.getAsText();
            } catch( Throwable t ) {
                ReportViewerSupport.logException( t );
            }
        }
        // A Color is written as its signed ARGB int, and every Date, including the java.sql
        // subclasses, is written with the shared pattern. Anything else goes through
        // String.valueOf, so null becomes the text "null".
        if( value instanceof Color ) {
            Color color = (Color)value;
            return String.valueOf( color.getRGB() );
        }
        if( value instanceof Date ) {
            // need a well defined date format
            synchronized( dateFormat ) {
                return dateFormat.format( (Date)value );
            }
        }
        return String.valueOf( value );
    }

    /**
     * check that the bean can be loaded and is a lightweight bean.
     * 
     * @param engine
     * @param className
     * @throws ReportException
     */
    public static void checkBean( Engine engine, String className ) throws ReportException {
        // Loads and instantiates the class once only to turn failures into specific report
        // exceptions; the instance is discarded.
        try {
            Class clazz = ReportViewerSupport.loadClassByName( className );
            clazz.newInstance();
        } catch( ClassNotFoundException e ) {
            throw ReportExceptionFactory.createReportException( engine, "BeanNotFound", className, e );
        } catch( InstantiationException e ) {
            throw ReportExceptionFactory.createReportException( engine, "BeanNotValidBean", className, e );
        } catch( IllegalAccessException e ) {
            throw ReportExceptionFactory.createReportException( engine, "BeanNoPublicConstr", className, e );
        } catch( ClassCastException e ) {
            throw ReportExceptionFactory.createReportException( engine, "BeanNotComponent", className, e );
        } catch( LinkageError le ) {
            throw ReportExceptionFactory.createReportException( engine, "BeanNotLoaded", className, le );
        }
        // "java.awt" has 8 characters, so a last dot at index 8 means the class sits directly in
        // that package: "java.awt.Button" is rejected, while "java.awt.event.X" (last dot at 14)
        // and "javax.swing.JLabel" (11) pass.
        int l = className.lastIndexOf( '.' );
        if( l == 8 ) {
            String pack = className.substring( 0, l );
            if( "java.awt".equals( pack ) ) {
                // java.awt is not a lightweight bean
                throw ReportExceptionFactory.createReportException( engine, "BeanNotLightweight", className );
            }
        }
    }

    /**
     * Creates the bean components if they do not exist yet.
     * 
     * @throws ReportException
     */
    private void createBeanComponents() throws ReportException {
        // The components are built only once per class name; setBeanClassName drops the
        // components of an earlier class.
        if( beanComponent == null && beanClassName != null ) {
            // Two separate instances are created: setters go only to beanComponent, while
            // beanInstance keeps its constructed values. Failures map to the same exception keys
            // as checkBean.
            try {
                Class clazz = ReportViewerSupport.loadClassByName( beanClassName );
                beanComponent = (Component)clazz.newInstance();
                beanInstance = (Component)clazz.newInstance();
            } catch( ClassNotFoundException e ) {
                throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanNotFound", beanClassName,
                                                                    e );
            } catch( InstantiationException e ) {
                throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanNotValidBean", beanClassName,
                                                                    e );
            } catch( IllegalAccessException e ) {
                throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanNoPublicConstr",
                                                                    beanClassName, e );
            } catch( ClassCastException e ) {
                throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanNotComponent", beanClassName,
                                                                    e );
            } catch( LinkageError le ) {
                throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanNotLoaded", beanClassName,
                                                                    le );
            }
            int l = beanClassName.lastIndexOf( '.' );
            if( l == 8 ) {
                String pack = beanClassName.substring( 0, l );
                if( "java.awt".equals( pack ) ) {
                    // java.awt is not a lightweight bean
                    throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanNotLightweight",
                                                                        beanClassName );
                }
            }
            // check that all properties are supported
            Iterator iter = propertyValues.values().iterator();
            // Stored holders keep Method objects of the previous class, so their getters, setters
            // and editor classes are looked up again for the new class; a holder whose name the
            // new class lacks makes this method throw.
            while( iter.hasNext() ) {
                PropertyValue pv = (PropertyValue)iter.next();
                PropertyDescriptor pd = getPropertyDescriptor( pv.name );
                pv.readMethod = pd.getReadMethod();
                pv.writeMethod = pd.getWriteMethod();
                try {
                    pv.editorClass = pd.getPropertyEditorClass();
                } catch( Throwable t ) {
                    ReportViewerSupport.logException( t );
                }
            }
        }
    }

    /**
     * Creates and registers the value holder for a property.
     * 
     * @param property the property name
     * @return the new property value
     * @throws ReportException
     */
    private final PropertyValue createPropertyValue( String property ) throws ReportException {
        // An unknown name throws before any holder is registered, and so does a property without
        // both accessors.
        PropertyDescriptor pd = getPropertyDescriptor( property );
        PropertyValue pv = new PropertyValue( reportContext.getEngine() );
        pv.readMethod = pd.getReadMethod();
        pv.writeMethod = pd.getWriteMethod();
        if( pv.readMethod == null || pv.writeMethod == null ) {
            throw ReportExceptionFactory.createReportException( reportContext.getEngine(), "BeanNoRWMethod", property );
        }
        pv.type = pd.getPropertyType();
        // The type and the editor class are set before the first setValue, because setValue
        // formats through getEditor and the type is needed for later parsing.
        try {
            pv.editorClass = pd.getPropertyEditorClass();
        } catch( Throwable t ) {
            ReportViewerSupport.logException( t );
        }
        // The holder starts with the bean's constructed value read from beanInstance. If the
        // getter fails, this is logged and the holder starts empty.
        try {
            pv.setValue( pv.readMethod.invoke( beanInstance, null ) );
        } catch( Exception e ) {
            ReportViewerSupport.logException( e );
        }
        pv.name = property;
        // The holder is registered only after all the steps above, so a thrown exception leaves no
        // half-built entry.
        propertyValues.put( property, pv );
        return pv;
    }

    /**
     * Get whether to paint to image when printing.
     * 
     * @return isPaintToImage.
     */
    public boolean isPaintToImage() {
        return paintToImage;
    }

    /**
     * set whether to paint to image when printing.
     */
    public void setPaintToImage( boolean paintToImage ) {
        this.paintToImage = paintToImage;
    }

    final void writeElement( PrintWriter w, int level ) {
        String ident = XmlWriter.getIndent( level );
        level++;
        String className = beanClassName;
        // For ErrorJavaBean the classname attribute carries the original class name stored in its
        // properties; if reading it fails, the error class name itself is written.
        if( beanClassName.equals( "com.inet.report.beans.ErrorJavaBean" ) ) {
            try {
                Properties props = (Properties)getBeanPropertyValue( "properties" );
                className = props.getProperty( "ErrorJavaBean.originalClassName" );
            } catch( ReportException e ) {}
        }
        w.println( ident + "<" + "Element" + XmlWriter.attribute( "type", "JavaBean" )
                   + XmlWriter.attribute( "classname", className )
                   + XmlWriter.attribute( "paintToImage", paintToImage + "" ) + getAdditionalAttributes() + ">" );
        // The sections are always written in this order: common, format, border, font, scale, then
        // bean properties.
        writeCommonProperties( w, level, Element.DEFAULT_VALUES );
        writeFormatProperties( w, level, Element.DEFAULT_VALUES );
        writeBorderProperties( w, level );
        writeFontProperties( w, level );
        writeScaleProperties( w, level );
        writeBeanProperties( w, level );
        w.println( ident + "<" + "/" + "Element" + ">" );
    }

    /**
     * get the bean component.
     * 
     * @return component
     */
    public Component getBeanComponent() {
        // Properties are applied at the current paint scale before the component is returned, so
        // it has the size and formatting of a paint. Errors are logged, and the component may
        // still be null.
        try {
            applyProperties( getPaintScale( reportContext ) );
        } catch( ReportException e ) {
            ReportViewerSupport.logThrowable( e );
        }
        return beanComponent;
    }

    @Override
    public List getPropertyFormulas() {
        // Adds the formula of each bean property that has one to the base class list, in map
        // iteration order.
        List formulas = super.getPropertyFormulas();
        Iterator iter = propertyValues.keySet().iterator();
        while( iter.hasNext() ) {
            PropertyValue pv = (PropertyValue)propertyValues.get( iter.next() );
            if( pv.formula != null ) {
                formulas.add( pv.formula );
            }
        }
        return formulas;
    }

    /**
     * Set the scale factor used when painting this element.
     * 
     * @param scale
     * @see #getScale()
     */
    public void setScale( double scale ) throws IllegalArgumentException {
        // Zero and negative values are rejected here; setPropertyFromString writes the field
        // without this check, and getPaintScale falls back to 1 for such values.
        if( scale <= 0 ) {
            throw new IllegalArgumentException( "The scale factor has to be greater than zero." ); //$NON-NLS-1$
        }
        this.scale = scale;
    }

    /**
     * Get the scale factor used when painting this element.
     * 
     * @return scale
     * @see #setScale(double)
     */
    public double getScale() {
        return scale;
    }

    /**
     * Set the formula to determine the scale factor used when painting this element. If it's <code>null</code> the value of
     * {@link #getScale()} is used.
     * 
     * @param scaleFormula
     * @see #getScale()
     */
    public void setScaleFormula( FormulaField scaleFormula ) {
        // The old scale formula is cleared before the new one is set up; while a scale formula is
        // set, getPaintScale evaluates it and the plain scale is passed along with it.
        FormulaField.clearReferences( this.scaleFormula );
        this.scaleFormula = setupPropertyFormula( scaleFormula, 1304, "scale" );
    }

    /**
     * Get the formula to determine the scale factor used when painting this element. If it's not <code>null</code> it takes precedence over
     * {@link #getScale()}
     * 
     * @return formula
     * @see #setScale(double)
     */
    public FormulaField getScaleFormula() {
        return scaleFormula;
    }

    @Override
    final void setPropertyFromString( int type, String value ) {
        // Only the scale code 1304 is handled. Unparsable text throws NumberFormatException from
        // Double.parseDouble and is not caught here.
        switch( type ) {
            case 1304:
                scale = Double.parseDouble( value );
                break;
            default:
                // nothing
        }
    }

    @Override
    final void setFormulaByProperty( int type, FormulaField form ) {
        switch( type ) {
            case 1304:
                setScaleFormula( form );
                break;
            default:
                // nothing
        }
    }

    /**
     * @return the paint scale needed for this element
     */
    final double getPaintScale( ReportContext context ) {
        // The formula is evaluated with the plain scale passed along with it. Results of 0.001 or
        // below, including zero and negative values, become 1, so a formula returning 0 paints at
        // scale 1, while 0.5 is kept.
        double paintScale = evaluateNumberFormula( context, scaleFormula, scale, null );
        if( paintScale <= 0.001 ) {
            paintScale = 1;
        }
        return paintScale;
    }

    /**
     * Store information about a property of the bean.
     */
    private final static class PropertyValue implements Serializable {
        /**
         * Holds a property in two forms that are synchronized lazily. The object value, the
         * accessor Methods and the editor instance are transient, while the text, the type and the
         * editor class are not. After deserialization getValue re-parses the text, getEditor
         * re-creates the editor, and createBeanComponents looks the accessors up again.
         */
        String name;
        transient Object value;
        String stringValue;
        Class type;
        FormulaField formula;
        transient Method readMethod;
        transient Method writeMethod;
        Class editorClass;
        transient PropertyEditor editor;
        Engine engine;

        PropertyValue( Engine engine ) {
            this.engine = engine;
        }

        /**
         * A successful parse is cached in value. A failed parse returns null without caching, so
         * every call tries again.
         */
        final Object getValue() {
            if( value != null ) {
                return value;
            }
            if( stringValue != null ) {
                try {
                    value = parseValue( stringValue, type, getEditor(), engine );
                    return value;
                } catch( ReportException e ) {
                    // a value that can not be parsed is returned as null
                    return null;
                }
            }
            return null;
        }

        /**
         * get the current value as string.
         * 
         * @return value
         */
        final String getStringValue() {
            // When only the object form exists, it is formatted once and the text is cached.
            if( stringValue != null ) {
                return stringValue;
            }
            if( value != null ) {
                stringValue = formatValue( value, getEditor() );
                return stringValue;
            }
            return null;
        }

        /**
         * set the value. The String-Value will also be set.
         * 
         * @param value new value.
         */
        final void setValue( Object value ) {
            // Formatting immediately keeps the text form in step with the object; a null value is
            // stored as the text "null".
            this.value = value;
            stringValue = formatValue( value, getEditor() );
        }

        /**
         * set the string-value. The value will be tried to parse if it has to be used.
         * 
         * @param stringValue string-value
         */
        final void setStringValue( String stringValue ) {
            // The new text is always kept. When parsing fails, the earlier object value is left
            // unchanged.
            this.stringValue = stringValue;
            try {
                value = parseValue( stringValue, type, getEditor(), engine );
            } catch( ReportException e ) {
                // ignored
            }
        }

        /**
         * A single editor instance is created on first use. If instantiation fails, null is
         * returned and the next call tries again.
         */
        final PropertyEditor getEditor() {
            if( editor != null ) {
                return editor;
            }
            if( editorClass != null ) {
                try {
                    editor = (PropertyEditor)editorClass.newInstance();
                    return editor;
                } catch( InstantiationException e ) {
                } catch( IllegalAccessException e ) {
                }
            }
            return null;
        }
    }

    /**
     * Helper class to provide an ImageObserver.
     */
    final class FakeImageObserver implements ImageObserver {
        @Override
        public final boolean imageUpdate( Image arg0, int arg1, int arg2, int arg3, int arg4, int arg5 ) {
            // Returning true asks for further image updates, but this observer does nothing with
            // them.
            return true;
        }
    }

    static {
        // Registers 1.0 as the default for the scale code 1304; writeScaleProperties checks this
        // default through PropertyDefaults.isDefault before writing the scale.
        PropertyDefaults.registerDefault( 1304, Double.valueOf( 1.0 ) );
    }
}
