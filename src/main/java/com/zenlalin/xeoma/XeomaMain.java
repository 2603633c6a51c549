/*
 * Activity hosting a native engine through JNI. Its lifecycle callbacks forward to native methods,
 * several of them queued through mGLView, and the native start mode is chosen from the manifest
 * type and stored server state. Handlers built in onCreate poll native code for SMS, camera,
 * update, rendering, idle and keyboard work; they start in onResume and stop in onPause. Every
 * runtime permission request uses one request code, and onRequestPermissionsResult turns grants
 * into follow-up actions: starting the camera, running a pending APK update, or restarting.
 * Back-camera preview frames from a hidden 1x1 surface go to native code with a computed rotation,
 * and the static self and packageManager let static helpers reach device data.
 */
package com.zenlalin.xeoma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;



/**
 * Implementing the legacy camera callbacks lets startCameraInner pass this activity as the preview
 * receiver, so frames arrive in onPreviewFrame and camera errors arrive in onError.
 */
public class XeomaMain extends Activity implements Camera.PreviewCallback, Camera.ErrorCallback
{
   /**
    * Width and height in pixels of the preview surface. The camera needs a preview display to run,
    * but frames are read through the callback, so the surface only has to exist.
    */
   private static final int     surfaceViewSize = 1;
   /**
    * Set true in onResume and false in onPause. It is static so isCurrentAppInFront can answer
    * without an activity instance.
    */
   private static       boolean isInFront      = false;

   public static boolean isCurrentAppInFront(){
      return isInFront;
   }

   /**
    * Runs when the class is first initialized, so the libraries are loaded before any native
    * method of this class can be called.
    */
   static
   {
      // do not change order, ffmpeg then xeoma core libs
      String[] libList = {"c++_shared", "ffmpeg", "mgraphxeoma"};
      for(String lib: libList)
      {
         System.loadLibrary(lib);
      }

      // Starts as an empty string rather than null, so the isEmpty checks in
      // updateApplicationExecute and onRequestPermissionsResult work before any update path is
      // set.
      xeomaApkUpdatePath = new String();
      isInFront = false;
   }

   /**
    * Read from manifest metadata by initXeomaType. It gates features: notification channels unless
    * WD, READ_PHONE_STATE unless Client, microphone, SMS and updates only for Full, camera for
    * Full or Client. Undefined enables only what the non-WD and non-Client checks allow.
    */
   private enum XeomaType
   {
      Undefined,
      WD,
      Full,
      Client
   }

   /**
    * Metadata key whose string value must exactly match an enum constant name, such as "Full".
    */
   private static final String keyXeomaType      = "XeomaType";

   /**
    * Legacy camera index of the opened back camera. It stays -1 until one is found, and
    * getRotationForPreviewFramesInDegrees returns 0 while it is negative.
    */
   private int                 usedCameraIndex   = -1;

   private static final String TAG             = "XeomaApp";
   /**
    * Kept static and set by updateApplication, so the permission callback can still find the
    * pending APK after the user answers the write-storage prompt.
    */
   private static       String xeomaApkUpdatePath;

   /**
    * Assigned in onCreate; getIMEI uses it from a static context, so it must be set before getIMEI
    * runs.
    */
   private static PackageManager packageManager;
   private MemoryHelper  memoryHelper;

   private Camera            camera;
   private Camera.Parameters cameraParameters;
   private Camera.Size       previewSize;
   private SurfaceView       surfaceView;

   /**
    * Assigned in onCreate. MessageHandler, the permission callback and the static device-id
    * helpers reach the activity through it, and it is null before that assignment.
    */
   private static Activity self;

   /**
    * Stays Undefined until initXeomaType runs in onCreate, and every feature check below depends
    * on it.
    */
   private XeomaType xeomaType               = XeomaType.Undefined;
   private boolean   isRestartRequested      = false;
   /**
    * Set by closeApplication just before the activity is finished and removed from recents.
    */
   private boolean   closeAppRequested       = false;
   private boolean   isKeyboardShowing       = false;
   private          TaskHandlerManager taskHandlerManager;
   /**
    * Set in onPause when a camera was open, so onResume reopens it and then clears the flag.
    */
   private          boolean            needToResumeCameraActivity;
   private          CustomGLSurfaceView mGLView;
   SharedPreferences preferences;
   /**
    * Bound to the looper of the thread that constructs the activity. It is handed to the
    * microphone processor, which can post permission requests through it.
    */
   private final        MessageHandler mHandler = new MessageHandler( this );
   /**
    * Holds the activity only weakly, so a pending message does not keep a destroyed activity
    * alive.
    */
   public static class MessageHandler extends Handler
   {
      private final WeakReference<Activity> mActivity;

      public MessageHandler( Activity activity )
      {
         mActivity = new WeakReference<>( activity );
      }

