package com.inet.report.formula.parser;

import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The base class for all tokenizers.
 */
public abstract class LexerBase {

  /**
   * The List with all token found in the parsed text.
   */
  private List<Token> tokens = new ArrayList<Token>();

  /**
   * row is zero-based and lineStart is the index of the current line's first char. tokenize resets
   * neither these nor the token list, so each instance serves one text.
   */
  private int row = 0;

  private int lineStart = 0;

  private String text;

  private final boolean lenient;

  /**
   * @param lenient if <code>true</code> then try to preserve as much information
   * as possible instead of throwing fatal errors. This mode is useful for IDE related processing.
   */
  public LexerBase(boolean lenient) {
    this.lenient = lenient;
  }

  /**
   * Single point to create a non lenient Lexer.
   *
   * @param version the syntax, 1001 or 1002
   * @return the Lexer instance
   */
  public static LexerBase create(int version) {
    return createLexer(version, false);
  }

  /**
   * Single point to create a Lexer.
   * <p>
   * If <code>lenient</code> is <code>true</code> then try to preserve as much information
   * as possible instead of throwing fatal errors. This mode is useful for IDE related processing.
   *
   * @param version the syntax, 1001 or 1002
   * @param lenient if true, it return the lexer lenient
   * @return the Lexer instance
   */
  public static LexerBase createLexer(int version, boolean lenient) {
    switch (version) {
      case 1001:
        return new FormulaLexer2(lenient);
      case 1002:
        return new FormulaLexer(lenient);
      default: {
        throw new IllegalArgumentException("Syntax:" + version); //$NON-NLS-1$
      }
    }
  }

  /**
   * Builds a first-child/next-sibling trie with every char folded by 0x20. After "ELSE",
   * registering "ELSEIF" reuses e-l-s-e and adds the children 'i' and 'f'. The keyword must not be
   * empty. A later keyword ending at the same node overwrites its value.
   */
  protected static void registerKeyword(String keyword, int value, TrieNode root, Hashtable<Integer, String> tokenNames) {
    tokenNames.put(new Integer(value), keyword);
    char[] chs = keyword.toCharArray();
    // the empty root takes the first char of the first keyword
    if (root.ch == '\0') {
      // The empty root takes the first char of the first keyword.
      root.ch = (char)(chs[0] | 0x20);
    }
    // create a simple Trie
    TrieNode last = null;
    TrieNode node = root;
    // Starts true so that a mismatch on the root level links the new node as a sibling; after the
    // first char, new nodes become children.
    boolean sibling = true;
    for (int i = 0; i < chs.length; i++) {
      char ch = (char)(chs[i] | 0x20);
      while (node != null && node.ch != ch) {
        last = node;
        node = node.sibling;
        sibling = true;
      }
      if (node == null) {
        TrieNode newNode = new TrieNode();
        newNode.ch = ch;
        if (sibling) {
          last.sibling = newNode;
        } else {
          last.child = newNode;
        }
        sibling = false;
        node = newNode;
        last = node;
        // Once a node is new, node stays null, so every remaining char appends a fresh child
        // chain.
        node = null;
      } else {
        last = node;
        node = node.child;
        sibling = false;
      }
    }
    // set the last node to the token id
    last.value = value;
  }

  /**
   * Get the types names.
   *
   * @param type the token id
   * @return the token name e.g. ID
   */
  public abstract String getTokenName(int type);

  /**
   * Tokenize the complete text.
   *
   * @param text The text which should be scanned
   * @return The tokens
   * @throws FormulaParserException if one token was not processable
   */
  public abstract List<Token> tokenize(String text) throws FormulaParserException;

  /**
   * Signal a new line and remember the start position.
   *
   * @param pos end position of the current line
   */
  protected final void newLine(int pos) {
    row++;
    lineStart = pos + 1;
  }

  /**
   * @param pos a position in the text
   * @return the column of the position in the current line
   */
  protected int columnOf(int pos) {
    return pos - lineStart;
  }

