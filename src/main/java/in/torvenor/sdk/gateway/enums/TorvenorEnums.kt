/*
 * Constants the Torvenor SDK reads. @Keep stops shrinking from renaming or removing them. The
 * order of the environment values matters because Torvenor picks one by its index.
 */
package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

@Keep
enum class TorvenorEnvironment { SANDBOX, PRODUCTION }

@Keep
enum class TorvenorServiceMode { OTP, FP, IRIS }

@Keep
enum class KycMode { WORKFLOW, OKYC }

@Keep
enum class TorvenorErrorCode(val errorCode: Int, val message: String) {
    UNIMPLEMENTED_RESPONSE_LISTENER(1003, "Response listener is not implemented"),
    INVALID_INPUT(1004, "Invalid input"),
    INIT_NOT_CALLED(1005, "init must be called before start"),
    TORVENOR_PERMISSIONS_REQUIRED(1006, "Required permissions were not granted"),
}
