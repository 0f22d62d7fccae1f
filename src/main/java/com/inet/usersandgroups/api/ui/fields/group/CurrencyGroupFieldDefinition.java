package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.CurrencyFieldValue;

import java.util.Locale;

/**
 * Basic implementation of a field showing a currency value.
 */
public abstract class CurrencyGroupFieldDefinition extends DoubleGroupFieldDefinition
{

    /**
     * Create a new instance of the field.
     *
     * @param group - the group wherein the field is located
     * @param fieldKey - the key of the field
     * @param priority - the priority to sort the field in its panel
     */
    public CurrencyGroupFieldDefinition( String group, String fieldKey, int priority )
    {
        super( group, fieldKey, "fieldtype_currency", priority );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CurrencyFieldValue getFieldValue( UserGroupInfo userGroupInfo )
    {
        // The language comes from the client, but the country comes from the server default, so
        // the currency symbol follows the server's region.
        Locale locale = new Locale( ClientLocale.getThreadLocale().getLanguage(), Locale.getDefault().getCountry() );
        Double value = 0.d;
        if( userGroupInfo != null )
        {
            // This may still be null if the group has no value. The preview check below allows for
            // that.
            value = (Double) userGroupInfo.getValue( UserGroupManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        CurrencyFieldValue fieldValue = new CurrencyFieldValue( value, CurrencyUserFieldDefinition.getCurrency().getSymbol( locale ) );
        // Only positive amounts appear in the preview. Zero, negative and unset values are hidden.
        fieldValue.setVisibleInPreview( value != null && value.doubleValue() > 0 );
        return fieldValue;
    }

}
