/*
 * Drives the custom-command list through its buttons and dialogs and checks both the cards shown
 * and the JSON array stored in SharedPreferences under CommandFragment's keys. Each stored entry
 * is expected to carry a name, content and id. Ids survive a restart, are written back for older
 * entries that lack one, and let save and delete act on one entry even when two share a name. The
 * add and card helpers are reused by the Shizuku tests.
 */
package velsaro.ws6.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * Relies on the add dialog's two EditTexts coming in name-then-content order, as the shared
     * form lays them out, and idles the main looper so the listener's effects are visible before
     * returning.
     */
    static void addCommand(AppCompatActivity activity, String name, String command) {
        activity.findViewById(R.id.add_command_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = TestSupport.find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(name);
        fields.get(1).setText(command);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LinearLayout cards(AppCompatActivity activity) {
        return activity.findViewById(R.id.custom_commands_container);
    }

    /** The clickable content area of the i-th card. */
    static View card(AppCompatActivity activity, int i) {
        // 卡片 > 主布局 > 内容区
        return TestSupport.find(cards(activity).getChildAt(i), LinearLayout.class, new ArrayList<>()).get(1);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(CommandFragment.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static JsonArray stored() {
        // An absent key reads as an empty array, so a fresh install parses to size 0.
        return JsonParser.parseString(prefs().getString(CommandFragment.COMMANDS_KEY, "[]")).getAsJsonArray();
    }

    @Test
    public void addedCommandsAreStoredAndShownAgainWithTheirIds() throws Exception {
        AppCompatActivity activity = TestSupport.hostMain();
        addCommand(activity, "列表", "ls");
        addCommand(activity, "日期", "date");
        assertEquals(2, cards(activity).getChildCount());
        JsonArray saved = stored();
        assertEquals("列表", saved.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("date", saved.get(1).getAsJsonObject().get("content").getAsString());

        // Hosting the layout again rebuilds the list from storage; the final equality expects
        // loading to leave entries that already have ids unchanged.
        AppCompatActivity again = TestSupport.hostMain();
        assertEquals(2, cards(again).getChildCount());
        assertEquals(saved.get(1).getAsJsonObject().get("id").getAsString(),
                card(again, 1).getTag(R.id.command_id_tag));
        assertEquals(saved, stored());
    }

    @Test
    public void storedCommandWithoutIdGetsOneWrittenBack() throws Exception {
        // commit completes the write before the fragment is hosted and reads it.
        prefs().edit().putString(CommandFragment.COMMANDS_KEY, "[{\"name\":\"旧\",\"content\":\"ls\"}]").commit();
        AppCompatActivity activity = TestSupport.hostMain();
        String id = (String) card(activity, 0).getTag(R.id.command_id_tag);
        assertNotNull(id);
        assertEquals(id, stored().get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void detailSavesAndDeletesOnlyThatCommand() throws Exception {
        AppCompatActivity activity = TestSupport.hostMain();
        // Two commands with the same name check that save and delete affect only the opened entry,
        // even though the names match.
        addCommand(activity, "同名", "ls");
        addCommand(activity, "同名", "date");
        String firstId = stored().get(0).getAsJsonObject().get("id").getAsString();

        openDetail(activity, 1);
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = TestSupport.find(detail.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        assertEquals("date", fields.get(1).getText().toString());
        fields.get(0).setText("新名");
        fields.get(1).setText("uptime");
        // The neutral button is the save action; the first entry must keep ls while the second
        // takes both edits, and the card text must no longer show date.
        detail.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JsonArray saved = stored();
        assertEquals("ls", saved.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("新名", saved.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("uptime", saved.get(1).getAsJsonObject().get("content").getAsString());
        String shown = TestSupport.textOf(cards(activity));
        assertFalse(shown.contains("date"));
        assertTrue(shown.contains("指令名：新名") && shown.contains("指令内容：uptime"));

        openDetail(activity, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored().size());
        assertEquals(firstId, stored().get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(1, cards(activity).getChildCount());
    }

    private static void openDetail(AppCompatActivity activity, int i) {
        // The first MaterialButton in a card is the one these tests use to open the detail dialog.
        TestSupport.find(cards(activity).getChildAt(i), MaterialButton.class, new ArrayList<>()).get(0).performClick();
    }
}
