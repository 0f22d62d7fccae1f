package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Options;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * Decodes a charstring and recalculates subroutines (subrs)
 */
public class CharStringProcessor {

  /** The decoder. */
  private CharStringDecoder decoder;

  /** The hint count. */
  private int hintCount;

  /** The stack. */
  private OperandStack stack;

  /** The strict mode. */
  boolean strictMode;

  /** The maximum nesting depth of subroutine calls as defined for Type 2 charstrings. */
  private static final int MAX_SUBR_DEPTH = 10;

  /** The current nesting depth of subroutine calls. */
  private int subrDepth;

  /**
   * Instantiates a new char string processor.
   */
  public CharStringProcessor() {
    hintCount = 0;

    stack = new OperandStack();
    strictMode = true;

    decoder = new CharStringDecoder(stack, strictMode);
  }

  /**
   * Write command.
   *
   * @param code
   *          the code
   * @param stackOffset
   *          the stack offset
   * @param index
   *          the subr index to write
   * @param res
   *          the resulting stream
   */
  private void writeCommand(int code, int stackOffset, int index, MemoryStream res) {
    switch (code) {
    case 0xa:// callsubr
    case 0x1d:// callgsubr
      for (int j = stackOffset; j < stack.getDepth(); j++) {
        CharStringEncoder.writeNumber((int)stack.getAt(j), res);
      }
      CharStringEncoder.writeNumber(index, res);
      res.write(code);
      break;

    default:
      LogManager.getApplicationLogger().error("invalid command " + code);
      break;
    }
  }

  /**
   * Clear process variables to starting conditions.
   */
  void reset() {
    hintCount = 0;
    stack.reset();
  }

  /**
   * Clears the operand stack.
   */
  private void clearStack() {
    stack.reset();
  }

  /**
   * Interpret the next <code>charstring</code>.
   *
   * @param indexBlock
   *          the char string to interpret
   * @param offset
   *          number of code string
   * @param globalSubrs
   *          the global subrs
   * @param localSubrs
   *          the local subrs
   * @throws EOFException
   *           the eOF exception
   */
  void interpret(IndexBlock indexBlock, int offset, SubroutineIndex globalSubrs, SubroutineIndex localSubrs)
      throws EOFException {
    int v;

    // add bias and get charstring
    IndexItem item = indexBlock.getEntry(offset + indexBlock.getBias());

    CffDataReader reader = indexBlock.getReader();

    int sp = item.getStart(); // start position
    int e = item.getEnd(); // end position

    reader.seek(sp);

    while (sp < e) {
      v = decoder.readOperators(reader, e);
      sp = reader.getPosition();
      switch (v) {
      case 0xe: // endchar
        clearStack();
        break;

      case 0xa:// callsubr
        v = reader.getPosition();
        executeSubr(globalSubrs, localSubrs, (int)stack.pop(), false);
        reader.seek(v);
        break;

      case 0x1d:// callgsubr
        v = reader.getPosition();
        executeSubr(globalSubrs, localSubrs, (int)stack.pop(), true);
        reader.seek(v);
        break;

      case 0xb:// return
        return;

      case 1000: // dotsection
        clearStack();
        break;
      case 1003: // and
        v = (int)stack.pop();
        break;
      case 1004: // or
        v = (int)stack.pop();
        break;
      case 1005: // not
        break;
      case 1009: // abs
        break;
      case 1010: // add
        v = (int)stack.pop();
        break;
      case 1011: // sub
        v = (int)stack.pop();
        break;

      case 18: // hstemhm
        hintCount += stack.getDepth() / 2;
        clearStack();
        break;

      case 19: // hintmask
      case 20: // cntrmask
        hintCount += stack.getDepth() / 2;
        // skip the mask bytes
        reader.skip((hintCount - 1) / 8 + 1);
        clearStack();
        break;

      case 1012: // div
        v = (int)stack.pop();
        break;

      case 1014: // neg
        break;
      case 1015: // eq
        v = (int)stack.pop();
        break;

      case 1018: // drop
        v = (int)stack.pop();
        break;

      case 21: // rmoveto
      case 22: // hmoveto
      case 25: // rlinecurve
      case 27: // hhcurveto
      case 1034: // hflex
      case 1035: // flex
      case 1036: // hflex1
      case 1037: // flex1
        clearStack();
        break;

      case 1029: // index
        break;
      case 1026: // sqrt
        break;

      case 4: // vmoveto
      case 6: // hlineto
      case 7: // vlineto
      case 8: // rrcurveto
      case 30: // vhcurveto
      case 5: // rlineto
      case 24: // rcurveline
      case 31: // hvcurveto
      case 26: // vvcurveto
        clearStack();
        break;

      case 1022: // ifelse
        stack.discard(3);
        break;
      case 1023: // random
        stack.push(Math.random());
        break;
      case 1024: // mul
        v = (int)stack.pop();
        break;
      case 1027: // dup
        stack.push(stack.peek());
        break;
      case 1020: // put
      case 1030: // roll
        stack.discard(2);
        break;
      case 1021: // get
      case 1028: // exch
        break;

      case 23: // vstemhm
      case 1: // hstem
      case 3: // vstem
        hintCount += stack.getDepth() / 2;
        clearStack();
        break;

      default:
        LogManager.getApplicationLogger().error(" Invalid command for code string: " + v);
      }
    }
  }

