// Stand-in for the wallet-connect SDK (not the maker's code): a sign-in message in the EIP-4361 text form.
package com.connect.common.eip4361

import org.web3j.utils.Numeric

data class Eip4361Message(
    val domain: String,
    val address: String,
    val statement: String,
    val uri: String,
    val version: String,
    val chainId: Long,
    val nonce: String,
    val issuedAt: String
) {
    /** The text that is signed. */
    fun prepareMessage(): String =
        "$domain wants you to sign in with your Ethereum account:\n$address\n\n$statement\n\n" +
            "URI: $uri\nVersion: $version\nChain ID: $chainId\nNonce: $nonce\nIssued At: $issuedAt"

    /** The text's UTF-8 bytes as 0x hex. */
    fun toHex(): String = Numeric.toHexString(prepareMessage().toByteArray(Charsets.UTF_8))
}
