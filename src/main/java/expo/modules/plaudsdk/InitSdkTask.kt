package expo.modules.plaudsdk

import android.content.Context
import expo.modules.kotlin.Promise
import sdk.NiceBuildSdk
import sdk.AlbetoDeviceAgent

class InitSdkTask(
  private val module: AlbetoSdkModule,
  private val ctx: Context?,
  private val options: InitOptions,
  private val promise: Promise
) : Runnable {

  override fun run() {
    // A failure to update the base URL is swallowed, and SDK init still runs.
    runCatching { NiceBuildSdk.getPartnerApiManager().updateBaseUrl("https://${options.customDomain}") }
    // The listener is set before initSDK, so callbacks raised during init reach module.listener.
    AlbetoDeviceAgent.listener = module.listener
    // Requires a non-null context; the !! throws otherwise. The user id, when given, is the one the
    // device binds to.
    AlbetoDeviceAgent.initSDK(ctx!!, options.userAccessToken, options.customDomain,
      options.userId?.let { mapOf("userId" to it) } ?: emptyMap())
    promise.resolve(null)
  }

}
