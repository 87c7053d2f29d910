/*
 * Takes one photo with no visible UI, saves it as a JPEG in the intruder directory, then stops
 * itself. onStartCommand adds a 1x1 SurfaceView overlay. When its surface exists, surfaceCreated
 * runs processIntent on a new thread, which opens a camera, binds the preview to that surface,
 * sets parameters and calls takePicture. pictureCallback decodes and recompresses the image,
 * writes it under a name built from the start intent's extras, releases the camera and calls
 * stopSelf. The ready flag, set in onCreate and cleared by the first start command, makes later
 * start commands do nothing.
 */
package com.galberia.applocker.lockmanager.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.util2.IntruderStorage;

public class CaptureIntruderService extends Service implements SurfaceHolder.Callback {
    /**
     * Start intent kept by onStartCommand; processIntent reads its extras, and pictureCallback
     * reads app_name and lock from it to build the file name.
     */
    public Intent intent;
    /**
     * Gives the camera a preview display, since the preview must be running before takePicture is
     * called.
     */
    SurfaceView previewView;
    WindowManager.LayoutParams layoutParams;

    FileOutputStream outputStream;
    private String flashMode;
    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * Stays 0 until processIntent sees extras, then becomes 70; pictureCallback compresses at 70
     * while it is still 0.
     */
    private int jpegQuality = 0;
    private boolean frontCamera = false;
    /**
     * True only between onCreate and the first onStartCommand, so at most one overlay is set up
     * per service instance.
     */
    boolean ready = false;
    /**
     * Id of the camera last opened by openAvailableCamera, or -1 if none has been opened.
     */
    int cameraId = -1;
    private SurfaceHolder surfaceHolder;
    private WindowManager windowManager;
    private Bitmap bitmap;
    private Camera.Size pictureSize;
    /**
     * Built on the thread that constructs the service, so the delayed capture in processIntent
     * runs on that thread's looper and not on the worker thread.
     */
    Handler handler = new Handler();

    public CaptureIntruderService() {
    }


