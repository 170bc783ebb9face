/*
 * Shows a two-tab screen for overriding one door: the first tab asks for maintenance mode and the
 * second builds a temporary lock or unlock override. The override lasts either a relative duration
 * (a count plus minutes or hours) or an absolute start and end. The picker listeners and the
 * duration dialog write the shared date, time and duration fields and refresh the matching button
 * labels. The apply buttons turn those fields into a REST command, which applyOverride runs on a
 * worker thread behind a loading dialog. On success the activity finishes with RESULT_OK; on a
 * RestException it shows an error dialog. Click listeners are installed only when the launching
 * intent carries a Door.
 */
package com.renvovo.mobile.android.lib.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.rest.DoorOverrideMaintenanceCommand;
import com.renvovo.mobile.android.lib.application.rest.DoorOverrideTemporaryCommand;
import com.renvovo.mobile.android.lib.entity.Door;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.util.CancelListener;
import com.renvovo.mobile.android.lib.framework.util.DialogUtils;
import com.renvovo.mobile.android.lib.ui.custom.NumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity for setting maintenance mode/temporary override on a door.
 */
public class TabDoorOverridePage extends TabActivity
{
   /* Key used to pass the Door to this activity */
   public static final String DOOR = "com.renvovo.mobile.android.lib.activity.TabDoorOverridePage.DOOR";

   /* Dialog IDs */
   private static final int RELATIVE_DURATION_DIALOG_ID = 0;
   /**
    * Together with RELATIVE_DURATION_DIALOG_ID, these IDs are passed to showDialog by the button
    * listeners and matched in onCreateDialog, so each must stay distinct; an ID with no case gets
    * a null dialog.
    */
   private static final int START_DATE_DIALOG_ID = 1;
   private static final int START_TIME_DIALOG_ID = 2;
   private static final int END_DATE_DIALOG_ID = 3;
   private static final int END_TIME_DIALOG_ID = 4;


   /**
    * Created on the UI thread along with the activity. The worker thread in applyOverride passes
    * it to the loading dialog's dismiss and posts the error dialog through it, so that UI work is
    * handed back to this thread.
    */
   final Handler mHandler = new Handler();

   /**
    * Month values are zero-based as Calendar and DatePicker report them, so one is added whenever
    * they are formatted or parsed; hours run 0 to 23.
    */
   private int mStartYear;
   private int mStartMonth;
   private int mStartDay;
   private int mStartHour;
   private int mStartMinute;
   /**
    * onCreate seeds these from the start values, so both pairs of buttons first show the same
    * moment.
    */
   private int mEndYear;
   private int mEndMonth;
   private int mEndDay;
   private int mEndHour;
   private int mEndMinute;

   /**
    * Listener for the Start Date picker
    */
   private DatePickerDialog.OnDateSetListener mStartDateListener = new DatePickerDialog.OnDateSetListener()
   {
      // Stores the picked date as the start date and relabels the button; the picker's month is
      // zero-based, so month index 2 is shown as "03".
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {
         mStartYear = year;
         mStartMonth = monthOfYear;
         mStartDay = dayOfMonth;

         // Update the "From: date" button text
         mFromDateButton.setText(buildAbsoluteDateString(true));
      }
   };

