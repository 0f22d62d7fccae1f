package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.FieldElement;
import com.inet.report.SpecialField;

import java.io.File;
import java.sql.Time;
import java.util.Calendar;

/** 
* This class holds user defined utilities for Report Server  - static functions
* Class methods:
  getPrefixFileNameExported()  - gets the string to be used for exporting - reportname's last part after last / or \
  getReportFileName(String reportFileName) - cuts the server's (could be windows or unix machine, this is important) 
  full report file name and returns just its name
  getTimeFromStringToString() - cuts parts of the given string ("HH:mm:ss") and returns them as "Time(HH, mm, ss)" - returns it as String
  getTimeFromString() - cuts parts of the given string ("HH:mm:ss")
  returns java.sql.Time() 
  trimNewLineChars(String s) - trims "\n", "\r" string chars from the end of s
  isVersionLabel(String label) - checks if given string:
		1) length>=2
		2) first two chars are "v." or "v "
		3) the trimmed rest has the form dd-dd-dd or dd-dd-dddd ('-' or '.' as separator, d - digit)
		4) if all ok, returns true
  getOperationName(SpecialField field) - returns name operation for SpecialField-s
*/
public class Utils extends RptServerUtils {
	    
    /** 	
    * this method returns part of the report file name to be used for exported file name
  Report name client reports: "D:\a\b\REPORTS\FORMATS\SMRM\RT-RCW-1-2-HTML_C.rpt"
  Report name server: 
  "C:\Program Files\Tomcat 5.5\webapps\AbsReportServer\WEB-INF\REPORTS\CUSTOMER\RT-RCW-1-2-HTML_C.rpt"
  => part of report name to be used as prefix for exported file: RT-RCW-1-2-HTML_C
  */
    public static String getPrefixFileNameExported(String reportName) {
        // Used only for finding positions; the result is cut from the original so its case is
        // kept.
        String pathReportName = reportName.toLowerCase();
        int dotIndex = pathReportName.lastIndexOf(".");
        // Needs a dot and a path separator before it, or charAt goes below 0 and throws; e.g.
        // "C:\x\RT-1.rpt" gives "RT-1".
        int startIndex = dotIndex - 1;
        // obtain position of the first "/" or "\" which is before the filename
        while ((pathReportName.charAt(startIndex) != '\\') && 
            (pathReportName.charAt(startIndex) != '/')) {
            startIndex--;
        }
        // desired substring starts with the char after "/" or "\":
        startIndex ++;
        String prefixFileNameExported = reportName.substring(startIndex, dotIndex);

        return prefixFileNameExported;
    }
    
    /**	
    * this method returns the name of the report in given path
  */
    public static String getReportFileName(String reportFileName) {
        String fileName = reportFileName;
        int backslashIndex = reportFileName.lastIndexOf('\\');
        int slashIndex = reportFileName.lastIndexOf('/');
        // Takes whichever separator comes last, so both Windows and Unix paths work; with no
        // separator the whole input is returned.
        backslashIndex = (slashIndex > backslashIndex) ? slashIndex : backslashIndex;

        if(backslashIndex >= 0) {
            fileName = reportFileName.substring(backslashIndex + 1, reportFileName.length());
        }
        return fileName;
    }
    
    
    // converts "HH:mm:ss" into the text "Time(HH, mm, ss)"
    public static String getTimeFromStringToString(String value) {
        // Fixed positions: the input must hold at least 8 characters, e.g. "09:05:30" gives
        // "Time(09, 05, 30)".
        String hh = value.substring(0, 2);
        String mm = value.substring(3, 5);
        String ss = value.substring(6, 8);
        return "Time(" + hh + ", " + mm + ", " + ss + ")";
	 }
     
    // converts "HH:mm:ss" into a java.sql.Time; returns null if the value can't be parsed
    public static Time getTimeFromString(String value) {
    Time time= null;
		 try{
		   String hh = value.substring(0,2);
		   String mm = value.substring(3,5);
		   String ss = value.substring(6,8);
		   Calendar cal = Calendar.getInstance();
		   // Clears the calendar so no leftover milliseconds come from the current time; the fixed
		   // date is arbitrary and only the time of day matters.
		   cal.clear();
		   cal.set(2004, 1, 16, Integer.valueOf(hh).intValue(), Integer.valueOf(mm).intValue(), Integer.valueOf(ss).intValue());
			 time = new Time((cal.getTimeInMillis()));
		 }catch(Exception ex){
		 	 ex.printStackTrace();
		 }
		 return time;
   }
    
