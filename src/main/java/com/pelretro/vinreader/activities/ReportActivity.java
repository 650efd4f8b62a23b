/*
 * Lets the user photograph the vehicle, builds an A4 PDF report for one stored VIN scan session,
 * and hands it to a mail app. onCreate loads the session from the id in the launching intent.
 * onCamera checks permissions and starts the camera app, and onActivityResult accepts the capture
 * and shows a downscaled, upright preview. onSend calls generatePDF, which draws an optional photo
 * page followed by the report pages from drawReport, then passes the written file to sendMail.
 * When a permission is missing, the request's result re-enters takeAPicture or onSend, so each
 * flow restarts from the beginning after a grant.
 */
package com.pelretro.vinreader.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.models.VinResult;
import com.pelretro.vinreader.models.VinSession;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportActivity extends Activity {

    /**
     * Request codes. CAMERA_PERM routes a permission result back to takeAPicture,
     * WRITE_EXT_STORAGE_PERM routes one back to onSend, and REQUEST_CAPTURE_IMAGE tags the camera
     * app's result in onActivityResult.
     */
    private static final int CAMERA_PERM = 3;
    private static final int WRITE_EXT_STORAGE_PERM = 2;
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    /**
     * Extra key for the id of the VinSession being reported.
     */
    public static final String SESSION_ID = "sessionId";

    private ImageView mImageView;
    private VinSession mVinSession;
    /**
     * Path of the accepted photo. It is set only by a successful capture, and while it is null or
     * empty both the preview and the PDF photo page are skipped.
     */
    String mImageFilePath;
    /** The file a capture in progress writes to; it becomes the photo once the capture succeeds. */
    String mCaptureFilePath;

    /**
     * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives 180
     * and ROTATE_270 gives 270. Every other tag value, a missing tag (read as ORIENTATION_NORMAL)
     * and any failure to read the file all give 0, so callers rotate only when the result is
     * positive.
     */
    public static int getOrientation(Context context, String photoPath) {
        try {
            int orientation = 0;
            ExifInterface exif = new ExifInterface(photoPath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                orientation = 90;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            }

            return orientation;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        mImageView = findViewById(R.id.image_view);

        // A missing extra gives -1.
        long sessionId = getIntent().getLongExtra(SESSION_ID, -1);
        mVinSession = VinSession.findById(VinSession.class, sessionId);
    }

    public void onCamera(View view) {
        takeAPicture();
    }

    public void onSend(View view) {
        try {
            File report = generatePDF();
            // A null result means generatePDF has just asked for write permission. A grant calls
            // onSend again from onRequestPermissionsResult, which rebuilds the report.
            if (report != null) {
                sendMail(report);
            } else {
                Toast.makeText(this, R.string.alert_message_generic, Toast.LENGTH_LONG).show();
            }
        } catch (SecurityException ignored) {
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = this.getExternalFilesDir("images");
        // createTempFile inserts generated characters between the prefix and ".jpg", so two
        // captures within the same second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Kept in a field because the camera result carries no path: the image is written to this
        // file through EXTRA_OUTPUT. A cancelled capture leaves the earlier photo in place.
        mCaptureFilePath = image.getAbsolutePath();
        return image;
    }

    private void openCameraIntent() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no installed app handles image capture; in that case
        // nothing starts and no message is shown.
        if (pictureIntent.resolveActivity(getPackageManager()) != null) {
            //Create a file to store the image
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for this app. The content URI lets the camera app write into the app's
                // private images folder.
                Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(pictureIntent, REQUEST_CAPTURE_IMAGE);
            }
        }
    }

    private void takeAPicture() {

        int permCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        List<String> permissionsToRequest = new ArrayList<>();
        if (permCheckWrite != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permCheckRead != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permCheckCamera != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }

        // Missing permissions are requested together in one dialog. The result goes to
        // onRequestPermissionsResult, which calls takeAPicture again, so all three are checked
        // afresh before the camera opens.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), CAMERA_PERM);
            return;
        }

        openCameraIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The capture file becomes the photo only on RESULT_OK, and the preview is
                    // then rebuilt from it.
                    mImageFilePath = mCaptureFilePath;
                    rescaleCapturedImage();
                } else {
                    Toast.makeText(this, "Error capturing image", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void rescaleCapturedImage() {

        // The target preview size is half the view's current width and height.
        int w = mImageView.getWidth() / 2;
        int h = mImageView.getHeight() / 2;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first decode reads only the header, filling outWidth and outHeight without
        // allocating pixels.
        bmOptions.inJustDecodeBounds = true;

        if (mImageFilePath != null && !mImageFilePath.isEmpty()) {

            BitmapFactory.decodeFile(mImageFilePath, bmOptions);
            int rotation = getOrientation(this, mImageFilePath);

            int photoW, photoH;
            // Stored pixels are in sensor orientation. For 90 and 270 the upright width is the
            // stored height, so the two are swapped before comparing with the target.
            if (rotation == 90 || rotation == 270) {
                photoW = bmOptions.outHeight;
                photoH = bmOptions.outWidth;
            } else {
                photoW = bmOptions.outWidth;
                photoH = bmOptions.outHeight;
            }

            //Determine how much to scale down the image
            int scaleFactor = Math.min(photoW / w, photoH / h);

            bmOptions.inJustDecodeBounds = false;
            // Example: a 1080×1440 view gives a 540×720 target. A 4000×3000 photo tagged 90
            // compares as 3000×4000, so min(3000/540, 4000/720) = min(5, 5) = 5. BitmapFactory
            // rounds inSampleSize down to a power of two, so the photo decodes at 1/4, giving
            // 1000×750 before rotation.
            bmOptions.inSampleSize = scaleFactor;

            Bitmap imageBitmap = BitmapFactory.decodeFile(mImageFilePath, bmOptions);

            if (rotation > 0) {
                //Fix orientation
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // The already subsampled bitmap is rotated with filtering so the preview appears
                // upright.
                Bitmap rotatedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                mImageView.setImageBitmap(rotatedBitmap);
            } else {
                mImageView.setImageBitmap(imageBitmap);
            }
        }
    }

    /**
     * Used as the gap around the photo, as the first baseline on each report page, and in
     * drawReport's page-break thresholds.
     */
    final private int TOP_MARGIN = 50;
    /**
     * Baseline step after each VIN line. Stolen-info lines step 4 less.
     */
    final private int LINE_SPACING = 18;
    /**
     * ECU names this long or longer are cut to this many characters followed by "...".
     */
    final private int MAX_VINS_LINE_LENGTH = 40;

    private File generatePDF() throws SecurityException {
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(new PrintAttributes.Margins(50, 50, 50, 50))
                .build();
        PrintedPdfDocument document = new PrintedPdfDocument(this, attrs);

        // Page numbers start at 0, so the report starts on page 1 when a photo page is present and
        // on page 0 otherwise.
        int pageNum = 0;
        //Draw photo
        if (mImageFilePath != null && !mImageFilePath.isEmpty()) {
            PdfDocument.Page page = null;
            try {
                page = document.startPage(pageNum);
                pageNum++;
                Canvas photoCanvas = page.getCanvas();

                // Decoded at full resolution, unlike the sampled preview, before being scaled into
                // the page rectangle.
                Bitmap imageBitmap = BitmapFactory.decodeFile(mImageFilePath);
                // As on screen, the photo is turned upright from its EXIF orientation.
                int rotation = getOrientation(this, mImageFilePath);
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                }
                Rect rect = getRect(imageBitmap, document, TOP_MARGIN);
                photoCanvas.drawBitmap(imageBitmap, null, rect, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A started page must be finished before the next startPage. Finishing it here
                // also covers a decode or draw failure, which leaves the first page blank or
                // partly drawn.
                if (page != null) {
                    document.finishPage(page);
                }
            }
        }

        //Draw report
        drawReport(document, pageNum, TOP_MARGIN);

        int permCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When denied, the document built above is closed and dropped, and the whole PDF is
        // rebuilt after the grant.
        if (permCheckWrite == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXT_STORAGE_PERM);
            document.close();
            return null;
        }

        //Write PDF
        return UtilsKt.Companion.writePdf(this, "Report.pdf", document);
    }

    /**
     * Fits the photo into the page inside a margin of top on each side, keeping the aspect ratio.
     * A photo relatively wider than the page fills the width and sits at (top, top). A narrower
     * one fills the height and is centred horizontally.
     */
    private static Rect getRect(Bitmap imageBitmap, PrintedPdfDocument document, int top) {
        Rect destination;

        // The 0.0001 keeps a zero height from dividing by zero. It also makes ratios slightly
        // smaller than exact, so the int casts below can lose a point.
        double srcAspectRatio = imageBitmap.getWidth() / (imageBitmap.getHeight() + 0.0001);
        double dstAspectRatio = document.getPageWidth() / (document.getPageHeight() + 0.0001);

        if (srcAspectRatio >= dstAspectRatio) {
            // Example: a page 595 wide with a 3000×4000 photo (ratio 0.75, above the page's 0.707)
            // gives destWidth 495 and destHeight 660, so the rectangle is (50, 50, 545, 710).
            int destWidth = document.getPageWidth() - top*2;
            int destHeight = (int) (destWidth / srcAspectRatio);
            destination = new Rect(top, top, destWidth+top, destHeight+top); //left, top, right, bottom
        } else {
            int height = document.getPageHeight() -top*2;
            int width = (int) (height * srcAspectRatio);
            // Example: a 595×841 page with a 1000×2000 photo (ratio just under 0.5) gives height
            // 741, width 370 (not 370.5, because of the cast) and xOffset (595-370)/2 = 112, so
            // the rectangle is (112, 50, 482, 791).
            int xOffset = (document.getPageWidth() - width) / 2;
            destination = new Rect(xOffset, top, width+xOffset, height+top);
        }
        return destination;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // takeAPicture re-checks all three permissions itself before opening the
                    // camera.
                    takeAPicture();
                }
                break;
            case WRITE_EXT_STORAGE_PERM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The PDF is rebuilt from scratch; null stands for the view since no button
                    // triggered this call.
                    onSend(null);
                }
                break;
        }
    }

    /**
     * Draws the session header and one block per VIN result, starting at page number pageNum. The
     * parameter is a local copy that is incremented for each new page. y is the baseline of the
     * next text line.
     */
    private void drawReport(PrintedPdfDocument document, int pageNum, int top) {
        PdfDocument.Page page = document.startPage(pageNum++);
        Canvas canvas = page.getCanvas();
        int y = top;

        Paint carPaint = new Paint();
        Paint vinPaint = new Paint();
        Paint structPaint = new Paint();
        Paint headingPaint = new Paint();
        carPaint.setTextSize(50);
        vinPaint.setTextSize(16);
        vinPaint.setFakeBoldText(true);
        headingPaint.setFakeBoldText(true);

        // The brand is drawn in 50-point text starting 50 left of the horizontal centre, on the
        // first baseline.
        canvas.drawText(mVinSession.carBrand, canvas.getWidth() / 2f - 50, y, carPaint);
        y += 50;

        if (mVinSession.date != null) {
            canvas.drawText(UtilsKt.Companion.humanReadableDate(mVinSession.date), 20, y, structPaint);
            y += 25;
        }

        canvas.drawText(this.getString(R.string.number_of_found_vins_) + mVinSession.numVins, 20, y, headingPaint);
        y += 40;

        List<VinResult> vinResults = mVinSession.vinResults();
        for (VinResult result : vinResults) {

            String ecuName = result.ecuName;
            // Example: a 45-character name becomes its first 40 characters plus "...", 43 in all.
            // A name of exactly 40 also gets "...".
            if (ecuName.length() >= MAX_VINS_LINE_LENGTH) {
                ecuName = ecuName.substring(0, Math.min(MAX_VINS_LINE_LENGTH, ecuName.length())) + "...";
            }
            // Builds a line of the form "ECU:  VIN  (type)"; the bracketed type is omitted when
            // vinType is empty.
            String text = ecuName + ":";
            text += "  " + result.vin;
            if (!result.vinType.isEmpty()) {
                text += "  (" + result.vinType + ")";
            }

            canvas.drawText(text, 20, y, vinPaint);
            y += LINE_SPACING;

            if (result.stolenInfo != null) {
                boolean didDrawStolen = false;
                for (StolenInfo.Tuple t : result.stolenInfo.getInfoTuples()) {
                    didDrawStolen = true;
                    String structLine = t.name + ": ";
                    structLine += " " + t.value;
                    canvas.drawText(structLine, 40, y, structPaint);
                    // Stolen-info lines are indented to x 40 and advance y by 14.
                    y += LINE_SPACING - 4;

                    // The break inside the tuple loop uses the stricter limit of height minus
                    // twice the margin, so a long tuple list moves to a new page mid-block. The
                    // new page starts at y = top with no header.
                    if (y > canvas.getHeight() - top * 2) {
                        document.finishPage(page);
                        page = document.startPage(pageNum++);
                        canvas = page.getCanvas();
                        y = top;
                    }
                }
                // The 30-point paragraph gap is added only when at least one tuple was drawn.
                if (didDrawStolen) {
                    //New paragraph
                    y += LINE_SPACING + 12;
                }
            }

            // After each result the limit is height minus one margin. A result line near this
            // limit can therefore start a block whose tuples break at the stricter limit.
            if (y > canvas.getHeight() - top) {
                document.finishPage(page);
                page = document.startPage(pageNum++);
                canvas = page.getCanvas();
                y = top;
            }
        }
        // The last page is always finished; with no results the report is the single header page.
        document.finishPage(page);
    }

    private void sendMail(File reportFile) {

        Uri pdfUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", reportFile);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(pdfUri);

        // A single empty recipient leaves the To field for the user to fill in.
        String[] to = {""};

        // message/rfc822 narrows the targets to mail apps. The PDF goes in EXTRA_STREAM as a
        // one-item list, and the read-URI grant lets the chosen app open the content URI.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "VinReader Report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            // Request code 1 has no case in onActivityResult, so the mail app's result has no
            // effect.
            startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.send_email)), 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.alert_no_email_installed, Toast.LENGTH_SHORT).show();
        }
    }
}
