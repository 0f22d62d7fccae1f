/*
 * Turns a finished comparison into page results and a report result and hands them to an
 * IResultHandler, then forwards the finish signal and any errors to it. Page sizes of both
 * documents are gathered first so PageResultBuilder can attach them to each page result. Each page
 * result is announced on its own before the whole report result is added, matching the handler's
 * contract that page notices may come first.
 */
package com.inet.pdfc.presenter.support.v2;

import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.IPageResult;
import com.inet.pdfc.results.IResultHandler;
import com.inet.pdfc.results.PageResultBuilder;
import com.inet.pdfc.results.ReportResult;
import com.inet.pdfc.results.ResultPage;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter for creating reports
 */
@Deprecated
public class ResultHandlerPresenterV2 extends BasePresenter {

    private IResultHandler resultHandler;

    /**
     * @param handler the result handler object to use. Must not be null.
     */
    public ResultHandlerPresenterV2(IResultHandler handler) {
        // The handler is used by every callback, so a null is refused at construction.
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        resultHandler = handler;
    }

    @Override
    public void onComparisonDone() throws Exception {
        // fill page dimension
        Map<Integer, Dimension> pageDimForFirst = new HashMap<>();
        Map<Integer, Dimension> pageDimForSec = new HashMap<>();
        // Pages with zero height or no page at that index are left out of the size maps rather
        // than stored as empty sizes.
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
        // Page notices go out before addResult, so the handler sees every page before the report
        // that holds them.
        for (IPageResult pageResult : pageResults) {
            resultHandler.notifyPageResultDone(pageResult);
        }

        // The report is named after the first file only, even though it covers both documents.
        ReportResult reportResult = new ReportResult(getModel().getComparisonParameters().getFirstFile().getName(), pageResults);
        resultHandler.addResult(reportResult);

    }

    @Override
    public void onFinish() {
        // Called after onComparisonDone has delivered the report, letting the handler print its
        // summary.
        resultHandler.finish();
    }

    @Override
    public void onError(Throwable throwable, boolean sourceContainsMoreData, ERROR_SOURCE source) {
        PdfSource pdfSource;
        // Only SECOND_PDF maps to the second file; any other source, including a null one, reports
        // the first file's name.
        if (source == ERROR_SOURCE.SECOND_PDF) {
            pdfSource = getModel().getComparisonParameters().getSecondFile();
        } else {
            pdfSource = getModel().getComparisonParameters().getFirstFile();
        }
        resultHandler.notifyException(pdfSource.getName(), throwable);
    }

}
