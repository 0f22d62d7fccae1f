package com.inet.report.schedule;

import com.inet.report.BaseUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class represents the chapters of a schedule task.
 * 
 *
 */
public class ScheduleReport {

    /**
     * Stores the report specific properties as name/value-pairs like:
     * 
     * <pre>
     * 
     *     report - Path of the reports to execute
     *     export_path - Output folder to store generated report output files
     *     export_fmt -  Output format of the generated report (PDF,RTF,HTML,...)
     *     export_pdfsecure.keylength - PDF security key length (40bit,128bit or 256bit)
     *     export_pdfsecure.userpw - user password to set for security
     *     export_pdfsecure.permissions - file permissions
     * 
     *     attribute.&lt;name&gt; - attributes values
     * </pre>
     * 
     * Please use lower case for all those settings.
     */
    private Properties properties = new Properties();;

    /**
     * contains the name of the class, that provides properties in dynamic way.
     */
    private String dynamicPropertiesClass;

    /**
     * contains the objects to be used to create the instance of the {@link #dynamicPropertiesClass}
     */
    private List<Object> dynamicParams = new ArrayList<Object>();

    /** Stores the name for identifying the schedule. */
    private String scheduleName;

    /** the ScheduleTask this report belong to */
    private ScheduleTask task;

    /** for handling types of reports properties */
    private HashMap<String, Integer> propertyTypes = new HashMap<String, Integer>();

    /**
     * Creates an instance of this class.
     * 
     * @param scheduleName the name of the schedule.
     * @param  properties the Properties with the property, value pairs to be set on this
     * @param task the ScheduleTask to which this ScheduleReport belong to
     */
    ScheduleReport( String scheduleName, Properties properties, ScheduleTask task ) {
        this.task = task;
        this.scheduleName = scheduleName;
        addAllProperties( properties );
    }

