/*
 * Draws a pull-to-refresh scene on a solid background: a UFO with a light beam, and a cattle
 * sprite standing in the beam. Dragging slides the scene down from above through moveOffset, and
 * the cattle's face changes once the whole scene is visible. start runs pullAnimator, which fades
 * the light in, shrinks and lifts the cattle, and then bobs it with no end. stop ends that set,
 * whose end listener starts releaseAnimator; releaseAnimator pulls the cattle into the UFO, fades
 * both out and then notifies animationListener. All animators drive the scene through the setters,
 * which store a value, recompute the cattle bounds where needed and invalidate.
 */
package com.veltadex.android.ui.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.util.DensityUtil;

public class SpriteLoadingDrawable extends BaseRefreshDrawable{
    public static final int STATE_NORMAL = 0;
    public static final int STATE_SHOCKED = 1;
	private static final float DRAG_FACTOR = 4.3f;
	private static final boolean SHOW_SHADOW = true;
	private static final float PULL_SCALE_START = 1.0f;
	private static final float RELEASE_CATTLE_SCALE = 0.68576f;
	private static final float RELEASE_SCALE =  0.2868f;
    private static final float DROP_OFFSET = 15.2f;
    private static final float SPARE_OFFSET = 2.4f;
	
    /**
     * Selects the day or night bitmaps when the sprites are built; draw reads the setting again on
     * every frame for the background only.
     */
    private boolean nightMode = false;
    /**
     * Alpha set through setAlpha; it stays on the shared paint and applies to the UFO body, while
     * the light and the cattle swap in their own alpha for their draw and then restore it.
     */
    private int alpha = 0xFF;
	
	private int spriteState = 0;
	private float cattleScale = PULL_SCALE_START;
	private float cattleOffset = 0;
    private int cattleAlpha = 0xFF;
    private int ufoAlpha = 0x00;
	/**
	 * Running sum of the drag deltas from moveOffset; draw uses it to slide the scene down.
	 */
	private int pullOffset = 0;
	
	private Paint paint;
	
	private UfoSprite ufoSprite;
	private CattleSprite cattleSprite;
	
	private AnimatorSet pullAnimator;
	private AnimatorSet releaseAnimator;

    private Context context;

    public SpriteLoadingDrawable(Context context) {
        this(context, null);
    }

    public SpriteLoadingDrawable(Context context, PullToRefreshLayout parent) {
        super(context, parent);

        this.context = context;

		nightMode = AppSettings.isNightModeOn();
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(alpha);
        
        // ufoSprite must exist first, because the CattleSprite constructor calls updateBounds,
        // which reads the UFO's size.
        ufoSprite = new UfoSprite(this.context);
        cattleSprite = new CattleSprite(this.context);
        
        // Created after the sprites, because the release animation's target offset reads both
        // sprites' heights, and the update listeners call setters that use cattleSprite.
        initAnimations();
    }

