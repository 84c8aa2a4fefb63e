/*
 * Shows the signed-in user's profile screen: their avatar, name, email and app version, plus
 * buttons for logout, privacy policy, country selection and changing the profile picture. Changing
 * the picture goes from a chooser dialog, through permission checks, to either the camera or the
 * gallery. The picked image comes back in onActivityResult, where it is scaled and saved to a file
 * in the app directory. It is then previewed and sent to the backend by uploadAvatar. A successful
 * upload stores the new avatar URL in Credential, which setupUI reads the next time the view is
 * built.
 */
package lk.letsta.whitelabel.core.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.core.activities.WebViewActivity;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.models.Person;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.support.Credential;
import lk.letsta.whitelabel.support.DownloadHelper;
import lk.letsta.whitelabel.support.RoundImageHelper;
import lk.letsta.whitelabel.usersettings.SetLocationActivity;
import lk.letsta.whitelabel.util.BitmapUtil;

import org.json.JSONObject;

import retrofit.RetrofitError;

public class SettingsFragment extends BasicFragment {
	private static final String TAG = "CPF.RegisterActivity";

	// code constants.
	private final static int TAKE_PHOTO_CODE = 0x1;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell a camera
	 * result from a gallery result.
	 */
	private final static int SELECT_GALLERY_CODE = 0x2;

    /**
     * Permission request codes, matched in onRequestPermissionsResult; they share values with the
     * activity request codes above but travel on a separate channel, so the overlap does not mix
     * them up.
     */
    private static final int ASK_STORAGE_PERMISSION = 1;
    private static final int ASK_CAMERA_PERMISSION = 2;

    // UI
	private Button logout, changeProfilePicture;


