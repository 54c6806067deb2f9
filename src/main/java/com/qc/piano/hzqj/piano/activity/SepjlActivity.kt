/*
 * Runs a pitch-checking screen: the user taps one of twelve note views, which sets a target
 * frequency, and frequencies reported by AudioPitchDetector are shown and compared against that
 * target. initView wires the click handlers, creates the detector with this activity as its
 * listener, resets the display and asks for the microphone permission; detection starts only once
 * that permission is granted. Detector callbacks move onto a main-thread coroutine scope before
 * touching views, and evaluateTuning turns each reading into a TuningState that updateTuningHint
 * writes as text. selectedNote and targetFrequency are the shared state read by both the display
 * refresh and the pitch callback.
 */
package com.qc.piano.hzqj.piano.activity

import android.Manifest
import android.annotation.SuppressLint
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.audio.AudioPitchDetector
import app.util.TopPermissionDialog
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.abs

class SepjlActivity : BaseActivity(), AudioPitchDetector.PitchListener {

    // 调音状态
    enum class TuningState {
        TOO_LOW,
        IN_TUNE,
        TOO_HIGH
    }

    private lateinit var pitchDetector: AudioPitchDetector
    /**
     * Dispatchers.Main makes every launched block run on the UI thread so it can touch views;
     * SupervisorJob keeps one failed block from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob()) // 主线程作用域
    /**
     * 0 means no note selected; 1 to 12 match tv_note_1 to tv_note_12, and updateNoteViews marks
     * only the matching view as selected.
     */
    var selectedNote = 0
    /**
     * 0 means no target, which makes onPitchDetected show the reading without judging it; click
     * handlers must set this before calling updateNoteViews, which displays it.
     */
    var targetFrequency = 0f


    override fun getLayoutId(): Int {
        return R.layout.activity_sepjl
    }

    // 启动音频检测
    private fun startDetection() {
        // Checked again here so a call without the permission does nothing rather than starting
        // the detector.
        if (pitchDetector.hasRecordPermission()) {
            pitchDetector.startDetection()
        }
    }

    // 评估音准状态
    private fun evaluateTuning(actual: Float, target: Float): TuningState {
        // 按目标频率选择容差
        val errorMargin = when {
            // The tolerance is an absolute Hz band chosen by the target: below 100 Hz it is 2,
            // from 100 to below 300 it is 3, and from 300 up it is 5; a 145 target uses 3 and a
            // 440 target uses 5.
            target < 100 -> 2f
            target < 300 -> 3f
            else -> 5f
        }

        val diff = actual - target
        // The percentage only goes to the log and plays no part in the decision below; it divides
        // by target, so the only caller passes a target above zero.
        val percentageDiff = (abs(diff) / target) * 100
        Log.e("GuitarActivity", "频率差: ${diff}Hz (${String.format("%.1f", percentageDiff)}%)")


        // A difference exactly equal to the margin counts as in tune. Example: target 440 and
        // actual 446 give diff 6, above 5, so TOO_HIGH; target 145 and actual 142.5 give diff
        // -2.5, within 3, so IN_TUNE.
        return when {
            diff < -errorMargin -> {
                TuningState.TOO_LOW
            }

            diff > errorMargin -> {
                TuningState.TOO_HIGH
            }

            else -> {
                TuningState.IN_TUNE
            }
        }
    }

