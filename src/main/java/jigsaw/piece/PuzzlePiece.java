/*
 * Models one jigsaw piece on a board: its bitmap, its current top-left (left, top), the spot where
 * it belongs when solved (originalRect) and the slot it snaps into (unionRect). Moves go through
 * drop, alignTo and snapToSlot, and each of them ends in updateBounds, which clamps the position
 * onto the board and refreshes the shared bounds rect. Rotation turns the bitmap in 90-degree
 * steps and remaps the solved rect. fitsWith and sharesId decide whether two pieces join, and
 * locking needs an edge piece within snap range of its slot. Drawing polls fade-in, fade-out and
 * dim animations against the wall clock on every frame.
 */
package jigsaw.piece;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import app.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

public class PuzzlePiece {
    /**
     * Rotation in degrees. applyRotation keeps it at 0, 90, 180 or 270, while setAngle writes any
     * value unchecked.
     */
    private int angle;
    private Rect bounds;
    private Bitmap bitmap;
    /**
     * Where the bitmap sits when the puzzle is solved, sized to the bitmap. Rotation remaps it
     * around the board origin.
     */
    private Rect originalRect;
    /**
     * Starts equal to the solved rect. expandUnion replaces it, snapToSlot moves the piece to its
     * top-left, and isInRange measures from its center.
     */
    private Rect unionRect;
    private int top;
    private int left;
    /**
     * Stays -1 until setPointer assigns a value.
     */
    private int pointer;
    /**
     * Pipe-separated ids. equals, hashCode, sharesId and countIds all read this string.
     */
    private String ids;
    private boolean locked;
    private boolean edge;
    private int bitmapWidth;
    private int bitmapHeight;
    private Transformation fadeOutTransformation;
    private AlphaAnimation fadeOutAnimation;
    private Transformation fadeInTransformation;
    private AlphaAnimation fadeInAnimation;
    private Transformation dimTransformation;
    private AlphaAnimation dimAnimation;
    /**
     * These defaults are overwritten in init from dimension resources.
     */
    private int overlapThreshold = 20;
    private int touchThreshold = 20;
    private int snapThreshold = 150;
    private int dragShadowThickness = 8;
    private int shadowThickness = 2;
    private int minTouchSize = 150;
    private Paint paint = null;
    private int boardWidth;
    private int boardHeight;
    /**
     * A value of -1 means no drag offset is set; drop resets both offsets to -1 after use.
     */
    private int dragOffsetX = -1;
    private int dragOffsetY = -1;
    private int tags[];
    /**
     * Set by fadeIn to the overlap of this piece and the piece it snapped to, in board
     * coordinates; drawGlow centers the glow on it.
     */
    private Rect intersectRect = new Rect();
    /**
     * The dim animation's end point; -1 means none. startDimAnimation sets it, and isDimming
     * clears it whenever no dim is running.
     */
    private float moveX = -1;
    private float moveY = -1;
    /**
     * Alpha-only mask of the bitmap, built lazily on the first draw and recycled on rotation so
     * that it is rebuilt from the turned bitmap.
     */
    private Bitmap shadowBitmap;

    /**
     * Adds left/top to originalLeft/originalTop, so the current, solved and slot positions all
     * start at the same point. Rotation runs after init because it needs the bitmap and bounds.
     * The angle field starts at 0 and applyRotation adds to it, so only 90, 180 or 270 has an
     * effect here.
     */
    public PuzzlePiece(Context context, String ids, int boardWidth, int boardHeight, Bitmap image,
            int left, int top, int originalLeft, int originalTop, int angle, int tags[]) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.tags = tags;
        init(context, ids, image, left + originalLeft, top + originalTop, left + originalLeft, top + originalTop);
        setEdge(touchesEdge(left, top));

