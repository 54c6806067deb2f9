/*
 * Shows a wheel picker for an event category. It starts on initialIncident, follows the wheel's
 * current item in selectedIncident as the user scrolls, and reports that value to selectListener
 * only when sure is tapped. Cancel dismisses without reporting.
 */
package app.countdown.dialog

import android.app.Activity
import android.widget.TextView
import app.ui.base.BaseDialog
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.countdown.view.WheelView

/**
 * 事件选择弹窗
 *
 */
class IncidentSelectDialog(activity: Activity, private val initialIncident: String) : BaseDialog(activity) {


    override val layoutId: Int = R.layout.dialog_incident_select

    override fun computeWidthRatio(): Float {
        return .8f
    }

    private val incidents = mutableListOf("事件", "生日", "纪念日", "节日", "工作")//事件项
    /**
     * If initialIncident is not one of the five items, the wheel stays where it is, yet confirming
     * without scrolling still returns that unlisted value.
     */
    private var selectedIncident = initialIncident

    fun interface OnIncidentSelectListener {
        fun onIncidentSelected(incident: String)
    }

    var selectListener: OnIncidentSelectListener? = null

    fun setOnIncidentSelectListener(lisenter: OnIncidentSelectListener?) {
        selectListener = lisenter
    }

    override fun initViews() {
        findViewById<WheelView>(R.id.countdown_scroll_incident_select).apply {
            setItems(incidents)
            // The items are distinct, so at most one index matches.
            for (i in incidents.indices) {
                if (incidents[i] == initialIncident) {
                    setSelection(i)
                }
            }
            setOnWheelViewListener(object : WheelView.OnWheelViewListener() {
                override fun onSelected(selectedIndex: Int, item: String) {
                    // This changes only on wheel callbacks; until then the confirmed value is the
                    // initial one.
                    selectedIncident = item
                }
            })
        }
        findViewById<TextView>(R.id.countdown_tv_select_sure).setOnClickListener {
            selectListener?.onIncidentSelected(selectedIncident)
            dismiss()
        }
        findViewById<TextView>(R.id.countdown_tv_select_cancel).setOnClickListener { dismiss() }
    }
}
