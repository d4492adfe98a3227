package com.welnenex.tabi

import android.app.Application
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class Model(app: Application) : AndroidViewModel(app) {

    init {
        Prefs.init(app)
    }

    companion object {
        const val SHOW_ENGINE = true     // 화면에 번역 엔진 이름을 표시할지
        val speeds = listOf(0.75, 1.0, 1.25, 1.5)
    }

    /**
     * An unknown stored code falls back to English.
     */
    var partner by mutableStateOf(Partner.of(Prefs.get("partner", "en")) ?: Partner.EN)
        private set
    var speakerKo by mutableStateOf(Prefs.bool("speakerKo", false))
        private set

    var phase by mutableStateOf(Phase.IDLE)
    var live by mutableStateOf("")           // 말하는 도중 보여줄 실시간 글자
    var input by mutableStateOf("")          // 인식된 문장
    var output by mutableStateOf("")         // 번역 결과
    var reading by mutableStateOf("")        // 한국 발음
    var kana by mutableStateOf("")           // 일본어일 때 히라가나
    var meaning by mutableStateOf("")        // 거리감 덜어줄 한국어 뜻
    var replies by mutableStateOf(listOf<Api.Reply>())
    var error by mutableStateOf("")
    var engine by mutableStateOf("")         // 어느 엔진이 번역했는지
    var outputCode by mutableStateOf("ko")   // output 이 어느 언어인지(음성 재생용)
    var picking by mutableStateOf(false)     // 상대 고르는 창
    var showHistory by mutableStateOf(false)
    var showPlayer by mutableStateOf(false)  // 음성 플레이어 펼침
    var installed by mutableStateOf(false)   // 폰에 오프라인 언어가 받아져 있나
    var downloading by mutableStateOf(false)

    var suggest by mutableStateOf(Prefs.bool("suggest", false)); private set
    var defaultPolite by mutableStateOf(Prefs.get("defaultPolite", "high") == "high"); private set

    fun changeDefaultPolite(v: Boolean) {
        defaultPolite = v; Prefs.put("defaultPolite", if (v) "high" else "low")
    }
    var polite by mutableStateOf("high"); private set   // 지금 결과가 어느 쪽
    var speed by mutableStateOf(Prefs.double("speed", 1.0)); private set
    var theme by mutableStateOf(Prefs.int("theme", 0)); private set
    var look by mutableStateOf(Prefs.int("look", 0)); private set

    var voiceTick by mutableStateOf(0)
    var lockCard by mutableStateOf(Prefs.bool("lockCard", false)); private set   // 잠금화면 카드

    /** 잠금화면 카드 켜고 끄기 */
    fun changeLockCard(v: Boolean) {
        lockCard = v
        Prefs.putBool("lockCard", v)
        refreshLockCard()
    }

    /** 지금 설정대로 잠금화면 카드를 다시 그린다 */
    fun refreshLockCard() {
        val a = getApplication<Application>()
        if (lockCard) LockCard.show(a, partner) else LockCard.hide(a)
    }

    /** 마이크가 듣는 소리 크기 */
    val micLevel: Float get() = listener.level

    val words: Words get() = if (speakerKo) KO_W else partner.words

    /** 번역할 말과 번역될 말의 언어 */
    val fromCode get() = if (speakerKo) "ko" else partner.code
    private val toCode get() = if (speakerKo) partner.code else "ko"
    /** 서버 번역에 쓰는 언어 코드 */
    private fun papago(c: String) = if (c == "ko") "ko" else partner.papago

    /** 다음 대화를 위한 최근 문맥 */
    private var context = mutableListOf<Pair<String, String>>()

    val history = History(app)
    private val listener = Listener(app)
    private var job: Job? = null

    fun changeSuggest(v: Boolean) {
        suggest = v; Prefs.putBool("suggest", v)
        if (!v) replies = emptyList()
    }
    fun pickTheme(t: Int) { theme = t; Prefs.putInt("theme", t) }
    fun pickLook(l: Int) { look = l; Prefs.putInt("look", l) }

    /** 말하는 쪽을 바꿀 때 그쪽의 마지막 결과를 맡아 둔다 */
    private data class Snap(
        val input: String,
        val output: String,
        val reading: String,
        val kana: String,
        val meaning: String,
        val replies: List<Api.Reply>,
        val code: String,
        val polite: String,
        val toneContext: String,
        val engine: String,
        val recordID: String?,
    )

    private val snaps = mutableMapOf<Boolean, Snap>()

    fun choose(ko: Boolean) {
        // 듣거나 번역하는 중에는 화살표를 눌러도 무시
        if (phase == Phase.LISTENING || phase == Phase.BUSY) return
        if (speakerKo == ko) return
        /**
         * Only a finished result is kept, so switching sides during IDLE leaves nothing to restore
         * for that side.
         */
        if (phase == Phase.RESULT) snaps[speakerKo] = Snap(input, output, reading, kana, meaning, replies, outputCode, polite, toneContext, engine, currentRecordID)
        speakerKo = ko; Prefs.putBool("speakerKo", ko)
        error = ""
        val saved = snaps[ko]
        if (saved != null) {
            input = saved.input; output = saved.output; reading = saved.reading; kana = saved.kana
            meaning = saved.meaning; replies = saved.replies; outputCode = saved.code
            polite = saved.polite; toneContext = saved.toneContext; engine = saved.engine; currentRecordID = saved.recordID
            phase = Phase.RESULT
        } else {
            input = ""; output = ""; reading = ""; kana = ""; meaning = ""; replies = emptyList()
            phase = Phase.IDLE
        }
    }

    fun pickPartner(p: Partner) {
        picking = false
        if (p == partner) return
        partner = p
        Prefs.put("partner", p.code)
        // Context and per-side snapshots belong to the previous language pair, so they are
        // dropped.
        context.clear(); snaps.clear()
        phase = Phase.IDLE
        refreshLockCard()
        SplitWidget.refresh(getApplication())
        checkLanguage()   // 새 상대 언어가 폰에 있는지 다시 본다
    }

    /**
     * 밖에서 들어온 요청(말하는 쪽·언어·글)을 받는다.
     * @return 글이 비어 있으면 true, 번역을 시작했거나 듣기·번역 중이면 false
     */
    fun handle(side: String?, lang: String?, text: String? = null): Boolean {
        // Returns false when busy, and true only when no text was given and nothing was started.
        if (phase == Phase.LISTENING || phase == Phase.BUSY) return false
        if (side != null) {
            speakerKo = side == "ko"; Prefs.putBool("speakerKo", speakerKo)
        }
        Partner.of(lang ?: "")?.let { if (it != partner) pickPartner(it) }
        if (!text.isNullOrBlank()) { heard(Question.mark(text, fromCode)); return false }
        return true
    }

    fun startListening() {
        if (phase == Phase.LISTENING || phase == Phase.BUSY) return
        error = ""; live = ""
        stopSpeaking()
        showPlayer = false  // 이전 음성 플레이어 접기
        if (!listener.available()) {
            error = "이 폰에서는 받아쓰기를 쓸 수 없어요."
            return
        }
        // The recording file name is only set when the partner speaks, so Korean speech is never
        // kept.
        phase = Phase.LISTENING
        // 외국어를 말할 때만 원음을 남긴다
        pendingAudio = if (speakerKo) null else "${UUID.randomUUID()}.wav"
        val lang = if (speakerKo) "ko-KR" else partner.locale
        listener.start(lang, pendingAudio?.let { history.audioFile(it) }, partial = { live = it }) { text ->
            heard(Question.mark(text, fromCode))
        }
    }

    /** 저장해 둔 원음을 재생한다 */
    fun play(name: String) {
        stopSpeaking()
        // The previous original-audio player is released first; if a new one fails to prepare,
        // nothing plays and voicePlayer is null.
        runCatching { voicePlayer?.release() }
        voicePlayer = runCatching {
            MediaPlayer().apply {
                setDataSource(history.audioFile(name).path)
                prepare()
                start()
            }
        }.getOrNull()
    }

    fun stopListening() = listener.stop()

    /** 지금 결과가 어디에 어떤 말로 있는지. 기록이 되는 자리는 한 곳뿐이다. */
    fun use(r: Api.Reply) {
        // 추천 답장은 내가 할 말이라 한국말 쪽에서 말한 것으로 둔다
        speakerKo = true; Prefs.putBool("speakerKo", true)
        // speakerKo was just set to true, so outputCode below is always partner.code.
        input = r.ko
        output = r.text; meaning = r.ko
        replies = emptyList()
        outputCode = if (speakerKo) partner.code else "ko"
        engine = ""
        kana = when (partner) { Partner.JA -> JapaneseReading.hiragana(r.text); Partner.ZH -> ChineseReading.pinyin(r.text); else -> "" }
        reading = when (partner) {
            Partner.JA -> JapaneseReading.koreanSentence(kana)
            Partner.ZH -> ""
            Partner.ES -> SpanishReading.reading(r.text)
            else -> r.reading
        }
        context.add("ko" to r.ko)
        say(r.text, partner.code)
        // The suggested reply is recorded as spoken by the Korean side, with no audio.
        currentRecordID = history.add(r.ko, r.text, partner.code, r.reading, null, true)
    }

    /** 기록이 만들어질 때 서 있던 쪽. 예전 기록에는 없다. */
    fun recordSpeakerKo(r: Record): Boolean? = r.sourceSpeakerKo

    /** 기록을 연다. 그 문장의 다른 말투 결과가 남아 있으면 그것으로 보여준다. */
    fun open(r: Record) {
        currentRecordID = r.id
        Partner.of(r.lang)?.let { partner = it; Prefs.put("partner", it.code) }
        // Records without a stored side open as if the partner spoke.
        speakerKo = recordSpeakerKo(r) ?: false
        input = if (speakerKo) r.ko else r.foreign
        output = if (speakerKo) r.foreign else r.ko
        reading = if (speakerKo) r.reading else ""
        meaning = ""; replies = emptyList(); error = ""
        outputCode = if (speakerKo) partner.code else "ko"
        engine = ""
        kana = when (partner) { Partner.JA -> JapaneseReading.hiragana(r.foreign); Partner.ZH -> ChineseReading.pinyin(r.foreign); else -> "" }
        if (partner == Partner.ZH) reading = ""
        // Kana is only shown when the Korean side spoke.
        if (!speakerKo) kana = ""
        // Tone changes on an opened record are cached under this record-specific context, unless a
        // matching entry supplies its own.
        toneContext = "record:${r.id}"
        polite = if (defaultPolite) "high" else "low"
        // Scans every cached tone entry for one that holds this record's pair in the same
        // direction, so a reopened record shows its last-used tone.
        for ((key, value) in toneCache) {
            // 키는 [입력, from, to, 문맥, 말투] 배열
            val k = runCatching { Json.decodeFromString(ListSerializer(String.serializer()), key) }.getOrNull()
            if (k == null || k.size != 5) continue
            val koSide = k[1] == "ko" && k[2] == partner.code && k[0] == r.ko && value.output == r.foreign
            val foreignSide = k[2] == "ko" && k[1] == partner.code && k[0] == r.foreign && value.output == r.ko
            if ((koSide && speakerKo) || (foreignSide && !speakerKo)) {
                // A match can only come from the side already chosen above, so this keeps
                // speakerKo as it is.
                speakerKo = koSide
                input = k[0]; outputCode = k[2]; toneContext = k[3]; polite = k[4]
                restoreTone(value)
                break
            }
        }
        phase = Phase.RESULT
        showHistory = false
        say(output, outputCode)
    }

    /** 번역을 그만둔다 — 결과가 다 있으면 결과 화면으로 돌아간다 */
    fun cancel() {
        job?.cancel()
        // heard clears output before BUSY, so cancelling a translation in progress usually returns
        // to IDLE.
        phase = if (input.isEmpty() || output.isEmpty()) Phase.IDLE else Phase.RESULT
    }

    private val currentKo: String get() = if (speakerKo) input else output
    private val currentForeign: String get() = if (speakerKo) output else input
    private var currentRecordID: String? = null
    private var audio: String? = null          // 이 번역이 붙어 있는 녹음
    private var pendingAudio: String? = null   // 지금 녹음 중이거나 다음 번역에 붙일 녹음
    private var toneContext = ""        // 다시 번역할 때 문맥이 달라지지 않게 기억해 둔다

    /** 말투별 번역 결과 — 다시 번역하지 않고 바로 되돌린다 */
    private val toneCache: MutableMap<String, ToneResult> = runCatching {
        // Unreadable stored JSON starts with an empty cache instead of crashing.
        Json.decodeFromString(MapSerializer(String.serializer(), ToneResult.serializer()), Prefs.get("toneCache", "{}")).toMutableMap()
    }.getOrElse { mutableMapOf() }

    private fun saveCurrentRecord() {
        // An existing record is updated in place, and only when there is none is a new one added.
        currentRecordID?.let { history.updateTranslation(it, currentKo, currentForeign, reading); return }
        currentRecordID = history.add(currentKo, currentForeign, partner.code, reading, audio, speakerKo)
    }

    val isSaved: Boolean get() = history.items.firstOrNull { it.id == currentRecordID }?.saved == true
    fun toggleSave() {
        // 결과가 아직 기록에 없으면 새로 넣고, 그다음 저장 표시를 바꾼다
        if (history.items.none { it.id == currentRecordID }) { currentRecordID = null; saveCurrentRecord() }
        history.items.firstOrNull { it.id == currentRecordID }?.let { history.update(it.copy(saved = !it.saved)) }
    }

    // MARK: 의문문 토글

    val isQuestion: Boolean get() = input.endsWith("?") || input.endsWith("？")
    fun toggleQuestion() {
        var s = input.trim()
        val jzh = fromCode == "ja" || fromCode == "zh"   // 두 언어는 전각 구두점(？。！)
        if (isQuestion) {
            // 끝의 '?'를 뗀다
            s = s.dropLast(1)
            // The Spanish opening mark is removed together with the closing one.
            if (s.startsWith("¿")) s = s.drop(1)   // 앞 ¿를 뗀다(스페인어)
            // 이미 문장부호로 끝나면 그대로 보낸다
            s.lastOrNull()?.let { if (".。!！".contains(it)) { retranslate(s); return } }
            s += if (jzh) "。" else "."
        } else {
            // 기존 문장부호를 떼고 물음표만 붙인다 — '!?'처럼 둘이 같이 붙는 걸 막는다.
            s.lastOrNull()?.let { if (".。!！".contains(it)) s = s.dropLast(1) }
            // Example for Spanish "Hola." gives "¿Hola?", and for Japanese "はい。" gives "はい？".
            s = (if (fromCode == "es" && !s.startsWith("¿")) "¿" else "") + s + (if (jzh) "？" else "?")
        }
        retranslate(s)
    }

    // 톤 저장 키 — 순서가 고정된 JSON 배열
    private fun toneKey(p: String) =
        Json.encodeToString(ListSerializer(String.serializer()), listOf(input, fromCode, toCode, toneContext, p))

    internal fun rememberTone() {
        if (phase != Phase.RESULT || output.isEmpty()) return
        toneCache[toneKey(polite)] = ToneResult(output, reading, kana, meaning, engine, replies)
        Prefs.put("toneCache", Json.encodeToString(MapSerializer(String.serializer(), ToneResult.serializer()), toneCache))
    }

    private fun restoreTone(t: ToneResult) {
        output = t.output; reading = t.reading; kana = t.kana; meaning = t.meaning
        engine = t.engine; replies = if (suggest) t.replies else emptyList()
        phase = Phase.RESULT; error = ""
    }

    /**
     * 이미 받아쓴 문장의 말투만 바꾼다 — 다시 녹음하지 않는다.
     */
    fun changePolite(value: String) {
        if (value == polite || phase != Phase.RESULT || input.isBlank()) return
        // The current result must be cached under the old tone before polite changes, because the
        // key uses polite.
        rememberTone()
        val cached = toneCache[toneKey(value)]
        // 결과가 한국어면 앱 안에서 말투만 바꾼다
        val restyled = if (outputCode == "ko") KoreanTone.convert(output, value == "high") else null
        polite = value
        stopSpeaking(); showPlayer = false   // 진행 중인 음성을 멈추고 플레이어를 접는다
        if (cached != null) { restoreTone(cached); saveCurrentRecord(); return }   // 1) 전에 받아 둔 결과가 있으면 그대로
        if (restyled != null) {      // 2) 서버를 거치지 않고 규칙으로 바꾼다
            output = restyled; engine = "앱 내 말투 변환"
            saveCurrentRecord(); rememberTone(); return
        }
        // 3) 그 밖에는 서버에 다시 번역을 맡긴다
        pendingAudio = audio   // 원음은 그대로 두고 번역만 새로
        // The input is unchanged and resetTone is false, so the record id and toneContext stay and
        // the same record is updated.
        heard(input, resetTone = false)
    }

    /**
     * 글을 손으로 넣은 경우 —
     * 목소리가 들어오지 않았으니 임시 원음은 버린다.
     */
    fun translateTyped(text: String) {
        if (phase == Phase.LISTENING || phase == Phase.BUSY) return
        if (text.isBlank()) return
        stopSpeaking(); showPlayer = false
        pendingAudio = null; audio = null          // 타이핑한 글에는 원음이 없다
        error = ""
        heard(text)
    }

    /** 고친 글을 다시 번역한다 — 말투는 그대로 둔다 */
    fun retranslate(text: String) {
        if (phase == Phase.LISTENING || phase == Phase.BUSY) return
        // Same text means nothing to translate again, and this also keeps toggleQuestion from
        // starting a needless request.
        if (text.trim() == input) return
        pendingAudio = audio   // 원음은 그대로 붙어 있음
        heard(text, resetTone = false)
    }

    private fun heard(raw: String, resetTone: Boolean = true) {
        // 새 말이면 기록을 새로 잡고, 톤 캐시에 쓸 문맥을 지금 문맥으로 정한다.
        if (resetTone || raw.trim() != input) {
            currentRecordID = null
            // The tone cache context is a JSON list of [language, text] pairs taken from the
            // conversation before this sentence.
            toneContext = Json.encodeToString(
                ListSerializer(ListSerializer(String.serializer())), context.map { listOf(it.first, it.second) })
        }
        // 새 녹음이면 기본 톤으로 리셋. 같은 녹음의 후속 단계(재번역)는 톤 유지.
        if (resetTone) polite = if (defaultPolite) "high" else "low"
        // An empty or blank result goes back to IDLE with a "not heard" error and deletes any
        // recording, so no empty record is ever saved.
        val ko = raw.trim()
        // 44바이트(WAV 헤더) 이하인 녹음은 빈 파일이라 지운다
        pendingAudio?.let { if (history.audioFile(it).length() <= 44) { history.audioFile(it).delete(); pendingAudio = null } }
        if (ko.isEmpty()) {   // 빈 결과도 붙잡힌 WAV를 정리한다.
            pendingAudio?.let { history.audioFile(it).delete() }; pendingAudio = null
            phase = Phase.IDLE; error = words.notHeard; return
        }

        // The pending recording moves onto this translation here, so callers that keep the current
        // audio must copy it back into pendingAudio first, or audio ends up null.
        audio = pendingAudio; pendingAudio = null
        input = ko; output = ""; reading = ""; kana = ""; meaning = ""; replies = emptyList()
        phase = Phase.BUSY
        job = viewModelScope.launch {
            // Any thrown error or an empty text from the server falls through to the phone's
            // offline translator below.
            val r = runCatching {
                Api.fast(ko, papago(fromCode), papago(toCode), context, polite)
            }.getOrNull()
            ensureActive()   // runCatching also catches a cancel: a cancelled request ends here quietly
            if (r != null && r.text.length > 0) {
                // Unknown engine names are shown as given, and a null name shows as empty.
                engine = mapOf("groq" to "Groq", "google" to "구글",
                    "gemini" to "제미나이", "papago" to "파파고")[r.by] ?: (r.by ?: "")
                finish(r.text)
                // 한국말로 말했으면 번역문을 다시 한국어로 옮겨 뜻으로 보여준다
                if (speakerKo) {
                    val me = runCatching { Api.papago(r.text, partner.papago, "ko") }.getOrNull()
                    if (me != null && output == r.text) meaning = me   // 그 사이 다른 말해도 덮어쓰지 않음
                }
            } else {
                // offline returns an empty string when a language model is missing or it fails,
                // and finish then shows the failure message.
                val out = offline(ko, fromCode, toCode)
                ensureActive()
                engine = "오프라인 팩"
                finish(out)
                // 한국말일 때 뜻은 폰의 번역기로 한국어화한다
                if (speakerKo && out.isNotEmpty()) {
                    // The back-translation for meaning uses the offline translator in the reverse
                    // direction, toCode to "ko".
                    val me = offline(out, toCode, "ko")
                    if (me.isNotEmpty() && output == out) meaning = me
                }
            }
        }
    }

    /** 폰 안의 번역기 코드 — 클라우드 코드와 다를 수 있다 */
    private fun ml(c: String) = if (c == "ko") "ko" else partner.mlkit

    /**
     * 폰 안의 번역기. 두 언어 모델이 받아져 있어야 쓴다 — 없거나 실패하면 빈 글.
     */
    private suspend fun offline(text: String, from: String, to: String): String = runCatching {
        val translator = Translation.getClient(
            TranslatorOptions.Builder().setSourceLanguage(ml(from)).setTargetLanguage(ml(to)).build())
        try {
            val have = RemoteModelManager.getInstance()
                .getDownloadedModels(TranslateRemoteModel::class.java).await().map { it.language }
            // Neither model is downloaded here; a missing model just yields an empty string.
            if (!have.contains(ml(from)) || !have.contains(ml(to))) "" else translator.translate(text).await()
        } finally {
            // The translator is closed even when translation throws.
            translator.close()
        }
    }.getOrDefault("")

    /** 폰에 한국어와 지금 상대 언어가 받아져 있나 */
    fun checkLanguage(): Job = viewModelScope.launch {
        // Any lookup failure counts as not installed.
        installed = runCatching {
            val have = RemoteModelManager.getInstance()
                .getDownloadedModels(TranslateRemoteModel::class.java).await().map { it.language }
            have.contains("ko") && have.contains(partner.mlkit)
        }.getOrDefault(false)
    }

    /** 폰의 번역 꾸러미를 받아 둔다 — 한국어와 지금 상대 언어 둘 다. */
    fun downloadLanguage(): Job = viewModelScope.launch {
        downloading = true
        // Download failures are swallowed; checkLanguage afterwards reports what is actually
        // present.
        runCatching {
            val manager = RemoteModelManager.getInstance()
            // No Wi-Fi or charging requirement is set, so the download may use mobile data.
            val conditions = DownloadConditions.Builder().build()
            manager.download(TranslateRemoteModel.Builder("ko").build(), conditions).await()
            manager.download(TranslateRemoteModel.Builder(partner.mlkit).build(), conditions).await()
        }
        downloading = false
        checkLanguage()
    }

    private fun finish(translated: String) {
        // An empty translation saves nothing and leaves context untouched.
        if (translated.isEmpty()) { phase = Phase.IDLE; error = "번역하지 못했어요. 다시 시도해 주세요."; return }
        output = translated
        outputCode = toCode
        // Phase must be RESULT before rememberTone, which ignores any other phase.
        phase = Phase.RESULT
        say(translated, toCode)
        saveCurrentRecord()
        context.add(fromCode to input)
        // Example: after a 7th entry only entries 2 to 7 remain.
        context = context.takeLast(6).toMutableList()   // 최근 6개만 남긴다
        // 이후 작업은 지금 문맥의 사본을 쓴다
        val ctx = context.toList()
        if (speakerKo) {
            when (partner) {
                Partner.JA -> {
                    kana = JapaneseReading.hiragana(translated)
                    reading = JapaneseReading.koreanSentence(kana)
                    history.setReading(reading, translated)
                }
                // 중국어는 병음만 보여 준다
                Partner.ZH -> {
                    kana = ChineseReading.pinyin(translated); reading = ""
                    history.setReading(kana, translated)
                }
                // 스페인어는 글자대로 읽는 법을 붙인다
                Partner.ES -> {
                    reading = SpanishReading.reading(translated)
                    history.setReading(reading, translated)
                }
                // EN and VI readings are filled in asynchronously by finishSpoken.
                Partner.EN, Partner.VI -> viewModelScope.launch { finishSpoken(translated, this@Model, ctx) }
            }
        } else if (suggest) {
            val said = input
            viewModelScope.launch { finishSuggest(said, this@Model, ctx, translated) }
        }
        // Cached once the reading and kana above are set, so a restored tone shows them too.
        rememberTone()
    }

    // MARK: 듣기(재생)

    private var sayJob: Job? = null
    /** 누를 때마다 올리는 세대 — 이전 요청을 무시하고 최신만 재생 */
    internal var sayGen = 0
    internal var player: MediaPlayer? = null
    private var voicePlayer: MediaPlayer? = null   // 원음 재생

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /** TTS가 준비되는 동안 붙잡아 둔 말 */
    private var pending: Pair<String, String>? = null

    private fun device(): TextToSpeech {
        // The engine is created lazily once, and its init callback replays whatever arrived before
        // it was ready.
        val e = tts ?: TextToSpeech(getApplication()) { st ->
            ttsReady = st == TextToSpeech.SUCCESS
            // 엔진이 준비되는 사이 들어온 말을 놓치지 않는다
            pending?.let { p -> pending = null; sayDevice(p.first, p.second) }
        }
        tts = e
        return e
    }

    fun say(text: String, code: String) {
        val lang = if (code == "ko") "ko" else partner.code
        val kind = Voices.chosen(lang)
        stopSpeaking()                   // 이전 재생과 sayJob 을 끊는다
        // sayRemote gets this number, and any later say or stopSpeaking moves sayGen past it.
        val gen = ++sayGen               // 이 요청의 세대
        if (kind == Voices.DEVICE) { sayDevice(text, code); return }
        sayJob = viewModelScope.launch { sayRemote(text, kind, gen, this@Model, code) }
    }

    internal fun sayDevice(text: String, code: String) {
        val e = device()
        // Only the latest request is kept while waiting, and earlier ones are overwritten.
        if (!ttsReady) { pending = text to code; return }
        // One engine serves both languages, so the locale is set on every call.
        e.language = Locale.forLanguageTag(if (code == "ko") "ko-KR" else partner.locale)
        e.setSpeechRate(speed.toFloat())
        // QUEUE_FLUSH drops anything still queued.
        e.speak(text, TextToSpeech.QUEUE_FLUSH, null, "say")
    }

    /** 다시 듣기 — 플레이어를 펼치고 현재 글을 다시 읽는다. */
    fun sayAgain() { showPlayer = true; say(output, outputCode) }

    /** 속도를 바꾸면 현재 글을 새 속도로 다시 읽는다 */
    fun pickSpeed(v: Double) {
        if (v == speed) return
        speed = v
        Prefs.putDouble("speed", v)
        sayAgain()
    }

    /**
     * 재생 중인 소리를 전부 멈춘다.
     */
    fun stopSpeaking() {
        sayGen += 1               // 기다리던 요청을 무효로(이후 재생 거부)
        voicePlayer?.let { runCatching { it.stop() } }
        sayJob?.cancel()          // 기다리던 재생 작업을 끊는다
        // The player is released and cleared, so each say starts from a new player.
        runCatching { player?.stop(); player?.release() }; player = null
        tts?.stop()
    }

    /** 지금 글이 어느 언어인지 — 음성 선택 기준 */
    val voiceLang get() = if (outputCode == "ko") "ko" else partner.code

    /**
     * The TTS engine is shut down only here, when the model is cleared.
     */
    override fun onCleared() { stopSpeaking(); runCatching { voicePlayer?.release() }; tts?.shutdown() }
}

