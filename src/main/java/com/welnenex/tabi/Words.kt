package com.welnenex.tabi

/**
 * Every field is required; no string has a default.
 */
data class Words(
    val prompt: String,
    val rec1: String,
    val rec2: String,
    val input: String,
    val output: String,
    val meaning: String,
    val cancel: String,
    val notHeard: String,
)

/** 말하는 쪽 언어로 보여 줄 화면 글. */
val KO_W = Words(
    prompt = "마이크를 누르고 말씀하세요",
    rec1 = "말씀하세요",
    rec2 = "듣고 있어요…",
    input = "내가 한 말",
    output = "번역",
    meaning = "뜻",
    cancel = "취소",
    notHeard = "잘 듣지 못했어요. 다시 말씀해 주세요.",
)
val EN_W = Words(
    prompt = "Tap the mic and speak",
    rec1 = "Please speak",
    rec2 = "Listening…",
    input = "What you said",
    output = "Translation",
    meaning = "Meaning",
    cancel = "Cancel",
    notHeard = "I couldn't hear you. Please try again.",
)
val JA_W = Words(
    prompt = "マイクを押して話してください",
    rec1 = "話してください",
    rec2 = "聞いています…",
    input = "話した内容",
    output = "翻訳",
    meaning = "意味",
    cancel = "キャンセル",
    notHeard = "聞き取れませんでした。もう一度お願いします。",
)
val ZH_W = Words(
    prompt = "请按麦克风说话",
    rec1 = "请说话",
    rec2 = "正在听…",
    input = "您说的话",
    output = "翻译",
    meaning = "意思",
    cancel = "取消",
    notHeard = "没有听清楚，请再说一遍。",
)
val ES_W = Words(
    prompt = "Toque el micrófono y hable",
    rec1 = "Hable, por favor",
    rec2 = "Escuchando…",
    input = "Lo que dijo",
    output = "Traducción",
    meaning = "Significado",
    cancel = "Cancelar",
    notHeard = "No le he oído. Inténtelo de nuevo.",
)
val VI_W = Words(
    prompt = "Nhấn micrô và nói",
    rec1 = "Xin mời nói",
    rec2 = "Đang nghe…",
    input = "Điều bạn nói",
    output = "Bản dịch",
    meaning = "Nghĩa",
    cancel = "Hủy",
    notHeard = "Tôi không nghe rõ. Vui lòng thử lại.",
)
