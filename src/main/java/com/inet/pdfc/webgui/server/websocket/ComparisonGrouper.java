package com.inet.pdfc.webgui.server.websocket;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.Comparison;
import com.inet.pdfc.webgui.server.model.ComparisonGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Groups Comparisons by a property (title, date, profile, state) while preserving their relative order.
 */
public class ComparisonGrouper
{

    /**
     * Groups are built from consecutive runs, so the comparisons must already be sorted by the
     * grouping property: newest first for dates, by key otherwise.
     */
    private static final I18nMessages messages = PDFCWebGuiServerPlugin.MSG_SERVER;

    /**
     * Groups comparisons by key.
     *
     * @param comparisons to sort
     * @param grouping The property by which the comparisons are grouped.
     * @param timezone of the users
     * @param locale of the user
     * @return the groups, each with the ids of the comparisons it contains
     */
    public ArrayList<ComparisonGroup> groupComparisons( List<Comparison> comparisons, String grouping, TimeZone timezone, Locale locale )
    {
        List<GroupBucket> groups = new ArrayList<>();
        GroupBucket currentGroup = null;

        if ( "modified".equals( grouping ) || "created".equals( grouping ) )
        {
            List<GroupBucket> dateGroups = new ArrayList<>();
            // Upper bound of the "today" bucket is open, so timestamps later than now still land
            // in today.
            long s7d = Long.MAX_VALUE;
            boolean useModified = "modified".equals( grouping );

            // Day boundaries are midnights in the user's time zone, not the server's.
            final Calendar calendar = new GregorianCalendar( timezone, locale );
            calendar.setTimeInMillis( System.currentTimeMillis() );

            clearTime( calendar );

            // today
            long s6d = calendar.getTimeInMillis();
            dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_today" ), s6d, s7d, useModified ) );

            // yesterday
            long s5d = s6d;
            // Calendar.add rolls across month and year boundaries, so Jan 1 minus one day gives
            // Dec 31.
            calendar.add( Calendar.DAY_OF_YEAR, -1 );
            s6d = calendar.getTimeInMillis();
            dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_yesterday" ), s6d, s5d, useModified ) );

            long upperBound;
            long lowerBound;
            String name;

            // 5 days before 2 days ago
            for ( int i = 0; i < 5; ++i )
            {
                // Five buckets named by weekday cover 2 to 6 days ago. On a Wednesday they are
                // Monday, Sunday, Saturday, Friday and Thursday.
                upperBound = s6d;
                calendar.add( Calendar.DAY_OF_YEAR, -1 );
                s6d = calendar.getTimeInMillis();
                lowerBound = s6d;
                name = calendar.getDisplayName( Calendar.DAY_OF_WEEK, Calendar.LONG_STANDALONE, locale );

                dateGroups.add( new DateBucket( name, lowerBound, upperBound, useModified ) );
            }

            // last week
            upperBound = s6d;
            // After the loop s6d is midnight six days ago, so "last week" covers 7 to 13 days ago.
            calendar.add( Calendar.WEEK_OF_YEAR, -1 );
            lowerBound = calendar.getTimeInMillis();
            dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_lastweek" ), lowerBound, upperBound, useModified ) );

            // this month?
            calendar.setTimeInMillis( System.currentTimeMillis() );

            clearTime( calendar );

            calendar.set( Calendar.DAY_OF_MONTH, 1 );
            // "This month" is only added if the 1st lies before the last-week bound. On the 10th,
            // for example, the 1st is 9 days back and is already covered, so the bucket is
            // skipped.
            if ( calendar.getTimeInMillis() < lowerBound )
            {
                upperBound = lowerBound;
                lowerBound = calendar.getTimeInMillis();
                dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_thismonth" ), lowerBound, upperBound,
                                                useModified ) );
            }

