/*
 * Keeps EVM key pairs as encrypted wallet files in the app's private storage and serves the
 * connect interface by signing locally with the key loaded from the file whose name matches the
 * requested address. Connecting creates a new BIP-44 wallet and saves its mnemonic in settings
 * under "<address>_mnemonic". Importing by key or mnemonic writes a file the same way, and
 * accounts are found again by scanning that directory. Signing, RPC and send work runs on
 * ConnectScope's IO dispatcher, and most paths switch to Main before calling back. Sends share a
 * lazily built Web3j client and a cached transaction manager, and a chain-change listener drops
 * the client so the next send rebuilds it.
 */
package com.solvetra.adapter

import android.annotation.SuppressLint
import android.content.Context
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
import java.util.Locale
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
 * The optional rpcUrl replaces the default endpoint for both the raw RPC repository and the Web3j
 * client used for sending.
 */
class EVMConnectAdapter(
    private val rpcUrl: String? = null
) : IConnectAdapter, ILocalAdapter {

    /**
     * Built on the first request() call; a null rpcUrl falls back to the default endpoint, the
     * same fallback initWeb3j uses.
     */
    private val rpcRepository by lazy { RpcRepository(rpcUrl ?: "https://rpc.particle.network/evm-chain/") }
    /**
     * Volatile makes writes from the send coroutine and from the chain-change listener visible to
     * each other; it does not make the null check and assignment in initWeb3j atomic.
     */
    @Volatile
    private var web3j: Web3j? = null
    /**
     * Cached between sends and replaced only when a send is signed by a different address; see
     * sendTransaction.
     */
    @Volatile
    private var transactionManager: EVMTransactionManager? = null

    /**
     * The listener is registered only when rpcUrl is null, empty or contains the default host.
     * When the chain switches to an EVM chain it shuts down the current client and clears it. The
     * next sendTransaction then builds a new client and hands it to the cached manager.
     */
    init {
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

    override val name = "EVMConnect"
    override val icon = "https://static.particle.network/wallet-icons/EVM.png"
    override val url = ""
    /**
     * Loadable only while the manager's current chain type is in supportChains, so only on EVM
     * chains.
     */
    override val readyState: WalletReadyState
        get() = if (supportChains.contains(ConnectManager.chainType)) WalletReadyState.Loadable else WalletReadyState.Unsupported
    override val supportChains = listOf(ChainType.EVM)
    /**
     * Recomputed on every read by rescanning the wallet directory; nothing is cached.
     */
    override val accounts: List<Account>
        get() = loadAccounts()

    /**
     * Builds one Account per .json file, taking the address from the file name without opening the
     * file. The mnemonic comes from settings, so an account imported by private key has no
     * mnemonic stored there. If listFiles returns null, for example on an I/O error, the result is
     * an empty list.
     */
    private fun loadAccounts(): List<Account> {
        val dir = destinationDirectory()
        val files = dir.listFiles { _, name -> name.endsWith(".json") }
        return files?.map { file ->
            val publicAddress = walletFileNameToAddress(file.name)
            Account(
                publicAddress,
                name,
                icon = listOf(icon),
                mnemonic = PrefUtils.getSettingString("${publicAddress}_mnemonic")
            )
        } ?: listOf()
    }

    /**
     * The config is ignored: each call creates a brand-new wallet file and account rather than
     * reconnecting an existing one.
     */
    override fun <T : ConnectConfig?> connect(config: T?, callback: ConnectCallback) {
        try {
            ConnectScope.launch(Dispatchers.IO) {
                // generateBip44Wallet writes the key file for the BIP-44 derived key.
                // loadBip44Credentials derives the same key from the returned mnemonic, so the
                // address below matches the new file's name.
                val bip44WalletNoPwd =
                    Bip44WalletUtils.generateBip44Wallet("", destinationDirectory())
                val credentials = Bip44WalletUtils.loadBip44Credentials(
                    "",
                    bip44WalletNoPwd.mnemonic
                )
                // The checksummed form is used so the settings key matches the address that
                // walletFileNameToAddress produces when loadAccounts later reads the mnemonic
                // back.
                val account = Keys.toChecksumAddress(credentials.address)
                PrefUtils.setSettingString("${account}_mnemonic", bip44WalletNoPwd.mnemonic)
                withContext(Dispatchers.Main) {
                    activeConnectSuccess(this@EVMConnectAdapter, account)
                    callback.onConnected(
                        Account(
                            account,
                            name,
                            icon = listOf(icon),
                            mnemonic = bip44WalletNoPwd.mnemonic
                        )
                    )
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    /**
     * Only the key file is deleted; the mnemonic saved in settings stays. onDisconnected is called
     * whether or not a file was found or the delete succeeded.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        val file = loadWalletFile(publicAddress)
        if (file != null) {
            file.delete()
        }
        callback.onDisconnected()
    }

    /**
     * An address counts as connected exactly when a matching key file exists in the wallet
     * directory.
     */
    override fun connected(publicAddress: String): Boolean {
        return loadWalletFile(publicAddress) != null
    }

    /**
     * The EIP-4361 text goes through the same personal-message signing as signMessage, so verify
     * can check the result against the address.
     */
    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        signMessage(publicAddress, message.toHex(), callback)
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
        // The chain is checked before any work is started, and the error is delivered on the
        // calling thread.
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        // The RPC call runs on IO. A JSON-RPC error object becomes a Custom error with its code
        // narrowed by toInt; otherwise the raw result is passed on. Both outcomes and any
        // exception are delivered on Main.
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val rpcResult = rpcRepository.rpc(method, params)
                withContext(Dispatchers.Main) {
                    if (rpcResult.error != null) {
                        callback.onError(
                            ConnectError.Custom(
                                rpcResult.error.code.toInt(),
                                rpcResult.error.message
                            )
                        )
                    } else {
                        callback.onRequestCallback(rpcResult.result)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * The checks run in a fixed order: chain support, then a key file for the address
     * (Unauthorized), then the transaction type (Params). Only then does the send start on IO. A
     * node error becomes Custom; on success activeSignSuccess runs before the hash is returned.
     * The chain id actually used comes from ConnectManager inside sendTransaction.
     */
    @SuppressLint("CheckResult")
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        // Reads and decrypts the wallet file on the calling thread, before the coroutine is
        // launched.
        val credentials = loadCredentials(publicAddress) ?: let {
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
                    if (ethSendTransaction.error != null) {
                        callback.onError(
                            ConnectError.Custom(
                                ethSendTransaction.error.code.toInt(),
                                ethSendTransaction.error.message
                            )
                        )
                    } else {
                        activeSignSuccess(this@EVMConnectAdapter, publicAddress)
                        callback.onTransaction(ethSendTransaction.transactionHash)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * The account-abstraction service builds and sends the transaction and asks the signer below
     * for signatures. Its callbacks are not moved to Main here; they run on whatever thread the
     * service uses.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        feeMode: FeeMode,
        callback: TransactionCallback,
        chainId: Long?,
        activityContext: Context?
    ) {
        ParticleNetwork.assertAASend()

        CoroutineScope(Dispatchers.IO).launch {
            val aaService = ParticleNetwork.getAAService()
            // Routes each signing request from the service to this adapter's own personal-message
            // signing. It reports the local address as the EOA owner.
            val signer = object : MessageSigner {
                override fun signMessage(
                    message: String,
                    callback: WebServiceCallback<SignOutput>,
                    chainId: Long?
                ) {
                    // The service's chainId is passed through, and errors are turned into an
                    // ErrorInfo carrying the same message and code.
                    this@EVMConnectAdapter.signMessage(publicAddress, message, object : SignCallback {
                        override fun onSigned(signature: String) {
                            callback.success(SignOutput(signature))
                        }
                        override fun onError(error: ConnectError) {
                            callback.failure(ErrorInfo(error.message, error.code))
                        }
                    }, chainId)
                }

                override fun eoaAddress(): String {
                    return publicAddress
                }
            }
            // The signature field of the service's result is passed to onTransaction as the
            // transaction hash.
            val txCallback = object : WebServiceCallback<SignOutput> {
                override fun success(result: SignOutput) {
                    callback.onTransaction(result.signature)
                }

                override fun failure(errMsg: ErrorInfo) {
                    callback.onError(ConnectError.Custom(errMsg.code, errMsg.message))
                }
            }
            aaService.quickSendTransaction(transaction, feeMode, signer, txCallback)
        }
    }

    /**
     * Expects hex-encoded UTF-8 JSON, with or without 0x. For example, "0x7b7d" decodes to "{}"
     * before it is parsed into an EVMTransaction and forwarded to the object overload with a null
     * chain id.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
        chainId: Long?
    ) {
        val transactionJson = HexUtils.decode(HexUtils.removePrefix(transaction)).toString(Charsets.UTF_8)
        signAndSendTransaction(publicAddress, EVMTransactionUtil.createTransactionWithJson(transactionJson), callback, null)
    }

    /**
     * Signing a transaction without sending it is not offered. This overload and the three below
     * reject at once with UnSupportMethod.
     */
    override fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback,
        chainId: Long?
    ) {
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

    /**
     * Batch signing is rejected the same way, whatever the list contains.
     */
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

    /**
     * The message must be hex and may start with 0x. The false flag makes web3j sign msgBytes
     * exactly as given, without hashing them again, and concatSig joins the r, s and v parts into
     * one string.
     */
    override fun signMessage(
        publicAddress: String,
        message: String,
        callback: SignCallback,
        chainId: Long?,
        activityContext: Context?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val credentials = loadCredentials(publicAddress) ?: let {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        try {
            ConnectScope.launch(Dispatchers.IO) {
                val rawMsg = Numeric.cleanHexPrefix(message)
                val msgBytes = EthersUtils.hashPersonalMessage(rawMsg)
                val signatureData = Sign.signMessage(msgBytes, credentials.ecKeyPair, false)
                val sigStr = EthersUtils.concatSig(signatureData)
                withContext(Dispatchers.Main) {
                    activeSignSuccess(this@EVMConnectAdapter, publicAddress)
                    callback.onSigned(sigStr)
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    /**
     * The data is hex-encoded JSON of EIP-712 typed data. It is decoded with the platform default
     * charset and hashed with hashStructuredData, and the digest is signed without hashing it
     * again. Decode, hash and signing errors are caught inside the coroutine and reported on Main.
     */
    override fun signTypedData(
        publicAddress: String,
        data: String,
        callback: SignCallback,
        chainId: Long?
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val credentials = loadCredentials(publicAddress) ?: let {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val dataEncoder = StructuredDataEncoder(
                    String(
                        HexUtils.decode(
                            Numeric.cleanHexPrefix(
                                data
                            )
                        )
                    )
                )
                val hMessageBytes = dataEncoder.hashStructuredData()
                val signatureData =
                    Sign.signMessage(hMessageBytes, credentials.ecKeyPair, false)
                val sigStr = EthersUtils.concatSig(signatureData)
                withContext(Dispatchers.Main) {
                    activeSignSuccess(this@EVMConnectAdapter, publicAddress)
                    callback.onSigned(sigStr)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * Returns null when the key is invalid, and throws WalletImportedException when a file for the
     * address already exists. The false argument selects web3j's light scrypt parameters for the
     * new file, and no mnemonic is saved.
     */
    override suspend fun importWalletFromPrivateKey(privateKey: String): Account? {
        return withContext(Dispatchers.IO) {
            var account: Account? = null
            if (Bip44WalletUtils.isValidPrivateKey(privateKey)) {
                // import eth account
                val keyPair = ECKeyPair.create(Numeric.toBigInt(privateKey))
                val credentials = Credentials.create(keyPair)
                val address = Keys.toChecksumAddress(credentials.address)

                // check exists wallet
                loadAccounts().run {
                    // Duplicates are found through the file-name addresses from loadAccounts and
                    // compared case-insensitively, so a checksummed address and a lowercase one
                    // count as the same wallet.
                    if (any { it.publicAddress.equals(address, ignoreCase = true) }) {
                        throw WalletImportedException()
                    }
                }

                // import wallet from private key
                Bip44WalletUtils.generateWalletFile(
                    "",
                    keyPair,
                    destinationDirectory(),
                    false
                )
                account = Account(address, name, icon = listOf(icon))
            }
            account
        }
    }

    /**
     * Returns null when the phrase fails BIP-39 validation, and throws WalletImportedException for
     * an address that already has a file. The file stores the BIP-44 derived key, so
     * loadCredentials later yields the same address.
     */
    override suspend fun importWalletFromMnemonic(mnemonic: String): Account? {
        return withContext(Dispatchers.IO) {
            var account: Account? = null
            if (MnemonicUtils.validateMnemonic(mnemonic)) {
                // import eth account
                val credentials = Bip44WalletUtils.loadBip44Credentials(
                    "",
                    mnemonic
                )
                val address = Keys.toChecksumAddress(credentials.address)

                // check exists wallet
                loadAccounts().run {
                    if (any { it.publicAddress.equals(address, ignoreCase = true) }) {
                        throw WalletImportedException()
                    }
                }

                // import wallet from mnemonic
                Bip44WalletUtils.generateWalletFile(
                    "",
                    credentials.ecKeyPair,
                    destinationDirectory(),
                    false
                )
                account = Account(address, name, icon = listOf(icon), mnemonic = mnemonic)
                // Saved only after the file was written, so a failed write leaves no orphan
                // mnemonic in settings.
                PrefUtils.setSettingString("${address}_mnemonic", mnemonic)
            }
            account
        }
    }

    /**
     * Returns null when no wallet file matches the address in any letter case.
     */
    override suspend fun exportWalletPrivateKey(address: String): String? {
        return withContext(Dispatchers.IO) {
            loadCredentials(address)?.run {
                // The key is printed as hex without a 0x prefix, zero-padded to 64 digits.
                Numeric.toHexStringNoPrefixZeroPadded(ecKeyPair.privateKey, Keys.PRIVATE_KEY_LENGTH_IN_HEX)
            }
        }
    }

    /* ----------------------- private ------------------------- */

    private fun loadCredentials(publicAddress: String): Credentials? {
        // Decrypts the first matching wallet file; failures during decryption propagate to the
        // caller.
        return loadWalletFile(publicAddress)?.run {
            Bip44WalletUtils.loadCredentials("", this)
        }
    }

    /**
     * Scans linearly and returns the first match. The comparison ignores case, so callers may pass
     * lowercase or checksummed addresses.
     */
    private fun loadWalletFile(publicAddress: String): File? {
        val dir = destinationDirectory()
        val files = dir.listFiles { _, name -> name.endsWith(".json") }
        return files?.firstOrNull { file ->
            walletFileNameToAddress(file.name).equals(publicAddress, ignoreCase = true)
        }
    }

    /**
     * web3j names wallet files "UTC--<timestamp>--<address>.json", with the address as lowercase
     * hex without 0x. The third "--" part, minus ".json", is checksummed and gains a 0x prefix. A
     * .json name with fewer than two "--" separators makes the index throw.
     */
    private fun walletFileNameToAddress(name: String): String {
        return Keys.toChecksumAddress(
            name.split("--")[2]
                .replace(".json", "")
        )
    }

    /**
     * The directory lives in the app's internal files area and is created on demand at every call,
     * so a first scan finds an empty directory rather than none.
     */
    private fun destinationDirectory(): File {
        return File(ConnectManager.context.filesDir, "Particle/Connect/EVM/").apply {
            if (!isDirectory) {
                this.mkdirs()
            }
        }
    }

    /**
     * Returns early when a client already exists; otherwise it builds one over the shared OkHttp
     * client, using the same default endpoint as the RPC repository.
     */
    private fun initWeb3j() {
        if (web3j != null) {
            return
        }
        val rpc = rpcUrl ?: "https://rpc.particle.network/evm-chain/"
        val httpService = HttpService(rpc, NetworkProvider.okHttpClient)
        web3j = Web3j.build(httpService)
    }

    private fun sendTransaction(
        transaction: EVMTransaction,
        credentials: Credentials
    ): EthSendTransaction {
        // The client is null on the first send and after a chain change. The existing manager
        // receives the rebuilt client so it does not keep sending through the one that was shut
        // down.
        if (web3j == null) {
            initWeb3j()
            transactionManager?.setWeb3j(web3j)
        }
        // This runs after web3j init so a new manager never gets a null client. The manager is
        // kept across calls and rebuilt only when the signing address changes, compared
        // case-insensitively. This send keeps its own manager, whatever another send stores.
        var manager = transactionManager
        if (manager == null ||
            manager.credentials.address
                .uppercase(Locale.ROOT) != credentials
                .address.uppercase(Locale.ROOT)
        ) {
            // The new manager is stored for later sends signed by the same address.
            manager = EVMTransactionManager(web3j, credentials)
            transactionManager = manager
        }
        // EIP-1559 data uses the manager's current chain id, and its hex fields are parsed by
        // Numeric.toBigInt; an empty value means zero. For example, "0xde0b6b3a7640000" parses to
        // 1000000000000000000. Any other subtype is cast to the legacy form, and a failed cast is
        // reported by the caller as a System error.
        return if (transaction is EIP1559TransactionData) {
            manager.sendEIP1559Transaction(
                ConnectManager.chainId,
                Numeric.toBigInt(transaction.maxPriorityFeePerGas),
                Numeric.toBigInt(transaction.maxFeePerGas),
                Numeric.toBigInt(transaction.gasLimit),
                transaction.to,
                transaction.data,
                if (TextUtils.isEmpty(transaction.value)) BigInteger.ZERO else Numeric.toBigInt(
                    transaction.value
                )
            )
        } else {
            val legacyTransactionData = transaction as LegacyTransactionData
            manager.sendTransaction(
                Numeric.toBigInt(legacyTransactionData.gasPrice),
                Numeric.toBigInt(legacyTransactionData.gasLimit),
                legacyTransactionData.to,
                legacyTransactionData.data,
                if (TextUtils.isEmpty(transaction.value)) BigInteger.ZERO else Numeric.toBigInt(
                    transaction.value
                )
            )
        }
    }
}
