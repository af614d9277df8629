/*
 * Checks two activity-result contracts through their shared ActivityContract type: how each builds
 * its launch intent, how each turns a result code and data into an ActivityResult, and which
 * inputs make them throw. Robolectric supplies the application context and working Intent and
 * PendingIntent objects.
 */
package activity.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final Intent data = new Intent("result");

  @Test
  public void contractsBuildTheLaunchIntentAndParseTheResult() {
    Intent launch = new Intent(Intent.ACTION_VIEW);
    // The start contract hands back the very intent it was given, not a copy.
    assertSame(launch, new StartActivityContract().createIntent(context, launch));

    IntentSenderRequest request = new IntentSenderRequest.Builder(
        PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE).getIntentSender()).build();
    Intent senderIntent = new StartIntentSenderContract().createIntent(context, request);
    // The sender request travels inside a new intent, under this action and as the parcelable
    // extra of this key, and reads back equal to the request passed in.
    assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", senderIntent.getAction());
    assertEquals(request, senderIntent.getParcelableExtra(
        "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", IntentSenderRequest.class));

    for (ActivityContract contract : new ActivityContract[] {new StartActivityContract(), new StartIntentSenderContract()}) {
      ActivityResult result = (ActivityResult) contract.parseResult(Activity.RESULT_OK, data);
      assertEquals(Activity.RESULT_OK, result.getResultCode());
      assertSame(data, result.getData());
      // Both contracts return null here, so no result is produced without launching.
      assertNull(contract.getSynchronousResult(context, launch));
    }
  }

  @Test
  public void contractsRejectAnInputOfAnotherTypeAndANullContext() {
    // Input is cast to each contract's own type, so a String for the start contract and an Intent
    // for the sender contract each fail with ClassCastException.
    assertThrows(ClassCastException.class, () -> new StartActivityContract().createIntent(context, "intent"));
    assertThrows(ClassCastException.class, () -> new StartIntentSenderContract().createIntent(context, data));
    assertThrows(NullPointerException.class, () -> new StartActivityContract().getSynchronousResult(null, data));
  }
}
