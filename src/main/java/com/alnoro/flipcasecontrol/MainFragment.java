/*
 * Provides one page of a ViewPager that binds to SensorControl as soon as it is created and shows
 * the version. It lets the user leave with the service running, or stop the service and end the
 * process, and four views move the pager to page 0 or page 2. The ServiceConnection records the
 * service instance and isBound, which doStopProx checks before calling into the service directly.
 * onDestroy unbinds the same connection that onCreate bound.
 */
package com.alnoro.flipcasecontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MainFragment extends Fragment {
    Boolean isBound = false;
	private Context mContext;
    SensorControl mSensorControl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The host activity serves as the context for binding, for toasts and for the unbind in
		// onDestroy.
		mContext = getActivity();
		doStartProx();
	}  		
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_fragment, container, false);

		String version = "";

		// Any failure, not only a missing package, leaves version empty.
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (Throwable e) {
		}		
		
		Button stop = (Button) v.findViewById(R.id.button_cancel);
		Button ok = (Button) v.findViewById(R.id.button_ok);
		View main_left = v.findViewById(R.id.iv_left);
		View main_right = v.findViewById(R.id.iv_right);		
		View settings = v.findViewById(R.id.iv_settings);
		View night = v.findViewById(R.id.iv_clock);		
		// The ViewPager is looked up in the host activity's layout, not in this fragment's own
		// view.
		final ViewPager vp = (ViewPager)getActivity().findViewById(R.id.viewpager);
		TextView tVersion = (TextView) v.findViewById(R.id.txtVersion);
		tVersion.setText("Version: " + version);
		
		stop.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {  
			   	CharSequence text = "Flip Case Control Stopped";
			   	int duration = Toast.LENGTH_SHORT;
			   	
			   	Toast toast = Toast.makeText(mContext, text, duration);
			   	toast.show();	  

			   	// Stop order: toast, stop the service, finish the activity, then kill the process.
			   	doStopProx();
				getActivity().finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				
			} 
		});     
		
		ok.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {  
			   	CharSequence text = "Flip Case Control Running";
			   	int duration = Toast.LENGTH_SHORT;
			   	
			   	Toast toast = Toast.makeText(mContext, text, duration);
			   	toast.show();	  
				getActivity().finish();  
			} 
		});  
		
		
		main_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	vp.setCurrentItem(0);
            }
        });  

		settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	vp.setCurrentItem(0);
            }
        });  
		
		main_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	vp.setCurrentItem(2);
            }
        });  

		night.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	vp.setCurrentItem(2);
            }
        });  
		
		return v;
	}
	
	
	private ServiceConnection mConnection = new ServiceConnection() {
    	// Called when the connection with the service is established
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		mSensorControl = ((SensorControl.MyBinder) service).getService();

            // Only the first connection also starts the service, so it keeps running after the
            // fragment unbinds.
            if (!isBound) {
		    	mSensorControl.startService(new Intent(mContext, SensorControl.class));
            }

            isBound=true;

    	}

    	// Called when the connection with the service disconnects unexpectedly
    	public void onServiceDisconnected(ComponentName className) {
    		isBound = false;
	    	Log.d("Flip Case", "Got Disconnected");
        	
    		mSensorControl = null;
    		
    	}
    };  
    
	private void doStartProx() {
		mContext.bindService(new Intent(mContext, SensorControl.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doStopProx() {
	    // When bound, the service is torn down directly: destroy, then stopForeground(true), which
	    // also removes its notification, then stopSelf. stopService below runs either way.
	    if (isBound) {
		    mSensorControl.destroy();
		   	mSensorControl.stopForeground(true); 
		   	mSensorControl.stopSelf();	   		    	
	    }
	    
	   	mContext.stopService(new Intent(mContext, SensorControl.class));
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate, so the fragment holds no connection after it is
		// destroyed.
		mContext.unbindService(mConnection);
	}
}
