package com.evsalio.app

import com.evsalio.app.core.Parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ParserTest {
    @Test fun creditAgainstDebitAndExtraKeywords() {
        assertTrue(Parser.parse("", "Rs 100 credited to your a/c").isCredit)
        assertFalse(Parser.parse("", "You paid ₹200 to Shop").isCredit)
        assertFalse(Parser.parse("", "Payment from Ravi debited from your account").isCredit)
        // A strong credit word wins over a debit word.
        assertTrue(Parser.parse("", "₹50 credited to you, debited from sender's account").isCredit)
        assertFalse(Parser.parse("", "Cashback of Rs 20 won").isCredit)
        assertTrue(Parser.parse("", "Cashback of Rs 20 won", "refund,\n cashback ").isCredit)
    }

    @Test fun amountForms() {
        assertEquals(1250.5, Parser.parse("", "Received Rs. 1,250.50").amount!!, 0.0)
        assertEquals(500.0, Parser.parse("₹500 received", "").amount!!, 0.0)
        assertEquals(250.0, Parser.parse("", "250 INR credited").amount!!, 0.0)
        assertNull(Parser.parse("", "Money received").amount)
    }

    @Test fun payerAndRef() {
        val p = Parser.parse("Payment received", "Received Rs 100 from Ravi Kumar via UPI. UPI Ref No 123456789012")
        assertEquals("Ravi Kumar", p.payer)
        assertEquals("123456789012", p.ref)
        assertEquals("Asha", Parser.parse("Asha paid you ₹50", "").payer)
        // Generic words after "from" are not payer names.
        assertNull(Parser.parse("", "Rs 100 credited to your account from UPI").payer)
        assertNull(Parser.parse("", "Rs 100 received from your bank").payer)
    }
}
