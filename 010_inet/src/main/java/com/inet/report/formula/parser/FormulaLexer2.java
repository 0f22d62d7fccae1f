/*
 * Splits syntax-1001 formula text into tokens and matches keywords case-insensitively against one
 * static trie built from the keyword table. tokenize reads characters one at a time. Characters at
 * or above '0' that are not listed as separators build up a pending word, and the word's type
 * follows its path through the trie. A separator or operator first flushes the pending word
 * through addToken, then emits its own token or hands off to the LexerBase scanners for strings,
 * references, date literals and comments. A pending word that matches no keyword is typed as a
 * number or an identifier by addToken.
 */
package com.inet.report.formula.parser;

import java.util.Hashtable;
import java.util.List;

/**
 * The tokenizer for the formula syntax 1001, which uses a lookup tree for the keywords.
 */
public class FormulaLexer2 extends LexerBase {

  /**
   * Maps token type codes to display names; the static initializer fills it and getTokenName reads
   * it.
   */
  private static final Hashtable<Integer, String> tokenNames = new Hashtable<Integer, String>(337);

  /**
   * Each node holds one lowercased character, a child for the next character and a sibling for
   * alternatives at the same position; value is nonzero only where a keyword ends.
   */
  private static final TrieNode rootTrie = new TrieNode();

  static {
    // The names for the Tokens
    tokenNames.put(new Integer(301), "<identifier>");
    tokenNames.put(new Integer(263), "<String>");
    tokenNames.put(new Integer(261), "<Number>");
    tokenNames.put(new Integer(264), "<Datetime>");
    tokenNames.put(new Integer(300), "<Reference>");
    tokenNames.put(new Integer(1000), "EOF");

    // The mappings of the keywords
    registerKeyword("YES", 260, rootTrie, tokenNames);
    registerKeyword("NO", 260, rootTrie, tokenNames);
    registerKeyword("TRUE", 260, rootTrie, tokenNames);
    registerKeyword("FALSE", 260, rootTrie, tokenNames);
    // Each of the four boolean words above stored its own text under 260, so this put has to come
    // after them for 260 to be named "<Boolean>".
    tokenNames.put(new Integer(260), "<Boolean>");
    registerKeyword("IF", 400, rootTrie, tokenNames);
    registerKeyword("THEN", 401, rootTrie, tokenNames);
    registerKeyword("ELSE", 402, rootTrie, tokenNames);
    registerKeyword("ELSEIF", 403, rootTrie, tokenNames);
    registerKeyword("END", 404, rootTrie, tokenNames);
    registerKeyword("SELECT", 410, rootTrie, tokenNames);
    registerKeyword("CASE", 411, rootTrie, tokenNames);
    registerKeyword("DEFAULT", 412, rootTrie, tokenNames);
    registerKeyword("FOR", 420, rootTrie, tokenNames);
    registerKeyword("STEP", 421, rootTrie, tokenNames);
    registerKeyword("DO", 422, rootTrie, tokenNames);
    registerKeyword("EXIT", 423, rootTrie, tokenNames);
    registerKeyword("WHILE", 430, rootTrie, tokenNames);
    registerKeyword("UNTIL", 431, rootTrie, tokenNames);
    registerKeyword("LOOP", 432, rootTrie, tokenNames);
    registerKeyword("WEND", 433, rootTrie, tokenNames);
    registerKeyword("TO", 500, rootTrie, tokenNames);
    // '_' is not a separator, so underscores are part of the word, and these four spellings are
    // distinct keywords.
    registerKeyword("_TO", 501, rootTrie, tokenNames);
    registerKeyword("TO_", 502, rootTrie, tokenNames);
    registerKeyword("_TO_", 503, rootTrie, tokenNames);
    registerKeyword("UPTO", 504, rootTrie, tokenNames);
    registerKeyword("UPTO_", 505, rootTrie, tokenNames);
    registerKeyword("UPFROM", 506, rootTrie, tokenNames);
    registerKeyword("UPFROM_", 507, rootTrie, tokenNames);
    registerKeyword("SHARED", 600, rootTrie, tokenNames);
    registerKeyword("GLOBAL", 601, rootTrie, tokenNames);
    registerKeyword("LOCAL", 602, rootTrie, tokenNames);
    registerKeyword("REDIM", 720, rootTrie, tokenNames);
    registerKeyword("PRESERVE", 721, rootTrie, tokenNames);
    registerKeyword("STRINGVAR", 610, rootTrie, tokenNames);
    registerKeyword("NUMBERVAR", 611, rootTrie, tokenNames);
    registerKeyword("CURRENCYVAR", 612, rootTrie, tokenNames);
    registerKeyword("DATEVAR", 613, rootTrie, tokenNames);
    registerKeyword("TIMEVAR", 614, rootTrie, tokenNames);
    registerKeyword("DATETIMEVAR", 615, rootTrie, tokenNames);
    registerKeyword("BOOLEANVAR", 616, rootTrie, tokenNames);
    registerKeyword("RANGE", 620, rootTrie, tokenNames);
    registerKeyword("ARRAY", 621, rootTrie, tokenNames);
    registerKeyword("STARTSWITH", 700, rootTrie, tokenNames);
    registerKeyword("LIKE", 701, rootTrie, tokenNames);
    registerKeyword("NOT", 702, rootTrie, tokenNames);
    registerKeyword("OR", 704, rootTrie, tokenNames);
    registerKeyword("AND", 703, rootTrie, tokenNames);
    registerKeyword("XOR", 705, rootTrie, tokenNames);
    registerKeyword("EQV", 706, rootTrie, tokenNames);
    registerKeyword("IMP", 707, rootTrie, tokenNames);
    registerKeyword("ASSIGN", 708, rootTrie, tokenNames);
    registerKeyword("MOD", 712, rootTrie, tokenNames);
    registerKeyword("IS", 713, rootTrie, tokenNames);
    registerKeyword("IN", 714, rootTrie, tokenNames);
    registerKeyword("OPTION", 730, rootTrie, tokenNames);
    registerKeyword("FUNCTION", 350, rootTrie, tokenNames);
    registerKeyword("OPTIONAL", 351, rootTrie, tokenNames);
    registerKeyword("RECURSION", 352, rootTrie, tokenNames);
  }

