/*
 * Lets the user take a photo with the camera app, pick one from the gallery, or record a short
 * video, and uploads the result through the account service. Each action first asks for its
 * runtime permissions and records itself in afterPermissionAction, so onRequestPermissionsResult
 * can run it again once a grant arrives. Camera and gallery results reach onActivityResult, which
 * decodes and rescales the image through resizeImage. uploadImage then undoes the EXIF rotation,
 * rewrites the image as a JPEG in the picture directory and posts it from a background task.
 * mPhotoFile is the shared working file: each step replaces it, and the photo task deletes it when
 * done.
 */
package ru.beltabex.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.github.florent37.camerafragment.CameraFragment;
import com.github.florent37.camerafragment.configuration.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;

import ru.beltabex.adapter.DialogAdapterWithIcon;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.Video;
import ru.beltabex.data.user.User;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

/**
 * Subclasses supply the screen and override the upload callbacks below to react to progress and
 * results.
 */
abstract class BaseUploadPhotoFragment extends BaseFragment {

    /**
     * Request codes for startActivityForResult. The first three also serve as values of
     * afterPermissionAction, so a granted permission can resume the matching action.
     */
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;
    protected static final int CAMERA_VIDEO = 1002;
    protected static final int SEND_GIFT = 1003;
    /**
     * getBitmapFromUri reads the content resolver from this field, and nothing in this class
     * assigns it, so it must be set before a gallery pick returns.
     */
    protected FragmentActivity context;
    /**
     * True from onPhotoUploadStarted until one of the finished or failed callbacks runs.
     */
    public boolean inUploadingState;
    /**
     * Name of the file the camera app writes into. It is kept in the saved instance state so
     * mPhotoFile can be rebuilt if the fragment is recreated while the camera app is in front.
     */
    protected String filename;
    /**
     * Current working file. In turn it is the camera target, the local copy of a gallery image,
     * the rotated JPEG that gets uploaded, or the recorded video.
     */
    protected File mPhotoFile;
    /**
     * Refreshed and saved whenever an upload response carries a user object.
     */
    protected User user;
    /**
     * The most recent upload task; each new upload overwrites it.
     */
    protected LPAsyncTask<Void, Void, Object> currentUploadingTask;
    /**
     * Out-of-memory retries left for resizeImage.
     */
    private int resizeRetries = 3;

    /**
     * The base only clears the flag. An override that skips super leaves inUploadingState set.
     */
    public void onVideoUploadFinished(Video video) {
        inUploadingState = false;
    }

    public void onPhotoUploadFinished(Photo photo) {
        inUploadingState = false;
    }

    /**
     * Called by uploadImage and uploadVideo right before their task starts, so the flag is already
     * set while the request runs.
     */
    public void onPhotoUploadStarted() {
        inUploadingState = true;
    }

    /**
     * Also used for failed video uploads, and for images that could not be decoded or written to
     * disk.
     */
    public void onPhotoUploadFailed() {
        inUploadingState = false;
    }

