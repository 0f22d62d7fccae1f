/*
 * Builds page diff images once a comparison finishes, from the same per-page results the report
 * presenter uses. It records each page's size for both documents, groups the model's differences
 * into page results with those sizes, and passes them with the first file's name to the writer
 * through PageDiffImage. Nothing happens unless diff images or XOR images are switched on in the
 * configuration.
 */
package com.inet.pdfc.presenter.support.v2;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.IPageResult;
import com.inet.pdfc.results.PageResultBuilder;
import com.inet.pdfc.results.ReportResult;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.diffimage.DiffImageSource;
import com.inet.pdfc.results.diffimage.IDiffImageWriter;
import com.inet.pdfc.results.diffimage.PageDiffImage;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter for creating diff images
 */
@Deprecated
public class DiffImagePresenterV2 extends BasePresenter {

    /**
     * Receives the document-switch call and is handed to PageDiffImage; only the two-argument
     * constructor sets it.
     */
    private IDiffImageWriter writer;

    private IConfiguration configuration;

    /**
     * @param configuration the configuration to use for this instance.
     */
    public DiffImagePresenterV2(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param configuration the configuration to use for this instance.
     * @param writer        the {@link IDiffImageWriter} implementation.
     */
    public DiffImagePresenterV2(IConfiguration configuration, IDiffImageWriter writer) {
        this.configuration = configuration;
        this.writer = writer;
    }

    @Override
    public void onComparisonDone() throws Exception {
        // Runs when either output is wanted: a non-disabled image setting alone, or the XOR
        // property alone, is enough.
        PageDiffImage.IMAGE_CONFIG config = PageDiffImage.getConfigSetting(configuration);
        boolean createXorImages = configuration.getBool(PDFCProperty.CREATE_XORIMAGES);
        if (config != PageDiffImage.IMAGE_CONFIG.disabled || createXorImages) {

            // fill page dimension
            Map<Integer, Dimension> pageDimForFirst = new HashMap<>();
            Map<Integer, Dimension> pageDimForSec = new HashMap<>();
            // Keys are 0-based page indexes; pages that are null or have zero height get no entry,
            // so a page present only in the second file appears only in the second map.
            for (int i = 0; i < getModel().getMaxPageCount(); i++) {
                ResultPage firstPage = getModel().getPage(i, true);
                if (firstPage != null && firstPage.getHeight() > 0) {
                    pageDimForFirst.put(i, firstPage.getSize());
                }
                ResultPage secondPage = getModel().getPage(i, false);
                if (secondPage != null && secondPage.getHeight() > 0) {
                    pageDimForSec.put(i, secondPage.getSize());
                }
            }

            // fill difference list
            List<IPageResult> pageResults = PageResultBuilder.build(getModel().getDifferences(false), pageDimForFirst, pageDimForSec);

            // create page diff images
            String name = getModel().getComparisonParameters().getFirstFile().getName();
            // The writer is told the document name before PageDiffImage receives it, so the images
            // that follow can be grouped under that name.
            writer.notifyDocumentSwitch(null, name);
            DiffImageSource source = new DiffImageSource(getModel());

            // The new instance is not stored; only the constructor call is made here.
            new PageDiffImage(new ReportResult(name, pageResults), writer, source, configuration);
        }
    }
}