  /**
   * @param lenient if <code>true</code> then try to preserve as much information
   * as possible instead of throwing fatal errors. This mode is useful for IDE related processing.
   */
  public FormulaLexer2(boolean lenient) {
    super(lenient);
  }

  /**
   * @see LexerBase#getTokenName(int)
   */
  @Override
  public String getTokenName(int type) {
    String name = tokenNames.get(new Integer(type));
    if (name == null) {
      // Types below 255 are single-character tokens whose type is the character code, so 40 yields
      // "(".
      if (type < 255) {
        return "" + (char)type;
      } else {
        return "Token-" + type;
      }
    }
    return name;
  }

  /**
   * @see LexerBase#tokenize(String)
   */
  @Override
  public List<Token> tokenize(String text) throws FormulaParserException {
    TrieNode trie = getRootTrie();
    setText(text);
    int pos;
    char[] chars = text.toCharArray();

    char ch; // stores the current char for further processing
    int type = 0; // the token type to process
    boolean firstChar = true;
    int actTokenStart = 0;
    pos = 0;
    loop: while (pos < chars.length) {
      switch (ch = chars[pos]) {
        case '+':
        case '-':
          // a sign after the exponent of a number or directly after a leading '$' belongs to the current token
          if (!firstChar) {
            char first = chars[actTokenStart];
            char prev = chars[pos - 1];
            if ((first >= '0' && first <= '9' || first == '.') && (prev == 'e' || prev == 'E')
                || first == '$' && actTokenStart + 1 == pos) {
              break;
            }
          }
          // fall through
        // White space and double operators
        case '\r':
        case '\t':
        case '\n':
        case '{':
        case '(':
        case ')':
        case ' ':
        case ';':
        case ',':
        case '=':
        case ':':
        case '[':
        case ']':
        case '\\':
        case '^':
        case '&':
        case '*':
        case '>':
        case '<':
        case '$':
        case '#':
        case '"':
        case '\'':
        case '%':
        case '/':

          // Flushes the pending word, which ends just before pos; resetting type keeps a keyword
          // type from leaking into the next word.
          if (!firstChar) {
            addToken(type, actTokenStart, pos);
            firstChar = true;
            type = 0;
          }
          switch (ch) {
            case ':':
              // ":=" gets the same type 708 as the ASSIGN keyword; pos++ consumes the '=' so the
              // main loop does not emit it separately.
              if (pos + 1 < chars.length && chars[pos + 1] == '=') {
                addToken(708, pos, pos + 2);
                pos++;
              } else {
                addToken(ch, pos, pos + 1);
              }
              break;
            case '<':
              if (pos + 1 < chars.length && chars[pos + 1] == '>') {
                addToken(709, pos, pos + 2);
                pos++;
              } else if (pos + 1 < chars.length && chars[pos + 1] == '=') {
                addToken(710, pos, pos + 2);
                pos++;
              } else {
                addToken(ch, pos, pos + 1);
              }
              break;
            case '>':
              if (pos + 1 < chars.length && chars[pos + 1] == '=') {
                addToken(711, pos, pos + 2);
                pos++;
              } else {
                addToken(ch, pos, pos + 1);
              }
              break;
            case '/':
              // block comment and line comments
              if (pos + 1 < chars.length) {
                if (chars[pos + 1] == '*') {
                  // scanBlockComment returns the index of the closing '/', so the loop increment
                  // resumes after the comment; in lenient mode the comment is also kept as token
                  // 2000.
                  pos = scanBlockComment(chars, pos);
                  firstChar = true;
                  actTokenStart = pos + 1;
                  break;
                } else if (chars[pos + 1] == '/') {
                  // scanLineComment returns the index before the line break, so the main loop
                  // still processes the '\n' and counts the new line.
                  pos = scanLineComment(chars, pos);
                  firstChar = true;
                  actTokenStart = pos + 1;
                  break;
                }
              }
              addToken(ch, pos, pos + 1);
              break;
            case '"': // single-quote and double-quote strings
            case '\'':
              // Returns the closing quote's index, where a doubled quote counts as an escaped
              // quote; an unterminated string either ends the loop at text length in lenient mode
              // or throws.
              pos = scanString(chars, pos);
              break;
            case '\n':
              // remember the start of the next line
              newLine(pos);
              break;
            case '{':
              // Braces enclose a reference token whose trimmed inner text becomes its content; a
              // '}' outside one is rejected further down.
              pos = scanReference(chars, pos);
              break;
            case '#':
              pos = scanDatetime(chars, pos);
              break;
            case '\t':
            case '\r':
            case ' ':
              break;
            default:
              addToken(ch, pos, pos + 1);
              break;
          }
          // The next word starts after whatever this separator or its scanner consumed.
          actTokenStart = pos + 1;
          break;

        case '.':
          // a dot is only valid inside a number or in front of a digit
          int p = actTokenStart;
          if (p != pos) {
            for (; p < pos; p++) {
              char c = chars[p];
              if (c != '-' && c < '0' || c > '9') {
                break;
              }
            }
            if (p < pos) {
              throw invalidCharError(pos);
            }
          } else {
            if (chars.length > p + 1) {
              char c = chars[p + 1];
              if (c < '0' || c > '9') {
                throw invalidCharError(pos);
              }
            } else {
              throw invalidCharError(pos);
            }
          }
          // The dot changes neither firstChar nor type, so "1.5" stays a single token.
          break;

        // a closing brace without an opening one is an invalid char
        case '}':
          throw invalidCharError(pos);

        default:
          // Characters below '0' that are not handled above, such as '!', are invalid.
          if (ch < '0') {
            throw invalidCharError(pos);
          }
          if (firstChar) {
            trie = getRootTrie();
          } else if (trie == null) {
            firstChar = false;
            type = 0;
            pos++;
            continue loop;
          }
          // tolerant create lower case
          ch |= 0x20; // make Lower case, because all lexemes are lower case
          while (trie != null && trie.ch != ch) {
            trie = trie.sibling;
          }
          // Type becomes the node's value, which is 0 while the word is only a prefix; "ELSE" ends
          // with 402, but "ELSEI" ends with 0 and becomes an identifier.
          if (trie != null) {
            type = trie.value;
            trie = trie.child;
          } else {
            type = 0;
          }
          firstChar = false;
      }
      pos++;
    }
    // add a potentially open token
    if (!firstChar) {
      // The text can end in the middle of a word with no separator to flush it.
      addFinalToken(type, actTokenStart, chars.length);
    }
    // The EOF token sits directly after the last token, or at 0 for empty text.
    addEofToken();

    return getTokens();
  }

  /**
   * One trie is shared by all instances; it is built once in the static initializer and tokenize
   * only reads it.
   */
  protected static TrieNode getRootTrie() {
    return rootTrie;
  }

}
