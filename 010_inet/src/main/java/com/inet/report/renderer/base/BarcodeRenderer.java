package com.inet.report.renderer.base;

import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.InteractiveSorting;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.SortField;

/**
 * Builds the sort key for an interactive sorting element.
 * <p>
 *   The sort key encodes the sort direction of every group and sort field of the report and its
 *   subreports as a string of single-character codes. The group or sort field of the interactive
 *   sorting's field is written with its direction toggled.
 * </p>
 * <p>
 *   Sort key codes:
 * </p>
 * <ul>
 *   <li>{@code 'a'} - sort value 0 (ascending)</li>
 *   <li>{@code 'd'} - sort value 1 (descending)</li>
 *   <li>{@code 'b'} - sort value 16</li>
 *   <li>{@code 'e'} - sort value 17</li>
 *   <li>{@code 'x'} - any other sort value</li>
 * </ul>
 *
 */
public class BarcodeRenderer extends RenderItem<InteractiveSorting>
{
  /**
   * Cached sort key string, built lazily on first access via {@link #buildSortKey(ReportContext)}.
   */
  private transient String cachedSortKey;

  /**
   * Whether the toggled sort direction of the field is descending.
   */
  private transient boolean descending;

  /**
   * Create a new renderer.
   *
   * @param owner the parent cell
   * @param element the element
   */
  BarcodeRenderer( RenderCell owner, InteractiveSorting element )
  {
    super( owner, element );
  }

  /**
   * Build the sort key of the given context.
   *
   * @param reporter the report context
   * @return The sort key, or {@code null} if the interactive sorting has no field.
   * @throws ReportException some error
   */
  public String buildSortKey( ReportContext reporter ) throws ReportException
  {
    // Once built, the key and the descending and alternateOrder flags are never recomputed for
    // this renderer.
    if( cachedSortKey != null )
    {
      return cachedSortKey;
    }
    Field field = getElement().getField();
    // A missing field is not cached, so this check repeats on every call.
    if( field == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // Always start from the main renderer, so the main report and every subreport, including the
    // calling one, contribute to the same key.
    if( !reporter.isMainRenderer() )
    {
      reporter = reporter.getMainRenderer();
    }
    // Codes come from the main report first, then from the subreports in index order; within each
    // report, groups come before sort fields. For example, groups sorted 0 and 1 (the second
    // matching the field) followed by a sort field at 16 give "aab".
    appendSortCodes( reporter, field, sb );
    int subReportCount = reporter.getSubReportCount();
    for( int i = 0; i < subReportCount; i++ )
    {
      appendSortCodes( reporter.getSubRenderer( i ), field, sb );
    }
    return cachedSortKey = sb.toString();
  }

  /**
   * Appends sort codes for all groups and sort fields of a single report context.
   * <p>
   *   For each group and each sort field that belongs to the given field, the sort direction is
   *   toggled and the resulting direction is stored in the flags of this renderer.
   * </p>
   *
   * @param reporter the report context to iterate
   * @param field the field of the interactive sorting
   * @param sb the string builder to receive the sort codes
   * @throws ReportException if a report error occurs while accessing fields
   */
  private void appendSortCodes( ReportContext reporter, Field field, StringBuilder sb ) throws ReportException
  {
    int groupCount = reporter.getGroupCount();
    for( int i = 0; i < groupCount; i++ )
    {
      Group group = reporter.getGroup( i );
      int sort = group.getSort();
      // Matched by identity. Any group sort other than 1 toggles to 1, and groups never produce
      // the codes 'b' or 'e'.
      if( group.getGroupNameField() == field )
      {
        this.descending = sort != 1;
        // toggle the sort direction of the group of this field
        sort = sort != 1 ? 1 : 0;
      }
      switch( sort )
      {
        case 0:
          sb.append( 'a' );
          break;
        case 1:
          sb.append( 'd' );
          break;
        default:
          // undefined or no sort
          sb.append( 'x' );
          break;
      }
    }

    Fields fields = reporter.getFields();
    int sortFieldsCount = fields.getSortFieldsCount();
    for( int i = 0; i < sortFieldsCount; i++ )
    {
      SortField sortField = fields.getSortField( i );
      int sort = sortField.getSort();
      // Matched by identity. alternateOrder is set only here, never for groups, and if several
      // entries match, the last one decides the flags.
      if( sortField == field )
      {
        // Values 0 and 1 swap, as do 16 and 17; any other value becomes 0.
        switch( sort )
        {
          case 0:
            sort = 1;
            alternateOrder = false;
            descending = true;
            break;
          case 1:
            sort = 0;
            alternateOrder = false;
            descending = false;
            break;
          case 16:
            sort = 17;
            alternateOrder = true;
            descending = true;
            break;
          case 17:
            sort = 16;
            alternateOrder = true;
            descending = false;
            break;
          default:
            sort = 0;
            alternateOrder = false;
            descending = true;
            break;
        }
      }
      switch( sort )
      {
        case 0:
          sb.append( 'a' );
          break;
        case 1:
          sb.append( 'd' );
          break;
        case 16:
          sb.append( 'b' );
          break;
        case 17:
          sb.append( 'e' );
          break;
        default:
          // undefined or no sort
          sb.append( 'x' );
          break;
      }
    }
  }

  /**
   * Indicates whether the sort order is ascending.
   *
   * @return {@code true} when sorted ascending, {@code false} when sorted descending
   */
  public boolean isAscending()
  {
    // Meaningful only after buildSortKey has matched a group or sort field; until then this
    // returns true.
    return !descending;
  }

  /**
   * Indicates whether the field uses one of the alternate sort modes (sort values 16 and 17).
   *
   * @return alternate flag
   */
  public boolean isAlternateOrder()
  {
    return this.alternateOrder;
  }

  /**
   * Flag to indicate that the field uses one of the alternate sort modes.
   */
  private transient boolean alternateOrder;
}
