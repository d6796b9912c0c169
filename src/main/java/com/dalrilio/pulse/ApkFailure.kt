/*
 * Twelve failure reasons carried by ApkUpdateFailure to tag why an update step stopped.
 */
package com.dalrilio.pulse

enum class ApkFailure { STORAGE, TRUNCATED, CHECKSUM, ARCHIVE, IDENTITY, VERSION, SIGNATURE, NETWORK, CERTIFICATE, UNAVAILABLE, HTTP, ACCOUNT }
