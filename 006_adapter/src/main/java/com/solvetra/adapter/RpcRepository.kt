/*
 * Wraps one endpoint's RPC API: the client built from the URL turns each method name and parameter
 * list into an RpcRequest and returns its response.
 */
package com.solvetra.adapter

import com.connect.common.provider.NetworkProvider
import org.p2p.solanaj.model.types.RpcRequest
import org.p2p.solanaj.model.types.RpcResponse
import org.p2p.solanaj.rpc.RpcApi

class RpcRepository(private val url: String) {

    /**
     * Built once when the repository is constructed, so every rpc call reuses this client.
     */
    private val rpcApi: RpcApi = NetworkProvider
        .createRetrofit(url)
        .create(RpcApi::class.java)

    suspend fun rpc(method: String, params: List<Any>): RpcResponse<String> {
        return rpcApi.rpc(RpcRequest(method, params))
    }


}
