/*
 * Shows one employee's profile screen and lets the viewer call, edit, remove or re-photograph that
 * employee. onCreate renders whatever columns arrived with the launching intent, then asks the
 * server for full details on a worker thread. ApiService hands the answers back through
 * onMultipleDBResult (details) and OnDBResult (remove and photo upload). Both callbacks funnel
 * into the shared basicUserDetails and data fields, which getData reads. Every render method goes
 * through getData and treats the string "-1" as "no value", so the screen can be drawn again
 * whenever newer data arrives.
 */
package com.valtavel.cipl.Main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.valtavel.cipl.Approvals.AttachmentViewer;
import com.valtavel.cipl.Challan.ChallansListActivity;
import com.valtavel.cipl.R;
import com.valtavel.cipl.Services.ApiService;
import com.valtavel.cipl.Subordinates.SubordinatesListActivity;
import com.valtavel.cipl.UserInformation;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.ResultColumn;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.DateUtils.DateUtils;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Storage.FileUtils;
import com.valtavel.hextools.Widgets.HexAlertDialog;
import com.valtavel.hextools.Widgets.HexImagePicker;
import com.valtavel.hextools.Widgets.HexImageViewer;
import com.valtavel.hextools.Widgets.HexProgressDialog;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class UserProfile extends AppCompatActivity implements ApiService.Listener
{
	TextView username,fullname,smallfullname,shifttime,smallshifttime,subordinates,closedChallanCount,pendingChallanCount;
	ImageView bigimg,smallimg;
	CardView basicInfoCard,challanInfoCard;
	/**
	 * Columns known about the employee being shown, read from the intent's "data" extra or built
	 * from the current user ID. The details response merges into this, and its EmpID at index 0 is
	 * the key for every server request.
	 */
	ColumnWiseResultHashMap basicUserDetails;
	/**
	 * Full set of named result tables from the details request, such as "BasicInfo" and
	 * "Challans". It stays null until the first successful response, and getData switches its
	 * source on that null check.
	 */
	LinkedHashMap<String,ColumnWiseResultHashMap> data;
	AppBarLayout appBarLayout;
	Button challanViewAll;
	ConstraintLayout header;
	ImageButton editBtn,backbtn,callbtn,deleteBtn;
	TextView editProfileBtn;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Set on the upload worker thread in SubmitProfilePhoto and read back in OnDBResult, so the
	 * saved photo matches the bytes that were sent.
	 */
	String photoString;
	Toolbar toolbar;
	LinearLayout subordinatesll,toolbarProfileView;
	ApiService apiService;
	HashMap<String,View> viewHashMap;
	/**
	 * Never read in this class; the employee key comes from basicUserDetails instead.
	 */
	String empID = "-1";
	/**
	 * Each request code comes from Information.getUniqueID(). The callbacks use it to route a
	 * response to the branch that issued the request.
	 */
	int REQUEST_USER_DETAILS = Information.getUniqueID();
	int REQUEST_EDIT_DETAILS = Information.getUniqueID();
	int REQUEST_REMOVE_USER = Information.getUniqueID();
	int REQUEST_PROFILE_PHOTO = Information.getUniqueID();
	int REQUEST_SUBMIT_PROFILE_PHOTO = Information.getUniqueID();
	/**
	 * Shared by the remove and photo-upload flows. OnDBResult dismisses it on every response,
	 * whatever the request code.
	 */
	HexProgressDialog progressDialog;
	
	/**
	 * Wires up the views and listeners, decides whose profile is shown, draws a first pass from
	 * the known columns and starts the details fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);

		appBarLayout = findViewById(R.id.profileactivity_appbar);
		toolbarProfileView = findViewById(R.id.toolbar_profile_view);
		header = findViewById(R.id.header);
		deleteBtn = findViewById(R.id.delete);
		editBtn = findViewById(R.id.edit);
		basicInfoCard = findViewById(R.id.basicInfoCard);
		challanInfoCard = findViewById(R.id.challanCard);
		pendingChallanCount = findViewById(R.id.pendingcount);
		closedChallanCount = findViewById(R.id.closedcount);
		challanViewAll = findViewById(R.id.challanViewAll);

		editProfileBtn = findViewById(R.id.editprofilebtn);
		// The intent carries getData's one-argument form, so a missing EmpID is sent as "-1"
		// rather than an empty string.
		challanViewAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserProfile.this,ChallansListActivity.class);
				intent.putExtra("EmpID",getData("EmpID"));
				intent.putExtra("FirstName",getData("FirstName"));
				startActivity(intent);
			}
		});
		progressDialog = new HexProgressDialog(this);
		username=findViewById(R.id.username);
		fullname=findViewById(R.id.fullname);
		smallfullname=findViewById(R.id.smallfullname);
		smallshifttime=findViewById(R.id.smallshifttime);
		smallimg=findViewById(R.id.smallimg);
		shifttime=findViewById(R.id.shifttime);
		subordinates=findViewById(R.id.subordinates);
		toolbar=findViewById(R.id.toolbar);
		callbtn=findViewById(R.id.callbtn);
		bigimg=findViewById(R.id.img);
		header=findViewById(R.id.header);
		backbtn=findViewById(R.id.backbtn);
		refreshLayout=findViewById(R.id.refresh);
		callbtn.setVisibility(View.GONE);
		subordinatesll=findViewById(R.id.subordinatesll);
		subordinatesll.setVisibility(View.GONE);
		viewHashMap=new HashMap<>();
		// The activity passes itself as the listener, so OnDBResult and onMultipleDBResult receive
		// every result from this service.
		apiService = new ApiService(UserProfile.this,this);


		editBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(UserProfile.this, EditUserProfile.class);
				intent.putExtra("EmpID",getData("EmpID"));
				startActivityForResult(intent,REQUEST_EDIT_DETAILS);
			}
		});

		deleteBtn.setOnClickListener(v ->
		{
			// The removal only goes out after "Yes" is tapped. If EmpID is unknown, the request
			// carries "-1", because getData is called with dbError true.
			new HexAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String sql = SqlString.format("CIPL_Proc_User_Remove_Submit @UserID='%s',@EmpID='%s'",
							UserInformation.getUserID(getApplicationContext()),
							getData("EmpID",true));
					apiService.getApi().execSql(sql,REQUEST_REMOVE_USER,"","");
					progressDialog.setMessage("Removing user...");
					progressDialog.show();
				}
			}).setNegativeButton("No", null).setMessage("Are you sure you want to remove " + getData("FirstName",false) + "?").show();

		});

		basicUserDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

		// With no extra, the screen shows the signed-in user. It builds a one-column map holding
		// that user's ID, so the later getColumnValue("EmpID",0) calls have a value.
		if(basicUserDetails == null)
		{
			basicUserDetails = new ColumnWiseResultHashMap();
			ResultColumn resultColumn = new ResultColumn().setColumnID("EmpID");
			resultColumn.addValueToArray(UserInformation.getUserID(getApplicationContext()));
			basicUserDetails.addResultColumn(resultColumn);
		}

		// A zero delay still defers setDetails until after onCreate returns, and the spinner shows
		// meanwhile. The first render uses only the intent columns, so most rows stay hidden until
		// the details response redraws them.
		refreshLayout.setRefreshing(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setDetails();
			}
		},0);

		// Photo editing is offered only when the shown EmpID equals the signed-in user's ID. The
		// comparison ignores case.
		if(basicUserDetails.getColumnValue("EmpID",0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
		{
			editProfileBtn.setVisibility(View.VISIBLE);
			editProfileBtn.setText("Edit Photo");
			editProfileBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					HexImagePicker.selectProfilePicture(UserProfile.this, REQUEST_PROFILE_PHOTO);
				}
			});
		}
		else
		{
			editProfileBtn.setVisibility(View.GONE);
		}


		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// alpha is the collapsed fraction of the app bar. For example, an offset of -150
				// with a scroll range of 200 gives 0.75: the header fades to 0.25, and the toolbar
				// value is (0.75-0.8)*5 = -0.25. The toolbar profile only reaches a positive alpha
				// past 80% collapse and hits 1 when fully collapsed.
				float alpha = (float)Math.abs(verticalOffset)/(float)appBarLayout.getTotalScrollRange();
				header.setAlpha(1-alpha);
				toolbarProfileView.setAlpha((alpha-0.8f)*5);
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				getUserDetails();
			}
		});

		subordinatesll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(UserProfile.this, SubordinatesListActivity.class);
				intent.putExtra("EmpID", getData("EmpID",false));
				intent.putExtra("FirstName", getData("FirstName",false));
				startActivity(intent);
			}
		});

		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// getUserDetails already does its own thread hop and posts spinner work to the UI thread,
		// so calling it from here or from the refresh listener behaves the same.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				getUserDetails();
			}
		}).start();
	}

	/**
	 * Shows the refresh spinner on the UI thread, then sends the details procedure from a new
	 * thread. The answer arrives in onMultipleDBResult under REQUEST_USER_DETAILS. It can be
	 * called from any thread.
	 */
	public void getUserDetails()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The employee key is read from basicUserDetails, not data, so the very first
				// fetch works before any response has been stored.
				String sql = SqlString.format("CIPL_Proc_User_Information_GetValue @UserID='%s',@EmpID='%s'",
						UserInformation.getUserID(getApplicationContext()),
						basicUserDetails.getColumnValue("EmpID",0));
				apiService.getApi().execSql(sql,REQUEST_USER_DETAILS,"Details","SPG");
			}
		}).start();
	}

	/**
	 * Handles single-result responses for removal and photo upload. The progress dialog is
	 * dismissed first for any request code, and all UI work is posted with runOnUiThread because
	 * the callback may run off the main thread.
	 */
	@Override
	public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String MSG, String module)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
		if(requestCode == REQUEST_REMOVE_USER)
		{
			// A nonzero error code from the remove call shows nothing beyond closing the progress
			// dialog.
			if(queryResult.getErrorCode().get() == 0)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A true command means the server accepted the removal. The returned rows
						// are saved, and tapping OK closes this screen with RESULT_OK. Otherwise
						// the dialog only shows the server message, rendered from HTML. It is not
						// cancelable, so the user has to acknowledge it.
						if(result.getCommand())
						{
							UserInformation.saveDataFromResult(UserProfile.this,result);
						}

						AlertDialog dialog = new HexAlertDialog().getBuilder(UserProfile.this).setMessage(Html.fromHtml(result.getMsg(""))).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(result.getCommand())
								{
									setResult(RESULT_OK);
									finish();
								}
							}
						}).create();
						dialog.setCancelable(false);
						dialog.show();
					}
				});
			}
		}
		else if(requestCode == REQUEST_SUBMIT_PROFILE_PHOTO)
		{
			// Success needs both a zero error code and a true command; anything else shows the
			// generic connection error dialog.
			if(queryResult.getErrorCode().get() == 0 && result.getCommand())
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Stores the uploaded photo string against this employee together with the
						// server's RevNo. RESULT_OK is set, but the screen stays open.
						UserInformation.setEmpPhoto(getApplicationContext(),basicUserDetails.getColumnValue("EmpID",0),photoString,result.getColumnValue("RevNo",0));
						Toast.makeText(getApplicationContext(),"Profile Updated",Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
					}
				});
			}else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(UserProfile.this)
								.setPositiveButton("OK",null)
								.create();
						dialog.setCancelable(false);
						dialog.setTitle("Error");
						dialog.setMessage("An error occured while updating profile photo, please check your internet connection and try again");
						dialog.show();
					}
				});
			}
		}
	}

	/**
	 * Receives the named tables of the details request. On success, every "BasicInfo" column is
	 * merged into basicUserDetails: new columns are added and existing ones have index 0
	 * overwritten. The full map is then stored in data, and the screen is redrawn.
	 */
	@Override
	public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResults, int requestCode, SQLQueryResult queryResult, String MSG, String module) {
		if(requestCode == REQUEST_USER_DETAILS && queryResult.getErrorCode().get() == 0)
		{
			for(ResultColumn resultColumn : allResults.get("BasicInfo").getValues())
			{
				if(basicUserDetails.getColumn(resultColumn.getColumnID()) == null)
				{
					basicUserDetails.addResultColumn(resultColumn);
				}
				else
				{
					basicUserDetails.getColumn(resultColumn.getColumnID()).update(0,resultColumn.getValues().get(0));
				}
			}

			// Once this is non-null, getData reads only from data's "BasicInfo". Columns that
			// exist solely in the intent's map then come back as the fallback value.
			this.data = allResults;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDetails();
				}
			});
		}

		// The spinner is stopped whether or not the request succeeded, so a failed refresh does
		// not leave it spinning.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(refreshLayout != null)
				{
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * Shortcut that returns "-1" for missing columns.
	 */
	public String getData(String columnID)
	{
		return getData(columnID,true);
	}

	/**
	 * Looks up index 0 of a column. Before any details response it reads basicUserDetails;
	 * afterwards it reads only data's "BasicInfo". A missing column yields "-1" when dbError is
	 * true and "" otherwise, so callers compare with "-1" only after a true-flag call.
	 */
	public String getData(String columnID,boolean dbError)
	{
		if(data != null)
		{
			ColumnWiseResultHashMap basicDetails = data.get("BasicInfo");
			if(basicDetails != null && basicDetails.getColumn(columnID) != null)
			{
				return basicDetails.getColumnValue(columnID,0);
			}
		}
		else if(basicUserDetails != null && basicUserDetails.getColumn(columnID) != null)
		{
			return basicUserDetails.getColumnValue(columnID,0);
		}

		return dbError ? "-1" : "";
	}

	/**
	 * Colors the app bar and status bar from the shift and registry fields. The registry checks
	 * run second, so they override the shift color. For example, CurShiftStatus "1" with
	 * RegistryStage "0" ends up yellow.
	 */
	public void setShiftData()
	{
		if(getData("CurShiftStatus",true).equalsIgnoreCase("1"))
		{
			appBarLayout.setBackgroundColor(getResources().getColor(R.color.ShiftOpen));
			getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ShiftOpen));
		}
		else
		{
			appBarLayout.setBackgroundColor(getResources().getColor(R.color.ShiftClosed));
			getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ShiftClosed));
		}

		if(getData("RegistryStage",true).equalsIgnoreCase("-2"))
		{
			appBarLayout.setBackgroundColor(getResources().getColor(R.color.Gray));
			getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.Gray));
		}
		else if(getData("RegistryStage",true).equalsIgnoreCase("0"))
		{
			appBarLayout.setBackgroundColor(getResources().getColor(R.color.Yellow));
			getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.Yellow));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns a file path in the "data" extra. Its bytes are uploaded, and a
		// non-cancelable progress dialog stays up until OnDBResult dismisses it.
		if(requestCode == REQUEST_PROFILE_PHOTO)
		{
			if(resultCode == RESULT_OK)
			{
				SubmitProfilePhoto(FileUtils.getByteArrayFromFile(this,data.getStringExtra("data")));
				progressDialog.setMessage("Changing Profile Photo...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		else if(requestCode == REQUEST_EDIT_DETAILS && resultCode == RESULT_OK)
		{
			getUserDetails();
		}
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so the image bytes become a string of equal
	 * length that stringToBytes can turn back into the same bytes.
	 */
	public static String bytesToString(byte[] bytes)
	{
		String data = "";
		try
		{
			data = new String(bytes,"ISO-8859-1");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return data;
	}

	public static byte[] stringToBytes(String text)
	{
		byte[] data = null;
		try
		{
			data = text.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Converts and sends the image on a new thread. The raw bytes are passed to execSql next to
	 * the SQL text, and the request code routes the answer to OnDBResult. The photo is always
	 * saved for the signed-in user's ID, not for the shown EmpID.
	 */
	public void SubmitProfilePhoto(byte[] imageBytes)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				photoString = bytesToString(imageBytes);
				String sql = "CIPL_Proc_User_SetPhotoV2 @EmpID='"  + UserInformation.getUserID(getApplicationContext()) + "',@Photo=$%$File$%$";
				apiService.getApi().execSql(imageBytes,sql,REQUEST_SUBMIT_PROFILE_PHOTO,photoString,"Submit");
			}
		}).start();
	}

	/**
	 * Builds a single status line from the current shift's open time and, if present, its checkout
	 * time. A checkout replaces the check-in text entirely. Times are parsed from "yyyy-MM-dd
	 * HH:mm:ss" and shown as "hh:mm a", upper-cased.
	 */
	public void setCurrShiftDataV2()
	{
		String timeString =  "-1";

		// No open time means no shift line: the small label is hidden and the large one is
		// emptied.
		if(getData("CurShiftOpenTime",false) == null || getData("CurShiftOpenTime",true).equalsIgnoreCase("-1"))
		{
			smallshifttime.setVisibility(View.GONE);
			shifttime.setText("");
			return;
		}

		DateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		DateFormat resultFormat = new SimpleDateFormat("hh:mm a");

		Date checkInDate = null;
		Date checkoutDate = null;
		String shiftOpenTime = "-1";
		try
		{
			checkInDate = serverFormat.parse(getData("CurShiftOpenTime",false));
			shiftOpenTime = resultFormat.format(checkInDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		Date currentDate = new Date(System.currentTimeMillis());
		// The day gap picks the wording. A gap of 0 gives "Checked in today at 09:05 AM", 1 gives
		// "yesterday", and anything else gives the day and month, such as "Checked in on 03 Feb at
		// 09:05 AM".
		int openDelta =  DateUtils.getDaysBetween(checkInDate,currentDate);

		if (openDelta == 0)
		{
			timeString = "Checked in today at " + shiftOpenTime.toUpperCase();
		}
		else if (openDelta == 1)
		{
			timeString = "Checked in yesterday at " + shiftOpenTime.toUpperCase();
		}
		else
		{
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM");
			timeString = "Checked in on " + dayFormat.format(checkInDate) + " at " + shiftOpenTime.toUpperCase();
		}

		// Checkout uses the same day-gap wording, measured from the checkout time to now.
		if(getData("CurCheckoutTime",true) != null && !getData("CurCheckoutTime",true).equalsIgnoreCase("-1"))
		{
			String shiftCloseTime =  "-1";
			try
			{
				checkoutDate = serverFormat.parse(getData("CurCheckoutTime",false));
				shiftCloseTime = resultFormat.format(checkoutDate);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			int closeDelta = DateUtils.getDaysBetween(checkoutDate,currentDate);

			if (closeDelta == 0)
			{
				timeString = "Checked out today at " + shiftCloseTime.toUpperCase();
			}
			else if (closeDelta == 1)
			{
				timeString = "Checked out yesterday at " + shiftCloseTime.toUpperCase();
			}
			else
			{
				SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM");
				timeString = "Checked out on " + dayFormat.format(checkoutDate) + " at " + shiftCloseTime.toUpperCase();
			}
		}

		smallshifttime.setVisibility(View.VISIBLE);
		shifttime.setVisibility(View.VISIBLE);
		shifttime.setText(timeString);
		smallshifttime.setText(timeString);
	}

	/**
	 * Fills the contact and identity card. Each row is shown only when its column holds something
	 * other than "-1", and the ID buttons open the stored attachment in AttachmentViewer.
	 */
	public void populateBasicInfo()
	{
		// A missing EmailID hides the whole card, even when other fields have values.
		if(getData("EmailID",true).equalsIgnoreCase("-1"))
		{
			basicInfoCard.setVisibility(View.GONE);
		}
		else
		{
			basicInfoCard.setVisibility(View.VISIBLE);

			Button idfrontbtn = findViewById(R.id.idfront);
			Button idbackbtn = findViewById(R.id.idback);

			TextView emailTxt = findViewById(R.id.emailTxt);
			TextView addressTxt = findViewById(R.id.addressTxt);
			TextView orgcodeTxt = findViewById(R.id.orgcodeTxt);
			TextView bikenoTxt = findViewById(R.id.bikenoTxt);
			TextView idtypeTxt = findViewById(R.id.idtypeTxt);
			TextView idnoTxt = findViewById(R.id.idnoTxt);

			LinearLayout emailll = findViewById(R.id.emailll);
			LinearLayout addressll = findViewById(R.id.addressll);
			LinearLayout orgcodell = findViewById(R.id.orgcodell);
			LinearLayout bikenoll = findViewById(R.id.bikenoll);
			LinearLayout idtypell = findViewById(R.id.idtypell);
			LinearLayout idnoll = findViewById(R.id.idnoll);
			TextView phonenoTxt = findViewById(R.id.phoneno);
			LinearLayout phonenoll=findViewById(R.id.phonenoll);

			username.setText(UserInformation.getUserTypeName(this,getData("UserType")));

			if(getData("EmailID") != null && !getData("EmailID").equalsIgnoreCase("-1"))
			{
				emailll.setVisibility(View.VISIBLE);
				emailTxt.setText(getData("EmailID"));
			}
			else
			{
				emailll.setVisibility(View.GONE);
			}

			if(getData("Address") != null && !getData("Address").equalsIgnoreCase("-1"))
			{
				addressll.setVisibility(View.VISIBLE);
				addressTxt.setText(getData("Address"));
			}
			else
			{
				addressll.setVisibility(View.GONE);
			}

			if(getData("IDFront") != null && !getData("IDFront").equalsIgnoreCase("-1"))
			{
				idfrontbtn.setVisibility(View.VISIBLE);
				idfrontbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(UserProfile.this, AttachmentViewer.class);
						intent.putExtra("Title",getData("FirstName") + "'s " + getData("IDTypeName") + " Front");
						intent.putExtra("AttachmentID",getData("IDFront"));
						startActivity(intent);
					}
				});
			}
			else
			{
				idfrontbtn.setVisibility(View.GONE);
			}

			if(getData("IDBack") != null && !getData("IDBack").equalsIgnoreCase("-1"))
			{
				idbackbtn.setVisibility(View.VISIBLE);
				idbackbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(UserProfile.this, AttachmentViewer.class);
						intent.putExtra("Title",getData("FirstName") + "'s " + getData("IDTypeName") + " Back");
						intent.putExtra("AttachmentID",getData("IDBack"));
						startActivity(intent);
					}
				});
			}
			else
			{
				idbackbtn.setVisibility(View.GONE);
			}

			if(getData("OrgCodes") != null && !getData("OrgCodes").equalsIgnoreCase("-1"))
			{
				orgcodell.setVisibility(View.VISIBLE);
				orgcodeTxt.setText(getData("OrgCodes"));
			}
			else
			{
				orgcodell.setVisibility(View.GONE);
			}

			if(getData("BikeNo") != null && !getData("BikeNo").equalsIgnoreCase("-1"))
			{
				bikenoll.setVisibility(View.VISIBLE);
				bikenoTxt.setText(getData("BikeNo"));
			}
			else
			{
				bikenoll.setVisibility(View.GONE);
			}

			if(getData("IDTypeName") != null && !getData("IDTypeName").equalsIgnoreCase("-1"))
			{
				idtypell.setVisibility(View.VISIBLE);
				idtypeTxt.setText(getData("IDTypeName"));
			}
			else
			{
				idtypell.setVisibility(View.GONE);
			}

			if(getData("IDNo") != null && !getData("IDNo").equalsIgnoreCase("-1"))
			{
				idnoll.setVisibility(View.VISIBLE);
				idnoTxt.setText(getData("IDNo"));
			}
			else
			{
				idnoll.setVisibility(View.GONE);
			}

			if(getData("PhoneNo").equalsIgnoreCase("-1"))
			{
				phonenoll.setVisibility(View.GONE);
			}
			else
			{
				phonenoll.setVisibility(View.VISIBLE);
			}

			// The number text is set even when its row is hidden, with "+91 " placed in front of
			// the stored value.
			phonenoTxt.setText("+91 " + getData("PhoneNo"));
		}
	}

	/**
	 * The challan card appears only after a details response that contains a "Challans" table;
	 * before the first fetch, data is null and the card stays hidden.
	 */
	public void populateChallanCount()
	{
		if(data == null || data.get("Challans") == null) {
			challanInfoCard.setVisibility(View.GONE);
		}
		else
		{
			challanInfoCard.setVisibility(View.VISIBLE);
			pendingChallanCount.setText(data.get("Challans").getColumnValue("PendingChallanCount",0));
			closedChallanCount.setText(data.get("Challans").getColumnValue("ClosedChallanCount",0));
		}
	}

	/**
	 * Redraws the whole screen from getData. It runs once from onCreate and again after every
	 * successful details fetch, so each step sets visibility both ways rather than assuming the
	 * earlier state.
	 */
	public void setDetails()
	{
		username.setText(UserInformation.getUserTypeName(this,getData("UserType",false)));
		smallfullname.setText(getData("FirstName",false) + " " + getData("LastName",false));
		fullname.setText(getData("FirstName",false) + " " + getData("LastName",false));
		setShiftData();
		setCurrShiftDataV2();
		populateBasicInfo();
		populateChallanCount();

		UserInformation.setEmpPhotoToHolder(this,getData("EmpID",false),bigimg,-1,false);
		UserInformation.setEmpPhotoToHolder(this,getData("EmpID",false),smallimg,200,false);

		// One viewer intent is built and shared by both images. The ripple foreground is applied
		// only on API 23 and later, where View.setForeground is available.
		if(UserInformation.getEmpPhotoUri(this,getData("EmpID",false)) != null)
		{
			Intent intent = new Intent(this, HexImageViewer.class);
			intent.putExtra("data",UserInformation.getEmpPhotoUri(this,getData("EmpID",false)).toString());
			intent.putExtra("watermark",false);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				smallimg.setForeground(getResources().getDrawable(R.drawable.genral_btn_ripple_white));
				bigimg.setForeground(getResources().getDrawable(R.drawable.genral_btn_ripple_white));
			}

			bigimg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(intent);
				}
			});

			smallimg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(intent);
				}
			});
		}

		// The dial button appears only for other employees with a known phone number; it opens the
		// dialer and does not place the call.
		if(!getData("PhoneNo",true).equalsIgnoreCase("-1") && !getData("EmpID",true).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
		{
			callbtn.setVisibility(View.VISIBLE);
			callbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getData("PhoneNo",false), null));
					startActivity(intent);
				}
			});
		}
		else
		{
			callbtn.setVisibility(View.GONE);
		}

		// Remove and edit are shown only when the server sends "1" for AllowRemoveEmp and
		// AllowEditEmp.
		if(getData("AllowRemoveEmp",true).equalsIgnoreCase("1"))
		{
			deleteBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteBtn.setVisibility(View.GONE);
		}

		if(getData("AllowEditEmp",true).equalsIgnoreCase("1"))
		{
			editBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			editBtn.setVisibility(View.GONE);
		}

		try
		{
			subordinates.setText(getData("EmpSubordinates",false));
			// The subordinates row is tapped to open their list, and it is hidden when
			// EmpSubordinates is "-1".
			subordinatesll.setVisibility(getData("EmpSubordinates",true).equalsIgnoreCase("-1") ? View.GONE : View.VISIBLE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
