package com.ralretix.ivesda.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.Xtrails;
import com.ralretix.ivesda.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Application that loads the native libraries and holds the Xlib interface
 * so that it's available to the rest of the app.
 */
public class AvantiDisplayApplication extends Application {

	private XlibIfc xlib;
	private String label ="";
	private boolean extractFailed;
	
	static {
		// Loaded once when the class is initialised, before any XlibIfc call; the shared C++
		// runtime comes first so the libraries after it can link against it.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("x");
		System.loadLibrary("xifc");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		start();
	}


	/*******************************************
	 * method - bool initConn()
	 *******************************************/
	public boolean initConn() 
	{
		boolean bConnected = true;
		
		// Initialise the network interface with the default host
		if (Xtrails.HOST == null || !xlib.initComms(Xtrails.HOST)) 
		{
			Log.d("iVesda", "Failed initialising network interface, please check your WiFi");
			
			bConnected = false;
		}
		
		return bConnected;
	}
	
	/*******************************************
	 * method - bool initConn(String Host)
	 *******************************************/
	public boolean initConn(String Host) 
	{
		boolean bConnected = true;
		
		// A null host is reported as not connected without calling initComms.
		if (Host == null || !xlib.initComms(Host))
		{
			bConnected = false;
		}
		
		return bConnected;
	}
	
	public void start() {
		String respath = getFilesDir().getAbsolutePath();
		// Assets must be in place before Init, which is given this folder.
		ensureResourcesExist(respath);
				
		xlib = new XlibIfc();
		boolean isInitSuccess = false;
		try {
			String deviceKey = getDeviceId_2();
			isInitSuccess = xlib.Init(respath, deviceKey);
			
			// Default to english
			String pref_language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "English");
			// Entries alternate code and name; splitting on comma or bar turns
			// "en|English,fr|French" into en, English, fr, French.
			String[] languages = xlib.listLanguages().split("[,\\|]");
			
			// Load language if selected language exists; an empty list or an unpaired last entry
			// offers no language.
			for (int i = 0; i + 1 < languages.length; i = i + 2) {
				String code = languages[i];
				String name = languages[i + 1];

				// The name is matched ignoring case; with no match no language is loaded here.
				if (name.equalsIgnoreCase(pref_language)) {
					xlib.loadLanguage(code);
					break;
				}
			}
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		
		if (!isInitSuccess) {
			Log.d("iVesda", "Failed initing xlib");
		}
	}
	
	public XlibIfc getXlib() {
		return xlib;
	}
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String lable) {
		this.label = lable;
	}
	
	/**
	 * Extracts the assets into the files folder when this app version hasn't been run yet
	 */
	protected void ensureResourcesExist(String respath) {
		if (isVersionNew(respath)) {
			Logger.d("iVesda", "This version of app is new, extracting resources...");
			extractFailed = false;
			copyFileOrDir("");
			// The marker is written only after every asset is copied, so a run that stops midway or
			// fails to copy an asset extracts again on the next start.
			if (!extractFailed && !markVersionNotNew(respath)) {
				Logger.e("iVesda", "Failed creating version file");
			}
		}
	}
	
	/**
	 * Copies the asset file or folder at the given path into the files folder
	 */
	private void copyFileOrDir(String path) {
		AssetManager assetManager = getAssets();

		String assets[] = null;
		try {
			assets = assetManager.list(path);
			// An empty listing is taken as a file.
			if (assets.length == 0) {
				copyFile(path);
			} else {
				Logger.i("iVesda", path);
				String fullPath = getFilesDir() + "/" + path;
				
				File dir = new File(fullPath);
				if (!dir.exists()) {
					dir.mkdir();
				} else {
					// An existing folder loses only its plain files before the copy; subfolders
					// stay.
					deleteAllDirectoryFiles(dir);
				}
				
				// The root is "", so the separator is added only below it to avoid a leading
				// slash.
				if (!path.isEmpty()) {
					path += "/";
				}
				
				for (String asset : assets) {
					// Skip the folders we're not interested in
					if (asset.equals("images") || asset.equals("kioskmode") || asset.equals("sounds") || asset.equals("webkit")) {
						Logger.i("iVesda", "Skipping folder: "+asset);
					} else {
						copyFileOrDir(path + asset);
					}
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
			extractFailed = true;
		}
	}

	/**
	 * Copies one asset file to the same path under the files folder
	 */
	private void copyFile(String filename) {
		AssetManager assetManager = getAssets();

		InputStream in = null;
		OutputStream out = null;
		try {
			Logger.i("iVesda", "adding " + filename);
			in = assetManager.open(filename);
			String newFileName = getFilesDir() + "/" + filename;
			out = new FileOutputStream(newFileName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("iVesda", e.getMessage());
			extractFailed = true;
		}
	}
	
	private void deleteAllDirectoryFiles(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File child: children) {
				if (child.isFile()) {
					Logger.d("iVesda", "removing " + child.getName());
					child.delete();
				}
			}
		}
	}

	/**
	 * Gets the currently installed version name (as defined in Manifest file)
	 */
	private String getVersionNameFromManifest() {
		String versionName = null;
		
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
			Logger.d("iVesda", "App version: " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("iVesda", e.getMessage());
		}
		
		return versionName;
	}
	
	/**
	 * Checks whether the current version is new (hasn't been run) (so assets are required to be extracted)
	 */
	private boolean isVersionNew(String respath) {
		boolean newVersion = true;
		
		String versionName = this.getVersionNameFromManifest();
		// With no version name the app counts as new on every start and re-extracts;
		// markVersionNotNew then returns false.
		if (versionName != null && !versionName.isEmpty()) {
			// Check whether the flag file exists or not, determining if this is a new version
			String versionFilename = respath + "/" + versionName;
			File versionFile = new File(versionFilename);
			if (versionFile.exists()) {
				Logger.d("iVesda", "Current version file exists");
				newVersion = false;
			}
		}
		
		return newVersion;
	}
	
	/**
	 * Marks the version as run so assets aren't extracted every time
	 */
	private boolean markVersionNotNew(String respath) {
		boolean created = false;
		String versionName = getVersionNameFromManifest();
		
		if (versionName != null && !versionName.isEmpty()) {
			Logger.d("iVesda", "Marking this version as current");
			String versionFilename = respath + "/" + versionName;
			File versionFile = new File(versionFilename);
			
			try {
				// createNewFile returns false when the file already exists, which is also reported
				// as a failure.
				if (versionFile.createNewFile()) {
					created = true;
				}
			} catch (IOException e) {
				Log.e("iVesda", e.getMessage());
			}
		}
		
		return created;
	}
	
	private String getDeviceId_2() {
		// This per-device value is the key passed to xlib.Init.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
}
