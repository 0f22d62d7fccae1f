package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.graphics.GraphicsBase;
import com.inet.lib.list.StringList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.beans.IDataHandlerFactory;
import com.inet.report.beans.IDataHandlerSupport;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.formula.ast.UserFunction2;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.util.ImageUtils;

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
import java.beans.BeanInfo;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

/**
 * Allows to use a swing java beans as component in the report tree.
 * 
 */
@PublicApi
public class JavaBean extends AbstractFontElement implements BorderProperties, HyperlinkProperties {

    /**
     * Name of the property change that is fired at the customizer in applyProperties.
     */
    public final static String APPLY_PROPERTIES = "applyProperties";

    /**
     * Prefix that marks formula names as belonging to bean properties. It is used both when saving
     * and when loading.
     */
    private static String formulaPrefix = "jbf_";

    /**
     * BeanPropertyKind.
     * 
     */
    public enum BeanPropertyKind {

        DefaultAttribute,

        Scale,

        BeanProperty

    }

    // property types that can be edited directly
    private static Class<?>[] supportedTypes = { String.class, Boolean.class, Byte.class, Character.class, Short.class,
            Integer.class, Long.class, Float.class, Double.class, BigInteger.class, BigDecimal.class, URL.class, Color.class,
            Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE, Date.class,
            java.sql.Date.class, Time.class, Timestamp.class, byte[].class };

    /**
     * Dates are always formatted and parsed in the long US format, so saved text does not depend
     * on the default locale.
     */
    private transient static DateFormat dateFormat = DateFormat.getDateTimeInstance(0, 0, Locale.US);

    private transient Customizer customizer;

    /**
     * Holds the AWT component. Will be created when referenced component class is specified by setBeanClassName.
     */
    private transient Component beanComponent, beanInstance;

    private String beanClassName;

    /**
     * Holds only properties that were explicitly set. All others keep the bean's own defaults.
     */
    private final HashMap<String, PropertyState> propertyStates = new HashMap<String, PropertyState>();

    private boolean paintToImage = false;

    /*
     * default overall scale
     */
    private double scale = 1.0d;

    /*
     * scale formula
     */
    private FormulaField scaleFormula;

    private static final class PropertyState implements Serializable {

        String name;

        transient Object value;

        String stringValue;

        Class<?> clazz;

        FormulaField propertyFormula;

        transient Method readMethod, writeMethod;

        Class<?> editorClass;

        transient PropertyEditor editor;

        PropertyState() {
            super();
        }

        /**
         * The value is parsed lazily from its string. If parsing fails, null is returned and the
         * next call parses again.
         */
        Object getValue() {
            if (value != null) {
                return value;
            }
            if (stringValue != null) {
                try {
                    value = parseValue(stringValue, clazz, getEditor());
                    return value;
                } catch (ReportException e) {
                    // swallow error
                }
            }
            return null;
        }

        /**
         * The string form is derived lazily from the value and then cached.
         */
        String getStringRepresentation() {
            if (stringValue != null) {
                return stringValue;
            }
            if (value != null) {
                stringValue = formatValue(value, getEditor());
                return stringValue;
            }
            return null;
        }

        /**
         * Setting a value also refreshes the string form, so both stay consistent.
         */
        void setValue(Object _value) {
            value = _value;
            stringValue = formatValue(value, getEditor());
        }

        /**
         * The text is kept even if it cannot be parsed. In that case the previous value stays in
         * place.
         */
        void setStringValue(String _stringValue) {
            stringValue = _stringValue;
            try {
                value = parseValue(stringValue, clazz, getEditor());
            } catch (ReportException e) {
                // ignore
            }
        }

        /**
         * @return the property editor or null
         */
        PropertyEditor getEditor() {
            // The editor is transient, so it is recreated from editorClass when needed. If
            // creation fails, null is returned and it is retried later.
            if (editor != null) {
                return editor;
            }
            if (editorClass != null) {
                try {
                    editor = (PropertyEditor)editorClass.newInstance();
                    return editor;
                } catch (InstantiationException | IllegalAccessException e) {
                    // ignore
                }
            }
            return null;
        }

    }

    static {
        // This registers 1 as the default for the scale token, matching the field default of 1.0,
        // so writeGeneralProperties leaves out a scale of 1.0.
        defaultBooleanProperties.put(1304, Double.valueOf(1));
    }

    /**
     * Create a new instance to draw.
     * 
     * @param manager report manager the JavaBean belongs to
     * @param section in which the JavaBean will be placed
     */
    JavaBean(ReportContext<?> manager, Section section) {
        super(68, manager, section);
    }

    /**
     * Sets the class name of the referenced component.
     * 
     * @param _className class name of the referenced component. The referenced component will be created.
     * @throws ReportException
     */
    public void setBeanClassName(String _className) throws ReportException {
        // map old class names to the moved classes
        switch (_className) {
            case "com.inet.beans.Gauge":
                _className = "com.inet.beans.gauge.Gauge";
                break;
            case "com.inet.beans.Pdf417":
                _className = "com.inet.beans.pdf417.Pdf417";
                break;

            case "com.inet.beans.ZxingBarCodes":
                _className = "com.inet.beans.zxing.ZxingBarCodes";
                break;

            default:
                break;
        }
        // The mapping runs before storing, so writeXml saves the new class name. A null name makes
        // the switch throw NullPointerException.
        if (!_className.equals(beanClassName)) {
            beanComponent = null;
            beanInstance = null;
            customizer = null;
        }
        beanClassName = _className;

        init();

    }

    /**
     * Gets the class name of the referenced component.
     * 
     * @return Returns the class name of the referenced component. Will return null when no class name has been set.
     */
    public String getBeanClassName() {
        return beanClassName;
    }

    /**
     * Gets the Customizer for the bean.
     * 
     * @return A Customizer for the bean or null.
     */
    public Customizer getCustomizer() {

        // The customizer is created once and cached. If creation fails it is logged and null
        // returned, and the next call tries again.
        if (customizer == null && beanComponent != null) {
            try {
                BeanInfo beanInfo = Introspector.getBeanInfo(beanComponent.getClass());
                BeanDescriptor descriptor = beanInfo.getBeanDescriptor();
                if (descriptor != null && descriptor.getCustomizerClass() != null) {
                    customizer = (Customizer)descriptor.getCustomizerClass().newInstance();
                }
            } catch (Exception e) {
                BaseUtils.error("can't create customizer");
            }

        }

        return customizer;
    }

