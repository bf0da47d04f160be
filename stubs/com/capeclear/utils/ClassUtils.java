package com.capeclear.utils;

// Stand-in for the server platform's class loading utility.
public class ClassUtils {
    public static Class loadClass( String name ) throws ClassNotFoundException {
        return Class.forName( name, true, Thread.currentThread().getContextClassLoader() );
    }
}
