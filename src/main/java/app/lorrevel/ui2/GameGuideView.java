/*
 * Draws a three-scene animated feature guide, with its clock and current scene held in the owning
 * FeatureShowcaseView (cycleTime, lastChapter), and each scene lasting 5200 time units. onDraw
 * derives the local scene time from them and first paints the previous scene's background. It then
 * clips the new scene inside a growing circle and draws the step badge and one of drawTaskGrid,
 * drawTimerScene or drawHintScene inside a scaled 340x220 dp design box, then the three progress
 * segments. All scene methods share one fill, stroke and text Paint plus a scratch RectF and Path,
 * so each sets color, alpha, typeface and bounds right before drawing. A touch with little
 * horizontal travel performs a click and moves the controller's timeline to the next scene's
 * start.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import cn.zilvbaoapp.android.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 功能引导视图，依次绘制三个引导场景，场景切换时使用圆形裁剪展开的动画效果；
 * 轻点视图（按下与抬起的水平位移很小）会直接跳到下一个场景。
 */
public final class GameGuideView extends View {
    /**
     * Owner that supplies the activity, the shared timeline (cycleTime, lastChapter), the static
     * scene data and the bottom inset; handleTouch writes back into its timeline.
     */
    public final FeatureShowcaseView controller;
    /**
     * Scratch rectangle shared by every drawing method; each caller sets it before drawing, so no
     * value carries over between calls.
     */
    public final RectF rect;
    /**
     * Scratch path, rewound before each use: the reveal circle in onDraw and the play triangle in
     * drawIcon.
     */
    public final Path path;
    /**
     * Shared fill paint. drawBackground gives it a shader and removes it again; every other caller
     * sets color and alpha right before drawing.
     */
    public final Paint fillPaint;
    public final Paint strokePaint;
    /**
     * Shared text paint; callers set typeface, size, color and alpha per draw, and some reuse the
     * alignment left by an earlier draw in the same method.
     */
    public final Paint textPaint;
    /**
     * Tinted icons from loadIcon keyed by iconRes * 31 + tint. A hit returns the same Drawable
     * instance, so every caller sets bounds and alpha before drawing it.
     */
    public final HashMap drawableCache;
    /**
     * Screen density factor; every size in the drawing code is written in dp and multiplied by it.
     */
    public final float density;
    public final Typeface boldTypeface;
    public final Typeface numberTypeface;
    public final Drawable waveDrawable;
    public final Drawable handDrawable;
    /**
     * One diagonal gradient per chapter, indexed by chapter 0 to 2; the slots stay null until
     * onSizeChanged fills them.
     */
    public final LinearGradient[] gradients = new LinearGradient[3];
    /**
     * X position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a swipe.
     */
    public float downX;

    public GameGuideView(FeatureShowcaseView controller) {
        super(controller.activity);
        ChildHomeActivity activity;
        Paint paint;
        this.controller = controller;
        this.density = getResources().getDisplayMetrics().density;
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG, used for all three paints.
        this.fillPaint = new Paint(1);
        paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint = paint;
        this.textPaint = new Paint(1);
        this.rect = new RectF();
        this.path = new Path();
        activity = controller.activity;
        // Style 1 is Typeface.BOLD.
        this.boldTypeface = Typeface.create(Typeface.DEFAULT, 1);
        this.numberTypeface = activity.getNumberTypeface();
        Drawable drawable = activity.getDrawable(R.drawable.zlb_ai_buddy_wave);
        // mutate() gives this view its own drawable state, so setAlpha calls during drawing do not
        // change other drawables loaded from the same resource.
        drawable = drawable.mutate();
        this.waveDrawable = drawable;
        Drawable drawable2 = activity.getDrawable(R.drawable.zlb_guide_hand);
        drawable2 = drawable2.mutate();
        this.handDrawable = drawable2;
        this.drawableCache = new HashMap();
        setOnTouchListener(new OnTouchForwarder(this));
    }

