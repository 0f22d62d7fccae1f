package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.results.ResultModel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that is responsible for calculating {@link Marker}s in the UI based on {@link Modification}s.
 */
@InternalApi
public class MarkerManager {

    /**
     * Holds the markers of the last update; it is replaced, never modified in place, so a list
     * taken from getMarkers keeps its old content after an update.
     */
    private List<Marker> markers = new ArrayList<>();

    private ResultModel model;

    /**
     * Creates a {@link MarkerManager}.
     * 
     * @param model The underlying {@link ResultModel}.
     */
    public MarkerManager( ResultModel model ) {
        this.model = model;
        // An empty model starts with no markers, the same result update would give.
        if( !model.isEmpty() ) {
            update();
        }
    }

    /**
     * @return All current {@link Marker}s.
     */
    public List<Marker> getMarkers() {
        return this.markers;
    }

    /**
     * Combines the given {@link DiffGroup}s into {@link Marker}s.
     */
    public static List<Marker> joinMarkers( List<? extends DiffGroup> diffs, boolean hideInvisible, Settings settings ) {
        List<Marker> marker = new ArrayList<Marker>();

        // An empty input gives an empty, mutable list.
        if( diffs.size() == 0 ) {
            return marker;
        }

        Marker current = null;

        final boolean countAdded = settings.isEnabled( ModificationType.add );
        final boolean countRemoved = settings.isEnabled( ModificationType.remove );

        // combine the modifications into markers
        for( int i = 0; i < diffs.size(); i++ ) {
            DiffGroup diff = diffs.get( i );
            // Null entries and groups whose type is not painted never start or join a marker.
            if( diff == null || !diff.getType().isTypePainted() ) {
                continue;
            }
            // Each side's bounds are copied with getBounds, so the union and clipping below change
            // only the marker's rectangles, never the group's own bounds.
            Rectangle boundsLeft = diff.getBounds( true ) != null ? diff.getBounds( true ).getBounds() : null;
            Rectangle boundsRight = diff.getBounds( false ) != null ? diff.getBounds( false ).getBounds() : null;

            GroupType type = diff.getType();
            if( !diff.isVisible() && hideInvisible ) {
                continue;
            }

            // A disabled add or remove side counts as missing. A missing side overlaps anything,
            // so such a group merges on the side that is still shown.
            if( type == GroupType.AddedOrRemoved ) {
                if( !countAdded ) {
                    // ignore "added" lines if disabled by user
                    boundsRight = null;
                }
                if( !countRemoved ) {
                    // ignore "removed" lines if disabled by user
                    boundsLeft = null;
                }
            }
            if( current == null ) {
                current = new Marker( boundsLeft, boundsRight, type, diff, countAdded, countRemoved );
            } else if( overlapsVertically( boundsLeft, current.boundsLeft ) && overlapsVertically( boundsRight, current.boundsRight ) && (boundsLeft != null || current.boundsRight != null)
                && (current.boundsLeft != null || boundsRight != null) ) {
                // line is on the same line height -> combine with current marker
                if( boundsLeft != null ) {
                    current.boundsLeft = current.boundsLeft != null ? current.boundsLeft.union( boundsLeft ) : boundsLeft;
                }
                if( boundsRight != null ) {
                    current.boundsRight = current.boundsRight != null ? current.boundsRight.union( boundsRight ) : boundsRight;
                }

                // join the changes into one marker
                current.addGroup( diff );

                // A lower ordinal wins, so the merged marker shows the type declared first in
                // GroupType.
                if( type.ordinal() < current.type.ordinal() ) {
                    current.type = type;
                }
            } else {
                marker.add( current );

                // Only when the new type has a higher ordinal is the start of the new marker
                // pushed below the previous one. This changes the new group's rectangle, not the
                // previous marker.
                if( current.type != type && type.ordinal() > current.type.ordinal() ) {
                    // clip the next marker from any overlapping lines from the previous marker
                    clipTop( current, boundsLeft, true );
                    clipTop( current, boundsRight, false );
                }

                current = new Marker( boundsLeft, boundsRight, type, diff, countAdded, countRemoved );
            }
        }

        // Closes the last open marker; current is null only if every group was skipped.
        if( current != null ) {
            marker.add( current );
        }

        // limit markers so it doesn't overlap neighbour elements (the drawTop of the next elements)
        Marker last = null;
        // The second pass cuts each marker's bottom at the top of the following marker on the same
        // side, so markers never overlap once they are drawn.
        for( Marker next : marker ) {
            if( last != null ) {
                limitHeight( last.getBoundsLeft(), next.getBoundsLeft(), next.getType() );
                limitHeight( last.getBoundsRight(), next.getBoundsRight(), next.getType() );
            }
            last = next;
        }

        return marker;
    }

