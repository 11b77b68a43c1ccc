// Stand-in for the Android Management API SDK's local command client interface and its exception (the
// SDK is not served); only what the copy LocalCommandClientImpl implements and throws.
package com.google.android.managementapi.commands

import com.google.android.managementapi.commands.model.Command
import com.google.android.managementapi.commands.model.GetCommandRequest
import com.google.android.managementapi.commands.model.IssueCommandRequest
import com.google.android.managementapi.common.exceptions.AmapiSdkException
import com.google.common.util.concurrent.ListenableFuture

interface LocalCommandClient {
  fun issueCommand(request: IssueCommandRequest): ListenableFuture<Command>

  suspend fun issueCommandAwait(request: IssueCommandRequest): Command

  fun getCommand(request: GetCommandRequest): ListenableFuture<Command>

  suspend fun getCommandAwait(request: GetCommandRequest): Command

  fun getInstallCustomAppCommandHelper(): InstallCustomAppCommandHelper

  interface InstallCustomAppCommandHelper
}

class CommandException(message: String?, cause: Throwable?) : AmapiSdkException(message, cause)
