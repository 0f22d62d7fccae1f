package com.inet.report.schedule;

import com.inet.lib.list.StringList;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.UnauthorizedFileAccessException;
import com.inet.report.util.ReportFileDetector;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class SchedulerValidator {
    
    /**
     * Validates and returns error messages for the report location.
     * @param report the report location to validate.
     * @param formatType the export format
     * @return a list of error messages. If the list is empty everything OK.
     */
    public static List<String> validateScheduleReportLocation(String report, String formatType)
    {
        return validateScheduleReportLocation(report, formatType, Msg.getThreadLocale());
    }

    public static List<String> validateScheduleReportLocation(String report, String formatType, Locale locale)
    {
        ArrayList<String> errors = new ArrayList<String>(); 
        if (report == null)
        {
            errors.add(ScheduleUtils.getMsg("schedulereport.err.report_property_not_set", locale));
        }
        else
        {
            //convert a location with the file: prefix into a valid file url
            if(report.startsWith("file:"))
            {
                try
                {
                    // A relative path like file:reports/a.rpt is resolved against the working
                    // directory into an absolute file URL. If conversion fails, the original
                    // string is kept.
                    report = new File(report.substring(5)).toURI().toURL().toString();
                }
                catch(MalformedURLException me)
                {
                    //ignore
                }
            }

            //Try first with the given location setting. If we found no report (detect = 0)
            //try again with the file protocol.
            try
            {
                int detect = checkReportLocation(report, formatType, errors, locale);
                if(detect==0)
                {
                	// A plain path such as /mnt/reports/a.rpt is not a URL and yields 0, so it is
                	// retried as a file URL. A result of 2 (illegal path) is not retried and gets
                	// no "not a report" message.
                	detect = checkReportLocation("file:"+report, formatType, errors, locale);
                }
                //still no report found
                if(detect==0)
                {
                	errors.add(ScheduleUtils.getMsg("schedulereport.err.file_not_a_report", locale));
                }
            }
            catch( UnauthorizedFileAccessException unauthorizedFileAcc )
            {
                errors.add(ScheduleUtils.getMsg("schedulereport.err.fileNotExecutable", locale));
            }
        }
        return errors;
    }

    private static int checkReportLocation(String report, String formatType, ArrayList<String> errors, Locale locale)
    {
        //returns 0 if the location is no report and 2 if the path is illegal
        int detectionResult = 0;
        // Returns 0 when no report is found, 2 for an illegal path, otherwise the detector's
        // result. UnauthorizedFileAccessException is rethrown ahead of the general Exception
        // catch, which would otherwise swallow it, and the caller turns it into one message. The
        // format check runs only when detection threw nothing.
        try
        {
            detectionResult = ReportFileDetector.detect(new URL(report));
            //Test if the export type is allowed and add a message if not
            if(!isValidFormat(report, formatType))
            {
                errors.add(ScheduleUtils.getMsg("schedulereport.err.not_enabled_export_format", locale, new Object[]{formatType}));
            }
        }
        catch(ReportException re)
        {
            if(re.getErrorCode()==ErrorCode.IllegalPath.getErrorCodeNumber())
            {
                detectionResult = 2;
                // Produces messages of the form "[Code n] text", where n is the report error code.
                errors.add("["+"Code" + re.getErrorCode() + "] "+re.getMessage());
            }
            else
            {
                detectionResult = 0;
            }
        }
        catch  (MalformedURLException  faulty) {detectionResult = 0;}  //if the location is wrong we will get this exception (e.g. space inside url) 
        catch( UnauthorizedFileAccessException unauthorizedFileAcc ){throw unauthorizedFileAcc;} //same should happen if the location is protected from access
        catch  (Exception faulty){detectionResult = 0;}
        return detectionResult;
    }
    
    

    /**
     * Test if a export format type is enabled to export. If we can not get the infos we return true.
     * We are using the common method from engine to get the export formats.
     * 
     * @param report - the name of the report to get the formats from
     * @param formatType - the format type as string constant
     * @return boolean - true of the type is part of the allowed ones
     * @throws ReportException
     */
	public static boolean isValidFormat(String report, String formatType)
			throws ReportException {
		Engine engine = new Engine();
        engine.setReportFile(report);
        //now try to get the allowed formats
        String[] formatTypes = engine.getReportProperties().getEnabledFormats();
        // Null enabled formats means every format is allowed. A new Engine is loaded per call, and
        // a ReportException while loading propagates to the caller.
        if(formatTypes!=null)
        {
        	StringList enab = new StringList(formatTypes);
        	return enab.contains(formatType);
        }
        else
        {
        	//we allow the export if we can not determine this
        	return true;
        }
	}
    
    /**
     * Validates and returns error messages for the filelocation settings
     * @param filelocation the location inkl. the path to validate.
     * @return a list of error messages. If the list is empty everything OK.
     */
    public static List<String> validateFileActionLocation(String filelocation)
    {
        return validateFileActionLocation(filelocation, Msg.getThreadLocale());
    }

    public static List<String> validateFileActionLocation(String filelocation, Locale locale)
    {
        List<String> errors = new ArrayList<String>();

        //test if the path is set
        if (filelocation == null || filelocation.trim().length() == 0)
            {
             errors.add(ScheduleUtils.getMsg("fileaction.err.no_path", locale));
            }
        else
            {
              //first test if it is a valid url
              URL validurl = null; 
              // Anything that parses as a URL gets no further checks; only other strings are
              // tested as local paths.
              try {validurl = new URL(filelocation);}catch (MalformedURLException mue){}
              //if it is a valid location just leave else try with java.io
              if (validurl == null)
                  {
                    try
                    {
                        File f = new File(filelocation);
                        URL furl = f.toURI().toURL();
                        // The location must exist and be a directory. Of not-a-directory,
                        // unreadable and unwritable, only the first failing check is reported.
                        if (f.exists() && furl!=null)
                         {
                           if(f.isFile())
                            {errors.add(ScheduleUtils.getMsg("fileaction_err.path_not_dir", locale, new Object[]{filelocation}));}
                           else 
                           if(!f.canRead()) 
                            {errors.add(ScheduleUtils.getMsg("fileaction_err.path_not_readable", locale, new Object[]{filelocation}));}
                           else 
                           if(!f.canWrite()) 
                            {errors.add(ScheduleUtils.getMsg("fileaction_err.path_not_writeable", locale, new Object[]{filelocation}));}
                         }
                        else
                         {
                          errors.add(ScheduleUtils.getMsg("fileaction_err.path_not_found", locale, new Object[]{filelocation}));
                         }
                    }
                    catch (MalformedURLException mfuue)
                     {
                     }
                  }
            }
	   return errors;
    }
    
    
    /**
     * Validates and returns error messages for the FTPLocation settings
     * @param host the FTP server name as string
     * @param port the port as int - must be 1 or more
     * @param username the username as string
     * @return a list of error messages. If the list is empty everything OK.
     */
     public static List<String> validateFtpAction( String host, int port, String username )
     {
        return validateFtpAction(host, port, username, Msg.getThreadLocale());
     }

     public static List<String> validateFtpAction( String host, int port, String username, Locale locale )
     {
        List<String> errors = new ArrayList<String>();
        //a host must be set
        if(host == null || host.trim().length() == 0)
            {errors.add(ScheduleUtils.getMsg("ftpaction.err.no_server", locale));}

        // The port is checked only against the lower bound of 1.
        if(port<1)
            {errors.add(ScheduleUtils.getMsg("ftpaction.err.invalid_port", locale, new Object[]{String.valueOf(port)}));}
        return errors;
     } 


    /**
     * Validates and returns error messages for the email action.
     * @param subject the subject to sent. An empty string is acceptable and
     *                will result no error.
     * @param message the message to sent
     * @param to the to mail address. Several addresses can be separated with a ";"
     * @param cc the cc mail address. Several addresses can be separated with a ";"
     * @param bcc the bcc mail address. Several addresses can be separated with a ";"
     * @return a list of error messages. If the list is empty everything OK.
     */
     
     public static List<String> validateEmailAction( String subject, String message, String to, String cc, String bcc)
     {
        return validateEmailAction(subject, message, to, cc, bcc, Msg.getThreadLocale());
     }

     public static List<String> validateEmailAction( String subject, String message, String to, String cc, String bcc, Locale locale)
     {
        List<String> errors = new ArrayList<String>();

        if (to==null || to.trim().isEmpty())
            {errors.add(ScheduleUtils.getMsg("emailaction.err.no_to", locale));}

        // Only null is rejected for message and subject; an empty string is accepted.
        if(message==null)
            {errors.add(ScheduleUtils.getMsg("emailaction.err.no_message", locale));}
        
        if(subject==null)
            {errors.add(ScheduleUtils.getMsg("emailaction.err.no_subject", locale));}
           
        
        // All three fields are parsed even when "to" is missing. Parsing is strict, and each
        // failure appends the parser's own message to the localized text.
        try
        {
          toInternetAddresses(to);
        }
        catch(AddressException ae)
        {
                errors.add(ScheduleUtils.getMsg("emailaction.err.bad_to", locale, new Object[]{to})+ae.getMessage());
        }
        
        try
        {
          toInternetAddresses(cc);
        }
        catch(AddressException ae)
        {
                errors.add(ScheduleUtils.getMsg("emailaction.err.bad_cc", locale, new Object[]{cc})+ae.getMessage());
        }

        try
        {
          toInternetAddresses(bcc);
        }
        catch(AddressException ae)
        {
                errors.add(ScheduleUtils.getMsg("emailaction.err.bad_bc", locale, new Object[]{bcc})+ae.getMessage());
        }
        return errors;
     }
     
    //converts a ";" separated list of mail addresses into InternetAddress objects
    static InternetAddress[] toInternetAddresses(String serializedAddresses)
        throws AddressException
    {
        // Null or blank input gives an empty array, so empty cc and bcc fields produce no error.
        if((serializedAddresses == null) || serializedAddresses.trim().length() == 0)
            return new InternetAddress[0];
        ArrayList<String> addresses = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(serializedAddresses, ";");
        while(st.hasMoreTokens()) 
            addresses.add(st.nextToken());
        int count = addresses.size();
        // A string made only of separators, such as ";;", yields no tokens and returns null
        // instead of an empty array.
        if(count == 0)
            return null;
        InternetAddress result[] = new InternetAddress[count];
        for(int i = 0; i < count; i++)
            result[i] = new InternetAddress((String)addresses.get(i), true);

        return result;
    }
}
