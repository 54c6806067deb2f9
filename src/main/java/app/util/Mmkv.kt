/*
 * Wraps the default MMKV instance: setMmkv picks the typed encode from the value's runtime type,
 * and each getter decodes with a fixed default.
 */
package app.util

import com.tencent.mmkv.MMKV

/**
 * A value of any other type is ignored and nothing is written.
 */
fun setMmkv(k:String,value: Any) {
    MMKV.defaultMMKV().apply {
        when(value){
            is Int ->
                encode(k, value)
            is Long -> encode(k, value)
            is Boolean -> encode(k, value)
            is String -> encode(k, value)
            is Float ->  encode(k, value)
            is Double -> encode(k, value)
            is ByteArray -> encode(k, value)
        }
    }
}
fun getMmkvInt(k:String):Int{
    return MMKV.defaultMMKV().decodeInt(k)
}

fun getMmkvLong(k:String):Long{
    return MMKV.defaultMMKV().decodeLong(k)
}

fun getMmkvBoolean(k:String,defaultValue:Boolean=false):Boolean{

    return MMKV.defaultMMKV().decodeBool(k,defaultValue)
}

/**
 * A missing key returns "".
 */
fun getMmkvString(k:String):String{
    return MMKV.defaultMMKV().decodeString(k,"")
}
