/*
 * Shows a dialog-style screen for a pending app update, using the description and version strings
 * that UpdateVesionbrocast leaves in its static fields. It closes at once if no update resource
 * has been set in this process. Confirming builds a download for that resource and registers it in
 * the shared CacheHoder collections. It then runs the download on a new thread and closes, while
 * cancelling only closes.
 */
package com.welnotro.launcher.context;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.downloadutill.SoftDownloadListener;

public class UpdateVesionActivity  extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// mResource is only assigned inside the receiver's onReceive, so when it is null there is
		// nothing to describe and the screen closes without inflating a layout.
		if (UpdateVesionbrocast.mResource == null) {
			finish();
			return;
		}
		setContentView(R.layout.single_dialog_layout_update);
		Button feedback_dialog_fire=(Button) findViewById(R.id.feedback_dialog_fire) ;
		Button feedback_dialog_cancle=(Button) findViewById(R.id.feedback_dialog_cancle) ;
		
		TextView update_description=(TextView) findViewById(R.id.update_description);
		TextView current_version1=(TextView) findViewById(R.id.current_version);
		TextView new_version1=(TextView) findViewById(R.id.new_version);
		update_description.setText(UpdateVesionbrocast.mResource.description);
		// Concatenating with an empty string turns a null version into the text null rather than
		// throwing.
		current_version1.setText(UpdateVesionbrocast.currentVersion+"");
		new_version1.setText(UpdateVesionbrocast.new_version+"");
		feedback_dialog_fire.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The subclass removes the download from currentDownloads once it completes, so
				// that list only holds downloads still in progress.
				SoftDownloadListener listener = new NotifyDownloadListener(UpdateVesionActivity.this, UpdateVesionbrocast.mResource.resourceName,
						UpdateVesionbrocast.mResource.resourceId,UpdateVesionbrocast.mResource){
							
							@Override
							public void onComplete(Intent intent) {
								super.onComplete(intent);
								CacheHoder.currentDownloads.remove(getSoftDownload());
							}
						};
				SoftDownload softDownload = new SoftDownload(listener, 
						UpdateVesionbrocast.mResource.downloadUrl, UpdateVesionbrocast.mResource.resourceName, UpdateVesionbrocast.mResource.resourceId, 1, true);
				/*
				 * 加入到当前下载的列表
				 */
				CacheHoder.currentDownloads.add(softDownload);
				// Both maps are keyed by the resource id the receiver fixed for this update, and
				// they are filled before the thread starts so the entries exist while it runs.
				CacheHoder.downloadId.put(UpdateVesionbrocast.mResource.resourceId, softDownload);
				CacheHoder.downloadingResource.put(UpdateVesionbrocast.mResource.resourceId, UpdateVesionbrocast.mResource);
				// The download runs on its own thread, so finishing the activity right after does
				// not stop it.
				new Thread(softDownload).start();
				finish();
			}
		});
		feedback_dialog_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
	}

	

}
