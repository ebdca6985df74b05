/*
 * Announces a credited bonus. It parses the ReplenishmentItem passed as JSON in the "item" extra
 * and shows its subject and amount, with a header and icon chosen by product code. It then clears
 * the stored bonus markers from the shared config. Any failure while parsing or filling closes the
 * screen at once.
 */
package ru.telbemex.venturesomeclub;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import ru.telbemex.venturesomeclub.tools.ReplenishmentItem;
import ru.telbemex.venturesomeclub.tools.WGSSecondaryActivity;

public class BonusDialogActivity extends WGSSecondaryActivity {

    /**
     * Shared by the close button and the cross icon.
     */
    View.OnClickListener oclClose = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bonus_dialog);

        TextView tvHeader = (TextView)findViewById(R.id.tvHeader);
        TextView tvAmount = (TextView)findViewById(R.id.tvAmount);
        TextView tvSubject = (TextView)findViewById(R.id.tvSubject);

        Button bClose = (Button)findViewById(R.id.bClose);
        bClose.setOnClickListener(oclClose);
        ImageView iv = (ImageView)findViewById(R.id.ivCross);
        iv.setOnClickListener(oclClose);
        ImageView ivIcon = (ImageView)findViewById(R.id.ivIcon);

        try {
            ReplenishmentItem ri = ReplenishmentItem.fromJson(new JSONObject(getIntent().getStringExtra("item")));

            String hdrtxt = getString(R.string.bonus_dialog_cap);
            int icon_res = R.drawable.btn_bonus;
            // Only "first_visit_award" changes the header and icon; every other code keeps the
            // default bonus text.
            if ("first_visit_award".equals(ri.product_code)) {
                hdrtxt = getString(R.string.first_bonus_dialog_cap);
                icon_res = R.drawable.btn_money;
            }

            tvHeader.setText(hdrtxt);
            tvSubject.setText(ri.subject);
            // Concatenating with "" turns the numeric amount into text for setText.
            tvAmount.setText(""+ri.amount);
            ivIcon.setBackgroundResource(icon_res);

            //очищаем сохранённые отметки о бонусах
            SharedPreferences sp = App.inst().getConfig();
            if (sp.contains("ads_award")) {
                sp.edit().remove("ads_award").commit();
            }
            if (sp.contains("ads_award_click")) {
                sp.edit().remove("ads_award_click").commit();
            }
            // The product code also serves as a preference key, so a marker stored under it is
            // removed too.
            if (sp.contains(ri.product_code)) {
                sp.edit().remove(ri.product_code).commit();
            }
        } catch (Exception e) {
            // Covers a missing extra, malformed JSON or a failed item parse; the dialog closes
            // without showing a bonus.
            finish();
        }

    }

}
