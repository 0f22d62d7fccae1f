/*
 * Computes an Excel column grid for a report export and the column span of each cell.
 * computeLayout walks the report twice. Pass 0 gathers the x borders of sections, elements,
 * subreports and cross tabs into one shared sorted columnPositions list, or into CellBorderSet
 * levels for multi-label details. Cross tab label columns are then aligned to a grid of row
 * positions, and gaps wider than 15000 are split. Pass 1 turns each stored border into a start
 * index and a span in that final list. Nested subreports are laid out recursively with the same
 * list, and the resulting widths and cross tab column indices go back to the writer through
 * setRowState.
 */
package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.CrossTabRenderUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Computes the column grid and the cross tab placement for the {@link XlsExportWriter}.
 */
public class ExcelLayoutBuilder implements Serializable {

	/**
	 * The main writer passed to the constructor; auto fit, addSection and most applyArrayValues
	 * calls go to it even while a nested subreport writer is being laid out.
	 */
	private XlsExportWriter report;

	/**
	 * List of column positions to calculate column width and horizontal position of
	 * the elements.
	 */
	private SortedIntList columnPositions;

	/**
	 * The column widths computed from the column positions.
	 */
	private int[] columnWidths;

	/**
	 * temp variable for the layout process
	 */
	private Hashtable<Section, List<Element>> sectionElements = new Hashtable<Section, List<Element>>();

	/**
	 * Every cross tab element met in pass 0, in layout order; its index t matches the entries of
	 * crossTabRowWidths and crossTabColumns and the per-table arrays in layoutCrossTabs. Stays
	 * null when the report has none.
	 */
	private ObjectList crossTabs;

	/**
	 * One array per cross tab holding the absolute right edges of its row label columns, with -1
	 * for hidden ones. alignCrossTabs shifts them, and resolveColumnIndexes rewrites them in place
	 * to columnPositions indices before the list is dropped.
	 */
	private IntArrayList crossTabRowWidths;

	/*
	 * list of all x positions of the row of all( to display ) cross tab in the
	 * report
	 */
	private SortedIntList rowPositions;

	/*
	 * the index in the columnPositions list of the X rowPositions
	 */
	private int[] rowColumnIndexes;

	/**
	 * the column indices of the cross tabs. The columns are lists of
	 * indices to the columnPositions-list
	 */
	private IntArrayList crossTabColumns;

	/*
	 * the width of the last column in the cross tab
	 */
	private int lastColumnWidth = -1;

	/*
	 * the index in the columnPositions list of the last row position
	 */
	private int lastColumnIndex = -1;

	/**
	 * Twice the horizontal cell margin of the first cross tab, set by captureLastColumnWidth and
	 * added to each row label width in measureRowWidths, so it must be set before those widths are
	 * measured.
	 */
	private int cellMargin;

	/**
	 * Created together with componentEndPositions by setupMultiLabel and shared with the writers;
	 * while both are null, getComponentPosition returns null and layoutComponent uses the plain
	 * column borders instead.
	 */
	private Hashtable<ReportComponent, XlsExportWriter.CellBorderSet> componentStartPositions;

	private Hashtable<ReportComponent, XlsExportWriter.CellBorderSet> componentEndPositions;

	/**
	 * Elements to drop from the current section, collected in pass 0 and removed by removeDeferred
	 * after the section's element loop.
	 */
	private java.util.List<Element> pendingRemovals = null;

	private ObjectList deferredElements = new ObjectList();

	/**
	 * Maps each nested subreport writer to the section holding its Subreport element, so elements
	 * inside a subreport can register that outer section through addSection.
	 */
	Map<XlsExportWriter, Section> subreportSections = new HashMap<XlsExportWriter, Section>();

	/**
	 * Every one of the 256 column width slots starts at -1, and buildColumnWidths fills only as
	 * many as there are gaps between positions. The same columnPositions instance goes to the
	 * writer, and nested subreports that are not on demand get it too, so all of them add
	 * boundaries to one grid.
	 */
	ExcelLayoutBuilder( XlsExportWriter report ) {
		this.report = report;
		columnWidths = new int[256];
		for( int wc = 0; wc < 256; wc++ ) {
			columnWidths[wc] = -1;
		}
		columnPositions = new SortedIntList();
		report.setRowSpanInfo( columnPositions);
	}

	/**
	 * The order matters: pass 0 gathers borders, then the boundary at 0, cross tab alignment and
	 * gap splitting change columnPositions, and only after that can pass 1 turn border values into
	 * indices. Widths are built last from the final list.
	 */
	void computeLayout() throws ReportException {
		layoutReport( report, 0, 0, 0, -1, null, -1);
		trimTrailingColumn();
		layoutCrossTabs();
		layoutReport( report, 0, 0, 1, -1, null, -1);
		buildColumnWidths();
		report.setRowState( columnWidths, crossTabColumns, lastColumnWidth, lastColumnIndex);
	}

	/**
	 * Lays out areas top to bottom: report header, page header, each group header in order,
	 * detail, group footers from the innermost outwards, report footer and page footer. Groups
	 * without a field are skipped, and the y value is threaded through layoutArea and returned.
	 */
	private int layoutReport( XlsExportWriter report, int offsetX, int offsetY, int pass, int availableWidth,
			XlsExportWriter.CellBorderSet horizontalPositions, int forcedComponentWidth ) {
		int y = offsetY;
		if( report.reportHeaderArea != null ) {
			y = layoutArea( report.reportHeaderArea, offsetX, y, pass, availableWidth, horizontalPositions,
					forcedComponentWidth );
		}

		if( report.pageHeaderArea != null ) {
			y = layoutArea( report.pageHeaderArea, offsetX, y, pass, availableWidth, horizontalPositions,
					forcedComponentWidth );
		}

		for( int g = 0; g < report.getGroupsArray().length; g++ ) {
			Group group = report.getGroupsArray()[g];
			if( group.getField() == null || group.header == null ) {
				continue;
			}
			y = layoutArea( group.header, offsetX, y, pass, availableWidth, horizontalPositions, forcedComponentWidth );
		}

		y = layoutArea( report.detailArea, offsetX, y, pass, availableWidth, horizontalPositions, forcedComponentWidth );

		int lastGroup = report.getGroupsArray().length;
		// With three groups that all have footers, g=2 lays out footer 2, g=1 footer 1 and g=0
		// footer 0. If group 1 has none, g=1 is skipped without changing lastGroup, so at g=0 the
		// inner loop covers groups 1 and 0, skips 1 again, and each footer is laid out once.
		for( int g = report.getGroupsArray().length - 1; g >= 0; g-- ) {
			Group group = report.getGroupsArray()[g];
			if( group.getField() == null || group.footer == null ) {
				continue;
			}
			// write the group footer : firstly we write the footers of the lower
			// groups
			for( int l = lastGroup - 1; l >= g; l-- ) {
				Group group2 = report.getGroupsArray()[l];
				if( group2.getField() == null || group2.footer == null ) {
					continue;
				}
				y = layoutArea( group2.footer, offsetX, y, pass, availableWidth, horizontalPositions, forcedComponentWidth );
			}
			lastGroup = g; // set the last group to the new level
		}

		if( report.reportFooterArea != null ) {
			y = layoutArea( report.reportFooterArea, offsetX, y, pass, availableWidth, horizontalPositions, forcedComponentWidth );
		}

		if( report.pageFooterArea != null ) {
			y = layoutArea( report.pageFooterArea, offsetX, y, pass, availableWidth, horizontalPositions, forcedComponentWidth );
		}
		return y;
	}

