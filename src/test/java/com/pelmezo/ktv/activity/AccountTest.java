/*
 * Drives the account screens end to end against the web-service replacement, which is started once
 * for the class. The tests cover login refusals and success, registration with its input checks,
 * password recovery by phone, the Sina and QQ callbacks that bind or register an account, and
 * feedback submission. Each test builds activities with Robolectric, types into views or into the
 * latest AlertDialog, and clicks through AppTestSupport so posted work runs. It then polls for the
 * resulting toast or dialog, because replies come back later. Login state is read from the
 * "user_param_info" preferences, which the tests also write to force a start. Nothing in this
 * class resets the server between tests.
 */
package com.pelmezo.ktv.activity;

import static com.pelmezo.ktv.activity.AppTestSupport.click;
import static com.pelmezo.ktv.activity.AppTestSupport.started;
import static com.pelmezo.ktv.activity.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmezo.ktv.net.XmlWebData;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** UserSetActivity, UserRegActivity, the weibo logins of UserSetOtherActivity, and FeedbackActivity. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Runs once before any test, because every login, registration and binding here is a real
     * request to that server and depends on its accounts, such as zhangsan with 123456 as userId
     * 1.
     */
    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }

    /**
     * This is the preferences file the app keeps its login state in. Tests read islogin, userId
     * and username from it, and write to it to fake a login or a logout.
     */
    private static SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_param_info", Context.MODE_PRIVATE);
    }

    /**
     * Sets the text of a field found by id under the given root. A ClassCastException follows if
     * that id names a view that is not an EditText.
     */
    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }



    /** Fills the dialog's two fields and presses its positive button; returns the dialog. */
    static AlertDialog submit(int id1, String text1, int id2, String text2) {
        // Takes whichever dialog was shown last, so the caller must have just opened the login or
        // recovery dialog. The fields are looked up under that dialog's decor view, not under the
        // activity.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        type(d.getWindow().getDecorView(), id1, text1);
        type(d.getWindow().getDecorView(), id2, text2);
        // click() idles the main looper, but the verdict may arrive later, so callers still wait
        // for the toast after submitting.
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        return d;
    }

    /**
     * Polls until the latest dialog is showing and its positive button reads the given label, then
     * returns that dialog. A dialog with no positive button, or with another label, keeps the wait
     * going until AppTestSupport.waitFor's ten-second limit fails the test.
     */
    private static AlertDialog dialogWith(final String button) throws Exception {
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // getButton can return null before the dialog is shown or when no positive button
                // was set, so both the dialog and the button are checked before the text is read.
                Button b = d == null ? null : d.getButton(AlertDialog.BUTTON_POSITIVE);
                return b != null && d.isShowing() && button.equals(b.getText().toString());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }


    @Test
    public void loginRefusalsThenLoginAndLogout() throws Exception {
        UserSetActivity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        TextView label = (TextView) set.findViewById(R.id.usernameLabel);
        assertEquals("未登录", label.getText().toString());
        assertEquals(View.VISIBLE, set.findViewById(R.id.unlogin).getVisibility());

        // Opens the login dialog. Each submit below takes the latest dialog, so a refused attempt
        // must leave a dialog there to fill again.
        click(set.findViewById(R.id.loginButton));
        // Four refusals in turn: an empty name, a wrong password, a shop-manager account and a
        // disabled account. islogin is checked only after the last one, so none of the four may
        // have set it.
        submit(R.id.username, "", R.id.password, "123456");
        waitForToast("用户名不能为空");
        submit(R.id.username, "zhangsan", R.id.password, "wrong1");
        waitForToast("用户名或密码错误");
        submit(R.id.username, "wangwu", R.id.password, "111111");
        waitForToast("商铺管理员无权限");
        submit(R.id.username, "zhaoliu", R.id.password, "222222");
        waitForToast("该用户已被禁用");
        assertFalse(user().getBoolean("islogin", false));

        // The account zhangsan/123456 logs in as userId 1, and the label switches from the
        // logged-out text to the name.
        submit(R.id.username, "zhangsan", R.id.password, "123456");
        waitForToast("登录成功");
        assertEquals("用户名：zhangsan", label.getText().toString());
        assertEquals(View.VISIBLE, set.findViewById(R.id.login).getVisibility());
        assertEquals("1", user().getString("userId", ""));
        assertTrue(user().getBoolean("islogin", false));

        // Logout is checked at once, without waiting. islogin is read with a default of true, so a
        // logout that merely removed the key would fail; it must store false.
        click(set.findViewById(R.id.logoutButton));
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertEquals("未登录", label.getText().toString());
        assertFalse(user().getBoolean("islogin", true));
    }

    @Test
    public void loginTakesEveryAccountTheServerAccepts() throws Exception {
        // Registers admin straight through the web-service API, bypassing the app's form. The
        // login below then shows that the app accepts any account the server knows.
        new XmlWebData().getString("MemberRegister", "username=admin&password=555666&phone=13800000001");
        UserSetActivity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        click(set.findViewById(R.id.loginButton));
        submit(R.id.username, "admin", R.id.password, "555666");
        waitForToast("登录成功");
        assertEquals("用户名：admin", ((TextView) set.findViewById(R.id.usernameLabel)).getText().toString());
    }

    @Test
    public void findPasswordChecksThePhone() throws Exception {
        UserSetActivity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        click(set.findViewById(R.id.loginButton));
        // The forgotten-password link sits in the login dialog and opens a second dialog titled
        // for recovery, whose phone field submit fills.
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.forgetPwd));
        assertEquals("找回密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A six-digit number fails the app's phone format check. The well-formed 13900139000
        // passes that check but is refused because it does not match zhangsan.
        submit(R.id.username, "zhangsan", R.id.phone, "138001");
        waitForToast("请输入正确的手机号");
        submit(R.id.username, "zhangsan", R.id.phone, "13900139000");
        waitForToast("该用户名没有绑定手机号或者和手机号不匹配");

        // The recovery dialog is reopened through the link on the latest dialog before the
        // matching phone is tried.
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.forgetPwd));
        submit(R.id.username, "zhangsan", R.id.phone, "13800138000");
        waitForToast("找回密码成功，请查收短信");
        // A successful recovery finishes UserSetActivity.
        assertTrue(set.isFinishing());
    }

    @Test
    public void registerChecksInputAndTakenName() throws Exception {
        UserSetActivity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        click(set.findViewById(R.id.regButton));
        // The register button only records the start request. The intent is taken from the shadow
        // and handed to a new controller to bring UserRegActivity up.
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(UserRegActivity.class.getName(), next.getComponent().getClassName());
        UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class, next).setup().get();
        View root = reg.getWindow().getDecorView();

        // Each row holds name, password, repeat, phone and the expected toast. The first four fail
        // local checks: a 2-character name under the 3–12 range, a 5-character password under 6, a
        // mismatched repeat, and a 7-digit phone. The last row is valid in form and is refused
        // because lisi already exists.
        String[][] refused = {
                {"ab", "123456", "123456", "13812345678", "用户名:字母,数字,下划线,3-12位"},
                {"xiaoming", "12345", "12345", "13812345678", "密码:6-18位"},
                {"xiaoming", "123456", "654321", "13812345678", "两次密码不一致"},
                {"xiaoming", "123456", "123456", "1381234", "请输入正确的手机号码"},
                {"lisi", "123456", "123456", "13812345678", "该用户名已存在"}};
        // All four fields are retyped every round because each row breaks only one of them.
        for (String[] r : refused) {
            type(root, R.id.username, r[0]);
            type(root, R.id.password, r[1]);
            type(root, R.id.repassword, r[2]);
            type(root, R.id.regPhone, r[3]);
            click(reg.findViewById(R.id.btn_reg));
            waitForToast(r[4]);
        }
        assertFalse(user().getBoolean("islogin", false));

        // Only the name is changed here. The last refused row left a valid password, repeat and
        // phone, so xiaoming registers with 123456.
        type(root, R.id.username, "xiaoming");
        click(reg.findViewById(R.id.btn_reg));
        waitForToast("注册成功");
        String id = user().getString("userId", "");
        // The stored id is checked only as a number above 4, not as an exact value.
        assertTrue(Integer.parseInt(id) > 4);
        // Registration starts UserSetActivity and finishes itself. A UserSetActivity built
        // afterwards must read the login that registration stored.
        assertEquals(UserSetActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());
        UserSetActivity again = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        assertEquals("用户名：xiaoming", ((TextView) again.findViewById(R.id.usernameLabel)).getText().toString());

        // Logging out and back in with the same credentials must give the same userId, which ties
        // the stored id to the registered account.
        click(again.findViewById(R.id.logoutButton));
        click(again.findViewById(R.id.loginButton));
        submit(R.id.username, "xiaoming", R.id.password, "123456");
        waitForToast("登录成功");
        assertEquals(id, user().getString("userId", ""));
    }

    @Test
    public void passwordWithASpaceAndAnAmpersandReachesTheServerWhole() throws Exception {
        UserSetActivity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        click(set.findViewById(R.id.loginButton));
        // A space and an ampersand would be cut or split in a form-encoded request unless escaped.
        // The login succeeding as userId 5 shows the password arrived intact.
        submit(R.id.username, "xiaohong", R.id.password, "my pass&1");
        waitForToast("登录成功");
        assertEquals("5", user().getString("userId", ""));
    }

    @Test
    public void sinaLoginBindsAnExistingAccountThenLogsInDirectly() throws Exception {
        UserSetActivity.auth = null; // the QQ login has not run in this process
        UserSetActivity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        // The Sina button starts a VIEW intent whose data already uses the weibo4android scheme.
        // The test reuses that URI as the callback.
        click(set.findViewById(R.id.xinlangLogin));
        Intent browser = started(set);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("weibo4android", browser.getData().getScheme());

        // the browser comes back to the callback, which the manifest routes to UserSetOtherActivity
        Intent callback = new Intent(Intent.ACTION_VIEW, browser.getData()).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity checks that the manifest routes this BROWSABLE VIEW intent to
        // UserSetOtherActivity.
        assertEquals(UserSetOtherActivity.class.getName(),
                set.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        UserSetOtherActivity other = Robolectric.buildActivity(UserSetOtherActivity.class, callback).setup().get();
        // The positive answer to the existing-account question switches the form to bind mode.
        // That mode hides the second password field and relabels the button.
        click(dialogWith("已有去唱歌账号").getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.GONE, other.findViewById(R.id.other_user_pwd2).getVisibility());
        assertEquals("绑定", ((Button) other.findViewById(R.id.other_user_btn)).getText().toString());

        View root = other.getWindow().getDecorView();
        // With a wrong password for an existing name, binding is refused with the already-exists
        // message, the same text the QQ registration below gets for a taken name.
        type(root, R.id.other_user_userName, "zhangsan");
        type(root, R.id.other_user_pwd, "wrong1");
        click(other.findViewById(R.id.other_user_btn));
        waitForToast("该用户已存在，请注册一个新用户");
        type(root, R.id.other_user_pwd, "123456");
        click(other.findViewById(R.id.other_user_btn));
        waitForToast("登录成功");
        assertEquals("1", user().getString("userId", ""));
        // After binding, the activity starts another activity with favLog set to
        // "UserSetOtherActivity".
        Intent back = started(other);
        assertEquals("UserSetOtherActivity", back.getStringExtra("favLog"));
        // no QQ access token came of the Sina callback, so none is kept
        assertFalse(other.getSharedPreferences("token_store", Context.MODE_PRIVATE).contains("oauth_token"));

        // bound now: the next Sina login asks CheckBind and offers the account
        user().edit().putBoolean("islogin", false).commit();
        UserSetActivity next = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        click(next.findViewById(R.id.xinlangLogin));
        AlertDialog offer = dialogWith("使用此账号登录");
        // The offer dialog's message names the bound account. Accepting it logs in without the
        // password form.
        assertEquals("用户名：zhangsan", shadowOf(offer).getMessage().toString());
        click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(user().getBoolean("islogin", false));
        assertEquals(View.VISIBLE, next.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void qqLoginRegistersANewAccountThenLogsInDirectly() throws Exception {
        UserSetActivity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
        click(set.findViewById(R.id.tengxunLogin));
        Intent browser = started(set);
        // The QQ button opens an http authorize page carrying a request token. The callback is
        // built by hand from that token and a verifier of 123456.
        assertTrue(browser.getDataString().startsWith("http://open.t.qq.com/cgi-bin/authorize?oauth_token="));
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("qweibo4android://UserSetOtherActivity?oauth_token="
                + browser.getData().getQueryParameter("oauth_token") + "&oauth_verifier=123456"));
        assertEquals(UserSetOtherActivity.class.getName(),
                set.getPackageManager().resolveActivity(callback, 0).activityInfo.name);

        UserSetOtherActivity other = Robolectric.buildActivity(UserSetOtherActivity.class, callback).setup().get();
        // The negative answer keeps the form in register mode, which uses the repeat-password and
        // phone fields.
        click(dialogWith("已有去唱歌账号").getButton(AlertDialog.BUTTON_NEGATIVE));
        View root = other.getWindow().getDecorView();
        type(root, R.id.other_user_userName, "lisi");
        type(root, R.id.other_user_pwd, "123456");
        type(root, R.id.other_user_pwd2, "1234567");
        type(root, R.id.regPhone, "13811112222");
        click(other.findViewById(R.id.other_user_btn));
        // The mismatch is caught locally, so the toast is read without waiting. The taken name
        // lisi is refused only after a server round trip.
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        type(root, R.id.other_user_pwd2, "123456");
        click(other.findViewById(R.id.other_user_btn));
        waitForToast("该用户已存在，请注册一个新用户");
        type(root, R.id.other_user_userName, "qqsinger");
        // The password holds & and =. The direct UserLoginForClient call below sends it escaped as
        // %26 and %3D and must return the stored userId, which shows the app registered the
        // password unaltered.
        type(root, R.id.other_user_pwd, "12&34=56");
        type(root, R.id.other_user_pwd2, "12&34=56");
        click(other.findViewById(R.id.other_user_btn));
        waitForToast("登录成功");
        assertEquals("qqsinger", user().getString("username", ""));
        assertEquals("<Result>" + user().getString("userId", "") + "</Result>",
                new XmlWebData().getString("UserLoginForClient", "username=qqsinger&password=12%2634%3D56"));
        // Waits until the activity moves on after registering. The started intent is not examined.
        started(other);

        // the same QQ account again: CheckBind finds it and logs in at once
        user().edit().clear().commit();
        UserSetOtherActivity again = Robolectric.buildActivity(UserSetOtherActivity.class, callback).setup().get();
        assertEquals(UserSetActivity.class.getName(), started(again).getComponent().getClassName());
        assertEquals("qqsinger", user().getString("username", ""));
    }

    @Test
    public void feedbackOpensFromNaviAndMenuAndNeedsLoginAndText() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        View tab = more.findViewById(R.id.feedback);
        // The tab is driven with a raw DOWN and UP touch pair rather than performClick, and that
        // pair must start FeedbackActivity.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent open = shadowOf(more).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), open.getComponent().getClassName());
        // SearchActivity is built without setup. Menu item id 0 must lead its options handler to
        // FeedbackActivity.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).get();
        search.onOptionsItemSelected(new RoboMenuItem(0));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        Button submit = (Button) feedback.findViewById(R.id.submit);
        type(feedback.getWindow().getDecorView(), R.id.content, "希望增加更多城市");
        // While nobody is logged in, submitting text asks to log in, and accepting that prompt
        // starts UserSetActivity.
        click(submit);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，是否要登录？", shadowOf(login).getMessage().toString());
        click(login.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(UserSetActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());

        // The login is faked by writing userId 1 and islogin straight into the preferences.
        user().edit().putString("userId", "1").putBoolean("islogin", true).commit();
        type(feedback.getWindow().getDecorView(), R.id.content, "");
        click(submit);
        assertEquals("请输入意见或建议", ShadowToast.getTextOfLatestToast());
        // After a refused submit the button stays disabled until delayed work re-enables it.
        // Idling the main looper for 2.5 seconds runs that work.
        assertFalse(submit.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(submit.isEnabled());
        // Markup characters are refused locally with their own toast.
        type(feedback.getWindow().getDecorView(), R.id.content, "<b>");
        click(submit);
        assertEquals("请不要输入特殊字符", ShadowToast.getTextOfLatestToast());
        // Lets the button come back before the real submission.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        type(feedback.getWindow().getDecorView(), R.id.content, "希望增加 更多城市");
        // performClick is used without idling the looper, so the disabled state is seen before the
        // reply arrives.
        submit.performClick();
        assertFalse(submit.isEnabled()); // sent off the UI thread, the button waits for the reply
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d.isShowing() && "提交成功！".equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
        assertTrue(submit.isEnabled());
        // The negative button of the success dialog leads to SearchActivity.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(SearchActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
        // Submitting the same text again must end in the failure toast.
        click(submit);
        waitForToast("提交失败，请重新提交");
    }
}
