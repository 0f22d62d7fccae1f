/*
 * Builds fixed sample datasets for charts: each public static method creates a new JFreeChart
 * dataset, fills it with hard-coded numbers or values computed from sin, cos or a cubic curve, and
 * returns it, with no state shared between calls. Most samples name their categories, series or
 * slices after the current calendar year and the years before it, read from the system clock on
 * every call. Many methods take a flag that inserts the entries in reverse order, in several cases
 * also exchanging the values between series. Because these datasets keep keys in insertion order,
 * the flag reverses how a chart lays out the categories or series. The function samples step x
 * from 0 towards 2π and record sin or cos, either against plain x values or against consecutive
 * days starting today.
 */
package com.inet.report.chart;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.GanttCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.chart.jfree.data.BubbleSeries;
import com.inet.report.chart.jfree.data.IntervalCategoryTable;
import com.inet.report.chart.jfree.data.LabeledXYDataset;
import com.inet.report.chart.jfree.data.NoisyXYSeriesCollection;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Holds only static factory methods and no fields, so nothing is cached and every call hands back
 * a fresh dataset the caller may modify.
 */
public class SampleChartDatasets {
    /**
     * Builds one series, Serie 1, over six categories named by the years from five years ago up to
     * the current year. Each year keeps its value in both branches (year-5 is 87 and the current
     * year 67), so the flag changes only the column order.
     */
    public static CategoryDataset createSingleSeriesCategoryDataset( boolean addInReversOrder ) {

        String serie1 = "Serie 1";

        // The year comes from the default-zone calendar at call time; with a current year Y the
        // column keys are the strings Y-5 through Y, so two calls on either side of New Year
        // produce different keys.
        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        // DefaultCategoryDataset keeps row and column keys in the order they are first added, and
        // a second addValue for the same row and column replaces the earlier value rather than
        // adding a new entry.
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order adds the oldest year first, so year-5 becomes column 0; the else branch
        // adds the current year first, so it becomes column 0 and year-5 the last column.
        if( addInReversOrder == false ) {
            dataset.addValue( 87, serie1, String.valueOf( year - 5 ) );
            dataset.addValue( 60, serie1, String.valueOf( year - 4 ) );
            dataset.addValue( 12, serie1, String.valueOf( year - 3 ) );
            dataset.addValue( 48, serie1, String.valueOf( year - 2 ) );
            dataset.addValue( 25, serie1, String.valueOf( year - 1 ) );
            dataset.addValue( 67, serie1, String.valueOf( year ) );

        } else {
            dataset.addValue( 67, serie1, String.valueOf( year ) );
            dataset.addValue( 25, serie1, String.valueOf( year - 1 ) );
            dataset.addValue( 48, serie1, String.valueOf( year - 2 ) );
            dataset.addValue( 12, serie1, String.valueOf( year - 3 ) );
            dataset.addValue( 60, serie1, String.valueOf( year - 4 ) );
            dataset.addValue( 87, serie1, String.valueOf( year - 5 ) );
        }

        return dataset;
    }

    /**
     * Returns a dataset containing two different series.
     * @param addInReversOrder whether the values get added in normal or reverse order.
     */
    public static CategoryDataset createTwoSeriesCategoryDataset( boolean addInReversOrder ) {
        // Two row keys; whichever series receives its first value first becomes row 0 of the
        // dataset.
        String serie1 = "Serie 1";
        String serie2 = "Serie 2";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order adds all of Serie 1 before Serie 2, so Serie 1 is row 0 and the columns
        // run from year-5 to the current year.
        if( addInReversOrder == false ) {
            dataset.addValue( 87, serie1, String.valueOf( year - 5 ) );
            dataset.addValue( 60, serie1, String.valueOf( year - 4 ) );
            dataset.addValue( 12, serie1, String.valueOf( year - 3 ) );
            dataset.addValue( 48, serie1, String.valueOf( year - 2 ) );
            dataset.addValue( 25, serie1, String.valueOf( year - 1 ) );
            dataset.addValue( 67, serie1, String.valueOf( year ) );

            dataset.addValue( 15, serie2, String.valueOf( year - 5 ) );
            dataset.addValue( 20, serie2, String.valueOf( year - 4 ) );
            dataset.addValue( 45, serie2, String.valueOf( year - 3 ) );
            dataset.addValue( 80, serie2, String.valueOf( year - 2 ) );
            dataset.addValue( 25, serie2, String.valueOf( year - 1 ) );
            dataset.addValue( 45, serie2, String.valueOf( year ) );

        } else {
            // Reverse order adds Serie 2 first, so it becomes row 0 and the current year becomes
            // column 0. Every series and year pair still gets the value it has in the forward
            // branch, e.g. Serie 2 at year-2 is 80 either way.
            dataset.addValue( 45, serie2, String.valueOf( year ) );
            dataset.addValue( 25, serie2, String.valueOf( year - 1 ) );
            dataset.addValue( 80, serie2, String.valueOf( year - 2 ) );
            dataset.addValue( 45, serie2, String.valueOf( year - 3 ) );
            dataset.addValue( 20, serie2, String.valueOf( year - 4 ) );
            dataset.addValue( 15, serie2, String.valueOf( year - 5 ) );

            dataset.addValue( 67, serie1, String.valueOf( year ) );
            dataset.addValue( 25, serie1, String.valueOf( year - 1 ) );
            dataset.addValue( 48, serie1, String.valueOf( year - 2 ) );
            dataset.addValue( 12, serie1, String.valueOf( year - 3 ) );
            dataset.addValue( 60, serie1, String.valueOf( year - 4 ) );
            dataset.addValue( 87, serie1, String.valueOf( year - 5 ) );
        }

        return dataset;
    }

    /**
     * Two series over the six years from year-5 to the current year, inserted year by year with
     * both series interleaved, so both rows exist after the first two calls.
     */
    public static CategoryDataset createTwoSeriesSixYearDataset( boolean addInReversOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order begins at year-5 with Serie 1 before Serie 2, giving rows Serie 1, Serie 2
        // and columns in ascending year order.
        if( addInReversOrder == false ) {
            dataset.addValue( 39, serie1, String.valueOf( year - 5 ) );
            dataset.addValue( 111, serie2, String.valueOf( year - 5 ) );
            dataset.addValue( 95, serie1, String.valueOf( year - 4 ) );
            dataset.addValue( 55, serie2, String.valueOf( year - 4 ) );
            dataset.addValue( 28, serie1, String.valueOf( year - 3 ) );
            dataset.addValue( 122, serie2, String.valueOf( year - 3 ) );
            dataset.addValue( 59, serie1, String.valueOf( year - 2 ) );
            dataset.addValue( 91, serie2, String.valueOf( year - 2 ) );
            dataset.addValue( 75, serie1, String.valueOf( year - 1 ) );
            dataset.addValue( 75, serie2, String.valueOf( year - 1 ) );
            dataset.addValue( 46, serie1, String.valueOf( year ) );
            dataset.addValue( 104, serie2, String.valueOf( year ) );

        } else {

            // The reverse branch starts at the current year and also exchanges the series: Serie 1
            // here gets the numbers Serie 2 has in the forward branch and the other way round,
            // e.g. Serie 1 at the current year is 104 instead of 46. Year-1 holds 75 for both
            // series, so that column looks the same in both branches.
            dataset.addValue( 104, serie1, String.valueOf( year ) );
            dataset.addValue( 46, serie2, String.valueOf( year ) );
            dataset.addValue( 75, serie1, String.valueOf( year - 1 ) );
            dataset.addValue( 75, serie2, String.valueOf( year - 1 ) );
            dataset.addValue( 91, serie1, String.valueOf( year - 2 ) );
            dataset.addValue( 59, serie2, String.valueOf( year - 2 ) );
            dataset.addValue( 122, serie1, String.valueOf( year - 3 ) );
            dataset.addValue( 28, serie2, String.valueOf( year - 3 ) );
            dataset.addValue( 55, serie1, String.valueOf( year - 4 ) );
            dataset.addValue( 95, serie2, String.valueOf( year - 4 ) );
            dataset.addValue( 111, serie1, String.valueOf( year - 5 ) );
            dataset.addValue( 39, serie2, String.valueOf( year - 5 ) );
        }
        return dataset;
    }

