package com.dalrilio.pulse

/**
 * The working data that the local store loaded: the months, the representatives and the metadata of
 * the installed package, the database it lives in, and the size of its plan extension, if any.
 */
data class LoadedOverview(
    val months: List<OverviewRow>,
    val representatives: List<RepresentativeRow>,
    val metadata: PackageMetadata,
    val packageId: String,
    val databaseName: String? = null,
    val planCount: Int? = null,
)
