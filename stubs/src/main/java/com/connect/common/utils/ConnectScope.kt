// Stand-in for the wallet-connect SDK (not the maker's code): the scope the SDK's background work runs in.
package com.connect.common.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ConnectScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default)
