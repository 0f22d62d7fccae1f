package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.graphics.GraphicsBase;
import com.inet.lib.list.StringList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.beans.IDataHandlerFactory;
import com.inet.report.beans.IDataHandlerSupport;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.formula.ast.ValueTypeMapper;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.beans.BeanDescriptor;
import java.beans.Beans;
import java.beans.Customizer;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

@PublicApi
public class JavaBean extends AbstractFontElement implements BorderProperties, HyperlinkProperties {

    public static final String APPLY_PROPERTIES = "applyProperties";

    private static String beanFormulaPrefix = "jbf_"; //$NON-NLS-1$

    // supported types for PropertyEditors. Types only for set and get methods otherwise is no support for these
    // property. Editor cannot be found over BeanInfo.
    private static Class<?>[] supportedTypes =
        new Class[] { String.class, Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class,
                      Float.class, Double.class, BigInteger.class, BigDecimal.class, URL.class, Color.class,
                      boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
                      double.class, Date.class, java.sql.Date.class, Time.class, Timestamp.class, byte[].class };

    /**
     * If a bean property has no stringValue (no PropertyEditor) we store the textual
     * representation of the property value with this format.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z", Locale.US); //$NON-NLS-1$

    // set by setBeanClassName
    private String beanClassName;

    private final HashMap<String, BeanProperty> propertyMap = new HashMap<String, BeanProperty>();

    private boolean paintToImage = false;

    private double scale = 1;

    private FormulaField scaleFormula;

    private transient Component beanComponent;

    private transient Component beanReader;

    private transient Customizer customizer;

    // messages of bean property exceptions that were already logged
    private static StringList warnedMessages;

    static {
        defaultValues.put( 1304, new Double( 1.0 ) );
        warnedMessages = new StringList();
    }

    JavaBean( AbstractReportEngine<?> engine, Section section ) {
        super( 68, engine, section );
    }

    /**
     * Set the class name of the java bean
     *
     * @param beanClassName The name of the class
     * @throws ReportException ReportException
     */
    public void setBeanClassName( String beanClassName ) throws ReportException {
        switch( beanClassName ) {
            case "com.inet.beans.Gauge":
                // renamed Gauge
                beanClassName = "com.inet.beans.gauge.Gauge";
                break;
            case "com.inet.beans.Pdf417":
                // renamed Pdf417
                beanClassName = "com.inet.beans.pdf417.Pdf417";
                break;
            case "com.inet.beans.ZxingBarCodes":
                // renamed ZxingBarCodes
                beanClassName = "com.inet.beans.zxing.ZxingBarCodes";
                break;
            // no default
        }
        if( !beanClassName.equals( this.beanClassName ) ) {
            beanComponent = null;
            beanReader = null;
            customizer = null;
        }
        this.beanClassName = beanClassName;
        init();
    }

    public String getBeanClassName() {
        return beanClassName;
    }

    /**
     * Attempts to instantiate the customizer class associated with this bean's
     * BeanInfo instance. If the class is found, it will be instantiated.
     * <P>
     * If the class is not found, or there's an error attempting to instantiate
     * it, <code>null</code> will be returned.
     *
     * @return the customizer class or null
     */
    public Customizer getCustomizer() {
        if (customizer == null && beanComponent != null) {
            try {
                BeanDescriptor bd = Introspector.getBeanInfo( beanComponent.getClass() ).getBeanDescriptor();
                if( bd != null && bd.getCustomizerClass() != null ) {
                    customizer = (Customizer)bd.getCustomizerClass().newInstance();
                }
            } catch( Exception e ) {
                BaseUtils.error( "can't create customizer" );
            }
        }
        return customizer;
    }

