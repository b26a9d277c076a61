/*
 * Checks the adapter's fee-mode send with no node behind it: refused while the global
 * account-abstraction flag is off, answered with a hash once it is on, and an error for an address
 * the adapter has no wallet for.
 */
package com.solvetra.adapter

import com.connect.common.model.ConnectError
import com.particle.base.ParticleNetwork
import com.particle.base.iaa.FeeMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class AccountAbstractionTest {
    /**
     * The transaction goes in as 0x hex of JSON bytes; the expected answer is the Keccak-256 of
     * those same bytes.
     */
    private val transaction = Numeric.toHexString("""{"to":"0x0000000000000000000000000000000000000002","value":"0x1"}""".toByteArray())
    private lateinit var adapter: EVMConnectAdapter

    @Before
    fun setUp() {
        setUpHost()
        adapter = EVMConnectAdapter()
    }

    @After
    fun tearDown() {
        // The flag is global, so it is reset to keep it from leaking into later tests.
        ParticleNetwork.aaEnabled = false
    }

    private fun aaSend(address: String) = awaitResult {
        adapter.signAndSendTransaction(address, transaction, FeeMode.Native, transactionCallback(it), null, null)
    }

    @Test
    fun aaSendIsRefusedWhileTheHostHasNotTurnedItOn() {
        val address = adapter.connectNew().publicAddress
        // The refusal is thrown synchronously, and assertThrows sees it because awaitResult runs
        // the call on this thread.
        assertThrows(IllegalStateException::class.java) { aaSend(address) }
    }

    @Test
    fun aaSendIsSignedByTheWalletAndAnswersWithTheTransactionHash() {
        ParticleNetwork.aaEnabled = true
        val address = adapter.connectNew().publicAddress
        assertEquals(Hash.sha3(transaction), aaSend(address))
    }

    @Test
    fun aaSendForAnUnknownAddressReportsTheSignerError() {
        ParticleNetwork.aaEnabled = true
        val error = aaSend("0x0000000000000000000000000000000000000001")
        assertTrue(error is ConnectError.Custom)
        assertEquals(ConnectError.Unauthorized().code, (error as ConnectError).code)
        assertEquals(ConnectError.Unauthorized().message, error.message)
    }
}
