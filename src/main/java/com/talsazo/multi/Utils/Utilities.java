/*
 * Whole-second and whole-minute gaps between two dates; long division truncates toward zero, so
 * 119 seconds gives 1 minute.
 */
package com.talsazo.multi.Utils;

import java.util.Date;

public class Utilities {
    public static long getTimeDiffInSecs(Date now, Date other){
        return ((now.getTime() - other.getTime())/1000);
    }
    public static long getTimeDiffInMins(Date now, Date other){
        return (getTimeDiffInSecs(now,other)/60);
    }
}
