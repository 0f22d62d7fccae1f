/*
 * Reads a scheduler definition from a UTF-8 XML file with SAX and builds tasks, reports, actions
 * and execution times on a given Scheduler. loadSchedule calls parseFile, which attaches a fresh
 * SchedulerXmlHandler to a ParserAdapter; the handler turns each tag name into an integer through
 * the static tagIds table and dispatches start and end events to handleElement. Data passes
 * between events through handler fields such as currentTask, currentElement, properties and text,
 * so child elements only take effect when their enclosing elements have set that state. Errors
 * that don't abort the parse go into the singleton's error list and are logged at endDocument; the
 * activated flag and the class-path list also live on the singleton. If the root element asked for
 * activation, loadSchedule then starts the scheduler and polls until it runs or about five seconds
 * pass.
 */
package com.inet.report.schedule;

import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.BaseUtils;
import com.inet.report.util.UpdateableClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * The XML loader for the Scheduler. Not part of the API. Loads the tasks
 * of a Scheduler from an XML file.
 *
 */
public final class SchedulerXmlLoader {

     // The tag id map -> map the tag strings to integer to get faster switches
     static StringIntMap tagIds     = new StringIntMap();
     // The Singleton
     static SchedulerXmlLoader instance = new SchedulerXmlLoader();
     // Date format for parsing strings in date/time elements
     static SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" );

     /**
      * A list with the class-path URLs. The handler stores
      * class paths (URL) during its parse run in this list.
      */
     ArrayList classPathUrls   = new ArrayList();

          // Collect errors
          private ArrayList errors       = new ArrayList();
     
          // 2do: Move this variable into the handler
          boolean                     activated    = false;

     private static float version = 1.0F;

     /**
      *  init the tag ids
      */

     private SchedulerXmlLoader()
     {
          // init the tag ids
          tagIds.put( "value"             ,  0 );
          // The singleton is created during static initialisation after tagIds is assigned, so
          // this constructor fills the shared table exactly once; convertValue, which is static,
          // depends on that. The numbers are the case labels of handleElement and convertValue.
          // Names such as value, tasks, reports, properties, options and smtphost get ids but no
          // case in handleElement, so their start and end events change no state.
          tagIds.put( "Scheduler"         ,  1 );
          tagIds.put( "tasks"             ,  2 );
          tagIds.put( "task"              ,  3 );
          tagIds.put( "startTime"         ,  4 );
          tagIds.put( "endTime"           ,  5 );
          tagIds.put( "cycle"             ,  6 );
          tagIds.put( "executiontime"     ,  7 );
          tagIds.put( "reports"           ,  8 );
          tagIds.put( "report"            ,  9 );
          tagIds.put( "properties"        , 10 );
          tagIds.put( "actions"           , 11 );
          tagIds.put( "action"            , 12 );
          tagIds.put( "property"          , 13 );
          tagIds.put( "useractions"       , 14 );
          tagIds.put( "userproperties"    , 15 );
          // The interval elements use the consecutive ids 17 to 22; handleElement maps them to
          // field indexes 5 (year) down to 0 (minute).
          tagIds.put( "year"              , 17 );
          tagIds.put( "month"             , 18 );
          tagIds.put( "week"              , 19 );
          tagIds.put( "day"               , 20 );
          tagIds.put( "hour"              , 21 );
          tagIds.put( "minute"            , 22 );
          tagIds.put( "time"              , 23 );
          tagIds.put( "boolean"           , 24 );
          tagIds.put( "byte"              , 25 );
          tagIds.put( "char"              , 26 );
          tagIds.put( "short"             , 27 );
          tagIds.put( "int"               , 28 );
          tagIds.put( "long"              , 29 );
          tagIds.put( "float"             , 30 );
          tagIds.put( "double"            , 31 );
          // Each wrapper class name reuses the id of its primitive, so convertValue treats "int"
          // and "java.lang.Integer" the same way.
          tagIds.put( "java.lang.Boolean" , 24 );
          tagIds.put( "java.lang.Byte"    , 25 );
          tagIds.put( "java.lang.Character",26 );
          tagIds.put( "java.lang.Short"   , 27 );
          tagIds.put( "java.lang.Integer" , 28 );
          tagIds.put( "java.lang.Long"    , 29 );
          tagIds.put( "java.lang.Float"   , 30 );
          tagIds.put( "java.lang.Double"  , 31 );
          tagIds.put( "java.math.BigInteger",32);
          tagIds.put( "java.math.BigDecimal" ,33);
          tagIds.put( "java.sql.Date"     , 34 );
          tagIds.put( "java.sql.Time"     , 35 );
          tagIds.put( "java.sql.Timestamp", 36 );
          tagIds.put( "java.util.Date"    , 37 );
          tagIds.put( "java.lang.String"  , 38 );
          tagIds.put( "options"           , 39 );
          tagIds.put( "option"            , 40 );
          tagIds.put( "pop3host"          , 41 );
          tagIds.put( "smtphost"          , 42 );
          tagIds.put( "user"              , 43 );
          tagIds.put( "sender"            , 44 );
          tagIds.put( "password"          , 45 );
          tagIds.put( "enddate"           , 47 );
          tagIds.put( "startdate"         , 46 );
          tagIds.put( "intervaltype"      , 52 );
          tagIds.put( "failmode"          , 48 );
          tagIds.put( "logfile"           , 49 );
          tagIds.put( "loglevel"          , 50 );
          tagIds.put( "enabled"           , 51 );
          tagIds.put( "dynamicproperties" , 53 );
     }

