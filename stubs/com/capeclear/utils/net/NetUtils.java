package com.capeclear.utils.net;

import java.net.MalformedURLException;
import java.net.URL;

// Stand-in for the server platform's URL utility.
public class NetUtils {
    // An absolute location stands as given; a relative one resolves against base.
    public static URL getURL( URL base, String location ) throws MalformedURLException {
        return new URL( base, location );
    }
}
