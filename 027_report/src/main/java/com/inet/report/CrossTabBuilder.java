/*
 * Builds the cell layout of a cross-tab by reading every record of the data source into a tree
 * keyed by row group values and a concatenated column key, then turning that tree into summaries,
 * labels and a flat list of cells. build drives the whole process: it fills the row tree and a
 * parallel column tree, calls fillSummaries to aggregate each leaf, then uses sortedKeys,
 * collectKeys and collectLabeledKeys to order the rows and columns and record their levels. A
 * level at depth d is stored as d, or as d * 10 when that position is a group summary, and later
 * code divides by 10 to get the definition index back. Results are shared through the
 * DocumentContext (rowLevels, columnLevels, rowValues, columnValues, columnCount, cells) and
 * finally handed to the CrossTab component.
 */
package com.inet.report;

import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Works against a single DocumentContext; besides the context, the only instance state is labels,
 * which collectLabeledKeys writes while build runs.
 */
public final class CrossTabBuilder {

    /**
     * Column labels in display order, built by collectLabeledKeys as the concatenated key strings
     * of each column level below 10, so they match the leaf keys build wrote into the row tree.
     * build recreates it only when more than one column definition exists.
     */
    private ObjectList labels;
    /**
     * Supplies record iteration, field values, the group list and the summarizer used for sorting
     * and aggregation, and receives all layout results of build.
     */
    private final DocumentContext context;

    /**
     * Create a new CrossTabBuilder.
     *
     * @param context the root document context
     */
    CrossTabBuilder( DocumentContext context ) {
        this.context = context;
    }

