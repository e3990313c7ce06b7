// Stand-in for the WeChat app under Robolectric. It installs package com.tencent.mm as the real
// OpenSDK expects to find it, signed with the certificate that the SDK checks (read from the SDK's
// own classes, which hold it), takes the auth request that the SDK sends it, and answers as WeChat
// does: a reply intent built by the SDK's message channel, carrying a SendAuth.Resp for the
// request's state, which Android delivers to the entry activity that the reply names.
package stubs.wechat

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.security.MessageDigest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WeChatApp(private val app: Application) {
  companion object {
    const val PACKAGE = "com.tencent.mm"
  }

  private var answers = 0

  fun install() {
    val info = PackageInfo().apply {
      packageName = PACKAGE
      @Suppress("DEPRECATION")
      signatures = arrayOf(Signature(certificate()))
      applicationInfo = ApplicationInfo().apply {
        packageName = PACKAGE
        metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT) }
      }
    }
    shadowOf(app.packageManager).installPackage(info)
  }

  /**
   * Takes the next request that the app sent to WeChat and answers it with [errCode]
   * ([BaseResp.ErrCode.ERR_OK] approves), for [state] when given, else for the request's own.
   * Returns the entry activity that Android started with the reply, or null when no request came.
   */
  fun answer(errCode: Int = BaseResp.ErrCode.ERR_OK, state: String? = null): Activity? {
    val request = shadowOf(app).nextStartedActivity ?: return null
    check(request.component?.packageName == PACKAGE) { "Not a request to WeChat: $request" }
    val extras = request.extras ?: Bundle()
    val req = SendAuth.Req(extras)
    val caller = extras.getString("_mmessage_appPackage") ?: app.packageName
    val resp = SendAuth.Resp().apply {
      this.errCode = errCode
      this.state = state ?: req.state
      transaction = req.transaction
      if (errCode == BaseResp.ErrCode.ERR_OK) code = codeFor(caller, req)
    }
    val bundle = Bundle().apply {
      resp.toBundle(this)
      putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }
    // WeChat sends its reply from its own package, through the SDK's message channel.
    val wechat = object : ContextWrapper(app) {
      override fun getPackageName() = PACKAGE
    }
    MMessageActV2.send(wechat, MMessageActV2.Args().apply {
      targetPkgName = caller
      content = "weixin://sendresp?appid=" + extras.getString("_mmessage_content").orEmpty().substringAfter("appid=")
      token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG
      this.bundle = bundle
    })
    val reply = shadowOf(app).nextStartedActivity ?: return null
    // Android resolves the reply's component, an alias in the app's manifest, to its activity.
    val target = app.packageManager.resolveActivity(reply, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(target.targetActivity ?: target.name) as Class<out Activity>
    return Robolectric.buildActivity(activity, reply).setup().get()
  }

  /** A one-time code, made from the calling app, the request's state and transaction, and a count. */
  private fun codeFor(caller: String, req: SendAuth.Req): String {
    val digest = MessageDigest.getInstance("SHA-256").digest("$caller/${req.state}/${req.transaction}/${++answers}".toByteArray())
    return digest.take(12).joinToString("") { "%02x".format(it) }
  }

  /** WeChat's signing certificate, as the SDK holds it in its class WXApiImplComm. */
  private fun certificate(): String {
    val bytes = MMessageActV2::class.java.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!
      .use { it.readBytes() }
    return Regex("308[0-9a-f]{100,}").find(String(bytes, Charsets.ISO_8859_1))!!.value
  }
}
