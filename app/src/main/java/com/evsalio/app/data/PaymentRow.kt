package com.evsalio.app.data

// Lightweight row for lists: matches the COLS projection, with the body replaced by
// `preview` (the SQL-truncated body, at most 240 chars) and `bodyLen` (its full length).
data class PaymentRow(
    val id: Long,
    val source: String,
    val pkg: String,
    val title: String,
    val preview: String,
    val bodyLen: Int,
    val amount: Double?,
    val payer: String?,
    val ref: String?,
    val eventTime: Long,
    val synced: Boolean,
    val attempts: Int,
    val lastError: String?
)
