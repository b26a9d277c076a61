/*
 * Manages EVM wallets whose keys are stored as web3j keystore JSON files in an app-private
 * directory, with each mnemonic saved in preferences under the checksum address. Accounts come
 * from listing that directory and reading an address out of each file name. Connecting writes a
 * new BIP-44 wallet file, importing writes one from a mnemonic or private key, and disconnecting
 * deletes the matching file. Signing looks up the keystore by address, does the key work on the IO
 * dispatcher through ConnectScope and reports back on the main dispatcher. RPC requests go through
 * a lazily built RpcRepository, while sends go through a shared Web3j client and a cached
 * EVMTransactionManager.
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
import com.connect.common.activeConnectSuccess
import com.connect.common.activeSignSuccess
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.eip4361.Web3jSignatureVerifier
import com.connect.common.model.Account
import com.connect.common.model.Chain
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletImportedException
import com.connect.common.model.WalletReadyState
import com.connect.common.provider.NetworkProvider
import com.connect.common.utils.ConnectScope
import com.connect.common.utils.PrefUtils
import com.particle.base.ParticleNetwork
import com.particle.base.data.ErrorInfo
import com.particle.base.data.SignOutput
import com.particle.base.data.WebServiceCallback
import com.particle.base.iaa.FeeMode
import com.particle.base.iaa.MessageSigner
import com.particle.base.model.ChainType
import com.particle.base.model.EIP1559TransactionData
import com.particle.base.model.EVMTransaction
import com.particle.base.model.EVMTransactionUtil
import com.particle.base.model.LegacyTransactionData
import com.particle.base.utils.HexUtils
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.p2p.solanaj.core.ITransactionData
import org.web3j.crypto.Bip44WalletUtils
import org.web3j.crypto.Credentials
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.methods.response.EthSendTransaction
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Numeric

/**
 * Connect adapter for EVM wallets stored locally as keystore files.
 */
class EVMConnectAdapter(private val rpcUrl: String? = null) : IConnectAdapter, ILocalAdapter {

    override val name = "EVMConnect"
    override val icon = "https://static.particle.network/wallet-icons/EVM.png"
    override val url = ""
    override val supportChains = listOf(ChainType.EVM)

    /**
     * The fallback endpoint is used only when rpcUrl is null; an empty string is passed through as
     * it is. The repository is built on the first request call.
     */
    private val rpcRepository: RpcRepository by lazy {
        RpcRepository(rpcUrl ?: "https://rpc.particle.network/evm-chain/")
    }

    /**
     * Volatile so that a reset by the chain-change callback is seen by sends running on IO
     * threads. Null means the next sendTransaction builds a new client through initWeb3j.
     */
    @Volatile
    private var web3j: Web3j? = null

    /**
     * Kept between sends and replaced when the signing address differs. Its web3j is swapped for
     * the new client after a chain-change reset.
     */
    @Volatile
    private var transactionManager: EVMTransactionManager? = null

    init {
        // The reset callback is registered only when rpcUrl is null, empty or contains the
        // built-in host name. With any other endpoint, one client serves every chain for the
        // adapter's lifetime.
        if (rpcUrl.isNullOrEmpty() || rpcUrl.contains("particle.network")) {
            ConnectManager.addChainChangeCallback(object : ChainChangeCallback {
                override fun onChainChange(chain: Chain) {
                    // Chain changes to non-EVM types leave the client alone. Shutting it down and
                    // nulling it makes the next send build a new client and hand it to the
                    // existing manager.
                    if (chain.type == ChainType.EVM && web3j != null) {
                        web3j?.shutdown()
                        web3j = null
                    }
                }
            })
        }
    }

    override fun getReadyState(): WalletReadyState {
        // Depends only on the globally selected chain type, not on whether any keystore files
        // exist.
        return if (supportChains.contains(ConnectManager.getChainType())) {
            WalletReadyState.Loadable
        } else {
            WalletReadyState.Unsupported
        }
    }

    override fun getAccounts(): List<Account> {
        return loadAccounts()
    }

    /**
     * Each ".json" file in the wallet directory becomes one account, and its mnemonic is read from
     * preferences by checksum address. importWalletFromPrivateKey stores no such entry. If
     * listFiles returns null, the result is an empty list.
     */
    internal fun loadAccounts(): List<Account> {
        return destinationDirectory().listFiles { _, s -> s.endsWith(".json") }
            ?.map {
                val publicAddress = walletFileNameToAddress(it.name)
                Account(
                    publicAddress = publicAddress,
                    name = name,
                    wallet = listOf(icon),
                    mnemonics = PrefUtils.getSettingString("${publicAddress}_mnemonic")
                )
            } ?: listOf()
    }

