// Stand-in for the SDK's bundled solanaj (not its code): what every transaction type is.
package org.p2p.solanaj.core

interface ITransactionData