	/**
	 * Schreibt ein Group Report Abschnitt in eine Seite.
	 * 
	 * @param area
	 *            Reportabschnitt
	 * @param offsetX
	 *            X-Versatz
	 * @param offsetY
	 *            Y-Versatz
	 * @return Y-Versatz des naechsten Abschnitts
	 */
	private int layoutArea( Area area, int offsetX, int offsetY, int pass, int availableWidth,
			XlsExportWriter.CellBorderSet horizontalPositions, int forcedComponentWidth ) {
		// An area counts as suppressed only when its flag is set and no formula can change it at
		// run time; the drill-down engine looks at the drill-down flag instead. A suppressed area
		// adds no borders at all.
		boolean suppressed;
		if( report.getEngine().isDrillDownEngine() ) {
			suppressed = area.isSuppressOnDrillDown() && area.getSuppressOnDrillDownFormula() == null;
		} else {
			suppressed = area.isSuppress() && area.getSuppressFormula() == null;
		}
		if( !suppressed ) {
			for( int i = 0; i < area.sections.length; i++ ) {
				offsetY += layoutSection( area.sections[i], offsetX, offsetY, pass, availableWidth, horizontalPositions,
						forcedComponentWidth );
			}
		}
		return offsetY;
	}

	/**
	 * Linear search of the main writer's subreports by id. On a hit, the nested writer takes the
	 * main writer's top margin and its parent section is recorded in subreportSections. On a miss,
	 * an error is logged and null is returned, which makes the caller skip the element.
	 */
	private XlsExportWriter findSubreport( Subreport subreport ) {
		XlsExportWriter nestedReport = null;

		for( int r = 0; r < report.subReports.size(); r++ ) {
			XlsExportWriter candidate = (XlsExportWriter)report.subReports.get( r );
			if( candidate.id == subreport.subreportId ) {
				nestedReport = candidate;
				if( subreport.isOnDemand() ) {
					nestedReport.setOnDemand( true );
				}
				break;
			}
		}
		if( nestedReport == null ) {
			BaseUtils.error( "xls export: subreport not found" );
		} else {
			nestedReport.setTopMargin( report.getTopMargin() );
			Section section = subreport.parentSection;
			subreportSections.put( nestedReport, section );
		}
		return nestedReport;
	}

	private void deferRemoval( Element element ) {
		if( pendingRemovals == null ) {
			pendingRemovals = new ArrayList<Element>();
		}
		pendingRemovals.add( element );
	}

	/**
	 * Only elements that the given section still contains are removed; a failing removal is logged
	 * as a warning and does not stop the others. The list is emptied afterwards either way.
	 */
	private void removeDeferred( Section section ) {
		if( pendingRemovals != null ) {
			for( int i = 0; i < pendingRemovals.size(); i++ ) {
				Element e = pendingRemovals.get( i );
				try {
					if( section.contains( e ) ) {
						section.remove( e );
					}
				} catch( Throwable ex ) {
					BaseUtils.warning( ex );
				}
			}
			pendingRemovals.clear();
		}
	}

