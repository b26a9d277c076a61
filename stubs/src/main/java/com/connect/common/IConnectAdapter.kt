// Stand-in for the wallet-connect SDK (not the maker's code): the adapter contract, as the library calls it.
package com.connect.common

import android.content.Context
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.Chain
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletReadyState
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import org.p2p.solanaj.core.ITransactionData

/** What the host hands to connect; the local adapter reads nothing from it. */
open class ConnectConfig

interface ChainChangeCallback {
    fun onChainChange(chain: Chain)
}

interface ConnectCallback {
    fun onConnected(account: Account)
    fun onError(error: ConnectError)
}

interface DisconnectCallback {
    fun onDisconnected()
}

interface RequestCallback {
    fun onRequestCallback(result: String)
    fun onError(error: ConnectError)
}

interface SignCallback {
    fun onSigned(signature: String)
    fun onError(error: ConnectError)
}

interface SignAllCallback {
    fun onError(error: ConnectError)
}

interface TransactionCallback {
    fun onTransaction(transactionHash: String)
    fun onError(error: ConnectError)
}

interface IConnectAdapter {
    val name: String
    val icon: String
    val url: String
    val readyState: WalletReadyState
    val supportChains: List<ChainType>
    val accounts: List<Account>

    fun <T : ConnectConfig?> connect(config: T?, callback: ConnectCallback)
    fun disconnect(publicAddress: String, callback: DisconnectCallback)
    fun connected(publicAddress: String): Boolean
    fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback)
    fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean
    fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback)
    fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?
    )
    fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?,
        activityContext: Context?
    )
    fun signAndSendTransaction(publicAddress: String, transaction: String, callback: TransactionCallback, chainId: Long?)
    fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback, chainId: Long?)
    fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback, chainId: Long?)
    fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?
    )
    fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback, chainId: Long?)
    fun signMessage(
        publicAddress: String,
        message: String,
        callback: SignCallback,
        chainId: Long? = null,
        activityContext: Context? = null
    )
    fun signTypedData(publicAddress: String, data: String, callback: SignCallback, chainId: Long?)
}

/** The adapter's own wallet store. */
interface ILocalAdapter {
    suspend fun importWalletFromPrivateKey(privateKey: String): Account?
    suspend fun importWalletFromMnemonic(mnemonic: String): Account?
    suspend fun exportWalletPrivateKey(address: String): String?
}
