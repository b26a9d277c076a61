/*
 * Keeps EVM wallets as Web3j keystore JSON files in the app's files directory, and serves the
 * connect adapter calls from those files. Each .json file is one account, and its address is taken
 * from the file name. Mnemonics are stored in preferences under "<address>_mnemonic". Signing
 * calls find the file by address, load its credentials, sign on the IO dispatcher and report back
 * on the main thread through the callback. Transactions go through a lazily built Web3j client and
 * a cached EVMTransactionManager that is replaced when the sender changes. With the default RPC, a
 * chain-change listener drops the client so the next send rebuilds it.
 */
package com.solvetra.adapter

import com.connect.common.ChainChangeCallback
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.IConnectAdapter
import com.connect.common.ILocalAdapter
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.eip4361.Web3jSignatureVerifier
import com.connect.common.model.Account
import com.connect.common.model.Chain
import com.connect.common.model.ChainType
import com.connect.common.model.ConnectError
import com.connect.common.model.EIP1559TransactionData
import com.connect.common.model.EVMTransaction
import com.connect.common.model.EVMTransactionUtil
import com.connect.common.model.ITransactionData
import com.connect.common.model.LegacyTransactionData
import com.connect.common.model.WalletImportedException
import com.connect.common.model.WalletReadyState
import com.connect.common.provider.NetworkProvider
import com.connect.common.utils.ConnectScope
import com.connect.common.utils.HexUtils
import com.connect.common.utils.PrefUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
 * Implements both the adapter interface and the local import/export interface; its state lives in
 * the wallet directory, in preferences and in the two volatile client fields.
 */
class EVMConnectAdapter : IConnectAdapter, ILocalAdapter {
    override val name: String
        get() = "EVM Connect"

    override val icon: String
        get() = "https://static.particle.network/wallet-icons/EVM.png"

    override val url: String
        get() = ""

    override val supportChains: List<ChainType>
        get() = listOf(ChainType.EVM)

    /**
     * The no-argument form passes a null RPC URL, so initWeb3j uses the default endpoint and the
     * chain-change listener is registered.
     */
    constructor() : this(null)

    /**
     * A null value makes initWeb3j fall back to the default endpoint; the Web3j client built from
     * it is held in the volatile field below.
     */
    private val rpcUrl: String?

    @Volatile
    private var web3j: Web3j? = null

    /**
     * Cached manager bound to one sender's credentials. sendTransaction swaps it when the address
     * differs and hands it the new client after the chain listener has dropped web3j.
     */
    @Volatile
    private var transactionManager: EVMTransactionManager? = null

    constructor(rpcUrl: String?) {
        this.rpcUrl = rpcUrl
        // A custom URL without the default host returns before the listener is registered, so its
        // client is never dropped on chain changes. A null, empty or default-host URL registers
        // the listener.
        if (!rpcUrl.isNullOrEmpty() && !rpcUrl.contains("particle.network")) {
            return
        }
        // With the default RPC, drop the client on EVM chain changes so it is rebuilt on next use
        ConnectManager.addChainChangeCallback(object : ChainChangeCallback {
            // Only EVM chain changes reset the client. The manager keeps its old client until
            // sendTransaction finds web3j null and calls setWeb3j with the rebuilt one.
            override fun onChainChange(chain: Chain) {
                if (chain.type == ChainType.EVM && web3j != null) {
                    web3j?.shutdown()
                    web3j = null
                }
            }
        })
    }

    /**
     * Recomputed on every read by scanning the wallet directory, so each access touches the file
     * system.
     */
    override val accounts: List<Account>
        get() = loadAccounts()

    override val readyState: WalletReadyState
        get() {
            // Loadable only while the globally selected chain type is EVM; the wallet files stay
            // on disk either way.
            return if (supportChains.contains(ConnectManager.chainType)) {
                WalletReadyState.Loadable
            } else {
                WalletReadyState.Unsupported
            }
        }

