/*
 * Loads push settings from up to three network sources and hands the merged tree to registered
 * listeners. addListener stores a weak reference and either answers at once from an unexpired
 * cached result or starts a load: the in-house request always, and the teams and matches requests
 * only when enabled. Each response or error ends in handleGroupParsed, which records that source's
 * group, possibly null, and checks whether every expected source has reported. On completion the
 * sports groups are grafted into the in-house group, result is set, and notifyListeners calls each
 * live listener once and empties the list. The callbacks share state through volatile fields and a
 * class-wide lock.
 */
package app.push3;

import android.util.Log;

import com.android.volley.VolleyError;

import de.tordevo.android.app.spon.application.MainApplication;

import app.headers.RequestHeaderFactory;
import app.network.JsonArrayApiRequest;
import app.network.JsonObjectApiRequest;
import app.network.RequestOption;
import app.network.RequestQueueProvider;
import app.requests.RequestDecorator;
import app.retry.RequestRetryPolicy;
import app.session.PushPreferences;
import app.util.FeatureToggle;
import app.util.UrlUtils;

import java.util.Collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushSettingsLoader {
   public static final PushSettingsLoader.Companion Companion = new PushSettingsLoader.Companion((DefaultConstructorMarker)null);
   /**
    * Static, so it is shared by all instances. It guards the start of a load, the setting of
    * result and the notification of listeners.
    */
   private static final Object lock = new Object();
   /**
    * Fixed at construction. When true, the teams and matches requests are also sent and completion
    * waits for all three sources; when false, completion follows the in-house response alone.
    */
   private final boolean enabled;
   /**
    * Wall-clock millis after which a cached result is no longer served. It is set to 0 when a
    * failure is reported to a listener, so the next addListener starts a new load.
    */
   private volatile long expiryTime;
   /**
    * Set when a required group came back null. It stays set until the next load begins, so a later
    * cache hit also reports failure.
    */
   private volatile boolean failed;
   private volatile PushSettingsGroup inHouseGroup;
   /**
    * Each of the three loaded flags records that its source has reported, whether it succeeded or
    * failed; the matching group field may still be null.
    */
   private volatile boolean inHouseLoaded;
   /**
    * True while a load is in flight. It stops a second addListener from sending duplicate requests
    * and is cleared by notifyListeners.
    */
   private volatile boolean loading;
   private volatile PushSettingsGroup matchesGroup;
   private volatile boolean matchesLoaded;
   /**
    * Holds WeakReference objects to listeners. It is a synchronized list because responses and
    * addListener both touch it, and it is emptied after each notification.
    */
   private volatile List listeners;
   /**
    * The in-house group as delivered to listeners, which may be null after a failure. A non-null
    * value together with an unexpired expiryTime lets addListener answer without sending a
    * request.
    */
   private volatile PushSettingsGroup result;
   private volatile PushSettingsGroup teamsGroup;
   private volatile boolean teamsLoaded;

   /**
    * The loader starts with no result and an expiryTime of 0, so the first addListener always
    * triggers a load.
    */
   public PushSettingsLoader(boolean enabled) {
      this.enabled = enabled;
      List list = Collections.synchronizedList(new ArrayList());
      Intrinsics.checkNotNullExpressionValue(list, "synchronizedList(...)");
      this.listeners = list;
   }

   /**
    * Every group and the in-house child map must be non-null, or a null check throws. The only
    * caller, maybeFinishWithGroups, checks the three groups before calling. The teams group gets
    * the in-house child count taken before insertion as its selectedCount, and matches gets that
    * count plus one: with 4 children, teams gets 4 and matches gets 5. Both are then stored under
    * the two sports keys, the same keys PushSettingsFlattener skips, and any entry already under
    * those keys is replaced.
    */
   private final void mergeGroups() {
      PushSettingsGroup inHouse = this.inHouseGroup;
      Intrinsics.checkNotNull(inHouse);
      Map groups = inHouse.getGroups();
      Intrinsics.checkNotNull(groups);
      int size = groups.size();
      PushSettingsGroup teams = this.teamsGroup;
      Intrinsics.checkNotNull(teams);
      teams.setSelectedCount(size);
      PushSettingsGroup matches = this.matchesGroup;
      Intrinsics.checkNotNull(matches);
      matches.setSelectedCount(size + 1);
      inHouse = this.inHouseGroup;
      Intrinsics.checkNotNull(inHouse);
      groups = inHouse.getGroups();
      Intrinsics.checkNotNull(groups);
      teams = this.teamsGroup;
      Intrinsics.checkNotNull(teams);
      groups.put("sports_teams_group", teams);
      inHouse = this.inHouseGroup;
      Intrinsics.checkNotNull(inHouse);
      groups = inHouse.getGroups();
      Intrinsics.checkNotNull(groups);
      matches = this.matchesGroup;
      Intrinsics.checkNotNull(matches);
      groups.put("sports_matches_group", matches);
   }

   /**
    * Builds the in-house URL from the home URL plus a relative path from app config. The request
    * carries the user-agent option, the shared headers, a retry policy and a tag that addListener
    * uses to cancel stale copies. Success goes to onInHouseResponse and failure to
    * handleInHouseError; both end in handleGroupParsed.
    */
   private final JsonObjectApiRequest buildInHouseRequest() {
      String homeUrl = UrlUtils.getHomeUrl();
      MainApplication.Companion companion = MainApplication.Companion;
      String url = homeUrl + companion.getInstance().getConfigProperty("in_house_push_config_relative_url");
      PushSettingsLoader loader = this;
      JsonObjectApiRequest request = new JsonObjectApiRequest(CollectionsKt.listOf(RequestOption.ADD_USER_AGENT), 0, url, null, response -> onInHouseResponse(this, (JSONObject)response), error -> handleInHouseError(loader, error));
      request.setDecorator(new RequestDecorator());
      request.setHeaders(RequestHeaderFactory.INSTANCE.createHeaders(companion.getInstance()));
      request.setRetryPolicy(this.createRetryPolicy());
      request.setTag("in_house_settings_json_request_tag");
      return request;
   }

   /**
    * These public forwarders are what the request callbacks call; they hand the response to the
    * private handlers.
    */
   public static void onTeamsResponse(PushSettingsLoader loader, JSONArray response) {
      handleTeamsResponse(loader, response);
   }

   public static void onMatchesResponse(PushSettingsLoader loader, JSONArray response) {
      handleMatchesResponse(loader, response);
   }

   public static void onInHouseResponse(PushSettingsLoader loader, JSONObject response) {
      handleInHouseResponse(loader, response);
   }

   /**
    * A null response is treated like an error: the source is marked as reported with a null group,
    * which makes the load fail.
    */
   private static final void handleInHouseResponse(PushSettingsLoader loader, JSONObject response) {
      if (response != null) {
         loader.handleGroupParsed(PushSettingsParser.INSTANCE.parse(response), PushSource.IN_HOUSE);
      } else {
         Log.e("FCM_LOGGING", "Error loading in-house push settings; result was null");
         loader.handleGroupParsed((PushSettingsGroup)null, PushSource.IN_HOUSE);
      }
   }

   /**
    * Reports a null group instead of returning early, so the load still completes and listeners
    * learn of the failure rather than waiting forever.
    */
   private static final void handleInHouseError(PushSettingsLoader loader, VolleyError error) {
      Intrinsics.checkNotNullParameter(error, "error");
      Log.e("FCM_LOGGING", "Error loading in-house push settings", error);
      loader.handleGroupParsed((PushSettingsGroup)null, PushSource.IN_HOUSE);
   }

   /**
    * Unlike the in-house URL, this URL comes whole from config and is made absolute through
    * UrlUtils.
    */
   private final JsonArrayApiRequest buildMatchesRequest() {
      MainApplication.Companion companion = MainApplication.Companion;
      String url = UrlUtils.INSTANCE.toAbsoluteUrl(companion.getInstance().getConfigProperty("matches_push_config_url"));
      PushSettingsLoader loader = this;
      JsonArrayApiRequest request = new JsonArrayApiRequest(CollectionsKt.listOf(RequestOption.ADD_USER_AGENT), 0, url, null, response -> onMatchesResponse(this, (JSONArray)response), error -> handleMatchesError(loader, error));
      request.setDecorator(new RequestDecorator());
      request.setHeaders(RequestHeaderFactory.INSTANCE.createHeaders(companion.getInstance()));
      request.setRetryPolicy(this.createRetryPolicy());
      request.setTag("matches_settings_json_request_tag");
      return request;
   }

   /**
    * Follows the in-house handler's pattern, but the sports parser turns the array into a group.
    */
   private static final void handleMatchesResponse(PushSettingsLoader loader, JSONArray response) {
      if (response != null) {
         loader.handleGroupParsed(SportsSubscriptionParser.INSTANCE.buildMatchesGroup(response), PushSource.MATCHES);
      } else {
         Log.e("FCM_LOGGING", "Error loading sports matches push settings; result was null");
         loader.handleGroupParsed((PushSettingsGroup)null, PushSource.MATCHES);
      }
   }

   private static final void handleMatchesError(PushSettingsLoader loader, VolleyError error) {
      Intrinsics.checkNotNullParameter(error, "error");
      Log.e("FCM_LOGGING", "Error loading sports matches push settings", error);
      loader.handleGroupParsed((PushSettingsGroup)null, PushSource.MATCHES);
   }

   /**
    * Returns a new instance on each call, so the three requests never share one policy object.
    */
   private final RequestRetryPolicy createRetryPolicy() {
      return new RequestRetryPolicy(5000, 1, 0.0F);
   }

   /**
    * Mirrors buildMatchesRequest, with the teams config key, tag and handlers.
    */
   private final JsonArrayApiRequest buildTeamsRequest() {
      MainApplication.Companion companion = MainApplication.Companion;
      String url = UrlUtils.INSTANCE.toAbsoluteUrl(companion.getInstance().getConfigProperty("teams_push_config_url"));
      PushSettingsLoader loader = this;
      JsonArrayApiRequest request = new JsonArrayApiRequest(CollectionsKt.listOf(RequestOption.ADD_USER_AGENT), 0, url, null, response -> onTeamsResponse(this, (JSONArray)response), error -> handleTeamsError(loader, error));
      request.setDecorator(new RequestDecorator());
      request.setHeaders(RequestHeaderFactory.INSTANCE.createHeaders(companion.getInstance()));
      request.setRetryPolicy(this.createRetryPolicy());
      request.setTag("teams_settings_json_request_tag");
      return request;
   }

   private static final void handleTeamsResponse(PushSettingsLoader loader, JSONArray response) {
      if (response != null) {
         loader.handleGroupParsed(SportsSubscriptionParser.INSTANCE.buildTeamsGroup(response), PushSource.TEAMS);
      } else {
         Log.e("FCM_LOGGING", "Error loading sports teams push settings; result was null");
         loader.handleGroupParsed((PushSettingsGroup)null, PushSource.TEAMS);
      }
   }

   private static final void handleTeamsError(PushSettingsLoader loader, VolleyError error) {
      Intrinsics.checkNotNullParameter(error, "error");
      Log.e("FCM_LOGGING", "Error loading sports teams push settings", error);
      loader.handleGroupParsed((PushSettingsGroup)null, PushSource.TEAMS);
   }

   /**
    * Does nothing until all three sources have reported, so whichever response arrives last
    * triggers completion, in any order. If any group is null, the merge is skipped and failed is
    * set. result is still the in-house group, which may then be null or an unmerged tree.
    */
   private final void maybeFinishWithGroups() {
      if (this.inHouseLoaded && this.teamsLoaded && this.matchesLoaded) {
         if (this.inHouseGroup != null && this.teamsGroup != null && this.matchesGroup != null) {
            this.mergeGroups();
            Log.d("FCM_LOGGING", "finished loading and parsing push settings.");
         } else {
            Log.e("FCM_LOGGING", "Error loading push settings; one or more groups was null.");
            this.failed = true;
         }

         // The lock is also held in addListener, so adding a listener can never interleave with
         // setting result and notifying.
         synchronized(lock) {
            this.result = this.inHouseGroup;
            this.notifyListeners();
         }
      }
   }

   /**
    * Used when the sports sources are disabled. It completes as soon as the in-house source
    * reports, and the load fails only if that group is null.
    */
   private final void maybeFinishInHouse() {
      if (this.inHouseLoaded) {
         if (this.inHouseGroup == null) {
            Log.e("FCM_LOGGING", "Error loading or parsing in-house push settings.");
            this.failed = true;
         } else {
            Log.d("FCM_LOGGING", "finished loading and parsing push settings.");
         }

         synchronized(lock) {
            this.result = this.inHouseGroup;
            this.notifyListeners();
         }
      }
   }

   /**
    * Callers hold the lock. Each live listener receives result with the failure flag; a reference
    * whose listener has been collected is only logged. Afterwards loading is cleared and the list
    * is emptied, so each registration is called at most once.
    */
   private final void notifyListeners() {
      StringBuilder message = (new StringBuilder()).append("Notifying ");
      int count = this.listeners.size();
      Log.d("FCM_LOGGING", message.append(count).append(" callback listeners about parsed push settings.").toString());
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         PushSettingsListener listener = (PushSettingsListener)((WeakReference)iterator.next()).get();
         if (listener != null) {
            Log.d("FCM_LOGGING", "Notifying " + listener);
            if (this.failed) {
               // let the next request load the settings again
               this.expiryTime = 0L;
               listener.onPushSettingsLoaded(this.result, true);
            } else {
               listener.onPushSettingsLoaded(this.result, false);
            }
         } else {
            Log.d("FCM_LOGGING", "Reference to callback listener is lost.");
         }
      }

      this.loading = false;
      this.listeners.clear();
   }

   /**
    * Stores one source's group, where null means failure, marks that source as reported, then runs
    * the completion check chosen by enabled. The fields it writes are volatile, so whichever
    * thread runs the check sees the latest values.
    */
   private final void handleGroupParsed(PushSettingsGroup group, PushSettingsLoader.PushSource source) {
      switch (source) {
         case IN_HOUSE:
            this.inHouseGroup = group;
            Log.d("FCM_LOGGING", "finished in-house parsing: " + this.inHouseGroup);
            this.inHouseLoaded = true;
            break;
         case TEAMS:
            this.teamsGroup = group;
            Log.d("FCM_LOGGING", "finished teams parsing: " + this.teamsGroup);
            this.teamsLoaded = true;
            break;
         case MATCHES:
            this.matchesGroup = group;
            Log.d("FCM_LOGGING", "finished matches parsing: " + this.matchesGroup);
            this.matchesLoaded = true;
            break;
         default:
            throw new NoWhenBranchMatchedException();
      }

      if (this.enabled) {
         this.maybeFinishWithGroups();
      } else {
         this.maybeFinishInHouse();
      }
   }

   /**
    * The referent must be a PushSettingsListener, because notifyListeners casts it. If a load is
    * already running, the new reference simply waits in the list for that load's notification.
    */
   public final void addListener(WeakReference onPushSettingsLoadedListenerWeakReference) {
      Intrinsics.checkNotNullParameter(onPushSettingsLoadedListenerWeakReference, "onPushSettingsLoadedListenerWeakReference");
      synchronized(lock) {
         this.listeners.add(onPushSettingsLoadedListenerWeakReference);
         // Expiry worked through: after a load starts at time T, a listener added at T + 5 h gets
         // the cached result, while one added at T + 7 h starts a new load.
         if (this.result != null && System.currentTimeMillis() <= this.expiryTime) {
            this.notifyListeners();
         } else if (!this.loading) {
            // Expiry is set when the load starts, so the six-hour window counts from the request
            // rather than from the response.
            this.loading = true;
            // loaded settings stay valid for six hours
            this.expiryTime = System.currentTimeMillis() + 21600000L;
            // Every per-load field is reset, so groups or flags left from an earlier load cannot
            // complete this one early.
            this.inHouseLoaded = false;
            this.teamsLoaded = false;
            this.matchesLoaded = false;
            this.result = null;
            this.inHouseGroup = null;
            this.teamsGroup = null;
            this.matchesGroup = null;
            this.failed = false;
            RequestQueueProvider queue = RequestQueueProvider.INSTANCE;
            MainApplication.Companion companion = MainApplication.Companion;
            // Cancels requests still pending under these tags from an earlier load before new ones
            // are sent, so their responses are not delivered into the fresh state.
            queue.getQueue(companion.getInstance()).cancelAll("in_house_settings_json_request_tag");
            queue.getQueue(companion.getInstance()).cancelAll("teams_settings_json_request_tag");
            queue.getQueue(companion.getInstance()).cancelAll("matches_settings_json_request_tag");
            if (PushPreferences.isPrefFlagEnabled()) {
               FeatureToggle.doNothing();
            }

            // The in-house request is always sent, and the other two only when enabled, which
            // matches the completion check handleGroupParsed uses.
            queue.addToQueue(this.buildInHouseRequest(), companion.getInstance());
            if (this.enabled) {
               JsonArrayApiRequest teamsRequest = this.buildTeamsRequest();
               JsonArrayApiRequest matchesRequest = this.buildMatchesRequest();
               queue.addToQueue(teamsRequest, companion.getInstance());
               queue.addToQueue(matchesRequest, companion.getInstance());
            }
         }

      }
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      private Companion() {
      }
   }

   /**
    * Identifies which request a parsed group came from; handleGroupParsed switches on it.
    */
   private static enum PushSource {
      IN_HOUSE,
      TEAMS,
      MATCHES;

      private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
   }
}
