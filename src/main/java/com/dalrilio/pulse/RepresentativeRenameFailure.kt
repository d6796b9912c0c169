/*
 * Thrown when a favorite or choice key is not its group's storage key.
 */
package com.dalrilio.pulse

class RepresentativeRenameFailure :
    IllegalStateException("Saved representative history requires review; choices retained")
