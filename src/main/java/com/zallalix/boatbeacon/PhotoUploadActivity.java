/*
 * Lets the user photograph or pick an image for one ship, identified by the "mmsi" intent extra,
 * and upload it after confirmation. While nothing is chosen, a web view shows the server's current
 * photo for that ship. onCreate first asks for write and then read storage permission, and closes
 * the activity if either is refused without a rationale being shown. onActivityResult stores the
 * choice as either a file path (camera, gallery) or a content Uri (pick), and uploadImage uses
 * those two fields to pick a resize routine and the file to send. Resizing writes a 210 pixel wide
 * PNG named after the MMSI, and an AsyncTask posts it with the MMSI as a multipart form, then
 * closes the activity.
 */
package com.zallalix.boatbeacon;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PhotoUploadActivity extends BaseActivity
        implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionHelper.PermissionCallback
{
    private WebView photoWebView;
    private ImageView pickedImageView;
    private Button cameraButton;
    private Button galleryButton;
    private Button uploadButton;

    /**
     * MMSI from the launching intent; it prefixes the camera temp file, names the resized PNG and
     * is sent as the upload's mmsi field.
     */
    private String shipMmsi;


    /**
     * Temp file the camera app writes into; it stays null if creating it in onCreate failed.
     */
    private File takenImageFile;

    private String takenImagePath;

    /**
     * After a successful choice, only one of pickedImagePath and pickedImageUri is set and the
     * other is reset to null; uploadImage checks the path first.
     */
    private String pickedImagePath;

    private Uri pickedImageUri;

    /**
     * Created in showUploadProgress and dismissed in hideUploadProgress, which also ends the
     * activity.
     */
    private ProgressDialog progressDialog;



