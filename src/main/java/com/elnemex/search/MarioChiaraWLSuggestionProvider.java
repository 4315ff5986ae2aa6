/*
 * Stores recent search queries as suggestions under a fixed provider authority, in the platform's
 * queries-only database mode.
 */
package com.elnemex.search;

import android.content.SearchRecentSuggestionsProvider;

public class MarioChiaraWLSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.elnemex.search.PineventSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MarioChiaraWLSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