  /**
   * Add the found token to the list.
   *
   * @param type The type of the Token which was found, 0 if unknown
   * @param start the start index fo the token
   * @param end the end index fo the token
   */
  protected final void addToken(int type, int start, int end) {
    // Type 0 is classified by its first char: a digit or '.' gives 261 (number), e.g. "1e5" or
    // ".5"; anything else gives 301 (identifier), e.g. "x1".
    if (type == 0) { // token not known -> so its an identifier or a number
      char ch = text.charAt(start);
      if ((ch >= '0' && ch <= '9')
          || ch == '.') {
        type = 261;
      } else {
        type = 301;
      }
    }
    int len = end - start;
    // Negative when the token began on an earlier line that a string or comment scan has already
    // counted; it is clamped to 0.
    int column = columnOf(start);
    tokens.add(new Token(type, start, len, text, row, column < 0 ? 0 : column));
  }

  protected final void addFinalToken(int type, int start, int end) {
    if (type == 0) { // token not known -> so its an identifier or a number
      char ch = text.charAt(start);
      if ((ch >= '0' && ch <= '9')
          || ch == '.') {
        type = 261;
      } else {
        type = 301;
      }
    }
    int len = end - start;
    int column = columnOf(start);
    tokens.add(new Token(type, start, len, text, row, column < 0 ? 0 : column));
  }

  protected final void addEofToken() {
    Token token = null;
    if (tokens.size() > 0) {
      Token lt = tokens.get(tokens.size() - 1);
      // EOF sits right after the last token on that token's row; an empty list puts it at 0,0.
      token = new Token(1000, lt.getIndex() + lt.getLength(), 0, text, lt.getRow(), lt.getColumn() + lt.getLength());
    } else {
      token = new Token(1000, 0, 0, text, 0, 0);
    }
    tokens.add(token);
  }

  /**
   * Add a token and remember its content an special text.
   * Cannot be used for and immediately following Token after open strings.
   *
   * @param tokenType the type of the token
   * @param index start
   * @param end end
   * @param content substitute text for the token
   */
  protected final void addTokenWithText(int tokenType, int index, int end, String content) {
    tokens.add(new Token(tokenType, index, end - index, text, row, columnOf(index), content));
  }

  /**
   * Search the String end with resolved escaping.
   *
   * @param chars the character array to scan
   * @param index the current index and start of the string
   * @return the end index after the string
   * @throws FormulaParserException
   */
  protected final int scanString(char[] chars, int index) throws FormulaParserException {
    // A doubled quote escapes itself, so 'it''s' yields the content it's. Newlines inside the
    // string are counted.
    int sp = index;
    char quote = chars[index];

    StringBuilder sb = new StringBuilder();
    for (int i = index + 1; i < chars.length; i++) {
      char ch = chars[i];
      if (quote == ch) {
        // Skips the second quote; the first is still appended below, exactly once.
        if (i + 1 < chars.length && chars[i + 1] == quote) {
          ++i;
        } else {
          // The token spans both quotes, and the content holds the unescaped text. The return
          // value is the index of the closing quote.
          addTokenWithText(263, sp, i + 1, sb.toString());
          return i;
        }
      }
      if (ch == '\n') {
        newLine(i);
      }
      sb.append(ch);
    }
    if (lenient) {
      addTokenWithText(263, sp, chars.length, sb.toString());
      return chars.length;
    } else {
      // As in invalidCharError, the token gives the exception its row and column and is removed
      // again.
      addToken(1, sp, chars.length);
      Token tk = tokens.remove(tokens.size() - 1);
      throw FormulaParserException.create(ErrorCode.OpenString, false, tk);
    }
  }

  /**
   * Search the end of a reference.
   *
   * @param chars the character array to scan
   * @param index the current index and start of the string
   * @return the end index after the string
   * @throws FormulaParserException
   */
  protected final int scanReference(char[] chars, int index) throws FormulaParserException {
    char ch;
    for (int i = index + 1; i < chars.length; i++) {
      ch = chars[i];
      switch (ch) {
        case '}':
          // The content is the trimmed text between the braces, so "{ a.b }" gives "a.b".
          addTokenWithText(300, index, i + 1, new String(chars, index + 1, i - index - 1).trim());
          return i;
        case '\n':
          newLine(i);
          break;
      }
    }
    if (lenient) {
      String content = (new String(chars, index + 1, chars.length - index - 1)).trim();
      addTokenWithText(300, index, chars.length, content);
      return chars.length;
    } else {
      addToken(1, index, chars.length);
      Token tk = tokens.remove(tokens.size() - 1);
      throw FormulaParserException.create(ErrorCode.ReferenceOpen, false, tk);
    }
  }

