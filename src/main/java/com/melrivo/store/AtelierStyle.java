/*
 * Holds a process-wide colour palette in static fields and builds the app's styled backgrounds
 * from it. configure rewrites the mutable colours from one dark-mode flag. button returns a
 * rounded shape filled with BRAND. silk returns a custom Drawable that paints several layers
 * inside a rounded clip: a diagonal base gradient, a radial glow, the wave bands, an optional
 * corner ribbon and a one-pixel outline. Silk reads dark and LINE each time it draws, so a later
 * configure call shows up only on the next redraw.
 */
package com.melrivo.store;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class AtelierStyle {
    /**
     * Final and the same in both modes; light mode also copies it into PINK.
     */
    static final int BRAND = 0xffc2185b;
    /**
     * These fields start with values that differ in places from configure's dark set (BACKGROUND,
     * for example), so they hold until configure first runs.
     */
    static boolean dark = true;
    static int BACKGROUND = 0xff0d0b0d;
    static int SURFACE = 0xff191217;
    static int TEXT = 0xfffff8fc;
    static int MUTED = 0xffd1b8c4;
    static int PINK = 0xfff02b88;
    static int LINE = 0xff502a3e;
    static int BLUSH = 0xff301521;
    static int GREEN = 0xff9fe2bf;

    static void configure(boolean darkMode) {
        dark = darkMode;
        BACKGROUND = darkMode ? 0xff100d10 : 0xfff6f6f8;
        SURFACE = darkMode ? 0xff1d171d : 0xffffffff;
        TEXT = darkMode ? 0xfffff8fc : 0xff272a34;
        MUTED = darkMode ? 0xffd1b8c4 : 0xff737782;
        PINK = darkMode ? 0xfff3a8c4 : BRAND;
        LINE = darkMode ? 0xff49313d : 0xffe5e5ea;
        BLUSH = darkMode ? 0xff35212c : 0xfffce8f0;
        GREEN = darkMode ? 0xff9fe2bf : 0xff216445;
    }

    private AtelierStyle() {}

    static GradientDrawable button(float radius) {
        // Both gradient stops are BRAND, so the result is a solid fill and the orientation has no
        // visible effect.
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BRAND, BRAND});
        shape.setCornerRadius(radius);
        return shape;
    }

    static Drawable silk(float radius, boolean hero) {
        return new Silk(radius, hero);
    }

    private static final class Silk extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;
        private final boolean hero;
        /**
         * Kept apart from the paint because each layer overwrites the paint's alpha; every layer
         * scales from this value instead.
         */
        private int alpha = 0xff;
        Silk(float radius, boolean hero) {
            this.radius = radius;
            this.hero = hero;
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Empty bounds draw nothing, so no paths or shaders are built for a zero-size area.
            if (b.isEmpty()) return;
            // Restoring to this count at the end undoes the translate and the clip, leaving the
            // caller's canvas as it was.
            int saved = canvas.save();
            canvas.translate(b.left, b.top);
            float w = b.width();
            float h = b.height();
            Path clip = new Path();
            clip.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
            // The waves run from -0.15w to 1.15w, so without this clip they would spill past the
            // rounded corners and the sides.
            canvas.clipPath(clip);

            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(alpha);
            // Only a hero in light mode gets the pale base; every other case uses the dark base
            // that ends in BRAND.
            paint.setShader(new LinearGradient(0, 0, w, h, hero && !dark
                    ? new int[]{0xfffff8fb, 0xfff8e8ee, 0xfff1d8e2}
                    : new int[]{0xff501025, 0xff291c22, BRAND}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            // The glow is centred at (0.92w, 0.12h) with radius 0.8w and fades to transparent, so
            // it tints only the upper-right area over the base.
            paint.setShader(new RadialGradient(w * .92f, h * .12f, w * .8f, new int[]{0x66711c3b, 0x33291c22, 0x00291c22}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);

            // Seven stacked translucent waves, each shifted slightly further down.
            for (int i = 0; i < 7; i++) {
                // With i running 0 to 6, the last band sits 6 × 0.028 = 0.168 of the height below
                // the first.
                float spread = i * .028f;
                Path wave = new Path();
                // Hero bands start in the lower part of the area at 0.71h; other bands start near
                // the top at 0.05h.
                float baseline = hero ? .71f : .05f;
                wave.moveTo(-w * .15f, baseline * h + spread * h);
                wave.cubicTo(w * .22f, (hero ? 1.09f : .02f) * h + spread * h,
                        w * .66f, (hero ? .58f : .93f) * h + spread * h,
                        w * 1.15f, (hero ? .94f : .84f) * h + spread * h);
                // The top edge curves from left to right, this line drops down the right side, and
                // the second curve brings the bottom edge back, so close() yields a filled band.
                wave.lineTo(w * 1.15f, (hero ? 1.2f : 1) * h + spread * h);
                wave.cubicTo(w * .62f, (hero ? .69f : 1.08f) * h + spread * h,
                        w * .18f, (hero ? 1.13f : .2f) * h + spread * h,
                        -w * .15f, (hero ? .86f : .22f) * h + spread * h);
                wave.close();
                paint.setShader(new LinearGradient(w * .10f, h * .30f, w * .85f, h, new int[]{0xcc501025, 0xff9d5671, BRAND, 0xff291c22}, new float[]{0, .36f, .51f, 1}, Shader.TileMode.CLAMP));
                // Example at full alpha 255: dark or non-hero bands run from round(255 × 0.36) =
                // 92 at i=0 to round(255 × 0.78) = 199 at i=6; light hero bands run from 26 to 64.
                paint.setAlpha(Math.round(alpha * (hero && !dark
                        ? .10f + i * .025f
                        : .36f + i * .07f)));
                canvas.drawPath(wave, paint);
            }

            if (hero) {
                Path ribbon = new Path();
                ribbon.moveTo(w * .75f, 0);
                ribbon.cubicTo(w * .81f, h * .10f, w * .95f, h * .20f, w, h * .35f);
                ribbon.lineTo(w, 0);
                ribbon.close();
                // The wave loop left the paint at a scaled alpha, so it is reset before the ribbon
                // is painted.
                paint.setAlpha(alpha);
                paint.setShader(new LinearGradient(w * .73f, 0, w, h * .2f, new int[]{BRAND, 0xff501025, 0xffd9a7b9}, null, Shader.TileMode.CLAMP));
                canvas.drawPath(ribbon, paint);
            }
            // The shader is cleared so the stroke uses the flat LINE colour, and setColor also
            // sets the alpha, which is why setAlpha must follow it.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(LINE);
            paint.setAlpha(alpha);
            // The inset of half a pixel keeps the one-pixel stroke fully inside the bounds and the
            // clip.
            canvas.drawRoundRect(.5f, .5f, w - .5f, h - .5f, radius, radius, paint);
            canvas.restoreToCount(saved);
        }

        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        /**
         * Always translucent, because the corners are clipped and most layers have partial alpha.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
