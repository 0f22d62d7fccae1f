/*
 * Lays out text, tabs, images, rules and list level markers into LineLayout rows of a fixed width
 * and hands each finished row to every LayoutItem in elements. Callers set font, alignment, indent
 * and frame, then call writeText, addImage, addBreak, addRule or addLevelMarker, and finally
 * flush. writeText tokenizes its input into currentLine and wraps through breakText and
 * newLineAfter when a token does not fit. Once a LayoutItem refuses a row, overflow is set and the
 * writing paths return early. In raw mode text is appended without wrapping or layout.
 */
package com.inet.report.layout;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class TextLayoutWriter {

	/**
	 * currentLine is the row being filled, created lazily; previousLine is the last closed row,
	 * used to pull text back after an overflow and to decide the first-line indent.
	 */
	private LineLayout currentLine, previousLine;

	private FontKey font;

	private LayoutItem[] elements;

	/**
	 * A tab advances to the next multiple of this pitch: with 2000 already used the stop width is
	 * 1075 - 2000 % 1075 = 150.
	 */
	private int tabWidth = 1075;

	/**
	 * pendingBreak lets hidden text wrap unmasked; needsBreak is set when a target marks a row
	 * overflowed, and sends the next token back to previousLine.
	 */
	private boolean pendingBreak = false, hidden = false, raw = false,
			needsBreak;

	/**
	 * pendingLength counts whitespace skipped at a wrap and is added to the spaces prefixed when
	 * text moves back to previousLine; mode is the alignment given to new rows.
	 */
	int pendingLength, mode = 1;

	/**
	 * Set when addLine returns false; within this class only reset clears it.
	 */
	public boolean overflow = false;

	private final LineTokenizer tokenizer = new LineTokenizer();

	private String currentToken;

	private FontProperties frame;

	/**
	 * Guards the recursive breakText call that moves text onto previousLine, so that move happens
	 * once per overflow.
	 */
	private boolean stopped = false;

	private int indentTwips = 360;

	private int indentLevel = 0;

	private int lineWidth;

	public void enableRaw() {
		raw = true;
	}

	/**
	 * When true, writeText records consumed slices of the input on each row via addSourceText.
	 */
	private boolean keepInput = false;

	public void setKeepInput(boolean keepInput) {
		this.keepInput = keepInput;
	}

	public TextLayoutWriter(int width, LayoutItem[] elements) {
		setWidth(width);
		this.elements = elements;

	}

	/**
	 * Mode, frame, tabWidth, indentTwips and the tokenizer keep their earlier state.
	 */
	public void reset(int width, LayoutItem[] elements) {
		setWidth(width);
		this.elements = elements;
		font = null;

		currentLine = null;
		previousLine = null;
		pendingLength = 0;
		overflow = false;
		hidden = false;
		raw = false;
		keepInput = false;
		pendingBreak = false;
		needsBreak = false;
		currentToken = null;
		stopped = false;
		indentLevel = 0;

	}

	public final void flush() throws LayoutException {
		finishLine(false);
	}

	/**
	 * force true skips a row with no elements; after an overflow the row stays current and
	 * needsBreak stays set.
	 */
	private final void finishLine(boolean force) throws LayoutException {
		if (currentLine != null && (!force || !currentLine.isEmpty())) {

			currentLine.setComplete(true);
			layoutOverflow(currentLine);

			if (overflow) {
				return;
			}

			storePrevious(currentLine);
			currentLine = null;

			needsBreak = false;
		}
	}

	public final void setFont(FontKey font) {
		this.font = font;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setAlignment(int mode) {
		this.mode = mode;
		if (currentLine != null) {
			currentLine.setAlignment(mode);
		}
	}

	public final void setHidden(boolean hide) {
		this.hidden = hide;
	}

	public final void setPendingBreak(boolean yes) {
		pendingBreak = yes;
	}

	private final void storePrevious(LineLayout line) throws LayoutException {
		if (line == null) {
			return;
		}

		if (!raw) {
			line.finishLayout();
		}

		this.previousLine = line;
	}

	/**
	 * previousLine is set before getContentWidth runs, so the new row is measured without the
	 * first-line indent; the caller must store the result as currentLine.
	 */
	private final LineLayout newLineAfter(LineLayout line)
			throws LayoutException {

		if (!raw) {
			line.finishLayout();
		}

		this.previousLine = line;
		LineLayout result = new LineLayout(getContentWidth(), frame, font);

		result.setAlignment(mode);
		return result;
	}

	/**
	 * The first refusal sets overflow and stops without recording previousLine; a target that
	 * accepts but marks itself overflowed sets needsBreak.
	 */
	public final void layoutLine(LineLayout line) throws LayoutException {

		boolean hasOverflow = false;
		for (int idx = 0; idx < elements.length; idx++) {

			elements[idx].overflowed = false;
			if (!elements[idx].addLine(line)) {
				overflow = true;
				return;
			}
			hasOverflow = hasOverflow || elements[idx].overflowed;

		}
		if (hasOverflow) {
			needsBreak = true;
		}
		previousLine = line;
	}

	/**
	 * writeText uses the size of this list to decide whether a blank-line break is centered.
	 */
	public final ArrayList getImages() {
		for (int idx = 0; idx < elements.length; idx++) {
			if (elements[idx] instanceof com.inet.report.BufferedLayoutElements) {
				return ((com.inet.report.BufferedLayoutElements) elements[idx])
						.getElements();
			}
		}
		return new ArrayList();
	}

	public final String getText() {
		return tokenizer.remainder();
	}

	public final void writeText(String text) throws LayoutException {
		// Whitespace-only text is dropped while the current row counts as blank.
		if (isBlankLine() && text.trim().length() == 0) {
			return;
		}

		int breaks = 0;
		if (text.indexOf('\t') != -1 || mode == 4) {
			keepInput = false;
		}
		if (raw) {
			appendRaw(text);
			return;
		}
		LineLayout line = currentOrNewLine();

		// The indent is not repeated when the row already holds a kind 3 or kind 5 element.
		if (indentLevel > 0) {
			boolean bullet = false;
			if (currentLine != null && currentLine.getElements() != null) {
				ArrayList elements = currentLine.getElements();
				for (Iterator iter = elements.iterator(); iter.hasNext();) {
					LayoutElement element = (LayoutElement) iter.next();
					if (element.getKind() == 3
							|| element.getKind() == 5) {
						bullet = true;
						break;
					}

				}
			}
			if (!bullet) {
				applyIndent(line);
			}
		}

		int consumed = 0;

		if (line.getSource() == null) {
			line.setFont(font);
		}

		tokenizer.setText(text);

		currentToken = tokenizer.nextToken();

		int lastIndex = -1;
		while (currentToken != null && currentToken.length() != 0) {

			// Identity comparison, so only the interned newline literal matches. A newline on an
			// empty row only increments breaks; on a filled row it ends that row via flush.
			if ("\n" == currentToken) {
				if (line.charCount == 0) {
					breaks++;
				}
				currentToken = tokenizer.nextToken();
				if (keepInput) {
					String token0 = text.substring(consumed, consumed
							+ line.charCount);
					if (token0.length() > 0) {
						line.addSourceText(token0);
					}
					consumed = tokenizer.lineStart;
				}
				if (breaks == 0) {
					flush();
					line = currentOrNewLine();
					continue;
				}
			} else {
				// Queued newlines are emitted before the next token: the first as a break, single
				// and centered when no images are buffered, each further one as a single break
				// followed by the list indent.
				if (breaks >= 1) {
					if (currentLine != null
							&& currentLine.getElements().size() == 0) {
						currentLine = null;
					}

					LineBreakElement lineBreak = addBreak();
					line = currentOrNewLine();
					if (getImages().size() == 0) {
						lineBreak.setSingleBreak(true);
						lineBreak.setCentered(true);
					}
					if (overflow) {
						return;
					}

				}
				while (breaks > 1) {

					LineBreakElement lineBreak = addBreak();
					line = currentOrNewLine();
					if (overflow) {
						return;
					}
					lineBreak.setSingleBreak(true);
					breaks--;
					applyIndent(line);

				}

				breaks = 0;

				if (currentToken.equals("\t")) {
					currentToken = tokenizer.nextToken();

					int width = line.getUsedWidth();
					line.setFont(font);
					line.addTab(new TabStop(tabWidth - width % tabWidth, true));

					continue;
				}
				// The token is prefixed with spaces for pendingLength plus the previous row's
				// trimmed count, appended to previousLine and broken there; the call then ends
				// with currentLine cleared.
				if (needsBreak) {
					char[] trailingSpaces = new char[pendingLength
							+ previousLine.getTrimmedCount()];
					Arrays.fill(trailingSpaces, ' ');
					needsBreak = false;
					String prefix = new String(trailingSpaces);
					String text0 = prefix + currentToken;
					previousLine.addText(text0, this.font);
					currentToken = breakText(text0, previousLine, false);
					currentLine = null;
					return;
				}
				int width = -1;

				// addText gives the width when the token fits and a negative value otherwise; with
				// keepInput only the width is recorded because source text comes from the input
				// slices.
				if ((width = line.addText(currentToken, font)) >= 0) {

					line.setFont(font);
					if (!keepInput) {
						line.appendText(currentToken, width);
					} else {
						line.addWidth(width);
					}
					currentToken = tokenizer.nextToken();
					continue;

				}

				// Hidden text that does not fit is masked with '#' of the same length unless
				// pendingBreak is set; setting currentToken to null then ends the loop.
				if (hidden) {
					if (pendingBreak) {

						if (keepInput) {
							String token0 = text.substring(consumed,
									consumed + line.charCount);
							consumed = consumed + line.charCount;

							if (token0.length() > 0) {
								line.addSourceText(token0);
							}
						}

						breakText(currentToken, line, true);

						if (overflow) {
							return;
						}

						line = newLineAfter(line);
						currentLine = line;
						currentToken = null;
						continue;
					}

					char[] characters = new char[currentToken.length()];
					Arrays.fill(characters, '#');
					String token0 = new String(characters);

					line.setMaskedText(token0);
					breakText(token0, line, true);

					if (overflow) {
						return;
					}

					line = newLineAfter(line);
					currentLine = line;

					currentToken = null;
					continue;
				}


				// Mid-word break, taken when the row is empty, or has no word break and the token
				// does not start with a space. The remainder continues on a new row opening with a
				// marked single break holding as many spaces as previousLine trimmed.
				if ((line.charCount == 0 && line.isEmpty())
						|| (!line.hasWordBreak() && !currentToken.startsWith(" "))) {

					if (keepInput) {
						String token0 = text.substring(consumed,
								consumed + line.charCount);
						// delta is at least 1, so consumed advances even when nothing was placed.
						int delta = line.charCount + (line.breakIndex);
						if (delta == 0) {
							delta = 1;
						}
						consumed = consumed + delta;
						if (token0.length() > 0) {
							line.addSourceText(token0);
						}
					}
					currentToken = breakText(currentToken, line, true);

					if (overflow) {
						return;
					}
					line = newLineAfter(line);
					currentLine = line;

					int indentation = 0;

					if (previousLine != null) {
						indentation = previousLine.getTrimmedCount();
					}
					FontKey font2 = indentation > 0 ? previousLine
							.getSource() : this.font;

					StringBuffer buffer = new StringBuffer();
					while (indentation > 0) {
						buffer.append(" ");
						indentation--;
					}
					LineBreakElement lineBreak = line.addLineBreak();
					lineBreak.setSingleBreak(true);
					lineBreak.setMarked(true);
					lineBreak.loadFrom(new TextChunk(buffer.toString(),
							font2));

					applyIndent(line);

				} else {

					// Word-boundary wrap: the filled row is laid out and closed, whitespace tokens
					// are skipped into pendingLength, and the next token's leading characters up
					// to ' ' go into the new row's marked break with s spaces.
					if (keepInput) {
						String token0 = text.substring(consumed,
								consumed + line.charCount);
						consumed = consumed + line.charCount;
						if (token0.length() > 0) {
							line.addSourceText(token0);
						}

						// With only whitespace left, the row is marked last and overflow is set so
						// the caller stops.
						String text2 = text.substring(consumed);
						if (text2.trim().length() == 0) {
							line.markLast();
							layoutOverflow(line);
							overflow = true;
							return;

						}

					}
					layoutOverflow(line);
					if (overflow) {
						return;
					}
					line = newLineAfter(line);
					currentLine = line;


					int s = 0;
					if (previousLine != null) {
						s = previousLine.getTrimmedCount();
					}
					LineBreakElement lineBreak = line.addLineBreak();
					lineBreak.setSingleBreak(true);
					lineBreak.setMarked(true);

					applyIndent(line);

					pendingLength = 0;

					while (currentToken.trim().length() == 0
							&& currentToken.length() > 0) {
						int l = currentToken.length();
						tokenizer.lineStart += l;
						s += l;
						consumed += l;
						currentToken = tokenizer.nextToken();
						pendingLength += l;
						// Input ending while skipping whitespace leaves an empty token, which ends
						// the outer loop.
						if (currentToken == null) {
							currentToken = "";
							break;
						}
					}
					int k = 0;

					int j = currentToken.length();

					// k counts leading characters with code at most ' ', including control
					// characters.
					while (k < j) {
						if (currentToken.charAt(k) > ' ') {
							break;
						}
						k++;
					}

					FontKey font2 = s > 0 ? previousLine.getSource()
							: this.font;

					char[] spaces = new char[s];
					Arrays.fill(spaces, ' ');

					String prefix = new String(spaces);
					int w = 0;

					lineBreak.loadFrom(new TextChunk(prefix
							+ currentToken.substring(0, k), font2));

					currentToken = currentToken.substring(k);
					pendingLength += k;
					consumed += k;
					tokenizer.lineStart += k;

				}
			}

		}

		// consumed plus the row's charCount must stay within text for substring.
		if (keepInput) {
			String s = text.substring(consumed, consumed + line.charCount);
			line.addSourceText(s);
		}
		if (breaks >= 1) {
			if (currentLine != null
					&& currentLine.getElements().size() == 0) {
				currentLine = null;
			}

			LineBreakElement lineBreak = addBreak();
			line = currentOrNewLine();
			if (getImages().size() == 0) {
				lineBreak.setSingleBreak(true);
				lineBreak.setCentered(true);
			}
			if (overflow) {
				return;
			}

		}
		while (breaks > 1) {
			LineBreakElement lineBreak = addBreak();
			line = currentOrNewLine();
			line.finishLayout();
			if (overflow) {
				return;
			}
			lineBreak.setSingleBreak(true);
			breaks--;
			applyIndent(line);

		}
		// A blank row is not kept, so the next write starts a fresh one.
		currentLine = line.isBlank() ? null : line;
	}

	/**
	 * With indentLevel 2 this adds two default tabs, then one of indentTwips (360).
	 */
	private void applyIndent(LineLayout line) {
		if (indentLevel > 0) {
			int i = 0;
			while (i < indentLevel) {
				line.addTab(TabStop.DEFAULT);
				i++;
			}
			line.addTab(new TabStop(indentTwips));
		}
	}

	/**
	 * An empty row takes text as its first chunk; a row starting with a break is replaced by a new
	 * row of full width, without frame indents; otherwise text joins the first chunk.
	 */
	public void appendRaw(String text) {
		currentLine = currentOrNewLine();
		ArrayList list = currentLine.getElements();
		if (list.isEmpty()) {
			currentLine.setFont(font);
			currentLine.appendText(text, 0);
		} else if (list.get(0) instanceof LineBreakElement) {
			currentLine = new LineLayout(getWidth(), frame, null);
			currentLine.setFont(font);
			currentLine.appendText(text, 0);
			currentLine.setAlignment(mode);
		} else
			if (list.get(0) instanceof TextChunk) {
				((TextChunk) list.get(0)).appendText(text);

			}
	}

	/**
	 * -1 for width or height takes the image's own size. The image gets a row of its own: the
	 * current row is flushed first unless it holds only a break, and the image row is flushed
	 * right after.
	 */
	public final ImageBox addImage(Image image, int width, int height,
			int alignment) throws LayoutException {
		if (raw) {
			appendRaw(" <img> ");
			return new ImageBox(image, width, height);
		}
		if (width == -1) {
			width = image.getWidth(null);
		}

		if (height == -1) {
			height = image.getHeight(null);
		}

		if (currentLine != null
				&& (currentLine.getElements().size() > 1 || !(currentLine
						.getElements().get(0) instanceof LineBreakElement))) {
			flush();
		}
		ImageBox box = currentOrNewLine().addImage(image, width, height);
		currentLine.setAlignment(alignment);
		flush();
		return box;
	}

	/**
	 * In raw mode only a space is appended, and the returned element belongs to no row.
	 */
	public final LineBreakElement addBreak() throws LayoutException {
		if (raw) {
			appendRaw(" ");
			return new LineBreakElement(frame);
		}
		flush();
		return currentOrNewLine().addLineBreak();
	}

	/**
	 * After a refusal, the first text chunk is prefixed with spaces, moved onto previousLine,
	 * whose style becomes font, and broken there; locked or split rows are left alone.
	 */
	private final void layoutOverflow(LineLayout line) throws LayoutException {

		layoutLine(line);
		if (overflow && previousLine != null && !previousLine.isLocked()
				&& !previousLine.isSplit()) {
			ArrayList elements = null;

			for (int i = 0; i < line.getElements().size(); i++) {
				LayoutElement element = (LayoutElement) line.getElements().get(
						i);
				if (element instanceof TextChunk) {
					String text = ((TextChunk) element).getText();
					char[] trailingSpaces = new char[pendingLength
							+ previousLine.getTrimmedCount()];

					Arrays.fill(trailingSpaces, ' ');
					String prefix = new String(trailingSpaces);

					text = prefix + text;
					previousLine.addText(text, ((TextChunk) element).getStyle());
					font = ((TextChunk) element).getStyle();
					breakText(text, previousLine, false);

					return;
				}
			}

		}
	}

	/**
	 * Places the first breakIndex characters on line and returns the rest: 'abcdef' with
	 * breakIndex 4 appends 'abcd' and returns 'ef'. An empty row with breakIndex 0 takes one
	 * character so progress is made. On a refusal, text moves back once to previousLine and null
	 * is returned.
	 */
	private final String breakText(String textString, LineLayout line,
			boolean checkLayout) throws LayoutException {

		if (textString.length() == 0) {
			return textString;
		}
		int charIndex = line.breakIndex;
		if (line.isEmpty() && charIndex == 0) {
			charIndex = 1;
			char c;
			if (currentToken != null) {
				c = this.currentToken.charAt(0);
			} else {
				c = textString.charAt(0);
			}
			line.breakWidth = this.font.getMetrics().charWidth(c);

		}

		// A break point past the end places nothing.
		if (charIndex > textString.length()) {
			return textString;
		}
		if (charIndex == textString.length()) {
			stopped = true;
		}
		String word = textString.substring(0, charIndex >= 0 ? charIndex : 0);
		if (word.length() > 0) {
			line.setFont(font);
			line.appendText(word, line.breakWidth);
		}

		if (stopped) {
			stopped = false;
			return textString.substring(charIndex);
		}

		tokenizer.lineStart += charIndex;

		line.setWrapped(true);

		if (checkLayout) {

			layoutLine(line);

			if (overflow) {
				if (previousLine != null && !previousLine.isLocked() && !stopped) {
					stopped = true;
					ArrayList elements = null;

					elements = line.getElements();
					int j = elements.size();
					for (int i = 0; i < j; i++) {
						LayoutElement element = (LayoutElement) elements
								.get(i);
						if (element instanceof TextChunk) {
							String text = ((TextChunk) element).getText();
							char[] trailingSpaces = new char[pendingLength
									+ previousLine.getTrimmedCount()];
							Arrays.fill(trailingSpaces, ' ');
							String prefix = new String(trailingSpaces);

							text = prefix + text;
							previousLine.addText(text, ((TextChunk) element)
									.getStyle());
							font = ((TextChunk) element).getStyle();
							breakText(text, previousLine, false);
							break;
						}
					}
				}
				stopped = false;
				storePrevious(previousLine);

				return null;
			}
		}

		// The row it returns is discarded; the call closes line and sets previousLine.
		newLineAfter(line);
		return textString.substring(charIndex);
	}

	public boolean hasOverflow() {
		return needsBreak;
	}

	public void setIndent(int indent) {
		this.indentLevel = indent;

	}

	/**
	 * Flushes unless blank, then adds align default tabs, or one tab of 45 when align is 0, before
	 * the bullet.
	 */
	public boolean addRule(int type, int posType, int align)
			throws LayoutException {
		if (raw) {
			appendRaw(" ");
			return true;
		}
		if (!isBlankLine()) {
			flush();
		}

		currentOrNewLine();
		int i = 0;
		while (i < align) {
			currentLine.addTab(TabStop.DEFAULT);
			i++;

		}
		if (align == 0) {
			currentLine.addTab(new TabStop(45));
		}
		BulletChunk chunk = new BulletChunk(type, posType, align, font);
		return currentLine.addBullet(chunk);

	}

	/**
	 * The last decisive element sets the result: a starting level marker gives true, a kind 3
	 * element or non-blank text gives false. Whitespace chunks, end markers and other kinds change
	 * nothing; a missing row gives false.
	 */
	boolean isBlankLine() {
		boolean result = false;
		if (currentLine != null) {
			ArrayList elements = currentLine.getElements();
			for (Iterator iter = elements.iterator(); iter.hasNext();) {
				LayoutElement element = (LayoutElement) iter.next();
				// kind 1 is a text chunk, kind 4 a level marker
				if (element.getKind() == 3
						|| element.getKind() == 1) {
					if (element.getKind() == 1
							&& ((TextChunk) element).getText().trim().length() == 0) {
						continue;
					}
					result = false;
				} else if (element.getKind() == 4) {
					if (((LevelMarker) element).isStart()) {
						result = true;
					}
					continue;
				} 

			}
		}
		return result;
	}

	/**
	 * Flushes when a start marker meets a non-blank row or an end marker meets content. The marker
	 * goes onto previousLine when there is one, falling back to the current row, which is then
	 * marked complete.
	 */
	public boolean addLevelMarker(int type, int level, boolean start)
			throws LayoutException {
		if (raw) {
			return true;
		}
		this.indentLevel = level;
		if ((!isBlankLine() && start) || (hasContent() && !start)) {
			flush();
		}
		LevelMarker marker = new LevelMarker(type, start, level);
		if (start) {
			level++;
		} else {
			level--;
		}
		LineLayout l = null;
		if (previousLine != null) {
			l = previousLine;
		} else {
			l = currentOrNewLine();
		}
		boolean ok = l.addLevelMarker(marker);

		if (!ok) {
			l = currentOrNewLine();
			ok = l.addLevelMarker(marker);
		}
		l.setComplete(true);
		return ok;
	}

	/**
	 * True once a kind 3 element or a text chunk with non-whitespace text is found.
	 */
	private boolean hasContent() {
		if (currentLine != null) {
			ArrayList elements = currentLine.getElements();
			for (Iterator iter = elements.iterator(); iter.hasNext();) {
				LayoutElement element = (LayoutElement) iter.next();
				if ((element.getKind() == 3 || element
						.getKind() == 1)

				) {
				} else {
					continue;
				}
				if (element.getKind() == 1) {
					if (((TextChunk) element).getText().trim().length() == 0) {
						continue;
					}

				}
				return true;

			}
		}
		return false;
	}

	public void setFrame(FontProperties props) {
		this.frame = props;
	}

	private void setWidth(int width) {
		this.lineWidth = width;

	}

	private int getWidth() {
		return lineWidth;
	}

	/**
	 * Width 10000 with left 500, right 500 and first 300 gives 8700 for the first row and 9000
	 * later; the result is clamped to 0..lineWidth.
	 */
	private int getContentWidth() {
		if (frame != null) {
			int width = lineWidth;
			width -= frame.getLeftIndent();
			width -= frame.getRightIndent();
			if (previousLine == null) {
				width -= frame.getFirstIndent();
			}

			if (width < 0) {
				width = 0;
			} else if (width > lineWidth) {
				width = lineWidth;
			}
			return width;
		}
		return lineWidth;

	}

	/**
	 * The width depends on whether previousLine is set yet.
	 */
	private final LineLayout currentOrNewLine() {
		if (currentLine != null) {
			return currentLine;
		}
		int width = getContentWidth();

		currentLine = new LineLayout(width, frame, null);
		currentLine.setAlignment(mode);
		currentLine.setFont(font);
		return currentLine;
	}

}
