/*
 * Runs a tuner screen for ukulele or bass, with the intent extra "type" choosing one of two
 * four-note lists that feed a GuitarNoteAdapter and the four string images. Tapping a note makes
 * it the only selected item, sets standardFrequency from a fixed table and shows just that
 * string's image. Once record permission is granted, the AudioPitchDetector reports frequencies to
 * onPitchDetected. That method posts UI work to a main-thread coroutine scope, which shows the
 * rounded frequency and, when a target is set, a low, in-tune or high label.
 */
package com.qc.piano.hzqj.piano.activity

import android.Manifest
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPitchDetector
import app.theory.adapter.GuitarNoteAdapter
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.piano.bean.GuitarNoteBean
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.util.TopPermissionDialog
import kotlin.math.abs

/**
 * Implements PitchListener so the detector's callbacks land here after initView registers this
 * activity with setListener.
 */
class YkllAndBsActivity:BaseActivity(), AudioPitchDetector.PitchListener {

    /**
     * Created in initView; startDetection and onDestroy both read it, so neither may run before
     * initView.
     */
    lateinit var pitchDetector: AudioPitchDetector

    /**
     * Assigned only inside the two branches below, so it stays null for any other type value.
     */
    var noteAdapter: GuitarNoteAdapter? = null

    // 1:尤克里里, 2:贝斯
    var instrumentType = 1

    // 尤克里里音名数据: G, C, E, A（对应 id 1, 2, 3, 4）
    private val ukuleleNotes = mutableListOf(
        GuitarNoteBean(1, "G", false),
        GuitarNoteBean(2, "C", false),
        GuitarNoteBean(3, "E", false),
        GuitarNoteBean(4, "A", false)
    )

    // 贝斯音名数据: E, A, D, G（对应 id 1, 2, 3, 4）
    private val bassNotes = mutableListOf(
        GuitarNoteBean(1, "E", false),
        GuitarNoteBean(2, "A", false),
        GuitarNoteBean(3, "D", false),
        GuitarNoteBean(4, "G", false)
    )

    // 标准频率
    var standardFrequency = 0f

    //调音状态
    enum class TuneState {TOO_LOW, IN_TUNE, TOO_HIGH }

    override fun getLayoutId(): Int = R.layout.activity_ykll_and_bs

