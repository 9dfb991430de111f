/*
 * Full-size demo view that loops through three chapters, driven by a TimeAnimator with an
 * AnimationTicker listener. advance maps a time into a 15600 ms cycle of three 5200 ms chapters
 * and reports chapter changes through onChapter. It also plays the sound cues crossed since the
 * previous call and reports through onTint a color fading from the previous chapter's accent into
 * the current one. The static tables hold per-chapter text, colors and cues, plus particle and
 * category data. A sound toggle is layered over the content view.
 */
package app.lorrevel.ui2;

import android.animation.TimeAnimator;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.graphics.ColorUtils;

import cn.zilvbaoapp.android.R;

import java.util.List;

public final class FeatureShowcaseView extends FrameLayout {
    public static final List featureTitles;
    public static final List featureDescriptions;
    public static final int[] accentColors;
    public static final int[] secondaryColors;
    public static final int[] highlightColors;
    public static final List particleSpecs;
    public static final List categories;
    public static final List cueTimelines;
    public final ChildHomeActivity activity;
    public int bottomInset;
    public final GameGuideView content;
    public int lastChapter;
    public boolean soundOn;
    public final ImageView soundToggle;
    public final TimeAnimator ticker;
    public boolean animating;
    public float cycleTime;
    public Function1 onChapter;
    public Function1 onTint;

    /**
     * time may exceed one cycle; cycleTime keeps only the remainder. Example: time 20000 gives
     * cycleTime 4400, chapter 0 and elapsed 4400. Time 12000 gives chapter 2 (12000/5200 truncates
     * to 2), chapter start 10400 and elapsed 1600.
     */
    public final void advance(float time) {
        float previous = this.cycleTime;
        float cycleLength = 15600f;
        this.cycleTime = (time % cycleLength);
        float chapterLength = 5200f;
        int chapter = i0.k_2.s(((int)(this.cycleTime / chapterLength)), 0, 2);
        ChildHomeActivity activity = this.activity;
        // The whoosh needs time above 0, so a call at time 0 reports its chapter without that
        // sound.
        if(chapter != this.lastChapter) {
            this.lastChapter = chapter;
            this.onChapter.invoke(Integer.valueOf(chapter));
            if(time > 0f && !this.soundOn && this.animating && this.isShown()) {
                SoundEffects.instance.play(activity, AnswerResult.WHOOSH);
            }
        }

        float current = this.cycleTime;
        float chapterStart = ((float)chapter) * chapterLength;
        // Cues fire in the window (previousElapsed, elapsed]. After a chapter change without a
        // wrap, previous still belongs to the earlier chapter: previous 5100 and current 5300 give
        // the window (-100, 100], so the new chapter's cues count from its start.
        float elapsed = current - chapterStart;
        // After a wrap-around the cues of the chapter are played from its start.
        float previousElapsed = time >= cycleLength && previous > current ? -1f : previous - chapterStart;
        for(Pair cue : (Iterable<Pair>) FeatureShowcaseView.cueTimelines.get(chapter)) {
            float cueTime = ((Number)cue.getFirst()).floatValue();
            AnswerResult sound = (AnswerResult) cue.getSecond();
            // Uses the same playback guard as the whoosh above, so while time keeps increasing
            // each cue plays at most once per pass.
            if(cueTime > previousElapsed && cueTime <= elapsed && !this.soundOn && this.animating && this.isShown()) {
                SoundEffects.instance.play(activity, sound);
            }
        }

        Function1 onTint = this.onTint;
        GameGuideView content = this.content;
        float progress = LorreVelHelper.easeOutCubic(LorreVelHelper.progressEase(elapsed, 0f, 520f, true));
        int[] colors = FeatureShowcaseView.accentColors;
        // Once progress reaches 1 the tint is the chapter's own accent. Before that it blends from
        // the previous chapter's accent, index (chapter + 2) % 3, so chapter 0 blends from chapter
        // 2.
        onTint.invoke(Integer.valueOf(progress >= 1f ? colors[chapter] : ColorUtils.blendARGB(colors[(chapter + 2) % 3], colors[chapter], progress)));
        // Requests a redraw of the content on every call, not only on chapter changes.
        content.invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels the ticker before detaching so the animator does not keep running for a view
        // that is no longer attached.
        this.ticker.cancel();
        super.onDetachedFromWindow();
    }

    public final int getBottomInset() {
        return this.bottomInset;
    }

    public final Function1 getOnChapter() {
        return this.onChapter;
    }

    public final Function1 getOnTint() {
        return this.onTint;
    }

