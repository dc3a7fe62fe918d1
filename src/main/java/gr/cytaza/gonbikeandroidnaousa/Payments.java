/*
 * Holds one payment as five text values copied from an entry of the server's payments array. The
 * constructor sets them once and the getters only return them, so the amount stays unparsed text
 * until the adapter divides and formats it.
 */
package gr.cytaza.gonbikeandroidnaousa;

public class Payments {
    String payment_id;
    String payment_date;
    String payment_order;
    String payment_amount;
    String payment_transaction;

    public Payments(String payment_id, String payment_date, String payment_order, String payment_amount, String payment_transaction) {
        this.payment_id = payment_id;
        this.payment_date = payment_date;
        this.payment_order = payment_order;
        this.payment_amount = payment_amount;
        this.payment_transaction = payment_transaction;
    }

    public String getPaymentID() {
        return payment_id;
    }

    public String getPaymentDate() {
        return payment_date;
    }

    public String getPaymentOrder() {
        return payment_order;
    }

    public String getPaymentAmount() {
        return payment_amount;
    }

    public String getPaymentTransaction() {
        return payment_transaction;
    }

}
