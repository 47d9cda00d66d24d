/*
 * Drives one WebView, either top-level or lower-level, by reacting to its page callbacks and link
 * clicks and publishing the results through lazily created LiveData holders. These hold the page
 * URL, a finished flag, back-navigation state, image visibility, blank-page visibility, access
 * token, URL for another WebView and a partner-app flag. shouldOverrideUrlLoading checks in order:
 * reload of the same URL, logout-page rewrites, access-token capture, the nativeapp close links
 * (which load about:blank), opening links outside the app, handing links to another WebView, and
 * the cache-buster reload. The webViewInstance field picks which branches apply. Holders written
 * with setValue must be written on the main thread, while postValue may be called from any thread.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.lifecycle.MutableLiveData;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.external.ReferrerStore;
import app.navigation.UrlHelper;

import app.util.AppNavRouter;
import app.util.PageType;
import app.util.UrlAppTagger;
import app.util.UrlUtils;
import app.util2.CookieUtils;
import app.util2.GeneralUrlUtils;
import app.util2.StringUtils;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.webview.MainContentWebView;

import java.util.List;
import java.util.ListIterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MainContentWebViewClient extends ErrorNotifyingWebViewClient {
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   /**
    * Each Lazy builds its empty MutableLiveData only on the first getter call, so every getter
    * returns the same holder for the life of this client.
    */
   private final Lazy accessToken$delegate = LazyKt.lazy(MainContentWebViewClient::accessToken_delegate$lambda$0);
   private final Lazy blankPageVisible$delegate = LazyKt.lazy(MainContentWebViewClient::blankPageVisible_delegate$lambda$1);
   private final Lazy canGoBack$delegate = LazyKt.lazy(MainContentWebViewClient::canGoBack_delegate$lambda$2);
   private final Lazy imageVisible$delegate = LazyKt.lazy(MainContentWebViewClient::imageVisible_delegate$lambda$3);
   private final Lazy otherWebViewUrl$delegate = LazyKt.lazy(MainContentWebViewClient::otherWebViewUrl_delegate$lambda$4);
   private final Lazy pageFinished$delegate = LazyKt.lazy(MainContentWebViewClient::pageFinished_delegate$lambda$5);
   private final Lazy pageUrl$delegate = LazyKt.lazy(MainContentWebViewClient::pageUrl_delegate$lambda$6);
   private final Lazy partnerAppOpened$delegate = LazyKt.lazy(MainContentWebViewClient::partnerAppOpened_delegate$lambda$7);
   /**
    * Selects behavior: LOWER_LEVEL_WEB_VIEW enables the blank-page, history, image and canGoBack
    * handling; isTopLevel() decides whether links are forwarded to another WebView.
    */
   private final WebViewInstance webViewInstance;

   public MainContentWebViewClient(WebViewInstance webViewInstance) {
      super();
      this.webViewInstance = webViewInstance;
   }

   private static final MutableLiveData accessToken_delegate$lambda$0() {
      return new MutableLiveData();
   }

   private static final MutableLiveData blankPageVisible_delegate$lambda$1() {
      return new MutableLiveData();
   }

   private static final MutableLiveData canGoBack_delegate$lambda$2() {
      return new MutableLiveData();
   }

   private static final MutableLiveData imageVisible_delegate$lambda$3() {
      return new MutableLiveData();
   }

   private static final MutableLiveData otherWebViewUrl_delegate$lambda$4() {
      return new MutableLiveData();
   }

   private static final MutableLiveData pageFinished_delegate$lambda$5() {
      return new MutableLiveData();
   }

   private static final MutableLiveData pageUrl_delegate$lambda$6() {
      return new MutableLiveData();
   }

   private static final MutableLiveData partnerAppOpened_delegate$lambda$7() {
      return new MutableLiveData();
   }

   /**
    * Completion of the visual-state request from onPageCommitVisible; blank-page visibility is
    * posted only when the id matches the one passed there, so other requests are ignored.
    */
   private static final void onVisualStateCallback$lambda$10(MainContentWebViewClient client, long requestId) {
      Log.d("MainContentWebViewCl", "postVisualStateCallback - onComplete: " + requestId);
      if (requestId == 123456789L) {
         client.getBlankPageVisible().postValue(Boolean.TRUE);
      }

   }

   public final MutableLiveData getAccessToken() {
      return (MutableLiveData)this.accessToken$delegate.getValue();
   }

   public final MutableLiveData getBlankPageVisible() {
      return (MutableLiveData)this.blankPageVisible$delegate.getValue();
   }

   public final MutableLiveData getCanGoBack() {
      return (MutableLiveData)this.canGoBack$delegate.getValue();
   }

   public final MutableLiveData getImageVisible() {
      return (MutableLiveData)this.imageVisible$delegate.getValue();
   }

   public final MutableLiveData getOtherWebViewUrl() {
      return (MutableLiveData)this.otherWebViewUrl$delegate.getValue();
   }

   public final MutableLiveData getPageFinished() {
      return (MutableLiveData)this.pageFinished$delegate.getValue();
   }

   public final MutableLiveData getPageUrl() {
      return (MutableLiveData)this.pageUrl$delegate.getValue();
   }

   public final MutableLiveData getPartnerAppOpened() {
      return (MutableLiveData)this.partnerAppOpened$delegate.getValue();
   }

   private final boolean isCloseAccountUrl(String urlString) {
      if (StringUtils.isNullOrEmpty(urlString)) {
         return false;
      } else {
         try {
            Uri uri = Uri.parse(urlString);
            String serverHost = uri.getHost();
            String urlScheme = uri.getScheme();
            return Intrinsics.areEqual(serverHost, "closeaccount") && Intrinsics.areEqual(urlScheme, "nativeapp");
         } catch (Exception e) {
            Log.d("customer_management", "uri exception checking account host/scheme: " + urlString + ", error: " + e.getMessage());
            return false;
         }
      }
   }

   private final boolean isCloseAfterAccessTokenUrl(String urlString) {
      if (StringUtils.isNullOrEmpty(urlString)) {
         return false;
      } else {
         try {
            Uri uri = Uri.parse(urlString);
            String serverHost = uri.getHost();
            String urlScheme = uri.getScheme();
            return Intrinsics.areEqual(serverHost, "closeafteraccesstoken") && Intrinsics.areEqual(urlScheme, "nativeapp");
         } catch (Exception e) {
            Log.d("MainContentWebViewCl", "uri exception checking account host/scheme: " + urlString + " , error:  " + e.getMessage());
            return false;
         }
      }
   }

   /**
    * If the current URL differs from the original one, an original of about:blank counts as
    * internal, as does a change where exactly one of the two is an app-nav URL (the XOR). In all
    * other cases, including equal URLs, only a "?from=404" marker in url makes it internal.
    */
   private final boolean isInternalNavigation(WebView webView, String url) {
      if (!Intrinsics.areEqual(webView.getUrl(), webView.getOriginalUrl())) {
         if (Intrinsics.areEqual(webView.getOriginalUrl(), "about:blank")) {
            return true;
         }

         AppNavRouter appNavRouter = AppNavRouter.INSTANCE;
         boolean wasAppNav = appNavRouter.isAppNavUrl(webView.getOriginalUrl());
         if (appNavRouter.isAppNavUrl(webView.getUrl()) ^ wasAppNav) {
            return true;
         }
      }

      return StringsKt.contains(url, "?from=404", false);
   }

   /**
    * A logout page with neither nativeapp target; once shouldOverrideUrlLoading appends the
    * closeaccount target, the result no longer matches here and is not rewritten a second time.
    */
   private final boolean isLogoutPageUrl(String url) {
      return StringsKt.contains(url, "abmelden.html", false)
         && !StringsKt.contains(url, "targetUrl=nativeapp%3A%2F%2Fcloseaccount", false)
         && !StringsKt.contains(url, "targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken", false);
   }

   private final boolean isLogoutRedirectUrl(String url) {
      return StringsKt.contains(url, "logoutredirect", false);
   }

   /**
    * Matches the logout page that already targets closeafteraccesstoken; rewriteLogoutUrl turns
    * such a URL into one with the closeaccount target.
    */
   private final boolean isLogoutWithAccessTokenUrl(String url) {
      return StringsKt.contains(url, "abmelden.html", false)
         && StringsKt.contains(url, "targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken", false);
   }

   /**
    * True only when the current page is an Outbrain URL and the target classifies as
    * MISCELLANEOUS.
    */
   private final boolean isPartnerAppUrl(WebView webView, String urlToOpen) {
      return UrlUtils.INSTANCE.isOutbrainUrl(webView.getUrl()) && UrlUtils.INSTANCE.classifyUrl(urlToOpen, false) == PageType.MISCELLANEOUS;
   }

   @Override
   public void onPageCommitVisible(WebView view, String url) {
      super.onPageCommitVisible(view, url);
      Log.d("MainContentWebViewCl", "onPageCommitVisible for webViewInstance: " + this.webViewInstance + " + for url: " + url);
      // Only the lower-level instance reacts to a committed about:blank. When visual-state
      // callbacks are supported, blank-page visibility waits until the blank frame is ready to
      // draw; otherwise it is posted at once.
      if (Intrinsics.areEqual(url, "about:blank") && this.webViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
         Log.d("MainContentWebViewCl", "onBlankPageVisible on lower level WebView");
         if (WebViewFeature.isFeatureSupported("VISUAL_STATE_CALLBACK")) {
            WebViewCompat.postVisualStateCallback(view, 123456789L, requestId -> onVisualStateCallback$lambda$10(this, requestId));
         } else {
            this.getBlankPageVisible().postValue(Boolean.TRUE);
         }
      }

   }

   @Override
   public void onPageFinished(WebView webView, String url) {
      super.onPageFinished(webView, url);
      Log.d("MainContentWebViewCl", "onPageFinished for webViewInstance: " + this.webViewInstance + " + for url: " + url);
      // Clearing history after the blank page loads makes the back/forward list restart from that
      // blank page.
      if (Intrinsics.areEqual(url, "about:blank") && this.webViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
         Log.d("MainContentWebViewCl", "clearing history of lower level webView");
         webView.clearHistory();
      }

      // Blank pages never set pageFinished, and a real page posts it only when progress has
      // reached 100.
      if (!Intrinsics.areEqual(url, "about:blank") && webView.getProgress() == 100) {
         this.getPageFinished().postValue(Boolean.TRUE);
      }

      if (this.webViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
         boolean imageVisible = !UrlUtils.INSTANCE.isMiscellaneous(url) && url != null && StringsKt.contains(url, "#bild-", false);
         this.getImageVisible().postValue(imageVisible);
      }

   }

   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // about:blank leaves pageUrl and canGoBack unchanged, so observers keep the state of the
      // last real page.
      if (!Intrinsics.areEqual(url, "about:blank")) {
         this.getPageUrl().setValue(url);
         if (this.webViewInstance == WebViewInstance.LOWER_LEVEL_WEB_VIEW) {
            // Assumes the view is a MainContentWebView; back is offered only when the previous
            // history entry is not the blank page.
            this.getCanGoBack().setValue(view.canGoBack() && !((MainContentWebView)view).isPreviousBlank());
         }
      }

   }

   @Override
   public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Passes straight to the superclass with no handling of its own.
      super.onReceivedSslError(view, handler, error);
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView webView, String url) {
      Log.d("MainContentWebViewCl", "shouldOverrideUrlLoading: url: " + url + ", webview.url: " + webView.getUrl() + ", orig: " + webView.getOriginalUrl());
      // A click on the URL already shown reloads the page and consumes the navigation instead of
      // loading a second copy.
      if (webView.getUrl() != null && Intrinsics.areEqual(webView.getUrl(), url)) {
         // the cache mode flag is left at its default value
         WebViewCachePolicy.applyCacheMode$default(WebViewCachePolicy.instance, webView, url, false, 4, null);
         webView.reload();
         return true;
      } else if (this.isLogoutWithAccessTokenUrl(url)) {
         WebViewCachePolicy.applyCacheMode$default(WebViewCachePolicy.instance, webView, url, false, 4, null);
         webView.loadUrl(this.rewriteLogoutUrl(url));
         return true;
      } else if (this.isLogoutPageUrl(url)) {
         WebViewCachePolicy.applyCacheMode$default(WebViewCachePolicy.instance, webView, url, false, 4, null);
         // The appended target makes isLogoutPageUrl false for the new URL, so its own navigation
         // is not rewritten again.
         String logoutUrl = GeneralUrlUtils.appendParams(url, new String[]{"targetUrl=nativeapp%3A%2F%2Fcloseaccount"});
         webView.loadUrl(logoutUrl);
         return true;
      } else {
         boolean hasAccessToken;
         if (!StringsKt.contains(url, UrlUtils.INSTANCE.getAccountUrl(), false) && !StringsKt.contains(url, "nativeapp", false)
            || !StringsKt.contains(url, "accessToken=", false)) {
            hasAccessToken = false;
         } else {
            hasAccessToken = true;
         }

         if (hasAccessToken) {
            // May be null when the split does not yield exactly two parts, and that null is still
            // stored, clearing the previous token.
            String newAccessToken = this.extractAccessToken(url);
            Log.d("MainContentWebViewCl", "parsing and sending along accessToken: " + this.getAccessToken());
            this.getAccessToken().setValue(newAccessToken);
         }

         // The token capture above runs first, so a close-after-token link publishes its token
         // before the blank page replaces the content; a null current URL is stored as "".
         if (this.isCloseAfterAccessTokenUrl(url)) {
            Log.d("MainContentWebViewCl", "host/scheme to close screen after access token was detected; loading blank page instead");
            ReferrerStore.INSTANCE.storeReferrer(webView.getUrl() != null ? webView.getUrl() : "");
            webView.loadUrl("about:blank");
            return true;
         } else if (this.isCloseAccountUrl(url)) {
            Log.d("MainContentWebViewCl", "host/scheme to close screen after logout was detected; loading blank page instead");
            // Logout clears the token before flushing cookies and blanking the page.
            this.getAccessToken().setValue(null);
            CookieUtils.flushCookies();
            ReferrerStore.INSTANCE.storeReferrer(webView.getUrl() != null ? webView.getUrl() : "");
            webView.loadUrl("about:blank");
            return true;
         } else {
            // External links are miscellaneous URLs with a host or a mailto scheme, excluding
            // logout redirects. They open outside the WebView, with the partner-app flag posted
            // first when they come from an Outbrain page.
            if (UrlUtils.INSTANCE.isMiscellaneous(url)) {
               if (UrlUtils.INSTANCE.hasHost(url) || UrlUtils.INSTANCE.isMailto(url)) {
                  if (!this.isLogoutRedirectUrl(url)) {
                     Log.d("MainContentWebViewCl", "handleUrlInPartnerAppOrChromeTab: " + url);
                     if (this.isPartnerAppUrl(webView, url)) {
                        this.getPartnerAppOpened().postValue(Boolean.TRUE);
                     }

                     UrlHelper urlHelper = UrlHelper.INSTANCE;
                     Context context = webView.getContext();
                     urlHelper.openExternalUrl(url, context);
                     return true;
                  }
               }
            }

            // The top-level WebView does not load foreign navigations itself; it publishes them
            // through otherWebViewUrl and consumes the event.
            if (this.webViewInstance.isTopLevel()
               && !this.isInternalNavigation(webView, url)
               && (UrlUtils.INSTANCE.hasHost(url) || UrlUtils.INSTANCE.isMailto(url))
               && !this.isLogoutRedirectUrl(url)) {
               Log.d("MainContentWebViewCl", "urlForDifferentWebView: " + url);
               this.getOtherWebViewUrl().setValue(url);
               return true;
            } else {
               // The lower-level WebView records the current page as referrer for every navigation
               // that reaches this point.
               if (!this.webViewInstance.isTopLevel()) {
                  ReferrerStore.INSTANCE.storeReferrer(webView.getUrl() != null ? webView.getUrl() : "");
               }

               // The cache buster applies only on the lower-level WebView, when enabled app-wide,
               // for a non-blank, non-internal URL with a host.
               if (MainApplication.Companion.getInstance().isCacheBusterEnabled()
                  && !this.webViewInstance.isTopLevel()
                  && !Intrinsics.areEqual(url, "about:blank")
                  && !this.isInternalNavigation(webView, url)
                  && UrlUtils.INSTANCE.hasHost(url)) {
                  if (!this.isLogoutRedirectUrl(url)) {
                     // The tagged URL is loaded here and the original navigation is consumed by
                     // returning true.
                     String cacheBusterUrl = UrlAppTagger.INSTANCE.addAppParam(url);
                     Log.d("MainContentWebViewCl", "loading url with cache Buster on lower level WebView: " + cacheBusterUrl);
                     WebViewCachePolicy.applyCacheMode$default(WebViewCachePolicy.instance, webView, cacheBusterUrl, false, 4, null);
                     webView.loadUrl(cacheBusterUrl);
                     return true;
                  } else {
                     // Logout redirects skip the tag; returning false lets the WebView load the
                     // URL as given.
                     WebViewCachePolicy.applyCacheMode$default(WebViewCachePolicy.instance, webView, url, false, 4, null);
                     return false;
                  }
               } else {
                  // Returning false lets the WebView load the URL unchanged, after the cache mode
                  // is applied.
                  WebViewCachePolicy.applyCacheMode$default(WebViewCachePolicy.instance, webView, url, false, 4, null);
                  return false;
               }
            }
         }
      }
   }

   // splits on the token parameter and drops trailing empty parts; a token is found only for exactly two parts
   private final String extractAccessToken(String url) {
      List<String> parts = (new Regex("accessToken=")).split(url, 0);
      List<String> trimmedParts;
      trimming: {
         if (!parts.isEmpty()) {
            // Walks back from the end; after previous() returns the last non-empty part,
            // nextIndex() is its index, so take(nextIndex() + 1) keeps everything up to and
            // including it.
            ListIterator<String> iterator = parts.listIterator(parts.size());

            while(iterator.hasPrevious()) {
               if (iterator.previous().length() != 0) {
                  trimmedParts = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                  break trimming;
               }
            }
         }

         // Reached when the list is empty or every part is empty.
         trimmedParts = CollectionsKt.emptyList();
      }

      String[] accessTokenParts = trimmedParts.toArray(new String[0]);
      return accessTokenParts.length == 2 ? accessTokenParts[1] : null;
   }

   /**
    * Returns url unchanged unless it is a logout page targeting closeafteraccesstoken, in which
    * case that target becomes closeaccount.
    */
   private final String rewriteLogoutUrl(String url) {
      return !StringsKt.contains(url, "abmelden.html", false) || !StringsKt.contains(url, "targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken", false)
         ? url
         : StringsKt.replace(url, "targetUrl=nativeapp%3A%2F%2Fcloseafteraccesstoken", "targetUrl=nativeapp%3A%2F%2Fcloseaccount", false);
   }

   /**
    * Holds no members; the public constructor with the marker only delegates to the private one.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