    // 更新UI提示
    @SuppressLint("SetTextI18n")
    private fun updateTuningHint(state: TuningState) {
        when (state) {
            TuningState.TOO_LOW -> {
                findViewById<TextView>(R.id.tv_des).text = "偏低"
            }

            TuningState.IN_TUNE -> {
                findViewById<TextView>(R.id.tv_des).text = "标准"
            }

            TuningState.TOO_HIGH -> {
                findViewById<TextView>(R.id.tv_des).text = "偏高"
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateNoteViews() {
        // 更新音符选中状态
        findViewById<TextView>(R.id.tv_note_1).isSelected = selectedNote == 1
        findViewById<TextView>(R.id.tv_note_2).isSelected = selectedNote == 2
        findViewById<TextView>(R.id.tv_note_3).isSelected = selectedNote == 3
        findViewById<TextView>(R.id.tv_note_4).isSelected = selectedNote == 4
        findViewById<TextView>(R.id.tv_note_5).isSelected = selectedNote == 5
        findViewById<TextView>(R.id.tv_note_6).isSelected = selectedNote == 6
        findViewById<TextView>(R.id.tv_note_7).isSelected = selectedNote == 7
        findViewById<TextView>(R.id.tv_note_8).isSelected = selectedNote == 8
        findViewById<TextView>(R.id.tv_note_9).isSelected = selectedNote == 9
        findViewById<TextView>(R.id.tv_note_10).isSelected = selectedNote == 10
        findViewById<TextView>(R.id.tv_note_11).isSelected = selectedNote == 11
        findViewById<TextView>(R.id.tv_note_12).isSelected = selectedNote == 12

        // 更新显示文本
        if (selectedNote == 0) {
            targetFrequency = 0f
            findViewById<TextView>(R.id.tv_des).text = ""
            findViewById<TextView>(R.id.tv_rate).text = "000"
            findViewById<TextView>(R.id.tv_rate_mor).text = "标准频率：D3：HZ"
        } else {
            findViewById<TextView>(R.id.tv_des).text = ""
            findViewById<TextView>(R.id.tv_rate).text = "000"
            // toInt truncates, so a target of 255.9 would show as 255.
            findViewById<TextView>(R.id.tv_rate_mor).text = "标准频率：${targetFrequency.toInt()}：HZ"
        }
    }

    @SuppressLint("SetTextI18n")
    private fun requestAudioPermission() {
        // 显示权限请求对话框
        val permissionDialog = TopPermissionDialog(this, 4).apply {
            show()
        }

        // 使用RxPermissions请求录音权限
        val rxPermissions = RxPermissions(this)
        rxPermissions.request(Manifest.permission.RECORD_AUDIO)
            .subscribe { granted ->
                permissionDialog.dismiss()
                if (granted) {
                    // 权限已授予，启动音频检测
                    startDetection()
                } else {
                    // 权限拒绝处理
                    findViewById<TextView>(R.id.tv_rate).text = "需要录音权限"
                }
            }
    }

    /**
     * Cancelling the scope drops any pending view updates queued by late callbacks. This assumes
     * initView has already created pitchDetector.
     */
    override fun onDestroy() {
        super.onDestroy()
        pitchDetector.release()
        scope.cancel() // 取消协程作用域
    }


    override fun onPitchDetected(frequency: Float) {
        // Logged before launching, so every reading reaches the log even after the scope is
        // cancelled and the view update no longer runs.
        Log.e("GuitarActivity", "检测到频率: ${frequency}Hz, 标准频率: ${targetFrequency}Hz")
        // targetFrequency is read when the block runs on the main thread, not when the callback
        // fires, so a note tapped in between is the one compared against.
        scope.launch {
            findViewById<TextView>(R.id.tv_rate).text = frequency.toInt().toString()
            // 如果有目标频率，评估音准状态
            if (targetFrequency > 0) {
                evaluateTuning(frequency, targetFrequency).also {
                    updateTuningHint(it)
                    Log.e("GuitarActivity", "调音状态: $it")
                }
            }
        }
    }

    override fun onError(error: String) {
        // Resets the reading and hint to the same placeholders updateNoteViews uses; the error
        // text itself is not shown.
        scope.launch {
            findViewById<TextView>(R.id.tv_rate).text = "000"
            findViewById<TextView>(R.id.tv_des).text = ""
        }
    }

    override fun initView() {
        setupTopBar(findViewById<RelativeLayout>(R.id.rl_top), true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // 初始化音频管理器
        pitchDetector = AudioPitchDetector(this)
        pitchDetector.setListener(this)

        // 设置音符点击监听
        findViewById<TextView>(R.id.tv_note_1).setOnClickListener {
            // Each handler sets targetFrequency before updateNoteViews, since that method displays
            // the target and, for a nonzero selection, leaves it unchanged.
            targetFrequency = 255f
            selectedNote = 1
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_2).setOnClickListener {
            targetFrequency = 280f
            selectedNote = 2
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_3).setOnClickListener {
            targetFrequency = 315f
            selectedNote = 3
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_4).setOnClickListener {
            targetFrequency = 330f
            selectedNote = 4
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_5).setOnClickListener {
            targetFrequency = 370f
            selectedNote = 5
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_6).setOnClickListener {
            targetFrequency = 420f
            selectedNote = 6
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_7).setOnClickListener {
            targetFrequency = 145f
            selectedNote = 7
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_8).setOnClickListener {
            targetFrequency = 265f
            selectedNote = 8
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_9).setOnClickListener {
            targetFrequency = 290f
            selectedNote = 9
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_10).setOnClickListener {
            targetFrequency = 350f
            selectedNote = 10
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_11).setOnClickListener {
            targetFrequency = 390f
            selectedNote = 11
            updateNoteViews()
        }

        findViewById<TextView>(R.id.tv_note_12).setOnClickListener {
            targetFrequency = 440f
            selectedNote = 12
            updateNoteViews()
        }


        // 初始化UI
        updateNoteViews()

        // 请求录音权限
        requestAudioPermission()
    }


}
