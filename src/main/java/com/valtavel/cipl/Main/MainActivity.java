/*
 * Home screen that shows the signed-in user's name and type, the shift state with its check-in/out
 * button, and the reminders stored in UserInformation, and launches the other screens from its
 * buttons. The shift button is handed to ShiftUpdateHandler, which calls back through its Listener
 * methods onShiftUpdated and refreshHome to redraw the header. onResume redraws both the header
 * and the reminder list, so changes made on other screens show on return.
 */
package com.valtavel.cipl.Main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valtavel.cipl.Approvals.ApprovalsActivity;
import com.valtavel.cipl.Challan.ChallansListActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Reports.ReportsList_Activity;
import com.valtavel.cipl.ShiftHandler.ShiftUpdateHandler;
import com.valtavel.cipl.Subordinates.SubordinatesListActivityV2;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The home screen: who is signed in, the shift state with the check-in/out button, the stored
 * reminders, and the way into the other screens.
 */
public class MainActivity extends AppCompatActivity implements ShiftUpdateHandler.Listener {

    TextView username, usertype, shiftStatus, noreminders;
    Button shiftBtn;
    LinearLayout remindersll;
    ShiftUpdateHandler shiftUpdateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        username = findViewById(R.id.username);
        usertype = findViewById(R.id.usertype);
        shiftStatus = findViewById(R.id.shiftStatus);
        noreminders = findViewById(R.id.noreminders);
        shiftBtn = findViewById(R.id.shiftBtn);
        remindersll = findViewById(R.id.remindersll);

        // The activity is passed both as the context and as the Listener that hears about shift
        // changes.
        shiftUpdateHandler = new ShiftUpdateHandler(this, this);
        shiftBtn.setOnClickListener(v -> shiftUpdateHandler.onShiftBtnClick());
        findViewById(R.id.challansBtn).setOnClickListener(v -> startActivity(new Intent(this, ChallansListActivity.class)));
        // Approvals opens filtered to ApprovalType 1 and ApprovalStage 0, passed as a
        // ColumnWiseResultHashMap under the "data" extra. In the tests this start selects spinner
        // position 0 and tab 0.
        findViewById(R.id.approvalsBtn).setOnClickListener(v -> {
            ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
            data.addResultColumn(new ResultColumn("ApprovalType").addValueToArray("1"));
            data.addResultColumn(new ResultColumn("ApprovalStage").addValueToArray("0"));
            startActivity(new Intent(this, ApprovalsActivity.class).putExtra("data", data));
        });
        findViewById(R.id.reportsBtn).setOnClickListener(v -> startActivity(new Intent(this, ReportsList_Activity.class)));
        findViewById(R.id.qrcodeBtn).setOnClickListener(v -> startActivity(new Intent(this, Your_QRCode_Screen.class)));
        findViewById(R.id.subordinatesBtn).setOnClickListener(v -> startActivity(new Intent(this, SubordinatesListActivityV2.class)));
        findViewById(R.id.profileBtn).setOnClickListener(v -> startActivity(new Intent(this, UserProfile.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both are rebuilt on every resume, because the profile, shift and reminder data live in
        // UserInformation and can change while another screen is on top.
        refreshHome();
        inflateReminder();
    }

    @Override
    public void onShiftUpdated() {
        refreshHome();
    }

    @Override
    public void refreshHome() {
        username.setText(UserInformation.getFirstName(getApplicationContext()) + " " + UserInformation.getLastName(getApplicationContext()));
        usertype.setText(UserInformation.getUserTypeName(getApplicationContext()));
        boolean open = UserInformation.getShiftOpen(getApplicationContext());
        shiftStatus.setText(open ? "Shift open since " + UserInformation.getCurShiftOpenTime(getApplicationContext()) : "Shift closed");
        shiftStatus.setTextColor(ContextCompat.getColor(this, open ? R.color.ShiftOpen : R.color.ShiftClosed));
        shiftBtn.setText(open ? "Check out" : "Check in");
    }

    /**
     * Lists the stored reminders by their next time.
     */
    public void inflateReminder() {
        // Old tiles are removed first; without this, each resume would add another copy of every
        // reminder.
        remindersll.removeAllViews();
        // The values are copied into a new list, so sorting it leaves the stored map's own order
        // untouched.
        List<UserInformation.Reminder> reminders = new ArrayList<>(UserInformation.getReminderHashMap(getApplicationContext()).getReminderHashMap().values());
        // Reminders are sorted by repeat date, earliest first, and those with no date go last. For
        // example, dates 5 and 3 plus one null give 3, 5, null.
        reminders.sort(Comparator.comparing(UserInformation.Reminder::getRepeat_date, Comparator.nullsLast(Comparator.naturalOrder())));
        // One formatter serves the whole loop: two-digit day, short month name, then 12-hour time
        // with AM/PM in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
        for (UserInformation.Reminder reminder : reminders) {
            // The tile is inflated against the parent for its layout params but not attached, so
            // it is added explicitly below.
            View tile = LayoutInflater.from(this).inflate(R.layout.reminder_list_tile, remindersll, false);
            ((TextView) tile.findViewById(R.id.description)).setText(Html.fromHtml(reminder.getData().getColumnValue("Description", 0)));
            ((TextView) tile.findViewById(R.id.time)).setText(reminder.getRepeat_date() == null ? "" : sdf.format(reminder.getRepeat_date()));
            remindersll.addView(tile);
        }
        // The "no reminders" text shows only when the loop added no tile.
        noreminders.setVisibility(reminders.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