	@Override
	public void draw(Canvas canvas) {

        canvas.drawColor(AppSettings.isNightModeOn()
                ? context.getResources().getColor(R.color.common_bg_night)
                : Color.parseColor("#FF047C3D"));

		canvas.save();
        // Centres the light bitmap horizontally and places the scene's bottom edge at pullOffset.
        // With a total height of 100, a drag of 40 draws the scene at y = -60, so it becomes fully
        // visible only when the drag reaches the total height.
        canvas.translate(
                (getBounds().width() - ufoSprite.getLightWidth()) / 2f,
                pullOffset - ufoSprite.getTotalHeight()
        );
        ufoSprite.draw(canvas);
        cattleSprite.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			paint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	/**
	 * Bounds depend on scale and offset, so both setters rebuild them before the redraw; a value
	 * equal to the current one is ignored.
	 */
	public void setCattleScale(float cattleScale) {
		if (this.cattleScale != cattleScale) {
			this.cattleScale = cattleScale;
			cattleSprite.updateBounds();
			invalidateSelf();
		}
	}
	
	public void setCattleOffset(float cattleOffset) {
		if (this.cattleOffset != cattleOffset) {
			this.cattleOffset = cattleOffset;
			cattleSprite.updateBounds();
			invalidateSelf();
		}
	}
	
	public void setSpriteState(int state) {
		if (this.spriteState != state) {
			spriteState = state;
			invalidateSelf();
		}
	}
	
	public void setCattleAlpha(int alpha) {
	    if (this.cattleAlpha != alpha) {
	        this.cattleAlpha = alpha;
	        invalidateSelf();
	    }
	}
	
	public void setUfoAlpha(int alpha) {
	    if (this.ufoAlpha != alpha) {
	        this.ufoAlpha = alpha;
	        invalidateSelf();
	    }
	}

    /**
     * Rebuilds both sprites with bitmaps for the current night-mode setting, UFO first for the
     * reason given at construction; the animators keep the values computed from the old sprites.
     */
    public void reloadSprites(){
        nightMode = AppSettings.isNightModeOn();
        ufoSprite = new UfoSprite(context);
        cattleSprite = new CattleSprite(context);
    }
	
	/**
	 * Returns the scene to its pre-pull look: normal face, full size, no drop, opaque cattle and
	 * invisible light.
	 */
	public void reset() {
	    setSpriteState(STATE_NORMAL);
		setCattleScale(PULL_SCALE_START);
		setCattleOffset(0);
		setCattleAlpha(0xFF);
        setUfoAlpha(0x00);
		invalidateSelf();
	}
	
	@Override
	public void setProgress(float progress) {
	}

	@Override
	public void setColorSchemeColors(int[] colors) {
	}

	/**
	 * While idle, the face turns shocked once the drag reaches the scene's total height and
	 * returns to normal below it. Dragging back to zero or less resets the scene, but only when no
	 * animation is running.
	 */
	@Override
	public void moveOffset(int y) {
		pullOffset += y;
		if (!isRunning()) {
			if (pullOffset >= ufoSprite.getTotalHeight()) {
				setSpriteState(STATE_SHOCKED);
			} else {
				setSpriteState(STATE_NORMAL);
			}
		}
		invalidateSelf();
		if (pullOffset <= 0 && !isRunning()) {
		    reset();
		}
	}

	/**
	 * Both heights equal the scene's full height, the same threshold at which moveOffset switches
	 * to the shocked face.
	 */
	@Override
	public int getDragHeight() {
		return ufoSprite.getTotalHeight();
	}
	
	@Override
	public int getMaxDragHeight() {
		return ufoSprite.getTotalHeight();
	}

	/**
	 * Ignored while either set is running. Otherwise it cancels any leftover animation, resets the
	 * scene and shows the shocked face for the whole refresh before starting the pull sequence.
	 */
	@Override
	public void start() {
		if (!isRunning()) {
			pullAnimator.cancel();
			releaseAnimator.cancel();
			reset();
			setSpriteState(STATE_SHOCKED);
			pullAnimator.start();
		}
	}
	
	@Override
	public void stop() {
		if (isRunning()) {
			pullAnimator.end();
		}
	}
	
	@Override
	public boolean isRunning() {
		return pullAnimator.isRunning() || releaseAnimator.isRunning();
	}
	
    private void initAnimations() {
		createPullAnimator();
		createReleaseAnimator();
    }
    
    /**
     * Pull phase: the light fades in over 200 ms. Then, over 200 ms, the cattle shrinks from 1.0
     * to 0.68576 of its size while rising from 0 to DROP_OFFSET dp. The bob then follows.
     */
    private void createPullAnimator() {
        pullAnimator = new AnimatorSet();

        ValueAnimator ufoAlphaAnim = ValueAnimator.ofInt(0x00, 0xFF);
        ufoAlphaAnim.setInterpolator(new LinearInterpolator());
        ufoAlphaAnim.setDuration(200);
        ufoAlphaAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                setUfoAlpha(value);
            }
        });
        
        ValueAnimator scaleAnim = ValueAnimator.ofFloat(PULL_SCALE_START, RELEASE_CATTLE_SCALE);
        scaleAnim.setInterpolator(new LinearInterpolator());
        scaleAnim.setDuration(200);
        scaleAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setCattleScale(value);
            }
        });
        
        ValueAnimator dropCattleAnim = ValueAnimator.ofFloat(0, DensityUtil.dpToPx(context, DROP_OFFSET));
        dropCattleAnim.setInterpolator(new LinearInterpolator());
        dropCattleAnim.setDuration(200);
        dropCattleAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setCattleOffset(value);
            }
        });
        
        float offset1 = DensityUtil.dpToPx(context, DROP_OFFSET);
        float offset3 = DensityUtil.dpToPx(context, DROP_OFFSET + SPARE_OFFSET);
        ValueAnimator bobAnim = ValueAnimator.ofFloat(offset1, offset3, offset1);
        bobAnim.setDuration(800);
        bobAnim.setInterpolator(new LinearInterpolator());
        // The bob swings the rise between DROP_OFFSET and DROP_OFFSET + SPARE_OFFSET dp every 800
        // ms and repeats without end, so the set never finishes by itself.
        bobAnim.setRepeatCount(ValueAnimator.INFINITE);
        bobAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                float offset = (float) anim.getAnimatedValue();
                setCattleOffset(offset);
            }
        });
        
        // Scale and rise start together after the fade-in; the bob waits for the scale to finish.
        pullAnimator.play(scaleAnim).with(dropCattleAnim).after(ufoAlphaAnim);
        pullAnimator.play(bobAnim).after(scaleAnim);
        pullAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animator animator) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animator) {
                // Reached when stop calls end(), so the release sequence always follows the pull
                // phase it ends.
                releaseAnimator.start();
            }
            
            @Override
            public void onAnimationCancel(Animator animator) {
                
            }
        });
    }
    
    /**
     * Release phase: over 200 ms, with acceleration, the cattle shrinks from 0.68576 to 0.2868
     * while rising into the UFO. The cattle fades out over 80 ms starting 120 ms in, and the light
     * fades over 120 ms once the shrink is done, so the phase lasts 320 ms in all.
     */
    private void createReleaseAnimator() {
        releaseAnimator = new AnimatorSet();

        ValueAnimator scaleAnim = ValueAnimator.ofFloat(RELEASE_CATTLE_SCALE, RELEASE_SCALE);
        scaleAnim.setDuration(200);
        scaleAnim.setInterpolator(new AccelerateInterpolator());
        scaleAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setCattleScale(value);
            }
        });
        
        // The end offset puts the cattle's bottom at UFO_TOP plus its scaled height, and
        // updateBounds then puts its top exactly at the top of the light, just under the UFO:
        // bottom = L + T - (L - H*s) = T + H*s, so top = T.
        ValueAnimator dropCattleAnim = ValueAnimator.ofFloat(
                DensityUtil.dpToPx(context, DROP_OFFSET),
                ufoSprite.getLightHeight() - cattleSprite.getHeight() * RELEASE_SCALE
        );
        dropCattleAnim.setDuration(200);
        dropCattleAnim.setInterpolator(new AccelerateInterpolator());
        dropCattleAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setCattleOffset(value);
            }
        });
        
        ValueAnimator cattleAlphaAnim = ValueAnimator.ofInt(0xFF, 0x00);
        cattleAlphaAnim.setInterpolator(new AccelerateInterpolator());
        cattleAlphaAnim.setDuration(80);
        cattleAlphaAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                setCattleAlpha(value);
            }
        });
        
        ValueAnimator ufoAlphaAnim = ValueAnimator.ofInt(0xFF, 0x00);
        ufoAlphaAnim.setInterpolator(new LinearInterpolator());
        ufoAlphaAnim.setDuration(120);
        ufoAlphaAnim.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                setUfoAlpha(value);
            }
        });
        
        releaseAnimator.play(scaleAnim).with(dropCattleAnim);
        // Plays the cattle fade with a 120 ms delay from the start of the set rather than after
        // another animator.
        releaseAnimator.play(cattleAlphaAnim).after(120);
        releaseAnimator.play(ufoAlphaAnim).after(scaleAnim);
        releaseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // animationListener, held by the base class, is told about the end only after the
                // release has finished, and is passed null instead of the set.
                if (SpriteLoadingDrawable.this.animationListener != null) {
                    SpriteLoadingDrawable.this.animationListener.onAnimationEnd(null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

	/**
	 * Holds the UFO and light bitmaps and their sizes; its sizes fix the scene's height and the
	 * horizontal centre of the cattle.
	 */
	private class UfoSprite {

		private final static float UFO_SCALE = 0.4f;
		private final static float LIGHT_SCALE = 0.6f;
        private final static float UFO_TOP = 8.400001f;
        private final static float UFO_X = 28f;

		private Bitmap ufoBitmap;
		private Bitmap lightBitmap;
		
		public UfoSprite(Context context) {
			
			Resources res = context.getResources();
			
			int ufoResId = nightMode ? R.drawable.loading_sprite_ufo_night : R.drawable.loading_sprite_ufo;
			int lightResId = nightMode ? R.drawable.loading_sprite_light_night : R.drawable.loading_sprite_light;
			ufoBitmap = BitmapFactory.decodeResource(res, ufoResId);
			lightBitmap = BitmapFactory.decodeResource(res, lightResId);
            Matrix ufoMatrix = new Matrix();
            ufoMatrix.postScale(UFO_SCALE, UFO_SCALE);
            // Replaces each decoded bitmap with a smoothly filtered copy scaled by its factor.
            ufoBitmap = Bitmap.createBitmap(ufoBitmap, 0, 0, ufoBitmap.getWidth(), ufoBitmap.getHeight(), ufoMatrix, true);
            Matrix lightMatrix = new Matrix();
            lightMatrix.postScale(LIGHT_SCALE, LIGHT_SCALE);
            lightBitmap = Bitmap.createBitmap(lightBitmap, 0, 0, lightBitmap.getWidth(), lightBitmap.getHeight(), lightMatrix, true);
		}
		
		/**
		 * The UFO body is drawn at UFO_X dp and centred vertically on UFO_TOP dp with the paint's
		 * current alpha. The light is drawn at the left edge from UFO_TOP down, using ufoAlpha.
		 */
		public void draw(Canvas canvas) {
			canvas.drawBitmap(
                    ufoBitmap,
                    DensityUtil.dpToPx(context, UFO_X),
                    DensityUtil.dpToPx(context, UFO_TOP) - ufoBitmap.getHeight() / 2,
                    paint
            );
            int alpha = paint.getAlpha();
            paint.setAlpha(ufoAlpha);
			canvas.drawBitmap(
                    lightBitmap,
                    0,
                    DensityUtil.dpToPx(context, UFO_TOP),
                    paint
            );
            paint.setAlpha(alpha);
		}
        
        public int getUfoWidth() {
            return ufoBitmap.getWidth();
        }
        
        public int getUfoHeight() {
            return ufoBitmap.getHeight();
        }
        
        public int getLightHeight() {
            return lightBitmap.getHeight();
        }
        
        public int getLightWidth() {
            return lightBitmap.getWidth();
        }
        
        /**
         * The scene's full height: the light's height plus UFO_TOP converted to pixels.
         */
        public int getTotalHeight() {
            return getLightHeight() + DensityUtil.dpToPx(context, UFO_TOP);
        }
	}
	
	/**
	 * Holds the normal and shocked cattle bitmaps and the rectangle both are drawn into;
	 * spriteState chooses which one is drawn.
	 */
	private class CattleSprite {

		private final static float CATTLE_SCALE = 0.75f;

		private Bitmap normalBitmap;
		private Bitmap shockedBitmap;
		private RectF bounds;
		
		public CattleSprite(Context context) {
			Resources res = context.getResources();
			
			int normalResId = nightMode ? R.drawable.loading_sprite_cattle_normal_night : R.drawable.loading_sprite_cattle_normal;
            int shockedResId = nightMode ? R.drawable.loading_sprite_cattle_shocked_night : R.drawable.loading_sprite_cattle_shocked;
            normalBitmap = BitmapFactory.decodeResource(res, normalResId);
            shockedBitmap = BitmapFactory.decodeResource(res, shockedResId);
            Matrix matrix = new Matrix();
            matrix.postScale(CATTLE_SCALE, CATTLE_SCALE);
            normalBitmap = Bitmap.createBitmap(normalBitmap, 0, 0, normalBitmap.getWidth(), normalBitmap.getHeight(), matrix, true);
            shockedBitmap = Bitmap.createBitmap(shockedBitmap, 0, 0, shockedBitmap.getWidth(), shockedBitmap.getHeight(), matrix, true);
			updateBounds();
		}
		
		/**
		 * Builds the sprite from given bitmaps, scaled by the same factor as the resource
		 * constructor.
		 */
		public CattleSprite(Bitmap normalBitmap, Bitmap shockedBitmap) {
		    this.normalBitmap = normalBitmap;
		    this.shockedBitmap = shockedBitmap;
		    Matrix matrix = new Matrix();
		    matrix.postScale(CATTLE_SCALE, CATTLE_SCALE);
		    this.normalBitmap = Bitmap.createBitmap(this.normalBitmap, 0, 0, this.normalBitmap.getWidth(), this.normalBitmap.getHeight(), matrix, true);
            this.shockedBitmap = Bitmap.createBitmap(this.shockedBitmap, 0, 0, this.shockedBitmap.getWidth(), this.shockedBitmap.getHeight(), matrix, true);
		    updateBounds();
		}
		
        /**
         * Anchors the cattle's bottom at the bottom of the light, raised by cattleOffset, and
         * centres it under the UFO body at UFO_X plus half the UFO's width. Width and height are
         * scaled by cattleScale around that anchor.
         */
        public void updateBounds() {
            bounds = new RectF();
            bounds.bottom = ufoSprite.getLightHeight() + DensityUtil.dpToPx(context, UfoSprite.UFO_TOP) - cattleOffset;
            bounds.top = bounds.bottom - getHeight() * cattleScale;
            bounds.left = ufoSprite.getUfoWidth() / 2f + DensityUtil.dpToPx(context, UfoSprite.UFO_X) - cattleScale * getWidth() / 2;
            bounds.right = bounds.left + getWidth() * cattleScale ;
        }
		/**
		 * Each bitmap is stretched into the shared bounds, and the paint's previous alpha is
		 * restored afterwards so the UFO's next draw is unaffected.
		 */
		public void draw(Canvas canvas) {
		    int alpha = paint.getAlpha();
		    paint.setAlpha(cattleAlpha);
			if (spriteState == STATE_NORMAL) {
				canvas.drawBitmap(normalBitmap, null, bounds, paint);
			}
			if (spriteState == STATE_SHOCKED) {
				canvas.drawBitmap(shockedBitmap, null, bounds, paint);
			}
			paint.setAlpha(alpha);
		}
		
		/**
		 * Takes the larger of the two bitmaps, so both faces share one rectangle; it returns 0 if
		 * either bitmap is missing.
		 */
		public int getWidth() {
		    if (normalBitmap != null && shockedBitmap != null) {
		        return Math.max(normalBitmap.getWidth(), shockedBitmap.getWidth());
		    }
		    return 0;
		}
		
		public int getHeight() {
		    if (normalBitmap != null && shockedBitmap != null) {
		        return Math.max(normalBitmap.getHeight(), shockedBitmap.getHeight());
		    }
		    return 0;
		}
	}
}
