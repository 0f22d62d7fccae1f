/*
 * Defines the user field stored under the key "email" as a string with a 100-character limit. Its
 * search tag tokenizes values with an email address tokenizer wrapped in a lambda, and looks up
 * its display name by key each time it is asked. A null value is turned into the empty string
 * before EmailAddressHelper corrects it. Validation runs the inherited checks first, then the
 * null, length and address checks in that order.
 */
package com.inet.usersandgroups.api.user.fields;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * User field for storing the email address of an user account.
 */
@InternalApi
public class FieldEmail extends UserField<String>
{
    /** Key value of this field. */
    public static final String KEY = "email";

    /**
     * Used by both getValidOrDefaultValue and validate, so the limit applied when a value is
     * corrected matches the one enforced on validation.
     */
    private static final int VALUE_LENGTH_LIMIT = 100;

    /**
     * Creates a new instance.
     */
    public FieldEmail()
    {
        // The second argument is the empty string, the same value getValidOrDefaultValue returns
        // for null.
        super(createSearchTag(), "");
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag(KEY, createTokenizer(), 1000, KEY, true)
        {
            // The display name is looked up by key on every call rather than fixed when the tag is
            // built.
            @Override
            public String getDisplayName()
            {
                return UsersAndGroups.getFieldDisplayName(KEY);
            }
        };
    }

    @SuppressWarnings({"resource", "WeakerAccess"})
    private static SearchTokenizer createTokenizer()
    {
        // One tokenizer instance is created per call and captured by the lambda, so every
        // tokenization through the returned tokenizer reuses it.
        final EmailAddressTokenizer tokenizer = new EmailAddressTokenizer();
        return (value, type) -> {
            Set tokens = tokenizer.tokens(value, type);
            // for type 3 an empty result is replaced by a single null token
            if (tokens.isEmpty() && type == 3)
            {
                return Collections.singleton(null);
            }
            return tokens;
        };
    }

    @Override
    public String getValidOrDefaultValue(String email, @Nullable GUID accountID)
    {
        if (email == null)
        {
            return "";
        }
        else
        {
            // Only non-null addresses reach the helper, which receives this field, the
            // 100-character limit and the account ID, which may be null.
            return EmailAddressHelper.get().getValidOrDefaultValue(this, email, VALUE_LENGTH_LIMIT, accountID);
        }
    }

    @Override
    public void validate(String email)
    {
        super.validate(email);
        BasicFieldValidation.throwIfNull(email);
        // The null check runs before the length and address checks, so those checks only see a
        // non-null string.
        BasicFieldValidation.throwIfLengthExceedsLimit(email, VALUE_LENGTH_LIMIT);
        EmailAddressHelper.get().throwIfContainsInvalidEmailAddresses(email);
    }
}
