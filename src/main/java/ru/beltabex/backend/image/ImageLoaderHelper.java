/*
 * Loads remote images into ImageViews through Glide and builds circular, masked, fitted and
 * blurred bitmaps for them, with per-gender stub pictures as placeholders. Every load overload
 * ends in the ten-argument loadAndDisplayImage that takes a Drawable stub. That method attaches a
 * Cookie header chosen per host from the shared CookieManager, shows the stub as a thumbnail
 * request, and retries failed loads on a counter. The avatar and shape helpers configure a
 * transformation object and pass it through. The stub bitmaps and drawables are decoded once in
 * the constructor of the first instance and reused by the stub lookups and by setCircleAvatar. Two
 * weakly referenced maps cache the resource stubs and the circled stubs.
 */
package ru.beltabex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.util.CookieManager;

public class ImageLoaderHelper implements GlideModule {
	public static final int AVATAR_STAR_COLOR = ru.taboo.app.R.color.orange;	
	/**
	 * A count of 5 gives at most four retries after the first failed load, because onLoadFailed
	 * decrements before it tests for more than zero.
	 */
	public static final int DEFAULT_RETRY_COUNT = 5;
    public static final int DEFAULT_RES_MALE = ru.beltabex.app.R.drawable.stub_default_user_male;
    public static final int DEFAULT_RES_FEMALE = ru.beltabex.app.R.drawable.stub_default_user_female;
    public static final int DEFAULT_RES_PHOTO = ru.beltabex.app.R.drawable.stub_default_photo;
    /**
     * 25 is the largest radius ScriptIntrinsicBlur accepts, so both blur passes in
     * makeCustomMaskedBitmap use the strongest blur available.
     */
    private static final float DEFAULT_BLUR_RADIUS = 25.0f;

	public static final int DEFAULT_FADE_LOW = 200;
    public static final int DEFAULT_FADE_DURABILITY = 300;

	private static final String TAG = "ImageLoader";
	/**
	 * The resolved color value of AVATAR_STAR_COLOR, which is only a resource id. It is filled in
	 * by the first constructor run, and setCircleAvatar passes it to the ring drawing.
	 */
	public static int avatarStarColor;
	
	private static ImageLoaderHelper mSingleton;
	private String cookieString = "";
	/**
	 * A zero width or height means no explicit size, and a zero int stub means no stub.
	 */
	public static final int NO_OVERRIDE = 0;

	/**
	 * Maps a resource id to its loaded Drawable. Weak references let the system reclaim the
	 * drawables, and getCachedDrawable reloads any entry that has been cleared.
	 */
	private HashMap<Integer, WeakReference<Drawable>> drawablesCache = new HashMap<>();
	/**
	 * Circled stub drawables keyed by imageWidth + imageHeight + stub resource id, for example 96
	 * + 96 + id. Both getCachedStubDrawable and setCircleAvatar compute this same sum.
	 */
	private HashMap<Integer, WeakReference<BitmapDrawable>> stubDrawablesCache = new HashMap<>();

	public Bitmap defaultMaleStubBitmap;
	public Bitmap defaultFemaleStubBitmap;
	public Bitmap defaultPhotoStubBitmap;

	private Drawable defaultMaleStubDrawable;
    private Drawable defaultFemaleStubDrawable;
    private Drawable defaultPhotoStubDrawable;

	/**
	 * Only the first instance decodes the three stubs, resolves the star color and becomes the
	 * singleton. An instance created after that leaves its stub fields null. Cookies are read here
	 * once, while loads build their header per request in cookieHeaderFor.
	 */
	public ImageLoaderHelper() {
		if (mSingleton == null) {
			mSingleton = this;
			defaultMaleStubBitmap = BitmapFactory.decodeResource(ChocoApplication.getInstance().getResources(), DEFAULT_RES_MALE);
			defaultFemaleStubBitmap = BitmapFactory.decodeResource(ChocoApplication.getInstance().getResources(), DEFAULT_RES_FEMALE);
			defaultPhotoStubBitmap = BitmapFactory.decodeResource(ChocoApplication.getInstance().getResources(), DEFAULT_RES_PHOTO);
			defaultMaleStubDrawable = new BitmapDrawable(ChocoApplication.getInstance().getResources(), defaultMaleStubBitmap);
			defaultFemaleStubDrawable = new BitmapDrawable(ChocoApplication.getInstance().getResources(), defaultFemaleStubBitmap);
			defaultPhotoStubDrawable = new BitmapDrawable(ChocoApplication.getInstance().getResources(), defaultPhotoStubBitmap);
			ImageLoaderHelper.avatarStarColor = ChocoApplication.getInstance().getResources().getColor(ImageLoaderHelper.AVATAR_STAR_COLOR);
			for (HttpCookie cookie : CookieManager.getInstance().getCookieStore().getCookies()) {
				cookieString += (cookie.getName() + "=" + cookie.getValue() + ";");
			}
		}
	}