// MARK: 서버와 주고받는 뒷일

/**
 * 서버 목소리로 읽는다. 그사이 다른 말을 시작했으면(sayGen이 바뀌었으면) 버린다.
 * 서버가 안 되면 폰 목소리로 읽는다.
 */
suspend fun sayRemote(text: String, voice: String, gen: Int, model: Model, code: String) {
    val audio = runCatching { Api.tts(text, voice) }.getOrNull()
    if (gen != model.sayGen) return
    if (audio == null) { model.sayDevice(text, code); return }
    val file = File(model.getApplication<Application>().cacheDir, "say.wav").apply { writeBytes(audio) }
    model.player = MediaPlayer().apply {
        setDataSource(file.path)
        prepare()
        playbackParams = PlaybackParams().setSpeed(model.speed.toFloat())
        start()
    }
}

/** 영어·베트남어 번역문의 한국어 읽기를 서버에서 받아 붙인다 — 그 결과가 아직 화면에 있을 때만. */
suspend fun finishSpoken(translated: String, model: Model, ctx: List<Pair<String, String>>) {
    val r = runCatching { Api.extra(translated, model.partner.code, "reading", ctx) }.getOrNull() ?: return
    if (r.reading.isEmpty() || model.output != translated) return
    model.reading = r.reading
    model.history.setReading(r.reading, translated)
    model.rememberTone()
}

/** 상대가 한 말에 대한 답장 추천을 받는다 — 그 번역이 아직 화면에 있고 추천이 켜져 있을 때만. */
suspend fun finishSuggest(said: String, model: Model, ctx: List<Pair<String, String>>, translated: String) {
    val r = runCatching { Api.extra(said, model.partner.code, "replies", ctx) }.getOrNull() ?: return
    if (model.output == translated && model.suggest) model.replies = r.replies
}
