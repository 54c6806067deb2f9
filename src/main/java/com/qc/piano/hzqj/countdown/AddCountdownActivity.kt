/*
 * Edits a single countdown event, either a new one or one handed over through the companion's
 * pendingBean. start() stores the bean statically before launching, and initView() reads it to
 * pick new-event or detail mode. The date and incident dialogs and the title field write into the
 * activity's fields, and every date or title change re-checks whether saving is allowed. Saving
 * records the used id in MMKV, copies the fields back into the same bean object and passes it to
 * CountdownUtils.updateCountdown.
 */
package com.qc.piano.hzqj.countdown

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.countdown.dialog.IncidentSelectDialog
import app.countdown.dialog.SelectDateDialog
import app.util.extClick
import app.util.getMmkvInt
import app.util.setMmkv
import app.util.showShortToast
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.countdown.bean.CountdownBean
import com.qc.piano.hzqj.countdown.utils.CountdownUtils

class AddCountdownActivity : BaseActivity() {
    companion object {
        const val KEY_COUNTDOWN_ID = "countdown_id"

        // Bean handed over by start(); an id of 0 means a new event
        @JvmField
        var pendingBean: CountdownBean? = null

        /**
         * The bean goes through a static field rather than the Intent, so it must be set before
         * the activity starts; initView reads it later and nothing here resets it.
         */
        fun start(activity: Activity, bean: CountdownBean) {
            pendingBean = bean
            activity.startActivity(Intent(activity, AddCountdownActivity::class.java))
        }
    }

    private var countdownId = 0
    /**
     * Year, month and day stay 0 until a date is chosen or loaded, and 0 in any of them counts as
     * "no date" in both validity checks.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    private var incident = "事件"

    override fun getLayoutId(): Int {
        return R.layout.activity_add_countdown
    }

    override fun initView() {
        setupTopBar(findViewById<RelativeLayout>(R.id.countdown_rl_top), true)
        findViewById<ImageView>(R.id.countdown_iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.countdown_tv_date).extClick {
            SelectDateDialog(this, year, month, day).apply {
                setOnDateSelectListener { selectedYear, selectedMonth, selectedDay ->
                    year = selectedYear
                    month = selectedMonth
                    day = selectedDay
                    this@AddCountdownActivity.findViewById<TextView>(R.id.countdown_tv_date).text = "$year.$month.$day"
                    // The save button is re-enabled only here and in the title watcher; changing
                    // the incident does not affect validity.
                    this@AddCountdownActivity.findViewById<TextView>(R.id.countdown_iv_save).isEnabled = isFormValid()
                }
            }.show()
        }
        findViewById<TextView>(R.id.countdown_tv_incident).extClick {
            IncidentSelectDialog(this, incident).apply {
                setOnIncidentSelectListener {
                    incident = it
                    this@AddCountdownActivity.findViewById<TextView>(R.id.countdown_tv_incident).text = incident
                }
            }.show()
        }
        findViewById<TextView>(R.id.countdown_iv_save).extClick {
            saveCountdown()
        }
        findViewById<EditText>(R.id.countdown_edt_title).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.countdown_iv_save).isEnabled = isFormValid()
            }
        })
        // A null pendingBean falls into the else branch, so the screen opens in detail mode with
        // id 0, no date and the default incident.
        val bean = pendingBean
        if (bean != null && bean.id == 0) {
            countdownId = nextCountdownId()
            findViewById<TextView>(R.id.countdown_tv_title).text = "新建事件"
            findViewById<TextView>(R.id.countdown_tv_date).text = "请选择日期"
        } else {
            countdownId = pendingBean?.id ?: 0
            year = pendingBean?.mYear ?: 0
            month = pendingBean?.mMonth ?: 0
            day = pendingBean?.mDay ?: 0
            incident = pendingBean?.mIncident ?: "事件"
            findViewById<TextView>(R.id.countdown_tv_title).text = "事件详情"
            findViewById<EditText>(R.id.countdown_edt_title).setText(pendingBean?.title)
            findViewById<TextView>(R.id.countdown_tv_date).text = "$year.$month.$day"
            findViewById<TextView>(R.id.countdown_tv_incident).text = incident
            findViewById<TextView>(R.id.countdown_iv_save).isEnabled = isFormValid()
        }
    }

    /**
     * The title is checked without trimming, so a spaces-only title enables the button, but
     * saveCountdown then trims it and shows the title toast instead of saving.
     */
    private fun isFormValid(): Boolean {
        return findViewById<EditText>(R.id.countdown_edt_title).text.isNotEmpty()
                && year != 0 && month != 0 && day != 0
    }

    private fun saveCountdown() {
        val title = findViewById<EditText>(R.id.countdown_edt_title).text.toString().trim()
        if (title.isEmpty()) {
            showShortToast("请输入标题")
            return
        }
        if (year == 0 || month == 0 || day == 0) {
            showShortToast("请选择日期")
            return
        }
        // The id is stored before the bean is updated, and it is stored even when pendingBean is
        // null and nothing else gets saved.
        setMmkv(KEY_COUNTDOWN_ID, countdownId)
        // The fields are written into the same object that start() received, so any holder of that
        // reference sees the edits.
        pendingBean?.also {
            it.id = countdownId
            it.title = title
            it.mYear = year
            it.mMonth = month
            it.mDay = day
            it.mIncident = incident
        }?.also {
            CountdownUtils.updateCountdown(it)
        }
        finish()
    }

    private fun nextCountdownId(): Int {
        val saved = getMmkvInt(KEY_COUNTDOWN_ID)
        val maxExisting = CountdownUtils.getCountdownList().maxOfOrNull { it.id } ?: 0
        // Taking the larger of the stored id and the highest listed id avoids reusing either one;
        // for example, stored 3 and list ids 1 and 5 give 6, and an empty list counts as 0.
        return maxOf(saved, maxExisting) + 1
    }
}
