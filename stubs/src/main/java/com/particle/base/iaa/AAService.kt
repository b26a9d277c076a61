// A plain stand-in for the remote account-abstraction service of the wallet-connect SDK (not the maker's code):
// nothing is bundled or relayed; it checks the signer's signature locally and answers with the transaction hash.
package com.particle.base.iaa

import com.connect.common.eip4361.Web3jSignatureVerifier
import com.particle.base.data.ErrorInfo
import com.particle.base.data.SignOutput
import com.particle.base.data.WebServiceCallback
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

class AAService {
    /**
     * Hashes transaction (hex), has signer sign that hash and, when the signature recovers to
     * signer.eoaAddress(), answers with the hash in SignOutput.signature; else with the signer's
     * error or a mismatch error. The fee mode is not used here.
     */
    fun quickSendTransaction(
        transaction: String,
        feeMode: FeeMode,
        signer: MessageSigner,
        callback: WebServiceCallback<SignOutput>
    ) {
        val hash = Hash.sha3(transaction)
        signer.signMessage(hash, object : WebServiceCallback<SignOutput> {
            override fun success(result: SignOutput) {
                val recovered = Web3jSignatureVerifier.signerOf(result.signature, Numeric.hexStringToByteArray(hash))
                if (recovered.equals(signer.eoaAddress(), ignoreCase = true)) {
                    callback.success(SignOutput(hash))
                } else {
                    callback.failure(ErrorInfo("Signature is not from ${signer.eoaAddress()}", -32000))
                }
            }

            override fun failure(errMsg: ErrorInfo) {
                callback.failure(errMsg)
            }
        }, null)
    }
}
