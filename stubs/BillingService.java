/**
 * Stands in for the operator's billing service (the SMS/charging SDK through which the full
 * version is bought), which cannot be had here. It never charges: every purchase answers unpaid
 * (only a test may set paid), and it has no price to show.
 */
public class BillingService {

    static boolean paid;

    /** Asks to buy feature; true only for a paid answer, which this stand-in gives only when a test set paid. */
    public static boolean purchase(int feature) {
        return paid;
    }

    /** The price text the billing service would give for feature. */
    public static String getPriceText(int feature) {
        return "（计费服务不可用）";
    }
}
