package com.welnenex.tabi

/** 파이프라인 상태. */
enum class Phase { IDLE, LISTENING, BUSY, RESULT }