    /**
     * Builds one Account per .json file, in listFiles order, with the mnemonic read from
     * preferences; no mnemonic was saved for wallets imported from a private key.
     */
    internal fun loadAccounts(): List<Account> {
        val files = destinationDirectory().listFiles { _, fileName ->
            fileName.endsWith(".json")
        }
        // listFiles returns null on an I/O error or when the path is not a directory, and that
        // case yields an empty list.
        if (files != null) {
            val accounts = ArrayList<Account>(files.size)
            for (file in files) {
                val address = walletFileNameToAddress(file.name)
                accounts.add(
                    Account(
                        address,
                        this.name,
                        null,
                        null,
                        listOf(this.icon),
                        PrefUtils.getSettingString("${address}_mnemonic")
                    )
                )
            }
            return accounts
        }
        return emptyList()
    }

    /**
     * Decrypts the matching keystore file with the same password argument used when the file was
     * written; returns null when no file matches the address.
     */
    private fun loadCredentials(address: String): Credentials? {
        loadWalletFile(address)?.let {
            return Bip44WalletUtils.loadCredentials("", it)
        }
        return null
    }

    private fun loadWalletFile(address: String): File? {
        val files = destinationDirectory().listFiles { _, fileName ->
            fileName.endsWith(".json")
        }
        if (files != null) {
            for (file in files) {
                val walletAddress = walletFileNameToAddress(file.name)
                // The match ignores case, so both lowercase and checksummed input find the file,
                // and the first match in listing order wins.
                if (address.equals(walletAddress, true)) {
                    return file
                }
            }
        }
        return null
    }

    // The third "--" separated part of a wallet file name is the address
    private fun walletFileNameToAddress(fileName: String): String {
        // Web3j wallet files are named "UTC--<time>--<address>.json", so the third part minus
        // ".json" is the address. For example "UTC--x--ab12.json" gives "ab12", which is then
        // checksummed. A ".json" file with fewer than two "--" separators makes this throw, and
        // the exception propagates out of loadAccounts and loadWalletFile.
        val thirdPart = fileName.split("--")[2]
        val address = thirdPart.replace(".json", "")
        return Keys.toChecksumAddress(address)
    }

    /**
     * Every scan and write goes through here; the directory and any missing parents are created on
     * first use.
     */
    internal fun destinationDirectory(): File {
        val file = File(ConnectManager.context.filesDir, "Particle/Connect/EVM/")
        if (!file.isDirectory) {
            file.mkdirs()
        }
        return file
    }

    /**
     * Does nothing while a client exists. Otherwise it builds one on the shared OkHttp client,
     * using rpcUrl, or the default endpoint when rpcUrl is null.
     */
    private fun initWeb3j() {
        if (web3j != null) {
            return
        }
        val rpcUrl = this.rpcUrl ?: "https://api.particle.network/evm-chain/rpc/"
        this.web3j = Web3j.build(HttpService(rpcUrl, NetworkProvider.okHttpClient))
    }

