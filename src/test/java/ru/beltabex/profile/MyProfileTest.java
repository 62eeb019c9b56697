/*
 * Exercises the signed-in user's own profile screen: its header text, the photo grid, a photo
 * added from the gallery, and the photo viewer. A photo is added by tapping grid cell 0 and taking
 * item 1 of the dialog. The image bytes are then registered with the shadow content resolver under
 * a content URI, and that URI is returned as the picker's result. Across the tests the grid shows
 * one cell more than the server's photos array: 2 cells for 1 photo, then 3 for 2. Refused images
 * must leave both counts unchanged and show their own toast.
 */
package ru.beltabex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import ru.beltabex.ui.MyProfileFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.UserViewPhotosFragment;
import ru.taboo.app.R;

/**
 * Job 14: my profile, its photo grid, a photo added from the gallery, the viewer.
 */
public class MyProfileTest extends ProfileTestBase {

    /**
     * The grid is looked up only after the fragment switch the wait confirms, so it belongs to my
     * profile.
     */
    private GridView openMyProfile() {
        signIn();
        menuRow(0).findViewById(R.id.profile_container).performClick();
        waitFor("my profile", () -> UserHomeActivity.fragment instanceof MyProfileFragment);
        return home.findViewById(R.id.gridview);
    }

    /** Taps the add cell, picks the gallery, and answers the picker with a w x h PNG. */
    private void addFromGallery(GridView grid, int w, int h) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG of the given size is encoded, so the app decodes genuine dimensions. The
        // TYPE_INT_RGB image is all black.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
        addFromGallery(grid, png.toByteArray());
    }

    private void addFromGallery(GridView grid, byte[] file) {
        grid.performItemClick(null, 0, 0);
        // Item 1 of the source dialog is the gallery. The chooser action is asserted so that a
        // change in how the gallery is opened fails at this point.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The last path segment is the file length, so files of different sizes get different
        // URIs. The "no image" bytes give a URI ending in 8.
        Uri picked = Uri.parse("content://media/external/images/media/" + file.length);
        // The stream is registered before the result is delivered, because the app reads it while
        // handling that result.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(file));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void galleryPhotoShowsInGridAndOnServerAndOpensInViewer() throws Exception {
        GridView grid = openMyProfile();
        String shown = screen(home);
        System.out.println(shown);
        assertTrue(shown, shown.contains("Alex") && shown.contains("180 cm") && shown.contains("Moscow, Russia"));
        // Two cells: the add cell and the one seeded photo.
        assertEquals(2, grid.getAdapter().getCount());

        addFromGallery(grid, 640, 480);
        waitFor("the new photo in the grid", () -> grid.getAdapter().getCount() == 3);
        // The server now holds 2 photos, one more than the seeded single photo.
        assertEquals(2, onServer().getJSONArray("photos").length());

        // Position 2 is the new photo, since the add cell takes position 0. The viewer's "2 / 2"
        // shows it as the second of two.
        grid.performItemClick(null, 2, 2);
        waitFor("the viewer", () -> UserHomeActivity.fragment instanceof UserViewPhotosFragment);
        shown = screen(home);
        System.out.println(shown);
        assertTrue(shown, shown.contains("2 / 2"));
    }

    @Test
    public void tooSmallImageIsRefused() throws Exception {
        GridView grid = openMyProfile();
        // wide enough that the app does not enlarge it, too low for the server (errno 21)
        addFromGallery(grid, 1400, 150);
        String tooSmall = app.getString(R.string.err_cant_image_too_small);
        waitFor("the refusal", () -> tooSmall.equals(ShadowToast.getTextOfLatestToast()));
        System.out.println(screen(home));
        // Both counts stay at their seeded values: 2 cells in the grid and 1 photo on the server.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, onServer().getJSONArray("photos").length());
    }

    @Test
    public void galleryFileThatIsNoImageIsRefused() throws Exception {
        GridView grid = openMyProfile();
        // a device's decoder finds no size in it
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        addFromGallery(grid, "no image".getBytes());
        String cantAdd = app.getString(R.string.err_cant_add_photo);
        waitFor("the refusal", () -> cantAdd.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, grid.getAdapter().getCount());
    }
}
