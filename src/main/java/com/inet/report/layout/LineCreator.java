package com.inet.report.layout;

import com.inet.report.LineCollector;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * this class calls the methods in LineOfFormattedChunks to break text runs into lines
 * and passes the completed lines to the line processors
 */
public final class LineCreator{
		
	/** Because tab is in the copy and not rendered we have to be cheesy here with
	 * tab width in twips
	 */
	private int tabIndent = 1075;
	private FontContext fontContext;
	private int maxWidth;
	private LineOfFormattedChunks unfinishedLine;
	private LineOfFormattedChunks lastLine;
	private LineProcessor[] lineProcessors;
	
	private boolean allowFieldClipping=false;
	
	public boolean lineLayoutAllOKJustStop=false;
	private boolean isNumber=false;
	private boolean onlyOneLiner=false;
	public void setOnlyOneLiner(){
		this.onlyOneLiner=true;
	}

	private boolean onlyOneFontContext=false;
	public void setOnlyOneFontContext(boolean bool){
		this.onlyOneFontContext=bool;
	}
	public LineCreator(int maxWidth,LineProcessor[] lineProcessors) {
		setMaxWidth(maxWidth);
		this.lineProcessors=lineProcessors;
	}
	public void reset(int maxWidth,LineProcessor[] lineProcessors){
		setMaxWidth(maxWidth);
		this.lineProcessors=lineProcessors;
		fontContext=null;
		unfinishedLine=null;
		lastLine=null;
		
		numberOfSpacesToAddToPumpingWords = 0;
		
		lineLayoutAllOKJustStop = false;
		
		onlyOneFontContext = false;
		
		onlyOneLiner=false;
		
		isNumber=false;

		allowFieldClipping=false;
		
		oneMoreWord=false;
		
		word=null;
		
		alreadyBrokeOnce = false;
		currentLevel = 0;
	}

	public final void finishOffLine() throws LineLayoutPageFullException {
		if (unfinishedLine!=null) {
			unfinishedLine.setEndsWithLineBreak(true);//this is for justify where we need to know if this was a forced break
			processLineAndPumpIfNeeded(unfinishedLine);
			if (lineLayoutAllOKJustStop)
				return;
			completeLastLine(unfinishedLine);
			unfinishedLine=null;
			oneMoreWord=false;
		}
	}

	public final void setFontContext(FontContext fontContext){
		this.fontContext=fontContext;
	}

	int currentAlignment=1;
	
	private boolean oneMoreWord;

	public final void setAlignmentForNextLine(int newAlignment) {
		currentAlignment=newAlignment;
	}
	public final void setAlignmentForCurrentLine(int newAlignment) {
		this.currentAlignment=newAlignment;
		if (unfinishedLine!=null)
			unfinishedLine.setAlignment(newAlignment);
	}
	public final void setIsNumber(boolean isNumber){
		this.isNumber=isNumber;
	}
	

	public final void setAllowFieldClipping(boolean allowFieldClipping){
		this.allowFieldClipping=allowFieldClipping;
	}
	
	private final LineOfFormattedChunks getLine() {
	
		if (unfinishedLine!=null)
			return unfinishedLine;
		unfinishedLine=new LineOfFormattedChunks(getAllowedLineWidth(),paragraphProperties,null);
		unfinishedLine.setAlignment(currentAlignment);
		unfinishedLine.setFontContext(fontContext);
		return unfinishedLine;
	}
	
	private final void completeLastLine(LineOfFormattedChunks completeLine) throws LineLayoutPageFullException {

		if (completeLine==null)
			return;

		if (!onlyOneLiner)
			completeLine.complete();//complete handles justify
		lastLine=completeLine;
	}
	
	
	private final LineOfFormattedChunks completeLine(LineOfFormattedChunks	completeLine) throws LineLayoutPageFullException {

		if (!onlyOneLiner)
			completeLine.complete();//complete handles justify
		lastLine=completeLine;

		LineOfFormattedChunks answer=new LineOfFormattedChunks(getAllowedLineWidth(),paragraphProperties,fontContext);
		answer.setAlignment(currentAlignment);

		return answer;
	}
	
