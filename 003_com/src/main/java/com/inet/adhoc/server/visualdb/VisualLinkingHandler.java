/*
 * Handles remote visual-linking requests for one server session. It reads a command name from the
 * request properties and may restore a report engine from serialized bytes, caching it in the
 * session's custom data. It then selects the main report or a subreport and has the factory build
 * an IVLCommand over that engine. handleRequest dispatches the command either directly to the
 * IVLCommand or to a private helper, which pulls its arguments from the request properties or the
 * page and forwards them. Results come back as the user choices of a RemoteVL page, and report,
 * parameter and runtime failures become error responses. The command field is set before each
 * dispatch, so the helpers may only run after that assignment.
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
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.database.NeedParametersException;
import com.inet.adhoc.server.io.RequestHandler2;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Open an Engine for the current user session and handle VisualLinking Requests.
 */
public class VisualLinkingHandler implements RequestHandler2
{
    /**
     * Key under which the deserialized engine is kept in the session's custom data, so later
     * requests without engine bytes reuse it and clearEngine can drop it.
     */
    private static final String SESSION_ENGINE_KEY = "VL_SESSION_ENGINE";

    /**
     * Supplies the user locale, the custom-data map that caches the engine, and the stored
     * datasource passwords.
     */
    private final ServerSession session;

    /**
     * Reassigned for every request from the selected engine. The helper methods read this field
     * rather than a parameter, so it must be set before dispatching.
     */
    private IVLCommand command;

    /**
     * Builds the IVLCommand for the engine chosen per request; a CommandCreationException becomes
     * an error response.
     */
    private final IVLCommandFactory commandFactory;

    private final boolean strictMode;

    /**
     * @param session ServerSession
     * @param commandFactory IVLCommandFactory
     * @param strictMode true to allow all commands, false to allow only the datasource and password checks
     */
    public VisualLinkingHandler( ServerSession session, IVLCommandFactory commandFactory, boolean strictMode )
    {
        this.session = session;
        this.commandFactory = commandFactory;
        this.strictMode = strictMode;
    }