	/**
	 * Schreibt einen Abschnitt in eine Seite.
	 * 
	 * @param section
	 *            Abschnitt
	 * @param offsetX
	 *            X-Versatz
	 * @param offsetY
	 *            Y-Versatz
	 * @return Y-Versatz des naechsten Abschnitts
	 */
	private int layoutSection( Section section, int offsetX, int offsetY, int pass, int availableWidth,
			XlsExportWriter.CellBorderSet horizontalPositions, int forcedComponentWidth ) {
		// In pass 0 this records each element's start and end x in columnPositions, or in
		// horizontalPositions for multi-label details. In pass 1 it converts those records into
		// column indices and spans through layoutComponent.
		boolean suppressed;
		if( report.getEngine().isDrillDownEngine() ) {
			suppressed = section.isSuppressOnDrillDown() && section.getSuppressOnDrillDownFormula() == null;
		} else {
			suppressed = section.isSuppress() && section.getSuppressFormula() == null;
		}
		int sectionHeight = 0;
		int rightMostPosition = -1;
		boolean calculateHorizontalPositions = false;
		XlsExportWriter xlsSection = (XlsExportWriter)section.renderer;

		if( pass == 0 ) {

			// The sorted and filtered list is kept per section and put back with setElements at
			// the end of pass 1.
			List list = section.sortAndFilterSectionElements( 80, true, true );
			if( list != null ) {
				sectionElements.put( section, list );
			}
			if( xlsSection.isDetailSection( section ) ) {
				// For a nested detail section, the top margin is narrowed to the width available
				// inside the parent.
				if( availableWidth > 0 ) {
					if( xlsSection.id != 0 ) {
						xlsSection.setTopMargin( Math.min( availableWidth, xlsSection.getTopMargin() ) );
					}
				}
				rightMostPosition = xlsSection.getReportProperties().columnWidth;
				if( xlsSection.getReportProperties().multiLabel ) {
					setupMultiLabel( xlsSection );
					// One x position per label across: with offsetX 0, a topOffset of 3200 and a
					// leftOffset of 3 this gives 0, 3200 and 6400, added as one level of
					// horizontalPositions.
					int[] x = new int[xlsSection.getLeftOffset()];
					for( int i = 0; i < x.length; i++ ) {
						x[i] = offsetX + xlsSection.getTopOffset() * i;
					}
					if( horizontalPositions == null ) {
						horizontalPositions = new XlsExportWriter.CellBorderSet( 0 );
					}
					horizontalPositions.addLevel( x, false);
				}
			}
			// Picks the right limit: the detail column width, clipped to a positive
			// availableWidth; otherwise availableWidth; and the section width when both are -1.
			// Example: columnWidth 5000 in a subreport with availableWidth 4000 gives 4000.
			if( rightMostPosition <= 0 || ( ( availableWidth > 0 ) && ( rightMostPosition > availableWidth ) ) ) {
				rightMostPosition = availableWidth;
			}
			if( rightMostPosition == -1 ) {
				rightMostPosition = section.width;
			}

			calculateHorizontalPositions = horizontalPositions != null;
			// A visible section background becomes a cell spanning from offsetX to the forced
			// subreport width or to the right limit.
			if( !suppressed && hasVisibleBackground( section ) ) {
				section.customData = new CrossTabFormat();
				int xEnd = forcedComponentWidth == -1 ? rightMostPosition : forcedComponentWidth;
				if( calculateHorizontalPositions ) {
					report.applyArrayValues( section, offsetX, true, horizontalPositions, rightMostPosition );
					report.applyArrayValues( section, offsetX + xEnd, false, horizontalPositions, rightMostPosition );
				} else {
					getCustomData( section ).setBorderTop( columnPositions.insertWithTolerance( offsetX, 160 ) );
					getCustomData( section ).setBorderRight( columnPositions.insertWithTolerance( offsetX + xEnd, 160 ) );
				}
			}
		} else {
			// Cleared per section and then refilled with each element handled in pass 1.
			deferredElements.setSize( 0 );
			if( !suppressed && hasVisibleBackground( section ) ) {
				layoutComponent( section );
			}
		}
		int y = -1;
		Element myPreviousElement = null;
		boolean dirtyRect = true;
		boolean rectOut = false;
		int myPreviousLeftEdge = 0;
		boolean myPreviousEndedAtLine = false;
		Element[] elements = section.getElements();
		int n = elements.length;
		// skip suppressed elements at the end only
		while( n > 0 && elements[n - 1].suppress && elements[n - 1].getSuppressFormula() == null ) {
			n--;
		}
		// A suppressed section still contributes elements of type 37 or 38 that are not suppressed
		// and end in another section; if there are none, it adds nothing and returns 0.
		if( suppressed ) {
			// keep only lines and boxes which end in another section
			ObjectList visibleElements = new ObjectList();
			for( int i = 0; i < elements.length; i++ ) {
				Element e = elements[i];
				if( e.suppress && e.getSuppressFormula() == null ) {
					continue;
				}
				switch( e.type ) {
					case 37:
					case 38:
						if( ( (AbstractLineElement)e ).getEndSection() != section ) {
							visibleElements.addElement( e );
						}
						break;
				}
			}
			if( visibleElements.size() <= 0 ) {
				return 0;
			}
			n = visibleElements.size();
			elements = new Element[n];
			for( int idx = 0; idx < n; idx++ ) {
				elements[idx] = (Element)visibleElements.elementAt( idx );
			}
		}
		int alignment = 2;
		for( int e = 0; e < n; e++ ) {
			boolean isLine = false;
			boolean isStrokedLine = false;
			Element element = elements[e];
			if( element.suppress && element.getSuppressFormula() == null ) {
				if( e == n - 1 ) {
					BaseUtils.error( "the last element in the section list is suppressed" );
				}
				continue;
			}
			// Each element gets fresh layout data in pass 0, and pass 1 reads what pass 0 stored
			// there.
			if( pass == 0 ) {
				element.customData = new CrossTabFormat();
			}
			switch( element.type ) {

				case 35:
					if( pass == 0 ) {
						Text text = (Text)element;
						if( text.paragraphs != null && text.paragraphs.length != 0 ) {
							alignment = text.paragraphs[0].horAlign;
						}
						if( alignment == 0 ) {
							// the default alignment is treated as left alignment
							alignment = 1;
						}
					}
					break;
				case 36:
					if( pass == 0 ) {
						alignment = element.horAlign;
						if( isNumericField( (FieldElement)element ) ) {
							// numbers without alignment are aligned to the right
							if( element.horAlign == 0 ) {
								element.horAlign = 3;
							}
						} else if( element.horAlign == 0 || report.isSingleCellMode() ) {
							element.horAlign = 1;
						}
					}
					break;
				case 37:
				case 38:
					if( pass == 0 ) {
						// Lines and boxes get their width and height from their end point: x 100
						// and x2 1100 give width 1000.
						element.width = ( (AbstractLineElement)element ).getX2() - element.xPosition;
						element.height = ( (AbstractLineElement)element ).getY2() - element.y;
					}
					// Only type 37 counts as stroked, which later lets a zero-width one end on its
					// own start border.
					isStrokedLine = element.type == 37;
					isLine = true;
					break;
				case 39: {
					Subreport subreport = (Subreport)element;
					XlsExportWriter nestedReport = findSubreport( subreport );
					if( nestedReport != null ) {
						if( pass == 0 ) {
							// On-demand subreports do not get the shared grid and are not laid out
							// recursively below; they only get a cell for their own rectangle.
							if( !nestedReport.isOnDemand() ) {
								nestedReport.setRowSpanInfo(columnPositions);
							}
							nestedReport.setOffsetX( subreport.xPosition );
							if( hasSubreportBackground( subreport ) || nestedReport.isOnDemand() ) {
								int xPos = subreport.xPosition;
								if( calculateHorizontalPositions ) {
									report.applyArrayValues( subreport, xPos, true, horizontalPositions, rightMostPosition );
									report.applyArrayValues( subreport, xPos + subreport.getWidth(), false, horizontalPositions,
											rightMostPosition );
								} else {
									getCustomData( subreport ).setBorderTop( columnPositions.insertWithTolerance( xPos, 160 ) );
									getCustomData( subreport ).setBorderRight( columnPositions.insertWithTolerance( xPos + subreport.getWidth(), 160 ) );
								}
							}
						} else {
							if( hasSubreportBackground( subreport ) || nestedReport.isOnDemand() ) {
								layoutComponent( subreport );
							}
						}
						// hasSubreportLayout is set only when the nested report has a column width
						// and multi-label wrapping, and wrapping is switched off first when
						// multiLabel is not set.
						if( !nestedReport.getReportProperties().multiLabel ) {
							nestedReport.getReportProperties().multiLabelWrap = false;
						}
						nestedReport.hasSubreportLayout = ( nestedReport.getReportProperties().columnWidth > 0 ) && nestedReport.getReportProperties().multiLabelWrap;

						// The nested report is laid out in the same pass at the subreport's
						// position, limited by this section's right limit and forced to the
						// subreport width for its backgrounds.
						if( !nestedReport.isOnDemand() ) {
							layoutReport( nestedReport, element.xPosition + offsetX, element.y + offsetY, pass, rightMostPosition,
									horizontalPositions, subreport.getWidth() );
						}
						// The element before the subreport gets its right border now, because the
						// continue below keeps the subreport out of the pass switch and out of
						// myPreviousElement.
						if( dirtyRect && myPreviousElement != null && myPreviousElement.type != 49 ) {
							if( calculateHorizontalPositions ) {
								report.applyArrayValues( myPreviousElement, myPreviousElement.getWidth(), false, horizontalPositions,
										rightMostPosition );
							} else {
								getCustomData( myPreviousElement ).setBorderRight(
										columnPositions.insertWithTolerance( myPreviousLeftEdge + myPreviousElement.getWidth(), 160 ) );
							}
						}
						rectOut = false;

					}
					continue;
				}
				case 42:
				case 46:
				case 48:
				case 68:
					// These types switch on auto fit and register the section; for an element
					// inside a subreport, the outer section holding the subreport is registered
					// instead.
					report.setAutoFit( true );
					if( section.renderer.isMainReport() ) {
						report.addSection( section );
					} else {
						Section containerSection = subreportSections.get( section.renderer );
						if( containerSection != null ) {
							report.addSection( containerSection );
						} else {
							BaseUtils.error( "parent section is not defined" );
						}
					}
					break;
				case 49:
					// addCrossTab acts only in pass 0; the cross tab still goes through the pass
					// switch below like other elements.
					addCrossTab( pass, xlsSection, (CrossTab)element );
					break;
				default:
					// Element types not listed add no borders and get no cell.
					continue;
			}
			switch( pass ) {
				case 0:
					// A stroked line with zero width later gets its right border equal to its
					// start border, so it spans no extra column.
					boolean lineTooSmall = false;
					if( isStrokedLine && element.getWidth() == 0 ) {
						lineTooSmall = true;
					}
					// With multi-label positions, an element starting right of the limit is
					// dropped and one crossing it is cut: x 4500 with width 1000 and a limit of
					// 5000 becomes width 500.
					if( calculateHorizontalPositions && rightMostPosition != -1 ) {
						if( element.xPosition > rightMostPosition ) {
							// elements behind the right border of the section are removed
							rectOut = true;
							deferRemoval( element );
							break;
						} else if( element.xPosition + element.getWidth() > rightMostPosition ) {
							// make sure that component right x position will be in defined literal border
							element.width = rightMostPosition - element.xPosition;
						}
					}

					int xPos = element.xPosition + offsetX;
					int endPos = xPos + element.getWidth();
					// A new y starts a new row of elements: the previous element of the old row is
					// closed with a right border allocated from its own start, and left edge
					// tracking restarts here.
					if( element.y != y ) {
						y = element.y;
						if( calculateHorizontalPositions ) {
							report.applyArrayValues( element, element.xPosition, true, horizontalPositions, rightMostPosition );
						} else {
							getCustomData( element ).setBorderTop( columnPositions.insertWithTolerance( xPos, 160 ) );
						}
						if( dirtyRect && myPreviousElement != null && myPreviousElement.type != 49 ) {
							if( calculateHorizontalPositions ) {
								report.applyArrayValues( myPreviousElement, myPreviousElement.getWidth(), false,
										horizontalPositions, rightMostPosition );
							} else {
								getCustomData( myPreviousElement ).setBorderRight( columnPositions.allocateValue( myPreviousLeftEdge
										+ myPreviousElement.getWidth(), getCustomData( myPreviousElement ).getBorderTop(), 0, 160 ) );
							}
						}
						rectOut = false;
						myPreviousLeftEdge = xPos;
						myPreviousEndedAtLine = isLine;
					} else {
						// is this component too small for inserting it's left or right border ? 
						int smallest = Math.min( Math.min( myPreviousElement.getWidth(), element.getWidth() ), 80 );
						if( Math.abs( myPreviousLeftEdge - endPos ) < smallest * 2 && myPreviousElement.type != 37
								&& myPreviousElement.type != 38 && element.type != 37 && element.type != 38 ) {
							deferRemoval( element );
							break;
						}
						int myPreviousRight = myPreviousLeftEdge + myPreviousElement.getWidth();
						// The start border is allocated relative to the previous left edge when
						// the gap is more than 20 and the previous element was not a line;
						// otherwise it snaps to a boundary within 160.
						if( calculateHorizontalPositions ) {
							report.applyArrayValues( element, element.xPosition, true, horizontalPositions, rightMostPosition );
						} else if( !myPreviousEndedAtLine && xPos - myPreviousLeftEdge > 20 ) {
							getCustomData( element ).setBorderTop(
									columnPositions.allocateValue( xPos, myPreviousLeftEdge, smallest, 160 ) );
						} else {
							getCustomData( element ).setBorderTop( columnPositions.insertWithTolerance( xPos, 160 ) );
						}
						// The previous element gets its own right border only when it is wider
						// than 160, is not a subreport, and its end lies more than 160 from this
						// start. Otherwise it ends where this element starts, which avoids a
						// narrow column between them.
						if( dirtyRect ) {
							if( Math.abs( xPos - myPreviousRight ) > 160
									&& myPreviousElement.getWidth() > 160 && myPreviousElement.type != 39 ) {
								if( calculateHorizontalPositions ) {
									report.applyArrayValues( myPreviousElement, myPreviousElement.getWidth(), false,
											horizontalPositions, rightMostPosition );
								} else {
									getCustomData( myPreviousElement ).setBorderRight( columnPositions.insertWithTolerance( myPreviousRight, 160 ) );
								}
							} else if( calculateHorizontalPositions ) {
								if( componentStartPositions != null ) {
									XlsExportWriter.CellBorderSet arrayPosition = componentStartPositions.get( element );
									componentEndPositions.put( myPreviousElement, arrayPosition );
								}
							} else {
								getCustomData( myPreviousElement ).setBorderRight(
										getCustomData( element ).getBorderTop() );
							}
						}
						myPreviousLeftEdge = xPos;
						myPreviousEndedAtLine = isLine;
						rectOut = false;
					}
					// The last element of the section is closed here, since no following element
					// will do it. Types 46 and 37 snap to a boundary within 160; the others
					// allocate relative to their own start border.
					if( e == n - 1 && element.type != 49 ) {
						// write right border of element
						if( calculateHorizontalPositions && element.type != 49 ) {
							xlsSection.applyArrayValues( element, element.getWidth(), false, horizontalPositions, rightMostPosition );
						} else {
							int idx = getCustomData( element ).getBorderTop();
							if( element.type != 37 ) {
								if( element.type == 46 ) {
									getCustomData( element ).setBorderRight(
											columnPositions.insertWithTolerance( endPos, 160 ) );
								} else {
									getCustomData( element ).setBorderRight(
											columnPositions.allocateValue( endPos, idx, 0, 160 ) );
								}
							} else {
								getCustomData( element ).setBorderRight(
										columnPositions.insertWithTolerance( endPos, 160 ) );
							}
						}
					}
					myPreviousElement = element;
					// After a cross tab, dirtyRect is false, so the next element writes no right
					// border for it; its end is computed in layoutComponent from its width
					// instead.
					dirtyRect = element.type == 49 ? false : true;
					if( ( element.type == 37 ) && lineTooSmall ) {
						dirtyRect = false;
						if( calculateHorizontalPositions ) {
							XlsExportWriter.CellBorderSet arrayPosition = componentStartPositions.get( element );
							componentEndPositions.put( element, arrayPosition );
						} else {
							getCustomData( element ).setBorderRight(
									getCustomData( element ).getBorderTop() );
						}
					}
					break;
				case 1:
					// Pass 1 turns the borders stored in pass 0 into column indices and a span for
					// each handled element.
					layoutComponent( element );
					deferredElements.addElement( element );
			}
		}
		if( pass == 1 ) {
			List list = sectionElements.get( section );
			if( list != null ) {
				section.setElements( list );
			}
		} else {
			// If the section's last element was dropped past the right limit, the element before
			// it never got its right border in the loop, so it is closed here.
			if( rectOut && myPreviousElement != null && myPreviousElement.type != 49 && dirtyRect ) {
				if( calculateHorizontalPositions ) {
					report.applyArrayValues( myPreviousElement, myPreviousElement.getWidth(), false, horizontalPositions,
							rightMostPosition );
				} else {
					getCustomData( myPreviousElement ).setBorderRight(
							columnPositions.insertWithTolerance( myPreviousLeftEdge + myPreviousElement.getWidth(), 160 ) );
				}
			}
			removeDeferred( section );
		}
		return sectionHeight;
	}

