/*
 * Robolectric tests that drive the account screens from the home screen's user-center button
 * against the shared MARKET server. They check both the UI and the requests the server recorded.
 * Each test calls openHub first, which sets the hub controller that itemClick, open, rows,
 * assertStarted and logIn all use; loggedOut resets preferences and session before every test.
 * Screens are opened by clicking a hub row and building the activity it started, and idle() or
 * waitFor lets queued main-thread work and replies land before the assertions.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.ui.HomeActivity;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;
import com.galnovio.gfan.common.RegisterActivity;
import com.galnovio.gfan.market.ChargeLogActivity;
import com.galnovio.gfan.market.ConsumeActivity;
import com.galnovio.gfan.market.ConsumeDetailActivity;
import com.galnovio.gfan.market.PayMain;
import com.galnovio.gfan.market.PayMoneyInputActivity;
import com.galnovio.gfan.market.UserCenterActivity;
import com.galnovio.gfan.market.client.SessionManager;
import com.galnovio.gfan.market.model.CardInfo;
import com.zalmevik.gfan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import stubs.MarketServer;
import stubs.StubServers;

/** Account jobs A1-A6 from HomeActivity's account button, and the faults on their paths. */
public class AccountJobsTest extends AppTestBase {

    /**
     * A single server instance serves every test. Its users, charges, purchases and request counts
     * are read back to check what the app sent.
     */
    private static final MarketServer MARKET = StubServers.MARKET;

    /**
     * Set by openHub and null until then, so the helpers that read it need openHub to run first.
     */
    private ActivityController<UserCenterActivity> hub;

    @Before
    public void loggedOut() {
        // Clearing stored preferences and the session makes each test start logged out, with no
        // remembered login.
        PrefUtil.clear();
        SessionManager.destroy();
    }

    /** A1: the register screen posts the account; the stand-in answers success, then name or email taken; the new
     *  account logs in. */
    @Test
    public void registerNewAccount() throws Exception {
        openHub();
        RegisterActivity register = open(R.id.lv_account, 0, RegisterActivity.class);
        fill(register, R.id.et_username, "newbie", R.id.et_password, "abcdef", R.id.et_confirm_password, "abcdef",
                R.id.et_email, "newbie@example.com", R.id.et_nickname, "新手");
        // The reply is awaited through the dialog message rather than read at once after the
        // click.
        click(register, R.id.btn_register);
        assertTrue(waitFor(() -> "注册成功".equals(message())));
        List<MarketServer.User> users = MARKET.getRegisteredUsers();
        assertEquals(1, users.size());
        assertEquals("abcdef", users.get(0).password);
        assertEquals("newbie@example.com", users.get(0).email);

        // Only the username changes, so this attempt differs from the first account just by using
        // an existing name. The next attempt keeps a fresh name but uses a taken email.
        fill(register, R.id.et_username, "tester");
        click(register, R.id.btn_register);
        assertTrue(waitFor(() -> "用户名已存在".equals(message())));
        fill(register, R.id.et_username, "other", R.id.et_email, "tester@example.com");
        click(register, R.id.btn_register);
        assertTrue(waitFor(() -> "邮箱已被注册".equals(message())));
        // Still one user: neither refused attempt added an account.
        assertEquals(1, MARKET.getRegisteredUsers().size());

        // the new account logs in (the forum's login shares the market's accounts)
        hub.resume();
        LoginActivity login = open(R.id.lv_account, 1, LoginActivity.class);
        fill(login, R.id.et_username, "newbie", R.id.et_password, "abcdef");
        click(login, R.id.btn_login);
        assertTrue(waitFor(login::isFinishing));
        // The uid stored in preferences must equal the uid the server assigned to the new account.
        assertEquals(users.get(0).uid, PrefUtil.getUID(login));
    }

