/*
 * Edits the lock-screen theme: the LockTheme loaded from AppConfig in onCreateView is shown
 * through applyTheme on small preview views. Each row click either toggles the hide-icon flag or
 * opens a dialog, and each accepted change mutates the shared theme field, saves it with
 * AppConfig.updateTheme and calls applyTheme again. Background changes come back through
 * onColorPicked from SetBackgroundDialog; an image background holds a persistable URI read
 * permission that is released before the background is replaced or reset.
 */
package app.fragments2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialog.SetBackgroundDialog;
import app.locker.store.AppConfig;
import model.LockTheme;
import g3.AnalyticsLogger;

public class ThemeFragment extends Fragment implements View.OnClickListener, SetBackgroundDialog.ColorPickedListener {

    View setBackgroundRow;
    View setTextColorRow;
    View setIconColorRow;
    View setPatternColorRow;
    View hideIconRow;
    ImageView backgroundImage;
    ImageView textColorView;
    ImageView iconsColorView;
    ImageView patternColorView;
    CheckBox hideIconCheckBox;
    Button resetButton;

    /**
     * Shared by every handler; changes are made in place and then saved.
     */
    LockTheme theme;
    /**
     * Set only by the one-argument constructor; null after the system recreates the fragment
     * through the empty constructor, a case onClick handles.
     */
    ActivityResultLauncher<String[]> pickBackgroundLauncher;

    /**
     * The fragment manager needs a public no-argument constructor to recreate the fragment.
     */
    public ThemeFragment() {
    }

    public ThemeFragment(ActivityResultLauncher<String[]> pickBackgroundLauncher) {
        this.pickBackgroundLauncher = pickBackgroundLauncher;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_theme, container, false);
        // Loaded here so onViewCreated can pass it to applyTheme.
        theme = AppConfig.getInstance(getContext()).loadTheme();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
        AnalyticsLogger.logEvent(getContext(), "event_open_theme_settings", null);

        setBackgroundRow = view.findViewById(R.id.layout_setBackground);
        setTextColorRow = view.findViewById(R.id.layout_setTextColor);
        setIconColorRow = view.findViewById(R.id.layout_setIconColor);
        setPatternColorRow = view.findViewById(R.id.layout_setPatternColor);
        hideIconRow = view.findViewById(R.id.layout_hide_icon);
        hideIconCheckBox = view.findViewById(R.id.cb_hide_icon);
        resetButton = view.findViewById(R.id.btn_reset);

        setBackgroundRow.setOnClickListener(this);
        setTextColorRow.setOnClickListener(this);
        setIconColorRow.setOnClickListener(this);
        setPatternColorRow.setOnClickListener(this);
        hideIconRow.setOnClickListener(this);
        resetButton.setOnClickListener(this);


        backgroundImage = view.findViewById(R.id.iv_background_details);
        textColorView = view.findViewById(R.id.iv_text_color);
        iconsColorView = view.findViewById(R.id.iv_icons_color);
        patternColorView = view.findViewById(R.id.iv_pattern_color);

