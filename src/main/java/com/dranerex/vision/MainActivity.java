/*
 * Runs the main screen. When permission is held, it opens the first back-facing camera and streams
 * frames into an ImageReader, and into the preview once its surface exists. Accepted frames are
 * throttled per mode: the mode prepares each one on the camera thread, processes it on a single
 * worker thread, and its result is shown, and optionally spoken, on the UI thread. Modes are built
 * lazily per radio button and cached. After one result, a non-sticky mode switches control back to
 * the none button. The camera is closed in onPause and reopened in onResume, so the settings read
 * there apply on every return.
 */
package com.dranerex.vision;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.dranerex.vision.modes.AnimalMode;
import com.dranerex.vision.modes.BaseMode;
import com.dranerex.vision.modes.CashMode;
import com.dranerex.vision.modes.ColorMode;
import com.dranerex.vision.modes.FoodMode;
import com.dranerex.vision.modes.GenericMode;
import com.dranerex.vision.modes.ModeResult;
import com.dranerex.vision.modes.NavigationMode;
import com.dranerex.vision.modes.NoMode;
import com.dranerex.vision.modes.OCRMode;
import com.dranerex.vision.modes.PlantMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main screen: the back camera's frames go to the chosen mode, whose result is shown in large
 * text and spoken.
 */
