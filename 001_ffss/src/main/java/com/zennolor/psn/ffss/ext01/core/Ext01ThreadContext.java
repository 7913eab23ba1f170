/*
 * Hands each thread its own SimpleDateFormat for the constructor's pattern; ThreadLocal builds it
 * through initialValue on that thread's first get, so threads never share one.
 */
package com.zennolor.psn.ffss.ext01.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Ext01ThreadContext extends ThreadLocal<DateFormat> {
    
    /**
     * SimpleDateFormat pattern
     */
    private String pattern;
    
    public Ext01ThreadContext(String pattern){
        this.pattern = pattern;
    }
  
    /**
     * get SimpleDateFormat
     */
    protected DateFormat initialValue() {
      return new SimpleDateFormat(pattern);
    }
    
}
