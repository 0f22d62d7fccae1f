/*
 * Converts the report's chart model into JFreeChart charts and draws them into a given area of a
 * Graphics2D. draw looks at the model's plot. A single AbstractPlot runs through createChart, then
 * applyChartLayout, then JFreeChart.draw. A CombinedPlot builds one chart per subplot and either
 * merges each later subplot's dataset, renderer, axis and markers into the first chart, or adds
 * every subplot to a shared combined domain or range plot. createChart takes its data either from
 * arrays given to setDatasets or from the model through PlotDataBuilder, and keeps that builder's
 * color list in dataSource for the styling that follows, so each createChart must come before the
 * applyChartLayout for the same plot.
 */
package com.inet.report.chart;

import com.inet.chart3d.Chart3DStyles;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.axis.AxisType;
import com.inet.chart3d.axis.NumericAxis;
import com.inet.chart3d.axis.TextAxis;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.PlotDataBuilder;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportMessageBundle;
import com.inet.report.chart.axis.AxisPosition;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.jfree.ChartDrawingSupplier;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.chart.jfree.data.ScatterDataset;
import com.inet.report.chart.jfree.data.StockDataset;
import com.inet.report.chart.jfree.label.PieLegendTitle;
import com.inet.report.chart.jfree.plot.Pie2DPlot;
import com.inet.report.chart.jfree.plot.Pie3DPlot;
import com.inet.report.chart.jfree.plot.PolarChartPlot;
import com.inet.report.chart.jfree.plot.Ring2DPlot;
import com.inet.report.chart.jfree.plot.Ring3DPlot;
import com.inet.report.chart.jfree.renderer.BubbleRenderer;
import com.inet.report.chart.jfree.renderer.ContinuousAreaRenderer;
import com.inet.report.chart.jfree.renderer.StackedArea2DRenderer;
import com.inet.report.chart.jfree.renderer.StackedArea3DRenderer;
import com.inet.report.chart.jfree.renderer.StackedPolarRenderer;
import com.inet.report.chart.jfree.renderer.StockRenderer;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousAreaPlot;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarPlot;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLinePlot;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.LinePlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PlotStyler;
import com.inet.report.chart.plot.PolarPlot;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;

import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.SortOrder;
import org.jfree.util.TableOrder;

/**
 * Builds and draws the chart of one report chart model. The fields datasetsProvided and datasets
 * decide where data comes from. dataSource carries the color list from each createChart call to
 * the next applyChartLayout call, so those two calls stay paired for every plot.
 */
public class ChartBuilder {

	static {
		//Register our new theme instance.
		ChartFactory.setChartTheme(new PlainChartTheme());
	}

	/**
	 * Model that supplies the plot definition, legend, titles and background color for every chart
	 * this builder creates.
	 */
	private final Chart2 reportChart;
	/**
	 * Prepared datasets indexed by subplot number: createChart reads datasets[datasetIndex], so a
	 * combined plot needs one entry per subplot and a single plot uses entry 0.
	 */
	private Dataset[] datasets;
	/**
	 * Tri-state source switch: TRUE uses the datasets array, FALSE reports missing chart data,
	 * null builds data from the model's own dataset.
	 */
	private Boolean datasetsProvided;
	/**
	 * Color list from the most recent PlotDataBuilder run, handed to PlotStyler; it is only
	 * replaced when data is built from the model, so with provided datasets it keeps whatever
	 * value it had before.
	 */
	private IndexColorList dataSource;

	/**
	 * creates a new ChartBuilder with the provided chart.
	 * 
	 * @param reportChart
	 */
	public ChartBuilder(Chart2 reportChart) {
		this.reportChart = reportChart;
	}

	/**
	 * sets the datasets for this chartbuilder. The plot is not used to compute
	 * the buit in dataset and it is assumed that the dataset is already for the
	 * right type of plot.
	 * @param datasetsProvided if <code>true</code>, the datasets are used to build the chart. If <code>false</code>
	 *        the verification error is <i>Chart data missing</i>. If <code>null</code> the datasets are not used.
	 * @param datasets the datasets array to use to build the charts.
	 */
	public void setDatasets(Boolean datasetsProvided, Dataset[] datasets) {
		// Only the array reference and flag are stored; they take effect on the next draw call and
		// apply to every subplot index that draw uses.
		this.datasets = datasets;
		this.datasetsProvided = datasetsProvided;
	}

	/**
	 * Plots that are neither AbstractPlot nor CombinedPlot fall through both checks, so nothing is
	 * drawn and no exception is raised.
	 */
	public void draw(Graphics2D g2d, Rectangle2D area) throws ReportException {
		if (reportChart.getPlot() instanceof AbstractPlot) {
			drawPlot(g2d, area, (AbstractPlot) reportChart.getPlot());
		} else if (reportChart.getPlot() instanceof CombinedPlot) {
			drawCombinedPlot(g2d, area, (CombinedPlot) reportChart.getPlot());
		}
	}

	private void drawPlot(Graphics2D g2d, Rectangle2D area, AbstractPlot plot) throws ReportException {
		// A single plot always reads dataset index 0 when datasets are provided.
		JFreeChart jfreeChart = createChart(plot, 0);
		if (jfreeChart != null) {
			// Layout must follow createChart because PlotStyler needs the dataSource color list
			// that createChart just stored, and it must precede draw so titles, colors and legend
			// width are in place when painting.
			applyChartLayout(jfreeChart, plot, area);
			jfreeChart.draw(g2d, area);
		}
		else {
			// A null chart comes from createChartForPlot when the plot type matches no known model
			// class; here it is only reported and the area is left blank.
			BaseUtils.error("Could not draw chart, jfreechart is null");
		}
	}

	private void drawCombinedPlot(Graphics2D g2d, Rectangle2D area, CombinedPlot plot) throws ReportException {
		// Stays null until subplot 0 has been built; every later merge or add uses the chart
		// created for index 0.
		JFreeChart jfreeChart = null;
		// types 0 and 1 merge the subplots into the first plot, types 2 and 3 stack them in a combined plot
		switch (plot.getCombineType()) {
			case 1:
			case 0:
				// Each subplot i is built from its own data (datasets[i] when provided) and fully
				// styled before merging, so its renderer, axes and markers carry their final look
				// into the host plot.
				for (int i = 0; i < plot.size(); i++) {
					JFreeChart jfreeSubPlot = createChart(plot.getPlot(i), i);
					if (jfreeSubPlot != null) {
						applyChartLayout(jfreeSubPlot, plot.getPlot(i), area);
						// Subplot 0's chart becomes the host; its titles, legend and plot are the
						// ones finally drawn.
						if (i == 0) {
							jfreeChart = jfreeSubPlot;
						} else if (jfreeChart.getPlot() instanceof CategoryPlot) {
							mergeCategoryPlot(reportChart, (CategoryPlot) jfreeChart.getPlot(), (CategoryPlot) jfreeSubPlot.getPlot(), i, plot.getCombineType());
						} else if (jfreeChart.getPlot() instanceof XYPlot) {
							mergeXYPlot((XYPlot) jfreeChart.getPlot(), (XYPlot) jfreeSubPlot.getPlot(), i, plot.getCombineType());
						}
					} else {
						// Unlike the single-plot path, a subplot that yields no chart aborts the
						// whole combined chart with a ReportException.
						throw ReportExceptions.createExceptionForMessage("Could not draw combined chart " + i + ", jfreechart is null");
					}
				}
				break;
			case 3:
			case 2:
				// Stacking path: each subplot keeps its own plot area, laid out next to the others
				// inside one combined plot.
				for (int i = 0; i < plot.size(); i++) {
					JFreeChart jfreeSubPlot = createChart(plot.getPlot(i), i);
					if (jfreeSubPlot != null) {
						applyChartLayout(jfreeSubPlot, plot.getPlot(i), area);
						if (i == 0) {
							// The combined container is built from subplot 0, which decides
							// whether the shared axis is a category or XY axis; subplot 0 is then
							// added by the next line just like the others.
							jfreeChart = createCombinedChart(jfreeSubPlot, reportChart);
						}
						addCombinedSubplot(jfreeChart, jfreeSubPlot);
					} else {
						throw ReportExceptions.createExceptionForMessage("Could not draw combined chart " + i + ", jfreechart is null");
					}
				}
				break;
			default:
		}
		// The host chart now holds every subplot, either merged into its plot or added to its
		// combined plot.
		jfreeChart.draw(g2d, area);
	}

