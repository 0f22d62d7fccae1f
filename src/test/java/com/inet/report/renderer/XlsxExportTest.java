/*
 * Exports the shared test report to XLSX through ExportTestRun, parses the bytes back with Apache
 * POI and checks the cells. Each row is located by the string cell holding its name, and the
 * numeric cells of that row are split into a plain number and a date-formatted one. The tests
 * compare these cells with fixed values, with ExportTestRun.ROWS, with the currency format of the
 * amount field, and with the sheets written when the first group becomes sheets. All exports write
 * their configuration under one temporary folder that is set up before any test runs.
 */
package com.inet.report.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;

/**
 * The XLSX export puts the values of a report run into typed cells: text, numbers and dates.
 */
public class XlsxExportTest
{
    @TempDir
    static Path folder;

    @BeforeAll
    static void config() throws Exception
    {
        // Runs before any test, so every export in the class uses this configuration folder.
        ExportTestRun.useConfigFolder( folder );
    }

    /**
     * Scans every cell of every row in order and returns the first string cell whose text equals
     * the given value. Numeric and other cells never match, and null is returned when nothing
     * matches. text must not be null, since equals is called on it.
     */
    private static Cell find( Sheet sheet, Object text )
    {
        for( Row row : sheet )
        {
            for( Cell cell : row )
            {
                if( cell.getCellType() == CellType.STRING && text.equals( cell.getStringCellValue() ) )
                {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Returns the numeric cells of the row, the plain number first and the date second.
     */
    private static Cell[] numberAndDate( Row row )
    {
        // Slot 0 holds the number and slot 1 the date. A slot stays null when the row has no such
        // cell, and if a row has two cells of one kind, the later one wins.
        Cell[] found = new Cell[2];
        for( Cell cell : row )
        {
            if( cell.getCellType() == CellType.NUMERIC )
            {
                // POI stores dates as numeric cells, so the date format of the cell style is the
                // only way to tell the two apart.
                found[DateUtil.isCellDateFormatted( cell ) ? 1 : 0] = cell;
            }
        }
        return found;
    }

    @Test
    public void xlsxCells() throws Exception
    {
        // The export is parsed straight from memory, and the try block closes the workbook.
        try( XSSFWorkbook book = new XSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( "xlsx", null ) ) ) )
        {
            Sheet sheet = book.getSheetAt( 0 );
            Cell apple = find( sheet, "Apple" );
            Cell banana = find( sheet, "Banana \"B\" & <C>" );
            // Both names must exist and Apple's row must come before Banana's. The Banana text
            // holds quotes, an ampersand and angle brackets, and these must come through the
            // file's XML unchanged to match.
            assertTrue( apple != null && banana != null && apple.getRowIndex() < banana.getRowIndex() );
            Cell[] appleValues = numberAndDate( apple.getRow() );
            Cell[] bananaValues = numberAndDate( banana.getRow() );
            assertEquals( 12.0, appleValues[0].getNumericCellValue() );
            assertEquals( 345.5, bananaValues[0].getNumericCellValue() );
            // The date cell holds a spreadsheet serial number; POI turns it back into a date-time,
            // and only the day part is compared.
            assertEquals( LocalDate.of( 2024, 2, 29 ), appleValues[1].getLocalDateTimeCellValue().toLocalDate() );
            assertEquals( LocalDate.of( 2025, 12, 31 ), bananaValues[1].getLocalDateTimeCellValue().toLocalDate() );
            // the columns follow the field positions: name, amount, day
            assertTrue( apple.getColumnIndex() < appleValues[0].getColumnIndex() );
            assertTrue( appleValues[0].getColumnIndex() < appleValues[1].getColumnIndex() );
            // Equal column indexes across the two rows show that the value columns line up from
            // row to row.
            assertEquals( appleValues[0].getColumnIndex(), bananaValues[0].getColumnIndex() );
            assertEquals( appleValues[1].getColumnIndex(), bananaValues[1].getColumnIndex() );
        }
    }

    @Test
    public void xlsxCurrencySymbolOnEveryRowWithNumberFormula() throws Exception
    {
        Engine engine = ExportTestRun.create( "xlsx" );
        // Takes the second element of the first section of area D as the amount field; the cast
        // fails if the report layout puts anything else there.
        FieldElement amount = (FieldElement)engine.getArea( "D" ).getSection( 0 ).getElements()[1];
        amount.setNumberFormatType( 6 );
        amount.setCurrencySymbol( "$" );
        // a number formula, and the one symbol per page option stays off
        amount.setNDecimalPlacesFormula( engine.getFields().addFormulaField( null, "2", FormulaField.FORMULA_PROPERTY ) );
        try( XSSFWorkbook book = new XSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( engine, null ) ) ) )
        {
            Sheet sheet = book.getSheetAt( 0 );
            for( Object[] values : ExportTestRun.ROWS )
            {
                // Each row's amount cell is reached through its name cell; a missing name ends the
                // test with a NullPointerException.
                Cell cell = numberAndDate( find( sheet, values[0] ).getRow() )[0];
                String format = cell.getCellStyle().getDataFormatString();
                // Every row's format string must carry the dollar sign, not only the first row's;
                // the message names the row and the format that was found.
                assertTrue( format.contains( "$" ), values[0] + ": " + format );
            }
        }
    }

