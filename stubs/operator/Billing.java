package operator;

/**
 * Stand-in for the operator's billing service (its purchase screen and payment). No purchase can
 * be made here: every request answers unpaid. Only a test's own call to setPaidForTest may make it
 * answer paid.
 */
public final class Billing {
    private static boolean paid;

    private Billing() {}

    /** Offers feature fn; true when it was paid for. */
    public static boolean request(int fn, int[] args) {
        return paid;
    }

    public static void setPaidForTest(boolean answer) {
        paid = answer;
    }
}
