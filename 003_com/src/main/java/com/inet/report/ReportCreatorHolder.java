package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.encode.BlobImage;
import com.inet.report.formula.FormulaTypeNames;
import com.inet.report.formula.VariableScopes;
import com.inet.report.formula.userfunctions.UserFunctionManager;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.translation.Translations;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * ReportCreatorHolder is used to access functions, which must
 * be global over threads or report instances where it may
 * be used to save state-information, count members, etc.
 * 
 */
public abstract class ReportCreatorHolder implements Serializable
{
    /* *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** 
     *
     * VARIABLES 
     *
     */  
     
    ///////  Stuff

    /**
     * Reference to the global State-Object of the engine
     */
    private Engine engine;
    
    private final ReportProperties reportProperties;

  private transient FormulaTypeNames formulaEvaluator;
    
    VariableScopes formulaSymbols; // populated with names, copied for evaluator
    
  /**
   * Reference to the datafieldtable with all defined datasources.
   */
  private final DatabaseTables databaseTables;
    
    
    /**
     * Reference to the summary info structure
     */    
    private final SummaryInfo summaryInfo = new SummaryInfo();
                
    /**
     * Reference to the global Fields of the Report, which contain the Databasefields which exist in the Report
     */
    private final Fields fields = new Fields( (ReportRenderer)this );
    
    /**
     * Reference to a List representing the datafields of the Report.
     */
     private DatabaseFieldList dataList = new DatabaseFieldList();
    
    /**
     * Reference to the global Fields of the Report, which contain the Formulafields defined in the report
     */     
    FormulaField[] formulaFields;

  /**
   * The set of reserved fields.
   */
  SpecialField[] specialFields;
    
    /**
     * Reference to the global prompt fields of the Report,
     * which contain the Promptfields defined in the report by user
     */
    private PromptField[] promptFields = new PromptField[0];

    /**
     * Array of Promptfields defined at designtime  
     */
    PromptField[] defaultPromptFields;
    
    /**
     * Reference to the global userFunctions table
     */    
    UserFunctionManager userFunctions = new UserFunctionManager();        
    
    /**
     * Reference to the global Groups-Fields of the Report, which contain the Groupfields defined in the report
     */    
    GroupField[] groupFields;
    
    /**
     * Reference to the global Summary-Fields of the Report, which contain the summaryfields defined in the report
     */    
    SummaryField[] summaryFields;

    SQLField[] sqlFields;
    
    
    /**
     * Reference to the global Sortfields of the Report, which contain the Sortfields defined in the report
     */    
    SortField[] sortFields;
    
    /**
     * Reference to the global Formulafield of the header.
     */    
    private FormulaField headerFormula;
    
    /**
     * Reference to the global Formulafield of the footer.
     */    
    private FormulaField footerFormula;
            
    private ArrayList<Section> sections;


    
    ///////  Report Components & Areas  
    
    private Group[] groups;
    Area pageHeaderArea;
    Area pageFooterArea;
    Area reportHeaderArea;
    Area reportFooterArea;
    Area detailArea;
    
  /**
   * Subreports as defined in a mainreport
   */
  ArrayList<ReportRenderer> subreports;
    
    int id;
    int depth;
    
    String nameA = "";
    String nameB = "";
    

	
    int revision;
    

    
    URL contextUrl;  // Base url for the report
    
    static String productName = "Example Reports " + Engine.getVersion(); 

  
    
  
   /**
    * Pagination Management
    */  
   IntList pageBreaks;   
   
   int subreportIndex;
   private Date date;
   Throwable lastError;
   int printPass;
   public int maxPage;      
   
   public int pageCount;   
   
   
   /**
    * a map to store encoded images.
    */
   private HashMap<String, BlobImage> encodeMap;

   private Translations translations;

   private boolean onDemand;
    
    /* *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
     *
     * ENVIRONMENT DEFINITION
     *
     */  

  /**
   * Returns true if this is the mainreport
   */
  public boolean isMainReport()
  {
    // Id 0 marks the main report; subreports carry a nonzero id, which toString also uses.
    return id == 0;
  }
     
      
    /**
     * TYPE_INT_ARGB is needed for the alpha channel; the fill colour has alpha 0, so every pixel
     * is fully transparent.
     */
    public static Image createTransparentImage (int width, int height)
    {
     BufferedImage   bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);         
     Graphics2D         bg = (Graphics2D)bi.getGraphics ();
     bg.setColor (new Color (1.0f, 1.0f, 1.0f, 0.0f));
     bg.fillRect (0, 0, width, height);
     bg.dispose ();
     
