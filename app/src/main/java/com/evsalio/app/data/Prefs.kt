/*
 * Keeps the app's settings, pairing details and device identity in one private SharedPreferences
 * file, with each value exposed as a typed property. Every getter reads with a fallback default.
 * Every setter writes in the background with apply(), so a read right after a write still sees the
 * new value in this process. The server and token values together decide whether the device counts
 * as paired. The default package map, the disabled set and the custom set combine into the list of
 * apps whose notifications are watched.
 */
package com.evsalio.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/**
 * Local app settings + pairing token, plus the default watched
 * packages that can be turned off or extended via Settings.
 */
class Prefs(ctx: Context) {
    /**
     * Uses the application context, so a long-lived Prefs holds no reference to the Activity or
     * Service that created it.
     */
    private val sp: SharedPreferences = ctx.applicationContext.getSharedPreferences("evsalio", Context.MODE_PRIVATE)

    /**
     * The setter strips every trailing slash, so "host//" is stored as "host". Callers can then
     * append paths with their own leading slash.
     */
    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) = sp.edit().putString("server", v.trimEnd('/')).apply()

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    var tenantName: String
        get() = sp.getString("tenant", "") ?: ""
        set(v) = sp.edit().putString("tenant", v).apply()

    /**
     * When the key has never been written, this returns the device model, or "Android" if the
     * model is null.
     */
    var deviceName: String
        get() = sp.getString("devname", Build.MODEL ?: "Android") ?: "Android"
        set(v) = sp.edit().putString("devname", v).apply()

    var autoSync: Boolean
        get() = sp.getBoolean("autosync", true)
        set(v) = sp.edit().putBoolean("autosync", v).apply()

    var wifiOnly: Boolean
        get() = sp.getBoolean("wifionly", false)
        set(v) = sp.edit().putBoolean("wifionly", v).apply()

    var captureSms: Boolean
        get() = sp.getBoolean("sms", true)
        set(v) = sp.edit().putBoolean("sms", v).apply()

    var captureNotif: Boolean
        get() = sp.getBoolean("notif", true)
        set(v) = sp.edit().putBoolean("notif", v).apply()

    var keepAllFromWatched: Boolean
        get() = sp.getBoolean("keepall", false)
        set(v) = sp.edit().putBoolean("keepall", v).apply()

    var customKeywords: String
        get() = sp.getString("keywords", "") ?: ""
        set(v) = sp.edit().putString("keywords", v).apply()

    /**
     * The stored set is copied with toSet(), so callers never hold the set instance returned by
     * the preferences.
     */
    var customPackages: Set<String>
        get() = sp.getStringSet("pkgs", emptySet())?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("pkgs", v).apply()

    /**
     * Only entries that are keys of DEFAULT_PACKAGES change watchedPackages(); other values are
     * ignored by the subtraction.
     */
    var disabledDefaults: Set<String> // default packages turned off
        get() = sp.getStringSet("offpkgs", emptySet())?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("offpkgs", v).apply()

    var disclaimerAccepted: Boolean
        get() = sp.getBoolean("disc_v1", false)
        set(v) = sp.edit().putBoolean("disc_v1", v).apply()

    var lastSyncAt: Long
        get() = sp.getLong("lastsync", 0L)
        set(v) = sp.edit().putLong("lastsync", v).apply()

    var lastSyncError: String
        get() = sp.getString("lasterr", "") ?: ""
        set(v) = sp.edit().putString("lasterr", v).apply()

    // generated once on first access, then persisted
    val deviceUid: String
        get() = sp.getString("uid", null) ?: UUID.randomUUID().toString()
            .also { sp.edit().putString("uid", it).apply() }

    /**
     * Both values must be non-blank. unpairLocal() clears the token, so it makes this false while
     * server stays set.
     */
    val paired: Boolean get() = server.isNotBlank() && token.isNotBlank()

    // forget the token and tenant but keep the rest of the settings (server, etc.)
    fun unpairLocal() = sp.edit().remove("token").remove("tenant").apply()

    /**
     * Custom packages are added after disabled ones are removed. With offpkgs =
     * {"com.phonepe.app"} and pkgs = {"com.phonepe.app"}, PhonePe is still watched.
     */
    fun watchedPackages(): Set<String> =
        DEFAULT_PACKAGES.keys.minus(disabledDefaults).plus(customPackages)

    /**
     * DEFAULT_PACKAGES maps package name to display label, and its insertion order is kept.
     */
    companion object {
        // default watched payment/banking apps
        val DEFAULT_PACKAGES = linkedMapOf(
            "com.google.android.apps.nbu.paisa.user" to "Google Pay",
            "com.google.android.apps.nbu.paisa.merchant" to "Google Pay for Business",
            "com.phonepe.app" to "PhonePe",
            "com.phonepe.app.business" to "PhonePe Business",
            "net.one97.paytm" to "Paytm",
            "in.org.npci.upiapp" to "BHIM",
            "com.bharatpe.app" to "BharatPe",
            "com.mobikwik_new" to "MobiKwik",
            "com.dreamplug.androidapp" to "CRED",
            "in.amazon.mShop.android.shopping" to "Amazon Pay",
            "com.snapwork.hdfc" to "HDFC Bank",
            "com.csam.icici.bank.imobile" to "ICICI iMobile",
            "com.sbi.lotusintouch" to "SBI YONO",
            "com.axis.mobile" to "Axis Mobile",
            "com.msf.kbank.mobile" to "Kotak",
            "com.fedmobile" to "Federal Bank",
            "com.idfcfirstbank.optimus" to "IDFC FIRST",
            "com.freecharge.android" to "Freecharge",
        )
    }
}
