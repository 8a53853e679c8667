package lanrito.hypnosis.crystaltunnel.billing;

/**
 * Told by InappHandler how the billing client and the purchases of the full version turn out.
 */
public interface PurchaseListener {

    void onBillingClientSetupFinished();

    void simulatePurchase();

    /**
     * success is true only for a purchased and acknowledged full version.
     */
    void onPurchasesUpdated(boolean success);
}
