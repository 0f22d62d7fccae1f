package com.inet.report.adhoc.server.api.datasource;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.usersandgroups.api.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeGUID;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.id.GUID;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.DefaultValue;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.database.ColumnInfo;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper methods for data sources.
 *
 */
@InternalApi
public class DataSourceUtils {

    /**
     * Contains informations about a join that should be used when the tested expression references columns of the child of the join.
     */
    @InternalApi
    public static class JoinTokenInfo {
        private IndexSearchEngine<?> searchEngine;
        private String parentSearchTag;
        private Function<String, Field<?>> fieldLocator;

        /**
         * Creates a new instance.
         *
         * @param searchEngine the child search engine of the join
         * @param parentSearchtag the parent search tag for the join
         * @param fieldLocator the locator for the fields of the child search engine
         */
        public JoinTokenInfo( IndexSearchEngine<?> searchEngine, String parentSearchtag,
                              Function<String, Field<?>> fieldLocator ) {
            this.searchEngine = searchEngine;
            this.parentSearchTag = parentSearchtag;
            this.fieldLocator = fieldLocator;
        }
    }

    /**
     * Determines if the display value should be shown for a field in the report engine.
     *
     * @param field the field
     * @return {@code true} if the display should be shown
     */
    public static boolean showDisplayValueForField( Field<?> field ) {
        // A null field counts as showing the display value.
        if( field == null ) {
            return true;
        }
        if( field.renderDisplayValueInReporting() ) {
            return true;
        }

        // Each branch returns whether the engine gets the display value (true) or the converted
        // raw value from convertFieldValueToReportingValue (false). Types that are not listed show
        // the display value.
        if( field.getFieldType() instanceof FieldTypeDate ) {
            // Date becomes java.util.Date instead of the lookup value
            return false;
        } else if( field.getFieldType() instanceof FieldTypeString ) {
            // a simple String
            return true;
        } else if( field.getFieldType() instanceof FieldTypeBoolean ) {
            // Boolean returns java.lang.Integer instead of the lookup value
            return false;
        } else if( field.getFieldType() instanceof FieldTypeInteger ) {
            return false;
        } else if( field.getFieldType() instanceof FieldTypeSelect_Int ) {
            return true;
        } else if( field.getFieldType() instanceof FieldTypeSelect_String ) {
            return true;
        } else if( field.getFieldType() instanceof FieldTypeGUID ) {
            return true;
        } else if( field.getFieldType() instanceof FieldTypeTime ) {
            return false;
        } else if( field.getFieldType() instanceof FieldTypeCurrency ) {
            return false;
        } else if( field.getFieldType() instanceof FieldTypeDouble ) {
            return false;
        } else if( field.getFieldType() instanceof FieldTypeRating ) {
            return false;
        }
        return true;
    }

    /**
     * Converts a value of a field to its reporting equivalent.
     *
     * @param value the value
     * @param field The current field for the column index
     * @return the converted value
     * @see #showDisplayValueForField(Field)
     */
    public static @Nullable Object convertFieldValueToReportingValue( @Nullable Object value, Field<?> field ) {
        if( value == null ) {
            return value;
        }
        // Each branch casts the value to the type the field type stores, so a value of any other
        // type throws ClassCastException.
        if( field.getFieldType() instanceof FieldTypeGUID ) {
            // convert GUID objects to string
            return ((GUID)value).toString();
        } else if( field.getFieldType() instanceof FieldTypeTime ) {
            // The time is read from an "HH:mm..." string. For example, "09:30" becomes 09:30:00.
            // Strings that are too short or not numeric give null.
            try {
                String sTime = (String)value;
                int hour = Integer.valueOf( sTime.substring( 0, 2 ) );
                int minute = Integer.valueOf( sTime.substring( 3, 5 ) );
                // This uses the deprecated Time constructor, and seconds are always zero.
                return new java.sql.Time( hour, minute, 0 );
            } catch( NumberFormatException | IndexOutOfBoundsException ex ) {
                return null;
            }
        } else if( field.getFieldType() instanceof FieldTypeDate ) {
            return new java.util.Date( (Long)value );
        } else if( field.getFieldType() instanceof FieldTypeRating ) {
            int rating = (Integer)value;
            // The stored rating is divided by two, so 7 becomes 3.5.
            return rating / 2.d;
        }
        return value;
    }

