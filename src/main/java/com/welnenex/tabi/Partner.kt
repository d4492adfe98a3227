/*
 * Enumerates the partner languages, each with a lookup code, labels, a locale tag and the codes
 * for each translator; of finds an entry by code, and words picks its Words set.
 */
package com.welnenex.tabi

/** 지원 파트너 언어 — papago/mlkit = 각 번역 API용 코드. */
enum class Partner(
    val code: String, val label: String, val ko: String,
    val locale: String, val papago: String, val mlkit: String,
) {
    EN("en", "English", "영어", "en-US", "en", "en"),
    JA("ja", "日本語", "일본어", "ja-JP", "ja", "ja"),
    ZH("zh", "中文", "중국어", "zh-CN", "zh-CN", "zh"),
    ES("es", "Español", "스페인어", "es-ES", "es", "es"),
    VI("vi", "Tiếng Việt", "베트남어", "vi-VN", "vi", "vi");

    /**
     * Returns null for an unknown code.
     */
    companion object { fun of(c: String) = entries.firstOrNull { it.code == c } }
    val words: Words get() = when (this) { EN->EN_W; JA->JA_W; ZH->ZH_W; ES->ES_W; VI->VI_W }
}
