package app.constraints;

import app.work.WorkSpec;

public interface ResultCallback {
   /**
    * Called with the work spec and the constraint outcome that applies to it.
    */
   void deliver(WorkSpec workSpec, ConstraintStatus constraint);
}
