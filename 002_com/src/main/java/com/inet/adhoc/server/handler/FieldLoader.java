package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.io.PasswordHandler;
import com.inet.adhoc.server.model.DataViewModel;
import com.inet.adhoc.server.model.TranslatableText;
import com.inet.report.BaseUtils;
import com.inet.report.CascadingSource;
import com.inet.report.CascadingValueProvider;
import com.inet.report.DatabaseField;
import com.inet.report.DatabasePicture;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.DynamicValueProvider;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FieldValueProvider;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Join;
import com.inet.report.PromptField;
import com.inet.report.QueryValueProvider;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.SummaryInfo;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.translation.Translations;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Loads all fields for the current Buildingblock and store everything in the given
 * {@link DataInfo} instance.
 */
public class FieldLoader implements PageHandler {

  /**
   * {@inheritDoc}
   */
  @Override
  public Page createPage( Engine engine, PageInfo pi ) {
    // A ready report has no data view step, so no page is created.
    if( pi.isReadyReport() ) {
      return null;
    }
    return new Page( PageType.DataView );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Engine fillEngine( Engine engine, VO vo, PageInfo pi, DataInfo di ) throws ReportException {
    // Declared outside the try so the finally block can remove every temporary configuration
    // created so far, even if a later datasource throws.
    List<String> datasourcesToBeRemoved = new ArrayList<>();

    try {
      if( !( vo instanceof DataViewVO ) ) {
        // Other VO types leave the engine unchanged.
        return engine;
      }

      DataViewVO dataViewVO = (DataViewVO)vo;

      if( dataViewVO.getURL() != null ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "[AdHoc] set data view properties" );
        }

        Engine loadEngine = loadDataViewEngine( dataViewVO, engine.getLocale() );

        for( int i = 0; i < loadEngine.getDatabaseTables().getDatasourceCount(); i++ ) {

          Datasource sourceDatasource = loadEngine.getDatabaseTables().getDatasource( i );

          String configurationName = sourceDatasource.getDataSourceConfigurationName();

          // An unknown configuration is accepted only when the permission property allows it.
          // Otherwise the whole load fails with an access-denied error naming the configuration.
          if( !DataSourceConfigurationManager.exists( configurationName, 3 ) ) {

            if( EngineInfo.getBooleanProperty( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getKey(),
                              Boolean.parseBoolean( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE.getDefault() ) ) ) {
              DataSourceConfiguration tempConfig =
                  PasswordHandler.createTempConfiguration( sourceDatasource.getDataSourceConfiguration() );
              configurationName = tempConfig.getConfigurationName();
              // The temporary name is recorded so the finally block removes it once the engine has
              // been filled. The target datasource is created with this name below.
              datasourcesToBeRemoved.add( configurationName );
            } else {
              throw ReportExceptionFactory.createReportException( ErrorCode.AccessDeniedUnknownDatasource,
                                                                  configurationName );
            }
          }

          Datasource targetDatasource = engine.getDatabaseTables().createDatasource( configurationName );
          // Stored passwords are applied only for DataViewModel descriptors and only when the
          // datasource was created.
          if( targetDatasource != null && vo instanceof DataViewModel ) {
            PasswordData passwordData = di.getPasswordData();
            if( passwordData != null ) {
              // The password is looked up under the dataview's original configuration name, not
              // the temporary one, so a stored password still applies after a temporary
              // configuration replaced an unknown name.
              String password = passwordData.getPassword( sourceDatasource.getDataSourceConfigurationName() );
              if( password != null ) {
                targetDatasource.setPassword( password );
              }
            }
          }
          copyTableSources( sourceDatasource, targetDatasource, dataViewVO );
        }
        // Joins are added by table alias, so they are copied only after the table sources of every
        // datasource exist in the target.
        copyJoins( loadEngine.getDatabaseTables(), engine.getDatabaseTables() );
        copyFormulaFields( loadEngine.getFields(), engine.getFields(), dataViewVO );
        copySQLFields( loadEngine.getFields(), engine, dataViewVO );
        // Prompt fields come last because their value providers resolve datasources and database
        // fields in the target engine by name.
        copyPromptFields( loadEngine.getFields(), engine.getFields(), engine );
        // buildFieldElementMap returns null if reading the detail area fails, so the format
        // properties may be null.
        di.setFormatProperties( buildFieldElementMap( loadEngine, dataViewVO ) );

        // The dataview's SF formula is passed on only when its SF field is set and not empty.
        if( loadEngine.getSFField() != null && !loadEngine.getSFField().isEmpty() ) {
          di.setRSF( loadEngine.getSF() );
        }

        if( loadEngine.getReportProperties().isDistinct() ) {
          // copy distinct information from dataview
          engine.getReportProperties().setDistinct( true );
        }
      } else {
        // Without a URL there is no dataview file, and the engine is filled from the user data
        // held in the DataInfo.
        return setUserData( engine, di.getColumns(), di.getValueTypes(), di.getData() );
      }
    } finally {
      // This also runs on the early return for non-dataview VOs and on the user-data path. In
      // those cases the list is empty.
      for( String id : datasourcesToBeRemoved ) {
        DataSourceConfigurationManager.removeDatasourceConfiguration( id, 4 );
      }
    }
    return engine;
  }

  /**
   * Copy the promptfields from the source engine to the target fields.
   *
   * @param source the source fields
   * @param target the target fields
   * @param engine engine
   * @throws ReportException if something goes wrong with finding the target fields.
   */
  private void copyPromptFields( Fields source, Fields target, Engine engine ) throws ReportException {
    for( int i = 0; i < source.getPromptFieldsCount(); i++ ) {
      PromptField promptField = source.getPromptField( i );
      PromptField newPromptField =
          target.addPromptField( promptField.getName(), promptField.getPromptText(), promptField.getValueType() );
      newPromptField.setAllowMultipleValues( promptField.getAllowMultipleValues() );
      newPromptField.setDescriptionOnly( promptField.isDescriptionOnly() );
      newPromptField.setEditable( promptField.isEditable() );
      newPromptField.setField( promptField.getField() );
      newPromptField.setGroup( promptField.getGroup() );
      newPromptField.setDiscreteOrRangeType( promptField.getDiscreteOrRangeType() );
      newPromptField.setUseRange( promptField.getUseRange() );
      promptField.copySPParametersTo( newPromptField );
      // Min and max values are copied only while range use is on. Otherwise the target keeps its
      // own limits.
      if( promptField.getUseRange() ) {
        newPromptField.setMinMaxRangeValues( promptField.getMinRangeValue(), promptField.getMaxRangeValue() );
      }
      newPromptField.setPasswordField( promptField.isPasswordField() );

      // Copy the provider or static values
      final DynamicValueProvider defaultValueProvider = promptField.getDefaultValueProvider();
      if( defaultValueProvider != null ) {
        // Providers that hold datasources, fields or prompt fields of the loaded engine are
        // rebuilt against the target engine's objects with the same names. Any other provider type
        // is handed over as the same instance.
        if( defaultValueProvider instanceof QueryValueProvider ) {
          // QueryValueProvider
          Datasource datasource =
              engine.getDatabaseTables()
                    .getDatasource( ( (QueryValueProvider)defaultValueProvider ).getDatasource()
                                                                                .getDataSourceConfigurationName() );
          String sql = ( (QueryValueProvider)defaultValueProvider ).getSQL();
          newPromptField.setDefaultValueProvider( new QueryValueProvider( sql, datasource ) );
        } else if( defaultValueProvider instanceof FieldValueProvider ) {
          // FieldValueProvider and CascadingValueProvider
          DatabaseField values = ( (FieldValueProvider)defaultValueProvider ).getValues();
          DatabaseField valuesField = engine.getFields().getDatabaseField( values.getName() );
          DatabaseField descriptions = ( (FieldValueProvider)defaultValueProvider ).getDescriptions();
          DatabaseField descriptionField =
              descriptions == null ? null : engine.getFields().getDatabaseField( descriptions.getName() );
          int sort = ( (FieldValueProvider)defaultValueProvider ).getSortType();

          if( defaultValueProvider instanceof CascadingValueProvider ) {
            PromptField cascadingSource = ( (CascadingValueProvider)defaultValueProvider ).getParent();
            // The parent is looked up among prompt fields already added to the target. It is found
            // only if it comes earlier in the source order than this field.
            PromptField cascadingSourceField = engine.getFields().getPromptField( cascadingSource.getName() );
            // Only the parent's field reference name is carried over, through a final local that
            // the anonymous CascadingSource returns.
            final String fieldRef =
                ( (CascadingValueProvider)defaultValueProvider ).getParentSource().getFieldRefName();
            newPromptField.setDefaultValueProvider( new CascadingValueProvider( cascadingSourceField,
                                                                                new CascadingSource() {

                                                                                  @Override
                                                                                  public String getFieldRefName() {
                                                                                    return fieldRef;
                                                                                  }
                                                                                },
                                                                                valuesField,
                                                                                descriptionField,
                                                                                sort ) );
          } else {
            newPromptField.setDefaultValueProvider( new FieldValueProvider( valuesField,
                                                                            descriptionField,
                                                                            sort ) );
          }
        } else {
          newPromptField.setDefaultValueProvider( defaultValueProvider );
        }
      } else {
        // Static default values and their descriptions are copied only when there is no value
        // provider.
        newPromptField.setDefaultValues( promptField.getDefaultValues() );
        newPromptField.setPromptValueDescriptions( promptField.getPromptValueDescriptions() );
      }
    }
  }

  /**
   * Build a map between field names and field elements.
   *
   * @param loadEngine the engine instance to search for elements sthat reference a field
   * @param vo the data view descriptor
   * @return a field - element map
   */
  private HashMap<String, Element> buildFieldElementMap( Engine loadEngine, DataViewVO vo ) {
    HashMap<String, Element> formatProperties = new HashMap<>();

    try {
      for( Element next : PageHandlerUtilities.getElementsOfArea( loadEngine.getArea( "D" ), FieldElement.class ) ) {
        if( next instanceof FieldElement ) {
          if( next.getField() != null ) {
            // Elements referencing the same field overwrite each other, so the last one found
            // wins.
            formatProperties.put( next.getField().getRefName(), next );
          }
        }
      }
    } catch( ReportException e ) {
      if( BaseUtils.isWarnEnabled() ) {
        BaseUtils.warning( e );
      }
      // Null rather than a partial map, so callers get either all elements or none.
      return null;
    }
    return formatProperties;
  }

  /**
   * Create copies of the database fields of the sources dataview TableSources.
   * 
   * @param sourceDatasource the datasource of the original dataview
   * @param targetDatasource the datasource in the target engine
   * @param vo the data view descriptor
   * @throws ReportException if something goes wrong while reading or creating a
   *           TableSource
   */
  private void copyTableSources( Datasource sourceDatasource, Datasource targetDatasource, DataViewVO vo )
                                                                                                          throws ReportException {
    for( int l = 0; l < sourceDatasource.getTableSourceCount(); l++ ) {
      TableSource otherTableSource = sourceDatasource.getTableSource( l );
      TableSource tableSource =
          targetDatasource.createTableSource( otherTableSource.getDatabaseIdentifier(),
                                              otherTableSource.getAlias() );
      for( int i = 0; i < otherTableSource.getColumnCount(); i++ ) {
        DatabaseField databaseField = otherTableSource.getDatabaseField( i );
        tableSource.addColumn( databaseField.getShortName(),
                               databaseField.getValueType(),
                               databaseField.getColumnLabel() );

        // The column is fetched again by short name so its label can be replaced by the alias from
        // the descriptor. The descriptor is searched by the field's full name.
        DatabaseField field = tableSource.getDatabaseField( databaseField.getShortName() );
        FieldVO fieldVO = vo.getField( databaseField.getName() );
        if( fieldVO != null ) {
          field.setColumnLabel( fieldVO.getAlias() );
        }
      }
      // The quote flag for string prompts is copied only together with a custom SQL statement.
      if( otherTableSource.getSql() != null ) {
        tableSource.setSql( otherTableSource.getSql() );
        tableSource.setQuoteStringPrompts( otherTableSource.getQuoteStringPrompts() );
      }
    }
  }

  /**
   * Copy database table joins.
   * 
   * @param sourceTables the source tables
   * @param targetTables the target tables
   */
  private void copyJoins( DatabaseTables sourceTables, DatabaseTables targetTables ) {
    Vector<Join> joins = sourceTables.getJoinsEntries();
    try {
      // A ReportException stops copying the remaining joins. Joins already added stay, and the
      // error is only logged.
      for( Join join : joins ) {
        // The first condition goes into addJoin and the loop adds the rest from index 1. Every
        // join is therefore expected to have at least one condition.
        Join targetJoin =
            targetTables.addJoin( join.getSourceAlias(),
                                  join.getConditionSourceColumn( 0 ),
                                  join.getTargetAlias(),
                                  join.getConditionTargetColumn( 0 ),
                                  join.getJoinType(),
                                  join.getConditionLinkType( 0 ) );
        for( int i = 1; i < join.getConditionCount(); i++ ) {
          targetJoin.addCondition( join.getConditionSourceColumn( i ),
                                   join.getConditionTargetColumn( i ),
                                   join.getConditionLinkType( i ) );
        }
      }
    } catch( ReportException e ) {
      if( BaseUtils.isWarnEnabled() ) {
        BaseUtils.warning( e );
      }
    }
  }

  /**
   * Create copies of the data view formula fields and add them to the new engine.
   * 
   * @param source the fields of the dataview
   * @param target the fields of the target engine
   * @param vo the {@link DataViewVO} that descripes the current dataview
   */
  private void copyFormulaFields( Fields source, Fields target, DataViewVO vo ) {
    for( FieldVO fieldVO : vo.getFields() ) {
      if( fieldVO.isFormulaField() ) {
        FormulaField formulaField = source.getFormulaField( fieldVO.getName() );
        if( formulaField == null ) {
          // An unchecked exception, so a field listed in the descriptor but missing from the
          // dataview aborts fillEngine without a declared ReportException.
          throw new IllegalStateException( "The formula field '" + fieldVO.getName()
                                           + "' is not defined in the dataview '" + vo.getName() + "'" );
        }
        FormulaField newFormulaField =
            target.addFormulaField( formulaField.getName(), formulaField.getFormula(), 0 );
        newFormulaField.setSyntax( formulaField.getSyntax() );
        newFormulaField.setNullBehavior( formulaField.getNullBehavior() );
        newFormulaField.setSyntax( formulaField.getSyntax() );

        int valueType = formulaField.getValueType();
        newFormulaField.setValueType( valueType );
        // A value type of -1 is only logged. The field is still added to the target.
        if( valueType == -1 ) {
          if( BaseUtils.isWarnEnabled() ) {
            BaseUtils.warning( "AdHoc: Formula field '" + fieldVO.getName() + "' of DataView '" + vo.getName()
                               + "' seems to have an error and should be reviewed." );
          }
        }
      }
    }
  }

  /**
   * Create copies of the data view sql fields and add them to the new engine.
   * 
   * @param source the fields of the dataview
   * @param engine the engine to store the columns in
   * @param vo the {@link DataViewVO} that descripes the current dataview
   * @throws ReportException if something goes wrong with the database fields
   */
  private void copySQLFields( Fields source, Engine engine, DataViewVO vo ) throws ReportException {
    Fields target = engine.getFields();
    for( FieldVO fieldVO : vo.getFields() ) {
      if( fieldVO.isSQLField() ) {
        SQLField sourceSQLField = source.getSQLExpressionField( fieldVO.getName() );
        Datasource datasource =
            findDatasource( engine, sourceSQLField.getDatasource().getDataSourceConfigurationName() );
        SQLField targetSQLField =
            target.addSQLField( sourceSQLField.getName(),
                                sourceSQLField.getValueType(),
                                sourceSQLField.getSQLExpression(),
                                datasource );
        targetSQLField.setValueType( sourceSQLField.getValueType() );
      }
    }
  }

  /**
   * Find a datasource in the given engine with the given reference name.
   * 
   * @param engine engine
   * @param referenceName the search parameter
   * @return the datasource with the given reference name or null if no such
   *         datasource was found
   */
  private Datasource findDatasource( Engine engine, String referenceName ) {
    try {
      for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ ) {
        Datasource datasource = engine.getDatabaseTables().getDatasource( i );
        // The first datasource with a matching configuration name is returned.
        if( datasource.getDataSourceConfigurationName().equals( referenceName ) ) {
          return datasource;
        }
      }
    } catch( ReportException e ) {
      if( BaseUtils.isWarnEnabled() ) {
        BaseUtils.warning( e );
      }
    }
    return null;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void clean( Engine engine ) throws ReportException {
    // Cleaning is delegated, first to the visual linking handler and then to the datasource
    // handler.
    new VisualLinkingPageHandler().clean( engine );
    new DatasourcePageHandler().clean( engine );
  }


  /**
   * Return a list with all fields for the given DataView
   * 
   * @param dvo the dataview to read the fields for
   * @param locale locale
   * @return the list with fields
   * @throws ReportException if something goes wrong with reading the filename stored
   *           in the dataviewvo
   */
  public List<FieldVO> getDataViewFields( DataViewVO dvo, Locale locale ) throws ReportException {
    Engine engine = null;
    try {
      engine = loadDataViewEngine( dvo, locale );
    } catch( ReportException e ) {
      // The model is marked invalid before rethrowing, so the caller can see why the fields are
      // missing.
      if( dvo instanceof DataViewModel ) {
        ( (DataViewModel)dvo ).setValid( false );
      }
      throw e;
    }

    for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ ) {
      Datasource datasource = engine.getDatabaseTables().getDatasource( i );
      // Every datasource needs either a configuration or a non-empty URL. One failing datasource
      // rejects the whole dataview.
      if( datasource.getDataSourceConfiguration() == null && datasource.getUrl().length() == 0 ) {
        if( dvo instanceof DataViewModel ) {
          ( (DataViewModel)dvo ).setValid( false );
        }
        // a datasource without configuration and without URL is not allowed
        throw ReportExceptionFactory.createReportException( ErrorCode.errorDatasourcesForbidden );
      }
    }

    List<FieldVO> fields = new ArrayList<FieldVO>();
    // first read the detailarea
    for( Element element : PageHandlerUtilities.getElementsOfArea( engine.getArea( "D" ), FieldElement.class ) ) {
      if( element instanceof FieldElement ) {
        if( element.getField() != null ) {
          Field field = element.getField();
          FieldVO adHocField = PageHandlerUtilities.getFieldVO( field );
          fields.add( adHocField );

          // 14: database field
          if( field.getType() == 14 ) {
            adHocField.setAlias( PageHandlerUtilities.getAlias( (DatabaseField)field ) );
          }
        }
      }
    }

    for( Element element : PageHandlerUtilities.getElementsOfArea( engine.getArea( "D" ), DatabasePicture.class ) ) {
      if( element instanceof DatabasePicture ) {
        if( element.getField() != null ) {
          Field field = element.getField();
          FieldVO fieldVO = PageHandlerUtilities.getFieldVO( field );
          fields.add( fieldVO );
        }
      }
    }

    if( dvo instanceof DataViewModel ) {
      DataViewModel dvm = (DataViewModel)dvo;
      Translations tr = engine.getTranslations();
      SummaryInfo s = engine.getSummaryInfo();
      dvm.setTitle( new TranslatableText( s.getReportTitle(), tr,
                                          TranslatableText.TITLE ) );
      dvm.setDescription( new TranslatableText( s.getComments(), tr ) );
      DatabaseTables dt = engine.getDatabaseTables();
      if( dt.getDatasourceCount() > 0 ) {
        for( int i = 0; i < dt.getDatasourceCount(); i++ ) {
          Datasource ds = dt.getDatasource( i );
          DataSourceConfiguration config = ds.getDataSourceConfiguration();
          // Only datasources whose configuration requires a password and which have a null or
          // empty password are reported.
          if( config != null && config.isNeedPassword()
              && ( ds.getPassword() == null || ds.getPassword().length() == 0 ) ) {
            dvm.addDatasourceWithMissingPassword( ds.getDataSourceConfigurationName() );
          }
        }
      }
    }

    return fields;
  }

  /**
   * Load the dataview xml file as an Engine.
   * 
   * @param dvo the {@link DataViewVO} that descripes the details of the dataview
   * @param locale locale
   * @return an Engine object that contains the necessary informations
   * @throws ReportException if something goes wrong with reading the filename stored
   *           in the dataviewvo
   */
  private Engine loadDataViewEngine( DataViewVO dvo, Locale locale ) throws ReportException {
    URL dvURL = dvo.getURL();
    try {
      return RDC.loadEngine( dvURL, dvURL.openStream(), null, null );
    } catch( IOException e ) {
      ReportException exception =
          ReportExceptionFactory.createReportExceptionWithCause( e,
                                                                 ErrorCode.errorIOReadingDataview,
                                                                 dvURL );
      throw exception;
    }
  }

  /**
   * Store the user defined data in the Engine
   * 
   * @param engine the current engine
   * @param columns the column titles
   * @param fieldTypes the column value types
   * @param userData the values
   * @return the modified engine
   * @throws ReportException if the column headers are not stored
   * @throws IllegalArgumentException if one of the method parameters is not set as
   *           descripted
   */
  private Engine setUserData( Engine engine, String[] columns, int[] fieldTypes, Object[][] userData )
                                                                                                      throws ReportException,
                                                                                                      IllegalArgumentException {
    // Checked in this order, so the first missing argument or size mismatch is the one reported.
    if( columns == null ) {
      throw new IllegalArgumentException( "Parameter 'columns' is null." );
    } else if( fieldTypes == null ) {
      throw new IllegalArgumentException( "Parameter 'fieldTypes' is null." );
    } else if( userData == null ) {
      throw new IllegalArgumentException( "Parameter 'data' is null." );
    } else if( columns.length != fieldTypes.length ) {
      throw new IllegalArgumentException( "The count of column names is not equal to the count of column value types" );
    } else if( userData.length > 0 && columns.length != userData[0].length ) {
      throw new IllegalArgumentException( "The count of column names is not equal to the count of data columns" );
    } else {
      // create a temp config
      DataSourceConfiguration config =
          DataSourceConfigurationManager.createDataSourceConfiguration( "userDataTempConfig", 4 );
      Datasource datasource = engine.getDatabaseTables().createDatasource( config.getConfigurationName() );
      TableSource tableSource = datasource.createTableSource( "csv" );
      for( int i = 0; i < columns.length; i++ ) {
        tableSource.addColumn( columns[i], PageHandlerUtilities.mapFieldTypeToCC( fieldTypes[i] ) );
      }
      // remove the temp config
      DataSourceConfigurationManager.removeDatasourceConfiguration( "userDataTempConfig", 4 );

      // now set the column values
      engine.setData( columns, userData );
      return engine;
    }
  }
}
