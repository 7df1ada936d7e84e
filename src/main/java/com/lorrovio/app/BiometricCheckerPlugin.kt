/*
 * Connects a Flutter Dart side, over one MethodChannel, to the device's biometric and keystore
 * features, and signs data with an EC key that AndroidKeyStore lets the Signature use only after a
 * BiometricPrompt succeeds. Calls enter at onMethodCall, which reads arguments with defaults and
 * either replies at once with a map or, for authenticate and signWithBiometric, posts work to the
 * main thread and replies later from a prompt callback. Signing keys are stored under
 * SIGN_KEY_ALIAS_PREFIX plus the caller's alias, so generateSigningKeyPair must run before
 * signWithBiometric, verifySignature, getPublicKey or getKeyInfo find a key. buildSignData is
 * shared by the signing and verifying paths so both hash the same "|"-joined string. Capability
 * probes read declared package features, BiometricManager result codes and the KeyInfo of a
 * throwaway AES key.
 */
package com.lorrovio.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.KeyGenerator
import javax.crypto.SecretKeyFactory

/**
 * 生物识别插件
 *
 * 功能特性：
 * - 支持强生物识别检测（指纹、面容、虹膜）
 * - 支持启用/支持状态区分
 * - 支持 BiometricPrompt 认证
 * - 支持密钥对生成和 AndroidKeyStore 存储
 * - 支持 PrivateKey 签名（生物识别验证后）
 * - 支持签名验证
 * - 支持 TEE/StrongBox 安全硬件检测
 */