	private OnClickListener logoutListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			logout();
		}
	};

	private OnClickListener changeProfilePictureListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			changeProfilePicture();
		}
	};


    /**
     * Guarded by isAdded because getString and getActivity need the fragment to be attached to its
     * activity.
     */
    private OnClickListener openPrivacyPolicyWeb = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isAdded()) {
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra(Constants.EXTRA_URL, getString(R.string.pivacy_policy_web));
                i.putExtra(Constants.EXTRA_TITLE, getString(R.string.privacy_policy));
                getActivity().startActivity(i);
            }
        }
    };
    
    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs first because setupUI reads views through getView(), which is only available once
		// the view has been created.
		setupUI();
		
		((ActivityWithToolbar) getActivity()).getSupportActionBar().setLogo(android.R.color.transparent);
		// The host activity must be an ActivityWithToolbar (cast just above) and these ids must
		// exist in fragment_profile, otherwise the casts or the listener calls fail.
		logout = (Button) getView().findViewById(R.id.button_logout);
		changeProfilePicture = (Button) getView().findViewById(R.id.button_change_profile_picture);
		logout.setOnClickListener(logoutListener);
		changeProfilePicture.setOnClickListener(changeProfilePictureListener);
        getView().findViewById(R.id.privacyPolicy).setOnClickListener(openPrivacyPolicyWeb);
        // Opens country selection without expecting a result, so nothing on this screen is
        // refreshed when it returns.
        getView().findViewById(R.id.button_change_country).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), SetLocationActivity.class));
            }
        });
	}


	/**
	 * Fills the avatar, version, name and email views from the stored Credential; the avatar is
	 * fetched asynchronously while the text fields are set straight away.
	 */
	private void setupUI() {
		Credential credential = new Credential();
		String image = credential.getAvatar();

		// An empty avatar string means no picture is stored, so the layout's default image stays;
		// getAvatar is assumed to never return null here.
		if (!image.equals("")) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.loadImage(image, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String uri, View view) {
				}

				@Override
				public void onLoadingFailed(String uri, View view,
						FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// The image arrives asynchronously, possibly after the fragment was detached
					// when getView() would be null, so the view is only touched while it is still
					// added.
					if(isAdded()){
						ImageView avatarImageView = (ImageView) getView().findViewById(R.id.imageView);
						avatarImageView.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}
        try {
            // For example a versionName of 2.1 becomes the text "Version 2.1".
            String versionString = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionString = "Version " + versionString;
            TextView version = (TextView) getView().findViewById(R.id.version);
            version.setText(versionString);
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure only the trace is printed and the version view keeps its layout
            // text.
            e.printStackTrace();
        }

        ((TextView) getView().findViewById(R.id.userName)).setText(credential.getClientName());
        ((TextView) getView().findViewById(R.id.email)).setText(credential.getClientEmail());
	}


	/**
	 * Handle the logout.
     *
     * closes the session and finishes the activity.
	 */
	public void logout() {
		// The email is attached to the SIGN_OUT event, sent both to Flurry (only when enabled) and
		// to the app's own tracker as JSON.
		Credential credential = new Credential();
		Map<String, String> params = new HashMap<>();
		params.put("email", credential.getClientEmail());

        if (isFlurryEnabled()) {
            FlurryAgent.logEvent("SIGN_OUT", params);
        }

		// The application object must be MainApp for this cast to succeed.
		MainApp mainApp = (MainApp) getView().getContext().getApplicationContext();
		mainApp.trackEvent("SIGN_OUT", new JSONObject(params));

		((MainActivity) getActivity()).closeSession();
		// The session is closed before the activity finishes, so the host must be a MainActivity.
		getActivity().finish();
	}

	/**
	 * Showing the change profile picture dialog
     *
     * dialog will have three items: take photo from camera, select the profile picture from
     * gallery, and cancel.
	 */
	public void changeProfilePicture()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.method_changeProfile_alert_title))
			   .setItems(
						 new String[]{
								 getResources().getString(R.string.method_changeProfile_alert_item_camera), 
								 getResources().getString(R.string.method_changeProfile_alert_item_gallery), 
								 getResources().getString(R.string.method_changeProfile_alert_item_cancel)
						 }, 
						 new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Items are indexed in the order given above: 0 camera, 1 gallery,
								// and 2 (Cancel) falls to default and does nothing, as does
								// dismissing the dialog.
								switch (which) {
									case 0: takePicture(); break;
									case 1: chooseGallery(); break;
									default:
                                        break;
								}

							}
						});
		   
		builder.create().show();
	}

    /**
     * Select an image file to update as the avatar
     * from gallery
     */
    private void chooseGallery() {
        // Also reached from onRequestPermissionsResult, so it checks attachment before using
        // getActivity().
        if(isAdded()) {
            // Gallery picking is gated on WRITE_EXTERNAL_STORAGE; when it is missing the request
            // is made and a grant leads back here through onRequestPermissionsResult.
            boolean hasStoragePermission = ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasStoragePermission) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_GALLERY_CODE);

            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_STORAGE_PERMISSION);
            }
        }
    }

    /**
     * Take a photo to update
     * as the avatar
     */
	private void takePicture() {
        if(isAdded()) {
            boolean hasCameraPermission = ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean hasStoragePermission = ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // The camera is only launched when both permissions are held, since the photo is
            // written to a file in the app directory.
            if (hasCameraPermission && hasStoragePermission) {
                //Open Camera for take photo
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
                intent.putExtra("return-data", true);
                // The camera app writes the photo to this fixed file, which onActivityResult reads
                // back under the same name; each new photo overwrites the last.
                File file = DownloadHelper.getAppDirectoryFile("new_picture.jpg");
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, TAKE_PHOTO_CODE);
            } else {
                // Permissions are asked one at a time, camera first, both under
                // ASK_CAMERA_PERMISSION so a grant re-enters takePicture to ask for the next.
                // Example: neither held, so camera is requested; after a grant takePicture sees
                // storage missing and requests it; after that grant the camera opens.
                if (!hasCameraPermission) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA}, ASK_CAMERA_PERMISSION);
                } else if (!hasStoragePermission) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_CAMERA_PERMISSION);
                }
            }
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(isAdded()) {
            if (requestCode == ASK_CAMERA_PERMISSION) {
                // The current state of the first requested permission is checked directly rather
                // than reading grantResults; for the camera code that is whichever permission
                // takePicture asked for last.
                boolean permissionGranted =
                        ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) takePicture();
                else {
                    Toast.makeText(getActivity(), R.string.no_camera_permission, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == ASK_STORAGE_PERMISSION) {
                boolean permissionGranted =
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) chooseGallery();
                else {
                    Toast.makeText(getActivity(), R.string.no_images_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    // The returned intent is ignored; the photo is read from the same file passed
                    // as EXTRA_OUTPUT, and the URI is only used to get its path.
                    File file = DownloadHelper.getAppDirectoryFile("new_picture.jpg");
                    Uri mPhotoUri = Uri.fromFile(file);
                    BitmapUtil bmpUtil = new BitmapUtil(mPhotoUri.getPath());
                    bmpUtil.scale();
                    bmpUtil.saveToFile(bmpUtil.getFilename());
                    // The upload starts before the preview is set; both use the scaled bitmap held
                    // by bmpUtil.
                    uploadAvatar(file, bmpUtil.getMimeType());
                    ImageView avatarImageView = (ImageView) getView().findViewById(R.id.imageView);
                    avatarImageView.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(bmpUtil.getBitmap()));
                } else {
                    Log.d(TAG, "Camera cancelled");
                }
                break;
            }
            case SELECT_GALLERY_CODE: {
                // A cancelled pick or a missing result intent only logs and leaves the avatar
                // unchanged.
                if (resultCode == Activity.RESULT_OK && data != null ) {
                    File file = DownloadHelper.getAppDirectoryFile("image.jpg");
                    try {
                        final Uri selectedImage = data.getData();
                        final InputStream imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                        final Bitmap selectedBitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        // decodeStream returns null for content that is not an image, and throwing
                        // here sends that case to the same error toast as a read failure.
                        if (selectedBitmap == null) throw new IOException("Not an image: " + selectedImage);
                        BitmapUtil bmpUtil = new BitmapUtil(selectedBitmap, selectedImage, getActivity());
                        bmpUtil.scale();
                        // Always written to image.jpg in the app directory, replacing any earlier
                        // pick, and that file is what gets uploaded.
                        bmpUtil.saveToFile(file.getAbsolutePath());
                        ImageView avatarImageView = (ImageView) getView().findViewById(R.id.imageView);
                        avatarImageView.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(bmpUtil.getBitmap()));
                        uploadAvatar(file, bmpUtil.getMimeType());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.unknown_error_dialog_message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d(TAG, "gallery cancelled");
                }
                break;
            }
        }
    } 
	
	
	/**
	 * Sends the saved avatar file with its MIME type for the current client id; the callback
	 * reports the outcome in a toast and, on success, stores the server's avatar URL.
	 */
	void uploadAvatar(File avatarFile, String mime) 
	{

		APIBackend.updateAvatar(new Credential().getClientId(), avatarFile, mime, new LTCallback<Person>(getActivity()) {

            @Override
            public void processData(Person data) {
                // getResources throws if the fragment is no longer attached when the response
                // arrives, so the toast is attempted inside a try and skipped on failure.
                try {
                    String message = SettingsFragment.this.getResources().getString(R.string.subclass_AvatarTask_postExec_avatar_updated);
                    Toast.makeText(SettingsFragment.this.getActivity(), message,
                            Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Saving the avatar URL returned by the server lets setupUI load the new picture
                // the next time the screen is shown.
                Credential credential = new Credential();
                credential.setAvatar(data.avatar);
                Log.d("LT", "Avatar Updated");
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    String message = SettingsFragment.this.getResources().getString(R.string.subclass_AvatarTask_postExec_avatar_notupdated);
                    Toast.makeText(SettingsFragment.this.getActivity(), message,
                            Toast.LENGTH_LONG).show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log.d("LT", "Avatar Failed");
                // After the local toast and log, error handling is passed on to the base
                // LTCallback.
                super.failure(error);
            }

            @Override
            public void finishLoading() {

            }
        });
	}
	

    @Override
    protected int getLayout() {
        return R.layout.fragment_profile;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_profile);
    }
}
