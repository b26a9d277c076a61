/*
 * Recovers the checksummed address behind an Ethereum personal-message signature by hashing the
 * hex-decoded data with the length-prefixed header, and packs web3j signature parts back into one
 * hex string.
 */
package com.solvetra.adapter

import kotlin.jvm.JvmStatic
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object EthersUtils {

    @JvmStatic
    fun recoverAddressFromSignature(signature: String, data: String): String {
        val sign = Numeric.hexStringToByteArray(signature)
        // The signature must be at least 65 bytes, laid out as r, then s, then v; shorter input
        // throws an index error.
        val signatureData =
            Sign.SignatureData(sign[64], sign.copyOfRange(0, 32), sign.copyOfRange(32, 64))
        val recPublicKey = Sign.signedMessageHashToKey(hashPersonalMessage(data), signatureData)
        val recAddress = Keys.getAddress(recPublicKey)
        return Keys.toChecksumAddress(recAddress)
    }

    @JvmStatic
    fun hashPersonalMessage(data: String): ByteArray {
        val bytesMessage = Numeric.hexStringToByteArray(data)
        // The length counts decoded bytes, not hex characters, so data "0xabcd" gives a length of
        // 2.
        val prefix = "\u0019Ethereum Signed Message:\n" + bytesMessage.size
        val bytesPrefix = prefix.toByteArray()
        return Hash.sha3(bytesPrefix + bytesMessage)
    }

    @JvmStatic
    fun concatSig(data: Sign.SignatureData): String {
        val v =
            Numeric.toBigInt(data.v).toInt()
        val r =
            Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(data.r), 64)
        val s =
            Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(data.s), 64)
        // v is not zero-padded, so 27 becomes "1b" and any v below 16 gives a single hex digit.
        val vHex = Integer.toHexString(v)
        return Numeric.prependHexPrefix(r + s + vHex)
    }
}