    /**
     * Converts the type of a field to the report columnType.
     *
     * @param field the field
     * @return the Report columnType
     */
    public static int apiFieldTypeToReportFieldType( Field<?> field ) {
        int columnType;
        // The numeric column types follow the engine's column type constants. Dates are split on
        // whether they carry a time. Types that are not listed map to the same value as strings.
        if( field.getFieldType() instanceof FieldTypeDate ) {
            FieldTypeDate fieldDate = (FieldTypeDate)field.getFieldType();
            if( fieldDate.isDateWithTime() ) {
                columnType = 15;
            } else {
                columnType = 9;
            }
        } else if( field.getFieldType() instanceof FieldTypeString ) {
            columnType = 11;
        } else if( field.getFieldType() instanceof FieldTypeBoolean ) {
            columnType = 8;
        } else if( field.getFieldType() instanceof FieldTypeInteger ) {
            columnType = 6;
        } else if( field.getFieldType() instanceof FieldTypeSelect_Int ) {
            columnType = 6;
        } else if( field.getFieldType() instanceof FieldTypeSelect_String ) {
            columnType = 11;
        } else if( field.getFieldType() instanceof FieldTypeGUID ) {
            columnType = 11;
        } else if( field.getFieldType() instanceof FieldTypeTime ) {
            columnType = 10;
        } else if( field.getFieldType() instanceof FieldTypeCurrency ) {
            columnType = 7;
        } else if( field.getFieldType() instanceof FieldTypeDouble ) {
            columnType = 6;
        } else if( field.getFieldType() instanceof FieldTypeRating ) {
            columnType = 6;
        } else {
            columnType = 11;
        }
        return columnType;
    }

