/*
 * Declares JNI entry points served by the native "lame" library, which the companion's init block
 * loads when the class is first initialized, before any external call runs.
 */
package ai.albeto.android.albeto.lame

class LameUtils {
    companion object {
        var lameUtils: LameUtils? = null

        init {
            System.loadLibrary("lame")
        }
    }

    external fun stringFromJNI(): String
    external fun getVersion(): String
    external fun initReWrite(
        inSampleRate: Int,
        outChannel: Int,
        outSampleRate: Int,
        outBitrate: Int,
        quality: Int,
        filePath: String?
    )
    external fun initAppend(
        inSampleRate: Int,
        outChannel: Int,
        outSampleRate: Int,
        outBitrate: Int,
        quality: Int,
        filePath: String?
    )
    /**
     * Left and right sample arrays go in separately, with a sample count.
     */
    external fun encode(buffer_l_: ShortArray?, buffer_r_: ShortArray?, samples: Int): Int
    external fun flush(): Int
    external fun writeTags()
    external fun close()
}
