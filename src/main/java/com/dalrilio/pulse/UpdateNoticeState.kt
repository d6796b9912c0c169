/*
 * Holds a snapshot of notice state in which every property except owner defaults to null or zero.
 */
package com.dalrilio.pulse

/**
 * Being a data class with only vals, changes are made through copy(), and equality compares all
 * ten properties.
 */
data class UpdateNoticeState(
    val owner: NoticeOwner,
    val knownPackage: String? = null,
    val data: DataNotice? = null,
    val notifiedData: String? = null,
    val hiddenData: String? = null,
    val offer: AppUpdateOffer? = null,
    val notifiedApp: Long = 0L,
    val hiddenApp: Long = 0L,
    val knownContent: String? = null,
    val knownLineage: String? = null
)
