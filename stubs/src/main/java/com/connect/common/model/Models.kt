// Stand-in for the wallet-connect SDK (not the maker's code): the models the adapter builds and reports.
package com.connect.common.model

import com.particle.base.model.ChainType

data class Account(
    val publicAddress: String,
    val name: String,
    val icon: List<String>,
    val mnemonic: String? = null
)

data class Chain(val type: ChainType, val id: Long)

enum class WalletReadyState {
    Loadable,
    Unsupported
}

class WalletImportedException : Exception("This wallet is already imported")

/** Codes follow EIP-1193 and JSON-RPC 2.0 where they have one. */
sealed class ConnectError(val code: Int, val message: String) {
    class System(e: Exception) : ConnectError(-32603, e.message ?: e.toString())
    class UnSupportChain : ConnectError(4901, "The current chain is not supported")
    class Unauthorized : ConnectError(4100, "No wallet is stored for this address")
    class Params : ConnectError(-32602, "Invalid params")
    class UnSupportMethod : ConnectError(4200, "This method is not supported")
    class Custom(code: Int, message: String) : ConnectError(code, message)
}