    /** A2: log in from the hub (buy log synced), the lists change; log out through the confirm dialog; an unticked
     *  "remember password" is kept. */
    @Test
    public void logInAndOut() throws Exception {
        openHub();
        assertEquals("[注册, 登录]", rows(R.id.lv_account));
        // logIn signs in with the password secret and resumes the hub, which must then show the
        // logged-in rows.
        logIn();
        assertTrue(PrefUtil.isLogin(hub.get()));
        assertEquals(100, PrefUtil.getUID(hub.get()));
        // Exactly one SyncBuyLog request shows that the login triggered the buy-log sync once.
        assertEquals(1, MARKET.requestCount("SyncBuyLog"));
        assertEquals("[充值记录, 消费记录, 注销]", rows(R.id.lv_account));
        assertEquals("[手机充值卡充值]", rows(R.id.lv_charge));

        // Row 2 exists only while logged in. It asks for confirmation, and the positive button
        // performs the logout.
        itemClick(R.id.lv_account, 2);
        assertEquals("确定要注销帐号吗？", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(PrefUtil.isLogin(hub.get()));
        assertEquals("[注册, 登录]", rows(R.id.lv_account));
        assertEquals("[]", rows(R.id.lv_charge));

        // the remembered login fills the screen; logging in with the box unticked forgets it
        LoginActivity login = open(R.id.lv_account, 1, LoginActivity.class);
        assertEquals("tester", text(login, R.id.et_username));
        ((CheckBox) login.findViewById(R.id.cb_alive)).setChecked(false);
        // Logging in with cb_alive unticked is what leaves the username field empty after the next
        // logout.
        click(login, R.id.btn_login);
        assertTrue(waitFor(login::isFinishing));
        hub.resume();
        itemClick(R.id.lv_account, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the second logout, the login screen opens with an empty username field.
        assertEquals("", text(open(R.id.lv_account, 1, LoginActivity.class), R.id.et_username));
    }

    /** A3: the hub's account and charge tabs, and where each row leads in both states. */
    @Test
    public void hubTabsAndRows() throws Exception {
        openHub();
        ViewAnimator area = (ViewAnimator) hub.get().findViewById(R.id.va_center_area);
        // Child 2 of va_center_area is the account area and is shown first; the charge tab
        // switches to child 1.
        assertEquals(2, area.getDisplayedChild());
        click(hub.get(), R.id.rb_charge);
        assertEquals(1, area.getDisplayedChild());
        click(hub.get(), R.id.rb_account);
        assertEquals(2, area.getDisplayedChild());
        // The same positions lead to different screens depending on state: rows 0 and 1 start
        // register and login when logged out, and the charge log and consumption screens when
        // logged in.
        itemClick(R.id.lv_account, 0);
        assertStarted(RegisterActivity.class);
        itemClick(R.id.lv_account, 1);
        assertStarted(LoginActivity.class);

        logIn();
        itemClick(R.id.lv_account, 0);
        assertStarted(ChargeLogActivity.class);
        itemClick(R.id.lv_account, 1);
        assertStarted(ConsumeActivity.class);
        itemClick(R.id.lv_charge, 0);
        assertStarted(PayMain.class);
    }

    /** A4: the logged-in user's balance and consumption summary, then a period's purchase log. */
    @Test
    public void balanceAndConsumption() throws Exception {
        // User 100 starts with 100 credit and buys product 1003 before the app opens. The screen
        // must then show 80 left, one purchase and 20 spent, since 100 − 20 = 80.
        MARKET.setCredit("tester", 100);
        // the buy of a paid app (M9) made beforehand, through the app's own client
        SessionManager.purchase(100, 1003, "secret");
        assertTrue(waitFor(() -> MARKET.getPurchases(100).size() == 1));
        openHub();
        logIn();
        ConsumeActivity consume = open(R.id.lv_account, 1, ConsumeActivity.class);
        // Waits until the loaded view, child 1, is displayed before reading the fields.
        assertTrue(waitFor(() -> shown(consume, 1)));
        assertEquals("tester", text(consume, R.id.tv_welcome));
        assertEquals("80", text(consume, R.id.tv_credit));
        assertEquals("1", text(consume, R.id.tv_dayConsumeNum));
        assertEquals("20", text(consume, R.id.tv_allConsumeMoney));

        // layout_week opens ConsumeDetailActivity, whose list must hold just the one purchase with
        // its name, category and price.
        click(consume, R.id.layout_week);
        ConsumeDetailActivity detail = next(consume, ConsumeDetailActivity.class);
        assertTrue(waitFor(() -> shown(detail, 1)));
        ListView list = (ListView) detail.findViewById(R.id.lv_product);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("系统清理大师", text(row, R.id.tv_name));
        assertEquals("软件->系统工具", text(row, R.id.tv_type));
        assertEquals("20兑换券", text(row, R.id.tv_credit));
    }

    /** A5: top up with a card: card list synced (then 204 reloads it), chooser, amounts, checks, confirm, charge,
     *  and the status poll (a failed poll is asked again) ending failed. */
    @Test
    public void topUpWithCard() throws Exception {
        openHub();
        logIn();
        PayMain pay = openPayMain();
        // The first PayMain open synced the card list and stored card version 3.
        assertEquals(3, PrefUtil.getCardVersion(pay));
        hub.resume();
        // A second open after resuming the hub asks the server for the card config again, bringing
        // the count to 2.
        pay = openPayMain();
        assertEquals(2, MARKET.requestCount("getCardConfig"));

        ListView menu = (ListView) pay.findViewById(R.id.list);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists three cards. Item 1 is chosen, and the input screen's hint must name
        // that card.
        assertEquals(3, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        PayMoneyInputActivity input = next(pay, PayMoneyInputActivity.class);
        assertEquals("请选择联通充值卡的面额：", text(input, R.id.tv_hint));
        // Amount buttons are found by plain numeric view ids: id 3 is the 100元 button and id 2 the
        // 50元 button used below.
        assertEquals("100元", ((TextView) input.findViewById(3)).getText().toString());

        // Checks run in order: amount, then card number, then password. Each OK press shows the
        // first unmet check.
        click(input, R.id.btn_ok);
        assertEquals("请选择充值面额", message());
        click(input, 2);
        click(input, R.id.btn_ok);
        assertEquals("卡号不能为空", message());
        fill(input, R.id.et_card, "123456789012345");
        click(input, R.id.btn_ok);
        assertEquals("密码不能为空", message());
        fill(input, R.id.et_password, "1234567890123456789");
        click(input, 3); // 100元 first, then back to 50元: the confirm tells the amount that is charged
        click(input, R.id.btn_ok);
        // Declining the first confirm leaves the input screen open so the amount can change; the
        // second confirm must quote 50元.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(input, 2);
        click(input, R.id.btn_ok);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您将使用面额为50元的联通充值卡进行充值", text(confirm.findViewById(R.id.tv_hint)));
        // The first status query fails, and the count below expects the app to ask a second time
        // before showing 充值失败.
        MARKET.failNext("queryServlet");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(waitFor(() -> "充值失败".equals(message())));
        // The recorded charge must carry user id 100, the chosen card's pay type, card credit 5000
        // and final status 700.
        MarketServer.Charge charge = MARKET.getCharges().get(0);
        assertEquals("100", charge.userId);
        assertEquals("unicom", charge.payType);
        assertEquals(5000, charge.cardCredit);
        assertEquals(700, charge.status);
        assertEquals(2, MARKET.requestCount("queryServlet"));
    }

    /** A6: the top-up history lists the user's charges, newest first, with their status texts. */
    @Test
    public void chargeHistory() throws Exception {
        // Three charges are posted through the client before any screen opens: a normal one, one
        // with a 4-digit card account, and one after the account's credit is set to 0.
        charge("12345678901234567", "123456789012345678");
        charge("1234", "123456789012345678");
        MARKET.setCredit("tester", 0);
        charge("12345678901234567", "123456789012345678");
        openHub();
        logIn();
        ChargeLogActivity log = open(R.id.lv_account, 0, ChargeLogActivity.class);
        assertTrue(waitFor(() -> shown(log, 1)));
        ListView list = (ListView) log.findViewById(R.id.lv_chargelog);
        String[] status = { "充值成功", "卡号或密码错误", "充值失败" };
        assertEquals(3, list.getAdapter().getCount());
        // Row i must show status[i]. All three rows show the same 10元 card credit and 100兑换券.
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(status[i], text(row, R.id.tv_status));
            assertEquals("10元", text(row, R.id.tv_cardcredit));
            assertEquals("100兑换券", text(row, R.id.tv_gfancredit));
        }
    }

    /** A1 faults: each field check in its order stops the request with its own warning. */
    @Test
    public void registerChecksInOrder() throws Exception {
        openHub();
        RegisterActivity register = open(R.id.lv_account, 0, RegisterActivity.class);
        // Each step holds the message the next click must show, then id/text pairs that clear that
        // fault before the following click.
        Object[][] steps = {
                { "用户名不能为空", R.id.et_username, "newbie" },
                { "密码不能为空", R.id.et_password, "abc" },
                { "密码不能为空", R.id.et_confirm_password, "abd" },
                { "两次输入的密码不一致", R.id.et_confirm_password, "abc" },
                { "密码长度不能少于6位", R.id.et_password, "abcdef", R.id.et_confirm_password, "abcdef" },
                { "邮箱不能为空", R.id.et_email, "newbie-at-example" },
                { "邮箱格式不正确" },
        };
        // Trace: the empty form gives the username warning. After abc goes into password, the
        // still-empty confirm repeats the password warning. abd then abc give the mismatch, then
        // the too-short warning. The last step fills nothing, since copyOfRange(step, 1, 1) is
        // empty.
        for (Object[] step : steps) {
            click(register, R.id.btn_register);
            assertEquals(step[0], message());
            fill(register, Arrays.copyOfRange(step, 1, step.length));
        }
        // No field fault reached the server: not a single Register request was sent.
        assertEquals(0, MARKET.requestCount("Register"));
    }

    /** A5 faults: a failed card-list sync offers retry; a card number of the wrong length is refused. */
    @Test
    public void cardSyncFailureAndWrongCardLength() throws Exception {
        openHub();
        logIn();
        // Makes the next getCardConfig fail, so PayMain shows the failure hint and the retry
        // button; the retry then succeeds and shows child 1.
        MARKET.failNext("getCardConfig");
        PayMain pay = open(R.id.lv_charge, 0, PayMain.class);
        assertTrue(waitFor(() -> "同步充值卡信息失败".equals(text(pay, R.id.tv_hint))));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.btn_retry).getVisibility());
        click(pay, R.id.btn_retry);
        assertTrue(waitFor(() -> shown(pay, 1)));

        // Built directly with card id 0 in the extra, skipping the chooser.
        PayMoneyInputActivity input = Robolectric.buildActivity(PayMoneyInputActivity.class,
                new Intent(pay, PayMoneyInputActivity.class).putExtra("extra.key.pay.card.id", 0)).setup().get();
        click(input, 0);
        fill(input, R.id.et_card, "1234567890123456", R.id.et_password, "123456789012345678");
        click(input, R.id.btn_ok);
        // A 16-digit number is refused locally with the 17-digit message, so no rechargeRequest is
        // sent.
        assertEquals("移动充值卡的卡号应为17位，请检查后重新输入", message());
        assertEquals(0, MARKET.requestCount("rechargeRequest"));
    }

