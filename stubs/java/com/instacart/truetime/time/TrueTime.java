/*
 * Stand-in for the TrueTime library (not served by the registry): only the members that the
 * library's TimeTamperDetector calls. See the README.
 */
package com.instacart.truetime.time;

import java.util.Date;

/** A clock that knows the true time once it has synced with a time server. */
public interface TrueTime {
    boolean hasTheTime();

    /** The true time now; throws IllegalStateException before a sync succeeded. */
    Date nowTrueOnly();
}