     /**
      * Load a Scheduler from an XML-file
      * @param scheduler the scheduler to add the tasks to
      * @param inFile  where to read from
      * @throws SAXException
      */
     static void loadSchedule(Scheduler scheduler, File inFile) throws SAXException
     {
          // parseFile wraps every failure in a SAXException, so a failed parse propagates from
          // here and the start logic below is skipped.
          instance.parseFile(scheduler,inFile);
          
          if (instance.activated)
          {
               try
               {
                    scheduler.start();
                    // Polls in 10 ms steps against a 5000 ms budget, which gives at most 500
                    // sleeps; if the scheduler reports started after 35 ms the loop sleeps 4
                    // times. When the budget runs out the method returns without an error.
                    int time = 10;
                    int sum = 5000;
                    while (!scheduler.isStarted() && sum > 0)
                    {
                         Thread.sleep(time);
                         sum -= time;
                    }
               }
               catch (Exception e)
               {
                    // A failure from start() or an interrupted sleep goes into the shared error
                    // list instead of being thrown to the caller.
                    instance.recordError( e );
               }
          }
          else
          {
               if (ScheduleUtils.isInfo())
               {
                    // Reached when the root element had no activated attribute or its value was
                    // not "true"; the tasks are still loaded.
                    ScheduleUtils.info( ScheduleUtils.getMsg("scheduleparser.scheduler_not_running") );
               }
          }
     }

     /**
      * Parses inFile into the given scheduler; everything the handler does happens during the
      * parse call below.
      */
     void parseFile(Scheduler scheduler, File inFile) throws SAXException
     {
          try
          {
               // The file is decoded as UTF-8 here, and because the InputSource receives a
               // character stream, an encoding named in the XML declaration has no effect.
               BufferedReader       bufIn  = new BufferedReader( new InputStreamReader( new FileInputStream( inFile ), "UTF8" ) );
               
               InputSource          source = new InputSource( bufIn );
               // The SAX1 parser obtained from the factory is wrapped in a ParserAdapter so that a
               // SAX2 content handler can receive its events; the handler keys everything on the
               // localName the adapter reports.
               SAXParserFactory     sfactory = BaseUtils.newSaxParserFactory();
               SAXParser            parser = sfactory.newSAXParser();
               org.xml.sax.Parser   innerParser = parser.getParser();
               ParserAdapter        adapter = new ParserAdapter( innerParser );

               // A new handler is made for each parse, so per-parse state such as currentTask
               // starts empty, while errors, classPathUrls and activated stay on the singleton.
               adapter.setContentHandler( new SchedulerXmlHandler( scheduler ));
               adapter.parse(source);
          }
          catch(Exception e)
          {
               // I/O, parser configuration and handler exceptions all reach the caller as one
               // SAXException with the cause attached.
               throw new SAXException(e);
          }
     }
     
     /**
      * The XMLHandler gets called from the Parser.
      */
     private class SchedulerXmlHandler extends DefaultHandler
     {
          /**
           * The scheduler that receives the tasks, custom actions and runtime options read in this
           * parse.
           */
          private Scheduler      scheduler;

             /**
              * Stays false until the root element is seen; startElement rejects any other first
              * element, and endElement ignores events while it is false.
              */
             private boolean               inScheduler              = false; // needed to detect schedule element and load schedule file

