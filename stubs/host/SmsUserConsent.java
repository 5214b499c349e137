// Stand-in for Google Play services' SMS User Consent, which a phone without Play services (as
// Robolectric is) does not have: SmsRetriever.getClient(...) hands back a client whose
// startSmsUserConsent is accepted, and Play services' part when an SMS arrives is done here: the
// SMS_RETRIEVED_ACTION broadcast, then the consent screen's answer to the app's launch of it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(SmsRetriever.class)
public class SmsUserConsent {
    /** What the app launches to ask the user; the consent screen answers it. */
    private static final String CONSENT = "host.SMS_USER_CONSENT";
    /** Set by startSmsUserConsent until one SMS or the timeout is reported. */
    private static boolean listening;

    @Resetter
    public static void reset() {
        listening = false;
    }

    @Implementation
    protected static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context) {
            @Override public Task<Void> startSmsRetriever() {
                // Throws here, whereas Play services' client returns a Task that starts the
                // retriever.
                throw new UnsupportedOperationException("Only SMS User Consent is stood in for");
            }

            // The sender is ignored and the task is already successful, whereas Play services
            // limits consent to that sender when one is given and its task can fail.
            @Override public Task<Void> startSmsUserConsent(String sender) {
                listening = true;
                return Tasks.forResult(null);
            }
        };
    }

    /**
     * An SMS with this text arrives: reported once to a started consent flow, and when the app
     * launches the consent screen, the user allows (the message goes back) or declines.
     */
    public static void smsArrives(Activity activity, String text, boolean allow) {
        if (!report(activity, CommonStatusCodes.SUCCESS)) return;
        ShadowActivity screen = shadowOf(activity);
        for (ShadowActivity.IntentForResult launched; (launched = screen.getNextStartedActivityForResult()) != null; ) {
            if (!CONSENT.equals(launched.intent.getAction())) continue;
            Intent answer = new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
            screen.receiveResult(launched.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? answer : null);
        }
    }

    /** No SMS came while the consent flow waited. */
    public static void timeout(Activity activity) {
        report(activity, CommonStatusCodes.TIMEOUT);
    }

    private static boolean report(Activity activity, int status) {
        if (!listening) return false;
        listening = false;
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        if (status == CommonStatusCodes.SUCCESS) intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent(CONSENT));
        activity.sendBroadcast(intent, SmsRetriever.SEND_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
