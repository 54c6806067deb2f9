/*
 * Captures mono 16-bit microphone audio at 44100 Hz and hands a pitch estimate to a listener about
 * once per second. startDetection creates and starts an AudioRecord, then launches readAudioLoop
 * on the IO dispatcher. The loop keeps a sliding history of samples and analyses the newest 2048
 * samples whenever they are loud enough. It tries zero crossings over the last 1024 samples first,
 * then Hann-windowed autocorrelation, then zero crossings over the whole window. Between reports
 * only the estimate from the loudest window is kept; stopRecording ends the loop and frees the
 * recorder.
 */
package app.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class AudioPitchDetector(private val context: Context) {

    /**
     * onPitchDetected is called from the IO coroutine, while onError can come either from the
     * caller of startDetection or from that coroutine.
     */
    interface PitchListener {
        fun onPitchDetected(frequency: Float)
        fun onError(message: String)
    }

    private var listener: PitchListener? = null
    private var recordJob: Job? = null
    private var audioRecord: AudioRecord? = null
    /**
     * This is the loop condition of readAudioLoop; startDetection sets it only after recording has
     * started, and stopRecording clears it.
     */
    private var isRecording = false

    // 基本音频参数
    private val sampleRate = 44100
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * The same number serves as the recorder's buffer size in bytes and as the length, in shorts,
     * of the read buffer in readAudioLoop.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2

/**
 * A frame of 2048 samples covers about 46 ms at 44100 Hz.
 */
private val frameSize = 2048
       private val hopSize = frameSize / 2

    /**
     * Together with maxFrequency this bounds the autocorrelation lags: 44100 / 2000 gives a
     * minimum lag of 22, and 44100 / 50 gives a maximum of 882.
     */
    private val minFrequency = 50f
    private val maxFrequency = 2000f
/**
 * RMS is measured on samples scaled to about -1..1, so 0.003 is roughly -50 dBFS.
 */
private val signalThreshold = 0.003

private val detectIntervalMs: Long = 500
    private var lastDetectTime: Long = 0
    
    // 最大频率报告机制
    private var peakFrequency = 0f
    /**
     * This holds the RMS of the window that produced peakFrequency and is reset to 0 after each
     * report.
     */
    private var peakStrength = 0.0

    // 每1秒报告一次
private var reportIntervalMs: Long = 1000
    /**
     * Because this starts at 0, the first peak is reported as soon as one exists.
     */
    private var lastReportTime: Long = 0

    /**
     * Dividing by 32768 maps full scale to 1.0, so a constant 16384 gives 0.5. An empty array
     * gives 0/0 = NaN, which fails every > comparison.
     */
    private fun computeRms(samples: ShortArray): Double {
        var sum = 0.0
        for (s in samples) {
            val n = s / 32768.0
            sum += n * n
        }
        return sqrt(sum / samples.size)
    }

    // 快速检测方法
    private fun detectFastFrequency(samples: ShortArray): Float? {
        // 确保有足够的样本
        if (samples.size < frameSize) return null
        
        // 取最近的样本进行快速分析
        val recentSamples = 1024
        // With a 2048-sample window, this analyses only the newer half, about 23 ms.
        val start = samples.size - recentSamples
        
        // 计算零交叉点
        var crossings = 0
        // A value of 0 means no sign has been seen yet, so the first qualifying sample cannot
        // count as a crossing.
        var lastSign = 0
        
        // 准备音频数据
        val audioData = DoubleArray(recentSamples)
        for (i in 0 until recentSamples) {
            audioData[i] = samples[start + i] / 32768.0
        }
        
        // 计算零交叉
        for (i in 1 until recentSamples) {
            // Pairs where both samples lie within ±0.01 are skipped, so low-level noise around
            // zero adds no crossings. An exact 0 counts as positive.
            if (abs(audioData[i]) > 0.01 || abs(audioData[i-1]) > 0.01) {
                val sign = if (audioData[i] >= 0) 1 else -1
                if (lastSign != 0 && sign != lastSign) {
                    crossings++
                }
                lastSign = sign
            }
        }
        
        // 确保有足够的零交叉
        if (crossings < 2) return null
        
        // 计算频率（每周期2次零交叉）
        val frequency = (crossings / 2.0f) / (recentSamples.toFloat() / sampleRate)
        
        // 验证频率是否在有效范围内
        if (frequency < minFrequency || frequency > maxFrequency) {
            // The result is (crossings / 2) cycles over 1024 / 44100 ≈ 0.0232 s, so each crossing
            // is worth about 21.5 Hz. Ten crossings give 215.3 Hz; two crossings give 43.1 Hz and
            // are rejected here.
            return null
        }
        
        // 频率修正逻辑：如果频率高于500Hz且零交叉次数很多，可能是高次谐波
        // (a harmonic only when the signal repeats better at twice the period than at the period)
        if (frequency > 500f && crossings > 20) {
        // 尝试除以2得到基频
        val corrected = frequency / 2
        // Any estimate above 500 Hz already implies at least 24 crossings (24 give 516.8 Hz). The
        // test runs on the 1024 scaled samples, and a 600 Hz estimate compares lags 147 and 74.
        if (corrected >= minFrequency && corrected <= maxFrequency && repeatsAtDoublePeriod(audioData, frequency)) {
        Log.e("AudioManager", "快速检测频率（保守）: $corrected Hz")
        return corrected
        }
        }

        Log.e("AudioManager", "快速检测频率: $frequency Hz, 零交叉: $crossings")
        return frequency
    }

    /**
     * The loop runs on the IO dispatcher until isRecording turns false. It reads into localBuffer,
     * appends the samples to the history, analyses the newest frame, and trims the oldest samples.
     */
    private suspend fun readAudioLoop() {
        val localBuffer = ShortArray(bufferSize)
        // This boxed list is the sliding history that analysis windows are cut from.
        val buffer = mutableListOf<Short>()
        var counter = 0
        
        try {
            while (isRecording) {
                // ---------- 读音频 ----------
                val read = audioRecord?.read(localBuffer, 0, localBuffer.size) ?: 0
                if (read > 0) {
                    // Only the first read samples are valid, because the rest of localBuffer still
                    // holds data from earlier reads.
                    buffer.addAll(localBuffer.take(read))
                    val now = System.currentTimeMillis()
                    val passTime = now - lastDetectTime

                    // ---------- 条件判断更新峰值 ----------
                    val shouldDetect = if (buffer.size >= frameSize) {
                        // The gate window is the newest min(2048, localBuffer.size) samples, so a
                        // small read buffer makes this gate look at fewer samples than the
                        // analysed frame.
                        val testWindow = buffer.takeLast(min(frameSize, localBuffer.size)).toShortArray()
                        val rms = computeRms(testWindow)
                        rms > signalThreshold
                    } else {
                        passTime > detectIntervalMs
                    }

                    // ---------- 每达标就更新峰值 ----------
                    if (shouldDetect && buffer.size >= frameSize && counter == 0) {
                        // The analysis always uses the newest frameSize samples, even if more have
                        // piled up since the last pass.
                        val window = buffer.takeLast(frameSize).toShortArray()
                        
                        // 计算信号强度
                        val rms: Double = computeRms(window)
                        Log.e("AudioManager", "实时检测 - 信号强度: $rms")

                        // When localBuffer holds at least 2048 shorts, this window matches the
                        // gate window, so the two RMS values are equal.
                        if (rms > signalThreshold) {
                            lastDetectTime = now
                            // 使用快速检测方法
                            val fastFrequency = detectFastFrequency(window)
                            // The fast path signals failure with null, while detectFrequency
                            // signals failure with 0; the check below filters out the 0.
                            val frequency = fastFrequency ?: detectFrequency(window)
                            
                            if (frequency > 0 && frequency <= maxFrequency) {
                                // 保存信号最强时的频率
                                if (rms > peakStrength) {
                                    peakFrequency = frequency
                                    peakStrength = rms
                                    Log.e("AudioManager", "更新最大频率: $frequency Hz, 信号强度: $rms")
                                }
                            }
                        }

                        // ---------- 按报告间隔输出当前峰值 ----------
                        if (now - lastReportTime >= reportIntervalMs) {
                            // lastReportTime advances only when a peak is sent. After a silent
                            // interval, the next valid peak is therefore reported on the very next
                            // pass.
                            if (peakFrequency > 0) {
                                Log.e("AudioManager", "输出最大频率: $peakFrequency Hz")
                                // The listener runs on the IO thread, so UI work must be posted
                                // elsewhere.
                                listener?.onPitchDetected(peakFrequency)
                                lastReportTime = now
                                // 清零供下次统计
                                peakFrequency = 0f
                                peakStrength = 0.0
                            }
                        }
                        
                        counter = 0
                    }
                    // Trimming starts only above 4096 samples and drops the oldest 1024 at a time,
                    // on every read, so more than frameSize samples remain for the next window.
                    while (buffer.size > frameSize * 2) {
                        buffer.subList(0, hopSize).clear()
                    }
                }
                // The blocking read paces the loop. This delay yields the thread and is the point
                // where cancelling recordJob takes effect.
                delay(10) // 10ms
            }
        } catch (e: Exception) {
            Log.e("AudioManager", "音频处理错误: ${e.message}")
            // The loop has ended, but isRecording stays true, so stopRecording must be called
            // before startDetection can start again.
            listener?.onError("音频处理错误: ${e.message}")
        }
    }

    /**
     * This fallback returns 0 for fewer than frameSize samples, for a peak amplitude below 0.005,
     * or when both methods fail.
     */
    private fun detectFrequency(samples: ShortArray): Float {
        if (samples.size < frameSize) return 0f
        val audioData = DoubleArray(samples.size)
        var maxAmplitude = 0.0
        for (i in samples.indices) {
            audioData[i] = samples[i] / 32768.0
            maxAmplitude = maxOf(maxAmplitude, abs(audioData[i]))
        }
        // 信号过弱时不检测
        if (maxAmplitude < 0.005) return 0f

        // 先对加窗后的数据做自相关检测
        val windowed = applyHannWindow(audioData)
        // Autocorrelation runs on the Hann-windowed copy, while the zero-crossing fallback uses
        // the unwindowed data.
        var frequency = detectByAutocorrelation(windowed)
        
        // 如果自相关法未检测到有效频率，使用零交叉法
        if (frequency <= 0) {
            frequency = detectByZeroCrossing(audioData)
        }
        
        Log.e("AudioManager", "检测频率: $frequency, 最大幅度: $maxAmplitude")
        return frequency
    }

    private fun detectByAutocorrelation(audioData: DoubleArray): Float {
        val minLag = (sampleRate / maxFrequency).toInt()
        val maxLag = (sampleRate / minFrequency).toInt()
        val acf = mutableListOf<Pair<Int, Double>>()
        var maxCorrelation = 0.0
        var peakLag = 0
        // For 2048 samples the bound is min(882, 682), so lags run from 22 to 681. The lowest
        // frequency reachable here is 44100 / 681 ≈ 64.8 Hz.
        for (lag in minLag until min(maxLag, audioData.size / 3)) {
            // Each lag is scaled by the energy of its overlapping prefix.
            val correlation = correlationAt(audioData, lag)
            acf.add(Pair(lag, correlation))
            if (correlation > maxCorrelation) {
                maxCorrelation = correlation
                peakLag = lag
            }
        }
        Log.e("AudioManager", "最大相关性: $maxCorrelation, 最佳周期: $peakLag")
        // The best lag is the global maximum over all tested lags, and it is accepted only if its
        // normalised score reaches 0.2.
        if (maxCorrelation < 0.2) return 0f
        // For example, a peak lag of 100 gives 441 Hz, while lag 22 gives 2004.5 Hz and is
        // rejected on the next line.
        val frequency = sampleRate / peakLag.toFloat()
        if (frequency < minFrequency || frequency > maxFrequency) return 0f
        return frequency
    }

    private fun detectByZeroCrossing(audioData: DoubleArray): Float {
        var crossings = 0
        var lastSign = 0
        // 只统计幅度超过阈值处的符号变化
        for (i in 1 until audioData.size) {
            if (abs(audioData[i]) > 0.005 || abs(audioData[i-1]) > 0.005) {
                val sign = if (audioData[i] >= 0) 1 else -1
                if (lastSign != 0 && sign != lastSign) {
                    crossings++
                }
                lastSign = sign
            }
        }
        if (crossings < 2) return 0f
        // 计算频率（每周期2次零交叉）
        val coefficient = 0.5f
        // Over 2048 samples (≈ 0.0464 s), each crossing adds about 10.77 Hz, so 40 crossings give
        // about 430.7 Hz.
        val duration = audioData.size.toFloat() / sampleRate
        var frequency = (crossings * coefficient) / duration
        Log.e("AudioManager", "零交叉检测: 交叉次数=$crossings, 频率=$frequency")
    // 频率超出范围时视为无效
    if (frequency > maxFrequency || frequency < minFrequency) return 0f
    // 频率偏高且零交叉次数很多时可能是谐波，尝试除2
    if (frequency > 500f && crossings > 30) {
        val corrected = frequency / 2f
        // This test runs on the full unwindowed window. An 882 Hz estimate has a period of 50
        // samples and compares lags 100 and 50.
        if (corrected >= minFrequency && corrected <= maxFrequency && repeatsAtDoublePeriod(audioData, frequency)) {
        frequency = corrected
        Log.e("AudioManager", "零交叉检测（修正）: $frequency Hz")
        }
    }
    return frequency
    }

    // True when shifting by two periods of [frequency] matches the signal clearly better than one
    // period: the zero crossings then come from the second harmonic of a tone at half of it.
    private fun repeatsAtDoublePeriod(audioData: DoubleArray, frequency: Float): Boolean {
        val period = sampleRate / frequency
        // The two-period score must beat the one-period score by more than 0.1 before halving.
        return correlationAt(audioData, (2 * period).roundToInt()) - correlationAt(audioData, period.roundToInt()) > 0.1
    }

    /**
     * The sum of x[i] * x[i + lag] over the overlap is divided by the energy of the overlapping
     * prefix. The score can exceed 1 when the shifted part is louder, and a lag at or beyond the
     * array size yields 0.0.
     */
    private fun correlationAt(audioData: DoubleArray, lag: Int): Double {
        val overlap = 0 until audioData.size - lag
        val energy = overlap.sumOf { audioData[it] * audioData[it] }
        return if (energy > 0) overlap.sumOf { audioData[it] * audioData[it + lag] } / energy else 0.0
    }

    private fun applyHannWindow(audioData: DoubleArray): DoubleArray {
        val windowed = DoubleArray(audioData.size)
        for (i in audioData.indices) {
            // The weight is 0 at both ends and 1 in the middle, which tapers the frame edges
            // before autocorrelation.
            val windowValue = 0.5 * (1 - Math.cos(2 * Math.PI * i / (audioData.size - 1)))
            windowed[i] = audioData[i] * windowValue
        }
        return windowed
    }

    /**
     * Clearing the listener afterwards means no callback from this instance reaches it again,
     * until setListener is called.
     */
    fun release() {
        stopRecording()
        listener = null
    }

    fun setListener(listener: PitchListener) {
        this.listener = listener
    }

    /**
     * The flag is cleared first so the loop stops. Setting audioRecord to null makes any further
     * read in the loop return 0, and calling this when nothing is running does nothing harmful.
     */
    fun stopRecording() {
        isRecording = false
        recordJob?.cancel()
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
    }

    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * The permission is checked at runtime here, which is why the lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    fun startDetection() {
        if (!hasRecordPermission()) {
            listener?.onError("需要录音权限")
            return
        }
        // Repeated calls while running are ignored, so only one recorder and one loop exist at a
        // time.
        if (isRecording) {
            return
        }
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )
            // On failure the half-built recorder is released and isRecording stays false, so a
            // later call can retry.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                listener?.onError("AudioRecord初始化失败")
                audioRecord?.release()
                audioRecord = null
                return
            }
            audioRecord?.startRecording()
            isRecording = true
            // Each start creates a new scope that is not tied to any lifecycle, and recordJob is
            // the only handle for stopping it.
            recordJob = CoroutineScope(Dispatchers.IO).launch { readAudioLoop() }
        } catch (e: Exception) {
            listener?.onError("录音启动失败: ${e.message}")
        }
    }
}
