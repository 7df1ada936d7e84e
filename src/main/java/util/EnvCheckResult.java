/*
 * Outcomes of an environment check, either success or one failure reason.
 */
package util;

public enum EnvCheckResult {
   ENV_SUCCESS,
   ENV_ERROR_UNSUPPORTED_CPU,
   ENV_ERROR_LOW_OS,
   ENV_ERROR_NO_FRONT_CAMERA
}
