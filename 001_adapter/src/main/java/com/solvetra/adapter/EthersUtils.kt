/*
 * Hashes data for Ethereum personal-message signing and turns a web3j signature into one hex
 * string.
 */
package com.solvetra.adapter

import org.web3j.crypto.Hash
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object EthersUtils {

    @JvmStatic
    fun hashPersonalMessage(data: String): ByteArray {
        val message = Numeric.hexStringToByteArray(data)
        // The suffix is the decoded byte count in decimal, so 32 bytes of data gives the suffix
        // "32".
        val prefix = "\u0019Ethereum Signed Message:\n" + message.size
        val result = prefix.toByteArray()
        return Hash.sha3(result + message)
    }

    @JvmStatic
    fun concatSig(data: Sign.SignatureData): String {
        val v = data.v
        val r = data.r
        val s = data.s
        val vInt = Numeric.toBigInt(v).toInt()
        val rStr = Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(r), 64)
        val sStr = Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(s), 64)
        val vStr = Integer.toHexString(vInt)
        // The result is 0x followed by r and s (64 hex digits each) and then v in unpadded hex, so
        // 27 gives "1b".
        return Numeric.prependHexPrefix(rStr + sStr + vStr)
    }
}
