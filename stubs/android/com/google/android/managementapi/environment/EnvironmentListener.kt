// Stand-in for the Android Management API SDK's EnvironmentListener (the SDK is not served); the
// copies only hand it on.
package com.google.android.managementapi.environment

interface EnvironmentListener
