package com.capeclear.utils;

// Stand-in for the server platform's type conversion utility.
public class TypeUtils {
    public static boolean getboolean( Object value, boolean defaultValue ) {
        if( value == null ) {
            return defaultValue;
        }
        if( value instanceof Boolean ) {
            return ((Boolean)value).booleanValue();
        }
        return "true".equalsIgnoreCase( value.toString() );
    }

    // A value that is not a number throws NumberFormatException.
    public static Integer getInteger( String value, Integer defaultValue ) {
        return value == null ? defaultValue : Integer.valueOf( value.trim() );
    }
}
