package com.inet.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Polygon;
import java.math.BigDecimal;

public class Chart extends Element {

	private boolean adaptedLineVisible;
	private double adaptedLineAt;
	private boolean dirty3=false;

	private int labelPosition=0;
	private int chartType;

	//Strings
	private String title="";
	private String footNote="";
	private String groupsTitle="";

	// Fonts
	private String titleFontName="";
	private String subTitleFontName="";
	private String footnoteFontName="";
	private String groupsFontName="";
	private String fontSerienTitle="";
	private String fontName="";
	private String yAxisFontName="";
	private String yAxisFontName2="";


	private boolean autoLayout2=true;

	com.inet.report.list.ObjectList groups;

	private int legendX;
	private int legendY;

	private int legendColumns;
	private int legendRows;

	int axisOffsetY;


	private double [] [] dataValues2;

	private int plotLeft;
	private int plotTop;
	private int plotRight;
	private int plotBottom;
	private int plotWidth;
	private int plotHeight;

	private int categoryCount;
	private double categoryStep;

	private double scale;
	private int axisLeftPos;
	private int tickCount;

	private int minOffset;

	private int chartWidth;
	private int chartHeight;

	private int barGap;

	private Engine engine;

	private Canvas2 painter;

	int offsetX2;
	int offsetY2;

	private double axisStep;

	private boolean manualRange;

	private static double roundToScale(double scale, int l) {
    BigDecimal b1=new BigDecimal(scale);
    BigDecimal b2,b3;
    if(l<0){
    	b2=b1.movePointLeft(Math.abs(l));
    	b3=b2.setScale(0,BigDecimal.ROUND_HALF_UP);
    	b1=b3.movePointRight(Math.abs(l));
    }else{
    	b1=b1.setScale(l, BigDecimal.ROUND_HALF_UP);
    }

    return b1.doubleValue();
	}


	/**
	 * Step is the plot extent split evenly among categories, e.g. plotWidth 3000 over 4 categories
	 * gives 750. The count check comes first so the division never runs with zero. When dirty3 is
	 * set, one line is drawn through the middle of each category, stopping 15 short of the
	 * opposite edge, and only when the step is above 3.
	 */
	private void computeCategoryLayout() {
		if(categoryCount<=0)return;
		if(getHorizontal()){
			categoryStep=(double)plotHeight / (double)categoryCount;
		}else{
			categoryStep=(double)plotWidth / (double) categoryCount;
		}
		if (!dirty3) {

		} else {
			if(categoryStep<=3)return;
			if(!getHorizontal()){
				for(int i= 0;i < categoryCount;i++){
						painter.drawLine((int)(plotLeft + categoryStep / (double)2 + i * categoryStep),plotTop,(int)(plotLeft + categoryStep / (double)2 + i * categoryStep),plotBottom - 15);
				}
			}else{
				for(int i= 0;i < categoryCount;i++){
						painter.drawLine(plotLeft,(int)(plotTop + categoryStep / (double)2 + i * categoryStep),plotRight - 15,(int)(plotTop + categoryStep / (double)2 + i * categoryStep));
				}
			}
		}

	}

	/**
	 * Draws the boundaries between categories, never the outer edges, since i starts at 1. Lines
	 * need a step above 45, so crowded axes stay bare.
	 */
	private void drawCategoryGridlines(){

		if(categoryCount<=0) return;
		if(getHorizontal()){
			categoryStep=(double)plotHeight / (double)categoryCount;
		}else{
			categoryStep=(double)plotWidth / (double) categoryCount;
		}

		if (!dirty3) {

		} else {
			if(categoryStep<=45) return;
			if(!getHorizontal()){
				for(int i= 1;i < categoryCount;i++){
						painter.drawLine((int)(plotLeft + i * categoryStep),plotTop,(int)(plotLeft + i * categoryStep),plotBottom - 15);
				}
			}else{
				for(int i= 1;i < categoryCount;i++){
						painter.drawLine(plotLeft,(int)(plotTop + i * categoryStep),plotRight - 15,(int)(plotTop + i * categoryStep));
				}
			}
		}

	}

