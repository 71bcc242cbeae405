/*
 * Record of export settings: a session id defaulting to -1, the mp3 format and one channel.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ExportOptions : Record {
    @Field
    val sessionId: Long = -1L

    @Field
    val format: String = "mp3"

    @Field
    val channels: Int = 1
}
