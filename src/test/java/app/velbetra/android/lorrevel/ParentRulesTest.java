package app.velbetra.android.lorrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import app.lorrevel.ui2.GateSettings;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.TimeWindow;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The parent rules screen (ParentRulesActivity): daily and weekly rules, saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class ParentRulesTest {
    @Before
    public void freshProcess() {
        ParentScreens.freshProcess();
    }

    /** Picks "自定义" for the limit whose field the label is for, and types the minutes. */
    private static void customLimit(View root, String label, String minutes) {
        EditText field = ParentScreens.labelled(root, label);
        View frame = (View) field.getParent().getParent();
        ViewGroup column = (ViewGroup) frame.getParent();
        RadioGroup group = (RadioGroup) column.getChildAt(column.indexOfChild(frame) - 1);
        group.check(group.getChildAt(1).getId());
        field.setText(minutes);
    }

    private static void pickTime(View windowsDialog, String button, int hour, int minute) {
        ParentScreens.click(windowsDialog, button);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void save(ParentRulesActivity rules) {
        ParentScreens.click(rules.footer, "保存并启用");
    }

    private static TextView footerError(ParentRulesActivity rules) {
        return (TextView) ((ViewGroup) rules.footer.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void dailyRulesSaveReopenAndDriveTheMonitor() throws Exception {
        ParentRulesActivity rules = ParentScreens.open(ParentRulesActivity.class);
        View daily = rules.daily;
        // Play windows: custom, edited in the windows dialog; an end before the start is refused.
        RadioGroup windows = (RadioGroup) ParentScreens.find(daily, "不限").getParent();
        windows.check(windows.getChildAt(1).getId());
        ShadowLooper.idleMainLooper();
        ParentScreens.click(daily, "08:00–20:00");
        AlertDialog windowsDialog = ShadowAlertDialog.getLatestAlertDialog();
        View dialogRoot = windowsDialog.getWindow().getDecorView();
        pickTime(dialogRoot, "结束 20:00", 7, 0);
        windowsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(windowsDialog.isShowing());
        assertNotNull(ParentScreens.find(dialogRoot, "结束时间必须晚于开始时间，跨午夜请分到两天设置"));
        pickTime(dialogRoot, "结束 07:00", 11, 30);
        windowsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(windowsDialog.isShowing());

        // A daily limit past 1440 minutes is refused with its own message.
        customLimit(daily, "每日总可玩时长", "1500");
        save(rules);
        assertEquals("「每日总可玩时长」最多 1440 分钟", footerError(rules).getText().toString());

        customLimit(daily, "每日总可玩时长", "90");
        ((EditText) ParentScreens.labelled(daily, "每轮出题数量")).setText("3");
        ((EditText) ParentScreens.labelled(daily, "每题允许重试次数")).setText("2");
        ((Spinner) ParentScreens.labelled(daily, "超出次数后惩罚")).setSelection(1);
        ((EditText) ParentScreens.labelled(daily, "禁玩时长")).setText("10");
        ((EditText) ParentScreens.labelled(daily, "每连续答对")).setText("2");
        ((Spinner) ParentScreens.labelled(daily, "奖励方式")).setSelection(2);
        ((EditText) ParentScreens.labelled(daily, "奖励时长")).setText("5");
        save(rules);
        assertTrue(ParentScreens.until(rules::isFinishing));

        // The monitor reads the rules of today through currentSettings and the manual windows.
        LorreVel session = LorreVel.getInstance(rules);
        GateSettings now = session.currentSettings();
        assertEquals("manual", session.getQuickModeOrManual());
        assertEquals(90, now.dailyLimit);
        assertEquals(3, now.roundSize);
        assertEquals(2, now.allowedMistakes);
        assertEquals("fixed", now.penaltyMode);
        assertEquals(10, now.penaltyMinutes);
        assertEquals("extend", now.rewardMode);
        assertEquals(2, now.rewardStreak);
        assertEquals(5, now.rewardMinutes);
        assertEquals(Collections.singletonList(new TimeWindow(480, 690)), session.windowRules(LocalDate.now().getDayOfWeek()).windows);

        ParentRulesActivity again = ParentScreens.open(ParentRulesActivity.class);
        assertEquals("90", ((EditText) ParentScreens.labelled(again.daily, "每日总可玩时长")).getText().toString());
        assertEquals("3", ((EditText) ParentScreens.labelled(again.daily, "每轮出题数量")).getText().toString());
        assertEquals(1, ((Spinner) ParentScreens.labelled(again.daily, "超出次数后惩罚")).getSelectedItemPosition());
        assertTrue(ParentScreens.find(again.daily, "08:00–11:30") != null);
    }

    @Test
    public void weekdayRulesOverrideTheDailyOnesForThatDay() throws Exception {
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        ParentRulesActivity rules = ParentScreens.open(ParentRulesActivity.class);
        GateSettings everyDay = LorreVel.getInstance(rules).windowRules(null).settings;
        ParentScreens.click(ParentScreens.window(rules), "按周设置");
        ParentScreens.click(rules.weekly, ParentRulesActivity.dayName(today));
        customLimit(rules.weekly, "每日总可玩时长", "45");
        ((EditText) ParentScreens.labelled(rules.weekly, "每轮出题数量")).setText(String.valueOf(everyDay.roundSize + 1));
        save(rules);
        assertTrue(ParentScreens.until(rules::isFinishing));

        LorreVel session = LorreVel.getInstance(rules);
        assertEquals(45, session.currentSettings().dailyLimit);
        assertEquals(everyDay.roundSize + 1, session.currentSettings().roundSize);
        assertEquals(everyDay, session.windowRules(null).settings);
        ParentRulesActivity again = ParentScreens.open(ParentRulesActivity.class);
        ParentScreens.click(ParentScreens.window(again), "按周设置");
        ParentScreens.click(again.weekly, ParentRulesActivity.dayName(today));
        assertEquals("45", ((EditText) ParentScreens.labelled(again.weekly, "每日总可玩时长")).getText().toString());
    }
}
