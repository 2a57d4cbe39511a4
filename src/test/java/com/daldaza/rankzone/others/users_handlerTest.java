/*
 * One Robolectric test of a search_users row. It searches for b, lays the screen out and records
 * TestData's listener count. It then rebinds the list and clicks Follow on the first row, and
 * expects ann's following entry for bob plus an unchanged listener count.
 */
package com.daldaza.rankzone.others;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.daldaza.rankzone.R;
import com.daldaza.rankzone.TestData;
import com.daldaza.rankzone.activities.search_users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A user row in search_users: binding it again and following from it leave no listener behind. */
@RunWith(RobolectricTestRunner.class)
public class users_handlerTest {

    @Test
    public void reboundRowAndFollowClickAddNoListener() {
        String bob = TestData.signedUpUser("bob", "Bob");
        String me = TestData.signedUpUser("ann", "Ann");
        search_users activity = Robolectric.buildActivity(search_users.class).setup().get();
        ((EditText) activity.findViewById(R.id.Search_Users_Search_Box)).setText("b");
        View content = activity.findViewById(android.R.id.content);
        TestData.layOut(content, 480, 2000);
        RecyclerView list = activity.findViewById(R.id.Search_Users_RV);
        int listeners = TestData.listeners();

        // Rebinding every row and laying out again repeats the binding the test checks for extra
        // listeners.
        list.getAdapter().notifyDataSetChanged();
        TestData.layOut(content, 480, 2000);
        list.getChildAt(0).findViewById(R.id.UsersFollow).performClick();
        TestData.idle();

        assertEquals("bob", TestData.read("following/" + me + "/" + bob + "/u"));
        assertEquals(listeners, TestData.listeners());
    }
}