    /**
     * Update {@link MarkerManager#markers}.
     */
    public void update() {
        if( model.isEmpty() ) {
            // reset all markers
            markers = new ArrayList<>();
        } else {
            markers = MarkerManager.joinMarkers( model.getDifferences( true ), true, model.getSettings() );
        }
    }

    /**
     * Moves the top of the current rectangle down to the bottom of the previous marker's rectangle
     * on the same side. For example, previous y=10, height=20 (maxY 30) and current y=25,
     * height=10 give dy=-5, so current becomes y=30, height=5. If the overlap is larger than the
     * height, the height becomes 0. Only rectangles with x == 0 (full-line markers) are changed.
     */
    private static void clipTop( Marker previous, Rectangle current, boolean isFirst ) {
        if( current == null ) {
            return;
        }
        Rectangle previousBounds = isFirst ? previous.boundsLeft : previous.boundsRight;
        if( previousBounds != null && overlapsVertically( previousBounds, current ) ) {
            int dy = current.y - (int) previousBounds.getMaxY();
            if( dy < 0 ) {
                // last change is over this change
                if( current.x == 0 ) {
                    // line marker
                    if( -dy > current.height ) {
                        current.height = 0;
                    } else {
                        current.y -= dy;
                        current.height += dy;
                    }
                }
            }
        }
    }

    /**
     * Tests whether to rectangles have vertical overlap
     * 
     * @param bounds1
     * @param bounds2
     * @return if two rectangles have vertically overlap
     */
    private static boolean overlapsVertically( Rectangle bounds1, Rectangle bounds2 ) {
        // A missing rectangle on one side does not block merging; if both are missing, nothing
        // ties the two groups on that side.
        if( bounds1 == null && bounds2 == null ) {
            // if both are null we can not say they overlap
            return false;
        }
        if( bounds1 == null || bounds2 == null ) {
            // if one is null both overlaps
            return true;
        }

        // Gaps of up to 5 pixels still count as overlap. For example, y=0, height=10 and y=14
        // overlap because 14 <= 0+10+5.
        final int threshold = 5;
        return (bounds1.y >= bounds2.y - threshold && bounds1.y <= bounds2.y + bounds2.height + threshold)
            || (bounds2.y >= bounds1.y - threshold && bounds2.y <= bounds1.y + bounds1.height + threshold);
    }

    private static void limitHeight( Rectangle current, Rectangle next, GroupType nextType ) {
        if( next == null || current == null ) {
            // nothing to clip
            return;
        }

        // An AddedOrRemoved successor limits the height only when it is a full-line marker (x ==
        // 0). The height is never below 1, so the marker stays visible.
        if( current.getMaxY() > next.y && (nextType != GroupType.AddedOrRemoved || next.x == 0) ) {
            // set max height
            current.height = Math.max( 1, next.y - current.y );
        }
    }

    /**
     * Marker is a UI representation of one or more combined modifications and based on the boundaries and their types.
     */
    @InternalApi
    public static class Marker {

        private Rectangle boundsLeft;

        private Rectangle boundsRight;

        private GroupType type;

        private final List<DiffGroup> markedGroups = new ArrayList<>();

        private String defaultTooltip;

        private boolean countAdded;

        private boolean countRemoved;