	/**
	 * Returns the first instance ever created, whether getInstance made it or another caller used
	 * the constructor directly.
	 */
	public static synchronized ImageLoaderHelper getInstance() {
		if (mSingleton == null) {
			mSingleton = new ImageLoaderHelper();
		}
		return mSingleton;
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
				  .setMemoryCacheScreens(2)
				  .build();
		builder.setMemoryCache( new LruResourceCache( calculator.getMemoryCacheSize() ) )
			   .setBitmapPool(new LruBitmapPool( calculator.getBitmapPoolSize() ) )
			   .setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
	}

	public Target<Drawable> loadAndDisplayImage(String url, ImageView view, int stubDrawable, boolean rememberInMemory, int crossFadeDuration, Transformation transformation, final ImageLoadingListener listener, final int retryCount) {
	    return loadAndDisplayImage(url, view, stubDrawable, rememberInMemory, crossFadeDuration, transformation, listener, retryCount, NO_OVERRIDE, NO_OVERRIDE);
	}
	
	public Target<Drawable> loadAndDisplayImage(String url, ImageView view, Drawable stubDrawable, boolean rememberInMemory, int crossFadeDuration, Transformation transformation, final ImageLoadingListener listener, final int retryCount) {
	    return loadAndDisplayImage(url, view, stubDrawable, rememberInMemory, crossFadeDuration, transformation, listener, retryCount, NO_OVERRIDE, NO_OVERRIDE);
	}

	/**
	 * Resolves the stub resource id through the weak drawable cache. If the id is 0 or the
	 * resource fails to load, the load runs with no stub.
	 */
	public Target<Drawable> loadAndDisplayImage(final String url, final ImageView view, int stubDrawable, final boolean rememberInMemory, final int crossFadeDuration, Transformation transformation, final ImageLoadingListener listener, final int retryCount, final int overrideWidth, final int overrideHeight) {
	    Drawable drawable = null;
	    
	    if (stubDrawable != 0) {
	    	drawable = getCachedDrawable(stubDrawable);
	    }
	    
	    return loadAndDisplayImage(url, view, drawable, rememberInMemory, crossFadeDuration, transformation, listener, retryCount, overrideWidth, overrideHeight);
	}
	
