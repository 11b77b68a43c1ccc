/*
 * Sets up the datatransport runtime and a transport named AMAPI_SDK to the CCT destination, which
 * encodes each event as proto bytes through EventSerializer.toByteArray. send wraps an event with
 * Event.ofData.
 */
package com.google.android.gms.internal.amapi

import android.content.Context
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.Event
import com.google.android.datatransport.Transport
import com.google.android.datatransport.cct.CCTDestination
import com.google.android.datatransport.runtime.TransportRuntime

/**
 * Wrapper class around a Firelog [Transport] used to send AMAPI events.
 */
internal class FirelogTransport(private val context: Context) {

  private val transport: Transport<FirelogEventFactory>

  /**
   * Runs on every construction, and FirelogFlowFactory constructs one transport per logger.
   */
  init {
    TransportRuntime.initialize(context.applicationContext)
    val factory = TransportRuntime.getInstance().newFactory(CCTDestination.INSTANCE)
    this.transport =
      factory.getTransport(
        "AMAPI_SDK",
        FirelogEventFactory::class.java,
        Encoding.of("proto"),
        EventSerializer::toByteArray
      )
  }

  fun send(event: FirelogEventFactory) {
    transport.send(Event.ofData(event))
  }
}