	/**
	 * Only pass 0 registers the cross tab, and the lists for all cross tabs are created on the
	 * first one. Wrapping and repeated row labels are switched on in the cross tab options.
	 */
	void addCrossTab( int pass, XlsExportWriter xlsSection, CrossTab xt ) {
		if( pass == 0 ) {
			if( crossTabs == null ) {
				crossTabs = new ObjectList();
				crossTabRowWidths = new IntArrayList();
				rowPositions = new SortedIntList();
				crossTabColumns = new IntArrayList();
			}
			xlsSection.setColumnWidths( crossTabs );
			crossTabs.addElement( xt );

			CrossTabOptions options = xt.getOptions();
			options.setWrapEnabled( true );
			options.setRepeatRowLabels( true );
		}
	}

	/*
	 * insert a column boundary at position 0 if the first column position is more than 200 away from it
	 */
	private void trimTrailingColumn() {
		// With a first position of 300 a boundary at 0 is inserted; with 150 the list is left
		// unchanged.
		if( columnPositions.size() > 0 && columnPositions.elementAt( 0 ) - 0 > 200 ) {
			columnPositions.insertWithTolerance( 0, 0 );
		}

	}

	/**
	 * Without cross tabs, only the large gaps are split. Otherwise the steps run in this order:
	 * measuring sets lastColumnWidth and the label edges, addColumnBoundaries builds rowPositions
	 * from them, alignColumnGrid splits gaps, alignCrossTabs snaps labels into the grid, and
	 * resolveColumnIndexes needs all those positions to be final.
	 */
	private void layoutCrossTabs() {
		int count = crossTabs == null ? 0 : crossTabs.size();
		if( count == 0 ) {
			alignColumnGrid();
			return;
		}
		int[] widths = new int[count];
		int[] columnCounts = new int[count];
		int[] spreadColumnIndexes = new int[count];

		measureCrossTabs( widths, columnCounts, spreadColumnIndexes );
		addColumnBoundaries( widths );

		alignColumnGrid();
		alignCrossTabs( widths, columnCounts, spreadColumnIndexes );
		resolveColumnIndexes( widths, columnCounts );
	}