   /**
    * Listener for the Start Time picker
    */
   private TimePickerDialog.OnTimeSetListener mStartTimeListener = new TimePickerDialog.OnTimeSetListener()
   {
      // hourOfDay is 0 to 23 because the time dialogs are built in 24-hour mode.
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute)
      {
         mStartHour = hourOfDay;
         mStartMinute = minute;

         // Update the "From: time" button text
         mFromTimeButton.setText(buildAbsoluteTimeString(true));
      }
   };

   /**
    * Listener for the End Date picker
    */
   private DatePickerDialog.OnDateSetListener mEndDateListener = new DatePickerDialog.OnDateSetListener()
   {
      // Same as the start listener but writes the end fields and the "To" date button.
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
      {
         mEndYear = year;
         mEndMonth = monthOfYear;
         mEndDay = dayOfMonth;

         // Update the "To: date" button text
         mToDateButton.setText(buildAbsoluteDateString(false));
      }
   };

   /**
    * Listener for the End Time picker
    */
   private TimePickerDialog.OnTimeSetListener mEndTimeListener = new TimePickerDialog.OnTimeSetListener()
   {
      // Same as the start listener but writes the end fields and the "To" time button.
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute)
      {
         mEndHour = hourOfDay;
         mEndMinute = minute;

         // Update the "To: time" button text
         mToTimeButton.setText(buildAbsoluteTimeString(false));
      }
   };


   /**
    * View fields stay null until onCreate binds them with findViewById, so the listeners and label
    * builders depend on onCreate having run first.
    */
   private Button mMaintenanceModeButton = null;
   private RadioButton mLockedButton = null;
   private RadioButton mUnlockedButton = null;
   private ImageView mLockedStatus = null;

   private RadioButton mRelativeButton = null;
   private RadioButton mAbsoluteButton = null;

   private View mRelativeInput = null;
   private Button mDurationButton = null;

   private View mAbsoluteInput = null;
   private Button mFromDateButton = null;
   private Button mFromTimeButton = null;
   private Button mToDateButton = null;
   private Button mToTimeButton = null;

   private Button mApplyOverrideButton = null;

   /**
    * Set from the intent extras; if it stays null, none of the click listeners are installed and
    * the buttons do nothing in this class.
    */
   private Door mDoor = null;
   /**
    * mLocked picks between lock and unlock for the temporary override, and mRelative picks
    * duration versus start/end; both are read only when apply is clicked.
    */
   private boolean mLocked = true;
   private boolean mRelative = true;
   /**
    * Default relative override of 5 minutes; mDurationIsInMinutes false means the count is in
    * hours.
    */
   private int mDuration = 5;
   private boolean mDurationIsInMinutes = true;

   /**
    * Bounds applied to the NumberPicker in the duration dialog, so mDuration always lies between 1
    * and 999.
    */
   private static final int MIN_DURATION = 1;
   private static final int MAX_DURATION = 999;

   /**
    * One loading dialog instance is reused for every applyOverride call.
    */
   private DialogUtils.LoadingDialog mLoadingDialog = DialogUtils.getLoadingDialog();

   /**
    * Builds the two tabs, binds the views, seeds both start and end with the current local time,
    * fills the button labels and, if a Door was passed, wires the listeners.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.tab_door_override_page);
      setTitle(R.string.ButtonOverride);

      // Setup both tabs
      Resources res = getResources(); // Resource object to get Drawables

      TabHost tabHost = getTabHost();
      TabHost.TabSpec spec;

      // The tag strings identify the tabs; the first one added becomes index 0, which is selected
      // below.
      spec = tabHost.newTabSpec("maintenancemode").setIndicator(res.getString(R.string.LabelMaintenanceMode), res.getDrawable(R.drawable.door_maintenance_32)).setContent(R.id.door_override_maintenance_mode_tab);
      tabHost.addTab(spec);

      spec = tabHost.newTabSpec("override").setIndicator(res.getString(R.string.LabelTemporaryOverride), res.getDrawable(R.drawable.door_schedule_32)).setContent(R.id.door_override_temporary_override_tab);
      tabHost.addTab(spec);

      tabHost.setCurrentTab(0);

      // Get the UI elements
      mMaintenanceModeButton = (Button) findViewById(R.id.door_override_maintenance_mode_button);
      mLockedButton = (RadioButton) findViewById(R.id.door_override_lock_radiogroup_locked_button);
      mUnlockedButton = (RadioButton) findViewById(R.id.door_override_lock_radiogroup_unlocked_button);
      mLockedStatus = (ImageView) findViewById(R.id.door_override_locked_view);

      mRelativeButton = (RadioButton) findViewById(R.id.door_override_type_radiogroup_relative_button);
      mAbsoluteButton = (RadioButton) findViewById(R.id.door_override_type_radiogroup_absolute_button);

      mRelativeInput = findViewById(R.id.door_override_relative_input);
      mDurationButton = (Button) findViewById(R.id.door_override_relative_duration_button);

      mAbsoluteInput = findViewById(R.id.door_override_absolute_input);
      mFromDateButton = (Button) findViewById(R.id.door_override_absolute_from_date_button);
      mFromTimeButton = (Button) findViewById(R.id.door_override_absolute_from_time_button);
      mToDateButton = (Button) findViewById(R.id.door_override_absolute_to_date_button);
      mToTimeButton = (Button) findViewById(R.id.door_override_absolute_to_time_button);

      mApplyOverrideButton = (Button) findViewById(R.id.door_override_apply_override_button);

      // get the current date
      final Calendar c = Calendar.getInstance();
      // Seed with the current time; seconds are dropped and later sent as ":00".
      mStartYear = c.get(Calendar.YEAR);
      mStartMonth = c.get(Calendar.MONTH);
      mStartDay = c.get(Calendar.DAY_OF_MONTH);
      mStartHour = c.get(Calendar.HOUR_OF_DAY);
      mStartMinute = c.get(Calendar.MINUTE);

      mEndYear = mStartYear;
      mEndMonth = mStartMonth;
      mEndDay = mStartDay;
      mEndHour = mStartHour;
      mEndMinute = mStartMinute;

      // Display the current values in the UI elements
      mDurationButton.setText(buildRelativeTimeString());
      mFromDateButton.setText(buildAbsoluteDateString(true));
      mFromTimeButton.setText(buildAbsoluteTimeString(true));
      mToDateButton.setText(buildAbsoluteDateString(false));
      mToTimeButton.setText(buildAbsoluteTimeString(false));

      // getExtras returns null when the intent has no extras, so the null check keeps the screen
      // from failing when no Door is passed.
      Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
         mDoor = (Door) extras.getSerializable(DOOR);
         if (mDoor != null)
         {
            /**
             * Setup the UI Listeners
             */

            // Ask maintenance mode
            mMaintenanceModeButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // Passes the session, the door and a true flag to the maintenance command, then
                  // runs it through applyOverride.
                  applyOverride(new DoorOverrideMaintenanceCommand(SCMApplication.getSession(), mDoor, true));
               }
            });

            // Ask temp override
            mApplyOverrideButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // In relative mode the server gets a count plus a unit flag, for example 5 and
                  // true for five minutes; otherwise two Date values are built from the picker
                  // fields.
                  if (mRelative)
                  {
                     applyOverride(new DoorOverrideTemporaryCommand(SCMApplication.getSession(), mDoor, mLocked, mDuration, mDurationIsInMinutes));
                  }
                  else
                  {
                     // Build the dates
                     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                     try
                     {
                        Date start = sdf.parse(mStartYear + "-" + (mStartMonth + 1) + "-" + mStartDay + "T" + mStartHour + ":" + mStartMinute + ":00");
                        Date end = sdf.parse(mEndYear + "-" + (mEndMonth + 1) + "-" + mEndDay + "T" + mEndHour + ":" + mEndMinute + ":00");

                        // The start and end are sent as picked; this class does not compare them.
                        applyOverride(new DoorOverrideTemporaryCommand(SCMApplication.getSession(), mDoor, mLocked, start, end));
                     }
                     catch (ParseException e)
                     {
                        // Can't happen
                     }

                  }
               }
            });

            // Lock Radio Button
            mLockedButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // Only records the choice and swaps the status image; the flag is read when
                  // apply is clicked.
                  mLocked = true;
                  mLockedStatus.setImageResource(R.drawable.door_locked_32);
               }
            });

            // Unlock Radio Button
            mUnlockedButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  mLocked = false;
                  mLockedStatus.setImageResource(R.drawable.door_unlocked_32);
               }
            });

            // Relative Radio Button
            mRelativeButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // Toggles which input panel is visible; mRelative decides which command
                  // constructor the apply button uses.
                  mRelative = true;
                  mAbsoluteInput.setVisibility(View.GONE);
                  mRelativeInput.setVisibility(View.VISIBLE);
               }
            });

            // Absolute Radio Button
            mAbsoluteButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  mRelative = false;
                  mRelativeInput.setVisibility(View.GONE);
                  mAbsoluteInput.setVisibility(View.VISIBLE);
               }
            });

            // Duration Button
            mDurationButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // With managed dialogs, onCreateDialog runs only the first time an ID is shown,
                  // and the same dialog is reused afterwards.
                  showDialog(RELATIVE_DURATION_DIALOG_ID);
               }
            });

            // From Date Button
            mFromDateButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  showDialog(START_DATE_DIALOG_ID);
               }
            });

            // From Time Button
            mFromTimeButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  showDialog(START_TIME_DIALOG_ID);
               }
            });

            // To Date Button
            mToDateButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  showDialog(END_DATE_DIALOG_ID);
               }
            });

            // To Time Button
            mToTimeButton.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  showDialog(END_TIME_DIALOG_ID);
               }
            });

         }
      }
   }


   /**
    * Shows the loading dialog and runs the command on a new thread so the network call stays off
    * the UI thread. If the user cancels, the command still runs to completion, but its outcome is
    * ignored and the screen stays open. On success the activity returns RESULT_OK to its caller.
    */
   protected void applyOverride(final RestCommand command)
   {
      final CancelListener cancelListener = new CancelListener.CancelListenerImpl();
      mLoadingDialog.show(this, cancelListener);

      Thread t = new Thread()
      {
         @Override
         public void run()
         {
            try
            {
               command.executeCommand();

               // Checked after the call returns, so a cancel made while the request was in flight
               // suppresses both the finish and the error dialog.
               if (!cancelListener.isCanceled())
               {
                  mLoadingDialog.dismiss(mHandler);
                  setResult(RESULT_OK);
                  TabDoorOverridePage.this.finish();
               }
            }
            catch (RestException e)
            {
               if (!cancelListener.isCanceled())
               {
                  mLoadingDialog.dismiss(mHandler);
                  // Builds the error dialog from the exception and posts it through the UI-thread
                  // handler.
                  mHandler.post(DialogUtils.getErrorDialogBuilder(e, TabDoorOverridePage.this));
               }
            }
         }
      };

      t.start();
   }


   /**
    * Maps each dialog ID to its dialog. Date and time pickers open on the current field values,
    * and the time pickers use 24-hour mode to match the hour fields.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case RELATIVE_DURATION_DIALOG_ID:
            dialog = buildDurationDialog();
            break;
         case START_DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this, mStartDateListener, mStartYear, mStartMonth, mStartDay);
            break;
         case START_TIME_DIALOG_ID:
            dialog = new TimePickerDialog(this, mStartTimeListener, mStartHour, mStartMinute, true);
            break;
         case END_DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this, mEndDateListener, mEndYear, mEndMonth, mEndDay);
            break;
         case END_TIME_DIALOG_ID:
            dialog = new TimePickerDialog(this, mEndTimeListener, mEndHour, mEndMinute, true);
            break;
         default:
            dialog = null;
            break;
      }

      return dialog;

   }

   /**
    * Make the dialog that will allow the user to set the appropriate duration for the Relative override.
    * 
    * @return The duration dialog.
    */
   private Dialog buildDurationDialog()
   {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.door_override_duration_dialog, (ViewGroup) findViewById(R.id.layout_root));

      final NumberPicker picker = (NumberPicker) layout.findViewById(R.id.door_override_duration_dialog_picker);
      // Limits the picker to 1 to 999 and starts it at the current duration, for example 5.
      picker.setRange(MIN_DURATION, MAX_DURATION);
      picker.setCurrent(mDuration);

      final Spinner spinner = (Spinner) layout.findViewById(R.id.door_override_duration_dialog_spinner);
      Resources res = getResources();
      // The order matters: position 0 is minutes and position 1 is hours, and the OK handler
      // relies on this. The spinner is not set to the current unit here, so on first display it
      // shows the first entry.
      String[] units = new String[] { res.getString(R.string.LabelMinutes), res.getString(R.string.LabelHours) };
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, units);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setView(layout);
      builder.setPositiveButton(R.string.ButtonOk, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();

            // Save the result
            mDuration = picker.getCurrent();
            // ArrayAdapter's item ID is the position, so picking hours gives 1 and sets
            // mDurationIsInMinutes to false.
            int timeUnit = (int) spinner.getSelectedItemId();
            mDurationIsInMinutes = timeUnit == 0;

            // Update the Duration button text
            mDurationButton.setText(buildRelativeTimeString());
         }
      });
      builder.setNegativeButton(R.string.ButtonCancel, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
         }
      });
      AlertDialog dialog = builder.create();

      // Get the width of the screen
      Display display = getWindowManager().getDefaultDisplay();
      @SuppressWarnings("deprecation")
      final int width = display.getWidth();
      // Keep the height as is
      WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
      final int height = lp.height;

      // Resize the dialog
      dialog.getWindow().setLayout(width, height);

      return dialog;
   }


   /**
    * Utility method to build the relative time string given the current values
    * 
    * @return The relative time string (ex: 5 minutes).
    */
   private String buildRelativeTimeString()
   {
      // For example, mDuration 12 with hours selected gives "12 " followed by the hours label from
      // resources.
      String unitLabel = getResources().getString(mDurationIsInMinutes ? R.string.LabelMinutes : R.string.LabelHours);
      return mDuration + " " + unitLabel;
   }

   /**
    * Utility method to build the absolute date string given the current values
    * 
    * @return The absolute date string in the "YYYY/MM/DD" format.
    */
   private String buildAbsoluteDateString(boolean start)
   {
      String s;
      if (start)
      {
         // Converts the zero-based month and pads to two digits: month index 8 becomes 9 and then
         // "09", day 7 becomes "07"; the year is not padded.
         int month = mStartMonth + 1;
         String monthstr = (month < 10) ? ("0" + month) : ("" + month);
         String daystr = (mStartDay < 10) ? ("0" + mStartDay) : ("" + mStartDay);
         s = mStartYear + "/" + monthstr + "/" + daystr;
      }
      else
      {
         int month = mEndMonth + 1;
         String monthstr = (month < 10) ? ("0" + month) : ("" + month);
         String daystr = (mEndDay < 10) ? ("0" + mEndDay) : ("" + mEndDay);
         s = mEndYear + "/" + monthstr + "/" + daystr;
      }

      return s;
   }

   /**
    * Utility method to build the absolute time string given the current values
    * 
    * @return The absolute time string in the "H:MM" format.
    */
   private String buildAbsoluteTimeString(boolean start)
   {
      // Only the minute is padded, so 9:05 shows as "9:05" and 14:30 as "14:30".
      return (start) ? (mStartHour + ((mStartMinute < 10) ? ":0" : ":") + mStartMinute) : (mEndHour + ((mEndMinute < 10) ? ":0" : ":") + mEndMinute);
   }


   /**
    * Returning false tells the platform no search was started, so the search key does nothing on
    * this screen.
    */
   @Override
   public boolean onSearchRequested()
   {
      // Disable search.
      return false;
   }
}