    /**
     * Tests the FEATURE_CAMERA_ANY system feature, which a front-only device has too; processIntent
     * stops the service when it is absent.
     */
    private boolean hasCamera(Context context) {

        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY)) {

            return true;
        } else {
            return false;
        }

    }


    /**
     * Returns null for null data or for bytes BitmapFactory cannot decode; the 32 KB buffer is
     * scratch space for this one decode.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inTempStorage = new byte[32 * 1024];
        Bitmap bitmap = null;
        if (data != null)
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        return bitmap;
    }

    /**
     * Keeps the entry with the greatest width, starting from the first; ties keep the earlier
     * entry. For 640x480, 1280x720, 1280x960 it returns 1280x720, because 1280 is not greater than
     * 1280.
     */
    private Camera.Size findLargestPictureSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        Camera.Size largest = sizes.get(0);
        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).width > largest.width) {
                largest = sizes.get(i);
            }
        }
        return largest;
    }

    /**
     * Any exception from Camera.open, such as the camera being in use, is swallowed and null is
     * returned.
     */
    public static Camera openCamera() {
        try {
            return Camera.open();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Releases any camera already held, then opens the first front-facing camera that opens. Only
     * if none opened does it scan again for the first back-facing one. Ids whose info lookup or
     * open throws are skipped, and cameraId records the id that was opened.
     */
    private Camera openAvailableCamera() {
        // A camera still held by this service would make the new open call fail, so it is released
        // first.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }

        Camera cam = null;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        // Prefer a front facing camera, fall back to a back facing one
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.getCameraInfo(i, camInfo);
            } catch (Exception e) {
                continue;
            }
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(i);
                    cameraId = i;
                    break;
                } catch (Exception e) {
                    continue;
                }
            }
        }

        // Fallback pass, reached only when no front camera could be opened.
        if (cam == null) {
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.getCameraInfo(i, camInfo);
                } catch (Exception e) {
                    continue;
                }
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        cam = Camera.open(i);
                        cameraId = i;
                        break;
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }

        return cam;
    }

    /**
     * Runs on the worker thread started by surfaceCreated; synchronized so overlapping surface
     * callbacks cannot set up two captures at once. The front branch uses openAvailableCamera,
     * forces flash off, sets rotation from the display and captures after 500 ms. The other branch
     * opens the default camera with the requested flash and captures at once.
     */
    private synchronized void processIntent(Intent intent) {
        // Without the feature nothing is opened and the service ends; onDestroy removes the
        // overlay.
        if (hasCamera(getApplicationContext()) == false) {
            stopSelf();
            return;
        }


        Bundle extras;
        extras = intent.getExtras();
        if (extras != null) {
            flashMode = extras.getString("FLASH");

            frontCamera = extras.getBoolean("Front_Request");
            extras.getInt("Quality_Mode");
            // Whenever extras are present, quality is set to 70 whatever the intent carries.
            jpegQuality = 70;


        }

        if (frontCamera == true) {
            // Flash is forced off here, and flashMode is never applied to the parameters in this
            // branch.
            flashMode = "off";
            camera = openAvailableCamera();
            if (camera != null) {
                try {
                    // Disabling the shutter sound can throw on some devices; the failure is
                    // recorded and the capture goes on.
                    camera.enableShutterSound(false);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                try {
                    camera.setPreviewDisplay(previewView.getHolder());
                } catch (Exception e) {
                    stopSelf();
                }
                Camera.Parameters parameters;
                try {
                    parameters = camera.getParameters();
                } catch (Exception e) {
                    stopSelf();
                    return;
                }
                pictureSize = findLargestPictureSize(parameters);
                if (null != pictureSize)
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);

                // Maps display rotation to output rotation: ROTATION_0 gives 90 and ROTATION_90
                // gives 180; other rotations keep the camera default.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0) {
                    parameters.setRotation(90);
                } else if (rotation == Surface.ROTATION_90) {
                    parameters.setRotation(180);
                }

                try {
                    camera.setParameters(parameters);
                    camera.startPreview();
                } catch (Exception e) {
                    stopSelf();
                    return;
                }

                // The capture runs 500 ms after startPreview; any failure there ends the service
                // without saving.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            camera.enableShutterSound(false);
                            camera.takePicture(null, null, pictureCallback);
                        } catch (Exception e) {
                            stopSelf();
                        }

                    }
                }, 500);
            } else {
                camera = null;
                stopSelf();
            }


        } else {
            // Releases a held camera and reopens the default one; otherwise openCamera returns
            // null on failure, which leads to stopSelf below.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = Camera.open();
            } else {
                camera = openCamera();
            }

            try {
                if (camera != null) {
                    camera.setPreviewDisplay(previewView.getHolder());
                    parameters = camera.getParameters();
                    // A missing or empty FLASH extra becomes off before it is passed to
                    // setFlashMode.
                    if (null == flashMode || flashMode.isEmpty()) {
                        flashMode = "off";
                    }
                    parameters.setFlashMode(flashMode);
                    parameters.setJpegQuality(jpegQuality);
                    pictureSize = findLargestPictureSize(parameters);
                    if (null != pictureSize)
                        parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    // Captures straight after startPreview; pictureCallback does the saving and
                    // shutdown.
                    camera.takePicture(null, null, pictureCallback);
                } else {
                    stopSelf();
                }
            } catch (Exception e) {
                stopSelf();
            }
        }


    }

    /**
     * Runs once per capture with the JPEG bytes. It decodes them and re-encodes at jpegQuality, or
     * 70 when that is zero, then makes the intruder directory if needed and writes the file. It
     * then releases the camera and stops the service, so one start yields at most one photo.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {


            // Recycles any bitmap left from an earlier capture before decoding a new one.
            if (null != bitmap) {
                bitmap.recycle();
            }
            System.gc();
            bitmap = decodeBitmap(data);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bitmap != null && jpegQuality == 0)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            else if (bitmap != null && jpegQuality != 0)
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
            File directory;
            directory = new File(IntruderStorage.getIntruderDirectory(getApplicationContext()));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // Name fields are joined by ":>:>:>". For time 12345, app_name Chat and lock 2 the
            // file is 12345:>:>:>Chat:>:>:>2.jpg; a missing lock extra gives 0.
            File photoFile = new File(directory, System.currentTimeMillis() + ":>:>:>" + intent.getExtras().getString("app_name") + ":>:>:>" + intent.getExtras().getInt("lock") + ".jpg");

            try {
                // Failures opening, writing and closing are all caught, so a failed save still
                // releases the camera and stops the service.
                outputStream = new FileOutputStream(photoFile);
            } catch (Exception ignored) {

            }

            try {
                outputStream.write(stream.toByteArray());
            } catch (Exception ignored) {

            }

            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The camera is released before stopSelf so onDestroy and surfaceDestroyed find
            // nothing left to release.
            if (CaptureIntruderService.this.camera != null) {
                CaptureIntruderService.this.camera.stopPreview();
                CaptureIntruderService.this.camera.release();
                CaptureIntruderService.this.camera = null;
            }

            if (null != bitmap) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
            CaptureIntruderService.this.camera = null;
            stopSelf();


        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ready = true;
    }

    @Override
    public void onDestroy() {

        if (null != camera) {
            camera.stopPreview();
            camera.release();
            camera = null;

            ready = false;
        }
        // previewView is assigned just before addView in onStartCommand, so null means no overlay
        // was ever added.
        if (null != previewView)
            windowManager.removeView(previewView);
        super.onDestroy();
    }

    /**
     * Sets up a translucent, non-focusable overlay at the top-left. On O and later it must use
     * TYPE_APPLICATION_OVERLAY, and adding it needs the draw-over-other-apps permission.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ready) {
            ready = false;
            this.intent = intent;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            else
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            // A 1x1 pixel view gives the camera a real surface while staying practically
            // invisible.
            layoutParams.width = 1;
            layoutParams.height = 1;
            layoutParams.x = 0;
            layoutParams.y = 0;
            previewView = new SurfaceView(getApplicationContext());
            windowManager.addView(previewView, layoutParams);
            surfaceHolder = previewView.getHolder();
            // Work continues in surfaceCreated, because setPreviewDisplay needs a surface that
            // already exists.
            surfaceHolder.addCallback(this);
        }
        return START_NOT_STICKY;
    }

    /**
     * Moves camera opening and setup off the main thread; with no saved intent nothing is
     * captured.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (null != intent) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processIntent(intent);
                }
            }).start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Releases the camera if the overlay surface goes away before the capture finished.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (null != camera) {
            camera.stopPreview();
            camera.release();
            camera = null;

        }
    }
}
