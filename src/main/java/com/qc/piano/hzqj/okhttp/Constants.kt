/*
 * Builds endpoint URLs from a base host and a relative path, posts JSON through ApiClient, and
 * parses the reply with Gson into an ApiResult wrapper. Paths carry no leading slash because the
 * base host ends in one. Both request functions are suspend calls and return null when the body
 * does not match the target type.
 */
package com.qc.piano.hzqj.okhttp

import app.activity.stack.DeviceId
import app.util.getAppVersionName
import app.network.client.ApiClient
import com.qc.piano.hzqj.app.MyApplication
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.qc.piano.hzqj.bean.AgreementResponse
import com.qc.piano.hzqj.bean.ApiResult

const val APP_THEME = "ntyy888"
const val APP_SOURCE = "qcgqmnds"

const val IS_DEBUG = false
const val debugUrl = "https://app-api.example/"  //测试
const val newUrl = "https://app-api.example/"//正式

const val NEW_URL = 1

// Only NEW_URL is mapped; any other type fails like an unset lateinit "host"
fun getHost(hostType: Int): String = when (hostType) {
    NEW_URL -> newUrl
    else -> throw UninitializedPropertyAccessException("lateinit property host has not been initialized")
}

//协议列表
const val AGREEMENT_LIST_URL = "ntyyap/agmbrv/protocol/config/getConfig.json"

//添加反馈
const val FEEDBACK_URL = "ntyyap/agmbrv/feedback/add.json"



suspend fun getProtocolList(): ApiResult<List<AgreementResponse>?>?{
    val response = ApiClient.postJson(url = getUrl(NEW_URL,AGREEMENT_LIST_URL), "")
    // An anonymous TypeToken subclass keeps the generic List<AgreementResponse> argument, which a
    // plain class literal would lose to erasure.
    val type = object : TypeToken<ApiResult<List<AgreementResponse>?>>() {}.type
    return try {
        ApiClient.gson.fromJson(response, type)
    } catch (e: JsonSyntaxException) {
        null
    }
}


fun getUrl(hostType: Int,url:String):String{
    return getHost(hostType)+ url
}

//添加反馈
suspend fun postFeedBack(feedbackType: Int,content:String,phone:String): ApiResult<Any?>? {
    val map = mutableMapOf<String, Any>()
    map["feedbackType"] = feedbackType
    map["content"] = content
    map["contactInformation"] = phone
    map["deviceId"] =  DeviceId.getDeviceId()
    // A null version name is sent as an empty string.
    map["appVersion"] =  MyApplication.CONTEXT.getAppVersionName() ?: ""
    val response = ApiClient.postJson(url = getUrl(NEW_URL,FEEDBACK_URL), ApiClient.toJson(map))
    val type = object : TypeToken<ApiResult<Any?>>() {}.type
    return try {
        ApiClient.gson.fromJson(response, type)
    } catch (e: JsonSyntaxException) {
        null
    }
}
