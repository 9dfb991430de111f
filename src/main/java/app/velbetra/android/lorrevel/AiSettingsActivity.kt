/*
 * Builds a parent-gated settings screen for the AI features: two feature switches, a provider
 * spinner, model and API key inputs, a connection test button and a save button. onCreate reads
 * the stored provider config from the repository, the tutor flag from shared preferences and the
 * analysis flag from practiceState, then lays out the form and hands its views to listener
 * objects. Those listeners share Ref holders for the control list, the buttons, the last saved
 * values and a code-driven switch flag, so handlers built early can reach views created later.
 * runConnectionTest locks the controls, awaits the callback's test on the lifecycle scope, unlocks
 * them and reports the outcome in a dialog.
 */
package app.velbetra.android.lorrevel

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import client.AiSettingsCallback
import cn.zilvbaoapp.android.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import app.lorrevel.ui2.AiProviderConfig
import app.lorrevel.ui2.AiSettingsAction
import app.lorrevel.ui2.AiSettingsSaveAction
import app.lorrevel.ui2.AiSettingsSaveTask
import app.lorrevel.ui2.AiSettingsToggleListener
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.ParentAuthGate
import app.lorrevel.ui2.CategoryPresets
import app.lorrevel.ui2.AiSettingsStore as TutorRepository
import app.lorrevel.ui2.apiKey
import app.lorrevel.ui2.isAnalysisEnabled
import app.lorrevel.ui2.practiceState
import androidx.appcompat.widget.SwitchCompat

/** AI 配置：服务商、模型名称、API Key 与测试连接。 */
class AiSettingsActivity : GateActivityBase() {
    /** 设置页需要家长验证。 */
    override fun isPinRequired(): Boolean = true

    /** Density pixels of this screen, as the layout code below writes them. */
    @JvmName("dpOf")
    private fun Int.dp(): Int = dp(this)

    /** Adds a switch row with its description placed directly below it. */
    fun addToggleRow(layout: LinearLayout, title: String, description: String, checked: Boolean): SwitchCompat {
        val toggle = addSwitch(this, layout, title, checked)
        val descriptionView = addToneTextRow(layout, description, CategoryPresets.neutral)
        // The cast depends on the description row having been added to a LinearLayout; zeroing its
        // top margin keeps the text tight under the switch.
        val params = descriptionView.layoutParams as LinearLayout.LayoutParams
        params.topMargin = 0
        descriptionView.layoutParams = params
        return toggle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the intent's ticket must pass ParentAuthGate.consumeToken, or the
        // screen closes before any settings are loaded. A recreated activity with saved state
        // skips this check.
        if (savedInstanceState == null && !ParentAuthGate.consumeToken(intent.getStringExtra("ticket"))) {
            finish()
            return
        }
        val repository = TutorRepository(this, 0)
        val saveCallback = AiSettingsCallback(this)
        val aiConfig = repository.loadConfig(null)
        // The tutor flag lives in the private "lorrevel-ai" preferences and reads as off when
        // never written. The analysis flag comes from practiceState instead.
        val tutorEnabled = applicationContext.getSharedPreferences("lorrevel-ai", MODE_PRIVATE)
            .getBoolean("guidanceEnabled", false)
        val analysisEnabled = practiceState.isAnalysisEnabled()
        val sheet = createSheet(
            title = "AI 智能",
            description = "配置家长选择的模型服务。",
            backButton = "返回" to { AiSettingsAction(this, 0).invoke() }
        )
        // The actions row is added to the LinearLayout that holds the sheet's ScrollView, not to
        // the sheet itself. This keeps the save button outside the scrolled content, and
        // Gravity.END right-aligns it.
        val actionsLayout = LinearLayout(this).apply {
            gravity = Gravity.END
            setPadding(20.dp(), 8.dp(), 20.dp(), 14.dp())
        }
        ((sheet.parent as ScrollView).parent as LinearLayout).addView(
            actionsLayout,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )

        val featureSection = addSectionHeader(sheet, "AI功能")
        val tutorSwitch = addToggleRow(
            featureSection,
            "AI伴学",
            "孩子可在首页、答题页向 AI 查词、学基础知识。遇到正在做的题，AI 会给思路，帮助孩子自己作答。",
            tutorEnabled
        )
        // A 1dp rule with an 8dp top gap separates the two switch rows within the feature section.
        val divider = View(this)
        divider.setBackgroundColor(ColorPalette.divider)
        val dividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1.dp())
        dividerParams.topMargin = 8.dp()
        featureSection.addView(divider, dividerParams)
        val analysisSwitch = addToggleRow(
            featureSection,
            "AI学情分析",
            "AI 自动分析学习情况、定位薄弱学科，生成学习日报与周报。",
            analysisEnabled
        )