	/**
	 * Afterwards widths[t] is the rowPositions index of the table's right label edge,
	 * rowColumnIndexes maps each row position to its columnPositions index, and lastColumnIndex is
	 * the index of the largest row position.
	 */
	private void resolveColumnIndexes( int[] widths, int[] columnCounts ) {
		// from here widths ist not longer the width of the cross tab in pixel. It indicates the last column of the last level of the cross tab
		for( int t = 0; t < widths.length; t++ ) {
			int columnIdx = rowPositions.indexOfValue( widths[t] );
			if( columnIdx == -1 ) {
				BaseUtils.error( "index out of bound in table " + t );
			}
			widths[t] = columnIdx;
		}
		// from here rowColumnIndexes contains the real column indexes in the columnPositions list
		rowColumnIndexes = new int[rowPositions.size()];
		int index = -1;
		for( int r = 0; r < rowPositions.size(); r++ ) {
			int posX = rowPositions.elementAt( r );
			index = columnPositions.indexOfValue( posX );
			if( index == -1 ) {
				BaseUtils.error( "index out of bound in table " + r );
			}
			rowColumnIndexes[r] = index;
		}
		lastColumnIndex = index; // the last column in the report

		// create a column reference array for each cross table
		for( int t = 0; t < crossTabRowWidths.size(); t++ ) {
			int[] columnIdxs = crossTabRowWidths.elementAt( t );
			// The array is sized as the visible label count plus the row position count, with one
			// more slot when no label beyond the first is visible and the first entry is positive.
			// It receives the start column, the inner label boundaries, and the row position
			// columns from widths[t] on.
			int sum = columnCounts[t] + 1 + rowPositions.size() - 1;
			if( columnCounts[t] == 0 && columnIdxs[0] > 0 ) {
				sum++;
			}
			int[] colIdx = new int[sum];
			int pos = 0;
			int startPos = crossTabFirstColumn( t );
			colIdx[pos++] = startPos;
			int len1 = columnIdxs.length - 1;
			// Entries from 1 up to the second to last are rewritten in place from positions to
			// column indices; -1 marks a hidden label and is skipped.
			for( int col = 1; col < len1; col++ ) {
				int posX = columnIdxs[col];
				if( posX != -1 ) {
					index = columnPositions.indexOfValue( posX );
					if( index == -1 ) {
						BaseUtils.error( "index of row label " + col + " of table " + t + " = -1" );
					}
					columnIdxs[col] = index;
					colIdx[pos++] = index;
				}
			}
			index = widths[t]; // the last column index
			for( int col = index; col < rowPositions.size(); col++ ) {
				colIdx[pos++] = rowColumnIndexes[col];
			}
			crossTabColumns.addElement( colIdx );
		}
		// Both lists are only needed during layout and are released once crossTabColumns holds the
		// indices.
		crossTabRowWidths = null;
		rowPositions = null;
	}