    /** Album the photo is uploaded to (0 by default) */
    public int uploadAlbumId = 0;
    /** if true photo will be uploaded as private*/
    public boolean addAsPrivate = false;
    /**
     * The action (CAMERA_PICTURE, GALLERY_PICTURE or CAMERA_VIDEO) waiting on a permission; 0
     * until any action has been started.
     */
    private int afterPermissionAction = 0;
    /**
     * Whether the pending action also needs RECORD_AUDIO. It is passed back to checkPermission
     * when a grant does not yet complete the set.
     */
    public boolean withAudiostorage = false;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera file name is saved. The bitmap and the upload task are not kept across
        // recreation.
        outState.putString("filename", filename);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //gets filename from saved instance state
        if (savedInstanceState != null) {
            // Restoring happens only when there is saved state. On a first start mPhotoFile stays
            // as it is until an action sets it.
            String f = savedInstanceState.getString("filename");
            if (f != null) {
                filename = f;
            }

            // The directory is created here as well, because the camera app may still write into
            // it after the recreation.
            File path = getPictureDir(getContext());
            if (!path.exists()) {
                path.mkdirs();
            }

            // With no saved name, a time-based name is made so that mPhotoFile is not null after a
            // restore.
            if (filename == null) {
                filename = ChocoApplication.md5(String.valueOf(System.currentTimeMillis()));
            }

            //makes file from the name
            mPhotoFile = new File(path, filename);
        }
    }

    protected void openGallery() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        // The action is recorded before the permission check. That is what lets a later grant call
        // this method again.
        afterPermissionAction = GALLERY_PICTURE;
        withAudiostorage = false;
        // Only storage is needed here. A missing grant sends a request with code 4 and returns;
        // the code 4 branch of onRequestPermissionsResult then reopens the gallery.
        if (!checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
            return;
        }
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser's result comes back to onActivityResult as GALLERY_PICTURE, with the picked
        // image's Uri in data.
        startActivityForResult(
                Intent.createChooser(intent, ChocoApplication.getInstance()
                        .getString(R.string.str_select_photo)), GALLERY_PICTURE);
    }

    /**
     * Creates an intent for starting the device's camera application
     * that saves the photo into a new file in the picture directory.
     */
    protected void openCamera() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        afterPermissionAction = CAMERA_PICTURE;
        withAudiostorage = false;
        // Checks storage and then camera. The check stops at the first missing permission, and its
        // grant callback continues the chain.
        if (!checkPermission(false)) {
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File path = getPictureDir(getContext());
        if (!path.exists()) {
            path.mkdirs();
        }
        //creates name for the file
        filename = ChocoApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";

        //makes file from the name
        mPhotoFile = new File(path, filename);
        // The camera app is given a FileProvider content Uri, not a file path. The authority
        // string must match the provider declared in the manifest.
        Uri uri = FileProvider.getUriForFile(ChocoApplication.getInstance(), "ru.taboo.app.provider", mPhotoFile);

        // On API 21 and below, the Uri is also attached as ClipData with read and write grant
        // flags, so the camera app is allowed to write into it.
        if (Build.VERSION.SDK_INT <= 21) {
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        //prepares the camera to save the picture in the file
        //calls the camera application
        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            // With no activity able to handle the capture intent, the exception is caught and a
            // toast is shown instead.
            startActivityForResult(intent, CAMERA_PICTURE);
        } catch (Exception err) {
            ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
        }
    }

    /**
     * Unlike the photo paths, recording uses a camera fragment added to UserHomeActivity rather
     * than an external app, and needs storage, camera and audio permissions.
     */
    protected void shotVideo() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        afterPermissionAction = CAMERA_VIDEO;
        withAudiostorage = true;
        if (!checkPermission(true)) {
            return;
        }

        // The video duration works out to 14 * 1000 + 500 = 14500.
        Configuration.Builder builder = new Configuration.Builder();
        builder.setCamera(7)
                .setFlashMode(3)
                .setMediaAction(100)
                .setVideoDuration(14 * 1000 + 500)
                .setMediaQuality(11);
        CameraFragment cam = CameraFragment.newInstance(builder.build());
        UserHomeActivity.addFragment(cam, UserHomeActivity.VIDEO_RECORD_TAG, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are only logged. mPhotoFile keeps its value and nothing is
        // uploaded.
        if (resultCode != Activity.RESULT_OK) {
            Log.e("BaseFragment", "onActivityResult, bad resultCode " + resultCode);
            return;
        }

        System.gc();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_PICTURE:
                    // The camera has already written the picture into mPhotoFile, so it is decoded
                    // and scaled straight from that file.
                    uploadImage(resizeImage());
                    break;
                case GALLERY_PICTURE:
                    // A gallery item is first copied to a local file, because both the scaling and
                    // the EXIF read need a file path.
                    uploadImage(getBitmapFromUri(data.getData()));
                    break;
                case CAMERA_VIDEO:
                    // The video is uploaded only when response_code_arg in the extras equals 900.
                    // Its path in file_path_arg then becomes mPhotoFile.
                    if (data.getExtras().getInt("response_code_arg") != 900)
                        return;
                    String resultFilepathVideo = data.getExtras().getString("file_path_arg");
                    mPhotoFile = new File(resultFilepathVideo);
                    uploadVideo();
                    Log.v("TEST", "videoPath:" + resultFilepathVideo);
                    break;
                default:
                    Log.e("BaseFragment", "onActivityResult, requestCode " + requestCode);
                    return;
            }
        }
    }


    /**
     * Copies the picked content into a new ".jpg" in the picture directory, sets mPhotoFile to
     * that copy and returns resizeImage's bitmap. On any exception it deletes the partial copy and
     * returns null, which uploadImage reports as a failed upload. The local filename shadows the
     * field, so the saved camera name is left unchanged.
     */
    protected Bitmap getBitmapFromUri(Uri imageUri) {

        File storageDir = getPictureDir(getContext());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        String photoPath = storageDir.getAbsolutePath() + "/";
        String filename = ChocoApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";
        photoPath += filename;

        String uploadFileName = photoPath;


        try {
            String fileUrl = imageUri.toString();
            Log.v("TEST", "fileUrl:" + fileUrl);
            if (!fileUrl.contains("content://")) {
                fileUrl = "file://" + fileUrl;
            }

            InputStream is = context.getContentResolver()
                    .openInputStream(Uri.parse(fileUrl));

            // Output stream to write file
            Log.v("TEST", "uploadFileName:" + uploadFileName);
            OutputStream output = new FileOutputStream(uploadFileName);

            // Read 1KB at a time
            byte[] buffer = new byte[1024];
            int byteRead;

            // Copies in 1024-byte chunks until read returns -1, which marks the end of the stream.
            while ((byteRead = is.read(buffer)) != -1) {
                // Write to output stream
                output.write(buffer, 0, byteRead);
            }
            is.close();
            output.close();
            mPhotoFile = new File(photoPath);
            // The copy stays in mPhotoFile, so uploadImage can read its EXIF orientation and
            // delete it afterwards.
            return resizeImage();
        } catch (Exception e) {
            File file = new File(uploadFileName);
            file.delete();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 1.  Rotates the image according to its EXIF orientation and saves it as JPEG
     * 2.  Passes uploadAlbumId to upload the photo to the specified album
     * 3.  Runs an async task that sends the photo to the server
     * 4.  In onPostExecute reports the result through onPhotoUploadFinished / onPhotoUploadFailed
     * @param photo the bitmap to upload
     */
    protected void uploadImage(Bitmap photo) {
        // A null bitmap, or one with a zero side, is rejected. mPhotoFile is cleared without
        // deleting the file behind it.
        if (photo == null || !(photo.getHeight() > 0 && photo.getWidth() > 0)) {
            ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            mPhotoFile = null;
            onPhotoUploadFailed();
            return;
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The orientation comes from the file, because a decoded Bitmap carries no EXIF data.
            // Values 6, 8 and 3 are the standard EXIF codes for 90, 270 and 180 degree rotations.
            // When the tag is absent, getAttribute returns null and the resulting exception is
            // caught, so the bitmap goes on unrotated.
            ExifInterface ei = new ExifInterface(mPhotoFile.getAbsolutePath());
            if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("6")) {
                photo = ChocoApplication.rotateBitmap(photo, 90);
            } else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("8")) {
                photo = ChocoApplication.rotateBitmap(photo, 270);
            } else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equalsIgnoreCase("3")) {
                photo = ChocoApplication.rotateBitmap(photo, 180);
            }

        } catch (OutOfMemoryError e) {
            // If rotating runs out of memory, the unrotated bitmap is used and the upload still
            // goes ahead.
            e.printStackTrace();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole JPEG is encoded into memory at quality 100 first, and written to the file
        // after the folder and name are ready.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        final File imageFolder = getPictureDir(getContext());
        // getExternalFilesDir can return null, for example when shared storage is not available,
        // and then the upload is reported as failed.
        if (imageFolder == null) {
            onPhotoUploadFailed();
            return;
        }

        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }

        // A fresh time-based name keeps the rotated copy separate from the source file, which is
        // deleted only after the copy is written.
        final String fileName = ChocoApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";

        File imageFile = null;
        try {
            imageFile = new File(imageFolder, fileName);
            imageFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(imageFile);

            bos.writeTo(fos);
            bos.flush();
            fos.flush();
            bos.close();
            fos.close();

            // The source file (the camera shot or the gallery copy) is removed, and from here on
            // mPhotoFile points at the file that will be uploaded.
            if (mPhotoFile != null) {
                mPhotoFile.delete();
            }
            mPhotoFile = imageFile;

            try {
                // The pixels are already upright, so the orientation is marked normal to stop any
                // reader from rotating them a second time.
                ExifInterface ei = new ExifInterface(mPhotoFile.getAbsolutePath());
                ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                ei.saveAttributes();
            } catch (IOException e) {
                Log.e("TEST", e.getLocalizedMessage());
            }

        } catch (final IOException exception) {
            // A failed write deletes the partial file, shows a toast and reports the failure. No
            // task is started.
            exception.printStackTrace();
            File file = new File(imageFolder, fileName);
            file.delete();
            ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            onPhotoUploadFailed();
            return;
        }

        currentUploadingTask = new LPAsyncTask<Void, Void, Object>(getActivity()) {

            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                super.onPreExecute();

            }

            @Override
            protected Object doInBackground(Void... params) {
                // Sends mPhotoFile together with uploadAlbumId and addAsPrivate. The fields are
                // read when the task runs, not when it was created.
                ChocoResponse result = ChocoApplication.getInstance().getAccountService().addPhoto(mPhotoFile, uploadAlbumId, addAsPrivate);

                // Only a successful response with a "photo" key returns a Photo. Its id and url
                // use optInt and optString, which give 0 and an empty string when missing. A
                // successful response without "photo" falls through and returns null.
                if (result.ok) {
                    //refresh the stored user when the response carries it
                    if (result.jsResponse.has("user")) {
                        try {
                            user.updateUserData(result.jsResponse);
                            user.saveUser();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (result.jsResponse.has("photo")) {
                        Photo photo = new Photo();
                        JSONObject o = result.jsResponse.optJSONObject("photo");
                        if (o != null) {
                            photo.id = o.optInt("id");
                            photo.setUrl(o.optString("url"));
                        }
                        return photo;
                    }
                }

                // Toasts are posted to UserHomeActivity's UI thread. Invalid-request and
                // access-denied errors get the bad-data message, too-small images get their own
                // message, UNKNOWN_ERROR shows nothing, and any other code shows the server's
                // strErr text.
                if (result != null && UserHomeActivity.getInstance() != null) {
                    UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
                            if (result.errno == ChocoResponse.ERR_CODE_INVALID_REQUEST || result.errno == ChocoResponse.ERR_CODE_ACCESS_DENIED) {
                                ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                            } else if (result.errno == ChocoResponse.ERR_CODE_IMAGE_TOO_SMALL) {
                                ChocoApplication.getInstance().showToast(R.string.err_cant_image_too_small, Toast.LENGTH_LONG);
                            } else if (result.errno != ChocoResponse.UNKNOWN_ERROR) {
                                ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                            }
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // A non-null result is the Photo built in doInBackground. Success and failure both
                // end by deleting the uploaded file and clearing mPhotoFile.
                super.onPostExecute(result);
                try {
                    if (result != null) {
                        onPhotoUploadFinished((Photo) result);
                    } else {
                        onPhotoUploadFailed();
                    }
                    mPhotoFile.delete();
                    mPhotoFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        onPhotoUploadStarted();
        currentUploadingTask.executeInThreadPool();
    }

    /**
     * Works like the photo task, with these differences: it passes 1 as the second argument, it
     * reports failure through onPhotoUploadFailed, and it leaves the video file in place
     * afterwards.
     */
    private void uploadVideo() {
        currentUploadingTask = new LPAsyncTask<Void, Void, Object>(getActivity()) {

            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                super.onPreExecute();

            }

            @Override
            protected Object doInBackground(Void... params) {
                ChocoResponse result = ChocoApplication.getInstance().getAccountService().addVideo(mPhotoFile, 1);
                Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse + " mPhotoFile:" + mPhotoFile + " mPhotoFile:read:" + mPhotoFile.canRead());

                if (result.ok) {
                    //refresh the stored user when the response carries it
                    if (result.jsResponse.has("user")) {
                        try {
                            user.updateUserData(result.jsResponse);
                            user.saveUser();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The Video gets the preview image from "preview_url" and the stream from
                    // "url". Missing fields become an empty string, and a missing id becomes 0.
                    if (result.jsResponse.has("video")) {
                        Video v = new Video();
                        JSONObject o = result.jsResponse.optJSONObject("video");
                        if (o != null) {
                            v.id = o.optInt("id");
                            v.setVideoPreviewURL(o.optString("preview_url"));
                            v.setVideoStreamURL(o.optString("url"));
                        }
                        Log.v("TEST", "uploadedVideo:1:" + v.id + " " + v.videoStreamURL);
                        return v;
                    }
                }

                // Same error-to-toast mapping as the photo upload, except there is no
                // image-too-small case.
                if (result != null && UserHomeActivity.getInstance() != null) {
                    UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
                            if (result.errno == ChocoResponse.ERR_CODE_INVALID_REQUEST || result.errno == ChocoResponse.ERR_CODE_ACCESS_DENIED) {
                                ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                            } else if (result.errno != ChocoResponse.UNKNOWN_ERROR) {
                                ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                            }
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                try {
                    if (result != null) {
                        Log.v("TEST", "uploadedVideo:" + ((Video) result).id + " " + ((Video) result).videoStreamURL);
                        onVideoUploadFinished((Video) result);
                    } else {
                        onPhotoUploadFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        onPhotoUploadStarted();
        currentUploadingTask.executeInThreadPool();
    }


    /**
     * Reads only the image bounds first, so its size is known without allocating pixels. Images of
     * at least 1280x720 are decoded with a power-of-two subsample, and smaller ones are scaled up.
     * Any failure shows a toast and returns null.
     */
    private Bitmap resizeImage() {
        try {
            System.gc();
            if (mPhotoFile == null)
                throw new FileNotFoundException("file not found");

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream bounds = new FileInputStream(mPhotoFile);
            // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight, and
            // these are -1 when the file cannot be decoded.
            BitmapFactory.decodeStream(bounds, null, o);
            bounds.close();
            System.gc();
            if (o.outWidth >= 1280 && o.outHeight >= 720) {

                // Both sides must pass the test. A 2000x600 image takes the other branch, but its
                // width of 2000 stops that loop at once, so it is decoded at full size.
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                int sampleSize = 1;
                // Halve the decode only while both halves stay at or above 1280x720, so the
                // decoded bitmap never drops below that size. A 4000x3000 image gets sampleSize 2
                // (2000x1500), because 4000/2/2 = 1000 is under 1280.
                while (o.outWidth / sampleSize / 2 >= 1280 && o.outHeight / sampleSize / 2 >= 720) {
                    sampleSize = sampleSize * 2;
                }
                o2.inSampleSize = sampleSize;
                System.gc();
                // A sample size of 2 makes the decoder keep every second pixel in each direction,
                // so 4000x3000 is decoded straight to 2000x1500 without building the full-size
                // bitmap first.
                return BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), o2);
            } else {
                // Only the width is tested, and both sides are doubled together to keep the aspect
                // ratio. An 800x600 image becomes 1600x1200, while a 1280x400 image becomes
                // 2560x800. A file that is no image (width -1) is not scaled: its decode below fails.
                while (o.outWidth > 0 && o.outWidth <= 1280) {
                    o.outWidth *= 2;
                    o.outHeight *= 2;
                }
                int scaledWidth = o.outWidth;
                int scaledHeight = o.outHeight;
                Bitmap srcBmp = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath());

                // The full-size bitmap is scaled to the doubled dimensions with filtering turned
                // on, which gives a smoother upscaled image.
                return Bitmap.createScaledBitmap(srcBmp, scaledWidth, scaledHeight, true);
            }
        } catch (OutOfMemoryError e) {
            // resizeRetries is a field that is never reset, so across the fragment's whole life
            // there are at most three out-of-memory retries in total, not three per image.
            if (resizeRetries-- > 0) {
                // Each retry recurses into the whole method again, bounds read included, after a
                // garbage collection.
                System.gc();
                return resizeImage();
            }
            ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures, such as a null mPhotoFile or an unreadable file, show the save error
            // and return null.
            ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a two-entry chooser: entry 0 opens the camera and entry 1 opens the gallery. The
     * dialog uses a custom header view and a styled cancel button.
     */
    public void showUploadPhotoMenu() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        String[] items = new String[]{
                getResources().getString(R.string.str_add_photo_dialog_selfie),
                getResources().getString(R.string.str_add_photo_dialog_from_gallery)
        };

        // Icons are listed in the same order as the items, and the adapter pairs them by index.
        Integer[] imgIDs = new Integer[]{
                ru.beltabex.app.R.drawable.take_photo_from_camera_icon,
                ru.beltabex.app.R.drawable.take_photo_from_gallery_icon
        };

        DialogAdapterWithIcon adapter = new DialogAdapterWithIcon(getActivity(), items, imgIDs);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_header, null);
        TextView title = view.findViewById(R.id.dialog_header);
        title.setText(R.string.str_add_photo_dialog_title);

        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        AlertDialog dialog =
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        openCamera();
                                        break;
                                    case 1:
                                        openGallery();
                                        break;
                                    case 2:
                                        shotVideo();
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(R.string.str_add_photo_dialog_cancel, null)
                        .setCustomTitle(view)
                        .create();

        // Styling is done after show(), because the dialog's buttons and decor views do not exist
        // until then, and getButton returns null before that.
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
        dialog.show();
        // The divider is looked up by name among the framework ids. When the platform has no such
        // view, the lookup gives nothing, and the null check skips the colouring.
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.getWindow().getDecorView().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.BLACK);
        }
        Button cancel_btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancel_btn != null) {
            cancel_btn.setTextColor(getResources().getColor(R.color.dialog_cancel_color));
            cancel_btn.setTextSize(16f);
            cancel_btn.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The && chain asks for storage (code 4), then camera (code 3), then audio (code 2) only when
     * audiostorage is true. It stops at the first missing permission, so only one request is open
     * at a time, and its grant continues the chain.
     */
    public boolean checkPermission(boolean audiostorage) {
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)
                && checkSelfPermission(Manifest.permission.CAMERA, 3)
                && (!audiostorage || (audiostorage && checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2)));
    }

    /**
     * Storage is never requested above Android Q. For other permissions, a false result means a
     * request has just been sent, so the caller must return and wait for
     * onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            return true;

        int permissionCheck = ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults) + " afterPermissionAction:" + afterPermissionAction);
        // Only the first grant result is checked. On a denial nothing happens, and the pending
        // action is simply dropped.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST", "STORAGE:" + ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                    " CAMERA:" + ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.CAMERA) +
                    " AUDIO:" + ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.RECORD_AUDIO));
            switch (requestCode) {
                case 2:
                    // Code 2 is the last step of the video chain. The action is resumed only if
                    // the earlier permissions are also held (storage always is above Android Q,
                    // where it is not asked), and otherwise the chain asks again.
                    if (afterPermissionAction == CAMERA_VIDEO && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                            ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        shotVideo();
                    } else {
                        checkPermission(withAudiostorage);
                    }
                    break;
                case 3:
                    Log.v("TEST", "afterPermissionAction:" + afterPermissionAction);
                    // Code 3 is the camera grant. The resumed methods run their own checks again,
                    // so for a video a missing audio permission leads back to checkPermission,
                    // which asks for it next.
                    if (afterPermissionAction == CAMERA_PICTURE && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        openCamera();
                    } else if (afterPermissionAction == CAMERA_VIDEO &&
                            (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                            ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    ) {
                        shotVideo();
                    } else {
                        checkPermission(withAudiostorage);
                    }
                    break;
                case 4:
                    // Code 4 is the storage grant. The gallery reopens directly. A camera photo
                    // reopens openCamera, which then asks for the camera with code 3 if it is
                    // still missing.
                    if (afterPermissionAction == GALLERY_PICTURE) {
                        openGallery();
                    } else if (afterPermissionAction == CAMERA_PICTURE && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        openCamera();
                    } else if (afterPermissionAction == CAMERA_VIDEO && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q 
                                                              || (ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                                                  ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED))) {
                        shotVideo();
                    } else {
                        checkPermission(withAudiostorage);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the app's own Pictures directory on external storage when that storage is mounted,
     * and the internal files directory otherwise. The external lookup can still return null.
     */
    private File getPictureDir(Context ctxt) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return ctxt.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        return ctxt.getFilesDir();
    }

}
