/*
 * Builds the cells of a cross tab from the report's records. One pass over all records files each
 * record's measure values into a row tree of nested HashMaps, whose innermost maps hold one value
 * list per measure under a concatenated column key, and records the column hierarchy in a separate
 * column tree. The value lists are then summarised in place. Both trees are flattened child-first
 * into labels and level codes on the shared ReportContext (depth for innermost entries, 10 × depth
 * for subtotals), and subtotals and totals are recomputed from raw values. Suppressed columns and
 * rows are dropped, then one cell or "<>" marker is emitted per measure slot.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This calculates the cross tab.
 */
public class CrossTabBuilder
{

    /**
     * Shared report state: the builder moves its record cursor, evaluates fields against it, and
     * writes the row and column levels, labels, column count and cells into it, so each build
     * replaces what the previous one left there.
     */
    private final ReportContext context;

    /**
     * Labels for the cross tab columns
     */
    protected ObjectList labels;

    /**
     * Only stores the context; nothing is computed until buildCrossTab runs.
     */
    CrossTabBuilder( ReportContext context )
    {
        this.context = context;
    }

    /**
     * Recursively walks the row tree down to its innermost maps, where every column key holds an
     * ObjectList with one raw-value list per measure. Each of those lists is replaced in place by
     * a three-element ObjectList: the computed summary, the value array and the percent-base array
     * or null. Measure settings always come from the field elements of cell 0, so columnCount must
     * match the number of measures collected for each column key.
     */
    private void computeSummaries( CrossTab crosstab, HashMap hm, int columnCount )
    {
        Iterator iterator = hm.keySet().iterator();
        while( iterator.hasNext() )
        {
            Object columnValue = iterator.next();
            Object item = hm.get( columnValue );
            // A HashMap value means a deeper row level; any other value is the per-measure list
            // stored under a column name in an innermost row map.
            if( item instanceof HashMap )
            {
                computeSummaries( crosstab, (HashMap)item, columnCount );
            }
            else
            {
                ObjectList measures = (ObjectList)item;
                for( int i = 0; i < columnCount; i++ )
                {
                    // The cast requires every measure of cell 0 to be a SummaryField; its
                    // summaryType and percentType are passed unchanged to the calculator.
                    SummaryField forwardSummary = (SummaryField)crosstab.getCell( 0 ).getFieldElement( i ).formulaField;
                    int summaryType = forwardSummary.summaryType;
                    int percentType = forwardSummary.percentType;
                    Object measureValues[] = ((ObjectList)measures.elementAt( i )).toArray();

                    // all second values. used for percentages
                    Object percentMeasureValues[] = null;

                    // Type code 11 together with a second field means buildCrossTab appended each
                    // record's percent-base value directly after its measure value, so the list
                    // holds pairs.
                    if( crosstab.getCell( 0 ).getFieldElement( i ).formulaField.type == 11 )
                    {
                        SummaryField fragment = ((SummaryField)crosstab.getCell( 0 ).getFieldElement( i ).formulaField);
                        if( fragment.secondField != null )
                        {
                            // values are stored as pairs where every second is a second value ( for percentage calculations )
                            Object _measureValues[] = new Object[measureValues.length / 2];
                            // De-interleaves the pairs by index parity: for example [5, 100, 7,
                            // 200] becomes values [5, 7] and percent bases [100, 200], both half
                            // the original length.
                            percentMeasureValues = new Object[measureValues.length / 2];

                            for( int j = 0; j < measureValues.length; j += 2 )
                            {
                                _measureValues[j / 2] = measureValues[j];
                                percentMeasureValues[j / 2] = measureValues[j + 1];
                            }
                            measureValues = _measureValues;
                        }
                    }

                    Object cummulation = null;

                    // if the values only contain null values the cummulation have to be null too
                    boolean containsOnlyNull = true;
                    // Scans for the first non-null entry; the break stops at it, so one real value
                    // anywhere is enough to trigger the calculation.
                    for( int l = 0; l < measureValues.length; l++ )
                    {
                        if( measureValues[l] != null )
                        {
                            containsOnlyNull = false;
                            break;
                        }
                    }
                    // An empty array also counts as only null, so a column key without values gets
                    // a null summary instead of a calculator call.
                    if( !containsOnlyNull )
                    {
                        // Summarises the whole range 0 to length; percentMeasureValues is null
                        // unless the measure was recorded in pairs.
                        cummulation = this.context.engine.getCalculator().calculate( summaryType, measureValues,
                            percentMeasureValues, 0, measureValues.length, percentType );
                    }

                    // Position 0 is later read as the cell value, position 1 as the raw values
                    // that feed subtotals and totals, position 2 as the percent bases that travel
                    // with them.
                    ObjectList tempObject = new ObjectList();
                    tempObject.addElement( cummulation );
                    tempObject.addElement( measureValues );
                    tempObject.addElement( percentMeasureValues );

                    // Slot i is overwritten, so after this pass the list holds triples instead of
                    // raw value lists and later code reads it only through elementAt(0), (1) and
                    // (2).
                    measures.setElementAt( tempObject, i );
                }
                // Putting under a key that already exists changes no HashMap structure, so the
                // key-set iterator of the loop stays usable.
                hm.put( columnValue, measures );
            }
        }
    }

    /**
     * Flattens the row tree in hm into the row labels (output) and the row levels. The row maps of the innermost
     * level are stored in rowInfo. depth is the level in the hierarchy and starts at 1.
     */
    protected void collectRows( CrossTab crosstab, HashMap hm, Object labels[], int depth, ObjectList rowInfo,
                                ObjectList output )
    {
        // Children are visited before their own label is appended, so each outer row follows the
        // rows it covers. With rows.length 3, region A holding cities X and Y gives output X, Y, A
        // and levels 2, 2, 10.
        int i = 0;
        for( i = 0; i < labels.length; i++ )
        {
            // One placeholder per visited label, so rowInfo grows ahead of rowLevels; the caller
            // trims it to rowLevels.size(), which leaves Integer 0 at every outer (subtotal) row
            // position.
            rowInfo.addElement( new Integer( 0 ) );
            Object o = hm.get( labels[i] );

            // A non-map value means hm is an innermost row map keyed by column names. It is stored
            // at index rowLevels.size(), exactly the position the parent label is about to take in
            // rowLevels, which keeps rowInfo and output aligned row by row; returning ends the
            // loop because every key of hm is a column key.
            if( !( o instanceof HashMap ) )
            {
                rowInfo.setElementAt( hm, this.context.rowLevels.size() );
                return;
            }

            // The deepest row level has no next definition, so its keys are sorted with 0, which
            // sortedKeys leaves in calculator order.
            int sortDirection = 0;
            if( depth + 1 < crosstab.rows.length )
            {
                sortDirection = crosstab.rows[depth + 1].fieldElement.formulaField.getGroup().getSort();
            }
            Object newLabels[] = new Object[( (HashMap)o ).size()];
            newLabels = sortedKeys( (HashMap)o, sortDirection );
            collectRows( crosstab, (HashMap)o, newLabels, depth + 1, rowInfo, output );

            output.addElement( labels[i] );

            // rows above the innermost level are marked as subtotal rows with 10 * depth
            Integer index = new Integer( depth );
            // rows.length - 1 is the number of row levels, since index 0 is not one; only the
            // innermost level keeps its plain depth, and with two levels depth 1 is coded 10.
            if( depth < crosstab.rows.length - 1 )
            {
                index = new Integer( 10 * depth );
            }

            this.context.rowLevels.addElement( index );
        }
    }

    /**
     * Flattens the column tree in hm into the column labels (output) and the column levels. depth is the level in the
     * hierarchy and starts at 1, key is the prefix of the column names.
     */
    protected void collectLabels( CrossTab crosstab, HashMap hm, Object labels[], int depth, String key,
                                  ObjectList output )
    {

        // Flattens child-first like collectRows, so each parent column follows its children. The
        // code applies to every label at this depth: 10 × depth when the level's format element
        // exists with positive height, marking subtotal columns, except the innermost level, which
        // always keeps its depth.
        Integer indicator = new Integer( depth );

        // A level without format element keeps its plain depth and its labels count as regular
        // columns.
        Element column = crosstab.columns[depth].formatElement; // format element of the column
        if( column != null )
        {
            if( column.height > 0 )
            {
                indicator = new Integer( 10 * depth );
            }
            // the lowest level is never marked as subtotal level
            if( depth == crosstab.columns.length - 1 )
            {
                indicator = new Integer( depth );
            }

        }

        for( int i = 0; i < labels.length; i++ )
        {
            // Only outer levels hold HashMap children; the innermost column map stores each value
            // under itself, so recursion stops there.
            Object o = hm.get( labels[i] );

            if( o instanceof HashMap )
            {
                int sortDirection = 0;
                Object newLabels[] = new Object[( (HashMap)o ).size()];
                sortDirection = crosstab.columns[depth + 1].fieldElement.formulaField.getGroup().getSort();
                newLabels = sortedKeys( (HashMap)o, sortDirection );

                // Per-record column keys put "@@@" in front of numeric values, so the prefix gets
                // "@@@" appended: parent "EU" with child 5 passes key "EU@@@" and the child adds
                // "EU@@@5". Only the first sorted child key is tested.
                if( newLabels[0] instanceof Number )
                {
                    collectLabels( crosstab, (HashMap)o, newLabels, depth + 1, key + labels[i].toString() + "@@@",
                        output );
                }
                else
                {
                    collectLabels( crosstab, (HashMap)o, newLabels, depth + 1, key + labels[i].toString(), output );
                }
            }

            // Only regular columns add a full key to this.labels; buildCrossTab later fills
            // subtotal positions with "###", so the number of entries here must equal the number
            // of level codes below 10.
            if( indicator.intValue() < 10 )
            {
                // Blank labels on the first level are added without the prefix key.
                if( labels[i].toString().trim().length() == 0 && depth == 1 )
                {
                    this.labels.addElement( labels[i] );
                }
                else
                {
                    this.labels.addElement( key + labels[i] );
                }

            }
            // output takes the bare label at every level, one per columnLevels entry, so both
            // lists stay index-aligned and their length equals the number of nodes in the column
            // tree.
            output.addElement( labels[i] );
            this.context.columnLevels.addElement( indicator );
        }
    }

