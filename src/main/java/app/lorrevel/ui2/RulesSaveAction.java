/*
 * Turns the current state of a rules form into a new GateSettings when invoked as a Function0. The
 * spinners, switches and text fields captured by the constructor are all read in one pass, and
 * positions that mean keep or off fall back to values already in settings. The result is
 * validated, then paired with the list from itemsSource in a ManualRuleForm, which invoke returns.
 */
package app.lorrevel.ui2;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import app.velbetra.android.lorrevel.ParentRulesActivity;

import java.util.List;

/**
 * Holds the widgets themselves rather than their values, so invoke reads whatever they show at the
 * moment it is called, not at construction.
 */
public final class RulesSaveAction implements kotlin.jvm.functions.Function0 {
   public final Spinner penaltySpinner;
   /**
    * Spinner position that reuses settings.penaltyMode instead of indexing penaltyModes;
    * rewardKeepIndex plays the same role for rewardModes.
    */
   public final int penaltyKeepIndex;
   public final GateSettings settings;
   public final List penaltyModes;
   public final Spinner rewardSpinner;
   public final int rewardKeepIndex;
   public final List rewardModes;
   public final RuleValueCheck primaryNumber;
   public final RuleValueCheck secondaryNumber;
   public final EditText questionCountInput;
   public final androidx.appcompat.widget.SwitchCompat optionSwitch;
   /**
    * Indexed directly by the unlock spinner's position, so the spinner's item order has to match
    * the order of these entries.
    */
   public final kotlin.enums.EnumEntries unlockModes;
   public final Spinner unlockModeSpinner;
   public final androidx.appcompat.widget.SwitchCompat deferralSwitch;
   public final EditText deferralCountInput;
   public final EditText retryCountInput;
   public final EditText penaltyMinutesInput;
   public final EditText deductMinutesInput;
   public final EditText streakInput;
   public final EditText rewardMinutesInput;
   public final DeferredActionTask itemsSource;

   public RulesSaveAction(Spinner penaltySpinner, int penaltyKeepIndex, GateSettings settings, List penaltyModes, Spinner rewardSpinner, int rewardKeepIndex, List rewardModes, RuleValueCheck primaryNumber, RuleValueCheck secondaryNumber, ParentRulesActivity activity, EditText questionCountInput, androidx.appcompat.widget.SwitchCompat optionSwitch, kotlin.enums.EnumEntries unlockModes, Spinner unlockModeSpinner, androidx.appcompat.widget.SwitchCompat deferralSwitch, EditText deferralCountInput, EditText retryCountInput, EditText penaltyMinutesInput, EditText deductMinutesInput, EditText streakInput, EditText rewardMinutesInput, DeferredActionTask itemsSource) {
      this.penaltySpinner = penaltySpinner;
      this.penaltyKeepIndex = penaltyKeepIndex;
      this.settings = settings;
      this.penaltyModes = penaltyModes;
      this.rewardSpinner = rewardSpinner;
      this.rewardKeepIndex = rewardKeepIndex;
      this.rewardModes = rewardModes;
      this.primaryNumber = primaryNumber;
      this.secondaryNumber = secondaryNumber;
      this.questionCountInput = questionCountInput;
      this.optionSwitch = optionSwitch;
      this.unlockModes = unlockModes;
      this.unlockModeSpinner = unlockModeSpinner;
      this.deferralSwitch = deferralSwitch;
      this.deferralCountInput = deferralCountInput;
      this.retryCountInput = retryCountInput;
      this.penaltyMinutesInput = penaltyMinutesInput;
      this.deductMinutesInput = deductMinutesInput;
      this.streakInput = streakInput;
      this.rewardMinutesInput = rewardMinutesInput;
      this.itemsSource = itemsSource;
   }