	/**
	 * Both outer edges are drawn because i runs up to categoryCount inclusive. When dirty3 is
	 * false, the jump to categoryCount - 1 after the first pass makes the loop draw only index 0
	 * and the last index, then stop.
	 */
	private void drawCategoryGridlines3D(int d,int h){

		if(categoryCount<=0) return;
		if(!getHorizontal()){
			categoryStep=(double)plotWidth / (double) categoryCount;
			if(categoryStep<=3) return;
			for (int i= 0; i <= categoryCount; i++) {
					painter.drawLine((int)(plotLeft + i * categoryStep + d),plotTop - h,(int)(plotLeft + i * categoryStep + d),plotBottom - h);
					painter.drawLine((int)(plotLeft + i * categoryStep),plotBottom,(int)(plotLeft + i * categoryStep + d),plotBottom - h);

				if (!dirty3) {
					if (i == categoryCount) break;
					i = categoryCount - 1;
				}
			}
		}else{
			categoryStep=(double)plotHeight / (double) categoryCount;
			if(categoryStep<=45) return;
			for (int i= 0; i <= categoryCount; i++) {
				int point=(int)(plotTop + i * categoryStep);
				painter.drawLine(plotLeft + d,point - h,plotRight + d,point - h);
				painter.drawLine(plotLeft,point,plotLeft + d,point - h);

				if (!dirty3) {
					if (i == categoryCount) break;
					i = categoryCount - 1;
				}
			}
		}
	}


	/**
	 * With an automatic range, scale is recomputed as the plot extent per tick, e.g. plotHeight
	 * 2400 over 8 ticks gives 300, and lines are measured from plotTop. With a manual range the
	 * existing scale is kept and lines run from plotBottom, or from plotTop when the data axis is
	 * descending. A category count of zero draws nothing.
	 */
	private void computeGridLines(){

		if(tickCount<=0) return;
		if(getAutoRange() || !manualRange){
			if(!getHorizontal()){
			scale=(double)plotHeight / (double)tickCount;
			}else{
			scale=(double)plotWidth / (double)tickCount;
			}

			if(scale<=45) return;

			if(!getShowDataGridlines()) return;
			if(scale<=45) return;

			for (int i= 1; i < tickCount; i++) {
				if (categoryCount == 0) {

				} else {
					if(!getHorizontal()){
						int point1 = (int)(plotTop + i * scale);
						painter.drawLine(plotLeft,point1,plotRight - 15,point1);
					}else{
						int point1 = (int)(plotLeft + i * scale);
						painter.drawLine(point1,plotTop,point1,plotBottom - 15);
					}
				}
			}
		}else{
			if(!getShowDataGridlines()) return;
			if(scale<=45) return;

			for (int i= 1; i < tickCount; i++) {
				if (categoryCount == 0) {

				} else {
					if(!getHorizontal()){
						int point1 = (int)(plotBottom - i * scale);
						if(getDescendingDataAxis()){
							point1 = (int)(plotTop + i * scale);
						}
						painter.drawLine(plotLeft,point1,plotRight - 15,point1);
					}else{
						int point1 = (int)(plotLeft + i * scale);
						if(getDescendingDataAxis()){
							point1 = (int)(plotRight - i * scale);
						}
						painter.drawLine(point1,plotTop,point1,plotBottom - 15);
					}
				}
			}
		}

	}

