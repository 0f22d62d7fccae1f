/*
 * Handles the data view page. preparePage builds the list of selectable views, keeping only those
 * whose fields load or are already valid. initPage refuses to go on when that list is empty and no
 * upload is possible. applyChangesToPage checks passwords or field changes for the chosen view,
 * then publishes its fields as page data to the column, filter, groups, chart, crosstab and
 * summary pages. prepareChanges swaps a plain chosen view for the equal cached instance, and
 * canAdvanceFromPage demands a real model in data view mode.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.handler.FieldLoader;
import com.inet.adhoc.server.model.DataViewModel;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This Transfer manages a Page that collects data views. It does:
 * load the data views <BR>
 * restore a datasource from the user session <BR>
 * load the columns, filters, group by fields. <BR>
 */
public class DataViewTransfer extends BaseTransfer {

    /**
     * Session whose stored passwords and locale decide whether applyChangesToPage raises a
     * password prompt.
     */
    private final ISessionData sessionData;

    /**
     * When true and the chosen model has no URL, applyChangesToPage compares field lists instead
     * of checking passwords.
     */
    private final boolean dataViewEnabled;

    public DataViewTransfer(ISessionData sessionData, boolean dataViewEnabled) {
        this.sessionData = sessionData;
        this.dataViewEnabled = dataViewEnabled;
    }


