/*
 * Checks the adapter's signing calls against a wallet created in setUp, by recovering the signer
 * of each signature with web3j and comparing it with the wallet address. Personal signing and
 * login are checked over the prefixed message hash and typed data over the EIP-712 digest, while
 * the sign-only transaction methods are expected to answer UnSupportMethod.
 */
package com.solvetra.adapter

import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.ConnectError
import com.connect.common.signReports
import com.particle.base.model.ChainType
import com.particle.base.model.LegacyTransactionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class SigningTest {
    private lateinit var adapter: EVMConnectAdapter
    private lateinit var address: String

    @Before
    fun setUp() {
        setUpHost()
        adapter = EVMConnectAdapter()
        address = adapter.connectNew().publicAddress
    }

    @Test
    fun signMessageGivesAPersonalSignatureOfTheWallet() {
        // Messages go in as 0x hex of their bytes, while the recovered signer is checked over the
        // plain text's prefixed hash.
        val message = Numeric.toHexString("hello".toByteArray())
        val signature = awaitResult { adapter.signMessage(address, message, signCallback(it)) } as String
        // 132 is 0x plus 130 hex digits for r, s and v, which take 65 bytes.
        assertEquals(132, signature.length)
        assertEquals(address, signerOfDigest(signature, Sign.getEthereumMessageHash("hello".toByteArray())))
        // A successful sign is also expected to be reported, leaving this adapter and address last
        // in the shared report list.
        assertEquals(adapter to address, signReports.last())
    }

    @Test
    fun signingIsRefusedForAnUnknownAddressOrAnotherChain() {
        val unknown = "0x0000000000000000000000000000000000000001"
        assertTrue(awaitResult { adapter.signMessage(unknown, "0x01", signCallback(it)) } is ConnectError.Unauthorized)
        setUpHost(ChainType.Solana)
        // On Solana even the known address is refused, with UnSupportChain.
        assertTrue(awaitResult { adapter.signMessage(address, "0x01", signCallback(it)) } is ConnectError.UnSupportChain)
    }

    @Test
    fun loginSignsTheEip4361TextThatVerifyAccepts() {
        val message = Eip4361Message(
            "example.com", address, "Sign in to the example.", "https://example.com/login", "1",
            TEST_CHAIN_ID, "32891756", "2026-12-17T12:00:00Z"
        )
        val text = message.prepareMessage()
        val signature = awaitResult { adapter.login(address, message, signCallback(it)) } as String
        assertEquals(address, signerOfDigest(signature, Sign.getEthereumMessageHash(text.toByteArray())))
        assertTrue(adapter.verify(address, signature, text))
        assertFalse(adapter.verify(adapter.connectNew().publicAddress, signature, text))
        // One added newline changes the hash, so the recovered signer no longer matches.
        assertFalse(adapter.verify(address, signature, "$text\n"))
    }

    @Test
    fun signTypedDataSignsTheEip712Digest() {
        val json = """{"types":{"EIP712Domain":[{"name":"name","type":"string"},{"name":"chainId","type":"uint256"}],
            "Mail":[{"name":"to","type":"address"},{"name":"contents","type":"string"}]},
            "primaryType":"Mail","domain":{"name":"Mailer","chainId":1337},
            "message":{"to":"$address","contents":"Hello"}}"""
        val signature = awaitResult {
            adapter.signTypedData(address, Numeric.toHexString(json.toByteArray()), signCallback(it), TEST_CHAIN_ID)
        } as String
        // Typed data is signed over the EIP-712 digest directly, with no personal-sign prefix.
        assertEquals(address, signerOfDigest(signature, StructuredDataEncoder(json).hashStructuredData()))
        val malformed = Numeric.toHexString("{".toByteArray())
        // Unparseable JSON is reported as a System error rather than thrown.
        assertTrue(awaitResult { adapter.signTypedData(address, malformed, signCallback(it), TEST_CHAIN_ID) } is ConnectError.System)
    }

    @Test
    fun signOnlyMethodsAreUnsupported() {
        val transaction = LegacyTransactionData(address, "0x1", "0x5208", "0x4a817c800")
        val results = listOf(
            awaitResult { adapter.signTransaction(address, transaction, signCallback(it), null) },
            awaitResult { adapter.signTransaction(address, "0x7b7d", signCallback(it), null) },
            awaitResult { adapter.signAllTransactions(address, listOf(transaction), signAllCallback(it), null) },
            awaitResult { adapter.signAllTransactions(address, arrayOf("0x7b7d"), signAllCallback(it), null) }
        )
        // Both the object and hex-string forms of signTransaction and signAllTransactions must
        // refuse.
        assertTrue(results.all { it is ConnectError.UnSupportMethod })
    }
}