        private Marker( Rectangle boundsLeft, Rectangle boundsRight, GroupType type, DiffGroup initGroup, boolean countAdded, boolean countRemoved ) {
            this.boundsLeft = boundsLeft;
            this.boundsRight = boundsRight;
            this.type = type;
            this.countAdded = countAdded;
            this.countRemoved = countRemoved;
            this.markedGroups.add( initGroup );
        }

        /* Getter methods */
        /**
         * @return Bounds at the left editor.
         */
        public Rectangle getBoundsLeft() {
            return boundsLeft;
        }

        /**
         * @return Bounds at the right editor.
         */
        public Rectangle getBoundsRight() {
            return boundsRight;
        }

        /**
         * @return The most important type of the merged {@link DiffGroup}s.
         */
        public GroupType getType() {
            return type;
        }

        /**
         * @return <code>true</code> if at least one merged {@link DiffGroup} is visible.
         */
        public boolean isVisible() {
            // Visible if any merged group is visible. With hideInvisible set, every marker built
            // by update contains at least one visible group.
            for( int i = 0; i < markedGroups.size(); i++ ) {
                if( markedGroups.get( i ).isVisible() ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds a {@link DiffGroup} to this {@link Marker}.
         * 
         * @param diffGroup The {@link DiffGroup} to merge.
         */
        private void addGroup( DiffGroup diffGroup ) {
            markedGroups.add( diffGroup );
        }

        /**
         * @return A tooltip text describing contents of this {@link Marker} in human readable mode.
         */
        public String getDefaultTooltip() {
            // The text is built once and cached, so groups added later do not change it. All
            // merging happens in joinMarkers before any caller can read it.
            if( defaultTooltip != null ) {
                return defaultTooltip;
            }
            int addedCount = 0;
            int removedCount = 0;
            int replacedCount = 0;
            int changedCount = 0;
            int metadataChangedCount = 0;
            int validationErrorCount = 0;
            for( DiffGroup differenceGroup : markedGroups ) {
                switch( differenceGroup.getType() ) {
                    case AddedOrRemoved:
                        // Added and removed elements are counted only when the matching setting
                        // was on when the marker was built, the same rule that nulls the bounds.
                        if( countRemoved ) {
                            removedCount += differenceGroup.getRemovedElements().size();
                        }
                        if( countAdded ) {
                            addedCount += differenceGroup.getAddedElements().size();
                        }
                        break;
                    case Replaced:
                        replacedCount += differenceGroup.getDifferencesCount();
                        break;
                    case Modified:
                        changedCount += differenceGroup.getDifferencesCount();
                        break;
                    case MetadataChanged:
                        metadataChangedCount += differenceGroup.getDifferencesCount();
                        break;
                    case ValidationError:
                        validationErrorCount += differenceGroup.getDifferencesCount();
                        break;
                    default:
                        break;
                }
            }

            // Zero counts are skipped and lines are joined with HTML line breaks. If no type has a
            // count, the tooltip is an empty string.
            StringBuilder result = new StringBuilder();
            appendCount( result, "Tooltip.Remove", removedCount );
            appendCount( result, "Tooltip.Add", addedCount );
            appendCount( result, "Tooltip." + GroupType.Replaced, replacedCount );
            appendCount( result, "Tooltip." + GroupType.Modified, changedCount );
            appendCount( result, "Tooltip." + GroupType.MetadataChanged, metadataChangedCount );
            appendCount( result, "Tooltip." + GroupType.ValidationError, validationErrorCount );
            defaultTooltip = result.toString();
            return defaultTooltip;
        }

        private void appendCount( StringBuilder builder, String key, int count ) {
            if( count == 0 ) {
                return;
            }
            if( builder.length() > 0 ) {
                builder.append( "<br>" );
            }
            // The count is passed to Msg.getMsg as a string argument of the message key.
            builder.append( Msg.getMsg( key, Integer.toString( count ) ) );
        }

        /**
         * @return A list of {@link DiffGroup}s that are merged to this {@link Marker} for further investigation.
         */
        public List<DiffGroup> getMarkedGroups() {
            // This returns the live internal list, not a copy.
            return markedGroups;
        }
    }

}
