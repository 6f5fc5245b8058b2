/*
 * The contract for a named sink that sends one incident, given its id and JSON text, using an
 * Android Context; report may throw any Exception.
 */
package com.zallador.talsec.security;

import android.content.Context;

public interface Reporter {

    String getName();
    void report(String incidentId, String json, Context context) throws Exception;

}
