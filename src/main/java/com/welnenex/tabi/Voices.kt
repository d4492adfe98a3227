/*
 * Keeps per-language voice choices: lists holds voice IDs by language code, items builds the
 * picker list, and chosen and choose read and write the pick through Prefs under the key
 * voice-<lang>.
 */
package com.welnenex.tabi

/** 언어별 (목소리 ID, 표시 이름) 목록. 각 목록의 첫 항목이 기본값이다. */
object Voices {
    /**
     * Sentinel ID for the phone's own voice; items appends it to every list, and chosen falls back
     * to it for languages missing from lists.
     */
    const val DEVICE = "device"

    val lists: Map<String, List<Pair<String, String>>> = mapOf(
        "vi" to listOf(
            "9ac6a11757ed4662aff7cb64bc33e868" to "1 여성 (기본)",
            "c511e8cecb334d989e80a5ca966d932b" to "2 남성",
        ),
        "es" to listOf(
            "3f45a7fd7a614655a61eb7027b955783" to "1 남성 · 낮고 차분한 아나운서 (기본)",
            "14a27f01a9b74f2794fe7b43d96fad47" to "2 여성 · 밝고 친근한",
            "a0a26f1dd81c4bf59a44a689b7a30e9a" to "3 남성 · 부드럽고 편안한",
        ),
        "en" to listOf(
            "933563129e564b19a115bedd57b7406a" to "1 여성 · 부드럽고 다정한 (기본)",
            "52e0660e03fe4f9a8d2336f67cab5440" to "2 남성 · 빠르고 힘찬",
            "bf322df2096a46f18c579d0baa36f41d" to "3 남성 · 낮고 느린",
        ),
        "ja" to listOf(
            "35c8e5ae5239435f8d9c26c86802b86d" to "1 여성 · 차분하고 또렷한 (기본)",
            "63bc41e652214372b15d9416a30a60b4" to "2 여성 · 밝고 힘찬",
            "4da3f8598f874e47a55eb887783575f7" to "3 남성 · 빠르고 힘찬",
        ),
        "zh" to listOf(
            "59cb5986671546eaa6ca8ae6f29f6d22" to "1 남성 · 또렷한 아나운서 (기본)",
            "fbe02f8306fc4d3d915e9871722a39d5" to "2 여성 · 부드럽고 다정한",
        ),
        "ko" to listOf(
            "4e118bfbb83e401c84699c09b5f08257" to "1 여성 · 밝고 친근한 (기본)",
            "46126e3f31b44145b70d269fdc5fe41a" to "2 여성 · 따뜻하고 또렷한",
        ),
    )

    /**
     * Example: items("vi") gives the two Vietnamese entries then the device entry, three in all,
     * while an unknown code gives only the device entry.
     */
    fun items(lang: String): List<Pair<String, String>> =
        (lists[lang] ?: emptyList()) + (DEVICE to "폰 기본 목소리")

    fun chosen(lang: String): String = Prefs.get("voice-$lang", lists[lang]?.first()?.first ?: DEVICE)

    /**
     * Stores id without checking it against lists, so chosen later returns it as given.
     */
    fun choose(lang: String, id: String) { Prefs.put("voice-$lang", id) }
}
