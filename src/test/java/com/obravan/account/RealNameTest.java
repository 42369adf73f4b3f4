/*
 * Drives the real-name check end to end through the activity started by the base class: tests open
 * the dialog through the manager, fill it in and submit it, then read the JSON the game gets in
 * checkRealNameAuthCallback. Submitting and querying both answer later, so each helper counts the
 * callbacks before acting, waits for that count to grow and parses the newest one. The codes
 * checked are 2 for an adult, 1 for a minor, -3 for an unchecked id, 0 for an unknown or skipped
 * member and -2 when the server cannot be reached.
 */
package com.obravan.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obravan.GameTestBase;
import com.obravan.app.GameApplication;
import com.obravan.net.Hosts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RealNameTest extends GameTestBase {

    /**
     * The tests expect ADULT_ID to come back with code 2 and an age of at least 18, MINOR_ID with
     * 1 and UNCHECKED_ID with -3.
     */
    private static final String ADULT_ID = "110101199003071233";
    private static final String MINOR_ID = "11010120150610456X";
    private static final String UNCHECKED_ID = "110101199003071234";

    private RealNameManager manager() {
        return GameApplication.getInstance().getRealNameManager();
    }

    /**
     * Walks the view tree depth first and adds every view of the type to found in tree order, so
     * index 0 is the first such view in the layout.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * startRealNameAuth is expected to return 1 at once, while the dialog only appears later,
     * hence the wait on the latest dialog.
     */
    private RealNameDialog openDialog(int mid, boolean canIgnore) {
        assertEquals(1, manager().startRealNameAuth(mid, canIgnore));
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        return (RealNameDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Button> buttons(RealNameDialog dialog) {
        return views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>());
    }

    /** Fills in the dialog, submits it and returns what the game is handed. */
    private JSONObject submit(int mid, String name, String idNum) throws Exception {
        RealNameDialog dialog = openDialog(mid, false);
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(name);
        fields.get(1).setText(idNum);
        // Counting the callbacks before the click lets the wait below spot this submit's answer
        // even when earlier answers are already in the log.
        int before = gameCalls("checkRealNameAuthCallback").size();
        buttons(dialog).get(0).performClick();
        // A filled-in submit is expected to close the dialog before any answer arrives.
        assertFalse(dialog.isShowing());
        await(() -> gameCalls("checkRealNameAuthCallback").size() > before);
        return lastAnswer();
    }

    private JSONObject lastAnswer() throws Exception {
        return jsonArg(awaitGameCall("checkRealNameAuthCallback"));
    }

    private JSONObject query(int mid) throws Exception {
        int before = gameCalls("checkRealNameAuthCallback").size();
        // -2 is the immediate return of a query; its real answer comes later through the callback.
        assertEquals(-2, manager().checkRealNameBindingStatus(mid));
        await(() -> gameCalls("checkRealNameAuthCallback").size() > before);
        return lastAnswer();
    }

    @Test
    public void adultSubmitsThroughTheDialogAndTheQueryKnowsIt() throws Exception {
        startGame();
        JSONObject auth = submit(501, "张三", ADULT_ID);
        assertEquals(2, auth.getInt("code"));
        assertTrue(auth.getInt("age") >= 18);
        assertNotNull(auth.getString("pi"));

        // A later query for the same member must repeat the code, age and pi that the submit
        // returned.
        JSONObject query = query(501);
        assertEquals(2, query.getInt("code"));
        assertEquals(auth.getInt("age"), query.getInt("age"));
        assertEquals(auth.getString("pi"), query.getString("pi"));
    }

    @Test
    public void minorPendingUnknownAndUnreachable() throws Exception {
        startGame();
        assertEquals(1, submit(502, "李四", MINOR_ID).getInt("code"));
        assertEquals(1, query(502).getInt("code"));

        assertEquals(-3, submit(503, "王五", UNCHECKED_ID).getInt("code"));
        assertEquals(-3, query(503).getInt("code"));
        // An unchecked id also shows a toast besides returning code -3.
        assertEquals("实名认证中", ShadowToast.getTextOfLatestToast());

        // A member that never submitted gets only code 0.
        assertEquals("{\"code\":0}", query(504).toString());

        // Port 1 on the loopback address refuses connections, so both a query and a submit then
        // report -2.
        Hosts.API_SERVER = "127.0.0.1:1";
        assertEquals("{\"code\":-2}", query(502).toString());
        assertEquals(-2, submit(502, "李四", MINOR_ID).getInt("code"));
    }

    @Test
    public void invalidMemberIdIsRefusedWithoutCallback() {
        startGame();
        // Member id 0 is refused with -3 at once.
        assertEquals(-3, manager().checkRealNameBindingStatus(0));
        // The always-true condition runs the main looper once, so a callback posted by mistake
        // would show up before the check.
        await(() -> true);
        assertTrue(gameCalls("checkRealNameAuthCallback").isEmpty());
    }

    @Test
    public void emptyFieldIsRefusedAndSkipReportsZero() throws Exception {
        startGame();
        // With canIgnore true the dialog gets a second button after the submit button.
        RealNameDialog dialog = openDialog(505, true);
        List<TextView> labels = views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>());
        assertTrue(labels.stream().anyMatch(v -> "姓名".contentEquals(v.getText())));
        assertEquals("提交", buttons(dialog).get(0).getText().toString());

        // Submitting with both fields empty shows a toast and leaves the dialog open.
        buttons(dialog).get(0).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请输入姓名和身份证号", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        assertEquals("跳过", buttons(dialog).get(1).getText().toString());
        // The second button closes the dialog and hands the game code 0.
        buttons(dialog).get(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("{\"code\":0}", lastAnswer().toString());

        // With canIgnore false the dialog has only the submit button.
        assertEquals(1, buttons(openDialog(506, false)).size());
    }
}
