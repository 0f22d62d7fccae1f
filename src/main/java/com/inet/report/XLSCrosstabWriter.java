/*
 * Places crosstab cells into an XLS sheet through RendererXLS. writeStartTable must run first: it
 * stores the crosstab-to-XLS column mapping, the row heights and the table adornment, and looks up
 * a section row for each row boundary. writeCell and writeDescriptionCell turn a cell's column and
 * span into XLS columns, choose a background and whether text wraps, and pass the cell to the
 * renderer's label, field or background writer with its top and bottom section rows.
 */
package com.inet.report;

import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CrosstabWriter;

import java.awt.Insets;

public class XLSCrosstabWriter implements CrosstabWriter {

	private RendererXLS renderer;
	private int map[];
	private int rowHeights[];
	private int rowLabelCount;
	private int columnLabelCount;
	private Adornment tableAdornment;
	/**
	 * One entry per row boundary, rows + 1 in all: entry i is the top of row i and entry i+1 its
	 * bottom.
	 */
	private RendererXLS.SectionRow[] sectionRowsInCT;
	
	XLSCrosstabWriter(RendererXLS renderer, int rowLabelCount, int columnLabelCount) {
		super();
		this.renderer = renderer;
		this.rowLabelCount = rowLabelCount;
		this.columnLabelCount = columnLabelCount;
	}
	
	public void writeStartTable(int xPos,int deepPos,int[] widths,int[] rowHeights,Adornment tableAdornment,String startTableCaption,String endTableCaption) {		
		map=renderer.getCurrentCT2XLSMapping();
		this.rowHeights=rowHeights;
		this.tableAdornment = tableAdornment;
		
		// Raises the renderer's highest used column to the XLS column of the table's last column
		// when that lies further right.
		int currentMaxMergeWidth = renderer.getMaxFreeColumnID(); 		
		int tableEndWidth = renderer.ct2xlsId(widths.length-1,map);
		if(tableEndWidth>currentMaxMergeWidth)
			renderer.setMaxFreeColumnID(tableEndWidth);
		
		sectionRowsInCT=new RendererXLS.SectionRow[rowHeights.length+1];
		// Boundaries are absolute: with deepPos 100, a section position of 50 and heights {200,
		// 300} they are 150, 350 and 650.
		int sectionPos=deepPos+renderer.getCurrSectionYPos();			
		sectionRowsInCT[0] = renderer.getSectionRow(sectionPos,3);
			
		for(int i=0;i<rowHeights.length;i++) {
			sectionPos+=rowHeights[i];
			sectionRowsInCT[i+1]= renderer.getSectionRow(sectionPos,3);
		}		
		sectionRowsInCT[0].setFirstCTRow();
		sectionRowsInCT[sectionRowsInCT.length-1].setlastCTRow();
		
		
	}
	
	public void writeEndTable() {
		
	}
	
	public void writeStartRow() {
		
	}
	
	public void writeEndRow() {
		
	}
	
