/*
 * Defines the user field stored under the key "telephone" as a string searched with a phone number
 * tokenizer, with its display name looked up by key on each call. Null values become the empty
 * string before the inherited correction. Validation rejects null and values over 50 characters,
 * after running the inherited checks.
 */
package com.inet.usersandgroups.api.user.fields;

import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.PhoneNumberTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * User field for saving a telephone number to a user account.
 */
public class FieldTelephone extends UserField<String>
{
    /** Key value of this field. */
    public static final String KEY = "telephone";

    /**
     * Creates a new instance.
     */
    public FieldTelephone()
    {
        super(createSearchTag(), "");
    }

    private static SearchTag createSearchTag()
    {
        // Each search tag gets its own PhoneNumberTokenizer instance.
        return new SearchTag(KEY, new PhoneNumberTokenizer(), 800, KEY, true)
        {
            @Override
            public String getDisplayName()
            {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public String getValidOrDefaultValue(String telephoneNumber, GUID accountGuid)
    {
        if (telephoneNumber == null)
        {
            return "";
        }
        return super.getValidOrDefaultValue(telephoneNumber, accountGuid);
    }

    @Override
    public void validate(String telephoneNumber)
    {
        super.validate(telephoneNumber);
        BasicFieldValidation.throwIfNull(telephoneNumber);
        BasicFieldValidation.throwIfLengthExceedsLimit(telephoneNumber, 50);
    }
}
