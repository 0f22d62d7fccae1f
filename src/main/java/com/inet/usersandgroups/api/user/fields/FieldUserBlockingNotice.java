package com.inet.usersandgroups.api.user.fields;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * This field is just a simple optional string field containing a notice for a blocked user account.
 */
public class FieldUserBlockingNotice extends UserField<String>
{
    /** The key of the field. */
    public static final String KEY = "blockingnotice";

    /**
     * Same upper bound as for the note field.
     */
    private static final int MAX_VALUE_LENGTH = 1000;

    /**
     * Creates a new instance.
     */
    public FieldUserBlockingNotice()
    {
        // Unlike the other string fields, the default here is null, so no notice means no value.
        super(createSearchTag(), null);
    }

    private static SearchTag createSearchTag()
    {
        // The last argument is false here, unlike the other user fields.
        return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 905, KEY, false)
        {
            @Override
            public String getDisplayName()
            {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @Override
    public void validate(String value)
    {
        super.validate(value);
        // Null is allowed and treated as empty, so only the length is checked.
        value = value == null ? "" : value;
        BasicFieldValidation.throwIfLengthExceedsLimit(value, MAX_VALUE_LENGTH);
    }
}