	/**Passes the line to each processor and
	 * sets lastLine to the line given, unless a processor asks to stop
	 * @throws LineLayoutPageFullException*/

	public final void processLine(LineOfFormattedChunks aLine) throws LineLayoutPageFullException {
		// true if any processor wants the rendering to stop once all processors are done
		boolean atLeastOneLineProcessorCalledForBreakPage=false;
		
		for (int i=0;i<lineProcessors.length;i++){
			lineProcessors[i].stopRenderingAfterAllProcessorsAreDone=false;
			boolean keepGoing=lineProcessors[i].processLine(aLine);
			if (!keepGoing){
				lineLayoutAllOKJustStop=true;
				return;
			}
			atLeastOneLineProcessorCalledForBreakPage=atLeastOneLineProcessorCalledForBreakPage ||
						lineProcessors[i].stopRenderingAfterAllProcessorsAreDone;
		}
		
		if (atLeastOneLineProcessorCalledForBreakPage){
			oneMoreWord=true;
		}
		
		this.lastLine=aLine;
	}
	

	public final ArrayList getLines(){
	

		for (int i=0;i<lineProcessors.length;i++){
			if (lineProcessors[i] instanceof LineCollector) {
				return ((LineCollector)lineProcessors[i]).getLines();
			}
		}
		
		/**this happens if there is no LineCollector among the processors.*/
		return new ArrayList();
	}


	private final BreakStringUpInWords wordBreaker = new BreakStringUpInWords();
	
	private String word;
	
