/*
 * Wraps deleting one chat message as a no-argument callback that passes the message's id to the
 * repository.
 */
package com.ixlelor.live.ui.watch

import com.ixlelor.live.data.live.ChatMessage
import com.ixlelor.live.data.live.LiveRepository

class DeleteChatAction(
    private val repository: LiveRepository,
    private val item: ChatMessage
) : () -> Unit {
    override fun invoke() {
        repository.deleteChat(item.id)
    }
}