    // ---- helpers ----

    private void openHub() throws Exception {
        // setup() runs create, start and resume. The intent started by the user-center button is
        // then used to build the hub the same way.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.ucenter_button);
        Intent intent = shadowOf(home).getNextStartedActivity();
        hub = Robolectric.buildActivity(UserCenterActivity.class, intent).setup();
    }

    private void itemClick(int listId, int position) {
        ListView list = (ListView) hub.get().findViewById(listId);
        assertTrue(list.getAdapter().isEnabled(position));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Opens a hub row and builds the screen it starts; the hub is paused meanwhile. */
    private <T extends Activity> T open(int listId, int position, Class<T> type) throws Exception {
        itemClick(listId, position);
        // Pausing the hub mirrors the new screen covering it; callers resume it before the next
        // hub click.
        hub.pause();
        return next(hub.get(), type);
    }

    private void assertStarted(Class<?> type) {
        assertEquals(type.getName(), shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private void logIn() throws Exception {
        itemClick(R.id.lv_account, 1);
        hub.pause();
        // The hub is paused during login and resumed afterwards, so its onResume runs again, as
        // when the login screen closes.
        login(hub.get(), "secret");
        hub.resume();
    }

    private PayMain openPayMain() throws Exception {
        PayMain pay = open(R.id.lv_charge, 0, PayMain.class);
        assertTrue(waitFor(() -> shown(pay, 1)));
        return pay;
    }

    /** A charge posted through the app's client, as PayMoneyInputActivity posts it (mobile card, 10 yuan). */
    private static void charge(String account, String password) throws Exception {
        // Waits for exactly one new charge by comparing with the count taken before posting.
        int before = MARKET.getCharges().size();
        CardInfo card = new CardInfo();
        card.payType = "mobile";
        card.cardAccount = account;
        card.cardPassword = password;
        card.cardCredit = 1000;
        SessionManager.charge("100", null, Constants.APP_NAME, card);
        assertTrue(waitFor(() -> MARKET.getCharges().size() == before + 1));
    }

    private static void fill(Activity activity, Object... idsAndTexts) {
        // Arguments alternate view id and text. An odd count fails on the missing text, and an
        // empty array does nothing.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private String rows(int listId) {
        ListView list = (ListView) hub.get().findViewById(listId);
        // Formats adapter items like List.toString: two rows give [注册, 登录], and no rows give [].
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
        }
        return b.append("]").toString();
    }

    private static boolean shown(Activity activity, int child) {
        return ((ViewAnimator) activity.findViewById(R.id.va_center_area)).getDisplayedChild() == child;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is dismissed, so a stale message never
        // matches.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted clicks, dialog changes and activity
        // starts take effect before the next check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
