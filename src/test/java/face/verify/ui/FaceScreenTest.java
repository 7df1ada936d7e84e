/*
 * Robolectric tests that run the face verification screen against a stub face service and, for
 * uploads, a local FaceServer. Each test opens the activity through open(), which starts the
 * preview by calling surfaceCreated by hand. It then drives the screen with synthetic NV21 frames
 * from feed() or with handler messages from post(), draining the loopers so results land before
 * the asserts. Outcomes are read from views, the latest AlertDialog, the state the stub service
 * received, and the code and detail pair that the listener stores in response. setUp re-sets the
 * VerifyContext and ConfigStore fields that the tests change.
 */
package face.verify.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSON;
import com.dtf.face.verify.R;
import com.dtf.toyger.base.face.ToygerFaceService;
import config.ConfigStore;
import config.FaceSession;
import faceserver.FaceServer;
import verify.Protocol;
import verify.VerifyContext;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class FaceScreenTest {
    FaceVerifyActivity activity;
    VerifyFragment fragment;
    VerifyPresenter presenter;
    /**
     * Null until the listener fires; a test that expects a second result clears it and registers
     * the listener again.
     */
    String[] response;
    FaceServer server;

    @Before
    public void setUp() {
        // Leaves exactly one camera, id 0, so the preview can open;
        // cameraThatCannotOpenEndsWithZ1020 clears it again so that there is none.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = 1;
        ShadowCamera.addCameraInfo(0, info);
        VerifyContext context = VerifyContext.getInstance();
        // Matches the zim1.json that serve() writes, so the server accepts the upload unless a
        // test changes this.
        context.zimId = "zim1";
        context.protocol = null;
        context.listener = (code, detail) -> response = new String[] {code, detail};
        // Off by default, so an error exits straight away; tests that want the retry dialog turn
        // it on.
        ConfigStore.getInstance().retryEnabled = false;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    void open(String liveness) {
        // A null liveness leaves whatever protocol is already set, so a later open(null) in the
        // same test keeps an earlier choice.
        if (liveness != null) {
            VerifyContext.getInstance().protocol = JSON.parseObject("{\"protocolContent\":{\"androidClientConfig\":{\"algorithm\":{\"liveness_combinations\":\"" + liveness + "\"}}}}", Protocol.class);
        }
        activity = Robolectric.buildActivity(FaceVerifyActivity.class).setup().get();
        fragment = (VerifyFragment) activity.getFragmentManager().findFragmentById(android.R.id.primary);
        presenter = fragment.presenter;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(fragment.preview)).getFakeSurfaceHolder();
        // Each callback registered on the fake holder is told by hand that the surface exists,
        // which starts the preview; the list is copied so that a callback which adds or removes
        // callbacks cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // one NV21 frame of the preview's size, all of one brightness
    byte[] frame(int luma) {
        // NV21 holds 640 * 480 = 307200 luma bytes followed by 153600 interleaved chroma bytes,
        // 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, 0, 640 * 480, (byte) luma);
        // The stub service averages only the luma bytes, so brightness equals luma: 10 is below 50
        // and gets the brightness tip, and 120 lies within 50..230 and is usable.
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        return frame;
    }

    void feed(int luma) {
        // The controller's looper is drained before the main one, so whatever it posts to the main
        // looper is there for idle() to run.
        shadowOf(presenter.preview.getCameraInterface().camera).invokePreviewCallback(frame(luma));
        shadowOf(presenter.controller.handler.getLooper()).idle();
        idle();
    }

    void post(int what, Object obj) {
        // For 903 the object is a code and a detail joined by ~_~, as the error tests use it.
        presenter.handler.obtainMessage(what, obj).sendToTarget();
        idle();
    }

    String text(int id) {
        return ((android.widget.TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    void click(int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    AlertDialog box() {
        // The last dialog shown, which after a second open may be an older, dismissed one; this is
        // why boxShown() also checks isShowing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    boolean boxShown() {
        return box() != null && box().isShowing();
    }

    String boxTitle() {
        return shadowOf(box()).getTitle().toString();
    }

    void answer(int button) {
        box().getButton(button).performClick();
        idle();
    }

    ToygerFaceService service() {
        return FaceSession.INSTANCE.toygerService;
    }

    @Test
    public void scanStartsWhenThePreviewBegins() {
        long before = System.currentTimeMillis();
        open(null);
        assertEquals(View.GONE, fragment.loadingView.getVisibility());
        // The preview is as wide as the screen and has a 480:640 shape: a 480-pixel-wide screen
        // gives 480 * 640 / 480 = 640, and integer division drops any fraction.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 640 / 480, fragment.preview.getLayoutParams().height);
        assertTrue(presenter.startTime >= before);
        assertTrue(shadowOf(presenter.preview.getCameraInterface().camera).isPreviewing());
        // the laid-out preview is the capture region of the running scan
        int[] origin = new int[2];
        fragment.preview.getLocationOnScreen(origin);
        // The region is [left, top, right, bottom] in screen pixels.
        String region = JSON.toJSONString(new int[] {origin[0], origin[1], origin[0] + fragment.preview.getWidth(), origin[1] + fragment.preview.getHeight()});
        // Native state 102 maps the liveness name to its face region.
        assertEquals("{\"NoLiveness\":{\"faceRegion\":" + region + "}}", service().nativeState.get(102));
        assertEquals(fragment.preview.getLayoutParams().height, fragment.preview.getHeight());
    }

    @Test
    public void darkFrameShowsBrightnessTipAndTipStatesReachNativeSide() {
        open(null);
        feed(10);
        assertEquals(activity.getString(R.string.dtf_bad_brightness), text(R.id.dtf_tip_message));
        assertEquals(activity.getString(R.string.dtf_face_photinus_comm_tips_text), text(R.id.dtf_tip_title));
        presenter.handler.obtainMessage(904, 11, 1).sendToTarget();
        idle();
        assertEquals(1, presenter.currentTipState);
        // Advances the main looper's clock by 100 ms so that delayed work runs before native key
        // 106, which holds the tip state as text, is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1", service().nativeState.get(106));
        // a new liveness state starts the tips over
        presenter.handler.obtainMessage(904, 0, 2).sendToTarget();
        idle();
        assertEquals(0, presenter.currentTipState);
        assertEquals(activity.getString(R.string.dtf_static_message_left_yaw_liveness), text(R.id.dtf_tip_title));
    }

    @Test
    public void elderSwitchPlaysEachTipPromptOnce() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every sound reports a length of 100 ms and no preparation delay, and the shadow of each
        // player is collected so that the test can count them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open(null);
        ((CompoundButton) fragment.getView().findViewById(R.id.dtf_elder_switch)).setChecked(true);
        // Two dark frames give the same brightness tip twice, yet only one player may be made for
        // it.
        feed(10);
        feed(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, players.size());
        assertEquals(activity.getResources().getIdentifier("dtf_light", "raw", activity.getPackageName()), players.get(0).getSourceResId());
        // played to its end and released
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void photinusOverlayTakesEachColourAndIsReset() {
        // Photinus liveness makes the stub run red, green and blue before it captures a frame.
        open("PhotinusLiveness");
        // First usable frame: the stub begins photinus and sends red.
        feed(120);
        View overlay = presenter.photinusView;
        assertEquals(View.VISIBLE, fragment.photinusContainer.getVisibility());
        assertEquals(0xFFFF0000, ((android.graphics.drawable.ColorDrawable) overlay.getBackground()).getColor());
        // A dark frame in the middle of the run interrupts the colours, so the overlay goes back
        // to 0 and the stub restarts at red.
        feed(10);
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) overlay.getBackground()).getColor());
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            feed(120);
            colours.add(((android.graphics.drawable.ColorDrawable) overlay.getBackground()).getColor());
        }
        // The third frame sends blue and then ends the run in the same call, so by the time the
        // overlay is read it has been reset to 0 and hidden.
        assertEquals(List.of(0xFFFF0000, 0xFF00FF00, 0), colours);
        assertEquals(View.GONE, fragment.photinusContainer.getVisibility());
    }

    String[] awaitResponse() throws InterruptedException {
        // Polls for up to 200 * 20 ms = 4 s of real time, because the upload goes over a real
        // socket; the main looper is idled each round so the result can reach the listener, and
        // the result is null if nothing arrives.
        for (int i = 0; i < 200 && response == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return response;
    }

    void serve() throws Exception {
        File data = Files.createTempDirectory("faces").toFile();
        // The verify endpoint only checks that this file exists; its content is read only by
        // /init.
        Files.writeString(new File(data, "zim1.json").toPath(), "{}");
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        server = new FaceServer(data, 0).start();
        VerifyContext.getInstance().serverUrl = server.url();
    }

    @Test
    public void capturedFaceIsUploadedAndTheServersCodeEndsTheScreen() throws Exception {
        serve();
        open(null);
        // With luma 120 and no liveness, the stub captures the frame at once, and the upload of
        // that image passes.
        feed(120);
        assertEquals(View.VISIBLE, fragment.loadingView.getVisibility());
        assertTrue(fragment.verifying);
        assertNull(presenter.preview.getCameraInterface().camera);
        assertArrayEquals(new String[] {"1000", "face verified"}, awaitResponse());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedOrUnsentUploadEndsWithItsCode() throws Exception {
        serve();
        // No unknown.json exists, so verify refuses with 2006 and the message unknown zimId.
        VerifyContext.getInstance().zimId = "unknown";
        open(null);
        feed(120);
        assertArrayEquals(new String[] {"2006", "unknown zimId"}, awaitResponse());
        response = null;
        VerifyContext.getInstance().listener = (code, detail) -> response = new String[] {code, detail};
        // With the server gone, the next upload cannot connect; with retry on, that failure brings
        // up the network dialog.
        server.stop();
        server = null;
        ConfigStore.getInstance().retryEnabled = true;
        open(null);
        Camera camera = presenter.preview.getCameraInterface().camera;
        shadowOf(camera).invokePreviewCallback(frame(120));
        shadowOf(presenter.controller.handler.getLooper()).idle();
        // the failed upload's 903 is queued before the captured face's task 0 runs
        for (int i = 0; i < 20 && shadowOf(camera).isPreviewing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Waits up to 2 s of real time for the failed upload to queue its 903.
        for (int i = 0; i < 200 && !presenter.handler.hasMessages(903); i++) {
            Thread.sleep(10);
        }
        idle();
        assertEquals(activity.getString(R.string.dtf_message_box_title_network), boxTitle());
        assertEquals(View.GONE, fragment.loadingView.getVisibility());
        assertFalse(fragment.verifying);
        // the back key goes to the box, which stays until it is answered
        box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(boxShown());
        // Only the positive answer ends the screen, and the failed upload's code arrives with an
        // empty detail.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {"Z1011", ""}, response);
    }

    @Test
    public void errorsShowTheirGroupsDialogOrExitAtOnce() {
        ConfigStore.getInstance().retryEnabled = true;
        open(null);
        post(903, "Z1011~_~timeout");
        assertTrue(boxShown());
        assertEquals(activity.getString(R.string.dtf_message_box_title_network), boxTitle());
        assertEquals(View.GONE, box().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertNull(response);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {"Z1011", ""}, response);
        // Both codes skip the dialog even with retry on; only 3003 keeps its detail, while Z9999
        // arrives with an empty one.
        for (String code : new String[] {"3003", "Z9999"}) {
            response = null;
            VerifyContext.getInstance().listener = (c, d) -> response = new String[] {c, d};
            open(null);
            post(903, code + "~_~why");
            assertFalse(boxShown());
            assertArrayEquals(new String[] {code, code.equals("3003") ? "why" : ""}, response);
        }
    }

    @Test
    public void withoutRetryErrorsExitWithTheirDetail() {
        open(null);
        post(903, "Z1011~_~timeout");
        assertArrayEquals(new String[] {"Z1011", "timeout"}, response);
        assertTrue(activity.isFinishing());
        VerifyContext.getInstance().listener = (code, detail) -> response = new String[] {code, detail};
        open(null);
        post(903, "2006~_~");
        assertArrayEquals(new String[] {"2006", ""}, response);
    }

    @Test
    public void cameraThatCannotOpenEndsWithZ1020() {
        ShadowCamera.clearCameraInfo();
        open(null);
        assertArrayEquals(new String[] {"Z1020", ""}, response);
        assertNull(presenter.controller);
    }

    @Test
    public void closeButtonAsksBeforeLeaving() {
        open(null);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(R.id.dtf_close);
        assertEquals(activity.getString(R.string.dtf_message_box_title_exit_tip), boxTitle());
        // frames wait while the box is open
        feed(10);
        assertEquals("", text(R.id.dtf_tip_message));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(response);
        feed(10);
        assertEquals(activity.getString(R.string.dtf_bad_brightness), text(R.id.dtf_tip_message));
        click(R.id.dtf_close);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Leaving by choice gives Z1008 with a null detail rather than an empty string.
        assertArrayEquals(new String[] {"Z1008", null}, response);
    }

    @Test
    public void closeWhileVerifyingLeavesWithZ1046OnlyOnCancel() {
        open(null);
        fragment.onVerifyBegin();
        click(R.id.dtf_close);
        assertEquals(activity.getString(R.string.dtf_message_box_title_verifying), boxTitle());
        // In this dialog the positive button stays and the negative one leaves, the reverse of the
        // exit dialog.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(response);
        click(R.id.dtf_close);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(new String[] {"Z1046", null}, response);
    }

    @Test
    public void faceRegionReachesNativeSideKeyedByLivenessState() {
        open(null);
        // State 1 names the liveness zfaceBlinkLiveness in the region JSON.
        presenter.lastState = 1;
        Map<String, String> region = new HashMap<>();
        region.put("faceRegion", "[1,2,3,4]");
        fragment.dtCallBack.onFaceRegionChange(region);
        assertEquals("{\"zfaceBlinkLiveness\":{\"faceRegion\":[1,2,3,4]}}", service().nativeState.get(102));
        // An element region also goes into the config as faceArea and switches the native state to
        // EquipmentLiveness.
        region.put("eleRegion", "{\"x\":5}");
        fragment.dtCallBack.onFaceRegionChange(region);
        assertEquals(5, ((com.alibaba.fastjson.JSONObject) FaceSession.INSTANCE.toygerConfig.get("faceArea")).getIntValue("x"));
        assertTrue(service().nativeState.get(102).contains("EquipmentLiveness"));
        // the next frame hands the new config to the algorithm
        feed(10);
        assertTrue(FaceSession.INSTANCE.configSynced);
        assertTrue(service().config.containsKey("faceArea"));
    }
}