	public int getBottomBorderHeight(CrossTab crossTab) {
		return 0;		
	}
	
	
	public void writeCell(Element elem, int column, int row, int deepSpan, int width, CellAdornment adornment, Insets cellInsets) throws ReportException {
		int xlsColID = renderer.ct2xlsId(column,map);
		// Extra XLS columns beyond the first: if columns 2 and 3 map to XLS columns 5 and 8, a
		// cell at column 2 with deepSpan 1 gets spanDX 2.
		int spanDX= renderer.ct2xlsId(column+deepSpan,map)-xlsColID-1;

		if(spanDX<0) {
			BaseUtils.error(" xls export col count<0 r,c=("+row+','+column+")  col count="+spanDX);
			spanDX=0;
		}
		
	
		
		// A cell background of -1 falls back to the table background.
		int backgroundColor=adornment.getBackColor();
		if(backgroundColor==-1)
			backgroundColor=tableAdornment.getBackColor();
		

		int type=elem.getType();

		switch(type) {
			case 35: { // text
				
				boolean multiline=true;
				// Labels in the last column-label row do not wrap when there are several such
				// rows; below the column labels, labels outside column 0 with width 1 do not wrap.
				if(row<columnLabelCount) {
					// writing a column report label
					if(row==columnLabelCount-1 && columnLabelCount!=1) {
						multiline=false;
					} 
				} else { 
					// writing a row report label
					if(column!=0 && width==1) {
						multiline=false;
					}
				}
				
				
				final Text txt=(Text)elem;
				// width serves as a row count here: the bottom boundary is the section row at
				// row+width.
				renderer.writeCTLabel(xlsColID,spanDX,txt,backgroundColor,adornment, sectionRowsInCT[row].getY(), rowHeights[row], multiline,sectionRowsInCT[row],sectionRowsInCT[row+width]);
				break;		
			}
			case 36: // field
				FieldElement field=(FieldElement)elem;
			
				boolean multiline=getWrapProperty(column,row,width);				
				renderer.writeCTField(xlsColID,spanDX,width,field,backgroundColor,adornment, sectionRowsInCT[row].getY(), rowHeights[row], multiline,sectionRowsInCT[row],sectionRowsInCT[row+width]);
				
				break;
		
			default: {
				break;		
			}
		}


	}
	
	
	/**
	 * Below the column labels, fields wrap only in row-label columns, minus the last one when
	 * there are several; in column-label rows only the last row is unwrapped, again only when
	 * there are several.
	 */
	private boolean getWrapProperty(int column, int row, int width) {
		boolean multiline=true;
		
		if(row>=columnLabelCount) { // row header
			if(column>=rowLabelCount) { // can't be a value
				multiline=false;								
			} else {
			  // can be row header, row header can be multiline
				// exception, if a row header is not the last one and all values can be in the current row				
				if(column==rowLabelCount-1 && rowLabelCount!=1) { // last row header                   				
					multiline=false;
				}
			}
		} else {
			// value can be a row or column header
			// row header can be multiline, column header can be multiline
			// exception, if a column header is not the last one and all values can be in the current column
			if(row==columnLabelCount-1 && columnLabelCount!=1) { // last col label, and it should 
				                                                 // expend on all columns
				multiline=false;
			}			
		}
		return multiline;
	}
	
	/**
	 * Writes the first non-suppressed text or field of the description section, text wrapping and
	 * fields not; boxes met before it may replace the background, and when none is found only the
	 * background is written.
	 */
	public void writeDescriptionCell(CrossTabDescriptionSection crossTabDescriptionSection, int column, int row, int deepSpan, int width, int height, CellAdornment adornment)	throws ReportException {
		int xlsColID = renderer.ct2xlsId(column,map);
		int spanDX= renderer.ct2xlsId(column+deepSpan,map)-xlsColID-1;	
		
		if(spanDX<0) {
			BaseUtils.error(" xls export col count<0 r,c=("+row+','+column+")  col count="+spanDX);
			spanDX=0;
		}
			
		int backgroundColor  = adornment.getBackColor();
		int yPos = sectionRowsInCT[row].getY();
		// Height comes from the section rows' positions rather than rowHeights.
		int rowHeight = sectionRowsInCT[row+1].getY()-sectionRowsInCT[row].getY();
		int subSpanCols=width;
		int elementCount = crossTabDescriptionSection.getReportElementsCount();
		boolean found = false;
		
		for(int i=0;i<elementCount && !found;i++) {
			final Element el=crossTabDescriptionSection.getReportElement(i);
			if(!PropertiesUtils.evalBooleanProperty(el.getSuppressFormula(), el.isSuppress(),el.getField())) {
				switch(el.getType()) {
		          case 35: { // text
		        	found=true;			        	
		        	Text txt=(Text)el;		
		        	boolean multiline=true;		          
		    		renderer.writeCTLabel(xlsColID,spanDX,txt,backgroundColor,adornment, yPos, rowHeight, multiline,sectionRowsInCT[row],sectionRowsInCT[row+subSpanCols]);
		        	break;
		          }
		          case 36: { // field
		        	found=true;
			        FieldElement elem=(FieldElement)el;		   
			        boolean multiline=false;		          
		    		renderer.writeCTField(xlsColID,spanDX,width,elem,backgroundColor,adornment, yPos, rowHeight, multiline,sectionRowsInCT[row],sectionRowsInCT[row+width]);
		        	break;
		          }			          
		          case 38: { // box
		        	// A box color of -1 keeps the current background.
		        	int newBkg=BorderPropertiesUtils.evalBackColor((Box)el);
		        	if(newBkg!=-1)
		        		backgroundColor=newBkg;
		        	break;
		          }		         
				}
			}
			
		}
		
		if(!found) {
			renderer.writeCrossTabBg(xlsColID,spanDX,row,width,backgroundColor,adornment,sectionRowsInCT[row].getY(),rowHeights[row],sectionRowsInCT[row],sectionRowsInCT[row+width]);			
		}
	}	
}