    /**
     * Static tap handler that receives the view explicitly. Masked action 0 is ACTION_DOWN and 1
     * is ACTION_UP; all other actions are ignored. A tap is an up whose x lies within 24 dp of the
     * down x, so horizontal drags never skip a scene.
     */
    public static void handleTouch(GameGuideView view, View v, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case 0:
                view.downX = event.getX();
                break;
            case 1:
                // Threshold example: at density 3 the up event must land within 72 px of downX
                // horizontally.
                if (Math.abs(event.getX() - view.downX) < 24 * view.density) {
                    view.superPerformClick();
                    // 跳到下一个场景的起点
                    FeatureShowcaseView controller = view.controller;
                    // Start of the following chapter, wrapping after the third: lastChapter 0
                    // gives 5200, 1 gives 10400, 2 wraps to 0, and -1 gives 0.
                    float chapterStart = (controller.lastChapter + 1) % 3 * 5200.0F;
                    controller.cycleTime = chapterStart - 1.0F;
                    // Until the controller records a chapter again, onDraw treats lastChapter -1
                    // as chapter 0.
                    controller.lastChapter = -1;
                    controller.advance(chapterStart);
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Gives the static handleTouch access to View.performClick, which it cannot reach through
     * super itself.
     */
    private boolean superPerformClick() {
        return super.performClick();
    }

    /**
     * Fills the view with the chapter's gradient, then draws drifting translucent particles and a
     * faint ring near the top-right. time only drives the particle drift, so a fixed time freezes
     * the particles, as onDraw does for the outgoing background.
     */
    public final void drawBackground(Canvas canvas, int chapter, float time, float w, float h) {
        int i;
        kotlin.Triple particle;
        float x;
        float y;
        float r;
        float dx;
        float dy;
        Paint paint = this.fillPaint;
        // Opaque black keeps the gradient at full alpha. Before onSizeChanged has run, the
        // gradient slot is null and the rect is plain black.
        paint.setColor(-16777216);
        paint.setShader(gradients[chapter]);
        canvas.drawRect(0f, 0f, w, h, paint);
        // The shader must be cleared because fillPaint is shared; left in place, every later fill
        // would paint the gradient instead of its color.
        paint.setShader((Shader) null);
        // Each Triple holds x and y as fractions of the view size and a radius in dp, as the
        // multiplications below apply them.
        Iterator iterator = FeatureShowcaseView.particleSpecs.iterator();
        i = 0;
        while (iterator.hasNext()) {
            particle = (kotlin.Triple) iterator.next();
            x = ((Number) particle.getFirst()).floatValue();
            y = ((Number) particle.getSecond()).floatValue();
            r = ((Number) particle.getThird()).floatValue();
            // Drift of up to 10 dp across and 8 dp down, on different periods (1900 and 2300). The
            // phase is offset by the particle index so the particles do not move in step.
            dx = 10 * this.density * (float) Math.sin((time / 1900f) + i);
            dy = 8 * this.density * (float) Math.cos((time / 2300f) + i * 2);
            // Even-indexed particles use alpha 26 and odd ones 18, which varies the brightness.
            paint.setColor(Color.argb(((i % 2) == 0 ? 26 : 18), 255, 255, 255));
            canvas.drawCircle(x * w + dx, y * h + dy, r * this.density, paint);
            i++;
        }
        paint = this.strokePaint;
        paint.setColor(Color.argb(34, 255, 255, 255));
        paint.setStrokeWidth(14 * this.density);
        canvas.drawCircle(w * 0.92f, h * 0.18f, 70 * this.density, paint);
    }

    /**
     * Draws a rounded speech bubble with one text line per entry of lines; an empty list throws
     * NoSuchElementException. mine makes it bold on yellow and right-aligned, so x is its right
     * edge; otherwise x is its left edge. s scales the bubble about its bottom corner on the
     * anchored side, and alpha is 0 to 255.
     */
    public final void drawBubble(Canvas canvas, List lines, float x, float y, boolean mine, float s, int alpha, float minWidth) {
        float width;
        float result;
        RectF rect = this.rect;
        Paint fill = this.fillPaint;
        Typeface typeface = mine ? this.boldTypeface : Typeface.DEFAULT;
        Paint text = this.textPaint;
        text.setTypeface(typeface);
        text.setTextSize(15 * this.density);
        text.setTextAlign(Paint.Align.LEFT);
        Iterator iterator = lines.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException();
        }
        result = text.measureText((String) iterator.next());
        while (iterator.hasNext()) {
            result = Math.max(result, text.measureText((String) iterator.next()));
        }
        // Width is the widest line plus 32 dp padding, but never below minWidth. Example at
        // density 2: a 150 px widest line gives 214 px, and a minWidth of 376 px wins.
        width = Math.max(minWidth, (32 * this.density) + result);
        float radius = 18 * this.density;
        // Height is 22 dp per line plus 18 dp; two lines at density 2 give 88 + 36 = 124 px.
        float height = lines.size() * 22 * this.density + radius;
        // 自己的气泡靠右对齐
        float left = mine ? x - width : x;
        float bottom = y + height;
        int save = canvas.save();
        try {
            // The pivot sits at the bottom corner on the anchored side, so a popping bubble grows
            // out of that corner.
            canvas.scale(s, s, (mine ? x : left), bottom);
            rect.set(left, y, left + width, bottom);
            fill.setColor((mine ? Color.rgb(255, 214, 102) : -1));
            fill.setAlpha(alpha);
            canvas.drawRoundRect(rect, radius, radius, fill);
            text.setColor((mine ? Color.rgb(92, 54, 4) : ColorPalette.slate900));
            text.setAlpha(alpha);
            Iterator iterator2 = lines.iterator();
            int index = 0;
            while (iterator2.hasNext()) {
                Object o = iterator2.next();
                int next = index + 1;
                if (index < 0) {
                    a.a_2.U();
                    throw null;
                }
                canvas.drawText((String) o, left + 16 * this.density, index * 22 * this.density + (y + 28 * this.density), text);
                index = next;
            }
        } finally {
            // Restoring in finally undoes the scale even if drawing throws, so later draws on this
            // canvas are not scaled.
            canvas.restoreToCount(save);
        }
    }

    /**
     * Draws a 34 dp high pill whose width is the label plus 52 dp, with an 18 dp icon tinted
     * textColor and the label after it. scale works about the pill's left edge at mid-height.
     * alpha (0 to 255) is multiplied into the background's own alpha. underline dims the label to
     * 80% and draws a line across its middle.
     */
    public final void drawButton(Canvas canvas, float x, float y, String label, int textColor, int backgroundColor, int iconRes, float scale, int alpha, boolean underline) {
        float width;
        RectF rect = this.rect;
        Paint fill = this.fillPaint;
        Paint stroke = this.strokePaint;
        Typeface boldTypeface = this.boldTypeface;
        Paint text = this.textPaint;
        text.setTypeface(boldTypeface);
        text.setTextSize(14 * this.density);
        text.setTextAlign(Paint.Align.LEFT);
        width = (52 * this.density) + text.measureText(label);
        int save = canvas.save();
        float pivotY = y + 17 * this.density;
        try {
            canvas.scale(scale, scale, x, pivotY);
            rect.set(x, y, (x + width), (y + 34 * this.density));
            fill.setColor(backgroundColor);
            // Combined alpha example: a background alpha of 70 with alpha 128 gives 70 * 128 / 255
            // = 35.
            fill.setAlpha((Color.alpha(backgroundColor) * alpha) / 255);
            canvas.drawRoundRect(rect, 17 * this.density, 17 * this.density, fill);
            Drawable drawable = loadIcon(iconRes, textColor);
            drawable.setBounds((int) (x + 12 * this.density), (int) (y + 8 * this.density), (int) (x + 30 * this.density), (int) (y + 26 * this.density));
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            text.setColor(textColor);
            text.setAlpha((underline ? (int) (alpha * 0.8f) : alpha));
            canvas.drawText(label, x + 36 * this.density, y + 22 * this.density, text);
            if (underline) {
                stroke.setColor(textColor);
                stroke.setAlpha(alpha);
                stroke.setStrokeWidth(2 * this.density);
                // The line runs from 34 dp to width minus 14 dp at mid-height (y + 17 dp), so it
                // passes through the label text.
                canvas.drawLine((x + 34 * this.density), pivotY, (x + width) - 14 * this.density, pivotY, stroke);
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Chapter 0 scene. Category tiles pop into a three-column grid one after another, then each
     * gets a check or lock badge by its allowed flag. A daily-allowance card then pops in at the
     * right, and its ring, number and slider fill together toward 30. alpha is the scene alpha
     * from 0 to 1.
     */
    public final void drawTaskGrid(Canvas canvas, float time, float alpha) {
        int index = 0;
        Iterator iterator = FeatureShowcaseView.categories.iterator();
        while (iterator.hasNext()) {
            AppInfo item = (AppInfo) iterator.next();
            int column = index % 3;
            int row = index / 3;
            // Grid cells are 70 dp apart horizontally and 88 dp vertically; index 4 is column 1,
            // row 1, centered at (98, 134) dp.
            float x = (28 + (column * 70)) * this.density;
            float y = (46 + (row * 88)) * this.density;
            // Pop-in is staggered by 90 per tile; index 4 uses the window 860 to 1260.
            float start = 90f * index;
            float pop = LorreVelHelper.easeOutBack(LorreVelHelper.progressEase(time, start + 500f, start + 900f, true));
            if ((pop <= 0f)) {
                // The index must be advanced here, because continue skips the increment at the end
                // of the loop body.
                index++;
                continue;
            }

            // Badges are staggered more widely, by 170 per tile: index 4 reveals between 2180 and
            // 2430.
            start = 170f * index;
            float unlockReveal = LorreVelHelper.progressEase(time, start + 1500f, start + 1750f, true);
            int save = canvas.save();
            try {
                canvas.scale(pop, pop, x, y);
                rect.set(x - (27 * this.density), y - (27 * this.density), x + (27 * this.density), y + (27 * this.density));
                fillPaint.setColor(Color.argb((int) (40 * alpha), 15, 23, 42));
                // The shadow is drawn 3 dp lower, then the rect is moved back so the tile covers
                // it at its own place.
                rect.offset(0f, 3 * this.density);
                canvas.drawRoundRect(rect, 16 * this.density, 16 * this.density, fillPaint);
                rect.offset(0f, -3 * this.density);
                int color = item.color;
                boolean allowed = item.allowed;
                fillPaint.setColor(color);
                fillPaint.setAlpha((int) (255 * alpha));
                canvas.drawRoundRect(rect, 16 * this.density, 16 * this.density, fillPaint);
                drawIcon(canvas, item.glyph, x, y, alpha);
                // Items that are not allowed get a dark overlay that deepens with unlockReveal, up
                // to alpha 120 at full scene alpha.
                if (!allowed && unlockReveal > 0f) {
                    fillPaint.setColor(Color.argb((int) (120 * unlockReveal * alpha), 30, 34, 52));
                    canvas.drawRoundRect(rect, 16 * this.density, 16 * this.density, fillPaint);
                }
                textPaint.setTypeface(boldTypeface);
                textPaint.setTextSize(11 * this.density);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(-1);
                textPaint.setAlpha((int) (230 * alpha));
                canvas.drawText(item.name, x, y + 44 * this.density, textPaint);
                if (unlockReveal > 0f) {
                    float s = LorreVelHelper.easeOutBack(unlockReveal);
                    // The badge center lies near the tile's top-right corner, 3 dp inside its 27
                    // dp half size.
                    float pivotX = x + 24 * this.density;
                    float pivotY = y - 24 * this.density;
                    int save2 = canvas.save();
                    try {
                        canvas.scale(s, s, pivotX, pivotY);
                        fillPaint.setColor((allowed ? Color.rgb(34, 197, 94) : -1));
                        fillPaint.setAlpha((int) (255 * alpha));
                        canvas.drawCircle(pivotX, pivotY, 11 * this.density, fillPaint);
                        // Allowed items get a white check on a green circle; the others get a dark
                        // lock on a white circle.
                        Drawable badge = (allowed ? (Drawable) loadIcon(R.drawable.qg_ic_check, -1) : (Drawable) loadIcon(R.drawable.qg_ic_lock, Color.rgb(51, 61, 82)));
                        badge.setBounds((int) (pivotX - 7 * this.density), (int) (pivotY - 7 * this.density), (int) (pivotX + 7 * this.density), (int) (pivotY + 7 * this.density));
                        badge.setAlpha((int) (255 * alpha));
                        badge.draw(canvas);
                    } finally {
                        canvas.restoreToCount(save2);
                    }
                }
            } finally {
                canvas.restoreToCount(save);
            }
            index++;
        }

        // The allowance card pops in between 2700 and 3150; before that nothing more is drawn.
        float reveal = LorreVelHelper.easeOutBack(LorreVelHelper.progressEase(time, 2700f, 3150f, true));
        if ((reveal <= 0f)) {
            return;
        }

        float x = 282 * this.density;
        float y = 104 * this.density;
        int save = canvas.save();
        try {
            canvas.scale(reveal, reveal, x, y);
            // The card is 112 by 168 dp, centered at (282, 104) dp, to the right of the three tile
            // columns.
            rect.set(x - (56 * this.density), y - (84 * this.density), x + (56 * this.density), y + (84 * this.density));
            fillPaint.setColor(-1);
            fillPaint.setAlpha((int) (255 * alpha));
            canvas.drawRoundRect(rect, 22 * this.density, 22 * this.density, fillPaint);
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(12 * this.density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(ColorPalette.slate500);
            textPaint.setAlpha((int) (255 * alpha));
            canvas.drawText("每天可玩", x, y - (58 * this.density), textPaint);
            // One ring value, filled between 3200 and 4300, drives the arc, the number and the
            // slider together.
            float ring = LorreVelHelper.easeOutCubic(LorreVelHelper.progressEase(time, 3200f, 4300f, true));
            strokePaint.setStrokeWidth(9 * this.density);
            strokePaint.setColor(Color.rgb(232, 235, 255));
            strokePaint.setAlpha((int) (255 * alpha));
            canvas.drawCircle(x, y + (4 * this.density), 36 * this.density, strokePaint);
            strokePaint.setColor(FeatureShowcaseView.accentColors[0]);
            strokePaint.setAlpha((int) (255 * alpha));
            // The arc's bounds form a 72 dp square centered 4 dp below y, the same circle as the
            // pale track drawn above.
            rect.set(x - (36 * this.density), y - (32 * this.density), x + (36 * this.density), y + (40 * this.density));
            canvas.drawArc(rect, -90f, (360f * ring), false, strokePaint);
            textPaint.setTypeface(numberTypeface);
            textPaint.setTextSize(26 * this.density);
            textPaint.setColor(ColorPalette.slate900);
            textPaint.setAlpha((int) (255 * alpha));
            // Shown minutes are 30 * ring truncated; ring 0.5 shows 15.
            canvas.drawText(String.valueOf((int) (30 * ring)), x, y + (10 * this.density), textPaint);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(11 * this.density);
            textPaint.setColor(ColorPalette.slate500);
            textPaint.setAlpha((int) (255 * alpha));
            canvas.drawText("分钟", x, y + (26 * this.density), textPaint);
            float startX = x - (36 * this.density);
            // The slider end moves 72 dp across the card as ring goes from 0 to 1; at ring 0.5 it
            // sits at the card's center x.
            float endX = startX + ((72 * this.density) * ring);
            rect.set(x - (38 * this.density), y + (60 * this.density), x + (38 * this.density), y + (65 * this.density));
            fillPaint.setColor(Color.rgb(232, 235, 255));
            fillPaint.setAlpha((int) (255 * alpha));
            canvas.drawRoundRect(rect, 3 * this.density, 3 * this.density, fillPaint);
            // The accent fill reuses the track rect, cut off at the slider end.
            rect.right = endX;
            fillPaint.setColor(FeatureShowcaseView.accentColors[0]);
            fillPaint.setAlpha((int) (255 * alpha));
            canvas.drawRoundRect(rect, 3 * this.density, 3 * this.density, fillPaint);
            fillPaint.setColor(-1);
            // The knob is centered on the bar's midline (y + 62.5 dp) at the slider end, a white
            // disc with an accent outline.
            canvas.drawCircle(endX, y + (62.5f * this.density), 8 * this.density, fillPaint);
            strokePaint.setStrokeWidth(3 * this.density);
            strokePaint.setColor(FeatureShowcaseView.accentColors[0]);
            strokePaint.setAlpha((int) (255 * alpha));
            canvas.drawCircle(endX, y + (62.5f * this.density), 7 * this.density, strokePaint);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Draws a white glyph centered at (centerX, centerY). -1 draws a gamepad shape and -2 a play
     * triangle; any other value is used as a drawable resource drawn 28 dp square, tinted white
     * through loadIcon.
     */
    public final void drawIcon(Canvas canvas, int iconRes, float centerX, float centerY, float alpha) {
        float radius;
        float height;
        float offset;
        Path path = this.path;
        Paint fill = this.fillPaint;
        fill.setColor(-1);
        fill.setAlpha((int) (255 * alpha));
        switch (iconRes) {
            case -1:
                // 手柄图形
                radius = 17 * this.density;
                height = 10 * this.density;
                offset = 11 * this.density;
                // The gamepad body is 34 dp wide and 21 dp high, with rounded ends.
                rect.set(centerX - radius, centerY - height, centerX + radius, centerY + offset);
                canvas.drawRoundRect(rect, height, height, fill);
                // The cross and button dots use the first category's color.
                fill.setColor(((AppInfo) FeatureShowcaseView.categories.get(0)).color);
                fill.setAlpha((int) (255 * alpha));
                canvas.drawRect(centerX - offset, centerY - (1.5f * this.density), centerX - (3 * this.density), centerY + (1.5f * this.density), fill);
                canvas.drawRect(centerX - (8.5f * this.density), centerY - (4 * this.density), centerX - (5.5f * this.density), centerY + (4 * this.density), fill);
                float dotOffset = 2 * this.density;
                canvas.drawCircle(centerX + (7 * this.density), centerY - dotOffset, 2.4f * this.density, fill);
                canvas.drawCircle(centerX + offset, centerY + dotOffset, 2.4f * this.density, fill);
                break;
            case -2:
                // 播放三角形
                path.rewind();
                path.moveTo(centerX - (7 * this.density), centerY - (11 * this.density));
                path.lineTo(centerX + (12 * this.density), centerY);
                path.lineTo(centerX - (7 * this.density), centerY + (11 * this.density));
                path.close();
                canvas.drawPath(path, fill);
                break;
            default:
                Drawable icon = loadIcon(iconRes, -1);
                offset = 14f * this.density;
                icon.setBounds((int) (centerX - offset), (int) (centerY - offset), (int) (centerX + offset), (int) (centerY + offset));
                icon.setAlpha((int) (255 * alpha));
                icon.draw(canvas);
                break;
        }
    }

    /**
     * Returns a tinted drawable from the cache, building it once through the activity's
     * tintedDrawable on a miss. The key folds the resource id and tint into one int as iconRes *
     * 31 + tint, with Java int wraparound.
     */
    public final Drawable loadIcon(int iconRes, int tint) {
        Integer key = iconRes * 31 + tint;
        HashMap cache = this.drawableCache;
        Object icon = cache.get(key);
        if (icon == null) {
            icon = controller.activity.tintedDrawable(iconRes, tint);
            cache.put(key, icon);
        }
        return (Drawable) icon;
    }

    /**
     * Draws the header for chapter: a white circle with the step number 01 to 03 in the chapter's
     * accent color, a 24 dp bold title beside it, and the description below at 86% alpha. As alpha
     * drops, everything slides down by up to 10 dp; alpha 0.5 moves it 5 dp.
     */
    public final void drawStepBadge(Canvas canvas, int chapter, float alpha) {
        int alpha2 = (int) (255 * alpha);
        float slide = (1f - alpha) * 10 * this.density;
        Paint fill = this.fillPaint;
        fill.setColor(-1);
        fill.setAlpha(alpha2);
        canvas.drawCircle(36 * this.density, 50 * this.density + slide, 16 * this.density, fill);
        textPaint.setTypeface(numberTypeface);
        textPaint.setTextSize(14 * this.density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(FeatureShowcaseView.accentColors[chapter]);
        textPaint.setAlpha(alpha2);
        canvas.drawText("0" + (chapter + 1), 36 * this.density, 55 * this.density + slide, textPaint);
        textPaint.setTypeface(boldTypeface);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(-1);
        textPaint.setAlpha(alpha2);
        textPaint.setTextSize(24 * this.density);
        canvas.drawText((String) FeatureShowcaseView.featureTitles.get(chapter), 62 * this.density, 59 * this.density + slide, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(14 * this.density);
        textPaint.setAlpha((int) (alpha2 * 0.86f));
        canvas.drawText((String) FeatureShowcaseView.featureDescriptions.get(chapter), 20 * this.density, 92 * this.density + slide, textPaint);
    }

    /**
     * Chapter 1 scene. The game-time card's bar drains between 500 and 1800, then shakes and shows
     * the alarm until 4050, and refills between 4050 and 4500. Meanwhile a quiz card pops up, a
     * hand taps its correct answer, and a +5 pill flies up into the card.
     */
    public final void drawTimerScene(Canvas canvas, float time, float alpha) {
        float shake;
        int alpha2 = (int) (255 * alpha);
        float baseProgress = LorreVelHelper.progressEase(time, 500f, 1800f, false);
        float endProgress = LorreVelHelper.easeOutCubic(LorreVelHelper.progressEase(time, 4050f, 4500f, true));

        // 4050 之前计时条逐渐耗尽，之后再涨回
        float progress = (time < 4050f) ? (1f - baseProgress) : (endProgress);

        // Alarm state covers 1800 to 4050 with both ends included; it switches the color, the icon
        // and the label.
        boolean alarm2 = ((time >= 1800f) && (time <= 4050f));

        float shakeTime;
        float width;
        float height;

        if ((time >= 1800f) && (time <= 2150f)) {
            shakeTime = time - 1800f;
            // A decaying shake: the amplitude falls linearly from 4 dp to 0 over 350 units.
            // Example: shakeTime 175 gives an amplitude of 2 dp.
            shake = 4 * this.density * (float) Math.sin(shakeTime / 22f) * (1f - shakeTime / 350f);
        } else {
            shake = 0f;
        }

        width = 340 * this.density;
        height = 50 * this.density;
        int save = canvas.save();
        // The translate happens before the try block, but restoreToCount(save) in finally still
        // undoes it, because save was taken first.
        canvas.translate(shake, 0f);
        try {
            rect.set(0f, 0f, width, height);
            fillPaint.setColor(-1);
            fillPaint.setAlpha(alpha2);
            canvas.drawRoundRect(rect, 25 * this.density, 25 * this.density, fillPaint);
            int progressColor = (alarm2 ? Color.rgb(245, 101, 72) : Color.rgb(16, 185, 129));

            int accentAlpha = (int) (40 * alpha);
            // 40 * alpha must fit a color channel; scene alpha from 0 to 1 gives 0 to 40, and
            // anything else throws.
            if (accentAlpha < 0 || accentAlpha > 255) {
                throw new IllegalArgumentException("alpha must be between 0 and 255.");
            }

            // Puts the 40-level alpha on progressColor's RGB, giving a faint tinted disc behind
            // the icon.
            fillPaint.setColor((accentAlpha << 24) | (progressColor & 0x00FFFFFF));
            canvas.drawCircle(26 * this.density, 25 * this.density, 17 * this.density, fillPaint);
            Drawable icon;
            if (alarm2) {
                icon = (Drawable) loadIcon(R.drawable.qg_ic_bell, progressColor);
            } else {
                icon = (Drawable) loadIcon(R.drawable.qg_ic_clock, progressColor);
            }
            icon.setBounds((int) (16 * this.density), (int) (15 * this.density), (int) (36 * this.density), (int) (35 * this.density));
            icon.setAlpha(alpha2);
            icon.draw(canvas);
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(13 * this.density);
            textPaint.setTextAlign(Paint.Align.LEFT);
            int textColor;
            if (alarm2) {
                textColor = progressColor;
            } else {
                textColor = ColorPalette.slate900;
            }
            textPaint.setColor(textColor);
            textPaint.setAlpha(alpha2);

            String label;
            if (alarm2) {
                label = "时间到，先答题";
            } else {
                // Outside the alarm, the label changes once the bar starts refilling at 4050.
                if (time >= 4050f) label = "赢得游戏时间";
                else label = "游戏时间";
            }

            canvas.drawText(label, 52 * this.density, 30 * this.density, textPaint);
            float barLeft = 170 * this.density;
            float barTop = 20 * this.density;
            float barBottom = 30 * this.density;
            float barRadius = 5 * this.density;
            rect.set(barLeft, barTop, 270 * this.density, barBottom);
            fillPaint.setColor(Color.rgb(236, 240, 244));
            fillPaint.setAlpha(alpha2);
            canvas.drawRoundRect(rect, barRadius, barRadius, fillPaint);
            if (progress > 0f) {
                // The fill runs from the bar's left edge for progress * 100 dp, inside the 100 dp
                // track from 170 to 270 dp.
                rect.right = 100 * this.density * progress + rect.left;
                int start = Color.rgb(245, 101, 72);
                int end = Color.rgb(16, 185, 129);
                // The blend weight is min(1, 1.6 * progress); 0.5 gives 0.8, and from 0.625 upward
                // the fill is fully green.
                float endCoeff = progress * 1.6f;
                endCoeff = 1f < endCoeff ? 1f : endCoeff;

                fillPaint.setColor(androidx.core.graphics.ColorUtils.blendARGB(start, end, endCoeff));
                fillPaint.setAlpha(alpha2);
                canvas.drawRoundRect(rect, barRadius, barRadius, fillPaint);
            }
            float maxSeconds = (float) 300;
            // Remaining seconds are progress * 300, truncated; progress 0.5 gives 150, shown as
            // 2:30.
            int formattedTime = (int) ((maxSeconds * progress));
            textPaint.setTypeface(numberTypeface);
            textPaint.setTextSize(14 * this.density);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            int timeColor;
            if (alarm2) {
                timeColor = progressColor;
            } else {
                timeColor = ColorPalette.slate900;
            }
            textPaint.setColor(timeColor);
            textPaint.setAlpha(alpha2);

            int minutes = formattedTime / 60;
            int seconds = formattedTime % 60;
            String timeText = String.format("%d:%02d", Arrays.copyOf(new Object[]{minutes, seconds}, 2));
            canvas.drawText(timeText, 324 * this.density, 30 * this.density, textPaint);
        } finally {
            canvas.restoreToCount(save);
        }

        float answerReveal = LorreVelHelper.easeOutBack(LorreVelHelper.progressEase(time, 2050f, 2450f, true));
        if ((answerReveal > 0f)) {
            float centerX = 170 * this.density;
            float pivotY = 138 * this.density;
            // Capping at 1 keeps the offset from going negative; the card slides up from 30 dp
            // below its resting place.
            float offsetY = (1f - (answerReveal > 1f ? 1f : answerReveal)) * 30 * this.density;
            int layerCount = canvas.save();
            try {
                canvas.translate(0f, offsetY);
                // The card scales from 0.9 to 1.0 with the uncapped reveal value.
                float scale = 0.1f * answerReveal + 0.9f;
                canvas.scale(scale, scale, centerX, pivotY);
                rect.set(centerX - (128 * this.density), 70 * this.density, centerX + (128 * this.density), 214 * this.density);
                fillPaint.setColor(Color.argb((int) (50 * alpha), 6, 78, 59));
                rect.offset(0f, 4 * this.density);
                canvas.drawRoundRect(rect, 22 * this.density, 22 * this.density, fillPaint);
                rect.offset(0f, -4 * this.density);
                fillPaint.setColor(-1);
                fillPaint.setAlpha(alpha2);
                canvas.drawRoundRect(rect, 22 * this.density, 22 * this.density, fillPaint);
                textPaint.setTypeface(boldTypeface);
                textPaint.setTextSize(11 * this.density);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(Color.rgb(16, 163, 116));
                textPaint.setAlpha(alpha2);
                canvas.drawText("第 1 题", centerX, 94 * this.density, textPaint);
                textPaint.setTypeface(numberTypeface);
                textPaint.setTextSize(26 * this.density);
                textPaint.setColor(ColorPalette.slate900);
                textPaint.setAlpha(alpha2);
                canvas.drawText("3 + 4 = ?", centerX, 130 * this.density, textPaint);

                float choiceReveal = LorreVelHelper.progressEase(time, 3150f, 3350f, true);

                Iterator iterator = d1.j_2.Z(new String[]{"6", "7"}).iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    String choice = (String) iterator.next();
                    // Choice boxes are 108 dp wide, 8 dp apart: index 0 starts at centerX - 112 dp
                    // and index 1 at centerX + 4 dp.
                    float innerX = index * 116 * this.density + (centerX - 112 * this.density);
                    int next = index + 1;
                    rect.set(innerX, 150 * this.density, innerX + (108 * this.density), 196 * this.density);
                    // 第二个选项是正确答案，逐渐变绿
                    boolean green = (index == 1) && (choiceReveal > 0f);

                    int greenColor = Color.rgb(34, 197, 94);
                    int neutralColor = Color.rgb(244, 246, 250);
                    if (green) {
                        neutralColor = androidx.core.graphics.ColorUtils.blendARGB(neutralColor, greenColor, choiceReveal);
                    }

                    fillPaint.setColor(neutralColor);
                    fillPaint.setAlpha(alpha2);
                    canvas.drawRoundRect(rect, 14 * this.density, 14 * this.density, fillPaint);

                    // Past halfway through the green blend, the label turns white to keep
                    // contrast.
                    textPaint.setColor((green && (choiceReveal > 0.5f)) ? -1 : ColorPalette.slate900);
                    textPaint.setAlpha(alpha2);
                    textPaint.setTextSize(20 * this.density);
                    canvas.drawText(choice, rect.centerX(), rect.centerY() + (7 * this.density), textPaint);

                    if (green && (choiceReveal >= 1f)) {
                        // The check appears only once the green blend is complete.
                        Drawable checkIcon = (Drawable) loadIcon(R.drawable.qg_ic_check, -1);
                        checkIcon.setBounds((int) (rect.right - 30 * this.density), (int) (rect.centerY() - (9 * this.density)), (int) (rect.right - 12 * this.density), (int) (rect.centerY() + (9 * this.density)));
                        checkIcon.setAlpha(alpha2);
                        checkIcon.draw(canvas);
                    }
                    index = next;
                }

                float burst = LorreVelHelper.progressEase(time, 3200f, 3800f, false);
                // Particles show only strictly inside the burst, between 0.01 and 0.99, so none
                // sit at the start point or linger at zero alpha.
                if ((0.01f <= burst) && (burst <= 0.99f)) {
                    for (int particle = 0; particle < 8; particle++) {
                        float distance = (34 * burst + 20) * this.density;
                        int[] highlightColors = FeatureShowcaseView.highlightColors;
                        fillPaint.setColor(highlightColors[particle % highlightColors.length]);
                        fillPaint.setAlpha((int) ((1f - burst) * alpha2));
                        // 0.785 is close to a quarter of pi, so the 8 particles are spread evenly
                        // around a full circle.
                        double angle = particle * 0.785f;
                        // The burst is centered on (centerX + 58 dp, 173 dp), the middle of the
                        // second choice box, which spans centerX + 4 to + 112 dp and 150 to 196
                        // dp. Particles move out from 20 to 54 dp while fading.
                        canvas.drawCircle(((float) Math.cos(angle)) * distance + (58 * this.density + centerX), ((float) Math.sin(angle)) * distance + 173 * this.density, 3.4f * this.density, fillPaint);
                    }
                }
            } finally {
                canvas.restoreToCount(layerCount);
            }
        }

        float energyReveal = LorreVelHelper.easeOutCubic(LorreVelHelper.progressEase(time, 2600f, 3100f, true));
        if ((energyReveal > 0f) && (time < 3700f)) {
            float startX = 300 * this.density;
            // Between 2600 and 3100 the hand moves in a straight line from (300, 240) dp to (220,
            // 176) dp.
            float handX = (220 * this.density - startX) * energyReveal + startX;
            float startY = 240 * this.density;
            float handY = (176 * this.density - startY) * energyReveal + startY;

            // tapOrder is 0 or less exactly when time is at least 3100; it drives the press scale
            // and the tap ring.
            int tapOrder = 3100.0f < time ? -1 : 3100.0f == time ? 0 : 1;
            // 3100 到 3300 之间手指按下
            float scale = ((tapOrder <= 0) && (time <= 3300f)) ? 0.88f : 1f;

            // The hand fades out between 3450 and 3700; the time < 3700 check above then stops
            // drawing it.
            int handAlpha = (int) ((1f - LorreVelHelper.progressEase(time, 3450f, 3700f, true)) * alpha2);
            handDrawable.setAlpha(handAlpha);

            int layerCount = canvas.save();
            try {
                canvas.scale(scale, scale, handX, handY);
                // The hand image is 48 dp square; its left edge is 16 dp left of handX and its top
                // is at handY.
                handDrawable.setBounds((int) (handX - 16 * this.density), (int) handY, (int) (handX + 32 * this.density), (int) (handY + 48 * this.density));
                handDrawable.draw(canvas);
            } finally {
                canvas.restoreToCount(layerCount);
            }

            if ((tapOrder <= 0) && (time <= 3500f)) {
                // The tap ring grows from a 10 dp to a 32 dp radius between 3100 and 3500 while
                // fading out.
                float burstProgress = LorreVelHelper.progressEase(time, 3100.0f, 3500.0f, true);

                strokePaint.setColor(-1);
                strokePaint.setStrokeWidth(3 * this.density);
                strokePaint.setAlpha((int) ((1f - burstProgress) * alpha2));

                float ringSize = (22 * burstProgress + 10) * this.density;
                // With the hand at rest, the ring center is (228, 178) dp, inside the second
                // choice box.
                canvas.drawCircle(8 * this.density + handX, 2 * this.density + handY, ringSize, strokePaint);
            }
        }

        float exitReveal = LorreVelHelper.easeOutCubic(LorreVelHelper.progressEase(time, 3500f, 4100f, true));
        // The reward pill travels between 3500 and 4100 and is not drawn from 4300 on.
        if ((exitReveal > 0f) && (time < 4300f)) {
            float startX = 228 * this.density;
            float startY = 150 * this.density;

            // 奖励标签飞向顶部计时条
            float coinX = (220 * this.density - startX) * exitReveal + startX;
            // The end point (220, 25) dp lies on the game-time bar (170 to 270 dp) at the card's
            // vertical center, because the card is 50 dp tall.
            float coinY = (25 * this.density - startY) * exitReveal + startY;

            // The pill shrinks to 0.75 of its size by the end of the flight.
            float scale = 1f - (exitReveal * 0.25f);
            int layerCount = canvas.save();
            try {
                canvas.scale(scale, scale, coinX, coinY);
                float halfHeight = 15 * this.density;
                rect.set(coinX - 44 * this.density, coinY - halfHeight, coinX + 44 * this.density, coinY + halfHeight);
                fillPaint.setColor(Color.rgb(255, 196, 61));
                // The pill fades out between 4100 and 4300, after the bar refill has begun at
                // 4050.
                fillPaint.setAlpha((int) ((1f - LorreVelHelper.progressEase(time, 4100f, 4300f, true)) * alpha2));
                canvas.drawRoundRect(rect, halfHeight, halfHeight, fillPaint);
                textPaint.setTypeface(boldTypeface);
                textPaint.setTextSize(13 * this.density);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(Color.rgb(120, 53, 15));
                // The label copies the pill's alpha so both fade together.
                textPaint.setAlpha(fillPaint.getAlpha());
                canvas.drawText("+5 分钟", coinX, coinY + (5 * this.density), textPaint);
            } finally {
                canvas.restoreToCount(layerCount);
            }
        }
    }

    /**
     * Chapter 2 scene. A mascot pops in and bobs, then the child's question bubble appears, then
     * typing dots. An AI hint bubble follows and fills in over time, then a struck-out
     * direct-answer button and a highlighted step-by-step button.
     */
    public final void drawHintScene(Canvas canvas, float time, float alpha) {
        int alpha2 = (int) (255 * alpha);
        Drawable wave = this.waveDrawable;
        float questionPop = LorreVelHelper.easeOutBack(LorreVelHelper.progressEase(time, 450f, 900f, true));
        if ((questionPop > 0f)) {
            int layerCount = canvas.save();
            double wavePhase = time / 380f;
            try {
                // The mascot slides up from 26 dp below while bobbing plus or minus 3 dp on
                // sin(time / 380); the slide amount is capped so it never rises past its resting
                // place.
                canvas.translate(0f, ((1 - (questionPop > 1f ? 1f : questionPop)) * 26 * density) + ((float) Math.sin(wavePhase) * 3 * density));
                wave.setAlpha(alpha2);
                // The wave image is 128 dp square with its top at 70 dp.
                wave.setBounds(0, (int) (70 * density), (int) (128 * density), (int) (198 * density));
                wave.draw(canvas);
            } finally {
                canvas.restoreToCount(layerCount);
            }
        }

        float bubblePop = LorreVelHelper.easeOutBack(LorreVelHelper.progressEase(time, 1000f, 1300f, true));
        if ((bubblePop > 0f)) {
            // The right edge is at 340 dp, the right side of the design box; with minWidth 0 the
            // width follows the text.
            drawBubble(canvas, a.a_2.y("这道题怎么做呀？"), 340 * density, 8 * density, true, bubblePop, alpha2, 0f);
        }

        // Dots show from 1500 to 2150 inclusive, at the same (132, 60) dp spot the hint bubble
        // takes from 2150, so the bubble replaces them; at exactly 2150 both are drawn.
        if ((1500f <= time) && (time <= 2150f)) {
            // 正在输入的三个跳动圆点
            float dotX = 132 * density;
            float dotY = 60 * density;
            rect.set(dotX, dotY, dotX + (62 * density), dotY + (34 * density));
            fillPaint.setColor(-1);
            fillPaint.setAlpha(alpha2);
            canvas.drawRoundRect(rect, 17 * density, 17 * density, fillPaint);

            for (int dot = 0; dot < 3; dot++) {
                // Each dot's phase lags the previous by 130, so the dots bounce one after another,
                // rising by up to their 4 dp radius.
                float bounce = Math.abs((float) Math.sin((time - dot * 130f) / 160f));
                fillPaint.setColor(FeatureShowcaseView.accentColors[2]);
                fillPaint.setAlpha((int) (alpha2 * 0.7f));
                float dotRadius = 4 * density;
                canvas.drawCircle(dotX + ((17 + 14 * dot) * density), dotY + (17 * density) - (bounce * dotRadius), dotRadius, fillPaint);
            }
        }

        if (time >= 2150f) {
            // 按进度逐字显示提示
            int hintStep = (int) (14 * LorreVelHelper.progressEase(time, 2150f, 3200f, false));
            // The step is 14 times the progress between 2150 and 3200, truncated and raised to at
            // least 1.
            hintStep = 1 > hintStep ? 1 : hintStep;
            float aiWidth = 188 * density;

            String firstLine = "先想一想：";
            List bubbleLines;
            // Steps 1 to 5 build a single line from the first sentence. Above 5, the bubble holds
            // the full first line plus a second line built from hintStep - 5 and the second
            // sentence; hintStep 9 passes 4.
            if (hintStep <= 5) {
                bubbleLines = a.a_2.y(y1.i_2.C0(hintStep, firstLine));
            } else {
                bubbleLines = d1.j_2.Z(new String[]{firstLine, y1.i_2.C0(hintStep - 5, "题目给了哪些条件？")});
            }

            float bX = 132 * density;
            float bY = 60 * density;
            // A 188 dp minimum width keeps the bubble from widening while its text fills in, as
            // long as the text stays narrower than 156 dp.
            drawBubble(canvas, bubbleLines, bX, bY, false, 1f, alpha2, aiWidth);
        }

        float answerScale = LorreVelHelper.easeOutBack(LorreVelHelper.progressEase(time, 3500f, 3800f, true));
        if ((answerScale > 0f)) {
            // Translucent white pill with a close icon, its label dimmed and crossed by the
            // underline; it pops in between 3500 and 3800.
            drawButton(canvas, 132 * density, 138 * density, "直接给答案", -1, Color.argb((int) (70 * alpha), 255, 255, 255), R.drawable.qg_ic_close, answerScale, alpha2, true);
        }

        float guidanceScale = LorreVelHelper.easeOutBack(LorreVelHelper.progressEase(time, 3900f, 4200f, true));
        if ((guidanceScale > 0f)) {
            // 42 dp lower: a white pill with an accent-colored label and check icon and no line,
            // popping in between 3900 and 4200.
            drawButton(canvas, 132 * density, 180 * density, "一步步引导你思考", FeatureShowcaseView.accentColors[2], -1, R.drawable.qg_ic_check, guidanceScale, alpha2, false);
        }
    }

    /**
     * Renders one frame. The local scene time comes from the controller's cycleTime and
     * lastChapter. The previous background shows until a circular reveal of the current scene
     * completes. The header and scaled scene are drawn inside that clip, and the top progress
     * segments go on last.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        Path path = this.path;
        float density = this.density;
        FeatureShowcaseView controller = this.controller;
        int chapter = controller.lastChapter;
        // lastChapter is -1 right after a tap, so it is treated as chapter 0.
        if (chapter < 0) {
            chapter = 0;
        }
        // Time within the current chapter; example: cycleTime 6000 in chapter 1 gives 800.
        float time = controller.cycleTime - chapter * 5200.0F;
        float width = getWidth();
        float height = getHeight();
        // The reveal circle grows over the first 520 units of a chapter.
        float reveal = LorreVelHelper.easeOutCubic(LorreVelHelper.progressEase(time, 0.0F, 520.0F, true));
        if (reveal < 1.0F) {
            // 圆形展开尚未完成时，先画上一个场景的背景
            drawBackground(canvas, (chapter + 2) % 3, controller.cycleTime - time - 1.0F, width, height);
        }
        int save = canvas.save();
        try {
            if (reveal < 1.0F) {
                path.rewind();
                // A radius of reveal times the view diagonal: at reveal 1 the circle reaches every
                // corner from any center inside the view, so the clip covers the whole view.
                path.addCircle(0.5F * width, 0.62F * height, reveal * (float) Math.hypot(width, height), Path.Direction.CW);
                canvas.clipPath(path);
            }
            // The new background uses the full cycleTime, so its particles keep moving.
            drawBackground(canvas, chapter, controller.cycleTime, width, height);
            float fadeIn = LorreVelHelper.progressEase(time, 440.0F, 780.0F, true);
            // Scene alpha is the product of a fade-in between 440 and 780 and a fade-out between
            // 4940 and 5200, so it is 0 at both ends of a chapter.
            float sceneAlpha = (1.0F - LorreVelHelper.progressEase(time, 4940.0F, 5200.0F, true)) * fadeIn;
            drawStepBadge(canvas, chapter, sceneAlpha);
            float top = 112 * density;
            // Height left below the 112 dp header, minus the bottom inset and a 10 dp margin; the
            // scene is skipped when this is 72 dp or less.
            float available = height - controller.getBottomInset() - 10 * density - top;
            if (available > 72 * density) {
                // 场景按 340x220 的设计尺寸缩放后居中
                float sceneWidth = 340 * density;
                float sceneHeight = 220 * density;
                // Fits the 340x220 dp design inside the width minus 32 dp and the available
                // height, at most 1.18x. Example: width 360 dp with 300 dp available gives
                // min(1.18, 0.965, 1.36) = 0.965.
                float scale = Math.min(1.18F, Math.min((width - 32 * density) / sceneWidth, available / sceneHeight));
                int save1 = canvas.save();
                // Centers the scaled box horizontally, and vertically within the band that starts
                // at top.
                canvas.translate((width - sceneWidth * scale) / 2, (available - sceneHeight * scale) / 2 + top);
                try {
                    canvas.scale(scale, scale);
                    // Chapter 0 draws the task grid, chapter 1 the timer scene, and any other
                    // value the hint scene.
                    if (chapter != 0) {
                        if (chapter != 1) {
                            drawHintScene(canvas, time, sceneAlpha);
                        } else {
                            drawTimerScene(canvas, time, sceneAlpha);
                        }
                    } else {
                        drawTaskGrid(canvas, time, sceneAlpha);
                    }
                } finally {
                    canvas.restoreToCount(save1);
                }
            }
        } finally {
            // The state is restored before the progress bars, so they are never clipped by the
            // reveal circle or scaled.
            canvas.restoreToCount(save);
        }
        // 顶部的三段进度条
        float gap = 6 * density;
        float margin = 16 * density;
        // Three equal segments between 16 dp margins with 6 dp gaps; a 360 dp wide view gives (360
        // - 32 - 12) / 3 = 105.3 dp each.
        float segment = (width - 2 * margin - 2 * gap) / 3;
        for (int i = 0; i < 3; i++) {
            float left = (segment + gap) * i + margin;
            RectF rect = this.rect;
            rect.set(left, 12 * density, left + segment, 15 * density);
            Paint fill = this.fillPaint;
            fill.setColor(Color.argb(70, 255, 255, 255));
            float radius = 2 * density;
            canvas.drawRoundRect(rect, radius, radius, fill);
            float filled;
            // Earlier segments are full and later ones empty; the current one uses time / 5200,
            // passed with bounds 0 and 1.
            if (i < chapter) {
                filled = 1.0F;
            } else if (i > chapter) {
                filled = 0.0F;
            } else {
                filled = i0.k_2.r(time / 5200.0F, 0.0F, 1.0F);
            }
            if (filled > 0.0F) {
                rect.right = filled * segment + left;
                fill.setColor(-1);
                canvas.drawRoundRect(rect, radius, radius, fill);
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilt on every size change because the gradient runs from the chapter's accent color
        // at the top-left to its secondary color at (0.35 * w, h); CLAMP extends the end colors
        // beyond that line.
        for (int i = 0; i < 3; i++) {
            gradients[i] = new LinearGradient(0.0F, 0.0F, w * 0.35F, h, FeatureShowcaseView.accentColors[i], FeatureShowcaseView.secondaryColors[i], Shader.TileMode.CLAMP);
        }
    }
}
