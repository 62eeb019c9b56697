/*
 * Checks LPEndlessAdapter paging over a plain ArrayAdapter. cacheInBackground fills a shared page
 * buffer and reports whether more pages follow, and appendCachedData moves that buffer into the
 * rows; restartAppending then starts the cycle again.
 */
package ru.beltabex.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.beltabex.AppTestBase;
import ru.taboo.app.R;

/**
 * The endless lists (meetings, contacts, likes): the pending row at the end of a shown list loads
 * the next page, until a load says no more pages follow.
 */
public class EndlessAdapterTest extends AppTestBase {

    @Test
    public void pagesAreAppendedUntilNoMoreFollow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final List<String> page = new ArrayList<>();
        final AtomicInteger loads = new AtomicInteger();
        final LPEndlessAdapter endless = new LPEndlessAdapter(activity, rows, R.layout.list_loading) {
            @Override
            protected boolean cacheInBackground() {
                // Each load adds two rows named after its number. For n = 3 it adds "row 3.1" and
                // "row 3.2" and returns false.
                int n = loads.incrementAndGet();
                page.add("row " + n + ".1");
                page.add("row " + n + ".2");
                return n < 3;
            }

            @Override
            protected void appendCachedData() {
                // page is shared by both overrides, and clearing it keeps a page from being
                // appended twice.
                rows.addAll(page);
                page.clear();
            }
        };
        ListView list = new ListView(activity);
        list.setAdapter(endless);
        activity.setContentView(list);

        // keepOnAppending becomes false once a load has returned false.
        waitFor("the last page", () -> !endless.keepOnAppending.get());
        // 6 is three loads of two rows each.
        waitFor("the list without its pending row", () -> list.getCount() == 6);
        assertEquals(3, loads.get());
        assertEquals("row 3.2", list.getItemAtPosition(5));

        // a reload (pull to refresh) appends again
        endless.restartAppending();
        // The fourth load returns false (4 < 3 fails), so it adds rows 4.1 and 4.2, the count
        // reaches 8 and appending stops again.
        waitFor("one more page", () -> loads.get() == 4 && list.getCount() == 8);
    }
}
