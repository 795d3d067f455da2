/*
 * Converts date-time strings in dd/MM/yyyy HH:mm:ss form between UTC and a named time zone, and
 * reports a zone's current whole-hour offset, using java.util.TimeZone and SimpleDateFormat. No
 * method keeps state, and each catches exceptions and returns a fixed fallback instead.
 */
package com.sellazo.iar_library.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeZones {
    public TimeZone GetTimeZone(String Id){
        return TimeZone.getTimeZone(Id);
    }

    public String GetOffset(String Id){
        Integer Offset;
        try{
            TimeZone tz = TimeZone.getTimeZone(Id);
            // The offset is the one in force right now, daylight saving included, and it is
            // truncated toward zero: a zone at +5:30 gives 19800000 ms, which becomes "5".
            Offset = (int)TimeUnit.MILLISECONDS.toHours(tz.getOffset(System.currentTimeMillis())) ;
        }catch (Exception e){
            Offset = 0;
        }
        return Offset.toString();
    }

    public String GetDateinTimezone(String IntialDateString, String TimeZone){
        // This value is returned when parsing or formatting throws, so callers must treat it as
        // the failure value.
        String NewDate = "0000-00-00 00:00:00";
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            // The input is read as a UTC wall-clock time and then written out in the target zone,
            // so 12:00:00 UTC becomes 13:00:00 in a zone one hour ahead.
            Date parsedDate = simpleDateFormat.parse(IntialDateString);
            TimeZone tz = java.util.TimeZone.getTimeZone(TimeZone);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sdf.setTimeZone(tz);
            NewDate = sdf.format(parsedDate);
        }catch (Exception e){

        }
        return NewDate;
    }

    public String GetDateinUTC(String IntialDateString, String TimeZone){
        String NewDate = "0000-00-00 00:00:00";
        try{
            System.out.print("Entrando en GetDateinUTC");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // This is the reverse of GetDateinTimezone: the input is read in the user's zone and
            // written out in UTC, so 13:00:00 in a zone one hour ahead becomes 12:00:00.
            simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone(TimeZone));
            System.out.print("Tenemos el timezone del usuario "+java.util.TimeZone.getTimeZone(TimeZone));
            Date parsedDate = simpleDateFormat.parse(IntialDateString);
            System.out.print("parseamos la fecha  "+IntialDateString);
            TimeZone tz = java.util.TimeZone.getTimeZone("UTC");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sdf.setTimeZone(tz);
            NewDate = sdf.format(parsedDate);
        }catch (Exception e){

        }
        return NewDate;
    }

}
