// Stand-in for the Android Management API SDK's Command model (the SDK is not served).
package com.google.android.managementapi.commands.model

data class Command(val commandId: String)