	/**
	 * For each table, the label block's right edge is moved to the first row position at or right
	 * of it, so data columns start on the shared cross tab grid. Example: an edge of 2300 with row
	 * positions 3000, 5000 and 7000 gives right 3000. An edge beyond all row positions uses the
	 * last one.
	 */
	private void alignCrossTabs( int[] widths, int[] columnCounts, int[] spreadColumnIndexes ) {
		for( int t = 0; t < widths.length; t++ ) {
			// This local holds the table's label positions from crossTabRowWidths, not the
			// columnWidths field.
			int[] columnWidths = crossTabRowWidths.elementAt( t );
			int maxWidth = widths[t];
			// the maximal allowed crosstab width is stored as 
			// right border in the rowPosition list
			int r = 0;
			int len = rowPositions.size();
			while( r < len ) {
				if( maxWidth > rowPositions.elementAt( r ) ) {
					r++;
					continue;
				}
				// An error is logged when the chosen row position lies a whole lastColumnWidth or
				// more to the right of the edge.
				if( maxWidth <= rowPositions.elementAt( r ) - lastColumnWidth ) {
					BaseUtils.error( "xls export : wrong column distance table " + t );
				}
				break;
			}
			if( r == len && len > 0 ) {
				r = len - 1;
			}
			int right = rowPositions.elementAt( r );
			CrossTab xt = (CrossTab)crossTabs.elementAt( t );
			boolean indented = xt.getRows().getIndentLabel();
			// Non-indented tables spread the gap over their label columns; indented tables only
			// take the row position as their new right edge.
			if( !indented ) {
				widths[t] = spreadWidth( columnWidths, right - maxWidth, right, columnCounts[t],
						spreadColumnIndexes[t], indented );
				if( columnCounts[t] >= 2 ) {
					len = 0;
					if( indented ) {
						len = columnWidths.length;
					} else {
						len = columnWidths.length - 1;
					}
					// Inner label boundaries are snapped into columnPositions from right to left
					// with tolerance 160. The tolerance is cut to the distance to the last label
					// boundary minus 2 when that is smaller, so snapping cannot reach the last
					// boundary. The snapped values are stored back.
					int ok = 160;
					int lastColumnPos = -1;
					// find the last column
					int last;
					for( last = len; last >= 0 && ( lastColumnPos = columnWidths[last] ) <= 0; last-- ) {
					}
					for( int i = last - 1; i > 0; i-- ) {
						if( columnWidths[i] > 0 ) {
							if( !indented && lastColumnPos - columnWidths[i] > 0 ) {
							}
							if( !indented && lastColumnPos - columnWidths[i] <= ok ) {
								ok = lastColumnPos - columnWidths[i] - 2;
							}
							columnWidths[i] = columnPositions.insertWithTolerance( columnWidths[i], ok );
							ok = 160;
						}
					}
				}
			} else {
				widths[t] = right;
			}
		}
	}

	/**
	 * Only the first call with a non-empty column list sets lastColumnWidth, from the last column
	 * header; cellMargin is set on every call while lastColumnWidth is still -1.
	 */
	void captureLastColumnWidth(CrossTab xt) {
		if( lastColumnWidth == -1 ) {
			CrossTabHeaderList columns = xt.getColumns();
			cellMargin = xt.getOptions().getCellMarginsX() * 2;
			if( columns.size() != 0 ) {
				lastColumnWidth = columns.get( columns.size() - 1 ).getWidth();
			}
		}
	}

	/**
	 * The cross tab's start border, looked up in columnPositions; -1 if that value is not in the
	 * list.
	 */
	private int crossTabFirstColumn( int t ) {
		CrossTab xt = (CrossTab)crossTabs.elementAt( t );
		return columnPositions.indexOfValue( getCustomData( xt ).getBorderTop() );
	}

	/**
	 * When there is more than one label column and the gap exceeds 160, each visible entry from
	 * index 1 moves right by a growing step. Example: entries 1500 and 2300, delta 701 and two
	 * columns give step 350, so 1850 and 3000; delta becomes 3001 - 3000 = 1, and the entry at
	 * leftColumnIndex ends at 3001. Otherwise that entry alone moves by delta. Returns that
	 * entry's new value.
	 */
	private int spreadWidth( int[] xcolumnWidths, int delta, int right, int columnCounts, int leftColumnIndex,
			boolean indented ) {
		if( columnCounts > 1 && Math.abs( delta ) > 160 ) {
			int stepWidth = delta / columnCounts;
			if( stepWidth != 0 ) {
				int accWidth = 0;
				int maxLen = 0; // marks the position of the last table entry
				for( int i = 1; i < xcolumnWidths.length; i++ ) {
					if( xcolumnWidths[i] > 0 ) {
						accWidth += stepWidth;
						xcolumnWidths[i] += accWidth;
						maxLen = xcolumnWidths[i];
					}
				}
				delta = right - maxLen; //the last entrie might miss the right border
			}
		}
		xcolumnWidths[leftColumnIndex] += delta;
		return xcolumnWidths[leftColumnIndex];
	}

	/**
	 * Returns the cell width for each row label: the field or text width plus cellMargin. It
	 * returns 0 for suppressed labels, for row 0 when the grand total is suppressed, and for
	 * labels with no width. In indented style every visible label gets the widest width plus
	 * indent: widths 1000 and 1000 with indent size 200 give 1000 and 1200, so both become 1200.
	 */
	private int[] measureRowWidths(CrossTab xt) {
		CrossTabHeaderList rowList = xt.getRows();
		int[] columnWidths = new int[rowList.size()];
		int appliedIndent = 0;
		int maxRowWidth = 0;
		for( int i = 0; i < columnWidths.length; i++ ) {
			CrossTabHeader row = rowList.get( i );
			boolean isSuppressed = CrossTabRenderUtils.isSuppressGroupLabel( row );
			//column 0 of indented crosstabs contains only the grandtotal and if suppressed then delete this row
			if( !isSuppressed && ( ( i != 0 || !CrossTabRenderUtils.isSuppressTotal( rowList.getGrandTotal() ) ) ) ) {
				if( row.getFieldElement() != null ) {
					columnWidths[i] = row.getFieldElement().getWidth() + cellMargin;
				} else if( row.getText() != null && row.getText().getWidth() > 0 ) {
					columnWidths[i] = row.getText().getWidth() + cellMargin;
				} else {
					BaseUtils.warning( "width  of row[" + i + "] not defined " + row.getText() );
					columnWidths[i] = 0;
				}
				if( rowList.getIndentLabel() ) {
					// in the indented style every label will 
					// be positioned at maximum width + indent
					int l = columnWidths[i] + appliedIndent * rowList.getIndentLabelSize();
					if( l > maxRowWidth ) {
						maxRowWidth = l;
					}
					appliedIndent++;
				}
			} else {
				columnWidths[i] = 0;
			}
		}
		// set the maximum row width for all rows in the indented style
		if( rowList.getIndentLabel() ) {
			for( int i = 0; i < columnWidths.length; i++ ) {
				if( columnWidths[i] != 0 ) {
					columnWidths[i] = maxRowWidth;
				}
			}
		}
		return columnWidths;
	}

