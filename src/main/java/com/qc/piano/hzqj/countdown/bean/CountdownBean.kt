package com.qc.piano.hzqj.countdown.bean

/**
 * Description  事件本地数据
 * @param id       唯一标识符 (用于增删改查)
 * @param title    倒数的事件名称
 * @param mYear    目标年
 * @param mMonth   目标月
 * @param mDay     目标日
 * @param mIncident 事件内容
 */
class CountdownBean(
    var id: Int = 0,
    var title: String = "",
    var mYear: Int = 0,
    var mMonth: Int = 0,
    var mDay: Int = 0,
    var mIncident: String = ""
)