	/**
	 * Draws the back wall and floor lines for each tick, shifted by the depth d and height h.
	 */
	private void drawValueGridlines3D(int d,int h){
		if(tickCount<=0) return;
		if(!getAutoRange() && manualRange){
			if(scale<=45) return;
					for (int i= 0; i <= tickCount; i++) {
						if(!getHorizontal()){
							int point1;
							if(getDescendingDataAxis()){
								point1 = (int) (plotTop + i * scale);
							}else{
								point1 = (int)(plotBottom - i * scale);
							}
								// Snaps the last line to the plot edge so the rounding of i *
								// scale cannot leave it short of the edge.
								if(i==tickCount) point1 = plotTop;

								painter.drawLine(plotLeft + d,point1 - h,plotRight + d,point1 - h);
								painter.drawLine(plotLeft,point1,plotLeft + d,point1 - h);

							// With data gridlines off, only the first and last lines are drawn.
							if (!getShowDataGridlines()) {
								if (i == tickCount) break;
								i = tickCount - 1;
							}
						}else{
							int point1;
							if(getDescendingDataAxis()){
								point1 = (int)(plotRight - i * scale);
							}else{
								point1 = (int)(plotLeft + i * scale);
							}


							if(i==tickCount) point1 = plotRight;

								painter.drawLine(point1 + d,plotTop - h,point1 + d,plotBottom - h);
								painter.drawLine(point1,plotBottom,point1 + d,plotBottom - h);

							if (!getShowDataGridlines()) {
								if (i == tickCount) break;
								i = tickCount - 1;
							}

						}
					}
			}else{

				if(!getHorizontal()){
					scale=(double)plotHeight / (double)tickCount;
				}else{
					scale=(double)plotWidth / (double)tickCount;
				}
				if(scale<=45) return;
					for (int i= 0; i <= tickCount; i++) {
						if(!getHorizontal()){
							int point = (int)(plotTop + i * scale);
								painter.drawLine(plotLeft + d,point - h,plotRight + d,point - h);
								painter.drawLine(plotLeft,point,plotLeft + d,point - h);
							if (!getShowDataGridlines()) {
								if (i == tickCount) break;
								i = tickCount - 1;
							}
						}else{
								painter.drawLine((int) (plotLeft + i * scale + d),plotTop - h,(int) (plotLeft + i * scale + d),plotBottom - h);
								painter.drawLine((int) (plotLeft +i * scale),plotBottom,(int) (plotLeft + i * scale + d),plotBottom - h);
								if (!getShowDataGridlines()) {
									if (i == tickCount) break;
									i = tickCount - 1;
								}

						}
					}
			}
	}

	/**
	 * Expects dataValues2 to have at least one row, and xr and yr to hold at least
	 * dataValues2[0].length points. Each pair of neighbouring points becomes one face of the depth
	 * strip.
	 */
	private void drawDepthWalls(int [] xr,int [] yr,int d,int h){
		for (int s = 0; s <= (dataValues2 [0]).length - 2; s ++) {
			// In an upright, ascending chart the first face is skipped when it lies on the
			// baseline.
			if (s == 0 && !getHorizontal() && !getDescendingDataAxis() && (yr[s] == plotBottom || yr[s + 1] == plotBottom)) continue;
			painter.setColor(getSeriesColor(dataValues2.length - 1).darker());
			Polygon areaP=new Polygon();
			areaP.addPoint(xr[s],yr[s]);
			areaP.addPoint(xr[s + 1],yr[s + 1]);
			areaP.addPoint(xr[s + 1] + d,yr[s + 1] - h);
			areaP.addPoint(xr[s] + d,yr[s] - h);
			painter.fillPolygon(areaP);
			painter.setColor(Color.black);
			painter.drawPolygon(areaP);
		}
		painter.setColor(getSeriesColor(dataValues2.length - 1).darker());
		Polygon areaP=new Polygon();
		if(!getHorizontal()){
			areaP.addPoint(xr[(dataValues2 [0]).length - 1],yr[(dataValues2 [0]).length - 1]);
			areaP.addPoint(xr[(dataValues2 [0]).length - 1] + d,yr[(dataValues2 [0]).length - 1] - h);
			areaP.addPoint(plotRight+d,plotBottom - h);
			areaP.addPoint(plotRight,plotBottom);
		}else{
			areaP.addPoint(plotLeft,plotTop);
			areaP.addPoint(plotLeft + d,plotTop - h);
			areaP.addPoint(xr[0] + d,yr[0] - h);
			areaP.addPoint(xr[0],yr[0]);
		}
		painter.fillPolygon(areaP);
		painter.setColor(Color.black);
		painter.drawPolygon(areaP);
	}

	/**
	 * Draws only the closing face of drawDepthWalls, in the colour of series dim - 1.
	 */
	private void drawDepthWall(int dim,int [] xr,int [] yr,int d,int h){
			painter.setColor(getSeriesColor(dim - 1).darker());
			Polygon areaP=new Polygon();
			if(!getHorizontal()){
				areaP.addPoint(xr[(dataValues2 [0]).length - 1],yr[(dataValues2 [0]).length - 1]);
				areaP.addPoint(xr[(dataValues2 [0]).length - 1] + d,yr[(dataValues2 [0]).length - 1] - h);
				areaP.addPoint(plotRight+d,plotBottom - h);
				areaP.addPoint(plotRight,plotBottom);
			}else{
				areaP.addPoint(plotLeft,plotTop);
				areaP.addPoint(plotLeft + d,plotTop - h);
				areaP.addPoint(xr[0] + d,yr[0] - h);
				areaP.addPoint(xr[0],yr[0]);
			}
			painter.fillPolygon(areaP);
			painter.setColor(Color.black);
			painter.drawPolygon(areaP);
	}