   @Override
   public final Object invoke() {
      // The "keep" index reuses the mode already stored in the settings.
      int penaltyPosition = this.penaltySpinner.getSelectedItemPosition();
      String penaltyMode;
      if (penaltyPosition == this.penaltyKeepIndex) {
         penaltyMode = this.settings.penaltyMode;
      } else {
         penaltyMode = (String)this.penaltyModes.get(penaltyPosition);
      }

      int rewardPosition = this.rewardSpinner.getSelectedItemPosition();
      String rewardMode;
      if (rewardPosition == this.rewardKeepIndex) {
         rewardMode = this.settings.rewardMode;
      } else {
         rewardMode = (String)this.rewardModes.get(rewardPosition);
      }

      int primary = ((Number)this.primaryNumber.invoke()).intValue();
      int secondary = ((Number)this.secondaryNumber.invoke()).intValue();
      // readIntField gets the widget, a Chinese field label and a third argument of 1; only the
      // retry count passes 0.
      int questionCount = ParentRulesActivity.readIntField(this.questionCountInput, "每轮出题数量", 1);
      boolean optionEnabled = this.optionSwitch.isChecked();
      int unlockPosition = this.unlockModeSpinner.getSelectedItemPosition();
      // Example: spinner position 2 selects the third UnlockMode entry.
      UnlockMode unlockMode = (UnlockMode)((kotlin.enums.EnumEntries)this.unlockModes).get(unlockPosition);
      CompoundButton deferralButton = this.deferralSwitch;
      boolean deferralEnabled = deferralButton.isChecked();
      int deferrals;
      // With the switch off the typed count is ignored and the stored dailyDeferrals is kept,
      // while deferralEnabled still records false.
      if (deferralButton.isChecked()) {
         deferrals = ParentRulesActivity.readIntField(this.deferralCountInput, "可延迟次数", 1);
      } else {
         deferrals = this.settings.dailyDeferrals;
      }

      int retries = ParentRulesActivity.readIntField(this.retryCountInput, "每题允许重试次数", 0);
      boolean penaltyEnabled;
      // Penalty position 0 means no penalty; position 1 reads penaltyMinutesInput and position 2
      // reads deductMinutesInput, and whichever is not read keeps its stored value. Example:
      // position 2 reads the deducted minutes and keeps settings.penaltyMinutes.
      if (penaltyPosition != 0) {
         penaltyEnabled = true;
      } else {
         penaltyEnabled = false;
      }

      int penaltyMinutes;
      if (penaltyPosition == 1) {
         penaltyMinutes = ParentRulesActivity.readIntField(this.penaltyMinutesInput, "禁玩时长", 1);
      } else {
         penaltyMinutes = this.settings.penaltyMinutes;
      }

      int deductMinutes;
      if (penaltyPosition == 2) {
         deductMinutes = ParentRulesActivity.readIntField(this.deductMinutesInput, "减少时长", 1);
      } else {
         deductMinutes = this.settings.penaltyDeductMinutes;
      }

      boolean rewardEnabled;
      if (rewardPosition != 0) {
         rewardEnabled = true;
      } else {
         rewardEnabled = false;
      }

      // The streak field is read whatever the reward position, so its text is parsed even when
      // rewards are off.
      int streak = ParentRulesActivity.readIntField(this.streakInput, "连续答对题数", 1);
      int rewardMinutes;
      // Reward position 0 turns rewards off and keeps settings.rewardMinutes; any other position
      // reads the reward minutes field.
      if (rewardPosition != 0) {
         rewardMinutes = ParentRulesActivity.readIntField(this.rewardMinutesInput, "奖励时长", 1);
      } else {
         rewardMinutes = this.settings.rewardMinutes;
      }

      GateSettings updated = GateSettings.copy(
         this.settings,
         secondary,
         questionCount,
         primary,
         retries,
         penaltyMode,
         penaltyMinutes,
         optionEnabled,
         unlockMode,
         rewardEnabled,
         streak,
         rewardMode,
         rewardMinutes,
         penaltyEnabled,
         deductMinutes,
         deferralEnabled,
         deferrals,
         64
      );
      // validate runs before itemsSource is invoked, so anything it throws ends invoke before the
      // items are fetched and no ManualRuleForm is built.
      updated.validate();
      List items = (List)this.itemsSource.invoke();
      return new ManualRuleForm(updated, items);
   }
}
