package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.dataset.StandardDataset;

import org.w3c.dom.Element;

/**
 * The plot class for all types of the multiplePie charts - multiPie.
 */
@PublicApi
public class MultiplePiePlot extends PiePlot
{
    /**
     * The default style
     */
    public static final MultiplePieStyle DEFAULT_MULTIPLE_STYLE = MultiplePieStyle.PIE3D_MULTIPLE;

    private MultiplePieStyle multipleStyle;

    /**
     * One field holds either a pie or a standard dataset, so getDataset returns the wider
     * BaseDataset type.
     */
    private BaseDataset dataset2;

    /**
     * Creates a plot with the default style.
     */
    public MultiplePiePlot()
    {
        this( DEFAULT_MULTIPLE_STYLE );
    }

    /**
     * The general constructor of a plot object. <br>
     * When the plot is initialised, the style can not be changed anymore.
     *
     * @param style The style of the chart.
     */
    public MultiplePiePlot( MultiplePieStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.multipleStyle = style;
    }

    /**
     * Gets the default dataset of this chart.
     *
     * @return the dataset.
     */
    @Override
    public BaseDataset getDataset()
    {
        return dataset2;
    }

    /**
     * Sets a dataset for this chart. <br>
     * The dataset must be compatible with the style.
     *
     * @param dataset the dataset
     */
    public void setDataset( StandardDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartHelper.nullParameterError( "dataset" );
        }

        this.dataset2 = dataset;
        // References are refreshed right after assignment so the dataset matches its current
        // settings.
        dataset2.updateReferences();
    }

    /**
     * Sets a dataset for this chart. <br>
     * The dataset must be compatible with the style.
     *
     * @param dataset the dataset
     */
    @Override
    public void setDataset( PieDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartHelper.nullParameterError( "dataset" );
        }

        this.dataset2 = dataset;
        dataset2.updateReferences();
    }

    /**
     * Gets the style
     */
    @Override
    public ChartStyle getStyle()
    {
        return multipleStyle;
    }

    /**
     * Sets the style.
     * <p>
     * This method is unsupported by this class, because we have only one single
     * style.
     *
     * @param style The style of the chart.
     */
    @Override
    public void setStyle( PieStyle style )
    {
        // Always throws, so the style fixed in the constructor can never change.
        throw new IllegalStateException( "This chart style supports only one MultiplePieStyle" );
    }

    @Override
    protected void readDataset( Element curElement, Chart2 chart )
    {
        // Any dataset that is not a PieDataset is cast to StandardDataset; another type throws
        // ClassCastException.
        BaseDataset ds = DatasetHelper.loadDataset( curElement, chart );
        if( ds instanceof PieDataset )
        {
            setDataset( (PieDataset)ds );
        }
        else
        {
            setDataset( (StandardDataset)ds );
        }

    }
}
