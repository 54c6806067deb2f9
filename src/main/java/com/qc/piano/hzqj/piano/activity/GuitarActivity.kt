/*
 * Runs a guitar tuner screen where the user picks one of six strings, which sets a target
 * frequency and shows that string's highlight image. After the record-audio permission is granted,
 * an AudioPitchDetector reports frequencies to onPitchDetected. That callback shows the value and,
 * when a target is set, classifies it against the target with a tolerance. targetFrequency is the
 * state shared by selection and detection, and it stays 0 until a string is selected, so no
 * verdict is shown before then. onDestroy releases the detector and cancels the coroutine scope.
 */
package com.qc.piano.hzqj.piano.activity

import android.Manifest
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import app.util.TopPermissionDialog
import app.theory.adapter.GuitarNoteAdapter
import app.audio.AudioPitchDetector
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.piano.bean.GuitarNoteBean
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.activity_guitar.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

class GuitarActivity : BaseActivity() , AudioPitchDetector.PitchListener{

    var  noteAdapter:GuitarNoteAdapter? = null
    /**
     * Ids 1 to 6 are the keys that updateSelectedNote maps to frequencies and highlightString maps
     * to images; all start unselected, so the first updateSelectedNote call takes the no-selection
     * branch.
     */
    val notes = mutableListOf<GuitarNoteBean>(GuitarNoteBean(1,"E",false),GuitarNoteBean(2,"B",false)
        ,GuitarNoteBean(3,"G",false),GuitarNoteBean(4,"D",false),GuitarNoteBean(5,"A",false),GuitarNoteBean(6,"E",false))

    /**
     * Zero means no target, and onPitchDetected skips classification while it is zero.
     */
    var targetFrequency = 0f

    lateinit var pitchDetector: AudioPitchDetector
    /**
     * The Main dispatcher lets launched blocks touch views, and SupervisorJob keeps one failed
     * launch from cancelling the others.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Tolerance widens with pitch: 2 Hz below 100, 3 Hz below 300, otherwise 5 Hz. For example,
     * target 110 with detected 114 gives diff 4, which is above 3, so the result is TOO_HIGH;
     * detected 108 gives -2, which is IN_TUNE.
     */
    private fun checkTuning(detected: Float, target: Float): TuneState {
        val tolerance = when {
            target < 100 -> 2f
            target < 300 -> 3f
            else -> 5f
        }
        val diff = detected - target
        val diffPercentage = (diff.absoluteValue / target) * 100//差异百分比（仅用于日志）
        Log.e("GuitarActivity", "频率差: ${diff}Hz (${"%.1f".format(diffPercentage)}%)")
        return when {
            diff < -tolerance -> TuneState.TOO_LOW
            diff > tolerance -> TuneState.TOO_HIGH
            else -> TuneState.IN_TUNE
        }
    }

    enum class TuneState {TOO_LOW, IN_TUNE, TOO_HIGH }

    private fun requestRecordPermission() {
        val dialog = TopPermissionDialog(this, 4)
        dialog.show()
        // The dialog is dismissed on any result; on denial detection never starts and only a
        // message is shown.
        RxPermissions(this).request(Manifest.permission.RECORD_AUDIO).subscribe {
            dialog.dismiss()
            if (it) startDetectionIfAllowed() else tv_rate.text="需要录音权限"
        }
    }

    private fun startDetectionIfAllowed() {
        // The detector's own permission check must pass before detection starts.
        if (pitchDetector.hasRecordPermission()) pitchDetector.startDetection()
    }

    override fun initView() {
        val layout = findViewById<RelativeLayout>(R.id.rl_top)
        setupTopBar(layout,true)
        iv_back.setOnClickListener { onBackClicked(it) }
        pitchDetector = AudioPitchDetector(this)
        pitchDetector.setListener(this)

        noteAdapter = GuitarNoteAdapter()
        rv_note.adapter = noteAdapter
        // Clearing every flag before marking the matching id keeps at most one string selected;
        // the target is updated before the list is redrawn.
        noteAdapter!!.setOnItemClickListener {
            notes.forEach {
                it.isSelected=false
            }
            val first = notes.firstOrNull { c->c.id==it.id }
            first?.isSelected=true
            updateSelectedNote()
            noteAdapter?.notifyDataSetChanged()
        }
        noteAdapter!!.setNewInstance(notes)
        updateSelectedNote()

        // This is requested last, so the detector and its listener already exist if permission is
        // granted at once.
        requestRecordPermission()
    }

   private fun onBackClicked(view: View) = finish()

    private fun updateSelectedNote() {
        val selected = notes.firstOrNull { it.isSelected }
        if (selected != null) {
            highlightString(selected.id)
            // For example, id 5 gives 110 Hz; an unknown id gives 0, which turns classification
            // off.
            val frequency = when (selected.id) {
                1 -> 325
                2 -> 245
                3 -> 196
                4 -> 147
                5 -> 110
                6 -> 82
                else -> 0
            }
            targetFrequency = frequency.toFloat()
            tv_des.text=""
            tv_rate.text="000"
            tv_rate_mor.text="标准频率：$frequency：HZ"
        }else{
            tv_des.text=""
            tv_rate.text="000"
            tv_rate_mor.text="标准频率：D3：HZ"
            targetFrequency=0f
            // Index 0 matches no image, so all six highlights are hidden.
            highlightString(0)
        }
    }

    private fun showTuningState(state: TuneState) {
        when (state) {
            TuneState.TOO_LOW -> tv_des.text="偏低"
            TuneState.IN_TUNE -> tv_des.text="标准"
            TuneState.TOO_HIGH-> tv_des.text="偏高"
        }
    }

    private fun highlightString(stringIndex: Int) {
        iv_guitar_e.visibility = if (stringIndex==1) View.VISIBLE else View.GONE
        iv_guitar_b.visibility = if (stringIndex==2) View.VISIBLE else View.GONE
        iv_guitar_g.visibility = if (stringIndex==3) View.VISIBLE else View.GONE
        iv_guitar_d.visibility = if (stringIndex==4) View.VISIBLE else View.GONE
        iv_guitar_a.visibility = if (stringIndex==5) View.VISIBLE else View.GONE
        iv_guitar_e2.visibility = if (stringIndex==6) View.VISIBLE else View.GONE
    }


    override fun getLayoutId(): Int =R.layout.activity_guitar

    override fun onDestroy() {
        super.onDestroy()
        pitchDetector.release()
        // Cancelling the scope drops pending UI updates from callbacks that arrive after
        // destruction.
        scope.cancel()
    }

    override fun onPitchDetected(frequency: Float) {
        Log.e("GuitarActivity", "检测到频率: ${frequency}Hz, 标准频率: ${targetFrequency}Hz")
        // View updates run on the main scope whatever thread delivers the callback; toInt
        // truncates, so 109.8 shows as 109.
        scope.launch {
            tv_rate.text=frequency.toInt().toString()
            if (targetFrequency>0f){
                val tuneState = checkTuning(frequency, targetFrequency)
                showTuningState(tuneState)
                Log.e("GuitarActivity", "调音状态: $tuneState")
            }

        }
    }

    override fun onError(error: String) {
        // An error resets the readout but keeps the selected target.
        scope.launch {
            tv_rate.text="000"
            tv_des.text=""
        }
    }
}
