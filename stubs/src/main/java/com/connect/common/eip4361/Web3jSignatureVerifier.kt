// Stand-in for the wallet-connect SDK (not the maker's code): checks personal-sign signatures with web3j.
package com.connect.common.eip4361

import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object Web3jSignatureVerifier {
    /** True when signature (0x + r + s + v) over the UTF-8 bytes of message was made by address. */
    fun verifySignature(address: String, signature: String, message: String): Boolean =
        signerOf(signature, message.toByteArray(Charsets.UTF_8)).equals(address, ignoreCase = true)

    /** The 0x address whose key made signature over message, with the personal-sign prefix. */
    internal fun signerOf(signature: String, message: ByteArray): String {
        val bytes = Numeric.hexStringToByteArray(signature)
        val signatureData = Sign.SignatureData(bytes[64], bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64))
        return Numeric.prependHexPrefix(Keys.getAddress(Sign.signedPrefixedMessageToKey(message, signatureData)))
    }
}
