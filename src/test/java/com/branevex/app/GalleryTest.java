/*
 * Robolectric tests that drive MainActivity's main channel the way the Dart side would. The tests
 * cover saving photos into MediaStore, reading a photo's upright size, composing a cropped and
 * scaled stamp with an overlay and EXIF, deleting gallery rows, online checks, the internet panel,
 * error replies, and two helpers called on the activity directly. Each test gets a fresh activity,
 * and photo writes fixture JPEGs into the cache directory with a chosen EXIF orientation.
 */
package com.branevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup drives the activity to resumed, so the engine and channels it creates exist before
        // any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Keys sit at even indexes and values at odd ones. An odd count throws on the last key, and
     * with no pairs the map is empty, not null.
     */
    private StartApp.Reply call(String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // send idles the main looper until a reply arrives or its loop limit runs out.
        return StartApp.send(activity, activity.channelName, method, arguments);
    }

    /** A JPEG whose left half is red and right half blue, with the given EXIF orientation. */
    private String photo(String name, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // For width 40, columns 0 to 19 stay red and 20 to 39 turn blue. With an odd width the
        // blue half gets the extra column.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps colors close to pure, so the loose greater-than-200 and
            // less-than-60 checks survive JPEG loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the orientation tag changes, never the stored pixels, so width and height in the
        // file stay as drawn.
        exif.setAttribute("Orientation", String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    @Test
    public void saveImageCopiesTheBytesIntoTheAlbum() throws Exception {
        String path = photo("save.jpg", 8, 8, 1);
        Uri uri = Uri.parse((String) call("saveImage", "path", path, "album", "Trips").value());
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            // The album copy must match the source file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
        }
        try (Cursor row = resolver.query(uri, new String[] {"relative_path", "is_pending"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // relative_path may come back with a trailing slash, which is stripped before
            // comparing.
            assertEquals("Pictures/Trips", row.getString(0).replaceAll("/$", ""));
            // is_pending 0 means the row was published after its bytes were written.
            assertEquals(0, row.getInt(1));
        }
    }

    @Test
    public void photoInfoSwapsTheSidesOfATurnedPhoto() throws Exception {
        // Orientation 6 is a quarter turn, so a stored 40x20 image reports 20x40. Orientation 1
        // keeps 40x20.
        assertEquals(Map.of("width", 20, "height", 40), call("photoInfo", "path", photo("turned.jpg", 40, 20, 6)).value());
        assertEquals(Map.of("width", 40, "height", 20), call("photoInfo", "path", photo("upright.jpg", 40, 20, 1)).value());
    }

    @Test
    public void composeStampWritesTheUprightCropWithOverlayAndExif() throws Exception {
        // Turned by orientation 6, the red left half stands on top and the blue right half below.
        String src = photo("src.jpg", 40, 20, 6);
        String out = new File(activity.getCacheDir(), "out.jpg").getPath();
        Bitmap green = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The crop is taken in upright coordinates. In the 20x40 upright image, left 0, top 20 and
        // 20x20 select the all-blue lower half, which is then scaled to 10x10.
        StartApp.Reply reply = call("composeStamp", "src", src, "out", out,
                "cropLeft", 0, "cropTop", 20, "cropWidth", 20, "cropHeight", 20, "outWidth", 10, "outHeight", 10,
                "overlay", png.toByteArray(), "overlayX", 6.0, "overlayY", 6.0, "hasLocation", true,
                "lat", -48.8584, "lng", 2.2945, "takenAtMillis", 1_700_000_000_000L, "deleteSrc", true, "exifNote", "Trip");

        assertEquals(out, reply.value());
        Bitmap result = BitmapFactory.decodeFile(out);
        assertEquals(10, result.getWidth());
        assertEquals(10, result.getHeight());
        assertBlue(result.getPixel(1, 1));
        assertBlue(result.getPixel(2, 8));
        // The asserts expect the 4x4 overlay unscaled at (6,6) in output pixels, covering 6 to 9,
        // so (8,8) is green while (1,1) and (2,8) keep the crop's blue.
        int overlay = result.getPixel(8, 8);
        assertTrue(Color.green(overlay) > 200 && Color.red(overlay) < 60 && Color.blue(overlay) < 60);
        ExifInterface exif = new ExifInterface(out);
        // Orientation 1 because the output pixels are already upright.
        assertEquals("1", exif.getAttribute("Orientation"));
        assertEquals("BraneVex", exif.getAttribute("Software"));
        assertEquals("Trip", exif.getAttribute("ImageDescription"));
        // 1_700_000_000_000 ms is 2023-11-14 22:13:20 UTC, and the local time zone can move the
        // day to the 15th, so only the prefix is fixed.
        assertTrue(exif.getAttribute("DateTime").startsWith("2023:11:1"));
        // -48.8584 gives 48 degrees and 0.8584×60 = 51.504 minutes, and 0.504×60 = 30.24 seconds
        // becomes 30240/1000. The negative sign goes into Ref S.
        assertEquals("48/1,51/1,30240/1000", exif.getAttribute("GPSLatitude"));
        assertEquals("S", exif.getAttribute("GPSLatitudeRef"));
        assertEquals("E", exif.getAttribute("GPSLongitudeRef"));
        // The GPS date stamp is in UTC, so it is the 14th whatever the local zone.
        assertEquals("2023:11:14", exif.getAttribute("GPSDateStamp"));
        // deleteSrc true must remove the source file once the stamp is written.
        assertFalse(new File(src).exists());
    }

    private static void assertBlue(int pixel) {
        // The pixel in hex is the failure message, so a wrong color is readable.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
    }

    @Test
    public void deleteFromGalleryCountsOnlyRemovedRows() throws Exception {
        String uri = (String) call("saveImage", "path", photo("gone.jpg", 4, 4, 1)).value();
        // The same URI twice yields 1. The second delete finds no row, so the count is of rows
        // actually removed, not of URIs given.
        assertEquals(1, call("deleteFromGallery", "uris", Arrays.asList(uri, uri)).value());
    }

    @Test
    public void isOnlineNeedsAValidatedInternetNetwork() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities go onto the active network. INTERNET alone must reply false, and
        // VALIDATED is needed too.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals(false, call("isOnline").value());
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(true, call("isOnline").value());
        shadowOf(cm).setDefaultNetworkActive(false);
        // With the default network inactive and no active network info, even validated
        // capabilities give false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(false, call("isOnline").value());
    }

    @Test
    public void openInternetSettingsStartsTheConnectivityPanel() throws Exception {
        // The reply is a null success, and the started intent carries the internet connectivity
        // panel action.
        assertEquals(null, call("openInternetSettings").value());
        assertEquals("android.settings.panel.action.INTERNET_CONNECTIVITY",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(call("rotate").notImplemented);
    }

    @Test
    public void errorReplies() throws Exception {
        // A whitespace-only path counts as bad_args, not as a missing file.
        StartApp.Reply blank = call("saveImage", "path", " ");
        assertEquals("bad_args", blank.code);
        String nowhere = new File(activity.getCacheDir(), "nowhere.jpg").getPath();
        StartApp.Reply missing = call("saveImage", "path", nowhere);
        assertEquals("image_failed", missing.code);
        assertEquals("Could not save", missing.message);
        // A directory path fails like a missing file, with image_failed.
        assertEquals("image_failed", call("saveImage", "path", activity.getCacheDir().getPath()).code);
        try (Cursor rows = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // None of the failed saves may leave a row in the images table.
            assertEquals(0, rows.getCount());
        }
        File text = new File(activity.getCacheDir(), "note.txt");
        Files.writeString(text.toPath(), "not a photo");
        assertEquals("Could not read photo", call("photoInfo", "path", text.getPath()).message);
        assertEquals("Missing path", call("photoInfo").message);
        // Without src the reply is "Missing src", even though out is given.
        assertEquals("Missing src", call("composeStamp", "out", nowhere).message);
        // At SDK 28, saveImage asks for permission before it touches the file, so a missing path
        // still replies need_permission. The finally puts SDK_INT at 35 even if the assert fails,
        // so the fake does not leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals("need_permission", call("saveImage", "path", nowhere).code);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void applyExifOrientationTurnsAndMirrors() {
        // Where the top-left pixel of a 3x2 bitmap stands once the orientation is applied.
        int[][] expected = {{2, 0}, {2, 1}, {0, 1}, {0, 0}, {1, 0}, {1, 2}, {0, 2}};
        for (int orientation = 2; orientation <= 8; orientation++) {
            Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            bitmap.setPixel(0, 0, Color.WHITE);
            Bitmap turned = activity.applyExifOrientation(bitmap, orientation);
            // expected is indexed from orientation 2. Orientation 6, a quarter turn clockwise,
            // reads {1, 0}: the top-left of the 3x2 image lands top-right of the 2x3 result.
            int[] at = expected[orientation - 2];
            assertEquals("orientation " + orientation, Color.WHITE, turned.getPixel(at[0], at[1]));
            // Orientations 5 to 8 swap the axes, so the width becomes the original height 2.
            assertEquals(orientation >= 5 ? 2 : 3, turned.getWidth());
        }
    }

    @Test
    public void toDmsStringGivesRationalsOfTheAbsoluteValue() {
        assertEquals("48/1,51/1,30240/1000", activity.toDmsString(48.8584));
        // The sign is dropped: 0.2945×60 = 17.67 minutes, and 0.67×60 = 40.2 seconds gives
        // 40200/1000.
        assertEquals("2/1,17/1,40200/1000", activity.toDmsString(-2.2945));
        assertEquals("0/1,0/1,0/1000", activity.toDmsString(0));
    }
}