	public final String getRemainingText(){
		return wordBreaker.getLastRemaining();
	}
	
	
	public final void processTextRun(String aString) throws LineLayoutPageFullException {
		
		
		// An empty or whitespace-only run right after a list start is dropped, so no text is
		// counted before the bullet arrives.
		if (listStartedButNoBulletOrTextYet() && aString.trim().length()==0)
			return;
		
		int numberOfLineBreaksInARow=0;

		
		// A tab or alignment 4 needs per-chunk widths, so the single-chunk shortcut is switched
		// off for this run and stays off until reset or set again.
		if (aString.indexOf('\t')!=-1 || currentAlignment==4)
			onlyOneFontContext=false;

		if (onlyOneLiner){
			this.processIntoOneChunk(aString);
			return;
		}
		
		LineOfFormattedChunks currentLine = getLine();		

		if (currentLevel>0){
			boolean bulletInLine2 = false;
			if (this.unfinishedLine!=null && unfinishedLine.getChunks()!=null){
				Iterator chnks = unfinishedLine.getChunks().iterator();
				while (chnks.hasNext()){
					Chunk cnk = (Chunk)chnks.next();
					// chunk types 3 and 5
					if (cnk.getChunkType()==3||cnk.getChunkType()==5){
						bulletInLine2 = true;
						break;
					}
				}
			}
			if (!bulletInLine2)
				indent(currentLine);
		}
		int textPos=0;
		if (currentLine.getFontContext() == null) {
			currentLine.setFontContext(fontContext);
		}
		wordBreaker.init(aString);
		word=wordBreaker.nextWord();
		int nextWordWidth = -1;
		while(word!=null && word.length()!=0){

			// Reference comparison: this only matches the newline token as the word breaker
			// returns it, not an equal string built elsewhere.
			if ("\n"==word){
				// Only a newline on a line with no text yet counts toward a run of breaks; the
				// first newline after text just ends that line.
				if (currentLine.numberOfCharsInLineBeforeBreak==0){
					numberOfLineBreaksInARow++;
				}
				word=wordBreaker.nextWord();//skip new line char
				if (onlyOneFontContext){
					// In single-chunk mode the text up to the break is added as one chunk, and
					// textPos then jumps to where the word breaker stands after the newline.
					String subText = aString.substring(textPos, textPos + currentLine.numberOfCharsInLineBeforeBreak);
					if(subText.length() > 0){// do not add empty chunks
						currentLine.addTextChunkAllAtOnce(subText);
					}
					textPos = wordBreaker.last;
				}
				if (numberOfLineBreaksInARow==0){

					this.finishOffLine();
					currentLine=getLine();
				}
			}else{
				
				// Pending breaks are flushed only when the next real word arrives, so trailing
				// newlines are handled after the loop instead.
				if (numberOfLineBreaksInARow>=1){
					if (unfinishedLine!=null && unfinishedLine.getChunks().size()==0)
						unfinishedLine=null;
					
					LineBreakChunk newPC = addParagraphChunk();
					currentLine= getLine();
					
					if(this.getLines().size() == 0){
						newPC.setFirstLine(true);
					}
					
					if (lineLayoutAllOKJustStop)
						return;
				}
				// Each newline beyond the first yields an empty line carrying a paragraph chunk
				// marked as a line break, indented like list text.
				while (numberOfLineBreaksInARow>1){
					LineBreakChunk lnf = addParagraphChunk();
					currentLine = getLine();
					
					if (lineLayoutAllOKJustStop)
						return;
					
					lnf.setLineBreak(true);
					
					numberOfLineBreaksInARow--;
					
					indent(currentLine);

				}
					// Reset after flushing so later words in this run start a fresh count.
					numberOfLineBreaksInARow=0;

				if(word.equals("\t")){
					word=wordBreaker.nextWord();//skip tab char
					int w = currentLine.getWidth();
					currentLine.setFontContext(fontContext);
					// The tab advances to the next multiple of tabIndent. With the default 1075
					// and a line width of 2000 the chunk is 1075 - 925 = 150 wide, ending at 2150;
					// at width 0 or 1075 it is a full 1075.
					currentLine.addGenericChunk(new IndentChunk(this.tabIndent - (w%this.tabIndent),true));
					
					continue;
				}
				// A processor asked to stop after this line, so exactly one more word is fitted
				// onto lastLine, prefixed with the spaces the wrap removed, and the run then ends.
				if (oneMoreWord){
						
						char [] spaces = new char[numberOfSpacesToAddToPumpingWords + lastLine.getSpacesRemovedFromRight()];
						Arrays.fill(spaces, ' ');
						
						
						oneMoreWord = false;

						String spaceAndWord = new String(spaces) + word;
						lastLine.fits(spaceAndWord,fontContext);
						word = this.breakWordToFitLine(spaceAndWord, lastLine, false);
						
					unfinishedLine = null;
					return;
				}
				// fits returns the word width, or a negative value when the word does not fit in
				// the remaining space.
				if ((nextWordWidth = currentLine.fits(word,fontContext)) >= 0){
					currentLine.setFontContext(fontContext);
					
					// In single-chunk mode only the width is counted; the text itself is added
					// later as one substring from textPos.
					if (onlyOneFontContext)
						currentLine.addWidthManually(nextWordWidth);
					else
						currentLine.addTextChunk(word,nextWordWidth);
					word=wordBreaker.nextWord();
				}
				else if (isNumber){
					if (this.allowFieldClipping){
						if (onlyOneFontContext){
							String subText = aString.substring(textPos, textPos + currentLine.numberOfCharsInLineBeforeBreak);
							textPos += currentLine.numberOfCharsInLineBeforeBreak;
							if(subText.length() > 0){// do not add empty chunks
								currentLine.addTextChunkAllAtOnce(subText);
							}
						}	
						breakWordToFitLine(word,currentLine,true);
						if (lineLayoutAllOKJustStop)
							return;
						
						currentLine = completeLine(currentLine);
						unfinishedLine = currentLine;
						word = null;
						
					}
					else{//pound it out
						// The '#' string has the same length as the word, so the field shows
						// overflow with the same number of characters.
						char [] ch = new char[word.length()];
						Arrays.fill(ch, '#');
						String poundLine = new String(ch);
						currentLine.fits(poundLine);
				
						breakWordToFitLine(poundLine,currentLine,true);
						if (lineLayoutAllOKJustStop)
							return;
						
						currentLine = completeLine(currentLine);
						unfinishedLine = currentLine;
						word = null;
						
					}
				}
				else{
					/* The word does not fit: break the word itself if the line is empty
					 * or the word is glued to the text before it, otherwise wrap before the word
					 */
					if ((currentLine.numberOfCharsInLineBeforeBreak==0 && currentLine.isEmpty()) ||
							(!currentLine.isLastCharAWhiteSpace()&&
									!(word.startsWith(" ")))
							){
			
						if (onlyOneFontContext){
							String subText = aString.substring(textPos, textPos + currentLine.numberOfCharsInLineBeforeBreak);
							int numberOfPushedCharacters = currentLine.numberOfCharsInLineBeforeBreak + currentLine.numberOfCharsInWordBeforeBreak;
							// At least one character is consumed, so textPos always advances and
							// the loop cannot stall at the same position.
							if(numberOfPushedCharacters == 0)//in order not to add empty strings
								numberOfPushedCharacters = 1;
								
							textPos += numberOfPushedCharacters;
							
							if(subText.length() > 0){// do not add empty chunks
								currentLine.addTextChunkAllAtOnce(subText);
							}
						}
						word = breakWordToFitLine(word,currentLine,true);
						
						if (lineLayoutAllOKJustStop)
							return;
						
						currentLine = completeLine(currentLine);
						unfinishedLine = currentLine;
						
						// Spaces trimmed from the end of the wrapped line are kept as the wrap
						// diff of the new line's break chunk, so they can be restored; they use
						// the old line's font when there are any.
						int numberOfSpacesToPreFix = 0;
						if (lastLine!=null){
							numberOfSpacesToPreFix = lastLine.getSpacesRemovedFromRight();
						}
						FontContext newFontContext = numberOfSpacesToPreFix > 0 ? lastLine.getFontContext() : fontContext;
						StringBuilder diffBuffer = new StringBuilder();
						while(numberOfSpacesToPreFix-- > 0)
							diffBuffer.append(" ");	
						
						LineBreakChunk lnf = currentLine.addParagraphChunk();
						
						lnf.setLineBreak(true);
						lnf.setWordWrapLineBreak(true);
						
						final TextChunk tc = new TextChunk(diffBuffer.toString(),newFontContext);
						//remember the spaces removed by the word wrap
						lnf.setWordWrapDiff(tc);
						indent(currentLine);
						
					}
					else{
						if (onlyOneFontContext){
							String subText = aString.substring(textPos, textPos + currentLine.numberOfCharsInLineBeforeBreak);
							textPos += currentLine.numberOfCharsInLineBeforeBreak;
							if(subText.length() > 0){// do not add empty chunks
								currentLine.addTextChunkAllAtOnce(subText);
							}
							
							//section to know that the new line is empty but whitespaces.
							String remaining = aString.substring(textPos + currentLine.numberOfCharsInLineBeforeBreak) ;
							if(remaining.trim().length() == 0){
								currentLine.trimRight();
								processLineAndPumpIfNeeded(currentLine);
								this.lineLayoutAllOKJustStop = true;
								return;
							}
						}
						
						this.processLineAndPumpIfNeeded(currentLine);
						if (lineLayoutAllOKJustStop)
							return;
						currentLine = completeLine(currentLine);
						unfinishedLine = currentLine;


						int numberOfSpacesToPreFix = 0;
						if (lastLine!=null){
							numberOfSpacesToPreFix = lastLine.getSpacesRemovedFromRight();
						}
						LineBreakChunk lnf = currentLine.addParagraphChunk();
						lnf.setLineBreak(true);
						lnf.setWordWrapLineBreak(true);
						
						indent(currentLine);

						numberOfSpacesToAddToPumpingWords = 0;
						
						//skip all whitespace words at the start of the wrapped line, they become its prefix
						while(word.trim().length() == 0 && word.length() > 0){
							int spaceLength = word.length();
							wordBreaker.last += spaceLength;
							numberOfSpacesToPreFix += spaceLength;
							textPos += spaceLength;
							word=wordBreaker.nextWord();
							numberOfSpacesToAddToPumpingWords += spaceLength;
							if(word == null){
								word = "";
								break;
							}
						}
						//count the white space at the beginning of the new word
						int xPositionOfAppendedSpaces = 0;
						// Leading characters up to ' ' inclusive (control characters too) are
						// split off the word and stored with the prefix.
						for( ; xPositionOfAppendedSpaces < word.length() ; xPositionOfAppendedSpaces++) {
							if (word.charAt(xPositionOfAppendedSpaces) > ' ')
								break;
						}
						
						FontContext newFontContext = numberOfSpacesToPreFix > 0 ? lastLine.getFontContext() : fontContext;
						
						char [] ch = new char[numberOfSpacesToPreFix];
						Arrays.fill(ch, ' ');
						String prefix = new String(ch);
						
						final TextChunk tc = new TextChunk(prefix+word.substring(0,xPositionOfAppendedSpaces), newFontContext);
						lnf.setWordWrapDiff(tc);

						word = word.substring(xPositionOfAppendedSpaces);

						numberOfSpacesToAddToPumpingWords += xPositionOfAppendedSpaces;
						textPos += xPositionOfAppendedSpaces;
						// The word breaker, textPos and the pumping-space count all move by the
						// same amount so they keep pointing at the same place in the text.
						wordBreaker.last += xPositionOfAppendedSpaces;
					}
					
				}
				
			}
		}
		
		// The rest of the current line's text in single-chunk mode; the substring end must stay
		// within aString.
		if (onlyOneFontContext){
			currentLine.addTextChunkAllAtOnce(aString.substring(textPos, textPos + currentLine.numberOfCharsInLineBeforeBreak));
		}
		if (numberOfLineBreaksInARow>=1){
			if (unfinishedLine!=null && unfinishedLine.getChunks().size()==0)
				unfinishedLine=null;
			
			LineBreakChunk newPC = addParagraphChunk();
			currentLine= getLine();
			
			// If no line has been collected yet, the paragraph chunk is flagged as the first line
			// and as a line break.
			if(this.getLines().size() == 0){
				newPC.setLineBreak(true);
				newPC.setFirstLine(true);
			}
			if (lineLayoutAllOKJustStop)
				return;
		}
		while (numberOfLineBreaksInARow>1){
			LineBreakChunk newPC = addParagraphChunk();
			currentLine = getLine();
			currentLine.complete();
			
			if (lineLayoutAllOKJustStop)
				return;
			newPC.setLineBreak(true);
			
			numberOfLineBreaksInARow--;	
			
			indent(currentLine);
		}

		// A line that complete() already closed is not kept as unfinished, so the next run starts
		// a new line.
		unfinishedLine = currentLine.isComplete() ? null : currentLine;
		
	}
	