    /**
     * Ignores config and creates a new wallet on each call. A BIP-44 wallet file is generated, the
     * same mnemonic is turned into credentials to get the address, and the mnemonic is saved under
     * "<address>_mnemonic". onConnected then runs on the main thread.
     */
    override fun <T : ConnectConfig> connect(config: T, callback: ConnectCallback) {
        try {
            ConnectScope.launch(Dispatchers.IO) {
                val wallet = Bip44WalletUtils.generateBip44Wallet("", destinationDirectory())
                val credentials = Bip44WalletUtils.loadBip44Credentials("", wallet.mnemonic)
                val address = Keys.toChecksumAddress(credentials.address)
                PrefUtils.setSettingString("${address}_mnemonic", wallet.mnemonic)
                val account = Account(
                    address,
                    name,
                    null,
                    null,
                    listOf(icon),
                    wallet.mnemonic
                )
                withContext(Dispatchers.Main) {
                    callback.onConnected(account)
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    /**
     * Deleting the keystore file removes the account from loadAccounts and connected. The mnemonic
     * preference is left in place, and onDisconnected fires even when no file matched.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        val file = loadWalletFile(publicAddress)
        file?.delete()
        callback.onDisconnected()
    }

    /**
     * An account counts as connected exactly when its keystore file is present.
     */
    override fun connected(publicAddress: String): Boolean {
        return loadWalletFile(publicAddress) != null
    }

    override fun login(
        publicAddress: String,
        message: Eip4361Message,
        callback: SignCallback
    ) {
        // Goes through signMessage with the message in hex, so it gets the same chain and
        // credential checks and the same hashing.
        signMessage(publicAddress, message.toHex(), callback)
    }

    override fun verify(
        publicAddress: String,
        signedMessage: String,
        originalMessage: String
    ): Boolean {
        return Web3jSignatureVerifier.verifySignature(
            publicAddress,
            signedMessage,
            originalMessage
        )
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback
    ) {
        // Checks run in order: chain type, then stored credentials, then transaction type. Each
        // check reports its own error synchronously, before any background work starts.
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val credentials = loadCredentials(publicAddress) ?: run {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        if (transaction !is EVMTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        // The send runs on IO. An RPC error in the response and a thrown exception are both
        // delivered on the main thread, and a success reports the transaction hash.
        ConnectScope.launch(Dispatchers.IO) {
            try {
                val ethSendTransaction = sendTransaction(transaction, credentials)
                withContext(Dispatchers.Main) {
                    val error = ethSendTransaction.error
                    if (error != null) {
                        callback.onError(ConnectError.Custom(error.code, error.message))
                    } else {
                        callback.onTransaction(ethSendTransaction.transactionHash)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback
    ) {
        // The string form is hex-encoded JSON. The prefix is stripped, the bytes are decoded as
        // text and parsed into an EVMTransaction, and the typed overload then runs every check.
        val transactionJson = String(HexUtils.decode(HexUtils.removePrefix(transaction)))
        val evmTransaction = EVMTransactionUtil.createTransactionWithJson(transactionJson)
        signAndSendTransaction(publicAddress, evmTransaction, callback)
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback
    ) {
        // Signing without sending is not offered by this adapter; this overload and the three
        // after it report UnSupportMethod at once.
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: String,
        callback: SignCallback
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signMessage(
        publicAddress: String,
        message: String,
        callback: SignCallback
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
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
                // The message is expected as hex and its prefix is removed before hashing. The
                // false argument tells Web3j the input is already a hash, so it is not hashed a
                // second time, and concatSig joins r, s and v into the string passed to onSigned.
                val cleanMessage = Numeric.cleanHexPrefix(message)
                val messageHash = EthersUtils.hashPersonalMessage(cleanMessage)
                val signatureData = Sign.signMessage(messageHash, credentials.ecKeyPair, false)
                val result = EthersUtils.concatSig(signatureData)
                withContext(Dispatchers.Main) {
                    callback.onSigned(result)
                }
            }
        } catch (e: Exception) {
            callback.onError(ConnectError.System(e))
        }
    }

    override fun signTypedData(
        publicAddress: String,
        data: String,
        callback: SignCallback
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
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
                // The data is hex of typed-data JSON. It is decoded to text, hashed by
                // StructuredDataEncoder and signed without further hashing, and any parse or
                // encoding failure reaches onError on the main thread.
                val cleanData = Numeric.cleanHexPrefix(data)
                val decodeData = HexUtils.decode(cleanData)
                val signMessageContent = String(decodeData)
                val structuredDataEncoder = StructuredDataEncoder(signMessageContent)
                val messageHash = structuredDataEncoder.hashStructuredData()
                val signatureData = Sign.signMessage(messageHash, credentials.ecKeyPair, false)
                val result = EthersUtils.concatSig(signatureData)
                withContext(Dispatchers.Main) {
                    callback.onSigned(result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(ConnectError.System(e)) }
            }
        }
    }

    /**
     * Returns null for an invalid key and throws WalletImportedException when the address already
     * has a file; otherwise it writes a new keystore file. No mnemonic is passed to the account or
     * saved.
     */
    override suspend fun importWalletFromPrivateKey(privateKey: String): Account? {
        return withContext(Dispatchers.IO) {
            var account: Account? = null
            if (Bip44WalletUtils.isValidPrivateKey(privateKey)) {
                // Numeric.toBigInt accepts the key with or without a 0x prefix.
                val ecKeyPair = ECKeyPair.create(Numeric.toBigInt(privateKey))
                val credentials = Credentials.create(ecKeyPair)
                val address = Keys.toChecksumAddress(credentials.address)
                val hasAddress = loadAccounts().any {
                    it.publicAddress.equals(address, true)
                }
                if (hasAddress) {
                    throw WalletImportedException()
                }
                // The final false requests a light-scrypt keystore rather than full scrypt, which
                // makes it faster to write and later decrypt.
                Bip44WalletUtils.generateWalletFile("", ecKeyPair, destinationDirectory(), false)
                account = Account(address, name, null, null, listOf(icon))
            }
            account
        }
    }

    override suspend fun importWalletFromMnemonic(mnemonic: String): Account? {
        return withContext(Dispatchers.IO) {
            var account: Account? = null
            // Same flow as the private-key import, but the key comes from the mnemonic's BIP-44
            // derivation. For example, importing the mnemonic that connect generated gives the
            // same address, so it is rejected as a duplicate while that file exists.
            if (MnemonicUtils.validateMnemonic(mnemonic)) {
                val credentials = Bip44WalletUtils.loadBip44Credentials("", mnemonic)
                val address = Keys.toChecksumAddress(credentials.address)
                val hasAddress = loadAccounts().any {
                    it.publicAddress.equals(address, true)
                }
                if (hasAddress) {
                    throw WalletImportedException()
                }
                Bip44WalletUtils.generateWalletFile(
                    "",
                    credentials.ecKeyPair,
                    destinationDirectory(),
                    false
                )
                account = Account(address, name, null, null, listOf(icon), mnemonic)
                // Saved after the file is written, so loadAccounts later reports this mnemonic for
                // the account.
                PrefUtils.setSettingString("${address}_mnemonic", mnemonic)
            }
            account
        }
    }

    override suspend fun exportWalletPrivateKey(address: String): String? {
        return withContext(Dispatchers.IO) {
            loadCredentials(address)?.let {
                // The key is returned as 64 hex digits without a prefix; an unknown address gives
                // null.
                Numeric.toHexStringNoPrefixZeroPadded(it.ecKeyPair.privateKey, Keys.PRIVATE_KEY_LENGTH_IN_HEX)
            }
        }
    }

    private fun sendTransaction(
        transaction: EVMTransaction,
        credentials: Credentials
    ): EthSendTransaction {
        // A null client means first use or a reset by the chain listener. Any cached manager is
        // given the new client so it does not send through the shut-down one.
        if (this.web3j == null) {
            initWeb3j()
            this.transactionManager?.setWeb3j(this.web3j)
        }
        // The manager is rebuilt when the signing address changes; this send keeps its own.
        var manager = this.transactionManager
        // Example: a send from A and then one from B builds a new manager for B. A later send from
        // A builds another, because only one manager is cached.
        if (manager == null || !manager.credentials.address.equals(credentials.address, true)) {
            manager = EVMTransactionManager(this.web3j, credentials)
            this.transactionManager = manager
        }
        // EIP-1559 sends take the chain id from the current ConnectManager selection. Hex numeric
        // fields such as value "0x0" are turned into BigInteger with Numeric.toBigInt.
        return if (transaction is EIP1559TransactionData) {
            manager.sendEIP1559Transaction(
                ConnectManager.chainId,
                Numeric.toBigInt(transaction.maxPriorityFeePerGas),
                Numeric.toBigInt(transaction.maxFeePerGas),
                Numeric.toBigInt(transaction.gasLimit),
                transaction.to,
                transaction.data,
                Numeric.toBigInt(transaction.value)
            )
        } else {
            // Any transaction that is not EIP-1559 is cast to legacy, so another EVMTransaction
            // subtype throws ClassCastException, which signAndSendTransaction reports as a System
            // error. The legacy call is given no chain id here.
            transaction as LegacyTransactionData
            manager.sendTransaction(
                Numeric.toBigInt(transaction.gasPrice),
                Numeric.toBigInt(transaction.gasLimit),
                transaction.to,
                transaction.data,
                Numeric.toBigInt(transaction.value)
            )
        }
    }
}
