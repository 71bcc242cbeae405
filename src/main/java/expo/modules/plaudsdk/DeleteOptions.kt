/*
 * Record carrying the session id to delete, with -1 as the default.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class DeleteOptions : Record {
    @Field
    val sessionId: Long = -1L
}
