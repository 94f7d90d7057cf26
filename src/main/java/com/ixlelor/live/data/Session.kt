package com.ixlelor.live.data

/**
 * Une session : le serveur auquel on est connecté, l'identifiant retourné par
 * l'API (le `username`), un nom d'affichage lisible, et les deux tokens
 * servis par DRF SimpleJWT.
 */
data class Session(
    val serverUrl: String,
    val username: String,
    val accessToken: String,
    val refreshToken: String,
    val displayName: String = "",
    /**
     * Instant (epoch ms) auquel l'`accessToken` expire, dérivé de la durée de
     * vie retournée avec les jetons. 0 si inconnu.
     */
    val expiresAtMillis: Long = 0L,
) {
    /**
     * Hides both tokens so that logging a Session never prints them, unlike the default data-class
     * string.
     */
    override fun toString(): String =
        "Session(username=$username, accessToken=***, refreshToken=***)"
}
