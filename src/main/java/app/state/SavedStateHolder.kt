package app.state

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString

import androidx.lifecycle.b_2
import androidx.lifecycle.m_2

import activity.BackCallback
import activity.BackDispatcher

import emoji.CompatHelper
import emoji.GlyphCallback
import emoji.GlyphMetadata
import emoji.GlyphSpan
import emoji.SpannableWrapper

import flow.ValueCollector

import kotlin.jvm.internal.Ref

import restore.RecreatorProvider
import restore.StateProvider

import savedstate.StateRegistry

/**
 * Each method reads owner and recreator as a different type, so only the methods matching the
 * constructor that built an instance may be called on it.
 */
class SavedStateHolder : ValueCollector<Any?>, GlyphCallback<Any?>
{
    @JvmField var owner: Any? = null
    @JvmField var recreator: Any? = null
    
    constructor(owner: Any?, recreator: Any?)
    {
        this.owner = owner
        this.recreator = recreator
    }
    
    // Kind 7 also creates a nested holder of kind 6 for the same registry.
    constructor(owner: StateRegistry, kind: Int)
    {
        when (kind)
        {
            7 ->
            {
                this.owner = owner
                recreator = SavedStateHolder(owner, 6)
            }
            else -> this.owner = owner
        }
    }
    
    constructor()
    
    override fun getResult(): Any?
    {
        return owner as SpannableWrapper?
    }
    
    // Skips the first value and forwards the rest to the downstream collector.
    override suspend fun emit(value: Any?)
    {
        val skipped = owner as Ref.IntRef
        // The counter only grows while below 1, so it stops at 1 and every value after the first
        // goes downstream.
        if (skipped.element >= 1)
        {
            (recreator as ValueCollector<Any?>).emit(value)
            return
        }
        skipped.element = skipped.element + 1
    }
    
    override fun handleGlyph(sequence: CharSequence, start: Int, end: Int, metadata: GlyphMetadata): Boolean
    {
        // Glyphs flagged for system rendering get no span.
        if ((metadata.flags and 4) > 0)
        {
            return true
        }
        // The wrapper is created on the first glyph that gets a span, so getResult stays null when
        // every glyph was skipped.
        if (owner as SpannableWrapper? == null)
        {
            // A Spannable input is wrapped as is, so spans land on the caller's text; any other
            // sequence is copied first.
            owner = SpannableWrapper(if (sequence is Spannable) sequence else SpannableString(sequence))
        }
        val span = GlyphSpan(metadata)
        (owner as SpannableWrapper).setSpan(span, start, end, 33)
        return true
    }
    
    /**
     * Detaches this handle from the callback and from the dispatcher.
     */
    fun cancel()
    {
        val dispatcher = recreator as BackDispatcher
        val callback = owner as BackCallback
        dispatcher.callbacks.remove(callback)
        // The in-progress slot is cleared only when it holds this callback.
        if (dispatcher.inProgressCallback == callback)
        {
            dispatcher.inProgressCallback = null
        }
        callback.cancellables.remove(this)
        val changedCallback = callback.enabledChangedCallback
        // The enabled-changed hook runs once before it is cleared, so it sees the callback already
        // detached.
        if (changedCallback != null)
        {
            (changedCallback as () -> Any?).invoke()
        }
        callback.enabledChangedCallback = null
    }
    
    /**
     * Consumes saved state stored under [key].
     *
     * @param [key] a key from which data was saved
     * @return [Bundle] with previously saved states or `null` if no data was stored
     * @throws [IllegalStateException] if the state has not been restored yet
     */
    fun consumeRestoredState(key: String): Bundle?
    {
        val registry = owner as StateRegistry
        check(registry.isRestored)
        { "You can 'consumeRestoredStateForKey' only after the corresponding component has " +
            "moved to the 'CREATED' state" }
        
        val state = registry.restoredState ?: return null
        val result = if (state.containsKey(key)) CompatHelper.getBundle(state, key) else null
        // Reading a key consumes it, so a second call with the same key returns null.
        state.remove(key)
        // Once every key is consumed the bundle is dropped, and later calls return null early.
        if (state.isEmpty)
        {
            registry.restoredState = null
        }
        return result
    }
    
    /**
     * Posts the result to the callback on the executor; a result code of 0 means success.
     */
    fun deliverTypefaceResult(result: TypefaceResult)
    {
        val executor = recreator as CallbackExecutor
        val callback = owner as b_2
        val code = result.result
        if (code == 0)
        {
            val typeface = result.typeface
            executor.execute(CallbackTask(0, callback, typeface))
            return
        }
        executor.execute(FailureTask(callback, code))
    }
    
    /**
     * Registers [provider] under [key].
     *
     * @param key       a key under which the provider's state will be stored
     * @param provider  a saved state provider
     * @throws [IllegalArgumentException] if a provider is already registered under [key]
     */
    fun registerSavedStateProvider(key: String, provider: StateProvider)
    {
        val registry = owner as StateRegistry
        // The check and the put share the lock, so two threads cannot both register the same key.
        synchronized(registry.lock) {
            require(!registry.providers.containsKey(key))
            { "SavedStateProvider with the given key is already registered" }
            registry.providers.put(key, provider)
        }
    }
    
    // Queues [m_2] for automatic recreation.
    fun enableSavedStateRestore()
    {
        // This runs before any state changes, so a call after saving leaves the provider
        // untouched.
        check((owner as StateRegistry).isAllowingSaving) { "Can not perform this action after onSaveInstanceState" }
        // An existing provider is reused, so class names from earlier calls are kept.
        val current = recreator as RecreatorProvider?
        recreator = current ?: RecreatorProvider(this)
        
        try
        {
            // Done only to make sure a no-argument constructor exists; the result is not used.
            m_2::class.java.getDeclaredConstructor()
        }
        catch (e: NoSuchMethodException)
        {
            throw IllegalArgumentException("Class " + m_2::class.java.simpleName
                + " must have default constructor in order to be automatically recreated", e)
        }
        
        val provider = recreator as RecreatorProvider?
        if (provider != null)
        {
            provider.classes.add(m_2::class.java.name)
        }
    }
}
