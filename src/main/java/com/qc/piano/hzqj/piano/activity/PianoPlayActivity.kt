/*
 * The keyboard screen turns seek bar progress into a 0 to 1 scroll fraction and lets the record
 * button toggle a MediaRecorder. recorder and recordFile are set together only after a successful
 * start and cleared together at the top of stopRecord, so a non-null recorder marks a running
 * recording. A stopped recording is saved through insert with its duration and a readable size,
 * and onDestroy stops any running one.
 */
package com.qc.piano.hzqj.piano.activity

import android.Manifest
import android.media.MediaRecorder
import android.os.SystemClock
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import app.audio.SoundManager
import app.util.checkPermisssion
import app.util.extClick
import app.util.showShortToast
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.piano.bean.RecordBean
import com.qc.piano.hzqj.piano.utils.getRecordId
import com.qc.piano.hzqj.piano.utils.insert
import com.qc.piano.hzqj.piano.widget.PianoKeyboardView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The piano screen: the 88-key keyboard, a seek bar that scrolls it, and a record button whose
 * recordings go into the list of the recordings tab.
 */
class PianoPlayActivity : BaseActivity() {

    private lateinit var pianoView: PianoKeyboardView
    private lateinit var tvRecord: TextView
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L

    override fun getLayoutId(): Int = R.layout.activity_piano_play

    override fun initView() {
        setupTopBar(findViewById<RelativeLayout>(R.id.rl_top), true)
        // MyApplication loads the sounds only in the main process; a second call does nothing.
        SoundManager.preload(this)
        findViewById<TextView>(R.id.tv_back).setOnClickListener { finish() }

        pianoView = findViewById(R.id.piano_view)
        pianoView.attachSoundPool()
        findViewById<SeekBar>(R.id.sb_scroll).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Float division, e.g. progress 25 of max 100 gives 0.25.
                pianoView.setScrollProgress(progress.toFloat() / seekBar.max)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })

        tvRecord = findViewById(R.id.tv_record)
        // A 500 ms throttle keeps a quick double tap from starting and stopping at once.
        tvRecord.extClick(500) {
            if (recorder == null) {
                // Type 4 shows the microphone texts; startRecord runs only once RECORD_AUDIO is
                // granted.
                checkPermisssion(4, arrayOf(Manifest.permission.RECORD_AUDIO)) { startRecord() }
            } else {
                stopRecord()
            }
        }
    }

    private fun startRecord() {
        val dir = File(getExternalFilesDir(null) ?: filesDir, "record")
        dir.mkdirs()
        val name = "录音" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val file = File(dir, "$name.mp3")
        val mediaRecorder = MediaRecorder()
        try {
            // MediaRecorder needs this order: source, format, encoder, file, then prepare and
            // start; a failing step throws into the catch below.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            // Frees the microphone; the fields stay null, so the button still starts a new
            // recording.
            mediaRecorder.release()
            showShortToast("录音失败")
            return
        }
        recorder = mediaRecorder
        recordFile = file
        // elapsedRealtime is not affected by wall-clock changes, so the duration stays correct.
        recordStart = SystemClock.elapsedRealtime()
        tvRecord.text = "停止"
    }

    /**
     * Stops the running recording and stores it as the newest entry of the record list.
     */
    private fun stopRecord() {
        val mediaRecorder = recorder ?: return
        val file = recordFile ?: return
        // Cleared before stop() so the screen returns to idle even if stop throws.
        recorder = null
        recordFile = null
        tvRecord.text = "录音"
        // Measured at the tap, before stop() finishes.
        val durationMs = SystemClock.elapsedRealtime() - recordStart
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // stop() throws when nothing was recorded; the file is then unusable.
            mediaRecorder.release()
            file.delete()
            showShortToast("录音失败")
            return
        }
        mediaRecorder.release()
        // file.length() is read after stop, so the size covers the finished file.
        insert(RecordBean(getRecordId(), file.absolutePath, durationMs, readableSize(file.length()), System.currentTimeMillis()))
        showShortToast("录音已保存")
    }

    /**
     * E.g. 512 gives "512B", 1536 gives "1.5KB" and 2621440 gives "2.5MB"; Locale.US keeps the
     * decimal point a dot.
     */
    private fun readableSize(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1fMB", bytes / 1024f / 1024f)
        bytes >= 1024 -> String.format(Locale.US, "%.1fKB", bytes / 1024f)
        else -> "${bytes}B"
    }

    override fun onDestroy() {
        // Saves a recording still running when the screen closes; with none it returns at once.
        stopRecord()
        super.onDestroy()
    }
}
