/*
 * Record holding a single unpairing flag, clear, which defaults to true.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class DepairOptions : Record {
    @Field
    val clear: Boolean = true
}
