package com.ixlelor.live.data

import java.time.LocalDate

/**
 * Yaş kapısı: mobilde <18 kullanıcı yalnız izleme yapabilsin; yayın açma
 * erişimi için "18+ yayın yapıyorum" beyanı gerekir. Saf fonksiyonlar.
 */
object AgeGate {
    fun isAdult(
        birthday: String?,
        today: LocalDate = LocalDate.now(),
    ): Boolean? {
        // A null or unparsable birthday gives null, meaning unknown, not false.
        val bd = birthday?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
        // The exact 18th birthday counts as adult; a Feb 29 birthday reaches it on Feb 28.
        return !today.isBefore(bd.plusYears(18))
    }

    /**
     * Yayın açma akışında beyan penceresi gerekiyor mu? Doğum yılı 18+
     * biliniyorsa hiç gösterme, küçük ya da bilinmiyorsa beyan verilene dek iste.
     */
    fun needsPrompt(
        birthday: String?,
        consentGiven: Boolean,
        today: LocalDate = LocalDate.now(),
    ): Boolean {
        val adult = isAdult(birthday, today)
        // Known minors and unknown ages both fall through to the consent check.
        if (adult == true) return false
        return !consentGiven
    }

    /**
     * Yayın başlatma izni: yalnız doğum tarihine göre yaş 18+ ise.
     */
    fun canBroadcast(birthday: String?, today: LocalDate = LocalDate.now()): Boolean =
        isAdult(birthday, today) == true
}
