/*
 * Full-screen, non-cancelable dialog that reports how many of a known number of items are done. It
 * uses an arc progress view, a dots animation, a random tip and, for non-pro users, an ad banner.
 * Callers set the total, show the dialog, then feed counts through setProgress. When the count
 * reaches the total, the arc turns green at 100, the dots stop and the status and button switch to
 * completion text. Values set before onCreate, such as button visibility and status, are kept in
 * fields and applied once the layout exists.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.locker.store.AppConfig;

import com.galberia.applocker.R;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import g3.AnalyticsLogger;

public class ProgressDialog extends Dialog implements DialogInterface.OnCancelListener {
    TextView tipsText;
    TextView statusText;
    AdView adView;
    int buttonVisibility = View.VISIBLE;
    DilatingDotsProgressBar progressDots;
    ArcProgress donutProgress;
    Button button;
    private Context context;
    private int progress = 0;
    private String status = null;
    private int total;
    private int[] tips = {
            R.string.tip_4
    };
    boolean firstShow = true;

    public ProgressDialog(Context context) {
        super(context, R.style.FullScreenDialogStyle);
        this.context = context;
    }

    private String getRandomTip() {
        // Math.random() is below 1, so the scaled value truncates to an index from 0 to length
        // minus 1; with the single tip it is always 0.
        return context.getResources().getString(this.tips[(int) (Math.random() * this.tips.length)]);
    }

    private void loadAd() {
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {

            // A failed load hides the banner so it takes no space; a successful load makes it
            // visible.
            public void onAdFailedToLoad(LoadAdError error) {
                adView.setVisibility(View.GONE);
            }

            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadAdIfFree() {
        if (!AppConfig.getInstance(getContext()).getSettingsStore().isPro()) {
            loadAd();
        }
    }

    void findViews() {
        tipsText = (TextView) findViewById(R.id.tips_text);
        statusText = (TextView) findViewById(R.id.text_status);
        adView = (AdView) findViewById(R.id.banner_adView);
        progressDots = (DilatingDotsProgressBar) findViewById(R.id.progress);
        donutProgress = (ArcProgress) findViewById(R.id.donut_progress);
        button = (Button) findViewById(R.id.button);
    }

    public void cancel() {
        // Stops the dots, cancels the dialog, then releases the ad view if one was found.
        progressDots.hideNow();
        super.cancel();
        if (adView != null) {
            adView.destroy();
        }
    }

    public int getTotal() {
        return total;
    }

    public void setButtonVisibility(int visibility) {
        // Stored so onCreate can reapply it after findViews has run.
        buttonVisibility = visibility;
        button.setVisibility(visibility);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Negative counts are ignored, leaving the text and the arc unchanged.
        if (progress >= 0) {
            donutProgress.setBottomText(progress + "/" + this.total);

            // Completion branch: at 8 of 8, the text reads 8/8, the arc goes green at 100, and the
            // status and button show completion strings.
            if (progress == total) {
                donutProgress.setProgress(100);
                donutProgress.setFinishedStrokeColor(ContextCompat.getColor(context, R.color.green));
                progressDots.hideNow();
                statusText.setText(context.getString(R.string.complete));
                button.setText(context.getString(R.string.txt_ok));
            }
            // The percentage is computed in float and truncated: 3 of 8 gives 37.5, shown as 37.
            float per = (float) progress / (float) total * 100;
            if (donutProgress != null) {
                donutProgress.setProgress(((int) (per)));
            }
        }
    }

    public void setTotal(int number) {
        this.total = number;
    }

    public void onCancel(DialogInterface dialogInterface) {
        getContext();
    }

    protected void onCreate(Bundle inState) {
        // Runs before the content is set so the window draws behind the system bars; the inset
        // listener below then moves the root view back inside them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(inState);
        setOnCancelListener(this);
        AnalyticsLogger.logVaultImportExportDialogOpen(context);
        firstShow = false;
        setContentView(R.layout.progress_multi_items);
        findViews();
        // Applies any visibility chosen before the views existed.
        setButtonVisibility(buttonVisibility);
        tipsText.setText(getRandomTip());
        progressDots.showNow();
        if (!AppConfig.getInstance(getContext()).getSettingsStore().isPro()) {
            loadAdIfFree();
        } else {
            adView.setVisibility(View.GONE);
        }
        if (status != null) {
            statusText.setText(status);
        }

        // Back presses and outside touches cannot cancel, so the dialog closes only through an
        // explicit call.
        setCancelable(false);
        donutProgress.setProgress(0);
        // Uses the total set before showing; with no setTotal call, this reads 0/0.
        donutProgress.setBottomText("0/" + total);
        // apply the window insets as margins of the root view
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, insets) -> {
            Insets si = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = si.left;
            mlp.bottomMargin = si.bottom;
            mlp.rightMargin = si.right;
            mlp.topMargin = si.top;
            v.setLayoutParams(mlp);
            // Each system-bar inset becomes the matching margin of the root view; consuming the
            // insets keeps them from also reaching child views.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
