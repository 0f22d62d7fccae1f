/*
 * Abstract thread that reports progress as a value from 0 to 100, with a fixed title and message.
 */
package com.inet.report;

public abstract class ProgressTask extends Thread {

   public int getMinimum() {
      return 0;
   }

   public int getMaximum() {
      return 100;
   }

   public abstract int getValue();

   public String getTitle() {
      return "Progress...";
   }

   public String getMessage() {
      return "please wait";
   }
}
