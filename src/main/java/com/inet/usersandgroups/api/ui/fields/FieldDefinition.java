package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.Type;

/**
 * Describes the definition of single field for a user or group in a generic way, which can be used in the admin UI to render
 * the fields.
 *
 */
@InternalApi
public abstract class FieldDefinition
{
  /**
   * Display type for currency values
   */
  public static final String FIELDTYPE_CURRENCY = "fieldtype_currency";

  /**
   * Display type for boolean values
   */
  public static final String FIELDTYPE_BOOLEAN = "fieldtype_boolean";

  /**
   * Display type for string values
   */
  public static final String FIELDTYPE_STRING = "fieldtype_string";

  /**
   * Display type for string lists
   */
  public static final String FIELDTYPE_STRING_LIST = "fieldtype_string_list";

  /**
   * Display type for multiline string values
   */
  public static final String FIELDTYPE_MULTILINE = "fieldtype_multiline";

  /**
   * Display type for integer lists
   */
  public static final String FIELDTYPE_INTEGER_LIST = "fieldtype_integer_list";

  /**
   * Display type for multiple values in a single input box
   */
  public static final String FIELDTYPE_COMMA_SEPARATED = "fieldtype_comma_separated";

  /**
   * Display type for integer values
   */
  public static final String FIELDTYPE_INTEGER = "fieldtype_integer";

  /**
   * Display type for double values
   */
  public static final String FIELDTYPE_DOUBLE = "fieldtype_double";

  /**
   * Display type for values selected from a list
   */
  public static final String FIELDTYPE_SELECT = "fieldtype_select";

  /**
   * Display type for permissions
   */
  public static final String FIELDTYPE_PERMISSION = "fieldtype_permission";

  /**
   * Display type for the members of a group
   */
  public static final String FIELDTYPE_MEMBERS = "fieldtype_members";

  /**
   * Display type for the logins of a user
   */
  public static final String FIELDTYPE_LOGINS = "fieldtype_logins";

  /**
   * Display type for the stay-logged-in sessions of a user
   */
  public static final String FIELDTYPE_STAYLOGGEDINSESSIONS = "fieldtype_stayloggedinsessions";

  /**
   * Display type for the account settings of a user
   */
  public static final String FIELDTYPE_ACCOUNTSETTINGS = "fieldtype_accountsettings";

  /**
   * Display type for hints
   */
  public static final String FIELDTYPE_HINT = "fieldtype_hint";

  /**
   * Display type for time ranges
   */
  public static final String FIELDTYPE_TIMERANGE = "fieldtype_timerange";

  /**
   * Display type for dates
   */
  public static final String FIELDTYPE_DATE = "fieldtype_date";

  /**
   * Display type for date and time values
   */
  public static final String FIELDTYPE_DATE_TIME = "fieldtype_date_time";

  /**
   * Display type for time values
   */
  public static final String FIELDTYPE_TIME = "fieldtype_time";

  /**
   * The fields are read by the admin UI to group and order field rendering.
   */
  private String groupKey;

  private Type groupingType;

  private String fieldKey;

  /**
   * This is expected to be one of the FIELDTYPE_ constants in this class.
   */
  private String displayType;

  /**
   * Despite the constructor documentation, this value is not final: setSortPrio can overwrite it
   * after construction.
   */
  private int priority;

  /**
   * Creates a new instance.
   *
   * @param groupKey the key for the group to which the field belongs
   * @param groupingType the type for the group to which the field belongs
   * @param fieldKey unique id for the field
   * @param displayType unique id to describe the type of the field for a gui
   * @param priority position or priority of this field in comparison to other fields or groups
   */
  public FieldDefinition( String groupKey, Type groupingType, String fieldKey, String displayType, int priority )
  {
    this.groupKey = groupKey;
    this.groupingType = groupingType;
    this.fieldKey = fieldKey;
    this.displayType = displayType;
    this.priority = priority;
  }

  /**
   * Returns the key of the group, to which the field belongs
   *
   * @return the key
   */
  public String getGroupKey()
  {
    return groupKey;
  }

  /**
   * Returns the type of the group, to which the field belongs
   *
   * @return the type
   */
  public Type getGroupingType()
  {
    return groupingType;
  }

  /**
   * Returns the key of the field
   *
   * @return the key
   */
  public String getFieldKey()
  {
    return fieldKey;
  }

  /**
   * Return the display type of this field
   *
   * @return the display type
   */
  public String getDisplayType()
  {
    return displayType;
  }

  /**
   * Return the priority of this field
   *
   * @return the priority
   */
  public int getPriority()
  {
    return priority;
  }

  /**
   * Get the label of the field.
   *
   * @return the label of the field
   */
  public abstract String getLabel();

  /**
   * Subclasses can use this to reorder the field relative to others once the field already exists.
   */
  protected void setSortPrio( int prio )
  {
    this.priority = prio;
  }

}
