// Stand-in for the wallet-connect SDK (not the maker's code): the host's chain and context, and activity reports.
package com.connect.common

import android.content.Context
import com.connect.common.model.Chain
import com.particle.base.model.ChainType
import java.util.concurrent.CopyOnWriteArrayList

object ConnectManager {
    lateinit var context: Context
        private set

    @Volatile
    private lateinit var chain: Chain
    private val chainChangeCallbacks = CopyOnWriteArrayList<ChainChangeCallback>()

    val chainType: ChainType
        get() = chain.type
    val chainId: Long
        get() = chain.id

    /** The host calls this once, with its application context and the chain to start on. */
    fun init(context: Context, chain: Chain) {
        this.context = context.applicationContext
        this.chain = chain
    }

    /** Makes chain the current one and tells every registered callback. */
    fun switchChain(chain: Chain) {
        this.chain = chain
        chainChangeCallbacks.forEach { it.onChainChange(chain) }
    }

    fun addChainChangeCallback(callback: ChainChangeCallback) {
        chainChangeCallbacks.add(callback)
    }
}

/** Each successful connect, as (adapter, address), in the order reported. */
val connectReports: MutableList<Pair<IConnectAdapter, String>> = CopyOnWriteArrayList()

/** Each successful signature or send, as (adapter, address), in the order reported. */
val signReports: MutableList<Pair<IConnectAdapter, String>> = CopyOnWriteArrayList()

fun activeConnectSuccess(adapter: IConnectAdapter, address: String) {
    connectReports.add(adapter to address)
}

fun activeSignSuccess(adapter: IConnectAdapter, address: String) {
    signReports.add(adapter to address)
}
