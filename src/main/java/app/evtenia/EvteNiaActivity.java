/*
 * Runs the loading stage of a verification flow in an abstract activity. onCreate builds a white
 * full-screen FrameLayout and attaches a loading fragment to it, or reuses one already there; if
 * no IDTLoadingFragment results, it finishes with Z7001. The first onResume checks the CPU ABI,
 * the OS level and the front camera, then sends the init network request with an InitCallback.
 * initToygerUi either loads a guide page in a ToygerWebView placed in the fragment's authorization
 * container, or goes straight to the permission check. Errors and progress travel as Message codes
 * 903, 909 and 916 through one handler wrapped around LoadingHandlerCallback. The fields
 * loadingFragment, webView, resumed and focusPending carry the state shared by lifecycle
 * callbacks, dialogs and those messages.
 */
package app.evtenia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.NavigatePage;
import com.dtf.face.config.SolutionConfig;
import com.dtf.face.log.MemoryService;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;
import com.dtf.face.ui.toyger.EvteNiaFragment;
import com.dtf.face.ui.widget.ToygerWebView;
import com.dtf.face.verify.R;

import baseverify.CameraHelper;
import baseverify.InitParamsBuilder;
import callback.ModelDownloadCallback;
import helper.OcrDependencyCheck;
import helper.PrefsStore;
import helper.WebViewState;
import network.NetworkService;
import util.EnvCheckResult;
import util.LanguageHelper;
import util.LanguageKeys;
import util.ModelFileHelper;
import util.VerifySecurity;
import verify.VerifyContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class EvteNiaActivity extends BaseFaceActivity {
   /**
    * Set on the first onResume, so the environment check and the init request run only once per
    * activity instance.
    */
   public boolean resumed = false;
   /**
    * Built in the constructor without a Looper argument, so it binds to the looper of the
    * constructing thread. Messages 903, 909 and 916 and every LoadingRunnable post are handled
    * through this single handler.
    */
   public final Handler handler;
   /**
    * Assigned at the end of onCreate, and null when no IDTLoadingFragment could be attached. With
    * it null, showErrorDialog returns false and showExitDialog sends Z1008 directly.
    */
   public IDTLoadingFragment loadingFragment;
   public FrameLayout container;
   /**
    * Read and cleared in onWindowFocusChanged, so a focus gain acts on it at most once per
    * setting.
    */
   public boolean focusPending = false;
   /**
    * Created in initToygerUi on its first successful guide-page load and reused by later calls.
    * onBackPressed reads it, and onDestroy destroys it.
    */
   public ToygerWebView webView;

   public EvteNiaActivity() {
      this.handler = new Handler(new LoadingHandlerCallback(this));
   }

   // Verifies that the SDK classes needed by the current mode survived shrinking
   public static boolean checkClassesPresent(EvteNiaActivity activity) {
      // errorCode keeps only the code of the last failing check, while errorMsg collects every
      // failure message joined with "; ".
      String errorCode = "";
      String errorMsg = "";
      String toygerMessage = "";
      boolean hasError = false;

      if (VerifyContext.getInstance().isOcrMode() && !TextUtils.isEmpty(OcrDependencyCheck.getMissingClasses())) {
         errorMsg = errorMsg + OcrDependencyCheck.getMissingClasses();
         errorCode = "A4003";
      } else if (TextUtils.isEmpty(errorMsg) && VerifyContext.getInstance().wishConfig != null) {
         String wishMessage = "";
         try {
            // The builder is reused for each name and cleared with setLength(0) between lookups.
            // The first class that fails to load ends the block, so at most one missing wish or
            // voice class is reported.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("com.dtf");
            stringBuilder.append(".wish");
            stringBuilder.append(".api");
            stringBuilder.append(".WishResponse");
            Class.forName(stringBuilder.toString());
            stringBuilder.setLength(0);
            stringBuilder.append("com.dtf");
            stringBuilder.append(".wish");
            stringBuilder.append(".ui");
            stringBuilder.append(".WishFragment");
            Class.forName(stringBuilder.toString());
            stringBuilder.setLength(0);
            stringBuilder.append("com.dtf");
            stringBuilder.append(".voice");
            stringBuilder.append(".api");
            stringBuilder.append(".IVoiceCallBack");
            Class.forName(stringBuilder.toString());
         } catch (Throwable e) {
            wishMessage = e.getMessage();
         }

         if (!TextUtils.isEmpty(wishMessage)) {
            errorMsg = joinMessages(errorMsg, wishMessage);
            errorCode = "A4005";
         }
      }

      // eID mode checks three external library classes, and every other mode checks the Toyger
      // classes instead. A failure here overwrites an earlier A4003 or A4005 code but keeps its
      // message.
      if (VerifyContext.getInstance().isEidMode()) {
         StringBuilder ocrLibMessage = new StringBuilder();

         try {
            Class.forName("com.eidlink.idocr.sdk.EidLinkSE");
            Class.forName("org.jmrtd.cbeff.BiometricDataBlock");
            Class.forName("org.ejbca.cvc.PublicKeyEC");
         } catch (ClassNotFoundException e) {
            ocrLibMessage.append(e.getMessage());
         }

         if (!TextUtils.isEmpty(ocrLibMessage.toString())) {
            errorMsg = joinMessages(errorMsg, ocrLibMessage.toString());
            errorCode = "A4004";
         }
      } else {
         StringBuilder stringBuilder = new StringBuilder();
         try {
            stringBuilder.append("com.dtf.toyger.");
            stringBuilder.append("base.");
            stringBuilder.append("algorithm.");
            stringBuilder.append("IToygerDelegate");
            Class.forName(stringBuilder.toString());
            stringBuilder.setLength(0);
            stringBuilder.append("com.dtf.toyger.");
            stringBuilder.append("base.");
            stringBuilder.append("doc.");
            stringBuilder.append("ToygerDocAlgorithmConfig");
            Class.forName(stringBuilder.toString());
            stringBuilder.setLength(0);
            stringBuilder.append("com.dtf.toyger.");
            stringBuilder.append("base.");
            stringBuilder.append("ToygerLogger");
            Class.forName(stringBuilder.toString());
            stringBuilder.setLength(0);
            stringBuilder.append("com.dtf.toyger.");
            stringBuilder.append("base.");
            stringBuilder.append("ToygerLog");
            Class.forName(stringBuilder.toString());
            stringBuilder.setLength(0);
            stringBuilder.append("com.dtf.toyger.");
            stringBuilder.append("base.");
            stringBuilder.append("face.");
            stringBuilder.append("FaceBlobManager");
            Class.forName(stringBuilder.toString());
         } catch (ClassNotFoundException e) {
            toygerMessage = e.getMessage();
         }

         if (!TextUtils.isEmpty(toygerMessage)) {
            errorMsg = joinMessages(errorMsg, toygerMessage);
            errorCode = "A4001";
         }
      }

      // Any collected message logs a proguardCheck event, finishes with the last code and returns
      // true. For example, OCR classes missing plus IToygerDelegate missing in OCR mode gives
      // A4001, with both messages joined as "ocrMsg; toygerMsg".
      if (!TextUtils.isEmpty(errorMsg)) {
         RecordService.getInstance().recordEvent(2, "proguardCheck", new String[]{"classNotFoundException", errorMsg});
         activity.finishWithError(errorCode);
         hasError = true;
      }

      return hasError;
   }

   /**
    * Copies the screen orientation and comeFrom intent extras only when they are non-empty.
    * isEquipmentCheck is "true" when liveness_combinations contains EquipmentLiveness, so
    * "FaceLiveness,EquipmentLiveness" yields "true". With no algorithm config or no such key, no
    * entry is added.
    */
   public final HashMap buildExtraParams() {
      Intent intent = this.getIntent();
      HashMap params = new HashMap();
      if (intent != null) {
         String screenOrientation = intent.getStringExtra("ext_params_key_screen_orientation");
         if (!TextUtils.isEmpty(screenOrientation)) {
            params.put("ext_params_key_screen_orientation", screenOrientation);
         }

         String comeFrom = intent.getStringExtra("comeFrom");
         if (!TextUtils.isEmpty(comeFrom)) {
            params.put("comeFrom", comeFrom);
         }
      }

      AndroidClientConfig clientConfig = VerifyContext.getInstance().getAndroidClientConfig();
      if (clientConfig != null && clientConfig.getAlgorithm() != null) {
         String liveness = clientConfig.getAlgorithm().getString("liveness_combinations");
         if (liveness != null) {
            params.put("isEquipmentCheck", String.valueOf(liveness.contains("EquipmentLiveness")));
         }
      }
      return params;
   }

   // Runs the base class permission check without the granted-permission follow-up of this class
   public static boolean delegateSuperCheck(EvteNiaActivity activity) {
      return activity.superPermissionCheck();
   }

   /**
    * Logs the exit event and finishes the activity, then hands the code to
    * VerifyContext.sendResponse with a null second argument.
    */
   public final void finishWithError(String error) {
      RecordService.getInstance().recordEvent(2, "LoadingActivityFinish", new String[]{"status", "exit"});
      this.finish();
      VerifyContext.getInstance().sendResponse(error, null);
   }

   @Override
   public final boolean isNotOcrMode() {
      if (VerifyContext.getInstance().isEidMode()) {
         return false;
      } else {
         boolean isOcrMode = VerifyContext.getInstance().isOcrMode();
         boolean hasOcrSdk = false;
         if (isOcrMode) {
            try {
               Class.forName("com.dtf.face.ocr.verify.DTFOcrFacade");
               hasOcrSdk = true;
            } catch (Throwable e) {
            }
         }

         return !hasOcrSdk;
      }
   }

   @Override
   public final boolean onPermissionCheck() {
      boolean granted = super.onPermissionCheck();
      if (granted) {
         this.recordPermissionsGranted();
      }

      return granted;
   }

   @Override
   public final boolean isWishSdkAvailable() {
      return VerifyContext.getInstance().wishConfig != null;
   }

   @Override
   public final void onPermissionsDenied(ArrayList deniedPermissionList) {
      if (deniedPermissionList.size() > 0) {
         String errCode;
         if ("android.permission.RECORD_AUDIO".equals(deniedPermissionList.get(0))) {
            errCode = "Z1030";
         } else {
            errCode = "Z1019";
         }

         // showErrorDialog has a permission dialog for both codes, and PermissionDeniedCallback
         // receives the same code.
         this.showErrorDialog(errCode, new PermissionDeniedCallback(this, errCode));
      } else {
         this.handler.sendEmptyMessage(909);
      }

   }

   public final void initToygerUi() {
      // Off the main thread, it only posts a LoadingRunnable with argument 1 to the handler and
      // does nothing more. This is because everything below creates and attaches views.
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.handler.post(new LoadingRunnable(this, 1));
      } else {
         AndroidClientConfig clientConfig = VerifyContext.getInstance().getAndroidClientConfig();
         // suitableType defaults to "0". isShowGuidePage records whether a page was actually
         // loaded; if it stays false, the method falls through to the permission check at the end.
         String suitableType = "0";
         boolean isShowGuidePage = false;
         if (clientConfig != null) {
            if (clientConfig.suitable != null) {
               if (clientConfig.suitable.containsKey("suitableType")) {
                  // enabled_accessibility_services is a colon-separated list. Any entry containing
                  // TalkBackService or ScreenReaderService counts as a screen reader being on.
                  TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                  String settingValue = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), "enabled_accessibility_services");
                  boolean screenReaderOn = false;
                  if (settingValue != null) {
                     splitter.setString(settingValue);

                     while(splitter.hasNext()) {
                        String accessibilityService = splitter.next();
                        if (accessibilityService.contains("TalkBackService") || accessibilityService.contains("ScreenReaderService")) {
                           screenReaderOn = true;
                           break;
                        }
                     }
                  }

                  // With a screen reader running the default type is kept
                  if (!screenReaderOn) {
                     suitableType = (String)clientConfig.suitable.get("suitableType");
                  }
               }

               // The type is stored even when the suitable map lacks a suitableType key, in which
               // case it remains "0".
               VerifyContext.getInstance().setSuitableType(suitableType);
               if (!TextUtils.equals(suitableType, "0")) {
                  // For non-zero types, the map is converted to JSON text with voiceUrl renamed to
                  // dtf and voiceSig to sigdtf, then parsed back. The rename is a plain text
                  // replacement, so it applies to matching values as well as keys.
                  clientConfig.suitable = JSON.parseObject(JSON.toJSON(clientConfig.suitable).toString().replace("voiceUrl", "dtf").replace("voiceSig", "sigdtf"), HashMap.class);
               }
            }

            // navPage comes from solutionConfig.navi first and falls back to
            // androidClientConfig.getNavi(). onBackPressed repeats the same lookup to find the
            // page URL.
            NavigatePage navPage = null;

            // 现场采集引导页
            if (VerifyContext.getInstance().protocol != null && VerifyContext.getInstance().protocol.protocolContent != null) {
               SolutionConfig solutionConfig = VerifyContext.getInstance().protocol.protocolContent.solutionConfig;
               if (solutionConfig != null) {
                  navPage = solutionConfig.navi;
               }
               if (navPage == null && VerifyContext.getInstance().protocol.protocolContent.androidClientConfig != null) {
                  navPage = VerifyContext.getInstance().protocol.protocolContent.androidClientConfig.getNavi();
               }
            }

            if (navPage != null) {
               // A page is shown when it is enabled or rare-character input is needed, and only
               // when its URL is non-empty.
               if (navPage.isEnable() || navPage.isNeedRareCharUi()) {
                  String url = navPage.getUrl();
                  if (!TextUtils.isEmpty(url)) {
                     boolean envSuccessPriority = true;
                     // The web view is built only once. On later calls the existing view is reused
                     // and this construction step is skipped.
                     if (this.loadingFragment != null && this.webView == null) {
                        ViewGroup container = this.loadingFragment.getAuthorizationViewContainer();

                        try {
                           this.webView = new ToygerWebView(this, null);
                           if (container != null) {
                              container.addView(this.webView);
                              // In rare-character mode, timers are resumed right after attaching,
                              // matching what onResume does on each resume.
                              if (WebViewState.rareCharMode && this.webView != null) {
                                 this.webView.resumeTimers();
                              }
                           }
                        } catch (Exception e) {
                           AndroidClientConfig priorityConfig = VerifyContext.getInstance().getAndroidClientConfig();
                           if (priorityConfig != null && priorityConfig.clientExtParams != null) {
                              String value = priorityConfig.clientExtParams.getString("ENABLE_ENV_PRIORITY");
                              if (!TextUtils.isEmpty(value)) {
                                 envSuccessPriority = !"0".equals(value);
                              }
                           }

                           String clientExtParamStr;
                           // The raw extension parameter string is logged whole, with an empty
                           // string when the config or the string is null.
                           if (priorityConfig == null) {
                              clientExtParamStr = "";
                           } else {
                              clientExtParamStr = priorityConfig.clientExtParamStr;
                              if (clientExtParamStr == null) {
                                 clientExtParamStr = "";
                              }
                           }

                           RecordService.getInstance().recordEvent(4, "initAuthWebviewError", new String[]{"errMsg", RecordService.getStackTraceString(e), "ENABLE_ENV_PRIORITY", clientExtParamStr});
                           if (!envSuccessPriority) {
                              this.finishWithError("Z1039");
                              return;
                           }

                           this.recordAuthClick();
                           if (this.loadingFragment != null) {
                              this.loadingFragment.hideLoadingView();
                           }

                           this.onPermissionCheck();
                           return;
                        }
                     }

                     this.loadingFragment.showAuthorizationView();
                     this.loadingFragment.hideLoadingView();
                     // If both the authorization container and the web view exist, the container
                     // is emptied, the web view is put back in and the authorization view is
                     // shown. Otherwise the loading view is brought back in front.
                     if (this.loadingFragment != null) {
                        ViewGroup authorizationViewContainer = this.loadingFragment.getAuthorizationViewContainer();
                        if (authorizationViewContainer != null && this.webView != null) {
                           authorizationViewContainer.removeAllViews();
                           authorizationViewContainer.addView(this.webView);
                           this.loadingFragment.showAuthorizationView();
                           this.loadingFragment.hideLoadingView();
                        } else {
                           this.loadingFragment.hideAuthorizationView();
                           this.loadingFragment.showLoadingView();
                        }
                     }

                     if (this.webView != null) {
                        boolean needRareCharUi = false;
                        boolean webViewEnable = false;
                        // WebViewState.rareCharMode is static and is only ever set to true here.
                        // It also controls the timer resumes in onResume and after attaching.
                        if (navPage.isNeedRareCharUi()) {
                           WebViewState.rareCharMode = true;
                           needRareCharUi = true;
                        }

                        if (navPage.isEnable()) {
                           webViewEnable = true;
                        }

                        this.webView.setHandler(this.handler);
                        // Query parameters are appended in this order: deviceType, suitableType,
                        // lan, version, rareCharacter, hideAgreement. hideAgreement is YES when
                        // the page is not enabled and is shown only for rare characters.
                        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
                        urlBuilder.appendQueryParameter("deviceType", "android").appendQueryParameter("suitableType", suitableType);
                        List langList = LanguageHelper.getLanguageList(this);
                        // Custom resources are loaded lazily, only when the language list has
                        // exactly three entries and none are loaded yet.
                        if (langList != null && langList.size() == 3 && LanguageHelper.customResources == null) {
                           LanguageHelper.initCustomResources(this);
                        }

                        String currentLan = LanguageHelper.currentLanguage;
                        String lan;
                        // With the system key, lan is the context locale's language, or "en" when
                        // there is no context. It becomes TW when the language tag contains TW or
                        // the display country equals the fixed name. For other keys, a two-part
                        // tag keeps its region only for TW or HK: "zh-HK" gives "HK", "zh-CN"
                        // gives "zh", and a one-part key such as "en" is sent unchanged.
                        if (LanguageKeys.getSystemKey().equals(currentLan)) {
                           Context context = VerifyContext.getInstance().getContext();
                           if (context == null) {
                              lan = "en";
                           } else {
                              Locale locale = context.getResources().getConfiguration().locale;
                              lan = locale.getLanguage();
                              if (locale.toLanguageTag().toUpperCase().contains("TW") || locale.getDisplayCountry().equalsIgnoreCase("中國")) {
                                 lan = "TW";
                              }
                           }
                        } else {
                           String[] strArray = currentLan.split("-");
                           lan = strArray.length == 2 ? ("TW".equals(strArray[1]) ? strArray[1].toUpperCase() : "HK".equals(strArray[1]) ? strArray[1].toUpperCase() : strArray[0]) : currentLan;
                        }

                        urlBuilder.appendQueryParameter("lan", lan);
                        urlBuilder.appendQueryParameter("version", "2.3.39").appendQueryParameter("rareCharacter", needRareCharUi ? "YES" : "NO").appendQueryParameter("hideAgreement", !webViewEnable ? "YES" : "NO");

                        // The full URL, query included, is what gets loaded and what the
                        // initToygerUI event logs.
                        url = urlBuilder.toString();
                        this.webView.loadUrl(url);
                        this.webView.setVisibility(View.VISIBLE);
                        RecordService.getInstance().recordEvent(2, "initToygerUI", new String[]{"startGuid", String.valueOf(webViewEnable), "url", url});
                        isShowGuidePage = true;
                     }
                  }
               }
            }
         }

         // With no guide page, the permission check runs at once, and a suitable type of "2" is
         // reset to "0" afterwards. The earlier key rename in the suitable map is not undone.
         if (!isShowGuidePage) {
            RecordService.getInstance().recordEvent(2, "initToygerUI", new String[]{"startGuid", "false"});
            this.onPermissionCheck();
            if (TextUtils.equals("2", suitableType)) {
               VerifyContext.getInstance().setSuitableType("0");
            }
         }
      }
   }

   /**
    * Sends the code as message 903 with the code in obj, so the error is handled on the handler's
    * thread whichever thread calls this.
    */
   public final void sendErrorMessage(String errCode) {
      Message message = Message.obtain();
      message.what = 903;
      message.obj = errCode;
      this.handler.sendMessage(message);
   }

   /**
    * Completion is signalled as message 916 with arg1 0. eID mode sends it immediately, while
    * other modes hand it to ModelDownloadCallback along with the download.
    */
   public static void loadModelFiles(EvteNiaActivity activity) {
      Message message = Message.obtain();
      message.arg1 = 0;
      message.what = 916;
      if (VerifyContext.getInstance().isEidMode()) {
         activity.handler.sendMessage(message);
      } else {
         AndroidClientConfig clientConfig = VerifyContext.getInstance().getAndroidClientConfig();
         if (clientConfig != null && clientConfig.clientExtParams != null) {
            // A FORCE_MODEL_DOWNLOAD value that differs from the one stored in PrefsStore is saved
            // and clears the cached model files before the download call. A value equal to the
            // stored one leaves the files alone, and no stored value at all counts as a change.
            String forceModelDownload = clientConfig.clientExtParams.getString("FORCE_MODEL_DOWNLOAD");
            if (forceModelDownload != null) {
               String cacheFlag = PrefsStore.getString("FORCE_MODEL_DOWNLOAD", null);
               if (!forceModelDownload.equals(cacheFlag)) {
                  PrefsStore.putString("FORCE_MODEL_DOWNLOAD", forceModelDownload);
                  ModelFileHelper.clearModelFiles(activity);
               }
            }
         }

         // MODEL_FILES and QUALITY_MODEL_FILES are expected as JSON arrays. An empty, absent or
         // unparsable value leaves its list null, and that null is passed on to
         // downloadModelFiles.
         List modelFileList = null;
         AndroidClientConfig extFaceConfig = VerifyContext.getInstance().getAndroidClientConfig();
         if (extFaceConfig != null && extFaceConfig.clientExtParams != null) {
            String modelPaths = extFaceConfig.clientExtParams.getString("MODEL_FILES");
            if (!TextUtils.isEmpty(modelPaths)) {
               try {
                  modelFileList = JSON.parseObject(modelPaths, ArrayList.class);
               } catch (Throwable e) {
               }
            }
         }

         List qualityModelFileList = null;
         AndroidClientConfig downloadQualityConfig = VerifyContext.getInstance().getAndroidClientConfig();
         if (downloadQualityConfig != null && downloadQualityConfig.clientExtParams != null) {
            String imageQualityModelPaths = downloadQualityConfig.clientExtParams.getString("QUALITY_MODEL_FILES");
            if (!TextUtils.isEmpty(imageQualityModelPaths)) {
               try {
                  qualityModelFileList = JSON.parseObject(imageQualityModelPaths, ArrayList.class);
               } catch (Throwable e) {
               }
            }
         }

         ModelFileHelper.downloadModelFiles(activity, modelFileList, qualityModelFileList, false, new ModelDownloadCallback(activity, message));
      }
   }

   @Override
   public final void onBackPressed() {
      if (this.webView != null) {
         String url = this.webView.getUrl();
         NavigatePage navPage = null;
         if (VerifyContext.getInstance().protocol != null && VerifyContext.getInstance().protocol.protocolContent != null) {
            SolutionConfig solutionConfig = VerifyContext.getInstance().protocol.protocolContent.solutionConfig;
            if (solutionConfig != null) {
               navPage = solutionConfig.navi;
            }

            if (navPage == null && VerifyContext.getInstance().protocol.protocolContent.androidClientConfig != null) {
               navPage = VerifyContext.getInstance().protocol.protocolContent.androidClientConfig.getNavi();
            }
         }

         if (url != null && navPage != null && !url.startsWith(navPage.getUrl())) {
            this.webView.goBack();
            return;
         }
      }

      this.showExitDialog(2);
   }

   public final void recordPermissionsGranted() {
      // Logs the granted state with the SDK level, then sends 909, the same message an empty
      // denied list produces.
      RecordService.getInstance().recordEvent(2, "androidPermssion", new String[]{"status", "permissions already granted, enter sdk", "android_sdk", String.valueOf(Build.VERSION.SDK_INT)});
      this.handler.sendEmptyMessage(909);
   }

   /**
    * exitSource 0 maps to guidPageClose with Z1009, 2 to homeBack with Z1008, and any other value
    * to uiBack with Z1008. The chosen code goes to MemoryService.trigger, while the message box
    * itself is tagged Z1008 in every case.
    */
   public final void showExitDialog(int exitSource) {
      boolean initializeByWish = VerifyContext.getInstance().wishConfig != null;
      String exitStep = "homeBack";
      String errorCode = "Z1008";
      // With no loading fragment no dialog can appear, so the exit is sent immediately as Z1008
      // through message 903.
      if (this.loadingFragment == null) {
         RecordService.getInstance().recordEvent(2, "userBack", new String[]{"type", "homeBack", "msg", "mLoadingFragment is null"});
         this.sendErrorMessage("Z1008");
      } else {
         String exitTitle;
         String exitMsg;
         // Wish mode and normal mode take their texts from different LanguageHelper lookups. The
         // wish cancel button reuses the wishExitAsk key of the title.
         if (initializeByWish) {
            exitTitle = LanguageHelper.getWishText(R.string.dtf_wish_title_exit, this, "wishExitAsk");
            exitMsg = LanguageHelper.getWishText(R.string.dtf_wish_message_exit, this, "wishExitMsgAsk");
         } else {
            exitTitle = LanguageHelper.getDialogText(this, "dialogExitTitle", R.string.dtf_message_box_title_exit_tip);
            exitMsg = LanguageHelper.getDialogText(this, "dialogExitMsg", R.string.dtf_message_box_message_exit_tip);
         }

         String exitBtn;
         String cancelBtn;
         if (initializeByWish) {
            exitBtn = LanguageHelper.getWishText(R.string.dtf_wish_btn_exit, this, "msgBoxExit");
            cancelBtn = LanguageHelper.getWishText(R.string.dtf_wish_btn_continue, this, "wishExitAsk");
         } else {
            exitBtn = LanguageHelper.getDialogText(this, "dialogExitConfirm", R.string.dtf_message_box_btn_ok_tip);
            cancelBtn = LanguageHelper.getDialogText(this, "dialogExitCancel", R.string.dtf_message_box_btn_cancel_tip);
         }

         if (exitSource == 0) {
            exitStep = "guidPageClose";
            errorCode = "Z1009";
         } else if (exitSource != 2) {
            exitStep = "uiBack";
         }

         MemoryService.getInstance().trigger(errorCode);
         this.loadingFragment.showMessageBox(exitTitle, exitMsg, exitBtn, cancelBtn, "Z1008", new ExitDialogCallback(this, exitStep, errorCode));
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The language is reset to the default key on each creation, before initToygerUi or any
      // dialog reads it.
      LanguageHelper.currentLanguage = LanguageKeys.getDefaultKey();
      RecordService.getInstance().recordEvent(2, "lifeCycle", new String[]{"EvteNiaActivity", "onCreate"});
      IDTLoadingFragment loadingFragment = null;
      SgomInfoManager.updateSgomInfo(-940345500, null);
      this.container = new FrameLayout(this);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      this.container.setLayoutParams(layoutParams);
      // The container takes the android.R.id.primary id. That id also forms the fragment tag
      // "<simple class name>:<id>", which is used to find a fragment left from an earlier
      // instance.
      this.container.setId(android.R.id.primary);
      this.container.setBackgroundColor(Color.WHITE);
      this.setContentView(this.container);
      if (this.container != null) {
         Class loadingFragmentClass = VerifyContext.getInstance().loadingFragmentClass;
         int containerViewId = this.container.getId();
         // VerifyContext may supply a custom loading fragment class, and EvteNiaFragment is used
         // when it does not.
         if (loadingFragmentClass == null) {
            loadingFragmentClass = EvteNiaFragment.class;
         }

         Fragment fragment = null;
         try {
            String fragmentTag = this.getClass().getSimpleName() + ":" + containerViewId;
            FragmentManager fm = this.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment = fm.findFragmentByTag(fragmentTag);
            // A fragment found under the tag is reattached with its arguments refreshed from the
            // current intent. Missing arguments are set, and existing ones are merged with putAll,
            // so intent values replace any keys they share.
            if (fragment != null) {
               if (fragment.getArguments() == null) {
                  try {
                     fragment.setArguments(BaseFaceActivity.getFragmentArguments(this.getIntent()));
                  } catch (Exception e) {
                     RecordService.getInstance().recordException(e);
                  }
               } else {
                  fragment.getArguments().putAll(BaseFaceActivity.getFragmentArguments(this.getIntent()));
               }

               ft.attach(fragment);
            } else {
               // newInstance needs an accessible no-argument constructor. Any failure in this
               // block is only recorded, and the instanceof check below decides the outcome.
               fragment = (Fragment)loadingFragmentClass.newInstance();
               fragment.setArguments(BaseFaceActivity.getFragmentArguments(this.getIntent()));
               ft.replace(containerViewId, fragment, fragmentTag);
            }

            // Allows the commit even after the activity state was saved; the change can then be
            // lost on restore.
            ft.commitAllowingStateLoss();
         } catch (Exception e) {
            RecordService.getInstance().recordException(e);
         }

         // A null fragment or one that is not an IDTLoadingFragment leaves loadingFragment null,
         // and the activity then finishes with Z7001.
         if (fragment instanceof IDTLoadingFragment) {
            loadingFragment = (IDTLoadingFragment)fragment;
         } else {
            RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", new String[]{"msg", "Invalid Clz"});
         }
      } else {
         RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", new String[]{"msg", "Container Null"});
      }

      this.loadingFragment = loadingFragment;
      if (loadingFragment != null) {
         loadingFragment.onUILoadSuccess();
      } else {
         this.finishWithError("Z7001");
      }
   }

   @Override
   public final void onDestroy() {
      // History is cleared and the web view destroyed before the base onDestroy runs.
      if (this.webView != null) {
         this.webView.clearHistory();
         this.webView.destroy();
      }

      RecordService.getInstance().recordEvent(2, "lifeCycle", new String[]{"EvteNiaActivity", "onDestroy"});
      super.onDestroy();
   }

   @Override
   public final void onResume() {
      super.onResume();
      // Timers are resumed on every resume in rare-character mode. Everything below runs only on
      // the first resume and only with a loading fragment, so without one the flow stops after
      // resumed is set.
      if (WebViewState.rareCharMode && this.webView != null) {
         this.webView.resumeTimers();
      }

      if (!this.resumed) {
         this.resumed = true;
         VerifySecurity.init(1);
         if (this.loadingFragment != null) {
            this.loadingFragment.setCloseCallBack(new LoadingCloseCallback(this));
            this.loadingFragment.showLoadingView();
            EnvCheckResult error = EnvCheckResult.ENV_SUCCESS;
            // The checks stop at the first failure: the CPU ABI must appear in the fixed list,
            // then the API level must be at least JELLY_BEAN_MR2 (18), then a front camera must
            // exist. For example, an x86 device reports Z1003 even if it also has no front camera.
            if (!"arm64-v8a,armeabi-v7a,".contains(Build.CPU_ABI)) {
               error = EnvCheckResult.ENV_ERROR_UNSUPPORTED_CPU;
            } else if (Build.VERSION.SDK != null && Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.JELLY_BEAN_MR2) {
               error = EnvCheckResult.ENV_ERROR_LOW_OS;
            } else if (CameraHelper.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) == -1) {
               error = EnvCheckResult.ENV_ERROR_NO_FRONT_CAMERA;
            }

            // LOW_OS maps to Z1004, NO_FRONT_CAMERA to Z1018 and UNSUPPORTED_CPU to Z1003, with
            // Z1000 for any other result. Each is delivered as message 903.
            if (EnvCheckResult.ENV_SUCCESS != error) {
               if (EnvCheckResult.ENV_ERROR_LOW_OS == error) {
                  this.sendErrorMessage("Z1004");
               } else if (EnvCheckResult.ENV_ERROR_NO_FRONT_CAMERA == error) {
                  this.sendErrorMessage("Z1018");
               } else if (EnvCheckResult.ENV_ERROR_UNSUPPORTED_CPU == error) {
                  this.sendErrorMessage("Z1003");
               } else {
                  this.sendErrorMessage("Z1000");
               }

               RecordService.getInstance().recordEvent(2, "enviromentCheck", new String[]{"result", "false"});
            } else {
               RecordService.getInstance().recordEvent(2, "enviromentCheck", new String[]{"result", "success"});
               String zimId = VerifyContext.getInstance().zimId;
               // Without a zimId, the activity finishes here without sending any response code.
               if (zimId == null) {
                  this.finish();
                  return;
               }

               Intent intent = this.getIntent();
               String meta = "";
               // toyger_meta_info is optional; when absent, an empty meta string is logged and
               // passed to the request builder.
               if (intent != null && intent.hasExtra("toyger_meta_info")) {
                  meta = intent.getStringExtra("toyger_meta_info");
               }

               if (this.loadingFragment != null) {
                  this.loadingFragment.showLoadingView();
               }

               RecordService.getInstance().recordEvent(2, "startNetInit", new String[]{"zimId", zimId, "meta", meta});
               APICallback callback = new InitCallback(this, zimId);
               // The request later reads the callback back from params under the "callback" key,
               // so InitParamsBuilder must store it there. A non-empty device token is added
               // before sending.
               Map<String, Object> params = InitParamsBuilder.build(zimId, meta, callback);
               String deviceToken = VerifyContext.getInstance().getDeviceToken();
               if (!TextUtils.isEmpty(deviceToken)) {
                  params.put("deviceToken", deviceToken);
               }

               // Records are flushed and currentStage is set to init before the request goes out,
               // so both are in place when InitCallback runs.
               RecordService.getInstance().flush(false);
               VerifyContext.getInstance().currentStage = "init";
               NetworkService.getInstance().sendInitRequest(params, (APICallback)params.get("callback"));
            }
         }
      }

   }

   @Override
   public final void onStart() {
      super.onStart();
      RecordService.getInstance().recordEvent(2, "lifeCircle", new String[]{"EvteNiaActivity", "onStart"});
   }

   @Override
   public final void onWindowFocusChanged(boolean hasFocus) {
      // After focusPending is set, the next focus gain posts a LoadingRunnable with argument 0 to
      // the handler instead of running it inline, then clears the flag.
      super.onWindowFocusChanged(hasFocus);
      if (this.focusPending && hasFocus) {
         this.handler.post(new LoadingRunnable(this, 0));
         this.focusPending = false;
      }

   }

   /**
    * Returns true only when a dialog was shown. Network codes are Z1025, Z1011, Z1012, Z1028 and
    * Z1040. Support codes are Z1002, Z1021, Z1018, Z1004 and Z1003, with wish texts for Z1004 in
    * wish mode. Z1029 covers version, Z1019 and Z1030 cover permission, and Z1034 covers memory.
    * Any other code, such as Z1000 from the environment check, returns false, as does a missing
    * loading fragment.
    */
   public final boolean showErrorDialog(String errorCode, IDTLoadingFragment.IMessageBoxCB cb) {
      if (this.loadingFragment == null) {
         return false;
      } else {
         if ("Z1025".equals(errorCode) || "Z1011".equals(errorCode) || "Z1012".equals(errorCode) || "Z1028".equals(errorCode) || "Z1040".equals(errorCode)) {
            this.loadingFragment.showMessageBox(LanguageHelper.getDialogText(this, "dialogNetworkFailedTitle", R.string.dtf_message_box_title_network), LanguageHelper.getDialogText(this, "dialogNetworkFailedMsg", R.string.dtf_message_box_message_network), LanguageHelper.getDialogText(this, "dialogNetworkFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errorCode, cb);
            return true;
         }

         if ("Z1002".equals(errorCode) || "Z1021".equals(errorCode) || "Z1018".equals(errorCode) || "Z1004".equals(errorCode) || "Z1003".equals(errorCode)) {
            if (VerifyContext.getInstance().wishConfig != null && "Z1004".equals(errorCode)) {
               this.loadingFragment.showMessageBox(LanguageHelper.getWishText(R.string.dtf_wish_title_sys_failed, this, "wishSysFailedTitle"), LanguageHelper.getWishText(R.string.dtf_wish_message_sys_failed, this, "wishSysFailedMsg"), LanguageHelper.getWishText(R.string.dtf_message_box_btn_ok_tip, this, "oKTip"), null, errorCode, cb);
            } else {
               this.loadingFragment.showMessageBox(LanguageHelper.getDialogText(this, "dialogSupportFailedTitle", R.string.dtf_message_box_title_support_failed), LanguageHelper.getDialogText(this, "dialogSupportFailedMsg", R.string.dtf_message_box_message_support_failed), LanguageHelper.getDialogText(this, "dialogSupportFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errorCode, cb);
            }

            return true;
         }

         if ("Z1029".equals(errorCode)) {
            this.loadingFragment.showMessageBox(LanguageHelper.getWishText(R.string.dtf_wish_title_sys_failed, this, "wishSysNotSupport"), LanguageHelper.getWishText(R.string.dtf_wish_message_version, this, "wishSysVersionNotSupport"), LanguageHelper.getWishText(R.string.dtf_message_box_btn_ok_tip, this, "oKTip"), null, errorCode, cb);
            return true;
         }

         // Only the two permission dialogs pass a cancel button. Every other dialog here passes
         // null and so has a single button.
         if ("Z1019".equals(errorCode) || "Z1030".equals(errorCode)) {
            if (this.isWishSdkAvailable()) {
               this.loadingFragment.showMessageBox(LanguageHelper.getWishText(R.string.dtf_message_box_title_permission, this, "wishFailedTitle"), LanguageHelper.getWishText(R.string.dtf_wish_message_permission, this, "wishPermFailedMsg"), LanguageHelper.getWishText(R.string.dtf_message_box_btn_permission_ok, this, "oKTip"), LanguageHelper.getWishText(R.string.dtf_message_box_btn_permission_cancel, this, ""), errorCode, cb);
               return true;
            } else {
               this.loadingFragment.showMessageBox(LanguageHelper.getDialogText(this, "dialogPermissionFailedTitle", R.string.dtf_message_box_title_permission), LanguageHelper.getDialogText(this, "dialogPermissionFailedMsg", R.string.dtf_message_box_message_permission), LanguageHelper.getDialogText(this, "dialogPermissionFailedConfirm", R.string.dtf_message_box_btn_permission_ok), LanguageHelper.getWishText(R.string.dtf_message_box_btn_permission_cancel, this, ""), errorCode, cb);
               return true;
            }
         }

         if ("Z1034".equals(errorCode)) {
            this.loadingFragment.showMessageBox(LanguageHelper.getWishText(R.string.dtf_wish_title_failed, this, "wishFailedTitle"), LanguageHelper.getWishText(R.string.dtf_wish_message_memory, this, "wishMemFailedMsg"), LanguageHelper.getWishText(R.string.dtf_message_box_btn_exit, this, "msgBoxExit"), null, errorCode, cb);
            return true;
         }

         return false;
      }
   }

   /**
    * Hides the web view only while permissions are still pending. The guidPage event gains
    * suitable=true only when the stored suitable type is "1".
    */
   public final void recordAuthClick() {
      if (this.webView != null && this.getPendingPermissions().size() > 0) {
         this.webView.setVisibility(View.GONE);
      }

      if (TextUtils.equals(VerifyContext.getInstance().getSuitableType(), "1")) {
         RecordService.getInstance().recordEvent(2, "guidPage", new String[]{"action", "click auth", "suitable", "true"});
      } else {
         RecordService.getInstance().recordEvent(2, "guidPage", new String[]{"action", "click auth"});
      }

   }

   /**
    * Gives the static delegateSuperCheck access to the base check, skipping the follow-up in the
    * onPermissionCheck override.
    */
   private boolean superPermissionCheck() {
      return super.onPermissionCheck();
   }

   /**
    * Joins two messages with "; ", leaving out an empty first one.
    */
   private static String joinMessages(String first, String second) {
      // For example, ("", "B") gives "B" and ("A", "B") gives "A; B". A null first message also
      // counts as empty.
      return TextUtils.isEmpty(first) ? second : first + "; " + second;
   }
}
