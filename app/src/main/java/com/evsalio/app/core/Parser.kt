/*
 * Turns a message title and body into a ParsedPayment using only regexes. It joins the two texts
 * and decides credit or debit from keyword sets, with optional user keywords as a fallback. It
 * then takes the first currency amount, a reference token and a payer name. No state is kept
 * between calls.
 */
package com.evsalio.app.core

/**
 * Pure-Kotlin UPI credit-vs-debit parser (notifications + arbitrary text).
 */
object Parser {
    private val credit = Regex(
        "(received|credited|credit of|paid you|sent you|has paid|deposited|added to your|payment from|money received|collected)",
        RegexOption.IGNORE_CASE
    )
    private val debit = Regex(
        "(debited|you paid|paid to|sent to|withdrawn|purchase)",
        RegexOption.IGNORE_CASE
    )
    private val strongCredit = Regex(
        "(received|credited|paid you|sent you)",
        RegexOption.IGNORE_CASE
    )

    private val amountAfterCurrency = Regex(
        "(?:rs\\.?|inr|₹)\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
        RegexOption.IGNORE_CASE
    )
    private val amountBeforeCurrency = Regex(
        "([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s*(?:rs\\.?|inr|₹|rupees)",
        RegexOption.IGNORE_CASE
    )
    private val refRe = Regex(
        "(?:UPI\\s*(?:Ref(?:erence)?\\s*(?:No\\.?|Number|ID)?|Txn\\s*ID|Transaction\\s*ID)|UTR|RRN|Ref(?:erence)?\\s*(?:No\\.?|Number|ID)|Txn\\s*(?:ID|No)|Transaction\\s*(?:ID|No)|Order\\s*ID)\\s*[:\\-#]?\\s*([A-Za-z0-9]{6,32})",
        RegexOption.IGNORE_CASE
    )
    private val payerRe = Regex(
        "(?:from|by)\\s+([A-Za-z][A-Za-z .'@\\-_0-9]{1,50}?)(?:\\s+(?:via|on|through|using|to|has|UPI|Ref|\\(|-|\\.|,)|\\s*\$)",
        RegexOption.MULTILINE
    )
    private val payerBeforePaidYou = Regex(
        "^([A-Za-z][A-Za-z .]{1,40}?)\\s+(?:paid you|sent you)",
        RegexOption.MULTILINE
    )
    private val badPayer = Regex("^(upi|a/c|acct?|account|ref|your|bank|vpa)\\b", RegexOption.IGNORE_CASE)

    fun parse(title: String, body: String, extraKeywords: String = ""): ParsedPayment {
        val s = "$title\n$body"
        // Credit needs a credit word plus either no debit word or a strong credit word. So
        // "credited ... purchase" stays credit, but "payment from X, debited" does not.
        var isCredit = credit.containsMatchIn(s) && (!debit.containsMatchIn(s) || strongCredit.containsMatchIn(s))
        if (!isCredit && extraKeywords.isNotBlank()) {
            // User keywords are split on commas or newlines, and blanks are dropped. Any
            // case-insensitive substring hit marks the message as credit, so these keywords can
            // add credits but never remove one.
            isCredit = extraKeywords.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
                .any { s.contains(it, ignoreCase = true) }
        }
        // The "Rs 1,250.50" form is tried before "1,250.50 INR". Commas are stripped before
        // conversion, so the result is 1250.5, and null if the number does not convert.
        val amount = (amountAfterCurrency.find(s) ?: amountBeforeCurrency.find(s))?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        val ref = refRe.find(s)?.groupValues?.get(1)
        // First tries a short name after "from" or "by" that ends at a stop word or the end of a
        // line. Failing that, it takes a name at the start of a line before "paid you" or "sent
        // you". Surrounding punctuation and spaces are then trimmed.
        var payer = (payerRe.find(s) ?: payerBeforePaidYou.find(s))?.groupValues?.get(1)?.trim()?.trim('.', ',', '-', '_', ' ')
        // Captures that start with words such as upi, your or bank describe an account rather than
        // a person, so they become null.
        if (payer == null || payer.isEmpty() || badPayer.containsMatchIn(payer)) {
            payer = null
        }
        return ParsedPayment(isCredit, amount, payer, ref)
    }
}

/** What [Parser.parse] reads from one message; amount, payer and ref are null when not found. */
data class ParsedPayment(val isCredit: Boolean, val amount: Double?, val payer: String?, val ref: String?)
