/*
 * Defines the optional note field stored under the key "note" as a string searched with the
 * default text tokenizer, with its display name resolved by key on each call. Null is normalized
 * to the empty string before the inherited correction. Validation allows up to 1000 characters and
 * rejects null, after the inherited checks.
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
 * User field for saving an optional note to a user account.
 */
@InternalApi
public class FieldNote extends UserField<String>
{
    /** Key value of this field. */
    public static final String KEY = "note";

    /**
     * Creates a new instance.
     */
    public FieldNote()
    {
        super(createSearchTag(), "");
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 1500, KEY, true)
        {
            @Override
            public String getDisplayName()
            {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public String getValidOrDefaultValue(String note, GUID accountGuid)
    {
        if (note == null)
        {
            return "";
        }
        return super.getValidOrDefaultValue(note, accountGuid);
    }

    @Override
    public void validate(String note)
    {
        super.validate(note);
        BasicFieldValidation.throwIfNull(note);
        // The note limit is 1000 characters, well above the 50 used for name and telephone fields.
        BasicFieldValidation.throwIfLengthExceedsLimit(note, 1000);
    }
}
