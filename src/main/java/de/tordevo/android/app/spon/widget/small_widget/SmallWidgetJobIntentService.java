package de.tordevo.android.app.spon.widget.small_widget;

import A.i_2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import widget.SmallWidgetController;

import q6.g_2;
import q6.m_2;

import app.util2.StringUtils;

/**
 * Runs the small widget actions sent by SmallWidgetProvider; the controller is static, so it is
 * shared by all work items in one process.
 */
public final class SmallWidgetJobIntentService extends i_2
{
  private static SmallWidgetController controller;

  public static final Launcher companion = new Launcher(null);

  public static final class Launcher
  {
    private Launcher()
    {
    }

    public Launcher(g_2 defaultConstructorMarker)
    {
      this();
    }

    public final void enqueueWork(Context paramContext, Intent paramIntent)
    {
      m_2.e(paramContext, "context");
      m_2.e(paramIntent, "work");
      i_2.d(paramContext, SmallWidgetJobIntentService.class, 735642785, paramIntent);
    }
  }

  /**
   * Null or empty actions are ignored; any other action, even one not listed below, first makes
   * sure a controller exists.
   */
  private final void handleAction(String paramString)
  {
    if (StringUtils.isNullOrEmpty(paramString))
      return;
    // This runs before every branch, so tearDown always finds a controller; in a fresh process
    // ACTION_TEAR_DOWN therefore builds one, starts its timer and stops it again.
    initController();
    Log.d("SmallWidgetJobIntentSrv", "handleAction: " + paramString);
    if (m_2.a("ACTION_LOAD_DATA", paramString))
    {
      SmallWidgetController smallWidgetController4 = controller;
      m_2.b(smallWidgetController4);
      smallWidgetController4.refresh();
      return;
    }
    if (m_2.a("ACTION_RESET_WIDGETS", paramString))
    {
      SmallWidgetController smallWidgetController3 = controller;
      m_2.b(smallWidgetController3);
      smallWidgetController3.resetTimer();
      return;
    }
    if (m_2.a("ACTION_START_TIMER", paramString))
    {
      SmallWidgetController smallWidgetController2 = controller;
      m_2.b(smallWidgetController2);
      smallWidgetController2.startTimer();
      return;
    }
    if (m_2.a("ACTION_STOP_TIMER", paramString))
    {
      SmallWidgetController smallWidgetController1 = controller;
      m_2.b(smallWidgetController1);
      smallWidgetController1.stopTimer();
      return;
    }
    if (m_2.a("ACTION_UPDATE_WIDGETS", paramString))
    {
      SmallWidgetController smallWidgetController = controller;
      m_2.b(smallWidgetController);
      smallWidgetController.updateWidgets();
      return;
    }
    if (m_2.a("ACTION_TEAR_DOWN", paramString))
      tearDown();
  }

  /**
   * Only the first call builds a controller and starts its timer; it uses the application context
   * because the controller is kept in a static field.
   */
  private final void initController()
  {
    if (controller == null)
    {
      Log.d("SmallWidgetJobIntentSrv", "init new SmallWidgetController");
      SmallWidgetController smallWidgetController = new SmallWidgetController(getApplicationContext());
      controller = smallWidgetController;
      m_2.b(smallWidgetController);
      smallWidgetController.startTimer();
      return;
    }
    Log.d("SmallWidgetJobIntentSrv", "reuse SmallWidgetController");
  }

  /**
   * Clearing the field makes the next action build a new controller and start its timer again.
   */
  private final void tearDown()
  {
    SmallWidgetController smallWidgetController = controller;
    m_2.b(smallWidgetController);
    smallWidgetController.stopTimer();
    controller = null;
    Log.d("SmallWidgetJobIntentSrv", "tearing down");
  }

  // Handles each queued work intent by its action.
  @Override
  protected void g(Intent paramIntent)
  {
    m_2.e(paramIntent, "intent");
    handleAction(paramIntent.getAction());
  }
}