    /**
     * Builds the {@link SearchExpression} of a {@link DataFilter}.
     * 
     * @param filter the filter
     * @param tableAlias the alias of the table in the expression
     * @param hasSearchTag locates the field for a column name of this table
     * @param searchEngine the instance of the search engine of the current data source
     * @param joinTokenTables the join information for values of this table that reference a column of a joined table
     * @return a {@link SearchExpression}
     */
    public static AndSearchExpression buildSearchPhraseExpression( @Nonnull DataViewConditions filter,
                                                                   String tableAlias,
                                                                   Function<String, Field<?>> hasSearchTag,
                                                                   @Nonnull IndexSearchEngine<?> searchEngine,
                                                                   Map<String, JoinTokenInfo> joinTokenTables ) {
        AndSearchExpression searchPhraseExpression = new AndSearchExpression();

        if( !filter.getFilter().getFilterLists().isEmpty() ) {
            OrSearchExpression keyExpression = new OrSearchExpression();
            // Every filter list is an OR branch and the entries inside a list are ANDed. Both
            // iterators remove items, so the filter object is changed in place. What is left in it
            // is the part the search engine could not handle.
            for( Iterator<List<DataFilter.DataFilterEntry>> it1 = filter.getFilter().getFilterLists().iterator(); it1.hasNext(); ) {
                List<DataFilter.DataFilterEntry> keyList = it1.next();
                AndSearchExpression groupExpression = new AndSearchExpression();
                // this is a collection of DataFilter.DataFilterEntries which can not be done in this search engine
                // and are filtered by their localized value instead.
                List<DataFilter.DataFilterEntry> localizedValueFilters = new ArrayList<>();

                for( Iterator<DataFilter.DataFilterEntry> it2 = keyList.iterator(); it2.hasNext(); ) {
                    DataFilter.DataFilterEntry element = it2.next();
                    SearchExpression expr = createFieldExpression( element, tableAlias, joinTokenTables, hasSearchTag, searchEngine );
                    if( expr != null ) {
                        groupExpression.add( expr );
                        // An entry that turned into a search expression is removed from the filter
                        // list, so it is not applied a second time later.
                        it2.remove();
                    } else if( element.getLocalizedValue().getDisplayName() != null ) {
                        it2.remove();
                        // Use the DisplayName because it will be the localized value of the selected LocalizedKey.
                        // The DisplayName is used in both LocalizedKey values.
                        LocalizedKey selectedValue = new LocalizedKey( element.getLocalizedValue().getDisplayName(),
                                                                       element.getLocalizedValue().getDisplayName() );
                        LocalizedKey secondValue = element.getLocalizedSecondValue();
                        LocalizedKey secondSelectedValue = secondValue != null ? new LocalizedKey(secondValue.getDisplayName(),
                                                                                                  secondValue.getDisplayName() )
                                                                               : null;
                        localizedValueFilters.add( new DataFilter.DataFilterEntry( element.getColumnKey(),
                                                                                  element.getOperation(),
                                                                                  selectedValue,
                                                                                  secondSelectedValue ) );
                    }
                }
                // The rewritten localized entries are added back only after the loop, because
                // adding them while it2 is running would be a concurrent modification.
                keyList.addAll( localizedValueFilters );

                mergeEqualConditions( groupExpression );

                if( !groupExpression.isEmpty() ) {
                    keyExpression.add( groupExpression );
                }
                // A list with no entries left was handled completely by the search engine, so it
                // is dropped from the filter.
                if( keyList.isEmpty() ) {
                    it1.remove();
                }
            }
            // An empty OR is never added, so with no convertible entries the result is an empty
            // AND.
            if( !keyExpression.isEmpty() ) {
                searchPhraseExpression.add( keyExpression );
            }
        }

        // View conditions are ANDed at top level one by one. Unlike the filter lists, they are not
        // removed or merged.
        if( !filter.getConditionsFromView().isEmpty() ) {
            for( DataFilter.DataFilterEntry element : filter.getConditionsFromView() ) {
                SearchExpression expr = createFieldExpression( element, tableAlias, joinTokenTables, hasSearchTag, searchEngine );
                if( expr != null ) {
                    searchPhraseExpression.add( expr );
                }
            }
        }
        return searchPhraseExpression;
    }