        applyTheme(theme);
    }

    /**
     * True only when attached with a context and the activity is not finishing; dialogs are shown
     * only in that state.
     */
    private boolean hasActiveActivity() {
        return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Registers the shown dialog with a TabbedActivity host; if show throws, the error is dropped
     * and the dialog is not registered.
     */
    private void showDialog(Dialog dialog) {
        if (!hasActiveActivity()) {
            return;
        }

        try {
            dialog.show();
            // Other hosts still show the dialog; only TabbedActivity tracks it as its current
            // dialog.
            if (getActivity() instanceof TabbedActivity) {
                ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * A null color means the default background; any other value becomes a solid color.
     */
    @Override
    public void onColorPicked(@Nullable Integer selectedColor) {
        // Releases the read grant the old image background held, if there was one, since the
        // background is replaced next.
        releaseUriPermission();
        // background type: 1 = default, 2 = color, 3 = image
        if (selectedColor == null) {
            theme.backgroundType = 1;
        } else {
            theme.backgroundType = 2;
            // Stored as a signed decimal string, e.g. opaque red 0xFFFF0000 becomes "-65536",
            // which applyTheme parses back.
            theme.backgroundData = Integer.toString(selectedColor);
        }
        // Saved before applyTheme so the stored and displayed themes match.
        AppConfig.getInstance(getContext()).updateTheme(theme);
        applyTheme(theme);
    }

    /**
     * Sets the background preview for types 1 (cleared), 2 (solid color) and 3 (image URI); any
     * other type leaves it unchanged. It then colors the three swatches, syncs the checkbox and
     * keeps the passed object as the current theme.
     */
    public void applyTheme(LockTheme theme) {
        if (theme.backgroundType == 1) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundColor(Color.TRANSPARENT);
        } else if (theme.backgroundType == 2) {
            backgroundImage.setImageDrawable(null);
            try {
                // A value that does not parse as an int is reported to Crashlytics and the preview
                // keeps its earlier background.
                backgroundImage.setBackgroundColor(Integer.parseInt(theme.backgroundData));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } else if (theme.backgroundType == 3) {
            backgroundImage.setBackgroundColor(Color.TRANSPARENT);
            // override(100) has Glide decode the image at a small size for the preview rather than
            // at full resolution.
            Glide.with(this).load(Uri.parse(theme.backgroundData)).apply(new RequestOptions().override(100)).into(backgroundImage);
        }
        // The swatches show the three theme colors as plain background fills.
        textColorView.setBackgroundColor(theme.textColor);
        iconsColorView.setBackgroundColor(theme.iconsColor);
        patternColorView.setBackgroundColor(theme.patternColor);

        // showIcon 1 means the icon is shown, so the box is unchecked; 0 checks it; other values
        // leave the box alone.
        if (theme.showIcon == 1) {
            hideIconCheckBox.setChecked(false);
        } else if (theme.showIcon == 0) {
            hideIconCheckBox.setChecked(true);
        }
        // Keeps this.theme pointing at the passed object, so later edits change that object.
        this.theme = theme;
    }


    /**
     * Only image backgrounds (type 3) hold a URI grant; a failing release is recorded rather than
     * thrown.
     */
    void releaseUriPermission() {
        if (theme.backgroundType == 3) {
            try {
                getContext().getContentResolver().releasePersistableUriPermission(Uri.parse(theme.backgroundData), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks after detach are ignored, since each branch needs a context.
        if (getContext() == null) return;
        switch (view.getId()) {
            case R.id.layout_hide_icon:
                // Toggles between 1 and 0 and keeps the checkbox in step; the event is logged only
                // when hiding.
                if (theme.showIcon == 1) {
                    AnalyticsLogger.logEvent(getContext(), "event_theme_hide_icon", null);
                    theme.showIcon = 0;
                    hideIconCheckBox.setChecked(true);
                } else if (theme.showIcon == 0) {
                    theme.showIcon = 1;
                    hideIconCheckBox.setChecked(false);
                }
                // Saved in both directions; a showIcon outside 0 and 1 is saved unchanged.
                AppConfig.getInstance(getContext()).updateTheme(theme);
                break;

            case R.id.layout_setBackground:
                // Stops before building the dialog if the activity is gone or finishing.
                if (!hasActiveActivity()) return;
                // a screen recreated without its launcher borrows the one the settings tab registered
                if (pickBackgroundLauncher == null && getActivity() instanceof TabbedActivity)
                    pickBackgroundLauncher = ((TabbedActivity) getActivity()).getSettingsFragment().pickBackgroundLauncher;
                // The dialog gets the launcher for picking an image, this fragment as its color
                // callback and the current theme.
                SetBackgroundDialog setBackgroundDialog = new SetBackgroundDialog(getContext(), pickBackgroundLauncher, this, theme);
                showDialog(setBackgroundDialog);
                break;

            case R.id.layout_setTextColor:
                if (!hasActiveActivity()) return;
                // Color wheel limited to a lightness slider; OK writes the picked ARGB color into
                // textColor, saves, re-applies and logs; Cancel only dismisses.
                showDialog(ColorPickerDialogBuilder.with(getContext()).
                        setTitle(getResources().getString(R.string.select_color))
                        .lightnessSliderOnly()
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(16)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new ColorPickerClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int
                                            lastSelectedColor, Integer[] allSelectedColors) {
                                        // lastSelectedColor is the wheel's chosen ARGB color.
                                        theme.textColor = lastSelectedColor;
                                        AppConfig.getInstance(getContext()).updateTheme(theme);
                                        applyTheme(theme);
                                        AnalyticsLogger.logEvent(getContext(), "event_theme_set_text_color", null);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .build());
                break;

            case R.id.layout_setIconColor:
                if (!hasActiveActivity()) return;
                // Same picker as for text, but OK writes iconsColor and logs its own event.
                showDialog(ColorPickerDialogBuilder.with(getContext()).
                        setTitle(getResources().getString(R.string.select_color))
                        .lightnessSliderOnly()
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(16)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new ColorPickerClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int
                                            lastSelectedColor, Integer[] allSelectedColors) {
                                        theme.iconsColor = lastSelectedColor;
                                        AppConfig.getInstance(getContext()).updateTheme(theme);
                                        applyTheme(theme);
                                        AnalyticsLogger.logEvent(getContext(), "event_theme_set_icon_color", null);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .build());
                break;

            case R.id.layout_setPatternColor:
                if (!hasActiveActivity()) return;
                // Same picker again, writing patternColor.
                showDialog(ColorPickerDialogBuilder.with(getContext()).
                        setTitle(getResources().getString(R.string.select_color))
                        .lightnessSliderOnly()
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(16)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new ColorPickerClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int
                                            lastSelectedColor, Integer[] allSelectedColors) {
                                        theme.patternColor = lastSelectedColor;
                                        AppConfig.getInstance(getContext()).updateTheme(theme);
                                        applyTheme(theme);
                                        AnalyticsLogger.logEvent(getContext(), "event_theme_set_pattern_color", null);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .build());
                break;


            // Releases any image grant first, then replaces the theme with a fresh LockTheme only
            // if isSameAs reports a difference, saving nothing otherwise.
            case R.id.btn_reset:
                releaseUriPermission();
                // This local shadows the field, which is why the field is reached as this.theme
                // below.
                LockTheme theme = new LockTheme();
                if (!theme.isSameAs(this.theme)) {
                    this.theme = theme;
                    AppConfig.getInstance(getContext()).updateTheme(this.theme);
                    applyTheme(this.theme);
                }

                break;
        }
    }

}