          /**
           * Set at a task start tag and cleared at its end tag; while it is null, interval, date,
           * report and action data of that task are dropped, as happens when the task has no name
           * or addTask fails.
           */
          private ScheduleTask          currentTask              = null; // The current task
          /**
           * Class name taken from an action inside an actions element, kept until that action's
           * end tag creates the instance.
           */
          private String                actionClassName          = null;
          /**
           * Name of the report whose properties are being collected; used when the report element
           * ends.
           */
          private String                reportName               = null;
          /**
           * One buffer serves both report and action properties; it is cleared at a report start,
           * at an action start inside actions, and after each report or action is committed.
           */
          private Properties            properties               = new Properties(); // holds action and report property values
          /**
           * Maps a report property name to the type attribute string; applied and cleared when the
           * report element ends.
           */
          private Properties            propertyTypes            = new Properties();
          /**
           * Explicit values from time elements, collected until the enclosing year to minute
           * element ends and then cleared.
           */
          private IntList               executionValues          = new IntList();
          /**
           * The one scope marker; -1 means none. Only one level is kept: closing a report inside a
           * task sets it to -1 rather than back to the task id.
           */
          private int                   currentElement           = -1;
          /**
           * Step size read from the stepsize attribute of an interval element; -1 marks an
           * interval that is not committed.
           */
          private int                   stepSize                 = 0;
          /**
           * Character data of the element being read; endElement resets it after each end tag, so
           * a parent never sees the text of a child.
           */
          private String                text                     = new String();
          /**
           * Attributes of the pending property element, kept from its start tag until its end tag,
           * when the text is available.
           */
          private Attributes            attributes               = null;
          /**
           * Tells characters() whether the current text already has a first non-blank chunk.
           */
          private boolean               hasText                  = false;
          /**
           * Class name from a dynamicproperties element, consumed and reset by the next report end
           * tag.
           */
          private String                dynamicPropertiesClass   = null;

          
          SchedulerXmlHandler( Scheduler scheduler )
          {
               this.scheduler = scheduler;
          }

          /**
           * Handle start-elements.
           */
          @Override
          public void startElement(String namespaceURI, String localName, String name, Attributes atts)
               throws org.xml.sax.SAXException
          {
               // check if it is a valid scheduler definition, otherwise throw exception
               if (inScheduler)
               {
                    // we are inside the Scheduler element
                    handleElement( localName, true, atts );
               }
               else
               {
                    // Before the root is accepted, the element must have id 1, the Scheduler tag.
                    int id = tagIds.get( localName );
                    if (id == 1)
                    {
                         inScheduler = true;
                         handleElement( localName, true, atts );
                    }
                    else
                    {
                         // Any other first element aborts the whole parse.
                         throw new SAXException( ScheduleUtils.getMsg("scheduleparser.no_valid_xml_file") );
                    }
               }
          }

          /**
           * Handle end-elements.
           */
          @Override
          public void endElement(String namespaceURI, String localName,  String name)
               throws org.xml.sax.SAXException
          {
               if ( inScheduler )
               {
                    // End tags pass null attributes, so every case that reads attributes checks
                    // for null or for the start flag.
                    handleElement( localName, false, null );
                    // The reset comes after handleElement, so a property end tag can still read
                    // its text through readText.
                    text    = "";
                    hasText = false;
               }
          }

          /**
           * Handle text.
           */
          @Override
          public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException
          {
               // SAX may deliver one text node in several calls, so chunks are joined here.
               String s  =  new String(ch, start, length);
               String s2 =  s.trim();

               // Whitespace-only chunks are dropped; the first non-blank chunk is trimmed and
               // later ones are appended unchanged. Example: chunks "x", "  ", " y" give "x y",
               // and a single chunk " ab " gives "ab".
               if(s2.length() > 0)
               {
                    if ( hasText )
                    {
                         text += s;
                    }
                    else
                    {
                         hasText   = true;
                         text     += s2;
                    }
               }
          }

          /**
           * At the end of the document register the class paths
           * and report the collected errors.
           */
          @Override
          public void endDocument()
          {
               // Class-path URLs collected from custom action definitions are handed to the class
               // loader first; after that the errors recorded during the parse are logged.
               registerClassPath();
               reportErrors();
          }

