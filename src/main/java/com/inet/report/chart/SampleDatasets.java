/*
 * Builds fixed sample data for chart previews. Every public static method creates a new JFreeChart
 * dataset, fills it with literal or computed values and returns it, and no state is shared between
 * calls. The dataset kinds are category, pie, XY, XYZ, Gantt, polar, high/low interval, histogram
 * and table XY. Most labels come from the current calendar year in the default time zone, so the
 * keys shift when the year turns. Many methods take an isRevert flag whose branch inserts keys in
 * the opposite order, and in several methods it also swaps which series carries which numbers.
 * Wave datasets sample sin and cos over one period in steps of 2π/60.
 */
package com.inet.report.chart;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import com.inet.report.chart.jfree.data.IntervalCategoryTable;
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
import com.inet.jfree.data.xy.BubbleXYZDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import com.inet.jfree.data.xy.PolarXYDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import com.inet.jfree.data.xy.XYZSeries;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class SampleDatasets {

    // 1 series (s) / 6 categories / can be created reversed
    public static CategoryDataset getCategoryDataset1s6c(boolean isRevert) {
        // The only row key. Each addValue below pairs it with a year string as the column key, so
        // the dataset is one row by six columns.
        String s0 = "Serie 1";

        // The current year is read from the default calendar at each call, so every dataset is
        // built fresh rather than cached.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // If the current year is Y, the columns run from Y - 5 to Y. Two calls made on either side
        // of New Year therefore return datasets with different category keys.
        int currentYear = cal.get(Calendar.YEAR);

        // A fresh dataset is built on every call, so a caller that changes the returned object
        // does not affect the next call.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Insertion order fixes the category order in the dataset, so this is the only difference
        // between the two branches.
        if (!isRevert) {
            // The values run 87, 60, 12, 48, 25, 67 from oldest to newest year. The same six
            // numbers recur in getCategoryDataset2s6c100p9, in the first series of
            // getCategoryDataset2s6c and in getCategoryDataset6s1c, so editing one set alone makes
            // those samples disagree.
            dataset.addValue(87.0, s0, String.valueOf(currentYear - 5));
            dataset.addValue(60.0, s0, String.valueOf(currentYear - 4));
            dataset.addValue(12.0, s0, String.valueOf(currentYear - 3));
            dataset.addValue(48.0, s0, String.valueOf(currentYear - 2));
            dataset.addValue(25.0, s0, String.valueOf(currentYear - 1));
            dataset.addValue(67.0, s0, String.valueOf(currentYear));
        } else {
            // Each year keeps its own value here (the current year is still 67). Only the order in
            // which the columns are created is newest first.
            dataset.addValue(67.0, s0, String.valueOf(currentYear));
            dataset.addValue(25.0, s0, String.valueOf(currentYear - 1));
            dataset.addValue(48.0, s0, String.valueOf(currentYear - 2));
            dataset.addValue(12.0, s0, String.valueOf(currentYear - 3));
            dataset.addValue(60.0, s0, String.valueOf(currentYear - 4));
            dataset.addValue(87.0, s0, String.valueOf(currentYear - 5));
        }

        return dataset;
    }

    // 1 series / 6 categories
    public static CategoryDataset getCategoryDataset2s6c100p9() {
        // It uses the same series key, years and values as the forward branch of
        // getCategoryDataset1s6c, with no reverse option. The six-decimal literals below are the
        // same doubles as 87.0, 60.0 and so on.
        String s0 = "Serie 1";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        dataset.addValue(87.000000, s0, String.valueOf(currentYear - 5));
        dataset.addValue(60.000000, s0, String.valueOf(currentYear - 4));
        dataset.addValue(12.000000, s0, String.valueOf(currentYear - 3));
        dataset.addValue(48.000000, s0, String.valueOf(currentYear - 2));
        dataset.addValue(25.000000, s0, String.valueOf(currentYear - 1));
        dataset.addValue(67.000000, s0, String.valueOf(currentYear));

        return dataset;
    }

    // 2 series / 6 categories / can be created reversed
    public static CategoryDataset getCategoryDataset2s6c(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // Row keys also follow first-insertion order in a DefaultCategoryDataset. The forward
        // branch therefore yields rows Serie 1, Serie 2, and the reversed branch yields Serie 2,
        // Serie 1.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            dataset.addValue(87.0, s0, String.valueOf(currentYear - 5));
            dataset.addValue(60.0, s0, String.valueOf(currentYear - 4));
            dataset.addValue(12.0, s0, String.valueOf(currentYear - 3));
            dataset.addValue(48.0, s0, String.valueOf(currentYear - 2));
            dataset.addValue(25.0, s0, String.valueOf(currentYear - 1));
            dataset.addValue(67.0, s0, String.valueOf(currentYear));

            // The two series cross. Serie 1 is above at currentYear - 4 (60 against 20) and below
            // at currentYear - 3 (12 against 45).
            dataset.addValue(15.0, s1, String.valueOf(currentYear - 5));
            dataset.addValue(20.0, s1, String.valueOf(currentYear - 4));
            dataset.addValue(45.0, s1, String.valueOf(currentYear - 3));
            dataset.addValue(80.0, s1, String.valueOf(currentYear - 2));
            dataset.addValue(25.0, s1, String.valueOf(currentYear - 1));
            dataset.addValue(45.0, s1, String.valueOf(currentYear));
        } else {
            // In the reversed branch every series keeps its own per-year values (Serie 2 is still
            // 45 in the current year). Serie 2 is inserted first and the years run newest first,
            // so both the row order and the column order flip.
            dataset.addValue(45.0, s1, String.valueOf(currentYear));
            dataset.addValue(25.0, s1, String.valueOf(currentYear - 1));
            dataset.addValue(80.0, s1, String.valueOf(currentYear - 2));
            dataset.addValue(45.0, s1, String.valueOf(currentYear - 3));
            dataset.addValue(20.0, s1, String.valueOf(currentYear - 4));
            dataset.addValue(15.0, s1, String.valueOf(currentYear - 5));

            dataset.addValue(67.0, s0, String.valueOf(currentYear));
            dataset.addValue(25.0, s0, String.valueOf(currentYear - 1));
            dataset.addValue(48.0, s0, String.valueOf(currentYear - 2));
            dataset.addValue(12.0, s0, String.valueOf(currentYear - 3));
            dataset.addValue(60.0, s0, String.valueOf(currentYear - 4));
            dataset.addValue(87.0, s0, String.valueOf(currentYear - 5));
        }

        return dataset;
    }

    // 2 series / 6 categories / 100 percent / can be created reversed
    public static CategoryDataset getCategoryDataset2s6c100p(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // The two values of each year always total 150 (39 + 111, 95 + 55, 28 + 122, 59 + 91,
            // 75 + 75, 46 + 104). A 100 % chart therefore splits the oldest year 26 % to 74 %.
            dataset.addValue(39.0, s0, String.valueOf(currentYear - 5));
            dataset.addValue(111.0, s1, String.valueOf(currentYear - 5));

            dataset.addValue(95.0, s0, String.valueOf(currentYear - 4));
            dataset.addValue(55.0, s1, String.valueOf(currentYear - 4));

            dataset.addValue(28.0, s0, String.valueOf(currentYear - 3));
            dataset.addValue(122.0, s1, String.valueOf(currentYear - 3));

            dataset.addValue(59.0, s0, String.valueOf(currentYear - 2));
            dataset.addValue(91.0, s1, String.valueOf(currentYear - 2));

            dataset.addValue(75.0, s0, String.valueOf(currentYear - 1));
            dataset.addValue(75.0, s1, String.valueOf(currentYear - 1));

            dataset.addValue(46.0, s0, String.valueOf(currentYear));
            dataset.addValue(104.0, s1, String.valueOf(currentYear));
        } else {
            // Besides reversing the years, this branch swaps the series. Serie 1 now carries what
            // Serie 2 had (104 for the current year) and the other way round, and each year still
            // totals 150.
            dataset.addValue(104.0, s0, String.valueOf(currentYear));
            dataset.addValue(46.0, s1, String.valueOf(currentYear));

            dataset.addValue(75.0, s0, String.valueOf(currentYear - 1));
            dataset.addValue(75.0, s1, String.valueOf(currentYear - 1));

            dataset.addValue(91.0, s0, String.valueOf(currentYear - 2));
            dataset.addValue(59.0, s1, String.valueOf(currentYear - 2));

            dataset.addValue(122.0, s0, String.valueOf(currentYear - 3));
            dataset.addValue(28.0, s1, String.valueOf(currentYear - 3));

            dataset.addValue(55.0, s0, String.valueOf(currentYear - 4));
            dataset.addValue(95.0, s1, String.valueOf(currentYear - 4));

            dataset.addValue(111.0, s0, String.valueOf(currentYear - 5));
            dataset.addValue(39.0, s1, String.valueOf(currentYear - 5));
        }

        return dataset;
    }

    // 3 series / 3 categories / can be created reversed
    public static CategoryDataset getCategoryDataset3s3c(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // two years ago
        String year2 = String.valueOf(currentYear - 2);

        // past year
        String year1 = String.valueOf(currentYear - 1);

        // current year
        String year = String.valueOf(currentYear);

        // Serie 2 is inserted before Serie 3 and Serie 1, so the row order is Serie 2, Serie 3,
        // Serie 1 in both branches, not numeric order.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // Serie 2 falls from 60 to 30 over the three years while Serie 3 rises from 12 to 65,
            // so the two rows cross in the past year, where both are 30.
            dataset.addValue(60.0, s1, year2);
            dataset.addValue(42.0, s1, year1);
            dataset.addValue(30.0, s1, year);

            dataset.addValue(12.0, s2, year2);
            dataset.addValue(30.0, s2, year1);
            dataset.addValue(65.0, s2, year);

            dataset.addValue(87.0, s0, year2);
            dataset.addValue(52.0, s0, year1);
            dataset.addValue(102.0, s0, year);
        } else {
            // The reversed branch swaps the data of Serie 1 and Serie 2 and inserts the years
            // newest first. Serie 2 gets the former Serie 1 numbers (102, 52, 87 from the current
            // year back), Serie 1 gets the former Serie 2 numbers, and Serie 3 keeps its own.
            dataset.addValue(102.0, s1, year);
            dataset.addValue(52.0, s1, year1);
            dataset.addValue(87.0, s1, year2);

            dataset.addValue(65.0, s2, year);
            dataset.addValue(30.0, s2, year1);
            dataset.addValue(12.0, s2, year2);

            dataset.addValue(30.0, s0, year);
            dataset.addValue(42.0, s0, year1);
            dataset.addValue(60.0, s0, year2);
        }

        return dataset;
    }

    // 3 series / 5 categories / 3D
    public static CategoryDataset get3DCategoryDataset3s3c() {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // Five year labels, from currentYear - 4 to currentYear, used as the columns of all three
        // series.
        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);
        String year1 = String.valueOf(currentYear - 1);
        String year = String.valueOf(currentYear);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Serie 3 is inserted first, so the rows appear as Serie 3, Serie 2, Serie 1. The int
        // literals widen to double through addValue(double, ...), not boxing.
        dataset.addValue(2, s2, year4);
        dataset.addValue(3, s2, year3);
        dataset.addValue(5, s2, year2);
        dataset.addValue(8, s2, year1);
        // Serie 3 grows steadily (2, 3, 5, 8, 12), while Serie 2 dips to 7 in the past year before
        // reaching 13.
        dataset.addValue(12, s2, year);

        dataset.addValue(6, s1, year4);
        dataset.addValue(8, s1, year3);
        dataset.addValue(9, s1, year2);
        dataset.addValue(7, s1, year1);
        dataset.addValue(13, s1, year);

        dataset.addValue(4, s0, year4);
        dataset.addValue(5, s0, year3);
        dataset.addValue(7, s0, year2);
        dataset.addValue(10, s0, year1);
        dataset.addValue(11, s0, year);

        return dataset;
    }

    // 3 series / 3 categories / 100 percent / can be created reversed
    public static CategoryDataset getCategoryDataset3s3c100p(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // two years ago
        String year2 = String.valueOf(currentYear - 2);

        // past year
        String year1 = String.valueOf(currentYear - 1);

        // current year
        String year = String.valueOf(currentYear);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // Each year's three values total 200 (101 + 73 + 26, 78 + 67 + 55, 105 + 30 + 65). The
            // 100 % shares for the oldest year are therefore 50.5 %, 36.5 % and 13 %.
            dataset.addValue(101.0, s0, year2);
            dataset.addValue(73.0, s1, year2);
            dataset.addValue(26.0, s2, year2);

            dataset.addValue(78.0, s0, year1);
            dataset.addValue(67.0, s1, year1);
            dataset.addValue(55.0, s2, year1);

            dataset.addValue(105.0, s0, year);
            dataset.addValue(30.0, s1, year);
            dataset.addValue(65.0, s2, year);
        } else {
            // In the reversed branch Serie 1 and Serie 3 swap their numbers and the years come
            // newest first. Serie 2 keeps its values, and every year still sums to 200.
            dataset.addValue(65.0, s0, year);
            dataset.addValue(30.0, s1, year);
            dataset.addValue(105.0, s2, year);

            dataset.addValue(55.0, s0, year1);
            dataset.addValue(67.0, s1, year1);
            dataset.addValue(78.0, s2, year1);

            dataset.addValue(26.0, s0, year2);
            dataset.addValue(73.0, s1, year2);
            dataset.addValue(101.0, s2, year2);
        }

        return dataset;
    }

    // only 1 value (sum) per year / can be created reversed
    public static CategoryDataset getCategoryDataset6s1c(boolean isRevert) {
        // Here the years are the row keys and this string is the only column key. The dataset
        // therefore has six series with one value each, not one series with six values.
        String s0 = "sum per year";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // The argument order of addValue is value, row key, column key. Swapping the last two
            // would turn this back into one series across six year columns.
            dataset.addValue(87.0, String.valueOf(currentYear - 5), s0);
            dataset.addValue(60.0, String.valueOf(currentYear - 4), s0);
            dataset.addValue(12.0, String.valueOf(currentYear - 3), s0);
            dataset.addValue(48.0, String.valueOf(currentYear - 2), s0);
            dataset.addValue(25.0, String.valueOf(currentYear - 1), s0);
            dataset.addValue(67.0, String.valueOf(currentYear), s0);
        } else {
            // Reversing changes only the series order, so the current year becomes row 0. Each
            // year's value is unchanged.
            dataset.addValue(67.0, String.valueOf(currentYear), s0);
            dataset.addValue(25.0, String.valueOf(currentYear - 1), s0);
            dataset.addValue(48.0, String.valueOf(currentYear - 2), s0);
            dataset.addValue(12.0, String.valueOf(currentYear - 3), s0);
            dataset.addValue(60.0, String.valueOf(currentYear - 4), s0);
            dataset.addValue(87.0, String.valueOf(currentYear - 5), s0);
        }

        return dataset;
    }

    // 2 categories / 6 series
    public static CategoryDataset getCategoryDataset6s2c() {
        String category1 = "category 1";
        String category2 = "category 2";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Years are the row keys again, giving six series across two columns. Category 1 rises
        // from 12 to 67 apart from the dip to 28 two years ago.
        dataset.addValue(12.0, String.valueOf(currentYear - 5), category1);
        dataset.addValue(25.0, String.valueOf(currentYear - 4), category1);
        dataset.addValue(32.0, String.valueOf(currentYear - 3), category1);
        dataset.addValue(28.0, String.valueOf(currentYear - 2), category1);
        dataset.addValue(50.0, String.valueOf(currentYear - 1), category1);
        dataset.addValue(67.0, String.valueOf(currentYear), category1);

        // Category 2 reuses the 87, 60, 12, 48, 25, 67 sequence of the other six-year samples, so
        // each year series shows a different pair of bars.
        dataset.addValue(87.0, String.valueOf(currentYear - 5), category2);
        dataset.addValue(60.0, String.valueOf(currentYear - 4), category2);
        dataset.addValue(12.0, String.valueOf(currentYear - 3), category2);
        dataset.addValue(48.0, String.valueOf(currentYear - 2), category2);
        dataset.addValue(25.0, String.valueOf(currentYear - 1), category2);
        dataset.addValue(67.0, String.valueOf(currentYear), category2);

        return dataset;
    }

    // 2 series / 2 categories with blank names / can be created reversed
    public static CategoryDataset getCategoryDataset2s2c(boolean isRevert) {
        String s0 = " ";
        String s1 = "";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // Years are the row keys, so this is two series over the two column keys s0 and s1. Both
        // columns hold the same pair, 0.52 for the past year and 1.0 for the current year.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            dataset.addValue(0.52, String.valueOf(currentYear - 1), s0);
            dataset.addValue(1.0, String.valueOf(currentYear), s0);

            dataset.addValue(0.52, String.valueOf(currentYear - 1), s1);
            dataset.addValue(1.0, String.valueOf(currentYear), s1);
        } else {
            // In the reversed branch the s1 column and the current year are inserted first, which
            // flips both the column order and the row order. Each cell keeps its value.
            dataset.addValue(1.0, String.valueOf(currentYear), s1);
            dataset.addValue(0.52, String.valueOf(currentYear - 1), s1);

            dataset.addValue(1.0, String.valueOf(currentYear), s0);
            dataset.addValue(0.52, String.valueOf(currentYear - 1), s0);
        }

        return dataset;
    }

    // 3 series / 10 categories / can be created reversed
    public static CategoryDataset getCategoryDataset3s10c(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year9 = String.valueOf(currentYear - 9);
        String year8 = String.valueOf(currentYear - 8);
        String year7 = String.valueOf(currentYear - 7);
        String year6 = String.valueOf(currentYear - 6);
        String year5 = String.valueOf(currentYear - 5);
        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);

        // past year
        String year = String.valueOf(currentYear - 1);
        // current year
        String year0 = String.valueOf(currentYear);

        // The three series are filled one after the other over the same ten columns, oldest year
        // first in the forward branch.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // Serie 1 ends low at 17, Serie 2 climbs to 110 in the past year, and Serie 3 peaks at
            // 105 five years back. This gives three differently shaped lines over the ten years.
            dataset.addValue(87.0, s0, year9);
            dataset.addValue(52.0, s0, year8);
            dataset.addValue(102.0, s0, year7);
            dataset.addValue(34.0, s0, year6);
            dataset.addValue(48.0, s0, year5);
            dataset.addValue(79.0, s0, year4);
            dataset.addValue(99.0, s0, year3);
            dataset.addValue(102.0, s0, year2);
            dataset.addValue(65.0, s0, year);
            dataset.addValue(17.0, s0, year0);

            dataset.addValue(60.0, s1, year9);
            dataset.addValue(42.0, s1, year8);
            dataset.addValue(20.0, s1, year7);
            dataset.addValue(4.0, s1, year6);
            dataset.addValue(8.0, s1, year5);
            dataset.addValue(25.0, s1, year4);
            dataset.addValue(58.0, s1, year3);
            dataset.addValue(90.0, s1, year2);
            dataset.addValue(110.0, s1, year);
            dataset.addValue(100.0, s1, year0);

            dataset.addValue(12.0, s2, year9);
            dataset.addValue(30.0, s2, year8);
            dataset.addValue(65.0, s2, year7);
            dataset.addValue(98.0, s2, year6);
            dataset.addValue(105.0, s2, year5);
            dataset.addValue(60.0, s2, year4);
            dataset.addValue(40.0, s2, year3);
            dataset.addValue(30.0, s2, year2);
            dataset.addValue(20.0, s2, year);
            dataset.addValue(10.0, s2, year0);
        } else {
            // In the reversed branch Serie 1 and Serie 3 exchange their data (Serie 1 now holds 10
            // for the current year, Serie 3 holds 17). Serie 2 keeps its own values, and the years
            // are inserted newest first.
            dataset.addValue(10.0, s0, year0);
            dataset.addValue(20.0, s0, year);
            dataset.addValue(30.0, s0, year2);
            dataset.addValue(40.0, s0, year3);
            dataset.addValue(60.0, s0, year4);
            dataset.addValue(105.0, s0, year5);
            dataset.addValue(98.0, s0, year6);
            dataset.addValue(65.0, s0, year7);
            dataset.addValue(30.0, s0, year8);
            dataset.addValue(12.0, s0, year9);

            dataset.addValue(100.0, s1, year0);
            dataset.addValue(110.0, s1, year);
            dataset.addValue(90.0, s1, year2);
            dataset.addValue(58.0, s1, year3);
            dataset.addValue(25.0, s1, year4);
            dataset.addValue(8.0, s1, year5);
            dataset.addValue(4.0, s1, year6);
            dataset.addValue(20.0, s1, year7);
            dataset.addValue(42.0, s1, year8);
            dataset.addValue(60.0, s1, year9);

            dataset.addValue(17.0, s2, year0);
            dataset.addValue(65.0, s2, year);
            dataset.addValue(102.0, s2, year2);
            dataset.addValue(99.0, s2, year3);
            dataset.addValue(79.0, s2, year4);
            dataset.addValue(48.0, s2, year5);
            dataset.addValue(34.0, s2, year6);
            dataset.addValue(102.0, s2, year7);
            dataset.addValue(52.0, s2, year8);
            dataset.addValue(87.0, s2, year9);
        }
        return dataset;
    }

    // 3 series / 10 categories / 100 percent / can be created reversed
    public static CategoryDataset getCategoryDataset3s10c100p(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year9 = String.valueOf(currentYear - 9);
        String year8 = String.valueOf(currentYear - 8);
        String year7 = String.valueOf(currentYear - 7);
        String year6 = String.valueOf(currentYear - 6);
        String year5 = String.valueOf(currentYear - 5);
        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);

        // past year
        String year = String.valueOf(currentYear - 1);
        // current year
        String year0 = String.valueOf(currentYear);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // Serie 1 repeats the Serie 1 numbers of getCategoryDataset3s10c. Each year's three
            // values add up to 250 (87 + 80 + 83, 17 + 110 + 123, and so on), so the oldest year
            // splits into 34.8 %, 32 % and 33.2 %.
            dataset.addValue(87.0, s0, year9);
            dataset.addValue(52.0, s0, year8);
            dataset.addValue(102.0, s0, year7);
            dataset.addValue(34.0, s0, year6);
            dataset.addValue(48.0, s0, year5);
            dataset.addValue(79.0, s0, year4);
            dataset.addValue(99.0, s0, year3);
            dataset.addValue(102.0, s0, year2);
            dataset.addValue(65.0, s0, year);
            dataset.addValue(17.0, s0, year0);

            dataset.addValue(80.0, s1, year9);
            dataset.addValue(92.0, s1, year8);
            dataset.addValue(50.0, s1, year7);
            dataset.addValue(69.0, s1, year6);
            dataset.addValue(57.0, s1, year5);
            dataset.addValue(55.0, s1, year4);
            dataset.addValue(88.0, s1, year3);
            dataset.addValue(100.0, s1, year2);
            dataset.addValue(120.0, s1, year);
            dataset.addValue(110.0, s1, year0);

            dataset.addValue(83.0, s2, year9);
            dataset.addValue(106.0, s2, year8);
            dataset.addValue(98.0, s2, year7);
            dataset.addValue(147.0, s2, year6);
            dataset.addValue(145.0, s2, year5);
            dataset.addValue(116.0, s2, year4);
            dataset.addValue(63.0, s2, year3);
            dataset.addValue(48.0, s2, year2);
            dataset.addValue(65.0, s2, year);
            dataset.addValue(123.0, s2, year0);
        } else {
            // In the reversed branch Serie 1 and Serie 3 trade their values and the years run
            // newest first. Serie 2 is unchanged, and each year still totals 250.
            dataset.addValue(123.0, s0, year0);
            dataset.addValue(65.0, s0, year);
            dataset.addValue(48.0, s0, year2);
            dataset.addValue(63.0, s0, year3);
            dataset.addValue(116.0, s0, year4);
            dataset.addValue(145.0, s0, year5);
            dataset.addValue(147.0, s0, year6);
            dataset.addValue(98.0, s0, year7);
            dataset.addValue(106.0, s0, year8);
            dataset.addValue(83.0, s0, year9);

            dataset.addValue(110.0, s1, year0);
            dataset.addValue(120.0, s1, year);
            dataset.addValue(100.0, s1, year2);
            dataset.addValue(88.0, s1, year3);
            dataset.addValue(55.0, s1, year4);
            dataset.addValue(57.0, s1, year5);
            dataset.addValue(69.0, s1, year6);
            dataset.addValue(50.0, s1, year7);
            dataset.addValue(92.0, s1, year8);
            dataset.addValue(80.0, s1, year9);

            dataset.addValue(17.0, s2, year0);
            dataset.addValue(65.0, s2, year);
            dataset.addValue(102.0, s2, year2);
            dataset.addValue(99.0, s2, year3);
            dataset.addValue(79.0, s2, year4);
            dataset.addValue(48.0, s2, year5);
            dataset.addValue(34.0, s2, year6);
            dataset.addValue(102.0, s2, year7);
            dataset.addValue(52.0, s2, year8);
            dataset.addValue(87.0, s2, year9);
        }
        return dataset;
    }

    // 3 series / 7 categories / can be created reversed / stacked
    public static CategoryDataset getCategoryDataset3s7cStacked(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year6 = String.valueOf(currentYear - 6);
        String year5 = String.valueOf(currentYear - 5);
        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);
        String year1 = String.valueOf(currentYear - 1);
        String year0 = String.valueOf(currentYear);

        // The year labels go from year6 (six years ago) down to year0 (the current year). The
        // forward branch adds them in that order, so the oldest column comes first.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // From oldest to newest year the three values sum to 112, 124, 129, 112, 123, 134 and
            // 117. The stacked bar heights therefore vary between 112 and 134.
            dataset.addValue(27.0, s0, year6);
            dataset.addValue(12.0, s0, year5);
            dataset.addValue(14.0, s0, year4);
            dataset.addValue(5.0, s0, year3);
            dataset.addValue(8.0, s0, year2);
            dataset.addValue(19.0, s0, year1);
            dataset.addValue(2.0, s0, year0);

            dataset.addValue(35.0, s1, year6);
            dataset.addValue(42.0, s1, year5);
            dataset.addValue(50.0, s1, year4);
            dataset.addValue(30.0, s1, year3);
            dataset.addValue(35.0, s1, year2);
            dataset.addValue(50.0, s1, year1);
            dataset.addValue(55.0, s1, year0);

            dataset.addValue(50.0, s2, year6);
            dataset.addValue(70.0, s2, year5);
            dataset.addValue(65.0, s2, year4);
            dataset.addValue(77.0, s2, year3);
            dataset.addValue(80.0, s2, year2);
            dataset.addValue(65.0, s2, year1);
            dataset.addValue(60.0, s2, year0);
        } else {
            // The reversed branch swaps Serie 1 and Serie 3 (Serie 1 now has 60 in the current
            // year, Serie 3 has 2), keeps Serie 2, and adds the years newest first. The stack
            // total of each year is unchanged.
            dataset.addValue(60.0, s0, year0);

            dataset.addValue(65.0, s0, year1);

            dataset.addValue(80.0, s0, year2);

            dataset.addValue(77.0, s0, year3);

            dataset.addValue(65.0, s0, year4);

            dataset.addValue(70.0, s0, year5);

            dataset.addValue(50.0, s0, year6);

            dataset.addValue(55.0, s1, year0);

            dataset.addValue(50.0, s1, year1);

            dataset.addValue(35.0, s1, year2);

            dataset.addValue(30.0, s1, year3);

            dataset.addValue(50.0, s1, year4);

            dataset.addValue(42.0, s1, year5);

            dataset.addValue(35.0, s1, year6);

            dataset.addValue(2.0, s2, year0);

            dataset.addValue(19.0, s2, year1);

            dataset.addValue(8.0, s2, year2);

            dataset.addValue(5.0, s2, year3);

            dataset.addValue(14.0, s2, year4);

            dataset.addValue(12.0, s2, year5);

            dataset.addValue(27.0, s2, year6);
        }

        return dataset;
    }

    // 3 series / 7 categories / can be created reversed / stacked 100%
    public static CategoryDataset getCategoryDataset3s7cStacked100p(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year6 = String.valueOf(currentYear - 6);
        String year5 = String.valueOf(currentYear - 5);
        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);
        String year1 = String.valueOf(currentYear - 1);
        String year0 = String.valueOf(currentYear);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // Within each year the values rise from Serie 1 to Serie 3, and Serie 3 is 1.0
            // throughout (the oldest year has .54, .67, 1.0). This differs from the other 100 %
            // samples, whose raw values sum to a fixed total.
            dataset.addValue(.54, s0, year6);
            dataset.addValue(.24, s0, year5);
            dataset.addValue(.28, s0, year4);
            dataset.addValue(.10, s0, year3);
            dataset.addValue(.16, s0, year2);
            dataset.addValue(.38, s0, year1);
            dataset.addValue(.04, s0, year0);

            dataset.addValue(.67, s1, year6);
            dataset.addValue(.78, s1, year5);
            dataset.addValue(.90, s1, year4);
            dataset.addValue(.60, s1, year3);
            dataset.addValue(.67, s1, year2);
            dataset.addValue(.90, s1, year1);
            dataset.addValue(.98, s1, year0);

            dataset.addValue(1.0, s2, year6);
            dataset.addValue(1.0, s2, year5);
            dataset.addValue(1.0, s2, year4);
            dataset.addValue(1.0, s2, year3);
            dataset.addValue(1.0, s2, year2);
            dataset.addValue(1.0, s2, year1);
            dataset.addValue(1.0, s2, year0);
        } else {
            // In the reversed branch Serie 1 and Serie 3 swap, so Serie 1 now holds the 1.0 values
            // and the values fall from Serie 1 to Serie 3. The years are inserted newest first.
            dataset.addValue(1.0, s0, year0);

            dataset.addValue(1.0, s0, year1);

            dataset.addValue(1.0, s0, year2);

            dataset.addValue(1.0, s0, year3);

            dataset.addValue(1.0, s0, year4);

            dataset.addValue(1.0, s0, year5);

            dataset.addValue(1.0, s0, year6);

            dataset.addValue(.98, s1, year0);

            dataset.addValue(.90, s1, year1);

            dataset.addValue(.67, s1, year2);

            dataset.addValue(.60, s1, year3);

            dataset.addValue(.90, s1, year4);

            dataset.addValue(.78, s1, year5);

            dataset.addValue(.67, s1, year6);

            dataset.addValue(.04, s2, year0);

            dataset.addValue(.38, s2, year1);

            dataset.addValue(.16, s2, year2);

            dataset.addValue(.10, s2, year3);

            dataset.addValue(.28, s2, year4);

            dataset.addValue(.24, s2, year5);

            dataset.addValue(.54, s2, year6);

        }
        return dataset;
    }

    // 2 series / 7 categories / can be created reversed / stacked
    public static CategoryDataset getCategoryDataset2s7cStacked(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year6 = String.valueOf(currentYear - 6);
        String year5 = String.valueOf(currentYear - 5);
        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);
        String year1 = String.valueOf(currentYear - 1);
        String year0 = String.valueOf(currentYear);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // These are the same numbers as Serie 1 and Serie 2 of getCategoryDataset3s7cStacked,
            // without the third series. The two-part stacks therefore total 62, 54, 64, 35, 43, 69
            // and 57 from oldest to newest.
            dataset.addValue(27.0, s0, year6);
            dataset.addValue(12.0, s0, year5);
            dataset.addValue(14.0, s0, year4);
            dataset.addValue(5.0, s0, year3);
            dataset.addValue(8.0, s0, year2);
            dataset.addValue(19.0, s0, year1);
            dataset.addValue(2.0, s0, year0);

            dataset.addValue(35.0, s1, year6);
            dataset.addValue(42.0, s1, year5);
            dataset.addValue(50.0, s1, year4);
            dataset.addValue(30.0, s1, year3);
            dataset.addValue(35.0, s1, year2);
            dataset.addValue(50.0, s1, year1);
            dataset.addValue(55.0, s1, year0);
        } else {
            // In the reversed branch Serie 1 takes the former Serie 2 values and the other way
            // round, and the years are inserted newest first.
            dataset.addValue(55.0, s0, year0);

            dataset.addValue(50.0, s0, year1);

            dataset.addValue(35.0, s0, year2);

            dataset.addValue(30.0, s0, year3);

            dataset.addValue(50.0, s0, year4);

            dataset.addValue(42.0, s0, year5);

            dataset.addValue(35.0, s0, year6);

            dataset.addValue(2.0, s1, year0);

            dataset.addValue(19.0, s1, year1);

            dataset.addValue(8.0, s1, year2);

            dataset.addValue(5.0, s1, year3);

            dataset.addValue(14.0, s1, year4);

            dataset.addValue(12.0, s1, year5);

            dataset.addValue(27.0, s1, year6);
        }

        return dataset;
    }

    // 2 series / 7 categories / can be created reversed / stacked 100%
    public static CategoryDataset getCategoryDataset2s7cStacked100p(boolean isRevert) {
        String s0 = "Serie 1";
        String s1 = "Serie 2";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year6 = String.valueOf(currentYear - 6);
        String year5 = String.valueOf(currentYear - 5);
        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);
        String year1 = String.valueOf(currentYear - 1);
        String year0 = String.valueOf(currentYear);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        if (!isRevert) {
            // Serie 2 is 1.0 in every year and Serie 1 lies below it, between .24 and .74. Each
            // Serie 1 value is 0.2 above the matching Serie 1 value of
            // getCategoryDataset3s7cStacked100p (.54 becomes .74).
            dataset.addValue(.74, s0, year6);
            dataset.addValue(.44, s0, year5);
            dataset.addValue(.48, s0, year4);
            dataset.addValue(.30, s0, year3);
            dataset.addValue(.36, s0, year2);
            dataset.addValue(.58, s0, year1);
            dataset.addValue(.24, s0, year0);

            dataset.addValue(1.0, s1, year6);
            dataset.addValue(1.0, s1, year5);
            dataset.addValue(1.0, s1, year4);
            dataset.addValue(1.0, s1, year3);
            dataset.addValue(1.0, s1, year2);
            dataset.addValue(1.0, s1, year1);
            dataset.addValue(1.0, s1, year0);
        } else {
            // In the reversed branch Serie 1 becomes the constant 1.0 row and Serie 2 takes the
            // fractions. The years are inserted newest first.
            dataset.addValue(1.0, s0, year0);

            dataset.addValue(1.0, s0, year1);

            dataset.addValue(1.0, s0, year2);

            dataset.addValue(1.0, s0, year3);

            dataset.addValue(1.0, s0, year4);

            dataset.addValue(1.0, s0, year5);

            dataset.addValue(1.0, s0, year6);

            dataset.addValue(.24, s1, year0);

            dataset.addValue(.58, s1, year1);

            dataset.addValue(.36, s1, year2);

            dataset.addValue(.30, s1, year3);

            dataset.addValue(.48, s1, year4);

            dataset.addValue(.44, s1, year5);

            dataset.addValue(.74, s1, year6);
        }

        return dataset;
    }

    // 3 series / 5 categories
    public static CategoryDataset getCategoryDataset3s5c() {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);
        String year1 = String.valueOf(currentYear - 1);
        String year0 = String.valueOf(currentYear);

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Unlike several samples above, Serie 1 is inserted first, so the row order matches the
        // series numbering. Serie 1 reaches 120 in the past year, the largest value in this
        // dataset.
        dataset.addValue(87, s0, year4);
        dataset.addValue(52, s0, year3);
        dataset.addValue(89, s0, year2);
        dataset.addValue(120, s0, year1);
        dataset.addValue(98, s0, year0);

        dataset.addValue(60, s1, year4);
        dataset.addValue(42, s1, year3);
        dataset.addValue(25, s1, year2);
        dataset.addValue(15, s1, year1);
        dataset.addValue(35, s1, year0);

        dataset.addValue(12, s2, year4);
        dataset.addValue(30, s2, year3);
        dataset.addValue(65, s2, year2);
        dataset.addValue(57, s2, year1);
        dataset.addValue(48, s2, year0);

        return dataset;
    }

    // pie dataset / 5 values
    public static PieDataset getPieDataset5s() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String year4 = String.valueOf(currentYear - 4);
        String year3 = String.valueOf(currentYear - 3);
        String year2 = String.valueOf(currentYear - 2);
        String year1 = String.valueOf(currentYear - 1);
        String year0 = String.valueOf(currentYear);

        // DefaultPieDataset keeps keys in insertion order, so the slices are listed oldest year
        // first. setValue replaces the value of an existing key, and the five distinct years give
        // five slices. Their total is 371, so the past year's 110 is about 29.6 % of the pie.
        DefaultPieDataset dataset = new DefaultPieDataset();
        dataset.setValue(year4, 90);
        dataset.setValue(year3, 66);
        dataset.setValue(year2, 50);
        dataset.setValue(year1, 110);
        dataset.setValue(year0, 55);

        return dataset;
    }

    // XY dataset with 3 series
    public static XYDataset getXYDataset3s() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // Row 0 is X and row 1 is Y, each with twenty entries. The three arrays share the same Y
        // row. Their X rows differ by fixed offsets: the current year is the past year plus 100
        // (12 becomes 112), and two years ago is the past year plus 50. The series are therefore
        // shifted copies of one shape.
        double dataPoints2[][] = {
                // current year
                {112, 122, 131, 137, 150, 162, 172, 182, 131, 144, 165, 154, 167, 138, 149, 157, 152, 140, 160, 149},
                {2, 9, 18, 28, 35, 27, 16, 3, 6, 5, 4, 12, 15, 14, 16, 19, 23, 24, 28, 31}};

        double dataPoints1[][] = {
                // past year
                {12, 22, 31, 37, 50, 62, 72, 82, 31, 44, 65, 54, 67, 38, 49, 57, 52, 40, 60, 49},
                {2, 9, 18, 28, 35, 27, 16, 3, 6, 5, 4, 12, 15, 14, 16, 19, 23, 24, 28, 31}};

        double dataPoints3[][] = {
                // two years ago
                {62, 72, 81, 87, 100, 112, 122, 132, 81, 94, 115, 104, 117, 88, 99, 107, 102, 90, 110, 99},
                {2, 9, 18, 28, 35, 27, 16, 3, 6, 5, 4, 12, 15, 14, 16, 19, 23, 24, 28, 31}};

        ScatterXYDataset ds = new ScatterXYDataset();

        // The series are added oldest first. An XYSeries built with only a key sorts its items by
        // X and allows duplicate X values. The points are therefore stored in X order rather than
        // array order, and both 81 entries are kept.
        XYSeries series0 = new XYSeries(String.valueOf(currentYear - 2));
        // The row 0 array holds X and row 1 holds Y. Both rows must have the same length or the
        // loop reads past the end of row 1.
        for (int i = 0; i < dataPoints3[0].length; i++) {
            series0.add(dataPoints3[0][i], dataPoints3[1][i]);
        }
        ds.addSeries(series0);

        XYSeries series1 = new XYSeries(String.valueOf(currentYear - 1));
        for (int i = 0; i < dataPoints1[0].length; i++) {
            series1.add(dataPoints1[0][i], dataPoints1[1][i]);
        }
        ds.addSeries(series1);

        // The current-year series is added last, after the two older ones.
        XYSeries series2 = new XYSeries(String.valueOf(currentYear));
        for (int i = 0; i < dataPoints2[0].length; i++) {
            series2.add(dataPoints2[0][i], dataPoints2[1][i]);
        }
        ds.addSeries(series2);

        return ds;
    }

    // XY dataset with 6 series of 1 point each
    public static XYDataset getXYDataset6s1e() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // Each array is {{x}, {y}}, one X and one Y, so every loop below runs exactly once and
        // each series holds a single point. dataPoints6 gives the current year the point (17, 11).
        double dataPoints6[][] = {
                // current year
                {17.0}, {11.0}};

        double dataPoints5[][] = {
                // past year
                {66.0}, {32.0}};

        double dataPoints4[][] = {
                // two years ago
                {59.0}, {8.0}};

        double dataPoints3[][] = {
                // three years ago
                {25.0}, {22.0}};

        double dataPoints2[][] = {
                // four years ago
                {79.0}, {24.0}};

        double dataPoints1[][] = {
                // five years ago
                {41.0}, {16.0}};
        // The series are added from five years ago to the current year. dataPoints1, labelled
        // currentYear - 5, is therefore added first and dataPoints6 last.
        ScatterXYDataset ds = new ScatterXYDataset();

        XYSeries series1 = new XYSeries(String.valueOf(currentYear - 5));
        for (int i = 0; i < dataPoints1[0].length; i++) {
            series1.add(dataPoints1[0][i], dataPoints1[1][i]);
        }
        ds.addSeries(series1);

        XYSeries series2 = new XYSeries(String.valueOf(currentYear - 4));
        for (int i = 0; i < dataPoints2[0].length; i++) {
            series2.add(dataPoints2[0][i], dataPoints2[1][i]);
        }
        ds.addSeries(series2);

        XYSeries series3 = new XYSeries(String.valueOf(currentYear - 3));
        for (int i = 0; i < dataPoints3[0].length; i++) {
            series3.add(dataPoints3[0][i], dataPoints3[1][i]);
        }
        ds.addSeries(series3);

        XYSeries series4 = new XYSeries(String.valueOf(currentYear - 2));
        for (int i = 0; i < dataPoints4[0].length; i++) {
            series4.add(dataPoints4[0][i], dataPoints4[1][i]);
        }
        ds.addSeries(series4);

        XYSeries series5 = new XYSeries(String.valueOf(currentYear - 1));
        for (int i = 0; i < dataPoints5[0].length; i++) {
            series5.add(dataPoints5[0][i], dataPoints5[1][i]);
        }
        ds.addSeries(series5);

        XYSeries series6 = new XYSeries(String.valueOf(currentYear));
        for (int i = 0; i < dataPoints6[0].length; i++) {
            series6.add(dataPoints6[0][i], dataPoints6[1][i]);
        }
        ds.addSeries(series6);

        return ds;
    }

    // XY dataset with 1 series
    public static XYDataset getXYDataset1s() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // These are the same X and Y rows as the past-year series of getXYDataset3s, here labelled
        // with the current year instead.
        double dataPoints1[][] = {
                // current year
                {12, 22, 31, 37, 50, 62, 72, 82, 31, 44, 65, 54, 67, 38, 49, 57, 52, 40, 60, 49},
                {2, 9, 18, 28, 35, 27, 16, 3, 6, 5, 4, 12, 15, 14, 16, 19, 23, 24, 28, 31}};

        ScatterXYDataset ds = new ScatterXYDataset();

        XYSeries series0 = new XYSeries(String.valueOf(currentYear));
        for (int i = 0; i < dataPoints1[0].length; i++) {
            series0.add(dataPoints1[0][i], dataPoints1[1][i]);
        }
        ds.addSeries(series0);

        return ds;
    }

    // XYZDataset with 5 series
    public static XYZDataset getXYZDataset5s() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // Each array is {{x}, {y}, {z}}, one point per series, and row 2 supplies the third
        // argument of XYZSeries.add. dataPoints5 holds the current year's point (2, 8, 1.8).
        double dataPoints5[][] = {
                {2}, {8}, {1.8}};
        double dataPoints4[][] = {
                {6}, {6}, {1}};
        double dataPoints3[][] = {
                {7}, {2}, {2.5}};
        double dataPoints2[][] = {
                {3}, {3.5}, {3.2}};
        double dataPoints1[][] = {
                {8.5}, {7}, {4}};

        // The series go in oldest first. dataPoints1, the point (8.5, 7, 4), is labelled
        // currentYear - 4 and is added before the others.
        BubbleXYZDataset ds = new BubbleXYZDataset();

        XYZSeries series1 = new XYZSeries(String.valueOf(currentYear - 4));
        for (int i = 0; i < dataPoints1[0].length; i++) {
            series1.add(dataPoints1[0][i], dataPoints1[1][i], dataPoints1[2][i]);
        }
        ds.addSeries(series1);

        XYZSeries series2 = new XYZSeries(String.valueOf(currentYear - 3));
        for (int i = 0; i < dataPoints2[0].length; i++) {
            series2.add(dataPoints2[0][i], dataPoints2[1][i], dataPoints2[2][i]);
        }
        ds.addSeries(series2);

        XYZSeries series3 = new XYZSeries(String.valueOf(currentYear - 2));
        for (int i = 0; i < dataPoints3[0].length; i++) {
            series3.add(dataPoints3[0][i], dataPoints3[1][i], dataPoints3[2][i]);
        }
        ds.addSeries(series3);

        XYZSeries series4 = new XYZSeries(String.valueOf(currentYear - 1));
        for (int i = 0; i < dataPoints4[0].length; i++) {
            series4.add(dataPoints4[0][i], dataPoints4[1][i], dataPoints4[2][i]);
        }
        ds.addSeries(series4);

        XYZSeries series5 = new XYZSeries(String.valueOf(currentYear));
        for (int i = 0; i < dataPoints5[0].length; i++) {
            series5.add(dataPoints5[0][i], dataPoints5[1][i], dataPoints5[2][i]);
        }
        ds.addSeries(series5);

        return ds;
    }

    // GanttChart
    public static GanttCategoryDataset getGanttDataset3s(boolean isRevert) {
        // Each task ends exactly where the next one of the same series begins, so the bars chain
        // without gaps. Task 1 of "Scheduled" runs from 365 to 305 days ago and Task 2 starts at
        // 305.
        long ts = new Date().getTime();
        // The multiplication fits in int (86,400,000), but the result must be a long. Products
        // such as 365 * MILLIS_A_DAY = 31,536,000,000 exceed the int range.
        long MILLIS_A_DAY = 1000 * 60 * 60 * 24;

        // Three series over the same task names. "Actual" has only four tasks, so Task 5 exists
        // only in the other two.
        TaskSeries s1 = new TaskSeries("Scheduled");
        TaskSeries s2 = new TaskSeries("Actual");
        TaskSeries s3 = new TaskSeries("Optimal");

        // ts is the current instant, not midnight, so every task boundary carries the current time
        // of day. Even the shortest offset, 30 * MILLIS_A_DAY = 2,592,000,000, is beyond the int
        // range.
        if (!isRevert) {
            // Scheduled task lengths are 60, 20, 95, 160 and 30 days. Together they cover exactly
            // the 365 days up to ts.
            s1.add(new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                    new Date(ts - 305 * MILLIS_A_DAY))));
            s1.add(new Task("Task 2", new SimpleTimePeriod(new Date(ts - 305 * MILLIS_A_DAY),
                    new Date(ts - 285 * MILLIS_A_DAY))));
            s1.add(new Task("Task 3", new SimpleTimePeriod(new Date(ts - 285 * MILLIS_A_DAY),
                    new Date(ts - 190 * MILLIS_A_DAY))));
            s1.add(new Task("Task 4", new SimpleTimePeriod(new Date(ts - 190 * MILLIS_A_DAY),
                    new Date(ts - 30 * MILLIS_A_DAY))));
            // Scheduled ends at ts itself. Actual also ends now, while Optimal ends 95 days before
            // now.
            s1.add(new Task("Task 5", new SimpleTimePeriod(new Date(ts - 30 * MILLIS_A_DAY), new Date(ts))));

            // Actual chains its own tasks without gaps, lasting 80, 35, 85 and 165 days. From Task
            // 1 on it runs later than Scheduled (Task 1 ends 285 rather than 305 days ago).
            s2.add(new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                    new Date(ts - 285 * MILLIS_A_DAY))));
            s2.add(new Task("Task 2", new SimpleTimePeriod(new Date(ts - 285 * MILLIS_A_DAY),
                    new Date(ts - 250 * MILLIS_A_DAY))));
            s2.add(new Task("Task 3", new SimpleTimePeriod(new Date(ts - 250 * MILLIS_A_DAY),
                    new Date(ts - 165 * MILLIS_A_DAY))));
            s2.add(new Task("Task 4", new SimpleTimePeriod(new Date(ts - 165 * MILLIS_A_DAY), new Date(ts))));

            // Optimal matches Scheduled for Task 1 and then lasts 30, 90, 60 and 30 days. Each
            // later task therefore ends earlier than its Scheduled counterpart.
            s3.add(new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                    new Date(ts - 305 * MILLIS_A_DAY))));
            s3.add(new Task("Task 2", new SimpleTimePeriod(new Date(ts - 305 * MILLIS_A_DAY),
                    new Date(ts - 275 * MILLIS_A_DAY))));
            s3.add(new Task("Task 3", new SimpleTimePeriod(new Date(ts - 275 * MILLIS_A_DAY),
                    new Date(ts - 185 * MILLIS_A_DAY))));
            s3.add(new Task("Task 4", new SimpleTimePeriod(new Date(ts - 185 * MILLIS_A_DAY),
                    new Date(ts - 125 * MILLIS_A_DAY))));
            s3.add(new Task("Task 5", new SimpleTimePeriod(new Date(ts - 125 * MILLIS_A_DAY),
                    new Date(ts - 95 * MILLIS_A_DAY))));
        } else {
            // The reversed branch keeps the same periods but adds the tasks from Task 5 down,
            // which reverses the task order.
            s1.add(new Task("Task 5", new SimpleTimePeriod(new Date(ts - 30 * MILLIS_A_DAY), new Date(ts))));
            s1.add(new Task("Task 4", new SimpleTimePeriod(new Date(ts - 190 * MILLIS_A_DAY),
                    new Date(ts - 30 * MILLIS_A_DAY))));
            s1.add(new Task("Task 3", new SimpleTimePeriod(new Date(ts - 285 * MILLIS_A_DAY),
                    new Date(ts - 190 * MILLIS_A_DAY))));
            s1.add(new Task("Task 2", new SimpleTimePeriod(new Date(ts - 305 * MILLIS_A_DAY),
                    new Date(ts - 285 * MILLIS_A_DAY))));
            s1.add(new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                    new Date(ts - 305 * MILLIS_A_DAY))));

            // Actual has no Task 5, so the reversed Actual list starts at Task 4.
            s2.add(new Task("Task 4", new SimpleTimePeriod(new Date(ts - 165 * MILLIS_A_DAY), new Date(ts))));
            s2.add(new Task("Task 3", new SimpleTimePeriod(new Date(ts - 250 * MILLIS_A_DAY),
                    new Date(ts - 165 * MILLIS_A_DAY))));
            s2.add(new Task("Task 2", new SimpleTimePeriod(new Date(ts - 285 * MILLIS_A_DAY),
                    new Date(ts - 250 * MILLIS_A_DAY))));
            s2.add(new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                    new Date(ts - 285 * MILLIS_A_DAY))));

            s3.add(new Task("Task 5", new SimpleTimePeriod(new Date(ts - 125 * MILLIS_A_DAY),
                    new Date(ts - 95 * MILLIS_A_DAY))));
            s3.add(new Task("Task 4", new SimpleTimePeriod(new Date(ts - 185 * MILLIS_A_DAY),
                    new Date(ts - 125 * MILLIS_A_DAY))));
            s3.add(new Task("Task 3", new SimpleTimePeriod(new Date(ts - 275 * MILLIS_A_DAY),
                    new Date(ts - 185 * MILLIS_A_DAY))));
            s3.add(new Task("Task 2", new SimpleTimePeriod(new Date(ts - 305 * MILLIS_A_DAY),
                    new Date(ts - 275 * MILLIS_A_DAY))));
            s3.add(new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                    new Date(ts - 305 * MILLIS_A_DAY))));
        }

        // The series order here fixes the legend and bar order: Scheduled, Actual, Optimal.
        TaskSeriesCollection collection = new TaskSeriesCollection();

        // Scheduled is added first and holds all five task names, so its order fixes where the
        // tasks first appear. Actual contributes no new task name.
        collection.add(s1);
        collection.add(s2);
        collection.add(s3);

        return collection;
    }

    // GanttChart with percent complete
    public static GanttCategoryDataset getGanttDataset2sPercent() {
        // Same day arithmetic as the Gantt dataset above. The long-typed day length keeps 365 *
        // MILLIS_A_DAY from overflowing.
        long ts = new Date().getTime();
        long MILLIS_A_DAY = 1000 * 60 * 60 * 24;

        // Scheduled uses the same five chained periods as getGanttDataset3s and adds a completion
        // fraction to each task.
        TaskSeries s1 = new TaskSeries("Scheduled");

        Task t1 = new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                new Date(ts - 305 * MILLIS_A_DAY)));
        // Percent complete is given as a fraction: 0.8 means 80 %.
        t1.setPercentComplete(0.8);
        s1.add(t1);

        Task t2 = new Task("Task 2", new SimpleTimePeriod(new Date(ts - 305 * MILLIS_A_DAY),
                new Date(ts - 285 * MILLIS_A_DAY)));
        t2.setPercentComplete(0.2);
        s1.add(t2);

        Task t3 = new Task("Task 3", new SimpleTimePeriod(new Date(ts - 285 * MILLIS_A_DAY),
                new Date(ts - 190 * MILLIS_A_DAY)));
        t3.setPercentComplete(0.5);
        s1.add(t3);

        Task t4 = new Task("Task 4", new SimpleTimePeriod(new Date(ts - 190 * MILLIS_A_DAY),
                new Date(ts - 30 * MILLIS_A_DAY)));
        // The int 1 widens to 1.0, marking Scheduled Task 4 as fully done. The other Scheduled
        // tasks stay between 0.2 and 0.8.
        t4.setPercentComplete(1);
        s1.add(t4);

        Task t5 = new Task("Task 5", new SimpleTimePeriod(new Date(ts - 30 * MILLIS_A_DAY), new Date(ts)));
        t5.setPercentComplete(0.3);
        s1.add(t5);

        TaskSeries s2 = new TaskSeries("Actual");
        // The "Actual" periods overlap with the following tasks (Task 1 ends 285 days ago, Task 2
        // starts 305 days ago), unlike the chained "Scheduled" series.
        Task t1_1 = new Task("Task 1", new SimpleTimePeriod(new Date(ts - 365 * MILLIS_A_DAY),
                new Date(ts - 285 * MILLIS_A_DAY)));
        // Actual Task 1 is complete, and the later Actual tasks drop to 0.8, 0.4 and 0.1.
        // Completion therefore falls from the first Actual task to the last.
        t1_1.setPercentComplete(1);
        s2.add(t1_1);

        Task t1_2 = new Task("Task 2", new SimpleTimePeriod(new Date(ts - 305 * MILLIS_A_DAY),
                new Date(ts - 250 * MILLIS_A_DAY)));
        t1_2.setPercentComplete(0.8);
        s2.add(t1_2);

        Task t1_3 = new Task("Task 3", new SimpleTimePeriod(new Date(ts - 285 * MILLIS_A_DAY),
                new Date(ts - 165 * MILLIS_A_DAY)));
        t1_3.setPercentComplete(0.4);
        s2.add(t1_3);

        // Actual Task 4 starts 190 days ago and runs until now. It overlaps Actual Task 3, which
        // ends 165 days ago.
        Task t1_4 = new Task("Task 4", new SimpleTimePeriod(new Date(ts - 190 * MILLIS_A_DAY), new Date(ts)));
        t1_4.setPercentComplete(0.1);
        s2.add(t1_4);

        // This collection has only two series, Scheduled then Actual, and no Optimal series.
        TaskSeriesCollection collection = new TaskSeriesCollection();
        collection.add(s1);
        collection.add(s2);

        return collection;
    }

    // polar dataset
    public static PolarXYDataset getPolarDataset() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        // Five labels, newest first. Only the first three are also used as series keys.
        String[] categories = {String.valueOf(currentYear), String.valueOf(currentYear - 1),
                String.valueOf(currentYear - 2), String.valueOf(currentYear - 3), String.valueOf(currentYear - 4)};

        // The five angles 72, 144, 216, 288 and 360 divide the circle evenly, one angle per entry
        // in categories.
        PolarXYDataset dataset = new PolarXYDataset(false);

        // Each series gets one value at each of the five angles. series0 peaks at 11 at 360,
        // series1 at 144 and 288 (10 and 11), and series2 at 72 and 216 (11 each).
        XYSeries series0 = new XYSeries(categories[0]);
        series0.add(72, 1.000000);
        series0.add(144, 3.000000);
        series0.add(216, 1.000000);
        series0.add(288, 4.000000);
        series0.add(360, 11.000000);

        XYSeries series1 = new XYSeries(categories[1]);
        series1.add(72, 3.000000);
        series1.add(144, 10.000000);
        series1.add(216, 2.000000);
        series1.add(288, 11.000000);
        series1.add(360, 1.000000);

        XYSeries series2 = new XYSeries(categories[2]);
        series2.add(72, 11.000000);
        series2.add(144, 2.000000);
        series2.add(216, 11.000000);
        series2.add(288, 3.000000);
        series2.add(360, 5.000000);

        // The series are added oldest first, so series index 0 is currentYear - 2 even though
        // categories starts with the current year.
        dataset.addSeries(series2);
        dataset.addSeries(series1);
        dataset.addSeries(series0);

        // The category labels are set after the series, and their order follows the angles 72 to
        // 360.
        dataset.setCategories(categories);

        return dataset;
    }

    // polar dataset, created with the flag set
    public static PolarXYDataset getPolarDataset2() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        String[] categories = {String.valueOf(currentYear), String.valueOf(currentYear - 1),
                String.valueOf(currentYear - 2), String.valueOf(currentYear - 3), String.valueOf(currentYear - 4)};

        // Identical in structure to getPolarDataset apart from the constructor flag and some of
        // the values.
        PolarXYDataset dataset = new PolarXYDataset(true);

        XYSeries series0 = new XYSeries(categories[0]);
        series0.add(72, 1.000000);
        series0.add(144, 3.000000);
        series0.add(216, 1.000000);
        series0.add(288, 4.000000);
        series0.add(360, 11.000000);

        XYSeries series1 = new XYSeries(categories[1]);
        // series1 and series2 differ from getPolarDataset, and their largest values are 6 and 10
        // here instead of 11. series0 is unchanged.
        series1.add(72, 3.000000);
        series1.add(144, 5.000000);
        series1.add(216, 2.000000);
        series1.add(288, 6.000000);
        series1.add(360, 1.000000);

        XYSeries series2 = new XYSeries(categories[2]);
        series2.add(72, 10.000000);
        series2.add(144, 2.000000);
        series2.add(216, 7.000000);
        series2.add(288, 3.000000);
        series2.add(360, 5.000000);

        // The series are added oldest first, as in getPolarDataset.
        dataset.addSeries(series2);
        dataset.addSeries(series1);
        dataset.addSeries(series0);

        dataset.setCategories(categories);

        return dataset;
    }

    // highLowChart
    // 1 key / 10 values / can be created reversed
    public static IntervalCategoryDataset getHighLowDataset2s5c(boolean isRevert) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // If the current year is Y, the forward branch covers Y - 9 to Y and the reversed branch Y
        // to Y - 9, ten keys in both cases.
        int currentYear = cal.get(Calendar.YEAR);

        // Both branches use a single category "s1" with one value per year. The reversed branch
        // lists the years from newest to oldest and mirrors each value array to match.
        IntervalCategoryTable ds = null;
        if (!isRevert) {
            // One category and ten series keys. Each value array holds one row per category and
            // one entry per series, which here is one row of ten numbers.
            String[] categories = {"s1"};

            String[] series = {String.valueOf(currentYear - 9), String.valueOf(currentYear - 8),
                    String.valueOf(currentYear - 7), String.valueOf(currentYear - 6), String.valueOf(currentYear - 5),
                    String.valueOf(currentYear - 4), String.valueOf(currentYear - 3), String.valueOf(currentYear - 2),
                    String.valueOf(currentYear - 1), String.valueOf(currentYear)};

            // At each index the open and close values lie between the highValues and lowValues
            // entries. For example, index 0 has 10 and 20 around open 12 and close 18. Keep this
            // when editing the numbers.
            double[][] highValues = {{10, 2, 7, 15, 4, 5, 7, 10, 12, 7}};

            double[][] lowValues = {{20, 13, 23, 18, 10, 16, 24, 19, 17, 13}};

            double[][] openValues = {{12, 2, 10, 15, 5, 5, 9, 10, 13, 8}};

            double[][] closeValues = {{18, 11, 20, 18, 6, 10, 22, 19, 16, 12}};

            // The close array is passed before the open array. Keep this argument order in step
            // with the constructor when editing.
            ds = new IntervalCategoryTable(categories, series, highValues, lowValues, openValues, closeValues);
        } else {
            String[] categories = {"s1"};
            String[] series = {String.valueOf(currentYear), String.valueOf(currentYear - 1),
                    String.valueOf(currentYear - 2), String.valueOf(currentYear - 3), String.valueOf(currentYear - 4),
                    String.valueOf(currentYear - 5), String.valueOf(currentYear - 6), String.valueOf(currentYear - 7),
                    String.valueOf(currentYear - 8), String.valueOf(currentYear - 9)};

            double[][] highValues = {{7, 12, 10, 7, 5, 4, 15, 7, 2, 10}};

            double[][] lowValues = {{13, 17, 19, 24, 16, 10, 18, 23, 13, 20}};

            double[][] openValues = {{8, 13, 10, 9, 5, 5, 15, 10, 2, 12}};

            double[][] closeValues = {{12, 16, 19, 22, 10, 6, 18, 20, 11, 18}};

            // The same argument order as in the forward branch: close before open.
            ds = new IntervalCategoryTable(categories, series, highValues, lowValues, openValues, closeValues);
        }

        return ds;
    }

    // HighLowDataset with 1 key / 5 values / can be created reversed
    public static IntervalCategoryDataset getHighLowDataset1s5c(boolean isRevert) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        IntervalCategoryTable ds = null;
        if (!isRevert) {
            String[] categories = {"s1"};

            // The five values per array are the first five entries of the ten-year arrays in
            // getHighLowDataset2s5c, relabelled to the years currentYear - 4 to currentYear.
            String[] series = {String.valueOf(currentYear - 4), String.valueOf(currentYear - 3),
                    String.valueOf(currentYear - 2), String.valueOf(currentYear - 1), String.valueOf(currentYear)};

            double[][] highValues = {{10, 2, 7, 15, 4}};

            double[][] lowValues = {{20, 13, 23, 18, 10}};

            double[][] openValues = {{12, 2, 10, 15, 5}};

            double[][] closeValues = {{18, 11, 20, 18, 6}};

            // The close array is passed before the open array, as in the ten-year variant.
            ds = new IntervalCategoryTable(categories, series, highValues, lowValues, openValues, closeValues);
        } else {
            String[] categories = {"s1"};
            String[] series = {String.valueOf(currentYear), String.valueOf(currentYear - 1),
                    String.valueOf(currentYear - 2), String.valueOf(currentYear - 3), String.valueOf(currentYear - 4)};

            // Each array is the forward array read backwards (high 10, 2, 7, 15, 4 becomes 4, 15,
            // 7, 2, 10), matching the newest-first year order.
            double[][] highValues = {{4, 15, 7, 2, 10}};

            double[][] lowValues = {{10, 18, 23, 13, 20}};

            double[][] openValues = {{5, 15, 10, 2, 12}};

            double[][] closeValues = {{6, 18, 20, 11, 18}};

            ds = new IntervalCategoryTable(categories, series, highValues, lowValues, openValues, closeValues);
        }

        return ds;
    }

    // HighLowDataset with 5 keys / 1 value
    public static IntervalCategoryDataset getHighLowDataset5s1c() {
        // Five categories with one series. The numbers match the forward branch of
        // getHighLowDataset1s5c, but they are laid out as one value per category instead of five
        // series.
        String[] categories = {"s1", "s2", "s3", "s4", "s5"};
        String[] series = {"sum of years"};

        // Each inner array holds the single value of one category. The outer length of 5 must
        // match the five entries in categories.
        double[][] highValues = {{10}, {2}, {7}, {15}, {4}};

        double[][] lowValues = {{20}, {13}, {23}, {18}, {10}};

        double[][] openValues = {{12}, {2}, {10}, {15}, {5}};

        double[][] closeValues = {{18}, {11}, {20}, {18}, {6}};
        // The close array is passed before the open array, in the same order as the other high/low
        // datasets.
        IntervalCategoryTable ds = new IntervalCategoryTable(categories, series, highValues, lowValues, openValues,
                closeValues);

        return ds;
    }

    // 7 series / 7 categories
    public static CategoryDataset getCategoryDataset7s7c() {
        // All keys here are fixed strings, so this dataset does not depend on the date, unlike the
        // year-based samples.
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";
        String s3 = "Serie 4";
        String s4 = "Serie 5";
        String s5 = "Serie 6";
        String s6 = "Serie 7";

        String category0 = "Category 1";
        String category1 = "Category 2";
        String category2 = "Category 3";
        String category3 = "Category 4";
        String category4 = "Category 5";
        String category5 = "Category 6";
        String category6 = "Category 7";

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // The data are mirror-symmetric both ways. Serie 1 equals Serie 7, Serie 2 equals Serie 6
        // and Serie 3 equals Serie 5, and each row reads the same from Category 7 back to Category
        // 1. The peak is 100, for Serie 4 in Category 4.
        dataset.addValue(60, s0, category0);
        dataset.addValue(20, s0, category1);
        dataset.addValue(10, s0, category2);
        dataset.addValue(20, s0, category3);
        dataset.addValue(10, s0, category4);
        dataset.addValue(20, s0, category5);
        dataset.addValue(60, s0, category6);

        dataset.addValue(20, s1, category0);
        dataset.addValue(10, s1, category1);
        dataset.addValue(20, s1, category2);
        dataset.addValue(40, s1, category3);
        dataset.addValue(20, s1, category4);
        dataset.addValue(10, s1, category5);
        dataset.addValue(20, s1, category6);

        dataset.addValue(10, s2, category0);
        dataset.addValue(20, s2, category1);
        dataset.addValue(60, s2, category2);
        dataset.addValue(80, s2, category3);
        dataset.addValue(60, s2, category4);
        dataset.addValue(20, s2, category5);
        dataset.addValue(10, s2, category6);

        dataset.addValue(20, s3, category0);
        dataset.addValue(40, s3, category1);
        dataset.addValue(80, s3, category2);
        dataset.addValue(100, s3, category3);
        dataset.addValue(80, s3, category4);
        dataset.addValue(40, s3, category5);
        dataset.addValue(20, s3, category6);

        dataset.addValue(10, s4, category0);
        dataset.addValue(20, s4, category1);
        dataset.addValue(60, s4, category2);
        dataset.addValue(80, s4, category3);
        dataset.addValue(60, s4, category4);
        dataset.addValue(20, s4, category5);
        dataset.addValue(10, s4, category6);

        dataset.addValue(20, s5, category0);
        dataset.addValue(10, s5, category1);
        dataset.addValue(20, s5, category2);
        dataset.addValue(40, s5, category3);
        dataset.addValue(20, s5, category4);
        dataset.addValue(10, s5, category5);
        dataset.addValue(20, s5, category6);

        dataset.addValue(60, s6, category0);
        dataset.addValue(20, s6, category1);
        dataset.addValue(10, s6, category2);
        dataset.addValue(20, s6, category3);
        dataset.addValue(10, s6, category4);
        dataset.addValue(20, s6, category5);
        dataset.addValue(60, s6, category6);

        return dataset;
    }

    // 3 series / 7 categories
    public static CategoryDataset getCategoryDataset3s7c() {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";

        String category0 = "Category 1";
        String category1 = "Category 2";
        String category2 = "Category 3";
        String category3 = "Category 4";
        String category4 = "Category 5";
        String category5 = "Category 6";
        String category6 = "Category 7";

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Serie 1 and Serie 3 are identical and Serie 2 is the higher row. The three rows equal
        // Serie 3 to Serie 5 of getCategoryDataset7s7c.
        dataset.addValue(10, s0, category0);
        dataset.addValue(20, s0, category1);
        dataset.addValue(60, s0, category2);
        dataset.addValue(80, s0, category3);
        dataset.addValue(60, s0, category4);
        dataset.addValue(20, s0, category5);
        dataset.addValue(10, s0, category6);

        dataset.addValue(20, s1, category0);
        dataset.addValue(40, s1, category1);
        dataset.addValue(80, s1, category2);
        dataset.addValue(100, s1, category3);
        dataset.addValue(80, s1, category4);
        dataset.addValue(40, s1, category5);
        dataset.addValue(20, s1, category6);

        dataset.addValue(10, s2, category0);
        dataset.addValue(20, s2, category1);
        dataset.addValue(60, s2, category2);
        dataset.addValue(80, s2, category3);
        dataset.addValue(60, s2, category4);
        dataset.addValue(20, s2, category5);
        dataset.addValue(10, s2, category6);

        return dataset;
    }

    // 7 series / 3 categories
    public static CategoryDataset getCategoryDataset7s3c() {
        String s0 = "Serie 1";
        String s1 = "Serie 2";
        String s2 = "Serie 3";
        String s3 = "Serie 4";
        String s4 = "Serie 5";
        String s5 = "Serie 6";
        String s6 = "Serie 7";

        String category0 = "Category 1";
        String category1 = "Category 2";
        String category2 = "Category 3";

        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Each series reads low, high, low across the three categories. Going from Serie 1 to
        // Serie 4 (80, 100, 80) the series rise, then they fall back symmetrically to Serie 7.
        dataset.addValue(10, s0, category0);
        dataset.addValue(20, s0, category1);
        dataset.addValue(10, s0, category2);

        dataset.addValue(20, s1, category0);
        dataset.addValue(40, s1, category1);
        dataset.addValue(20, s1, category2);

        dataset.addValue(60, s2, category0);
        dataset.addValue(80, s2, category1);
        dataset.addValue(60, s2, category2);

        dataset.addValue(80, s3, category0);
        dataset.addValue(100, s3, category1);
        dataset.addValue(80, s3, category2);

        dataset.addValue(60, s4, category0);
        dataset.addValue(80, s4, category1);
        dataset.addValue(60, s4, category2);

        dataset.addValue(20, s5, category0);
        dataset.addValue(40, s5, category1);
        dataset.addValue(20, s5, category2);

        dataset.addValue(10, s6, category0);
        dataset.addValue(20, s6, category1);
        dataset.addValue(10, s6, category2);

        return dataset;
    }

    // histogram
    public static Dataset getIntervalDatasetBar2s() {
        // No interval width is set on this collection, so the bar widths are left to the
        // collection's defaults. This differs from the sine datasets below.
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries series1 = new XYSeries("Serie 1");
        // Serie 1 covers X from 1 to 20 and peaks at 3.6 at X = 17.
        series1.add(1.0, 0.1);
        series1.add(2.0, 0.1);
        series1.add(3.0, 0.2);
        series1.add(4.0, 0.3);
        series1.add(5.0, 0.5);
        series1.add(6.0, 0.4);
        series1.add(7.0, 0.2);
        series1.add(8.0, 0.3);
        series1.add(9.0, 0.6);
        series1.add(10.0, 0.8);
        series1.add(11.0, 1.1);
        series1.add(12.0, 1.3);
        series1.add(13.0, 1.5);
        series1.add(14.0, 2.0);
        series1.add(15.0, 2.5);
        series1.add(16.0, 2.9);
        series1.add(17.0, 3.6);
        series1.add(18.0, 2.9);
        series1.add(19.0, 2.5);
        series1.add(20.0, 1.7);

        // Serie 2 covers only X from 1 to 10, so from 11 to 20 only Serie 1 has bars.
        XYSeries series2 = new XYSeries("Serie 2");
        series2.add(1.0, 0.1);
        series2.add(2.0, 0.2);
        series2.add(3.0, 0.3);
        series2.add(4.0, 0.4);
        series2.add(5.0, 0.7);
        series2.add(6.0, 0.9);
        series2.add(7.0, 1.2);
        series2.add(8.0, 1.5);
        series2.add(9.0, 1.2);
        series2.add(10.0, 0.9);

        dataset.addSeries(series1);
        dataset.addSeries(series2);

        return dataset;
    }

    // sinus histogram
    public static Dataset getIntervalDatasetSinus() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries series1 = new XYSeries("sin(x)");
        // The interval width equals the loop step (2π/60), so neighbouring histogram bars touch
        // without overlap.
        dataset.setIntervalWidth((2 * Math.PI) / 60);
        // The step is added to x on each pass, so rounding accumulates, and the loop stops at the
        // first x not below 2π. This gives around 60 samples starting with sin(0) = 0. The
        // interval width set above is about 0.1047.
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            series1.add(x, Math.sin(x));
        }
        dataset.addSeries(series1);
        return dataset;
    }

    // sinus/cosinus histogram
    public static Dataset getIntervalDatasetSinusCosinus() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries series1 = new XYSeries("sin(x)");
        XYSeries series2 = new XYSeries("cos(x)");
        // The same width as the step, so both sin and cos bars fill their slots exactly.
        dataset.setIntervalWidth((2 * Math.PI) / 60);
        // Both series receive the same x in one pass, so their items align index by index. sin
        // starts at 0 and cos at 1.
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            series1.add(x, Math.sin(x));
            series2.add(x, Math.cos(x));
        }
        dataset.addSeries(series1);
        dataset.addSeries(series2);
        return dataset;
    }

    // sinus histogram with date axis
    public static Dataset getIntervalDateDatasetSinus() {
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        TimeSeries timeseries = new TimeSeries("sin(x)");
        int nrElementsPerData = 60;
        // Starts at today and advances one day per sample, so about 60 consecutive days map onto
        // one period of sin.
        Day date = new Day();

        // x drives only the Y value, and the X position is the Day. The time axis therefore shows
        // consecutive days while the curve still completes one sine period.
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            double y = Math.sin(x);
            nrElementsPerData--;
            // The sample for x = 0 lands on today, so the series begins today with the value 0.
            timeseries.add(date, y);
            // Every sample gets its own Day. Reusing a period within a TimeSeries is not allowed.
            date = (Day) date.next();
        }

        dataset.addSeries(timeseries);

        return dataset;
    }

    // sinus/cosinus histogram with date axis
    public static Dataset getIntervalDateDatasetSinusCosinus() {
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        TimeSeries timeseries1 = new TimeSeries("sin(x)");
        TimeSeries timeseries2 = new TimeSeries("cos(x)");

        // Both series share the same day for each x, so sin and cos line up on the date axis.
        Day date = new Day();

        // Two separate TimeSeries each receive the current Day once per pass, so neither series
        // ever repeats a period.
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            double y1 = Math.sin(x);
            double y2 = Math.cos(x);
            timeseries1.add(date, y1);
            timeseries2.add(date, y2);
            date = (Day) date.next();
        }

        // sin is added first and becomes the first series of the collection, and cos the second.
        dataset.addSeries(timeseries1);
        dataset.addSeries(timeseries2);

        return dataset;
    }

    // sinus/cosinus
    public static Dataset getTableXYDatasetSinusCosinus() {
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        // Sorted X values with duplicates disallowed, so that all series of the table dataset
        // share one X grid.
        XYSeries series1 = new XYSeries("sin(x)+1", true, false);
        XYSeries series2 = new XYSeries("cos(x)+1", true, false);
        // The step is 1/60 of a full period, giving about 60 samples of sin and cos over [0, 2π).
        // Adding 1 keeps the values non-negative (range 0 to 2), which suits stacked table charts.
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            // Both series receive identical x values in the same pass, so each X point has a value
            // in every series.
            series1.add(x, Math.sin(x) + 1);
            series2.add(x, Math.cos(x) + 1);
        }
        dataset.addSeries(series1);
        dataset.addSeries(series2);
        // Called after both series are added, so the shared X points cover every series.
        dataset.updateXPoints();
        return dataset;
    }

    // sinus
    public static Dataset getTableXYDatasetSinus() {
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        // Sorted X values with duplicates disallowed, as the table dataset expects.
        XYSeries series1 = new XYSeries("sin(x)+1", true, false);
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            // With the added 1, y goes from 0 where x is near 3π/2 to 2 where x is near π/2.
            series1.add(x, Math.sin(x) + 1);
        }
        dataset.addSeries(series1);
        // Called once the series is in place so that the dataset's X points are built from it.
        dataset.updateXPoints();
        return dataset;
    }

    // sinus/cosinus with dates
    public static Dataset getTableDateXYDatasetSinusCosinus() {
        // TimeTableXYDataset keys each value by period and series name, so the string passed to
        // add selects the series. Each name creates its series on first use.
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        // Each day receives one value per series name. Both names are added for the same day
        // before it advances.
        Day date = new Day();
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            double sin = Math.sin(x) + 1;
            double cos = Math.cos(x) + 1;

            // Adding 1 keeps both curves within 0 to 2.
            dataset.add(date, sin, "sin(x)+1");
            dataset.add(date, cos, "cos(x)+1");
            date = (Day) date.next();
        }
        return dataset;
    }

    // sinus with dates
    public static Dataset getTableDateXYDatasetSinus() {
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        // One day per sample, starting today.
        Day date = new Day();
        for (double x = 0; x < 2 * Math.PI; x += (2 * Math.PI) / 60) {
            double sin = Math.sin(x) + 1;
            // A single series name is used, so the dataset holds one series with one value per day
            // from today onward.
            dataset.add(date, sin, "sin(x)+1");
            date = (Day) date.next();
        }
        return dataset;
    }

    /**
     * A single series of noisy cubic values, labelled with the current year.
     */
    public static Dataset getXYLog() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int currentYear = cal.get(Calendar.YEAR);

        ScatterXYDataset ds = new ScatterXYDataset();
        XYSeries series0 = new XYSeries(String.valueOf(currentYear));
        Date date = new Date();
        // The fixed seed makes the scattered points identical on every call, so a chart preview
        // renders the same each time.
        long seed = 1203952494756L;
        Random r = new Random(seed);
        // sign starts at -1 and is flipped before its first use. The first deviation is therefore
        // positive, and because it is subtracted, it pulls the point at x = 0.15 below the cube
        // value.
        int sign = -1;
        // The points are cubic values x^3 for x from 0.15 up to below 1, in steps of 0.015.
        for (double x = 0.15; x < 1; x += 0.015) {
            double max = Math.pow(1, 3);
            // y is the exact cube before noise. The loop yields 57 points, x = 0.15 + k * 0.015
            // for k from 0 to 56, and the last one has 0.99^3, about 0.970.
            double y = Math.pow(x, 3);
            // the random deviation alternates its direction from point to point
            sign = -1 * sign;
            // The deviation is at most a third of y, with alternating sign. At x = 0.15, y =
            // 0.003375, so the point moves by less than 0.001125.
            double value = (r.nextDouble() * y / 3) * sign;
            // Subtracting a deviation smaller than a third of y keeps each point between two
            // thirds and four thirds of its cube, so every point stays positive.
            y = y - value;
            series0.add(x, y);
        }
        // The dataset holds only this one series, labelled with the current year.
        ds.addSeries(series0);
        return ds;
    }
}
