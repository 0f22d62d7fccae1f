package com.inet.report.crosstab;

import com.inet.report.ReportException;
import com.inet.report.ReportRowSource;
import com.inet.report.renderer.crosstab.CrossTabSpanCell;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a tree of headers from a row source and a given axis.
 */
public class CrossTabHeaderTree
{

  /**
   * Which axis is requested?
   */
  public enum Axis {

    /** The rows. */
    Row,
    /** The columns. */
    Column
  }

  private final Axis axis;

  private CrossTabNode root;

  private Set<Map.Entry<CrossTabHeaderValue, CrossTabNode>> cellEntries;

  /**
   * Constructs a new {@link CrossTabHeaderTree}.
   * 
   * @param node The axis to get the correct headers for.
   * @throws IllegalArgumentException Thrown if the provided type is null.
   */
  public CrossTabHeaderTree( Axis node ) throws IllegalArgumentException
  {
    if( node == null )
    {
      throw new IllegalArgumentException( "Parameter 'type' is null" );
    }
    this.axis = node;
  }

  /**
   * Construct the new header tree from the provided rows for the given range of groups.
   * 
   * @param rows The rows needed to get the header values.
   * @param crossTab The crosstab definition for the header information. 
   * @param groupStart the index of the first group.
   * @param groupStop the last group index. Note that the group with this number is <i>excluded</i>.
   * @throws ReportException 
   */
  public void build( ReportRowSource rows, CrossTabSource crossTab, int groupStart, int groupStop )
      throws ReportException
  {
    root = buildTree( rows, crossTab, groupStart, groupStop );
    // Clears the cached entries so that getCellEntries reflects the new tree.
    cellEntries = null;
  }

  private CrossTabNode buildTree( ReportRowSource rows, CrossTabSource crossTab, int groupStart,
                                  int groupStop ) throws ReportException
  {
    CrossTabNode tree = new CrossTabGroupNode();

    // Each row adds one path through the group levels. Rows with the same values share nodes, and
    // the leaf collects their row indices.
    for( int i = 0; i < rows.getRowCount(); i++ )
    {
      rows.getRowSource().setCurrentRow( i );

      CrossTabNode current = tree;
      for( int j = groupStart; j < groupStop; j++ )
      {
        Object oldValue = rows.getValueAt( false, j );
        Comparable newValue;
        if( oldValue instanceof Comparable )
        {
          newValue = (Comparable)oldValue;
        }
        else
        {
          // 14 is the binary value type
          if( oldValue != null && rows.getGroup( j ).getField().getValueType() == 14 )
          {
            byte[] b = (byte[])oldValue;
            // Only the first 100 bytes of longer binary values are used.
            if( b.length > 100 )
            {
              newValue = Arrays.toString( Arrays.copyOf( b, 100 ) );
            }
            else
            {
              newValue = Arrays.toString( b );
            }
          }
          else
          {
            // Other values that are not comparable are keyed by their string form; null stays
            // null.
            newValue = ( null == oldValue ) ? null : oldValue.toString();
          }
        }

        int depth = j - groupStart;
        // Header 0 is not a group level, so both the header and the level index are offset by one.
        CrossTabHeaderValue signature =
            new CrossTabHeaderValue( newValue, false, crossTab.getAxis( axis ).getHeader( depth + 1 ),
                                                 depth + 1 );
        if( !current.getChildren().containsKey( signature ) )
        {
          CrossTabNode next = null;
          // Only the last level gets a leaf node, which is the only kind that collects row
          // indices.
          if( j == groupStop - 1 )
          {
            next = new CrossTabLeafNode();
          }
          else
          {
            next = new CrossTabGroupNode();
          }
          current.getChildren().put( signature, next );
        }
        current = current.getChildren().get( signature );
      }
      // If groupStart equals groupStop, current stays the root group node and no row indices are
      // collected.
      if( current.isLast() )
      {
        ( (CrossTabLeafNode)current ).getRowList().add( Integer.valueOf( i ) );
      }
    }
    return tree;
  }

  /**
   * Lays out the labels and assigns the cell indices.
   * 
   * @param crossTab The crosstab definition used for the layout.
   */
  public void layout( CrossTabSource crossTab )
  {
    // Labels are laid out first, and then cell indices are numbered from 0.
    root.layout( crossTab, 0, axis );
    root.assignCellIndices( 0, 0 );
  }

  /**
   * Adds the totals to the tree.
   */
  public void addTotals()
  {
    root.addTotals();
  }

  /**
   * Get total cell count.
   */
  public int getCellCount()
  {
    return root.getCellCount();
  }

  /**
   * Get the list of top labels for the root of this tree.
   * 
   * @return A list of labels representing the top of the header tree.
   */
  public List<CrossTabSpanCell> getLabels()
  {
    return root.getLabels( null );
  }

  /**
   * Recursively gets all cell entries. The entries are cached, so that consequent calls do not hurt performance.
   * 
   * @return A set of cells in this tree.
   */
  public Set<Map.Entry<CrossTabHeaderValue, CrossTabNode>> getCellEntries()
  {
    if( cellEntries == null )
    {
      // Computed once per build; later calls return the same set.
      cellEntries = root.getEntries();
    }
    return cellEntries;
  }

}
