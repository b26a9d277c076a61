/*
 * Checks that readyState follows the host's current chain type: Loadable on EVM, then Unsupported
 * for the same adapter after the host moves to Solana, so the value is not fixed at construction.
 */
package com.solvetra.adapter

import com.connect.common.model.WalletReadyState
import com.particle.base.model.ChainType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EVMConnectAdapterTest {
    @Test
    fun readyStateFollowsTheHostChainType() {
        setUpHost(ChainType.EVM)
        val adapter = EVMConnectAdapter()
        assertEquals(WalletReadyState.Loadable, adapter.readyState)
        setUpHost(ChainType.Solana)
        assertEquals(WalletReadyState.Unsupported, adapter.readyState)
    }
}