	/**
	 * Each list level adds one standard indent, then one more of bullet width, so text lines up
	 * under the text after the bullet.
	 */
	private void indent(LineOfFormattedChunks line) {
		if (currentLevel>0){
			for (int i=0;i<currentLevel;i++){
				line.addGenericChunk(IndentChunk.INDENT);
			}
			line.addGenericChunk(new IndentChunk(this.bulletSymbolWidth));
		}
	}
	
	/**
	 * One-liner mode: all text, images, bullets and paragraphs are merged into the first text
	 * chunk of one line with width 0, with no wrapping.
	 */
	public void processIntoOneChunk(String textRun){
		unfinishedLine=getLine();
		ArrayList chunks=unfinishedLine.getChunks();
		if (chunks.isEmpty()){
			unfinishedLine.setFontContext(fontContext);
			unfinishedLine.addTextChunk(textRun, 0);
		}else if(chunks.get(0) instanceof LineBreakChunk){
			// A line that starts with a break chunk is replaced, not appended to, and it uses the
			// full maxWidth.
			unfinishedLine=new LineOfFormattedChunks(getMaxWidth(),paragraphProperties,null);
			unfinishedLine.setFontContext(fontContext);
			unfinishedLine.addTextChunk(textRun, 0);
			unfinishedLine.setAlignment(currentAlignment);
		}else if(chunks.get(0) instanceof TextChunk){
			((TextChunk)chunks.get(0)).appendTextIgnoreFont(textRun);
		}
	}
	
	
	public final ImageChunk addImageChunk(Image anImage,int width,int height,int alignment) throws LineLayoutPageFullException {
		
		if (onlyOneLiner){
			this.processIntoOneChunk(" <img> ");
			return new ImageChunk(anImage,width,height);
		}
		
		
		
		
		// A width or height of -1 means the image's own size is used.
		if(width==-1)
			width=anImage.getWidth(null);
		if(height==-1)
			height=anImage.getHeight(null);
		
		//For bring image together with text.
		if(unfinishedLine != null && (unfinishedLine.getChunks().size() > 1
				|| (unfinishedLine.getChunks().size() == 1 && !(unfinishedLine.getChunks().get(0) instanceof LineBreakChunk)))){
			this.finishOffLine();
		}
		ImageChunk newIC = getLine().addImageChunk(anImage,width,height);
		unfinishedLine.setAlignment(alignment);
		this.finishOffLine();
		return newIC;
	}

