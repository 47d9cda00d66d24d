/*
 * Runs widget work off the main thread through a JobIntentService. Callers enqueue an intent whose
 * action names a task, and onHandleWork routes that action to one SmallWidgetController held in a
 * static field. The controller is created lazily on the first non-empty action, with its timer
 * started, and later jobs reuse it. ACTION_TEAR_DOWN stops the timer and clears the field, so the
 * next action after a teardown builds and starts a fresh controller.
 */
package de.tordevo.android.app.spon.widget.small_widget;

import androidx.core.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import widget.SmallWidgetController;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util2.StringUtils;

public final class SmallWidgetJobIntentService extends JobIntentService
{
  /**
   * Static so the controller and its timer outlive each job and each service instance. It is null
   * before the first action and after a teardown.
   */
  private static SmallWidgetController controller;

  public static final Launcher companion = new Launcher(null);

  public static final class Launcher
  {
    private Launcher()
    {
    }

    public Launcher(DefaultConstructorMarker defaultConstructorMarker)
    {
      this();
    }

    public final void enqueueWork(Context paramContext, Intent paramIntent)
    {
      Intrinsics.checkNotNullParameter(paramContext, "context");
      Intrinsics.checkNotNullParameter(paramIntent, "work");
      // Uses one fixed job id for every enqueue of this service class.
      JobIntentService.enqueueWork(paramContext, SmallWidgetJobIntentService.class, 735642785, paramIntent);
    }
  }

  private final void handleAction(String paramString)
  {
    // Null or empty actions return here, before initController, so they never create a controller.
    // Any other string, even one matching no branch below, creates one first.
    if (StringUtils.isNullOrEmpty(paramString))
      return;
    initController();
    Log.d("SmallWidgetJobIntentSrv", "handleAction: " + paramString);
    if (Intrinsics.areEqual("ACTION_LOAD_DATA", paramString))
    {
      SmallWidgetController smallWidgetController4 = controller;
      Intrinsics.checkNotNull(smallWidgetController4);
      smallWidgetController4.refresh();
      return;
    }
    if (Intrinsics.areEqual("ACTION_RESET_WIDGETS", paramString))
    {
      SmallWidgetController smallWidgetController3 = controller;
      Intrinsics.checkNotNull(smallWidgetController3);
      smallWidgetController3.resetTimer();
      return;
    }
    if (Intrinsics.areEqual("ACTION_START_TIMER", paramString))
    {
      SmallWidgetController smallWidgetController2 = controller;
      Intrinsics.checkNotNull(smallWidgetController2);
      smallWidgetController2.startTimer();
      return;
    }
    if (Intrinsics.areEqual("ACTION_STOP_TIMER", paramString))
    {
      SmallWidgetController smallWidgetController1 = controller;
      Intrinsics.checkNotNull(smallWidgetController1);
      smallWidgetController1.stopTimer();
      return;
    }
    if (Intrinsics.areEqual("ACTION_UPDATE_WIDGETS", paramString))
    {
      SmallWidgetController smallWidgetController = controller;
      Intrinsics.checkNotNull(smallWidgetController);
      smallWidgetController.updateWidgets();
      return;
    }
    if (Intrinsics.areEqual("ACTION_TEAR_DOWN", paramString))
      tearDown();
  }

  private final void initController()
  {
    // A new controller has its timer started at once, before the requested action runs. For
    // example, a first ACTION_STOP_TIMER starts the timer and then stops it.
    if (controller == null)
    {
      Log.d("SmallWidgetJobIntentSrv", "init new SmallWidgetController");
      SmallWidgetController smallWidgetController = new SmallWidgetController(getApplicationContext());
      controller = smallWidgetController;
      Intrinsics.checkNotNull(smallWidgetController);
      smallWidgetController.startTimer();
      return;
    }
    Log.d("SmallWidgetJobIntentSrv", "reuse SmallWidgetController");
  }

  private final void tearDown()
  {
    // Relies on handleAction having called initController, so the field is non-null here. After it
    // is cleared, the next action creates and starts a new controller.
    SmallWidgetController smallWidgetController = controller;
    Intrinsics.checkNotNull(smallWidgetController);
    smallWidgetController.stopTimer();
    controller = null;
    Log.d("SmallWidgetJobIntentSrv", "tearing down");
  }

  // Handles each queued work intent by its action.
  @Override
  protected void onHandleWork(Intent paramIntent)
  {
    Intrinsics.checkNotNullParameter(paramIntent, "intent");
    handleAction(paramIntent.getAction());
  }
}
