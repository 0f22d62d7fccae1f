package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.logging.Logger;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.error.PresenterExceptionData;
import com.inet.pdfc.generator.model.DifferencePages;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.NamedExtension;

import java.util.LinkedList;
import java.util.List;

/**
 * The base class for a presenter. The presenter is used to interpret the output by a given comparison results.
 */
@PublicApi
public abstract class BasePresenter implements NamedExtension {
  /**
   * The maximum file name length
   */
  public static final int MAX_FILENAME_LENGTH = 201;

  public enum ERROR_SOURCE {
    PREPARE, FIRST_PDF, SECOND_PDF, COMPARE
  }

  /** logger for the presenters. */
  public static final Logger LOGGER = PDFCCore.LOGGER_PRESENTER;

  /**
   * initialize the model change listener
   */
  private ModelChangeListener modelListener = new ModelChangeListener();

  /** the exceptions we occurred while performing presenter tasks */
  private List<PresenterExceptionData> presenterExceptions = new LinkedList<>();

  /**
   * this presenter's parent presenter from which it was spawned
   */
  private BasePresenter parent;

  /**
   * model to read generation results from.
   */
  private ResultModel model;

  /**
   * Sets all specific states to the presenter back to default
   *
   * @throws Exception if an exception occurs related to the presenter
   */
  protected void onClear() throws Exception {
    // default implementation
  }

  /**
   * Will be called on first set of PresenterModel.
   *
   * @throws Exception if an exception occurs related to the presenter
   */
  protected void onInit() throws Exception {
    // default implementation
  }

  /**
   * Called on every update of the model.
   *
   * @throws Exception if an exception occurs related to the presenter
   */
  protected void onDataUpdate() throws Exception {
    // default implementation
  }

  /**
   * Called to fire the end of a comparison. The presenter should then do some tasks like
   * postprocessing.
   *
   * @throws Exception if an exception occurs related to the presenter
   */
  protected abstract void onComparisonDone() throws Exception;

  /**
   * Called after presenting is complete
   */
  protected void onFinish() {
    // default implementation
  }

  /**
   * Will be called when an error occurs in comparison.
   *
   * @param error
   *          error message
   * @param interrupted
   *          true when the comparison is interrupted because of this error, or false otherwise.
   * @param source
   *          the source of the error
   */
  protected void onError(ExceptionData error, boolean interrupted, BasePresenter.ERROR_SOURCE source) {
    // default implementation
  }

  /**
   * Update current view by applied filter
   *
   * @throws Exception if an exception occurs related to the presenter
   */
  protected void onFilterChange() throws Exception {
    // default implementation
  }

  /**
   * Called by the modelListener if a change in the progress occurs.
   *
   * @param progress
   *          new progress
   */
  protected void onProgressUpdate(float progress) {
    // default implementation
  }

  /**
   * execute the changes immediately but keep modeListener.
   *
   * @param newModel
   *          The model to execute.
   */
  public void executeImmediately(ResultModel newModel) throws Exception {
    PdfcSession session = null;
    boolean createdCache = false;
    // A temporary session is created only when the calling thread has none, and it is torn down
    // again at the end.
    if (!PdfcSession.hasSession()) {
      PageImageCache pageImageCache = newModel.getPageImageCache();
      // A model without a page cache gets a fresh render cache whose store is cleared afterwards,
      // as nothing else holds it.
      if (pageImageCache == null) {
        pageImageCache = new PdfcRenderCache();
        createdCache = true;
      }
      if (pageImageCache instanceof PdfcRenderCache cache) {
        session = PdfcSession.createSession(cache);
        session.setThreadLocal();
      } else {
        throw new IllegalStateException("The page image cache of the passed model is of an unsupported type("
                                        + pageImageCache.getClass().getName()
                                        + "). Please create a custom PdfcSession before calling executeImmediately()");
      }
    }
    // This check runs after the session step, so a null newModel fails earlier, when it reads
    // newModel's page cache.
    if (newModel == null && getModel() == null) {
      throw new IllegalStateException("Cannot execute a presenter without any kind of result model");
    }
    // The previous model is restored afterwards, letting a presenter bound to a live model render
    // another one without losing its binding.
    ResultModel currentModel = getModel();
    if (newModel != null) {
      setModel(newModel);
    }
    // Replays the full lifecycle by hand: clear, init, optional data update, then done, as the
    // change listener would during a live comparison.
    try {
      onClear();
      onInit();
      // Reads the field, which is newModel if given, otherwise the existing model.
      if (!this.model.isEmpty()) {
        onDataUpdate();
      }
      onComparisonDone();
    } finally {
      // The listener is detached before restoring, so setModel does not remove it a second time from
      // the same model.
      detachFromModel();
      setModel(currentModel);
      if (session != null) {
        if (createdCache) {
          session.getStoreMap().clear();
        }
        session.cleanUp();
        session.resetThreadLocal();
      }
    }
  }

  /**
   * Sets a generation result model to use.
   *
   * @param newModel
   *          to use.
   */
  public void setModel( ResultModel newModel ) {
    // Moves the listener from the old model to the new one, so a presenter listens to at most one
    // model.
    if( model != null ) {
      model.removeChangeListener( modelListener );
    }
    model = newModel;
    if( newModel != null ) {
      model.addChangeListener( modelListener );
    }
  }

  /**
   * Returns a generation result model to use.
   *
   * @return model to use.
   */
  protected ResultModel getModel() {
    return model;
  }

  /**
   * Detaches all listeners from the model.
   */
  public void detachFromModel() {
    // Throws if no model is set.
    model.removeChangeListener( modelListener );
  }

