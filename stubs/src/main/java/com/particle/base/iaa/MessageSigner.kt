// Stand-in for the wallet-connect SDK (not the maker's code): what the account-abstraction service signs with.
package com.particle.base.iaa

import com.particle.base.data.SignOutput
import com.particle.base.data.WebServiceCallback

interface MessageSigner {
    fun signMessage(message: String, callback: WebServiceCallback<SignOutput>, chainId: Long?)
    fun eoaAddress(): String
}

/** Who pays the gas of an account-abstraction send. */
enum class FeeMode {
    Native
}
