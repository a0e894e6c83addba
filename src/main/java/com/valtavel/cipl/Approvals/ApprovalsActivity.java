/*
 * Shows approval requests for one approval type, taken from a ColumnWiseResultHashMap passed in
 * the launching intent under "data". A spinner chooses received or sent requests, and three pager
 * tabs show Pending, Accepted and Rejected. Each page is a list fragment that the inner adapter
 * builds from the approval type, its tab position and the spinner position read when the page is
 * created, so a spinner change swaps in a fresh adapter. From onResume until it is destroyed, the
 * activity also holds itself in a static field of FirebaseMessageService.
 */
package com.valtavel.cipl.Approvals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.valtavel.cipl.Main.MainActivity;
import com.valtavel.cipl.Notifications.FirebaseMessageService;
import com.valtavel.cipl.R;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;

import java.util.ArrayList;
import java.util.List;

public class ApprovalsActivity extends AppCompatActivity {

    ColumnWiseResultHashMap data;
    int approvalType;
    String approvalTypeName;


    /**
     * approvalType is 1-based into this array, so only type 1 ("User") has a name and any other
     * value fails the lookup in onCreate.
     */
    String [] approvalTypeNames ={"User"};

    Spinner spinner;
    ViewPager2 viewPager;
    TabLayout tabLayout;

    ImageButton backbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approvals);

        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ActivityBg));

        spinner = findViewById(R.id.spinner2);

        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);

        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(v -> onBackPressed());


        data = (ColumnWiseResultHashMap)getIntent().getSerializableExtra("data");
        // Without the intent extra there is nothing to show, so the activity closes before any
        // view is wired to data.
        if (data==null) {

            finish();
            return;
        }

        approvalType = Integer.parseInt(data.getColumnValue("ApprovalType",0));

        // Type 0 gives index -1, and types above 1 run past the single entry; either exception
        // shows the toast and leaves the screen.
        try { approvalTypeName = approvalTypeNames[approvalType-1];

        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Screen not available", Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;}

        // Spinner position 0 means received requests and 1 means sent requests; createFragment
        // passes this position on to every page.
        List<String> items = new ArrayList<>();
        items.add("Rcvd "+approvalTypeName+" Requests");
        items.add("Sent "+approvalTypeName+" Requests");

        String[] array = new String[items.size()];
        items.toArray(array);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.approval_spinner_text_layout, array);
        adapter.setDropDownViewResource(R.layout.approval_spinner_dropdown_layout);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // A new adapter recreates all three pages so they pick up the new spinner
                // position; the tab index is saved first and restored without animation so the
                // user stays on the same tab.
                int currentItem = viewPager.getCurrentItem();

                viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(),getLifecycle());
                viewPager.setAdapter(viewPagerAdapter);
                viewPager.setCurrentItem(currentItem,false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stage "1" opens on sent requests and the Accepted tab, stage "2" on sent requests and
        // the Rejected tab, and any other stage keeps received requests and the Pending tab; e.g.
        // stage "2" selects spinner item 1 here and pager item 2 below.
        String stage = data.getColumnValue("ApprovalStage",0);

        if (stage.equalsIgnoreCase("1")||stage.equalsIgnoreCase("2")) spinner.setSelection(1);

        viewPagerAdapter=new ViewPagerAdapter(getSupportFragmentManager(),getLifecycle());
        viewPager.setAdapter(viewPagerAdapter);

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {


                // Titles follow page positions: 0 is Pending, 1 is Accepted and any other position
                // is Rejected, matching the order createFragment passes to each page.
                if (position == 0)
                    tab.setText("Pending");
                else if (position == 1)
                    tab.setText("Accepted");
                else
                    tab.setText("Rejected");
            }
        });

        mediator.attach();

        if (stage.equalsIgnoreCase("1")) viewPager.setCurrentItem(1);
        else if (stage.equalsIgnoreCase("2")) viewPager.setCurrentItem(2);



    }

    /**
     * Fixed three-page adapter; pages capture the spinner position when created, so the activity
     * replaces the whole adapter rather than updating pages in place.
     */
    public class ViewPagerAdapter extends FragmentStateAdapter{


        public ViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            ApprovalsActivityListFragment fragment = new ApprovalsActivityListFragment();
            fragment.setData(approvalType, position,spinner.getSelectedItemPosition());
            return fragment;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

ViewPagerAdapter viewPagerAdapter;

    /**
     * Reloads every page but the visible one, found by the tag the pager adapter gives each page
     * ("f" and its item id). Any failure is ignored.
     */
    public void refreshList() {
        for(int i=0;i<viewPagerAdapter.getItemCount();i++) {
            try {
                if (i != viewPager.getCurrentItem() && getSupportFragmentManager().findFragmentByTag("f" + viewPagerAdapter.getItemId(i)) != null) {
                   ((ApprovalsActivityListFragment)getSupportFragmentManager().findFragmentByTag("f" + viewPagerAdapter.getItemId(i))).list = null;
                   ((ApprovalsActivityListFragment)getSupportFragmentManager().findFragmentByTag("f" + viewPagerAdapter.getItemId(i))).getData(true);
                }
            }catch (Exception e){}
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the static field always points at the most recently resumed
        // instance.
        FirebaseMessageService.approvalsActivity=this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if the field still points at this instance, so destroying an older copy
        // does not unregister a newer one.
        if (FirebaseMessageService.approvalsActivity == this) FirebaseMessageService.approvalsActivity = null;
    }

    @Override
    public void onBackPressed() {

        // When this screen was opened from a notification and is the only activity in its task,
        // back would leave the app, so MainActivity is started and this one finished.
        if (getIntent().getAction()!=null&&getIntent().getAction().equalsIgnoreCase("FromNotification")&&isTaskRoot()){

            startActivity(new Intent(this, MainActivity.class));
            finish();

        }
        else super.onBackPressed();
    }
}