    public IResponse handleRequest( IRequest request ) throws ResponseException
    {
        // Sets the locale first so that localized report messages raised during this request use
        // the user's language.
        LocalizedMessages.setLocale( this.session.getUserLocale() );

        // check the request
        HashMap<String, XMLSerializable> properties = request.getProperties();
        // Requires the properties to hold the command name as a string under VL_CMD. A missing
        // map, a missing key or another value type all fall through to the invalid-request
        // exception at the end.
        if( properties != null && properties.get( "VL_CMD" ) instanceof XMLSerializableString )
        {
            String cmd = ( (XMLSerializableString)properties.get( "VL_CMD" ) ).getValue();
            VLCommandClient.CommandType command = null;
            try
            {
                // Enum valueOf needs the exact constant name, so any other spelling or casing
                // throws IllegalArgumentException and is reported as an invalid request.
                command = VLCommandClient.CommandType.valueOf( cmd );
            }
            catch( IllegalArgumentException e )
            {
                throw ResponseException.create( new ErrorResponse( request, "Invalid remote visual linking request!" ) );
            }
            // When strict mode is off, only the two password commands and checkDatasources pass.
            // Every other command returns an error response carrying the forbidden-datasources
            // code instead of throwing.
            if( !strictMode )
            {
                switch( command )
                {
                    case checkPassword:
                    case setPassword:
                    case checkDatasources:
                        break;
                    default:
                        return new ErrorResponse( request, "CODE:" + ErrorCode.errorDatasourcesForbidden.name(), true );
                }
            }

            // check the request for existing engine data to use
            XMLSerializable engineData = properties.get( "KEY_ENGINE_DATA" );
            // Starts from the engine cached by an earlier request; it stays null if none was ever
            // stored.
            Engine engine = (Engine)this.session.getCustomData().get( SESSION_ENGINE_KEY );
            // Fresh engine bytes replace the cached engine. Removing them from the properties
            // keeps them out of the response, because the same map is returned on success.
            if( engineData instanceof XMLSerializableByteArray )
            {
                // cache the engine in the session and remove its data from the request properties
                properties.remove( "KEY_ENGINE_DATA" );
                try
                {
                    ByteArrayInputStream bis = new ByteArrayInputStream( ( (XMLSerializableByteArray)engineData ).getValue() );
                    // Loads the engine from the posted bytes. Any failure while loading, applying
                    // passwords or caching is reported as an error response.
                    engine = RDC.loadEngine( new URL( "file:/" ), bis, "java", null );
                    // apply the passwords stored in the session
                    applyStoredPasswords( engine );
                    this.session.getCustomData().put( SESSION_ENGINE_KEY, engine );
                }
                catch( Exception e )
                {
                    throw ResponseException.create( new ErrorResponse( request, e ) );
                }
            }

            // check if command is for a sub report
            int subReportId = -1;
            // The subreport id is optional; without an integer under VL_SID it stays -1 and the
            // main engine is used.
            if( properties.get( "VL_SID" ) instanceof XMLSerializableInteger )
            {
                subReportId = ( (XMLSerializableInteger)properties.get( "VL_SID" ) ).getValue();
            }
            BaseUtils.debug( "Command: " + command );

            VO result = null;
            Page page = request.getCurrentPage();
            try
            {
                Engine currentEngine = engine;
                // Only positive ids are searched. For example, with VL_SID 3 and subreports whose
                // report ids are 1 and 3, the second subreport is chosen. If no id matches,
                // currentEngine remains the main engine.
                if( subReportId > 0 && engine != null )
                {
                    for( int i = 0; i < engine.getSubReportCount(); i++ )
                    {
                        if( subReportId == engine.getSubReport( i ).getReportID() )
                        {
                            currentEngine = engine.getSubReport( i );
                            break;
                        }
                    }
                }

                try
                {
                    // The command wraps the selected engine, possibly a subreport, or null when no
                    // engine is cached.
                    this.command = commandFactory.create( currentEngine );
                }
                catch( CommandCreationException e )
                {
                    return new ErrorResponse( request, e );
                }
                // Commands that only change state leave result null, so the success page then
                // carries no user choices.
                switch( command )
                {
                    // simple data base access:
                    case refreshDatasource:
                        result = refreshDatasource( properties );
                        break;
                    case getAllDatasourceVOs:
                        result = new VOList( this.command.getAllDatasourceVOs() );
                        break;
                    case addDatasource:
                        result = addDatasource( properties );
                        break;
                    case enableDatasource:
                        result = isDatasourceEnabled( properties );
                        break;
                    case checkDatasources:
                        // The page data holds datasource names and the user choices hold their
                        // matching states, paired by index.
                        result = checkDatasources( page.getPageData(), page.getUserChoices() );
                        break;
                    case getTablesAndJoins:
                        result = this.command.getTablesAndJoins();
                        break;
                    case getSQL:
                        result = getSQL( properties );
                        break;
                    case changeTablesource:
                        result = changeTablesource( properties, (TableSourceVO)page.getPageData(), (VOList<Parameter>)page.getUserChoices() );
                        break;
                    case applyJoins:
                        applyJoins( page );
                        break;
                    case addDBItem:
                        result = addDBItem( page );
                        break;
                    case checkPassword:
                        checkPassword( properties );
                        break;
                    case convertToCommand:
                        result = convertToCommand( properties );
                        break;
                    case getFields:
                        result = this.command.getFields( (TableSourceVO)page.getPageData() );
                        break;
                    case replaceColumns:
                        replaceColumns( (VOList<VOList<FieldVO>>)page.getPageData() );
                        break;
                    case changeCommand:
                        result = changeCommand( properties, (TableSourceVO)page.getPageData() );
                        break;
                    case showSQL:
                        result = showSQL();
                        break;
                    case addSQLfield:
                        addSQLField( properties );
                        break;
                    case setSQLfield:
                        setSQLExpression( properties );
                        break;
                    case duplicateSQLfield:
                        duplicateSQLField( properties );
                        break;
                    case setPassword:
                        setPassword( properties );
                        break;
                    case refreshTableSource:
                        result = this.command.refreshTableSource( (TableSourceVO)page.getPageData() );
                        break;
                    case removeDBItem:
                        this.command.removeDBItem( (TableSourceVO)page.getUserChoices() );
                        break;
                    case replaceDatasource:
                        result = replaceDatasource( properties, page );
                        break;
                    case removeDatasource:
                        removeDatasource( properties );
                        break;

                    // work with the engine:
                    case clearEngine:
                        // Only drops the cached engine; the command for this request was already
                        // built on it.
                        this.session.getCustomData().remove( SESSION_ENGINE_KEY );
                        break;
                    case getEngine:
                        // The response properties are replaced by a fresh map, so it carries only
                        // the serialized engine.
                        properties = new HashMap<String, XMLSerializable>();
                        XMLSerializableByteArray engineByteArray;
                        try
                        {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // A subreport engine is swapped for its parent so that the whole
                            // report is serialized, not just the subreport.
                            if( engine != null && engine.isSubEngine() )
                            {
                                engine = engine.getParent();
                            }
                            // With no cached engine, engine is null here and is passed to
                            // saveEngine as is.
                            RDC.saveEngine( out, engine );
                            engineByteArray = new XMLSerializableByteArray( out.toByteArray() );
                        }
                        catch( IOException e )
                        {
                            throw ResponseException.create( new ErrorResponse( request, e ) );
                        }
                        properties.put( "KEY_ENGINE_DATA", engineByteArray );
                        break;
                }
            }
            catch( ReportException e )
            {
                // Logs the exception in paranoid mode before converting it, then copies the report
                // error code so the client can identify the failure.
                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( e );
                }
                ErrorResponse response = new ErrorResponse( request, e );
                response.setErrorCode( e.getErrorCode() );
                throw ResponseException.create( response );
            }
            catch( NeedParametersException e )
            {
                // Sends the required parameters back in a new RemoteVL page on a rebuilt request
                // marked with KEY_PR, so the client can ask for the values and retry.
                page = new Page( PageType.RemoteVL );
                page.setUserChoices( new VOList( e.getParameters() ) );
                request = new Request( request.getCommand(), page, new HashMap<String, XMLSerializable>() );
                request.getProperties().put( "KEY_PR", new XMLSerializableString( "KEY_PR" ) );
                throw ResponseException.create( new ErrorResponse( request, e ) );
            }
            catch( RuntimeException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e );
                }
                // check for an error code
                ErrorCodes errorCode = ErrorCodes.getCodeByKey( e.getMessage() );
                if( errorCode != null )
                {
                    ErrorResponse errorResponse = new ErrorResponse( request, e, errorCode, this.session.getUserLocale() );
                    errorResponse.setType( 1 );
                    throw ResponseException.create( errorResponse );
                }
                // unknown error
                throw ResponseException.create( new ErrorResponse( request, e ) );
            }

            // finally send a positive response
            page = new Page( PageType.RemoteVL );
            // The result rides in the user choices, and the properties either still hold the
            // request values minus engine bytes or, after getEngine, only the new engine data.
            page.setUserChoices( result );
            return new Response( null, page, null, properties );
        }
        // Reached only when the request carried no usable VL_CMD string.
        throw ResponseException.create( new ErrorResponse( request, "Invalid remote visual linking request!" ) );
    }

    /**
     * Builds one DatasourceDescription per name by pairing the two lists by position. The state
     * list must therefore be at least as long as the name list. Boolean.valueOf turns only "true",
     * in any case, into true; every other string, for example "yes", becomes false.
     */
    private VO checkDatasources( VO datasourceNames, VO datasourcesProperty ) throws ReportException
    {
        VOList<StringVO> datasourceNamesList = (VOList<StringVO>)datasourceNames;
        VOList<StringVO> datasourcesPropertyList = (VOList<StringVO>)datasourcesProperty;
        List<IVLCommand.DatasourceDescription> datasources = new ArrayList<IVLCommand.DatasourceDescription>();
        for( int i = 0; i < datasourceNamesList.getSize(); i++ )
        {
            String name = datasourceNamesList.getVOList().get( i ).getValue();
            boolean state = Boolean.valueOf( datasourcesPropertyList.getVOList().get( i ).getValue() )
                                   .booleanValue();
            datasources.add( new IVLCommand.DatasourceDescription( name, state ) );
        }
        // Forwards the descriptions to the command and wraps each returned string in a StringVO. A
        // null or empty result yields an empty list, never null.
        List<String> result = this.command.checkDatasources( datasources );

        VOList<StringVO> response = new VOList<StringVO>( new ArrayList<StringVO>() );
        if( result != null && result.size() > 0 )
        {
            for( String pw : result )
            {
                response.getVOList().add( new StringVO( pw ) );
            }
        }
        return response;
    }

    /**
     * @param pageData VOList list of fields to fields to replace
     * @throws ReportException if report engine throw Exceptions
     */
    private void replaceColumns( VOList<VOList<FieldVO>> pageData ) throws ReportException
    {
        // Turns each inner list into an array in its original order, keeping one array per inner
        // list, and passes the whole list to the command in a single call.
        List<FieldVO[]> selectedColumns = new ArrayList<FieldVO[]>();
        for( VOList<FieldVO> fields : pageData.getVOList() )
        {
            FieldVO[] fieldObjects = new FieldVO[fields.getSize()];
            int pos = 0;
            for( FieldVO field : fields.getVOList() )
            {
                fieldObjects[pos++] = field;
            }
            selectedColumns.add( fieldObjects );
        }

        this.command.replaceColumns( selectedColumns );
    }

    /**
     * @param properties HashMap with request parameters
     * @throws ReportException if report engine throw Exceptions
     */
    private void duplicateSQLField( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        // Reads P_NAME as the name for the copy and P_ID as the id of the field to duplicate. A
        // missing key yields null.
        XMLSerializable property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_ID" );
        String fieldID = property != null ? ( (XMLSerializableString)property ).getValue() : null;

        // Without a local engine the request silently does nothing. Otherwise the field is looked
        // up by the P_ID value and a missing field raises FieldNotFound with that id.
        Engine engine = this.command.getLocalEngine();
        if( engine != null )
        {
            SQLField field = engine.getFields().getSQLExpressionField( fieldID );
            if( field == null )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, fieldID );
            }
            this.command.duplicateSQLField( field, name );
        }
    }

    /**
     * Copies session-stored passwords onto every datasource, matched by its configuration name. A
     * datasource without a stored password keeps its current one.
     */
    private void applyStoredPasswords( Engine engine ) throws ReportException
    {
        if( engine == null )
        {
            return;
        }

        DatabaseTables dbFields = engine.getDatabaseTables();
        for( int i = 0; i < dbFields.getDatasourceCount(); i++ )
        {
            Datasource datasource = dbFields.getDatasource( i );
            if( datasource != null )
            {
                String password = this.session.getPassword( datasource.getDataSourceConfigurationName() );
                if( password != null )
                {
                    datasource.setPassword( password );
                }
            }
        }

        // Recurses only from a top-level engine, so each subreport is visited once and never
        // descends further.
        if( !engine.isSubEngine() )
        {
            for( int i = 0; i < engine.getSubReportCount(); i++ )
            {
                applyStoredPasswords( engine.getSubReport( i ) );
            }
        }
    }

    /**
     * @param properties HashMap with request parameters
     * @throws ReportException if report engine throw Exceptions
     */
    private void setSQLExpression( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        // Unlike duplicateSQLField, the target field is found by its P_NAME value, and P_STM
        // supplies the new expression.
        XMLSerializable property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_STM" );
        String expression = property != null ? ( (XMLSerializableString)property ).getValue() : null;

        Engine engine = this.command.getLocalEngine();
        if( engine != null )
        {
            SQLField field = engine.getFields().getSQLExpressionField( name );
            if( field == null )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, name );
            }
            this.command.setSQLExpression( field, expression );
        }
    }

    /**
     * @param properties HashMap with request parameters
     * @throws ReportException if report engine throw Exceptions
     */
    private void addSQLField( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        // Both values are optional and arrive as null when their key is absent; the command
        // receives them unchecked.
        XMLSerializable property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_STM" );
        String expression = property != null ? ( (XMLSerializableString)property ).getValue() : null;

        this.command.addSQLField( name, expression );
    }

    private VO changeTablesource( HashMap<String, XMLSerializable> properties, TableSourceVO pageData, VOList<Parameter> userChoices ) throws ReportException
    {
        // Reads P_NAME, P_ALIAS and P_ID as strings, each null when absent. A null user choice
        // passes a null parameter list, not an empty one.
        XMLSerializable property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_ALIAS" );
        String alias = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_ID" );
        String id = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        List<Parameter> parameterList = null;
        if( userChoices != null )
        {
            parameterList = userChoices.getVOList();
        }
        return this.command.changeTablesource( pageData, name, alias, id, parameterList );
    }

    /**
     * @param properties HashMap with request parameters
     * @throws RequiresPasswordException if password is required, but without password set
     * @throws ReportException if report engine throw Exceptions
     */
    private void setPassword( HashMap<String, XMLSerializable> properties ) throws RequiresPasswordException, ReportException
    {
        // The P_PWD value is passed through VLCommandClient.decrypt before use. A missing key
        // passes a null password.
        XMLSerializable property = properties.get( "P_PWD" );
        String password = property != null ? ( VLCommandClient.decrypt( ( (XMLSerializableString)property ).getValue() ) ) : null;
        property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        this.command.setPassword( name, password );
        // Re-applies session passwords to the local engine afterwards, so every datasource sharing
        // the configuration name picks up the stored value.
        applyStoredPasswords( this.command.getLocalEngine() );
    }

    /**
     * @return VOList a list of sql string for each datasource
     * @throws ReportException if report engine throw Exceptions
     */
    private VOList<StringVO> showSQL() throws ReportException
    {
        // Wraps each returned statement in a StringVO in order. A null array gives an empty list.
        String[] sqlStatements = this.command.showSQL();
        List<StringVO> temporary = new ArrayList<StringVO>();
        if( sqlStatements != null )
        {
            for( String string : sqlStatements )
            {
                temporary.add( new StringVO( string ) );
            }
        }
        return new VOList<StringVO>( temporary );
    }

    /**
     * @param properties HashMap with request parameters
     * @param page the current page
     * @return {@link DatabaseVO} database with replaced {@link DatasourceVO}
     * @throws ReportException if report engine throw Exceptions
     */
    private DatabaseVO replaceDatasource( HashMap<String, XMLSerializable> properties, Page page ) throws ReportException
    {
        // The page data is the datasource being replaced and the user choices are its replacement.
        DatasourceVO currentDatasource = (DatasourceVO)page.getPageData();
        DatasourceVO datasourceForReplacement = (DatasourceVO)page.getUserChoices();
        XMLSerializable property = properties.get( "P_RIS" );
        // Both flags default to false when absent; P_IST is read here as the ignore-subtables
        // flag.
        boolean ignoreSubreports = property != null ? ( (XMLSerializableBoolean)property ).getValue() : false;
        property = properties.get( "P_IST" );
        boolean ignoreSubtables = property != null ? ( (XMLSerializableBoolean)property ).getValue() : false;

        return this.command.replaceDatasource( currentDatasource, datasourceForReplacement, ignoreSubreports, ignoreSubtables );
    }

    /**
     * @param properties HashMap with request parameters
     * @throws ReportException if report engine throw Exceptions
     */
    private void removeDatasource( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        XMLSerializable property = properties.get( "P_NAME" );
        // The P_NAME value identifies the datasource to remove.
        String alias = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        this.command.removeDatasource( alias );
    }

    /**
     * @param properties HashMap with request parameters
     * @return String The SQL statement for the {@link Datasource} with the name from the property P_NAME or <code>null</code>
     *         if the datasource is no SQL datasource
     * @throws ReportException if report engine throw Exceptions
     */
    private StringVO getSQL( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        XMLSerializable property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        String sql = this.command.getSQL( name );
        // A null statement gives a null result, so the success page then has no user choices.
        if( sql != null )
        {
            return new StringVO( sql );
        }
        return null;
    }

    /**
     * @param properties HashMap with request parameters
     * @return {@link TableSourceVO} a command table
     * @throws ReportException if report engine throw Exceptions
     */
    private TableSourceVO convertToCommand( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        // P_NAME, P_ALIAS and P_STM are forwarded in that order, each null when absent.
        XMLSerializable property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_ALIAS" );
        String alias = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_STM" );
        String expression = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        return this.command.convertToCommand( name, alias, expression );
    }

    /**
     * @param properties HashMap with request parameters
     * @param tableSource the command to edit
     * @return {@link RefreshResultVO} an object containing editable parameter or a refresh status
     * @throws ReportException if report engine throw Exceptions
     */
    private RefreshResultVO changeCommand( HashMap<String, XMLSerializable> properties, TableSourceVO tableSource ) throws ReportException
    {
        // Reads the same three keys as convertToCommand, but edits the given table source instead
        // of creating one.
        XMLSerializable property = properties.get( "P_NAME" );
        String name = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_ALIAS" );
        String alias = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        property = properties.get( "P_STM" );
        String expression = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        return this.command.changeCommand( tableSource, name, alias, expression );
    }

    /**
     * @param properties HashMap with request parameters
     * @throws RequiresPasswordException if a password is needed
     * @throws ReportException if report engine throw Exceptions
     */
    private void checkPassword( HashMap<String, XMLSerializable> properties ) throws RequiresPasswordException, ReportException
    {
        XMLSerializable property = properties.get( "P_PWD" );
        // Unlike setPassword, the P_PWD value is passed on without calling
        // VLCommandClient.decrypt.
        String password = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        this.command.checkPassword( password );
    }

    /**
     * @param page the active page
     * @throws ReportException if report engine throw Exceptions
     */
    private void applyJoins( Page page ) throws ReportException
    {
        // Takes the joins from the user choices; a value of another type fails the cast and
        // becomes an error response.
        JoinListVO joins = (JoinListVO)page.getUserChoices();
        this.command.applyJoins( joins );
    }

    /**
     * @param page the active page
     * @return a command or table to be added
     * @throws ReportException if report engine throw Exceptions
     * @throws NeedParametersException if parameter values are needed
     */
    private TableSourceVO addDBItem( Page page ) throws ReportException, NeedParametersException
    {
        // The table source comes from the user choices and the parameters from the page data. When
        // the page data is not a VOList, an empty list is passed, never null.
        TableSourceVO tableSource = (TableSourceVO)page.getUserChoices();
        List<Parameter> parameterList = null;
        if( page.getPageData() instanceof VOList<?> )
        {
            parameterList = ( (VOList<Parameter>)page.getPageData() ).getVOList();
        }
        if( parameterList == null )
        {
            parameterList = new ArrayList<Parameter>();
        }
        return this.command.addDBItem( tableSource, parameterList );
    }

    /**
     * @param properties HashMap with request parameters
     * @return TableSourceVOList of datasources containing sources to be enabled or disabled
     * @throws ReportException if report engine throw Exceptions
     */
    private VO isDatasourceEnabled( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        XMLSerializable property = properties.get( "P_NAME" );
        // P_IST is read here as the enable flag and defaults to false, so a missing flag asks for
        // disabling.
        XMLSerializable property2 = properties.get( "P_IST" );
        String alias = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        boolean enable = property2 != null ? ( (XMLSerializableBoolean)property2 ).getValue() : false;
        return this.command.isDatasourceEnabled( alias, enable );
    }

    /**
     * @param properties HashMap with request parameters
     * @return DatabaseVO to report any changes
     * @throws ReportException if report engine throw Exceptions
     */
    private DatabaseVO refreshDatasource( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        XMLSerializable property = properties.get( "P_NAME" );
        // Here P_IST is the test flag, false when absent.
        XMLSerializable property2 = properties.get( "P_IST" );
        String alias = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        boolean isTest = property2 != null ? ( (XMLSerializableBoolean)property2 ).getValue() : false;
        return this.command.refreshDatasource( alias, isTest );
    }

    /**
     * @param properties HashMap with request parameters
     * @return DatabaseVO Object
     * @throws ReportException if report engine throw Exceptions
     */
    private DatabaseVO addDatasource( HashMap<String, XMLSerializable> properties ) throws ReportException
    {
        XMLSerializable property = properties.get( "P_NAME" );
        // Here P_IST is the recursive flag, false when absent.
        XMLSerializable property2 = properties.get( "P_IST" );
        String alias = property != null ? ( (XMLSerializableString)property ).getValue() : null;
        boolean recursive = property2 != null ? ( (XMLSerializableBoolean)property2 ).getValue() : false;
        return this.command.addDatasource( alias, recursive );
    }

}
