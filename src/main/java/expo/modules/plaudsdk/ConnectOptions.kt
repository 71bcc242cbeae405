/*
 * Record of connection parameters, each an optional string that stays null when not supplied.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ConnectOptions : Record {
    @Field
    var uuid: String? = null

    @Field
    var serialNumber: String? = null

    @Field
    var deviceToken: String? = null
}
