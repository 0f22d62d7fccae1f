package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper class for using enum lists in configurations.
 */
@InternalApi
public class EnumParser {

    /**
     * Parsing the configuration value for the given key into a list which contains all known enum values specified in the
     * configuration.
     *
     * @param <T> Enum type to use
     * @param config where to search
     * @param key for enum list
     * @param enumtype Class type of the enum
     * @return a List of enums found in the configuration and are still present in the runtime
     */
    public static <T extends Enum<T>> @Nonnull List<T> getConfiguredValues(@Nonnull IProfile config, @Nonnull PDFCProperty<?> key,
                                                                      @Nonnull Class<T> enumtype) {
        List<T> optionSet = new ArrayList<>();

        // A missing or empty value gives an empty list, not an error.
        String valueString = config.getString(key);
        if (valueString == null || valueString.length() == 0) {
            return optionSet;
        }
        for (String enumText : EnumParser.splitEnumValues(valueString)) {
            if (enumText.length() == 0) {
                continue;
            }
            try {
                // Names are case-sensitive. An unknown name is logged and skipped, so the rest of
                // the list still loads.
                optionSet.add(Enum.valueOf(enumtype, enumText.trim()));
            } catch (Throwable t) {
                String info = "Config parameter '" + enumText + "' for " + key;
                PDFCCore.LOGGER_CORE.error(PdfcException.create(PdfcErrorCode.savedValueNoLongerExists, t, info));
            }
        }
        return optionSet;
    }

    /**
     * Split the given enumList values. The semicolon or the comma is used as a delimiter. In addition any white spaces
     * around the delimiters are removed.
     *
     * @param enumList associated with key
     * @return array of values. An empty array if enumList is null.
     */
    public static @Nonnull String[] splitEnumValues(String enumList) {
        // Commas and semicolons both split, and spaces around them are dropped. Leading and
        // trailing blanks of the whole string stay, and the caller trims each part.
        return enumList != null ? enumList.split("\\s*[,;]\\s*") : new String[0];
    }

    /**
     * Check if the given enum string value is valid.
     *
     * @param <T> Enum type to use
     * @param singleEnumValue a String which must match the valueOf method of type T
     * @param enumtype the class of Enum to test the value against
     * @return true if singleEnumValue is a value of the given enum type
     */
    public static <T extends Enum<T>> boolean isValidValue(@Nonnull String singleEnumValue, @Nonnull Class<T> enumtype) {
        try {
            Enum.valueOf(enumtype, singleEnumValue.trim());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tests for the occurrence of a given value
     *
     * @param valueToFind the value to look for
     * @param setAsString the comma separated list as a String value
     * @return true if valueToFind is an element of the given list
     */
    public static boolean isInList(String valueToFind, String setAsString) {
        if (setAsString == null) {
            return false;
        } else {
            // Only commas split here. Spaces after a comma are kept, so "a, b" does not contain
            // "b".
            List<String> list = Arrays.asList(setAsString.trim().split(","));
            return list.contains(valueToFind);
        }
    }

    /**
     * Removes or adds a new element to a List-Property.
     *
     * @param key The element to manipulate
     * @param value to add or remove
     * @param add Should the value be added
     * @param profile The profile which is modified
     *
     * @return Was the profile changed.
     */
    public static boolean modifyListProperty(PDFCProperty<?> key, String value, boolean add, IProfile profile) {
        if (key == null) {
            return false;
        } else if (add) {
            return profile.addListValue(key, value);
        } else {
            return profile.removeListValue(key, value);
        }
    }

    /**
     * Removes or adds a new element to a List-Property. 
     * Same as {@link #modifyListProperty(PDFCProperty, String, boolean, IProfile)} but accepts Strings instead of PDFCProperty.
     *
     * @param key The element to manipulate
     * @param value to add or remove
     * @param add Should the value be added
     * @param profile The profile which is modified
     *
     * @return Was the profile changed.
     */
    public static boolean modifyListProperty(String key, String value, boolean add, IProfile profile){
        
        //get the property if the key is a known list property
        PDFCProperty<?> property = PDFCProperty.valueOf(key);
        if(property != null && property.isListProperty()){
            return modifyListProperty(property, value, add, profile);
        }
        
        //fallback
        List<String> list = Arrays.asList(profile.getString(key).trim().split(","));
        boolean dirty = false;
        if (add) {
            if (!list.contains(value)) {
                //create new list which is then modifiable!
                list = new ArrayList<>(list);
                dirty = list.add(value);
            }
        } else {
            if (list.contains(value)) {
                //create new list which is then modifiable!
                list = new ArrayList<>(list);
                dirty = list.remove(value);
            }
        }
        
        if (dirty) {
            //splitting an empty value string returns "" instead of an empty list
            list.remove("");
            String listAsValue = String.join(",", list.toArray(new String[list.size()]));
            profile.putValue(key, listAsValue);
        }
        return dirty;
        
    }
}