    /**
     * Gets the current properties of the bean.
     * 
     * @return An array of PropertyDescriptors describing the properties supported by this bean. Returns an empty array if the
     *         bean has no properties.
     * @throws ReportException
     * @see java.beans.PropertyDescriptor
     */
    PropertyDescriptor[] getBeanPropertyDescriptors() throws ReportException {
        try {

            if (beanComponent != null) {
                // Without a component, meaning no class name yet, an empty array is returned, so
                // callers need no null check.
                PropertyDescriptor[] propertyDescriptors = Introspector.getBeanInfo(beanComponent.getClass()).getPropertyDescriptors();
                if (propertyDescriptors == null) {
                    return new PropertyDescriptor[0];
                }
                return propertyDescriptors;

            }
            return new PropertyDescriptor[0];
        } catch (IntrospectionException ex) {
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
    }

    /**
     * Gets the current editable properties of the bean.
     * 
     * @return An array of PropertyDescriptors describing the editable properties supported by this bean. Returns an empty array if the
     *         bean has no editable properties.
     * @throws ReportException
     * @see java.beans.PropertyDescriptor
     */
    public PropertyDescriptor[] getBeanPropertyDescriptorsForGUI() throws ReportException {
        PropertyDescriptor[] propertyDescriptors = getBeanPropertyDescriptors();
        return filterDescriptors(propertyDescriptors);
    }

    /**
     * @param propertyDescriptors filter from
     * @return filtered result
     */
    private PropertyDescriptor[] filterDescriptors(PropertyDescriptor[] propertyDescriptors) {
        // First pass counts rejected entries, second copies the rest in order. For example, 7
        // descriptors with 2 rejected give an array of 5.
        int errors = 0;
        boolean[] valid = new boolean[propertyDescriptors.length];
        for (int i = 0; i < propertyDescriptors.length; i++) {
            valid[i] = true;
            PropertyDescriptor propertyDescriptor = propertyDescriptors[i];
            if (propertyDescriptor == null) {
                errors++;
                valid[i] = false;
            } else {
                String propertyName = propertyDescriptor.getName();
                //Filter out java.awt.Component's properties
                if ("x".equals(propertyName) || "y".equals(propertyName) || "width".equals(propertyName)
                        || "height".equals(propertyName) || "visible".equals(propertyName) || "toolTipText".equals(propertyName)
                        || "doubleBuffered".equals(propertyName) || !isSupportedProperty(propertyDescriptor)) {
                    errors++;
                    valid[i] = false;
                }
            }
        }
        PropertyDescriptor[] filteredPropertyDescriptors = new PropertyDescriptor[propertyDescriptors.length - errors];
        for (int i = 0, j = 0; i < propertyDescriptors.length; i++) {
            if (valid[i]) {
                filteredPropertyDescriptors[j++] = propertyDescriptors[i];
            }
        }
        return filteredPropertyDescriptors;
    }

    /**
     * @param propertyDescriptor the property to check
     * @return true if the property type is supported
     */
    private boolean isSupportedProperty(PropertyDescriptor propertyDescriptor) {
        Class propertyTypeClass = propertyDescriptor.getPropertyType();
        if (propertyTypeClass == null) {
            return false;
        }

        for (int i = 0; i < supportedTypes.length; i++) {
            if (supportedTypes[i].equals(propertyTypeClass)) {
                // A supported type still needs both a getter and a setter. Other types are
                // accepted whenever they declare a PropertyEditor class.
                if (propertyDescriptor.getReadMethod() != null && propertyDescriptor.getWriteMethod() != null) {
                    return true;
                }
                return false;
            }
        }

        Class propertyEditorClass = propertyDescriptor.getPropertyEditorClass();
        if (propertyEditorClass != null && PropertyEditor.class.isAssignableFrom(propertyEditorClass)) {
            return true;
        }
        // filter all properties without matching type
        return false;
    }

    /**
     * Gets the report property by name.
     * 
     * @param propertyName property name to get
     * @return PropertyDescriptor of the bean
     * @throws ReportException
     * @see java.beans.PropertyDescriptor
     */
    PropertyDescriptor getPropertyDescriptor(String propertyName) throws ReportException {
        PropertyDescriptor[] descriptors = getBeanPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            PropertyDescriptor propertyDescriptor = descriptors[i];
            if (propertyDescriptor.getName().equals(propertyName)) {
                return propertyDescriptor;
            }
        }

        throw ReportExceptionFactory.createReportException(ErrorCode.UnknownBeanProperty, propertyName, beanClassName);
    }

    /**
     * Sets the property for the referenced component. This method replaces a current bean property formula. If a
     * formula is specified then this formula will also be sent to the referenced component. In this case the formula will override the
     * value set by function setBeanProperty(String, Object).
     * 
     * @param name Name of the bean property
     * @param formula Formula to set
     * @throws ReportException
     */
    public void setBeanProperty(String name, FormulaField formula) throws ReportException {

        // While the error placeholder bean is active, formulas are collected in its "formulas"
        // Properties instead of in PropertyState objects. They are written back by
        // writeBeanProperties.
        if (beanClassName == ErrorJavaBean.CLASS_NAME) {
            Properties reproperties = (Properties)getBeanPropertyValue("formulas");

            if (reproperties == null) {
                reproperties = new Properties();
            }
            reproperties.put(name, formula);
            setBeanProperty("formulas", (Object)reproperties);
            return;

        } else {
            PropertyState ps = propertyStates.get(name);
            if (ps == null) {
                ps = createPropertyState(name, false);
            }
            // The previous formula is cleared before the new one is attached, so only one formula
            // per property is active.
            FormulaField.clearFormulaField(ps.propertyFormula);
            ps.propertyFormula = attachFormula(formula, 1302, "javaBeanFormula");
        }
    }