    override fun initView() {
        setupTopBar(findViewById<RelativeLayout>(R.id.rl_top), true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 初始化音频管理器
        pitchDetector = AudioPitchDetector(this)
        // Registered here, before requestRecordPermission can start detection.
        pitchDetector.setListener(this)

        // 接收传递的乐器类型：1=尤克里里, 2=贝斯
        instrumentType = intent.getIntExtra("type", 1)

        // A type other than 1 or 2 matches no branch: no adapter is set and the title and images
        // stay as laid out. Permission is still requested, and pitches still show, but with no
        // label because standardFrequency stays 0.
        when (instrumentType) {
            1 -> { // 尤克里里：G, C, E, A
                findViewById<ImageView>(R.id.iv_guitar_e).setImageResource(R.mipmap.guitar_note_g)
                findViewById<ImageView>(R.id.iv_guitar_b).setImageResource(R.mipmap.guitar_note_c)
                findViewById<ImageView>(R.id.iv_guitar_g).setImageResource(R.mipmap.guitar_note_e)
                findViewById<ImageView>(R.id.iv_guitar_d).setImageResource(R.mipmap.guitar_note_a)
                findViewById<TextView>(R.id.tv_title).text = "尤克里里"
                // 初始化尤克里里音名列表
                noteAdapter = GuitarNoteAdapter()
                findViewById<RecyclerView>(R.id.rv_note).adapter = noteAdapter
                // Clearing every flag before setting the one with the matching id keeps at most
                // one note selected. The update call then recomputes the target, and
                // notifyDataSetChanged redraws every row.
                noteAdapter!!.setOnItemClickListener { note ->
                    ukuleleNotes.forEach { it.isSelected = false }
                    ukuleleNotes.find { it.id == note.id }?.isSelected = true
                    updateUkuleleTuning()
                    noteAdapter?.notifyDataSetChanged()
                }
                noteAdapter!!.setNewInstance(ukuleleNotes)
                // No note starts selected, so this takes the else path: the target is 0 and all
                // four string images are hidden.
                updateUkuleleTuning()
            }

            2 -> { // 贝斯：E, A, D, G
                findViewById<ImageView>(R.id.iv_guitar_e).setImageResource(R.mipmap.guitar_note_e)
                findViewById<ImageView>(R.id.iv_guitar_b).setImageResource(R.mipmap.guitar_note_a)
                findViewById<ImageView>(R.id.iv_guitar_g).setImageResource(R.mipmap.guitar_note_d)
                findViewById<ImageView>(R.id.iv_guitar_d).setImageResource(R.mipmap.guitar_note_g)
                findViewById<TextView>(R.id.tv_title).text = "贝斯"
                // 初始化贝斯音名列表
                noteAdapter = GuitarNoteAdapter()
                findViewById<RecyclerView>(R.id.rv_note).adapter = noteAdapter
                // Same single-selection pattern as the ukulele branch, but over bassNotes and
                // updateBassTuning.
                noteAdapter!!.setOnItemClickListener { note ->
                    bassNotes.forEach { it.isSelected = false }
                    bassNotes.find { it.id == note.id }?.isSelected = true
                    updateBassTuning()
                    noteAdapter?.notifyDataSetChanged()
                }
                noteAdapter!!.setNewInstance(bassNotes)
                updateBassTuning()
            }
        }

        requestRecordPermission()
    }

    private fun requestRecordPermission() {
        // The dialog stays up while the system prompt is shown and is dismissed in the subscriber
        // whatever the answer.
        val dialog = TopPermissionDialog(this, 4)
        dialog.show()
        // The emitted boolean is the grant result. A denial writes a message into tv_rate, and
        // detection is never started.
        RxPermissions(this).request(Manifest.permission.RECORD_AUDIO).subscribe {
            dialog.dismiss()
            if (it) {
                startDetection()
            } else {
                findViewById<TextView>(R.id.tv_rate).text = "需要录音权限"

            }
        }
    }

    private fun startDetection() {
        // 开始检测
        if (pitchDetector.hasRecordPermission()) {
            pitchDetector.startDetection()
        }
    }


    // 协程作用域，与Activity生命周期绑定
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())


