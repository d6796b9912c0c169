package com.dalrilio.pulse

/**
 * The stored package a delta can be applied to: its database file name, its package id, its
 * metadata when it was offered, and the file size in bytes (used for the free-space estimate).
 */
data class IncrementalBase(
    val name: String,
    val packageId: String,
    val metadata: PackageMetadata,
    val bytes: Long,
)
