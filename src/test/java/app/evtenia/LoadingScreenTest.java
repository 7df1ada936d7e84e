/*
 * Runs the verification loading screen under Robolectric against a local FaceServer that serves
 * per-zimId protocol JSON and model files from a temporary folder. setUp fills the shared
 * VerifyContext, a test writes the server's files with protocol and model, start launches
 * LoadingActivity, and until drives the main looper while the screen runs its device checks, init
 * request, guide page, permission requests and model download. Results are read from the code
 * given to the listener, the latest alert dialog, the next started activity and the RecordService
 * events. VerifyContext and RecordService are singletons, so setUp resets the fields that tests
 * change.
 */
package app.evtenia;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.ui.toyger.EvteNiaFragment;
import com.dtf.face.ui.widget.ToygerWebView;
import com.dtf.face.verify.R;

import faceserver.FaceServer;
import helper.PrefsStore;
import helper.WebViewState;
import util.LanguageHelper;
import util.ModelFileHelper;
import verify.VerifyContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
   /**
    * The guide page URL placed in the navi config; tests compare the WebView's URL with it
    * followed by the query parameters the screen appends.
    */
   static final String GUIDE = "https://guide.example.com/face";
   /**
    * Permission names in the order tests pass them to onRequestPermissionsResult: camera first,
    * then microphone.
    */
   static final String CAMERA = "android.permission.CAMERA";
   static final String AUDIO = "android.permission.RECORD_AUDIO";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   FaceServer server;
   File data;
   /**
    * The last code the listener received; it stays null until a response arrives, and tests clear
    * it before each restart.
    */
   String response;
   ActivityController<LoadingActivity> controller;
   LoadingActivity activity;

   @Before
   public void setUp() throws Exception {
      // The server reads protocol files named zimId.json from this folder and model files from its
      // models subfolder.
      data = tmp.newFolder();
      new File(data, "models").mkdir();
      server = new FaceServer(data, 0).start();
      // The singleton outlives each test, so every field a test may change is set again here; the
      // listener keeps only the code and drops the detail.
      VerifyContext verify = VerifyContext.getInstance();
      verify.zimId = "z1";
      verify.serverUrl = server.url();
      verify.setContext(RuntimeEnvironment.getApplication());
      verify.listener = (code, detail) -> response = code;
      verify.mode = null;
      verify.wishConfig = null;
      verify.loadingFragmentClass = null;
      verify.protocol = null;
      // Cleared so that event() only sees entries from the current test.
      RecordService.getInstance().events.clear();
      LanguageHelper.customResources = null;
      WebViewState.rareCharMode = false;
      // A front camera is registered by default so the device checks pass;
      // deviceChecksEndInSupportDialog removes it.
      Camera.CameraInfo front = new Camera.CameraInfo();
      front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
      ShadowCamera.addCameraInfo(0, front);
   }

   @After
   public void tearDown() {
      server.stop();
   }

   /**
    * Writes the init answer for one zimId: navi goes under solutionConfig and is left out when
    * null, suitable and ext are raw JSON pasted into androidClientConfig, and the algorithm always
    * asks for EquipmentLiveness. For example protocol("z1", null, "{}", "{}") writes z1.json
    * holding only androidClientConfig with empty suitable and clientExtParams.
    */
   void protocol(String zimId, String navi, String suitable, String ext) throws Exception {
      String json = "{\"protocolContent\":{" + (navi == null ? "" : "\"solutionConfig\":{\"navi\":" + navi + "},")
            + "\"androidClientConfig\":{\"suitable\":" + suitable + ",\"algorithm\":{\"liveness_combinations\":\"EquipmentLiveness\"},"
            + "\"clientExtParams\":" + ext + "}}}";
      Files.writeString(new File(data, zimId + ".json").toPath(), json);
   }

   /**
    * The content "model " + name is what grantedPermissionsDownloadModelsAndStartFaceScreen
    * expects to find in the downloaded file.
    */
   void model(String name) throws Exception {
      Files.writeString(new File(data, "models/" + name).toPath(), "model " + name);
   }

   /**
    * meta1 must come back as the init request's meta and comeFrom must be copied to the next
    * activity; each call replaces controller and activity with a new screen.
    */
   void start() {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
            .putExtra("toyger_meta_info", "meta1").putExtra("comeFrom", "test");
      controller = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
      activity = controller.get();
   }

   /**
    * Server calls and downloads finish off the main thread, so this polls up to 300 rounds of 10
    * ms (about 3 s), draining the looper each time and delivering window focus whenever the
    * activity sets focusPending. Running out of rounds does not fail here; the assertions that
    * follow do.
    */
   void until(BooleanSupplier done) throws InterruptedException {
      for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idle();
         if (activity.focusPending) {
            controller.windowFocusChanged(true);
         }
         Thread.sleep(10);
      }
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Robolectric keeps the latest dialog, which may belong to an earlier screen of the same test,
    * so boxShown also checks that it is still showing.
    */
   AlertDialog box() {
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   boolean boxShown() {
      return box() != null && box().isShowing();
   }

   String boxTitle() {
      return shadowOf(box()).getTitle().toString();
   }

   /**
    * The idle lets the click's handlers run, so the response is set before the caller asserts.
    */
   void answer(int button) {
      box().getButton(button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   void click(int id) {
      activity.findViewById(id).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Starts, waits for the dialog and presses OK; returns the dialog's title. */
   String dialogThenOk() throws InterruptedException {
      start();
      until(this::boxShown);
      String title = boxTitle();
      answer(AlertDialog.BUTTON_POSITIVE);
      return title;
   }

   /**
    * Stops waiting on either a permission request or a response, so an early failure ends the wait
    * too.
    */
   void requested() throws InterruptedException {
      until(() -> shadowOf(activity).getLastRequestedPermission() != null || response != null);
   }

   boolean event(String text) {
      return RecordService.getInstance().events.stream().anyMatch(e -> e.contains(text));
   }

   @Test
   public void opensDefaultFragmentAndRejectsOtherClasses() {
      VerifyContext.getInstance().zimId = null;
      start();
      assertTrue(activity.loadingFragment instanceof EvteNiaFragment);
      assertNotNull(activity.findViewById(R.id.dtf_auth_container));
      assertNotNull(activity.findViewById(R.id.dtf_close));
      // no zimId: the screen finishes with no response
      assertTrue(activity.isFinishing());
      assertNull(response);

      // zimId is still null here, but a fragment class the screen rejects yields Z7001, while a
      // missing zimId alone yields no response.
      VerifyContext.getInstance().loadingFragmentClass = android.app.Fragment.class;
      start();
      assertEquals("Z7001", response);
      assertTrue(activity.isFinishing());
   }

   @Test
   public void deviceChecksEndInSupportDialog() throws Exception {
      // With no camera at all the screen shows the support dialog with Z1018 and never sends an
      // init request.
      ShadowCamera.clearCameraInfo();
      assertEquals("Device not supported", dialogThenOk());
      assertEquals("Z1018", response);
      assertTrue(event("enviromentCheck result=false"));
      // A camera with default CameraInfo does not face front, so Z1018 repeats; only the front
      // camera added next passes this check.
      ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
      assertEquals("Z1018", responseAfterRestart());

      Camera.CameraInfo front = new Camera.CameraInfo();
      front.facing = 1;
      ShadowCamera.addCameraInfo(1, front);
      String sdk = Build.VERSION.SDK;
      String abi = Build.CPU_ABI;
      try {
         // SDK "17" gives Z1004 and CPU_ABI "x86" gives Z1003; the finally block puts both static
         // fields back so later tests see the real values.
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "17");
         assertEquals("Z1004", responseAfterRestart());
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
         ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
         assertEquals("Z1003", responseAfterRestart());
      } finally {
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
         ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
      }
      // Every case failed before init, so the server got no init request.
      assertTrue(server.initRequests.isEmpty());
   }

   String responseAfterRestart() throws InterruptedException {
      response = null;
      // sendResponse clears the listener after one delivery, so each restart needs a new one.
      VerifyContext.getInstance().listener = (code, detail) -> response = code;
      dialogThenOk();
      return response;
   }

   @Test
   public void initSendsRequestAndParsesProtocol() throws Exception {
      protocol("z1", null, "{\"suitableType\":\"0\",\"voiceUrl\":\"v\"}", "{\"ENABLE_ENV_PRIORITY\":\"1\"}");
      start();
      requested();
      // The request carries the zimId, meta from the intent extra, and the same preference-stored
      // token that getDeviceToken returns.
      assertEquals(1, server.initRequests.size());
      assertEquals("z1", server.initRequests.get(0).getString("zimId"));
      assertEquals("meta1", server.initRequests.get(0).getString("meta"));
      assertEquals(VerifyContext.getInstance().getDeviceToken(), server.initRequests.get(0).getString("deviceToken"));
      AndroidClientConfig config = VerifyContext.getInstance().getAndroidClientConfig();
      assertEquals("v", config.suitable.get("voiceUrl"));
      assertEquals("EquipmentLiveness", config.getAlgorithm().getString("liveness_combinations"));
      assertEquals("1", config.clientExtParams.getString("ENABLE_ENV_PRIORITY"));
      // clientExtParamStr keeps the clientExtParams JSON exactly as the server sent it.
      assertEquals("{\"ENABLE_ENV_PRIORITY\":\"1\"}", config.clientExtParamStr);
      assertTrue(event("init netInit zimId=z1 result=success"));
   }

   @Test
   public void initFailuresShowNetworkDialog() throws Exception {
      // No z1.json was written, which gives Z1012; with the server stopped the same dialog gives
      // Z1011 instead.
      assertEquals("Network error", dialogThenOk());
      assertEquals("Z1012", response);

      server.stop();
      assertEquals("Z1011", responseAfterRestart());
   }

   @Test
   public void classCheckReportsMissingSdks() throws Exception {
      protocol("z1", null, "{}", "{}");
      // Each row is the mode, whether wishConfig is set, and the expected code; the listener is
      // reinstalled for each row because a response clears it.
      String[][] cases = {{"eid", null, "A4004"}, {"ocr", null, "A4003"}, {null, "wish", "A4005"}};
      for (String[] c : cases) {
         response = null;
         VerifyContext.getInstance().listener = (code, detail) -> response = code;
         VerifyContext.getInstance().mode = c[0];
         VerifyContext.getInstance().wishConfig = c[1] == null ? null : JSON.parseObject("{}");
         start();
         until(() -> response != null);
         assertEquals(c[2], response);
      }
      assertTrue(event("proguardCheck"));
   }

   @Test
   public void guidePageBuildsUrlAndAgreeChecksPermissions() throws Exception {
      protocol("z1", "{\"enable\":true,\"url\":\"" + GUIDE + "\"}", "{\"suitableType\":\"1\",\"voiceUrl\":\"v\"}", "{}");
      start();
      until(() -> activity.webView != null);
      // suitableType=1 comes from the config, lan=en is the default language and both flags are
      // NO. suitable also gains a "dtf" key holding the voiceUrl value.
      assertEquals(GUIDE + "?deviceType=android&suitableType=1&lan=en&version=2.3.39&rareCharacter=NO&hideAgreement=NO", activity.webView.getUrl());
      assertEquals("v", VerifyContext.getInstance().getAndroidClientConfig().suitable.get("dtf"));
      // While the guide page is shown no permission is requested; the page's agree call below
      // starts the request and hides the WebView.
      assertNull(shadowOf(activity).getLastRequestedPermission());

      ((ToygerWebView.Bridge)shadowOf(activity.webView).getJavascriptInterface("toyger")).agree();
      requested();
      assertTrue(event("guidPage action=click auth suitable=true"));
      assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
      assertEquals(View.GONE, activity.webView.getVisibility());
   }

   @Test
   public void screenReaderKeepsTypeAndRareCharHidesAgreement() throws Exception {
      // With a screen-reader service enabled the URL carries suitableType=0 even though the config
      // says 1, and suitable keeps voiceUrl with no "dtf" key.
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_accessibility_services",
            "a/.Other:com.google.android.marvin.talkback/.TalkBackService");
      // needRareCharUi alone, without enable, still loads the guide page, and it sets
      // rareCharacter=YES, hideAgreement=YES and WebViewState.rareCharMode.
      protocol("z1", "{\"needRareCharUi\":true,\"url\":\"" + GUIDE + "\"}", "{\"suitableType\":\"1\",\"voiceUrl\":\"v\"}", "{}");
      start();
      until(() -> activity.webView != null);
      assertEquals(GUIDE + "?deviceType=android&suitableType=0&lan=en&version=2.3.39&rareCharacter=YES&hideAgreement=YES", activity.webView.getUrl());
      assertEquals("v", VerifyContext.getInstance().getAndroidClientConfig().suitable.get("voiceUrl"));
      assertTrue(WebViewState.rareCharMode);
   }

   @Test
   public void guidePageCloseAsksAndEndsWithZ1009() throws Exception {
      protocol("z1", "{\"enable\":true,\"url\":\"" + GUIDE + "\"}", "{}", "{}");
      start();
      until(() -> activity.webView != null);
      ((ToygerWebView.Bridge)shadowOf(activity.webView).getJavascriptInterface("toyger")).close();
      until(this::boxShown);
      assertEquals("Leave verification?", boxTitle());
      answer(AlertDialog.BUTTON_POSITIVE);
      // Closing from the page gives Z1009, unlike back or the close button, which give Z1008.
      assertEquals("Z1009", response);
      assertTrue(event("userBack type=guidPageClose"));
   }

   @Test
   public void deniedPermissionsEndWithTheirCodes() throws Exception {
      protocol("z1", null, "{}", "{}");
      // the answer for camera and microphone: the first denied one picks the code
      int[][] answers = {{-1, -1}, {0, -1}};
      // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED: both denied gives Z1019, camera granted
      // with microphone denied gives Z1030.
      String[] codes = {"Z1019", "Z1030"};
      for (int i = 0; i < 2; i++) {
         response = null;
         VerifyContext.getInstance().listener = (code, detail) -> response = code;
         start();
         requested();
         activity.onRequestPermissionsResult(1, new String[]{CAMERA, AUDIO}, answers[i]);
         until(this::boxShown);
         // the back key goes to the box, which stays until it is answered
         box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
         box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
         shadowOf(Looper.getMainLooper()).idle();
         assertTrue(boxShown());
         assertEquals("Permission needed", boxTitle());
         answer(AlertDialog.BUTTON_POSITIVE);
         assertEquals(codes[i], response);
      }
   }

   @Test
   public void grantedPermissionsDownloadModelsAndStartFaceScreen() throws Exception {
      // FORCE_MODEL_DOWNLOAD "2" differs from the stored flag, which is empty at first, so the
      // cached old.model is deleted, the listed files are fetched and "2" is stored.
      protocol("z1", null, "{}", "{\"FORCE_MODEL_DOWNLOAD\":\"2\",\"MODEL_FILES\":[\"a.model\"],\"QUALITY_MODEL_FILES\":[\"b.model\"]}");
      model("a.model");
      model("b.model");
      File dir = ModelFileHelper.getModelDir(RuntimeEnvironment.getApplication());
      dir.mkdirs();
      File old = new File(dir, "old.model");
      Files.writeString(old.toPath(), "old");
      // Only the camera is granted up front, and that is enough for this protocol to reach the
      // face screen without any response.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
      start();
      until(() -> activity.isFinishing());
      Intent next = shadowOf(activity).getNextStartedActivity();
      assertEquals("face.verify.ui.FaceVerifyActivity", next.getComponent().getClassName());
      assertEquals("test", next.getStringExtra("comeFrom"));
      assertEquals("true", next.getStringExtra("isEquipmentCheck"));
      assertEquals("model b.model", Files.readString(new File(dir, "b.model").toPath()));
      assertFalse(old.exists());
      assertEquals("2", PrefsStore.getString("FORCE_MODEL_DOWNLOAD", null));
      assertNull(response);

      // the same flag again keeps the cached files
      Files.writeString(old.toPath(), "old");
      start();
      until(() -> activity.isFinishing());
      assertTrue(old.exists());
   }

   @Test
   public void failedDownloadEndsWithError() throws Exception {
      // The server has no missing.model, so the download fails with the same Z1011 as an
      // unreachable server.
      protocol("z1", null, "{}", "{\"MODEL_FILES\":[\"missing.model\"]}");
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
      assertEquals("Network error", dialogThenOk());
      assertEquals("Z1011", response);
   }

   @Test
   public void eidModeSkipsModelDownload() throws Exception {
      // With zimId null the screen stops at once; the mode is set afterwards and loadModelFiles is
      // called directly, going to the face screen without any download.
      VerifyContext.getInstance().zimId = null;
      start();
      VerifyContext.getInstance().mode = "eid";
      EvteNiaActivity.loadModelFiles(activity);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("face.verify.ui.FaceVerifyActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void backGoesBackInPageThenAsksToLeave() throws Exception {
      protocol("z1", "{\"enable\":true,\"url\":\"" + GUIDE + "\"}", "{}", "{}");
      start();
      until(() -> activity.webView != null);
      // While the WebView is on another page and can go back, back pages back and shows no dialog.
      activity.webView.loadUrl("https://guide.example.com/terms");
      shadowOf(activity.webView).setCanGoBack(true);
      activity.onBackPressed();
      assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
      assertFalse(boxShown());

      activity.webView.loadUrl(GUIDE);
      activity.onBackPressed();
      assertTrue(boxShown());
      // The negative answer keeps the screen open with no response; asking again and confirming
      // gives Z1008.
      answer(AlertDialog.BUTTON_NEGATIVE);
      assertFalse(activity.isFinishing());
      assertNull(response);

      activity.onBackPressed();
      answer(AlertDialog.BUTTON_POSITIVE);
      assertEquals("Z1008", response);
      assertTrue(event("userBack type=homeBack"));
   }

   @Test
   public void closeButtonAsksToLeave() throws Exception {
      protocol("z1", "{\"enable\":true,\"url\":\"" + GUIDE + "\"}", "{}", "{}");
      start();
      until(() -> activity.webView != null);
      // The close button logs uiBack where the back key logs homeBack, but both end with Z1008.
      click(R.id.dtf_close);
      assertEquals("Leave verification?", boxTitle());
      answer(AlertDialog.BUTTON_POSITIVE);
      assertEquals("Z1008", response);
      assertTrue(event("userBack type=uiBack"));
   }

   @Test
   public void chosenLanguageGivesTextsAndLan() throws Exception {
      protocol("z1", "{\"enable\":true,\"url\":\"" + GUIDE + "\"}", "{}", "{}");
      PrefsStore.putString("language", "zh-TW");
      // languageTexts overrides only dialogExitTitle; the message and button keep their resource
      // texts, and an empty key with resource -1 returns an empty string.
      PrefsStore.putString("languageTexts", "{\"dialogExitTitle\":\"custom title\"}");
      start();
      until(() -> activity.webView != null);
      assertTrue(activity.webView.getUrl().contains("&lan=TW&"));
      activity.onBackPressed();
      assertEquals("custom title", boxTitle());
      assertEquals("Leaving now ends the verification.", shadowOf(box()).getMessage().toString());
      assertEquals("OK", LanguageHelper.getDialogText(activity, "dialogExitConfirm", R.string.dtf_message_box_btn_ok_tip));
      assertEquals("", LanguageHelper.getDialogText(activity, "", -1));
   }

   @Test
   public void systemLanguageFollowsLocale() throws Exception {
      // With language set to "system" the lan parameter follows the device locale, here fr.
      RuntimeEnvironment.setQualifiers("fr-rFR");
      protocol("z1", "{\"enable\":true,\"url\":\"" + GUIDE + "\"}", "{}", "{}");
      PrefsStore.putString("language", "system");
      start();
      until(() -> activity.webView != null);
      assertTrue(activity.webView.getUrl().contains("&lan=fr&"));
   }
}