	private void drawAxisTitles() {
		painter.setColor(Color.black);
		String label;
		String name="SansSerif";
		int style=Font.BOLD;
		int size;

		if((size=chartHeight / 25) < 150) size=150;

		if (size > chartHeight / 25) size=chartHeight / 25;

		if (getYAxisTitle().trim().length() != 0) {
			if(yAxisFontName != null && yAxisFontName.trim().length() != 0){
				name=yAxisFontName.trim();
			}
			if(getFontForKey(444)!=null){
				name=getFontForKey(444).getName();
				style=getFontForKey(444).getStyle();
				size=getFontForKey(444).getSize()*15;
			}

			// Sizes here are held at 15 times the point size, so a 10 point font is carried as 150
			// and divided back for the stored Font.
			setFontDataTitle(new Font(name,style,size / 15));

			FontMetrics fm=createFontMetrics(name,style,size);
			int size2=fm.stringWidth(getYAxisTitle());

			label=getYAxisTitle();
			// Half of what is left between the plot bottom and the element bottom after the text
			// height, which centres the title in that band.
			int subYaxis=((height+yPosition-plotBottom)-size)/2;
			if(!getHorizontal()){
			int textWidth=(chartHeight + size2) / 2;
			int textHeight=plotLeft - chartWidth/10+fm.getHeight()+75;
			if(getShowLegend() && getLegendPosition()==4){
			textHeight=plotLeft - chartWidth/10;
			}
			// Rotated by 90 so the title runs vertically. It is pulled closer to the plot when the
			// legend uses position 4.
			painter.drawTextAt(90,label,textHeight,yPosition + textWidth);
			}else{
			painter.drawString(label,plotLeft + (plotWidth -size2)/2,yPosition + height-subYaxis);
			}
		}

		if (groupsTitle.trim().length()!=0) {
			if(getFontForKey(443)==null){
			name="SansSerif";
			if (groupsFontName!=null && groupsFontName.trim().length()!=0)
				name=groupsFontName.trim();
			style=Font.BOLD;

			if((size=chartHeight / 25) < 150) size=150;

			if (size > chartHeight / 25) size=chartHeight / 25;
			}else{
				name=getFontForKey(443).getName();
				style=getFontForKey(443).getStyle();
				size=getFontForKey(443).getSize()*15;
			}

			setFontGroupsTitle(new Font(name,style,size / 15));

					Font f = engine.reportState.createFont(name,style,size);
					painter.setFont(f);
					FontMetrics fm = painter.getFontMetrics();
					int extraSpace=fm.getDescent();

			FontMetrics fm2=createFontMetrics(name,style,size);
			int size2=fm2.stringWidth(groupsTitle);

			int temp1=((height+yPosition-plotBottom)-size)/2;

			if(!getHorizontal()){
			painter.drawString(groupsTitle,plotLeft + (plotWidth-size2 )/2,yPosition + height-temp1);
			}else{
			// Lifted by the font descent so that descenders clear the top of the plot.
			painter.drawString(groupsTitle,xPosition + barGap+((plotLeft-xPosition)/2),plotTop - 150-extraSpace);
			}
		}
		drawChartTexts();
	}



