/**
 * Stands in for the operator's billing service (the SMS/charging SDK through which the full
 * version is bought), which cannot be had here. It never charges: every purchase answers unpaid,
 * and it has no price to show.
 */
public class BillingService {

    /** Asks to buy feature; true only for a paid answer, which this stand-in never gives. */
    public static boolean purchase(int feature) {
        return false;
    }

    /** The price text the billing service would give for feature. */
    public static String getPriceText(int feature) {
        return "（计费服务不可用）";
    }
}
