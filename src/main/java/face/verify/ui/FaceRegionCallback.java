/*
 * Receives two fragment callbacks: the elder-audio switch, stored on the presenter, and
 * face-region changes, forwarded to the native face service as state 102. A region change runs in
 * two guarded stages. The first files the parsed faceRegion array under a liveness name chosen
 * from presenter.lastState. The second may merge an eleRegion object into the session's toyger
 * config and then sends and logs the collected regions. A throwable in either stage is logged as
 * updateFaceCaptureRegionError.
 */
package face.verify.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dtf.face.api.IDTFragment;
import com.dtf.face.log.RecordService;
import com.dtf.toyger.base.face.ToygerFaceService;
import config.FaceSession;

import java.util.HashMap;
import java.util.Map;

public final class FaceRegionCallback
        implements IDTFragment.IDTCallBack {

    public FaceRegionCallback(VerifyPresenter verifyPresenter) {
        presenter = verifyPresenter;
    }

    @Override
    public final void onElderAudioSwitch(boolean enabled) {
        presenter.elderAudioEnabled = enabled;
    }

    @Override
    public final void onFaceRegionChange(Map map) {
        // Both objects are declared before the first try, so the second stage can still add to
        // them and send them.
        JSONObject livenessRegions;
        JSONObject faceRegion;
        try {
            livenessRegions = new JSONObject();
            faceRegion = new JSONObject();
            if (map.containsKey("faceRegion")) {
                faceRegion.put("faceRegion", JSON.parseArray((String) map.get("faceRegion")));
                // the region is keyed by the current liveness type
                int state = presenter.lastState;
                // For example, lastState 2 files the array under LeftYawLiveness, while a state
                // with no name here, such as 4, files it under an empty key.
                livenessRegions.put(state == 0 ? "NoLiveness"
                        : state == 1 ? "zfaceBlinkLiveness"
                        : state == 2 ? "LeftYawLiveness"
                        : state == 3 ? "RightYawLiveness"
                        : state == 5 ? "LipMovementLiveness"
                        : state == 6 ? "PhotinusLiveness"
                        : state == 7 ? "NearFarLiveness"
                        : state == 8 ? "EquipmentLiveness" : "",
                        faceRegion);
            }
        } catch (Throwable throwable) {
            // A parse failure, or a null map, ends the call here, so nothing reaches the native
            // service.
            RecordService.getInstance().recordEvent(3, "updateFaceCaptureRegionError", new String[] {
                "errMsg", RecordService.getStackTraceString(throwable)
            });
            return;
        }
        try {
            if (map.containsKey("eleRegion")) {
                JSONObject eleRegion = JSON.parseObject((String) map.get("eleRegion"));
                // A null parse result returns before the regions are sent or logged.
                if (eleRegion == null) {
                    return;
                }
                presenter.extraInfo.put("faceArea", eleRegion);
                FaceSession session = FaceSession.INSTANCE;
                HashMap extraInfo = presenter.extraInfo;
                if (extraInfo != null) {
                    RecordService.getInstance().recordEvent(2, "toygerConfigUpdate", new String[] {
                        "msg", JSON.toJSONString(extraInfo)
                    });
                    // The whole extraInfo map is merged, not only faceArea, and configSynced is
                    // then set to false.
                    session.toygerConfig.putAll(extraInfo);
                    session.configSynced = false;
                }
                // The same faceRegion object is also filed under EquipmentLiveness. It is empty
                // when the map had no faceRegion.
                livenessRegions.put("EquipmentLiveness", faceRegion);
            }
            String regions = livenessRegions.toJSONString();
            ToygerFaceService faceService = FaceSession.INSTANCE.toygerService;
            if (faceService != null) {
                try {
                    faceService.updateNativeState(102, regions);
                } catch (Exception exception) {
                }
            }
            RecordService.getInstance().recordEvent(2, "updateFaceCaptureRegion", new String[] {
                "msg", livenessRegions.toJSONString()
            });
        } catch (Throwable throwable) {
            RecordService.getInstance().recordEvent(3, "updateFaceCaptureRegionError", new String[] {
                "errMsg", RecordService.getStackTraceString(throwable)
            });
        }
    }

    final VerifyPresenter presenter;
}
