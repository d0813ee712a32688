/*
 * Full-screen activity that shows an animated closed cookie and, when tapped, opens it to reveal
 * the fortune text chosen by the lucky_index extra. On creation it cancels the notification given
 * by notify_id and binds to BPointService. Views and click handlers are wired only once the
 * binding completes, and the binding is released in onDestroy.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.R;
import com.pelretro.bpointservice.service.BPointService;

public class ArkyLucky extends Activity {
	private BPointService.LocalBinder service;
	
	private Context context;
	private AnimationDrawable animation;
	private int notifyId;
	private int luckyIndex;

	private RelativeLayout checkLayout, uncheckLayout;
	private ImageView uncheckIcon, checkIcon;
	private TextView luckyUncheckText, luckyText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.arky_lucky_cookie);
		
		Intent intent = this.getIntent();
		// Both extras default to -1: a missing notify_id skips the cancel, and a missing
		// lucky_index leads to looking up "arky_lucky_-1".
		luckyIndex = intent.getIntExtra("lucky_index", -1);	
		notifyId = intent.getIntExtra("notify_id", -1);
		if(notifyId != -1) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(notifyId);
		}
		
    	Intent i = new Intent(this, BPointService.class);
        bindService(i, connection, Context.BIND_AUTO_CREATE);		
	}
 
	@Override
	protected void onStart() {
		super.onStart();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();		
	}

	@Override
	protected void onStop() {
		super.onStop();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(connection);
	}
	
	private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	service = (BPointService.LocalBinder) binder;        	
    		// The views and the animation exist only after this point, so nothing is clickable
    		// before the service is bound.
    		initViews();
        }      
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    
    private void initViews() {
		checkLayout = (RelativeLayout)findViewById(R.id.check_layout);
		uncheckLayout = (RelativeLayout)findViewById(R.id.uncheck_layout);
		uncheckIcon = (ImageView)findViewById(R.id.uncheck_icon);
		checkIcon = (ImageView)findViewById(R.id.check_icon);
		luckyUncheckText = (TextView)findViewById(R.id.lucky_cookie_uncheck_text);
		luckyText = (TextView)findViewById(R.id.lucky_cookie_text);
		
    	uncheckLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// animation is assigned at the end of initViews, before any click can arrive.
				animation.stop();
				uncheckLayout.setVisibility(View.INVISIBLE);
				checkLayout.setVisibility(View.VISIBLE);
				// After 500 ms on the main thread, the open image and the fortune text replace the
				// closed state.
				Handler handler = new Handler(Looper.getMainLooper());
			    handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
						checkIcon.setImageResource(R.drawable.arky_image_lucky_cookie_open_2);
						
						// Example: lucky_index 3 gives the resource name "arky_lucky_3";
						// getIdentifier returns 0 when no such string exists, and getString then
						// throws.
						String stringId = "arky_lucky_" + luckyIndex;
						
						int stringRes = getResources().getIdentifier(stringId, "string", getPackageName());
						luckyText.setText(getString(stringRes));				        	
			        }
			    }, 500);
			} 		        	
    	});
		
    	checkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}		        	
    	});
    	
		// The layout must give uncheck_icon an AnimationDrawable, or this cast fails.
		animation = (AnimationDrawable) uncheckIcon.getDrawable();
		animation.start();    	
    }
}
