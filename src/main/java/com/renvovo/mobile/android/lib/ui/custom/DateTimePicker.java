/*
 * A compound view that holds a date and time of day to the second, shown on two buttons that open
 * a date dialog and a custom time dialog. InitializeCalendar seeds the committed calendar from a
 * stream timestamp and must run before either dialog opens or any refresh happens, because it
 * creates the working copy and the minute and second pickers. The time dialog edits a working
 * clone through three plus/minus pickers and an AM/PM toggle. Only its Set button copies that
 * clone back. Both calendars run in GMT with the UTC offset already added, so their fields read as
 * local wall-clock time.
 */
package com.renvovo.mobile.android.lib.ui.custom;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.application.streaming.VideoStreamListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class DateTimePicker extends RelativeLayout implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
    
    /**
     * Committed value shown on the two buttons and returned by get and getDateTimeMillis. It is
     * replaced only by onDateSet or by the time dialog's Set button.
     */
    private Calendar mCalendar;
    /**
     * Working copy edited by the pickers and the AM/PM toggle. It is cloned again from mCalendar
     * each time the time dialog opens, so cancelled edits do not carry over.
     */
    private Calendar mTempCalendar;
    private DatePicker datePicker;
    private PickerView hourPicker;
    private PickerView minutePicker;
    private PickerView secondPicker;
    private LinearLayout timePickerView;
    private Button amPmButton;

    private Button mSetTimeButton;
    private Button mSetDateButton;
    
    private Dialog mDlgTime;
    private Dialog mDlgDate;
    private boolean m_is24HourView = false;
    
    private static final String PICKER_PREFS = "TimePickerPreferences";
    private static final String INCREMENT_PREF = "increment";

    private SharedPreferences prefs;

    public DateTimePicker(Context context)
    {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        String time12_24 = Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24);
        // Any stored value other than "12" counts as 24-hour. A missing setting gives 12-hour.
        m_is24HourView = (time12_24 != null && !time12_24.equals("12"));
        
        
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the date and time buttons straight into the layout. The time
        // picker below is inflated with no parent so it can be moved into a dialog later.
        inflater.inflate(R.layout.datetimepicker, this, true);
        
        timePickerView = (LinearLayout) inflater.inflate(R.layout.timepicker, null);

        amPmButton = (Button) timePickerView.findViewById(R.id.picker_am_pm);
        amPmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Flipping AM_PM keeps the 0-11 hour, so 3 AM becomes 3 PM, which is HOUR_OF_DAY 3
                // becoming 15.
                if (mTempCalendar.get(Calendar.AM_PM) == Calendar.AM)
                {
                    mTempCalendar.set(Calendar.AM_PM, Calendar.PM);
                    amPmButton.setText("PM");
                }
                else
                {
                    mTempCalendar.set(Calendar.AM_PM, Calendar.AM);
                    amPmButton.setText("AM");
                }
            }
        });

        // The same setting as the time button, so an unset one gives 12 hours with AM/PM here too.
        if (m_is24HourView)
        {
            timePickerView.findViewById(R.id.picker_am_pm_layout).setVisibility(View.GONE);
            // HOUR_OF_DAY runs 0-23 and is padded to two digits, e.g. 07.
            hourPicker = new PickerView(Calendar.HOUR_OF_DAY, "%02d");
        }
        else
        {
            timePickerView.findViewById(R.id.picker_am_pm_layout).setVisibility(View.VISIBLE);
            // HOUR runs 0-11. pickerRefresh shows its 0 as 12.
            hourPicker = new PickerView(Calendar.HOUR, "%d");
        }

        mSetTimeButton = (Button) findViewById(R.id.SwitchToTime);
        mSetTimeButton.setOnClickListener(this);

        mSetDateButton = (Button) findViewById(R.id.SwitchToDate);
        mSetDateButton.setOnClickListener(this);
    }
        
    /**
     * Sets both calendars from the timestamp, then inflates the three pickers into the time
     * layout's stubs and fills the buttons.
     */
    public void InitializeCalendar(VideoStreamListener.LastTimeStampReceived timeStamp, boolean isInLiveMode)
    {
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        long temp = timeStamp.GetTimeStamp();
        if (isInLiveMode) {
        // Live mode starts 15000 ms, that is 15 seconds, earlier than the received timestamp.
        temp -= 15000;
        }
        
        mCalendar.setTimeInMillis(temp);
        // Adding the offset in minutes to a GMT calendar makes its fields read local time. For
        // example, an offset of 60 on 10:00 GMT gives fields of 11:00, and getDateTimeMillis then
        // returns this shifted instant.
        mCalendar.add(Calendar.MINUTE, timeStamp.GetUtcOffset());
        mTempCalendar = (Calendar) mCalendar.clone();
        
        // Each picker reads mTempCalendar when inflated, so the clone above must come first.
        hourPicker.inflate(timePickerView, R.id.picker_hour, false, IncrementValue.ONE);

        minutePicker = new PickerView(Calendar.MINUTE, "%02d");
        minutePicker.inflate(timePickerView, R.id.picker_minute, true, IncrementValue.ONE);

        secondPicker = new PickerView(Calendar.SECOND, "%02d");
        secondPicker.inflate(timePickerView, R.id.picker_second, true, IncrementValue.ONE);

        dialogRefresh();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // This set call takes five values, so the seconds are kept and only the date, hour and
        // minute are overwritten. mTempCalendar is left alone here and is cloned again when the
        // time dialog next opens.
        mCalendar.set(year, monthOfYear, dayOfMonth, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
        dialogRefresh();
    }

    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.SwitchToDate)
        {
            showDateDialog();
        }
        else if (id == R.id.SwitchToTime)
        {
            showTimeDialog();
        }
    }

    private void showDateDialog()
    {
        // The month is zero-based, which is the form DatePickerDialog takes and hands back to
        // onDateSet.
        DatePickerDialog d = new DatePickerDialog(getContext(), this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
        d.show();
    }
    
    public void showTimeDialog() {
        
        // The clone comes before the refreshes so the pickers start from the committed value.
        mTempCalendar = (Calendar) mCalendar.clone();
        
        hourPicker.pickerRefresh();
        minutePicker.pickerRefresh();
        secondPicker.pickerRefresh();

        final Dialog d = new Dialog(getContext());

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A dialog closed by the back key or an outside touch still holds the shared view.
        if (timePickerView.getParent() != null)
            ((ViewGroup) timePickerView.getParent()).removeView(timePickerView);
        d.setContentView(timePickerView);

        ((Button) d.findViewById(R.id.SetTime)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                
                // Removing the view from its parent after dismissal lets the next showTimeDialog
                // attach it again. Cloning means later picker edits cannot reach the committed
                // value.
                d.dismiss();
                
                ViewGroup viewParent = (ViewGroup) timePickerView.getParent();
                viewParent.removeView(timePickerView);
                
                mCalendar = (Calendar) mTempCalendar.clone();

                dialogRefresh();
            }
        });

        ((Button) d.findViewById(R.id.CancelDialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Cancel leaves mCalendar unchanged, and dialogRefresh resets the buttons from it.
                d.dismiss();
                
                ViewGroup viewParent = (ViewGroup) timePickerView.getParent();
                viewParent.removeView(timePickerView);
                                
                dialogRefresh();
            }
        });

        d.show();
    }
    
    private void dialogRefresh()
    {
        // The AM/PM label follows the working copy, while the date and time buttons follow the
        // committed mCalendar.
        if (mTempCalendar.get(Calendar.AM_PM) == Calendar.AM)
            amPmButton.setText("AM");
        else
            amPmButton.setText("PM");
        mSetDateButton.setText(getFormatedDateString());
        mSetTimeButton.setText(getFormatedTimeString());
        
    }
    
    private String getFormatedDateString() {
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar myCal = Calendar.getInstance(timeZone);
        // The shifted instant is formatted in GMT, so the local-looking fields print unchanged,
        // e.g. 11:00 stays 11:00.
        myCal.setTimeInMillis(mCalendar.getTimeInMillis());
        //Create a date object and format it as a string.
        java.text.DateFormat shortDateFormat_ = DateFormat.getDateFormat(getContext());
        shortDateFormat_.setTimeZone(timeZone);
        return shortDateFormat_.format(myCal.getTime());
    }

    private String getFormatedTimeString() {
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar myCal = Calendar.getInstance(timeZone);
        myCal.setTimeInMillis(mCalendar.getTimeInMillis());
        // The setting is read again at format time, apart from m_is24HourView, which was fixed at
        // construction.
        String time12_24 = Settings.System.getString(getContext().getContentResolver(), android.provider.Settings.System.TIME_12_24);
        boolean is24 = (time12_24 != null && !time12_24.equals("12"));        
        
        SimpleDateFormat sdf = null;
        
        if (is24) {
            sdf = new SimpleDateFormat("HH:mm:ss");
        }
        else {
            // hh prints 01-12 followed by the AM/PM marker.
            sdf = new SimpleDateFormat("hh:mm:ss a");
        }
        sdf.setTimeZone(timeZone);
        //Create a date object and format it as a string.
        return sdf.format(myCal.getTime());
    }

    /**
     * field is a Calendar field constant, read from the committed value.
     */
    public int get(int field)
    {
        return mCalendar.get(field);
    }

    public long getDateTimeMillis()
    {
        return mCalendar.getTimeInMillis();
    }

    public boolean is24HourView()
    {
        return m_is24HourView;
    }

    /**
     * Binds one Calendar field of mTempCalendar to a text box and plus/minus buttons inflated from
     * a ViewStub. Every change ends in pickerRefresh, which rewrites the text and the outer
     * buttons.
     */
    private final class PickerView
    {
        private int calendarField;
        private String formatString;
        private EditText text = null;
        private Increment increment = null;
        private Button plus = null;
        private Button minus = null;

        public PickerView(int calendarField, String formatString)
        {
            this.calendarField = calendarField;
            this.formatString = formatString;
        }

        public void inflate(View view, int id, boolean visible, IncrementValue incValue)
        {
            ViewStub stub = (ViewStub) view.findViewById(id);
            // Each stub inflates the same child layout, so the text and button ids are looked up
            // inside this inflated view and not the whole picker.
            View inflatedView = stub.inflate();

            text = (EditText) inflatedView.findViewById(R.id.time_value);
            text.setOnFocusChangeListener(new TextChangeListener());
            text.setOnEditorActionListener(new TextChangeListener());

            // All pickers here start and stay at step ONE.
            increment = new Increment(incValue);

            plus = (Button) inflatedView.findViewById(R.id.time_plus);
            TimeIncrementListener incrementListener = new TimeIncrementListener();
            plus.setOnClickListener(incrementListener);
            plus.setOnTouchListener(incrementListener);
            plus.setOnLongClickListener(incrementListener);

            minus = (Button) inflatedView.findViewById(R.id.time_minus);
            TimeDecrementListener decrementListener = new TimeDecrementListener();
            minus.setOnClickListener(decrementListener);
            minus.setOnTouchListener(decrementListener);
            minus.setOnLongClickListener(decrementListener);

            pickerRefresh();
        }

        public void pickerRefresh()
        {
            int value = mTempCalendar.get(calendarField);
            if (calendarField == Calendar.HOUR)
            {
                // HOUR holds 0 for twelve o'clock, which is shown as 12.
                if (value == 0)
                    value = 12;
            }
            text.setText(String.format(formatString, value));
            
            // Also updates the AM/PM label and the date and time buttons after every picker
            // change.
            dialogRefresh();
        }

        private abstract class TimeAdjustListener implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener
        {
            /**
             * The Handler binds to the thread that builds the listener, the UI thread, so repeated
             * steps run there.
             */
            private Handler handler = new Handler();
            private Runnable delayedAdjust = new Runnable()
            {
                @Override
                public void run()
                {
                    adjust();
                    // Posts itself again every 150 ms until onTouch removes it.
                    handler.postDelayed(delayedAdjust, 150);
                }
            };

            @Override
            public boolean onLongClick(View v)
            {
                // A long press applies one step at once and starts the repetition.
                delayedAdjust.run();
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Lifting the finger stops the repetition. Returning false lets the button still
                // handle the click and long click.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    handler.removeCallbacks(delayedAdjust);
                return false;
            }

            @Override
            public void onClick(View v)
            {
                adjust();
            }

            private void adjust()
            {
                int fieldValue = mTempCalendar.get(calendarField);
                // With step 5, plus on minute 17 has remainder 2 and rolls by 3 to 20, and minus
                // rolls by -2 to 15. With step 1 the remainder is always 0.
                int remainder = fieldValue % increment.value();
                // roll wraps within the field without carrying, so minute 59 plus one gives 0 and
                // leaves the hour unchanged.
                if (remainder == 0)
                    mTempCalendar.roll(calendarField, sign()*increment.value());
                else
                {
                    int difference = (sign() > 0) ? increment.value() - remainder : remainder * -1;
                    mTempCalendar.roll(calendarField, difference);
                }
                pickerRefresh();
            }

            protected abstract int sign();
        }

        private final class TimeIncrementListener extends TimeAdjustListener
        {
            @Override
            protected int sign()
            {
                return 1;
            }
        }

        private final class TimeDecrementListener extends TimeAdjustListener
        {
            @Override
            protected int sign()
            {
                return -1;
            }

        }

        private final class TextChangeListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener
        {
            private void handleChange()
            {
                try
                {
                    // Empty text also throws NumberFormatException. Calendar is lenient by
                    // default, so an out-of-range entry such as 75 minutes becomes one hour and 15
                    // minutes when next read.
                    int inputValue = Integer.parseInt(text.getText().toString());
                    // HOUR cannot hold 12, so an entered 12 maps to HOUR_OF_DAY 0 under AM and to
                    // 12 under PM.
                    if (calendarField == Calendar.HOUR && inputValue == 12 && (mTempCalendar.get(Calendar.AM_PM) == Calendar.AM))
                    {
                        mTempCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    }
                    else if (calendarField == Calendar.HOUR && inputValue == 12 && (mTempCalendar.get(Calendar.AM_PM) == Calendar.PM))
                    {
                        mTempCalendar.set(Calendar.HOUR_OF_DAY, 12);
                    }
                    else
                        mTempCalendar.set(calendarField, inputValue);
                }
                catch (NumberFormatException e)
                {
                    // Invalid input is discarded; the refresh below restores the shown value
                }
                // Rewrites the text in the field's format, e.g. a typed minute "7" shows as "07".
                pickerRefresh();
            }

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                handleChange();
                // Returning false lets the default editor action still run.
                return false;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Runs on both gaining and losing focus.
                handleChange();
            }
        }

        private final class Increment
        {
            private IncrementValue value;

            public Increment(IncrementValue value)
            {
                this.value = value;
            }

            public IncrementValue nextValue()
            {
                // Wraps past the last constant, so FIVE goes to ONE and ONE goes to FIVE.
                int nextOrdinal = (value.ordinal() + 1) % IncrementValue.values().length;
                return IncrementValue.values()[nextOrdinal];
            }

            public void cycleToNext()
            {
                value = nextValue();
            }

            public int value()
            {
                return value.value();
            }
        }
    }

    /**
     * Step sizes that the plus and minus buttons snap to.
     */
    private static enum IncrementValue
    {
        FIVE(5), ONE(1);

        private int value;

        private IncrementValue(int value)
        {
            this.value = value;
        }

        public int value()
        {
            return value;
        }
    }

}
