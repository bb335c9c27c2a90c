/*
 * Every Wearable client factory returns a new client over the shared WearStandIn lists, so a run
 * fills nodes, reads sent, and calls reset between runs.
 */
package com.torbetro.message.stubs

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * Stand-in for Google Play services' Wear Data Layer and a paired device, which can't be had here:
 * Wearable's clients work over an in-memory set of connected nodes, record every message sent and
 * answer with play-services-tasks' Tasks. A send to a node that is not connected fails. Delivering
 * a message to the other side is the caller's part. Listed in robolectric.properties.
 */

object WearStandIn {
    class Peer(private val id: String, private val name: String, private val nearby: Boolean = true, val capabilities: Set<String> = emptySet()) : Node {
        override fun getId() = id
        override fun getDisplayName() = name
        override fun isNearby() = nearby
    }

    class Sent(val node: String, val path: String, val data: ByteArray) {
        val text get() = String(data)
    }

    val nodes = mutableListOf<Peer>()
    val sent = mutableListOf<Sent>()

    fun reset() {
        nodes.clear()
        sent.clear()
    }
}

private class Messages(context: Context) : MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
    /**
     * The real client's Task gives a request id; here it gives the count of messages recorded so
     * far, so the first send gives 1.
     */
    override fun sendMessage(node: String, path: String, data: ByteArray?): Task<Int> {
        if (WearStandIn.nodes.none { it.id == node }) return Tasks.forException(IllegalStateException("Node $node is not connected"))
        WearStandIn.sent += WearStandIn.Sent(node, path, data ?: ByteArray(0))
        return Tasks.forResult(WearStandIn.sent.size)
    }

    /**
     * Adding or removing listeners and RPC services throws here, where the real client registers
     * or removes them.
     */
    override fun addListener(listener: OnMessageReceivedListener): Task<Void> = throw UnsupportedOperationException()
    override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = throw UnsupportedOperationException()
    override fun addRpcService(service: RpcService, path: String): Task<Void> = throw UnsupportedOperationException()
    override fun addRpcService(service: RpcService, path: String, node: String): Task<Void> = throw UnsupportedOperationException()
    override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = throw UnsupportedOperationException()
    override fun removeRpcService(service: RpcService): Task<Boolean> = throw UnsupportedOperationException()
    override fun sendRequest(node: String, path: String, data: ByteArray?): Task<ByteArray> = throw UnsupportedOperationException()
}

private class Nodes(context: Context) : NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
    override fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(WearStandIn.nodes.toList())
    override fun getCompanionPackageForNode(node: String): Task<String> = throw UnsupportedOperationException()
    /**
     * This throws, unlike the real client, which gives the local node.
     */
    override fun getLocalNode(): Task<Node> = throw UnsupportedOperationException()
    override fun getNodeId(address: String): Task<String> = throw UnsupportedOperationException()
}

private class Capabilities(context: Context) : CapabilityClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
    /** Every node here is connected, so reachable and all are the same set. */
    override fun getCapability(name: String, filter: Int): Task<CapabilityInfo> {
        val holders = WearStandIn.nodes.filter { name in it.capabilities }.toSet<Node>()
        return Tasks.forResult(object : CapabilityInfo {
            override fun getName() = name
            override fun getNodes() = holders
        })
    }

    override fun addListener(listener: OnCapabilityChangedListener, name: String): Task<Void> = throw UnsupportedOperationException()
    override fun addListener(listener: OnCapabilityChangedListener, uri: Uri, filter: Int): Task<Void> = throw UnsupportedOperationException()
    override fun addLocalCapability(name: String): Task<Void> = throw UnsupportedOperationException()
    override fun getAllCapabilities(filter: Int): Task<Map<String, CapabilityInfo>> = throw UnsupportedOperationException()
    override fun removeListener(listener: OnCapabilityChangedListener): Task<Boolean> = throw UnsupportedOperationException()
    override fun removeListener(listener: OnCapabilityChangedListener, name: String): Task<Boolean> = throw UnsupportedOperationException()
    override fun removeLocalCapability(name: String): Task<Void> = throw UnsupportedOperationException()
}

@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        @JvmStatic @Implementation fun getMessageClient(context: Context): MessageClient = Messages(context)
        @JvmStatic @Implementation fun getMessageClient(activity: Activity): MessageClient = Messages(activity)
        @JvmStatic @Implementation fun getNodeClient(context: Context): NodeClient = Nodes(context)
        @JvmStatic @Implementation fun getNodeClient(activity: Activity): NodeClient = Nodes(activity)
        @JvmStatic @Implementation fun getCapabilityClient(context: Context): CapabilityClient = Capabilities(context)
        @JvmStatic @Implementation fun getCapabilityClient(activity: Activity): CapabilityClient = Capabilities(activity)
    }
}
