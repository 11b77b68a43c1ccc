package com.google.android.gms.internal.amapi

import android.content.Context
import java.time.Instant

/**
 * Factory for [FirelogFlowLogger].
 *
 * @constructor creates a new [FirelogFlowFactory].
 * @param context the app context
 */
class FirelogFlowFactory(
  private val context: Context,
  flowDataGenerator: FlowDataGenerator = FlowDataGenerator(),
) {
  /**
   * Creates a new [FirelogFlowLogger] based on the provided [FlowTriggerPoint]. The library will
   * use the [FlowTriggerPoint] to fully initialise [FlowData].
   *
   * **Note**: each call creates a new [FirelogTransport].
   */
  fun createLogger(flowTriggerPoint: FlowTriggerPoint): FlowLogger {
    // Each call gets a fresh random flow id and the wall-clock time of this call.
    val flowData =
      FlowData.newBuilder().apply {
        setFlowId(FlowIdGenerator.generateSuffix())
        val instant = Instant.now()
        // Seconds plus nanos within the second: 1.5 s after the epoch gives 1 and 500000000.
        setTimestamp(TimestampConverter.toProtoTimestamp(instant.epochSecond, instant.nano))
        setFeature(FlowFeature.CLOUDDPC_EXTENSIBILITY)
        setFlowTriggerPoint(flowTriggerPoint)
      }.build()
    return createLoggerFromData(flowData)
  }

  /**
   * Creates a new [FirelogFlowLogger] based on the provided [FlowData].
   *
   * **Note**: each call creates a new [FirelogTransport].
   */
  fun createLoggerFromData(flowData: FlowData): FlowLogger {
    // flowData is sent as given; nothing here fills in missing fields.
    val transport = FirelogTransport(context)
    return FirelogFlowLogger(context, flowData, transport)
  }
}
