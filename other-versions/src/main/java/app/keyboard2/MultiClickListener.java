/*
 * Routes one button click to one of four actions, chosen by the mode fixed at construction, and
 * casts the three untyped fields back to what that mode expects. Mode 0 opens a language picker
 * dialog on the dashboard, and mode 1 checks and submits feedback. Mode 2 notifies the keyboard
 * controller and shows a generated reply, and any other mode shows a language list popup over the
 * clicked view. The two typed constructors fix modes 3 and 2, so for the general constructor the
 * argument order must match the casts in onClick.
 */
package app.keyboard2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lantator.typepilot.DashboardActivity;
import com.lantator.typepilot.FeedbackActivity;
import com.lantator.typepilot.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MultiClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick, and the casts there are unchecked, so a mode that does not
     * match the stored values throws ClassCastException on click.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Button button;

    public MultiClickListener(KeyboardController controller, String[] languages, Button button, View targetView) {
        this.mode = 3;
        this.first = controller;
        this.second = languages;
        this.third = targetView;
        this.button = button;
    }

    public MultiClickListener(KeyboardController controller, Button button, View view, String text) {
        this.mode = 2;
        this.first = controller;
        this.second = view;
        this.third = text;
        this.button = button;
    }

    /**
     * The caller picks the mode. onClick expects SharedPreferences, a String array and a
     * DashboardActivity for mode 0, or a RatingBar, an EditText, a FeedbackActivity and a
     * MaterialButton for mode 1.
     */
    public MultiClickListener(Object first, Object second, g.j_2 activity, Button button, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SharedPreferences sharedPreferences = (SharedPreferences) this.first;
                String[] availableLangs = (String[]) this.second;
                DashboardActivity dashboardActivity = (DashboardActivity) this.third;
                Button button = this.button;
                int i = DashboardActivity.DEFAULT_TAB;
                Set<String> customLanguageSet = sharedPreferences.getStringSet("custom_languages", t7.v_2.c);
                List<String> customLanguages = customLanguageSet != null ? t7.l_2.Y0(customLanguageSet) : t7.t_2.c;
                ArrayList otherLanguages = new ArrayList();
                // Collects the built-in languages that are not already custom, so a custom
                // language is not added a second time here. The loop reads exactly 21 entries of
                // availableLangs.
                for (int index = 0; index < 21; index++) {
                    String language = availableLangs[index];
                    if (!customLanguages.contains(language)) {
                        otherLanguages.add(language);
                    }
                }
                String[] languages = (String[]) t7.l_2.M0(customLanguages, otherLanguages).toArray(new String[0]);
                // Only a combined list longer than 15 entries goes through the extra step below
                // before it is displayed.
                if (languages.length > 15) {
                    languages = (String[]) t7.j_2.z0(languages, new m8.f_2(0, 14, 1));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(dashboardActivity, android.R.style.Theme_DeviceDefault_Dialog);
                builder.setTitle("Select Language");
                builder.setItems(languages, new DialogClickListener(languages, sharedPreferences, button, 1));
                AlertDialog dialog = builder.create();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.black);
                }
                // DialogSizeListener mode 0 sets full width and 60% of the display height once the
                // dialog is visible.
                dialog.setOnShowListener(new DialogSizeListener(dialog, dashboardActivity, 0));
                dialog.show();
                break;
            case 1:
                RatingBar ratingBar = (RatingBar) this.first;
                EditText etFeedback = (EditText) this.second;
                FeedbackActivity feedbackActivity = (FeedbackActivity) this.third;
                MaterialButton btnSubmit = (MaterialButton) this.button;
                int i2 = FeedbackActivity.DEFAULT_SOURCE;
                // The cast drops fractional stars, so 3.5 becomes 3, and anything under one star
                // becomes 0 and is rejected below.
                int rating = (int) ratingBar.getRating();
                String feedbackText = r8.q_2.C1(etFeedback.getText().toString()).toString();
                if (rating == 0) {
                    Toast.makeText(feedbackActivity, "Please provide a rating", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // Disabling the button before the coroutine starts stops repeat taps from
                    // starting a second submission. The button is also handed to
                    // FeedbackSubmitCoroutine.
                    btnSubmit.setEnabled(false);
                    btnSubmit.setText("Submitting...");
                    v8.c0_2.s(androidx.lifecycle.n0_2.d(feedbackActivity), null, new FeedbackSubmitCoroutine(feedbackActivity, rating, feedbackText, btnSubmit, null), 3);
                    break;
                }
            case 2:
                KeyboardController controller = (KeyboardController) this.first;
                View replyView = (View) this.second;
                String text = (String) this.third;
                controller.onKeyPressed(this.button);
                controller.showGeneratingReply(replyView, text);
                break;
            default:
                KeyboardController languageController = (KeyboardController) this.first;
                String[] languageOptions = (String[]) this.second;
                View targetView = (View) this.third;
                LayoutInflater inflater = LayoutInflater.from(languageController.service);
                View popupView = inflater.inflate(R.layout.dialog_language_select, null);
                // The popup is as wide as the clicked view and 600 px tall. Passing true makes it
                // focusable, so a tap outside dismisses it.
                PopupWindow popupWindow = new PopupWindow(popupView, view.getWidth(), 600, true);
                ListView listView = popupView.findViewById(android.R.id.list);
                listView.setAdapter(new ArrayAdapter(languageController.service, R.layout.spinner_dropdown_item_white, languageOptions));
                listView.setOnItemClickListener(new LanguageItemClickListener(languageOptions, this.button, languageController, targetView, popupWindow));
                // An offset of minus the view height minus 600 puts the popup's bottom at the
                // view's top, so the list opens upward over the view. For example, a 120 px view
                // gives an offset of -720.
                popupWindow.showAsDropDown(view, 0, -view.getHeight() - 600);
                break;
        }
    }
}
