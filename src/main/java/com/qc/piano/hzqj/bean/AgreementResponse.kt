package com.qc.piano.hzqj.bean

/**
 * protocolType 1 is the privacy policy, 2 the user agreement.
 */
data class AgreementResponse(
    val protocolType: Int? = null,
    val protocolUrl: String? = null
)
