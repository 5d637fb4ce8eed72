/*
 * Walks the sign-in hub, the friends tab host, the message screens and the Test activity, whose
 * lists and texts show the fixed data asserted here. The helpers do three jobs. One clicks a view
 * and then idles the main looper, so that posted work runs before the next check. Another checks a
 * list's row count before reading one row's text, and the last follows each started intent by
 * building the next activity from it.
 */
package com.pelmezo.ktv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class OldScreensTest {

    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }

    @Test
    public void signHubTabsListsAndButtonsLeadThroughRankingFriendsAndMessages() {
        SignTabHostActivity hub = Robolectric.buildActivity(SignTabHostActivity.class).setup().get();
        // The crony pane shows first: its header says 5 people and its list holds 5 rows.
        assertEquals("密友签到（共5人）", text(hub, R.id.sign_crony_tv));
        assertEquals("雷龙KTV", row(hub, R.id.sign_crony_lst, 0, 5, R.id.sign_store));
        // Tab 2 hides the first pane and shows the second.
        click(hub, R.id.st_tab2);
        assertEquals(View.GONE, hub.findViewById(R.id.LinearLayout01).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.LinearLayout02).getVisibility());
        assertEquals("demo_user", row(hub, R.id.sign_near_lst, 4, 5, R.id.sign_user));
        click(hub, R.id.st_tab4);
        // Selection follows the click: the clicked tab is selected and the earlier one is not.
        assertTrue(hub.findViewById(R.id.st_tab4).isSelected() && !hub.findViewById(R.id.st_tab2).isSelected());
        assertEquals("云海阁KTV", row(hub, R.id.sign_me_lst, 0, 5, R.id.sign_me_store));
        click(hub, R.id.st_tab3);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.LinearLayout03).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.LinearLayout04).getVisibility());

        click(hub, R.id.moon_ranking);
        SignRankingActivity ranking = (SignRankingActivity) next(hub, SignRankingActivity.class);
        // Ranking rows put weekly points and sign count on two lines; the list holds 7 rows.
        assertEquals("本周积分:123\n签到:343", row(ranking, R.id.rankring_lst, 6, 7, R.id.sign_user_info));
        ListView rankList = (ListView) ranking.findViewById(R.id.rankring_lst);
        // Row 2 opens that user's page.
        rankList.performItemClick(rankList.getAdapter().getView(2, null, rankList), 2, 2);
        SignUserInfoActivity user = (SignUserInfoActivity) next(ranking, SignUserInfoActivity.class);
        assertEquals("雷龙KTV7", row(user, R.id.sign_userinfo_signlst, 6, 7, R.id.sign_user_store));
        click(user, R.id.sign_userinfo_addfriend);
        RequestMessageActivity request = (RequestMessageActivity) next(user, RequestMessageActivity.class);
        // The request button only toasts, and back finishes the request screen.
        click(request, R.id.requestMessage_btn);
        assertEquals("添加密友，暂无此功能！", ShadowToast.getTextOfLatestToast());
        click(request, R.id.requestMessageBack);
        assertTrue(request.isFinishing());

        // The hub's buttons start the friends and the messages screens.
        click(hub, R.id.sign_me_friendButton);
        FriendsTabHostActivity friends = (FriendsTabHostActivity) next(hub, FriendsTabHostActivity.class);
        assertEquals("81级", row(friends, R.id.friends_myfriends_list, 0, 4, R.id.myfriends_level));
        click(friends, R.id.ft_tab3);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.FriendsLinearLayout03).getVisibility());
        assertEquals("签到1002次", row(friends, R.id.friends_requestfriends_list, 2, 5, R.id.friendsRequest_signCount));

        click(hub, R.id.sign_me_infoButton);
        MyMessageActivity messages = (MyMessageActivity) next(hub, MyMessageActivity.class);
        ListView messageList = (ListView) messages.findViewById(R.id.myMessageList);
        // Ten messages; opening row 3 gives a content title ending in 3.
        assertEquals(10, messageList.getAdapter().getCount());
        messageList.performItemClick(messageList.getAdapter().getView(3, null, messageList), 3, 3);
        MyMessageContentActivity content = (MyMessageContentActivity) next(messages, MyMessageContentActivity.class);
        assertEquals("消息-sampleuser3", text(content, R.id.MMCTitle));
        assertTrue(text(content, R.id.MMCContent_tv).endsWith("--这里显示的是全部内容。"));
        click(content, R.id.MMCBack);
        assertTrue(content.isFinishing());
    }

    @Test
    public void signAndFriendsScreensOpenedAgainFillTheirListsThemselves() {
        // Each screen is created and destroyed once, so the second instances below must bind their
        // lists with nothing left over from the first.
        Robolectric.buildActivity(SignTabHostActivity.class).setup().destroy();
        Robolectric.buildActivity(FriendsTabHostActivity.class).setup().destroy();
        SignTabHostActivity hub = Robolectric.buildActivity(SignTabHostActivity.class).setup().get();
        click(hub, R.id.st_tab2);
        click(hub, R.id.st_tab4);
        FriendsTabHostActivity friends = Robolectric.buildActivity(FriendsTabHostActivity.class).setup().get();
        click(friends, R.id.ft_tab3);
        for (int id : new int[] {R.id.sign_crony_lst, R.id.sign_near_lst, R.id.sign_me_lst}) {
            ListView list = (ListView) hub.findViewById(id);
            // Each row view must carry the live activity as its context, not the destroyed first
            // instance.
            assertSame(hub, list.getAdapter().getView(0, null, list).getContext());
        }
        for (int id : new int[] {R.id.friends_myfriends_list, R.id.friends_requestfriends_list}) {
            ListView list = (ListView) friends.findViewById(id);
            assertSame(friends, list.getAdapter().getView(0, null, list).getContext());
        }
    }

    @Test
    public void testGroupShowsItsLayoutText() {
        com.pelmezo.ktv.activity.Test test = Robolectric.buildActivity(com.pelmezo.ktv.activity.Test.class).setup().get();
        // The layout's root is the first child of the content frame, and its first child holds the
        // text.
        View root = ((android.view.ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("测试", ((TextView) ((android.view.ViewGroup) root).getChildAt(0)).getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so that posted UI work and started intents have settled before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the list's row count and returns the text of one view of one row. */
    private static String row(Activity activity, int listId, int position, int count, int viewId) {
        ListView list = (ListView) activity.findViewById(listId);
        // The count is asserted before a row is read, so a short list fails on the count rather
        // than on a missing row.
        assertEquals(count, list.getAdapter().getCount());
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Asserts the screen started is of the given class, and starts it as Android would. */
    private static Activity next(Activity from, Class<? extends Activity> type) {
        // If nothing was started, the intent is null and the next line throws a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent gives the new screen the extras its caller put on it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
