package com.belrito.rest;

import java.util.Map;

/**
 * Receives the result of a request sent with {@link Manager#sendRequest}. It is called once per
 * request, on a thread of the manager, not on the thread that sent the request.
 */
public interface IResultCallback {

    /**
     * @param errorCode
     *            0 on success (2xx answer), 3 when the server answered 401, 4 for any other
     *            error answer, 1 when no answer was received and 2 on timeout.
     * @param data
     *            the response body: raw data, parsed JSON (property map) or no value.
     * @param reserved
     *            the HTTP status code, 0 when no answer was received.
     * @param headers
     *            the response headers, names in lower case.
     */
    void onRequestFinished(int errorCode, Variant data, int reserved, Map<String, String> headers);
}
