/*
 * Builds legacy and EIP-1559 transactions, signs them with the held credentials and submits the
 * raw signed bytes through the current Web3j client, blocking on each node call. Both send methods
 * ask the node for the nonce, sign, then submit, so nothing is kept locally between sends. While
 * the client is null, a send throws IllegalStateException before anything is signed.
 */
package com.solvetra.adapter

import java.math.BigInteger
import org.web3j.crypto.Credentials
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.response.EthSendTransaction
import org.web3j.utils.Numeric

/**
 * Signs transactions with credentials and sends them raw, taking each nonce from the node. The
 * client can be replaced, so the manager survives a chain change that rebuilds it.
 */
class EVMTransactionManager(
    private var web3j: Web3j?,
    val credentials: Credentials
) {
    /**
     * Null is accepted; sends then fail in client() until a client is set again, while the
     * credentials, and so the sending address, stay the same.
     */
    fun setWeb3j(web3j: Web3j?) {
        this.web3j = web3j
    }

    fun sendTransaction(
        gasPrice: BigInteger,
        gasLimit: BigInteger,
        to: String,
        data: String,
        value: BigInteger
    ): EthSendTransaction {
        return signAndSend(RawTransaction.createTransaction(nonce(), gasPrice, gasLimit, to, value, data))
    }

    fun sendEIP1559Transaction(
        chainId: Long,
        maxPriorityFeePerGas: BigInteger,
        maxFeePerGas: BigInteger,
        gasLimit: BigInteger,
        to: String,
        data: String,
        value: BigInteger
    ): EthSendTransaction {
        return signAndSend(
            RawTransaction.createTransaction(
                chainId, nonce(), gasLimit, to, value, data, maxPriorityFeePerGas, maxFeePerGas
            )
        )
    }

    private fun client(): Web3j = checkNotNull(web3j) { "No web3j client" }

    /**
     * Pending transactions are counted too, so a second send before the first is mined gets the
     * next nonce rather than a repeat.
     */
    private fun nonce(): BigInteger {
        return client().ethGetTransactionCount(credentials.address, DefaultBlockParameterName.PENDING)
            .send().transactionCount
    }

    private fun signAndSend(rawTransaction: RawTransaction): EthSendTransaction {
        val signed = TransactionEncoder.signMessage(rawTransaction, credentials)
        return client().ethSendRawTransaction(Numeric.toHexString(signed)).send()
    }
}
