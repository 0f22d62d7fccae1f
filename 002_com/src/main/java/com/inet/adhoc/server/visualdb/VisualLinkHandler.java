/*
 * Serves remote visual-linking requests by reading a command name from the request properties,
 * running it against a report engine held in the session, and packing the result into a response.
 * The engine comes either from serialized bytes sent with the request or from the session's custom
 * data, and a report id can narrow it to one subreport. For each request, the factory builds an
 * IVLCommand for that engine, and the private helpers read their arguments from the properties or
 * the page before delegating to it. Failures are turned into ErrorResponse objects wrapped in
 * ResponseException, and a missing-parameters failure carries the needed parameters back to the
 * client.
 */
package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.Parameter;
import com.inet.adhoc.base.model.RefreshResultVO;
import com.inet.adhoc.base.model.StringVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.RequiresPasswordException;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.adhoc.server.io.RequestHandler;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles a visual linking request from another devine.
 * 
 */
public class VisualLinkHandler implements RequestHandler
{

    /**
     * Session of the calling user; it supplies the locale, the stored datasource passwords and the
     * custom-data map that keeps the engine between requests.
     */
    private final ISessionData sessionData;

    /**
     * Replaced on every handleRequest call with a command bound to the selected engine or
     * subreport; all private helpers use whichever command the current request created.
     */
    private IVLCommand vlCommand;

    /**
     * Builds the IVLCommand for the engine chosen by handleRequest; a CommandCreationException
     * from it is returned to the client as an error response.
     */
    private final IVLCommandFactory commandFactory;

    /**
     * When false, only checkDatasources, checkPassword and setPassword are dispatched; every other
     * command gets a datasources-forbidden error response.
     */
    private final boolean allowDatasources;

    /**
     * Constructor
     * 
     * @param session the servers sessiondata.
     * @param commandFactory factory to create the actual server-command-implementation
     * @param allowedDatasources whether datasources may be added/changed by remote client
     */
    public VisualLinkHandler( ISessionData session, IVLCommandFactory commandFactory, boolean allowedDatasources )
    {
        // Only stores the collaborators; no engine or command exists until the first request
        // arrives.
        sessionData = session;
        this.commandFactory = commandFactory;
        this.allowDatasources = allowedDatasources;
    }