    /**
     * Returns the map's keys sorted with the calculator as Comparator, with an empty-string key
     * taken out and put first or last, and the whole array reversed when sort is 1.
     */
    protected Object[] sortedKeys( HashMap map, int sort )
    {
        Object unsortedKeys[] = null;
        boolean hasEmpty = false;
        boolean hasEmptyCrosstabElement = false;
        ObjectList foo = new ObjectList();

        // The == tests match only a key that is the same instance as the "" literal. It goes last
        // when its value is that literal too, otherwise first, as for row-tree entries whose
        // values are HashMaps. A HashMap holds at most one key equal to "", so at most one flag is
        // set.
        for( Iterator iterator = map.keySet().iterator(); iterator.hasNext(); )
        {
            Object o = iterator.next();
            if( o == "" && map.get( o ) == "" )
            {
                hasEmpty = true;
            }
            else if( o == "" && map.get( o ) != "" )
            {
                hasEmptyCrosstabElement = true;
            }
            else
            {
                foo.addElement( o );
            }
        }
        // Only the remaining keys are sorted; Arrays.sort on objects is stable, so keys the
        // calculator ranks equal keep their iteration order.
        unsortedKeys = foo.toArray();

        // sort the values:
        Arrays.sort( unsortedKeys, this.context.engine.getCalculator() );

        if( hasEmpty || hasEmptyCrosstabElement )
        {
            // Example with keys "b", "a" and "" mapping to a HashMap: if the calculator ranks "a"
            // before "b", the result is "", "a", "b", and with sort 1 it becomes "b", "a", "".
            Object tmp[] = new Object[unsortedKeys.length + 1];
            if( hasEmpty )
            {
                System.arraycopy( unsortedKeys, 0, tmp, 0, unsortedKeys.length );
                tmp[unsortedKeys.length] = "";
            }
            else
            {
                System.arraycopy( unsortedKeys, 0, tmp, 1, unsortedKeys.length );
                tmp[0] = "";
            }

            unsortedKeys = tmp;
        }

        // Any sort value other than 1 keeps the ascending calculator order.
        if( sort == 1 )
        {
            Object tmp[] = new Object[unsortedKeys.length];
            for( int counterReversed = 0; counterReversed < tmp.length; counterReversed++ )
            {
                tmp[counterReversed] = unsortedKeys[unsortedKeys.length - counterReversed - 1];
            }
            unsortedKeys = tmp;
        }
        return unsortedKeys;
    }

    /*
     * Placeholder for null column values, so that they get their own key in the hash maps.
     */
    private final String nullPlaceholder = "??$$null$$??";

