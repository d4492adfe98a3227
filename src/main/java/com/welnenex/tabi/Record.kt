package com.welnenex.tabi

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Fields missing when decoding take their defaults, so a record without id or time gets a fresh
 * UUID and the current time.
 */
@Serializable
data class Record(
    val id: String = UUID.randomUUID().toString(),
    val time: Long = System.currentTimeMillis(),
    val ko: String,        // 한국어 텍스트
    val foreign: String,   // 외국어 텍스트
    val lang: String,      // 상대 언어
    val reading: String = "", // 읽는 법 표기. 없으면 빈칸
    val saved: Boolean = false,
    val note: String = "", // 메모. 없으면 빈칸
    val speakerKo: Boolean? = null, // true=한국어 쪽 화자, false=외국어 쪽 화자, null=미지정
    val audio: String? = null, // 오디오 파일 경로. 없으면 null
) {
    // speakerKo가 없으면 오디오가 있을 때 외국어 쪽 화자(false)로 본다
    val sourceSpeakerKo: Boolean?
        get() = speakerKo ?: if (audio != null) false else null
}
