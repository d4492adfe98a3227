package com.welnenex.tabi

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.sqrt

// Speech-to-text via Android's SpeechRecognizer. On API 33+ the microphone is opened
// here and its PCM is fed to the recogniser as a segmented-session audio source;
// otherwise, or when that source fails, the recogniser opens the microphone itself.
//
//  - AudioRecord tries VOICE_COMMUNICATION first, then VOICE_RECOGNITION.
//  - Hardware NoiseSuppressor / AcousticEchoCanceler when the device offers them.
//  - The RMS of the captured audio is exposed as `level` (0..1).
//  - Continuous session: on every segment boundary recognition starts again, so
//    dictation goes on until stop().
//  - The raw PCM can also be saved to a WAV file.

@Suppress("DEPRECATION")
class Listener(
    private val context: Context,
    // Opens and closes the microphone and the WAV file off the main thread.
    private val audioWorker: Executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "tabi-audio").apply { isDaemon = true }
        },
) {
    @Volatile
    var level = 0f

    private val handler = Handler(context.mainLooper)
    private var sr: SpeechRecognizer? = null
    private var partialCb: ((String) -> Unit)? = null
    private var doneCb: ((String) -> Unit)? = null
    private var locale = "en-US"

    // Generation counter for recogniser callbacks: a callback created for an older
    // turn no longer matches and is ignored.
    private var turn = 0

    // Session generation: bumped once per start(), guards the async mic-open path
    // against a stop() or a new start() racing it.
    private var session = 0

    // The turn that next() has ended and whose restart it has posted: while it is still the
    // current turn, no recogniser is listening.
    private var restartTurn = 0
    private var stopping = false
    private var preparing = false
    private var fails = 0
    private var heardAny = false

    // Our own microphone, opened once per session.
    @Volatile
    private var rec: AudioRecord? = null
    private var recThread: Thread? = null
    private var wav: RandomAccessFile? = null
    private var wavBytes = 0
    private var noiseSuppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null

    // Segmented-session plumbing: the recogniser reads live PCM from `sourceRead`;
    // `recThread` writes it into `pipe`, the write end.
    private var sourceRead: ParcelFileDescriptor? = null

    @Volatile
    private var pipe: ParcelFileDescriptor.AutoCloseOutputStream? = null

    // Whether the current session is feeding the engine our own PCM (true) or
    // letting it hear the mic itself (false).
    private var useSource = false

    // End-to-end accumulator for segmented dictation. See SpeechTranscript.
    private val transcript = SpeechTranscript()

    fun available() = SpeechRecognizer.isRecognitionAvailable(context)

    fun start(
        locale: String,
        saveTo: File?,
        partial: (String) -> Unit,
        done: (String) -> Unit,
    ) {
        this.locale = locale
        partialCb = partial
        doneCb = done
        session++
        turn++
        handler.removeCallbacksAndMessages(null)
        sr?.destroy()
        sr = null
        transcript.clear()
        stopping = false
        fails = 0
        level = 0f
        heardAny = false
        preparing = true
        val mine = session
        audioWorker.execute {
            // Closes and finalises any microphone and WAV left from an earlier session before a
            // new one is opened.
            stopMic(saveAudio = true)
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) startMic(saveTo) else false
            handler.post {
                if (session != mine || doneCb == null) return@post
                preparing = false
                useSource = started
                // A stop() that arrived while the mic was opening ends the session here without
                // starting recognition.
                if (stopping) finish() else begin()
            }
        }
    }

    private fun startMic(audioFile: File?): Boolean =
        try {
            val sampleRate = 16_000
            // At least 4096 bytes, which is 2048 samples or 128 ms at 16 kHz, per read.
            val minimum = maxOf(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096)
            val record =
                listOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION).firstNotNullOfOrNull { source ->
                    runCatching {
                        val audio =
                            AudioRecord(
                                source,
                                sampleRate,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                minimum,
                            )
                        if (audio.state == AudioRecord.STATE_INITIALIZED) {
                            audio
                        } else {
                            audio.release()
                            null
                        }
                    }.getOrNull()
                } ?: return false
            rec = record
            noiseSuppressor = runCatching { if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(record.audioSessionId)?.also { it.setEnabled(true) } else null }.getOrNull()
            echoCanceler = runCatching { if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(record.audioSessionId)?.also { it.setEnabled(true) } else null }.getOrNull()
            val output =
                audioFile?.let {
                    it.parentFile?.mkdirs()
                    RandomAccessFile(it, "rw").apply {
                        setLength(0)
                        // Reserves the 44-byte WAV header, which stopMic writes once the data
                        // length is known.
                        write(ByteArray(44))
                    }
                }
            wav = output
            wavBytes = 0
            rec = record
            record.startRecording()
            recThread =
                Thread {
                    val block = ByteArray(minimum)
                    // Runs until stopMic clears or replaces `rec`. The identity check also ends an
                    // older thread once a newer record is installed.
                    while (rec === record) {
                        val read = record.read(block, 0, block.size)
                        if (read <= 0) continue
                        wav?.let {
                            runCatching {
                                it.write(block, 0, read)
                                wavBytes += read
                            }
                        }
                        val sink = pipe
                        // A failed write means the read end is gone, so the pipe is dropped. It is
                        // only cleared if begin() has not already installed a new one in the
                        // meantime.
                        runCatching { sink?.write(block, 0, read) }.onFailure { if (pipe === sink) pipe = null }
                        // Two bytes per sample. An odd trailing byte is left out of the energy
                        // sum.
                        val samples = read / 2
                        var energy = 0.0
                        for (index in 0 until samples) {
                            // Builds each sample from two little-endian bytes. The low byte is
                            // masked so its sign does not spread, toShort restores the sample's
                            // sign, and dividing by 32768 gives -1..1.
                            val value =
                                ((block[index * 2 + 1].toInt() shl 8) or (block[index * 2].toInt() and 0xff)).toShort().toDouble() /
                                    32768.0
                            energy += value * value
                        }
                        val rms = sqrt(energy / maxOf(samples, 1))
                        // Maps dBFS linearly so that -55 dB gives 0 and -15 dB gives 1. For
                        // example, an rms of 0.01 is -40 dB, giving (−40+55)/40 = 0.375. The
                        // 0.00001 floor keeps log10 away from zero on silent blocks.
                        level = ((20 * log10(maxOf(rms, 0.00001)) + 55) / 40).toFloat().coerceIn(0f, 1f)
                    }
                }.also {
                    it.isDaemon = true
                    it.start()
                }
            true
        } catch (_: Throwable) {
            stopMic(saveAudio = false)
            false
        }

    private fun begin() {
        if (doneCb == null || stopping) return
        // Taking a new generation makes callbacks from any previous recogniser inactive.
        val generation = ++turn
        sr?.destroy()
        val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer.setRecognitionListener(listener(generation))
        sr = recognizer
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING, "quality")
        if (useSource && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            closePipe()
            val created = ParcelFileDescriptor.createPipe()
            val read = created[0]
            val write = created[1]
            sourceRead = read
            pipe = ParcelFileDescriptor.AutoCloseOutputStream(write)
            // A segmented session needs an audio source. The engine then reports onSegmentResults
            // and onEndOfSegmentedSession instead of onResults.
            intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, read)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
        }
        sr?.startListening(intent)
    }

    private fun listener(generation: Int) =
        object : RecognitionListener {
            fun active() = doneCb != null && generation == turn

            fun receive(bundle: Bundle) {
                if (!active()) return
                // Only the top alternative is used. Blank results are ignored and do not reset
                // `fails`.
                val text = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                if (text.isBlank()) return
                fails = 0
                heardAny = true
                transcript.update(text)
                partialCb?.invoke(transcript.text)
            }

            override fun onReadyForSpeech(p: Bundle?) {}

            override fun onBeginningOfSpeech() {}

            override fun onRmsChanged(rmsdB: Float) {
                // Only used when the engine owns the microphone, since otherwise the recording
                // thread sets `level`. The range -2..10 dB maps to 0..1, so 4 dB gives 0.5.
                if (active() && !useSource) level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            }

            override fun onBufferReceived(b: ByteArray?) {}

            override fun onEndOfSpeech() {}

            override fun onPartialResults(p: Bundle) = receive(p)

            override fun onSegmentResults(p: Bundle) {
                if (!active()) return
                receive(p)
                transcript.commit()
                partialCb?.invoke(transcript.text)
            }

            override fun onEndOfSegmentedSession() {
                if (active()) next()
            }

            override fun onError(e: Int) {
                if (!active()) return
                fails++
                // If the recogniser fails on our audio source before anything was
                // heard, drop our microphone and let the recogniser open it itself.
                // useSource stays false afterwards, so this happens once per session.
                if (useSource && !heardAny && !stopping && e in
                    setOf(
                        SpeechRecognizer.ERROR_CLIENT,
                        SpeechRecognizer.ERROR_AUDIO,
                        SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT,
                        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
                    )
                ) {
                    useSource = false
                    val mine = session
                    // Invalidates this recogniser's callbacks while the microphone is being torn
                    // down.
                    turn++
                    preparing = true
                    audioWorker.execute {
                        stopMic(saveAudio = false)
                        handler.post {
                            if (session != mine || doneCb == null) return@post
                            preparing = false
                            // Back-off grows by 500 ms per consecutive failure and is capped at 5
                            // s. Three failures give 1500 ms.
                            next(restartDelay = (fails.toLong() * 500).coerceAtMost(5000))
                        }
                    }
                    return
                }
                next((fails.toLong() * 500).coerceAtMost(5000))
            }

            override fun onResults(r: Bundle) {
                if (!active()) return
                receive(r)
                next()
            }

            override fun onEvent(t: Int, p: Bundle?) {}
        }

    // `pipe` is cleared before closing so the recording thread stops writing to this stream.
    private fun closePipe() {
        val writer = pipe
        pipe = null
        runCatching { sourceRead?.close() }
        sourceRead = null
        runCatching { writer?.close() }
    }

    // Commits the pending text and invalidates the current recogniser before restarting or
    // finishing.
    private fun next(restartDelay: Long = 100) {
        transcript.commit()
        val generation = ++turn
        if (stopping) {
            finish()
            return
        }
        closePipe()
        restartTurn = generation
        // Rechecked when it fires, because a stop, finish or newer turn may have happened during
        // the delay.
        handler.postDelayed({ if (doneCb != null && generation == turn && !stopping) begin() }, restartDelay)
    }

    fun stop() {
        if (doneCb == null || stopping) return
        stopping = true
        val mine = session
        // The in-flight startMic post will see `stopping` and just finish.
        if (preparing) return
        // Between turns there is no recogniser to deliver a final callback, so the session ends now.
        if (restartTurn == turn) { finish(); return }
        if (useSource) {
            // Closing the write end ends the audio stream fed to the recogniser.
            val stream = pipe
            pipe = null
            runCatching { stream?.close() }
        } else {
            sr?.stopListening()
        }
        // Fallback if the recogniser never delivers a final callback. It only fires when the
        // session is unchanged and stop is still pending.
        handler.postDelayed({ if (session == mine && stopping) finish() }, 10_000)
    }

    private fun stopMic(saveAudio: Boolean) {
        // `rec` is cleared before stopping so the recording loop exits and the 500 ms join below
        // can return.
        val record = rec
        rec = null
        runCatching { record?.stop() }
        runCatching { noiseSuppressor?.release() }
        noiseSuppressor = null
        runCatching { echoCanceler?.release() }
        echoCanceler = null
        runCatching { record?.release() }
        runCatching { recThread?.join(500) }
        recThread = null
        closePipe()
        val output = wav
        wav = null
        runCatching {
            if (output == null) return@runCatching
            if (!saveAudio) {
                // Discarded recordings are left as an empty file rather than a headerless one.
                output.setLength(0)
                output.close()
                return@runCatching
            }
            output.seek(0)
            output.write("RIFF".toByteArray())
            // The RIFF size counts everything after this field: 36 header bytes plus the data. One
            // second of audio gives wavBytes 32000 and a size of 32036.
            output.write(littleEndian(36 + wavBytes, 4))
            output.write("WAVEfmt ".toByteArray())
            output.write(littleEndian(16, 4))
            output.write(littleEndian(1, 2))
            output.write(littleEndian(1, 2))
            output.write(littleEndian(16_000, 4))
            // Byte rate is 16000 samples × 1 channel × 2 bytes. Block align below is 2.
            output.write(littleEndian(32_000, 4))
            output.write(littleEndian(2, 2))
            output.write(littleEndian(16, 2))
            output.write("data".toByteArray())
            output.write(littleEndian(wavBytes, 4))
            output.close()
        }
    }

    // Least significant byte first. For example, 16000 (0x3E80) becomes 80 3E 00 00.
    private fun littleEndian(value: Int, bytes: Int) =
        ByteArray(bytes) { index ->
            ((value shr (index * 8)) and 0xff).toByte()
        }

    private fun finish() {
        // Clearing doneCb makes finish run once and makes every other guard treat the session as
        // ended.
        val callback = doneCb ?: return
        doneCb = null
        turn++
        handler.removeCallbacksAndMessages(null)
        sr?.destroy()
        sr = null
        level = 0f
        val captured = transcript.text
        val mine = session
        // Finalise the WAV off the main thread, then hand the transcript back on main.
        audioWorker.execute {
            stopMic(saveAudio = true)
            // Skipped if a new start() began while the WAV was being finalised.
            handler.post { if (session == mine) callback(captured) }
        }
    }
}
