/*
 * Record giving the session id a file listing starts from, with 0 as the default.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class FileListOptions : Record {
    @Field
    var startSessionId: Long = 0L
}
