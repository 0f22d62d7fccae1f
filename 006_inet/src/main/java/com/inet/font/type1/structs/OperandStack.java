/*
 * Holds up to 100 double operands in an array; top counts filled slots and is the next free index.
 */
package com.inet.font.type1.structs;

public class OperandStack {

	private int top;

	private double[] values = new double[100];

	/**
	 * Reset the stack to an empty stack.
	 */
	void reset() {
		top = 0;
	}

	void push(double val) {
		values[top++] = val;
	}

	int size() {
		return top;
	}

	public double pop() {
		return values[--top];
	}

	public void discard(int num) {
		top -= num;
		// Clamped so over-discarding empties the stack.
		if (top < 0) {
			top = 0;
		}
	}

	public double get(int i) {
		return values[i];
	}
	
	public double peek() {
		return values[top-1];
	}
}