	/**
	 * Central loader that every other overload ends in. A null view returns null at once and
	 * nothing is loaded. A null or empty url ends the view's earlier load, shows only the stub
	 * (which may be null) and returns null.
	 */
	public Target<Drawable> loadAndDisplayImage(final String url, final ImageView view, final Drawable stubDrawable, final boolean rememberInMemory, final int crossFadeDuration, Transformation transformation, final ImageLoadingListener listener, final int retryCount, final int overrideWidth, final int overrideHeight) {
	    if (view == null) {
	    	return null;
	    }
        if(url == null || url.isEmpty()){
            Glide.with(ChocoApplication.getInstance()).clear(view);
            view.setImageDrawable(stubDrawable);
            return null;
        }

	    // The header holds only the cookies whose domain matches this url's host, so each host
	    // receives its own cookies.
	    LazyHeaders headers =  new LazyHeaders.Builder().addHeader("Cookie", cookieHeaderFor(url)).build();
		GlideUrl glideUrl = new GlideUrl(url, headers);
	    
	    RequestBuilder<Drawable> builder = Glide.with(ChocoApplication.getInstance()).load(glideUrl);

	    // The stub is loaded as a thumbnail request and gets the same transformation, so a
	    // circular or masked load also shows a circular or masked placeholder until the real image
	    // arrives.
	    if (stubDrawable != null) {
	    	RequestBuilder<Drawable> stubBuilder = Glide.with(ChocoApplication.getInstance()).load(stubDrawable);

	    	if (transformation != null) {
        		stubBuilder.apply(new RequestOptions().transforms(transformation));
        	}

	    	builder.thumbnail(stubBuilder);
	    }
	    
	    // Glide resizes only when both sizes are given. A single nonzero side is ignored.
	    if (overrideWidth != NO_OVERRIDE && overrideHeight != NO_OVERRIDE) {
	    	builder.override(overrideWidth, overrideHeight);
	    }

	    builder.skipMemoryCache(!rememberInMemory);
		// ALL keeps the source data and the transformed result on disk, so a later request with
		// another transformation can skip the network.
		builder.diskCacheStrategy(DiskCacheStrategy.ALL);

	    if (crossFadeDuration > 0) {
	    	builder.transition(new DrawableTransitionOptions().crossFade(crossFadeDuration));
	    } else {
	    	builder.dontAnimate();
	    }

	    // The counter belongs to this request only. A retry starts a new call, which makes a new
	    // counter seeded with the remaining count. For example, 5 becomes 4, 3, 2 and 1, and the
	    // failure that reaches 0 is reported.
	    final AtomicInteger retryCounter = new AtomicInteger(retryCount);

	    builder.listener(new RequestListener<Drawable>() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				// A file or I/O related root cause fails at once; any other failure is retried
				for( Throwable cause: e.getRootCauses()) {
					if( cause != null && cause.getCause() != null && cause.getCause().getClass() != null ) {
						String causeName = cause.getCause().getClass().getName();
						if (causeName.contains("FileNotFoundException") || causeName.contains("SocketTimeoutException") || causeName.contains("IOException")) {
							if (listener != null) {
								listener.onLoadingFailed(url, view);
							}
							// Returning false lets Glide pass the failure on to the view target.
							// No error drawable is set, so the view keeps whatever was last shown.
							return false;
						}
					}
				}
				Log.v("TEST", "retry to get image!:" + retryCounter.get() + ":" + retryCounter.get() + " target:" + target + " url:" + url + " e:" + e);
				retryCounter.set(retryCounter.get() - 1);
				if (retryCounter.get() > 0) {
					// The retry is posted 500 ms later on the Handler of the thread that delivers
					// the failure. A thread without a Looper cannot create this Handler. It is
					// dropped if the view has been given another load meanwhile (a reused row).
					final Request failed = target.getRequest();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (target.getRequest() != failed) {
								return;
							}
							Log.v("TEST", "retry to get image! loadAndDisplayImage:" + retryCounter.get());
							loadAndDisplayImage(url, view, stubDrawable, rememberInMemory, crossFadeDuration, transformation, listener, retryCounter.get(), overrideWidth, overrideHeight);
						}
					}, 500);
					// Returning true stops Glide from passing the failure to the target while a
					// retry is pending.
					return true;
				} else {
					if (listener != null) {
						listener.onLoadingFailed(url, view);
					}
					return false;
				}
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				if (listener != null) {
					listener.onLoadingComplete(url, view, resource);
				}
				return false;
			}
		});

	    if (transformation != null) {
	    	builder.apply(new RequestOptions().transforms(transformation));
	    }
	    // The listener is told the load started before into() is called, so onLoadingStarted
	    // always comes before the completion or failure callback for this request.
	    if (listener != null) {
	    	listener.onLoadingStarted(url, view);
	    }
		return view != null ? builder.into(view) : builder.preload();
	}

	/**
	 * The user must be non-null. A star user gets a frame made from padding of the border width
	 * over the star color background. Other users get the padding and background reset, because
	 * the view may be reused. The stub here is male for "M" and female for any other gender, "U"
	 * included.
	 */
	public Target<Drawable> setNormalAvatar(AbstractUser user, ImageView imageView, int crossFadeDuration, boolean rememberInMemory, ImageLoadingListener listener) {
		int borderWidth = ChocoApplication.getInstance().getBorderWidth();

		if (user.isStar) {
			imageView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
			imageView.setBackgroundResource(AVATAR_STAR_COLOR);
		} else {
			imageView.setPadding(0, 0, 0, 0);
			imageView.setBackgroundResource(ru.taboo.app.R.color.white);
		}
		int stubResId = "M".equals(user.gender) ? ru.beltabex.app.R.drawable.stub_default_user_male : ru.beltabex.app.R.drawable.stub_default_user_female;
		return loadAndDisplayImage(user.getAvatar(), imageView, stubResId, rememberInMemory, crossFadeDuration, null, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT, ImageLoaderHelper.NO_OVERRIDE, ImageLoaderHelper.NO_OVERRIDE);
	}

	/**
	 * Same as the twelve-argument overload with alwaysDrawRing false.
	 */
	public Target<Drawable> setCircleAvatar(AbstractUser user, ImageView imageView, boolean rememberInMemory, int imageWidth, int imageHeight, Bitmap overlayBitmap, boolean drawStarColor, int crossFadeDuration, String url, ImageLoadingListener listener, boolean useStubBitmap) {
		return setCircleAvatar(user, imageView, rememberInMemory, imageWidth, imageHeight, overlayBitmap, drawStarColor, crossFadeDuration, url, listener, useStubBitmap, false);
	}

	public Target<Drawable> setCircleAvatar(AbstractUser user, ImageView imageView, boolean rememberInMemory, int imageWidth, int imageHeight, Bitmap overlayBitmap, boolean drawStarColor, int crossFadeDuration, String url, ImageLoadingListener listener, boolean useStubBitmap, boolean alwaysDrawRing) {
		// Java groups this as (drawStarColor && user is a star) || alwaysDrawRing. The ring width
		// and color are then set on the transformation only when drawStarColor is true, so
		// alwaysDrawRing alone affects only the stub.
		int borderWidth = ((drawStarColor && user != null && user.isStar || alwaysDrawRing)) ? ChocoApplication.getInstance().getBorderWidth() : 0;
		Integer starColor = ((drawStarColor && user != null && user.isStar || alwaysDrawRing)) ? ImageLoaderHelper.avatarStarColor : null;

		CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation();
		if (drawStarColor) {
			transformation.setBorderColor(starColor);
			transformation.setBorderWidth(borderWidth);
		}
		transformation.setOverlayBitmap(overlayBitmap);
		transformation.setOverrideWidth(imageWidth);
		transformation.setOverrideHeight(imageHeight);

		BitmapDrawable stubDrawable = null;
		
		// The circled stub is built once per size and stub kind. It uses the same ring and
		// overlay, drawn onto a bitmap from Glide's pool, and is kept through a weak reference
		// that can be cleared later.
		if (useStubBitmap) {
			stubDrawable = getCachedStubDrawable(imageWidth, imageHeight, getDefaultResId(user));
			
			if (stubDrawable == null) {
				int stubDrawableHash = imageWidth + imageHeight + getDefaultResId(user);
				stubDrawable = new BitmapDrawable(ChocoApplication.getInstance().getResources(), makeCircleBitmap(getDefaultResBitmap(getDefaultResId(user)), borderWidth, starColor, imageWidth, imageHeight, overlayBitmap, Glide.get(ChocoApplication.getInstance()).getBitmapPool()));
				stubDrawablesCache.put(stubDrawableHash, new WeakReference<BitmapDrawable>(stubDrawable));
			}
		}

	       String usedUrl = null;

	       // An explicit url wins over the user's avatar. With no user and no url, usedUrl is null
	       // and the central loader just shows the stub.
	       if (user != null) {
	           usedUrl = (url == null) ? user.getAvatar() : url;
	       } else {
	           usedUrl = (url == null) ? null : url;
	       }
	       	    
	    return loadAndDisplayImage(usedUrl, imageView, useStubBitmap ? stubDrawable : null, rememberInMemory, crossFadeDuration, transformation, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT, NO_OVERRIDE, NO_OVERRIDE);
	}

	/**
	 * The ring is drawn only when a color is passed. A null color sets the width to 0, so the
	 * image fills the whole circle.
	 */
	public Target<Drawable> loadCircleImage(String url, ImageView imageView, int stubDrawable, Integer borderColor, boolean rememberInMemory, int imageWidth, int imageHeight, Bitmap overlayBitmap, int crossFadeDuration, ImageLoadingListener listener) {
	    CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation();
		transformation.setBorderColor(borderColor);
		transformation.setBorderWidth(borderColor != null ? ChocoApplication.getInstance().getBorderWidth() : 0);
		transformation.setOverlayBitmap(overlayBitmap);
		transformation.setOverrideWidth(imageWidth);
		transformation.setOverrideHeight(imageHeight);
	    
		return loadAndDisplayImage(url, imageView, stubDrawable, rememberInMemory, crossFadeDuration, transformation, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT, NO_OVERRIDE, NO_OVERRIDE);
	}

	/**
	 * Uses the transformation with its default settings, always keeps results in the memory cache
	 * and picks the stub from the user's gender, or the photo stub when user is null.
	 */
	public Target<Drawable> loadCircleImageDom2(String url, ImageView imageView, AbstractUser user, int crossFadeDuration, ImageLoadingListener listener) {
	    CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation();

		return loadAndDisplayImage(url, imageView, getDefaultResId(user), true, crossFadeDuration, transformation, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT);
	}

	/**
	 * A null mask leaves the image unmasked. appendBlur makes the transformation blur the image
	 * before masking.
	 */
	public Target<Drawable> loadCustomMaskedImage(String url, ImageView imageView, int stubDrawable, boolean rememberInMemory, int imageWidth, int imageHeight, Bitmap customMaskBitmap, int crossFadeDuration, ImageLoadingListener listener, boolean appendBlur) {
	    MaskedBitmapGlideTransformation transformation = new MaskedBitmapGlideTransformation();
		transformation.setCustomMaskBitmap(customMaskBitmap);
		transformation.setOverrideWidth(imageWidth);
		transformation.setOverrideHeight(imageHeight);
		transformation.setAppendBlur(appendBlur);
	    
		return loadAndDisplayImage(url, imageView, stubDrawable, rememberInMemory, crossFadeDuration, transformation, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT, NO_OVERRIDE, NO_OVERRIDE);	
	}

	/**
	 * The fitted transformation scales the image by width first, or by height when no width is
	 * given, keeping the aspect ratio.
	 */
	public Target<Drawable> loadFittedImage(String url, ImageView imageView, int stubDrawable, boolean rememberInMemory, int imageWidth, int imageHeight, int crossFadeDuration, ImageLoadingListener listener) {
		FittedBitmapGlideTransformation transformation = new FittedBitmapGlideTransformation();
		transformation.setOverrideWidth(imageWidth);
		transformation.setOverrideHeight(imageHeight);
	    
		return loadAndDisplayImage(url, imageView, stubDrawable, rememberInMemory, crossFadeDuration, transformation, listener, ImageLoaderHelper.DEFAULT_RETRY_COUNT, NO_OVERRIDE, NO_OVERRIDE);	
	}
	
	/**
	 * Places the image, blurred if asked, centered on a target-sized ARGB_8888 canvas and then
	 * keeps only the pixels under the mask's alpha. An OutOfMemoryError in the main block returns
	 * the image reached so far, unmasked.
	 */
	protected Bitmap makeCustomMaskedBitmap(Bitmap original, int outerCircleWidth, int outerCircleHeight, Bitmap customMaskBitmap, boolean appendBlur, BitmapPool pool) {
		Bitmap originalForMasking = original;

	    try {
			if (original == null || original.isRecycled()) {
				Log.e("TEST", "makeCircleBitmap: bitmap is null");
				return null;
			}

			if (appendBlur) {
				try {
					// The blur runs on a copy a quarter of the target size, which is cheaper and,
					// once scaled back up, gives a softer result. The copy into an ARGB_8888
					// bitmap is needed because the blur uses a four-byte-per-pixel element, while
					// Glide decodes to RGB_565 by default.
					Bitmap bmpForFastBlur = Bitmap.createScaledBitmap(original, outerCircleWidth / 4, outerCircleHeight / 4, true);
					Bitmap blurSource = Bitmap.createBitmap(bmpForFastBlur.getWidth(), bmpForFastBlur.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas blurSourceCanvas = new Canvas(blurSource);
					blurSourceCanvas.drawBitmap(bmpForFastBlur, 0, 0, null);

					// Intermediate bitmaps are recycled explicitly only below API 26. On newer
					// releases they are left to the garbage collector.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						bmpForFastBlur.recycle();
					}

					originalForMasking = blur(blurSource, DEFAULT_BLUR_RADIUS);

					try {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							blurSource.recycle();
						}
					} catch (OutOfMemoryError e) {
					}
				} catch (OutOfMemoryError e) {
				}

				// A second pass always follows. If the quarter-size step ran out of memory, this
				// pass blurs the full-size original once instead.
				originalForMasking = blur(originalForMasking, DEFAULT_BLUR_RADIUS);
			}

			int width = originalForMasking.getWidth();
			int height = originalForMasking.getHeight();

			boolean created = false;
			float scale = 1.0f;

			// The image is enlarged only when it is smaller than the target, and the side that
			// scaling fits depends on orientation. For example, 100x200 into 150x150 gives scale
			// 1.5 and 150x300, which is then centered at top -75 and cropped by the canvas. The
			// *100/100 leaves the ratio unchanged.
			if (outerCircleWidth > 0 && outerCircleHeight > 0) {
				if (outerCircleWidth > width || outerCircleHeight > height) {
					if (height > width) {
						scale = ((float) outerCircleWidth * 100f / (float) width) / 100f;
					} else {
						scale = ((float) outerCircleHeight * 100f / (float) height) / 100f;
					}
					originalForMasking = Bitmap.createScaledBitmap(originalForMasking, (int) (originalForMasking.getWidth() * scale), (int) (originalForMasking.getHeight() * scale), false);
					created = true;
				}
			}
			// Glide's BitmapPool.get hands back a bitmap with cleared pixels, so no earlier
			// content shows through the transparent areas.
			Bitmap canvasBitmap = pool.get(outerCircleWidth, outerCircleHeight, Bitmap.Config.ARGB_8888);
			if (canvasBitmap == null) {
				canvasBitmap = Bitmap.createBitmap(outerCircleWidth, outerCircleHeight, Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(canvasBitmap);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			// DST_IN keeps the image drawn first only where the mask is opaque. The mask is drawn
			// at 0,0 without scaling, so it has to match the target size.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			int leftCorner = (outerCircleWidth - originalForMasking.getWidth()) / 2;
			int topCorner = (outerCircleHeight - originalForMasking.getHeight()) / 2;
			canvas.drawBitmap(originalForMasking, leftCorner, topCorner, null);

			if (customMaskBitmap != null) {
				canvas.drawBitmap(customMaskBitmap, 0f, 0f, paint);
			}
			if (created) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					originalForMasking.recycle();
				}
			}
			return canvasBitmap;
		} catch (OutOfMemoryError e) {
			System.gc();
			return originalForMasking;
		}
	}

	/**
	 * Scales the image so its shorter side fills the target, optionally draws an overlay on top,
	 * and draws it as a disc over a colored disc that forms the ring. With no positive target size
	 * the original dimensions are used. An OutOfMemoryError returns the image as scaled so far,
	 * not circled.
	 */
	public Bitmap makeCircleBitmap(Bitmap original, int strokeWidth, Integer strokeColor, int outerCircleWidth, int outerCircleHeight, Bitmap overlayBitmap, BitmapPool pool) {
		Bitmap rawCircleBitmap = null;
		Bitmap circleBitmap = original;

	    try {
	        if (original == null || original.isRecycled()) {
	        	Log.e("TEST","makeCircleBitmap: bitmap is null");
	            return null;
	        }

	        int width = original.getWidth();
	        int height = original.getHeight();
	        
	        boolean created = false;
	        
	    	float scale = 1.0f;
	    	
	    	// This step always scales when targets are given, up or down. For example, 200x100
	    	// into 80x80: width > height, so scale is 0.8, giving 160x80, which is later centered
	    	// at left -40.
	    	if (outerCircleWidth > 0 && outerCircleHeight > 0) {
	    		if (width > height) {
	    			scale = ((float) outerCircleHeight * 100f / (float) height) / 100f;
	    		} else {
	    			scale = ((float) outerCircleWidth * 100f / (float) width) / 100f;
	    		}
	        	
		    	circleBitmap = Bitmap.createScaledBitmap(original, (int) (original.getWidth() * scale), (int) (original.getHeight() * scale), true);        	
		    	
		    	width = outerCircleWidth;
		    	height = outerCircleHeight;
		    	created = true;
	    	}
	        
	        // The overlay is scaled to the target width, keeping its ratio, and drawn at the
	        // top-left corner over a copy of the scaled image. The circle shader then samples this
	        // combined bitmap.
	        if (overlayBitmap != null) {
	        	rawCircleBitmap = Bitmap.createBitmap(circleBitmap.getWidth(), circleBitmap.getHeight(), circleBitmap.getConfig());
	        	Canvas overlayCanvas = new Canvas(rawCircleBitmap);
	        	scale = ((float) outerCircleWidth * 100f / (float) overlayBitmap.getWidth()) / 100f;
	        	Bitmap overlayBitmapScaled = Bitmap.createScaledBitmap(overlayBitmap, (int) (overlayBitmap.getWidth() * scale), (int) (overlayBitmap.getHeight() * scale), true);
	        	overlayCanvas.drawBitmap(circleBitmap, new Matrix(), null);
		        overlayCanvas.drawBitmap(overlayBitmapScaled, new Matrix(), null);
				
		        if (created && circleBitmap != original) {
		        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		        		circleBitmap.recycle();
		        	}
		        }
		        circleBitmap = rawCircleBitmap;
	        }
	        
			Bitmap canvasBitmap =  null;

			if (pool != null) {
				canvasBitmap =  pool.get( width, height, Bitmap.Config.ARGB_8888 );
			}

			if( canvasBitmap == null ) {
				canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			Paint paint = new Paint();

			// The paint keeps its default fill style, so the stroke width is not used for
			// outlining here. The ring is the rim of this colored disc that stays visible outside
			// the smaller image disc.
			if (strokeWidth>0) {
				paint.setStrokeWidth(strokeWidth);
			}
			if (strokeColor!=null) {
				paint.setColor(strokeColor);
			}
	        paint.setAntiAlias(true);
	        
	        Canvas canvas = new Canvas(canvasBitmap);
	        
	        if (strokeWidth > 0 && strokeColor != null) {
	        	// The radius comes from the width alone, so the circle assumes a square target.
	        	canvas.drawCircle(width / 2, height / 2, width / 2, paint);
	        }
	        
	        BitmapShader shader = new BitmapShader(circleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	        Matrix shaderMatrix = new Matrix();
	        int leftCorner = (width - circleBitmap.getWidth()) / 2;
	        int topCorner = (height - circleBitmap.getHeight()) / 2;
	        // The translation centers the scaled image in the canvas, and CLAMP repeats edge
	        // pixels wherever the image does not reach.
	        shaderMatrix.setTranslate(leftCorner, topCorner);
	        
	        shader.setLocalMatrix(shaderMatrix);
	        
	        Paint shaderPaint = new Paint();
	        
	        shaderPaint.setAntiAlias(true);
	        shaderPaint.setShader(shader);
			
			// The image disc is smaller by the stroke width. For a width of 96 and a stroke of 4,
			// the colored disc has radius 48 and the image disc radius 44, which leaves a 4-pixel
			// ring.
			canvas.drawCircle(width / 2, height / 2, width / 2 - strokeWidth, shaderPaint);
			
	        // Recycled once the shader has drawn it, and never the caller's bitmap, which
	        // createScaledBitmap returns when the size is unchanged.
	        if (created && circleBitmap != original) {
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
	        		circleBitmap.recycle();
	        	}
	        }
	        return canvasBitmap;
	    } catch (OutOfMemoryError e) {
	    	System.gc();
	        return circleBitmap;
	    }
	}

	/**
	 * Width takes precedence over height. For example, 400x300 with imageWidth 200 gives scale 0.5
	 * and 200x150. With both at 0 the scale stays 1.
	 */
	protected Bitmap makeFittedBitmap(Bitmap original, int imageWidth, int imageHeight) {
		if (original == null) {
			Log.e("TEST","makeFittedBitmap: bitmap is null");
			return null;
		}

		int width = original.getWidth();
		int height = original.getHeight();

		float scale = 1.0f;

		if (imageWidth > 0) {
			scale = ((float) imageWidth * 100f / (float) width) / 100f;
		} else if (imageHeight > 0) {
			scale = ((float) imageHeight * 100f / (float) height) / 100f;
		}

		return Bitmap.createScaledBitmap(original, (int) (original.getWidth() * scale), (int) (original.getHeight() * scale), true);
	}

	/**
	 * Any id other than the male and female stubs maps to the photo stub, and 0 does too.
	 */
	public Bitmap getDefaultResBitmap(int defaultResId) {
		 if (defaultResId == ImageLoaderHelper.DEFAULT_RES_MALE) {
			 return defaultMaleStubBitmap;
		 } else if (defaultResId == ImageLoaderHelper.DEFAULT_RES_FEMALE) {
			 return defaultFemaleStubBitmap;
		 } else {
			 return defaultPhotoStubBitmap;
		 }
	}

	public Drawable getDefaultResDrawable(int defaultResId) {
		if (defaultResId == ImageLoaderHelper.DEFAULT_RES_MALE) {
			return defaultMaleStubDrawable;
		} else if (defaultResId == ImageLoaderHelper.DEFAULT_RES_FEMALE) {
			return defaultFemaleStubDrawable;
		} else {
			return defaultPhotoStubDrawable;
		}
	}

	public Drawable getDefaultResDrawable(AbstractUser user) {
		return getDefaultResDrawable(getDefaultResId(user));
	}

	/**
	 * The genders are swapped: "M" gets the female stub and any other gender gets the male stub. A
	 * null user gives id 0, which falls through to the photo stub.
	 */
	public Drawable getDefaultResDrawableInverted(AbstractUser user) {
		int defaultResId = 0;
		if(user != null) {
			defaultResId = ("M".equals(user.gender) ? ImageLoaderHelper.DEFAULT_RES_FEMALE : ImageLoaderHelper.DEFAULT_RES_MALE);

		} else {
			defaultResId = 0;
		}
		return getDefaultResDrawable(defaultResId);
	}

	/**
	 * A null user or "U" gives the photo stub, "M" gives the male stub, and any other value,
	 * including null, gives the female stub.
	 */
	public int getDefaultResId(AbstractUser user) {
		int defaultResId = ImageLoaderHelper.DEFAULT_RES_PHOTO;
		if(user == null || "U".equals(user.gender)) {
			defaultResId = ImageLoaderHelper.DEFAULT_RES_PHOTO;
		} else if("M".equals(user.gender)) {
			defaultResId = ImageLoaderHelper.DEFAULT_RES_MALE;
		} else {
			defaultResId = ImageLoaderHelper.DEFAULT_RES_FEMALE;
		}
		return defaultResId;
	}

	/**
	 * Each call creates its own RenderScript context, and the blurred pixels are copied into a new
	 * bitmap. The input bitmap is left unchanged. All RenderScript objects are destroyed before
	 * returning.
	 */
	public Bitmap blur(Bitmap image, float radius) {
		if (image == null) {
			return null;
		} else {
			Bitmap outputBitmap = Bitmap.createBitmap(image);

			RenderScript renderScript = RenderScript.create(ChocoApplication.getInstance());
			Allocation blurInput = Allocation.createFromBitmap(renderScript, image);    // The allocation to use as kernel input.
			Allocation blurOutput = Allocation.createFromBitmap(renderScript, outputBitmap);
			ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
			blur.setRadius(radius);
			blur.setInput(blurInput);
			blur.forEach(blurOutput);
			blurOutput.copyTo(outputBitmap);
			blurInput.destroy();
			blurOutput.destroy();
			blur.destroy();
			renderScript.destroy();

			return outputBitmap;
		}

	}
    
    /**
     * If the resource cannot be loaded, the exception is swallowed and null is returned, so the
     * caller loads without a stub.
     */
    private Drawable getCachedDrawable(int stubImage) {
    	Drawable drawable = null;
    	
	    if (drawablesCache.containsKey(stubImage)) {
	    	drawable = drawablesCache.get(stubImage).get();
	    }
	    
	    if (drawable == null) {
	    	try {
	    		drawable = ChocoApplication.getInstance().getResources().getDrawable(stubImage);
		    	drawablesCache.put(stubImage, new WeakReference<Drawable>(drawable));
	    	} catch (Exception e) {
	    		System.gc();
	    	}
	    }
	    
    	return drawable;
    }
    
    /**
     * A cookie is included only if its domain matches the url's host under HttpCookie domain
     * rules, and a secure cookie only when the scheme is https. A url with no host gets an empty
     * header value.
     */
    private String cookieHeaderFor(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return "";
        }
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : CookieManager.getInstance().getCookieStore().getCookies()) {
            String domain = cookie.getDomain();
            if (domain == null || !HttpCookie.domainMatches(domain, host)) {
                continue;
            }
            if (cookie.getSecure() && !https) {
                continue;
            }
            header.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
        }
        return header.toString();
    }

    /**
     * Returns null both when the key was never stored and when its weak reference has been
     * cleared, so setCircleAvatar rebuilds the stub in either case.
     */
    private BitmapDrawable getCachedStubDrawable(int imageWidth, int imageHeight, int defaultResId) {
        int stubDrawableHash = imageWidth + imageHeight + defaultResId;
    	
    	if (stubDrawablesCache.containsKey(stubDrawableHash)) {
    		return stubDrawablesCache.get(stubDrawableHash).get();
    	} else {
    		return null;
    	}    	
    }
}
