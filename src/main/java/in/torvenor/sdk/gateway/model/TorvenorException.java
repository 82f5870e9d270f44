/*
 * Checked exception that carries an SDK error code and its own message field. getMessage returns
 * this field, not the message stored by Throwable. Depending on the constructor, the message comes
 * from the error code or is passed in explicitly. The message-only constructor leaves the error
 * code null.
 */
package in.torvenor.sdk.gateway.model;

import androidx.annotation.Keep;

import in.torvenor.sdk.gateway.enums.TorvenorErrorCode;

import kotlin.jvm.internal.Intrinsics;

@Keep
public final class TorvenorException extends Exception {
    private TorvenorErrorCode errorCode;
    private String message;

    public TorvenorException(TorvenorErrorCode errorCode) {
        super();
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.errorCode = errorCode;
        // The message is taken from the error code.
        setMessage(errorCode.getMessage());
    }

    public TorvenorException(TorvenorErrorCode errorCode, Throwable e, String message) {
        // super(e) stores the cause's toString as Throwable's message, but getMessage ignores that
        // and returns the explicit message.
        super(e);
        this.errorCode = errorCode;
        setMessage(message);
    }

    public TorvenorException(TorvenorErrorCode errorCode, Throwable e) {
        super(e);
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.errorCode = errorCode;
        setMessage(errorCode.getMessage());
    }

    public TorvenorException(TorvenorErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        setMessage(message);
    }

    public TorvenorException(String message) {
        super(message);
        setMessage(message);
    }

    public final TorvenorErrorCode getErrorCode() {
        return this.errorCode;
    }

    /**
     * getLocalizedMessage and toString both go through getMessage, so they also show this field.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public final void setErrorCode(TorvenorErrorCode torvenorErrorCode) {
        this.errorCode = torvenorErrorCode;
    }

    /**
     * The message can be replaced after construction, and getMessage shows the new value at once.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