     return bi;            
    }
    
    /* *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** 
     *
     * LOCALE FUNCTIONS
     *
     */  
  
  private static final ReportRenderer defaultContext = new Engine().reportContext;  
                 
  /**
   * The default locale
   */
  public Locale locale               = Locale.getDefault();  
  
  /**
   * The initial locale configured at the report level.
   */
  public Locale fallbackLocale       = locale;
  
  /**
   * The locale in which the formula field definitions are written and retrieved
   */
  public Locale defaultLocale        = fallbackLocale;

  
       

  /**
   * selected group
   */
  int selectedGroup = -1;
  
  /**
   * general purpose variable
   */
  transient Boolean cachedResult;



  /**
   * Create an new ReportCreatorHolder, without parent (mainreport)
   */
  public ReportCreatorHolder() 
  {
    // A null parent selects the main-report path: no context URL and a fresh root symbol scope.
    this((ReportRenderer)null);    
  }
 
    
  
  /**
   * Creates ReportCreatorHolder. The parent is null for mainreport instances
   * @param parent null for mainreport or reportinstance of containing report
   */  
  public ReportCreatorHolder (ReportRenderer parent) 
  {
   
    // build the subreport-environment
    try 
    {
      // Only subreports get a context URL; if building it throws, the exception is ignored and
      // contextUrl stays null.
      if( parent != null )
        contextUrl = new URL ("file://");
      
    } 
    catch(Exception e) 
    {
    }                
    
    // databaseTables must exist first because ReportProperties takes it. getEngine() is still null
    // here, so setEngine later pushes the engine into ReportProperties.
    databaseTables= new DatabaseTables ((ReportRenderer)this);
    reportProperties = new ReportProperties(getDatabaseTables(), getEngine());
    
    // A subreport's symbol scope is chained to its parent's, so the parent must already have
    // formulaSymbols set.
    if( parent == null ) 
      formulaSymbols = new VariableScopes();
    else
      formulaSymbols = new VariableScopes( parent.formulaSymbols);
    // The evaluator is built after the scope it reads. setFormulaEvaluator also hands it to
    // userFunctions.
    setFormulaEvaluator(new FormulaTypeNames ( (ReportRenderer)this, formulaSymbols)); 
    
  
  }

 

  
  
  /**
   *  METHOD wrapText () - Zeilenumbruch
   */
  public static String wrapText(String aktstring,FontMetrics fm,int max) {
    // Multi-line wrapping; lines in the result are joined by '\n'.
    return wrapTextWithOptions(aktstring,fm,max,false); 
  }
  
  /**
   *  METHOD wrapText () - Zeilenumbruch
   */
  public static String wrapTextWithOptions(String aktstring,FontMetrics fm,int max,boolean onlyOneLine) {
				
       // A null input gives null, not an empty string.
       if(aktstring!=null) {
         int n=0;
         // alles im String bearbeiterten
         
         StringBuffer buffer = new StringBuffer(aktstring.length());
         
         while(n!=-1) {
            int aktpos=n;
            int nn=aktstring.indexOf("\n",aktpos);
            int letztbruch=-1;
            String text=null;
            // naechsten Zeilenumbruch suchen
         
            for(;aktpos>=n;aktpos++) {   
               aktpos=aktstring.indexOf(' ',aktpos);
            
      
               // A newline comes before the next space, so the current line ends at that newline.
               if(nn!=-1&&(nn<aktpos||aktpos==-1)) {
                  // Zeilenumbruch vor dem naechsten Leerzeichen
               
                  int NN=nn+1;
                  int end=nn;
                  // Drop the '\r' of a "\r\n" pair so it is not measured or emitted.
                  if(nn>0 && aktstring.charAt(nn-1) == '\r')
                      end--;
                  text = aktstring.substring(n,end);
               
                  // If the text up to the newline is too wide, break at the last fitting space. If
                  // there is none in this line, break just past the newline.
                  if(fm.stringWidth(text)>max) {
                     // Zeile zu lang
                     if(letztbruch<n)
                         letztbruch=NN;
                     text=aktstring.substring(n,letztbruch);
                     
                     if(onlyOneLine) {
                        // In single-line mode, shorten one character at a time until the width is
                        // strictly below max.
                        for(int cut=Math.min(letztbruch+1,aktstring.length());cut>n;cut--) {
                           text=aktstring.substring(n,cut);
                           if(fm.stringWidth(text)<max)
                               break;
                        }
                        
                        return text;

                     } // if(onlyone   
                  } // if(fm.stringWidth
                  else 
                  {                        
                     // The line fits, so look for the following newline and resume just after this
                     // one.
                     nn=aktstring.indexOf("\n",NN);
                     letztbruch = NN;
                  } 
                  
                  break;
               } // if
            
               String part;
               if(aktpos==-1) {
                  part=aktstring.substring(n);
               }
               else {
                  part=aktstring.substring(n,aktpos);
               }   
 
               // Adding this word overflows, so keep the previous text, which ends at the last
               // fitting space.
               if(fm.stringWidth(part)>max) {
                  break;
               }  
               text=part;
               letztbruch=aktpos;
               if(aktpos==-1) {
                  break;
               }
            } // for(;aktpos>=n
      
            // Not even the first word fits, so fill the line character by character up to max.
            if(text==null) {
                  // kein Wort passt, zeichenweise umbrechen
                  int west=0;
               
                  aktpos=n;

                  while(aktpos<aktstring.length()){     
                    int charWidth=fm.charWidth(aktstring.charAt(aktpos));
                    if((west+charWidth)>max) {
                        if(west==0&&!onlyOneLine)
                            aktpos++; // take at least one character
                        break;
                    }
                    west=west+charWidth;
                    aktpos++;
                  } // while   

                  if(onlyOneLine) {
                     return aktstring.substring(n,aktpos);
                  }
                  
                  if(buffer.length() > 0)
                    buffer.append('\n');
                  buffer.append(aktstring.substring( n, aktpos));
                  
                  n=aktpos;
            }
            else {       
                if(onlyOneLine)                    
                    return text;           
              
                 if(buffer.length() > 0)
                    buffer.append('\n');
                              
                    buffer.append(text);               
                  n=letztbruch;
          
                  // letztbruch is -1 when the last word reached the end of the string, so wrapping
                  // is done.
                  if(n==-1) break;
            } // else
            // Nächsthöheren Buchstaben suchen          
            while(n>=0&&n<aktstring.length()&&aktstring.charAt(n)==' ') {
               n++;
            }

         } // while(n!=-1

         return buffer.toString();
      } // if(aktstring    
    return null;
  }  // WrapText()
  

  
  /**
   *  METHOD splitText () - Zeilenumbruch
   */
  public static String[] splitText(String aktstring,FontMetrics fm,int max, boolean onlyOneLine){
    String[] array = new String[1]; 
    array[0]="";
    
    // Null or empty input gives a one-element array holding "", never null.
    if(aktstring==null || aktstring.length() == 0){
      return array;
    }
    // If the first character alone exceeds max, single-line mode returns "" and multi-line mode
    // returns that one character.
    if( fm.stringWidth(aktstring.substring(0,1) )>max){
      if(onlyOneLine){
        array[0]="";        
      }
      else{
        array[0]=aktstring.substring(0,1) ; // once char minimum
      }
      return array;
    }
    if(aktstring!=null){
      int n=0;
      // working with all instrings
      
      ObjectList list = new ObjectList();
      
      while(n!=-1){
        int aktpos=n;
        int nn=aktstring.indexOf("\n",aktpos);
        // A lone '\r' also counts as a line break. A '\r' directly before '\n' belongs to "\r\n",
        // so the '\n' position is kept.
        int nn2=aktstring.indexOf("\r",aktpos);
        if(nn==-1||(nn2!=-1&&nn2<nn&&(nn2+1)!=nn)){
          nn=nn2;          
        }
        int letztbruch=-1;
        String text=null;
        // seek next return
      
        for(;aktpos>=n;aktpos++){   
          aktpos=aktstring.indexOf(" ",aktpos);
        
    
          if(nn!=-1&&(nn<aktpos||aktpos==-1)){
            // return before the next blank
            int NN=nn+1;
            int end=nn;
            // For "\r\n" the line ends before the '\r'.
            if( nn>0 && aktstring.charAt(nn) == '\n' && aktstring.charAt(nn-1) == '\r'){
                // handle \r\n
                end--;                        
                text = aktstring.substring(n,end).replace('\r',' ');
            }else{
                text = aktstring.substring(n,end);
            }                
            if( fm.stringWidth( text )>max ){
              // line to long
              if(letztbruch<n){
                  letztbruch=NN;
              }
              text=aktstring.substring(n,letztbruch);
            }
            
            else{                        
              // find next return
              nn=aktstring.indexOf("\n",NN);
              nn2=aktstring.indexOf("\r",NN);
              if(nn==-1||(nn2!=-1&&nn2<nn&&(nn2+1)!=nn)){
                nn=nn2;          
              }

              letztbruch = NN;
            } 
            
            break;
          } // if
        
          String part;
          if(aktpos==-1){
              part=aktstring.substring(n);
          }
          else {
              part=aktstring.substring(n,aktpos);
          }   
 
          if(fm.stringWidth(part)>max) {
              break;
          }  
          text=part;
          letztbruch=aktpos;
          // Step past the space so the next line starts after it; unlike wrapText, no
          // trailing-space skip follows.
          if( aktpos != -1 && aktstring.charAt(aktpos) == ' ' ){
            letztbruch++;
            aktpos++;
          }
          if(aktpos==-1){
            break;
          }
        } // for(;aktpos>=n      
        
        if(text==null) {
          
          int west=0;
               
          aktpos=n;
          while(aktpos<aktstring.length() ){    
            int charWidth=fm.charWidth(aktstring.charAt(aktpos));
            if( (west+charWidth)<=max ){
              west=west+charWidth;
              aktpos++;
              continue;
            }
            // Force at least one character per line so n always advances, even when one glyph is
            // wider than max.
            if(west==0){
              aktpos++; // at least one char per line
            }
            break;
          } // while   
          if(onlyOneLine) {
            list.addElement( aktstring.substring(n,aktpos));
            break;
          }
          if( n < aktpos ){
            list.addElement( aktstring.substring(n,aktpos) );
          }else if(n==0){ // pos 0 removed
            aktpos=-1;
          }
          n=aktpos;
          continue;
        }
        
        if(onlyOneLine) {
          // A single over-wide word in single-line mode is trimmed until its width is strictly
          // below max.
          if(text.indexOf(" ")==-1){
            for(int NN = text.length(); NN > n; NN--) {
              // find elements
              text=aktstring.substring(n,NN);
              if(fm.stringWidth(text)<max)
                break;
            }                            
          }
          list.addElement(text);
          break;
        }
        list.addElement(text);
        n=letztbruch;
      } // while(n!=-1

      String[] temp = new String[list.size()];
      list.copyInto(temp);
      return temp;
    } // if(aktstring!=null)
           
    return null;
  }  // splitText()

  


    



    /*  
     * SINGLETON
     *
     */

    
    /**
     * Returns the shared default context.
     * 
     * @category SINGLETON
     */
  public static ReportRenderer getDefaultContext()
  {         
        // One shared instance, created from a new Engine when the class is initialized.
        return defaultContext;
  } 
  

  /**
   * returns a dummy String is if this Report is the Mainreport
   */
  @Override
  public String toString() 
  {
    if( isMainReport() )
      return "mainreport";
    else
      return "subreport id="+id;
  }
  

  /**
   * @see java.io.Serializable
   */
  private void readObject(java.io.ObjectInputStream aInputStream)
    throws java.io.IOException, java.lang.ClassNotFoundException 
  {
      aInputStream.defaultReadObject();
      // formulaEvaluator is transient, so after deserialization it is rebuilt for this report and
      // for each subreport from their restored symbol scopes.
      setFormulaEvaluator(new FormulaTypeNames (( ReportRenderer )this, formulaSymbols));
      if (subreports != null) {
          for (int i=0; i<subreports.size(); ++i)
              subreports.get(i).setFormulaEvaluator(new FormulaTypeNames (subreports.get(i), subreports.get(i).formulaSymbols ));
      }
  }

  
  
  
  
  /**
   * @category GETTER/SETTER Metadictionary
   */
  public void setDate( Date date )
  {
    this.date = date;          
  } 
  
  
  public Date getDate( )
  {
    return date;          
  } 



  
  public void setEngine( Engine engine) 
  {
    this.engine = engine;   
    // Keeps ReportProperties pointing at the same engine as this holder.
    getReportProperties().engine = engine;
  }
      
  
  /**
   * @category GETTER/SETTER
   */
  public Engine getEngine() 
  {
    return engine;
  }


  
 /**
  * @category SECTIONMANAGEMENT
  */

  ArrayList<Section> getSections() 
  {
    // Built lazily and cached; call resetSections after areas or groups change, or the cached list
    // goes stale.
    if( sections == null )
      sections = buildSections();
    
    return sections;  
  }   

  void resetSections() 
  {
    sections = null;     
  }     
    

  
  private ArrayList<Section> buildSections() 
  {
    ArrayList<Section>  s = new ArrayList<Section>();
    
    try 
    {
      // Sections are collected in a fixed area order: 1, 4, 0, 3, then all group areas, then 2.
      addAreaSections(s, engine.getArea( 1 ));
      addAreaSections(s, engine.getArea( 4 ));
      addAreaSections(s, engine.getArea( 0 ));
      addAreaSections(s, engine.getArea( 3 ));
      
      // Group areas alternate in numbering: with 2 groups, 5 and 7 are added first, then 6 and 8.
      for( int i = 0; i < getGroupCount(); i++ )
        addAreaSections(s, engine.getArea( 5 + 2 * i ));
      
      for( int i = 0; i < getGroupCount(); i++ ) 
        addAreaSections(s, engine.getArea( 6 + 2 * i ));
      
      addAreaSections(s, engine.getArea( 2 ));
      
    } 
    catch( ReportException e )
    {
      // A ReportException is only logged, so the caller gets the sections collected so far.
      if( BaseUtils.isDebug() )
        BaseUtils.debug(e);
    }
    
    return s;      
  }
    
  
  private void addAreaSections( ArrayList<Section> s, Area a ) 
  {
    if( a != null )
      for( int i = 0; i < a.getSectionCount(); i++ ) 
        s.add( a.getSection( i ));   
  }    
  
  
  Map<String, BlobImage> getEncodeMap() 
  {
     // Created on first use; the same map is returned afterwards.
     if( encodeMap == null )
       encodeMap = new HashMap<String, BlobImage>();
  
     return encodeMap;
  }
  
  

  



    
  /**
   * 
   * @category PROMPTFIELD MANAGEMENT
   * 
   */
   void setPromptFields( PromptField[] promptFields ) 
   {
     this.promptFields = promptFields;
   }
  
   
  /**
   * 
   * @category PROMPTFIELD MANAGEMENT
   * 
   */
   PromptField[] getPromptFields() 
   {     
     return promptFields;
   }
    

  /**
   * @category PROMPTFIELD MANAGEMENT
   */
   PromptField findPromptField( String p ) 
   {
     // A name of the form "#n#name" is resolved in subreport n, counted from 1: "#2#x" looks up
     // "x" in subreports.get(1). If n exceeds the subreport count, the full string is searched
     // locally.
     if( subreports != null ) 
     {
     // redirect "#n#name" to the n-th subreport
       Pattern pattern = Pattern.compile("^#(\\d+)#(.*)");
       Matcher matcher = pattern.matcher(p);
       if (matcher.find()) {
           try {
            int subreport = Integer.valueOf(matcher.group(1));
            if (subreports.size() >= subreport)
                return subreports.get(subreport-1).findPromptField(matcher.group(2));
           }
           catch (NumberFormatException e) {/**/}
       }
     }
       
     PromptField[] promptFields = getPromptFields();

     if ((promptFields == null) || (p == null)) {
         return null;
     }

     // Names match case-insensitively, and the first match wins.
     for( int x=0; x<promptFields.length; x++ )
       if( p.equalsIgnoreCase( promptFields[x].name ))
         return promptFields[x];

     return null;
   }
   
    
  /**
   * 
   * @category GETTER/SETTER
   */    
  public ReportProperties getReportProperties()
  {
    return reportProperties;           
  }
  
  
  /**
   * 
   * @category GETTER/SETTER
   */    
  public DatabaseTables getDatabaseTables()
  {
    return databaseTables;           
  }
  
  
  
  /**
   * 
   * @category GETTER/SETTER
   */    
  protected void setDataList( DatabaseFieldList dataList)
  {
    this.dataList = dataList;          
  }

  
  /**
   * 
   * @category GETTER/SETTER
   */    
  protected DatabaseFieldList getDataList()
  {
    return dataList;           
  }
  
  

    
  /**
   * 
   * @category GETTER/SETTER
   */    
  public Fields getFields()
  {
    return fields;           
  }
  
  
  /**
   * 
   * @category GETTER/SETTER
   */    
  void setTranslations( Translations translations )
  {
    this.translations = translations;
  }
  
  
  Translations getTranslations()
  {
    return translations;
  }
  
  
  /**
   * 
   * @category GETTER/SETTER
   */    
  public void setHeaderFormula( FormulaField formulaField)
  {
    this.headerFormula = formulaField;
  }

  
  /**
   * 
   * @category GETTER/SETTER
   */    
  public FormulaField getHeaderFormula()
  {
    return this.headerFormula;    
  }


  /**
   * 
   * @category GETTER/SETTER
   */    
  public FormulaField setFooterFormula( FormulaField formulaField)
  {
    this.footerFormula = formulaField;
    return formulaField;
  }

  
  /**
   * 
   * @category GETTER/SETTER
   */    
  public FormulaField getFooterFormula()
  {
    return this.footerFormula;    
  }
 
  



	void setFormulaEvaluator( FormulaTypeNames fe)
	{
		formulaEvaluator = fe;
    userFunctions.setFormulaExecutor (fe);
	}
	
	public FormulaTypeNames getFormulaEvaluator()
	{
		return formulaEvaluator;
	}

   
  
  /**
   * 
   * @category GROUPSECTION MANAGEMENT
   */      
  public void setGroups( Group[] grp)
  {
    this.groups = grp;    
  }   
  
  
  /**
   * 
   * @category GROUPSECTION MANAGEMENT
   */          
  public Group[] getGroupsArray()
  {
    return groups;    
  }


  
 /**
  * @category AREAMANAGEMENT
  */

  
  /**
   * 
   * @category AREAMANAGEMENT
   */    
  public Area getArea( String al ) throws IllegalArgumentException 
  {
    // The groups array starts with reserved slots: two are skipped in the main pass, otherwise
    // one.
    int startgroup = 2;
    if( !isMainPass() )
        --startgroup;
    
    if( "RH".equals(al))
      return reportHeaderArea;

    else if( "PH".equals(al))
      return pageHeaderArea;

    else if( "D".equals(al))
      return detailArea;

    else if( "RF".equals(al))
      return reportFooterArea;

    else if( "PF".equals(al))
      return pageFooterArea;

    if( groups != null ) 
    {
      for( int x = startgroup; x < groups.length; x++) 
      {
        // Group areas are addressed as "GH" or "GF" followed by the group's indexOf() value.
        if((( "GH" + groups[x].indexOf())).equals(al))
          return groups[x].header;

        else if(( "GF" + groups[x].indexOf() ).equals(al))
          return groups[x].footer; 
      }        
    }
    
    // Any unmatched name, including null, throws rather than returning null.
    throw new IllegalArgumentException( "No Area with specified name was found: " + al );
  }
  


  /**
   * 
   * @category GETTER/SETTER
   */          
    public SummaryInfo getSummaryInfo()
    {
    	return summaryInfo;     
    }

    void setOnDemand(boolean onDemand)
    {
        this.onDemand = onDemand;
    }
    
    boolean isOnDemand()
    {
        return onDemand;
    }
    
    boolean isMainPass()
    {
        // Only the main report, when not on demand, uses the larger reserved-slot layout.
        return !isOnDemand() && isMainReport();
    }
    
    /**
     * 
     * 
     * @category GROUPMANAGEMENT
     */ 

    public int getGroupCount()
    {    
      // Reserved slots are excluded from the count: with groups.length 5 in the main pass, this
      // gives 2.
      return groups.length-(isMainPass() ? 3 : 2);
    }   
    
    
    public Group getGroup( int index) throws IndexOutOfBoundsException
    {
      // Public index 0 maps to groups[2] in the main pass and groups[1] otherwise. The last array
      // slot is never returned: with length 5 in the main pass, only indices 0 and 1 are valid.
      int groupIndex = index + (isMainPass() ? 2 : 1);
      if ((index >= 0) && (groups.length > groupIndex+1))
        return groups[groupIndex];
      else
      {
          String s = "Group index out of range: " + index;
          BaseUtils.error(s);
          throw new IndexOutOfBoundsException(s);
      }
    }
} // Class