	private void drawAxisLabels() {
		painter.setColor(Color.black);
		String name="SansSerif";
		int size;
		int style=Font.BOLD;
		if((size=chartHeight / 25) < 150) size=150;
		int rotz=0;
		int y=(int)((double)chartHeight / 3);
		int x=(int)((double)chartWidth / 2);
		if(getYAxisTitle().trim().length() != 0){
			if(getFontForKey(444)!=null){
				name=getFontForKey(444).getName();
				style=getFontForKey(444).getStyle();
				size=getFontForKey(444).getSize()*15;
			}else if(yAxisFontName != null && yAxisFontName.trim().length() != 0){
					name=yAxisFontName.trim();
			}

				setFontDataTitle(new Font(name,style,size / 15));
				FontMetrics fm=createFontMetrics(name,style,size);
				int size2=fm.stringWidth(getYAxisTitle());

				Point p=projectPoint(x,y,rotz);
				p.x=p.x+ offsetX2;
				p.y=p.y+ offsetY2;
				painter.drawString(getYAxisTitle(),p.x-size2 / 2,p.y - 45);
		}

		if(groupsTitle.trim().length() != 0){
			if(getFontForKey(443) == null){
				name="SansSerif";
				if(groupsFontName != null && groupsFontName.trim().length() != 0)
					name=groupsFontName.trim();
				style=Font.BOLD;
				if((size=chartHeight / 25) < 150) size=150;
			}else{
				name=getFontForKey(443).getName();
				style=getFontForKey(443).getStyle();
				size=getFontForKey(443).getSize()*15;
			}

			setFontGroupsTitle(new Font(name,style,size / 15));
			Font f=engine.reportState.createFont(name,style,size);
			painter.setFont(f);
			FontMetrics fm=painter.getFontMetrics();
			int size2=fm.stringWidth(groupsTitle);

			Point p=projectPoint(0,0,axisLeftPos);
			painter.drawString(groupsTitle,(chartWidth + p.x) / 2 - size2 / 2 + offsetX2,(chartHeight + p.y) / 2 + offsetY2);
		}

		if(getZAxisTitle().trim().length() != 0){
			name="SansSerif";
			if(fontSerienTitle != null && fontSerienTitle.trim().length() != 0)
				name=fontSerienTitle.trim();
			if((size=chartHeight / 25) < 150) size=150;

			Font f=engine.reportState.createFont(name,Font.BOLD,size);
			painter.setFont(f);
			FontMetrics fm=painter.getFontMetrics();
			int size2=fm.stringWidth(getZAxisTitle());

			Point p=projectPoint(0,0,axisLeftPos);
			painter.drawString(getZAxisTitle(),(p.x- size2) / 2 + offsetX2,(chartHeight + p.y) / 2 + offsetY2);
		}
	}