    /**
     * @inheritDoc
     */
    @Override
    public boolean applyChangesToPage( Page changed, VO store, TransferContext transferContext )
            throws TransferException {
        // A null store means nothing was chosen; returning false leaves the field data of the
        // dependent pages untouched.
        if (store == null) {
            return false;
        }
        if (store instanceof DataViewModel) {
            // The two branches exclude each other. With data views enabled and no URL, the field
            // lists are compared. Otherwise the password check runs only if the custom property
            // allowPasswordCheck is absent or equals "true", ignoring case.
            if (dataViewEnabled && ((DataViewModel)store).getURL() == null) {
                // We have a data view model? In this case the number of fields have changed. Find out which page has fields
                // and remove user change
                VOList<FieldVO> fields = (VOList<FieldVO>)transferContext.getPageData(PageType.Column);
                // The first field page that has data wins, searched in the order column, filter,
                // groups, chart, crosstab. The end of this method sets all five pages to one list,
                // so any of them stands for the previous field set.
                if (fields == null) {
                    fields = (VOList<FieldVO>)transferContext.getPageData(PageType.Filter);
                }
                if (fields == null) {
                    fields = (VOList<FieldVO>)transferContext.getPageData(PageType.Groups);
                }
                if (fields == null) {
                    fields = (VOList<FieldVO>)transferContext.getPageData(PageType.Chart);
                }
                if (fields == null) {
                    fields = (VOList<FieldVO>)transferContext.getPageData(PageType.Crosstab);
                }

                VOList<FieldVO> fieldsFromView = new VOList<>(((DataViewModel)store).getFields());
                // If the view's fields differ from the previous list, including when no list was
                // found, the choice on this page is dropped so it is not kept against a changed
                // field set.
                if (!fieldsFromView.equals(fields)) {
                    changed.setUserChoices(null);
                }
            } else if (Boolean.valueOf(transferContext.getCustomData().getProperty("allowPasswordCheck", "true"))) {
                DataViewModel datasource = (DataViewModel)store;
                String message = datasource.getPasswordRequest(sessionData);
                // A prompt is raised only if the model reports a password request, the session is
                // not a preview copy and no password is stored for the model's key. The choice is
                // put on the page before throwing so it is still there after the exception.
                if (message != null && // password required
                    !transferContext.isPreview() && // no password check in preview
                    sessionData.getPassword(((DataViewModel)store).getKey()) == null) {
                    changed.setUserChoices(store);
                    // With more than one required password the model's own message is used;
                    // otherwise the message is the model's display name in the user locale.
                    if (datasource.getRequiredPasswordCount() > 1) {
                        throw new RequiresPasswordException(message);
                    }
                    throw new RequiresPasswordException(((DataViewModel)store).getDisplayName(sessionData.getUserLocale()));
                }
            }
        }

        DataViewVO model = (DataViewVO)store;
        VOList<FieldVO> effectiveFields;
        // In preview an empty list is published, so the dependent pages see no fields; otherwise
        // the list wraps the chosen view's fields.
        if (transferContext.isPreview()) {
            // in preview mode the fields are not taken from the data view
            effectiveFields = new VOList();
        } else {
            effectiveFields = new VOList(model.getFields());
        }
        // One list object is shared by all five field pages, and the summary page receives that
        // list's elements.
        transferContext.setPageData(PageType.Column, effectiveFields);
        transferContext.setPageData(PageType.Filter, effectiveFields);
        transferContext.setPageData(PageType.Groups, effectiveFields);
        transferContext.setPageData(PageType.Chart, effectiveFields);
        transferContext.setPageData(PageType.Crosstab, effectiveFields);
        SumPageDataVO vo = new SumPageDataVO();
        vo.setFields(effectiveFields.getVOList());
        transferContext.setPageData(PageType.Summary, vo);
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void canAdvanceFromPage( Page currentPage, Locale locale, TransferContext transferContext )
            throws TransferException {
        // In data view mode, a plain view or no choice at all cannot advance; null fails
        // instanceof, so it throws as well.
        if (!((DataViewVO)currentPage.getUserChoices() instanceof DataViewModel) && transferContext.isDataViewMode()) {
            // we need an data view in data view mode
            throw new TransferException(locale, ErrorCodes.requiresDBView);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void initPage( Page previousPage, TransferContext transferContext, boolean isFinal )
            throws TransferException, PageLoadException {
        // The error is thrown only when the view list has been prepared, is empty and no upload is
        // available. An unprepared (null) list is left for preparePage to fill.
        if (previousPage.getPageData() == null || ((VOList)previousPage.getPageData()).getSize() != 0
            || transferContext.isUploadAvailable()) {
            return; // an initial page is available or will be automatically available by calling preparePage
        }
        String msg;
        // isFinal selects the wizard-specific message text.
        if (isFinal) {
            msg = Msg.getMsg(transferContext.getUserLocale(), "error.noDatasourceWizard");
        } else {
            msg = Msg.getMsg(transferContext.getUserLocale(), "error.noDatasource");
        }
        throw new TransferException(new IllegalStateException(msg), transferContext.getUserLocale(),
            ErrorCodes.noDatasource);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void preparePage( Page preparePage, TransferContext transferContext, boolean isFinal )
            throws TransferException {

        // In preview the page keeps whatever list it has and no fields are loaded.
        if (transferContext.isPreview()) {
            return;
        }

        // The list is built only once; a page that already has data is not rebuilt.
        if (preparePage.getPageData() == null) {
            List<DataViewVO> dataViews = transferContext.getDBViews();
            List<DataViewVO> correctVOs = new ArrayList<>();

            FieldLoader loader = new FieldLoader();
            // check all data view for valid fields
            for (DataViewVO dataViewVO : dataViews) {
                // check that data view has the fields
                synchronized (dataViewVO) {
                    // The synchronized block keeps two threads from loading the same view's fields
                    // at once. A view whose loading throws a ReportException is left out. A view
                    // that already has fields is kept unless it is a model that reports itself
                    // invalid.
                    if (dataViewVO.getFields() == null || dataViewVO.getFields().size() == 0) {
                        try {
                            dataViewVO.setFields(loader.loadFields(dataViewVO, transferContext.getUserLocale()));
                            correctVOs.add(dataViewVO);
                        } catch (ReportException ioException) {
                            // we have a problem with this data view, do not add
                        }
                    } else if (dataViewVO instanceof DataViewModel) {
                        if (((DataViewModel)dataViewVO).isValid()) {
                            correctVOs.add(dataViewVO);
                        }
                    } else {
                        correctVOs.add(dataViewVO);
                    }
                }
            }

            // The filtered list replaces null page data, so an empty result becomes an empty list,
            // which initPage then treats as having no data source.
            preparePage.setPageData(new VOList<DataViewVO>(correctVOs));
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void prepareChanges( Page changedPage, TransferContext transferContext ) {
        if (changedPage == null || transferContext == null) {
            return;
        }
        // Only a choice that is not already a model is replaced, and it is replaced by the first
        // cached view equal to it; if none matches, the choice is kept.
        if (!(changedPage.getUserChoices() instanceof DataViewModel)) {
            // search for an equal data view and replace the field with this one
            for (DataViewVO vo : transferContext.getDBViews()) {
                if (vo.equals(changedPage.getUserChoices())) {
                    changedPage.setUserChoices((VO)vo);
                    return;
                }
            }
        }
    }
}
