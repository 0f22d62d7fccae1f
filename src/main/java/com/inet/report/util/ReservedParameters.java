package com.inet.report.util;

import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Properties;

/**
 * Collector class for all parameter names that are used by the command controller servlet.
 */
public class ReservedParameters
{
    /**
     * Compares the hash code of two Objects
     */
    static class HashCodeComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // Orders by descending hash code; distinct keys with equal hash codes compare as
            // equal, so their relative order stays unspecified.
            if (o1.hashCode() < o2.hashCode())
            {
                return 1;
            }
            else if (o1.hashCode() == o2.hashCode())
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
    }

    private static final Comparator<Object> hashCodeComparator = new HashCodeComparator();

    /**
     * Shared mutable static set, changed at runtime by setReservedKey without synchronization.
     */
    private static final HashSet<String> reservedKeys = new HashSet<String>(25);
    static {
        reservedKeys.add("context");
        reservedKeys.add("grouptree");
        reservedKeys.add("cmd");
        reservedKeys.add("init");
        reservedKeys.add("vgen");
        reservedKeys.add("locale");
        reservedKeys.add("vfmt");
        reservedKeys.add("page");
        reservedKeys.add("viewer");
        reservedKeys.add("pversion");
        reservedKeys.add("promptonrefresh");
        reservedKeys.add("incomplete_page");
        reservedKeys.add("incomplete_page_count");
        reservedKeys.add("ttl_info");
        reservedKeys.add("content");
        reservedKeys.add("http_server");
        reservedKeys.add("http_server_port");
        reservedKeys.add("http_server_base");
        reservedKeys.add("application_context");
        reservedKeys.add("selectprompt");
        reservedKeys.add("http_method");
        reservedKeys.add("http_url");
        reservedKeys.add("cookie");
        reservedKeys.add("getscheduleinprocessreport");
        reservedKeys.add("PropertyChecker");
    }

    /**
     * Returns true if the passed key is reserved.
     * @param key the key to check
     * @return true if the passed key is reserved
     */
    public static boolean isReservedKey(String key)
    {
        return reservedKeys.contains(key);
    }

    /**
     * Builds a query string out of the given params.
     *
     * @param props The reports params
     * @param shouldSort true, if the params should be sorted
     * @param onlyUserDefined if false, reserved keys are left out
     * @return the query string
     */
    public static String buildQueryString(Properties props, boolean shouldSort, boolean onlyUserDefined)
    {

        StringBuilder buff = new StringBuilder();
        String[] keysToSort = new String[props.size()];
        int keysToSortCount = 0;
        for (String key : props.stringPropertyNames())
        {
            // onlyUserDefined false skips reserved keys; true keeps every key.
            if (reservedKeys.contains(key) && !onlyUserDefined)
            {
                continue;
            }
            keysToSort[keysToSortCount++] = key;
        }
        // Sort the keys, so the resulting string does not vary if no parameters have changed.
        if (shouldSort)
        {
            // Sorting by hash code gives a stable order for the same key set, not an alphabetical
            // one.
            Arrays.sort(keysToSort, 0, keysToSortCount, hashCodeComparator);
        }
        for (int i = 0; i < keysToSortCount; i++)
        {
            String key = keysToSort[i];
            String value = props.getProperty(key, "");
            if ("password".equalsIgnoreCase(key))
            {
                // The stored password is decrypted, then either XOR-encoded for the sorted form or
                // encrypted again.
                value = Encryption.decrypt(value);
                value = shouldSort ? xorEncode(value) : Encryption.encrypt(value);
            }
            if (i != 0)
            {
                buff.append("&");
            }
            // Keys are left unencoded in the sorted form; values are always URL-encoded.
            buff.append(shouldSort ? key : EncodingFunctions.encodeUrlParameter(key));
            buff.append("=");
            buff.append(EncodingFunctions.encodeUrlParameter(value));
        }
        // Append the account ID of the current user
        if (shouldSort)
        {
            // The sorted form gets the current user's account ID appended, so identical parameters
            // of different users give different strings.
            GUID guid = UserManager.getInstance().getCurrentUserAccountID();
            if (guid != null)
            {
                buff.append("&");
                buff.append(guid.toString());
            }
        }
        return buff.toString();
    }

    /**
     * Add or remove a reserved key.
     * @param key full key name
     * @param remove <code>true</code> to remove the key, <code>false</code> to add it
     */
    public static void setReservedKey(String key, boolean remove)
    {
        if (remove)
        {
            reservedKeys.remove(key);
        }
        else
        {
            reservedKeys.add(key);
        }
    }

    /*
     * XOR encode for the password.
     */
    private static String xorEncode(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Each output char is the running XOR of 'E' with all chars so far, so the result depends
        // on the whole prefix.
        char key = 'E';
        char[] chars = new char[value.length()];
        for (int i = 0; i < value.length(); i++)
        {
            key ^= value.charAt(i);
            chars[i] = key;
        }
        return new String(chars);
    }
}