	final void drawChartTexts() {
		Font chartTextsFont;

		if (getDrawAdaptedLine()) {
				boolean b0=false;
				// The adapted line stays visible only for the chart styles listed here.
				if (getStyle() == 0
						|| getStyle() == 1
						|| getStyle() == 3
						|| getStyle() == 4
						|| getStyle() == 266
						|| getStyle() == 267
						|| getStyle() == 269
						|| getStyle() == 270
						|| getStyle() == 532
						|| getStyle() == 534)
										b0 = true;

				adaptedLineVisible &= b0;
		}

		if (getDrawAdaptedLine()) {
			painter.setColor(Color.red);
			if (getHorizontal()) {
				int point1 = 0;
				if(getDescendingDataAxis()){
					if(getAutoRange()){
						// With an automatic range the value is turned into axis steps before the
						// offset is removed. For example, value 50, axisStep 10, minOffset 2 and
						// scale 300 give (5 - 2) * 300 = 900 from the edge.
						point1 = plotRight - (int) ( ( ( (double)getAdaptedLineAt() / axisStep) - minOffset) * scale);
					}else{
						// With a manual range the distance from the data minimum is scaled
						// instead. For example, value 50, minimum 20, scale 300 and axisStep 10
						// give 900.
						point1 = plotRight - (int) ( ( ( (double)getAdaptedLineAt()-getDataValuesMin()) * scale) / axisStep);
					}
				}else{
					if(getAutoRange()){
						point1 = plotLeft + (int) ( ( ( (double)getAdaptedLineAt() / axisStep) - minOffset) * scale);
					}else{
						point1 = plotLeft + (int) ( ( ( (double)getAdaptedLineAt() - getDataValuesMin()) * scale) / axisStep);
					}
				}
					// Lines that fall outside the plot are not drawn.
					if ( (point1 < plotLeft) || (point1 > plotRight)) {

					}else{
						painter.drawLine(point1,plotTop,point1,plotBottom);
					}
			}else{
				int ii =0;
				if(getDescendingDataAxis()){
					if(getAutoRange()){
						ii = plotTop + (int) ( ( ( (double)getAdaptedLineAt() / axisStep) -
								minOffset) * scale);
					}else{
						ii = plotTop + (int) ( ( ( (double)getAdaptedLineAt() - getDataValuesMin() ) * scale) / axisStep);
					}
				}else{
					if(getAutoRange()){
						ii = plotBottom - (int) ( ( ( (double)getAdaptedLineAt() / axisStep) -
								minOffset) * scale);
					}else{
						ii = plotBottom - (int) ( ( ( (double)getAdaptedLineAt() - getDataValuesMin()) * scale) / axisStep);
					}
				}

					if ( (ii < plotTop) || (ii > plotBottom)) {
					}else{painter.drawLine(plotLeft,ii,plotRight,ii);
					}
			}
		}

		// Title
		int size=chartHeight/15;
		// Rounds down to a multiple of 15 with a floor of 210. For example, chartHeight 4000 gives
		// 266, which becomes 255.
		size=(size/15)*15;
		if(size<210) size=210;
		String name="SansSerif";
		int style=Font.BOLD;

		engine.reportState.createFont(name,style,size);

		int sub=0;

		if(title != null && title.length() > 0){
			if((chartTextsFont=getFontForKey(440)) != null) {
				name=chartTextsFont.getName();
				style=chartTextsFont.getStyle();
				size=chartTextsFont.getSize()*15;
				size=(size/15)*15;
			}else if(titleFontName.length() != 0){
				name=titleFontName;
			}

			setFontTitle(new Font(name,style,size / 15));
			engine.reportState.createFont(name,style,size);

			FontMetrics fm=createFontMetrics(name,style,size);
			int extraSpace=fm.getDescent();
			painter.setColor(Color.black);
			// sub adds up the height already used, so the subtitle lands below the title.
			sub+=(size+(2*extraSpace));
			int x=0;
			// Cut down when the title is wider than the chart less 15 on each side.
			if((chartWidth-15*2)<fm.stringWidth(title)){
				title=ReportLogger.truncateToWidth(title,fm,chartWidth);
			}
			x=(chartWidth-fm.stringWidth(title)) / 2 + fm.stringWidth("A");
			// The black copy, moved 30 right and 15 down, is drawn first so that it shows as a
			// shadow behind the coloured title.
			painter.drawString(title,x + 30 + xPosition,yPosition + sub+(1*15));
			painter.setColor(RDC.toJavaColor(getTextFontColor(10440)));
			painter.drawString(title,x + xPosition,yPosition + sub);
		}

		// SubTitle
		if(getSubTitle() != null && getSubTitle().length() > 0){
			if((chartTextsFont=getFontForKey(441)) != null){
				name=chartTextsFont.getName();
				style=chartTextsFont.getStyle();
				size=chartTextsFont.getSize()*15;
			}else{
				style=Font.BOLD;
				if((size=chartHeight / 25) < 150) size=150;
				name=subTitleFontName;
				if(subTitleFontName.length() == 0) name="SansSerif";
			}
			size=(size/15)*15;
			setFontSubTitle(new Font(name,style,size / 15));
			engine.reportState.createFont(name,style,size);
			FontMetrics fm=createFontMetrics(name,style,size);
			int extraSpace=fm.getDescent();
			sub+=(size+extraSpace);
			painter.setColor(RDC.toJavaColor(getTextFontColor(10441)));
			String subTitleStr=resolveSubTitle();

			int xPos=(chartWidth-fm.stringWidth(subTitleStr)) / 2;
			painter.drawString(subTitleStr,xPosition + xPos,yPosition + sub);
		}

		// Footnote
		if (getFootnoteTitle() != null && getFootnoteTitle().trim().length()>0) {
			if ((chartTextsFont=getFontForKey(442)) != null) {
				name=chartTextsFont.getName();
				style=chartTextsFont.getStyle();
				size=chartTextsFont.getSize()*15;
			} else {
				style=Font.ITALIC;
				size=chartHeight / 25;
				if(size<120) size=120;
				name=footnoteFontName;
				if (name.length()==0) name="SansSerif";
			}

			setFontFootnoteTitle(new Font(name,style,size / 15));
			FontMetrics fm=createFontMetrics(name,style,size);


			painter.setColor(RDC.toJavaColor(getTextFontColor(10442)));
			// Right-aligned with a margin one "A" wide, and placed 30 above the chart bottom.
			painter.drawString(footNote,xPosition + chartWidth - fm.stringWidth(footNote+"A"),yPosition + chartHeight - (2*15));

		}



	}