    private static @Nullable SearchExpression createFieldExpression( DataFilter.DataFilterEntry entry,
                                                                     String tableAlias,
                                                                     Map<String, JoinTokenInfo> joinTokenTables,
                                                                     Function<String, Field<?>> hasSearchTag,
                                                                     @Nonnull IndexSearchEngine<?> searchEngine) {
        String columnKey = entry.getColumnKey();
        // The column key must have the form "<alias>.<name>". The +1 skips the separator, so with
        // alias "t" the key "t.title" looks up "title".
        if( columnKey.startsWith( tableAlias ) ) {
            Field<?> field = hasSearchTag.apply( columnKey.substring( tableAlias.length() + 1 ) );
            if( field != null && field.getSearchTag() != null ) {
                String tag = field.getKey();

                // Owner fields are matched through the user search engine against the account
                // display name instead of their stored id.
                boolean isCreatedBy = (tag.contains( "owner" ) && field.getFieldType() instanceof FieldTypeGUID)
                                      || (field.getKey().contains( "ownerid" ) && field.getFieldType() instanceof FieldTypeSelect);

                Object value = toSearchValue( entry, field );
                SearchTermOperator operator = toSearchOperator( entry, field, isCreatedBy );
                if( operator == null ) {
                    return null;
                }
                // Equals with a null or empty value becomes an empty phrase with no tokens, before
                // any type-specific handling.
                if( operator == SearchTermOperator.Equals && (value == null || "".equals( value )) ) {
                    // empty values for equals are searched as an empty phrase
                    return new PhraseSearchExpression( tag, operator, "", Set.of() );
                }

                if (isCreatedBy) {
                    // Range operators cannot be applied to the display name of a joined user, so
                    // the entry gets no search expression.
                    if (operator == SearchCondition.SearchTermOperator.BETWEEN
                        || operator == SearchCondition.SearchTermOperator.NOT_BETWEEN) {
                        return null;
                    }
                    UserManager userManager = UserManager.getInstance();
                    IndexSearchEngine userSearchEngine = (IndexSearchEngine)userManager.getSearchEngine();
                    SearchTag childTag = userSearchEngine.getTag( "useraccountdisplayname" );
                    return new JoinTokenMatcher(searchEngine, field.getSearchTag(), userSearchEngine, childTag, false).createSearchExpression(entry.getValue(), operator, false, false);
                }

                if( operator == SearchCondition.SearchTermOperator.BETWEEN
                    || operator == SearchCondition.SearchTermOperator.NOT_BETWEEN ) {
                    // The second bound is passed as it comes from the entry; toSearchValue
                    // converts only the first value.
                    return new SearchCondition( tag, operator, new Object[]{ value, entry.getSecondValue() } );
                } else if( operator == SearchCondition.SearchTermOperator.Unequals && (value == null || "".equals( value )) ) {
                    // for NOT_EQUALS with an empty value a condition is created which matches all documents that have
                    // anything in the tag
                    return new SearchCondition( tag, SearchTermOperator.StartsWith, "" );
                } else if( value instanceof String
                           && (operator == SearchCondition.SearchTermOperator.Equals
                               || operator == SearchCondition.SearchTermOperator.Unequals) ) {
                    TextSearchTokenizer tokenizer = TextSearchTokenizer.DEFAULT;
                    Set<String> tokens = tokenizer.tokens( value, 1 );
                    return new PhraseSearchExpression( tag, operator, value.toString(), tokens );
                } else {
                    return new SearchCondition( tag, operator, value );
                }
            }
        }
        // When the column does not belong to this table, a prefix match against the aliases of
        // joined tables decides whether a join expression is tried.
        if( joinTokenTables.keySet().stream().anyMatch( ( s ) -> {
            return columnKey.startsWith( s );
        } ) ) {

            return createJoinExpression( entry, joinTokenTables, searchEngine );
        }
        return null;
    }

    /**
     * Neighbouring SearchConditions on the same left operand are collapsed into one OR expression.
     * For example, A=x, A=y, B=z becomes (A=x OR A=y), B=z. Only consecutive runs are merged. Any
     * other expression type breaks a run.
     */
    private static void mergeEqualConditions( AndSearchExpression groupExpression ) {
        SearchCondition lastSc = null;
        List<SearchCondition> equalConditions = null;
        for( int i = 0; i < groupExpression.size(); i++ ) {
            SearchExpression expr = groupExpression.get( i );
            if( expr instanceof SearchCondition sc ) {
                if( lastSc != null && Objects.equals( sc.getLeftOperand(), lastSc.getLeftOperand() ) ) {
                    if( equalConditions == null ) {
                        equalConditions = new ArrayList<>();
                        equalConditions.add( lastSc );
                    }
                    equalConditions.add( sc );
                    lastSc = sc;
                } else {
                    if( equalConditions != null ) {
                        // process equal conditions
                        SearchExpression combinedOrExpression = combineIntoOr( equalConditions );
                        if( combinedOrExpression != null ) {
                            // removeAll takes out the run, and the OR is put at the index where
                            // the run began. The new index is i-size+1 because the current element
                            // has now shifted left. Setting i to that index means the loop
                            // increment continues at the element after it.
                            groupExpression.removeAll( equalConditions );
                            groupExpression.add( i - equalConditions.size() + 1, combinedOrExpression );
                            i = i - equalConditions.size() + 1;
                        }
                        equalConditions = null;
                    }
                    lastSc = sc;
                }
            } else {
                // A non-condition expression ends the current run, so conditions on either side of
                // it are never merged.
                lastSc = null;
            }
        }
        // A run that reaches the end of the group has no following element to trigger the merge,
        // so it is merged here and added at the end.
        if( equalConditions != null ) {
            SearchExpression combinedOrExpression = combineIntoOr( equalConditions );
            if( combinedOrExpression != null ) {
                groupExpression.removeAll( equalConditions );
                groupExpression.add( combinedOrExpression );
            }
        }
    }

