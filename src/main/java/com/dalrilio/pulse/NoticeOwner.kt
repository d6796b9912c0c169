package com.dalrilio.pulse

/**
 * The user and scope revision that own a stored notice state; a state of another owner reads as
 * fresh.
 */
data class NoticeOwner(val user: Long, val scope: String)
