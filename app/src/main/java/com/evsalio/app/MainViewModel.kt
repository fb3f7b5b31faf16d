package com.evsalio.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evsalio.app.core.ServerApi
import com.evsalio.app.core.Sync
import com.evsalio.app.data.AppDb
import com.evsalio.app.data.Counts
import com.evsalio.app.data.PaymentEntity
import com.evsalio.app.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The screens' state and actions: pairing, sync and the stored payments. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)
    private val dao = AppDb.get(app).payments()

    /** The snackbar's text; AppRoot clears it once shown. */
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set
    var paired by mutableStateOf(prefs.paired)
        private set
    var server by mutableStateOf(prefs.server)
        private set
    var tenant by mutableStateOf(prefs.tenantName)
        private set
    var lastSyncAt by mutableLongStateOf(prefs.lastSyncAt)
        private set
    var lastError by mutableStateOf(prefs.lastSyncError)
        private set

    val counts: StateFlow<Counts> = dao.observeCounts().map { it ?: Counts(0, 0, 0) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Counts(0, 0, 0))

    /** The Payments screen's lists, by filter: All, Pending, Synced. */
    val lists = listOf(dao.observeAll(), dao.observePending(), dao.observeSynced())

    /** Re-reads what capture and sync write to Prefs behind the screens' back. */
    fun refreshPrefs() {
        paired = prefs.paired
        server = prefs.server
        tenant = prefs.tenantName
        lastSyncAt = prefs.lastSyncAt
        lastError = prefs.lastSyncError
    }

    // The JVM name keeps it apart from the setter of `message`, which has the same signature.
    @JvmName("showMessage")
    fun setMessage(text: String) {
        message = text
    }

    fun pair(server: String, code: String, onPaired: () -> Unit) {
        if (server.isBlank() || code.isBlank()) return setMessage("Enter the server URL and the pairing code")
        work {
            try {
                val p = withContext(Dispatchers.IO) { ServerApi.pair(server, code.trim(), prefs.deviceName, prefs.deviceUid) }
                prefs.server = server.trim()
                prefs.token = p.token
                prefs.tenantName = p.tenant
                refreshPrefs()
                setMessage("Paired with ${p.tenant}")
                onPaired()
            } catch (e: Exception) {
                setMessage("Pairing failed: ${e.message ?: e}")
            }
        }
    }

    fun unpair() {
        prefs.unpairLocal()
        refreshPrefs()
    }

    fun testConnection() = work {
        setMessage(
            try {
                "Connected: ${withContext(Dispatchers.IO) { ServerApi.ping(prefs.server, prefs.token) }} accepts this phone"
            } catch (e: Exception) {
                "Connection failed: ${e.message ?: e}"
            }
        )
    }

    fun syncNow() = work { sync() }

    suspend fun load(id: Long): PaymentEntity? = dao.get(id)

    /** Puts the rows back to pending, then syncs. */
    fun retry(ids: List<Long>) = work {
        dao.markPending(ids)
        sync()
    }

    fun delete(ids: List<Long>) = work {
        dao.delete(ids)
        setMessage("Deleted ${ids.size}")
    }

    fun deleteSynced() = work { setMessage("Deleted ${dao.deleteSynced()}") }

    fun deleteAll() = work { setMessage("Deleted ${dao.deleteAll()}") }

    private suspend fun sync() {
        setMessage(Sync.run(getApplication()))
        refreshPrefs()
    }

    private fun work(block: suspend () -> Unit) {
        busy = true
        viewModelScope.launch {
            try {
                block()
            } finally {
                busy = false
            }
        }
    }
}
