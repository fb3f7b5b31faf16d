/*
 * Holds total, unsynced and synced row counts for payments.
 */
package com.evsalio.app.data

data class Counts(val total: Int, val pending: Int, val synced: Int)