    /**
     * Conditions are ORed, except that consecutive negated conditions are ANDed as one nested
     * group. For example, A!=x, A!=y, A=z becomes (A!=x AND A!=y) OR A=z, because ORing two
     * inequalities on one field would match almost everything.
     */
    private static SearchExpression combineIntoOr( List<SearchCondition> conditions ) {
        OrSearchExpression combinedOrExpression = new OrSearchExpression();
        SearchCondition last = null;
        AndSearchExpression negatedCombination = null;
        for( SearchCondition sc : conditions ) {
            if( last != null && isNegatedOperator( last.getOperator() ) && isNegatedOperator( sc.getOperator() ) ) {
                if( negatedCombination == null ) {
                    negatedCombination = new AndSearchExpression();
                    negatedCombination.add( last );
                    // The previous negated condition was already added to the OR on its own, so it
                    // is moved into the new AND group.
                    combinedOrExpression.remove( last );
                    combinedOrExpression.add( negatedCombination );
                }
                negatedCombination.add( sc );
            } else {
                negatedCombination = null;
                combinedOrExpression.add( sc );
            }
            last = sc;
        }
        return combinedOrExpression;
    }

    private static boolean isNegatedOperator( SearchTermOperator operator ) {
        switch( operator ) {
            case Unequals:
            case NOT_BETWEEN:
                return true;
            default:
                return false;
        }
    }

    private static SearchTermOperator toSearchOperator( DataFilter.DataFilterEntry element,
                                                        Field<?> field,
                                                        boolean isCreatedBy ) {
        // Fields whose display value is shown, and which are neither plain strings nor owner
        // fields, do not support contains, startswith or notinrange in the search engine. For
        // those, null is returned and the entry falls back to display-name filtering.
        boolean checkAgainstDisplayName = showDisplayValueForField( field ) && !(field.getFieldType() instanceof FieldTypeString) && !isCreatedBy;
        SearchCondition.SearchTermOperator operator = null;
        switch( element.getOperation() ) {
            case contains -> {
                if( !checkAgainstDisplayName ) {
                    operator = SearchCondition.SearchTermOperator.Contains;
                }
            }
            case equals -> operator = SearchCondition.SearchTermOperator.Equals;
            case greaterthan -> operator = SearchCondition.SearchTermOperator.GT;
            case greaterthanequals -> operator = SearchCondition.SearchTermOperator.GE;
            case inrange -> operator = SearchCondition.SearchTermOperator.BETWEEN;
            case lessthan -> operator = SearchCondition.SearchTermOperator.LT;
            case lessthanequals -> operator = SearchCondition.SearchTermOperator.LE;
            case notequals -> operator = SearchCondition.SearchTermOperator.Unequals;
            case startswith -> {
                if( !checkAgainstDisplayName ) {
                    operator = SearchCondition.SearchTermOperator.StartsWith;
                }
            }
            case notinrange -> {
                if( !checkAgainstDisplayName ) {
                    operator = SearchCondition.SearchTermOperator.NOT_BETWEEN;
                }
            }
            // Operations that are not listed give null, which means no search expression is built.
            default -> {
            }
        }
        return operator;
    }

    private static Object toSearchValue( DataFilter.DataFilterEntry element, Field<?> field ) {
        Object value = element.getValue();
        if( value != null ) {
            FieldType<?> fieldType = field.getFieldType();
            if( fieldType instanceof FieldTypeBoolean ) {
                // Booleans are searched as 1 for the exact string "true" and 0 for any other
                // value.
                value = "true".equals( value ) ? Integer.valueOf( 1 ) : Integer.valueOf( 0 );
            } else {
                try {
                    // If the field type cannot parse the value, the raw value is kept.
                    value = fieldType.valueOf( element.getValue() );
                } catch( Exception ex ) {
                    // ignore this, the original value is used
                }
            }
        }
        return value;
    }

    /**
     * A column info which offers a label in addition to its name.
     */
    @InternalApi
    public static class ColumnInfoWithLabel extends ColumnInfo {

        private String label;

