/*
 * Keeps EVM accounts as JSON key files in the app's files directory and answers the wallet adapter
 * calls from them. Plain RPC requests go to a repository built on the configured or default RPC
 * URL. Sending, message signing and typed-data signing first check that the current chain type is
 * EVM. They then find the key file whose name yields the address and decrypt its credentials
 * before launching work on the IO dispatcher. A cached Web3j client and transaction manager are
 * shared across sends, and the chain-change listener drops the client so the next send rebuilds
 * it.
 */
package com.solvetra.adapter

import android.text.TextUtils
import com.connect.common.ChainChangeCallback
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.IConnectAdapter
import com.connect.common.ILocalAdapter
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.eip4361.Web3jSignatureVerifier
import com.connect.common.model.Account
import com.connect.common.model.Chain
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletReadyState
import com.connect.common.provider.NetworkProvider
import com.connect.common.utils.ConnectScope
import com.connect.common.utils.PrefUtils
import com.particle.base.ParticleNetwork
import com.particle.base.iaa.FeeMode
import com.particle.base.model.ChainType
import com.particle.base.model.EIP1559TransactionData
import com.particle.base.model.EVMTransaction
import com.particle.base.model.EVMTransactionUtil
import com.particle.base.model.LegacyTransactionData
import com.particle.base.model.MobileWCWalletName
import com.particle.base.utils.HexUtils
import java.io.File
import java.math.BigInteger
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.p2p.solanaj.core.ITransactionData
import org.web3j.crypto.Bip44WalletUtils
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.methods.response.EthSendTransaction
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Numeric

class EVMConnectAdapter(private val rpcUrl: String? = null) : IConnectAdapter, ILocalAdapter {

    override val name: String = MobileWCWalletName.EVMConnect.name
    override val icon: String = "https://static.particle.network/wallet-icons/EVM.png"
    override val url: String = ""
    /**
     * Recomputed on every read from the global chain type, so it turns Unsupported as soon as the
     * app switches to a non-EVM chain; nothing is stored here.
     */
    override val readyState: WalletReadyState
        get() {
            return if (supportChains.contains(ConnectManager.getChainType())) {
                WalletReadyState.Loadable
            } else {
                WalletReadyState.Unsupported
            }
        }

    override val supportChains: List<ChainType> =
        listOf(ChainType.EVM)

    /**
     * Built on first use and then kept; the chain-change listener in init resets only web3j, never
     * this repository.
     */
    private val rpcRepository: RpcRepository by lazy {
        val rpc = rpcUrl ?: "https://rpc.particle.network/evm-chain/"
        RpcRepository(rpc)
    }
    /**
     * Shared sending client. Null means it was not built yet or was dropped after an EVM chain
     * change, and sendTransaction rebuilds it on demand.
     */
    @Volatile
	  private var web3j: Web3j? = null
    /**
     * Last manager used to send, bound to one signer's credentials; it is reused only while the
     * next signer's address matches.
     */
    @Volatile
    private var transactionManager: EVMTransactionManager? = null
    override fun getAccounts(): List<Account> {
        return loadAccounts()
    }

