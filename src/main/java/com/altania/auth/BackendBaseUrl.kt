/*
 * Builds the base URL for backend calls such as downloadDeviceControlArtifactRemote.
 */
package com.altania.auth

/**
 * The one setting that points the backend (and update server) base URLs at another host: when the
 * JVM system property altania.backendUrl is set, e.g. "http://127.0.0.1:8787", it replaces the
 * scheme, host and port of [defaultUrl] and the path is kept. Unset or blank, [defaultUrl] is
 * returned exactly as given.
 */
internal fun backendBaseUrl(defaultUrl: String): String {
    // The trailing slash is removed so that joining the host to the kept path never gives "//".
    val host = System.getProperty("altania.backendUrl")?.trim()?.trimEnd('/').orEmpty()
    if (host.isBlank()) return defaultUrl
    val afterScheme = defaultUrl.substringAfter("://")
    return host + afterScheme.removePrefix(afterScheme.substringBefore('/'))
}
