/*
 * Provides a shared activity base that inflates the subclass's layout, wires the toolbar and
 * buttons, and finishes with a fade on back. onCreate registers the back callback before
 * setupViews runs, so the primary button can reach it through getBackCallback. setupViews picks a
 * background drawable by dark mode and sets it on the image view. If that view is not found yet,
 * it retries once on the main looper after 300 ms, and onDestroy drops that pending retry.
 * Subclasses supply getLayoutResId and may override openNavigation and navigateHome.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.EdgeToEdgeHelper;
import app.util.UrlUtils;
import app.util2.ColorUtils;
import app.util2.DarkModeDetector;
import app.util2.ImageUtils;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;

import app.navigation.UrlHelper;
import app.theme.ThemeAttrs;

public abstract class BaseActivity extends AppCompatActivity {
    private final EdgeToEdgeHelper uiHelper = new EdgeToEdgeHelper();
    /**
     * Set only in registerBackCallback, so it stays null until onCreate has run;
     * onPrimaryButtonClick checks for that.
     */
    private OnBackPressedCallback backCallback;
    /**
     * Created only when the image view is missing during setup; onDestroy uses it to drop the
     * delayed retry.
     */
    private Handler handler;

    private final void registerBackCallback() {
        // The callback is added enabled, with this activity as lifecycle owner, so the dispatcher
        // removes it once the activity is destroyed.
        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        // Back press finishes the activity with a fade transition
        backCallback = OnBackPressedDispatcherKt.addCallback(dispatcher, this, true, callback -> {
            BaseActivity baseActivity = this;
            baseActivity.finish();
            baseActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // The Kotlin addCallback extension takes a function returning Unit, so the lambda must
            // return it.
            return Unit.INSTANCE;
        });
    }

    private final void setupViews() {
        // Must run before every findViewById below. The subclass layout decides which views exist,
        // so each lookup may return null.
        setContentView(getLayoutResId());

        Toolbar toolbar = findViewById(R.id.xml_toolbar);
        if (toolbar != null) {
            // Blanks the title so the bar shows no text; a null toolbar is still passed to
            // setSupportActionBar as is.
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);

        int backgroundResId;
        // Dark mode is read from the application instance, not from this activity's own
        // configuration.
        if (DarkModeDetector.isDarkMode(MainApplication.Companion.getInstance())) {
            backgroundResId = 2131231151;
        } else {
            backgroundResId = 2131231006;
        }

        // Kept in a Ref so the delayed lambda can write the retried lookup back into the same
        // holder.
        Ref.ObjectRef<View> imageView = new Ref.ObjectRef<>();
        imageView.element = findViewById(R.id.xml_image);

        // Unlike the toolbar and image, these two are used below without null checks, so any
        // layout returned by getLayoutResId must contain both.
        ImageButton primaryButton = findViewById(R.id.xml_freemium_button);
        ImageButton backButton = findViewById(R.id.xml_back_button);

        if (imageView.element != null) {
            ImageUtils.setImageIfChanged((ImageView) imageView.element, backgroundResId, this);
        } else {
            // Retries the image lookup after a short delay
            handler = new Handler(Looper.getMainLooper());
            // Retries only once; if the view is still absent after 300 ms, no background image is
            // set.
            handler.postDelayed(() -> {
                BaseActivity baseActivity = this;
                BaseActivity.loadBackgroundImageDelayed(baseActivity, imageView, backgroundResId);
            }, 300L);
        }

        ColorUtils colorUtils = ColorUtils.INSTANCE;
        // Both buttons are tinted with the same theme attribute but use different drawables.
        primaryButton.setBackground(colorUtils.getTintedDrawable(2131231052, 2130968866, this));
        primaryButton.setOnClickListener(view -> {
            BaseActivity baseActivity = this;
            BaseActivity.onPrimaryButtonClick(baseActivity, view);
        });

        backButton.setBackground(colorUtils.getTintedDrawable(2131230947, 2130968866, this));
        backButton.setOnClickListener(view -> {
            BaseActivity baseActivity = this;
            BaseActivity.onBackButtonClick(baseActivity, view);
        });

        ImageView appLogo = toolbar != null ? (ImageView) toolbar.findViewById(R.id.xml_toolbar_spon_logo) : null;
        if (appLogo != null) {
            appLogo.setOnClickListener(view -> {
                BaseActivity baseActivity = this;
                BaseActivity.onToolbarIconClick(baseActivity, view);
            });
        }

        ImageView menuButton = toolbar != null ? (ImageView) toolbar.findViewById(R.id.xml_image) : null;
        if (menuButton != null) {
            menuButton.setOnClickListener(view -> {
                BaseActivity baseActivity = this;
                BaseActivity.onMenuButtonClick(baseActivity, view);
            });
        }
    }

    /**
     * Does nothing once the activity is finishing, so a retry that fires during teardown skips the
     * lookup.
     */
    private static final void loadBackgroundImageDelayed(BaseActivity baseActivity, Ref.ObjectRef<View> imageViewRef, int backgroundResId) {
        if (!baseActivity.isFinishing()) {
            imageViewRef.element = baseActivity.findViewById(R.id.xml_image);
            if (imageViewRef.element != null) {
                ImageUtils.setImageIfChanged((ImageView) imageViewRef.element, backgroundResId, baseActivity);
            }
        }
    }

    /**
     * Invokes the back callback directly, giving the same finish-with-fade as a system back press;
     * does nothing before registerBackCallback has run.
     */
    private static final void onPrimaryButtonClick(BaseActivity baseActivity, View view) {
        OnBackPressedCallback backCallback = baseActivity.getBackCallback();
        if (backCallback != null) {
            backCallback.handleOnBackPressed();
        }
    }

    private static final void onBackButtonClick(BaseActivity baseActivity, View view) {
        baseActivity.navigateHome();
    }

    private static final void onToolbarIconClick(BaseActivity baseActivity, View view) {
        baseActivity.navigateHome();
    }

    private static final void onMenuButtonClick(BaseActivity baseActivity, View view) {
        baseActivity.openNavigation();
    }

    public abstract int getLayoutResId();

    protected final EdgeToEdgeHelper getUiHelper() {
        return uiHelper;
    }

    public OnBackPressedCallback getBackCallback() {
        return backCallback;
    }

    public void openNavigation() {
        UrlHelper.INSTANCE.openUrl(UrlUtils.INSTANCE.getAccountUrl(), this);
    }

    public void navigateHome() {
        UrlHelper.openHome(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBackCallback();
        setupViews();
        // Runs after setupViews so the banner container can be found in the inflated layout; the
        // theme attribute resolved on it sets the status bar style.
        ColorUtils.applyStatusBarStyle(this, ThemeAttrs.resolveAttr(findViewById(R.id.xml_banner_container), 2130968901));
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending post, so the 300 ms retry cannot touch views after
        // destroy.
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
