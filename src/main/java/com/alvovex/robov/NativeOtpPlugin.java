/*
 * Reads a one-time numeric code from an incoming SMS through the SMS User Consent flow and reports
 * it to the web layer. A call to start validates the digit count, registers a broadcast receiver
 * and asks Play services to begin listening. When a message arrives, the receiver removes itself
 * and launches the consent screen through the launcher created in load. If the user approves, the
 * result handler pulls out a run of exactly digitCount digits and emits it as an otpReceived
 * event. Only one receiver is held at a time, and digitCount is read when the consent result
 * arrives, not when start ran.
 */
package com.alvovex.robov;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "NativeOtp")
public class NativeOtpPlugin extends Plugin {
    /**
     * Read by extractCode at result time, so a later start with a different count changes how a
     * pending message is parsed.
     */
    private int digitCount = 5;
    private ActivityResultLauncher<Intent> consentLauncher;
    private BroadcastReceiver smsReceiver;

    @Override
    public void load() {
        consentLauncher = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleConsentResult
        );
    }

    @PluginMethod
    public void start(PluginCall call) {
        Integer requestedDigitCount = call.getInt("digitCount", 5);
        // A missing digitCount becomes 5; values such as 3 or 9 are rejected before any listening
        // starts.
        if (requestedDigitCount == null || requestedDigitCount < 4 || requestedDigitCount > 8) {
            call.reject("digitCount must be between 4 and 8", "INVALID_DIGIT_COUNT");
            return;
        }

        digitCount = requestedDigitCount;
        // Clearing first keeps repeated start calls from leaving an earlier receiver registered,
        // since the field can only track one.
        unregisterReceiver();
        registerReceiver();

        // Passing null does not limit the sender. The call resolves once listening begins; the
        // code itself arrives later as an event.
        SmsRetriever.getClient(getContext())
            .startSmsUserConsent(null)
            .addOnSuccessListener(unused -> call.resolve())
            .addOnFailureListener(error -> {
                // Removes the receiver registered above so a failed start leaves nothing
                // listening.
                unregisterReceiver();
                call.reject("Unable to start SMS User Consent", "SMS_USER_CONSENT_UNAVAILABLE", error);
            });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        unregisterReceiver();
        call.resolve();
    }

    private void registerReceiver() {
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    return;
                }

                Bundle extras = intent.getExtras();
                Status status = getStatus(extras);
                // Without extras or a status there is nothing to act on, so listening ends.
                if (status == null) {
                    unregisterReceiver();
                    return;
                }

                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    Intent consentIntent = getConsentIntent(extras);
                    // Removing the receiver before launching means one message yields one consent
                    // prompt; another code needs a new start call.
                    unregisterReceiver();
                    // The launcher is null after destroy, so a late broadcast then launches
                    // nothing.
                    if (consentIntent != null && consentLauncher != null) {
                        consentLauncher.launch(consentIntent);
                    }
                }

                // Any status other than SUCCESS or TIMEOUT leaves the receiver registered.
                if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
                    unregisterReceiver();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The send permission restricts delivery to broadcasters holding it, and the receiver is
        // exported so Play services can reach it.
        ContextCompat.registerReceiver(
            getContext(),
            smsReceiver,
            intentFilter,
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    private void handleConsentResult(ActivityResult activityResult) {
        // A declined or cancelled prompt produces no event and no error.
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent data = activityResult.getData();
        String message = data == null ? null : data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        String code = extractCode(message);
        if (code == null) {
            return;
        }

        JSObject result = new JSObject();
        result.put("code", code);
        notifyListeners("otpReceived", result);
    }

    private String extractCode(String message) {
        if (message == null) {
            return null;
        }

        // The digit run must have a non-digit or an edge on each side. With digitCount 6, "Code
        // 123456." gives "123456", while "1234567" gives no match. Only the first qualifying run
        // is returned.
        Pattern pattern = Pattern.compile("(?:^|\\D)(\\d{" + digitCount + "})(?:\\D|$)");
        Matcher matcher = pattern.matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    private Status getStatus(Bundle extras) {
        if (extras == null) {
            return null;
        }
        // The typed getParcelable overload exists from API 33; older devices use the deprecated
        // untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status.class);
        }
        return getLegacyStatus(extras);
    }

    @SuppressWarnings("deprecation")
    private Status getLegacyStatus(Bundle extras) {
        return extras.getParcelable(SmsRetriever.EXTRA_STATUS);
    }

    private Intent getConsentIntent(Bundle extras) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
        }
        return getLegacyConsentIntent(extras);
    }

    @SuppressWarnings("deprecation")
    private Intent getLegacyConsentIntent(Bundle extras) {
        return extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
    }

    private void unregisterReceiver() {
        if (smsReceiver == null) {
            return;
        }

        try {
            // Throws IllegalArgumentException if the receiver is not registered; finally still
            // clears the field in that case.
            getContext().unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException ignored) {
            // The receiver is already unregistered.
        } finally {
            smsReceiver = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Drops the receiver and the launcher so nothing can reach the consent screen after the
        // plugin is destroyed.
        unregisterReceiver();
        consentLauncher = null;
        super.handleOnDestroy();
    }
}