    /**
     * Get the property descriptors from the java bean.
     *
     * @return the PropertyDescriptors
     * @throws ReportException a Exception when no PropertyDescriptors found
     */
    PropertyDescriptor[] getBeanPropertyDescriptors() throws ReportException {
        try {
            if( beanComponent != null ) {
                PropertyDescriptor[] descriptors = Introspector.getBeanInfo( beanComponent.getClass() )
                                                               .getPropertyDescriptors();
                if (descriptors == null) {
                    return new PropertyDescriptor[0];
                }
                return descriptors;
            }
            return new PropertyDescriptor[0];
        } catch( IntrospectionException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Get the property descriptors from the java bean but filter some property descriptors. The property descriptors
     * that do not support changes are filtered out and also that general properties from JComponent that make no sense.
     * such as: 'x','y', width', 'height', 'visible', 'toolTipText', 'doubleBuffered' are filtered out
     *
     * @return the PropertyDescriptors
     * @throws ReportException a Exception when no propertyDescriptors found
     */
    public PropertyDescriptor[] getBeanPropertyDescriptorsForGUI() throws ReportException {
        return filterDescriptors( getBeanPropertyDescriptors() );
    }

    /**
     * Filter property descriptors. The property descriptors that do not support changes are filtered out and also that
     * general properties from JComponent that make no sense. such as: 'x','y', width', 'height', 'visible'. 'toolTipText',
     * 'doubleBuffered' are filtered out
     *
     * @param descriptors descriptors to filter
     * @return filtered descriptors
     */
    private PropertyDescriptor[] filterDescriptors( PropertyDescriptor[] descriptors ) {
        // first step - define the number of PropertyDescriptors
        int countOfUnsupportedDescriptors = 0;

        boolean[] supportedDescriptors = new boolean[descriptors.length];
        for( int i = 0; i < descriptors.length; i++ ) {
            supportedDescriptors[i] = true;
            PropertyDescriptor descriptor = descriptors[i];
            if( descriptor != null ) {
                String name = descriptor.getName();
                if( "x".equals( name ) || "y".equals( name ) || "width".equals( name ) || "height".equals( name )
                    || "visible".equals( name ) || "toolTipText".equals( name ) || "doubleBuffered".equals( name ) ) {
                    countOfUnsupportedDescriptors++;
                    supportedDescriptors[i] = false;
                } else {
                    if( !isSupportedProperty( descriptor ) ) {
                        countOfUnsupportedDescriptors++;
                        supportedDescriptors[i] = false;
                    }
                }
            } else {
                countOfUnsupportedDescriptors++;
                supportedDescriptors[i] = false;
            }
        }

        // second step - create the return array of PropertyDescriptors
        PropertyDescriptor[] supportedPropertyDescriptors =
            new PropertyDescriptor[descriptors.length - countOfUnsupportedDescriptors];
        int internalIndex = 0;
        for( int i = 0; i < descriptors.length; i++ ) {
            if( supportedDescriptors[i] ) {
                supportedPropertyDescriptors[internalIndex++] = descriptors[i];
            }
        }

        return supportedPropertyDescriptors;
    }

    /**
     * Check if a property descriptor is supported or not
     *
     * @param descriptor to check
     * @return true if supported
     */
    private boolean isSupportedProperty( PropertyDescriptor descriptor ) {
        Class<?> type = descriptor.getPropertyType();
        if( type == null ) {
            return false;
        }

        // set only if we support the bean property
        for( int i = 0; i < supportedTypes.length; i++ ) {
            if( supportedTypes[i].equals( type ) ) {
                if( descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null ) {
                    return true;
                }
                return false;
            }
        }

        // else set only when we can set the property over a PropertyEditor.
        Class<?> editorClass = descriptor.getPropertyEditorClass();
        if( editorClass != null && PropertyEditor.class.isAssignableFrom( editorClass ) ) {
            return true;
        }
        return false;
    }

    /**
     * Get a PropertyDescriptor in the JavaBean by the name of a property.
     *
     * @param propertyName the name of the property
     * @return PropertyDescriptor
     * @throws ReportException a exception when a PropertyDescriptor an exception occurs by calling this method
     */
    PropertyDescriptor getBeanPropertyDescriptor( String propertyName ) throws ReportException {
        PropertyDescriptor[] descriptors = getBeanPropertyDescriptors();

        for( int i = 0; i < descriptors.length; i++ ) {
            PropertyDescriptor descriptor = descriptors[i];
            if( descriptor.getName().equals( propertyName ) ) {
                return descriptor;
            }
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownBeanProperty, propertyName,
                                                            beanClassName );
    }

    /**
     * Set the FormulaField of a property of the bean. If the JavaBean can not be created the formula is put in a
     * additional property called "formulas", so we do not lose any data.
     *
     * @param propertyName the name of the property
     * @param value the FormulaField for this property
     * @throws ReportException is thrown by setBeanProperty
     */
    public void setBeanProperty( String propertyName, FormulaField value ) throws ReportException {
        // The identity comparison with == only matches the constant instance itself. The error
        // bean has no real properties, so formulas are gathered in a Properties object under
        // "formulas" and survive a save.
        if( beanClassName == ErrorJavaBean.CLASS_NAME ) {
            Properties map = (Properties)getBeanPropertyValue( "formulas" );
            if( map == null ) {
                map = new Properties();
            }
            map.put( propertyName, value );
            setBeanProperty( "formulas", map );
            return;
        }
        BeanProperty property = propertyMap.get( propertyName );
        if( property == null ) {
            property = createProperty( propertyName, false );
        }
        // The old formula is detached before it is replaced, so that it no longer stays linked to
        // this element.
        FormulaField.detach( property.formula );
        property.formula = initPropertyFormula( value, 1302, "javaBeanFormula" );
    }

    /**
     * Set the value of a property of the bean. If the JavaBean can not be created the property is put in a additional
     * property called "properties", so we do not lose any data.
     *
     * @param propertyName the name of the property
     * @param value the value of the property
     * @throws ReportException is thrown by setBeanProperty
     */
    public void setBeanProperty( String propertyName, Object value ) throws ReportException {
        if( value == null ) {
            return;
        }
        // Names are compared by identity, so an equal string that is a different instance of
        // "properties" is also wrapped. Every value is folded into the "properties" map so that
        // nothing is lost while the bean class cannot be loaded.
        if( beanClassName == ErrorJavaBean.CLASS_NAME && propertyName != "properties" ) {
            Properties map = (Properties)getBeanPropertyValue( "properties" );
            if( map == null ) {
                map = new Properties();
            }
            map.put( propertyName, value );
            value = map;
            propertyName = "properties";
        }
        // A name such as "color.string" means the value is the editor text of the property
        // "color". This is the form writeBeanProperties uses for properties that have an editor.
        if( propertyName.endsWith( ".string" ) ) {
            String name = propertyName.substring( 0, propertyName.indexOf( ".string" ) );
            setStringProperty( name, value );
            return;
        }
        BeanProperty property = propertyMap.get( propertyName );
        if( property == null ) {
            property = createProperty( propertyName, false );
        }
        Class<?> valueType = value.getClass();
        Class<?> type = property.type;
        // The type is null when createProperty was never completed for this entry. Assigning
        // without a type is refused.
        if( type == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanCannotAssign, propertyName,
                                                                beanClassName );
        }
        // A String whose type differs from the property type is parsed through setStringValue. Any
        // other mismatch is passed on unchanged, and invoking the setter later may fail.
        if( type.equals( valueType ) ) {
            // set object value
            property.setValue( value );
        } else if( valueType.equals( String.class ) ) {
            // set string value
            property.setStringValue( (String)value );
        } else {
            // try to set it anyway
            property.setValue( value );
        }
    }

    /**
     * Method to set a property of the bean through a String value. Normally the type of the value to set is already known
     * (XML import). If the value is a String this method is invoked. For example setting a double value can be done with
     * String "2.5" or a double object 2.5.
     *
     * @param name the name of the property to set
     * @param value the value of the property to set
     * @throws ReportException is thrown by setBeanProperty
     */
    private void setStringProperty( String name, Object value ) throws ReportException {
        BeanProperty property = propertyMap.get( name );
        if( property == null ) {
            property = createProperty( name, false );
        }
        property.setStringValue( (String)value );
    }

    /**
     * Convert a String into a value of the given type. First try the PropertyEditor if one exists.
     *
     * @param value value as String representation
     * @param valueType the type to convert to
     * @param propertyEditor the propertyEditor for the value, maybe it is null
     * @return the Object if it could be converted
     * @throws ReportException if the object cannot be converted
     */
    static Object parseValue( String value, Class<?> valueType, PropertyEditor propertyEditor ) throws ReportException {
        // A failing editor is only logged, and the built-in conversions below are tried
        // afterwards.
        if( propertyEditor != null ) {
            try {
                propertyEditor.setAsText( value );
                return propertyEditor.getValue();
            } catch( Throwable t ) {
                BaseUtils.error( t );
            }
        }
        final String valueTypeName = valueType.getName();
        Object object = null;
        try {
            if( valueType.equals( Boolean.class ) || valueTypeName.equals( "boolean" ) ) {
                object = Boolean.valueOf( value );
            } else if( valueType.equals( Byte.class ) || valueTypeName.equals( "byte" ) ) {
                object = Byte.valueOf( value );
            } else if( valueType.equals( Character.class ) || valueTypeName.equals( "char" ) ) {
                // An empty string becomes the NUL character.
                object = new Character( value.length() > 0 ? value.charAt( 0 ) : '\0' );
            } else if( valueType.equals( Short.class ) || valueTypeName.equals( "short" ) ) {
                object = Short.valueOf( value );
            } else if( valueType.equals( Integer.class ) || valueTypeName.equals( "int" ) ) {
                object = Integer.valueOf( value );
            } else if( valueType.equals( Long.class ) || valueTypeName.equals( "long" ) ) {
                object = Long.valueOf( value );
            } else if( valueType.equals( Float.class ) || valueTypeName.equals( "float" ) ) {
                object = Float.valueOf( value );
            } else if( valueType.equals( Double.class ) || valueTypeName.equals( "double" ) ) {
                object = Double.valueOf( value );
            } else if( valueType.equals( String.class ) ) {
                object = value;
            } else if( valueType.equals( BigInteger.class ) ) {
                object = new BigInteger( value );
            } else if( valueType.equals( BigDecimal.class ) ) {
                object = new BigDecimal( value );
            } else if( valueType.equals( URL.class ) ) {
                object = new URL( value );
            } else if( valueType.equals( Color.class ) ) {
                // Colors are stored as a signed int ARGB value, the format formatValue writes with
                // getRGB, so the alpha channel is kept.
                int rgb = Integer.valueOf( value ).intValue();
                object = new Color( rgb, true );
            } else if( valueType.equals( Date.class ) ) {
                // Dates must match the fixed US pattern that formatValue uses, otherwise the
                // conversion fails.
                synchronized( dateFormat ) {
                    object = dateFormat.parse( value );
                }
            } else if( valueType.equals( java.sql.Date.class ) ) {
                Date parsed;
                synchronized( dateFormat ) {
                    parsed = dateFormat.parse( value );
                }
                object = new java.sql.Date( parsed.getTime() );
            } else if( valueType.equals( Time.class ) ) {
                synchronized( dateFormat ) {
                    object = new Time( dateFormat.parse( value ).getTime() );
                }
            } else if( valueType.equals( Timestamp.class ) ) {
                synchronized( dateFormat ) {
                    object = new Timestamp( dateFormat.parse( value ).getTime() );
                }
            } else if( valueType.equals( Properties.class ) ) {
                // Properties values are not parsed, so the text is dropped and an empty map is
                // returned.
                object = new Properties();
            } else {
                throw new Exception( "Cannot convert from string" );
            }
        } catch( Exception e ) {
            Object[] args = { value, valueType.getName() };
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.BeanCannotConvert, args );
        }

        return object;
    }