    public static String trimNewLineChars(String s) {
    	// A null input is returned as null; only trailing characters are removed, e.g. "a\r\n"
    	// becomes "a".
    	while ((s != null) && (s.endsWith("\r") || s.endsWith("\n"))) {
    		s = s.substring(0, s.length() - 1);
        }
		return s;
    }
		
    public static String trimNewLineAndSpaceChars(String s) {
    	while ((s != null) && (s.endsWith("\r") || s.endsWith("\n") || s.endsWith(" "))) {
    		s = s.substring(0, s.length() - 1);
        }
		return s;
    }
    
    public static boolean isVersionLabel(String label) {
    	if(label != null && label.length() >= 2) {
    		if(label.substring(0, 2).equalsIgnoreCase("v.") || label.substring(0, 2).equalsIgnoreCase("v "))
    		{
    			// The rest after "v." or "v " is trimmed, so "v. 12-34-56" and "v.12.34.5678" are
    			// both accepted.
    			String hlp = label.substring(2, label.length());
    			hlp = hlp.trim();
    			if(hlp.length() == 8 || hlp.length() == 10)
    			{
    				return (Character.isDigit(hlp.charAt(0)) && Character.isDigit(hlp.charAt(1)) && (hlp.charAt(2) == '-' || hlp.charAt(2) == '.') && Character.isDigit(hlp.charAt(3)) && Character.isDigit(hlp.charAt(4)) && (hlp.charAt(5) == '-' || hlp.charAt(5) == '.') && Character.isDigit(hlp.charAt(6)) && Character.isDigit(hlp.charAt(7)) && (hlp.length() == 8 || (hlp.length() == 10 && Character.isDigit(hlp.charAt(8)) && Character.isDigit(hlp.charAt(9)))));
    			   
    			}
    			else return false;
    		}
    		else return false;    		
    	}
    	else return false;
    }
    
    
    /**
     * Accepts length 10 as "v.dd-dd-dd", length 11 as "v. dd-dd-dd", and length 12 or 13 with a
     * four-digit last group; only '-' is allowed as the separator.
     */
    public static boolean isVersionLabelOld(String label) {
    	if(label != null && label.length() >= 2) {
    		if(label.substring(0, 2).equalsIgnoreCase("v.") || label.substring(0, 2).equalsIgnoreCase("v "))
    		{
    			if(label.length() == 10)
    			{
    				if(label.substring(4, 5).equals("-") && label.substring(7, 8).equals("-"))
    				{
    					char c0 = '0';
    					char c9 = '9';
    					if(label.charAt(2) >= c0 && label.charAt(2) <= c9
    							&& label.charAt(3) >= c0 && label.charAt(3) <= c9
    							&& label.charAt(5) >= c0 && label.charAt(5) <= c9
    							&& label.charAt(6) >= c0 && label.charAt(6) <= c9
    							&& label.charAt(8) >= c0 && label.charAt(8) <= c9
    							&& label.charAt(9) >= c0 && label.charAt(9) <= c9)
    					{
    						return true;
    					}
    					else return false;
    				}
    				else return false;
    			}
    			else if(label.length() == 11)
    			{
    				if(label.substring(5, 6).equals("-") && label.substring(8, 9).equals("-"))
    				{
    					char c0 = '0';
    					char c9 = '9';
    					if(label.charAt(3) >= c0 && label.charAt(3) <= c9
    							&& label.charAt(4) >= c0 && label.charAt(4) <= c9
    							&& label.charAt(6) >= c0 && label.charAt(6) <= c9
    							&& label.charAt(7) >= c0 && label.charAt(7) <= c9
    							&& label.charAt(9) >= c0 && label.charAt(9) <= c9
    							&& label.charAt(10) >= c0 && label.charAt(10) <= c9)
    					{
    						return true;
    					}
    					else return false;
    				}
    				else return false;
    			}
    			else if(label.length() == 12)
    			{
    				if(label.substring(4, 5).equals("-") && label.substring(7, 8).equals("-"))
    				{
    					char c0 = '0';
    					char c9 = '9';
    					if(label.charAt(2) >= c0 && label.charAt(2) <= c9
        						&& label.charAt(3) >= c0 && label.charAt(3) <= c9
        						&& label.charAt(5) >= c0 && label.charAt(5) <= c9
        						&& label.charAt(6) >= c0 && label.charAt(6) <= c9
        						&& label.charAt(8) >= c0 && label.charAt(8) <= c9
        						&& label.charAt(9) >= c0 && label.charAt(9) <= c9
        						&& label.charAt(10) >= c0 && label.charAt(10) <= c9
        						&& label.charAt(11) >= c0 && label.charAt(11) <= c9)
        				{
        					return true;
        				}
        				else return false;
        			}
        			else return false;
        		}
    			else if(label.length() == 13)
    			{
    				if(label.substring(5, 6).equals("-") && label.substring(8, 9).equals("-"))
    				{
    					char c0 = '0';
    					char c9 = '9';
    					if(label.charAt(3) >= c0 && label.charAt(3) <= c9
    							&& label.charAt(4) >= c0 && label.charAt(4) <= c9
    							&& label.charAt(6) >= c0 && label.charAt(6) <= c9
    							&& label.charAt(7) >= c0 && label.charAt(7) <= c9
    							&& label.charAt(9) >= c0 && label.charAt(9) <= c9
    							&& label.charAt(10) >= c0 && label.charAt(10) <= c9
    							&& label.charAt(11) >= c0 && label.charAt(11) <= c9
    							&& label.charAt(12) >= c0 && label.charAt(12) <= c9)
    					{
    						return true;
    					}
    					else return false;
    				}
    				else return false;
    			}
    			else return false;
    		}
    		else return false;    		
    	}
    	else return false;
    }
    
