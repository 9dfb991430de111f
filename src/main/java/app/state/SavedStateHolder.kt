package app.state

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString

import androidx.core.provider.FontsContractCompat

import androidx.activity.OnBackPressedCallback as BackCallback

import androidx.emoji2.text.EmojiMetadata as GlyphMetadata
import androidx.emoji2.text.TypefaceEmojiSpan as GlyphSpan

import java.util.concurrent.Executor as CallbackExecutor

import kotlinx.coroutines.flow.FlowCollector as ValueCollector

import kotlin.jvm.internal.Ref

import androidx.savedstate.SavedStateRegistry.SavedStateProvider as StateProvider

import androidx.savedstate.SavedStateRegistry as StateRegistry

/**
 * Each method reads owner and recreator as a different type, so only the methods matching the
 * constructor that built an instance may be called on it.
 */
class SavedStateHolder : ValueCollector<Any?>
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
    
    fun getResult(): Any?
    {
        return owner as Spannable?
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
    
    fun handleGlyph(sequence: CharSequence, start: Int, end: Int, metadata: GlyphMetadata): Boolean
    {
        // Glyphs the system font already draws get no span (this emoji2 has no system-render flag).
        if (metadata.hasGlyph == GlyphMetadata.HAS_GLYPH_EXISTS)
        {
            return true
        }
        // The wrapper is created on the first glyph that gets a span, so getResult stays null when
        // every glyph was skipped.
        if (owner as Spannable? == null)
        {
            // A Spannable input is wrapped as is, so spans land on the caller's text; any other
            // sequence is copied first.
            owner = if (sequence is Spannable) sequence else SpannableString(sequence)
        }
        val span = GlyphSpan(metadata)
        (owner as Spannable).setSpan(span, start, end, 33)
        return true
    }
    
    /**
     * Detaches this handle from the callback and from the dispatcher.
     */
    fun cancel()
    {
        val callback = owner as BackCallback
        // The dispatcher's callback list and in-progress slot, and the callback's handles and
        // enabled-changed hook, are private to androidx.activity: remove() cancels each handle of
        // the callback, which takes it out of its dispatcher, clears the in-progress slot if it
        // holds the callback, and runs the enabled-changed hook once before clearing it.
        callback.remove()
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
        
        // The restored bundle is private to the registry. Reading a key consumes it, so a second
        // call with the same key returns null; once every key is consumed the bundle is dropped.
        return registry.consumeRestoredStateForKey(key)
    }
    
    /**
     * Posts the result to the callback on the executor; a result code of 0 means success.
     */
    fun deliverTypefaceResult(result: TypefaceResult)
    {
        val executor = recreator as CallbackExecutor
        val callback = owner as FontsContractCompat.FontRequestCallback
        val code = result.result
        if (code == 0)
        {
            val typeface = result.typeface
            executor.execute { callback.onTypefaceRetrieved(typeface) }
            return
        }
        executor.execute { callback.onTypefaceRequestFailed(code) }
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
        // The provider map and its lock are private to the registry, which checks the key and
        // puts the provider in one step, so two threads cannot both register the same key.
        registry.registerSavedStateProvider(key, provider)
    }
    
    // Queues lifecycle's LegacySavedStateHandleController.OnRecreation for automatic recreation.
    fun enableSavedStateRestore()
    {
        // OnRecreation is internal to androidx.lifecycle, so its class is looked up by name.
        val onRecreation = Class.forName("androidx.lifecycle.LegacySavedStateHandleController\$OnRecreation")
            .asSubclass(StateRegistry.AutoRecreated::class.java)
        // The saving flag and the recreator provider are private to the registry. It fails after
        // saving, reuses an existing provider (so class names from earlier calls are kept), makes
        // sure the class has a no-argument constructor and adds its name.
        (owner as StateRegistry).runOnNextRecreation(onRecreation)
    }
}