    /**
     * Sets a property to this Report. If an entry with the same is already set, the old value will be replaced.
     * 
     * @param name the name of the property (e.g. Report)
     * @param value the value of the property (e.g. Path)
     * @throws ScheduleException no export_property Name is defined
     */
    public void addProperty( String name, String value ) throws ScheduleException {
        if( name == null || name.trim().length() == 0 ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "schedulereport.err.report_property_null_or_empty" ), "SE0032" );
        }

        String propertyName = name.toLowerCase();

        // An empty or blank export format falls back to "java", the same default getErrorMessages
        // assumes when the key is absent.
        if( "export_fmt".equals( propertyName ) && ( value == null || value.trim().length() == 0 ) ) {
            value = "java";
        }

        // Keys are lower-cased on entry, so every lookup below lower-cases the name too. A null
        // value here makes Properties throw.
        properties.setProperty( propertyName, value );
    }

    /**
     * Gets the entry in the poperties Properties with the given name.
     * 
     * @param name the name (as key) to access the entry
     * @return the value, which is mapped to <code>name</code>. If no mapping exists, <code>null</code> will be returned.
     */
    public String getPropertyValue( String name ) {
        return properties.getProperty( name.toLowerCase() );
    }

    /**
     * Gets the name of the dynamic properties class. Returns <code>null</code> if none is set.
     * 
     * @return name of the dynamic properties class.
     */
    public String getDynamicPropertiesClass() {
        return dynamicPropertiesClass;
    }

    /**
     * Sets the new dynamic properties class.
     * 
     * @param dynamicPropertiesClass name of the dynamic properties class.
     */
    public void setDynamicPropertiesClass( String dynamicPropertiesClass ) {
        this.dynamicParams.clear();
        if( dynamicPropertiesClass == null || dynamicPropertiesClass.trim().length() == 0 ) {
            this.dynamicPropertiesClass = null;
        } else {
            int i0 = dynamicPropertiesClass.lastIndexOf( "|(" );
            int i1 = dynamicPropertiesClass.lastIndexOf( ")|" );
            // Parameters are read from the last "|(" ... ")|" section. Without such a section the
            // parameter list stays empty after the clear above.
            if( i0 >= 0 && i1 > i0 ) /* now try to extract the parameters */{
                this.dynamicParams = BaseUtils.getParams( dynamicPropertiesClass.substring( i0 + 2, i1 ), ",|;" );
            }
            this.dynamicPropertiesClass = dynamicPropertiesClass;
        }
    }

    /**
     * Gets if this report is has to be dynamically generated.
     * 
     * @return <code>true</code> if this rep it is dynamically generated, <code>false</code> otherwise.
     */
    public boolean isDynamic() {
        return dynamicPropertiesClass != null && dynamicPropertiesClass.trim().length() != 0;
    }

    /**
     * Gets the instance of the dynamic properties class. If this method fails (e.g. the class is not found), <code>null</code> is returned.
     * 
     * @return instance of the dynamic properties class or <code>null</code> if this method fails.
     */
    public DynamicProperties getDynamicPropertiesClassInstance() {
        try {
            return createDynamicPropertiesInstance();
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Creates the new instance of the dynamic properties class with the configured parameters.
     *
     * @return instance of the defined dynamic properties.
     * @throws ClassNotFoundException if a class was not found
     * @throws NoSuchMethodException if no matching constructor exists
     * @throws InstantiationException if the class cannot be instantiated
     * @throws IllegalAccessException if the constructor is not accessible
     * @throws InvocationTargetException if the constructor throws an exception
     */
    private DynamicProperties createDynamicPropertiesInstance() throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, InvocationTargetException {
        String className = "";
        // The class name is whatever precedes the first "|(". At index 0 the whole string is used
        // as the class name.
        int i0 = dynamicPropertiesClass.indexOf( "|(" );
        if( i0 > 0 ) {
            className = dynamicPropertiesClass.substring( 0, i0 );
        } else {
            className = dynamicPropertiesClass;
        }
        Class clazz = BaseUtils.classForName( className );

        Class[] classes = new Class[dynamicParams.size()];
        int i1 = dynamicPropertiesClass.indexOf( ")|" );
        if( i1 > 0 && i1 > i0 ) /* now try to extract the parameters */{
            // The same section is parsed again, this time as parameter type names. They are
            // matched by position with the values stored in dynamicParams, so both lists need the
            // same length or get(i) throws.
            List params = BaseUtils.getParams( dynamicPropertiesClass.substring( i0 + 2, i1 ), ",|;" );
            classes = new Class[params.size()];
            for( int i = 0; i < params.size(); i++ ) {
                String clsName = params.get( i ).toString();
                Object obj = dynamicParams.get( i );
                // Types are chosen by substring match, so any name containing "int", such as
                // "Integer" or "Point", maps to primitive int. Empty values are replaced with a
                // primitive default so the constructor call can unbox them.
                if( clsName.toLowerCase().contains( "double" ) ) {
                    classes[i] = double.class;
                    if( obj == null || obj.toString().isEmpty() ) {
                        dynamicParams.set( i, 0.0 );
                    }
                } else if( clsName.toLowerCase().contains( "int" ) ) {
                    classes[i] = int.class;
                    if( obj == null || obj.toString().isEmpty() ) {
                        dynamicParams.set( i, 0 );
                    }
                } else if( clsName.toLowerCase().contains( "boolean" ) ) {
                    classes[i] = boolean.class;
                    if( obj == null || obj.toString().isEmpty() ) {
                        dynamicParams.set( i, Boolean.FALSE );
                    }

                } else {
                    // object
                    classes[i] = Class.forName( clsName );
                    // A value that is not an instance of the declared type is passed as
                    // null instead.
                    if( obj != null && !classes[i].isInstance( obj ) ) {
                        dynamicParams.set( i, null );
                    }
                }
            }
        }
        // The lookup needs a public constructor whose parameter types match exactly. A wrong
        // result type surfaces as ClassCastException, which getErrorMessages reports.
        DynamicProperties prop = (DynamicProperties)clazz.getConstructor( classes ).newInstance( dynamicParams.toArray() );

        return prop;
    }

    /**
     * Gets the name which identifies the corresponding schedule.
     * 
     * @return the name of the corresponding schedule.
     */
    public String getScheduleName() {
        return scheduleName;
    }

    /**
     * Sets all properties in the input Properties object to the internal properties of this schedule.
     * 
     * @param props a Properties object which contains different property, value pairs.
     */
    public void addAllProperties( Properties props ) {
        if( props == null ) {
            return;
        }

        // Assumes every key is a String. Any other key type makes toArray throw
        // ArrayStoreException.
        String[] keys = props.keySet().toArray( new String[props.size()] );

        // The first failing entry ends the loop, so the keys after it are not added.
        try {
            for( int i = 0; i < keys.length; i++ ) {
                addProperty( keys[i].toLowerCase(), props.getProperty( keys[i] ) );
            }
        } catch( ScheduleException e ) {
            // ignore all export exceptions
        }
    }

    /**
     * Gets a copy of all properties set to this Report. The "report" property is replaced by its URL if it can be resolved.
     * 
     * @return Properties object containing all properties of this Report.
     */
    public Properties getProperties() {

        // clone whatever we have
        Properties props = (Properties)properties.clone();

        // resolve the report location to a URL
        String reportIn = props.getProperty( "report" );

        // test url
        URL url = null;
        try {
            // A null or relative value makes this throw MalformedURLException and falls through to
            // the file-path attempt.
            url = new URL( reportIn );
        } catch( MalformedURLException e ) {
            // nothing
        }

        // assume not an url, therefore a file path
        if( url == null && reportIn != null ) {
            try {
                // Opening and closing a stream confirms that the file exists. If it cannot be
                // read, url is reset so the raw value is kept. A null path is not tried as a
                // file.
                url = new File( reportIn ).toURI().toURL();
                url.openStream().close(); // file? guess so
            } catch( MalformedURLException e ) {
                // illegal arg, e.g. empty
            } catch( IOException ioe ) {
                url = null;
            }
        }

        // replace with url string if successfully resolved
        // Note: the original value is kept if the url could not be resolved
        if( url != null ) {
            props.setProperty( "report", url.toString() );
        }

        return props;
    }

    /**
     * This method removes from the internal properties-mapping an entry with a given key.
     * 
     * @param key the key of the entry that has to be removed.
     */
    public void removeProperty( String key ) {
        properties.remove( key.toLowerCase() );
    }

    /**
     * Returns if the current schedule object is valid.
     * 
     * @return <code>true</code> if valid, <code>false</code> if not valid
     */
    public boolean isValid() {
        // returns valid if no error message occurred
        return getErrorMessages().length == 0;
    }

    /**
     * This Method controls the format of the object parameters and returns an error Value in the case of illegal data content.
     * 
     * @return the error-Message in case of illegal content.
     */
    public String[] getErrorMessages() {
        List<String> list = new ArrayList<String>();
        // The report counts as valid only if the owning task returns this very object under its
        // schedule name.
        ScheduleReport report = task.getReport( this.scheduleName );
        if( report == null ) {
            list.add( ScheduleUtils.getMsg( "schedulereport.err.report_not_found_in_task" ) );
        } else if( !equals( report ) ) {
            list.add( ScheduleUtils.getMsg( "schedulereport.err.report_of_task_is_not_this" ) );
        }

        // check the report location
        String reportProp = properties.getProperty( "report" );
        String exportProp = properties.getProperty( "export_fmt", "java" );
        list.addAll( SchedulerValidator.validateScheduleReportLocation( reportProp, exportProp ) );

        // if the property dynamic is set, we need to re-evaluate the
        // contained dynamic properties class to check for its validity
        if( dynamicPropertiesClass != null ) {
            try {
                // A real instance is built to validate the class, so the constructor runs, and may
                // have side effects, on every validity check.
                DynamicProperties propRes = createDynamicPropertiesInstance();

                // check if abstract, that cannot be instantiated
                if( ( propRes.getClass().getModifiers() & Modifier.ABSTRACT ) != 0 ) {
                    list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_abstract", dynamicPropertiesClass ) );
                }
            } catch( ClassNotFoundException e1 ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_not_found", dynamicPropertiesClass ) );
            } catch( SecurityException e1 ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_security", dynamicPropertiesClass ) );
            } catch( NoSuchMethodException e1 ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_no_method", dynamicPropertiesClass ) );
            } catch( IllegalArgumentException e1 ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_argument", dynamicPropertiesClass ) );
            } catch( InstantiationException e ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_abstract", dynamicPropertiesClass ) );
            } catch( IllegalAccessException e ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_access", dynamicPropertiesClass ) );
            } catch( InvocationTargetException e ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_invocation", dynamicPropertiesClass ) );
            } catch( ClassCastException e ) {
                list.add( ScheduleUtils.getMsg( "schedulereport.err.dynamic_properties_not_implementing", dynamicPropertiesClass ) );
            }
        }

        return list.toArray( new String[list.size()] );
    }

    /**
     * Returns a textual representation of this object in <code>String</code>-Format. Method overrides <code>String</code>.
     * 
     * @return the textual representation of this object.
     */
    @Override
    public String toString() {
        StringBuffer str1x = new StringBuffer();

        str1x.append( "[ScheduleReport] " );
        str1x.append( "scheduleName=" );
        str1x.append( getScheduleName() );

        return str1x.toString();
    }

    /**
     * Set a new value to the parameter type of this report. If the property is not defined, an exception gets thrown.
     * 
     * @param name name of the property to set the type
     * @param type new value of the property
     * @throws ScheduleException thrown in case of undefined property
     */
    public void setPropertyType( String name, int type ) throws ScheduleException {
        if( getPropertyValue( name ) != null ) {
            // Types can only be set for names that already have a value, and they are stored under
            // the lower-cased name to match the property keys.
            propertyTypes.put( name.toLowerCase(), new Integer( type ) );
        } else {
            throw new ScheduleException( ScheduleUtils.getMsg( "schedulereport.set_property_type_not_defined", name ), "SE0033" );
        }
    }

    /**
     * Get the type of the parameter, with name corresponding to the paramer name.
     * 
     * @param name name of the property to get the type
     * @return return the value of the property type
     */
    public int getPropertyType( String name ) {
        Integer i = propertyTypes.get( name.toLowerCase() );

        if( i != null ) {
            return i.intValue();
        }

        // -1 signals that no type was set.
        return -1;
    }
}
