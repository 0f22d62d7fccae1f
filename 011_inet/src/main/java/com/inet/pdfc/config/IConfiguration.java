package com.inet.pdfc.config;

import com.inet.pdfc.modules.ModuleType;
import com.inet.pdfc.normalizers.NormalizerType;

import java.util.List;

/**
 * This interface declares all methods of the Configuration class that are needed by other classes to
 * receive (a) configuration value(s).
 * 
 */
public interface IConfiguration {
    
    /**
     * Will return a List of ModuleTypes based on the MODULES property setting.
     * @return a List of ModuleTypes.
     */
    public List<ModuleType> getModuleTypes();
    
    /**
     * Will return a List of NormalizerTypes based on the NORMALIZERS property setting.
     * @return a List of NormalizerTypes.
     */
    public List<NormalizerType> getNormalizerTypes();

    /**
     * Returns the Object for the given property.
     * @param property The property for which the Object should be returned.
     * @return the Object for the given property.
     */
    public Object getObject( PDFCProperty property );

    /**
     * Returns the String value for the given property.
     * @param property The property for which the String value should be returned.
     * @return the String value for the given property.
     */
    public String getString( PDFCProperty property );

    /**
     * Returns the int value for the given property.
     * @param property The property for which the int value should be returned.
     * @return the int value for the given property.
     */
    public int getInt( PDFCProperty property );

    /**
     * Returns the double value for the given property.
     * @param property The property for which the double value should be returned.
     * @return the double value for the given property.
     */
    public double getDouble( PDFCProperty property );

    /**
     * Returns the boolean value for the given property.
     * @param property The property for which the boolean value should be returned.
     * @return the boolean value for the given property.
     */
    public boolean getBool( PDFCProperty property );

    /**
     * Updates the value for the given property with the new Object.
     * @param property The PDFCProperty for which the Object should be used.
     * @param object The new value for the given property.
     */
    public void putObject( PDFCProperty property, Object object );

    /**
     * Returns the Object for the given property.
     * @param property The property for which the Object should be returned.
     * @return the Object for the given property.
     */
    public Object getObject( String property );

    /**
     * Returns the String value for the given property.
     * @param property The property for which the String value should be returned.
     * @return the String value for the given property.
     */
    public String getString( String property );

    /**
     * Returns the int value for the given property.
     * @param property The property for which the int value should be returned.
     * @return the int value for the given property.
     */
    public int getInt( String property );

    /**
     * Returns the double value for the given property.
     * @param property The property for which the double value should be returned.
     * @return the double value for the given property.
     */
    public double getDouble( String property );

    /**
     * Returns the boolean value for the given property.
     * @param property The property for which the boolean value should be returned.
     * @return the boolean value for the given property.
     */
    public boolean getBool( String property );

    /**
     * Updates the value for the given property with the new Object.
     * @param property The property for which the Object should be used.
     * @param object The new value for the given property.
     */
    public void putObject( String property, Object object );

}