	/**
	 * Turns widths into absolute right edges from the cross tab's start border. Indented labels
	 * yield two entries from the first two visible widths. Otherwise entries from 1 add up: start
	 * 500 and widths 0, 1000, 0, 800 give -1, 1500, -1, 2300. Entry 0 uses its own width, or the
	 * first data column x when no other label is visible, else -1. Returns null without labels.
	 */
	private int[] computeRowColumns( CrossTab xt, int[] columnWidths ) {
		boolean indentedLabels = xt.getRows().getIndentLabel();
		int columnCount = indentedLabels ? 2 : columnWidths.length;
		if( columnCount == 0 ) {
			return null;
		}
		int[] columns = new int[columnCount];
		int posX = -1;
		if( indentedLabels ) {
			int j = 0;
			for( int i = 0; i < columnWidths.length; i++ ) {
				if( columnWidths[i] == 0 ) { // skip invisible column
					continue;
				}
				columns[j++] = getCustomData( xt ).getBorderTop() + columnWidths[i];
				if( j == columnCount ) {
					return columns;
				}
			}
			columns[columnCount - 1] = columns[columnCount - 2]; //some elements are missing
			return columns;
		}

		posX = getCustomData( xt ).getBorderTop();
		boolean isColumnOut = false;
		for( int i = 1; i < columnWidths.length; i++ ) {
			// the first column is handled below
			if( columnWidths[i] != 0 ) {
				posX += columnWidths[i];
				columns[i] = posX;
				isColumnOut = true;
			} else {
				columns[i] = -1;
			}
		}
		if( columnWidths[0] != 0 ) {
			columns[0] = getCustomData( xt ).getBorderTop() + columnWidths[0];
		} else if( !isColumnOut ) { // apply the x position of the first data column 
			if( xt.getColumns().size() > 0 && xt.getColumns().get( 0 ).getX() > 0 ) {
				columns[0] = getCustomData( xt ).getBorderTop()
						+ xt.getColumns().get( 0 ).getX();
			} else {
				BaseUtils.error( "Cannot set column 0 : no data available" );
			}
		} else {
			columns[0] = -1;
		}
		return columns;
	}

	/**
	 * Pass 1 step that stores the start column index in borderBottom, the end index in padding,
	 * and the count of extra columns spanned in borderLeft. Multi-label components take start and
	 * end from their CellBorderSet after remapping. Example: start 2 and end 5 give borderLeft 2
	 * and padding 5. An end at or before the start, including -1 for a missing value, gives
	 * borderLeft 0 and padding equal to the start.
	 */
	private void layoutComponent( ReportComponent rc ) {
		XlsExportWriter.CellBorderSet position = getComponentPosition( rc, true );
		CrossTabFormat data = getCustomData( rc );
		if( position != null ) {
			position.remapIndices( columnPositions );
			data.setBorderBottom( position.getIndex() );
			XlsExportWriter.CellBorderSet endPosition = componentEndPositions.get( rc );
			int endColumnIndex;
			if( endPosition != null ) {
				endPosition.remapIndices( columnPositions );
				endColumnIndex = endPosition.getIndex();
			} else {
				endColumnIndex = columnPositions.indexOfValue( data.getBorderRight() );
			}
			if( endColumnIndex > data.getBorderBottom() ) {
				data.setBorderLeft( endColumnIndex - data.getBorderBottom() - 1 );
				data.setPadding( endColumnIndex );
			} else {
				data.setBorderLeft( 0 );
				data.setPadding( data.getBorderBottom() );
			}
		} else {
			data.setBorderBottom( columnPositions.indexOfValue( data.getBorderTop() ) );
			int endColumnIndex;
			if( rc.type != 49 ) {
				endColumnIndex = columnPositions.indexOfValue( data.getBorderRight() );
			} else {
				// A cross tab spans up to the last boundary not beyond borderTop plus its width,
				// but never ends left of its start column.
				int lastIndex = columnPositions.lastIndexNotAbove( data.getBorderTop() + rc.getWidth() );
				endColumnIndex = lastIndex >= data.getBorderBottom() ? lastIndex : data.getBorderBottom();
			}
			if( endColumnIndex > data.getBorderBottom() ) {
				data.setPadding( endColumnIndex );
				data.setBorderLeft( endColumnIndex - data.getBorderBottom() - 1 );
			} else {
				data.setBorderLeft( 0 );
				data.setPadding( data.getBorderBottom() );
			}
		}
	}

	private XlsExportWriter.CellBorderSet getComponentPosition( Object rc, boolean isStart ) {
		if( isStart ) {
			if( componentStartPositions == null ) {
				return null;
			}
			return componentStartPositions.get( rc );
		}
		if( componentEndPositions == null ) {
			return null;
		}
		return componentEndPositions.get( rc );
	}

