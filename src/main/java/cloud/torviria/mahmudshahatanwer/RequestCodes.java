package cloud.torviria.mahmudshahatanwer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out pending-intent request codes, a new and larger one on each call, from any thread.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