          private void handleElement(String localName, boolean start, Attributes atts) throws SAXException
          {
               // Both start and end events come through here, told apart by the start flag; ids
               // without a case fall through the switch with no effect.
               int tagid = tagIds.get( localName );
               switch ( tagid )
               {
               case 1:    // <Scheduler>
                    {
                         // Only the start tag carries attributes; each attribute is optional and
                         // is applied only when present.
                         if( start && (atts != null))
                         {
                              String attrLogLevel      = atts.getValue("loglevel");
                              String attrLogFile       = atts.getValue("logfile");
                              String attrEnabled       = atts.getValue("enabled");
                              String password          = atts.getValue("password");
                              if (attrLogFile != null)
                              {
                                   // Log file, password, level and enabled flag are set before the
                                   // logger is initialised below.
                                   Scheduler.setLogFile(attrLogFile);
                              }
                              if (password != null)
                              {
                                   scheduler.setPasswordUnchecked(password);
                              }
                              if (attrLogLevel != null)
                              {
                                   // A non-numeric loglevel is recorded as an error and the parse
                                   // continues.
                                   try
                                   {
                                        Scheduler.setLogLevel(Integer.parseInt(attrLogLevel));
                                   }
                                   catch (Exception e)
                                   {
                                        recordError( e );
                                   }
                              }
                              if (attrEnabled != null)
                              {
                                   try
                                   {
                                        // new Boolean(String) is true only for "true" in any
                                        // letter case; every other value, including "yes", gives
                                        // false.
                                        Scheduler.setLogEnabled(new Boolean(attrEnabled).booleanValue());
                                   }
                                   catch (Exception e)
                                   {
                                        recordError( e );
                                   }
                              }
                              // Runs after the log file, level and enabled flag above have been
                              // applied.
                              ScheduleUtils.initLogger();
                              
                              String activatedAtt      = atts.getValue("activated");
                              if (activatedAtt != null)
                              {
                                   try
                                   {
                                        // Written to the singleton's field, which loadSchedule
                                        // reads after the parse to decide whether to start the
                                        // scheduler.
                                        activated = new Boolean(activatedAtt).booleanValue();
                                   }
                                   catch (Exception e)
                                   {
                                        recordError( e );
                                   }
                              }
                         }
                         break;
                    }
               case 3:    // <task>
                    {
                         // Marks task scope on the start tag and resets it to -1 on the end tag.
                         setCurrentElement(3, start);
                         if (start)
                         {
                              String tname        = atts.getValue( "name" );
                              String desc         = atts.getValue( "description" );
                              String enabled      = atts.getValue( "enabled" );
                              String deleteOnExp  = atts.getValue( "deleteIfExpired" );

                              // check for duplicated taskDefinitions, if, we add a number to the second occurrence
                              if (tname != null)
                              {
                                   try
                                   {
                                        String newTname = tname;    // the current task name to add to the scheduler
                                        int    counter  = 1;
                                        // Renames duplicates by trying numbered suffixes. Example:
                                        // with "Daily" and "Daily (import 1)" already present, the
                                        // loop tries "Daily", then "Daily (import 1)", and adds
                                        // "Daily (import 2)".
                                        while ( scheduler.getTask(newTname) != null )
                                        {
                                             newTname = tname + " (import " + (counter++) + ")";   // if name exists, we add a counter to get a different name
                                        }
                                        currentTask = scheduler.addTask(newTname);
                                   }
                                   catch ( ScheduleException e )
                                   {
                                        // On failure currentTask stays null (it was cleared at the
                                        // previous task end), so the children of this task are
                                        // skipped.
                                        recordError( e );
                                   }
                              }
                              // Also null when the task has no name attribute, in which case
                              // enabled, description and deleteIfExpired are ignored as well.
                              if (currentTask != null)
                              {
                                   if (enabled != null)
                                   {
                                        try
                                        {
                                             // Any value other than "true" (any case) disables the
                                             // task.
                                             currentTask.setEnabled (new Boolean(enabled).booleanValue());
                                        }
                                        catch (Exception e){ recordError( e ); }
                                   }
                                   if (desc != null)
                                   {
                                        currentTask.setDescription(desc);
                                   }
                                   if (deleteOnExp != null)
                                   {
                                        try
                                        {
                                             currentTask.setDeleteIfExpired(new Boolean(deleteOnExp).booleanValue());
                                        }
                                        catch (Exception e) { recordError( e ); }
                                   }
                              }
                         }
                         else currentTask = null;
                         break;
                    }
               case 7:   // <executiontime>
                    {
                         // Marks scope 7 for the execution time element; interval elements set
                         // their own scope ids.
                         setCurrentElement( 7, start);
                         break;
                    }
               case 9:   // <report>
                    {
                         // Scope 9 lets nested property elements route their values into the
                         // report buffer.
                         setCurrentElement(9, start);
                         if (start)
                         {
                              // clear vars
                              reportName = atts.getValue("name");
                              // Clears values left over from an earlier report or action.
                              properties.clear();
                         }
                         else
                         {
                              try
                              {
                                   if(currentTask!=null)
                                   {
                                        // The report is created from the name and the properties
                                        // collected from its property children.
                                        ScheduleReport report = currentTask.addReport(reportName, properties);

                                        // fix "export_fmt" property. It is no valid export type --> set "java" as default
                                        if( report.getPropertyValue("export_fmt")==null || report.getPropertyValue("export_fmt").trim().length()==0 )
                                        {
                                             // A missing or blank export_fmt is set to "java" on
                                             // the report.
                                             report.addProperty("export_fmt", "java");
                                        }

                                        // Resetting afterwards keeps a dynamicproperties class
                                        // from being applied to the next report as well.
                                        report.setDynamicPropertiesClass( dynamicPropertiesClass );
                                        dynamicPropertiesClass = null;

                                        // Each type string is parsed as an int and applied to the
                                        // report. Example: type "12" calls setPropertyType(name,
                                        // 12); "abc" is logged as a warning and skipped.
                                        Enumeration propertyNamesEnum = propertyTypes.keys();
                                        while( propertyNamesEnum.hasMoreElements() )
                                        {
                                             int type = -1;
                                             String name = (String)propertyNamesEnum.nextElement();
                                             try
                                             {
                                                  type = Integer.parseInt( propertyTypes.getProperty( name ) );
                                             }
                                             catch( NumberFormatException ne )
                                             {
                                                  ScheduleUtils.warn( ne );
                                             }
                                             if( type!=-1 ) report.setPropertyType( name, type );
                                        }
                                   }
                              }
                              catch ( ScheduleException e )
                              {
                                   recordError( e );
                              }
                              // Both buffers are cleared even when no task is current or addReport
                              // failed, so the next report starts empty.
                              properties.clear();
                              propertyTypes.clear();
                         }
                         break;
                    }
               case 11:   // <actions>
                    {
                         // Scope 11 makes nested action and property elements describe task
                         // actions.
                         setCurrentElement( 11, start);
                         break;
                    }
               case 12:   // <action>
                    {
                         if( start )
                         {
                              // Inside actions the element describes a task action; elsewhere, for
                              // example under useractions, it defines a custom action type with
                              // name, class and classpath.
                              if( currentElement == 11 )
                              {
                                   actionClassName  = atts.getValue( "class" );
                                   properties.clear();
                              }
                              else
                              {

                                   // A start tag always carries an Attributes object, so the null
                                   // check only matters for the end-tag path, which doesn't reach
                                   // here.
                                   if (atts != null)
                                   {
                                        String name = atts.getValue( "name" );
                                        String className = atts.getValue( "class" );
                                        String path = atts.getValue( "classpath" );
                                        if( name == null || className == null || path == null )
                                             throw new SAXException( ScheduleUtils.getMsg("scheduleparser.err_action_name_attribute") );
                                        try
                                        {
                                             // Registers the custom action, sets its class and
                                             // path, and queues its class path for the class
                                             // loader.
                                             Scheduler.CustomActionDefinition def = scheduler.registerCustomAction( name, className );
                                             def.setClassAndPath( className, path );
                                             addCustomClassPath( def );
                                        }
                                        catch ( Exception e )
                                        {
                                             recordError( e );
                                        }
                                   }
                              }
                         }
                         else
                         {
                              // Only end tags inside actions build an action; a custom action
                              // definition needs no end-tag work.
                              if (currentElement == 11)
                              {
                                   if (actionClassName != null && currentTask != null)
                                   {
                                        try
                                        {
                                             Object instance = null;
                                             // If no instance comes back, nothing is added and no
                                             // error is recorded.
                                             ScheduleAction act = ScheduleUtils.classForName( actionClassName );
                                             if( act!= null )
                                             {
                                                  instance = act;
                                             }

                                             if( instance!=null )
                                             {
                                                  // Properties are set on the action before it is
                                                  // attached to the task.
                                                  ScheduleUtils.setActionProperties( (ScheduleAction)instance, properties );
                                                  currentTask.addAction( (ScheduleAction)instance );
                                             }
                                        }
                                        catch (Throwable ignore )
                                        {
                                             // an error has occured: may be the the class was not found or a property was not defined
                                             // or the action could not be initialized
                                             // create an ErrorAction which preserves the class name and the properties
                                             ScheduleUtils.info( ignore );     // report exception as info
                                             // Any failure, including class loading errors, falls
                                             // back to an ErrorAction that holds the class name
                                             // and properties.
                                             ErrorAction errorAction = new ErrorAction( currentTask );
                                             errorAction.setActionProperties( properties );
                                             errorAction.setOriginalActionClassName( actionClassName );
                                             // find the custom classpath
                                             for( int i=0; i < scheduler.getCustomActionCount(); i++ )
                                             {
                                                  // The first custom action with the same class name
                                                  // supplies the class-path entry for the ErrorAction.
                                                  Scheduler.CustomActionDefinition def = scheduler.getCustomAction( i );
                                                  if( def.getClassName().equals( actionClassName ) )
                                                  {
                                                       if( def.getPath()!=null )
                                                       {
                                                            errorAction.setClassPathEntry( def.getPath() );
                                                       }
                                                       break;
                                                  }
                                             }
                                             try
                                             {
                                                  // add the error action only if it does not validate
                                                  if( !errorAction.isValid() ) currentTask.addAction( errorAction );
                                             }
                                             catch ( ScheduleException e )
                                             {
                                                  // This failure is logged directly instead of going
                                                  // into the error list.
                                                  if( ScheduleUtils.isError() )
                                                       ScheduleUtils.error( e );
                                             }
                                        }
                                   }
                                   else if (currentTask != null)
                                   {
                                        // An action end tag without a class attribute aborts the
                                        // parse; actions of a task that was not added are ignored.
                                        throw new SAXException( ScheduleUtils.getMsg("scheduleparser.err_action_tag") );
                                   }
                                   // Reset for the next action element in the same actions scope.
                                   actionClassName = null;
                                   properties.clear();
                              }         
                         }
                         break;
                    }
               case 13: // <property>
                    {
                         // Start tags are told apart from end tags by atts, which is only non-null
                         // on start; property children of userproperties are skipped.
                         if( currentElement == 15 && atts != null ) // user properties
                         {
                              // user properties are not read
                         }
                         else if( currentElement == 11 && atts != null ) // inside <actions>
                         {
                              if( atts.getValue("name") != null )
                              {
                                   // The attributes are kept only when a name is present; without
                                   // one the end tag finds no attributes and stores nothing.
                                   this.attributes = atts;
                              }
                         }
                         else if( currentElement == 9 && atts != null ) // inside <report>
                         {
                              if( atts.getValue("name") != null )
                              {
                                   attributes = atts;
                              }
                         }
                         else if( !start && attributes!=null && currentElement==11 )
                         {
                              // set property for scheduler action
                              properties.setProperty (attributes.getValue("name"),readText());
                              attributes = null;
                         }
                         else if( !start && attributes!=null && currentElement==9 )
                         {
                              // set property for report
                              properties.setProperty (attributes.getValue("name"),readText());
                              // A type is recorded only when the property has a type attribute; it
                              // is applied when the report ends.
                              if( attributes.getValue("type")!=null )
                              {
                                   propertyTypes.setProperty( attributes.getValue("name"), attributes.getValue("type") );
                              }
                              attributes = null;
                         }
                         break;
                    }
               case 14:    // user actions
                    {
                         // Scope 14 makes nested action elements custom action definitions.
                         setCurrentElement( 14, start);
                         if( !start ) // after reading user actions:
                         {
                              if ( classPathUrls.size() > 0)
                              {
                                   // Hands the class paths collected so far to the loader at this
                                   // point of the parse, not only at document end.
                                   registerClassPath();
                              }
                         }
                         break;
                    }
               case 15: // user properties
                    {
                         // Scope 15 makes nested property elements be skipped.
                         setCurrentElement(15, start);
                         break;
                    }
               case 17: // year
               case 18: // month
               case 19: // week
               case 20: // day
               case 21: // hour
               case 22: // minute
                    {
                         setCurrentElement(tagid, start);
                         // The else branch runs on the end tag and also on a start tag without
                         // attributes.
                         if( start && atts!=null && atts.getLength()>0)
                         {
                              try
                              {
                                   // A stepsize that is missing or non-numeric while other
                                   // attributes exist throws NumberFormatException, which here
                                   // aborts the whole parse.
                                   stepSize = Integer.parseInt(atts.getValue("stepsize"));
                              }
                              catch ( NumberFormatException e )
                              {
                                   stepSize = -1;
                                   throw new SAXException( e );
                              }
                         }
                         else
                         {
                              if (stepSize == -1 || currentTask == null)
                              {
                                   // don't commit
                              }
                              else
                              {
                                   // Maps the element to a field index: year 5, month 4, week 3,
                                   // day 2, hour 1, minute 0.
                                   int newParseVal = 5;
                                   switch (tagid)
                                   {
                                   case 17:
                                        newParseVal = 5;
                                        break;
                                   case 18:
                                        newParseVal = 4;
                                        break;
                                   case 19:
                                        newParseVal = 3;
                                        break;
                                   case 20:
                                        newParseVal = 2;
                                        break;
                                   case 21:
                                        newParseVal = 1;
                                        break;
                                   case 22:
                                        newParseVal = 0;
                                        break;
                                   }
                                   if( stepSize==0 ) // if step size = 0 and no explicit values exist, set step size = -1
                                   {
                                        // Example: an hour element with stepsize 0 and no time
                                        // children commits setSingleValue(1, -1) and an empty
                                        // list; with time values 8 and 17 it commits
                                        // setSingleValue(1, 0) and the list {8, 17}.
                                        if( executionValues.isEmpty() ) stepSize = -1;
                                   }
                                   // the execution time type must have
                                   // been set prior to these interval
                                   // values are read. see the <executiontime> tag
                                   ((ScheduleExecution)currentTask.getExecutionTime()).setSingleValue(newParseVal,stepSize);
                                   ((ScheduleExecution)currentTask.getExecutionTime()).setValueList( newParseVal,executionValues.toArray() );
                              }
                              // Reset after each interval element, committed or not, so values
                              // don't leak into the next one.
                              stepSize = 0;
                              executionValues.clear();
                         }
                         break;
                    }
               case 23: // time
                    {
                         if (start && atts != null)
                         {
                              // Values are collected until the enclosing interval element ends; a
                              // non-numeric value aborts the parse.
                              String strTime = atts.getValue("value");
                              if (strTime != null)
                              {
                                   try
                                   {
                                        executionValues.addElement( Integer.parseInt(strTime) );
                                   }
                                   catch ( NumberFormatException e )
                                   {
                                        throw new SAXException( e );
                                   }
                              }
                         }
                         break;
                    }
               case 40: // option
                    {
                         // Options need both name and value; an option missing either is skipped
                         // without an error.
                         if (atts != null && atts.getValue("name")!=null && atts.getValue("value")!=null)
                         {
                              // set the values (properties) for the scheduler
                              if (atts.getValue("name").toLowerCase().indexOf("password")!=-1)
                              {
                                   // decrypt value
                                   scheduler.setScheduleRuntimeProperty (atts.getValue("name"),com.inet.report.BaseUtils.decrypt(atts.getValue("value")));
                              }
                              else
                              {
                                   // Stored as a scheduler runtime property; names containing
                                   // "password" in any letter case pass through BaseUtils.decrypt
                                   // above instead.
                                   scheduler.setScheduleRuntimeProperty (atts.getValue("name"),atts.getValue("value"));
                              }
                         }
                         break;
                    }
               case 46: //startdate
                    {
                         if (atts != null && atts.getValue("value")!=null)
                         {
                              // An unparsable date gives null and is ignored; a start date needs a
                              // current task, and a rejected one is recorded.
                              Date startDate = ScheduleUtils.parseDate( atts.getValue("value") );
                              if (startDate!=null && currentTask != null)
                              {
                                   try
                                   {
                                       currentTask.getExecutionTime().setStartDate(startDate);
                                   }
                                   catch ( ScheduleException e )
                                   {
                                        recordError( e );
                                   }
                              }
                         }
                         break;
                    }
               case 47: //enddate
                    {
                         if( atts!=null && atts.getValue("value")!=null )
                         {
                              Date endDate = ScheduleUtils.parseDate( atts.getValue("value") );
                              if( endDate!=null && currentTask!=null )
                              {
                                   // Unlike the start date, this call is not wrapped, so nothing
                                   // is recorded here.
                                   currentTask.getExecutionTime().setEndDate( endDate );
                              }
                         }
                         break;
                    }
               case 52:  //intervaltype
                    {
                         if (atts != null && atts.getValue("value")!=null)
                         {
                              try
                              {
                                   // A non-numeric value is recorded and the parse continues.
                                   int execType = Integer.parseInt(atts.getValue("value"));

                                   // A freshly created execution object of that type is stored on
                                   // the task; if the factory returns null the task keeps its
                                   // current execution time.
                                   ScheduleExecution execTime = ScheduleExecutionFactory.createScheduleExecution(execType);
                                   if(execTime != null && currentTask != null)
                                   {
                                        execTime.intervalType = execType;
                                        currentTask.setExecutionTime(execTime);
                                   }
                              }
                              catch ( NumberFormatException e )
                              {
                                   recordError( e );
                              }
                         }
                         break;
                    }
               case 53: // <dynamicproperties>
                    {
                         if (atts != null && atts.getValue("name") != null && currentTask != null)
                         {
                              // Kept only while a task is current; the next report end tag
                              // consumes it.
                              dynamicPropertiesClass = atts.getValue("name");
                         }
                         break;
                    }
               }
          }

