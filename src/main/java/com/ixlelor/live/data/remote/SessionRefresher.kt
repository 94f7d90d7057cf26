package com.ixlelor.live.data.remote

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Oturum yenileme: karşılaştırmalı-yenile + tekil-uçuş kilidi.
 *
 * Sözleşme (tümü kilit altında):
 *  1) [refresh] önce mevcut access token'ı okur; yoksa (null) -> false.
 *  2) Çağıranın kullandığı `staleToken` verilmişse mevcut token ile KARŞILAŞTIRILIR; farklıysa
 *     başka bir yenileme zaten başarılı olmuş demektir → true döner ve çağıran yeni tokenla
 *     yeniden denemeli.
 *  3) Refresh token yoksa ya da boşsa oturum temizlenir → false.
 *  4) Aksi halde performRefresh çalışır, sonuç applyTokens ile uygulanır → true.
 *     Sunucu oturumun bittiğini bildirirse oturum temizlenir → false.
 */
class SessionRefresher(
    private val currentAccessToken: () -> String?,
    private val currentRefreshToken: () -> String?,
    private val applyTokens: suspend (SessionTokens) -> Unit,
    private val clearSession: suspend () -> Unit,
    private val performRefresh: suspend (refreshToken: String) -> SessionTokens,
    private val mutex: Mutex = Mutex(),
) {
    /**
     * @param staleToken çağıranın istekte kullandığı access token (null olabilir).
     */
    suspend fun refresh(staleToken: String?): Boolean = mutex.withLock {
        // No access token means no session; nothing is cleared.
        val current = currentAccessToken() ?: return false
        // A null staleToken skips this check and always attempts a refresh.
        if (staleToken != null && current != staleToken) {
            // Başka bir yenileme zaten başarıyla yazıldı; çağıran yeni tokenla yeniden dener.
            return true
        }
        val refreshToken = currentRefreshToken()
        // A null or blank refresh token cannot be exchanged, so the session is dropped.
        if (refreshToken.isNullOrBlank()) {
            clearSession()
            return false
        }
        return try {
            val tokens = performRefresh(refreshToken)
            // Tokens are applied while still locked, so a waiting caller's comparison sees the new
            // token.
            applyTokens(tokens)
            true
        } catch (e: ApiException) {
            // Only policy-marked expiry ends the session; other API errors keep it.
            if (RefreshPolicy.sessionExpired(e.status, e.code)) clearSession()
            false
        } catch (e: Exception) {
            // Diğer hatalar: oturumu silme, yalnızca isteği başarısız say.
            false
        }
    }
}