  /**
   * Execute subroutine and rewrite its idx according to sub font.
   *
   * @param globalSubrs
   *          the global subrs
   * @param localSubrs
   *          the local subrs
   * @param index
   *          the index i
   * @param global
   *          true - global subroutines, false - local
   * @throws EOFException
   *           the EOF exception
   */
  private void executeSubr(SubroutineIndex globalSubrs, SubroutineIndex localSubrs, int index, boolean global)
      throws EOFException {
    SubroutineIndex sub = global ? globalSubrs : localSubrs;
    checkSubrCall(sub, index);
    if (Type1Options.isModerate()) {
      sub.markUsed(index + sub.getBias());
    }
    subrDepth++;
    try {
      interpret(sub, index, globalSubrs, localSubrs);
    } finally {
      subrDepth--;
    }
    if (Type1Options.isStrong()) {
      sub.addEntry(index);
    }
  }

  /**
   * Execute subroutine and rewrite its idx according to sub font.
   *
   * @param globalSubrs
   *          the global subrs
   * @param localSubrs
   *          the local subrs
   * @param res
   *          the resulting stream
   * @param stackOffset
   *          the stack offset
   * @param code
   *          the code like callsubr or callgsubr
   * @param index
   *          abs index
   * @param global
   *          true - global subroutines, false - local
   * @throws EOFException
   *           the EOF exception
   */
  private void executeSubrToStream(SubroutineIndex globalSubrs, SubroutineIndex localSubrs, MemoryStream res,
      int stackOffset, int code, int index, boolean global) throws EOFException {
    SubroutineIndex sub = global ? globalSubrs : localSubrs;
    checkSubrCall(sub, index);
    int newIdx = sub.toRelative(index);
    writeCommand(code, stackOffset, newIdx, res);
    MemoryStream msRec;
    subrDepth++;
    try {
      msRec = decodeToStream(sub, index, globalSubrs, localSubrs);
    } finally {
      subrDepth--;
    }
    if (!sub.isSkipped(index)) {
      sub.addEntry(msRec, newIdx);
      sub.releaseEntry(index);
    }
  }

  /**
   * Checks that a subroutine call refers to an existing subroutine and does not exceed the nesting depth.
   *
   * @param sub
   *          the subroutine index
   * @param index
   *          the biased subroutine number
   * @throws EOFException
   *           if the subroutine does not exist or the nesting is too deep
   */
  private void checkSubrCall(SubroutineIndex sub, int index) throws EOFException {
    if (sub == null) {
      throw new EOFException("subroutine index not available");
    }
    int absIdx = index + sub.getBias();
    if (absIdx < 0 || absIdx >= sub.getCount()) {
      throw new EOFException("invalid subroutine number " + index);
    }
    if (subrDepth >= MAX_SUBR_DEPTH) {
      throw new EOFException("subroutine nesting too deep");
    }
  }

