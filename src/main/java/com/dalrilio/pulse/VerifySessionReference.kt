/*
 * Exposes verifySession as a function value matching checkedSession's verifyAccess parameter type.
 */
package com.dalrilio.pulse

import android.content.Context

internal val verifyAccess: (Context, TokenVault, AuthApi) -> PulseSession = ::verifySession
