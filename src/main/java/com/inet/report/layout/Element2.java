/*
 * Node of a level tree: owner is the container that holds it, and child is the container nested
 * below it.
 */
package com.inet.report.layout;

public class Element2 {
    int sourceIndex;
    int level;
    String text;
    int lineSpacing=240;  // <- default line spacing
    
    ElementContainer owner;
    ElementContainer child;
    
    boolean empty=false;
    String name;
    int number;
}