    /**
     * Collects the data of the cross tab, calculates the summaries and subtotals and creates the cells of the cross tab.
     */
    void buildCrossTab( CrossTab crosstab, int hiddenCells[][] )
    {
        // ready is cleared first and set again in the finally block, so it is true after the build
        // whether it completes or a ReportException is logged.
        try
        {
            this.context.ready = false;

            Object[][][] measures = null;
            Object[][][] percentMeasures = null;
            // rowTree nests one HashMap per row level keyed by row value, its innermost maps keyed
            // by concatenated column names; columnTree mirrors only the column hierarchy, keyed by
            // raw column values.
            HashMap rowTree = new HashMap();
            HashMap columnTree = new HashMap();
            // foo gathers the flattened row labels in display order; after date formatting it
            // becomes rowLabels.
            ObjectList foo = new ObjectList();
            ObjectList columnNames = new ObjectList();
            ObjectList keys;

            // New lists on every build; entries are depth codes for innermost rows or columns and
            // 10 × depth for subtotals, with 0 for the total positions.
            this.context.rowLevels = new ObjectList();
            this.context.columnLevels = new IntList();
            this.context.cells = new ObjectList();

            // Measures are the field elements of cell 0: localFields holds the field each record
            // is evaluated with, _percentFields the second field of measures with type code 11,
            // and null otherwise.
            Field localFields[] = new Field[crosstab.getCell( 0 ).getFieldElementCount()];
            Field _percentFields[] = new Field[crosstab.getCell( 0 ).getFieldElementCount()];
            int numberOfMeasures = localFields.length;
            Field ff;
            for( int i = 0; i < numberOfMeasures; i++ )
            {
                ff = crosstab.getCell( 0 ).getFieldElement( i ).formulaField;
                localFields[i] = ff.getField();
                if( ff.type == 11 )
                {
                    SummaryField fragment = (SummaryField)ff;
                    _percentFields[i] = fragment.secondField;
                }
            }

            ObjectList namedFieldData = new ObjectList();
            // When crosstab.valid is false, namedFieldData stores pairs of group field and its
            // value at the current record, from the first group down to the deepest group of the
            // enclosing area; only records that match every pair are collected, so the cross tab
            // covers the current group only.
            if( !crosstab.valid )
            {
                Area area = (Area)( (Section)crosstab.getParent() ).getParent();
                Group deepestGroup = area.getLastGroup();

                for( int i = 0; i < this.context.groups.length; i++ )
                {
                    Group g = this.context.groups[i];
                    if( g.groupField != null )
                    {
                        // Evaluated at the current record, before the cursor is moved to the first
                        // record below.
                        Object o = this.context.evaluate( false, g.groupField );
                        namedFieldData.addElement( g.groupField );
                        namedFieldData.addElement( o );

                        if( g == deepestGroup )
                        {
                            break;
                        }
                    }
                }
            }

            // reset the caches for row and column
            CrossTabRow fq;
            // Index 0 of rows and columns is never a group level, as every level loop starts at 1;
            // the other levels' caches map a group value to its sort value and start empty on each
            // build.
            CrossTabRow[] rows = crosstab.rows;
            for( int row = 1; row < rows.length; row++ )
            {
                rows[row].cache = null;
            }
            CrossTabColumn[] columns = crosstab.columns;
            for( int column = 1; column < columns.length; column++ )
            {
                columns[column].cache = null;
            }

            // remember the current record and start with the first record
            this.context.columnCount = 0;
            // The cursor goes to 0 so nextRecord visits every record; the old position is put back
            // once the loop ends.
            int old_row = this.context.getRecordIndex();
            this.context.setRecordIndex( 0 );

            // Complete column keys in first-seen order, used as the column keys when collectLabels
            // produced no labels, as in the no-column case.
            ObjectList sortedColumnNameForIndexByCollection = new ObjectList();
            while( this.context.nextRecord() )
            {
                // Each record starts at the roots: tree and parentTree descend the row tree,
                // cParentTree the column tree.
                HashMap tree = rowTree;
                HashMap parentTree = rowTree;
                HashMap cTree = columnTree;
                HashMap cParentTree = columnTree;

                Object name = null;
                boolean collectRow = true;

                // loop through the row formula fields and collect the row values
                for( int rowRun = 1; rowRun < rows.length; rowRun++ )
                {
                    int namedDataIndex = 0;
                    // Each pair is re-evaluated for the current record; a null or unequal value
                    // clears collectRow and the whole record is skipped.
                    while( namedDataIndex < namedFieldData.size() )
                    {
                        Object namedValue = this.context.evaluate( false, (Field)namedFieldData.elementAt(
                            namedDataIndex ) );
                        if( namedValue == null || !namedValue.equals( namedFieldData.elementAt( namedDataIndex + 1 ) ) )
                        {
                            collectRow = false;
                            break;
                        }
                        namedDataIndex += 2;
                    }
                    if( !collectRow )
                    {
                        break;
                    }

                    fq = rows[rowRun];
                    // With a group sortMode above 0, the row key is the value of the row's own
                    // formula, and the cache keeps the field element's formula value from the
                    // first record of each key as its sort value; both nulls become "".
                    if( fq.fieldElement.formulaField != null
                        && fq.fieldElement.formulaField.getGroup().sortMode > 0 )
                    {
                        name = this.context.evaluate( false, fq.formulaField );

                        if( name == null )
                        {
                            name = "";
                        }

                        // Created lazily because the caches were set to null at the start of the
                        // build.
                        if( fq.cache == null )
                        {
                            fq.cache = new HashMap();
                        }
                        if( !fq.cache.containsKey( name ) )
                        {
                            Object value = this.context.evaluate( false, fq.fieldElement.formulaField );
                            if( value == null )
                            {
                                value = "";
                            }

                            fq.cache.put( name, value );
                        }
                    }
                    else
                    {
                        name = this.context.evaluate( false, fq.formulaField );

                        // a formula with the pattern MM/yyyy returns a string, parse it back into a date
                        if( name != null && ( rows[rowRun].fieldElement.formulaField.getValueType() == 9
                            || rows[rowRun].fieldElement.formulaField.getValueType() == 15 )
                            && rows[rowRun].formulaField != null
                            && rows[rowRun].formulaField instanceof FormulaField
                            && ( (FormulaField)rows[rowRun].formulaField ).getFormula().contains( "MM/yyyy" ) )
                        {
                            // Reached only for a non-null value whose field element has value type
                            // 9 or 15 and whose formula text contains MM/yyyy. Strict parsing of
                            // the trimmed string turns the text back into a Date so keys sort and
                            // format as dates; when parsing fails, parse returns null and the
                            // string stays.
                            SimpleDateFormat sdf = new SimpleDateFormat( "MM/yyyy" );
                            sdf.setLenient( false );
                            Date date = sdf.parse( ( (String)name ).trim(), new ParsePosition( 0 ) );

                            if( date != null )
                            {
                                name = date;
                            }
                        }
                    }

                    // take care of rows without name
                    if( name == null )
                    {
                        name = "";
                    }

                    // Missing levels are created on first sight, so each distinct combination of
                    // row values leads to its own innermost map.
                    tree = (HashMap)parentTree.get( name );
                    if( tree == null )
                    {
                        tree = new HashMap();
                        parentTree.put( name, tree );
                    }
                    parentTree = tree;
                }
                if( !collectRow )
                {
                    continue;
                }

                // handles the special case of "no rows" with a group filter
                if( rows.length == 1 && collectRow && namedFieldData.size() > 0 )
                {
                    // With no row levels the loop above never runs, so the group filter is applied
                    // here instead.
                    int namedDataIndex = 0;
                    while( namedDataIndex < namedFieldData.size() )
                    {
                        Object namedValue = this.context.evaluate( false, (Field)namedFieldData.elementAt(
                            namedDataIndex ) );
                        if( namedValue == null || !namedValue.equals( namedFieldData.elementAt( namedDataIndex + 1 ) ) )
                        {
                            collectRow = false;
                            break;
                        }
                        namedDataIndex += 2;
                    }
                    if( !collectRow )
                    {
                        continue;
                    }
                }

                // handles the special case of "no rows"
                if( rows.length == 1 && collectRow )
                {
                    // All records share the key "norow" and thus one innermost map, which later
                    // becomes the single row.
                    name = "norow";
                    tree = (HashMap)parentTree.get( name );
                    if( tree == null )
                    {
                        tree = new HashMap();
                        parentTree.put( name, tree );
                    }
                    parentTree = tree;
                }

                // loop through column formula fields and collect the column values
                Object value = null;
                ObjectList values = null;
                Object cTemp = null;
                // name accumulates the values of all column levels into one key for the innermost
                // row map.
                name = "";
                int cr;
                for( cr = 1; cr < columns.length; cr++ )
                {
                    value = this.context.evaluate( false, crosstab.columns[cr].formulaField );
                    if( value == null )
                    {
                        // The placeholder gives null column values a key of their own in both
                        // trees; it is shown as "" in the column names later.
                        value = nullPlaceholder;
                    }

                    // a formula with the pattern MM/yyyy returns a string, parse it back into a date
                    if( crosstab.columns[cr].fieldElement.formulaField != null
                        && ( crosstab.columns[cr].fieldElement.formulaField.getValueType() == 9
                        || crosstab.columns[cr].fieldElement.formulaField.getValueType() == 15 )
                        && crosstab.columns[cr].formulaField != null
                        && crosstab.columns[cr].formulaField instanceof FormulaField
                        && ( (FormulaField)crosstab.columns[cr].formulaField ).getFormula().contains( "MM/yyyy" ) )
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat( "MM/yyyy" );
                        sdf.setLenient( false );
                        Date date = sdf.parse( ( (String)value ).trim(), new ParsePosition( 0 ) );

                        if( date != null )
                        {
                            value = date;
                        }
                    }
                    // Same first-seen sort-value cache as for rows, keyed by the raw column value.
                    if( crosstab.columns[cr].fieldElement.formulaField != null
                        && crosstab.columns[cr].fieldElement.formulaField.getGroup().sortMode > 0 )
                    {
                        if( crosstab.columns[cr].cache == null )
                        {
                            crosstab.columns[cr].cache = new HashMap();
                        }
                        if( !crosstab.columns[cr].cache.containsKey( value ) )
                        {
                            Object sortby = this.context.evaluate( false, crosstab.columns[cr].fieldElement.formulaField );
                            if( sortby == null )
                            {
                                sortby = "";
                            }

                            crosstab.columns[cr].cache.put( value, sortby );
                        }
                    }

                    // Numbers get "@@@" in front before being appended: a column path "EU" then 5
                    // gives "EU@@@5", the same key collectLabels rebuilds for lookup.
                    String valueAsString = value.toString();
                    // numbers are marked with the prefix @@@
                    if( value instanceof Number )
                    {
                        valueAsString = "@@@" + valueAsString;
                    }
                    name = name + valueAsString;

                    values = (ObjectList)parentTree.get( name );

                    // New value lists are made only at the last column level: one empty ObjectList
                    // per measure under the full name, which is also registered once in first-seen
                    // order.
                    if( values == null && cr == columns.length - 1 )
                    {
                        values = (ObjectList)parentTree.get( name );

                        if( values != null )
                        {
                            cTemp = cParentTree;
                            break;
                        }

                        values = new ObjectList();

                        for( int k = 0; k < numberOfMeasures; k++ )
                        {
                            values.addElement( new ObjectList() );
                        }

                        // add the value lists for this column key
                        parentTree.put( name, values );

                        if( !sortedColumnNameForIndexByCollection.contains( name ) )
                        {
                            sortedColumnNameForIndexByCollection.addElement( name );
                        }
                    }

                    parentTree = tree;
                    // For outer levels, cTemp is the child node under this raw value; a new node
                    // also counts as a column, because collectLabels turns every node into a
                    // label.
                    cTemp = cParentTree.get( value );
                    // At the last level cTemp becomes the parent map itself; the leaf value is
                    // stored into it after the measures are added.
                    if( cr >= columns.length - 1 )
                    {
                        cTemp = cParentTree;
                        break;
                    }
                    if( cTemp == null )
                    {
                        HashMap newNode;
                        cTemp = newNode = new HashMap();
                        cParentTree.put( value, cTemp );
                        cParentTree = newNode;
                        this.context.columnCount++;
                    }
                    else if( cTemp instanceof HashMap )
                    {
                        cParentTree = (HashMap)cTemp;
                    }

                }
                // No column levels: every record of a row goes under one key; the loop did not
                // run, so name is "" and the key is exactly "nocol".
                if( columns.length == 1 )
                { // handle case of no columns
                    value = "nocol";
                    name = name + value.toString();
                    values = (ObjectList)parentTree.get( value );

                    if( values == null )
                    {
                        values = new ObjectList();

                        for( int k = 0; k < numberOfMeasures; k++ )
                        {
                            values.addElement( new ObjectList() );
                        }
                        // add the value lists for this column key
                        parentTree.put( name, values );

                        if( !sortedColumnNameForIndexByCollection.contains( name ) )
                        {
                            sortedColumnNameForIndexByCollection.addElement( name );
                        }
                    }
                }

                // compute : real computation will take place after recursion is finished.
                for( int i = 0; i < numberOfMeasures; i++ )
                {
                    // Values are only collected here; summaries come later. A measure with a
                    // second field gets its percent-base value right after its own value, forming
                    // the pairs computeSummaries splits.
                    Object theValue = this.context.evaluate( false, localFields[i] );
                    ( (ObjectList)values.elementAt( i ) ).addElement( theValue );
                    if( _percentFields[i] != null )
                    {
                        // add to percent list
                        Object _theValue = this.context.evaluate( false, _percentFields[i] );
                        ( (ObjectList)values.elementAt( i ) ).addElement( _theValue );
                    }
                }

                // The innermost column map stores each leaf under itself, and each new leaf counts
                // as a column; in the no-column case nothing is stored, so columnCount stays 0.
                if( !value.equals( "nocol" ) && !( (HashMap)cTemp ).containsKey( value ) )
                {
                    ( (HashMap)cTemp ).put( value, value );
                    this.context.columnCount++;
                }
            }
            this.context.setRecordIndex( old_row ); // restore the record position

            // Must run before flattening, because the code below reads each innermost value list
            // as a triple of summary, values and percent bases.
            computeSummaries( crosstab, rowTree, numberOfMeasures );

            // now we can flatten the rows out to a vector
            // and finally use that vector to calculate the subtotals.
            if( rows.length > 1 )
            {
                HashMap row = rowTree;

                keys = new ObjectList();
                // The top-level order uses the first row level's group sort; collectRows finds the
                // sort of each deeper level itself.
                int sort = rows[1].fieldElement.formulaField.getGroup().getSort();
                this.context.rowLabels = sortedKeys( row, sort );

                Object tmpKeys[] = this.context.rowLabels;
                // keys receives the innermost row maps at their row positions and Integer 0 at
                // subtotal rows, while foo receives the labels in the same order.
                collectRows( crosstab, row, tmpKeys, 1, keys, foo );

                for( int i = 0; i < this.context.rowLevels.size(); i++ ) // first entry > 9?
                {
                    Object tmp = this.context.rowLevels.elementAt( i );
                    if( (Integer)tmp > 9 )
                    {
                        break;
                    }
                }
            }
            else
            {
                // Without row levels there is exactly one row, backed by the "norow" map, with
                // level 0.
                keys = new ObjectList();
                keys.addElement( rowTree.get( "norow" ) );
                foo.addElement( "norow" );
                this.context.rowLevels.addElement( new Integer( 0 ) );
            }

            // format the row labels that are dates
            for( int i = 0; i < this.context.rowLevels.size(); i++ )
            {
                // Date labels are formatted with the field element of their row level, a subtotal
                // code such as 20 mapping back to rows[2]. Unset date settings are written onto
                // the field element itself, so they stay set after this build.
                if( foo.getObjectAt( i ) instanceof Date )
                {
                    int found = (Integer)this.context.rowLevels.getObjectAt( i );

                    if( found >= 10 )
                    {
                        found = found / 10;
                    }

                    FieldElement f = rows[found].getFieldElement();
                    if( f.getDateOrder() != 0 && f.getDateOrder() != 1 && f.getDateOrder() != 2 )
                    {
                        f.setDateOrder( 0 );
                    }
                    if( f.getDateFirstSeparator() == null )
                    {
                        f.setDateFirstSeparator( "-" );
                    }
                    if( f.getDateSecondSeparator() == null )
                    {
                        f.setDateSecondSeparator( "-" );
                    }
                    if( f.getDatePrefixSeparator() == null )
                    {
                        f.setDatePrefixSeparator( " " );
                    }
                    if( f.getDateSuffixSeparator() == null )
                    {
                        f.setDateSuffixSeparator( " " );
                    }
                    if( f.getDayOfWeekSeparator() == null )
                    {
                        f.setDayOfWeekSeparator( " " );
                    }

                    foo.setElementAt( f.formatValue( crosstab.formatOptions, foo.getObjectAt( i ) ), i );
                }
            }

            // Copied after formatting; with no row levels the labels are dropped, so the only row
            // is at index 0, the index also used for the total row.
            this.context.rowLabels = foo.toArray();

            if( rows.length == 1 )
            {
                this.context.rowLabels = new Object[0];
            }

            // Cuts the surplus placeholders from collectRows so keys has one entry per row label.
            keys.setSize( this.context.rowLevels.size() );

            if( columns.length > 1 )
            {
                HashMap column = columnTree;

                // The top-level column order uses the first column level's group sort; deeper
                // levels are sorted inside collectLabels.
                int sort = crosstab.columns[1].fieldElement.formulaField.getGroup().getSort();
                this.context.columnLabels = sortedKeys( column, sort );
                labels = new ObjectList();
                // Top-level numbers were stored as "@@@" plus the number, so the keys rebuilt by
                // collectLabels start with the same prefix; only the first collected name is
                // tested.
                String prefix = "";
                // if the first collected column name starts with the number prefix @@@ the labels get it too
                if( sortedColumnNameForIndexByCollection.size() > 0
                    && ( (String)sortedColumnNameForIndexByCollection.elementAt( 0 ) ).startsWith( "@@@" ) )
                {
                    prefix = "@@@";
                }
                collectLabels( crosstab, column, this.context.columnLabels, 1, prefix, columnNames );

                ObjectList columnsEditted = new ObjectList();
                // Null column values appear in the tree as the placeholder; the visible names show
                // them blank.
                for( int idx = 0; idx < columnNames.size(); idx++ )
                {
                    if( columnNames.elementAt( idx ).equals( nullPlaceholder ) )
                    {
                        columnsEditted.addElement( "" );
                    }
                    else
                    {
                        columnsEditted.addElement( columnNames.elementAt( idx ) );
                    }
                }
                columnNames = columnsEditted;

                // let us format the column-dates
                for( int i = 0; i < this.context.columnLevels.size(); i++ )
                {
                    // Column dates get the same separator defaults as row dates, without the
                    // date-order check.
                    if( columnNames.getObjectAt( i ) instanceof Date )
                    {
                        int found = (Integer)this.context.columnLevels.getObjectAt( i );

                        if( found >= 10 )
                        {
                            found = found / 10;
                        }

                        FieldElement f = (FieldElement)crosstab.columns[found].getFieldElement();
                        if( f.getDateFirstSeparator() == null )
                        {
                            f.setDateFirstSeparator( "-" );
                        }
                        if( f.getDateSecondSeparator() == null )
                        {
                            f.setDateSecondSeparator( "-" );
                        }
                        if( f.getDatePrefixSeparator() == null )
                        {
                            f.setDatePrefixSeparator( " " );
                        }
                        if( f.getDateSuffixSeparator() == null )
                        {
                            f.setDateSuffixSeparator( " " );
                        }
                        if( f.getDayOfWeekSeparator() == null )
                        {
                            f.setDayOfWeekSeparator( " " );
                        }
                        columnNames.setElementAt( f.formatValue( crosstab.formatOptions, columnNames.getObjectAt( i ) ), i );
                    }
                }

                // columnCount counted every node of the column tree, the same number of labels
                // collectLabels added to columnNames, so the copy fills the array exactly.
                this.context.columnLabels = new Object[this.context.columnCount];
                columnNames.copyInto( this.context.columnLabels );
            }
            else
            {
                // Without column levels there is one visible name but columnCount stays 0, so the
                // only column slot is index 0, the row-total position.
                this.context.columnLabels = new Object[1];
                this.context.columnLabels[0] = "nocol";
                columnNames.addElement( "nocol" );
                this.context.columnLevels.addElement( 0 );
            }

            Object rawValues[] = null;

            // Full keys from collectLabels are preferred; the first-seen names apply when no
            // labels were collected.
            if( labels != null && labels.size() > 0 )
            {
                rawValues = labels.toArray();
            }
            else
            {
                rawValues = sortedColumnNameForIndexByCollection.toArray();
            }

            ObjectList rawValuesExtended = new ObjectList();

            int rawIndex = 0;
            if( rawValues != null && rawValues.length > 0 )
            {
                // Aligns keys with columnLevels: each regular column takes the next key, each
                // subtotal column the marker "###". Levels 2, 2, 10, 2, 10 with keys "EUa", "EUb",
                // "USa" give "EUa", "EUb", "###", "USa", "###".
                for( int i = 0; i < this.context.columnLevels.size(); i++ )
                {
                    if( this.context.columnLevels.elementAt( i ) < 10 )
                    {
                        rawValuesExtended.addElement( rawValues[rawIndex++] );
                    }
                    else
                    {
                        rawValuesExtended.addElement( "###" );
                    }
                }
            }

            rawValues = rawValuesExtended.toArray();
            // index[rowLevel][columnLevel] is the template cell defined for that pair of row and
            // column definitions, found through crosstab.indexOf.
            int index[][] = new int[rows.length][columns.length];

            for( int idx = 0; idx < crosstab.getCellCount(); idx++ )
            {
                index[crosstab.indexOf( crosstab.getCell( idx ).row )][crosstab.indexOf( crosstab.getCell( idx ).column )] = idx;
            }

            // _rowInfo has an extra row and column for the totals; the temporary level 0 appended
            // for each is the total definition. The row entry is removed after the loop, the
            // column entry stays, so columnLevels ends with columnCount + 1 entries.
            int _rowInfo[][] = new int[this.context.rowLabels.length + 1][this.context.columnCount + 1];

            // _rowInfo maps the index of the rows/columns to the index of the cells
            this.context.rowLevels.addElement( new Integer( 0 ) );
            this.context.columnLevels.addElement( 0 );
            // _rowInfo[row][column] is the template cell of each grid position; subtotal codes are
            // divided by 10 to get their level, so 20 becomes 2.
            for( int row = 0; row < this.context.rowLabels.length + 1; row++ )
            {
                int rowInfo = (Integer)this.context.rowLevels.elementAt( row );
                if( rowInfo > 9 )
                {
                    rowInfo = rowInfo / 10;
                }

                for( int column = 0; column < this.context.columnCount + 1; column++ )
                {
                    int columnInfo = this.context.columnLevels.elementAt( column );
                    if( columnInfo > 9 )
                    {
                        columnInfo = columnInfo / 10;
                    }
                    _rowInfo[row][column] = index[rowInfo][columnInfo];
                }
            }
            this.context.rowLevels.removeElementAt( this.context.rowLevels.size() - 1 );

            int rowCount = this.context.rowLabels.length + 1; // "+1" for Totals

            // These share the lists themselves, so later removals from rowLevels and columnLevels
            // also show through the cross tab.
            crosstab.columnList = this.context.rowLevels;
            crosstab.rowIdList = this.context.columnLevels;
            crosstab.columnIndexMap = columnTree;

            // sum up the height of the header and the rows
            int rowCellBaseline = crosstab.columns[0].height;

            // The height is the header height plus, for every row including the total row, the
            // height of the template cell in its first column; it is taken before any row or
            // column is suppressed.
            for( int i = 0; i < rowCount; i++ )
            {
                rowCellBaseline += crosstab.getCell( _rowInfo[i][0] ).height;
            }
            crosstab.height = rowCellBaseline;

            // after this line : measures[i][row][column] is the value of row,column, measure i.
            measures = new Object[numberOfMeasures][rowCount][this.context.columnCount + 1];
            // Holds the raw value arrays per grid position, so subtotals and totals are computed
            // from values instead of from other summaries.
            Object[][][] measureValues = new Object[numberOfMeasures][rowCount][this.context.columnCount + 1];
            percentMeasures = null;
            // percentMeasures is allocated only if some measure has a second field; the cast again
            // requires every measure of cell 0 to be a SummaryField.
            for( int i = 0; i < numberOfMeasures; i++ )
            {
                if( ( ( (SummaryField)crosstab.getCell( 0 ).getFieldElement( i ).formulaField ).secondField != null ) )
                {
                    percentMeasures = new Object[numberOfMeasures][rowCount][this.context.columnCount + 1];
                    break;
                }
            }

            ObjectList objectsToCompute = new ObjectList();
            ObjectList percentObjectsToComputer = null;
            HashMap columnMap = null;
            // With no row levels rowLabels is empty, so the bound is raised to 1 to reach the
            // "norow" row at index 0.
            int rLength = this.context.rowLabels.length;
            if( crosstab.rows.length == 1 )
            {
                rLength++;
            }

            for( int row = 0; row < rLength; row++ )
            {
                // Only rows backed by an innermost row map are filled here; subtotal rows hold
                // Integer 0 in keys and are computed in the row-subtotal pass further down.
                if( keys.elementAt( row ) instanceof HashMap )
                {
                    for( int measureIndex = 0; measureIndex < numberOfMeasures; measureIndex++ )
                    {
                        Field formula = crosstab.getCell( 0 ).getFieldElement( measureIndex ).formulaField;
                        int summType = ( (SummaryField)formula ).summaryType;
                        int percentType = ( (SummaryField)formula ).percentType;
                        columnMap = (HashMap)keys.elementAt( row );

                        // values of this row, used for the row total
                        ObjectList totalValues = new ObjectList();
                        ObjectList totalPercentValues = new ObjectList();
                        Object rowValues1[] = new Object[this.context.columnCount];

                        for( int column = 0; column < rawValues.length; column++ )
                        {
                            // A present key yields the precomputed summary and raw values; the
                            // non-null values also feed the row total.
                            if( columnMap.containsKey( rawValues[column] ) )
                            {
                                ObjectList values = (ObjectList)columnMap.get( rawValues[column] );
                                measures[measureIndex][row][column] = ( (ObjectList)values.elementAt( measureIndex ) ).elementAt( 0 );

                                if( columns.length >= 1 )
                                {
                                    measureValues[measureIndex][row][column] = ( (ObjectList)values.elementAt(
                                        measureIndex ) ).elementAt( 1 ); // could be null. Not a problem.
                                    if( measureValues[measureIndex][row][column] != null )
                                    {
                                        Object valueObjects[] = (Object[])measureValues[measureIndex][row][column];
                                        for( int x = 0; x < valueObjects.length; x++ )
                                        {
                                            // Nulls are skipped for the row total, and the percent
                                            // values of those records are skipped too, so both
                                            // lists stay paired.
                                            if( valueObjects[x] != null )
                                            {
                                                totalValues.addElement( valueObjects[x] );
                                            }
                                        }
                                    }
                                    if( percentMeasures != null )
                                    {
                                        percentMeasures[measureIndex][row][column] = ( (ObjectList)values.elementAt(
                                            measureIndex ) ).elementAt( 2 ); // could be null. Not a problem.
                                        if( percentMeasures[measureIndex][row][column] != null )
                                        {
                                            Object percentMeasureObjects[] = (Object[])percentMeasures[measureIndex][row][column];
                                            Object rowValueObjects[] = (Object[])measureValues[measureIndex][row][column];
                                            for( int x = 0; x < percentMeasureObjects.length; x++ )
                                            {
                                                if( rowValueObjects == null || rowValueObjects[x] != null )
                                                {
                                                    totalPercentValues.addElement( percentMeasureObjects[x] );
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else if( rawValues[column].equals( "###" ) ) // subtotal column
                            {
                                Object contents[] = null;
                                objectsToCompute = new ObjectList();
                                if( percentMeasures != null )
                                {
                                    percentObjectsToComputer = new ObjectList();
                                }
                                int searchCellIndex = 0;
                                // A subtotal column gathers, walking left, the raw values of
                                // columns using its left neighbour's template cell, and stops at
                                // the previous column with its own cell. With levels 2, 2, 10, 2,
                                // 10, the first subtotal takes columns 0 and 1, the second only
                                // column 3.
                                int currentRowIndex = _rowInfo[row][column];
                                if( column - 1 >= 0 )
                                {
                                    searchCellIndex = _rowInfo[row][column - 1];
                                }

                                // collect the values of the preceding columns that belong to this subtotal
                                for( int i = column - 1; i >= 0 && currentRowIndex != _rowInfo[row][i]; i-- )
                                {
                                    if( searchCellIndex == _rowInfo[row][i] )
                                    {
                                        if( measureValues[measureIndex][row][i] != null )
                                        {
                                            Object valueObjects[] = (Object[])measureValues[measureIndex][row][i];
                                            for( int j = valueObjects.length - 1; j >= 0; j-- )
                                            {
                                                // Inserting at the front while walking left keeps
                                                // the gathered values in left-to-right order.
                                                objectsToCompute.insertElementAt( valueObjects[j], 0 );
                                            }
                                        }
                                        if( percentMeasures != null && percentMeasures[measureIndex][row][i] != null )
                                        {
                                            Object percentObjects[] = (Object[])percentMeasures[measureIndex][row][i];
                                            for( int j = percentObjects.length - 1; j >= 0; j-- )
                                            {
                                                percentObjectsToComputer.insertElementAt( percentObjects[j], 0 );
                                            }
                                        }
                                    }
                                }

                                if( !objectsToCompute.isEmpty() )
                                {
                                    contents = objectsToCompute.toArray();
                                    // Storing the gathered values lets an outer subtotal further
                                    // right collect them when this column is its left neighbour.
                                    measureValues[measureIndex][row][column] = contents;

                                    Object percentObjects[] = null;
                                    if( percentMeasures != null && percentObjectsToComputer.size() > 0 )
                                    {
                                        if( percentMeasures == null )
                                        {
                                            percentMeasures = new Object[1][1][1];
                                        }
                                        percentObjects = percentObjectsToComputer.toArray();
                                        percentMeasures[measureIndex][row][column] = percentObjects;
                                    }

                                    // All-null contents give a null cell rather than a calculator
                                    // call, matching computeSummaries.
                                    boolean empty = true;
                                    for( int x = 0; x < contents.length; x++ )
                                    {
                                        if( contents[x] != null )
                                        {
                                            empty = false;
                                            break;
                                        }
                                    }

                                    if( empty )
                                    {
                                        measures[measureIndex][row][column] = null;
                                    }
                                    else
                                    {
                                        measures[measureIndex][row][column] = this.context.engine.getCalculator().calculate( summType,
                                            contents, percentObjects, 0, contents.length, percentType );
                                    }
                                }
                                else
                                {
                                    measures[measureIndex][row][column] = null;
                                }
                            }
                            else
                            {
                                // A row without data for this column shows null, or "" when the
                                // measure's valueType is 11.
                                measures[measureIndex][row][column] = null;
                                if( crosstab.getCell( 0 ).getFieldElement( measureIndex ).formulaField.valueType == 11 )
                                {
                                    measures[measureIndex][row][column] = "";
                                }
                            }
                        }
                        // compute the total of the row
                        if( crosstab.columns.length > 1 )
                        {
                            // Only with column levels; in the no-column case the single slot at
                            // index 0 already holds the summary from the map and serves as the
                            // total.
                            if( totalValues.isEmpty() )
                            {
                                measures[measureIndex][row][this.context.columnCount] = null;
                            }
                            else
                            {
                                measureValues[measureIndex][row][this.context.columnCount] = totalValues.toArray();
                                Object percentObjects[] = null;
                                if( percentMeasures != null )
                                {
                                    if( percentMeasures == null )
                                    {
                                        percentMeasures = new Object[1][1][1];
                                    }
                                    percentObjects = totalPercentValues.toArray();
                                    percentMeasures[measureIndex][row][this.context.columnCount] = percentObjects;
                                }
                                measures[measureIndex][row][this.context.columnCount] = this.context.engine.getCalculator().calculate(
                                    summType,
                                    (Object[])measureValues[measureIndex][row][this.context.columnCount], percentObjects, 0,
                                    totalValues.size(), percentType );
                            }
                        }
                    }
                }
            }

            // here we compute the subtotals, so we calculate new measures for these
            if( crosstab.rows.length > 1 )
            {
                Object contents[] = null;
                // For each measure and every column including the row total, innermost rows feed
                // the grand total, while subtotal rows are computed like subtotal columns, walking
                // upwards instead of left.
                for( int measureIndex = 0; measureIndex < numberOfMeasures; measureIndex++ )
                {
                    Field formulaElement = crosstab.getCell( 0 ).getFieldElement( measureIndex ).formulaField;
                    int summType = ( (SummaryField)formulaElement ).summaryType;
                    int varType = ( (SummaryField)formulaElement ).valueType;
                    int percentType = ( (SummaryField)formulaElement ).percentType;

                    for( int column = 0; column < this.context.columnCount + 1; column++ )
                    {
                        // values of the innermost rows, used for the column total
                        ObjectList totalValues = new ObjectList();
                        ObjectList totalPercentValues = new ObjectList();

                        for( int row = 0; row < ( this.context.rowLabels.length ); row++ )
                        {
                            if( measures[measureIndex][row][column] != null )
                            {
                                // Codes below 10 only occur for innermost rows, because
                                // collectRows codes every outer level as 10 × depth.
                                int currentIndex = (Integer)this.context.rowLevels.elementAt( row );
                                if( currentIndex < 10 ) // if its not a subtotal row (10, 20, ...)
                                {
                                    if( currentIndex == crosstab.rows.length - 1 ) // it is the most inner group
                                    {
                                        if( measureValues[measureIndex][row][column] != null )
                                        {
                                            Object valueObjects[] = (Object[])measureValues[measureIndex][row][column];
                                            for( int x = 0; x < valueObjects.length; x++ )
                                            {
                                                totalValues.addElement( valueObjects[x] );
                                            }
                                        }
                                        if( percentMeasures != null && percentMeasures[measureIndex][row][column] != null )
                                        {
                                            Object percentMeasureObjects[] = (Object[])percentMeasures[measureIndex][row][column];
                                            for( int x = 0; x < percentMeasureObjects.length; x++ )
                                            {
                                                totalPercentValues.addElement( percentMeasureObjects[x] );
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A null innermost row stays empty; a null subtotal row has simply
                                // not been computed yet and goes to the else branch.
                                int currentIndex = (Integer)this.context.rowLevels.elementAt( row );
                                if( currentIndex < 10 && currentIndex == crosstab.rows.length - 1 ) // it is the most inner group
                                {
                                    measures[measureIndex][row][column] = null;

                                    if( crosstab.getCell( 0 ).getFieldElement( measureIndex ).formulaField.getValueType() == 11 )
                                    {
                                        measures[measureIndex][row][column] = "";
                                    }
                                }
                                else
                                {
                                    objectsToCompute = new ObjectList();
                                    if( percentMeasures != null )
                                    {
                                        percentObjectsToComputer = new ObjectList();
                                    }
                                    int searchCellIndex = 0;
                                    // Rows above are gathered while they use the template cell of
                                    // the row just above, stopping at the previous row with this
                                    // row's cell, so an outer subtotal picks up the values stored
                                    // for inner subtotals.
                                    int currentRowIndex = _rowInfo[row][column];
                                    if( row - 1 >= 0 )
                                    {
                                        searchCellIndex = _rowInfo[row - 1][column];
                                    }

                                    // collect the values of the preceding rows that belong to this subtotal
                                    for( int i = row - 1; i >= 0 && currentRowIndex != _rowInfo[i][column]; i-- )
                                    {
                                        if( searchCellIndex == _rowInfo[i][column] )
                                        {
                                            if( measureValues[measureIndex][i][column] != null )
                                            {
                                                Object valueObjects[] = (Object[])measureValues[measureIndex][i][column];
                                                for( int j = valueObjects.length - 1; j >= 0; j-- )
                                                {
                                                    objectsToCompute.insertElementAt( valueObjects[j], 0 );
                                                }
                                            }
                                            if( percentMeasures != null && percentMeasures[measureIndex][i][column] != null )
                                            {
                                                Object percentObjects[] = (Object[])percentMeasures[measureIndex][i][column];
                                                for( int j = percentObjects.length - 1; j >= 0; j-- )
                                                {
                                                    percentObjectsToComputer.insertElementAt( percentObjects[j], 0 );
                                                }
                                            }
                                        }
                                    }

                                    if( !objectsToCompute.isEmpty() )
                                    {
                                        contents = objectsToCompute.toArray();
                                        measureValues[measureIndex][row][column] = contents;

                                        Object percentObjects[] = null;
                                        if( percentMeasures != null && percentObjectsToComputer.size() > 0 )
                                        {
                                            if( percentMeasures == null )
                                            {
                                                percentMeasures = new Object[1][1][1];
                                            }
                                            percentObjects = percentObjectsToComputer.toArray();
                                            percentMeasures[measureIndex][row][column] = percentObjects;
                                        }

                                        // For valueType 11, numeric contents are blanked to ""
                                        // before the calculator sees them.
                                        if( varType == 11 )
                                        {
                                            for( int i = 0; i < contents.length; i++ )
                                            {
                                                if( contents[i] instanceof Number )
                                                {
                                                    contents[i] = "";
                                                }
                                            }
                                        }

                                        boolean allValuesAreNull = true;
                                        for( int x = 0; x < contents.length; x++ )
                                        {
                                            if( contents[x] != null )
                                            {
                                                allValuesAreNull = false;
                                                break;
                                            }
                                        }

                                        if( allValuesAreNull )
                                        {
                                            measures[measureIndex][row][column] = null;
                                        }
                                        else
                                        {
                                            measures[measureIndex][row][column] = this.context.engine.getCalculator().calculate(
                                                summType, contents, percentObjects, 0, contents.length,
                                                percentType );
                                        }
                                    }
                                    else
                                    {
                                        measures[measureIndex][row][column] = null;
                                    }
                                }
                            } // if value is null
                        }

                        // the total of the column
                        Object percentObjects[] = null;
                        // The grand-total row at index rowLabels.length is summarised from the raw
                        // values of all innermost rows in this column.
                        if( totalValues.size() == 0 )
                        {
                            contents = objectsToCompute.toArray();
                        }
                        else
                        {
                            contents = totalValues.toArray();
                            measureValues[measureIndex][this.context.rowLabels.length][column] = contents;
                            percentObjects = null;
                            if( percentMeasures != null )
                            {
                                if( percentMeasures == null )
                                {
                                    percentMeasures = new Object[1][1][1];
                                }
                                percentObjects = totalPercentValues.toArray();
                                percentMeasures[measureIndex][this.context.rowLabels.length][column] = percentObjects;
                            }
                        }

                        if( varType == 11 )
                        {
                            for( int i = 0; i < contents.length; i++ )
                            {
                                if( contents[i] instanceof Number )
                                {
                                    contents[i] = "";
                                }
                            }
                        }

                        boolean allValuesAreNull = true;
                        for( int x = 0; x < contents.length; x++ )
                        {
                            if( contents[x] != null )
                            {
                                allValuesAreNull = false;
                                break;
                            }
                        }

                        if( allValuesAreNull )
                        {
                            measures[measureIndex][this.context.rowLabels.length][column] = null;
                        }
                        else
                        {
                            measures[measureIndex][this.context.rowLabels.length][column] = this.context.engine.getCalculator().calculate(
                                summType, contents, percentObjects, 0, contents.length, percentType );
                        }
                    }
                }
            }

            // Check if there are columns which need to be hidden (if the option to not present empty columns is chosen)
            CrossTabCell newCell;
            Object[][][] newMeasures = null;

            int nextCell = 0;
            int firstCell = _rowInfo[0][0];
            int nextRowIndex = firstCell;

            // Top of the first data row, below the header; it is not advanced per row, since each
            // cell carries its row position in rowSpan.
            int yOrdinate = crosstab.top + crosstab.columns[0].height;
            int oldColumnCount = this.context.columnCount;
            ObjectList discardedColumns = new ObjectList();
            // Find blank columns and discard if flag is set

            int firstGrandTotalColumn = 0;

            // Column suppression only looks at rows above the grand total and at columns before
            // the row-total column.
            if( crosstab.isEmptyColumnsSuppressed( this.context ) && this.context.rowLabels.length > 0 )
            {

                for( int i = firstGrandTotalColumn; i < oldColumnCount; i++ )
                {

                    boolean discard = true;

                    // Check that all rows but the Grand Total are empty

                    for( int j = 0; j < numberOfMeasures; j++ )
                    {
                        for( int k = 0; k < this.context.rowLabels.length; k++ )
                        {
                            // A column stays if any measure in any row holds a nonzero number or a
                            // non-blank string; null and values of other types count as empty.
                            if( measures[j][k][i] instanceof Number
                                && ( (Number)measures[j][k][i] ).doubleValue() != 0.0 )
                            {
                                discard = false;
                                break;
                            }

                            if( measures[j][k][i] instanceof String
                                && ( (String)measures[j][k][i] ).trim().length() != 0 )
                            {
                                discard = false;
                                break;
                            }
                        }
                    }

                    if( discard )
                    {
                        discardedColumns.addElement( new Integer( i ) );
                    }
                }
                if( discardedColumns.size() != 0 )
                {
                    // Compaction copies runs of kept columns between discarded indices, which
                    // ascend because they were added in column order. With 4 columns plus the
                    // total and 1 and 3 discarded: column 0 stays at 0, column 2 moves to 1, the
                    // final run moves the total to 2, and columnCount becomes 2.
                    int newColumnCount = oldColumnCount;
                    int twoDArray[][] = new int[this.context.rowLabels.length + 1][newColumnCount + 1 - discardedColumns.size()];
                    Object threeDArray[][][] = new Object[numberOfMeasures][rowCount][newColumnCount + 1
                        - discardedColumns.size()];

                    int cp = 0;// Current Position in original array
                    int dp = 0;// Destination Position in new array
                    int currentRunLength;
                    int ld = 0;// Start of the section after the last discarded column

                    for( int k = 0; k < discardedColumns.size(); k++ )
                    {
                        cp = ( (Number)discardedColumns.elementAt( k ) ).intValue();
                        currentRunLength = cp - ld;
                        if( currentRunLength > 0 )
                        {
                            for( int i = 0; i < this.context.rowLabels.length + 1; i++ )
                            {
                                System.arraycopy( _rowInfo[i], cp - currentRunLength, twoDArray[i], dp,
                                    currentRunLength );
                                // Every measure is copied into the new array.
                                for( int j = 0; j < numberOfMeasures; j++ )
                                {
                                    System.arraycopy( measures[j][i], cp - currentRunLength, threeDArray[j][i], dp,
                                        currentRunLength );
                                }
                            }
                            dp = dp + currentRunLength;
                        }
                        ld = cp + 1;
                        this.context.columnCount--;
                    }

                    // The last column or group of columns

                    cp = ld;
                    // The final run covers everything after the last discarded column, including
                    // the row-total column.
                    currentRunLength = _rowInfo[0].length - ld;
                    if( currentRunLength > 0 )
                    {
                        for( int i = 0; i < this.context.rowLabels.length + 1; i++ )
                        {
                            System.arraycopy( _rowInfo[i], cp, twoDArray[i], dp, currentRunLength );
                            for( int j = 0; j < numberOfMeasures; j++ )
                            {
                                System.arraycopy( measures[j][i], cp, threeDArray[j][i], dp, currentRunLength );
                            }
                        }
                    }

                    // Copy arrays to the arrays used in the rest of the method

                    _rowInfo = twoDArray;
                    measures = threeDArray;
                    // remove the discarded columns from the column levels and the column names

                    for( int i = discardedColumns.size() - 1; i >= 0; i-- ) // Strip list from bottom up
                    {
                        // Removing from the highest index down keeps the lower indices valid while
                        // the lists shrink.
                        int m = ( (Number)discardedColumns.elementAt( i ) ).intValue();
                        this.context.columnLevels.removeElementAt( m );
                        columnNames.removeElementAt( m );
                    }
                    this.context.columnLabels = columnNames.toArray();

                }
            }

            // create the cells and drop empty rows if requested
            ObjectList rowsForComment = new ObjectList();
            // cells is a flat row-major list: for each kept row, numberOfMeasures entries for each
            // of columnCount + 1 columns, with "<>" marking a hidden slot. Regular rows dropped as
            // empty add no entries.
            int row = 0;
            for( row = 0; row < this.context.rowLabels.length + 1; row++ )
            {
                // update the current row information
                int cyn = _rowInfo[row][0];
                if( cyn != firstCell )
                {
                    firstCell = cyn;
                }
                int rowIndex = row;
                if( row < this.context.rowLabels.length )
                {
                    rowIndex = (Integer)this.context.rowLevels.elementAt( rowIndex );
                    if( rowIndex > 9 )
                    {
                        rowIndex = rowIndex / 10;
                        // A subtotal row whose row definition suppresses subtotals becomes a full
                        // row of "<>" markers.
                        if( crosstab.rows[rowIndex].isSubtotalSuppressed( this.context ) )
                        {
                            for( int column = 0; column < this.context.columnCount + 1; column++ )
                            {
                                for( int measureIndex = 0; measureIndex < numberOfMeasures; measureIndex++ )
                                {
                                    this.context.cells.addElement( "<>" );
                                }
                            }
                            continue;
                        }
                    }
                }
                // The grand-total row is the extra row at index rowLabels.length.
                if( row == this.context.rowLabels.length && crosstab.isColumnGrandTotalSuppressed( this.context ) )
                {
                    // the grand total row is not shown
                    for( int column = 0; column < this.context.columnCount + 1; column++ )
                    {
                        for( int measureIndex = 0; measureIndex < numberOfMeasures; measureIndex++ )
                        {
                            this.context.cells.addElement( "<>" );
                        }
                    }
                }
                else
                {
                    int columnCount = this.context.columnCount;
                    // The row-total column joins the emptiness check unless
                    // isColumnGrandTotalSuppressed reports true.
                    if( !crosstab.isColumnGrandTotalSuppressed( this.context ) )
                    {
                        columnCount = columnCount + 1;
                    }
                    if( crosstab.isEmptyRowsSuppressed( this.context ) && columnCount > 0 ) // check if the row is empty as well
                    {
                        boolean discard = true;

                        for( int m = 0; m < numberOfMeasures; m++ )
                        {
                            for( int n = 0; n < columnCount; n++ )
                            {
                                if( measures[m][row][n] instanceof Number
                                    && ( (Number)measures[m][row][n] ).doubleValue() != 0.0 )
                                {
                                    discard = false;
                                    break;
                                }

                                if( measures[m][row][n] instanceof String
                                    && ( (String)measures[m][row][n] ).trim().length() != 0 )
                                {
                                    discard = false;
                                    break;
                                }
                            }
                        }

                        if( discard )
                        {
                            // An empty regular row is recorded in rowsForComment and skipped;
                            // subtotal and grand-total rows need the further checks below.
                            if( !( row == this.context.rowLevels.size()
                                || ( (Number)this.context.rowLevels.elementAt( row ) ).intValue() > 9 ) ) // regular row
                            {
                                rowsForComment.addElement( new Integer( row ) );
                                continue;
                            }
                            else
                            // subtotal or grand total row
                            {
                                // The grand total stays when fewer regular rows were dropped than
                                // there are rows, or none were.
                                if( row == this.context.rowLevels.size() && // grand total
                                    ( rowsForComment.isEmpty() || rowsForComment.size() < this.context.rowLevels.size() ) )
                                {
                                    discard = false; // dont discard grand total if certain rows are shown
                                }

                                // For a subtotal row, the rows above it back to the previous row
                                // with the same level code are listed; entries found in
                                // rowsForComment are removed from that list, and the subtotal is
                                // kept if any remain.
                                if( this.context.rowLevels.size() > 0 && row < this.context.rowLevels.size() )
                                {
                                    // only discard a subtotal row when all of its rows are discarded
                                    ObjectList regularRows = new ObjectList();
                                    Object o = this.context.rowLevels.elementAt( row );
                                    for( int mmm = row - 1; mmm >= 0 && !o.equals( this.context.rowLevels.elementAt( mmm ) ); mmm-- )
                                    {
                                        regularRows.addElement( new Integer( mmm ) );
                                    }
                                    if( !regularRows.isEmpty() )
                                    {
                                        // check that all row indices are included in the discarded rows
                                        for( int mmm = 0; mmm < regularRows.size(); mmm++ )
                                        {
                                            if( rowsForComment.contains( regularRows.elementAt( mmm ) ) )
                                            {
                                                regularRows.removeElementAt( mmm );
                                            }
                                        }
                                        if( !regularRows.isEmpty() )
                                        {
                                            discard = false;
                                        }
                                    }
                                }

                                if( discard )
                                {
                                    // Discard entire row (a subtotal row in this case)
                                    for( int n = 0; n < ( this.context.columnCount + 1 ) * numberOfMeasures; n++ )
                                    {
                                        this.context.cells.addElement( "<>" );
                                    }
                                    continue; // Go round the row loop
                                }

                            }
                        }
                    }

                    // Horizontal base for every cell: the left edge of the first row definition.
                    int rowSpan = crosstab.rows[0].left;

                    // Reads the column count after any column suppression above.
                    oldColumnCount = this.context.columnCount;

                    // add the table cells
                    for( int column = 0; column < oldColumnCount; column++ )
                    {
                        CrossTabCell tmpCell = null;

                        int columnIndex = this.context.columnLevels.elementAt( column );

                        if( columnIndex > 9 )
                        {
                            columnIndex = columnIndex / 10;
                            // Subtotal columns whose definition suppresses totals take one "<>"
                            // per measure.
                            if( crosstab.columns[columnIndex].isTotalSuppressed( this.context ) )
                            {
                                for( int measureIndex2 = 0; measureIndex2 < numberOfMeasures; measureIndex2++ )
                                {
                                    this.context.cells.addElement( "<>" );
                                }
                                continue;
                            }
                        }

                        CrossTabCell originalCell = crosstab.getCell( _rowInfo[row][column] );

                        for( int measureIndex2 = 0; measureIndex2 < numberOfMeasures; measureIndex2++ )
                        {

                            // With valueType 6 and suppressIfZero, a value equal to zero gets a
                            // cell holding a PromptField field element of the same height instead
                            // of the value.
                            if( crosstab.getCell( 0 ).getFieldElement( measureIndex2 ).formulaField.valueType == 6
                                && originalCell.getFieldElement( measureIndex2 ).suppressIfZero
                                && measures[measureIndex2][row][column] != null
                                && ( (Number)measures[measureIndex2][row][column] ).doubleValue() == 0.0 )
                            {
                                tmpCell = new CrossTabCell( this.context, this.context.parentElement, null );
                                FieldElement prompt = new FieldElement( this.context, this.context.parentElement );
                                prompt.formulaField = new PromptField( this.context );
                                prompt.setHeight( originalCell.getFieldElement( measureIndex2 ).getHeight() );
                                tmpCell.addFieldElement( prompt );
                                this.context.cells.addElement( tmpCell );
                            }
                            else
                            {
                                newCell = new CrossTabCell( this.context, this.context.parentElement, null );
                                newCell.linkedCell = false;
                                newCell.cellStyle = originalCell.cellStyle;
                                this.context.cells.addElement( newCell );

                                newCell.addFieldElement( originalCell.getFieldElement( measureIndex2 ) );
                                // Positions are the base plus the field element's offset inside
                                // its template cell; the top offset is taken from cyn, the
                                // template of the row's first column.
                                newCell.left = rowSpan + ( originalCell.getFieldElement( 0 ).left - originalCell.left );

                                newCell.top = yOrdinate + ( ( crosstab.getCell( cyn ).getFieldElement( measureIndex2 ).top - crosstab.getCell(
                                    cyn ).top ) );
                                // rowSpan and columnSpan receive the 1-based grid position: row 0,
                                // column 2 gives 1 and 3.
                                newCell.rowSpan = row + 1;
                                newCell.columnSpan = column + 1;

                                if( row == this.context.rowLabels.length )
                                {
                                    newCell.tooltip = "Total";
                                }
                                else
                                {
                                    newCell.tooltip = (String)this.context.formatLabel( this.context.rowLabels[row] );
                                }
                                newCell.text = (String)this.context.formatLabel( this.context.columnLabels[column] );
                                newCell.value = measures[measureIndex2][row][column];
                            }

                        }
                    }
                    // add the row total cells
                    int find = _rowInfo[row][this.context.columnCount];
                    // The row-total column is the last grid column; _rowInfo at columnCount still
                    // points at it after column compaction.
                    for( int measureIndex2 = 0; measureIndex2 < numberOfMeasures; measureIndex2++ )
                    {
                        // A suppressed row grand total still takes one "<>" per measure, so every
                        // kept row has the same number of entries.
                        if( crosstab.isRowGrandTotalSuppressed( this.context ) )
                        {
                            this.context.cells.addElement( "<>" );
                            continue; // this removes the row grand total
                        }

                        newCell = new CrossTabCell( this.context, null, null );
                        newCell.cellStyle = crosstab.getCell( find ).cellStyle;
                        this.context.cells.addElement( newCell );
                        newCell.addFieldElement( crosstab.getCell( find ).getFieldElement( measureIndex2 ) );
                        newCell.left = rowSpan + crosstab.getCell( find ).getFieldElement( 0 ).left - crosstab.getCell(
                            find ).left;
                        newCell.top = yOrdinate + crosstab.getCell( find ).getFieldElement( measureIndex2 ).top
                            - crosstab.getCell( find ).top;
                        newCell.rowSpan = row + 1;
                        newCell.columnSpan = this.context.columnCount + 1;
                        if( row == this.context.rowLabels.length )
                        {
                            newCell.tooltip = "Total";
                        }
                        else
                        {
                            newCell.tooltip = (String)this.context.formatLabel( this.context.rowLabels[row] );
                        }
                        newCell.text = "Total";
                        newCell.value = measures[measureIndex2][row][this.context.columnCount];
                    }
                }
            }
            // We now update the left hand side of the crosstab if empty rows are discarded
            if( rowsForComment.size() != 0 )
            {
                int ll = 0; // Save length of last discarded section
                for( int i = 0; i < rowsForComment.size(); i++ )
                {
                    ll = ( (Number)rowsForComment.elementAt( i ) ).intValue() - ll;
                    rowCount--;
                }

                // Crop the row labels and the row levels
                for( int i = rowsForComment.size() - 1; i >= 0; i-- )
                {
                    // Working from the last recorded row to the first keeps the earlier indices
                    // valid while entries leave rowLevels and foo.
                    int v = ( (Number)rowsForComment.elementAt( i ) ).intValue();
                    if( this.context.rowLevels.isEmpty() )
                    {
                        break;
                    }

                    boolean discard = true;
                    // Repeats the subtotal check from the cell loop when the recorded row's level
                    // code marks a subtotal.
                    if( ( (Number)this.context.rowLevels.elementAt( v ) ).intValue() > 9 ) // See whether we should discard this subtotal
                    {
                        ObjectList regularRows = new ObjectList();
                        Object o = this.context.rowLevels.elementAt( v );
                        for( int mmm = v - 1; mmm >= 0 && !o.equals( this.context.rowLevels.elementAt( mmm ) ); mmm-- )
                        {
                            regularRows.addElement( new Integer( mmm ) ); // Collect up rows in this subtotal
                        }
                        if( !regularRows.isEmpty() )
                        {
                            for( int mmm = 0; mmm < regularRows.size(); mmm++ )
                            {
                                if( rowsForComment.contains( regularRows.elementAt( mmm ) ) )
                                {
                                    regularRows.removeElementAt( mmm );
                                }
                            }
                            if( !regularRows.isEmpty() )
                            {
                                discard = false;
                            }
                        }
                    }
                    if( discard )
                    {
                        this.context.rowLevels.removeElementAt( v );
                        foo.removeElementAt( v );
                    }
                }
                // update the row labels

                this.context.rowLabels = foo.toArray();

                // Crop _rowInfo to account for discarded rows
                int newMultiRows[][] = new int[this.context.rowLabels.length + 1][this.context.columnCount + 1];

                int mr = 0;
                for( int m = 0; m < _rowInfo.length; m++ )
                {
                    boolean isNextRow = true;
                    for( int n = 0; n < rowsForComment.size(); n++ )
                    {
                        if( ( (Number)rowsForComment.elementAt( n ) ).intValue() == m )
                        {
                            rowsForComment.removeElementAt( n );
                            isNextRow = false;
                            break;
                        }
                    }
                    if( isNextRow )
                    {
                        System.arraycopy( _rowInfo[m], 0, newMultiRows[mr], 0, this.context.columnCount + 1 );
                        mr++;
                    }
                }
                _rowInfo = newMultiRows;
            }
            // The cross tab receives the flat list, "<>" markers included.
            crosstab.elementList = this.context.cells;
            return;
        }
        catch( ReportException exception )
        {
            // A ReportException ends the build after logging, without assigning elementList;
            // fields set on the cross tab before the failure stay as they are.
            BaseUtils.logError( exception );
            return;
        }
        finally
        {
            this.context.ready = true;
        }
    }
}