    /**
     * Get the formula of a property by propertyName, so that the value represents the value of the formula
     *
     * @param propertyName the name of the property
     * @return the formula field or null
     * @throws ReportException is never thrown
     */
    public FormulaField getBeanPropertyFormula( String propertyName ) throws ReportException {
        BeanProperty property = propertyMap.get( propertyName );
        if( property == null ) {
            return null;
        }
        return PropertyConstants.setPropertyDefault( property.formula, property.value, ValueTypeMapper.getValueType( property.type ) );
    }

    /**
     * Get the value of a property by propertyName
     *
     * @param propertyName the property name
     * @return value object of the property
     * @throws ReportException is thrown if no PropertyDescriptor exists for this 'propertyName'
     */
    public Object getBeanPropertyValue( String propertyName ) throws ReportException {
        BeanProperty property = propertyMap.get( propertyName );
        if( property == null ) {
            PropertyDescriptor descriptor = getBeanPropertyDescriptor( propertyName );
            try {
                return descriptor.getReadMethod().invoke( beanReader, (Object[])null );
            } catch( Exception e ) {
                BaseUtils.error( e );
            }
            return null;
        }
        return property.getValue();
    }

    /**
     * Set all bean property values to the bean.
     *
     * @param scaleFactor the scale factor for the bean size.
     * @throws ReportException ReportException
     */
    private void applyBeanValues( double scaleFactor ) throws ReportException {
        init();

        // sizes are in twips, 15 twips per pixel
        beanComponent.setSize( (int)( getWidth() / 15 / scaleFactor ), (int)( getHeight() / 15 / scaleFactor ) );
        FontMetrics fontMetrics;
        if( Beans.isDesignTime() ) {
            fontMetrics = getDesignFontMetrics( engine );
        } else {
            fontMetrics = getFontMetrics( engine );
        }
        Font font = fontMetrics.getFont();
        boolean underscore = isUnderline( engine );
        boolean strikethrough = isStrikethrough( engine );
        if( underscore || strikethrough ) {
            Map map = font.getAttributes();
            if( underscore ) {
                map.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
            }
            if( strikethrough ) {
                map.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            }
            font = new Font( map );
        }

        if( !"net.sourceforge.jeuclid.swing.JMathComponent".equals( beanClassName ) ) {
            // the font is not set for JMathComponent
            beanComponent.setFont( font );
        }
        int color = getFontColor( engine );
        if( color != -1 ) {
            beanComponent.setForeground( ColorUtils.toJavaColor( color ) );
        } else {
            beanComponent.setForeground( new Color( 0xFFFFFFFF ) );
        }

        color = com.inet.report.renderer.RendererUtils.getBackgroundColor( this );
        if( color != -1 ) {
            beanComponent.setBackground( ColorUtils.toJavaColor( color ) );
        } else {
            beanComponent.setBackground( new Color( 0xFFFFFFFF ) );
        }

        beanComponent.setLocale( engine.locale );

        Iterator<BeanProperty> it = propertyMap.values().iterator();
        Object[] parameters = new Object[1];
        while( it.hasNext() ) {
            BeanProperty property = it.next();
            try {
                FormulaField formula = property.formula;

                // In design mode only formulas with evaluate time 0 are evaluated. Other formulas
                // depend on data that is not available yet, so the stored value is used instead.
                if( formula != null && ( !Beans.isDesignTime() || formula.getEvaluateTime() == 0 ) ) {
                    Object value = FormulaFormatter.evaluate( formula, property.getValue(), null );
                    if( value == null ) {
                        parameters[0] = null;
                    } else {
                        // Formula results come back as Number or String values and must be
                        // converted to the exact parameter type of the setter.
                        parameters[0] = convertValue( property.type, value);
                    }
                    // A String result for a property of another type is converted with the editor.
                    // Without an editor the String is passed as it is, and the setter call may
                    // fail.
                    if( parameters[0] instanceof String && property.type != String.class ) {
                        PropertyEditor editor = property.editor;
                        if( editor != null ) {
                            editor.setAsText( (String)parameters[0] );
                            parameters[0] = editor.getValue();
                        }
                    }
                } else {
                    parameters[0] = property.getValue();
                }

                // Calls to setters of the same bean class are serialized across elements, because
                // bean classes may share static state.
                synchronized( beanComponent.getClass() ) {
                    property.writeMethod.invoke( beanComponent, parameters );
                }
            } catch( InvocationTargetException e ) {
                if( BaseUtils.isWarning() ) {
                    String idString = beanClassName + property.name + e.getTargetException().getMessage();
                    if( !warnedMessages.contains( idString ) ) {
                        warnedMessages.addElement( idString );

                        StringBuilder parameterString = new StringBuilder();
                        parameterString.append( '(' );
                        for( int i = 0; i < parameters.length; i++ ) {
                            if( i != 0 ) {
                                parameterString.append( ',' );
                            }
                            parameterString.append( parameters[i] );
                        }
                        parameterString.append( ')' );
                        String parameterStr = parameterString.toString();
                        parameterString.setLength( 0 );
                        parameterString.append( "Exception occurred setting java bean property " );
                        parameterString.append( beanClassName );
                        parameterString.append( '.' );
                        parameterString.append( property.name );
                        parameterString.append( parameterStr );
                        parameterString.append( ':' );
                        parameterString.append( ' ' );
                        parameterString.append( e.getTargetException() );
                        BaseUtils.warning( parameterString.toString() );

                        BaseUtils.warning( e.getTargetException() );
                        BaseUtils.warning( "Please note that this exception will not be written to the log for this bean property if occurring again." );
                    }
                }
            } catch( Throwable e ) {
                if (BaseUtils.isError()) {
                    BaseUtils.error( "Error on setting:" + property.name );
                    BaseUtils.error( e );
                }
            }
        }
    }

