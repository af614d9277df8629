/*
 * Contract that wraps an IntentSenderRequest as an extra inside an Intent with a fixed action.
 * parseResult returns the result code and data Intent as an ActivityResult.
 */
package activity.result;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartIntentSenderContract extends ActivityContract {
   public static final StartIntentSenderContract.Companion Companion = new StartIntentSenderContract.Companion(null);

   @Override
   public Intent createIntent(Context context, Object input) {
      // The cast throws ClassCastException for any other input type; a null passes the cast but
      // fails the non-null check.
      return this.createIntentSenderRequest(context, (IntentSenderRequest) input);
   }

   public Intent createIntentSenderRequest(Context context, IntentSenderRequest input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      // The request is stored as a Parcelable extra, so the component handling this action must
      // read it back under exactly this extra key.
      return new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
   }

   @Override
   public ActivityResult parseResult(int resultCode, Intent intent) {
      return new ActivityResult(resultCode, intent);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