	/**
	 * Only the four listed value types count as numeric, and even then field types 10 and 12 do
	 * not; a field element without a field is not numeric.
	 */
	private boolean isNumericField( FieldElement field ) {
		if( field.getField() != null ) {
			int type1 = field.getField().getValueType();
			if( ( type1 == 6 ) || ( type1 == 4 ) || ( type1 == 7 )
					|| ( type1 == 8 ) ) {
				if( field.getField().type == 10 ) {
					return false;
				}
				if( field.getField().type == 12 ) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/*
	 * check the columnPositions list for positions which have a distance of 15000.
	 * If distance > 15000 another column is inserted
	 */
	private void alignColumnGrid() {
		// Runs from the right so that values inserted between i and i + 1 leave the positions
		// still to be checked at the same indices. Example: boundaries 0 and 40000 get 15000 and
		// 30000, and the remaining gap of 10000 is left.
		int maxDistance = 15000;
		int pos;
		for( int i = columnPositions.size() - 2; i >= 0; i-- ) {
			int diff = columnPositions.elementAt( i + 1 ) - columnPositions.elementAt( i );
			pos = columnPositions.elementAt( i );
			while( diff > maxDistance ) {
				pos += maxDistance;
				columnPositions.insertWithTolerance( pos, 160 );
				diff -= maxDistance;
			}
		}
	}

	/**
	 * More than 256 positions throws. Otherwise slot i - 1 gets the converted distance between
	 * positions i - 1 and i: positions 0, 1500 and 4000 fill slots 0 and 1 from 1500 and 2500, and
	 * the rest stay -1.
	 */
	private void buildColumnWidths() throws ReportException {
		if( columnPositions != null && columnPositions.size() > 256 ) {
			throw new ReportException( "The maximal column count in the Excel-97 is 256. The calculated column count for this report is greater: " + columnPositions.size(),
					lastColumnWidth );
		} else {
			int elementAt = 0;
			int oldPos = 0;
			int k = 0;
			for( int i = 0; i < columnPositions.size(); i++ ) {
				elementAt = columnPositions.elementAt( i );
				if( i == 0 ) {
					oldPos = columnPositions.elementAt( i );
				} else {
					columnWidths[k++] = XlsExportWriter.toColumnWidth( elementAt - oldPos );
					oldPos = elementAt;
				}
			}
		}
	}

	/**
	 * Runs once per writer: it returns when column width or wrapping is off, or when leftOffset is
	 * already set. topOffset becomes the label stride and leftOffset the number of labels across:
	 * column width 3000, gap 200 and top margin 10000 give stride 3200 and (10000 + 200) / 3200 =
	 * 3. The shared position maps go to this writer and, for a nested one, also to the main
	 * writer.
	 */
	private void setupMultiLabel( XlsExportWriter sr ) {
		if( sr.getReportProperties().columnWidth == 0 || !sr.getReportProperties().multiLabelWrap ) {
			return;
		}
		if( sr.getLeftOffset() != 0 ) {
			return;
		}

		int topOffset = sr.getReportProperties().columnWidth + sr.getReportProperties().labelGap;
		sr.setTopOffset( topOffset );
		int columnWidth = sr.getTopMargin();
		if( columnWidth < topOffset ) {
			BaseUtils.warning( "excel export: multilabel width is greater as page width" );
		}

		//set the leftOffset of the items
		sr.setLeftOffset( ( columnWidth + sr.getReportProperties().labelGap ) / topOffset );
		if( componentStartPositions == null ) {
			componentStartPositions = new Hashtable<ReportComponent, XlsExportWriter.CellBorderSet>();
			componentEndPositions = new Hashtable<ReportComponent, XlsExportWriter.CellBorderSet>();
		}
		sr.setHeaderElementMap( componentStartPositions );
		sr.setFooterElementMap( componentEndPositions );
		if( sr.id != 0 ) {
			report.setHeaderElementMap( componentStartPositions );
			report.setFooterElementMap( componentEndPositions );
		}
	}

	private boolean hasVisibleBackground(Section section) {
		// A background counts when its color is not fully transparent or when a formula can set it
		// at run time.
		Color backColorRGB = ColorUtils.toJavaColor( section.getBackColor() );
		if( backColorRGB != null && backColorRGB.getAlpha() != 0 ) {
			return true;
		} else if( section.backColorFormula != null ) {
			return true;
		}
		return false;
	}

	private boolean hasSubreportBackground( Subreport subreport ) {
		// Besides a background, a fore color or fore color formula together with any side line
		// style or line style formula also needs a cell.
		Color backColorRGB = ColorUtils.toJavaColor( subreport.getBackColor() );
		//we must create a cell if a line or box is defined as the border
		if( backColorRGB != null && backColorRGB.getAlpha() != 0 ) {
			return true;
		} else if( subreport.backColorFormula != null ) {
			return true;
		} else if( subreport.foreColor != -1 || subreport.foreColorFormula != null ) {
			if( subreport.leftLineStyle != 0 || subreport.leftLineStyleFormula != null ) {
				return true;
			} else if( subreport.topLineStyle != 0 || subreport.topLineStyleFormula != null ) {
				return true;
			} else if( subreport.rightLineStyle != 0 || subreport.rightLineStyleFormula != null ) {
				return true;
			} else if( subreport.bottomLineStyle != 0 || subreport.bottomLineStyleFormula != null ) {
				return true;
			}
		}
		return false;
	}

	/*
	 * add the right border of the widest cross tab as column boundary if it lies behind the last
	 * column position, and fill the rowPositions list with boundaries in the distance of the last
	 * cross tab column width down to the left most cross tab border
	 */
	private void addColumnBoundaries( int[] widths ) {
		// Example: a last position of 10000, lastColumnWidth 2000 and the leftmost label edge at
		// 5000 step to 8000 and 6000; 4000 stops the loop because it lies left of 5000. Each step
		// snaps into columnPositions and the snapped value goes into rowPositions, while posX
		// keeps stepping from the unsnapped value. With lastColumnWidth -1, only the right end is
		// used.
		int maxNeedValue = columnPositions.size() > 0 ? columnPositions.elementAt( columnPositions.size() - 1 ) : 0;
		int minimumStart = widths[0];
		int maximumEnd = minimumStart;
		for( int t = 1; t < widths.length; t++ ) {
			if( widths[t] > maximumEnd ) {
				maximumEnd = widths[t];
			} else if( widths[t] < minimumStart ) {
				minimumStart = widths[t];
			}
		}
		// The widest edge becomes the last boundary only if it is at least 160 beyond the current
		// last position; otherwise that last position serves as the right end.
		if( maximumEnd >= maxNeedValue + 160 ) { // get all cross tables in one area
			maxNeedValue = maximumEnd;
			columnPositions.addValue( maxNeedValue );
		}
		// create the rowPositions list in the same style as the columnPositions list 
		rowPositions = new SortedIntList();
		rowPositions.addValue( maxNeedValue );
		int posX = maxNeedValue;
		while( lastColumnWidth > 0 && minimumStart <= posX - lastColumnWidth ) {
			posX -= lastColumnWidth;
			maxNeedValue = columnPositions.insertWithTolerance( posX, 160 );
			rowPositions.insertWithTolerance( maxNeedValue, 0 ); // we must insert in any case
		}
	}

	/*
	 * fill the widths, columnCounts and spreadColumnIndexes array
	 */
	private void measureCrossTabs( int[] widths, int[] columnCounts, int[] spreadColumnIndexes ) {
		// For each table, widths gets the largest label right edge, columnCounts the visible label
		// entries from index 1, and spreadColumnIndexes the entry holding that edge. If only entry
		// 0 exists, its edge is used and the index stays 0. The first table sets lastColumnWidth
		// and cellMargin before its labels are measured.
		for( int i = 0; i < crossTabs.size(); i++ ) {
			CrossTab xt = (CrossTab)crossTabs.elementAt( i );
			if( i == 0 ) {
				captureLastColumnWidth( xt );
			}
			int[] columnWidths = measureRowWidths( xt );
			columnWidths = computeRowColumns( xt, columnWidths );

			int columnCount = 0;
			int maxPosX = 0;
			int index = 0;
			for( int c = 1; c < columnWidths.length; c++ ) {
				if( columnWidths[c] != -1 ) {
					columnCount++;
					if( columnWidths[c] > maxPosX ) {
						maxPosX = columnWidths[c];
						index = c;
					}
				}
			}
			if( index == 0 ) {
				if( columnWidths[0] != -1 ) {
					maxPosX = columnWidths[0];
				} else {
					BaseUtils.error( "excel export: first column position not defined" );
				}
			}
			columnCounts[i] = columnCount;
			widths[i] = maxPosX;
			spreadColumnIndexes[i] = index;
			crossTabRowWidths.addElement( columnWidths );
		}

	}

	/**
	 * Returns the layout data attached to the component.
	 */
	private static CrossTabFormat getCustomData( ReportComponent component ) {
		// The cast yields null for a component whose customData was never set; pass 0 sets it for
		// sections with a visible background and for every element that is not suppressed.
		return (CrossTabFormat)component.customData;
	}

}
