package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Receives the results of an asynchronous directory search.
 */
public interface SearchResultListener {

    /**
     * One page of results, while the search goes on.
     */
    void onPartialSearchResults(ArrayList<Contact> results, String query);

    /**
     * All results of the search; null when nothing could be read.
     */
    void onSearchResults(ArrayList<Contact> results, String query);

    void onSearchError(XsiException e);
}