    /**
     * The config argument is not read here; connectAccount runs on the IO dispatcher and reports
     * through the callback itself.
     */
    override fun <T : ConnectConfig> connect(config: T, callback: ConnectCallback) {
        try {
            ConnectScope.launch(Dispatchers.IO) {
                connectAccount(callback)
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    /**
     * Removing an account means deleting its key file. The delete result is not checked, and
     * onDisconnected is called even when no file matched.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        loadWalletFile(publicAddress)?.delete()
        callback.onDisconnected()
    }

    /**
     * An address counts as connected exactly when some JSON key file in the wallet directory maps
     * to it, compared without regard to case.
     */
    override fun connected(publicAddress: String): Boolean {
        return loadWalletFile(publicAddress) != null
    }

    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // The EIP-4361 message is hex-encoded and then goes through signMessage, so the same chain
        // and key-file checks apply to login.
        val hexMessage = message.toHex()
        signMessage(publicAddress, hexMessage, callback)
    }

    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        return Web3jSignatureVerifier.verifySignature(publicAddress, signedMessage, originalMessage)
    }

    override fun request(
        publicAddress: String,
        method: String,
        params: List<Any>?,
        callback: RequestCallback
    ) {
        // The chain check runs on the caller's thread, so UnSupportChain arrives synchronously,
        // while both the RPC result and any failure are delivered on the main dispatcher.
        if (!supportChains.contains(ConnectManager.getChainType())) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val response = rpcRepository.rpc(method, params)
                withContext(Dispatchers.Main) {
                    deliverRpcResponse(response, callback)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.getChainType())) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        // Credentials are found and decrypted on the caller's thread before anything is launched;
        // a missing key file gives Unauthorized.
        val credentials = loadCredentials(publicAddress)
        if (credentials == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        // Only EVMTransaction data can be sent; any other ITransactionData gets a Params error.
        if (transaction !is EVMTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                // Any exception here ends in onError with ConnectError.System. That includes
                // building the client, parsing a hex field, or a data type that is neither
                // EIP-1559 nor legacy.
                val ethTx = sendTransaction(transaction, credentials)
                withContext(Dispatchers.Main) {
                    deliverTransaction(ethTx, callback, this@EVMConnectAdapter, publicAddress)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // The assertion runs on the caller's thread before any coroutine starts. The send itself
        // runs in a fresh IO scope rather than ConnectScope.
        ParticleNetwork.assertAASend()

        CoroutineScope(Dispatchers.IO).launch {
            signAndSendAA(transaction, feeMode, publicAddress, callback)
        }
    }
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        // The argument is hex of the transaction's JSON text. The prefix is stripped, the hex
        // becomes bytes, and the bytes are read as text. The JSON is then parsed into an
        // EVMTransaction that goes through the ITransactionData overload and its checks.
        val txString = String(HexUtils.decode(HexUtils.removePrefix(transaction)))
        val ethTx = EVMTransactionUtil.createTransactionWithJson(txString)
        signAndSendTransaction(publicAddress, ethTx, callback)
    }
    override fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback,
        chainId: Long?
    ) {
        // Signing without sending is not offered by this adapter; all four sign-only overloads
        // answer UnSupportMethod at once.
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback,
        chainId: Long?
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signMessage(
        publicAddress: String,
        message: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        // Same order as the other signing entry points: chain type first, then the key file, then
        // work on IO through signMessageAccount.
        if (!supportChains.contains(ConnectManager.getChainType())) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val credentials = loadCredentials(publicAddress)
        if (credentials == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        try {
            ConnectScope.launch(Dispatchers.IO) {
                signMessageAccount(message, credentials, this@EVMConnectAdapter, publicAddress, callback)
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    override fun signTypedData(
        publicAddress: String,
        data: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.getChainType())) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val credentials = loadCredentials(publicAddress)
        if (credentials == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        try {
            // Typed-data signing mirrors signMessage, handing the raw data string and the
            // decrypted credentials to signTypedDataAccount.
            ConnectScope.launch(Dispatchers.IO) {
                signTypedDataAccount(data, credentials, this@EVMConnectAdapter, publicAddress, callback)
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    init {
        // With the default RPC, drop the cached client whenever the EVM chain changes
        if (rpcUrl.isNullOrEmpty() || rpcUrl.contains("particle.network")) {
            ConnectManager.addChainChangeCallback(object : ChainChangeCallback {
                override fun onChainChange(chain: Chain) {
                    if (chain.type == ChainType.EVM && web3j != null) {
                        web3j?.shutdown()
                        web3j = null
                    }
                }
            })
        }
    }

    override suspend fun importWalletFromPrivateKey(privateKey: String): Account {
        return withContext(Dispatchers.IO) { importPrivateKeyAccount(privateKey) }
    }

    override suspend fun importWalletFromMnemonic(mnemonic: String): Account {
        return withContext(Dispatchers.IO) { importMnemonicAccount(mnemonic)}
    }

    override suspend fun exportWalletPrivateKey(address: String): String? {
        return withContext(Dispatchers.IO) {
            loadCredentials(address)?.let {
                // Returns the key as 64 hex digits without a "0x" prefix, or null when no key file
                // matches the address.
                Numeric.toHexStringNoPrefixZeroPadded(it.ecKeyPair.privateKey, Keys.PRIVATE_KEY_LENGTH_IN_HEX)
            }
        }
    }

    /**
     * Builds one Account per ".json" file, with the address taken from the file name. It returns
     * an empty list when listFiles returns null. The mnemonic is read from settings under the
     * checksummed address followed by "_mnemonic".
     */
    internal fun loadAccounts(): List<Account> {
        val files = destinationDirectory()
            .listFiles { _, name ->
                name.endsWith(".json")
            } ?: return emptyList()
        return files.map {
            val address = walletFileNameToAddress(it.name)
            Account(
                address, name, null, null,
                listOf(icon),
                PrefUtils.getSettingString("${address}_mnemonic"),
                null)
        }
    }

    /**
     * Reads and decrypts the matched JSON wallet file through web3j. It returns null only when no
     * file matches; a failure while decrypting throws to the caller.
     */
    private fun loadCredentials(address: String): Credentials? {
        val file = loadWalletFile(address) ?: return null
        return Bip44WalletUtils.loadCredentials("", file)
    }

    /**
     * Linear scan that returns the first match. If two files map to the same address, the one
     * listed first wins, and File.listFiles defines no order.
     */
    private fun loadWalletFile(address: String): File? {
        val files = destinationDirectory()
            .listFiles { _, name ->
                name.endsWith(".json")
            } ?: return null
        for (file in files) {
            val chainAddress = walletFileNameToAddress(file.name)
            if (chainAddress.equals(address, ignoreCase = true)) {
                return file
            }
        }
        return null
    }
    // The address is the third "--"-separated part of the wallet file name
    private fun walletFileNameToAddress(fileName: String): String {
        // Names with fewer than three parts throw here; loadAccounts and loadWalletFile read every
        // ".json" file in the directory, so a stray file breaks them.
        val names = fileName.split("--")
        // For example, "k--v--ab.json" splits into ["k", "v", "ab.json"], and index 2 becomes
        // "ab". Keys.toChecksumAddress then adds "0x" and applies EIP-55 mixed case, so every
        // returned address carries the prefix.
        val chainAddress = names[2].replace(".json", "")
        return Keys.toChecksumAddress(chainAddress)
    }

    /**
     * Creates the directory on first use without checking the mkdirs result. If it still does not
     * exist, listFiles returns null, which the callers treat as no accounts or no file.
     */
    internal fun destinationDirectory(): File {
        val directory = File(ConnectManager.getContext().filesDir, "Particle/Connect/EVM/")
        if (!directory.isDirectory) {
            directory.mkdirs()
        }
        return directory
    }

    /**
     * Builds the client once over NetworkProvider's shared OkHttp client, using the same default
     * URL as the repository when none was given.
     */
    private fun initWeb3j() {
        if (web3j != null) {
            return
        }
        val rpc = rpcUrl ?: "https://rpc.particle.network/evm-chain/"
        web3j = Web3j.build(HttpService(rpc, NetworkProvider.getOkHttpClient()))
    }

    private fun sendTransaction(transactionData: EVMTransaction, credentials: Credentials): EthSendTransaction {
        // After a chain change drops the client, the cached manager still holds the old one, so
        // the freshly built client is handed to it before any reuse.
        if (web3j == null) {
            initWeb3j()
            transactionManager?.setWeb3j(web3j)
        }

        // The cached manager is tied to one key; when the signing address differs (compared
        // case-insensitively), a new manager replaces it. This send keeps the manager it chose.
        val txManager = transactionManager?.let {
            val cachedAddress = it.credentials.address.uppercase(Locale.ROOT)
            val signerAddress = credentials.address.uppercase(Locale.ROOT)
            if (cachedAddress != signerAddress) {
                EVMTransactionManager(web3j, credentials).also { manager -> transactionManager = manager }
            } else {
                it
            }
        } ?: kotlin.run {
            EVMTransactionManager(web3j, credentials).also { transactionManager = it }
        }

        // EIP-1559 path: hex quantity strings become BigIntegers, so a gasLimit of "0x5208" gives
        // 21000. The chain id is the one currently selected in ConnectManager, not the chainId
        // argument of the caller.
        if (transactionData is EIP1559TransactionData) {
            val chainId = ConnectManager.getChainId()
            val maxPriorityFeePerGas = Numeric.toBigInt(transactionData.maxPriorityFeePerGas)
            val maxFeePerGas = Numeric.toBigInt(transactionData.maxFeePerGas)
            val gasLimit = Numeric.toBigInt(transactionData.gasLimit)
            val to = transactionData.to
            val data = transactionData.data
            // A null or empty value means no ether is sent, so it becomes zero instead of being
            // parsed.
            val value = if (TextUtils.isEmpty(transactionData.value)) BigInteger.ZERO
            else Numeric.toBigInt(transactionData.value)
            return txManager.sendEIP1559Transaction(chainId, maxPriorityFeePerGas, maxFeePerGas, gasLimit, to, data, value)
        } else {
            // Anything that is not EIP-1559 is treated as legacy. The cast throws for any other
            // EVMTransaction type, and the caller reports that as a System error.
            val txData = transactionData as LegacyTransactionData
            val gasPrice = Numeric.toBigInt(txData.gasPrice)
            val gasLimit = Numeric.toBigInt(txData.gasLimit)
            val to = txData.to
            val data = txData.data
            val value = if (TextUtils.isEmpty(txData.value)) BigInteger.ZERO
            else Numeric.toBigInt(txData.value)
            // The legacy send passes no chain id from here, and its single gas price takes the
            // place of the two EIP-1559 fee caps.
            return txManager.sendTransaction(gasPrice, gasLimit, to, data, value)
        }
    }
}