  /**
   * Interpret and decode the next <code>charstring</code>.
   *
   * @param indexBlock
   *          the <code>charstring</code> to interpret
   * @param offset
   *          number of code string
   * @param globalSubrs
   *          the global subrs
   * @param localSubrs
   *          the local subrs
   * @return the saved result
   * @throws EOFException
   *           the EOF exception
   */
  MemoryStream decodeToStream(IndexBlock indexBlock, int offset, SubroutineIndex globalSubrs,
      SubroutineIndex localSubrs) throws EOFException {
    int v;

    CffDataReader reader = indexBlock.getReader();
    IndexItem item = indexBlock.getEntry(offset + indexBlock.getBias());
    boolean skipped = indexBlock.isSkipped(offset);
    MemoryStream res = new MemoryStream();

    int sp = item.getStart(); // start position
    int e = item.getEnd(); // end position

    boolean wasCall;
    int startCmd;
    int numStack;
    reader.seek(sp);

    while (sp < e) {
      wasCall = true;
      startCmd = sp;
      numStack = stack.getDepth();
      v = decoder.readOperators(reader, e);
      sp = reader.getPosition();
      switch (v) {
      case 14: // endchar
        clearStack();
        break;
      case 1010: // add
      case 1011: // sub
      case 1012: // div
      case 1015: // eq
        stack.discard(1);
        break;
      case 1018: // drop
        stack.discard(1);
        break;
      case 1020: // put
      case 1030: // roll
        stack.discard(2);
        break;
      case 19: // hintmask
      case 20: // cntrmask
        hintCount += stack.getDepth() / 2;
        int adj = ((hintCount - 1) / 8) + 1;
        reader.skip(adj);
        sp += adj;
        clearStack();
        break;
      case 18: // hstemhm
        hintCount += stack.getDepth() / 2;
        clearStack();
        break;
      case 1022: // ifelse
        stack.discard(3);
        break;
      case 1024: // mul
      case 1003: // and
      case 1004: // or
        stack.discard(1);
        break;
      case 10: // callsubr
        wasCall = false;
        v = reader.getPosition();
        executeSubrToStream(globalSubrs, localSubrs, res, numStack, 10, (int)stack.pop(), false);
        reader.seek(v);
        break;

      case 29:// callgsubr
        wasCall = false;
        v = reader.getPosition();
        executeSubrToStream(globalSubrs, localSubrs, res, numStack, 0x1d, (int)stack.pop(), true);
        reader.seek(v);
        break;

      case 11:// return
        if (!skipped) {
          res.write(reader.getBuffer(), startCmd, sp - startCmd);
        }
        return res;

      case 1000: // dotsection
      case 31: // hvcurveto
      case 4: // vmoveto
      case 6: // hlineto
      case 7: // vlineto
      case 8: // rrcurveto
      case 5: // rlineto
      case 21: // rmoveto
      case 22: // hmoveto
      case 24: // rcurveline
      case 25: // rlinecurve
      case 26: // vvcurveto
      case 27: // hhcurveto
      case 30: // vhcurveto
        clearStack();
        break;
      case 1027: // dup
        stack.push(stack.peek());
        break;

      case 1023: // random
        stack.push(Math.random());
        break;
      case 1028: // exch
      case 1029: // index
      case 1009: // abs
      case 1005: // not
      case 1014: // neg
      case 1021: // get
      case 1026: // sqrt
        break;
      case 1034: // hflex
        clearStack();
        break;
      case 1035: // flex
        clearStack();
        break;
      case 1036: // hflex1
        clearStack();
        break;
      case 1037: // flex1
        clearStack();
        break;
      case 23: // vstemhm
      case 1: // hstem
      case 3: // vstem
        hintCount += stack.getDepth() / 2;
        clearStack();
        break;
      default:
        LogManager.getApplicationLogger().error("TYPE1C CHARSTRING CMD IS " + v);
        break;
      }
      if (!skipped && wasCall) {
        res.write(reader.getBuffer(), startCmd, sp - startCmd);
      }
    }
    return res;
  }
}
