/*
 * Robolectric tests of the conversations list. The long test logs in a fresh guest and follows the
 * list from its empty state through conversations created on the server and agent replies. It then
 * covers pull-to-refresh, opening a row and the filtered list MainActivity builds. The short test
 * sorts parsed conversations with ConversationsDateComparator. Helpers read the shown fragment, a
 * row's logo and a text of the top row, and log a guest in against the stub server.
 */
package lk.letsta.whitelabel.core.fragments;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.comparators.ConversationsDateComparator;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.support.Credential;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {

    @Test
    public void listSyncsShowsUnreadRowsRefreshesAndOpensTheConversation() throws Exception {
        // An address built from nanoTime gives a new guest on each run, so the account starts with
        // no conversations.
        guestLogIn("list" + System.nanoTime() + "@example.com");
        MainActivity main = AppRun.startMain().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        AppRun.tap(drawer, 1);
        // a new client has no conversations: the empty view leads to the profile
        final View empty = shown(main).getView().findViewById(R.id.empty_conversations);
        // The list loads asynchronously, so the empty view is awaited rather than checked at once.
        AppRun.waitUntil("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        empty.performClick();
        assertTrue(shown(main) instanceof OrganizationProfileFragment);

        // Created after the list first showed, so tapping the drawer row again reloads it from the
        // server.
        long id = AppRun.newConversation("My card payment");
        StubServer.agentReply(id, "We sent you a new card");
        AppRun.tap(drawer, 1);
        final ListView list = (ListView) shown(main).getView().findViewById(R.id.listview);
        AppRun.waitUntil("the conversation", () -> list.getCount() == 1);
        assertEquals("My card payment", text(list, R.id.conversationLastMessageOwner));
        assertEquals("We sent you a new card", text(list, R.id.lastMessageText));
        // One unread reply. After the second reply below it reads 2.
        assertEquals("1", text(list, R.id.messageCountText));
        assertFalse(text(list, R.id.conversationLastMessageTime).isEmpty());

        // two more conversations of the one organization, then a reply in the first
        AppRun.newConversation("My new address");
        AppRun.newConversation("A second card");
        StubServer.agentReply(id, "It arrives on Monday");
        SwipyRefreshLayout refresh = (SwipyRefreshLayout) shown(main).getView().findViewById(R.id.refreshLayout);
        // The private mListener field is read by reflection so a refresh can be fired directly,
        // with a chosen direction, without a swipe gesture.
        SwipyRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM); // only a pull from the top reloads
        assertFalse(refresh.isRefreshing());
        pull.onRefresh(SwipyRefreshLayoutDirection.TOP);
        // text() reads row 0, so the conversation with the new reply must sort to the top.
        AppRun.waitUntil("the second reply", () -> text(list, R.id.lastMessageText).equals("It arrives on Monday"));
        assertEquals("2", text(list, R.id.messageCountText));
        // getChildAt needs laid-out rows, so the wait also requires three children before logo()
        // reads them.
        AppRun.waitUntil("the organization's logo on every row", () -> list.getChildCount() == 3
                && logo(list, 0) && logo(list, 1) && logo(list, 2));

        AppRun.tap(list, 0);
        Application app = RuntimeEnvironment.getApplication();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        // The first row is the conversation that received the latest reply, so its id must be the
        // one passed on.
        assertEquals(id, open.getLongExtra("conversation_id", 0));
        // the filtered list MainActivity sets (several conversations of one inquiry)
        AppRun.tap(drawer, 0);
        // Tapping the profile row first moves away from the list, so the filtered fragment
        // replaces a different one. The three conversations created above are expected in it.
        main.loadFilteredConversationsFragment(1, 10, 2);
        final ListView filtered = (ListView) shown(main).getView().findViewById(R.id.listview);
        AppRun.waitUntil("the filtered list", () -> filtered.getCount() == 3);
        // an open conversation is stored now: the next start shows the conversations first
        assertTrue(shown(AppRun.startMain().get()) instanceof ConversationsFragment);
    }

    /** Rows with and without a reply are ordered newest first by the reply, or else the creation, time. */
    @Test
    public void rowsWithAndWithoutAReplySortByTheirLatestTime() {
        // Worked order: A's reply is the latest time of all three. B has no reply, so its creation
        // time is used, and that is earlier than C's reply. Newest first gives A, C, B. Sorting by
        // creation alone would have put A last.
        List<Conversation> rows = new ArrayList<>();
        rows.add(new Gson().fromJson("{issue: 'A', created_at: '2017-03-01T10:00:00.000+0000', last_message: {replied_on: '2017-03-09T10:00:00.000+0000'}}", Conversation.class));
        rows.add(new Gson().fromJson("{issue: 'B', created_at: '2017-03-02T10:00:00.000+0000'}", Conversation.class));
        rows.add(new Gson().fromJson("{issue: 'C', created_at: '2017-03-03T10:00:00.000+0000', last_message: {replied_on: '2017-03-04T10:00:00.000+0000'}}", Conversation.class));
        Collections.sort(rows, new ConversationsDateComparator());
        assertEquals("ACB", rows.get(0).issue + rows.get(1).issue + rows.get(2).issue);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.placeholder_fragment);
    }

    private static boolean logo(ListView list, int row) {
        // True once the row's image view holds any drawable. Which image it is is not checked.
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imgConversationType)).getDrawable() != null;
    }

    private static String text(ListView list, int id) {
        // Always reads row 0 through the adapter with a fresh view, so it describes the top
        // conversation regardless of scrolling.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    private static void guestLogIn(String email) throws Exception {
        AppRun.startServer();
        // AppRun.answer waits for the callback's result. Building a Credential from that login
        // answer is what signs the guest in; the object itself is not kept.
        new Credential(AppRun.answer("the guest login", callback -> APIBackend.doGuestLogin(email, "List Guest", callback)));
    }
}
