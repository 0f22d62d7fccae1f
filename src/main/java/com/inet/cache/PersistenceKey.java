package com.inet.cache;

import com.inet.annotations.JsonData;

import java.io.Serializable;

/**
 * A unique key for a resource in the persistence-data, e.g. a cluster id or license id.<br>
 * A key is the main identification for a resource. The length of a key should never exceed {@link #KEY_VALUE_LENGTH_LIMIT}.
 * The {@link #keyValue() key-value} is also used for the {@link #toFileName() file-name}.<br>
 * <b>Important</b>: Every key is case insensitiv, since the {@link #keyValue() key-value} is transferred to it's lower-case string representation.
 * 
 */
@JsonData
public class PersistenceKey implements Serializable {

    /**
     * Prefix for all file-names which contains data which shall be managed
     * as a resource of this key.
     */
    public static final String FILE_NAME_PREFIX = "inet_";

    /**
     * The maximum length a file-name can have.
     */
    public static final int FILE_NAME_LENGTH_LIMIT = 200;

    /**
     * The maximum length a {@link #keyValue() key-value} can have. This is calculated base on {@link #FILE_NAME_LENGTH_LIMIT} minus the length of {@link #FILE_NAME_PREFIX}.
     */
    public static final int KEY_VALUE_LENGTH_LIMIT = FILE_NAME_LENGTH_LIMIT - FILE_NAME_PREFIX.length();

    /**
     * The lower-case value of the key.
     */
    private final String keyValue;

    /**
     * Default constructor for the serialization.
     */
    @SuppressWarnings("unused")
    private PersistenceKey() {
        // Only used by deserialization, so a key built this way holds null until a value is filled
        // in; equals and hashCode accept that null.
        keyValue = null;
    }

    /**
     * Constructor for the key of the managed resource. The given <code>keyValue</code> must be alphanumeric and must not exceed {@link #KEY_VALUE_LENGTH_LIMIT}.
     * @param keyValue the key value.
     */
    private PersistenceKey(String keyValue) {
        if (!isValidKeyValue(keyValue))
        {
            throw new IllegalArgumentException("given key is invalid: " + keyValue);
        }
        // The key is checked before lowercasing, then stored in lower case, so "ABC" and "abc"
        // give equal keys and the same file name.
        this.keyValue = keyValue.toLowerCase();
    }

    /**
     * Create a new key for a persistence resource using the given keyValue.
     * @param keyValue the new key value
     * @return the created key object
     */
    public static PersistenceKey create(String keyValue) {
        return new PersistenceKey(keyValue);
    }

    /**
     * Get the unique value of the key.
     * @return the key value
     */
    public String keyValue() {
        return keyValue;
    }

    /**
     * Build the file name for every key.
     * @return the file name to be used for persisting the data of this key.
     */
    public String toFileName() {
        return FILE_NAME_PREFIX + keyValue;
    }

    /**
     * Create a new key using the key value which is extracted from the given file name.
     * @param fileName the file name which shall have a key value extractable by the {@link #isValidFileNameOfManageableResource(String)} method
     * @return the key object created by the key value extracted from the file name. This returns <code>null</code> for invalid file names.
     */
    public static PersistenceKey fromFileName(String fileName) {
        if (isValidFileNameOfManageableResource(fileName))
        {
            // A name that passes the check goes through create again, so validation runs twice;
            // the call cannot throw after a passing check.
            return PersistenceKey.create(fileName.substring(FILE_NAME_PREFIX.length()));
        }
        return null;
    }

    /**
     * Test if the given file name contains data which shall be managed as a resource. This is done
     * by test if the file name has the {@link #FILE_NAME_PREFIX} and is still has a valid key value after prefix removal.
     * @param fileName the file name to be tested
     * @return <code>true</code>, if the file name is valid and can be used by a resource manager, otherwise <code>false</code>
     */
    public static boolean isValidFileNameOfManageableResource(String fileName) {
        if ((fileName == null) || (!fileName.startsWith(FILE_NAME_PREFIX)))
        {
            return false;
        }
        // Only the part after the "inet_" prefix is validated, so "inet_" on its own is rejected
        // because the key must have at least one character.
        return isValidKeyValue(fileName.substring(FILE_NAME_PREFIX.length()));
    }

    /**
     * Verify if the given keyValue is a valid key value.
     * @param keyValue the value
     * @return only returns <code>true</code>, if the given value fulfills the requirements for key values
     */
    public static boolean isValidKeyValue(String keyValue) {
        // A key is 1 to 195 ASCII letters or digits, that is 200 minus the 5 character prefix.
        // Because of this, a file name never contains path separators or dots.
        return (keyValue != null) && (keyValue.length() <= KEY_VALUE_LENGTH_LIMIT) && (keyValue.matches("^[a-zA-Z0-9]+$"));
    }

    @Override
    public String toString() {
        // Returns null for a key created by the deserialization constructor.
        return keyValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyValue == null) ? 0 : keyValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PersistenceKey other = (PersistenceKey)obj;
        if (keyValue == null)
        {
            if (other.keyValue != null)
                return false;
        } else if (!keyValue.equals(other.keyValue))
            return false;
        return true;
    }
}
