/*
 * Shows a dialog that logs device details as styled HTML. Test stores the activity, builds the
 * view, then appends pairs of device model and SDK version. Every append helper wraps its text in
 * tags and funnels it through appendhtml, which grows the shared lastinfo string and re-renders
 * all of it on the UI thread. initview must run before any append, because appends write to
 * mTextView.
 */
package com.mf.mpos.adapetest;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mf.mpos.pub.Controler;

public class CAdapeTest {

	
	/**
	 * Holds the accumulated HTML for the whole session; each append re-parses the full string, so
	 * the cost grows with its length.
	 */
	static String lastinfo;
	static Activity mContext = null;
	static TextView mTextView = null;
	static ScrollView svResult = null;
	public static void Test(Activity context)
	{
		
		mContext = context;
		
		View vw = initview();
		
		AlertDialog.Builder testdlg = new AlertDialog.Builder(context);
		
		// Reset before appending so that a second Test call starts from an empty log.
		lastinfo = "";
		
		appendwaring(Build.MODEL);
		appendwaring(Controler.SDKVer());

		appendwaring(Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(Build.MODEL);
		appendwaring(Controler.SDKVer());
		appendwaring(Build.MODEL);
		appendwaring(Controler.SDKVer());
				
		
		testdlg.setTitle("适配性测试").setView(vw).show();
		
		
	}
	
	private static void appenderr(String info)
	{
		appendhtml("<h1><font color='#8B0000'>"+info + "</font><h1>");
	}
	
	private static void appendhtml(final String info)
	{                  
		{
			// Called from the UI thread, the runnable runs at once; from any other thread it is
			// queued, so appends keep their call order.
			mContext.runOnUiThread(new Runnable()
			{		
				@Override
				public void run() 
				{
					lastinfo += info;
					mTextView.setText( Html.fromHtml(lastinfo) );  
				}
			});
		}	
	}
	
	private static void appendsucc(String info)
	{
		appendhtml("<br><font color='#006400'>" + info + "</font>");
	}
	
	private static void appendtext(String info)
	{
		appendhtml("<br>" + info);
	}

	private static void appendtitle(String info)
	{
		appendhtml("<br><b>" + info	+"</b>");
	}
	
	private static void appendwaring(String info)
	{
		appendhtml("<br><font color='#8B4513'>" + info + "</font>");
	}
	private static void clear()
	{
		mContext.runOnUiThread(new Runnable()
		{		
			@Override
			public void run() 
			{
				mTextView.setText( "" );
				// Resets the buffer together with the view so that later appends do not bring back
				// old text.
				lastinfo = "";
			}
		});
	}

	
	private static View initview()
	{
		RelativeLayout rvw = new RelativeLayout( mContext );
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

		LinearLayout lyhead = new LinearLayout( mContext );
		
		lyhead.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		lyhead.setLayoutParams(lp1);
		{
			mTextView = new	TextView( mContext );
			
			{
				TextView tosv = new	TextView( mContext );
				tosv.setText( "222");
				
				tosv.setTextColor(0xFFFF0000);
				// lp1 is replaced here, so the header keeps its full-width params while both
				// children share this wrap_content pair.
				lp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				mTextView.setLayoutParams(lp1);	
				tosv.setLayoutParams(lp1);	
			
				lyhead.addView(mTextView);
				lyhead.addView(tosv);
			    
				rvw.addView( lyhead, lp );
			}
			
		}

		return rvw;
	}
	
	
}