    /**
     * Releasing the detector and cancelling the scope stops further callbacks from touching views.
     * This relies on initView having set pitchDetector.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放资源
        pitchDetector.release()
        // 取消所有协程
        scope.cancel()
    }

    /**
     * The logging runs on the calling thread, but the view updates are posted to scope, which runs
     * on Dispatchers.Main. After onDestroy cancels the scope, launch starts nothing. For example,
     * 262.7 Hz is shown as "262".
     */
    override fun onPitchDetected(frequency: Float) {
        // 实时更新频率显示
        Log.e("GuitarActivity", "检测到频率: ${frequency}Hz, 标准频率: ${standardFrequency}Hz")

        // 在主线程更新频率和调音状态
        scope.launch {
            // 更新UI
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate).text =
                "${frequency.toInt()}"

            // 计算调音状态（与标准频率比较）
            if (standardFrequency > 0) {
                // Reads standardFrequency when the coroutine runs, so a note tapped in between
                // changes the target used for a reading already in flight.
                val tuneState = calculateTuneState(frequency, standardFrequency)
                 showTuneStatus(tuneState)
                Log.e("GuitarActivity", "调音状态: $tuneState")
            }

         }

    }

    /**
     * 计算调音状态（判断是否准确）
     * @param detected 检测到的实际频率
     * @param standard 目标标准频率
     */
    private fun calculateTuneState(
        detected: Float,
        standard: Float
    ): TuneState {
        // 根据标准频率设置不同的调音容差
        val tolerance = when {
            // Examples: a ukulele C target of 260 gets ±3 Hz, A at 440 gets ±5 Hz, and bass E at
            // 95 gets ±2 Hz.
            standard < 100 -> 2f // 低频段：±2Hz
            standard < 300 -> 3f // 中频段：±3Hz
            else -> 5f // 高频段：±5Hz
        }


        // 计算与标准频率的差值
        val diff = detected - standard
        // Used only in the log line below; it does not affect the result.
        val diffPercentage = (abs(detected - standard)/standard *100)
        Log.e("GuitarActivity", "频率差: ${diff}Hz (${String.format("%.1f", diffPercentage)}%)")

        // 判断调音状态
        return when {
            // The limits count as in tune. With target 260 and tolerance 3, 256 gives -4 and
            // TOO_LOW, 257 gives -3 and IN_TUNE, and 263.5 gives 3.5 and TOO_HIGH.
            diff < -tolerance -> TuneState.TOO_LOW // 偏低：频率比目标低超过容差

            diff > tolerance -> TuneState.TOO_HIGH // 偏高：频率比目标高超过容差

            else -> TuneState.IN_TUNE // 准确：在容差范围内
        }
    }

    /** 更新尤克里里调音逻辑 */
    private fun updateUkuleleTuning() {
        // Takes the first selected note; the click handler ensures there is at most one.
        val selectedNote = ukuleleNotes.find { it.isSelected }
        if (selectedNote != null) {
            highlightUkuleleString(selectedNote.id)
            // This local shadows the field, so the field is written through this below, and the
            // label shows the local Int, for example "标准频率：390：HZ".
            val standardFrequency = when (selectedNote.id) {
                1 -> 390 // G
                2 -> 260 // C
                3 -> 325 // E
                4 -> 440 // A
                else -> 0
            }
            this.standardFrequency = standardFrequency.toFloat()
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = ""
            // Resetting the reading and label stops values measured against the previous target
            // from lingering until the next pitch arrives.
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate).text = "000"
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate_mor).text = "标准频率：${standardFrequency}：HZ"
        } else {
            // Zero turns off the verdict, because onPitchDetected only compares when the target is
            // above 0.
            standardFrequency = 0.0f
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = ""
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate).text = "000"
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate_mor).text = "标准频率：D3：HZ"
            // Id 0 matches none of the four checks, so all string images are hidden.
            highlightUkuleleString(0)
        }
    }

    /** 更新贝斯调音逻辑 */
    private fun updateBassTuning() {
        val selectedNote = bassNotes.find { it.isSelected }
        if (selectedNote != null) {
            highlightBassString(selectedNote.id)
            // Bass targets share the same field and display path as the ukulele table; all four
            // fall below 300, so they get tolerances of 2 or 3 Hz.
            val standardFrequency = when (selectedNote.id) {
                1 -> 95 // E
                2 -> 120 // A
                3 -> 145 // D
                4 -> 195 // G
                else -> 0
            }
            this.standardFrequency = standardFrequency.toFloat()
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = ""
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate).text = "000"
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate_mor).text = "标准频率：${standardFrequency}：HZ"
        } else {
            standardFrequency = 0.0f
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = ""
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate).text = "000"
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate_mor).text = "标准频率：D3：HZ"
            highlightBassString(0)
        }
    }

    /**
     * Maps note id to image view by position only. The images were swapped per instrument in
     * initView, so for bass iv_guitar_b shows A.
     */
    private fun highlightBassString(selectedId: Int) {
        findViewById<ImageView>(R.id.iv_guitar_e).visibility = if (selectedId == 1) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_guitar_b).visibility = if (selectedId == 2) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_guitar_g).visibility = if (selectedId == 3) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_guitar_d).visibility = if (selectedId == 4) View.VISIBLE else View.GONE
    }

    /**
     * Identical to highlightBassString; for the ukulele, id 1 shows iv_guitar_e, which initView
     * set to the G image.
     */
    private fun highlightUkuleleString(selectedId: Int) {
        findViewById<ImageView>(R.id.iv_guitar_e).visibility = if (selectedId == 1) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_guitar_b).visibility = if (selectedId == 2) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_guitar_g).visibility = if (selectedId == 3) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_guitar_d).visibility = if (selectedId == 4) View.VISIBLE else View.GONE
    }

    private fun showTuneStatus(
        tuneState: TuneState
    ) {
        // The when covers all three enum values, so tv_des always gets one of three labels.
        when (tuneState) {
            TuneState.TOO_LOW ->  {this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = "偏低" }
            TuneState.IN_TUNE ->  {this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = "标准" }
            TuneState.TOO_HIGH ->  {this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = "偏高" }
        }
    }

    /**
     * Clears the display through the same main-thread scope, but leaves the detector running and
     * the selected target unchanged.
     */
    override fun onError(error: String) {
        scope.launch {
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_rate).text = "000"
            this@YkllAndBsActivity.findViewById<TextView>(R.id.tv_des).text = ""
        }
    }
}
