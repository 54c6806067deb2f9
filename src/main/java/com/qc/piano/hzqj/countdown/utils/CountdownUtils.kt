/*
 * Stores the countdown entries as one JSON array string under a single key, using the app's
 * setMmkv and getMmkvString helpers. Each change reads the whole list, edits it in memory and
 * writes it all back through saveList. Entries are matched only by id, so an update or removal
 * drops every entry that shares that id.
 */
package com.qc.piano.hzqj.countdown.utils

import android.text.TextUtils
import app.util.getMmkvString
import app.util.setMmkv
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qc.piano.hzqj.countdown.bean.CountdownBean
import java.lang.reflect.Type

/**
 * 倒数日 数据持久化管理
 */
object CountdownUtils {
    /// 存储 KEY
    const val COUNTDOWN_LIST_KEY = "countdownList"

    /**
     * 全量覆盖保存 列表
     */
    private fun saveList(list: List<CountdownBean>) {
        // An empty list is saved as an empty string rather than "[]", and getCountdownList reads
        // that back as no data.
        if (list.isEmpty()) {
            setMmkv(COUNTDOWN_LIST_KEY, "")
            return
        }
        setMmkv(COUNTDOWN_LIST_KEY, Gson().toJson(list))
    }

    /**
     * 获取完整的倒数日列表
     */
    fun getCountdownList(): ArrayList<CountdownBean> {
        val countdownStr = getMmkvString(COUNTDOWN_LIST_KEY)
        if (TextUtils.isEmpty(countdownStr)) return arrayListOf()
        // The TypeToken keeps the generic element type, so Gson builds CountdownBean objects
        // rather than maps.
        val listType: Type = object : TypeToken<List<CountdownBean>>() {}.type
        return Gson().fromJson(countdownStr, listType)
    }

    /**
     * 添加一个新的倒数日 (添加到最前面)
     */
    fun addCountdown(item: CountdownBean) {
        // Removing first means the new item sits alone at index 0 with its id, at the cost of an
        // extra read and write.
        removeCountdown(item) // 防止 id 重复
        val list = getCountdownList()
        list.add(0, item)
        saveList(list)
    }

    /**
     * 编辑 / 修改 一个现有的倒数日
     */
    fun updateCountdown(item: CountdownBean) {
        val list = getCountdownList()
        // 先清除所有旧 id 的数据，再插进去，确保更新唯一性
        list.removeAll { it.id == item.id }
        // The edited item is appended, so an edit moves the entry from its old position to the end
        // of the list.
        list.add(item)
        saveList(list)
    }

    /**
     * 删除一个倒数日
     */
    fun removeCountdown(item: CountdownBean) {
        val list = getCountdownList()
        // 删除所有相同 id 的数据
        list.removeAll { it.id == item.id }
        saveList(list)
    }
}