  /**
   * Creates the default filename for the presenter
   *
   * @param extension
   *          the extension to use
   * @return the filename
   */
  protected String getDefaultExportName(String extension) {
    return FileNameUtil.getDefaultExportName(extension, getModel(), this);
  }

  /**
   * create the output file name with the given name parts.
   *
   * @param name0
   *          prefix of file name
   * @param name1
   *          first document
   * @param name2
   *          second document
   * @return the new filename
   */
  public String createExportFilename(String name0, String name1, String name2) {
    return FileNameUtil.createExportFilename(name0, name1, name2);
  }

  /**
   * Returns the last exception which occurred during the generation of this presenter. The exception might come from
   * the base presenter or from another presenter
   *
   * @return The exception data or null, if no exception occurred during the presenter.
   */
  public PresenterExceptionData getLastPresenterException() {
    if (presenterExceptions.isEmpty()) {
      return null;
    }
    int lastIndex = presenterExceptions.size() - 1;
    return presenterExceptions.get(lastIndex);
  }

  /**
   * Returns list with error messages
   *
   * @return list with error messages
   */
  public List<PresenterExceptionData> getPresenterExceptions() {
    return new LinkedList<>(presenterExceptions);
  }

  /**
   * Spawn creates a new Presenter with same type.
   *
   * @param spawnWithParent
   *          if true, this presenter is defined as parent of the new one.
   * @return Returns a new instance of this type of Presenter.
   */
  public BasePresenter spawn(boolean spawnWithParent) {
    Class<? extends BasePresenter> type = this.getClass();
    BasePresenter spawn = null;
    if (this instanceof Cloneable) {
      try {
        // A clone shares the original's listener, bound to the original instance, so each clone
        // gets its own listener.
        spawn = (BasePresenter) this.clone();
        // the listener of this instance refers to a different ResultModel, therefore we must create a new
        // listener for the new instance
        spawn.modelListener = spawn.new ModelChangeListener();
      } catch (CloneNotSupportedException e) {
        PDFCCore.LOGGER_PRESENTER.debug(e);
      }
    }
    if (spawn == null) {
      try {
        // create instance of the derived presenter
        spawn = type.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        PdfcException ex = PdfcException.create(PdfcErrorCode.spawnNotImplemented, e, new Object[]{type.getSimpleName()});
        PDFCCore.LOGGER_PRESENTER.error(ex);
        throw new IllegalStateException(ex);
      }
    }

    // define the parent relation
    if (spawnWithParent) {
      spawn.setParent(this);
    }
    // transfer error reports
    if (spawn != null) {
      // The exception list is shared, not copied, so errors of all spawned presenters show up in
      // the parent's list.
      spawn.presenterExceptions = presenterExceptions;
    }

    return spawn;
  }

  /**
   * Sets the parent of a spawned instance of this presenter.
   *
   * @param parent
   *          set the parent which created this presenter instance.
   */
  protected void setParent(BasePresenter parent) {
    this.parent = parent;
  }

  /**
   * Returns the parent of the current presenter.
   *
   * @return return the parent or null if we have no parent.
   */
  protected BasePresenter getParent() {
    return parent;
  }

  /**
   * Gets page where current document differences starts
   *
   * @param diff
   *          which contains the information about modifications for a modified area.
   * @return page number where first difference occurred, or -1 if unknown
   */
  int findStartPage(Modification diff) {
    int sp = -1;
    // Prefers the pages of the first document and falls back to the second; -1 when neither has
    // pages.
    DifferencePages diffPages = diff.getDifferencePages(true);
    if (diffPages == null) {
      diffPages = diff.getDifferencePages(false);
    }
    if (diffPages != null) {
      sp = diffPages.getStartPage();
    }
    return sp;
  }

  /**
   * Can be overwritten by subclasses to inform whether a presenter is interested in the onError()-event.
   * By default, presenters are not interested in such errors.
   *
   * @return Whether this presenter is capable and interested at receiving and handling errors from onError().
   */
  protected boolean canInformUserOnErrors() {
    return false;
  }

  /**
   * The listener to listen data updates from the Model.
   */
  private class ModelChangeListener implements ResultModel.ResultModelChangeListener {
    @Override
    public void modelChanged( ResultModel.ChangeInfo info ) {
      try {
        switch( info.getType() ) {
          case HIGHLIGHT_UPDATE:
            break;
          case INIT:
            onInit();
            break;
          case CLEARED:
            onClear();
            break;
          case COMPLETED:
            onComparisonDone();
            break;
          case FILTER_CHANGE:
            onFilterChange();
            break;
          case INCREMENTAL:
            onDataUpdate();
            break;
          case PROGRESS_UPDATE:
            onProgressUpdate( info.getProgress() );
            break;
          default:
            LOGGER.warn( "Unknown data update event '" + info.getType() + "'" );
        }

      } catch( Exception e ) {
        LOGGER.error( PdfcException.create( e ) );
        // Throws if the model has no comparison parameters, which would let the exception escape
        // the listener.
        String pathFile1 = getModel().getComparisonParameters().getFirstFile().getPath();
        String pathFile2 = getModel().getComparisonParameters().getSecondFile().getPath();
        presenterExceptions.add( new PresenterExceptionData( ExceptionDataFactory.createExceptionData( e ),
                                                             getExtensionName(), new Pair<>( pathFile1, pathFile2 ) ) );
      }
    }

    @Override
    public boolean errorOcurred(ExceptionData data, boolean interrupt, ERROR_SOURCE source) {
      onError( data, interrupt, source );
      // The return value tells the caller whether this presenter handles errors for the user.
      return BasePresenter.this.canInformUserOnErrors();
    }
  }

}