	/**
	 * Folds subplot nr into the host plot at dataset, renderer and axis slot nr, for nr counting
	 * from 1. crossType 0 gives the subplot its own range axis and 1 its own domain axis; any
	 * other value leaves it on the host's shared axes. Only foreground markers are copied. The
	 * legend is merged only when either plot already has fixed legend items.
	 */
	private static void mergeCategoryPlot(Chart2 reportChart, CategoryPlot plot, CategoryPlot subplot, int nr, int crossType) {
		if (nr == 1) {
			// Done once, when the first subplot arrives: FORWARD order paints dataset 0 first and
			// later datasets on top of it.
			plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
			if (plot.getRenderer() instanceof AbstractCategoryItemRenderer && plot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
				AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) plot.getRenderer();
				ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier) plot.getDrawingSupplier();
				if (!drawingSupplier.isDefaultStyle()) {
					renderer.setDrawingSupplier(drawingSupplier);
				}
			}
		}
		subplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		if (subplot.getRenderer() instanceof AbstractCategoryItemRenderer && subplot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
			AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) subplot.getRenderer();
			ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier) subplot.getDrawingSupplier();
			// Same rule for the subplot: a custom supplier stays with its own renderer, while a
			// default-style supplier is installed on the host plot and serves every renderer that
			// has no supplier of its own.
			if (!drawingSupplier.isDefaultStyle()) {
				renderer.setDrawingSupplier(drawingSupplier);
			} else {
				plot.setDrawingSupplier(drawingSupplier);
			}
		}
		// The subplot's dataset and renderer objects are now used by the host at index nr; the
		// subplot plot itself is never drawn.
		plot.setDataset(nr, subplot.getDataset());
		plot.setRenderer(nr, subplot.getRenderer());
		// 0: the subplot keeps its own range axis, 1: its own domain axis
		if (crossType == 0) {
			// Axis slot and dataset index are the same, so mapDatasetToRangeAxis(nr, nr) plots
			// dataset nr against range axis nr. For example, with crossType 0 the second merged
			// subplot (nr = 2) gets range axis 2 at the location it had in its own chart.
			plot.setRangeAxis(nr, subplot.getRangeAxis());
			plot.mapDatasetToRangeAxis(nr, nr);
			plot.setRangeAxisLocation(nr, subplot.getRangeAxisLocation());
		} else if (crossType == 1) {
			plot.setDomainAxis(nr, subplot.getDomainAxis());
			plot.mapDatasetToDomainAxis(nr, nr);
			plot.setDomainAxisLocation(nr, subplot.getDomainAxisLocation());
		}
		// marker
		Collection<Marker> markers = subplot.getRangeMarkers(Layer.FOREGROUND);
		if (markers != null) {
			for (Marker marker : markers) {
				plot.addRangeMarker(nr, marker, Layer.FOREGROUND);
			}
		}
		Collection<CategoryMarker> catMarkers = subplot.getDomainMarkers(Layer.FOREGROUND);
		if (catMarkers != null) {
			for (CategoryMarker marker : catMarkers) {
				plot.addDomainMarker(nr, marker, Layer.FOREGROUND);
			}
		}
		// legend
		LegendItemCollection items1 = plot.getFixedLegendItems();
		LegendItemCollection items2 = subplot.getFixedLegendItems();
		if (items1 != null || items2 != null) {
			if(items1 != null) {
				if(items2 != null) {
					items1.addAll(items2);
				} else {
					items1.addAll(getCategoryLegendItems(reportChart, subplot, nr));
				}
			} else {
				items1 = new LegendItemCollection();
				items1.addAll(getCombinedLegendItems(reportChart, plot, nr - 1));
				items1.addAll(items2);
				plot.setFixedLegendItems(items1);
			}
		}
	}

	/**
	 * Returns the plot's fixed legend items when present. Otherwise it builds items from the
	 * plot's primary dataset and renderer, asking the renderer for dataset index datasetIndex. A
	 * missing dataset or renderer yields an empty collection, and null items from the renderer are
	 * skipped.
	 */
	private static LegendItemCollection getCategoryLegendItems(Chart2 reportChart, CategoryPlot plot, int datasetIndex) {
		LegendItemCollection col = plot.getFixedLegendItems();
		if(col == null) {
			col = new LegendItemCollection();
			CategoryDataset dataset = plot.getDataset();
			CategoryItemRenderer renderer;
			LegendItem legendItem;
			if (dataset != null) {
				renderer = plot.getRenderer();
				if (renderer != null) {
					// The report model must hold a CombinedPlot here, which is only true on the
					// combined drawing path that calls this method.
					CombinedPlot cPlot = (CombinedPlot) reportChart.getPlot();
					AbstractPlot abstractPlot = cPlot.getPlot(datasetIndex);
					// Without color-by-series the loop runs over the dataset's column count; with
					// color-by-series it runs over the row count. Each index is passed to the
					// renderer as the series index.
					if (!abstractPlot.isColorBySeries())
						for (int series = 0; series < dataset.getColumnCount(); series++) {
							legendItem = renderer.getLegendItem(datasetIndex, series);
							if (legendItem != null) {
								col.add(legendItem);
							}
						}
					else
						for (int category = 0; category < dataset.getRowCount(); category++) {
							legendItem = renderer.getLegendItem(datasetIndex, category);
							if (legendItem != null) {
								col.add(legendItem);
							}
						}
				}
			}
		}
		return col;
	}

	/**
	 * Builds legend items for every host dataset from 0 through datasetIndex inclusive.
	 * mergeCategoryPlot passes nr - 1, so for nr = 3 the items come from datasets 0, 1 and 2,
	 * which are already in the host. Slots without a dataset or renderer are skipped, and existing
	 * fixed items are returned unchanged.
	 */
	private static LegendItemCollection getCombinedLegendItems(Chart2 reportChart, CategoryPlot plot, int datasetIndex) {
		LegendItemCollection col = plot.getFixedLegendItems();
		if(col == null) {
			col = new LegendItemCollection();
			for(int n = 0; n <= datasetIndex; n++) {
				CategoryDataset dataset = plot.getDataset(n);
				CategoryItemRenderer renderer;
				LegendItem legendItem;
				if (dataset != null) {
					renderer = plot.getRenderer(n);
					if (renderer != null) {
						CombinedPlot cPlot = (CombinedPlot) reportChart.getPlot();
						AbstractPlot abstractPlot = cPlot.getPlot(datasetIndex);
						// The choice between columns and rows is read from the model subplot at
						// datasetIndex and used for every slot n.
						if (!abstractPlot.isColorBySeries()) {
							for (int series = 0; series < dataset.getColumnCount(); series++) {
								legendItem = renderer.getLegendItem(n, series);
								if (legendItem != null) {
									col.add(legendItem);
								}
							}
						} else {
							for (int category = 0; category < dataset.getRowCount(); category++) {
								legendItem = renderer.getLegendItem(n, category);
								if (legendItem != null) {
									col.add(legendItem);
								}
							}
						}
					}
				}
			}
		}
		return col;
	}

	/**
	 * XY counterpart of mergeCategoryPlot, with the same supplier, axis-slot and foreground-marker
	 * rules. It does no legend merging, so merged XY charts keep JFreeChart's automatic legend
	 * built from all renderers.
	 */
	private static void mergeXYPlot(XYPlot plot, XYPlot subplot, int nr, int crossType) {
		if (nr == 1) {
			plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
			if (plot.getRenderer() instanceof AbstractXYItemRenderer && plot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
				AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) plot.getRenderer();
				ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier) plot.getDrawingSupplier();
				if (!drawingSupplier.isDefaultStyle()) {
					renderer.setDrawingSupplier(drawingSupplier);
				}
			}
		}
		subplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		if (subplot.getRenderer() instanceof AbstractXYItemRenderer && subplot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
			AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) subplot.getRenderer();
			ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier) subplot.getDrawingSupplier();
			if (!drawingSupplier.isDefaultStyle()) {
				renderer.setDrawingSupplier(drawingSupplier);
			} else {
				plot.setDrawingSupplier(drawingSupplier);
			}
		}
		// The renderer is placed before the dataset here, whereas the category merge places the
		// dataset first; both end with the pair stored at index nr.
		plot.setRenderer(nr, subplot.getRenderer());
		plot.setDataset(nr, subplot.getDataset());
		if (crossType == 0) {
			plot.setRangeAxis(nr, subplot.getRangeAxis());
			plot.mapDatasetToRangeAxis(nr, nr);
			plot.setRangeAxisLocation(nr, subplot.getRangeAxisLocation());
		} else if (crossType == 1) {
			plot.setDomainAxis(nr, subplot.getDomainAxis());
			plot.mapDatasetToDomainAxis(nr, nr);
			plot.setDomainAxisLocation(nr, subplot.getDomainAxisLocation());
		}
		Collection<Marker> markers = subplot.getRangeMarkers(Layer.FOREGROUND);
		if (markers != null) {
			for (Marker marker : markers) {
				plot.addRangeMarker(nr, marker, Layer.FOREGROUND);
			}
		}
		// Domain markers are read from the subplot as plain Marker values, so value and interval
		// markers are both carried over.
		Collection<Marker> catMarkers = subplot.getDomainMarkers(Layer.FOREGROUND);
		if (catMarkers != null) {
			for (Marker marker : catMarkers) {
				plot.addDomainMarker(nr, marker, Layer.FOREGROUND);
			}
		}
	}

	/**
	 * Adds a styled subplot chart's plot to the combined plot built by createCombinedChart, after
	 * applying the same drawing-supplier rule as the merges. The subplot must be of the same plot
	 * family as the combined chart, because it is cast to that family.
	 */
	private static void addCombinedSubplot(JFreeChart combinedChart, JFreeChart subplot) {
		Plot plot = combinedChart.getPlot();
		if (combinedChart.getPlot() instanceof CategoryPlot) {
			CategoryPlot catPlot = (CategoryPlot) subplot.getPlot();
			if (catPlot.getRenderer() instanceof AbstractCategoryItemRenderer && catPlot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
				AbstractCategoryItemRenderer renderer = (AbstractCategoryItemRenderer) catPlot.getRenderer();
				ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier) catPlot.getDrawingSupplier();
				if (!drawingSupplier.isDefaultStyle()) {
					renderer.setDrawingSupplier(drawingSupplier);
				} else {
					// A default-style supplier goes onto the combined container plot, not onto the
					// subplot.
					plot.setDrawingSupplier(drawingSupplier);
				}
			}

			// CombinedDomain and CombinedRange plots both extend CategoryPlot, so the family check
			// above is true for either one, and the concrete type picks the add method.
			if (plot instanceof CombinedDomainCategoryPlot) {
				((CombinedDomainCategoryPlot) plot).add(catPlot);
			} else if (plot instanceof CombinedRangeCategoryPlot) {
				((CombinedRangeCategoryPlot) plot).add(catPlot);
			}
		} else if (combinedChart.getPlot() instanceof XYPlot) {
			XYPlot xyPlot = (XYPlot) subplot.getPlot();
			if (xyPlot.getRenderer() instanceof AbstractXYItemRenderer && xyPlot.getDrawingSupplier() instanceof ChartDrawingSupplier) {
				AbstractXYItemRenderer renderer = (AbstractXYItemRenderer) xyPlot.getRenderer();
				ChartDrawingSupplier drawingSupplier = (ChartDrawingSupplier) xyPlot.getDrawingSupplier();
				if (!drawingSupplier.isDefaultStyle()) {
					renderer.setDrawingSupplier(drawingSupplier);
				} else {
					plot.setDrawingSupplier(drawingSupplier);
				}
			}
			if (plot instanceof CombinedDomainXYPlot) {
				((CombinedDomainXYPlot) plot).add(xyPlot);
			} else if (plot instanceof CombinedRangeXYPlot) {
				((CombinedRangeXYPlot) plot).add(xyPlot);
			}
		}
	}

	/**
	 * Creates the stacking container from subplot 0. Combine type 3 shares subplot 0's range axis
	 * across all subplots, and type 2 shares its domain axis. The orientation follows subplot 0.
	 * The title, TextTitle subtitles and legend appearance are copied from subplot 0's already
	 * styled chart.
	 */
	private static JFreeChart createCombinedChart(JFreeChart jfreeSubPlot, Chart2 reportChart) {
		JFreeChart jfreeChart;
		// The legend is shown only when the report legend maps to an edge; a null edge means no
		// legend.
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		CombinedPlot plot = ((CombinedPlot) reportChart.getPlot());
		CategoryPlot catplot = null;
		XYPlot xyplot = null;
		Plot subplot = jfreeSubPlot.getPlot();
		if (subplot instanceof CategoryPlot) {
			CategoryPlot catPlot = (CategoryPlot) subplot;
			if (plot.getCombineType() == 3) {
				catplot = new CombinedRangeCategoryPlot(catPlot.getRangeAxis());
			} else if(plot.getCombineType() == 2) {
				catplot = new CombinedDomainCategoryPlot(catPlot.getDomainAxis());
			}
			catplot.setOrientation(catPlot.getOrientation());
		} else if (subplot instanceof XYPlot) {
			XYPlot xyPlot = (XYPlot) subplot;
			if (plot.getCombineType() == 3) {
				xyplot = new CombinedRangeXYPlot(xyPlot.getRangeAxis());
			} else if(plot.getCombineType() == 2) {
				xyplot = new CombinedDomainXYPlot(xyPlot.getDomainAxis());
			}
			xyplot.setOrientation(xyPlot.getOrientation());
		}
		if (catplot != null) {
			// The empty title and its font are placeholders; setTitle below replaces the title
			// with subplot 0's title object.
			jfreeChart = new JFreeChart("", new Font("SansSerif", Font.BOLD, 12), catplot, showLegend);
		} else {
			jfreeChart = new JFreeChart("", new Font("SansSerif", Font.BOLD, 12), xyplot, showLegend);
		}
		// A null background paint means JFreeChart fills no chart background.
		jfreeChart.setBackgroundPaint(null);
		TextTitle title = jfreeSubPlot.getTitle();
		// The same TextTitle instances are now attached to both charts, so the combined chart
		// shows the header, subtitle and footnote styled by applyTitles.
		jfreeChart.setTitle(title);
		List<Title> subtitles = jfreeSubPlot.getSubtitles();
		for (int n = 0; n < subtitles.size(); n++) {
			// Only TextTitle subtitles are copied; the subplot's LegendTitle is skipped because
			// the new chart has its own legend, which is restyled below.
			if (subtitles.get(n) instanceof TextTitle) {
				jfreeChart.addSubtitle((TextTitle)subtitles.get(n));
			}
		}
		LegendTitle orgLegend = jfreeSubPlot.getLegend();
		LegendTitle newLegend = jfreeChart.getLegend();
		if (newLegend != null && orgLegend != null) {
			newLegend.setBackgroundPaint(orgLegend.getBackgroundPaint());
			newLegend.setPosition(orgLegend.getPosition());
			newLegend.setItemFont(orgLegend.getItemFont());
			newLegend.setItemPaint(orgLegend.getItemPaint());
			newLegend.setFrame(orgLegend.getFrame());
		}
		return jfreeChart;
	}

	/**
	 * Resolves the data for one plot and builds its chart. With datasetsProvided TRUE,
	 * datasets[datasetIndex] is used as is, without verification. With FALSE, the missing-data
	 * message is reported and the chart is built with null data. With null, the model dataset is
	 * verified against the style and converted by PlotDataBuilder, and any failure ends in a
	 * ChartDataMissing ReportException.
	 */
	private JFreeChart createChart(AbstractPlot plot, int datasetIndex) throws ReportException {
		Dataset jfreeData = null;
		if (datasetsProvided != null) {
			if (datasetsProvided) {
				jfreeData = datasets[datasetIndex];
			}else {
				BaseUtils.error(ReportMessageBundle.getStaticInstance().getMsg("ChartDataMissing"));
			}
		} else {
			if (plot.getDataset() == null) {
				throw ReportExceptions.createExceptionForMessage("ChartDataMissing");
			}
			String errorMsg;
			// verify returns an empty string when the dataset fits the style; any other text is an
			// error message, reported before the exception is thrown.
			if ((errorMsg = plot.getDataset().verify(plot.getStyle())).length() == 0) {
				PlotDataBuilder pdb = new PlotDataBuilder(plot);
				jfreeData = pdb.createDataset();
				// Kept for applyChartLayout, which passes it to PlotStyler for series colors.
				dataSource = pdb.getColorList();
			}else {
				BaseUtils.error(errorMsg);
				throw ReportExceptions.createExceptionForMessage("ChartDataMissing");
			}
		}
		return createChartForPlot(plot, jfreeData);
	}

	/**
	 * Checks run in this order and the first match wins, so a model class that matched more than
	 * one check would be handled by the earlier branch. An unmatched plot returns null, which
	 * drawPlot reports and drawCombinedPlot turns into an exception.
	 */
	private JFreeChart createChartForPlot(AbstractPlot plot, Dataset data) {
		if (plot instanceof GanttPlot) {
			return createGanttChart((GanttPlot) plot, data);
		}
		if (plot instanceof PiePlot) {
			return createPieChart((PiePlot) plot, data);
		}
		if (plot instanceof AreaPlot) {
			return createAreaChart((AreaPlot) plot, data);
		}
		if (plot instanceof BarPlot) {
			return createBarChart((BarPlot) plot, data);
		}
		if (plot instanceof Chart3DPlot) {
			return create3DChart((Chart3DPlot) plot, data);
		}
		if (plot instanceof ContinuousAreaPlot) {
			return createContinuousAreaChart((ContinuousAreaPlot) plot, data);
		}
		if (plot instanceof ContinuousBarPlot) {
			return createContinuousBarChart((ContinuousBarPlot) plot, data);
		}
		if (plot instanceof ContinuousLinePlot) {
			return createContinuousLineChart((ContinuousLinePlot) plot, data);
		}
		if (plot instanceof LinePlot) {
			return createLineChart((LinePlot) plot, data);
		}
		if (plot instanceof PolarPlot) {
			return createPolarChart((PolarPlot) plot, data);
		}
		if (plot instanceof StockPlot) {
			return createStockChart((StockPlot) plot, data);
		}
		if (plot instanceof com.inet.report.chart.plot.XYPlot) {
			return createXYChart((com.inet.report.chart.plot.XYPlot) plot, data);
		}
		return null;
	}

	/**
	 * Expects an IntervalCategoryDataset. Tooltips and URLs are always off because the chart is
	 * only painted. ChartFactory applies the theme registered in the static block, so no explicit
	 * theme call is needed here.
	 */
	private JFreeChart createGanttChart(GanttPlot plot, Dataset data) {
		IntervalCategoryDataset dataset = (IntervalCategoryDataset) data;
		JFreeChart jfreeChart;
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		boolean drawTooltips = false;
		boolean drawUrls = false;
		String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());
		jfreeChart = ChartFactory.createGanttChart("", categoryTitle, valueTitle, dataset, showLegend, drawTooltips, drawUrls);
		return jfreeChart;
	}

	/**
	 * Picks the pie plot class from the style. PIE3D_MULTIPLE uses a MultiplePiePlot that extracts
	 * by column, drawing one pie per dataset column from a template chart with a Pie3DPlot, a
	 * bottom title and no legend. The single pie styles get a 5-unit inset on the left, bottom and
	 * right and none on top. Shared pie settings and the theme are applied last.
	 */
	private JFreeChart createPieChart(PiePlot plot, Dataset data) {
		JFreeChart jfreeChart;
		JFreeChart subChart = null;
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		ChartStyle chartStyle = plot.getStyle();
		if (chartStyle.equals(MultiplePieStyle.PIE3D_MULTIPLE)) {
			MultiplePiePlot mPlot = new MultiplePiePlot((CategoryDataset) data);
			mPlot.setDataExtractOrder(TableOrder.BY_COLUMN);
			mPlot.setBackgroundPaint(null);
			mPlot.setOutlineStroke(null);
			subChart = new JFreeChart(new Pie3DPlot(null));
			TextTitle title = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 12));
			title.setPosition(RectangleEdge.BOTTOM);
			subChart.setTitle(title);
			// The template chart's legend is removed so the small pies carry no legend of their
			// own; the outer chart owns the only legend.
			subChart.removeLegend();
			subChart.setBackgroundPaint(null);
			mPlot.setPieChart(subChart);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, mPlot, showLegend);
		} else if(chartStyle.equals(PieStyle.PIE2D)) {
			org.jfree.chart.plot.PiePlot plot2d = new Pie2DPlot((PieDataset) data);
			plot2d.setInsets(new RectangleInsets(0, 5, 5, 5));
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot2d, showLegend);
		} else if(chartStyle.equals(PieStyle.PIE3D)) {
			Pie3DPlot plot3d = new Pie3DPlot((PieDataset) data);
			plot3d.setInsets(new RectangleInsets(0, 5, 5, 5));
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot3d, showLegend);
		} else if(chartStyle.equals(PieStyle.RING2D)) {
			Ring2DPlot plot2d = new Ring2DPlot((PieDataset) data);
			plot2d.setInsets(new RectangleInsets(0, 5, 5, 5));
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot2d, showLegend);
		} else if(chartStyle.equals(PieStyle.RING3D)) {
			Ring3DPlot plot3d = new Ring3DPlot((PieDataset) data);
			// Ring3D is the only style that sets an interior gap (0.2) and a thin 0.5 outline
			// instead of insets.
			plot3d.setInteriorGap(0.2);
			plot3d.setBaseSectionOutlineStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot3d, showLegend);
		} else {
			throw new IllegalStateException("Unknown chart style");
		}
		Plot jfreePlot = jfreeChart.getPlot();
		// Only Pie2DPlot charts with a visible legend have their standard legend replaced by a
		// PieLegendTitle built around it, keeping one legend on the chart.
		if(jfreePlot instanceof Pie2DPlot && showLegend) {
			LegendTitle legend = jfreeChart.getLegend();
			if(legend != null) {
				PieLegendTitle newLegend = new PieLegendTitle(legend);
				jfreeChart.removeLegend();
				jfreeChart.addLegend(newLegend);
			}
		}
		org.jfree.chart.plot.PiePlot piePlot = null;
		// For multiple pies, the common settings go to the template pie plot, since the outer
		// MultiplePiePlot is not a PiePlot.
		if(jfreePlot instanceof MultiplePiePlot) {
			MultiplePiePlot multiPlot = ((MultiplePiePlot)jfreePlot);
			piePlot = (org.jfree.chart.plot.PiePlot) multiPlot.getPieChart().getPlot();
		} else {
			piePlot = (org.jfree.chart.plot.PiePlot) jfreePlot;
		}
		piePlot.setCircular(true);
		piePlot.setLabelGap(0.02);
		piePlot.setShadowPaint(null);
		piePlot.setOutlineStroke(null);
		// These charts are built with constructors rather than ChartFactory, so the theme has to
		// be applied explicitly.
		ChartFactory.getChartTheme().apply(jfreeChart);
		return jfreeChart;
	}

	/**
	 * Builds stacked or percent area charts on a CategoryPlot using 2D or 3D axes. Stacked styles
	 * may swap in a logarithmic value axis that also accepts negative values. Percent styles give
	 * the value axis zero margins. Every style ends with zero domain margins, so the areas start
	 * and end on the plot edges.
	 */
	private JFreeChart createAreaChart(AreaPlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		PlotOrientation plotOrientation = ChartHelper.getPlotOrientation(reportChart);
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		String domainTile = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());
		AreaStyle style = (AreaStyle) plot.getStyle();
		if (style.equals(AreaStyle.AREA2D_STACKED)) {
			NumberAxis valueAxis = new NumberAxis(valueTitle);
			CategoryAxis categoryAxis = new CategoryAxis(domainTile);
			StackedArea2DRenderer renderer = new StackedArea2DRenderer();
			CategoryPlot catPlot = new CategoryPlot((CategoryDataset) data, categoryAxis, valueAxis, renderer);
			catPlot.setOrientation(plotOrientation);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, catPlot, showLegend);
			// The data axis is assumed to be a ContinuousNumberAxis; a different axis type here
			// raises a ClassCastException.
			ContinuousNumberAxis axis = (ContinuousNumberAxis) plot.getDataAxis();
			if (axis.isLogarithmicScale()) {
				LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
				logarithmicAxis.setAllowNegativesFlag(true);
				catPlot.setRangeAxis(logarithmicAxis);
			}
		} else if(style.equals(AreaStyle.AREA3D_STACKED)) {
			CategoryAxis3D categoryAxis = new CategoryAxis3D(domainTile);
			NumberAxis3D valueAxis = new NumberAxis3D(valueTitle);
			StackedArea3DRenderer renderer = new StackedArea3DRenderer();
			CategoryPlot plot3d = new CategoryPlot((CategoryDataset) data, categoryAxis, valueAxis, renderer);
			// Horizontal 3D charts draw columns in descending order and vertical ones in ascending
			// order.
			if (plotOrientation == PlotOrientation.HORIZONTAL)
				plot3d.setColumnRenderingOrder(SortOrder.DESCENDING);
			else
				plot3d.setColumnRenderingOrder(SortOrder.ASCENDING);
			plot3d.setOrientation(plotOrientation);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot3d, showLegend);
			ContinuousNumberAxis axis = (ContinuousNumberAxis) plot.getDataAxis();
			if (axis.isLogarithmicScale()) {
				LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
				logarithmicAxis.setAllowNegativesFlag(true);
				plot3d.setRangeAxis(logarithmicAxis);
			}
		}  else if(style.equals(AreaStyle.AREA2D_PERCENT)) {
			CategoryAxis categoryAxis = new CategoryAxis(domainTile);
			NumberAxis valueAxis = new NumberAxis(valueTitle);
			// The true flag puts the renderer in percent mode, so every category's stack fills the
			// full value range.
			StackedArea2DRenderer renderer = new StackedArea2DRenderer(true);
			CategoryPlot catPlot = new CategoryPlot((CategoryDataset) data, categoryAxis, valueAxis, renderer);
			catPlot.setOrientation(plotOrientation);
			NumberAxis rangeAxis = ((NumberAxis) catPlot.getRangeAxis());
			// Zero margins keep the value range at the data bounds, so full stacks reach the plot
			// edge with no padding.
			rangeAxis.setLowerMargin(0.0);
			rangeAxis.setUpperMargin(0.0);
			catPlot.setRangeAxis(rangeAxis);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, catPlot, showLegend);
		} else if(style.equals(AreaStyle.AREA3D_PERCENT)) {
			CategoryAxis3D categoryAxis = new CategoryAxis3D(domainTile);
			NumberAxis3D valueAxis = new NumberAxis3D(valueTitle);
			StackedArea3DRenderer renderer = new StackedArea3DRenderer(true);
			CategoryPlot plot3d = new CategoryPlot((CategoryDataset) data, categoryAxis, valueAxis, renderer);
			NumberAxis rangeAxis = ((NumberAxis) plot3d.getRangeAxis());
			rangeAxis.setLowerMargin(0.0);
			rangeAxis.setUpperMargin(0.0);
			plot3d.setRangeAxis(rangeAxis);
			if (plotOrientation == PlotOrientation.HORIZONTAL)
				plot3d.setColumnRenderingOrder(SortOrder.DESCENDING);
			else
				plot3d.setColumnRenderingOrder(SortOrder.ASCENDING);
			plot3d.setOrientation(plotOrientation);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot3d, showLegend);
		} else {
			throw new IllegalStateException("Unknown chart style");
		}

		CategoryPlot catPlot = (CategoryPlot) jfreeChart.getPlot();
		// With zero domain margins the first and last categories sit on the plot edges instead of
		// half a category width inside them.
		CategoryAxis domainAxis = catPlot.getDomainAxis();
		domainAxis.setLowerMargin(0.0);
		domainAxis.setUpperMargin(0.0);
		catPlot.setDomainAxis(domainAxis);
		ChartFactory.getChartTheme().apply(jfreeChart);

		return jfreeChart;
	}

	/**
	 * Maps each BarStyle to a factory call. The two percent styles go to local helpers because
	 * they need a percent-mode renderer. Any other style throws IllegalStateException.
	 */
	private JFreeChart createBarChart(BarPlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		PlotOrientation plotOrientation = ChartHelper.getPlotOrientation(reportChart);
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		boolean drawTooltips = false;
		boolean drawUrls = false;

		String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());
		BarStyle style = (BarStyle) plot.getStyle();
		if (style.equals(BarStyle.BAR2D)) {
			jfreeChart = ChartFactory.createBarChart("", categoryTitle, valueTitle, (CategoryDataset) data, plotOrientation,
					showLegend, drawTooltips, drawUrls);
		} else if(style.equals(BarStyle.BAR2D_STACKED)) {
			jfreeChart = ChartFactory.createStackedBarChart("", categoryTitle, valueTitle, (CategoryDataset) data, plotOrientation,
					showLegend, drawTooltips, drawUrls);
		} else if(style.equals(BarStyle.BAR2D_PERCENT)) {
			jfreeChart = createPercentStackedBarChart("", categoryTitle, valueTitle, (CategoryDataset) data, plotOrientation,
					showLegend);
		} else if(style.equals(BarStyle.BAR3D)) {
			jfreeChart = ChartFactory.createBarChart3D("", categoryTitle, valueTitle, (CategoryDataset) data, plotOrientation,
					showLegend, drawTooltips, drawUrls);
		} else if(style.equals(BarStyle.BAR3D_STACKED)) {
			jfreeChart = ChartFactory.createStackedBarChart3D("", categoryTitle, valueTitle, (CategoryDataset) data, plotOrientation,
					showLegend, drawTooltips, drawUrls);
		} else if(style.equals(BarStyle.BAR3D_PERCENT)) {
			jfreeChart = create3DPercentStackedBarChart("", categoryTitle, valueTitle, (CategoryDataset) data, plotOrientation,
					showLegend);
		} else {
			throw new IllegalStateException("Unknown chart style");
		}
		// Percent styles never get a logarithmic axis, because their range is the percent share of
		// each stack.
		if (!style.equals(BarStyle.BAR2D_PERCENT) && !style.equals(BarStyle.BAR3D_PERCENT)) {
			ContinuousNumberAxis axis = (ContinuousNumberAxis) plot.getDataAxis();
			if (axis.isLogarithmicScale()) {
				LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
				logarithmicAxis.setAllowNegativesFlag(true);
				CategoryPlot catPlot = (CategoryPlot) jfreeChart.getPlot();
				catPlot.setRangeAxis(logarithmicAxis);
			}
		}
		return jfreeChart;
	}

	/**
	 * Percent-stacked 2D bars: StackedBarRenderer(true) draws every category's bars as shares of
	 * its total, and zero range margins make each full stack reach the axis ends.
	 */
	private JFreeChart createPercentStackedBarChart(String title, String categoryAxisLabel, String valueAxisLabel,
			CategoryDataset dataset, PlotOrientation orientation, boolean legend) {

		CategoryAxis categoryAxis = new CategoryAxis(categoryAxisLabel);
		NumberAxis valueAxis = new NumberAxis(valueAxisLabel);
		StackedBarRenderer renderer = new StackedBarRenderer(true);
		CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);
		plot.setOrientation(orientation);
		NumberAxis rangeAxis = ((NumberAxis) plot.getRangeAxis());
		rangeAxis.setLowerMargin(0.0);
		rangeAxis.setUpperMargin(0.0);
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
		ChartFactory.getChartTheme().apply(chart);
		return chart;
	}

	/**
	 * 3D variant of the percent-stacked bars; horizontal charts render columns in descending
	 * order, while vertical charts keep the plot's default order.
	 */
	private JFreeChart create3DPercentStackedBarChart(String title, String categoryAxisLabel, String valueAxisLabel,
			CategoryDataset dataset, PlotOrientation orientation, boolean legend) {

		CategoryAxis3D categoryAxis = new CategoryAxis3D(categoryAxisLabel);
		NumberAxis3D valueAxis = new NumberAxis3D(valueAxisLabel);
		StackedBarRenderer3D renderer = new StackedBarRenderer3D(true);
		CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);
		plot.setOrientation(orientation);
		if(orientation==PlotOrientation.HORIZONTAL) {
			plot.setColumnRenderingOrder(SortOrder.DESCENDING);
		}
		NumberAxis rangeAxis = ((NumberAxis) plot.getRangeAxis());
		rangeAxis.setLowerMargin(0.0);
		rangeAxis.setUpperMargin(0.0);
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
		ChartFactory.getChartTheme().apply(chart);
		return chart;
	}

	/**
	 * Builds the 3D chart on a Plot3D with a style from Chart3DStyles, text axes for categories
	 * and series, and two numeric value axes that both get the data-axis title. The legend is
	 * always off and no theme is applied.
	 */
	private JFreeChart create3DChart(Chart3DPlot plot, Dataset data) {
		Plot3D chartPlot = new Plot3D((CategoryDataset) data);
		chartPlot.setChartStyle(Chart3DStyles.toChartStyle(plot.getStyle()));
		String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
		chartPlot.setAxis(new TextAxis(categoryTitle, AxisType.CATEGORY));
		String seriesTitle = getTitleText(plot.getSeriesAxis().getTitle());
		chartPlot.setAxis(new TextAxis(seriesTitle, AxisType.SERIES));
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());
		chartPlot.setAxis(new NumericAxis(valueTitle, AxisType.VALUE));
		chartPlot.setAxis(new NumericAxis(valueTitle, AxisType.VALUE2));
		JFreeChart jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, chartPlot, false);
		return jfreeChart;
	}

	/**
	 * Continuous area chart on an XYPlot. Date styles replace the numeric domain axis with a
	 * DateAxis that has the same title. The renderer rounds x coordinates, and a logarithmic value
	 * axis replaces the default one when the model asks for it.
	 */
	private JFreeChart createContinuousAreaChart(ContinuousAreaPlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		PlotOrientation plotOrientation = ChartHelper.getPlotOrientation(reportChart);
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		boolean drawTooltips = false;
		boolean drawUrls = false;

		String domainTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());

		jfreeChart = createXYAreaChart("", domainTitle, valueTitle, (TableXYDataset) data, plotOrientation, showLegend,
				drawTooltips, drawUrls);
		ContinuousAreaStyle style = (ContinuousAreaStyle) plot.getStyle();
		XYPlot xyPlot = (XYPlot) jfreeChart.getPlot();
		if(style.isDate()) {
			DateAxis dateAxis = new DateAxis(domainTitle);
			xyPlot.setDomainAxis(dateAxis);
		}
		// createXYAreaChart always installs a ContinuousAreaRenderer, so this cast holds for
		// charts built here.
		ContinuousAreaRenderer renderer = (ContinuousAreaRenderer) xyPlot
				.getRenderer();
		renderer.setRoundXCoordinates(true);
		ContinuousNumberAxis axis = (ContinuousNumberAxis) plot.getDataAxis();
		if (axis.isLogarithmicScale()) {
			LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
			logarithmicAxis.setAllowNegativesFlag(true);
			xyPlot.setRangeAxis(logarithmicAxis);
		}
		xyPlot.setDomainAxis(xyPlot.getDomainAxis());
		ChartFactory.getChartTheme().apply(jfreeChart);
		return jfreeChart;
	}

	/**
	 * Bars on a continuous axis: the style's isDate flag tells createXYBarChart whether to use a
	 * date domain axis. The data must be an IntervalXYDataset so each bar has an x interval.
	 */
	private JFreeChart createContinuousBarChart(ContinuousBarPlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		PlotOrientation plotOrientation = ChartHelper.getPlotOrientation(reportChart);
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		boolean drawTooltips = false;
		boolean drawUrls = false;


		String domainTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());

		ContinuousBarStyle style = (ContinuousBarStyle) plot.getStyle();
		jfreeChart = ChartFactory.createXYBarChart("", domainTitle, style.isDate(), valueTitle,
				(IntervalXYDataset) data, plotOrientation, showLegend, drawTooltips, drawUrls);
		ContinuousNumberAxis axis = (ContinuousNumberAxis) plot.getDataAxis();
		if (axis.isLogarithmicScale()) {
			LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
			logarithmicAxis.setAllowNegativesFlag(true);
			jfreeChart.getXYPlot().setRangeAxis(logarithmicAxis);
		}
		return jfreeChart;
	}

	/**
	 * Date styles use a time series chart, and the orientation is set afterwards because that
	 * factory method takes none; other styles use an XY line chart that takes the orientation
	 * directly.
	 */
	private JFreeChart createContinuousLineChart(ContinuousLinePlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		PlotOrientation plotOrientation = ChartHelper.getPlotOrientation(reportChart);
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		boolean showTooltips = false;
		boolean showUrls = false;

		String domainTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());

		ContinuousLineStyle style = (ContinuousLineStyle) plot.getStyle();
		if (style.isDate()) {

			jfreeChart = ChartFactory.createTimeSeriesChart("", domainTitle, valueTitle, (XYDataset) data,
					showLegend, showTooltips, showUrls);
			XYPlot xyPlot = (XYPlot) jfreeChart.getPlot();
			xyPlot.setOrientation(plotOrientation);
		} else {
			jfreeChart = ChartFactory.createXYLineChart("", domainTitle, valueTitle,
					(IntervalXYDataset) data, plotOrientation, showLegend, showTooltips, showUrls);
		}

		ContinuousNumberAxis axis = (ContinuousNumberAxis) plot.getDataAxis();
		if (axis.isLogarithmicScale()) {
			LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
			logarithmicAxis.setAllowNegativesFlag(true);
			jfreeChart.getXYPlot().setRangeAxis(logarithmicAxis);
		}
		return jfreeChart;
	}

	/**
	 * Category line chart. Marker styles switch on filled shapes at every point. Percent styles
	 * fix the value axis to 0 through 1, so a value of 0.25 plots a quarter of the way up. Only
	 * non-percent styles may switch to a logarithmic axis.
	 */
	private JFreeChart createLineChart(LinePlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		PlotOrientation plotOrientation = ChartHelper.getPlotOrientation(reportChart);
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		boolean showTooltips = false;
		boolean showUrls = false;

		String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());
		LineStyle style = (LineStyle) plot.getStyle();
		jfreeChart = ChartFactory.createLineChart("", categoryTitle, valueTitle,
				(CategoryDataset) data, plotOrientation, showLegend, showTooltips, showUrls);
		CategoryPlot catPlot = (CategoryPlot) jfreeChart.getPlot();
		if(style.isMarkerLine()) {
			LineAndShapeRenderer renderer = (LineAndShapeRenderer) catPlot.getRenderer();
			renderer.setBaseShapesVisible(true);
			renderer.setBaseShapesFilled(true);
		}

		// if percent range axis is 0-1
		if (style.equals(LineStyle.LINE_PERCENT) || style.equals(LineStyle.LINE_MARKER_PERCENT)) {
			((NumberAxis) catPlot.getRangeAxis()).setRange(0.0, 1.0);
		} else {
			ContinuousNumberAxis axis = (ContinuousNumberAxis) plot.getDataAxis();
			if (axis.isLogarithmicScale()) {
				LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
				logarithmicAxis.setAllowNegativesFlag(true);
				((CategoryPlot)jfreeChart.getPlot()).setRangeAxis(logarithmicAxis);
			}
		}
		return jfreeChart;
	}

	/**
	 * Polar chart whose radius axis shows labels only, with no axis line, no tick marks and no
	 * label insets. POLAR uses the default polar renderer, POLAR_STACKED uses a
	 * StackedPolarRenderer with filled series, and any other style throws.
	 */
	private JFreeChart createPolarChart(PolarPlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		XYDataset polarData = (XYDataset) data;
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		PolarChartPlot polarPlot = new PolarChartPlot();
		polarPlot.setDataset(polarData);
		NumberAxis radiusAxis = new NumberAxis();
		radiusAxis.setAxisLineVisible(false);
		radiusAxis.setTickMarksVisible(false);
		radiusAxis.setTickLabelInsets(new RectangleInsets(0, 0, 0, 0));
		polarPlot.setAxis(radiusAxis);

		PolarStyle style = (PolarStyle) plot.getStyle();
		if (style.equals(PolarStyle.POLAR)) {
			DefaultPolarItemRenderer renderer = new DefaultPolarItemRenderer();
			polarPlot.setRenderer(renderer);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT,
					polarPlot, showLegend);
		} else if (style.equals(PolarStyle.POLAR_STACKED)) {
			StackedPolarRenderer renderer = new StackedPolarRenderer();
			renderer.setSeriesFilled(Boolean.TRUE);
			polarPlot.setRenderer(renderer);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT,
					polarPlot, showLegend);
		} else {
			throw new IllegalStateException("Unknown chart style");
		}
		polarPlot.setOutlineStroke(null);
		ChartFactory.getChartTheme().apply(jfreeChart);
		return jfreeChart;
	}

	/**
	 * Stock chart on a CategoryPlot. The StockRenderer flag is true only for the
	 * high-low-open-close style. A logarithmic value axis may replace the linear one before the
	 * theme is applied.
	 */
	private JFreeChart createStockChart(StockPlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		StockDataset stockData = (StockDataset) data;
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;

		String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());

		CategoryAxis catAxis = new CategoryAxis(categoryTitle);
		NumberAxis valueAxis = new NumberAxis(valueTitle);
		StockRenderer renderer = new StockRenderer(plot.getStyle().equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE));

		CategoryPlot catPlot = new CategoryPlot(stockData, catAxis, valueAxis, renderer);
		jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, catPlot, showLegend);
		if (plot.getDataAxis().isLogarithmicScale()) {
			LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
			logarithmicAxis.setAllowNegativesFlag(true);
			catPlot.setRangeAxis(logarithmicAxis);
		}
		ChartFactory.getChartTheme().apply(jfreeChart);
		return jfreeChart;
	}

	/**
	 * Scatter charts come from ChartFactory. Bubble charts build an XYPlot whose axes do not force
	 * zero into their auto range, with a BubbleRenderer scaled by the plot's size coefficient.
	 * Either axis can then switch to a logarithmic axis.
	 */
	private JFreeChart createXYChart(com.inet.report.chart.plot.XYPlot plot, Dataset data) {
		JFreeChart jfreeChart = null;
		PlotOrientation plotOrientation = ChartHelper.getPlotOrientation(reportChart);
		boolean showLegend = ChartHelper.toRectangleEdge(reportChart.getLegend()) != null;
		boolean showTooltips = false;
		boolean showUrls = false;

		String categoryTitle = getTitleText(plot.getCategoryAxis().getTitle());
		String valueTitle = getTitleText(plot.getDataAxis().getTitle());
		if (plot.getStyle().equals(XYStyle.SCATTER)) {
			jfreeChart = ChartFactory.createScatterPlot("", categoryTitle, valueTitle,
					(ScatterDataset) data, plotOrientation, showLegend, showTooltips, showUrls);
		} else if(plot.getStyle().equals(XYStyle.BUBBLE)) {
			BubbleDataset bubbleData = (BubbleDataset) data;
			NumberAxis xAxis = new NumberAxis(categoryTitle);
			NumberAxis yAxis = new NumberAxis(valueTitle);
			// maps the item shape type to the shape index of the bubble renderer
			int shape = 0;
			// Item shape types 0 and 2 map to renderer shape 1, type 1 to 0, 3 to 3 and 4 to 2;
			// any other type keeps 0.
			switch (plot.getItemShape().getShapeType()) {
			case 0:
			case 2:
				shape = 1;
				break;
			case 1:
				shape = 0;
				break;
			case 3:
				shape = 3;
				break;
			case 4:
				shape = 2;
				break;
			default:
				break;
			}
			BubbleRenderer renderer = new BubbleRenderer(shape,
					plot.getSizeCoefficient());
			xAxis.setAutoRangeIncludesZero(false);
			yAxis.setAutoRangeIncludesZero(false);
			XYPlot xyPlot = new XYPlot(bubbleData, xAxis, yAxis, renderer);
			xyPlot.setOrientation(plotOrientation);
			jfreeChart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, xyPlot, showLegend);
		} else {
			throw new IllegalStateException("Unknown chart style");
		}
		// The logarithmic axes are installed after the chart exists, so they replace whatever axes
		// the scatter factory or the bubble branch created.
		if(plot.getCategoryAxis().isLogarithmicScale()) {
			LogarithmicAxis logarithmicAxis = new LogarithmicAxis(categoryTitle);
			logarithmicAxis.setAllowNegativesFlag(true);
			jfreeChart.getXYPlot().setDomainAxis(logarithmicAxis);
		}
		if(plot.getDataAxis().isLogarithmicScale()) {
			LogarithmicAxis logarithmicAxis = new LogarithmicAxis(valueTitle);
			logarithmicAxis.setAllowNegativesFlag(true);
			jfreeChart.getXYPlot().setRangeAxis(logarithmicAxis);
		}
		ChartFactory.getChartTheme().apply(jfreeChart);
		return jfreeChart;
	}

	/**
	 * Builds the XY area chart. The x axis ignores zero in its auto range and has zero margins, so
	 * the area spans exactly the data's x range. Tooltip and URL generators are created only when
	 * requested; both flags are false at the only call site.
	 */
	private JFreeChart createXYAreaChart(String title, String xAxisLabel, String yAxisLabel, TableXYDataset data,
			PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {

		NumberAxis xAxis = new NumberAxis(xAxisLabel);
		xAxis.setAutoRangeIncludesZero(false);
		xAxis.setLowerMargin(0.0);
		xAxis.setUpperMargin(0.0);
		NumberAxis yAxis = new NumberAxis(yAxisLabel);
		StandardXYToolTipGenerator ttg = null;
		if (tooltips) {
			ttg = new StandardXYToolTipGenerator();
		}
		StandardXYURLGenerator urlg = null;
		if (urls) {
			urlg = new StandardXYURLGenerator();
		}
		ContinuousAreaRenderer renderer = new ContinuousAreaRenderer(ttg, urlg);
		XYPlot plot = new XYPlot(data, xAxis, yAxis, renderer);
		plot.setOrientation(orientation);
		plot.setRangeAxis(yAxis);
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
		return chart;
	}

	/**
	 * Styles a built chart against the report model. Chart-level styling (background, titles,
	 * legend, outline) runs first, then PlotStyler styles the plot, with options that depend on
	 * whether a legend exists. Static data is signalled to the styler only when datasetsProvided
	 * is TRUE.
	 */
	private void applyChartLayout(JFreeChart jfreeChart, AbstractPlot plot, Rectangle2D area) {
		Chart2 chartWrapper = reportChart;
		boolean containsStaticData = false;
		if (datasetsProvided != null && datasetsProvided) {
			containsStaticData = true;
		}
		PlotStyler styler = new PlotStyler(jfreeChart, plot, chartWrapper, dataSource, containsStaticData);
		applyChartStyle(jfreeChart, chartWrapper);
		styler.applyStyle(jfreeChart.getPlot());
		styler.applyStyleWithOptions(jfreeChart.getPlot(), (jfreeChart.getLegend() != null));
		if (jfreeChart.getLegend() != null) {
			// The legend may take at most a quarter of the drawing width; for example, a 400-unit
			// area allows a legend 100 units wide.
			jfreeChart.getLegend().setMaxWidth(area.getWidth() * 0.25);
		}
	}

	/**
	 * Order matters: the legend is styled before stripPlotOutline may clear markers, and all of
	 * this runs before PlotStyler works on the plot.
	 */
	private static void applyChartStyle(JFreeChart chart, Chart2 reportChart) {
		chart.setBackgroundPaint(RDC.toJavaColor(reportChart.getBackColor()));
		applyTitles(chart, reportChart);
		applyLegendStyle(chart.getLegend(), reportChart.getLegend());
		stripPlotOutline(chart.getPlot(), reportChart.getPlot());
	}

	/**
	 * The header is applied to the chart's existing title. The subtitle and footnote are always
	 * added as new TextTitles, even when the model leaves them empty. The footnote sits at the
	 * bottom right.
	 */
	private static void applyTitles(JFreeChart chart, Chart2 reportChart) {
		ChartHelper.applyTitle(reportChart.getHeaderTitle(), chart.getTitle());

		TextTitle title = new TextTitle();
		ChartHelper.applyTitle(reportChart.getSubtitle(), title);
		chart.addSubtitle(title);
		TextTitle title1 = new TextTitle();
		ChartHelper.applyTitle(reportChart.getFootnote(), title1);
		title1.setPosition(RectangleEdge.BOTTOM);
		title1.setHorizontalAlignment(HorizontalAlignment.RIGHT);
		chart.addSubtitle(title1);
	}

	/**
	 * Copies the report legend's colors, font, position and outline onto the JFreeChart legend,
	 * but only when the report legend has an edge and the chart actually has a legend. Drawing an
	 * outline expects the current frame to be a LineBorder, because its insets are reused for the
	 * new border.
	 */
	private static void applyLegendStyle(LegendTitle apiLegend, Legend apiLegend2) {
		RectangleEdge apiLegend2Position = ChartHelper.toRectangleEdge(apiLegend2);
		if (apiLegend2Position != null && apiLegend != null) {
			apiLegend.setBackgroundPaint(RDC.toJavaColor(apiLegend2.getBackColor()));
			apiLegend.setPosition(apiLegend2Position);
			apiLegend.setItemFont(apiLegend2.getLegendFont());
			apiLegend.setItemPaint(RDC.toJavaColor(apiLegend2.getLegendColor()));
			if (apiLegend2.isDrawOutline()) {
				java.awt.Color outlineColor = RDC.toJavaColor(apiLegend2.getOutlineColor());
				java.awt.Stroke outlineStroke = ChartHelper.createStroke(apiLegend2.getOutlineStyle(), apiLegend2.getOutlineWidth());
				apiLegend.setFrame(new LineBorder(outlineColor, outlineStroke, ((LineBorder)apiLegend.getFrame()).getInsets()));
			} else {
				apiLegend.setFrame(BlockBorder.NONE);
			}
		}
	}

	/**
	 * Only the automatic title text changes; getTitleText returns it only while the title is set
	 * to show the automatic title.
	 */
	public static void setTitleText(ChartTitle title, String text) {
		title.setAutoTitle(text);
	}

	/**
	 * Chooses the automatic text when the title shows it, and the manually set title otherwise.
	 */
	public static String getTitleText(ChartTitle title) {
		if (title.isShowAutoTitle()) {
			return title.getAutoTitle();
		} else {
			return title.getTitle();
		}
	}

	/**
	 * When no axis of the model is visible (for a combined plot, no axis of any subplot), the plot
	 * outline is removed and a category plot's markers at index 0 are cleared. Because layout runs
	 * before merging, those markers are gone before merges copy markers.
	 */
	private static void stripPlotOutline(Plot plot, ChartPlot model) {
		boolean hasAxis = false;
		if (model instanceof AbstractPlot) {
			hasAxis = hasVisibleAxis((AbstractPlot) model);
		} else if (model instanceof CombinedPlot) {
			CombinedPlot combined = (CombinedPlot) model;
			for (int i = 0; i < combined.size(); i++) {
				if (hasVisibleAxis(combined.getPlot(i))) {
					hasAxis = true;
					break;
				}
			}
		}
		if (!hasAxis) {
			plot.setOutlinePaint(null);
			plot.setOutlineStroke(null);
			if (plot instanceof CategoryPlot) {
				CategoryPlot cp = (CategoryPlot) plot;
				cp.clearRangeMarkers(0);
				cp.clearDomainMarkers(0);
			}
		}
	}

	/**
	 * Checks the model's axes 0, 1 and 2 through ChartHelper.getAxis. An axis that does not exist
	 * counts as hidden, and a single axis with a position other than NONE makes the result true.
	 */
	private static boolean hasVisibleAxis(AbstractPlot plot) {
		BaseAxis axis = ChartHelper.getAxis(plot, 0);
		if (axis != null && axis.getAxisPosition() != AxisPosition.NONE) {
			return true;
		}
		axis = ChartHelper.getAxis(plot, 1);
		if (axis != null && axis.getAxisPosition() != AxisPosition.NONE) {
			return true;
		}
		axis = ChartHelper.getAxis(plot, 2);
		if (axis != null && axis.getAxisPosition() != AxisPosition.NONE) {
			return true;
		}
		return false;
	}
}
