// Stand-in for the wallet-connect SDK (not the maker's code): EVM transactions, fields as 0x hex strings.
package com.particle.base.model

import com.google.gson.Gson
import java.math.BigInteger
import org.p2p.solanaj.core.ITransactionData
import org.web3j.utils.Numeric

sealed class EVMTransaction : ITransactionData

data class LegacyTransactionData(
    val to: String,
    val value: String?,
    val gasLimit: String,
    val gasPrice: String,
    val data: String = "0x"
) : EVMTransaction()

data class EIP1559TransactionData(
    val to: String,
    val value: String?,
    val gasLimit: String,
    val maxFeePerGas: String,
    val maxPriorityFeePerGas: String,
    val data: String = "0x"
) : EVMTransaction()

object EVMTransactionUtil {
    private class TransactionJson(
        val type: String?,
        val to: String,
        val value: String?,
        val data: String?,
        val gasLimit: String,
        val gasPrice: String?,
        val maxFeePerGas: String?,
        val maxPriorityFeePerGas: String?
    )

    /** Type 0x2, or fee-cap fields, give an EIP-1559 transaction; anything else is legacy. */
    fun createTransactionWithJson(json: String): EVMTransaction {
        val tx = Gson().fromJson(json, TransactionJson::class.java)
        val data = tx.data ?: "0x"
        return if (tx.type?.let { Numeric.toBigInt(it) } == BigInteger.TWO || tx.maxFeePerGas != null) {
            EIP1559TransactionData(tx.to, tx.value, tx.gasLimit, tx.maxFeePerGas!!, tx.maxPriorityFeePerGas!!, data)
        } else {
            LegacyTransactionData(tx.to, tx.value, tx.gasLimit, tx.gasPrice!!, data)
        }
    }
}
