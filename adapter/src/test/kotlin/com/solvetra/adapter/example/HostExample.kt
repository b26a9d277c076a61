/*
 * Walks the host side end to end: init ConnectManager on chain 1, create an adapter, connect a new
 * wallet, sign a message with it from inside the connect callback and print the account list once
 * signing succeeds. Each step runs in the previous step's callback, and any error prints its code
 * and message and ends the run.
 */
package com.solvetra.adapter.example

import android.os.Looper
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.SignCallback
import com.connect.common.model.Account
import com.connect.common.model.Chain
import com.connect.common.model.ConnectError
import com.particle.base.model.ChainType
import com.solvetra.adapter.EVMConnectAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.web3j.utils.Numeric

/**
 * The host's part, run under Robolectric: set up ConnectManager, create the adapter, connect,
 * sign a message with the new wallet and list the accounts. Not in the default test run; the
 * README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Set by the last success callback or by fail; the loop at the end of run waits on it.
     */
    private var done = false

    @Test
    fun run() {
        ConnectManager.init(RuntimeEnvironment.getApplication(), Chain(ChainType.EVM, 1L))
        val adapter = EVMConnectAdapter()
        adapter.connect<ConnectConfig>(null, object : ConnectCallback {
            override fun onConnected(account: Account) {
                println("connected: ${account.publicAddress}")
                val message = Numeric.toHexString("Hello from the host".toByteArray())
                adapter.signMessage(account.publicAddress, message, object : SignCallback {
                    override fun onSigned(signature: String) {
                        println("signature: $signature")
                        println("accounts: ${adapter.accounts.map { it.publicAddress }}")
                        done = true
                    }

                    override fun onError(error: ConnectError) = fail(error)
                })
            }

            override fun onError(error: ConnectError) = fail(error)
        })
        // Idles the main looper so posted callbacks run; there is no time limit, so the run waits
        // until a callback sets done.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun fail(error: ConnectError) {
        println("error ${error.code}: ${error.message}")
        done = true
    }
}