    public void setBeanProperty(String name, Object value) throws ReportException {
        // A null value is ignored, so this method can never clear a stored value.
        if (value == null) {
            return;
        }
        // For the placeholder bean, every property but "formulas" is folded into its "properties"
        // map and stored under the name "properties".
        if (beanClassName == ErrorJavaBean.CLASS_NAME && name != "properties" && name != "formulas") {
            Properties reproperties = (Properties)getBeanPropertyValue("properties");
            if (reproperties == null) {
                reproperties = new Properties();
            }
            reproperties.put(name, value);
            name = "properties";
            value = reproperties;
        }
        // "name.string" stores text that is parsed later, for example by an editor. Only the part
        // before the first ".string" is used as the property name.
        if (name.endsWith(".string")) {
            setStringPropertyValue(name.substring(0, name.indexOf(".string")), value);
            return;
        }
        PropertyState ps = propertyStates.get(name);
        if (ps == null) {
            ps = createPropertyState(name, false);
        }
        Class<?> clazz = ps.clazz;
        Class<?> valueClazz = value.getClass();
        // A descriptor without a plain type, such as an indexed property, cannot be assigned.
        if (clazz == null) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanCannotAssign, name, beanClassName);
        }
        if (clazz.equals(valueClazz)) {
            ps.setValue(value);
        } else if (valueClazz.equals(String.class)) {
            ps.setStringValue((String)value);
        } else {
            ps.setValue(value);
        }
    }

    /**
     * @param name
     * @param value
     * @throws ReportException
     */
    private void setStringPropertyValue(String name, Object value) throws ReportException {
        PropertyState ps = propertyStates.get(name);
        if (ps == null) {
            ps = createPropertyState(name, false);
        }

        ps.setStringValue((String)value);
    }

    /**
     * Converts a string value to a given type for storing as stringValue
     * 
     * @param value The String representation.
     * @param clazz The class representing the property type of the set property.
     * @param editor
     * @return The cast value.
     * @throws ReportException if the value can't be converted
     */
    static Object parseValue(String value, final Class<?> clazz, PropertyEditor editor) throws ReportException {
        // The editor is tried first. If it fails, the error is logged and the built-in conversions
        // below are used.
        if (editor != null) {
            try {
                editor.setAsText(value);
                return editor.getValue();
            } catch (Throwable e) {
                BaseUtils.error(e);
                // ignore
            }
        }

        String typename = clazz.getName();
        Object result = null;
        try {
            if (clazz.equals(Boolean.class) || typename.equals("boolean")) {
                result = Boolean.valueOf(value);
            } else if (clazz.equals(Byte.class) || typename.equals("byte")) {
                result = Byte.valueOf(value);
            } else if (clazz.equals(Character.class) || typename.equals("char")) {
                // An empty string becomes the char '\0' here, while convertValue turns an empty
                // formula string into a space.
                result = new Character(value.length() > 0 ? value.charAt(0) : '\0');
            } else if (clazz.equals(Short.class) || typename.equals("short")) {
                result = Short.valueOf(value);
            } else if (clazz.equals(Integer.class) || typename.equals("int")) {
                result = Integer.valueOf(value);
            } else if (clazz.equals(Long.class) || typename.equals("long")) {
                result = Long.valueOf(value);
            } else if (clazz.equals(Float.class) || typename.equals("float")) {
                result = Float.valueOf(value);
            } else if (clazz.equals(Double.class) || typename.equals("double")) {
                result = Double.valueOf(value);
            } else if (clazz.equals(String.class)) {
                result = value;
            } else if (clazz.equals(java.math.BigInteger.class)) {
                result = new java.math.BigInteger(value);
            } else if (clazz.equals(java.math.BigDecimal.class)) {
                result = new java.math.BigDecimal(value);
            } else if (clazz.equals(java.net.URL.class)) {
                result = new java.net.URL(value);
            } else if (clazz.equals(Color.class)) {
                // Colors are stored as the signed int from Color.getRGB, matching formatValue, and
                // alpha is kept. For example, "-16777216" is opaque black.
                int rgb = Integer.valueOf(value);
                result = new Color(rgb, true);
            } else if (clazz.equals(java.util.Date.class)) {
                synchronized (dateFormat) {
                    result = dateFormat.parse(value);
                }
            } else if (clazz.equals(java.sql.Date.class)) {
                java.util.Date tmp;
                synchronized (dateFormat) {
                    tmp = dateFormat.parse(value);
                }
                result = new java.sql.Date(tmp.getTime());
            } else if (clazz.equals(Time.class)) {
                synchronized (dateFormat) {
                    result = new Time(dateFormat.parse(value).getTime());
                }
            } else if (clazz.equals(Timestamp.class)) {
                synchronized (dateFormat) {
                    result = new Timestamp(dateFormat.parse(value).getTime());
                }
            } else if (clazz.equals(Properties.class)) {
                // A Properties value cannot be restored from text; the result is always a new,
                // empty instance.
                result = new Properties();
            } else {
                throw new Exception("Cannot convert from string");
            }
        } catch (Exception e) {
            // Every conversion failure, including number format and URL errors, becomes
            // BeanCannotConvert. The original exception is not attached.
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanCannotConvert, value, clazz.getName());
        }
        return result;
    }

    /**
     * Gets the current formula of the bean property.
     * 
     * @param name Name of the bean to get the value
     * @return Formula.
     * @throws ReportException when error occurs
     */
    public FormulaField getBeanPropertyFormula(String name) throws ReportException {
        PropertyState ps = propertyStates.get(name);
        if (ps == null) {
            return null;
        }
        // This returns null when the property was never set. Otherwise the formula is paired with
        // the stored value as its default.
        return PropertyConstants.setPropertyDefault(ps.propertyFormula, ps.value, UserFunction2.classToValueType(ps.clazz));
    }

    /**
     * Gets the current value of the bean property.
     * 
     * @param name Name of the bean to get the value
     * @return Value.
     * @throws ReportException when error occurs
     */
    public Object getBeanPropertyValue(String name) throws ReportException {
        // A property that was never set is read from the untouched default instance. An unknown
        // name throws UnknownBeanProperty, while failed reads are logged and return null.
        PropertyState ps = propertyStates.get(name);
        if (ps == null) {
            // Read the value of the property from the bean.
            PropertyDescriptor propertyDescriptor = getPropertyDescriptor(name);
            try {
                return propertyDescriptor.getReadMethod().invoke(beanInstance, (Object[])null);
            } catch (Exception e) {
                BaseUtils.error(e);
                // ignore it here
                return null;
            }
        }
        return ps.getValue();
    }

    private void updateComponent(double fontscale) throws ReportException {
        init();
        // resize the component to fill bounds of the section element
        beanComponent.setSize((int)(getWidth() / 15 / fontscale), (int)(getHeight() / 15 / fontscale));

        FontMetrics fm;
        if (Beans.isDesignTime()) {
            fm = getDesignFontMetrics(renderer);
        } else {
            fm = getFontMetrics(renderer);
        }
        Font newFont = fm.getFont();
        boolean underline = isUnderline(renderer);
        boolean striked = isStrikeout(renderer);
        if (underline || striked) {
            Map attributes = newFont.getAttributes();
            if (underline) {
                attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            }
            if (striked) {
                attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
            }
            newFont = new Font(attributes);
        }
        // the JMathComponent does not get the report font
        if (!"net.sourceforge.jeuclid.swing.JMathComponent".equals(beanClassName)) {
            beanComponent.setFont(newFont);
        }
        int foreColor = getForeColor(renderer);
        if (foreColor != -1) {
            beanComponent.setForeground(ColorUtils.toJavaColor(foreColor));
        } else {
            // When no color is set, new Color(-1) ignores the alpha bits and gives opaque white.
            beanComponent.setForeground(new Color(-1));
        }

        int backColor = BorderRenderUtils.getBackColor(this);
        if (backColor != -1) {
            beanComponent.setBackground(ColorUtils.toJavaColor(backColor));
        } else {
            beanComponent.setBackground(new Color(-1));
        }

        beanComponent.setLocale(renderer.clientLocale);

        Iterator iter = propertyStates.values().iterator();

        // The Java Reflection API is used to set the property on the bean.
        Object[] setValues = new Object[1];

        while (iter.hasNext()) {
            PropertyState ps = (PropertyState)iter.next();
            try {
                // Property formulas are only evaluated outside design time. In the designer the
                // stored value is shown instead.
                if (ps.propertyFormula != null && !Beans.isDesignTime()) {
                    Object value = FormulaEvaluator.evaluateObject(ps.propertyFormula, ps.getValue(), null);

                    if (value == null) {
                        // A null formula result is passed to the setter as null. A primitive
                        // setter then fails, and the failure is logged below.
                        setValues[0] = null;
                    } else {
                        setValues[0] = convertValue(ps.clazz, value);
                    }
                    if ((setValues[0] instanceof String) && ps.clazz != String.class) {
                        PropertyEditor editor = ps.getEditor();
                        if (editor != null) {
                            editor.setAsText((String)setValues[0]);
                            setValues[0] = editor.getValue();
                        }
                    }
                } else {
                    // Set the value of the property on the bean.
                    setValues[0] = ps.getValue();
                }
                ps.writeMethod.invoke(beanComponent, setValues);
            } catch (InvocationTargetException e) {
                // Each combination of class, property and message is warned about only once.
                // warnedMessages is static, so this holds across all JavaBean elements.
                if (BaseUtils.isWarning()) {
                    Throwable cause = e.getTargetException();
                    String message = beanClassName + ps.name + cause.getMessage();
                    if (!warnedMessages.contains(message)) {
                        warnedMessages.addElement(message);
                        StringBuilder sb = new StringBuilder();
                        sb.append('(');
                        for (int i = 0; i < setValues.length; i++) {
                            if (i != 0) {
                                sb.append(',');
                            }
                            sb.append(setValues[i]);
                        }
                        sb.append(')');
                        String parameters = sb.toString();
                        sb.setLength(0);
                        sb.append("Exception occurred setting java bean property ");
                        sb.append(beanClassName);
                        sb.append('.');
                        sb.append(ps.name);
                        sb.append(parameters);
                        sb.append(':');
                        sb.append(' ');
                        sb.append(cause);
                        BaseUtils.warning(sb.toString());

                        BaseUtils.warning(cause);
                        BaseUtils.warning("Please note that this exception will not be written to the log for this bean property if occurring again.");
                    }
                }
            } catch (Throwable e) {
                // ignore
                if (BaseUtils.isError()) {
                    BaseUtils.error("Error on setting:" + ps.name);
                    BaseUtils.error(e);
                }
            }
        }
    }

    private Object convertValue(Class<?> clazz, Object value) throws Throwable {
        if (clazz.equals(Color.class)) {
            // A formula result is expected to be a Number for numeric and color types. Any other
            // type throws ClassCastException, which updateComponent logs and skips.
            value = ColorUtils.toJavaColor(((Number)value).intValue());
        } else if (clazz.equals(Byte.TYPE) || clazz.equals(Byte.class)) {
            value = new Byte(((Number)value).byteValue());
        } else if (clazz.equals(Short.TYPE) || clazz.equals(Short.class)) {
            value = new Short(((Number)value).shortValue());
        } else if (clazz.equals(Integer.TYPE) || clazz.equals(Integer.class)) {
            value = new Integer(((Number)value).intValue());
        } else if (clazz.equals(Long.TYPE) || clazz.equals(Long.class)) {
            value = new Long(((Number)value).longValue());
        } else if (clazz.equals(Float.TYPE) || clazz.equals(Float.class)) {
            value = new Float(((Number)value).floatValue());
        } else if (clazz.equals(Double.TYPE) || clazz.equals(Double.class)) {
            value = new Double(((Number)value).doubleValue());
        } else if (clazz.equals(java.math.BigInteger.class)) {
            Number n = (Number)value;
            // horrible hack, but it's a bigint anyway
            value = new java.math.BigInteger("" + n.longValue());
        } else if (clazz.equals(java.math.BigDecimal.class)) {
            Number n = (Number)value;
            // This keeps the exact binary value of the double, so 0.1 becomes a long decimal
            // expansion rather than 0.1.
            value = new java.math.BigDecimal(n.doubleValue());
        } else if (clazz.equals(Character.TYPE) || clazz.equals(Character.class)) {
            String v = (String)value;
            char c = v.length() > 0 ? v.charAt(0) : ' ';
            value = new Character(c);
        } else if (clazz.equals(java.net.URL.class)) {
            value = new java.net.URL((String)value);
        }
        return value;
    }

    private void fillBackground(Graphics2D g) {
        int backColor = BorderRenderUtils.getBackColor(this);
        if (backColor != -1) {
            Color bgc = ColorUtils.toJavaColor(backColor);
            Color oldColor = g.getColor();
            boolean doSetColorRestore;
            // The color is swapped and restored only when it differs.
            if (doSetColorRestore = !bgc.equals(oldColor)) {
                g.setColor(bgc);
            }
            g.fillRect(0, 0, beanComponent.getWidth(), beanComponent.getHeight());
            if (doSetColorRestore) {
                g.setColor(oldColor);
            }
        }
    }

    class NoOpImageObserver implements ImageObserver {

        @Override
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            return true;
        }

    }

    /**
     * Paints the component into an image and draws the image.
     */
    private void paintToImage(GraphicsBase g2d, double thescale) {

        // The image has the unscaled element size, and the scale is applied to its graphics
        // instead. For example, an element of 1500 by 750 gives a 100 by 50 image, and at scale 2
        // the component is 50 by 25, drawn twice as large.
        Image img = ImageUtils.createBlankImage(getWidth() / 15, getHeight() / 15);
        Graphics2D img2D = (Graphics2D)img.getGraphics();
        img2D.scale(thescale, thescale);
        img2D.setColor(Color.BLACK);
        fillBackground(img2D);
        paintComponent(img2D);
        img2D.dispose();

        Rectangle bounds = beanComponent.getBounds();
        bounds.width = getWidth() / 15;
        bounds.height = getHeight() / 15;
        // With local coordinates the image goes to 0,0. Otherwise the absolute position is
        // computed as in draw.
        if (g2d.isSupportLocalCoordinates()) {
            g2d.setDeviceClip(bounds);
            g2d.drawImage(img, 0, 0, new JavaBean.NoOpImageObserver());
        } else {
            double tx = (getX() + renderer.getCurrentColumnY() + renderer.getSubreportOffsetX()) / 15;
            double ty = (getY() + renderer.getCurrentPageY() + renderer.getSubreportOffsetY()) / 15;
            bounds.x = (int)tx;
            bounds.y = (int)ty;
            g2d.setDeviceClip(bounds);
            g2d.drawImage(img, bounds.x, bounds.y, new JavaBean.NoOpImageObserver());
        }
    }

    private IDataHandlerFactory createDataHandlerFactory() {
        return new IDataHandlerFactory() {

            private Map<String, Field> map;

            @Override
            public Object getFieldValue(String name) {
                return renderer.getReportData().getFieldValue(name);
            }

            @Override
            public Map<String, Field> getFieldsMap() {
                // The field map is built once per factory. Database fields are added first, so a
                // formula field with the same name replaces one.
                if (map == null) {
                    map = new HashMap<>();
                    for (int i = 0; i < renderer.getFields().getDatabaseFieldsCount(); i++) {
                        try {
                            DatabaseField field = renderer.getFields().getDatabaseField(i);
                            map.put(field.getName(), field);
                        } catch (ReportException e) {
                            // ignore
                        }
                    }
                    for (int i = 0; i < renderer.getFields().getFormulaFieldsCount(); i++) {
                        try {
                            FormulaField field = renderer.getFields().getFormulaField(i);
                            map.put(field.getName(), field);
                        } catch (ReportException e) {
                            // ignore
                        }
                    }
                }
                return map;
            }
        };
    }

    private void paintComponent(Graphics2D g) {
        // Double buffering is turned off so the component paints straight into the given graphics.
        if (beanComponent instanceof JComponent) {
            ((JComponent)beanComponent).setDoubleBuffered(false);
        }
        boolean removable = false;
        // An offscreen component is made displayable only for this paint. removeNotify runs only
        // if addNotify was called here.
        if (!beanComponent.isDisplayable()) {
            try {
                // avoid NullPointerException
                beanComponent.addNotify();
                removable = true;
            } catch (NullPointerException ignore) {
            }
        }
        beanComponent.paint(g);
        if (removable) {
            beanComponent.removeNotify();
        }
    }

    /*
     * Draws the component either into an image or directly, translated and scaled to the position of the element.
     */
    void draw(Graphics2D g) {
        double thescale = getScaleFactor();
        try {
            updateComponent(thescale);
        } catch (ReportException e) {
            BaseUtils.warning("JavaBean error while setting bean values: " + e.getMessage());
        }
        if (beanComponent == null) {
            return;
        }

        if (isPaintToImage()) {
            paintToImage((GraphicsBase)g, thescale);
            return;
        }

        AffineTransform afterTransform = null;
        if (g instanceof GraphicsBase) {
            afterTransform = AffineTransform.getTranslateInstance((x + renderer.getCurrentColumnY() + renderer.getSubreportOffsetX()) / 15,
                    (y + renderer.getCurrentPageY() + renderer.getSubreportOffsetY()) / 15);
            afterTransform.scale(thescale, thescale);
            GraphicsBase g2d = (GraphicsBase)g;
            Shape clipNew = beanComponent.getBounds();
            if (g2d.isSupportLocalCoordinates()) {
                // do the scale of the component but we translate the clip (form 0,0 to component size)
                if (Math.abs(thescale - 1d) > 0.0001) {
                    g2d.scale(thescale, thescale);
                }
            } else {
                // transform the clip and the graphics matrix to the position, scale and clip of the component
                clipNew = afterTransform.createTransformedShape(clipNew);
                g2d.transform(afterTransform);
            }
            g2d.setDeviceClip(clipNew);
        } else {
            g.scale(thescale, thescale);
        }
        fillBackground(g);
        paintComponent(g);
        // The passed graphics is disposed here, so callers must hand over a graphics they no
        // longer need.
        g.dispose();
    }

    /**
     * <code>setFormulaField</code> sets a formula field to an element.
     * 
     * @param formula
     *            the field to set
     */
    @Override
    void setFormulaField(FormulaField formula) {
        String name = formula.getName();
        // Formulas named with the "jbf_" prefix belong to a bean property. For example,
        // "jbf_value" is attached to property "value". A bare "jbf_" leaves an empty name and is
        // ignored.
        if (name != null && name.startsWith(formulaPrefix)) {
            String propertyname = name.substring(formulaPrefix.length(), name.length());
            if (propertyname.length() > 0) {
                try {
                    setBeanProperty(propertyname, formula);
                } catch (ReportException e) {
                    renderer.handleError(e);
                }
            }
        } else {
            // A formula with the same token that setScaleFormula and setNumericProperty use for
            // the scale also becomes the scale formula, then is passed on to the base class like
            // any other.
            if (formula.propertyToken == 1304) {
                setScaleFormula(formula);
            }
            super.setFormulaField(formula);
        }
    }

    /**
     * Saves the layout data of the JavaBean common properties.
     * Will be loaded in the parse().
     * 
     * @param writer writer for the report to save
     * @param indent indentation size
     */
    private void writeGeneralProperties(PrintWriter writer, int indent) {

        String indent1 = BaseUtils.getIndent(indent);
        indent++;

        StringBuilder insx = new StringBuilder();
        /*
         * Write general properties.
         */
        /* save scale */
        if (!defaultBooleanProperties.isDefault(1304, scale)) {
            XmlUtils.appendValueElement(insx, indent, BeanPropertyKind.Scale.name(), String.valueOf(scale));
        }
        if (scaleFormula != null) {
            scaleFormula.savePropertyFormula(insx, indent, "scale");
        }

        writer.print(indent1);
        writer.print("<");
        writer.print("GeneralJavaBeanProperties");
        writer.print(">\n");
        writer.print(insx.toString());
        writer.print(indent1);
        writer.print("<");
        writer.print("/");
        writer.print("GeneralJavaBeanProperties");
        writer.print(">\n");
    }

    /**
     * Saves the layout data of the JavaBean properties if not null.
     * Will be loaded in the parse().
     * 
     * @param writer writer for the report to save
     * @param indent indentation size
     */
    private void writeBeanProperties(PrintWriter writer, int indent) {
        /*
         * Write JavaBean properties.
         */
        String value;

        PropertyDescriptor[] propertiesDescriptions = null;
        try {
            propertiesDescriptions = getBeanPropertyDescriptors();
        } catch (Exception e) {
            BaseUtils.error(e);
            return;
        }
        StringBuilder insx = new StringBuilder();
        if (beanClassName != ErrorJavaBean.CLASS_NAME) {
            for (int i = 0; i < propertiesDescriptions.length; ++i) {
                PropertyDescriptor pd = propertiesDescriptions[i];
                String propertyName = pd.getName();
                PropertyState ps = propertyStates.get(propertyName);
                // The element itself is the starting value, so if reading the default fails it
                // cannot compare equal to a real property value, and the value is still written.
                Object defaultValue = this;
                if (ps != null) {
                    try {
                        defaultValue = ps.readMethod.invoke(beanInstance, (Object[])null);
                    } catch (Exception e) {
                        BaseUtils.error(e);
                    }
                    // Write current bean value.
                    if (ps.getEditor() != null) {
                        value = ps.getStringRepresentation();
                        appendXmlProperty(indent, insx, JavaBean.BeanPropertyKind.BeanProperty, propertyName + ".string", value);
                    } else {
                        try {
                            if (renderer.getReportEngine().getValueComparator().compare(defaultValue, ps.getValue()) != 0) {
                                value = ps.getStringRepresentation();
                                appendXmlProperty(indent, insx, JavaBean.BeanPropertyKind.BeanProperty, propertyName, value);
                            }
                        } catch (NullPointerException e) {
                            // fall back to a plain comparison of the values
                            if (FormulaCalendarUtil.compareValues(defaultValue, ps.getValue()) != 0) {
                                value = ps.getStringRepresentation();
                                appendXmlProperty(indent, insx, JavaBean.BeanPropertyKind.BeanProperty, propertyName, value);
                            }
                        }
                    }
                    if (ps.propertyFormula != null) {
                        // The formula is renamed to "jbf_" plus the property name so that, on
                        // load, setFormulaField recognises the prefix and attaches it to the same
                        // property again.
                        ps.propertyFormula.name = formulaPrefix + propertyName;
                        ps.propertyFormula.savePropertyFormula(insx, indent + 1, "javaBeanFormula");
                    }
                }
            }
        } else {
            try {
                // This works on a copy, so removing the original class name does not alter the
                // bean's own map. writeXml writes that name as the classname attribute instead.
                Properties properties = (Properties)((Properties)getBeanPropertyValue("properties")).clone();
                properties.remove("ErrorJavaBean.originalClassName");
                String[] propKeys = properties.keySet().toArray(new String[properties.size()]);
                for (String e : propKeys) {
                    appendXmlProperty(indent, insx, JavaBean.BeanPropertyKind.BeanProperty, e, properties.getProperty(e));
                }
                Properties formulas = (Properties)getBeanPropertyValue("formulas");
                String[] formulasKeys = formulas.keySet().toArray(new String[formulas.size()]);
                for (String e : formulasKeys) {
                    FormulaField formula = (FormulaField)formulas.get(e);
                    formula.name = formulaPrefix + e;
                    formula.savePropertyFormula(insx, indent + 1, "javaBeanFormula");
                }
            } catch (ReportException e) {
                // ignore
            }

        }

        // The element is written only when at least one property or formula was appended.
        if (insx.length() > 0) {
            String indent1 = BaseUtils.getIndent(indent);
            writer.print(indent1);
            writer.print("<JavaBeanProperties>\n");
            writer.print(insx.toString());
            writer.print(indent1);
            writer.print("</JavaBeanProperties>\n");
        }
    }

    /**
     * @param indent
     * @param insx
     * @param property
     * @param name
     * @param value
     */
    private void appendXmlProperty(int indent, StringBuilder insx, BeanPropertyKind property, String name, String value) {
        insx.append(BaseUtils.getIndent(indent + 1)).append(
            '<').append(property.name()).append(XmlUtils.attribute("name", name)).append(XmlUtils.attribute("value", value)).append(
                '/').append('>').append('\n');
    }

    /**
     * Creates a String representation of a value.
     * 
     * @param value The property value.
     * @param editor
     * @return The String representation.
     */
    static String formatValue(Object value, PropertyEditor editor) {
        // A null value without an editor becomes the text "null".
        if (editor != null) {
            try {
                editor.setValue(value);
                return editor.getAsText();
            } catch (Throwable e) {
                BaseUtils.error(e);
                // ignore
            }
        }

        if (value instanceof Color) {
            return String.valueOf(((Color)value).getRGB());
        }
        if (value instanceof Date) {
            synchronized (dateFormat) {
                return dateFormat.format((Date)value);
            }
        }
        return String.valueOf(value);
    }

    /**
     * Checks the specified class name. This method instantiates a bean and checks if it's a valid bean.
     * 
     * @param className
     * @throws ReportException if class isn't a valid bean
     */
    public static void checkBean(String className) throws ReportException {
        Component newComponent = null;
        try {
            // The instance exists only to prove the class loads, is a Component and has a usable
            // public constructor; it is then discarded.
            newComponent = (Component)LoaderUtils.classForName(className, JavaBean.class).newInstance();
            if (newComponent == null) {
                // Check only if component is valid, not use it further
            }
        } catch (ClassNotFoundException ex) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNotFound, className, ex);
        } catch (InstantiationException ex) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNotValidBean, className, ex);
        } catch (IllegalAccessException ex) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNoPublicConstr, className, ex);
        } catch (ClassCastException ex) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNotComponent, className, ex);
        } catch (LinkageError ex) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNotLoaded, className, ex);
        } catch (HeadlessException e) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNotLightweight, className);
        }
        int point = className.lastIndexOf('.');
        // Only classes directly in package java.awt are rejected, because that package name is
        // exactly 8 characters long. java.awt.Button is refused, while javax.swing.JButton and
        // classes in sub-packages of java.awt pass.
        if ((point == 8) && ("java.awt".equals(className.substring(0, point)))) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNotLightweight, className);
        }
    }

    private static StringList warnedMessages = new StringList();

    /**
     * Creates the referenced component.
     * 
     * @throws ReportException
     */
    private void init() throws ReportException {
        // Two instances are created on purpose. beanComponent receives every stored setting and is
        // the one painted. beanInstance is never written to, so it keeps the class defaults. Those
        // defaults serve reads of properties that were never set, and let writeBeanProperties skip
        // values that equal them.
        if (beanComponent == null && beanClassName != null) {
            try {
                Class<?> theClass = LoaderUtils.classForName(beanClassName, this);
                beanComponent = (Component)theClass.newInstance();

                beanInstance = (Component)theClass.newInstance();

                if (beanComponent instanceof IDataHandlerSupport) {
                    ((IDataHandlerSupport)beanComponent).setDataHandlerFactory(createDataHandlerFactory());
                }
            } catch (ClassNotFoundException ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.BeanNotFound, beanClassName, ex);
            } catch (InstantiationException ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.BeanNotValidBean, beanClassName, ex);
            } catch (IllegalAccessException ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.BeanNoPublicConstr, beanClassName, ex);
            } catch (ClassCastException ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.BeanNotComponent, beanClassName, ex);
            } catch (LinkageError ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.BeanNotLoaded, beanClassName, ex);
            }
            int point = beanClassName.lastIndexOf('.');
            if ((point == 8) && ("java.awt".equals(beanClassName.substring(0, point)))) {
                throw ReportExceptionFactory.createReportException(ErrorCode.BeanNotLightweight, beanClassName);
            }

            // Method and editor references in PropertyState are transient, so they are bound again
            // here once the component exists. A stored property that the class no longer has makes
            // getPropertyDescriptor throw UnknownBeanProperty.
            for (PropertyState ps : propertyStates.values()) {
                PropertyDescriptor pDesc = getPropertyDescriptor(ps.name);
                ps.readMethod = pDesc.getReadMethod();
                ps.writeMethod = pDesc.getWriteMethod();
                try {
                    ps.editorClass = pDesc.getPropertyEditorClass();
                } catch (Throwable e) {
                    BaseUtils.error(e);
                    // ignore
                }
            }
        }
    }

    /**
     * Apply the property values that have been set in the bean's Customizer
     * 
     * @throws ReportException
     * @see #getCustomizer()
     */
    public void applyProperties() throws ReportException {
        // The property change lets the customizer push its edits into the component. Every
        // property is then read back from beanComponent, not from the default instance.
        if (getCustomizer() != null) {
            if (customizer instanceof JComponent) {
                ((JComponent)customizer).firePropertyChange(APPLY_PROPERTIES, false, true);
            }
            // read all properties again because they were changed outside
            PropertyDescriptor[] descriptors = getBeanPropertyDescriptors();
            for (PropertyDescriptor descriptor : descriptors) {
                if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                    createPropertyState(descriptor.getName(), true);
                }
            }

        }
    }

    /**
     * Create a PropertyState and add it to this element
     * 
     * @param name The property name
     * @param fromComponent true to read the value from the component, false to read it from the default instance
     * @return The created property state
     * @throws ReportException
     */
    private final PropertyState createPropertyState(String name, boolean fromComponent) throws ReportException {

        PropertyDescriptor pd = getPropertyDescriptor(name);
        PropertyState ps = new PropertyState();
        ps.readMethod = pd.getReadMethod();
        ps.writeMethod = pd.getWriteMethod();

        // Only properties with both a getter and a setter can be stored.
        if (ps.readMethod == null || ps.writeMethod == null) {
            throw ReportExceptionFactory.createReportException(ErrorCode.BeanNoRWMethod, name);
        }
        ps.clazz = pd.getPropertyType();
        try {
            ps.editorClass = pd.getPropertyEditorClass();
        } catch (Throwable e) {
            BaseUtils.error(e);
            // ignore
        }
        try {
            // A read failure is logged, and the state is kept with a null value.
            ps.setValue(ps.readMethod.invoke((fromComponent ? beanComponent: beanInstance), (Object[])null));
        } catch (Exception e) {
            BaseUtils.error(e);
        }
        ps.name = name;

        // This replaces any existing state of the same name.
        propertyStates.put(name, ps);
        return ps;
    }

    /**
     * Gets the paintToImage for elements that generate images and should paint to image.
     * 
     * @return paintToImage
     */
    public boolean isPaintToImage() {
        return paintToImage;
    }

    /**
     * Sets the paintToImage for elements that generate images and should paint to image.
     * <p>
     * When set to true the whole output of this java bean is painted into an image.
     * 
     * @param paintToImage The paintToImage to set.
     */
    public void setPaintToImage(boolean paintToImage) {
        this.paintToImage = paintToImage;
    }

    /**
     * Gets the Component of the JavaBeans element.
     * 
     * @return Component
     */
    public Component getBeanComponent() {
        try {
            // The component is brought up to date with the current settings before it is handed
            // out.
            updateComponent(getScaleFactor());
        } catch (ReportException e) {
            BaseUtils.warning(e);
        }
        return beanComponent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        for (PropertyState s : propertyStates.values()) {
            if (s.propertyFormula != null) {
                // Each bean property formula is reported together with its stored value as the
                // default.
                list.add(PropertyConstants.setPropertyDefault(s.propertyFormula, s.value, UserFunction2.classToValueType(s.clazz)));
            }
        }
        return list;
    }

    /**
     * set the zoom factor
     * 
     * @param scale scale value must be greater than zero
     */
    public void setScale(double scale) throws IllegalArgumentException {
        // Loading never reaches this exception, because parseBeanAttribute passes only positive
        // values.
        if (scale <= 0.0d) {
            throw new IllegalArgumentException("The scale factor has to be greater than zero.");
        }
        this.scale = scale;
    }

    /** returns the zoom factor */
    public double getScale() {
        return scale;
    }

    /** sets the zoom factor as formula */
    public void setScaleFormula(FormulaField formula) {
        FormulaField.clearFormulaField(this.scaleFormula);
        scaleFormula = attachFormula(formula, 1304, "scale");
    }

    /** returns the zoom factor formula */
    public FormulaField getScaleFormula() {
        return scaleFormula;
    }

    void setNumericProperty(int token, String value) {
        switch (token) {
            case 1304:
                // This path does no range check. Text that is not a number makes parseDouble throw
                // NumberFormatException.
                scale = Double.parseDouble(value);
                break;
            default:
                // ignore
        }
    }

    void setFormulaProperty(int token, FormulaField data) {
        switch (token) {
            case 1304:
                setScaleFormula(data);
                break;
            default:
                // ignore
        }
    }

    private final double getScaleFactor() {
        // A result of 0.001 or less, whether from the formula or the stored scale, is replaced by
        // 1. So a formula returning 0 or -2 draws the bean at its normal size.
        double scaleFactor = FormulaEvaluator.evaluateDouble(scaleFormula, scale, null);
        if (scaleFactor <= 0.001) {
            scaleFactor = 1; // it would not be visible anyway
        }
        return scaleFactor;
    }

    /**
     * Saves the layout data of the JavaBean element.
     * Will be loaded in the parse().
     * 
     * @param writer writer for the report to save
     * @param indent indentation size
     */
    @Override
    void writeXml(PrintWriter writer, int indent) {
        try {
            // init runs first so that property descriptors and default values are available. If it
            // fails, saving still goes on.
            init();
        } catch (ReportException e) {
            BaseUtils.warning("JavaBean error while saving bean values: " + e.getMessage());
        }
        String indent1 = BaseUtils.getIndent(indent);
        indent++;
        String classname = beanClassName;
        if (beanClassName == ErrorJavaBean.CLASS_NAME) {
            try {
                // The placeholder bean saves the class name it stands in for, so a report saved
                // without that class keeps its reference.
                classname = ((Properties)getBeanPropertyValue("properties")).getProperty("ErrorJavaBean.originalClassName");
            } catch (ReportException e) {
                // ignore
            }
        }
        writer.print(indent1 + "<" + "Element" + XmlUtils.attribute("type", "JavaBean")
                + XmlUtils.attribute("classname", classname) + XmlUtils.attribute("paintToImage", paintToImage + "") + getPositionAttributes()
                + ">\n");

        /*
         * Write the commons properties.
         */
        writeCommonProperties(writer, indent, Element.defaultBooleanProperties);
        writeBorderProperties(writer, indent, Element.defaultBooleanProperties);
        writeFontProperties(writer, indent);
        writeHyperlinkProperties(writer, indent);
        writeGeneralProperties(writer, indent);

        writeBeanProperties(writer, indent);
        writer.print(indent1 + "<" + "/" + "Element" + ">\n");
    }

    /**
     * Creates a NodeParser for a XML Tag. This method will be called from
     * creator or parent NodeParsers.
     * 
     * @param _ancestorParser nodeparser of ancestor if there are ancestors
     * @param _name name of the xml tag of this nodeparser
     * @param _attributes attributes form the xml tag
     * @return nodeparser for this report element. Returns null if there is no
     *         new nodeparser for this tag necessary.
     * @throws FatalParserException
     */
    @Override
    public NodeParser parseElement(XMLTag _ancestorParser, String _name, org.xml.sax.Attributes _attributes,
            Map<String, Object> _children) throws FatalParserException {
        String ret = "";
        XMLTag tag = XMLTag.getValueOf(_name);
        switch (tag) {
            case PropertyFormula:
                // Property formulas go to the base class before any attribute parsing.
                return super.parseElement(_ancestorParser, _name, _attributes, _children);
            default:
                break;
        }
        try {
            parseBeanAttribute(_name, _attributes);
        } catch (Exception e) {
            // Bad bean attributes are reported through the renderer, and parsing continues.
            renderer.handleError(e);
        }
        if (_ancestorParser == null) {
            return null; // root element detected
        }
        ret = _attributes.getValue("value");
        if (ret == null) {
            return null;
        }
        switch (_ancestorParser) {
            case GeneralJavaBeanProperties:
                break;
            case JavaBeanProperties:
                break;
            case CommonProperties:
                // Common, border, hyperlink and font entries are handled by the base class. Bean
                // sections were already handled by parseBeanAttribute.
                super.parseElement(_ancestorParser, _name, _attributes, _children);
                break;
            case BorderProperties:
                super.parseElement(_ancestorParser, _name, _attributes, _children);
                break;
            case HyperlinkProperties:
                super.parseElement(_ancestorParser, _name, _attributes, _children);
                break;
            case FontProperties:
                super.parseElement(_ancestorParser, _name, _attributes, _children);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Parse the JavaBean properties.
     * 
     * @param name
     * @param attributes
     * @throws ReportException
     */
    private void parseBeanAttribute(String name, org.xml.sax.Attributes attributes) throws ReportException {
        String value = attributes.getValue("value");
        if (value == null) {
            return;
        }
        BeanPropertyKind bp = BeanPropertyKind.DefaultAttribute;
        try {
            // Tag names that are not a BeanPropertyKind count as DefaultAttribute and are ignored.
            bp = BeanPropertyKind.valueOf(name);
        } catch (IllegalArgumentException iae) {
            // ignore
        }
        switch (bp) {
            case Scale:
                double scaleValue = Double.parseDouble(value);
                // Scale values of zero or less are skipped instead of making setScale throw.
                if (scaleValue > 0) {
                    setScale(scaleValue);
                }
                break;

            case BeanProperty:
                String propertyName = attributes.getValue("name");
                if (propertyName == null) {
                    return;
                }

                // The value arrives as text, so non-String properties are parsed by type or by
                // editor.
                setBeanProperty(propertyName, value);
                break;
            default:
                break;
        }
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null; // no mutable sub components
    }

}