    /**
     * Gets the command out of the request, calls the method ot VLCommand IF it was created without error and packs
     * the return for the clients read-method into the response.
     */
    @Override
    public IResponse handleRequest( IRequest request ) throws ResponseException
    {
        // Setting the thread locale first makes any message created while handling this request
        // use the user's language.
        Msg.setThreadLocale( sessionData.getUserLocale() );
        HashMap requestProperties = request.getProperties();
        // A missing property map, or a VL_CMD value that is not a string, is rejected before any
        // session state is touched.
        if( requestProperties == null || !( requestProperties.get( "VL_CMD" ) instanceof XMLSerializableString ) )
        {
            throw ResponseException.create( new ErrorResponse( request, "Invalid remote visual linking request!" ) );
        }
        String cmdName = ( (XMLSerializableString)requestProperties.get( "VL_CMD" ) ).getValue();
        VLCommandClient.Command command;
        try
        {
            // valueOf needs the exact, case-sensitive enum constant name, so an unknown or
            // misspelled command also ends in the invalid-request error.
            command = VLCommandClient.Command.valueOf( cmdName );
        }
        catch( IllegalArgumentException e )
        {
            throw ResponseException.create( new ErrorResponse( request, "Invalid remote visual linking request!" ) );
        }
        // The forbidden case is returned rather than thrown, and it carries the error code as
        // "CODE:" plus the enum name, so the client can recognise it.
        if( !allowDatasources )
        {
            switch( command )
            {
                case checkDatasources:
                case checkPassword:
                case setPassword:
                    // allowed, continue
                    break;
                default:
                    return new ErrorResponse( request, "CODE:" + ErrorCode.errorDatasourcesForbidden.name(), true );
            }
        }
        // An engine sent with the request takes priority over the one kept in the session; if
        // neither exists, the engine stays null and the command factory receives null.
        XMLSerializable engineData = (XMLSerializable)requestProperties.get( "KEY_ENGINE_DATA" );
        Engine engine = (Engine)sessionData.getCustomData().get( "VL_SESSION_ENGINE" );
        if( engineData instanceof XMLSerializableByteArray )
        {
            // The bytes are removed here because the same property map goes back in the response;
            // without this, the whole report would be echoed to the client.
            requestProperties.remove( "KEY_ENGINE_DATA" );
            try
            {
                ByteArrayInputStream bis = new ByteArrayInputStream( ( (XMLSerializableByteArray)engineData ).getValue() );
                // The report is read from the sent bytes, with a placeholder file URL given as its
                // location.
                engine = RDC.loadEngine( new URL( "file:/" ), bis, "java", null ); //NOSONAR
                // Passwords the session already knows are applied before the engine is cached, so
                // a reloaded report does not ask again for credentials entered earlier.
                applyStoredPasswords( engine );
                sessionData.getCustomData().put( "VL_SESSION_ENGINE", engine );
            }
            catch( Exception e )
            {
                throw ResponseException.create( new ErrorResponse( request, e ) );
            }
        }
        // -1 means the main report; only a positive id that is also sent as an integer selects a
        // subreport.
        int sid = -1;
        if( requestProperties.get( "VL_SID" ) instanceof XMLSerializableInteger )
        {
            sid = ( (XMLSerializableInteger)requestProperties.get( "VL_SID" ) ).getValue();
        }
        BaseUtils.debug( "Command: " + command );
        VO resultVO = null;
        Page page = request.getCurrentPage();
        try
        {
            Engine localEngine = engine;
            // The loop looks for the subreport whose report id equals sid; if none matches,
            // localEngine stays the main engine, so an unknown id acts on the main report.
            if( sid > 0 && engine != null )
            {
                for( int i = 0; i < engine.getSubReportCount(); ++i )
                {
                    Engine subEngine = engine.getSubReport( i );
                    if( sid == subEngine.getReportID() )
                    {
                        localEngine = subEngine;
                        break;
                    }
                }
            }
            try
            {
                // A new command is built for each request, so it never works against an engine
                // left over from an earlier request.
                vlCommand = commandFactory.create( localEngine );
            }
            catch( CommandCreationException e )
            {
                return new ErrorResponse( request, e );
            }
            // Commands that produce nothing leave resultVO null, and the response page then
            // carries null user choices.
            switch( command )
            {
                case checkDatasources:
                    resultVO = checkDatasources( page.getPageData(), page.getUserChoices() );
                    break;
                case checkPassword:
                    checkPassword( requestProperties );
                    break;
                case setPassword:
                    setPassword( requestProperties );
                    break;
                case addDatasource:
                    resultVO = addDatasource( requestProperties );
                    break;
                case addDBItem:
                    resultVO = addDBItem( page );
                    break;
                case applyJoins:
                    applyJoins( page );
                    break;
                case changeTablesource:
                    // The page holds the current table source as page data and any parameter
                    // values as user choices.
                    resultVO = changeTableSource( requestProperties, (TableSourceVO)page.getPageData(), (VOList<Parameter>)page.getUserChoices() );
                    break;
                case convertToCommand:
                    resultVO = convertToCommand( (TableSourceVO)page.getPageData() );
                    break;
                case getAllDatasourceVOs:
                    resultVO = new VOList<>( vlCommand.getAllDatasourceVOs() );
                    break;
                case getSQL:
                    resultVO = getSQL( requestProperties );
                    break;
                case getTablesAndJoins:
                    resultVO = vlCommand.getTablesAndJoins();
                    break;
                case refreshDatasource:
                    resultVO = refreshDatasource( requestProperties );
                    break;
                case enableDatasource:
                    resultVO = enableDatasource( requestProperties );
                    break;
                case removeDatasource:
                    removeDatasource( requestProperties );
                    break;
                case removeDBItem:
                    // Unlike most commands, removeDBItem reads its table source from the user
                    // choices rather than the page data.
                    vlCommand.removeDBItem( (TableSourceVO)page.getUserChoices() );
                    break;
                case replaceDatasource:
                    resultVO = replaceDatasource( requestProperties, page );
                    break;
                case changeCommand:
                    resultVO = changeCommand( (TableSourceVO)page.getPageData(), (TableSourceVO)page.getUserChoices() );
                    break;
                case showSQL:
                    resultVO = showSQL();
                    break;
                case addSQLfield:
                    addSQLField( requestProperties );
                    break;
                case setSQLfield:
                    setSQLField( requestProperties );
                    break;
                case duplicateSQLfield:
                    duplicateSQLField( requestProperties );
                    break;
                case getEngine:
                    // The property map is replaced, so the response for getEngine carries only the
                    // serialized engine and none of the request's properties.
                    requestProperties = new HashMap<String, XMLSerializable>();
                    XMLSerializableByteArray serEngine;
                    try
                    {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // get parent engine
                        if( engine != null && engine.isSubEngine() )
                        {
                            engine = engine.getParent();
                        }
                        RDC.saveEngine( bos, engine );
                        serEngine = new XMLSerializableByteArray( bos.toByteArray() );
                    }
                    catch( IOException e )
                    {
                        throw ResponseException.create( new ErrorResponse( request, e ) );
                    }
                    requestProperties.put( "KEY_ENGINE_DATA", serEngine );
                    break;
                case clearEngine:
                    // After this, a later request without engine data finds no session engine, so
                    // its command is created for a null engine.
                    sessionData.getCustomData().remove( "VL_SESSION_ENGINE" );
                    break;
                case getFields:
                    // The fields are looked up for the table source sent as page data;
                    // refreshTableSource below takes its table source from the same place.
                    resultVO = vlCommand.getFields( (TableSourceVO)page.getPageData() );
                    break;
                case replaceColumns:
                    replaceColumns( (VOList<VOList<FieldVO>>)page.getPageData() );
                    break;
                case refreshTableSource:
                    resultVO = vlCommand.refreshTableSource( (TableSourceVO)page.getPageData() );
                    break;
                case clean:
                    vlCommand.clean();
                    break;
                case getExpanderClasses:
                    resultVO = new StringVO( vlCommand.getFormulaExpanderClasses() );
                    break;
                default:
                    break;
            }
        }
        catch( ReportException e )
        {
            // In every ReportException case the report's own error code is copied onto the
            // response, so the client can tell the failure apart from a plain message.
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( e );
            }
            ErrorResponse errorResponse = new ErrorResponse( request, e );
            errorResponse.setErrorCode( e.getErrorCode() );
            throw ResponseException.create( errorResponse );
        }
        catch( NeedParametersException e )
        {
            // The needed parameters go back as the user choices of a fresh RemoteVL page, and
            // KEY_PR is set on the new request so the client can see that it must prompt for
            // parameters and retry.
            Page errorPage = new Page( PageType.RemoteVL );
            errorPage.setUserChoices( new VOList<>( e.getParameters() ) );
            IRequest newReq = new Request( request.getCommand(), errorPage, new HashMap<String, XMLSerializable>() );
            newReq.getProperties().put( "KEY_PR", new XMLSerializableString( "KEY_PR" ) );
            throw ResponseException.create( new ErrorResponse( newReq, e ) );
        }
        catch( RuntimeException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            // try to parse message of exception as error code
            ErrorCodes errCode = ErrorCodes.getCodeByKey( e.getMessage() );
            if( errCode != null )
            {
                ErrorResponse errorResponse = new ErrorResponse( request, e, errCode, sessionData.getUserLocale() );
                errorResponse.setType( 1 );
                throw ResponseException.create( errorResponse );
            }
            throw ResponseException.create( new ErrorResponse( request, e ) );
        }
        // Successful results always travel as the user choices of a RemoteVL page, together with
        // the request's remaining properties or, for getEngine, the engine bytes.
        Page newPage = new Page( PageType.RemoteVL );
        newPage.setUserChoices( resultVO );
        return new Response( null, newPage, null, requestProperties );
    }

    /**
     * Set different status to the datasource VOs
     * 
     * @param datasources DatasourceVO to check.
     * @param usages true if the datasources is used.
     * @return a VOList with the datasources that has need errors
     * @throws ReportException If the datasources is invalid.
     */
    private VO checkDatasources( VO datasources, VO usages ) throws ReportException
    {
        // Both lists are read by the same index, so usages must have at least as many entries as
        // datasources; entry i of usages is the usage flag of datasource i.
        VOList<StringVO> dsVOs = (VOList<StringVO>)datasources;
        VOList<StringVO> usagesVOs = (VOList<StringVO>)usages;
        List<IVLCommand.DatasourceDescription> sources = new ArrayList<IVLCommand.DatasourceDescription>();
        for( int i = 0; i < dsVOs.getSize(); i++ )
        {
            String dsVO = dsVOs.getVOList().get( i ).getValue();
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text,
            // including "yes", counts as unused.
            boolean usage = Boolean.valueOf( usagesVOs.getVOList().get( i ).getValue() );
            sources.add( new IVLCommand.DatasourceDescription( dsVO, usage ) );
        }
        List<String> dsNamesWithError = vlCommand.checkDatasources( sources );
        VOList<StringVO> stringVOList = new VOList<StringVO>( new ArrayList<StringVO>() );
        // A null or empty answer from the command gives an empty list, so the client always
        // receives a list, never null.
        if( dsNamesWithError != null && dsNamesWithError.size() > 0 )
        {
            for( String dsName : dsNamesWithError )
            {
                stringVOList.getVOList().add( new StringVO( dsName ) );
            }
        }
        return stringVOList;
    }

    /**
     * Turns the nested lists of the page data into one FieldVO array per inner list, keeping their
     * order, and passes them to the command; for example, inner lists of 3 and 2 fields become
     * arrays of length 3 and 2.
     */
    private void replaceColumns( VOList<VOList<FieldVO>> pageData ) throws ReportException
    {
        // Without columns the command is never called, so an empty request leaves the report
        // unchanged.
        if( pageData.getVOList() == null || pageData.getSize() == 0 )
        {
            return;
        }
        List<FieldVO[]> newColumnSet = new ArrayList<FieldVO[]>();
        for( VOList<FieldVO> obj : pageData.getVOList() )
        {
            FieldVO[] elements = new FieldVO[obj.getSize()];
            int i = 0;
            for( FieldVO item : obj.getVOList() )
            {
                elements[i++] = item;
            }
            newColumnSet.add( elements );
        }
        vlCommand.replaceColumns( newColumnSet );
    }

    /**
     * P_ID names the existing SQL expression field to copy and P_NAME the name for the copy.
     */
    private void duplicateSQLField( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String name = xmlss != null ? xmlss.getValue() : null;

        xmlss = (XMLSerializableString)requestProperties.get( "P_ID" );
        String id = xmlss != null ? xmlss.getValue() : null;

        Engine localEngine = vlCommand.getLocalEngine();
        // Without a local engine, nothing happens and no error is raised, so the client sees
        // success.
        if( localEngine != null )
        {
            SQLField field = localEngine.getFields().getSQLExpressionField( id );
            if( field == null )
            {
                // An id that matches no SQL expression field is reported as FieldNotFound with
                // that id.
                throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, id );
            }
            vlCommand.duplicateSQLField( field, name );
        }
    }

    /**
     * Look for the passwords in the session with the database the report to set the password in the logoninfo of the
     * report.
     * 
     * @param engine the report
     * @throws ReportException error
     */
    private void applyStoredPasswords( Engine engine ) throws ReportException
    {
        // A null engine is skipped, which also covers setPassword being called while no engine is
        // loaded.
        if( engine == null )
        {
            return;
        }
        DatabaseTables databaseTables = engine.getDatabaseTables();
        for( int datasourceIndex = 0; datasourceIndex < databaseTables.getDatasourceCount(); datasourceIndex++ )
        {
            Datasource datasource = databaseTables.getDatasource( datasourceIndex );
            if( datasource != null )
            {
                // Passwords are looked up by datasource configuration name, so every datasource
                // sharing a configuration gets the same stored password; datasources without one
                // keep theirs.
                String password = sessionData.getPassword( datasource.getDataSourceConfigurationName() );
                if( password != null )
                {
                    datasource.setPassword( password );
                }
            }
        }
        // Only the main report walks its subreports, and a subreport called directly does not
        // recurse, so at most one level of nesting is visited.
        if( !engine.isSubEngine() )
        {
            for( int i = 0; i < engine.getSubReportCount(); ++i )
            {
                applyStoredPasswords( engine.getSubReport( i ) );
            }
        }
    }

    /**
     * Unlike duplicateSQLField, the field to change is found by its name in P_NAME, and P_STM
     * holds the new SQL statement.
     */
    private void setSQLField( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String name = xmlss != null ? xmlss.getValue() : null;

        xmlss = (XMLSerializableString)requestProperties.get( "P_STM" );
        String statement = xmlss != null ? xmlss.getValue() : null;

        Engine localEngine = vlCommand.getLocalEngine();
        if( localEngine != null )
        {
            SQLField field = localEngine.getFields().getSQLExpressionField( name );
            if( field == null )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, name );
            }
            vlCommand.setSQLExpression( field, statement );
        }
    }

    /**
     * Both values may be null when their properties are missing; the command receives them
     * unchecked.
     */
    private void addSQLField( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String name = xmlss != null ? xmlss.getValue() : null;

        xmlss = (XMLSerializableString)requestProperties.get( "P_STM" );
        String statement = xmlss != null ? xmlss.getValue() : null;

        vlCommand.addSQLField( name, statement );
    }

    /**
     * P_NAME is read as the schema here, while P_ALIAS and P_ID give the alias and id of the table
     * source being changed.
     */
    private VO changeTableSource( HashMap<String, XMLSerializable> requestProperties, TableSourceVO pageData, VOList<Parameter> userChoices )
            throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String schema = xmlss != null ? xmlss.getValue() : null;

        xmlss = (XMLSerializableString)requestProperties.get( "P_ALIAS" );
        String alias = xmlss != null ? xmlss.getValue() : null;

        xmlss = (XMLSerializableString)requestProperties.get( "P_ID" );
        String id = xmlss != null ? xmlss.getValue() : null;

        List<Parameter> parameters = null;
        // Without user choices the command receives null parameters, not an empty list.
        if( userChoices != null )
        {
            parameters = userChoices.getVOList();
        }
        return vlCommand.changeTablesource( pageData, schema, alias, id, parameters );
    }

    /**
     * The password arrives encoded and is decoded with VLCommandClient before use; checkPassword,
     * in contrast, passes P_PWD on as received.
     */
    private void setPassword( HashMap<String, XMLSerializable> requestProperties )
            throws RequiresPasswordException, ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_PWD" );
        String value = xmlss != null ? VLCommandClient.decrypt( xmlss.getValue() ) : null;

        xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String name = xmlss != null ? xmlss.getValue() : null;
        vlCommand.setPassword( name, value );
        // After the command runs, the session's stored passwords are applied again to the local
        // engine's datasources.
        applyStoredPasswords( vlCommand.getLocalEngine() );
    }

    /**
     * A null SQL array from the command becomes an empty list, so the client always gets a list.
     */
    private VOList<StringVO> showSQL() throws ReportException
    {
        String[] array = vlCommand.showSQL();
        List<StringVO> list = new ArrayList<StringVO>();
        if( array != null )
        {
            for( String string : array )
            {
                list.add( new StringVO( string ) );
            }
        }
        return new VOList<StringVO>( list );
    }

    /**
     * The current datasource comes from the page data and its replacement from the user choices;
     * both flags default to false when not sent.
     */
    private DatabaseVO replaceDatasource( HashMap<String, XMLSerializable> requestProperties, Page page ) throws ReportException
    {
        DatasourceVO oldDs = (DatasourceVO)page.getPageData();
        DatasourceVO newDS = (DatasourceVO)page.getUserChoices();

        XMLSerializableBoolean xmlsb = (XMLSerializableBoolean)requestProperties.get( "P_RIS" );
        boolean replaceInSource = xmlsb != null ? xmlsb.getValue() : false;

        xmlsb = (XMLSerializableBoolean)requestProperties.get( "P_IST" );
        boolean isTemplate = xmlsb != null ? xmlsb.getValue() : false;

        return vlCommand.replaceDatasource( oldDs, newDS, replaceInSource, isTemplate );
    }

    private void removeDatasource( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String name = xmlss != null ? xmlss.getValue() : null;
        vlCommand.removeDatasource( name );
    }

    /**
     * When the command has no SQL for the name, null is returned and the response page has null
     * user choices.
     */
    private StringVO getSQL( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String name = xmlss != null ? xmlss.getValue() : null;
        String sql = vlCommand.getSQL( name );
        if( sql != null )
        {
            return new StringVO( sql );
        }
        return null;
    }

    private TableSourceVO convertToCommand( TableSourceVO tableSourceVO ) throws ReportException
    {
        return vlCommand.convertToCommand( tableSourceVO );
    }

    private RefreshResultVO changeCommand( TableSourceVO before, TableSourceVO after ) throws ReportException
    {
        return vlCommand.changeCommand( before, after );
    }

    private void checkPassword( HashMap<String, XMLSerializable> requestProperties )
            throws RequiresPasswordException, ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_PWD" );
        String value = xmlss != null ? xmlss.getValue() : null;
        vlCommand.checkPassword( value );
    }

    /**
     * The joins to apply come in the page's user choices.
     */
    private void applyJoins( Page page ) throws ReportException
    {
        JoinListVO joinListVO = (JoinListVO)page.getUserChoices();
        vlCommand.applyJoins( joinListVO );
    }

    /**
     * Parameters come from the page data only when it is a VOList; otherwise an empty list is
     * passed, so the command never gets null parameters.
     */
    private TableSourceVO addDBItem( Page page ) throws ReportException, NeedParametersException
    {
        TableSourceVO tableSourceVO = (TableSourceVO)page.getUserChoices();
        List<Parameter> parameters = null;
        if( page.getPageData() instanceof VOList )
        {
            parameters = ( (VOList<Parameter>)page.getPageData() ).getVOList();
        }
        if( parameters == null )
        {
            parameters = new ArrayList<Parameter>();
        }
        // A NeedParametersException raised here is answered by handleRequest with the list of
        // parameters the client must fill in.
        return vlCommand.addDBItem( tableSourceVO, parameters );
    }

    /**
     * Returns what the command reports for the named datasource; the template flag defaults to
     * false.
     */
    private VO enableDatasource( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        XMLSerializableBoolean xmlsb = (XMLSerializableBoolean)requestProperties.get( "P_IST" );
        String name = xmlss != null ? xmlss.getValue() : null;
        boolean isTemplate = xmlsb != null ? xmlsb.getValue() : false;
        return vlCommand.isDatasourceEnabled( name, isTemplate );
    }

    /**
     * The datasource is named by P_NAME, and P_IST marks it as a template; a missing flag counts
     * as false.
     */
    private DatabaseVO refreshDatasource( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        XMLSerializableBoolean xmlsb = (XMLSerializableBoolean)requestProperties.get( "P_IST" );
        String name = xmlss != null ? xmlss.getValue() : null;
        boolean isTemplate = xmlsb != null ? xmlsb.getValue() : false;
        return vlCommand.refreshDatasource( name, isTemplate );
    }

    /**
     * Same argument handling as refreshDatasource: a missing name is passed as null and a missing
     * template flag as false.
     */
    private DatabaseVO addDatasource( HashMap<String, XMLSerializable> requestProperties ) throws ReportException
    {
        XMLSerializableString xmlss = (XMLSerializableString)requestProperties.get( "P_NAME" );
        String name = xmlss != null ? xmlss.getValue() : null;
        XMLSerializableBoolean xmlsb = (XMLSerializableBoolean)requestProperties.get( "P_IST" );
        boolean isTemplate = xmlsb != null ? xmlsb.getValue() : false;
        return vlCommand.addDatasource( name, isTemplate );
    }

}
