/*
 * Saves the AI settings form in a coroutine: run passes the chosen providers and the requested
 * switch states to SaveAiSettingsJob through withContext, then handles the result back in the
 * caller. On success it writes the provider and the current switch states into the Ref holders it
 * shares with the caller's scope, then shows a saved message. On failure it shows the error text
 * and may switch the requested services back off. Whatever happens, the finally block restores the
 * save button label and re-enables every control.
 */
package app.lorrevel.ui2

import android.view.View
import android.widget.Button

import app.velbetra.android.lorrevel.AiSettingsActivity
import androidx.appcompat.widget.SwitchCompat

import c.AiSettingsCallback
import app.lorrevel.ui2.AiSettingsStore as TutorRepository

import cn.zilvbaoapp.android.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class AiSettingsSaver(
    private val saveButtonHolder: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val controlsHolder: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val verifyOnSave: Boolean,
    private val activity: AiSettingsActivity,
    private val settingsConfig: AiSettingsCallback,
    private val serviceProvider: AiProviderConfig,
    private val keepPrevious: Boolean,
    private val secondaryProvider: AiProviderConfig?,
    private val modelSelection: TutorRepository,
    private val primaryEnabled: Boolean?,
    private val secondaryEnabled: Boolean?,
    private val resultHolder: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val primaryFlag: kotlin.jvm.internal.Ref.BooleanRef,
    private val primaryCheckBox: SwitchCompat,
    private val secondaryFlag: kotlin.jvm.internal.Ref.BooleanRef,
    private val secondaryCheckBox: SwitchCompat,
    private val errorFlag: kotlin.jvm.internal.Ref.BooleanRef
) {
    suspend fun run() {
        try {
            // The job runs off the main thread while the form stays locked; the caller resumes here.
            val result = withContext(g2.d_2.c, SaveAiSettingsJob(
                verifyOnSave,
                activity,
                settingsConfig,
                serviceProvider,
                keepPrevious,
                secondaryProvider,
                modelSelection,
                primaryEnabled,
                secondaryEnabled,
                null
            ) as suspend CoroutineScope.() -> Any?)
            val value = (result as c1.e_2<*>).a
            // Only a value that is not a failure records the provider and the current switch states
            // as saved.
            if (c1.e_2.a(value) == null) {
                resultHolder.element = serviceProvider
                primaryFlag.element = primaryCheckBox.isChecked
                secondaryFlag.element = secondaryCheckBox.isChecked
                activity.showMessage("AI 设置已保存")
            }
            val exceptionOrNull = c1.e_2.a(value)
            if (exceptionOrNull != null) {
                // When the AI can't be reached, the requested switches are turned back off
                if (exceptionOrNull.message == "连不上 AI。请确认孩子手机能上网，再检查所选服务商、模型名称、密钥和余额。") {
                    // Only a request of true resets a switch; null or false leaves it unchanged.
                    // errorFlag is true only while isChecked is changed here, so listeners that
                    // this change fires can tell the change came from this rollback.
                    if (primaryEnabled == true) {
                        errorFlag.element = true
                        primaryCheckBox.isChecked = false
                        errorFlag.element = false
                    }
                    if (secondaryEnabled == true) {
                        errorFlag.element = true
                        secondaryCheckBox.isChecked = false
                        errorFlag.element = false
                    }
                }
                // A failure with no message falls back to the generic retry text.
                activity.showMessage(exceptionOrNull.message ?: "保存失败，请重试")
            }
        } finally {
            // If either holder is still null, these lines throw
            // UninitializedPropertyAccessException, and that exception replaces any exception from
            // the try block.
            val button = (saveButtonHolder.element ?: throw UninitializedPropertyAccessException("lateinit property save has not been initialized")) as Button
            button.setText(R.string.qg_ai_save)
            for (element in (controlsHolder.element ?: throw UninitializedPropertyAccessException("lateinit property controls has not been initialized")) as List<View>) {
                element.isEnabled = true
            }
        }
    }
}
