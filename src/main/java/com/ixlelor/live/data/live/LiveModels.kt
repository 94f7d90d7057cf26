/*
 * Converts API DTOs into app models and turns raw socket JSON into LiveEvent values. Channel DTOs
 * get their media ids resolved to URLs through mediaUrl, while parseLiveEvent decodes a
 * SocketEventDto and dispatches on its type string.
 */
package com.ixlelor.live.data.live

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys stops extra server fields from making decodeFromString throw.
 */
private val eventJson = Json { ignoreUnknownKeys = true }

/**
 * Media is stored by id at `<server>/media/<id>`; API DTOs carry the
 * raw id, so resolve it against [baseUrl] (already-absolute URLs pass through).
 */
private fun mediaUrl(id: String?, baseUrl: String): String? = when {
    // Null, empty or whitespace-only ids give null instead of a URL ending in /media/.
    id.isNullOrBlank() -> null
    id.startsWith("http://") || id.startsWith("https://") -> id
    else -> "${baseUrl.trimEnd('/')}/media/$id"
}

/**
 * A baseUrl with a trailing '/' and id "a1" gives the baseUrl without that slash followed by
 * "/media/a1".
 */
fun ChannelDto.toLiveChannel(baseUrl: String = "https://live.example"): LiveChannel =
    LiveChannel(
        slug = slug,
        title = title,
        username = username,
        category = category,
        description = description,
        avatarUrl = mediaUrl(avatarMediaId, baseUrl),
        thumbnailUrl = mediaUrl(thumbnail, baseUrl),
        isLive = isLive,
        isOwner = isOwner,
        slowMode = slowMode,
        viewers = viewers,
        startedAt = startedAt,
        isFollowing = isFollowing,
        followers = followers,
    )

fun CategoryDto.toLiveCategory(): LiveCategory = LiveCategory(id, name, slug)

fun ChatMessageDto.toChatMessage(): ChatMessage =
    ChatMessage(id, userId, username, text, createdAt, role)

fun PublishTokenDto.toPublishToken(): PublishToken =
    PublishToken(slug, publishUrl, streamKey, expiresAt)

fun RecordingDto.toLiveRecording(): LiveRecording =
    LiveRecording(id, startedAt, durationSeconds, status)

/**
 * revealedKey comes from the caller, not the DTO; it defaults to null, leaving only maskedKey.
 */
internal fun PcKeyDto.toPcKeyInfo(revealedKey: String? = null): PcKeyInfo =
    PcKeyInfo(maskedKey, createdAt, lastUsedAt, revokedAt, revealedKey)

/**
 * Parses a raw socket event JSON payload into a [LiveEvent], or null
 * when the payload does not describe a known/handled event.
 */
fun parseLiveEvent(payload: String): LiveEvent? {
    val dto = try {
        eventJson.decodeFromString(SocketEventDto.serializer(), payload)
    } catch (e: SerializationException) {
        // Only SerializationException is caught, and such payloads produce null.
        return null
    }
    // slug wins over channel; if both are missing, the event is still built with an empty slug.
    val slug = dto.slug ?: dto.channel.orEmpty()
    return when (dto.type) {
        "live.started" -> LiveEvent.Started(slug)
        "live.ended" -> LiveEvent.Ended(slug)
        "live.stream.replaced" -> LiveEvent.StreamReplaced(slug)
        "live.key.reset" -> LiveEvent.KeyReset(slug)
        "live.viewers" -> dto.viewers?.let { LiveEvent.Viewers(slug, it) }
        "live.chat.message" -> dto.message?.let { LiveEvent.Chat(slug, it.toChatMessage()) }
        "live.chat.delete" -> dto.messageId?.let { LiveEvent.ChatDelete(slug, it) }
        "live.chat.history" -> LiveEvent.ChatHistory(slug, dto.messages.map { it.toChatMessage() })
        "live.mod.action" -> LiveEvent.ModAction(slug, dto.action ?: "", dto.reason.orEmpty())
        else -> null
    }
}
