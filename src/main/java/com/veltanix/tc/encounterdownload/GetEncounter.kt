/*
 * Gson-mapped response body holding token hashes, key encryptions and one state-and-nonce
 * encryption string, null until set.
 */
package com.veltanix.tc.encounterdownload

import com.google.gson.annotations.SerializedName

class GetEncounter {
    @SerializedName("tokenHashes")
    var tokenHashes: List<String> = ArrayList()
    @SerializedName("keyEncryptions")
    var keyEncryptions: List<String> = ArrayList()
    @SerializedName("stateAndNonceEncryption")
    var stateAndNonceEncryption: String? = null
}
