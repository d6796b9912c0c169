/*
 * Keeps a per-user four-digit PIN in private SharedPreferences as a keyed verifier, locks the PIN
 * out after five straight failures, and runs a time-limited recovery flow that ends in writing a
 * new PIN. The PIN is stretched with PBKDF2 and then MACed with an HMAC key held in the Android
 * Keystore. Every stored key starts with "<user>.", so one user's state can be snapshotted, rolled
 * back or wiped as a group. Most state changes serialize on one lock, and recovery must run
 * beginOidcRecovery, then authorizeOidcRecovery, then replaceAfterOidcRecovery, all on the boot it
 * started in.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The default stamp reads the global boot count (-1 if absent), elapsed realtime and wall time; a
 * caller can pass another source.
 */
class PinVault(private val context:Context,private val namespace:String="pulse-pin",private val stamp:()->PinStamp={
  PinStamp(
    Settings.Global.getInt(context.contentResolver,Settings.Global.BOOT_COUNT,-1),
    SystemClock.elapsedRealtime(),
    System.currentTimeMillis())
}) {
  private val prefs=context.getSharedPreferences(namespace,Context.MODE_PRIVATE)
  private val alias="micro_labs_${namespace}_pin_hmac"
  companion object{
    /**
     * Lives in the companion, so every PinVault in the process shares it, whatever its namespace.
     */
    private val lock=Any()
  }

  // The verifier and its salt are written in one commit, so the verifier alone marks a set PIN.
  fun configured(user:Long)=prefs.contains("$user.verifier")

  fun biometric(user:Long)=prefs.getBoolean("$user.biometric",false)

  fun biometric(user:Long,value:Boolean)=check(prefs.edit().putBoolean("$user.biometric",value).commit())

  // Returns this namespace's HMAC-SHA256 keystore key, generating it on first use with SHA-256 as
  // its only digest.
  private fun key() = KeyStore.getInstance("AndroidKeyStore").apply{load(null)}.let{keys->
    if(keys.containsAlias(alias))
      keys.getKey(alias,null) as SecretKey
    else
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256,"AndroidKeyStore")
        .apply{init(KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
          .setDigests(KeyProperties.DIGEST_SHA256).build())}
        .generateKey()
  }

  // Stretches the PIN with 210,000 rounds of PBKDF2 to 32 bytes, then MACs user id text, a zero
  // byte, the salt and those bytes; for user 42 the MAC input is "42", 0x00, the salt, then the
  // stretched bytes.
  private fun verifier(user:Long,pin:String,salt:ByteArray):ByteArray {
    // Throws on anything but four ASCII digits or a 16-byte salt; verify checks the PIN first, so
    // a bad guess there is a plain failure.
    require(pin.matches(Regex("[0-9]{4}"))&&salt.size==16)
    val chars=pin.toCharArray()
    val spec=PBEKeySpec(chars,salt,210_000,256)
    val stretched=try{SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded}
      finally{spec.clearPassword()}
    return try{
      Mac.getInstance("HmacSHA256").apply{init(key())
        update(user.toString().toByteArray())
        // The zero byte marks where the decimal user id ends and the salt begins.
        update(0)
        update(salt)}.doFinal(stretched)
    }finally{stretched.fill(0)}
  }

  // Never overwrites an existing PIN; change or recovery does that.
  fun setup(user:Long,pin:String)=synchronized(lock){
    check(!configured(user))
    write(user,pin)
  }

  // A fresh salt on each write gives a new verifier even for the same PIN; the counter and both
  // lockout deadlines are reset, and resetPin also drops the recovery keys so an authorization
  // serves once.
  private fun write(user:Long,pin:String,resetPin:Boolean=false){
    val salt=ByteArray(16).also(SecureRandom()::nextBytes)
    val edit=prefs.edit()
      .putString("$user.verifier",Base64.encodeToString(verifier(user,pin,salt),Base64.NO_WRAP))
      .putString("$user.salt",Base64.encodeToString(salt,Base64.NO_WRAP))
      .putInt("$user.attempts",0)
      .remove("$user.until")
      .remove("$user.elapsed_until")
    if(resetPin)recoveryKeys(user).forEach{edit.remove(it)}
    commitPinEdit(user,edit)
  }

  private fun commitPinEdit(user:Long,edit:SharedPreferences.Editor){
    // Snapshot taken before committing, so a failed commit can restore it.
    val previous=prefs.all.filterKeys{it.startsWith("$user.")}
    if(edit.commit())return
    // Roll back this PIN namespace under the same lock; never continue with
    // partially stored recovery or authentication state.
    val rollback=prefs.edit()
    prefs.all.keys.filter{it.startsWith("$user.")}.forEach(rollback::remove)
    previous.forEach{(key,value)->when(value){
      is String->rollback.putString(key,value)
      is Int->rollback.putInt(key,value)
      is Long->rollback.putLong(key,value)
      is Boolean->rollback.putBoolean(key,value)
      is Float->rollback.putFloat(key,value)
      else->{}
    }}
    rollback.commit()
    throw IllegalStateException("PIN storage unavailable")
  }

  // Returns the lockout time left in ms, 0 below five failures.
  fun cooldown(user:Long):Long=synchronized(lock){
    if(prefs.getInt("$user.attempts",0)<5)return 0
    val now=stamp()
    // Elapsed time restarts on a new boot, so the elapsed deadline is re-armed 300,000 ms ahead
    // and the wall deadline kept at the later value: locked until 1,400,000, rebooted at wall
    // 1,100,000, it stays 1,400,000.
    if(now.boot!=prefs.getInt("$user.boot",-2))check(prefs.edit()
      .putInt("$user.boot",now.boot)
      .putLong("$user.elapsed_until",now.elapsed+300_000)
      .putLong("$user.until",maxOf(now.wall+300_000,prefs.getLong("$user.until",0)))
      .commit())
    // Unlocks only when both deadlines have passed.
    return maxOf(0,maxOf(prefs.getLong("$user.until",0)-now.wall,
      prefs.getLong("$user.elapsed_until",0)-now.elapsed))
  }

  fun verify(user:Long,pin:String):Boolean=synchronized(lock){
    // A locked or unconfigured user gets false with no attempt counted.
    if(!configured(user)||cooldown(user)>0)return false
    // A count left at the limit after the cooldown has passed starts over.
    val attempts=if(prefs.getInt("$user.attempts",0)>=5)0 else prefs.getInt("$user.attempts",0)
    // A missing verifier or salt throws IllegalStateException.
    val expected=Base64.decode(prefs.getString("$user.verifier",null)?:error("PIN unavailable"),Base64.NO_WRAP)
    val salt=Base64.decode(prefs.getString("$user.salt",null)?:error("PIN unavailable"),Base64.NO_WRAP)
    // MessageDigest.isEqual compares in time independent of where the bytes differ.
    val ok=pin.matches(Regex("[0-9]{4}"))&&MessageDigest.isEqual(expected,verifier(user,pin,salt))
    val now=stamp()
    val edit=prefs.edit().putInt("$user.attempts",if(ok)0 else attempts+1)
    if(!ok&&attempts+1>=5)
      edit.putInt("$user.boot",now.boot)
        .putLong("$user.elapsed_until",now.elapsed+300_000)
        .putLong("$user.until",now.wall+300_000)
    check(edit.commit())
    ok
  }

  fun change(user:Long,current:String,replacement:String)=synchronized(lock){
    // A wrong current PIN returns false and counts as a failure; the monitor is reentrant, so the
    // nested lock is fine.
    verify(user,current)&&run{write(user,replacement);true}
  }

  // Only sets the flag; completeResetAfterPasswordLogin acts on it.
  fun requestReset(user:Long)=check(prefs.edit().putBoolean("$user.reset_requested",true).commit())

  private fun recoveryKeys(user:Long)=listOf("attempt","boot","started","authorized","until")
    .map{"$user.oidc_recovery_$it"}

  // Gives the attempt id only on the same known boot and inside the window: 180,000 ms after
  // start, or until the deadline authorization sets.
  fun recoveryAttempt(user:Long):String?=synchronized(lock){
    val now=stamp()
    val started=prefs.getLong("$user.oidc_recovery_started",-1)
    val until=prefs.getLong("$user.oidc_recovery_until",started+180_000)
    if(now.boot<0||now.boot!=prefs.getInt("$user.oidc_recovery_boot",-2)||now.elapsed<started||now.elapsed>=until)
      return null
    prefs.getString("$user.oidc_recovery_attempt",null)
  }

  // A new id replaces any earlier attempt and clears its authorization.
  fun beginOidcRecovery(user:Long):String=synchronized(lock){
    check(configured(user))
    val attempt=UUID.randomUUID().toString()
    val now=stamp()
    check(now.boot>=0&&now.elapsed>=0)
    commitPinEdit(user,prefs.edit()
      .putString("$user.oidc_recovery_attempt",attempt)
      .putInt("$user.oidc_recovery_boot",now.boot)
      .putLong("$user.oidc_recovery_started",now.elapsed)
      .remove("$user.oidc_recovery_authorized")
      .remove("$user.oidc_recovery_until"))
    attempt
  }

  // Repeating the same transaction is a no-op; a different one after authorization fails the
  // check.
  fun authorizeOidcRecovery(user:Long,attempt:String,transaction:String):Unit=synchronized(lock){
    check(recoveryAttempt(user)==attempt&&transaction.isNotBlank())
    val current=prefs.getString("$user.oidc_recovery_authorized",null)
    if(current==transaction)return
    check(current==null)
    commitPinEdit(user,prefs.edit()
      .putString("$user.oidc_recovery_authorized",transaction)
      .putLong("$user.oidc_recovery_until",stamp().elapsed+300_000))
  }

  // Both the live attempt and its transaction must match.
  fun authorizedOidcRecovery(user:Long,attempt:String,transaction:String)=synchronized(lock){
    recoveryAttempt(user)==attempt&&
      prefs.getString("$user.oidc_recovery_authorized",null)==transaction
  }

  fun cancelOidcRecovery(user:Long)=synchronized(lock){
    val edit=prefs.edit()
    recoveryKeys(user).forEach(edit::remove)
    commitPinEdit(user,edit)
  }

  // write with resetPin clears the recovery keys, so this authorization cannot be replayed.
  fun replaceAfterOidcRecovery(user:Long,attempt:String,transaction:String,pin:String)=synchronized(lock){
    check(authorizedOidcRecovery(user,attempt,transaction))
    write(user,pin,true)
  }

  // Deletes every key of the user, the reset flag included, only if a reset was requested.
  fun completeResetAfterPasswordLogin(user:Long)=synchronized(lock){
    if(prefs.getBoolean("$user.reset_requested",false)){
      check(prefs.edit().apply{prefs.all.keys.filter{it.startsWith("$user.")}.forEach(this::remove)}.commit())
      // Drop the current local unlock as well.
      localUnlock.lock()
    }
  }
}