    // returns path to reports dir
	// pathType == 1 - standard, pathType == 2 - customer
	public static String getReportsPath(int pathType) {
		// Any value other than 2 gives the standard directory.
		if(pathType == 2) {
			return MainReportServer.getInstance().getReportsPath() + File.separator + "CUSTOMER";
		} else {
			return MainReportServer.getInstance().getReportsPath() + File.separator + "STANDARD";
		}
  }
  
  
  // sets the default colors of a formatted field
  public static void setColorsForFormattedFields(FieldElement fElem, boolean disableColors) {
  	setColorsForFormattedFields(fElem, -1, disableColors);
  }
  
  
  	// sets background and font colors of a formatted field
  	// negative color - default highlight colors, otherwise black background with white font
  	public static void setColorsForFormattedFields(FieldElement fElem, int color, boolean disableColors) {
  		// Does nothing when colors are turned off or the field is null; any exception from the
  		// report API goes to ExceptionHandler.
  		if(disableColors) return;
  		if (fElem == null) return;
        try {
        	if(color < 0) {
        		// 0xFFFF and 0xFF0000 as packed RGB ints; 16777215 below is 0xFFFFFF.
        		fElem.setBackColor(65535);
        		fElem.setFontColor(16711680);
            } else {
            	fElem.setBackColor(0);
            	fElem.setFontColor(16777215);
            }
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
  	}
  
   // Function receives a formula and removes all pieces of text that are comments
  	// Comments are those that start with // and run to the end of the line
  	public static String trimComments(String formula) {
  		if(formula == null) return null;
  		String initialFormula = formula;
  		// obtain the first occurence of the start comment chars
  		int i = formula.indexOf("//");
  		// Text inside string literals is not treated specially, so a "//" in a quoted string also
  		// starts a comment.
  		if(i < 0) return formula;
  		StringBuilder cleanedFormula = new StringBuilder(""); 
  		int init = 0;
  		// as soon as there are comment split the formula and save all valid parts
    	while(formula != null && i >= 0 && i <= formula.length()) { // found start comment
    		cleanedFormula.append(formula.substring(init, i));
    		i++; // move to next char in string
        	while(i<formula.length() && (formula.charAt(i) != '\r') && (formula.charAt(i) != '\n')) {
        		i++;
        	}
        	// we are getting to the end of the line/row with a comment in it.
        	while(i<formula.length() && (formula.charAt(i) == '\r' || formula.charAt(i) == '\n')) {
        		i++;
            }
        	// if its not the end of the formula, then move to next row
        	if(i<formula.length()) {
        		// keep the line break that followed the comment
        		cleanedFormula.append("\n");
        		init = i;
                i = formula.indexOf("//",init);
                if(i<0) {
                	// The rest of the text after the last comment is copied here; with more
                	// comments the loop runs again from init.
                	cleanedFormula.append(formula.substring(init,formula.length()));
                }
        	} else {
        		// A comment that runs to the end of the formula ends the loop with no line break
        		// added.
        		formula = null;
        	}
    	}
    	return cleanedFormula.toString();
  }
  
  
  /* Checks if exists an xml file with report name XXX.xml or a rpt file with report name XXX.rpt 
   * in CUSTOMER before STANDARD directories.
   * If an xml file is found it will be returned as a String,
   * otherwise if an rpt file is found it will be returned as a String,
   * if both xml and rpt files were not found null will be returned.
  */  
  public static String getReportPath(String reportName) {
    reportName = Utils.getReportFileName(reportName);
  	String rptName = reportName;
  	// The ".rpt" extension is removed case-insensitively, so "A.RPT" looks for "A.xml" as well as
  	// "A.RPT".
  	if (rptName.trim().toLowerCase().endsWith(".rpt")) {
  		int i = rptName.toLowerCase().lastIndexOf(".rpt"); 
  		rptName = rptName.substring(0, i);
  	}   	    		        
    String xmlRptName = rptName + ".xml";
		String reportPath = Utils.getReportsPath(2) + File.separator + xmlRptName;
    File f = new File(reportPath);
    // Search order: customer xml, customer rpt, standard xml, standard rpt; the first one found is
    // returned with a "file:" prefix.
    if(f.exists()){
      reportPath = "file:" + reportPath;
    }else{
		  reportPath = Utils.getReportsPath(2) + File.separator + reportName;
      f = new File(reportPath);
      if(f.exists()){
        reportPath = "file:" + reportPath;
      }else{
		    reportPath = Utils.getReportsPath(1) + File.separator + xmlRptName;
        f = new File(reportPath);
        if(f.exists()){
          reportPath = "file:" + reportPath;
        }else{
	    	  reportPath = Utils.getReportsPath(1) + File.separator + reportName;
          f = new File(reportPath);
          if(f.exists()){
            reportPath = "file:" + reportPath;
          }else{
            reportPath = null;
          }
        }
      }      
    }
    return reportPath;
  }
  
  /**
   * True only when the report exists in the customer directory, as an xml or an rpt file.
   */
  public static boolean isTaylorMadeReport(String reportName) {
    reportName = Utils.getReportFileName(reportName);
    String rptName = reportName;
    if (rptName.trim().toLowerCase().endsWith(".rpt")) {
      int i = rptName.toLowerCase().lastIndexOf(".rpt"); 
      rptName = rptName.substring(0, i);
    }   
              
    String xmlRptName = rptName + ".xml";
    String reportPath = Utils.getReportsPath(2) + File.separator + xmlRptName;
    File f = new File(reportPath);
    if(f.exists()){
      return true;
    }else{
      reportPath = Utils.getReportsPath(2) + File.separator + reportName;
      f = new File(reportPath);
      if(!f.exists()){
        return false;
      }else{
        return true;
      }
    }
  }
  
  
  public static String getOperationName(SpecialField field) {
  	switch(field.getSpecialType()) {
        case 0:
        	return "PrintDate";
        case 1:
        	return "PrintTime";
        case 2:
            return "ModificationDate";
        case 3:
            return "ModificationTime";
        case 4:
            return "DataDate";
        case 5:
            return "DataTime";
        case 6:
            return "RecordNumber";
        case 7:
            return "PageNumber";
        case 8:
            return "GroupNumber";
        case 9:
            return "TotalPageCount";
        case 10:
            return "ReportTitle";
        case 11:
            return "ReportComments";
        case 12:
            return "RecordSelection";
        case 13:
            return "GroupSelection";
        case 14:
            return "Filename";
        case 15:
            return "FileAuthor";
        case 16:
            return "FileCreationDate";
        case 17:
            return "PageNOfM";
        // Any type code outside 0 to 17 gives an empty name.
        default:
        	return "";
    }
  }
    
}