    @Test
    public void xlsxSheetPerGroup() throws Exception
    {
        Engine engine = ExportTestRun.create( "xlsx" );
        // Groups on the first database field. With firstgroupassheets, each group is expected on a
        // sheet of its own, named after the group's value in ROWS.
        engine.addGroup( engine.getFields().getDatabaseField( 0 ) );
        Properties props = new Properties();
        props.setProperty( "firstgroupassheets", "true" );
        try( XSSFWorkbook book = new XSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( engine, props ) ) ) )
        {
            for( Object[] values : ExportTestRun.ROWS )
            {
                // a sheet named after the group holds its row and no other
                Sheet sheet = book.getSheet( values[0].toString() );
                assertNotNull( sheet, values[0].toString() );
                Cell name = find( sheet, values[0] );
                assertNotNull( name );
                assertEquals( values[1], numberAndDate( name.getRow() )[0].getNumericCellValue() );
                for( Object[] other : ExportTestRun.ROWS )
                {
                    // The identity check skips the group's own row; every other name must be
                    // absent from this sheet.
                    assertTrue( other == values || find( sheet, other[0] ) == null );
                }
            }
        }
    }

    @Test
    public void xlsxGroupSheetsStartAlike() throws Exception
    {
        Engine engine = ExportTestRun.create( "xlsx" );
        engine.addGroup( engine.getFields().getDatabaseField( 0 ) );
        Properties props = new Properties();
        props.setProperty( "firstgroupassheets", "true" );
        try( XSSFWorkbook book = new XSSFWorkbook( new ByteArrayInputStream( ExportTestRun.export( engine, props ) ) ) )
        {
            // each group sheet starts at its own top, so the second group's row sits as far down as the first one's
            int[] tops = new int[2];
            // Only the first two groups are compared, so ROWS must have at least two entries.
            for( int i = 0; i < 2; i++ )
            {
                Sheet sheet = book.getSheet( ExportTestRun.ROWS[i][0].toString() );
                // Adds up the heights of all rows above the name row. getRow gives null for a row
                // that was never written, which would fail here.
                for( int r = 0; r < find( sheet, ExportTestRun.ROWS[i][0] ).getRowIndex(); r++ )
                {
                    tops[i] += sheet.getRow( r ).getHeight();
                }
            }
            // Equal sums mean the group's row sits at the same height on both sheets, in the units
            // that Row.getHeight returns.
            assertEquals( tops[0], tops[1] );
        }
    }
}