        /**
         * Create from values.
         *
         * @param scolumnName to be used for refering to this columns data
         * @param label the display label of this column
         * @param columnType the column type
         */
        public ColumnInfoWithLabel( @Nonnull String scolumnName, @Nonnull String label, int columnType ) {
            super( scolumnName, columnType );
            // The label must not be null; construction fails otherwise.
            this.label = Objects.requireNonNull( label );
        }

        /**
         * The display label of this column.
         *
         * @return the label
         */
        public @Nonnull String getLabel() {
            return label;
        }
    }

    private static SearchExpression createJoinExpression( DataFilter.DataFilterEntry element,
                                                           Map<String, JoinTokenInfo> joinTokenTables,
                                                           @Nonnull IndexSearchEngine<?> searchEngine) {
        String columnKey = element.getColumnKey();
        // The parent tag is the text before the first dot and the child name is everything after
        // it. A key with no dot makes substring throw.
        int dotIndex = columnKey.indexOf( "." );
        String parentTagName = columnKey.substring( 0, dotIndex );
        String childName = columnKey.substring( parentTagName.length() + 1 );
        JoinTokenMatcher joinTokenMatcher = null;
        JoinTokenInfo info = joinTokenTables.get( parentTagName );
        if( info == null ) {
            return null;
        }
        // Only a join matcher is used whose child engine, child tag and parent tag all match the
        // join info registered for this alias.
        for( TokenMatcher matcher : searchEngine.getTokenMatcher() ) {
            if( matcher instanceof JoinTokenMatcher ) {
                JoinTokenMatcher tokenMatcher = (JoinTokenMatcher)matcher;
                if( tokenMatcher.getChildSearchEngine() == info.searchEngine && tokenMatcher.getChildSuggestedTag().getTag().equals( childName ) ) {
                    if( tokenMatcher.getParentSuggestedTag().getTag().equals( info.parentSearchTag ) ) {
                        joinTokenMatcher = tokenMatcher;
                        break;
                    }
                }
            }
        }
        if( joinTokenMatcher == null ) {
            return null;
        }
        Field<?> field = joinTokenTables.get( parentTagName ).fieldLocator.apply( childName );
        if( field == null ) {
            return null;
        }

        Object value = toSearchValue( element, field );
        SearchTermOperator operator = toSearchOperator( element, field, false );
        if( operator == null ) {
            return null;
        }
        if( operator == SearchTermOperator.Equals && (value == null || "".equals( value )) ) {
            // empty values for equals are searched as an empty phrase
            return new PhraseSearchExpression( childName, operator, "", Set.of() );
        }

        // ranges are not supported for fields from joined tables
        if( operator == SearchCondition.SearchTermOperator.BETWEEN
            || operator == SearchCondition.SearchTermOperator.NOT_BETWEEN ) {
            return null;
        }

        if( operator == SearchCondition.SearchTermOperator.Unequals && (value == null || "".equals( value )) ) {
            // for NOT_EQUALS with an empty value a condition is created which matches all documents that have
            // anything in the tag
            return joinTokenMatcher.createSearchExpression( "", SearchTermOperator.StartsWith, false, false );
        } else if( value instanceof String && value.toString().contains( " " ) ) {
            // phrases are not supported for joins
            return null;
        }
        // The raw entry value is passed here, not the converted one; the converted value is used
        // only for the empty and space checks above.
        return joinTokenMatcher.createSearchExpression( element.getValue(), operator, false, true );
    }

    /**
     * Check if the user field is visible or not
     *
     * @param userField user field
     * @return true if the field is visible, false otherwise
     */
    public static final boolean userFieldIsVisible( UserField<?> userField ) {

        // check whether user field is visible in UI. If not declared then it is visible
        UserFieldDefinition fieldDef = UsersAndGroups.getUserFieldDefinitionByKey( userField.getKey() );
        // A field with no UI definition counts as visible.
        if( fieldDef == null ) {
            return true;
        }
        return fieldDef.isAvailable( null );
    }

