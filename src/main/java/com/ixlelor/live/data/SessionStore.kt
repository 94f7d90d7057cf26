package com.ixlelor.live.data

import com.ixlelor.live.data.remote.SessionTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Façade observable : publie la session courante comme un unique [StateFlow]
 * alimenté par le stockage, de sorte que l'état peut être lu de façon
 * synchrone sans interroger le store de persistance à chaque consultation.
 */
class SessionStore(
    private val storage: SessionStorage,
    scope: CoroutineScope,
) {

    private val _current = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _current.asStateFlow()

    /**
     * Vrai dès que la session persistée a été lue une première fois (présente
     * ou absente).
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    init {
        scope.launch {
            storage.session.collect { incoming ->
                // Après une déconnexion explicite, une session encore émise
                // par le stockage est ignorée.
                if (incoming != null && sessionCleared) return@collect
                val existing = _current.value
                _current.value = when {
                    incoming == null -> null
                    // The stored copy may lag behind tokens just written in memory, so the same
                    // account keeps its in-memory tokens.
                    existing != null && existing.username == incoming.username ->
                        // Même compte : on garde la session en mémoire et on
                        // ne reprend du stockage que le displayName.
                        existing.copy(displayName = incoming.displayName)
                    else ->
                        // Nouvelle session (ou première lecture) : on prend le
                        // stockage tel quel.
                        incoming
                }
                // This is set on the first emission even when it is null, so an absent session
                // also counts as loaded.
                _loaded.value = true
            }
        }
    }

    /** Accès synchrone à l'état courant (null si aucune session). */
    val current: Session?
        get() = _current.value

    /**
     * Set only by clear() and reset only by save(), so a late refresh cannot bring a signed-out
     * session back.
     */
    private var sessionCleared: Boolean = false

    suspend fun save(session: Session) {
        sessionCleared = false
        // Memory is updated before the write, so readers see the new session even while storage is
        // still saving.
        _current.value = session
        storage.save(session)
    }

    /**
     * Remplace les deux jetons après un rafraîchissement, en conservant le serveur,
     * le nom d'utilisateur et le nom d'affichage de la session courante.
     *
     * Retourne false si aucune session n'est active ou si la session a été
     * effacée entre-temps.
     */
    suspend fun updateTokens(tokens: SessionTokens): Boolean {
        val previous = _current.value ?: return false
        // Une réponse réseau déjà en vol peut tenter d'écrire des jetons après
        // une déconnexion. On bloque en tête puis on re-vérifie après l'IO.
        if (sessionCleared) return false

        val updated = previous.copy(
            accessToken = tokens.accessToken,
            // On conserve l'ancien refresh si la réponse n'en contient pas
            // de nouveau.
            refreshToken = tokens.refreshToken ?: previous.refreshToken,
            expiresAtMillis = expiryFrom(tokens),
        )
        _current.value = updated
        storage.save(updated)

        // Si clear() s'est intercalé pendant le save ci-dessus, le stockage
        // a pu être re-écrit avec des jetons morts. On nettoie de nouveau
        // côté stockage pour garantir qu'aucun token ne survit.
        return if (sessionCleared) {
            _current.value = null
            storage.clear()
            false
        } else {
            true
        }
    }

    private fun expiryFrom(tokens: SessionTokens): Long =
        if (tokens.accessTokenExpiresIn > 0) {
            // The lifetime is in seconds: 300 gives now plus 300,000 ms.
            System.currentTimeMillis() + tokens.accessTokenExpiresIn * 1000L
        } else {
            // A lifetime of zero or less is stored as 0, meaning the expiry is unknown.
            0L
        }

    suspend fun clear() {
        // The flag is raised before anything else, so the collector and any token refresh in
        // flight drop later sessions.
        sessionCleared = true
        _current.value = null
        storage.clear()
    }

    /**
     * Attend brièvement qu'une session soit disponible.
     *
     * Si une session est déjà connue, elle est renvoyée immédiatement. Sinon,
     * on attend la première session non nulle publiée, ou null après
     * [timeoutMs].
     */
    suspend fun awaitSession(timeoutMs: Long = 3_000): Session? {
        // Session déjà connue → réponse immédiate, sans timeout.
        current?.let { return it }
        return withTimeoutOrNull(timeoutMs) {
            // Null emissions do not end the wait, so a cleared session still runs until the
            // timeout.
            session.filterNotNull().first()
        }
    }
}
