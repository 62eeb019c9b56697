/*
 * Lets a subclass screen add a photo from the camera or the gallery and upload it.
 * showUploadPhotoMenu opens a dialog that calls openCamera or openGallery. If a runtime permission
 * is missing, the chosen action is stored in afterPermissionAction and resumed from
 * onRequestPermissionsResult. onActivityResult gets the camera file, or copies the gallery stream
 * into the picture directory. It passes the file through resizeImage to downsample and rotate it,
 * re-encodes it as JPEG and uploads it on a background task. mPhotoFile carries the working file
 * through every step, and filename survives activity recreation through the saved state.
 */
package ru.beltabex.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

import ru.beltabex.adapter.DialogAdapterWithIcon;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.User;
import ru.beltabex.util.LPAsyncTask;
import ru.taboo.app.R;

/**
 * Subclasses learn how an upload went through the three hooks below, each of which does nothing by
 * default.
 */
abstract class BaseUploadPhotoActivity extends BaseActivity {
    /**
     * Called from the upload task's onPostExecute when the server reply is ok and contains a
     * "photo" key; the Photo holds the parsed id and url.
     */
    public void onPhotoUploadFinished(Photo photo) {
    }

    /**
     * Called once, just before the upload task is executed, after the JPEG to upload has been
     * written.
     */
    public void onPhotoUploadStarted() {
    }

    /**
     * Reached from goBadExit, from a failed JPEG write in onActivityResult and from a null upload
     * result; a cancelled pick never reaches it.
     */
    public void onPhotoUploadFailed() {
    }

    /**
     * These request codes serve both startActivityForResult and afterPermissionAction, so the two
     * must stay distinct from 0.
     */
    protected static final int CAMERA_PICTURE = 1000;
    protected static final int GALLERY_PICTURE = 1001;
    public static final String TAG = "BaseActivity";
    /**
     * Camera output file name; onSaveInstanceState stores it so a recreated activity can point
     * mPhotoFile at the same file again.
     */
    protected String filename;

