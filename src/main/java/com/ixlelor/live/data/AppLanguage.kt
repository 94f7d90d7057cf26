package com.ixlelor.live.data

/** Bir uygulama dili seçeneği: IETF etiketi + o dilde yazılmış ad. */
data class AppLanguage(
    val tag: String,
    val nativeName: String,
)