            // last month
            upperBound = lowerBound;
            // The calendar stands on the 1st of this month, so this goes to the 1st of last month.
            // The upper bound is whichever bound was set last.
            calendar.add( Calendar.MONTH, -1 );
            lowerBound = calendar.getTimeInMillis();
            dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_lastmonth" ), lowerBound, upperBound,
                                            useModified ) );

            // this year?
            calendar.setTimeInMillis( System.currentTimeMillis() );
            clearTime( calendar );
            calendar.set( Calendar.DAY_OF_MONTH, 1 );
            calendar.set( Calendar.MONTH, 0 );
            // "This year" is skipped in January and February, where Jan 1 is not earlier than the
            // start of last month.
            if ( calendar.getTimeInMillis() < lowerBound )
            {
                upperBound = lowerBound;
                lowerBound = calendar.getTimeInMillis();
                dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_thisyear" ), lowerBound, upperBound,
                                                useModified ) );
            }

            // last year
            upperBound = lowerBound;
            // From Jan 1 of this year back one year. All older timestamps go to the bucket below,
            // which is open downward.
            calendar.add( Calendar.YEAR, -1 );
            lowerBound = calendar.getTimeInMillis();
            dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_lastyear" ), lowerBound, upperBound,
                                            useModified ) );

            // everything older
            dateGroups.add( new DateBucket( messages.getMsg( "pdfc.sortgroup_lastmodified_older" ), Long.MIN_VALUE, lowerBound,
                                            useModified ) );

            Iterator<GroupBucket> iterator = dateGroups.iterator();
            // dateGroups always has buckets, so next() cannot fail here.
            currentGroup = iterator.next();
            for ( Comparison comparison : comparisons )
            {
                // Buckets are only moved forward and never revisited, which requires the
                // comparisons in descending date order. A bucket is emitted when it is left, and
                // only if it is not empty.
                while ( !currentGroup.matches( comparison ) )
                {
                    if ( currentGroup.comparisons.size() > 0 )
                    {
                        groups.add( currentGroup );
                    }
                    if ( !iterator.hasNext() )
                    {
                        break;
                    }
                    currentGroup = iterator.next();
                }
                // add checks matches again rather than adding unconditionally.
                currentGroup.add( comparison );
            }
            // The last open bucket is never left inside the loop, so it is emitted here.
            if ( currentGroup.comparisons.size() > 0 )
            {
                groups.add( currentGroup );
            }
        }
        else
        {
            for ( Comparison comparison : comparisons )
            {
                // A new bucket starts at every change of key. Equal keys that are not adjacent
                // produce two groups with the same name.
                if ( currentGroup == null || !currentGroup.add( comparison ) )
                {
                    currentGroup = createGroup( comparison, grouping, timezone, locale );
                    groups.add( currentGroup );
                }
            }
        }

        ArrayList<ComparisonGroup> result = new ArrayList<>();
        result.addAll( groups.stream().map( g -> g.toComparisonGroup() ).collect( Collectors.toList() ) );

        return result;
    }

    /**
     * Clears the hours, minutes, seconds and milliseconds of the parameter.
     *
     * @param c the calendar object to be cleared
     */
    private void clearTime( Calendar c )
    {
        c.set( Calendar.HOUR_OF_DAY, 0 );
        c.set( Calendar.MINUTE, 0 );
        c.set( Calendar.SECOND, 0 );
        c.set( Calendar.MILLISECOND, 0 );
    }

    /**
     * @param comparison the first comparisons of the bucket
     * @param grouping The property by which the comparisons are grouped.
     * @return A bucket to group comparisons
     */
    private GroupBucket createGroup( Comparison comparison, String grouping, TimeZone timezone, Locale locale )
    {
        GroupBucket currentGroup;
        // grouping must not be null once there is a comparison: a switch on a null String throws
        // NullPointerException. Unknown values group by title.
        switch ( grouping )
        {
            case "state":
                currentGroup = new StateBucket( comparison );
                break;
            case "configuration":
                currentGroup = new ProfileBucket( comparison );
                break;
            case "size":
            case "differences":
                // One bucket holds all comparisons, because UngroupedBucket matches everything.
                currentGroup = new UngroupedBucket( comparison );
                break;
            default:
                currentGroup = new TitleBucket( comparison );
        }
        return currentGroup;
    }

    /**
     * Container for grouping a list of comparisons by a shared property.
     */
    private static abstract class GroupBucket
    {
        protected String name;

        private ArrayList<GUID> comparisons = new ArrayList<>();

        public GroupBucket( String name )
        {
            this.name = name;
        }

        public GroupBucket( Comparison comparison )
        {
            comparisons.add( comparison.getID() );
            // getKey is called from the superclass constructor before subclass fields are set, so
            // implementations must not depend on subclass state.
            name = getKey( comparison );
        }

        public abstract boolean matches( Comparison comparison );

        public abstract String getKey( Comparison comparison );

        /**
         * @param comparison to add
         * @return true if this comparison was added. If false this {@link GroupBucket} only accepts a different
         *         Comparison.
         */
        public boolean add( Comparison comparison )
        {
            if ( matches( comparison ) )
            {
                comparisons.add( comparison.getID() );
                return true;
            }

            return false;
        }

        public ComparisonGroup toComparisonGroup()
        {
            // The live id list is passed on, not copied.
            return new ComparisonGroup( name, comparisons );
        }

        public String getName()
        {
            return name;
        }
    }

    private static class DateBucket extends GroupBucket
    {
        private long lowerBound;

        private long upperBound;

        private boolean useModified;

        public DateBucket( String name, long lowerBound, long upperBound, boolean useModified )
        {
            super( name );
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
            this.useModified = useModified;
        }

        @Override
        public boolean matches( Comparison comparison )
        {
            long value = getDate( comparison );
            // Half-open range [lower, upper). Adjacent buckets share their bounds, so each instant
            // falls into exactly one bucket.
            return value >= lowerBound && value < upperBound;
        }

        private long getDate( Comparison comparison )
        {
            return useModified ? comparison.getModified() : comparison.getCreated();
        }

        @Override
        public String getKey( Comparison comparison )
        {
            // Date buckets get their name from the constructor, so there is no key.
            return null;
        }

        @Override
        public String toString()
        {
            return name + " : " + lowerBound + " -> " + upperBound;
        }
    }

    /**
     * Container for grouping a list of comparisons by title. All comparisons with the same starting letter of their title are
     * contained in the same bucket.
     */
    private static class TitleBucket extends GroupBucket
    {
        public TitleBucket( Comparison comparison )
        {
            super( comparison );
        }

        @Override
        public String getKey( Comparison comparison )
        {
            String existingPattern = comparison.getTitle().trim();
            // Key is the upper-cased first character of the trimmed title, e.g. "  report" gives
            // "R". Blank titles share the key " ".
            return existingPattern.isEmpty() ? " " : existingPattern.substring( 0, 1 ).toUpperCase();
        }

        /**
         * @param comparison to check
         * @return true if the comparison belongs to this bucket
         */
        @Override
        public boolean matches( Comparison comparison )
        {
            return getName().equals( getKey( comparison ) );
        }
    }

    /**
     * Container for grouping a list of comparisons by profile. All comparisons with the profile are contained in the same
     * bucket.
     */
    private static class ProfileBucket extends GroupBucket
    {
        public ProfileBucket( Comparison comparison )
        {
            super( comparison );
        }

        @Override
        public String getKey( Comparison comparison )
        {
            String profile = comparison.getProfile();
            // Comparisons with no profile or an empty profile name share the key " ".
            return profile != null && !profile.isEmpty() ? profile : " ";
        }

        /**
         * @param comparison to check
         * @return true if the comparison belongs to this bucket
         */
        @Override
        public boolean matches( Comparison comparison )
        {
            return getName().equals( getKey( comparison ) );
        }
    }

    /**
     * Container for grouping a list of comparisons by state. All comparisons with the same state are contained in the same
     * bucket.
     */
    private static class StateBucket extends GroupBucket
    {
        public StateBucket( Comparison comparison )
        {
            super( comparison );
        }

        @Override
        public String getKey( Comparison comparison )
        {
            // The key is the translated state text, so states with identical translations fall
            // into one bucket.
            return messages.getMsg( "pdfc.state." + comparison.getState().name() );
        }

        /**
         * @param comparison to check
         * @return true if the comparison belongs to this bucket
         */
        @Override
        public boolean matches( Comparison comparison )
        {
            return getName().equals( getKey( comparison ) );
        }
    }

    /**
     * Container for a list of comparisons that don't have special grouping.
     */
    private static class UngroupedBucket extends GroupBucket
    {
        public UngroupedBucket( Comparison comparison )
        {
            super( comparison );
        }

        @Override
        public String getKey( Comparison comparison )
        {
            return "";
        }

        /**
         * @param comparison to check
         * @return always true
         */
        @Override
        public boolean matches( Comparison comparison )
        {
            return true;
        }
    }
}