      @Override
      public void handleMessage( Message msg )
      {
         // A message is ignored once the activity has been collected. The request itself is made
         // through the static self, and other what codes are dropped.
         final  Activity activity  = mActivity.get();
         if( activity != null )
         {
            // The what codes are separate from the runtime-permission request codes; in both cases
            // the request ends in onRequestPermissionsResult under REQUEST_PERMISSIONS_USER.
            if ( msg.what == REQUEST_PERMISSION_AUDIO_MS ){
               requestPermission(self, Manifest.permission.RECORD_AUDIO);
            } else if ( msg.what == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE ){
               requestPermission(self, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
         }
      }
   }








   /**
    * Set from onCreate and from permission results, and read through hasAudioRecordPermission, so
    * the atomic type keeps reads consistent across threads.
    */
   private final AtomicBoolean bHasAudioRecordPermission = new AtomicBoolean(false);
   /**
    * Becomes true only on M and later, when RECORD_AUDIO is denied and the platform says no
    * rationale should be shown, which is how it reports that the user blocked further prompts.
    * Nothing shown here resets it.
    */
   private final AtomicBoolean bAudioRecordPermissionDeniedCompletely = new AtomicBoolean(false);
   /**
    * Created only for the Full type on devices with a microphone. Otherwise it stays null, and
    * onPause and onResume skip it.
    */
   private       AudioRecordProcessorWrapper microphoneProcessor;
   /**
    * Set in onPause when the microphone processor was stopped, so onResume restarts it once.
    */
   private boolean needToResumeMicrophoneActivity;


   /**
    * The first input device reported at onCreate on M and later, or null. Volatile so a reader on
    * another thread sees the assignment.
    */
   private volatile AudioDeviceInfo preferredAudioRecordDevice = null;

   private BroadcastReceiver langReceiver = null;

   /**
    * Registers at most one receiver. onStop unregisters it and sets the field back to null, so
    * each onStart registers a fresh one and the return value is always the live receiver.
    */
   protected BroadcastReceiver setupLangReceiver(){
      if (langReceiver == null){
         langReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
               // Native code is told to restart right away, before the delayed locale update
               // below.
               nativeOnReStart();

               // Reapply the system locale after a delay
               Handler handler = new Handler(getMainLooper());
               // After 5000 ms the activity resources are switched to the current default locale,
               // and the channels are recreated so their names follow the new language.
               handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     Resources r = getResources();
                     Configuration config = r.getConfiguration();
                     Locale systemLocale = Locale.getDefault();
                     config.setLocale(systemLocale);
                     r.updateConfiguration(config, null);
                     // Calling this again updates the names of the existing channels to strings
                     // from the newly applied locale.
                     createNotificationChannel();
                  }
            }, 5000);
            }
         };

         IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
         registerReceiver(langReceiver, filter);
      }


      return langReceiver;
   }






   /**
    * Must run after setContentView, because addContentView layers this surface over mGLView
    * instead of replacing it.
    */
   public void createPreview() {

      surfaceView = new SurfaceView(this);
      surfaceView.setZOrderOnTop(true);
      // Push-buffer type is the legacy setting for a camera preview surface. Newer platform
      // versions set it automatically and ignore this call.
      surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      addContentView(surfaceView, new ViewGroup.LayoutParams(surfaceViewSize, surfaceViewSize));

   }

   /**
    * Copies into outputPath under the same file name, creating the directory if needed. Errors are
    * printed and passed on to the caller; both files are closed either way.
    */
   private void copyFile(String inputPath, String inputFile, String outputPath) throws IOException {

      InputStream in = null;
      OutputStream out = null;
      try {
         //create output directory if it doesn't exist
         File dir = new File (outputPath);
         // The return value of mkdirs is not checked; if the directory still cannot be made,
         // opening the output stream below throws.
         if (!dir.exists())
         {
            dir.mkdirs();
         }


         in = new FileInputStream(inputPath + File.separator + inputFile);
         out = new FileOutputStream(outputPath + File.separator + inputFile);

         // The loop copies 1024-byte chunks until read returns -1; a short final chunk is written
         // with its actual length, for example 300 bytes for a 2348-byte file.
         byte[] buffer = new byte[1024];
         int read;
         while ((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
         }

         // write the output file
         out.flush();

      }  catch (Exception e) {
         // The exception is logged and then rethrown, so updateApplicationExecute reaches its own
         // catch and shows the manual-update message.
         e.printStackTrace();
         throw e;
      } finally {
         if (in != null) {
            in.close();
         }
         if (out != null) {
            out.close();
         }
      }

   }

   /**
    * Applies only to the Full type. The path is stored first, so whichever branch runs, the
    * install step later finds it.
    */
   void updateApplication(String apkPath) {
      if (xeomaType == XeomaType.Full) {
         xeomaApkUpdatePath = apkPath;
         if (hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            updateApplicationExecute();
         } else {
            // Without write permission the request goes through mHandler. A later grant reaches
            // onRequestPermissionsResult, which calls updateApplicationExecute because the path is
            // still set.
            Message m = mHandler.obtainMessage();
            m.what = REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE;
            mHandler.sendMessage(m);
         }
      }
   }

   /**
    * Copies the APK into a xeoma folder under the public Downloads directory and opens the package
    * installer on the copy. For example "/data/app/x.apk" becomes "<Downloads>/xeoma/x.apk". Any
    * failure, including a failed copy, shows a toast asking the user to update manually. An empty
    * path does nothing.
    */
   void updateApplicationExecute() {

      if (!xeomaApkUpdatePath.isEmpty()) {

         try {

            String apkFileName = xeomaApkUpdatePath;
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();


            File file = new File(apkFileName);
            String inputPath = file.getParent();
            String inputFile = file.getName();
            String outputPath = downloadsPath + File.separator + "xeoma";

            copyFile(inputPath, inputFile, outputPath);

            apkFileName = outputPath + File.separator + inputFile;

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            File updateFile = new File(apkFileName);
            Uri uri;

            // From N on, file URIs cannot be passed to another app, so the copy is exposed through
            // a FileProvider whose authority is the package name plus ".provider", with a
            // temporary read grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               uri = FileProvider.getUriForFile(XeomaMain.this,
                       XeomaMain.this.getPackageName() + ".provider",
                       updateFile);

               intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {
               uri = Uri.fromFile(updateFile);
            }

            // This MIME type makes the system route the intent to the package installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            startActivity(intent);

         } catch (Exception e) {
            Log.e(TAG, "Problems with updating application: " + e.getMessage());
            showMessage(getString(R.string.update_manually));
         }
      }
   }


   /**
    * Every runtime request in this class uses REQUEST_PERMISSIONS_USER, so all grants and denials
    * arrive here. Each permission is logged and handled on its own, then any denial opens the
    * settings dialog. A cancelled request brings empty arrays, which skip both loops and show no
    * dialog.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      if (REQUEST_PERMISSIONS_USER == requestCode)
      {
         boolean isAllPermissionsGranted = true;
         for (int i = 0; i < grantResults.length; ++i)
         {
            Log.i(TAG, permissions[i] + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? " granted" : " denied"));
            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
               Log.w(TAG, "W A R N I N G! Permission denied: " + permissions[i]);
               isAllPermissionsGranted = false;
            }

            // Only RECORD_AUDIO updates the audio flags; they are read through
            // hasAudioRecordPermission and isAudioRecordPermissionDeniedCompletely.
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO))
            {
               if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
               {
                  bHasAudioRecordPermission.set(true);
               }
               else
               {
                  bHasAudioRecordPermission.set(false);
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                  {
                     // After a denial, a false result here means the user chose not to be asked
                     // again, so the denial is treated as permanent.
                     if (!ActivityCompat.shouldShowRequestPermissionRationale(self, Manifest.permission.RECORD_AUDIO))
                     {
                        bAudioRecordPermissionDeniedCompletely.set(true);
                     }
                  }
               }
            }
            else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
               // A write-storage grant resumes an update only when updateApplication stored a path
               // earlier; grants from onCreate, where no path is set yet, do nothing here.
               if (!xeomaApkUpdatePath.isEmpty() && grantResults[i] == PackageManager.PERMISSION_GRANTED)
               {
                  updateApplicationExecute();
               }
            }
            else if (permissions[i].equals(Manifest.permission.CAMERA))
            {
               // startCamera requested CAMERA and returned false; this grant retries the start.
               if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
               {
                  startCamera();
               }
            }
         }

         // Shown once per result batch, however many permissions were denied.
         if (!isAllPermissionsGranted)
         {
            showPermissionDialog(this);
         }

         // restart once READ_PHONE_STATE is granted
         for (int i = 0; i < grantResults.length; ++i)
         {
            // A READ_PHONE_STATE grant, requested in onCreate below Q, restarts the app, which
            // goes through the native restart and the relaunch in onDestroy.
            if (permissions[i] != null && permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
               restart();
            }
         }

      }
      else
      {
         // Request codes other than REQUEST_PERMISSIONS_USER go to the default handling.
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   /**
    * The positive button opens this app's settings page so a denied permission can be granted
    * there. The negative button has no listener and only closes the dialog.
    */
   private void showPermissionDialog(Context context)
   {

      AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
      alertDialog.setTitle(getResources().getString(R.string.app_name));
      alertDialog.setMessage(R.string.dialog_text);
      alertDialog.setPositiveButton(R.string.dialog_key_settings, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            openApplicationSettings();
         }
      });
      // Negative button
      alertDialog.setNegativeButton(R.string.dialog_key_continue, null);
      // Showing Alert Message
      alertDialog.create().show();
   }

   /**
    * Shared by every runtime permission request, which lets onRequestPermissionsResult recognise
    * them.
    */
   private static final int REQUEST_PERMISSIONS_USER   = 1001;
   /**
    * Used when opening the app settings page; onActivityResult does not act on this code.
    */
   private static final int REQUEST_PERMISSIONS_CONFIG = 1002;
   private static final int REQUEST_RESTART            = 1003;

   /**
    * Message what codes for mHandler, kept apart from the activity request codes.
    */
   public static final int REQUEST_PERMISSION_AUDIO_MS         = 1;
   public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;


   /**
    * Request code for the document-tree picker; onActivityResult acts on it only when the result
    * is OK.
    */
   private static final int REQUEST_PERMISSION_SHARED_FOLDER = 1004;

   private void openApplicationSettings()
   {
      Intent intent = new Intent();

      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // A package: URI with this app's name opens its own details page. If no activity can handle
      // it, the error is only logged.
      Uri uri = Uri.parse("package:" + this.getPackageName());
      intent.setData(uri);
      try
      {
         startActivityForResult(intent, REQUEST_PERMISSIONS_CONFIG);
      }
      catch (Exception ex)
      {
         Log.e(TAG, ex.getMessage());
      }
   }

   /**
    * Posts to the UI thread, so it may be called from any thread. The Toast uses the application
    * context, and a failure to show it is logged, not thrown.
    */
   private void showMessage(final String text) {

      runOnUiThread(new Runnable() {
         String text;

         public Runnable init(String text) {
            this.text = text;
            return this;
         }

         public void run() {
            try {
               Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
               toast.show();
            } catch(Exception exception) {
               Log.e(TAG, "Problems with showing Toast. Additional info: " + exception.getMessage());
            }

         }
      }.init(text));
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
      super.onActivityResult(requestCode, resultCode, data);

      // Only a successful folder pick is handled. Cancelled picks and other request codes fall
      // through.
      if (requestCode == REQUEST_PERMISSION_SHARED_FOLDER && resultCode == Activity.RESULT_OK) {
         if (data != null) { //data.data is uri of the chosen directory
            Log.d(TAG, "REQUEST_PERMISSION_SHARED_FOLDER data = " + data );
            // Persisting read and write access keeps the tree usable after restarts. It also makes
            // the persisted-permission list non-empty, so requestPermissionsToSharedFolder stops
            // offering the dialog.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Paths are recomputed so PathsManager can take the newly granted folder into account.
            initPathManager();

         }
      }
   }


   /**
    * Only marks the request and tells native code. The relaunch happens in onDestroy, and only
    * when this flag is set.
    */
   private void restart()
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
      isRestartRequested = true;
      nativeOnReStart();
   }

   private static boolean hasPermission(Context context, final String permission)
   {
      return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Does nothing when the permission is already granted. The context must be an Activity, since
    * it is cast for the request, and the request code is always REQUEST_PERMISSIONS_USER.
    */
   private static void requestPermission(Context context, final String permission)
   {
      if (!hasPermission(context, permission))
      {
         String[] permissions = new String[1];
         permissions[0] = permission;
         ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_PERMISSIONS_USER);
      }
   }

   /**
    * Private and never called in Java; its name is passed to native code in onCreate. The request
    * is made only on TIRAMISU and later, where notification posting is a runtime permission.
    */
   private void requestPermissionsToPostNotifications(){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         requestPermission(self, Manifest.permission.POST_NOTIFICATIONS);
      }
   }

   /**
    * On Q and later, unless the user picked ignore or some folder grant is already persisted, a
    * dialog offers to pick a shared folder. Positive opens the tree picker, whose result
    * onActivityResult handles. Neutral does nothing, so the dialog returns at the next onCreate.
    * Negative saves the ignore flag for good. Errors are logged only.
    */
   private void requestPermissionsToSharedFolder(){

      try{
         boolean isIgnored = preferences.getBoolean(CommonConstants.IS_SHARED_DIR_IGNORED, false);

         if (!isIgnored && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            List<UriPermission> uriPermissionList = getContentResolver().getPersistedUriPermissions();
            // Any persisted URI grant, not only one for this folder, counts as already set up.
            if (uriPermissionList == null || uriPermissionList.size() == 0) {

               DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  switch (which){
                     case DialogInterface.BUTTON_POSITIVE:
                        try {
                           Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                           intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                           startActivityForResult(intent, REQUEST_PERMISSION_SHARED_FOLDER);
                        } catch(Exception e) {
                           showMessage(getResources().getString(R.string.shared_dir_error));
                           Log.e(TAG, e.getMessage());
                        }
                        break;
                     // Neutral stores nothing, so the prompt comes back next time.
                     case DialogInterface.BUTTON_NEUTRAL:
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        preferences.edit().putBoolean(CommonConstants.IS_SHARED_DIR_IGNORED, true).apply();
                        break;
                  }
                  }
               };

               AlertDialog.Builder builder = new AlertDialog.Builder(this);

               builder.setTitle(getResources().getString(R.string.app_name))
                       .setMessage(getResources().getString(R.string.shared_dir_caption))
                       .setPositiveButton(getResources().getString(R.string.shared_dir_ok), listener)
                       .setNeutralButton(getResources().getString(R.string.shared_dir_later), listener)
                       .setNegativeButton(getResources().getString(R.string.shared_dir_ignore), listener)
                       .show();
            }
         }
      } catch (Exception ex) {
         Log.e(TAG, ex.getMessage());
      }
   }

   /**
    * Order matters. nativeInitJava runs even before super.onCreate, and preferences,
    * packageManager and xeomaType must be set before the checks below. nativeOnCreate receives the
    * start mode, scale and device info before mGLView exists, and the task handlers are only built
    * here; onResume starts them.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {


      nativeInitJava();
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());

      super.onCreate(savedInstanceState);

      // Read below by requestPermissionsToSharedFolder and getStartParameter, so it must be set
      // first.
      preferences = getSharedPreferences(CommonConstants.PREFERENCES_NAME, Context.MODE_PRIVATE);


      packageManager = getPackageManager();
      initXeomaType();

      // StorageAccess needs the application context before native code starts using the class
      // passed in the next call.
      StorageAccess.setApplicationContext (getApplicationContext());
      nativeInitStorageAccess (StorageAccess.class,StorageAccess.kSharedStoragePrefix);



      // The native side receives the method name as a string, so renaming
      // requestPermissionsToPostNotifications would break it without any compile error.
      nativeSetNotificationPermissionsRequestMethod("requestPermissionsToPostNotifications");

      // WD builds create no notification channels here; the locale receiver still recreates them
      // on a language change.
      if (xeomaType != XeomaType.WD) {
         createNotificationChannel();
      }

      // A READ_PHONE_STATE grant later triggers a restart in onRequestPermissionsResult.
      if (xeomaType != XeomaType.Client)
      {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
         {
            requestPermission(this, Manifest.permission.READ_PHONE_STATE);
         }
      }

      // Below Q, write access to external storage requires this runtime permission; this request
      // is separate from the update flow.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
         requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }

      requestPermissionsToSharedFolder();

      // The three-letter ISO language code, for example "eng" for English.
      String locale = Locale.getDefault().getISO3Language();
      nativeSendLanguage(locale);

      // Pushes notification extras from the launch intent; onNewIntent does the same for intents
      // that arrive later.
      setNativeNotificationData(getIntent());
      // From here on, uncaught exceptions on threads without their own handler go to
      // TopExceptionHandler.
      Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

      // self is set only here. The permission calls above pass this directly, while MessageHandler
      // and static helpers rely on self from now on.
      self = this;

      // The returned id is discarded here.
      getDeviceID();

      Log.v(TAG, "OnCreate");

      // AudioManager.getDevices exists only from M, so earlier versions keep the preferred device
      // null.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
         AudioManager manager = (AudioManager ) getSystemService(AUDIO_SERVICE);
         AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
         if (devices.length >= 1)
         {
            preferredAudioRecordDevice = devices[0];
         }
      }

      // Recording starts immediately. onPause stops it and onResume restarts it.
      if (xeomaType == XeomaType.Full && packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){
         microphoneProcessor = new AudioRecordProcessorWrapper(mHandler, MediaRecorder.AudioSource.MIC, this);
         microphoneProcessor.start();
      }

      // The logger is initialised with the external storage root path.
      nativeInitLogger(Environment.getExternalStorageDirectory().getAbsolutePath());

      // Native OEM resources are set only when the reader returns data.
      byte[] oemRes = new OEMResourcesReader(this).getSerializedOEMResources();
      if (oemRes != null) {
         nativeInitOEMResources(oemRes);
      }

      DisplayHelper dh = new DisplayHelper(this);
      // Paths and time zone are pushed to native code before nativeOnCreate.
      initPathManager();
      setTimeZoneID();

      nativeOnCreate(getStartParameter(), dh.getScaleCoefficient(), DeviceInfoHelper.getDeviceInfo());
      // The view is created after nativeOnCreate and becomes the whole content view; createPreview
      // then layers the hidden surface over it.
      initializeCustomGLSurfaceView();
      setContentView(mGLView);

      // Hidden preview surface used by the camera
      createPreview();

      memoryHelper = new MemoryHelper(this);

      // Builds the handlers without starting them; onResume starts them.
      initTaskHandlerManager();

      // The token arrives asynchronously, after onCreate has returned.
      setCloudMessagingNotificationToken();

      // Records a grant that already exists, since no permission result will arrive for it.
      if (hasPermission(self, Manifest.permission.RECORD_AUDIO)){
         bHasAudioRecordPermission.set(true);
      }

      // The insets listener replaces any listener set earlier on the decor view.
      setupOnChangeKeyboardState();
   }

   /**
    * Native code is told only when IME visibility changes, with the IME bottom inset in pixels.
    * For example an 800 px keyboard appearing gives (800, true) once, and hiding it gives (0,
    * false).
    */
   private void setupOnChangeKeyboardState(){
      getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
         // The default handling runs first and its result is returned, so the view's own inset
         // handling is kept.
         WindowInsets defaultInsets = v.onApplyWindowInsets(insets);
         WindowInsetsCompat compatInsets = WindowInsetsCompat.toWindowInsetsCompat(defaultInsets, v);

         boolean isImeVisible = compatInsets.isVisible(WindowInsetsCompat.Type.ime());

         if (isImeVisible != isKeyboardShowing){
            isKeyboardShowing = isImeVisible;
            int bottom = compatInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            nativeOnChangeKeyboardState(bottom, isKeyboardShowing);
         }
         return defaultInsets;
      });
   }


   /**
    * Notification extras of an intent delivered to the running activity replace the previous
    * native data.
    */
   @Override
   protected void onNewIntent( Intent intent )
   {
      setNativeNotificationData(intent);
   }

   private void initPathManager()
   {
      PathsManager pathsManager = new PathsManager(this);
      pathsManager.setPaths();
   }

   /**
    * Native notification data is always cleared first, so an intent without both required extras
    * leaves it empty. With both extras present, every extra is sent as a key and string pair, and
    * then the notification is flagged.
    */
   private void setNativeNotificationData(Intent intent)
   {
      nativeClearCloudMessagingNotificationData();

      if (intent != null && intent.hasExtra(CLOUD_MESSAGING_DATA_KEY_SERVER_ID) && intent.hasExtra(CLOUD_MESSAGING_DATA_KEY_ACCOUNT_ID))
      {
         Bundle extras = intent.getExtras();
         if (extras != null)
         {
            Set<String> keys = extras.keySet();
            for (String key : keys)
            {
               nativeAddCloudMessagingNotificationData(key, extras.get(key).toString());
            }

            nativeSetNewCloudMessagingNotification();
         }
      }
   }

   /**
    * Client always gets the limited mode without core. For other types the server state saved in
    * onStop decides client-only or core and client, and the side-loaded check picks the full or
    * limited variant. For example, Full with a stored true on a side-loaded install gives
    * START_CLIENT_ONLY.
    */
   private int getStartParameter()
   {
      if (xeomaType==XeomaType.Client)
      {
         return CommonConstants.START_CLIENT_LIMITED_WITHOUT_CORE_RUN_ABILITY;
      }
      else
      {
         if (preferences.getBoolean(CommonConstants.IS_SERVER_STARTED_KEY, false))
         {
            return getClientOnlyStartParameter();
         }
         else
         {
            return getCoreAndClientStartParameter();
         }
      }
   }

   private int getClientOnlyStartParameter(){
      if (isSideLoaded()){
         return CommonConstants.START_CLIENT_ONLY;
      } else {
         return CommonConstants.START_CLIENT_ONLY_LIMITED;
      }
   }

   private int getCoreAndClientStartParameter(){
      if (isSideLoaded()){
         return CommonConstants.START_CORE_AND_CLIENT_FULL;
      } else {
         return CommonConstants.START_CORE_AND_CLIENT_LIMITED;
      }
   }

   /**
    * True when the app label matches a fixed name ignoring case, or, failing that, when the
    * package manager reports no installer package for this app.
    */
   private boolean isSideLoaded(){
      ApplicationInfo appInfo = getApplicationInfo();
      boolean isValidAppInfo = appInfo != null;
      boolean isSideLoaded = false;
      if (isValidAppInfo) {
         String name = packageManager.getApplicationLabel(appInfo).toString();
         isSideLoaded = name.equalsIgnoreCase("Xeoma");
      }

      if (!isSideLoaded)
      {
         String appPackageName = getPackageName();

         if (appPackageName != null && !appPackageName.isEmpty())
         {
            String installerName = packageManager.getInstallerPackageName(appPackageName);

            if (installerName == null || installerName.isEmpty())
            {
               isSideLoaded = true;
            }
         }
      }

      return isSideLoaded;
   }

   /**
    * Focusable in touch mode so the view can take keyboard input; showKeyboard requests focus
    * again before showing the IME.
    */
   private void initializeCustomGLSurfaceView(){
      mGLView = new CustomGLSurfaceView( this );
      mGLView.setZOrderOnTop(true);
      mGLView.setFocusable(true);
      mGLView.requestFocus();
      mGLView.setFocusableInTouchMode(true);
      mGLView.requestFocusFromTouch();
   }

   private void initTaskHandlerManager(){
      taskHandlerManager = new TaskHandlerManager();
      // Eight handlers, each given a number and a callback. Apart from the idle one, each
      // processTask makes one call into this activity or into native code, and none of them does
      // anything in onStop.
      TaskHandler[] handlers = new TaskHandler[]{
              new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
                 @Override
                 public void processTask() {
                    nativeProcessSMS();
                 }

                 @Override
                 public void onStop() {}
              }),
              new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
                 @Override
                 public void processTask() {
                    nativeSetCameraParameter();
                 }

                 @Override
                 public void onStop() {}
              }),
              new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
                 @Override
                 public void processTask() {
                    // Forwards the MemoryHelper low-memory result to native code.
                    nativeSetLowMemory(memoryHelper.isLowMemoryDetected());
                 }

                 @Override
                 public void onStop() {}
              }),
              new TaskHandler(100, new TaskHandler.TaskHandlerCallback() {
                 @Override
                 public void processTask() {
                    nativeProcessUpdateRequest();
                 }

                 @Override
                 public void onStop() {}
              }),
              new TaskHandler(50, new TaskHandler.TaskHandlerCallback() {
                 @Override
                 public void processTask() {
                    nativeProcessCameraRequests();
                 }

                 @Override
                 public void onStop() {}
              }),
              new TaskHandler(16, new TaskHandler.TaskHandlerCallback() {
                 @Override
                 public void processTask() {
                    // Asks the view to render only when native code reports a pending request.
                    processRenderingRequest();
                 }

                 @Override
                 public void onStop() {}
              }),
              new TaskHandler(10, new TaskHandler.TaskHandlerCallback() {
                 // Keeps at most one nativeOnIdle queued at a time. The flag is cleared when a
                 // call is queued and set again only after it has run on the view's queue, so
                 // calls never pile up.
                 private final AtomicBoolean isIdleAvailable = new AtomicBoolean(true);

                 @Override
                 public void processTask() {
                    if (isIdleAvailable.getAndSet(false)){
                       mGLView.queueEvent(new Runnable() {
                          @Override
                          public void run() {
                             nativeOnIdle();
                             isIdleAvailable.set(true);
                          }
                       });
                    }
                 }

                 @Override
                 public void onStop() {}
              }),
              new TaskHandler(200, new TaskHandler.TaskHandlerCallback() {
                 @Override
                 public void processTask() {
                    nativeCheckKeyboardVisibility();
                 }

                 @Override
                 public void onStop() {}
              })
      };

      for (TaskHandler taskHandler : handlers){
         taskHandlerManager.addHandler(taskHandler);
      }
   }

   /**
    * Finishes the activity and also removes its task from the recent apps list.
    */
   public void closeApplication()
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
      closeAppRequested = true;
      finishAndRemoveTask();
   }

   /**
    * Consumes every touch that reaches the activity itself and only logs it.
    */
   @Override
   public boolean onTouchEvent( MotionEvent e )
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() + ". " + e.getAction() + " @" + e.getX() + "x" + e.getY());

      return true;
   }

   @Override
   public void onStart()
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );
      super.onStart();

      // Keeps the screen on while the window is visible.
      getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

      // Orientation is read again on each start, because it may have changed while the activity
      // was stopped.
      isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      mGLView.setIsPortrait(isPortrait);
      setupLangReceiver();

      // Queued through the view, like nativeOnStop and nativeOnIdle.
      mGLView.queueEvent(new Runnable() {
         @Override
         public void run() {
            nativeOnStart();
         }
      });
   }

   @Override public void onResume()
   {
      isInFront =true;
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );
      super.onResume();

      mGLView.onResume();


      // Reopens a camera that onPause closed.
      if ( needToResumeCameraActivity )
      {
         startCameraInner();
         needToResumeCameraActivity = false;
      }

      if (microphoneProcessor != null && needToResumeMicrophoneActivity){
         microphoneProcessor.start();
         needToResumeMicrophoneActivity = false;
      }

      // The periodic tasks start last, after the view, camera and microphone have resumed.
      taskHandlerManager.startHandlers();
   }

   /**
    * Does nothing if a camera is already open. Four callback buffers are sized from the preview:
    * 640x480 with a 12-bit format gives 640*480*12/8 = 460800 bytes each. If reading its
    * parameters, the preview start or the surface setup fails, the camera is released again.
    */
   public void startCameraInner()
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );

      // A second call while a camera is open keeps the existing one.
      if (camera != null){
         return;
      }

      camera = openBackFacingCamera();

      // Parameters are read only if a camera opened. Any failure ends in stopCameraInner, which
      // releases the camera and sets the field to null.
      if (camera != null && initializeCameraParameters()) {
         try {
            camera.setPreviewDisplay(surfaceView.getHolder());

            previewSize = cameraParameters.getPreviewSize();

            if(previewSize != null) {
               int previewBufHeapSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8;
               for (int i = 0; i < CAMERA_CALLBACK_BUFFERS_NUMBER; ++i) {
                  byte[] pBufferData = new byte[ previewBufHeapSize ];
                  camera.addCallbackBuffer(pBufferData);
               }

               // With supplied buffers, each frame must be handed back through addCallbackBuffer;
               // onPreviewFrame does that, otherwise the preview runs out of buffers and frames
               // stop arriving.
               camera.setPreviewCallbackWithBuffer(this);

            } else {
               // Without a preview size no buffers are sized, so the plain callback is used.
               camera.setPreviewCallback(this);
            }

            try {
               camera.startPreview();
            } catch (Exception exception) {
               Log.e(TAG, "Problems with starting camera preview. Additional info: " + exception.getMessage());
               stopCameraInner();
            }

            // A focus mode that failed earlier, for example before the camera was open, is applied
            // once now and then forgotten.
            if (lastFocusMode != null){
               setCameraFocus (lastFocusMode);
               lastFocusMode = null;
            }

         } catch (IOException exception) {
            Log.e(TAG, "Problems with camera preview appeared. Additional info: " + exception.getMessage());
            stopCameraInner();
         }
      } else {
         stopCameraInner();
      }
   }

   /**
    * Number of preview buffers kept in the camera's queue.
    */
   private static final int CAMERA_CALLBACK_BUFFERS_NUMBER = 4;

   /**
    * The index is kept for the rotation calculation. Returns null when no back camera opens.
    */
   private Camera openBackFacingCamera()
   {
      int        cameraCount = 0;
      Camera     cam         = null;
      Camera.CameraInfo cameraInfo  = new Camera.CameraInfo();

      try
      {
         // Cameras are checked in index order, and the first back-facing one that opens is used.
         cameraCount = Camera.getNumberOfCameras();
         for (int camIdx = 0; camIdx < cameraCount; camIdx++)
         {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
               cam = Camera.open(camIdx);
               // The index is recorded before checking that the open succeeded.
               usedCameraIndex = camIdx;
               if( cam != null )
               {
                  break;
               }
            }
         }
      }
      catch (Exception exception)
      {
         // Camera.open throws when the camera is in use or access is denied, so any failure gives
         // null.
         Log.e(TAG, "Camera failed to open. Additional info: " + exception.getMessage());
         cam = null;
      }

      return cam;
   }

   /**
    * Caches the parameters that setCameraFocus changes and writes back; startCameraInner also
    * reads the preview size and format from them.
    */
   private boolean initializeCameraParameters() {
      try {
         cameraParameters = camera.getParameters();

      } catch (RuntimeException exception) {
         Log.e(TAG, "Camera parameters initialization failed" + exception.getMessage());
         return false;
      }

      return true;
   }

   /**
    * Holds the mode from the most recent failed setCameraFocus call until startCameraInner applies
    * it.
    */
   private String lastFocusMode = null;

   /**
    * Returns true only when the mode was applied. With no open camera or an unsupported mode the
    * call fails, the mode is kept for the next start, and false is returned.
    */
   public boolean setCameraFocus (String mode) {
      try {
         cameraParameters.setFocusMode(mode);
         camera.setParameters(cameraParameters);
         return true;
      } catch (Exception ex) {
         Log.e(TAG, "FOCUS MODE " + mode + " NOT AVAILABLE");
         lastFocusMode = mode;
      }

      return false;
   }

   public boolean startCamera() {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );

      // Asks for CAMERA first. When that starts a prompt this call returns false, and the grant
      // later reaches onRequestPermissionsResult, which calls startCamera again.
      requestPermission(this, Manifest.permission.CAMERA);
      boolean requestResult = false;
      if ((xeomaType == XeomaType.Full || xeomaType == XeomaType.Client) && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && hasPermission(this, Manifest.permission.CAMERA))
      {
         requestResult = true;
      }

      if (requestResult)
      {
         // The actual start is posted to the main looper, so startCamera can be called from any
         // thread.
         new Handler( getMainLooper() ).post(new Runnable() {
            public void run() {
               startCameraInner();
            }
         });
      }

      return requestResult;
   }

   @Override public void onPause()
   {
      isInFront=false;
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );

      // Task handlers stop before the view pauses, so no handler touches a paused view.
      taskHandlerManager.stopHandlers();

      mGLView.onPause();

      // Only a camera that was open gets flagged for reopening.
      if ( camera != null )
      {
         needToResumeCameraActivity = true;
         stopCameraInner();
      }

      if (microphoneProcessor != null){
         needToResumeMicrophoneActivity = true;
         microphoneProcessor.stop();
      }

      super.onPause();
   }

   /**
    * Clearing the callback before stopping means no more frames are delivered. Does nothing when
    * no camera is open.
    */
   public void stopCameraInner(){
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );
      if (camera != null) {
         camera.setPreviewCallback(null);
         camera.stopPreview();
         camera.release();
         camera = null;
      }
   }


   /**
    * Posts the stop to the main looper, so it can be called from any thread.
    */
   public void stopCamera() {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());

      Handler handlerStopCamera = new Handler(getMainLooper());
      handlerStopCamera.post(new Runnable() {
         public void run() {
            stopCameraInner();
         }
      });
   }



   @Override protected void onStop()
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );

      // Pairs with setupLangReceiver in onStart; the field is nulled so the next onStart registers
      // again.
      if (langReceiver != null) {
         unregisterReceiver(langReceiver);
         langReceiver = null;
      }

      super.onStop();
      // The server state read from native code is saved for getStartParameter at the next launch.
      boolean isServerStarted = nativeIsServerStarted();
      preferences.edit().putBoolean(CommonConstants.IS_SERVER_STARTED_KEY, isServerStarted).apply();

      mGLView.queueEvent(new Runnable() {
         @Override
         public void run() {
            nativeOnStop();
         }
      });
   }

   /**
    * When restart() set the flag, the launcher intent for this package starts again in a fresh
    * task, replacing the old one.
    */
   @Override
   protected void onDestroy()
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );

      super.onDestroy();

      // isRestartRequested is set by restart()
      if ( isRestartRequested )
      {
         Context context = getBaseContext();
         PackageManager pm = context.getPackageManager();
         Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
         intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
         intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
         intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

         Log.w( TAG, "Restart Activity" );
         startActivity(intent);
      }
   }

   /**
    * Runs on the UI thread. Showing needs the view to gain focus first, otherwise nothing happens;
    * hiding uses the view's window token.
    */
   public void showKeyboard(final boolean fShow)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName());
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
            {
               if (fShow)
               {
                  if (mGLView.requestFocus())
                  {
                     imm.showSoftInput(mGLView, 0);
                  }
               }
               else
               {
                  imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
               }
            }
         }
      });
   }

   /**
    * Tries each DRM scheme in array order and stops at the first that returns a device id. The id
    * is formatted with Arrays.toString, for example "[12, -3, 7]". Each instance is released, and
    * an empty string is returned when no scheme works.
    */
   public static String getDRMDeviceId()
   {
      final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
      final UUID CLEARKEY_UUID = new UUID(1186680826959645954L, -5988876978535335093L);
      final UUID COMMON_PSSH_UUID = new UUID(-2129748144642739255L, 8654423357094679310L);
      final UUID PLAYREADY_UUID = new UUID(-7348484286925749626L, -6083546864340672619L);
      final UUID uuids[] = new UUID[]{
              WIDEVINE_UUID, CLEARKEY_UUID, COMMON_PSSH_UUID, PLAYREADY_UUID
      };
      String DRMId = "";
      for (UUID uuid : uuids)
      {
         MediaDrm mediaDrm = null;
         try
         {
            mediaDrm = new MediaDrm(uuid);
            // Read the serialized DRM device ID
            byte[] drmDeviceId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            DRMId = Arrays.toString(drmDeviceId);
            break;
         }
         catch (Exception e)
         {
            Log.e(TAG, "DRM NOT AVAILABLE");
         }
         finally
         {
            if (mediaDrm != null)
            {
               mediaDrm.release();
            }
         }
         if(!DRMId.isEmpty())
         {
            break;
         }
      }
      return DRMId;
   }

   /**
    * From O on, the DRM id is tried first. If it is empty, ANDROID_ID is used when self is set;
    * below O with no self, the DRM id is tried instead. On O and later with the DRM id failing and
    * self null, the result is empty.
    */
   public static String getDeviceID() {
      String id = "";

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         id = getDRMDeviceId();
      }

      if (id.isEmpty()) {
         if (self != null) {
            id = Settings.Secure.getString(self.getContentResolver(), Settings.Secure.ANDROID_ID);
         } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            id = getDRMDeviceId();
         }
      }

      return id;
   }

   /**
    * Returns only the first SIM's IMEI, and only below Q, with self set and a telephony feature
    * present. Otherwise it returns an empty string. The combined dual-SIM text is only logged.
    */
   public static String getIMEI()
   {
      String IMEI = "";

      if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && self != null
              && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
      {
         TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(self);

         String IMEI1 = telephonyInfo.getImeiSIM1();
         String IMEI2 = telephonyInfo.getImeiSIM2();
         boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
         boolean isSIM2Ready = telephonyInfo.isSIM2Ready();

         boolean isDualSIM = telephonyInfo.isDualSIM();

         IMEI += " IME1 : " + IMEI1 + "\n" +
                 " IME2 : " + IMEI2 + "\n" +
                 " IS DUAL SIM : " + isDualSIM + "\n" +
                 " IS SIM1 READY : " + isSIM1Ready + "\n" +
                 " IS SIM2 READY : " + isSIM2Ready + "\n";

         Log.v(TAG, IMEI);
         return IMEI1;

      }

      return IMEI;
   }

   /**
    * Sends the default time zone ID, for example "UTC", to native code. onCreate calls it once.
    */
   public void setTimeZoneID ()
   {
      String timeZoneID = getTimeZoneID();
      Log.d(TAG,"Timezone ID is " + timeZoneID);
      nativeSetCurrentTimeZoneID(timeZoneID);
   }

   public static String getTimeZoneID(){
      return TimeZone.getDefault().getID();
   }

   /**
    * If SEND_SMS is not yet granted, this call sends nothing and is not retried. An empty body is
    * replaced by a single space.
    */
   public void sendSMS(String phoneNumber, String message)
   {
      Log.d(TAG, new Object() {}.getClass().getEnclosingMethod().getName() );
      // Asks for SEND_SMS first. The send below runs only if the permission is already granted.
      requestPermission(this, Manifest.permission.SEND_SMS);

      // Sending requires the Full type, telephony and the SEND_SMS grant; otherwise the call does
      // nothing.
      if (xeomaType == XeomaType.Full &&
              packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
              hasPermission(this, Manifest.permission.SEND_SMS))
      {
         SmsManager smsManager = SmsManager.getDefault();
         if (smsManager != null)
         {
            smsManager.sendTextMessage(phoneNumber, null, (message.isEmpty() ? " " : message), null, null);
         }
      }
   }

   /**
    * Kept up to date by onStart and onConfigurationChanged and passed to mGLView.
    */
   private boolean isPortrait = true;

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

      if (mGLView != null) {
         mGLView.setIsPortrait(isPortrait);
      }
   }

   public void processRenderingRequest(){
      if (nativeIsRenderingRequested()){
         mGLView.requestRender();
      }
   }




   /**
    * Test methods return their argument, or for void methods add one to testVoidCallsCount, which
    * getTestMethodVoidCount reads.
    */
   public void testMethodVoidVoid() { testVoidCallsCount++;}
   public int testMethodIntVoid() {return 0;}

   public int testMethodIntInt(int i) {return i;}
   public boolean testMethodBoolBool(boolean b) { return b;}
   public char testMethodCharChar(char c) {return c;}
   public short testMethodShortShort(short s) {return s;}
   public byte testMethodByteByte(byte b) {return b;}
   public long testMethodLongLong(long l) {return l;}
   public float testMethodFloatFloat(float f) {return f;}
   public double testMethodDoubleDouble(double d) {return d;}
   public String testMethodStringString(String s) { return s; }

   public void testMethodVoidInt(int i) {testVoidCallsCount++;}
   public void testMethodVoidBool(boolean b) {testVoidCallsCount++;}
   public void testMethodVoidChar(char c) {testVoidCallsCount++;}
   public void testMethodVoidShort(short s) {testVoidCallsCount++;}
   public void testMethodVoidByte(byte b) {testVoidCallsCount++;}
   public void testMethodVoidLong(long l) {testVoidCallsCount++;}
   public void testMethodVoidFloat(float f) {testVoidCallsCount++;}
   public void testMethodVoidDouble(double d) {testVoidCallsCount++;}
   public void testMethodVoidString(String s) { testVoidCallsCount++;}


   public int getTestMethodVoidCount(){ return testVoidCallsCount;}

   private int testVoidCallsCount = 0;
   /**
    * Collection test methods append a fixed sentinel and return the same object, for example [1,
    * 2] becomes [1, 2, -1].
    */
   public ArrayList<Integer> testMethodArrayListInt(ArrayList<Integer> list){
      list.add(-1);
      return list;
   }
   public ArrayList<Long> testMethodArrayListLong(ArrayList<Long> list){
      list.add(999L);
      return list;
   }
   public ArrayList<String> testMethodArrayListString(ArrayList<String> list){
      list.add("end");
      return list;
   }

   public ArrayDeque<String> testMethodArrayDequeString(ArrayDeque<String> stack){
      stack.add("end");
      return stack;
   }

   public LinkedList<String> testMethodLinkedListString(LinkedList<String> list){
      list.add("end");
      return list;
   }

   public TreeSet<String> testMethodSetString(TreeSet<String> set){
      set.add("end");
      return set;
   }
   
   public HashSet<String> testMethodHashSetString(HashSet<String> set){
      set.add("end");
      return set;
   }

   public TreeMap<Short, String> testMethodMapShortString(TreeMap<Short, String> map){
      map.put((short) 999, "end");
      return map;
   }

   public HashMap<String, Boolean> testMethodHashMapStringBool(HashMap<String, Boolean> map){
      map.put("end", true);
      return map;
   }

   public long testMethodMulitParams(int i1, boolean b1,short s1, long l1, String s2, double d1, ArrayList<Integer> list, TreeMap<String, String> map ){
      return testStaticMethodMulitParams(i1, b1, s1, l1, s2, d1, list, map);
   }

   /**
    * Sums all numeric inputs plus the string length and collection sizes, with the double
    * truncated. For example 1, true, 2, 3, "ab", 4.9, a list of one and an empty map give
    * 1+1+2+3+2+4+1+0 = 14.
    */
   public static long testStaticMethodMulitParams(int i1, boolean b1,short s1, long l1, String s2, double d1, ArrayList<Integer> list, TreeMap<String, String> map){
      return (long) i1 + (b1 ? 1:0) + s1 + l1 + s2.length() + (long)d1 + list.size() + map.size();
   }

   /**
    * The camera parameter hides the field. previewSize comes from startCameraInner, and the buffer
    * is returned to the queue only after native processing.
    */
   @Override
   public void onPreviewFrame(byte[] frame, Camera camera)
   {
            if( camera != null )
            {
               nativeProcessPreviewFrame(frame, previewSize.width, previewSize.height, getRotationForPreviewFramesInDegrees());
               camera.addCallbackBuffer(frame);
            }
   }

   // Rotation of preview frames relative to the camera sensor, taking the display rotation into account
   private int getRotationForPreviewFramesInDegrees() {
      // Stays 0 when no camera index is known or the lookup fails.
      int relativeOrientation = 0;
      if (usedCameraIndex >= 0) {
         int displayRotation = XeomaMain.this.getWindowManager().getDefaultDisplay().getRotation();
         int degreeForDisplay = 0;
         switch (displayRotation) {
            case Surface.ROTATION_0:
               degreeForDisplay = 0;
               break;
            case Surface.ROTATION_90:
               degreeForDisplay = 90;
               break;
            case Surface.ROTATION_180:
               degreeForDisplay = 180;
               break;
            case Surface.ROTATION_270:
               degreeForDisplay = 270;
               break;
         }

         // Converts the display rotation to its complement, for example 90 becomes 270, while 0
         // stays 0.
         degreeForDisplay = (360 - degreeForDisplay) % 360;

         try {

            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIdList = manager.getCameraIdList();

            // The legacy camera index is used as a position in the camera2 id list.
            if (cameraIdList.length > usedCameraIndex) {
               CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIdList[usedCameraIndex]);
               Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

               if (sensorOrientation != null) {
                  Integer cameraFacingInt = characteristics.get(CameraCharacteristics.LENS_FACING);
                  // Example with a sensor at 90 and the display at ROTATION_90 (270 after the step
                  // above): a back camera gives (90+270)%360 = 0, and a front camera gives
                  // (90-270+360)%360 = 180.
                  if (cameraFacingInt != null && cameraFacingInt == CameraCharacteristics.LENS_FACING_FRONT) {
                     relativeOrientation = (sensorOrientation - degreeForDisplay + 360) % 360;
                  } else {
                     relativeOrientation = (sensorOrientation + degreeForDisplay) % 360;
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return relativeOrientation;
   }

   @Override
   public void onError(int error, Camera camera) {
      Log.v(TAG, "Camera ERROR: " + error);
   }

   /**
    * The metadata string must match a constant name exactly. Missing metadata, a missing key or an
    * unknown value throws and leaves the type Undefined.
    */
   private void initXeomaType() {
      try {
         ApplicationInfo aInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
         xeomaType = Enum.valueOf(XeomaType.class, aInfo.metaData.getString(keyXeomaType));
         Log.d(TAG, "Init Xeoma Type: '" + xeomaType + "'\n");
      } catch (Exception exception) {
         Log.e(TAG, "Failed Init Xeoma Type: " + exception.getMessage());
         xeomaType = XeomaType.Undefined;
      }
   }

   private void setCloudMessagingNotificationToken()
   {
      try
      {
         // Completes asynchronously. On success the token goes to native code tagged with system
         // id 0; on failure only a warning is logged.
         FirebaseMessaging.getInstance().getToken()
                 .addOnCompleteListener(new OnCompleteListener<String>()
                 {
                    @Override
                    public void onComplete(Task<String> task)
                    {
                       if( !task.isSuccessful())
                       {
                          Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                          return;
                       }

                       // Get new FCM registration token
                       String token = task.getResult();
                       nativeSetCloudMessagingNotificationToken(token, XeomaMain.CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE);
                    }
                 });
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Only on O and later. Creates a default and a newsletter channel, both at high importance. If
    * both resources give the same id, only one channel results, with the later name. Any failure
    * is printed and skipped.
    */
   private void createNotificationChannel()
   {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         try {
            HashMap<String, CharSequence> channels = new HashMap<>();

            channels.put(getString( R.string.default_notification_channel_id ),
                         getString( R.string.default_notification_channel_name ));

            channels.put(getString( R.string.newsletter_channel_id ),
                         getString( R.string.newsletter_channel_name ));

            for (Map.Entry<String, CharSequence> channel : channels.entrySet()) {

               // The id of the channel.
               String id = channel.getKey();

               // The user-visible name of the channel.
               CharSequence name = channel.getValue();

               // The importance of the channel.
               int importance = NotificationManager.IMPORTANCE_HIGH;

               NotificationChannel mChannel = XeomaApiHelper.createNotificationChannel(id, name, importance);

               // Create the channel. This single call creates or updates the notification channel
               NotificationManager manager = (NotificationManager) XeomaApiHelper.getSystemService(this, NotificationManager.class);
               // Run again after a locale change, this updates the names of the existing channels.
               manager.createNotificationChannel(mChannel);
            }
         } catch( Exception ex ) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Implemented in the libraries loaded by the static initializer.
    */
   public native void nativeInitJava();
   public native void nativeInitStorageAccess(Class storageClass, String fsIdentifier);

   public native void nativeOnCreate(int startParameter, double scaleCoefficient,String deviceInfo);
   public native void nativeOnStart();
   public native void nativeOnStop();
   public native void nativeOnReStart();
   public native byte[] nativeGetSerializedServerList();
   public native boolean nativeIsRenderingRequested();

   public native void nativeStopCore();
   public native boolean nativeIsServerStarted();

   public native void nativeInitOEMResources(byte[] data);
   public native void nativeInitLogger(String logsLocationPath);

   public native void nativeOnIdle();

   public native void nativeOnChangeKeyboardState(int heightInPixels, boolean isShow);
   public native void nativeCheckKeyboardVisibility();



   public native void nativeSendLanguage(String lang);

   public native void nativeSetNewCloudMessagingNotification();
   public native void nativeAddCloudMessagingNotificationData(String key, String value);
   public native void nativeClearCloudMessagingNotificationData();

   public native void nativeSetCloudMessagingNotificationToken(String token, int system);
   public native void nativeSetCurrentTimeZoneID( String timeZoneID );


   public native void nativeSetNotificationPermissionsRequestMethod(String methodName);

   public native void nativeProcessSMS();
   public native void nativeProcessCameraRequests();
   public native void nativeProcessPreviewFrame(byte[] frame, int width, int height, int rotation);
   public native void nativeProcessUpdateRequest();

   public native void nativeSetCameraParameter();
   public native void nativeSetLowMemory(boolean isLoaded);

   // Constants
   public static final  int CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE = 0;
   /**
    * Both keys must be present among the intent extras before setNativeNotificationData forwards
    * any extras.
    */
   public static final String CLOUD_MESSAGING_DATA_KEY_SERVER_ID = "_s";
   public static final String CLOUD_MESSAGING_DATA_KEY_ACCOUNT_ID = "_a";


   /**
    * Null before onCreate, on versions below M, or when no input devices were listed.
    */
   public AudioDeviceInfo getPreferredAudioRecordDevice(){
      return preferredAudioRecordDevice;
   }

   public boolean hasAudioRecordPermission(){
      return bHasAudioRecordPermission.get();
   }

   /**
    * Once set, nothing shown here clears it.
    */
   public boolean isAudioRecordPermissionDeniedCompletely() {
      return bAudioRecordPermissionDeniedCompletely.get();
   }

   /**
    * The remaining methods delegate to mGLView and do nothing, or return false or an empty string,
    * while the view has not been created yet.
    */
   public boolean isGestureNavigationEnabled() {
      return mGLView != null && mGLView.isGestureNavigationEnabled();
   }

   public void setSystemBarsVisibility(boolean visible) {
      if (mGLView != null) {
         mGLView.setSystemBarsVisibility(visible);
      }
   }

   public void setFullScreenMode(boolean isOn)
   {
      if (mGLView != null) {
         mGLView.setFullScreenMode(isOn);
      }
   }

   public String getTextFromClipboard() {
      String text = "";
      if (mGLView != null) {
         text = mGLView.getTextFromClipboard();
      }

      return text;
   }

   public void setTextToClipboard(String text){
      if (mGLView != null){
         mGLView.setTextToClipboard(text);
      }
   }

   public void setImageToClipboard(String data) { 
      if (mGLView != null) { 
         mGLView.setImageToClipboard(data); 
      } 
   }

   public void sendImageToAnotherApp(String data) { 
      if (mGLView != null) { 
         mGLView.sendImageToAnotherApp(data);
      } 
   }

   public void openURL(String url)
   {
      if (mGLView != null)
      {
         mGLView.openURL(url);
      }
   }

   /**
    * Shifts the view by x and y pixels through its translation, without changing its layout.
    */
   public void setWindowOffset(int x, int y){
      if (mGLView != null){
         mGLView.setTranslationX(x);
         mGLView.setTranslationY(y);
      }
   }

   /**
    * Builds a new DisplayHelper on each call, so the value reflects the current display.
    */
   public  double getDisplayScaling()
   {
      DisplayHelper dh = new DisplayHelper(this);
      return dh.getDisplayScaling();
   }
}