class BiometricCheckerPlugin private constructor(
    private val context: Context,
    private val activity: FragmentActivity
) : MethodChannel.MethodCallHandler {

    /** 主线程 Handler，用于在主线程执行 UI 操作 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * TEST_KEY_ALIAS is created and deleted on every detectSecurityLevel call. The prefix keeps
     * signing aliases apart from it. Dart callers pass only the unprefixed alias, and every
     * response echoes that unprefixed form.
     */
    companion object {
        /** MethodChannel 名称 */
        private const val CHANNEL_NAME = "com.lorrovio.app/biometric_checker"

        /** 测试用密钥别名（用于检测安全级别） */
        private const val TEST_KEY_ALIAS = "_biometric_checker_test_key_"

        /** 签名密钥别名前缀 */
        private const val SIGN_KEY_ALIAS_PREFIX = "_biometric_sign_key_"

        /**
         * 注册插件到 FlutterEngine
         */
        fun registerWith(flutterEngine: FlutterEngine, activity: FragmentActivity) {
            // The channel name must match the string the Dart side uses exactly, or calls never
            // reach this handler.
            val channel = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                CHANNEL_NAME
            )
            // The same activity serves as both the Context and the FragmentActivity that
            // BiometricPrompt needs, so this handler holds that activity for as long as it stays
            // registered.
            channel.setMethodCallHandler(BiometricCheckerPlugin(activity, activity))
        }
    }

    /**
     * Synchronous branches reply at once through result.success. authenticate and
     * signWithBiometric pass result on and reply later, from a prompt callback or a catch block.
     * Failures are reported as maps with success false or an error resultCode rather than through
     * result.error. Only unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getSupportedStrongBiometrics" -> {
                result.success(getSupportedStrongBiometrics())
            }
            "getEnrolledStrongBiometrics" -> {
                result.success(getEnrolledStrongBiometrics())
            }
            "getFullBiometricInfo" -> {
                result.success(getFullBiometricInfo())
            }
            "getSecureHardwareInfo" -> {
                result.success(getSecureHardwareInfo())
            }
            "authenticate" -> {
                // Missing arguments fall back to these defaults. An empty subtitle or description
                // is later turned into null, so the dialog leaves that line out.
                val title = call.argument<String>("title") ?: "身份验证"
                val subtitle = call.argument<String>("subtitle") ?: ""
                val description = call.argument<String>("description") ?: "请验证身份以继续"
                val negativeText = call.argument<String>("negativeButtonText") ?: "取消"
                // When true, only BIOMETRIC_STRONG is allowed and a negative button is shown. When
                // false, the device PIN, pattern or password is also accepted.
                val biometricOnly = call.argument<Boolean>("biometricOnly") ?: true
                authenticate(title, subtitle, description, negativeText, biometricOnly, result)
            }
            // ===== 签名相关方法 =====
            "generateSigningKeyPair" -> {
                // With no alias argument the key is stored as "_biometric_sign_key_default". Every
                // key method applies the same prefix.
                val keyAlias = call.argument<String>("keyAlias") ?: "default"
                // When false, the key is generated without a user-authentication requirement.
                val requireBiometric = call.argument<Boolean>("requireBiometric") ?: true
                // This is only a request. It takes effect only on API 28+ and only when the
                // StrongBox feature is present; otherwise the key is created without it and no
                // error is raised.
                val useStrongBox = call.argument<Boolean>("useStrongBox") ?: false
                result.success(generateSigningKeyPair(keyAlias, requireBiometric, useStrongBox))
            }
            "signWithBiometric" -> {
                val keyAlias = call.argument<String>("keyAlias") ?: "default"
                // Data stays null when the argument is absent and is then left out of the signed
                // string. verifySignature leaves a missing data argument out the same way.
                val data = call.argument<String>("data")
                val title = call.argument<String>("title") ?: "确认签名"
                val subtitle = call.argument<String>("subtitle") ?: ""
                val description = call.argument<String>("description") ?: "请使用生物识别确认操作"
                val negativeText = call.argument<String>("negativeButtonText") ?: "取消"
                // Null challenge and nonce are left out of the signed string, so a later
                // verifySignature call must pass exactly the same ones.
                val challenge = call.argument<String>("challenge")
                val nonce = call.argument<String>("nonce")
                // When true, the current time in milliseconds is appended after the prompt
                // succeeds and is returned as "timestamp". The verifier must send that value back.
                val includeTimestamp = call.argument<Boolean>("includeTimestamp") ?: true
                signWithBiometric(keyAlias, data, title, subtitle, description, negativeText, 
                    challenge, nonce, includeTimestamp, result)
            }
            "verifySignature" -> {
                val keyAlias = call.argument<String>("keyAlias") ?: "default"
                val data = call.argument<String>("data")
                // A missing signature becomes "", which decodes to no bytes. verify then either
                // returns false or throws into the catch, and both paths reply with verified
                // false.
                val signature = call.argument<String>("signature") ?: ""
                val challenge = call.argument<String>("challenge")
                val nonce = call.argument<String>("nonce")
                // The Flutter codec delivers small Dart ints as Integer and larger ones as Long,
                // so reading the value as Number accepts both. Millisecond timestamps exceed the
                // Int range and arrive as Long.
                val timestamp = call.argument<Number>("timestamp")?.toLong()
                result.success(verifySignature(keyAlias, data, signature, challenge, nonce, timestamp))
            }
            "verifySignatureWithPublicKey" -> {
                val publicKey = call.argument<String>("publicKey") ?: ""
                // Here a missing data argument becomes "" rather than null. The string is hashed
                // as given, with no challenge, nonce or timestamp joined to it, so callers pass
                // the whole signedData returned by signWithBiometric.
                val data = call.argument<String>("data") ?: ""
                val signature = call.argument<String>("signature") ?: ""
                result.success(verifySignatureWithPublicKey(publicKey, data, signature))
            }
            "getPublicKey" -> {
                val keyAlias = call.argument<String>("keyAlias") ?: "default"
                result.success(getPublicKey(keyAlias))
            }
            "deleteSigningKey" -> {
                val keyAlias = call.argument<String>("keyAlias") ?: "default"
                // Deleting an alias that holds no key replies with success false and a message; it
                // does not throw.
                result.success(deleteSigningKey(keyAlias))
            }
            "hasSigningKey" -> {
                val keyAlias = call.argument<String>("keyAlias") ?: "default"
                // This only tests whether the prefixed alias exists in AndroidKeyStore.
                result.success(hasSigningKey(keyAlias))
            }
            "getKeyInfo" -> {
                val keyAlias = call.argument<String>("keyAlias") ?: "default"
                result.success(getKeyInfo(keyAlias))
            }
            else -> result.notImplemented()
        }
    }

    // ==================== 强生物识别检测 ====================

    /**
     * 检测设备支持的强生物识别类型
     */
    private fun getSupportedStrongBiometrics(): List<Map<String, Any>> {
        // The list comes from declared package features only, not from BiometricManager. It shows
        // which sensors the device declares, not whether they are strong class or usable. Order
        // and codes are fingerprint 1, face 2, iris 3.
        val types = mutableListOf<BiometricType>()
        val packageManager = context.packageManager

        // 1. 检测指纹识别
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            types.add(BiometricType.FINGERPRINT)
        }

        // 2. 检测面容识别和虹膜识别（API 29+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 面容识别
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                // FEATURE_FACE and FEATURE_IRIS exist only from API 29, hence the version gate.
                // Below it, only fingerprint can appear in the list.
                types.add(BiometricType.FACE)
            }
            // 虹膜识别
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                types.add(BiometricType.IRIS)
            }
        }

        // 转换为 List<Map>
        return types.map { type ->
            mapOf(
                "code" to type.code,
                "name" to type.description
            )
        }
    }

    /**
     * 获取已录入的强生物识别列表
     * 通过系统特征和认证状态综合判断
     */
    private fun getEnrolledStrongBiometrics(): List<Map<String, Any>> {
        val enrolledTypes = getEnrolledStrongBiometricsInternal()
        // Each BiometricType becomes a map of its code and description, the same shape used by
        // getSupportedStrongBiometrics and getFullBiometricInfo.
        return enrolledTypes.map { type ->
            mapOf(
                "code" to type.code,
                "name" to type.description
            )
        }
    }

    /**
     * 获取已录入的强生物识别列表（内部方法）
     */
    private fun getEnrolledStrongBiometricsInternal(): List<BiometricType> {
        // canAuthenticate returns one code for the whole device, not one per sensor.
        val biometricManager = BiometricManager.from(context)
        val canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

        // Example: a device declaring fingerprint and face, with only a strong fingerprint
        // enrolled, returns BIOMETRIC_SUCCESS, so both fingerprint and face are listed.
        return when (canAuth) {
            // Whenever strong auth is possible, every supported feature is reported as enrolled.
            // This cannot tell which single modality is actually enrolled.
            BiometricManager.BIOMETRIC_SUCCESS -> getSupportedStrongBiometricsInternal()
            // HW_UNAVAILABLE is reported before enrollment is checked, so it says nothing of
            // enrollment and no modality is reported.
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> emptyList()
            else -> emptyList()
        }
    }

    /**
     * 获取完整的生物识别信息（运行时详细检测）
     */
    private fun getFullBiometricInfo(): Map<String, Any> {
        // Each probe runs once per call. getSecureHardwareInfoInternal generates and deletes a
        // keystore key, which makes this call heavier than the others.
        val supportedBiometrics = getSupportedStrongBiometricsInternal()
        val enrolledBiometrics = getEnrolledStrongBiometricsInternal()
        val secureHardwareInfo = getSecureHardwareInfoInternal()
        val biometricStatus = getBiometricStatus()

        // The summary casts values out of the other maps. It relies on "type" being an Int,
        // "hasStrongBox" a Boolean, and "canAuthenticateStrong" a Boolean. Changing those keys or
        // their types makes a cast throw here, and this method catches nothing.
        return mapOf(
            // 支持的强生物识别列表
            "supportedStrongBiometrics" to supportedBiometrics.map { type ->
                mapOf("code" to type.code, "name" to type.description)
            },
            // 已启用的强生物识别列表
            "enrolledStrongBiometrics" to enrolledBiometrics.map { type ->
                mapOf("code" to type.code, "name" to type.description)
            },
            // 安全硬件信息
            "secureHardware" to secureHardwareInfo,
            // 生物识别状态
            "biometricStatus" to biometricStatus,
            // 设备信息
            "deviceInfo" to mapOf(
                "apiLevel" to Build.VERSION.SDK_INT,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL
            ),
            // 汇总信息
            "summary" to mapOf(
                "hasAnyStrongBiometricHardware" to supportedBiometrics.isNotEmpty(),
                "hasAnyStrongBiometricEnrolled" to enrolledBiometrics.isNotEmpty(),
                "hasSecureHardware" to ((secureHardwareInfo["type"] as Int) > 0),
                "hasStrongBox" to (secureHardwareInfo["hasStrongBox"] as Boolean),
                "canAuthenticateStrong" to (biometricStatus["canAuthenticateStrong"] as Boolean)
            )
        )
    }

    /**
     * 检测并返回支持的强生物识别类型列表（内部方法）
     */
    private fun getSupportedStrongBiometricsInternal(): List<BiometricType> {
        // These are the same feature checks as getSupportedStrongBiometrics. Both must be changed
        // together so the public list and getFullBiometricInfo report the same types.
        val types = mutableListOf<BiometricType>()
        val packageManager = context.packageManager

        // 指纹识别
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            types.add(BiometricType.FINGERPRINT)
        }

        // API 29+ 检测面容和虹膜
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                types.add(BiometricType.FACE)
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                types.add(BiometricType.IRIS)
            }
        }

        return types
    }

    // ==================== 安全硬件检测 ====================

    /**
     * 获取安全硬件信息
     */
    private fun getSecureHardwareInfo(): Map<String, Any> = getSecureHardwareInfoInternal()

    /**
     * 获取安全硬件信息（内部方法）
     */
    private fun getSecureHardwareInfoInternal(): Map<String, Any> {
        // hasStrongBox comes from the feature flag alone. It is computed apart from the test key,
        // whose spec does not request StrongBox, so this field and "type" are derived
        // independently.
        val packageManager = context.packageManager
        // FEATURE_STRONGBOX_KEYSTORE exists from API 28, so older devices always report false.
        val hasStrongBox = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        } else {
            false
        }

        // detectSecurityLevel catches its own exceptions, so this map is always built. A failed
        // probe shows up as type NONE.
        val securityLevelResult = detectSecurityLevel()
        val typeCode = securityLevelResult.type
        
        // 根据类型确定 securityLevel 字符串
        val securityLevelStr = when (typeCode) {
            SecureHardwareType.STRONGBOX -> "HARDWARE_STRONGBOX"
            SecureHardwareType.TEE -> "HARDWARE_TEE"
            SecureHardwareType.NONE -> "SOFTWARE"
        }

        // 根据类型确定 description
        val description = when (typeCode) {
            SecureHardwareType.STRONGBOX -> "独立安全芯片，最高安全级别"
            SecureHardwareType.TEE -> "可信执行环境，硬件级安全"
            SecureHardwareType.NONE -> "仅软件保护，安全级别较低"
        }

        // "type" is the enum code: 0 none, 1 tee, 2 strongbox. getFullBiometricInfo treats type >
        // 0 as having secure hardware, so TEE and STRONGBOX count and NONE does not. The two
        // hardware booleans apply the same test.
        return mapOf(
            "type" to typeCode.code,
            "typeName" to typeCode.description,
            "hasStrongBox" to hasStrongBox,
            "hasHardwareKeystore" to (typeCode != SecureHardwareType.NONE),
            "canGenerateHardwareBackedKey" to (typeCode != SecureHardwareType.NONE),
            "securityLevel" to securityLevelStr,
            "securityLevelDescription" to description
        )
    }

    /**
     * 安全级别检测结果
     */
    data class SecurityLevelResult(
        val type: SecureHardwareType,
        val rawLevel: Int
    )

    /**
     * 检测密钥库安全级别
     */
    private fun detectSecurityLevel(): SecurityLevelResult {
        /**
         * KeyInfo describes a concrete key, so a throwaway AES key is generated, inspected and
         * deleted to learn where this keystore places keys.
         */
        val testAlias = TEST_KEY_ALIAS

        try {
            // An AndroidKeyStore instance must be loaded with null before any alias can be
            // queried.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

            // 删除可能存在的测试密钥
            if (keyStore.containsAlias(testAlias)) {
                // If an earlier run threw after generateKey, it skipped the delete below. Any
                // leftover test key is therefore removed first, so generation starts clean.
                keyStore.deleteEntry(testAlias)
            }

            // 创建测试密钥
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )

            // The spec sets no user-authentication requirement, so generating this key never needs
            // a prompt. GCM is paired with no padding, the padding setting AES-GCM is used with.
            val keySpec = KeyGenParameterSpec.Builder(
                testAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()

            keyGenerator.init(keySpec)
            val key = keyGenerator.generateKey()

            // 获取密钥信息
            val keyInfo: KeyInfo = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo

            // On API 31+ the exact level is read, and rawLevel keeps the platform value. Levels
            // other than StrongBox and TEE, such as UNKNOWN_SECURE, fall to NONE.
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                when (keyInfo.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX ->
                        SecurityLevelResult(SecureHardwareType.STRONGBOX, keyInfo.securityLevel)
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ->
                        SecurityLevelResult(SecureHardwareType.TEE, keyInfo.securityLevel)
                    else ->
                        SecurityLevelResult(SecureHardwareType.NONE, keyInfo.securityLevel)
                }
            } else {
                // Before API 31 only a boolean is available, so StrongBox cannot be told apart
                // from TEE. A hardware-backed key maps to TEE with rawLevel 1, and a software key
                // maps to NONE with rawLevel 0.
                @Suppress("DEPRECATION")
                if (keyInfo.isInsideSecureHardware) {
                    SecurityLevelResult(SecureHardwareType.TEE, 1)
                } else {
                    SecurityLevelResult(SecureHardwareType.NONE, 0)
                }
            }

            // 清理测试密钥
            keyStore.deleteEntry(testAlias)

            // The test key is deleted before returning. If deleteEntry throws, the computed result
            // is dropped and the catch returns NONE instead.
            return result
        } catch (e: Exception) {
            // rawLevel -1 marks a failed probe, which keeps it distinct from 0 for software. Any
            // exception in the probe, from loading the store through generation, ends here, and
            // the test key may be left behind.
            return SecurityLevelResult(SecureHardwareType.NONE, -1)
        }
    }

    /**
     * 安全硬件类型枚举
     */
    enum class SecureHardwareType(val code: Int, val description: String) {
        /**
         * These codes go to Dart as "type", and the rule type > 0 depends on NONE being 0.
         */
        NONE(0, "none"),
        TEE(1, "tee"),
        STRONGBOX(2, "strongbox")
    }

    /**
     * 生物识别类型枚举
     */
    enum class BiometricType(val code: Int, val description: String) {
        /**
         * The code goes to Dart as "code" and the description as "name".
         */
        FINGERPRINT(1, "fingerprint"),
        FACE(2, "face"),
        IRIS(3, "iris")
    }

    /**
     * 认证结果枚举
     */
    enum class AuthResult(val code: Int, val description: String) {
        /**
         * The code is sent as "resultCode" and the description as "result". NOT_AVAILABLE is
         * produced only by the pre-check in authenticate, and FAILED only for lockout errors in
         * the signing prompt.
         */
        SUCCESS(0, "success"),
        FAILED(1, "failed"),
        ERROR(2, "error"),
        CANCELED(3, "canceled"),
        NEGATIVE_BUTTON(4, "negative_button"),
        NOT_AVAILABLE(5, "not_available")
    }

    // ==================== BiometricPrompt 认证 ====================

    /**
     * 使用 BiometricPrompt 进行生物识别认证
     */
    private fun authenticate(
        title: String,
        subtitle: String,
        description: String,
        negativeText: String,
        biometricOnly: Boolean,
        result: MethodChannel.Result
    ) {
        // The pre-check uses the same authenticator set the prompt will allow, so a dialog is
        // shown only when canAuthenticate returns success. Every other outcome replies at once.
        val biometricManager = BiometricManager.from(context)
        // Example: biometricOnly false on a device with no enrolled biometric but a screen PIN can
        // still pass the combined check, and the prompt then lets the user enter the PIN.
        val authenticators = if (biometricOnly) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        } else {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

        val canAuth = biometricManager.canAuthenticate(authenticators)

        when (canAuth) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                showBiometricPrompt(title, subtitle, description, negativeText, biometricOnly, result)
            }
            // All unavailable cases share resultCode 5, NOT_AVAILABLE. Only the message differs,
            // so the Dart side can tell them apart only by that text.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                result.success(createAuthResult(AuthResult.NOT_AVAILABLE, "未注册生物识别信息"))
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                result.success(createAuthResult(AuthResult.NOT_AVAILABLE, "生物识别硬件暂不可用"))
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                result.success(createAuthResult(AuthResult.NOT_AVAILABLE, "设备不支持生物识别"))
            }
            else -> {
                // This also covers codes not listed above, such as a required security update.
                result.success(createAuthResult(AuthResult.NOT_AVAILABLE, "生物识别不可用"))
            }
        }
    }

    /**
     * 显示 BiometricPrompt 对话框
     */
    private fun showBiometricPrompt(
        title: String,
        subtitle: String,
        description: String,
        negativeText: String,
        biometricOnly: Boolean,
        result: MethodChannel.Result
    ) {
        // 在主线程显示 BiometricPrompt
        val runnable = Runnable {
            // Creating the BiometricPrompt and showing it involve UI, so both run inside a
            // Runnable on the main looper.
            try {
                // Callbacks are delivered on the main executor, so every result.success from the
                // prompt runs on the main thread.
                val executor = ContextCompat.getMainExecutor(context)

                val callback = object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // User cancel and system cancel both map to CANCELED, code 3, and the
                        // negative button maps to code 4. Every other error, lockout included,
                        // becomes ERROR, code 2. The raw errorCode is sent along so Dart can still
                        // tell them apart.
                        val authResult = when (errorCode) {
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_CANCELED -> AuthResult.CANCELED
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> AuthResult.NEGATIVE_BUTTON
                            else -> AuthResult.ERROR
                        }
                        result.success(mapOf(
                            "resultCode" to authResult.code,
                            "result" to authResult.description,
                            "message" to errString.toString(),
                            "errorCode" to errorCode
                        ))
                    }

                    // onAuthenticationFailed is not overridden here. A rejected attempt keeps the
                    // dialog open and sends nothing, and the single reply waits for success or
                    // error.
                    override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
                        // "device_credential" can occur only when biometricOnly was false, because
                        // only then does the prompt accept PIN, pattern or password.
                        val authType = when (authResult.authenticationType) {
                            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> "biometric"
                            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> "device_credential"
                            else -> "unknown"
                        }

                        result.success(mapOf(
                            "resultCode" to AuthResult.SUCCESS.code,
                            "result" to AuthResult.SUCCESS.description,
                            "message" to "认证成功",
                            "authenticationType" to authType
                        ))
                    }
                }

                val biometricPrompt = BiometricPrompt(activity, executor, callback)

                // Only subtitle and description are converted to null when empty. An empty title
                // makes build() throw, and the catch below reports that as ERROR.
                val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle.ifEmpty { null })
                    .setDescription(description.ifEmpty { null })

                // A negative button is required when only biometrics are allowed, and only strong
                // ones are allowed then (the builder's default also takes weak ones). When device
                // credential is allowed the builder must not have one, so the else branch sets
                // authenticators only.
                if (biometricOnly) {
                    promptInfoBuilder.setNegativeButtonText(negativeText)
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                } else {
                    promptInfoBuilder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                }

                val promptInfo = promptInfoBuilder.build()

                biometricPrompt.authenticate(promptInfo)
            } catch (e: Exception) {
                // Failures while building the prompt info or starting the prompt are reported as
                // ERROR with the exception message. No callback will follow in that case.
                result.success(createAuthResult(AuthResult.ERROR, "认证过程发生错误: ${e.message}"))
            }
        }

        // post returns at once. The Dart call stays pending until a callback or this Runnable's
        // catch replies.
        mainHandler.post(runnable)
    }

    /**
     * 创建认证结果 Map
     */
    private fun createAuthResult(resultCode: AuthResult, message: String): Map<String, Any> {
        // Maps from this helper carry only these three keys. Callback replies may also include
        // errorCode or authenticationType.
        return mapOf(
            "resultCode" to resultCode.code,
            "result" to resultCode.description,
            "message" to message
        )
    }

    /**
     * 获取生物识别状态
     */
    private fun getBiometricStatus(): Map<String, Any> {
        // These are three independent queries. In BiometricManager the weak class also accepts
        // strong sensors, so a device with a strong sensor enrolled normally reports success for
        // both.
        val biometricManager = BiometricManager.from(context)

        // 强生物识别状态
        val canAuthenticateStrongBiometric = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        val strongBiometricStatus = mapBiometricResultToString(canAuthenticateStrongBiometric)

        // 弱生物识别状态
        val canAuthenticateWeakBiometric = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        val weakBiometricStatus = mapBiometricResultToString(canAuthenticateWeakBiometric)

        // 设备凭据状态
        val canAuthenticateDeviceCredential = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
        val deviceCredentialStatus = mapBiometricResultToString(canAuthenticateDeviceCredential)

        // Each status string comes with a boolean that is true only for BIOMETRIC_SUCCESS.
        return mapOf(
            "strongBiometricStatus" to strongBiometricStatus,
            "canAuthenticateStrong" to (canAuthenticateStrongBiometric == BiometricManager.BIOMETRIC_SUCCESS),
            "weakBiometricStatus" to weakBiometricStatus,
            "canAuthenticateWeak" to (canAuthenticateWeakBiometric == BiometricManager.BIOMETRIC_SUCCESS),
            "deviceCredentialStatus" to deviceCredentialStatus,
            "hasDeviceCredential" to (canAuthenticateDeviceCredential == BiometricManager.BIOMETRIC_SUCCESS)
        )
    }

    /**
     * 将 BiometricManager 错误码映射为字符串
     */
    private fun mapBiometricResultToString(result: Int): String {
        // Codes not listed, such as a security-update requirement, become "UNKNOWN".
        return when (result) {
            BiometricManager.BIOMETRIC_SUCCESS -> "SUCCESS"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "NOT_ENROLLED"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "HARDWARE_UNAVAILABLE"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "NO_HARDWARE"
            else -> "UNKNOWN"
        }
    }

    // ==================== 签名功能 ====================

    /**
     * 将错误码转换为描述
     */
    private fun getErrorMessage(errorCode: Int): String {
        // Only the signing prompt uses this. It adds a fixed Chinese text next to the system's
        // errString, and any unlisted code n yields "未知错误 (n)".
        return when (errorCode) {
            BiometricPrompt.ERROR_USER_CANCELED -> "用户取消"
            BiometricPrompt.ERROR_CANCELED -> "操作已取消"
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "用户点击取消按钮"
            BiometricPrompt.ERROR_LOCKOUT -> "尝试次数过多，请稍后再试"
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "尝试次数过多，生物识别已锁定"
            BiometricPrompt.ERROR_TIMEOUT -> "操作超时"
            BiometricPrompt.ERROR_NO_SPACE -> "存储空间不足"
            BiometricPrompt.ERROR_HW_UNAVAILABLE -> "硬件不可用"
            BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> "无法处理"
            BiometricPrompt.ERROR_NO_BIOMETRICS -> "未注册生物识别"
            else -> "未知错误 ($errorCode)"
        }
    }

    /**
     * 生成签名密钥对
     */
    private fun generateSigningKeyPair(
        keyAlias: String,
        requireBiometric: Boolean,
        useStrongBox: Boolean
    ): Map<String, Any?> {
        // Example: keyAlias "wallet" is stored as "_biometric_sign_key_wallet".
        val fullAlias = "$SIGN_KEY_ALIAS_PREFIX$keyAlias"
        
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            
            // 删除已存在的密钥
            if (keyStore.containsAlias(fullAlias)) {
                // Generating under an alias that already exists replaces that key pair. Signatures
                // made with the old key then no longer verify through verifySignature, which reads
                // the new certificate.
                keyStore.deleteEntry(fullAlias)
            }
            
            // 创建密钥生成参数
            val keyGenSpec = KeyGenParameterSpec.Builder(
                fullAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).apply {
                // The keys may sign and verify with SHA-256 or SHA-512 digests. Every Signature in
                // this class uses SHA256withECDSA, which needs DIGEST_SHA256 to stay in this list.
                setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                // The curve is P-256. The public key is exported in X.509 form, and
                // verifySignatureWithPublicKey parses that form.
                setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                
                if (requireBiometric) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30+, a timeout of 0 with AUTH_BIOMETRIC_STRONG means every
                        // signing operation needs a fresh strong biometric. A device credential
                        // cannot unlock this key, which matches the biometric-only signing prompt.
                        setUserAuthenticationRequired(true)
                        setUserAuthenticationParameters(
                            0, // timeout: 0 = 每次使用都需要认证
                            KeyProperties.AUTH_BIOMETRIC_STRONG
                        )
                    } else {
                        setUserAuthenticationRequired(true)
                        // With per-use authentication, the Signature can only be unlocked through
                        // the CryptoObject handed to BiometricPrompt, never by an earlier unlock.
                        setUserAuthenticationValidityDurationSeconds(-1) // 每次使用都需要认证
                        setInvalidatedByBiometricEnrollment(true) // 新增指纹/面容后失效
                    }
                }
                
                // 尝试使用 StrongBox
                if (useStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The StrongBox feature is checked first. When it is absent, the key is
                    // generated without StrongBox and the response gives no separate flag for
                    // that; only keyInfo.securityLevel shows where the key ended up.
                    val packageManager = context.packageManager
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                        setIsStrongBoxBacked(true)
                    }
                }
            }
            
            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            ).apply {
                initialize(keyGenSpec.build())
            }
            
            // Generation throws if the spec cannot be met, for example when user authentication is
            // required but no secure lock screen is set. Such errors reach the catch and produce
            // success false.
            val keyPair = keyPairGenerator.generateKeyPair()
            
            // 获取公钥
            val publicKeyBase64 = Base64.encodeToString(
                keyPair.public.encoded,
                Base64.NO_WRAP
            )
            
            // 获取密钥安全级别信息
            val keyInfo = getKeySecurityInfo(fullAlias)
            
            // publicKey is Base64 without line breaks, which getPublicKey also produces. keyInfo
            // is looked up with the full prefixed alias, while the response echoes the unprefixed
            // one.
            mapOf(
                "success" to true,
                "keyAlias" to keyAlias,
                "publicKey" to publicKeyBase64,
                "algorithm" to "EC",
                "curve" to "secp256r1",
                "keyInfo" to keyInfo,
                "message" to "密钥对生成成功"
            )
        } catch (e: Exception) {
            // A null exception message becomes "" in "error", so the map never holds null there.
            mapOf(
                "success" to false,
                "keyAlias" to keyAlias,
                "error" to (e.message ?: ""),
                "message" to "密钥对生成失败: ${e.message}"
            )
        }
    }

    /**
     * 拼接待签名数据，各部分以 "|" 分隔
     */
    private fun buildSignData(data: String?, challenge: String?, nonce: String?, timestamp: Long?): String {
        // Example: data "a", challenge "c", nonce null, timestamp 42 gives "a|c|42". The same call
        // without the timestamp gives "a|c", which hashes differently.
        val parts = mutableListOf<String>()
        
        // 添加业务数据
        if (data != null) {
            parts.add(data)
        }
        
        // 添加 challenge
        if (challenge != null) {
            parts.add(challenge)
        }
        
        // 添加 nonce
        if (nonce != null) {
            parts.add(nonce)
        }
        
        // 添加时间戳
        if (timestamp != null) {
            parts.add(timestamp.toString())
        }
        
        return parts.joinToString("|")
    }

    /**
     * 使用 BiometricPrompt 验证用户身份并签名
     */
    private fun signWithBiometric(
        keyAlias: String,
        data: String?,
        title: String,
        subtitle: String,
        description: String,
        negativeText: String,
        challenge: String?,
        nonce: String?,
        includeTimestamp: Boolean,
        result: MethodChannel.Result
    ) {
        // The Signature is initialised before the prompt is shown. For a per-use key, the keystore
        // accepts initSign but will not complete sign() until the prompt authorises that exact
        // object.
        val fullAlias = "$SIGN_KEY_ALIAS_PREFIX$keyAlias"
        
        try {
            // 获取密钥
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            
            // A missing key replies at once, and no prompt is shown.
            if (!keyStore.containsAlias(fullAlias)) {
                result.success(mapOf(
                    "success" to false,
                    "resultCode" to AuthResult.ERROR.code,
                    "result" to AuthResult.ERROR.description,
                    "message" to "密钥不存在，请先生成密钥"
                ))
                return
            }
            
            // getKey takes no password for AndroidKeyStore. If the alias held something other than
            // a private key, the cast throws into the catch below.
            val privateKey = keyStore.getKey(fullAlias, null) as PrivateKey
            
            // 创建 Signature
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                // initSign can throw for a key the keystore has invalidated, for example after new
                // biometric enrolment. Such errors are reported as "签名初始化失败" and no prompt is
                // shown.
                initSign(privateKey)
            }
            
            // 显示 BiometricPrompt
            showBiometricPromptForSign(
                crypto = BiometricPrompt.CryptoObject(signature),
                data = data,
                keyAlias = keyAlias,
                title = title,
                subtitle = subtitle,
                description = description,
                negativeText = negativeText,
                challenge = challenge,
                nonce = nonce,
                includeTimestamp = includeTimestamp,
                result = result
            )
        } catch (e: Exception) {
            // e.message can be null here, which the map's nullable value type allows.
            result.success(mapOf(
                "success" to false,
                "resultCode" to AuthResult.ERROR.code,
                "result" to AuthResult.ERROR.description,
                "message" to "签名初始化失败: ${e.message}",
                "error" to e.message
            ))
        }
    }

    /**
     * 显示 BiometricPrompt 用于签名
     */
    private fun showBiometricPromptForSign(
        crypto: BiometricPrompt.CryptoObject,
        data: String?,
        keyAlias: String,
        title: String,
        subtitle: String,
        description: String,
        negativeText: String,
        challenge: String?,
        nonce: String?,
        includeTimestamp: Boolean,
        result: MethodChannel.Result
    ) {
        // This Runnable is posted to the main looper for the same UI reasons as in
        // showBiometricPrompt.
        val runnable = Runnable {
            try {
                val executor = ContextCompat.getMainExecutor(context)
                
                val callback = object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // This mapping differs from the plain authenticate flow: temporary and
                        // permanent lockout become FAILED, code 1, instead of ERROR.
                        val authResult = when (errorCode) {
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_CANCELED -> AuthResult.CANCELED
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> AuthResult.NEGATIVE_BUTTON
                            BiometricPrompt.ERROR_LOCKOUT,
                            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> AuthResult.FAILED
                            else -> AuthResult.ERROR
                        }
                        result.success(mapOf(
                            "success" to false,
                            "resultCode" to authResult.code,
                            "result" to authResult.description,
                            "message" to errString.toString(),
                            "errorCode" to errorCode,
                            "errorMessage" to getErrorMessage(errorCode)
                        ))
                    }
                    
                    // A single rejected attempt does not end the prompt. No reply is sent, so the
                    // user can try again in the same dialog.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                    }
                    
                    override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
                        try {
                            // This is the Signature passed in through the CryptoObject, now
                            // authorised by the keystore for one signing operation.
                            val signature = authResult.cryptoObject?.signature
                            
                            if (signature == null) {
                                result.success(mapOf(
                                    "success" to false,
                                    "resultCode" to AuthResult.ERROR.code,
                                    "result" to AuthResult.ERROR.description,
                                    "message" to "无法获取签名对象"
                                ))
                                return
                            }
                            
                            // 构建签名数据
                            val timestamp = if (includeTimestamp) System.currentTimeMillis() else null
                            // The timestamp is taken at the moment authentication succeeds, not
                            // when the Dart call arrived.
                            val signData = buildSignData(data, challenge, nonce, timestamp)
                            
                            // 签名
                            signature.update(signData.toByteArray())
                            // The string is hashed as UTF-8, Kotlin's default for toByteArray, and
                            // the verifiers encode it the same way. Each prompt yields one
                            // signature.
                            val signatureBytes = signature.sign()
                            val signatureBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
                            
                            // 获取认证类型
                            val authType = when (authResult.authenticationType) {
                                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC -> "biometric"
                                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL -> "device_credential"
                                else -> "unknown"
                            }
                            
                            // signedData is the exact string that was hashed, so it can be checked
                            // directly with verifySignatureWithPublicKey.
                            val response = mutableMapOf<String, Any>(
                                "success" to true,
                                "resultCode" to AuthResult.SUCCESS.code,
                                "result" to AuthResult.SUCCESS.description,
                                "message" to "签名成功",
                                "signature" to signatureBase64,
                                "signedData" to signData,
                                "keyAlias" to keyAlias,
                                "authenticationType" to authType
                            )
                            // 仅附加非空的可选字段
                            if (challenge != null) {
                                // Only fields that went into the signed string are echoed, so the
                                // reply holds what verifySignature needs to rebuild it.
                                response["challenge"] = challenge
                            }
                            if (data != null) {
                                response["data"] = data
                            }
                            if (nonce != null) {
                                response["nonce"] = nonce
                            }
                            if (timestamp != null) {
                                response["timestamp"] = timestamp
                            }
                            result.success(response)
                        } catch (e: Exception) {
                            // Errors thrown by update or sign after a successful prompt land here.
                            result.success(mapOf(
                                "success" to false,
                                "resultCode" to AuthResult.ERROR.code,
                                "result" to AuthResult.ERROR.description,
                                "message" to "签名过程失败: ${e.message}",
                                "error" to e.message
                            ))
                        }
                    }
                }
                
                val biometricPrompt = BiometricPrompt(activity, executor, callback)
                
                // Unlike the authenticate flow, this prompt always has a negative button and never
                // offers a device credential.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle.ifEmpty { null })
                    .setDescription(description.ifEmpty { null })
                    .setNegativeButtonText(negativeText)
                    .build()
                
                // Passing the CryptoObject ties the prompt's success to the signing key, and the
                // authorised Signature comes back in onAuthenticationSucceeded.
                biometricPrompt.authenticate(promptInfo, crypto)
            } catch (e: Exception) {
                result.success(mapOf(
                    "success" to false,
                    "resultCode" to AuthResult.ERROR.code,
                    "result" to AuthResult.ERROR.description,
                    "message" to "显示认证对话框失败: ${e.message}",
                    "error" to e.message
                ))
            }
        }
        
        mainHandler.post(runnable)
    }

    /**
     * 验证签名
     * 
     * @param keyAlias 密钥别名
     * @param data 原始数据
     * @param signature Base64 编码的签名
     * @param challenge 质询值
     * @param nonce nonce 值
     * @param timestamp 时间戳
     */
    private fun verifySignature(
        keyAlias: String,
        data: String?,
        signature: String,
        challenge: String? = null,
        nonce: String? = null,
        timestamp: Long? = null
    ): Map<String, Any?> {
        // Only the public key is used, so verification needs no prompt even for an
        // authentication-bound key.
        val fullAlias = "$SIGN_KEY_ALIAS_PREFIX$keyAlias"
        
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            
            if (!keyStore.containsAlias(fullAlias)) {
                return mapOf(
                    "success" to false,
                    "verified" to false,
                    "message" to "密钥不存在"
                )
            }
            
            // AndroidKeyStore stores a certificate alongside each generated pair, and the public
            // key is read from it.
            val certificate = keyStore.getCertificate(fullAlias)
            val publicKey = certificate.publicKey
            
            // Input that is not valid Base64 makes decode throw, and the catch reports verified
            // false.
            val signatureBytes = Base64.decode(signature, Base64.NO_WRAP)
            // The string must match the signed one field for field. Example: a signature over
            // "a|c|42", checked with the timestamp omitted, rebuilds "a|c" and verifies false.
            val signData = buildSignData(data, challenge, nonce, timestamp)
            
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update(signData.toByteArray())
            }
            
            // A mismatch returns false, not an exception. success stays true because the check
            // itself ran.
            val isValid = sig.verify(signatureBytes)
            
            mapOf(
                "success" to true,
                "verified" to isValid,
                "message" to if (isValid) "签名验证通过" else "签名验证失败",
                "keyAlias" to keyAlias,
                "signedData" to signData
            )
        } catch (e: Exception) {
            mapOf(
                "success" to false,
                "verified" to false,
                "message" to "验证过程出错: ${e.message}",
                "error" to (e.message ?: "")
            )
        }
    }

    /**
     * 验证签名（服务端模式）
     * 
     * @param publicKey Base64 编码的公钥
     * @param data 原始数据
     * @param signature Base64 编码的签名
     */
    private fun verifySignatureWithPublicKey(
        publicKey: String,
        data: String,
        signature: String
    ): Map<String, Any?> {
        // This uses the platform EC KeyFactory rather than the keystore, so it accepts any
        // X.509-encoded EC public key, such as the one getPublicKey returns.
        return try {
            // 从 Base64 解码公钥
            val publicKeyBytes = Base64.decode(publicKey, Base64.NO_WRAP)
            val keySpec = X509EncodedKeySpec(publicKeyBytes)
            val keyFactory = KeyFactory.getInstance("EC")
            val pubKey = keyFactory.generatePublic(keySpec)
            
            // 解码签名
            val signatureBytes = Base64.decode(signature, Base64.NO_WRAP)
            
            // 验证签名
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(pubKey)
                // data is hashed exactly as given, with no fields joined, so callers must pass the
                // full signedData string.
                update(data.toByteArray())
            }
            
            val isValid = sig.verify(signatureBytes)
            
            // The reply echoes data so the caller can see which string was checked.
            mapOf(
                "success" to true,
                "verified" to isValid,
                "message" to if (isValid) "签名验证通过（模拟服务端）" else "签名验证失败",
                "data" to data
            )
        } catch (e: Exception) {
            mapOf(
                "success" to false,
                "verified" to false,
                "message" to "验证过程出错: ${e.message}",
                "error" to (e.message ?: "")
            )
        }
    }

    /**
     * 获取公钥
     */
    private fun getPublicKey(keyAlias: String): Map<String, Any?> {
        val fullAlias = "$SIGN_KEY_ALIAS_PREFIX$keyAlias"
        
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            
            if (!keyStore.containsAlias(fullAlias)) {
                return mapOf(
                    "success" to false,
                    "keyAlias" to keyAlias,
                    "message" to "密钥不存在"
                )
            }
            
            // The encoding matches generateSigningKeyPair's publicKey field. algorithm is "EC" for
            // keys made by this class.
            val publicKey = keyStore.getCertificate(fullAlias).publicKey
            val publicKeyBase64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
            
            mapOf(
                "success" to true,
                "keyAlias" to keyAlias,
                "publicKey" to publicKeyBase64,
                "algorithm" to publicKey.algorithm
            )
        } catch (e: Exception) {
            mapOf(
                "success" to false,
                "keyAlias" to keyAlias,
                "error" to (e.message ?: ""),
                "message" to "获取公钥失败: ${e.message}"
            )
        }
    }

    /**
     * 删除签名密钥
     */
    private fun deleteSigningKey(keyAlias: String): Map<String, Any?> {
        val fullAlias = "$SIGN_KEY_ALIAS_PREFIX$keyAlias"
        
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            
            if (keyStore.containsAlias(fullAlias)) {
                // After deletion, signing or verifying under this alias reports a missing key
                // until a new pair is generated.
                keyStore.deleteEntry(fullAlias)
                mapOf(
                    "success" to true,
                    "keyAlias" to keyAlias,
                    "message" to "密钥删除成功"
                )
            } else {
                mapOf(
                    "success" to false,
                    "keyAlias" to keyAlias,
                    "message" to "密钥不存在"
                )
            }
        } catch (e: Exception) {
            mapOf(
                "success" to false,
                "keyAlias" to keyAlias,
                "error" to (e.message ?: ""),
                "message" to "密钥删除失败: ${e.message}"
            )
        }
    }

    /**
     * 检查密钥是否存在
     */
    private fun hasSigningKey(keyAlias: String): Map<String, Any?> {
        val fullAlias = "$SIGN_KEY_ALIAS_PREFIX$keyAlias"
        
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Only the alias is checked; the key itself is not loaded.
            val exists = keyStore.containsAlias(fullAlias)
            
            mapOf(
                "exists" to exists,
                "keyAlias" to keyAlias
            )
        } catch (e: Exception) {
            mapOf(
                "exists" to false,
                "keyAlias" to keyAlias,
                "error" to (e.message ?: "")
            )
        }
    }

    /**
     * 获取密钥安全级别信息
     */
    private fun getKeyInfo(keyAlias: String): Map<String, Any?> {
        val fullAlias = "$SIGN_KEY_ALIAS_PREFIX$keyAlias"
        
        return try {
            // getKeySecurityInfo catches its own errors and returns a map with only "error". That
            // map is nested under keyInfo here with success true.
            val keyInfo = getKeySecurityInfo(fullAlias)
            mapOf(
                "success" to true,
                "keyAlias" to keyAlias,
                "keyInfo" to keyInfo
            )
        } catch (e: Exception) {
            mapOf(
                "success" to false,
                "keyAlias" to keyAlias,
                "error" to (e.message ?: "")
            )
        }
    }

    /**
     * 获取密钥安全级别信息
     * 
     * 通过 KeyInfo 直接判断密钥是否在安全硬件中生成和存储：
     * - API 31+：使用 KeyInfo.getSecurityLevel() 检测硬件安全级别
     * - API 23-30：使用 KeyInfo.isInsideSecureHardware() 检测
     */
    private fun getKeySecurityInfo(keyAlias: String): Map<String, Any?> {
        // Unlike the public methods, this takes the full prefixed alias.
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            
            if (!keyStore.containsAlias(keyAlias)) {
                return mapOf("error" to "密钥不存在")
            }
            
            val privateKey = keyStore.getKey(keyAlias, null) as PrivateKey
            // With the AndroidKeyStore provider, KeyFactory turns the private key handle into a
            // KeyInfo description without exporting key material.
            val keyInfo: KeyInfo = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")
                .getKeySpec(privateKey, KeyInfo::class.java) as KeyInfo
            
            // 根据 API 版本判断安全级别
            val securityLevelStr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+ 使用新的 getSecurityLevel() API
                when (keyInfo.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> "STRONGBOX"
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TEE"
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> "SOFTWARE"
                    // UNKNOWN_SECURE means secure hardware of an unidentified kind, and it is
                    // counted as inside secure hardware below.
                    KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> "UNKNOWN_SECURE"
                    else -> "UNKNOWN"
                }
            } else {
                // API 23-30 使用旧的 isInsideSecureHardware() API
                @Suppress("DEPRECATION")
                if (keyInfo.isInsideSecureHardware) {
                    "HARDWARE"
                } else {
                    "SOFTWARE"
                }
            }
            
            // 判断是否在安全硬件中
            val isInsideSecureHardware = securityLevelStr != "SOFTWARE" && securityLevelStr != "UNKNOWN"
            
            // isInsideSecureHardware is true for STRONGBOX, TEE, UNKNOWN_SECURE and the pre-31
            // "HARDWARE", and false for SOFTWARE and UNKNOWN. isUserAuthenticationRequired mirrors
            // the requireBiometric choice made at generation.
            mapOf(
                "securityLevel" to securityLevelStr,
                "isInsideSecureHardware" to isInsideSecureHardware,
                "isUserAuthenticationRequired" to keyInfo.isUserAuthenticationRequired,
                "isUserAuthenticationRequirementEnforcedBySecureHardware" to 
                    keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware,
                "keystoreAlias" to keyAlias
            )
        } catch (e: Exception) {
            // A null exception message becomes "", so callers can test for the "error" key alone.
            mapOf("error" to (e.message ?: ""))
        }
    }
}
