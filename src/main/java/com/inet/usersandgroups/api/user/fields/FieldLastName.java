/*
 * Defines the user field stored under the key "lastname" as a string searched with the default
 * text tokenizer, with its display name looked up by key on each call. A null value is mapped to
 * the empty string before the inherited correction. Validation rejects null and names longer than
 * 50 characters, after the inherited checks.
 */
package com.inet.usersandgroups.api.user.fields;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * User field for saving the last name of a user account.
 */
@InternalApi
public class FieldLastName extends UserField<String>
{
    /** Key value of this field. */
    public static final String KEY = "lastname";

    /**
     * Creates a new instance.
     */
    public FieldLastName()
    {
        super(createSearchTag(), "");
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 1200, KEY, true)
        {
            @Override
            public String getDisplayName()
            {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public String getValidOrDefaultValue(String lastName, GUID accountGuid)
    {
        // Handled before delegating, so the superclass method is never called with null.
        if (lastName == null)
        {
            return "";
        }
        return super.getValidOrDefaultValue(lastName, accountGuid);
    }

    @Override
    public void validate(String lastName)
    {
        super.validate(lastName);
        BasicFieldValidation.throwIfNull(lastName);
        BasicFieldValidation.throwIfLengthExceedsLimit(lastName, 50);
    }
}
