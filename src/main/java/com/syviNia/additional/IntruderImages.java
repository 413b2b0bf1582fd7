package com.syviNia.additional;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Activity listing the files in the ".eScan_Antivirus" folder under the app's directory path.
 * Tapping a row opens ViewImage; a long press records that row's file name for the context menu.
 */
public class IntruderImages extends Activity {
	ListView gridview;
	ImageAdapter myImageAdapter;
	
	File[] listFile;
	String[] FilePathStrings= null;
	String[] FileNameStrings;
	
	String filename;
	SharedPreferences sharedPref;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT ,
				WindowManager.LayoutParams.FILL_PARENT);
		setContentView(R.layout.intrudermain);

		gridview = (ListView)findViewById(R.id.gridview);
 		String ExternalStorageDirectoryPath = commonGlobalVariables.getDirectoryPath(IntruderImages.this);

		 // The folder is created if absent, so the listing below has a directory to read.
		 String targetPath=ExternalStorageDirectoryPath+"/.eScan_Antivirus/";
		    File dirFile = new File(targetPath);
		    dirFile.mkdir();
		    File targetDirector = new File(targetPath);
		if(targetDirector.isDirectory())
		{
			listFile = targetDirector.listFiles();
			File[] files = listFile;
			Arrays.sort(files, new Comparator() {
			    public int compare(Object o1, Object o2) {

			        if (((File) o1).lastModified() > ((File) o2).lastModified()) {
			            return +1;
			        } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
			            return -1;
			        } else {
			            return 0;
			        }
			    }
			});			
			FilePathStrings = new String[listFile.length];
			FileNameStrings = new String[listFile.length];
			int i =0;
			// The arrays are filled in reverse of the date order, so the newest photo comes first.
			// With three files, listFile[2] becomes entry 0 and listFile[0] becomes entry 2. The
			// adapter and ViewImage both index these arrays by row position.
			for(int id = listFile.length-1;id >=0;id--)
			{
				FilePathStrings[i] = listFile[id].getAbsolutePath();
				FileNameStrings[i] = listFile[id].getName();
				i =i+1;
			}
		}
		
		
		myImageAdapter = new ImageAdapter(IntruderImages.this,FilePathStrings,FileNameStrings);

		myImageAdapter.notifyDataSetChanged();
		gridview.setAdapter(myImageAdapter);
		final Button btnClose = (Button) findViewById(R.id.btnCloseintr);
		File[] files = targetDirector.listFiles();
		TextView tverror = (TextView) findViewById(R.id.commonMessageerror);
		// With an empty folder only the message shows and the Close button is hidden.
		if(files.length <=0)
		{
			tverror.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.GONE);
		}
		else
		{
			tverror.setVisibility(View.GONE);
			btnClose.setVisibility(View.VISIBLE);
		}
		// The row count comes from this list (getCount uses itemList), while each row's text and
		// image come from the arrays given to the constructor.
		for (File file : files) {	 
						myImageAdapter.add(file.getAbsolutePath());
		}
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				IntruderImages.this.finish();
			}
		});

		
		registerForContextMenu(gridview);


		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
			

				Intent i = new Intent(IntruderImages.this, ViewImage.class);
			
				// ViewImage receives the whole arrays plus the tapped position, not a single path.
				i.putExtra("filepath", FilePathStrings);
				i.putExtra("filename", FileNameStrings);
				i.putExtra("position", arg2);
				
				startActivity(i);

			}
		});
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			// Text in "dd/MM/yyyy HH:mm:ss" form becomes "dd_MM_yyyy_HH_mm_ss.jpg"; text that
			// fails to parse gives "Unknown.jpg". Returning false lets the long press go on to
			// open the context menu registered on the list.
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) 
			{
				// Rebuild the image file name from the date shown in the row
				TextView tvdate = (TextView) arg1.findViewById(R.id.textDate);
				String oldDateString = tvdate.getText().toString();
				String newDateString = "Unknown";
				try
				{ 
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					Date d = sdf.parse(oldDateString);
					sdf.applyPattern("dd_MM_yyyy_HH_mm_ss");
					newDateString = sdf.format(d);
				}
				catch(ParseException e)
				{
					 WriteLogToFile.write_general_log("Exception:-"+e.getMessage().toString(),IntruderImages.this);
					e.printStackTrace();
				}
				filename = newDateString+".jpg";
				return false;
			}

		});

	}
	// Deletes files from the image folder so that only the given number remain
	private void deletefileForLastShown(String value)
	{
		 String ExternalStorageDirectoryPath = commonGlobalVariables.getDirectoryPath(IntruderImages.this);

		 String targetPath=ExternalStorageDirectoryPath+"/.eScan_Antivirus/";
		 File dirFile = new File(targetPath);
		 dirFile.mkdir();
		  File targetDirector = new File(targetPath);
		if(targetDirector.isDirectory())
		{			
			File[] files = targetDirector.listFiles();
			// The value must parse as an int, and it is clamped to the file count. With 5 files
			// and value 2, id runs 4, 3, 2 and deletes files[2], files[1], files[0], keeping
			// files[3] and files[4].
			if(Integer.parseInt(value) > files.length)
				value =  String.valueOf(files.length);
			for(int id = files.length-1;id >= Integer.parseInt(value);id--)
			{
				File f = new File(files[id-Integer.parseInt(value)].getAbsolutePath());
					if(f.isFile() && f.exists())
					{
						f.delete();
					}
			}
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Select The Action");
		// Both items share the same id, so the choice is told apart by title below.
		menu.add(0, v.getId(), 0, R.string.delete);
		menu.add(0, v.getId(), 0, R.string.delete_all);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().toString().equals(getString(R.string.delete))) {

			try { 
				Toast.makeText(getApplicationContext(),getString(R.string.file_deleted), Toast.LENGTH_LONG).show();

				  // Only the file named by the most recent long press is deleted.
				  String path=commonGlobalVariables.getDirectoryPath(this)+"/.eScan_Antivirus/"+filename;
				  File file=new File(path); 
				  file.delete();
					String ExternalStorageDirectoryPath = commonGlobalVariables.getDirectoryPath(IntruderImages.this);
					 String targetPath=ExternalStorageDirectoryPath+"/.eScan_Antivirus/";
					 File dirFile = new File(targetPath);
					 dirFile.mkdir();
					 File targetDirector = new File(targetPath);
					if(targetDirector.isDirectory())
					{
						// The arrays are rebuilt in the same reversed order as in onCreate, so
						// positions still match ViewImage.
						listFile = targetDirector.listFiles();
						FilePathStrings = new String[listFile.length];
						FileNameStrings = new String[listFile.length];
						int i =0;
						for(int id = listFile.length-1;id >=0;id--)
						{
							FilePathStrings[i] = listFile[id].getAbsolutePath();
							FileNameStrings[i] = listFile[id].getName();
							i =i+1;
							}
					}
				// A fresh adapter is refilled from a new listing, because its row count depends on
				// itemList.
				myImageAdapter = new ImageAdapter(IntruderImages.this,FilePathStrings,FileNameStrings);
				myImageAdapter.notifyDataSetChanged();
				 
			gridview.setAdapter(myImageAdapter);
				 File[] files = targetDirector.listFiles();
					for (File file1 : files) {
											myImageAdapter.add(file1.getAbsolutePath());
											}			
			} catch (Exception e) {
				 WriteLogToFile.write_general_log("Exception:-"+e.getMessage().toString(),this);
				e.printStackTrace();
			}

		} else if (item.getTitle().toString().equals(getString(R.string.delete_all))) {
			 Toast.makeText(getApplicationContext(),getString(R.string.file_deleted), Toast.LENGTH_LONG).show();

			  String path=commonGlobalVariables.getDirectoryPath(this)+"/.eScan_Antivirus";
			  File file=new File(path); 
			  File[] files = file.listFiles();
			  // Only regular files are removed; subfolders stay.
			  for(File f:files)
			  {
				  if(f.isFile() && f.exists())
				  {
					  f.delete();
					  System.out.println("successfully deleted");
				  }
				  else
				  {
					  System.out.println("cant delete a file due to open or error");
				  }
			  }			  
 			
				String ExternalStorageDirectoryPath = commonGlobalVariables.getDirectoryPath(IntruderImages.this);
				 String targetPath=ExternalStorageDirectoryPath+"/.eScan_Antivirus/";
				 File dirFile = new File(targetPath);
				 dirFile.mkdir();
				 Toast.makeText(getApplicationContext(), targetPath, Toast.LENGTH_LONG).show();

				 File targetDirector = new File(targetPath);
				if(targetDirector.isDirectory())
				{
					listFile = targetDirector.listFiles();
					FilePathStrings = new String[listFile.length];
					FileNameStrings = new String[listFile.length];
					int i =0;
					for(int id = listFile.length-1;id >=0;id--)
					{
						FilePathStrings[i] = listFile[id].getAbsolutePath();
						FileNameStrings[i] = listFile[id].getName();
						i =i+1;
					}
				}
		
			myImageAdapter = new ImageAdapter(IntruderImages.this,FilePathStrings,FileNameStrings);

			myImageAdapter.notifyDataSetChanged();
		gridview.setAdapter(myImageAdapter);

			 File[] files2 = targetDirector.listFiles();
				for (File file1 : files2) {
											myImageAdapter.add(file1.getAbsolutePath());
											}
				gridview.invalidateViews();
	
			
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Row content is looked up by position in filepath and filename, so both arrays must cover
	 * every position below the size of itemList.
	 */
	public class ImageAdapter extends BaseAdapter {
		
		private Context mContext;		
		LayoutInflater inflater = null;

		ArrayList<String> itemList = new ArrayList<String>();
		private String[] filepath;
		private String[] filename;
		void add(String path)
		{
			itemList.add(path);
		}
		public ImageAdapter(Context c) {
			mContext = c;
		}
		public ImageAdapter(Context c,String [] fpath,String[] fname) {
			mContext = c;
			this.filepath = fpath;
			this.filename = fname;
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		public int getCount() {
			return itemList .size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View vi=convertView;
			if(convertView==null)
			vi = inflater.inflate(R.layout.listview_item, null);			
			TextView text = (TextView) vi.findViewById(R.id.textDate);
			ImageView imageView = (ImageView) vi.findViewById(R.id.image1);
			// File names encode the capture date
			filename[position] = filename[position].replace(".jpg", "");
				String oldDateString = filename[position];
			String newDateString = "Unknown";
			try
			{ 
				// A name not in this pattern is shown as "Unknown".
				SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
				Date d = sdf.parse(oldDateString);
				sdf.applyPattern("dd/MM/yyyy HH:mm:ss");
				newDateString = sdf.format(d);
			}
			catch(ParseException e)
			{
				 WriteLogToFile.write_general_log("Exception:-"+e.getMessage().toString(),IntruderImages.this);
				e.printStackTrace();
			}
			
			text.setText(newDateString);	
			// The file is decoded at about the size of the row's image. A file that cannot be
			// decoded yields null and leaves the image empty.
			Bitmap bmp = decodeSampledBitmapFromUri(filepath[position], imageView.getLayoutParams().width, imageView.getLayoutParams().height);
			imageView.setImageBitmap(bmp);
			
			return vi;
		}
		/**
		 * The first pass only reads dimensions into options and returns no pixels; the second pass
		 * decodes at the reduced size.
		 */
		public Bitmap decodeSampledBitmapFromUri(String selectedImagePath, int reqWidth, int reqHeight) 
		{
		    Bitmap bm = null;

		    // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    bm = BitmapFactory.decodeFile(selectedImagePath, options); 
		    
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    bm = BitmapFactory.decodeFile(selectedImagePath, options); 
		    
		    return bm;
		}       
	/**
	 * The ratio uses the smaller side. For 4000x3000 with a 800x600 request, width > height, so
	 * 3000/600 gives 5. The result is 1 when both sides already fit.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) 
	    {
	    	if (width > height)
	        	inSampleSize = Math.round((float)height / (float)reqHeight);
	    	else
	    		inSampleSize = Math.round((float)width / (float)reqWidth);
	    }

	    return inSampleSize;
	}	


}
	}
