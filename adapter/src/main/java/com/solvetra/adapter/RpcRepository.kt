/*
 * Sends JSON-RPC requests to the given URL through a Retrofit RpcApi client that is created once
 * for each instance.
 */
package com.solvetra.adapter

import com.connect.common.provider.NetworkProvider
import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import org.p2p.solanaj.rpc.RpcApi

class RpcRepository(private val url: String) {
    private val rpcApi = NetworkProvider.createRetrofit(url).create(RpcApi::class.java)

    suspend fun rpc(method: String, params: List<Any>?): RpcResponse<String> {
        // params is forwarded as given, including null.
        return rpcApi.rpc(RpcRequest(method, params))
    }
}