    /**
     * Recurse through the rowData tree and summarize each of the detail fields for all
     * branches and sub-branches. Each detail field list is replaced by a list holding the
     * summary value, the original values and the values of the second field.
     *
     * @param crossTabView the crosstab component
     * @param rowData the data tree
     * @param detailFields the number of detail fields
     */
    private void fillSummaries( CrossTab crossTabView, HashMap rowData, int detailFields ) {
        // Each value is either a HashMap for a deeper row level, handled by recursion, or a leaf
        // cell list created by build.
        for ( Object key : rowData.keySet() ) {
            Object branch;
            // At the last row level the map is keyed by column key strings and its values are the
            // cell lists, so the recursion ends there.
            if ( ( branch = rowData.get( key ) ) instanceof HashMap ) {
                this.fillSummaries( crossTabView, (HashMap)branch, detailFields );
                continue;
            }
            // this is the end of the branch, so summarize
            ObjectList rowItem = (ObjectList)branch;
            // rowItem holds one ObjectList of raw values per detail field, in the order of the
            // first cell's field elements; each entry is replaced in place by a summary triple.
            for ( int fieldNumber = 0; fieldNumber < detailFields; fieldNumber++ ) {
                // The summary operation and its Nth parameter come from the field elements of the
                // first cell, so every field element there is cast to SummaryField.
                int summaryFunction = ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field ).summaryOperation;

                int summaryFunctionNth = ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field ).summaryNth;
                Object[] summaryData = ( (ObjectList)rowItem.get( fieldNumber ) ).toArray();
                Object[] summaryData2 = null;
                // For a type 11 summary with a second field, build appended the main value and
                // then the second value for every record, so the list alternates. Example: [a1,
                // b1, a2, b2] splits into [a1, a2] and [b1, b2].
                if ( crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field.type == 11 && ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field ).field2nd != null ) {
                    // the values of both fields are stored alternately
                    Object[] summaryarray_1_ = new Object[ ( summaryData.length / 2 )];
                    summaryData2 = new Object[ ( summaryData.length / 2 )];
                    for ( int d_x = 0; d_x < summaryData.length; d_x += 2 ) {
                        summaryarray_1_[ d_x / 2] = summaryData[d_x];
                        summaryData2[ d_x / 2] = summaryData[d_x + 1];
                    }
                    summaryData = summaryarray_1_;
                }
                Object summaryValue = null;
                // The aggregate is computed only when at least one value is not null; a cell whose
                // records all gave null keeps a null summary.
                boolean empty = true;
                for ( int i = 0; i < summaryData.length; i++ ) {
                    if ( summaryData[i] != null ) {
                        empty = false;
                        break;
                    }
                }
                if ( !empty ) {
                    summaryValue = this.context.sorter.summarizer.aggregate( summaryFunction, summaryData, summaryData2, 0, summaryData.length, summaryFunctionNth );
                }
                // The replacement list is [summary, main values, second values or null]; build
                // later reads index 0 as the displayed value and indexes 1 and 2 as the raw arrays
                // used for group and grand totals.
                ObjectList columnData;
                ( columnData = new ObjectList() ).add( summaryValue );
                columnData.add( summaryData );
                columnData.add( summaryData2 );
                rowItem.set( columnData, fieldNumber );
            }
            // Putting a value back under an existing key does not change the structure of the map,
            // so the iteration over keySet can go on.
            rowData.put( key, rowItem );
        }
    }

    /**
     * Recursively collect the set of row level values, adding them to the rows for the Cross Tab object.
     *
     * @param crossTabView the crosstab component
     * @param rowData a set containing row values
     * @param sortedValues a list of values sorted for display
     * @param rowDepth the depth into the rows of the current object
     * @param values a collection of values
     * @param expandedValues a collection of expanded values
     */
    private void collectKeys( CrossTab crossTabView, HashMap rowData, Object[] sortedValues, int rowDepth, ObjectList values, ObjectList expandedValues ) {
        // Visits the row values in display order. Children are handled before the value itself is
        // recorded, so a group's summary row follows its detail rows: rowLevels, expandedValues
        // and values all grow in post-order.
        for ( int rowValue = 0; rowValue < sortedValues.length; rowValue++ ) { // through each of the row values
            // Adds a placeholder so values has a slot for the set call below; rows that end up as
            // group summaries keep a non-HashMap entry, which build skips when it reads detail
            // summaries.
            values.add( new Integer( 0 ) );
            Object rowArray;
            // Below the last row level the map is keyed by column strings and holds cell lists,
            // not maps. The map is stored at index rowLevels.size(), which is exactly the index
            // the enclosing row value gets when it is added to rowLevels after this call returns;
            // the loop stops because every key at this level is a cell.
            if ( ( ( rowArray = rowData.get( sortedValues[rowValue] ) ) instanceof HashMap ) == false ) {
                // return the values which are used to create rows
                values.set( rowData, this.context.rowLevels.size() );
                return; // when we get to the point of the last value, there will not be a HashMap object
            }
            // The child keys are sorted with the sort of the next row group; at the last row level
            // the children are column keys and are sorted with the value 0, which sortedKeys
            // treats as ascending.
            int sortType = 0;
            if ( rowDepth + 1 < crossTabView.rows.length ) { // need to check how many rows there are, and check the next level for groups
                sortType = crossTabView.rows[rowDepth + 1].element.field.getGroup().getSort();
            }
            ( (HashMap)rowArray ).size();
            Object[] oCol2 = this.sortedKeys( (HashMap)rowArray, sortType );
            this.collectKeys( crossTabView, (HashMap)rowArray, oCol2, rowDepth + 1, values, expandedValues );

            // expandedValues receives each row value after its children, in the same order as
            // rowLevels, so both lists share their indexes.
            expandedValues.add( sortedValues[rowValue] );
            Integer rowDepthInt = new Integer( rowDepth );

            // Only the last row level is a detail row; every higher level is a group summary and
            // is stored as depth * 10. Example with three row definitions: depth 1 is stored as 10
            // and depth 2 as 2.
            if ( rowDepth < crossTabView.rows.length - 1 ) {
                rowDepthInt = new Integer( rowDepth * 10 );
            }
            this.context.rowLevels.add( rowDepthInt );
        }
    }

    /**
     * Recursively propagate the set of column level values, adding the labels
     * for the Cross Tab object, and the actual values to the set of column
     * values.
     *
     * @param crossTabView the crosstab component
     * @param rowData a set containing column values
     * @param sortedValues a list of values sorted for display
     * @param rowDepth the depth into the columns of the current object
     * @param labelName the label prefix of the parent levels
     * @param expandedKeys a collection of expanded keys
     */
    private void collectLabeledKeys( CrossTab crossTabView, HashMap rowData, Object[] sortedValues, int rowDepth, String labelName, ObjectList expandedKeys ) {
        // displayLevel decides whether this depth produces labels: with a visible header (height
        // above 0) the level is stored as depth * 10 and becomes a summary column, except the last
        // column level, which always keeps its depth. Without a header element the depth itself is
        // used.
        Integer displayLevel = new Integer( rowDepth );
        if ( crossTabView.columns[rowDepth].headerElement != null ) {
            if ( crossTabView.columns[rowDepth].headerElement.height > 0 ) { // display the column header switch the level for formatting
                displayLevel = new Integer( rowDepth * 10 );
            }
            if ( rowDepth == crossTabView.columns.length - 1 ) { // always display the last row
                displayLevel = new Integer( rowDepth );
            }
        }
        for ( int rowValue = 0; rowValue < sortedValues.length; rowValue++ ) { // through each of the row values
            Object rowArray;
            // A HashMap child is a further column level; its keys are sorted first and the label
            // prefix is extended with this value, so labels below it reproduce the key_ strings
            // build wrote into the row tree.
            if ( ( ( rowArray = rowData.get( sortedValues[rowValue] ) ) instanceof HashMap ) ) {
                ( (HashMap)rowArray ).size();
                // Sub-maps exist only below column levels that are not the last, so rowDepth + 1
                // is a valid column definition index here.
                int sortType = crossTabView.columns[rowDepth + 1].element.field.getGroup().getSort();
                Object[] oCol2;
                // build prefixes numeric column keys with @@@ inside key_; appending @@@ after
                // this value when the child level is numeric keeps the label identical. Example:
                // parent "East" and child 5 give "East@@@5", matching key_ "East" + "@@@5". Only
                // the first sorted child is tested, so the whole level counts as numeric or not.
                if ( ( oCol2 = this.sortedKeys( (HashMap)rowArray, sortType ) )[0] instanceof Number ) {
                    this.collectLabeledKeys( crossTabView, (HashMap)rowArray, oCol2, rowDepth + 1, labelName + sortedValues[rowValue].toString() + "@@@", expandedKeys );
                } else {
                    this.collectLabeledKeys( crossTabView, (HashMap)rowArray, oCol2, rowDepth + 1, labelName + sortedValues[rowValue].toString(), expandedKeys );
                }
            }
            // Only levels stored below 10 get a label; summary levels get none and later receive
            // the ### marker in build, so labels stays in step with the non-summary entries of
            // columnLevels.
            if ( displayLevel.intValue() < 10 ) { // add the label to the parallel list
                // A blank value is added on its own, without the parent prefix.
                if ( sortedValues[rowValue].toString().trim().length() == 0 ) {
                    this.labels.add( sortedValues[rowValue] );
                } else {
                    String sLabel = labelName + sortedValues[rowValue];
                    this.labels.add( sLabel );
                }
            }
            // Post-order again: a column group is recorded after all of its children. Every column
            // node is visited once, so columnLevels gets one entry per node counted in
            // columnCount.
            expandedKeys.add( sortedValues[rowValue] );
            this.context.columnLevels.add( displayLevel.intValue() );
        }
    }

    /**
     * Sort the keys of a HashMap. Empty string keys are kept out of the sort and
     * are put at the end or at the start of the result.
     *
     * @param hash the cross-tab input
     * @param valueOnlyAsc the sort order of the group, 1 for descending
     * @return the sorted keys
     */
    private Object[] sortedKeys( HashMap hash, int valueOnlyAsc ) {
        // hasNull marks an empty-string key whose value is also the empty string; hasEmpty marks
        // an empty-string key with any other value, such as a null row value stored with a sub-map
        // below it.
        int hasNull = 0;
        int hasEmpty = 0;
        ObjectList keys = new ObjectList();
        for ( Object oKey : hash.keySet() ) {
            // Both tests compare references with ==, so they match the literal "" instance that
            // build stores for a null row key.
            if ( oKey == "" && hash.get( oKey ) == "" ) {
                hasNull = 1;
                continue;
            }
            if ( oKey == "" && hash.get( oKey ) != "" ) {
                hasEmpty = 1;
                continue;
            }
            keys.add( oKey );
        }
        // The empty-string key is kept out of this array and added back after sorting.
        Object[] oCol = keys.toArray();
        // The summarizer of the context serves as the Comparator for the remaining keys.
        Arrays.sort( oCol, this.context.sorter.summarizer );
        // At most one flag is set, because a map holds the key "" only once. The extra slot goes
        // at the end for hasNull and at the start for hasEmpty. Example: keys "b", "a" and ""
        // mapped to a sub-map sort to ["", "a", "b"].
        if ( hasNull != 0 || hasEmpty != 0 ) {
            Object[] oNewAry = new Object[oCol.length + 1];
            if ( hasNull != 0 ) {
                System.arraycopy( oCol, 0, oNewAry, 0, oCol.length );
                oNewAry[oCol.length] = "";
            } else {
                System.arraycopy( oCol, 0, oNewAry, 1, oCol.length );
                oNewAry[0] = "";
            }
            oCol = oNewAry;
        }

        // Descending reverses the whole array including the moved empty key, so the example
        // becomes ["b", "a", ""]; any other sort value keeps the ascending order.
        if ( valueOnlyAsc == 1 ) { /* Descending order */
            Object[] oNewCol = new Object[oCol.length];
            for ( int ind = 0; ind < oCol.length; ind++ ) {
                oNewCol[ind] = oCol[oCol.length - ind - 1];
            }
            oCol = oNewCol;
        }
        return oCol;
    }

    /**
     * Build a cross-tab layout by adding each cell to the cell grid.
     *
     * @param crossTabView the cross-tab component containing all outline definitions
     * @param grid the cell grid
     */
    final void build( CrossTab crossTabView, int[][] grid ) {
        // context.building is false for the whole build and is set back to true in the finally
        // block, also when a ReportException ends the build early.
        try {
            this.context.building = false;
            // dataTree maps row group values level by level down to a map keyed by the
            // concatenated column key, whose values are cell lists; dataTreeN holds the column
            // values alone, nested by column level, and drives column counting and labels.
            HashMap dataTree = new HashMap();
            HashMap dataTreeN = new HashMap();
            // columnOptions collects the row values in display order, firstLabelLevel the column
            // values in display order, and rowValues the leaf map of each detail row by row index.
            ObjectList columnOptions = new ObjectList();
            ObjectList firstLabelLevel = new ObjectList();
            ObjectList rowValues = new ObjectList();
            // Fresh level and cell lists for this build; collectKeys, collectLabeledKeys and the
            // cell emission below append to them.
            this.context.rowLevels = new ObjectList();
            this.context.columnLevels = new IntList();
            this.context.cells = new ObjectList();

            // Field element i of the first cell defines detail field i for every cell: its data
            // field supplies the values, and for a type 11 summary field2nd supplies a second
            // value per record.
            Field[] detailFields = new Field[crossTabView.getCell( 0 ).getFieldElementCount()];
            Field[] detailFields2 = new Field[crossTabView.getCell( 0 ).getFieldElementCount()];
            int fieldCount = detailFields.length;
            for ( int detailField = 0; detailField < fieldCount; detailField++ ) {
                Field field = crossTabView.getCell( 0 ).getFieldElement( detailField ).field;
                detailFields[detailField] = field.getField();
                if ( field.type == 11 ) {
                    detailFields2[detailField] = ( (SummaryField)field ).field2nd;
                }
            }
            // pairs of group field and current value, used to filter the rows
            ObjectList matchFor12 = new ObjectList();
            // For a cross-tab that is not nested, records are restricted to the current values of
            // the enclosing groups. The groups of the context are taken in order up to and
            // including the group found for the cross-tab's area, and each group with a field adds
            // its field and the value it has now, read before the state is switched for the data
            // pass.
            if ( !crossTabView.nested ) {
                Group group = ( (Area)( (Section)crossTabView.getParent() ).getParent() ).findGroup();
                for ( int groupIndex = 0; groupIndex < this.context.groups.length; groupIndex++ ) {
                    Group dataGroup;
                    if ( ( dataGroup = this.context.groups[groupIndex] ).field != null ) {
                        Object checkValue = this.context.getFieldValue( false, dataGroup.field );
                        matchFor12.add( dataGroup.field );
                        matchFor12.add( checkValue );
                        // Groups after the cross-tab's own group take no part in the filter.
                        if ( dataGroup == group ) {
                            break;
                        }
                    }
                }
            }
            // Group levels start at index 1 of rows and columns; index 0 is used later for the
            // total row and column templates. valueMap of each group level is rebuilt during the
            // data pass.
            CrossTabRow[] rows = crossTabView.rows;
            for ( int nRow = 1; nRow < rows.length; nRow++ ) {
                crossTabView.rows[nRow].valueMap = null;
            }
            CrossTabColumn[] columns = crossTabView.columns;
            for ( int nColumn = 1; nColumn < columns.length; nColumn++ ) {
                crossTabView.columns[nColumn].valueMap = null;
            }
            // columnCount counts the nodes of the column tree, both group nodes and leaves, each
            // at the record where it is first seen.
            this.context.columnCount = 0;
            // The state is switched to 0 for the pass over the records and set back to the saved
            // state after the pass.
            int saveDataSource = this.context.getState();
            this.context.setState( 0 );
            // oListAll lists each leaf key (the full key_ string) in the order first met; it is
            // the label source when no labels are built and tells whether the first column level
            // is numeric.
            ObjectList oListAll = new ObjectList(); // keeps the order of the column keys
            // Each record is filed into exactly one leaf cell; a record that fails the group
            // filter is skipped through the labeled continue.
            label_1: while ( this.context.nextRow() ) {
                // rowArray walks down dataTree while columnArray walks down dataTreeN for the same
                // record.
                HashMap rowArray = dataTree;
                HashMap rowArrayTemp = dataTree;
                HashMap columnArray = dataTreeN;
                for ( int nRow = 1; nRow < rows.length; nRow++ ) {
                    // The filter runs inside the level loop, so it is repeated per row level with
                    // the same result; a null current value or any unequal pair drops the record.
                    if ( matchFor12.size() > 0 ) { // skip the records that do not match the group values
                        for ( int z = 0; z < matchFor12.size(); ) {
                            Object mainValue;
                            if ( ( mainValue = this.context.getFieldValue( false, (Field)matchFor12.get( z ) ) ) == null || !mainValue.equals( matchFor12.get( z + 1 ) ) ) {
                                continue label_1;
                            }
                            z += 2;
                        }
                    }
                    CrossTabRow crossTabRow;
                    Object rowKey;
                    // When the group customizes its name field, the element field value seen first
                    // for each group value is kept in valueMap; the tree is still keyed by the
                    // group field value.
                    if ( ( crossTabRow = crossTabView.rows[nRow] ).element.field != null && crossTabRow.element.field.getGroup().customizeGroupNameField > 0 ) {
                        rowKey = this.context.getFieldValue( false, crossTabRow.field );
                        if ( rowKey == null ) {
                            rowKey = "";
                        }
                        if ( crossTabRow.valueMap == null ) {
                            crossTabRow.valueMap = new HashMap();
                        }
                        if ( !crossTabRow.valueMap.containsKey( rowKey ) ) {
                            Object mapValue;
                            if ( ( mapValue = this.context.getFieldValue( false, crossTabRow.element.field ) ) == null ) {
                                mapValue = "";
                            }
                            crossTabRow.valueMap.put( rowKey, mapValue );
                        }
                    } else {
                        rowKey = this.context.getFieldValue( false, crossTabRow.field );
                    }
                    // A null row value is filed under the empty string, which sortedKeys places
                    // separately.
                    if ( rowKey == null ) {
                        rowKey = "";
                    }
                    // Missing levels are created on first use, so each distinct row path gets one
                    // chain of maps.
                    if ( ( rowArrayTemp = (HashMap)rowArray.get( rowKey ) ) == null ) {
                        rowArrayTemp = new HashMap();
                        rowArray.put( rowKey, rowArrayTemp );
                    }
                    rowArray = rowArrayTemp;
                }
                // special case for only one row defined:
                if ( rows.length == 1 ) {
                    if ( matchFor12.size() > 0 ) { // skip the records that do not match the group values
                        for ( int z = 0; z < matchFor12.size(); ) {
                            Object mainValue;
                            if ( ( mainValue = this.context.getFieldValue( false, (Field)matchFor12.get( z ) ) ) == null || !mainValue.equals( matchFor12.get( z + 1 ) ) ) {
                                continue label_1;
                            }
                            z += 2;
                        }
                    }
                    String rowKey = "norow";
                    if ( ( rowArrayTemp = (HashMap)rowArray.get( rowKey ) ) == null ) {
                        rowArrayTemp = new HashMap();
                        rowArray.put( rowKey, rowArrayTemp );
                    }
                    rowArray = rowArrayTemp;
                }
                Object columnKey = null;
                Object cellData = null;
                Object columnNode = null;
                String key_ = "";
                // Column levels also start at 1; each level's value extends key_ and moves one
                // level down the column tree.
                for ( int k = 1; k < columns.length; k++ ) {
                    // A null column value becomes a sentinel string so it can be a map key and
                    // part of key_; it is turned into an empty value after the labels are
                    // collected.
                    if ( ( columnKey = this.context.getFieldValue( false, crossTabView.columns[k].field ) ) == null ) {
                        columnKey = "??$$null$$??";
                    }
                    // a formula with the pattern MM/yyyy on a date group is converted back to a Date
                    String sFormula_;
                    // When the column's group field has value type 9 or 15 and its grouping
                    // formula contains MM/yyyy after its first character, the column value string
                    // is parsed with that pattern, non-leniently, and replaced by the Date on
                    // success; text that does not parse stays a string.
                    if ( crossTabView.columns[k].element.field != null
                            && ( crossTabView.columns[k].element.field.getValueType() == 9 || crossTabView.columns[k].element.field.getValueType() == 15 )
                            && crossTabView.columns[k].field != null && crossTabView.columns[k].field instanceof FormulaField
                            && ( sFormula_ = ( (FormulaField)crossTabView.columns[k].field ).getFormula() ).indexOf( "MM/yyyy" ) > 0 ) {
                        SimpleDateFormat myDateFormat = new SimpleDateFormat( "MM/yyyy" );
                        myDateFormat.setLenient( false );
                        Date formattedDate;
                        if ( ( formattedDate = myDateFormat.parse( ( (String)columnKey ).trim(), new ParsePosition( 0 ) ) ) != null ) {
                            columnKey = formattedDate;
                        }
                    }

                    // Same first-seen display mapping as for the row levels above.
                    if ( crossTabView.columns[k].element.field != null && crossTabView.columns[k].element.field.getGroup().customizeGroupNameField > 0 ) {
                        if ( crossTabView.columns[k].valueMap == null ) {
                            crossTabView.columns[k].valueMap = new HashMap();
                        }
                        if ( !crossTabView.columns[k].valueMap.containsKey( columnKey ) ) {
                            Object mapValue;
                            if ( ( mapValue = this.context.getFieldValue( false, crossTabView.columns[k].element.field ) ) == null ) {
                                mapValue = "";
                            }
                            crossTabView.columns[k].valueMap.put( columnKey, mapValue );
                        }
                    }

                    // key_ concatenates the string forms of all column values of this record, with
                    // @@@ before each numeric one. Example: a region "East" and a quarter 3 give
                    // "East@@@3". It keys the leaf cell in the row tree.
                    String keyPart = columnKey.toString(); // keep a reproducible string key for the tree
                    if ( columnKey instanceof Number ) {
                        keyPart = "@@@" + keyPart;
                    }
                    key_ = key_ + keyPart;
                    // Only at the last column level is a cell created: one empty ObjectList per
                    // detail field. An existing cell is reused, so every record with the same row
                    // path and key_ appends to the same lists.
                    if ( ( cellData = rowArray.get( key_ ) ) == null && k == columns.length - 1 ) {
                        if ( ( cellData = rowArray.get( key_ ) ) != null ) {
                            columnNode = columnArray;
                            break;
                        }
                        cellData = new ObjectList();
                        for ( int i = 0; i < fieldCount; i++ ) {
                            ( (ObjectList)cellData ).add( new ObjectList() );
                        }
                        rowArray.put( key_, cellData ); // data will not be included yet, only the objects
                        // Each leaf key enters oListAll once, at its first record.
                        if ( !oListAll.contains( key_ ) ) {
                            oListAll.add( key_ );
                        }
                    }
                    rowArray = rowArrayTemp;
                    columnNode = columnArray.get( columnKey );
                    // At the last level columnNode is left pointing at that level's map, where the
                    // leaf value is registered after the detail values are added.
                    if ( k >= columns.length - 1 ) {
                        columnNode = columnArray;
                        break;
                    }
                    // A new group value opens a new sub-map and counts as one column.
                    if ( columnNode == null ) {
                        HashMap newNode;
                        columnNode = newNode = new HashMap();
                        columnArray.put( columnKey, columnNode );
                        columnArray = newNode;
                        this.context.columnCount++; // increment the number of columns
                    } else if ( columnNode instanceof HashMap ) {
                        columnArray = (HashMap)columnNode;
                    }
                }
                // special case for only one column defined:
                if ( crossTabView.columns.length == 1 ) {
                    columnKey = "nocol";
                    String nocolKey = key_ + columnKey.toString();
                    if ( ( cellData = rowArray.get( columnKey ) ) == null ) {
                        cellData = new ObjectList();
                        for ( int i = 0; i < fieldCount; i++ ) {
                            ( (ObjectList)cellData ).add( new ObjectList() );
                        }
                        rowArray.put( nocolKey, cellData ); // data will not be included yet, only the objects
                        if ( !oListAll.contains( nocolKey ) ) {
                            oListAll.add( nocolKey );
                        }
                    }
                }
                // Appends this record's detail values to the cell: the main field value, followed
                // directly by the second field value where one is defined, which is the
                // alternating layout fillSummaries splits.
                for ( int subfieldnum = 0; subfieldnum < fieldCount; subfieldnum++ ) {
                    Object rval = this.context.getFieldValue( false, detailFields[subfieldnum] );
                    ( (ObjectList)( (ObjectList)cellData ).get( subfieldnum ) ).add( rval );
                    if ( detailFields2[subfieldnum] != null ) {
                        Object rval2 = this.context.getFieldValue( false, detailFields2[subfieldnum] );
                        ( (ObjectList)( (ObjectList)cellData ).get( subfieldnum ) ).add( rval2 );
                    }
                }
                // Registers the leaf column value once in the column tree, mapped to itself, and
                // counts it as a column; in the nocol case the first test is false, so columnNode
                // is not cast.
                if ( !columnKey.equals( "nocol" ) && !( (HashMap)columnNode ).containsKey( columnKey ) ) {
                    ( (HashMap)columnNode ).put( columnKey, columnKey );
                    this.context.columnCount++;
                }
            }
            // restore after building cross tab outlines
            this.context.setState( saveDataSource );
            // From here on each leaf cell holds [summary, values, second values] per detail field.
            this.fillSummaries( crossTabView, dataTree, fieldCount );

            if ( crossTabView.rows.length > 1 ) {
                // The top row keys are sorted with the sort of the first row group; collectKeys
                // then fills rowLevels, rowValues and columnOptions starting at depth 1.
                this.context.rowValues = this.sortedKeys( dataTree, crossTabView.rows[1].element.field.getGroup().getSort() );
                this.collectKeys( crossTabView, dataTree, this.context.rowValues, 1, rowValues, columnOptions );
                for ( int i = 0; i < this.context.rowLevels.size() && ( (Integer)this.context.rowLevels.get( i ) ).intValue() <= 9; i++ ) {
                }
            } else { // only 1 row defined for cross-tab
                // With only the base row definition there is a single row holding the norow map at
                // level 0.
                rowValues.add( dataTree.get( "norow" ) );
                columnOptions.add( "norow" );
                this.context.rowLevels.add( new Integer( 0 ) );
            }
            // context.rowValues ends as the row values in display order, one per rowLevels entry;
            // it is empty when no row group exists even though one data row exists.
            this.context.rowValues = columnOptions.toArray();
            if ( crossTabView.rows.length == 1 ) {
                this.context.rowValues = new Object[0];
            }
            // Makes the size of rowValues equal to the number of row levels, so its indexes line
            // up with rowLevels.
            rowValues.setSize( this.context.rowLevels.size() );
            if ( crossTabView.columns.length > 1 ) {
                // now get the labeled column values
                this.context.columnValues = this.sortedKeys( dataTreeN, crossTabView.columns[1].element.field.getGroup().getSort() );
                this.labels = new ObjectList();
                String resValue = "";
                // If the first leaf key starts with @@@, the first column level is numeric, so the
                // labels need the same prefix key_ has.
                if ( oListAll.size() > 0 && ( (String)oListAll.get( 0 ) ).startsWith( "@@@" ) ) {
                    resValue = "@@@";
                    this.collectLabeledKeys( crossTabView, dataTreeN, this.context.columnValues, 1, resValue, firstLabelLevel );
                } else {
                    this.collectLabeledKeys( crossTabView, dataTreeN, this.context.columnValues, 1, resValue, firstLabelLevel );
                }
                // convert null to empty string
                ObjectList orig_ = firstLabelLevel;
                // Replaces the null sentinel by an empty string in the column values that become
                // context.columnValues.
                firstLabelLevel = new ObjectList();
                for ( int i = 0; i < orig_.size(); i++ ) {
                    if ( orig_.get( i ).equals( "??$$null$$??" ) ) {
                        firstLabelLevel.add( "" );
                    } else {
                        firstLabelLevel.add( orig_.get( i ) );
                    }
                }
                // columnValues gets one slot per column node; firstLabelLevel holds one entry per
                // node as well, since collectLabeledKeys adds each node once.
                this.context.columnValues = new Object[this.context.columnCount];
                firstLabelLevel.copyInto( this.context.columnValues );
            } else { // correct the number of column labels to = 1 for building cells
                // Single-column case: one column nocol at level 0 while columnCount stays 0, so
                // position 0, the total column index, is that column.
                this.context.columnValues = new Object[1];
                this.context.columnValues[0] = "nocol";
                firstLabelLevel.add( "nocol" );
                this.context.columnLevels.add( 0 );
            }

            Object[] labelValues;
            // labels is used when a column pass filled it; otherwise the leaf keys of oListAll,
            // such as nocol, serve as labels.
            if ( this.labels != null && this.labels.size() > 0 ) {
                labelValues = this.labels.toArray();
            } else {
                labelValues = oListAll.toArray();
            }
            ObjectList oListWithBlanks = new ObjectList();
            int kValue = 0;
            if ( labelValues != null && labelValues.length > 0 ) {
                // Spreads the labels over all column positions: each level below 10 takes the next
                // label, each summary level gets ###. Example: levels [2, 2, 10] with labels
                // ["A@@@1", "A@@@2"] give ["A@@@1", "A@@@2", "###"].
                for ( int i = 0; i < this.context.columnLevels.size(); i++ ) {
                    if ( this.context.columnLevels.get( i ) < 10 ) {
                        oListWithBlanks.add( labelValues[kValue++] );
                    } else {
                        oListWithBlanks.add( "###" ); // this is for the place where values will be added to the group total
                    }
                }
            }
            // labelValues now has one entry per column position, comparable with the leaf keys of
            // the row tree.
            labelValues = oListWithBlanks.toArray();
            int total = crossTabView.getCellCount();

            // The parameter is reassigned to a new array with one slot per row and column
            // definition.
            grid = new int[crossTabView.rows.length][crossTabView.columns.length]; // holds pointers into sequential array where cells are stored

            for ( int cellCount = 0; cellCount < total; cellCount++ ) {
                // indexOf gives the position of each cell's row and column definitions, so each
                // slot records which template cell sits at that crossing.
                grid[crossTabView.indexOf( crossTabView.getCell( cellCount ).row )][crossTabView.indexOf( crossTabView.getCell( cellCount ).column )] = cellCount;
            }

            // newgrid is the virtual grid: one row per displayed row plus a total row, one column
            // per column node plus a total column, each holding the index of the template cell to
            // use.
            int[][] newgrid = new int[this.context.rowValues.length + 1][this.context.columnCount + 1];

            // A level 0 entry is appended to both level lists for the total row and column, so
            // those map to template row 0 and column 0.
            this.context.rowLevels.add( new Integer( 0 ) );
            this.context.columnLevels.add( 0 );
            for ( int r = 0; r < this.context.rowValues.length + 1; r++ ) {
                // Levels of 10 or more are divided by 10 to get the definition index. Example: row
                // level 10 and column level 2 take grid[1][2].
                int gvalue = (Integer)this.context.rowLevels.get( r );
                if ( gvalue > 9 ) {
                    gvalue = gvalue / 10;
                }
                for ( int n = 0; n < this.context.columnCount + 1; n++ ) {
                    int gvalue2 = this.context.columnLevels.get( n );
                    if ( gvalue2 > 9 ) {
                        gvalue2 = gvalue2 / 10;
                    }
                    newgrid[r][n] = grid[gvalue][gvalue2];
                }
            }
            // Removes the temporary total entry from rowLevels; columnLevels keeps its appended 0.
            this.context.rowLevels.removeAt( this.context.rowLevels.size() - 1 );

            // newgrid now holds the new 'virtual grid' into the cell array, with row level summaries at the row level
            int rowsLength = this.context.rowValues.length + 1;
            // The component receives the same list objects as the context, so entries removed
            // further down are removed for both.
            crossTabView.rowLevels = this.context.rowLevels;
            crossTabView.columnLevels = this.context.columnLevels;
            // The cross-tab height is the header height of column 0 plus the height of the
            // first-column template of each virtual row.
            int iheight = crossTabView.columns[0].height; // the column section height in the main crosstab
            for ( int i = 0; i < rowsLength; i++ ) {
                iheight += crossTabView.getCell( newgrid[i][0] ).height;
            }
            crossTabView.height = iheight;

            // Indexed by detail field, row position and column position: summaryValues holds the
            // displayed value, fieldValues the raw values behind it and fieldValues2 the
            // second-field values; the last row and column index is the total.
            Object[][][] summaryValues = new Object[fieldCount][rowsLength][this.context.columnCount + 1];
            Object[][][] fieldValues = new Object[fieldCount][rowsLength][this.context.columnCount + 1];
            Object[][][] fieldValues2 = null;
            // fieldValues2 is allocated only when at least one field has a second field.
            for ( int z = 0; z < fieldCount; z++ ) {
                if ( ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( z ).field ).field2nd != null ) {
                    fieldValues2 = new Object[fieldCount][rowsLength][this.context.columnCount + 1];
                    break;
                }
            }
            // d3Ary and d3Ary2 are reused by every group walk below and keep the last list built.
            ObjectList d3Ary = new ObjectList();
            ObjectList d3Ary2 = null;
            int maxRows;
            int summaryFunction;
            int summaryNth;
            maxRows = this.context.rowValues.length;
            // With no row group, rowValues is empty but the single norow row still has data, so
            // one row is processed.
            if ( crossTabView.rows.length == 1 ) {
                maxRows++;
            }
            for ( int rowCount = 0; rowCount < maxRows; rowCount++ ) {
                // Only detail rows carry a leaf map; group summary rows stay null here and are
                // filled later from the rows above them.
                if ( rowValues.get( rowCount ) instanceof HashMap == false ) {
                    continue;
                }
                for ( int i = 0; i < fieldCount; i++ ) {
                    summaryFunction = ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( i ).field ).summaryOperation;
                    summaryNth = ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( i ).field ).summaryNth;
                    HashMap curhash = (HashMap)rowValues.get( rowCount );
                    // summArr_ collects the non-null raw values of this row over all its detail
                    // columns for the row total column; summArr2_ collects the matching second
                    // values.
                    ObjectList summArr_ = new ObjectList();
                    ObjectList summArr2_ = new ObjectList();
                    for ( int rowLoop = 0; rowLoop < labelValues.length; rowLoop++ ) {
                        // A label found in the leaf map is a detail column that has data: its
                        // precomputed summary and raw arrays are copied in.
                        if ( curhash.containsKey( labelValues[rowLoop] ) ) {
                            ObjectList rowItem_ = (ObjectList)curhash.get( labelValues[rowLoop] );
                            summaryValues[i][rowCount][rowLoop] = ( (ObjectList)rowItem_.get( i ) ).get( 0 );
                            // Get moved values
                            if ( crossTabView.columns.length >= 1 ) {
                                fieldValues[i][rowCount][rowLoop] = ( (ObjectList)rowItem_.get( i ) ).get( 1 );
                                if ( fieldValues[i][rowCount][rowLoop] != null ) {
                                    Object[] oNTCAry = (Object[])fieldValues[i][rowCount][rowLoop];
                                    for ( int oNTC = 0; oNTC < oNTCAry.length; oNTC++ ) {
                                        if ( oNTCAry[oNTC] != null ) {
                                            // Null raw values are left out of the row total.
                                            summArr_.add( oNTCAry[oNTC] );
                                        }
                                    }
                                }
                                if ( fieldValues2 != null ) {
                                    fieldValues2[i][rowCount][rowLoop] = ( (ObjectList)rowItem_.get( i ) ).get( 2 );
                                    if ( fieldValues2[i][rowCount][rowLoop] != null ) {
                                        Object[] oNTCAry2 = (Object[])fieldValues2[i][rowCount][rowLoop];
                                        for ( int oNTC = 0; oNTC < oNTCAry2.length; oNTC++ ) {
                                            summArr2_.add( oNTCAry2[oNTC] );
                                        }
                                    }
                                }
                            }
                        } else if ( labelValues[rowLoop].equals( "###" ) ) {
                            // ### marks a column group summary, aggregated from the columns to its
                            // left that use the template of its left neighbour, walking left until
                            // a column with this summary's own template, the previous summary of
                            // the same level. Example: templates [d, d, s, d, d, s] for the last s
                            // collect positions 4 and 3 and stop at 2.
                            d3Ary = new ObjectList();
                            if ( fieldValues2 != null ) {
                                d3Ary2 = new ObjectList();
                            }
                            // posi is the template of this summary column and posi2 that of the
                            // column directly left of it, or 0 when the summary is the first
                            // column.
                            int posi = newgrid[rowCount][rowLoop];
                            int posi2 = 0;
                            if ( rowLoop - 1 >= 0 ) {
                                posi2 = newgrid[rowCount][rowLoop - 1];
                            }
                            for ( int rowLoopInner = rowLoop - 1; rowLoopInner >= 0; rowLoopInner-- ) {
                                // Can stop when both bands representing group articulation are reached
                                if ( posi == newgrid[rowCount][rowLoopInner] ) {
                                    break;
                                } else if ( posi2 == newgrid[rowCount][rowLoopInner] ) {
                                    if ( fieldValues[i][rowCount][rowLoopInner] != null ) {
                                        Object[] rayOb2 = (Object[])fieldValues[i][rowCount][rowLoopInner];
                                        // Values are inserted at index 0 while walking right to
                                        // left, so d3Ary keeps the left-to-right order of the
                                        // source columns.
                                        for ( int d3Cnt = rayOb2.length - 1; d3Cnt >= 0; d3Cnt-- ) {
                                            d3Ary.insert( rayOb2[d3Cnt], 0 );
                                        }
                                    }
                                    if ( fieldValues2 != null ) {
                                        if ( fieldValues2[i][rowCount][rowLoopInner] != null ) {
                                            Object[] rayOb2 = (Object[])fieldValues2[i][rowCount][rowLoopInner];
                                            for ( int d4Cnt = rayOb2.length - 1; d4Cnt >= 0; d4Cnt-- ) {
                                                d3Ary2.insert( rayOb2[d4Cnt], 0 );
                                            }
                                        }
                                    }

                                }
                            }
                            // The collected values replace the raw entry of the summary column, so
                            // a higher-level summary further right whose left neighbour is this
                            // summary collects them in its own walk.
                            if ( !d3Ary.isEmpty() ) {
                                Object[] d3Array = d3Ary.toArray();
                                fieldValues[i][rowCount][rowLoop] = d3Array;
                                Object[] d3Array2 = null;
                                if ( fieldValues2 != null ) {
                                    if ( d3Ary2.size() > 0 ) {
                                        if ( fieldValues2 == null ) {
                                            fieldValues2 = new Object[1][1][1];
                                        }
                                        d3Array2 = d3Ary2.toArray();
                                        fieldValues2[i][rowCount][rowLoop] = d3Array2;
                                    }
                                }
                                // A group whose collected values are all null gets a null summary
                                // instead of an aggregate.
                                boolean emptyValues = true;
                                for ( int ii = 0; ii < d3Array.length; ii++ ) {
                                    if ( d3Array[ii] != null ) {
                                        emptyValues = false;
                                        break; // found a real value, no need to continue
                                    }
                                }
                                if ( emptyValues ) {
                                    summaryValues[i][rowCount][rowLoop] = null;
                                } else {
                                    // aggregate receives the function, the main and second value
                                    // arrays, the range from 0 to the array length and the Nth
                                    // parameter, as in fillSummaries.
                                    summaryValues[i][rowCount][rowLoop] = this.context.sorter.summarizer.aggregate( summaryFunction, d3Array, d3Array2, 0, d3Array.length, summaryNth );
                                }
                            } else {
                                summaryValues[i][rowCount][rowLoop] = null;
                            }
                        } else {
                            // A detail column without data in this row gets null, or an empty
                            // string when the field has value type 11.
                            summaryValues[i][rowCount][rowLoop] = null; // column level
                            if ( crossTabView.getCell( 0 ).getFieldElement( i ).field.valueType == 11 ) {
                                summaryValues[i][rowCount][rowLoop] = "";
                            }
                        }
                    }
                    // do the check for the GroupTotal items
                    if ( crossTabView.columns.length > 1 ) {
                        // The row total at index columnCount aggregates the raw values of the
                        // row's detail columns, so it is computed from the records rather than
                        // from the cell results.
                        if ( summArr_.isEmpty() ) {
                            // No GroupTotal items, set to null
                            summaryValues[i][rowCount][this.context.columnCount] = null;
                        } else {
                            fieldValues[i][rowCount][this.context.columnCount] = summArr_.toArray();
                            Object[] fieldArray2 = null;
                            if ( fieldValues2 != null ) { // check for formulas that use two database fields
                                if ( fieldValues2 == null ) {
                                    fieldValues2 = new Object[1][1][1];
                                }
                                fieldArray2 = summArr2_.toArray();
                                fieldValues2[i][rowCount][this.context.columnCount] = fieldArray2;
                            }
                            summaryValues[i][rowCount][this.context.columnCount] = this.context.sorter.summarizer.aggregate( summaryFunction, (Object[])fieldValues[i][rowCount][this.context.columnCount], fieldArray2, 0, summArr_.size(), summaryNth );
                        }
                    }
                }
            }
            // Handle row level totals
            if ( crossTabView.rows.length > 1 ) {
                // Row group summaries and the grand total row are filled per field and per column,
                // including the total column.
                for ( int fieldNumber = 0; fieldNumber < fieldCount; fieldNumber++ ) {
                    summaryFunction = ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field ).summaryOperation;
                    int summaryType = ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field ).valueType;
                    summaryNth = ( (SummaryField)crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field ).summaryNth;
                    for ( int colValue = 0; colValue < this.context.columnCount + 1; colValue++ ) {
                        ObjectList fieldItem2_ = new ObjectList();
                        ObjectList fieldItem3_ = new ObjectList();
                        for ( int rowLevel = 0; rowLevel < this.context.rowValues.length; rowLevel++ ) {
                            // A detail row (level below 10 and equal to the last row depth) that
                            // has a value contributes its raw values to the grand total; group
                            // summary rows are still null from the loop above and go to the other
                            // branch.
                            if ( summaryValues[fieldNumber][rowLevel][colValue] != null ) { // get the existing values
                                int rowLevelNo = (Integer)this.context.rowLevels.get( rowLevel );
                                if ( rowLevelNo < 10 && rowLevelNo == crossTabView.rows.length - 1 ) {
                                    // Collect moved values
                                    if ( fieldValues[fieldNumber][rowLevel][colValue] != null ) {
                                        Object[] movedvalues = (Object[])fieldValues[fieldNumber][rowLevel][colValue];
                                        for ( int d3Cnt = 0; d3Cnt < movedvalues.length; d3Cnt++ ) {
                                            fieldItem2_.add( movedvalues[d3Cnt] );
                                        }
                                    }
                                    // Handle formulas that use two database fields
                                    if ( fieldValues2 != null && fieldValues2[fieldNumber][rowLevel][colValue] != null ) {
                                        Object[] movedvalues2 = (Object[])fieldValues2[fieldNumber][rowLevel][colValue];
                                        for ( int d4Cnt = 0; d4Cnt < movedvalues2.length; d4Cnt++ ) {
                                            fieldItem3_.add( movedvalues2[d4Cnt] );
                                        }
                                    }
                                }  // else don't use summaries
                            } else {
                                // A detail row without a value gets null, or an empty string for
                                // value type 11.
                                int rowLevelNo = (Integer)this.context.rowLevels.get( rowLevel );
                                if ( rowLevelNo < 10 && rowLevelNo == crossTabView.rows.length - 1 ) {
                                    summaryValues[fieldNumber][rowLevel][colValue] = null;
                                    if ( crossTabView.getCell( 0 ).getFieldElement( fieldNumber ).field.getValueType() == 11 ) {
                                        summaryValues[fieldNumber][rowLevel][colValue] = "";
                                    }
                                } else { // check around for a group summary
                                    // Group summary row: the same walk as for summary columns,
                                    // upwards, collecting rows that share the template of the row
                                    // directly above and stopping at the previous row that uses
                                    // this summary's template.
                                    d3Ary = new ObjectList();
                                    if ( fieldValues2 != null ) {
                                        d3Ary2 = new ObjectList();
                                    }
                                    int posi = newgrid[rowLevel][colValue];
                                    int posi2 = 0;
                                    if ( rowLevel - 1 >= 0 ) {
                                        posi2 = newgrid[rowLevel - 1][colValue];
                                    }
                                    for ( int rowLoopInner = rowLevel - 1; rowLoopInner >= 0; rowLoopInner-- ) {
                                        if ( posi == newgrid[rowLoopInner][colValue] ) {
                                            break; // stop on the first matching set
                                        } else if ( posi2 == newgrid[rowLoopInner][colValue] ) {
                                            if ( fieldValues[fieldNumber][rowLoopInner][colValue] != null ) {
                                                Object[] rayOb2 = (Object[])fieldValues[fieldNumber][rowLoopInner][colValue];
                                                for ( int d3Cnt = rayOb2.length - 1; d3Cnt >= 0; d3Cnt-- ) {
                                                    d3Ary.insert( rayOb2[d3Cnt], 0 );
                                                }
                                            }
                                            if ( fieldValues2 != null ) {
                                                if ( fieldValues2[fieldNumber][rowLoopInner][colValue] != null ) {
                                                    Object[] rayOb2 = (Object[])fieldValues2[fieldNumber][rowLoopInner][colValue];
                                                    for ( int d4Cnt = rayOb2.length - 1; d4Cnt >= 0; d4Cnt-- ) {
                                                        d3Ary2.insert( rayOb2[d4Cnt], 0 );
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if ( !d3Ary.isEmpty() ) {
                                        Object[] d3Array = d3Ary.toArray();
                                        // Stored so that a higher-level row summary below, whose
                                        // upper neighbour is this row, collects these values.
                                        fieldValues[fieldNumber][rowLevel][colValue] = d3Array;
                                        Object[] d3Array2 = null;
                                        if ( fieldValues2 != null ) {
                                            if ( d3Ary2.size() > 0 ) {
                                                if ( fieldValues2 == null ) {
                                                    fieldValues2 = new Object[1][1][1];
                                                }
                                                d3Array2 = d3Ary2.toArray();
                                                fieldValues2[fieldNumber][rowLevel][colValue] = d3Array2;
                                            }
                                        }
                                        // For value type 11, numeric entries are replaced by empty
                                        // strings before aggregating.
                                        if ( summaryType == 11 ) {
                                            for ( int d3Cnt = 0; d3Cnt < d3Array.length; d3Cnt++ ) {
                                                if ( d3Array[d3Cnt] instanceof Number ) {
                                                    d3Array[d3Cnt] = "";
                                                }
                                            }
                                        }
                                        boolean emptyValues = true;
                                        for ( int ii = 0; ii < d3Array.length; ii++ ) {
                                            if ( d3Array[ii] != null ) {
                                                emptyValues = false;
                                                break; // found a real value, no need to continue
                                            }
                                        }
                                        if ( emptyValues ) {
                                            summaryValues[fieldNumber][rowLevel][colValue] = null;
                                        } else {
                                            summaryValues[fieldNumber][rowLevel][colValue] = this.context.sorter.summarizer.aggregate( summaryFunction, d3Array, d3Array2, 0, d3Array.length, summaryNth );
                                        }
                                    } else {
                                        summaryValues[fieldNumber][rowLevel][colValue] = null;
                                    }
                                }
                            }
                        }
                        // Handle the last item in the summaryValues array
                        Object[] oldValue2Summaries = null;
                        // The grand total row uses the raw values of all detail rows; when none
                        // was collected it falls back to d3Ary, the list last built by a group
                        // walk.
                        Object[] fieldArray2;
                        if ( fieldItem2_.size() == 0 ) {
                            fieldArray2 = d3Ary.toArray();
                        } else {
                            fieldArray2 = fieldItem2_.toArray();
                            // The grand total row index is rowValues.length, one past the last
                            // displayed row.
                            fieldValues[fieldNumber][this.context.rowValues.length][colValue] = fieldArray2;
                            oldValue2Summaries = null;
                            if ( fieldValues2 != null ) {
                                if ( fieldValues2 == null ) {
                                    fieldValues2 = new Object[1][1][1];
                                }
                                oldValue2Summaries = fieldItem3_.toArray();
                                fieldValues2[fieldNumber][this.context.rowValues.length][colValue] = oldValue2Summaries;
                            }
                        }
                        // Same replacement of numbers by empty strings for value type 11 as in the
                        // group rows.
                        if ( summaryType == 11 ) {
                            for ( int d3Cnt = 0; d3Cnt < fieldArray2.length; d3Cnt++ ) {
                                if ( fieldArray2[d3Cnt] instanceof Number ) {
                                    fieldArray2[d3Cnt] = "";
                                }
                            }
                        }
                        boolean emptyValues = true;
                        for ( int ii = 0; ii < fieldArray2.length; ii++ ) {
                            if ( fieldArray2[ii] != null ) {
                                emptyValues = false;
                                break; // found a real value, no need to continue
                            }
                        }
                        if ( emptyValues ) {
                            summaryValues[fieldNumber][this.context.rowValues.length][colValue] = null;
                        } else {
                            summaryValues[fieldNumber][this.context.rowValues.length][colValue] = this.context.sorter.summarizer.aggregate( summaryFunction, fieldArray2, oldValue2Summaries, 0, fieldArray2.length, summaryNth );
                        }
                    }
                }
            }
            // Prune columns that sum to zero
            int offset = crossTabView.yPosition + crossTabView.columns[0].height;
            new ObjectList();
            // columnNumbers collects, in ascending order, every column position whose summaries
            // contain no non-zero number in any field and row.
            ObjectList columnNumbers = new ObjectList();

            // Pruning runs only when the cross-tab reports row totals and at least one row value
            // exists; the total column at index columnCount is never examined.
            if ( crossTabView.hasRowTotals( this.context ) && this.context.rowValues.length > 0 ) {
                int tcols = this.context.columnCount;
                for ( int gcntr = 0; gcntr < tcols; gcntr++ ) {
                    boolean itemIsVoid = true;
                    for ( int fieldNumber = 0; fieldNumber < fieldCount; fieldNumber++ ) {
                        // Loop through rows and see if we can find anything but zero
                        for ( int r = 0; r < this.context.rowValues.length; r++ ) {
                            // Non-numeric values such as empty strings do not keep a column; a
                            // non-zero number in any field keeps it.
                            if ( summaryValues[fieldNumber][r][gcntr] instanceof Number && ( (Number)summaryValues[fieldNumber][r][gcntr] ).doubleValue() != 0.0 ) {
                                itemIsVoid = false;
                                break;
                            }
                        }
                    }
                    if ( itemIsVoid ) {
                        columnNumbers.add( new Integer( gcntr ) );
                    }
                }
                if ( columnNumbers.size() != 0 ) {
                    // Copy over and drop columns
                    int[][] newgrid2 = new int[this.context.rowValues.length + 1][this.context.columnCount + 1 - columnNumbers.size()];
                    Object[][][] summaryValues2 = new Object[fieldCount][rowsLength][this.context.columnCount + 1 - columnNumbers.size()];
                    int grow = 0;
                    int storgrow = 0;
                    // columnNumbers is in ascending order, so the sections between removed columns
                    // are copied from left to right, and the total column is copied with the last
                    // section. The summaries of every field are carried into the new array.
                    for ( int gcntr = 0; gcntr < columnNumbers.size(); gcntr++ ) {
                        int removedColumn = ( (Number)columnNumbers.get( gcntr ) ).intValue();
                        int twidth;
                        // twidth is the number of kept slots between the previous removed column
                        // and this one; it is 0 when two removed columns are adjacent.
                        if ( ( twidth = removedColumn - storgrow ) > 0 ) { // copy the section before the removed column
                            for ( int r = 0; r < this.context.rowValues.length + 1; r++ ) {
                                System.arraycopy( newgrid[r], removedColumn - twidth, newgrid2[r], grow, twidth );
                                for ( int fieldNumber = 0; fieldNumber < fieldCount; fieldNumber++ ) {
                                    System.arraycopy( summaryValues[fieldNumber][r], removedColumn - twidth, summaryValues2[fieldNumber][r], grow, twidth );
                                }
                            }
                            grow += twidth;
                        }
                        // storgrow is the first slot after the removed column, where the next kept
                        // section starts.
                        storgrow = removedColumn + 1;
                        this.context.columnCount--; // remember the column has been removed
                    }
                    int endindex = storgrow;
                    int twidth;
                    // The final section runs from after the last removed column to the end of the
                    // row and includes the total column.
                    if ( ( twidth = newgrid[0].length - storgrow ) > 0 ) { // copy over the last section
                        for ( int r = 0; r < this.context.rowValues.length + 1; r++ ) {
                            System.arraycopy( newgrid[r], endindex, newgrid2[r], grow, twidth );
                            for ( int fieldNumber = 0; fieldNumber < fieldCount; fieldNumber++ ) {
                                System.arraycopy( summaryValues[fieldNumber][r], endindex, summaryValues2[fieldNumber][r], grow, twidth );
                            }
                        }
                    }
                    newgrid = newgrid2;
                    summaryValues = summaryValues2;
                    // Removes from the highest index down so the lower indexes stay valid.
                    for ( int gcntr = columnNumbers.size() - 1; gcntr >= 0; gcntr-- ) {
                        endindex = ( (Number)columnNumbers.get( gcntr ) ).intValue();
                        this.context.columnLevels.removeAt( endindex );
                        firstLabelLevel.removeAt( endindex );
                    }
                    // columnValues is rebuilt from the remaining column values.
                    this.context.columnValues = firstLabelLevel.toArray();
                }
            }

            // indexes of the detail rows that are dropped
            ObjectList newLabels = new ObjectList();

            // Emits cells row by row into context.cells: for each virtual row, one entry per field
            // for each column position and then for the total column. A "<>" string stands where
            // nothing is drawn, keeping positions aligned; a detail row recorded in newLabels
            // emits no entries at all.
            for ( int gcntr = 0; gcntr < this.context.rowValues.length + 1; gcntr++ ) {
                // firstCell is the row's template in column 0; the y offsets of the row's cells
                // are measured against it.
                int firstCell = newgrid[gcntr][0];
                int iY;
                // A group summary row whose row definition, at index level / 10, reports itself
                // hidden is replaced by placeholders for every column and field.
                if ( gcntr < this.context.rowValues.length && ( iY = (Integer)this.context.rowLevels.get( gcntr ) ) > 9 ) { // This is a summary group
                    iY = iY / 10;

                    if ( crossTabView.rows[iY].isRowHidden( this.context ) ) {
                        // We have found a hidden section
                        for ( int v = 0; v < this.context.columnCount + 1; v++ ) {
                            for ( int fieldCnt = 0; fieldCnt < fieldCount; fieldCnt++ ) {
                                this.context.cells.add( "<>" );
                            }
                        }
                        continue; // Skip to next row.
                    }
                }
                // When hasColumnTotals reports true, the last virtual row is emitted as
                // placeholders only.
                if ( gcntr == this.context.rowValues.length && crossTabView.hasColumnTotals( this.context ) ) {
                    for ( int v = 0; v < this.context.columnCount + 1; v++ ) {
                        for ( int fieldCnt = 0; fieldCnt < fieldCount; fieldCnt++ ) {
                            this.context.cells.add( "<>" );
                        }
                    }
                } else {
                    // ncolumns is the number of positions checked for emptiness; it includes the
                    // total column only when hasColumnTotals is false.
                    int ncolumns = this.context.columnCount;
                    if ( !crossTabView.hasColumnTotals( this.context ) ) {
                        ncolumns++;
                    }
                    // Empty rows are dropped only when the cross-tab reports row details and at
                    // least one position is checked.
                    if ( crossTabView.hasRowDetails( this.context ) && ncolumns > 0 ) {
                        // Look inside the result set to see if any of the numbers are not zero
                        boolean itemIsVoid = true;
                        for ( int fieldCnt = 0; fieldCnt < fieldCount; fieldCnt++ ) {
                            for ( int colCnt = 0; colCnt < ncolumns; colCnt++ ) {
                                if ( summaryValues[fieldCnt][gcntr][colCnt] instanceof Number && ( (Number)summaryValues[fieldCnt][gcntr][colCnt] ).doubleValue() != 0.0 ) {
                                    itemIsVoid = false;
                                    break;
                                }
                            }
                        }

                        if ( itemIsVoid ) {
                            // Found an entire detail line without values - drop it
                            if ( gcntr != this.context.rowLevels.size() && ( (Number)this.context.rowLevels.get( gcntr ) ).intValue() <= 9 ) {
                                newLabels.add( new Integer( gcntr ) );
                                continue;
                            }
                            // The position past the last rowLevels entry is kept while fewer rows
                            // than rowLevels entries have been dropped.
                            if ( gcntr == this.context.rowLevels.size() && ( newLabels.isEmpty() || newLabels.size() < this.context.rowLevels.size() ) ) {
                                itemIsVoid = false;
                            }
                            // Don't drop the summary unless all of its preceding rows are dropped
                            if ( this.context.rowLevels.size() > 0 && gcntr < this.context.rowLevels.size() ) {
                                // gsf gathers the rows between this summary and the previous row
                                // with the same level, that is the rows it summarizes; if any of
                                // them is still shown, the summary is shown too.
                                ObjectList gsf = new ObjectList();
                                Object levelval = this.context.rowLevels.get( gcntr );
                                for ( int gvals = gcntr - 1; gvals >= 0 && !levelval.equals( this.context.rowLevels.get( gvals ) ); gvals-- ) {
                                    gsf.add( new Integer( gvals ) );
                                }
                                if ( !gsf.isEmpty() ) {
                                    for ( int gvalCnt = 0; gvalCnt < gsf.size(); gvalCnt++ ) {
                                        if ( newLabels.contains( gsf.get( gvalCnt ) ) ) {
                                            gsf.removeAt( gvalCnt ); // remove those already being dropped
                                        }
                                    }
                                    if ( !gsf.isEmpty() ) {
                                        itemIsVoid = false;
                                    }
                                }
                            }
                            // An empty summary whose rows were all dropped becomes placeholders.
                            if ( itemIsVoid ) {
                                for ( int nuls = 0; nuls < ( this.context.columnCount + 1 ) * fieldCount; nuls++ ) {
                                    this.context.cells.add( "<>" );
                                }
                                continue;
                            }
                        }
                    }
                    // Input the lines that are not empty
                    int v = crossTabView.rows[0].xPosition;
                    int ncols = this.context.columnCount;
                    for ( int cnt = 0; cnt < ncols; cnt++ ) {
                        int columnLevel;
                        // A column group summary whose column definition, at index level / 10, is
                        // hidden emits one placeholder per field.
                        if ( ( columnLevel = this.context.columnLevels.get( cnt ) ) > 9 ) { // This is a summary group
                            int hiddenColumn = columnLevel / 10;

                            if ( crossTabView.columns[hiddenColumn].hidden ) {
                                // We have found a hidden column
                                for ( int fieldCnt = 0; fieldCnt < fieldCount; fieldCnt++ ) {
                                    this.context.cells.add( "<>" );
                                }
                                continue;
                            }
                        }
                        CrossTabCell cell = crossTabView.getCell( newgrid[gcntr][cnt] );
                        for ( int i_s = 0; i_s < fieldCount; i_s++ ) {
                            // A suppressed numeric field (value type 6) whose summary is exactly
                            // zero is replaced by a cell holding a PromptField element of the same
                            // height; the summary is cast to Number for this test.
                            if ( crossTabView.getCell( 0 ).getFieldElement( i_s ).field.valueType == 6 && cell.getFieldElement( i_s ).suppressed
                                    && summaryValues[i_s][gcntr][cnt] != null && ( (Number)summaryValues[i_s][gcntr][cnt] ).doubleValue() == 0.0 ) {
                                // Construct a cell holding a Prompt
                                CrossTabCell cellx = new CrossTabCell( this.context, this.context.cellStyle, null );
                                FieldElement fex = new FieldElement( this.context, this.context.cellStyle );
                                fex.field = new PromptField( this.context );
                                fex.setHeight( cell.getFieldElement( i_s ).getHeight() );
                                cellx.addElement( fex );
                                this.context.cells.add( cellx );
                            } else {
                                // Otherwise a cell that is not visible is created with the
                                // template's layout info and the template's field element; its
                                // position is derived from the template and cellValue carries the
                                // computed summary.
                                CrossTabCell cellx = new CrossTabCell( this.context, this.context.cellStyle, null );
                                cellx.visible = false;
                                cellx.layoutInfo = cell.layoutInfo;

                                this.context.cells.add( cellx );

                                cellx.addElement( cell.getFieldElement( i_s ) );
                                // Change the x and y positions of the cell for the copied element
                                cellx.xPosition = v + ( cell.getFieldElement( 0 ).xPosition - cell.xPosition );
                                // The y position is offset (the top of the cross-tab plus the
                                // column header height) plus how far the element sits below the
                                // top of the row's first-column template.
                                cellx.yPosition = offset + ( crossTabView.getCell( firstCell ).getFieldElement( i_s ).yPosition - crossTabView.getCell( firstCell ).yPosition );

                                // The total row has no entry in rowValues, so only the column
                                // value is checked for it.
                                if ( gcntr != this.context.rowValues.length ) {
                                    DocumentContext.checkValue( this.context.rowValues[gcntr] );
                                }
                                DocumentContext.checkValue( this.context.columnValues[cnt] );
                                cellx.cellValue = summaryValues[i_s][gcntr][cnt];
                            }
                        }
                    }
                    // The total column uses the template at index columnCount of this virtual row.
                    int cnt = newgrid[gcntr][this.context.columnCount];
                    for ( int i_s = 0; i_s < fieldCount; i_s++ ) {
                        // isCellBlank decides for the whole total column whether its fields become
                        // placeholders.
                        if ( crossTabView.isCellBlank( this.context ) ) {
                            this.context.cells.add( "<>" );
                        } else {
                            // Total column cells are created without the context cell style and
                            // without clearing visible, unlike the detail cells above.
                            CrossTabCell cellx = new CrossTabCell( this.context, null, null );
                            cellx.layoutInfo = crossTabView.getCell( cnt ).layoutInfo;

                            this.context.cells.add( cellx );

                            cellx.addElement( crossTabView.getCell( cnt ).getFieldElement( i_s ) );
                            // Change the x and y positions of the cell for the copied element
                            cellx.xPosition = v + ( crossTabView.getCell( cnt ).getFieldElement( 0 ).xPosition - crossTabView.getCell( cnt ).xPosition );
                            cellx.yPosition = offset + ( crossTabView.getCell( cnt ).getFieldElement( i_s ).yPosition - crossTabView.getCell( cnt ).yPosition );
                            if ( gcntr != this.context.rowValues.length ) {
                                DocumentContext.checkValue( this.context.rowValues[gcntr] );
                            }
                            cellx.cellValue = summaryValues[i_s][gcntr][this.context.columnCount];
                        }
                    }
                }
            }
            // Remove the dropped rows from the row levels and row values
            if ( newLabels.size() != 0 ) {
                for ( int gcntr = 0; gcntr < newLabels.size(); gcntr++ ) {
                    ( (Number)newLabels.get( gcntr ) ).intValue();
                }

                // Walks the dropped rows from the highest index down so that removing entries
                // keeps the lower indexes valid; each removal takes the row out of rowLevels and
                // of the row values together.
                for ( int gcntr = newLabels.size() - 1; gcntr >= 0; gcntr-- ) {
                    int n = ( (Number)newLabels.get( gcntr ) ).intValue();
                    if ( this.context.rowLevels.isEmpty() ) {
                        break;
                    }
                    boolean itemIsVoid = true;
                    // A summary row is removed only if none of the rows it covers is still shown.
                    if ( ( (Number)this.context.rowLevels.get( n ) ).intValue() > 9 ) {
                        ObjectList gsf = new ObjectList();
                        Object levelval = this.context.rowLevels.get( n );
                        for ( int gvals = n - 1; gvals >= 0 && !levelval.equals( this.context.rowLevels.get( gvals ) ); gvals-- ) {
                            gsf.add( new Integer( gvals ) );
                        }
                        if ( !gsf.isEmpty() ) {
                            for ( int gvalCnt = 0; gvalCnt < gsf.size(); gvalCnt++ ) {
                                if ( newLabels.contains( gsf.get( gvalCnt ) ) ) {
                                    gsf.removeAt( gvalCnt );
                                }
                            }
                            if ( !gsf.isEmpty() ) {
                                itemIsVoid = false;
                            }
                        }
                    }
                    if ( itemIsVoid ) {
                        this.context.rowLevels.removeAt( n );
                        columnOptions.removeAt( n );
                    }
                }
                // context.rowValues is rebuilt from the remaining row values.
                this.context.rowValues = columnOptions.toArray();

                // Copy over and drop rows
                int[][] newgrid2 = new int[this.context.rowValues.length + 1][this.context.columnCount + 1];

                // Copies the virtual grid rows not listed in newLabels into newgrid2 in order;
                // each matched index is removed from newLabels as it is found.
                int grow = 0;
                for ( int i = 0; i < newgrid.length; i++ ) {
                    boolean dropped = false;
                    for ( int phdone = 0; phdone < newLabels.size(); phdone++ ) {
                        if ( ( (Number)newLabels.get( phdone ) ).intValue() == i ) {
                            newLabels.removeAt( phdone );
                            dropped = true;
                            break;
                        }
                    }
                    if ( !dropped ) {
                        System.arraycopy( newgrid[i], 0, newgrid2[grow], 0, this.context.columnCount + 1 );
                        grow++;
                    }
                }
            }

            // Hands the emitted cell list to the component.
            crossTabView.cells = this.context.cells;

            return;
        } catch ( ReportException e ) {
            // A ReportException is logged and not rethrown; whatever the context already holds
            // from this build stays there.
            ReportViewerSupport.logStackTrace( e );
        } finally {
            this.context.building = true;
        }
    }
}