    /**
     * A Color comes from an int RGB formula value, and a char takes the first character of a
     * String, or a space when the String is empty. A BigInteger goes through longValue, so any
     * fraction is dropped. A BigDecimal is built from a double, so the binary error is kept, for
     * example 0.1 becomes 0.1000000000000000055...
     */
    private Object convertValue( Class<?> type, Object value ) throws Throwable {
        Object copy = value;
        if( type.equals( Color.class ) ) {
            copy = ColorUtils.toJavaColor( ((Number)value).intValue() );
        } else if( type.equals( byte.class ) || type.equals( Byte.class ) ) {
            copy = new Byte( ((Number)value).byteValue() );
        } else if( type.equals( short.class ) || type.equals( Short.class ) ) {
            copy = new Short( ((Number)value).shortValue() );
        } else if( type.equals( int.class ) || type.equals( Integer.class ) ) {
            copy = new Integer( ((Number)value).intValue() );
        } else if( type.equals( long.class ) || type.equals( Long.class ) ) {
            copy = new Long( ((Number)value).longValue() );
        } else if( type.equals( float.class ) || type.equals( Float.class ) ) {
            copy = new Float( ((Number)value).floatValue() );
        } else if( type.equals( double.class ) || type.equals( Double.class ) ) {
            copy = new Double( ((Number)value).doubleValue() );
        } else if( type.equals( BigInteger.class ) ) {
            copy = new BigInteger( ((Number)value).longValue() + "" );
        } else if( type.equals( BigDecimal.class ) ) {
            copy = new BigDecimal( ((Number)value).doubleValue() );
        } else if( type.equals( char.class ) || type.equals( Character.class ) ) {
            char c = ' ';
            String temp = (String)value;
            if( temp.length() > 0 ) {
                c = temp.charAt( 0 );
            }
            copy = new Character( c );
        } else if( type.equals( URL.class ) ) {
            copy = new URL( (String)value );
        }
        return copy;
    }

    private void fillBackground( Graphics2D g2d ) {
        // Background
        int color = com.inet.report.renderer.RendererUtils.getBackgroundColor( this );
        if( color != -1 ) {
            Color backcolor = ColorUtils.toJavaColor( color );
            boolean restoreColor = false;
            Color prev = g2d.getColor();
            // The previous color is restored only if it was changed, so callers keep their current
            // paint color.
            if( !backcolor.equals( prev ) ) {
                restoreColor = true;
                g2d.setColor( backcolor );
            }
            g2d.fillRect( 0, 0, beanComponent.getWidth(), beanComponent.getHeight() );
            if( restoreColor ) {
                g2d.setColor( prev );
            }
        }
    }

    /**
     * Method to paint the bean to an image instead of directly to the graphics.
     *
     * @param graphics the target graphics
     * @param scale the scale
     */
    private void paintToGraphics( GraphicsBase graphics, double scale ) {
        int w = getWidth() / 15;
        int h = getHeight() / 15;
        Image beanImage = com.inet.report.util.ImageUtils.createImage( w, h );

        Graphics2D g2d = (Graphics2D)beanImage.getGraphics();
        g2d.scale( scale, scale );
        g2d.setColor( Color.BLACK );

        fillBackground( g2d );
        paintBeanComponent( g2d );
        g2d.dispose();

        Rectangle rect = beanComponent.getBounds();
        if( graphics.isSupportLocalCoordinates() ) {
            graphics.setDeviceClip( rect );
            // The observer returns true so that the image keeps being updated while it loads
            // asynchronously.
            graphics.drawImage( beanImage, 0, 0, new AlwaysUpdateObserver() );
        } else {
            // Without local coordinates the image is placed at the absolute element position:
            // twips plus engine origin and offset, divided by 15.
            rect.x = ( getX() + engine.getOriginX() + engine.getOffsetX() ) / 15;
            rect.y = ( getY() + engine.getOriginY() + engine.getOffsetY() ) / 15;
            graphics.setDeviceClip( rect );
            graphics.drawImage( beanImage, rect.x, rect.y, new AlwaysUpdateObserver() );
        }
    }

