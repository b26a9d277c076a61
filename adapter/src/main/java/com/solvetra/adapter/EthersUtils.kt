package com.solvetra.adapter

import org.web3j.crypto.Hash
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object EthersUtils {
    // Keccak-256 of the hex-decoded message with the Ethereum signed-message prefix and length in front
    @JvmStatic
    fun hashPersonalMessage(data: String): ByteArray {
        return Hash.sha3(
            ("\u0019Ethereum Signed Message:\n" + Numeric.hexStringToByteArray(data).size).toByteArray()
                .plus(Numeric.hexStringToByteArray(data))
        )
    }

    // 0x-prefixed hex of r and s (32 bytes each) followed by v
    @JvmStatic
    fun concatSig(data: Sign.SignatureData): String {
        val v = Numeric.toBigInt(data.v).toInt()
        val r = Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(data.r), 64)
        val s = Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(data.s), 64)
        // v is not zero-padded, so 27 becomes "1b" and a full signature is then 132 characters
        // including the prefix.
        val sv = Integer.toHexString(v)

        // Only r gets the 0x prefix, so the result carries a single prefix.
        return "${Numeric.prependHexPrefix(r)}${s}$sv"
    }
}