    /**
     * Joins table {@code toTS} to table {@code t1} based on the columns
     * {@code column1} and {@code column2} (with the {@code type} type). If one of the columns does not exist, the column
     * is created. The join is executed with the default join type.
     *
     * @param dbTables the {@link DatabaseTables} in which to join
     * @param t1       the {@link TableSource} from which to join
     * @param column1  the column name in the {@link TableSource} {@code t1} on which to join
     * @param toTS     the {@link TableSource} to join to
     * @param column2  the column name in the {@link TableSource} {@code toTS} on which to join
     * @param type     the type of the columns
     * @throws ReportException if join returns an error
     */
    public static void join( DatabaseTables dbTables,
                             TableSource t1,
                             String column1,
                             TableSource toTS,
                             String column2,
                             int type ) throws ReportException {
        // Joins with join type 21 from the engine's join constants.
        join( dbTables, t1, column1, toTS, column2, type, 21 );
    }

    /**
     * Joins table {@code toTS} to table {@code t1} based on the columns
     * {@code column1} and {@code column2} (with the {@code type} type). If one of the columns does not exist, the
     * column is created. The join is executed as the given joinType type.
     *
     * @param dbTables the {@link DatabaseTables} in which to join
     * @param t1       the {@link TableSource} from which to join
     * @param column1  the column name in the {@link TableSource} {@code t1} on which to join
     * @param toTS     the {@link TableSource} to join to
     * @param column2  the column name in the {@link TableSource} {@code toTS} on which to join
     * @param type     the type of the columns
     * @param joinType the type of the join. See {@link DatabaseTables}.
     * @throws ReportException if join returns an error
     */
    public static void join( DatabaseTables dbTables,
                             TableSource t1,
                             String column1,
                             TableSource toTS,
                             String column2,
                             int type,
                             int joinType ) throws ReportException {

        // A missing column on either side is created with the given type before the join, so
        // addJoin always gets a field from the table source.
        DatabaseField field1 = t1.getDatabaseField( column1 );
        if( field1 == null ) {
            t1.addColumn( column1, type );
            field1 = t1.getDatabaseField( column1 );
        }
        DatabaseField field2 = toTS.getDatabaseField( column2 );
        if( field2 == null ) {
            toTS.addColumn( column2, type );
            field2 = toTS.getDatabaseField( column2 );
        }
        dbTables.addJoin( t1, field1, toTS, field2, joinType, 1 );
    }

    /**
     * Creates a list of LocalizedKeys from a list of SelectOptions.
     *
     * @param selectOptions the select options
     * @param parameterName the name of the parameter the options belong to
     * @return the list of LocalizedKeys
     */
    public static List<LocalizedKey> selectOptionsToLocalizedKeys( List<SelectOption> selectOptions,
                                                                   String parameterName ) {
        return selectOptions.stream().map( ( s ) -> {
            // The path is preferred over the label when it is set.
            String displayName = s.getPath() != null ? s.getPath() : s.getLabel();
            if( parameterName.equals( "categoryid" ) ) {
                // nested category names are separated with a backslash surrounded by spaces
                displayName = displayName.replace( "\\", " \\ " );
            }
            return new LocalizedKey( s.getValue(), displayName );
        } ).toList();

    }

    /**
     * Set a default input parameter.
     *
     * @param ts the table source
     * @param parameterName to be set
     * @param defaultValue to be set
     * @throws ReportException if default value can not be set
     */
    public static void setInputParameter( @Nonnull TableSource ts, @Nonnull String parameterName, @Nonnull String defaultValue ) throws ReportException {
        // add the input parameter with its value
        ts.setInputParameter( new String[]{ parameterName },
                              new int[]{ 11 }, new Object[]{ defaultValue } );
        List<PromptField> field = ts.getInputParameters();
        for( PromptField promptField : field ) {
            // Every prompt field with this name gets the single default value and is made
            // non-editable, so the user is not asked for it.
            if( parameterName.equals( promptField.getName() ) ) {
                // set a single default value
                promptField.addDefaultValue( new DefaultValue( defaultValue, null, 11 ) );
                // disable the prompt box
                promptField.setEditable( false );
            }
        }
    }
}
