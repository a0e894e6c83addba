// Stand-in for the OtpView library (com.mukesh), written from the app's callers: told when every OTP digit has been entered.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