public class MainActivity extends Activity implements ImageReader.OnImageAvailableListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The crosshair, shown only in colour mode.
     */
    public ImageView imageView;
    private AutoResizeTextView textView;
    private TextureView preview;
    private RadioGroup modeControl;

    private SharedPreferences sharedPref;
    /**
     * Shared by every model-backed mode that createMode builds.
     */
    private NNModels nnModels;
    Speaker speaker;
    /**
     * Refreshed from preferences in each onResume and checked by show before speaking.
     */
    private boolean speakingVoiceEnabled;
    private boolean torchEnabled;

    /**
     * Each mode is built once, when first chosen, keyed by its button's id.
     */
    private SparseArray<BaseMode> modes = new SparseArray<>();
    /**
     * Volatile because onFrame reads it on the camera thread while chooseMode writes it on the UI
     * thread. The initial NoMode is the same instance cached under mode_none.
     */
    volatile BaseMode mode = new NoMode();
    /**
     * Read and written only in onFrame, on the camera thread. It holds the time of the last
     * accepted frame, not the last delivered one.
     */
    private long lastFrameAt;

    /**
     * Camera callbacks and image reader callbacks run on this thread. Frames.show posts onto its
     * looper to act like the camera.
     */
    HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * One thread, so accepted frames are processed one at a time, in the order they were accepted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private CameraDevice camera;
    private ImageReader reader;
    CaptureRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        imageView = findViewById(R.id.crosshair);
        textView = findViewById(R.id.result);
        preview = findViewById(R.id.preview);
        modeControl = findViewById(R.id.modes);

        nnModels = new NNModels(new Feather(getAssets()), getAssets(), sharedPref);
        speaker = new Speaker(this, sharedPref);
        Subscription.getInstance().setup(this);

        // Registers the starting NoMode so that choosing the none button reuses it instead of
        // calling createMode.
        modes.put(R.id.mode_none, mode);
        modeControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                chooseMode(checkedId);
            }
        });

        cameraThread = new HandlerThread("camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // If the camera is already open, the session is rebuilt so it now includes the
                // preview. If it is not open yet, onOpened's startCapture will find the surface.
                if (camera != null)
                    startCapture();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        // The result arrives in onRequestPermissionsResult. Until then, openCamera returns early
        // because the permission is missing.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);

        if (!sharedPref.getBoolean(SettingsFragment.KEY_PREF_ONBOARDING_HAS_BEEN_SHOWN, false))
            startActivity(new Intent(this, OnboardingActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so changes made in SettingsActivity apply when the user comes
        // back.
        speakingVoiceEnabled = sharedPref.getBoolean(SettingsFragment.KEY_PREF_SPEAKING_VOICE_ENABLED, true);
        speaker.repeatEnabled = sharedPref.getBoolean(SettingsFragment.KEY_PREF_REPEAT_CURRENT_WORD, false);
        if (sharedPref.getBoolean(SettingsFragment.KEY_PREF_KEEP_PHONE_AWAKE_ENABLED, false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        torchEnabled = sharedPref.getBoolean(SettingsFragment.KEY_PREF_AUTO_TORCH_ENABLED, false);
        openCamera();
    }

    @Override
    protected void onPause() {
        // Nulling the field lets the next onResume's openCamera open the device again. The reader
        // is kept for reuse.
        if (camera != null) {
            camera.close();
            camera = null;
        }
        speaker.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // quitSafely still delivers messages already due. shutdown lets frame tasks that were
        // already submitted finish but accepts no new ones.
        cameraThread.quitSafely();
        worker.shutdown();
        speaker.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since only one permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openCamera();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openCamera() {
        if (camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Opens only the first back-facing camera in list order, then returns. The device
            // arrives later, in onOpened, on the camera thread.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    manager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice device) {
                            camera = device;
                            startCapture();
                        }

                        @Override
                        public void onDisconnected(CameraDevice device) {
                            device.close();
                        }

                        @Override
                        public void onError(CameraDevice device, int error) {
                            device.close();
                        }
                    }, cameraHandler);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "The camera could not be opened", e);
        }
    }

    /**
     * Frames go to the image reader, and to the preview once its surface is there.
     */
    private void startCapture() {
        // Created once and reused across sessions: 640x480 YUV frames, at most two held at a time,
        // with the listener running on the camera thread.
        if (reader == null) {
            reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this, cameraHandler);
        }
        final List<Surface> surfaces = new ArrayList<>();
        surfaces.add(reader.getSurface());
        // The preview joins only if its texture exists now. Otherwise onSurfaceTextureAvailable
        // calls this method again later.
        if (preview.isAvailable())
            surfaces.add(new Surface(preview.getSurfaceTexture()));
        try {
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface surface : surfaces)
                            builder.addTarget(surface);
                        // The torch follows the setting read in the latest onResume.
                        builder.set(CaptureRequest.FLASH_MODE, torchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                        request = builder.build();
                        // Repeats with no capture callback until the session is closed or
                        // replaced.
                        session.setRepeatingRequest(request, null, cameraHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "The camera could not start", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "The camera session could not be configured");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "The camera could not start", e);
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage drops older queued frames and returns null when there are none.
        // Dropping them keeps the two reader slots from filling up.
        Image image = imageReader.acquireLatestImage();
        if (image != null)
            onFrame(image);
    }

    /**
     * Every camera frame comes here, on the camera's thread. The mode prepares it there, the frame
     * is closed, and the mode processes it on the worker thread; the result is shown on the UI
     * thread.
     */
    public void onFrame(Image image) {
        // A snapshot, so prepare, process and showResult all use one mode even if the user
        // switches in between.
        final BaseMode current = mode;
        long now = System.currentTimeMillis();
        // The minimum gap is 1000 / frameLimit ms, using integer division. For example, a limit of
        // 4 gives 250 ms. A skipped frame is still closed so the reader can reuse its buffer.
        if (!current.processFrames() || now - lastFrameAt < 1000 / current.frameLimit()
                || !current.canProcessFrameRightNow()) {
            image.close();
            return;
        }
        lastFrameAt = now;
        current.prepareFrame(image);
        // The image is closed straight after prepareFrame, so anything processFrame needs must
        // already have been taken from it.
        image.close();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. The UI is touched only through runOnUiThread.
                final ModeResult result = current.processFrame();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(current, result);
                    }
                });
            }
        });
    }

    private void showResult(BaseMode from, ModeResult result) {
        // A result that arrives after its mode was left is dropped
        if (from != mode)
            return;
        // The language is read from preferences for each result, so a change applies without
        // reopening the mode.
        String language = Translator.getLanguage(sharedPref);
        if (result instanceof ModeResult.Results) {
            from.postFrame();
            // Items are joined around the translated word for "or". For example, items a and b
            // give "a <or> b". Only this branch calls postFrame.
            show(TextUtils.join(" " + Translator.translateOr(language) + " ", ((ModeResult.Results) result).items));
        } else if (result instanceof ModeResult.TooLowPercentage) {
            show(Translator.translateIDontKnow(language));
        } else if (result instanceof ModeResult.Error) {
            show(((ModeResult.Error) result).message);
        } else if (result instanceof ModeResult.ModelIsNotLoaded) {
            show(getString(R.string.model_not_loaded));
        }
        // Runs after any result type. Checking the none button fires the group listener, which
        // calls chooseMode and switches to NoMode.
        if (!from.isSticky())
            modeControl.check(R.id.mode_none);
    }

    private void show(String text) {
        textView.setText(text);
        if (speakingVoiceEnabled)
            speaker.speak(text);
    }

    /**
     * The old mode's modeWillDisappear runs before the field changes, and the new mode's
     * modeWillBeDisplayed runs after, so onFrame sees the new mode only once the old one has been
     * told.
     */
    private void chooseMode(int id) {
        BaseMode next = modes.get(id);
        if (next == null) {
            next = createMode(id);
            modes.put(id, next);
        }
        mode.modeWillDisappear();
        mode = next;
        next.modeWillBeDisplayed();
    }

    /**
     * Unknown ids fall back to a fresh NoMode. ColorMode receives the activity and the text view,
     * which it uses for the crosshair and the text colour.
     */
    private BaseMode createMode(int id) {
        switch (id) {
            case R.id.mode_objects:
                return new GenericMode(nnModels);
            case R.id.mode_food:
                return new FoodMode(nnModels);
            case R.id.mode_plants:
                return new PlantMode(nnModels);
            case R.id.mode_animals:
                return new AnimalMode(nnModels);
            case R.id.mode_navigation:
                return new NavigationMode(nnModels);
            case R.id.mode_money:
                return new CashMode();
            case R.id.mode_colours:
                return new ColorMode(getAssets(), this, textView);
            case R.id.mode_text:
                return new OCRMode(this);
            default:
                return new NoMode();
        }
    }
}