    /**
     * The permission request starts before the views are set up, and its result callback may later
     * finish the activity; upload stays disabled until onActivityResult records an image.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.MyTheme);

        setContentView(R.layout.photo_upload_activity);

        requestWriteStoragePermission();

        shipMmsi = getIntent().getStringExtra("mmsi");

        pickedImageView =  (ImageView) findViewById(R.id.pickedImageView);

        photoWebView = (WebView) findViewById(R.id.photoWebview);
        photoWebView.setBackgroundColor(Color.TRANSPARENT);

        pickedImageView.setVisibility(View.GONE);

        cameraButton = (Button) findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(cameraClickListener);

        galleryButton = (Button) findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(pickClickListener);

        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadButton.setOnClickListener(uploadClickListener);

        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            cameraButton.setEnabled(false);
        }

        uploadButton.setEnabled(false);

        // createTempFile puts random characters between the MMSI prefix and .jpg; a null MMSI or
        // one shorter than three characters throws, and the empty catch leaves takenImageFile
        // null.
        File photoDir = getExternalFilesDir(null);
        try
        {
            takenImageFile = File.createTempFile(shipMmsi, ".jpg", photoDir);
            takenImagePath = takenImageFile.getAbsolutePath();
        }
        catch(Exception e) {}

        // Shows the photo the server already has for this ship until the user picks one.
        loadPreviewWebView();
    }

    /**
     * Write is requested first, and read is requested only once write is held, either here or from
     * onRequestPermissionsResult after a grant, so the read prompt follows a granted write.
     */
    private void requestWriteStoragePermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, REQUEST_WRITE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
        }
        else
        {
            requestReadStoragePermission();
        }
    }

    private void requestReadStoragePermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, REQUEST_READ_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, this);
        }
    }

    /**
     * Request codes are tested as bit flags: 8 for write, 16 for read, and 0x400 marking a request
     * for which no rationale should be offered. For example, a refused 0x408 closes the activity
     * at once, while a refused 8 shows the write rationale dialog if PermissionRationaleUtil
     * allows it and otherwise closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The write bit is tested first, so a code carrying both bits is handled as a write result
        // only.
        if ((requestCode & REQUEST_WRITE_STORAGE) != 0)
        {
            if (PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                requestReadStoragePermission();
            }
            else
            {
                if ((requestCode & REQUEST_NO_RATIONALE_FLAG) == 0)
                {
                    if (PermissionRationaleUtil.shouldShowWriteRationale(this))
                    {
                        showWriteStorageRationale();
                    }
                    else
                    {
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
        }
        else if ((requestCode & REQUEST_READ_STORAGE) != 0)
        {
            // A granted read needs no action, because the activity is already set up.
            if (!PermissionHelper.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                if ((requestCode & REQUEST_NO_RATIONALE_FLAG) == 0)
                {
                    if (PermissionRationaleUtil.shouldShowReadRationale(this))
                    {
                        showReadStorageRationale();
                    }
                    else
                    {
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
        }
    }

    private void showWriteStorageRationale()
    {
        PermissionHelper.PermissionRationaleDialog rationaleFragment =
                PermissionHelper.PermissionRationaleDialog.newInstance(REQUEST_WRITE_STORAGE, true, this);
        rationaleFragment.show(getSupportFragmentManager(), "dialog");
    }

    private void showReadStorageRationale()
    {
        PermissionHelper.PermissionRationaleDialog rationaleFragment =
                PermissionHelper.PermissionRationaleDialog.newInstance(REQUEST_READ_STORAGE, true, this);
        rationaleFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Uses equality rather than the bit test, so only the plain codes 8 and 16 close the activity
     * here.
     */
    @Override
    public void onPermissionRefused(int requestCode)
    {
        if ((requestCode == REQUEST_WRITE_STORAGE) || (requestCode == REQUEST_READ_STORAGE))
        {
            finish();
        }
    }

    @Override
    public void onRationaleCancelled(int requestCode)
    {
        if ((requestCode == REQUEST_WRITE_STORAGE) || (requestCode == REQUEST_READ_STORAGE))
        {
            finish();
        }
    }

    /**
     * In the format, %% becomes a literal % once String.format runs. The page is loaded with the
     * server URL as its base.
     */
    private void loadPreviewWebView()
    {
        String format = "<div style='width=100%%;text-align:center' ><img src='%s'></div>";
        String url = buildPreviewUrl();
        String html = String.format(format, url);
        Log.d("PhotoUploadActivity", "fillWebView() with - " + html);

        photoWebView.loadDataWithBaseURL(Prefs.getServerUrl(this), html, "text/html", "UTF-8", null);
    }

    /**
     * The script name is appended straight after the server URL with no separator between them.
     */
    private String buildPreviewUrl()
    {
        // Yields for example
        // "...shipimagetrack.php?width=210&height=150&mmsi=<mmsi>&user=<id>&registered=1".
        String previewUrl =
                String.format("%sshipimagetrack.php?width=%d&height=%d&mmsi=%s&user=%s&registered=%s",
                        Prefs.getServerUrl(this), IMAGE_PREVIEW_WIDTH_PIXELS, IMAGE_PREVIEW_HEIGHT_PIXELS, shipMmsi, Settings.getUserId(this), "1");

        return previewUrl;
    }

    View.OnClickListener cameraClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens when no installed app handles image capture.
            if (intent.resolveActivity(getPackageManager()) != null)
            {
                // The previous capture is removed so the camera app writes a fresh file at the
                // same path.
                if (takenImageFile.exists())
                {
                    takenImageFile.delete();
                }

                intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(takenImageFile));
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    };

    /**
     * Opens a chooser for local images; the result comes back under REQUEST_GALLERY and is
     * resolved to a file path in onActivityResult.
     */
    View.OnClickListener galleryClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GALLERY);
        }
    };

    /**
     * The ACTION_PICK result is kept as a content Uri rather than a path, so preview and resize
     * read it through the ContentResolver.
     */
    View.OnClickListener pickClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            Intent intent = new Intent( Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK);
        }
    };

    /**
     * Upload waits for the confirmation dialog built in onCreateDialog.
     */
    View.OnClickListener uploadClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            showDialog(UPLOAD_CONFIRM_DIALOG_ID);
        }
    };

    /**
     * Only UPLOAD_CONFIRM_DIALOG_ID builds a dialog: Yes starts uploadImage and then closes the
     * dialog, No just closes it, and any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        AlertDialog alert;
        switch(id) {
            case UPLOAD_CONFIRM_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setMessage("Once the photo is uploaded you will not be able to chenge it.\n\nPlease confirm that this is the correct photo for this boat and that you are authorized to use it.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                uploadImage();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                dialog = alert;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    private void uploadImage()
    {
        boolean imageResized = false;

        File resizedImageFile = null;
        // a file left by an earlier upload must not stand in for a picture that fails to resize
        new File(getExternalFilesDir(null), shipMmsi + ".png").delete();
        // The path is preferred over the Uri. With neither set, nothing is resized and the code
        // still points at the just-deleted <mmsi>.png.
        if (pickedImagePath != null)
        {
            imageResized = resizeImageFile(pickedImagePath);
        }
        else if (pickedImageUri != null)
        {
            imageResized = resizeUriImage(pickedImageUri);
        }

        // Uploads the resized <mmsi>.png when resizing succeeded, and also in the Uri case even if
        // it failed, when no file is there and the upload reports the failure. A picked file that
        // was not resized is sent as is, for example when it is already 210 pixels wide or
        // narrower.
        if (imageResized || (pickedImagePath == null))
        {
            File photoDir = getExternalFilesDir(null);
            resizedImageFile = new File(photoDir, shipMmsi + ".png");
        }
        else
        {
            resizedImageFile = new File(pickedImagePath);
        }

        // The file's existence is only logged; the upload is started in either case.
        if (!resizedImageFile.exists())
        {
            Log.d("PhotoUploadActivity", String.format("Failed to find resized image file", resizedImageFile.getAbsolutePath()));
        }
        else
        {
            Log.d("PhotoUploadActivity", String.format("found resized image file at %s with length of %d", resizedImageFile.getAbsolutePath(), resizedImageFile.length()));
        }

        startUpload(shipMmsi, resizedImageFile);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A camera result leaves the photo at takenImagePath, which from then on is treated like a
        // picked file.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK)
        {
            logImageInfo(takenImageFile, "taken image file");
            loadAndLogImage(takenImagePath, "taken image file path");

            pickedImagePath = takenImagePath;
            pickedImageUri = null;

            pickedImageView.setImageBitmap(decodeScaledBitmap(pickedImagePath));
            photoWebView.setVisibility(View.GONE);
            pickedImageView.setVisibility(View.VISIBLE);
            uploadButton.setEnabled(true);
        }
        else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null)
        {
            // Resolves the returned content Uri to a file path through the MediaStore DATA column;
            // this branch checks only that data carries a Uri, not resultCode.
            Uri _uri = data.getData();

            Cursor cursor = getContentResolver().query(_uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (!cursor.moveToFirst()) {
                Log.d("PhotoUploadActivity", "onActivityResult failed moveToFirst");
            }
            else
            {
                pickedImagePath = cursor.getString(0);
                pickedImageUri = null;
                cursor.close();

                // A null path keeps the web preview and leaves the upload button as it was.
                if (pickedImagePath == null)
                {
                    Log.d("PhotoUploadActivity", "onActivityResult  imageFilePath == null");
                }
                else
                {
                    loadAndLogImage(pickedImagePath, "Picked image ");
                    pickedImageView.setImageBitmap(decodeScaledBitmap(pickedImagePath));
                    photoWebView.setVisibility(View.GONE);
                    pickedImageView.setVisibility(View.VISIBLE);
                    uploadButton.setEnabled(true);
                }
            }
        }
        else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK)
        {
            // Storing the Uri and clearing the path makes uploadImage take the resizeUriImage
            // route.
            pickedImageUri = data.getData();
            pickedImagePath = null;

            pickedImageView.setImageBitmap(decodeScaledBitmapFromUri(pickedImageUri));
            photoWebView.setVisibility(View.GONE);
            pickedImageView.setVisibility(View.VISIBLE);
            uploadButton.setEnabled(true);
        }

        // The base class still receives every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds its own copy of the MMSI and file. Progress is shown on the UI thread before the
     * background post, and onPostExecute reports any IOException and then closes the activity.
     */
    private class UploadTask extends AsyncTask<Void,Void,Void>
    {
        String shipMmsi;
        File imageFile;
        /**
         * Written only on the background thread and read in finishUpload after doInBackground has
         * returned.
         */
        IOException mError;

        UploadTask(String inShipMmsi, File inImageFile)
        {
            shipMmsi = inShipMmsi;
            imageFile = inImageFile;
        }

        @Override protected void onPreExecute() {
            showUploadProgress();}

        @Override
        protected Void doInBackground(Void... arg0) {
            return uploadInBackground(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishUpload(result);
        }

        /**
         * An IOException is kept for onPostExecute, which tells the user; the activity closes
         * whether or not the upload succeeded.
         */
        protected Void uploadInBackground(Void... arg0)
        {
            try {
                // Posts to photoupload/uploadfromapp.php under the server URL, with the MMSI as a
                // form field and the image as the "file" part; the reply lines are only printed.
                MultipartUploader mu = new MultipartUploader(Prefs.getServerUrl(PhotoUploadActivity.this) + "photoupload/uploadfromapp.php", "UTF-8");
                mu.addField("mmsi", shipMmsi);
                mu.addFile("file", imageFile);

                List<String> response = mu.send();
                System.out.println("SERVER REPLIED:");
                for (String line : response) {
                    System.out.println(line);
                }
            } catch (IOException ex) {
                System.err.println(ex);
                mError = ex;
            }
            return null;
        }

        protected void finishUpload(Void result)
        {
            // The toast is raised before hideUploadProgress finishes the activity.
            if (mError != null) Utils.showToast(PhotoUploadActivity.this, "Upload failed: " + mError.getMessage());
            hideUploadProgress();
        }
    }
    protected void startUpload(String shipMmsi, File imageFile)
    {
        // The task is not kept in a field, so nothing here can cancel it.
        UploadTask task = new UploadTask(shipMmsi, imageFile);
        task.execute();
    }

    /**
     * Disables all three buttons so a second upload cannot start while one runs; they are never
     * re-enabled, because hideUploadProgress ends the activity.
     */
    private void showUploadProgress()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        cameraButton.setEnabled(false);
        galleryButton.setEnabled(false);
        uploadButton.setEnabled(false);
    }

    private void hideUploadProgress()
    {
        progressDialog.dismiss();
        finish();
    }

    private void loadAndLogImage(String filepath, String msg)
    {
        File f = new File(filepath);
        logImageInfo(f, msg);
    }

    /**
     * Logs the EXIF orientation tag and the size from a bounds-only decode. Any exception is
     * swallowed, so the logging never changes the flow.
     */
    private void logImageInfo(File f, String msg)
    {
        try
        {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            String  orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            Log.d("PhotoUploadActivity",
                    String.format("%s file at %s has orientation %s",
                            msg, f.getAbsolutePath(), orientation));

            FileInputStream in = new FileInputStream(f);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decode image size
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            Log.d("PhotoUploadActivity",
                    String.format("%s file at %s has width %d and height %d",
                            msg, f.getAbsolutePath(), options.outWidth, options.outHeight));

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_GALLERY = 101;
    private static final int REQUEST_PICK = 102;

    private static final int UPLOAD_CONFIRM_DIALOG_ID = 200;

    /**
     * Write and read use distinct bits so onRequestPermissionsResult can tell them apart with a
     * bitwise and.
     */
    private static final int REQUEST_WRITE_STORAGE = 8;
    private static final int REQUEST_READ_STORAGE = 16;
    // Set on a request code when no rationale dialog should be offered
    private static final int REQUEST_NO_RATIONALE_FLAG = 0x400;


    /**
     * Target width for both the on-screen image and the uploaded PNG; the height is used only in
     * the server preview URL.
     */
    private static final int IMAGE_PREVIEW_WIDTH_PIXELS = 210;
    private static final int IMAGE_PREVIEW_HEIGHT_PIXELS = 150;


    /**
     * Returns true only when the image is wider than 210 pixels and the scaled PNG was written. An
     * image 210 wide or narrower, or one whose bounds cannot be read (outWidth -1), returns false,
     * and uploadImage then sends the original file.
     */
    private boolean resizeImageFile(String filePath)
    {
        File file = new File(filePath);

        boolean result = false;

        try {
            FileInputStream in = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decode image size
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Smallest sample size that brings the width down to the preview width
            int scale = 1;
            // For a 1000 pixel wide image, 1000/4 = 250 still exceeds 210 but 1000/5 = 200 does
            // not, so scale ends at 5.
            while ((options.outWidth / scale) > IMAGE_PREVIEW_WIDTH_PIXELS)
            {
                scale++;
            }
            // scale stays 1 exactly when the width is at most 210, so no PNG is written in that
            // case.
            if (scale > 1)
            {
                // The stream opened here is closed by decodeScaledStream. Orientation comes from
                // the file's EXIF tag, defaulting to normal.
                Bitmap bmap = decodeScaledStream(
                        new FileInputStream(file),  scale,
                        new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

                result = saveResizedBitmap(bmap);

                bmap.recycle();
            }
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        return result;
    }

    /**
     * Uses the same sampling as resizeImageFile but always decodes, even at scale 1, so images
     * narrower than 210 are enlarged for display. Any exception gives null.
     */
    private Bitmap decodeScaledBitmap(String filePath)
    {
        File file = new File(filePath);

        Bitmap result = null;

        try {
            FileInputStream in = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decode image size
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Smallest sample size that brings the width down to the preview width
            int scale = 1;
            while ((options.outWidth / scale) > IMAGE_PREVIEW_WIDTH_PIXELS)
            {
                scale++;
            }

                result = decodeScaledStream(
                        new FileInputStream(file), scale,
                        new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        return result;
    }

    /**
     * Opens the Uri twice because the bounds decode consumes the first stream; orientation comes
     * from the MediaStore column rather than from EXIF.
     */
    private Bitmap decodeScaledBitmapFromUri(Uri _uri)
    {
        Bitmap result = null;

        try {
            InputStream in =getContentResolver().openInputStream(_uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decode image size
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Smallest sample size that brings the width down to the preview width
            int scale = 1;
            while ((options.outWidth / scale) > IMAGE_PREVIEW_WIDTH_PIXELS)
            {
                scale++;
            }
            result = decodeScaledStream(
                        getContentResolver().openInputStream(_uri), scale,
                        readExifOrientation(_uri));
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        return result;
    }

    /**
     * Unlike resizeImageFile, it always decodes and saves, so a picked image narrower than 210 is
     * enlarged to 210 wide. Returns saveResizedBitmap's result, or false after an exception.
     */
    private boolean resizeUriImage(Uri _uri)
    {
        boolean result = false;
        try {
            InputStream in =getContentResolver().openInputStream(_uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Decode image size
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Smallest sample size that brings the width down to the preview width
            int scale = 1;
            while ((options.outWidth / scale) > IMAGE_PREVIEW_WIDTH_PIXELS)
            {
                scale++;
            }

            Bitmap bmap = decodeScaledStream(
                    getContentResolver().openInputStream(_uri),  scale,
                    readExifOrientation(_uri));

                result = saveResizedBitmap(bmap);

                bmap.recycle();
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        return result;
    }

    /**
     * Maps the MediaStore orientation in degrees (90, 180, 270) to EXIF constants; any other angle
     * gives ORIENTATION_NORMAL. A query that does not return exactly one row gives -1, which
     * decodeScaledStream treats as no rotation.
     */
    private int readExifOrientation(Uri filePath) {
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(filePath, new String[]{
                    MediaStore.Images.ImageColumns.ORIENTATION
            }, null, null, null);
            if (cursor.getCount() != 1) {
                cursor.close();
                return -1;
            }
            cursor.moveToFirst();
            int rotateInfo = cursor.getInt(0);
            cursor.close();
            if (rotateInfo == 90) {
                return ExifInterface.ORIENTATION_ROTATE_90;
            }
            else if (rotateInfo == 180) {
                return ExifInterface.ORIENTATION_ROTATE_180;
            }
            else if (rotateInfo == 270) {
                return ExifInterface.ORIENTATION_ROTATE_270;
            }
            return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Decodes at the given sample size, scales so that the result is exactly 210 pixels wide once
     * rotated, and then rotates. Narrower images are enlarged.
     */
    private Bitmap decodeScaledStream(InputStream incomingStream, int scale, int orientation)
    {
        Bitmap resizedBitmap = null;
        Bitmap bmp = null;

        try
        {
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // BitmapFactory rounds a sample size down to a power of two, so scale 5 decodes a 1000
            // wide image at 1/4, that is 250 wide; the exact width comes from the scaling below.
            o2.inSampleSize = scale;

            bmp = BitmapFactory.decodeStream(incomingStream, null, o2);

            // Scale to the preview width, keeping the aspect ratio; a quarter turn makes the
            // bitmap's height the width.
            boolean sideways = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
            // For a sideways 1000x750 sampled bitmap, mX = 1000 * 210/750 = 280 and mY = 210, so
            // after the quarter turn the result is 210 wide and 280 high.
            int mX = sideways ? (int) (bmp.getWidth() * ((float) IMAGE_PREVIEW_WIDTH_PIXELS / bmp.getHeight())) : IMAGE_PREVIEW_WIDTH_PIXELS;
            // The other side keeps the aspect ratio of the sampled bitmap. For example, 1000x750
            // gives 750 * 0.21 = 157.5, truncated to 157.
            int mY = sideways ? IMAGE_PREVIEW_WIDTH_PIXELS : (int) (bmp.getHeight() * ((float) IMAGE_PREVIEW_WIDTH_PIXELS / bmp.getWidth()));

            resizedBitmap =  Bitmap.createScaledBitmap(bmp,  mX, mY, true);
            // Frees the full-size decode as soon as the scaled copy exists, to limit peak memory;
            // a decode already at the size is itself the result.
            if (resizedBitmap != bmp) bmp.recycle();

            Matrix matrix = new Matrix();
            boolean doRotate = false;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                matrix.postRotate(90);
                doRotate = true;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                matrix.postRotate(180);
                doRotate = true;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                matrix.postRotate(270);
                doRotate = true;
            }

            // Rotating after scaling means the matrix copy is made from the smaller bitmap.
            if (doRotate)
            {
                Bitmap src = resizedBitmap;
                resizedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                src.recycle();
            }

            System.gc();

            // Closes the caller's stream; the callers shown pass a freshly opened stream and do
            // not close it themselves.
            incomingStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return resizedBitmap;
    }

    /**
     * Writes <mmsi>.png to the app's external files directory only while external storage is
     * mounted; otherwise it returns false without writing.
     */
    private boolean saveResizedBitmap(Bitmap bmp)
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File photoDir = getExternalFilesDir(null);
            File resizedImageFile = new File(photoDir, shipMmsi + ".png");
            FileOutputStream fOut = null;
            boolean closed = false;

            try
            {
                fOut = new FileOutputStream(resizedImageFile);
                // PNG is lossless, so the quality value 90 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally {
                try {
                    // If the stream never opened, fOut is null and close throws; the catch below
                    // swallows it and closed stays false.
                    fOut.close();
                    closed = true;
                    // A missing file is only logged; it does not change the returned value.
                    if (!resizedImageFile.exists())
                    {
                        Log.d("PhotoUploadActivity", "Failed to write resized image file");
                    }
                    else
                    {
                        logImageInfo(resizedImageFile, "resized image ");
                        Log.d("PhotoUploadActivity", String.format("wrote resized image file at %s with length of %d", resizedImageFile.getAbsolutePath(), resizedImageFile.length()));
                    }
                } catch (Throwable ignore) {}
            }

            // Succeeds unless the output file could not be opened or closed
            return closed;
        }

        return false;
    }
}
