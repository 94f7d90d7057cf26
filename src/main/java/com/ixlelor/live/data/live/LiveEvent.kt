/*
 * Defines the closed set of events a live channel can emit, each tagged with its channel slug, so
 * an exhaustive when over LiveEvent must handle all nine cases.
 */
package com.ixlelor.live.data.live

/** Normalized live-chat events parsed from socket payloads. */
sealed interface LiveEvent {
    data class ChatHistory(val slug: String, val messages: List<ChatMessage>) : LiveEvent
    data class Chat(val slug: String, val message: ChatMessage) : LiveEvent
    /**
     * Carries only the id, so a consumer must match it against messages it already holds.
     */
    data class ChatDelete(val slug: String, val messageId: String) : LiveEvent
    data class ModAction(val slug: String, val action: String, val reason: String) : LiveEvent
    data class Started(val slug: String) : LiveEvent
    data class Ended(val slug: String) : LiveEvent
    data class StreamReplaced(val slug: String) : LiveEvent
    data class KeyReset(val slug: String) : LiveEvent
    data class Viewers(val slug: String, val count: Int) : LiveEvent
}