    /**
     * config is not read. Every call creates a new wallet rather than reusing an existing file.
     */
    override fun <T : ConnectConfig> connect(
        config: T?, callback: ConnectCallback
    ) {
        try {
            ConnectScope.launch(Dispatchers.IO) {
                // The empty password given here is the same one loadCredentials uses to decrypt.
                // Changing it in only one place would leave the files unreadable.
                val wallet = Bip44WalletUtils.generateBip44Wallet("", destinationDirectory())
                val credentials = Bip44WalletUtils.loadBip44Credentials("", wallet.mnemonic)
                // The checksum form is the preference key. walletFileNameToAddress also returns
                // checksum form, so loadAccounts builds the same key later.
                val publicAddress = Keys.toChecksumAddress(credentials.address)
                PrefUtils.setSettingString("${publicAddress}_mnemonic", wallet.mnemonic)

                val account = Account(
                    publicAddress = publicAddress,
                    name = name,
                    wallet = listOf(icon),
                    mnemonics = wallet.mnemonic
                )
                // Marks the address active before the caller hears of the new account, both on the
                // main dispatcher.
                withContext(Dispatchers.Main) {
                    activeConnectSuccess(publicAddress)
                    callback.onConnected(account)
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        // Deletes only the keystore file and leaves the mnemonic preference entry in place. If no
        // file matches, nothing is deleted and success is still reported.
        loadWalletFile(publicAddress)?.delete()
        callback.onDisconnected()
    }

    /**
     * True exactly when a keystore file whose name yields this address exists, compared
     * case-insensitively.
     */
    override fun connected(publicAddress: String): Boolean {
        return loadWalletFile(publicAddress) != null
    }

    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // The message's hex form goes through the same personal-message path as signMessage,
        // including the chain and credential checks.
        signMessage(publicAddress, message.toHex(), callback)
    }

    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean {
        return Web3jSignatureVerifier.verifySignature(publicAddress, signedMessage, originalMessage)
    }

    override fun request(
        publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback
    ) {
        // A non-EVM chain is rejected on the caller's thread before any coroutine starts.
        if (!supportChains.contains(ConnectManager.getChainType())) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val jsonRpcResponse = rpcRepository.rpc(method, params)
                withContext(Dispatchers.Main) {
                    if (jsonRpcResponse.error != null) {
                        // The JSON-RPC error code is narrowed to Int for ConnectError.Custom.
                        callback.onError(ConnectError.Custom(jsonRpcResponse.error.code.toInt(),
                                                             jsonRpcResponse.error.message))
                    } else {
                        // The RPC result must be a string. Any other JSON type fails this cast,
                        // which is reported as a System error.
                        callback.onRequestCallback(jsonRpcResponse.result as String)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String, transaction: ITransactionData,
        callback: TransactionCallback, chainId: Long?
    ) {
        // The checks run in order on the caller's thread, and each failure returns before any
        // coroutine is launched. A missing keystore file yields Unauthorized, and a non-EVM
        // transaction object yields Params.
        if (!supportChains.contains(ConnectManager.getChainType())) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val credentials = loadCredentials(publicAddress)
        if (credentials == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is EVMTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val ethSendTransaction = sendTransaction(transaction, credentials)
                withContext(Dispatchers.Main) {
                    // A node-side error is reported as Custom with its code and message. Only a
                    // send with no error marks signing activity and returns the hash.
                    if (ethSendTransaction.error != null) {
                        callback.onError(ConnectError.Custom(ethSendTransaction.error.code,
                                                             ethSendTransaction.error.message))
                    } else {
                        activeSignSuccess(publicAddress)
                        callback.onTransaction(ethSendTransaction.transactionHash)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String, transaction: String, feeMode: FeeMode,
        callback: TransactionCallback, chainId: Long?
    ) {
        // Runs before anything else. The actual send is delegated to the AA service, which asks
        // for each signature through the MessageSigner below.
        ParticleNetwork.assertAASend()
        CoroutineScope(Dispatchers.IO).launch {
            ParticleNetwork.getAAService().quickSendTransaction(transaction, feeMode, object : MessageSigner {
                override fun eoaAddress(): String {
                    return publicAddress
                }

                override fun signMessage(
                    message: String, webServiceCallback: WebServiceCallback<SignOutput>,
                    chainId: Long?
                ) {
                    // Every signature the service requests goes to this adapter's personal-message
                    // signing for the same address, so the chain and keystore checks apply there
                    // too. ConnectError is translated to ErrorInfo on failure.
                    this@EVMConnectAdapter.signMessage(publicAddress, message,
                                                       object : SignCallback {
                                                           override fun onSigned(signature: String) {
                                                               webServiceCallback.success(
                                                                   SignOutput(signature))
                                                           }

                                                           override fun onError(error: ConnectError) {
                                                               webServiceCallback.failure(
                                                                   ErrorInfo(error.message,
                                                                             error.code))
                                                           }
                                                       }, chainId)
                }
            }, object : WebServiceCallback<SignOutput> {
                override fun success(output: SignOutput) {
                    // The signature field of the service's final output is what is passed on as
                    // the transaction result.
                    callback.onTransaction(output.signature)
                }

                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            })
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String, transaction: String,
        callback: TransactionCallback, chainId: Long?
    ) {
        // The string is hex of a JSON transaction. The prefix is removed, the hex is decoded to
        // bytes, and the bytes are read as text and parsed into an EVMTransaction, which goes to
        // the object overload without this chainId.
        signAndSendTransaction(publicAddress, EVMTransactionUtil.createTransactionWithJson(
            String(HexUtils.decode(HexUtils.removePrefix(transaction)))), callback)
    }

    override fun signTransaction(
        publicAddress: String, transaction: ITransactionData,
        callback: SignCallback, chainId: Long?
    ) {
        // The keystore adapter offers no sign-only path; transactions must be signed and sent
        // together.
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signTransaction(
        publicAddress: String, transaction: String, callback: SignCallback,
        chainId: Long?
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String, transactions: List<ITransactionData>,
        callback: SignAllCallback, chainId: Long?
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String, transactions: Array<String>,
        callback: SignAllCallback, chainId: Long?
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signMessage(
        publicAddress: String, message: String, callback: SignCallback,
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
            ConnectScope.launch(Dispatchers.IO) {
                // The prefix is stripped so that EthersUtils.hashPersonalMessage receives bare
                // hex. Sign.signMessage is given false because the hash is already computed and
                // must not be hashed again.
                val cleanMessage = Numeric.cleanHexPrefix(message)
                val signature = EthersUtils.concatSig(
                    Sign.signMessage(
                        EthersUtils.hashPersonalMessage(cleanMessage), credentials.ecKeyPair, false
                    )
                )
                withContext(Dispatchers.Main) {
                    activeSignSuccess(publicAddress)
                    callback.onSigned(signature)
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    override fun signTypedData(
        publicAddress: String, data: String, callback: SignCallback,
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
        ConnectScope.launch(Dispatchers.IO) {
            try {
                // data is hex of the EIP-712 JSON. It is decoded to text, hashed by
                // StructuredDataEncoder, and that digest is signed directly with hashing turned
                // off. Any failure, such as malformed JSON, is caught and reported as a System
                // error on the main dispatcher.
                val cleanMessage = Numeric.cleanHexPrefix(data)
                val encoder =
                    StructuredDataEncoder(String(HexUtils.decode(cleanMessage)))
                val hash = encoder.hashStructuredData()
                val signatureData = Sign.signMessage(
                    hash, credentials.ecKeyPair, false
                )
                val signature = EthersUtils.concatSig(signatureData)
                withContext(Dispatchers.Main) {
                    activeSignSuccess(publicAddress)
                    callback.onSigned(signature)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override suspend fun importWalletFromMnemonic(mnemonic: String): Account? =
        withContext(Dispatchers.IO) {
            // An invalid mnemonic returns null rather than throwing. The address is derived the
            // same way connect derives it, with an empty passphrase, so a mnemonic from connect
            // maps back to the same account.
            if (MnemonicUtils.validateMnemonic(mnemonic)) {
                val credentials = Bip44WalletUtils.loadBip44Credentials("", mnemonic)
                val publicAddress = Keys.toChecksumAddress(credentials.address)
                // The duplicate check runs before anything is written, so importing an address
                // that already has a keystore file throws WalletImportedException and leaves the
                // directory unchanged.
                loadAccounts().find { it.publicAddress.equals(publicAddress, true) }
                    ?.let {
                        throw WalletImportedException()
                    }
                // false selects web3j's light scrypt settings for the new keystore, written with
                // the same empty password used by loadCredentials.
                Bip44WalletUtils.generateWalletFile(
                    "", credentials.ecKeyPair, destinationDirectory(), false
                )
                val account = Account(
                    publicAddress = publicAddress,
                    name = name,
                    wallet = listOf(icon),
                    mnemonics = mnemonic
                )
                PrefUtils.setSettingString("${publicAddress}_mnemonic", mnemonic)
                return@withContext account
            }
            return@withContext null
        }

    override suspend fun importWalletFromPrivateKey(privateKey: String): Account? =
        withContext(Dispatchers.IO) {
            // Numeric.toBigInt accepts the key with or without a 0x prefix. No mnemonic preference
            // is written, so the returned account carries no mnemonics.
            if (Bip44WalletUtils.isValidPrivateKey(privateKey)) {
                val ecKeyPair = ECKeyPair.create(Numeric.toBigInt(privateKey))
                val credentials = Credentials.create(ecKeyPair)
                val publicAddress = Keys.toChecksumAddress(credentials.address)
                loadAccounts().find { it.publicAddress.equals(publicAddress, true) }
                    ?.let {
                        throw WalletImportedException()
                    }
                Bip44WalletUtils.generateWalletFile("", ecKeyPair, destinationDirectory(), false)
                val account = Account(
                    publicAddress = publicAddress, name = name, wallet = listOf(icon)
                )
                return@withContext account
            }
            return@withContext null
        }

    override suspend fun exportWalletPrivateKey(address: String): String? =
        withContext(Dispatchers.IO) {
            // Returns null when no keystore matches the address. Otherwise the key is rendered as
            // hex without a prefix, zero-padded to the full key length so that a numerically small
            // key keeps a fixed width.
            return@withContext loadCredentials(address)?.let {
                Numeric.toHexStringNoPrefixZeroPadded(it.ecKeyPair.privateKey, Keys.PRIVATE_KEY_LENGTH_IN_HEX)
            }
        }

    private fun loadCredentials(publicAddress: String): Credentials? {
        // Decrypts the keystore with the empty password and returns null when no file matches.
        return loadWalletFile(publicAddress)?.let { Bip44WalletUtils.loadCredentials("", it) }
    }

    private fun loadWalletFile(publicAddress: String): File? {
        // Takes the first file whose name parses to this address, compared case-insensitively. The
        // listing order is up to the file system.
        return destinationDirectory().listFiles { _, s -> s.endsWith(".json") }
            ?.firstOrNull { walletFileNameToAddress(it.name).equals(publicAddress, true) }
    }

    private fun walletFileNameToAddress(filename: String): String {
        // For a name of the form "A--B--addr.json", splitting on "--" gives [A, B, addr.json]. The
        // third part loses ".json" and is checksummed. A name with fewer than two "--" separators
        // throws IndexOutOfBoundsException.
        return Keys.toChecksumAddress(filename.split("--")[2].replace(".json", ""))
    }

    internal fun destinationDirectory(): File {
        // Lives under the app's private filesDir. It is checked and created on every call, so
        // callers never see a missing directory.
        val file = File(ConnectManager.getContext().filesDir, "Particle/Connect/EVM/")
        if (!file.isDirectory) {
            file.mkdirs()
        }
        return file
    }

    private fun initWeb3j() {
        // No-op when a client exists, so repeated sends share one client. The client uses the
        // shared OkHttp client from NetworkProvider.
        if (web3j != null) return
        web3j = Web3j.build(
            HttpService(
                rpcUrl ?: "https://rpc.particle.network/evm-chain/",
                NetworkProvider.getOkHttpClient()
            )
        )
    }

    private fun sendTransaction(
        transactionData: EVMTransaction,
        credentials: Credentials
    ): EthSendTransaction {
        // After a chain-change reset, the cached manager, if any, is pointed at the new client
        // before it is reused.
        if (web3j == null) {
            initWeb3j()
            transactionManager?.web3j = web3j
        }
        // The manager is reused only for the same signer, compared case-insensitively. A different
        // account gets a fresh manager built on the current web3j.
        // This send keeps its own manager, whatever another send stores meanwhile.
        var manager = transactionManager
        if (manager == null || manager.credentials.address.uppercase() != credentials.address.uppercase()) {
            manager = EVMTransactionManager(web3j, credentials)
            transactionManager = manager
        }
        val ethSendTransaction: EthSendTransaction
        // EIP-1559 sends take the chain id from ConnectManager, not from the transaction. Hex
        // fields are parsed by Numeric.toBigInt, so a value of "0x10" becomes 16, and an empty or
        // null value becomes zero.
        if (transactionData is EIP1559TransactionData) {
            ethSendTransaction = manager.sendEIP1559Transaction(
                ConnectManager.getChainId(),
                Numeric.toBigInt(transactionData.maxPriorityFeePerGas),
                Numeric.toBigInt(transactionData.maxFeePerGas),
                Numeric.toBigInt(transactionData.gasLimit),
                transactionData.to,
                transactionData.data,
                if (TextUtils.isEmpty(transactionData.value)) BigInteger.ZERO else Numeric.toBigInt(
                    transactionData.value
                )
            )
        } else {
            // Any EVMTransaction that is not EIP-1559 is cast to legacy. Another subtype throws
            // ClassCastException, which the caller's catch reports as a System error.
            val transactionDataLegacy = transactionData as LegacyTransactionData
            ethSendTransaction = manager.sendTransaction(
                Numeric.toBigInt(transactionDataLegacy.gasPrice),
                Numeric.toBigInt(transactionDataLegacy.gasLimit),
                transactionDataLegacy.to,
                transactionDataLegacy.data,
                if (TextUtils.isEmpty(transactionDataLegacy.value)) BigInteger.ZERO else Numeric.toBigInt(
                    transactionDataLegacy.value
                )
            )
        }
        return ethSendTransaction
    }
}
