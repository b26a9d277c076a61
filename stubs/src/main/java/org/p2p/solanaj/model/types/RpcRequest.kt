// Stand-in for the SDK's bundled solanaj (not its code): a JSON-RPC 2.0 request body.
package org.p2p.solanaj.model.types

import java.util.concurrent.atomic.AtomicLong

class RpcRequest(val method: String, val params: List<Any>?) {
    val jsonrpc = "2.0"
    val id = nextId.incrementAndGet()

    private companion object {
        val nextId = AtomicLong()
    }
}
