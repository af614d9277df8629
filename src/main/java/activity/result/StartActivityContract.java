/*
 * Contract whose input is already an Intent. createIntent casts the input and hands it back
 * unchanged, and parseResult packages the result code and data Intent into an ActivityResult.
 */
package activity.result;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartActivityContract extends ActivityContract {
   public static final StartActivityContract.Companion Companion = new StartActivityContract.Companion(null);

   @Override
   public Intent createIntent(Context context, Object input) {
      // The cast throws ClassCastException for any non-Intent input; a null passes the cast but
      // fails the non-null check that follows.
      return this.createIntentFromInput(context, (Intent) input);
   }

   public Intent createIntentFromInput(Context context, Intent input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      // Returns the caller's own Intent instance, so later changes the caller makes to it are
      // visible to whoever launches it.
      return input;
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
