/*
 * Defines an abstract contract that turns an input into an Intent for launching an activity, and
 * turns the result code and returned Intent back into a value. The nested Result wraps an optional
 * value that is available right away.
 */
package activity.result;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityContract {
   public static final class Result {
      private final Object value;

      public Result(Object value) {
         this.value = value;
      }

      public final Object getValue() {
         return this.value;
      }
   }

   public abstract Intent createIntent(Context context, Object input);

   public abstract Object parseResult(int resultCode, Intent intent);

   /**
    * After a non-null check on context, the default returns null for every input, so a subclass
    * that does not override it never supplies a synchronous result.
    */
   public Result getSynchronousResult(Context context, Object input) {
      Intrinsics.checkNotNullParameter(context, "context");
      return null;
   }
}
