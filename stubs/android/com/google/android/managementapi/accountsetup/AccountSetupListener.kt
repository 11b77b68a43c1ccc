// Stand-in for the Android Management API SDK's AccountSetupListener (the SDK is not served); the
// copies only hand it on.
package com.google.android.managementapi.accountsetup

interface AccountSetupListener
