package billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service, which this machine does not have. Nothing can be
 * bought here: every item answers unpaid, so an e-commerce scope keeps its item controls
 * disabled. Only a test's own call to setPaid marks an item paid.
 */
public final class BillingService {
    private static final Set<String> paidItems = new HashSet<>();

    private BillingService() {
    }

    public static synchronized boolean isPaid(String itemId) {
        return paidItems.contains(itemId);
    }

    public static synchronized void setPaid(String itemId, boolean paid) {
        if (paid) {
            paidItems.add(itemId);
        } else {
            paidItems.remove(itemId);
        }
    }
}
