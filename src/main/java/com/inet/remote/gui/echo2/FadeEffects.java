package com.inet.remote.gui.echo2;

import echopointng.command.JavaScriptEval;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;

/**
 * Helper for effects in the browser.
 * 
 */
public class FadeEffects
{
  /**
   * Speed of an effect as passed to the browser script.
   */
  public static enum FadeSpeed
  {
    fast,
    normal,
    slow,
    instant;
    /**
     * @return name
     */
    @Override
    public String toString()
    {
      // Instant becomes the number 1, a 1 ms duration. Other speeds become quoted names, for
      // example "\"slow\"".
      if(this == instant)
      {
        return "1";
      }
      return "\""+name()+"\"";
    }
  }
  
  /**
   * @param c
   */
  public void hide2(Component c)
  {
    // Targets the element whose id is "c_" plus the component's render id; the component must
    // already be rendered.
    ApplicationInstance.getActive().enqueueCommand( new JavaScriptEval( "$('#c_"+c.getRenderId()+"').hide()"));
  }
  
  /**
   * @param c
   * @param speed
   */
  public void fadeIn2(Component c, FadeSpeed speed)
  {
    ApplicationInstance.getActive().enqueueCommand( new JavaScriptEval( "$('#c_"+c.getRenderId()+"').fadeIn("+speed.toString()+")"));
  }
  
  /**
   * @param selector
   * @param speed
   * @param opacity
   */
  public void fadeTo2(String selector, FadeSpeed speed, float opacity)
  {
    // The selector is inserted after "#c_" without escaping, so it must be a plain render id.
    ApplicationInstance.getActive().enqueueCommand( new JavaScriptEval( "$('#c_"+selector+"').fadeTo("+speed.toString()+","+opacity+")"));
  }
  
  /**
   * @param c
   * @param speed
   */
  public void fadeOut2(Component c, FadeSpeed speed)
  {
    ApplicationInstance.getActive().enqueueCommand( new JavaScriptEval( "$('#c_"+c.getRenderId()+"').fadeOut("+speed.toString()+")"));
  }

}
