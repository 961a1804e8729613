/*
 * Downloads one file named by the starting intent to a temporary path, renames it into place, and
 * opens it with a viewer chosen by a numeric type code, showing progress as it goes. onCreate
 * builds the layout, reads the extras and starts the loader. The loader's callback sends progress
 * text through mHandler, which is the only code that sets the text view. On success the callback
 * renames the file, opens it and finishes the activity. onDestroy disconnects a loader that is
 * still present; with no mounted storage a dialog closes the screen instead.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

public class DownloadActivity extends BaseActivity {

    PBAsyncFileLoader mLoader ;
    TextView mTextView1 ;
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity; progress text is routed here instead of being set from the loader callback.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String txt = (String)msg.obj ;
            mTextView1.setText(txt);
        }
    } ;

    /**
     * Indexed by the integer parsed from the "fileType" extra: 0 is no type, 1 is Word and so on
     * up to 6 for AVI. Any other index throws inside openFileByType and ends in its error toast.
     */
    ActivityToolkit.FileType fileTypes[] = {
		ActivityToolkit.FileType.TYPE_NONE, //0
		ActivityToolkit.FileType.TYPE_WORD,
		ActivityToolkit.FileType.TYPE_EXCEL,
		ActivityToolkit.FileType.TYPE_PPT,
		ActivityToolkit.FileType.TYPE_PDF, 
		ActivityToolkit.FileType.TYPE_MP4,
		ActivityToolkit.FileType.TYPE_AVI,
    } ;
    
    @Override
    protected void onDestroy() {
    	super.onDestroy() ;
    	// mLoader stays null when no url was given or the storage check failed, hence the guard.
    	if ( mLoader != null ){
    		mLoader.disConnect() ;
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0) ;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT ;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT ;
        View v = View.inflate(this, R.layout.activity_download, null) ;
        mContentLayout.addView(v, params) ;

        mTextView1 = (TextView)mContentLayout.findViewById(R.id.textView1) ;
        
        mTitleView.setText("下载");

        // The extras bundle is read without a null check, so the activity must be started with
        // extras; ftype is final because the loader callback reads it.
        final String ftype = (String)getIntent().getExtras().get("fileType") ;
        String url = (String)getIntent().getExtras().get("url") ;
        String fileName = (String)getIntent().getExtras().get("fileName") ;
        
        // With a missing or empty url nothing is downloaded and only the titled screen is shown.
        if ( url != null && url.length() > 0){
	    	//存储卡是否挂载
			if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
	
				final String localFile = UserDataManager.getInstance().getLocalDownloadFullPath(fileName);
	    		
	    		// Loads into the final path plus "~" so an unfinished file never sits under the
	    		// real name; only a successful load is renamed.
	    		mLoader = new PBAsyncFileLoader(url, localFile+"~", new FileLoaderCallback(){
					public void fileLoaded(final PBAsyncFileLoader loader, boolean isSuccess) {
						if ( isSuccess == true ){
	
			                // If the rename fails the activity stays open with the toast; on
			                // success the file is opened before finish() closes this screen.
			                if ( new File(localFile+"~").renameTo(new File(localFile)) == true ){
				                openFileByType(Integer.valueOf(ftype), localFile) ;
				                Log.d("DOWNLOAD", "COMPLETED") ;
				                finish() ;
			                }
			                else{
			                    ActivityToolkit.getInstance().showToast("重命名文件失败") ;
			                }
						}
						else {
							// 下载失败：未完成的临时文件已由 PBAsyncFileLoader 删除
							ActivityToolkit.getInstance().showToast("下载失败，请重试") ;
							finish() ;
						}
					}
	
					public void fileLoadingPercent(PBAsyncFileLoader loader, int percent) {
						// For example, percent 42 produces the label followed by "42%".
						final  String text = "下载中 " + percent + "%" ;
						 Message msg=new Message();
						 msg.what=1;
						 msg.obj=text;
						 mHandler.sendMessage(msg);
						 
						 Log.d("DOWNLOAD", "P:"+percent) ;
					}
	
	    		});
	    		
	    		mLoader.load() ;
	    		Log.d("DOWNLOAD", "Start:"+url) ;
			}
			else {
	
				ActivityToolkit.showCustomDialog(DownloadActivity.this, "提示", "没有检查到存储卡", "确定", null, new View.OnClickListener() { 
					public void onClick(View v) {
						finish() ;
					}
				});	
				
			}

        }
    }

    /**
     * Maps the code through fileTypes, so 4 opens the file as PDF. Any exception, including an
     * out-of-range index, is printed and turned into a toast naming the path.
     */
    private void openFileByType(int fileType, String filePath) {
        try{
	        ActivityToolkit.getInstance().openFileByType(fileTypes[fileType], filePath) ;
        }
        catch (Exception e){
        	e.printStackTrace() ;
        	ActivityToolkit.getInstance().showToast("无法打开文件 " + filePath) ;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
