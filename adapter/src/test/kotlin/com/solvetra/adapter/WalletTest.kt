/*
 * Checks the adapter's local wallet store: connect creating a wallet, listing accounts, disconnect
 * deleting, and imports and exports by mnemonic or private key. Each test starts from a new
 * adapter on the EVM host, and the single-file check in the first test expects no wallet left from
 * earlier tests. Import and export are suspend functions, so those tests run in runBlocking.
 */
package com.solvetra.adapter

import android.os.Looper
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.connectReports
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletImportedException
import com.connect.common.utils.PrefUtils
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Bip44WalletUtils
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val mnemonic = "test test test test test test test test test test test junk"
    private val privateKey = "4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1"
    private lateinit var adapter: EVMConnectAdapter

    @Before
    fun setUp() {
        setUpHost()
        adapter = EVMConnectAdapter()
    }

    @Test
    fun connectCreatesANewStoredWalletEachCall() {
        var onMainThread = false
        val account = awaitResult { complete ->
            adapter.connect<ConnectConfig>(null, object : ConnectCallback {
                override fun onConnected(account: Account) {
                    onMainThread = Looper.myLooper() == Looper.getMainLooper()
                    complete(account)
                }

                override fun onError(error: ConnectError) = complete(error)
            })
        } as Account
        val address = account.publicAddress
        assertTrue(onMainThread)
        assertEquals(Keys.toChecksumAddress(address), address)
        // The saved mnemonic must derive, by BIP-44 with an empty password, the address the
        // account reports; the comparison is lowercase because web3j gives the address so.
        assertEquals(address.lowercase(), Bip44WalletUtils.loadBip44Credentials("", account.mnemonic).address)
        val dir = File(ConnectManager.context.filesDir, "Particle/Connect/EVM")
        // Exactly one keystore file is expected, its name ending in two dashes, the lowercase
        // address without 0x, and .json.
        assertTrue(dir.list()!!.single().endsWith("--${address.substring(2).lowercase()}.json"))
        // The mnemonic is also kept in settings under the address followed by _mnemonic.
        assertEquals(account.mnemonic, PrefUtils.getSettingString("${address}_mnemonic"))
        assertEquals(adapter to address, connectReports.last())
        // A second connect makes a different wallet rather than returning the first.
        assertNotEquals(address, adapter.connectNew().publicAddress)
    }

    @Test
    fun accountsListsEveryWalletWithItsSavedMnemonic() = runBlocking {
        val connected = adapter.connectNew()
        val imported = adapter.importWalletFromPrivateKey(privateKey)!!
        val byAddress = adapter.accounts.associateBy { it.publicAddress }
        assertEquals(setOf(connected.publicAddress, imported.publicAddress), byAddress.keys)
        assertEquals(connected.mnemonic, byAddress.getValue(connected.publicAddress).mnemonic)
        // A wallet imported from a key has no mnemonic, so its account reports null.
        assertNull(byAddress.getValue(imported.publicAddress).mnemonic)
    }

    @Test
    fun disconnectDeletesTheWalletInAnyLetterCase() {
        val address = adapter.connectNew().publicAddress
        assertTrue(adapter.connected(address.lowercase()))
        // The 0x stays lowercase while the hex digits go uppercase; the match is expected to
        // ignore case.
        assertEquals("done", disconnect("0x" + address.substring(2).uppercase()))
        assertFalse(adapter.connected(address))
        assertTrue(adapter.accounts.isEmpty())
        // Disconnecting an address with no wallet still answers onDisconnected.
        assertEquals("done", disconnect(address))
    }

    @Test
    fun importsGiveTheAccountOrNullAndRefuseAStoredAddress() = runBlocking {
        val fromMnemonic = adapter.importWalletFromMnemonic(mnemonic)!!
        assertEquals(Keys.toChecksumAddress(Bip44WalletUtils.loadBip44Credentials("", mnemonic).address), fromMnemonic.publicAddress)
        assertEquals(mnemonic, fromMnemonic.mnemonic)
        assertTrue(adapter.connected(fromMnemonic.publicAddress))
        // A phrase that is not a valid mnemonic gives null rather than an exception.
        assertNull(adapter.importWalletFromMnemonic("test test test"))
        // A repeat import of a stored address throws from inside the suspend call, so runBlocking
        // sits inside assertThrows.
        assertThrows(WalletImportedException::class.java) { runBlocking { adapter.importWalletFromMnemonic(mnemonic) } }

        val fromKey = adapter.importWalletFromPrivateKey(privateKey)!!
        assertEquals(Keys.toChecksumAddress(Credentials.create(privateKey).address), fromKey.publicAddress)
        assertNull(adapter.importWalletFromPrivateKey("0x1234"))
        assertThrows(WalletImportedException::class.java) { runBlocking { adapter.importWalletFromPrivateKey(privateKey) } }
        // The null and refused imports added nothing, so only the mnemonic and key wallets remain.
        assertEquals(2, adapter.accounts.size)
    }

    @Test
    fun exportGivesTheImportedKeyOrNull() = runBlocking {
        val address = adapter.importWalletFromPrivateKey("0x$privateKey")!!.publicAddress
        // Imported with 0x and looked up by lowercase address, the key comes back as bare hex.
        assertEquals(privateKey, adapter.exportWalletPrivateKey(address.lowercase()))
        assertNull(adapter.exportWalletPrivateKey("0x0000000000000000000000000000000000000001"))
        // The key's first byte becomes zero; export must keep all 64 digits, the leading 00
        // included.
        val leadingZeroKey = "00" + privateKey.substring(2)
        assertEquals(leadingZeroKey, adapter.exportWalletPrivateKey(adapter.importWalletFromPrivateKey(leadingZeroKey)!!.publicAddress))
    }

    private fun disconnect(address: String): Any = awaitResult { complete ->
        adapter.disconnect(address, object : DisconnectCallback {
            // The callback has no argument, so a fixed marker stands for completion.
            override fun onDisconnected() = complete("done")
        })
    }
}
