/*
 * Pairs one response code with a readable message; isSuccess and isFailure are derived from the
 * code alone.
 */
package jp.torrevia.neptune.billing;

/**
 * 課金処理の結果。応答コード 0 が成功、負の値は IabHelper 内部のエラー。
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message, so code 7 gives "... (response: 7)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
