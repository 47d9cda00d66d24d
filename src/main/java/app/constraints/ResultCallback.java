package app.constraints;

import androidx.work.impl.model.WorkSpec;

/**
 * Callback that receives the constraint status worked out for a WorkSpec.
 */
public interface ResultCallback {
   void deliver(WorkSpec workSpec, ConstraintStatus constraint);
}