  /**
   * Scan a date/time literal
   *
   * @param chars the character array to scan
   * @param index the current index and start of the string
   * @return the end index after the string
   * @throws FormulaParserException
   */
  protected final int scanDatetime(char[] chars, int index) throws FormulaParserException {
    char ch;
    for (int i = index + 1; i < chars.length; i++) {
      ch = chars[i];
      switch (ch) {
        case '#':
          // The content is the trimmed text between the two '#'.
          addTokenWithText(264, index, i + 1, new String(chars, index + 1, i - index - 1).trim());
          return i;
      }
    }
    if (lenient) {
      String content = (new String(chars, index + 1, chars.length - index - 1)).trim();
      addTokenWithText(264, index, chars.length, content);
      return chars.length;
    } else {
      addToken(1, index, chars.length);
      Token tk = tokens.remove(tokens.size() - 1);
      throw FormulaParserException.create(ErrorCode.DatetimeOpen, false, tk);
    }
  }

  /**
   * Search the end of a line comment.
   *
   * @param chars the character array to scan
   * @param index the current index and start of the comment
   * @return the end index after the comment
   */
  protected final int scanLineComment(char[] chars, int index) {
    // Scanning starts at the first '/'. In lenient mode the comment is kept as a 2000 token.
    int sp = index;
    char ch;
    for (int i = index; i < chars.length; i++) {
      ch = chars[i];
      switch (ch) {
        case '\n':
        case '\r':
          if (lenient) {
            addToken(2000, sp, i);
          }
          // Returns the char before the line break so the caller still processes that break.
          return i - 1;
      }
    }
    if (lenient) {
      addToken(2000, sp, chars.length);
    }
    return chars.length;
  }

  /**
   * Search the end sequence of a block comment.
   *
   * @param chars the character array to scan
   * @param p the current index and start of the comment
   * @return the end index after the comment
   * @throws FormulaParserException
   */
  protected final int scanBlockComment(char[] chars, int p) throws FormulaParserException {
    int sp = p;
    char ch;
    boolean star = false;
    while (p < chars.length) {
      ch = chars[p];
      switch (ch) {
        case '\n':
          newLine(p);
          break;
        case '/':
          if (star) {
            if (lenient) {
              addToken(2000, sp, p + 1);
            }
            // The index of the closing '/' is returned; lenient mode keeps the comment as a 2000
            // token.
            return p;
          }
          break;
        default:
          break;
      }
      star = ch == '*';
      p++;
    }
    // end before */
    if (lenient) {
      addToken(2000, sp, chars.length);
      return chars.length;
    } else {
      addToken(0, sp, chars.length);
      Token tk = tokens.remove(tokens.size() - 1);
      throw FormulaParserException.create(ErrorCode.OpenComment, false, tk);
    }
  }

  /**
   * The exception is returned, not thrown, so callers write "throw invalidCharError(pos)".
   */
  protected FormulaParserException invalidCharError(int index) {
    // Added only to compute row and column, then removed, so the token list is left unchanged.
    addToken(1, index, index + 1);
    Token tk = tokens.remove(tokens.size() - 1);
    return FormulaParserException.create(ErrorCode.InvalidChar, false, tk);
  }

  /**
   * @return Returns the tokens.
   */
  public List<Token> getTokens() {
    return tokens;
  }

  /**
   * @param text The text to set.
   */
  protected void setText(String text) {
    this.text = text;
  }

  /**
   * A trie node: sibling holds the alternative char at the same depth, and child holds the next
   * char.
   */
  static class TrieNode {

    /**
     * The token id of the keyword ending at this node, or 0 if none ends here.
     */
    int value;

    char ch;

    TrieNode child;

    TrieNode sibling;
  }

}
