/*
 * Record of initialization inputs: an optional user id plus non-null access-token and
 * custom-domain strings.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class InitOptions : Record {
    @Field
    var userId: String? = null

    @Field
    val userAccessToken: String = ""

    @Field
    val customDomain: String = ""
}