	public final LineBreakChunk addParagraphChunk() throws LineLayoutPageFullException {
		if (onlyOneLiner){
			this.processIntoOneChunk(" ");
			return new LineBreakChunk(paragraphProperties);
		}
		
		
		finishOffLine();
		
		final LineOfFormattedChunks line = getLine();
		return line.addParagraphChunk();
	}
	

/**
 * When a processor stops the layout in the middle of a line, the first text chunk is fitted onto
 * lastLine with the wrap spaces put back in front, unless lastLine ended with a forced break or is
 * justified.
 */
private final void processLineAndPumpIfNeeded(LineOfFormattedChunks aLine) throws LineLayoutPageFullException {
	
		this.processLine(aLine);
		if (lineLayoutAllOKJustStop){//break the line down into parts and pump out appropriately
			if (lastLine==null || lastLine.getEndsWithLineBreak()/*normal complete*/ || lastLine.isJustified()){
				return;
			}

			for (int i=0;i<aLine.getChunks().size();i++){
				Chunk ch=(Chunk)aLine.getChunks().get(i);
				if (ch instanceof TextChunk){
					String str = ((TextChunk)ch).getText();
					
					char [] spaces = new char[numberOfSpacesToAddToPumpingWords + lastLine.getSpacesRemovedFromRight()];
					Arrays.fill(spaces, ' ');
					
					String spaceAndWord = new String(spaces) + str;
					lastLine.fits(spaceAndWord,((TextChunk)ch).getFontContext());
					
					fontContext=((TextChunk)ch).getFontContext();
					this.breakWordToFitLine(spaceAndWord, lastLine,false);
					
					break;
				}
			}
			
				
			
		}
	}
	private boolean alreadyBrokeOnce=false;
	