    /**
     * Working file: first the camera target or gallery copy, then the re-encoded JPEG that the
     * upload task sends and deletes.
     */
    protected File mPhotoFile;
    protected LPAsyncTask<Void, Void, Photo> currentUploadingTask;
    protected User user;
    /**
     * OutOfMemoryError retry budget used by resizeImage.
     */
    private int resizeRetries = 3;
    /**
     * Set before each permission check, so a later grant knows which action to resume; 0 means no
     * action has been chosen.
     */
    private int afterPermissionAction = 0; // 1000 - CAMERA_PICTURE, 1001 - GALLERY_PICTURE

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putString("filename", filename);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation; on a fresh start mPhotoFile stays null until openCamera or a
        // gallery result sets it.
        if (savedInstanceState != null) {
            String fileName = savedInstanceState.getString("filename");
            if (fileName != null) {
                filename = fileName;
            }
            File picDir = getPictureDir();
            if (picDir != null) {
                if (!picDir.exists()) {
                    picDir.mkdirs();
                }
            }
            //проверяем переменную экземпляра filename на null, генерируем, если нужно м5 хэш для имени файла
            // (например, экран перевернут, вызывается onDestroy),
            // сохраняем информацию в bundle в onSaveInstanceState;
            if (filename == null) {
                // A name generated here has no ".jpg" suffix, unlike the names from openCamera.
                filename = ChocoApplication.md5(String.valueOf(System.currentTimeMillis()));
            }
            // Rebuilds the camera target, so a CAMERA_PICTURE result arriving after recreation
            // reads the file the camera app wrote.
            mPhotoFile = new File(picDir, filename);
        }
    }

    protected void openGallery() {
        // Recorded before the check, because a missing permission returns early and the grant
        // callback must know to reopen the gallery.
        afterPermissionAction = GALLERY_PICTURE;
        // Request code 4 is the storage case in onRequestPermissionsResult; above Android Q this
        // check passes at once.
        if (!checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
            return;
        }
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            // The result returns as GALLERY_PICTURE; if no activity can handle the intent, the
            // exception is swallowed and nothing happens.
            startActivityForResult(Intent.createChooser(intent, ChocoApplication.getInstance().getString(R.string.str_select_photo)), GALLERY_PICTURE);
        } catch (ActivityNotFoundException e) {

        }
    }

    protected void openCamera() {
        afterPermissionAction = CAMERA_PICTURE;
        // Storage (code 4) is checked before camera (code 3); because of the short-circuit, the
        // camera prompt appears only once storage passes.
        if (!checkPermission()) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File picDir = getPictureDir();
        if (picDir != null) {
            if (!picDir.exists()) {
                picDir.mkdirs();
            }
        }
        // A new time-based md5 name for each capture, stored in filename so onSaveInstanceState
        // can keep it.
        filename = ChocoApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";

        mPhotoFile = new File(picDir, filename);
        try {

            // The authority string must match the FileProvider declared for this app; otherwise
            // getUriForFile throws and the catch below reports the failure.
            Uri uri = FileProvider.getUriForFile(ChocoApplication.getInstance(), "ru.taboo.app.provider", mPhotoFile);

            // On API 21 and lower, the camera app's access to the URI is granted explicitly
            // through ClipData plus read/write flags.
            if (Build.VERSION.SDK_INT <= 21) {
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Asks for the front-facing camera, which fits the selfie label of the menu choice.
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);

            // With EXTRA_OUTPUT the camera writes the full image into mPhotoFile instead of
            // returning a thumbnail in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CAMERA_PICTURE);
        } catch (Exception e) {
            // A failure to build the URI or to start the camera shows the error toast and reports
            // the failure to the subclass.
            goBadExit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick only logs, and no hook is called.
        if (resultCode != RESULT_OK) {
            Log.e(TAG, "onActivityResult, bad resultCode " + resultCode);
            return;
        }
        Bitmap bitmap = null;
        System.gc();
        // Each result starts with a fresh budget of three OutOfMemoryError retries in resizeImage.
        resizeRetries = 3;
        switch (requestCode) {
            case CAMERA_PICTURE:
                // Reads mPhotoFile as set by openCamera, or as restored in onCreate after
                // recreation.
                bitmap = resizeImage();
                break;
            case GALLERY_PICTURE:
                String fileName = null;
                try {
                    Uri fileURI = data.getData();

                    File picDir = getPictureDir();
                    if (picDir != null) {
                        if (!picDir.exists()) {
                            picDir.mkdirs();
                        }
                    }
                    // Temporary copy path in the picture directory, deleted once the image is
                    // decoded.
                    fileName = picDir.getAbsolutePath() + "/" + ChocoApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";

                    String fileUrl = fileURI.toString();
                    if (!fileUrl.contains("content://")) {
                        fileUrl = "file://" + fileUrl;
                    }
                    InputStream in = getContentResolver().openInputStream(Uri.parse(fileUrl));

                    Log.v("TEST", "uploadFileName:" + fileName + " fileUrl:" + fileURI.toString());

                    // A local copy lets resizeImage open the image by path several times: a bounds
                    // pass, a full decode and an EXIF read.
                    FileOutputStream out = new FileOutputStream(fileName);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }

                    in.close();
                    out.close();

                    mPhotoFile = new File(fileName);
                    bitmap = resizeImage();
                    // The decoded bitmap is held in memory now, so the temporary copy is no longer
                    // needed.
                    mPhotoFile.delete();
                } catch (Exception e) {
                    // Any failure while copying or decoding removes the partial copy; bitmap stays
                    // null and the check below calls goBadExit.
                    if (fileName != null) {
                        new File(fileName).delete();
                    }
                    e.printStackTrace();
                }
                break;
            default:
                Log.e(TAG, "onActivityResult, requestCode " + requestCode);
                return;
        }
        // A single check for both sources: a null or empty bitmap ends with the error toast and
        // onPhotoUploadFailed.
        if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
            goBadExit();
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Re-encodes from the bitmap, so the written pixels already include any rotation that
        // resizeImage applied.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File picDir = getPictureDir();
        if (picDir != null) {
            if (!picDir.exists()) {
                picDir.mkdirs();
            }
        }
        String fileName = ChocoApplication.md5(String.valueOf(System.currentTimeMillis())) + ".jpg";
        File f;
        try {
            f = new File(picDir, fileName);
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);

            bytes.writeTo(fo);
            bytes.flush();
            fo.flush();
            bytes.close();
            fo.close();

            // From here on, mPhotoFile is the file the upload task sends and deletes.
            mPhotoFile = f;
            //TODO сначала проверить, а есть ли поворот, только тогда ставить норм
            try {
                ExifInterface exif = new ExifInterface(mPhotoFile.getAbsolutePath());
                // Marks the orientation as normal because the pixels are already upright, so
                // viewers do not rotate the image a second time.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
            } catch (IOException e) {
                // A failed EXIF write is only logged, and the upload still goes ahead.
                Log.e("TEST", e.getLocalizedMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written file; the subclass learns of it through
            // onPhotoUploadFailed, and no task is started.
            new File(picDir, fileName).delete();
            ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
            onPhotoUploadFailed();

            return;
        }

        currentUploadingTask = new LPAsyncTask<Void, Void, Photo>(this) {

            @Override
            protected void onPreExecute() {
                // Set before super.onPreExecute() runs, so the flag is already false during that
                // call.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Photo doInBackground(Void... params) {
                Photo res = null;

                // A blocking network call on the background thread; it reads the mPhotoFile field,
                // so that field must not be changed before the task ends.
                ChocoResponse result = ChocoApplication.getInstance().getAccountService().addPhoto(mPhotoFile, 0, false);

                Log.v("TEST", "result.jsResponse:" + result.jsResponse);
                // Success needs both ok and a "photo" key; if "photo" is not a JSON object, a
                // Photo with default fields is still returned.
                if (result.ok && result.jsResponse.has("photo")) {
                    res = new Photo();
                    JSONObject photo = result.jsResponse.optJSONObject("photo");
                    if (photo != null) {
                        res.id = photo.optInt("id");
                        res.setUrl(photo.optString("url"));
                    }
                } else if (result != null) {
                    // Toasts must be shown on the UI thread, while doInBackground runs off it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TEST", "result:" + result.errno + " " + result.strServerResponse);
                            // Invalid-request and access-denied errors share one message, a
                            // too-small image has its own, UNKNOWN_ERROR shows nothing, and any
                            // other code shows the server's strErr.
                            if (result.errno == ChocoResponse.ERR_CODE_INVALID_REQUEST || result.errno == ChocoResponse.ERR_CODE_ACCESS_DENIED) {
                                ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo_bad_data, Toast.LENGTH_LONG);
                            } else if (result.errno == ChocoResponse.ERR_CODE_IMAGE_TOO_SMALL) {
                                ChocoApplication.getInstance().showToast(R.string.err_cant_image_too_small, Toast.LENGTH_LONG);
                            } else {
                                if (result.errno != ChocoResponse.UNKNOWN_ERROR) {
                                    ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                }
                            }
                        }
                    });
                }
                // null stands for every failure, and onPostExecute turns it into onPostExecute's
                // onPhotoUploadFailed call.
                return res;
            }

            @Override
            protected void onPostExecute(Photo photo) {
                super.onPostExecute(photo);
                try {
                    if (photo != null) {
                        onPhotoUploadFinished(photo);
                    } else {
                        onPhotoUploadFailed();
                    }

                    // The uploaded file is deleted on both outcomes; if a hook throws, this
                    // deletion is skipped and only the stack trace is printed.
                    mPhotoFile.delete();
                    mPhotoFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Fires on the UI thread before the task is executed.
        onPhotoUploadStarted();

        currentUploadingTask.executeInThreadPool();
    }


    /**
     * Shared failure path: shows the toast and drops the mPhotoFile reference without deleting the
     * file.
     */
    private void goBadExit() {
        ChocoApplication.getInstance().showToast(R.string.err_cant_add_photo, Toast.LENGTH_LONG);
        mPhotoFile = null;
        onPhotoUploadFailed();
    }

    /**
     * Large images are decoded with the biggest power-of-two sample size that keeps them at least
     * 720x480. For 4000x3000, scale rises 1→2→4 and stops at 4 because 4000/4/2=500<720, which
     * gives 1000x750. Smaller images are scaled up instead. Returns null on failure, and the
     * caller then calls goBadExit.
     */
    private Bitmap resizeImage() {
        try {
            Bitmap b = null;
            System.gc();
            if (mPhotoFile == null) {
                throw new FileNotFoundException("file not found");
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            FileInputStream bounds = new FileInputStream(mPhotoFile);
            BitmapFactory.decodeStream(bounds, null, o);
            bounds.close();
            System.gc();

            final int REQUIRED_SIZE = 720; // 720*480
            final int REQUIRED_SIZE_MIN = 480;

            // An image must meet both limits to be downsampled; e.g. 1000x400 fails the height
            // limit and takes the upscale branch at its own size.
            if (o.outWidth >= REQUIRED_SIZE && o.outHeight >= REQUIRED_SIZE_MIN) {
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;

                while (true) {
                    if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE_MIN) {
                        break;
                    }
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                System.gc();

                b = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), o2);
                ExifInterface ei = new ExifInterface(mPhotoFile.getAbsolutePath());
                // The EXIF orientation values 6, 8 and 3 mean the image must be turned 90, 270 and
                // 180 degrees; the upscale branch applies no rotation.
                if ("6".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                    b = ChocoApplication.rotateBitmap(b, 90);
                } else if ("8".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                    b = ChocoApplication.rotateBitmap(b, 270);
                } else if ("3".equalsIgnoreCase(ei.getAttribute(ExifInterface.TAG_ORIENTATION))) {
                    b = ChocoApplication.rotateBitmap(b, 180);
                }
            } else {
                // Doubles both sides until the width exceeds 720, at most 10 times; e.g. 400x300
                // becomes 800x600, and exactly 720 wide doubles to 1440.
                int i = 10;
                while (o.outWidth <= REQUIRED_SIZE && i-- > 0) {
                    o.outWidth *= 2;
                    o.outHeight *= 2;
                }
                // Decodes at full size and then scales to the doubled dimensions.
                b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath()), o.outWidth, o.outHeight, true);
            }
            return b;
        } catch (OutOfMemoryError e) {
            // resizeRetries is reset to 3 in onActivityResult, so one result gets at most three
            // retries after an OutOfMemoryError before the error toast is shown.
            if (resizeRetries-- > 0) {
                System.gc();
                return resizeImage();
            }
            ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        } catch (Exception e) {
            ChocoApplication.getInstance().showToast(R.string.str_unable_to_save_photo, Toast.LENGTH_LONG);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing if the activity is finishing.
     */
    public void showUploadPhotoMenu() {
        if (isFinishing()) {
            return;
        }
        // The order of the choices must match the onClick indices below (0 camera, 1 gallery) and
        // the icon array.
        String[] choices = new String[] {getResources().getString(R.string.str_add_photo_dialog_selfie),  getResources().getString(R.string.str_add_photo_dialog_from_gallery)};

        Integer[] imageArr = new Integer[] {ru.beltabex.app.R.drawable.take_photo_from_camera_icon, ru.beltabex.app.R.drawable.take_photo_from_gallery_icon};
        DialogAdapterWithIcon adapter = new DialogAdapterWithIcon(this, choices, imageArr);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.dialog_header, null);
        TextView textView = dialogLayout.findViewById(R.id.dialog_header);
        textView.setText(R.string.str_add_photo_dialog_title);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle).setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case 0:
                                openCamera();
                                break;
                            case 1:
                                openGallery();
                                break;
                            default:
                                break;
                        }
                    }
                }
        ).setNegativeButton(R.string.str_add_photo_dialog_cancel, null).setCustomTitle(dialogLayout).create();

        dialog.getWindow().setBackgroundDrawableResource(R.color.white);

        dialog.show();

        // Looked up after show(), once the dialog window has its views; the divider may be absent,
        // hence the null check.
        int dividerId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.getWindow().getDecorView().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.BLACK);
        }

        // getButton returns null before show(), so this styling must stay after dialog.show().
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setTextColor(getResources().getColor(R.color.dialog_cancel_color));
            cancelButton.setTextSize(16);
            cancelButton.setBackgroundColor(Color.WHITE);
        }
    }

    public boolean checkPermission() {
        // Returns false while any request is pending; the grant callback then continues the flow.
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4) && checkSelfPermission(Manifest.permission.CAMERA, 3);
    }

    /**
     * Requests only the single missing permission, under the given code, and returns false at once
     * without waiting for the result.
     */
    public boolean checkSelfPermission(String permission, int code) {
        // storage permission is not requested above Android 10
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return true;
        }
        // Checks against the application context, but requests through this activity so the result
        // reaches onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, code);
            return false;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults) + " afterPermissionAction:" + afterPermissionAction);

        // Only the first result is read; a denial resumes nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST", "STORAGE:" + ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) + " CAMERA:" + ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.CAMERA) + " AUDIO:" + ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.RECORD_AUDIO));
            switch (requestCode) {
                // After storage is granted, the gallery reopens directly; the camera needs storage
                // to be satisfied too, and checkPermission otherwise asks for the next permission.
                case 4:
                    if (afterPermissionAction == GALLERY_PICTURE) {
                        openGallery();
                    } else if (afterPermissionAction == CAMERA_PICTURE &&
                            (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        openCamera();
                    } else {
                        checkPermission();
                    }
                    break;
                // After the camera is granted, openCamera runs again only if storage is also
                // satisfied, or is not needed above Android Q.
                case 3:
                    //camera
                    if (afterPermissionAction == CAMERA_PICTURE && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(ChocoApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        openCamera();
                    } else {
                        checkPermission();
                    }
                    break;
            }
        }
    }

    /**
     * Uses the app-specific external Pictures directory when external storage is mounted; that
     * call can return null, which the callers check before mkdirs.
     */
    private File getPictureDir() {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        return getFilesDir();
    }

}
