// Stand-in for the wallet-connect SDK (not the maker's code): the kinds of chain a host can be on.
package com.particle.base.model

enum class ChainType {
    EVM,
    Solana
}
