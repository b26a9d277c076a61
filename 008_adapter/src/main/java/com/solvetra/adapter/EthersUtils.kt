/*
 * Hashes hex-encoded data the way Ethereum personal messages are signed, and joins a signature's
 * r, s and v into one hex string.
 */
package com.solvetra.adapter

import org.web3j.crypto.Hash
import org.web3j.crypto.Sign.SignatureData
import org.web3j.utils.Numeric
import org.web3j.utils.Numeric.prependHexPrefix
import org.web3j.utils.Numeric.toBigInt
import org.web3j.utils.Numeric.toHexStringNoPrefixZeroPadded

/**
 * Utils about ethers
 */
object EthersUtils {

    @JvmStatic
    fun hashPersonalMessage(data: String): ByteArray {
        val message = Numeric.hexStringToByteArray(data)
        // The length is the decoded byte count, so "0x6869" gives 2.
        val prefix = "\u0019Ethereum Signed Message:\n" + message.size
        return Hash.sha3((prefix.toByteArray() + message))
    }

    @JvmStatic
    fun concatSig(data: SignatureData): String {
        val v = toBigInt(data.v).toInt()
        // r and s are each padded to 64 hex chars; a v of 27 becomes "1b", giving 132 chars with
        // the 0x prefix.
        val signature = prependHexPrefix(
            toHexStringNoPrefixZeroPadded(toBigInt(data.r), 64) +
                    toHexStringNoPrefixZeroPadded(toBigInt(data.s), 64) +
                    Integer.toHexString(v)
        )
        return signature
    }
}
