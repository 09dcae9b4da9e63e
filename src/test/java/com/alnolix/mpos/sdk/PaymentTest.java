/*
 * Drives every Payment entry point through the SDK against the StubServer gateway and checks the
 * response code, the progress updates and the TransactionResponse of each call. Transactions are
 * chained: ids from auths, sales and cash sales feed later completes, refunds and voids, so the
 * order of the calls inside a test matters. Reader methods run against the G4x reader simulated
 * through the jack, with the swiped card set by a system property. Other tests stop the gateway to
 * leave transactions pending and then reverse them, and a final test calls URLConnectionImpl
 * directly against a plain JDK HttpServer.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;
import com.sun.net.httpserver.HttpServer;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Every Payment method reaches the engine, which reaches the gateway through URLConnectionImpl. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestSupport {

    /**
     * Every test charges this amount, and an approved sale reports 1234 back as its authorized
     * amount.
     */
    private static final Amount AMOUNT = new Amount("USD", 1234);

    private Payment payment() {
        return ingenico.payment();
    }

    /**
     * Every test card is keyed, and only the number and expiry vary between calls.
     */
    private Card card(String number, String expiry) {
        return new Card(number, expiry, "12345", "123", POSEntryMode.Keyed);
    }

    /** Runs one transaction and returns its callback once done. */
    private Txn run(Consumer<Txn> start) throws Exception {
        // The Txn is created here so start can hand it to the Payment method as that method's
        // callback.
        Txn txn = new Txn();
        start.accept(txn);
        // Blocks until done has set a code; the code is read later from the returned Txn, not from
        // this return value.
        done(txn);
        return txn;
    }

    @Test
    public void keyedSaleIsApprovedByTheGateway() throws Exception {
        login();
        Txn txn = run(t -> payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                card("4111111111111111", "1299"), AMOUNT, Collections.singletonList("Latte"), "0", "0", "pos-1"), t));

        assertEquals(0, (int) txn.code);
        // A keyed sale reports a single progress step, 1001, and does not use the reader's 1100
        // step.
        assertEquals(Collections.singletonList(1001), txn.progress);
        TransactionResponse r = txn.response;
        assertEquals(1234, (int) r.getAuthorizedAmount());
        // The gateway echoes the client transaction id passed as the last request argument.
        assertEquals("pos-1", r.getClientTransactionId());
        assertEquals("APPROVED", r.getClerkDisplay());
        assertEquals(6, r.getAuthCode().length());
        // An answered sale leaves nothing pending.
        assertFalse(payment().hasPendingTransactions());
    }

    @Test
    public void declinesAndUnknownSessionsComeBackAsTheirCodes() throws Exception {
        login();
        // wrong check digit
        Txn declined = run(t -> payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                card("4111111111111112", "1299"), AMOUNT, null, "0", "0", null), t));
        // A decline still carries a response, with an authorized amount of 0.
        assertEquals(4940, (int) declined.code);
        assertEquals(0, (int) declined.response.getAuthorizedAmount());

        // The gateway drops the session from login, so the next call ends with 2012 and carries no
        // response.
        server.forgetGatewaySessions();
        Txn txn = run(t -> payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                card("4111111111111111", "1299"), AMOUNT, null, "0", "0", null), t));
        assertEquals(2012, (int) txn.code);
        assertNull(txn.response);
    }

    @Test
    public void cardLessAndKeyedMethodsActOnEarlierTransactions() throws Exception {
        login();
        // Auth 1234, then complete 1000 of it; the completed sale's id is used for the refunds and
        // voids that follow.
        String auth = run(t -> payment().processKeyedCreditAuthTransaction(new KeyedCreditAuthTransactionRequest(
                card("5555555555554444", "1299"), AMOUNT, null, "0", "0", null), t)).response.getTransactionId();
        Txn complete = run(t -> payment().processCreditAuthCompleteTransaction(new CreditAuthCompleteTransactionRequest(auth, new Amount("USD", 1000)), t));
        assertEquals(0, (int) complete.code);
        assertEquals(1000, (int) complete.response.getAuthorizedAmount());
        String sale = complete.response.getTransactionId();
        // Refunding 400 of the 1000 succeeds, which leaves 600 to refund.
        assertEquals(0, (int) run(t -> payment().processCreditRefundTransaction(new CreditRefundTransactionRequest(sale, new Amount("USD", 400)), t)).code);
        // more than is left
        assertEquals(4940, (int) run(t -> payment().processDebitRefundTransaction(new DebitRefundTransactionRequest(sale, new Amount("USD", 700)), t)).code);
        // a completed auth can no longer be voided; the partly refunded sale neither
        assertEquals(4940, (int) run(t -> payment().processCreditAuthVoidTransaction(new CreditAuthVoidTransactionRequest(auth), t)).code);
        // Voiding the completed sale is declined because part of it has already been refunded.
        assertEquals(4940, (int) run(t -> payment().processCreditAuthCompleteVoidTransaction(new CreditAuthCompleteVoidTransactionRequest(sale), t)).code);

        String auth2 = run(t -> payment().processKeyedCreditAuthTransaction(new KeyedCreditAuthTransactionRequest(
                card("5555555555554444", "1299"), AMOUNT, null, "0", "0", null), t)).response.getTransactionId();
        // A fresh auth that has not been completed can still be voided through the generic void.
        assertEquals(0, (int) run(t -> payment().processVoidTransaction(new VoidTransactionRequest(auth2), t)).code);

        String cash = run(t -> payment().processCashTransaction(new CashSaleTransactionRequest(AMOUNT, new ArrayList<>(), "0", "0", null), t)).response.getTransactionId();
        // Refunds 234 of the 1234 cash sale.
        assertEquals(0, (int) run(t -> payment().processCashRefundTransaction(new CashRefundTransactionRequest(cash, new Amount("USD", 234)), t)).code);
        String keyed = run(t -> payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                card("4111111111111111", "1299"), AMOUNT, null, "0", "0", null), t)).response.getTransactionId();
        // The keyed sale is voided once through the credit void; the second void of the same id,
        // made through the debit method, is declined.
        assertEquals(0, (int) run(t -> payment().processCreditVoidTransaction(new CreditSaleVoidTransactionRequest(keyed), t)).code);
        assertEquals(4940, (int) run(t -> payment().processDebitVoidTransaction(new DebitSaleVoidTransactionRequest(keyed), t)).code);
    }

    @Test
    public void cardReaderMethodsReadTheSwipedCardAndHoldTheSignature() throws Exception {
        login();
        // The reader is set up by hand here because this test does not use the g4x helper from
        // PaymentDeviceTest.
        ingenico.device().setDeviceType(DeviceType.G4x);
        ingenico.device().initialize(app);
        plug(true);
        // The engine reads the swiped card from this property as number|expiry|name;
        // SdkTestSupport clears it after each test.
        System.setProperty("stubs.card", "4111111111111111|1299|JANE DOE");

        Txn sale = run(t -> payment().processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(AMOUNT, new ArrayList<>(), "0", "0", null), t));
        assertEquals(0, (int) sale.code);
        // Reader sales report the read step 1100 before the 1001 step that keyed sales also
        // report.
        assertEquals(java.util.Arrays.asList(1100, 1001), sale.progress);
        // the sale waits for its signature; no reader transaction starts meanwhile
        String pending = payment().getReferenceForTransactionWithPendingSignature();
        assertEquals(sale.response.getTransactionId(), pending);
        // While a sale waits for its signature, another reader transaction is refused with 4926.
        assertEquals(4926, (int) run(t -> payment().processDebitSaleTransactionWithCardReader(new DebitSaleTransactionRequest(AMOUNT, null, "0", "0", null), t)).code);
        // Marking the signature as taken elsewhere clears the pending reference, so reader
        // transactions can start again.
        payment().signatureCapturedElseWhere(pending);
        assertNull(payment().getReferenceForTransactionWithPendingSignature());

        assertEquals(0, (int) run(t -> payment().processDebitSaleTransactionWithCardReader(new DebitSaleTransactionRequest(AMOUNT, null, "0", "0", null), t)).code);
        String auth = run(t -> payment().processCreditAuthTransactionWithCardReader(new CreditAuthTransactionRequest(AMOUNT, null, "0", "0", null), t)).response.getTransactionId();
        // Auths read from the reader get ids starting with au_.
        assertTrue(auth.startsWith("au_"));
        // The auth also holds a signature, which must be cleared before the refund can read a
        // card.
        payment().signatureCapturedElseWhere(auth);
        assertEquals(0, (int) run(t -> payment().processCreditRefundWithCardReader(new CreditCardRefundTransactionRequest(AMOUNT, null, "0", "0", null), t)).code);
        // Swaps in a number with a bad check digit, so the next reader sale is declined with 4940.
        System.setProperty("stubs.card", "4111111111111112|1299|JANE DOE");
        assertEquals(4940, (int) run(t -> payment().processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(AMOUNT, null, "0", "0", null), t)).code);
    }

    @Test
    public void unansweredTransactionStaysPendingUntilReversed() throws Exception {
        login();
        // With the gateway down, the keyed sale gets no answer and stays pending.
        server.stop();
        Txn lost = run(t -> payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                card("4111111111111111", "1299"), AMOUNT, null, "0", "0", null), t));
        assertEquals(9995, (int) lost.code); // URLConnectionImpl's I/O error
        assertTrue(payment().hasPendingTransactions());

        Integer[] reversed = {null};
        // The reversal still cannot reach the gateway, so it reports 9995 and the transaction
        // stays pending.
        payment().reverseAllPendingTransactions(1, code -> reversed[0] = code);
        await(() -> reversed[0] != null);
        assertEquals(9995, (int) reversed[0]);
        assertTrue(payment().hasPendingTransactions());

        // The new server gets a new port, so login runs again to point the SDK at its gateway URL.
        server = stubserver.StubServer.start(0);
        login();
        reversed[0] = null;
        // With the gateway back, the reversal succeeds and clears every pending transaction.
        payment().reverseAllPendingTransactions(code -> reversed[0] = code);
        await(() -> reversed[0] != null);
        assertEquals(0, (int) reversed[0]);
        assertFalse(payment().hasPendingTransactions());

        // a sale and an auth the gateway took whose answers were lost: the engine still holds them by their client ids
        String sale = run(t -> payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                card("4111111111111111", "1299"), AMOUNT, null, "0", "0", "pos-lost"), t)).response.getTransactionId();
        String auth = run(t -> payment().processKeyedCreditAuthTransaction(new KeyedCreditAuthTransactionRequest(
                card("4000056655665556", "1129"), AMOUNT, null, "0", "0", "pos-lost-auth"), t)).response.getTransactionId();
        // Empty files named by client transaction id under pending_transactions make the engine
        // treat these two answered transactions as pending.
        assertTrue(new File(app.getFilesDir(), "pending_transactions/pos-lost").createNewFile());
        assertTrue(new File(app.getFilesDir(), "pending_transactions/pos-lost-auth").createNewFile());
        reversed[0] = null;
        payment().reverseAllPendingTransactions(code -> reversed[0] = code);
        await(() -> reversed[0] != null);
        // The reversal voids both, as the declines that follow show.
        assertEquals(0, (int) reversed[0]);
        // the reversal voided both, so voiding the sale again and completing the auth are declined
        assertEquals(4940, (int) run(t -> payment().processVoidTransaction(new VoidTransactionRequest(sale), t)).code);
        assertEquals(4940, (int) run(t -> payment().processCreditAuthCompleteTransaction(new CreditAuthCompleteTransactionRequest(auth, AMOUNT), t)).code);
    }

    @Test
    public void urlConnectionReportsTheStatusAndBodyOfAnyAnswer() throws Exception {
        // a 201 with a body and a 500 without one
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers 201 with a body on /201 and 500 on every other path.
        http.createContext("/", ex -> {
            boolean created = ex.getRequestURI().getPath().equals("/201");
            // The JDK HttpServer takes -1 as no body; 8 is the byte length of {"id":1}.
            ex.sendResponseHeaders(created ? 201 : 500, created ? 8 : -1);
            if (created)
                ex.getResponseBody().write("{\"id\":1}".getBytes());
            ex.close();
        });
        http.start();
        List<String> answers = new ArrayList<>();
        for (String path : new String[]{"/201", "/500"}) {
            MCMResponse[] r = {null};
            // The answer arrives through the callback, so the loop polls for it before reading the
            // code and body.
            new URLConnectionImpl().post("http://127.0.0.1:" + http.getAddress().getPort() + path, new HashMap<>(), "{}", response -> r[0] = response);
            await(() -> r[0] != null);
            answers.add(r[0].getResponseCode() + " " + r[0].getResponse());
        }
        http.stop(0);
        // A 500 without a body comes back as an empty string, not as null.
        assertEquals(Arrays.asList("201 {\"id\":1}", "500 "), answers);
    }
}
