/*
 * Pure functions that fold remote publication data and app offers into an UpdateNoticeState,
 * returning copies rather than mutating. publicationNotice records the remote package and content
 * ids and decides whether a data notice is raised, carried forward or dropped.
 */
package com.dalrilio.pulse

fun publicationNotice(
    previous: UpdateNoticeState,
    remote: String,
    before: String?,
    installed: String?,
    content: ContentNotice? = null,
): UpdateNoticeState {
    val baseline = previous.knownPackage ?: before
    val contentChanged =
        content?.let {
            val tracked = baseline?.let { prior ->
                it.baselines.firstOrNull { row -> row.packageId == prior }
            }
            when {
                // No baseline, or an unchanged package, means no content change; a baseline row
                // for the prior package decides next, then a lineage-matched content id
                // comparison.
                baseline == null || baseline == remote -> false
                tracked != null -> tracked.changed
                previous.knownContent == null || previous.knownLineage != it.lineageId -> false
                else -> previous.knownContent != it.contentId
            }
        } == true
    val data =
        if (contentChanged) {
            DataNotice(remote, installed == remote)
        } else {
            val sameContent =
                content != null && previous.knownContent == content.contentId
            // Same content id carries the existing notice forward retargeted to remote; installed
            // holds if the installed package equals remote or the previous target.
            if (sameContent) {
                previous.data?.copy(
                    installed =
                        installed == remote || installed == previous.data.targetPackage,
                    targetPackage = remote,
                )
            } else {
                null
            }
        }
    return previous.copy(
        knownPackage = remote,
        data = data,
        knownContent = content?.contentId,
        knownLineage = content?.lineageId,
    )
}

fun appVersionNotice(
    previous: UpdateNoticeState,
    offer: AppUpdateOffer?,
): UpdateNoticeState =
    previous.copy(offer = offer)

fun updateDiscoveryCanRevoke(error: AuthFailure): Boolean =
    error.action == "delete_working_data"
