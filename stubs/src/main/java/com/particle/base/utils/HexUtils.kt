// Stand-in for the wallet-connect SDK (not the maker's code): hex helpers, handed on to web3j.
package com.particle.base.utils

import org.web3j.utils.Numeric

object HexUtils {
    fun decode(hex: String): ByteArray = Numeric.hexStringToByteArray(hex)

    fun removePrefix(hex: String): String = Numeric.cleanHexPrefix(hex)
}
