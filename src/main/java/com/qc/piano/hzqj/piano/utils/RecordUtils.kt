/*
 * Stores recording IDs and history in MMKV: a counter under "record_id" and a JSON list of
 * RecordBean under "record_history", which insert reads, prepends to and rewrites whole.
 */
package com.qc.piano.hzqj.piano.utils

import app.util.getMmkvInt
import app.util.getMmkvString
import app.util.setMmkv
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qc.piano.hzqj.piano.bean.RecordBean

/**
 * 获取下一个RecordId并保存
 */
fun getRecordId(): Int {
    val mmkvInt = getMmkvInt("record_id")
    // A stored 0 counts as no key, so the first ID returned is 1.
    if (mmkvInt == 0) {//不存在此key
        setMmkv("record_id", 1)
        return 1
    } else {
        val newId: Int = mmkvInt + 1
        setMmkv("record_id", newId)
        return newId
    }
}

/**
 * 获取录音历史列表
 */
fun getRecordList(): MutableList<RecordBean> {
    val mmkvString = getMmkvString("record_history")
    if (mmkvString.isNullOrEmpty()){
        return mutableListOf()
    }
    return Gson().fromJson(mmkvString, object : TypeToken<List<RecordBean>>() {}.type)
}

fun insert(bean: RecordBean){
    val recordList = getRecordList()
    // Index 0 keeps the newest recording first.
    recordList.add(0, bean)
    setList(recordList)
}

fun setList(recordList:MutableList<RecordBean>) {
    val json: String = Gson().toJson(recordList)
    setMmkv("record_history",json)
}
