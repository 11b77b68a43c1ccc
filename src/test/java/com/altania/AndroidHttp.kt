package com.altania

import java.net.URL

/**
 * Makes http URLs open Android's own HttpURLConnection (com.android.okhttp, which android-all carries), as on a
 * device: the desktop JDK's refuses PATCH. A JVM takes one URL handler factory, so this installs it once.
 * Keep-alive is off: each test starts its stand-ins anew, often on a port an earlier test's server had, and a
 * pooled connection to that stopped server would fail the first request.
 */
fun useAndroidHttp() {
    if (System.getProperty("altania.androidHttp") != null) return
    System.setProperty("http.keepAlive", "false")
    URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") com.android.okhttp.HttpHandler() else null }
    System.setProperty("altania.androidHttp", "installed")
}