    /**
     * Create a IDataHandlerFactory. It is used by IDataHandlerSupport which is a interface for Beans and Applets and
     * Components.
     *
     * @return the IDataHandlerFactory
     * @see IDataHandlerSupport
     */
    private IDataHandlerFactory createDataHandlerFactory() {
        return new IDataHandlerFactory() {

            private Map<String, Field> fieldsMap;

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getFieldValue( String name ) {
                return JavaBean.this.engine.getDataEngine().getCurrentFieldValue( name );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Map<String, Field> getFieldsMap() {
                if (fieldsMap == null) {
                    fieldsMap = new HashMap<>();
                    for( int i = 0; i < JavaBean.this.engine.getFields().getDatabaseFieldsCount(); i++ ) {
                        try {
                            DatabaseField field = JavaBean.this.engine.getFields().getDatabaseField( i );
                            fieldsMap.put( field.getName(), field );
                        } catch( ReportException e ) {
                            // do no block all other fields when one can not be created
                        }
                    }
                    for( int i = 0; i < JavaBean.this.engine.getFields().getFormulaFieldsCount(); i++ ) {
                        try {
                            FormulaField field = JavaBean.this.engine.getFields().getFormulaField( i );
                            fieldsMap.put( field.getName(), field );
                        } catch( ReportException e ) {
                            // do no block all other fields when one can not be created
                        }
                    }
                }
                return fieldsMap;
            }

        };
    }

    /**
     * Paints the bean component.
     *
     * @param graphics Graphics2D to paint to.
     */
    private void paintBeanComponent( Graphics2D graphics ) {
        if( beanComponent instanceof JComponent ) {
            // we need to turn off the double buffering flag here because either the component was created
            // in this thread or the application is handling the doublebuffering
            ((JComponent)beanComponent).setDoubleBuffered( false );
        }
        beanComponent.paint( graphics );
    }

    /**
     * Method to draw the content of the bean.
     *
     * @param graphics graphics to draw the bean
     */
    void drawBean( Graphics2D graphics ) {
        double paintScale = getPaintScale();

        try {
            applyBeanValues( paintScale );
        } catch( ReportException e ) {
            BaseUtils.warning( "JavaBean error while setting bean values: " + e.getMessage() );
        }
        if( beanComponent == null ) {
            return;
        }

        if( isPaintToImage() && graphics instanceof GraphicsBase ) {
            paintToGraphics( (GraphicsBase)graphics, paintScale );
        } else {
            if( graphics instanceof GraphicsBase ) {
                GraphicsBase graphicsBase = (GraphicsBase)graphics;
                AffineTransform transform =
                    AffineTransform.getTranslateInstance( ( x + engine.getOriginX() + engine.getOffsetX() ) / 15,
                                                          ( y + engine.getOriginY() + engine.getOffsetY() ) / 15 );
                transform.scale( paintScale, paintScale );
                Shape clipShape = beanComponent.getBounds();
                if( graphicsBase.isSupportLocalCoordinates() ) {
                    // Scaling is skipped when the factor is practically 1, to avoid a needless
                    // transform.
                    if( Math.abs( paintScale - 1 ) > 0.0001 ) {
                        graphicsBase.scale( paintScale, paintScale );
                    }
                } else {
                    clipShape = transform.createTransformedShape( clipShape );
                    graphicsBase.transform( transform );
                }

                graphicsBase.setDeviceClip( clipShape );
            } else {
                graphics.scale( paintScale, paintScale );
            }

            fillBackground( graphics );
            paintBeanComponent( graphics );
            // The passed graphics is disposed here, so callers must pass a copy they do not need
            // anymore.
            graphics.dispose();
        }
    }

    /**
     * Links a formula to this bean. Formulas with the bean formula prefix are set as bean property formulas.
     */
    @Override
    void linkFormula( FormulaField formula ) {
        String name = formula.getName();
        // Formulas named with the prefix, for example "jbf_color", become the formula of the
        // property "color". A name that is only the prefix is ignored.
        if( name != null && name.startsWith( beanFormulaPrefix ) ) {
            String propertyName = name.substring( beanFormulaPrefix.length(), name.length() );
            if( propertyName.length() > 0 ) {
                try {
                    setBeanProperty( propertyName, formula );
                } catch( ReportException e ) {
                    engine.handleError( e );
                }
            }
        } else {
            // Property id 1304 is the scale. The scale formula is also passed to the super class
            // link handling.
            if( formula.propertyId == 1304 ) {
                setScaleFormula( formula );
            }
            super.linkFormula( formula );
        }
    }

    private void writeGeneralProperties( PrintWriter pw, int indentLevel ) {
        String indent = BaseUtils.getIndent( indentLevel );
        int level = indentLevel + 1;
        StringBuilder pb = new StringBuilder();
        // The scale is written only when it differs from the default 1.0 registered for id 1304.
        if( !defaultValues.isDefault( 1304, scale ) ) {
            XmlWriteUtil.appendElement( pb, level, XmlAttributeType.Scale.name(), String.valueOf( scale ) );
        }
        if( scaleFormula != null ) {
            scaleFormula.writeXml( pb, level, "scale" );
        }
        pw.print( indent );
        pw.print( '<' );
        pw.print( "GeneralJavaBeanProperties" );
        pw.print( ">\n" );
        pw.print( pb.toString() );
        pw.print( indent );
        pw.print( '<' );
        pw.print( "/" );
        pw.print( "GeneralJavaBeanProperties" );
        pw.print( ">\n" );
    }

    /**
     * Method to write the all properties of this java bean to XML. It compares the current bean property value with the
     * default value of the this property value, to get a real difference. If they are equal the property will be not
     * saved.
     *
     * @param pw the PrintWriter
     * @param indentLevel the indent level
     */
    private void writeBeanProperties( PrintWriter pw, int indentLevel ) {
        PropertyDescriptor[] descriptors;
        try {
            descriptors = getBeanPropertyDescriptors();
        } catch( Exception e ) {
            BaseUtils.error( e );
            return;
        }

        StringBuilder pb = new StringBuilder();
        if( beanClassName != ErrorJavaBean.CLASS_NAME ) {
            for( int i = 0; i < descriptors.length; i++ ) {
                String propertyName = descriptors[i].getName();

                BeanProperty property = propertyMap.get( propertyName );
                if( property != null ) {
                    // The sentinel "this" never equals a property value. If the default cannot be
                    // read, the value is therefore written anyway.
                    Object defaultValue = this;
                    try {
                        defaultValue = property.readMethod.invoke( beanReader, (Object[])null );
                    } catch( Exception e ) {
                        BaseUtils.error( e );
                    }
                    // Values that have an editor are always written, without comparing them to the
                    // default.
                    if( property.getEditor() != null ) {
                        // property has an editor, then the value is stored as string
                        appendProperty( indentLevel, pb, XmlAttributeType.BeanProperty, propertyName + ".string",
                                        property.getStringRepresentation() );
                    } else {
                        // property has no editor, then the value is stored directly over toString() method

                        // save only if there is a difference between the orig property and the new property
                        try {
                            // The formula context can be missing, which throws a
                            // NullPointerException. In that case the plain value helper is used
                            // for the comparison instead.
                            if( engine.getFormulaContext().getValueComparator().compare( defaultValue, property.getValue() ) != 0 ) {
                                appendProperty( indentLevel, pb, XmlAttributeType.BeanProperty, propertyName,
                                                property.getStringRepresentation() );
                            }
                        } catch( NullPointerException e ) {
                            if( FormulaValueHelper.compareValues( defaultValue, property.getValue() ) != 0 ) {
                                appendProperty( indentLevel, pb, XmlAttributeType.BeanProperty, propertyName,
                                                property.getStringRepresentation() );
                            }
                        }
                    }
                    if( property.formula != null ) {
                        // The formula is renamed with the prefix so that linkFormula can map it
                        // back to the property when loading.
                        property.formula.name = beanFormulaPrefix + propertyName;
                        property.formula.writeXml( pb, indentLevel + 1, "javaBeanFormula" );
                    }
                }
            }
        } else {
            try {
                // workaround for error java beans
                Properties properties = (Properties)( (Properties)getBeanPropertyValue( "properties" ) ).clone();
                properties.remove( "ErrorJavaBean.originalClassName" );
                String[] list = properties.keySet().toArray( new String[properties.size()] );
                for( int i = 0; i < list.length; i++ ) {
                    appendProperty( indentLevel, pb, XmlAttributeType.BeanProperty, list[i],
                                    properties.getProperty( list[i] ) );
                }
                Properties formulas = (Properties)getBeanPropertyValue( "formulas" );
                if( formulas != null ) {
                    list = formulas.keySet().toArray( new String[formulas.size()] );
                    for( int i = 0; i < list.length; i++ ) {
                        String key = list[i];
                        FormulaField formula = (FormulaField)formulas.get( key );
                        formula.name = beanFormulaPrefix + key;
                        formula.writeXml( pb, indentLevel + 1, "javaBeanFormula" );
                    }
                }
            } catch( ReportException e ) {
                // ignored
            }
        }

        if( pb.length() > 0 ) {
            String indent = BaseUtils.getIndent( indentLevel );
            pw.print( indent );
            pw.print( "<" );
            pw.print( "JavaBeanProperties" );
            pw.print( ">\n" );
            pw.print( pb.toString() );
            pw.print( indent );
            pw.print( "</" );
            pw.print( "JavaBeanProperties" );
            pw.print( ">\n" );
        }
    }

    /**
     * Method to write a property to XML.
     *
     * @param indentLevel the indent level
     * @param pb the StringBuilder
     * @param name the XML element name
     * @param propertyName name of the property
     * @param propertyValue value of the property
     */
    private void appendProperty( int indentLevel, StringBuilder pb, XmlAttributeType name, String propertyName, String propertyValue ) {
        pb.append( BaseUtils.getIndent( indentLevel + 1 ) ).append( "<" ).append( name.name() ).append( XmlWriteUtil.createAttribute( "name",
                                                                                                               propertyName ) ).append( XmlWriteUtil.createAttribute( "value",
                                                                                                                                          propertyValue ) ).append( "/" ).append( ">\n" );
    }

    /**
     * Convert a value to String
     *
     * @param value value to convert
     * @param propertyEditor the propertyEditor for the value, maybe it is null
     * @return a text representation
     */
    static String formatValue( Object value, PropertyEditor propertyEditor ) {
        if( propertyEditor != null ) {
            try {
                propertyEditor.setValue( value );
                return propertyEditor.getAsText();
            } catch( Throwable t ) {
                // if Property cannot be formatted writing the Value default is the toString() method.
                BaseUtils.error( t );
            }
        }
        // Colors and dates are written in the forms parseValue reads back: the ARGB int and the
        // fixed date pattern.
        if( value instanceof Color ) {
            return String.valueOf( ( (Color)value ).getRGB() );
        }
        if (value instanceof Date) {
            synchronized( dateFormat ) {
                return dateFormat.format((Date)value);
            }
        }
        return String.valueOf( value );
    }

    /**
     * Check if a bean exists and if it can be loaded.
     *
     * @param beanClassName the class to check
     * @throws ReportException Different errors when bean can not be created.
     */
    public static void checkBean( String beanClassName ) throws ReportException {
        try {
            Class<?> classRepresentation = LoaderUtils.classForName( beanClassName, JavaBean.class );
            Component bean = (Component)classRepresentation.newInstance();
            if( bean == null) {
                // never happen, just to hide warning
            }
        } catch( ClassNotFoundException ex ) {
            Object[] args = new Object[] { beanClassName, ex };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNotFound, args );
        } catch( InstantiationException ex ) {
            Object[] args = new Object[] { beanClassName, ex };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNotValidBean, args );
        } catch( IllegalAccessException ex ) {
            Object[] args = new Object[] { beanClassName, ex };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNoPublicConstr, args );
        } catch( ClassCastException ex ) {
            Object[] args = new Object[] { beanClassName, ex };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNotComponent, args );
        } catch( LinkageError ex ) {
            Object[] args = new Object[] { beanClassName, ex };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNotLoaded, args );
        } catch( HeadlessException ex ) {
            Object[] args = new Object[] { beanClassName };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNotLightweight, args );
        }
        // This is the same heavyweight check as in init. It runs only after a test instance was
        // created successfully.
        int firstSeparator = beanClassName.lastIndexOf( '.' );
        if( firstSeparator == 8 && "java.awt".equals( beanClassName.substring( 0, firstSeparator ) ) ) {
            Object[] args = new Object[] { beanClassName };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNotLightweight, args );
        }
    }

    /**
     * Creates the bean instances and initializes the methods of the known properties.
     *
     * @throws ReportException ReportException
     */
    private void init() throws ReportException {
        // The bean is created only once per class name: later calls return at once while
        // beanComponent is set, and setBeanClassName drops it when the name changes.
        // Two instances are made. beanComponent is painted and receives the stored values, while
        // beanReader is never written, so its getters still return the bean's own defaults for
        // comparison and reading.
        if( beanComponent == null && beanClassName != null ) {
                try {
                    Class<?> classRepresentation = LoaderUtils.classForName( beanClassName, this );
                    beanComponent = (Component)( classRepresentation.newInstance() );
                    beanReader = (Component)( classRepresentation.newInstance() );
                    if( beanComponent instanceof IDataHandlerSupport ) {
                        ( (IDataHandlerSupport)beanComponent ).setDataHandlerFactory( createDataHandlerFactory() );
                    }
                } catch( ClassNotFoundException ex ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.BeanNotFound,
                                                                                 beanClassName, ex );
                } catch( InstantiationException ex ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.BeanNotValidBean,
                                                                                 beanClassName, ex );
                } catch( IllegalAccessException ex ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.BeanNoPublicConstr,
                                                                                 beanClassName, ex );
                } catch( ClassCastException ex ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.BeanNotComponent,
                                                                                 beanClassName, ex );
                } catch( LinkageError ex ) {
                    throw ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.BeanNotLoaded,
                                                                                 beanClassName, ex );
                }
                // Here firstSeparator is the last dot, so it equals 8 only for a class directly in
                // the package "java.awt". Such heavyweight AWT classes are rejected even though
                // they could be instantiated.
                int firstSeparator = beanClassName.lastIndexOf( '.' );
                if( firstSeparator == 8 && "java.awt".equals( beanClassName.substring( 0, firstSeparator ) ) ) {
                    Object[] args = new Object[] { beanClassName };
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNotLightweight, args );
                }
            // initialize methods of the bean
            Iterator<BeanProperty> it = propertyMap.values().iterator();
            while( it.hasNext() ) {
                BeanProperty property = it.next();
                // Properties may have been stored before the bean existed, so their read and write
                // methods are resolved again here. This throws if the bean class no longer has one
                // of the stored property names.
                PropertyDescriptor descriptor = getBeanPropertyDescriptor( property.name );
                property.readMethod = descriptor.getReadMethod();
                property.writeMethod = descriptor.getWriteMethod();
                try {
                    property.editorClass = descriptor.getPropertyEditorClass();
                } catch( Throwable t ) {
                    // if a PropertyEditor cannot be loaded writing the property value is the toString() method
                    BaseUtils.error( t );
                }
            }
        }
    }

    /**
     * Method to handle the applyProperties call from the customizer which manage the values of the property of a
     * JavaBean. This method fires a 'applyProperties' changeEvent, then calls a getter of each property of the JavaBean.
     *
     * @throws ReportException ReportException
     * @see #applyBeanValues(double)
     */
    public void applyProperties() throws ReportException {
        if( getCustomizer() != null ) {
            if( customizer instanceof JComponent ) {
                ( (JComponent)customizer ).firePropertyChange( APPLY_PROPERTIES, false, true );
            }
            PropertyDescriptor[] descriptors = getBeanPropertyDescriptors();
            for( PropertyDescriptor descriptor : descriptors ) {
                // Every property with a getter and a setter is read back from the painted
                // component, so that the values the customizer set are stored.
                if( descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null ) {
                    createProperty( descriptor.getName(), true );
                }
            }
        }
    }

    /**
     * Creates a new Property object. It loads the read and write method and the class of the
     * propertyEditor. It also loads the current property value from the internal beanInstance.
     *
     * @param propertyName the name of the property
     * @param readFromComponent if true the property state is read from the beanComponent, if false from the beanReader.
     *            The beanComponent is the visual version, the beanReader is just used to create new ones for reading.
     * @return the BeanProperty that was created.
     * @throws ReportException if the Property could not be created.
     */
    private final BeanProperty createProperty( String propertyName, boolean readFromComponent ) throws ReportException {
        PropertyDescriptor descriptor = getBeanPropertyDescriptor( propertyName );

        BeanProperty property = new BeanProperty();
        property.readMethod = descriptor.getReadMethod();
        property.writeMethod = descriptor.getWriteMethod();
        if( property.readMethod != null && property.writeMethod != null ) {
            property.type = descriptor.getPropertyType();
            try {
                property.editorClass = descriptor.getPropertyEditorClass();
            } catch( Throwable t ) {
                // if a PropertyEditor cannot be loaded writing the property value is the toString() method
                BaseUtils.error( t );
            }
            try {
                // Reading from the component takes over customizer changes, while reading from the
                // reader takes the bean defaults.
                property.setValue( property.readMethod.invoke( readFromComponent ? beanComponent : beanReader,
                                                               (Object[])null ) );
            } catch( Exception e ) {
                BaseUtils.error( e );
            }
            property.name = propertyName;

            // Only properties that have both a getter and a setter are stored, otherwise an
            // exception is thrown.
            propertyMap.put( propertyName, property );
        } else {
            Object[] args = new Object[] { propertyName };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BeanNoRWMethod, args );
        }
        return property;
    }

    /**
     * Property of a JavaBean. Contains all relevant information: set/get methods, value,stringValue and other.
     */
    private static final class BeanProperty implements Serializable {

        /**
         * Name of the property as in the getter, the setter is setMyProperty, the getter getMyProperty
         */
        String name;

        /**
         * Value of the property.
         */
        transient Object value;

        /**
         * Value of the property as string.
         */
        String stringValue;

        /**
         * Type of the property value.
         */
        Class<?> type;

        /**
         * Formula for the property value
         */
        FormulaField formula;

        /**
         * Getter method.
         */
        transient Method readMethod;

        /**
         * Setter method.
         */
        transient Method writeMethod;

        /**
         * Class of the PropertyEditor.
         */
        Class<?> editorClass;

        /**
         * PropertyEditor
         */
        transient PropertyEditor editor;

        /**
         * Returns the value of the property.
         */
        Object getValue() {
            if( value != null ) {
                return value;
            }

            if( stringValue != null ) {
                // recreate the object if possible.
                try {
                    // The value is parsed lazily and cached. On a parse failure null is returned,
                    // and parsing is tried again on the next call.
                    value = parseValue( stringValue, type, getEditor() );
                } catch( ReportException e ) {
                    // can't create value don't know what to do!
                    return null;
                }
                return value;
            }
            return null;
        }

        /**
         * Returns the value of the property as string.
         */
        String getStringRepresentation() {
            if( stringValue != null ) {
                return stringValue;
            }

            if( value != null ) {
                // recreate the string if possible.
                stringValue = formatValue( value, getEditor() );
                return stringValue;
            }
            return null;
        }

        /**
         * Set the value of the property.
         *
         * @param value value of the property.
         */
        void setValue( Object value ) {
            // Both representations are updated together so that saving writes the matching text.
            this.value = value;
            stringValue = formatValue( value, getEditor() );
        }

        /**
         * Set the value of the property as string.
         *
         * @param value value of the property.
         */
        void setStringValue( String value ) {
            this.stringValue = value;
            try {
                // If parsing fails the old value stays, which can differ from the new string.
                this.value = parseValue( value, type, getEditor() );
            } catch( ReportException e ) {
                // Just the string representation is stored.
            }
        }

        /**
         * Creates the PropertyEditor if this is necessary.
         *
         * @return propertyEditor
         */
        PropertyEditor getEditor() {
            if( editor != null ) {
                return editor;
            }
            if( editorClass != null ) {
                try {
                    // A newly created editor is cached. If the editor cannot be created, null is
                    // returned each time and creation is tried again.
                    editor = (PropertyEditor)editorClass.newInstance();
                } catch( InstantiationException e ) {
                    // can't create editor don't know what to do!
                    return null;
                } catch( IllegalAccessException e ) {
                    // can't create editor don't know what to do!
                    return null;
                }
                return editor;
            }
            return null;
        }
    }

    /**
     * An image observer that always requests further updates.
     */
    class AlwaysUpdateObserver implements ImageObserver {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean imageUpdate( Image image, int infoflags, int x, int y, int width, int height ) {
            return true;
        }
    }

    /**
     * Returns if the bean should be painted to an image. This can be necessary when some swing effects don't show up.
     *
     * @return true if should be painted to an image, false otherwise.
     */
    public boolean isPaintToImage() {
        return paintToImage;
    }

    /**
     * Sets if the bean should be painted to an image. This can be necessary when some swing effects don't show up.
     *
     * @param paintToImage true if should be painted to an image, false otherwise.
     */
    public void setPaintToImage( boolean paintToImage ) {
        this.paintToImage = paintToImage;
    }

    /**
     * Returns the underlying component for the JavaBean.
     *
     * @return a AWT Component, or null.
     */
    public Component getBeanComponent() {
        try {
            applyBeanValues(getPaintScale());
        } catch( ReportException e ) {
            BaseUtils.warning( e );
        }
        return beanComponent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> tableFormulas = super.getPropertyFormulas();
        // The scale formula is added even when it is null.
        tableFormulas.add( getScaleFormula() );

        Iterator<BeanProperty> it = propertyMap.values().iterator();
        while( it.hasNext() ) {
            BeanProperty property = it.next();
            if( property.formula != null ) {
                tableFormulas.add( PropertyConstants.setPropertyDefault( property.formula, property.value,
                                                                         ValueTypeMapper.getValueType( property.type ) ) );
            }
        }
        return tableFormulas;
    }

    /**
     * Sets the scale factor of the bean.
     *
     * @param scale the value to use for scaling - must be greater than zero.
     * @throws IllegalArgumentException if value of parameter 'scale' is lower than or equal to zero.
     */
    public void setScale( double scale ) throws IllegalArgumentException {
        if (scale <= 0) {
            throw new IllegalArgumentException( "The scale factor has to be greater than zero." );
        }
        this.scale = scale;
    }

    /**
     * Returns the scale factor set for the bean.
     *
     * @return the scale factor
     */
    public double getScale() {
        return scale;
    }

    /**
     * Set the FormulaField for the scale property. This property will not be inherited to the viewer.
     *
     * @param scaleFormula the scaleFormula to set
     */
    public void setScaleFormula(FormulaField scaleFormula) {
        FormulaField.detach(this.scaleFormula);
        this.scaleFormula = initPropertyFormula(scaleFormula, 1304, "scale");
    }

    /**
     * Returns the FormulaField for the scale property.
     *
     * @return the scale formula or null
     */
    public FormulaField getScaleFormula() {
        return scaleFormula;
    }

    /**
     * Sets the property with the given id from its string value.
     */
    void applyStringAttribute( int tag, String value ) {
        switch( tag ) {
            case 1304:
                scale = Double.parseDouble( value );
                break;
            default:
                break;
        }
    }

    /**
     * Sets the formula of the property with the given id.
     */
    void applyFormulaAttribute( int tag, FormulaField formulaField ) {
        switch( tag ) {
            case 1304:
                setScaleFormula( formulaField );
                break;
            default:
                break;
        }
    }

    /**
     * Returns the scale factor of the picture. Whereas {@link #getScale()} returns the scale set by the user, this method
     * also evaluates a scale formula.
     * 
     * @return the scale factor.
     */
    private final double getPaintScale() {
        double paintScale = FormulaFormatter.evaluateNumber( scaleFormula, scale, null );
        if( paintScale <= 0.001 ) {
            // Results of 0.001 or less, including zero and negative values, would make the
            // divisions in applyBeanValues explode. Such a scale falls back to 1.
            paintScale = 1;
        }
        return paintScale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void saveXML( PrintWriter pw, int indentLevel ) {
        try {
            init();
        } catch( ReportException e ) {
            BaseUtils.warning( "JavaBean error while saving bean values: " + e.getMessage() );
        }
        String indent = BaseUtils.getIndent( indentLevel );
        String className = beanClassName;
        // For a bean that failed to load, the original class name is written back. The report then
        // still refers to the real bean.
        if( beanClassName == ErrorJavaBean.CLASS_NAME ) {
            try {
                className = ( (Properties)getBeanPropertyValue( "properties" ) )
                                                                               .getProperty( "ErrorJavaBean.originalClassName" );
            } catch( ReportException e ) {
                // ignored
            }
        }
        pw.print( new StringBuilder().append( indent ).append( "<" ).append( "Element" )
                  .append( XmlWriteUtil.createAttribute( "type", "JavaBean" ) )
                  .append( XmlWriteUtil.createAttribute( "classname", className ) )
                  .append( XmlWriteUtil.createAttribute( "paintToImage", "" + paintToImage ) )
                  .append( getElementAttributes() ).append( ">\n" ).toString() );
        writeCommonProperties( pw, indentLevel + 1, Element.defaultValues );
        writeBorderProperties( pw, indentLevel + 1, Element.defaultValues );
        writeHyperlinkProperties( pw, indentLevel + 1 );
        writeFontProperties( pw, indentLevel + 1 );
        writeGeneralProperties( pw, indentLevel + 1 );
        writeBeanProperties( pw, indentLevel + 1 );
        pw.print( new StringBuilder().append( indent ).append( "<" ).append( "/" ).append( "Element" ).append( ">\n" )
                  .toString() );
    }

    /**
     * Gives an {@link NodeParser} implementor for this tag if needed.
     * 
     * @param namespace namespace to start the parser
     * @param tag the tag to parse
     * @param attrs current attributes
     * @param parserMap map with all available parsers based on tag/namespace
     * @return null if parsing is done, a NodeParser object if additional details need to be parsed
     * @see NodeParser
     */
    @Override
    public NodeParser parseElement( XMLTag namespace, String tag, Attributes attrs, Map<String, Object> parserMap ) throws FatalParserException {
        String strValue = "";
        XMLTag xmlToken = XMLTag.getValueOf( tag );
        switch( xmlToken ) {
            case PropertyFormula:
                // property formulas are handled by the super class
                return super.parseElement( namespace, tag, attrs, parserMap );
            default:
                // do nothing
        }

        try {
            parseBeanProperty( tag, attrs );
        } catch( Exception e ) {
            engine.handleError( e );
        }

        // Common, border, hyperlink and font attributes are handed on only when they carry a
        // value.
        if( namespace != null ) {
            if( attrs.getValue( "value" ) == null ) {
                return null;
            }
            switch( namespace ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case FontProperties:
                    super.parseElement( namespace, tag, attrs, parserMap );
                    break;
                default:
            }
        }
        return null;
    }

    /**
     * XML element names of the JavaBean specific properties.
     */
    public static enum XmlAttributeType {
        DefaultAttribute,
        Scale,
        BeanProperty
    }

    /**
     * Method to read properties of a JavaBean from XML. There are the belonging attributes possible:
     * <ul>
     * <li>Scale - the scale factor of the JavaBean</li>
     * <li>BeanProperty - a property of the bean with its name</li>
     * </ul>
     *
     * @param tagName tag name
     * @param attrs the 'key' and 'value' attributes, the other attributes will be loaded in parseElement method
     * @throws ReportException if a bean property cannot be set
     */
    private void parseBeanProperty( String tagName, Attributes attrs ) throws ReportException {
        String value = attrs.getValue( "value" );
        if( value == null ) {
            return;
        }

        XmlAttributeType tagType = XmlAttributeType.DefaultAttribute;
        try {
            // Tag names that are not constants of the enum fall back to DefaultAttribute and are
            // ignored.
            tagType = XmlAttributeType.valueOf( tagName );
        } catch( IllegalArgumentException ex ) {
        }
        switch( tagType ) {
            case Scale:
                double scaleValue = Double.parseDouble( value );
                // A non-positive scale from XML is ignored, because setScale would throw. The
                // current scale is kept.
                if (scaleValue > 0) {
                    setScale( scaleValue );
                }
                break;
            case BeanProperty:
                String name = attrs.getValue( "name" );
                if( name == null ) {
                    return;
                }
                setBeanProperty( name, value );
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // A bean has no sub components.
        return null;
    }
}
