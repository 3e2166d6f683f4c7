// Stand-in for the Google Play services Wearable data layer: delivering messages needs the Play
// services host and a paired phone, which nothing here has. It keeps the messages in process, so
// that a run can play the phone: deliver() hands a message to the watch's listeners, and sent
// holds what the watch sends. Not Google's code.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

class MessageEvent(val sourceNodeId: String, val path: String, val data: ByteArray)

class MessageClient {
    fun interface OnMessageReceivedListener {
        fun onMessageReceived(messageEvent: MessageEvent)
    }

    class SentMessage(val nodeId: String, val path: String, val data: ByteArray)

    private val listeners = mutableListOf<OnMessageReceivedListener>()
    val sent = mutableListOf<SentMessage>()

    fun addListener(listener: OnMessageReceivedListener): Task<Void?> {
        listeners.add(listener)
        return Tasks.forResult(null)
    }

    fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = Tasks.forResult(listeners.remove(listener))

    // the request id of the sent message
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        sent.add(SentMessage(nodeId, path, data))
        return Tasks.forResult(sent.size)
    }

    // the phone's side: a message arrives from node sourceNodeId
    fun deliver(sourceNodeId: String, path: String, data: ByteArray) {
        listeners.toList().forEach { it.onMessageReceived(MessageEvent(sourceNodeId, path, data)) }
    }
}

object Wearable {
    private val clients = WeakHashMap<Context, MessageClient>()

    // one client for each application
    @JvmStatic
    fun getMessageClient(context: Context): MessageClient =
        synchronized(clients) { clients.getOrPut(context.applicationContext) { MessageClient() } }
}
