/*
 * Array-backed int stack of fixed capacity: top indexes the last pushed slot and is -1 when empty,
 * so pushing past capacity or popping when empty throws.
 */
package com.obvilio.game;

/**
 * Simple fixed-size integer stack.
 */
class IntStack {
    private int[] stack;
    private int top;

    public IntStack( int capacity ) {
        stack = new int[capacity];
        clear();
    }

    public final int pop() {
        return stack[top--];
    }

    public final void push( int value ) {
        stack[++top] = value;
    }

    public final void clear() {
        top = -1;
    }
}