        val modelSection = addSectionHeader(sheet, "模型配置")
        val providerOptions = AiProviderConfig.PROVIDERS
        addBodyText(modelSection, "服务商", 15, ColorPalette.slate700)
        val providerSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@AiSettingsActivity,
                android.R.layout.simple_spinner_dropdown_item,
                providerOptions
            )
            // indexOf gives -1 when the stored provider is not in PROVIDERS. In that case the
            // spinner falls back to the first entry.
            setSelection(providerOptions.indexOf(aiConfig.provider).takeIf { it >= 0 } ?: 0)
        }
        modelSection.addView(providerSpinner)
        addBodyText(modelSection, "模型名称", 15, ColorPalette.slate700)
        val modelInput = addTextInput(modelSection, "请输入模型名称", aiConfig.model)
        addBodyText(modelSection, "API Key", 15, ColorPalette.slate700)
        val apiKeyInput = createEditText(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
            modelSection,
            "请输入 API Key",
            aiConfig.apiKey
        )
        // The label toggles masking. If the field currently uses PasswordTransformationMethod, it
        // switches to plain display and the label offers hiding; otherwise masking is restored.
        // The caret end is captured first and then restored, clamped to the text length, so the
        // swap does not move it.
        addBodyText(modelSection, "显示 API Key", 13, ColorPalette.indigo600).apply {
            gravity = Gravity.END
            setPadding(0, 2.dp(), 4.dp(), 4.dp())
            isClickable = true
            isFocusable = true
            setOnClickListener {
                val cursor = apiKeyInput.selectionEnd
                val visible = apiKeyInput.transformationMethod is PasswordTransformationMethod
                apiKeyInput.transformationMethod = if (visible) {
                    HideReturnsTransformationMethod.getInstance()
                } else {
                    PasswordTransformationMethod.getInstance()
                }
                apiKeyInput.setSelection(cursor.coerceAtMost(apiKeyInput.text.length))
                text = if (visible) "显示 API Key" else "隐藏 API Key"
            }
        }
        addToneTextRow(
            modelSection,
            "文字、图片及必要的历史记忆会发送给所选服务商，调用可能产生费用。",
            CategoryPresets.warning
        )

        // This tracks the provider last applied. A selection event for the same provider, such as
        // the spinner reporting its initial position, returns early and leaves the loaded model
        // and key alone. If the stored provider was missing from the list, the spinner starts at
        // index 0, so the first event differs and the defaults are applied.
        var selectedProvider = aiConfig.provider
        providerSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val provider = providerOptions[position]
                if (provider == selectedProvider) return
                selectedProvider = provider
                repository.applyProviderDefaults(provider, modelInput, apiKeyInput)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // The views the first-commit handlers lock and restore, held in refs because the handlers
        // are built before the buttons exist; they are assigned at the end of onCreate.
        val controls = Ref.ObjectRef<List<View>>()
        val test = Ref.ObjectRef<Button>()
        val save = Ref.ObjectRef<Button>()
        // What was last saved: the save action passes on only what differs from these.
        val savedConfig = Ref.ObjectRef<AiProviderConfig>().apply { element = aiConfig }
        val tutorSaved = Ref.BooleanRef().apply { element = tutorEnabled }
        val analysisSaved = Ref.BooleanRef().apply { element = analysisEnabled }
        // Raised while a switch is set from code, so its listener does not start a test.
        val settingSwitch = Ref.BooleanRef()

        // The refs are still empty here. They are read only when the button is clicked, and by
        // then the end of onCreate has filled them.
        test.element = addButton(modelSection, "测试连接") {
            AiSettingsSaveTask(providerOptions, providerSpinner, apiKeyInput, modelInput, this, controls, test, saveCallback).invoke()
        }

        // Turning a feature on first requires a successful connection test.
        for (toggle in listOf(tutorSwitch, analysisSwitch)) {
            // Both switches share one settingSwitch flag and the same form views. Any code that
            // sets a switch programmatically must raise that flag for the duration of the change.
            toggle.setOnCheckedChangeListener(
                AiSettingsToggleListener(settingSwitch, toggle, providerOptions, providerSpinner, apiKeyInput, modelInput, this, controls, test, saveCallback)
            )
        }

        // The save action receives the savedConfig, tutorSaved and analysisSaved refs along with
        // the repository. These refs hold the form's last saved state.
        val saveAction = AiSettingsSaveAction(
            tutorSwitch, analysisSwitch, saveCallback, controls, save, this, providerOptions, providerSpinner,
            apiKeyInput, modelInput, savedConfig, tutorSaved, analysisSaved, repository, settingSwitch
        )
        val saveView = addButton(actionsLayout, getString(R.string.qg_ai_save), true) { saveAction.invoke() }
        // The layout params are replaced, so the button wraps its text at a fixed 54dp height.
        saveView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 54.dp())
        save.element = saveView
        // This is assigned last because the list needs both buttons. Its order does not matter to
        // runConnectionTest, which disables and re-enables every entry alike.
        controls.element = listOf(saveView, test.element, providerSpinner, modelInput, apiKeyInput, tutorSwitch, analysisSwitch)
    }

    companion object {
        /** Read by the switch listener as it starts; no flags are set. */
        @JvmField
        val NONE = 0

        /** The config the form shows: the chosen provider, and the trimmed model name and key. */
        @JvmStatic
        fun createConfig(providers: List<*>, spinner: Spinner, apiKeyInput: EditText, modelInput: EditText) = AiProviderConfig(
            providers[spinner.selectedItemPosition] as String,
            modelInput.text.toString().trim(),
            apiKeyInput.text.toString().trim()
        )

        /**
         * This returns exactly what createConfig builds. For example, with the spinner at position
         * 1 and a model field of " x ", the config holds providers[1] and "x".
         */
        @JvmStatic
        fun readProviderConfig(providers: List<*>, spinner: Spinner, apiKeyInput: EditText, modelInput: EditText) =
            createConfig(providers, spinner, apiKeyInput, modelInput)

        /**
         * Locks the form while [config] is probed; [onSuccess] runs only when the probe passes,
         * and a dialog then shows the outcome.
         */
        @JvmStatic
        fun runConnectionTest(
            controls: Ref.ObjectRef<List<View>>,
            test: Ref.ObjectRef<Button>,
            activity: AiSettingsActivity,
            callback: AiSettingsCallback,
            config: AiProviderConfig,
            onSuccess: () -> Any?
        ) {
            // The whole form is disabled for the duration of the probe, so neither the inputs nor
            // save or toggle actions can change during it.
            for (view in controls.element) view.isEnabled = false
            test.element.setText(R.string.qg_ai_checking)
            // lifecycleScope ties the probe to this activity's lifecycle. The suspend call below
            // does not block the main thread.
            activity.lifecycleScope.launch {
                val result = callback.testConnection(config)
                // The activity may have closed while testConnection was suspended. Returning here
                // avoids touching its views or showing a dialog on a dying window.
                if (activity.isFinishing || activity.isDestroyed) return@launch
                for (view in controls.element) view.isEnabled = true
                test.element.text = "测试连接"
                // onSuccess runs before the dialog is built, and only on success. A failed probe
                // skips it.
                if (result.isSuccess) onSuccess()
                // On success the message is the returned value. On failure it is the exception's
                // message, or the generic failure text when that message is null.
                val message = result.getOrElse { it.message ?: "测试连接失败" }
                AlertDialog.Builder(activity)
                    .setTitle("连接测试")
                    .setMessage(if (result.isSuccess) "连接成功：$message" else "连接失败：$message")
                    .setPositiveButton("确定", null)
                    .show()
            }
        }
    }
}
