// Stand-in for the wallet-connect SDK (not the maker's code): the account-abstraction switch and service.
package com.particle.base

import com.particle.base.iaa.AAService

object ParticleNetwork {
    private val aaService = AAService()

    /** The host turns account abstraction on by setting this. */
    @Volatile
    var aaEnabled = false

    /** Throws unless the host has turned account abstraction on. */
    fun assertAASend() {
        check(aaEnabled) { "Account abstraction is not enabled" }
    }

    fun getAAService(): AAService = aaService
}
