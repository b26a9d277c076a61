/*
 * Runs the adapter against a live EVM node: JSON-RPC pass-through, legacy and EIP-1559 sends,
 * sends from hex JSON, each error kind a send reports, and keeping the transaction manager across
 * a chain switch. setUp imports the funded key so senders have balance, and destinations are fresh
 * random addresses, so expected balances start at zero.
 */
package com.solvetra.adapter

import com.connect.common.ConnectManager
import com.connect.common.model.Chain
import com.connect.common.model.ConnectError
import com.particle.base.model.ChainType
import com.particle.base.model.EIP1559TransactionData
import com.particle.base.model.EVMTransaction
import com.particle.base.model.LegacyTransactionData
import java.math.BigInteger
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.p2p.solanaj.core.ITransactionData
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Keys
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Numeric

/** Needs the local EVM node that run-tests.sh starts: its url and funded key come as settings. */
@RunWith(RobolectricTestRunner::class)
class ChainTest {
    /**
     * Both settings are required; a missing one fails every test with a NullPointerException here
     * or in setUp.
     */
    private val rpcUrl = System.getProperty("evm.rpcUrl")!!
    private lateinit var adapter: EVMConnectAdapter
    private lateinit var funded: String

    @Before
    fun setUp() {
        setUpHost()
        adapter = EVMConnectAdapter(rpcUrl)
        funded = runBlocking { adapter.importWalletFromPrivateKey(System.getProperty("evm.testKey")!!)!! }.publicAddress
    }

    @Test
    fun requestPassesTheNodeResult() {
        // 0x539 is 1337, the TEST_CHAIN_ID the node is expected to run, passed back as the node's
        // string.
        assertEquals("0x539", awaitResult { adapter.request(funded, "eth_chainId", null, requestCallback(it)) })
        val balance = awaitResult {
            adapter.request(funded, "eth_getBalance", listOf(funded, "latest"), requestCallback(it))
        } as String
        assertTrue(Numeric.toBigInt(balance) > BigInteger.ZERO)
    }

    @Test
    fun requestReportsNodeErrorsAndOtherChains() {
        val error = awaitResult { adapter.request(funded, "eth_noSuchMethod", null, requestCallback(it)) }
        assertTrue(error is ConnectError.Custom)
        // A node JSON-RPC error comes back as Custom carrying the node's own code and message.
        assertEquals(-32700, (error as ConnectError.Custom).code)
        assertEquals("The method eth_noSuchMethod does not exist/is not available", error.message)
        val offline = EVMConnectAdapter(unreachableUrl())
        assertTrue(awaitResult { offline.request(funded, "eth_chainId", null, requestCallback(it)) } is ConnectError.System)
        // The same adapter answers UnSupportChain once the host is on Solana, so the chain type is
        // checked per call.
        setUpHost(ChainType.Solana)
        assertTrue(awaitResult { adapter.request(funded, "eth_chainId", null, requestCallback(it)) } is ConnectError.UnSupportChain)
    }

    @Test
    fun legacyAndEip1559TransactionsReachTheNode() {
        val to = newAddress()
        // 0x3e8 is 1000 wei and 0x7d0 is 2000, so the fresh address holds 1000 after the first
        // send and 3000 after the second.
        send(funded, LegacyTransactionData(to, "0x3e8", "0x5208", "0x4a817c800"))
        assertEquals(1000L, balanceOf(to))
        send(funded, EIP1559TransactionData(to, "0x7d0", "0x5208", "0x4a817c800", "0x3b9aca00"))
        assertEquals(3000L, balanceOf(to))
    }

    @Test
    fun sendFromTheHexOfTheTransactionJson() {
        val to = newAddress()
        // The JSON has no nonce, chain id or sender; the test expects the send to work without
        // them and to move 0x1f4, which is 500 wei.
        val json = """{"type":"0x2","to":"$to","value":"0x1f4","gasLimit":"0x5208","maxFeePerGas":"0x4a817c800","maxPriorityFeePerGas":"0x3b9aca00"}"""
        val hash = awaitResult {
            adapter.signAndSendTransaction(funded, Numeric.toHexString(json.toByteArray()), transactionCallback(it), null)
        }
        assertTrue(hash is String)
        assertEquals(500L, balanceOf(to))
    }

    @Test
    fun sendErrorsReachOnError() {
        val transaction = LegacyTransactionData(newAddress(), "0x1", "0x5208", "0x4a817c800")
        val other = object : ITransactionData {}
        assertTrue(awaitResult { adapter.signAndSendTransaction(funded, other, transactionCallback(it), null) } is ConnectError.Params)
        val unknown = "0x0000000000000000000000000000000000000001"
        assertTrue(sendResult(unknown, transaction) is ConnectError.Unauthorized)
        val refused = sendResult(adapter.connectNew().publicAddress, transaction)
        // A fresh wallet holds nothing, so the node rejects the send and its insufficient-funds
        // text reaches the Custom error.
        assertTrue(refused is ConnectError.Custom && refused.message.contains("insufficient funds"))
        adapter = EVMConnectAdapter(unreachableUrl())
        // The test expects System here rather than Unauthorized, so the new adapter still finds
        // the wallet for funded and fails on the unreachable node.
        assertTrue(sendResult(funded, transaction) is ConnectError.System)
    }

    @Test
    fun aChainSwitchRebuildsTheClientOfTheKeptManager() {
        adapter = EVMConnectAdapter("$rpcUrl/?particle.network")
        val to = newAddress()
        send(funded, LegacyTransactionData(to, "0x1", "0x5208", "0x4a817c800"))
        // Private fields are read by name through reflection, so renaming transactionManager or
        // web3j in the adapter or manager breaks this test.
        val manager = field(adapter, "transactionManager")
        ConnectManager.switchChain(Chain(ChainType.EVM, TEST_CHAIN_ID))
        // The switch drops the adapter's client; the next send must build a new one and hand it to
        // the same manager.
        assertNull(field(adapter, "web3j"))
        send(funded, LegacyTransactionData(to, "0x1", "0x5208", "0x4a817c800"))
        val web3j = field(adapter, "web3j")
        assertSame(manager, field(adapter, "transactionManager"))
        assertSame(web3j, field(manager!!, "web3j"))
        assertNotNull(web3j)
        assertEquals(2L, balanceOf(to))
    }

    /**
     * Binds port 0 to get a free port and closes it at once, so nothing listens at this url on the
     * node's host.
     */
    private fun unreachableUrl() = "http://${URI(rpcUrl).host}:${ServerSocket(0).use { it.localPort }}"

    private fun newAddress() = Keys.toChecksumAddress(Keys.getAddress(Keys.createEcKeyPair()))

    private fun sendResult(from: String, transaction: EVMTransaction) =
        awaitResult { adapter.signAndSendTransaction(from, transaction, transactionCallback(it), null) }

    private fun send(from: String, transaction: EVMTransaction) {
        val hash = sendResult(from, transaction)
        // 66 is 0x plus 64 hex digits of a 32-byte hash; the message shows the error when the send
        // failed.
        assertTrue("$hash", hash is String && hash.length == 66)
    }

    private fun balanceOf(address: String): Long =
        Web3j.build(HttpService(rpcUrl)).ethGetBalance(address, DefaultBlockParameterName.LATEST).send().balance.toLong()

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}
