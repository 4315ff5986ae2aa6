package com.elnemex.search;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** E2: a search the user made comes back as a recent suggestion for the toolbar SearchView. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchSuggestionsTest {

    @Test
    public void savedQueryIsSuggestedForItsPrefix() {
        Robolectric.setupContentProvider(MarioChiaraWLSuggestionProvider.class, MarioChiaraWLSuggestionProvider.AUTHORITY);
        Context ctx = RuntimeEnvironment.getApplication();
        SearchRecentSuggestions s = new SearchRecentSuggestions(ctx, MarioChiaraWLSuggestionProvider.AUTHORITY, MarioChiaraWLSuggestionProvider.MODE);
        s.saveRecentQuery("Concerto rock", null);
        s.saveRecentQuery("Mostra", null);

        Uri uri = Uri.parse("content://" + MarioChiaraWLSuggestionProvider.AUTHORITY + "/search_suggest_query");
        Cursor c = ctx.getContentResolver().query(uri, null, " ?", new String[]{"Conc"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Concerto rock", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
        c.close();
    }
}