          private String readText()
          {
               try {
                   // Decodes percent escapes and plus signs as UTF-8. Example: "a%20b+c" becomes
                   // "a b c". A malformed escape such as a lone "%" makes decode throw
                   // IllegalArgumentException, which is not caught here.
                   return URLDecoder.decode(text, "UTF-8");
               } catch (UnsupportedEncodingException e) {
                   // Reached only if the runtime lacks UTF-8; the raw text is returned.
                   return text;
               }
          }

          /**
           * Set the current element (that is the current tag) for correct scoping
           * @param newElement the element that we relate to
           * @param start  handle the current element as start tag yes/no
           */
          private void setCurrentElement( int newElement, boolean start )
          {
               // Closing any scoped element sets -1 instead of restoring the enclosing scope.
               if (start)
               {
                    currentElement = newElement;
               }
               else
               {
                    currentElement = -1;
               }
          }

          private void registerClassPath()
          {
               URL[] urls = new URL[classPathUrls.size()];
               for (int i = 0; i < urls.length; i++)
               {
                    urls[i] = (URL) classPathUrls.get( i );
                              // Each URL is added only when the class loader is an
                              // UpdateableClassLoader; otherwise it is only noted in the debug
                              // log.
                              if ( BaseUtils.getUpdateableClassLoader() instanceof UpdateableClassLoader )
                    {
                         ((UpdateableClassLoader)BaseUtils.getUpdateableClassLoader()).addUrl( (URL)classPathUrls.get(i) );
                    }
                    else
                    {
                         if ( BaseUtils.isDebug() )
                         {
                              BaseUtils.debug("[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "+classPathUrls.get(i)+" to the classpath");
                         }
                    }
               }
          }