    public final void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
        // Invalidates the content so it is redrawn after the inset changes.
        this.content.invalidate();
    }

    public final void setOnChapter(Function1 onChapter) {
        // Null is rejected here and in setOnTint, because advance invokes both callbacks without
        // checking.
        Intrinsics.checkNotNullParameter(onChapter, "<set-?>");
        this.onChapter = onChapter;
    }

    public final void setOnTint(Function1 onTint) {
        Intrinsics.checkNotNullParameter(onTint, "<set-?>");
        this.onTint = onTint;
    }

    static {
        // Titles and descriptions are parallel three-entry lists, one entry per chapter.
        featureTitles = a.a_2.z(new String[]{"\u5a31\u4e50\u7ba1\u63a7", "\u5316\u73a9\u4e3a\u5b66", "AI \u4f34\u5b66"});
        featureDescriptions = a.a_2.z(new String[]{"\u80fd\u7528\u54ea\u4e9b App\u3001\u73a9\u591a\u4e45\uff0c\u5bb6\u957f\u8bf4\u4e86\u7b97", "\u73a9\u5230\u65f6\u95f4\u5c31\u7b54\u9898\uff0c\u7b54\u5bf9\u518d\u8d62\u65f6\u95f4", "\u53ea\u7ed9\u89e3\u9898\u601d\u8def\uff0c\u4e0d\u76f4\u63a5\u7ed9\u7b54\u6848"});
        // The three color tables hold three entries each. advance indexes accentColors by chapter,
        // so that table needs an entry for every chapter index.
        accentColors = new int[]{Color.rgb(76, 104, 255), Color.rgb(16, 0xB2, 0x7E), Color.rgb(139, 92, 246)};
        secondaryColors = new int[]{Color.rgb(0x7C, 92, 250), Color.rgb(0xD, 0x94, 136), Color.rgb(0xC9, 0x4B, 232)};
        highlightColors = new int[]{Color.rgb(0xFF, 0xC4, 0x3D), -1, Color.rgb(0xFF, 120, 150)};
        particleSpecs = a.a_2.z(new Triple[]{new Triple(Float.valueOf(0.08f), Float.valueOf(0.78f), Float.valueOf(54f)), new Triple(Float.valueOf(0.86f), Float.valueOf(0.7f), Float.valueOf(38f)), new Triple(Float.valueOf(0.62f), Float.valueOf(0.08f), Float.valueOf(26f)), new Triple(Float.valueOf(0.3f), Float.valueOf(0.3f), Float.valueOf(16f)), new Triple(Float.valueOf(0.95f), Float.valueOf(0.42f), Float.valueOf(22f))});
        categories = a.a_2.z(new AppInfo[]{new AppInfo("\u6e38\u620f", Color.rgb(0xFF, 107, 107), -1, true), new AppInfo("\u52a8\u753b", Color.rgb(0xFF, 159, 67), R.drawable.qg_ic_monitor, true), new AppInfo("\u5b66\u4e60", Color.rgb(46, 204, 113), R.drawable.qg_ic_book, true), new AppInfo("\u77ed\u89c6\u9891", Color.rgb(0xFF, 99, 172), -2, false), new AppInfo("\u76f4\u64ad", Color.rgb(162, 155, 254), R.drawable.qg_ic_mic, false), new AppInfo("\u804a\u5929", Color.rgb(0, 206, 201), R.drawable.qg_ic_message, false)});
        // Sound cues of each chapter: time within the chapter in milliseconds and the sound to play.
        cueTimelines = a.a_2.z(new List[]{a.a_2.z(new Pair[]{new Pair(Float.valueOf(520f), AnswerResult.POP), new Pair(Float.valueOf(1520f), AnswerResult.BUBBLE), new Pair(Float.valueOf(2030f), AnswerResult.LOCK), new Pair(Float.valueOf(2720f), AnswerResult.POP)}), a.a_2.z(new Pair[]{new Pair(Float.valueOf(1800f), AnswerResult.CHIME), new Pair(Float.valueOf(2080f), AnswerResult.POP), new Pair(Float.valueOf(3150f), AnswerResult.CORRECT), new Pair(Float.valueOf(4080f), AnswerResult.REWARD)}), a.a_2.z(new Pair[]{new Pair(Float.valueOf(1000f), AnswerResult.BUBBLE), new Pair(Float.valueOf(2150f), AnswerResult.BUBBLE), new Pair(Float.valueOf(3500f), AnswerResult.LOCK), new Pair(Float.valueOf(3900f), AnswerResult.POP)})});
    }

    public FeatureShowcaseView(ChildHomeActivity activity) {
        super(activity);
        this.activity = activity;
        // Both callbacks start as MappingFunction(21), so advance can invoke them before any owner
        // replaces them through the setters.
        this.onChapter = new MappingFunction(21);
        this.onTint = new MappingFunction(21);
        this.content = new GameGuideView(this);
        ImageView toggle = new ImageView(activity);
        toggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        toggle.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        toggle.setBackground(activity.rippleWith(GateActivityBase.roundedBackground(activity, Color.argb(46, 0xFF, 0xFF, 0xFF), 18, null, 12), 18, Color.argb(60, 0xFF, 0xFF, 0xFF)));
        toggle.setClickable(true);
        toggle.setFocusable(true);
        toggle.setOnClickListener(new ActionClickListener2(10, this));
        this.soundToggle = toggle;
        // -1 lies outside the chapter range, so the first advance call always reports a chapter
        // change.
        this.lastChapter = -1;
        TimeAnimator animator = new TimeAnimator();
        animator.setTimeListener(new AnimationTicker(this));
        this.ticker = animator;
        this.setImportantForAccessibility(1);
        this.setContentDescription("\u529f\u80fd\u6f14\u793a\uff1a\u5a31\u4e50\u7ba1\u63a7\u3001\u5316\u73a9\u4e3a\u5b66\u3001AI \u4f34\u5b66\u3002\u70b9\u6309\u5207\u6362\u4e0b\u4e00\u6bb5");
        // -1 is the MATCH_PARENT layout value, so the content fills this view.
        int matchParent = -1;
        this.addView(this.content, new FrameLayout.LayoutParams(matchParent, matchParent));
        // The toggle is a 36 dp square with a 30 dp top margin and a 16 dp right margin. It draws
        // above the content because it is added second.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.dp(36), activity.dp(36), 8388661);
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, activity.dp(30), activity.dp(16), 0);
        this.addView(this.soundToggle, params);
        // The icon drawable and the content description both follow soundOn as it stands at
        // construction.
        this.soundToggle.setImageDrawable(new VolumeIconDrawable(this, this.soundOn));
        this.soundToggle.setContentDescription((this.soundOn ? "\u6253\u5f00\u97f3\u6548" : "\u5173\u95ed\u97f3\u6548"));
    }
}
