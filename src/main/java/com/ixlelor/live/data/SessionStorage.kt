package com.ixlelor.live.data

import kotlinx.coroutines.flow.Flow

/**
 * Un support de persistance pour [Session].
 */
interface SessionStorage {
    /**
     * A null emission clears SessionStore's in-memory session, even after a save.
     */
    val session: Flow<Session?>
    suspend fun save(session: Session)
    suspend fun clear()
}
