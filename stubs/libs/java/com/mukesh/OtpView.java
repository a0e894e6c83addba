// Stand-in for the OtpView library (com.mukesh), written from the app's callers: a digit field that reports the OTP once it is complete.
package com.mukesh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    /** Digits in an OTP: android:maxLength from the layout (which, like inputType and gravity, the EditText applies itself). */
    private final int itemCount;
    private OnOtpCompletionListener listener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 0);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == itemCount) listener.onOtpCompleted(s.toString());
            }
        });
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    /** Colours the underline. */
    public void setLineColor(int color) {
        setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
