package config;

import com.dtf.toyger.base.face.ToygerFaceService;

import java.util.HashMap;
import java.util.Map;

/**
 * The face algorithm of the running scan and the configuration it is to use.
 */
public final class FaceSession {
    public static final FaceSession INSTANCE = new FaceSession();

    public ToygerFaceService toygerService;
    /**
     * Set when the protocol's liveness_combinations names PhotinusLiveness.
     */
    public boolean photinusEnabled;
    public final Map toygerConfig = new HashMap();
    /**
     * False while toygerConfig holds changes the algorithm has not been given yet.
     */
    public boolean configSynced;
}
