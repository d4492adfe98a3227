/*
 * Holds on-screen text in six languages (Korean, English, Japanese, Chinese, Spanish, Vietnamese),
 * one Words value each, all filling the same eight fields.
 */
package com.welnenex.tabi

/**
 * prompt, speakNow and listening are the mic-flow messages; input, output and meaning label the
 * spoken text, the translation and its meaning; notHeard asks the speaker to retry.
 */
data class Words(
    val prompt: String,
    val speakNow: String,
    val listening: String,
    val input: String,
    val output: String,
    val meaning: String,
    val cancel: String,
    val notHeard: String,
)

/** 말하는 쪽 언어로 보여 줄 화면 글. */
val KO_W = Words(
    prompt = "마이크를 누르고 말씀하세요",
    speakNow = "말씀하세요",
    listening = "듣고 있어요…",
    input = "내가 한 말",
    output = "번역",
    meaning = "뜻",
    cancel = "취소",
    notHeard = "잘 듣지 못했어요. 다시 말씀해 주세요.",
)
/**
 * The fields have no defaults, so a field added to Words must be filled in each of the six values
 * or they will not compile.
 */
val EN_W = Words(
    prompt = "Tap the mic and speak",
    speakNow = "Please speak",
    listening = "Listening…",
    input = "What you said",
    output = "Translation",
    meaning = "Meaning",
    cancel = "Cancel",
    notHeard = "I couldn't hear you. Please try again.",
)
val JA_W = Words(
    prompt = "マイクを押して話してください",
    speakNow = "話してください",
    listening = "聞いています…",
    input = "話した内容",
    output = "翻訳",
    meaning = "意味",
    cancel = "キャンセル",
    notHeard = "聞き取れませんでした。もう一度お願いします。",
)
val ZH_W = Words(
    prompt = "请按麦克风说话",
    speakNow = "请说话",
    listening = "正在听…",
    input = "您说的话",
    output = "翻译",
    meaning = "意思",
    cancel = "取消",
    notHeard = "没有听清楚，请再说一遍。",
)
val ES_W = Words(
    prompt = "Toque el micrófono y hable",
    speakNow = "Hable, por favor",
    listening = "Escuchando…",
    input = "Lo que dijo",
    output = "Traducción",
    meaning = "Significado",
    cancel = "Cancelar",
    notHeard = "No le he oído. Inténtelo de nuevo.",
)
val VI_W = Words(
    prompt = "Nhấn micrô và nói",
    speakNow = "Xin mời nói",
    listening = "Đang nghe…",
    input = "Điều bạn nói",
    output = "Bản dịch",
    meaning = "Nghĩa",
    cancel = "Hủy",
    notHeard = "Tôi không nghe rõ. Vui lòng thử lại.",
)
