/*
 * Shared helpers that let each test drive the adapter's callback API synchronously. awaitResult
 * starts a call, idles Robolectric's main looper until the first callback value arrives and
 * returns it; the callback factories turn each success or error into that one value. setUpHost
 * sets the ConnectManager chain before an adapter is made, and signerOfDigest recovers the address
 * behind a signature.
 */
package com.solvetra.adapter

import android.os.Looper
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.TransactionCallback
import com.connect.common.model.Account
import com.connect.common.model.Chain
import com.connect.common.model.ConnectError
import com.particle.base.model.ChainType
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

const val TEST_CHAIN_ID = 1337L

/** Sets ConnectManager up as a host app does: its application context and a chain. */
fun setUpHost(type: ChainType = ChainType.EVM) {
    ConnectManager.init(RuntimeEnvironment.getApplication(), Chain(type, TEST_CHAIN_ID))
}

/** Runs start, then idles the main looper until its callback has come; returns what came. */
fun awaitResult(start: (complete: (Any) -> Unit) -> Unit): Any {
    val result = AtomicReference<Any>()
    // compareAndSet keeps only the first value, so later callbacks are ignored; an exception
    // thrown by start reaches the caller directly.
    start { result.compareAndSet(null, it) }
    // 60 seconds in nanoseconds; past it the wait fails with IllegalStateException.
    val deadline = System.nanoTime() + 60_000_000_000
    while (result.get() == null) {
        check(System.nanoTime() < deadline) { "no callback came" }
        // Callbacks posted to the main looper run only when this thread idles it.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return result.get()
}

fun connectCallback(complete: (Any) -> Unit) = object : ConnectCallback {
    override fun onConnected(account: Account) = complete(account)
    override fun onError(error: ConnectError) = complete(error)
}

fun signCallback(complete: (Any) -> Unit) = object : SignCallback {
    override fun onSigned(signature: String) = complete(signature)
    override fun onError(error: ConnectError) = complete(error)
}

fun signAllCallback(complete: (Any) -> Unit) = object : SignAllCallback {
    override fun onError(error: ConnectError) = complete(error)
}

fun requestCallback(complete: (Any) -> Unit) = object : RequestCallback {
    override fun onRequestCallback(result: String) = complete(result)
    override fun onError(error: ConnectError) = complete(error)
}

fun transactionCallback(complete: (Any) -> Unit) = object : TransactionCallback {
    override fun onTransaction(transactionHash: String) = complete(transactionHash)
    override fun onError(error: ConnectError) = complete(error)
}

fun EVMConnectAdapter.connectNew(): Account =
    awaitResult { connect<ConnectConfig>(null, connectCallback(it)) } as Account

/** The checksum address whose key made signature (0x + r + s + v) over digest. */
fun signerOfDigest(signature: String, digest: ByteArray): String {
    val bytes = Numeric.hexStringToByteArray(signature)
    // Byte 64 is v, bytes 0 to 31 are r and 32 to 63 are s; the digest must already include any
    // prefix.
    val data = Sign.SignatureData(bytes[64], bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64))
    return Keys.toChecksumAddress(Keys.getAddress(Sign.signedMessageHashToKey(digest, data)))
}