	/**
	 * Replaces the subtitle only for automatic texts that start with "For @". The value comes from
	 * the group name field of the group enclosing this element. The casts expect the parent to be
	 * a Section inside an Area. On a ReportException the message goes to the engine and the stored
	 * subtitle is returned unchanged.
	 */
	final String resolveSubTitle() {
		String subTitleStr = getSubTitle();
		if (chartType!=0 && getSubTitleAutoText() && subTitleStr.startsWith("For @")) {
			Group g = ((Area) ((Section) getParent()).getParent()).findGroup();
			// replace the automatic subtitle with the current value of the group name field
			Object data=null;
			try {
				data = FieldValueReader.getFieldValue(false, g.getGroupNameField());
			}catch(ReportException re) {
			    engine.setErrorMsg(re.getMessage());
			    ReportLogger.logFailure(re);
			}
			if (data!=null) subTitleStr=data.toString();
		}
		return subTitleStr;
	}

	/**
	 * Sets the font with the given name, style and size on the painter and returns its metrics.
	 */
	private FontMetrics createFontMetrics(String name, int style, int size) {
	    // A pooled painter below version 3, or one with no embedded font subset for this name and
	    // style, gets its font from the report state. Any other painter gets a plain Font.
	    boolean disableEmbedding=false;
      if ((Object) painter instanceof PooledGraphics) {
	      disableEmbedding=true;
	      if (((PooledGraphics) (Object) painter).version >= 3) {
	          com.inet.report.pool.TrueTypeSubsetWriter writer=com.inet.report.pool.FontMetricsPool.resolveEmbeddedFont(name, style, null, true);
	          if (writer!=null) {
	           disableEmbedding=false;
	          }
	        }
	     }
	  Font f=null;
	      if (disableEmbedding) {
	        f = engine.reportState.createFont(name,style,size);
	      } else {
	        f = new Font(name,style,size);
	      }
	   painter.setFont(f);
	   return painter.getFontMetrics();
	  }

	/**
	 * Axis label metrics always use a plain style. Only the font name is taken from key 445 or
	 * fontName.
	 */
	private FontMetrics getAxisLabelMetrics(int size) {
		int style=Font.PLAIN;
		String name="SansSerif";
		if(getFontForKey(445) != null){
			name=getFontForKey(445).getName();
		}else if(fontName.trim().length() != 0){
				name=fontName.trim();
		}
	    boolean disableEmbedding=false;
	      if ((Object) painter instanceof PooledGraphics) {
	          disableEmbedding=true;
	          if (((PooledGraphics) (Object) painter).version >= 3) {
	              com.inet.report.pool.TrueTypeSubsetWriter writer=com.inet.report.pool.FontMetricsPool.resolveEmbeddedFont(name, style, null, true);
	              if (writer!=null) {
	               disableEmbedding=false;
	              }
	            }
	         }
	      Font f=null;
	      if (disableEmbedding) {
	        f = engine.reportState.createFont(name,style,size);
	      } else {
	        f = new Font(name,style,size);
	      }

		painter.setFont(f);
		return painter.getFontMetrics();
	}



	private void drawLegend(boolean justComputed) {
		if(!getShowLegend())	return;


		// Legend text size is limited to the range 120 to 210.
		int size=chartHeight / 28;
		if(size>210)size=210;
		if(size<120)size=120;

		FontMetrics fm=getAxisLabelMetrics(size);
		painter.setColor(Color.black);
		String vals[]=getSeriesNames();

		int height=fm.getHeight();
		int extra=fm.getAscent()+15;
		int len=0;
		// The widest series name sets the column width for every legend entry.
		for(int j= 0;j < vals.length;j++){
			int q=fm.stringWidth(vals[j]);
			if(len<q){
				len=q;
			}
		}


		placeLegend(height,len,vals.length,false,justComputed);
		// In compute-only mode, placement is done but nothing is drawn, and the legend stays
		// relative to the element.
		if(justComputed)return;
		legendX=(legendX + xPosition);
		legendY=(legendY + yPosition);

		int pos=0;
		for(int j= 0;j < legendRows;j++){
			for(int k= 0;k < legendColumns;k++){
				painter.setColor(getSeriesColor(pos));
				MarkerRenderer.drawMarker(painter,getMarkerShape(),legendX,legendY,height,k,3,j,len);
				painter.setColor(Color.black);
				painter.drawString(vals[pos],legendX+ (2*height)  + k*((3*height)+len),legendY + (j*height) + extra+15);
				// Stops once the last name is drawn, so a last row that is only partly filled is
				// allowed.
				if(pos++==vals.length-1)break;
			}
		}
	}

}
