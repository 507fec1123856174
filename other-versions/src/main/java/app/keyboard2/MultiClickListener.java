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

/**
 * One click handler whose mode picks the action; first, second, third and button hold different
 * types per mode, so each branch casts them and the constructor used must match the mode.
 */
public final class MultiClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Button button;

    public MultiClickListener(SuggestionLayout suggestionLayout, String[] languages, Button button, View targetView) {
        this.mode = 3;
        this.first = suggestionLayout;
        this.second = languages;
        this.third = targetView;
        this.button = button;
    }

    public MultiClickListener(SuggestionLayout suggestionLayout, Button button, View view, String text) {
        this.mode = 2;
        this.first = suggestionLayout;
        this.second = view;
        this.third = text;
        this.button = button;
    }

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
                Set<String> set = sharedPreferences.getStringSet("custom_languages", t7.v_2.c);
                List<String> list = set != null ? t7.l_2.Y0(set) : t7.t_2.c;
                ArrayList arrayList = new ArrayList();
                // Reads exactly the first 21 entries, so the passed array must hold at least 21 or
                // this throws ArrayIndexOutOfBoundsException.
                for (int index = 0; index < 21; index++) {
                    String language = availableLangs[index];
                    // Keeps only languages not already saved, so combining the two lists below
                    // cannot show a language twice.
                    if (!list.contains(language)) {
                        arrayList.add(language);
                    }
                }
                String[] languages = (String[]) t7.l_2.M0(list, arrayList).toArray(new String[0]);
                // Only applied when there are more than 15 entries; shorter lists are shown as
                // they are.
                if (languages.length > 15) {
                    languages = (String[]) t7.j_2.z0(languages, new m8.f_2(0, 14, 1));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(dashboardActivity, android.R.style.Theme_DeviceDefault_Dialog);
                builder.setTitle("Select Language");
                builder.setItems((CharSequence[]) languages, new DialogClickListener(languages, sharedPreferences, button, 1));
                AlertDialog alertDialogCreate = builder.create();
                Window window = alertDialogCreate.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.black);
                }
                // Sizing waits for the show callback, which stretches the window to full width and
                // 60% of screen height.
                alertDialogCreate.setOnShowListener(new DialogSizeListener(alertDialogCreate, dashboardActivity, 0));
                alertDialogCreate.show();
                break;
            case 1:
                RatingBar ratingBar = (RatingBar) this.first;
                EditText etFeedback = (EditText) this.second;
                FeedbackActivity feedbackActivity = (FeedbackActivity) this.third;
                MaterialButton btnSubmit = (MaterialButton) this.button;
                int i2 = FeedbackActivity.DEFAULT_SOURCE;
                // The float rating is truncated, so half a star becomes 0 and counts as no rating;
                // 3.5 becomes 3.
                int rating = (int) ratingBar.getRating();
                String string = r8.q_2.C1(etFeedback.getText().toString()).toString();
                if (rating == 0) {
                    Toast.makeText(feedbackActivity, "Please provide a rating", 0).show();
                    break;
                } else {
                    // Disabling the button before launching the submission stops repeat taps from
                    // sending the same feedback twice.
                    btnSubmit.setEnabled(false);
                    btnSubmit.setText("Submitting...");
                    v8.c0_2.s(androidx.lifecycle.n0_2.d(feedbackActivity), null, new FeedbackSubmitCoroutine(feedbackActivity, rating, string, btnSubmit, null), 3);
                    break;
                }
            case 2:
                SuggestionLayout suggestionLayout = (SuggestionLayout) this.first;
                View replyView = (View) this.second;
                String text = (String) this.third;
                suggestionLayout.onKeyPressed(this.button);
                suggestionLayout.showGeneratingReply(replyView, text);
                break;
            default:
                SuggestionLayout suggestionLayout2 = (SuggestionLayout) this.first;
                String[] languageOptions = (String[]) this.second;
                View targetView = (View) this.third;
                LayoutInflater layoutInflaterFrom = LayoutInflater.from(suggestionLayout2.service);
                View viewInflate = layoutInflaterFrom.inflate(R.layout.dialog_language_select, null);
                // The popup is as wide as the tapped view and 600 pixels tall.
                PopupWindow popupWindow = new PopupWindow(viewInflate, view.getWidth(), 600, true);
                Object objFindViewById = viewInflate.findViewById(android.R.id.list);
                ListView listView = (ListView) objFindViewById;
                listView.setAdapter(new ArrayAdapter(suggestionLayout2.service, R.layout.spinner_dropdown_item_white, languageOptions));
                listView.setOnItemClickListener(new LanguageItemClickListener(languageOptions, this.button, suggestionLayout2, targetView, popupWindow));
                // Shifts the drop-down up by the anchor's height plus the popup height so it sits
                // just above the anchor, e.g. a 120 px view gives -720.
                popupWindow.showAsDropDown(view, 0, -view.getHeight() - 600);
                break;
        }
    }
}
