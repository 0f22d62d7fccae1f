/*
 * Defines the user field stored under the key "firstname" as a string searched with the default
 * text tokenizer, with its display name looked up by key on each call. A null name becomes the
 * empty string before the inherited correction runs. Validation adds a null check and a
 * 50-character limit after the inherited checks.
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
 * User field for saving the first name of a user account.
 */
@InternalApi
public class FieldFirstName extends UserField<String>
{
    /** Key value of this field. */
    public static final String KEY = "firstname";

    /**
     * Creates a new instance.
     */
    public FieldFirstName()
    {
        super(createSearchTag(), "");
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 950, KEY, true)
        {
            @Override
            public String getDisplayName()
            {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public String getValidOrDefaultValue(String firstName, GUID accountGuid)
    {
        // Answering null here means the inherited method only ever receives a non-null name.
        if (firstName == null)
        {
            return "";
        }
        return super.getValidOrDefaultValue(firstName, accountGuid);
    }

    @Override
    public void validate(String firstName)
    {
        super.validate(firstName);
        BasicFieldValidation.throwIfNull(firstName);
        BasicFieldValidation.throwIfLengthExceedsLimit(firstName, 50);
    }
}
