/*
 * Draws one of a fixed set of outline icons, chosen by the kind string, as an Android Drawable.
 * Every shape is laid out on a 24 by 24 grid that draw() translates and scales onto the bounds, so
 * the icon follows whatever size it is given. One Paint is shared by all shapes and by setAlpha
 * and setColorFilter. It strokes by default and switches to fill only briefly, for the filled
 * shapes.
 */
package com.melrivo.store;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class PremiumIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind;

    /**
     * Stroke width is in grid units, so it scales with the bounds: at 48 pixels wide the line
     * draws about 3.4 pixels thick.
     */
    PremiumIcon(String kind, int color) {
        this.kind = kind;
        paint.setColor(color);
        paint.setStrokeWidth(1.7f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Width and height scale separately, so non-square bounds stretch the icon; 36 by 24 pixel
        // bounds give scales of 1.5 and 1.
        float scaleX = getBounds().width() / 24f;
        float scaleY = getBounds().height() / 24f;
        canvas.scale(scaleX, scaleY);
        // A new path is built on each call. Shapes with several outlines add them as subpaths
        // before a single drawPath.
        Path path = new Path();
        // kind must not be null, because switching on a null String throws. Any unmatched kind
        // falls through to the default circle.
        switch (kind) {
            case "heart": case "heartFill":
                // The style is paint state. It is reset to STROKE right after drawing, or later
                // draws would start filled.
                if (kind.equals("heartFill")) paint.setStyle(Paint.Style.FILL);
                path.moveTo(12, 21); path.cubicTo(9, 18, 2, 13, 2, 8); path.cubicTo(2, 2, 9, 1, 12, 6);
                path.cubicTo(15, 1, 22, 2, 22, 8); path.cubicTo(22, 13, 15, 18, 12, 21);
                canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); break;
            case "bag":
                canvas.drawRoundRect(4, 8, 20, 21, 2, 2, paint); canvas.drawArc(8, 2, 16, 14, 180, 180, false, paint); break;
            case "location":
                // The control points at y -1 lie above the grid to round the pin's top. The curve
                // itself peaks at y 1.5, so it stays inside the grid.
                path.moveTo(12, 22); path.cubicTo(9, 18, 4, 12, 4, 9); path.cubicTo(4, -1, 20, -1, 20, 9);
                path.cubicTo(20, 12, 15, 18, 12, 22); canvas.drawPath(path, paint); canvas.drawCircle(12, 9, 3, paint); break;
            case "account":
                // The arc is the upper half of an oval centred at y 20.5, so the shoulders run
                // from y 14 down to near the base line at y 20.
                canvas.drawCircle(12, 7, 4, paint); canvas.drawArc(4, 14, 20, 27, 180, 180, false, paint);
                canvas.drawLine(4, 20, 20, 20, paint); break;
            case "home":
                path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10); path.moveTo(5, 9); path.lineTo(5, 21);
                path.lineTo(10, 21); path.lineTo(10, 15); path.lineTo(14, 15); path.lineTo(14, 21); path.lineTo(19, 21);
                path.lineTo(19, 9); canvas.drawPath(path, paint); break;
            case "play":
                path.moveTo(9, 6); path.lineTo(18, 12); path.lineTo(9, 18); path.close(); canvas.drawPath(path, paint); break;
            case "video":
                canvas.drawRoundRect(3, 4, 21, 20, 3, 3, paint); path.moveTo(10, 8); path.lineTo(16, 12); path.lineTo(10, 16);
                path.close(); canvas.drawPath(path, paint); break;
            case "bell":
                path.moveTo(5, 16); path.lineTo(7, 13); path.lineTo(7, 9); path.cubicTo(7, 2, 17, 2, 17, 9);
                path.lineTo(17, 13); path.lineTo(19, 16); path.close(); canvas.drawPath(path, paint);
                canvas.drawArc(9, 16, 15, 22, 0, 180, false, paint); canvas.drawLine(12, 2, 12, 4, paint); break;
            case "menu":
                // y takes 5, 12 and 19, giving three bars seven units apart.
                for (int y = 5; y <= 19; y += 7) canvas.drawLine(3, y, 21, y, paint); break;
            case "search":
                canvas.drawCircle(10, 10, 6, paint); canvas.drawLine(15, 15, 21, 21, paint); break;
            case "back":
                path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19); canvas.drawPath(path, paint);
                canvas.drawLine(4, 12, 16, 12, paint); break;
            case "share":
                canvas.drawCircle(18, 5, 2.5f, paint); canvas.drawCircle(6, 12, 2.5f, paint); canvas.drawCircle(18, 19, 2.5f, paint);
                canvas.drawLine(8.5f, 11, 15.5f, 6, paint); canvas.drawLine(8.5f, 13, 15.5f, 18, paint); break;
            case "settings":
                canvas.drawCircle(12, 12, 4, paint);
                // Eight ticks at 45-degree steps run from radius 8 to 10, outside the ring drawn
                // after the loop.
                for (int i = 0; i < 8; i++) {
                    double a = (float) (Math.PI * i / 4.0);
                    canvas.drawLine(12 + (float) Math.cos(a) * 8, 12 + (float) Math.sin(a) * 8,
                            12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10, paint);
                }
                canvas.drawCircle(12, 12, 8, paint); break;
            case "delivery":
                canvas.drawRoundRect(2, 5, 14, 17, 1.5f, 1.5f, paint); path.moveTo(14, 9); path.lineTo(18, 9);
                path.lineTo(22, 13); path.lineTo(22, 17); path.lineTo(14, 17); canvas.drawPath(path, paint);
                canvas.drawCircle(6, 18, 2.5f, paint); canvas.drawCircle(18, 18, 2.5f, paint); break;
            case "close":
                canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(6, 18, 18, 6, paint); break;
            case "check":
                path.moveTo(5, 12); path.lineTo(10, 17); path.lineTo(20, 6); canvas.drawPath(path, paint); break;
            case "more":
                paint.setStyle(Paint.Style.FILL);
                // x takes 5, 12 and 19. Fill is needed for solid dots, and STROKE is restored for
                // the next draw.
                for (int x = 5; x < 21; x += 7) canvas.drawCircle(x, 12, 1.5f, paint);
                paint.setStyle(Paint.Style.STROKE); break;
            case "chat":
                path.moveTo(7, 18); path.lineTo(3, 22); path.lineTo(3, 6); path.quadTo(3, 3, 6, 3); path.lineTo(18, 3);
                path.quadTo(21, 3, 21, 6); path.lineTo(21, 15); path.quadTo(21, 18, 18, 18); path.close();
                canvas.drawPath(path, paint); canvas.drawLine(7, 8, 17, 8, paint);
                canvas.drawLine(7, 12, 14, 12, paint); break;
            case "down":
                path.moveTo(5, 9); path.lineTo(12, 16); path.lineTo(19, 9); canvas.drawPath(path, paint); break;
            case "up":
                path.moveTo(5, 15); path.lineTo(12, 8); path.lineTo(19, 15); canvas.drawPath(path, paint); break;
            case "refresh":
                // Starting at 45 degrees and sweeping 285 leaves a 75-degree gap on the right. The
                // arrowhead is drawn near the arc's upper end, at about (19, 8).
                canvas.drawArc(4, 4, 20, 20, 45, 285, false, paint);
                path.moveTo(17, 2); path.lineTo(20, 7); path.lineTo(14, 7); canvas.drawPath(path, paint); break;
            case "categories":
                // Both loops take 4 and 14, giving a two-by-two grid of 6-unit squares with 4-unit
                // gaps between them.
                for (int y = 4; y <= 14; y += 10) {
                    for (int x = 4; x <= 14; x += 10) canvas.drawRoundRect(x, y, x + 6, y + 6, 1.4f, 1.4f, paint);
                } break;
            case "filter":
                canvas.drawLine(4, 7, 20, 7, paint); canvas.drawLine(4, 17, 20, 17, paint);
                canvas.drawCircle(9, 7, 2.5f, paint); canvas.drawCircle(15, 17, 2.5f, paint); break;
            case "sort":
                // The two arrowheads are separate subpaths of one path, drawn together after both
                // shafts.
                canvas.drawLine(7, 4, 7, 20, paint); path.moveTo(3, 8); path.lineTo(7, 4); path.lineTo(11, 8);
                canvas.drawLine(17, 4, 17, 20, paint); path.moveTo(13, 16); path.lineTo(17, 20); path.lineTo(21, 16);
                canvas.drawPath(path, paint); break;
            default: canvas.drawCircle(12, 12, 8, paint); break;
        }
        // Restoring to the saved count undoes the translate and scale, leaving the caller's canvas
        // as it was.
        canvas.restoreToCount(save);
    }
    /**
     * Alpha and filter live on the paint, so they affect every later draw until changed.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * TRANSLUCENT tells the framework that the icon does not paint its whole bounds opaquely.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
