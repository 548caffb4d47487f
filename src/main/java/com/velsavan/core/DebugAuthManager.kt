/*
 * Talks to a debug server using encrypted JSON POSTs, all run on ZenApp.sDKHandler.
 * tryConnectDebugServer stores the outcome of a register call in the shared isConnected flag.
 * userIdAuth and showDebugView check that flag before posting, so registration has to finish
 * first. The companion's init builds the encryptor from the key arrays before any request can use
 * it.
 */
package com.velsavan.core

import android.app.Activity
import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velsavan.core.config.ServerInfo
import com.velsavan.core.network.SimpleHTTP
import com.velsavan.core.security.EncryptUtils
import com.velsavan.core.security.Instituation
import com.velsavan.core.security.ZContentEncryptor
import org.json.JSONObject

class DebugAuthManager {

    companion object {
        private const val GM_UID_AUTH_URL = "http://127.0.0.1:55555/authuser"
        private const val GM_DEBUG_SHOW_URL = "http://127.0.0.1:55555/showdebug"
        private const val GM_DEBUG_REGISTER_URL = "http://127.0.0.1:55555/register"

        /**
         * Every assignment stores a non-null Boolean, starting with false in init. That is why the
         * !! reads below hold.
         */
        private var isConnected: Boolean? = false
        /**
         * This has no initializer, so the companion init block must assign it before any request
         * runs.
         */
        private var zContentEncryptor: ZContentEncryptor

        interface OnConnectedDebugServer {
            fun onConnected(isConnected: Boolean?)
        }

        fun isDebugServerConnected(): Boolean {
            return isConnected!!
        }

        /**
         * Posts an empty JSON object and marks the device connected only when the reply's "msg" is
         * "ok". An empty reply sets false. A null reply throws at !!, which is caught and sets
         * false without notifying the listener.
         */
        fun tryConnectDebugServer(registerListener: OnConnectedDebugServer?) {
            ZenApp.sDKHandler.post {
                try {
                    val jsonObject = JSONObject()
                    val registerResponse = SimpleHTTP.postJsonToUrl(null, jsonObject.toString(), ServerInfo.redirect(GM_DEBUG_REGISTER_URL), zContentEncryptor)

                    if (registerResponse!!.length > 0) {
                        // For example, {"msg":"ok"} gives true and {"msg":"no"} gives false. A
                        // reply without "msg" makes get return null, and the catch turns that into
                        // false.
                        val jsonObject = JsonParser.parseString(registerResponse) as JsonObject
                        val responseMessage = jsonObject.get("msg").asString
                        isConnected = responseMessage == "ok"
                        LogTool.d("registerDevice :" + registerResponse)

                    } else {
                        isConnected = false
                        LogTool.d("registerDevice error")
                    }

                    registerListener?.onConnected(isConnected!!)
                } catch (e: Exception) {
                    LogTool.d("registerDevice error:" + e.message)
                    isConnected = false
                }
            }
        }


        fun userIdAuth(userid: String?) {
            // The flag is read on the caller's thread when the call is made. A call made before
            // registration completes is dropped, not queued.
            if (isConnected != true) {
                LogTool.d("userIdAuth skipped, not connected")
                return
            }

            LogTool.i("userIdAuth userid:" + userid)
            ZenApp.sDKHandler.post {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("userid", userid)
                    jsonObject.put("packagename", ZenApp.application?.packageName)
                    jsonObject.put("appname", getApplicationName(ZenApp.application!!))
                    // isBeta is the inverse of ZenApp.isProduction.
                    jsonObject.put("isBeta", !ZenApp.isProduction)


                    LogTool.d("userId[" + userid + "]  Auth requestContent:" + jsonObject)
                    // The reply is only logged and never changes isConnected.
                    val responseContent = SimpleHTTP.postJsonToUrl(null, jsonObject.toString(), ServerInfo.redirect(GM_UID_AUTH_URL), zContentEncryptor)
                    LogTool.d("userId[" + userid + "]  Auth responseContent:" + responseContent)
                } catch (e: Exception) {
                    LogTool.e("userId[" + userid + "]  Auth error:" + e.message)
                }
            }
        }


        fun showDebugView(activity: Activity) {
            // Because isConnected is never null, returning on false works the same as requiring
            // true.
            if (isConnected == false) {
                return
            }

            ZenApp.sDKHandler.post {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("packagename", ZenApp.application?.packageName)
                    jsonObject.put("appname", getApplicationName(ZenApp.application?.applicationContext!!))


                    val responseContent = SimpleHTTP.postJsonToUrl(null, jsonObject.toString(), ServerInfo.redirect(GM_DEBUG_SHOW_URL), zContentEncryptor)
                    if (responseContent != null && responseContent.isNotEmpty()) {
                        val jsonObject = JsonParser.parseString(responseContent) as JsonObject
                        val responseMessage = jsonObject.get("msg").asString
                        // Only this exact message opens the view. The success log below is still
                        // written for any non-empty reply.
                        if (responseMessage == "openDebugView") {
                            ZenApp.moduleManager.showDebugView(activity)
                        }
                        LogTool.d("packagename:[" + ZenApp.application?.packageName + "]  auth debug config success!!!")
                    } else {
                        LogTool.d("packagename:[" + ZenApp.application?.packageName + "]  showDebugView failed!!!")
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        private fun getApplicationName(context: Context): String {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            // A labelRes of 0 means the label has no string resource, so the raw nonLocalizedLabel
            // is used. A null label then becomes the text "null".
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
        }


        // Placeholder key material
        private val mPubKeyArray = intArrayOf(0)
        private val mPriKeyArray = intArrayOf(0)


        /**
         * Companion initializers run in textual order on first use, so the key arrays are already
         * set here. If getContentEncryptor returns null, !! throws and the companion fails to
         * initialize.
         */
        init {
            zContentEncryptor = getContentEncryptor()!!
            isConnected = false
        }

        /**
         * Any exception from decoding the keys or from verify is printed and turned into null.
         */
        private fun getContentEncryptor(): ZContentEncryptor? {
            return try {
                ZContentEncryptor(
                    EncryptUtils.getPublicKey(mPubKeyArray),
                    EncryptUtils.getPrivateKey(mPriKeyArray),
                    EncryptUtils.verify(Instituation.I))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
