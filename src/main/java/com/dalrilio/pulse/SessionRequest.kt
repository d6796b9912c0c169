/*
 * Guards requests against the vault's stored session changing underneath them. withBoundSession
 * checks that the vault snapshot matches the session and adds the snapshot revision to any
 * AuthFailure. currentGrantSession also checks the grant generation and returns the session with
 * the vault's current token. withRefreshingGrant retries once after session_invalid, and refreshes
 * only if its token is still stored. discardDeniedSession clears the vault and local state.
 */
package com.dalrilio.pulse

import org.json.JSONObject

fun <T> withBoundSession(
  vault: TokenVault,
  session: PulseSession,
  request: () -> T
) : T {
  val (current, revision) = vault.snapshot()
  // A missing vault entry makes current null, which never equals the session values, so it also
  // fails as session_changed.
  if (
    current?.optLong("user_id", -1L) != session.userId ||
    current?.optString("access_token") != session.accessToken ||
    current?.optString("scope_revision") != session.scopeRevision
  ) {
    throw AuthFailure("session_changed")
  }
  return try {
    request()
  } catch (error: AuthFailure) {
    // Keeps the failure's own revision, and otherwise uses the one read before the request.
    throw AuthFailure(
      code = error.code,
      action = error.action,
      vaultRevision = error.vaultRevision ?: revision,
      cause = error.cause
    )
  }
}

fun currentGrantSession(
  vault: TokenVault,
  session: PulseSession,
  expectedGrant: Long
) : PulseSession {
  val (current, grant) = vault.generation.snapshotGrant { vault.read() }
  if (
    grant != expectedGrant ||
    current == null ||
    current.optLong("user_id", -1L) != session.userId ||
    current.optString("scope_revision") != session.scopeRevision
  ) {
    throw AuthFailure("session_changed")
  }
  // The token is taken from the vault, not the passed session, so callers get the token currently
  // stored for this grant.
  return session.copy(accessToken = current.getString("access_token"))
}

fun <T> withCurrentGrant(
  vault: TokenVault,
  session: PulseSession,
  expectedGrant: Long,
  request: () -> T
) : T {
  currentGrantSession(vault, session, expectedGrant)
  return request()
}

fun <T> withRefreshingGrant(
  vault: TokenVault,
  session: PulseSession,
  expectedGrant: Long,
  refresh: () -> PulseSession,
  request: (PulseSession) -> T
) : T {
  val bound = currentGrantSession(vault, session, expectedGrant)
  return try {
    withBoundSession(vault, bound) { request(bound) }
  } catch (error: AuthFailure) {
    // Only session_invalid failures that do not ask to delete working data are retried; all others
    // propagate unchanged.
    if (
      error.code != "session_invalid" ||
      error.action == "delete_working_data"
    ) {
      throw error
    }
    vault.generation.verify {
      val current = currentGrantSession(vault, session, expectedGrant)
      // Only refresh if no one else replaced the token in the meantime
      if (current.accessToken == bound.accessToken) {
        val refreshed = withBoundSession(vault, current) { refresh() }
        if (
          refreshed.offline ||
          refreshed.userId != session.userId ||
          refreshed.scopeRevision != session.scopeRevision
        ) {
          throw AuthFailure("session_changed")
        }
      }
      currentGrantSession(vault, session, expectedGrant)
    }
    // The retry reads the token again from the vault rather than using refresh()'s result, so a
    // token stored by another caller is picked up too.
    val refreshed = currentGrantSession(vault, session, expectedGrant)
    withBoundSession(vault, refreshed) { request(refreshed) }
  }
}

fun discardDeniedSession(
  vault: TokenVault,
  store: PulseDataStore,
  revision: Long?,
  deleteWorkingData: Boolean = true
) : Boolean = vault.generation.snapshot {
  // The store is purged and localUnlock locked only when clear succeeds for this revision; first
  // carries that result out.
  if (vault.clear(revision)) {
    if (deleteWorkingData) store.purge()
    localUnlock.lock()
    true
  } else {
    false
  }
}.first