        if (angle != 0) {
            applyRotation(angle);
        }
    }

    /**
     * Takes the positions as given and leaves tags null, edge false and the angle 0.
     */
    public PuzzlePiece(Context context, String ids, int boardWidth, int boardHeight, Bitmap image,
            int left, int top, int originalLeft, int originalTop) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        init(context, ids, image, left, top, originalLeft, originalTop);
    }

    /**
     * True only for API 21 exactly; the draw methods use it to pick alternate shadow and glow
     * paths.
     */
    private boolean isLollipop() {
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }
    private void init(Context context, String ids, Bitmap image, int left, int top, int originalLeft,
            int originalTop) {

        this.bitmap = image;
        this.ids = ids;
        this.left = left;
        this.top = top;
        pointer = -1;
        bitmapWidth = image.getWidth();
        bitmapHeight = image.getHeight();
        locked = false;
        edge = false;

        originalRect = new Rect();
        originalRect.left = originalLeft;
        originalRect.top = originalTop;
        originalRect.right = originalLeft + bitmapWidth;
        originalRect.bottom = originalTop + bitmapHeight;

        unionRect = new Rect();
        unionRect.left = originalLeft;
        unionRect.top = originalTop;
        unionRect.right = originalLeft + bitmapWidth;
        unionRect.bottom = originalTop + bitmapHeight;

        // getDimension returns pixels as a float; adding 0.5 before the cast rounds to the nearest
        // int. minTouchSize below is truncated instead.
        overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
        touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
        snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);
        dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);
        shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + 0.5);
        minTouchSize = (int) context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);

        // Caps the snap distance at half the longer side, e.g. a 100x60 piece with a 150-pixel
        // resource threshold snaps within 50.
        if (snapThreshold > Math.max(bitmapWidth, bitmapHeight) / 2) {
            snapThreshold = Math.max(bitmapWidth, bitmapHeight) / 2;
        }
    }

    /**
     * Coordinates are local to the bitmap. Out-of-range points return false instead of reaching
     * getPixel, which would throw.
     */
    private boolean isOpaqueAt(int x, int y) {
        return x > -1 && x < bitmapWidth && y > -1 && y < bitmapHeight && Color.alpha(getBitmap().getPixel(x, y)) > 0;
    }

    /**
     * Compares both pieces' pixels over the intersection of their solved rects, one row at a time,
     * each bitmap offset by its own solved left/top. Pixels where both alphas are above 0 are
     * counted, and the result is true once the count passes threshold. If either bitmap is null or
     * recycled, the loop stops with whatever has been counted.
     */
    private boolean hasPixelOverlap(PuzzlePiece piece, int threshold) {
        boolean ret = false;
        Rect intersect = new Rect();
        Rect otherRect = piece.getOriginalRect();
        if (intersect.setIntersect(getOriginalRect(), otherRect)) {
            int pixels[] = new int[intersect.width()];
            int otherPixels[] = new int[intersect.width()];
            int overlap = 0;
            for (int y = intersect.top; y < intersect.bottom && getBitmap() != null && piece.getBitmap() != null
                    && !getBitmap().isRecycled() && !piece.getBitmap().isRecycled(); y++) {
                getBitmap().getPixels(pixels, 0, intersect.width(), intersect.left - getOriginalLeft(),
                        y - getOriginalTop(), intersect.width(), 1);
                piece.getBitmap().getPixels(otherPixels, 0, intersect.width(), intersect.left - piece.getOriginalLeft(),
                        y - piece.getOriginalTop(), intersect.width(), 1);
                for (int x = 0; x < pixels.length; x++) {
                    if (Color.alpha(pixels[x]) > 0 && Color.alpha(otherPixels[x]) > 0) {
                        overlap++;
                        if (overlap > threshold) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    private void refreshBounds() {
        updateBounds();
    }

    /**
     * Works only on unlocked pieces and only for 90, 180 or 270. The bounds are turned about their
     * own center to find the new top-left. For example, a 100x60 piece at (0,0) turned 90 degrees
     * gives left 20 and top -20, which the updateBounds call below clamps to 0.
     */
    private void applyRotation(int degrees) {
        if (!isLocked() && (degrees == 90 || degrees == 180 || degrees == 270)) {
            this.angle += degrees;
            if (angle >= 360) {
                angle -= 360;
            }

            Matrix rotate = new Matrix();
            // Clamps and refreshes the bounds with the pre-rotation size before they are turned.
            Rect bounds = updateBounds();

            rotate.setRotate(degrees, bounds.exactCenterX(), bounds.exactCenterY());
            RectF newBounds = new RectF(bounds);
            rotate.mapRect(newBounds);
            top = (int) newBounds.top;
            left = (int) newBounds.left;

            bitmap = Utility.rotateBitmap(getBitmap(), degrees);
            bitmapWidth = getBitmap().getWidth();
            bitmapHeight = getBitmap().getHeight();

            // Apply to original rect
            rotate.setRotate(degrees, 0, 0);
            RectF originalTemp = new RectF(getOriginalRect());
            rotate.mapRect(originalTemp);
            originalTemp.round(getOriginalRect());

            updateBounds();
            recycleShadow();
        }
    }

    /**
     * Left and top must equal the passed offsets exactly. Right and bottom count as touching
     * within 10 pixels, e.g. a slot right of 995 on a 1000-wide board with offset 0 gives 1005 >
     * 1000.
     */
    private boolean touchesEdge(int originalLeft, int originalTop) {
        return getUnionRect().left == originalLeft || getUnionRect().top == originalTop
                || getUnionRect().right + 10 > boardWidth - originalLeft
                || getUnionRect().bottom + 10 > boardHeight - originalTop;
    }

    /**
     * Euclidean distance between centers, truncated to an int; centers 30 and 40 apart give 50.
     */
    private int centerDistance(Rect a, Rect b) {
        int x = Math.abs(a.centerX() - b.centerX());
        int y = Math.abs(a.centerY() - b.centerY());
        return (int) Math.sqrt((x * x) + (y * y));
    }
    /**
     * During a fade-out or dim, the bitmap is drawn alone, with the paint's alpha clamped to
     * 75..225 and no shadow. Otherwise the shadow is drawn offset by shadowThickness, and the
     * bitmap is drawn over it with no paint.
     */
    private void drawPiece(Canvas canvas, int left, int top, int shadowThickness, int shadowColor) {
        if (getBitmap() != null && !getBitmap().isRecycled()) {
            if(paint == null) {
                paint = new Paint();
            }
            if(shadowBitmap == null) {
                shadowBitmap = getBitmap().extractAlpha();
            }
            paint.setColor(shadowColor);
            // Clears any RadialGradient that drawGlow left on the shared paint.
            paint.setShader(null);

            if (isFadingOut() || isDimming()) {
                int alpha = 255;

                if (isFadingOut()) {
                    fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransformation);
                    // Folds the alpha around the midpoint, so the result runs 255 to 0 and back to
                    // 255 as the fade goes from 1 to 0. At 0.9 this gives 80, then 204; at 0.5 it
                    // gives 0, which is clamped to 75.
                    int threshold = (int) (fadeOutTransformation.getAlpha() * 200);
                    if (threshold > 100) {
                        threshold = (threshold - 100);
                    } else {
                        threshold = 100 - threshold;
                    }
                    alpha = (int) (threshold * 2.55);

                } else if (isDimming()) {
                    dimAnimation.getTransformation(System.currentTimeMillis(), dimTransformation);
                    alpha = (int) (255 * dimTransformation.getAlpha());

                    if (moveX != -1 && moveY != -1) {
                        // Interpolates from the target back to the piece: left = moveX - (moveX -
                        // left) * alpha. With moveX 300, left 100 and alpha 0.25, the piece is
                        // drawn at 250.
                        float xShift = (moveX - left) / 100.0f * (dimTransformation.getAlpha() * 100.0f);
                        float yShift = (moveY - top) / 100.0f * (dimTransformation.getAlpha() * 100.0f);
                        left = (int) (moveX - xShift);
                        top = (int) (moveY - yShift);
                    }
                }


                if (alpha < 75) {
                    alpha = 75;
                }
                if (alpha > 225) {
                    alpha = 225;
                }
                paint.setColor(Color.argb(alpha, 0, 0, 0));
                canvas.drawBitmap(getBitmap(), left, top, paint);
                return;
            }

            if(getShadowBitmap() != null && !getShadowBitmap().isRecycled()) {
                // The mask is an alpha bitmap, so it is tinted with the paint color. On API 21 the
                // colored bitmap is drawn instead, taking only the paint's alpha.
                if (!isLollipop()) {
                    canvas.drawBitmap(getShadowBitmap(), left + shadowThickness, top + shadowThickness, paint);
                } else {
                    canvas.drawBitmap(getBitmap(), left + shadowThickness, top + shadowThickness, paint);
                }
            }

            canvas.drawBitmap(getBitmap(), left, top, null);
        }
    }

    /**
     * Draws the piece, then a white glow centered on intersectRect that grows weaker as progress
     * rises. ileft and itop convert intersectRect into bitmap-local coordinates using the field
     * position, not the left/top parameters.
     */
    private void drawGlow(Canvas canvas, int left, int top, int progress) {
        if (getBitmap() != null && !getBitmap().isRecycled()) {
            canvas.drawBitmap(getBitmap(), left, top, null);

            int ileft = intersectRect.left - this.left;
            int itop = intersectRect.top - this.top;
            int iright = ileft + intersectRect.width();
            int ibottom = itop + intersectRect.height();
            // The glow fades as the fade-in progresses: progress 0 gives alpha 200, and it reaches
            // 0 at about 134, so at the animation's maximum of 100 it is still 50.
            int alpha = 200 - (int) (progress * 1.5);
            if (alpha > 0) {
                if(paint == null) {
                    paint = new Paint();
                }
                if(shadowBitmap == null) {
                    shadowBitmap = getBitmap().extractAlpha();
                }
                paint.setColor(Color.WHITE);
                int centerX = intersectRect.centerX();
                int centerY = intersectRect.centerY();
                // Below API 29 the gradient center uses the bitmap-local coordinates; from API 29
                // it uses the board coordinates of intersectRect.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    centerX = (ileft + iright) / 2;
                    centerY = (itop + ibottom) / 2;
                }

                if (intersectRect.height() > 0 && getShadowBitmap() != null && !getShadowBitmap().isRecycled()) {
                    if (!isLollipop()) {
                        paint.setShader(new RadialGradient(centerX, centerY, intersectRect.height(),
                                Color.argb(alpha, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP));
                        canvas.drawBitmap(getShadowBitmap(), left, top, paint);
                    } else {
                        // approximate the gradient with concentric circles
                        paint.setColor(Color.argb(alpha / 4, 255, 255, 245));
                        canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), (intersectRect.height() / 6), paint);
                        paint.setColor(Color.argb(alpha / 5, 255, 255, 250));
                        canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), (intersectRect.height() / 3), paint);
                        paint.setColor(Color.argb(alpha / 8, 255, 255, 255));
                        canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), (intersectRect.height() / 2), paint);

                    }
                }
            }
        }
    }

    /**
     * Returns a new rect grown by threshold on every side and leaves the input unchanged. fitsWith
     * passes 1 so that solved rects which only share an edge still intersect.
     */
    private Rect expandRect(Rect rect, int threshold) {
        Rect expanded = new Rect();
        expanded.left = rect.left - threshold;
        expanded.top = rect.top - threshold;
        expanded.right = rect.right + threshold;
        expanded.bottom = rect.bottom + threshold;
        return expanded;
    }

    /**
     * Clamps left/top onto the board, writing the clamped values back to the fields, and returns
     * the same shared Rect on every call, so a caller holding it sees later updates. A board size
     * of 0 skips the right/bottom clamp. For example, on an 800-wide board a 100-wide piece at
     * left 750 moves to 700.
     */
    private Rect updateBounds() {
        if (bounds == null) {
            bounds = new Rect();
        }
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }

        if (left + bitmapWidth > boardWidth && boardWidth > 0) {
            left = boardWidth - bitmapWidth;
        }
        if (top + bitmapHeight > boardHeight && boardHeight > 0) {
            top = boardHeight - bitmapHeight;
        }

        bounds.left = left;
        bounds.top = top;
        bounds.right = bounds.left + bitmapWidth;
        bounds.bottom = bounds.top + bitmapHeight;
        return bounds;
    }

    public int getPointer() {
        return pointer;
    }

    public int getOriginalLeft() {
        return getOriginalRect().left;
    }

    public Rect getOriginalRect() {
        // original bounds
        return originalRect;
    }

    public int getOriginalTop() {
        return getOriginalRect().top;
    }

    public int getTop() {
        return top;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    /**
     * hasEnded only changes when getTransformation is called, so the fade ends once drawPiece
     * polls it after the duration.
     */
    public boolean isFadingOut() {
        if (fadeOutTransformation != null && fadeOutAnimation != null) {
            if (fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded()) {
                return true;
            }
        }
        return false;
    }

    public boolean isFadingIn() {
        if (fadeInTransformation != null && fadeInAnimation != null) {
            if (fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides answering, this clears the dim target whenever no dim is running, so drawPiece stops
     * shifting the piece.
     */
    public boolean isDimming() {
        if (dimTransformation != null && dimAnimation != null) {
            if (dimAnimation.hasStarted() && !dimAnimation.hasEnded()) {
                return true;
            }
        }
        moveX = -1;
        moveY = -1;

        return false;
    }

    public boolean isEdge() {
        return edge;
    }

    public boolean isInSnapRange() {
        return isInRange(snapThreshold);
    }

    /**
     * Rotated pieces are never in range. Otherwise the centers of the current bounds and the slot
     * rect are compared: centers 30 and 40 pixels apart give 50, which is in range for a threshold
     * of 150.
     */
    public boolean isInRange(int threshold) {
        if (angle != 0) {
            return false;
        }

        boolean isInRange = false;
        Rect bounds = updateBounds();
        int distance = centerDistance(unionRect, bounds);
        if (distance < threshold) {
            isInRange = true;
        }
        return isInRange;
    }

    /**
     * Several checks must all pass. The angles must match, and the solved rects must touch or
     * overlap. This piece's solved rect, shifted by the other piece's displacement, must stay on
     * the board with 1 pixel of slack. This piece's current center must lie inside that shifted
     * rect and within snapThreshold of its center. Finally, the solved positions must share more
     * than overlapThreshold opaque pixels. Both pieces' positions are clamped by the updateBounds
     * calls.
     */
    public boolean fitsWith(PuzzlePiece piece) {
        if (getAngle() != piece.getAngle()) {
            return false;
        }

        boolean fits = false;
        Rect bounds = updateBounds();
        Rect otherBounds = piece.updateBounds();
        Rect otherRect = piece.getOriginalRect();
        if (expandRect(getOriginalRect(), 1).intersect(otherRect)) {
            Rect translatedOriginal = new Rect();
            // If the other piece's solved left is 200 and its current left is 500, the shift is
            // +300, so this piece is expected 300 pixels right of its own solved spot.
            translatedOriginal.left = getOriginalRect().left - (otherRect.left - otherBounds.left);
            translatedOriginal.top = getOriginalRect().top - (otherRect.top - otherBounds.top);
            translatedOriginal.right = getOriginalRect().right - (otherRect.left - otherBounds.left);
            translatedOriginal.bottom = getOriginalRect().bottom - (otherRect.top - otherBounds.top);
            if (translatedOriginal.left >= 0 && translatedOriginal.top >= 0
                    && translatedOriginal.left + bitmapWidth <= (boardWidth + 1)
                    && translatedOriginal.top + bitmapHeight <= (boardHeight + 1)
                    && translatedOriginal.contains(bounds.centerX(), bounds.centerY())
                    && centerDistance(translatedOriginal, bounds) < snapThreshold
                    && hasPixelOverlap(piece, overlapThreshold)) {
                fits = true;
            }
        }
        return fits;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean containsTouch(int x, int y, float zoomLevel) {
        // slightly expand the bounds when considering touching pieces
        // which makes it easier to make first contact with very small
        // pieces
        boolean ret = false;
        if (getBitmap() != null && !getBitmap().isRecycled()) {
            Rect bounds = updateBounds();
            Rect expanded = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);

            // scale min touch size when looking at rect
            if (expanded.width() * zoomLevel < minTouchSize || expanded.height() * zoomLevel < minTouchSize) {
                int wDiff = (int) (expanded.width() * zoomLevel) - minTouchSize;
                int hDiff = (int) (expanded.height() * zoomLevel) - minTouchSize;
                if (wDiff > 0) {
                    wDiff = 0;
                }
                if (hDiff > 0) {
                    hDiff = 0;
                }
                expanded.inset(wDiff / 2, hDiff / 2);
            }

            // Accepts the touch point, or any of eight neighbours touchThreshold away, when it
            // lands on an opaque pixel.
            if (expanded.contains(x, y)) {
                int xDiff = x - left;
                int yDiff = y - top;
                ret = isOpaqueAt(xDiff, yDiff);

                if (!ret) {
                    ret = isOpaqueAt(xDiff + touchThreshold, yDiff);
                }
                if (!ret) {
                    ret = isOpaqueAt(xDiff, yDiff + touchThreshold);
                }
                if (!ret) {
                    ret = isOpaqueAt(xDiff - touchThreshold, yDiff);
                }
                if (!ret) {
                    ret = isOpaqueAt(xDiff, yDiff - touchThreshold);
                }
                if (!ret) {
                    ret = isOpaqueAt(xDiff - touchThreshold, yDiff - touchThreshold);
                }
                if (!ret) {
                    ret = isOpaqueAt(xDiff + touchThreshold, yDiff - touchThreshold);
                }
                if (!ret) {
                    ret = isOpaqueAt(xDiff - touchThreshold, yDiff + touchThreshold);
                }
                if (!ret) {
                    ret = isOpaqueAt(xDiff + touchThreshold, yDiff + touchThreshold);
                }
            }
        }
        return ret;
    }

    public void rotateRight() {
        applyRotation(90);
    }

    public void rotateBy(int degrees) {
        if (degrees == 0) {
            return;
        }
        applyRotation(degrees);
    }

    /**
     * Stores the touch position relative to the top-left; drop subtracts it again.
     */
    public void setDragOffset(int touchX, int touchY) {
        dragOffsetX = touchX - left;
        dragOffsetY = touchY - top;
    }

    /**
     * Centers horizontally and places the grab point near the bottom, more so for short pieces.
     * With minTouchSize 150, a height of 300 gives 300, and a height of 400 gives 380.
     */
    public void initDragOffset() {
        dragOffsetX = getBitmapWidth() / 2;

        if (getBitmapHeight() <= minTouchSize * 2) {
            dragOffsetY = getBitmapHeight();
        }
        else if (getBitmapHeight() < minTouchSize * 3) {
            dragOffsetY = (int) (getBitmapHeight() * 0.95);
        }
        else if (getBitmapHeight() < minTouchSize * 4) {
            dragOffsetY = (int) (getBitmapHeight() * 0.9);
        }
        else if(getBitmapHeight() < minTouchSize * 5) {
            dragOffsetY = (int) (getBitmapHeight() * 0.85);
        }
        else {
            dragOffsetY = (int) (getBitmapHeight() * 0.8);
        }
    }

    /**
     * Replaces the slot rect with the bounding box of the two arguments; its previous value is
     * kept only if it is passed in.
     */
    public void expandUnion(Rect first, Rect second) {
        // expand union rect to include new rects
        unionRect.left = Math.min(first.left, second.left);
        unionRect.top = Math.min(first.top, second.top);
        unionRect.right = Math.max(first.right, second.right);
        unionRect.bottom = Math.max(first.bottom, second.bottom);
    }

    public void setEdge(boolean edge) {
        this.edge = edge;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getDragOffsetX() {
        return dragOffsetX;
    }

    public int getDragOffsetY() {
        return dragOffsetY;
    }

    public Rect getUnionRect() {
        return unionRect;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public String getIds() {
        return this.ids;
    }

    public int getLeft() {
        return this.left;
    }

    public int[] getTags() {
        return this.tags;
    }

    /**
     * A case-insensitive exact match succeeds first. Otherwise, if either string has a pipe, the
     * result is true only when every non-empty id of the other piece is among this piece's ids:
     * against "a|b|c", "b|c" gives true and "b|d" gives false. Another piece whose ids are all
     * empty, such as "|", gives false.
     */
    public boolean sharesId(PuzzlePiece piece) {
        boolean contains = false;
        if (piece != null) {
            if (getIds().equalsIgnoreCase(piece.getIds())) {
                contains = true;
            } else if (getIds().indexOf("|") != -1 || piece.getIds().indexOf("|") != -1) {
                String[] myIds = getIds().split("\\|");
                String[] yourIds = piece.getIds().split("\\|");

                // every non-empty id of the other piece must be among this piece's ids
                for (String yourId : yourIds) {
                    if (yourId != null && yourId.length() > 0) {
                        contains = false;
                        for (String myId : myIds) {
                            if (myId != null && myId.length() > 0) {
                                if (yourId.equalsIgnoreCase(myId)) {
                                    contains = true;
                                    break;
                                }
                            }
                        }

                        if (!contains) {
                            break;
                        }
                    }
                }
            } else {
                contains = getIds().equalsIgnoreCase(piece.getIds());
            }
        }
        return contains;
    }

    /**
     * Locking from unlocked needs an edge piece in snap range; a piece that is already locked is
     * rechecked through validateLock. Unlocking always succeeds. Rotated pieces are never in snap
     * range, so they cannot lock.
     */
    public void setLocked(boolean locked) {
        if (locked) {
            if (!this.locked) {
                if (isEdge() && isInSnapRange()) {
                    this.locked = true;
                } else {
                    this.locked = false;
                    Utility.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:"
                            + getIds());
                }
            } else {
                validateLock();
            }
        } else {
            this.locked = false;
        }
    }

    /**
     * Recycles and nulls both bitmaps. The draw methods check for null, so the piece then draws
     * nothing.
     */
    public void release() {
        recycleImage();
        recycleShadow();
    }

    public void setAngle(int angle) {
    	this.angle = angle;
    }

    public void recycleShadow() {
        if(shadowBitmap != null) {
            shadowBitmap.recycle();
            shadowBitmap = null;
        }
    }
    public void setPointer(int pointer) {
        this.pointer = pointer;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is the case-insensitive comparison of the id strings.
        if (o instanceof PuzzlePiece && o != null) {
            PuzzlePiece p = (PuzzlePiece) o;
            
            // pieces match when their ids match
            return (getIds().equalsIgnoreCase(p.getIds()));
        }
        return false;
    }
    public void recycleImage() {
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * An unlocked piece lands at the drop point minus the drag offset. The offsets are then reset
     * to -1, so each drop needs a fresh setDragOffset or initDragOffset. A locked piece goes back
     * to its slot.
     */
    public void drop(int parentLeft, int parentTop) {
        if (!isLocked()) {
            left = parentLeft - dragOffsetX;
            top = parentTop - dragOffsetY;
            dragOffsetX = -1;
            dragOffsetY = -1;
            refreshBounds();
        } else {
            snapToSlot();
        }
    }

    /**
     * Moves to the slot's top-left, still clamped onto the board by updateBounds.
     */
    public void snapToSlot() {
        top = getUnionRect().top;
        left = getUnionRect().left;
        refreshBounds();
    }

    /**
     * The fade-in alpha runs from 0 to 1 and is passed as progress 0..100. Exceptions are logged
     * so that a failing piece does not reach the caller.
     */
    public void draw(Canvas canvas, int left, int top) {
        try {
            if (getBitmap() != null && !getBitmap().isRecycled()) {
                if (isFadingIn()) {
                    fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
                    drawGlow(canvas, left, top, (int) (fadeInTransformation.getAlpha() * 100));
                } else {
                    drawPiece(canvas, left, top, shadowThickness, Color.argb(60, 0, 0, 0));
                }
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Moves this piece by the same offset that the other piece has from its solved spot. If the
     * other piece's solved spot is (200,100) and it now sits at (500,150), a piece solved at
     * (300,100) moves to (600,150).
     */
    public void alignTo(PuzzlePiece piece) {
        Rect otherBounds = piece.updateBounds();
        Rect otherRect = piece.getOriginalRect();
        this.left = getOriginalRect().left - (otherRect.left - otherBounds.left);
        this.top = getOriginalRect().top - (otherRect.top - otherBounds.top);
        refreshBounds();
    }

    @Override
    public int hashCode() {
        return getIds().hashCode();
    }

    /**
     * The animation objects are created once and reused. Polling right after start marks the
     * animation as started, so isFadingOut is true before the next frame.
     */
    public void fadeOut(int duration) {
        if (fadeOutTransformation == null) {
            fadeOutTransformation = new Transformation();
        }
        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        }
        fadeOutAnimation.setDuration(duration);
        fadeOutAnimation.start();
        fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransformation);
    }

    /**
     * Starts only when the current bounds overlap the snap piece's bounds; that overlap is kept in
     * intersectRect for drawGlow. Without an overlap, no glow is shown.
     */
    public void fadeIn(int duration, PuzzlePiece snap) {
        if (intersectRect.setIntersect(updateBounds(), snap.updateBounds())) {
            if (fadeInTransformation == null) {
                fadeInTransformation = new Transformation();
            }
            if (fadeInAnimation == null) {
                fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            }
            fadeInAnimation.setDuration(duration);
            fadeInAnimation.start();
            fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
        }
    }
    /**
     * A thicker and darker shadow than the one draw uses, for the piece being dragged.
     */
    public void drawShadow(Canvas canvas, int left, int top) {
        try {
            drawPiece(canvas, left, top, dragShadowThickness, Color.argb(85, 0, 0, 0));
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Each call creates a new animation. When highlighted, alpha rises from 0 to 1, so the piece
     * is drawn moving from (x,y) to its own spot. Otherwise it moves from its spot toward (x,y).
     * The drawn alpha stays within 75..225 either way.
     */
    public void startDimAnimation(int duration, float x, float y, boolean isHighlighted) {
        moveX = x;
        moveY = y;
        if (dimTransformation == null) {
            dimTransformation = new Transformation();
        }
        dimAnimation = isHighlighted ?
                new AlphaAnimation(0.0f, 1.0f) :
                new AlphaAnimation(1.0f, 0.0f);
        dimAnimation.setDuration(duration);
        dimAnimation.start();
        dimAnimation.getTransformation(System.currentTimeMillis(), dimTransformation);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
    /**
     * Holds only ids, lock state, position and angle; the solved and slot rects, tags and edge
     * flag are not included.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject stats = new JSONObject();

        stats.put("ids", ids);
        stats.put("locked", locked);
        stats.put("left", left);
        stats.put("top", top);
        stats.put("angle", angle);
        return stats;
    }

    public Bitmap getShadowBitmap() {
        return shadowBitmap;
    }
    /**
     * Clears the lock once the piece is no longer an edge piece in snap range; an unlocked piece
     * is left unchanged.
     */
    public void validateLock() {
        if (locked) {
            if (isEdge() && isInSnapRange()) {
                locked = true;
            } else {
                locked = false;
                Utility.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:"
                        + getIds());
            }
        }
    }
    public int getBoardHeight() {
        return boardHeight;
    }

    public int getBoardWidth() {
        return boardWidth;
    }

    /**
     * Counts the non-empty pipe-separated ids: "a||b" gives 2, and an empty string gives 0.
     */
    public int countIds() {
        String[] myIds = getIds().split("\\|");
        int count = 0;

        for (String id : myIds) {
            if (id != null && id.length() > 0) {
                count++;
            }
        }
        return count;
    }

    public int getAngle() {
		return angle;
    }

}