	int numberOfSpacesToAddToPumpingWords;
	
/** Puts as many characters of a word that does not fit in the line as possible on the line
 * and returns the rest.
 * @param word word we are trying to fit 
 * @return broken up word 
 * @throws LineLayoutPageFullException*/

private final String breakWordToFitLine(String word, LineOfFormattedChunks line,boolean addWordTwo) throws LineLayoutPageFullException {
	if (word.length()==0)
		return word;
	
	
	// The line left this many characters as the part that fits when it measured the word with
	// fits().
	int numberOfCharactersInFirstWord=line.numberOfCharsInWordBeforeBreak;
	
	//on an empty line without a break position put at least the first character
	if (line.isEmpty() && numberOfCharactersInFirstWord==0){
		char firstChar;
		if (this.word!=null)
			firstChar=this.word.charAt(0);
		else
			firstChar=word.charAt(0);

		line.stringWidthOfWordBeforeBreak=fontContext.getFontLayout().charWidth(firstChar);
		numberOfCharactersInFirstWord=1;

	}
	
	if (numberOfCharactersInFirstWord>word.length()){
		return word;
	}
	// When the whole word fits, later pumping is skipped and the caller gets the empty rest back.
	if (numberOfCharactersInFirstWord==word.length()){
		alreadyBrokeOnce=true;
	}
	
	// Negative counts are treated as zero to guard substring.
	String firstBroken = word.substring(0, numberOfCharactersInFirstWord>=0?numberOfCharactersInFirstWord:0);
	
	if (firstBroken.length()>0){
		line.setFontContext(fontContext);
		line.addTextChunk(firstBroken,line.stringWidthOfWordBeforeBreak);
	}
	String wordTwo=word.substring(numberOfCharactersInFirstWord);

	if (alreadyBrokeOnce){
		return wordTwo;
	}
	
	/**advance wordBreaker past the characters placed on the line */
	wordBreaker.last += numberOfCharactersInFirstWord;
	line.setLastCharAWhiteSpace(true);
	
	//only pass the line to the processors when asked to
	if (addWordTwo){
		processLine(line);
		if (lineLayoutAllOKJustStop){//break the line down into parts and pump out appropriately
			// This branch is empty on purpose: no pumping is needed, and the line is only
			// completed below.
			if (lastLine==null || lastLine.getEndsWithLineBreak()/*normal complete*/ || alreadyBrokeOnce/*pumping already done*/){
				
			}
			else{
				alreadyBrokeOnce=true;
				
				ArrayList chunks = line.getChunks();
				for (int i=0,size=chunks.size();i<size;i++){
					Chunk ch=(Chunk)chunks.get(i);
					if (ch instanceof TextChunk){
						String str = ((TextChunk)ch).getText();
						
						char [] spaces = new char[numberOfSpacesToAddToPumpingWords + lastLine.getSpacesRemovedFromRight()];
						Arrays.fill(spaces, ' ');
						
						String spaceAndWord = new String(spaces) + str;
						lastLine.fits(spaceAndWord,((TextChunk)ch).getFontContext());
						
						fontContext=((TextChunk)ch).getFontContext();
						breakWordToFitLine(spaceAndWord, lastLine,false);
						
						break;
					}
				}
			}
			alreadyBrokeOnce=false;
			completeLastLine(lastLine);
			// null tells the caller the page is full and no text remains to place.
			return null;
		}
	}
	
	line = completeLine(line);
	
	return wordTwo;
}


public boolean isOneMoreWord(){
	return oneMoreWord;
}
private int currentLevel = 0;
public void setCurrentBulletListLevel(int level){
	currentLevel=level;
	
}

private int bulletSymbolWidth = 360;
private EvaluatedParagraphProperties paragraphProperties;
public boolean addBulletChunk(int symbol, int font, int level) throws LineLayoutPageFullException {
	if(onlyOneLiner){
		this.processIntoOneChunk(" ");
		return true;
	}
	if(!listStartedButNoBulletOrTextYet()){
		this.finishOffLine();
	}
	
	LineOfFormattedChunks currentLine = getLine();
	// With level 0 the bullet gets only a fixed 45-twip indent; deeper levels get one standard
	// indent for each level instead.
	for(int i = 0; i < level; i++){
		currentLine.addGenericChunk(IndentChunk.INDENT);
	}
	//Indent the bullet
	if (level == 0){
		currentLine.addGenericChunk(new IndentChunk(45));
	}

	BulletChunk chunk = new BulletChunk(symbol, font, level, fontContext);
	return currentLine.addGenericChunk(chunk);
}
/** Use this method before adding a list.
 * In the case that the list was created in the line at hand and
 * bullet or text is not added yet, this returns true, so the list can be added. */
boolean listStartedButNoBulletOrTextYet(){
	boolean isLastListStart = false;
	if(this.unfinishedLine != null){
		Iterator iter = unfinishedLine.getChunks().iterator();

		Chunk cnk;
		while(iter.hasNext()){
			cnk = (Chunk)iter.next();
			// type 3 is a bullet, 1 a text and 4 a list chunk
			if((cnk.getChunkType() != 3 && cnk.getChunkType() != 1)
					|| (cnk.getChunkType() == 1
						&&((TextChunk)cnk).getText().trim().length() == 0)){
				if (cnk.getChunkType() == 4 &&
						((ListChunk)cnk).isBeginningTag())
					isLastListStart = true;
			} else {
				isLastListStart = false;
			}
		}
	}
	return isLastListStart;
}

/** adds a list chunk to the last line when a list ends, otherwise to the current line
 * @param listType type of the list
 * @param currentLevel level of the list
 * @param begLst true if the list begins
 * @return success */
public boolean addListChunk(int listType, int currentLevel, boolean begLst)
		throws LineLayoutPageFullException {
	if(onlyOneLiner){
		return true;
	}
	
	// The list level is stored before the field-shadowing parameter changes below; those
	// increments only touch the local copy.
	this.currentLevel = currentLevel;
	
	/* If last line is start of a list and bullet was not added yet
	 * or a new list start is added and the last was no start, finishOffLine
	 */
	if((!this.listStartedButNoBulletOrTextYet() && begLst)
			||(isBulletOrTextInLine(unfinishedLine) && !begLst)){
			this.finishOffLine();
	} 
	
	ListChunk chunk = new ListChunk(listType, begLst, currentLevel);
	
	if(begLst){
		currentLevel++;
	} else {
		currentLevel--;
	}
		
	LineOfFormattedChunks currentLine;
	// A list end is attached to the line before it, so the closing tag does not open a new empty
	// line.
	if(lastLine == null || begLst){
		if(lastLine !=null){
			lastLine.setEndsWithLineBreak(true);
		}
		currentLine = getLine();
	} else {
		currentLine = lastLine;
	}
	
	// If forcing the chunk onto the chosen line fails, it is tried once on the current unfinished
	// line.
	boolean success = currentLine.forceAddGenericChunk(chunk);
	if(!success){
		currentLine = getLine();
		success = currentLine.forceAddGenericChunk(chunk);
	}
	
	if(isBulletOrTextInLine(currentLine)){
		currentLine.setEndsWithLineBreak(true);
	}
	
	//forceAddGenericChunk: returns if successfull
	return success;
}
private boolean isBulletOrTextInLine(LineOfFormattedChunks line){
	Iterator iter;
	Chunk cnk;
	if(line != null){
		iter = line.getChunks().iterator();
		while(iter.hasNext()){
			cnk = (Chunk)iter.next();
			// type 3 is a bullet, 1 a text chunk
			if(!(cnk.getChunkType() == 3||cnk.getChunkType() == 1)
				|| (cnk.getChunkType() == 1
					&&((TextChunk)cnk).getText().trim().length() == 0)){
				//Nothing
			} else {
				return true;
			}
		}
	}
	return false;
	
}

	public final void setTabIndent(int tabIndent){
		this.tabIndent = tabIndent;
	}

	public void setParagraphProperties(EvaluatedParagraphProperties evaluatedParagraphProperties) {
		paragraphProperties=evaluatedParagraphProperties;
	}

	private void setMaxWidth(int maxWidth) {
		this.maxWidth=maxWidth;
		
	}
	private int getMaxWidth(){
		return maxWidth;
	}
	private int getAllowedLineWidth() {
		if (paragraphProperties!=null){
			int allowedWidth=maxWidth-paragraphProperties.getLeftIndent()-paragraphProperties.getRightIndent();
			// The first-line indent is only taken off for the first line of a paragraph: no line
			// yet, or the last one ended with a forced break and no line is open.
			if (lastLine==null || (lastLine.getEndsWithLineBreak() && unfinishedLine==null))
				allowedWidth-=paragraphProperties.getFirstLineIndent();
			
			// The result is kept between 0 and maxWidth, even with negative indents.
			if (allowedWidth<0)
				allowedWidth=0;
			else if (allowedWidth>maxWidth)
				allowedWidth=maxWidth;
			return allowedWidth;
		}
		return maxWidth;
	}
}
