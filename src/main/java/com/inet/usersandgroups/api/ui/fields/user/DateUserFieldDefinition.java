package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.http.servlet.ClientTimezone;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Abstract field definition for date values.
 */
public abstract class DateUserFieldDefinition extends UserFieldDefinition<Long> {

    /**
     * Creates a new instance.
     *
     * @param userField as user field of this definition
     * @param prio as order priority of a field
     * @param withTime True, if date contains also time information, false for only the date
     */
    public DateUserFieldDefinition(String groupKey, UserField<Long> userField, int prio, boolean withTime) {
        super(groupKey, withTime ? "fieldtype_date_time" : "fieldtype_date", prio, userField);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue(UserAccount userAccount) {

        Long value = null;

        if (userAccount != null) {
            UserField<Long> field = UserManager.getRecoveryEnabledInstance().getField(getFieldKey());
            value = userAccount.getValue(field);
        } else {
            value = getDefaultValue();
        }

        // Values without timezone are stored as UTC wall-clock time and shifted to the client zone
        // here, so the client shows the same clock time. Example: 12:00 UTC with a client in UTC+2
        // yields the instant 12:00 at UTC+2, which is 10:00 UTC.
        if (value != null && !withTimezone()) {
            ZoneId clientZone = ClientTimezone.getTimeZone().toZoneId();
            // Going through toEpochSecond drops the milliseconds, so the result is always a whole
            // second.
            value =
                LocalDateTime.ofInstant(Instant.ofEpochMilli(value), ZoneOffset.UTC).atZone(clientZone).toEpochSecond()
                    * 1000;
        }

        FieldValue fieldValue = new FieldValue(value == null ? null : value.toString());
        fieldValue.setVisibleInPreview(value != null);
        fieldValue.setEnabled(isEnabled());
        return fieldValue;
    }

    /**
     * Override this to return false, if the handled user field doesn't include a timezone.
     *
     * @return True, if timezone should used. False, otherwise
     */
    public boolean withTimezone() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long convertFromString(String value) {
        try {
            Long timeInMs = Long.valueOf(value);
            // Without timezone this reverses getFieldValue: the client-zone clock time is stored
            // as the same clock time in UTC.
            if (withTimezone()) {
                return timeInMs;
            }
            ZoneId clientZone = ClientTimezone.getTimeZone().toZoneId();
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMs),
                                           clientZone).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (NumberFormatException e) {
            // Non-numeric text gives null; a null input also ends here, since Long.valueOf(null)
            // throws NumberFormatException.
            return null;
        }
    }

}
