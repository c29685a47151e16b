/*
 * Hosts the Flutter app and serves its gallery method channel. Incoming calls are routed by method
 * name; the image and media calls run one at a time on a single background thread, and each reply
 * or error is posted back to the main thread. A photo can be cropped, scaled, turned upright from
 * its EXIF orientation and stamped with an overlay into a JPEG whose date, location and note tags
 * are then rewritten, and finished files can be copied into the shared image collection through
 * MediaStore. Photo sizes, deletion by content URI, network state and a settings shortcut are also
 * offered. LocationPlugin and PermissionPlugin objects share the same engine messenger, and the
 * executor and location plugin are released in onDestroy.
 */
package com.branevex.app;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.math.MathKt;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import location.LocationPlugin;

import com.zalvevio.permissionhandler.PermissionPlugin;

import io.flutter.embedding.android.FlutterActivity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the "com.branevex.app/gallery" channel. Image work runs off the main thread, and every
 * reply is sent back on the main thread.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Null until configureFlutterEngine runs; kept only so onDestroy can dispose it.
     */
    public LocationPlugin locationPlugin;
    /**
     * The Dart side must open a MethodChannel with exactly this name for its calls to reach
     * handleMethodCall.
     */
    public final String channelName = "com.branevex.app/gallery";
    /**
     * One worker thread, so queued jobs run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so replies produced on the worker thread are delivered on the main
     * thread, where Flutter expects MethodChannel.Result to be called.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These static bridges let the block classes in this package reach the instance methods; each
     * one only forwards its arguments.
     */
    public static final String composeStampCall(MainActivity mainActivity, MethodCall methodCall) {
        return mainActivity.composeStamp(methodCall);
    }

    public static final int deleteFromGalleryCall(MainActivity mainActivity, MethodCall methodCall) {
        return mainActivity.deleteUris(methodCall);
    }

    public static final Map photoInfoCall(MainActivity mainActivity, MethodCall methodCall) {
        return mainActivity.readPhotoInfo(methodCall);
    }

    public static final Uri saveToGallery(MainActivity mainActivity, String src, String albumName) {
        return mainActivity.insertImage(src, albumName);
    }

    /**
     * Entry point for every call on the channel. The four file and media calls go through
     * dispatchAsync, with saveImage checking its arguments first, while isOnline and
     * openInternetSettings run and reply at once on the calling thread. A null or unknown method
     * name falls through to notImplemented.
     */
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "saveImage":
                    activity.saveImage(call, result);
                    return;
                case "photoInfo":
                    activity.dispatchAsync(result, new PhotoInfoBlock(activity, call));
                    return;
                case "composeStamp":
                    activity.dispatchAsync(result, new ComposeStampBlock(activity, call));
                    return;
                case "deleteFromGallery":
                    activity.dispatchAsync(result, new DeleteFromGalleryBlock(activity, call));
                    return;
                case "isOnline":
                    result.success(Boolean.valueOf(activity.isOnline()));
                    return;
                case "openInternetSettings":
                    activity.openInternetSettings();
                    result.success(null);
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Runs on the worker thread. Whatever the block returns, or any Throwable it throws, is
     * captured and posted to the main handler, so each dispatched call gets one reply and no
     * exception escapes the executor task.
     */
    public static final void runAndReply(Function0 block, MainActivity activity, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(block, "block");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(result, "result");
        try {
            Object value = block.invoke();
            activity.mainHandler.post(() -> {
                replySuccess(result, value);
            });
        } catch (Throwable failure) {
            activity.mainHandler.post(() -> {
                replyError(result, failure);
            });
        }
    }

    public static final void replySuccess(MethodChannel.Result result, Object value) {
        Intrinsics.checkNotNullParameter(result, "result");
        result.success(value);
    }

    /**
     * Every failure from a dispatched block reaches Dart under the same code "image_failed"; the
     * message falls back to toString when the exception carries none.
     */
    public static final void replyError(MethodChannel.Result result, Throwable e) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(e, "e");
        String msg = e.getMessage();
        if (msg == null) {
            msg = e.toString();
        }
        result.error("image_failed", msg, null);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // Base setup runs before the extra plugins and this channel are attached to the engine's
        // messenger.
        super.configureFlutterEngine(flutterEngine);
        this.locationPlugin = new LocationPlugin(getApplicationContext(), flutterEngine.getDartExecutor().getBinaryMessenger());
        // No reference is kept; only locationPlugin is disposed in onDestroy.
        new PermissionPlugin(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName);
        methodChannel.setMethodCallHandler((call, result) -> {
            handleMethodCall(this, call, result);
        });
    }

    /**
     * Returns a bitmap whose pixels are upright for the given EXIF orientation. Each case builds
     * the matrix that undoes its tag, mirroring with a negative scale and turning in degrees; for
     * the transpose and transverse cases the rotation is set first and the mirror applied after
     * it. Normal or unknown values return the input untouched. Otherwise the input is recycled, so
     * callers must use only the returned bitmap.
     */
    public final Bitmap applyExifOrientation(Bitmap bmp, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1.0f, -1.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0f);
                break;
            default:
                return bmp;
        }
        Bitmap normalized = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(normalized, "createBitmap(...)");
        // createBitmap can hand back its source object; recycling it in that case would destroy
        // the result.
        if (!Intrinsics.areEqual(normalized, bmp)) {
            bmp.recycle();
        }
        return normalized;
    }

    /**
     * Builds one stamped JPEG from the photo at src. Crop coordinates are in pixels of the upright
     * full-size photo, and outWidth by outHeight is the final size. The source is decoded
     * subsampled, turned upright, cropped and scaled into the output, and the optional overlay
     * image is drawn on top at overlayX, overlayY in output pixels. It is then written as JPEG to
     * out, its EXIF tags are rewritten, and out is returned. Every failure, checked IO exceptions
     * included, propagates unchanged for runAndReply to report.
     */
    public final String composeStamp(MethodCall call) {
        try {
            String src = (String) call.argument("src");
            if (src == null) {
                throw new IllegalArgumentException("Missing src");
            }
            String out = (String) call.argument("out");
            if (out == null) {
                throw new IllegalArgumentException("Missing out");
            }
            // These six arguments are required: a missing one unboxes null and throws, which ends
            // the call with an error reply.
            double cropLeft = ((Number) call.argument("cropLeft")).doubleValue();
            double cropTop = ((Number) call.argument("cropTop")).doubleValue();
            double cropWidth = ((Number) call.argument("cropWidth")).doubleValue();
            double cropHeight = ((Number) call.argument("cropHeight")).doubleValue();
            int outWidth = ((Number) call.argument("outWidth")).intValue();
            int outHeight = ((Number) call.argument("outHeight")).intValue();
            byte[] overlay = (byte[]) call.argument("overlay");
            // The optional arguments are cast to exact boxed types, so they must arrive as
            // doubles, quality as an int and the flags as booleans; absent values take the
            // defaults below.
            Double overlayX = (Double) call.argument("overlayX");
            if (overlayX == null) {
                overlayX = Double.valueOf(0.0d);
            }
            double overlayLeft = overlayX.doubleValue();
            Double overlayY = (Double) call.argument("overlayY");
            if (overlayY == null) {
                overlayY = Double.valueOf(0.0d);
            }
            double overlayTop = overlayY.doubleValue();
            Integer quality = (Integer) call.argument("quality");
            if (quality == null) {
                // Default JPEG quality; any value is later clamped to 50..100, so 30 becomes 50.
                quality = Integer.valueOf(92);
            }
            int jpegQuality = quality.intValue();
            Boolean hasLocation = (Boolean) call.argument("hasLocation");
            boolean hasLatLng = hasLocation == null ? false : hasLocation.booleanValue();
            Double latArg = (Double) call.argument("lat");
            if (latArg == null) {
                latArg = Double.valueOf(0.0d);
            }
            double lat = latArg.doubleValue();
            Double lngArg = (Double) call.argument("lng");
            if (lngArg == null) {
                lngArg = Double.valueOf(0.0d);
            }
            double lng = lngArg.doubleValue();
            Number ts = (Number) call.argument("takenAtMillis");
            if (ts == null) {
                // Without a capture time, the EXIF date becomes the moment of composing.
                ts = Long.valueOf(System.currentTimeMillis());
            }
            long takenAtMillis = ts.longValue();
            Boolean remove = (Boolean) call.argument("deleteSrc");
            boolean deleteSrc = remove == null ? false : remove.booleanValue();
            String note = (String) call.argument("exifNote");
            // Orientation is read first because the crop rectangle refers to the upright image, so
            // stored width and height trade places for quarter-turn tags.
            int orientation = readExifOrientation(src);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the header without allocating pixels; bmpW becomes the
            // upright full-resolution width used to scale the crop.
            BitmapFactory.decodeFile(src, bounds);
            int bmpW = isRotatedOrientation(orientation) ? bounds.outHeight : bounds.outWidth;
            // Largest power-of-two subsampling that still covers the requested output size
            int scale = 1;
            // Example: a 4000x3000 crop into 1000x750 doubles to 2 (2000>=1000, 1500>=750), then
            // to 4 (1000>=1000, 750>=750), and stops before 8 since 500<1000. The crop at quarter
            // size is still 1000x750, no smaller than the output.
            while (cropWidth / (scale * 2) >= outWidth && cropHeight / (scale * 2) >= outHeight) {
                scale *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = scale;
            // Full decode at 1/scale size. Null means the file is missing or cannot be decoded,
            // which ends in the IllegalStateException below.
            Bitmap decoded = BitmapFactory.decodeFile(src, opts);
            if (decoded != null) {
                Bitmap srcNorm = applyExifOrientation(decoded, orientation);
                // Ratio of decoded to full-size upright width, taken from the real decoded width
                // rather than 1/scale so decoder rounding does not shift the crop. With an upright
                // width of 4000 decoded to 1000, rx is 0.25 and cropLeft 400 maps to 100. Vertical
                // coordinates use the same ratio.
                double rx = (double) srcNorm.getWidth() / bmpW;
                // Each edge is rounded, then clamped into the bitmap: left and top to 0..size-1,
                // right and bottom to 1..size, so the rectangle never reaches outside srcNorm.
                Rect srcRect = new Rect(RangesKt.coerceIn(MathKt.roundToInt(cropLeft * rx), 0, srcNorm.getWidth() - 1), RangesKt.coerceIn(MathKt.roundToInt(cropTop * rx), 0, srcNorm.getHeight() - 1), RangesKt.coerceIn(MathKt.roundToInt((cropLeft + cropWidth) * rx), 1, srcNorm.getWidth()), RangesKt.coerceIn(MathKt.roundToInt((cropTop + cropHeight) * rx), 1, srcNorm.getHeight()));
                Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                Intrinsics.checkNotNullExpressionValue(output, "createBitmap(...)");
                Canvas canvas = new Canvas(output);
                // Anti-aliasing plus bitmap filtering smooths the downscale.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // Stretches the cropped area over the whole output, so a different aspect ratio
                // distorts the image rather than leaving borders.
                canvas.drawBitmap(srcNorm, srcRect, new RectF(0.0f, 0.0f, outWidth, outHeight), paint);
                // Freed as soon as its pixels are on the canvas.
                srcNorm.recycle();
                boolean overlayEmpty = false;
                // A null or empty overlay, or bytes that fail to decode, are skipped silently; the
                // overlay is drawn at its own pixel size and is not scaled with the photo.
                if (overlay != null) {
                    if (overlay.length == 0) {
                        overlayEmpty = true;
                    }
                    if (!overlayEmpty) {
                        Bitmap ov = BitmapFactory.decodeByteArray(overlay, 0, overlay.length);
                        if (ov != null) {
                            canvas.drawBitmap(ov, (float) overlayLeft, (float) overlayTop, paint);
                            ov.recycle();
                        }
                    }
                }
                // Opening out creates or truncates that file. The stream is closed whether or not
                // compress throws, and a failure during close is attached as suppressed to the
                // compress error.
                OutputStream outStream = new FileOutputStream(out);
                try {
                    output.compress(Bitmap.CompressFormat.JPEG, RangesKt.coerceIn(jpegQuality, 50, 100), outStream);
                } catch (Throwable compressError) {
                    CloseableKt.closeFinally(outStream, compressError);
                    throw compressError;
                }
                CloseableKt.closeFinally(outStream, null);
                output.recycle();
                // Runs after the JPEG exists because compress writes no EXIF data of its own.
                writeExifMetadata(out, takenAtMillis, hasLatLng, lat, lng, note);
                // The source is removed only after the new file and its metadata step are done;
                // the delete result is ignored.
                if (deleteSrc) {
                    new File(src).delete();
                }
                return out;
            }
            throw new IllegalStateException("Could not decode photo");
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original Throwable, so runAndReply sees, for example, a
            // FileNotFoundException itself rather than a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deletes each content URI in uris through the ContentResolver and counts the deletions that
     * removed at least one row. A missing list yields 0; a URI whose delete throws is skipped so
     * the rest are still tried.
     */
    public final int deleteUris(MethodCall call) {
        List<String> uris = call.argument("uris");
        if (uris == null) {
            return 0;
        }
        int removed = 0;
        ContentResolver cr = getApplicationContext().getContentResolver();
        for (String uriStr : uris) {
            try {
                if (cr.delete(Uri.parse(uriStr), null, null) > 0) {
                    removed++;
                }
            } catch (Exception e) {
            }
        }
        return removed;
    }

    /**
     * Online means the active network reports both internet capability and validation. No active
     * network gives null capabilities and so false; if the query itself throws, the answer
     * defaults to true.
     */
    public final boolean isOnline() {
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            return true;
        }
    }

    public final void openInternetSettings() {
        // From API level Q the internet connectivity panel is opened and older levels open
        // wireless settings. If starting that intent throws, the general settings screen is tried
        // instead.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY") : new Intent("android.settings.WIRELESS_SETTINGS");
        try {
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent("android.settings.SETTINGS"));
        }
    }

    /**
     * Reads only the image header, so no pixels are decoded, and reports the size as displayed: a
     * 4000x3000 photo tagged ROTATE_90 yields width 3000 and height 4000. An unreadable file
     * throws IllegalStateException, which becomes an error reply.
     */
    public final Map readPhotoInfo(MethodCall call) {
        String path = (String) call.argument("path");
        if (path == null) {
            throw new IllegalArgumentException("Missing path");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalStateException("Could not read photo");
        }
        boolean rotated = isRotatedOrientation(readExifOrientation(path));
        Pair pair = new Pair("width", Integer.valueOf(rotated ? bounds.outHeight : bounds.outWidth));
        Pair pair2 = new Pair("height", Integer.valueOf(rotated ? bounds.outWidth : bounds.outHeight));
        return MapsKt.mapOf(new Pair[]{pair, pair2});
    }

    /**
     * A missing tag reads as ORIENTATION_NORMAL, and an unreadable file also yields 1, so callers
     * apply no rotation instead of failing.
     */
    public final int readExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Queues the block on the single worker thread; runAndReply then delivers the outcome to
     * result on the main thread.
     */
    public final void dispatchAsync(MethodChannel.Result result, Function0 block) {
        this.executor.execute(() -> {
            runAndReply(block, this, result);
        });
    }

    /**
     * Copies the image at path into the shared gallery and replies with the new content URI. The
     * album defaults to "BraneVex".
     */
    public final void saveImage(MethodCall call, MethodChannel.Result result) {
        String path = (String) call.argument("path");
        String album = (String) call.argument("album");
        if (album == null) {
            album = "BraneVex";
        }
        String albumName = album;
        // Arguments are checked here on the calling thread, so these errors reply at once; only
        // the copy itself is queued.
        if (path == null || StringsKt.isBlank(path)) {
            result.error("bad_args", "Missing path", null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            result.error("need_permission", "Storage permission required", null);
        } else {
            // Captures path and albumName. A null URI from insertImage becomes an
            // IllegalStateException, so Dart gets an image_failed error instead of a null success.
            final class SaveToGalleryBlock extends Lambda implements Function0 {
                SaveToGalleryBlock() {
                    super(0);
                }

                @Override
                public final Object invoke() {
                    Uri uri = saveToGallery(MainActivity.this, path, albumName);
                    if (uri != null) {
                        String uriString = uri.toString();
                        if (uriString != null) {
                            return uriString;
                        }
                    }
                    throw new IllegalStateException("Could not save");
                }
            }
            dispatchAsync(result, new SaveToGalleryBlock());
        }
    }

    /**
     * Copies src into a new MediaStore image entry and returns its URI, or null when src does not
     * exist or the entry or its output stream cannot be created. The display name is built from
     * the current time in milliseconds.
     */
    public final Uri insertImage(String src, String albumName) {
        try {
            File source = new File(src);
            if (!source.exists()) {
                return null;
            }
            String fileName = "BraneVex_" + System.currentTimeMillis() + ".jpg";
            ContentValues cv = new ContentValues();
            cv.put("_display_name", fileName);
            cv.put("mime_type", "image/jpeg");
            cv.put("datetaken", Long.valueOf(System.currentTimeMillis()));
            // From Q on, the entry is placed under Pictures/albumName and marked pending until its
            // bytes are written. Older levels set neither column, so albumName has no effect
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.put("relative_path", Environment.DIRECTORY_PICTURES + "/" + albumName);
                cv.put("is_pending", 1);
            }
            ContentResolver resolver = getApplicationContext().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) {
                return null;
            }
            // If the copy fails, the half-written entry is deleted before the error is rethrown; a
            // null stream likewise removes the entry and returns null.
            OutputStream output = resolver.openOutputStream(uri);
            if (output != null) {
                try {
                    FileInputStream input = new FileInputStream(source);
                    try {
                        ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    } catch (Throwable copyError) {
                        CloseableKt.closeFinally(input, copyError);
                        throw copyError;
                    }
                    CloseableKt.closeFinally(input, null);
                } catch (Throwable writeError) {
                    CloseableKt.closeFinally(output, writeError);
                    resolver.delete(uri, null, null);
                    throw writeError;
                }
                CloseableKt.closeFinally(output, null);
                // Clearing the pending flag publishes the finished image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cv.clear();
                    cv.put("is_pending", Integer.valueOf(0));
                    resolver.update(uri, cv, null, null);
                }
                return uri;
            } else {
                resolver.delete(uri, null, null);
                return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True for the four orientations that involve a quarter turn, the ones where stored width and
     * height are swapped for display.
     */
    public final boolean isRotatedOrientation(int exifOrientation) {
        return exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE || exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270;
    }

    /**
     * Formats one coordinate as the EXIF rational triple degrees/1, minutes/1, seconds/1000,
     * dropping the sign because the Ref tags carry the hemisphere. Example: 51.5074 gives 51
     * degrees; 0.5074*60 = 30.444 gives 30 minutes; 0.444*60 = 26.64 seconds is stored as
     * 26640/1000, so the result is "51/1,30/1,26640/1000".
     */
    public final String toDmsString(double value) {
        double abs = Math.abs(value);
        int deg = (int) abs;
        double mFull = (abs - deg) * 60.0d;
        int min = (int) mFull;
        int sec = Math.max(0, MathKt.roundToInt((mFull - min) * 60.0d * 1000.0d));
        return deg + "/1," + min + "/1," + sec + "/1000";
    }

    /**
     * Rewrites the tags of the JPEG at path in place. DateTime and DateTimeOriginal use the
     * device's default time zone, while GPSDateStamp uses UTC, and the note is written only when
     * it is not blank. Any failure is swallowed, so composeStamp still returns the file, just
     * without these tags.
     */
    public final void writeExifMetadata(String path, long ts, boolean hasLocation, double lat, double lng, String note) {
        try {
            ExifInterface exif = new ExifInterface(path);
            String stamp = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(ts));
            exif.setAttribute("DateTime", stamp);
            exif.setAttribute("DateTimeOriginal", stamp);
            exif.setAttribute("Software", "BraneVex");
            if (note != null && !StringsKt.isBlank(note)) {
                exif.setAttribute("ImageDescription", note);
            }
            // The pixels were already turned upright in composeStamp, so the tag must say normal,
            // or viewers would rotate them again.
            exif.setAttribute("Orientation", "1");
            if (hasLocation) {
                exif.setAttribute("GPSLatitude", toDmsString(lat));
                exif.setAttribute("GPSLatitudeRef", lat >= 0.0d ? "N" : "S");
                exif.setAttribute("GPSLongitude", toDmsString(lng));
                exif.setAttribute("GPSLongitudeRef", lng >= 0.0d ? "E" : "W");
                SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                exif.setAttribute("GPSDateStamp", utc.format(new Date(ts)));
            }
            exif.saveAttributes();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets jobs already queued finish but accepts no new ones.
        this.executor.shutdown();
        LocationPlugin locationPlugin = this.locationPlugin;
        if (locationPlugin != null) {
            locationPlugin.dispose();
        }
        super.onDestroy();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The throw at each call site only tells the compiler that the branch ends; this line
        // always throws the original object, since the cast is erased at run time.
        throw (T) thrown;
    }
}