    /**
     * Despite the method name, the dataset holds three series, Serie 1 to Serie 3, over the three
     * years from year-2 to the current year.
     */
    public static CategoryDataset createTwoSeriesThreeYearDataset( boolean addInReversOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        // The three column keys are prepared once so every addValue below uses the same strings
        // for the same year.
        String year_1 = String.valueOf( year - 2 );
        String year_2 = String.valueOf( year - 1 );
        String year_3 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order inserts Serie 2 first, then Serie 3, then Serie 1, so the rows come out in
        // that order rather than in numeric order; columns run from year-2 to the current year.
        if( addInReversOrder == false ) {
            dataset.addValue( 60, serie2, year_1 );
            dataset.addValue( 42, serie2, year_2 );
            dataset.addValue( 30, serie2, year_3 );
            dataset.addValue( 12, serie3, year_1 );
            dataset.addValue( 30, serie3, year_2 );
            dataset.addValue( 65, serie3, year_3 );
            dataset.addValue( 87, serie1, year_1 );
            dataset.addValue( 52, serie1, year_2 );
            dataset.addValue( 102, serie1, year_3 );
        } else {
            // Reverse order keeps the row order Serie 2, Serie 3, Serie 1 but starts each series
            // at the current year, making it column 0. Serie 1 and Serie 2 exchange their numbers
            // (Serie 2 now ends at 102 in the current year), while Serie 3 keeps 12, 30 and 65 for
            // year-2 up to the current year.
            dataset.addValue( 102, serie2, year_3 );
            dataset.addValue( 52, serie2, year_2 );
            dataset.addValue( 87, serie2, year_1 );
            dataset.addValue( 65, serie3, year_3 );
            dataset.addValue( 30, serie3, year_2 );
            dataset.addValue( 12, serie3, year_1 );
            dataset.addValue( 30, serie1, year_3 );
            dataset.addValue( 42, serie1, year_2 );
            dataset.addValue( 60, serie1, year_1 );
        }

        return dataset;
    }

    /**
     * Three series over the five years from year-4 to the current year, with no order flag. Serie
     * 3 is inserted first, then Serie 2, then Serie 1, so row 0 is Serie 3 and the last row is
     * Serie 1.
     */
    public static CategoryDataset createThreeSeriesCategoryDataset() {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 4 );
        String year_2 = String.valueOf( year - 3 );
        String year_3 = String.valueOf( year - 2 );
        String year_4 = String.valueOf( year - 1 );
        String year_5 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Serie 3 grows steadily from 2 to 12; the values of all three series stay between 2 and
        // 13.
        dataset.addValue( 2, serie3, year_1 );
        dataset.addValue( 3, serie3, year_2 );
        dataset.addValue( 5, serie3, year_3 );
        dataset.addValue( 8, serie3, year_4 );
        dataset.addValue( 12, serie3, year_5 );

        dataset.addValue( 6, serie2, year_1 );
        dataset.addValue( 8, serie2, year_2 );
        dataset.addValue( 9, serie2, year_3 );
        dataset.addValue( 7, serie2, year_4 );
        dataset.addValue( 13, serie2, year_5 );

        dataset.addValue( 4, serie1, year_1 );
        dataset.addValue( 5, serie1, year_2 );
        dataset.addValue( 7, serie1, year_3 );
        dataset.addValue( 10, serie1, year_4 );
        dataset.addValue( 11, serie1, year_5 );