          private void addCustomClassPath(Scheduler.CustomActionDefinition customAction)
          {
             try
             {
                // Builds a file-protocol URL directly from the configured path; a malformed one is
                // recorded and the path is still applied below.
                classPathUrls.add( new URL("file",null,0,customAction.getPath()) );
             }
             catch (MalformedURLException e1)
             {
                recordError( e1 );
             }
             try
             {
                // Applies the definition's class and path again; a ScheduleException is recorded
                // instead of ending the parse.
                customAction.setClassAndPath(customAction.getClassName(), customAction.getPath());
             }
             catch ( ScheduleException e )
             {
                recordError( e );
             }
          }
     }

     /**
      * record exceptions raised during the parsing procedure.
      * @param throwable the exception
      */
     void recordError( Throwable throwable )
     {
       // Null is ignored; errors build up in the singleton's list until reportErrors logs them.
       if( throwable!= null )
       {
         errors.add( throwable );
       }
     }

     /**
      * log the collected errors
      */
     void reportErrors()
     {
          for (int j = 0; j < errors.size(); j++)
          {
               // Each recorded error is logged only when error-level logging is enabled.
               if (ScheduleUtils.isError())
               {
                    ScheduleUtils.error( errors.get(j) );
               }

          }
     }


     /**
      * Convert a String "value" into an Object, described by the tag
      * @param type  a type defined in the xml-file for a user-property
      * @param value value as String
      * @return returns the Object or null if no Object could be created.
      */
     static Object convertValue(String type, String value)
     {
          // The type name is looked up in the same table as the tags, so primitive and wrapper
          // names both work.
          int id = tagIds.get( type );
          switch( id )
          {
          case 24:
               // Gives true only for "true" in any letter case.
               return new Boolean( value );
          case 25:
               return new Byte( value );
          case 26:
               // Uses only the first character; an empty value throws
               // ArrayIndexOutOfBoundsException.
               return new Character( value.toCharArray()[0] );
          case 27:
               return new Short( value );
          case 28:
               return new Integer( value );
          case 29:
               return new Long( value );
          case 30:
               // A comma is read as the decimal point. Example: "3,5" becomes 3.5, while "1.234,5"
               // becomes "1.234.5" and throws NumberFormatException.
               String s2 = value.replace(',','.');
               return new Float( s2 );
          case 31:
               s2 = value.replace(',','.');
               return new Double( s2 );
          case 32:
               return new BigInteger( value );
          case 33:
               return new BigDecimal( value );
          case 34:
               {
                    // The SQL date types are built from the parsed millisecond value; an
                    // unparsable value falls through to return null.
                    Date startDate = ScheduleUtils.parseDate(value);
                    if (startDate!=null)
                    {
                         return new java.sql.Date( startDate.getTime());
                    }
                    break;
               }
          case 35:
               {
                    Date startDate = ScheduleUtils.parseDate(value);
                    if (startDate!=null)
                    {
                         return new java.sql.Time( startDate.getTime());
                    }
                    break;
               }
          case 36:
               {
                    Date startDate = ScheduleUtils.parseDate(value);
                    if (startDate!=null)
                    {
                         return new java.sql.Timestamp( startDate.getTime());
                    }
                    break;
               }
          case 37:
               // May be null when the value cannot be parsed.
               return ScheduleUtils.parseDate( value );
          case 38:
               return value;
          }
          // Reached for an unknown type or an unparsable date; numeric types instead throw
          // NumberFormatException from their constructors.
          return null;
     }

     /** get the defaul properties for a scheduler (action)
      * @return  returns a Properties with the default values
      */
     public static Properties getDefaultProperties()
     {
          // A new object on each call, with maxworker 5, pop3 port 110, smtp port 25, emailauth 0
          // and empty strings for the rest.
          Properties props = new Properties();

          props.setProperty( "maxworker",String.valueOf(5));
          props.setProperty( "password","" );
          props.setProperty( "pop3host","" );
          props.setProperty( "pop3port","110" );
          props.setProperty( "sender","" );
          props.setProperty( "smtphost","" );
          props.setProperty( "smtpport","25" );
          props.setProperty( "user","" );
          props.setProperty( "propertieschecker","" );
          props.setProperty( "emailauth",String.valueOf(0) );
          return props;
     }

}
