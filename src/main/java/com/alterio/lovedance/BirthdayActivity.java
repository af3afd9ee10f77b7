/*
 * Lets the user pick a birthday and sends it to the Unity scene. One static Calendar holds the
 * chosen date: onCreate clamps it, seeds the DatePicker with it, and registers m_Listener. Each
 * picker change goes through m_Listener, which pulls years past 2012 back to 1900, updates the
 * Calendar and redraws the TextView. The set button first pushes the picker's current values
 * through the same listener, then sends day, month and year to Unity and closes the screen. The
 * close button closes without sending anything.
 */
package com.alterio.lovedance;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.ztgame.zghwd.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthdayActivity extends Activity 
{
	/**
	 * Static, so every instance of this screen shares it and it lasts while the process lives:
	 * opening the screen again shows the last chosen date, or today's date on first use.
	 */
	private static final Calendar m_Calendar;
	
    TextView m_TextView;
    DatePicker m_DatePicker;
    Button	m_BtnSet;
    Button	m_BtnClose;
    private static final int FIRST_YEAR = 1900;
    private static final int LAST_YEAR = 2012;
    private static final int DEFAULT_YEAR = 1990;
    
    static
    {
    	m_Calendar  = Calendar.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.birthday);
        // A stored date later than 31 Dec 2012 (LAST_YEAR) is reset to 1 Jan 1990. Only the date
        // changes; the time of day is kept.
        if(isDateAfter(m_Calendar))
        {
        	m_Calendar.set(DEFAULT_YEAR, Calendar.JANUARY, 1);
        }
		m_TextView = findViewById(R.id.tv0);
		setBirthday();
        m_DatePicker = findViewById(R.id.dp0);

        	// m_Listener is already non-null here, because field initializers run when the
        	// activity is constructed, before onCreate.
        	m_DatePicker.init(m_Calendar.get(Calendar.YEAR),
					m_Calendar.get(Calendar.MONTH),
					m_Calendar.get(Calendar.DAY_OF_MONTH), m_Listener);
        
        // Enlarges the text of the picker's inner number fields; see SetTextSize.
        SetTextSize(m_DatePicker);
        m_BtnSet = findViewById(R.id.bt0);
        m_BtnSet.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick (View v) 
			{
                // Runs the listener on the picker's current values, so m_Calendar holds what is on
                // screen even if no change event fired.
                tryNotifyDateSet();
                UnityPlayer.UnitySendMessage("CreateRole","GetAndroidMsgDay",String.valueOf(m_Calendar.get(Calendar.DAY_OF_MONTH)));
                // Calendar.MONTH counts from 0, so January is sent as "1" and December as "12".
                UnityPlayer.UnitySendMessage("CreateRole","GetAndroidMsgMonth",String.valueOf(m_Calendar.get(Calendar.MONTH) + 1));
                UnityPlayer.UnitySendMessage("CreateRole","GetAndroidMsgYear",String.valueOf(m_Calendar.get(Calendar.YEAR)));
                finish();
            }
		});
        
        m_BtnClose = findViewById(R.id.bt1);
        m_BtnClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick (View v) 
			{
                finish();
            }
		});
    }

    private void setBirthday() 
    {
        // Two-digit year, then month, day and the abbreviated weekday in the default locale; for
        // example 1 Jan 1990 shows as "90-01-01" followed by the weekday.
        SimpleDateFormat m_Format = new SimpleDateFormat("yy-MM-dd EE");
        m_TextView.setText(m_Format.format(m_Calendar.getTime()));
    }
    
    private boolean isDateAfter(Calendar date) 
    {
		Calendar m_maxDate  = Calendar.getInstance();
		m_maxDate.set(LAST_YEAR, Calendar.DECEMBER, 31);
		return date.after(m_maxDate);
	}
    
	private void tryNotifyDateSet() 
	{
		if (m_Listener != null) 
		{
			// Taking focus away lets a number still being typed into a picker field be taken in
			// before the values are read.
			m_DatePicker.clearFocus();
			
			m_Listener.onDateChanged(m_DatePicker, m_DatePicker.getYear(), m_DatePicker.getMonth(), m_DatePicker.getDayOfMonth());
		}
	}
    
    private DatePicker.OnDateChangedListener m_Listener = new DatePicker.OnDateChangedListener() 
    {

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day)
		{
			// For example, picking 3 June 2015 re-initialises the picker to 3 June 1900 and stores
			// 1900-06-03. Passing this to init keeps the same listener registered.
			if(year > LAST_YEAR)
			{
				year = FIRST_YEAR;
				view.init(FIRST_YEAR, month, day, this);
			}
			m_Calendar.set(Calendar.YEAR, year);
			m_Calendar.set(Calendar.MONTH, month);
			m_Calendar.set(Calendar.DAY_OF_MONTH, day);
			setBirthday();           
		}
    };
    
	/**
	 * Depth-first search through the picker's children, which stops at the first LinearLayout
	 * subtree that yields any NumberPicker. If none does, it returns the pickers found directly
	 * under dp, or an empty list when dp is null.
	 */
	private static List<NumberPicker> findNumberPicker(ViewGroup dp) 
	{
		List<NumberPicker> npList = new ArrayList<NumberPicker>();
		if (dp != null) 
		{
			for (int i = 0; i < dp.getChildCount(); i++) 
			{
				View child = dp.getChildAt(i);

				if (child instanceof NumberPicker) 
				{
					npList.add((NumberPicker) child);
				}
				else if (child instanceof LinearLayout) 
				{
					List<NumberPicker> result = findNumberPicker((ViewGroup) child);
					if (result.size() > 0) 
					{
						return result;
					}
				}
			}
		}

		return npList;
		}

	/**
	 * Returns the first direct EditText child of the picker, or null when there is none or np is
	 * null.
	 */
	private static EditText findEditText(NumberPicker np)
	{
		if (np != null)
		{
			for (int i = 0; i < np.getChildCount(); i++)
			{
				View child = np.getChildAt(i);
				if (child instanceof EditText) 
				{
					return (EditText) child;
				}
			}
        }
		return null;
	}
	
	private static void SetTextSize(ViewGroup dp)
	{
		List<NumberPicker> npList = findNumberPicker(dp);
		if (npList != null)
		{
			for (int i = 0; i < npList.size() ; i++)
			{
				NumberPicker perNP = npList.get(i);
				EditText perET = findEditText(perNP);
				if (perET != null)
				{
					// With the one-argument setTextSize the value is in scaled pixels (sp).
					perET.setTextSize(22);
				}
			}
		}
	}
}