        return dataset;
    }

    /**
     * Three series by three years, nine values in total, over the years from year-2 to the current
     * year.
     */
    public static CategoryDataset createThreeSeriesNineValueDataset( boolean addInReverOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_8 = String.valueOf( year - 2 );
        String year_9 = String.valueOf( year - 1 );
        String year_10 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order walks year by year and adds all three series for each year, so the rows
        // come out as Serie 1, Serie 2, Serie 3 and the columns from year-2 to the current year.
        if( addInReverOrder == false ) {
            dataset.addValue( 101, serie1, year_8 );
            dataset.addValue( 73, serie2, year_8 );
            dataset.addValue( 26, serie3, year_8 );
            dataset.addValue( 78, serie1, year_9 );
            dataset.addValue( 67, serie2, year_9 );
            dataset.addValue( 55, serie3, year_9 );
            dataset.addValue( 105, serie1, year_10 );
            dataset.addValue( 30, serie2, year_10 );
            dataset.addValue( 65, serie3, year_10 );
        } else {
            // Reverse order starts with the current year, making it column 0, and exchanges the
            // numbers of Serie 1 and Serie 3: Serie 1 at the current year gets 65 where the
            // forward branch has 105. Serie 2 keeps 73, 67 and 30 in both branches.
            dataset.addValue( 65, serie1, year_10 );
            dataset.addValue( 30, serie2, year_10 );
            dataset.addValue( 105, serie3, year_10 );
            dataset.addValue( 55, serie1, year_9 );
            dataset.addValue( 67, serie2, year_9 );
            dataset.addValue( 78, serie3, year_9 );
            dataset.addValue( 26, serie1, year_8 );
            dataset.addValue( 73, serie2, year_8 );
            dataset.addValue( 101, serie3, year_8 );
        }

        return dataset;
    }

    /**
     * The years are used as row (series) keys and the single label as the only column key, so the
     * result is six series with one category each. It is the transpose of the single-series
     * sample, with the same numbers per year.
     */
    public static CategoryDataset createSumPerYearDataset( boolean addInReverseOrder ) {

        String serie = "sum per year";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order makes year-5 series 0; the else branch makes the current year series 0.
        // Each year has the same value in both branches.
        if( addInReverseOrder == false ) {
            dataset.addValue( 87, String.valueOf( year - 5 ), serie );
            dataset.addValue( 60, String.valueOf( year - 4 ), serie );
            dataset.addValue( 12, String.valueOf( year - 3 ), serie );
            dataset.addValue( 48, String.valueOf( year - 2 ), serie );
            dataset.addValue( 25, String.valueOf( year - 1 ), serie );
            dataset.addValue( 67, String.valueOf( year ), serie );

        } else {
            dataset.addValue( 67, String.valueOf( year ), serie );
            dataset.addValue( 25, String.valueOf( year - 1 ), serie );
            dataset.addValue( 48, String.valueOf( year - 2 ), serie );
            dataset.addValue( 12, String.valueOf( year - 3 ), serie );
            dataset.addValue( 60, String.valueOf( year - 4 ), serie );
            dataset.addValue( 87, String.valueOf( year - 5 ), serie );
        }

        return dataset;
    }

    /**
     * Six series keyed by year, each with values in two categories; category 2 carries the numbers
     * of the single-series sample (87, 60, 12, 48, 25, 67), while category 1 climbs from 12 to 67.
     */
    public static CategoryDataset createTwoCategoryDataset() {

        final String category1 = "category 1";
        final String category2 = "category 2";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // All category 1 values are added before any category 2 value, so category 1 is column 0
        // and year-5 is row 0.
        dataset.addValue( 12, String.valueOf( year - 5 ), category1 );
        dataset.addValue( 25, String.valueOf( year - 4 ), category1 );
        dataset.addValue( 32, String.valueOf( year - 3 ), category1 );
        dataset.addValue( 28, String.valueOf( year - 2 ), category1 );
        dataset.addValue( 50, String.valueOf( year - 1 ), category1 );
        dataset.addValue( 67, String.valueOf( year ), category1 );

        dataset.addValue( 87, String.valueOf( year - 5 ), category2 );
        dataset.addValue( 60, String.valueOf( year - 4 ), category2 );
        dataset.addValue( 12, String.valueOf( year - 3 ), category2 );
        dataset.addValue( 48, String.valueOf( year - 2 ), category2 );
        dataset.addValue( 25, String.valueOf( year - 1 ), category2 );
        dataset.addValue( 67, String.valueOf( year ), category2 );

        return dataset;
    }

    /**
     * Two series keyed by last year and the current year, each present in two categories with the
     * same values in both; every value lies between 0 and 1 (0.52 for last year, 1.0 for the
     * current year).
     */
    public static CategoryDataset createTwoValueRatioDataset( boolean addInReverseOrder ) {

        // The two column keys are different strings, so the dataset has two separate categories.
        final String category1 = " ";
        final String category2 = "";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order makes last year row 0 and category1 column 0.
        if( addInReverseOrder == false ) {
            dataset.addValue( 0.52, String.valueOf( year - 1 ), category1 );
            dataset.addValue( 1.0, String.valueOf( year ), category1 );
            dataset.addValue( 0.52, String.valueOf( year - 1 ), category2 );
            dataset.addValue( 1.0, String.valueOf( year ), category2 );
        } else {
            // Reverse order adds category2 and the current year first, so both the row and the
            // column order flip while every value stays the same.
            dataset.addValue( 1.0, String.valueOf( year ), category2 );
            dataset.addValue( 0.52, String.valueOf( year - 1 ), category2 );
            dataset.addValue( 1.0, String.valueOf( year ), category1 );
            dataset.addValue( 0.52, String.valueOf( year - 1 ), category1 );

        }

        return dataset;
    }

    /**
     * Three series over the ten years from year-9 to the current year, thirty values in total.
     */
    public static CategoryDataset createTenYearThreeSeriesDataset( boolean addInReversOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        // year_1 is the oldest year and year_10 the current one; the reverse branch refers to the
        // same keys, so only the insertion order and series assignment change.
        String year_1 = String.valueOf( year - 9 );
        String year_2 = String.valueOf( year - 8 );
        String year_3 = String.valueOf( year - 7 );
        String year_4 = String.valueOf( year - 6 );
        String year_5 = String.valueOf( year - 5 );
        String year_6 = String.valueOf( year - 4 );
        String year_7 = String.valueOf( year - 3 );
        String year_8 = String.valueOf( year - 2 );
        String year_9 = String.valueOf( year - 1 );
        String year_10 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order adds each series in full, oldest year first, giving rows Serie 1, Serie 2,
        // Serie 3 and columns from year-9 to the current year.
        if( addInReversOrder == false ) {
            dataset.addValue( 87, serie1, year_1 );
            dataset.addValue( 52, serie1, year_2 );
            dataset.addValue( 102, serie1, year_3 );
            dataset.addValue( 34, serie1, year_4 );
            dataset.addValue( 48, serie1, year_5 );
            dataset.addValue( 79, serie1, year_6 );
            dataset.addValue( 99, serie1, year_7 );
            dataset.addValue( 102, serie1, year_8 );
            dataset.addValue( 65, serie1, year_9 );
            dataset.addValue( 17, serie1, year_10 );
            dataset.addValue( 60, serie2, year_1 );
            dataset.addValue( 42, serie2, year_2 );
            dataset.addValue( 20, serie2, year_3 );
            dataset.addValue( 4, serie2, year_4 );
            dataset.addValue( 8, serie2, year_5 );
            dataset.addValue( 25, serie2, year_6 );
            dataset.addValue( 58, serie2, year_7 );
            dataset.addValue( 90, serie2, year_8 );
            dataset.addValue( 110, serie2, year_9 );
            dataset.addValue( 100, serie2, year_10 );
            dataset.addValue( 12, serie3, year_1 );
            dataset.addValue( 30, serie3, year_2 );
            dataset.addValue( 65, serie3, year_3 );
            dataset.addValue( 98, serie3, year_4 );
            dataset.addValue( 105, serie3, year_5 );
            dataset.addValue( 60, serie3, year_6 );
            dataset.addValue( 40, serie3, year_7 );
            dataset.addValue( 30, serie3, year_8 );
            dataset.addValue( 20, serie3, year_9 );
            dataset.addValue( 10, serie3, year_10 );
        } else {

            // Reverse order starts each series at the current year and exchanges the numbers of
            // Serie 1 and Serie 3: Serie 1 at the current year is 10 here and 17 in the forward
            // branch. Serie 2 keeps its numbers, e.g. 110 at year-1 in both branches.
            dataset.addValue( 10, serie1, year_10 );
            dataset.addValue( 20, serie1, year_9 );
            dataset.addValue( 30, serie1, year_8 );
            dataset.addValue( 40, serie1, year_7 );
            dataset.addValue( 60, serie1, year_6 );
            dataset.addValue( 105, serie1, year_5 );
            dataset.addValue( 98, serie1, year_4 );
            dataset.addValue( 65, serie1, year_3 );
            dataset.addValue( 30, serie1, year_2 );
            dataset.addValue( 12, serie1, year_1 );
            dataset.addValue( 100, serie2, year_10 );
            dataset.addValue( 110, serie2, year_9 );
            dataset.addValue( 90, serie2, year_8 );
            dataset.addValue( 58, serie2, year_7 );
            dataset.addValue( 25, serie2, year_6 );
            dataset.addValue( 8, serie2, year_5 );
            dataset.addValue( 4, serie2, year_4 );
            dataset.addValue( 20, serie2, year_3 );
            dataset.addValue( 42, serie2, year_2 );
            dataset.addValue( 60, serie2, year_1 );
            dataset.addValue( 17, serie3, year_10 );
            dataset.addValue( 65, serie3, year_9 );
            dataset.addValue( 102, serie3, year_8 );
            dataset.addValue( 99, serie3, year_7 );
            dataset.addValue( 79, serie3, year_6 );
            dataset.addValue( 48, serie3, year_5 );
            dataset.addValue( 34, serie3, year_4 );
            dataset.addValue( 102, serie3, year_3 );
            dataset.addValue( 52, serie3, year_2 );
            dataset.addValue( 87, serie3, year_1 );
        }

        return dataset;
    }

    /**
     * Same layout as the previous ten-year sample; Serie 1 has the same numbers there, while Serie
     * 2 and Serie 3 are larger, reaching 120 and 147.
     */
    public static CategoryDataset createTenYearThreeSeriesLargeDataset( boolean addInReverseOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 9 );
        String year_2 = String.valueOf( year - 8 );
        String year_3 = String.valueOf( year - 7 );
        String year_4 = String.valueOf( year - 6 );
        String year_5 = String.valueOf( year - 5 );
        String year_6 = String.valueOf( year - 4 );
        String year_7 = String.valueOf( year - 3 );
        String year_8 = String.valueOf( year - 2 );
        String year_9 = String.valueOf( year - 1 );
        String year_10 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order: each series in full, oldest year first, rows in numeric order.
        if( addInReverseOrder == false ) {
            dataset.addValue( 87, serie1, year_1 );
            dataset.addValue( 52, serie1, year_2 );
            dataset.addValue( 102, serie1, year_3 );
            dataset.addValue( 34, serie1, year_4 );
            dataset.addValue( 48, serie1, year_5 );
            dataset.addValue( 79, serie1, year_6 );
            dataset.addValue( 99, serie1, year_7 );
            dataset.addValue( 102, serie1, year_8 );
            dataset.addValue( 65, serie1, year_9 );
            dataset.addValue( 17, serie1, year_10 );
            dataset.addValue( 80, serie2, year_1 );
            dataset.addValue( 92, serie2, year_2 );
            dataset.addValue( 50, serie2, year_3 );
            dataset.addValue( 69, serie2, year_4 );
            dataset.addValue( 57, serie2, year_5 );
            dataset.addValue( 55, serie2, year_6 );
            dataset.addValue( 88, serie2, year_7 );
            dataset.addValue( 100, serie2, year_8 );
            dataset.addValue( 120, serie2, year_9 );
            dataset.addValue( 110, serie2, year_10 );
            dataset.addValue( 83, serie3, year_1 );
            dataset.addValue( 106, serie3, year_2 );
            dataset.addValue( 98, serie3, year_3 );
            dataset.addValue( 147, serie3, year_4 );
            dataset.addValue( 145, serie3, year_5 );
            dataset.addValue( 116, serie3, year_6 );
            dataset.addValue( 63, serie3, year_7 );
            dataset.addValue( 48, serie3, year_8 );
            dataset.addValue( 65, serie3, year_9 );
            dataset.addValue( 123, serie3, year_10 );
        } else {
            // Reverse order starts at the current year and exchanges Serie 1 and Serie 3, so Serie
            // 1 now holds 83 through 123 and Serie 3 the numbers from 87 down to 17 read
            // backwards; Serie 2 keeps its numbers.
            dataset.addValue( 123, serie1, year_10 );
            dataset.addValue( 65, serie1, year_9 );
            dataset.addValue( 48, serie1, year_8 );
            dataset.addValue( 63, serie1, year_7 );
            dataset.addValue( 116, serie1, year_6 );
            dataset.addValue( 145, serie1, year_5 );
            dataset.addValue( 147, serie1, year_4 );
            dataset.addValue( 98, serie1, year_3 );
            dataset.addValue( 106, serie1, year_2 );
            dataset.addValue( 83, serie1, year_1 );
            dataset.addValue( 110, serie2, year_10 );
            dataset.addValue( 120, serie2, year_9 );
            dataset.addValue( 100, serie2, year_8 );
            dataset.addValue( 88, serie2, year_7 );
            dataset.addValue( 55, serie2, year_6 );
            dataset.addValue( 57, serie2, year_5 );
            dataset.addValue( 69, serie2, year_4 );
            dataset.addValue( 50, serie2, year_3 );
            dataset.addValue( 92, serie2, year_2 );
            dataset.addValue( 80, serie2, year_1 );
            dataset.addValue( 17, serie3, year_10 );
            dataset.addValue( 65, serie3, year_9 );
            dataset.addValue( 102, serie3, year_8 );
            dataset.addValue( 99, serie3, year_7 );
            dataset.addValue( 79, serie3, year_6 );
            dataset.addValue( 48, serie3, year_5 );
            dataset.addValue( 34, serie3, year_4 );
            dataset.addValue( 102, serie3, year_3 );
            dataset.addValue( 52, serie3, year_2 );
            dataset.addValue( 87, serie3, year_1 );
        }
        return dataset;
    }

    /**
     * Three series over the seven years from year-6 to the current year.
     */
    public static CategoryDataset createSevenYearThreeSeriesDataset( boolean addInReverseOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 6 );
        String year_2 = String.valueOf( year - 5 );
        String year_3 = String.valueOf( year - 4 );
        String year_4 = String.valueOf( year - 3 );
        String year_5 = String.valueOf( year - 2 );
        String year_6 = String.valueOf( year - 1 );
        String year_7 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order: each series in full, oldest year first; at every year Serie 1 is the
        // smallest and Serie 3 the largest value, e.g. 27, 35, 50 at year-6.
        if( addInReverseOrder == false ) {
            dataset.addValue( 27, serie1, year_1 );
            dataset.addValue( 12, serie1, year_2 );
            dataset.addValue( 14, serie1, year_3 );
            dataset.addValue( 5, serie1, year_4 );
            dataset.addValue( 8, serie1, year_5 );
            dataset.addValue( 19, serie1, year_6 );
            dataset.addValue( 2, serie1, year_7 );
            dataset.addValue( 35, serie2, year_1 );
            dataset.addValue( 42, serie2, year_2 );
            dataset.addValue( 50, serie2, year_3 );
            dataset.addValue( 30, serie2, year_4 );
            dataset.addValue( 35, serie2, year_5 );
            dataset.addValue( 50, serie2, year_6 );
            dataset.addValue( 55, serie2, year_7 );
            dataset.addValue( 50, serie3, year_1 );
            dataset.addValue( 70, serie3, year_2 );
            dataset.addValue( 65, serie3, year_3 );
            dataset.addValue( 77, serie3, year_4 );
            dataset.addValue( 80, serie3, year_5 );
            dataset.addValue( 65, serie3, year_6 );
            dataset.addValue( 60, serie3, year_7 );
        } else {

            // Reverse order starts at the current year and exchanges Serie 1 and Serie 3, so Serie
            // 1 becomes the largest series at each year; Serie 2 keeps 35 up to 55.
            dataset.addValue( 60, serie1, year_7 );
            dataset.addValue( 65, serie1, year_6 );
            dataset.addValue( 80, serie1, year_5 );
            dataset.addValue( 77, serie1, year_4 );
            dataset.addValue( 65, serie1, year_3 );
            dataset.addValue( 70, serie1, year_2 );
            dataset.addValue( 50, serie1, year_1 );
            dataset.addValue( 55, serie2, year_7 );
            dataset.addValue( 50, serie2, year_6 );
            dataset.addValue( 35, serie2, year_5 );
            dataset.addValue( 30, serie2, year_4 );
            dataset.addValue( 50, serie2, year_3 );
            dataset.addValue( 42, serie2, year_2 );
            dataset.addValue( 35, serie2, year_1 );
            dataset.addValue( 2, serie3, year_7 );
            dataset.addValue( 19, serie3, year_6 );
            dataset.addValue( 8, serie3, year_5 );
            dataset.addValue( 5, serie3, year_4 );
            dataset.addValue( 14, serie3, year_3 );
            dataset.addValue( 12, serie3, year_2 );
            dataset.addValue( 27, serie3, year_1 );
        }
        return dataset;
    }

    /**
     * Seven years of fractions between 0 and 1 for three series, laid out like the seven-year
     * three-series sample.
     */
    public static CategoryDataset createSevenYearRatioDataset( boolean addInReverseOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 6 );
        String year_2 = String.valueOf( year - 5 );
        String year_3 = String.valueOf( year - 4 );
        String year_4 = String.valueOf( year - 3 );
        String year_5 = String.valueOf( year - 2 );
        String year_6 = String.valueOf( year - 1 );
        String year_7 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // In forward order Serie 3 is 1.00 at every year and at each year Serie 1 is below Serie
        // 2, e.g. 0.04 and 0.98 at the current year.
        if( addInReverseOrder == false ) {
            dataset.addValue( 0.54, serie1, year_1 );
            dataset.addValue( 0.24, serie1, year_2 );
            dataset.addValue( 0.28, serie1, year_3 );
            dataset.addValue( 0.10, serie1, year_4 );
            dataset.addValue( 0.16, serie1, year_5 );
            dataset.addValue( 0.38, serie1, year_6 );
            dataset.addValue( 0.04, serie1, year_7 );
            dataset.addValue( 0.67, serie2, year_1 );
            dataset.addValue( 0.78, serie2, year_2 );
            dataset.addValue( 0.90, serie2, year_3 );
            dataset.addValue( 0.60, serie2, year_4 );
            dataset.addValue( 0.67, serie2, year_5 );
            dataset.addValue( 0.90, serie2, year_6 );
            dataset.addValue( 0.98, serie2, year_7 );
            dataset.addValue( 1.00, serie3, year_1 );
            dataset.addValue( 1.00, serie3, year_2 );
            dataset.addValue( 1.00, serie3, year_3 );
            dataset.addValue( 1.00, serie3, year_4 );
            dataset.addValue( 1.00, serie3, year_5 );
            dataset.addValue( 1.00, serie3, year_6 );
            dataset.addValue( 1.00, serie3, year_7 );
        } else {

            // Reverse order starts at the current year and exchanges Serie 1 and Serie 3, so Serie
            // 1 becomes the constant 1.00 row and Serie 3 the smallest; Serie 2 keeps its values.
            dataset.addValue( 1.00, serie1, year_7 );
            dataset.addValue( 1.00, serie1, year_6 );
            dataset.addValue( 1.00, serie1, year_5 );
            dataset.addValue( 1.00, serie1, year_4 );
            dataset.addValue( 1.00, serie1, year_3 );
            dataset.addValue( 1.00, serie1, year_2 );
            dataset.addValue( 1.00, serie1, year_1 );
            dataset.addValue( 0.98, serie2, year_7 );
            dataset.addValue( 0.90, serie2, year_6 );
            dataset.addValue( 0.67, serie2, year_5 );
            dataset.addValue( 0.60, serie2, year_4 );
            dataset.addValue( 0.90, serie2, year_3 );
            dataset.addValue( 0.78, serie2, year_2 );
            dataset.addValue( 0.67, serie2, year_1 );
            dataset.addValue( 0.04, serie3, year_7 );
            dataset.addValue( 0.38, serie3, year_6 );
            dataset.addValue( 0.16, serie3, year_5 );
            dataset.addValue( 0.10, serie3, year_4 );
            dataset.addValue( 0.28, serie3, year_3 );
            dataset.addValue( 0.24, serie3, year_2 );
            dataset.addValue( 0.54, serie3, year_1 );
        }
        return dataset;
    }

    /**
     * Two series over seven years, with the same numbers as the first two series of the seven-year
     * three-series sample.
     */
    public static CategoryDataset createSevenYearTwoSeriesDataset( boolean addInReverseOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 6 );
        String year_2 = String.valueOf( year - 5 );
        String year_3 = String.valueOf( year - 4 );
        String year_4 = String.valueOf( year - 3 );
        String year_5 = String.valueOf( year - 2 );
        String year_6 = String.valueOf( year - 1 );
        String year_7 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Forward order: Serie 1 first, oldest year first, so year-6 is column 0.
        if( addInReverseOrder == false ) {
            dataset.addValue( 27, serie1, year_1 );
            dataset.addValue( 12, serie1, year_2 );
            dataset.addValue( 14, serie1, year_3 );
            dataset.addValue( 5, serie1, year_4 );
            dataset.addValue( 8, serie1, year_5 );
            dataset.addValue( 19, serie1, year_6 );
            dataset.addValue( 2, serie1, year_7 );
            dataset.addValue( 35, serie2, year_1 );
            dataset.addValue( 42, serie2, year_2 );
            dataset.addValue( 50, serie2, year_3 );
            dataset.addValue( 30, serie2, year_4 );
            dataset.addValue( 35, serie2, year_5 );
            dataset.addValue( 50, serie2, year_6 );
            dataset.addValue( 55, serie2, year_7 );
        } else {
            // Reverse order starts at the current year and exchanges the two series: Serie 1 gets
            // 35 up to 55 and Serie 2 gets 27 down to 2 read backwards.
            dataset.addValue( 55, serie1, year_7 );
            dataset.addValue( 50, serie1, year_6 );
            dataset.addValue( 35, serie1, year_5 );
            dataset.addValue( 30, serie1, year_4 );
            dataset.addValue( 50, serie1, year_3 );
            dataset.addValue( 42, serie1, year_2 );
            dataset.addValue( 35, serie1, year_1 );
            dataset.addValue( 2, serie2, year_7 );
            dataset.addValue( 19, serie2, year_6 );
            dataset.addValue( 8, serie2, year_5 );
            dataset.addValue( 5, serie2, year_4 );
            dataset.addValue( 14, serie2, year_3 );
            dataset.addValue( 12, serie2, year_2 );
            dataset.addValue( 27, serie2, year_1 );
        }
        return dataset;
    }

    /**
     * Two series of fractions over seven years; the second series is 1.00 everywhere.
     */
    public static CategoryDataset createSevenYearTwoSeriesRatioDataset( boolean addInReverseOrder ) {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 6 );
        String year_2 = String.valueOf( year - 5 );
        String year_3 = String.valueOf( year - 4 );
        String year_4 = String.valueOf( year - 3 );
        String year_5 = String.valueOf( year - 2 );
        String year_6 = String.valueOf( year - 1 );
        String year_7 = String.valueOf( year );

        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if( addInReverseOrder == false ) {

            // Each Serie 1 value here is 0.20 above Serie 1 of the three-series ratio sample at
            // the same year, e.g. 0.54 becomes 0.74 and 0.04 becomes 0.24.
            dataset.addValue( 0.74, serie1, year_1 );
            dataset.addValue( 0.44, serie1, year_2 );
            dataset.addValue( 0.48, serie1, year_3 );
            dataset.addValue( 0.30, serie1, year_4 );
            dataset.addValue( 0.36, serie1, year_5 );
            dataset.addValue( 0.58, serie1, year_6 );
            dataset.addValue( 0.24, serie1, year_7 );
            dataset.addValue( 1.00, serie2, year_1 );
            dataset.addValue( 1.00, serie2, year_2 );
            dataset.addValue( 1.00, serie2, year_3 );
            dataset.addValue( 1.00, serie2, year_4 );
            dataset.addValue( 1.00, serie2, year_5 );
            dataset.addValue( 1.00, serie2, year_6 );
            dataset.addValue( 1.00, serie2, year_7 );
        } else {
            // Reverse order starts at the current year and exchanges the series, so Serie 1
            // becomes the constant 1.00 row.
            dataset.addValue( 1.00, serie1, year_7 );
            dataset.addValue( 1.00, serie1, year_6 );
            dataset.addValue( 1.00, serie1, year_5 );
            dataset.addValue( 1.00, serie1, year_4 );
            dataset.addValue( 1.00, serie1, year_3 );
            dataset.addValue( 1.00, serie1, year_2 );
            dataset.addValue( 1.00, serie1, year_1 );
            dataset.addValue( 0.24, serie2, year_7 );
            dataset.addValue( 0.58, serie2, year_6 );
            dataset.addValue( 0.36, serie2, year_5 );
            dataset.addValue( 0.30, serie2, year_4 );
            dataset.addValue( 0.48, serie2, year_3 );
            dataset.addValue( 0.44, serie2, year_2 );
            dataset.addValue( 0.74, serie2, year_1 );
        }
        return dataset;
    }

    /**
     * Three series over five years with no order flag; rows are inserted in numeric order and
     * columns from year-4 to the current year.
     */
    public static CategoryDataset createThreeSeriesBarDataset() {

        String serie1 = "Serie 1";
        String serie2 = "Serie 2";
        String serie3 = "Serie 3";

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 4 );
        String year_2 = String.valueOf( year - 3 );
        String year_3 = String.valueOf( year - 2 );
        String year_4 = String.valueOf( year - 1 );
        String year_5 = String.valueOf( year );

        final DefaultCategoryDataset dataset =
                new DefaultCategoryDataset();

        // Serie 1 peaks at 120 one year before the current one, while Serie 2 falls from 60 to 15
        // before rising to 35.
        dataset.addValue( 87, serie1, year_1 );
        dataset.addValue( 52, serie1, year_2 );
        dataset.addValue( 89, serie1, year_3 );
        dataset.addValue( 120, serie1, year_4 );
        dataset.addValue( 98, serie1, year_5 );
        dataset.addValue( 60, serie2, year_1 );
        dataset.addValue( 42, serie2, year_2 );
        dataset.addValue( 25, serie2, year_3 );
        dataset.addValue( 15, serie2, year_4 );
        dataset.addValue( 35, serie2, year_5 );
        dataset.addValue( 12, serie3, year_1 );
        dataset.addValue( 30, serie3, year_2 );
        dataset.addValue( 65, serie3, year_3 );
        dataset.addValue( 57, serie3, year_4 );
        dataset.addValue( 48, serie3, year_5 );

        return dataset;
    }

    /**
     * Five slices keyed by the years from year-4 to the current year, kept in insertion order. The
     * total is 90 + 66 + 50 + 110 + 55 = 371, so a slice's share is its value over 371, e.g. 110 /
     * 371 ≈ 29.6 % for last year.
     */
    public static PieDataset createPieDataset() {
        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        String year_1 = String.valueOf( year - 4 );
        String year_2 = String.valueOf( year - 3 );
        String year_3 = String.valueOf( year - 2 );
        String year_4 = String.valueOf( year - 1 );
        String year_5 = String.valueOf( year );

        // Setting a value for a key already present would replace that slice's value rather than
        // add a second slice.
        final DefaultPieDataset dataset = new DefaultPieDataset();
        dataset.setValue( year_1, 90 );
        dataset.setValue( year_2, 66 );
        dataset.setValue( year_3, 50 );
        dataset.setValue( year_4, 110 );
        dataset.setValue( year_5, 55 );

        return dataset;
    }

    /**
     * Returns a sample dataset.
     *
     * @return The dataset.
     */
    public static XYZDataset createXYZDataset() {

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        // Five bubble series, one bubble each, keyed by the years from year-4 to the current year.
        final BubbleDataset dataset = new BubbleDataset();

        // Each array has three rows of one column; the loops pass row 0, row 1 and row 2 of a
        // column as the three arguments of addBubble, so the column count is the number of bubbles
        // per series.
        final double[][] series1Data = new double[][]
                {{2.0}, {8.0}, {1.8}};
        final double[][] series2Data = new double[][]
                {{6.0}, {6.0}, {1.0}};
        final double[][] series3Data = new double[][]
                {{7.0}, {2.0}, {2.5}};
        final double[][] series4Data = new double[][]
                {{3.0}, {3.5}, {3.2}};
        final double[][] series5Data = new double[][]
                {{8.5}, {7.0}, {4.0}};

        // The arrays are used in reverse of their numbering: the series keyed year-4 is filled
        // from series5Data, giving one bubble with arguments 8.5, 7.0 and 4.0, and the current
        // year is filled from series1Data.
        BubbleSeries series1 = new BubbleSeries( String.valueOf( year - 4 ) );
        // The loop bound comes from row 0 only; adding a column there without also extending rows
        // 1 and 2 would make the indexing throw ArrayIndexOutOfBoundsException.
        for( int i = 0; i < series5Data[0].length; i++ ) {
            series1.addBubble( series5Data[ 0 ][ i ], series5Data[ 1 ][ i ], series5Data[ 2 ][ i ] );
        }
        // Series are added oldest year first, so series index 0 is year-4 and index 4 the current
        // year.
        dataset.addBubbleSeries( series1 );

        BubbleSeries series2 = new BubbleSeries( String.valueOf( year - 3 ) );
        for( int i = 0; i < series4Data[0].length; i++ ) {
            series2.addBubble( series4Data[ 0 ][ i ], series4Data[ 1 ][ i ], series4Data[ 2 ][ i ] );
        }
        dataset.addBubbleSeries( series2 );

        BubbleSeries series3 = new BubbleSeries( String.valueOf( year - 2 ) );
        for( int i = 0; i < series3Data[0].length; i++ ) {
            series3.addBubble( series3Data[ 0 ][ i ], series3Data[ 1 ][ i ], series3Data[ 2 ][ i ] );
        }
        dataset.addBubbleSeries( series3 );

        BubbleSeries series4 = new BubbleSeries( String.valueOf( year - 1 ) );
        for( int i = 0; i < series2Data[0].length; i++ ) {
            series4.addBubble( series2Data[ 0 ][ i ], series2Data[ 1 ][ i ], series2Data[ 2 ][ i ] );
        }
        dataset.addBubbleSeries( series4 );

        BubbleSeries series5 = new BubbleSeries( String.valueOf( year ) );
        for( int i = 0; i < series1Data[0].length; i++ ) {
            series5.addBubble( series1Data[ 0 ][ i ], series1Data[ 1 ][ i ], series1Data[ 2 ][ i ] );
        }
        dataset.addBubbleSeries( series5 );

        return dataset;
    }

    /**
     * Creates a sample {@link GanttCategoryDataset}.
     *
     * @param addInReverseOrder whether the tasks get added in reverse order
     * @return The dataset.
     */
    public static GanttCategoryDataset createGanttDataset( boolean addInReverseOrder ) {
        // All periods are offsets from this one captured instant, so task boundaries line up
        // exactly within and across the three series.
        long now = new Date().getTime();

        // dayMilis is 86,400,000 and must stay a long: 365 days is 31,536,000,000 ms, far beyond
        // the int maximum of 2,147,483,647, and expressions such as 365 * dayMilis stay long only
        // because dayMilis is.
        final long dayMilis = 24L * 60L * 60L * 1000L;

        // The three series names become the row keys of the collection in the order they are added
        // at the end.
        final TaskSeries s1 = new TaskSeries( "Scheduled" );
        final TaskSeries s2 = new TaskSeries( "Actual" );
        final TaskSeries s3 = new TaskSeries( "Optimal" );

        // Within each series the tasks are chained, each ending where the next starts; for example
        // scheduled Task 1 runs from 365 to 305 days ago and Task 2 from 305 to 285 days ago. The
        // scheduled series ends at now.
        if( addInReverseOrder == false ) {
            s1.add( new Task( "Task 1", new SimpleTimePeriod( new Date( now - 365 * dayMilis ),
                    new Date( now - (305) * dayMilis ) ) ) );
            s1.add( new Task( "Task 2", new SimpleTimePeriod( new Date( now - 305 * dayMilis ),
                    new Date( now - 285 * dayMilis ) ) ) );
            s1.add( new Task( "Task 3", new SimpleTimePeriod( new Date( now - 285 * dayMilis ),
                    new Date( now - 190 * dayMilis ) ) ) );
            s1.add( new Task( "Task 4", new SimpleTimePeriod( new Date( now - 190 * dayMilis ),
                    new Date( now - 30 * dayMilis ) ) ) );
            s1.add( new Task( "Task 5", new SimpleTimePeriod( new Date( now - 30 * dayMilis ),
                    new Date( now ) ) ) );

            // The actual series has only four tasks; its Task 4 runs from 165 days ago until now,
            // so it has no Task 5 entry.
            s2.add( new Task( "Task 1", new SimpleTimePeriod( new Date( now - 365 * dayMilis ),
                    new Date( now - 285 * dayMilis ) ) ) );
            s2.add( new Task( "Task 2", new SimpleTimePeriod( new Date( now - 285 * dayMilis ),
                    new Date( now - 250 * dayMilis ) ) ) );
            s2.add( new Task( "Task 3", new SimpleTimePeriod( new Date( now - 250 * dayMilis ),
                    new Date( now - 165 * dayMilis ) ) ) );
            s2.add( new Task( "Task 4", new SimpleTimePeriod( new Date( now - 165 * dayMilis ),
                    new Date( now ) ) ) );

            // The optimal series ends 95 days ago, its five tasks covering 270 days in all.
            s3.add( new Task( "Task 1", new SimpleTimePeriod( new Date( now - 365 * dayMilis ),
                    new Date( now - (305) * dayMilis ) ) ) );
            s3.add( new Task( "Task 2", new SimpleTimePeriod( new Date( now - 305 * dayMilis ),
                    new Date( now - 275 * dayMilis ) ) ) );
            s3.add( new Task( "Task 3", new SimpleTimePeriod( new Date( now - 275 * dayMilis ),
                    new Date( now - 185 * dayMilis ) ) ) );
            s3.add( new Task( "Task 4", new SimpleTimePeriod( new Date( now - 185 * dayMilis ),
                    new Date( now - 125 * dayMilis ) ) ) );
            s3.add( new Task( "Task 5", new SimpleTimePeriod( new Date( now - 125 * dayMilis ),
                    new Date( now - 95 * dayMilis ) ) ) );
        } else {
            // The reverse branch adds the same tasks with the same periods, last task first, so
            // each series lists its tasks in the opposite order.
            s1.add( new Task( "Task 5", new SimpleTimePeriod( new Date( now - 30 * dayMilis ),
                    new Date( now ) ) ) );
            s1.add( new Task( "Task 4", new SimpleTimePeriod( new Date( now - 190 * dayMilis ),
                    new Date( now - 30 * dayMilis ) ) ) );
            s1.add( new Task( "Task 3", new SimpleTimePeriod( new Date( now - 285 * dayMilis ),
                    new Date( now - 190 * dayMilis ) ) ) );
            s1.add( new Task( "Task 2", new SimpleTimePeriod( new Date( now - 305 * dayMilis ),
                    new Date( now - 285 * dayMilis ) ) ) );
            s1.add( new Task( "Task 1", new SimpleTimePeriod( new Date( now - 365 * dayMilis ),
                    new Date( now - (305) * dayMilis ) ) ) );

            s2.add( new Task( "Task 4", new SimpleTimePeriod( new Date( now - 165 * dayMilis ),
                    new Date( now ) ) ) );
            s2.add( new Task( "Task 3", new SimpleTimePeriod( new Date( now - 250 * dayMilis ),
                    new Date( now - 165 * dayMilis ) ) ) );
            s2.add( new Task( "Task 2", new SimpleTimePeriod( new Date( now - 285 * dayMilis ),
                    new Date( now - 250 * dayMilis ) ) ) );
            s2.add( new Task( "Task 1", new SimpleTimePeriod( new Date( now - 365 * dayMilis ),
                    new Date( now - 285 * dayMilis ) ) ) );

            s3.add( new Task( "Task 5", new SimpleTimePeriod( new Date( now - 125 * dayMilis ),
                    new Date( now - 95 * dayMilis ) ) ) );
            s3.add( new Task( "Task 4", new SimpleTimePeriod( new Date( now - 185 * dayMilis ),
                    new Date( now - 125 * dayMilis ) ) ) );
            s3.add( new Task( "Task 3", new SimpleTimePeriod( new Date( now - 275 * dayMilis ),
                    new Date( now - 185 * dayMilis ) ) ) );
            s3.add( new Task( "Task 2", new SimpleTimePeriod( new Date( now - 305 * dayMilis ),
                    new Date( now - 275 * dayMilis ) ) ) );
            s3.add( new Task( "Task 1", new SimpleTimePeriod( new Date( now - 365 * dayMilis ),
                    new Date( now - (305) * dayMilis ) ) ) );
        }

        // The collection uses the series as rows and the task descriptions as columns, so tasks
        // with the same description in different series fall in the same column; the actual series
        // has no value in the Task 5 column.
        final TaskSeriesCollection collection = new TaskSeriesCollection();
        collection.add( s1 );
        collection.add( s2 );
        collection.add( s3 );

        return collection;
    }

    /**
     * Three XY series at the same five x positions, named after the current year and the two years
     * before it.
     */
    public static LabeledXYDataset createXYBarSampleOne() {

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        // namesX starts with the current year and goes back four years; only its first three
        // entries name series, but all five are passed to setLabels.
        final String[] namesX =
                new String[]{String.valueOf( year ),
                        String.valueOf( year - 1 ),
                        String.valueOf( year - 2 ),
                        String.valueOf( year - 3 ),
                        String.valueOf( year - 4 )
                };

        // The constructor flag is false here and true in the second sample, which otherwise has
        // the same layout.
        final LabeledXYDataset dataset = new LabeledXYDataset( false );

        // Every series uses x values 72 to 360 in steps of 72, so all three share the same x
        // positions.
        final XYSeries s1 = new XYSeries( namesX[0] );
        s1.add( 72, 1 );
        s1.add( 144, 3 );
        s1.add( 216, 1 );
        s1.add( 288, 4 );
        s1.add( 360, 11 );

        final XYSeries s2 = new XYSeries( namesX[1] );
        s2.add( 72, 3 );
        s2.add( 144, 10 );
        s2.add( 216, 2 );
        s2.add( 288, 11 );
        s2.add( 360, 1 );

        final XYSeries s3 = new XYSeries( namesX[2] );
        s3.add( 72, 11 );
        s3.add( 144, 2 );
        s3.add( 216, 11 );
        s3.add( 288, 3 );
        s3.add( 360, 5 );

        // The series are added in reverse of their creation, so index 0 is s3 (year-2) and index 2
        // is s1 (the current year).
        dataset.addSeries( s3 );
        dataset.addSeries( s2 );
        dataset.addSeries( s1 );

        // The labels are set after the series are added and in namesX order, current year first.
        dataset.setLabels( namesX );

        return dataset;
    }

    /**
     * Same structure as the first XY bar sample, built with a true constructor flag and with
     * smaller peaks in two series.
     */
    public static LabeledXYDataset createXYBarSampleTwo() {

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        final String[] namesX =
                new String[]{String.valueOf( year ),
                        String.valueOf( year - 1 ),
                        String.valueOf( year - 2 ),
                        String.valueOf( year - 3 ),
                        String.valueOf( year - 4 )
                };

        final LabeledXYDataset dataset = new LabeledXYDataset( true );

        final XYSeries s1 = new XYSeries( namesX[0] );
        s1.add( 72, 1 );
        s1.add( 144, 3 );
        s1.add( 216, 1 );
        s1.add( 288, 4 );
        s1.add( 360, 11 );

        // Compared with the first sample, s2 has 5 and 6 at x = 144 and 288 instead of 10 and 11,
        // and s3 has 10 and 7 at x = 72 and 216 instead of 11 and 11.
        final XYSeries s2 = new XYSeries( namesX[1] );
        s2.add( 72, 3 );
        s2.add( 144, 5 );
        s2.add( 216, 2 );
        s2.add( 288, 6 );
        s2.add( 360, 1 );

        final XYSeries s3 = new XYSeries( namesX[2] );
        s3.add( 72, 10 );
        s3.add( 144, 2 );
        s3.add( 216, 7 );
        s3.add( 288, 3 );
        s3.add( 360, 5 );

        // Insertion order again puts the oldest named series at index 0.
        dataset.addSeries( s3 );
        dataset.addSeries( s2 );
        dataset.addSeries( s1 );

        dataset.setLabels( namesX );

        return dataset;
    }

    /**
     * One series of interval values over the ten years from year-9 to the current year.
     */
    public static IntervalCategoryDataset createIntervalDataset10Years( boolean addInReverseOrder ) {
        // Both branches assign the dataset, so it is never returned as null.
        IntervalCategoryTable dataset = null;

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        if( addInReverseOrder == false ) {
            // A single series "s1"; each value array is one row for that series with one column
            // per category, so every row must hold as many values as there are categories.
            final String[] series = new String[]{"s1"};
            final String[] categories = new String[]{
                    String.valueOf( year - 9 ),
                    String.valueOf( year - 8 ),
                    String.valueOf( year - 7 ),
                    String.valueOf( year - 6 ),
                    String.valueOf( year - 5 ),
                    String.valueOf( year - 4 ),
                    String.valueOf( year - 3 ),
                    String.valueOf( year - 2 ),
                    String.valueOf( year - 1 ),
                    String.valueOf( year )};
            // In each column start ≤ mean ≤ upper bound ≤ end, e.g. year-9 has 10, 12, 18 and 20,
            // and year-8 has 2, 2, 11 and 13.
            final double starts[][] = new double[][]{
                    {10, 2, 7, 15, 4, 5, 7, 10, 12, 7}};
            final double ends[][] = new double[][]{
                    {20, 13, 23, 18, 10, 16, 24, 19, 17, 13}};
            final double means[][] = new double[][]{
                    {12, 2, 10, 15, 5, 5, 9, 10, 13, 8}};
            final double upperBounds[][] = new double[][]{
                    {18, 11, 20, 18, 6, 10, 22, 19, 16, 12}};

            // upperBounds is passed before means, the opposite of the order the arrays are
            // declared in above.
            dataset = new IntervalCategoryTable( series, categories, starts, ends, upperBounds, means );
        } else {

            // The reverse branch reverses the category list and every value array together, so
            // each year keeps its numbers: year-9 is now the last column and still has start 10,
            // end 20, mean 12 and upper bound 18.
            final String[] series = new String[]{"s1"};
            final String[] categories = new String[]{
                    String.valueOf( year ),
                    String.valueOf( year - 1 ),
                    String.valueOf( year - 2 ),
                    String.valueOf( year - 3 ),
                    String.valueOf( year - 4 ),
                    String.valueOf( year - 5 ),
                    String.valueOf( year - 6 ),
                    String.valueOf( year - 7 ),
                    String.valueOf( year - 8 ),
                    String.valueOf( year - 9 )};

            final double starts[][] = new double[][]{
                    {7, 12, 10, 7, 5, 4, 15, 7, 2, 10}};
            final double ends[][] = new double[][]{
                    {13, 17, 19, 24, 16, 10, 18, 23, 13, 20}};
            final double means[][] = new double[][]{
                    {8, 13, 10, 9, 5, 5, 15, 10, 2, 12}};
            final double upperBounds[][] = new double[][]{
                    {12, 16, 19, 22, 10, 6, 18, 20, 11, 18}};

            dataset = new IntervalCategoryTable( series, categories, starts, ends, upperBounds, means );
        }

        return dataset;
    }

    /**
     * Same layout over the five years from year-4 to the current year; the forward arrays repeat
     * the first five columns of the ten-year sample but label them with the latest five years.
     */
    public static IntervalCategoryDataset createIntervalDataset5Years( boolean addInReverseOrder ) {
        IntervalCategoryTable dataset = null;

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );

        if( addInReverseOrder == false ) {
            final String[] series = new String[]{"s1"};
            final String[] categories = new String[]{
                    String.valueOf( year - 4 ),
                    String.valueOf( year - 3 ),
                    String.valueOf( year - 2 ),
                    String.valueOf( year - 1 ),
                    String.valueOf( year )};
            // Each column again satisfies start ≤ mean ≤ upper bound ≤ end, e.g. 4, 5, 6, 10 for
            // the current year.
            final double starts[][] = new double[][]{
                    {10, 2, 7, 15, 4}};
            final double ends[][] = new double[][]{
                    {20, 13, 23, 18, 10}};
            final double means[][] = new double[][]{
                    {12, 2, 10, 15, 5}};
            final double upperBounds[][] = new double[][]{
                    {18, 11, 20, 18, 6}};

            dataset = new IntervalCategoryTable( series, categories, starts, ends, upperBounds, means );
        } else {

            final String[] series = new String[]{"s1"};
            final String[] categories = new String[]{
                    String.valueOf( year ),
                    String.valueOf( year - 1 ),
                    String.valueOf( year - 2 ),
                    String.valueOf( year - 3 ),
                    String.valueOf( year - 4 )};
            // Both the categories and each value array are reversed, so the current year still has
            // start 4, end 10, mean 5 and upper bound 6, now in column 0.
            final double starts[][] = new double[][]{
                    {4, 15, 7, 2, 10}};
            final double ends[][] = new double[][]{
                    {10, 18, 23, 13, 20}};
            final double means[][] = new double[][]{
                    {5, 15, 10, 2, 12}};
            final double upperBounds[][] = new double[][]{
                    {6, 18, 20, 11, 18}};

            dataset = new IntervalCategoryTable( series, categories, starts, ends, upperBounds, means );
        }

        return dataset;
    }

    /**
     * Inititates a dataset with sin(x) data.
     */
    public static Dataset createXYSinDataset() {
        // One series of sin values at evenly spaced x positions.
        XYSeriesCollection dataset = new XYSeriesCollection();

        final XYSeries s1;
        s1 = new XYSeries( "sin(x)" );

        // The interval width equals the step added to x in the loop, so each point's interval is
        // as wide as the spacing between points and neighbouring intervals meet without gap or
        // overlap.
        dataset.setIntervalWidth( 0.10471975511965977 );

        // x starts at 0 and grows by a fixed step while it stays below 2π; the step is summed in
        // floating point, so the point count follows where the running sum crosses 2π, not an
        // exact division.
        double xValue = 0;
        while( xValue < 2 * Math.PI ) {
            s1.add( xValue, Math.sin( xValue ) );
            xValue += 0.10471975511965977;
        }
        dataset.addSeries( s1 );

        return dataset;
    }

    /**
     * Inititates a dataset with sin(x) and cos(x) data.
     */
    public static Dataset createXYSinCosDataset() {
        // Two series whose points share the same x values, because both are filled in the same
        // loop iteration.
        XYSeriesCollection dataset = new XYSeriesCollection();

        final XYSeries s1;
        s1 = new XYSeries( "sin(x)" );
        final XYSeries s2;
        s2 = new XYSeries( "cos(x)" );

        // As in the sin-only sample, the interval width matches the x step.
        dataset.setIntervalWidth( 0.10471975511965977 );

        double xValue = 0;
        while( xValue < 2 * Math.PI ) {
            s1.add( xValue, Math.sin( xValue ) );
            s2.add( xValue, Math.cos( xValue ) );
            xValue += 0.10471975511965977;
        }
        dataset.addSeries( s1 );
        dataset.addSeries( s2 );

        return dataset;
    }

    /**
     * Inititates a dataset with sin(x).
     */
    public static Dataset createTimeSinDataset() {
        // sin values plotted against consecutive days rather than plain x positions.
        TimeSeriesCollection dataset = new TimeSeriesCollection();

        final TimeSeries s1;
        s1 = new TimeSeries( "sin(x)" );

        double xValue = 0;
        int days = 60;

        // new Day() is today in the default time zone; each iteration moves one day forward, so
        // the series runs from today into the future.
        Day today = new Day();
        while( xValue < 2 * Math.PI ) {
            double yValue = Math.sin( xValue );
            days--;
            // TimeSeries throws an exception when a period is added twice; advancing today in
            // every iteration keeps each period distinct.
            s1.add( today, yValue );
            // next() is declared to return a general time period, so the result is cast back to
            // Day.
            today = (Day)today.next();
            xValue += 0.10471975511965977;
        }
        dataset.addSeries( s1 );

        return dataset;
    }

    /**
     * Inititates a dataset with sin(x) and cos(x).
     */
    public static Dataset createTimeSinCosDataset() {
        // sin and cos against the same consecutive days, one value of each per day.
        TimeSeriesCollection dataset = new TimeSeriesCollection();

        final TimeSeries s1;
        s1 = new TimeSeries( "sin(x)" );

        final TimeSeries s2;
        s2 = new TimeSeries( "cos(x)" );

        double xValue = 0;

        Day today = new Day();
        while( xValue < 2 * Math.PI ) {
            double yValue = Math.sin( xValue );
            double yValue2 = Math.cos( xValue );
            // Both series receive a value for the same day before the day advances, so they cover
            // identical periods.
            s1.add( today, yValue );
            s2.add( today, yValue2 );
            today = (Day)today.next();
            xValue += 0.10471975511965977;
        }
        dataset.addSeries( s1 );
        dataset.addSeries( s2 );

        return dataset;
    }

    /**
     * Inititates a tablexy dataset with sin(x) + 1 and cos(x) + 1.
     */
    public static Dataset createTableSinCosDataset() {
        // A table dataset in which all series share one set of x values.
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();

        final XYSeries s1;
        // The flags turn sorting on and duplicate x values off; DefaultTableXYDataset refuses
        // series that allow duplicate x values, so the second flag must stay false.
        s1 = new XYSeries( "sin(x)+1", true, false );

        final XYSeries s2;
        s2 = new XYSeries( "cos(x)+1", true, false );

        double xValue = 0;
        double yValue1 = 0;
        double yValue2 = 0;
        while( xValue < 2 * Math.PI ) {
            // Adding 1 moves sin and cos from the range -1..1 to 0..2, so no y value is negative;
            // at x = 0 the points are 1 for sin and 2 for cos.
            yValue1 = 1 + Math.sin( xValue );
            yValue2 = 1 + Math.cos( xValue );
            s1.add( xValue, yValue1 );
            s2.add( xValue, yValue2 );
            xValue += 0.10471975511965977;
        }
        dataset.addSeries( s1 );
        dataset.addSeries( s2 );
        // Called after both series are added, so the dataset's shared x values are rebuilt from
        // every series.
        dataset.updateXPoints();

        return dataset;
    }

    /**
     * Inititates a tablexy dataset with sin(x) + 1.
     */
    public static Dataset createTableSinDataset() {
        // Single-series version of the table sample, with the same series flags and the same +1
        // shift.
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();

        final XYSeries s1;
        s1 = new XYSeries( "sin(x)+1", true, false );

        double xValue = 0;
        double yValue1 = 0;
        while( xValue < 2 * Math.PI ) {
            yValue1 = 1 + Math.sin( xValue );
            s1.add( xValue, yValue1 );
            xValue += 0.10471975511965977;
        }
        dataset.addSeries( s1 );
        // Rebuilds the shared x values once the series is in place.
        dataset.updateXPoints();

        return dataset;
    }

    /**
     * Inititates a timetable dataset with sin(x) + 1 and cos(x) + 1.
     */
    public static Dataset createTimeTableSinCosDataset() {
        // A time table dataset keyed by day and series name; the two series are created by the
        // first add call that names them.
        TimeTableXYDataset dataset = new TimeTableXYDataset();

        double xValue = 0;
        double yValue1 = 0;
        double yValue2 = 0;

        // Starts today in the default time zone and moves one day per iteration, recording both
        // series for each day.
        Day today = new Day();
        while( xValue < 2 * Math.PI ) {
            yValue1 = 1 + Math.sin( xValue );
            yValue2 = 1 + Math.cos( xValue );
            // Both values are stored under the same day before it advances, so sin+1 and cos+1
            // have exactly the same days.
            dataset.add( today, yValue1, "sin(x)+1" );
            dataset.add( today, yValue2, "cos(x)+1" );
            today = (Day)today.next();
            xValue += 0.10471975511965977;
        }

        return dataset;
    }

    /**
     * Inititates a timetable dataset with sin(x) + 1.
     */
    public static Dataset createTimeTableSinDataset() {
        // Single-series version of the time table sample.
        TimeTableXYDataset dataset = new TimeTableXYDataset();

        double xValue = 0;
        double yValue1 = 0;

        Day today = new Day();
        // One value per day from today onward, again shifted by 1 so it stays between 0 and 2.
        while( xValue < 2 * Math.PI ) {
            yValue1 = 1 + Math.sin( xValue );
            dataset.add( today, yValue1, "sin(x)+1" );
            today = (Day)today.next();
            xValue += 0.10471975511965977;
        }

        return dataset;
    }

    /**
     * One XY series that follows the curve y = x³ with seeded random scatter, keyed by the current
     * year.
     */
    public static Dataset createNoisyXYDataset() {

        Calendar actTime = Calendar.getInstance();
        actTime.setTime( new Date() );
        final int year = actTime.get( Calendar.YEAR );
        // The series is built in full and only then added to the collection.
        NoisyXYSeriesCollection dataset = new NoisyXYSeriesCollection();
        final XYSeries s1 = new XYSeries( String.valueOf( year ) );
        final long seedVal = new Date().getTime();
        // fixed seed so the sample always looks the same
        final Random rand = new Random( (long)1203952494756.0 );
        // sign starts at -1 and is flipped before its first use, so the first point is pushed
        // below the curve, the second above it, and so on alternately.
        int sign = -1;
        // x runs from 0.15 upward in steps of 0.015 while below 1.0, roughly 57 points; the
        // counter is a double, so rounding in the running sum decides the exact count.
        for( double i = 0.15; i < 1.0; i += 0.015 ) {
            final double exsp = 1;
            // The undisturbed value lies on the cubic curve, e.g. 0.15³ = 0.003375.
            final double yVal = Math.pow( i, 3 );
            final double randomness = rand.nextDouble();
            sign = -1 * sign;
            // The offset is randomness × yVal / 3 with randomness in [0, 1), so each point stays
            // within a third of its curve value; at x = 0.15 the first, lowered point lies above
            // 0.00225 and at most 0.003375.
            s1.add( i, yVal - randomness * yVal / 3 * sign );
        }
        // The series is handed to the collection once all its points exist.
        dataset.addXYSeries( s1 );
        return dataset;
    }
}
